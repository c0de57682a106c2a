/*
 * Keeps one static slot per listener type. The package-private register overloads fill a slot, and
 * each dispatch method calls its listener only when the slot is set, so an event with no listener
 * is silently dropped. Slots are shared across the process, and setting one again replaces the
 * earlier listener.
 */
package com.naver.glink.android.sdk;

/**
 * Hands SDK events to the listeners the host app set through Glink. One listener per type; a
 * newer one replaces the older, null removes it.
 */
public class AppSchemeLauncher {

    private static Glink.OnClickAppSchemeBannerListener appSchemeBannerListener;
    private static Glink.OnSdkStartedListener sdkStartedListener;
    private static Glink.OnSdkStoppedListener sdkStoppedListener;
    private static Glink.OnJoinedListener joinedListener;
    private static Glink.OnPostedArticleListener postedArticleListener;
    private static Glink.OnPostedCommentListener postedCommentListener;
    private static Glink.OnWidgetScreenshotClickListener screenshotClickListener;
    private static Glink.OnRecordFinishListener recordFinishListener;
    private static Glink.OnVotedListener votedListener;

    /**
     * The overload is chosen by the argument's static type, so clearing a slot with null needs a
     * cast to the listener type.
     */
    static void register(Glink.OnClickAppSchemeBannerListener listener) {
        appSchemeBannerListener = listener;
    }

    static void register(Glink.OnSdkStartedListener listener) {
        sdkStartedListener = listener;
    }

    static void register(Glink.OnSdkStoppedListener listener) {
        sdkStoppedListener = listener;
    }

    static void register(Glink.OnJoinedListener listener) {
        joinedListener = listener;
    }

    static void register(Glink.OnPostedArticleListener listener) {
        postedArticleListener = listener;
    }

    static void register(Glink.OnPostedCommentListener listener) {
        postedCommentListener = listener;
    }

    static void register(Glink.OnWidgetScreenshotClickListener listener) {
        screenshotClickListener = listener;
    }

    static void register(Glink.OnRecordFinishListener listener) {
        recordFinishListener = listener;
    }

    static void register(Glink.OnVotedListener listener) {
        votedListener = listener;
    }

    /**
     * A banner of type "S" was tapped.
     */
    public static void launch(String appScheme) {
        // Without a listener, the tap is ignored.
        if (appSchemeBannerListener != null) {
            appSchemeBannerListener.onClickAppSchemeBanner(appScheme);
        }
    }

    /**
     * Start and stop can be reported only from this package, unlike the public event methods.
     */
    static void onSdkStarted() {
        if (sdkStartedListener != null) {
            sdkStartedListener.onSdkStarted();
        }
    }

    static void onSdkStopped() {
        if (sdkStoppedListener != null) {
            sdkStoppedListener.onSdkStopped();
        }
    }

    public static void onJoined() {
        if (joinedListener != null) {
            joinedListener.onJoined();
        }
    }

    /**
     * The counts are passed to the listener unchanged.
     */
    public static void onArticleWritten(int menuId, int imageCount, int videoCount) {
        if (postedArticleListener != null) {
            postedArticleListener.onPostedArticle(menuId, imageCount, videoCount);
        }
    }

    public static void notifyCommentPosted(int articleId) {
        if (postedCommentListener != null) {
            postedCommentListener.onPostedComment(articleId);
        }
    }

    public static void captureScreen() {
        if (screenshotClickListener != null) {
            screenshotClickListener.onScreenshotClick();
        }
    }

    /**
     * The URI string is forwarded as given.
     */
    public static void onVideoRecorded(String fileUri) {
        if (recordFinishListener != null) {
            recordFinishListener.onRecordFinished(fileUri);
        }
    }
}
