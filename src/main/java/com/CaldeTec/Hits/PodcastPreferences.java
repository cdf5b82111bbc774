/*
 * Reports the player type. It ignores the context and always returns STREAM.
 */
package com.CaldeTec.Hits;

import android.content.Context;

import unnamed.PlayerType;

public final class PodcastPreferences
{
	private PodcastPreferences() {}

	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
