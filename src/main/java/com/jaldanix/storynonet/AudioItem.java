package com.jaldanix.storynonet;

/**
 * One track of a playlist: an audio file, or the address of a playlist (.m3u or .pls).
 */
public class AudioItem {
    /** Type of a track that plays directly. */
    public static final String AUDIO = "audio";
    /** Type of a track whose address is a playlist to be read first. */
    public static final String PLAYLIST = "playlist";

    /**
     * Compared by equals with AUDIO or PLAYLIST; a track of any other type is left out of the play
     * queue.
     */
    public String url;
    public String title;
    public String description;
    /** {@link #AUDIO} or {@link #PLAYLIST} */
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
