/*
 * The preference stores constant names, so renaming a constant leaves earlier stored names
 * unmatched.
 */
package com.mivorio.dev689882.app737204;

/**
 * How a track plays by default: streamed, or downloaded first and then played. The
 * DEFAULT_PLAY_MODE preference stores one of these names.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
