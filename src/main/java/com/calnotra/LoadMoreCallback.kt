/*
 * Handles a load-more reply off the UI thread. It extracts data.song.list and posts
 * LoadMoreResponseTask to the UI thread. Network errors and JSON errors both post
 * LoadMoreFailureTask, and a JSONException is wrapped in an IOException so one task type covers
 * both.
 */
package com.calnotra

import java.io.IOException
import java.util.ArrayList

import com.calnotra.bnewmusicplayer.model.Music

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class LoadMoreCallback(val fragment: E_QQSearchFragment): Callback {

    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread(LoadMoreFailureTask(this, e))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read once into a string. Malformed JSON is printed and closes the
            // footer as a failure does.
            val jsonObject = JSONObject(response.body?.string())
            // A missing data, song or list key throws JSONException and takes the failure path
            // below.
            val list: JSONArray =
                jsonObject.getJSONObject("data").getJSONObject("song").getJSONArray("list")
            val musicList = ArrayList<Music>()
            fragment.activity?.runOnUiThread(LoadMoreResponseTask(this, list, musicList))
        } catch (e: JSONException) {
            e.printStackTrace()
            fragment.activity?.runOnUiThread(LoadMoreFailureTask(this, IOException(e)))
        }
    }
}
