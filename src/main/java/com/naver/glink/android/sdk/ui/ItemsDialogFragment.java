/*
 * Shows a titled, closable list of strings as a dialog and reports the tapped row, tagged with the
 * fragment's tag. The report goes to a listener set with setOnItemClickListener or, when none is
 * set, out as an event on the shared bus. Title, items and the highlighted index travel in the
 * arguments Bundle and are read back in onCreateView. The adapter reads checkedIndex from the
 * fragment to mark that row activated. After the dialog shows, its window is capped at 70% of the
 * screen height when the inflated view is taller.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.util.BusProvider;

import java.util.ArrayList;
import java.util.List;

public class ItemsDialogFragment extends DialogFragment {

	/**
	 * Matches no row, since positions start at 0, so no item is activated.
	 */
	public static final int INVALID_CHECKED_INDEX = -1;
	
	public static final String ARG_TITLE = "com.naver.glink.ARG_TITLE";
	public static final String ARG_ITEMS = "com.naver.glink.ARG_ITEMS";
	public static final String ARG_CHECKED_INDEX = "com.naver.glink.ARG_CHECKED_INDEX";

	public static final String MENU_DIALOG_TAG = "MENU_DIALOG_TAG";
	public static final String SEARCH_MENU_DIALOG_TAG = "SEARCH_MENU_DIALOG_TAG";

	/**
	 * Carries the tag the fragment was shown with (for example MENU_DIALOG_TAG), the row position
	 * and the row's text, so subscribers can tell which dialog the event came from.
	 */
	public static class ItemClickedEvent extends BaseModel {
		public final String tag;
		public final int which;
        public final String item;

        ItemClickedEvent(String tag, int which, String item) {
			this.tag = tag;
			this.which = which;
            this.item = item;
		}
	}

    public interface OnItemClickListener {
        void onItemClick(ItemClickedEvent itemClickedEvent);
    }

	class ItemsAdapter extends ArrayAdapter<String> {

		public ItemsAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createItemView(position, convertView, parent);
		}

	    private View createItemView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_each, parent, false);
			}
			
			TextView nameView = (TextView) convertView.findViewById(R.id.name);
			nameView.setText(getItem(position));

			// Set both ways because convertView may be a recycled row that was activated before.
			if (ItemsDialogFragment.this.checkedIndex == position) {
				convertView.setActivated(true);
			} else {
				convertView.setActivated(false);
			}

	    		return convertView;
	    	}
	    
	}

	public static ItemsDialogFragment newInstance(String title, List<String> items) {
		return newInstance(title, items, INVALID_CHECKED_INDEX);
	}

	public static ItemsDialogFragment newInstance(String title, List<String> items, int checkedIndex) {
		ItemsDialogFragment fragment = new ItemsDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		// Copied into an ArrayList because putStringArrayList takes an ArrayList<String>.
		args.putStringArrayList(ARG_ITEMS, new ArrayList<String>(items));
		args.putInt(ARG_CHECKED_INDEX, checkedIndex);
		fragment.setArguments(args);
		return fragment;
	}
	
	private int checkedIndex;
	private View dialogView;
    private OnItemClickListener onItemClickListener;

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause unregisters, so the bus delivers nothing to a
		// paused dialog.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content view is set, which happens after
        // onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Display display = ItemsDialogFragment.this.getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Runs once the window is shown, so the view's laid-out height is known. On a
                // 1080x1920 portrait screen, width is 864 and maxHeight is 1344, so a 1500-pixel
                // view is set to 864x1344 while a shorter one keeps its natural size.
                int width = (int) (GlinkSdk.isLandscape() ? size.x * 0.5 : size.x * 0.8);
                int maxHeight = (int) (GlinkSdk.isLandscape() ? size.y * 0.7 : size.y * 0.7);

                // Null after onDestroyView, in which case no resize is attempted.
                if (dialogView != null) {
                    int height = dialogView.getHeight();
                    if (height > maxHeight) {
                        getDialog().getWindow().setLayout(width, maxHeight);
                    }
                }
            }
        });
        return dialog;
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String tag = getTag();
		final String title = getArguments().getString(ARG_TITLE);
		final List<String> items = getArguments().getStringArrayList(ARG_ITEMS);
		// The adapter reads this field on every getView, so it must be set before the list gets
		// its adapter.
		this.checkedIndex = getArguments().getInt(ARG_CHECKED_INDEX);

		final ItemsAdapter adapter = new ItemsAdapter(getActivity());
		adapter.addAll(items);

		this.dialogView = inflater.inflate(R.layout.item_dialog_title, container, false);

		TextView titleView = (TextView) this.dialogView.findViewById(R.id.title);
		titleView.setText(title);

		this.dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ListView listView = (ListView) this.dialogView.findViewById(R.id.item_dialog_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                final ItemClickedEvent event = new ItemClickedEvent(tag, which, adapter.getItem(which));
                // Exactly one receiver gets the event: the direct listener if one is set,
                // otherwise the bus.
                if (onItemClickListener == null) {
                    BusProvider.getInstance().post(event);
                } else {
                    onItemClickListener.onItemClick(event);
                }

                // The dialog closes after any selection, including a tap on the already-checked
                // row.
                dismiss();
            }
		});

		return this.dialogView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped so the fragment holds no detached view, and onShow then skips resizing.
		this.dialogView = null;
	}

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
