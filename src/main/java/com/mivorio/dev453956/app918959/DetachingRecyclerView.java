/*
 * A RecyclerView that gives up its adapter whenever it is detached from the window. It calls
 * swapAdapter with true, so the views it was showing are removed and recycled rather than left
 * attached to the old adapter.
 */
package com.mivorio.dev453956.app918959;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
