/*
 * Runs the StationTestBase tests for Radio113732 with the text "Station 24".
 */
package com.CaldeTec.Hits;

public class Radio113732Test extends StationTestBase
{
	public Radio113732Test()
	{
		super(Radio113732.class, "Station 24");
	}
}
