package com.mideto.base.http.request;

import com.mideto.base.http.AsyncHttpClient;
import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.builder.RequestBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.ResponseHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * One request made by a builder. RequestBuilder.initRequest hands over the values every request
 * has (url, url parameters, headers, tag, thread, timeouts); initRequest() writes them into
 * mBuilder, and the subclass adds method and body in buildRequest.
 */
public abstract class AsyncHttpRequest {
    protected Request.Builder mBuilder = new Request.Builder();

    private String mUrl;
    private String mTag;
    private boolean mMainThread;
    private Map<String, String> mHeaders = new LinkedHashMap<>();
    private Map<String, String> mUrlParams = new LinkedHashMap<>();
    private long mConnectTimeout;
    private long mReadTimeout;
    private long mWriteTimeout;

    public AsyncHttpRequest(RequestBuilder builder) {
    }

    public abstract AsyncHttpTask build();

    public abstract Request buildRequest(RequestCallable callable);

    public abstract ResponseHandler buildResponseHandler(RequestCallable callable);

    /**
     * Common headers first, so the request's own header of the same name wins. Null header values
     * are left out. An unusable url is not set, and buildRequest then fails.
     */
    protected void initRequest() {
        HttpUrl url = mUrl == null ? null : HttpUrl.parse(mUrl);
        if (url != null) {
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, String> param : mUrlParams.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            mBuilder.url(urlBuilder.build());
        }
        for (Map.Entry<String, String> header : AsyncHttpClient.getInstance().getCommandHeaders().entrySet()) {
            if (header.getValue() != null) {
                mBuilder.header(header.getKey(), header.getValue());
            }
        }
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            if (header.getValue() != null) {
                mBuilder.header(header.getKey(), header.getValue());
            }
        }
        mBuilder.tag(mTag);
    }

    /**
     * True for a request whose body is streamed to a file rather than read whole.
     */
    public boolean isStreaming() {
        return false;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public boolean isMainThread() {
        return mMainThread;
    }

    public void setMainThread(boolean mainThread) {
        this.mMainThread = mainThread;
    }

    public void setHeaders(Map<String, String> headers) {
        this.mHeaders = new LinkedHashMap<>(headers);
    }

    public void setUrlParams(Map<String, String> urlParams) {
        this.mUrlParams = new LinkedHashMap<>(urlParams);
    }

    public long getConnectTimeout() {
        return mConnectTimeout;
    }

    public long getReadTimeout() {
        return mReadTimeout;
    }

    public long getWriteTimeout() {
        return mWriteTimeout;
    }

    public void setTimeouts(long connectTimeout, long readTimeout, long writeTimeout) {
        this.mConnectTimeout = connectTimeout;
        this.mReadTimeout = readTimeout;
        this.mWriteTimeout = writeTimeout;
    }
}
