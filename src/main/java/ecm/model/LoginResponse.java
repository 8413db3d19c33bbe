package ecm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the ECM terminal register (POST /ecm/terminal/register). result is a string: "100"
 * means registered, anything else is an error code with msg. The nested objects give the socket
 * node (ecm_info), the media server (emcu_info), the registered terminal, ICE servers, the IM
 * servers (rcxUrl, a JSON string), the RabbitMQ broker and the CM room name.
 */
public class LoginResponse {
    private String result;
    private String msg;
    private String token;
    @SerializedName(value = "ecm_info", alternate = {"ecmInfo"})
    private EcmInfo ecmInfo;
    @SerializedName(value = "emcu_info", alternate = {"emcuInfo"})
    private EmcuInfo emcuInfo;
    private TerminalInfo terminalInfo;
    private List<Ice> iceList;
    private String rcxUrl;
    private RabbitMq rabbitMq;
    private String cmName;

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }

    public EcmInfo getEcmInfo() {
        return ecmInfo;
    }

    public EmcuInfo getEmcuInfo() {
        return emcuInfo;
    }

    public TerminalInfo getTerminalInfo() {
        return terminalInfo;
    }

    public List<Ice> getIceList() {
        return iceList;
    }

    public String getRcxUrl() {
        return rcxUrl;
    }

    public RabbitMq getRabbitMq() {
        return rabbitMq;
    }

    public String getCmName() {
        return cmName;
    }

    /**
     * The ECM node the Socket.IO channel connects to.
     */
    public static class EcmInfo {
        private String domain;

        public String getDomain() {
            return domain;
        }
    }

    /**
     * Same shape as the emcu part of a call message.
     */
    public static class EmcuInfo extends ecm.model.EmcuInfo {
    }

    /**
     * The terminal the ECM registered this device as.
     */
    public static class TerminalInfo {
        private String terminalName;
        private String ispName;
        private String displayName;
        private String number;

        public String getTerminalName() {
            return terminalName;
        }

        public String getIspName() {
            return ispName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * A STUN server when username or credential is empty, otherwise a TURN server (credential
     * encrypted).
     */
    public static class Ice {
        private String domain;
        private String username;
        private String credential;

        public String getDomain() {
            return domain;
        }

        public String getUsername() {
            return username;
        }

        public String getCredential() {
            return credential;
        }
    }

    /**
     * The presence broker: domain is a JSON string {"url":"wss://host","app_port":"5672"}, passWd
     * is encrypted.
     */
    public static class RabbitMq {
        private String domain;
        private String userId;
        private String passWd;

        public String getDomain() {
            return domain;
        }

        public String getUserId() {
            return userId;
        }

        public String getPassWd() {
            return passWd;
        }
    }
}
