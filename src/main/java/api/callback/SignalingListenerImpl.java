/*
 * Adapter for SignalingListener: every callback is an empty no-op, so a subclass overrides only
 * the events it needs.
 */
package api.callback;

import api.model.UpdateInfo;

import ecm.model.CallMessage;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveOperator;
import ecm.model.LoginResponse;
import ecm.model.SubscribeMessage;

/**
 * The class is abstract but declares no abstract methods, so it cannot be instantiated directly;
 * create a subclass or an anonymous subclass.
 */
public abstract class SignalingListenerImpl implements SignalingListener {
    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnectFailed(String reason) {
    }

    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onTerminalReset() {
    }

    @Override
    public void onUploadLog(int duration) {
    }

    @Override
    public void onVersionMessage(UpdateInfo versionInfo) {
    }

    /**
     * onLoginResult is in SignalingListener but not in EcmSignalingChannelObserver, so this
     * adapter cannot stand in for that observer.
     */
    @Override
    public void onLoginResult(LoginResponse loginResponse) {
    }

    @Override
    public void onCallMessage(CallMessage callMessage) {
    }

    @Override
    public void onConfMessage(ConfMessage confMessage) {
    }

    @Override
    public void onLiveMessage(LiveMessage liveMessage) {
    }

    @Override
    public void onLiveOperator(LiveOperator liveOperator) {
    }

    @Override
    public void onSubscribeMessage(SubscribeMessage subscribeMessage) {
    }

}
