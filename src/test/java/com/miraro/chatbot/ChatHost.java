/*
 * Base class for the Robolectric chat tests that talk to a real local ChatServer. startServer
 * gives each test a fresh server and a plain host Activity, and clears state that the controller
 * singleton keeps from earlier tests. Tests then call initSdk, then open or openLoggedIn, and then
 * drive the screen through type, send, rows and rowView. These steps fill the shared fields in
 * that order: open needs host, and every view or row helper needs chat. waitFor is the only point
 * where the test syncs with the SDK's threads. stopServer logs out, waits until the server sees no
 * players, then destroys the screen and stops the server.
 */
package com.miraro.chatbot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import standin.chat.ChatServer;

/** The host's part in the chat tests: the stand-in server, the SDK's init and the chat screen. */
public abstract class ChatHost {
    /**
     * The user id put on every opened chat screen; tests use it to find this user's kept messages
     * and pushes on the server.
     */
    static final String UID = "u42";
    protected ChatServer server;
    protected Activity host;
    protected ActivityController<ChatMainActivity> screen;
    protected ChatMainActivity chat;

    /**
     * The condition that waitFor polls; if it throws, the wait stops and the test fails with that
     * exception.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        server = ChatServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // a new process
        ElvaServiceController.getInstance().setUnReadMsgAmount(0);
        ElvaServiceController.getInstance().setEvaluationFlag(false);
    }

    @After
    public void stopServer() throws Exception {
        // If startServer failed before server was assigned, there is nothing to log out of or
        // stop.
        if (server == null) {
            return;
        }
        try {
            NetController.getInstance().logout();
            // Logout is asynchronous, so this waits until the server has dropped the player before
            // the screen is torn down and the server stops.
            waitFor(() -> server.players() == 0);
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        } finally {
            // Runs even when the wait times out or the screen teardown throws, so a failing test
            // still stops its server.
            server.stop();
        }
    }

    /**
     * The secret is a parameter, and a fresh mutable map is returned, so a test can pass a wrong
     * secret or remove a key before init.
     */
    static Map<String, String> keys(String secret) {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("appId", ChatServer.APP_ID);
        keys.put("appSecret", secret);
        keys.put("domain", "help.demo.test");
        keys.put("hostPackageName", "com.demo.game");
        keys.put("hostAppVersion", "1.0");
        keys.put("hostApplicationName", "Demo Game");
        return keys;
    }

    /** init and sendInitRequest, then waits for the FAQ sync. */
    void initSdk() throws Exception {
        ElvaServiceController.getInstance().init(host, keys(ChatServer.APP_SECRET));
        ElvaServiceController.getInstance().sendInitRequest();
        // A matching key alone is not enough, because ElvaDbData.getFaq returns null while
        // hasSaveFaq is false, as ChatStoreTest shows.
        waitFor(() -> server.faqKey().equals(ElvaData.getInstance().getFaqDbKey()) && ElvaServiceController.getInstance().hasSaveFaq);
    }

    /**
     * Extras are name/value pairs in turn, so open(1, "faqId", "202") adds faqId=202; an odd count
     * throws on the last name.
     */
    ChatMainActivity open(int showType, String... extras) {
        Intent intent = new Intent(host, ChatMainActivity.class).putExtra("showType", showType)
                .putExtra("userId", UID).putExtra("userName", "Mia");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs create, start and resume, so the views exist when this returns; the
        // controller is kept in screen so that stopServer can destroy it.
        screen = Robolectric.buildActivity(ChatMainActivity.class, intent).setup();
        return chat = screen.get();
    }

    /** Opens the bot chat (0) or the conversation (3) and waits for the login's reply on screen. */
    void openLoggedIn(int showType) throws Exception {
        open(showType);
        // Being logged in is not enough: the progress view must be gone, and the conversation must
        // be showing for showType 3, or the bot chat must have at least one row otherwise.
        waitFor(() -> NetMQTT.getInstance().getHaveLogin() && view("ab__progress_main").getVisibility() == View.GONE
                && (showType == 3 ? chat.getisShowConversation() : !rows().isEmpty()));
    }

    View view(String id) {
        return chat.findViewById(ResUtils.getId(chat, "id", id));
    }

    View rowView(int position, String id) {
        // Passing no recycled view makes the adapter build a fresh row, so any position can be
        // read even if the list has not laid it out.
        View row = chat.msgListView.getAdapter().getView(position, null, chat.msgListView);
        return row.findViewById(ResUtils.getId(chat, "id", id));
    }

    void type(String text) {
        Editable input = ((EditText) view("ab__input_edit")).getText();
        // Replaces the whole field instead of appending, so text left from an earlier send does
        // not go into the next one.
        input.replace(0, input.length(), text);
    }

    void send(String text) {
        type(text);
        ShadowView.clickOn(view("ab__input_send_btn"));
    }

    /**
     * Reads from the adapter, not from the ListView's children, so rows that are off screen count
     * too; with no adapter yet the list is empty.
     */
    List<ChatMsg> rows() {
        List<ChatMsg> rows = new ArrayList<ChatMsg>();
        ListAdapter adapter = chat.msgListView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((ChatMsg) adapter.getItem(i));
        }
        return rows;
    }

    ChatMsg lastRow() {
        List<ChatMsg> rows = rows();
        // Throws IndexOutOfBoundsException when there are no rows.
        return rows.get(rows.size() - 1);
    }

    /** Runs the main looper until the check holds, while the SDK's threads talk to the server. */
    static void waitFor(Check check) throws Exception {
        // A 15-second wall-clock limit, kept apart from the looper's own clock, which moves
        // forward 10 ms on each pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the main-looper tasks that are due within the next 10 ms before the check, so
            // results posted by SDK threads are on screen when the check reads them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (check.ok()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // A real sleep lets the SDK's network threads make progress between looper passes.
            Thread.sleep(20);
        }
    }
}
