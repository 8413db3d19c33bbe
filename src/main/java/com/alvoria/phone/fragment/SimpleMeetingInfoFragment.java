/*
 * Shows a live meeting's start time, sponsor and HTML description, and opens an image viewer when
 * an image in the description is tapped. initData reads the LiveInfo from the "live_info"
 * argument. initView renders it only if it was already set, and updateLiveDesc renders a new one
 * later. Rendering wraps the description in a word-breaking div and loads it into the WebView.
 * After each page finishes, a script gives every img a click handler that calls openImage through
 * the "imagelistner" bridge.
 */
package com.alvoria.phone.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.view.CustomWebView;

import ecm.model.LiveInfo;

public class SimpleMeetingInfoFragment extends BaseFragment {


    @BindView(R.id.tv_live_start_time)
    TextView tvStartTime;
    @BindView(R.id.tv_live_sponsor)
    TextView tvSponsor;
    @BindView(R.id.wv_live_info)
    CustomWebView wvLiveInfo;

    /**
     * Created on first use and then reused, so at most one viewer is added at a time.
     */
    private ImageViewerFragment imageViewerFragment;

    /**
     * Null when there were no arguments or no "live_info" parcel, in which case initView leaves
     * the views empty.
     */
    private LiveInfo liveInfo;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_simple_meeting_info;
    }

    @Override
    public void initView() {
        if (liveInfo != null)
            initLiveInfo(liveInfo);
    }

    @Override
    public void initData() {
        if (getArguments() != null)
            liveInfo = getArguments().getParcelable("live_info");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initLiveInfo(LiveInfo liveInfo) {
        // The timestamp string is parsed with Long.valueOf, so a null or non-numeric value throws
        // NumberFormatException here.
        tvStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(Long.valueOf(liveInfo.getStartTimeStamp()), "yyyy-MM-dd HH:mm"));
        tvSponsor.setText(liveInfo.getSponsor());

        WebSettings settings = wvLiveInfo.getSettings();
        // JavaScript must be on both for the injected click script and for the bridge call back
        // into openImage.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The name "imagelistner" must match window.imagelistner in the script that
        // addImageClickListner injects.
        wvLiveInfo.addJavascriptInterface(SimpleMeetingInfoFragment.this, "imagelistner");
        wvLiveInfo.setBackgroundColor(0); // 设置背景色
        wvLiveInfo.getBackground().setAlpha(0); // 设置填充透明度 范围：0-255
        wvLiveInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // A certificate error cancels that load, so content from such a source is not
                // shown.
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Handlers are attached after the page finishes because the img elements exist
                // only then. Every reload, including one from updateLiveDesc, runs this again.
                addImageClickListner();
            }
        });

        // The base URL is null and the content is UTF-8 HTML.
        wvLiveInfo.loadDataWithBaseURL(null, getBreakWordHtmlSnippet(liveInfo.getDescription()), "text/html", "utf-8", null);
    }

    // Wraps the html in a div that breaks long words
    private String getBreakWordHtmlSnippet(String htmlStr) {

        // For example, "<p>a</p>" becomes the div start tag, then "<p>a</p>", then "</div>".
        StringBuilder newloginfo = new StringBuilder();
        newloginfo.append("<div style=\"word-wrap:break-word;\">");
        newloginfo.append(htmlStr);
        newloginfo.append("</div>");
        return newloginfo.toString();
    }

    /**
     * This reruns the whole setup, re-registering the bridge and the WebViewClient as well as
     * reloading the text.
     */
    public void updateLiveDesc(LiveInfo liveInfo) {
        if (liveInfo != null)
            initLiveInfo(liveInfo);
    }

    @JavascriptInterface
    public void openImage(String url) {
        // Called on the WebView's JavaScript thread. The viewer is shown on the UI thread and at
        // once, so a second tap finds it added and does not show it again.
        runOnUiThread(() -> {
            if (imageViewerFragment == null) {
                imageViewerFragment = new ImageViewerFragment();
                imageViewerFragment.setArguments(new Bundle());
            }
            // A second tap returns here while the viewer is still added.
            if (imageViewerFragment.isAdded()) {
                return;
            }

            // The same Bundle is reused, so each tap overwrites "URL" with the tapped image's src.
            imageViewerFragment.getArguments().putString("URL", url);

            imageViewerFragment.showNow(getChildFragmentManager(), "ImageViewer");
        });
    }

    private void addImageClickListner() {
        // After unbind nulls wvLiveInfo, a late page-finish callback does nothing.
        if (null != wvLiveInfo)
            wvLiveInfo.loadUrl("javascript:(function(){" +
                    "var objs = document.getElementsByTagName(\"img\"); " +
                    "for(var i=0;i<objs.length;i++)  " +
                    "{" +
                    "    objs[i].onclick=function()" +
                    "      {  " +
                    "        window.imagelistner.openImage(this.src);" +
                    "      }" +
                    "  }" +
                    "})()");
    }


}
