/*
 * Plays one live broadcast whose id comes from the launching intent. It fetches the live's
 * details, then uses the user type and the live's login, pre-register and authorization fields to
 * either start playback, send the user to login, phone-code or pre-register screens, or close.
 * Once playback is allowed, initDataInternal fetches the stream address that feeds
 * LivingVideoFragment, sends a join message over EcmClient (or defers it through the retry flag
 * until a successful connection event), and registers two broadcast receivers. initViewInternal
 * sizes the video area and adds the interactive fragment, and a Timer reports watch time every
 * five seconds unless replay control is on. Event-bus handlers react to ISP changes, ECM
 * reconnection and pushed live-info updates, and a custom notification with a play/pause control
 * is posted whenever the activity leaves the foreground or the screen turns off.
 */
package com.alvoria.phone.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.constraintlayout.widget.ConstraintLayout;

import api.model.Result;

import butterknife.BindView;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.InteractiveFragment;
import com.alvoria.phone.fragment.LivingVideoFragment;
import com.alvoria.phone.fragment.ShareFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.Constant;
import com.alvoria.phone.model.EcmConnectionState;
import com.alvoria.phone.model.NetworkState;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NotifyUtil;
import com.alvoria.phone.utils.OrientationDetector;
import com.alvoria.phone.utils.RelayTaskHandler;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.UMShareAPI;

import ecm.EcmClient;
import ecm.model.LiveInfo;
import ecm.model.LiveOperator;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LivePlayListener so the video fragment can report play-state changes, which refresh
 * the lock-screen notification while the activity is in the background.
 */
@BindEventBus
public class LivingAcitivity extends BaseHeadActivity implements LivingVideoFragment.LivePlayListener {

    private static final String TAG = LivingAcitivity.class.getSimpleName();
    /**
     * The video container is switched between a 16:9 portrait height and full screen, and the
     * interactive container is hidden in landscape.
     */
    @BindView(R.id.living_video_container)
    FrameLayout flLivingVideoContainer;
    @BindView(R.id.living_interactive_container)
    FrameLayout livingInteractiveContainer;

    private LivingVideoFragment livingVideoFragment;
    private InteractiveFragment interactiveFragment;

    /**
     * Read from the "ulink_confid" extra; it keys the stored per-live token and guest user id, and
     * is the live_id in every ECM message.
     */
    private String liveId;
    /**
     * Stays null until the detail request succeeds and may later be replaced by receiveLiveInfo;
     * isLiveExist and sendScreenLockNotification check for null.
     */
    private LiveInfo liveInfo;

    private String liveUrl;
    /**
     * Set when the join message could not be sent because ECM was disconnected or reported a
     * non-200 state; onEcmStatus clears it and sends the join once.
     */
    private boolean retry;
    /**
     * Computed as 9/16 of the screen width, e.g. 1080 px wide gives 9720 / 16 = 607 px after
     * integer division; exitVideoFullSreen restores this height.
     */
    private int liveViewHeight;// 直播播放视频前的高度；
    /**
     * Created lazily by the first sendScreenLockNotification call, so onResume and onDestroy must
     * null-check it before clearing.
     */
    private NotifyUtil notifyUtil;
    private LiveControllReceiver liveControllReceiver;
    private ScreenOffReceiver screenOffReceiver;
    /**
     * True between onResume and onStop; onLivePlayStatus only reposts the notification while this
     * is false.
     */
    private boolean isActivityForeground;
    private OrientationDetector orientationDetector;
    private Timer reportWatchTimeTimer;
    /**
     * 5000 ms between watch-time keepalive messages.
     */
    private static final long WATCH_TIME_REPORT_INTERVAL = 5 * 1000;

