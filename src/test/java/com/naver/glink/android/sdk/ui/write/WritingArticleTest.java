/*
 * Tests WritingArticle, the draft behind the write screen: its validation order, how attachments
 * are laid out in rows, how it survives a Parcel and the HTML content it builds. Drafts come from
 * builder(menuId, articleId), where a menu of -1 means none is chosen, and server responses are
 * filled in from JSON with Gson. validate() reads its message texts through the SDK's current
 * activity, which setUp sets by reflection before any test runs.
 */
package com.naver.glink.android.sdk.ui.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.FullscreenDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WritingArticleTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // GlinkSdk.showFragment sets this when the SDK opens; validate() reads its texts through it.
        Field current = GlinkSdk.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        // currentActivity is a static field, hence the null target object.
        current.set(null, new WeakReference<>(activity));
    }

    private String string(int resId) {
        return activity.getString(resId);
    }

    private static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void saveOnTheWriteScreenShowsTheFirstBrokenRule() {
        // Menu -1 with an empty subject and text: the first broken rule is the missing menu.
        WritingArticle article = WritingArticle.builder(-1, -1).subject("").text("").build();
        activity.getFragmentManager().beginTransaction()
                .add(FullscreenDialogFragment.newInstance(WriteArticleFragment.newInstance(article), false), "glink.root.fragment")
                .commit();
        shadowOf(Looper.getMainLooper()).idle();

        WriteArticleFragment screen = GlinkSdk.findWritingFragment(activity);
        // The join button in the portrait navigation is the save action on the write screen.
        screen.getView().findViewById(R.id.navigation_for_portrait).findViewById(R.id.join).performClick();
        assertEquals(string(R.string.select_menu_message), ShadowToast.getTextOfLatestToast());
        // A failed save leaves the draft unchanged; the screen is fetched again to read it.
        assertTrue(GlinkSdk.findWritingFragment(activity).getArticle().isEmpty());
    }

    @Test
    public void validateChecksBoardSubjectAndContentInThatOrder() {
        WritingArticle article = WritingArticle.builder(7, -1).subject("  ").build();
        // The write response lists the boards the article may go to. Menu 7 is absent, so the
        // board rule fails first even though the subject is blank as well.
        article.setWriteResponse(json("{\"menus\":[{\"menuId\":5}]}", Responses.WriteArticleResponse.class));
        assertEquals(string(R.string.select_menu_message), article.validate());

        article.setWriteResponse(json("{\"menus\":[{\"menuId\":5},{\"menuId\":7}]}", Responses.WriteArticleResponse.class));
        // With 7 listed the board passes, and a subject of only spaces counts as empty.
        assertEquals(string(R.string.empty_subject_message), article.validate());

        article.setSubject("Subject");
        // Text made only of spaces and a newline still counts as no content.
        article.getTexts().get(0).setText(" \n ");
        assertEquals(string(R.string.empty_content_message), article.validate());

        article.getTexts().get(0).setText("Text");
        assertNull(article.validate());

        WritingArticle imageOnly = WritingArticle.builder(5, -1).subject("Subject").customData("file:///sdcard/a.jpg").build();
        // An image alone counts as content. With no write response set, menu 5 is not checked
        // against a list, while menu -1 still fails.
        assertNull(imageOnly.validate());
        assertEquals(string(R.string.select_menu_message), WritingArticle.builder(-1, -1).subject("S").text("T").build().validate());
    }

    @Test
    public void attachmentsFillRowsOfTheColumnCount() {
        WritingArticle article = WritingArticle.builder(1, -1).build();
        assertTrue(article.isEmpty());
        for (int i = 0; i < 5; i++) {
            // Five images, numbered 0 to 4 in their paths.
            article.addAttachment(new WritingArticle.Image(Uri.parse("file:///sdcard/" + i + ".jpg")));
        }
        assertFalse(article.isEmpty());

        article.setColumnCount(2);
        // Rows hold columnCount attachments each, so 5 in columns of 2 gives rows of 2, 2 and 1,
        // and the last row holds image 4.
        assertEquals(3, article.getAttachmentRowCount());
        assertEquals(2, article.getAttachmentRow(0).size());
        List<WritingArticle.Attachment> last = article.getAttachmentRow(2);
        assertEquals(1, last.size());
        assertEquals("/sdcard/4.jpg", last.get(0).uri.getPath());

        article.setColumnCount(4);
        // With 4 columns, the 5 items take 2 rows, and the fourth slot of row 0 is image 3.
        assertEquals(2, article.getAttachmentRowCount());
        assertEquals("/sdcard/3.jpg", article.getAttachmentRow(0).get(3).uri.getPath());

        article.removeAttachment(last.get(0));
        // Removing image 4 leaves 4 items, which fill exactly one row of 4.
        assertEquals(1, article.getAttachmentRowCount());

        WritingArticle.Attachment uploaded = article.getImages().get(0);
        uploaded.setUploadResponse(json("{\"url\":\"http://u/0.jpg\"}", Responses.AttachImageResponse.class));
        List<WritingArticle.Attachment> pending = article.getPendingAttachments();
        // One of the 4 images now has an upload response, so 3 are pending.
        assertEquals(3, pending.size());
        assertFalse(pending.contains(uploaded));
        // The returned list is a separate list: clearing it leaves the article with its 4 images.
        pending.clear();
        assertEquals(4, article.getImages().size());

        Uri cached = Uri.fromFile(new File(AttachmentFiles.getCacheDirectory(activity), "c.jpg"));
        // A file in the attachment cache directory counts as cached and serves as its own
        // converted image; the sdcard file does not count as cached.
        assertTrue(AttachmentFiles.isCachedFile(activity, cached));
        assertEquals(cached, new WritingArticle.Image(cached).converted);
        assertFalse(AttachmentFiles.isCachedFile(activity, last.get(0).uri));
    }

    @Test
    public void parcelKeepsTextsAttachmentsAndUploads() {
        // customData becomes an image and detailData a video, and article id 42 makes this an
        // existing article rather than a new one.
        WritingArticle article = WritingArticle.builder(3, 42).subject("Subject").text("Body")
                .customData("content://media/images/1").detailData("file:///sdcard/v.mp4").build();
        article.getImages().get(0).setUploadResponse(json("{\"url\":\"http://u/1.jpg\",\"thumbnail\":\"http://u/1.jpg?type=f1\"}", Responses.AttachImageResponse.class));

        Parcel parcel = Parcel.obtain();
        article.writeToParcel(parcel, 0);
        // Rewinds before reading, since writing left the position at the end.
        parcel.setDataPosition(0);
        WritingArticle copy = WritingArticle.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertFalse(copy.isNew());
        assertEquals(42, copy.getArticleId());
        assertEquals(3, copy.getMenuId());
        assertEquals("Subject", copy.getSubject());
        assertEquals("Body", copy.getTexts().get(0).getText());
        WritingArticle.Image image = copy.getImages().get(0);
        assertEquals(Uri.parse("content://media/images/1"), image.uri);
        // converted does not come back from the parcel, while the upload info does.
        assertNull(image.converted);
        assertEquals("http://u/1.jpg?type=f1", image.uploadInfo.thumbnail);
        assertEquals(Uri.parse("file:///sdcard/v.mp4"), copy.getVideos().get(0).uri);
        // Only the video is still pending, because the image's upload response came through the
        // parcel.
        assertEquals(1, copy.getPendingAttachments().size());
    }

    @Test
    public void contentIsEscapedTextThenTheUploadedAttachments() {
        // Text with HTML special characters and a line break, plus one image from customData and
        // one video from detailData.
        WritingArticle article = WritingArticle.builder(3, -1).text("a<b & \"c\"\nnext")
                .customData("file:///sdcard/a.jpg").detailData("file:///sdcard/v.mp4").build();
        article.addAttachment(new WritingArticle.Video(Uri.parse("file:///sdcard/w.mp4")));
        article.getImages().get(0).setUploadResponse(json("{\"url\":\"http://u/1.jpg\"}", Responses.AttachImageResponse.class));
        // Video index 1 is the w.mp4 added above; v.mp4 from detailData has no upload response and
        // so is left out of the content.
        article.getVideos().get(1).setUploadResponse(json("{\"videoId\":\"v9\",\"thumbnail\":\"http://u/v9.jpg\"}", Responses.AttachMovieResponse.class));

        // The text is escaped, with < as &lt;, & as &amp; and quotes as &quot;, and the newline
        // becomes a br tag, all in one paragraph. The uploaded image and then the uploaded video
        // follow, each in its own paragraph.
        assertEquals("<p>a&lt;b &amp; &quot;c&quot;<br>next</p>"
                + "<p><img src=\"http://u/1.jpg\"></p>"
                + "<p><video data-video-id=\"v9\" poster=\"http://u/v9.jpg\"></video></p>", article.buildContent());
    }
}
