/*
 * Paints a scrim drawable over the system-window inset strips of a RelativeLayout, on top of its
 * children. The drawable comes from index 0 of the ScrimInsetsFrameLayout styleable, and
 * readAttributes turns the view's own drawing off. When fitSystemWindows delivers insets, a copy
 * is stored, drawing is enabled if a drawable exists, and a redraw is posted. draw then covers the
 * top, bottom, left and right strips. While attached, the view is the drawable's callback.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    /**
     * Last insets received; a null value keeps draw from painting any strip.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Only XML attributes and the defStyle theme attribute supply the drawable, since
        // defStyleRes is 0.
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
            // Undo the scroll offset so the strips are placed at the visible edges of the view.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Side strips sit between the top and bottom strips to avoid overlapping corners; with
            // width 1080 and right inset 42 the right strip starts at x = 1038.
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
        // Consumes the insets here by returning true.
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
