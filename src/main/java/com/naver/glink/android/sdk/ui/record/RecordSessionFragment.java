/*
 * Asks the user for screen-capture consent and passes the resulting RecordSession to a listener.
 * It uses its own request code, so its result is not confused with the consent request that
 * RecordController makes.
 */
package com.naver.glink.android.sdk.ui.record;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Headless fragment that asks for screen capture once and reports the session. It removes itself
 * afterwards, whether or not the user agreed.
 */
public class RecordSessionFragment extends Fragment {

	/**
	 * Differs from RecordController's code (7002), so the results of the two consent requests can
	 * be told apart.
	 */
	static final int REQUEST_SCREEN_CAPTURE = 7001;

	private RecordSessionListener listener;

	public static RecordSessionFragment newInstance() {
		return new RecordSessionFragment();
	}

	public void setListener(RecordSessionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks only on a fresh creation, so a fragment recreated from saved state does not open a
		// second consent screen.
		if (savedInstanceState == null) {
			startActivityForResult(RecordSession.createCaptureIntent(getActivity()), REQUEST_SCREEN_CAPTURE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SCREEN_CAPTURE) return;

		// The fragment is removed before the result is checked, so it goes away on a decline too.
		// commitAllowingStateLoss still works if the activity's state was already saved, where
		// commit would throw.
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		RecordSession session = RecordSession.fromResult(resultCode, data);
		// A decline, a result with no data, or a missing listener ends here without any callback.
		if (session != null && listener != null) {
			listener.onSessionReady(session);
		}
	}

	public interface RecordSessionListener {
		void onSessionReady(RecordSession session);
	}
}
