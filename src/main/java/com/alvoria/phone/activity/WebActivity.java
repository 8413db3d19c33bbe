package com.alvoria.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.model.OAFileType;
import com.alvoria.phone.utils.AndroidBug5497Workaround;
import com.alvoria.phone.utils.FileUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.CustomWebView;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.DownloadRequestCallable;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.socialize.utils.DeviceConfigInternal;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.rosuh.filepicker.config.FilePickerManager;

import pub.devrel.easypermissions.EasyPermissions;

public class WebActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "WebActivity";


    /**
     * Request code for the file picker; onActivityResult acts only on this code, and the picker
     * methods start their activity with it.
     */
    private static final int REQ_CODE_FILE_CHOOSER = 1;
    /**
     * Request code for the storage permission request; onPermissionsGranted and
     * onPermissionsDenied act only on this code.
     */
    private static final int REQ_CODE_STORAGE = 0;

    @BindView(R.id.webview_header)
    Group webviewHeader;
    @BindView(R.id.load_error_views)
    Group loadErrorViews;
    @BindView(R.id.base_toolbar_title)
    TextView tvTitle;
    @BindView(R.id.base_nav_close)
    ImageView ivClose;
    @BindView(R.id.webview)
    CustomWebView webView;
    @BindView(R.id.pb_load_progress)
    ProgressBar pbLoadProgress;


    /**
     * Also compared with downloadUrl: when the page itself is the download link, the activity
     * finishes once the download fails or its file has been handled.
     */
    protected String url;

    /**
     * Set by onShowFileChooser and answered once in onActivityResult, which then resets it to null
     * so a later result cannot answer the same callback again.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * These three fields are written before the permission check, so onPermissionsGranted can
     * start the same download after the user allows storage access. A newer download request
     * overwrites them.
     */
    private String downloadUrl;
    private String downloadContentDisposition;
    private String downloadMimeType;

    /**
     * Defaults to false when the extra is absent; it is also forwarded to windows opened from this
     * page.
     */
    private boolean showHeaderBar;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_web;
    }

    @Override
    public void initView() {
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .init();
        //修复软键盘弹出页面全屏问题
        AndroidBug5497Workaround.assistActivity(this);

        // Settings and clients are installed before loadUrl, so the first request already runs
        // through them.
        initWebView();

        webviewHeader.setVisibility(showHeaderBar ? View.VISIBLE : View.GONE);
        webView.loadUrl(url);
    }

    @Override
    public void initData() {
        url = getIntent().getStringExtra("url");
        showHeaderBar = getIntent().getBooleanExtra("show_header_bar", false);
        LogUtil.d(TAG, "加载链接：" + url);
    }

    @OnClick(R.id.base_nav_close)
    public void close() {
        finish();
    }

    @OnClick(R.id.base_nav_back)
    public void back() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Fixes text zoom at 100 percent so page text keeps the size the page sets.
        settings.setTextZoom(100);
        // Together with multiple-window support, scripts and links that open a new window reach
        // onCreateWindow instead of loading in place.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // Replaces the WebView's default user agent with a fixed string, so pages that inspect the
        // agent see this value.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 7.1.2; g3ds Build/NJH47F; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/53.0.2785.49 Mobile MQQBrowser/6.2 TBS/043508 Safari/537.36 wxwork/2.2.0 MicroMessenger/6.3.22 NetType/WIFI Language/zh");
        LogUtil.d(TAG, "UA===>" + settings.getUserAgentString());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String targetUrl = request.getUrl().toString();
                LogUtil.d(TAG, "shouldOverrideUrlLoading: " + targetUrl);
                //跳转第三方APP
                if (targetUrl.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(targetUrl, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (DeviceConfigInternal.context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                            startActivityIfNeeded(intent, -1);
                        }
                        return true;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return true;
                    }
                }

                // Video links are downloaded rather than played. Content disposition is null, so
                // the file name is guessed from the URL and the fixed MIME type alone. Below API
                // 23 permissions are granted at install, which is why a runtime request is made
                // only from M on.
                if (targetUrl.endsWith(".mp4")) {
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    downloadUrl = targetUrl;
                    downloadContentDisposition = null;
                    downloadMimeType = "video/mp4";
                    if (EasyPermissions.hasPermissions(WebActivity.this, perms)) {
                        downloadBySystem(downloadUrl, downloadContentDisposition, downloadMimeType);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(perms, REQ_CODE_STORAGE);
                        }
                    }
                    // Returning true keeps the WebView from navigating to the video address.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                LogUtil.d(TAG, "doUpdateVisitedHistory: " + url);
                // A page asks to be closed by navigating to an address ending in "/closeWindow";
                // the history update for that address finishes the activity.
                if (url.endsWith("/closeWindow")) {
                    LogUtil.d(TAG, "/closeWindow 关闭页面");
                    close();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the error overlay; a failing sub-resource such as
                // an image leaves the page visible.
                if (request.isForMainFrame()) {
                    loadErrorViews.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (null != handler) {
                    // Any SSL error cancels the load instead of proceeding.
                    handler.cancel();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pbLoadProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pbLoadProgress != null) {
                    pbLoadProgress.setVisibility(View.GONE);
                }
                if (WebActivity.this.webView != null) {
                    tvTitle.setText(webView.getTitle());
                    // The close button shows only when there is history to go back through;
                    // without history the back button already finishes the activity.
                    ivClose.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (webView != null) {
                    tvTitle.setText(webView.getTitle());
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress arrives as a percentage from 0 to 100 and drives the bar that
                // onPageStarted shows and onPageFinished hides.
                pbLoadProgress.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the alert in an app dialog that cannot be dismissed by tapping outside, so
                // the user must press a button and JsResult always gets confirm or cancel.
                // Returning true tells the WebView the alert is handled here.
                new NormalDialog(WebActivity.this)
                        .setTitle(getString(R.string.alert))
                        .setContent(message)
                        .setYesOnclickListener(getString(R.string.dialog_confirm), (v, dialog) -> {
                            dialog.dismiss();
                            result.confirm();
                        })
                        .setNoOnclickListener(getString(R.string.dialog_cancel), (v, dialog) -> {
                            dialog.dismiss();
                            result.cancel();
                        })
                        .setDialogCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Same dialog flow as onJsAlert; confirm makes the page's confirm() return true
                // and cancel makes it return false.
                new NormalDialog(WebActivity.this)
                        .setTitle(getString(R.string.prompt))
                        .setContent(message)
                        .setYesOnclickListener(getString(R.string.dialog_confirm), (v, dialog) -> {
                            dialog.dismiss();
                            result.confirm();
                        })
                        .setNoOnclickListener(getString(R.string.dialog_cancel), (v, dialog) -> {
                            dialog.dismiss();
                            result.cancel();
                        })
                        .setDialogCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                LogUtil.d(TAG, "打开新页面");

                // This WebView is never added to the layout. It is handed back through
                // WebViewTransport so the pop-up loads into it; its shouldOverrideUrlLoading then
                // catches the pop-up's first address, opens it in a new WebActivity and destroys
                // the temporary view.
                WebView webView = new WebView(view.getContext());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setSupportMultipleWindows(true);

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        LogUtil.d(TAG, "shouldOverrideUrlLoading: " + url);

                        //跳转第三方APP
                        if (url.startsWith("intent://")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory("android.intent.category.BROWSABLE");
                                intent.setComponent(null);
                                intent.setSelector(null);
                                if (DeviceConfigInternal.context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                    startActivityIfNeeded(intent, -1);
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                            // Destruction is posted rather than run directly so it happens after
                            // this callback has returned to the WebView that is calling it.
                            view.post(view::destroy);
                            return true;
                        }

                        // 新窗口中的链接在新的 WebActivity 中打开
                        Intent intent = new Intent(WebActivity.this, WebActivity.class);
                        // The child activity copies this activity's own header setting, so pop-ups
                        // match their parent.
                        intent.putExtra("show_header_bar", getIntent().getBooleanExtra("show_header_bar", false));
                        intent.putExtra("url", url);
                        startActivity(intent);
                        view.post(view::destroy);
                        return true;
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        if (null != handler) {
                            handler.cancel();
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // The pop-up's page events drive the parent's progress bar, title and
                        // close button, and the title comes from the main WebView, not the pop-up.
                        pbLoadProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (pbLoadProgress != null) {
                            pbLoadProgress.setVisibility(View.GONE);
                        }
                        if (WebActivity.this.webView != null) {
                            tvTitle.setText(WebActivity.this.webView.getTitle());
                            ivClose.setVisibility(WebActivity.this.webView.canGoBack() ? View.VISIBLE : View.GONE);
                        }
                    }
                });
                // The message carries a WebViewTransport; setting the new view on it and sending
                // the message completes window creation, and returning true reports that a window
                // was made.
                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                webViewTransport.setWebView(webView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                LogUtil.d(TAG, "关闭页面");
                // A page calling window.close finishes the whole activity.
                close();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept for onActivityResult, and returning true means the WebView
                // waits for this code to answer it.
                mFilePathCallback = filePathCallback;
                openFileChooserByThirdParty();
                return true;
            }
        });

        // Same permission flow as the .mp4 case, but the server's content disposition and MIME
        // type are kept for guessing the file name.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            downloadUrl = url;
            downloadContentDisposition = contentDisposition;
            downloadMimeType = mimeType;
            if (EasyPermissions.hasPermissions(this, perms)) {
                downloadBySystem(downloadUrl, downloadContentDisposition, downloadMimeType);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(perms, REQ_CODE_STORAGE);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_FILE_CHOOSER) {
            if (mFilePathCallback == null) {
                return;
            }
            // A picker that returns no intent, for example after a cancel, gets null passed back,
            // which the WebView treats as no selection. A result other than RESULT_OK also passes
            // null.
            if (data == null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                results = handleThirdPartyFileChooserResult(data);
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    private Uri[] handleImageChooserResult(Intent data) {
        ArrayList<String> result = data.getStringArrayListExtra("result");
        Uri[] uris = new Uri[result.size()];
        for (int i = 0; i < result.size(); i++) {
            File file = new File(result.get(i));
            uris[i] = Uri.fromFile(file);
        }
        return uris;
    }

    private Uri[] handleFileChooserResult(Intent data) {
        Uri[] results = new Uri[1];
        Uri dataUri = data.getData();
        if (dataUri != null) {
            results[0] = dataUri;
        }
        return results;
    }

    private Uri[] handleThirdPartyFileChooserResult(Intent data) {
        List<String> obtainData = FilePickerManager.INSTANCE.obtainData();
        Uri[] results = new Uri[obtainData.size()];
        for (int i = 0; i < obtainData.size(); i++) {
            LogUtil.d(TAG, "url: " + obtainData.get(i));
            results[i] = Uri.parse("file://" + obtainData.get(i));
        }
        return results;
    }

    private void openFileChooserActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(Intent.createChooser(intent, "Choose File"), REQ_CODE_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            ToastUtil.toast(this, "没有文件管理器");
        }
    }

    private void openFileChooserByThirdParty() {
        LogUtil.d(TAG, "openFileChooserByThirdParty");
        // Registers OAFileType as the file type for the picker, limits the choice to one file, and
        // starts the picker under REQ_CODE_FILE_CHOOSER so onActivityResult receives its result.
        ArrayList fileTypes = new ArrayList<>();
        fileTypes.add(new OAFileType());

        FilePickerManager.INSTANCE
                .from(this)
                .registerFileType(fileTypes, true)
                .maxSelectable(1)
                .forResult(REQ_CODE_FILE_CHOOSER);
    }

    private void openImageChooserActivity() {
        ISListConfig config = new ISListConfig.Builder()
                // 是否多选
                .multiSelect(true)
                // 是否记住上次选中记录
                .rememberSelected(false)
                // “确定”按钮背景色
                .btnBgColor(Color.WHITE)
                // “确定”按钮文字颜色
                .btnTextColor(Color.BLACK)
                // 状态栏颜色
                .statusBarColor(getResources().getColor(R.color.textColorPrimary))
                // 返回图标ResId
                .backResId(R.drawable.ic_back_white)
                .title("图片")
                .titleColor(Color.WHITE)
                .titleBgColor(getResources().getColor(R.color.textColorPrimary))
                // 第一个是否显示相机
                .needCamera(false)
                .maxNum(9)
                .cropSize(1, 1, 200, 200)
                .needCrop(true)
                .build();
        ISNav.getInstance().toListActivity(this, config, REQ_CODE_FILE_CHOOSER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == REQ_CODE_STORAGE) {
            // Resumes the download whose parameters were stored before the permission request.
            downloadBySystem(downloadUrl, downloadContentDisposition, downloadMimeType);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == REQ_CODE_STORAGE) {
            // The stored download parameters stay in place, and a later download request replaces
            // them.
            ToastUtil.toast(this, "存储权限被拒绝，无法下载文件");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the download progress dialog so it does not outlive this activity.
        LoadingProgressDialog.stopLoading();
    }

    private void downloadBySystem(final String url, String contentDisposition, String mimeType) {
        LogUtil.d(TAG, "下载URL：" + url);

        // URLUtil builds the name from the content disposition, the URL's last path segment and
        // the MIME type. For example, a last segment of "report" with type "application/pdf" and
        // no disposition gives "report.pdf".
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // Files go to this app's own Downloads folder on external storage.
        String downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();

        // The request tag "downloadFile" is the same tag given to the loading dialog in onStart.
        AsyncHttpUtil.downloadFile().url(url).tag("downloadFile")
                .fileDir(downloadDir)
                .fileName(fileName)
                .mainThread(true)
                .build().request(new DownloadRequestCallable() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // The toast is skipped once the activity is finishing or destroyed. If the page
                // itself was the download link, the activity finishes because there is nothing
                // left to show.
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.toast(WebActivity.this, "下载失败：" + errorMsg);
                }
                LoadingProgressDialog.stopLoading();
                if (TextUtils.equals(downloadUrl, WebActivity.this.url)) {
                    finish();
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                LoadingProgressDialog.stopLoading();
                // The local path is rebuilt from the same folder and name handed to the request,
                // joined with the platform separator.
                onFileDownloadCompleted(downloadDir + File.separator + fileName);
            }

            @Override
            public void onStart() {
                super.onStart();
                ToastUtil.toast(WebActivity.this, "开始下载：" + fileName);
                // The loading dialog stays up until onFailed, onSuccess or onFinish stops it; each
                // of them calls stopLoading, so whichever arrives first closes it.
                LoadingProgressDialog.showLoading(WebActivity.this, "下载中...", "downloadFile");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    private void onFileDownloadCompleted(String fileLocalUri) {
        LogUtil.d(TAG, "下载URI=" + fileLocalUri);
        if (!TextUtils.isEmpty(fileLocalUri)) {
            File file = new File(fileLocalUri);
            // A file that exists goes on to openFile, whose finally block closes a download-link
            // page; the early return keeps this method from finishing a second time.
            if (file.exists()) {
                ToastUtil.toast(this, String.format(Locale.CHINA, "%s下载成功", file.getName()));
                openFile(file);
                return;
            } else {
                ToastUtil.toast(this, String.format(Locale.CHINA, "%s不存在", file.getName()));
            }
        }
        // 页面本身就是下载链接时，下载结束后关闭页面
        if (TextUtils.equals(downloadUrl, url)) {
            finish();
        }
    }

    private void openFile(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android N on, the content URI needs a read grant for the viewer app; NEW_TASK
            // starts the viewer in its own task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(getFileUri(file), FileUtil.getMIMEType(file));
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.toast(this, "打开文件失败");
        } finally {
            // Runs whether or not the viewer opened, so a page that was itself the download link
            // always closes here.
            if (TextUtils.equals(downloadUrl, url)) {
                finish();
            }
        }
    }

    private Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must equal the FileProvider declared for this package, e.g.
            // "com.alvoria.phone.fileProvider".
            return FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    @OnClick(R.id.load_error_reload)
    public void errorReload() {
        // The overlay is hidden before reloading; if the reload fails again in the main frame,
        // onReceivedError shows it again.
        loadErrorViews.setVisibility(View.GONE);
        webView.reload();
    }

    @OnClick(R.id.load_error_back)
    public void errorBack() {
        loadErrorViews.setVisibility(View.GONE);
        // Mirrors the toolbar back button: step back in history when possible, otherwise leave the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

}
