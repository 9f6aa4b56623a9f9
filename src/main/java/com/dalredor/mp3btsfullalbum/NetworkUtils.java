/*
 * Answers whether the device has a usable interface by scanning Java's network interface list
 * rather than Android's connectivity service; TrackFetcher checks it before starting a download.
 */
package com.dalredor.mp3btsfullalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    // True when any network interface other than the loopback is up
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // On a SocketException the stack trace is printed and the method reports that no
            // network is available.
            e.printStackTrace();
        }
        return false;
    }
}
