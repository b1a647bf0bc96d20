/*
 * Checks the ad calls UnityPlayerActivity makes into CoreMain and the callbacks it sends back to
 * the game, by comparing CoreMain log lines and the UnitySendMessage lines logged under the Unity
 * tag. CoreMain holds one cached ad that any show call clears, so the order of calls within a test
 * decides whether an ad is ready.
 */
package com.tordarel.crushball;

import static com.tordarel.crushball.AppStartTest.launch;
import static com.tordarel.crushball.AppStartTest.logged;
import static com.tordarel.crushball.AppStartTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.unapp.shelln.coren.CoreMain;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** The banner, the ad cache and the ads the game asks for. */
@RunWith(PhoneTestRunner.class)
public class AdsTest {
    private UnityPlayerActivity activity;
    private long launchedAt;

    @Before
    public void setUp() throws Exception {
        // Read before launching, so the banner delay is measured from a moment no later than the
        // activity's creation.
        launchedAt = SystemClock.uptimeMillis();
        activity = (UnityPlayerActivity) launch().get();
    }

    /** What the game objects were sent since the last reset, after the main looper has run. */
    private static List<String> sentToGame() {
        // CoreMain posts the rewarded-ad results through a Handler on the main looper, so they
        // reach the game only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = logs("Unity");
        // Drops the lifecycle lines the player logs at launch, leaving only the messages for the
        // game.
        sent.removeAll(Arrays.asList("start", "resume"));
        return sent;
    }

    @Test
    public void adIsCachedAtStartAndBannerComesAfterTenSeconds() {
        assertEquals("UnityPlayerActivity", logged("cacheAd "));
        assertTrue(CoreMain.isCacheAd());
        // Idles to 1 ms short of 10 s after launchedAt; if launching took 30 ms, it idles 9969 ms.
        // No banner yet, and one more millisecond shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launchedAt + 9999 - SystemClock.uptimeMillis()));
        assertEquals(null, logged("showBannerAd "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("UnityPlayer", logged("showBannerAd "));
    }

    @Test
    public void adReadyIsReportedOnlyWithACachedAd() {
        activity.isCatchAd();
        assertEquals(Collections.singletonList("UnitySendMessage AndroidHelper.AdReadyCallback(1)"), sentToGame());
        // Showing the interstitial clears the cached ad, so the second query sends no ready
        // callback.
        activity.showIntAd("any");
        ShadowLog.reset();
        activity.isCatchAd();
        assertEquals(Collections.emptyList(), sentToGame());
    }

    @Test
    public void rewardedAdReportsCompleteAndCloseOrError() {
        // CoreMain posts 1, 2 and 3, but only 2 and 3 reach the game, each passed as its own code.
        activity.showRwAd("7");
        assertEquals(Arrays.asList("UnitySendMessage AndroidHelper.AdCompleteCallback(2)",
                "UnitySendMessage AndroidHelper.AdCloseCallback(3)"), sentToGame());
        assertFalse(CoreMain.isCacheAd());

        ShadowLog.reset();
        // The first call used up the ad, so CoreMain posts -1, which is forwarded as an error, and
        // the id is logged through UseTools after a fixed prefix with count 1.
        activity.showRwAd("7");
        assertEquals(Collections.singletonList("UnitySendMessage AndroidHelper.AdErrorCallback(-1)"), sentToGame());
        assertEquals("\u6FC0\u52B1\u65E0\u586B\u5145" + "7 1", logged("UseTools "));

        // The id is parsed as a decimal integer, and the parse failure is not caught.
        try {
            activity.showRwAd("seven");
            fail("a non-decimal id reaches the caller");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void interstitialIsShownWhateverTheName() {
        activity.showIntAd("any");
        assertEquals("0 shown", logged("showIntAd "));
        assertFalse(CoreMain.isCacheAd());
    }
}
