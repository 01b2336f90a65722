/*
 * Covers how the app opens its store page: from the options menu of
 * Audioplayer_1611869418_8d439c862b, and through Googleplay_1611871280_5fadb0b0c6.runIntent, which
 * falls back to a web link and then to a toast when no activity takes a link.
 * MarketLauncher.amazon is static state that switches to the amzn link, so resetStore clears it
 * after every test. installStoreFor turns on Robolectric's activity checking and registers
 * resolvers only for the links a test lets through.
 */
package com.sp.anashedsami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // Static, so if it were left true it would change later tests.
        MarketLauncher.amazon = false;
    }

    /** Lets startActivity fail for links that no activity takes, as Android does. */
    private void installStoreFor(String... links) {
        // With checking on, startActivity throws for any intent that no registered activity
        // resolves, as on a device.
        shadowOf(app).checkActivities(true);
        for (String link : links) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "store.app";
            info.activityInfo.name = "store.app.View";
            // The registered intent must equal what the app builds, an ACTION_VIEW on that exact
            // uri, for the resolver to be found.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
        }
    }

    private String nextViewedLink() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Action and data joined in one string, or null when nothing was started.
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void theMenuItemOpensTheStoreLink() {
        ActivityController<Audioplayer_1611869418_8d439c862b> controller =
                Robolectric.buildActivity(Audioplayer_1611869418_8d439c862b.class).setup();
        Audioplayer_1611869418_8d439c862b activity = controller.get();
        // RoboMenu stands in for the menu the activity would normally be given.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(activity.getString(R.string.rate_app), item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Without installStoreFor, activity checking is off, so the market link is started even
        // though nothing handles it.
        assertEquals("market://details?id=com.sp.anashedsami", intent.getDataString());
        controller.pause().stop().destroy();
    }

    @Test
    public void fallsBackToTheWebLinkThenToAToast() {
        installStoreFor("http://play.google.com/store/apps/details?id=com.sp.anashedsami");
        // Only the web link resolves, so the earlier link fails and the web link is the one
        // started.
        new Googleplay_1611871280_5fadb0b0c6().runIntent(app);
        assertEquals(Intent.ACTION_VIEW + " http://play.google.com/store/apps/details?id=com.sp.anashedsami", nextViewedLink());

        MarketLauncher.amazon = true;
        // With amazon set, the amzn link is the one tried, and it resolves.
        installStoreFor("amzn://apps/com.sp.anashedsami");
        new Googleplay_1611871280_5fadb0b0c6().runIntent(app);
        assertEquals(Intent.ACTION_VIEW + " amzn://apps/com.sp.anashedsami", nextViewedLink());

        MarketLauncher.amazon = false;
        // With the web resolver removed, no link can be started, so nothing is started and the
        // toast appears.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sp.anashedsami")),
                "store.app");
        new Googleplay_1611871280_5fadb0b0c6().runIntent(app);
        assertNull(nextViewedLink());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
