/*
 * Captures the Gson type of a nullable Boolean by subclassing TypeToken, whose generic superclass
 * holds the argument.
 */
package ixvero.fastjsonbridge

import com.google.gson.reflect.TypeToken

class BooleanTypeAdapter : TypeToken<Boolean?>()
