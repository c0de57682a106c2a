/*
 * Carries a login param map built by the caller, unchanged. Once the reply arrives on the MQTT
 * thread, it rebuilds the chat screen on the UI thread. setUpScreen first appends the conversation
 * rows newer than the newest row already shown, and counts the agent rows newer than the stored
 * read time. It then branches on the param's type: either it shows the conversation, or it shows
 * the bot chat with its greeting and conversation marker.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The login that NetMQTT sends after connecting. Its reply sets up the screen: the bot's greeting
 * (type 1) or the agent conversation (type 2), plus the conversation rows not yet shown.
 */
public class CBLoginCommand extends AbstractMsgCommand {
    /**
     * Kept as given; its type entry decides which screen setUpScreen builds.
     */
    private final Map<String, Object> param;

    public CBLoginCommand(Map<String, Object> param) {
        this.param = param;
    }

    public String getCommandName() {
        return "login";
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void handleResponse(final ResponseData data) {
        final ChatMainActivity chat = ChatServiceActivity.getChatActivity();
        if (chat == null) {
            return;
        }
        // Only an Integer 2 counts. A type stored as the string "2" or as a Long 2 takes the
        // bot-chat branch.
        final boolean vip = Integer.valueOf(2).equals(param.get("type"));
        chat.runOnUiThread(new Runnable() {
            public void run() {
                setUpScreen(chat, vip, data);
            }
        });
    }

    private void setUpScreen(ChatMainActivity chat, boolean vip, ResponseData data) {
        String notice = data == null ? null : data.getUtfString("announcement");
        int unread = 0;
        if (data != null) {
            // Rows stamped at or before this time are already on screen, so a repeated login adds
            // no duplicates.
            long shown = chat.getLastestConversationTimeStamp();
            long read = ElvaData.getInstance().getGMChatTimestamp();
            for (ResponseData r : data.getJsonArray("conversation")) {
                Map<String, String> row = toRow(r);
                // A row without timeStamp gets Long.MAX_VALUE. It is therefore added, and counted
                // as unread when it comes from the agent's side.
                long stamp = row.containsKey("timeStamp") ? Long.parseLong(row.get("timeStamp")) : Long.MAX_VALUE;
                String direct = r.getUtfString("direct");
                if (stamp <= shown) {
                    continue;
                }
                // "0" rows go to the player's side and "2" rows become notices. Any other direct
                // value, null included, is treated as the agent's.
                if ("0".equals(direct)) {
                    chat.refreshConversationListFromClient(0, row);
                } else if ("2".equals(direct)) {
                    chat.refreshConversationFromAnnouce(row);
                } else {
                    chat.refreshConversationListFromServr(row);
                    // Example: with shown 800 and read 1000, agent rows stamped 900, 1200 and 1500
                    // are all added, and unread ends at 2.
                    if (stamp > read) {
                        unread++;
                    }
                }
            }
        }
        // On the conversation branch the announcement becomes a notice row. The greeting and the
        // unread count are not used on this branch.
        if (vip) {
            if (!CommonUtils.isEmpty(notice)) {
                chat.refreshConversationFromAnnouce(msgRow(notice));
            }
            chat.showConversation();
        } else {
            if (!CommonUtils.isEmpty(notice)) {
                chat.refreshMsgListFromAnnouce(msgRow(notice));
            }
            ResponseData welcome = data == null ? null : data.getJsonObject("welcome");
            if (welcome != null) {
                chat.refreshMsgListFromServr(toRow(welcome));
            }
            // Unread agent rows take precedence: the count is stored and flag 3 is set. Otherwise
            // flag 1 is set only when showConversationFlag is "1", and with neither nothing is
            // set.
            if (unread > 0) {
                ElvaServiceController.getInstance().setUnReadMsgAmount(unread);
                chat.refreshConversationFlag(3);
            } else if (CommonUtils.isSame("1", ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag())) {
                chat.refreshConversationFlag(1);
            }
        }
        // Reached on both branches, even when the reply was empty.
        chat.setBottomArena(true);
    }

    /**
     * Wraps plain text as a row holding only msg, so announcement rows carry no timeStamp.
     */
    private static Map<String, String> msgRow(String msg) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("msg", msg);
        return row;
    }
}
