/*
 * Wraps a MediaPlayer together with a seekable flag fixed at construction. supports is true only
 * for SEEK_TO on a seekable track, and seekTo passes straight to the player, so callers check
 * supports first.
 */
package com.mivorio.dev689882.app737204;

import android.media.MediaPlayer;

/** What the player can do with the prepared track: a live stream has no position to seek to. */
final class PlayerControl {
    enum Operation { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlayerControl(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(Operation operation) {
        return operation == Operation.SEEK_TO && seekable;
    }

    void seekTo(int msec) {
        player.seekTo(msec);
    }
}
