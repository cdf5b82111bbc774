/*
 * Runs the StationTestBase tests for Radio116747 with the text "Station 29".
 */
package com.CaldeTec.Hits;

public class Radio116747Test extends StationTestBase
{
	public Radio116747Test()
	{
		super(Radio116747.class, "Station 29");
	}
}
