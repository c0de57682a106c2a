package com.miraro.chatbot.utils;

/**
 * The SDK's debug log: out1 traces the flow, out2 shows data (paths, URLs, server answers).
 */
public class Log {
    private static final String TAG = "ChatBotDebug";
    private static final Log instance = new Log();

    public static Log o() {
        return instance;
    }

    public void out1(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public void out2(String msg) {
        android.util.Log.v(TAG, msg);
    }
}
