// A stand-in for Unity's UnityPlayer: Unity is not rebuilt. It writes what it receives to Logcat.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs; real Unity delivers this to a scene GameObject.
        Log.d("UnityPlayer", gameObject + " " + methodName + " " + message);
    }
}
