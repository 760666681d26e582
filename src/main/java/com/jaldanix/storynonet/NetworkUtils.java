/*
 * Reports whether any network interface is up and is not loopback. This says nothing about whether
 * a remote host can be reached.
 */
package com.jaldanix.storynonet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether a network interface that is not loopback is up. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A SocketException while listing or querying interfaces falls through to false, so an
            // I/O error reads as no network.
            e.printStackTrace();
        }
        return false;
    }
}
