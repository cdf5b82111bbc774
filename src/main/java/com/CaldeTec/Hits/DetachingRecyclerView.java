/*
 * A RecyclerView that clears its adapter every time it is detached from a window, and otherwise
 * behaves as the platform class.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true also removes the current item views and recycles them, not just the adapter
		// reference.
		swapAdapter(null, true);
	}
}
