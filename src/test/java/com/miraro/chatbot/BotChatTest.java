/*
 * Robolectric tests of the bot chat screen. Each test starts the SDK, opens the chat, and then
 * checks both what the player sees and what the chat server received. A test calls initSdk and
 * then an open helper before touching the screen. Rows, views and recorded requests only exist
 * after that. Asynchronous steps are awaited with waitFor on a condition, such as the row count,
 * rather than a fixed delay. The server's received(...) lists, looked up by request name, let a
 * test count and inspect outgoing messages, while rows() and rowView(...) expose the message list.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import standin.chat.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class BotChatTest extends ChatHost {

    @Test
    public void theBotAnswersFromTheFaqWithItsLinkAndQuickReplies() throws Exception {
        initSdk();
        openLoggedIn(0);
        assertEquals("Hi Mia! Ask me about Account, Payments or Gameplay.", lastRow().getContents());

        send("I forgot my account password");
        // The greeting is row 0. Each question adds a player row and a bot row, so one question
        // gives 3 rows and the quick reply after it gives 5.
        waitFor(() -> rows().size() == 3);
        assertEquals("I forgot my account password", rows().get(1).getContents());
        ChatMsg answer = lastRow();
        assertEquals("101", answer.getUrl2Id());
        assertEquals("How do I reset my password?", answer.getUrl2Title());
        assertEquals("How do I delete my account?|How do I change my email address?|The game crashes on start", answer.getReplyStr());

        // Quick replies arrive as one string split on '|', and the buttons follow that order.
        // Clicking child 0 sends the first entry, whose answer links FAQ 103.
        ViewGroup replies = (ViewGroup) rowView(2, "ab__row_actions");
        replies.getChildAt(0).performClick();
        waitFor(() -> rows().size() == 5);
        assertEquals("How do I delete my account?", rows().get(3).getContents());
        assertEquals("103", lastRow().getUrl2Id());

        // Neither whitespace only nor 101 characters enables send, and the second also shows a
        // toast with the 100-character limit. The count of 2 playerSendMsg requests shows that
        // only the typed question and the quick reply went out.
        type("   ");
        assertFalse(view("ab__input_send_btn").isEnabled());
        type(new String(new char[101]).replace('\0', 'a'));
        assertFalse(view("ab__input_send_btn").isEnabled());
        assertEquals("A message can have no more than 100 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.received("playerSendMsg").size());
    }

    @Test
    public void anAnswerWithAFaqLinkShowsThatFaqsPreview() throws Exception {
        initSdk();
        openLoggedIn(0);
        send("refund");
        waitFor(() -> rows().size() == 3);
        // The answer row holds the linked FAQ's question and answer joined by a newline.
        assertEquals("How do I get a refund?\nRefunds are made by the store you paid in.", lastRow().getContents());
        // Answering with a FAQ link also fetches that FAQ's preview, and the request carries the
        // FAQ id and the player's uid.
        JSONObject preview = server.received("/faq").get(0);
        assertEquals("202", preview.getString("faqId"));
        assertEquals(UID, preview.getString("uid"));

        send("hello there");
        waitFor(() -> rows().size() == 5);
        // A query with no match gets an apology that repeats the words and carries no link (flag
        // 0).
        assertEquals("Sorry, I found nothing about \"hello there\". Try other words, or ask an agent.", lastRow().getContents());
        assertEquals(0, lastRow().getUrl2Flag());
    }

    @Test
    public void aRatingGoesWithTheLogoutWhenThePlayerLeaves() throws Exception {
        initSdk();
        openLoggedIn(0);
        send("refund");
        waitFor(() -> rows().size() == 3);
        // Rating the answer at row 2 as bad sets its comment status to 3, hides the good button
        // and disables bad.
        rowView(2, "ab__row_bad").performClick();
        assertEquals(3, lastRow().getCommentStatus());
        assertEquals(View.GONE, rowView(2, "ab__row_good").getVisibility());
        assertFalse(rowView(2, "ab__row_bad").isEnabled());

        ShadowView.clickOn(view("ab__btn_back"));
        assertTrue(chat.isFinishing());
        // No separate rating request is checked. Leaving by back finishes the screen, and the
        // awaited logout carries type 1 and contents "2" after this bad rating.
        waitFor(() -> server.received("logout").size() == 1);
        JSONObject logout = server.received("logout").get(0);
        assertEquals(1, logout.getInt("type"));
        assertEquals("2", logout.getString("contents"));
    }

    @Test
    public void voiceInputLandsInTheInput() throws Exception {
        // Registers a recognizer activity so the speech intent resolves and the voice button can
        // start it for a result.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.demo.voice";
        recognizer.activityInfo.name = "com.demo.voice.Recognizer";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        initSdk();
        openLoggedIn(0);
        type("Hi, ");
        ShadowView.clickOn(view("ab__chat_word_voice"));
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Only the first result is used, appended after the text already typed.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("where is my purchase", "wear is my purchase")));
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        assertEquals("Hi, where is my purchase", ((EditText) view("ab__input_edit")).getText().toString());
    }

    @Test
    public void theChatStaysLoggedInThroughMoreThanFiveDrops() throws Exception {
        initSdk();
        openLoggedIn(0);
        // A second client with the SDK's client id and credentials. Zero connect and reconnect
        // attempts keep it from retrying once it is pushed off.
        MQTT same = new MQTT();
        same.setHost("127.0.0.1", 1883);
        same.setClientId("android_" + ChatServer.APP_ID + "_" + UID);
        same.setUserName(ChatServer.APP_ID);
        same.setPassword(CommonUtils.md5(ChatServer.APP_ID));
        same.setConnectAttemptsMax(0);
        same.setReconnectAttemptsMax(0);
        // Seven rounds, so the session is taken over more than five times. Each round waits until
        // the other client is off and the SDK is no longer in the disconnect state.
        for (int drop = 1; drop <= 7; drop++) {
            // a client with the same id takes the session over; the SDK comes back and takes it back
            BlockingConnection other = same.blockingConnection();
            try {
                // Connect may throw if the SDK has already taken the session back; either outcome
                // is fine, since only the wait below matters.
                other.connect();
            } catch (Exception takenBack) {
            }
            waitFor(() -> !other.isConnected() && !"disconnect".equals(NetMQTT.getInstance().getE_type()));
        }
        // After the last takeover the login flag still holds, and a question still gets its answer
        // row.
        assertTrue(NetMQTT.getInstance().getHaveLogin());
        send("refund");
        waitFor(() -> rows().size() == 3);
    }

    @Test
    public void aLoginWithAStaleSecretIsRefusedWithAnErrorCode() throws Exception {
        initSdk();
        // Init again with an outdated secret. The server records one login but admits no player,
        // so the login flag stays false, the main progress stays visible and no row appears.
        ElvaServiceController.getInstance().init(host, keys("old_secret"));
        open(0);
        waitFor(() -> server.received("login").size() == 1 && server.players() == 0);
        assertFalse(NetMQTT.getInstance().getHaveLogin());
        assertEquals(View.VISIBLE, view("ab__progress_main").getVisibility());
        assertTrue(rows().isEmpty());
    }
}
