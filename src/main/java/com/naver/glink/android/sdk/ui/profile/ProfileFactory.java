/*
 * Fetches a member record once the view exists and switches the screen between the member layout
 * and the join form depending on how that request ends. Only the latest request is kept: a new
 * load cancels the previous one, and onFinally clears the field. The join form needs two results
 * that may arrive in either order, the member response from loadData and the cafe response posted
 * on the bus by CafeResponseLoader, so each arrival calls updateJoinState with the newest of both.
 * Typing and joining go through NicknameValidator, whose callbacks return here to disable the join
 * button, keep the check result and report the join outcome.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.AppSchemeLauncher;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CafeResponseLoader;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.ui.MessageDialogFragment;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.squareup.otto.Subscribe;

/**
 * The profile screen. A member sees the nickname and may rename it; a signed-in non-member (the
 * need-join or agree-terms error) sees the join form. Another member's profile is read-only.
 * In dialog mode the join result goes to the ProfileListener only, which takes over from there.
 */
public class ProfileFactory extends BaseFragment
		implements CafeJoinView.CafeJoinListener, NicknameValidator.NicknameCheckListener {

	/**
	 * The other-member keys are set only by the four-argument create. The one-argument factories
	 * leave them absent, so getBoolean yields false and the current user's own profile is loaded.
	 */
	private static final String ARG_DIALOG_MODE = "dialogMode";
	private static final String ARG_OTHER_MEMBER = "otherMember";
	private static final String ARG_MEMBER_KEY = "memberKey";
	private static final String ARG_IS_CUP = "isCup";

	private View memberLayout;
	private TextView nicknameText;
	private View nicknameModifyButton;
	private CafeJoinView cafeJoinView;

	private NicknameValidator validator;
	/**
	 * The request in flight, or null when none is running.
	 */
	private Request<Responses.MemberResponse> memberRequest;
	/**
	 * Also set from a need-join or agree-terms failure response, because the join form, the
	 * validator and the nickname dialog all read it.
	 */
	private Responses.MemberResponse memberResponse;
	/**
	 * Null until the first LoadedEvent arrives, and that event can itself carry null.
	 */
	private Responses.CafeResponse cafeResponse;
	private ProfileListener profileListener;

	// The last availability result, applied again when the agree box changes.
	private String checkMessage;
	private boolean available;
	private int checkColor;

	public static ProfileFactory newInstance(boolean dialogMode) {
		ProfileFactory fragment = new ProfileFactory();
		Bundle args = new Bundle();
		args.putBoolean(ARG_DIALOG_MODE, dialogMode);
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment create(boolean dialogMode) {
		return newInstance(dialogMode);
	}

	/**
	 * The member key and the cup flag are read only when otherMember is true.
	 */
	public static Fragment create(boolean dialogMode, boolean otherMember, String memberKey, boolean isCup) {
		ProfileFactory fragment = newInstance(dialogMode);
		fragment.getArguments().putBoolean(ARG_OTHER_MEMBER, otherMember);
		fragment.getArguments().putString(ARG_MEMBER_KEY, memberKey);
		fragment.getArguments().putBoolean(ARG_IS_CUP, isCup);
		return fragment;
	}

	public void setProfileListener(ProfileListener profileListener) {
		this.profileListener = profileListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		memberLayout = view.findViewById(R.id.profile_member_layout);
		nicknameText = (TextView) view.findViewById(R.id.profile_nickname);
		nicknameModifyButton = view.findViewById(R.id.profile_nickname_modify);
		nicknameModifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNicknameDialog();
			}
		});
		cafeJoinView = (CafeJoinView) view.findViewById(R.id.profile_join_view);
		cafeJoinView.setCafeJoinListener(this);
		validator = new NicknameValidator(this);
		// Runs last, because the request callbacks touch the views and the validator assigned
		// above.
		loadData();
	}

	private boolean isOtherMember() {
		return getArguments().getBoolean(ARG_OTHER_MEMBER);
	}

	@Override
	public void loadData() {
		// Cancelling stops a slower earlier response from overwriting the result of this load.
		if (memberRequest != null) {
			memberRequest.cancel();
		}
		if (isOtherMember()) {
			memberRequest = Requests.memberRequest(getArguments().getString(ARG_MEMBER_KEY), getArguments().getBoolean(ARG_IS_CUP));
		} else {
			memberRequest = Requests.memberRequest();
		}
		memberRequest.execute(getActivity(), new RequestListener<Responses.MemberResponse>() {
			@Override
			public void onSuccess(Responses.MemberResponse response) {
				onRequestSuccess();
				showMember(response);
			}

			@Override
			public void onFailure(Responses.MemberResponse response, VolleyError error) {
				// On the user's own profile, a need-join or agree-terms error is an expected state
				// rather than a failure: it clears the message and opens the join form. Viewing
				// another member, the same error falls through to onRequestFailure and shows the
				// server's text.
				if (!isOtherMember() && response != null && response.getError() != null
						&& (response.getError().isNeedJoinError() || response.getError().isAgreeTermsError())) {
					onRequestSuccess();
					showJoinForm(response);
				} else {
					onRequestFailure(response);
				}
			}

			@Override
			public void onFinally(Responses.MemberResponse response, VolleyError error) {
				// Clears the field so the next loadData has nothing to cancel.
				memberRequest = null;
			}
		});
	}

	private void showMember(Responses.MemberResponse response) {
		memberResponse = response;
		cafeJoinView.setVisibility(View.GONE);
		memberLayout.setVisibility(View.VISIBLE);
		nicknameText.setText(response.nickname);
		// Renaming is offered only on the user's own profile.
		nicknameModifyButton.setVisibility(isOtherMember() ? View.GONE : View.VISIBLE);
	}

	/**
	 * The join controls show once the community info is loaded.
	 */
	private void showJoinForm(Responses.MemberResponse response) {
		memberResponse = response;
		memberLayout.setVisibility(View.GONE);
		cafeJoinView.setVisibility(View.VISIBLE);
		cafeJoinView.updateGameUser(response, getActivity());
		// On the first show cafeResponse may still be null. The load below posts a LoadedEvent,
		// and onCafeLoaded then updates the join state again with the community info.
		cafeJoinView.updateJoinState(response, cafeResponse);
		CafeResponseLoader.load(getActivity());
	}

	@Subscribe
	public void onCafeLoaded(CafeResponseLoader.LoadedEvent event) {
		// Stored even while the form is hidden, so a later showJoinForm can use it.
		cafeResponse = event.cafeResponse;
		if (cafeJoinView != null && cafeJoinView.getVisibility() == View.VISIBLE) {
			cafeJoinView.updateJoinState(memberResponse, cafeResponse);
		}
	}

	private void showNicknameDialog() {
		NicknameDialogFragment.newInstance(memberResponse, new NicknameDialogFragment.OnNicknameDialogDismissListener() {
			@Override
			public void onDismissed(Responses.MemberResponse member, boolean changed) {
				// The shown nickname is set from the member the dialog returns.
				if (nicknameText != null) {
					nicknameText.setText(member.nickname);
				}
			}
		}).show(getFragmentManager(), NicknameDialogFragment.class.getName());
	}

	@Override
	public void onNicknameChanged(CharSequence s, int start, int before, int count) {
		// Every text change starts a new availability check for the whole typed nickname.
		validator.checkNickname(s.toString(), true, memberResponse, getActivity());
	}

	@Override
	public void onAgreeChecked(CompoundButton compoundButton, boolean isChecked) {
		// Before the first check finishes there is nothing cached, so nothing is re-applied.
		if (checkMessage != null) {
			cafeJoinView.setValidCheckMessage(checkMessage, available, checkColor);
		}
	}

	@Override
	public void onAgreeTextClick(View view) {
		MessageDialogFragment.showMessage(getFragmentManager(), getString(R.string.join_terms_message));
	}

	@Override
	public void onJoinClick(View view, String nickname) {
		cafeJoinView.hideKeyboard(getActivity());
		validator.joinCafe(nickname, memberResponse, getActivity());
	}

	@Override
	public void onCheckStarted() {
		// The join button stays disabled while a check runs.
		cafeJoinView.getJoinButton().setEnabled(false);
	}

	@Override
	public void onAvailabilityChecked(Responses.AvailableResponse availableResponse, String message, boolean available, int color) {
		this.checkMessage = message;
		this.available = available;
		this.checkColor = color;
		cafeJoinView.setValidCheckMessage(message, available, color);
	}

	/**
	 * The join succeeded; it may still wait for approval (isApply).
	 */
	@Override
	public void onModified(Response response) {
		// The cast means this callback expects only join results.
		Responses.JoinResponse joinResponse = (Responses.JoinResponse) response;
		// A join that still waits for approval does not report onJoined.
		if (!joinResponse.isApply) {
			AppSchemeLauncher.onJoined();
		}
		// The listener gets every join result, including pending ones, in both modes.
		if (profileListener != null) {
			profileListener.onJoinResult(joinResponse);
		}
		// Outside dialog mode the profile is reloaded, so an accepted member sees the member
		// layout instead of the join form. A pending join first shows a toast. In dialog mode
		// nothing more happens here.
		if (!getArguments().getBoolean(ARG_DIALOG_MODE)) {
			if (joinResponse.isApply) {
				Toast.makeText(getActivity(), R.string.waiting_join_apply_message, Toast.LENGTH_LONG).show();
			}
			loadData();
		}
	}

	@Override
	public void onModifyFailed(Response response, VolleyError volleyError) {
		MessageDialogFragment.showMessage(getFragmentManager(), response.getError().errorMessage);
	}

	/**
	 * Set through setProfileListener; without one, join results only drive the reload shown above.
	 */
	public interface ProfileListener {
		void onJoinResult(Responses.JoinResponse response);
	}
}
