/*
 * Holds the three settings CallManager reads: the gateway address handed to each new Register, the
 * gateway auth value, and the ICE server list. All three are set once in the constructor and only
 * read afterwards.
 */
package cm;

import java.util.List;

import org.webrtc.PeerConnection;

//CM需要的参数
public class CMConfig {
    private final String emcuUrl; //储存集合网关的地址和端口
    private final String emcuAuth; //集合网关的auth认证
    private final List<PeerConnection.IceServer> iceServers; //交互式连接建立的工具

    //初始化参数
    public CMConfig(
                    final String emcuUrl,
                    final String emcuAuth,
                    final List<PeerConnection.IceServer> iceServers) {
        this.emcuUrl = emcuUrl;
        this.emcuAuth = emcuAuth;
        this.iceServers = iceServers;
    }

    public String getEmcuUrl() {
        return emcuUrl;
    }

    public String getEmcuAuth() {
        return emcuAuth;
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
