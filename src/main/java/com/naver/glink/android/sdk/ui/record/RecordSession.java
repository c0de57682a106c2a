package com.naver.glink.android.sdk.ui.record;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * The user's screen-capture grant (the consent result), turned into a MediaProjection once on
 * first use and kept until the projection stops.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordSession {

	private final int resultCode;
	private Intent data;
	private MediaProjection projection;

	private RecordSession(int resultCode, Intent data) {
		this.resultCode = resultCode;
		this.data = data;
	}

	/**
	 * The session for a consent result, or null when the user declined.
	 */
	static RecordSession fromResult(int resultCode, Intent data) {
		return resultCode == Activity.RESULT_OK && data != null ? new RecordSession(resultCode, data) : null;
	}

	static Intent createCaptureIntent(Context context) {
		return manager(context).createScreenCaptureIntent();
	}

	/**
	 * The projection, created from the grant on the first call; null once the grant is used up.
	 */
	MediaProjection getProjection(Context context) {
		if (projection == null && data != null) {
			projection = manager(context).getMediaProjection(resultCode, data);
			data = null;
		}
		return projection;
	}

	void stopProjection() {
		if (projection != null) {
			MediaProjection stopped = projection;
			projection = null;
			stopped.stop();
		}
	}

	private static MediaProjectionManager manager(Context context) {
		return (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	}
}
