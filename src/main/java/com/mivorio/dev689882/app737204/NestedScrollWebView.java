/*
 * This WebView takes part in nested scrolling as a child, so an enclosing parent can take part of
 * each vertical drag. Every NestedScrollingChild method forwards to one helper using touch-type
 * scrolling. onTouchEvent drives the helper: DOWN starts a vertical nested scroll, and MOVE offers
 * the drag to the parent both before and after the view's own share. UP, CANCEL or a second
 * pointer stops it.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	private NestedScrollingChildHelper childHelper;
	/**
	 * Y of the previous event, corrected for how far the parent has moved this view in the window.
	 */
	private int lastY;
	/**
	 * These out-arrays are reused across moves, and index 1 carries the vertical value the helper
	 * fills in.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Total distance the parent has shifted this view since ACTION_DOWN. It is added to each
	 * copied event so the WebView sees steady coordinates while the view itself moves.
	 */
	private int nestedOffsetY;
	
	@Override
	public boolean startNestedScroll(
			int axes) {
		
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean dispatchNestedPreFling(
			float velocityX, 
			float velocityY) {
		
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

    public NestedScrollWebView(
    		Context context, 
    		AttributeSet attrs) {
    	
		super(context, attrs);
		init();
	}
    
	public NestedScrollWebView(
			Context context, 
			AttributeSet attrs, 
			int defStyle) {
		
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		// The helper must exist before setNestedScrollingEnabled runs, because that method
		// forwards to it.
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}
	
	@Override
	public void stopNestedScroll() {
		
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean dispatchNestedPreScroll(
			int dx, 
			int dy, 
			int[] consumed,
			int[] offsetInWindow) {
		
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean dispatchNestedScroll(
			int dxConsumed, 
			int dyConsumed, 
			int dxUnconsumed, 
			int dyUnconsumed,
			int[] offsetInWindow) {
		
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(
			float velocityX, 
			float velocityY, 
			boolean consumed) {
		
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void setNestedScrollingEnabled(
			boolean enabled) {
		
		childHelper.setNestedScrollingEnabled(enabled);
	}
	
	@Override
	public boolean onTouchEvent(
			MotionEvent event) {
		
		boolean returnValue = false;
		MotionEvent vtev = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        
        if (action == MotionEvent.ACTION_DOWN)
        {
            // A new gesture starts with no accumulated shift.
            nestedOffsetY = 0;
        }
        
        final int eventY = (int) event.getY();
        // Only the copy given to the WebView is shifted; the caller's event stays as it came.
        vtev.offsetLocation(0, nestedOffsetY);
		switch (action) 
		{
        case MotionEvent.ACTION_MOVE:
    		// Positive when the finger moves up, meaning the content should scroll down.
    		int deltaY = lastY - eventY;
    		// NestedPreScroll
    		if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset))
    		{
    			// The parent's consumed share is removed before the view's own share is worked
    			// out.
    			deltaY -= scrollConsumed[1];
    			vtev.offsetLocation(0, scrollOffset[1]);
    			nestedOffsetY += scrollOffset[1];
    		}
    		// Calculate the distance we should scroll ourselves
    		int oldY = getScrollY();
    		lastY = eventY - scrollOffset[1];
    		// Example: scrollY 5 and deltaY -20 give newScrollY 0, dyConsumed -5 and dyUnconsumed
    		// -15, which goes on to the parent. Scrolling down has no upper clamp here.
    		int newScrollY = Math.max(0, oldY + deltaY);
    		int dyConsumed = newScrollY - oldY;
    		int dyUnconsumed = deltaY - dyConsumed;
    		// NestedScroll
    		if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset))
    		{
    			// The parent moved the view again, so the stored Y shifts with it.
    			lastY -= scrollOffset[1];
    			vtev.offsetLocation(0, scrollOffset[1]);
    			nestedOffsetY += scrollOffset[1];
    		}
            
			// The WebView scrolls itself from the shifted copy, and dyConsumed is only reported to
			// the parent, not applied here.
			returnValue = super.onTouchEvent(vtev);
            vtev.recycle();
			break;
		case MotionEvent.ACTION_DOWN:
            lastY = eventY;
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			// DOWN and the stopping actions pass the original event, since no shift applies to
			// them.
			returnValue = super.onTouchEvent(event);
			break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
			stopNestedScroll();
			returnValue = super.onTouchEvent(event);
			break;
		// Other actions are not passed to the WebView and report false.
		default:
			break;
		}
		
		return returnValue;
	}
}
