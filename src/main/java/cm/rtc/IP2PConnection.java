/*
 * Declares what a one-to-one peer connection exposes: camera or screen publishing, camera switch
 * and restart, per-track muting, DTMF sending, release, and queries for the local stream, isAudio
 * and isVideo.
 */
package cm.rtc;

import android.content.Intent;

import cm.listener.FunCallback;

import owt.base.LocalStream;
import owt.base.MediaConstraints;

public abstract interface IP2PConnection{

    void publishCamera(final FunCallback<Void> callback);
    void publishScreen(Intent resultData, final FunCallback<Void> callback);
    void switchCamera();
    void restartCamera();
    void unpublishScreen();
    void muteMedia(MediaConstraints.TrackKind kind, boolean mute, final FunCallback<Void> callback);
    LocalStream getLocalStream();
    void release();
    void sendDTMF(final String callId, String dtmf, final FunCallback<Void> callback);
    boolean isAudio();
    boolean isVideo();
}
