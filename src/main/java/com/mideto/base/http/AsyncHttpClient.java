package com.mideto.base.http;

import android.os.Handler;
import android.os.Looper;

import com.mideto.base.http.https.UnSafeHostnameVerifier;
import com.mideto.base.http.https.UnSafeTrustManager;
import com.mideto.base.http.interceptor.SignInterceptor;
import com.mideto.base.http.interceptor.TokenInterceptor;
import com.mideto.base.http.request.AsyncHttpRequest;
import com.mideto.base.log.LogManager;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one OkHttp client behind AsyncHttpUtil: token check and sign header on every call, common
 * headers, tag-based cancel and delivery of callbacks on the main thread.
 */
public class AsyncHttpClient {
    private static final String TAG = "AsyncHttpClient";
    private static final long DEFAULT_TIMEOUT_MS = 15000;

    /**
     * Server time minus local time in ms; null until SignInterceptor has asked
     * queryServerTimePath. SignInterceptor reads and writes both under a lock on this class.
     */
    public static Long serverTimeDeviation = null;
    public static String queryServerTimePath = null;

    private static AsyncHttpClient sInstance;

    private final Map<String, String> mCommandHeaders = new LinkedHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mLogEnabled;
    private volatile SSLContext mSSLContext;
    private volatile OkHttpClient mClient;

    private AsyncHttpClient() {
        try {
            mSSLContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            LogManager.e(TAG, "no default SSLContext: " + e);
        }
        mClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .addInterceptor(new TokenInterceptor())
                .addInterceptor(new SignInterceptor())
                .addInterceptor(new LogInterceptor())
                .build();
    }

    public static synchronized AsyncHttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncHttpClient();
        }
        return sInstance;
    }

    /**
     * The TLS context the client uses: the platform default, or the trust-all one after
     * setNoSafeSslSocketFactory (OWT's socket takes the same).
     */
    public SSLContext getSSLContext() {
        return mSSLContext;
    }

    /**
     * Trusts every certificate and host name from now on (the servers use self-signed ones).
     */
    public synchronized void setNoSafeSslSocketFactory() {
        UnSafeTrustManager trustManager = new UnSafeTrustManager();
        mSSLContext = trustManager.createSSLContext();
        mClient = mClient.newBuilder().sslSocketFactory(mSSLContext.getSocketFactory(), trustManager)
                .hostnameVerifier(new UnSafeHostnameVerifier()).build();
    }

    public void enableLog() {
        mLogEnabled = true;
    }

    /**
     * A header sent with every later request (a request's own header of that name wins).
     */
    public void addCommandHeader(String name, String value) {
        synchronized (mCommandHeaders) {
            mCommandHeaders.put(name, value);
        }
    }

    public Map<String, String> getCommandHeaders() {
        synchronized (mCommandHeaders) {
            return new LinkedHashMap<>(mCommandHeaders);
        }
    }

    /**
     * The client for one request: its own timeouts, and no token check for a streamed download
     * (TokenInterceptor reads the whole body to look for a JSON code).
     */
    public OkHttpClient getOkHttpClient(AsyncHttpRequest request) {
        OkHttpClient client = mClient;
        if (request.getConnectTimeout() <= 0 && request.getReadTimeout() <= 0
                && request.getWriteTimeout() <= 0 && !request.isStreaming()) {
            return client;
        }
        OkHttpClient.Builder builder = client.newBuilder();
        if (request.getConnectTimeout() > 0) {
            builder.connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS);
        }
        if (request.getReadTimeout() > 0) {
            builder.readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS);
        }
        if (request.getWriteTimeout() > 0) {
            builder.writeTimeout(request.getWriteTimeout(), TimeUnit.MILLISECONDS);
        }
        if (request.isStreaming()) {
            for (int i = builder.interceptors().size() - 1; i >= 0; i--) {
                if (builder.interceptors().get(i) instanceof TokenInterceptor) {
                    builder.interceptors().remove(i);
                }
            }
        }
        return builder.build();
    }

    /**
     * Cancels the queued and running calls made with this tag; their callables get onFinish only.
     */
    public void cancelTag(String tag) {
        if (tag == null) {
            return;
        }
        for (Call call : mClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Runs a callback on the main thread when asked (at once if already there), else right away.
     */
    public void deliver(boolean mainThread, Runnable runnable) {
        if (mainThread && Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private class LogInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws java.io.IOException {
            Request request = chain.request();
            if (!mLogEnabled) {
                return chain.proceed(request);
            }
            long start = System.currentTimeMillis();
            LogManager.d(TAG, "--> " + request.method() + " " + request.url());
            Response response = chain.proceed(request);
            LogManager.d(TAG, "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + "ms)");
            return response;
        }
    }
}
