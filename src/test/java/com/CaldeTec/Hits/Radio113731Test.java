/*
 * Runs the StationTestBase tests for Radio113731 with the text "Station 9".
 */
package com.CaldeTec.Hits;

public class Radio113731Test extends StationTestBase
{
	public Radio113731Test()
	{
		super(Radio113731.class, "Station 9");
	}
}
