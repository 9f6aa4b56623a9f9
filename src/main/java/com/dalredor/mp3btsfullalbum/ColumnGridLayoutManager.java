package com.dalredor.mp3btsfullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef =  new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the span count whose column width in the view comes closest to the screen
     * width divided by the requested span count.
     *
     * @param desiredSpanCount The number of columns initially requested.
     * @return The calculated span count.
     */
    protected final int computeSpanCount(final int desiredSpanCount) {
        final RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return desiredSpanCount;
        }

        // A width of 0 means the view is not laid out yet. The listener recomputes once layout
        // gives it a width.
        if (rv.getWidth() == 0) {
            // The view hasn't been laid out yet. Wait for layout change and try again.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutUpdater(rv));
            return desiredSpanCount;
        }

        int suggestedNumberOfGridColumns = desiredSpanCount;

        Context context = rv.getContext();
        // Only tablets get a column count adapted to the view's width
        if (ScreenUtils.isTablet(context)) {
            // The view is laid out and its width is known.
            int viewWidth = rv.getWidth();

            // Example: a 1200 px screen with desiredSpanCount 3 gives a target of 400 px per
            // column. For a 2000 px view, 3, 4, 5 and 6 columns give widths of 666, 500, 400 and
            // 333, so the distances are 266, 100, 0 and 67. The distance rises at 6, so 5 is
            // returned. desiredSpanCount must be at least 1 here, or this division throws.
            int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / desiredSpanCount;

            int currentGuess = 0;
            int leastDistance = Integer.MAX_VALUE;
            int candidate = desiredSpanCount;
            int previousDistance = Integer.MAX_VALUE;
            // Tries desiredSpanCount up to desiredSpanCount + 8, so it never returns fewer columns
            // than requested.
            while (currentGuess < 9) {
                candidate = desiredSpanCount + currentGuess;
                int distance = Math.abs(viewWidth / candidate - desiredColumnWidth);

                if (distance < leastDistance) {
                    leastDistance = distance;
                    suggestedNumberOfGridColumns = candidate;
                } else if (distance > previousDistance) {
                    return suggestedNumberOfGridColumns;
                }
                previousDistance = distance;
                currentGuess++;
            }
        } else {
            // Not a tablet, so just display the requested number of grid columns per row
            suggestedNumberOfGridColumns = desiredSpanCount;
        }
        return suggestedNumberOfGridColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly and cleared on detach, so the manager does not keep the view alive.
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Sets a GridLayoutManager's span count as soon as it becomes laid out.
     * This will occur if its view does not yet have a width at construction, but becomes
     * laid out and gets a valid size.
     */
    protected final class GlobalLayoutUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = recyclerView;
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN. The listener is removed
            // first so the update runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
