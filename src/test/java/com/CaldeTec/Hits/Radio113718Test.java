/*
 * Runs the StationTestBase tests for Radio113718 with the text "Station 10".
 */
package com.CaldeTec.Hits;

public class Radio113718Test extends StationTestBase
{
	public Radio113718Test()
	{
		super(Radio113718.class, "Station 10");
	}
}
