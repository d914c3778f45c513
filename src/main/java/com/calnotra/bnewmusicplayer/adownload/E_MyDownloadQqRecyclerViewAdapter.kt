/*
 * Shows a list of Music entries in a RecyclerView, one row per song with the song name, the singer
 * name and a more button. A row tap goes through one shared click listener that reads the Music
 * back from the row view's tag. A tap on the more button reports the item and its position to
 * E_OnMoreClickListener. The list given to the constructor is used as it is, not copied here.
 */
package com.calnotra.bnewmusicplayer.adownload

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calnotra.bnewmusicplayer.R.id
import com.calnotra.bnewmusicplayer.asearch.E_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R

import java.util.ArrayList

class E_MyDownloadQqRecyclerViewAdapter : RecyclerView.Adapter<E_MyDownloadQqRecyclerViewAdapter.ViewHolder> {
    interface OnItemClickListener {
        fun onItemClick(item: Music?)
    }

    /**
     * Set only by the constructor; getItemCount and onBindViewHolder rely on it being non-null.
     */
    private var mValues: ArrayList<Music>? = null

    private var mListener: OnItemClickListener? = null

    /**
     * One listener is shared by every row. It works only because onBindViewHolder stores each
     * row's Music as the view's tag before attaching it.
     */
    private val mOnClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val item: Music = view.tag as Music
            if (mListener != null) {
                mListener!!.onItemClick(item)
            }
        }
    }

    private var mMoreClickListener: E_OnMoreClickListener? = null

    constructor(items: ArrayList<Music>) {
        mValues = items
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    fun setOnMoreClickListener(listener: E_OnMoreClickListener) {
        mMoreClickListener = listener
    }

    fun setOnSubIconClickListener(listener: E_OnMusicListItemSubItemClickListener) {}

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): ViewHolder {
        val view: View =
                LayoutInflater.from(parent.context).inflate(
                        R.layout.e_adapter_download_qq_list,
                        parent, false
                )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
    ) {
        val item: Music = mValues!!.get(position)
        holder.mIdView.setText(item.getSongName())
        holder.mContentView.setText(item.getSingerName())

        // Binding again replaces the tag, so a recycled row reports the item it shows now and not
        // the one it showed before.
        holder.mView.setTag(item)
        holder.mView.setOnClickListener(mOnClickListener)

        // A new listener is made on each bind and holds the item and position as they were at this
        // bind.
        holder.ibMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mMoreClickListener != null) {
                    mMoreClickListener!!.onMoreClickListener(item, position)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return mValues!!.size
    }

    /**
     * The four child views are looked up once in init, so binding a recycled holder does no view
     * search.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView

        val mContentView: TextView
        private val mCoverView: ImageView

        val ibMore: ImageButton

        init {
            mIdView = mView.findViewById<View>(id.tv_song_name) as TextView
            mContentView = mView.findViewById<View>(id.tv_singer_name) as TextView
            mCoverView = mView.findViewById<View>(id.iv_album) as ImageView
            ibMore = mView.findViewById<View>(id.ib_more) as ImageButton
        }

        override fun toString(): String {
            // Adds the singer text to the default description, which helps tell holders apart in
            // logs.
            return super.toString() + " '" + mContentView.getText() + "'"
        }
    }
}
