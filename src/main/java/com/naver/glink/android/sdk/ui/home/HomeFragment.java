/*
 * Builds the home screen. Once the view exists it requests the home data, then shows either a
 * pager of full banners or a list of main and small banners, chosen by the response's layout code.
 * homeRequest holds the request in flight; it is cancelled before any new load and when the view
 * is destroyed, and cleared when the request finishes. homeResponse keeps the last result, which
 * the pager adapter reads each time it is asked about its pages. Banner views report clicks as
 * BannerClickEvent on the bus, and onBannerEvent turns each click into a video, an article or an
 * app scheme launch, depending on the banner's media type.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeFragment extends BaseFragment {

	private ViewGroup fullBannersLayout;

	private ViewGroup mainAndBannersLayout;

	private com.naver.glink.android.sdk.api.Responses.HomeResponse homeResponse;

	private com.naver.glink.android.sdk.api.request.Request<com.naver.glink.android.sdk.api.Responses.HomeResponse> homeRequest;

	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		// An empty Bundle is attached, so a fragment made here has arguments rather than null.
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fullBannersLayout = (ViewGroup) view.findViewById(R.id.full_banners_layout);
		mainAndBannersLayout = (ViewGroup) view.findViewById(R.id.main_and_banners_layout);
		// Loading starts only after both layout containers are found, because applyLayout toggles
		// them when the reply arrives.
		loadData();
	}

	@Override
	public void onDestroyView() {
		// A reply to a screen that is gone is dropped; onViewCreated loads again.
		if (homeRequest != null) {
			homeRequest.cancel();
			homeRequest = null;
		}
		super.onDestroyView();
	}

	@Override
	public void loadData() {
		// Cancels a load still in flight, so only one reply can reach applyLayout.
		if (homeRequest != null) {
			homeRequest.cancel();
			homeRequest = null;
		}

		requestHome();
	}

	private void requestHome() {
		homeRequest = com.naver.glink.android.sdk.api.request.Requests.homeRequest();
		homeRequest.execute(getActivity(), new com.naver.glink.android.sdk.api.listener.RequestListener() {
			@Override
			public void onFailure(Response response, VolleyError error) {
				handleHomeFailure((com.naver.glink.android.sdk.api.Responses.HomeResponse) response, error);
			}

			@Override
			public void onFinally(Response response, VolleyError error) {
				clearHomeRequest((com.naver.glink.android.sdk.api.Responses.HomeResponse) response, error);
			}

			@Override
			public void onSuccess(Response response) {
				handleHomeSuccess((com.naver.glink.android.sdk.api.Responses.HomeResponse) response);
			}

			// On success it first reports to the base class through onRequestSuccess, then applies
			// the layout.
			public void handleHomeSuccess(com.naver.glink.android.sdk.api.Responses.HomeResponse response) {
				HomeFragment.this.onRequestSuccess();
				applyLayout(response);
			}

			public void handleHomeFailure(com.naver.glink.android.sdk.api.Responses.HomeResponse response, VolleyError error) {
				HomeFragment.this.onRequestFailure(response);
			}

			// Called through onFinally, it drops the reference, so a later loadData or
			// onDestroyView has nothing left to cancel.
			public void clearHomeRequest(com.naver.glink.android.sdk.api.Responses.HomeResponse response, VolleyError error) {
				homeRequest = null;
			}
		});
	}

	private void applyLayout(com.naver.glink.android.sdk.api.Responses.HomeResponse response) {
		// Stored before the switch, because HomeBannerPagerAdapter and setupMainAndBanners read
		// homeResponse rather than the argument.
		homeResponse = response;
		switch (response.layout) {
		case 1:
		case 101:
			fullBannersLayout.setVisibility(View.VISIBLE);
			mainAndBannersLayout.setVisibility(View.GONE);
			setupFullBanners(fullBannersLayout);
			break;
		case 2:
		case 102:
		case 103:
			fullBannersLayout.setVisibility(View.GONE);
			mainAndBannersLayout.setVisibility(View.VISIBLE);
			setupMainAndBanners(mainAndBannersLayout);
			break;
		// Any other layout code changes nothing and leaves both containers as they were before
		// this reply.
		default:
			break;
		}
	}

	private void setupFullBanners(ViewGroup fullBannersLayout) {
		ViewPager pager = (ViewPager) fullBannersLayout.findViewById(R.id.pager);
		pager.setAdapter(new HomeBannerPagerAdapter());
		// The indicator is wired up only when there are two or more pages. With zero or one main
		// banner it is left untouched.
		if (pager.getAdapter().getCount() > 1) {
			com.naver.glink.android.sdk.ui.widget.viewpagerindicator.CirclePageIndicator indicator =
					(com.naver.glink.android.sdk.ui.widget.viewpagerindicator.CirclePageIndicator)
							fullBannersLayout.findViewById(R.id.indicator);
			com.naver.glink.android.sdk.util.DisplayUtil.setMargins(indicator, 0, 0, 0,
					com.naver.glink.android.sdk.util.DisplayUtil.dpToPxByOrientation(8.0f, 18.0f));
			indicator.setViewPager(pager);
		}
	}

	private void setupMainAndBanners(ViewGroup mainAndBannersLayout) {
		ListView listView = (ListView) mainAndBannersLayout.findViewById(R.id.list_view);
		BannerListAdapter adapter = new BannerListAdapter(getActivity());
		listView.setAdapter(adapter);
		View mainBanner = mainAndBannersLayout.findViewById(R.id.main_banner);
		// In landscape the first main banner is shown on its own and the list gets only the small
		// banners, so no other main banner is shown. For example, 2 mains and 5 smalls give one
		// separate banner plus 5 rows, while portrait gives 7 rows with the mains first.
		if (com.naver.glink.android.sdk.GlinkSdk.isLandscape()) {
			mainBanner.setVisibility(View.VISIBLE);
			addMainBanner(mainBanner, homeResponse.mains.get(0));
			adapter.setBanners(Collections.<com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner>emptyList(),
					homeResponse.banners);
		} else {
			mainBanner.setVisibility(View.GONE);
			adapter.setBanners(homeResponse.mains, homeResponse.banners);
		}
	}

	private void addMainBanner(View mainBanner, com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner homeBanner) {
		HomeBannerMainView mainBannerView = new HomeBannerMainView(getActivity());
		mainBannerView.inflateView(getActivity().getLayoutInflater(), getActivity());
		mainBannerView.setBanner(homeBanner, getActivity());
		// A reload replaces the banner that an earlier load added.
		((ViewGroup) mainBanner).removeAllViews();
		((ViewGroup) mainBanner).addView(mainBannerView);
	}

	@Subscribe
	public void onBannerEvent(AbsHomeBanner.BannerClickEvent e) {
		onBannerClicked(e.banner);
	}

	private void onBannerClicked(com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner) {
		// The null check is needed because a switch on a null String throws NullPointerException.
		// Type "I" does nothing on click.
		if (banner.mediaType != null) {
			switch (banner.mediaType) {
			case "I":
				break;
			case "M":
				playVideo(banner.videoId);
				break;
			case "A":
				com.naver.glink.android.sdk.ui.tabs.TabNavigator.showArticle(banner.articleId);
				break;
			case "S":
				com.naver.glink.android.sdk.AppSchemeLauncher.launch(banner.appScheme);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks for a play URL first and starts the video only if the reply reports success. No failure
	 * handler is given here, so a failed request changes nothing on screen.
	 */
	private void playVideo(String videoId) {
		com.naver.glink.android.sdk.api.request.Requests.playUrlRequest(videoId)
				.execute(getActivity(), new com.naver.glink.android.sdk.api.listener.RequestListener() {
					@Override
					public void onSuccess(Response response) {
						handlePlayUrlResponse((com.naver.glink.android.sdk.api.Responses.PlayUrlResponse) response);
					}

					public void handlePlayUrlResponse(com.naver.glink.android.sdk.api.Responses.PlayUrlResponse response) {
						if (response.success) {
							HomeFragment.this.startVideo(response.playUrl);
						}
					}
				});
	}

	/**
	 * Feeds the list with two kinds of row, main and small. Each item carries its type, and
	 * getView builds the matching banner view.
	 */
	private class BannerListAdapter extends ArrayAdapter<BannerListAdapter.BannerItem> {

		/**
		 * These values double as view type ids, so they must stay within 0 to getViewTypeCount() -
		 * 1, as ListView requires.
		 */
		final static int TYPE_MAIN = 0;
		final static int TYPE_SMALL = 1;

		public BannerListAdapter(Context context) {
			// Resource id 0 is passed because getView builds every row itself.
			super(context, 0, new ArrayList<BannerListAdapter.BannerItem>());
		}

		public void setBanners(final List<com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner> mains,
				final List<com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner> smalls) {
			List<BannerItem> items = new ArrayList<>();
			for (com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner : mains) {
				items.add(new BannerItem(TYPE_MAIN, banner));
			}
			for (com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner : smalls) {
				items.add(new BannerItem(TYPE_SMALL, banner));
			}
			// The full list is built first and then swapped in with clear and addAll, mains before
			// smalls.
			clear();
			addAll(items);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			switch (getItemViewType(position)) {
			case TYPE_MAIN:
				view = createMainView(position, convertView, parent);
				break;
			case TYPE_SMALL:
				view = createSmallView(position, convertView, parent);
				break;
			default:
				// setBanners creates only the two types above, so an unknown type throws instead
				// of returning no view.
				throw new IllegalStateException("지원하지 않는 viewType 입니다.");
			}
			return view;
		}

		private View createMainView(int position, View convertView, ViewGroup parent) {
			View view;
			// ListView recycles a view only into a row of the same view type, so a non-null
			// convertView here is a HomeBannerMainView and the cast holds.
			if (convertView == null) {
				HomeBannerMainView bannerView = new HomeBannerMainView(getActivity());
				view = bannerView;
				bannerView.inflateView(LayoutInflater.from(getContext()), getActivity());
			} else {
				view = convertView;
			}
			BannerItem item = getItem(position);
			((HomeBannerMainView) view).setBanner(item.banner, getActivity());
			return view;
		}

		private View createSmallView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				HomeBannerSmallView bannerView = new HomeBannerSmallView(getActivity());
				view = bannerView;
				bannerView.inflateView(LayoutInflater.from(getContext()), getActivity());
			} else {
				view = convertView;
			}
			BannerItem item = getItem(position);
			((HomeBannerSmallView) view).setBanner(item.banner, getActivity());
			return view;
		}

		class BannerItem {
			final int type;
			final com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner;

			BannerItem(int type, com.naver.glink.android.sdk.api.Responses.HomeResponse.HomeBanner banner) {
				this.type = type;
				this.banner = banner;
			}
		}

	}

	private class HomeBannerPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Read on each call, so the page count follows whatever homeResponse holds at that
			// moment.
			return homeResponse.mains.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a fresh view, which is added to the container and returned as the
			// page key that isViewFromObject compares by identity.
			HomeBannerFullView view = new HomeBannerFullView(getActivity());
			view.inflateView(getActivity().getLayoutInflater(), getActivity());
			view.setBanner(homeResponse.mains.get(position), getActivity());
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added for this position.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
