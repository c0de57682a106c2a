/*
 * Static entry point that shows SDK screens over a host Activity, tears them down, and holds
 * SDK-wide state. Every screen goes through showFragment, which records the Activity and calls
 * attachFragment on the UI thread. Below API 17, attachFragment inflates views into the content
 * view and adds the fragment through DialogHost; from 17 on, it adds or reattaches a full-screen
 * dialog fragment tagged glink.root.fragment. stop posts cleanup, which removes the same pieces by
 * the same version split. configure, session and the weak currentActivity are shared static state,
 * and getConfigure and getSession fall back to defaults until init or a first attach sets them.
 */
package com.naver.glink.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.FullscreenDialogFragment;
import com.naver.glink.android.sdk.ui.MessageDialogFragment;
import com.naver.glink.android.sdk.ui.base.DialogHost;
import com.naver.glink.android.sdk.ui.base.ProgressIndicators;
import com.naver.glink.android.sdk.ui.floating.FloatingWidgetManager;
import com.naver.glink.android.sdk.ui.profile.ProfileFactory;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsFragment;
import com.naver.glink.android.sdk.ui.write.WriteArticleFragment;
import com.naver.glink.android.sdk.ui.write.WritingArticle;
import com.naver.glink.android.sdk.util.ActivityUtils;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.SdkPrefs;

import java.lang.ref.WeakReference;

public class GlinkSdk {

	private static final String LOG_TAG = "Glink";

	/**
	 * A weak reference, so it does not keep a finished Activity alive. It is set on each
	 * showFragment run and read by getCurrentActivity, isLandscape and the resource helpers.
	 */
	private static WeakReference<Activity> currentActivity;

	/**
	 * Replaces any earlier configuration. Until this is called, getConfigure returns
	 * GlinkConfigure.createDev().
	 */
	public static void init(GlinkConfigure.BuildPhase phase, String clientId, String clientSecret, int cafeId) {
		GlinkSdk.configure = new GlinkConfigure(phase, clientId, clientSecret, "glink", cafeId);
	}

	/**
	 * 옵션 설정 시 사용하는 GlinkConfigure 객체
	 */
	private static GlinkConfigure configure;
	/**
	 * 팝업 상태정보를 저장하는 세션
	 */
	private static DisplayCache session;


	//////////////////////////////////////////////////////////////////////////////
	// Glink 컨텐츠 보기

	/**
	 * 메뉴의 주제를 선정해서 탭을 보여준다.
	 */
	static void openTabByType(Activity activity, Tab.Type type) {
		// Each open method wraps a StartTo target in a new TabsFragment and shows it with
		// noActionBar false, so the action bar is kept.
		TabsFragment fragment = TabsFragment.newInstance(StartTo.ofTab(type));
		showFragment(activity, fragment, false);
	}

	/**
	 * 식별자로 선정된 메뉴의 탭을 보여준다.
	 *
	 * @param menuId 선정할 게시판의 식별자
	 */
	public static void openTabById(Activity activity, int menuId) {
		TabsFragment fragment = TabsFragment.newInstance(StartTo.ofMenu(menuId));
		showFragment(activity, fragment, false);
	}

	/**
	 * 인덱스로 선정된 탭을 보여준다.
	 *
	 * @param index 선정할 탭의 인덱스
	 */
	public static void openTabByIndex(Activity activity, int index) {
		// Tab.Type.values()[index] throws ArrayIndexOutOfBoundsException for an index outside 0 to
		// count-1. This happens on the caller's thread, before anything is posted.
		TabsFragment fragment = TabsFragment.newInstance(StartTo.ofTab(Tab.Type.values()[index]));
		showFragment(activity, fragment, false);
	}

	/**
	 * 식별자로 선정된 게시글을 보여준다.
	 *
	 * @param articleId 보여줄 게시글의 식별자
	 */
	public static void openArticle(Activity activity, int articleId) {
		TabsFragment fragment = TabsFragment.newInstance(StartTo.ofArticle(articleId));
		showFragment(activity, fragment, false);
	}


	//////////////////////////////////////////////////////////////////////////////
	// 글쓰기 화면 띄우기


