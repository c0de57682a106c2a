/*
 * Plain mutable holder for seven strings that describe the host app and its chat-service
 * credentials. Nothing here checks, derives or transforms the values, and every field stays null
 * until its setter runs, so callers must set what they need before handing the object over.
 */
package com.miraro.chatbot.model;

/**
 * The host app and its chat-service credentials, given to ElvaServiceController.init.
 */
public class ManufacturerInfo {
    /**
     * gameName and hostAppName are set separately, and nothing keeps them in step.
     */
    private String gameName;
    private String appId;
    /**
     * Held exactly as given; the getter returns the same string the setter received.
     */
    private String appKey;
    private String domain;
    private String hostAppName;
    /**
     * The version is kept as a string, so nothing here parses or compares it numerically.
     */
    private String hostAppVersion;
    private String hostPackageName;

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getHostAppName() {
        return hostAppName;
    }

    public void setHostAppName(String hostAppName) {
        this.hostAppName = hostAppName;
    }

    public String getHostAppVersion() {
        return hostAppVersion;
    }

    public void setHostAppVersion(String hostAppVersion) {
        this.hostAppVersion = hostAppVersion;
    }

    public String getHostPackageName() {
        return hostPackageName;
    }

    public void setHostPackageName(String hostPackageName) {
        this.hostPackageName = hostPackageName;
    }
}