    @Override
    public void initView() {
        super.initView();
        //开启监听屏幕方向变化
        orientationDetector = new OrientationDetector(this);
        orientationDetector.enable();
        doDelegate(true);

        new BaseActivity.IVOSTouchDelegate((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    }

    @Override
    public void initData() {
        // Everything that follows depends on this id; it is sent unchanged to the detail request.
        liveId = getIntent().getStringExtra("ulink_confid");

        // The callback runs on the main thread, so it may update views and start activities
        // directly.
        queryLiveInfo(liveId, new FunCallback<LiveInfo>() {
            @Override
            public void onSuccess(LiveInfo liveInfo) {
                LivingAcitivity.this.liveInfo = liveInfo;

                // For registered users, an empty authorized list means anyone may watch; otherwise
                // the user's id must be in the list.
                if (UserUtil.isRegisterUser()) { // 已注册流程
                    if (!liveInfo.getAuthorizedList().isEmpty()
                            && !liveInfo.getAuthorizedList().contains(UserUtil.getUserId())) {
                        ToastUtil.toast(LivingAcitivity.this, "暂无权限观看");
                        finish();
                    } else {
                        // Clears any guest name saved by checkIsFinishedPreRegister, so it cannot
                        // carry over into a registered session.
                        SpfUtils.putString("live_tmp_user_name", "");
                        // liveInfo is assigned above before these calls, because both methods and
                        // the timer read it.
                        initDataInternal();
                        initViewInternal();
                        startReportWatchTimeTimer();
                    }
                } else { // 其他方式进入
                    // Both flags count as set only when equal to 1.
                    boolean isLoginNeeded = liveInfo.getIsLoginNeed() == 1;
                    boolean isRegisterNeeded = liveInfo.getIsPreRegister() == 1;

                    // Guests go straight in only when the live needs no login and has no
                    // authorized list; any restriction sends them to login.
                    if (!isLoginNeeded && liveInfo.getAuthorizedList().isEmpty()) {
                        if (isRegisterNeeded) {
                            // The pre-register path goes through token and registration checks
                            // before initDataInternal(), then starts the watch time timer.
                            checkTokenExpire();
                        } else {
                            initDataInternal();
                            initViewInternal();
                            startReportWatchTimeTimer();
                        }
                    } else {
                        // 记录任务数据，登录完成后执行任务
                        Intent intent = new Intent();
                        intent.putExtra("relay_task_type", "join_live");
                        intent.putExtra("relay_task_data", liveId);
                        // The role is stored with the task so the rejoin after login keeps the
                        // same "ulink_live_user" value.
                        intent.putExtra("ulink_live_user", getRole());
                        RelayTaskHandler.saveRelayTask(intent);
                        startLoginActivity();
                    }
                }
            }

            @Override
            public void onFailure(UlinkError error) {
                // Reached for network errors, non-zero result codes, empty data and a cancelled
                // loading dialog alike; each closes the screen.
                ToastUtil.toast(LivingAcitivity.this, error.errorMessage);
                LivingAcitivity.this.finish();
            }
        });
    }

    @Override
    protected void onBackClick() {
        showExitDialog();
    }

    /**
     * The share icon is only set in initViewInternal, after liveInfo has been loaded, so the
     * bundle can read it.
     */
    @Override
    protected void onRightClick() {
        super.onRightClick();
        Bundle bundle = new Bundle();
        bundle.putString("URL", liveInfo.getUrl());
        bundle.putString("TITLE", liveInfo.getSubject());
        bundle.putString("DESC", liveInfo.getSponsor());

        ShareFragment shareFragment = new ShareFragment();
        shareFragment.setArguments(bundle);
        shareFragment.show(getSupportFragmentManager(), "ShareFragment");
    }

    /**
     * Posts {"id": liveId} and parses the reply as Result<LiveInfo>. Code 0 with data is the only
     * success; code 0 without data, a non-zero code and a transport failure each reach
     * callback.onFailure with a message.
     */
    private void queryLiveInfo(String liveId, FunCallback<LiveInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", liveId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/associated/getLiveDetail")
                .tag("queryLiveInfoAndJoin")
                .reqObj(jsonObject.toString())
                .mainThread(true)
                .responseType(new TypeToken<Result<LiveInfo>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor())
                .build().request(new JsonRequestCallable<Result<LiveInfo>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog gets the same tag as the request, and cancelling it
                        // reports a failure with code 0, which makes initData close the activity.
                        LoadingProgressDialog.showLoading(LivingAcitivity.this,
                                getString(R.string.loading),
                                "queryLiveInfoAndJoin", new LoadingProgressDialog.OnLoadingProgressListenner() {
                                    @Override
                                    public void onTagCancel(String tag) {
                                        callback.onFailure(new UlinkError(0, "已取消"));
                                    }
                                });

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailure(new UlinkError(errorCode, "获取直播信息失败：" + errorMsg));
                    }

                    @Override
                    public void onSuccess(Result<LiveInfo> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            LiveInfo liveInfo = responseInfo.getData();
                            if (liveInfo == null) {
                                callback.onFailure(new UlinkError(0, "直播信息为空"));
                            } else {
                                callback.onSuccess(liveInfo);
                            }
                        } else {
                            callback.onFailure(new UlinkError(responseInfo.getCode(), "获取直播信息失败：" + responseInfo.getMessage()));
                        }
                    }
                });
    }

    /**
     * Runs after initDataInternal, so the stream request is already in flight while the layout is
     * prepared.
     */
    private void initViewInternal() {
        hideSpliteLine();
        setTitleRight(R.drawable.ic_share);

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // In landscape, liveViewHeight stays 0 here; onConfigurationChanged computes it when the
        // device turns back to portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showHeader();
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            liveViewHeight = point.x * 9 / 16;
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, liveViewHeight);
            flLivingVideoContainer.setLayoutParams(layoutParams);
        } else {
            hideHeader();
        }
        setTitle(liveInfo.getSubject());
        // showInteractiveInfo creates the fragment only once, so later calls leave it in place.
        showInteractiveInfo(liveInfo);
    }

    /**
     * The stream address is requested asynchronously; the join message does not wait for it.
     */
    private void initDataInternal() {
        queryLiveUrl();
        // Join is sent now only when ECM is connected and the live's status qualifies; otherwise
        // retry lets onEcmStatus send it after the next successful connection.
        if (EcmClient.instance().isConnected()) {
            LogUtil.d(TAG, "isp = " + SpfUtils.getString("isp_name", ""));
            if (isLiveExist()) {
                sendJoinLive(liveId);
            }
        } else {
            retry = true;
        }
        // Receivers are registered only on this path, so screens that finish earlier reach
        // onDestroy with null receiver fields and skip unregistering.
        registerReceiver();
    }

    /**
     * Only statuses 0, 1 and 10 count. onDestroy uses the same test on the current liveInfo to
     * decide whether to send out_live.
     */
    private boolean isLiveExist() {
        return liveInfo != null && (
                liveInfo.getStatus() == 0 ||
                        liveInfo.getStatus() == 1 ||
                        liveInfo.getStatus() == 10);
    }

    private void registerReceiver() {
        screenOffReceiver = new ScreenOffReceiver();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        liveControllReceiver = new LiveControllReceiver();
        // The "LivePlay" action matches the broadcast built in sendScreenLockNotification.
        registerReceiver(liveControllReceiver, new IntentFilter("LivePlay"));
    }

    private void startLoginActivity() {
        // Finishing here keeps Back from returning to an empty live screen; the relay task saved
        // by initData resumes the join after login.
        ToastUtil.toast(this, "仅允许登录用户观看");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Passes the loaded liveInfo and the role on, then finishes this screen.
     */
    private void startPhoneCodeActivity() {
        Intent intent = new Intent(this, PhoneCodeActivity.class);
        intent.putExtra("live_info", liveInfo);
        intent.putExtra("ulink_live_user", getRole());
        startActivity(intent);
        finish();
    }

    /**
     * Reached when the registration check does not return code 1.
     */
    private void startPreRegisterActivity() {
        Intent intent = new Intent(this, PreRegisterActivity.class);
        intent.putExtra("live_info", liveInfo);
        intent.putExtra("ulink_live_user", getRole());
        startActivity(intent);
        finish();
    }

    /**
     * Called again whenever queryLiveUrl succeeds, including after an ISP change, so any existing
     * fragment is removed and a fresh one is built with the new address.
     */
    private void showLivingVideo() {
        Bundle bundle = new Bundle();
        bundle.putString("living_url", liveUrl);
        bundle.putParcelable("live_info", liveInfo);
        // The same getIsRecordControl() == 1 flag also turns off watch-time reporting in
        // startReportWatchTimeTimer.
        bundle.putBoolean("replay_controll_enable", liveInfo.getIsRecordControl() == 1);

        if (livingVideoFragment != null && livingVideoFragment.isAdded())
            getSupportFragmentManager().beginTransaction().remove(livingVideoFragment).commitAllowingStateLoss();

        livingVideoFragment = new LivingVideoFragment();
        livingVideoFragment.setArguments(bundle);
        livingVideoFragment.setLivePlayListener(this);
        // commitAllowingStateLoss lets a network reply that arrives after state has been saved
        // replace the fragment without throwing.
        getSupportFragmentManager().beginTransaction().replace(R.id.living_video_container, livingVideoFragment).commitAllowingStateLoss();
    }

    private void showInteractiveInfo(LiveInfo liveInfo) {
        if (interactiveFragment == null) {
            interactiveFragment = new InteractiveFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("live_info", liveInfo);
            // The id is taken from the activity's liveInfo field; the only caller passes that same
            // object as the parameter.
            bundle.putString("ulink_confid", this.liveInfo.getId());
            bundle.putString("ulink_live_user", getRole());
            interactiveFragment.setArguments(bundle);
            switchFragment(interactiveFragment, R.id.living_interactive_container);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the confirm dialog, the same as the header's back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取播放地址
     */
    private void queryLiveUrl() {
        AsyncHttpUtil.get().url(Config.getEcmUrl() + "/ecm/terminal/live")
                .tag("queryLiveUrl")
                .mainThread(true)
                .build().request(new StringRequestCallable() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(LivingAcitivity.this, getString(R.string.loading), "queryLiveUrl");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(LivingAcitivity.this, "获取直播地址失败：" + errorMsg);
                        finish();
                    }

                    @Override
                    public void onSuccess(String responseBody) {
                        liveUrl = assembleLiveUrl(responseBody, liveId);
                        if (TextUtils.isEmpty(liveUrl)) {
                            ToastUtil.toast(LivingAcitivity.this, "获取直播地址为空！");
                            finish();
                        } else {
                            showLivingVideo();
                        }
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged:" + newConfig.getLayoutDirection());
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//当前横屏
            hideHeader();
            videoFullScreen();
        } else {//当前竖屏
            showHeader();
            if (liveViewHeight == 0) {
                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Point point = new Point();
                wm.getDefaultDisplay().getSize(point);
                liveViewHeight = point.x * 9 / 16;
            }
            exitVideoFullSreen();
        }
    }

    /**
     * The "domain" field holds JSON array text that is parsed a second time. The first entry whose
     * palt is "android" (case-insensitive) and whose type is rtmp, m3u8 or flv decides the result;
     * entries with other types are skipped. With url "U", pre "P/", suffix "S" and id "42", rtmp
     * gives "UP/S42" and m3u8 gives "UP/42S.m3u8". A parse error or no match returns "", which
     * queryLiveUrl treats as failure.
     */
    private String assembleLiveUrl(String resultStr, String liveId) {
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            JSONArray jsonArray = new JSONArray(jsonObject.optString("domain"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                String palt = temp.optString("palt");
                String type = temp.optString("type");
                String url = temp.optString("url");
                String pre = temp.optString("pre");
                String suffix = temp.optString("suffix");

                if ("android".equalsIgnoreCase(palt)) {
                    switch (type) {
                        case "rtmp":
                            return url + pre + suffix + liveId;
                        case "m3u8":
                            return url + pre + liveId + suffix + ".m3u8";
                        case "flv":
                            return url + pre + liveId + suffix + ".flv";
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Hides the interactive panel so the MATCH_PARENT video container can take the whole screen.
     */
    public void videoFullScreen() {
        livingInteractiveContainer.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        flLivingVideoContainer.setLayoutParams(layoutParams);
    }

    public void exitVideoFullSreen() {
        livingInteractiveContainer.setVisibility(View.VISIBLE);
        // Uses the stored 16:9 height, which onConfigurationChanged fills in first if it is still
        // 0.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, liveViewHeight);
        flLivingVideoContainer.setLayoutParams(layoutParams);
    }

    public void showExitDialog() {
        // Only the confirm button finishes the activity; cancel just dismisses the dialog.
        new NormalDialog(this).setTitle(getString(R.string.prompt)).setContent(getString(R.string.confirm_exit_live)).setYesOnclickListener(getString(R.string.dialog_confirm), (view, dialog) -> {
            dialog.dismiss();
            finish();
        }).setNoOnclickListener(getString(R.string.dialog_cancel), (view, dialog) -> dialog.dismiss()).show();
    }

    /**
     * Runs on the main thread. Updates with a new state of -1 are ignored, and any other update
     * with a changed ISP refetches the stream address, which rebuilds the video fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkChanged(NetworkState networkState) {
        LogUtil.d(TAG, "networkChanged:" + JsonUtils.toJson(networkState));
        if (networkState.getNewNetState() != -1) {
            if (!networkState.getNewISP().equals(networkState.getOldISP())) {
                LogUtil.d(TAG, "直播时，ISP发生变化：" + networkState.getOldISP() + "-->" + networkState.getNewISP());
                queryLiveUrl();
            }
        }
    }

    /**
     * As a sticky subscriber it also gets the last posted connection state when it registers. A
     * 200 sends any pending join once; any other code sets retry so the next 200 rejoins.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEcmStatus(EcmConnectionState ecmConnectionState) {
        if (200 == ecmConnectionState.getCode()) {
            LogUtil.i(TAG, "ECM重连成功");
            LogUtil.d(TAG, "isp = " + SpfUtils.getString("isp_name", ""));
            if (retry) {
                retry = false;
                sendJoinLive(liveId);
            }
        } else {
            retry = true;
        }
    }

    /**
     * Accepts only LIVE_INFO operations that carry a LiveInfo for this live id. It replaces
     * liveInfo, then updates the player state and the title.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveLiveInfo(LiveOperator liveOperator) {
        if (liveOperator.getData() instanceof LiveInfo &&
                liveOperator.getOperate() == LiveOperator.OperatorType.LIVE_INFO &&
                TextUtils.equals(liveId, liveOperator.getLive_id())) {
            liveInfo = (LiveInfo) liveOperator.getData();
            if (livingVideoFragment != null) {
                livingVideoFragment.updateLiveUIByStatus(liveInfo);
            }
            setTitle(liveInfo.getSubject());
        }
    }

    /**
     * The timer is stopped first so no keepalive follows the leave message; leave is sent only
     * while the current status still qualifies in isLiveExist.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopReportWatchTimeTimer();
        if (isLiveExist()) {
            sendLeaveLive(liveId);
        }
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
        if (liveControllReceiver != null) {
            unregisterReceiver(liveControllReceiver);
        }
        if (notifyUtil != null) {
            notifyUtil.clear(3);
        }
    }

    private String getLiveId() {
        // Returns an empty string until the details have loaded.
        return liveInfo != null ? liveInfo.getId() : "";
    }

    /**
     * Builds a join_live message whose data describes this client. Registered users are sent as
     * type "ulink" with the stored "sp_userid"; guests are sent as type "live" with the per-live
     * id stored under "live_tmp_user_id_" plus the live id (empty if none is stored).
     */
    private void sendJoinLive(String liveId) {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            jsonObject.put("operate", "join_live");
            jsonObject.put("live_id", liveId);

            data.put("os_type", "ANDROID");
            data.put("os_version", "V1.3.0_20230512");
            data.put("display_name", getDisplayName());
            data.put("real_location", SpfUtils.getString("user_location", ""));
            data.put("user_type", UserUtil.isRegisterUser() ? "ulink" : "live");
            data.put("user_id",
                    UserUtil.isRegisterUser() ?
                            SpfUtils.getString("sp_userid", "") :
                            SpfUtils.getString("live_tmp_user_id_" + liveId, ""));
            data.put("role", getRole());

            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EcmClient.instance().sendMessage("live-operate", jsonObject.toString());
    }

    /**
     * Sends out_live with only the live id, on the same "live-operate" channel as join.
     */
    private void sendLeaveLive(String confId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operate", "out_live");
            jsonObject.put("live_id", confId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EcmClient.instance().sendMessage("live-operate", jsonObject.toString());
    }

    /**
     * Converts the fragment's total in milliseconds to whole seconds by truncation, e.g. 12999 ms
     * becomes 12; this is 0 before a fragment exists.
     */
    private int getWatchTime() {
        if (livingVideoFragment != null) {
            return livingVideoFragment.getTotalWatchTimeMs() / 1000;
        }
        return 0;
    }

    /**
     * Guests use the name saved by checkIsFinishedPreRegister. Without one, the name is the guest
     * prefix followed by the last four digits of the stored phone number, e.g. "5551234" gives
     * "1234"; numbers shorter than four characters add nothing.
     */
    private String getDisplayName() {
        if (UserUtil.isRegisterUser()) {
            return UserUtil.getUserName();
        } else {
            if (TextUtils.isEmpty(SpfUtils.getString("live_tmp_user_name", ""))) {
                String phoneNumber = SpfUtils.getString("phone_number", "");
                return "游客" + (phoneNumber.length() >= 4 ? phoneNumber.substring(phoneNumber.length() - 4) : "");
            } else {
                return SpfUtils.getString("live_tmp_user_name", "");
            }
        }
    }

    private String getRole() {
        // Read from the launching intent each time and forwarded unchanged to fragments, redirect
        // screens and the join message; it is null if the extra is absent.
        return getIntent().getStringExtra("ulink_live_user");
    }

    private boolean hasLivePermission(LiveInfo liveInfo) {
        return true;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_living;
    }

    @Override
    public boolean enableFastClickIntercept() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityForeground = true;
        // Removes the lock-screen notification once the user is back in the activity.
        if (notifyUtil != null)
            notifyUtil.clear(3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityForeground = false;
        // Posts the notification every time the activity leaves the foreground, as long as
        // liveInfo has loaded.
        sendScreenLockNotification();
    }

    @Override
    public void onLivePlayStatus(boolean isPlaying) {
        if (!isActivityForeground) {
            sendScreenLockNotification();
        }
    }

    /**
     * The notification's body reopens this activity, and its play button sends a "LivePlay"
     * broadcast restricted to this package that also names the package in an extra, which
     * LiveControllReceiver checks. FLAG_UPDATE_CURRENT makes reposting replace the extras of the
     * existing pending intents.
     */
    public void sendScreenLockNotification() {
        if (liveInfo == null)
            return;

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                999, new Intent(this, LivingAcitivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_living_screen_off);
        Intent intent = new Intent("LivePlay");
        intent.putExtra("packageName", getPackageName());
        intent.setPackage(getPackageName());
        PendingIntent pendingController = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_play, pendingController);
        remoteViews.setTextViewText(R.id.tv_meeting_title, liveInfo.getSubject());
        remoteViews.setTextViewText(R.id.tv_meeting_time, liveInfo.getSponsor());
        // The icon is chosen from the current player state each time the notification is rebuilt.
        remoteViews.setImageViewResource(R.id.iv_play,
                isLivePlaying() ? R.drawable.ic_live_pause : R.drawable.ic_live_play);

        // Created only on the first call, then reused for every update.
        if (notifyUtil == null)
            notifyUtil = new NotifyUtil(this, Constant.NOTIFICATION_ID_LIVE, Constant.NOTIFICATION_CHANNEL_ID_MEDIA_CONTROL);
        notifyUtil.notifyCustomView(remoteViews, pendingIntent,
                R.mipmap.ic_logo, "会议锁屏通知", false, false, false);

    }

    private boolean isLivePlaying() {
        return livingVideoFragment != null && livingVideoFragment.isLivePlaying();
    }

    /**
     * Reposts the notification when the screen turns off, which covers the case where the activity
     * is still in the foreground.
     */
    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "onReceive: " + intent.getAction());
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sendScreenLockNotification();
            }
        }
    }

    /**
     * Toggles playback from the notification button. Broadcasts whose "packageName" extra does not
     * match this app are ignored, and nothing happens before the video fragment exists.
     */
    public class LiveControllReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "LiveControllReceiver");
            if (intent != null) {
                String packgeName = intent.getStringExtra("packageName");
                if (!getPackageName().equals(packgeName)) {
                    return;
                }
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "LivePlay": {
                            if (livingVideoFragment != null)
                                livingVideoFragment.switchPlayLive();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty stored token goes straight to phone-code verification. Otherwise the token is
     * checked on the server. Code 0 with data stores the refreshed token and moves on to the
     * registration check. Any other code, including the -1 default when no code is present, goes
     * to phone-code verification.
     */
    private void checkTokenExpire() {
        String token = SpfUtils.getString("live_token_" + liveId, "");
        if (token.isEmpty()) {
            startPhoneCodeActivity();
            return;
        }

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/associated/checkLiveToken")
                .tag("checkLiveToken")
                .reqObj(jsonRequest.toString())
                .mainThread(true)
                .build().request(new StringRequestCallable() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(LivingAcitivity.this, getString(R.string.loading), "checkLiveToken");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(LivingAcitivity.this, "身份验证失败：" + errorMsg);
                        finish();
                    }

                    @Override
                    public void onSuccess(String responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo);
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    String newToken = data.optString("token");
                                    SpfUtils.putString("live_token_" + liveId, newToken);
                                    checkIsFinishedPreRegister();
                                }
                            } else {
                                startPhoneCodeActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sends the stored token and the live id. The reply's message is stored as the guest display
     * name before the code is checked, so sendJoinLive can use it. Code 1 starts playback, and any
     * other code opens pre-registration.
     */
    private void checkIsFinishedPreRegister() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", SpfUtils.getString("live_token_" + liveId, ""));
            jsonObject.put("destId", liveId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/associated/checkLiveRegister")
                .reqObj(jsonObject.toString())
                .mainThread(true)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor())
                .build().request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(LivingAcitivity.this, getString(R.string.loading));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(LivingAcitivity.this, errorMsg);
                        finish();
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        SpfUtils.putString("live_tmp_user_name", responseInfo.getMessage());
                        if (responseInfo.getCode() == 1) {
                            initDataInternal();
                            initViewInternal();
                            startReportWatchTimeTimer();
                        } else {
                            startPreRegisterActivity();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share SDK so shares started from ShareFragment can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Not started for lives with replay control. Otherwise the first keepalive is sent
     * immediately, then every WATCH_TIME_REPORT_INTERVAL, on the Timer's own background thread.
     */
    private void startReportWatchTimeTimer() {
        if (liveInfo.getIsRecordControl() == 1) {
            LogUtil.d(TAG, "进度条可拖动，不需要统计观看时间");
            return;
        }
        reportWatchTimeTimer = new Timer();
        reportWatchTimeTimer.schedule(new TimerTask() {
                                          @Override
                                          public void run() {
                                              sendWatchTime(liveId);
                                          }
                                      }
                , 0, WATCH_TIME_REPORT_INTERVAL);
    }

    private void stopReportWatchTimeTimer() {
        // The timer is null when reporting was skipped or playback never started.
        if (reportWatchTimeTimer != null) {
            reportWatchTimeTimer.cancel();
        }
    }

    /**
     * Each keepalive carries the total watch time so far, in seconds, as recordWatchTime.
     */
    private void sendWatchTime(String confId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operate", "live_keepalive");
            jsonObject.put("live_id", confId);
            jsonObject.put("recordWatchTime", getWatchTime());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        EcmClient.instance().sendMessage("live-operate", jsonObject.toString());
    }
}
