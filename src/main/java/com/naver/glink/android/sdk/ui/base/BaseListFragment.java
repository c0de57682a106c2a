package com.naver.glink.android.sdk.ui.base;

import android.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.util.BusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * List screen base. The layout holds @android:id/list and an @android:id/empty view with
 * R.id.empty_image and R.id.empty_message; messages that replace the list go to R.id.message.
 * Like BaseFragment, the fragment is on the bus while resumed.
 */
public abstract class BaseListFragment extends ListFragment {
    private final List<Runnable> onResumed = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        List<Runnable> pending = new ArrayList<>(onResumed);
        onResumed.clear();
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * (Re)loads the list.
     */
    public void reload() {
    }

    /**
     * The response is null after a VolleyError.
     */
    public void showError(Response response) {
        showMessage(BaseFragment.errorMessage(getActivity(), response));
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    private void showMessage(String text) {
        getListView().setVisibility(View.GONE);
        getListView().getEmptyView().setVisibility(View.GONE);
        BaseFragment.showMessage(getView(), text);
    }

    public void hideMessage() {
        BaseFragment.showMessage(getView(), null);
    }

    /**
     * Sets the picture and text of the empty view; its visibility stays with the caller.
     */
    public void showEmptyMessage(int drawableRes, int stringRes) {
        View emptyView = getListView().getEmptyView();
        ((ImageView) emptyView.findViewById(R.id.empty_image)).setImageResource(drawableRes);
        ((TextView) emptyView.findViewById(R.id.empty_message)).setText(stringRes);
    }

    /**
     * The frame that holds the list and its empty view; the list itself shows one or the other.
     */
    public View getEmptyContainer() {
        return (View) getListView().getEmptyView().getParent();
    }

    public void postEvent(Object event) {
        BusProvider.getInstance().post(event);
    }

    public void hideKeyboard() {
        KeyboardUtil.hideKeyboard(getActivity(), getView());
    }

    /**
     * Hides the keyboard of a field and takes the focus off it; a null field does nothing.
     */
    public void hideKeyboardFrom(View view) {
        KeyboardUtil.hideKeyboard(getActivity(), view);
    }

    /**
     * Runs now while resumed, otherwise on the next onResume (e.g. a dialog from onActivityResult).
     */
    public void runOnResumed(Runnable runnable) {
        if (isResumed()) {
            runnable.run();
        } else {
            onResumed.add(runnable);
        }
    }
}
