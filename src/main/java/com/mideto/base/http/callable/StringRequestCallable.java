package com.mideto.base.http.callable;

/**
 * Gets the response body as text.
 */
public abstract class StringRequestCallable extends RequestCallable {

    public abstract void onSuccess(String response);
}
