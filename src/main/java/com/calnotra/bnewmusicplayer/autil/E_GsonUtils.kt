package com.calnotra.bnewmusicplayer.autil

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

object E_GsonUtils {
    private val gson = Gson()

    /**
     * The parsed value, or null where the text doesn't parse as the given type.
     */
    fun <T> fromJson(json: String, typeToken: TypeToken<T>): T? = try {
        gson.fromJson<T>(json, typeToken.type)
    } catch (e: JsonParseException) {
        null
    }
}
