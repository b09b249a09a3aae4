/*
 * Stand-in for Unity's player, com.unity3d.player.UnityPlayer, which a real game provides. It keeps
 * only the call that CastManager makes and writes each message to the Android log under the tag
 * "Unity", so that a test or the example can read what Unity would receive. It is compiled with the
 * plug-in and left out of its jar.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
