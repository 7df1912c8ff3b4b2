/*
 * Takes the analytics agent's session-start callback and does no work when it fires.
 */
package com.mivorio.dev689882.app737204;

/**
 * The analytics agent's session callbacks, handed to it by MivorioApplication.
 */
class AnalyticsSessionListener implements com.flurry.android.a.Listener {
    @Override
    public void onSessionStarted() {
    }
}
