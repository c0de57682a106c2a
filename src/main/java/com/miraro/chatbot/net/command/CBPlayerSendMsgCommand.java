package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's message to the bot; the reply is the bot's answer row.
 */
public class CBPlayerSendMsgCommand extends AbstractMsgCommand {
    private final String msg;
    private final String imgFlag;

    public CBPlayerSendMsgCommand(String msg, String imgFlag) {
        this.msg = msg;
        this.imgFlag = imgFlag;
    }

    public String getCommandName() {
        return "playerSendMsg";
    }

    public Map<String, Object> getParam() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("msg", msg);
        param.put("imgFlag", imgFlag);
        return param;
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
