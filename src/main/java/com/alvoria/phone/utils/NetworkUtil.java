/*
 * Reads the active connection from ConnectivityManager, and isNetworkConnect reduces that state to
 * a yes or no by comparing it with NETWORK_NONE. getIpAddress works separately, walking the
 * device's network interfaces rather than asking the connectivity service.
 */
package com.alvoria.phone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state queries. States are ConnectivityManager types (0 mobile, 1 wifi, 9 ethernet ...),
 * or NETWORK_NONE (-1) when nothing is connected.
 */
public class NetworkUtil {
    public static final int NETWORK_NONE = -1;

    @SuppressWarnings("deprecation")
    public static int getNetWorkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // An active network that is still connecting or already disconnected also counts as none.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType();
    }

    public static boolean isNetworkConnect(Context context) {
        return getNetWorkState(context) != NETWORK_NONE;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when there is none.
     */
    public static String getIpAddress(Context context) {
        try {
            // getNetworkInterfaces can return null, which Collections.list turns into the
            // NullPointerException caught below.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Interfaces are checked in the order the system lists them, so when several
                    // are up the first listed one wins; IPv6 addresses are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            LogUtil.w("NetworkUtil", "getIpAddress: " + e);
        }
        return "";
    }
}
