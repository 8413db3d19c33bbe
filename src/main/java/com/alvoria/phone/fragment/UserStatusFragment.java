/*
 * Shows which of four presence statuses is current and lets the user pick another, sending the
 * choice to a server. initData copies the "user_status" argument into a field, and initView shows
 * the check mark for that code, so the mark only reflects the argument if initData has already
 * run. A click on one of the four rows shows only that row's mark and then posts the login name
 * and the chosen code as JSON. The marks are changed before the request is sent and are not
 * reverted if it fails, so the screen can show a status the server never accepted.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.ImageView;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatusFragment extends BaseFragment {
    @BindView(R.id.iv_online_check)
    ImageView ivOnlineCheck;
    @BindView(R.id.iv_offline_check)
    ImageView ivOfflineCheck;
    @BindView(R.id.iv_not_disturb_check)
    ImageView ivNotDisturbCheck;
    @BindView(R.id.iv_invisibility_check)
    ImageView ivInvisibilityCheck;

    /**
     * The empty default matches no case in initView, so no check mark is shown until a code from
     * "0" to "3" arrives through the arguments.
     */
    private String userStatus = "";

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_user_status;
    }

    @Override
    public void initView() {
        // "0" online, "1" offline, "2" do not disturb, "3" invisible
        switch (userStatus) {
            case "0":
                ivOnlineCheck.setVisibility(View.VISIBLE);
                break;
            case "1":
                ivOfflineCheck.setVisibility(View.VISIBLE);
                break;
            case "2":
                ivNotDisturbCheck.setVisibility(View.VISIBLE);
                break;
            case "3":
                ivInvisibilityCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void initData() {
        if (getArguments() != null) {
            // A missing key gives "" rather than null, which keeps the string switch in initView
            // from throwing a NullPointerException.
            userStatus = getArguments().getString("user_status", "");
        }
    }

    @OnClick({R.id.rl_online, R.id.rl_offline, R.id.rl_not_disturb, R.id.rl_invisibility})
    public void clickUserStatus(View view) {
        // This local hides the field of the same name, so a click never updates the field; it
        // keeps the value read from the arguments.
        String userStatus;
        switch (view.getId()) {
            // Each case sets all four marks explicitly, so exactly one is visible afterwards
            // whatever was shown before.
            case R.id.rl_offline:
                ivOnlineCheck.setVisibility(View.GONE);
                ivOfflineCheck.setVisibility(View.VISIBLE);
                ivNotDisturbCheck.setVisibility(View.GONE);
                ivInvisibilityCheck.setVisibility(View.GONE);
                userStatus = "1";
                break;
            case R.id.rl_not_disturb:
                ivOnlineCheck.setVisibility(View.GONE);
                ivOfflineCheck.setVisibility(View.GONE);
                ivNotDisturbCheck.setVisibility(View.VISIBLE);
                ivInvisibilityCheck.setVisibility(View.GONE);
                userStatus = "2";
                break;
            case R.id.rl_invisibility:
                ivOnlineCheck.setVisibility(View.GONE);
                ivOfflineCheck.setVisibility(View.GONE);
                ivNotDisturbCheck.setVisibility(View.GONE);
                ivInvisibilityCheck.setVisibility(View.VISIBLE);
                userStatus = "3";
                break;
            case R.id.rl_online:
                ivOfflineCheck.setVisibility(View.GONE);
                ivNotDisturbCheck.setVisibility(View.GONE);
                ivInvisibilityCheck.setVisibility(View.GONE);
                ivOnlineCheck.setVisibility(View.VISIBLE);
                userStatus = "0";
                break;
            // The four bound ids all have cases, so this branch only runs for another id; it would
            // send "0" without touching any mark.
            default:
                userStatus = "0";
                break;
        }

        // Cancels any request still pending under the tag set below, so rapid switching leaves
        // only the latest choice in flight.
        AsyncHttpUtil.cancelTag("updateImUserOnlineStatus");

        JSONObject parameter = new JSONObject();
        try {
            parameter.put("loginName", UserUtil.getUserLoginName());
            parameter.put("imUserOnlineStatus", userStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL and Authorization token are read from Config on every click rather than cached,
        // so a changed server or token applies to the next click.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/im/updateImUserOnlineStatus")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(parameter)
                .tag("updateImUserOnlineStatus")
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<Void>>() {
                    @Override
                    public void onFailed(int i, String s) {
                        // Only the server's message is shown; the check marks keep the new choice
                        // even though the update failed.
                        ToastUtil.toast(mActivity, s);
                    }

                    // Nothing is needed on success because the marks were already updated before
                    // the request.
                    @Override
                    public void onSuccess(Result<Void> data) {}

                });
    }

}
