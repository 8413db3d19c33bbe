package api.callback;

import api.model.UpdateInfo;

import ecm.model.CallMessage;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveOperator;
import ecm.model.LoginResponse;
import ecm.model.SubscribeMessage;

/**
 * 信令监听
 */
public interface SignalingListener {
    /**
     * 开始连接
     */
    void onConnecting();

    /**
     * 连接失败
     *
     * @param reason 失败原因
     */
    void onConnectFailed(String reason);

    /**
     * 连接成功
     */
    void onConnectSuccess();

    /**
     * 已断开连接
     */
    void onDisconnected();

    /**
     * 终端被平台重置
     */
    void onTerminalReset();

    /**
     * 平台收集终端日志
     *
     * @param duration 日志时长
     */
    void onUploadLog(int duration);

    /**
     * 终端版本升级
     *
     * @param versionInfo 版本信息
     */
    void onVersionMessage(UpdateInfo versionInfo);

    /**
     * 平台主动登录结果
     *
     * @param loginResponse 登录结果
     */
    void onLoginResult(LoginResponse loginResponse);

    /**
     * 呼叫相关消息回调
     *
     * @param callMessage 呼叫消息
     */
    void onCallMessage(CallMessage callMessage);

    /**
     * 会议相关消息回调
     *
     * @param confMessage 会议消息
     */
    void onConfMessage(ConfMessage confMessage);

    /**
     * 直播相关消息回调
     *
     * @param liveMessage 直播消息
     */
    void onLiveMessage(LiveMessage liveMessage);

    /**
     * 直播操作回调
     *
     * @param liveOperator 直播操作
     */
    void onLiveOperator(LiveOperator liveOperator);

    /**
     * 订阅消息回调
     *
     * @param subscribeMessage 订阅消息
     */
    void onSubscribeMessage(SubscribeMessage subscribeMessage);
}
