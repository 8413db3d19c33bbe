// Stand-in for the ImageSelector library's image loader hook (the library is not served): the app
// supplies how a picture file is shown in an ImageView.
package com.yuyh.library.imgsel.common;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
