package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, the host program that loads these plugins.
 * It only writes each message that the plugins send to Unity to the log, under the tag "Unity".
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
