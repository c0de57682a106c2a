/*
 * Mutable player profile strings read by the chat code; all fields except userPic start null.
 * CBLoginCommand reads showConversationFlag from the controller's UserInfo to decide which
 * conversation marker the bot-chat screen shows. Values are stored as given with no checks, so an
 * id or a language left unset reaches readers as null.
 */
package com.miraro.chatbot.model;

/**
 * The player using the chat. userPic starts as "" because the chat lists compare it with "".
 */
public class UserInfo {
    private String userId;
    private String serverId;
    private String userName;
    private String userPic = "";
    private String customData;
    private String parseId;
    /**
     * A string, not a boolean. After a bot-chat login with no unread agent rows, CBLoginCommand
     * sets conversation flag 1 only when this equals "1". Any other value, null included, leaves
     * the flag unchanged.
     */
    private String showConversationFlag;
    private String deviceToken;
    /**
     * Stored as given; nothing here checks that it names a known language.
     */
    private String language;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getParseId() {
        return parseId;
    }

    public void setParseId(String parseId) {
        this.parseId = parseId;
    }

    public String getShowConversationFlag() {
        return showConversationFlag;
    }

    public void setShowConversationFlag(String showConversationFlag) {
        this.showConversationFlag = showConversationFlag;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
