/*
 * Screen for joining a meeting from a typed number or link, a scanned QR code, or a browser deep
 * link, sending each input down its own path: live and check-in links open other screens, and
 * meeting numbers and links are subscribed to through EcmClient. The join button stays disabled
 * until EcmClient reports a connection; onEcmStatus and onResume drive that state. After
 * joinMeeting sets manualJoin, the answer arrives in onSubscribeMessage, which checks login rules,
 * then the PIN through handleConfPassword and checkPassword, and finally opens ConfInfoActivity or
 * places a direct call. The fields confId, password, confInfo and manualJoin are shared state
 * between these callbacks and must be set before the callback that reads them runs.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import cm.CallManager;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.model.call.CallData;
import cm.model.call.CallMedia;
import cm.model.call.OneCall;
import cm.rtc.FastPermissions;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.EcmConnectionState;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.BindEventBus;
import api.util.DeviceUtil;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.InputMethodUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NetworkUtil;
import com.alvoria.phone.utils.RelayTaskHandler;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.loadingbutton.LoadingButton;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.MD5Util;
import com.google.gson.reflect.TypeToken;

import ecm.EcmClient;
import ecm.model.ConfInfo;
import ecm.model.SubscribeMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers the activity with the event bus, which is how onEcmStatus receives EcmConnectionState
 * events.
 */
@BindEventBus
public class ManualJoinActivity extends BaseHeadActivity {
    private static final String TAG = "ManualJoinActivity";
    @BindView(R.id.et_meeting_url)
    EditText etMeetingUrl;
    @BindView(R.id.switch_auto_video)
    SwitchCompat swAutoVideo;
    @BindView(R.id.switch_auto_audio)
    SwitchCompat swAutoAudio;
    @BindView(R.id.btn_join)
    LoadingButton btnJoin;
    @BindView(R.id.tv_error_code)
    TextView tvErrorCode;

