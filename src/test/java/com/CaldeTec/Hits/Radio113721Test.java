/*
 * Runs the StationTestBase tests for Radio113721 with the text "Station 13".
 */
package com.CaldeTec.Hits;

public class Radio113721Test extends StationTestBase
{
	public Radio113721Test()
	{
		super(Radio113721.class, "Station 13");
	}
}
