/*
 * The test does the set-up of CommunityTestRule by hand instead of using the rule: it starts the
 * server, points the HTTP proxy properties at its port, calls initDev and builds a host. It waits
 * until every banner picture is loaded, then draws the SDK's decor view into a bitmap. The finally
 * block clears the proxy properties and stops the server even when waiting times out.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.naver.glink.android.sdk.stub.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: a plain host Activity opens the community on its Home tab against the stand-in server,
 * prints what the screen shows and writes it to target/community-home.png.
 * Run: mvn -B test -Dtest=CommunityExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityExample {

    @Test
    public void startHome() throws Exception {
        CommunityServer server = new CommunityServer();
        int port = server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            Glink.initDev("example-client", "example-secret", 1000);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Glink.startHome(host);

            List<ImageView> banners = new ArrayList<>();
            // The list is cleared on each poll because views collects afresh every time.
            CommunityTestRule.until(() -> {
                banners.clear();
                banners.addAll(CommunityTestRule.<ImageView>views(R.id.main_banner_image));
                banners.addAll(CommunityTestRule.<ImageView>views(R.id.image));
                // Keeps waiting while no banner is shown, and until every one of them has a
                // drawable.
                return !banners.isEmpty() && banners.stream().allMatch(b -> b.getDrawable() != null);
            });
            View screen = CommunityTestRule.screen(host);
            ListView list = CommunityTestRule.<ListView>views(R.id.list_view).get(0);
            // The adapter count is what the server sent, and banners.size() is what is laid out on
            // screen.
            System.out.println("Home tab: " + list.getAdapter().getCount() + " banners from the server, " + banners.size()
                    + " on screen with their pictures; texts on screen: " + CommunityTestRule.texts());

            // The bitmap takes the decor view's size, which follows from the configured
            // w360dp-h640dp-xhdpi screen.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // into the build folder (target/), above test-classes where the seed data was copied
            File testClasses = new File(getClass().getResource("/community-seed.json").toURI()).getParentFile();
            File png = new File(testClasses.getParentFile(), "community-home.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality argument.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }
}
