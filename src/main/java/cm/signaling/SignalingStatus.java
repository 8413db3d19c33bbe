/*
 * Pairs each connection status with a numeric code and a Chinese description: connected 1,
 * connecting 0, disconnected -1, error 500.
 */
package cm.signaling;

public enum SignalingStatus {
    CONNECTED(1, "连接成功"),
    DISCONNECTED(-1, "断开连接"),
    CONNECTING(0, "连接中"),
    ERROR(500, "错误"),;

    int code;
    String description;

    SignalingStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
