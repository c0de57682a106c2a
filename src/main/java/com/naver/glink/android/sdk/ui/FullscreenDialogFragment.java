/*
 * Shows SDK content in a fullscreen dialog with a transparent background. The dialog window is set
 * up in onStart, the root view is inflated and handed to the session in onCreateView, and
 * onViewCreated either adds the content fragment to the child fragment manager or, after a
 * restore, finds it there again. The inner dialog's key listener handles the back key in order: it
 * first closes a web custom view shown through showCustomView, then pops the child back stack,
 * asking a writing fragment to confirm before it leaves. The dim amount is shared state:
 * showCustomView sets the window dim to zero, while onResume and hideCustomView put back the
 * stored value.
 */
package com.naver.glink.android.sdk.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.base.DialogHost;
import com.naver.glink.android.sdk.ui.write.WriteArticleFragment;
import com.naver.glink.android.sdk.util.BusProvider;

public class FullscreenDialogFragment extends DialogFragment {

    /**
     * Used as the window dim in onStart and as the starting value of dimAmount.
     */
    public static final float DIM_AMOUNT = 0.6f;
    private static final String ARG_SHOW_AS_TOP_LAYER = "com.naver.glink.ARG_SHOW_AS_TOP_LAYER";

    private View rootView;
    private Fragment contentFragment;
    private boolean showAsTopLayer;

    private FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * The last value given to setDimAmount, kept so that onResume and hideCustomView can apply it
     * again after showCustomView has set the window dim to zero.
     */
    private float dimAmount = DIM_AMOUNT;

    public static FullscreenDialogFragment newInstance(Fragment contentFragment, boolean showAsTopLayer) {
        Bundle args = new Bundle();
        // Kept in the arguments so the flag is still there after re-creation; onCreateView reads
        // it back and passes it to the session's setUpView.
        args.putBoolean(ARG_SHOW_AS_TOP_LAYER, showAsTopLayer);

        FullscreenDialogFragment fragment = new FullscreenDialogFragment();
        fragment.setArguments(args);
        // The content fragment lives only in this field. A re-created instance takes it back from
        // the child fragment manager, which restores it (onViewCreated).
        fragment.contentFragment = contentFragment;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FullscreenDialog dialog = new FullscreenDialog(getActivity(), getTheme());
        // A window feature has to be requested before content is set on the window, so it is done
        // here while the dialog is created and before DialogFragment attaches the view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point pointOfScreenSize = new Point();
            display.getSize(pointOfScreenSize);

            View touchLayout = rootView.findViewById(R.id.glink_touchi_layout);
            // Needs the rootView inflated in onCreateView, which runs before onStart. The touch
            // layout is one pixel shorter than the display; for example, a 1920 px high screen
            // gives 1919.
            touchLayout.getLayoutParams().height = pointOfScreenSize.y - 1;

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Full screen width; the height wraps the content, whose touch layout was sized just
            // above.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setDimAmount(DIM_AMOUNT);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The keyboard stays hidden when the dialog opens, and the window pans instead of
            // resizing when the keyboard appears.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            getDialog().setCanceledOnTouchOutside(false);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies the stored value again, 0.6 unless setDimAmount changed it.
        setDimAmount(dimAmount);

        // Paired with the unregister in onPause, so bus events reach this fragment only while it
        // is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.view_glink, container, false);
        showAsTopLayer = getArguments().getBoolean(ARG_SHOW_AS_TOP_LAYER);
        GlinkSdk.getSession().setUpView(getActivity(), rootView, showAsTopLayer);

        customViewContainer = (FrameLayout) rootView.findViewById(R.id.fullscreen_custom_content);

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // The child fragment manager has restored the screens; the top one in the content
            // container stands for the content.
            contentFragment = getChildFragmentManager().findFragmentById(R.id.glink_content);
        } else if (contentFragment != null) {
            DialogHost.addFragment(getActivity(), contentFragment, getChildFragmentManager());
        }
    }

    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        // Needs a live dialog. The value is also stored so it can be applied again later.
        getDialog().getWindow().setDimAmount(dimAmount);
    }

    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view is shown at a time; a second request is refused at once by telling
        // its callback the view is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
        } else {
            // Draw a nested SurfaceView on top so it stays visible.
            SurfaceView surfaceView = findSurfaceView((ViewGroup) view);
            if (surfaceView != null) {
                surfaceView.setZOrderOnTop(true);
            }

            view.setBackgroundResource(android.R.color.black);
            customViewContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);
            // The window has no dim while the custom view shows; the stored dimAmount stays
            // unchanged so hideCustomView can restore it.
            getDialog().getWindow().setDimAmount(0f);
        }
    }

    public void hideCustomView() {
        // Does nothing when no custom view is shown. The view is removed and the field cleared
        // before the callback runs.
        if (customView != null) {
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            getDialog().getWindow().setDimAmount(dimAmount);
        }
    }

    /**
     * Depth-first search that returns the first SurfaceView found, looking inside each nested
     * group before moving to the next child; returns null when there is none.
     */
    private SurfaceView findSurfaceView(ViewGroup viewGroup) {
        SurfaceView surfaceView = null;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                surfaceView = findSurfaceView((ViewGroup) view);
                if (surfaceView != null) {
                    return surfaceView;
                }
            }
            if (view instanceof SurfaceView) {
                return (SurfaceView) view;
            }
        }
        return surfaceView;
    }

    /**
     * All three constructors install the same back-key listener.
     */
    private class FullscreenDialog extends Dialog {
        public FullscreenDialog(Context context) {
            super(context);
            initKeyListener();
        }

        public FullscreenDialog(Context context, int theme) {
            super(context, theme);
            initKeyListener();
        }

        protected FullscreenDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            initKeyListener();
        }

        private void initKeyListener() {
            setOnKeyListener(new OnKeyListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // With no content fragment, the key is left to the dialog's default handling.
                    if (contentFragment == null || fragmentManager == null) {
                        return false;
                    }
                    // Acts only when the back key is released. With no custom view and an empty
                    // child back stack, the key also falls through to the dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (customView != null) {
                            hideCustomView();
                            return true;
                        } else if (fragmentManager.getBackStackEntryCount() > 0) {
                            handleBack(true);
                            return true;
                        }
                    }

                    return false;
                }
            });
        }

        /**
         * With needConfirmCancel set while the SDK reports writing, nothing is popped here;
         * confirmCancel gets a runnable that calls this method again with false. If no writing
         * fragment is found, nothing happens.
         */
        void handleBack(boolean needConfirmCancel) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                if (needConfirmCancel && GlinkSdk.isWriting(getActivity())) {
                    WriteArticleFragment writeFragment = GlinkSdk.findWritingFragment(getActivity());
                    if (writeFragment != null) {
                        writeFragment.confirmCancel(new Runnable() {
                            @Override
                            public void run() {
                                handleBack(false);
                            }
                        });
                    }
                } else {
                    // Pops back to and including the most recent entry that has the top entry's
                    // name.
                    fragmentManager.popBackStack(
                            fragmentManager.getBackStackEntryAt(
                                    fragmentManager.getBackStackEntryCount() - 1).getName(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    }
}
