package com.calnotra.bnewmusicplayer

import com.calnotra.bnewmusicplayer.model.VideoDownload
import com.download.music.rrtyu3.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: Robolectric hosts it here. `mvn test -Dtest=E_AppStart` launches MainActivity through
 * the manifest and prints what the screen shows, and the drawer that the menu icon opens.
 */
@RunWith(RobolectricTestRunner::class)
class E_AppStart {
    @Test
    fun start() {
        val activity = E_Host.launch(VideoDownload())
        println("Screen:\n" + E_Host.describe(activity.window.decorView))
        println("Drawer:\n" + E_Host.describe(activity.findViewById(R.id.navigation_view), onScreenOnly = false))
    }
}
