package com.CaldeTec.Hits;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: runs the subclass's setContentView() hook, sets up the theme's
 * action bar with Up to the parent named by getParentClassNamesArray(), and loads the ad
 * about a second after each resume.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private static final long DELAYED_AD_LOAD_MILLIS = 1000;

	public static class ParentChecker
	{
		public ParentChecker() { }

		// The style is not used: a parent is reachable when the first class of the array loads.
		public boolean isReachable(AndromoActivity a, String style)
		{
			String[] names = a.getParentClassNamesArray();
			return names != null && names.length > 0 && loadClass(names[0]) != null;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	protected abstract void setContentView();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Subclasses look up their views right after super.onCreate returns.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// No palette is taken from a toolbar image: -1 tells the subclass the colours are unknown.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		handler.removeCallbacks(delayedAdLoad);
		handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
	}

	@Override
	protected void onPause()
	{
		handler.removeCallbacks(delayedAdLoad);

		super.onPause();
	}

	// Up opens the first parent class that loads, on top of its existing instance.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			for (String name : getParentClassNamesArray())
			{
				Class<?> parentClass = loadClass(name);
				if (parentClass != null)
				{
					Intent intent = new Intent(this, parentClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

					return true;
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad() { }

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return true;
	}

	private static Class<?> loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}
}
