/*
 * Hosts a web page inside a fragment. initView finds the WebView, progress bar and error view,
 * enables JavaScript and DOM storage with text zoom fixed at 100 percent, installs a client that
 * drives the progress and error views, then loads url. url must therefore be assigned before
 * initView runs; when it is null, nothing is loaded. onDestroyView stops and destroys the WebView.
 */
package com.alvoria.phone.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;

/**
 * 承载 H5 页面的 Fragment：子类在 initData 中给出 url，initView 配好 WebView 后加载。
 */
public class H5BaseFragment extends BaseFragment {
    private static final String TAG = "H5BaseFragment";

    protected WebView webView;
    protected String url;
    private ProgressBar pbLoadProgress;
    private View loadErrorView;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_h5;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        webView = view.findViewById(R.id.webview);
        pbLoadProgress = view.findViewById(R.id.pb_load_progress);
        loadErrorView = view.findViewById(R.id.load_error_views);
        // Tapping the error view hides it and reloads the current page in the same WebView.
        loadErrorView.setOnClickListener(v -> {
            loadErrorView.setVisibility(View.GONE);
            webView.reload();
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pbLoadProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the error view. A failed image or script inside a
                // page that otherwise loaded leaves that page visible.
                if (request.isForMainFrame()) {
                    loadErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
        LogUtil.d(TAG, "load " + url);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // The field is nulled after destroy so that a repeated onDestroyView skips the already
            // destroyed instance.
            webView = null;
        }
        super.onDestroyView();
    }
}
