/*
 * Closes the load-more footer and logs the error, leaving the list unchanged.
 */
package com.calnotra

import android.util.Log

import java.io.IOException

internal class LoadMoreFailureTask(val callback: LoadMoreCallback, val e: IOException): Runnable {
    override fun run() {
        callback.fragment.easyLayout.closeLoadView()
        Log.d("qqqqq", e.toString())
    }
}
