/*
 * Logging helpers: tags from class names cut to 23 characters, messages joined without separators.
 */
package com.calnotra.bnewmusicplayer.autil

import android.util.Log

object E_LogHelper {
    private const val MAX_TAG_LENGTH = 23

    fun makeLogTag(cls: Class<*>): String = cls.simpleName.take(MAX_TAG_LENGTH)

    /**
     * d(tag, "n=", 3) logs "n=3".
     */
    fun d(tag: String, vararg messages: Any?) {
        Log.d(tag, messages.joinToString(""))
    }

    fun e(tag: String, vararg messages: Any?) {
        Log.e(tag, messages.joinToString(""))
    }
}
