/*
 * Checks that the FAQ screens load server pages into the WebView and lead into the bot chat.
 * showType 2 loads the FAQ list and showType 1 with a faqId loads one FAQ. The settings menu item
 * switches to the bot chat and logs in. A link in a bot reply shows the FAQ body from the local
 * store through loadDataWithBaseURL, not by loading a URL.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.ResUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.chat.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class FaqPagesTest extends ChatHost {

    private ShadowWebView page() {
        return shadowOf((WebView) view("ab__webview_main"));
    }

    /**
     * Robolectric's WebView only records the URL it was given, so the page is fetched here to
     * check what the server serves at it.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void faqPagesLeadToTheBotChatWhoseLinksShowTheStoredFaq() throws Exception {
        initSdk();
        open(2);
        waitFor(() -> page().getLastLoadedUrl() != null);
        assertTrue(page().getLastLoadedUrl().startsWith(ChatServer.BASE + "/faq?type=1&"));
        assertTrue(get(page().getLastLoadedUrl()).contains(">How do I get a refund?</a>"));

        open(1, "faqId", "202");
        waitFor(() -> page().getLastLoadedUrl() != null);
        assertTrue(page().getLastLoadedUrl().endsWith("&faqid=202"));
        assertTrue(get(page().getLastLoadedUrl()).contains("<h1>How do I get a refund?</h1>"));

        // The menu item opens the bot chat over the FAQ page; the wait covers both the login and
        // its first row.
        shadowOf(chat).clickMenuItem(ResUtils.getId(chat, "id", "action_settings"));
        waitFor(() -> NetMQTT.getInstance().getHaveLogin() && !rows().isEmpty());
        assertEquals(View.GONE, view("ab__webview_container").getVisibility());

        send("refund");
        // Three rows: the login's row, the sent "refund" and the bot's reply.
        waitFor(() -> rows().size() == 3);
        rowView(2, "ab__row_link2").performClick();
        waitFor(() -> page().getLastLoadDataWithBaseURL() != null);
        assertEquals(View.VISIBLE, view("ab__webview_container").getVisibility());
        // The shown HTML is the stored body of FAQ 202, the one ChatInitTest reads from
        // ElvaDbData.
        assertEquals("<p>Refunds are made by the store you paid in. Open the order history of your store and choose Report a problem.</p>",
                page().getLastLoadDataWithBaseURL().data);
    }
}
