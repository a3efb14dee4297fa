/*
 * Shows the layout, wires the play, sleep and history buttons, and decides from the launching
 * intent whether to open a sub-screen or start PlayerService. The play button only sends intents
 * to PlayerService. Its label changes when the service's local broadcasts arrive, and the activity
 * reads the label back to choose the next command. The receiver lives from onStart to onStop, so
 * label updates are taken only while the screen is started.
 */
package com.calteto.mf5ceecb96;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's screen: a play control, and the sleep timer and song history in one container.
 */
public class MainActivity extends AppCompatActivity {

    Button playBtn;

    /** The service's broadcasts set the play control's word. **/

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playBtn.setText("Play");
            } else {
                // Only BROADCAST_AUDIO_BUFFERING reaches this branch, since onStart registers just
                // three actions.
                playBtn.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ConfigSingleton config = ConfigSingleton.getInstance();
        // The application context, not the activity, so the long-lived singleton does not keep a
        // destroyed screen.
        config.setParentContext(getApplicationContext());

        playBtn = findViewById(R.id.playBtn);
        // isPlaying is still false while the stream buffers, so a screen opened then starts on
        // Play.
        playBtn.setText(config.isPlaying ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PlayerService.class);
                // The label is the state: Pause means playing, so the click pauses, while Play and
                // Buffering... both send play.
                intent.setAction(playBtn.getText().equals("Pause") ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
                startService(intent);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new SongHistoryContentFragment());
            }
        });

        // The fragment manager brings back the shown screen itself after a restart.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            // The notification's Alarm and Song History actions arrive with these actions and open
            // their screen without starting the service.
            if (PlayerService.INTENT_ALARM.equals(action)) {
                show(new SleepFragment());
            } else if (PlayerService.INTENT_HISTORY.equals(action)) {
                show(new SongHistoryContentFragment());
            } else if (Intent.ACTION_MAIN.equals(action)) {
                // Started from the launcher: the service has not started yet.
                Intent start = new Intent(this, PlayerService.class);
                start.setAction(PlayerService.INTENT_START);
                startService(start);
            }
        }
    }

    private void show(Fragment fragment) {
        // replace drops whichever fragment the container held, so only one sub-screen exists at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onStop();
    }
}
