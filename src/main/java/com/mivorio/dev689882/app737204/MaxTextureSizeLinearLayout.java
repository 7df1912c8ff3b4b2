/*
 * On its first draw, this layout records the canvas's maximum bitmap size into TextureLimits when
 * hardware accelerated, then turns its own drawing off.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(
			Context context, 
			AttributeSet attrs) {
		
		super(context, attrs);
		// ViewGroups skip onDraw by default, and clearing the flag lets the single measuring draw
		// happen.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(
			Context context, 
			AttributeSet attrs, 
			int defStyle) {
		
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
        // The getMaximumBitmap calls need API 14, and only a hardware canvas reports the GPU
        // limit. On a software canvas the TextureLimits fields keep their previous values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
		    if (canvas.isHardwareAccelerated())
		    {
		    	// Cache the maximum bitmap size
		    	TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
		    	TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		    }
        }
	    // Only needed once: stop further onDraw requests for the view
	    setWillNotDraw(true);
	}

}
