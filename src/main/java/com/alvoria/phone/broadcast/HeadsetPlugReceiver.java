/*
 * Switches the audio output route when a wired headset is plugged or unplugged, when a Bluetooth
 * headset connects or disconnects, and when audio is becoming noisy. Each switch runs on the
 * receiver's own single-thread executor. Route changes therefore leave the broadcast thread and
 * run one at a time, in the order the broadcasts arrived.
 */
package com.alvoria.phone.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.alvoria.phone.utils.AudioOutputUtil;
import com.alvoria.phone.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetPlugReceiver";
    /**
     * Each receiver instance has one worker thread, and its tasks queue behind each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            if (intent.hasExtra("state")) {
                // The plug broadcast's state extra is 0 when unplugged and 1 when plugged. A
                // broadcast without the extra is skipped by the check above.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    // On an unplug while Bluetooth audio is on, output goes back to the Bluetooth
                    // headset instead of the speaker.
                    if (AudioOutputUtil.isBluetoothOn(context)) {
                        // 如果有蓝牙耳机，插拔有线耳机不生效
                        executor.execute(() -> AudioOutputUtil.changeToHeadset(context));
                    } else {
                        LogUtil.d(TAG, "onReceive: 有线耳机拔出");
                        executor.execute(() -> AudioOutputUtil.changeToSpeaker(context));
                    }
                } else if (state == 1) {
                    LogUtil.d(TAG, "onReceive: 有线耳机插入");
                    executor.execute(() -> AudioOutputUtil.changeToReceiver(context));
                }
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The connection state comes from the adapter's headset profile, not from the intent.
            // Any state other than disconnected or connected changes nothing.
            if (mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.d(TAG, "onReceive: 无线耳机断开");
                executor.execute(() -> AudioOutputUtil.changeToSpeaker(context));
            } else if (BluetoothProfile.STATE_CONNECTED == mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                LogUtil.d(TAG, "onReceive: 无线耳机连接");
                executor.execute(() -> AudioOutputUtil.changeToHeadset(context));
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            executor.execute(() -> AudioOutputUtil.changeToSpeaker(context));
        }
    }
}
