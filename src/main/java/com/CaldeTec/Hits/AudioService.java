package com.CaldeTec.Hits;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
	public enum State { Stopped, Preparing, Playing, Paused }

	public static final String ACTION_START = "com.CaldeTec.Hits.audio.action.START";
	public static final String ACTION_PLAY = "com.CaldeTec.Hits.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.CaldeTec.Hits.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.CaldeTec.Hits.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.CaldeTec.Hits.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.CaldeTec.Hits.audio.action.NEXT";

	public int playerType;

	public static void onPlaylistLoaded(Playlist p) { throw new UnsupportedOperationException("TODO"); }
	public static void onPlaylistExpanded(Playlist p) { throw new UnsupportedOperationException("TODO"); }

	@Override
	public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("TODO"); }

	public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
	public void setPlaylist(Playlist p) { throw new UnsupportedOperationException("TODO"); }
	public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
	public String getNowPlayingText() { throw new UnsupportedOperationException("TODO"); }
	public int getPosition() { throw new UnsupportedOperationException("TODO"); }
	public State getState() { throw new UnsupportedOperationException("TODO"); }
	public boolean hasTrack() { throw new UnsupportedOperationException("TODO"); }
	public boolean isStopped() { throw new UnsupportedOperationException("TODO"); }
	public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
	public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
	public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
	public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO"); }
	public void setRepeatMode(Playlist.RepeatMode m) { throw new UnsupportedOperationException("TODO"); }
	public void setAutoResume(boolean b) { throw new UnsupportedOperationException("TODO"); }
	public void resetPlayback() { throw new UnsupportedOperationException("TODO"); }
	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }
	public String getNextAction() { return ACTION_NEXT; }
}
