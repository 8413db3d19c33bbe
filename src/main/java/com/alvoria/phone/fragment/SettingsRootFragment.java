/*
 * Runs the settings screen. It shows the current language and the debug-log and watermark
 * switches, saves switch changes under SpfUtils keys, and swaps sub-fragments into
 * fl_settings_container when the language or server rows are clicked. The log row opens a dialog
 * of LogManager's files. The ticked files are zipped on a single worker thread, the zip is
 * uploaded with two headers built from one random value, and the zip is then deleted. UpdateInfo
 * arrives as a sticky EventBus event: it sets the version label and is kept for the version
 * screen. Below SDK 21, enabling file logging and listing logs first need the storage permissions.
 */
package com.alvoria.phone.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.UpdateInfo;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import cm.rtc.FastPermissions;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.VersionInfoActivity;
import com.alvoria.phone.adapter.LogListAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.LogFileInfo;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.FileCompressUtil;
import com.alvoria.phone.utils.LanguageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UpdateUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.UploadRequestCallable;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.CryptoUtil;
import com.mideto.base.util.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

@BindEventBus
public class SettingsRootFragment extends BaseFragment {

    private static final String TAG = SettingsRootFragment.class.getSimpleName();

    /**
     * Asked for only when SDK_INT is below 21, before file logging is enabled or the log list
     * dialog is shown.
     */
    private final String[] perms = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    @BindView(R.id.tv_lang_selected)
    TextView langSelected;
    @BindView(R.id.tv_isp)
    TextView tvIsp;
    @BindView(R.id.sc_debug)
    SwitchCompat scDebug;
    @BindView(R.id.sc_username_watermark)
    SwitchCompat scUsernameWatermark;
    @BindView(R.id.tv_app_version)
    TextView tvAppVersion;
    @BindView(R.id.cl_version)
    ConstraintLayout clVersion;
    /**
     * Holds the most recent UpdateInfo whose code UpdateUtil judged newer than the installed app.
     * It stays null until such an event arrives, and it is passed to VersionInfoActivity whether
     * or not it is set.
     */
    private UpdateInfo updateInfo;
    /**
     * A single worker thread runs the zip jobs one after another, so two quick confirm taps queue
     * their jobs rather than running them side by side.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    @Override
    public void initData() {

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_settings_root;
    }

    @Override
    public void initView() {
        // The version row is hidden when the "register_user" argument is true. Absent arguments
        // count as false, so the row shows.
        clVersion.setVisibility(isRegisterUser() ? View.GONE : View.VISIBLE);
        langSelected.setText(LanguageUtil.getAppLocale(mActivity).getDisplayName());
        // An unset preference reads as true, so the switch starts checked. Only the switch state
        // is restored here; LogManager itself is not called.
        scDebug.setChecked(SpfUtils.getBoolean("sp_debug", true));
        scUsernameWatermark
                .setChecked(SpfUtils.getBoolean("sp_enable_username_watermark", false));
    }

    /**
     * Fragment arguments are optional. Without them, or without the key, the result is false.
     */
    private boolean isRegisterUser() {
        return getArguments() != null && getArguments().getBoolean("register_user", false);
    }

    @OnClick(R.id.cl_multi_lang)
    public void openMultiLangSetting() {
        switchFragment(new MultiLangFragment(), R.id.fl_settings_container);
    }

    @OnClick(R.id.cl_server)
    public void openServerSetting() {
        switchFragment(new ServerSettingFragment(), R.id.fl_settings_container);
    }

