/*
 * Reads the active network on every broadcast it gets and calls stopMedia when there is none or it
 * is not connected.
 */
package com.calteto.mf5ceecb96;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when the connection is lost while the stream plays.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Acts only while isPlaying is set, so a stream still buffering is left alone.
        if ((network == null || !network.isConnected()) && config.isPlaying) {
            config.stopMedia();
        }
    }
}
