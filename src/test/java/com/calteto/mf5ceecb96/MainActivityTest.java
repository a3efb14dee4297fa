/*
 * Drives MainActivity through Robolectric against a PlayerService built in the test. It checks the
 * launch path, the notification's intents, the play button's labels as broadcasts arrive, and the
 * sleep timer's screen. Robolectric only records the service starts the activity asks for, so the
 * tests hand them to the service themselves.
 */
package com.calteto.mf5ceecb96;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MainActivityTest extends AppTest {

    MainActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so its broadcast receiver is
        // registered.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity open(String action) {
        return open(new Intent(app, MainActivity.class).setAction(action));
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The host's part: the service that the activity asked for receives its intent. */
    void deliverStartedService(PlayerService service) {
        // Takes the oldest recorded start and runs it on the given instance rather than a new
        // service, then idles so that its broadcasts reach the activity.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    @Test
    public void launcherStartsServiceWithStoppedNotification() {
        // The launcher's intent reaches the ACTION_MAIN branch of onCreate, which asks for
        // INTENT_START.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(PlayerService.INTENT_START, started.getAction());
        PlayerService service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();

        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Stopped", status());
        Notification.Action[] actions = notification().actions;
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"),
                Arrays.asList(actions[0].title.toString(), actions[1].title.toString(), actions[2].title.toString()));
    }

    @Test
    public void notificationOpensTheAppAndItsScreens() {
        startService(PlayerService.INTENT_START);
        Notification notification = notification();

        assertEquals(PlayerService.ACTION_MAIN, shadowOf(notification.contentIntent).getSavedIntent().getAction());
        assertTrue(screen(open(savedIntent(notification.actions[0].actionIntent))) instanceof SleepFragment);
        assertTrue(screen(open(savedIntent(notification.actions[2].actionIntent))) instanceof SongHistoryContentFragment);
        // Opening the sleep and history screens from the notification must record no service
        // start.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    private static Intent savedIntent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void playControlDrivesTheServiceAndFollowsIt() {
        // The stream takes a second to buffer.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 1000));
        PlayerService service = startService(PlayerService.INTENT_START);
        MainActivity activity = open(PlayerService.ACTION_MAIN);
        Button play = (Button) activity.findViewById(R.id.playBtn);
        assertEquals("Play", play.getText().toString());

        // The label is Play, so the click sends INTENT_PLAY; the buffering broadcast arrives on
        // delivery, before the one-second preparation ends.
        play.performClick();
        deliverStartedService(service);
        assertEquals("Buffering...", play.getText().toString());
        // After the one-second delay the player is prepared, the play broadcast arrives and the
        // label reads Pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Pause", play.getText().toString());

        // With the label at Pause, the same click now sends INTENT_PAUSE.
        play.performClick();
        deliverStartedService(service);
        assertEquals("Play", play.getText().toString());
        assertEquals("Stopped", status());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        playingService();
        MainActivity activity = open(PlayerService.INTENT_ALARM);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        Button start = (Button) activity.findViewById(R.id.sleepTimerBtn);

        start.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("00:00:59", ((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString());

        // 61 seconds of looper clock let the timer finish; its onFinish calls stopMedia, so stop
        // is the only broadcast since playingService cleared the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Stopped", status());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_STOP), broadcasts);
        assertEquals("Start", start.getText().toString());
    }

    @Test
    public void reopenedSleepScreenResumesItsCountdownAndStopCancelsIt() {
        playingService();
        MainActivity first = open(PlayerService.INTENT_ALARM);
        ((NumberPicker) first.findViewById(R.id.minutePicker)).setValue(2);
        first.findViewById(R.id.sleepTimerBtn).performClick();
        // The countdown runs for 55 seconds on the first screen before that screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        // Leaving the screen ends the countdown that it showed.
        TextView left = (TextView) first.findViewById(R.id.sleepTimerView);
        first.findViewById(R.id.historyBtn).performClick();
        idle();
        CharSequence shown = left.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The old view keeps its last text over five more seconds, so nothing updates it after its
        // fragment was replaced.
        assertEquals(shown, left.getText());

        // The singleton's timer kept running across screens; after 60 seconds of clock the new
        // screen shows the same 00:00:59 the one-minute case showed at its start.
        MainActivity again = open(PlayerService.INTENT_ALARM);
        Button stop = (Button) again.findViewById(R.id.sleepTimerBtn);
        assertEquals("Stop", stop.getText().toString());
        assertEquals("00:00:59", ((TextView) again.findViewById(R.id.sleepTimerView)).getText().toString());

        stop.performClick();
        assertEquals(null, ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Start", stop.getText().toString());
        // Two more minutes pass with no stop, so the cancelled timer never ends playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("Now Playing", status());
    }
}
