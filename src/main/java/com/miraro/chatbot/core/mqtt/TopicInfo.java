/*
 * Builds the MQTT topic names for one app and game user from a process-wide prefix, which setTopic
 * replaces for all instances.
 */
package com.miraro.chatbot.core.mqtt;

public class TopicInfo {
    private String appid;
    private String gameUid;

    private static String topic = "topic";

    public static void setTopic(String topic) {
        TopicInfo.topic = topic;
    }

    /**
     * Note the argument order: gameUid comes first, then appid.
     */
    public TopicInfo(String gameUid,String appid){
        this.appid = appid;
        this.gameUid = gameUid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getGameUid() {
        return gameUid;
    }

    public void setGameUid(String gameUid) {
        this.gameUid = gameUid;
    }

    /**
     * With prefix "topic", appid "a" and gameUid "u", this gives "topic/a/u", the login topic is
     * "topic/a/u/login" and the subscription is "elva/topic/a/u/#".
     */
    public String getClientNormalTopic(){
        return topic+"/"+this.appid+"/"+this.gameUid;
    }

    public String getClientLoginTopic(){
        return getClientNormalTopic()+"/login";
    }

    public String getClientSubTopic(){
        return "elva/"+getClientNormalTopic()+"/#";
    }

}
