/*
 * Collects a target directory and file name, then copies them and the common settings from
 * initRequest into a new DownloadFileRequest, whose build() yields the task.
 */
package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.request.DownloadFileRequest;

/**
 * Builder for a download into fileDir/fileName.
 */
public class DownloadFileBuilder extends RequestBuilder<DownloadFileBuilder> {
    /**
     * Both start as null and are passed on unchanged when fileDir or fileName is never called.
     */
    private String mFileDir = null;
    private String mFileName = null;

    @Override
    public AsyncHttpTask build() {
        DownloadFileRequest request = new DownloadFileRequest(this);
        request.setFileDir(mFileDir);
        request.setFileName(mFileName);
        initRequest(request);
        return request.build();
    }

    public DownloadFileBuilder fileDir(String fileDir) {
        this.mFileDir = fileDir;
        return this;
    }

    public DownloadFileBuilder fileName(String fileName) {
        this.mFileName = fileName;
        return this;
    }
}
