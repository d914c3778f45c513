/*
 * Handles the first-page search reply on OkHttp's thread. It pulls data.song.list out of the JSON
 * body and posts GetKuWoListResponseTask with its page to the UI thread. A network failure posts
 * GetKuWoListFailureTask instead, and if the activity is gone nothing is posted.
 */
package com.calnotra

import android.util.Log

import java.io.IOException
import java.util.ArrayList

import com.calnotra.bnewmusicplayer.model.Music

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class GetKuWoListCallback(val fragment: E_QQSearchFragment, val page: Int): Callback {
    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread(GetKuWoListFailureTask(this))
        Log.d("qqqqq", e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A malformed body or a missing key throws JSONException, which is only printed, so
            // the views stay as they were.
            val jsonObject = JSONObject(response.body?.string())
            val list: JSONArray =
                jsonObject.getJSONObject("data").getJSONObject("song").getJSONArray("list")
            val musicList = ArrayList<Music>()
            fragment.activity?.runOnUiThread(GetKuWoListResponseTask(this, list, musicList))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
