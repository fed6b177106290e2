// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): a track selector.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelector {
}
