/*
 * Checks sending a picture from the album in the bot chat. pick clicks the album button, checks
 * that a GET_CONTENT picker was started, and returns a file URI as its result. A file that is too
 * big is refused with a toast. A 4000-pixel picture is shown from its local file, uploaded at half
 * width under a name that starts with the user id, and sent with imgFlag 1. The bot then answers
 * with text. If the server refuses the upload, nothing is sent and the row keeps its local URI.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class PictureTest extends ChatHost {

    private void openWithStorage() throws Exception {
        // The picker is only reached with storage mounted and the read permission granted, so both
        // are set before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        initSdk();
        openLoggedIn(0);
    }

    private File picture(int size) throws Exception {
        // A square PNG of one solid colour; PNG is lossless, so the quality value 0 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(host.getCacheDir(), "picked" + size + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        return file;
    }

    private void pick(File file) {
        ShadowView.clickOn(view("ab__open_album"));
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // Delivers the picker's result to the screen as the system would after the user picks this
        // file.
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aPickedPictureIsScaledUploadedAndSent() throws Exception {
        openWithStorage();
        File big = new File(host.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // A file of 4001000 zero bytes is refused with a toast before anything is uploaded, as
            // the last assert of this test confirms.
            out.write(new byte[4001000]);
        }
        pick(big);
        assertEquals("This picture is too large. Please choose a smaller one.", ShadowToast.getTextOfLatestToast());

        pick(picture(4000));
        // Until the upload finishes, the row shows the local file.
        assertTrue(lastRow().getContents().startsWith("file://")); // shown while it uploads
        waitFor(() -> server.received("playerSendMsg").size() == 1);
        JSONObject sent = server.received("playerSendMsg").get(0);
        assertEquals("1", sent.getString("imgFlag"));
        assertTrue(server.received("/upload").get(0).getString("fileName").startsWith(UID + "_"));
        try (InputStream in = new URL(sent.getString("msg")).openStream()) {
            // The 4000-pixel picture arrives 2000 pixels wide, so it was scaled down before
            // upload.
            assertEquals(2000, BitmapFactory.decodeStream(in).getWidth());
        }
        waitFor(() -> rows().size() == 3);
        // Three rows: the login's row, the picture and the bot's text reply.
        assertEquals("I can only read words, not pictures. Please tell me your question.", lastRow().getContents());
        assertEquals(1, server.received("/upload").size());
    }

    @Test
    public void aRefusedUploadSendsNothing() throws Exception {
        openWithStorage();
        server.refuseUploads(true);
        pick(picture(100));
        // The upload reached the server; the pause then gives a send time to appear if one wrongly
        // followed.
        waitFor(() -> server.received("/upload").size() == 1);
        Thread.sleep(300);
        assertTrue(server.received("playerSendMsg").isEmpty());
        assertTrue(lastRow().getContents().startsWith("file://"));
    }
}
