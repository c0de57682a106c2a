/*
 * Describes one tab: each Type carries an icon, a label and a fixed fragment tag, and each Tab
 * pairs a type with its fragment and two flags that TabsFragment changes, the new-article badge
 * and whether the fragment has been added.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.app.Fragment;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.BaseModel;

public class Tab extends BaseModel {
    public enum Type {
        HOME(R.drawable.gl_navi1, R.string.tab_home),
        NOTICE(R.drawable.gl_navi2, R.string.tab_notice),
        EVENT(R.drawable.gl_navi3, R.string.tab_event),
        MENU(R.drawable.gl_navi4, R.string.tab_menu),
        PROFILE(R.drawable.gl_navi5, R.string.tab_profile),
        ;

        public final int iconRes;
        /** The word shown with the icon. */
        public final int wordRes;
        public final String fragmentTag;

        Type(int iconRes, int wordRes) {
            this.iconRes = iconRes;
            this.wordRes = wordRes;
            // The tag is the constant name plus the enum class name, for example
            // "HOME:com.naver.glink.android.sdk.ui.tabs.Tab$Type", so each type gets its own tag
            // and it is the same on every run.
            fragmentTag = name() + ":" + getClass().getName();
        }
    }

    public boolean hasNewArticle;
    public final Fragment fragment;
    public final Type type;
    public boolean added;

    Tab(Type type, Fragment fragment, boolean hasNewArticle) {
        this.type = type;
        this.fragment = fragment;
        this.hasNewArticle = hasNewArticle;
    }
}
