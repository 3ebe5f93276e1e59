/*
 * Picks a grid's column count from its RecyclerView's width on large screens. On attach,
 * calculateSpanCount scores candidate counts against a target column width derived from the screen
 * width. If the view is not yet measured, a one-shot global layout listener repeats the
 * calculation after layout. Results pass through setSpanCount into spanCount, which is also the
 * starting default for the next calculation, so a later attach begins from the last chosen count.
 */
package com.brivinex.aloa9i3a;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the attached RecyclerView without keeping it reachable; while it is empty,
     * calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);

        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Tries counts from the default up to default + 8 and keeps the one whose column width lies
     * closest to screen width / default. The default must be positive because it divides the
     * screen width. Example: a 1200 screen and default 3 give a target of 400; a 2000-wide view
     * gives 666, 500, 400 and 333 for 3 to 6, so 5 wins and the loop stops at 6 when the gap
     * grows.
     */
    protected final int calculateSpanCount(int _defaultSpanCount) {
        int spanCount = _defaultSpanCount;

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null) {

            // An unmeasured view has width zero, so the default is returned now and the listener
            // recalculates after layout.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DeviceUtils.isLargeScreen(context)) {
                    final int parentWidth = recyclerView.getWidth();
                    final int itemMinWidth = DeviceUtils.getScreenWidth(context) / _defaultSpanCount;

                    int bestSpanCount = _defaultSpanCount;
                    int lowestSpanCountDelta = Integer.MAX_VALUE;

                    int previousWidthDelta = Integer.MAX_VALUE;

                    for (int i = 0; i < 9; ++i) {
                        int testSpanCount = i + _defaultSpanCount;
                        int testWidthDelta = Math.abs(parentWidth / testSpanCount - itemMinWidth);

                        // Only a strictly smaller gap replaces the best, so ties keep the smaller
                        // count.
                        if (testWidthDelta < lowestSpanCountDelta) {
                            bestSpanCount = testSpanCount;
                            lowestSpanCountDelta = testWidthDelta;

                        } else if (testWidthDelta > previousWidthDelta) {
                            break;
                        }

                        previousWidthDelta = testWidthDelta;
                    }
                    spanCount = bestSpanCount;
                } else {
                    recyclerView.getWidth();
                }
            }
        }

        return spanCount;
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it fires only once, using the pre-Jelly Bean method on older
         * releases. It then applies the new count to the view's layout manager, which must be a
         * GridLayoutManager.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
