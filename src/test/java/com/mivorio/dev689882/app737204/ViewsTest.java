/*
 * Robolectric tests for the app's custom views and helpers. Each test builds one widget, either
 * from an attribute set or with a plain constructor. It then drives the widget through measure,
 * layout, draw, touch or menu calls and checks what comes out, sometimes a private field read by
 * reflection. Tests that inspect pixels or a RenderNode's canvas switch to native graphics so that
 * drawing really happens. The only state the tests share is the Robolectric application used as
 * context and the static TextureLimits fields that one test reads.
 */
package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tintComesFromTheColourStateList() {
        TintableImageView view = new TintableImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_secondary_text_material_light").build());
        // The expected colour is the state list's colour for the view's current drawable state,
        // with 0 as fallback, so the check holds for whatever state a fresh view reports.
        int colour = AppCompatResources.getColorStateList(app, R.color.abc_secondary_text_material_light)
                .getColorForState(view.getDrawableState(), 0);
        // The assertion compares colour and mode, so the view must have applied an SRC_IN filter
        // of exactly that colour, not merely some tint.
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void aspectRatioFitsTheDrawableInsideBothLimits() {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioFit, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // Both dimensions are capped at 300. The drawable is 100 by 50, a 2:1 ratio. Fitting to
        // the width gives 300 by 150, which stays inside the height cap. Fitting to the height
        // instead would need a width of 600, so the expected size is 300 by 150.
        int limit = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(limit, limit);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /**
     * Native graphics make drawing into the bitmap set real pixels, which getPixel then reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimCoversOnlyTheInsetStrips() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // The insets are 10 at the top and 20 at the bottom. On the 200-high layout the red scrim
        // should fill rows 0 to 9 and rows 180 to 199.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Row 5 lies in the top strip, row 100 in the middle and row 190 in the bottom strip. The
        // middle pixel must stay fully transparent (0) because nothing else draws there.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(0, bitmap.getPixel(50, 100));
        assertEquals(Color.RED, bitmap.getPixel(50, 190));
    }

    @Test
    public void panelReadsItsDuration() {
        SlidingPanel panel = new SlidingPanel(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "500").build());
        // The duration field is private, so it is read by reflection. The attribute text "500"
        // must arrive as the int 500.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textureLimitsAreRecordedOnFirstDrawThenDrawingStops() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        // Before any draw the layout must still be willing to draw, otherwise the draw below would
        // never reach its code.
        assertTrue(!layout.willNotDraw());
        RenderNode node = new RenderNode("limits");
        node.setPosition(0, 0, 10, 10);
        // A RenderNode's recording canvas is a hardware canvas, so its maximum bitmap size is the
        // limit the layout is expected to store.
        RecordingCanvas canvas = node.beginRecording();
        layout.draw(canvas);
        node.endRecording();
        // After a single draw, the stored width must match this canvas's own limit and the height
        // must be positive. The layout must also have turned on willNotDraw, so later frames skip
        // its drawing.
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertTrue(TextureLimits.maxBitmapHeight > 0);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(app);
        // The view was never attached or given focus, yet it must still report itself focused
        // after losing window focus.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void dividerOffsetsFollowTheHolders() {
        // Three items of 100 by 10 are laid out in a 100 by 500 list, so getChildAt(0..2) return
        // the three holders' views, top to bottom at y 0, 10 and 20.
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new Holder(new View(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        // The decoration is never added to the list, so the layout above ignores its offsets and
        // the item positions stay at 0, 10 and 20.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(app, null, LinearLayoutManager.VERTICAL);
        int padding = app.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The divider drawable is private. Its intrinsic height is the thickness that the expected
        // offsets below include.
        android.graphics.drawable.Drawable drawable = ReflectionHelpers.getField(decoration, "divider");
        int divider = drawable.getIntrinsicHeight();
        Rect header = new Rect();
        // The first child gets no offset. The second gets two paddings plus the divider above it.
        // The last gets one padding plus the divider above and one padding below. For example,
        // with padding 16 and a 1-pixel divider these are (0,33,0,0) and (0,17,0,16).
        decoration.getItemOffsets(header, list.getChildAt(0), list, null);
        assertEquals(new Rect(), header);
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, padding + padding + divider, 0, 0), first);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, padding + divider, 0, padding), last);

        // Drawn in the space above the last item, not over it.
        decoration.onDraw(new Canvas(), list, null);
        // A bare Canvas is enough because only the bounds set on the drawable are checked. They
        // span the full width of 100 and end at y 20, the last item's top, reaching up by the
        // divider height.
        assertEquals(new Rect(0, 20 - divider, 100, 20), drawable.getBounds());
    }

    /**
     * Every holder reports its divider as enabled, so no item in this test is skipped for a
     * disabled divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    @Test
    public void webViewOffersTheScrollToItsParentFirst() {
        final int[] offered = new int[1];
        // The parent accepts every nested scroll and takes all of each vertical pre-scroll, adding
        // up how much it was offered.
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                offered[0] += dy;
                // The parent takes the scroll: it moves the view up as far as the finger went.
                consumed[1] = dy;
                target.offsetTopAndBottom(-dy);
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(app, null);
        parent.addView(webView);
        // Making the parent an activity's content puts the web view in a window before the touch
        // events arrive.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 500, 0));
        // The finger moves from y 500 to 470, a delta of 500 - 470 = 30, and the whole 30 must be
        // offered to the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 470, 0));
        assertEquals(30, offered[0]);
        // The view has moved with the finger: the caller's next event is left as it came.
        MotionEvent next = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 440, 0);
        webView.onTouchEvent(next);
        assertEquals(440, next.getY(), 0);
    }

    @Test
    public void menuItemCompatPutsAndClearsTheProgressViewAndReachesPlainItems() {
        MenuItem item = new RoboMenuItem(app);
        // RoboMenuItem keeps the action view it is given, so the helper's set and clear can both
        // be read back.
        MenuItemCompat.setProgressActionView(item);
        assertNotNull(item.getActionView());
        MenuItemCompat.clearActionView(item);
        assertNull(item.getActionView());

        // This is a framework menu item from a real PopupMenu rather than the Robolectric fake, so
        // it checks that the helper's content description reaches ordinary items too.
        MenuItem plain = new PopupMenu(app, new View(app)).getMenu().add("plain");
        MenuItemCompat.setContentDescription(plain, "described");
        assertEquals("described", plain.getContentDescription());
    }

    @Test
    public void glideDecodesAtArgb8888() {
        // Glide.get returns the shared Glide instance, and its private decodeFormat field is read
        // by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
    }
}
