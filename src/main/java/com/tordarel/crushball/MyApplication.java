/*
 * Sets up process-wide state before any activity starts. A static initializer sets the Facebook
 * app id when the class loads, so the id is in place before onCreate. onCreate stores the
 * application in a static field, logs app activation and calls initSdk to start CoreMain and
 * register ad slots. It then requests deferred app link data. In a process that Audience Network
 * reports as its own ads process, initSdk returns before any slot is registered.
 */
package com.tordarel.crushball;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.unapp.shelln.coren.CoreMain;

public class MyApplication extends MultiDexApplication{
	static {
		FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
	}
	public static Context mConetext;
    @Override
    public void onCreate() {
        super.onCreate();
        // Static context for the process lifetime; it stays null until this line runs.
        mConetext = this;
        AppEventsLogger.activateApp(this);
        initSdk();
        try {
            // The completion handler is empty, so fetched link data is dropped; the catch lets
            // startup continue if the request throws.
            AppLinkData.fetchDeferredAppLinkData(this,
                    "YOUR_FACEBOOK_APP_ID",
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        }
                    }
            );
        }
        catch (Throwable e){}
    }
    public void initSdk()
    {
    	CoreMain.init(this, "YOUR_CORE_APP_ID", "YOUR_CORE_APP_KEY");
    	// CoreMain is initialized before this check, so the ads process still gets init and one
    	// tool event, but no slot registration.
    	if (AudienceNetworkAds.isInAdsProcess(this)) {
            CoreMain.UseTools("isInAdsProcess",1);
            return;
        }
    	try {

            // Slots 13 to 20 each get two entries, keyed "1" and "2"; slots 13–16 pass "3" as
            // third argument, 17–20 pass "4". The first Throwable skips all later registrations
            // silently.
            CoreMain.setAdInInfo(13,"1","3","YOUR_FB_PLACEMENT_ID_13");
            CoreMain.setAdInInfo(13,"2","3","YOUR_ADMOB_AD_UNIT_ID_13");


            CoreMain.setAdInInfo(14,"1","3","YOUR_FB_PLACEMENT_ID_14");
            CoreMain.setAdInInfo(14,"2","3","YOUR_ADMOB_AD_UNIT_ID_14");

            CoreMain.setAdInInfo(15,"1","3","YOUR_FB_PLACEMENT_ID_15");
            CoreMain.setAdInInfo(15,"2","3","YOUR_ADMOB_AD_UNIT_ID_15");

            CoreMain.setAdInInfo(16,"1","3","YOUR_FB_PLACEMENT_ID_16");
            CoreMain.setAdInInfo(16,"2","3","YOUR_ADMOB_AD_UNIT_ID_16");

            CoreMain.setAdInInfo(17,"1","4","YOUR_FB_PLACEMENT_ID_17");
            CoreMain.setAdInInfo(17,"2","4","YOUR_ADMOB_AD_UNIT_ID_17");

            CoreMain.setAdInInfo(18,"1","4","YOUR_FB_PLACEMENT_ID_18");
            CoreMain.setAdInInfo(18,"2","4","YOUR_ADMOB_AD_UNIT_ID_18");

            CoreMain.setAdInInfo(19,"1","4","YOUR_FB_PLACEMENT_ID_19");
            CoreMain.setAdInInfo(19,"2","4","YOUR_ADMOB_AD_UNIT_ID_19");

            CoreMain.setAdInInfo(20,"1","4","YOUR_FB_PLACEMENT_ID_20");
            CoreMain.setAdInInfo(20,"2","4","YOUR_ADMOB_AD_UNIT_ID_20");
        }
    	catch (Throwable e){}
    	
    }
}
