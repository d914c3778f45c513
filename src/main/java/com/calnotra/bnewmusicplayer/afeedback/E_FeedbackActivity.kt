/*
 * Collects free-text feedback and stores it through the Bmob SDK as a FeedbackInfo record.
 * onCreate wires up a back icon and a submit button. When submit is tapped, the text is checked,
 * handed to postFeedbackToBmob, and then a toast is shown and the screen is left.
 */
package com.calnotra.bnewmusicplayer.afeedback

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener

import com.calnotra.bnewmusicplayer.R.id
import com.calnotra.bnewmusicplayer.autil.E_LogHelper
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils
import com.calnotra.bnewmusicplayer.model.FeedbackInfo
import com.download.music.rrtyu3.R

class E_FeedbackActivity : AppCompatActivity() {
    private lateinit var etFeedbackText: EditText
    private lateinit var btnSubmit: Button
    private lateinit var ivBack: ImageView
    private lateinit var textView: TextView

    private val TAG = E_LogHelper.makeLogTag(E_FeedbackActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.e_activity_feeback)
        etFeedbackText = findViewById(id.et_feedback)
        ivBack = findViewById(R.id.iv_lf_icon)
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@E_FeedbackActivity.onBackPressed()
            }
        })
        btnSubmit = findViewById(id.btn_submit)
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            val feedbackText = etFeedbackText.getText().toString()
                // Only the exact empty string is rejected, so text made only of spaces or newlines
                // is still sent.
                if (feedbackText != "") {
                    // save runs asynchronously, so the success toast and the return below happen
                    // as soon as the request is started, without waiting for its outcome.
                    postFeedbackToBmob(feedbackText)
                    E_ToastUtils.commonToast(this@E_FeedbackActivity, "Feedback sent successfully")
                    onBackPressed()
                } else {
                    E_ToastUtils.commonToast(this@E_FeedbackActivity,"Please fill in your specific feedback and we will process it as soon as possible.")
                }
            }
        })
        initGoneView()
    }

    private fun postFeedbackToBmob(feedbackText: String) {
        // Each record carries the app package name, the device's Build.PRODUCT, the OS release
        // string and a fixed version string alongside the user's text.
        val feedbackInfo : FeedbackInfo = FeedbackInfo()
        feedbackInfo.applicationId = this.getApplicationContext().getPackageName()
        feedbackInfo.deviceType = android.os.Build.PRODUCT
        feedbackInfo.feedbackText = feedbackText
        feedbackInfo.systemVersion = android.os.Build.VERSION.RELEASE
        feedbackInfo.versionNme = "1.0.7"
        feedbackInfo.save(object : SaveListener<String>() {
            override fun done(objectId: String?, e: BmobException?) {
            }
        })
    }

    /**
     * Hides a view in the feedback layout; it is called at the end of onCreate, after
     * setContentView, so the lookup can find the view.
     */
    private fun initGoneView() {
        textView = findViewById(R.id.tv_vip_kg_majia_gone)
        textView.visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
