/*
 * Stand-in for the ad-mediation and analytics SDK, which no package registry serves. It reaches
 * no ad network or analytics server: each call is logged (tag "CoreMain") with its arguments, and
 * one stand-in ad can be cached, shown and used up.
 */
package com.unapp.shelln.coren;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Map;

public class CoreMain {
    private static final String TAG = "CoreMain";
    /** What the cached stand-in ad was loaded for, or null when none is cached. */
    private static String cachedAd;

    public static void init(Context context, String appId, String appKey) {
        Log.i(TAG, "init " + appId + " " + appKey);
    }

    public static void setAdInInfo(int slot, String network, String type, String unitId) {
        Log.i(TAG, "setAdInInfo " + slot + " " + network + " " + type + " " + unitId);
    }

    public static void UseTools(String toolId, int count) {
        Log.i(TAG, "UseTools " + toolId + " " + count);
    }

    public static void wtEvent(String name, Map params) {
        Log.i(TAG, "wtEvent " + name + " " + params);
    }

    public static void setUserChnnel(String channel) {
        Log.i(TAG, "setUserChnnel " + channel);
    }

    public static void setUserLv(int level) {
        Log.i(TAG, "setUserLv " + level);
    }

    public static void StartMission(String missionId) {
        Log.i(TAG, "StartMission " + missionId);
    }

    public static void EndMission(String missionId, boolean isSuccess, String reason) {
        Log.i(TAG, "EndMission " + missionId + " " + isSuccess + " " + reason);
    }

    public static void showBannerAd(ViewGroup container) {
        Log.i(TAG, "showBannerAd " + container.getClass().getSimpleName());
    }

    public static void cacheAd(Activity activity) {
        cachedAd = activity.getClass().getSimpleName();
        Log.i(TAG, "cacheAd " + cachedAd);
    }

    public static boolean isCacheAd() {
        return cachedAd != null;
    }

    public static void showIntAd(int slot, Handler.Callback callback) {
        Log.i(TAG, "showIntAd " + slot + (isCacheAd() ? " shown" : " no ad"));
        cachedAd = null;
    }

    /**
     * Shows the cached ad as a fully watched rewarded ad and reports 1 (shown), 2 (complete) and
     * 3 (closed) to the callback on the main looper; without a cached ad it reports -1 (error).
     */
    public static void showRwAd(Activity activity, Handler.Callback callback) {
        boolean shown = isCacheAd();
        Log.i(TAG, "showRwAd " + (shown ? "shown" : "no ad"));
        cachedAd = null;
        Handler handler = new Handler(Looper.getMainLooper(), callback);
        for (int code : shown ? new int[]{1, 2, 3} : new int[]{-1}) {
            handler.sendMessage(Message.obtain(handler, code));
        }
    }
}
