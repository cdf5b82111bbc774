/*
 * Runs the StationTestBase tests for Radio241957 with the text "Station 14".
 */
package com.CaldeTec.Hits;

public class Radio241957Test extends StationTestBase
{
	public Radio241957Test()
	{
		super(Radio241957.class, "Station 14");
	}
}
