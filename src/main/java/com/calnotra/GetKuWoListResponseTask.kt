package com.calnotra

import android.view.View

import com.calnotra.bnewmusicplayer.model.Music

import java.util.ArrayList

import org.json.JSONArray

internal class GetKuWoListResponseTask(
    private val callback: GetKuWoListCallback,
    private val jsonArray: JSONArray?,
    private val musicList: ArrayList<Music>,
) : Runnable {
    override fun run() {
        callback.fragment.searchLoading?.visibility = View.GONE
        callback.fragment.recyclerView.visibility = View.VISIBLE
        if (jsonArray != null && jsonArray.length() > 0) {
            // The range is inclusive, so a length of 3 gives i = 0, 1, 2. A field that an item
            // lacks is read as an empty string.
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
        // mMusicList is replaced by this page alone. An empty result still reaches the adapter.
        callback.fragment.mMusicList = musicList
        callback.fragment.mAdapter.addAll(callback.fragment.mMusicList)
        callback.fragment.mAdapter.notifyDataSetChanged()
        // The page after the one just fetched: a search of page 1 sets mPageNo to 2, which
        // onLoadMore requests next.
        callback.fragment.mPageNo = callback.page + 1
        callback.fragment.recyclerView.scrollToPosition(0)
    }
}
