/*
 * Decorates a linear RecyclerView with the theme's list divider before each item whose view holder
 * asks for one. getItemOffsets reserves room for the divider plus a padding before it. It also
 * adds an edge padding at the start of the first item after the header and at the end of the last
 * item. onDraw paints the divider into that reserved space. Both methods consult shouldDraw and
 * skip position 0, which is treated as a header.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that switch their own divider on or off.
     */
    public interface DividerProvider {
        boolean isDividerEnabled();
    }

    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    private int edgePadding;
    private boolean hasHeader;
    /**
     * The answer for view holders that do not implement DividerProvider; no shown code assigns it,
     * so it stays false and those items get no divider.
     */
    private boolean defaultDivide;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = typedArray.getDrawable(0);
        typedArray.recycle();

        // Only the two LinearLayoutManager orientations are accepted; any other value throws after
        // the divider has been read.
        if (orientation != LinearLayoutManager.HORIZONTAL
                && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Edge padding starts equal to the divider padding; both come from
        // R.dimen.material_padding in pixels.
        edgePadding = dividerPadding;
    }

    private boolean shouldDraw(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof DividerProvider) {
            return ((DividerProvider) viewHolder).isDividerEnabled();
        } else {
            return defaultDivide;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        // With a header, the first real item sits at position 1.
        int first = hasHeader ? 1 : 0;
        int edgeBefore = 0;
        int edgeAfter = 0;

        // Because this is else-if, a position that is both first and last gets only the leading
        // edge padding.
        if (pos == first) {
            edgeBefore = edgePadding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            edgeAfter = edgePadding;
        }

        // Example, vertical, with a 16 px padding and a 1 px divider: position 1 gets top 16 + 16
        // + 1 = 33 and bottom 0, while a middle item gets top 17.
        if (pos > 0 && shouldDraw(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, edgeBefore + dividerPadding + divider.getIntrinsicHeight(), 0, edgeAfter);
            } else {
                outRect.set(edgeBefore + dividerPadding + divider.getIntrinsicWidth(), 0, edgeAfter, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, edgeBefore, 0, edgeAfter);
            } else {
                outRect.set(edgeBefore, 0, edgeAfter, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            // Each divider sits above its child, in the space getItemOffsets reserves; position 0
            // has none.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) <= 0 || !shouldDraw(child, parent)) {
                    continue;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                float translationY = child.getTranslationY();
                // Adding 0.5 before the int cast rounds a positive translation to the nearest
                // pixel, so the divider moves along with a translated child.
                final int top = child.getTop() - params.topMargin - dividerHeight + (int) (translationY + 0.5f);
                final int bottom = top + dividerHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) <= 0 || !shouldDraw(child, parent)) {
                    continue;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                float translationX = child.getTranslationX();
                // The horizontal mirror of the vertical case: the divider sits just left of the
                // child's left margin and spans the parent's padded height.
                final int left = child.getLeft() - params.leftMargin - dividerWidth + (int) (translationX + 0.5f);
                final int right = left + dividerWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

}
