/*
 * Runs the StationTestBase tests for Radio139583 with the text "Station 7".
 */
package com.CaldeTec.Hits;

public class Radio139583Test extends StationTestBase
{
	public Radio139583Test()
	{
		super(Radio139583.class, "Station 7");
	}
}
