/*
 * Runs an asynchronous song search over OkHttp and hands the parsed list to a callback the caller
 * supplies. The request is queued on the shared client from Constants.getOkhttp(), so both
 * callback methods run on OkHttp's worker threads, not the calling thread. Network errors and
 * parse failures both end in onFailed with a null list. Only a fully parsed "data.info" array
 * reaches onSucceed.
 */
package com.calnotra.bnewmusicplayer.http

import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.E_GsonUtils
import com.calnotra.bnewmusicplayer.autil.E_LogHelper
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

object HttpClient {
    private val TAG = E_LogHelper.makeLogTag(HttpClient::class.java)
    /** ----------------------------------------  KuGou  --------------------------------------------------  */
    fun searchKuGouForList(offset: Int, limit: Int, keyword: String, callback: HttpCallbackFroKuGou) {
        // offset is sent as the page number. keyword is URL-encoded as UTF-8 so that spaces and
        // non-ASCII text survive the query string.
        val url1 = "http://msearchcdn.kugou.com/api/v3/search/song?showtype=14&highlight=em&pagesize=20&tag_aggr=1&plat=0&sver=5&keyword=${URLEncoder.encode(keyword, "UTF-8")}&correct=1&api_ver=1&version=9108&page=$offset&area_code=1&tag=1"
        val request = Request.Builder().url(url1)
                .addHeader("referer", "http://m.kugou.com/v2/static/html/search.html")
                .addHeader("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1")
                .build()
        try {
            Constants.getOkhttp().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback.onFailed(e, null)

                }

                override fun onResponse(call: Call, response: Response) {
                    val songs = ArrayList<KuGouSearch>()
                    val json = response.body?.string()
                    // Any exception while parsing or mapping, including a missing "data" or "info"
                    // key, is caught below and reported through onFailed.
                    try {
                        val getArray = JSONObject(json)
                                .getJSONObject("data")
                                .getJSONArray("info")
                                .toString()
                        // A null result from the Gson helper is turned into an exception so that
                        // it takes the same failure path.
                        songs.addAll(E_GsonUtils.fromJson<ArrayList<KuGouSearch>>(getArray, object : TypeToken<ArrayList<KuGouSearch>>() {})
                                ?: throw NullPointerException())
                        callback.onSucceed(songs)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onFailed(e, null)
                    }

                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
            E_LogHelper.e(TAG, "getQqSearchList Error")
        }
    }

    /**
     * CallBackInterface
     */
    interface HttpCallbackFroKuGou {
        fun onSucceed(songs: ArrayList<KuGouSearch>)
        /**
         * Every call made from this object passes null for songs.
         */
        fun onFailed(e: Exception, songs: ArrayList<KuGouSearch>?)
    }

}
