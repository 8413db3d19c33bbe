package cm.signaling;

/**
 * 终端当前状态
 */
public enum DeviceStatus {
    /**
     * A single current state for the terminal; IDLE means no session is running.
     */
    IDLE,//空闲
    EMCU_MEETING,//分组视频会议
    SIP_MEETING,//SIP视频会议
    P2P,//点对点通话
    LIVING,//直播
}
