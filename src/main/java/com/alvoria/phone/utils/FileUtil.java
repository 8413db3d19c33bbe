package com.alvoria.phone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtil {

    /**
     * The MIME type for the file's extension, or the wildcard type when the extension is unknown.
     */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0 && dot < name.length() - 1) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        return type != null ? type : "*/*";
    }

    /**
     * Writes the bitmap to path (PNG for a .png name, JPEG otherwise), creating missing folders,
     * and lets the media scanner pick it up so it shows in the gallery. Returns false on failure.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (bitmap == null || (dir != null && !dir.exists() && !dir.mkdirs())) {
            return false;
        }
        boolean png = path.toLowerCase(Locale.ROOT).endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            LogUtil.e("FileUtil", "saveBitmap: " + e);
            return false;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return true;
    }
}
