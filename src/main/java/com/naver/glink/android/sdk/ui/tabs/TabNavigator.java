/*
 * Static helpers that push and pop screens over the tab contents and reach the current
 * TabsFragment. Each lookup starts from GlinkSdk's current activity, finds TabsFragment by its
 * class-name tag and uses the FragmentManager that fragment lives in; when any of these is
 * missing, the calls do nothing or return null. Child screens are added to R.id.tab_contents and
 * put on the back stack under a name with a fixed prefix. getChildNames uses that prefix to tell
 * them apart from other back-stack entries, and popToRoot and popToTop use it to pick their
 * target.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.ArticleFragment;
import com.naver.glink.android.sdk.ui.ArticlesFragment;
import com.naver.glink.android.sdk.ui.SearchFragment;
import com.naver.glink.android.sdk.ui.base.DialogHost;
import com.naver.glink.android.sdk.ui.profile.ProfileFactory;

import java.util.ArrayList;
import java.util.List;

public class TabNavigator {
    private static final String TAG = TabNavigator.class.getSimpleName();
    /**
     * Marks the back-stack entries created by showChild, and isChildName filters on it.
     */
    private static final String CHILD_PREFIX = "cafe.sdk.child.";

    private static String childName(String name) {
        return CHILD_PREFIX + name;
    }

    private static boolean isChildName(String name) {
        // Null or empty names do not count as child names, so unnamed back-stack entries are
        // skipped.
        return !TextUtils.isEmpty(name) && name.startsWith(CHILD_PREFIX);
    }

    public static void showArticle(int articleId) {
        Fragment fragment = ArticleFragment.newInstance(articleId);
        // Passing true for pop skips popTo, so opening articles again and again stacks one entry
        // per call.
        showChild(fragment, childName("article"), true);
    }

    public static void showLinkArticle(int articleId) {
        Fragment fragment = ArticleFragment.newInstance(articleId);
        // Passing false makes showChild first hand the "link.article" name to popTo before it adds
        // the new screen.
        showChild(fragment, childName("link.article"), false);
    }

    public static void showMenuArticles(int menuId) {
        Fragment fragment = ArticlesFragment.newInstance(Tab.Type.MENU, menuId);
        showChild(fragment, childName("articles"), true);
    }

    public static void showSearch(Menu menu) {
        Fragment fragment = SearchFragment.newInstance(menu);
        showChild(fragment, childName("search"), true);
    }

    public static void showProfile(String memberKey, boolean isCup) {
        Fragment fragment = ProfileFactory.create(false, true, memberKey, isCup);
        showChild(fragment, childName("profile"), false);
    }

    /**
     * Takes the first name in getChildNames as the target. It does nothing when no child screen is
     * on the stack.
     */
    static void popToRoot() {
        List<String> childNames = getChildNames();
        if (!childNames.isEmpty()) {
            String rootTag = childNames.get(0);
            popTo(rootTag);
        }
    }

    /**
     * Works like popToRoot but targets the last listed child name.
     */
    public static void popToTop() {
        List<String> childNames = getChildNames();
        if (!childNames.isEmpty()) {
            String topTag = childNames.get(childNames.size() - 1);
            popTo(topTag);
        }
    }

    /**
     * Needs both a current activity and the TabsFragment's manager. Without either, it returns
     * without popping.
     */
    private static void popTo(String name) {
        Activity activity = GlinkSdk.getCurrentActivity();
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = getChildManager();
        if (fragmentManager == null) {
            return;
        }
        DialogHost.popBackStack(activity, fragmentManager, name);
    }

    /**
     * Collects the fragment tag of every Tab.Type, removes each fragment found under those tags in
     * one transaction and commits it. Tags that have no fragment are skipped.
     */
    public static void clearTabs(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        List<String> tabTags = new ArrayList<>();
        for (Tab.Type type : Tab.Type.values()) {
            tabTags.add(type.fragmentTag);
        }
        for (String tag : tabTags) {
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment != null) {
                ft.remove(fragment);
            }
        }
        ft.commit();
    }

    private static void showChild(Fragment fragment, String name, boolean pop) {
        FragmentManager fragmentManager = getChildManager();
        if (fragmentManager == null) {
            return;
        }
        // With pop false, the back stack is first popped to this name through popTo. With pop
        // true, the new screen is simply stacked on top.
        if (!pop) {
            TabNavigator.popTo(name);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.tab_contents, fragment, name);
        // The back-stack name is the same as the fragment tag, so popTo and getChildNames find
        // this entry by the same prefixed name.
        ft.addToBackStack(name).commit();
    }

    public static TabsFragment getTabsFragment() {
        Activity activity = GlinkSdk.getCurrentActivity();
        FragmentManager manager = GlinkSdk.getFragmentManagerFor(activity);
        if (manager == null) {
            return null;
        }
        // The cast holds because TabsFragment is looked up by its own class-name tag.
        return (TabsFragment) manager.findFragmentByTag(TabsFragment.class.getName());
    }

    public static FragmentManager getChildManager() {
        TabsFragment fragment = getTabsFragment();
        // Returns the manager that holds TabsFragment, not its child manager. Child screens
        // therefore share tab_contents with the tab fragments that TabsFragment.switchTab adds.
        return fragment == null ? null : fragment.getFragmentManager();
    }

    public static List<String> getChildNames() {
        List<String> names = new ArrayList<>();
        // Keeps only the prefixed names, in the order DialogHost returns them. popToRoot and
        // popToTop rely on that order.
        List<String> backStackNames = DialogHost.getBackStackNames(getChildManager());
        for (String s : backStackNames) {
            if (isChildName(s)) {
                names.add(s);
            }
        }
        return names;
    }

    /**
     * Does nothing when no TabsFragment is found; showProgress and hideProgress behave the same
     * way.
     */
    public static void selectTab(Tab.Type type) {
        TabsFragment fragment = getTabsFragment();
        if (fragment != null) {
            fragment.selectTab(type);
        }
    }

    /**
     * Gets the type of the current selected tab: [Home, Notice, Event, Menu, Profile].
     *
     * @return Returns the tab which is selected now, or null.
     */
    public static Tab.Type getSelectedType() {
        TabsFragment fragment = getTabsFragment();
        return fragment == null ? null : fragment.getSelectedType();
    }

    public static void showProgress() {
        TabsFragment fragment = getTabsFragment();
        if (fragment != null) {
            fragment.showProgress();
        }
    }

    public static void hideProgress() {
        TabsFragment fragment = getTabsFragment();
        if (fragment != null) {
            fragment.hideProgress();
        }
    }

    public static void logChildNames() {
        Log.d(TAG, "getAllChildBackStackNames: " + getChildNames());
    }
}
