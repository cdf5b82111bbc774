/*
 * Runs the StationTestBase tests for Radio116745 with the text "Station 27".
 */
package com.CaldeTec.Hits;

public class Radio116745Test extends StationTestBase
{
	public Radio116745Test()
	{
		super(Radio116745.class, "Station 27");
	}
}
