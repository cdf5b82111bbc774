/*
 * Runs the StationTestBase tests for Radio113727 with the text "Station 19".
 */
package com.CaldeTec.Hits;

public class Radio113727Test extends StationTestBase
{
	public Radio113727Test()
	{
		super(Radio113727.class, "Station 19");
	}
}
