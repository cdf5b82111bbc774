package com.CaldeTec.Hits;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends AppCompatActivity
{
	public static class ParentChecker
	{
		public ParentChecker() { }
		public boolean isReachable(AndromoActivity a, String style) { throw new UnsupportedOperationException("TODO"); }
	}

	protected abstract void setContentView();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	public void onDelayedAdLoad() { }
	protected void setToolbarTitle(int titleResId) { throw new UnsupportedOperationException("TODO"); }
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) { return true; }
}
