/*
 * Searches an online song catalogue by keyword and shows the hits in a paged list that the user
 * can play or download. startSearch reads the edit text, and getKuWoList sends an asynchronous
 * request for page 1. GetKuWoListCallback parses the reply off the UI thread and posts a task that
 * fills mMusicList and mAdapter and sets mPageNo. A load-more gesture calls onLoadMore, which asks
 * for mPageNo with the saved searchKey through LoadMoreCallback. Taps hand the adapter's list to
 * the play service through MainActivity and call mainActivity.start, or pass the song to the
 * download service bound in onCreate and released in onDestroy.
 */
package com.calnotra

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

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.calnotra.bnewmusicplayer.E_MyApplication
import com.calnotra.bnewmusicplayer.E_SimpleBackgroundPlayService
import com.calnotra.bnewmusicplayer.MainActivity
import com.calnotra.bnewmusicplayer.adownload.E_DownloadMusicService
import com.calnotra.bnewmusicplayer.asearch.E_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.E_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.aui.E_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.E_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.E_LogHelper
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R

import java.net.URLEncoder
import java.util.ArrayList

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Acts as its own adapter click listener, load-more handler and MediaPlayer prepared listener, so
 * every list event comes back to methods of this class.
 */
class E_QQSearchFragment : Fragment(), E_MyMusicRecyclerViewAdapter.OnItemClickListener, E_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {

    private lateinit var tvLoadingTip: TextView
    val TAG: String = E_LogHelper.makeLogTag(E_QQSearchFragment::class.java)
    internal var searchLoading: ProgressBar? = null
    internal lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    internal lateinit var mAdapter: E_MyMusicRecyclerViewAdapter
    private var mMediaFragmentListener: MediaFragmentListener? = null

    internal lateinit var easyLayout: EasyRefreshLayout
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private lateinit var mainActivity: MainActivity
    private lateinit var ivRvPlaceholder: FrameLayout
    private lateinit var noresult: ImageView

    /**
     * Set only by startSearch and read again by onLoadMore, so later pages keep following the
     * first keyword even after the edit text changes.
     */
    private var searchKey: String = ""
    /**
     * The response tasks replace this with each freshly parsed page. The adapter was built over
     * the empty list given to it in onCreate.
     */
    internal var mMusicList: ArrayList<Music> = ArrayList()
    private val list: ArrayList<String> = ArrayList()

    /**
     * These three fields are filled from the tapped song by onItemClick and onDownIconClick, and
     * startDownloadMusic reads them rather than its music argument.
     */
    private var downloadUrl: String? = ""

    private var artistName: String? = ""
    private var songName: String? = ""
    private var musicInfo: Music?= null
    private val okHttpClient = OkHttpClient()
    private val ads = E_MyApplication.mFreeMusic.popupProbability
    private val initPageNo = 1
    /**
     * Next page to request. A first-page response sets it to page + 1, and each load-more response
     * increments it.
     */
    internal var mPageNo = 1
    /**
     * Sent as the request's n parameter, so each page asks for 20 songs.
     */
    private var mPageSize = 20
    /**
     * Both binders stay null until their connection callback runs, and onDestroy unbinds only the
     * ones that were set.
     */
    private var downloadMusicBinder: E_DownloadMusicService.DownloadMusicBinder? = null
    private var simplePlayBinder: E_SimpleBackgroundPlayService.SimplePlayBinder? = null


    /**
     * The service is both started and bound, so unbinding alone does not end it; onDestroy also
     * calls stopService for it.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, E_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast expects the download service's onBind to return a DownloadMusicBinder; any
            // other binder throws ClassCastException here.
            downloadMusicBinder = service as E_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as E_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Returns early when the URL or song name is null. artistName is asserted non-null, and
     * nothing happens while the binder has not yet connected.
     */
    private fun startDownloadMusic(music: Music, suffix: String) {
        if (downloadUrl == null || songName == null) {
            return
        }

        val appCompatActivity = activity as AppCompatActivity

        downloadMusicBinder?.startDownload(downloadUrl!!, artistName!!, songName!!, suffix, appCompatActivity, null)
    }

