package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent (the app calls it by its shipped name
 * com.flurry.android.a): it keeps what the app hands it and sends nothing anywhere.
 */
public final class a {
    /** The agent's session callbacks. */
    public interface Listener {
        void onSessionStarted();
    }

    static String versionName;
    static String apiKey;

    /** Sets the app version that reports carry. */
    public static void a(String version) {
        versionName = version;
    }

    /** Starts the agent: the stand-in only records the key and opens the session. */
    public static void a(Listener listener, boolean logEnabled, int logLevel, long sessionMillis,
            boolean captureExceptions, boolean pulse, boolean performance, boolean events,
            Context context, String key) {
        apiKey = key;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    /** Reports a screen view; the stand-in drops it. */
    public static void logEvent(String type, String title) {
    }

    /** The agent's builder settings, in the order {@link #a(Listener, boolean, int, long,
     * boolean, boolean, boolean, boolean, Context, String)} takes them. */
    public static class a_2 {
        public static Listener a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000;
        public boolean e = true;
        public boolean f;
        public boolean g;
        public boolean h;
    }
}
