/*
 * Width and height limits shared across the app in static fields; both stay 0 until something
 * assigns them.
 */
package com.mivorio.dev689882.app737204;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout on its first draw.
 */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;
}
