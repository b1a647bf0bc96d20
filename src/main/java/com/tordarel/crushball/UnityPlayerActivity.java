/*
 * Hosts a UnityPlayer as the whole content view and forwards lifecycle, input and memory events to
 * it. On first launch, onCreate asks the Play install referrer service for the referrer, maps it
 * to a channel index and reports it to CoreMain; later launches read the stored index instead.
 * Public methods wrap CoreMain calls for ads, levels, missions and tool events, and report ad
 * results back through UnityPlayer.UnitySendMessage to "AndroidHelper". StartShock rate-limits
 * vibration with a counter and a flag that delayed runnables on the main looper clear.
 */
package com.tordarel.crushball;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unapp.shelln.coren.CoreMain;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Channel index: 0 organic, 1 for a utm_source referrer not from google-play, 2 for
	 * "adsplayload", 3 for "youtubeads"; on later launches it comes from "installpt".
	 */
	private int m_ptInd = 0;
    protected UnityPlayer mUnityPlayer;
 // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        try {
			// "Ed_Ad_set" holds the "isfrinit" flag and the stored "installpt" index.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("Ed_Ad_set", MODE_PRIVATE);
			boolean isInitfr = prefs.getBoolean("isfrinit", false);
			if (!isInitfr)
			{
                mReferrerClient = InstallReferrerClient.newBuilder(this).build();
                // startConnection is asynchronous: the listener runs later, after the "isfrinit"
                // flag below is already written, so a failed or lost query is not retried on a
                // later launch.
                mReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        // Only OK is handled. Any other code ends the connection, leaves m_ptInd
                        // at 0 and stores no "installpt".
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // Connection established.
                                ReferrerDetails response = null;
                                try {
                                    response = mReferrerClient.getInstallReferrer();
                                    String referrerUrl = response.getInstallReferrer();
                                    mReferrerClient.endConnection();

                                    Map map = new HashMap();
                                    map.put("installReferrer",referrerUrl);
                                    int ptIndP;
                                    {
                                        // Checks run in order, so a referrer containing both
                                        // "adsplayload" and "utm_source" gets 2. Example:
                                        // "utm_source=google-play&utm_medium=organic" contains
                                        // google-play, so it falls through to 0.
                                        if (referrerUrl.contains("adsplayload"))
                                        {
                                            ptIndP = 2;
                                        }
                                        else if (referrerUrl.contains("youtubeads"))
                                        {
                                            ptIndP = 3;
                                        }
                                        else if (referrerUrl.contains("utm_source") && !referrerUrl.contains("google-play"))
                                        {
                                            ptIndP = 1;
                                        }else
                                        {
                                            ptIndP = 0;
                                        }
                                        m_ptInd = ptIndP;
                                        map.put("installPt",ptIndP+"");
                                        // Appending "" turns a null installer name into the text
                                        // "null".
                                        map.put("installPg",getPackageManager().getInstallerPackageName(getPackageName())+"");
                                        map.put("signkey",getHashKey());
                                        CoreMain.wtEvent("install",map);
                                        if (ptIndP == 0)
                                        {
                                            CoreMain.setUserChnnel("organic");
                                        }else if (ptIndP == 1)
                                        {
                                            CoreMain.setUserChnnel("fb");
                                        }else if (ptIndP == 2)
                                        {
                                            CoreMain.setUserChnnel("adw");
                                        }else if (ptIndP == 3)
                                        {
                                            CoreMain.setUserChnnel("ytb");
                                        }
                                        // Index 1 is not stored; a later launch then reads the
                                        // getInt default of 1, which gives the same value.
                                        if (ptIndP != 1)
                                        {
                                            try {
                                                SharedPreferences.Editor et = getSharedPreferences("Ed_Ad_set", MODE_PRIVATE).edit();
                                                et.putInt("installpt",ptIndP);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                                                {
                                                    et.apply();
                                                }
                                            }catch (Throwable e){}
                                        }
                                    }
                                } catch (RemoteException e) {
                                    // On RemoteException the connection is closed and nothing is
                                    // reported or stored.
                                    mReferrerClient.endConnection();
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                mReferrerClient.endConnection();
                                break;
                        }
                    }
                    @Override
                    public void onInstallReferrerServiceDisconnected() {


                    }
                });
                // Written right after the connection starts, before any referrer result, so this
                // block runs at most once per install data.
                SharedPreferences.Editor et = getSharedPreferences("Ed_Ad_set", MODE_PRIVATE).edit();
                et.putBoolean("isfrinit",true);
                et.apply();
			}else
            {
                // The default 1 covers the unstored index 1 and a first run whose query failed.
                m_ptInd = prefs.getInt("installpt", 1);
            }
		}
		catch (Throwable e)
		{
		}


        try {
            // Schedules the banner first, then starts ad caching; one catch covers both, so a
            // throw in showBanner also skips cacheAd.
            showBanner();
            CoreMain.cacheAd(this);
        }
        catch (Throwable e){}
    }
    /**
     * Assigned in onCreate before startConnection; the listener reads it to fetch and close.
     */
    InstallReferrerClient mReferrerClient;
    /**
     * SHA digest of the signing certificate, Base64-encoded with DEFAULT flags, so it ends in a
     * newline. With several signatures the loop keeps only the last; "default" is returned if the
     * package or algorithm lookup fails.
     */
    private String getHashKey(){
        String res = "default";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (android.content.pm.Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                res = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        return res;
    }
    Handler m_Handler = null;
    /**
     * The delayed post uses a separate main-looper handler, not m_Handler, so resetting m_Handler
     * does not cancel an earlier pending banner; each call queues one more showBannerAd after
     * 10000 ms.
     */
    public void showBanner() {
        try {
            if (m_Handler!=null)
            {
                m_Handler = null;
            }
        }
        catch (Throwable e){}
        m_Handler = new Handler();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CoreMain.showBannerAd(mUnityPlayer);
                }
                catch (Throwable e){
                }

            }
        }, 10000);
    }
	public void doback()
	{

	}
	
    /**
     * Posts to the main thread to open the store details page of this app's own package.
     */
    public void skipMarket() {
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String pkgName = getPackageName();
                    launchAppDetail(pkgName, "com.android.vending");
                }
            });
        }
        catch (Throwable e){
        }
    }

    /**
     * Returns without action on an empty package. A non-empty marketPkg limits the intent to that
     * store app; if no activity can handle it, startActivity throws and the exception is only
     * printed.
     */
    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg)) return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void noAd(String id) {
	}

    /**
     * Sends AdReadyCallback with "1" only when an ad is cached; when none is cached, nothing is
     * sent.
     */
    public void isCatchAd() {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean is = CoreMain.isCacheAd();
                if (is)
                {
                    UnityPlayer.UnitySendMessage("AndroidHelper", "AdReadyCallback", ""+1);
                }
            }
        });
    }

	/**
	 * A non-numeric level makes parseInt throw; the catch drops it and the level is not set.
	 */
	public void SetUserLv(String lv)
	{
        try {
            CoreMain.setUserLv(Integer.parseInt(lv));

        }
        catch (Throwable e){
        }
	}
	
	public void StartMission(String missionId)
	{
		try
		{
            CoreMain.StartMission(missionId);
		}catch (Throwable e){}
	}
	/**
	 * Both branches make the same call, so isSuccess is passed through unchanged.
	 */
	public void EndMission(String missionId,boolean isSuccess,String reason)
	{
        try {
            if (isSuccess)
            {
                CoreMain.EndMission(missionId,isSuccess,reason);
            }
            else
            {
                CoreMain.EndMission(missionId,isSuccess,reason);
            }
        }
        catch (Throwable e){
        }

	}
	/**
	 * Always passes a count of 1; no catch here, so exceptions reach the caller.
	 */
	public void UseTools(String toolsId)
	{
		CoreMain.UseTools(toolsId,1);
	}
	/**
	 * The name is ignored; every call passes 0 and a null callback.
	 */
	public void showIntAd(String name) {
		CoreMain.showIntAd(0, null);
    }
	public void showRwAd(String nameId) {
        // Parsed before posting, so a non-numeric id throws in the caller's thread and no ad is
        // attempted.
        final int Id = Integer.parseInt(nameId);
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean is = CoreMain.isCacheAd();
                if(is) {
                    CoreMain.showRwAd(UnityPlayerActivity.this, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                // Message codes: 2 sends AdCompleteCallback "2"; 3 sends
                                // AdCloseCallback "3"; 4 sends the same close callback and also a
                                // tool event; -1 sends AdErrorCallback "-1"; 1 and -2 send
                                // nothing.
                                switch (msg.what) {
                                    case 1:
                                        break;
                                    case 2:
                                        UnityPlayer.UnitySendMessage("AndroidHelper", "AdCompleteCallback", "" + 2);
                                        break;
                                    case 3:
                                        UnityPlayer.UnitySendMessage("AndroidHelper", "AdCloseCallback", "" + 3);
                                        break;
                                    case 4:
                                        UnityPlayer.UnitySendMessage("AndroidHelper", "AdCloseCallback", "" + 3);
                                        // Tool id is the fixed prefix with the numeric id
                                        // appended, e.g. id 5 gives the prefix followed by "5".
                                        UseTools("\u6FC0\u52B1\u5173\u95ED" + Id);
                                        break;
                                    case -1:
                                        UnityPlayer.UnitySendMessage("AndroidHelper", "AdErrorCallback", "" + -1);
                                        break;
                                    case -2:
                                        break;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Returning false reports the message as not handled by this callback.
                            return false;
                        }
                    });
                }
                else
                {
                    // No ad cached: logs a tool event with a different fixed prefix and the id,
                    // then reports an error to Unity.
                    UseTools("\u6FC0\u52B1\u65E0\u586B\u5145" + Id);
                    // This runnable already runs on the main looper, so runOnUiThread executes the
                    // message immediately rather than queuing it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage("AndroidHelper", "AdErrorCallback" ,"" +-1);
                        }
                    });
                }
            }
        });
    }
    // Keep the latest intent available through getIntent().
    @Override protected void onNewIntent(Intent intent)
    {
        // setIntent replaces the stored intent; the player is not told of the new intent here.
        setIntent(intent);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override protected void onStart()
    {
        super.onStart();
        mUnityPlayer.start();
    }

    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.stop();
    }

    // Low Memory Unity
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical level reaches the player; all other trim levels are passed to the
        // superclass alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    // Notify Unity of the configuration change.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Force event injection of multiple key events by overriding dispatchKeyEvent().
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to the player; all others take the normal dispatch
        // path, which reaches onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

	/**
	 * No effect below Lollipop. The flags lay the content out behind the status and navigation
	 * bars and make both transparent; no hide flag is set, so the bars stay visible.
	 */
	protected void hideBottomUIMenu()
	{
	    try
	    {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			{
				Window window = getWindow();
				// Translucent flags must be cleared for the setStatusBarColor and
				// setNavigationBarColor calls below to apply.
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				View decorView = window.getDecorView();
				// Lay the content out behind the status and navigation bars.
				int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

				decorView.setSystemUiVisibility(
				    uiOptions);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.TRANSPARENT);
				window.setNavigationBarColor(Color.TRANSPARENT);
			}
		}
	    catch (Throwable e){

	    }
	}

	public void buyItem(String itemId)
	{

	}
    // Resets the vibration request counter.
    private Runnable m_resetShockNum = new Runnable() {
        @Override
        public void run() {
            try {
                m_shockNum = 0;
            }catch (Throwable e){}
        }
    };
    // Ends the current vibration window.
    private Runnable m_endShock = new Runnable() {
        @Override
        public void run() {
            try {
                m_isShock = false;
            }catch (Throwable e){}
        }
    };
    /**
     * True while a 600 ms vibration window is open; only m_endShock clears it.
     */
    public boolean m_isShock = false;
    /**
     * Calls counted since the last reset; m_resetShockNum and the sixth-call branch set it back to
     * 0.
     */
    public int m_shockNum = 0;
    /**
     * timer is the repeat index passed to Vibrator.vibrate, so -1 plays the pattern once. Trace
     * for six calls within 300 ms: call 1 schedules the counter reset, opens the window and
     * vibrates; calls 2–5 only raise the count; call 6 sets the count to 0 and plays a 100 ms
     * pulse. After the 300 ms reset, the next call schedules a new reset.
     */
    public void StartShock(long[] pattern,int timer) {
        try {
            // Only a call that finds the counter at zero schedules a reset, so one reset is
            // scheduled per burst.
            if (m_shockNum <= 0) {
                Handler mHandler = new Handler(Looper.getMainLooper());

                mHandler.postDelayed(m_resetShockNum, 300);
            }
            m_shockNum++;

            if (!m_isShock) {
                m_isShock = true;
                Handler mHandler2 = new Handler(Looper.getMainLooper());
                mHandler2.postDelayed(m_endShock, 600);

                Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
                if (vibrator != null)
                {
                    // Cancelling first stops any vibration still running before the new pattern
                    // starts.
                    vibrator.cancel();
                    vibrator.vibrate(pattern, timer);
                }
            }else
            {
                if (m_shockNum >= 6) {
                    m_shockNum = 0;
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    if (vibrator != null){
                    vibrator.cancel();
                    vibrator.vibrate(new long[]{0, 100}, timer);
                }
                }
            }
        }
        catch (Throwable e){}
    }

    /**
     * Time in ms of the last toast shown by exit; 0 at first, so the first call always shows it.
     */
    private long time = 0;

    private void exit()
    {
        try {
            // A toast appears only if more than 2000 ms have passed since the last one; this
            // method does not close the activity.
            if (System.currentTimeMillis() - time > 2000) {
                time = System.currentTimeMillis();
                showToast("Press again to discard");
            }
        }catch (Throwable e){}
    }

    public void showToast(String str)
    {
        Toast.makeText(UnityPlayerActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Message code 1 finishes the activity; every other code is ignored. It returns false in all
     * cases.
     */
    private class MyCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        finish();
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }
    }
    private MyCallBack m_callBackAdBase = new MyCallBack();
}
