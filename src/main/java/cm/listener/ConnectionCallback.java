/*
 * Listener for a media connection's events: errors with a status code and text, permission grant,
 * arrival of a remote stream, remote video mute, screen sharing state and disconnection.
 */
package cm.listener;

import owt.base.RemoteStream;

public interface ConnectionCallback {

    void onError(int status, String info);

    void onPermissionGrant();

    void onRemoteStreamAdd(RemoteStream remoteStream);

    void onRemoteVideoMute(boolean mute);

    void onScreenSharing(boolean sharing, boolean viewerMode);

    void onDisconnect();
}
