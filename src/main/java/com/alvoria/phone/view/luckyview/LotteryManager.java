/*
 * Drives the lottery flow for one activity. It asks the server for the lottery configuration and
 * opens the wheel dialog, then stores each draw result, shows the result and winner dialogs, and
 * submits the winner's shipping details. show() fills lotteryAward and lotteryUserInfo, and
 * getAward() fills lotteryResult; GiftDialog and the shipping form read these back through this
 * object. The user-context fields go into the configuration, draw and status requests. The
 * Activity is held weakly and fetched again at each use for dialogs, toasts and loading
 * indicators. Outcomes reach the caller through OnLotteryResultListener.
 */
package com.alvoria.phone.view.luckyview;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import api.model.Result;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.LotteryAward;
import com.alvoria.phone.model.LotteryInitializeConfigRep;
import com.alvoria.phone.model.LotteryResult;
import com.alvoria.phone.model.LotteryUserInfo;
import com.alvoria.phone.model.LotteryWinner;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：所有的抽奖逻辑处理都写在此类
 */

public class LotteryManager {

    /**
     * Accepts an optional +86 or 0086 prefix followed by optional whitespace, then a number from
     * one of the listed prefix groups. isMobile uses Pattern.matches, which needs the whole input
     * to match, so any text around the number fails.
     */
    private static final String REGEX_MOBILE = "((\\+86|0086)?\\s*)((134[0-8]\\d{7})|(((13([0-3]|[5-9]))|(14[5-9])|15([0-3]|[5-9])|(16(2|[5-7]))|17([0-3]|[5-8])|18[0-9]|19(1|[8-9]))\\d{8})|(14(0|1|4)0\\d{7})|(1740([0-5]|[6-9]|[10-12])\\d{7}))";

    /**
     * Latest instance of each dialog, replaced every time one is opened; isLotteryShowing looks at
     * three of them.
     */
    private LuckyWheelDialog luckyWheelDialog;
    private WinnerListDialog winnerListDialog;
    private GiftDialog giftDialog;
    private NormalDialog userInfoInputDialog;

    /**
     * Held weakly so the manager does not keep a finished Activity alive; get() returns null once
     * that Activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    private OnLotteryResultListener lotteryResultListener;

    /**
     * Request context copied into JSON bodies and query strings; userRole is sent under the key
     * supply.
     */
    private String liveId;
    private String userId;
    private String userType;
    private String status;
    private String userRole;
    private String activityId;

    /**
     * Filled from server responses: lotteryAward and lotteryUserInfo by show(), lotteryResult by
     * getAward().
     */
    private LotteryAward lotteryAward;
    private LotteryResult lotteryResult;
    private LotteryUserInfo lotteryUserInfo;

