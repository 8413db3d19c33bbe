/*
 * Shows the signed-in user's profile page. Names read through SpfUtils fill the screen at once,
 * and then two requests refresh it. One fetches the user record, which later feeds the info and
 * tenant screens and gates the personal-account screen. The other fetches the avatar and, when IM
 * is enabled, an online status. Sticky EventBus events update the version row and the status dot,
 * whose color comes from getUserStatusColor. The click handlers open other activities with
 * whatever data has arrived so far, and both requests are tagged so onDestroy can cancel them.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import api.model.Result;
import api.model.UpdateInfo;
import api.model.User;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ContainerActivity;
import com.alvoria.phone.activity.FeedbackActivity;
import com.alvoria.phone.activity.LoginActivity;
import com.alvoria.phone.activity.MyInfoActivity;
import com.alvoria.phone.activity.PasswordModifyActivity;
import com.alvoria.phone.activity.SettingsActivity;
import com.alvoria.phone.activity.TenantInfoActivity;
import com.alvoria.phone.activity.VersionInfoActivity;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.EcmConnectionState;
import com.alvoria.phone.model.UserStatusNotify;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UpdateUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@BindEventBus
public class MeFragment extends BaseFragment {

    @BindView(R.id.tv_me_name)
    TextView tvMeName;
    @BindView(R.id.iv_me_head)
    ImageView ivMeHead;
    @BindView(R.id.tv_me_tenant)
    TextView tvMeTenant;
    @BindView(R.id.cl_password)
    ConstraintLayout clPassword;
    @BindView(R.id.tv_account_status)
    TextView tvAccountStatus;
    @BindView(R.id.tv_app_version)
    TextView tvAppVersion;

    /**
     * The status dot is driven by three paths: onEcmStatus when IM is disabled, and
     * receiveUserStatus or the avatar response when it is enabled.
     */
    @BindView(R.id.iv_ecm_status_dot)
    ImageView ivEcmStatusDot;
    /**
     * Null until getMyInfo gets a response with code 0; handlers that read it must cope with null.
     */
    private User user;
    /**
     * Set only when an update is needed, so it stays null for an app that is up to date.
     */
    private UpdateInfo updateInfo;

    @Override
    public void initView() {
        // The password row is shown only when the stored update_password flag is true; a missing
        // key means the row is hidden.
        boolean isShowPwd = SpfUtils.getBoolean("update_password", false);
        String name = SpfUtils.getString("ulink_name", "");
        String orgnizationName = SpfUtils.getString("orgnization_name", "");
        clPassword.setVisibility(isShowPwd ? View.VISIBLE : View.GONE);
        tvMeName.setText(name);
        tvMeTenant.setText(orgnizationName);
        loadUserHead();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_me;
    }

    @Override
    public void initData() {
        getMyInfo();
    }

    @OnClick(R.id.cl_app_version)
    public void gotoVersionDetail() {
        Intent intent = new Intent(getContext(), VersionInfoActivity.class);
        // This extra is null unless receiveUpdateInfo has seen a newer version.
        intent.putExtra("UpdateInfo", updateInfo);
        startActivity(intent);
    }


    @OnClick(R.id.cl_settings)
    public void gotoSetttings() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        intent.putExtra("register_user", true);
        startActivity(intent);
    }

    @OnClick(R.id.cl_my_info)
    public void gotoMyselfInfo() {
        Intent intent = new Intent(mActivity, MyInfoActivity.class);
        // May pass null if the user request has not succeeded yet.
        intent.putExtra("UserInfo", user);
        startActivity(intent);
    }

    @OnClick(R.id.cl_my_tenant)
    public void gotoMyTenant() {
        Intent intent = new Intent(mActivity, TenantInfoActivity.class);
        // Without a user the extra is left out, so the tenant screen gets no TenantInfo.
        if(user != null)
            intent.putExtra("TenantInfo", user.getTenant());
        startActivity(intent);
    }

    @OnClick(R.id.cl_my_feedback)
    public void gotoFeedback() {
        Intent intent = new Intent(mActivity, FeedbackActivity.class);
        // The tenant id comes from preferences and is an empty string when none is stored.
        intent.putExtra("ID", SpfUtils.getString("tenant_id", ""));
        intent.putExtra("FeedbackType", 2);
        startActivity(intent);
    }

    @OnClick(R.id.tv_logout)
    public void logout() {
        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "logout");
        UserUtil.logout(new FunCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LoadingProgressDialog.stopLoading();
                Intent intent = new Intent(mActivity, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK makes the login screen the only activity in a new task,
                // so back cannot return here; the host activity is finished as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                mActivity.finish();
            }

            @Override
            public void onFailure(UlinkError error) {
                // On failure only the dialog is closed; the user stays signed in on this page and
                // sees no message.
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    @OnClick(R.id.cl_password)
    public void modifyPasword() {
        startActivity(new Intent(mActivity, PasswordModifyActivity.class));
    }

    @OnClick(R.id.cl_personal_account)
    public void personalAccountClick() {
        // Does nothing when no cloud rooms are known, which includes any time before the user
        // request succeeds.
        if(null == user || null == user.getCloudRooms() || user.getCloudRooms().size() <= 0)
            return;
        Intent intent = new Intent(mActivity, ContainerActivity.class);
        intent.putExtra("content_type", 1);
        intent.putExtra("account_type", 1);
        intent.putExtra("choose_enable", false);
        startActivity(intent);
    }

    private void getMyInfo() {
        // An absent id gives an empty string, so the URL then ends with the path's slash.
        String userId = SpfUtils.getString("sp_userid", "");
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/associated/getUser/" + userId).tag("getMyInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .responseType(new TypeToken<Result<User>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<User>>())
                .build()
                .request(new JsonRequestCallable<Result<User>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // isAdded guards the toast, because the response can arrive after the
                        // fragment is detached.
                        if (isAdded())
                            ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<User> responseInfo) {
                        // Only code 0 counts as success; any other code shows the server's
                        // message.
                        if (responseInfo.getCode() == 0) {
                            user = responseInfo.getData();
                            updateMyInfo(user);
                        } else if (isAdded())
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading), "getMyInfo");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Sticky delivery means the latest UpdateInfo posted before registration still reaches this
     * page. The server's version code is compared by UpdateUtil.needUpdate.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveUpdateInfo(UpdateInfo updateInfo) {
        if (UpdateUtil.needUpdate(getContext(), updateInfo.getData().getCode())) {
            this.updateInfo = updateInfo;
            tvAppVersion.setText("有新版本！");
        } else {
            tvAppVersion.setText("已是最新版本");
        }
    }

    private void updateMyInfo(User user) {
        if (user == null)
            return;
        // The tenant name from the server replaces the organization name that initView showed.
        if (user.getTenant() != null)
            tvMeTenant.setText(user.getTenant().getName());
        //如果没有账号，显示未激活
        if (user.getCloudRooms() == null || user.getCloudRooms().size() == 0) {
            // The status text changes only for an empty or missing room list; otherwise the
            // layout's default text stays.
            tvAccountStatus.setText(R.string.nonactivated);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the two requests this fragment starts, matched by the tags set in getMyInfo and
        // loadUserHead.
        AsyncHttpUtil.cancelTag("getMyInfo");
        AsyncHttpUtil.cancelTag("getUserInfoByLoginName");
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEcmStatus(EcmConnectionState ecmConnectionState) {
        // With IM enabled the dot is driven by user status instead, so ECM events are ignored.
        if (SystemConfigUtil.isIMEnable()) {
            return;
        }

        // Visibility follows the stored ecm_binding flag; the color below is still set while the
        // dot is hidden.
        if (!SpfUtils.getBoolean("ecm_binding", false))
            ivEcmStatusDot.setVisibility(View.GONE);
        else
            ivEcmStatusDot.setVisibility(View.VISIBLE);
        // Code 200 takes the color for status "0" (#1EE55A); any other code takes the color for
        // "4" (#CDCDCD).
        if (ecmConnectionState.getCode() == 200) {
            ivEcmStatusDot.setColorFilter(getUserStatusColor("0"));
        } else {
            ivEcmStatusDot.setColorFilter(getUserStatusColor("4"));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveUserStatus(UserStatusNotify userStatusNotify) {
        if (SystemConfigUtil.isIMEnable()) {
            // The int status becomes a string key. For example, 2 becomes "2" and maps to #F35449,
            // while an unlisted value such as 7 falls to the default grey.
            ivEcmStatusDot.setColorFilter(getUserStatusColor(String.valueOf(userStatusNotify.getStatus())));
            ivEcmStatusDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a status key to a color; null, empty and unknown keys all return #CDCDCD, the same as
     * "4".
     */
    private int getUserStatusColor(String status) {
        if (TextUtils.isEmpty(status))
            return Color.parseColor("#CDCDCD");
        switch (status) {
            case "0":
                return Color.parseColor("#1EE55A");
            case "1":
                return Color.parseColor("#EEA43C");

            case "2":
                return Color.parseColor("#F35449");

            case "3":
                return Color.parseColor("#807F7F");

            case "4":
                return Color.parseColor("#CDCDCD");
        }
        return Color.parseColor("#CDCDCD");
    }

    private void loadUserHead(){
        // The request body has the form {"userIds":[loginName],"needPhoto":1}.
        JSONObject object = new JSONObject();
        try{
            JSONArray userIds = new JSONArray();
            userIds.put(UserUtil.getUserLoginName());
            object.put("userIds", userIds);
            object.put("needPhoto", 1);
        }catch (JSONException e){
            // A JSONException is only logged; the request is still sent with whatever fields were
            // added.
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/im/getUserInfoByLoginName").tag("getUserInfoByLoginName")
                .reqObj(object)
                .addHeaderParam("Authorization", Config.getVmsToken()).mainThread(true)
                .responseType(new TypeToken<Result<List<User>>>(){}.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<List<User>>>())
                .build()
                .request(new JsonRequestCallable<Result<List<User>>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // On failure the head is drawn with no photo path, using the name from
                        // UserUtil.getUserName().
                        ImageUtil.loadHead(ivMeHead, null, UserUtil.getUserName());
                    }
                    @Override
                    public void onSuccess(Result<List<User>> responseInfo) {
                        // A non-zero code leaves the avatar unchanged.
                        if (responseInfo.getCode() == 0){
                            List<User> userList = responseInfo.getData();
                            // Only the first user in the list is used, since one login name was
                            // sent.
                            if (!userList.isEmpty()){
                                User user = userList.get(0);
                                ImageUtil.loadHead(ivMeHead, user.getPhotoPath(), user.getName());
                                if(SystemConfigUtil.isIMEnable()){
                                    ivEcmStatusDot.setColorFilter(getUserStatusColor(user.getOnlineStatus()));
                                    ivEcmStatusDot.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
    }
}
