// Stand-in for Unity's UnityPlayer (the host engine, not served): the current activity and the
// message channel to C#. A message is written as one log line under tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
