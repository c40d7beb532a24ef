/*
 * Enumerates the states of three tasks: loading, which can end fresh, stale, not found, failed or
 * cancelled; expanding; and saving.
 */
package com.vallalor.nowmusicunited;

// The status of the playlist manager, which also tells which task is running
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
