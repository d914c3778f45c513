/*
 * Shows a searchable list of online tracks and lets the user play or download them. A query is
 * URL-encoded and sent with the shared OkHttp client to a backend search endpoint, and the JSON
 * items become Music rows in the adapter; startSearch asks for the first page, and pulling up
 * calls onLoadMore for the page in mPageNo. Network callbacks parse on OkHttp's thread and change
 * views only inside runOnUiThread. Playing hands the adapter's list to the play service held by
 * MainActivity, while downloads go through a download service that this fragment starts and binds
 * in onCreate and unbinds and stops in onDestroy.
 */
package com.calnotra.bnewmusicplayer.searchfragment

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
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.download.music.rrtyu3.R
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Search for Jamendo tracks
 */

class E_JmdSearchFragment : Fragment(), E_MyMusicRecyclerViewAdapter.OnItemClickListener,
    E_OnMusicListItemSubItemClickListener, EasyRefreshLayout.EasyEvent,
    MediaPlayer.OnPreparedListener {
    val TAG: String = E_LogHelper.makeLogTag(E_JmdSearchFragment::class.java)
    /**
     * Last query taken by startSearch; onLoadMore reuses it so later pages stay on the same query,
     * and every result page is dropped unless it passes Constants.isMatch.
     */
    var searchKey = ""
    /**
     * Read in onStart for its media browser and cleared in onDetach; while it is null, onStart
     * never registers the controller callback.
     */
    private var mMediaFragmentListener: MediaFragmentListener? = null
    /**
     * Null until serviceConnection connects, which happens after bindService returns; until then
     * downloads are skipped through the safe call and onDestroy does not unbind.
     */
    private var downloadMusicBinder: E_DownloadMusicService.DownloadMusicBinder? = null
    private lateinit var easyLayout: EasyRefreshLayout
    private var musicInfo: Music? = null
    private lateinit var mainActivity: MainActivity
    /**
     * The adapter is built from this list in onCreate, but each response reassigns the field to a
     * new list, so afterwards it holds only the latest page and not the adapter's data.
     */
    var mMusicList: ArrayList<Music> = ArrayList()
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: E_MyMusicRecyclerViewAdapter
    /**
     * These three fields are filled from the tapped row and read by startDownloadMusic.
     */
    private var downloadUrl: String? = ""
    private var artistName: String? = ""
    private var songName: String? = ""
    private lateinit var searchButton: Button
    private lateinit var searchEditText: EditText
    private lateinit var tvLoadingTip: TextView
    var searchLoading: ProgressBar? = null
    private lateinit var noresult:ImageView
    private lateinit var ivRvPlaceholder: FrameLayout
    /**
     * Set by playServiceConnection and used only to decide whether onDestroy must unbind.
     */
    private var simplePlayBinder: E_SimpleBackgroundPlayService.SimplePlayBinder? = null
    private val initPageNo = 1
    /**
     * Page number the next onLoadMore will request; starts at 1 and is set to 2 once the first
     * search succeeds.
     */
    var mPageNo = initPageNo
    private lateinit var viewManager: RecyclerView.LayoutManager

    private val client = OkHttpClient()
    private val popupProbability = E_MyApplication.mFreeMusic.popupProbability

    /**
     * The cast throws ClassCastException if the bound service returns a different binder type; a
     * disconnect leaves the old binder in the field.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            downloadMusicBinder = iBinder as E_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(componentName: ComponentName) {}
    }

    private val playServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            simplePlayBinder = iBinder as E_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {}
    }

    /**
     * The adapter is created here rather than in onCreateView, so it and its rows survive the view
     * being torn down and rebuilt; the services are started as well as bound so they keep running
     * independently of this binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewManager = LinearLayoutManager(context)
        mAdapter = E_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()

        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.e_fragment_qq_list, container, false)

        searchEditText = rootView.findViewById(R.id.et_search_qq)
        searchButton = rootView.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = rootView.findViewById(R.id.rv_placeholder)
        noresult = rootView.findViewById(R.id.bg_norusult)
        tvLoadingTip = rootView.findViewById(R.id.tv_tip)
        searchLoading = rootView.findViewById(R.id.pb_search_loading)
        // The spinner stays hidden until startSearch shows it.
        searchLoading?.visibility = View.GONE

        searchButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                startSearch()
            }
        })

        easyLayout = rootView.findViewById(R.id.easyLayout)
        // Only pull-up loading is used, which is why onRefreshing is empty.
        easyLayout.setEnablePullToRefresh(false)

        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)
        recyclerView = rootView.findViewById<RecyclerView>(R.id.list)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = mAdapter
        return rootView
    }

    /**
     * Takes the query from the EditText stored through setEditText, not from searchEditText; an
     * empty query returns before any view changes or request.
     */
    fun startSearch() {
        searchKey = editText?.text.toString()
        if (searchKey == "") return

        // Swaps whichever content is showing for the spinner; if none of the three views is
        // visible, the spinner is left as it was.
        if (ivRvPlaceholder.getVisibility() == View.VISIBLE ||
            recyclerView.getVisibility() == View.VISIBLE ||
            noresult.getVisibility() == View.VISIBLE
        ) {
            ivRvPlaceholder.setVisibility(View.GONE)
            recyclerView.setVisibility(View.GONE)
            searchLoading?.visibility = View.VISIBLE
        }

        // The no-result image is hidden on its own, after the check above has already seen it.
        if (noresult.getVisibility() == View.VISIBLE
        ) {
            noresult.setVisibility(View.GONE)
        }

        // A new search always starts from page 1 regardless of mPageNo.
        getJmdList(searchKey, initPageNo)
    }

    /**
     * Registers the controller callback only when the media browser is already connected at start.
     */
    override fun onStart() {
        super.onStart()
        val mediaBrowser: MediaBrowserCompat? =
            mMediaFragmentListener?.mediaBrowser
        if (mediaBrowser?.isConnected == true) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()

        // Listeners are set on every resume, so rows react to taps only once the fragment has
        // resumed.
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)

    }

    /**
     * Undoes the registration made in onConnected so the callback does not outlive the visible
     * fragment.
     */
    override fun onStop() {
        super.onStop()
        val mediaController: MediaControllerCompat? =
            activity?.let { MediaControllerCompat.getMediaController(it) }
        mediaController?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not MainActivity; playback relies on this
        // reference.
        mainActivity = context as MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    /**
     * Any dialog the download service shows is dismissed before unbinding; unbinding happens only
     * when a binder arrived, because unbinding a connection that never connected throws
     * IllegalArgumentException. Only the download service is stopped here.
     */
    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder!!.service.isDialogShowing) {
                downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
            }
        }
        if (downloadMusicBinder != null) activity?.unbindService(serviceConnection)
        if (simplePlayBinder != null) activity?.unbindService(playServiceConnection)
        val intent = Intent(activity, E_DownloadMusicService::class.java)
        activity?.stopService(intent)
        super.onDestroy()
    }

    private fun getJmdList(key: String, page: Int) {

        // The page number goes into pageToken, so page 1 asks for pageToken=1.
        var getJamUrl = "https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=" + URLEncoder.encode(searchKey, "UTF-8") + "&type=jamendo&pageToken=" + page
        val request = Request.Builder()
            .url(getJamUrl)
            .build()
        // enqueue runs these callbacks on an OkHttp worker thread; when the fragment has no
        // activity, runOnUiThread is skipped and nothing is shown.
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        searchLoading?.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                })
                Log.d("qqqqq", e.toString())
            }
            override fun onResponse(call: Call, response: Response) {
                val data = response.body?.string()

                try {
                    // getJSONObject and getJSONArray throw JSONException when data or items is
                    // missing, which skips all view updates below.
                    val jsonObject = JSONObject(data)
                    var dataObject = jsonObject.getJSONObject("data")
                    var dataArray = dataObject.getJSONArray("items")
                    val list = ArrayList<Music>()

                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            searchLoading?.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            // The whole page is dropped unless the query passes isMatch, and each
                            // title is checked again below.
                            if (dataArray != null && dataArray.length() > 0 && Constants.isMatch(searchKey)) {

                                for (i in 0..(dataArray.length() - 1)) {
                                    var music = Music()
                                    music.type = Music.Type.ONLINE

                                    var datas = dataArray.getJSONObject(i)

                                    var albumId = datas.optString("id")
                                    // A missing media object becomes an empty one, so optString
                                    // yields an empty play URL instead of throwing.
                                    var mediaObject = datas.optJSONObject("media") ?: JSONObject()
                                    music.playUrl = mediaObject.optString("mp3")
                                    music.platform = Music.Platform.JMD
                                    music.songName = datas.optString("title")
                                    music.albumid = albumId
                                    music.imageUrl = datas.optString("thumbnail")
                                    music.singerName = ""

                                    if(Constants.isMatch(music.songName)) {
                                        list.add(music)
                                    }
                                }
                            }
                            // Even an empty list is passed on, so the adapter is always told to
                            // redraw.
                            mMusicList = list
                            mAdapter.addAll(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // The page after the requested one, so onLoadMore asks for the next
                            // page; after the first search it is 2.
                            mPageNo = page + 1

                            // Jumps back to the top so a new search starts at its first result.
                            recyclerView.scrollToPosition(0)
                        }
                    })

                } catch (e: JSONException) {
                    // On a parse failure the spinner stays visible and the list stays hidden.
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Starts playback as soon as a MediaPlayer that uses this listener has finished preparing.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }

    interface MediaFragmentListener : E_MediaBrowserProvider

    /**
     * Both callbacks only redraw all rows, so the adapter can reflect the new playback state or
     * current item.
     */
    private val mMediaControllerCallback: MediaControllerCompat.Callback =
        object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                super.onPlaybackStateChanged(state)
                E_LogHelper.d(TAG, "Received state change: ", state)
                mAdapter.notifyDataSetChanged()
            }

            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                super.onMetadataChanged(metadata)
                // A null metadata update is ignored rather than redrawing.
                if (metadata == null) return

                E_LogHelper.d(
                    TAG, "Received metadata change to media ",
                    metadata.description.mediaId
                )
                mAdapter.notifyDataSetChanged()
            }
        }

    /**
     * BIND_AUTO_CREATE creates the service if startService has not yet brought it up.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, E_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, AppCompatActivity.BIND_AUTO_CREATE)
    }

    /**
     * Works from the downloadUrl, artistName and songName fields set by the caller; it returns
     * when the URL or song name is null, expects artistName to be non-null because of the unwrap,
     * and does nothing while the binder is missing.
     */
    private fun startDownloadMusic(music: Music, fileSuffix: String) {

        if (this.downloadUrl == null || this.songName == null) return
        val appCompatActivity = activity as AppCompatActivity
        downloadMusicBinder?.startDownload(
            downloadUrl!!,
            artistName!!, songName!!,
            fileSuffix, appCompatActivity, null
        )
    }

    /**
     * For request code 1, a denied first permission shows a toast and closes the host activity; an
     * empty result array does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            1 -> if (grantResults.size > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(
                    context,
                    "Rejecting the necessary permissions, app will not work",
                    Toast.LENGTH_SHORT
                )
                    .show()
                activity?.finish()
            }
        }
    }

    /**
     * Started and bound through the activity, with the same auto-create flag as the download
     * service.
     */
    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, E_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, AppCompatActivity.BIND_AUTO_CREATE)
    }

    /**
     * A null music throws on the unwrap. The download fields are set even on a fast double tap,
     * and the ad runs on every tap; the index comes from indexOf, which gives the first equal row
     * or -1.
     */
    override fun onItemClick( music: Music?) {

        artistName = music!!.singerName
        songName = music.songName
        downloadUrl = music.playUrl
        if (!E_ClickDurationUtil.isFastDoubleClick()) {
            setMusicListToPlayerService()
            mainActivity.start(music, mAdapter.dataList.indexOf(music))

        }

        /**ShowAd */
        Constants.showAd()
    }

    /**
     * The play list is set before starting, so position indexes the same list the service now
     * holds.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!E_ClickDurationUtil.isFastDoubleClick()) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList[position], position)
        }
    }

    /**
     * Not guarded against fast double taps, so two quick taps can start two downloads of the same
     * row.
     */
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showAd()
        musicInfo = mAdapter.dataList[position]

        artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        downloadUrl = musicInfo!!.playUrl
        startDownloadMusic(mAdapter.dataList[position], ".mp3")

        // The toast appears even when startDownloadMusic returned early or the binder was missing.
        E_ToastUtils.commonToast(E_MyApplication.mApplicationContext, "Start Download")
    }


    /**
     * Appends the next page of the same query: after a first search mPageNo is 2, so this asks for
     * pageToken=2 and then moves mPageNo on to 3.
     */
    override fun onLoadMore() {

        var jamUrl = "https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=" + URLEncoder.encode(searchKey, "UTF-8") + "&type=jamendo&pageToken=" + mPageNo

        val request = Request.Builder()
            .url(jamUrl)
            .build()
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // The load footer is closed on failure so it does not keep spinning;
                        // mPageNo is unchanged, so pulling again requests the same page.
                        easyLayout.closeLoadView()
                        Log.d("qqqqq", e.toString())
                    }
                })
            }
            override fun onResponse(call: Call, response: Response) {
                val data = response.body?.string()

                try {
                    val jsonObject = JSONObject(data)
                    var dataObject = jsonObject.getJSONObject("data")
                    var dataArray = dataObject.getJSONArray("items")
                    val list = ArrayList<Music>()

                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            easyLayout.closeLoadView()
                            if (dataArray != null && dataArray.length() > 0 && Constants.isMatch(searchKey)) {

                                for (i in 0..(dataArray.length() - 1)) {
                                    var music = Music()
                                    music.type = Music.Type.ONLINE

                                    var datas = dataArray.getJSONObject(i)

                                    var mediaObject = datas.optJSONObject("media") ?: JSONObject()
                                    music.playUrl = mediaObject.optString("mp3")
                                    music.platform = Music.Platform.JMD
                                    music.songName = datas.optString("title")
                                    music.imageUrl = datas.optString("thumbnail")
                                    music.singerName = ""

                                    if(Constants.isMatch(music.songName)) {
                                        list.add(music)
                                    }
                                }
                            }
                            mMusicList = list
                            // addPage is used here, where the first search used addAll.
                            mAdapter.addPage(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // The page number advances even when every item was filtered out.
                            mPageNo += 1

                            var num = mAdapter.dataList.size
                            recyclerView.scrollToPosition(num)
                        }
                    })

                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A parse failure also closes the footer, without advancing mPageNo.
                    activity?.runOnUiThread { easyLayout.closeLoadView() }
                }
            }
        })
    }

    /**
     * Required by EasyEvent; pull-to-refresh is disabled in onCreateView.
     */
    override fun onRefreshing() {
    }


    /**
     * Skips registration when detached, since there is no activity to take a controller from.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }

        val mediaController: MediaControllerCompat? = activity?.let {
            MediaControllerCompat.getMediaController(it)
        }
        // Register a Callback to stay in sync
        mediaController?.registerCallback(mMediaControllerCallback)
    }


    /**
     * Both the activity's play binder and a non-empty adapter list are needed; otherwise only an
     * error is logged and the service keeps its previous list.
     */
    private fun setMusicListToPlayerService() {
        if (mainActivity.simplePlayServiceBinder == null || mAdapter.dataList.isEmpty()) {
            E_LogHelper.e(
                TAG,
                "Set Music List Error, Context or Service or Music List can not be null"
            )
        } else {
            mainActivity.simplePlayServiceBinder!!.service.playList = mAdapter.dataList
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The layout manager outlives this view; a new view can take it only once it is let go.
        recyclerView.layoutManager = null

    }
    /**
     * The EditText lives in the companion, so one reference is shared by every instance of this
     * fragment and must be set through setEditText before startSearch can read a query.
     */
    companion object {
        private var editText: EditText? = null

        fun setEditText(et: EditText?) {
            editText = et
        }
    }
}
