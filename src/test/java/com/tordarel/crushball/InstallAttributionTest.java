/*
 * Checks install attribution. A first launch queries the Play Store referrer service, maps the
 * referrer to the m_ptInd index and a setUserChnnel channel, logs a wtEvent install, and stores
 * the index and a flag in the Ed_Ad_set preferences. setUp signs the package and records the Play
 * Store as installer. installPlayStore registers a bindable referrer service. firstLaunch clears
 * preferences and logs, so each case starts as a fresh install.
 */
package com.tordarel.crushball;

import static com.tordarel.crushball.AppStartTest.launch;
import static com.tordarel.crushball.AppStartTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The first launch reads the Play Store install referrer; later launches read the stored index. */
@RunWith(PhoneTestRunner.class)
public class InstallAttributionTest {
    private static final String VENDING = "com.android.vending";
    /**
     * The expected signkey for the signature set in setUp, trailing newline included; changing
     * that signature changes this value.
     */
    private static final String SIGNKEY = "/94SmwPCCb2gBxh2QIfb0bOvkDp=\n";

    private Application app;
    private SharedPreferences prefs;
    private String referrer;
    private int referrerQueries;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Ed_Ad_set", 0);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Gives the package a signature, which the install event reports as signkey.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("crushball release key".getBytes())};
        // Records the installer, which the install event reports as installPg.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), VENDING);
    }

    /** The phone gets a Play Store whose referrer service answers with {@link #referrer}. */
    private void installPlayStore() {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = VENDING;
        store.versionCode = 80837300;
        packageManager.installPackage(store);
        ComponentName service = new ComponentName(VENDING,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(service);
        // The filter on the referrer bind action lets bindService resolve to this component, and
        // the shadow then hands over the stub below as its binder.
        packageManager.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // Counts each query, so tests can tell whether a launch asked the store.
                referrerQueries++;
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }

    private Activity firstLaunch(String installReferrer) throws Exception {
        referrer = installReferrer;
        // commit() writes synchronously, so the launch sees empty preferences.
        prefs.edit().clear().commit();
        ShadowLog.reset();
        Activity activity = launch().get();
        // Runs the main looper so the referrer answer is handled before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int installIndex(Activity activity) throws Exception {
        Field index = UnityPlayerActivity.class.getDeclaredField("m_ptInd");
        // m_ptInd is private, so it is read by reflection.
        index.setAccessible(true);
        return index.getInt(activity);
    }

    private static String channel() {
        return logged("setUserChnnel ");
    }

    @Test
    public void referrerGivesIndexChannelAndStoredIndex() throws Exception {
        installPlayStore();
        // The four cases map as follows: this referrer gives index 2, channel adw and stored 2;
        // youtubeads gives ytb and stored 3; utm_source=x gives index 1, fb and no stored index;
        // utm_source=google-play gives 0, organic and stored 0.
        Activity activity = firstLaunch("utm_source=abc&campaign=adsplayload");
        assertEquals(2, installIndex(activity));
        assertEquals("adw", channel());
        assertEquals(2, prefs.getInt("installpt", -1));
        // isfrinit is set on the first launch, and a later launch with it set makes no referrer
        // query, as the next test checks.
        assertTrue(prefs.getBoolean("isfrinit", false));
        String event = logged("wtEvent install ");
        assertTrue(event, event.contains("installReferrer=utm_source=abc&campaign=adsplayload"));
        assertTrue(event, event.contains("installPt=2"));
        assertTrue(event, event.contains("installPg=" + VENDING));
        assertTrue(event, event.contains("signkey=" + SIGNKEY));

        firstLaunch("youtubeads");
        assertEquals("ytb", channel());
        assertEquals(3, prefs.getInt("installpt", -1));

        activity = firstLaunch("utm_source=x");
        assertEquals(1, installIndex(activity));
        assertEquals("fb", channel());
        // Index 1 leaves installpt unset.
        assertFalse(prefs.contains("installpt"));

        activity = firstLaunch("utm_source=google-play");
        assertEquals(0, installIndex(activity));
        assertEquals("organic", channel());
        assertEquals(0, prefs.getInt("installpt", -1));
    }

    @Test
    public void laterLaunchReadsStoredIndexAndAsksNothing() throws Exception {
        installPlayStore();
        firstLaunch("adsplayload");
        assertEquals(1, referrerQueries);
        ShadowLog.reset();
        // Preferences are kept this time, so the stored index 2 is read back without a new query.
        assertEquals(2, installIndex(launch().get()));

        firstLaunch("utm_source=x");
        assertEquals(2, referrerQueries);
        ShadowLog.reset();
        // With no installpt stored after index 1, the relaunch still gives 1, sends no channel and
        // makes no query.
        assertEquals(1, installIndex(launch().get()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, referrerQueries);
        assertEquals(null, channel());
    }

    @Test
    public void withoutPlayStoreOnlyTheFlagIsStored() throws Exception {
        Activity activity = firstLaunch("adsplayload");
        // Without a Play Store nothing is queried: the index is 0, there is no channel and no
        // install event, and only isfrinit is stored.
        assertEquals(0, installIndex(activity));
        assertEquals(null, channel());
        assertEquals(null, logged("wtEvent"));
        assertEquals(Collections.singleton("isfrinit"), prefs.getAll().keySet());
    }
}
