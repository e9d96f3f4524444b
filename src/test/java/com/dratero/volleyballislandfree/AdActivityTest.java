/*
 * Checks the ad helper's banner and interstitial rules under Robolectric. The stub ad SDK writes
 * each load, show, pause and resume to the "Ads" log tag, which adLogs counts. Each test starts
 * with a new MainActivity and a new helper instance, then calls the ad methods. It runs the main
 * looper with idle() before each assertion, so the stub's posted loads have completed.
 */
package com.dratero.volleyballislandfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
	private ViewGroup content;
	private AdActivity ads;

	@Before
	public void start() {
		// Clears the static singleton before the activity is built, so a helper from an earlier
		// test in the same run does not carry its state into this one.
		AdActivity.instance = null;
		// The banner wrapper is expected to end up as the only child of the activity's content
		// frame.
		content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
		ads = AdActivity.instance();
	}

	private static void idle() {
		// Advances the main looper's clock by one second, which runs tasks posted now and any that
		// are delayed by up to a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Counts exact matches only, over every entry logged under the ads tag so far in this test.
	 */
	private static int adLogs(String msg) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdView.LOG_TAG))
			if (item.msg.equals(msg))
				count++;
		return count;
	}

	@Test
	public void initializeBuildsTheBottomBannerOnceAndLoadsIt() {
		ads.initialize();
		// The second call checks that initialize adds no second wrapper: the content frame must
		// still have one child.
		ads.initialize();
		idle();
		assertEquals(1, content.getChildCount());
		LinearLayout wrapper = (LinearLayout) content.getChildAt(0);
		assertSame(ads.adView, wrapper.getChildAt(0));
		assertEquals(View.VISIBLE, wrapper.getVisibility());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, wrapper.getGravity());
		// Expected true once idle() has run the stub banner's posted load and its onAdLoaded
		// callback.
		assertTrue(ads.firstBannerLoaded);
		assertNotNull(ads.interstitialAd);
	}

	@Test
	public void showBannerFadesTheBannerOutAndIn() {
		ads.initialize();
		idle();
		View wrapper = content.getChildAt(0);
		// Hiding is expected to leave the wrapper GONE after a second of looper time and to pause
		// the banner exactly once.
		ads.showBanner(false);
		idle();
		assertEquals(View.GONE, wrapper.getVisibility());
		assertEquals(1, adLogs("banner paused"));
		ads.showBanner(true);
		idle();
		assertEquals(View.VISIBLE, wrapper.getVisibility());
		assertEquals(1, adLogs("banner resumed"));
	}

	@Test
	public void callsBeforeInitializeAreIgnored() {
		ads.showBanner(true);
		ads.loadInterstitial();
		ads.showInterstitial();
		idle();
		assertEquals(0, content.getChildCount());
		assertEquals(0, ads.lastInterstitialShown);
		// The ads log is empty, so not even a banner load was requested before initialize.
		assertTrue(ShadowLog.getLogsForTag(AdView.LOG_TAG).isEmpty());
	}

	@Test
	public void interstitialIsShownOnlyWhenLoadedAndOnceInTwoMinutes() {
		ads.initialize();
		idle();
		// No interstitial has been loaded yet: the stub reports isLoaded() only after a posted
		// load has run. Showing must therefore leave the timestamp at 0.
		ads.showInterstitial();
		idle();
		assertEquals(0, ads.lastInterstitialShown);

		ads.loadInterstitial();
		idle();
		ads.showInterstitial();
		idle();
		long shown = ads.lastInterstitialShown;
		assertTrue(shown > 0);

		ads.loadInterstitial();
		idle();
		// This load succeeds, but the show comes within the minimum interval of the first. The
		// timestamp must stay the same and the log must still hold one show.
		ads.showInterstitial();
		idle();
		assertEquals(shown, ads.lastInterstitialShown);
		assertEquals(1, adLogs("interstitial shown"));

		// Moves the last show back by the interval plus 1 ms. The interstitial loaded above was
		// never shown, so the stub still reports it loaded and this show goes through.
		ads.lastInterstitialShown = System.currentTimeMillis() - AdActivity.MIN_INTERSTITIAL_AD_INTERVAL - 1;
		ads.showInterstitial();
		idle();
		assertEquals(2, adLogs("interstitial shown"));
	}
}
