/*
 * Contract for a signaling link: connect to a URL, disconnect, send typed messages with an
 * asynchronous reply callback, and notify registered observers of connection changes and incoming
 * messages; also exposes an isp string.
 */
package cm.signaling;

import cm.listener.FunCallback;
import cm.listener.SignalingChannelObserver;

public interface SignalingChannel {
    enum State {
        // 未连接
        DISCONNECTED,
        // 连接中
        CONNECTING,
        CONNECTED,
        // 重连中
        RECONNECTING,
        ERROR
    }

    // 连接，url请求地址
    void connect(String url);

    void disconnect();

    // type：消息类型  msg：消息内容
    void sendMessage(String type, String msg, FunCallback<String> callback);

    // 消息通知监听
    void addObserver(SignalingChannelObserver observer);
    void removeObserver(SignalingChannelObserver observer);

    String getIsp();
}
