/*
 * Image view that sizes itself during measuring to keep its drawable's intrinsic aspect ratio. The
 * constructor reads once which dimensions follow the ratio, an optional ancestor id and two scale
 * ratios. onMeasure turns the incoming specs into content-area limits, may shrink them to a scaled
 * size of that ancestor, then replaces one or both specs with EXACTLY sizes before ImageView
 * measures.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final boolean useHeightRatio;
  private final boolean useWidthRatio;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;
  
  public AspectRatioImageView(
    Context context,
    AttributeSet attrs
    ) {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(
    Context context,
    AttributeSet attrs,
    int defStyle
    ) {
    super(context, attrs, defStyle);
    TypedArray a =
      context.obtainStyledAttributes(
        attrs, CustomAttrs.Styleables.AspectRatioImageView, defStyle, 0);
    // Attribute 0 is a bit set: 1 turns on width-driven sizing, 2 height-driven, and 3 turns on
    // both.
    useWidthRatio = (a.getInt(0, 0) & 1) == 1;
    useHeightRatio = (a.getInt(0, 0) & 2) == 2;
    // NO_ID means no ancestor limit.
    parentId = a.getResourceId(1, View.NO_ID);
    // Ratios default to 1, and with both at 1 onMeasure skips the ancestor lookup.
    widthRatio = a.getFloat(2, 1);
    heightRatio = a.getFloat(3, 1);
    a.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w_mode = MeasureSpec.getMode(widthMeasureSpec);
    int h_mode = MeasureSpec.getMode(heightMeasureSpec);
    int w_avail = MeasureSpec.getSize(widthMeasureSpec);
    int h_avail = MeasureSpec.getSize(heightMeasureSpec);
    int w_padding = this.getPaddingLeft() + this.getPaddingRight();
    int h_padding = this.getPaddingTop() + this.getPaddingBottom();
    // Limits are the content area, spec size less padding, which goes negative when padding is
    // larger than the spec size.
    double limit_w = MeasureSpec.getSize(widthMeasureSpec) - w_padding;
    double limit_h = MeasureSpec.getSize(heightMeasureSpec) - h_padding;
    
    if (parentId != View.NO_ID) {
      if (widthRatio != 1.0 || heightRatio != 1.0) {
        // Walks up the parents and stops at the first one whose id matches; if none matches, the
        // limits stay as they are.
        for (View v = (View) getParent(); v != null; v = (View) v.getParent()) {
          if (v.getId() == parentId) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
              double parent_w;
              // A positive layout width is used as is; match_parent, wrap_content or 0 fall back
              // to the measured width. Example: width 400, ratio 0.5, padding 20 gives 180.
              if (lp.width > 0)
                parent_w = lp.width * widthRatio - w_padding;
              else
                parent_w = v.getMeasuredWidth() * widthRatio - w_padding;
              double parent_h;
              if (lp.height > 0)
                parent_h = lp.height * heightRatio - h_padding;
              else
                parent_h = v.getMeasuredHeight() * heightRatio - h_padding;
              // The ancestor can only shrink a limit, and a non-positive scaled size is ignored.
              if (parent_h > 0.0 && limit_h > parent_h)
                limit_h = parent_h;
              if (parent_w > 0.0 && limit_w > parent_w)
                limit_w = parent_w;
            }
            break;
          }
        }
      }
    }

    final Drawable d = getDrawable();
    if (d != null) {
      if (useWidthRatio && useHeightRatio) {
        double d_intrinsic_w = d.getIntrinsicWidth();
        double d_intrinsic_h = d.getIntrinsicHeight();
        if (d_intrinsic_w > 0.0 && d_intrinsic_h > 0.0) {
          // Math.abs keeps the factors positive when a limit is negative. Taking the smaller
          // factor fits the image inside both limits: a 300 by 300 limit and a 100 by 50 drawable
          // give factors 3 and 6, so 300 by 150 plus padding.
          double w_factor = Math.abs(limit_w / d_intrinsic_w);
          double h_factor = Math.abs(limit_h / d_intrinsic_h);
          double factor = Math.min(w_factor, h_factor);
          int w_size = (int) (d_intrinsic_w * factor + 0.5) + w_padding;
          int h_size = (int) (d_intrinsic_h * factor + 0.5) + h_padding;
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(w_size, MeasureSpec.EXACTLY);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(h_size, MeasureSpec.EXACTLY);
        }
      } else if (useWidthRatio) {
        double d_intrinsic_w = d.getIntrinsicWidth();
        if (d_intrinsic_w > 0.0) {
          double d_intrinsic_h = d.getIntrinsicHeight();
          double w = limit_w;
          // Only the height is fixed here and the width spec passes on as received; a 200 wide
          // limit with a 100 by 50 drawable gives height 100.
          double h = w * d_intrinsic_h / d_intrinsic_w;
          int h_size = (int) (h + 0.5) + h_padding;
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(h_size, MeasureSpec.EXACTLY);
        }
      } else if (useHeightRatio) {
        double d_intrinsic_h = d.getIntrinsicHeight();
        if (d_intrinsic_h > 0.0) {
          double d_intrinsic_w = d.getIntrinsicWidth();
          double h = limit_h;
          double w = h * d_intrinsic_w / d_intrinsic_h;
          int w_size = (int) (w + 0.5) + w_padding;
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(w_size, MeasureSpec.EXACTLY);
        }
      }
    }
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
