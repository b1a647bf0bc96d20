/*
 * Stand-in for the Unity engine's player view, which no package registry serves. It renders
 * nothing: it is a plain FrameLayout, and each call the host makes is logged (tag "Unity") so
 * that the host's lifecycle and input forwarding can be seen.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Logs the message that would be handed to the method of the game object. */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + arg + ")");
    }

    public void start() { Log.i(TAG, "start"); }

    public void resume() { Log.i(TAG, "resume"); }

    public void pause() { Log.i(TAG, "pause"); }

    public void stop() { Log.i(TAG, "stop"); }

    public void destroy() { Log.i(TAG, "destroy"); }

    public void lowMemory() { Log.i(TAG, "lowMemory"); }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged orientation=" + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    /** The player takes every event it is given. */
    public boolean injectEvent(KeyEvent event) {
        Log.i(TAG, "injectEvent key action=" + event.getAction() + " code=" + event.getKeyCode());
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        Log.i(TAG, "injectEvent motion action=" + event.getAction() + " source=" + event.getSource());
        return true;
    }
}
