package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        until(() -> texts().contains("Season two starts on Monday") && content().contains("Can't wait!"));
        assertTrue(content().contains("New maps, new raids and a fresh ladder."));

        until(() -> views(R.id.comment_write).get(0).isEnabled());
        tap(views(R.id.comment_write).get(0));
        until(() -> views(R.id.comment_edit).size() == 1);
        ((EditText) views(R.id.comment_edit).get(0)).setText("Count me in.");
        tap(views(R.id.comment_save).get(0));
        until(() -> !posted.isEmpty());
        assertEquals(Arrays.asList(101), posted);

        JsonObject article = community.server.articles(1).stream().filter(a -> a.get("articleId").getAsInt() == 101).findFirst().get();
        JsonObject comment = article.getAsJsonArray("comments").get(1).getAsJsonObject();
        assertEquals("user1", comment.get("writerId").getAsString());
        assertEquals("Count me in.", comment.get("content").getAsString());
        // the editor closes and the article reloads with the new comment
        until(() -> views(R.id.comment_edit).isEmpty() && content().contains("<b>Pilot</b> Count me in."));
        Glink.setOnPostedCommentListener(null);
    }

    private static String content() {
        List<WebView> views = views(R.id.content);
        return views.isEmpty() || shadowOf(views.get(0)).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(views.get(0)).getLastLoadDataWithBaseURL().data;
    }
}
