/*
 * Searches an online music catalogue over HTTP and lists the hits in a paged RecyclerView, where
 * each row can be played or downloaded. A search fetches the first page and records the next page
 * number; onLoadMore then reuses the saved query and that number to append further pages. Before
 * playing or downloading, a row's numeric song id is sent to a URL endpoint, and the returned
 * stream URL is stored on the Music object and in downloadUrl. Playback goes through MainActivity
 * after the adapter's whole list has been pushed to its player service. Downloads go through a
 * download-service binder that onCreate binds and onDestroy releases.
 */
package com.calnotra.bnewmusicplayer

import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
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
import com.calnotra.bnewmusicplayer.adownload.E_DownloadMusicService
import com.calnotra.bnewmusicplayer.asearch.E_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.E_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.aui.E_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.E_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.E_LogHelper
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R

import java.io.IOException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * ProgressDialog is deprecated, and it is used for every loading state below.
 */
@Suppress("DEPRECATION")
class E_KWSearchFragment : Fragment(), E_MyMusicRecyclerViewAdapter.OnItemClickListener, E_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent, MediaPlayer.OnPreparedListener {

    /**
     * Tag for the log calls in the media callback and in setMusicListToPlayerService.
     */
    val TAG = E_LogHelper.makeLogTag(E_KWSearchFragment::class.java)
    private var searchEditText: EditText? = null
    /**
     * After a search, onLoadMore sends this as the page number and raises it by one after each
     * successful page.
     */
    var mPageNo = 0
    /**
     * Page number that every new search starts from; nothing in this class reassigns it, so it
     * stays 0.
     */
    private var initPageNo = 0
    /**
     * Sent as the result count of both the first-page request and the load-more requests.
     */
    private var mPageSize = 20
    private lateinit var searchButton: Button
    /**
     * Query of the last search; onLoadMore reads it so that later pages belong to the same search.
     */
    private var searchKey: String = ""
    lateinit var recyclerView: RecyclerView
    private var mMediaFragmentListener: MediaFragmentListener? = null
    private var viewManager: RecyclerView.LayoutManager? = null
    /**
     * Replaced by each batch of filtered results. The adapter's dataList, not this field, is the
     * accumulated list that indices refer to.
     */
    var mMusicList = ArrayList<Music>()
    lateinit var mAdapter: E_MyMusicRecyclerViewAdapter
    /**
     * Stream URL resolved most recently; startDownloadMusic reads it instead of taking a URL
     * argument.
     */
    var downloadUrl: String? = ""
    lateinit var easyLayout: EasyRefreshLayout
    /**
     * Set by the cast in onAttach, so a host that is not a MainActivity throws there.
     */
    lateinit var mainActivity: MainActivity
    /**
     * Created in onCreateView. loading and the response handlers use !! on it, so they need the
     * view to exist first.
     */
    var dialog: ProgressDialog? = null
    /**
     * Row chosen for download. The response callback reads this field when it runs, not the value
     * it had when the request was sent.
     */
    var musicInfo: Music? = null
    /**
     * artistName and songName are set by the click handlers and passed to the download binder
     * together with downloadUrl.
     */
    private var artistName: String? = ""
    private var songName: String? = ""
    var searchLoading: ProgressBar? = null

    private lateinit var ivRvPlaceholder : FrameLayout
    private lateinit var tvLoadingTip : TextView
    private lateinit var noresult : ImageView

    var client = OkHttpClient()

    private val popupProbability = E_MyApplication.mFreeMusic.popupProbability

    companion object {
        // Search box handed in from outside; startSearch reads the query from it
        private var editText: EditText? = null
        /**
         * Has to be called before startSearch, because the query is read from this EditText and
         * not from the layout's search field.
         */
        fun setEditText(editText: EditText?) {
            Companion.editText = editText
        }
    }

