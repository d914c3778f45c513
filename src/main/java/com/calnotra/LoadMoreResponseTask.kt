/*
 * Appends one page of songs on the UI thread. It closes the footer, builds one Music per JSON item
 * with a missing field read as an empty string, passes the page to the adapter's addPage and
 * advances mPageNo.
 */
package com.calnotra

import com.calnotra.bnewmusicplayer.model.Music

import java.util.ArrayList

import org.json.JSONArray

internal class LoadMoreResponseTask(
    private val callback: LoadMoreCallback,
    private val jsonArray: JSONArray?,
    private val musicList: ArrayList<Music>,
) : Runnable {
    override fun run() {
        callback.fragment.easyLayout.closeLoadView()
        if (jsonArray != null && jsonArray.length() > 0) {
            for (i in 0..jsonArray.length() - 1) {
                val musicItem = Music()
                musicItem.type = Music.Type.ONLINE
                val item = jsonArray.getJSONObject(i)
                musicItem.songmid = item.optString("mid")
                musicItem.platform = Music.Platform.QQ
                musicItem.songName = item.optString("title")
                musicItem.singerName = item.optJSONObject("singer")?.optString("name") ?: ""
                musicList.add(musicItem)
            }
        }
        callback.fragment.mMusicList = musicList
        callback.fragment.mAdapter.addPage(callback.fragment.mMusicList)
        callback.fragment.mAdapter.notifyDataSetChanged()
        // Increments rather than reading the requested page, so a page-2 reply moves mPageNo from
        // 2 to 3.
        callback.fragment.mPageNo ++
        val count: Int = callback.fragment.mAdapter.dataList.size
        // Scrolls to dataList's size, one past its last index; after two pages of 20 this is 40.
        callback.fragment.recyclerView.scrollToPosition(count)
    }
}
