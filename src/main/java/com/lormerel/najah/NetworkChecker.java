package com.lormerel.najah;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * @return true if a network interface that is not loopback is up
     */
    public static boolean isConnected() {
        try {
            // The enumeration may be null when no interface is found, hence the null check in the
            // loop.
            final Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
            while(interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // An interface being up does not prove that any host can be reached; any up link
                // other than loopback counts.
                if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch(final SocketException e) {
            // No interface can be read: not connected
        }
        return false;
    }
}
