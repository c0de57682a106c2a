package com.naver.glink.android.sdk.ui.tabs;

import android.app.Fragment;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.BaseModel;

/**
 * Tab pairs one bottom-bar entry with its content fragment. The hasNewArticle and added fields are
 * mutable because TabsFragment updates them after construction.
 */
public class Tab extends BaseModel {
    public enum Type {
        HOME(R.drawable.gl_navi1),
        NOTICE(R.drawable.gl_navi2),
        EVENT(R.drawable.gl_navi3),
        MENU(R.drawable.gl_navi4),
        PROFILE(R.drawable.gl_navi5),
        ;

        public final int iconRes;
        public final String fragmentTag;

        Type(int iconRes) {
            this.iconRes = iconRes;
            // For constants without a body, getClass() is Tab$Type, so HOME's tag is
            // "HOME:com.naver.glink.android.sdk.ui.tabs.Tab$Type". The tags are unique per
            // constant.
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
