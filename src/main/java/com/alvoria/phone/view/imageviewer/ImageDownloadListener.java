/*
 * Callback reporting whether saving an image finished or failed, with message.
 */
package com.alvoria.phone.view.imageviewer;

public interface ImageDownloadListener{
    void onDownloadSuccess();
    void onDownloadFailed(String error);
}
