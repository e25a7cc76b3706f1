/*
 * Holds the fixed data of one playlist track; the url is also the key the cache and the activity
 * use to look the track up.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * One track of a playlist: the URL of its audio file, its title, description and type.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
