package com.brimevio.turkiat1.sgt;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    // Layout variables:
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates how many columns the RecyclerView should contain.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // Before attachment, the last span count is kept unchanged.
            return spanCount; // LayoutManager not yet ready, so avoid calculating value prematurely
        }
        if (recyclerView.getWidth() == 0) {
            // A zero width means layout has not happened yet. The listener recomputes the count
            // once layout happens and then removes itself, so it runs only once per registration.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount; // RecyclerView not yet ready, so avoid calculating value prematurely
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // The reference column width is the screen width split by the current span count. For
            // example, a 1200 px screen with 3 spans gives a 400 px reference.
            // If spanCount is 0, this divides by zero and throws.
            int columnWidth = screenWidth / spanCount;
            int bestColumnCount = spanCount;
            int smallestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Try column counts from 1 up to 8 more than the current one and keep the one whose column width is closest to the reference width:
            for (int i = 0; i < spanCount + 8; i++) {
                int columnCount = i + 1;
                int candidateColumnWidth = recyclerViewWidth / columnCount;
                int diff = Math.abs(candidateColumnWidth - columnWidth);
                if (diff < smallestDiff) {
                    smallestDiff = diff;
                    bestColumnCount = columnCount;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return bestColumnCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // This recomputes from the current count, and setSpanCount stores the result, so the next
        // call starts from the adjusted value.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Set the number of columns in the grid
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
