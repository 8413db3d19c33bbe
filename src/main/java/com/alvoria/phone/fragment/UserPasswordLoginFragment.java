/*
 * Runs the username/password sign-in screen: a login tap posts the name and the encrypted password
 * to the VMS auth endpoint, and each success callback then starts the next asynchronous step. That
 * chain is: save the user info, look up unaccepted agreements, accept the active ones, fetch the
 * OA server pair, log into OA, then open either the main activity or the password-change screen.
 * The plain username and password are captured once in login() and read again by later steps, so
 * those steps use what was typed at the time of the tap. Once the VMS login has stored user info,
 * the failure callbacks of the later steps clear it again through resetUserData. A static failure
 * counter shared on the application decides whether a login tap first needs a swipe captcha.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import api.model.Result;
import api.model.UserLoginRes;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.UlinkApplication;
import com.alvoria.phone.activity.MainActivity;
import com.alvoria.phone.activity.OAPasswordModifyActivity;
import com.alvoria.phone.model.Agreement;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.PasswordLoginReq;
import api.util.DeviceUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.captcha.CaptchaDialog;
import com.alvoria.phone.view.captcha.SwipeCaptchaView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.util.CryptoUtil;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPasswordLoginFragment extends BaseFragment {
    @BindView(R.id.et_username)
    EditText etUsername;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.et_email)
    EditText etEmail;
    @BindView(R.id.btn_login)
    Button btnLogin;
    @BindView(R.id.btn_send_email)
    Button btnSendEmail;
    @BindView(R.id.tv_forgot_password)
    TextView tvForgotPassword;
    /**
     * Plain-text values taken from the input fields by login(); queryOAServer and
     * jump2PasswordModifyActivity encrypt password again from here, so they depend on login()
     * having run first.
     */
    private String username;
    private String password;

    /**
     * Extra keys under which jump2PasswordModifyActivity passes the login name and the encrypted
     * password to the password-change screen.
     */
    public static final String EXTRA_LOGIN_NAME = "login_name";
    public static final String EXTRA_LOGIN_PASSWORD = "login_password";
    public static final String PASSWORD_MODIFY_FAILED_REASON = "password_modify_failed_reason";
    public static final String PASSWORD_MODIFY_NEW_PASSWORD = "password_modify_new_password";

    /**
     * onActivityResult acts only on this request code together with
     * RES_CODE_PASSWORD_MODIFY_SUCCESS (3); a result of RES_CODE_PASSWORD_MODIFY_FAILED (2) gets
     * no handling in this class.
     */
    private static final int REQ_CODE_PASSWORD_MODIFY = 0x01;
    public static final int RES_CODE_PASSWORD_MODIFY_FAILED = 0x02;
    public static final int RES_CODE_PASSWORD_MODIFY_SUCCESS = 0x03;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_user_password_login;
    }

    @Override
    public void initView() {
        // Prefills the last stored user name from "sp_auth_user" (empty by default) and empties
        // the password, so the password has to be typed again each time the view is built.
        etUsername.setText(SpfUtils.getString("sp_auth_user", ""));
        etPassword.setText("");
        // Tapping the end drawable toggles password visibility
        etPassword.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, so this needs an eye
                // icon set there. For example, width 600, icon 48, paddingEnd 24 and paddingStart
                // 24 give 504, and a finger lifted at x ≥ 504 toggles visibility.
                int eyeViewStart = etPassword.getWidth() - etPassword.getCompoundDrawables()[2].getBounds().width() - etPassword.getPaddingEnd() - etPassword.getPaddingStart();
                if (motionEvent.getX() >= eyeViewStart) {
                    // Only the HideReturns singleton counts as visible; any other transformation,
                    // including the default password one, is treated as hidden and switches to
                    // visible.
                    if (etPassword.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                        // getDrawableSimple sets bounds first, because setCompoundDrawables draws
                        // with the drawable's own bounds and would show nothing without them.
                        etPassword.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_hide_password), null);
                        etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        etPassword.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_show_password), null);
                        etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                    // Consuming the up event stops the EditText from handling the icon tap itself;
                    // touches left of the icon return false and behave as normal.
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public void initData() {
        // Starts every entry into the screen with the cached user info cleared.
        resetUserData();
    }

    @OnClick(R.id.tv_forgot_password)
    public void showForgotPasswordView() {
        // Replaces the login form with the email form; nothing in this class switches back.
        etUsername.setVisibility(View.GONE);
        etPassword.setVisibility(View.GONE);
        btnLogin.setVisibility(View.GONE);
        tvForgotPassword.setVisibility(View.GONE);
        etEmail.setVisibility(View.VISIBLE);
        btnSendEmail.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_login)
    public void loginClick() {
        // After three failed attempts a captcha has to be solved first
        if (UlinkApplication.passwordErrorCount < 3) {
            login();
        } else {
            new CaptchaDialog(new SwipeCaptchaView.OnCaptchaMatchCallback() {
                @Override
                public void matchSuccess(SwipeCaptchaView swipeCaptchaView) {
                    login();
                }

                @Override
                public void matchFailed(SwipeCaptchaView swipeCaptchaView) {

                }
            }).show(getParentFragmentManager(), "captcha");
        }
    }

    /**
     * The binding class calls this only on username text changes, so the button's enabled state
     * follows the username field alone, not the password.
     */
    public void onInputChanged(CharSequence sequence) {
        btnLogin.setEnabled(!TextUtils.isEmpty(sequence));
    }

    private void login() {
        // Kept in fields because later callbacks in the chain need the name and the plain password
        // long after this method returns.
        username = etUsername.getText().toString();
        password = etPassword.getText().toString();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // Only the encrypted password is passed on; an empty name or password shows a toast
            // and no request is sent.
            login(username, CryptoUtil.encrypt(password));
        } else {
            ToastUtil.toast(getActivity(), getString(R.string.name_password_not_empty));
        }
    }

    private void queryOAServer() {
        // The "domain" value must split on ';' into exactly two parts. For "a;b", "a" is saved as
        // oa_api_server and used as the base URL for loginOA, and "b" is saved as oa_server. A
        // missing domain gives "", which splits into one part, and that case or three parts skips
        // OA and opens the main activity directly.
        AsyncHttpUtil.get().url(Config.getEcmUrl() + "/ecm/terminal/oa").tag("queryVmsServer").mainThread(true).build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String server = jsonObject.optString("domain");
                            String[] split = server.split(";");
                            if (split.length == 2) {
                                SpfUtils.putString("oa_api_server", split[0]);
                                SpfUtils.putString("oa_server", split[1]);
                                loginOA(split[0], username, CryptoUtil.encrypt(password));
                            } else {
                                jump2MainActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            jump2MainActivity();
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e("queryOAServer", errorMsg);
                        ToastUtil.toast(getActivity(), errorMsg);
                        resetUserData();
                    }
                });
    }

    private void autoDoUserAgreement(String userId) {
        JSONObject jsonParam = new JSONObject();
        try {
            // The lookup is keyed by this device's generated id and the login id taken from the
            // VMS response.
            jsonParam.put("deviceString", DeviceUtil.generateUniqueDeviceIdCustom(getContext()));
            jsonParam.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getEcmUrl() + "/ecm/agreement/getUnDoAgreement")
                .reqObj(jsonParam.toString())
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<List<Agreement>>>() {
                }.getType())
                .build().request(new JsonRequestCallable<Result<List<Agreement>>>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(getActivity(), errorMsg);
                resetUserData();
            }

            @Override
            public void onSuccess(Result<List<Agreement>> responseInfo) {
                // A null or empty list means there is nothing to accept, so the flow goes straight
                // to the OA lookup.
                if (responseInfo.getData() == null || responseInfo.getData().size() <= 0) {
                    queryOAServer();
                } else {
                    promiseAgreement(responseInfo.getData(), userId);
                }
            }
        });
    }

    private void promiseAgreement(final List<Agreement> agreementList, String userId) {
        JSONArray jsonArray = new JSONArray();
        for (Agreement agreement : agreementList) {
            // Only agreements with isActive == 1 are accepted; if none is active, the request
            // still goes out with an empty promiseIds array.
            if (agreement.getIsActive() == 1) {
                jsonArray.put(agreement.getId());
            }
        }
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("promiseIds", jsonArray);
            jsonParam.put("operateSystem", "ANDROID");
            jsonParam.put("deviceString", DeviceUtil.generateUniqueDeviceIdCustom(getContext()));
            jsonParam.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getEcmUrl() + "/ecm/agreement/promiseAgreement")
                .tag("promiseAgreement")
                .reqObj(jsonParam.toString())
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseClazz(Result.class)
                .build().request(new JsonRequestCallable<Result>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // "do_user_agreement" records the outcome in both branches; only the success
                // branch carries on to the OA lookup.
                SpfUtils.putBoolean("do_user_agreement", false);
                ToastUtil.toast(getActivity(), errorMsg);
                resetUserData();
            }

            @Override
            public void onSuccess(Result responseInfo) {
                SpfUtils.putBoolean("do_user_agreement", true);
                queryOAServer();
            }
        });
    }

    private void loginOA(String ip, String loginName, String password) {
        try {
            // Percent-encoded before being handed to addEncodedFormParam; for example a space
            // becomes '+' and '+' becomes %2B. If encoding throws, the raw values are sent.
            loginName = URLEncoder.encode(loginName, "utf-8");
            password = URLEncoder.encode(password, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The name and password go in the form body, not the url that servers and proxies record.
        String loginUrl = ip + "/cop-system/api/login" + "?system=mobile";
        AsyncHttpUtil.post()
                .url(loginUrl).tag("loginOA")
                .addEncodedFormParam("loginname", loginName)
                .addEncodedFormParam("password", password)
                .connectTimeout(60 * 1000)
                .readTimeout(60 * 1000)
                .writeTimeout(60 * 1000)
                .mainThread(true)
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build().request(new JsonRequestCallable<Result<String>>() {

            @Override
            public void onStart() {
                super.onStart();
                LoadingProgressDialog.showLoading(getActivity(), getString(R.string.logging_in), "loginOA");
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(getActivity(), getString(R.string.login_failed) + errorMsg);
                resetUserData();
            }

            @Override
            public void onSuccess(Result<String> responseInfo) {
                int code = responseInfo.getCode();
                // Code 0 stores the returned data as "oa_token" and opens the main activity. Codes
                // other than 0 and 9001 clear the cached user info, undoing the save made after
                // the VMS login.
                if (code == 0) {
                    ToastUtil.toast(getActivity(), responseInfo.getMessage(), -1, 1);
                    SpfUtils.putString("oa_token", responseInfo.getData());
                    jump2MainActivity();
                } else if (code == 9001) {
                    // Server demands a password change before the OA login is usable
                    SpfUtils.putString("oa_token", responseInfo.getData());
                    ToastUtil.toast(getActivity(), getString(R.string.please_modify_password));
                    jump2PasswordModifyActivity();
                } else {
                    ToastUtil.toast(getActivity(), getString(R.string.login_failed) + responseInfo.getMessage());
                    resetUserData();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    private void jump2PasswordModifyActivity() {
        // The fragment's own startActivityForResult is used, so the outcome returns to this
        // fragment's onActivityResult under REQ_CODE_PASSWORD_MODIFY.
        Intent intent = new Intent(getActivity(), OAPasswordModifyActivity.class);
        intent.putExtra(EXTRA_LOGIN_NAME, username);
        intent.putExtra(EXTRA_LOGIN_PASSWORD, CryptoUtil.encrypt(password));
        startActivityForResult(intent, REQ_CODE_PASSWORD_MODIFY);
    }

    private void login(String username, String password) {

        // The encrypted current time in milliseconds, so the value differs on each attempt.
        String enterpriseCode = CryptoUtil.encrypt(String.valueOf(System.currentTimeMillis()));
        PasswordLoginReq loginReq = new PasswordLoginReq(username, password, enterpriseCode);
        // Unlike the later steps, the failures of this request leave the cached user info alone. A
        // non-zero response code raises the shared counter: three wrong replies take it from 0 to
        // 3, and the next tap then asks for the captcha. Transport failures in onFailed leave the
        // counter unchanged.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/auth/login").tag("login")
                .connectTimeout(60 * 1000)
                .readTimeout(60 * 1000)
                .writeTimeout(60 * 1000)
                .mainThread(true)
                .reqObj(loginReq)
                .requestInterceptor(new GsonRequestInterceptor())
                .responseType(new TypeToken<Result<UserLoginRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build().request(new JsonRequestCallable<Result<UserLoginRes>>() {

            @Override
            public void onStart() {
                super.onStart();
                // The tag lets this dialog belong to this request; onFinish closes it whether the
                // request succeeds or fails.
                LoadingProgressDialog.showLoading(getActivity(), getString(R.string.logging_in), "login");
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(getActivity(), getString(R.string.login_failed) + errorMsg);
            }

            @Override
            public void onSuccess(Result<UserLoginRes> responseInfo) {
                int code = responseInfo.getCode();
                if (code == 0) {
                    // Inside this callback, password is this method's parameter, meaning the
                    // encrypted value from login(), and that is what saveUserInfo stores, not the
                    // plain field.
                    UlinkApplication.passwordErrorCount = 0;
                    saveUserInfo(responseInfo, password);
                    // The login id from the response becomes the userId for the agreement lookup
                    // and its acceptance.
                    autoDoUserAgreement(responseInfo.getData().getUser().getLoginId());
                } else {
                    UlinkApplication.passwordErrorCount++;
                    ToastUtil.toast(getActivity(), getString(R.string.login_failed) + responseInfo.getMessage());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    private void saveUserInfo(Result<UserLoginRes> result, String decryptPwd) {
        UserUtil.saveUserInfo(result, decryptPwd);
    }

    private void resetUserData() {
        UserUtil.clearUserInfoCache();
    }

    private void jump2MainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole current task, so Back from the main activity
        // does not return to the login screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("JumpFromLogin", true);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful password change is handled: the field is emptied so the new password
        // must be typed for the next login.
        if (requestCode == REQ_CODE_PASSWORD_MODIFY && resultCode == RES_CODE_PASSWORD_MODIFY_SUCCESS) {
            ToastUtil.toast(getActivity(), getString(R.string.password_reset_complete));
            etPassword.setText("");
        }

    }

    private Drawable getDrawableSimple(int drawableRes) {
        // Needs the fragment to be attached, since getActivity() supplies the theme.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), drawableRes, getActivity().getTheme());
        if (drawable != null) {
            // Sizes the drawable to its minimum dimensions so setCompoundDrawables in the touch
            // listener can draw it; a null drawable is returned as is.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        return drawable;
    }

}
