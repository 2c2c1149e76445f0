package com.ixbevo.universalreader.util;

/**
 * Set while an issue tap waits for a server check, so that further taps are ignored meanwhile.
 */
public class ConnectingServerUtil {

    private static boolean connectingServer = false;

    public static boolean isConnectingServer() {
        return connectingServer;
    }

    public static void setConnectingServer(boolean connecting) {
        connectingServer = connecting;
    }
}
