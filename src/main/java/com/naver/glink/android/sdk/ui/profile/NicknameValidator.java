/*
 * Checks nickname availability against the server after a one-second debounce, and sends
 * nickname-change and cafe-join requests, reporting results through a single
 * NicknameCheckListener. At most one availability request is pending: each checkNickname call
 * cancels the previous one and keeps the new one in the request field. The delayed runnable and
 * its response both do nothing unless they still match that field. Empty input, or input equal to
 * the member's current nickname, is answered locally with the rule message and available false.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.util.SdkPrefs;

import java.util.HashMap;
import java.util.Map;

public class NicknameValidator {
	/**
	 * The byte limit that both nickname inputs pass to their MaxLengthFilter.
	 */
	static final int MAX_NICKNAME_BYTES = 20;

	/**
	 * Maps the server's messageCode to a message string; any unmapped code falls back to the
	 * not-available message in the success handler.
	 */
	private static final Map<Integer, Integer> MESSAGE_CODES = new HashMap<>();

	static {
		MESSAGE_CODES.put(200, R.string.available_nickname_message);
		MESSAGE_CODES.put(400, R.string.not_available_nickname_message);
		MESSAGE_CODES.put(401, R.string.already_exist_nickname_message);
		MESSAGE_CODES.put(402, R.string.exist_prohibit_word_nickname_message);
	}

	/**
	 * Created on the constructing thread's looper, so the debounced runnable runs on that thread.
	 */
	private Handler handler = new Handler();
	private Request<Responses.AvailableResponse> request;
	private NicknameCheckListener listener;

	public NicknameValidator(NicknameCheckListener listener) {
		this.listener = listener;
	}

	public void checkNickname(String text, boolean sendRequest, Responses.MemberResponse memberResponse, Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Cancelling first means a newer call always supersedes a pending check, even when the new
		// text needs no request.
		if (request != null) {
			request.cancel();
			request = null;
		}

		// For example, with member nickname "abc" and text "abc", this branch reports the rule
		// message in gray with available false.
		if (TextUtils.isEmpty(text) || (memberResponse != null && TextUtils.equals(memberResponse.nickname, text))) {
			if (listener != null) {
				listener.onAvailabilityChecked(null, activity.getString(R.string.nickname_rule_message), false, R.color.gray4);
			}
		} else {
			// With sendRequest false and new text, nothing is reported and no request is left
			// pending.
			if (sendRequest) {
				if (listener != null) {
					listener.onCheckStarted();
				}
				final Request<Responses.AvailableResponse> availableRequest = Requests.nicknameAvailableRequest(text);
				request = availableRequest;
				// 입력이 멈춘 뒤 마지막 요청만 실행한다.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// If another checkNickname call arrived during the one-second wait,
						// request no longer points here and this stale run is skipped.
						if (availableRequest != request) {
							return;
						}
						availableRequest.execute(activity, new RequestListener<Responses.AvailableResponse>() {
							@Override
							public void onSuccess(Responses.AvailableResponse availableResponse) {
								// A response to a replaced request is dropped, so only the latest
								// text's result reaches the listener.
								if (availableRequest != request) {
									return;
								}
								request = null;

								// For example, messageCode 401 gives the already-exists message,
								// and an unmapped code gives the not-available message.
								Integer messageId = MESSAGE_CODES.get(availableResponse.messageCode);
								if (messageId == null) {
									messageId = R.string.not_available_nickname_message;
								}

								String message = activity.getString(messageId);
								if (listener != null) {
									// The color follows only the available flag, blue when true
									// and red when false, whatever the message code was.
									listener.onAvailabilityChecked(availableResponse, message, availableResponse.available,
										availableResponse.available ? R.color.blue2 : R.color.red1);
								}
							}
						});
					}
				}, 1000);
			}
		}
	}

	/**
	 * Does nothing when memberResponse or activity is null, or when memberResponse carries an
	 * error. A failure reaches the listener only when the error response has a message; otherwise
	 * it produces no callback.
	 */
	public void modifyNickname(String nickname, Responses.MemberResponse memberResponse, Activity activity) {
		if (memberResponse == null || activity == null) {
			return;
		}
		if (memberResponse.getError() != null) {
			return;
		}

		Requests.membersRequest(memberResponse.memberId, nickname).execute(activity, new RequestListener<Response>(true) {
			@Override
			public void onSuccess(Response response) {
				listener.onModified(response);
			}

			@Override
			public void onFailure(Response errorResponse, VolleyError volleyError) {
				if (errorResponse != null && errorResponse.hasErrorMessage()) {
					listener.onModifyFailed(errorResponse, volleyError);
				}
			}
		});
	}

	/**
	 * Sends the join request only for the need-join or agree-terms error. Unlike modifyNickname,
	 * getError() is dereferenced here, so it must be non-null. Success is reported through
	 * onModified, and a failure is reported only when it is a general error.
	 */
	public void joinCafe(String nickname, Responses.MemberResponse memberResponse, Activity activity) {
		if (memberResponse == null || activity == null) {
			return;
		}

		if (memberResponse.getError().isNeedJoinError() || memberResponse.getError().isAgreeTermsError()) {
			// The game user id comes from the stored prefs, not from memberResponse.
			Requests.joinRequest(nickname, SdkPrefs.getGameUser(activity).gameUserId, true)
				.execute(activity, new RequestListener<Responses.JoinResponse>(true) {
					@Override
					public void onSuccess(Responses.JoinResponse response) {
						listener.onModified(response);
					}

					@Override
					public void onFailure(Responses.JoinResponse errorResponse, VolleyError volleyError) {
						if (errorResponse != null && errorResponse.getError().isGeneralError()) {
							listener.onModifyFailed(errorResponse, volleyError);
						}
					}
				});
		}
	}

	public interface NicknameCheckListener {
		void onCheckStarted();

		void onAvailabilityChecked(Responses.AvailableResponse availableResponse,
			String message, boolean available, int color);

		void onModified(Response response);

		void onModifyFailed(Response response, VolleyError volleyError);
	}
}
