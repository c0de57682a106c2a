/*
 * Builds a debug chooser dialog in which each row runs one SDK call when tapped. show fills a
 * MenuItems list with label and action pairs and hands the labels to ItemsDialogFragment. On a
 * click, it finds the clicked label again and runs that entry's action. Toggle labels are built
 * once, when the dialog opens. Each toggle action reads the stored preference again at the moment
 * it runs.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.naver.glink.android.sdk.ui.ItemsDialogFragment;
import com.naver.glink.android.sdk.util.SdkPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DebugMenu {

	public static void show(final Activity activity) {
		final MenuItems items = new MenuItems();
		items.addItem("게시글", new Runnable() {
			@Override
			public void run() {
				Glink.startArticle(activity, 928);
			}
		});

		items.addItem("공지사항", new Runnable() {
			@Override
			public void run() {
				Glink.startNotice(activity);
			}
		});

		items.addItem("메뉴탭", new Runnable() {
			@Override
			public void run() {
				Glink.startMenu(activity);
			}
		});

		items.addItem("메뉴", new Runnable() {
			@Override
			public void run() {
				Glink.startMenu(activity, 5);
			}
		});

		// The label names the state a tap switches to: while transparency is stored as on, the
		// label ends in OFF, and the action writes the inverse of the current value.
		items.addItem("투명도 " + (SdkPrefs.isTransparent(activity) ? "OFF" : "ON"), new Runnable() {
			@Override
			public void run() {
				SdkPrefs.setTransparent(activity, !SdkPrefs.isTransparent(activity));
			}
		});

		// The id is the time of day, formatted as HH:mm:ss, taken when the menu is built. The
		// label and the value sent by the action are therefore the same, however late the tap
		// comes.
		final String gameUserId = "ID" + DateFormat.format("HH:mm:ss", new Date());
		items.addItem("게임아이디 세팅 " + gameUserId, new Runnable() {
			@Override
			public void run() {
				Glink.syncGameUserId(activity, gameUserId);
			}
		});

		items.addItem("SDK닫을때 위젯 보이기 " + (SdkPrefs.isShowWidgetOnUnload(activity) ? "OFF" : "ON"), new Runnable() {
			@Override
			public void run() {
				Glink.showWidgetWhenUnloadSdk(activity, !SdkPrefs.isShowWidgetOnUnload(activity));
			}
		});

		items.addItem("SHOW 위젯 ", new Runnable() {
			@Override
			public void run() {
				Glink.startWidget(activity);
			}
		});

		items.addItem("동영상 녹화 사용 " + (SdkPrefs.isUseVideoRecord(activity) ? "OFF" : "ON"), new Runnable() {
			@Override
			public void run() {
				Glink.setUseVideoRecord(activity, !SdkPrefs.isUseVideoRecord(activity));
			}
		});

		final ItemsDialogFragment fragment = ItemsDialogFragment.newInstance("More", items.listLabels());
		fragment.show(activity.getFragmentManager(), null);
		// Clicks are dispatched by label, so runItem must find exactly the text that listLabels
		// produced for the dialog.
		fragment.setOnItemClickListener(new ItemsDialogFragment.OnItemClickListener() {
			@Override
			public void onItemClick(ItemsDialogFragment.ItemClickedEvent event) {
				items.runItem(event.item);
			}
		});
	}


	private static class MenuItems {
		List<MenuEntry> items = new ArrayList<>();

		void addItem(String label, Runnable action) {
			items.add(new MenuEntry(label, action));
		}

		List<String> listLabels() {
			final List<String> result = new ArrayList<>();
			for (MenuEntry entry : items) {
				result.add(entry.label);
			}
			return result;
		}

		/**
		 * Runs the first entry whose label equals the given one; TextUtils.equals also treats two
		 * nulls as equal. With duplicate labels, later entries never run, and an unknown label
		 * does nothing.
		 */
		void runItem(String label) {
			for (MenuEntry entry : items) {
				if (TextUtils.equals(entry.label, label)) {
					entry.action.run();
					break;
				}
			}
		}

		private static class MenuEntry {
			final String label;
			final Runnable action;

			MenuEntry(String label, Runnable action) {
				this.label = label;
				this.action = action;
			}
		}
	}
}
