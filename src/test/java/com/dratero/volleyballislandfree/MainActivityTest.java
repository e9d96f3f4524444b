/*
 * Checks MainActivity's own behaviour under Robolectric: the keep-screen-on window flag, and the
 * intents it starts for the website and the store, with a fallback when no store app exists. It
 * also checks the manufacturer test for Chord and that lifecycle events reach the banner, which it
 * reads from the ad stub's log lines. Each test builds a new activity after the ad singleton has
 * been reset.
 */
package com.dratero.volleyballislandfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// Resets the ad singleton so that the banner, once initialized, belongs to this test's
		// activity.
		AdActivity.instance = null;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startKeepsTheScreenOn() {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void openWebsiteViewsTheStudioSite() {
		activity.openWebsite();
		// Takes the next recorded intent from the shadow; nothing is actually launched.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://gamestudio.example", intent.getDataString());
	}

	@Test
	public void buyFullVersionOpensTheStoreOrElseTheWebPage() {
		activity.buyFullVersion();
		// By default Robolectric records any started intent whether or not something resolves it,
		// so the market intent is what is seen here.
		assertEquals("market://details?id=com.example.fullversion", shadowOf(activity).getNextStartedActivity().getDataString());

		// no store app: only a browser handles the web page
		String page = "http://gamestudio.example/VolleyballIsland";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		// With checks on, startActivity throws ActivityNotFoundException for an intent nothing
		// resolves. Only the web page has a handler, so buyFullVersion must fall back to it.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.buyFullVersion();
		assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void chordIsCompatibleOnlyOnSamsung() {
		// ShadowBuild sets Build.MANUFACTURER for the check. Lower-case "samsung" passes and
		// "Google" does not.
		ShadowBuild.setManufacturer("samsung");
		assertTrue(activity.isChordCompatible());
		ShadowBuild.setManufacturer("Google");
		assertFalse(activity.isChordCompatible());
	}

	@Test
	public void lifecycleHandsOnToTheBanner() {
		AdActivity.instance().initialize();
		shadowOf(Looper.getMainLooper()).idle();
		// setup() has already resumed the activity. Clearing the log leaves only the entries
		// caused by the lifecycle calls below.
		ShadowLog.clear();
		// Five transitions give four lines: stop adds no banner call, and destroy logs only
		// "banner destroyed".
		controller.pause().resume().pause().stop().destroy();
		List<String> banner = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdView.LOG_TAG))
			banner.add(item.msg);
		assertEquals(List.of("banner paused", "banner resumed", "banner paused", "banner destroyed"), banner);
	}
}
