/*
 * A grid layout manager that, on tablets, adjusts the requested column count to the attached
 * RecyclerView's width, keeping each column near the width it would have across the whole screen.
 * The view is held weakly between attach and detach. If the view has no width yet, a one-shot
 * layout listener repeats the computation after layout.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import unnamed.DisplayUtils;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so the manager does not keep a detached RecyclerView alive. While it is empty,
	 * computeSpanCount returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int computeSpanCount(final int desiredSpanCount) {
		RecyclerView recyclerView = this.recyclerViewRef.get();

		if (recyclerView == null) {
			return desiredSpanCount;
		} else {
			// A zero width means the view has not been laid out yet, so the count is computed
			// again from a layout listener.
			if (recyclerView.getWidth() == 0) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
				// Bail for now.
				return desiredSpanCount;
			} else {
				Context context = recyclerView.getContext();

				if (DisplayUtils.isTablet(context)) {
					int recyclerWidthPx = recyclerView.getWidth();

					// The target is the screen width split into desiredSpanCount columns; a 1200
					// px screen and 3 columns give 400. With a 1000 px RecyclerView, 3 columns
					// give 333 (delta 67) and 4 give 250 (delta 150). The delta grew, so the loop
					// stops and keeps 3.
					int targetColumnWidthPx = DisplayUtils.getScreenWidth(context) / desiredSpanCount;

					int spanCount = desiredSpanCount;
					int minDelta = Integer.MAX_VALUE;
					int lastDelta = Integer.MAX_VALUE;

					// Try up to nine column counts, stopping once the deviation starts to grow
					for (int x = 0; x < 9; x++) {
						int columns = desiredSpanCount + x;
						int delta = Math.abs(recyclerWidthPx / columns - targetColumnWidthPx);
						if (delta < minDelta) {
							spanCount = columns;
							minDelta = delta;
						} else if (delta > lastDelta) {
							break;
						}
						lastDelta = delta;
					}

					return spanCount;
				}

				recyclerView.getWidth();
				// Non-tablets keep the requested count.
				return desiredSpanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		this.setSpanCount(this.computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Records the count so the next computation starts from it.
		this.spanCount = spanCount;
	}

	public final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Removes itself first so it runs only once, using the older removal method before
			// Jelly Bean. It then applies the recomputed count through the view's layout manager.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}
}
