package com.mideto.base.http.request;

import com.mideto.base.http.builder.PostBuilder;
import com.mideto.base.http.callable.RequestCallable;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A POST whose parameters travel in the url query (addUrlParam) or in its form body
 * (addEncodedFormParam); without form fields the body is an empty form.
 */
public class PostRequest extends JsonResponseRequest {
    private Map<String, String> mEncodedFormParams = new LinkedHashMap<>();

    public PostRequest(PostBuilder builder) {
        super(builder);
    }

    public void setEncodedFormParams(Map<String, String> encodedFormParams) {
        this.mEncodedFormParams = new LinkedHashMap<>(encodedFormParams);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : mEncodedFormParams.entrySet()) {
            form.addEncoded(param.getKey(), param.getValue());
        }
        return mBuilder.post(form.build()).build();
    }
}
