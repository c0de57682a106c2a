package com.naver.glink.android.sdk.ui.base;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.ui.VideoPlayActivity;
import com.naver.glink.android.sdk.util.BusProvider;

/**
 * Base of the SDK screens. The fragment is on the bus while resumed, so subclasses only declare
 * their @Subscribe methods. A failed load shows its message in the layout's R.id.message view.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * (Re)loads the content.
     */
    public void loadData() {
    }

    public void onRequestSuccess() {
        showMessage(getView(), null);
    }

    /**
     * The response is null after a VolleyError.
     */
    public void onRequestFailure(Response response) {
        showMessage(getView(), errorMessage(getActivity(), response));
    }

    public void postEvent(Object event) {
        BusProvider.getInstance().post(event);
    }

    public void hideKeyboard() {
        KeyboardUtil.hideKeyboard(getActivity(), getView());
    }

    public void startVideo(String url) {
        Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
        intent.putExtra(VideoPlayActivity.ARG_VIDEO_URL, url);
        startActivity(intent);
    }

    /**
     * The server's message, or the network error text when there is none.
     */
    static String errorMessage(Context context, Response response) {
        return response != null && response.hasErrorMessage() ? response.getError().errorMessage : context.getString(R.string.network_error);
    }

    /**
     * Shows the text in the root's R.id.message view; null hides it.
     */
    static void showMessage(View root, String text) {
        TextView messageView = root == null ? null : (TextView) root.findViewById(R.id.message);
        if (messageView != null) {
            messageView.setText(text);
            messageView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }
}
