/*
 * Keeps one flag, whether the feedback dialog may still show, in private shared preferences.
 */
package com.calnotra.bnewmusicplayer.autil

import android.content.Context

object E_PreferencesUtils {
    private const val PREFERENCES = "e_preferences"
    private const val SHOW_FEEDBACK_DIALOG = "show_feedback_dialog"

    /**
     * True until the user has answered the feedback dialog once.
     */
    fun isShowFeedbackDialog(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(SHOW_FEEDBACK_DIALOG, true)

    /**
     * apply saves in the background; a read in the same process sees the new value at once.
     */
    fun setShowFeedbackDialog(context: Context, show: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(SHOW_FEEDBACK_DIALOG, show).apply()
    }
}
