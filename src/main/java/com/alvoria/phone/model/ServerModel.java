/*
 * Pairs a host string with a port and formats them as host:port text.
 */
package com.alvoria.phone.model;

import android.text.TextUtils;

public class ServerModel {
    private String doamin;
    private int port;

    public ServerModel(String doamin, int port) {
        this.doamin = doamin;
        this.port = port;
    }

    public String getDoamin() {
        return doamin;
    }

    public void setDoamin(String doamin) {
        this.doamin = doamin;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        // Yields an empty string when the host is null or empty, whatever the port.
        if (TextUtils.isEmpty(doamin)) {
            return "";
        }
        // A port of 0 or below is dropped: ("host", 8080) gives "host:8080", ("host", 0) gives
        // "host".
        if (port > 0) {
            return doamin + ":" + port;
        }
        return doamin;
    }
}
