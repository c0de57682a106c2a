package com.miraro.chatbot.utils;

/**
 * The SDK's debug log: debug traces the flow, verbose shows data (paths, URLs, server answers).
 */
public class Log {
    private static final String TAG = "ChatBotDebug";
    private static final Log instance = new Log();

    public static Log getInstance() {
        return instance;
    }

    public void debug(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public void verbose(String msg) {
        android.util.Log.v(TAG, msg);
    }
}
