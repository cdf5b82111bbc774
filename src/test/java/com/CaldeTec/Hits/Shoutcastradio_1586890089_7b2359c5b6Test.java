/*
 * Runs every shared station test against this station, which home opens by tapping the title
 * "Station 12".
 */
package com.CaldeTec.Hits;

public class Shoutcastradio_1586890089_7b2359c5b6Test extends StationTestBase
{
	public Shoutcastradio_1586890089_7b2359c5b6Test()
	{
		super(Shoutcastradio_1586890089_7b2359c5b6.class, "Station 12");
	}
}