    @OnCheckedChanged(R.id.sc_debug)
    public void openWriteLog2File(CompoundButton v, boolean checked) {
        // The bound checked-change listener also fires for setChecked in initView. Ignoring
        // changes the user did not press keeps that restore from rewriting the preference or
        // toggling LogManager.
        if (!v.isPressed()) {
            return;
        }
        if (checked) {
            // From API 21 logging is enabled at once. Below it, the preference and LogManager
            // change only after every permission in perms is granted.
            if (Build.VERSION.SDK_INT >= 21) {
                LogManager.writeFile(true);
                SpfUtils.putBoolean("sp_debug", true);
            } else {
                new FastPermissions(this)
                        .need(perms)
                        .subscribe(new FastPermissions.Subscribe() {
                            @Override
                            public void onResult(
                                    int requestCode, boolean grantedAll,
                                    String[] deniedPermissions) {
                                // If any permission is denied, nothing is written, so the stored
                                // value and logging stay as they were even though the switch now
                                // shows checked.
                                if (grantedAll) {
                                    LogManager.writeFile(true);
                                    SpfUtils.putBoolean("sp_debug", true);
                                }
                            }
                        })
                        .showDialog(true)
                        .request(0);
            }

        } else {
            // Turning logging off needs no permission on any SDK level.
            LogManager.writeFile(false);
            SpfUtils.putBoolean("sp_debug", false);
        }
    }

    @OnClick(R.id.cl_log)
    public void onLogUploadClick() {
        // Uses the same SDK 21 split as the debug switch. A denied request below 21 simply shows
        // no dialog.
        if (Build.VERSION.SDK_INT >= 21) {
            showLogListDialog();
        } else {
            new FastPermissions(this)
                    .need(perms)
                    .subscribe(new FastPermissions.Subscribe() {
                        @Override
                        public void onResult(
                                int requestCode, boolean grantedAll,
                                String[] deniedPermissions) {
                            if (grantedAll) {
                                showLogListDialog();
                            }
                        }
                    })
                    .showDialog(true)
                    .request(0);
        }

    }


    @OnCheckedChanged(R.id.sc_username_watermark)
    public void enableUsernameWatermark(CompoundButton v, boolean checked) {
        // This handler has no isPressed check, so the setChecked call in initView also lands here
        // and writes back the value it just read.
        SpfUtils.putBoolean("sp_enable_username_watermark", checked);
    }

    @OnClick(R.id.cl_version)
    public void openVersionInfo() {
        Intent versionIntent = new Intent(getContext(), VersionInfoActivity.class);
        // If no newer version has been seen, updateInfo is null and the extra is put as null.
        versionIntent.putExtra("UpdateInfo", updateInfo);
        startActivity(versionIntent);
    }

