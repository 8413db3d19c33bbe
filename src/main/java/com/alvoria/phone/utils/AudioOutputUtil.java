package com.alvoria.phone.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Routes call audio between the earpiece (or a wired headset), the loudspeaker and a Bluetooth
 * headset, all in communication mode.
 */
public class AudioOutputUtil {
    private static final String TAG = "AudioOutputUtil";

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Bluetooth headset (SCO). */
    public static void changeToHeadset(Context context) {
        AudioManager am = audio(context);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(false);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        LogUtil.d(TAG, "changeToHeadset");
    }

    /** Earpiece, or the wired headset when one is plugged in. */
    public static void changeToReceiver(Context context) {
        AudioManager am = audio(context);
        stopSco(am);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(false);
        LogUtil.d(TAG, "changeToReceiver");
    }

    public static void changeToSpeaker(Context context) {
        AudioManager am = audio(context);
        stopSco(am);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(true);
        LogUtil.d(TAG, "changeToSpeaker");
    }

    /** The current audio mode (AudioManager.MODE_*). */
    public static int getModel(Context context) {
        return audio(context).getMode();
    }

    /** Takes transient audio focus, so music players pause while the call lasts. */
    public static void pauseMusic(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        audio(context).requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Gives the focus back and restores normal routing. */
    public static void dispose(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager am = audio(context);
        am.abandonAudioFocus(listener);
        stopSco(am);
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
    }

    public static boolean isBluetoothOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return findOutput(context, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) != null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isWiredHeadsetOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return findOutput(context, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET) != null;
        }
        return audio(context).isWiredHeadsetOn();
    }

    /** The connected Bluetooth audio device's name, or "" when unknown. */
    public static String getBluetoothName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo device = findOutput(context, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
            if (device != null && device.getProductName() != null) {
                return device.getProductName().toString();
            }
        }
        return "";
    }

    private static AudioDeviceInfo findOutput(Context context, int... types) {
        for (AudioDeviceInfo device : audio(context).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            for (int type : types) {
                if (device.getType() == type) {
                    return device;
                }
            }
        }
        return null;
    }

    private static void stopSco(AudioManager am) {
        if (am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
    }
}
