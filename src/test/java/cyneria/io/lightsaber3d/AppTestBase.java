/*
 * Base for Robolectric tests of MainActivity. Before each test it gives ShadowMediaPlayer
 * durations for the app's sounds, makes the Facebook SDK's executor run nothing, grants INTERNET,
 * and binds a BillingServiceStandIn to the Play billing intent. Subclasses call start() to build
 * the activity, drive it with click(), idle() and idleUntil(), and check the visible screen with
 * top().
 */
package cyneria.io.lightsaber3d;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.android.vending.billing.BillingServiceStandIn;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the app under Robolectric: media info for MediaPlayer, Facebook kept off the
 * network, and the billing stand-in bound as the Play Store would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected BillingServiceStandIn billing;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void hostSetUp() {
        app = RuntimeEnvironment.getApplication();
        // Sounds last 1 s; the looping hum and music an hour, as ShadowMediaPlayer schedules each loop twice
        List<DataSource> loops = Arrays.asList(DataSource.toDataSource(app, resource(R.raw.hum1)),
                DataSource.toDataSource(app, resource(R.raw.background_music)));
        // Only the hum1 and background_music resources get an hour; every other source gets 1000
        // ms. The lists are matched by DataSource equality with the URIs from resource().
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(loops.contains(ds) ? 3600000 : 1000, 0));
        // Tasks the SDK submits to this executor are dropped and never run.
        FacebookSdk.setExecutor(r -> { });
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        billing = new BillingServiceStandIn(app);
        // Any bindService call for this action and package receives the billing object as the
        // bound service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    private Uri resource(int id) {
        // Names a resource by package and numeric id.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }

    protected MainActivity start() {
        // setup() drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work posted during setup, such as the FragPlay commit, before the test looks at the
        // screen.
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work done on other threads), at most 10 s. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline. Each pass idles the main looper, then sleeps 10 ms so the other
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    protected <T extends Fragment> T top(Class<T> type) {
        // Checks only the fragment currently in the container; the failure message shows what was
        // there.
        Fragment f = MainActivity.fragmentManager.findFragmentById(R.id.fragment_container);
        assertTrue("showing: " + f, type.isInstance(f));
        return type.cast(f);
    }

    protected void click(int id) {
        // A missing id fails here, before performClick. The idle after the click lets posted work
        // run.
        assertTrue(activity.findViewById(id) != null);
        activity.findViewById(id).performClick();
        idle();
    }
}
