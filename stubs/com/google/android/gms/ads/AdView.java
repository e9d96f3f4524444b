/*
 * Stand-in for the Google Mobile Ads SDK's banner, which can't be had here: no network and no ad.
 * loadAd completes later on the main looper and then tells the listener onAdLoaded(). Loads,
 * pauses, resumes and the destroy are written to the Android log (tag "Ads").
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public static final String LOG_TAG = "Ads";

	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			Log.i(LOG_TAG, "banner loaded");
			if (adListener != null)
				adListener.onAdLoaded();
		});
	}

	public void pause() {
		Log.i(LOG_TAG, "banner paused");
	}

	public void resume() {
		Log.i(LOG_TAG, "banner resumed");
	}

	public void destroy() {
		Log.i(LOG_TAG, "banner destroyed");
	}
}
