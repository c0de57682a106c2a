package com.naver.glink.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.naver.glink.android.sdk.stub.CommunityServer;
import com.naver.glink.android.sdk.util.login.Login;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Set-up shared by the tests that run the SDK against the stand-in CommunityServer:
 * {@code @Rule public final CommunityTestRule community = new CommunityTestRule();} starts the server,
 * points the JVM's HTTP proxy at it, calls Glink.initDev(CLIENT_ID, CLIENT_SECRET, CAFE_ID) and builds
 * a plain host {@link #activity}; afterwards it signs out, destroys the host and undoes the rest.
 */
public class CommunityTestRule extends ExternalResource {
    public static final String CLIENT_ID = "test-client", CLIENT_SECRET = "test-secret";
    public static final int CAFE_ID = 1000;

    public CommunityServer server;
    public Activity activity;
    private ActivityController<Activity> host;

    @Override
    protected void before() throws IOException {
        server = new CommunityServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        Glink.initDev(CLIENT_ID, CLIENT_SECRET, CAFE_ID);
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
    }

    @Override
    protected void after() {
        Login.logout(activity);
        host.pause().stop().destroy();
        System.clearProperty("neoid.memberId");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Signs in through the NeoId stand-in as this member id; an id the server doesn't know is a non-member. */
    public void signIn(String memberId) {
        System.setProperty("neoid.memberId", memberId);
        final boolean[] done = {false};
        Glink.login(activity, loggedIn -> done[0] = true);
        until(() -> done[0]);
    }

    /**
     * Runs the main looper, its clock kept up with real time, while Volley's and Glide's threads work,
     * until done holds; fails after 15 s.
     */
    public static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; the screen shows " + texts());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for this long in real time, so that an answer already on its way arrives. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }

    /** A finger's tap on the middle of the view: down, then up, then the looper idled. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK's window (the decor view of its root dialog), or null while it is not shown. */
    public static View screen(Activity activity) {
        DialogFragment root = (DialogFragment) activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
        return root == null || root.getDialog() == null ? null : root.getDialog().getWindow().getDecorView();
    }

    /** The shown views with this id in every window: the host's, the SDK's and any message dialog. */
    public static <T extends View> List<T> views(int id) {
        List<T> found = new ArrayList<>();
        for (View root : windows()) collect(root, id, found);
        return found;
    }

    /** The shown texts of every window, in window and layout order. */
    public static List<String> texts() {
        List<TextView> views = new ArrayList<>();
        for (View root : windows()) collect(root, View.NO_ID, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) if (view.getText().length() > 0) texts.add(view.getText().toString());
        return texts;
    }

    private static List<View> windows() {
        Context app = RuntimeEnvironment.getApplication();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** With NO_ID, collects the TextViews. */
    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, int id, List<T> found) {
        if (!view.isShown()) return;
        if (id == View.NO_ID ? view instanceof TextView : view.getId() == id) found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }
}
