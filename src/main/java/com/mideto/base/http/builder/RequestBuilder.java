package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.request.AsyncHttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings every request has. Setters return the concrete builder (T) for chaining; build()
 * makes a new request from the values set so far.
 */
public abstract class RequestBuilder<T extends RequestBuilder> {
    private String mUrl;
    private String mTag;
    private boolean mMainThread;
    private Map<String, String> mHeaders;
    private Map<String, String> mUrlParams;
    private long mConnectTimeout;
    private long mReadTimeout;
    private long mWriteTimeout;

    public RequestBuilder() {
        init();
    }

    /**
     * Back to the defaults: no url or tag, callbacks on the network thread, no headers or url
     * parameters, the client's timeouts.
     */
    protected void init() {
        mUrl = null;
        mTag = null;
        mMainThread = false;
        mHeaders = new LinkedHashMap<>();
        mUrlParams = new LinkedHashMap<>();
        mConnectTimeout = 0;
        mReadTimeout = 0;
        mWriteTimeout = 0;
    }

    public abstract AsyncHttpTask build();

    protected void initRequest(AsyncHttpRequest request) {
        request.setUrl(mUrl);
        request.setTag(mTag);
        request.setMainThread(mMainThread);
        request.setHeaders(mHeaders);
        request.setUrlParams(mUrlParams);
        request.setTimeouts(mConnectTimeout, mReadTimeout, mWriteTimeout);
    }

    public T url(String url) {
        this.mUrl = url;
        return self();
    }

    /**
     * The name AsyncHttpUtil.cancelTag cancels this request by.
     */
    public T tag(String tag) {
        this.mTag = tag;
        return self();
    }

    /**
     * true: the callable's methods run on the main thread.
     */
    public T mainThread(boolean mainThread) {
        this.mMainThread = mainThread;
        return self();
    }

    public T addHeaderParam(String name, String value) {
        mHeaders.put(name, value);
        return self();
    }

    /**
     * A query parameter, appended to the url.
     */
    public T addUrlParam(String name, String value) {
        mUrlParams.put(name, value);
        return self();
    }

    public T connectTimeout(long millis) {
        this.mConnectTimeout = millis;
        return self();
    }

    public T readTimeout(long millis) {
        this.mReadTimeout = millis;
        return self();
    }

    public T writeTimeout(long millis) {
        this.mWriteTimeout = millis;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
