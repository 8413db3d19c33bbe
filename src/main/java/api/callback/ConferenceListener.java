package api.callback;

import api.model.ParticipantInfo;

import owt.base.MediaConstraints;
import owt.base.RemoteStream;

/**
 * 会议事件监听
 */
public interface ConferenceListener {
    /**
     * 新增成员入会
     *
     * @param participantInfo 入会人员
     */
    void onParticipantJoined(ParticipantInfo participantInfo);

    /**
     * 有成员离开
     *
     * @param participantInfo 离会人员
     */
    void onParticipantLeaved(ParticipantInfo participantInfo);

    /**
     * The status arrives as a plain String with no fixed set of values in this interface.
     */
    void onMyStreamStatus(String status);

    void onRoomReconnected();

    /**
     * 自己的stream add
     */
    void onMyStreamAdded(RemoteStream remoteStream);

    /**
     * 媒体流添加
     *
     * @param remoteStream 媒体流
     */
    void onStreamAdded(RemoteStream remoteStream);

    /**
     * 消息到达
     *
     * @param sender   发送方
     * @param terminal 终端
     * @param message  消息内容
     */
    void onMessageReceived(String sender, String terminal, String message);

    void onRoomDisconnected();

    void onCameraDead();

    /**
     * Mute and unmute are reported per track kind, so audio and video of one participant can
     * change independently.
     */
    void onParticipantMute(String participantId, MediaConstraints.TrackKind kind);

    void onParticipantUnMute(String participantId, MediaConstraints.TrackKind kind);

    /**
     * A single callback covers both cases, and isStop tells them apart.
     */
    void onScreenSharing(String userId, boolean isStop);
}
