/*
 * Declares what a meeting client offers: a callback, joining and leaving, connection state,
 * conference and participant info, publishing camera and screen, subscribing to remote streams
 * with or without a renderer, muting, camera switching, snapshots, stats collection and messaging.
 * Actions such as publishing, muting, renaming and sending messages report their outcome through a
 * FunCallback, while state queries return directly. getRealClient exposes the underlying
 * ConferenceClient.
 */
package api;

import android.content.Intent;

import api.callback.MeetingCallback;
import api.callback.StreamVideoShotCallback;
import api.model.JoinInfo;
import api.model.ParticipantInfo;
import api.model.PublishSettings;
import api.view.RendererView;

import cm.listener.FunCallback;

import ecm.model.ConfInfo;

import java.util.List;
import java.util.Map;

import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;

import owt.conference.ConferenceClient;
import owt.conference.RemoteStream;

/**
 * MeetingClientManager stores one implementation at a time, created as an SFU or MCU client
 * according to its sfu flag.
 */
public interface IMeetingClient {

    /**
     * 设置观察者
     * @param callback MeetingCallback
     */
    void setCallback(MeetingCallback callback);


    /**
     * 加入会议
     * @param joinInfo 加入会议需要的参数信息
     */
    void join(JoinInfo joinInfo);


    /**
     * 离开会议
     */
    void leave();


    /**
     * 是否已经连接上会议
     */
    boolean isConnected();


    /**
     * 会议信息
     */
    ConfInfo getConfInfo();


    /**
     * 返回自己
     */
    ParticipantInfo getMyInfo();


    /**
     * 获取参会人员信息
     */
    List<ParticipantInfo> getParticipants();


    /**
     * 发布摄像头流到会议上
     * @param publishSettings 配置
     * @param callback 回调
     */
    void publishCamera(final PublishSettings publishSettings, final FunCallback<Void> callback);

    /**
     * 音视频是否被共享出去
     */
    boolean amISharing();

    /**
     * 获取实际的ConferenceClient
     */
    ConferenceClient getRealClient();

    /**
     * 是否显示本地视图
     */
    boolean isLocalViewShow();


    /**
     * 显示本地视图
     */
    void showLocalView(boolean show);


    /**
     * 前置摄像头镜像
     */
    void setPreviewMirror(boolean previewMirror);


    /**
     * 设置名称
     */
    void changeName(String peerId, String displayName, FunCallback<Void> callback);


    /**
     * 修改用户等待状态
     */
    void changeUserWaiting(String participantId, boolean waiting, FunCallback<Void> callback);


    /**
     * 分享屏幕
     */
    void publishScreen(final Intent data, final PublishSettings publishSettings, final FunCallback<Void> callback) ;


    /**
     * 停止分享屏幕
     */
    void unpublishScreen(final FunCallback<Void> callback);

    /**
     * 订阅媒体流并渲染到指定视图
     */
    void subscribe(final RemoteStream remoteStream, final SurfaceViewRenderer renderer, final FunCallback<Void> callback);


    /**
     * 订阅媒体流
     */
    void subscribe(final RemoteStream remoteStream, final FunCallback<Void> callback) ;


    /**
     * 静音
     */
    void muteAudio(FunCallback<Void> callback);


    /**
     * 关闭摄像头
     */
    void muteVideo(FunCallback<Void> callback);


    /**
     * 取消 静音
     */
    void unmuteAudio(FunCallback<Void> callback);

    /**
     * 开启摄像头
     */
    void unmuteVideo(FunCallback<Void> callback);


    /**
     * 切换摄像头方向
     */
    void switchCamera();


    /**
     * 得到所有流
     */
    Map<String, RendererView.ViewType> getStreamMap();

    /**
     * 得到 截图
     */
    void getStreamVideoShot(String streamId, StreamVideoShotCallback callback);

    /**
     * 开启状态采集
     */
    void startStatsCollection();
    /**
     * 停止状态采集
     */
    void stopStatsCollection();
    /**
     * 获取发送端状态
     */
    void getOutboundStats(FunCallback<RTCStatsReport> callback);

    /**
     * 发送消息
     */
    void sendMessage(String receiverId, String message,FunCallback<Void> callback);

    /**
     * Passes a new width and height to the camera capturer; the declaration sets no range or
     * validation for them.
     */
    void updateCameraCapturer(int width, int height);

    /**
     * Screen-sharing counterpart of updateCameraCapturer, taking the new capture width and height.
     */
    void updateScreenCapturer(int width, int height);
}
