/*
 * Runs the StationTestBase tests for Radio113709 with the text "Station 11".
 */
package com.CaldeTec.Hits;

public class Radio113709Test extends StationTestBase
{
	public Radio113709Test()
	{
		super(Radio113709.class, "Station 11");
	}
}
