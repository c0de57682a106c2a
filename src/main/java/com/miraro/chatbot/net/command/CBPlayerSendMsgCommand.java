package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Map;

/**
 * The player's message to the bot: the same fields as to the agent; the reply is the bot's answer
 * row.
 */
public class CBPlayerSendMsgCommand extends CBConversationCommand {

    public CBPlayerSendMsgCommand(String msg, String imgFlag) {
        super(msg, imgFlag);
    }

    public String getCommandName() {
        return "playerSendMsg";
    }

    public void handleResponse(ResponseData data) {
        ChatMainActivity chat = ChatServiceActivity.getChatActivity();
        if (data == null || chat == null) {
            return;
        }
        Map<String, String> row = toRow(data);
        if (CommonUtils.isEmpty(row.get("url2Content"))) {
            chat.refreshMsgListFromServr(row);
        } else {
            // shows the row itself once the link's preview is in
            new Thread(new GetSSIInfoTask(chat, row)).start();
        }
    }
}
