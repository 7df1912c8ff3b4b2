/*
 * Int constants for when an interstitial runs the caller's pending action. The private constructor
 * keeps the class from being instantiated, so only the constants are used.
 */
package com.mivorio.dev689882.app737204;

/**
 * When an interstitial runs the caller's pending action (InterstitialHelperBase.getState()):
 * before the ad shows, after it shows, or when the screen pauses or resumes.
 */
final class ControllerState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_PAUSE = 2;
    static final int ON_RESUME = 3;

    private ControllerState() {
    }
}
