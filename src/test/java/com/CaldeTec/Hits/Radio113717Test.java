package com.CaldeTec.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

public class Radio113717Test extends StationTestBase
{
	private InputStream listener;

	public Radio113717Test()
	{
		super(Radio113717.class, "Station 8");
	}

	/** The station takes a status page with the source offline for no stream data: tune in first. */
	@Override
	@Test
	public void trackInfoShowsTheStandInStatusPage()
	{
		listen();
		super.trackInfoShowsTheStandInStatusPage();
	}

	/** An offline status page shows the item alone, and the stream's URL is kept as bad. */
	@Test
	public void anOfflineStreamIsRememberedAsBad()
	{
		showTrackInfo();
		assertEquals(title, dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals(streamUri(), ((Radio113717) station).lastBadHtml);
	}

	/** Without a status page the station closes the wait dialog and only toasts. */
	@Override
	protected void checkTrackInfoFailure()
	{
		assertEquals(station.getString(R.string.problem_getting_metadata), latestToast());
		assertNull(dialogText(R.id.title_text));
	}

	/** Connects to the stand-in's stream, so its status page reports the source online. */
	private void listen()
	{
		try
		{
			listener = new URL(streamUri()).openStream();
			listener.read();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@After
	public void stopListening() throws Exception
	{
		if (listener != null)
		{
			listener.close();
			for (int i = 0; i < 200 && server.getCurrentListeners() > 0; i++)
			{
				Thread.sleep(10);
			}
		}
	}
}
