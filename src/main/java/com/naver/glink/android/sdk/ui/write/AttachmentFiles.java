/*
 * Prepares picked images for upload on a single background thread. It reads the size, decodes at a
 * power-of-two reduction, scales so neither side goes over 1280, and applies the EXIF rotation. It
 * then writes a JPEG into a subdirectory of the app cache and posts the resulting Uri to the main
 * thread. A decode or I/O failure reports the original Uri instead. clearCache and isCachedFile
 * work on the same directory that getCacheDirectory creates.
 */
package com.naver.glink.android.sdk.ui.write;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Images picked for an article are shrunk, turned upright and saved as JPEG in a cache directory
 * of their own before they are uploaded. The cache is cleared once the article is saved.
 */
public class AttachmentFiles {
	/**
	 * WritingArticle.Image also uses this name to tell whether a Uri already points into this
	 * cache.
	 */
	static final String CACHE_DIR = "glink_attachments";
	private static final int MAX_IMAGE_SIDE = 1280;
	private static final int JPEG_QUALITY = 85;

	/**
	 * One worker runs conversions in the order they were asked for. The main-thread posts keep
	 * that order, so results arrive in it too.
	 */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	public interface OnConvertedListener {
		void onConverted(Uri converted);
	}

	/**
	 * Converts on a worker thread and reports on the main thread: the cached copy, or the source
	 * itself when it cannot be decoded.
	 */
	public static void convertImage(Context context, final Uri source, final OnConvertedListener listener) {
		// The worker keeps only the application context, so it does not hold on to the calling
		// activity.
		final Context appContext = context.getApplicationContext();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Uri converted;
				try {
					converted = convert(appContext, source);
				} catch (IOException | RuntimeException e) {
					converted = source;
				}
				final Uri result = converted;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConverted(result);
					}
				});
			}
		});
	}

	private static Uri convert(Context context, Uri source) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		bounds.inJustDecodeBounds = true;
		try (InputStream in = context.getContentResolver().openInputStream(source)) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		// Not decodable as an image, so the source is uploaded as it is.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return source;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Halves only while the next halving still leaves the long side at 1280 or more. Example:
		// for 4000 px, 4000/2 = 2000 gives a sample size of 2, then 4000/4 = 1000 stops the loop,
		// so about 2000 px is decoded.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap;
		try (InputStream in = context.getContentResolver().openInputStream(source)) {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		}
		if (bitmap == null) {
			return source;
		}

		// Capped at 1, so small images are never enlarged. The 2000 px example gets 1280/2000 =
		// 0.64 and ends at 1280.
		float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Turning by a multiple of 90 degrees only swaps the sides, so the 1280 limit still holds
		// after rotation.
		matrix.postRotate(readRotation(context, source));
		Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		File file = new File(getCacheDirectory(context), "image_" + System.nanoTime() + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		}
		return Uri.fromFile(file);
	}

	private static int readRotation(Context context, Uri source) {
		// ExifInterface has an InputStream constructor only from Android N, so older devices get
		// no rotation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return 0;
		}
		try (InputStream in = context.getContentResolver().openInputStream(source)) {
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				// Flipped and transposed orientations also fall back to no rotation.
				default:
					return 0;
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	public static File getCacheDirectory(Context context) {
		File dir = new File(context.getCacheDir(), CACHE_DIR);
		// The directory is created on each call, so callers can write into it at once.
		dir.mkdirs();
		return dir;
	}

	public static void clearCache(Context context) {
		if (context == null) {
			return;
		}
		// listFiles gives null when the directory cannot be read; only files directly inside it
		// are deleted.
		File[] files = getCacheDirectory(context).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static boolean isCachedFile(Context context, Uri uri) {
		// The trailing separator stops a sibling such as glink_attachments2 from matching. Only
		// file-scheme Uris can count as cached.
		return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null
				&& uri.getPath().startsWith(getCacheDirectory(context).getPath() + File.separator);
	}
}
