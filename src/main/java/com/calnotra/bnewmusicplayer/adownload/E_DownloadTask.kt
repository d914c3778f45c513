/*
 * Runs one HTTP download off the main thread and reports back on it: doInBackground streams the
 * body to the file and publishes percentages, and onProgressUpdate, onPostExecute and onCancelled
 * turn those into calls on the listener.
 */
package com.calnotra.bnewmusicplayer.adownload

import android.os.AsyncTask
import androidx.appcompat.app.AppCompatActivity
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.FileDownload
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads one address over HTTP into the app's download folder (the one FileDownload uses), as a file
 * named for the song with the given suffix, reporting progress in percent and then success or failure.
 */
@Suppress("DEPRECATION")
class E_DownloadTask(
    private val listener: E_ADownloadMusicListener,
    artistName: String,
    private val songName: String,
    private val suffix: String?,
    activity: AppCompatActivity?,
    albumCover: String?
) : AsyncTask<String, Int, Boolean>() {

    override fun doInBackground(vararg urls: String?): Boolean {
        val dir = File(FileDownload.getDownloadFolder())
        // Each run of characters that aren't letters, marks, digits or underscore, in any script,
        // becomes one space: "AC/DC - Live!" with suffix ".mp3" gives "AC DC Live.mp3".
        val file = File(dir, songName.replace(Regex("[^\\p{L}\\p{M}\\p{N}_]+"), " ").trim() + (suffix ?: ""))
        try {
            Constants.getOkhttp().newCall(Request.Builder().url(urls[0]!!).build()).execute().use { response ->
                val body = response.body
                // A failed status or a missing body ends the task here, before the folder or file
                // is made.
                if (!response.isSuccessful || body == null) {
                    return false
                }
                dir.mkdirs()
                // contentLength is -1 when the server sends no length; then no progress is
                // published.
                val total = body.contentLength()
                var done = 0L
                var percent = 0
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read != -1) {
                            output.write(buffer, 0, read)
                            done += read
                            // Published only when the whole percent rises: with total 20000, a
                            // first 8192-byte read gives 40, and later reads within the same
                            // percent publish nothing.
                            if (total > 0 && (done * 100 / total).toInt() > percent) {
                                percent = (done * 100 / total).toInt()
                                publishProgress(percent)
                            }
                            read = input.read(buffer)
                        }
                    }
                }
            }
            return true
        } catch (e: IOException) {
            file.delete()
            return false
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        listener.onProgress(values[0] ?: 0)
    }

    override fun onPostExecute(result: Boolean) {
        if (result) listener.onSuccess() else listener.onFail()
    }

    override fun onCancelled() {
        listener.onCanceled()
    }
}
