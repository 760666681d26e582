package com.jaldanix.storynonet;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that computes number of columns (span) based on a target
 * column width 
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
	/**
	 * Every setSpanCount call stores its value here, so a later recompute starts from the last
	 * count that was set.
	 */
	protected int spanCount; // the span count most recently set
	
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	
	public ColumnGridLayoutManager(Context context,
			int spanCount) {
		super(context, spanCount);
	}
	
	/**
	 * Computes the span count; only adjusted from the target in portrait mode.
	 */
	protected final int computeSpanCount(int targetSpanCount) {
		int spanCount = 0;
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			spanCount = targetSpanCount;
		} else {
			int width = recyclerView.getWidth();
			// Not laid out yet: recompute once the layout is done
			if (width == 0) {
				// A width of 0 means the view has not been laid out yet. The listener recomputes
				// the count after layout, and the target is used until then.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));				
				spanCount = targetSpanCount;
			} else {
				// Can now compute a suitable span count
				Context context = recyclerView.getContext();
				if (ScreenUtils.isPortrait(context)) {	// NOTE: only compute if portrait mode!
					// targetSpanCount must be at least 1 or this divides by zero. Example: a
					// screen width of 1080 with a target of 3 gives a target column width of 360.
					int targetColumnWidth = ScreenUtils.getScreenWidth(context) / targetSpanCount;
					int minDiff = Integer.MAX_VALUE, bestSpanCount = spanCount = targetSpanCount, spanDiff, prevDiff = Integer.MAX_VALUE;
					// The candidate counts run from 1 up to target + 8. Example: with a view width
					// of 1000, the diffs are 640 for 1 column, 140 for 2, 27 for 3 and 110 for 4,
					// so the loop stops there and picks 3.
					for (int k = 1 - targetSpanCount; k < 9; k++) {	// from one column up to eight more than the target
						spanCount = targetSpanCount + k;
						spanDiff = Math.abs((width / spanCount) - targetColumnWidth);
						if (spanDiff < minDiff) {
							minDiff = spanDiff;
				            bestSpanCount = spanCount;
				        } else if (spanDiff > prevDiff) {	// If the difference gets larger, then it's an indication that the best diff has been found
				        	break;
				        }
						prevDiff = spanDiff;
					}
					spanCount = bestSpanCount;
				} else {	// landscape mode: keep the target column count
					spanCount = targetSpanCount;
				}
			}
		}
		return spanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		// The count is recomputed each time the view is attached, because the width may have
		// changed.
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Clearing the reference makes computeSpanCount fall back to the target until the view is
		// attached again.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int sCount) {
		super.setSpanCount(sCount);
		this.spanCount = sCount;
	}
	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself so the recompute runs only once per registration.
			// Versions before Jelly Bean offer only the older method name.
			final View v = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)(this.recyclerView.getLayoutManager())).setSpanCount(computeSpanCount(spanCount));
		}
	}
	
}
