package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.request.PostRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder for a POST task; its parameters go in the url (addUrlParam) or in the form body
 * (addEncodedFormParam).
 */
public class PostBuilder extends JsonResponseBuilder<PostBuilder> {
    private final Map<String, String> mEncodedFormParams = new LinkedHashMap<>();

    /**
     * A form field of the body, its name and value already url-encoded.
     */
    public PostBuilder addEncodedFormParam(String name, String value) {
        mEncodedFormParams.put(name, value);
        return this;
    }

    @Override
    public AsyncHttpTask build() {
        PostRequest request = new PostRequest(this);
        initJsonRequest(request);
        request.setEncodedFormParams(mEncodedFormParams);
        return request.build();
    }
}