    /**
     * Sticky delivery hands over the last UpdateInfo posted even before this fragment subscribed.
     * MAIN mode runs it on the UI thread, so tvAppVersion is set directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveUpdateInfo(final UpdateInfo updateInfo) {

        // Only a newer code is stored. The else branch changes just the label and leaves any
        // earlier stored updateInfo as it was.
        if (UpdateUtil.needUpdate(getContext(), updateInfo.getData().getCode())) {
            this.updateInfo = updateInfo;
            tvAppVersion.setText("有新版本！");
        } else {
            tvAppVersion.setText("已是最新版本");
        }
    }

    private void showLogListDialog() {
        // Local to this call, so every opened dialog starts with an empty selection. Both the item
        // listener and the confirm listener share it.
        List<LogFileInfo> selectedFiles = new ArrayList<>();

        new NormalDialog(mActivity)
                .setTitle(getStringSafe(R.string.log_upload))
                .setContent(R.layout.dialog_log_upload)
                //取消dialog内容区域宽度的限制
                .setLimitWidth(false)
                .setOnCreateListener(new NormalDialog.OnCreateListener() {
                    @Override
                    public void onCreate(View contentView, Dialog dialog) {
                        MRecyclerView recyclerView = dialog.findViewById(R.id.rv_log_list);
                        recyclerView.setRefresh(false);
                        // The file list is read once when the dialog's content is created, so
                        // files written later don't appear until it is reopened.
                        List<File> logFiles = LogManager.getLogFiles();

                        // Each File is wrapped with its name, its length in bytes, its
                        // last-modified time as a Date and the File itself, kept for zipping
                        // later.
                        List<LogFileInfo> fileInfos = new ArrayList<>(logFiles.size());
                        for (File logFile : logFiles) {
                            LogFileInfo logFileInfo = new LogFileInfo();
                            logFileInfo.setFileName(logFile.getName());
                            logFileInfo.setFileSize(logFile.length());
                            logFileInfo.setLastModifyTime(new Date(logFile.lastModified()));
                            logFileInfo.setFile(logFile);
                            fileInfos.add(logFileInfo);
                        }
                        LogListAdapter adapter = new LogListAdapter(fileInfos);

                        adapter.setOnItemClickListener(new MAdapter.OnItemEventListener<LogFileInfo>() {
                            @Override
                            public void onItemClick(View v, LogFileInfo data, int pos) {
                                // Tapping flips the item's flag and redraws only that row through
                                // the "select" payload. The list add and remove follow the flag,
                                // so a second tap takes the item back out.
                                boolean selected = !data.isSelected();
                                data.setSelected(selected);

                                adapter.updateOne(data, "select");
                                if (selected) {
                                    selectedFiles.add(data);
                                } else {
                                    selectedFiles.remove(data);
                                }
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(
                                SettingsRootFragment.this.mActivity);
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(layoutManager);

                    }
                })
                .setYesOnclickListener(getStringSafe(R.string.confirm),
                        new NormalDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick(View contentView, Dialog dialog) {
                                // An empty selection leaves the dialog open with a toast, and no
                                // zip job starts.
                                if (selectedFiles.isEmpty()) {
                                    ToastUtil.toast(mActivity, "请至少选择一个日志文件");
                                    return;
                                }

                                // The dialog stays open while the job runs on the executor. It is
                                // dismissed only after an upload the server accepts.
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The selection is turned into File objects when the job
                                        // runs, not when confirm was tapped.
                                        List<File> fileList = new ArrayList<>();
                                        for (LogFileInfo selectedFile : selectedFiles) {
                                            fileList.add(selectedFile.getFile());
                                        }
                                        // LogUtil supplies the zip path. The same File object is
                                        // later deleted on failure, on cancel and after the
                                        // upload.
                                        String logZipFilePath = LogUtil.generateLogOutputZipFilePath();
                                        File logZipFile = new File(logZipFilePath);
                                        FileCompressUtil.zipFiles(fileList, logZipFile,
                                                new FileCompressUtil.FileExpressListener() {
                                                    @Override
                                                    public void onStart() {
                                                        LogUtil.d(TAG, "压缩开始");
                                                        // Listener callbacks can come from the worker
                                                        // thread, so the loading dialog is shown through
                                                        // runOnUiThread.
                                                        runOnUiThread(() -> {
                                                            LoadingProgressDialog.showLoading(
                                                                    mActivity, "压缩中");
                                                        });
                                                    }

                                                    @Override
                                                    public void onFailed(int errorCode,
                                                                         String errMsg) {
                                                        LogUtil.e(TAG, "压缩失败：" + errMsg);
                                                        runOnUiThread(() -> {
                                                            LoadingProgressDialog.stopLoading();
                                                        });
                                                        ToastUtil.toast(mActivity,
                                                                "压缩失败：" + errMsg);
                                                        // A partly written zip is removed so that a failed
                                                        // attempt leaves no file behind.
                                                        if (logZipFile.exists()) {
                                                            logZipFile.delete();
                                                            LogUtil.d(TAG, "压缩失败，删除压缩文件");
                                                        }
                                                    }

                                                    @Override
                                                    public void onSucceed() {
                                                        LogUtil.d(TAG, "压缩成功");

                                                        // A fresh random UUID is made for each upload. The
                                                        // "sign" header carries its MD5 and the "code"
                                                        // header carries CryptoUtil.encrypt of the same
                                                        // string, so the two headers come from one value.
                                                        String orgRandom = UUID.randomUUID()
                                                                .toString();
                                                        // The zip goes up as multipart field "file" to the
                                                        // ECM base URL plus /ecm/terminalLog/upload. With
                                                        // mainThread(true) set, the callbacks below touch
                                                        // dialogs and toasts without runOnUiThread. The
                                                        // "uploadLog" tag is the same string given to the
                                                        // loading dialog.
                                                        AsyncHttpUtil
                                                                .uploadFile()
                                                                .tag("uploadLog")
                                                                .mainThread(true)
                                                                .addHeaderParam("sign",
                                                                        MD5Util.md5(orgRandom))
                                                                .addHeaderParam("code",
                                                                        CryptoUtil.encrypt(
                                                                                orgRandom))
                                                                .addFile("file", logZipFile)
                                                                .url(Config.getEcmUrl() +
                                                                        "/ecm/terminalLog/upload")
                                                                .build()
                                                                .request(
                                                                        new UploadRequestCallable() {
                                                                            @Override
                                                                            public void onStart() {
                                                                                super.onStart();
                                                                                LogUtil.d(TAG,
                                                                                        "上传开始");
                                                                                // The loading dialog gets the request's tag and a
                                                                                // dismiss callback. If the user cancels it, the zip
                                                                                // is deleted right away.
                                                                                LoadingProgressDialog
                                                                                        .showLoading(
                                                                                                mActivity,
                                                                                                "上传中",
                                                                                                "uploadLog",
                                                                                                dialogInterface -> {
                                                                                                    if (logZipFile.exists()) {
                                                                                                        boolean result = logZipFile.delete();
                                                                                                        LogUtil.d("devtag",
                                                                                                                "取消上传，删除日志压缩文件：" + result);
                                                                                                    }
                                                                                                });
                                                                            }

                                                                            @Override
                                                                            public void onSuccess(
                                                                                    String response) {
                                                                                LogUtil.d(TAG,
                                                                                        "上传成功：" + response);
                                                                                try {
                                                                                    JSONObject json = new JSONObject(
                                                                                            response);
                                                                                    // Only a JSON body whose "result" is "SUCCESS"
                                                                                    // closes the log dialog. Any other result toasts the
                                                                                    // body's "message" and leaves the dialog open for a
                                                                                    // retry.
                                                                                    if ("SUCCESS".equals(
                                                                                            json.optString(
                                                                                                    "result"))) {
                                                                                        ToastUtil.toast(
                                                                                                mActivity,
                                                                                                "上传成功");
                                                                                        dialog.dismiss();
                                                                                    } else {
                                                                                        ToastUtil.toast(
                                                                                                mActivity,
                                                                                                "上传失败：" +
                                                                                                        json.optString(
                                                                                                                "message"));
                                                                                    }
                                                                                } catch (
                                                                                        JSONException e) {
                                                                                    // A body that is not valid JSON is reported as a
                                                                                    // failed upload with the parser's message.
                                                                                    e.printStackTrace();
                                                                                    ToastUtil.toast(
                                                                                            mActivity,
                                                                                            "上传失败：" +
                                                                                                    e.getLocalizedMessage());
                                                                                }

                                                                            }

                                                                            @Override
                                                                            public void onFailed(
                                                                                    int errorCode,
                                                                                    String errorMsg) {
                                                                                // A transport or HTTP failure is only logged and
                                                                                // toasted. Cleanup is left to onFinish.
                                                                                LogUtil.e(TAG,
                                                                                        "上传失败：" +
                                                                                                errorMsg);
                                                                                ToastUtil.toast(
                                                                                        mActivity,
                                                                                        "上传失败：" +
                                                                                                errorMsg);
                                                                            }

                                                                            @Override
                                                                            public void onFinish() {
                                                                                super.onFinish();
                                                                                LogUtil.d(TAG,
                                                                                        "上传完成");
                                                                                // Stopping the loading dialog and deleting the zip
                                                                                // here lets each later attempt build a new zip.
                                                                                LoadingProgressDialog
                                                                                        .stopLoading();
                                                                                if (logZipFile.exists()) {
                                                                                    boolean result = logZipFile.delete();
                                                                                    LogUtil.d(TAG,
                                                                                            "上传完成，删除日志压缩文件：" +
                                                                                                    result);
                                                                                }
                                                                            }
                                                                        });
                                                    }
                                                });
                                    }
                                });
                            }
                        })
                .setNoOnclickListener(getStringSafe(R.string.cancel),
                        new NormalDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick(View contentView, Dialog dialog) {
                                // Cancel only dismisses. The selection is dropped along with this
                                // call's local list.
                                dialog.dismiss();
                            }
                        })
                .show();
    }
}
