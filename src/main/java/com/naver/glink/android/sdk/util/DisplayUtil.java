package com.naver.glink.android.sdk.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.GlinkSdk;

import java.util.List;

/**
 * Pixel sizes from dp, and layout params changes. The two-value forms take the landscape value
 * first, the portrait value second, as the callers' own "landscape ? a : b" choices do.
 */
public class DisplayUtil {

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The landscape or portrait dp value, by the SDK's current layout, in pixels. */
    public static int dpToPxByOrientation(float landscapeDp, float portraitDp) {
        return dpToPx(GlinkSdk.isLandscape() ? landscapeDp : portraitDp);
    }

    /** Margins in pixels; the view's layout params must be MarginLayoutParams. */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /** Adds RelativeLayout rules (verbs such as ALIGN_PARENT_TOP) to a view in a RelativeLayout. */
    public static void addRules(View view, List<Integer> verbs) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        for (Integer verb : verbs) {
            params.addRule(verb);
        }
        view.setLayoutParams(params);
    }
}
