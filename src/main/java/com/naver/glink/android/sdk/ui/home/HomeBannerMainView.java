/*
 * Shows the main home banner as a tile, used both as a list row and as the separate landscape
 * banner in HomeFragment. createView inflates the layout, sets its height to the session's content
 * width and stores the child views. bindBanner then loads the image center-cropped, shows the
 * video icon and gradient only for video banners, and posts a BannerClickEvent on a small click.
 * bindBanner needs the views that createView stores.
 */
package com.naver.glink.android.sdk.ui.home;

import com.naver.glink.android.sdk.R;

public class HomeBannerMainView extends AbsHomeBanner {

	private android.view.View rootView;

	private android.widget.ImageView imageView;

	private android.view.View movieIcon;

	private android.view.View movieGradient;

	public HomeBannerMainView(android.content.Context context) {
		super(context);
	}

	public HomeBannerMainView(android.content.Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeBannerMainView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected android.view.View createView(android.view.LayoutInflater inflater, android.content.Context context) {
		rootView = inflater.inflate(R.layout.item_home_main_banner, this, false);
		// The height is set to the content width in pixels, so a content width of 720 gives a
		// 720-pixel-tall banner.
		rootView.getLayoutParams().height = com.naver.glink.android.sdk.GlinkSdk.getSession().contentWidth;
		movieIcon = rootView.findViewById(R.id.movie_icon);
		movieGradient = rootView.findViewById(R.id.movie_gradient);
		imageView = (android.widget.ImageView) rootView.findViewById(R.id.main_banner_image);
		return rootView;
	}

	@Override
	protected void bindBanner(final com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner, android.content.Context context) {
		movieIcon.setVisibility((banner.isMovie()) ? android.view.View.VISIBLE : android.view.View.GONE);
		// Unlike the full view, the icon margins are recomputed on each bind rather than once at
		// creation.
		com.naver.glink.android.sdk.util.DisplayUtil.setMargins(movieIcon, 0, 0, com.naver.glink.android.sdk.util.DisplayUtil.dpToPxByOrientation(6.0f, 18.0f), com.naver.glink.android.sdk.util.DisplayUtil.dpToPxByOrientation(6.0f, 18.0f));
		movieGradient.setVisibility((banner.isMovie()) ? android.view.View.VISIBLE : android.view.View.GONE);
		com.naver.glink.android.sdk.GlinkSdk.getSession().resizeView(movieIcon, 42, 42);
		com.bumptech.glide.Glide.with(context).load(banner.imageUrl).centerCrop().into(imageView);
		setSmallClickListener(new com.naver.glink.android.sdk.ui.widget.SmallTouchView.SmallTouchListener() {
			@Override
			public void onSmallClick() {
				com.naver.glink.android.sdk.util.BusProvider.getInstance().post(new BannerClickEvent(banner));
			}
		});
	}

}
