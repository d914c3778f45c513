/*
 * Runs on the UI thread after a failed search: shows the spinner and hides the list.
 */
package com.calnotra

import android.view.View

internal class GetKuWoListFailureTask(val callback: GetKuWoListCallback): Runnable {
    override fun run() {
        callback.fragment.searchLoading?.visibility = View.VISIBLE
        callback.fragment.recyclerView.visibility = View.GONE
    }
}
