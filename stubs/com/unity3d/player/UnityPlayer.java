// Stand-in for the Unity engine's player: UnitySendMessage logs each message under the tag "Unity"
// as "object.method: text", where the start and the tests read what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
