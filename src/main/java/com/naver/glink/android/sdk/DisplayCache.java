package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.naver.glink.android.sdk.util.SdkPrefs;

/**
 * The display of one SDK session: screen, content and tab sizes in px, and the scale from design
 * units (dp) to px. Made when the SDK attaches and set up again with each root view.
 */
public class DisplayCache {

    /** Tab bar height in portrait, tab bar width in landscape (dp). */
    private static final int TAB_BAR_DP = 56;
    private static final int TAB_COUNT = 5;
    /** Alpha of the SDK view while transparency is switched on (Glink.setTransparentable). */
    private static final float TRANSPARENT_ALPHA = 0.8f;

    private static Point screenSize;

    /** True while the session shows a single screen on top (write, join) rather than the tabs. */
    public boolean active;
    public int screenWidth;
    /** Width of one content column: the screen width, or in landscape the square beside the tabs. */
    public int contentWidth;
    public int tabWidth;
    public int tabHeight;
    private float scale;

    public DisplayCache(Activity activity) {
        measure(activity.getResources(), sizeOf(activity));
    }

    private DisplayCache(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        measure(resources, new Point(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * A session from the system display, for use before the SDK is first attached.
     */
    public static DisplayCache getDefault() {
        return new DisplayCache(Resources.getSystem());
    }

    /**
     * The screen size of the latest session, or null when none was made yet.
     */
    public static Point getScreenSize() {
        return screenSize == null ? null : new Point(screenSize);
    }

    /**
     * Measures again for the activity (its orientation may have changed) and applies the
     * transparency setting to the SDK view.
     */
    public void setUpView(Activity activity, View rootView, boolean showAsTopLayer) {
        measure(activity.getResources(), sizeOf(activity));
        this.active = showAsTopLayer;
        rootView.setAlpha(SdkPrefs.isTransparent(activity) ? TRANSPARENT_ALPHA : 1f);
    }

    /**
     * Sizes the view to width x height design units.
     */
    public void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(0, 0);
        }
        lp.width = toPx(width);
        lp.height = toPx(height);
        view.setLayoutParams(lp);
    }

    /**
     * Sizes the agree box to width x height design units, its mark drawn to fill the box.
     */
    public void applyAgreeStyle(CheckBox checkBox, int width, int height) {
        checkBox.setButtonDrawable(null);
        checkBox.setBackgroundResource(R.drawable.gl_agree_check);
        resizeView(checkBox, width, height);
    }

    private int toPx(int dp) {
        return Math.round(dp * scale);
    }

    private static Point sizeOf(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    private void measure(Resources resources, Point size) {
        scale = resources.getDisplayMetrics().density;
        screenWidth = size.x;
        screenSize = new Point(size);
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabWidth = toPx(TAB_BAR_DP);
            tabHeight = size.y / TAB_COUNT;
            contentWidth = Math.min(screenWidth - tabWidth, size.y);
        } else {
            tabWidth = screenWidth / TAB_COUNT;
            tabHeight = toPx(TAB_BAR_DP);
            contentWidth = screenWidth;
        }
    }
}
