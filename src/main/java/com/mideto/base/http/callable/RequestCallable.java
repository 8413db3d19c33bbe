package com.mideto.base.http.callable;

import com.mideto.base.log.LogManager;

/**
 * Callbacks of one request: onStart, then onSuccess or onFailed, then onFinish. This base class
 * takes the body as bytes; the subclasses take it as text, a parsed object or a file.
 */
public class RequestCallable {

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(byte[] buffer) {
    }

    /**
     * errorCode is the HTTP status, or one of ResponseHandler's ERROR_* codes when there was no
     * usable answer.
     */
    public void onFailed(int errorCode, String errorMsg) {
        LogManager.w("RequestCallable", "request failed: " + errorCode + " " + errorMsg);
    }
}
