/*
 * Checks PlayerService's playback flow through the shadow MediaPlayer: buffering then play, pause,
 * quit, task removal, reconnecting after the stream is cut, error handling, and stopping on calls
 * and on a lost connection. Assertions read the captured player, the recorded broadcasts and the
 * notification's status and middle action.
 */
package com.calteto.mf5ceecb96;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlayerServiceTest extends AppTest {

    MediaPlayer player;

    @Before
    public void capturePlayer() {
        // Runs after AppTest's setup, since JUnit runs superclass @Before methods first; every
        // MediaPlayer built afterwards is recorded, so player is the latest one the singleton
        // made.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = mediaPlayer;
            }
        });
    }

    @Test
    public void playBuffersThenPlaysTheStream() {
        PlayerService service = startService(PlayerService.INTENT_START);
        // Called without idling, so the notification already says Buffering... while the prepare
        // is still pending.
        service.onStartCommand(new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_PLAY), 0, 1);

        assertEquals("Buffering...", status());
        idle();
        // Idling runs the prepare, which turns buffering into play.
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertTrue(player.isPlaying());
        assertEquals("Now Playing", status());
        assertEquals("Pause", middleAction());
    }

    @Test
    public void pauseStopsTheStream() {
        PlayerService service = playingService();

        command(service, PlayerService.INTENT_PAUSE);

        assertFalse(player.isPlaying());
        assertEquals("Stopped", status());
        assertEquals("Play", middleAction());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_STOP), broadcasts);
    }

    @Test
    public void quitStopsAudioAndService() throws Exception {
        PlayerService service = playingService();
        // A second start, as a second launch sends, must not leave a second poll behind.
        command(service, PlayerService.INTENT_START);

        command(service, PlayerService.INTENT_QUIT);

        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Six seconds of clock give any leftover repeating work time to post the notification
        // again.
        pass(6);
        assertEquals(null, notification());
    }

    @Test
    public void taskRemovedTearsEverythingDown() {
        PlayerService service = playingService();
        ConfigSingleton config = ConfigSingleton.getInstance();

        // onTaskRemoved is called straight on the instance, as the host does when the app's task
        // is swiped away.
        service.onTaskRemoved(new Intent());
        idle();

        assertFalse(player.isPlaying());
        assertEquals(null, notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A different instance means the old singleton was dropped, as resetInstance does.
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    @Test
    public void streamCutReconnects() throws Exception {
        playingService();

        // Completion stands for the stream being cut; the singleton passes it to the audio-cut
        // listener.
        shadowOf(player).invokeCompletionListener();
        idle();
        // Only buffering so far: the new play comes later from a ReconnectThread.
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING), broadcasts);

        waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_AUDIO_PLAY));
        assertTrue(player.isPlaying());
        assertEquals("Now Playing", status());
        // Its work done, the reconnect thread ends.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReconnectThread));
    }

    @Test
    public void reconnectGivesUpAfterFiveTries() throws Exception {
        playingService();
        // From here on every setDataSource on the stream throws, so each reconnect attempt fails
        // through connectionError.
        ShadowMediaPlayer.addException(stream, new IOException("no stream"));

        shadowOf(player).invokeCompletionListener();
        // waitFor keeps stepping until the service gives up and broadcasts stop.
        waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Stopped", status());
    }

    @Test
    public void connectionErrorShowsPlay() {
        playingService();

        // An unknown player error goes through connectionError and clears isPlaying; the
        // notification falls back to Stopped with Play.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();

        assertEquals("Stopped", status());
        assertEquals("Play", middleAction());
        assertFalse(ConfigSingleton.getInstance().isPlaying);
    }

    @Test
    public void callsAndLostConnectionStopPlayback() {
        PlayerService service = playingService();

        // An idle phone state must leave playback running.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertTrue(player.isPlaying());

        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertFalse(player.isPlaying());
        assertEquals("Stopped", status());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_STOP), broadcasts);

        // Play is restarted before each further check, since each stop leaves the player idle.
        command(service, PlayerService.INTENT_PLAY);
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        assertFalse(player.isPlaying());

        command(service, PlayerService.INTENT_PLAY);
        // A null active network is what NetworkStateReceiver treats as disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(player.isPlaying());
        assertEquals("Stopped", status());
    }

    private Intent phoneState(String state) {
        return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
    }
}
