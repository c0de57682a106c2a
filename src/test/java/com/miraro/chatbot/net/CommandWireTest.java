/*
 * Checks what the commands put on the wire and how agent messages are split. wire builds "<topic>
 * <JSON>": the topic is TopicInfo's normal topic plus the command name, and the JSON is the
 * command's params after NetMQTT.toJson. The keys are sorted, so the expected strings do not
 * depend on key order. VipChatResponse.splitByImages cuts a message into text and picture parts,
 * and isImageUrl accepts only a whole http or https URL that ends in a picture extension.
 */
package com.miraro.chatbot.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.net.command.CBEvaluationCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;
import com.miraro.chatbot.net.command.CBReadCommand;
import com.miraro.chatbot.net.command.VipChatResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandWireTest {

    /** "<topic> <param JSON with sorted keys>" as NetMQTT publishes the command. */
    private static String wire(AbstractMsgCommand cmd) throws Exception {
        // The static prefix is set first, because every TopicInfo topic begins with it.
        TopicInfo.setTopic("topic");
        JSONObject sent = new JSONObject(NetMQTT.getInstance().toJson(cmd.getParam()));
        // TreeMap sorts the keys, so JSONObject's own key order cannot change the string.
        Map<String, Object> fields = new TreeMap<String, Object>();
        for (Iterator<String> it = sent.keys(); it.hasNext();) {
            String key = it.next();
            fields.put(key, sent.get(key));
        }
        // TopicInfo takes the user id first and the app id second, but the topic reads
        // prefix/app/user, as "topic/app1/u1" shows.
        return new TopicInfo("u1", "app1").getClientNormalTopic() + "/" + cmd.getCommandName() + " " + new JSONObject(fields);
    }

    @Test
    public void commandsArePublishedAsTheirParamJsonUnderTheirName() throws Exception {
        Map<String, Object> login = new HashMap<String, Object>();
        login.put("gameUid", "u1");
        login.put("type", 1);
        CBLoginCommand loginCmd = new CBLoginCommand(login);
        // the reply is matched by the name "login", and it must be the login topic
        assertEquals(new TopicInfo("u1", "app1").getClientLoginTopic(),
                new TopicInfo("u1", "app1").getClientNormalTopic() + "/" + loginCmd.getCommandName());
        // The int type stays a number in the JSON, while the string params below stay strings.
        assertEquals("topic/app1/u1/login {\"gameUid\":\"u1\",\"type\":1}", wire(loginCmd));
        assertEquals("topic/app1/u1/playerSendMsg {\"imgFlag\":\"0\",\"msg\":\"how to reset\"}",
                wire(new CBPlayerSendMsgCommand("how to reset", "0")));
        assertEquals("topic/app1/u1/playerSendConversation {\"imgFlag\":\"1\",\"msg\":\"a.png\"}",
                wire(new CBConversationCommand("a.png", "1")));
        assertEquals("topic/app1/u1/evaluation {\"conversationType\":1,\"starType\":4}", wire(new CBEvaluationCommand(4, 1)));
        assertEquals("topic/app1/u1/read {\"timeStamp\":\"1700\"}", wire(new CBReadCommand("1700")));
        // the same command name and type field as the will message {'type':3} on .../logout
        assertEquals("topic/app1/u1/logout {\"contents\":\"2\",\"type\":1}", wire(new CBLogoutCommand(1, "2")));
    }

    @Test
    public void agentMessagesSplitIntoTextAndPictureRows() {
        List<Map<String, String>> parts = VipChatResponse.splitByImages(
                "See http://h.test/a.png\nand http://h.test/b.JPG?s=1   then reply", 1700L);
        String[][] expected = { { "See", null }, { "http://h.test/a.png", "1" }, { "and", null },
                { "http://h.test/b.JPG?s=1", "1" }, { "then reply", null } };
        assertEquals(expected.length, parts.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], parts.get(i).get("msg"));
            assertEquals(expected[i][1], parts.get(i).get("imgFlag"));
            assertEquals("1700", parts.get(i).get("timeStamp"));
        }
        // A lone picture URL is one part, and a .html URL is not a picture, so that whole message
        // stays one text part.
        assertEquals(1, VipChatResponse.splitByImages("http://h.test/c.gif", 1L).size());
        assertEquals(1, VipChatResponse.splitByImages("no picture at http://h.test/page.html", 1L).size());
    }

    @Test
    public void onlyWholePictureUrlsArePictures() {
        assertTrue(VipChatResponse.isImageUrl("https://h.test/x/y.jpeg"));
        // Spaces around the URL, upper-case extensions and a query string are all accepted.
        assertTrue(VipChatResponse.isImageUrl(" http://h.test/a.PNG?v=2 "));
        // The extension must end the path, the string must be the URL alone, only http and https
        // count, and null is false.
        assertFalse(VipChatResponse.isImageUrl("http://h.test/a.png.html"));
        assertFalse(VipChatResponse.isImageUrl("look http://h.test/a.png"));
        assertFalse(VipChatResponse.isImageUrl("ftp://h.test/a.png"));
        assertFalse(VipChatResponse.isImageUrl(null));
    }
}
