/*
 * Robolectric tests of the board screens, run through CommunityTestRule. Each test starts the SDK
 * at a tab, a menu or a board, then checks what is on screen together with the parameters the
 * server received. lastCall picks the latest recorded server request for a path. last and articles
 * pick the topmost view with an id, since views returns views in window and layout order. touch
 * sends a finger gesture at a chosen height: the rule's tap only hits a view's middle, and a pull
 * needs moves in between.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.stub.CommunityServer;
import com.naver.glink.android.sdk.ui.tabs.Tab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The board lists: the notice and event tabs, the board list tab, a board opened directly, and search from a board. */
@RunWith(RobolectricTestRunner.class)
public class BoardListsTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @Test
    public void noticeAndEventOpenTheirBoardsFoundThroughTheCafeInfoAndTheNewDotMarksTheNoticeTab() {
        // Notice and event boards are reached through the menu ids in the cafe info, which are
        // checked by the menuId of the article request.
        Glink.startNotice(community.activity);
        until(() -> texts().contains("Server maintenance on Thursday"));
        assertTrue(texts().containsAll(Arrays.asList("Notices", "Season two starts on Monday")));
        assertFalse(texts().contains("Double XP weekend"));
        // The latest article request asked for board 1, the notice board.
        assertEquals("1", lastCall("/articles").params().get("menuId"));
        // the tabs are home, notice, event, menu, profile; only notice has new articles
        ViewGroup tabs = (ViewGroup) views(R.id.tabs_view).get(0);
        List<Integer> dots = new ArrayList<>();
        // Collects the visibility of each tab's new-article dot in tab order.
        for (int i = 0; i < tabs.getChildCount(); i++) dots.add(tabs.getChildAt(i).findViewById(R.id.new_icon).getVisibility());
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE), dots);
        // The notice tab is also the activated one.
        assertTrue(tabs.getChildAt(1).isActivated());

        Glink.stop(community.activity);
        // Waits until the root dialog is gone, so that startEvent builds a fresh screen and not
        // one still closing.
        until(() -> CommunityTestRule.screen(community.activity) == null);
        Glink.startEvent(community.activity);
        until(() -> texts().contains("Double XP weekend"));
        assertTrue(texts().contains("Events"));
        assertFalse(texts().contains("Season two starts on Monday"));
        // The event board is asked for as menuId 2.
        assertEquals("2", lastCall("/articles").params().get("menuId"));
    }

    @Test
    public void menuListsTheBoardsAfterRecentArticlesAndABoardPagesOnScrollAndRefreshesOnPull() throws Exception {
        Glink.startMenu(community.activity);
        // Waits until all six rows are laid out, not just until the list exists.
        until(() -> views(R.id.menus_list_view).size() == 1 && ((ListView) views(R.id.menus_list_view).get(0)).getChildCount() == 6);
        ListView menus = (ListView) views(R.id.menus_list_view).get(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menus.getChildCount(); i++) names.add(((TextView) menus.getChildAt(i).findViewById(R.id.name)).getText().toString());
        assertEquals(Arrays.asList("Recent articles", "Notices", "Events", "Free talk", "Screenshots", "Staff room"), names);

        // Taps the fourth row (Free talk) 10 px below its top, since tap would hit the list's
        // middle.
        touch(menus, menus.getChildAt(3).getTop() + 10, menus.getChildAt(3).getTop() + 10);
        until(() -> texts().contains("Welcome, new players!"));
        ListView list = articles();
        // The first page holds 20 articles.
        assertEquals(20, list.getCount());
        // Selecting the last row scrolls to the end, which loads the next page: 20 + 3 = 23 rows.
        list.setSelection(19);
        until(() -> list.getCount() == 23);
        assertEquals("113", lastCall("/articles").params().get("lastArticleId"));

        list.setSelection(0);
        // SwipeRefreshLayout starts a pull only when its child cannot scroll up, so the list must
        // be back at the top first.
        until(() -> !list.canScrollVertically(-1));
        ViewGroup swipe = (ViewGroup) views(R.id.swipe_refresh_layout).get(0);
        // A pull from y 10 to y 600 drags the spinner past its trigger distance.
        touch(swipe, 10, 600);
        // The spinner calls the refresh listener when its view animation ends, which a drawn frame
        // reports; Robolectric runs view animations without drawing, so that report is made here.
        View spinner = swipe.getChildAt(0) == list ? swipe.getChildAt(1) : swipe.getChildAt(0);
        until(() -> spinner.getAnimation() == null);
        // View.onAnimationEnd is protected, so it is reached through reflection.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        onAnimationEnd.invoke(spinner);
        // The refresh reloads only the first page, so the count drops from 23 back to 20.
        until(() -> list.getCount() == 20);
        // The refresh request starts over with lastArticleId -1 instead of continuing from 113.
        assertEquals("-1", lastCall("/articles").params().get("lastArticleId"));

        // a refresh that fails stops the spinner too
        community.server.stop();
        touch(swipe, 10, 600);
        // With the server down, this waits for the pull to start refreshing and for the spinner's
        // animation to finish before reporting its end.
        until(() -> ((SwipeRefreshLayout) swipe).isRefreshing() && spinner.getAnimation() == null);
        onAnimationEnd.invoke(spinner);
        // The failed request must still clear the refreshing state.
        until(() -> !((SwipeRefreshLayout) swipe).isRefreshing());
    }

    @Test
    public void menuWithAnIdOpensThatBoardsListDirectly() {
        // The id 4 skips the menu list and opens the Screenshots board, which holds one article.
        Glink.startMenu(community.activity, 4);
        until(() -> texts().contains("Sunset over the harbour"));
        assertTrue(texts().contains("Screenshots"));
        assertEquals(1, articles().getCount());
    }

    @Test
    public void aTabOpensByItsIndex() {
        // Tabs are opened by the ordinal of their type; EVENT lands on the third tab (index 2) in
        // the order home, notice, event, menu, profile.
        GlinkSdk.openTabByIndex(community.activity, Tab.Type.EVENT.ordinal());
        until(() -> texts().contains("Double XP weekend"));
        assertTrue(((ViewGroup) views(R.id.tabs_view).get(0)).getChildAt(2).isActivated());
    }

    @Test
    public void searchFromABoardCountsAndHighlightsKeepsTheQueryInHistoryAndThePickerWidensTheScope() {
        // Search starts from board 3 (Free talk).
        Glink.startMenu(community.activity, 3);
        until(() -> texts().contains("Welcome, new players!"));
        tap(views(R.id.search_for_header).get(0));
        // The empty-history message shows that no query has been stored yet.
        until(() -> texts().contains(community.activity.getString(R.string.empty_recently_search_message)));
        ((EditText) views(R.id.query_string).get(0)).setText("RAID");
        tap(views(R.id.search).get(0));
        // The count line appears with the results list.
        until(() -> texts().contains("Results: 4 found"));
        assertFalse(texts().contains(community.activity.getString(R.string.empty_search_articles_message)));
        ListView results = articles();
        assertEquals(4, results.getCount());
        Spanned title = (Spanned) ((TextView) results.getChildAt(0).findViewById(R.id.title)).getText();
        assertEquals("Solo raid challenge", title.toString());
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        // The match ignores case: "RAID" highlights characters 5 to 9 of "Solo raid challenge",
        // that is "raid" right after "Solo ".
        assertEquals("5-9", title.getSpanStart(spans[0]) + "-" + title.getSpanEnd(spans[0]));
        // The highlight uses the green1 colour resource.
        assertEquals(community.activity.getResources().getColor(R.color.green1), spans[0].getForegroundColor());

        tap(views(R.id.show_histories_button).get(0));
        until(() -> !views(R.id.history).isEmpty());
        assertEquals("RAID", ((TextView) views(R.id.history).get(0)).getText().toString());
        // Once a query is stored, the empty-history message no longer shows.
        assertFalse(texts().contains(community.activity.getString(R.string.empty_recently_search_message)));

        tap(last(R.id.menu_name)); // the search screen's, over the board's
        // The picker's five rows are All boards and the four boards.
        until(() -> views(R.id.item_dialog_list).size() == 1 && ((ListView) views(R.id.item_dialog_list).get(0)).getChildCount() == 5);
        ListView picker = (ListView) views(R.id.item_dialog_list).get(0);
        // The texts from the picker's title onward are its title, its close label and its rows in
        // order.
        assertEquals(Arrays.asList("Select a board", "Close", "All boards", "Notices", "Events", "Free talk", "Screenshots"), texts().subList(texts().indexOf("Select a board"), texts().size()));
        // y 10 hits the first row, All boards.
        touch(picker, 10, 10);
        // the notice "Season two starts on Monday" speaks of new raids in its text
        until(() -> texts().contains("Results: 5 found"));
        // The widened search is sent with menuId "-3".
        assertEquals("-3", lastCall("/articles/search").params().get("menuId"));
    }

    /** The list of the top screen. */
    private static ListView articles() {
        // With several screens stacked, the last list found belongs to the topmost one.
        return last(android.R.id.list);
    }

    private static <T extends View> T last(int id) {
        List<T> found = views(id);
        // Throws if no shown view has the id, failing the test at that point.
        return found.get(found.size() - 1);
    }

    private CommunityServer.Call lastCall(String path) {
        CommunityServer.Call last = null;
        // Returns null when no recorded request matches, so a following params() call fails the
        // test.
        for (CommunityServer.Call call : community.server.calls()) if (call.path().endsWith(path)) last = call;
        return last;
    }

    /** A finger put down on the view at y and lifted at toY: a tap where they are equal, else a pull. */
    private static void touch(View view, int y, int toY) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves in equal steps 10 ms apart; from y 10 to 600 each step is (600 - 10) / 10 = 59
        // px.
        for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10f, 0));
        // The finger lifts at 150 ms, at toY; with y equal to toY every event is at one spot,
        // which reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
