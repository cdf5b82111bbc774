/*
 * Runs the StationTestBase tests for Radio113724 with the text "Station 16".
 */
package com.CaldeTec.Hits;

public class Radio113724Test extends StationTestBase
{
	public Radio113724Test()
	{
		super(Radio113724.class, "Station 16");
	}
}
