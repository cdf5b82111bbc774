/*
 * Runs the StationTestBase tests for Radio117450 with the text "Station 30".
 */
package com.CaldeTec.Hits;

public class Radio117450Test extends StationTestBase
{
	public Radio117450Test()
	{
		super(Radio117450.class, "Station 30");
	}
}
