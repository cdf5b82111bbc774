/*
 * Runs the StationTestBase tests for Radio113723 with the text "Station 15".
 */
package com.CaldeTec.Hits;

public class Radio113723Test extends StationTestBase
{
	public Radio113723Test()
	{
		super(Radio113723.class, "Station 15");
	}
}
