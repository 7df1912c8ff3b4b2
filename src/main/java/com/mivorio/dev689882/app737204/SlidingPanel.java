/*
 * A LinearLayout panel that reads an animation duration from its styleable and loads the fade
 * animation. It carries a listener that hides the panel when an animation ends. SavedState writes
 * a single int after the base view state, so the value survives a Parcel round-trip.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hideOnEnd = false;
    private Animation fadeAnimation = null;
    /**
     * Sets the panel to GONE when an animation it is registered on ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation unused) {}
        public final void onAnimationEnd(Animation animation) { setVisibility(GONE); }
        public final void onAnimationRepeat(Animation unused) {}
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableRefs.Styleables.SlidingPanel, 0, 0);
        // Attribute index 0 of the styleable; when the attribute is absent this falls back to 300,
        // the same as the field's initial value.
        duration = typedArray.getInt(0, 300);
        typedArray.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        private SavedState(Parcel in) {
            super(in);
            // The int is read after the base state, in the same order that writeToParcel writes
            // it; changing one without the other misreads the parcel.
            this.state = in.readInt();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.state);
        }

        int state;

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
