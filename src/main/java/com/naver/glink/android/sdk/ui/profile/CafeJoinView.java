/*
 * Presents a cafe join form: a nickname field with a live byte counter and a clear button, an
 * optional terms-agreement row, an optional game user row, and a join button. initView inflates
 * and wires the widgets once from every constructor. Each user action is forwarded to the single
 * CafeJoinListener set through setCafeJoinListener, and actions are ignored while none is set. The
 * host drives the rest from server responses: updateJoinState decides what is shown,
 * updateGameUser fills the game user row, and setValidCheckMessage shows a check result and gates
 * the join button.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.base.KeyboardUtil;
import com.naver.glink.android.sdk.util.MaxLengthFilter;
import com.naver.glink.android.sdk.util.SdkPrefs;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.TextBuilder;

public class CafeJoinView extends RelativeLayout {

	private TextView validCheckText;
	private EditText nicknameInput;
	private TextView nicknameBytesText;
	private View nicknameDeleteButton;
	private Button joinButton;
	private ViewGroup agreeLayout;
	private CheckBox agreeCheckBox;
	private View gameUserLayout;
	private TextView gameUserIdText;
	private TextView gameUserFieldNameText;

	/**
	 * Shown only by updateJoinState, when the member still has to join or agree to the terms.
	 */
	private View divider;

	public CafeJoinView(Context context) {
		super(context);
		initView(context);
	}

	public CafeJoinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CafeJoinView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CafeJoinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	/**
	 * Inflating with this view as the root attaches the layout to it and returns this view, so
	 * every lookup below searches the inflated children.
	 */
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.item_profile_nickname, this);

		nicknameBytesText = (TextView) rootView.findViewById(R.id.nickname_bytes);
		validCheckText = (TextView) rootView.findViewById(R.id.valid_check_text);
		divider = rootView.findViewById(R.id.divider);

		nicknameInput = (EditText) rootView.findViewById(R.id.nickname);
		// The filter gets the byte limit from NicknameValidator, while the counter text below
		// writes the limit 20 as a literal, so changing one means changing the other.
		nicknameInput.setFilters(new InputFilter[] { new MaxLengthFilter(NicknameValidator.MAX_NICKNAME_BYTES) });
		// The watcher reads nicknameDeleteButton, which is looked up further down; this works
		// because onTextChanged only fires on later edits, so any setText moved above that lookup
		// would reach a null field.
		nicknameInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				nicknameBytesText.setText("(" + MaxLengthFilter.byteLength(s.toString()) + "/20 byte)");
				nicknameDeleteButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);

				if (cafeJoinListener != null) {
					cafeJoinListener.onNicknameChanged(s, start, before, count);
				}
			}
		});
		nicknameDeleteButton = rootView.findViewById(R.id.nickname_deletion);
		nicknameDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the text fires the watcher, which resets the counter, hides this button
				// and reports the change to the listener.
				nicknameInput.setText(null);
			}
		});
		gameUserLayout = rootView.findViewById(R.id.game_user_layout);
		// Stays hidden until updateGameUser finds a game user id to show.
		gameUserLayout.setVisibility(View.GONE);
		gameUserFieldNameText = (TextView) rootView.findViewById(R.id.game_user_field_name);
		gameUserIdText = (TextView) rootView.findViewById(R.id.game_user_id);

		agreeLayout = (ViewGroup) rootView.findViewById(R.id.agree_layout);
		agreeCheckBox = (CheckBox) rootView.findViewById(R.id.agree_check);
		GlinkSdk.getSession().applyAgreeStyle(agreeCheckBox, 20, 20);
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (cafeJoinListener != null) {
					cafeJoinListener.onAgreeChecked(compoundButton, isChecked);
				}
			}
		});
		TextView agreeText = (TextView)rootView.findViewById(R.id.agree_text);
		agreeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cafeJoinListener != null) {
					cafeJoinListener.onAgreeTextClick(view);
				}
			}
		});

		joinButton = (Button) rootView.findViewById(R.id.join);
		joinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cafeJoinListener != null) {
					cafeJoinListener.onJoinClick(view, nicknameInput.getText().toString());
				}
			}
		});
	}

	/**
	 * Shows the row when either a stored game user id or a memberResponse exists, and hides it
	 * only when both are missing. The id prefers the stored value and falls back to
	 * memberResponse.gameUserId; for example, with an empty stored id and a non-null response, the
	 * response's id is shown. The field name always comes from the stored prefs.
	 */
	public void updateGameUser(Responses.MemberResponse memberResponse, Activity activity) {
		SdkPrefs.GameUser gameUser = SdkPrefs.getGameUser(activity);
		if (TextUtils.isEmpty(gameUser.gameUserId) && memberResponse == null) {
			gameUserLayout.setVisibility(View.GONE);
		} else {
			gameUserLayout.setVisibility(View.VISIBLE);
			gameUserIdText.setText(TextUtils.isEmpty(gameUser.gameUserId) ? memberResponse.gameUserId : gameUser.gameUserId);
			gameUserFieldNameText.setText(gameUser.gameUserFieldName);
		}
	}

	public void hideKeyboard(Activity activity) {
		KeyboardUtil.hideKeyboard(activity, nicknameInput);
	}

	public boolean isNicknameFocused() {
		return nicknameInput.isFocused();
	}

	/**
	 * Both steps fire their listeners: clearing the text reports onNicknameChanged, and unchecking
	 * reports onAgreeChecked only if the box was checked.
	 */
	public void reset() {
		nicknameInput.setText("");
		agreeCheckBox.setChecked(false);
	}

	public View getJoinButton() {
		return joinButton;
	}

	public TextView getCheckTextView() {
		return validCheckText;
	}

	/**
	 * The color argument is a color resource id, resolved here. Join is enabled only when
	 * available is true and, while the agreement row is visible, the box is also checked; for
	 * example, available with the row visible and the box unchecked leaves join disabled. Checking
	 * the box later does not change the button here; it is re-evaluated only when this method is
	 * called again.
	 */
	public void setValidCheckMessage(String message, boolean available, int color) {
		TextBuilder tb = new TextBuilder();
		tb.appendColored(message, getResources().getColor(color));
		validCheckText.setText(tb.build());

		joinButton.setEnabled(available);
		if (agreeLayout.getVisibility() == View.VISIBLE) {
			joinButton.setEnabled(available && agreeCheckBox.isChecked());
		} else {
			joinButton.setEnabled(available);
		}
	}

	/**
	 * Everything is hidden first, so a null cafeResponse leaves the button, agreement row and
	 * divider hidden and returns false. When cafeResponse is non-null, memberResponse and its
	 * getError() are read without null checks, so callers must pass both.
	 */
	public boolean updateJoinState(Responses.MemberResponse memberResponse, Responses.CafeResponse cafeResponse) {
		boolean joinNeeded = false;

		joinButton.setVisibility(View.GONE);
		agreeLayout.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);

		if (cafeResponse != null) {
			joinButton.setVisibility(View.VISIBLE);
			// The agreement row appears only for the agree-terms error, but the divider and the
			// true result below follow either the agree-terms or the need-join error.
			agreeLayout.setVisibility(
				memberResponse.getError().isAgreeTermsError() ? View.VISIBLE : View.GONE);

			if (memberResponse.getError().isAgreeTermsError()) {
				divider.setVisibility(View.VISIBLE);
				joinNeeded = true;
			} else if (memberResponse.getError().isNeedJoinError()) {
				divider.setVisibility(View.VISIBLE);
				joinNeeded = true;
			}

			// Refreshes the counter and clear button from the current text, the same way the
			// watcher does on each edit.
			nicknameBytesText.setText("(" + MaxLengthFilter.byteLength(nicknameInput.getText().toString()) + "/20 byte)");
			nicknameDeleteButton.setVisibility(TextUtils.isEmpty(nicknameInput.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
		}

		return joinNeeded;
	}

	public void setCafeJoinListener(CafeJoinListener cafeJoinListener) {
		this.cafeJoinListener = cafeJoinListener;
	}

	/**
	 * Null until setCafeJoinListener is called; every forwarding listener in initView checks it
	 * first.
	 */
	private CafeJoinListener cafeJoinListener;

	/**
	 * onJoinClick receives the nickname text at the moment of the click, unvalidated.
	 */
	public interface CafeJoinListener {
		void onNicknameChanged(CharSequence s, int start, int before, int count);

		void onAgreeChecked(CompoundButton compoundButton, boolean isChecked);

		void onAgreeTextClick(View view);

		void onJoinClick(View view, String nickname);
	}
}
