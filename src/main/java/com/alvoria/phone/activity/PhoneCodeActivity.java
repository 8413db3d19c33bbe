/*
 * Verifies a viewer's phone number before joining a live session. In this flow the user picks a
 * country code (default +86) through a picker screen and requests a verification code. The
 * returned code is checked with the server, which gives back a token and a temporary user id;
 * these are stored in shared preferences under keys that include the live session's id. A final
 * registration check then opens either the live screen or the pre-registration screen. Both reuse
 * the incoming intent. Throughout the flow the activity shares `countryCode`, the `phone` captured
 * when a code was requested, one countdown `Timer`, and the country list, which is loaded in
 * `initView` and destroyed in `onDestroy`.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.LanguageUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.phonecode.Country;
import com.alvoria.phone.view.phonecode.Language;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.log.LogManager;
import com.gyf.immersionbar.ImmersionBar;

import ecm.model.LiveInfo;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCodeActivity extends BaseActivity {
    private static final String TAG = PhoneCodeActivity.class.getSimpleName();

    @BindView(R.id.ll_phone)
    View llPhone;
    @BindView(R.id.et_phone)
    EditText etPhone;
    @BindView(R.id.et_phone_code)
    EditText etPhoneCode;
    @BindView(R.id.btn_next_step)
    Button btnNextStep;
    @BindView(R.id.tv_meeting_title)
    TextView tvMeetingTitle;
    @BindView(R.id.btn_get_phone_code)
    TextView btnRequestPhoneCode;
    @BindView(R.id.tv_country_code)
    TextView tvCountryCode;


    /**
     * Taken from the `live_info` extra and possibly null. Its id keys the stored token and user
     * id, with "" used when it is absent.
     */
    private LiveInfo liveInfo;

    /**
     * Always held with a leading "+": set to "+86" in `initData`, then replaced by the picker
     * result.
     */
    private String countryCode;
    /**
     * The number as it was when a code was last requested, not the current field text.
     * `checkPhoneCode` verifies this value, so editing the field afterwards does not change what
     * is sent.
     */
    private String phone;

    /**
     * Length of the countdown in seconds; the button shows 59s down to 1s before it is re-enabled.
     */
    private final int BUTTON_DISABLE_DURATION = 60;//按钮禁用时长，单位s


    /**
     * Used only when `countryCode` is "+86", and through `matches`, so the whole input must fit.
     * An optional +86 or 0086 prefix and spaces are allowed. For example, "13812345678" passes:
     * "13" plus 8 fits the `13([0-3]|[5-9])` branch, and "12345678" fills `\d{8}`. A number
     * starting "12" matches no branch.
     */
    private final String REGEX_MOBILE = "((\\+86|0086)?\\s*)((134[0-8]\\d{7})|(((13([0-3]|[5-9]))|(14[5-9])|15([0-3]|[5-9])|(16(2|[5-7]))" +
            "|17([0-3]|[5-8])|18[0-9]|19(1|[8-9]))\\d{8})|(14(0|1|4)0\\d{7})|(1740([0-5]|[6-9]|[10-12])\\d{7}))";//判断手机号

    /**
     * At most one countdown runs: `startCountDownTimer` cancels the old timer before making a new
     * one, and `onDestroy` cancels whatever is left.
     */
    private Timer timer;

    private static final String EXTRA_CONTENT_TYPE = "content_type";

    /**
     * Matched in `onActivityResult` to pick out the country picker's reply.
     */
    private final static int REQUEST_CODE_COUNTRY_PICKER = 0;

    @Override
    public void initData() {
        liveInfo = getIntent().getParcelableExtra("live_info");
        countryCode = "+86";
    }

    @Override
    public void initView() {
        // Full-screen layout with dark status-bar icons.
        ImmersionBar.with(this).fullScreen(true).statusBarDarkFont(true).init();
        if (liveInfo != null) {
            tvMeetingTitle.setText(liveInfo.getSubject());
        }

        tvCountryCode.setText(countryCode);
        Locale appLocale = LanguageUtil.getAppLocale(this);
        // `Locale.CHINA` is zh_CN, so only that exact locale loads the simplified Chinese list;
        // any other locale, including other Chinese ones, gets the English list.
        if (Locale.CHINA.equals(appLocale)) {
            try {
                long startTime = System.currentTimeMillis();
                Country.load(this, Language.SIMPLIFIED_CHINESE);
                long endTime = System.currentTimeMillis();
                LogManager.d(TAG, "加载简体中文国家码，耗时：" + (endTime - startTime) + "ms");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                long startTime = System.currentTimeMillis();
                Country.load(this, Language.ENGLISH);
                long endTime = System.currentTimeMillis();
                LogManager.d(TAG, "加载英文国家码，耗时：" + (endTime - startTime) + "ms");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_phone_code;
    }

    @OnFocusChange(R.id.et_phone)
    public void onPhoneEdittextFocusChanged(boolean hasFocus) {
        // The container's selected state follows the phone field's focus, so its look changes with
        // focus.
        llPhone.setSelected(hasFocus);
    }

    /**
     * The two input callbacks mirror each other. Each takes the changed text from its argument and
     * the other field's text from the view, and enables the next button only when both are
     * non-empty.
     */
    public void onPhoneInputChanged(CharSequence phone) {
        String code = etPhoneCode.getText().toString();
        btnNextStep.setEnabled(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code));
    }

    public void onPhoneCodeInputChanged(CharSequence phoneCode) {
        String phone = etPhone.getText().toString();
        btnNextStep.setEnabled(!TextUtils.isEmpty(phoneCode) && !TextUtils.isEmpty(phone));
    }

    @OnClick(R.id.btn_back)
    public void onBack() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, not `resultCode`. Any returned intent's `country` JSON
        // is applied; for example, {"code":"44"} gives "+44". A missing `code` key yields just
        // "+".
        if (requestCode == REQUEST_CODE_COUNTRY_PICKER && data != null) {
            String countryJsonStr = data.getStringExtra("country");
            try {
                JSONObject countryJsonObj = new JSONObject(countryJsonStr);
                String countryCode1 = countryJsonObj.optString("code");
                countryCode = "+" + countryCode1;
                tvCountryCode.setText(countryCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further ticks from posting view updates to a destroyed
        // activity.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
        //销毁国家码数据
        Country.destroy();
    }

    @OnClick(R.id.btn_get_phone_code)
    public void requestPhoneCode() {
        phone = etPhone.getText().toString();
        // The number is stored in the `phone` field here, and that stored value is what
        // `checkPhoneCode` later verifies.
        if (isMobile(phone)) {
            //请求验证码
            btnRequestPhoneCode.setClickable(false);
            // Making the button unclickable blocks a second tap while the request is in flight.
            // `onFinish` restores clickability in every case, while success separately keeps the
            // button disabled for the countdown.
            requestPhoneCode(countryCode, phone);
        } else {
            ToastUtil.toast(this, "请输入正确的手机号");
        }
    }

    @OnClick(R.id.btn_next_step)
    public void checkPhoneCode() {
        String phoneCode = etPhoneCode.getText().toString();
        // The code is checked first, then the phone. `phone` is empty until a code has been
        // requested at least once.
        if (TextUtils.isEmpty(phoneCode)) {
            ToastUtil.toast(this, "验证码不能为空");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.toast(this, "手机号不能为空");
            return;
        }

        //保存手机号
        SpfUtils.putString("phone_number", phone);

        //校验手机验证码
        checkPhoneCode(phone, phoneCode);
    }

    @OnClick(R.id.rl_country_code)
    public void openCountryPicker() {
        // Opens `ContainerActivity` with `content_type` 5 and waits for the chosen country in
        // `onActivityResult`.
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtra(EXTRA_CONTENT_TYPE, 5);
        startActivityForResult(intent, REQUEST_CODE_COUNTRY_PICKER);
    }

    /**
     * 手机号验证
     *
     * @return 验证通过返回true
     */
    public boolean isMobile(String phone) {
        // An empty number is rejected for every country; a non-empty one is matched against the
        // pattern only for +86.
        if (TextUtils.isEmpty(phone)) {
            return false;
        } else if (!"+86".equals(countryCode)) {
            // Numbers for countries other than mainland China are checked by the server.
            return true;
        } else {
            // The pattern is compiled again on each call.
            Pattern p = Pattern.compile(REGEX_MOBILE);
            Matcher m = p.matcher(phone);
            return m.matches();
        }
    }


    /**
     * 获取验证码
     */
    private void requestPhoneCode(String countryCode, String phone) {
        // Sends the "+"-prefixed country code and the raw number as separate fields.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("prefix", countryCode)
                    .put("mobilePhone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/sendPhoneCode")
                .reqObj(requestJson.toString())
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onSuccess(Result result) {
                        int resultCode = result.getCode();
                        // Only code 0 starts the countdown. Any other code shows the server
                        // message, and `onFinish` makes the button tappable again right away.
                        if (resultCode == 0) {
                            disableRequestCodeButton();
                        } else {
                            ToastUtil.toast(PhoneCodeActivity.this, result.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        ToastUtil.toast(PhoneCodeActivity.this, "验证码发送失败：" + errMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(PhoneCodeActivity.this, "校验中", "checkPhoneCode");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after both success and failure, so the button can always be tapped
                        // again unless the countdown has disabled it.
                        btnRequestPhoneCode.setClickable(true);
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * 校验手机验证码
     */
    private void checkPhoneCode(String phone, String phoneCode) {
        // Only the number and the code are sent; the country prefix is not part of this request.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("mobilePhone", phone)
                    .put("code", phoneCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/checkPhoneCode")
                .tag("checkPhoneCode")
                .reqObj(requestJson.toString())
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            int code = resultObj.optInt("code", -1);
                            if (code == 0) {
                                JSONObject dataObj = resultObj.optJSONObject("data");
                                // When code 0 arrives without a `data` object, nothing is stored,
                                // shown or opened.
                                if (dataObj != null) {
                                    String token = dataObj.optString("token");
                                    String liveUserId = dataObj.optString("liveUserId");
                                    String confid = (liveInfo != null ? liveInfo.getId() : "");
                                    // The token must be saved before `checkIsFinishedPreRegister`
                                    // runs, because that method reads it back from preferences
                                    // under this same key.
                                    SpfUtils.putString("live_token_" + confid, token);
                                    SpfUtils.putString("live_tmp_user_id_" + confid, liveUserId);
                                    checkIsFinishedPreRegister();
                                }
                            } else {
                                ToastUtil.toast(PhoneCodeActivity.this, resultObj.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        ToastUtil.toast(PhoneCodeActivity.this, "验证码校验失败：" + errMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(PhoneCodeActivity.this, "校验中", "checkPhoneCode");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * 启动预注册页面
     */
    private void startPreRegisterActivity() {
        // Reusing the incoming intent carries its extras, including `live_info`, on to the next
        // screen.
        Intent intent = getIntent();
        intent.setClass(this, PreRegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 启动直播页面
     */
    private void startLivingActivity() {
        Intent intent = getIntent();
        intent.setClass(this, LivingAcitivity.class);
        // Adds the flag and the session id (or "") to the reused intent before the live screen
        // starts.
        intent.putExtra("finishedPreRegister", true);
        intent.putExtra("ulink_confid", this.liveInfo != null ? liveInfo.getId() : "");
        startActivity(intent);
        finish();
    }

    private void disableRequestCodeButton() {
        btnRequestPhoneCode.setEnabled(false);
        startCountDownTimer();
    }

    private void startCountDownTimer() {
        // Cancelling any earlier timer keeps two countdowns from decrementing the same label.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // The counter belongs to this task. The first tick runs at once with delay 0 and shows
            // 59s; the sixtieth tick, about 59 seconds later, reaches 0 and resets the button.
            int countDownTime = BUTTON_DISABLE_DURATION;

            @Override
            public void run() {
                // `Timer` tasks run on a background thread, so the label update and the decrement
                // are posted to the UI thread.
                runOnUiThread(() -> {
                    btnRequestPhoneCode.setText((--countDownTime) + "s");
                    if (countDownTime == 0) {
                        // `timer` still points at this timer unless a newer countdown has replaced
                        // it.
                        timer.cancel();
                        btnRequestPhoneCode.setText("重新获取");
                        btnRequestPhoneCode.setEnabled(true);
                    }
                });
            }
        }, 0, 1000);
    }

    private void checkIsFinishedPreRegister() {
        // The id falls back to "" exactly as in `checkPhoneCode`, so the lookup key matches the
        // one that was written.
        String confid = (liveInfo != null ? liveInfo.getId() : "");
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("token", SpfUtils.getString("live_token_" + confid, ""));
            extraObj.put("destId", confid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/checkLiveRegister")
                .reqObj(extraObj.toString())
                .mainThread(true)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onSuccess(Result result) {
                        // The response's message field is stored as the temporary user name before
                        // the branch, whichever screen opens next.
                        String userName = result.getMessage();
                        SpfUtils.putString("live_tmp_user_name", userName);
                        int code = result.getCode();
                        // Only code 1 opens the live screen; every other code, including 0, goes
                        // to pre-registration.
                        if (code == 1) {
                            //进入直播
                            startLivingActivity();
                        } else {
                            //进入预注册
                            startPreRegisterActivity();
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        ToastUtil.toast(PhoneCodeActivity.this, errMsg);
                        // A failed check closes this screen, so verification has to start over
                        // from the previous screen.
                        PhoneCodeActivity.this.finish();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(PhoneCodeActivity.this, PhoneCodeActivity.this.getString(R.string.loading));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }
}
