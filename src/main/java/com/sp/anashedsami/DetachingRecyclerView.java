package com.sp.anashedsami;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * @brief Extended RecyclerView that automatically swaps/removes the adapter upon
 *        detaching from window.
 */
@SuppressWarnings("all")

public class DetachingRecyclerView extends RecyclerView {
    /** Standard constructor for standalone views */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    /** Standard constructor for views instantiated from XML layouts */
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Standard constructor with a default style applied unless superseded by the style attribute in attrs */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called when the view is detached from its window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the adapter on detach drops this view's hold on the adapter. Passing true
        // removes and recycles the current item views instead of keeping them for a later adapter.
        swapAdapter(null, true);
    }
}
