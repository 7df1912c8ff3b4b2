/*
 * Paints a scrim drawable over the system-window inset strips of a LinearLayout, after its
 * children have been drawn. readAttributes reads the drawable from index 0 of the
 * ScrimInsetsFrameLayout styleable and switches the view's own drawing off. fitSystemWindows keeps
 * a copy of the insets, enables drawing only if a drawable was found, and posts a redraw for the
 * next animation frame. draw then fills the four strips. onAttachedToWindow and
 * onDetachedFromWindow set and clear the drawable's callback.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows runs; until then draw skips the scrim entirely.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // defStyleRes 0 means no fallback style resource, only XML attributes and the defStyle
        // theme attribute.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StyleableRefs.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if(styledAttributes == null) {
            return;
        }
        scrimDrawable = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int restoreCount = canvas.save();
            // The canvas is shifted by the scroll offset so the scrim stays on the visible edges
            // rather than scrolling with the content.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left and right strips fill only the height left between the top and bottom strips;
            // e.g. height 1920, top 63, bottom 126 gives a span from 63 to 1794.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true consumes the insets at this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback {

    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
