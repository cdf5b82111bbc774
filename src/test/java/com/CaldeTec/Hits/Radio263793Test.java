/*
 * Runs the StationTestBase tests for Radio263793 with the text "Station 2".
 */
package com.CaldeTec.Hits;

public class Radio263793Test extends StationTestBase
{
	public Radio263793Test()
	{
		super(Radio263793.class, "Station 2");
	}
}
