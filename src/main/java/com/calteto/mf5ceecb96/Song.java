/*
 * Holds one track's display strings for the song history list. Fields that are not known are
 * passed as empty strings rather than null.
 */
package com.calteto.mf5ceecb96;

public class Song {

    String title = "";
    String artist = "";
    String imageUrl = "";
    String bigImageUrl = "";
    String time = "";

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
