/*
 * Feeds hand-made replies straight into NetMQTT.onResponse, with no server and no network. The
 * screen opens with showType 2, which opens no connection, so only the replies the test feeds can
 * reach its lists. reply wraps the JSON as ResponseData under "params" next to the command name,
 * which is the map onResponse dispatches on. The tests check that a bot reply is shown only for a
 * message still waiting for one, and how login and pushChat replies fill the conversation and the
 * unread count.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Server replies reaching the chat screen's lists; the FAQ list screen (showType 2) opens no connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatRepliesTest {
    private ChatMainActivity chat;

    @Before
    public void openChat() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", "app1");
        map.put("appSecret", "secret");
        // init gives the controller its context; the unread count is reset because the singleton
        // keeps it between tests.
        ElvaServiceController.getInstance().init(host, map);
        ElvaServiceController.getInstance().setUnReadMsgAmount(0);
        Intent intent = new Intent(host, ChatMainActivity.class).putExtra("showType", 2);
        chat = Robolectric.buildActivity(ChatMainActivity.class, intent).setup().get();
    }

    private static void reply(String cmd, String json) throws Exception {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("cmd", cmd);
        response.put("params", new ResponseData(new JSONObject(json)));
        NetMQTT.getInstance().onResponse(response);
    }

    private ChatMsg lastRow() {
        ListAdapter rows = chat.msgListView.getAdapter();
        // Throws when the list has no rows.
        return (ChatMsg) rows.getItem(rows.getCount() - 1);
    }

    @Test
    public void aBotReplyToNothingSentIsDropped() throws Exception {
        // A queued send gives the first playerSendMsg reply a message to answer.
        NetMQTT.getInstance().addToSendList(new CBPlayerSendMsgCommand("hi", "0"));
        reply("playerSendMsg", "{\"msg\":\"Pick one\",\"timeStamp\":\"30\",\"commentStatus\":\"1\","
                + "\"actionStr\":\"Yes|No\",\"replyStr\":\"yes please|no thanks\",\"imgFlag\":\"0\",\"other\":\"x\"}");
        int rows = chat.msgListView.getAdapter().getCount();
        // The queued send was used up by the first reply, so this one is dropped: the row count
        // stays the same and "Pick one" stays last.
        reply("playerSendMsg", "{\"msg\":\"again\"}");
        assertEquals(rows, chat.msgListView.getAdapter().getCount());
        assertEquals("Pick one", lastRow().getContents());
    }

    @Test
    public void loginCountsUnreadAgentRowsAndAddsOnlyRowsNotShownYet() throws Exception {
        // The stored agent time is 5, so agent rows stamped after it count as unread.
        ElvaData.getInstance().setGMChatTimeStamp("5");
        NetMQTT.getInstance().sendLoginCommand();
        reply("login", "{\"welcome\":{\"msg\":\"Welcome\"},\"conversation\":["
                + "{\"msg\":\"old\",\"timeStamp\":\"4\",\"direct\":\"1\"},"
                + "{\"msg\":\"mine\",\"direct\":\"0\"},"
                + "{\"msg\":\"new\",\"timeStamp\":\"6\",\"direct\":\"1\",\"GMName\":\"Ann\"}]}");
        assertEquals("Welcome", lastRow().getContents());
        // Trace: "old" at 4 is not after 5, "mine" has direct 0 (the player's own message), and
        // "new" at 6 is after 5, so the count is 1.
        assertEquals(1, ElvaServiceController.getInstance().getUnReadMsgAmount());

        // logging in again shows only what is newer than the newest row with an id
        NetMQTT.getInstance().sendLoginCommand();
        // "new" at 6 has already been shown, so only "newer" at 8 is added.
        reply("login", "{\"conversation\":[{\"msg\":\"new\",\"timeStamp\":\"6\",\"direct\":\"1\"},"
                + "{\"msg\":\"newer\",\"timeStamp\":\"8\",\"direct\":\"1\"}]}");
        // an agent push's time is its row's stamp, so opening the conversation marks it read
        reply("pushChat", "{\"msg\":\"latest\",\"time\":9}");
        // Switches the list to the conversation; the expected order has "new" only once, so the
        // second login added no duplicate.
        chat.showConversation();
        ListAdapter rows = chat.msgListView.getAdapter();
        String[] expected = { "old", "mine", "new", "newer", "latest" };
        assertEquals(expected.length, rows.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((ChatMsg) rows.getItem(i)).getContents());
        }
        assertEquals("Ann", ((ChatMsg) rows.getItem(2)).getName());
        // "mine" came with no timeStamp, so its row has no message id.
        assertNull(((ChatMsg) rows.getItem(1)).getMsgId());
        // Opening the conversation stores the newest agent time, 9, which came from the push's
        // time field.
        assertEquals(9L, ElvaData.getInstance().getGMChatTimestamp());
    }
}
