package com.calteto.mf5ceecb96;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service manages the audio playing for the mobile app. It builds the notification view
 * including buttons and performing actions on click, and sets the metadata for the notification. It also registers
 * the network state and phone state broadcast receivers.
 */

public class PlayerService extends Service {

    /**
     * Started-only service; the system creates it through this no-argument constructor.
     */
    public PlayerService() {
    }


    /** These are intent action constants for different parts of Player the user can interact with. **/

    public static final String ACTION_MAIN  = "com.calteto.mf5ceecb96.player.action.main";
    public static final String INTENT_START = "com.calteto.mf5ceecb96.player.intent.start";
    public static final String INTENT_PLAY  = "com.calteto.mf5ceecb96.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.mf5ceecb96.player.intent.pause";
    public static final String INTENT_QUIT  = "com.calteto.mf5ceecb96.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.mf5ceecb96.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.mf5ceecb96.player.intent.history";


    /** Constants for sending broadcast to parent activity **/

    public static final String BROADCAST_AUDIO_PLAY      = "com.calteto.mf5ceecb96.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP      = "com.calteto.mf5ceecb96.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.mf5ceecb96.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE          = "com.calteto.mf5ceecb96.player.broadcast.update";


    /** Constants **/

    private static final int NOTIFICATION_ID = 1337;


    /** Normal Objects **/

    private NotificationManager notificationManager;
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private NotificationCompat.Builder builder;
    private MediaSessionCompat mSession;
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    private MemoryCache cache = new MemoryCache();
    private Thread thread = null;


    /**
     * This method will destroy the service, this is needed for user swiping app away from running apps.
     */

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if(thread != null) {
            thread.interrupt();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the catch lets the rest of the teardown still run.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        // The singleton is reset before the process is killed so that no state carries over to a
        // restart within this process.
        configSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Kills the whole process, so nothing after this line runs; every cleanup step must come
        // before it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * This method sets up all the items required for playing the audio and building the notification.
     * It also sets up our receivers for internet connectivity and phone state.
     */

    @Override
    public void onCreate() {

        // Sets the notificationmanager so we can build it if needed.

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Sets up our NetworkStateReceiver and PhoneStateReceiver for connectivity and phone call.

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Both receivers stay registered for the whole life of the service and are unregistered
        // in onTaskRemoved or onDestroy.
        registerReceiver(
                networkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(
                phoneStateReceiver,
                new IntentFilter("android.intent.action.PHONE_STATE"));

        // Gets the configSingleton instance for the media player if it doesn't exist yet.

        configSingleton = ConfigSingleton.getInstance();

        // Intent for when the user clicks on the notification itself

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with no flags; the action on the intent keeps it distinct from the other
        // PendingIntents that also use request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Intent for when the user dismisses the notification and stops all audio

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Used as the MediaStyle cancel button, so dismissing the notification sends INTENT_QUIT
        // back to this service.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for when the user clicks on the alarm button

        Intent alarmActionIntent = new Intent(this, MainActivity.class);
        alarmActionIntent.setAction(INTENT_ALARM);
        alarmActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Alarm and history both use request code 0 with FLAG_UPDATE_CURRENT; only their different
        // actions keep the system from treating them as one PendingIntent.
        alarmIntent = PendingIntent.getActivity(this, 0, alarmActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for when the user clicks on the song history button

        Intent historyActionIntent = new Intent(this, MainActivity.class);
        historyActionIntent.setAction(INTENT_HISTORY);
        historyActionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This code is needed to support Android Oreo and above systems.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel id passed to the builder below, or on Oreo and above
            // the notification is not shown.
            String CHANNEL_ID = "media_playback_channel";
            String CHANNEL_NAME = "Playback Notification";
            // Low importance posts the playback notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The session token is attached to the MediaStyle below, which links the notification
        // controls to this session.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Sets the different values for the builder for our notification

        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setCancelButtonIntent(quitPendingIntent)
                    .setShowCancelButton(true)
                    .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }


    /**
     * This method builds our notification and adds the buttons for our play notification
     * @return - The notification we will be displaying.
     */

    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent musicIntent = new Intent(this, PlayerService.class);
        musicIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, musicIntent, 0);

        // Clearing first keeps the list at exactly three actions; without it every call would
        // append three more, and indices 0 to 2 would keep pointing at the old buttons.
        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }


    /**
     * This method builds our notification while the audio is buffering
     * @return - The notification we will be displaying.
     */

    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent musicIntent = new Intent(this, PlayerService.class);
        musicIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, musicIntent, 0);

