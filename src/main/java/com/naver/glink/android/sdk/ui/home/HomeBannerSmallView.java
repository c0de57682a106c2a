/*
 * Shows a small home banner as a list row. createView inflates the layout and fixes its height
 * from the content width. bindBanner loads the image with fitCenter, so the whole picture stays
 * visible, and posts a BannerClickEvent with the bound banner on a small click.
 */
package com.naver.glink.android.sdk.ui.home;

import com.naver.glink.android.sdk.R;

public class HomeBannerSmallView extends AbsHomeBanner {

	private android.view.View rootView;

	private android.widget.ImageView imageView;

	public HomeBannerSmallView(android.content.Context context) {
		super(context);
	}

	public HomeBannerSmallView(android.content.Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeBannerSmallView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected android.view.View createView(android.view.LayoutInflater inflater, android.content.Context context) {
		rootView = inflater.inflate(R.layout.item_home_banner, this, false);
		// keeps the 308:82 banner aspect ratio
		rootView.getLayoutParams().height = com.naver.glink.android.sdk.GlinkSdk.getSession().contentWidth * 82 / 308;
		imageView = (android.widget.ImageView) rootView.findViewById(R.id.image);
		return rootView;
	}

	@Override
	protected void bindBanner(final com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner, android.content.Context context) {
		com.bumptech.glide.Glide.with(context).load(banner.imageUrl).fitCenter().into(imageView);
		setSmallClickListener(new com.naver.glink.android.sdk.ui.widget.SmallTouchView.SmallTouchListener() {
			@Override
			public void onSmallClick() {
				com.naver.glink.android.sdk.util.BusProvider.getInstance().post(new BannerClickEvent(banner));
			}
		});
	}

}
