// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): a bandwidth meter.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
