package com.naver.glink.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's settings and small stored values, in one SharedPreferences file.
 */
public class SdkPrefs {

    private static final String PREFS_NAME = "com.naver.glink.sdk.prefs";
    private static final String KEY_USER_ID = "user.id";
    private static final String KEY_USER_NICKNAME = "user.nickname";
    private static final String KEY_SHOW_WIDGET_ON_UNLOAD = "widget.showOnUnload";
    private static final String KEY_USE_VIDEO_RECORD = "video.useRecord";
    private static final String KEY_TRANSPARENT = "transparent";
    private static final String KEY_SEARCH_HISTORY = "search.history";
    private static final String KEY_WIDGET_SIDE = "widget.side";
    private static final String KEY_WIDGET_Y = "widget.y";
    private static final String KEY_ACCESS_TOKEN = "login.accessToken";

    /** Most recent searches kept, newest first. */
    static final int MAX_HISTORY = 10;

    /**
     * The game user account set by the host. It stays stored until the host sets another one or an empty user id.
     */
    public static class UserAccount {
        public final String userId;
        public final String nickname;

        public UserAccount(String userId, String nickname) {
            this.userId = userId;
            this.nickname = nickname;
        }
    }

    /**
     * The stored UserAccount as the join form shows it. Nothing stores a field name, so
     * gameUserFieldName is null.
     */
    public static class GameUser {
        public final String gameUserId;
        public final String gameUserFieldName;

        GameUser(String gameUserId, String gameUserFieldName) {
            this.gameUserId = gameUserId;
            this.gameUserFieldName = gameUserFieldName;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Never null; the fields are null when no account is stored. */
    public static UserAccount loadUser(Context context) {
        SharedPreferences prefs = prefs(context);
        return new UserAccount(prefs.getString(KEY_USER_ID, null), prefs.getString(KEY_USER_NICKNAME, null));
    }

    /** null clears the stored account. */
    public static void saveUser(Context context, UserAccount account) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (account == null) {
            editor.remove(KEY_USER_ID).remove(KEY_USER_NICKNAME);
        } else {
            editor.putString(KEY_USER_ID, account.userId).putString(KEY_USER_NICKNAME, account.nickname);
        }
        editor.apply();
    }

    public static GameUser getGameUser(Context context) {
        return new GameUser(loadUser(context).userId, null);
    }

    public static void setShowWidgetOnUnload(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_WIDGET_ON_UNLOAD, show).apply();
    }

    public static boolean isShowWidgetOnUnload(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_WIDGET_ON_UNLOAD, false);
    }

    public static void setUseVideoRecord(Context context, boolean use) {
        prefs(context).edit().putBoolean(KEY_USE_VIDEO_RECORD, use).apply();
    }

    public static boolean isUseVideoRecord(Context context) {
        return prefs(context).getBoolean(KEY_USE_VIDEO_RECORD, false);
    }

    public static void setTransparent(Context context, boolean transparent) {
        prefs(context).edit().putBoolean(KEY_TRANSPARENT, transparent).apply();
    }

    public static boolean isTransparent(Context context) {
        return prefs(context).getBoolean(KEY_TRANSPARENT, false);
    }

    /** Search history, newest first, without repeats. */
    public static List<String> getHistory(Context context) {
        List<String> history = new ArrayList<String>();
        String json = prefs(context).getString(KEY_SEARCH_HISTORY, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    history.add(array.getString(i));
                }
            } catch (JSONException e) {
                // A damaged value reads as an empty history and is overwritten on the next add.
            }
        }
        return history;
    }

    /** Puts the query first; an earlier equal entry moves up, and the oldest beyond MAX_HISTORY drop off. */
    public static void addHistory(Context context, String query) {
        List<String> history = getHistory(context);
        history.remove(query);
        history.add(0, query);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        saveHistory(context, history);
    }

    public static void removeHistory(Context context, String query) {
        List<String> history = getHistory(context);
        if (history.remove(query)) {
            saveHistory(context, history);
        }
    }

    private static void saveHistory(Context context, List<String> history) {
        prefs(context).edit().putString(KEY_SEARCH_HISTORY, new JSONArray(history).toString()).apply();
    }

    /** side is the widget's edge (1 left, 2 right). */
    public static void saveWidgetPosition(Context context, int side, int y) {
        prefs(context).edit().putInt(KEY_WIDGET_SIDE, side).putInt(KEY_WIDGET_Y, y).apply();
    }

    /** x is the saved side, or -1 when nothing is saved; y is the saved y. Never null. */
    public static Point getWidgetPosition(Context context) {
        SharedPreferences prefs = prefs(context);
        return new Point(prefs.getInt(KEY_WIDGET_SIDE, -1), prefs.getInt(KEY_WIDGET_Y, -1));
    }

    /** The sign-in token that Login keeps, or null. */
    public static String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    /** null removes it. */
    public static void saveAccessToken(Context context, String token) {
        prefs(context).edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }
}
