/*
 * Declares an empty internal object with no members or state.
 */
package com.bilibili.api.utils

internal object EnumValueSerializerDeserializer
