/*
 * Keeps one process-wide object that owns the single MediaPlayer, four listener slots, the
 * application Context used to read resource settings, and the sleep timer. startMedia creates or
 * resets the player, sets the stream URL and prepares it asynchronously. The player's prepared,
 * completion and error callbacks then change isPlaying and call the matching listener. stopMedia
 * resets the player for reuse, while forceStop releases it. The sleep timer ends in stopMedia.
 * setParentContext must be called before any setting is read or playback starts.
 */
package com.calteto.mf5ceecb96;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Holds the station's media player, its listeners, its settings and the sleep timer, shared by the
 * service and the screens.
 */
public class ConfigSingleton {

    /**
     * Created lazily by getInstance and cleared by resetInstance; both are synchronized on the
     * class, so two threads never build two instances.
     */
    private static ConfigSingleton instance = null;


    /** Listener interfaces for the player's events **/

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }


    /** True from the moment the stream plays until it is stopped or fails. **/

    public boolean isPlaying = false;


    /** Normal Objects **/

    private Context parentContext;
    /**
     * Created on the first startMedia and kept across stops; only forceStop releases it and sets
     * it back to null.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    private long countDownEnd;
    /**
     * Each slot holds one listener; a later setter replaces the earlier one, and a null slot makes
     * that event silent.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    private ConfigSingleton() {}

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * Drops the instance, so that the next getInstance() starts clean.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }


    /** Settings from the app's resources **/

    String getSetting(int resId) {
        // Throws NullPointerException if setParentContext has not been called yet.
        return parentContext.getString(resId);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return getSetting(R.string.artwork);
    }

    public String getLogoImage() {
        return getSetting(R.string.logo_url);
    }


    /** Playback **/

    public boolean getMediaPlayerPlaying() {
        // Asks the player itself rather than the isPlaying flag, and is false when no player has
        // been made yet.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Opens the station's stream; once it is prepared it plays and onPlay is called.
     */
    public void startMedia() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    isPlaying = true;
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    connectionError();
                    // Handled here, so the player does not also report a completion.
                    return true;
                }
            });
        } else {
            // A player left playing, prepared or in error goes back to its idle state, where
            // setDataSource is allowed again.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(getSetting(R.string.stream_url));
            // Returns at once; playback starts later in onPrepared, and until then isPlaying stays
            // false.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A stream URL that can't be opened is reported like a playback error, through the
            // connection-error listener.
            connectionError();
        }
    }

    private void connectionError() {
        isPlaying = false;
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * Opens the stream again after it was cut.
     */
    public void reconnectMedia() {
        startMedia();
    }

    public void stopMedia() {
        // reset rather than release keeps the player for the next startMedia; the stop listener is
        // called even when no player exists yet.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Ends playback for good: the player is released, and the next startMedia() makes a new one.
     */
    public void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
    }


    /** Sleep timer **/

    /**
     * Starts the sleep timer; when it runs out, playback stops as Pause stops it.
     * @param millis - milliseconds until playback stops.
     * @param context - the screen that set the timer.
     */
    public void setCountDownTimer(long millis, Context context) {
        cancelCountDownTimer();
        // Example: millis 60000 set at elapsed time 5000 gives an end of 65000, and at 35000
        // getCountDownRemains returns 30000; elapsedRealtime does not move when the wall clock is
        // changed.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // Cleared before stopping, so getCountDownTimer returns null once the timer has
                // run out, the same as after a cancel.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Clamped at zero, so an end already passed never yields a negative time.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
