/*
 * Checks the activity's other entry points: the calls the game makes (progress, store page,
 * vibration, toast, system bars) and how lifecycle and input events are forwarded to UnityPlayer.
 * setUp launches through AppStartTest.launch and keeps the controller, so tests can drive
 * configuration, focus, new intents and teardown.
 */
package com.tordarel.crushball;

import static com.tordarel.crushball.AppStartTest.launch;
import static com.tordarel.crushball.AppStartTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** The game's other calls, the player's lifecycle and input. */
@RunWith(PhoneTestRunner.class)
public class GameCallsTest {
    private ActivityController<? extends Activity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        controller = launch();
        activity = (UnityPlayerActivity) controller.get();
        // Drops the start-up lines, so each test's log checks see only its own calls.
        ShadowLog.reset();
    }

    @Test
    public void progressReachesAnalytics() {
        activity.SetUserLv("12");
        // A non-numeric level is dropped without an exception and logs nothing.
        activity.SetUserLv("abc");
        activity.StartMission("m1");
        activity.EndMission("m1", true, "cleared");
        activity.EndMission("m2", false, "timeout");
        // The tool is logged with a count of 1.
        activity.UseTools("bomb");
        assertEquals(Arrays.asList("setUserLv 12", "StartMission m1", "EndMission m1 true cleared",
                "EndMission m2 false timeout", "UseTools bomb 1"), logs("CoreMain"));
    }

    @Test
    public void storePageOpensInPlayStoreOnly() {
        activity.skipMarket();
        // Idled before reading, so anything the call posts to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The URI carries the app's package, and the intent targets the Play Store package in a
        // new task.
        assertEquals(Uri.parse("market://details?id=com.tordarel.crushball"), market.getData());
        assertEquals("com.android.vending", market.getPackage());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An empty app package starts nothing.
        activity.launchAppDetail("", "com.android.vending");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No store app on this phone: the failure to start it is caught.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.launchAppDetail("com.tordarel.crushball", "com.android.vending");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void vibrationIsThrottled() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Vibrator.class);
        ShadowVibrator shadowVibrator = shadowOf(vibrator);
        long[] given = {0, 40, 20, 40};
        StringBuilder vibrated = new StringBuilder();
        // Calls come 20 ms apart, at 0, 20, … 120 ms. Only call 1 (0 ms) and call 6 (100 ms)
        // vibrate: the first with the given pattern, the second with [0, 100]. Calls at 20–80 ms
        // and at 120 ms are dropped.
        for (int call = 1; call <= 7; call++) {
            // Clears the shadow's vibrating state, so the check below reflects only this call.
            vibrator.cancel();
            activity.StartShock(given, -1);
            if (shadowVibrator.isVibrating()) {
                vibrated.append(call).append(Arrays.toString(shadowVibrator.getPattern()));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("1[0, 40, 20, 40]6[0, 100]", vibrated.toString());
    }

    @Test
    public void toastShowsTheText() {
        activity.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void lifecycleReachesThePlayer() {
        activity.onLowMemory();
        // The three memory calls yield only two lowMemory lines.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.windowFocusChanged(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("crushball://level/3"));
        // A new intent replaces the activity's intent and sends nothing to the player.
        controller.newIntent(link);
        assertSame(link, activity.getIntent());
        controller.pause().stop().destroy();
        // newIntent adds no line, and the player sees pause, stop and destroy in lifecycle order.
        assertEquals(Arrays.asList("lowMemory", "lowMemory", "configurationChanged orientation=2",
                "windowFocusChanged false", "pause", "stop", "destroy"), logs("Unity"));
    }

    @Test
    public void inputReachesThePlayer() {
        long now = SystemClock.uptimeMillis();
        // Each dispatch returns true because the player's injectEvent takes every event.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        // This constructor makes an ACTION_MULTIPLE event (action 2) with KEYCODE_UNKNOWN (0),
        // hence "action=2 code=0" below.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "ok", 0, 0)));
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // The touch reaches the player as a motion event that keeps its source.
        assertTrue(activity.dispatchTouchEvent(touch));
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 0, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        // Joystick motion arrives through the generic-motion path and is forwarded the same way.
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        assertEquals(Arrays.asList(
                "injectEvent key action=0 code=" + KeyEvent.KEYCODE_BUTTON_A,
                "injectEvent key action=1 code=" + KeyEvent.KEYCODE_BUTTON_A,
                "injectEvent key action=2 code=0",
                "injectEvent motion action=0 source=" + InputDevice.SOURCE_TOUCHSCREEN,
                "injectEvent motion action=2 source=" + InputDevice.SOURCE_JOYSTICK), logs("Unity"));
    }

    @Test
    public void systemBarsAreTransparentOverTheContent() {
        activity.hideBottomUIMenu();
        Window window = activity.getWindow();
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Only these three layout flags are checked; others may also be set.
        assertEquals(layout, window.getDecorView().getSystemUiVisibility() & layout);
        int flags = window.getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        // The translucent flags are cleared so the window draws the bars itself, in the
        // transparent colours checked below.
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION));
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
    }
}
