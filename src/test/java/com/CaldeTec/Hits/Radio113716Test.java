/*
 * Runs the StationTestBase tests for Radio113716 with the text "Station 6".
 */
package com.CaldeTec.Hits;

public class Radio113716Test extends StationTestBase
{
	public Radio113716Test()
	{
		super(Radio113716.class, "Station 6");
	}
}
