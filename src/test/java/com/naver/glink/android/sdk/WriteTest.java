/*
 * Writes articles through the SDK's writing screen against the stub server and checks what is
 * posted. The listener set before each test records every posted article as board id, image count
 * and video count, which the tests compare; paths lists server calls in order so uploads can be
 * shown to precede the article. Covers dropping a draft, refusing an empty subject, uploading a
 * host's picture before posting to a board picked from a dialog, keeping a picture that arrives
 * after the SDK stops, and a non-member who joins before a video article is saved.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.stub.CommunityServer;
import com.naver.glink.android.sdk.ui.write.WriteArticleFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();
    /**
     * Each entry reads board id, image count, video count; "3 0 0" is board 3 with no image or
     * video.
     */
    private final List<String> posted = new ArrayList<>();

    @Before
    public void listen() {
        // Set before and cleared after every test, since the listener is static.
        Glink.setOnPostedArticleListener((menuId, images, videos) -> posted.add(menuId + " " + images + " " + videos));
    }

    @After
    public void stopListening() {
        Glink.setOnPostedArticleListener(null);
    }

    private static View last(int id) {
        List<View> found = views(id);
        return found.get(found.size() - 1);
    }

    private static String board() {
        // The board button's label names the chosen board.
        return ((TextView) views(R.id.menus_button).get(0)).getText().toString();
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Entries read "METHOD path" in the order received, so indexOf compares the order of
        // calls.
        for (CommunityServer.Call call : community.server.calls()) paths.add(call.method() + " " + call.path());
        return paths;
    }

    @Test
    public void theBoardsWriteButtonAsksBeforeDroppingADraftRefusesAnEmptySubjectAndTheListShowsTheSavedArticle() {
        Activity activity = community.activity;
        community.signIn("user1");
        // Opens board 3, whose list already holds the welcome article.
        Glink.startMenu(activity, 3);
        until(() -> texts().contains("Welcome, new players!"));
        tap(views(R.id.article_write).get(0));
        // The writing screen starts on the board it was opened from.
        until(() -> views(R.id.subject).size() == 1 && board().equals("Free talk"));
        ((EditText) views(R.id.subject).get(0)).setText("Draft");
        // Going back with a non-empty draft asks before dropping it.
        Glink.popBackStack(activity);
        until(() -> texts().contains(activity.getString(R.string.cancel_article_write_confirm_message)));
        // Confirming drops the draft and closes the writing screen.
        tap(last(android.R.id.button1));
        until(() -> views(R.id.subject).isEmpty());

        tap(views(R.id.article_write).get(0));
        until(() -> views(R.id.content).size() == 1);
        ((EditText) views(R.id.content).get(0)).setText("Anyone up for the raid tonight?");
        // The join id is the screen's submit button here; with no subject it shows a toast and
        // nothing is posted.
        tap(views(R.id.join).get(0));
        assertEquals(activity.getString(R.string.empty_subject_message), ShadowToast.getTextOfLatestToast());
        ((EditText) views(R.id.subject).get(0)).setText("Raid tonight");
        tap(views(R.id.join).get(0));
        until(() -> views(R.id.subject).isEmpty() && texts().contains("Raid tonight"));
        // The new article is listed above the older one.
        assertTrue(texts().indexOf("Raid tonight") < texts().indexOf("Welcome, new players!"));
        assertEquals(List.of("3 0 0"), posted);
        // Plain text content is sent wrapped in a paragraph tag.
        assertEquals("<p>Anyone up for the raid tonight?</p>", community.server.articles(3).get(0).get("content").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // to decode and shrink the picture, and show its thumbnail
    public void aHostsPictureIsUploadedFirstThenTheArticleOnTheChosenBoard() throws Exception {
        Activity activity = community.activity;
        File shot = new File(activity.getCacheDir(), "shot.png");
        // Copies a PNG from the test resources into the cache, so the SDK gets a file URI.
        try (InputStream in = getClass().getResourceAsStream("/community-files/shot-1.png")) {
            Files.copy(in, shot.toPath());
        }
        community.signIn("user2");
        // Board id -1 means none is chosen, so the button shows the select prompt.
        Glink.startImageWrite(activity, -1, "Harbour at dusk", "From the pier.", Uri.fromFile(shot).toString());
        until(() -> views(R.id.menus_button).size() == 1 && board().equals(activity.getString(R.string.select_menu_button)));
        until(() -> views(R.id.thumbnail1).size() == 1 && CommunityTestRule.<ImageView>views(R.id.thumbnail1).get(0).getDrawable() != null);
        tap(views(R.id.menus_button).get(0));
        until(() -> texts().contains("Screenshots"));
        ListView boards = (ListView) views(R.id.item_dialog_list).get(0);
        // Row 1 of the board dialog is Screenshots, board 4 in the posted entry below.
        boards.performItemClick(boards.getChildAt(1), 1, 1);
        until(() -> board().equals("Screenshots"));

        tap(views(R.id.join).get(0));
        until(() -> !posted.isEmpty());
        assertEquals(List.of("4 1 0"), posted);
        List<String> paths = paths();
        // Attachment auth comes before the image upload, which comes before the article post.
        assertTrue(paths.indexOf("GET /glink/v1/attachments/auth") < paths.indexOf("POST /attachments/image"));
        assertTrue(paths.indexOf("POST /attachments/image") < paths.indexOf("POST /glink/v1/articles"));
        assertEquals("Harbour at dusk", community.server.articles(4).get(0).get("subject").getAsString());
        // The uploaded picture is embedded in the content as an img tag.
        assertTrue(community.server.articles(4).get(0).get("content").getAsString().contains("<img src=\"http://"));
    }

    @Test
    public void aPictureThatIsReadyOnlyAfterTheUserHasLeftIsKeptWithTheDraft() throws Exception {
        Activity activity = community.activity;
        File shot = new File(activity.getCacheDir(), "shot.png");
        // A file whose bytes are text, not an image.
        Files.write(shot.toPath(), "a picture".getBytes("UTF-8"));
        community.signIn("user1");
        Glink.startWrite(activity, 3, "Raid notes", "See the picture.");
        until(() -> views(R.id.menus_button).size() == 1 && board().equals("Free talk"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Gives the pick intent a resolver, so the pick button can start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), new ResolveInfo());
        tap(views(R.id.pick_image).get(0));
        // Taken before stop, so the draft can be read after the SDK is gone.
        WriteArticleFragment writing = GlinkSdk.findWritingFragment(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // Stops right after the picked result arrives; the picture still lands in the draft.
        Glink.stop(activity);
        until(() -> writing.getArticle().getImages().size() == 1);
    }

    @Test
    public void aNonMemberIsAskedToJoinAndThenTheVideoArticleIsSaved() throws Exception {
        Activity activity = community.activity;
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "a short clip".getBytes("UTF-8"));
        community.signIn("newbie");
        // newbie is not a member, so writing first asks to join.
        Glink.startVideoWrite(activity, 4, "First clip", "The boss fight.", Uri.fromFile(clip).toString());
        until(() -> texts().contains("Join the community to go on."));
        tap(last(android.R.id.button1));
        until(() -> views(R.id.nickname).size() == 1 && views(R.id.join).size() == 1); // join shows once the community info is in
        ((EditText) views(R.id.nickname).get(0)).setText("Rookie");
        // The join button enables once the nickname check passes.
        until(() -> views(R.id.join).get(0).isEnabled());
        tap(views(R.id.join).get(0));

        // After joining, the writing screen opens on the requested board 4, Screenshots.
        until(() -> views(R.id.menus_button).size() == 1 && board().equals("Screenshots"));
        tap(views(R.id.join).get(0));
        until(() -> !posted.isEmpty());
        assertEquals(List.of("4 0 1"), posted);
        // The clip is uploaded on the movie path and referenced in the content by a video id.
        assertTrue(paths().contains("POST /attachments/movie"));
        assertTrue(community.server.articles(4).get(0).get("content").getAsString().contains("data-video-id="));
    }
}
