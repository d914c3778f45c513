/*
 * Builds a Music row for each file in the download folder and shows them in a list. It binds the
 * play service so that a tap can hand over the whole list and the row's index. The delete dialog
 * removes both the file and the row.
 */
package com.calnotra.bnewmusicplayer.adownload

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnotra.bnewmusicplayer.E_SimpleBackgroundPlayService
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils
import com.calnotra.bnewmusicplayer.autil.FileDownload
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R
import java.io.File

/**
 * The downloads screen: the songs in the download folder; a tap plays one, more offers to delete it.
 */
class E_MyDownloadActivity : AppCompatActivity(), E_MyDownloadQqRecyclerViewAdapter.OnItemClickListener,
    E_OnMoreClickListener {

    private val musicList = ArrayList<Music>()
    private lateinit var adapter: E_MyDownloadQqRecyclerViewAdapter
    private var simplePlayBinder: E_SimpleBackgroundPlayService.SimplePlayBinder? = null
    /**
     * The binder arrives asynchronously after bindService; until then taps do nothing.
     */
    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as E_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.e_activity_my_download)
        findViewById<View>(R.id.iv_lf_icon).setOnClickListener { finish() }
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        val files = File(FileDownload.getDownloadFolder()).listFiles()
        // Sorting by name keeps rows in a fixed order: "Love on the River.mp3" comes before "River
        // of Stars.mp3".
        files?.filter { it.isFile }?.sortedBy { it.name }?.forEach { file ->
            val music = Music()
            music.songName = file.nameWithoutExtension
            music.singerName = ""
            // The file path serves as the address, so it is non-empty and the play service hands
            // it straight to MediaPlayer without fetching one.
            music.playUrl = file.absolutePath
            music.albumLocalPath = file.absolutePath
            musicList.add(music)
        }
        adapter = E_MyDownloadQqRecyclerViewAdapter(musicList)
        adapter.setOnItemClickListener(this)
        adapter.setOnMoreClickListener(this)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_download)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        bindService(Intent(this, E_SimpleBackgroundPlayService::class.java), playServiceConnection, BIND_AUTO_CREATE)
    }

    override fun onItemClick(item: Music?) {
        val service = simplePlayBinder?.service ?: return
        // The service keeps a copy, so deleting rows later doesn't shift the index it was given.
        service.playList = musicList
        // indexOf finds the tapped row by identity, as Music doesn't override equals; an item not
        // in the list gives -1, which play refuses by returning false.
        if (service.play(musicList.indexOf(item))) {
            E_ToastUtils.commonToast(this, "Loading Song")
        }
    }

    override fun onMoreClickListener(music: Music, position: Int) {
        AlertDialog.Builder(this)
            .setMessage("Delete ${music.songName}?")
            .setPositiveButton("Delete") { _, _ ->
                File(music.playUrl).delete()
                musicList.remove(music)
                adapter.notifyDataSetChanged()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onDestroy() {
        // Skips unbinding when the service never connected.
        if (simplePlayBinder != null) {
            unbindService(playServiceConnection)
        }
        super.onDestroy()
    }
}
