/*
 * Stand-in for the Unity engine's player, which can't be had here. It keeps the activity the game
 * runs in, and writes each message the Java side sends to the game's scripts to the Android log
 * (tag "Unity"), so that a run shows what the game would hear.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String LOG_TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(LOG_TAG, gameObject + "." + methodName + "(" + message + ")");
	}
}
