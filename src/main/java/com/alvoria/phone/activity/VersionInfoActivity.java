/*
 * Shows the app's version screen: either a newer release described by an UpdateInfo passed in the
 * intent, or the installed version with a button that asks the server for one. Once update info is
 * present it drives both the screen text and the button, which then downloads the package inside a
 * non-cancelable progress dialog fed by AppDownloadManager. The manager is created in initData and
 * follows the activity's resume and pause. Separately, initView asks the server for the agreements
 * and renders the active ones as clickable links that open AgreementDetailActivity.
 */
package com.alvoria.phone.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.model.Result;
import api.model.UpdateInfo;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Agreement;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.AppDownloadManager;
import api.util.DeviceUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UpdateUtil;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfoActivity extends BaseHeadActivity {

    private static final String TAG = "VersionInfoActivity";

    @BindView(R.id.tv_version)
    TextView tvAppVersion;

    @BindView(R.id.tv_changelog)
    WebView  tvChangeLog;

    @BindView(R.id.btn_check_update)
    Button btnCheckUpdate;

    @BindView(R.id.tv_agreements)
    TextView tvAgreements;

    /**
     * Set either from the intent extra or by a successful server check; while it is non-null the
     * button downloads instead of checking.
     */
    private UpdateInfo       updateInfo;
    private AppDownloadManager mDownloadManager;
    /**
     * Built on the first download request and reused afterwards, so its progress listener is
     * registered only once.
     */
    private NormalDialog       updateDialog;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_version_info;
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.version_info));

        queryDoneAgreement();
    }

    @Override
    public void initData() {
        mDownloadManager = new AppDownloadManager(this);

        // Null when the activity is started without an "UpdateInfo" extra; initUpdateInfo then
        // falls back to showing the installed version.
        updateInfo = getIntent().getParcelableExtra("UpdateInfo");
        initUpdateInfo();
    }

    @OnClick(R.id.btn_check_update)
    public void checkUpdateClick() {
        // With update info present, initUpdateInfo has labelled the button to-update, so a click
        // starts the download; otherwise it runs a fresh server check.
        if (updateInfo != null) {
            showUpdateDialogAndDownload(updateInfo.getData().getDownload());
        } else {
            checkUpdate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded so these lifecycle callbacks do nothing while the manager is unset.
        if (mDownloadManager != null) {
            mDownloadManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDownloadManager != null) {
            mDownloadManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
    }

    /**
     * 设置升级信息
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initUpdateInfo() {
        // Both the wrapper and its data are required; if either is missing, the else branch shows
        // the installed version and a check-for-update label.
        if (updateInfo != null && updateInfo.getData() != null) {
            // 最新版本升级信息
            tvAppVersion.setText(
                    String.format(getString(R.string.version_code), updateInfo.getData().getVersion()));

            List<String> log = updateInfo.getData().getString();

            // With no changelog entries the WebView is left untouched.
            if (log != null && log.size() > 0) {
                WebSettings settings = tvChangeLog.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportZoom(false);
                settings.setBuiltInZoomControls(false);
                settings.setDisplayZoomControls(false);

                // Entries are joined as HTML; a break follows every entry when there are two or
                // more, so ["a", "b"] becomes "a<br>b<br>", while a single entry gets no break.
                StringBuilder br = new StringBuilder();
                for (String info : log) {
                    br.append(info);
                    if (log.size() > 1) {
                        br.append("<br>");
                    }
                }
                // A null base URL makes the string load as inline HTML decoded as UTF-8.
                tvChangeLog.loadDataWithBaseURL(null, br.toString(), "text/html", "utf-8", null);
            }

            btnCheckUpdate.setText(R.string.to_update);
        } else {
            // 当前app版本号
            tvAppVersion.setText(UpdateUtil.getAppVersion(this));
            btnCheckUpdate.setText(R.string.check_for_update);
        }
    }

    // 检查升级
    private void checkUpdate() {
        // The replace binds to the literal path before concatenation, giving the ECM base URL
        // followed by "/ecm/terminal/version?type=ANDROID".
        String url = Config.getEcmUrl() + "/ecm/terminal/version?type={TYPE}".replace("{TYPE}", "ANDROID");
        AsyncHttpUtil.get().url(url).responseClazz(UpdateInfo.class)
                .responseInterceptor(new GsonResponseInterceptor<UpdateInfo>()).mainThread(true).build()
                .request(new JsonRequestCallable<UpdateInfo>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(VersionInfoActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(UpdateInfo responseInfo) {
                        if (responseInfo == null) {
                            ToastUtil.toast(VersionInfoActivity.this, getString(R.string.latest_version_already));
                        } else if ("300".equals(responseInfo.getCode()) && responseInfo.getData() != null) {

                            // Only a response with code "300" and data reaches this check, which
                            // compares the server's version code against the installed app.
                            boolean needUpdate = UpdateUtil.needUpdate(VersionInfoActivity.this,
                                    responseInfo.getData().getCode());

                            if (needUpdate) {
                                // Storing the response and re-rendering turns the button into a
                                // download button for the next click.
                                updateInfo = responseInfo;
                                initUpdateInfo();
                            } else {
                                // 已经是最新版本
                                ToastUtil.toast(VersionInfoActivity.this, getString(R.string.latest_version_already));
                            }
                        } else {
                            // Any other code or missing data shows the server's own message.
                            ToastUtil.toast(VersionInfoActivity.this, responseInfo.getMessage());
                        }
                    }
                });
    }

    // 弹框显示升级下载进度并开始下载
    private void showUpdateDialogAndDownload(String url) {
        // The first call inflates the dialog layout, builds the dialog and hooks the progress
        // listener; later calls only re-show the existing dialog.
        if (updateDialog == null) {
            View updateView = LayoutInflater.from(this).inflate(R.layout.dialog_app_update,
                    null);
            WebView tvUpdateLog = updateView.findViewById(R.id.tv_changelog);
            TextView tvUpdateVer = updateView.findViewById(R.id.tv_update_version);
            LinearLayout llProgress = updateView.findViewById(R.id.ll_download);
            final ProgressBar pbDownload = updateView.findViewById(R.id.pb_download);

            updateDialog = new NormalDialog(this).setTitle(getString(R.string.title_app_update))
                    .setContent(updateView).setNoOnclickListener(getString(R.string.update_remind_me),
                            (v, dialog) -> dialog.dismiss());

            // Progress arrives as byte counts: current 512 of total 2048 gives (512 / 2048) * 100
            // = 25 percent, posted to the bar's thread; a total of 0 is ignored, and current equal
            // to total closes the dialog.
            mDownloadManager.setUpdateListener((current, total) -> {
                if (total != 0) {
                    if (current != total) {
                        int percent = (int) ((current * 1.0 / (total * 1.0)) * 100);
                        pbDownload.post(() -> pbDownload.setProgress(percent));
                    } else {
                        updateDialog.dismiss();
                    }
                }
            });

            // Back presses and outside touches cannot close it, so it closes through the
            // completion branch above or through code.
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            updateDialog.show();
            updateDialog.hideBottomButton();
            // The shared update layout is used here only for its progress section, so the version
            // and changelog views are hidden.
            tvUpdateVer.setVisibility(View.GONE);
            tvUpdateLog.setVisibility(View.GONE);
            llProgress.setVisibility(View.VISIBLE);

        } else {
            if (!updateDialog.isShowing()) {
                updateDialog.show();
            }
        }

        // With an empty URL the dialog is still shown but only a toast follows, and no download
        // starts.
        if (TextUtils.isEmpty(url)) {
            ToastUtil.toast(this, "下载地址错误");
        } else {
            // Looked up through the dialog on every call because the progress bar from the
            // first-build branch is a local that does not exist on later calls.
            final ProgressBar pbDownload = updateDialog.findViewById(R.id.pb_download);
            UpdateUtil.downloadApk(updateInfo.getData().getDownload(), pbDownload, this,
                    mDownloadManager);
        }
    }

    private void queryDoneAgreement() {
        // Request body identifying this device and the stored user.
        JSONObject object = new JSONObject();
        try {
            object.put("deviceString", DeviceUtil.generateUniqueDeviceIdCustom(this));
            // With no stored user, org.json's put with a null value removes the key, so the body
            // then carries only deviceString.
            object.put("userId", SpfUtils.getString("sp_auth_user", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.getEcmUrl() + "/ecm/agreement/getDoneAgreement";
        AsyncHttpUtil.postJson().url(url).reqObj(object.toString()).mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<Result<List<Agreement>>>())
                .responseType(new TypeToken<Result<List<Agreement>>>() {
                }.getType()).build()
                .request(new JsonRequestCallable<Result<List<Agreement>>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e(TAG, "获取协议与政策失败：" + errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<List<Agreement>> responseInfo) {
                        // A null or empty list leaves the agreements view's visibility unchanged.
                        if (responseInfo.getData() != null && responseInfo.getData().size() > 0) {
                            if (hasActiveAgreement(responseInfo.getData())) {
                                tvAgreements.setVisibility(View.VISIBLE);
                                showAgreement(responseInfo.getData());
                            } else {
                                tvAgreements.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Builds the link text first and then lays spans over it, so both loops must skip exactly the
     * same agreements for the offsets to line up.
     */
    private void showAgreement(List<Agreement> agreements) {
        StringBuilder builder = new StringBuilder();
        for (Agreement agreement : agreements) {
            if (agreement.getIsActive() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("|");
            }
            // The opening and closing brackets are the two extra characters counted when each
            // span's end is computed.
            builder.append("\u300a");
            builder.append(agreement.getAgreementType());
            builder.append("\u300b");
        }
        SpannableStringBuilder styledText = new SpannableStringBuilder(builder);

        // Tracks where the current agreement's bracketed title starts in the built text.
        int position = 0;
        for (Agreement agreement : agreements) {
            // 未启用的协议不在文本中，跳过以保持位置对齐
            if (agreement.getIsActive() == 0) {
                continue;
            }
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //跳转页面
                    Intent intent = new Intent(VersionInfoActivity.this, AgreementDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("AGREEMENT", agreement);
                    startActivity(intent);
                }
            };
            int start = position;
            // For active types "A" and "BC" the text is 《A》|《BC》: the first span covers 0 to 3,
            // position becomes 4, and the second covers 4 to 8.
            int end = position + agreement.getAgreementType().length() + 2;
            styledText.setSpan(clickableSpan, start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#3E90F1")),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The extra 1 steps over the "|" separator.
            position = end + 1;
        }

        if (tvAgreements != null) {
            // LinkMovementMethod is what lets the clickable spans receive taps.
            tvAgreements.setMovementMethod(LinkMovementMethod.getInstance());
            tvAgreements.setText(styledText);
        }

    }

    /**
     * Returns true at the first agreement whose flag is exactly 1; a null or empty list gives
     * false, while showAgreement leaves out only agreements whose flag is 0.
     */
    private boolean hasActiveAgreement(List<Agreement> agreements) {
        if (agreements == null) {
            return false;
        }
        for (Agreement agreement : agreements) {
            if (agreement.getIsActive() == 1) {
                return true;
            }
        }
        return false;
    }
}
