/*
 * Lists in-progress and outcome values for loading, expanding and saving a playlist, plus UNKNOWN;
 * only saving has no cancelled value.
 */
package com.sp.anashedsami;

/**
 * The steps a playlist manager goes through, as stored in its status preference and sent in its
 * broadcasts.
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