    /**
     * The adapter wraps the list that is empty at this point. Both services are started here,
     * before any view exists, so their binders can connect before the first tap; binding happens
     * asynchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = E_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    /**
     * Inflates the layout, finds the placeholder, no-result and loading views, and gives the
     * RecyclerView the layout manager and adapter created in onCreate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.e_fragment_qq_list, container, false)
        searchEditText = rootView.findViewById(R.id.et_search_qq)
        searchButton = rootView.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = rootView.findViewById(R.id.rv_placeholder)
        noresult = rootView.findViewById(R.id.bg_norusult)
        tvLoadingTip = rootView.findViewById(R.id.tv_tip)!!
        searchLoading = rootView.findViewById(R.id.pb_search_loading)
        searchLoading?.visibility = View.GONE
        searchButton.setOnClickListener {
            startSearch()
        }
        dialog = ProgressDialog(context)
        easyLayout = rootView.findViewById(R.id.easyLayout)
        // Only load-more is active; this fragment, registered as the listener, gets onLoadMore
        // when the user scrolls past the end.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)
        val recyclerView1: RecyclerView = rootView.findViewById(R.id.list)
        recyclerView1.setHasFixedSize(true)
        recyclerView1.setLayoutManager(viewManager)
        recyclerView1.setAdapter(mAdapter)
        recyclerView = recyclerView1
        return rootView
    }

    /**
     * Reads the query and returns early when it is empty. It swaps the list and placeholder for
     * the spinner, then always requests page initPageNo. getKuWoList sits outside the try, so a
     * failure while toggling views does not stop the request.
     */
    fun startSearch() {
        try {
            searchKey = editText?.text.toString()
            if(searchKey == ""){
                return
            }
            // The spinner appears only when the placeholder, the list or the no-result image was
            // showing.
            if(ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE){
                ivRvPlaceholder.visibility = View.GONE
               recyclerView.visibility = View.GONE
                searchLoading?.visibility = View.VISIBLE
            }
            if(noresult.visibility == View.VISIBLE){
                noresult.visibility = View.GONE
            }
        }catch (e : Exception){

        }
        getKuWoList(searchKey, initPageNo, mPageSize)
    }

