package com.naver.glink.android.sdk.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Glide targets for attachment thumbnails: a loaded thumbnail fills the view (centre crop), while
 * the error placeholder is shown at its own size in the middle.
 */
public class ThumbnailTargets {

    public static Target<GlideDrawable> of(ImageView view) {
        return new GlideDrawableImageViewTarget(view) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                getView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                super.onResourceReady(resource, animation);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                getView().setScaleType(ImageView.ScaleType.CENTER);
                super.onLoadFailed(e, errorDrawable);
            }
        };
    }
}
