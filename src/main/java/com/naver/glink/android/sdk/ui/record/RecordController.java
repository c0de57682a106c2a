package com.naver.glink.android.sdk.ui.record;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen of the session's MediaProjection through a VirtualDisplay into a
 * MediaRecorder (H.264 video, AAC from the microphone, MPEG-4 file in the public Movies folder).
 * Callbacks come on the main thread. The start is posted, so the callback may be set right after
 * startRecording. When the session's grant is used up, consent is asked again from the host
 * fragment and handleActivityResult continues.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordController {

	static final int REQUEST_SCREEN_CAPTURE = 7002;
	private static final int VIDEO_BIT_RATE = 6 * 1000 * 1000;
	private static final int VIDEO_FRAME_RATE = 30;

	private static final RecordController INSTANCE = new RecordController();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private RecordCallback callback;
	private Fragment host;
	private RecordSession session;
	private MediaRecorder recorder;
	private MediaProjection projection;
	private VirtualDisplay virtualDisplay;
	private String filePath;
	private long startTime;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (recorder == null) return;
			if (callback != null) callback.onTimeUpdated((SystemClock.elapsedRealtime() - startTime) / 1000);
			handler.postDelayed(this, 1000);
		}
	};

	private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
		@Override
		public void onStop() {
			// The system ended the capture: keep what was recorded, and ask again next time.
			stop();
			projection = null;
			if (session != null) session.stopProjection();
		}
	};

	private RecordController() {
	}

	public static RecordController getInstance() {
		return INSTANCE;
	}

	public void setCallback(RecordCallback callback) {
		this.callback = callback;
	}

	public static void startRecording(final Fragment host, final RecordSession session) {
		final RecordController controller = getInstance();
		controller.host = host;
		controller.session = session;
		controller.handler.post(new Runnable() {
			@Override
			public void run() {
				controller.start();
			}
		});
	}

	public static void stopRecording() {
		getInstance().stop();
	}

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		RecordController controller = getInstance();
		if (requestCode != REQUEST_SCREEN_CAPTURE || controller.host == null) return false;
		controller.session = RecordSession.fromResult(resultCode, data);
		return controller.session != null && controller.start();
	}

	/**
	 * Stops any recording (the file is kept), ends the projection and forgets the callback.
	 */
	public static void release() {
		RecordController controller = getInstance();
		controller.callback = null;
		controller.stop();
		if (controller.projection != null) controller.projection.unregisterCallback(controller.projectionCallback);
		controller.projection = null;
		if (controller.session != null) controller.session.stopProjection();
		controller.session = null;
		controller.host = null;
	}

	private boolean start() {
		if (recorder != null || host == null || host.getActivity() == null) return false;
		Context context = host.getActivity();
		projection = session == null ? null : session.getProjection(context);
		if (projection == null) {
			// No grant left: ask again, handleActivityResult carries on.
			host.startActivityForResult(RecordSession.createCaptureIntent(context), REQUEST_SCREEN_CAPTURE);
			return false;
		}
		// Kept for the whole session, so a capture the system ends while idle is asked for again.
		projection.registerCallback(projectionCallback, handler);
		DisplayMetrics metrics = new DisplayMetrics();
		host.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// Encoders want even sizes.
		int width = metrics.widthPixels & ~1;
		int height = metrics.heightPixels & ~1;
		try {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			dir.mkdirs();
			filePath = new File(dir, "glink_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4").getAbsolutePath();

			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(filePath);
			recorder.setVideoSize(width, height);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
			recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					fail();
				}
			});
			recorder.prepare();

			virtualDisplay = projection.createVirtualDisplay("glink-record", width, height, metrics.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, handler);
			recorder.start();
		} catch (Exception e) {
			Log.e("glink", "[error] startRecording. " + e.getMessage());
			fail();
			return false;
		}
		startTime = SystemClock.elapsedRealtime();
		if (callback != null) callback.onRecordStarted();
		handler.postDelayed(tick, 1000);
		return true;
	}

	private void stop() {
		if (recorder == null) return;
		handler.removeCallbacks(tick);
		boolean saved;
		try {
			recorder.stop();
			saved = true;
		} catch (RuntimeException e) {
			// Stopped before any frame was written: there is no usable file.
			saved = false;
			new File(filePath).delete();
		}
		cleanup();
		if (callback != null) {
			if (saved) callback.onRecordSaved(filePath);
			else callback.onRecordError();
		}
	}

	private void fail() {
		handler.removeCallbacks(tick);
		cleanup();
		if (callback != null) callback.onRecordError();
	}

	private void cleanup() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
	}

	public interface RecordCallback {
		void onRecordStarted();

		void onRecordSaved(String filePath);

		void onRecordError();

		void onTimeUpdated(long seconds);
	}
}
