// Stand-in for Tencent MMKV (the served library is a native key-value store): only the member the
// app calls. It prepares the store's folder under the app's files dir, as MMKV does; the app's
// values live in its SharedPreferences (SpfUtils).
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    private static String rootDir;

    /**
     * @return the folder the store uses, <files dir>/mmkv
     */
    public static synchronized String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }
}
