/*
 * Implements ImageDownloader with Glide: load() puts the image at a uri into an ImageView, scaled
 * center-inside with placeholder and error drawables, and keeps the drawable Glide delivers.
 * download() turns that drawable into a bitmap and saveBitmap() writes it as a PNG to the app's
 * external pictures folder, adds it to MediaStore and broadcasts a media scan, reporting each
 * outcome through the listener. mDrawable and context are set by load() and read by download(), so
 * a save needs an earlier successful load; a failed load clears it.
 */
package com.alvoria.phone.view.imageviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GlideImageDownloader implements ImageDownloader {
    /**
     * Result of the most recent successful load; null before any load and after a failed one.
     */
    private Drawable mDrawable;
    /**
     * Context of the latest load(), reused by download() for saving.
     */
    private Context context;

    public GlideImageDownloader() {

    }

    @Override
    public void load(String uri, ImageView imageView, Context context) {
        this.context = context;
        MultiTransformation<Bitmap> multiTransformation = new MultiTransformation<>(new CenterInside());
        RequestOptions requestOptions = RequestOptions.bitmapTransform(multiTransformation)
                .placeholder(R.drawable.anim_rotate_progressbar)
                .error(R.mipmap.default_live_video_bg);
        LogUtil.d("GlideImageDownloader", "localUri: "+ uri);
        Glide.with(context)
                .applyDefaultRequestOptions(requestOptions)
                .load(uri)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves Glide to show the error drawable itself.
                        mDrawable = null;
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mDrawable = resource;
                        // Returning false lets Glide still set the resource into the ImageView.
                        return false;
                    }
                })
                .into(imageView);
    }
    @Override
    public void download(ImageDownloadListener listener) {
        if (mDrawable != null) {
            // For a GIF only the first frame is saved; any other result is treated as a
            // BitmapDrawable.
            Bitmap bitmap = mDrawable instanceof GifDrawable
                    ? ((GifDrawable) mDrawable).getFirstFrame()
                    : ((BitmapDrawable) mDrawable).getBitmap();
            saveBitmap(context, bitmap, listener);
        } else {
            listener.onDownloadFailed("图片未加载");
        }
    }
    public static void saveBitmap(Context context, Bitmap bitmap, ImageDownloadListener listener) {
        // Named by the current time in milliseconds, so two saves in the same millisecond write to
        // the same file.
        String filename = System.currentTimeMillis() + ".png";
        File file;
        // App-specific external folder; null when that storage is not available, which ends the
        // save with a failure.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            listener.onDownloadFailed("文件夹不存在");
            return;
        }
        file = new File(dir.getPath() + "/" + filename);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            LogUtil.d("写入成功！位置目录", dir.getPath() + "/" + filename);
        } catch (IOException e) {
            listener.onDownloadFailed(e.getLocalizedMessage());
            return;
        }

        String name = file.getName();
        try {
            // Copies the written file into the gallery; a null result or a missing file both end
            // in a failure callback.
            if (MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), name, null) == null) {
                listener.onDownloadFailed("图片保存失败");
                return;
            }
        } catch (FileNotFoundException e) {
            listener.onDownloadFailed(e.getLocalizedMessage());
            return;
        }
        // Asks the media scanner to index the file in the app folder before success is reported.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath())));
        context.sendBroadcast(intent);
        listener.onDownloadSuccess();
    }
}
