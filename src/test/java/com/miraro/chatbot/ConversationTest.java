/*
 * End-to-end tests of the agent conversation against the ChatServer. A push that arrives while the
 * bot chat is showing raises the badge but leaves the bot list as it is. Opening the conversation
 * sends read with the kept message's stamp, and the server keeps the player's messages with direct
 * "0". A form push splits into text and picture rows, and closing the conversation adds a rating
 * row whose stars send an evaluation. The second test opens the conversation directly: it logs in
 * with type 2, and back finishes the screen and logs out with type 2.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.miraro.chatbot.model.ChatMsg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import standin.chat.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends ChatHost {

    @Test
    public void theAgentConversationRunsBesideTheBotChat() throws Exception {
        initSdk();
        openLoggedIn(0);
        server.pushChat(UID, "Hello Mia, this is Ann.");
        // The badge text is the unread agent count, set on the main looper once the push arrives.
        waitFor(() -> "1".equals(chat.badgeView.getText().toString()));
        assertTrue(chat.badgeView.isShown());
        assertTrue(view("ab__btn_conversation").isShown());
        // The bot list still holds only the row shown at login; the push did not add to it.
        assertEquals(1, rows().size()); // still the bot chat

        ShadowView.clickOn(view("ab__btn_conversation"));
        assertEquals("Hello Mia, this is Ann.", lastRow().getContents());
        waitFor(() -> server.received("read").size() == 1);
        // kept is the server's live array for this user, so later waits can watch its length grow.
        JSONArray kept = server.conversation(UID);
        assertEquals(kept.getJSONObject(0).getString("timeStamp"), server.received("read").get(0).getString("timeStamp"));

        send("Please delete my account");
        waitFor(() -> kept.length() == 2);
        assertEquals("Please delete my account", kept.getJSONObject(1).getString("msg"));
        assertEquals("0", kept.getJSONObject(1).getString("direct"));

        server.pushFormChat(UID, "Form sent: " + ChatServer.BASE + "/pictures/form.png please check");
        // 1 greeting + 1 sent message + 3 parts of the form push = 5 rows.
        waitFor(() -> rows().size() == 5);
        String[] parts = { "Form sent:", ChatServer.BASE + "/pictures/form.png", "please check" };
        for (int i = 0; i < 3; i++) {
            assertEquals(parts[i], rows().get(2 + i).getContents());
            // Only the middle part, the picture URL at row 3, has imgFlag 1.
            assertEquals(i == 1 ? 1 : 0, rows().get(2 + i).getImgFlag());
        }

        server.closeConversation(UID);
        // direct 10 marks the rating row added when the agent closes the conversation.
        waitFor(() -> lastRow().getDirect() == 10);
        ((ViewGroup) rowView(5, "ab__row_stars")).getChildAt(3).performClick();
        waitFor(() -> lastRow().getCommentStatus() == 2);
        assertEquals("Thank you for rating this conversation 4 of 5.", lastRow().getFeedbackStr());
        JSONObject rating = server.received("evaluation").get(0);
        assertEquals(4, rating.getInt("starType"));
        assertEquals(1, rating.getInt("conversationType"));

        chat.onBackPressed(); // back to the bot chat
        assertFalse(chat.getisShowConversation());
        assertFalse(chat.isFinishing());
    }

    @Test
    public void openedDirectlyItShowsWhatWasKeptAndBackLogsOutOfIt() throws Exception {
        // Pushed before init, so the message is already kept when login loads the conversation.
        server.pushChat(UID, "Your refund is on its way.");
        initSdk();
        openLoggedIn(3);
        waitFor(() -> rows().size() == 1);
        ChatMsg row = lastRow();
        assertEquals("Your refund is on its way.", row.getContents());
        assertEquals(ChatServer.AGENT, row.getName());
        assertEquals(2, server.received("login").get(0).getInt("type"));

        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        // The logout is sent asynchronously, so the test waits for it to reach the server before
        // reading its type.
        waitFor(() -> server.received("logout").size() == 1);
        assertEquals(2, server.received("logout").get(0).getInt("type"));
    }
}
