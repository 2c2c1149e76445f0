/*
 * Static helpers that ask ConnectivityManager whether the device is online and over which
 * transport. init must be called with a Context before any check, because every check reads the
 * stored appContext.
 */
package com.ixbevo.universalreader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

    /**
     * Holds the same value as the system's connectivity-change broadcast action, for use when
     * registering a receiver.
     */
    public static final String NetworkStatusDidChangeNotification = ConnectivityManager.CONNECTIVITY_ACTION;

    public enum State {
        Mobile, None, Wifi
    }


    private static Context appContext;

    public static void init(final Context appContext) {
        Network.appContext = appContext;
    }


    public static boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        // True whenever an active network exists. Unlike isConnected(int), it does not check
        // whether that network is actually connected.
        return (cm.getActiveNetworkInfo() == null) ? false : true;
    }


    /**
     * type is a ConnectivityManager TYPE_ constant. A type with no network info gives null and
     * therefore false.
     */
    public static boolean isConnected(final int type) {
        final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final NetworkInfo info = cm.getNetworkInfo(type);
        if (info == null) {
            return false;
        }

        return info.isConnected();
    }


    public static boolean isConnectedToMobile() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }


    public static boolean isConnectedToWifi() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }


    /**
     * Wi-Fi is checked first, so with both Wi-Fi and mobile connected the result is Wifi. Unlike
     * the other checks, this one needs an instance.
     */
    public State getConnectionState() {
        final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return State.None;
        }

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((info != null) && info.isConnected()) {
            return State.Wifi;
        }

        info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((info != null) && info.isConnected()) {
            return State.Mobile;
        }

        return State.None;
    }

}
