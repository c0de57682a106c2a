package com.miraro.chatbot.utils;

/**
 * Defaults until the init answer (SDK_INIT_URL_FORMAL) names the real servers. The host name is a
 * placeholder: the JVM's http.proxyHost/http.proxyPort or a DNS entry point it at a server.
 */
public class Constants {
    public static final String SDK_VERSION = "1.0.0";
    /** 1883 is plain MQTT; any other port is MQTT over TLS. */
    public static final int MQTT_SERVER_PORT = 8883;
    private static final String SERVER = "http://chatbot-sdk.test";
    public static final String SDK_INIT_URL_FORMAL = SERVER + "/api/init";
    public static final String GET_USI_STATE = SERVER + "/api/usi";
    public static final String SHOW_URL = SERVER + "/faq";
}
