/*
 * Turns connectivity-change broadcasts into two callbacks on an optional listener: onConnected
 * when the network in the broadcast is connected and available, onDisconnected otherwise. The
 * listener comes from the constructor or from setOnNetworkListe and can be replaced at any time.
 */
package com.dalvotec.lynn.sell.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检测广播
 */
public class NetWorkConnectReceiver extends BroadcastReceiver {

    private NetworkListener listener;

    /**
     * Leaves listener null, so broadcasts are still read but no callback fires until
     * setOnNetworkListe is called.
     */
    public NetWorkConnectReceiver() {
        super();
    }

    public NetWorkConnectReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A broadcast without the network extra produces no callback at all, neither connected
            // nor disconnected.
            if (mNetworkInfo != null) {
                NetworkInfo.State state = mNetworkInfo.getState();
                boolean isAvailable = mNetworkInfo.isAvailable();
                boolean isConnected = mNetworkInfo.isConnected();
                // All three checks must pass; a CONNECTING state, for example, reports
                // onDisconnected.
                if (NetworkInfo.State.CONNECTED == state && isAvailable && isConnected) {
                    if (listener != null) {
                        listener.onConnected();
                    }
                } else {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }
            }
        }
    }

    public void setOnNetworkListe(NetworkListener listener) {
        this.listener = listener;
    }

    public interface NetworkListener {
        void onConnected();

        void onDisconnected();
    }

}
