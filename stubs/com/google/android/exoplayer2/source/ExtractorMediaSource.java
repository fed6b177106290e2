// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): a media source read from a Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class ExtractorMediaSource implements MediaSource {

	public interface EventListener {
	}

	private Uri uri;

	public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
			DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
		// Only the Uri is kept; the factories, handler and listener are ignored, and nothing is
		// loaded.
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
