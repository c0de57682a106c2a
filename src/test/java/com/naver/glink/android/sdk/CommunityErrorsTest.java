/*
 * Robolectric tests of the error paths, each provoked through CommunityTestRule's server and
 * checked by the text on screen. The tests cover an unknown article, a server that has been
 * stopped before the SDK starts, and an upload whose file is not a picture.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The error paths the screens rest on: the server's message, a lost network, a rejected upload. */
@RunWith(RobolectricTestRunner.class)
public class CommunityErrorsTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @Test
    public void aServerErrorShowsTheServersMessage() {
        // Article 999 is not in the server's data, so the server answers with an error whose
        // message the screen shows.
        Glink.startArticle(community.activity, 999);
        until(() -> texts().contains("The article was deleted or does not exist."));
    }

    @Test
    public void aNetworkFailureShowsTheNetworkError() {
        // Stopping the server before startHome makes every request fail at the connection.
        community.server.stop();
        Glink.startHome(community.activity);
        until(() -> texts().contains(community.activity.getString(R.string.network_error)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so that text does not decode as a picture
    public void anUploadOfAnIllegalImageTypeIsRejectedAndNothingIsSaved() throws Exception {
        Activity activity = community.activity;
        community.signIn("user1");
        // A text file in the cache directory is passed as the attachment through its file URI.
        File notes = new File(activity.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes("UTF-8"));
        Glink.startImageWrite(activity, 3, "Raid notes", "See the attachment.", Uri.fromFile(notes).toString());
        // The write screen is ready once it shows the name of board 3, Free talk.
        until(() -> texts().contains("Free talk"));

        // The join button submits the article, which starts with the image upload.
        tap(views(R.id.join).get(0));
        until(() -> texts().contains(activity.getString(R.string.image_upload_fail_message)));
        // Board 3 still holds its 23 seeded articles, so the rejected upload left no article
        // behind.
        assertEquals(23, community.server.articles(3).size());
    }
}
