// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): the adaptive track selection.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection implements TrackSelection {

	public static class Factory implements TrackSelection.Factory {

		public Factory(BandwidthMeter bandwidthMeter) {
		}
	}
}
