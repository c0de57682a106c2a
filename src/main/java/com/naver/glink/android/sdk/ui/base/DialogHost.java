package com.naver.glink.android.sdk.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the SDK screens in the root's fragment manager: the root dialog's child manager, or the
 * activity's own below API 17 (GlinkSdk.getFragmentManagerFor). Each hosted screen is tagged with
 * its class name, which is how TabNavigator and GlinkSdk find it again.
 */
public class DialogHost {

    /**
     * Puts the first screen into the root's content container, without a back-stack entry.
     */
    public static void addFragment(Activity activity, Fragment fragment, FragmentManager manager) {
        if (activity == null || activity.isFinishing()) return;
        manager.beginTransaction().add(R.id.glink_content, fragment, fragment.getClass().getName()).commit();
    }

    /**
     * Shows another screen over the current ones, on the back stack under its tag, so Back closes it.
     */
    public static void show(Activity activity, Fragment fragment) {
        FragmentManager manager = GlinkSdk.getFragmentManagerFor(activity);
        if (manager == null) return;
        String tag = fragment.getClass().getName();
        manager.beginTransaction().add(R.id.glink_content, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * Closes the top screen. When only the first screen is left, closing it closes the SDK.
     */
    public static void goBack(Activity activity) {
        FragmentManager manager = GlinkSdk.getFragmentManagerFor(activity);
        if (manager == null) return;
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            Glink.stop(activity);
        }
    }

    /**
     * Pops the entry with the given name and everything above it.
     */
    public static void popBackStack(Activity activity, FragmentManager manager, String name) {
        if (activity == null || activity.isFinishing()) return;
        manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Back-stack names from the bottom up; empty for a null manager.
     */
    public static List<String> getBackStackNames(FragmentManager manager) {
        List<String> names = new ArrayList<>();
        if (manager != null) {
            for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                names.add(manager.getBackStackEntryAt(i).getName());
            }
        }
        return names;
    }

    /**
     * Below API 17 the screens live in the activity's manager, so only those in the SDK's
     * containers are removed.
     */
    public static void removeAll(FragmentManager manager) {
        if (manager == null) return;
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        for (int containerId : new int[]{R.id.tab_contents, R.id.glink_content}) {
            Fragment fragment;
            while ((fragment = manager.findFragmentById(containerId)) != null) {
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
        }
    }

    /**
     * True while the SDK root is attached to the current activity.
     */
    public static boolean isShowing() {
        Activity activity = GlinkSdk.getCurrentActivity();
        return activity != null && GlinkSdk.isAttached(activity);
    }
}
