/*
 * Lists search results as rows with song, singer, a cover and play and download icons, forwarding
 * row, play and download taps to listeners. The caller fills the backing list with addAll for a
 * new result set or addPage for a further page, then notifies the adapter, since neither method
 * does so. onCreateViewHolder saves the parent's context, which onBindViewHolder later passes to
 * Glide to load YT covers. Row taps return the Music from the view tag, and icon taps return the
 * tapped view and the row position.
 */
package com.calnotra.bnewmusicplayer.asearch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calnotra.bnewmusicplayer.GlideApp
import com.calnotra.bnewmusicplayer.R.id
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R

class E_MyMusicRecyclerViewAdapter(private var mValues: ArrayList<Music>) :
    RecyclerView.Adapter<E_MyMusicRecyclerViewAdapter.ViewHolder>() {

    private var musicListItemSubItemClickListener: E_OnMusicListItemSubItemClickListener? = null
    private var mListener: OnItemClickListener? = null
    /**
     * Set in onCreateViewHolder, which RecyclerView runs before any bind of that holder, so the !!
     * uses in onBindViewHolder do not meet null.
     */
    private var mContent: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.e_adapter_search_qq_list, parent,
                false)
        mContent = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val music = mValues[position]
        val imageUrl : String? = music.imageUrl
        holder.mIdView.text = music.songName
        holder.mContentView.text = music.singerName
        val platform: Music.Platform? = music.platform
        // Only YT rows load a cover, cropped to a circle, with the album icon shown while loading
        // or on failure. Other platforms show the album icon.
        when (platform) {
            Music.Platform.YT -> {
                GlideApp.with(mContent!!)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_album_icon)
                    .error(R.drawable.ic_album_icon)
                    .circleCrop()
                    .into(holder.mCoverView)
            }
            else -> {
                // Clearing cancels any load still pending from a YT row this holder showed before
                // it was recycled, which could otherwise replace the icon set next.
                GlideApp.with(mContent!!).clear(holder.mCoverView)
                holder.mCoverView.setImageResource(R.drawable.ic_album_icon)
            }
        }

        holder.mView.tag = music
        holder.mView.setOnClickListener(mOnClickListener)
        // position is fixed when the row is bound, so both icon listeners receive that index into
        // dataList.
        holder.mAuditionView.setOnClickListener(View.OnClickListener {
            if (musicListItemSubItemClickListener != null) {
                musicListItemSubItemClickListener!!.onPlayIconClick(it, position)
            }
        })
        holder.mDownloadView.setOnClickListener(View.OnClickListener {
            if (musicListItemSubItemClickListener != null) {
                musicListItemSubItemClickListener!!.onDownIconClick(it, position)
            }
        })
        holder.mAuditionView.tag = holder.mAuditionView
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Clears the same list object passed to the constructor, so the caller's list is emptied and
     * refilled too; no notify call is made here.
     */
    fun addAll(list: List<Music>) {
        //加入列表
        mValues.clear()
        mValues.addAll(list)
    }

    /**
     * Appends a further page after the current items; a notify call from the caller is needed for
     * the new rows to appear.
     */
    fun addPage(list: List<Music>) {
        //加入列表
        mValues.addAll(list)
    }

    /**
     * Returns the backing list itself, not a copy, so callers can map a reported position back to
     * its Music.
     */
    val dataList:ArrayList<Music>
        get() = mValues

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    fun setOnSubIconClickListener(listener: E_OnMusicListItemSubItemClickListener) {
        musicListItemSubItemClickListener = listener
    }

    inner class ViewHolder(val mView: View) :
        RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(id.tv_song_name)
        val mContentView: TextView = mView.findViewById(id.tv_singer_name)
        val mCoverView: ImageView = mView.findViewById(id.iv_album)
        val mAuditionView: ImageView = mView.findViewById(id.iv_music_list_audition)
        val mDownloadView: ImageView = mView.findViewById(id.iv_music_list_download)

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
        if (mListener != null) {
            mListener!!.onItemClick(music)
        }
    }
}
