package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.util.login.Login;

/**
 * Static entry point of the SDK. Every method delegates to GlinkSdk, Login, AppSchemeLauncher or
 * DebugMenu, and this class keeps no state of its own.
 */
public class Glink {

    public interface OnClickAppSchemeBannerListener {
        void onClickAppSchemeBanner(String routeInfo);
    }

    public interface OnSdkStartedListener {
        void onSdkStarted();
    }
    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public interface OnJoinedListener {
        void onJoined();
    }

    public interface OnPostedArticleListener {
        void onPostedArticle(int menuId, int imageCount, int videoCount);
    }

    public interface OnPostedCommentListener {
        void onPostedComment(int articleId);
    }

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public interface OnRecordFinishListener {
        void onRecordFinished(String filepath);
    }

    public interface OnVotedListener {
        void onVoted(int articleId);
    }

    /** clientId, clientSecret, cafeId 를 받아서 Real 환경의 Glink 를 구성 및 초기화 한다.
     */
    public static void init(String clientId, String clientSecret, int cafeId) {
        // The short form always targets the REAL phase. Use the BuildPhase overload, initStage or
        // initDev for the other phases.
        GlinkSdk.init(GlinkConfigure.BuildPhase.REAL, clientId, clientSecret, cafeId);
    }

    /** clientId, clientSecret, cafeId 를 받아서 원하는 환경의 Glink 를 구성 및 초기화 한다.
     * @param buildPhase dev, stage, real 값을 받아서 구성할 환경정보를 전달
     */
    public static void init(GlinkConfigure.BuildPhase buildPhase, String clientId, String clientSecret,
                            int cafeId) {
        GlinkSdk.init(buildPhase, clientId, clientSecret, cafeId);
    }

    /** clientId, clientSecret, cafeId 를 받아서 Stage 환경의 Glink 를 구성 및 초기화 한다.
     */
    public static void initStage(String clientId, String clientSecret,
                                 int cafeId) {
        GlinkSdk.init(GlinkConfigure.BuildPhase.STAGE, clientId, clientSecret, cafeId);
    }
    /** clientId, clientSecret, cafeId 를 받아서 개발 환경의 Glink 를 구성 및 초기화 한다.
     */
    public static void initDev(String clientId, String clientSecret,
                               int cafeId) {
        GlinkSdk.init(GlinkConfigure.BuildPhase.DEV, clientId, clientSecret, cafeId);
    }

    /** Glink 의 홈 탭으로 진입한다.
     */
    public static void startHome(Activity activity) {
        GlinkSdk.openTabByType(activity, Tab.Type.HOME);
    }

    /** Glink 의 공지 탭으로 진입한다.
     */
    public static void startNotice(Activity activity) {
        GlinkSdk.openTabByType(activity, Tab.Type.NOTICE);
    }

    /** Glink 의 이벤트 탭으로 진입한다.
     */
    public static void startEvent(Activity activity) {
        GlinkSdk.openTabByType(activity, Tab.Type.EVENT);
    }

    /** Glink 의 메뉴 탭으로 진입한다.
     */
    public static void startMenu(Activity activity) {
        GlinkSdk.openTabByType(activity, Tab.Type.MENU);
    }

    /** Glink 의 지정한 메뉴로 진입한다.
     * @param menuId 진입할 menu id 값
     */
    public static void startMenu(Activity activity, int menuId) {
        GlinkSdk.openTabById(activity, menuId);
    }

    /** Glink 의 프로필 탭으로 진입한다.
     */
    public static void startProfile(Activity activity) {
        GlinkSdk.openTabByType(activity, Tab.Type.PROFILE);
    }

    /** Glink 에서 해당 아티클로 진입한다.
     * @param articleId 진입할 article id 값
     */
    public static void startArticle(Activity activity, int articleId) {
        GlinkSdk.openArticle(activity, articleId);
    }

    /** Glink 위젯을 화면에 표시해 준다.
     * @see #stopWidget(Activity)
     */
    public static void startWidget(Activity activity) {
        // Counterpart of stopWidget: showFloating here, hideFloating there.
        GlinkSdk.showFloating(activity);
    }

    /**
     * 사진이 첨부된 글쓰기를 시작한다.
     * @param menuId 글을 등록할 menuId
     * @param subject 글의 제목
     * @param text 글의 내용
     * @param imageUri 첨부할 이미지
     */
    public static void startImageWrite(Activity activity, int menuId, String subject, String text, String imageUri) {
        GlinkSdk.writeArticle(activity, menuId, subject, text, imageUri);
    }

    /**
     * 동영상이 첨부된 글쓰기를 시작한다.
     * @param menuId 글을 등록할 menuId
     * @param subject 글의 제목
     * @param text 글의 내용
     * @param videoUri 첨부할 동영상
     */
    public static void startVideoWrite(Activity activity, int menuId, String subject, String text, String videoUri) {
        GlinkSdk.writeArticleDetailed(activity, menuId, subject, text, videoUri);
    }

