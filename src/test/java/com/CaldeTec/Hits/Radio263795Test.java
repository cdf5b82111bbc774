/*
 * Runs the StationTestBase tests for Radio263795 with the text "Station 26".
 */
package com.CaldeTec.Hits;

public class Radio263795Test extends StationTestBase
{
	public Radio263795Test()
	{
		super(Radio263795.class, "Station 26");
	}
}
