/*
 * Names the stages and outcomes of loading, expanding and saving a playlist, with cancelled and
 * error outcomes kept apart for each job.
 */
package com.galdaza.slowremix.dj;

/**
 * Status of a PlaylistManager's last job, stored so that other components can read it.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
