package com.jaldanix.storynonet;

/**
 * The attributes that this app's views declare in res/values/attrs.xml.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {
        /** The attributes of {@link SlidingPanel}; index 0 is its duration in milliseconds. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
