package com.naver.glink.android.sdk.util.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.MessageDialogFragment;
import com.naver.glink.android.sdk.util.SdkPrefs;
import com.nhn.android.neoid.NeoIdSdkManager;

/**
 * Sign-in through the NeoId SDK. The token it issues is kept in SdkPrefs, the one place it is
 * read from; requests send it as the bearer token. The calls without a context read it through
 * the application context of the last call that had one (ActivityUtils.prepare gives it each time
 * the SDK opens).
 * <p>
 * login(...) signs in at once. requestLogin(...) returns a LoginRequest that signs in on start();
 * given a confirm message it asks first and signs in only on the positive button.
 */
public class Login {

    private static Context appContext;

    public static void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isLoggedIn(Context context) {
        attach(context);
        return isLoggedIn();
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    /** null when signed out. */
    public static String getAccessToken() {
        return appContext == null ? null : SdkPrefs.getAccessToken(appContext);
    }

    /** Signs in now; the listener hears the result on the main thread. */
    public static void login(Activity activity, final Glink.OnLoggedInListener listener) {
        attach(activity);
        final Context context = appContext;
        NeoIdSdkManager.login(activity, new NeoIdSdkManager.NeoIdListener() {
            @Override
            public void onResult(boolean success) {
                String token = success ? NeoIdSdkManager.getToken() : null;
                boolean loggedIn = !TextUtils.isEmpty(token);
                if (loggedIn) {
                    SdkPrefs.saveAccessToken(context, token);
                }
                if (listener != null) {
                    listener.onLoggedIn(loggedIn);
                }
            }
        });
    }

    public static void logout(Activity activity) {
        attach(activity);
        NeoIdSdkManager.logout(activity);
        SdkPrefs.saveAccessToken(appContext, null);
    }

    public static LoginRequest requestLogin(Activity activity, Glink.OnLoggedInListener listener) {
        return new LoginRequest(activity, listener);
    }

    public static class LoginRequest {
        private final Activity activity;
        private final Glink.OnLoggedInListener listener;
        private String confirmMessage;
        private MessageDialogFragment.ChainedClickListener clickListener;

        LoginRequest(Activity activity, Glink.OnLoggedInListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /** Asks with this message first. The click listener hears both buttons. */
        public LoginRequest withConfirmMessage(String message, MessageDialogFragment.ChainedClickListener clickListener) {
            this.confirmMessage = message;
            this.clickListener = clickListener;
            return this;
        }

        public void start() {
            if (confirmMessage == null) {
                login(activity, listener);
                return;
            }
            // The button texts come from this activity, so the dialog works before the SDK has
            // a current activity.
            MessageDialogFragment.showWithButtons(activity.getFragmentManager(), confirmMessage,
                    activity.getString(R.string.confirm), activity.getString(R.string.cancel),
                    new MessageDialogFragment.ChainedClickListener(clickListener) {
                        @Override
                        public void onButtonClick(DialogInterface dialog, int which) {
                            super.onButtonClick(dialog, which);
                            login(activity, listener);
                        }
                    });
        }
    }
}
