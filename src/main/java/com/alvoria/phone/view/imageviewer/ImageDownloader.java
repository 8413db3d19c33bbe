/*
 * Loads an image into a view, then saves that loaded image, reporting through
 * ImageDownloadListener.
 */
package com.alvoria.phone.view.imageviewer;

import android.content.Context;
import android.widget.ImageView;

public interface ImageDownloader {
    void load(String uri, ImageView imageView, Context context);

    void download(ImageDownloadListener listener);
}
