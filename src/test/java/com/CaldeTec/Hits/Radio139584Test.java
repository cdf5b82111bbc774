/*
 * Runs the StationTestBase tests for Radio139584 with the text "Station 28".
 */
package com.CaldeTec.Hits;

public class Radio139584Test extends StationTestBase
{
	public Radio139584Test()
	{
		super(Radio139584.class, "Station 28");
	}
}
