package com.miraro.chatbot.net;

import com.miraro.chatbot.core.mqtt.ResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * A message to the chat server. The wire format, which a server must follow:
 *
 * The client publishes JSON of getParam() to "<topic>/<appId>/<uid>/<command name>" and listens on
 * "elva/<topic>/<appId>/<uid>/#"; the server answers a command on
 * "elva/<topic>/<appId>/<uid>/<same command name>". Any payload holding "errorCode" is dropped
 * ("EE0000EE" also logs the client out). Commands, param -> reply:
 * - login (CBLoginCommand): gameId, gameUid, appId, securityCode, cmdBaseTime, userPlayerName,
 *   userDisplayName, type (1 bot chat, 2 agent conversation), gameInfo, [useDeviceId]
 *   -> {"welcome": row, "announcement": text, "conversation": [row + "direct"]}, all optional.
 *   welcome is the bot's greeting (type 1); conversation is the agent conversation so far, oldest
 *   first, "direct" "0" the player's rows, "1" the agent's, "2" notices.
 * - playerSendMsg (CBPlayerSendMsgCommand): msg, imgFlag ("1" msg is a picture URL) -> row, the
 *   bot's answer. A row with url2Content gets its text from the preview of that link.
 * - playerSendConversation (CBConversationCommand): msg, imgFlag -> {} or a row from the agent's side.
 * - evaluation (CBEvaluationCommand): starType 1..5, conversationType (1 opened from the bot chat,
 *   0 opened directly) -> {"feedback": text shown on the rated row}.
 * - read (CBReadCommand): timeStamp, the newest agent message seen; no reply.
 * - logout (CBLogoutCommand): type (1 leaves the bot chat, 2 the conversation, 3 the will message),
 *   contents (type 1: "1" last rating good or none, "2" bad); no reply.
 * A row is an object of strings: msg, timeStamp (ms, also the row's id), commentStatus ("1" the
 * player may rate it), urlTitle + urlContent (a web link), url2Title + url2Content + url2Type +
 * url2Id (a FAQ link: url2Id the FAQ id, url2Content answers a POST with preview=1 with
 * {"title","description"} and a GET with the page), actionStr + replyStr (quick replies: labels and
 * texts sent, split on '|'), GMName (the agent's name), imgFlag ("1" msg is a picture URL).
 * Pushes from the server: pushChat {"msg", "time": ms}, pushFormChat {"msg"}, pushOverflagChat {}.
 */
public abstract class AbstractMsgCommand {
    private static final String[] ROW_KEYS = { "msg", "timeStamp", "commentStatus", "startFlag", "startStr",
            "urlTitle", "urlContent", "url2Title", "url2Content", "url2Type", "url2Id", "actionStr", "replyStr", "GMName" };

    public abstract String getCommandName();

    public abstract Map<String, Object> getParam();

    /** data is null when the reply is empty. Runs on the MQTT thread. */
    public abstract void handleResponse(ResponseData data);

    /** The row map that ChatMainActivity's refresh methods read. */
    protected static Map<String, String> toRow(ResponseData data) {
        Map<String, String> row = new HashMap<String, String>();
        for (String key : ROW_KEYS) {
            if (data.containsKey(key)) {
                row.put(key, data.getUtfString(key));
            }
        }
        // the chat screen treats any imgFlag key as a picture
        if ("1".equals(data.getUtfString("imgFlag"))) {
            row.put("imgFlag", "1");
        }
        return row;
    }
}
