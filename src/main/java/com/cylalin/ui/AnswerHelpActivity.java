/*
 * Shows a web help page in a WebView that slides in from the right. Every link opens in that same
 * view, and a progress bar shows while each page loads. The layout's back button closes the screen
 * through onViewClick.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;

public class AnswerHelpActivity extends Activity implements VRConstants {

	WebView wvAnswerHelp;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before setContentView so that the entering animation applies when this
		// activity appears.
		overridePendingTransition(R.anim.anim_enter_right, R.anim.anim_halt);
		setContentView(R.layout.answer_help_layout);
		wvAnswerHelp = (WebView) findViewById(R.id.wvAnswerHelp);
		wvAnswerHelp.getSettings().setJavaScriptEnabled(true);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		wvAnswerHelp.loadUrl("https://help-center.example/help");
		// Returning true after loading the URL here keeps followed links in this WebView instead
		// of passing them to another app.
		wvAnswerHelp.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// INVISIBLE rather than GONE keeps the bar's space in the layout, so the page does
				// not shift when loading ends.
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Method to handle Click 
	 */
	public void onViewClick(View v){
		if(v.getId() == R.id.backButton){
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
