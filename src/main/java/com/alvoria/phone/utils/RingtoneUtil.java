/*
 * Plays short call tones through a SoundPool, and the device ringtone with vibration for incoming
 * calls. One shared instance is created on the first getInstance call, and its constructor starts
 * loading the ring and reject samples. A load-complete listener records in mLoadedIds which sample
 * ids are ready. The outgoing and reject methods play at once if their sample is ready; otherwise
 * they install a listener that plays the sample when it finishes loading. Each of them first stops
 * the outgoing stream held in mCurrentId. Incoming ringing uses one Ringtone that is built once
 * and reused, started together with a repeating vibration, and stopPlayIncomingRingtone stops
 * both.
 */
package com.alvoria.phone.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.alvoria.phone.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * @Description: 播放声音以及震动工具类
 */

public class RingtoneUtil {
    private static final String TAG = RingtoneUtil.class.getSimpleName();
    /**
     * Keys into mSoundMap for the two samples; the values are the sample ids that SoundPool.load
     * returns.
     */
    private static final int KEY_RING = 1;
    private static final int KEY_REJECT = 2;
    private static volatile RingtoneUtil ringtoneUtil;
    private final SoundPool mSoundPool;
    private final HashMap<Integer, Integer> mSoundMap;
    private Context mContext;
    private boolean mHasLoaded;
    /**
     * Sample ids that have reported load completion.
     */
    private final Set<Integer> mLoadedIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * True while a looped outgoing ring waits for its sample to load.
     */
    private boolean mRingPending;
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Stream id from the last play call; 0 until something has played, and
     * stopPlayOutgoingRingtone checks this before calling stop.
     */
    private int mCurrentId;

    private RingtoneUtil(Context context) {
        this.mContext = context;
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_RING).build();
        // At most two streams at once, routed to the ring stream.
        mSoundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        mSoundMap = new HashMap<>();

        // Marks each sample as loaded, so later play requests can start at once instead of
        // waiting.
        mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            LogUtil.i(TAG, "onLoadComplete " + sampleId + "staus " + status);
            mLoadedIds.add(sampleId);
            mHasLoaded = true;
        });

        mSoundMap.put(KEY_RING, mSoundPool.load(context, R.raw.ring, 1));
        mSoundMap.put(KEY_REJECT, mSoundPool.load(context, R.raw.reject, 1));

        LogUtil.i(TAG, "MediaSoundUtil init map = " + mSoundMap);
    }

    /**
     * Double-checked locking on the volatile field; the Context from the first call is kept for
     * the life of the instance, and later arguments are ignored.
     */
    public static RingtoneUtil getInstance(Context context) {
        if (ringtoneUtil == null) {
            synchronized (RingtoneUtil.class) {
                if (ringtoneUtil == null) {
                    ringtoneUtil = new RingtoneUtil(context);
                }
            }
        }
        return ringtoneUtil;
    }

    /**
     * 播放拨出音-终端标准音
     */
    public void playOutgoingRingtone() {
        // Stops any earlier looped ring, so only one outgoing stream loops at a time.
        stopPlayOutgoingRingtone();
        LogUtil.i(TAG, "playRingSound " + mCurrentId + ",hasload " + mHasLoaded);
        // If the ring sample is not loaded yet, playback is deferred: mRingPending is set and the
        // listener plays the sample looped once this sample id completes, unless a stop has
        // cleared the flag first.
        if (!mLoadedIds.contains(mSoundMap.get(KEY_RING))) {
            mRingPending = true;
            // This listener replaces the constructor's one, so it must keep recording every loaded
            // id itself.
            mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
                mLoadedIds.add(sampleId);
                if (sampleId == mSoundMap.get(KEY_RING) && mRingPending) {
                    mRingPending = false;
                    playSoundId(mSoundMap.get(KEY_RING), true);
                }
                LogUtil.i(TAG, "playRingSound onLoadComplete " + sampleId + "staus " + status);
                mHasLoaded = true;
            });

        } else {
            playSoundId(mSoundMap.get(KEY_RING), true);
        }
    }

    /**
     * 播放挂断音-终端标准音
     */
    public void playRejectSound() {
        // Also stops a looped outgoing ring, so the reject tone takes its place.
        stopPlayOutgoingRingtone();
        LogUtil.i(TAG, "playRejectSound " + mCurrentId + ",hasload " + mHasLoaded);
        // Unlike the ring path there is no pending flag, so the reject tone plays when its sample
        // finishes loading even if a stop was called in between.
        if (!mLoadedIds.contains(mSoundMap.get(KEY_REJECT))) {
            mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
                mLoadedIds.add(sampleId);
                if (sampleId == mSoundMap.get(KEY_REJECT)) {
                    playSoundId(mSoundMap.get(KEY_REJECT), false);
                }
                LogUtil.i(TAG, "playRejectSound onLoadComplete " + sampleId + "staus " + status);
                mHasLoaded = true;
            });

        } else {
            playSoundId(mSoundMap.get(KEY_REJECT), false);
        }
    }

    /**
     * 停止拨出音终端标准音
     */
    public void stopPlayOutgoingRingtone() {
        LogUtil.i(TAG, "stopPlay " + mCurrentId);
        // Cancels a deferred ring that is still waiting in the load listener.
        mRingPending = false;
        if (mCurrentId != 0) {
            mSoundPool.stop(mCurrentId);
        }
    }

    /**
     * 根据id播放声音
     *
     * @param id       sampleId
     * @param isLooped isLooped
     * @return 播放的streamId
     */
    private int playSoundId(int id, boolean isLooped) {
        // Both volumes are 0.2 and the priority is 1; a loop of -1 repeats until stopped and 0
        // plays once, at rate 1.0; the stream id is stored for stop.
        mCurrentId = mSoundPool.play(id, 0.2f, 0.2f, 1, isLooped ? -1 : 0, 1.0f);
        LogUtil.i(TAG, "playSoundId =  " + mCurrentId);
        return mCurrentId;
    }

    /**
     * 播放来电音以及震动
     */
    public void playIncomingRingtone() {
        // Uses the user's chosen ringtone and falls back to the system default URI when none is
        // set.
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                RingtoneManager.TYPE_RINGTONE);
        LogUtil.d(TAG, "默认铃声Uri：" + notification);
        if (notification == null) {
            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        // The Ringtone is built only on the first call, so the URI resolved on later calls is not
        // used; later calls stop it if it is playing so that play starts again.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(mContext, notification);
            if (ringtone != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_RING).build();
                ringtone.setAudioAttributes(audioAttributes);
            }
        } else if (ringtone.isPlaying()) {
            ringtone.stop();
        }


        if (ringtone != null) {
            startVibrator();
            ringtone.play();
        } else {
            LogUtil.e(TAG, "获取Ringtone为空");
        }
    }

    /**
     * 停止铃声和震动
     */
    public void stopPlayIncomingRingtone() {
        stopVibrator();
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    /**
     * 来电时震动提醒
     */
    public void startVibrator() {
        if (vibrator == null) {
            initVibrator();
        }

        if (!vibrator.hasVibrator()) {
            LogUtil.w(TAG, "no vibrator");
        } else {
            // From API 26 a waveform alternating 1000 ms off and 500 ms on, repeating from index 0
            // until cancel; older devices vibrate once for 1000 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createWaveform(
                        new long[]{1000, 500, 1000, 500, 1000, 500}, 0);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(1000);
            }
        }
    }

    /**
     * 停止震动
     */
    public void stopVibrator() {
        // Clearing the field makes the next startVibrator fetch the service again.
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }


    private void initVibrator() {
        /** 获取系统震动服务*/
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }


}
