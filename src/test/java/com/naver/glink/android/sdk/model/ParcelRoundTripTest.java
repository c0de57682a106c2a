/*
 * Writes models into a Parcel and reads them back through their CREATOR, then compares each copy
 * with the original. Article and Menu are filled from JSON with each field set to a value distinct
 * from the others and compared through toJsonString. That way, two fields read back in swapped
 * slots would show as a mismatch. StartTo is checked field by field.
 */
package com.naver.glink.android.sdk.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.ui.tabs.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models travel between screens as Parcels: each field must come back in its own slot. */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {
    /**
     * Writing leaves the data position at the end, so it is rewound to 0 before reading. The
     * recycle in finally returns the parcel even if reading throws.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void articleMenuAndStartToKeepEveryField() {
        Gson gson = new Gson();
        // Unquoted names and single-quoted strings parse because Gson's fromJson reads leniently.
        // The numbers 7, 2, 3 and 4 and the one-letter strings all differ, so no swap can go
        // unnoticed.
        Article article = gson.fromJson("{articleId:7,commentCount:2,likeCount:3,readCount:4,subject:'s',"
                + "writeDate:'d',writerId:'w',writerNickname:'n',thumbnailImage:'t',menuName:'m',"
                + "likedItDateTime:'l',movie:true}", Article.class);
        assertEquals(article.toJsonString(), roundTrip(article, Article.CREATOR).toJsonString());

        Menu menu = gson.fromJson("{cafeId:1,menuId:2,readLevelName:'r',menuName:'m',menuType:'t',readLevel:3,"
                + "boardType:'b',desc:'d',hasNewArticle:true}", Menu.class);
        assertEquals(menu.toJsonString(), roundTrip(menu, Menu.CREATOR).toJsonString());

        StartTo startTo = roundTrip(StartTo.ofMenu(12), StartTo.CREATOR);
        assertEquals(Tab.Type.MENU, startTo.tab);
        assertEquals(12, startTo.menuId);
        // ofMenu(12) names no article, which reads back as -1.
        assertEquals(-1, startTo.articleId);
    }
}
