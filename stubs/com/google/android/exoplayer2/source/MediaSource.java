// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): a media source.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
