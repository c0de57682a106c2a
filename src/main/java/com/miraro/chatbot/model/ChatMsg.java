/*
 * Mutable holder for one chat-list entry, with only plain getters and setters and no logic. Each
 * field starts at Java's default until it is set: null strings, 0 for ints and false for
 * uploading. Code that reads a fresh instance must expect null text and zero codes.
 */
package com.miraro.chatbot.model;

/**
 * One row of the chat lists. direct: 0 the player, 1 the bot or an agent, 2 an announcement,
 * 10 the conversation's evaluation. commentStatus: 1 rateable, 2 rated good, 3 rated bad.
 */
public class ChatMsg {
    private String name;
    private String dateStamp;
    private String msgId;
    private String pic;
    /**
     * Left at 0 unless set. That is none of the rating states 1 to 3 described above, so a new
     * message is not rateable.
     */
    private int commentStatus;
    private int startFlag;
    private String startStr;
    /**
     * Each link block has its own int flag and its own title and content strings. Setting one
     * block leaves the other untouched.
     */
    private int urlFlag;
    private String urlTitle;
    private String urlContent;
    /**
     * The second link block also carries an id and a type string on top of its title and content,
     * all set independently of each other.
     */
    private int url2Flag;
    private String url2Title;
    private String url2Content;
    private String url2Id;
    private String url2Type;
    /**
     * actionFlag is an int kept apart from the actionStr and replyStr strings. Setting the strings
     * does not change the flag, and setting the flag does not change the strings.
     */
    private int actionFlag;
    private String actionStr;
    private String replyStr;
    private String contents;
    private int imgFlag;
    /**
     * A boolean separate from imgFlag, so the upload state can be switched without touching the
     * int flag.
     */
    private boolean uploading;
    /**
     * Starts at 0, so a ChatMsg counts as the player's row until setDirect is called.
     */
    private int direct;
    /**
     * feedbackFlag and feedbackStr are set independently; a feedback string can be present while
     * the flag is still 0.
     */
    private int feedbackFlag;
    private String feedbackStr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(String dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getCommentStatus() {
        return commentStatus;
    }

    public void setCommentStatus(int commentStatus) {
        this.commentStatus = commentStatus;
    }

    public void setStartFlag(int startFlag) {
        this.startFlag = startFlag;
    }

    public void setStartStr(String startStr) {
        this.startStr = startStr;
    }

    public int getUrlFlag() {
        return urlFlag;
    }

    public void setUrlFlag(int urlFlag) {
        this.urlFlag = urlFlag;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public void setUrlTitle(String urlTitle) {
        this.urlTitle = urlTitle;
    }

    public String getUrlContent() {
        return urlContent;
    }

    public void setUrlContent(String urlContent) {
        this.urlContent = urlContent;
    }

    public int getUrl2Flag() {
        return url2Flag;
    }

    public void setUrl2Flag(int url2Flag) {
        this.url2Flag = url2Flag;
    }

    public String getUrl2Title() {
        return url2Title;
    }

    public void setUrl2Title(String url2Title) {
        this.url2Title = url2Title;
    }

    public String getUrl2Content() {
        return url2Content;
    }

    public void setUrl2Content(String url2Content) {
        this.url2Content = url2Content;
    }

    public String getUrl2Id() {
        return url2Id;
    }

    public void setUrl2Id(String url2Id) {
        this.url2Id = url2Id;
    }

    public void setUrl2Type(String url2Type) {
        this.url2Type = url2Type;
    }

    public int getActionFlag() {
        return actionFlag;
    }

    public void setActionFlag(int actionFlag) {
        this.actionFlag = actionFlag;
    }

    public String getActionStr() {
        return actionStr;
    }

    public void setActionStr(String actionStr) {
        this.actionStr = actionStr;
    }

    public String getReplyStr() {
        return replyStr;
    }

    public void setReplyStr(String replyStr) {
        this.replyStr = replyStr;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public int getImgFlag() {
        return imgFlag;
    }

    public void setImgFlag(int imgFlag) {
        this.imgFlag = imgFlag;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public int getFeedbackFlag() {
        return feedbackFlag;
    }

    public void setFeedbackFlag(int feedbackFlag) {
        this.feedbackFlag = feedbackFlag;
    }

    public String getFeedbackStr() {
        return feedbackStr;
    }

    public void setFeedbackStr(String feedbackStr) {
        this.feedbackStr = feedbackStr;
    }
}
