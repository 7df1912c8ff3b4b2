/*
 * An ImageView that tints its image with a color state list taken from its XML attributes.
 * readTint resolves the tint at construction, and applyTint turns it into a color filter for the
 * current drawable state. drawableStateChanged repeats that step for stateful lists. The
 * one-argument constructor reads no tint, so it sets no filter.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    /**
     * Blend mode for the color filter; SRC_IN keeps the image's alpha and replaces its color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context) {
        super(context);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readTint(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (this.tint != null) {
            // 0, which is transparent, is used when the list has no color for the current state.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void readTint(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        try {
            if (context != null) {
                final TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableRefs.Styleables.TintableImageView, defStyleAttr, 0);
                final int tintResource = typedArray.getResourceId(0, 0);
                // A resource id is resolved through AppCompatResources; a literal color in the
                // attribute has no id, so getColorStateList reads it instead.
                if (tintResource != 0) {
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResource);
                } else {
                    tint = typedArray.getColorStateList(0);
                }
                typedArray.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if ((tint != null) && (tint.isStateful())) {
            applyTint();
        }
    }
}
