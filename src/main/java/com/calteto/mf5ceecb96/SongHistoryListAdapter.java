/*
 * Feeds a list view with rows built from a list of Song objects. Each row is inflated from the
 * song_item layout, filled with the song's title, artist and time, and its image view is handed to
 * an ImageLoader along with the song's image URL.
 */
package com.calteto.mf5ceecb96;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * The list passed in is kept as given, so the count, the items and the rows all read it
     * directly.
     */
    ArrayList<Song>objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when there is one and inflates only when there isn't; the parent
        // supplies layout params but is not attached.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if(position < getCount()) {
            Song song = getSong(position);
            // A null song leaves a recycled row showing its previous song's text and image.
            if (song != null) {
                TextView title = view.findViewById(R.id.songTitle);
                TextView artist = view.findViewById(R.id.songArtist);
                TextView time = view.findViewById(R.id.songTime);
                title.setText(song.title);
                artist.setText(song.artist);
                time.setText(song.time);
                ImageView image = view.findViewById(R.id.songImage);
                // The avatar drawable is given as the default image for this view.
                imageLoader.DisplayImage(song.imageUrl, image, R.drawable.avatar);
            }
        }
        return view;
    }


    // песня по позиции
    Song getSong(int position) {
        // Casts getItem's Object back to Song.
        return (Song) getItem(position);
    }

}
