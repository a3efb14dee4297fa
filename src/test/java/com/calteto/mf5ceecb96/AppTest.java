/*
 * Each test begins with the Robolectric application, a fresh ConfigSingleton and a stream URL that
 * the shadow player can prepare. A receiver records every service broadcast action in order.
 * Helpers start PlayerService or feed it intents and read its notification. Others advance the
 * main looper, alone or while real background threads run.
 */
package com.calteto.mf5ceecb96;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests share: the app, the station's stream on the shadow player, the service's
 * broadcasts and its notification.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;
    DataSource stream;
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Without this the player, listeners and timer of an earlier test would carry over through
        // the static instance.
        ConfigSingleton.resetInstance();
        // The shadow player stands in for the audio device: a live stream that is ready at once.
        stream = DataSource.toDataSource(app.getString(R.string.stream_url));
        // MediaInfo takes a duration of 86,400,000 ms, a full day so the stream never completes
        // during a test, and a preparation delay of 0, so prepareAsync finishes at the next looper
        // idle.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Order is kept, so tests compare the whole list, such as buffering followed by
                // play.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    PlayerService startService(String action) {
        Intent intent = new Intent(app, PlayerService.class).setAction(action);
        return Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
    }

    void command(PlayerService service, String action) {
        // Calls onStartCommand directly on the existing instance, then idles so that callbacks it
        // posted, such as onPrepared, have run.
        service.onStartCommand(new Intent(app, PlayerService.class).setAction(action), 0, 1);
        idle();
    }

    /** A playing service, its broadcasts so far forgotten. */
    PlayerService playingService() {
        PlayerService service = startService(PlayerService.INTENT_START);
        command(service, PlayerService.INTENT_PLAY);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // Cleared so that a test's assertions see only the broadcasts that follow.
        broadcasts.clear();
        return service;
    }

    Notification notification() {
        // 1337 is the foreground notification id that launcherStartsServiceWithStoppedNotification
        // checks; the result is null when nothing is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    /** What the notification's status line says: Stopped, Buffering... or Now Playing. */
    String status() {
        return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
    }

    String middleAction() {
        // Slot 1 in the Alarm, Play, Song History order, the one whose title switches between Play
        // and Pause.
        return notification().actions[1].title.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and the clock by a quarter second, as background threads go on. */
    static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Real sleep lets worker threads make progress between runs of the simulated main looper.
        Thread.sleep(20);
    }

    /** Steps until what the background threads do has come true. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 steps, 125 seconds of looper clock and at least 10 seconds of real sleep,
        // before the final assertion fails.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            step();
        }
        assertTrue("timed out", condition.call());
    }

    /** Steps for the given seconds of the clock. */
    static void pass(int seconds) throws InterruptedException {
        // Four 250 ms steps per second, so pass(6) runs 24 steps.
        for (int i = 0; i < seconds * 4; i++) {
            step();
        }
    }
}
