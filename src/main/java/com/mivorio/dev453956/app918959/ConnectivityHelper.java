/*
 * Reports whether a download could be attempted by scanning the device's network interfaces for
 * one that is up and not loopback; it says nothing about whether a server is reachable.
 */
package com.mivorio.dev453956.app918959;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    /** True when some network interface other than loopback is up. */
    public static boolean canDownload() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() may return null when no interfaces exist, which falls through
            // to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failed lookup counts as offline.
            e.printStackTrace();
        }
        return false;
    }
}
