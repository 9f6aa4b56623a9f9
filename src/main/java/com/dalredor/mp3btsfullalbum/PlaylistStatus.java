/*
 * Grouped by stage: UNKNOWN first, then the outcomes of loading, expanding and saving in that
 * order.
 */
package com.dalredor.mp3btsfullalbum;

// The states a PlaylistManager stores while it loads, expands and saves a playlist
public enum PlaylistStatus {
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
