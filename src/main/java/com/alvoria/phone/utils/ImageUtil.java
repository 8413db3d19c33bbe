/*
 * Turns images and resources into data the screens show: it decodes a QR code from a picture at a
 * content Uri, draws a drawable resource into a bitmap, builds an android.resource Uri string for
 * a resource id, and fills an avatar ImageView. QR scanning is a chain. The picture is loaded as a
 * Bitmap, its ARGB pixels are packed into a YUV420SP byte array, and only the leading luminance
 * plane of that array is read by ZXing's QR reader. Avatars are loaded through Glide when a photo
 * URL is given; otherwise a rounded text tile is drawn from the last two characters of the display
 * name.
 */
package com.alvoria.phone.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alvoria.phone.R;
import com.alvoria.phone.view.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.mideto.base.ContextManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class ImageUtil {
    /**
     * 图片二维码扫描解析
     * @param uri   图片位置
     * @return  页面使用的数据，扫描出错返回空字符串
     */
    public static String scanImage(Context context, Uri uri){
        // Stays empty when the image holds no QR code or when reading or decoding fails, so
        // callers get an empty string rather than null.
        String result = "";
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            if (bitmap != null){
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                LogUtil.e("ImageUtil", "scanImage: w=" + w + ", h="+h );

                // Width and height are read before the conversion because getBitmapYUVBytes
                // recycles the bitmap before it returns.
                result = decodeYUVByZxing(getBitmapYUVBytes(bitmap), w, h);
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.d("ImageUtil", "扫描本地图片结果：" + result);
        return result;
    }

    /*用于Bitmap压缩的字节数组*/
    private static byte[] getBitmapYUVBytes(Bitmap sourceBmp) {
        // A null bitmap returns null, which decodeYUVByZxing turns into an empty result.
        byte[] data = null;
        if (null != sourceBmp) {
            int width = sourceBmp.getWidth();
            int height = sourceBmp.getHeight();
            int size = width * height;
            int[] pixels = new int[size];
            sourceBmp.getPixels(pixels, 0, width, 0, 0,
                    width, height);
            // The buffer holds one luma byte per pixel plus a chroma area of half the pixel count,
            // with each dimension rounded up to even; e.g. 5x3 gives 15 + (6*4)/2 = 27 bytes.
            data = new byte[size
                    + (((width % 2 == 0) ? width : width + 1) *
                    ((height % 2 == 0) ? height : height + 1)) / 2];
            encodeYUV420SP(data, pixels, width, height);
            // The source is recycled here, so the bitmap must not be drawn after this call.
            sourceBmp.recycle();
        }
        return data;
    }

    /*对RGB像素点进行YUV编码*/
    //完成对Bitmap的RGB到YUV420SP的编码，色度数据按V、U交替依次写在亮度数据之后
    private static void encodeYUV420SP(byte[] yuv420sp, int[] rgba, int width,
                                       int height) {
        // Luma fills indexes 0 to frameSize-1 in row order, and the interleaved chroma starts
        // right after it.
        final int frameSize = width * height;

        int uvIndex = frameSize;
        int j = 0;
        int yIndex = 0;
        int r, g, b, y, u, v;
        for (int i = 0; i < height; i++) {
            for (j = 0; j < width; j++) {
                r = (rgba[i * width + j] & 0xff0000) >> 16;
                g = (rgba[i * width + j] & 0xff00) >> 8;
                b = rgba[i * width + j] & 0xff;

                // Integer BT.601 limited-range conversion with coefficients scaled by 256, where
                // +128 rounds before the shift; e.g. white (255,255,255) gives y =
                // (220*255+128)>>8 + 16 = 219 + 16 = 235 and u = v = (0+128)>>8 + 128 = 128.
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // Clamping keeps each value in 0..255 before the narrowing cast to byte.
                y = Math.max(0, Math.min(y, 255));
                u = Math.max(0, Math.min(u, 255));
                v = Math.max(0, Math.min(v, 255));

                yuv420sp[yIndex++] = (byte) y;
                // One V,U pair is written for the top-left pixel of each 2x2 block, so chroma is
                // subsampled in both directions and stored V first.
                if (i % 2 == 0 && j % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) v;
                    yuv420sp[uvIndex++] = (byte) u;
                }

            }
        }
    }

    /**
     * ZXing解析
     */
    private static String decodeYUVByZxing(byte[] data, int w, int h) {
        // Returns empty on null data, a non-positive size, or any exception, including ZXing's
        // NotFoundException when no QR code is present.
        String result = "";

        if ((data != null) && (w > 0) && (h > 0)) {
            try {
                // PlanarYUVLuminanceSource reads only the first w*h bytes as luminance, so the
                // chroma bytes go unused; the final true reverses the image horizontally.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                        w, h, 0, 0, w, h, true);
                // HybridBinarizer thresholds the luminance locally into black and white bits for
                // the QR reader.
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                Result r = (new QRCodeReader()).decode(bitmap);

                if (r != null){
                    result = r.getText();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 获取bitmap
     * @param context
     * @param vectorDrawableId
     * @return
     */
    public static Bitmap getBitmap(Context context, int vectorDrawableId) {
        // On API 21 and above the drawable, vector drawables included, is drawn onto an ARGB_8888
        // canvas at its intrinsic size; earlier versions decode the resource as a raster image.
        // Returns null when the drawable is missing.
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable vectorDrawable = context.getDrawable(vectorDrawableId);
            if (vectorDrawable != null) {
                bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                        vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // A drawable starts with empty bounds, so without this call it would draw nothing
                // on the canvas.
                vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                vectorDrawable.draw(canvas);
            }
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), vectorDrawableId);
        }
        return bitmap;
    }

    /**
     * Drawable转uri
     * @param resId
     * @return
     */
    public static String imageTranslateUri(int resId){
        String path = "";
        // Uses the app-wide context from ContextManager, not one from the caller.
        Context context = ContextManager.getContext();
        Resources r = context.getResources();
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + r.getResourcePackageName(resId)
                + "/" + r.getResourceTypeName(resId)
                + "/" + r.getResourceEntryName(resId));
        path = uri.toString();
        return path;
    }

    /**
     * 通过显示的姓名最后两个字加载头像并显示
     * @param ivHead 头像框
     * @param photoUrl 头像地址
     * @param displayName   显示名称
     */
    public static void loadHead(ImageView ivHead, String photoUrl, String displayName){
        // Defaults the corner radius to 15.
        loadHead(ivHead, photoUrl, displayName, 15);
    }

    /**
     * 通过显示的姓名最后两个字加载头像并显示
     * @param ivHead 头像框
     * @param photoUrl 头像地址
     * @param displayName   显示名称
     * @param radius    圆角半径
     */
    public static void loadHead(ImageView ivHead, String photoUrl, String displayName, int radius){
        // A null or empty URL selects the text avatar; any other value is loaded by Glide.
        if (TextUtils.isEmpty(photoUrl)){
            displayName = getLastTwoDisplayName(displayName);
            // The tile is sized from the view's current width and height, which are zero before
            // the view is laid out.
            ivHead.setImageDrawable(TextDrawable.builder()
                    .beginConfig()
                    .width(ivHead.getWidth())
                    .height(ivHead.getHeight())
                    .textColor(Color.WHITE)
                    .useFont(Typeface.DEFAULT)
                    .fontSize(40)
                    .bold()
                    .endConfig()
                    .buildRoundRect(displayName, ivHead.getResources().getColor(R.color.color_head_bg_start),
                            ivHead.getResources().getColor(R.color.color_head_bg_end), radius));
        } else {
            RoundedCorners roundedCorners = new RoundedCorners(radius);
            // CenterCrop runs before RoundedCorners, so the corners are cut on the image already
            // cropped to the view; dontAnimate shows it without Glide's crossfade.
            Glide.with(ivHead.getContext()).load(photoUrl)
                    .transform(new CenterCrop(), roundedCorners)
                    .dontAnimate()
                    .into(ivHead);
        }
    }

    /**
     * 通过名称获取最后两个字
     * @param displayname   显示名称
     * @return  最后两个字
     */
    private static String getLastTwoDisplayName(String displayname){
        // Null or blank names give an empty string, and a one-character name is kept whole because
        // length-2 is negative; e.g. "Zhang San" gives "an" and " Li " gives "Li".
        if (displayname != null){
            displayname = displayname.trim();
            int length = displayname.trim().length();
            if (length > 0){
                length -= 2;
                if (length >= 0){
                    displayname = displayname.substring(length);
                }
            } else {
                displayname = "";
            }
        } else {
            displayname = "";
        }
        return displayname;
    }
}
