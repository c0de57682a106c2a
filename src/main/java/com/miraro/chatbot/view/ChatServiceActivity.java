package com.miraro.chatbot.view;

import android.app.Activity;

import com.miraro.chatbot.ChatMainActivity;

/**
 * Where the SDK finds its activities: the host's, given to ElvaServiceController.init, and the
 * chat screen, which registers itself in onCreate.
 */
public class ChatServiceActivity {
    private static Activity hostActivity;
    private static ChatMainActivity chatActivity;

    public static void setActivity(Activity activity) {
        hostActivity = activity;
    }

    public static Activity getActivity() {
        return hostActivity;
    }

    public static void setChatActivity(ChatMainActivity activity) {
        chatActivity = activity;
    }

    /** The chat screen while it lives, else null. */
    public static ChatMainActivity getChatActivity() {
        ChatMainActivity activity = chatActivity;
        return activity != null && !activity.isDestroyed() ? activity : null;
    }

    /** The chat screen if one lives, else the host's activity. */
    public static Activity getCurrentActivity() {
        Activity activity = getChatActivity();
        return activity != null ? activity : hostActivity;
    }
}
