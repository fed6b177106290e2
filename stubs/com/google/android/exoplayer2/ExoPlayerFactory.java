// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): makes the plain player.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public class ExoPlayerFactory {

	public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
		return new SimpleExoPlayer();
	}
}
