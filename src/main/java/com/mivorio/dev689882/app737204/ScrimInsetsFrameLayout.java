/*
 * Paints a scrim drawable over the system-window inset strips around the frame's children.
 * readAttributes takes the drawable from the first attribute of the ScrimInsetsFrameLayout
 * styleable and turns the view's own drawing off. fitSystemWindows then stores the insets, turns
 * drawing back on only when a drawable exists, and schedules a redraw. draw paints the scrim on
 * the top, bottom, left and right strips after the children. The drawable's callback points at the
 * view only while it is attached to a window.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    /**
     * Copy of the last insets from fitSystemWindows; null before that, and draw paints no scrim
     * while it is null.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // The drawable is read from index 0 of this styleable; defStyleRes is 0, so only the XML
        // attributes and the defStyle theme attribute can supply it.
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
            // Translating by the scroll offset keeps the strips at the visible edges of the view
            // when its content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips run only between the top and bottom strips, so the corners are not
            // painted twice; for example, 1080x1920 with top 63 and bottom 126 gives the left
            // strip (0, 63, insets.left, 1794).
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
        // Returning true marks the insets as consumed by this view.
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
