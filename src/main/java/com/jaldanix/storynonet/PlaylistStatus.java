package com.jaldanix.storynonet;

/**
 * The state of a playlist manager's last action, as kept in its shared preferences
 * and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Constants come in groups per action: loading, then expanding, then saving.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
