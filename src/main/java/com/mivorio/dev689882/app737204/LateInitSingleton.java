/*
 * Lazy holder: the instance exists once Holder is first touched, and class initialisation makes it
 * exactly once.
 */
package com.mivorio.dev689882.app737204;

/**
 * Made at the end of application start, after ads (MivorioApplication.onCreate touches its
 * Holder).
 */
final class LateInitSingleton {
    private LateInitSingleton() {
    }

    static final class Holder {
        static final LateInitSingleton INSTANCE = new LateInitSingleton();
    }
}
