/*
 * Shows one contact's profile: it fetches a user record by id over HTTP, fills name, department,
 * phones and email into text views, and marks per-platform terminal status icons. Stored boolean
 * preferences, read in initView, decide whether the mobile, landline and email rows and the status
 * group appear. initData takes the user from the launching Intent, either a parcelable "User" or a
 * "userId" string, and queries the server by that id; on success the response replaces the user
 * field and populates the views. Later TerminalStatus events from the event bus update the same
 * icons live. Click handlers read the user field to open a Flutter chat page, dial, compose email,
 * or start in-app audio/video calls after runtime permission checks.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import api.model.Result;
import api.model.Terminal;
import api.model.User;

import butterknife.BindView;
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
import com.alvoria.phone.model.TerminalStatus;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.RingtoneUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@BindEventBus
public class UserInfoActivity extends BaseHeadActivity {

    /**
     * Holds text, not an image: initUserInfo writes up to the last two characters of the trimmed
     * name here.
     */
    @BindView(R.id.iv_user_head)
    TextView ivUserHead;
    @BindView(R.id.tv_user_name)
    TextView tvUserName;
    @BindView(R.id.tv_user_department)
    TextView tvUserDepartment;
    @BindView(R.id.tv_user_tele)
    TextView tvUserTele;
    @BindView(R.id.tv_user_landline)
    TextView tvUserLandline;
    @BindView(R.id.tv_user_mail)
    TextView tvUserMail;
    @BindView(R.id.iv_android_status)
    ImageView ivAndroidStatus;
    @BindView(R.id.iv_ios_status)
    ImageView ivIosStatus;
    @BindView(R.id.iv_web_status)
    ImageView ivWebStatus;
    @BindView(R.id.iv_pc_status)
    ImageView ivPcStatus;
    @BindView(R.id.group_user_ecm_status)
    Group groupUserEcmStatus;


    private static final String TAG = UserInfoActivity.class.getSimpleName();

    /**
     * Read once in initView; gates the status group in both initTerminalStatus and
     * onTerminalStatus, so the icons stay hidden when the preference is off even if terminals
     * exist.
     */
    private boolean showECMStatus;

    @BindView(R.id.view_phone_call)
    Group phoneCallViews;
    @BindView(R.id.view_send_email)
    Group sendEmailViews;
    @BindView(R.id.view_call_landline)
    Group callLandlineViews;

    @BindView(R.id.ll_message)
    View llMessage;
    @BindView(R.id.ll_audio_call)
    View llAudioCall;
    @BindView(R.id.ll_video_call)
    View llVideoCall;


    /**
     * Null until the intent extra or the server response supplies it; every click handler checks
     * it before use, and a successful query overwrites it.
     */
    private User user;

    @Override
    public void initView() {
        super.initView();

        setTitle(getString(R.string.contacts));

        // Every key here defaults to false, so the status group and the three contact rows stay
        // hidden unless the preference was stored as true.
        showECMStatus = SpfUtils.getBoolean("app_state_show_config", false);

        boolean isShowPhone = SpfUtils.getBoolean("contact:ShowMobile", false);
        boolean isShowCallLandline = SpfUtils.getBoolean("contact:ShowIPPhone", false);
        boolean isShowSendEmail = SpfUtils.getBoolean("contact:ShowMail", false);

        phoneCallViews.setVisibility(isShowPhone ? View.VISIBLE : View.GONE);
        callLandlineViews.setVisibility(isShowCallLandline ? View.VISIBLE : View.GONE);
        sendEmailViews.setVisibility(isShowSendEmail ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initData() {
        // A parceled user fills the field at once, so the click handlers work before the query
        // returns, but the text views stay unfilled until the query succeeds.
        user = getIntent().getParcelableExtra("User");

        if (user != null) {
            queryUserInfo(user.getId());
        } else {
            String userId = getIntent().getStringExtra("userId");
            if (!TextUtils.isEmpty(userId)) {
                queryUserInfo(userId);
            } else {
                ToastUtil.toast(this, "获取用户信息为空");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        RingtoneUtil.getInstance(this);
    }


    /**
     * Delivered on the main thread because it changes view state directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTerminalStatus(TerminalStatus terminalStatus) {
        // Events that arrive before a user with a login name is known are dropped, not queued.
        if (user == null || user.getLoginName() == null) {
            return;
        }

        // Events are matched by login name, whereas initTerminalStatus uses the REST terminal
        // list; both write the same four icons, so the last writer wins.
        if (user.getLoginName().equals(terminalStatus.getUserId())) {
            // This shows the group even when the REST terminal list was empty and
            // initTerminalStatus had hidden it.
            groupUserEcmStatus.setVisibility(showECMStatus ? View.VISIBLE : View.GONE);

            // The platform comes from the terminal name's suffix, so "X-WIN-PC" selects the PC
            // icon. A name with none of these four suffixes changes nothing, and an icon is
            // selected only when the integer status is exactly 1.
            if (terminalStatus.getTerminalName().endsWith("-ANDROID")) {
                ivAndroidStatus.setSelected(1 == terminalStatus.getStatus());
            } else if (terminalStatus.getTerminalName().endsWith("-IOS")) {
                ivIosStatus.setSelected(1 == terminalStatus.getStatus());
            } else if (terminalStatus.getTerminalName().endsWith("-WEB")) {
                ivWebStatus.setSelected(1 == terminalStatus.getStatus());
            } else if (terminalStatus.getTerminalName().endsWith("-WIN-PC")) {
                ivPcStatus.setSelected(1 == terminalStatus.getStatus());
            }

        }
    }


    private void queryUserInfo(String id) {

        // The id is appended to the path as is, and the same token from Config goes into the
        // Authorization header. With mainThread(true), the callbacks below can touch views
        // directly.
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getUser/" + id)
                .tag("queryUserInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .responseType(new TypeToken<Result<User>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<User>>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(UserInfoActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<User> responseInfo) {
                        // Only code 0 counts as success; any other code shows the server message
                        // and leaves the user field as it was.
                        if (responseInfo.getCode() == 0) {
                            user = responseInfo.getData();
                            initUserInfo(user);
                        } else {
                            ToastUtil.toast(UserInfoActivity.this, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The tag matches this request's tag "queryUserInfo"; onFinish hides the
                        // dialog again.
                        LoadingProgressDialog.showLoading(UserInfoActivity.this, getString(R.string.loading), "queryUserInfo");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Null user leaves every view untouched. Each empty text field falls back to the same
     * placeholder string, so a blank value never shows as an empty row.
     */
    private void initUserInfo(User user) {
        if (user != null) {
            String name = TextUtils.isEmpty(user.getName()) ? "空" : user.getName();
            tvUserName.setText(name);

            // Organization may be null; it is checked before its name is read, and either case
            // gives the placeholder.
            String deptName = user.getOrganization() == null || TextUtils.isEmpty(user.getOrganization().getName()) ? "空" : user.getOrganization().getName();
            tvUserDepartment.setText(deptName);

            String mobilephone = TextUtils.isEmpty(user.getMobilephone()) ? "空" : user.getMobilephone();
            tvUserTele.setText(mobilephone);

            String contactPhone = TextUtils.isEmpty(user.getContactPhone()) ? "空" : user.getContactPhone();
            tvUserLandline.setText(contactPhone);

            String email = TextUtils.isEmpty(user.getEmail()) ? "空" : user.getEmail();
            tvUserMail.setText(email);

            initTerminalStatus(user.getTerminals());

            // Avatar shows the last two characters of the name
            if (user.getName() != null) {
                String lastStr = "";
                // Length is taken after trimming, so " Anna " gives len 4 and substring(2) yields
                // "na"; a one-character name is shown whole, and a blank name leaves lastStr as
                // "".
                int len = user.getName().trim().length();
                if (len > 0) {
                    lastStr = len >= 2 ? user.getName().trim().substring(len - 2) : user.getName().trim();
                }
                ivUserHead.setText(lastStr);
            }

            if (SystemConfigUtil.isIMEnable()) {
                llMessage.setVisibility(View.VISIBLE);
            } else {
                llMessage.setVisibility(View.GONE);
            }

            // Viewing one's own profile hides chat and both call buttons, overriding the IM
            // setting applied just above.
            if (UserUtil.getUserId().equals(user.getId())) {
                llMessage.setVisibility(View.GONE);
                llAudioCall.setVisibility(View.GONE);
                llVideoCall.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty list hides the group regardless of the preference. Type codes other than the
     * four handled are ignored. Icons for types absent from the list keep their earlier state, and
     * a later entry of the same type overwrites an earlier one.
     */
    private void initTerminalStatus(List<Terminal> terminals) {
        if (terminals == null || terminals.size() == 0) {
            groupUserEcmStatus.setVisibility(View.GONE);
            return;
        }

        groupUserEcmStatus.setVisibility(showECMStatus ? View.VISIBLE : View.GONE);

        for (Terminal terminal : terminals) {
            switch (terminal.getType()) {
                case "10":
                    //ios
                    ivIosStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
                case "20":
                    //android
                    ivAndroidStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
                case "30":
                    //web
                    ivWebStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
                case "70":
                    //pc
                    ivPcStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
            }
        }
    }

    @OnClick(R.id.ll_message)
    public void messageChat() {
        if (user == null) {
            ToastUtil.toast(this, "获取用户信息为空");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // The Flutter chat page receives conversation type 1, the login name as target id, and the
        // display name.
        params.put("conversationType", 1);
        params.put("targetId", user.getLoginName());
        params.put("name", user.getName());

        // The activity uses an opaque background and a cached engine that outlives it, because
        // destroyEngineWithActivity is false. The intent is built and started from FlutterBoost's
        // current activity rather than this one.
        Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class)
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                .destroyEngineWithActivity(false)
                .url("page_chat")
                .urlParams(params)
                .build(FlutterBoost.instance().currentActivity());

        FlutterBoost.instance().currentActivity().startActivity(intent);
    }

    @OnClick(R.id.ll_video_call)
    public void videoCall() {

        if (user == null) {
            ToastUtil.toast(this, "获取用户信息为空");
            return;
        }

        // A user without terminals has no call number, so the call stops here with a toast.
        if (user.getTerminals() == null || user.getTerminals().isEmpty()) {
            ToastUtil.toast(this, "用户未开通账号");
            return;
        }

        // Only the first terminal's call number is dialled, even if the user has several; this
        // passes audio and video both true.
        startCMCallWithCheckPermission(user.getTerminals().get(0).getCallnumber(), true, true);
    }

    @OnClick(R.id.ll_audio_call)
    public void audioCall() {

        if (user == null) {
            ToastUtil.toast(this, "获取用户信息为空");
            return;
        }

        if (user.getTerminals() == null || user.getTerminals().isEmpty()) {
            ToastUtil.toast(this, "用户未开通账号");
            return;
        }

        // Same as videoCall but with video false, so only microphone permission is requested.
        startCMCallWithCheckPermission(user.getTerminals().get(0).getCallnumber(), true, false);
    }

    /**
     * RECORD_AUDIO is always requested and CAMERA only for video. The call starts only when every
     * requested permission is granted for REQUEST_CODE_MEDIA; on denial this callback does nothing
     * further.
     */
    public void startCMCallWithCheckPermission(final String number, final boolean audio, final boolean video) {
        String[] permissions;
        if (video)
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        else
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};

        new FastPermissions(this)
                .need(permissions)
                .subscribe(new FastPermissions.Subscribe() {
                    @Override
                    public void onResult(int requestCode, boolean isAllGranted, String[] deniedPermissions) {
                        if (requestCode == REQUEST_CODE_MEDIA) {
                            if (isAllGranted) {
                                startCMCall(number, audio, video);
                            }
                        }
                    }
                })
                .showDialog(true)
                .request(REQUEST_CODE_MEDIA);
    }

    public void startCMCall(String number, final boolean audio, final boolean video) {
        // Wraps the number and the audio/video flags into a single call; the boolean and null
        // arguments are passed as fixed values.
        OneCall call = new OneCall(new CallData(number, false, new CallMedia(audio, video), null));

        // Both outcomes dismiss the shared loading dialog; a failure also toasts the error message
        // returned by the call manager.
        CallManager.getInstance().call(call, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                LoadingProgressDialog.stopLoading();
            }

            @Override
            public void onFailure(UlinkError error) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(UserInfoActivity.this, error.errorMessage);
            }
        });
    }

    /**
     * request() and the onResult check both read this one constant, so the result is matched to
     * the right request.
     */
    private static final int REQUEST_CODE_MEDIA = 0;


    @OnClick(R.id.view_phone_call)
    public void phoneCall() {
        // A missing user and an empty mobile number give the same toast.
        if (user == null || TextUtils.isEmpty(user.getMobilephone())) {
            ToastUtil.toast(this, "号码为空");
            return;
        }
        call(user.getMobilephone());
    }

    @OnClick(R.id.view_send_email)
    public void sendEmail() {
        if (user == null || TextUtils.isEmpty(user.getEmail())) {
            ToastUtil.toast(this, "邮箱为空");
            return;
        }

        sendEmail(user.getEmail());
    }

    @OnClick(R.id.view_call_landline)
    public void callLandline() {
        // The landline number goes through the in-app call path below, not the system dialer.
        if (user == null || TextUtils.isEmpty(user.getContactPhone())) {
            ToastUtil.toast(this, "IP电话为空");
            return;
        }

        callLandline(user.getContactPhone());
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_user_info;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. NEW_TASK lets the dialer start in its own task.
     */
    private void call(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void sendEmail(String email) {
        // A mailto URI with ACTION_SENDTO restricts the chooser to apps that handle email
        // addresses.
        Uri uri = Uri.parse("mailto:" + email);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
    }

    private void callLandline(String landline) {

        // The call is placed with audio and video both on, so camera permission is requested as
        // well.
        startCMCallWithCheckPermission(landline, true, true);
    }

}
