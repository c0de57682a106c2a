/*
 * Shows an AlertDialog for changing the member's nickname, with live availability checks handed to
 * a NicknameValidator whose callbacks set the status text and the confirm button. onCreateDialog
 * builds the dialog and inflates its content. The platform then calls onCreateView, which wires
 * the input and clear button on that content. onStart sizes the window and attaches the confirm
 * handler once the dialog is shown and its buttons exist. Confirm sends the modify request; on
 * success the shared memberResponse is updated and the dialog closes, and onDismiss passes
 * memberResponse and whether a change was saved to the dismiss listener when one is set.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.MessageDialogFragment;
import com.naver.glink.android.sdk.ui.base.KeyboardUtil;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.MaxLengthFilter;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.TextBuilder;

/**
 * nickname을 설정하는 Dialog Fragment
 * 확인 버튼을 누를때에는 닉네임 변경 요청을 보낸다.
 * 그리고 dismiss listener를 통해 변경 결과를 전달한다.
 */
public class NicknameDialogFragment extends DialogFragment {

	private TextView validCheckText;

	private EditText nicknameInput;
	private Button positiveButton;
	private View nicknameDeleteButton;
	/**
	 * Set by newInstance rather than stored in the arguments; nicknameDialog dismisses at once
	 * when it is null, and onModified writes the saved nickname into it.
	 */
	private Responses.MemberResponse memberResponse;
	private boolean nicknameChanged;
	/**
	 * The text captured when confirm is pressed, copied into memberResponse only after the server
	 * accepts it.
	 */
	private String modifyingNickname;
	/**
	 * Inflated in nicknameDialog and read in onCreateView; cleared in onDestroyView so each new
	 * dialog inflates fresh content.
	 */
	private View dialogView;

	private OnNicknameDialogDismissListener dismissListener;
	private NicknameValidator validator;

	/**
	 * The arguments bundle stays empty; both values are assigned straight to the new instance's
	 * fields.
	 */
	public static NicknameDialogFragment newInstance(
		Responses.MemberResponse memberResponse, OnNicknameDialogDismissListener dismissListener) {
		Bundle bundle = new Bundle();
		NicknameDialogFragment fragment = new NicknameDialogFragment();

		fragment.setArguments(bundle);
		fragment.memberResponse = memberResponse;
		fragment.dismissListener = dismissListener;

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with onPause, so the fragment receives bus events only while
		// resumed.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return nicknameDialog();
	}