    /**
     * Registers the controller callback at once only if a listener supplies a browser that is
     * already connected.
     */
    override fun onStart() {
        super.onStart()
        val mediaBrowser: MediaBrowserCompat? = mMediaFragmentListener?.getMediaBrowser()
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        // Click listeners are attached on every resume, so the adapter always points back at this
        // fragment.
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Undoes the registration made in onConnected, so the callback does not outlive the
        // visible fragment.
        val controller: MediaControllerCompat? = if (activity != null) MediaControllerCompat.getMediaController(activity!!) else null
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity

    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    /**
     * Builds the search query with the URL-encoded keyword, page and size, and sends it on the
     * shared client from Constants. The reply is parsed into a JSONObject on the network thread,
     * but the Music objects are built on the UI thread. If the "abslist" array is missing,
     * JSONException is caught and printed, and the views stay as they were.
     */
    private fun getKuWoList(kw: String, page: Int, size: Int) {
        val url1 = "https://search.kuwo.cn/r.s?client=kt&all=${URLEncoder.encode(kw, "UTF-8")}&pn=$page&rn=$size&uid=YOUR_UID&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1"
        val request = Request.Builder()
                .url(url = url1)
                .build()
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(object : Runnable{
                    override fun run() {
                        searchLoading?.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                })
                Log.d("qqqqq", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()
                try {
                    val jsonObject = JSONObject(json)
                    val jsonArray = jsonObject.getJSONArray("abslist")
                    // Filled inside the UI-thread runnable and then handed to the adapter there.
                    val tem = ArrayList<Music>()
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            searchLoading?.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            if(jsonArray.length() > 0){
                                // If the keyword fails Constants.isMatch, no row is built and the
                                // adapter receives an empty batch.
                                if (Constants.isMatch(kw)) {
                                    for (i in 0 until jsonArray.length()) {
                                        val music = Music()
                                        music.type = Music.Type.ONLINE
                                        val dataobject = jsonArray.getJSONObject(i)
                                        val songfile = dataobject.optString("MUSICRID")
                                        // \D matches every non-digit, so replaceAll keeps only the
                                        // digits: "AB12C34" gives "1234". That digit string is
                                        // later sent to the URL endpoint as the song id.
                                        val p = Pattern.compile("\\D")
                                        val m = p.matcher(songfile)
                                        val songmid: String = m.replaceAll("").trim()
                                        music.songmid = songmid
                                        music.platform = Music.Platform.KW
                                        music.songName = (dataobject.optString("SONGNAME"))
                                        music.singerName = (dataobject.optString("ARTIST"))
                                        // A non-numeric or missing duration becomes 0; "215" gives
                                        // 215, and "" gives 0.
                                        music.duration = (dataobject.optString("DURATION")).toIntOrNull() ?: 0
                                        music.albumid = dataobject.optString("MVPIC")
                                        // A row is kept only if both its song name and its singer
                                        // pass the Constants filters.
                                        if (Constants.isMatch(music.songName) && Constants.isMatchSinger(music.singerName)) {
                                            tem.add(music)
                                        }
                                    }
                                }
                            }

                            mMusicList = tem
                            // A fresh search goes through addAll, while onLoadMore uses addPage
                            // for later pages.
                            mAdapter.addAll(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // mPageNo is the pn that onLoadMore sends: the page after the one just
                            // fetched, so a fresh search of page 0 sets it to 1.
                            mPageNo = page + 1
                            // Jumps back to the first row so that the new results are seen from
                            // the top.
                            recyclerView.scrollToPosition(0)
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Starts playback as soon as the MediaPlayer that uses this listener has prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * The service is both started and bound, so it keeps running when the binding ends; the binder
     * arrives later in downloadServiceConnection.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, E_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, downloadServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Stays null until the service connects; startDownloadMusic calls it with ?., so a download
     * requested earlier does nothing.
     */
    private var downloadMusicBinder: E_DownloadMusicService.DownloadMusicBinder? = null
    private val downloadServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder = service as E_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * The URL and names come from the fields that the calling click handler has just set. Nothing
     * is sent while downloadUrl or songName is null.
     */
    fun startDownloadMusic(music : Music, fileFormat : String) {
        if (downloadUrl != null && songName != null) {
            val currentMusicActivity = activity as AppCompatActivity
            downloadMusicBinder?.startDownload(downloadUrl!!, artistName!!, songName!!, fileFormat, currentMusicActivity, null)
        }
    }

    /**
     * Only request code 1 is handled. If its first permission is denied, a toast is shown and the
     * activity is closed. An empty grant array leaves everything as it is.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                if (grantResults.size != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Same start-then-bind pattern as the download service, but it goes through the activity
     * instead of the context.
     */
    private fun startSimpleBackgroundPlayService() {
        val playService = Intent(context, E_SimpleBackgroundPlayService::class.java)
        activity?.startService(playService)
        activity?.bindService(playService, playServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private var simplePlayBinder: E_SimpleBackgroundPlayService.SimplePlayBinder? = null
    private val playServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as E_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * music must be non-null, because the !! below throws otherwise. The loading dialog stays up
     * until a response or failure handler dismisses it.
     */
    override fun onItemClick(music: Music?) {
        // Shows an ad and the loading dialog, then resolves the stream URL for the tapped row from
        // its songmid. On success, the player service receives the list and MainActivity starts
        // playback.
        Constants.showAd()
        loading()
        artistName = music!!.singerName
        songName = music.songName
        // Only songmid varies between requests; the rest of the query string is fixed text.
        val url1 = "https://www.kuwo.cn/url?format=mp3&rid=" + music.songmid + "&response=url&type=convert_url3&br=128kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8"
        val request = Request.Builder()
                .url(url = url1)
                .build()
        Constants.getOkhttp().newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Runs on the network thread. A blank playUrl makes onDownIconClick resolve the
                // URL again later.
                music.playUrl = ""
                get_error()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body!!
                val json = body.string()
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            // The dialog is dismissed before parsing, so it closes even if the
                            // JSON turns out to have no "url".
                            dialog!!.dismiss()
                            val jsonObject = JSONObject(json)
                            val playUrl = jsonObject.getString("url")
                            music.playUrl = playUrl
                            downloadUrl = music.playUrl
                            // The player service receives the whole adapter list first, so the
                            // index passed to start refers to that same list. indexOf gives -1 if
                            // music is no longer in it.
                            setMusicListToPlayerService()
                            mainActivity.start(music, mAdapter.dataList.indexOf(music))
                        }catch (e: JSONException){
                            music.playUrl = ""
                            get_noResult()
                        }
                    }
                })
            }
        })
    }

    /**
     * Posts the toast to the UI thread, so network callbacks can call it.
     */
    fun startdownload(){
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                E_ToastUtils.commonToast(currentContext = activity, text = "Start download")
            }
        })
    }
    /**
     * Called from network failure callbacks, so it dismisses the dialog and shows the toast on the
     * UI thread.
     */
    fun get_error(){
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                dialog!!.dismiss()
                E_ToastUtils.commonToast(currentContext = activity, text = "Please try again")
            }

        })
    }
    /**
     * Shows the toast only; its callers have already dismissed the dialog.
     */
    fun get_noResult(){
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                E_ToastUtils.commonToast(currentContext = activity, text = "Song does not exist")
            }
        })

    }

    /**
     * Ignores rapid repeat taps. It plays the adapter item at once without resolving a URL, and
     * the position matches the list pushed just before.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!E_ClickDurationUtil.isFastDoubleClick()) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList[position], position)
        }
    }

    /**
     * Reuses the row's playUrl when it has one; otherwise it resolves the URL in the same way as
     * onItemClick, then starts the download and shows the "Start download" toast.
     */
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showAd()
        loading()
        musicInfo = mAdapter.dataList[position]
        artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        // Both a null and a blank playUrl lead to a request, so "" and "  " are each resolved
        // again.
        if(musicInfo?.playUrl == null || musicInfo?.playUrl?.isBlank()!!) {
            val url1 = "https://www.kuwo.cn/url?format=mp3&rid=" + musicInfo!!.songmid + "&response=url&type=convert_url3&br=128kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8"
            val request = Request.Builder()
                    .url(url = url1)
                    .build()
            Constants.getOkhttp().newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    get_error()
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.body!!
                    val json = body.string()
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            try {
                                dialog!!.dismiss()
                                val jsonObject = JSONObject(json)
                                val strUrl = jsonObject.getString("url")
                                musicInfo!!.playUrl = strUrl
                                downloadUrl = musicInfo!!.playUrl
                                startDownloadMusic(mAdapter.dataList[position], ".mp3")
                                startdownload()
                            }catch (e: JSONException){
                                get_noResult()
                            }
                        }
                    })
                }
            })
        } else {
            downloadUrl = musicInfo!!.playUrl
            startDownloadMusic(mAdapter.dataList[position], ".mp3")
            startdownload()
        }
    }

    /**
     * Cancelable, so the user can close the dialog with back while a request is pending.
     */
    fun loading(){
        dialog!!.setMessage("loading ...")
        dialog!!.setCancelable(true)
        dialog!!.show()
    }
    /**
     * Repeats the search request with the saved searchKey and mPageNo. On failure, on success and
     * on a JSON error it calls closeLoadView, so the load-more footer never stays open.
     */
    override fun onLoadMore() {
        val url1 = "https://search.kuwo.cn/r.s?client=kt&all=${URLEncoder.encode(searchKey, "UTF-8")}&pn=$mPageNo&rn=$mPageSize&uid=YOUR_UID&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1"
        val request = Request.Builder()
                .url(url = url1)
                .build()
        Constants.getOkhttp().newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(object : Runnable{
                    override fun run() {
                        easyLayout.closeLoadView()
                        Log.d("qqqqq", e.toString())
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()
                try {
                    val jsonObject = JSONObject(json)
                    val jsonArray = jsonObject.getJSONArray("abslist")
                    val tem = ArrayList<Music>()
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            easyLayout.closeLoadView()

                            if(jsonArray.length() > 0){
                                if (Constants.isMatch(searchKey)) {
                                    for (i in 0 until jsonArray.length()) {
                                        val music = Music()
                                        music.type = Music.Type.ONLINE
                                        music.platform = Music.Platform.KW
                                        val dataobject = jsonArray.getJSONObject(i)
                                        val songfile = dataobject.optString("MUSICRID")
                                        val p = Pattern.compile("\\D")
                                        val m = p.matcher(songfile)
                                        val songmid: String = m.replaceAll("").trim()
                                        music.songmid = songmid
                                        Log.e("", songmid)
                                        music.songName = (dataobject.optString("SONGNAME"))
                                        music.singerName = (dataobject.optString("ARTIST"))
                                        music.duration = (dataobject.optString("DURATION")).toIntOrNull() ?: 0
                                        music.albumid = dataobject.optString("MVPIC")
                                        if (Constants.isMatch(music.songName) && Constants.isMatchSinger(music.singerName)) {
                                            tem.add(music)
                                        }
                                    }
                                }
                            }

                            mMusicList = tem
                            mAdapter.addPage(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // After a search of page 0, mPageNo is 1; each successful load-more
                            // then asks for 1, 2 and so on.
                            mPageNo += 1
                            // dataList.size now includes the new page, so the list scrolls to its
                            // end.
                            val position = mAdapter.dataList.size
                            recyclerView.scrollToPosition(position)
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                    activity?.runOnUiThread { easyLayout.closeLoadView() }
                }
            }
        })
    }

    /**
     * Does nothing once the fragment is detached; otherwise it registers the same callback that
     * onStop removes.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val controller = if (activity != null) MediaControllerCompat.getMediaController(activity!!) else null
        if (controller != null) {
            controller.registerCallback(mMediaControllerCallback)
        }
    }

    /**
     * Left empty because pull-to-refresh is switched off in onCreateView.
     */
    override fun onRefreshing() {

    }

    /**
     * Any metadata or playback-state change redraws every row; null metadata is ignored.
     */
    private val mMediaControllerCallback: MediaControllerCompat.Callback =
            object : MediaControllerCompat.Callback() {
                override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                    super.onMetadataChanged(metadata)
                    if (metadata == null) {
                        return
                    }
                    E_LogHelper.d(TAG, "Received metadata change to media ", metadata.getDescription().getMediaId())
                    mAdapter.notifyDataSetChanged()
                }

                override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                    super.onPlaybackStateChanged(state)
                    E_LogHelper.d(TAG, "Received state change: ", state)
                    mAdapter.notifyDataSetChanged()
                }
            }

    /**
     * Supplies the MediaBrowserCompat that onStart checks for a connection.
     */
    interface MediaFragmentListener
        : E_MediaBrowserProvider

    /**
     * Uses MainActivity's play-service binder, not this fragment's simplePlayBinder. If that
     * binder is null or the adapter list is empty, it logs an error and sends nothing, so the
     * index passed to start afterwards refers to whatever list the service held before.
     */
    fun setMusicListToPlayerService() {
        if (mainActivity.simplePlayServiceBinder == null || mAdapter.dataList.isEmpty()) {
            E_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
            return
        }
        mainActivity.simplePlayServiceBinder?.getService()?.setPlayList(mAdapter.dataList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The layout manager outlives this view; a new view can take it only once it is let go.
        recyclerView.layoutManager = null
    }

    /**
     * Closes any dialog the download service still shows, then unbinds each service whose binder
     * has connected, and stops the download service. The play service is only unbound, not
     * stopped.
     */
    override fun onDestroy() {
        if (downloadMusicBinder != null && downloadMusicBinder!!.service.isDialogShowing) {
            downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
        }
        if (downloadMusicBinder != null && activity != null) {
            activity?.unbindService(downloadServiceConnection)
        }
        if (simplePlayBinder != null && activity != null) {
            activity?.unbindService(playServiceConnection)
        }
        val downloadIntent = Intent(activity, E_DownloadMusicService::class.java)
        activity?.stopService(downloadIntent)
        super.onDestroy()
    }
}
