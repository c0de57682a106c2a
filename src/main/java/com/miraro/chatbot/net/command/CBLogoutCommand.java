package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Leaving the chat: type 1 the bot chat with the last rating in contents, type 2 the conversation.
 * The client disconnects once it is sent.
 */
public class CBLogoutCommand extends AbstractMsgCommand {
    private final int type;
    private final String contents;

    public CBLogoutCommand(int type, String contents) {
        this.type = type;
        this.contents = contents;
    }

    public String getCommandName() {
        return "logout";
    }

    public Map<String, Object> getParam() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("type", type);
        param.put("contents", contents);
        return param;
    }

    public void handleResponse(ResponseData data) {
    }
}
