package com.mivorio.dev689882.app737204;

/**
 * Playback state of the player; a playlist keeps the last one so its rows show it.
 */
public enum PlayerState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
