/*
 * Runs the StationTestBase tests for Radio113719 with the text "Station 17".
 */
package com.CaldeTec.Hits;

public class Radio113719Test extends StationTestBase
{
	public Radio113719Test()
	{
		super(Radio113719.class, "Station 17");
	}
}
