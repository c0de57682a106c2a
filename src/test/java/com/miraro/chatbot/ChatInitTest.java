/*
 * Tests start-up against the ChatServer. init and sendInitRequest fetch the broker address, the
 * upload and FAQ URLs and the chat length, and fill the local FAQ store. A later start sends the
 * key it already holds, and a change of language forces a new sync from key "0". An init without
 * the app secret changes nothing and starts no sync. The self-service state is asked for only
 * after init, and it is set only for a FAQ that the server marks.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.chat.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatInitTest extends ChatHost {

    @Test
    public void initFetchesTheServersAndSyncsTheFaqOncePerKeyAndLanguage() throws Exception {
        // IP and port are cleared first, so the asserts below can only pass on values that this
        // init wrote.
        NetController.getInstance().setIP("");
        NetController.getInstance().setPort(0);
        initSdk();
        assertEquals("127.0.0.1", NetController.getInstance().getIP());
        assertEquals(1883, NetController.getInstance().getPort());
        assertEquals(ChatServer.BASE + "/upload", NetMQTT.getUploadUrl());
        assertTrue(NetMQTT.getFAQsUrl().startsWith(ChatServer.BASE + "/faq?type=1&"));
        assertEquals(ChatServer.CHAT_LENGTH, ElvaData.getChatLength());
        assertEquals(6, new ElvaDbData().getAllFaq().size());
        assertEquals("<p>Refunds are made by the store you paid in. Open the order history of your store and choose Report a problem.</p>",
                new ElvaDbData().getFaq("202").getBody());

        // the next start asks with the key it holds: the server has nothing new
        ElvaServiceController.getInstance().sendInitRequest();
        // The server logs every FAQ request, so a count of two shows that the second start reached
        // it.
        waitFor(() -> server.received("/api/faqdata").size() == 2);
        assertEquals(server.faqKey(), server.received("/api/faqdata").get(1).getString("faqkey"));

        ElvaServiceController.getInstance().setUserLanguage("fr_FR");
        // setUserLanguage starts a sync by itself, with no new sendInitRequest; the wait also
        // covers storing the new key and setting hasSaveFaq.
        waitFor(() -> server.received("/api/faqdata").size() == 3 && server.faqKey().equals(ElvaData.getInstance().getFaqDbKey())
                && ElvaServiceController.getInstance().hasSaveFaq);
        JSONObject sync = server.received("/api/faqdata").get(2);
        assertEquals("fr_FR", sync.getString("l"));
        // Key "0" shows that the language change dropped the held key, so the server sends the
        // full list again and the store still holds six FAQs.
        assertEquals("0", sync.getString("faqkey"));
        assertEquals(6, new ElvaDbData().getAllFaq().size());
    }

    @Test
    public void initWithoutTheAppSecretIsRefusedAndChangesNothing() throws Exception {
        NetController.getInstance().setIP("");
        Map<String, String> keys = keys(ChatServer.APP_SECRET);
        keys.remove("appSecret");
        ElvaServiceController.getInstance().init(host, keys);
        ElvaServiceController.getInstance().sendInitRequest();
        waitFor(() -> server.received("/api/init").size() == 1);
        // The init request has already arrived, so the sleep gives its reply time to be handled
        // before the asserts check that nothing changed.
        Thread.sleep(300);
        assertEquals("", NetController.getInstance().getIP());
        assertTrue(server.received("/api/faqdata").isEmpty());
    }

    @Test
    public void selfServiceStateIsAskedOnlyAfterInitAndSetOnlyForAFaqThatHasIt() throws Exception {
        ElvaServiceController controller = ElvaServiceController.getInstance();
        // The singletons keep these values across tests, so they are reset, and isInited is set to
        // false to match the state before init.
        controller.SSIFlag = false;
        controller.SSIUrl = "";
        NetMQTT.getInstance().isInited = false;
        NetController.getInstance().getUSIStateRequest(host, "101");
        // Nothing is awaited here, so the pause leaves time for any request that wrongly went out
        // to reach the server.
        Thread.sleep(300);
        assertTrue(server.received("/api/usi").isEmpty());

        initSdk();
        NetController.getInstance().getUSIStateRequest(host, "202");
        waitFor(() -> server.received("/api/usi").size() == 1);
        Thread.sleep(300);
        // FAQ 202 has no self-service entry on the server, so the reply leaves both values at
        // their defaults.
        assertFalse(controller.SSIFlag);
        assertEquals("", controller.SSIUrl);

        NetController.getInstance().getUSIStateRequest(host, "101");
        waitFor(() -> controller.SSIFlag);
        // The URL comes from the server's reply for FAQ 101, and the request sent that FAQ's id as
        // dataid.
        assertEquals(ChatServer.BASE + "/self?faqid=101", controller.SSIUrl);
        assertEquals("101", server.received("/api/usi").get(1).getString("dataid"));
    }
}
