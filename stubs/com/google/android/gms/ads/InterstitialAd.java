/*
 * Stand-in for the Google Mobile Ads SDK's interstitial, which can't be had here: no network and no
 * ad. loadAd completes later on the main looper; show() shows a loaded interstitial once, written to
 * the Android log (tag "Ads"), and afterwards it is no longer loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loaded = true;
			Log.i(AdView.LOG_TAG, "interstitial loaded");
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			loaded = false;
			Log.i(AdView.LOG_TAG, "interstitial shown");
		}
	}
}
