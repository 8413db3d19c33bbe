// Stand-in for Umeng analytics (the served SDK ships native parts and reports to Umeng's servers):
// follows which page is in front and reports nothing.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {
    private static String resumedPage;

    private MobclickAgent() {
    }

    public static synchronized void onResume(Context context) {
        resumedPage = context.getClass().getName();
    }

    public static synchronized void onPause(Context context) {
        if (context.getClass().getName().equals(resumedPage)) {
            resumedPage = null;
        }
    }

    /**
     * The page last resumed and not paused since, or null.
     */
    public static synchronized String getResumedPage() {
        return resumedPage;
    }
}
