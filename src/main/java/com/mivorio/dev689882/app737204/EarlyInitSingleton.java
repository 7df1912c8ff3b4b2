/*
 * Lazy holder: the instance is made when Holder is first touched, and class initialisation runs
 * that only once.
 */
package com.mivorio.dev689882.app737204;

/**
 * Made at application start, before analytics (MivorioApplication.onCreate touches its Holder).
 */
final class EarlyInitSingleton {
    private EarlyInitSingleton() {
    }

    static final class Holder {
        static final EarlyInitSingleton INSTANCE = new EarlyInitSingleton();
    }
}
