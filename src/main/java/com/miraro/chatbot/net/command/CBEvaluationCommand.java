/*
 * Sends the player's star rating for an agent conversation as the evaluation command. When the
 * reply arrives on the MQTT thread, it hands the feedback text to the chat screen on that screen's
 * UI thread.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's stars for a closed agent conversation; the reply marks the evaluation row rated.
 */
public class CBEvaluationCommand extends AbstractMsgCommand {
    private final int starType;
    private final int conversationType;

    public CBEvaluationCommand(int starType, int conversationType) {
        this.starType = starType;
        this.conversationType = conversationType;
    }

    public String getCommandName() {
        return "evaluation";
    }

    public Map<String, Object> getParam() {
        Map<String, Object> param = new HashMap<String, Object>();
        // Both values are boxed as Integers, so the command carries numbers rather than strings.
        param.put("starType", starType);
        param.put("conversationType", conversationType);
        return param;
    }

    public void handleResponse(ResponseData data) {
        final ChatMainActivity chat = ChatServiceActivity.getChatActivity();
        // With no chat screen open, the reply is dropped and no row is marked.
        if (chat == null) {
            return;
        }
        // An empty reply still reaches setConversationEvaluation, with null feedback.
        final String feedback = data == null ? null : data.getUtfString("feedback");
        // The value is read on the MQTT thread and applied on the UI thread, because Android views
        // may only be touched there.
        chat.runOnUiThread(new Runnable() {
            public void run() {
                chat.setConversationEvaluation(feedback);
            }
        });
    }
}
