package com.jaldanix.storynonet;

/**
 * The tags of an audio track.
 */
public class TrackInfo {
    /**
     * A field stays null when the track lacks that tag.
     */
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
}
