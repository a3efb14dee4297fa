/*
 * Runs the app's polling, notification, history list and artwork loading against a local
 * StationServer on port 8090, which is started fresh before each test and stopped after it. Each
 * test also reads the playlist file, so it can check that a shown artist and title came from one
 * of its entries. Several tests stop the server partway through to check that failed fetches leave
 * what is shown unchanged. answer() swaps a path's handler for fixed JSON so that edge-case titles
 * can be tested.
 */
package com.calteto.mf5ceecb96;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StationServer;

/** The jobs that ask the station server, against the stand-in of stubs/ on this machine. */
public class StationTest extends AppTest {

    HttpServer server;
    /**
     * Raw lines of the playlist file; inPlaylist matches against their endings, so any number or
     * text before the track does not matter.
     */
    List<String> playlist;

    @Before
    public void startServer() throws Exception {
        server = StationServer.start(8090);
        playlist = Files.readAllLines(Paths.get("stubs/playlist.txt"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Whether artist and title come from one "Artist - Title" of the playlist. */
    boolean inPlaylist(CharSequence artist, CharSequence title) {
        // An empty artist matches the title alone. For example, artist "A" and title "B" give "A -
        // B", which matches a line such as "180 A - B". The leading space in the check keeps "XA -
        // B" from matching.
        String track = artist.length() == 0 ? title.toString() : artist + " - " + title;
        for (String line : playlist) {
            if (line.endsWith(" " + track)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pollPutsTheCurrentTrackIntoTheNotification() throws Exception {
        playingService();

        waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        Notification notification = notification();
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        assertTrue(title.length() > 0);
        // The notification's text holds the artist and its title holds the track title, matching
        // the argument order of inPlaylist.
        assertTrue(inPlaylist(notification.extras.getCharSequence(Notification.EXTRA_TEXT), title));
        assertNotNull(notification.getLargeIcon());

        // With the server down, later polls must neither change the title nor send another update
        // broadcast.
        server.stop(0);
        broadcasts.clear();
        pass(10);
        assertEquals(title, notification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void pollShowsTheCachedLogoWhenStopped() throws Exception {
        // Started with INTENT_START rather than playingService, the service is expected to show
        // empty title and text but still set the logo as the large icon.
        startService(PlayerService.INTENT_START);

        waitFor(() -> notification().getLargeIcon() != null);
        final Notification first = notification();
        assertEquals("", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The logo is fetched only once: the next poll shows it with the server down.
        server.stop(0);
        // Waits until a rebuilt Notification object is posted, then checks it still has the icon
        // even though the server is down.
        waitFor(() -> notification() != first);
        assertNotNull(notification().getLargeIcon());
    }

    @Test
    public void historyListsTheServersTracksWithTheirArtwork() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(PlayerService.INTENT_HISTORY)).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.lvMain);

        waitFor(() -> list.getChildCount() > 0);
        // The server returns min(10, tracks - 1) history entries, so 9 holds when the playlist has
        // ten tracks.
        assertEquals(9, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertTrue(inPlaylist(((TextView) row.findViewById(R.id.songArtist)).getText(),
                ((TextView) row.findViewById(R.id.songTitle)).getText()));
        final ImageView image = (ImageView) row.findViewById(R.id.songImage);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // A new fetch changes the shown list on the main thread only.
        final List<Thread> writers = new ArrayList<>();
        // The fragment's songs and the adapter's objects are set to one shared list whose clear()
        // records the thread calling it. A refresh through either field is therefore seen.
        SongHistoryContentFragment screen = (SongHistoryContentFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        ((SongHistoryListAdapter) list.getAdapter()).objects = screen.songs = new ArrayList<Song>(screen.songs) {
            @Override
            public void clear() {
                writers.add(Thread.currentThread());
                super.clear();
            }
        };
        // Pausing and resuming starts a new fetch, and its clear() must run on the main looper's
        // thread.
        controller.pause().resume();
        waitFor(() -> !writers.isEmpty());
        assertEquals(Looper.getMainLooper().getThread(), writers.get(0));
        assertEquals(9, list.getAdapter().getCount());

        // With the server down, a new resume leaves the list as it was.
        server.stop(0);
        // A resume whose fetch fails must keep all 9 rows.
        controller.pause().resume();
        pass(5);
        assertEquals(9, list.getAdapter().getCount());
    }

    /** Has the server give this JSON for the path. */
    void answer(String path, String json) {
        // HttpServer.createContext throws if the path already has a context, so the existing
        // handler is removed first.
        server.removeContext(path);
        server.createContext(path, exchange -> StationServer.send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void titlesEndingWithOrRepeatingTheSeparatorKeepEveryPart() throws Exception {
        // A title ending in the separator must give artist "Mono Kite" and an empty title, not
        // drop or mangle the trailing part.
        String endsWith = "{\"title\": \"Mono Kite - \", \"artwork_url\": \"\", \"artwork_url_large\": \"\"}";
        answer("/NowPlaying", "{\"current_track\": " + endsWith + "}");
        // The second title splits at its first separator: artist "Ada Reyes", title "Glass House -
        // Live".
        answer("/History", "{\"tracks\": [" + endsWith + ", {\"title\": \"Ada Reyes - Glass House - Live\", \"artwork_url\": \"\"}]}");
        playingService();

        waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mono Kite", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        final ListView list = (ListView) Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(PlayerService.INTENT_HISTORY)).setup().get().findViewById(R.id.lvMain);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Index 1 is the second history entry, whose title repeats the separator.
        Song twice = (Song) list.getAdapter().getItem(1);
        assertEquals("Ada Reyes", twice.artist);
        assertEquals("Glass House - Live", twice.title);
    }

    @Test
    public void rowsShowThePlaceholderUntilTheirOwnArtworkLoads() throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        // There is no artwork URL here. The next song's 99.png is answered with 404 when the
        // playlist has fewer than 100 tracks, and only 1.png and 2.png load.
        songs.add(new Song("Title", "Artist", "", "", ""));
        songs.add(new Song("Title", "Artist", "http://localhost:8090/artwork/99.png", "", ""));
        songs.add(new Song("Title", "Artist", "http://localhost:8090/artwork/1.png", "", ""));
        songs.add(new Song("Title", "Artist", "http://localhost:8090/artwork/2.png", "", ""));
        SongHistoryListAdapter adapter = new SongHistoryListAdapter(app, songs);
        ListView parent = new ListView(app);
        final ImageView[] images = new ImageView[4];
        // A null convertView makes the adapter build a new row each time, and every new row must
        // start with the avatar placeholder.
        for (int i = 0; i < 4; i++) {
            images[i] = (ImageView) adapter.getView(i, null, parent).findViewById(R.id.songImage);
            assertEquals(R.drawable.avatar, shadowOf(images[i].getDrawable()).getCreatedFromResId());
        }
        // The last row is recycled for the first song before its artwork arrives.
        adapter.getView(0, (View) images[3].getParent(), parent);

        // After 1.png shows in row 2, the other rows must keep the placeholder. Row 0 has no URL,
        // row 1 gets a 404, and row 3's view now shows song 0, so a late 2.png must not land in
        // it.
        waitFor(() -> images[2].getDrawable() instanceof BitmapDrawable);
        pass(5);
        for (int i : new int[] {0, 1, 3}) {
            assertEquals(R.drawable.avatar, shadowOf(images[i].getDrawable()).getCreatedFromResId());
        }
    }
}