    /**
     * Leaves every context field null, so they must be set through the setters before show().
     * JSONObject.put drops a key whose value is null, and the request would go out without it.
     */
    public LotteryManager(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public LotteryManager(Activity activity, String liveId, String userId, String userType, String status, String userRole, String activityId) {
        this.liveId = liveId;
        this.userId = userId;
        this.userType = userType;
        this.status = status;
        this.userRole = userRole;
        this.activityId = activityId;
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public LotteryManager setOnLotteryResultListener(OnLotteryResultListener lotteryResultListener) {
        this.lotteryResultListener = lotteryResultListener;
        return this;
    }

    public WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    public void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public LotteryAward getLotteryAward() {
        return lotteryAward;
    }

    public LotteryResult getLotteryResult() {
        return lotteryResult;
    }

    /**
     * Asynchronous: it returns at once, and the wheel opens later only if the configuration
     * request succeeds. The sort type is always asc, and userRole is passed as supply.
     */
    public LotteryManager show() {
        queryAwardInfo(liveId, userId, userType, status, "asc", userRole, activityId, new FunCallback<Result<LotteryInitializeConfigRep>>() {
            @Override
            public void onSuccess(Result<LotteryInitializeConfigRep> result) {
                // queryAwardInfo calls onSuccess only when getData() is non-null, so these
                // getData() calls work on a present object.
                List<LotteryAward> initialLotteryConfigList = result.getData().getInitialLotteryConfigList();
                lotteryUserInfo = result.getData().getUserInfo();
                if (initialLotteryConfigList == null || initialLotteryConfigList.isEmpty()) {
                    ToastUtil.toast(activityRef.get(), "该抽奖不存在");
                } else {
                    // 默认从可用的配置数据中取第一个
                    lotteryAward = initialLotteryConfigList.get(0);
                    // Status 1 is the only value that opens the wheel; any other value is reported
                    // as an ended lottery. The wheel also needs a live Activity, so when it is
                    // gone nothing opens and no message is shown.
                    if (lotteryAward.getLotteryAwardActivity().getStatus() == 1) {
                        if (activityRef.get() != null) {
                            luckyWheelDialog = new LuckyWheelDialog(activityRef.get(), LotteryManager.this);
                            luckyWheelDialog.show();
                        }
                    } else {
                        ToastUtil.toast(activityRef.get(), "抽奖已结束");
                    }
                }
            }

            @Override
            public void onFailure(UlinkError error) {
                ToastUtil.toast(activityRef.get(), error.errorMessage);
            }
        });
        return this;
    }

    /**
     * This dialog is not counted by isLotteryShowing.
     */
    public void showLotteryLogDialog(List<LotteryWinner.WinnerSummary> winnerSummaryList) {
        winnerListDialog = new WinnerListDialog(activityRef.get(), winnerSummaryList);
        winnerListDialog.show();
    }

    /**
     * Posts the context as JSON to getInitializeConfig and shows a loading indicator, tagged with
     * the request's tag, from onStart until onFinish. JSONObject.put throws only for a null name
     * or a non-finite number, and neither can occur with these string values.
     */
    private void queryAwardInfo(String liveId, String userId, String userType, String status, String lotterySortType, String supply, String activityId, final FunCallback<Result<LotteryInitializeConfigRep>> callback) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("liveId", liveId);
            reqObj.put("liveUserId", userId);
            reqObj.put("userType", userType);
            reqObj.put("status", status);
            reqObj.put("lotterySortType", lotterySortType);
            reqObj.put("supply", supply);
            reqObj.put("activityId", activityId);//抽奖id
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/lottery/getInitializeConfig")
                .tag("getInitializeConfig")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(reqObj.toString())
                .responseType(new TypeToken<Result<LotteryInitializeConfigRep>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<LotteryInitializeConfigRep>>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<LotteryInitializeConfigRep>>() {
                    @Override
                    public void onFailed(int code, String errMsg) {
                        callback.onFailure(new UlinkError(code, errMsg));
                    }

                    @Override
                    public void onSuccess(Result<LotteryInitializeConfigRep> responseInfo) {
                        // A response without data becomes a failure carrying the server's code and
                        // message, so a caller's onSuccess can rely on getData().
                        if (responseInfo.getData() != null) {
                            callback.onSuccess(responseInfo);
                        } else {
                            callback.onFailure(new UlinkError(responseInfo.getCode(), responseInfo.getMessage()));
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Fetches the Activity twice, once as the host and once for the loading
                        // text.
                        LoadingProgressDialog.showLoading(activityRef.get(), activityRef.get().getString(R.string.loading), "getInitializeConfig");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Builds a new GiftDialog on every call; it reads lotteryResult, so call it only after
     * getAward has stored a result.
     */
    protected void showGift() {
        giftDialog = new GiftDialog(activityRef.get(), this);
        giftDialog.show();
    }

    protected void showUserInfoInput() {
        // The shown handlers dismiss this form only after a successful submit or through the
        // cancel button; a validation or submit failure leaves it open with the user's input kept.
        userInfoInputDialog = new NormalDialog(activityRef.get())
                .setTitle("收货信息确认")
                .setContent(R.layout.dialog_lottery_user_info)
                .setDialogCancelable(false)
                .setLimitWidth(false)
                .setOnCreateListener(new NormalDialog.OnCreateListener() {
                    @Override
                    public void onCreate(View view, Dialog dialog) {
                        EditText etName = (EditText) dialog.findViewById(R.id.et_name);
                        EditText etPhone = (EditText) dialog.findViewById(R.id.et_phone);
                        EditText etCompany = (EditText) dialog.findViewById(R.id.et_company);

                        // Prefills name, phone and company from the user info loaded by show();
                        // the address field is not prefilled.
                        if (lotteryUserInfo != null) {
                            etName.setText(lotteryUserInfo.getName());
                            etPhone.setText(lotteryUserInfo.getPhone());
                            etCompany.setText((lotteryUserInfo.getCompany()));
                        }
                    }
                })
                .setYesOnclickListener(activityRef.get().getString(R.string.confirm), new NormalDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick(View view, final Dialog dialog) {
                        // The fields are looked up again from the dialog at click time instead of
                        // being kept from onCreate.
                        EditText etName = (EditText) dialog.findViewById(R.id.et_name);
                        EditText etPhone = (EditText) dialog.findViewById(R.id.et_phone);
                        EditText etCompany = (EditText) dialog.findViewById(R.id.et_company);
                        EditText etAddress = (EditText) dialog.findViewById(R.id.et_address);

                        String name = etName.getText().toString();
                        String phone = etPhone.getText().toString();
                        String company = etCompany.getText().toString();
                        String address = etAddress.getText().toString();
                        // Checks run in order and stop at the first failure: name, phone, company
                        // and address must be non-empty, and then the phone must match the
                        // pattern. For example, an empty name together with a malformed phone
                        // reports only the name.
                        if (TextUtils.isEmpty(name)) {
                            ToastUtil.toast(activityRef.get(), "姓名不能为空");
                        } else if (TextUtils.isEmpty(phone)) {
                            ToastUtil.toast(activityRef.get(), "电话号码不能为空");
                        } else if (TextUtils.isEmpty(company)) {
                            ToastUtil.toast(activityRef.get(), "公司不能为空");
                        } else if (TextUtils.isEmpty(address)) {
                            ToastUtil.toast(activityRef.get(), "收货地址不能为空");
                        } else if (isMobile(phone) == false) {
                            ToastUtil.toast(activityRef.get(), "电话号码不正确");
                        } else {
                            // The log id comes from the last draw stored by getAward, and the PUT
                            // updates that award record.
                            submitAwardUserInfo(lotteryResult.getLogId(), name, phone, company, address, new FunCallback<Result>() {
                                @Override
                                public void onSuccess(Result result) {
                                    dialog.dismiss();
                                    ToastUtil.toast(activityRef.get(), "提交成功");
                                }

                                @Override
                                public void onFailure(UlinkError error) {
                                    ToastUtil.toast(activityRef.get(), error.errorMessage);
                                }
                            });
                        }
                    }
                })
                .setNoOnclickListener(activityRef.get().getString(R.string.cancel), new NormalDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        userInfoInputDialog.show();
    }

    /**
     * Posts a draw request with 5-second connect, write and read timeouts and no loading
     * indicator. The response data is stored in lotteryResult before any check, so even a rejected
     * draw replaces the previous result.
     */
    protected void getAward(String activityId, final FunCallback<Result<LotteryResult>> callback) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("liveId", liveId);
            reqObj.put("liveUserId", userId);
            reqObj.put("userType", userType);
            reqObj.put("activityId", activityId);
            reqObj.put("supply", userRole);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/lottery/getAward")
                .tag("getAward")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(reqObj.toString())
                .responseType(new TypeToken<Result<LotteryResult>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<LotteryResult>>())
                .connectTimeout(5 * 1000)
                .writeTimeout(5 * 1000)
                .readTimeout(5 * 1000)
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<LotteryResult>>() {
                    @Override
                    public void onFailed(int code, String errMsg) {
                        callback.onFailure(new UlinkError(code, errMsg));
                    }

                    @Override
                    public void onSuccess(Result<LotteryResult> responseInfo) {
                        lotteryResult = responseInfo.getData();
                        if (responseInfo.getCode() != 0) {
                            callback.onFailure(new UlinkError(responseInfo.getCode(), responseInfo.getMessage()));
                        } else {
                            // An outer code of 0 still counts as a failure when the data is
                            // missing or its own code is "-5"; the failure then carries the outer
                            // code and message. For example, outer code 0 with result code "-5"
                            // reaches onFailure with code 0.
                            if (lotteryResult == null || "-5".equals(lotteryResult.getCode())) {
                                callback.onFailure(new UlinkError(responseInfo.getCode(), responseInfo.getMessage()));
                            } else {
                                callback.onSuccess(responseInfo);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the four shipping fields with PUT to the award log named by logId in the path. Success
     * means an outer code of 0, and the callback then receives null instead of the response.
     */
    protected void submitAwardUserInfo(String logId, String name, String phone, String company, String address, final FunCallback<Result> callback) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("name", name);//姓名
            reqObj.put("phone", phone);//电话
            reqObj.put("company", company);//公司
            reqObj.put("address", address);//地址
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.putJson()
                .url(Config.getVmsUrl() + "/admin/lottery/changeLotteryAwardLog/" + logId)
                .tag("changeLotteryAwardLog")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(reqObj.toString())
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<Result>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onFailed(int code, String errMsg) {
                        callback.onFailure(new UlinkError(code, errMsg));
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            callback.onSuccess(null);
                        } else {
                            callback.onFailure(new UlinkError(responseInfo.getCode(), responseInfo.getMessage()));
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(activityRef.get(), activityRef.get().getString(R.string.loading), "changeLotteryAwardLog");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * GET with the context as query parameters; userId is sent as fkId.
     */
    protected void queryAwardStatus(String activityId, String liveId, String userId, String userType, final FunCallback<Result<LotteryResult>> callback) {
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/lottery/awardLog/getAwardStatus")
                .addUrlParam("liveId", liveId)
                .addUrlParam("fkId", userId)
                .addUrlParam("userType", userType)
                .addUrlParam("activityId", activityId)
                .tag("getAwardStatus")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .responseType(new TypeToken<Result<LotteryResult>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<LotteryResult>>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<LotteryResult>>() {
                    @Override
                    public void onFailed(int code, String errMsg) {
                        // On transport failure this method shows the toast itself before calling
                        // back, so the caller's onFailure need not show it again.
                        ToastUtil.toast(activityRef.get(), errMsg);
                        callback.onFailure(new UlinkError(code, errMsg));
                    }

                    @Override
                    public void onSuccess(Result<LotteryResult> responseInfo) {
                        // As with the configuration request, missing data is passed on as a
                        // failure with the server's code and message.
                        if (responseInfo.getData() != null) {
                            callback.onSuccess(responseInfo);
                        } else {
                            callback.onFailure(new UlinkError(responseInfo.getCode(), responseInfo.getMessage()));
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(activityRef.get(), activityRef.get().getString(R.string.loading), "getAwardStatus");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * True while the wheel, the gift dialog or the shipping form is showing; the winner list
     * dialog is not counted.
     */
    public boolean isLotteryShowing() {
        return (luckyWheelDialog != null && luckyWheelDialog.isShowing()) || (giftDialog != null && giftDialog.isShowing()) || (userInfoInputDialog != null && userInfoInputDialog.isShowing());
    }

    private boolean isMobile(String mobiles) {
        // Null or empty input is rejected before the pattern runs.
        if (TextUtils.isEmpty(mobiles)) return false;
        return Pattern.matches(REGEX_MOBILE, mobiles);
    }

    /**
     * Does nothing when no listener is set; both notify methods pass the activity id on unchanged.
     */
    protected void notifyLotteryFinished(String activityId) {
        if (lotteryResultListener != null) {
            lotteryResultListener.onLotteryFinished(activityId);
        }
    }

    protected void notifyLotteryNotFinish(String activityId) {
        if (lotteryResultListener != null) {
            lotteryResultListener.onLotteryNotFinish(activityId);
        }
    }

    /**
     * Implemented by the caller and registered through setOnLotteryResultListener; each notify
     * call invokes exactly one of these two methods.
     */
    public interface OnLotteryResultListener {

        void onLotteryFinished(String activityId);

        void onLotteryNotFinish(String activityId);
    }
}
