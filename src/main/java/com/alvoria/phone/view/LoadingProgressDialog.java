/*
 * Keeps one loading dialog in a static field, shown through the showLoading overloads and closed
 * by stopLoading or by a 60-second auto-close timer. A caller may register a tag, optionally with
 * a listener; any tag makes the dialog cancelable with back, and a cancel then cancels every
 * registered tag in AsyncHttpUtil and reports it to its listener. If a dialog is already showing,
 * showLoading only updates its message and cancelable flag without restarting the timer. The timer
 * switches to a timeout display near its end, then cancels the tags and dismisses the dialog.
 */
package com.alvoria.phone.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;
import com.mideto.base.http.AsyncHttpUtil;

import java.util.HashMap;
import java.util.Map;

public class LoadingProgressDialog extends Dialog implements DialogInterface.OnCancelListener {

    /**
     * Creates a plain Dialog with no layout or cancel listener; the showLoading methods use the
     * protected constructor instead.
     */
    public LoadingProgressDialog(Context context) {
        super(context);
    }

    protected LoadingProgressDialog(Context context, CharSequence message) {
        super(context, R.style.LoadingProgressDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading_progress, null);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        // An empty message keeps the layout's own default text.
        if (!TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registering itself makes a back-press cancel, and the auto-close, run onCancel.
        setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Every registered tag is cancelled, not only the latest one; tags added without a
        // listener map to null and are skipped for notification. The map is cleared so later
        // cancels do not repeat them.
        synchronized (tagList) {
            for (String tag : tagList.keySet()) {
                LogUtil.d("LoadingProgressDialog", "取消tag：" + tag);
                AsyncHttpUtil.cancelTag(tag);
                OnLoadingProgressListenner listenner = tagList.get(tag);
                if(listenner!=null){
                    listenner.onTagCancel(tag);
                }
            }
            tagList.clear();
        }
    }
    public static synchronized LoadingProgressDialog showLoading(@NonNull Activity context) {
        return showLoading(context, "loading...");
    }


    public static synchronized LoadingProgressDialog showLoading(@NonNull Activity context,
                                                                 @NonNull CharSequence message) {
        return showLoading(context, message, null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acts on the static sDialog, which is this instance when the dialog is shown through
        // showLoading.
        sDialog.setCanceledOnTouchOutside(false);// 不可以点击屏幕外之间
    }

    private static volatile LoadingProgressDialog sDialog;
    private static CountDownTimer timer;

    /**
     * Tag to listener map guarded by its own lock; a repeated tag replaces the earlier listener.
     */
    private static final Map<String, OnLoadingProgressListenner> tagList = new HashMap<>();

    public static synchronized LoadingProgressDialog showLoading(@NonNull Activity context,
                                                                 @NonNull CharSequence message, @Nullable String tag, OnLoadingProgressListenner listenner) {
        boolean clickAway = false;
        // Only a non-empty tag makes the dialog cancelable; a later call without a tag makes a
        // showing dialog non-cancelable again even though earlier tags stay registered.
        if(!TextUtils.isEmpty(tag)){
            clickAway = true;
            addTag(tag, listenner);
        }
        if (sDialog != null && sDialog.isShowing()) {
            ((TextView) sDialog.findViewById(R.id.tv_message)).setText(message);
            sDialog.setCancelable(clickAway);
            sDialog.setCanceledOnTouchOutside(false);
        } else {
            // The timer starts even if showing is skipped below; its first tick then finds no
            // showing dialog and stops itself.
            countDownAutoClose(60_000);
            sDialog = new LoadingProgressDialog(context, message);
            sDialog.setCancelable(clickAway);// 支持回退取消掉进度框
            sDialog.setCanceledOnTouchOutside(false);// 不可以点击屏幕外之间
            // 页面未销毁时才显示
            if (sDialog != null && !sDialog.isShowing() && !context.isDestroyed() && !context.isFinishing()) {
                try {
                    sDialog.show();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return sDialog;
    }

    /**
     * Same flow as the four-argument overload, with the tag registered without a listener.
     */
    public static synchronized LoadingProgressDialog showLoading(@NonNull Activity context,
                                                                 @NonNull CharSequence message, @Nullable String tag) {
        boolean clickAway = false;
        if(!TextUtils.isEmpty(tag)){
            clickAway = true;
            addTag(tag, null);
        }
        if (sDialog != null && sDialog.isShowing()) {
            ((TextView) sDialog.findViewById(R.id.tv_message)).setText(message);
            sDialog.setCancelable(clickAway);
            sDialog.setCanceledOnTouchOutside(false);
        } else {
            countDownAutoClose(60_000);
            sDialog = new LoadingProgressDialog(context, message);
            sDialog.setCancelable(clickAway);// 支持回退取消掉进度框
            sDialog.setCanceledOnTouchOutside(false);// 不可以点击屏幕外之间
            // 页面未销毁时才显示
            if (sDialog != null && !sDialog.isShowing() && !context.isDestroyed() && !context.isFinishing()) {
                try {
                    sDialog.show();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return sDialog;
    }

    private static void addTag(@NonNull String tag, OnLoadingProgressListenner listenner) {
        if (!TextUtils.isEmpty(tag)) {
            synchronized (tagList) {
                tagList.put(tag, listenner);
            }
        }
    }

    /**
     * Any previous timer is cancelled so only one countdown runs; it ticks every 500 ms for the
     * given duration.
     */
    private static synchronized void countDownAutoClose(final long duration) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(duration, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (sDialog != null && sDialog.isShowing()) {
                    // A tick with 500 ms or less left hides the progress bar, shows the warning
                    // icon and sets the timeout text.
                    if (millisUntilFinished <= 500) {
                        TextView tv = sDialog.findViewById(R.id.tv_message);
                        ImageView ivFail = sDialog.findViewById(R.id.iv_warning);
                        ProgressBar progressBar = sDialog.findViewById(R.id.progress);
                        progressBar.setVisibility(View.GONE);
                        ivFail.setVisibility(View.VISIBLE);
                        tv.setText(R.string.timeout);
                    }
                } else {
                    // Once the dialog is gone or hidden the countdown is cancelled, so onFinish
                    // does not run.
                    timer.cancel();
                }
            }

            @Override
            public void onFinish() {
                timer.cancel();
                // Uses the class lock, the same one the static synchronized methods hold; onCancel
                // is called directly so tags are cancelled and listeners notified as on a user
                // cancel.
                synchronized (LoadingProgressDialog.class) {
                    if (sDialog != null) {
                        sDialog.onCancel(sDialog);
                        dismissDialog();
                        sDialog = null;
                    }
                }
            }
        };
        timer.start();
    }

    /**
     * Tags are cleared without cancelling them or notifying listeners. The timer is not cancelled
     * here; its next tick sees sDialog null and stops it.
     */
    public static synchronized void stopLoading() {
        synchronized (tagList){
            tagList.clear();
        }

        if (sDialog != null && sDialog.isShowing()) {
            // The dialog's context wraps the activity, so the base context is checked to avoid
            // dismissing on a finishing or destroyed activity; sDialog is dropped either way.
            ContextWrapper contextWrapper = (ContextWrapper) sDialog.getContext();
            Context baseContext = contextWrapper.getBaseContext();
            if (baseContext instanceof Activity) {
                Activity activity = (Activity) baseContext;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dismissDialog();
                }
            } else {
                dismissDialog();
            }
            sDialog = null;
        }
    }

    /**
     * Callers must ensure sDialog is non-null; exceptions from dismiss are only logged.
     */
    private static void dismissDialog() {
        try {
            sDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized boolean isDialogShowing() {
        boolean isShowed = false;
        isShowed = sDialog != null && sDialog.isShowing();
        return isShowed;
    }

    private static final long DURATION = 60_000;

    /**
     * Called for a registered tag when the dialog is cancelled by back press or by the auto-close
     * timer.
     */
    public interface OnLoadingProgressListenner{
        void onTagCancel(String tag);
    }
}
