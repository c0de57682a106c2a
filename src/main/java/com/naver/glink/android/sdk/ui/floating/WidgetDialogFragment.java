/*
 * Shows a full-screen transparent dialog that slides a placeholder view from a given screen point
 * to an anchor at a screen edge, then opens a floating action menu there. create() keeps at most
 * one fragment through a static field and returns null while one exists; onDismiss clears that
 * field again. onCreateView measures the screen and makes a Handler. onViewCreated then binds item
 * clicks, hides or shows the video item and runs showMenu, which picks an open direction, an
 * anchor and a duration from the start point and the screen size. Item clicks go to the listener
 * set by setClickListener, and dismissal is reported through DismissCallback.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.github.clans.fab.AbsFloatingActionMenu;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SdkPrefs;

public class WidgetDialogFragment extends DialogFragment implements View.OnClickListener {

	private View contentView;
    /**
     * Times in milliseconds used by computeDuration: MIN_DURATION is the base, and MAX_DURATION is
     * added in proportion to how much of half the screen height the slide covers.
     */
    private static final int MIN_DURATION = 100;
    private static final int MAX_DURATION = 200;

    private DismissCallback dismissCallback;
    private View.OnClickListener clickListener;

    private Handler handler;
    private Point screenSize = new Point();

    /**
     * Set by create() and cleared in onDismiss, so a new fragment can only be created after the
     * previous one has been dismissed.
     */
    private static WidgetDialogFragment instance;

    /**
     * Returns a new fragment only when none exists, and null otherwise, so callers must check the
     * result. The "X" and "Y" arguments are the start point that showMenu reads back.
     */
    static WidgetDialogFragment create(int x, int y) {
        WidgetDialogFragment fragment = null;
        if (instance == null) {
            Bundle dialogArguments = new Bundle();
            instance = new WidgetDialogFragment();
            dialogArguments.putInt("X", x);
            dialogArguments.putInt("Y", y);
            instance.setArguments(dialogArguments);
            fragment = instance;
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog uses the fragment's own theme; MenuDialog only forwards to Dialog.
        Dialog dialog = new MenuDialog(getActivity(), getTheme());
        // A window feature must be requested before content is set, and onCreateDialog runs before
        // the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            final WindowManager.LayoutParams attrs = getDialog().getWindow().getAttributes();
            attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attrs.height = ViewGroup.LayoutParams.MATCH_PARENT;
            attrs.x = 0;
            // screenSize has already been filled by onCreateView, which runs before onStart.
            attrs.y = this.screenSize.y / 2;
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // A touch outside the window cancels the dialog, which ends in onDismiss like any
            // other dismissal.
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setWindowAnimations(R.style.widget_show_animation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The menu never survives the activity going to the background. The state-loss variant
        // avoids the exception a plain dismiss can throw once the state has already been saved.
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.widget_dialog, container, false);

        // Fills screenSize in pixels. onStart, getOpenDirection, computeAnchor and computeDuration
        // all read it, so it must be set before showMenu runs.
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        handler = new Handler();

        return contentView;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap on the transparent background, outside the menu items, closes the dialog.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WidgetDialogFragment.this.dismiss();
            }
        });

        // The order matters: the listeners and the video item's visibility are set before showMenu
        // starts the entry animation.
        bindClickListeners(contentView);
        updateVideoVisibility(contentView);
        showMenu(contentView);
    }

    @Override
    public void onClick(View v) {
        // Forwards clicks from the four menu items to the caller's listener; with no listener set,
        // a click does nothing.
        if (clickListener != null) clickListener.onClick(v);
    }

    private void bindClickListeners(View view) {
        if (view != null) {
        	view.findViewById(R.id.float_item_cafe).setOnClickListener(this);
        	view.findViewById(R.id.float_item_capture).setOnClickListener(this);
        	view.findViewById(R.id.float_item_video).setOnClickListener(this);
        	view.findViewById(R.id.float_item_write).setOnClickListener(this);
        }
    }

    private void updateVideoVisibility(View view) {
        // The video item appears only when the video-record preference is on and the device runs
        // Lollipop or later; otherwise it is removed from the layout with GONE.
        if (SdkPrefs.isUseVideoRecord(getActivity()) && GlinkSdk.isLollipopOrLater()) {
            view.findViewById(R.id.float_item_video).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.float_item_video).setVisibility(View.GONE);
        }
    }

	private void showMenu(final View root) {

    	final AbsFloatingActionMenu menu = (AbsFloatingActionMenu) root.findViewById(R.id.float_menu);
    	final View aniView = root.findViewById(R.id.ani_view);

        // The start point defaults to 0,0 when the arguments lack it.
        int startX = getArguments().getInt("X", 0);
        int startY = getArguments().getInt("Y", 0);

        int openDirection = getOpenDirection(startX, startY);

        Point point = pointAt(openDirection, startX, startY);

        Point anchor = computeAnchor(openDirection, startX, startY);
        // The duration depends only on vertical travel. With a screen height of 1920, a start y of
        // 1500 and an anchor y of 100, the gap is 140000 / 960 = 145, and the duration is 145 *
        // 200 / 100 + 100 = 390 ms.
        int duration = computeDuration(point.y, anchor.y);

        // The real menu stays hidden until the placeholder animation ends.
        menu.setVisibility(View.GONE);
        menu.setOnMenuToggleListener(new AbsFloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean isOpened) {
                // Opening is ignored; only the menu closing dismisses the dialog.
                if (isOpened) return;
                WidgetDialogFragment.this.dismiss();
            }
        });

        Configuration conf = getResources().getConfiguration();

        // In portrait, a start point on the right half of the screen sets open label 0 and aligns
        // the menu to the parent's right edge. The layout params are changed in place, and root is
        // invalidated below.
        if (startX > screenSize.x / 2 && conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            menu.setOpenLabel(0);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menu.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        menu.setOpenDirection(openDirection);

        root.invalidate();

        Animation animation = createTranslation(duration, point.x, point.y, anchor.x, anchor.y);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the placeholder arrives, it is swapped for the real menu. The open call is
                // posted 20 ms later on the handler so that it runs after the visibility change
                // has been applied.
                aniView.setVisibility(View.GONE);
                menu.setVisibility(View.VISIBLE);
                if (root != null) handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menu.open(true);
                    }
                }, 20);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The animation is started before the placeholder becomes visible, so it first appears at
        // its start offset.
        aniView.startAnimation(animation);
        aniView.setVisibility(View.VISIBLE);
    }

    /*
     * Open direction: 0 = up, 1 = down, 2 = right, 3 = left.
     */
    private int getOpenDirection(int startX, int startY) {
        // Direction 1 (down) is the default for any orientation that is neither portrait nor
        // landscape. For example, in portrait with a height of 1920, a start y of 1200 is above
        // 960, so the menu opens up (0).
        int openDirection = 1;

        Configuration conf = getResources().getConfiguration();

        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            openDirection = startY > screenSize.y / 2 ? 0 : 1;
        } else if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            openDirection = startX > screenSize.x / 2 ? 2 : 3;
        }

        return openDirection;
    }

    /**
     * The direction is ignored: the result is always the start point itself.
     */
    private Point pointAt(int openDirection, int startX, int startY) {
        Point point = new Point();
        point.x = startX;
        point.y = startY;
        return point;
    }

    /**
     * Puts the anchor one margin in from a screen edge. Up uses the bottom corner on the start
     * side, down uses the top corner, and right or left is centred vertically. For example, with a
     * width of 1080, a height of 1920, a button of 168, a margin of 24 and a start x of 800, up
     * gives 888,1728.
     */
    private Point computeAnchor(int openDirection, int startX, int startY) {

        int buttonSize = getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
        int buttonMargin = getResources().getDimensionPixelSize(R.dimen.glink_widget_padding);

        Point point = new Point();
        switch (openDirection) {

            case 0:
                if (startX > screenSize.x / 2) {
                    point.x = screenSize.x - buttonSize - buttonMargin;
                } else {
                    point.x = buttonMargin;
                }
                point.y = screenSize.y - buttonSize - buttonMargin;
                break;
            case 1:

                if (startX > screenSize.x / 2) {
                    point.x = screenSize.x - buttonSize - buttonMargin;
                } else {
                    point.x = buttonMargin;
                }
                point.y = buttonMargin;
                break;
            case 2:
                point.x = screenSize.x - buttonSize - buttonMargin;
                point.y = screenSize.y / 2 - buttonSize / 2;
                break;
            case 3:
                point.x = buttonMargin;
                point.y = screenSize.y / 2 - buttonSize / 2;
                break;
        }
        return point;
    }

    /**
     * Duration calculation.
     */
    private int computeDuration(int start, int end) {
        // gap is the travel as a whole-number percentage of half the screen height, using integer
        // division; the next line scales it to milliseconds.
        int gap = 100 * Math.abs(start - end) / (screenSize.y / 2);
        return (int) (gap * (MAX_DURATION * 100 / 100.0f) / 100 + MIN_DURATION);
    }

    /**
     * @param duration 1000 is one second.
     */
    private Animation createTranslation(long duration, int startX, int startY, int endX, int endY) {

        // The x pair and the y pair are passed in the order that TranslateAnimation expects
        // (fromX, toX, fromY, toY).
        TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);

        animation.setStartOffset(0);
        animation.setDuration(duration);

        // false means the set does not share an interpolator, so the child keeps its own.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);

        return animationSet;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback runs before the singleton is cleared and before the superclass handles the
        // dismissal.
        if (dismissCallback != null) dismissCallback.onDismissed();
        WidgetDialogFragment.instance = null;
        super.onDismiss(dialog);
    }

    void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private class MenuDialog extends Dialog {
        public MenuDialog(Context context) {
            super(context);
        }

        public MenuDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        protected MenuDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
        }
    }

    /**
     * Implemented by the owner to learn when the dialog has gone away for any reason.
     */
    interface DismissCallback {
        void onDismissed();
    }
}
