/*
 * Static facade over the HTTP base. Each factory returns a fresh builder for one kind of request,
 * and the other methods forward settings (the TLS setting, common headers, logging, tag cancel) to
 * the AsyncHttpClient singleton. resetSysTimeServerPath changes the server-time state that
 * SignInterceptor shares under the AsyncHttpClient class lock. download builds a
 * DownloadFileBuilder request whose callable turns byte counts into percent steps for a simpler
 * listener.
 */
package com.mideto.base.http;

import android.content.Context;
import android.os.Environment;

import com.mideto.base.ContextManager;
import com.mideto.base.http.builder.DeleteBuilder;
import com.mideto.base.http.builder.DownloadFileBuilder;
import com.mideto.base.http.builder.GetBuilder;
import com.mideto.base.http.builder.PatchJsonBuilder;
import com.mideto.base.http.builder.PostBuilder;
import com.mideto.base.http.builder.PostJsonBuilder;
import com.mideto.base.http.builder.PutJsonBuilder;
import com.mideto.base.http.builder.UploadFileBuilder;
import com.mideto.base.http.callable.DownloadRequestCallable;

import java.io.File;

/**
 * Entry point of the HTTP base: one builder per kind of request, all run by the shared
 * AsyncHttpClient.
 */
public class AsyncHttpUtil {

    /**
     * Returns a new builder on each call, so settings made on one request never carry over to
     * another.
     */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostBuilder post() {
        return new PostBuilder();
    }

    public static PostJsonBuilder postJson() {
        return new PostJsonBuilder();
    }

    public static PutJsonBuilder putJson() {
        return new PutJsonBuilder();
    }

    public static PatchJsonBuilder patchJson() {
        return new PatchJsonBuilder();
    }

    public static DeleteBuilder delete() {
        return new DeleteBuilder();
    }

    public static UploadFileBuilder uploadFile() {
        return new UploadFileBuilder();
    }

    public static DownloadFileBuilder downloadFile() {
        return new DownloadFileBuilder();
    }

    /**
     * The same instance that AsyncHttpTask runs every built request on.
     */
    public static AsyncHttpClient getHttpClient() {
        return AsyncHttpClient.getInstance();
    }

    public static void cancelTag(String tag) {
        AsyncHttpClient.getInstance().cancelTag(tag);
    }

    public static void setNoSafeSslSocketFactory() {
        AsyncHttpClient.getInstance().setNoSafeSslSocketFactory();
    }

    public static void addCommandHeader(String name, String value) {
        AsyncHttpClient.getInstance().addCommandHeader(name, value);
    }

    public static void enableLog() {
        AsyncHttpClient.getInstance().enableLog();
    }

    /**
     * Sets where SignInterceptor reads the server time ({"data": millis}) and makes it ask again.
     */
    public static void resetSysTimeServerPath(String url) {
        // Both fields are written inside one lock, so a reader holding the same lock sees the new
        // path together with the cleared deviation.
        synchronized (AsyncHttpClient.class) {
            AsyncHttpClient.queryServerTimePath = url;
            AsyncHttpClient.serverTimeDeviation = null;
        }
    }

    /**
     * Downloads url into the app's external Downloads folder as name plus the url's file
     * extension (…/ulink.apk for name "ulink" and an .apk url); the listener runs on the main
     * thread, with progress in whole percent.
     */
    public static void download(String url, String name, final OnDownloadListener listener) {
        // An Application must already exist, because getContext() returns null before that.
        Context context = ContextManager.getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable; in that case a
        // Downloads folder under internal files is used.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // Query and fragment are dropped first: a/b/app.apk?v=2#x becomes a/b/app.apk, then
        // app.apk.
        String file = url.replaceAll("[?#].*$", "");
        file = file.substring(file.lastIndexOf('/') + 1);
        // The test is lastIndexOf('.') > 0, so a name with no dot or only a leading dot (.hidden)
        // gets no extension, and app.tar.gz keeps only .gz.
        String extension = file.lastIndexOf('.') > 0 ? file.substring(file.lastIndexOf('.')) : "";
        downloadFile().url(url).mainThread(true).fileDir(dir.getPath()).fileName(name + extension).build()
                .request(new DownloadRequestCallable() {
                    // Starts at -1 so the first update, even at 0 percent, is reported.
                    private int mProgress = -1;

                    @Override
                    public void onTransfering(long totalLength, long transferedLength) {
                        // Multiplies before dividing to get whole percent: 512 of 2048 bytes gives
                        // 25. An unknown total (0 or less) reports 0.
                        int progress = totalLength > 0 ? (int) (transferedLength * 100 / totalLength) : 0;
                        // Only changes are reported, so many small chunks within one percent
                        // produce a single callback.
                        if (progress != mProgress) {
                            mProgress = progress;
                            listener.onDownloading(progress);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        listener.onDownloadSuccess();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // The error code and message are not passed on to the listener.
                        listener.onDownloadFailed();
                    }
                });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
