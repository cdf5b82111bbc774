/*
 * Runs the StationTestBase tests for Radio122687 with the text "Station 23".
 */
package com.CaldeTec.Hits;

public class Radio122687Test extends StationTestBase
{
	public Radio122687Test()
	{
		super(Radio122687.class, "Station 23");
	}
}
