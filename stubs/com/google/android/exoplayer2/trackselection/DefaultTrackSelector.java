// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): the default track selector.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector implements TrackSelector {

	public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
	}
}
