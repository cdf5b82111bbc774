/*
 * Runs the StationTestBase tests for Radio113711 with the text "Station 3".
 */
package com.CaldeTec.Hits;

public class Radio113711Test extends StationTestBase
{
	public Radio113711Test()
	{
		super(Radio113711.class, "Station 3");
	}
}
