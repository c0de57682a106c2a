/*
 * Shows one home banner as a full-size page. createView inflates the layout and stores the image,
 * video icon and gradient views, and bindBanner fills them from a HomeBanner. The image is loaded
 * with Glide and center-cropped, and the icon and gradient appear only for video banners. A small
 * click posts a BannerClickEvent with the bound banner to the bus. createView must run before
 * bindBanner, because bindBanner uses the views it stores.
 */
package com.naver.glink.android.sdk.ui.home;

import com.naver.glink.android.sdk.R;

public class HomeBannerFullView extends AbsHomeBanner {

	private android.view.View rootView;

	private android.widget.ImageView imageView;

	private android.view.View movieIcon;

	private android.widget.ImageView movieGradient;

	public HomeBannerFullView(android.content.Context context) {
		super(context);
	}

	public HomeBannerFullView(android.content.Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeBannerFullView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected android.view.View createView(android.view.LayoutInflater inflater, android.content.Context context) {
		rootView = inflater.inflate(R.layout.fragment_main_banner, this, false);
		imageView = (android.widget.ImageView) rootView.findViewById(R.id.image_view);
		movieIcon = rootView.findViewById(R.id.movie_icon);
		// Only the last two margins are set, each from a pair of dp values that DisplayUtil picks
		// between by orientation. This happens once, when the view is created.
		com.naver.glink.android.sdk.util.DisplayUtil.setMargins(movieIcon, 0, 0, com.naver.glink.android.sdk.util.DisplayUtil.dpToPxByOrientation(16.0f, 18.0f), com.naver.glink.android.sdk.util.DisplayUtil.dpToPxByOrientation(16.0f, 44.0f));
		movieGradient = (android.widget.ImageView) rootView.findViewById(R.id.movie_gradient);
		return rootView;
	}

	@Override
	protected void bindBanner(final com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner, android.content.Context context) {
		com.bumptech.glide.Glide.with(context).load(android.net.Uri.parse(banner.imageUrl)).centerCrop().into(imageView);
		movieIcon.setVisibility((banner.isMovie()) ? android.view.View.VISIBLE : android.view.View.GONE);
		movieGradient.setVisibility((banner.isMovie()) ? android.view.View.VISIBLE : android.view.View.GONE);
		com.naver.glink.android.sdk.GlinkSdk.getSession().resizeView(movieIcon, 42, 42);
		// The listener keeps this call's banner, so it is set again on every bind.
		setSmallClickListener(new com.naver.glink.android.sdk.ui.widget.SmallTouchView.SmallTouchListener() {
			@Override
			public void onSmallClick() {
				com.naver.glink.android.sdk.util.BusProvider.getInstance().post(new BannerClickEvent(banner));
			}
		});
	}

}
