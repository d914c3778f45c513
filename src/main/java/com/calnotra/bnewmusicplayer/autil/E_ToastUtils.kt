package com.calnotra.bnewmusicplayer.autil

import android.content.Context
import android.widget.Toast
import com.calnotra.bnewmusicplayer.E_MyApplication

object E_ToastUtils {
    /**
     * A null context falls back to the application's, so a toast still shows from a detached page.
     */
    @JvmStatic
    fun commonToast(currentContext: Context?, text: String) {
        Toast.makeText(currentContext ?: E_MyApplication.mApplicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
