/*
 * Sets up process-wide services when the app starts and tracks the activity lifecycle. onCreate
 * initialises storage, logging, locale handling, server paths for the HTTP and crypto helpers, the
 * crash handler, the token-expiry receiver and Glide's network loader, in that order. The same
 * instance also receives every activity's lifecycle callbacks. These callbacks keep a count of
 * started activities and the name of the last resumed one in public static fields.
 */
package com.alvoria.phone;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alvoria.phone.broadcast.TokenExpireReceiver;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.LanguageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.MyCrashHandler;
import com.alvoria.phone.utils.SpfUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.mideto.base.ContextManager;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.CryptoUtil;
import com.tencent.mmkv.MMKV;

import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class UlinkApplication extends Application implements Application.ActivityLifecycleCallbacks{

    private static final String TAG = "UlinkApplication";
    /**
     * Local class name of the activity most recently resumed; pausing does not clear it, so it
     * keeps that name after the app goes to the background.
     */
    public static String resumedActivityName;
    /**
     * Number of activities started but not yet stopped: each onActivityStarted adds one and each
     * onActivityStopped subtracts one, so zero means no activity is currently started.
     */
    private static int activityCount = 0;
    public static int passwordErrorCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // When ContextManager has no context yet, the method returns here and none of the setup
        // below runs, including lifecycle tracking.
        if (ContextManager.getContext() == null){
            return;
        }
        MMKV.initialize(this);
        LogManager.writeFile(SpfUtils.getBoolean("sp_debug", true));//根据参数设置写文件
        LogManager.printConsole(false); // 根据参数设置是否打印到控制台
        registerActivityLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(LanguageUtil.callbacks);
        LanguageUtil.applyLocale(this); // services, notifications and dialogs of the app's context too
        // The crypto and system-time endpoints are built here, once per process start, by
        // appending fixed paths to Config's base URLs.
        String cryptoApiUrl = Config.getEcmUrl() + "/ecm/isp/getISP";
        CryptoUtil.resetCryptoServerPath(cryptoApiUrl);
        AsyncHttpUtil.resetSysTimeServerPath(Config.getVmsUrl() + "/admin/api/v2/auth/getSysTime");
        AsyncHttpUtil.setNoSafeSslSocketFactory();
        MyCrashHandler.getInstance().init();
        registerReceiver();
        glideTrustHttps();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // The filter's only action is the package name, so the receiver gets broadcasts whose
        // action string equals this app's package name; it is registered on the application and is
        // not unregistered in this class.
        intentFilter.addAction(getPackageName());
        registerReceiver(new TokenExpireReceiver(), intentFilter);
    }

    /**
     * glide信任https
     */
    private void glideTrustHttps() {
        // Swaps Glide's loader for GlideUrl-to-stream loads with one backed by the OkHttp client
        // below; if building the client or the swap throws, the exception is printed and Glide
        // keeps its previous loader.
        try {
            Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(getSSLOkHttpClient()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置证书
     */
    private OkHttpClient getSSLOkHttpClient() throws Exception {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());

        SSLSocketFactory factory = sslContext.getSocketFactory();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(factory, trustManager)
                .hostnameVerifier((hostname, session) -> true)
                .build();
        return okHttpClient;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onActivityCreated: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogUtil.d(TAG, "onActivityStarted: " + activity.getLocalClassName());
        ++activityCount;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivityName = activity.getLocalClassName();
        LogUtil.d(TAG, "onActivityResumed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtil.d(TAG, "onActivityPaused: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogUtil.d(TAG, "onActivityStopped: " + activity.getLocalClassName());
        --activityCount;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogUtil.d(TAG, "onActivitySaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtil.d(TAG, "onActivityDestroyed: " + activity.getLocalClassName());
    }

    /**
     * Returns the started-activity count described on the field, logging it on each call.
     */
    public static int getActivityCount(){
        LogUtil.d(TAG, "activity count=" + activityCount);
        return activityCount;
    }
}
