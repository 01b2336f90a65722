package com.sp.anashedsami;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom extension of {@link GridLayoutManager} that adapts its span count
 * to the width of its {@link RecyclerView}.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Computes the span count that best fits the current width of the
     * recycler view.
     *
     * @param attemptedSpanCount
     *        The attempted span count.
     * @return Returns the computed span count.
     */
    protected final int computeSpanCount(int attemptedSpanCount) {
        int spanCount;
        RecyclerView recyclerView = recyclerRef.get();
        // Without a recycler view reference keep the attempted span count
        if (recyclerView == null) {
            spanCount = attemptedSpanCount;
        }
        // If the width of the view is still zero then register a
        // new SpanCountListener to compute it after layout
        else if (recyclerView.getWidth() == 0) {
            // Adds a new one-shot listener on every call made while the width is still zero.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            spanCount = attemptedSpanCount;
        }
        // The recycler view has a valid width, if we are in portrait
        // mode then we compute our span count based on the screen width.
        // Otherwise we just use the attempted span count.
        else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isPortrait(context)) {
                int totalWidth = recyclerView.getWidth();
                // Reference column width is the screen width divided by the attempted count, so
                // the attempted count must be above zero. Example: screen 1080, attempted 3,
                // reference 360; a 1000 wide view gives count 3 a width of 333 (delta 27) and
                // count 4 a width of 250 (delta 110), so the search stops and keeps 3.
                int minMeasuredSpanCount = ScreenUtils.getScreenWidth(
                        context)
                        / attemptedSpanCount;
                int nextWidth, count;
                int minMeasuredSpanCountWidthDelta = Integer.MAX_VALUE;
                int minSpanCountWidthDelta = minMeasuredSpanCountWidthDelta;
                int bestSpanCount = attemptedSpanCount;
                // We will check up to nine span counts starting at the
                // attempted one and keep the one whose column width is
                // closest to the reference column width.
                for (int i = 0; i < 9; i++) {
                    count = attemptedSpanCount + i;
                    nextWidth = totalWidth / count;
                    nextWidth = Math.abs(nextWidth - minMeasuredSpanCount);
                    if (nextWidth < minSpanCountWidthDelta) {
                        minSpanCountWidthDelta = nextWidth;
                        bestSpanCount = count;
                    }
                    // If the difference grows compared to the previous
                    // span count then we can break.
                    else if (nextWidth > minMeasuredSpanCountWidthDelta) {
                        break;
                    }
                    // The break compares against the previous delta, not the best one.
                    minMeasuredSpanCountWidthDelta = nextWidth;
                }
                spanCount = bestSpanCount;
            }
            else {
                // In landscape the attempted count is kept unchanged.
                spanCount = attemptedSpanCount;
            }
        }
        return spanCount;
    }

    //
    // Constructors
    //

    /**
     * {@inheritDoc}
     */
    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
    }

    //
    // GridLayoutManager Overrides
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // The span count field holds the last value given to setSpanCount, so each attach starts
        // from the previously computed count.
        super.onAttachedToWindow(view);
        // Store the recycler view reference
        recyclerRef = new WeakReference<>(view);
        // Set an initial best fit for the span count
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // With the reference cleared, computeSpanCount returns the attempted count unchanged.
        super.onDetachedFromWindow(view, recycler);
        // Release the recycler view reference
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A copy is kept so that computeSpanCount can start from the current count.
        this.spanCount = spanCount;
    }

    //
    // Inner Classes
    //

    /**
     * OnGlobalLayoutListener implementation that recomputes the span count
     * once the recycler view has been laid out.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        //
        // Members
        //

        /**
         * Reference to a {@link RecyclerView} instance.
         */
        private RecyclerView recyclerView;

        //
        // Constructors
        //

        /**
         * Constructs a new instance with a given {@link RecyclerView}.
         *
         * @param recyclerView
         *        The {@link RecyclerView} instance.
         */
        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        //
        // ViewTreeObserver.OnGlobalLayoutListener Overrides
        //

        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed first so it runs only once. Before Jelly Bean only the
                // deprecated name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The view's current layout manager must be a GridLayoutManager, or this cast throws.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    //
    // Members
    //

    /**
     * Weak reference to a {@link RecyclerView} instance.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Number of columns desired.
     */
    protected int spanCount;
}
