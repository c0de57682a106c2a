package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.widget.SmallTouchView;

/**
 * A home banner view: subclasses build their row or page once in createView and bind each banner
 * in bindBanner. A small click posts BannerClickEvent on the bus.
 */
public abstract class AbsHomeBanner extends SmallTouchView {

	public AbsHomeBanner(Context context) {
		super(context);
	}

	public AbsHomeBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbsHomeBanner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	protected abstract View createView(LayoutInflater inflater, Context context);

	protected abstract void bindBanner(Responses.HomeResponse.HomeBanner banner, Context context);

	public void inflateView(LayoutInflater inflater, Context context) {
		addView(createView(inflater, context));
	}

	public void setBanner(Responses.HomeResponse.HomeBanner banner, Context context) {
		bindBanner(banner, context);
	}

	public static class BannerClickEvent extends BaseModel {
		public final Responses.HomeResponse.HomeBanner banner;

		public BannerClickEvent(Responses.HomeResponse.HomeBanner banner) {
			this.banner = banner;
		}
	}
}
