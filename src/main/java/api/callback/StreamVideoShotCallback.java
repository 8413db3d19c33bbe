/*
 * Delivers a captured video frame as a Bitmap, or an error code and text.
 */
package api.callback;

import android.graphics.Bitmap;

public interface StreamVideoShotCallback {
    void onShot(Bitmap shotBitmap);

    void onError(int errorCode, String error);
}
