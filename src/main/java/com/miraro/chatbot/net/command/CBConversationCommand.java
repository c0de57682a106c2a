package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's message to the agent. The agent answers later with pushChat; the reply itself may
 * carry a row from the agent's side, such as a queue notice.
 */
public class CBConversationCommand extends AbstractMsgCommand {
    private final String msg;
    private final String imgFlag;

    public CBConversationCommand(String msg, String imgFlag) {
        this.msg = msg;
        this.imgFlag = imgFlag;
    }

    public String getCommandName() {
        return "playerSendConversation";
    }

    public Map<String, Object> getParam() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("msg", msg);
        param.put("imgFlag", imgFlag);
        return param;
    }

    public void handleResponse(ResponseData data) {
        ChatMainActivity chat = ChatServiceActivity.getChatActivity();
        if (data != null && chat != null && data.containsKey("msg")) {
            chat.refreshConversationListFromServr(toRow(data));
        }
    }
}
