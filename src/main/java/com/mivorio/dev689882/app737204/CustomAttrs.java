/*
 * Exposes the generated R.styleable array under a nested holder, for reading AspectRatioImageView
 * attributes.
 */
package com.mivorio.dev689882.app737204;

/**
 * The styleable attribute array of AspectRatioImageView, declared in res/values/attrs.xml.
 */
final class CustomAttrs {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
