package cm.model.call;

/**
 * Registration connection state; ERROR is separate from an ordinary disconnect.
 */
public enum RegisterStatus {
    CONNECTED, // 已连接
    CONNECTING, // 连接中
    DISCONNECTED, // 已断开
    ERROR; // 错误
}
