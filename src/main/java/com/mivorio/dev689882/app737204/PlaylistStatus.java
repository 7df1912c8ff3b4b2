/*
 * Names the stages of loading, expanding and saving a playlist, each with its running, finished,
 * failed and, for load and expand, cancelled form.
 */
package com.mivorio.dev689882.app737204;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences
 * and send it in the STATUS extra, so renaming a constant breaks values already saved.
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
