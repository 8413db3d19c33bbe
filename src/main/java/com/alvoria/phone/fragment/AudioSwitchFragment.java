/*
 * Keeps the call's audio route and the switch icon matched to the attached outputs: wired headset,
 * Bluetooth headset, speaker or earpiece. initView picks the first route from what is connected
 * and registers a broadcast receiver, whose plug, Bluetooth and noisy events re-route audio. A tap
 * on the icon either toggles between speaker and earpiece or opens a picker dialog. Every route
 * change goes through updateAudioSwitchBg, which records currentModel. After a stop, onResume
 * reads currentModel to restore the route, and onDestroy tears down the dialog, the receiver and
 * the executor.
 */
package com.alvoria.phone.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.AudioOutputUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.BottomDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioSwitchFragment extends BaseFragment {
    private static final String TAG = AudioSwitchFragment.class.getCanonicalName();
    private HeadsetPlugReceiver headsetReceiver;
    private BottomDialog audioSwitchDialog;
    /**
     * Last route passed to updateAudioSwitchBg. It stays null until a route is first set, and
     * onAudioSwitchClick treats null like any non-speaker value.
     */
    private AudioOutputType currentModel;
    /**
     * Route used when no headset is present. change2Default acts on it only when it is SPEAKER or
     * EARPIECE.
     */
    private AudioOutputType defaultAudioType = AudioOutputType.SPEAKER;

    // 根据输出音频自动改变图标
    @BindView(R.id.iv_audio_switch)
    ImageView ivAudioSwitch;
    /**
     * Optional observer that hears every route change, on the UI thread.
     */
    private OnAudioFocusChangedListener mListener;
    /**
     * Single worker thread for the delayed Bluetooth re-route, so those tasks run one at a time in
     * arrival order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by onStop and cleared by onResume, so the route restore runs only when coming back from
     * a stopped state, not on the first resume.
     */
    private boolean reOpen = false;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_audio_switch;
    }

    @Override
    public void initView() {
        // A wired headset wins over Bluetooth when both are present. Only the Bluetooth branch
        // calls a routing method here; the wired branch just records HEADSET.
        boolean hasBluetoothOn = AudioOutputUtil.isBluetoothOn(mActivity);
        boolean hasWiredHeadsetOn = AudioOutputUtil.isWiredHeadsetOn(mActivity);
        if (hasWiredHeadsetOn) {
            LogUtil.d(TAG, "使用有线耳机");
            updateAudioSwitchBg(AudioOutputType.HEADSET);
        } else if (hasBluetoothOn) {
            LogUtil.d(TAG, "使用蓝牙耳机");
            AudioOutputUtil.changeToHeadset(mActivity);
            updateAudioSwitchBg(AudioOutputType.BLUETOOCH);
        } else {
            LogUtil.d(TAG, "使用默认音频输出： " + defaultAudioType);
            change2Default();
        }
        // Registered after the first route is set, so later plug and Bluetooth events override it.
        registerHeadsetPlugReceiver();
    }

    @Override
    public void initData() {
        AudioOutputUtil.getModel(mActivity);
        AudioOutputUtil.pauseMusic(mActivity, null);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The value indexes values() by ordinal: the default 2 gives SPEAKER and 3 gives
            // EARPIECE. Anything outside 0..3 throws ArrayIndexOutOfBoundsException.
            int audioOutput = arguments.getInt("default_audio_source", 2);
            defaultAudioType = AudioOutputType.values()[audioOutput];
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reOpen) {
            LogUtil.d(TAG, "重新可见");
            reOpen = false;
            boolean hasBluetoothOn = AudioOutputUtil.isBluetoothOn(mActivity);
            boolean hasWiredHeadsetOn = AudioOutputUtil.isWiredHeadsetOn(mActivity);
            // Re-applies the route recorded before the stop, re-checking the hardware because a
            // headset may have been plugged in or removed meanwhile. HEADSET prefers wired, then
            // Bluetooth; BLUETOOCH prefers Bluetooth, then wired; either falls back to the
            // default.
            switch (currentModel) {
                case HEADSET:
                    if (hasWiredHeadsetOn) {
                        LogUtil.d(TAG, "使用有线耳机");
                        updateAudioSwitchBg(AudioOutputType.HEADSET);
                    } else if (hasBluetoothOn) {
                        LogUtil.d(TAG, "使用蓝牙耳机");
                        AudioOutputUtil.changeToHeadset(mActivity);
                        updateAudioSwitchBg(AudioOutputType.BLUETOOCH);
                    } else {
                        LogUtil.d(TAG, "使用默认音频输出： " + defaultAudioType);
                        change2Default();
                    }
                    break;
                // Speaker and earpiece only reapply the route. currentModel already matches, so
                // the icon is left as it is.
                case EARPIECE:
                    LogUtil.d(TAG, "使用听筒");
                    AudioOutputUtil.changeToReceiver(mActivity);
                    break;
                case SPEAKER:
                    LogUtil.d(TAG, "使用扬声器");
                    AudioOutputUtil.changeToSpeaker(mActivity);
                    break;
                case BLUETOOCH:
                    if (hasBluetoothOn) {
                        LogUtil.d(TAG, "使用蓝牙耳机");
                        AudioOutputUtil.changeToHeadset(mActivity);
                        updateAudioSwitchBg(AudioOutputType.BLUETOOCH);
                    } else if (hasWiredHeadsetOn) {
                        LogUtil.d(TAG, "使用有线耳机");
                        updateAudioSwitchBg(AudioOutputType.HEADSET);
                    } else {
                        LogUtil.d(TAG, "使用默认音频输出： " + defaultAudioType);
                        change2Default();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        reOpen = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioSwitchDialog != null) {
            audioSwitchDialog.dismiss();
            audioSwitchDialog = null;
        }
        unregisterHeadsetPlugReceiver();
        // shutdownNow keeps any queued Bluetooth re-route from starting after the fragment is
        // destroyed.
        executor.shutdownNow();
    }

    @OnClick(R.id.iv_audio_switch)
    public void onAudioSwitchClick() {
        boolean hasBluetoothOn = AudioOutputUtil.isBluetoothOn(mActivity);
        boolean hasWiredHeadsetOn = AudioOutputUtil.isWiredHeadsetOn(mActivity);
        // With no headset the icon toggles: SPEAKER goes to the earpiece, and any other value,
        // including null or a stale HEADSET, goes to the speaker. With a headset attached, the
        // user picks from the dialog instead.
        if (!hasBluetoothOn && !hasWiredHeadsetOn) {
            if (AudioOutputType.SPEAKER == currentModel) {
                AudioOutputUtil.changeToReceiver(mActivity);
                updateAudioSwitchBg(AudioOutputType.EARPIECE);
                ToastUtil.toast(mActivity, getString(R.string.switch_to_handset));
            } else {
                AudioOutputUtil.changeToSpeaker(mActivity);
                updateAudioSwitchBg(AudioOutputType.SPEAKER);
                ToastUtil.toast(mActivity, getString(R.string.switch_to_speaker));
            }
        } else {
            showAudioSwitchDialog();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (audioSwitchDialog != null) {
            audioSwitchDialog.fitWindows();
        }
    }

    private void registerHeadsetPlugReceiver() {
        LogUtil.d(TAG, "注册Headset的广播监听");
        headsetReceiver = new HeadsetPlugReceiver();
        // 有线耳机插拔
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // 蓝牙连接
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // 音频被剥夺
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // Registered on the activity, so unregisterHeadsetPlugReceiver must unregister it against
        // that same activity.
        mActivity.registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetPlugReceiver() {
        if (headsetReceiver != null) {
            LogUtil.d(TAG, "取消Headset的广播监听");
            mActivity.unregisterReceiver(headsetReceiver);
        }
        // dispose runs even when no receiver was registered.
        AudioOutputUtil.dispose(mActivity, null);
    }

    /**
     * 切换弹窗
     */
    private void showAudioSwitchDialog() {
        // The dialog and its item listener are built once and reused. Each later call only
        // refreshes which items show, then shows the dialog.
        if (audioSwitchDialog == null) {
            audioSwitchDialog = new BottomDialog(mActivity, R.layout.dialog_audio_switch);
            audioSwitchDialog.setOnItemClickListener((view, pos) -> {
                switch (view.getId()) {
                    case R.id.tv_bluetooch:
                        AudioOutputUtil.changeToHeadset(mActivity);
                        updateAudioSwitchBg(AudioOutputType.BLUETOOCH);
                        break;
                    case R.id.tv_wire_headset:
                        // For the wired headset, when Bluetooth is also on, the route passes
                        // through the speaker before changeToReceiver. The earpiece item uses
                        // changeToReceiver alone.
                        if (AudioOutputUtil.isBluetoothOn(mActivity)) {
                            AudioOutputUtil.changeToSpeaker(mActivity);
                        }
                        AudioOutputUtil.changeToReceiver(mActivity);
                        updateAudioSwitchBg(AudioOutputType.HEADSET);
                        break;
                    case R.id.tv_speaker:
                        AudioOutputUtil.changeToSpeaker(mActivity);
                        updateAudioSwitchBg(AudioOutputType.SPEAKER);
                        break;
                    case R.id.tv_earpiece:
                        AudioOutputUtil.changeToReceiver(mActivity);
                        updateAudioSwitchBg(AudioOutputType.EARPIECE);
                        break;
                    default:
                        break;
                }
                // Every choice, including an unknown id, closes the dialog.
                audioSwitchDialog.dismiss();
            });
        }

        updateAudioSwitchDialogUI();
        audioSwitchDialog.show();
    }

    private void updateAudioSwitchDialogUI() {
        // Hardware state is sampled on the calling thread, which may be the receiver callback, and
        // is applied to the dialog only on the UI thread.
        boolean hasBluetoothOn = AudioOutputUtil.isBluetoothOn(mActivity);
        boolean hasWiredHeadsetOn = AudioOutputUtil.isWiredHeadsetOn(mActivity);
        String btName = AudioOutputUtil.getBluetoothName(mActivity);
        if (audioSwitchDialog != null) {
            runOnUiThread(() -> {
                audioSwitchDialog.showItem(R.id.tv_bluetooch, hasBluetoothOn);
                audioSwitchDialog.showItem(R.id.tv_wire_headset, hasWiredHeadsetOn);
                // The earpiece is offered only when no headset of either kind is connected. This
                // method never touches the speaker item.
                audioSwitchDialog.showItem(R.id.tv_earpiece, !hasBluetoothOn && !hasWiredHeadsetOn);

                // A null or empty Bluetooth name falls back to the generic label.
                audioSwitchDialog.changeItemText(R.id.tv_bluetooch, TextUtils.isEmpty(btName) ? getString(R.string.unknow_bluetooth) : btName);
            });
        }

    }

    private void updateAudioSwitchBg(AudioOutputType audioOutputType) {
        // currentModel is set synchronously, before the UI post. A click or resume right after
        // therefore sees the new route even if the icon has not changed yet.
        currentModel = audioOutputType;
        runOnUiThread(() -> {
            if (mListener != null) {
                mListener.onAudioFocusChanged(currentModel);
            }
            switch (audioOutputType) {
                case BLUETOOCH:
                    ivAudioSwitch.setImageResource(R.drawable.ic_bluetooth_audio_switch);
                    break;
                case HEADSET:
                    ivAudioSwitch.setImageResource(R.drawable.ic_headset_audio_switch);
                    break;
                case EARPIECE:
                    ivAudioSwitch.setImageResource(R.drawable.ic_earpiece_audio_switch);
                    break;
                case SPEAKER:
                    ivAudioSwitch.setImageResource(R.drawable.ic_speaker_audio_switch);
                    break;
                default:
                    break;
            }
        });

    }

    /**
     * Applies defaultAudioType. For BLUETOOCH or HEADSET it does nothing, leaving both the route
     * and currentModel as they were.
     */
    protected void change2Default() {
        switch (defaultAudioType) {
            case SPEAKER:
                AudioOutputUtil.changeToSpeaker(mActivity);
                updateAudioSwitchBg(AudioOutputType.SPEAKER);
                break;
            case EARPIECE:
                AudioOutputUtil.changeToReceiver(mActivity);
                updateAudioSwitchBg(AudioOutputType.EARPIECE);
                break;
            default:
                break;
        }
    }

    public void setOnAudioFocusChangedListener(OnAudioFocusChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * An inner class, so its handlers can call the fragment's routing methods and executor
     * directly.
     */
    class HeadsetPlugReceiver extends BroadcastReceiver {
        private final static String TAG = "HeadsetPlugReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action: " + intent.toString());
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // 有线耳机插拔
                if (intent.hasExtra("state")) {
                    // A state of 0 means unplugged and 1 means plugged. An intent without the
                    // extra is ignored, and other values change nothing.
                    int num = intent.getIntExtra("state", 0);
                    if (num == 0) {
                        // On unplug, a connected Bluetooth headset takes over; otherwise the
                        // default route applies.
                        if (AudioOutputUtil.isBluetoothOn(context)) {
                            LogUtil.d(TAG, "onReceive: 有线耳机拔出，切换到蓝牙");
                            AudioOutputUtil.changeToHeadset(context);
                            updateAudioSwitchBg(AudioOutputType.BLUETOOCH);
                        } else {
                            LogUtil.d(TAG, "onReceive: 有线耳机拔出，切换到默认");
                            change2Default();
                        }
                    } else if (num == 1) {
                        LogUtil.d(TAG, "onReceive: 有线耳机插入");
                        AudioOutputUtil.changeToReceiver(context);
                        updateAudioSwitchBg(AudioOutputType.HEADSET);
                    }
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                //蓝牙连接状态改变

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The adapter-wide profile state is only logged. The switch below uses the
                // intent's own EXTRA_STATE, and -1 when it is absent lands in default.
                int profileConnectionState = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                LogUtil.d(TAG, "onReceive: profileConnectionState = " + profileConnectionState);
                int bluetoothState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                switch (bluetoothState) {
                    case BluetoothHeadset.STATE_CONNECTED:
                        LogUtil.d(TAG, "onReceive: 无线耳机连接");
                        AudioOutputUtil.changeToHeadset(context);
                        updateAudioSwitchBg(AudioOutputType.BLUETOOCH);
                        // After the immediate switch, a second changeToHeadset is queued to run
                        // about one second later. It is skipped if the fragment is no longer added
                        // or Bluetooth has gone, and that check happens before the sleep, not
                        // after.
                        executor.execute(() -> {
                            if (isAdded() && AudioOutputUtil.isBluetoothOn(context)) {
                                SystemClock.sleep(1000);
                                AudioOutputUtil.changeToHeadset(context);
                            }
                        });
                        break;
                    case BluetoothHeadset.STATE_CONNECTING:
                        LogUtil.d(TAG, "onReceive: 无线耳机连接中...");
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTED:
                        LogUtil.d(TAG, "onReceive: 无线耳机断开");
                        // Falls back to a wired headset if one is still plugged in, else to the default.
                        if (AudioOutputUtil.isWiredHeadsetOn(context)) {
                            AudioOutputUtil.changeToReceiver(context);
                            updateAudioSwitchBg(AudioOutputType.HEADSET);
                        } else {
                            change2Default();
                        }
                        break;
                    case BluetoothHeadset.STATE_DISCONNECTING:
                        LogUtil.d(TAG, "onReceive: 无线耳机断开连接中...");
                        break;
                    default:
                        break;
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // 耳机被拔掉，或者媒体播放的时候断开
                change2Default();
            }
            // Every broadcast, handled or not, refreshes the dialog items. That method does
            // nothing if the dialog has never been created.
            updateAudioSwitchDialogUI();
        }
    }

    /**
     * Implemented by the host to hear route changes; updateAudioSwitchBg calls it on the UI
     * thread.
     */
    public interface OnAudioFocusChangedListener {
        void onAudioFocusChanged(AudioOutputType outputType);
    }

    public enum AudioOutputType {
        /**
         * The codes equal the ordinals, so the index that initData takes from the arguments
         * matches these codes.
         */
        BLUETOOCH(0), HEADSET(1), SPEAKER(2), EARPIECE(3);

        int code;

        AudioOutputType(int code) {
            this.code = code;
        }
    }
}
