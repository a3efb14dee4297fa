/*
 * Shows recently played tracks in a list. Each time the fragment resumes, a background thread
 * fetches the History data from APIManager and splits each title into artist and song. It then
 * hands the new list to the UI thread, which replaces the contents of the songs list held by the
 * adapter and tells the adapter to redraw. The Activity captured on attach is what lets that
 * thread reach the UI thread.
 */
package com.calteto.mf5ceecb96;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    /**
     * Shared with the adapter from initListView, so it is changed in place and never replaced.
     */
    ArrayList<Song> songs = new ArrayList<>();
    View rootView;
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * Set only when the context is an Activity; the runOnUiThread call in getHistory depends on it
     * being set.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Refetches on every resume, so returning to the screen shows the current history.
        getHistory();
        super.onResume();
    }

    /**
     * Must run after rootView is inflated, since both the adapter's context and the ListView come
     * from it.
     */
    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView lvMain = rootView.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {

        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject history = APIManager.getDataFromServer("History");

                ConfigSingleton config = ConfigSingleton.getInstance();

                // A null response leaves the current list as it is.
                if(history != null) {
                    try {
                        JSONArray array = history.getJSONArray("tracks");
                        // The new list is built here and shown on the UI thread, so a response
                        // without "tracks" or with a broken entry leaves the old list shown.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for(int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);

                            String title = "";
                            String artist = "";

                            if(!jsonObject.getString("title").contains(" - ")) {
                                title = jsonObject.getString("title");
                                artist = "";
                            } else {
                                // The split limit of 2 turns "A - B - C" into artist "A" and title
                                // "B - C".
                                String[] parts = jsonObject.getString("title").split(" - ", 2);
                                title = parts[1];
                                artist = parts[0];
                            }

                            // Artwork URLs are read only when getLive is true; otherwise entries
                            // carry empty image fields.
                            if(config.getLive()) {
                                fetched.add(new Song(title, artist, jsonObject.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // The adapter's list is changed and notified on the UI thread only.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }
}
