/*
 * Robolectric tests of the article screen and its comment editor, driven through
 * CommunityTestRule's server, host activity and its until, tap and views helpers. The first two
 * tests sign in, open article 101, write a comment and wait until the host's posted-comment
 * listener has received the article id. The third builds its own host Activity and shows a
 * CommentFragment directly, to check that the typed text survives recreation. The listener is set
 * statically on Glink, so each test that sets it clears it again at its end.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.CommentFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleCommentTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @Test
    public void articleShowsItsContentAndAWrittenCommentIsSavedAndReportedToTheHost() {
        List<Integer> posted = new ArrayList<>();
        Glink.setOnPostedCommentListener(posted::add);
        community.signIn("user1");
        Glink.startArticle(community.activity, 101);
        // Waits for both the native title text and the comment HTML loaded into the WebView, since
        // the two arrive separately; content() yields "" until the WebView has loaded data.
        until(() -> texts().contains("Season two starts on Monday") && content().contains("Can't wait!"));
        assertTrue(content().contains("New maps, new raids and a fresh ladder."));

        // A disabled view ignores clicks, so the tap waits until the write button is enabled.
        until(() -> views(R.id.comment_write).get(0).isEnabled());
        tap(views(R.id.comment_write).get(0));
        until(() -> views(R.id.comment_edit).size() == 1);
        ((EditText) views(R.id.comment_edit).get(0)).setText("Count me in.");
        tap(views(R.id.comment_save).get(0));
        // The save goes to the server on another thread; until keeps pumping the main looper until
        // the listener has fired.
        until(() -> !posted.isEmpty());
        // The listener gets exactly one call, carrying the article id 101 and not a comment id.
        assertEquals(Arrays.asList(101), posted);

        // The article is looked up in board 1's list on the server to read what was actually
        // stored.
        JsonObject article = community.server.articles(1).stream().filter(a -> a.get("articleId").getAsInt() == 101).findFirst().get();
        // The seeded comment "Can't wait!" comes first, so the new one is expected at index 1.
        JsonObject comment = article.getAsJsonArray("comments").get(1).getAsJsonObject();
        assertEquals("user1", comment.get("writerId").getAsString());
        assertEquals("Count me in.", comment.get("content").getAsString());
        // the editor closes and the article reloads with the new comment
        until(() -> views(R.id.comment_edit).isEmpty() && content().contains("<b>Pilot</b> Count me in."));
        Glink.setOnPostedCommentListener(null);
    }

    @Test
    public void aCommentWhoseSaveIsAnsweredAfterBackHasClosedTheEditorIsStillReported() {
        List<Integer> posted = new ArrayList<>();
        Glink.setOnPostedCommentListener(posted::add);
        community.signIn("user1");
        Glink.startArticle(community.activity, 101);
        until(() -> views(R.id.comment_write).size() == 1 && views(R.id.comment_write).get(0).isEnabled());
        tap(views(R.id.comment_write).get(0));
        until(() -> views(R.id.comment_edit).size() == 1);
        EditText edit = (EditText) views(R.id.comment_edit).get(0);
        edit.setText("Count me in.");
        // performClick does not idle the looper the way tap does, so the save request is still
        // unanswered when Back arrives.
        views(R.id.comment_save).get(0).performClick();
        // Back is sent as a pre-IME key event on the EditText, which closes the editor while the
        // save is in flight.
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Passes only if the answer that arrives after the editor has closed still reaches the
        // host listener.
        until(() -> !posted.isEmpty());
        Glink.setOnPostedCommentListener(null);
    }

    @Test
    public void theCommentEditorComesBackWithItsCommentWhenTheActivityIsRecreated() {
        // Uses its own host instead of the rule's activity, so that this one can be recreated.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Comment comment = Comment.newComment(7, 101);
        comment.setContent("Count me in.");
        CommentFragment.newInstance().show(host.get(), comment, null);
        // Idling commits the fragment transaction, so the dialog exists before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; the fragment must restore its comment from
        // saved state.
        host.recreate();
        // views searches every window, so it finds the editor in the restored dialog.
        assertEquals("Count me in.", ((EditText) views(R.id.comment_edit).get(0)).getText().toString());
        // This host is torn down here because the rule only destroys its own activity.
        host.pause().stop().destroy();
    }

    /**
     * Returns "" when no WebView is shown or nothing has been loaded yet, so the contains checks
     * inside until return false instead of throwing.
     */
    private static String content() {
        List<WebView> views = views(R.id.content);
        return views.isEmpty() || shadowOf(views.get(0)).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(views.get(0)).getLastLoadDataWithBaseURL().data;
    }
}
