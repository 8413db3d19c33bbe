package com.alvoria.phone.model;

/**
 * Presence of one terminal, as RabbitMQ publishes it: the owner's login name (userId), the
 * terminal name (ending -ANDROID, -IOS, -WEB or -WIN-PC) and status 1 online, 0 offline.
 */
public class TerminalStatus {
    private String userId;
    private String terminalName;
    private int status;

    public String getUserId() {
        return userId;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public int getStatus() {
        return status;
    }
}