    /**
     * Only request code 1 is handled. A denied first permission shows a toast and finishes the
     * host activity, and an empty result array, as from a cancelled request, is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
            }
        }
    }
    /**
     * Like the download service, this one is started and bound. onDestroy only unbinds it, so the
     * started service keeps running.
     */
    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, E_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }




    /**
     * The adapter and layout manager are made here rather than in onCreateView, so they outlive a
     * recreated view. Both services are started on every creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = E_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()

        startDownloadMusicService()
        startSimpleBackgroundPlayService()



    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
            R.layout.e_fragment_qq_list,
            container, false)



        searchEditText = rootView.findViewById(R.id.et_search_qq)
        searchButton = rootView.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = rootView.findViewById(R.id.rv_placeholder)
        noresult = rootView.findViewById(R.id.bg_norusult)
        tvLoadingTip= rootView.findViewById(R.id.tv_tip)
        searchLoading = rootView.findViewById(R.id.pb_search_loading)
        // The spinner stays hidden until startSearch shows it.
        searchLoading?.visibility = View.GONE
        searchButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startSearch()
            }
        })

        // onAttach has already set this from the context; the cast throws if the host is not
        // MainActivity.
        mainActivity = activity as MainActivity

        easyLayout = rootView.findViewById(R.id.easyLayout)
        // Only load-more is active, which is why onRefreshing has an empty body.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)
        with(rootView.findViewById<RecyclerView>(R.id.list)) {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
            // recyclerView is lateinit, so any code that touches it before this point throws
            // UninitializedPropertyAccessException.
            recyclerView = this
        }
        return rootView
    }


    fun startSearch() {
        searchKey = searchEditText.text.toString()
        // An empty keyword leaves every view and the page counter as they were.
        if (searchKey == "") return
        // If the placeholder, list or no-result image is showing, the placeholder and list are
        // hidden and the spinner is shown. When none of them is showing, as while an earlier
        // search is still loading, no view is toggled.
        if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE) {
            ivRvPlaceholder.visibility = View.GONE
            recyclerView.visibility = View.GONE
            searchLoading?.visibility = View.VISIBLE
        }
        if (noresult.visibility == View.VISIBLE) {
            noresult.visibility = View.GONE
        }
        // Each new search restarts at page 1 with 20 results per page.
        getKuWoList(searchKey, initPageNo, mPageSize)

    }
    override fun onStart() {
        super.onStart()

        // Hook to media controller, if one is already connected:
        val mediaBrowser = mMediaFragmentListener?.mediaBrowser
        // Registers controller callbacks only when a connected browser can be reached through
        // mMediaFragmentListener.
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listeners are set again on every resume, replacing whatever the adapter held before.
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }


    override fun onStop() {
        super.onStop()
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        // Undoes the registration made in onConnected, so the adapter is not refreshed while the
        // fragment is stopped.
        controller?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }


    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            // The dialog is dismissed before the service is unbound and stopped below.
            if (downloadMusicBinder?.service?.isDialogShowing == true) {
                downloadMusicBinder?.service?.dismissDialogWhenActivityDestroy()
            }
        }

        if (downloadMusicBinder != null) {
            activity?.unbindService(serviceConnection)
        }

        if (simplePlayBinder != null) {
            activity?.unbindService(playServiceConnection)
        }

        // Only the download service is stopped; the play service is left running.
        val intent = Intent(activity, E_DownloadMusicService::class.java)
        activity?.stopService(intent)

        super.onDestroy()
    }

    /**
     * Builds the search URL with page pn, page size and the keyword URL-encoded as UTF-8, so "a b"
     * is sent as "a+b". The request runs on the shared client from Constants.getOkhttp, not on the
     * okHttpClient field. The callback keeps pn so that its response can set mPageNo to pn + 1.
     */
    private fun getKuWoList(keyword: String, pn: Int, size: Int) {
        val url =
            "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?ct=24&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.song&searchid=62388703593611842&t=0&aggr=1&cr=1&catZhida=1&lossless=0&flag_qc=0&p=${pn}&n=${size}&w=${URLEncoder.encode(keyword, "UTF-8")}&g_tk=5381&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
        val request = Request.Builder().url(url).build()
        Constants.getOkhttp().newCall(request).enqueue(GetKuWoListCallback(this, pn))
    }
    interface MediaFragmentListener : E_MediaBrowserProvider {
    }

    override fun onItemClick(music: Music?) {
        // A null argument throws here. The song's fields are stored so that a later download uses
        // them.
        val musicInfo = music!!
        artistName = musicInfo.singerName
        songName = musicInfo.songName
        downloadUrl = musicInfo.playUrl
        //防止快速双击
        if (!E_ClickDurationUtil.isFastDoubleClick()) {
            setMusicListToPlayerService()
            // indexOf gives the first equal entry, or -1 if the song is not in dataList.
            mainActivity.start(music, mAdapter.dataList.indexOf(music))
            Toast.makeText(context, "Loading Song", Toast.LENGTH_SHORT).show()
        }
        //广告
        Constants.showAd()
    }

    /**
     * Unlike onItemClick, the ad is shown only when the tap passes the double-click check.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        //防止快速双击
        if (!E_ClickDurationUtil.isFastDoubleClick()) {
            Constants.showAd()
            setMusicListToPlayerService()

            mainActivity.start(mAdapter.dataList[position],position)
        }
    }

    /**
     * Has no double-click guard, and it also pushes the current list to the play service before
     * starting a download.
     */
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()

        Constants.showAd()
        val musicInfo = mAdapter.dataList[position]
        this.musicInfo = musicInfo

        artistName = musicInfo.singerName
        songName = musicInfo.songName
        downloadUrl = musicInfo.playUrl

        startDownloadMusic(mAdapter.dataList[position], ".mp3")
    }

    /**
     * Uses the same query as getKuWoList, but with mPageNo and the stored searchKey; after a first
     * search this asks for page 2.
     */
    override fun onLoadMore() {
        val url =
            "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?ct=24&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.song&searchid=62388703593611842&t=0&aggr=1&cr=1&catZhida=1&lossless=0&flag_qc=0&p=${mPageNo}&n=${mPageSize}&w=${URLEncoder.encode(searchKey, "UTF-8")}&g_tk=5381&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
        val request = Request.Builder().url(url).build()
        Constants.getOkhttp().newCall(request).enqueue(LoadMoreCallback(this))
    }

    /**
     * Both handlers redraw every row so the list tracks the current song and playback state. Null
     * metadata is ignored.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) {
                return
            }
            E_LogHelper.d(TAG, "Received metadata change to media ",
                metadata.description.mediaId)
            mAdapter.notifyDataSetChanged()

        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            E_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()

        }
    }

    /**
     * Skipped once detached, so no callback is registered for a fragment that has left its
     * activity.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }

        // Register for metadata and playback state changes of the connected controller
        activity?.let { MediaControllerCompat.getMediaController(it) }?.registerCallback(
            mMediaControllerCallback
        )
    }

    override fun onPrepared(mp: MediaPlayer) {
        // Starts playback as soon as the player reports it is prepared.
        mp.start()
    }

    private fun setMusicListToPlayerService() {

        // Uses MainActivity's play binder, not this fragment's simplePlayBinder. The adapter's
        // whole list is sent, and an unbound service or an empty list is only logged.
        if (mainActivity.simplePlayServiceBinder != null && !mAdapter.dataList.isEmpty()) {
            mainActivity.simplePlayServiceBinder!!.service.setPlayList(mAdapter.dataList)
        } else {
            E_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The layout manager outlives this view; a new view can take it only once it is let go.
        recyclerView.layoutManager = null
    }

    /**
     * Has no body because pull-to-refresh is disabled in onCreateView.
     */
    override fun onRefreshing() {
    }

}