	/**
	 * 글쓰기(New) 화면을 띄운다. imageUri 가 비어 있으면 아무것도 하지 않는다.
	 *
	 * @param menuId       게시판 식별자
	 * @param subject      글 제목
	 * @param text         글 본문
	 * @param imageUri     글과 함께 전달하는 데이타
	 */
	public static void writeArticle(final Activity activity, int menuId, String subject, String text, String imageUri) {
		// An empty or null imageUri returns here, so no writing screen is shown and nothing is
		// reported to the caller.
		if (TextUtils.isEmpty(imageUri)) return;
		WritingArticle writing = WritingArticle.builder(menuId, Article.INVALID_ARTICLE_ID).subject(subject).text(text).customData(imageUri).build();
		startWritingOnUi(activity, writing);
	}

	/**
	 * 글쓰기(New) 화면을 띄운다. videoUri 가 비어 있으면 아무것도 하지 않는다.
	 *
	 * @param menuId   게시판 식별자
	 * @param subject  글 제목
	 * @param text     글 본문
	 * @param videoUri 글과 함께 전달하는 상세 데이타
	 */
	public static void writeArticleDetailed(final Activity activity, int menuId, String subject, String text, String videoUri) {
		// An empty or null videoUri returns here without showing anything.
		if (TextUtils.isEmpty(videoUri)) return;
		WritingArticle writing = WritingArticle.builder(menuId, Article.INVALID_ARTICLE_ID).subject(subject).text(text).detailData(videoUri).build();
		startWritingOnUi(activity, writing);
	}

	/**
	 * 글쓰기(New) 화면을 띄운다.
	 *
	 * @param menuId  게시판 식별자
	 * @param subject 글 제목
	 * @param text    글 본문
	 */
	public static void writeArticleSimple(Activity activity, int menuId, String subject, String text) {
		// Unlike the two methods above, this one has no empty check, so it always posts the
		// writing screen.
		WritingArticle writing = WritingArticle.builder(menuId, Article.INVALID_ARTICLE_ID).subject(subject).text(text).build();
		startWritingOnUi(activity, writing);
	}

