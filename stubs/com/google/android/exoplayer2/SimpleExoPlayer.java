// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): a player that holds its source, play-when-ready and speed.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {

	private MediaSource mediaSource;
	private boolean playWhenReady;
	private PlaybackParameters playbackParameters = new PlaybackParameters(1.0f);

	public void prepare(MediaSource mediaSource) {
		this.mediaSource = mediaSource;
	}

	public MediaSource getMediaSource() {
		return mediaSource;
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public void setPlaybackParameters(PlaybackParameters playbackParameters) {
		this.playbackParameters = playbackParameters;
	}

	public PlaybackParameters getPlaybackParameters() {
		return playbackParameters;
	}

	// a released player holds no source any more
	public void release() {
		mediaSource = null;
	}
}