    /**
     * 제목과 내용만으로 글쓰기를 시작한다.
     * @param menuId 글을 등록할 menuId
     * @param subject 글의 제목
     * @param text 글의 내용
     */
    public static void startWrite(Activity activity, int menuId, String subject, String text) {
        GlinkSdk.writeArticleSimple(activity, menuId, subject, text);
    }

    /**
     * 게임 사용자 ID 를 Glink 에 연동한다.
     * @param gameUserId 연동할 게임 사용자 ID
     */
    public static void syncGameUserId(Activity activity, String gameUserId) {
        // No result listener is passed, so the caller gets no login outcome from this call. Use
        // login for a callback.
        GlinkSdk.login(activity, gameUserId, null);
    }

    /** Glink 의 투명 처리 가능 여부를 설정한다.
     * @param isTransparentable true 이면 활성화, false 이면 비활성화
     */
    public static void setTransparentable(Activity activity, boolean isTransparentable) {
        GlinkSdk.setTransparent(activity, isTransparentable);
    }

    /**
     * SDK 가 내려간 뒤에도 위젯을 표시할지 설정한다.
     * @param show true 일 때, Glink 위젯은 계속해서 유지된다.
     */
    public static void showWidgetWhenUnloadSdk(Activity activity, boolean show) {
        // Controls whether the widget stays on screen after the SDK is unloaded.
        GlinkSdk.setWidgetOnUnload(activity, show);
    }

    /** Glink 위젯을 화면에서 해제해 준다.
     */
    public static void stopWidget(Activity activity) {
        GlinkSdk.hideFloating(activity);
    }

    /**
    * @param use true 비디오 사용, false 비디오 사용 안함
    */
    public static void setUseVideoRecord(Activity activity, boolean use) {
        GlinkSdk.setUseVideoRecord(activity, use);
    }

    /**
     * True when GlinkSdk reports it is attached to this activity.
     */
    public static boolean isShowGlink(Activity activity) {
        return GlinkSdk.isAttached(activity);
    }

    public static void stop(Activity activity) {
        GlinkSdk.stop(activity);
    }

    public static void popBackStack(Activity activity) {
        GlinkSdk.closeWriting(activity);
    }


    public interface OnLoggedInListener {
        void onLoggedIn(boolean isLoggedIn);
    }
    /**
     * UI 스레드에서 로그인을 실행한다.
     * @param onLoggedInListener 로그인 결과를 받는 콜백
     */
    public static void login(final Activity activity, final OnLoggedInListener onLoggedInListener) {
        // Login.login is posted to the UI thread, so this may be called from any thread. If the
        // caller is already on the UI thread it runs at once; otherwise it runs after this method
        // returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Login.login(activity, onLoggedInListener);
            }
        });
    }

    /**
     * UI 스레드에서 로그아웃을 실행한다.
     */
    public static void logout(final Activity activity) {
        // Posted to the UI thread for the same reason as login, so the logout may not have
        // happened when this returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Login.logout(activity);
            }
        });
    }

    /**
     * @return 로그인 된 상태이면 true
     */
    public static boolean isLogin(Activity activity) {
        return Login.isLoggedIn(activity);
    }

    /**
     * Returns the device's Android API level, not a version of this SDK.
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * All listener setters call the same overloaded AppSchemeLauncher.register. The compile-time
     * type of the argument picks the overload, so each listener type is routed separately.
     */
    public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener onClickAppSchemeBannerListener) {
        AppSchemeLauncher.register(onClickAppSchemeBannerListener);
    }

    public static void setOnSdkStartedListener(OnSdkStartedListener onSdkStartedListener) {
        AppSchemeLauncher.register(onSdkStartedListener);
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener onSdkStoppedListener) {
        AppSchemeLauncher.register(onSdkStoppedListener);
    }

    public static void setOnJoinedListener(OnJoinedListener onJoinedListener) {
        AppSchemeLauncher.register(onJoinedListener);
    }

    public static void setOnPostedArticleListener(OnPostedArticleListener onPostedArticleListener) {
        AppSchemeLauncher.register(onPostedArticleListener);
    }

    public static void setOnPostedCommentListener(OnPostedCommentListener onPostedCommentListener) {
        AppSchemeLauncher.register(onPostedCommentListener);
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener onWidgetScreenshotClickListener) {
        AppSchemeLauncher.register(onWidgetScreenshotClickListener);
    }

    public static void setOnRecordFinishListener(OnRecordFinishListener onRecordFinishListener) {
        AppSchemeLauncher.register(onRecordFinishListener);
    }

    public static void setOnVotedListener(OnVotedListener listener) {
        AppSchemeLauncher.register(listener);
    }

    public static boolean checkPermission(Context context, String permission) {
        boolean bresult = false;

        // A null context yields false without any check, so false means either not granted or no
        // context.
        if ( context != null ) {
            // checkCallingOrSelfPermission passes if either the IPC caller or this app holds the
            // permission.
            if ( context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ){
                bresult = true;
            } else {
                bresult = false;
            }
        }

        return bresult;
    }

    public static void startMore(final Activity activity) {
        // DebugMenu.show is posted to the UI thread, so this may be called from a background
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugMenu.show(activity);
            }
        });
    }
}
