/*
 * Shows one trash target near the top centre of the activity window through WindowManager, and
 * answers whether a screen point falls on it. show() inflates and adds it once; close() removes it
 * and clears the static instance, and onDetachedFromWindow also clears the instance unless a newer
 * one has replaced it. isInside tests a point against the trash button's on-screen bounds, widened
 * on each side by hitSlop, which is half the widget size. setBackgroundVisibility toggles the
 * background view, which starts invisible.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.R;

class WidgetTrashLayout extends RelativeLayout {

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View trashButton;
    private View background;
    /**
     * Shared by all instances and set in addToWindow; it stays 0 until the first add reaches that
     * line.
     */
    private static int hitSlop;

    private static volatile WidgetTrashLayout instance;

    private Point screenSize;

    public WidgetTrashLayout(Context context) {
        super(context);
    }

    public WidgetTrashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetTrashLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WidgetTrashLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 플로팅뷰를 WindowManager에 올린다.
     */
    public static void show(Activity activity) {

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // A second show() while one is present does nothing.
        if (instance != null) return;

        instance = (WidgetTrashLayout) layoutInflater.inflate(R.layout.widget_trash_layout, null);
        // On failure, addToWindow clears the instance itself.
        instance.addToWindow(activity);
    }

    public static void close() {
        if (WidgetTrashLayout.instance != null) {
            try {
                // Unlike the floating button, this uses the non-immediate removeView, so
                // detachment may happen later; onDetachedFromWindow's identity check covers that.
                instance.windowManager.removeView(instance);
                WidgetTrashLayout.instance = null;

            } catch (Exception e) {
                Log.e("glink", "[error] closeFlotingView. " + e.getMessage());
                WidgetTrashLayout.instance = null;
            }
        }
    }

    public static boolean isInside(int x, int y) {
        if (instance == null) return false;

        int positions[] = new int[2];
        instance.trashButton.getLocationOnScreen(positions);
        // The bounds are inclusive. For example, a 168 px button at 456,60 with hitSlop 84 accepts
        // x from 372 to 708 and y from -24 to 312.
        return x >= positions[0] - hitSlop && x <= positions[0] + instance.trashButton.getWidth() + hitSlop
                && y >= positions[1] - hitSlop && y <= positions[1] + instance.trashButton.getHeight() + hitSlop;
    }

    public static boolean isShowing() {
        return instance != null;
    }

    /**
     * 휴지통을 보이거나 감춘다.
     */
    public static void setBackgroundVisibility(int visibility) {
        // Does nothing when no trash view is showing.
        if (instance != null) instance.background.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the singleton after detach so show() can add a new overlay, unless show() has
        // already put a new one in its place.
        if (instance == this) instance = null;
    }

    private void addToWindow(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        try {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Centres the widget horizontally; for example, 1080 / 2 - 168 / 2 = 456.
            layoutParams.x = screenSize.x / 2 - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal) / 2;
            layoutParams.y = getResources().getDimensionPixelSize(R.dimen.glink_trash_top_margine);

            layoutParams.format = PixelFormat.TRANSLUCENT;
            // The sub-panel type layers the trash above its parent application window.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    ;

            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(WidgetTrashLayout.this, layoutParams);

            // The child views are looked up only after the view has been added to the window.
            trashButton = findViewById(R.id.btn_trash);
            background = findViewById(R.id.trash_background);
            // The background starts hidden and is shown only through setBackgroundVisibility.
            background.setVisibility(View.INVISIBLE);
            // The touch margin is half the widget size, added on every side of the button in
            // isInside.
            hitSlop = getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal) / 2;

        } catch (Exception e) {
            Log.e("glink", "[error] addToWindow. " + e.getMessage());
            WidgetTrashLayout.instance = null;
        }
    }
}
