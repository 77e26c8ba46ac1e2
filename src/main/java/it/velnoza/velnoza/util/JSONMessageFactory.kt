/*
 * Converts between JSON text, Gson JsonObject trees and bean objects, creating a new JsonParser or
 * Gson on each call so no state is shared between calls.
 */
package it.velnoza.velnoza.util

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * Class `JSONMessageFactory`
 *
 */
object JSONMessageFactory {

    fun string2Json(jsonMessage: String?): JsonObject {
        // asJsonObject throws IllegalStateException when the top-level value is not a JSON object,
        // for example an array or a bare string.
        val jsonElement = JsonParser().parse(jsonMessage)
        return jsonElement.asJsonObject
    }

    fun json2Bean(jsonMessage: String?, beanClass: Class<*>?): Any? {
        val jsonElement = JsonParser().parse(jsonMessage)
        return Gson().fromJson<Any?>(jsonElement.asJsonObject, beanClass as Type?)
    }

    fun bean2Json(response: Any?): JsonObject {
        val t = Gson().toJson(response)
        val je = JsonParser().parse(t)
        return je.asJsonObject
    }

    fun bean2JsonString(o: Any?): String {
        val t = Gson().toJson(o)
        return t
    }
}
