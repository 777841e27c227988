/*
 * Runs the app's online screens against a local GameServer on a free port. Connection.sServer
 * points at it before each test, and the server is stopped after. The opponent plays by direct
 * HTTP calls through http and as, with the query names the app sends. The app's side goes through
 * taps and waitFor, because its answers arrive on Connection threads. pairs turns a game's card
 * values into an order that takes every pair, and enemyFlips and flip play such orders for the
 * opponent and for the app.
 */
package com.melsadex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Every online screen through Connection, against the game server stand-in; the opponent plays over HTTP
public class OnlineTest extends MemoryTestBase
{
	GameServer server;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the server choose a free port. "1" is the version it accepts: the login
		// test's server with "2" makes the app show the wrong-version toast.
		server = new GameServer(0, "1");
		Connection.sServer = "http://127.0.0.1:" + server.getPort() + "/";
	}

	@After
	public void stopServer()
	{
		// The active Session is one shared object, so a user opened by a test is closed here.
		// setUser(null) also tells its registered callbacks.
		if (Session.getActiveSession().isOpened())
			Session.getActiveSession().setUser(null);
		server.stop();
	}

	static String http(String sQuery)
	{
		try (InputStream in = new URL(Connection.sServer + sQuery).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static String as(String sUser, String sQuery)
	{
		// Appends the user and the fixed test password as the u and p parameters.
		return http(sQuery + "&u=" + sUser + "&p=secret");
	}

	static void register(String sUser)
	{
		as(sUser, "reg.php?v=1&fb=0");
	}

	// The app logs in by itself with a saved account
	static MemoryActivity online(String sUser)
	{
		register(sUser);
		MemoryActivity a = start();
		// The account is saved after start but before the online button is tapped, and the app
		// logs in from it without any typing.
		a.getSharedPreferences("MemorySettings", 0).edit().putString("username", sUser).putString("password", "secret").commit();
		tap(a, R.id.button_mp_online);
		waitFor(() -> a.findViewById(R.id.button_random) != null);
		return a;
	}

	static ListAdapter list(MemoryActivity a, int id)
	{
		return ((ListView) a.findViewById(id)).getAdapter();
	}

	static String row(MemoryActivity a, int id, int i)
	{
		Model m = (Model) list(a, id).getItem(i);
		return m.getTitle() + "|" + m.getCounter();
	}

	static TextView rowView(MemoryActivity a, int i, int idView)
	{
		ListView list = a.findViewById(R.id.listView);
		return list.getAdapter().getView(i, null, list).findViewById(idView);
	}

	// The opponent waited first and has the first turn; answers the game from his side
	static String[] randomGame(MemoryActivity a, String sEnemy)
	{
		// The opponent asks for a random game first. After the app joins, his second answer loses
		// its first character and is split at ";". g[2] is sent back as the game id, and g[5]
		// holds the comma-separated card values.
		assertEquals("1", as(sEnemy, "game.php?n="));
		tap(a, R.id.button_random);
		waitFor(() -> a.findViewById(R.id.tableLayout) != null);
		return as(sEnemy, "game.php?n=").substring(1).split(";");
	}

	static void searchAndChallenge(MemoryActivity a, String sName)
	{
		tap(a, R.id.button_search);
		submit(a, R.id.edit_search, sName, R.id.button_search_user);
		// A search for one name gives a list with exactly that player's row, and tapping its title
		// challenges him.
		waitFor(() -> list(a, R.id.listView).getCount() == 1);
		rowView(a, 0, R.id.item_title).performClick();
		waitFor(() -> a.findViewById(R.id.tableLayout) != null);
	}

	// Card indices pair by pair, from the game's values
	static List<Integer> pairs(String sValues)
	{
		List<String> values = Arrays.asList(sValues.split(","));
		List<Integer> order = new ArrayList<Integer>();
		// Example: values "7,3,7,3" give 0,2,1,3, each first card followed by the last card with
		// the same value. 42 is the number of cards in the online field, 21 pairs.
		for (int i = 0; i < 42; i++)
			if (!order.contains(i))
				order.addAll(Arrays.asList(i, values.lastIndexOf(values.get(i))));
		return order;
	}

	static void enemyFlips(String sEnemy, String[] g, int iFirstMove, List<Integer> cards)
	{
		// The opponent's moves are numbered on from iFirstMove, and each flip must be answered "3"
		// for the test to go on.
		for (int k = 0; k < cards.size(); k++)
			assertEquals("3", as(sEnemy, "play.php?g=" + g[2] + "&f=" + cards.get(k) + "&i=" + (iFirstMove + k)));
	}

	// The opponent opens with a miss; the app sees both cards, then they turn back and the turn passes
	static void enemyMisses(MemoryActivity a, String sEnemy, String[] g, List<Integer> cards)
	{
		// Entries 0 and 2 start different pairs, so these two flips, moves 1 and 2, are a miss.
		enemyFlips(sEnemy, g, 1, Arrays.asList(cards.get(0), cards.get(2)));
		// Waiting until the second card shows and then hides again covers both the app showing the
		// miss and turning the cards back.
		waitFor(() -> shown(a, cards.get(2)));
		waitFor(() -> !shown(a, cards.get(2)));
	}

	static void flip(MemoryActivity a, List<Integer> cards)
	{
		for (int iCard : cards)
			tap(a, iCard);
	}

	@Test
	public void loginAndRegisterCheckInputAndToastEachError() throws IOException
	{
		MemoryActivity a = start();
		tap(a, R.id.button_mp_online);
		assertNotNull(a.findViewById(R.id.fb_login_button));
		assertNotNull(a.findViewById(R.id.button_login));
		tap(a, R.id.button_reg);
		type(a, R.id.edit_username, "al");
		submit(a, R.id.edit_password, "secret", R.id.button_reg);
		assertEquals(a.getString(R.string.http_login_lengthuserpw), toast());
		submit(a, R.id.edit_username, "alice", R.id.button_reg);
		waitFor(() -> a.findViewById(R.id.button_random) != null);
		assertEquals(a.getString(R.string.http_login_registered), toast());
		tap(a, R.id.button_logout);

		tap(a, R.id.button_mp_online);
		tap(a, R.id.button_reg);
		type(a, R.id.edit_username, "alice");
		submit(a, R.id.edit_password, "other", R.id.button_reg);
		waitForToast(a, R.string.http_login_exist);
		back(a);
		tap(a, R.id.button_login);
		type(a, R.id.edit_username, "alice");
		submit(a, R.id.edit_password, "wrong", R.id.button_login);
		waitForToast(a, R.string.http_login_wrongpw);
		submit(a, R.id.edit_username, "nobody", R.id.button_login);
		waitForToast(a, R.string.http_login_nouser);
		// A server that accepts only version "2" turns the app's version 1 login into the
		// wrong-version toast.
		GameServer newer = new GameServer(0, "2");
		Connection.sServer = "http://127.0.0.1:" + newer.getPort() + "/";
		tap(a, R.id.button_login);
		waitForToast(a, R.string.http_login_wrongversion);
		newer.stop();
		assertNotNull(a.findViewById(R.id.button_sp));
	}

	@Test
	public void savedAccountLogsInAndLogoutForgetsIt()
	{
		MemoryActivity a = online("alice");
		assertEquals(a.getString(R.string.game_loggedinas) + "|null", row(a, R.id.listViewLogin, 0));
		assertEquals("alice|0", row(a, R.id.listViewLogin, 1));
		assertEquals(View.GONE, a.findViewById(R.id.listView).getVisibility());
		tap(a, R.id.button_logout);
		assertNotNull(a.findViewById(R.id.button_sp));
		assertEquals("", a.getSharedPreferences("MemorySettings", 0).getString("username", null));
		tap(a, R.id.button_mp_online);
		assertNotNull(a.findViewById(R.id.button_reg));
		back(a);
	}

	@Test
	public void searchFindsPlayersAndTogglesFriends()
	{
		register("bob");
		MemoryActivity a = online("alice");
		tap(a, R.id.button_search);
		// Names of fewer than three letters are refused with a toast at once, before any request
		// is sent.
		submit(a, R.id.edit_search, "bo", R.id.button_search_user);
		assertEquals(a.getString(R.string.http_login_lengthuser), toast());
		submit(a, R.id.edit_search, "alice", R.id.button_search_user);
		waitForToast(a, R.string.http_search_own);
		submit(a, R.id.edit_search, "nobody", R.id.button_search_user);
		waitForToast(a, R.string.http_search_notfound);
		submit(a, R.id.edit_search, "bob", R.id.button_search_user);
		waitFor(() -> list(a, R.id.listView).getCount() == 1);
		assertEquals("bob|+Freund", row(a, R.id.listView, 0));
		TextView counter = rowView(a, 0, R.id.item_counter);
		counter.performClick();
		waitFor(() -> counter.getText().toString().equals("-Freund"));
		// The server's friend answer for alice gains bob after the first tap and loses him after
		// the second.
		assertEquals("2bob", as("alice", "friends.php?t=2&n="));
		counter.performClick();
		waitFor(() -> counter.getText().toString().equals("+Freund"));
		assertEquals("2", as("alice", "friends.php?t=2&n="));
	}

	@Test
	public void friendsListShowsFriendsOrToastsWhenNone()
	{
		register("bob");
		MemoryActivity a = online("alice");
		tap(a, R.id.button_friends);
		waitForToast(a, R.string.http_friends_nofriends);
		// alice adds bob over HTTP, so the second tap finds one friend.
		assertEquals("1", as("alice", "friends.php?t=0&n=bob"));
		tap(a, R.id.button_friends);
		waitFor(() -> a.findViewById(R.id.button_random) == null);
		assertEquals(a.getString(R.string.game_friendlist) + "|null", row(a, R.id.listView, 0));
		assertEquals("bob|-Freund", row(a, R.id.listView, 1));
	}

	@Test
	public void toplistShowsTenBestAndSwitchesToOwnPart()
	{
		// Twelve users plus zed make 13 players. The list shows a heading and the best ten, and
		// the own part shows zed as 13th in row 3.
		for (int i = 1; i <= 12; i++)
			register(String.format("user%02d", i));
		MemoryActivity a = online("zed");
		tap(a, R.id.button_toplist);
		waitFor(() -> a.findViewById(R.id.button_random) == null && list(a, R.id.listView).getCount() == 11);
		assertEquals("1. user01|0", row(a, R.id.listView, 1));
		assertEquals("10. user10|0", row(a, R.id.listView, 10));
		assertEquals(a.getString(R.string.button_toplist), text(a, R.id.button_toplist));
		tap(a, R.id.button_toplist);
		waitFor(() -> list(a, R.id.listView).getCount() == 4);
		assertEquals("13. zed|0", row(a, R.id.listView, 3));
		// The own name's counter is drawn in this blue.
		assertEquals(Color.parseColor("#0078FF"), rowView(a, 3, R.id.item_counter).getCurrentTextColor());
		assertEquals(a.getString(R.string.button_owntoplist), text(a, R.id.button_toplist));
		tap(a, R.id.button_toplist);
		waitFor(() -> list(a, R.id.listView).getCount() == 11);
	}

	// The opponent takes 11 pairs and misses, the app takes the other 10 and loses; play again starts anew
	@Test
	public void randomGameShowsOpponentFlipsCountsAndPlaysAgain()
	{
		register("bob");
		MemoryActivity a = online("alice");
		String[] g = randomGame(a, "bob");
		assertEquals("bob", text(a, R.id.text_spieler2));
		List<Integer> cards = pairs(g[5]);
		// The first 22 entries are 11 pairs. Entries 22 and 24 start different pairs, so bob's
		// last two flips miss and hand over the turn.
		List<Integer> bob = new ArrayList<Integer>(cards.subList(0, 22));
		bob.addAll(Arrays.asList(cards.get(22), cards.get(24)));
		enemyFlips("bob", g, 1, bob);
		waitFor(() -> text(a, R.id.text_score).equals("0:11") && shown(a, cards.get(24)));
		waitFor(() -> !shown(a, cards.get(24)));
		// Entries 22 to 41 are the other 10 pairs, including the two cards bob missed on, so the
		// app ends at 10:11.
		flip(a, cards.subList(22, 42));
		waitFor(() -> dialog() != null);
		assertEquals(a.getString(R.string.dialog_text_lost), dialogText(R.id.text_winlost));
		assertEquals(a.getString(R.string.dialog_text_sp_lost, "10:11"), dialogText(R.id.text_text));
		// Polls bob's login answer until the server has stored the finished game against alice.
		waitFor(() -> as("bob", "login.php?v=1&fb=0&n=").startsWith("1bob;11;alice,11:10"));

		dialog().findViewById(R.id.button_dialog1).performClick();
		// Bob asks for a new game, and the app's play-again request meets it.
		as("bob", "game.php?n=");
		waitFor(() -> text(a, R.id.text_score).equals("0:0") && dialog() == null);
	}

	// Challenged from the search, the opponent misses, the app takes all 21 pairs; the main menu shows the result
	@Test
	public void namedGameIsWonAndMainMenuShowsNewPointsAndLastGame()
	{
		register("carol");
		MemoryActivity a = online("alice");
		// Carol names alice first and gets "2"; the app's challenge from the search then meets her
		// request.
		assertEquals("2", as("carol", "game.php?n=alice"));
		searchAndChallenge(a, "carol");
		String[] g = as("carol", "game.php?n=alice").substring(1).split(";");
		List<Integer> cards = pairs(g[5]);
		enemyMisses(a, "carol", g, cards);
		flip(a, cards);
		waitFor(() -> dialog() != null);
		assertEquals(a.getString(R.string.dialog_text_won), dialogText(R.id.text_winlost));
		// Waits until alice's login answer carries the 21 pairs, so the main menu loads the new
		// count.
		waitFor(() -> as("alice", "login.php?v=1&fb=0&n=").startsWith("1alice;21"));
		dialog().findViewById(R.id.button_dialog2).performClick();
		waitFor(() -> a.findViewById(R.id.button_random) != null && list(a, R.id.listView).getCount() == 2);
		assertEquals("alice|21", row(a, R.id.listViewLogin, 1));
		assertEquals("carol|21:0", row(a, R.id.listView, 1));
		// The row for a won game is green, the same colour MyAdapter gives a 3:1 counter in
		// RulesTest.
		assertEquals(Color.parseColor("#00FF00"), rowView(a, 1, R.id.item_counter).getCurrentTextColor());
	}

	@Test
	public void opponentLeavingReturnsToOnlineMenu()
	{
		register("bob");
		MemoryActivity a = online("alice");
		randomGame(a, "bob");
		// A new game request from bob while the game runs makes the app report a lost connection
		// and go back to the online menu.
		assertEquals("1", as("bob", "game.php?n="));
		waitForToast(a, R.string.http_game_lostconnection);
		waitFor(() -> a.findViewById(R.id.button_random) != null);
	}

	// The opponent leaves after the app's first flip: the second flip's answer, not the wait 2 s later, ends the game
	@Test
	public void opponentLeavingInOwnTurnReturnsToOnlineMenuAtOnce()
	{
		register("bob");
		MemoryActivity a = online("alice");
		String[] g = randomGame(a, "bob");
		List<Integer> cards = pairs(g[5]);
		enemyMisses(a, "bob", g, cards);
		tap(a, cards.get(0));
		// Waits until the server reports the app's first flip, so bob leaves between the app's two
		// flips.
		waitFor(() -> as("bob", "play.php?g=" + g[2] + "&i=1").startsWith("2"));
		assertEquals("1", as("bob", "game.php?n="));
		tap(a, cards.get(2));
		// A step of 0 keeps virtual time still, so the toast can come only from the second flip's
		// answer, not from the 2 s turn-back delay.
		waitFor(() -> a.getString(R.string.http_game_lostconnection).equals(toast()), 0);
		assertNotNull(a.findViewById(R.id.button_random));
	}

	@Test
	public void leftGameComesBackAsItStood()
	{
		register("bob");
		MemoryActivity a = online("alice");
		String[] g = randomGame(a, "bob");
		List<Integer> cards = pairs(g[5]);
		// Bob takes the first pair and shows the first card of the next one with moves 1 to 3, so
		// his next flip is move 4.
		enemyFlips("bob", g, 1, cards.subList(0, 3));
		waitFor(() -> text(a, R.id.text_score).equals("0:1") && shown(a, cards.get(2)));
		back(a);
		dialog().findViewById(R.id.button_dialog1).performClick();
		assertNotNull(a.findViewById(R.id.button_random));
		// The wait for bob's next flip ends within 100 ms and hands its last answer to the shared handler:
		// let it arrive before the search takes that handler over
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end, 0);
		searchAndChallenge(a, "bob");
		// Coming back by a challenge restores the score, the removed pair and the face-up card.
		assertEquals("0:1", text(a, R.id.text_score));
		assertEquals(View.INVISIBLE, a.findViewById(cards.get(0)).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(cards.get(1)).getVisibility());
		assertTrue(shown(a, cards.get(2)));
		enemyFlips("bob", g, 4, cards.subList(3, 4));
		waitFor(() -> text(a, R.id.text_score).equals("0:2"));
	}

	@Test
	public void facebookLoginAsksForAFreeNameAndClosingLeadsToMain()
	{
		register("bob");
		MemoryActivity a = start();
		// Opening the shared Session for an id makes the online button log in through Facebook,
		// which first asks for a free name.
		Session.getActiveSession().setUser("4711");
		tap(a, R.id.button_mp_online);
		waitFor(() -> a.findViewById(R.id.button_name) != null);
		submit(a, R.id.edit_username, "ab", R.id.button_name);
		assertEquals(a.getString(R.string.http_login_lengthuser), toast());
		submit(a, R.id.edit_username, "bob", R.id.button_name);
		waitForToast(a, R.string.http_login_exist);
		submit(a, R.id.edit_username, "fbuser", R.id.button_name);
		waitFor(() -> a.findViewById(R.id.button_random) != null);
		assertEquals("fbuser|0", row(a, R.id.listViewLogin, 1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fb_login_button).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button_logout).getVisibility());
		// A Facebook login sends the id as both user and password, and the server answers with the
		// chosen name.
		assertEquals("1fbuser;0", http("login.php?v=1&fb=1&n=&u=4711&p=4711"));
		// Closing the session sends the app back to the main menu.
		Session.getActiveSession().setUser(null);
		assertNotNull(a.findViewById(R.id.button_sp));
	}
}
