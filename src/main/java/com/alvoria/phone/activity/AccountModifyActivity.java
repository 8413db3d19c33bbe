/*
 * Lets the user edit the phone number and email prefilled from the launching intent's TEL and MAIL
 * extras, and saves them to the server. Tapping the title-bar save action validates both fields,
 * then sends a PUT with the stored user id. A loading dialog covers the request, and a successful
 * reply closes the screen.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import api.model.Result;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号编辑界面
 */
public class AccountModifyActivity extends BaseHeadActivity {
    @BindView(R.id.et_tel)
    EditText etTel;
    @BindView(R.id.et_email)
    EditText etMail;

    /**
     * Matches an optional +86 or 0086 prefix with optional spaces, then an 11-digit mobile number
     * from the listed prefix ranges. For example, 13812345678 matches through 13, 8 and eight more
     * digits, and +86 13812345678 matches too.
     */
    private final String REGEX_MOBILE = "((\\+86|0086)?\\s*)((134[0-8]\\d{7})|(((13([0-3]|[5-9]))|(14[5-9])|15([0-3]|[5-9])|(16(2|[5-7]))" +
            "|17([0-3]|[5-8])|18[0-9]|19(1|[8-9]))\\d{8})|(14(0|1|4)0\\d{7})|(1740([0-5]|[6-9]|[10-12])\\d{7}))";

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_account_modify;
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.account_info));
        setTitleRight(getString(R.string.account_modify_save));
        etTel.setText(getIntent().getStringExtra("TEL"));
        etMail.setText(getIntent().getStringExtra("MAIL"));
    }

    @Override
    public void initData() {}

    @Override
    protected void onRightClick() {
        super.onRightClick();
        // The phone is checked before the email, so when both are invalid only the phone error is
        // shown.
        if(isPhoneValid(etTel.getText().toString())){
            if(isMailValid(etMail.getText().toString())){
                //成功后，关闭界面
                updateAccountInfo();
            }else{
                ToastUtil.toast(this,"邮箱格式不正确");
            }
        }else{
            ToastUtil.toast(this,"手机号格式不正确");
        }
    }

    private void updateAccountInfo() {
        String tel = etTel.getText().toString();
        String mail = etMail.getText().toString();

        JSONObject object = new JSONObject();
        try {
            // The user id comes from stored preferences with an empty default. If a put throws,
            // the exception is printed and the request still goes out with whatever keys were
            // already added.
            object.put("id", SpfUtils.getString("sp_userid", ""));
            object.put("mobilephone", tel);
            object.put("email", mail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The update is a PUT with the stored VMS token as the Authorization header, and its tag
        // is the same string as the loading dialog's tag.
        AsyncHttpUtil.putJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/updateUser")
                .tag("updateUser")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(object.toString())
                .mainThread(true)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<Result>())
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(AccountModifyActivity.this, getString(R.string.loading), "updateUser");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(AccountModifyActivity.this, "修改失败：" + errorMsg);
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        // Only a response code of 0 counts as success, which sets a result with an
                        // empty intent and closes the screen; any other code keeps the screen open
                        // and shows the server's message.
                        if (responseInfo.getCode() == 0) {
                            ToastUtil.toast(AccountModifyActivity.this, "修改成功");
                            setResult(RESULT_CANCELED, new Intent());
                            finish();
                        } else {
                            ToastUtil.toast(AccountModifyActivity.this, responseInfo.getMessage());
                        }
                    }
                });
    }

    private boolean isPhoneValid(String phone){
        // An empty field is accepted, so the user can clear the phone number; otherwise the whole
        // string must match the pattern.
        if (TextUtils.isEmpty(phone)) {
            return true;
        } else {
            return Pattern.matches(REGEX_MOBILE, phone);
        }
    }

    private boolean isMailValid(String mail){
        if (TextUtils.isEmpty(mail)) {
            return true;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
        }
    }
}