	@Override
	public void onStart() {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Reset for each start, so onDismissed reports a change only when a new nickname was saved
		// during this showing.
		nicknameChanged = false;

		// The positive button exists only once the dialog is shown, so sizing and the confirm
		// handler are set here. Replacing the button's click listener also bypasses the
		// AlertDialog's default dismiss-on-click, so the dialog stays open until onModified closes
		// it.
		getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Display initDisplay = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				initDisplay.getSize(size);
				int width = size.x;

				WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
				// For example, on a 1080 px wide display the width is 540 in landscape
				// and 918 otherwise.
				int initWidth = (int)(GlinkSdk.isLandscape() ? width * 0.5 : width * 0.85);
				// Only the width changes; the current height from the window attributes is kept.
				getDialog().getWindow().setLayout(initWidth, params.height);

				getPositiveButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						modifyingNickname = nicknameInput.getText().toString();
						validator.modifyNickname(modifyingNickname, memberResponse, getActivity());
						hideKeyboard(getActivity());
					}
				});
				// Confirm starts disabled and is enabled only by an availability result reporting
				// true.
				getPositiveButton().setEnabled(false);

				// The field still holds the member's own nickname, so this check answers locally
				// with the rule message and available false, without a network request.
				validator.checkNickname(memberResponse.nickname, false, memberResponse, getActivity());
			}
		});

		// DialogFragment shows the dialog in super.onStart, so the show listener must be in place
		// before this call.
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fresh validator is created for each view creation, and its callbacks refer to the
		// views found below.
		setupValidator();

		if (dialogView != null) {
			validCheckText = (TextView) dialogView.findViewById(R.id.valid_check_text);
			nicknameInput = (EditText) dialogView.findViewById(R.id.nickname);
			// The text is set before the watcher is added, so filling in the current nickname does
			// not start an availability request; the cursor is moved to the end only when there
			// was a nickname.
			nicknameInput.setText(memberResponse.nickname);
			if (memberResponse.nickname != null) {
				nicknameInput.setSelection(nicknameInput.getText().length());
			}
			nicknameInput.setFilters(new InputFilter[] { new MaxLengthFilter(NicknameValidator.MAX_NICKNAME_BYTES) });
			nicknameInput.addTextChangedListener(new SimpleTextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// 확인 버튼 활성화 설정
					validator.checkNickname(s.toString(), true, memberResponse, getActivity());
				}
			});

			nicknameDeleteButton = dialogView.findViewById(R.id.nickname_deletion);
			nicknameDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clearing fires the watcher, and the validator answers empty text with the
					// rule message and confirm disabled.
					nicknameInput.setText(null);
				}
			});
		}

		// DialogFragment does not override onCreateView, so this returns null and the dialog shows
		// only the content passed to setView.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void setupValidator() {
		validator = new NicknameValidator(new NicknameValidator.NicknameCheckListener() {
			@Override
			public void onCheckStarted() {
				// Confirm stays disabled while a delayed availability request is pending.
				getPositiveButton().setEnabled(false);
			}

			@Override
			public void onAvailabilityChecked(Responses.AvailableResponse availableResponse,
				String message, boolean available, int color) {
				// A check that ends after the dialog has gone has nothing left to show.
				if (!isAdded()) {
					return;
				}

				TextBuilder tb = new TextBuilder();
				tb.appendColored(message, getResources().getColor(color));
				validCheckText.setText(tb.build());

				getPositiveButton().setEnabled(available);
			}

			@Override
			public void onModified(Response response) {
				// memberResponse is updated in place with the nickname that was sent, so the dismiss
				// listener receives the new nickname. Re-checking it then shows the rule message and
				// disables confirm.
				memberResponse.nickname = modifyingNickname;
				nicknameChanged = true;
				// This check sends no request, as its comment above explains.
				validator.checkNickname(memberResponse.nickname, false, memberResponse, getActivity());

				Toast.makeText(getActivity(), getString(R.string.modify_complete_message), Toast.LENGTH_SHORT).show();
				// Dismissing runs onDismiss, which now reports changed as true.
				dismissAllowingStateLoss();
			}

			@Override
			public void onModifyFailed(Response response, VolleyError volleyError) {
				// The dialog stays open so the user can edit the nickname and confirm again.
				MessageDialogFragment.showMessage(getFragmentManager(), response.getError().errorMessage);
			}
		});
	}

	/**
	 * Returns null after dismissing when there is no member data. The positive button gets no
	 * listener here, because its click handler is attached in the show listener.
	 */
	private AlertDialog nicknameDialog() {
		if (memberResponse == null) {
			dismissAllowingStateLoss();
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		dialogView = getActivity().getLayoutInflater().inflate(
			R.layout.fragment_profile_nickname, null);

		builder.setPositiveButton(getResources().getText(R.string.confirm), null);
		builder.setNegativeButton(getResources().getText(R.string.cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Besides hiding the keyboard, the negative button keeps the default
					// AlertDialog behavior of dismissing, which reports changed as false unless a
					// save already happened.
					hideKeyboard(getActivity());
				}
			});

		builder.setTitle(null);
		builder.setView(dialogView);

		return builder.create();
	}

	/**
	 * The button is cached on first use; callers reach it only from the show listener or from
	 * check callbacks that come after the dialog is shown.
	 */
	private Button getPositiveButton() {
		if (positiveButton == null) {
			positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		}
		return positiveButton;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dialogView = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dismissListener != null) {
			// Runs on every dismissal, including cancel, so the listener gets changed false when
			// no save happened during this showing.
			dismissListener.onDismissed(memberResponse, nicknameChanged);
		}
		super.onDismiss(dialog);
	}

	public void hideKeyboard(Activity activity) {
		KeyboardUtil.hideKeyboard(activity, nicknameInput);
	}

	public interface OnNicknameDialogDismissListener {
		void onDismissed(Responses.MemberResponse memberResponse, boolean changed);
	}
}
