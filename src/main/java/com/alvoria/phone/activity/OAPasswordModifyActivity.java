/*
 * Changes the password of an OA login, checking the new password as it is typed against a rule
 * fetched from the server. initData loads the rule, and initPasswordRuleTips shows its length and
 * complexity limits. onPasswordInputChanged ticks the three status icons and enables the confirm
 * button only when all three pass. On confirm, the fields and the login credentials from the
 * launching intent are checked, and the encrypted new password is posted; on success the plaintext
 * new password goes back to the caller.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.UserPasswordLoginFragment;
import com.alvoria.phone.model.PasswordRule;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.util.CryptoUtil;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class OAPasswordModifyActivity extends BaseHeadActivity {
    private final static String TAG = "PasswordModifyActivity";

    @BindView(R.id.et_new_password)
    EditText etNewPassword;
    @BindView(R.id.tv_min_pwd_desc)
    TextView tvMinPwdDesc;
    @BindView(R.id.iv_min_pwd_status)
    ImageView ivMinPwdStatus;
    @BindView(R.id.tv_max_pwd_desc)
    TextView tvMaxPwdDesc;
    @BindView(R.id.iv_max_pwd_status)
    ImageView ivMaxPwdStatus;
    @BindView(R.id.tv_pwd_complex_desc)
    TextView tvPwdComplexDesc;
    @BindView(R.id.iv_pwd_complex_status)
    ImageView ivPwdComplexStatus;
    @BindView(R.id.group_password_rule)
    Group groupPasswordRule;
    @BindView(R.id.et_confirm_password)
    EditText etConfirmPassword;
    @BindView(R.id.btn_confirm_modify)
    Button btnConfirmModify;

    /**
     * Copies of the two fields, taken at confirm time; newPassword is later returned to the
     * caller.
     */
    private String newPassword;
    private String confirmPassword;
    /**
     * Null until queryPwdConfig succeeds with code 0.
     */
    private PasswordRule rule;

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.change_password));
    }

    @Override
    public void initData() {
        // The server base comes from preferences; when none is stored it is empty and the rule
        // request URL has no host.
        String oa_api_server = SpfUtils.getString("oa_api_server", "");
        queryPwdConfig(oa_api_server);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_password_modify_oa;
    }

    @OnClick(R.id.btn_confirm_modify)
    public void confirmModifyClick() {
        newPassword = etNewPassword.getText().toString();
        confirmPassword = etConfirmPassword.getText().toString();
        //获取登录账户信息
        String loginName = getIntent().getStringExtra("login_name");
        String loginPassword = getIntent().getStringExtra("login_password");
        //获取接口地址
        String oaApiServer = SpfUtils.getString("oa_api_server", "");
        // Checks run in order: empty fields, mismatch, then missing credentials or server. Only
        // the first failing check is reported.
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            ToastUtil.toast(this, "密码不能为空");
        } else if (!newPassword.equals(confirmPassword)) {
            ToastUtil.toast(this, "两次密码不一致，请检查");
        } else if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(loginPassword)
                || TextUtils.isEmpty(oaApiServer)) {
            ToastUtil.toast(this, "非法操作");
        } else {
            // Only the new password goes through CryptoUtil.encrypt; the old one is not encrypted
            // here.
            modifyPassword(oaApiServer, loginName, CryptoUtil.encrypt(newPassword), loginPassword);
        }

    }

    /**
     * Matches TextWatcher.onTextChanged. Example with min 6, max 16, complexity 1: "Abc123" has
     * length 6 (>= 6, <= 16) and passes the regex, so all three icons are selected and the button
     * is enabled.
     */
    public void onPasswordInputChanged(CharSequence s, int start, int before, int count) {
        //按密码规则校验位数与复杂度
        if (null != rule) {
            ivMinPwdStatus.setSelected(s.length() >= rule.getPwd_min());
            ivMaxPwdStatus.setSelected(s.length() <= rule.getPwd_max());
            ivPwdComplexStatus.setSelected(isMatchPwdComplex(rule.getPwd_complex(), s.toString()));
        }
        // While the rule is null the icons are not changed above, so the button state follows
        // whatever they already were.
        if (ivMinPwdStatus.isSelected() && ivMaxPwdStatus.isSelected() && ivPwdComplexStatus.isSelected()) {
            btnConfirmModify.setEnabled(true);
        } else {
            btnConfirmModify.setEnabled(false);
        }
        // The icons are cleared for empty input after the button state has been computed, so the
        // new state shows only from the next keystroke.
        if (TextUtils.isEmpty(s)) {
            ivMinPwdStatus.setSelected(false);
            ivMaxPwdStatus.setSelected(false);
            ivPwdComplexStatus.setSelected(false);
        }
    }

    //【需求】创建和修改密码支持密码复杂度设置
    private boolean isMatchPwdComplex(int complexType, String password) {
        //默认为 0:无复杂度要求；1:字母大写、字母小写、数字组合；2:字母、数字、特殊字符组合
        switch (complexType) {
            //字母大写、字母小写、数字组合
            case 1:
                // Lookaheads need at least one lowercase letter, one uppercase letter and one
                // digit, and the body allows only letters and digits, at least 3 of them: "aB1"
                // matches, "ab12" fails for lack of an uppercase letter.
                String mixedCaseDigitRegex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{3,}$";
                return Pattern.compile(mixedCaseDigitRegex).matcher(password).find();
            //字母、数字、特殊字符组合
            case 2:
                // Needs a letter, a digit and one of the listed special characters, with no other
                // characters and at least 3 in length: "a1!" matches, "abc12" fails.
                String letterDigitSpecialRegex = "^(?=.*[A-Za-z])(?=.*\\d)(?=.*[$@$!%*#?&])[A-Za-z\\d$@$!%*#?&]{3,}$";
                return Pattern.compile(letterDigitSpecialRegex).matcher(password).find();
            case 0:
            default:
                // Any complexity value other than 1 or 2 counts as no requirement.
                return true;
        }
    }

    /**
     * 获取服务器配置的密码规则
     */
    private void queryPwdConfig(String oaApiServer) {
        AsyncHttpUtil
                .get()
                .url(oaApiServer + "/cop-system/pwdconfig/getConfig")
                .tag("queryPwdConfig")
                .mainThread(true)
                .responseType(new TypeToken<Result<PasswordRule>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<PasswordRule>>() {
                    @Override
                    public void onSuccess(Result<PasswordRule> responseInfo) {
                        // On a non-zero code or a failed request, rule stays null, the tips group
                        // is not made visible here, and typing never changes the icons.
                        if (responseInfo.getCode() == 0) {
                            rule = responseInfo.getData();
                            initPasswordRuleTips(rule);
                        }

                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {

                    }
                });
    }

    private void initPasswordRuleTips(PasswordRule rule) {
        if (rule == null) {
            return;
        }
        groupPasswordRule.setVisibility(View.VISIBLE);
        tvMinPwdDesc.setText(String.format(Locale.CHINESE, "密码位数不小于%d位", rule.getPwd_min()));
        tvMaxPwdDesc.setText(String.format(Locale.CHINESE, "密码位数不大于%d位", rule.getPwd_max()));
        //默认为 0:无复杂度要求；1:字母大写、字母小写、数字组合；2:字母、数字、特殊字符组合
        switch (rule.getPwd_complex()) {
            case 1:
                tvPwdComplexDesc.setText("字母大写、字母小写、数字组合");
                break;
            case 2:
                tvPwdComplexDesc.setText("字母、数字、特殊字符组合");
                break;
            // Values other than 0, 1 or 2 leave the complexity text unchanged, although
            // isMatchPwdComplex treats them as no requirement.
            case 0:
                tvPwdComplexDesc.setText("不限制");
                break;
        }

    }

    private void modifyPassword(String oaApiServer, String username, String newPwd, String oldPwd) {
        try {
            // Values are percent-encoded here because addEncodedFormParam takes values that are
            // already encoded. UTF-8 is a charset every Java runtime must support, so the catch is
            // not reached in practice.
            username = URLEncoder.encode(username, "utf-8");
            newPwd = URLEncoder.encode(newPwd, "utf-8");
            oldPwd = URLEncoder.encode(oldPwd, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The passwords go in the form body, not the url that servers and proxies record.
        String url = oaApiServer + "/cop-system/resetPwd/editPassword";
        AsyncHttpUtil
                .post()
                .url(url)
                .addEncodedFormParam("loginName", username)
                .addEncodedFormParam("newPassword", newPwd)
                .addEncodedFormParam("oldPassword", oldPwd)
                .tag("modifyPassword")
                .mainThread(true)
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<String>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(OAPasswordModifyActivity.this, "修改中", "modifyPassword");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        onPasswordModifyFailed(errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<String> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            onPasswordModifySuccess();
                        } else {
                            // The fields are cleared on a server-side rejection; the null checks
                            // cover a reply that arrives after the views were unbound.
                            if (null != etNewPassword) {
                                etNewPassword.setText("");
                            }
                            if (null != etConfirmPassword) {
                                etConfirmPassword.setText("");
                            }
                            onPasswordModifyFailed(responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    private void onPasswordModifySuccess() {
        Intent intent = new Intent();
        intent.putExtra("password_modify_new_password", newPassword);
        // The caller receives the plaintext new password with the result code defined by
        // UserPasswordLoginFragment, and this screen closes.
        setResult(UserPasswordLoginFragment.RES_CODE_PASSWORD_MODIFY_SUCCESS, intent);
        finish();
    }

    private void onPasswordModifyFailed(String reason) {
        ToastUtil.toast(this, reason);
    }
}
