/*
 * Runs the StationTestBase tests for Radio113726 with the text "Station 18".
 */
package com.CaldeTec.Hits;

public class Radio113726Test extends StationTestBase
{
	public Radio113726Test()
	{
		super(Radio113726.class, "Station 18");
	}
}
