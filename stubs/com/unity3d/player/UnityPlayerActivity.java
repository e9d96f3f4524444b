/*
 * Stand-in for the Unity engine's activity, which can't be had here. Like the engine, it makes
 * itself UnityPlayer.currentActivity when created; it runs no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
