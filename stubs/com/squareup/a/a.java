package com.squareup.a;

/**
 * Stand-in for the leak watcher the app names com.squareup.a.a: only its disabled instance
 * exists, and it watches nothing.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
