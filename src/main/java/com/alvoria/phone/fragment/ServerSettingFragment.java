/*
 * Lets the user change the ECM server host and port and tests the new server before saving
 * anything. The typed values wait in pendingDomain and pendingPort while queryVmsServer fetches
 * the VMS domain from the new server. Only after a reply that parses as JSON are the VMS host, the
 * ECM host and port and a history entry saved, the crypto and server-time paths changed, and the
 * user logged out and sent to the login screen. A popup under the host field lists saved servers
 * from shared preferences and fills both fields when one is picked.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.LoginActivity;
import com.alvoria.phone.activity.MainActivity;
import com.alvoria.phone.adapter.ServerHistoryAdapter;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.ServerModel;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSettingFragment extends BaseFragment implements MAdapter.OnItemEventListener<ServerModel> {

    @BindView(R.id.et_server_domain)
    EditText etServerDomain;
    @BindView(R.id.et_server_port)
    EditText etServerPort;
    @BindView(R.id.btn_update_server)
    Button btnUpdateServer;

    /**
     * Built the first time it is shown and reused afterwards.
     */
    private PopupWindow popWindow;
    /**
     * Captured when the button is pressed and read by the success callback.
     */
    private String pendingDomain;
    private String pendingPort;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_server_setting;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // A stored port of -1, or any value not above zero, means no port and leaves the port
        // field empty.
        String domain = SpfUtils.getString("sp_ecm_host", Config.ecmHost);
        int port = SpfUtils.getInt("sp_ecm_port", Config.ecmPort);

        etServerDomain.setHorizontallyScrolling(true);
        etServerDomain.setText(domain);
        etServerPort.setText(port > 0 ? "" + port : "");
        btnUpdateServer.setEnabled(isUrlValid(domain));
    }

    @OnClick(R.id.btn_update_server)
    public void updateServer() {
        String domain = etServerDomain.getText().toString();
        String port = etServerPort.getText().toString();

        // Only the host is required; an empty port means no port.
        if (TextUtils.isEmpty(domain)) {
            ToastUtil.toast(getContext(), "主机名不能为空");
            return;
        }

        // Spaces are removed from the host to be saved, matching the URL that generateUrl builds;
        // the port is kept as typed.
        pendingDomain = domain.replace(" ", "");
        pendingPort = port;

        queryVmsServer(generateUrl(domain, port));
    }

    /**
     * Validates the host text on each change so the update button follows its validity.
     */
    public void onInputChanged(CharSequence s) {
        btnUpdateServer.setEnabled(isUrlValid(s.toString()));
    }

    private boolean isUrlValid(String url) {
        if (TextUtils.isEmpty(url)) return false;

        // 判断是否存在第二个冒号(http: 开头的需要至少跳过5位字符)
        int secondColonIndex = url.indexOf(":", 6);
        if (secondColonIndex > 1) return false;


        // Only strings that start with http:, https: or ftp: in any letter case, followed by host
        // and path characters and an optional query part, pass; matches() requires the whole
        // string to fit.
        String regex = "^([hH][tT]{2}[pP]:/*|[hH][tT]{2}[pP][sS]:/*|[fF][tT][pP]:/*)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+(\\?{0,1}(([A-Za-z0-9-~]+\\={0,1})([A-Za-z0-9-~]*)\\&{0,1})*)$";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    private void queryVmsServer(final String newEcmUrl) {

        // Requests <url>/ecm/terminal/vms with callbacks on the main thread; the same key names
        // the request and the loading dialog.
        AsyncHttpUtil.get()
                .url(newEcmUrl + "/ecm/terminal/vms")
                .tag("queryVmsServer")
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        LoadingProgressDialog.showLoading(getActivity(), getString(R.string.loading), "queryVmsServer");
                    }

                    @Override
                    public void onSuccess(String resp) {
                        String domain = pendingDomain;
                        String port = pendingPort;

                        // 3) 更新VMS服务器地址
                        try {
                            // The VMS domain is stored first; if the reply is not JSON the method
                            // returns, so nothing else, including the ECM address, changes. A
                            // missing domain key stores an empty string.
                            JSONObject jsonObject = new JSONObject(resp);
                            SpfUtils.putString("sp_vms_host", jsonObject.optString("domain"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // 1) 保存ECM服务的地址信息
                        saveEcmServerInfo(domain, port);
                        // 2) 历史记录处理
                        if (queryServersHistory().isEmpty()) {
                            saveServerHistory(Config.ecmHost, Config.ecmPort);
                        }
                        saveServerHistory(domain, NumberUtil.parseInt(port));

                        // 更新加解密和服务器时间
                        CryptoUtil.resetCryptoServerPath(newEcmUrl + "/ecm/isp/getISP");
                        AsyncHttpUtil.resetSysTimeServerPath(Config.getVmsUrl() + "/admin/api/v2/auth/getSysTime");

                        // 4) 跳转至登录页面
                        UserUtil.logout(new FunCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if (MainActivity.mainActivityRef != null) {
                                    MainActivity.mainActivityRef.finish();
                                }
                                if (mActivity != null) {
                                    Intent intent = new Intent(mActivity, LoginActivity.class);
                                    intent.putExtra("queryUndoAgreement", true);
                                    startActivity(intent);
                                    mActivity.finish();
                                }
                            }

                            @Override
                            public void onFailure(UlinkError ulinkError) {
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        // On failure nothing is saved and the current server stays in use.
                        ToastUtil.toast(getActivity(), errMsg);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // Closes the loading dialog opened in onStart whether the request
                        // succeeded or failed.
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * An empty port is stored as -1, the value that initView reads as no port.
     */
    private void saveEcmServerInfo(String domain, String port) {
        if (TextUtils.isEmpty(port)) {
            SpfUtils.putInt("sp_ecm_port", -1);
        } else {
            SpfUtils.putInt("sp_ecm_port", Integer.parseInt(port));
        }
        SpfUtils.putString("sp_ecm_host", domain);
    }

    private void jump2Login() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private String generateUrl(String domain, String port) {
        domain = domain.replace(" ", "");
        if (TextUtils.isEmpty(port)) {
            return domain;
        } else {
            return domain + ":" + port;
        }
    }

    @OnClick(R.id.et_server_domain)
    public void onEdittextClick() {
        // With no popup yet, the first click builds one from history only if history has entries;
        // later clicks toggle the existing popup.
        if (popWindow == null) {
            ArrayList<ServerModel> servers = queryServersHistory();
            if (!servers.isEmpty()) {
                showServersHistory(servers);
            }
        } else {
            if (popWindow.isShowing()) {
                popWindow.dismiss();
            } else {
                popWindow.showAsDropDown(etServerDomain, 0, 10);
            }
        }
    }

    @OnFocusChange(R.id.et_server_domain)
    public void onEdittextFouced(View view, boolean hasFocus) {
        // Gaining focus shows the history, reusing the popup if it already exists; losing focus
        // hides it.
        if (hasFocus) {
            ArrayList<ServerModel> servers = queryServersHistory();
            if (!servers.isEmpty()) {
                showServersHistory(servers);
            }
        } else {
            if (popWindow != null) {
                popWindow.dismiss();
            }
        }
    }

    /**
     * 查询历史服务地址
     */
    private ArrayList<ServerModel> queryServersHistory() {
        Set<String> servers = SpfUtils.getStringSet("ServerList");
        ArrayList<ServerModel> serverModels = new ArrayList<>();
        for (String url : servers) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String doamin = scheme + "://" + host;
            int port = uri.getPort();
            serverModels.add(new ServerModel(doamin, port));
        }

        return serverModels;
    }

    /**
     * 保存记录Server到SharedPreference
     */
    private void saveServerHistory(String domain, int port) {
        ServerModel server = new ServerModel(domain, port);
        Set<String> sets = SpfUtils.getStringSet("ServerList");

        // Entries are compared by ServerModel.toString, so an address already stored is not added
        // again.
        for (String set : sets) {
            if (set.equals(server.toString())) {
                return;
            }
        }

        sets.add(server.toString());
        SpfUtils.putStringSet("ServerList", sets);
    }

    private void showServersHistory(ArrayList<ServerModel> serverModels) {
        // The popup and its adapter are built once, with the list passed at that time; later calls
        // only show it again and ignore the list they are given.
        if (popWindow == null) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_servers_history, null, false);
            MRecyclerView recyclerView = view.findViewById(R.id.rv_servers_history);
            recyclerView.setRefresh(false);
            ServerHistoryAdapter adapter = new ServerHistoryAdapter(serverModels);
            adapter.setOnItemClickListener(this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayout.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            // After construction it is made non-focusable so the host field keeps input focus;
            // with the transparent background and outside touch enabled, a tap outside closes it.
            popWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popWindow.setAnimationStyle(R.anim.anim_pop);  //设置加载动画
            popWindow.setOutsideTouchable(true);
            popWindow.setFocusable(false);
            popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        popWindow.showAsDropDown(etServerDomain, 0, 10);
    }

    @Override
    public void onItemClick(View view, ServerModel data, int postion) {
        // Picking an entry fills both fields, and a port of zero or less leaves the port field
        // empty; the popup then closes.
        if (data != null) {
            etServerDomain.setText(data.getDoamin());
            etServerPort.setText(data.getPort() > 0 ? "" + data.getPort() : "");
        }
        if (popWindow != null) {
            popWindow.dismiss();
        }
    }
}
