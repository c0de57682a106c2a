package com.miraro.chatbot.utils;

import android.content.Context;

/**
 * The SDK finds its resources by name, so it needs no R class of its own.
 */
public class ResUtils {
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
