/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. The engine sets
 * currentActivity and delivers messages to its GameObjects; this stand-in only logs each message
 * it would deliver, under the tag "UnityPlayer", so a reader and a test can see it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    private static final String LOG_TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}
