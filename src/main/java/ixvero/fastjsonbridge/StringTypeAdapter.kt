/*
 * Captures the Gson type of a nullable String by subclassing TypeToken, whose generic superclass
 * holds the argument.
 */
package ixvero.fastjsonbridge

import com.google.gson.reflect.TypeToken

class StringTypeAdapter : TypeToken<String?>()
