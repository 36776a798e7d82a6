/*
 * Stand-in for the support library's GridLayoutManager (not served at the version this app
 * needs): it keeps the span count, set through setSpanCount from the constructor on.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Below 1 accepted; library throws.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
