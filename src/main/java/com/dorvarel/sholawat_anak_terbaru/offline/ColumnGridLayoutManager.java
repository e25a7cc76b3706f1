/*
 * Extends a grid layout manager so that, on large screens, the column count is chosen to bring
 * each column's width closest to the screen width divided by the starting count. It keeps a weak
 * reference to the RecyclerView while attached and recomputes on attach, deferring to a one-shot
 * global layout listener when the view has no width yet.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Span count last set on this layout manager.
     */
    protected int spanCount;

    /**
     * Weak, so the manager does not keep a detached view alive; cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context,final int spanCount)
    {
        super(context,spanCount);
    }

    /**
     * Computes the number of columns whose width best matches the screen width
     * divided by the given span count.
     * @param initialSpanCount The span count to start from.
     */
    protected final int computeSpanCount(final int initialSpanCount)
    {
        int snap = initialSpanCount;

        final RecyclerView recyclerView = recyclerViewRef.get();

        // When nothing is attached, the count passed in is returned unchanged.
        if(recyclerView == null) return snap;

        // The view is not laid out yet, so recompute once its layout is done.
        if(recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

            return snap;
        }

        final Context context = recyclerView.getContext();

        if(ScreenUtils.isLargeScreen(context))
        {
        	final int viewWidth = recyclerView.getWidth();
        	// Example: starting count 4 on a 1200 px screen gives a 300 px target; in a 1800 px
        	// view, 4 columns give a difference of 150, 5 give 60 and 6 give 0, then 7 give 43,
        	// which is worse, so 6 is returned.
        	final int targetWidth = ScreenUtils.getScreenWidth(context)/initialSpanCount;
        	int difference = Integer.MAX_VALUE;
        	int previousDifference = Integer.MAX_VALUE;

        	// Try up to 9 span counts and stop once the column width moves away from the target.
            for(int i = 0; i < 9; i++)
            {
            	final int span = initialSpanCount + i;
            	final int current = Math.abs(viewWidth/span - targetWidth);

            	if(current < difference)
            	{
            		// Only counts at or above the starting value are chosen, so the result never
            		// drops below the count passed in.
            		snap = span;
            		difference = current;
            	}
            	else if(current > previousDifference)
            	{
            		return snap;
            	}

            	previousDifference = current;
            }
        }
        else
        {
            snap = initialSpanCount;
        }

        return snap;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        // Starts from the last count set, so each attach builds on the previous result.
        this.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,final RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView,recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanUpdateListener(final RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout()
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // Removing the listener first makes it fire only once; the removal method was
                // renamed in Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

            // Assumes the view still uses a grid layout manager, and recomputes from the outer
            // manager's last span count.
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
