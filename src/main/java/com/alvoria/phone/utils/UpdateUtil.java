/*
 * Checks whether the server offers a newer build than the installed one and, if so, shows an
 * update dialog through DialogActivity. The dialog behaviour lives in a listener registered under
 * a string key that is passed to the activity as an extra. On confirm, the APK is downloaded with
 * AsyncHttpUtil into the app's external downloads directory, after a storage permission check, and
 * handed to AppDownloadManager to install. A separate path, downloadApp, queues the file with the
 * system DownloadManager instead. It keeps the manager, the download id and the context in static
 * fields that the completion receiver later reads, so downloadApp must run before that receiver
 * fires.
 */
package com.alvoria.phone.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import api.model.UpdateInfo;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.AndroidOPermissionActivity;
import com.alvoria.phone.activity.DialogActivity;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.DownloadRequestCallable;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class UpdateUtil {

    private static final String TAG = "UpdateUtil";

    /**
     * Set by downloadApp and read by checkStatus when the completion broadcast arrives; it stays
     * null until downloadApp has run.
     */
    private static DownloadManager downloadManager;

    /**
     * Id returned by enqueue. Only the most recent download is tracked, because a later
     * downloadApp call overwrites it.
     */
    private static long reference;

    /**
     * Context from the latest downloadApp call. checkStatus and promptInstall use it for toasts
     * and to launch the installer.
     */
    private static Context mContext;

    /**
     * Strict less-than: installed 12 against server 13 gives true, while equal codes give false.
     */
    public static boolean needUpdate(Context context, long appcode) {
        return getAppCode(context) < appcode;
    }

    /**
     * Falls back to 0 when the package lookup fails, so needUpdate then reports an update for any
     * positive server code.
     */
    public static int getAppCode(Context context) {
        int appcode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            appcode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appcode;
    }

    /**
     * Returns an empty string when the lookup fails. versionName itself may still be null.
     */
    public static String getAppVersion(Context context) {
        String appversion = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            appversion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appversion;
    }

    /**
     * A null or empty URL returns without any feedback.
     */
    public static void downloadApp(Context context, String downloadurl) {
        if (TextUtils.isEmpty(downloadurl)) {
            return;
        }
        // Kept so the broadcast receiver can reach a context after this call has returned.
        mContext = context;
        try {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(downloadurl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            // Any earlier file at the fixed public path is removed first, so the destination name
            // is free for the new download.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ulink/apk/", "ulink.apk");
            if (file.exists()) {
                file.delete();
            }
            request.setDestinationInExternalPublicDir("ulink/apk/", "ulink.apk");
            reference = downloadManager.enqueue(request);
            ToastUtil.toast(context, "\u5f00\u59cb\u4e0b\u8f7d\u66f4\u65b0");
            // Unregistering first keeps the receiver registered only once, so checkStatus runs
            // once per broadcast. The IllegalArgumentException thrown when it was not registered
            // is ignored.
            try {
                mContext.getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            // Registered on the application context so it keeps receiving after the calling
            // activity goes away.
            mContext.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            Toast.makeText(context, "\u66f4\u65b0\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores the intent's contents and looks up the status by the stored reference instead.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkStatus();
        }
    };

    /**
     * Only a successful download leads to the installer, and a failed one shows a toast. Paused,
     * pending and running states do nothing. The cursor is closed in every case.
     */
    private static void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(reference);
        Cursor c = downloadManager.query(query);
        // An empty cursor, for example when the download was removed, skips all handling.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    promptInstall(mContext, filename);
                    break;
                case DownloadManager.STATUS_FAILED:
                    Toast.makeText(mContext, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        c.close();
    }

    /**
     * An empty file name or a file that is missing on disk shows a toast and launches nothing.
     */
    private static void promptInstall(Context context, String filename) {
        if (TextUtils.isEmpty(filename)) {
            Toast.makeText(context, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(filename);
        if (file.exists()) {
            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            // From API 24 the file is exposed as a content URI with a read grant.
            // FileProvider.getUriForFile throws IllegalArgumentException if the authority or path
            // is not configured in the provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                //Android 7.0 起需通过 FileProvider 提供文件 Uri
                promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uriForFile = FileProvider.getUriForFile(context, "com.sxah.projmanager.fileprovider", file);
                promptInstall.setDataAndType(uriForFile, "application/vnd.android.package-archive");//安装应用的路径
            }else{
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                promptInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");//安装应用的路径
            }

            // The app's own process is ended right after the installer activity is started.
            context.startActivity(promptInstall);
            Process.killProcess(Process.myPid());
        } else {
            Toast.makeText(context, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns quietly when the info or its data is null, or when the server code is not higher
     * than the installed one.
     */
    public static void showUpdateDialog(Context context, UpdateInfo updateInfo) {
        if (updateInfo == null || updateInfo.getData() == null) {
            return;
        }
        Long serverCode = updateInfo.getData().getCode();
        if (!needUpdate(context, serverCode)) {
            LogUtil.d(TAG, "\u65e0\u9700\u5347\u7ea7\uff1a\u5f53\u524d\u7248\u672c=" + getAppCode(context) + ", \u670d\u52a1\u5668\u7248\u672c=" + serverCode);
            return;
        }

        // The same key is used to register the listener and as the "dialog_event_key" extra, which
        // is how DialogActivity finds this listener. A second call registers again under the same
        // key.
        String dialogEventKey = "UpdateDialog";
        DialogActivity.addListener(dialogEventKey, new DialogActivity.DialogListenerImpl() {

            // Filled in onDialogCreate. onYesClick dereferences them, so it depends on the dialog
            // having been created first.
            ProgressBar pbDownload;
            AppDownloadManager mDownloadManager;
            LinearLayout llDownload;
            TextView tvUpdateVersion;
            WebView wvChangeLog;

            @Override
            public void onDialogCreate(DialogActivity acitivity) {
                super.onDialogCreate(acitivity);
                mDownloadManager = new AppDownloadManager(acitivity);
                tvUpdateVersion = acitivity.getContentView().findViewById(R.id.tv_update_version);
                wvChangeLog = acitivity.getContentView().findViewById(R.id.tv_changelog);
                llDownload = acitivity.getContentView().findViewById(R.id.ll_download);
                pbDownload = acitivity.getContentView().findViewById(R.id.pb_download);
                // Builds the header as the version label, the version, a newline, the changelog
                // label and a newline.
                StringBuilder versionCodeBuilder = new StringBuilder();
                versionCodeBuilder.append(acitivity.getString(R.string.version)).append(updateInfo.getData().getVersion()).append("\n").
                        append(acitivity.getString(R.string.update_log)).append("\n");
                tvUpdateVersion.setText(versionCodeBuilder.toString());
                List<String> strings = updateInfo.getData().getString();
                // The WebView is configured and loaded only when the changelog list is non-empty.
                if (strings != null && strings.size() > 0) {
                    WebSettings webSettings = wvChangeLog.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    //不支持缩放
                    webSettings.setSupportZoom(false);
                    //不显示缩放工具
                    webSettings.setBuiltInZoomControls(false);
                    webSettings.setDisplayZoomControls(false);
                    StringBuilder hintHtml = new StringBuilder();
                    // With more than one entry, "<br>" follows every entry: ["a","b"] gives
                    // "a<br>b<br>", while ["a"] gives just "a".
                    for (String data : strings) {
                        hintHtml.append(data);
                        if (strings.size() > 1) {
                            hintHtml.append("<br>");
                        }
                    }
                    wvChangeLog.loadDataWithBaseURL(null, hintHtml.toString(), "text/html", "utf-8", null);
                }
            }

            @Override
            public void onYesClick(View view, DialogActivity acitivity) {
                super.onYesClick(view, acitivity);
                // Switches the dialog into progress mode by hiding the buttons, version text and
                // changelog and showing the download layout.
                acitivity.hideBottomButton();
                wvChangeLog.setVisibility(android.view.View.GONE);
                tvUpdateVersion.setVisibility(android.view.View.GONE);
                llDownload.setVisibility(android.view.View.VISIBLE);
                // A total of 0 is skipped to avoid dividing by zero. A complete transfer closes
                // the dialog. Otherwise it is a percentage: 512 of 2048 gives 25, which is posted
                // so setProgress runs on the view's thread.
                mDownloadManager.setUpdateListener((current, total) -> {
                    if (total == 0) {
                        return;
                    }
                    if (current == total) {
                        acitivity.finish();
                    } else {
                        int progress = (int) ((current * 1.0 / (total * 1.0)) * 100);
                        pbDownload.post(() -> pbDownload.setProgress(progress));
                    }
                });
                String downloadurl = updateInfo.getData().getDownload();
                // With an empty URL the toast appears but the dialog stays in progress mode.
                if (TextUtils.isEmpty(downloadurl)) {
                    ToastUtil.toast(acitivity, "\u4e0b\u8f7d\u5730\u5740\u9519\u8bef");
                } else {
                    // Goes through downloadApk, which checks storage permissions before
                    // downloading.
                    downloadApk(updateInfo.getData().getDownload(), pbDownload, acitivity, mDownloadManager);
                }
            }

            @Override
            public void onNoClick(View view, DialogActivity acitivity) {
                super.onNoClick(view, acitivity);
                acitivity.finish();
            }

            // mDownloadManager is null until onDialogCreate has run, hence the check. The
            // lifecycle call is forwarded only after creation.
            @Override
            public void onDialogResume(DialogActivity acitivity) {
                super.onDialogResume(acitivity);
                if (null != mDownloadManager) {
                    // 更新状态
                    mDownloadManager.onResume();
                }
            }

            @Override
            public void onDialogPause(DialogActivity acitivity) {
                super.onDialogPause(acitivity);
                if (null != mDownloadManager) {
                    // 更新状态
                    mDownloadManager.onPause();
                }
            }
        });
        // The activity is started only after the listener is registered. NEW_TASK allows a
        // non-activity context to start it.
        Intent intent = new Intent(context, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialog_title", context.getString(R.string.title_app_update));
        intent.putExtra("dialog_yes", context.getString(R.string.update_confirm));
        intent.putExtra("dialog_no", context.getString(R.string.update_remind_me));
        // Passed as a layout resource id. The view ids looked up in onDialogCreate must exist in
        // this layout.
        intent.putExtra("dialog_content", R.layout.dialog_app_update);
        // When isupdate is 1, the remind-later button is hidden, so the user can only confirm.
        intent.putExtra("dialog_hide_no_button", updateInfo.getData().getIsupdate().intValue() == 1);
        intent.putExtra("dialog_event_key", dialogEventKey);
        context.startActivity(intent);
    }

    /**
     * Closes the activity on success before asking AppDownloadManager to install the file.
     * Failures are only logged.
     */
    private static void downloadAPk(String url, ProgressBar pbDownload, Activity activity, AppDownloadManager mDownloadManager) {
        String filePath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        AsyncHttpUtil.download(url, "ulink", new AsyncHttpUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                LogUtil.d(TAG, "\u4e0b\u8f7d\u6210\u529f");
                activity.finish();
                if (mDownloadManager != null) {
                    mDownloadManager.installApkWithFile(filePath + "/ulink.apk");
                }
            }

            @Override
            public void onDownloading(int progress) {
                pbDownload.post(() -> {
                    pbDownload.setProgress(progress);
                });
            }

            @Override
            public void onDownloadFailed() {
                LogUtil.d(TAG, "\u4e0b\u8f7d\u5931\u8d25");
            }
        });
    }

    /**
     * Both read and write storage permissions must already be granted to download immediately.
     */
    public static void downloadApk(String url, ProgressBar pbDownload, Context context, AppDownloadManager mDownloadManager) {
        boolean hasPerssion = EasyPermissions.hasPermissions(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPerssion) {
            downloadApkInternal(url, pbDownload, context, mDownloadManager);
        } else {
            // The static listener is overwritten on each call, and AndroidOPermissionActivity
            // reports its outcome through it. The download starts only from permissionSuccess.
            AndroidOPermissionActivity.sListener = new AppDownloadManager.AndroidOInstallPermissionListener() {
                @Override
                public void permissionSuccess() {
                    downloadApkInternal(url, pbDownload, context, mDownloadManager);
                }

                @Override
                public void permissionFail() {
                    // On refusal the dialog is closed when the context is an activity. The toast
                    // uses mContext, the field set by downloadApp, not this method's context.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    ToastUtil.toast(mContext, "\u6388\u6743\u5931\u8d25\uff0c\u65e0\u6cd5\u5b89\u88c5\u5e94\u7528");
                }
            };
            Intent intent = new Intent(context, AndroidOPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Writes to a fixed file name in the app-specific external downloads directory, so each
     * download replaces the previous one.
     */
    public static void downloadApkInternal(String url, ProgressBar pbDownload, Context context, AppDownloadManager mDownloadManager) {
        String filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        AsyncHttpUtil.enableLog();
        AsyncHttpUtil.downloadFile().url(url).mainThread(true).fileDir(filePath).fileName("ulink.apk").build().request(new DownloadRequestCallable() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(context, "\u4e0b\u8f7d\u5931\u8d25\uff1a" + errorMsg);
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onTransfering(long totalLength, long transferedLength) {
                super.onTransfering(totalLength, transferedLength);
                LogUtil.d(TAG, "totalLength=" + totalLength + ", transferedLength=" + transferedLength);
                // A total of 0 is skipped to avoid dividing by zero. As an example, 3000 of 12000
                // bytes gives 25.
                if (totalLength == 0) {
                    return;
                }
                if (transferedLength != totalLength) {
                    int progress = (int) ((transferedLength * 1.0 / (totalLength * 1.0)) * 100);
                    pbDownload.post(() -> pbDownload.setProgress(progress));
                } else {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }

            // Installs from filePath plus "/ulink.apk", which must match the fileName given to the
            // builder above.
            @Override
            public void onSuccess() {
                super.onSuccess();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                if (mDownloadManager != null) {
                    mDownloadManager.installApkWithFile(filePath + "/ulink.apk");
                }
            }
        });
    }
}
