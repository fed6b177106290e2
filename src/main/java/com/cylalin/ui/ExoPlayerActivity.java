/*
 * Plays a video file and a separate audio file together in a landscape ExoPlayer view. The
 * locations of both files come from the "vpath" and "apath" intent extras. onCreate builds one
 * player over a merged source and attaches it to the view. onClick changes playback speed and
 * toggles play and pause. onPause stops playback, and onDestroy releases the player.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.outsideinteractive.cylalin.R;

public class ExoPlayerActivity extends Activity implements View.OnClickListener {

    PlayerView playerView;
    SimpleExoPlayer simpleExoPlayer;
    private static final String TAG = "ExoPlayerActivity";

    Button btnNormal, btnMedium, btnFaster, btnPlayPause;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_exo_player);

        playerView = (PlayerView) findViewById(R.id.local_player_view);
        btnPlayPause = (Button) findViewById(R.id.btnPlayPause);

        String vpath = getIntent().getStringExtra("vpath");
        String apath = getIntent().getStringExtra("apath");

        Log.e(TAG, "Video " + vpath + " ");
        Log.e(TAG, "Audio " + apath + " ");

        simpleExoPlayer = prepareSimpleExoPlayer(Uri.parse(vpath),
                Uri.parse(apath));

        playerView.requestFocus();

        playerView.setPlayer(simpleExoPlayer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (simpleExoPlayer != null) {
            // Clearing play-when-ready pauses playback but keeps the loaded media and position.
            // onResume does not set it again, so the user resumes playback with the play button.
            simpleExoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (simpleExoPlayer != null) {
            // After release the player cannot be used again. Because of that, this only happens
            // when the activity is destroyed.
            simpleExoPlayer.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFaster:
                // A single-value PlaybackParameters sets the speed multiplier: 3.0 plays three
                // times as fast, 2.0 twice as fast, and 1.0 at normal speed.
                simpleExoPlayer.setPlaybackParameters(new PlaybackParameters(3.0f));
                break;

            case R.id.btnMedium:
                simpleExoPlayer.setPlaybackParameters(new PlaybackParameters(2.0f));
                break;

            case R.id.btnNormal:
                simpleExoPlayer.setPlaybackParameters(new PlaybackParameters(1.0f));
                break;

            case R.id.btnPlayPause:
                // Flips the current flag, then labels the button from the new state. While
                // playing, the button reads "Pause"; while paused, it reads "Play".
                simpleExoPlayer.setPlayWhenReady(!simpleExoPlayer.getPlayWhenReady());
                btnPlayPause.setText(simpleExoPlayer.getPlayWhenReady() ? "Pause" : "Play");
                break;

            default:
                break;
        }
    }

    private SimpleExoPlayer prepareSimpleExoPlayer(Uri v_uri, Uri a_uri) {

        // The bandwidth meter feeds adaptive track selection. The selector uses it to pick among
        // the available tracks of each type.
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // Create the player
        SimpleExoPlayer player =
                ExoPlayerFactory.newSimpleInstance(this /* context*/, trackSelector);


        // MergingMediaSource presents the tracks of both sources as one timeline. The picture from
        // the video file and the sound from the audio file then play in step from the same
        // position.
        MediaSource mediaSource = new MergingMediaSource(
                buildMediaSource(v_uri),
                buildMediaSource(a_uri));

        // Prepare the player with the source.
        player.prepare(mediaSource);
        // Playback begins by itself once the player is ready, without a button press.
        player.setPlayWhenReady(true);

        return player;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Each source reads through a default data source factory using the user-agent string
        // "ua". The default extractors detect the container format, and the two nulls leave out an
        // event handler and a listener.
        return new ExtractorMediaSource(uri,
                new DefaultDataSourceFactory(this, "ua"),
                new DefaultExtractorsFactory(), null, null);
    }

}
