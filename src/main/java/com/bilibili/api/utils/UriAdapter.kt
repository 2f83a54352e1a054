/*
 * Declares an empty public object with no members or state.
 */
package com.bilibili.api.utils

object UriAdapter
