/*
 * Shows a list of Music items as rows of song and singer names and forwards taps to listeners set
 * by the caller. onBindViewHolder stores each Music in its row view's tag, so one shared click
 * listener can read it back, while the more button passes the Music and its bound position.
 * Listeners are read at click time, so they may be set before or after rows are bound, and taps do
 * nothing while they are null.
 */
package com.calnotra.bnewmusicplayer.amyfreemp3s

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calnotra.bnewmusicplayer.R.id
import com.calnotra.bnewmusicplayer.adownload.E_OnMoreClickListener
import com.calnotra.bnewmusicplayer.asearch.E_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R

/**
 * Holds the caller's list object itself, so changes the caller makes to it show up once the
 * adapter is notified.
 */
class E_MyDownloadWebRecyclerViewAdapter(private var mValues: ArrayList<Music>) :
        RecyclerView.Adapter<E_MyDownloadWebRecyclerViewAdapter.ViewHolder>() {

    private var mMoreClickListener: E_OnMoreClickListener? = null
    private var mListener: OnItemClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.e_vip_adapter_download_qq_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val music = mValues[position]
        holder.mIdView.text = music.songName
        holder.mContentView.text = music.singerName
        holder.mView.tag = music
        holder.mView.setOnClickListener(mOnClickListener)
        // position is the index at bind time; it is captured in the lambda and is not refreshed
        // unless the row is bound again.
        holder.ibMore.setOnClickListener { v -> if (mMoreClickListener != null) {
            mMoreClickListener!!.onMoreClickListener(music, position)
        }
        }
    }


    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    fun setOnMoreClickListener(listener: E_OnMoreClickListener) {
        mMoreClickListener = listener
    }

    fun setOnSubIconClickListener(listener: E_OnMusicListItemSubItemClickListener) {
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) :
        RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(id.tv_song_name)
        val mContentView: TextView = mView.findViewById(id.tv_singer_name)
        private val mCoverView: ImageView = mView.findViewById(id.iv_album)
        val ibMore: ImageButton = mView.findViewById(id.ib_more)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

    interface OnItemClickListener {
        fun onItemClick(music: Music?)
    }

    /**
     * 行条目点击监听
     */
    private val mOnClickListener = View.OnClickListener { v ->
        val music = v.tag as Music
        // The cast relies on onBindViewHolder having put a Music in the tag of every row view that
        // gets this listener.
        if (mListener != null) {
            mListener!!.onItemClick(music)
        }
    }
}
