package com.jaldanix.storynonet;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries read from an .m3u or .pls playlist: their addresses, and their titles where the
 * playlist gives them (else null).
 */
public class PlaylistResult {
    public final List<String> urls = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    /**
     * Adds to both lists together, so index i of each belongs to one entry.
     */
    void add(String url, String title) {
        urls.add(url);
        titles.add(title);
    }
}
