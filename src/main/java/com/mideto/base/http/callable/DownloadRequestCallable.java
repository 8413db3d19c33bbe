package com.mideto.base.http.callable;

/**
 * Callbacks of a download to a file: progress while the body streams, then onSuccess() once the
 * file is complete.
 */
public class DownloadRequestCallable extends RequestCallable {

    public void onSuccess() {
    }

    /**
     * totalLength is 0 when the server did not say how long the body is.
     */
    public void onTransfering(long totalLength, long transferedLength) {
    }
}
