/*
 * Runs three connectivity checks when the screen starts and shows each result on its own
 * StatusSwitch. It checks whether the device has a network, whether the server from sp_ecm_host
 * and sp_ecm_port answers a GET on its version path, and whether a TCP connection to the saved
 * node URL opens within 3 seconds. The checks are queued on one background thread and post their
 * view updates back to the UI thread. The HTTP check is tagged so that onStop can cancel it.
 */
package com.alvoria.phone.activity;

import android.net.Uri;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.NetworkUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.StatusSwitch;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelfCheckActivity extends BaseHeadActivity {
    private static final String TAG = "SelfCheckActivity";
    @BindView(R.id.ss_network)
    StatusSwitch ssNetwork;
    @BindView(R.id.ss_ecm)
    StatusSwitch ssEcm;
    @BindView(R.id.ss_ecm_node)
    StatusSwitch ssEcmNode;
    /**
     * A single worker thread runs the three queued checks one after another, in the order they
     * were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_self_check;
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.self_check));
    }

    @Override
    public void initData() {
        // Queued off the main thread because the node check blocks on a socket connect.
        executor.execute(() -> {
            checkNetwork();
        });
        executor.execute(() -> {
            checkEcmApiServer();
        });
        executor.execute(() -> {
            checkEcmNode();
        });
    }

    private void checkNetwork() {
        if (NetworkUtil.isNetworkConnect(this)) {
            runOnUiThread(() -> {
                ssNetwork.setStatus(StatusSwitch.Status.LoadSuccess);
                ssNetwork.startAnima();
            });
        } else {
            runOnUiThread(() -> {
                ssNetwork.setStatus(StatusSwitch.Status.LoadFail);
                ssNetwork.failAnima();
            });
        }
    }

    private void checkEcmApiServer() {
        // Saved host and port take precedence over the Config defaults.
        String host = SpfUtils.getString("sp_ecm_host", Config.ecmHost);
        int port = SpfUtils.getInt("sp_ecm_port", Config.ecmPort);

        if (host.isEmpty()) {
            runOnUiThread(() -> {
                ssEcm.setStatus(StatusSwitch.Status.LoadFail);
                ssEcm.failAnima();
            });
        } else {
            if (port > 0) {
                host = host + ":" + port;
            }
            // The request is asynchronous, so the worker moves on to the node check without
            // waiting; the callbacks are requested on the main thread.
            AsyncHttpUtil.get()
                    .url(host + "/ecm/terminal/version")
                    .tag("checkEcmStatus")
                    .mainThread(true)
                    .build()
                    .request(new StringRequestCallable() {
                        @Override
                        public void onSuccess(String data) {
                            // Null checks guard callbacks that arrive after the binding's unbind
                            // has cleared the view fields.
                            if (ssEcm != null) {
                                ssEcm.setStatus(StatusSwitch.Status.LoadSuccess);
                                ssEcm.startAnima();
                            }
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            if (ssEcm != null) {
                                ssEcm.setStatus(StatusSwitch.Status.LoadFail);
                                ssEcm.failAnima();
                            }
                        }
                    });
        }
    }

    private void checkEcmNode() {
        String nodeUrl = SpfUtils.getString("sp_ecm_node_host", "");
        if (nodeUrl.isEmpty()) {
            runOnUiThread(() -> {
                if (ssEcm != null) {
                    ssEcmNode.setStatus(StatusSwitch.Status.LoadFail);
                    ssEcmNode.failAnima();
                }
            });
        } else {
            Socket socket = new Socket();
            try {
                // Host and port come from the saved URL. A URL without an explicit port gives -1,
                // which InetSocketAddress rejects, so that case ends in the catch as a failure.
                Uri uri = Uri.parse(nodeUrl);
                // Blocks for at most 3000 ms; a refused or timed-out connect throws and is shown
                // as a failure.
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
                boolean connected = socket.isConnected();
                runOnUiThread(() -> {
                    if (ssEcm != null) {
                        if (connected) {
                            ssEcmNode.setStatus(StatusSwitch.Status.LoadSuccess);
                            ssEcmNode.startAnima();
                        } else {
                            ssEcmNode.setStatus(StatusSwitch.Status.LoadFail);
                            ssEcmNode.failAnima();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    if (ssEcm != null) {
                        ssEcmNode.setStatus(StatusSwitch.Status.LoadFail);
                        ssEcmNode.failAnima();
                    }
                });
            } finally {
                try {
                    // Closing in finally releases the socket whether the connect succeeded or
                    // threw.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the HTTP check by its tag when the screen stops.
        AsyncHttpUtil.cancelTag("checkEcmStatus");
    }
}
