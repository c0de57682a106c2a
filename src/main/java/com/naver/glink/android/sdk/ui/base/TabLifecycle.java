package com.naver.glink.android.sdk.ui.base;

/**
 * Implemented by a tab's content fragment that wants to know when its tab is shown or left.
 * TabsFragment calls onTabUnselected on the old tab first, then onTabSelected on the new one.
 */
public interface TabLifecycle {
    void onTabSelected();

    void onTabUnselected();
}