    private NormalDialog passwordDialog;
    private BottomDialog scannerDialog;
    /**
     * Request code for ScannerJoinActivity; onActivityResult reads its SCAN_RESULT extra.
     */
    private static final int SCANNER_BY_CAMERA = 1;
    /**
     * Request code for the gallery picker; the chosen image is decoded for a QR code in
     * onActivityResult.
     */
    private static final int SELECT_PIC_BY_PICK_PHOTO = 0;
    /**
     * Last conference info received by onSubscribeMessage; checkPassword and the login dialog read
     * it later, so it must be set first.
     */
    private ConfInfo confInfo;
    /**
     * Plain-text meeting password, taken from a link's pwd parameter or the password dialog;
     * joinMeeting resets it to empty before each attempt.
     */
    private String password;
    /**
     * Gate for onSubscribeMessage: only true between a join started here and the next onResume, so
     * subscription messages from elsewhere are ignored.
     */
    private boolean manualJoin;
    /**
     * Request code passed to FastPermissions; makeCMCall only proceeds when the result carries
     * this code.
     */
    private static final int REQUEST_CODE_MEDIA = 2;

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.join_join_meeting));
        setTitleRight(R.drawable.ic_scan);
        String url = getIntent().getStringExtra("ulink_join_url");
        if (!TextUtils.isEmpty(url)) {
            etMeetingUrl.setText(url);
        }
        // The button starts in its loading state and is only completed and enabled once
        // onEcmStatus or onResume sees a connected EcmClient.
        btnJoin.start();
        btnJoin.setOnClickListener(view -> {
            joinMeeting();
        });

        // Registered users are assumed to have a running client, so only the current state is
        // mirrored; other entries start MeetingService to get a connection.
        boolean register = getIntent().getBooleanExtra("register_user", false);
        if (register) {
            initEcmStatus();
        } else {
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                // For deep links the service is started only when not connected; a stored terminal
                // name reuses the stored credentials, otherwise a device-based temporary name
                // without credentials is used.
                if (!EcmClient.instance().isConnected()) {
                    Intent intent = new Intent(this, MeetingService.class);
                    String name = SpfUtils.getString("sp_ecm_terminal_name", "");
                    String user = SpfUtils.getString("sp_auth_user", "");
                    String password = SpfUtils.getString("sp_auth_pwd", "");
                    if (TextUtils.isEmpty(name)) {
                        intent.putExtra("TerminalName", DeviceUtil.generateUniqueDeviceId(this) + "-" + "androidtemp");
                    } else {
                        intent.putExtra("TerminalName", name);
                        intent.putExtra("AuthUser", user);
                        intent.putExtra("AuthPwd", password);
                    }
                    startServiceSafely(intent);
                }
            } else {
                // Plain launches by an unregistered user always start the service under the
                // temporary device-based terminal name.
                Intent intent = new Intent(this, MeetingService.class);
                intent.putExtra("TerminalName", DeviceUtil.generateUniqueDeviceId(this) + "-" + "androidtemp");
                startServiceSafely(intent);

            }
        }

        if (getIntent().getBooleanExtra("open_scanner", false)) {
            showScannerDialog();
        }
        boolean audioCheck = SpfUtils.getBoolean("sp_audio_default", false);
        swAutoAudio.setChecked(audioCheck);
        boolean videoCheck = SpfUtils.getBoolean("sp_video_default", false);
        swAutoVideo.setChecked(videoCheck);

        // The deep-link URL must be written into the field before checkIsLiveUrl reads it, so a
        // live or check-in link from the browser is handled as soon as the screen opens.
        loadDataFromExploreUser();
        checkIsLiveUrl();
    }

    /**
     * Turns the current client state into the same event onEcmStatus handles, 200 for connected
     * and 401 for disconnected; when neither applies the button stays in its loading state.
     */
    private void initEcmStatus() {
        if (EcmClient.instance().isConnected()) {
            onEcmStatus(new EcmConnectionState(200, "连接成功"));
        } else if (EcmClient.instance().isDisconnected()) {
            onEcmStatus(new EcmConnectionState(401, "断开连接"));
        }
    }

    /**
     * From API 26 a service started from the background must be started as a foreground service,
     * so the call is chosen by SDK level.
     */
    private void startServiceSafely(Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Runs once on open against the prefilled text: a check-in link asks for confirmation, and any
     * other live link goes straight to the live screen using its confId and user parameters.
     */
    private void checkIsLiveUrl() {
        String url = etMeetingUrl.getText().toString();
        if (isCheckInUrl(url)) {
            showCheckInDialog(url);
        } else if (isLiveUrl(url)) {
            // 链接中提取confId、user
            Map<String, String> param = getQueryMap(url);
            String confId = param.get("confId");
            String user = param.get("user");
            LogUtil.d(TAG, "链接中提取出的confId=" + confId + ", user=" + user);
            openLiveActivity(confId, user);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the gate here means subscription messages arriving after returning from another
        // screen cannot start a second join.
        manualJoin = false;
        // Re-syncs the button for deep-link launches in case the client connected while the screen
        // was not showing.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (EcmClient.instance().isConnected()) {
                btnJoin.setEnabled(true);
                btnJoin.complete(true);
                tvErrorCode.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        showScannerDialog();
    }

    /**
     * Continues a join started by joinMeeting or the periodic lookup; only "conf" messages are
     * used.
     */
    @Override
    public void onSubscribeMessage(SubscribeMessage message) {
        super.onSubscribeMessage(message);
        if (!manualJoin) {
            return;
        }

        if (!"conf".equals(message.getType())) {
            return;
        }

        if (message.getInfo() instanceof ConfInfo) {
            confInfo = (ConfInfo) message.getInfo();
            // An info object without an id, or no info at all, is treated as a plain room number,
            // which is called directly using the number stored by addConfSub.
            if (TextUtils.isEmpty(confInfo.getId())) {
                // 呼叫会议室
                makeCMCall(confId);
                return;
            }

            // Conferences that need login or allow only named participants stop here for guests,
            // and the loading dialog is closed before the login prompt appears.
            if ((confInfo.isNeedLogin() || confInfo.isDesignatedParticipants()) && !UserUtil.isRegisterUser()) {
                LoadingProgressDialog.stopLoading();
                showNeedLoginDialog();
                return;
            }
            // From here confId holds the conference id rather than the number typed, which
            // checkPassword uses in its request path.
            confId = confInfo.getId();
            handleConfPassword(confInfo);
        } else {
            if (message.getInfo() == null) {
                // 呼叫会议室
                makeCMCall(confId);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan or pick returns nothing, so only RESULT_OK results are handled.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
            Uri originalUri = data.getData();
            // A missing URI or one without an authority is ignored without a message.
            if (originalUri == null || TextUtils.isEmpty(originalUri.getAuthority())) {
                return;
            }
            String qrCode = ImageUtil.scanImage(this, originalUri);
            parseQrCode(qrCode);
        } else if (requestCode == SCANNER_BY_CAMERA) {
            String qrCode = data.getStringExtra("SCAN_RESULT");
            // An empty scan result falls back to the superclass handler and shows a scan-failed
            // toast.
            if (TextUtils.isEmpty(qrCode)) {
                super.onActivityResult(requestCode, resultCode, data);
                ToastUtil.toast(this, getString(R.string.scanner_failed));
            } else {
                LogUtil.d(TAG, "Scanned: " + qrCode);
                parseQrCode(qrCode);
            }
        }
    }

    /**
     * Builds the bottom sheet once and reuses it; each option closes it before starting the camera
     * scanner or the gallery picker.
     */
    private void showScannerDialog() {
        if (scannerDialog == null) {
            scannerDialog = new BottomDialog(this, R.layout.dialog_scanner);
            scannerDialog.setOnItemClickListener((v, position) -> {
                switch (v.getId()) {
                    case R.id.tv_camera_scanner:
                        scannerDialog.dismiss();
                        startZxingActivity();
                        break;
                    case R.id.tv_photo_scanner:
                        scannerDialog.dismiss();
                        pickPhoto();
                        break;
                    case R.id.tv_scanner_cancel:
                        scannerDialog.dismiss();
                        break;
                    default:
                        break;
                }
            });
        }
        scannerDialog.show();
    }

    private void startZxingActivity() {
        Intent checkIntent = new Intent(this, ScannerJoinActivity.class);
        startActivityForResult(checkIntent, SCANNER_BY_CAMERA);
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
    }

    /**
     * Sorts a scanned code by content; order matters because check-in links are also live links,
     * so the check-in test must run before the live one. URLs matching none of the special kinds
     * are copied into the input field for a normal join, and text that is not a URL only shows a
     * toast.
     */
    private void parseQrCode(String url) {
        if (isUrl(url)) {
            if (isSignInUrl(url)) {
                openSignInActivity(getQueryParamByKey(url, "redirect_uri"));
            } else if (isCheckInUrl(url)) {
                showCheckInDialog(url);
            } else if (isLiveUrl(url)) {
                String confId = getQueryParamByKey(url, "confId");
                String role = getQueryParamByKey(url, "role");
                LogUtil.d(TAG, "二维码中提取出的confId=" + confId + ", role=" + role);
                openLiveActivity(confId, role);
            } else if (isWeixinWorkUrl(url)) {
                openWeixinWorkUrl(url);
            } else {
                etMeetingUrl.setText(url);
            }
        } else {
            LogUtil.e(TAG, "不符合URL规则");
            ToastUtil.toast(this, getString(R.string.invalid_qrcode));
        }
    }

    /**
     * 判断是否是直播签到URL
     */
    private boolean isCheckInUrl(String url) {
        if (isLiveUrl(url)) {
            Map<String, String> param = getQueryMap(url);
            return param.containsKey("role");
        }

        return false;
    }

    /**
     * 判断是否是直播URL
     */
    private boolean isLiveUrl(String url) {
        // Matches any URL containing "live" anywhere, including in the host or path.
        return isUrl(url) && url.contains("live");
    }

    private boolean isSignInUrl(String url) {
        return isUrl(url) && url.contains("#wechat_redirect");
    }

    private boolean isWeixinWorkUrl(String url) {
        return isUrl(url) && url.contains("wwopen/sso");
    }

    private boolean isUrl(String urls) {
        Pattern pattern = Pattern.compile("^(https?|ftp|rtmp)://[^\\s/$.?#].[^\\s]*$");
        Matcher matcher = pattern.matcher(urls.trim());
        return matcher.matches();
    }

    /**
     * Builds a key-to-value map from the query string; an unparsable URL or one without a query
     * gives an empty map.
     */
    private Map<String, String> getQueryMap(String urlStr) {
        Map<String, String> param = new HashMap<>();
        URL url = null;
        try {
            // Replacing '#' keeps text after it inside the query instead of letting URL split it
            // off as the fragment, so parameters placed after a '#' can still be found.
            url = new URL(urlStr.replace('#', '\0'));
        } catch (MalformedURLException e) {
            return param;
        }
        if (TextUtils.isEmpty(url.getQuery())) {
            return param;
        }
        String[] params = url.getQuery().split("&");
        for (String p : params) {
            // Pairs without a value are dropped and only the text between the first and second '='
            // is kept: "a=b=c" gives a→b, and a repeated key keeps its last value.
            String[] parts = p.split("=");
            if (parts.length > 1) {
                param.put(parts[0], parts[1]);
            }
        }
        return param;
    }

    private String getQueryParamByKey(String urlStr, String key) {
        if (TextUtils.isEmpty(urlStr)) {
            return "";
        }
        URL url = null;
        try {
            url = new URL(urlStr.replace('#', '\0'));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
        if (TextUtils.isEmpty(url.getQuery())) {
            return "";
        }
        String[] params = url.getQuery().split("&");
        for (String s : params) {
            if (s.split("=").length > 1 && s.split("=")[0].equals(key)) {
                return s.split("=")[1];
            }
        }
        return "";
    }

    private void loadDataFromExploreUser() {
        // 从浏览器进入
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // Browser links carry the join URL Base64-encoded in the "emeeing_joinurl" parameter;
            // a decode that yields no bytes is rejected with a toast and the field is left
            // unchanged.
            Uri uri = getIntent().getData();
            LogUtil.d(TAG, "浏览器传过来的uri：" + uri);
            if (uri != null) {
                String encode = uri.getQueryParameter("emeeing_joinurl");
                byte[] urlBuf = Base64Util.decode(encode);
                if (urlBuf.length == 0) {
                    ToastUtil.toast(this, "链接非法");
                    return;
                }
                String url = new String(urlBuf);
                etMeetingUrl.setText(url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the reused password dialog's window from outliving the activity.
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (scannerDialog != null) {
            // Lets the reused bottom sheet adjust its window to the new configuration, since the
            // activity handles the change itself.
            scannerDialog.fitWindows();
        }
    }

    /**
     * 手动输入会议号入会
     */
    public void joinMeeting() {
        String meetingNumber = etMeetingUrl.getText().toString();
        password = "";

        if (TextUtils.isEmpty(meetingNumber)) {
            ToastUtil.toast(this, getString(R.string.invalid_url_number));
        } else if (isCheckInUrl(meetingNumber)) {
            showCheckInDialog(meetingNumber);
        } else if (isLiveUrl(meetingNumber)) {
            // 链接中提取confId、user
            Map<String, String> param = getQueryMap(meetingNumber);
            String confId = param.get("confId");
            String user = param.get("user");
            LogUtil.d(TAG, "链接中提取出的confId=" + confId + ", user=" + user);
            openLiveActivity(confId, user);
        } else if (parseUrl(meetingNumber)) {
            // 普通会议URL
            manualJoin = true;
            LoadingProgressDialog.showLoading(this, getString(R.string.loading), "addConfSub");
            addConfSub(confId);
        } else if (parseMeetingNumber(meetingNumber)) {
            // 普通会议号
            manualJoin = true;
            LoadingProgressDialog.showLoading(this, getString(R.string.loading), "addConfSub");
            addConfSub(meetingNumber);
        } else if (parsePeriodicUrl(meetingNumber)) {
            // 周期会议URL
            queryConfIdByPeriodicIdAndJoin(confId);
        } else {
            ToastUtil.toast(this, getString(R.string.invalid_url_number));
        }
    }

    @OnClick(R.id.btn_self_check)
    public void openSelfCheckActivity() {
        startActivity(new Intent(this, SelfCheckActivity.class));
    }

    /**
     * True when every character is a digit, e.g. "123456" passes and "12-34" fails; an empty
     * string would also pass, but joinMeeting rejects that earlier.
     */
    private boolean parseMeetingNumber(String meetingNumber) {
        for (int i = 0; i < meetingNumber.length(); i++) {
            if (!Character.isDigit(meetingNumber.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the meeting number or periodic id being joined, then the conference id once
     * onSubscribeMessage replaces it.
     */
    private String confId;

    private boolean parseUrl(String url) {
        Map<String, String> param = getQueryMap(url);
        String confId = param.get("confId");
        String pwd = param.get("pwd");
        if (!TextUtils.isEmpty(confId)) {
            this.confId = confId;
            this.password = pwd;
            return true;
        }

        return false;
    }

    /**
     * Reuses the confId field to carry the periodic id until queryConfIdByPeriodicIdAndJoin swaps
     * in a real conference number.
     */
    private boolean parsePeriodicUrl(String url) {
        Map<String, String> param = getQueryMap(url);
        String periodicId = param.get("periodicId");
        String pwd = param.get("pwd");
        if (!TextUtils.isEmpty(periodicId)) {
            this.confId = periodicId;
            this.password = pwd;
            return true;
        }

        return false;
    }

    /**
     * Looks up conferences for a periodic id and joins the first entry's conference number through
     * the normal subscription path; an empty list or a non-zero result code stops the loading
     * dialog and shows a toast.
     */
    private void queryConfIdByPeriodicIdAndJoin(String periodicId) {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/conf/getPeriodicConf/" + periodicId + "/1")
                .mainThread(true)
                .tag("getPeriodicConf")
                .responseType(new TypeToken<Result<List<ConfInfo>>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<List<ConfInfo>>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(ManualJoinActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<List<ConfInfo>> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            if (responseInfo.getData() != null && !responseInfo.getData().isEmpty()) {
                                confId = responseInfo.getData().get(0).getConfNum();
                                manualJoin = true;
                                LoadingProgressDialog.showLoading(ManualJoinActivity.this, getString(R.string.loading), "addConfSub");
                                addConfSub(confId);
                            } else {
                                LoadingProgressDialog.stopLoading();
                                ToastUtil.toast(ManualJoinActivity.this, "周期会议列表为空");
                            }
                        } else {
                            LoadingProgressDialog.stopLoading();
                            ToastUtil.toast(ManualJoinActivity.this, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Opens a loading dialog tagged for this lookup as soon as the request
                        // starts; the success and failure branches close it.
                        LoadingProgressDialog.showLoading(ManualJoinActivity.this, "查询中", "getPeriodicConf");
                    }
                });
    }

    /**
     * The dialog is built once and reused, so its listeners are attached only on first use.
     */
    private void showPasswordDialog() {
        if (passwordDialog == null) {
            passwordDialog = new NormalDialog(this).setTitle(getString(R.string.title_password))
                    .setContent(R.layout.dialog_password)
                    .setLimitWidth(true)
                    .setOnCreateListener(new NormalDialog.OnCreateListener() {
                        @Override
                        public void onCreate(View contentView, Dialog dialog) {
                            // 会议密码输入框添加过滤器限制密码长度
                            int pwdLength = SpfUtils.getInt("pwd_length", 0);
                            if (pwdLength > 0) {
                                EditText et_password = contentView.findViewById(R.id.et_password);
                                et_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdLength)});
                            }
                        }
                    })
                    .setYesOnclickListener(getString(R.string.confirm), new NormalDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick(View contentView, Dialog dialog) {
                            EditText password = dialog.findViewById(R.id.et_password);
                            ManualJoinActivity.this.password = password.getText().toString();
                            // An empty entry only shows a toast and keeps the dialog open; a
                            // non-empty one re-arms manualJoin and sends the MD5 of the text.
                            if (ManualJoinActivity.this.password.isEmpty()) {
                                ToastUtil.toast(ManualJoinActivity.this, getString(R.string.password_not_be_empty));
                            } else {
                                manualJoin = true;
                                checkPassword(confId, MD5Util.md5(ManualJoinActivity.this.password));
                            }
                        }
                    })
                    .setNoOnclickListener(getString(R.string.cancel), new NormalDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick(View contentView, Dialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDialogDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the field on dismiss means the reused dialog opens empty
                            // next time.
                            EditText password = passwordDialog.findViewById(R.id.et_password);
                            password.setText("");
                        }
                    });
        }
        passwordDialog.show();
    }

    /**
     * Sends the conference id and MD5 password in the request path with the stored VMS token. On
     * success the dialog is closed: code 9000 shows the server message, and any other code
     * continues with the confInfo field set by onSubscribeMessage. onFinish closes the loading
     * dialog on every outcome.
     */
    private void checkPassword(String confId, String password) {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/checkPwd/" + confId + "/" + password)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("checkPassword")
                .mainThread(true)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(ManualJoinActivity.this, getString(R.string.check_password), "checkPassword");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(ManualJoinActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                        if (responseInfo.getCode() == 9000) {
                            ToastUtil.toast(ManualJoinActivity.this, responseInfo.getMessage());
                        } else {
                            handleConfInfo(confInfo);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Asks for confirmation and then hands the check-in URL to whatever app handles ACTION_VIEW
     * for it, rather than opening it in this app.
     */
    private void showCheckInDialog(String url) {
        new NormalDialog(this).setTitle(getString(R.string.prompt))
                .setContent(getString(R.string.live_check_in_tips))
                .setYesOnclickListener(getString(R.string.dialog_confirm), new NormalDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick(View contentView, Dialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                }).setNoOnclickListener(getString(R.string.dialog_cancel), new NormalDialog.onNoOnclickListener() {
            @Override
            public void onNoClick(View contentView, Dialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    private void openLiveActivity(String confId, String user) {
        Intent intent = new Intent(this, LivingAcitivity.class);
        intent.putExtra("ulink_confid", confId);
        intent.putExtra("ulink_live_user", user);
        startActivity(intent);
    }

    /**
     * 启动会议信息界面
     */
    private void startEmcuConferenceActivity(ConfInfo confInfo) {
        // Passes the number, id, plain-text password, the full ConfInfo and the current audio and
        // video switch states to the conference info screen.
        Intent intent = new Intent(this, ConfInfoActivity.class);
        intent.putExtra("ulink_meeting_number", confInfo.getConfNum());
        intent.putExtra("ulink_confid", confInfo.getId());
        intent.putExtra("ulink_meeting_passowrd", password);
        intent.putExtra("ConfInfo", confInfo);
        intent.putExtra("sp_video_default", swAutoVideo.isChecked());
        intent.putExtra("sp_audio_default", swAutoAudio.isChecked());
        startActivity(intent);
    }

    /**
     * With no PIN the join continues at once. With a PIN, a password already taken from the link
     * is checked directly; otherwise the loading dialog is closed and the password dialog is shown
     * on the main thread, whichever thread delivered the message.
     */
    private void handleConfPassword(ConfInfo conf) {
        LogUtil.d(TAG, "handleConfPassword:" + !TextUtils.isEmpty(conf.getPin()));
        if (TextUtils.isEmpty(conf.getPin())) {
            // 会议不需要密码
            handleConfInfo(conf);
        } else {
            // 会议需要密码
            // 检查当前是否已输入了密码
            if (TextUtils.isEmpty(password)) {
                runOnUiThread(() -> {
                    LoadingProgressDialog.stopLoading();
                    showPasswordDialog();
                });
            } else {
                checkPassword(confId, MD5Util.md5(password));
            }
        }
    }

    private void handleConfInfo(ConfInfo confInfo) {
        if (confInfo != null) {
            LogUtil.d(TAG, "收到meetingInfo: " + confInfo.toString());
            int lifecycle = confInfo.getLifecycle();
            // Only lifecycle values 0, 1, 10, 101 and 102 open the conference info screen; for any
            // other value nothing happens here.
            if (lifecycle == 0 || lifecycle == 1 || lifecycle == 10 || lifecycle == 101 || lifecycle == 102) {
                LoadingProgressDialog.stopLoading();
                startEmcuConferenceActivity(confInfo);
            }
        } else {
            ToastUtil.toast(this, getString(R.string.conf_info_empty));
        }
    }

    /**
     * Runs on the main thread because it changes views. Code 200 enables the button; any other
     * code disables it and returns it to loading. The error line is hidden for 402 and otherwise
     * shows the code and reason, or a network message when the device is offline, e.g. code 401
     * with reason "x" shows both values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcmStatus(EcmConnectionState state) {
        LogUtil.d("onEcmStatus", "EcmConnectionState: " + JsonUtils.toJson(state));
        // Ignores events that arrive while the activity is closing, so views are not changed after
        // the screen is finishing.
        if (this.isFinishing()) return;
        if (200 == state.getCode()) {
            btnJoin.setEnabled(true);
            btnJoin.complete(true);
            tvErrorCode.setVisibility(View.GONE);
        } else {
            btnJoin.setEnabled(false);
            btnJoin.start();
            tvErrorCode.setVisibility((state.getCode() != 402) ? View.VISIBLE : View.GONE);
            if (NetworkUtil.isNetworkConnect(this)) {
                tvErrorCode.setText(String.format(Locale.CHINESE, "错误码:%d 原因:%s", state.getCode(), state.getDesc()));
            } else {
                tvErrorCode.setText(R.string.network_disconnected);
            }
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_manual_join;
    }

    @Override
    public void initData() {

    }

    /**
     * Saves each switch under the same keys initView reads, so the choice is restored on the next
     * visit.
     */
    @OnCheckedChanged({R.id.switch_auto_audio, R.id.switch_auto_video})
    public void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_auto_audio:
                SpfUtils.putBoolean("sp_audio_default", isChecked);
                break;
            case R.id.switch_auto_video:
                SpfUtils.putBoolean("sp_video_default", isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * 添加订阅
     */
    private void addConfSub(String confNumber) {
        // Storing the number first lets onSubscribeMessage fall back to it for a direct call; the
        // result of the subscription arrives later through onSubscribeMessage.
        this.confId = confNumber;
        EcmClient.instance().addConfSubscribe(confNumber);
    }

    private void makeCMCall(String number) {
        // The switch states are read once here and captured by the permission callback, so
        // changing a switch while the permission prompt is open does not affect this call.
        boolean audio = swAutoAudio.isChecked();
        boolean video = swAutoVideo.isChecked();
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // The microphone is always requested; the camera only when video is on.
        if (!video) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        }
        new FastPermissions(this)
                .need(permissions)
                .subscribe(new FastPermissions.Subscribe() {
                    @Override
                    public void onResult(int requestCode, boolean allPermissionsGranted, String[] permissions) {
                        if (requestCode == REQUEST_CODE_MEDIA && allPermissionsGranted) {
                            // Registered users call at once with no display name; guests first
                            // enter a name on the main thread.
                            if (UserUtil.isRegisterUser()) {
                                makeCMCallInternal(number, null, audio, video);
                            } else {
                                LoadingProgressDialog.stopLoading();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 输入用户名
                                        showInputNameDialog(number, audio, video);
                                    }
                                });
                                LogUtil.d(TAG, "输入用户名");
                            }
                        } else {
                            // A refused permission or a different request code ends the attempt
                            // and closes the loading dialog.
                            LogUtil.w(TAG, "权限被拒绝");
                            LoadingProgressDialog.stopLoading();
                        }
                    }
                }).showDialog(true).request(REQUEST_CODE_MEDIA);
    }

    /**
     * The guest name is required: an empty entry shows a toast and no call is placed, while cancel
     * also closes the soft keyboard.
     */
    private void showInputNameDialog(String number, boolean audio, boolean video) {
        new NormalDialog(this).setTitle(getString(R.string.prompt))
                .setContent(R.layout.dialog_caller_name)
                .setYesOnclickListener(getString(R.string.confirm), new NormalDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick(View contentView, Dialog dialog) {
                        dialog.dismiss();
                        EditText etName = dialog.findViewById(R.id.et_displayname);
                        if (etName.getText().toString().isEmpty()) {
                            ToastUtil.toast(ManualJoinActivity.this, "不能为空");
                        } else {
                            LoadingProgressDialog.showLoading(ManualJoinActivity.this,
                                    getString(R.string.loading), "makeCMCall");
                            makeCMCallInternal(number, etName.getText().toString(), audio, video);
                        }
                    }
                }).setNoOnclickListener(getString(R.string.cancel), new NormalDialog.onNoOnclickListener() {
            @Override
            public void onNoClick(View contentView, Dialog dialog) {
                dialog.dismiss();
                InputMethodUtil.closeInputMethod(ManualJoinActivity.this);
            }
        }).show();
    }

    /**
     * Wraps the number, media flags and optional display name into a OneCall for CallManager; both
     * outcomes close the loading dialog, and a failure also shows the error message.
     */
    private void makeCMCallInternal(String calledNumber, String displayName, boolean audio, boolean video) {
        CallMedia callMedia = new CallMedia(audio, video);
        CallData callData = new CallData(calledNumber, false, callMedia, displayName);
        OneCall oneCall = new OneCall(callData);
        CallManager.getInstance().call(oneCall, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LoadingProgressDialog.stopLoading();
            }

            @Override
            public void onFailure(UlinkError error) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(ManualJoinActivity.this, error.errorMessage);
            }
        });
    }

    /**
     * Built on the main thread since it may be called from the subscription callback. Confirming
     * stores a "join_meeting" relay task carrying confInfo through RelayTaskHandler before opening
     * the login screen.
     */
    private void showNeedLoginDialog() {
        runOnUiThread(() -> new NormalDialog(this).setTitle("提示").setContent("当前会议需要登录后入会，请先登录")
                .setYesOnclickListener(getString(R.string.dialog_confirm), (view, dialog) -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("relay_task_type", "join_meeting");
                    intent.putExtra("relay_task_data", confInfo);
                    RelayTaskHandler.saveRelayTask(intent);
                    jump2LoginActivity();
                }).setNoOnclickListener(getString(R.string.dialog_cancel), (view, dialog) -> {
                    dialog.dismiss();
                }).show());
    }

    private void jump2LoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * The redirect_uri value arrives URL-encoded and is decoded first; a decode error stops with a
     * toast.
     */
    private void openSignInActivity(String redirectUrl) {
        try {
            redirectUrl = URLDecoder.decode(redirectUrl, "UTF-8");
        } catch (Exception e) {
            ToastUtil.toast(this, "非法链接");
            return;
        }

        String userId = SpfUtils.getString("sp_userid", "");
        // Without a stored user id, the decoded URL is saved as a "sign_in" relay task and the
        // login screen opens instead.
        if (userId.isEmpty()) {
            ToastUtil.toast(this, "请先登录");
            Intent intent = new Intent();
            intent.putExtra("relay_task_type", "sign_in");
            intent.putExtra("relay_task_data", redirectUrl);
            RelayTaskHandler.saveRelayTask(intent);
            jump2LoginActivity();
            return;
        }
        String url = redirectUrl + "&userid=" + userId;

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("show_header_bar", true);
        startActivity(intent);
    }

    private void openWeixinWorkUrl(String url) {
        // Only shows a toast asking the user to scan with another app; the URL is not opened here.
        ToastUtil.toast(this, "请使用企业微信扫码");
    }
}
