package com.brimevio.turkiat1.sgt;

/**
 * The status of the playlist manager, saved by name in its shared preferences.
 */
public enum Status {
    /**
     * Saved by name, so renaming a constant stops older saved values matching it.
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
