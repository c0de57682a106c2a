/*
 * Describes one board menu and ships it between Android components as a Parcelable, with three
 * negative sentinel ids for the invalid, settings-only and all-articles cases. writeToParcel and
 * CREATOR must keep the same field order, since the Parcel stores values by position. allMenu
 * builds the synthetic all-articles entry locally rather than from server data.
 */
package com.naver.glink.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Menu extends BaseModel implements Parcelable {
	
	public static final int INVALID_MENU_ID = -1;
	public static final int INVALID_SETTING_MENU_ID = -2; // 설정전용 메뉴ID
    public static final int ALL_MENU_ID = -3;  // 전체글보기 메뉴ID

	/**
	 * Only menuId and menuName are set. cafeId and readLevel stay 0, the other strings stay null
	 * and hasNewArticle stays false, and they keep these values through parceling.
	 */
	public static Menu allMenu(String name) {
		Menu menu = new Menu();
		menu.menuId = Menu.ALL_MENU_ID;
		menu.menuName = name;
		return menu;
	}
	
	private int cafeId;
	private int menuId;
	private String readLevelName;
	private String menuName;
	private String menuType;
	private int readLevel;
	private String boardType;
	private String desc;
	private boolean hasNewArticle;

    public static final Parcelable.Creator<Menu> CREATOR
        = new Parcelable.Creator<Menu>() {
        public Menu createFromParcel(Parcel source) {
            Menu menu = new Menu();
            menu.cafeId = source.readInt();
            menu.menuId = source.readInt();
            menu.readLevelName = source.readString();
            menu.menuName = source.readString();
            menu.menuType = source.readString();
            menu.readLevel = source.readInt();
            menu.boardType = source.readString();
            menu.desc = source.readString();
            // A nonzero byte reads as true, mirroring the 1 or 0 byte written last in
            // writeToParcel.
            menu.hasNewArticle = source.readByte() != 0;

            return menu;
        }

        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };

    /**
     * Zero, because no file descriptors are parceled.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cafeId);
        dest.writeInt(menuId);
        dest.writeString(readLevelName);
        dest.writeString(menuName);
        dest.writeString(menuType);
        dest.writeInt(readLevel);
        dest.writeString(boardType);
        dest.writeString(desc);
        dest.writeByte((byte) (hasNewArticle ? 1 : 0));
    }

	public int getCafeId() {
		return cafeId;
	}

	public int getMenuId() {
		return menuId;
	}

	public String getReadLevelName() {
		return readLevelName;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getMenuType() {
		return menuType;
	}

	public int getReadLevel() {
		return readLevel;
	}

	public String getBoardType() {
		return boardType;
	}

	public String getDesc() {
		return desc;
	}
	
	public boolean isHasNewArticle() {
		return hasNewArticle;
	}
	
}
