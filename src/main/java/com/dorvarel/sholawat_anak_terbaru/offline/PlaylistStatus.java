/*
 * Lists the load, expand and save stages with their running, success, failure and cancel outcomes,
 * plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * Status of the PlaylistManager services. The names are persisted in shared preferences, so a
 * renamed constant makes older stored values unreadable.
 */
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
