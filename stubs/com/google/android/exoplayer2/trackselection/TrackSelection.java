// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): a track selection.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

	interface Factory {
	}
}