        // While buffering, the middle button is still Play and sends INTENT_PLAY, like the stopped
        // notification.
        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }


    /**
     * This method builds our notification and adds buttons for our pause notification
     * @return - The notification we will be displaying.
     */

    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent musicIntent = new Intent(this, PlayerService.class);
        musicIntent.setAction(INTENT_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, musicIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }


    /**
     * This method will build our notification and add our metadata from the stream.
     * @param song - Title for metadata.
     * @param artist - Artist for metadata.
     * @param artwork - Bitmap for metadata.
     * @return - The new updated notification to be displayed.
     */

    private NotificationCompat.Builder getUpdatedNotification(String song, String artist, Bitmap artwork) {
        return builder
                .setContentTitle(song)
                .setContentText(artist)
                .setLargeIcon(artwork);
    }


    /**
     * This method will update our notification.
     * @param song - Title for metadata.
     * @param artist - Artist for metadata.
     * @param artwork - Bitmap for metadata.
     */

    private synchronized void updateNowPlaying(String song, String artist, Bitmap artwork) {
        // Posting with the same NOTIFICATION_ID replaces the foreground notification instead of
        // adding a second one.
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(song, artist, artwork).build());
    }


    /**
     * This method deals with receiving certain intents to performs actions on the service.
     * @param intent - The intent performed sent from this class or a broadcast.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check if this was an intent we are passed

        if(intent != null) {
            if(intent.getAction() != null) {
                // The parent context is set on every action, before any media call below uses it.
                configSingleton.setParentContext(getBaseContext());

                // Start intent: show the play notification, start metadata updates and bind audio events.

                if(intent.getAction().equals(INTENT_START)) {
                    // startForeground uses the same id as every later notify call, so those calls
                    // update this one notification.
                    startForeground(NOTIFICATION_ID, getPlayNotification().build());
                    // A new updater thread is started on each INTENT_START; the one before it stops.
                    startUpdaterThread();
                    bindAudioEvents();
                }

                // Was it a play intent? Start the audio and build the buffering notification

                if(intent.getAction().equals(INTENT_PLAY)) {
                    PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                    // The buffering broadcast and session state go out before startMedia, so the
                    // UI shows buffering until onPlay fires.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                    // Position 0 and speed 0.0 are passed because this is a live stream.
                    mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0.0f).build()));
                    configSingleton.startMedia();
                    notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
                }

                // Was it a pause intent? Stop the audio.

                if(intent.getAction().equals(INTENT_PAUSE)) {
                    configSingleton.stopMedia();
                }

                // Was it a quit intent? Stop the audio, get off the service, and get out of front.

                if(intent.getAction().equals(INTENT_QUIT)) {
                    configSingleton.stopMedia();
                    if(thread != null) {
                        thread.interrupt();
                    }
                    stopForeground(true);
                    // This is the only place the service stops itself during normal use, and
                    // onDestroy follows; onTaskRemoved also stops it and kills the process.
                    stopSelf();
                }
            }
        }

        // START_STICKY lets the system recreate the service after a kill and call this with a null
        // intent, which the null check above ignores.
        return START_STICKY;
    }


    /**
     * This method binds the media event listeners that update the notification, session state and broadcasts.
     */

    private void bindAudioEvents() {
        // One builder is shared by all listeners; each call sets the state before build(), so no
        // old state leaks into a new one.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) keeps the notification on screen but lets the user dismiss
                // it and lets the system stop the service.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0.0f).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0,0.0f).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // A connection error shows the stopped notification but sends no broadcast and
                // sets no session state.
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                // Each audio cut starts its own ReconnectThread, which retries in the background.
                new ReconnectThread(configSingleton).start();
            }
        });
    }


    /**
     * This thread will get the JSON object from the server and update the metadata. It polls every 5 seconds.
     */

    private void startUpdaterThread() {
        // The poll runs on this thread's own Looper, so the network and image downloads stay off
        // the main thread; the first poll runs 5 seconds after start.
        if(thread != null) {
            thread.interrupt();
        }
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An interrupted thread polls no more.
                        if(isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        if (configSingleton.isPlaying) {
                            // A null response skips the update for this round, and the poll is
                            // still rescheduled below.
                            JSONObject nowPlaying = APIManager.getDataFromServer("NowPlaying");
                            String title = "";
                            String artist = "";

                            if (nowPlaying != null) {
                                try {
                                    JSONObject jsonObject = nowPlaying.getJSONObject("current_track");

                                    // A title such as "Band - Song" becomes artist "Band" and
                                    // title "Song", split at the first " - " only; a title without
                                    // " - " becomes the title with an empty artist.
                                    if(!jsonObject.getString("title").contains(" - ")) {
                                        title = jsonObject.getString("title");
                                        artist = "";
                                    } else {
                                        String[] parts = jsonObject.getString("title").split(" - ", 2);
                                        title = parts[1];
                                        artist = parts[0];
                                    }

                                    // This will check to see if it's live, has artwork, and if it doesn't have artwork set the default logo artwork

                                    if(configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(jsonObject.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            // While not playing, the title and text are cleared and the logo is
                            // shown again on every poll.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Once the thread is interrupted, the runnable is not posted again and
                        // its Looper is quit, which ends the thread.
                        if(isInterrupted()) {
                            Looper.myLooper().quit();
                        } else {
                            handler.postDelayed(this, 5000L);
                        }
                    }
                }, 5000L);

                Looper.loop();
            }
        };
        thread.start();
    }


    /**
     * This method will download the bitmap for the notification.
     * @param imageUrl - image url to be downloaded.
     * @return - the bitmap image to be shown in notification.
     */

    private Bitmap getBitmapFromURL(String imageUrl) {
        try {
            // Images are cached by URL, so a repeated artwork or logo URL is downloaded only once.
            Bitmap img = cache.get(imageUrl);
            if(img != null) {
                return img;
            } else {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(imageUrl, myBitmap);
                return myBitmap;
            }
        } catch (IOException e) {
            // On an I/O failure this returns null, and the notification is updated with no large
            // icon.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method releases what onCreate set up once the service stops, as after the quit action.
     */

    @Override
    public void onDestroy() {
        // As in onTaskRemoved, a receiver that is no longer registered must not stop the rest.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients control the service only through start intents.
        return null;
    }
}
