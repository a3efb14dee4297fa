/*
 * Reads the call state extra of each broadcast and calls stopMedia while isPlaying is set.
 */
package com.calteto.mf5ceecb96;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a call rings or is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Idle or a missing state does nothing, and playback is not resumed when the call ends.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.isPlaying) {
            config.stopMedia();
        }
    }
}
