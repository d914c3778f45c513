/*
 * Shows a promotion dialog whose body is HTML from the remote settings, with a button that opens
 * Google Play for the promoted ID. onCreate inflates the layout, blocks the back key and outside
 * touches, and then calls initView, which fills in texts and listeners. When forced update is on,
 * the cancel text is hidden, and no control in the dialog closes it.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotra.bnewmusicplayer.E_MyApplication;
import com.download.music.rrtyu3.R;

public class E_AppUpdateDialogHelper extends Dialog {
    private Context mContext;


    /**
     * Applies the AlertDialogCustom style and keeps the context for opening Google Play.
     */
    public E_AppUpdateDialogHelper(Context context) {
        super(context, R.style.AlertDialogCustom);
        this.mContext = context;

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        TextView cancelTV = findViewById(R.id.cancel);
        Button okButton = findViewById(R.id.downloadButton);
        WebView webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // SINGLE_COLUMN is set first and then replaced by TEXT_AUTOSIZING on KitKat and newer, so
        // only older versions keep single-column layout.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        // Loads the promotion HTML with no base URL and "about:blank" as the history URL.
        webView.loadDataWithBaseURL(null, E_MyApplication.Companion.getMFreeMusic().getPromotionHtml() , "text/html", "UTF-8", "about:blank");


        cancelTV.setText("Cancel");
        okButton.setText("Go to Google Play");

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button does not dismiss the dialog; it only opens Google Play for
                // getPromotionID().
                E_GooglePlayUtils.goToGooglePlay(mContext, E_MyApplication.Companion.getMFreeMusic().getPromotionID());
            }
        });

        // Hiding the cancel text, together with setCancelable(false), leaves the user no way to
        // close the dialog from inside it.
        if (E_MyApplication.Companion.getMFreeMusic().getForcedUpdate()) {
            cancelTV.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    105);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            cancelTV.setLayoutParams(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e_dialog_bmob_update);
        // The back key and outside touches are disabled, so Cancel is the only way to dismiss the
        // dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // initView must come after setContentView, because its findViewById calls need the
        // inflated layout.
        initView();

    }
}
