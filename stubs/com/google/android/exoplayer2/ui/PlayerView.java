// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): the view the player is shown in.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {

	private SimpleExoPlayer player;

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayer(SimpleExoPlayer player) {
		this.player = player;
	}

	public SimpleExoPlayer getPlayer() {
		return player;
	}
}
