package com.CaldeTec.Hits;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen: lists the stations by title, in the order of their asset folder numbers, and opens
 * the one picked. The stations are named by class name, so the list does not depend on them.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
	private static final String[] STATIONS = {
		"Shoutcastradio_1579046530_0139181201", "Radio263793", "Radio113711", "Radio113710", "Radio113722",
		"Radio113716", "Radio139583", "Radio113717", "Radio113731", "Radio113718",
		"Radio113709", "Shoutcastradio_1586890089_7b2359c5b6", "Radio113721", "Radio241957", "Radio113723",
		"Radio113724", "Radio113719", "Radio113726", "Radio113727", "Radio122685",
		"Radio113729", "Radio113730", "Radio122687", "Radio113732", "Radio113733",
		"Radio263795", "Radio116745", "Radio139584", "Radio116747", "Radio117450"
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.app_name);

		String[] titles = new String[STATIONS.length];
		for (int i = 0; i < STATIONS.length; i++)
		{
			titles[i] = getString(getResources().getIdentifier(STATIONS[i] + "_activity_title", "string", getPackageName()));
		}

		ListView stationList = (ListView) findViewById(R.id.station_list);
		stationList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		stationList.setOnItemClickListener(this);
	}

	// A start with no extras: the station plays its first entry by itself.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		startActivity(new Intent().setClassName(this, getPackageName() + "." + STATIONS[position]));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.activity_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Home is the top: no Up.
	@Override
	protected boolean isParentReachable()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Home";
	}

	// The list keeps the theme's colours.
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}
}