	/**
	 * Posts startWriting to the UI thread and logs any exception instead of rethrowing it, so a
	 * caller gets no error back.
	 */
	private static void startWritingOnUi(final Activity activity, final WritingArticle article) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					startWriting(activity, article);
				} catch (Exception e) {
					Log.e(LOG_TAG, "exception: " + e);
				}
			}
		});
	}

	public static void startWriting(final Activity activity, final WritingArticle article) {
		WriteArticleFragment fragment = WriteArticleFragment.newInstance(article);
		// A failure takes one of three paths. A need-join error shows its message, offers the
		// profile screen from the button and stops the SDK. Any other server error shows a confirm
		// whose click stops the SDK. A result without an error object, such as a failure carrying
		// only a VolleyError, shows the not-connected message and leaves the SDK open.
		fragment.setWriteFailListener(new WriteArticleFragment.WriteFailListener() {
			@Override
			public void onWriteFailed(Responses.WriteArticleResponse result, VolleyError error) {
				if (result != null && result.getError() != null) {
					if (result.getError().isNeedJoinError()) {
						MessageDialogFragment.showWithListener(activity.getFragmentManager(), result.getError().errorMessage, new MessageDialogFragment.ChainedClickListener() {
							@Override
							public void onButtonClick(DialogInterface dialog, int which) {
								showProfileDialog();
							}
						});
						Glink.stop(activity);

					} else {
						MessageDialogFragment.showConfirm(activity.getFragmentManager(), result.getError().errorMessage, new MessageDialogFragment.ChainedClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Glink.stop(activity);
							}
						});
					}
				} else {
					MessageDialogFragment.showMessage(activity.getFragmentManager(), activity.getString(R.string.internet_not_connected_error));
				}
			}

			void showProfileDialog() {
				ProfileFactory profileFragment = ProfileFactory.newInstance(true);
				profileFragment.setProfileListener(new ProfileFactory.ProfileListener() {
					@Override
					public void onJoinResult(Responses.JoinResponse response) {
						// A join still awaiting approval only shows a toast. Otherwise the SDK is
						// stopped and pending transactions are executed, so any committed removal
						// of the root is applied before startWriting attaches again; without this,
						// isAttached could still see the old root and skip the attach.
						if (response.isApply) {
							Toast.makeText(activity, R.string.waiting_join_apply_message, Toast.LENGTH_LONG).show();
						} else {
							Glink.stop(activity); // SDK를 종료하고 글쓰기 화면을 재시작한다.
							activity.getFragmentManager().executePendingTransactions();
							GlinkSdk.startWriting(activity, article);
						}
					}
				});
				// The profile screen is shown with noActionBar true, like the writing screen.
				GlinkSdk.showFragment(activity, profileFragment, true);
			}
		});
		showFragment(activity, fragment, true);
	}


	//////////////////////////////////////////////////////////////////////////////
	// 플로팅 제어

	public static void showFloating(final Activity activity) {
		// Uses the Activity's own fragment manager, not the SDK's child manager from
		// getFragmentManagerFor.
		FloatingWidgetManager.getInstance().show(activity, activity.getFragmentManager());
	}

	public static void hideFloating(final Activity activity) {
		FloatingWidgetManager.getInstance().hide();
	}

	//////////////////////////////////////////////////////////////////////////////
	// 플랫폼 Fragment 매니저

	public static WriteArticleFragment findWritingFragment(Activity activity) {
		FragmentManager fm = getFragmentManagerFor(activity);
		// Returns null when activity is null, or from API 17 on while no root fragment exists. The
		// fragment is found by WriteArticleFragment's class name used as its tag.
		return (fm == null) ? null : (WriteArticleFragment) fm.findFragmentByTag(WriteArticleFragment.class.getName());
	}

	public static boolean isWriting(Activity activity) {
		WriteArticleFragment fragment = findWritingFragment(activity);
		// Counts as writing only when the screen exists and its article is not empty, so an open
		// but blank writing screen returns false.
		return fragment != null && !fragment.getArticle().isEmpty();
	}


	//////////////////////////////////////////////////////////////////////////////
	// 유틸

	/**
	 * 저장된 계정이 없다면 아무 작업도 하지 않는다.
	 */
	public static void refreshUser(final Activity activity) {
		final SdkPrefs.UserAccount pref = SdkPrefs.loadUser(activity);
		// The users request is sent only when a non-empty userId is stored. On success, the
		// account loaded here is saved again as it was read.
		if (!TextUtils.isEmpty(pref.userId)) {
			Requests.glinkUsersRequest(pref.userId).execute(activity, new RequestListener() {
				@Override
				public void onSuccess(Response response) {
					handleSuccess((Responses.SuccessResponse) response);
				}

				public void handleSuccess(Responses.SuccessResponse response) {
					SdkPrefs.saveUser(activity, pref);
				}
			});
		}
	}

	/**
	 * 로그인 계정 설정. userId 가 비어 있으면 저장된 계정을 지운다.
	 */
	public static void login(Activity activity, String userId, String nickname) {
		// An empty or null userId clears the stored account and sends no request. Otherwise the
		// account is saved first, so that refreshUser loads it.
		if (TextUtils.isEmpty(userId)) {
			SdkPrefs.saveUser(activity, (SdkPrefs.UserAccount) null);
		} else {
			SdkPrefs.saveUser(activity, new SdkPrefs.UserAccount(userId, nickname));
			GlinkSdk.refreshUser(activity);
		}
	}

	/**
	 * 종료 버튼을 눌렀을 때 플로팅 위젯을 보여줄 것인지 결정.
	 */
	public static void setWidgetOnUnload(Activity activity, boolean value) {
		SdkPrefs.setShowWidgetOnUnload(activity, value);
	}

	/**
	 * 글쓰기 화면에서 동영상 녹화/첨부를 사용할 것인지 결정.
	 */
	public static void setUseVideoRecord(Activity activity, boolean value) {
		SdkPrefs.setUseVideoRecord(activity, value);
	}

	public static void setTransparent(Activity activity, boolean value) {
		SdkPrefs.setTransparent(activity, value);
	}

	/**
	 * ActivityUtils.prepare runs on the caller's thread, before posting. noActionBar is passed on
	 * to attachFragment.
	 */
	static void showFragment(final Activity activity, final Fragment fragment, final boolean noActionBar) {
		ActivityUtils.prepare(activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The Activity is recorded before attaching, even when attachFragment later
					// returns early or throws, so the resource helpers resolve against it.
					currentActivity = new WeakReference<>(activity);
					attachFragment(activity, fragment, noActionBar);
				} catch (Exception e) {
					Log.e(LOG_TAG, "exception: " + e);
				}
			}
		});
	}

	/**
	 * Below API 17, attachment is detected by an R.id.glink view under the content view; from 17
	 * on, by a fragment under the root tag.
	 */
	public static boolean isAttached(Activity activity) {
		boolean attached = false;
		if (isLowVersion()) {
			ViewGroup androidContent = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
			if (androidContent != null) {
				View view = androidContent.findViewById(R.id.glink);
				attached = view != null;
			}
		} else {
			Fragment f = activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
			attached = (f != null);
		}
		return attached;
	}

	/**
	 * For 4.2 (17) or later, use new style.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static void attachFragment(final Activity activity, Fragment fragment, boolean noActionBar) {
		// Does nothing when already attached, so a second show while the SDK is open drops the
		// passed fragment. The session is recreated only on this fresh-attach path.
		if (!isAttached(activity)) {
			session = new DisplayCache(activity);

			if (isLowVersion()) {
				ViewGroup androidContent = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
				// Without a content view, this returns before the widget hide, the start notice
				// and the statistics request below, although the session has already been
				// replaced.
				if (androidContent == null) return;

				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				/**
				 * RootFragment 와 유사한 동작을 수행할 수 있도록 containner Layout 처리
				 */
				View glinkContainer = inflater.inflate(R.layout.view_glink_low_version, androidContent, false);
				View glink = inflater.inflate(R.layout.view_glink, androidContent, false);
				ViewGroup glinkFrame = (ViewGroup) glinkContainer.findViewById(R.id.glink_layout);
				glinkFrame.addView(glink);

				session.setUpView(activity, glink, noActionBar);
				androidContent.addView(glinkContainer);

				// Below API 17 there is no root fragment to own a child manager, so the requested
				// fragment goes through DialogHost on the Activity's manager.
				DialogHost.addFragment(activity, fragment, activity.getFragmentManager());

			} else {
				Fragment rootFragment = activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
				// The fixed tag used here is the one that isAttached, getFragmentManagerFor,
				// cleanup, setSoftInputMode and the fullscreen helpers look up.
				if (rootFragment == null) {
					// show new fragment
					FullscreenDialogFragment rootDialog = FullscreenDialogFragment.newInstance(fragment, noActionBar);
					activity.getFragmentManager().beginTransaction()
							.add(rootDialog, "glink.root.fragment")
							.commit();
				} else {
					// re-attach existing root fragment
					activity.getFragmentManager().beginTransaction()
							.attach(rootFragment)
							.commit();
				}
			}

			// hide floating widget
			FloatingWidgetManager.getInstance().hide();
			// The widget hide, the start notice and the statistics request run only on a fresh
			// attach, never when the SDK was already showing.
			AppSchemeLauncher.onSdkStarted();

			// statistics
			Requests.executeStatisticsRequest(activity, "GST");
		}
	}

	public static boolean isActive() {
		// Reads the flag through getSession, so before any attach it reports the default cache's
		// value.
		return getSession().active;
	}

	public static boolean isInactive() {
		return !isActive();
	}

	public static void stop(final Activity activity) {
		// Posted to the UI thread, so it may be called from any thread; exceptions in cleanup are
		// only logged.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					cleanup(activity);
				} catch (Exception e) {
					Log.e(LOG_TAG, "exception: " + e);
				}
			}
		});
	}

	private static void cleanup(Activity activity) {
		// The ShutdownEvent goes out on the bus before requests, Glide and the loading indicator
		// are stopped and the fragments removed.
		BusProvider.getInstance().post(new ShutdownEvent());

		// 모든 http 요청을 취소
		Request.cancelAllRequests(activity);

		// glide 중지
		Glide.with(activity).onDestroy();

		// 로딩바 중지
		ProgressIndicators.dismiss();

		// remove all fragments
		FragmentManager manager = GlinkSdk.getFragmentManagerFor(activity);
		// Mirrors attachFragment's version split. Below API 17, the DialogHost fragments and the
		// inflated view are removed; from 17 on, only the tagged root fragment is removed, and
		// nothing is removed when it is absent.
		if (isLowVersion()) {
			DialogHost.removeAll(manager);
			removeGlinkView(activity);

		} else {
			Fragment rootFragment = activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
			if (rootFragment != null) {
				activity.getFragmentManager().beginTransaction()
						.remove(rootFragment)
						.commit();
			}
		}

		// show floating widget
		if (SdkPrefs.isShowWidgetOnUnload(activity)) {
			// The widget is shown again only while the show-on-unload preference, set through
			// setWidgetOnUnload, is on.
			FloatingWidgetManager.getInstance().show(activity, activity.getFragmentManager());
		}
		AppSchemeLauncher.onSdkStopped();

		// statistics
		Requests.executeStatisticsRequest(activity, "GSP");
	}

	
	public static void removeGlinkView(Activity activity){
		// Nothing is removed when the Activity has no content view.
		ViewGroup androidContent = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		if(androidContent!=null){
			View view = androidContent.findViewById(R.id.glink_root);
			androidContent.removeView(view);
		}
	}
	
	public static void closeWriting(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While a non-empty article is being written, goBack runs only through the
				// callback passed to the fragment's confirmCancel. Otherwise goBack runs at once.
				if (GlinkSdk.isWriting(activity)) {
					WriteArticleFragment fragment = GlinkSdk.findWritingFragment(activity);
					if (fragment != null) {
						fragment.confirmCancel(new Runnable() {
							@Override
							public void run() {
								DialogHost.goBack(activity);
							}
						});
					}
				} else {
					DialogHost.goBack(activity);
				}
			}
		});
	}

	public static GlinkConfigure getConfigure() {
		// Falls back to GlinkConfigure.createDev() whenever init has not stored a configuration.
		return (configure == null) ? GlinkConfigure.createDev() : configure;
	}

	public static DisplayCache getSession() {
		return (session == null) ? DisplayCache.getDefault() : session;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static FragmentManager getFragmentManagerFor(Activity activity) {
		FragmentManager fm = null;
		if(activity!=null){
			if(isLowVersion()){
				fm = activity.getFragmentManager();
			} else {
				Fragment rootFragment = activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
				if (rootFragment != null) {
					fm = rootFragment.getChildFragmentManager();
				}
			}
		}
		return fm;
	}

	public static boolean isLowVersion() {
		// Level 17 (JELLY_BEAN_MR1) is the first with child fragment managers; the whole class
		// splits its view handling on this check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * True when the SDK is laid out in landscape: side tab bar, list headers, narrower dialogs.
	 */
	public static boolean isLandscape() {
		Activity activity = getCurrentActivity();
		// With no recorded Activity, the system resources are read, so the orientation comes from
		// the system configuration rather than the app's.
		Resources res = (activity == null) ? Resources.getSystem() : activity.getResources();
		return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static void setSoftInputMode(Activity activity, int mode){
		if(activity != null){
			// Only the root dialog's window is changed. Below API 17 no tagged root exists, so the
			// call does nothing.
			DialogFragment rootFragment = (DialogFragment)activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
			if(rootFragment != null){
				rootFragment.getDialog().getWindow().setSoftInputMode(mode);
			}
		}
	}

	public static boolean hasNavigationBar(Context context) {
		Resources res = context.getResources();
		// The platform's config_showNavigationBar boolean is used when that resource exists.
		// Otherwise, a device with neither a permanent menu key nor a hardware back key counts as
		// having an on-screen bar; for example, a device with neither key gives true.
		int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
		boolean hasNavBar;
		if (resourceId > 0) {
			hasNavBar = res.getBoolean(resourceId);
		} else {
			final boolean hasHardwareMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
			final boolean hasHardwareBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			hasNavBar = !(hasHardwareMenuKey || hasHardwareBackKey);
		}
		return hasNavBar;
	}

	/**
	 * WebChromeClient.showCustomView 콜백에서 전체 화면 보기 처리
	 * @param activity - 각 Action의 Activity 객체
	 * @param view - 전체 화면 웹뷰 객체
	 * @param callback - 전체 화면 종료 시 알릴 콜백
	 */
	public static void showFullscreenView(final Activity activity, View view, WebChromeClient.CustomViewCallback callback) {
		if (isLowVersion()) {
			if (activity != null) {
				// if a view already exists then immediately terminate the new one
				FrameLayout layout = (FrameLayout) activity.findViewById(R.id.fullscreen_custom_content);
				// The glink_layout tag holds the view currently shown. When one is present, the
				// new request is ended at once through its own callback, and nothing is added.
				if (layout.getTag(R.id.glink_layout) != null) {
					callback.onCustomViewHidden();
					return;
				}
				layout.setClickable(true);
				layout.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							hideFullscreenView(activity);
							return true;
						}
						return false;
					}
				});
				View child = view;
				// view is cast to ViewGroup. When it has children, its first child gets the
				// back-key listener and black background instead of view itself.
				ViewGroup viewgroup = (ViewGroup) view;
				if (viewgroup.getChildCount() > 0) {
					child = viewgroup.getChildAt(0);
				}
				child.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							hideFullscreenView(activity);
							return true;
						}
						return false;
					}
				});
				child.setBackgroundResource(android.R.color.black);
				// SurfaceView Background Color 효과 처리
				if(child instanceof SurfaceView){
					((SurfaceView)child).setZOrderOnTop(true);
				}
				// The callback and the view are stored as tags on the layout so hideFullscreenView
				// can find them later. The glink_layout tag is also the one-at-a-time check used
				// above.
				layout.setTag(R.id.fullscreen_custom_content, callback);
				layout.setTag(R.id.glink_layout, view);
				layout.setVisibility(View.VISIBLE);
				view.setVisibility(View.VISIBLE);
				layout.addView(view);
			}
		} else {
			// From API 17 on, the root FullscreenDialogFragment handles the custom view. With no
			// root, the view is not shown and the callback is not ended.
			FullscreenDialogFragment rootFragment = (FullscreenDialogFragment)activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
			if (rootFragment != null) {
				rootFragment.showCustomView(view, callback);
			}
		}
	}

	public static void hideFullscreenView(Activity activity) {
		if (isLowVersion()) {
			if (activity != null) {
				FrameLayout layout = (FrameLayout) activity.findViewById(R.id.fullscreen_custom_content);
				View view = (View) layout.getTag(R.id.glink_layout);
				WebChromeClient.CustomViewCallback callback = (WebChromeClient.CustomViewCallback) layout.getTag(R.id.fullscreen_custom_content);
				// With no stored view, nothing happens, so a second call is a no-op. Clearing the
				// tag first lets showFullscreenView accept a new view afterwards.
				if (view != null) {
					layout.setTag(R.id.glink_layout, null);
					view.setVisibility(View.GONE);
					layout.removeView(view);
					layout.setVisibility(View.GONE);
					callback.onCustomViewHidden();
				}
			}
		} else {
			FullscreenDialogFragment rootFragment = (FullscreenDialogFragment)activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
			if (rootFragment != null) {
				rootFragment.hideCustomView();
			}
		}
	}

	/**
	 * 마지막으로 보여준 화면의 Activity 레퍼런스 반환
	 */
	public static Activity getCurrentActivity(){
		return (currentActivity==null)?null:currentActivity.get();
	}

	/**
	 * {@link #getCurrentActivity()}의 Activity로 문자열 리소스 반환
	 */
	public static String getString(@StringRes int resId) {
		Activity activity = GlinkSdk.getCurrentActivity();
		// Returns an empty string when no Activity is recorded or the recorded one has been
		// collected.
		return (activity==null)?"":activity.getResources().getString(resId);
	}

	/**
	 * {@link #getCurrentActivity()}의 Activity로 포맷 문자열 리소스 반환
	 */
	public static String getFormattedString(@StringRes int resId, Object... formatArgs){
		Activity activity = GlinkSdk.getCurrentActivity();
		return (activity==null)?"":activity.getResources().getString(resId, formatArgs);
	}

	/**
	 * Resource ID 반환. 로컬 Activity 레퍼런스와 앱 패키지 경로를 이용한다.
	 * @param name - 요소 키명
	 * @param defType - 요소 타입
	 */
	public static int getResourceId(String name, String defType){
		Activity activity = GlinkSdk.getCurrentActivity();
		// Looks the name up in the Activity's own package. Returns 0 when no Activity is recorded;
		// getIdentifier also returns 0 for an unknown name.
		return (activity==null)?0:activity.getResources().getIdentifier(name, defType, activity.getPackageName());
	}

	/**
	 * Empty event type that cleanup posts on the bus when the SDK shuts down.
	 */
	public static class ShutdownEvent extends BaseModel {
	}
}
