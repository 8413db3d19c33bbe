package com.alvoria.phone.model;

/**
 * State of the ECM connection posted on the EventBus: 200 connected, 400 error, 401 disconnected,
 * 402 connecting, or the register's error code; desc is the text to show.
 */
public class EcmConnectionState {
    private final int code;
    private final String desc;

    public EcmConnectionState(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
