/*
 * Writes a successful download body to a file whose path is fixed on construction. It posts
 * throttled progress and then onSuccess to a DownloadRequestCallable; other callables get neither
 * from here.
 */
package com.mideto.base.http.handler;

import com.mideto.base.http.callable.DownloadRequestCallable;
import com.mideto.base.http.callable.RequestCallable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Streams a successful body into a file, reporting progress about every percent (or 256 KiB when
 * the length is unknown) to a DownloadRequestCallable, then onSuccess(). A failed write deletes
 * the partial file and ends in onFailed.
 */
public class FileResponseHandler extends ResponseHandler {
    private final File mFile;

    public FileResponseHandler(File file, RequestCallable callable) {
        super(callable);
        this.mFile = file;
    }

    @Override
    protected void onResponse(Response response) throws IOException {
        // contentLength() is -1 when unknown, so total becomes 0. Example: a 1,000,000-byte body
        // gives a step of 10,000; for a 50-byte body the division gives 0, which is raised to 1.
        final long total = Math.max(response.body().contentLength(), 0);
        long step = total > 0 ? Math.max(total / 100, 1) : 256 * 1024;
        File dir = mFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        long done = 0;
        long reported = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(mFile)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (done - reported >= step) {
                    reported = done;
                    sendProgress(total, done);
                }
            }
        } catch (IOException e) {
            // The streams are already closed when the catch runs, so the partial file can be
            // deleted before the error is rethrown.
            mFile.delete();
            throw e;
        }
        // Sends the final count when the last reads stayed under the step, so for a non-empty body
        // the last report equals the bytes written.
        if (reported != done) {
            sendProgress(total, done);
        }
        if (mCallable instanceof DownloadRequestCallable) {
            post(() -> ((DownloadRequestCallable) mCallable).onSuccess());
        }
    }

    private void sendProgress(final long total, final long done) {
        if (mCallable instanceof DownloadRequestCallable) {
            post(() -> ((DownloadRequestCallable) mCallable).onTransfering(total, done));
        }
    }
}
