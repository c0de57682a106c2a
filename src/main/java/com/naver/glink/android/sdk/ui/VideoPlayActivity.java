/*
 * Plays the video whose URL arrives in the ARG_VIDEO_URL intent extra, full screen and with
 * standard playback controls. Without a URL the layout shows but nothing plays.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.naver.glink.android.sdk.R;

public class VideoPlayActivity extends Activity {
	
	public static final String ARG_VIDEO_URL = "com.naver.glink.ARG_VIDEO_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView to take effect.
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);

		Intent intent = getIntent();
		String videoUrl = intent.getStringExtra(ARG_VIDEO_URL);

		if (!TextUtils.isEmpty(videoUrl)) {
			VideoView videoView = (VideoView) findViewById(R.id.video_view);
			// Places the video surface above the window so the window does not hide it.
			videoView.setZOrderOnTop(true);
			videoView.setVideoURI(Uri.parse(videoUrl));
			
			MediaController mc = new MediaController(this);
			mc.setAnchorView(videoView);
			videoView.setMediaController(mc);
			videoView.start();
		}
	}
	
}
