/*
 * Every action is followed by step(), which advances the main looper so the stubs' posted events
 * have arrived. It then prints the label and whatever the game and the ads logged since the
 * previous step. Only Alice's phone gets the ads, and both phones go through the Chord match in
 * the order a player would use. say() adds a value that is read directly, indented under the last
 * step.
 */
package com.dratero.volleyballislandfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity game's part and no more. Under Robolectric it creates and resumes
 * MainActivity, calls its public methods and AdActivity's as the game's scripts would, and prints
 * what comes back. Then a second phone joins for a local match over Chord. It asserts nothing.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void play() {
		MainActivity alice = Robolectric.buildActivity(MainActivity.class).setup().get();
		step("MainActivity started");
		// Tests the keep-screen-on bit in the window's layout flags.
		say("keeps the screen on: " + ((alice.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));

		AdActivity ads = AdActivity.instance();
		ads.initialize();
		step("AdActivity.initialize()");
		// The parent is the wrapper whose visibility showBanner changes.
		View banner = (View) ads.adView.getParent();
		ads.showBanner(false);
		step("showBanner(false)");
		say("banner visible: " + (banner.getVisibility() == View.VISIBLE));
		ads.showBanner(true);
		step("showBanner(true)");
		say("banner visible: " + (banner.getVisibility() == View.VISIBLE));
		ads.loadInterstitial();
		step("loadInterstitial()");
		ads.showInterstitial();
		step("showInterstitial()");
		ads.loadInterstitial();
		step("loadInterstitial()");
		// The label notes that this show comes within two minutes of the first. AdActivityTest
		// expects no second "interstitial shown" in that case.
		ads.showInterstitial();
		step("showInterstitial() again within two minutes");

		alice.openWebsite();
		step("openWebsite()");
		say(started(alice));
		alice.buyFullVersion();
		step("buyFullVersion()");
		say(started(alice));
		// isChordCompatible logs nothing, so step() prints just the label and say() prints the
		// result.
		step("isChordCompatible()");
		say(Boolean.toString(alice.isChordCompatible()));

		MainActivity bob = Robolectric.buildActivity(MainActivity.class).setup().get();
		step("a second phone: Bob's MainActivity started");
		alice.setPlayerName("Alice");
		bob.setPlayerName("Bob");
		// Both calls run while the string is built, Alice's first. Each phone then has its own
		// node on the stub network.
		step("startChord(): Alice's returns " + alice.startChord() + ", Bob's " + bob.startChord());
		alice.showingMessageBox(true);
		// Alice has a message box open, so this request is expected to be denied. The second
		// request comes after she closes it.
		bob.requestMatch("Alice");
		step("Alice shows a message box; Bob's requestMatch(\"Alice\")");
		alice.showingMessageBox(false);
		bob.requestMatch("Alice");
		step("Alice closes it; Bob's requestMatch(\"Alice\") again");
		// Bob picks first. Play starts once both have picked, in either order.
		bob.setGameCharacter(2);
		step("Bob's setGameCharacter(2)");
		alice.setGameCharacter(4);
		step("Alice's setGameCharacter(4)");
		bob.sendPlayerSync(1.5f, 2.5f, 3.5f, 4.5f);
		step("Bob's sendPlayerSync(1.5, 2.5, 3.5, 4.5)");
		// Asks for five values although a player sync sends four; the fifth shows what an unsent
		// slot reads.
		say("Alice's " + syncs(alice, 5));
		alice.sendPlayerAndBallSync(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		step("Alice's sendPlayerAndBallSync(1 .. 12)");
		say("Bob's " + syncs(bob, 12));
		bob.sendGameSetOverSync(1);
		step("Bob's sendGameSetOverSync(1)");
		alice.stopMultiplayerGame(true);
		step("Alice's stopMultiplayerGame(true)");
		bob.refreshPlayerList();
		step("Bob's refreshPlayerList()");
		alice.stopChord(true);
		bob.stopChord(true);
		step("stopChord(true) on both");
	}

	private static String started(MainActivity phone) {
		// Pops the next intent the activity started and prints its action and data URI.
		Intent intent = shadowOf(phone).getNextStartedActivity();
		return intent.getAction() + " " + intent.getDataString();
	}

	private static String syncs(MainActivity phone, int count) {
		// Prints the sync time and then the values at indices 0 to count - 1.
		StringBuilder floats = new StringBuilder("getSyncTime(): " + phone.getSyncTime() + ", getSync(0 .. " + (count - 1) + "):");
		for (int i = 0; i < count; i++)
			floats.append(' ').append(phone.getSync(i));
		return floats.toString();
	}

	private static void say(String result) {
		System.out.println("    " + result);
	}

	/** Runs what is due on the main looper, then prints the step and what the games heard and the ads did. */
	private static void step(String what) {
		// One second of looper time is enough for the stubs' posted callbacks, which run without
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("> " + what);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals(UnityPlayer.LOG_TAG) || item.tag.equals(AdView.LOG_TAG))
				say(item.tag + ": " + item.msg);
		// Clears the log so the next step prints only its own lines.
		ShadowLog.clear();
	}
}
