/*
 * A button grabs one frame from a fixed video file on external storage with
 * FFmpegMediaMetadataRetriever and shows it in an image view.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.outsideinteractive.cylalin.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class SnapshotActivity extends Activity {
	ImageView ivSnapshot;
	Button btnTakeSnap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ivSnapshot = (ImageView)findViewById(R.id.ivSnapshot);
		btnTakeSnap = (Button)findViewById(R.id.btnTakeSnapshot);
		btnTakeSnap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				takeSnapshot();				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed but does nothing.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void takeSnapshot(){
		String videoUri = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath()+ "/test.m4v";//video file on the sd card

		FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();

		try {
			Log.d("SnapShotPath", videoUri);
			retriever.setDataSource(URLDecoder.decode(videoUri, "UTF-8"));
		}
		catch(IllegalArgumentException ex) {
			Toast.makeText(this, "Cannot open the video " + videoUri, Toast.LENGTH_LONG).show();
			retriever.release();
			return;
		} catch (UnsupportedEncodingException e) {
		}

		retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC) ;
		// frame at 40 seconds
		Bitmap frame = retriever.getFrameAtTime(40000000L,FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		
		// A null frame, for example when the video is shorter than 40 s, leaves the image view
		// unchanged; the retriever is released either way.
		if (frame != null) {
			ivSnapshot.setImageBitmap(frame);
		}
		retriever.release();
	}
}
