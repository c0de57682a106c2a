package com.miraro.chatbot.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * In a full-screen window adjustResize does not shrink the content for the soft keyboard. This
 * sizes the content view to the visible part of the window whenever the layout changes.
 */
public class AndroidBug5497Workaround {
    private static final Map<View, Boolean> assisted = new WeakHashMap<View, Boolean>();

    private final View child;
    private int usableHeightPrevious;

    /** Installs once per activity; later calls do nothing. */
    public static void assistActivity(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        View child = content.getChildAt(0);
        if (child != null && assisted.put(child, Boolean.TRUE) == null) {
            new AndroidBug5497Workaround(child);
        }
    }

    private AndroidBug5497Workaround(View child) {
        this.child = child;
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChild();
            }
        });
    }

    private void possiblyResizeChild() {
        Rect r = new Rect();
        child.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        if (usableHeightNow == usableHeightPrevious || usableHeightNow <= 0) {
            return;
        }
        int fullHeight = child.getRootView().getHeight();
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // a difference over a quarter of the screen is the keyboard
        params.height = fullHeight - usableHeightNow > fullHeight / 4 ? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
        child.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }
}
