/*
 * Stand-in for the support library's RecyclerView (not served at the version this app needs):
 * a ViewGroup that holds a LayoutManager and tells it when the view is attached to and detached
 * from a window. It lays out no items.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * The library throws when the manager already belongs to another RecyclerView; this stub does
     * not check.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null && isAttachedToWindow()) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
        layoutManager = layout;
        if (layoutManager != null && isAttachedToWindow()) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract static class LayoutManager {

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public static final class Recycler {
    }
}
