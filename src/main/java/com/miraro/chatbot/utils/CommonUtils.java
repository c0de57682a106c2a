/*
 * Holds static helpers for string checks, MD5 hashing, bitmap sampling, turning a picked image Uri
 * into a file path, and uploading a picture. The upload and the progress readers share one
 * concurrent map keyed by file name. uploadFile puts 0, raises the value to at most 99 while it
 * streams, and sets 100 once the server replies with a URL. It removes the entry on any failure.
 * getFileProcess reads the map and clearUploadFile drops an entry. A successful URL is handed to
 * the chat screen only if ChatServiceActivity still reports one alive.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CommonUtils {
    /** Upload progress in percent by file name; 100 once the server has answered with the URL. */
    private static final Map<String, Integer> uploadProcess = new ConcurrentHashMap<String, Integer>();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isSame(String a, String b) {
        // Null matches only null, so isSame(null, "") is false.
        return a == null ? b == null : a.equals(b);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; null counts as "". */
    public static String md5(String s) {
        try {
            // An MD5 digest is always 16 bytes, so the result is always 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into an int from 0 to 255, so every byte prints
                // as exactly two digits, for example 0x0f as "0f" and -1 as "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Missing MD5 or UTF-8 support is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** The largest power of two that keeps both sides at or above the requested size. */
    public static int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Needs outWidth and outHeight already filled in. For a 4000x3000 image and a 1000x1000
        // request, halving once gives 2000x1500, which fits, so the size becomes 2. Halving again
        // gives 1000x750, which fails on the height, so the result is 2.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public static void stopFlick(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    /** The file path behind a picked picture: file, media document or media content Uri. */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // For a file Uri, the path already is the file path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The document ID has the form "type:id". For "image:42" the code looks up row _ID 42
            // among external images. Any other authority or shape returns null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length == 2) {
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
            }
            return null;
        }
        // Any other content Uri is asked directly for its DATA column.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, and an empty cursor gives null. The finally block closes
            // the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static int getFileProcess(String fileName) {
        Integer p = uploadProcess.get(fileName);
        // An unknown name and a freshly started upload both read as 0.
        return p == null ? 0 : p;
    }

    public static void clearUploadFile(String fileName) {
        uploadProcess.remove(fileName);
    }

    /**
     * POSTs the picture as image/png to the init answer's upload URL with ?fileName=; the server
     * answers {"url": "<public url of the picture>"}, which the chat screen then sends.
     */
    public static void uploadFile(File file) {
        String name = file.getName();
        uploadProcess.put(name, 0);
        HttpURLConnection conn = null;
        try {
            String url = NetMQTT.getUploadUrl();
            // The parameter is joined with '&' when the URL already has a query.
            url += (url.contains("?") ? "&" : "?") + "fileName=" + URLEncoder.encode(name, "UTF-8");
            long total = file.length();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "image/png");
            // Fixed-length streaming sends the file size as the body length and streams the bytes
            // instead of buffering the whole file.
            conn.setFixedLengthStreamingMode(total);
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(file);
            byte[] b = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(b)) != -1) {
                out.write(b, 0, n);
                sent += n;
                // Progress is capped at 99 while streaming: 50,000 of 100,000 bytes gives 49, and
                // the last byte gives 99. Math.max keeps an empty file from dividing by zero.
                uploadProcess.put(name, (int) (sent * 99 / Math.max(total, 1)));
            }
            in.close();
            out.close();
            // Throwing sends a non-200 answer into the catch block, which removes the progress
            // entry.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("upload answered " + conn.getResponseCode());
            }
            // A body without a "url" field throws and is treated as a failed upload.
            String imageUrl = new JSONObject(HttpURLData.readAll(conn.getInputStream())).getString("url");
            uploadProcess.put(name, 100);
            ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
            // When no chat screen is alive, the URL is not delivered, but progress still reads
            // 100.
            if (chatActivity != null) {
                chatActivity.getUploadResult(imageUrl);
            }
        } catch (Exception e) {
            Log.getInstance().debug("uploadFile " + name + " failed: " + e);
            // After a failure, getFileProcess reads 0 again.
            uploadProcess.remove(name);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
