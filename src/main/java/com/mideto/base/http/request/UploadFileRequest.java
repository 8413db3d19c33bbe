/*
 * Turns the builder's field/file pairs into a multipart form POST whose answer goes to a plain
 * ResponseHandler.
 */
package com.mideto.base.http.request;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.builder.UploadFileBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.ResponseHandler;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A multipart/form-data POST with one part per added file (field name, file name, type guessed
 * from the name). The answer goes to the callable as text (UploadRequestCallable).
 */
public class UploadFileRequest extends AsyncHttpRequest {
    /**
     * These are parallel lists: mFields.get(i) names the part that holds mFiles.get(i). addFile
     * appends to both, so the indexes stay aligned.
     */
    private final List<String> mFields = new ArrayList<>();
    private final List<File> mFiles = new ArrayList<>();

    public UploadFileRequest(UploadFileBuilder builder) {
        super(builder);
    }

    @Override
    public AsyncHttpTask build() {
        initRequest();
        return new AsyncHttpTask(this);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        // With no file added, OkHttp's MultipartBody.Builder.build() throws IllegalStateException,
        // since a multipart body needs at least one part.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < mFiles.size(); i++) {
            File file = mFiles.get(i);
            // The type comes from the file name's extension, for example "a.png" gives
            // "image/png". An unknown extension gives null and falls back to
            // application/octet-stream. The file's bytes are read when OkHttp writes the body, not
            // here.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            body.addFormDataPart(mFields.get(i), file.getName(),
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
        }
        return mBuilder.post(body.build()).build();
    }

    @Override
    public ResponseHandler buildResponseHandler(RequestCallable callable) {
        return new ResponseHandler(callable);
    }

    public void addFile(String field, File file) {
        mFields.add(field);
        mFiles.add(file);
    }
}
