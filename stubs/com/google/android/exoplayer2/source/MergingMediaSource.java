// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): sources played together.
package com.google.android.exoplayer2.source;

public class MergingMediaSource implements MediaSource {

	private MediaSource[] mediaSources;

	public MergingMediaSource(MediaSource... mediaSources) {
		this.mediaSources = mediaSources;
	}

	/**
	 * ExoPlayer's class has no public getter for its sources.
	 */
	public MediaSource[] getMediaSources() {
		return mediaSources;
	}
}
