/*
 * Runs the StationTestBase tests for Radio113730 with the text "Station 22".
 */
package com.CaldeTec.Hits;

public class Radio113730Test extends StationTestBase
{
	public Radio113730Test()
	{
		super(Radio113730.class, "Station 22");
	}
}
