/*
 * Robolectric tests of the More debug menu, run through CommunityTestRule. The test first checks
 * the menu's labels, then runs every row. run opens the menu, clicks a row and waits for the menu
 * to close. opens also waits until the SDK is shown and the server has seen the expected request,
 * then closes the SDK so the next row starts clean. Toggle rows are checked through SdkPrefs and
 * through their relabelled text.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.naver.glink.android.sdk.stub.CommunityServer;
import com.naver.glink.android.sdk.util.SdkPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    /** Opens the More menu and taps its row; returns the row's label. */
    private String run(int row) {
        Glink.startMore(community.activity);
        until(() -> views(R.id.item_dialog_list).size() == 1);
        ListView list = (ListView) views(R.id.item_dialog_list).get(0);
        // The label is read before the click, so a toggle row returns the label it showed before
        // it switched.
        String label = (String) list.getItemAtPosition(row);
        // performItemClick with a null view calls the list's item click listener directly, without
        // touching the screen.
        list.performItemClick(null, row, row);
        until(() -> views(R.id.item_dialog_list).isEmpty());
        return label;
    }

    /** Whether the server got a request for this path with this param value (any, when param is null). */
    private boolean called(String path, String param, String value) {
        for (CommunityServer.Call call : community.server.calls()) {
            // When a param is given, value must not be null, since it is the receiver of equals.
            if (call.path().endsWith(path) && (param == null || value.equals(call.params().get(param)))) return true;
        }
        return false;
    }

    /** The row's action opens the SDK, which asks for this path (and board); then the SDK is closed again. */
    private void opens(int row, String path, String menuId) {
        run(row);
        // Both conditions are needed: the SDK shown, and the request for that path and board
        // recorded.
        until(() -> Glink.isShowGlink(community.activity) && called(path, menuId == null ? null : "menuId", menuId));
        Glink.stop(community.activity);
        until(() -> !Glink.isShowGlink(community.activity));
    }

    @Test
    public void moreListsItsItemsAndEachRunsItsAction() {
        Activity activity = community.activity;
        Glink.startMore(activity);
        until(() -> texts().contains("More"));
        ListView list = (ListView) views(R.id.item_dialog_list).get(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add((String) list.getItemAtPosition(i));
        // The fifth row's label carries an id in the form of a clock time, so it is checked
        // against a pattern and removed before the fixed labels are compared; the assertion
        // message shows the label.
        assertTrue(labels.get(5), labels.remove(5).matches("게임아이디 세팅 ID\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Arrays.asList("게시글", "공지사항", "메뉴탭", "메뉴", "투명도 ON", "SDK닫을때 위젯 보이기 ON", "SHOW 위젯 ", "동영상 녹화 사용 ON"), labels);
        views(R.id.close).get(0).performClick();

        // Rows 0 to 3 open article 928, the notice board 1, the menu list and board 5.
        opens(0, "/articles/928", null);
        opens(1, "/articles", "1"); // the notice board
        opens(2, "/menus", null);
        opens(3, "/articles", "5");
        run(4);
        assertTrue(SdkPrefs.isTransparent(activity));
        // The id is the label after its prefix, and the server must receive it as gameUserId on
        // /users.
        String gameUserId = run(5).substring("게임아이디 세팅 ".length());
        until(() -> called("/users", "gameUserId", gameUserId));
        run(6);
        assertTrue(SdkPrefs.isShowWidgetOnUnload(activity));
        run(7);
        // Row 7 shows the widget, whose remove button appears; stopWidget takes it away again.
        until(() -> views(R.id.btremove).size() == 1);
        Glink.stopWidget(activity);
        run(8);
        assertTrue(SdkPrefs.isUseVideoRecord(activity));
        // After the first toggle turned transparency on, the row shows its OFF label, and a second
        // click turns it off.
        assertEquals("투명도 OFF", run(4));
        assertFalse(SdkPrefs.isTransparent(activity));
    }
}
