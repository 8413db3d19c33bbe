/*
 * Handles sign-in with a phone number and a texted verification code. A tap on the code button
 * checks the number against REGEX_MOBILE and posts it with countryCode to the check-code endpoint.
 * A zero result code starts a Timer that keeps that button disabled while it counts down. The
 * login tap posts the phone and code as a PhoneCodeLoginReq; a zero result saves the user through
 * UserUtil and opens MainActivity in a fresh task. PhoneCodeLoginFragment_ViewBinding fills the
 * view fields and wires the listeners, and the countdown and onDestroy share the timer field.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import api.model.Result;
import api.model.UserLoginRes;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.MainActivity;
import com.alvoria.phone.model.BaseLoginReq;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.PhoneCodeLoginReq;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCodeLoginFragment extends BaseFragment {
    @BindView(R.id.ll_phone) View llPhone;
    @BindView(R.id.et_phone) EditText etPhone;
    @BindView(R.id.et_phone_code) EditText etPhoneCode;
    @BindView(R.id.btn_get_phone_code) TextView btnRequestPhoneCode;
    @BindView(R.id.btn_login) Button btnLogin;

    /**
     * Holds the running countdown; it is replaced on each restart and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Countdown length in seconds; with one tick per second starting at once, the button shows 59
     * down to 0 before it is enabled again.
     */
    private final int BUTTON_DISABLE_DURATION = 60;

    /**
     * Accepts an optional +86 or 0086 prefix and optional whitespace, then a number starting with
     * 1 from one of the listed prefix groups; Pattern.matches needs the whole string to match, so
     * any trailing text fails.
     */
    private final String REGEX_MOBILE = "((\\+86|0086)?\\s*)((134[0-8]\\d{7})|(((13([0-3]|[5-9]))|(14[5-9])|15([0-3]|[5-9])|(16(2|[5-7]))|17([0-3]|[5-8])|18[0-9]|19(1|[8-9]))\\d{8})|(14(0|1|4)0\\d{7})|(1740([0-5]|[6-9]|[10-12])\\d{7}))";

    /**
     * Sent as the prefix field with every code request; nothing here changes it.
     */
    private String countryCode = "+86";

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_phone_code_login;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is null if no code was ever sent; cancelling stops further ticks from posting
        // updates to this fragment's views.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Only the phone format is checked here; an empty or non-matching number shows a toast and
     * sends nothing.
     */
    @OnClick(R.id.btn_get_phone_code)
    public void clickGetPhoneCode() {
        String phone = etPhone.getText().toString();
        if (isMobile(phone)) {
            requestPhoneCode(countryCode, phone);
        } else {
            ToastUtil.toast(mActivity, "请输入正确的手机号");
        }
    }

    /**
     * Checks only that both fields are non-empty; on this path the phone is not matched against
     * REGEX_MOBILE.
     */
    @OnClick(R.id.btn_login)
    public void login() {
        String phone = etPhone.getText().toString();
        String phoneCode = etPhoneCode.getText().toString();
        
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.toast(mActivity, "手机号不能为空");
            return;
        }

        if (TextUtils.isEmpty(phoneCode)) {
            ToastUtil.toast(mActivity, "验证码不能为空");
            return;
        }

        login(new PhoneCodeLoginReq(phone, phoneCode), new JsonRequestCallable<Result<UserLoginRes>>() {
            @Override
            public void onSuccess(Result<UserLoginRes> responseInfo) {
                if (responseInfo.getCode() == 0) { // 验证码登录成功
                    // This path has no password, so an empty string is passed along with the whole
                    // result.
                    saveUserInfo(responseInfo, "");
                    jump2MainActivity();
                } else {
                    ToastUtil.toast(mActivity, responseInfo.getMessage());
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(mActivity, errorMsg);
            }

            @Override
            public void onStart() {
                super.onStart();

                // Uses the same "login" tag as the request; the dialog is closed again in
                // onFinish.
                LoadingProgressDialog.showLoading(mActivity, "登录中", "login");
            }

            @Override
            public void onFinish() {
                super.onFinish();

                LoadingProgressDialog.stopLoading();
            }
        });
    }

    @OnFocusChange(R.id.et_phone)
    public void onPhoneEdittextFocusChanged(boolean hasFocus) {
        llPhone.setSelected(hasFocus);
    }

    /**
     * Called by the binding's text watcher on each phone edit with the new text, so login is
     * enabled only when that text and the current code text are both non-empty.
     */
    public void onPhoneInputChanged(CharSequence s) {
        btnLogin.setEnabled(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(etPhoneCode.getText().toString()));
    }

    /**
     * Same rule as onPhoneInputChanged with the two fields swapped, so either field going empty
     * disables login.
     */
    public void onPhoneCodeInputChanged(CharSequence s) {
        btnLogin.setEnabled(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(etPhone.getText().toString()));
    }

    /**
     * Returns false for null or empty input before the regex runs.
     */
    public boolean isMobile(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        } else {
            return Pattern.matches(REGEX_MOBILE, mobiles);
        }
    }

    private void requestPhoneCode(String countryCode, String mobilePhone) {
        // setClickable(false) blocks repeat taps while the request is in flight; onFinish restores
        // clickability, and a successful send separately calls setEnabled(false) for the
        // countdown.
        btnRequestPhoneCode.setClickable(false);

        JSONObject object = new JSONObject();
        // A JSONException is only printed; the request still goes out with whatever fields were
        // put.
        try {
            object.put("prefix", countryCode);
            object.put("phone", mobilePhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/auth/getLoginPhoneCheckCode")
                .tag("getLoginPhoneCheckCode")
                .reqObj(object.toString())
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onSuccess(Result responseInfo) {
                        // A zero code means the text was sent; any other code shows the server
                        // message and leaves the button usable.
                        if (responseInfo.getCode() == 0) {
                            disableRequestCodeButton(); // 开始倒计时
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(mActivity, "验证码发送失败：" + errorMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                        LoadingProgressDialog.showLoading(mActivity, "获取中", "getLoginPhoneCheckCode");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        btnRequestPhoneCode.setClickable(true);
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * The request object is serialised by GsonRequestInterceptor, and the reply is parsed into
     * Result<UserLoginRes> through the TypeToken so the generic payload type is kept.
     */
    private void login(BaseLoginReq req, JsonRequestCallable<Result<UserLoginRes>> callable) {
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/auth/login")
                .tag("login")
                .mainThread(true)
                .reqObj(req)
                .requestInterceptor(new GsonRequestInterceptor())
                .responseType(new TypeToken<Result<UserLoginRes>>() {}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(callable);
    }

    /**
     * Disabling, not just unclicking, keeps the button off after onFinish restores clickability,
     * until the countdown enables it.
     */
    private void disableRequestCodeButton() {
        btnRequestPhoneCode.setEnabled(false);

        startCountDownTimer();
    }

    private void startCountDownTimer() {
        // Cancel any earlier countdown first so two timers never decrement the same button.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Each task has its own counter. It is decremented before display, so the first tick
            // at delay 0 shows 59, and the tick about 59 seconds later reaches 0.
            int countDownTime = BUTTON_DISABLE_DURATION;

            @Override
            public void run() {
                // TimerTask.run executes on the Timer's background thread, so the view changes are
                // posted to the UI thread.
                runOnUiThread(() -> {
                    btnRequestPhoneCode.setText(--countDownTime + "s后重新获取");
                    if (countDownTime == 0) {
                        // Cancelling stops further ticks; the button then shows the retry text and
                        // is enabled again.
                        timer.cancel();
                        btnRequestPhoneCode.setText("重新获取");
                        btnRequestPhoneCode.setEnabled(true);
                    }
                });
            }
        }, 0, 1000);
    }

    private void saveUserInfo(Result<UserLoginRes> result, String password) {
        UserUtil.saveUserInfo(result, password);
    }

    private void jump2MainActivity() {
        Intent intent = new Intent(mActivity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so Back from MainActivity does not
        // return to the login screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("JumpFromLogin", true);
        startActivity(intent);
    }
}
