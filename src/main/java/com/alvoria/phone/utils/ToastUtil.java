/*
 * Shows toasts that use the toast layout, with the text set on its message view. Two static fields
 * hold the last toast of each kind, so a new one cancels the previous one before it is shown. The
 * Activity overloads post to the UI thread and reuse mThreadToast; the Context overloads run on
 * the calling thread and reuse mToast. Every overload ignores a null or empty message.
 */
package com.alvoria.phone.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.phone.R;

public class ToastUtil {

    private static Toast mToast;

    private static Toast mThreadToast;

    /**
     * 弹出正常提示(在activity中使用)
     */
    public static void toast(final Activity activity, final String msg) {
        // Defaults to centered, long duration.
        toast(activity, msg, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    /**
     * 弹出提示(在子线程中使用)
     */
    @SuppressLint("InflateParams")
    public static void toast(final Activity activity, final String msg, final int gravity, final int duration) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Does nothing for a null, finishing or destroyed activity, because the toast and its view
        // are built from that activity.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (mThreadToast != null) {
                    mThreadToast.cancel();
                }
                mThreadToast = new Toast(activity);
                // A negative gravity keeps the default toast position.
                if (gravity >= 0) {
                    if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
                        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        defaultDisplay.getMetrics(displayMetrics);
                        // Top and bottom toasts are offset by one seventh of the display height;
                        // for example, a height of 2100 pixels gives 300.
                        mThreadToast.setGravity(gravity, 0, displayMetrics.heightPixels / 7);
                    } else {
                        mThreadToast.setGravity(gravity, 0, 0);
                    }
                }

                mThreadToast.setDuration(duration);
                View v = View.inflate(activity, R.layout.toast, null);
                TextView message = v.findViewById(R.id.message);
                message.setText(msg);
                mThreadToast.setView(v);
                mThreadToast.show();
            });
        }
    }

    /**
     * 弹出正常提示
     */
    @SuppressLint("InflateParams")
    public static void toast(Context context, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Runs on the caller's thread, which must have a Looper for a Toast to be created; the
        // default gravity and long duration are used.
        if (context != null) {
            if (mToast != null) {
                mToast.cancel();
            }

            mToast = new Toast(context);
            mToast.setDuration(Toast.LENGTH_LONG);
            View v = View.inflate(context, R.layout.toast, null);
            TextView message = v.findViewById(R.id.message);
            message.setText(msg);
            mToast.setView(v);
            mToast.show();
        }
    }

    @SuppressLint("InflateParams")
    public static void toast(Context context, String msg, int gravity, int duration) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (context != null) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = new Toast(context);
            if (gravity >= 0) {
                if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
                    // Same one-seventh offset, but the display comes from the window service
                    // because no activity is available.
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display defaultDisplay = windowManager.getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    defaultDisplay.getMetrics(displayMetrics);
                    mToast.setGravity(gravity, 0, displayMetrics.heightPixels / 7);
                } else {
                    mToast.setGravity(gravity, 0, 0);
                }
            }

            mToast.setDuration(duration);
            View v = View.inflate(context, R.layout.toast, null);
            TextView message = v.findViewById(R.id.message);
            message.setText(msg);
            mToast.setView(v);
            mToast.show();
        }
    }

}
