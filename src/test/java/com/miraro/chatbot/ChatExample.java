/*
 * Runs the chat as a host app would, without assertions. It starts a local ChatServer, gives the
 * SDK its keys, sends the init request and waits for port 1883 before opening the chat screen.
 * Once the chat has logged in over MQTT and listed a row, it prints the visible texts and button
 * descriptions as an indented tree and saves a PNG of the window. The finally block logs out and
 * stops the server even when a step throws.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.chat.ChatServer;

/**
 * A host app starting the chat: the stand-in server, the SDK's init and server settings, then the
 * bot chat. Prints what the screen shows and writes it to target/chat-example.png.
 * Run: mvn -B test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatExample {

    @Test
    public void openTheChat() throws Exception {
        ChatServer server = ChatServer.start();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Map<String, String> keys = new HashMap<String, String>();
            keys.put("appId", ChatServer.APP_ID);
            keys.put("appSecret", ChatServer.APP_SECRET);
            keys.put("domain", "help.demo.test");
            keys.put("hostPackageName", "com.demo.game");
            keys.put("hostAppVersion", "1.0");
            keys.put("hostApplicationName", "Demo Game");
            ElvaServiceController.getInstance().init(host, keys);
            ElvaServiceController.getInstance().sendInitRequest();
            // Init completes asynchronously; the chat is opened only once NetController reports
            // port 1883.
            ChatHost.waitFor(() -> NetController.getInstance().getPort() == 1883);

            // The extras carry the player and display settings the chat screen starts with;
            // showType 0 is the bot chat this example shows.
            Intent intent = new Intent(host, ChatMainActivity.class).putExtra("showType", 0)
                    .putExtra("userName", "Mia").putExtra("userId", "player1").putExtra("serverId", "s1")
                    .putExtra("customData", "").putExtra("parseId", "").putExtra("showConversationFlag", "1");
            ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, intent).setup().get();
            // Waits for both the MQTT login and at least one row, so the capture does not show an
            // empty list.
            ChatHost.waitFor(() -> NetMQTT.getInstance().getHaveLogin() && chat.msgListView.getChildCount() > 0);

            View screen = chat.getWindow().getDecorView();
            print(screen, "");
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
            // render real pixels into it.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The out.dir system property picks the folder, target when unset.
            File png = new File(System.getProperty("out.dir", "target"), "chat-example.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + png);
        } finally {
            NetController.getInstance().logout();
            server.stop();
        }
    }

    /**
     * Depth-first walk adding one space of indent per level. A TextView with text prints that
     * text, and an ImageButton prints its content description in brackets.
     */
    private static void print(View view, String indent) {
        // a button's word is collapsed to nothing while its button is gone
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        // The ViewGroup check sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }
}
