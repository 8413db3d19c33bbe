/*
 * A GET request with no body, read through JsonResponseRequest's JSON handler.
 */
package com.mideto.base.http.request;

import com.mideto.base.http.builder.GetBuilder;
import com.mideto.base.http.callable.RequestCallable;

import okhttp3.Request;

public class GetRequest extends JsonResponseRequest {

    public GetRequest(GetBuilder builder) {
        super(builder);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        // mBuilder already holds the url, headers and tag from initRequest.
        return mBuilder.get().build();
    }
}
