/*
 * Builds a GET that reports itself as streaming, and at response time makes a FileResponseHandler
 * for the target file.
 */
package com.mideto.base.http.request;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.builder.DownloadFileBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.FileResponseHandler;
import com.mideto.base.http.handler.ResponseHandler;

import java.io.File;

import okhttp3.Request;

/**
 * A GET whose body is streamed into fileDir/fileName (the url's last path segment when no name
 * was given).
 */
public class DownloadFileRequest extends AsyncHttpRequest {
    private String mFileDir;
    private String mFileName;

    public DownloadFileRequest(DownloadFileBuilder builder) {
        super(builder);
    }

    @Override
    public AsyncHttpTask build() {
        initRequest();
        return new AsyncHttpTask(this);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        return mBuilder.get().build();
    }

    @Override
    public ResponseHandler buildResponseHandler(RequestCallable callable) {
        String name = mFileName;
        if (name == null || name.isEmpty()) {
            String url = getUrl() == null ? "" : getUrl().replaceAll("[?#].*$", "");
            name = url.substring(url.lastIndexOf('/') + 1);
        }
        // With a null mFileDir, File(null, name) resolves name on its own.
        return new FileResponseHandler(new File(mFileDir, name), callable);
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    public void setFileDir(String fileDir) {
        this.mFileDir = fileDir;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }
}
