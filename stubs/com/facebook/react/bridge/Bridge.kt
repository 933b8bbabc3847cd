// A stand-in for React Native's bridge, which can't run here.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReadableMap : LinkedHashMap<String, Any?>() {
    fun hasKey(name: String) = containsKey(name)

    fun getArray(name: String) = get(name) as ReadableArray?
}

class WritableMap : ReadableMap() {
    fun putString(key: String, value: String?) = put(key, value)
}

class ReadableArray(private vararg val values: Any?) {
    fun size() = values.size

    fun getArray(index: Int) = values[index] as ReadableArray?

    fun getDouble(index: Int) = (values[index] as Number).toDouble()
}

object Arguments {
    fun createMap() = WritableMap()
}

/**
 * getJSModule casts the constructor's object; React Native's looks up a registered JavaScript
 * module.
 */
class ReactContext(base: Context, private val jsModule: Any) : ContextWrapper(base) {
    fun <T> getJSModule(type: Class<T>): T = type.cast(jsModule)
}
