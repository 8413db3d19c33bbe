/*
 * Reads two feature switches: whether screenshots are allowed, from a boolean resource, and
 * whether chat is available, from stored preferences.
 */
package com.alvoria.phone.utils;

import android.content.Context;

import com.alvoria.phone.R;

public class SystemConfigUtil {
    public static boolean isScreenShotEnable(Context context) {
        return context.getResources().getBoolean(R.bool.screen_shot_enable);
    }

    public static boolean isIMEnable() {
        // Chat counts as on only when a non-empty im_token is stored and the chat flag is true.
        return !SpfUtils.getString("im_token", "").isEmpty() && SpfUtils.getBoolean("chat", false);

    }
}
