/*
 * Tells the server which agent message the player last saw, by sending its timeStamp string as the
 * read command; any reply is ignored.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks the agent conversation read up to timeStamp. The server does not answer.
 */
public class CBReadCommand extends AbstractMsgCommand {
    private final String timeStamp;

    public CBReadCommand(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCommandName() {
        return "read";
    }

    public Map<String, Object> getParam() {
        Map<String, Object> param = new HashMap<String, Object>();
        // Sent as the caller's string without parsing, so it keeps the format the row's timeStamp
        // had.
        param.put("timeStamp", timeStamp);
        return param;
    }

    public void handleResponse(ResponseData data) {
    }
}
