/*
 * Searches an online page for the song typed into a shared edit text, turns the returned HTML into
 * Music rows in a RecyclerView, and hands those rows to the hosting MainActivity for playback or
 * to a downloader. onCreate builds the adapter and starts and binds the download and background
 * play services, and onCreateView wires the views. startSearch swaps the placeholder for a spinner
 * and calls getListFromRilds, which fetches the page off the main thread and fills the adapter on
 * the UI thread. The service bindings are released in onDestroy, and the media controller callback
 * registered in onConnected is removed in onStop.
 */
package com.calnotra.bnewmusicplayer.asearch

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.calnotra.bnewmusicplayer.E_MyApplication
import com.calnotra.bnewmusicplayer.E_SimpleBackgroundPlayService
import com.calnotra.bnewmusicplayer.MainActivity
import com.calnotra.bnewmusicplayer.adownload.E_DownloadMusicService
import com.calnotra.bnewmusicplayer.aui.E_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.Downloader
import com.calnotra.bnewmusicplayer.autil.E_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.E_LogHelper
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup

@Suppress("DEPRECATION")
class E_SearchMusicFragment : Fragment(), E_MyMusicRecyclerViewAdapter.OnItemClickListener, E_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {
    val TAG: String = E_LogHelper.makeLogTag(E_SearchMusicFragment::class.java)
    private var mMediaFragmentListener: MediaFragmentListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Query read from the companion editText by startSearch; an empty value stops the search
     * before any view changes.
     */
    private var searchKey: String = ""
    /**
     * Replaced by a fresh list on each response, so the adapter built in onCreate only sees new
     * results through addAll.
     */
    private var mMusicList: ArrayList<Music> = arrayListOf()
    private lateinit var mAdapter: E_MyMusicRecyclerViewAdapter
    private var downloadUrl: String = ""
    private var songName: String = ""
    /**
     * Set by onDownIconClick just before startDownloadMusic reads its songName, so it must be
     * assigned before a download starts.
     */
    private var musicInfo: Music? = null
    private var client = OkHttpClient()
    private var popupProbability = E_MyApplication.mFreeMusic.popupProbability
    /**
     * Null until serviceConnection delivers the binder, since binding is asynchronous; onDestroy
     * treats null as "not bound" and skips unbinding.
     */
    private var downloadMusicBinder: E_DownloadMusicService.DownloadMusicBinder? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the download service returns this binder type; any other IBinder
            // would throw ClassCastException here.
            downloadMusicBinder = service as E_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }
    /**
     * Filled by playServiceConnection in the same way as the download binder, and likewise used by
     * onDestroy to decide whether to unbind.
     */
    private var simplePlayBinder: E_SimpleBackgroundPlayService.SimplePlayBinder? = null
    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as E_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }
    private lateinit var easyLayout: EasyRefreshLayout
    private var searchButton: Button? = null
    private var searchEditText: EditText? = null
    private var ivRvPlaceholder: FrameLayout? = null
    private var searchLoading: ProgressBar? = null
    private var noresult: ImageView? = null
    private lateinit var tvLoadingTip: TextView
    private lateinit var mainActivity: MainActivity

    companion object {
        /**
         * Held in the companion object, so every instance reads the query from whichever edit text
         * was last passed to setEditText, not from searchEditText.
         */
        private var editText: EditText? = null
        fun setEditText(text: EditText?) {
            this.editText = text
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        // The adapter wraps the list instance that exists at this moment.
        mAdapter = E_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        // Both services are started and bound before any view exists, so their binders arrive only
        // later through the connection callbacks.
        startDownloadMusicService()
        startSimpleBackgroundPlayService()

    }

    fun startSearch() {
        try {
            this.searchKey = editText?.text.toString()
            if (searchKey == "") {
                return
            }
            // If the placeholder, the list or the no-result image is showing, the placeholder and
            // list are hidden and the spinner shown; the catch absorbs the NullPointerException
            // from these !! calls when the views are not yet inflated.
            if (ivRvPlaceholder!!.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult!!.visibility == View.VISIBLE) {
                ivRvPlaceholder!!.visibility = View.GONE
                recyclerView.visibility = View.GONE
                searchLoading?.visibility = View.VISIBLE
            }
            if (noresult!!.visibility == View.VISIBLE) {
                noresult!!.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
        // The search is started even when updating the views failed
        getListFromRilds(searchKey)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.e_fragment_qq_list, container, false)
        searchEditText = rootView.findViewById(R.id.et_search_qq)
        searchButton = rootView.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = rootView.findViewById(R.id.rv_placeholder)
        noresult = rootView.findViewById(R.id.bg_norusult)
        tvLoadingTip = rootView.findViewById(R.id.tv_tip)
        searchLoading = rootView.findViewById(R.id.pb_search_loading)
        // The spinner stays hidden until startSearch shows it and the response handler hides it
        // again.
        searchLoading?.visibility = View.GONE
        searchButton!!.setOnClickListener { startSearch() }
        easyLayout = rootView.findViewById<View>(R.id.easyLayout) as EasyRefreshLayout
        // Pull-to-refresh and load-more are both switched off, which is why onRefreshing and
        // onLoadMore have nothing to do.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.NONE)
        easyLayout.addEasyEvent(this)
        recyclerView = rootView.findViewById<View>(R.id.list) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = mAdapter
        return rootView
    }

    /**
     * Redraws all rows whenever the session's metadata or playback state changes, so the list can
     * reflect the current track.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) {
                return
            }
            E_LogHelper.d(
                    TAG, "Received metadata change to media ",
                    metadata.description.mediaId
            )
            mAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            E_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onStart() {
        super.onStart()
        // The controller callback is registered only when a media browser exists and is already
        // connected.
        val mediaBrowser = if (mMediaFragmentListener != null) mMediaFragmentListener!!.mediaBrowser else null
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here pairs with the registration in onConnected, reached from onStart.
        val controller = if (activity != null) MediaControllerCompat.getMediaController(activity!!) else null
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback)
        }
    }

    interface MediaFragmentListener : E_MediaBrowserProvider {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host other than MainActivity throws ClassCastException here; the click handlers and
        // setMusicListToPlayerService depend on this field.
        mainActivity = context as MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            // The dialog is dismissed through the binder while it is still bound, which is why
            // this comes before unbindService.
            if (downloadMusicBinder!!.service.isDialogShowing) {
                downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
            }
        }
        if (downloadMusicBinder != null) {
            activity?.unbindService(serviceConnection)
        }
        if (simplePlayBinder != null) {
            activity?.unbindService(playServiceConnection)
        }

        // The download service was both started and bound, so it is also stopped explicitly after
        // being unbound.
        val intent = Intent(activity, E_DownloadMusicService::class.java)
        activity?.stopService(intent)
        super.onDestroy()
    }

    /**
     * The query is placed straight into the URL path, and the response is handled on an OkHttp
     * background thread.
     */
    fun getListFromRilds(q: String) {
        val url = "https://rilds.com/song/215526588-${q}/"
        val request = Request.Builder().url(url).build()
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread; only the parsing and view updates are
                // posted to the UI thread, and if the fragment has no activity the result is
                // dropped.
                val html = response.body?.string()
                try {
                    activity?.runOnUiThread {
                        tvLoadingTip.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        if (searchLoading != null) searchLoading!!.visibility = View.GONE
                        val doc = Jsoup.parse(html)
                        // Each li inside ul.playlist is one song: the title comes from the em
                        // inside the title link, the artist from the artist link and the stream
                        // URL from the play link's data-url attribute.
                        val elements = doc.select("ul.playlist li")
                        mMusicList = arrayListOf()
                        // When the whole query fails Constants.isMatch, the list stays empty and
                        // the adapter receives no rows.
                        if (Constants.isMatch(q)) {
                            for (i in elements.indices) {
                                val music = Music()
                                music.type = Music.Type.ONLINE
                                music.platform = Music.Platform.VK
                                music.songName = elements[i].select("div.playlist-name span.playlist-name-title a em").text()
                                music.imageUrl = ""
                                music.singerName = elements[i].select("div.playlist-name span.playlist-name-artist a").text()
                                music.playUrl = elements[i].select("div.playlist-btn a.playlist-play").attr("data-url")
                                // A row is kept only if its title passes isMatch and its artist
                                // passes isMatchSinger.
                                if (Constants.isMatch(music.songName) && Constants.isMatchSinger(music.singerName)) {
                                    mMusicList.add(music)
                                }
                            }
                        }
                        mAdapter.addAll(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        // Returns the view to the first row so a new result set is shown from its
                        // top.
                        recyclerView.scrollToPosition(0)
                    }
                } catch (e: IOException) {
                }
            }
        })
    }

    override fun onPrepared(mp: MediaPlayer) {
        // Playback starts as soon as the player reports it is prepared.
        mp.start()
    }

    private fun startDownloadMusicService() {
        val intent = Intent(context, E_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * The download reads the downloadUrl and musicInfo fields rather than its parameters, so the
     * caller must set both first or the !! on musicInfo throws.
     */
    private fun startDownloadMusic(music: Music, Suffix: String) {
        if (downloadUrl != null && songName != null) {
            Downloader().setContext(context).setDownloadUrl(downloadUrl)
                    .setTitle(musicInfo!!.songName)
                    .download()
        }
    }

    /**
     * Only request code 1 is handled; a denied first permission finishes the activity, while an
     * empty result array leaves the activity running.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 ->
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
        }
    }

    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, E_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * songName and downloadUrl are updated and the ad is shown on every click, but playback starts
     * only when the click is not a fast double click.
     */
    override fun onItemClick(music: Music?) {
        songName = music!!.songName
        downloadUrl = music.playUrl
        if (!E_ClickDurationUtil.isFastDoubleClick()) {
            setMusicListToPlayerService()
            // indexOf compares by equals and yields -1 when the item is not in the adapter's list.
            mainActivity.start(music, mAdapter.dataList.indexOf(music))
            E_ToastUtils.commonToast(E_MyApplication.mApplicationContext,"Loading Song")
        }
        Constants.showAd()
    }

    /**
     * Unlike onItemClick, the ad is shown only for clicks that pass the double-click check.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!E_ClickDurationUtil.isFastDoubleClick()) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList[position], position)
            E_ToastUtils.commonToast(E_MyApplication.mApplicationContext,"Loading Song")
        }
    }

    @SuppressLint("CheckResult")
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showAd()
        musicInfo = mAdapter.dataList[position]
        songName = musicInfo!!.songName
        downloadUrl = musicInfo!!.playUrl
        startDownloadMusic(mAdapter.dataList[position], ".mp3")
    }

    private fun onConnected() {
        // A detached fragment skips registration, so no controller callback is left without a
        // matching onStop.
        if (isDetached) {
            return
        }
        val controller = if (activity != null) MediaControllerCompat.getMediaController(activity!!) else null
        controller?.registerCallback(mMediaControllerCallback)
    }

    /**
     * The playlist goes through MainActivity's binder rather than this fragment's
     * simplePlayBinder; when that binder is missing or the list is empty, only an error is logged
     * and the service's list is left as it was.
     */
    private fun setMusicListToPlayerService() {
        if (mainActivity.getSimplePlayServiceBinder() != null) {
            if (!mAdapter.dataList.isEmpty()) {
                val service = mainActivity.getSimplePlayServiceBinder()!!.getService()
                service.setPlayList(mAdapter.dataList)
                return
            }
        }
        E_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
    }

    override fun onLoadMore() {

    }

    override fun onRefreshing() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The layout manager outlives this view; a new view can take it only once it is let go.
        recyclerView.layoutManager = null
    }
}
