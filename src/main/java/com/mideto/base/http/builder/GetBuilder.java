/*
 * Builds a GET task whose answer is parsed as JSON.
 */
package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.request.GetRequest;

/**
 * Builder for a GET task.
 */
public class GetBuilder extends JsonResponseBuilder<GetBuilder> {

    @Override
    public AsyncHttpTask build() {
        GetRequest request = new GetRequest(this);
        initJsonRequest(request);
        // Runs after initJsonRequest, because build() copies the url, headers and tag into the
        // OkHttp request.
        return request.build();
    }
}
