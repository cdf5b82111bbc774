/*
 * Runs the StationTestBase tests for Radio113710 with the text "Station 4".
 */
package com.CaldeTec.Hits;

public class Radio113710Test extends StationTestBase
{
	public Radio113710Test()
	{
		super(Radio113710.class, "Station 4");
	}
}
