/*
 * Shows a message in an AlertDialog with an optional positive and negative button and reports the
 * outcome to a ChainedClickListener. The static show helpers differ in the labels and listener
 * they pass. showMessage and showConfirm give only the confirm label, showMessage passes no
 * listener, and showWithListener adds cancel. Both buttons share one listener, and onDismiss
 * forwards the dismissal too, so a listener can hear a click followed by a dismissal; its notified
 * flag keeps onFinished to one call.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;

public class MessageDialogFragment extends DialogFragment {

	/**
	 * Listener that can wrap another one. Clicks and dismissals are forwarded to "next" before this
	 * listener acts, so the innermost listener in a chain runs first.
	 */
	public static abstract class ChainedClickListener implements DialogInterface.OnClickListener {

		private ChainedClickListener next;
		/**
		 * Set by the first click or dismissal that reaches this listener, so the later of the two
		 * does not report onFinished again.
		 */
		private boolean notified = false;
		
		public ChainedClickListener() {
		}

		public ChainedClickListener(ChainedClickListener next) {
			this.next = next;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (next != null) {
				next.onClick(dialog, which);
			}
			
			// Negative clicks skip onButtonClick but still count as finishing.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				onButtonClick(dialog, which);
			}
			
			if (!notified) {
				notified = true;
				onFinished(dialog);
			}
		}
		
		public void onButtonClick(DialogInterface dialog, int which) {
			// Not forwarded: onClick has already passed the click to "next", whose own onClick ran
			// its button action.
		}

		public void onDismissed(DialogInterface dialog) {
			if (next != null) {
				next.onDismissed(dialog);
			}
			
			if (!notified) {
				notified = true;
				onFinished(dialog);
			}
		}
		
		/**
		 * Subclasses that override this get one call per listener, after whichever of click or
		 * dismissal comes first.
		 */
		public void onFinished(DialogInterface dialog) {
			if (notified) {
				return;
			} else {
				if (next != null) {
					next.onFinished(dialog);
				}
				notified = true;
			}
		}
	}

	public static final String ARG_MESSAGE = "com.naver.glink.ARG_MESSAGE";
	public static final String ARG_POSITIVE_NAME = "com.naver.glink.ARG_POSITIVE_NAME";
	public static final String ARG_NEGATIVE_NAME = "com.naver.glink.ARG_NEGATIVE_NAME";

	private static String defaultConfirmText() {
		return GlinkSdk.getString(R.string.confirm);
	}

	private static String defaultCancelText() {
		return GlinkSdk.getString(R.string.cancel);
	}

	public static void showWithListener(FragmentManager fm, String message, ChainedClickListener listener) {
		MessageDialogFragment.showWithButtons(fm, message, defaultConfirmText(), defaultCancelText(), listener);
	}

	public static void showWithButtons(FragmentManager fm, String message, String positive, String negative, ChainedClickListener listener) {
		MessageDialogFragment f = MessageDialogFragment.newInstance(message, positive, negative);
		f.setListener(listener);
		f.show(fm, null);
	}

	public static void showMessage(FragmentManager fm, String message) {
		String positive = defaultConfirmText();
		// A null label makes onCreateDialog leave out that button, giving a single-button dialog.
		String negative = null;
		MessageDialogFragment.newInstance(message, positive, negative).show(fm, null);
	}

	public static void showConfirm(FragmentManager fm, String message, ChainedClickListener listener) {
		String positive = defaultConfirmText();
		String negative = null;
		MessageDialogFragment f = MessageDialogFragment.newInstance(message, positive, negative);
		f.setListener(listener);
		f.show(fm, null);
	}

	public static MessageDialogFragment newInstance(String message, String positiveName, String negativeName) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_POSITIVE_NAME, positiveName);
		args.putString(ARG_NEGATIVE_NAME, negativeName);
		fragment.setArguments(args);
		return fragment;
	}

	private ChainedClickListener listener;

	public void setListener(ChainedClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String message = this.getArguments().getString(ARG_MESSAGE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		builder.setMessage(message);

		String positive = getArguments().getString(ARG_POSITIVE_NAME);
		// A null or empty label means the button is not added.
		if (!TextUtils.isEmpty(positive)) {
			builder.setPositiveButton(positive, listener);
		}

		String negative = getArguments().getString(ARG_NEGATIVE_NAME);
		if (!TextUtils.isEmpty(negative)) {
			builder.setNegativeButton(negative, listener);
		}
		return builder.create();
	}

	@Override
	public void onStart() {
		// Set before super.onStart, which shows the dialog, so it never appears with the default
		// window background.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		super.onStart();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Also runs after a button click, since AlertDialog buttons dismiss the dialog; the
		// listener's notified flag prevents a second onFinished.
		if (listener != null) {
			listener.onDismissed(dialog);
		}
	}

}
