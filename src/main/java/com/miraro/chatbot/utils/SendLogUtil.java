package com.miraro.chatbot.utils;

/**
 * Keeps the device description that the init request sent, for log points.
 */
public class SendLogUtil {
    private static String gameInfo;

    public static void setGameInfo(String info) {
        gameInfo = info;
    }
}
