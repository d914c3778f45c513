package com.calnotra.bnewmusicplayer

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.calnotra.bnewmusicplayer.adownload.E_DownloadMusicService
import com.calnotra.bnewmusicplayer.autil.E_ClickDurationUtil
import com.calnotra.bnewmusicplayer.model.VideoDownload
import com.calnotra.stubs.E_MusicSourceServer
import com.liulishuo.filedownloader.services.FileDownloadService
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The host's part that Android plays for the app and Robolectric doesn't: the stand-in servers, the real
 * binders of the app's services for bindService, FileDownloader's started service, and media info for MediaPlayer.
 */
object E_Host {

    fun start() {
        E_MusicSourceServer.start()
        bind(E_DownloadMusicService::class.java)
        bind(E_SimpleBackgroundPlayService::class.java)
        // FileDownloader's service connects when it is started, which Robolectric's startService doesn't do.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java).create().startCommand(0, 1)
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(600_000, 0) }
    }

    private fun bind(serviceClass: Class<out Service>) {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, serviceClass)
        val service = Robolectric.buildService(serviceClass, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, serviceClass), service.onBind(intent)
        )
    }

    /** Launches MainActivity with the given settings; by default no feedback dialog or ad is drawn. */
    fun launch(
        settings: VideoDownload = VideoDownload().apply { feedbackProbability = 0; popupProbability = 0 },
        grantStorage: Boolean = true
    ): MainActivity {
        E_MyApplication.mFreeMusic = settings
        if (grantStorage) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A new process starts with no last tap: the double-tap guard's clock is static.
        E_ClickDurationUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(E_ClickDurationUtil, 0)
        start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller.get()
    }

    /** The last launched MainActivity's lifecycle, for a user who leaves the screen. */
    lateinit var controller: ActivityController<MainActivity>

    /** Servers in the stand-in's place that answer every request with body. */
    fun answering(body: String): List<HttpServer> {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/stub-server.p12").use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        val bytes = body.toByteArray()
        return listOf(443, 8081, 80).map { port ->
            val address = InetSocketAddress("127.0.0.1", port)
            val server = if (port == 80) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
            server.createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.apply { start() }
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lets the main looper's clock run, 20 ms at a time, until condition holds: answers arrive on OkHttp's
     * and FileDownloader's threads, and FileDownloader posts its callbacks with a delay.
     */
    fun waitUntil(what: () -> Any? = { "" }, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: " + what())
    }

    /** The texts and controls under view that are on the screen (or all shown ones, for a drawer), one per line. */
    fun describe(view: View, onScreenOnly: Boolean = true): String {
        if (view.visibility == View.GONE || onScreenOnly && !(view.isShown && view.getGlobalVisibleRect(Rect()))) return ""
        val id = if (view.id > 0) " " + view.resources.getResourceEntryName(view.id) else ""
        val line = when (view) {
            is EditText -> "${view.javaClass.simpleName}$id [hint: ${view.hint ?: ""}] ${view.text}\n"
            is TextView -> if (view.text.isNullOrBlank()) "" else "${view.javaClass.simpleName}$id: ${view.text}\n"
            else -> if (view.isClickable && id.isNotEmpty()) "${view.javaClass.simpleName}$id\n" else ""
        }
        val children = if (view is ViewGroup) (0 until view.childCount).joinToString("") {
            describe(view.getChildAt(it), onScreenOnly)
        } else ""
        return line + children
    }
}
