/*
 * Checks that the application and the launcher activity start as they would on a phone, and holds
 * the helpers the other test classes import: logs and logged read ShadowLog lines by tag, and
 * launch drives the launcher activity to visible.
 */
package com.tordarel.crushball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android creates MyApplication from the manifest, the launcher intent's activity is
 * created, started, resumed and shown, and 10 s pass on the main looper. Run with
 * -Drobolectric.logging=stdout to see the stand-ins' lines.
 */
@RunWith(PhoneTestRunner.class)
public class AppStartTest {

    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Builds a new list on each call, in logging order, so callers may remove lines from
            // it.
            lines.add(item.msg);
        }
        return lines;
    }

    /** The rest of the first CoreMain line that starts with the prefix, or null when none does. */
    static String logged(String prefix) {
        for (String line : logs("CoreMain")) {
            // Only the first match counts; for example, prefix "showBannerAd " on "showBannerAd
            // UnityPlayer" gives "UnityPlayer".
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        return null;
    }

    /** Launches the activity that the launcher intent resolves to, as a phone's launcher does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The activity class comes from the manifest's launcher entry, so the tests follow
        // whichever activity the manifest names.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, which the focus and content-view checks need.
        return Robolectric.buildActivity(activityClass, launcher).create().start().resume().visible();
    }

    @Test
    public void appStartsAndShowsTheGame() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The application exists before the test body runs, and its static mConetext must be that
        // same instance.
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.mConetext);
        // Facebook is initialised because PhoneTestRunner installs the manifest's content
        // providers before Application.onCreate.
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("YOUR_FACEBOOK_APP_ID", FacebookSdk.getApplicationId());

        List<String> core = logs("CoreMain");
        assertEquals("init YOUR_CORE_APP_ID YOUR_CORE_APP_KEY", core.get(0));
        List<String> slots = new ArrayList<>();
        // Covers slots 13 to 20, each registered for network 1 and then network 2, with type 3 up
        // to slot 16 and type 4 after. Slot 13 gives "setAdInInfo 13 1 3 YOUR_FB_PLACEMENT_ID_13",
        // for 16 lines in all.
        for (int slot = 13; slot <= 20; slot++) {
            String type = slot <= 16 ? "3" : "4";
            slots.add("setAdInInfo " + slot + " 1 " + type + " YOUR_FB_PLACEMENT_ID_" + slot);
            slots.add("setAdInInfo " + slot + " 2 " + type + " YOUR_ADMOB_AD_UNIT_ID_" + slot);
        }
        // Compares the exact list, so no other CoreMain line may be logged before launch and the
        // order matters.
        assertEquals(slots, core.subList(1, core.size()));

        Activity activity = launch().get();
        assertTrue(activity instanceof UnityPlayerActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        UnityPlayer player = ((UnityPlayerActivity) activity).mUnityPlayer;
        assertSame(player, content.getChildAt(0));
        assertTrue(player.isFocused());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Only start and resume reach the player during launch.
        assertEquals(Arrays.asList("start", "resume"), logs("Unity"));

        // After ten seconds on the main looper, the banner has been put into the player view.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("UnityPlayer", logged("showBannerAd "));
    }
}
