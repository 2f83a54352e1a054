/*
 * A Gson-based adapter base class whose one working method resolves a class's generic type
 * parameter by name.
 */
package ixvero.common

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import java.lang.reflect.Type
import java.util.HashMap
import java.util.NoSuchElementException

abstract class AbstractGeneratedAdapter(
    gson: Gson, clazz: Class<*>, annotatedPolicy : FieldNamingPolicy?
) {

    /**
     * Scans declaringClass's type parameters in declaration order and returns the first whose name
     * matches; an unknown name, or a class with no type parameters, throws NoSuchElementException.
     */
    fun getTypeVariable(name: String, declaringClass: Class<*>): Type {
        val typeParameters = declaringClass.typeParameters
        for (it in typeParameters) {
            if (it.name == name) {
                return it
            }
        }
        throw NoSuchElementException("Array contains no element matching the predicate.")
    }

    companion object {
        private val adapterCache = HashMap<Class<*>, AbstractGeneratedAdapter>()
    }
}
