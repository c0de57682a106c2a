/*
 * Carries where the SDK screen should open: a tab plus an optional menu or article id. The
 * factories set whichever id is unused to its invalid marker. It is Parcelable so it can be passed
 * between Android components, and the parcel holds three ints in a fixed order.
 */
package com.naver.glink.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.tabs.Tab;

public class StartTo implements Parcelable {
    public final Tab.Type tab;
    public final int menuId;
    public final int articleId;

    StartTo(Tab.Type tab, int menuId, int articleId) {
        this.tab = tab;
        this.menuId = menuId;
        this.articleId = articleId;
    }

    public static StartTo ofTab(Tab.Type tab) {
        return new StartTo(tab, Menu.INVALID_MENU_ID, Article.INVALID_ARTICLE_ID);
    }

    public static StartTo ofMenu(int menuId) {
        return new StartTo(Tab.Type.MENU, menuId, Article.INVALID_ARTICLE_ID);
    }

    /**
     * An article always opens over the HOME tab.
     */
    public static StartTo ofArticle(int articleId) {
        return new StartTo(Tab.Type.HOME, Menu.INVALID_MENU_ID, articleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The tab is stored by ordinal, so the reader must have the same Tab.Type constant order.
        out.writeInt(tab.ordinal());
        out.writeInt(menuId);
        out.writeInt(articleId);
    }

    public static final Creator<StartTo> CREATOR = new Creator<StartTo>() {
        @Override
        public StartTo createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the reads follow the write order: tab,
            // menuId, articleId.
            return new StartTo(Tab.Type.values()[parcel.readInt()], parcel.readInt(), parcel.readInt());
        }

        @Override
        public StartTo[] newArray(int size) {
            return new StartTo[size];
        }
    };
}
