package com.naver.glink.android.sdk.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The blocking progress dialog shown while a user-started request runs. There is at most one;
 * showing another replaces it.
 */
public class ProgressIndicators {
    private static ProgressDialog dialog;

    public static void show(Activity activity, String message) {
        dismiss();
        if (activity == null || activity.isFinishing()) return;
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.show();
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
