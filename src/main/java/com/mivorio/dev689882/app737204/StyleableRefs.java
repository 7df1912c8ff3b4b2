/*
 * Gathers the R.styleable attribute arrays of three custom views in one nested holder, so code
 * reaches them through StyleableRefs.Styleables.
 */
package com.mivorio.dev689882.app737204;

/**
 * The styleable attribute arrays that the views read, declared in res/values/attrs.xml.
 */
final class StyleableRefs {
    static final class Styleables {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
