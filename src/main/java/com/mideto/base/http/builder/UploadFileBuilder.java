/*
 * Collects field/file pairs for a multipart upload and hands them, with the common settings, to an
 * UploadFileRequest.
 */
package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.request.UploadFileRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder for a multipart file upload.
 */
public class UploadFileBuilder extends RequestBuilder<UploadFileBuilder> {
    /**
     * mFields and mFiles are parallel lists: index i of each forms one part. addFile is the only
     * place that appends to them, so their sizes always match.
     */
    private final List<String> mFields = new ArrayList<>();
    private final List<File> mFiles = new ArrayList<>();

    @Override
    public AsyncHttpTask build() {
        UploadFileRequest request = new UploadFileRequest(this);
        for (int i = 0; i < mFiles.size(); i++) {
            request.addFile(mFields.get(i), mFiles.get(i));
        }
        initRequest(request);
        return request.build();
    }

    /**
     * One form part named field holding the file.
     */
    public UploadFileBuilder addFile(String field, File file) {
        mFields.add(field);
        mFiles.add(file);
        return this;
    }
}
