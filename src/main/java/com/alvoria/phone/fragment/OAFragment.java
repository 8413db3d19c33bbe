/*
 * Shows the OA web home page in the inherited web view and keeps its login token fresh. initData
 * logs the user out and sends them to login when no OA API server is saved. Otherwise it builds
 * the page address from the saved OA server and token. Each resume asks the page to refresh and
 * checks the token with the API server. An expired answer triggers a new login with the saved
 * credentials, stores the returned token and asks the page to refresh again. Pausing cancels a
 * pending check.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import api.model.Result;

import com.alvoria.phone.activity.LoginActivity;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import ecm.EcmClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class OAFragment extends H5BaseFragment {

    private final static String TAG = "H5Fragment";

    @Override
    public void initData() {
        super.initData();

        // Runs first, so a missing API server logs out and finishes the host before any address is
        // built. The check below then stops initData.
        checkHasOaApiServer();
        if (TextUtils.isEmpty(SpfUtils.getString("oa_api_server", ""))) {
            return;
        }

        String oaServer = SpfUtils.getString("oa_server", "");
        if (TextUtils.isEmpty(oaServer)) {
            ToastUtil.toast(mActivity, "OA服务器地址为空");
        }

        String oaToken = SpfUtils.getString("oa_token", "");

        // Sets the inherited page address. With server S and token T it becomes S/#/home?token=T,
        // and the token is inserted as stored, without URL encoding.
        url = String.format(Locale.ENGLISH, "%s/#/home?token=%s",
                oaServer, oaToken);

        LogUtil.d(TAG, "oa url = " + url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is asked to refresh before the token is checked. If the check finds the token
        // expired, reFetchTokenAndReload asks for a second refresh after saving the new token.
        lazyRefreshWeb();
        keepTokenAlive();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a token check still in flight, matched by the tag that keepTokenAlive sets.
        AsyncHttpUtil.cancelTag("islogin");
    }

    private void checkHasOaApiServer() {
        String oaApiServer = SpfUtils.getString("oa_api_server", "");
        if (TextUtils.isEmpty(oaApiServer)) {
            ToastUtil.toast(mActivity, "请重新登录");
            EcmClient.instance().logout();
            clearAndJump();
        }
    }

    /**
     * Clears cached user data and opens login only while the fragment is still attached. The host
     * is finished whenever it exists.
     */
    private void clearAndJump() {
        UserUtil.clearUserInfoCache();
        if (mActivity != null) {
            if (isAdded())
                startActivity(new Intent(mActivity, LoginActivity.class));
            mActivity.finish();
        }
    }

    /**
     * Asks the API server whether the saved token is still logged in. Only code 9000 leads to any
     * action, and failures do nothing.
     */
    private void keepTokenAlive() {
        String oaApiServer = SpfUtils.getString("oa_api_server", "");
        String oaToken = SpfUtils.getString("oa_token", "");

        if (oaApiServer.isEmpty()) {
            LogUtil.e(TAG, "OA API地址为空");
            return;
        }
        // This local address is only for the check and is separate from the inherited page url.
        String url = oaApiServer + "/cop-system/api/islogin";
        AsyncHttpUtil.get().url(url)
                .addHeaderParam("Authorization", oaToken)
                .tag("islogin")
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<String>>() {

                    @Override
                    public void onSuccess(Result<String> responseInfo) {

                        //islogin接口 code 9000 就是登录已过期
                        if (responseInfo.getCode() == 9000) {
                            LogUtil.e(TAG, "token无效");
                            reFetchTokenAndReload();
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                    }
                });
    }


    /**
     * 登录已过期，重新请求刷新TOKEN并刷新页面
     */
    private void reFetchTokenAndReload() {
        //account pwd login
        String oaApiServer = SpfUtils.getString("oa_api_server", "");
        String httpUserName = SpfUtils.getString("sp_auth_user", "");
        String httpUserPwd = SpfUtils.getString("sp_auth_pwd", "");
        try {
            // Encoded here because the form params below are added as already encoded. UTF-8 is a
            // charset every Java platform supports, so the catch is not reached in practice.
            httpUserName = URLEncoder.encode(httpUserName, "utf-8");
            httpUserPwd = URLEncoder.encode(httpUserPwd, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //need username and password, sent in the form body, not the url
        String url = oaApiServer + "/cop-system/api/login?system=mobile";
        AsyncHttpUtil.post().url(url)
                .addEncodedFormParam("loginname", httpUserName)
                .addEncodedFormParam("password", httpUserPwd)
                .tag("loginOA")
                .mainThread(true)
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<String>>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(mActivity, "刷新TOKEN", "loginOA");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(mActivity, "刷新失败：" + errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<String> responseInfo) {
                        //loginSuccess
                        if (responseInfo.getCode() == 0 || responseInfo.getCode() == 9001) {
                            String data = responseInfo.getData();
                            SpfUtils.putString("oa_token", data);

                            // The page is not reloaded from url. It is only asked, through script,
                            // to refresh.
                            lazyRefreshWeb();
                        } else {
                            ToastUtil.toast(mActivity, "刷新失败：" + responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Does nothing until the web view exists. evaluateJavascript is available only from API 19, so
     * older devices run callJS through a javascript: URL. Newer devices call homeRefresh and
     * ignore its result.
     */
    private void lazyRefreshWeb() {
        if (webView == null) return;
        if (Build.VERSION.SDK_INT < 19) {
            webView.loadUrl("javascript:callJS()");
        } else {
            webView.evaluateJavascript("javascript:homeRefresh()", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
    }
}
