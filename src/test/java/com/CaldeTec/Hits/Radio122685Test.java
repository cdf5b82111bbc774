/*
 * Runs the StationTestBase tests for Radio122685 with the text "Station 20".
 */
package com.CaldeTec.Hits;

public class Radio122685Test extends StationTestBase
{
	public Radio122685Test()
	{
		super(Radio122685.class, "Station 20");
	}
}
