/*
 * Retries a dropped stream on a background thread with its own Looper. Every 5 seconds it checks
 * the shared ConfigSingleton player, ends once playback has resumed, and otherwise calls
 * reconnectMedia again until it gives up.
 */
package com.calteto.mf5ceecb96;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config = null;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();

        // A one-element array lets the anonymous Runnable change the count. It reaches 5 after
        // five reconnectMedia calls, and the next check with no playback stops the player for
        // good.
        final int[] times_tried = {0};

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                if(!config.getMediaPlayerPlaying() && times_tried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if(isInterrupted() || times_tried[0] > 4) {
                    // Done: quitting the Looper ends this thread.
                    Looper.myLooper().quit();
                } else {
                    times_tried[0] = times_tried[0] + 1;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                }
            }
        }, 5000);

        Looper.loop();
    }
}
