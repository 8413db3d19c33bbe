/*
 * Runs the login screen. On start it logs out of EcmClient and CallManager, clears cached user
 * data, then finds the VMS host and asks that host which login types are enabled. It builds the
 * phone and username tabs and shows or hides the third-party buttons to match, and any failure
 * along that path enables every type. The SSO deep link, the "weixin_login" intent action and the
 * WeCom callback each post a BaseLoginReq through login(). A zero response code saves the user and
 * replaces the task with MainActivity. openSSOLogin and handleSSOResult share the saved
 * "sso_state" value and the processing flag.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import api.model.Result;
import api.model.UserLoginRes;

import butterknife.BindView;
import butterknife.OnClick;

import cm.CallManager;
import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.MainPagerAdapter;
import com.alvoria.phone.fragment.PhoneCodeLoginFragment;
import com.alvoria.phone.fragment.UserPasswordLoginFragment;
import com.alvoria.phone.model.BaseLoginReq;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.CustomEvent;
import com.alvoria.phone.model.MidetoSsoLoginReq;
import com.alvoria.phone.model.QyWxLoginReq;
import com.alvoria.phone.model.WxLoginReq;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import ecm.EcmClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity {

    //第三方登录
    @BindView(R.id.iv_weixin_login)
    ImageView ivWeixinLogin;
    @BindView(R.id.tv_weixin_login)
    TextView tvWeixinLogin;
    @BindView(R.id.iv_sso_login)
    ImageView ivSSOLogin;
    @BindView(R.id.tv_sso_login)
    TextView tvSSOLogin;
    @BindView(R.id.iv_qyweixin_login)
    ImageView ivQywxLogin;
    @BindView(R.id.tv_qyweixin_login)
    TextView tvQywxLogin;

    /**
     * Filled by initLoginTypeUI: one page and one tab for each enabled password-style login type.
     */
    @BindView(R.id.tab_login_type)
    TabLayout loginTypeTab;
    @BindView(R.id.vp_login)
    ViewPager2 vpLogin;
    /**
     * Shown only while at least one third-party login button is visible.
     */
    @BindView(R.id.login_type_title)
    Group loginTypeTitle;

    private static final String TAG = "LoginActivity";
    /**
     * Request code handed to EasyPermissions by requestPermissions.
     */
    private static final int RC_LOCATION = 0;

    /**
     * Set just before an SSO code is exchanged. It is cleared in each login callback's onFinish,
     * or when the user cancels the loading dialog. Only handleSSOResult reads it, so a second SSO
     * delivery during a running exchange is dropped.
     */
    private boolean processing;

    /**
     * Set from the login config response, each with a fallback when the key is absent, and then
     * registered with PlatformConfig.
     */
    private String wxAppId;
    private String wwAppId;
    private String wwAgentId;
    private String wwSchema;

    /**
     * Both are kept so initLoginTypeUI can detach the old mediator and remove the old listener
     * when it runs again, which happens on every onStart.
     */
    private TabLayoutMediator loginTypeMediator;
    private TabLayout.OnTabSelectedListener loginTypeTabListener;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_login;
    }

    /**
     * setIntent makes later getIntent() calls, including the queryUndoAgreement check in onStart,
     * see this new intent rather than the launch one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSSOResult(getIntent());
    }

    /**
     * Handles two kinds of result intent: ACTION_VIEW, carrying the SSO app's redirect URI, and
     * "weixin_login", carrying a code extra. Any other action does nothing.
     */
    private void handleSSOResult(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (null == uri) {
                return;
            }
            // A redirect whose host is "cancel" means the user backed out in the SSO app; no
            // request is made.
            if ("cancel".equals(uri.getHost())) {
                ToastUtil.toast(this, "取消登录");
                return;
            }
            String code = uri.getQueryParameter("code");
            // Logs only whether a code is present, never the code itself.
            LogManager.d(TAG, "onNewIntent: " + intent.getAction() + ", hasCode=" + !TextUtils.isEmpty(code));
            if (TextUtils.isEmpty(code)) {
                return;
            }
            // Only the answer to this app's own request (openSSOLogin's state) is exchanged, once.
            String state = SpfUtils.getString("sso_state", "");
            // Example: openSSOLogin stored "abc". A redirect with state=abc passes; a redirect
            // with state=xyz, or no state, returns silently.
            if (TextUtils.isEmpty(state) || !state.equals(uri.getQueryParameter("state"))) {
                return;
            }
            if (processing) {
                return;
            }
            processing = true;
            // The stored state is removed before the request. A second delivery of the same URI
            // then meets an empty stored state and stops at the check above.
            SpfUtils.removeObj("sso_state");
            // Built from the same schema resource that openSSOLogin puts into the authorize URL,
            // with "://authorize" appended.
            String redirectUri = getString(R.string.mideto_sso_schema) + "://authorize";
            MidetoSsoLoginReq midetoSsoLoginReq = new MidetoSsoLoginReq(code, redirectUri);
            this.login(midetoSsoLoginReq, new StringRequestCallable() {
                @Override
                public void onSuccess(String responseInfo) {
                    // A body that is not JSON is only logged; the user sees no message.
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseInfo);
                    } catch (JSONException e) {
                        LogManager.e(TAG, e.getLocalizedMessage());
                        return;
                    }
                    // optInt yields 0 when "code" is missing, so such a body takes the success
                    // branch.
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        // The body is re-serialized and parsed into the typed Result. Password is
                        // "" because no password exists in this flow.
                        Result<UserLoginRes> result = JsonUtils.fromJson(jsonObject.toString(), new TypeToken<Result<UserLoginRes>>() {
                        }.getType());
                        saveUserInfo(result, "");
                        jump2MainActivity();
                    } else {
                        ToastUtil.toast(LoginActivity.this, jsonObject.optString("message"));
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    ToastUtil.toast(LoginActivity.this, errorMsg);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    // Cancelling the dialog clears processing, so the user can start another SSO
                    // attempt.
                    LoadingProgressDialog.showLoading(LoginActivity.this, "登录中", "login", dialog -> processing = false);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    processing = false;
                    LoadingProgressDialog.stopLoading();
                }
            });
        } else if ("weixin_login".equals(action)) {
            // The code arrives as an extra. This path checks neither a state value nor processing.
            final String code = intent.getStringExtra("code");
            // This local reads the resource value and hides the field of the same name that the
            // login config fills.
            final String wxAppId = getString(R.string.wx_app_id);
            final WxLoginReq loginReq = new WxLoginReq(wxAppId, code);
            this.login(loginReq, new StringRequestCallable() {
                @Override
                public void onSuccess(String responseInfo) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseInfo);
                    } catch (JSONException e) {
                        LogManager.e(TAG, e.getLocalizedMessage());
                        return;
                    }
                    // Same rule as the SSO path, with one extra case: code 8107 opens the bind
                    // page with the data field's value.
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        Result<UserLoginRes> result = JsonUtils.fromJson(jsonObject.toString(), new TypeToken<Result<UserLoginRes>>() {
                        }.getType());
                        saveUserInfo(result, "");
                        jump2MainActivity();
                        //未绑定的话则跳转至绑定页 后台在data字段返回wxId
                    } else if (code == 8107) {
                        jump2WeixinBindActivity(jsonObject.optString("data"));
                    } else {
                        ToastUtil.toast(LoginActivity.this, jsonObject.optString("message"));
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    ToastUtil.toast(LoginActivity.this, errorMsg);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    LoadingProgressDialog.showLoading(LoginActivity.this, "登录中", "login", dialog -> processing = false);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    processing = false;
                    LoadingProgressDialog.stopLoading();
                }
            });
        }
    }

    @Override
    public void initView() {
        // Lays the page under a transparent status bar with dark icons.
        ImmersionBar.with(this)
                .fullScreen(true)
                .statusBarDarkFont(true)
                .init();
        // Also handles the launch intent, for when the SSO redirect or a "weixin_login" intent
        // creates a fresh instance rather than arriving through onNewIntent.
        handleSSOResult(getIntent());
        // Callers can pass a "Reason" extra; it is shown as a toast each time initView runs.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("Reason"))) {
            ToastUtil.toast(this, getIntent().getStringExtra("Reason"));
        }
    }

    @Override
    public void initData() {
        // 退出所有登录状态
        EcmClient.instance().logout();
        CallManager.getInstance().logout();
        // Sticky events from the session being ended are dropped, so subscribers registered after
        // this never receive them.
        EventBus.getDefault().removeAllStickyEvents();

        // onStart calls this again, so on first launch the query runs twice. initLoginTypeUI copes
        // with repeat calls.
        queryLoginTypePermission();
        resetUserData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is switched off on the intent before posting, so later onStart calls, such as
        // on returning from another screen, post the event only once.
        if (getIntent().getBooleanExtra("queryUndoAgreement", false)) {
            getIntent().putExtra("queryUndoAgreement", false);
            EventBus.getDefault().post(new CustomEvent("queryUndoAgreement"));
        }
        // The login config is fetched again each time the screen becomes visible.
        queryLoginTypePermission();
    }

    @OnClick({R.id.iv_sso_login, R.id.tv_sso_login})
    public void openSSOLogin() {
        Intent intent = new Intent();
        String clientId = "YOUR_SSO_CLIENT_ID";
        // The SSO app sends the state back with the code; handleSSOResult checks it.
        String state = UUID.randomUUID().toString();
        SpfUtils.putString("sso_state", state);
        // The authorize URL uses scheme eccommobileapp and host authorize. Its path is this app's
        // SSO schema, and its query holds client_id and state. The SSO app answers with a VIEW
        // intent to that schema, which handleSSOResult reads.
        intent.setData(Uri.parse("eccommobileapp://authorize/" + getString(R.string.mideto_sso_schema) + "?client_id=" + clientId + "&state=" + state));
        intent.setAction(Intent.ACTION_VIEW);
        // With no app registered for the scheme, startActivity throws ActivityNotFoundException.
        // The user is then told to install the SSO app. The state saved above stays stored until
        // the next attempt overwrites it.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogManager.e(TAG, e.getMessage());
            ToastUtil.toast(LoginActivity.this, "请先安装掌中华讯");
        }
    }

    @OnClick({R.id.iv_weixin_login, R.id.tv_weixin_login})
    public void openWeixinLogin() {
        final UMShareAPI umShareAPI = UMShareAPI.get(this);
        // The WeChat app must be installed before any authorization is tried.
        if (!umShareAPI.isInstall(LoginActivity.this, SHARE_MEDIA.WEIXIN)) {
            ToastUtil.toast(LoginActivity.this, "请先安装微信");
            return;
        }

        UMShareConfig config = new UMShareConfig();
        // isNeedAuthOnGetUserInfo(true) makes the WeChat SDK ask for authorization each time,
        // rather than reusing an earlier grant.
        config.isNeedAuthOnGetUserInfo(true);
        umShareAPI.setShareConfig(config);

        // This callback only reports the result and logs field names; no server login is made
        // here. The server login for WeChat runs on the "weixin_login" branch of handleSSOResult.
        umShareAPI.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                ToastUtil.toast(LoginActivity.this, "登录成功");
                LogManager.d(TAG, "登录成功===============================");
                // 只记录字段名，值中含有令牌
                for (Map.Entry<String, String> it : map.entrySet()) {
                    LogManager.d(TAG, it.getKey());
                }
                LogManager.d(TAG, "======================================");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                ToastUtil.toast(LoginActivity.this, "登录失败：" + throwable.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                ToastUtil.toast(LoginActivity.this, "取消登录");
            }
        });
    }

    @OnClick({R.id.iv_qyweixin_login, R.id.tv_qyweixin_login})
    public void openQyWeixinLogin() {
        final UMShareAPI umShareAPI = UMShareAPI.get(this);
        // The same install check as for WeChat, this time for the WeCom app.
        if (!umShareAPI.isInstall(LoginActivity.this, SHARE_MEDIA.WXWORK)) {
            ToastUtil.toast(LoginActivity.this, "请先安装企业微信");
            return;
        }

        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        umShareAPI.setShareConfig(config);

        umShareAPI.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WXWORK, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                // The dialog opened here is closed in onComplete, onError and onCancel.
                LoadingProgressDialog.showLoading(LoginActivity.this, "登录中", "login");
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(LoginActivity.this, "登录成功");
                LogManager.d(TAG, "登录成功===============================");
                // 只记录字段名，值中含有令牌
                for (Map.Entry<String, String> it : map.entrySet()) {
                    LogManager.d(TAG, it.getKey());
                }
                LogManager.d(TAG, "======================================");

                // The WeCom authorization code from the callback map becomes the login request. A
                // missing key gives a null code.
                QyWxLoginReq qyWxLoginReq = new QyWxLoginReq(map.get("code"));
                // The response is handled as on the WeChat path: code 0 saves the user and opens
                // the main screen, 8107 opens the bind page, and anything else shows the server's
                // message.
                login(qyWxLoginReq, new StringRequestCallable() {
                    @Override
                    public void onSuccess(String responseInfo) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(responseInfo);
                        } catch (JSONException e) {
                            LogManager.e(TAG, e.getLocalizedMessage());
                            return;
                        }
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            Result<UserLoginRes> result = JsonUtils.fromJson(jsonObject.toString(), new TypeToken<Result<UserLoginRes>>() {
                            }.getType());
                            saveUserInfo(result, "");
                            jump2MainActivity();
                            //未绑定的话则跳转至绑定页 后台在data字段返回wxId
                        } else if (code == 8107) {
                            jump2WeixinBindActivity(jsonObject.optString("data"));
                        } else {
                            ToastUtil.toast(LoginActivity.this, jsonObject.optString("message"));
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(LoginActivity.this, errorMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Its "login" tag matches the request tag, and cancelling clears
                        // processing, as in the SSO flow.
                        LoadingProgressDialog.showLoading(LoginActivity.this, "登录中", "login", dialog -> processing = false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        processing = false;
                        LoadingProgressDialog.stopLoading();
                    }
                });
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(LoginActivity.this, "登录失败：" + throwable.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(LoginActivity.this, "取消登录");
            }
        });
    }

    @OnClick(R.id.join_meeting)
    public void openJoinMeeting() {
        startActivity(new Intent(this, ManualJoinActivity.class));
    }

    @OnClick(R.id.settings)
    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @OnClick(R.id.iv_scan)
    public void openScanner() {
        Intent intent = new Intent(this, ManualJoinActivity.class);
        // Opens the same join screen as openJoinMeeting, but the open_scanner extra asks it to
        // start on the scanner.
        intent.putExtra("open_scanner", true);
        startActivity(intent);
    }

    /**
     * Every login type posts its own request object as JSON to the VMS auth endpoint. The "login"
     * tag lets onDestroy cancel it, and mainThread(true) delivers callbacks on the UI thread so
     * they can show toasts and dialogs.
     */
    private void login(BaseLoginReq loginReq, StringRequestCallable qrCodeRequestCallable) {
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/auth/login")
                .tag("login").mainThread(true)
                .reqObj(loginReq).requestInterceptor(new GsonRequestInterceptor())
                .build()
                .request(qrCodeRequestCallable);
    }

    /**
     * Every caller in this class passes an empty password.
     */
    private void saveUserInfo(Result<UserLoginRes> result, String password) {
        UserUtil.saveUserInfo(result, password);
    }

    private void resetUserData() {
        UserUtil.clearUserInfoCache();
    }

    private void jump2MainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so back from the main
        // screen does not lead to the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("JumpFromLogin", true);
        this.startActivity(intent);
        finish();
    }

    private void jump2WeixinBindActivity(String wxId) {
        Intent intent = new Intent(this, WeixinBindActivity.class);
        // wxId is the server's data field from a code-8107 response. This screen is finished, so
        // leaving the bind page does not land back here.
        intent.putExtra("wxId", wxId);
        this.startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancels all three request tags this screen uses, so no callback runs after the activity
        // is gone. The share API's resources are released before the activity is torn down.
        AsyncHttpUtil.cancelTag("queryLoginTypePermission");
        AsyncHttpUtil.cancelTag("queryVmsServer");
        AsyncHttpUtil.cancelTag("login");
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    /**
     * Runs in two stages: checkVmsServer resolves the host, then the login config is read from
     * that host. Every failure in either stage ends in handleLoginTypePermissionError.
     */
    private void queryLoginTypePermission() {
        checkVmsServer(new FunCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // 查询登录类型权限
                AsyncHttpUtil.get()
                        .url(result + "/admin/dict/getDictName/LOGIN_CONFIG/ANDROID_CONFIG")
                        .tag("queryLoginTypePermission")
                        .responseClazz(Result.class)
                        .responseInterceptor(new GsonResponseInterceptor<>())
                        .mainThread(true)
                        .build()
                        .request(new JsonRequestCallable<Result>() {
                            @Override
                            public void onFailed(int errorCode, String errorMsg) {
                                ToastUtil.toast(LoginActivity.this, errorMsg);
                                handleLoginTypePermissionError();
                            }

                            @Override
                            public void onSuccess(Result responseInfo) {
                                // On success the message field carries the config as a JSON
                                // string. Example: {"phoneLogin":true,"WXSSO":true} gives only the
                                // phone tab and the WeChat button. SSO and WeCom stay hidden,
                                // because optBoolean defaults to false.
                                if (responseInfo.getCode() == 0) {
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = new JSONObject(responseInfo.getMessage());
                                    } catch (JSONException e) {
                                        LogManager.e(TAG, e.getLocalizedMessage());
                                    }
                                    // A message that is not JSON leaves jsonObject null and falls
                                    // back to enabling every type.
                                    if (null == jsonObject) {
                                        ToastUtil.toast(LoginActivity.this, "配置解析出错");
                                        handleLoginTypePermissionError();
                                        return;
                                    }
                                    // Each app id falls back when its key is absent: the WeChat id
                                    // to the resource value, the WeCom values to fixed strings.
                                    wxAppId = jsonObject.optString("wxAppId", getString(R.string.wx_app_id));
                                    wwAppId = jsonObject.optString("wwAppId", "YOUR_WW_APP_ID");
                                    wwAgentId = jsonObject.optString("wwAgentId", "YOUR_WW_AGENT_ID");
                                    wwSchema = jsonObject.optString("wwSchema", "YOUR_WW_SCHEMA");
                                    // The ids are registered with the share SDK before
                                    // initLoginTypeUI shows the buttons that rely on them. The
                                    // error path skips this registration.
                                    PlatformConfig.setWeixin(wxAppId, "");
                                    PlatformConfig.setWXWork(wwAppId, "", wwAgentId, wwSchema);
                                    initLoginTypeUI(jsonObject.optBoolean("phoneLogin"), jsonObject.optBoolean("userNameLogin"),
                                            jsonObject.optBoolean("WXSSO"), jsonObject.optBoolean("MidetoSSO"),
                                            jsonObject.optBoolean("WXWork"));
                                } else {
                                    ToastUtil.toast(LoginActivity.this, responseInfo.getMessage());
                                    handleLoginTypePermissionError();
                                }
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                                LoadingProgressDialog.showLoading(LoginActivity.this, "请求中", "queryLoginTypePermission");
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                LoadingProgressDialog.stopLoading();
                            }
                        });
            }

            @Override
            public void onFailure(UlinkError error) {
                // Reached when the VMS host cannot be found, whether through an empty domain, a
                // bad body or a failed request.
                ToastUtil.toast(LoginActivity.this, error.errorMessage);
                handleLoginTypePermissionError();
            }
        });
    }


    /**
     * Builds a new adapter on every call. titles is filled in step with the fragments, so a tab
     * position indexes its title. Example: phone false and username true give one page, and
     * position 0 shows the username title. Both false give no pages and no tabs.
     */
    private void initLoginTypeUI(boolean phoneLoginEnable, boolean userNameLoginEnable, boolean WXLoginEnable,
                                 boolean midetoSSOLoginEnable, boolean WXWorkLoginEnable) {
        MainPagerAdapter loginPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        List<Integer> titles = new ArrayList<>();
        if (phoneLoginEnable) {
            loginPagerAdapter.addFragment(new PhoneCodeLoginFragment());
            titles.add(R.string.phone_login_type);
        }
        if (userNameLoginEnable) {
            loginPagerAdapter.addFragment(new UserPasswordLoginFragment());
            titles.add(R.string.username_login_type);
        }
        vpLogin.setAdapter(loginPagerAdapter);
        // A limit of 2 keeps both possible pages alive when switching tabs.
        vpLogin.setOffscreenPageLimit(2);

        // The old mediator is detached before a new one attaches to the same TabLayout and pager,
        // so only one mediator rebuilds the tabs.
        if (loginTypeMediator != null) {
            loginTypeMediator.detach();
        }
        // Each tab gets a custom view holding tv_tab; the selection listener below depends on it.
        loginTypeMediator = new TabLayoutMediator(loginTypeTab, vpLogin, (tab, position) -> {
            View tabView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.layout_login_type_text, null);
            TextView tvTab = tabView.findViewById(R.id.tv_tab);
            tvTab.setText(getString(titles.get(position)));
            tab.setCustomView(tabView);
        });
        loginTypeMediator.attach();
        if (loginTypeTab.getTabCount() > 1) {
            // Child 0 of the TabLayout is cast to the LinearLayout that holds the tabs, so the
            // divider is drawn only between tabs.
            LinearLayout linearLayout = (LinearLayout) loginTypeTab.getChildAt(0);
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            linearLayout.setDividerDrawable(ContextCompat.getDrawable(LoginActivity.this, R.drawable.shape_login_type_divider));
            linearLayout.setDividerPadding(getResources().getDimensionPixelSize(R.dimen.dp_18));
        }

        if (loginTypeTabListener != null) {
            // The previous listener is removed, so repeat calls do not stack listeners that
            // restyle the same tab more than once.
            loginTypeTab.removeOnTabSelectedListener(loginTypeTabListener);
        }
        loginTypeTabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView tvTab = tab.getCustomView().findViewById(R.id.tv_tab);
                tvTab.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tvTab.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_login_tab_text));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tvTab = tab.getCustomView().findViewById(R.id.tv_tab);
                tvTab.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tvTab.setTextColor(Color.parseColor("#8C8F98"));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselection gets the selected style too, because select() on a tab that is
                // already selected triggers onTabReselected, not onTabSelected.
                TextView tvTab = tab.getCustomView().findViewById(R.id.tv_tab);
                tvTab.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tvTab.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_login_tab_text));
            }
        };
        loginTypeTab.addOnTabSelectedListener(loginTypeTabListener);

        // Selecting the first tab applies the selected style at once. The guard skips this when no
        // password-style login is enabled.
        if (loginTypeTab.getTabCount() > 0) {
            loginTypeTab.getTabAt(0).select();
        }

        if (WXLoginEnable) {
            ivWeixinLogin.setVisibility(View.VISIBLE);
            tvWeixinLogin.setVisibility(View.VISIBLE);
        } else {
            ivWeixinLogin.setVisibility(View.GONE);
            tvWeixinLogin.setVisibility(View.GONE);
        }
        if (midetoSSOLoginEnable) {
            ivSSOLogin.setVisibility(View.VISIBLE);
            tvSSOLogin.setVisibility(View.VISIBLE);
        } else {
            ivSSOLogin.setVisibility(View.GONE);
            tvSSOLogin.setVisibility(View.GONE);
        }
        if (WXWorkLoginEnable) {
            ivQywxLogin.setVisibility(View.VISIBLE);
            tvQywxLogin.setVisibility(View.VISIBLE);
        } else {
            ivQywxLogin.setVisibility(View.GONE);
            tvQywxLogin.setVisibility(View.GONE);
        }

        // The heading group is shown only when at least one third-party button is visible.
        if (WXLoginEnable || midetoSSOLoginEnable || WXWorkLoginEnable) {
            loginTypeTitle.setVisibility(View.VISIBLE);
        } else {
            loginTypeTitle.setVisibility(View.GONE);
        }
    }

    private void handleLoginTypePermissionError() {
        // 查询登录权限失败的情况下 默认允许所有的登录类型
        initLoginTypeUI(true, true, true, true, true);
    }

    /**
     * Reads the host cached under "sp_vms_host". When empty, it fetches it once from the ECM
     * endpoint's "domain" field and caches it. This class never clears that key, so later calls
     * answer at once from the cache. Every failure reports error code 0.
     */
    private void checkVmsServer(FunCallback<String> callback) {
        String vmsHost = SpfUtils.getString("sp_vms_host", "");
        if (vmsHost.isEmpty()) {
            AsyncHttpUtil.get()
                    .url(Config.getEcmUrl() + "/ecm/terminal/vms")
                    .tag("queryVmsServer")
                    .mainThread(true)
                    .build()
                    .request(new StringRequestCallable() {
                        @Override
                        public void onSuccess(String responseBody) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                String domain = jsonObject.optString("domain");
                                // An empty or missing domain counts as failure and is not cached,
                                // so the next call asks the server again.
                                if (domain.isEmpty()) {
                                    callback.onFailure(new UlinkError(0, "服务器地址为空"));
                                } else {
                                    SpfUtils.putString("sp_vms_host", domain);
                                    callback.onSuccess(domain);
                                }
                            } catch (JSONException e) {
                                callback.onFailure(new UlinkError(0, "服务器地址解析失败"));
                            }
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            callback.onFailure(new UlinkError(0, errorMsg));
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            // Cancelling this first-run dialog closes the login screen altogether.
                            LoadingProgressDialog.showLoading(LoginActivity.this, "初始化", "queryVmsServer", dialog -> LoginActivity.this.finish());
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            LoadingProgressDialog.stopLoading();
                        }
                    });
        } else {
            callback.onSuccess(vmsHost);
        }
    }

    private void requestPermissions() {
        // Location and storage permissions are requested together under RC_LOCATION, with the
        // location rationale string shown to the user.
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        EasyPermissions.requestPermissions(this,
                getString(R.string.location_rationale),
                RC_LOCATION,
                permissions);
    }
}
