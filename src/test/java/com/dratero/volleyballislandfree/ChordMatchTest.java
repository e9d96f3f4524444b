/*
 * Runs two or three MainActivity instances as phones over the stub Chord network and checks the
 * match protocol through what reaches the game. The UnityPlayer stub logs every message sent to
 * the game, and heard() reads that log and clears it. Every action is followed by idle(), because
 * the stub delivers each Chord event later on the main looper and never inside the call. testNode
 * adds a node that the test drives itself, so it can send hand-made payloads. After each test
 * every phone stops Chord and the application context's manager stops, which takes the test node
 * off every channel.
 */
package com.dratero.volleyballislandfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Two phones, each a MainActivity with its own Chord node, on the in-process network of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ChordMatchTest {
	/**
	 * Keeps every phone built, including a third one, so that stopPhones can stop each of them.
	 */
	private final List<MainActivity> phones = new ArrayList<MainActivity>();
	private MainActivity alice;
	private MainActivity bob;

	@Before
	public void startTwoPhones() {
		alice = phone("Alice");
		bob = phone("Bob");
	}

	@After
	public void stopPhones() {
		for (MainActivity phone : phones)
			phone.stopChord(false);
		// The stub's channel map is static. Without this, a test node left joined could still be
		// reached by later tests in the same run.
		ChordManager.getInstance(RuntimeEnvironment.getApplication()).stop();
		idle();
	}

	private MainActivity phone(String playerName) {
		// Each activity is a Context of its own, and the stub keys managers by Context, so every
		// phone becomes a separate node.
		MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
		phones.add(phone);
		phone.setPlayerName(playerName);
		// 0 is the result a successful start is expected to give; startChordWithoutWifiReturns4
		// checks the result without Wi-Fi.
		assertEquals(0, phone.startChord());
		idle();
		return phone;
	}

	private static void idle() {
		// Runs only the tasks due now, with no clock advance. That is enough because the Chord
		// stub posts its events without delay.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String node(MainActivity phone) {
		// The stub numbers nodes from a static counter that keeps counting across tests, so tests
		// get names here instead of writing them out.
		return ChordManager.getInstance(phone).getName();
	}

	/** A node of the test's own on the channel, that records each payload type it receives as "fromNode:type". */
	private IChordChannel testNode(String channelName, List<String> received) {
		return ChordManager.getInstance(RuntimeEnvironment.getApplication()).joinChannel(channelName,
				(IChordChannelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] {IChordChannelListener.class}, (proxy, method, args) -> {
							// Records args[0] and args[2], the sending node and the payload type.
							// Every listener method is void, so returning null is fine for all of
							// them.
							if (method.getName().equals("onDataReceived"))
								received.add(args[0] + ":" + args[2]);
							return null;
						}));
	}

	/** What the games have heard since the last call. */
	private static List<String> heard() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
			messages.add(item.msg);
		// Clears every tag, not just Unity's, so the next call sees only new messages.
		ShadowLog.clear();
		return messages;
	}

	/** Both games heard their player numbers, one 1 and the other 2, and the opponent's character. */
	private static void assertPlayStarted(int character, int otherCharacter) {
		List<String> heard = heard();
		assertTrue(heard.containsAll(List.of("Main.OnSetPlayerNumber(1)", "Main.OnSetPlayerNumber(2)",
				"Main.OnStartMultiPlay(" + character + ")", "Main.OnStartMultiPlay(" + otherCharacter + ")")));
		// The size check rules out extra messages, such as a second start of play.
		assertEquals(4, heard.size());
	}

	private void startMatch() {
		assertTrue(alice.requestMatch("Bob"));
		idle();
	}

	private void startPlay() {
		startMatch();
		alice.setGameCharacter(3);
		bob.setGameCharacter(5);
		idle();
		// Discards the start-of-play messages so the test body begins with an empty log.
		heard();
	}

	@Test
	public void startChordJoinsThePublicChannelAndStopChordLeavesIt() {
		// Setup alone, with both phones joining the public channel, should have told each phone
		// the other's name.
		assertTrue(heard().containsAll(List.of("Main.OnPlayerNameReceived(Bob)", "Main.OnPlayerNameReceived(Alice)")));
		bob.stopChord(true);
		alice.refreshPlayerList();
		idle();
		// Once Bob has left, Alice's refresh is expected to report exactly one network error to
		// the game.
		assertEquals(List.of("Main.OnNetworkError()"), heard());
	}

	@Test
	public void startChordWithoutWifiReturns4() {
		// Stops first, so that startChord runs fresh. With Wi-Fi off, the stub's
		// getAvailableInterfaceTypes returns an empty list.
		alice.stopChord(false);
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertEquals(4, alice.startChord());
	}

	@Test
	public void discoveryAnnouncesEachNewNameOnce() {
		heard();
		// Alice already heard Bob's name at setup, so receiving it again must not announce him a
		// second time.
		bob.sendPlayerName(node(alice));
		idle();
		assertEquals(List.of(), heard());

		alice.refreshPlayerList();
		idle();
		// After a refresh, Bob's name is expected once more.
		assertEquals(List.of("Main.OnPlayerNameReceived(Bob)"), heard());

		// A phone showing a message box is expected to stay out of the refreshed list.
		bob.showingMessageBox(true);
		alice.refreshPlayerList();
		idle();
		assertEquals(List.of(), heard());
	}

	@Test
	public void acceptedRequestStartsCharacterSelectionOnBothPhones() {
		heard();
		startMatch();
		List<String> heard = heard();
		// Each phone hears the other's name exactly once, and nothing else.
		assertEquals(2, heard.size());
		assertTrue(heard.containsAll(List.of("Main.OnStartMultiplayerCharacterSelection(Bob)",
				"Main.OnStartMultiplayerCharacterSelection(Alice)")));
	}

	@Test
	public void acceptanceAfterACancelledRequestJoinsTheSendersChannel() {
		heard();
		assertTrue(alice.requestMatch("Bob"));
		// Cancelled before idle(), while Bob's acceptance is still to be delivered. Alice is
		// expected to get character selection with null as the opponent, and play then starts
		// normally.
		alice.stopRequestMatch();
		idle();
		assertEquals(List.of("Main.OnStartMultiplayerCharacterSelection(null)",
				"Main.OnStartMultiplayerCharacterSelection(Alice)"), heard());
		alice.setGameCharacter(3);
		bob.setGameCharacter(5);
		idle();
		assertPlayStarted(5, 3);
	}

	@Test
	public void requestIsDeniedWhileBusyOrShowingAMessageBox() {
		// Carol is a third phone, so Bob can be busy with a request of his own.
		phone("Carol");
		heard();
		bob.showingMessageBox(true);
		assertTrue(alice.requestMatch("Bob"));
		idle();
		assertEquals(List.of("Main.OnRequestDenied()"), heard());

		bob.showingMessageBox(false);
		assertTrue(bob.requestMatch("Carol"));
		assertTrue(alice.requestMatch("Bob"));
		idle();
		// Uses contains, not equals, because Carol also hears messages from Bob's request.
		assertTrue(heard().contains("Main.OnRequestDenied()"));
	}

	@Test
	public void otherProtocolVersionIsAnsweredWithAMismatch() {
		List<String> received = new ArrayList<String>();
		IChordChannel channel = testNode("VolleyballIslandPublicChannel", received);
		idle();
		// Drops the join notifications the test node gets, so only the answer is recorded.
		received.clear();
		heard();

		channel.sendData(node(bob), "3", new byte[][] {"Old".getBytes(), {2}});
		idle();
		// A type-3 payload from a foreign node is expected to get exactly one type-10 payload
		// back, sent to that node.
		assertEquals(List.of(node(bob) + ":10"), received);

		// A type-2 payload that carries only a name makes Alice list "Old". Once she has requested
		// a match with it, a type-10 payload reports the mismatch.
		channel.sendData(node(alice), "2", new byte[][] {"Old".getBytes()});
		idle();
		assertTrue(alice.requestMatch("Old"));
		channel.sendData(node(alice), "10", null);
		idle();
		assertEquals(List.of("Main.OnPlayerNameReceived(Old)", "Main.OnNetworkProtocolMismatch()"), heard());
	}

	@Test
	public void shortPayloadsAreIgnored() {
		startMatch();
		// The test node joins the private channel named after Bob's node, which Alice's messages
		// for the match are expected to come from.
		IChordChannel channel = testNode("VolleyballIslandPrivateChannel_" + node(bob), new ArrayList<String>());
		idle();
		heard();
		alice.setGameCharacter(3);
		channel.sendData(node(alice), "6", new byte[][] {{}});
		channel.sendData(node(alice), "7", new byte[][] {new byte[4]});
		channel.sendData(node(alice), "8", null);
		// An empty array, a 4-byte array and a null payload are sent under three payload types.
		// None may reach the game, and the sync time must stay -1.
		idle();
		assertEquals(List.of(), heard());
		assertEquals(-1, alice.getSyncTime());
	}

	@Test
	public void charactersPickedInEitherOrderStartThePlay() {
		startMatch();
		heard();
		alice.setGameCharacter(3);
		idle();
		bob.setGameCharacter(5);
		idle();
		assertPlayStarted(5, 3);

		// Reversed order: Bob picks alone, nothing may start, and play starts only when Alice
		// picks.
		alice.resetMultiplayerCharacterType();
		bob.resetMultiplayerCharacterType();
		bob.setGameCharacter(1);
		idle();
		assertEquals(List.of(), heard());
		alice.setGameCharacter(2);
		idle();
		assertPlayStarted(1, 2);
	}

	@Test
	public void syncReachesTheOpponent() {
		startPlay();
		alice.sendPlayerSync(1, 2, 3, 4);
		idle();
		// A player sync sets time 0 and four values. Index 4 reads 0, within a delta of 0.
		assertEquals(0, bob.getSyncTime());
		for (int i = 0; i < 5; i++)
			assertEquals(i < 4 ? i + 1 : 0, bob.getSync(i), 0);

		alice.sendPlayerAndBallSync(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		idle();
		// A player-and-ball sync sets time 1 and all twelve values.
		assertEquals(1, bob.getSyncTime());
		for (int i = 0; i < 12; i++)
			assertEquals(i + 1, bob.getSync(i), 0);
	}

	@Test
	public void gameSetOverReachesTheOpponent() {
		startPlay();
		alice.sendGameSetOverSync(2);
		idle();
		assertEquals(List.of("Ball.OnGameSetOverSync(2)"), heard());
	}

	@Test
	public void leavingTellsTheOpponentAndBothFindEachOtherAgain() {
		startPlay();
		alice.stopMultiplayerGame(true);
		idle();
		assertEquals(List.of("Main.OnOpponentLeft()"), heard());
		alice.refreshPlayerList();
		bob.refreshPlayerList();
		idle();
		List<String> heard = heard();
		// After the opponent has left, both refreshes are expected to list each other again
		// without a repeated opponent-left message.
		assertTrue(heard.containsAll(List.of("Main.OnPlayerNameReceived(Bob)", "Main.OnPlayerNameReceived(Alice)")));
		assertFalse(heard.contains("Main.OnOpponentLeft()"));
	}
}
