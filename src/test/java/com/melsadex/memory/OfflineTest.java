/*
 * Plays MemoryActivity without a server: single player against the computer, two players on one
 * device, settings and the back key. The helpers read each card's m_value and m_clickable through
 * cards(a), so they can take a pair or miss on purpose. tap runs the looper after each flip, so
 * each test can steer a game to an exact score and check the views and dialogs that follow.
 */
package com.melsadex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;

public class OfflineTest extends MemoryTestBase
{
	// First unsolved card; with iNot given, the first one of the same value (bSame) or of another
	static int pick(Karte[] k, int iNot, boolean bSame)
	{
		// Example: for values 3,5,3, all clickable, pick(k,-1,true) gives 0, pick(k,0,true) gives
		// 2 and pick(k,0,false) gives 1. The result is -1 when no card fits.
		for (int i = 0; i < k.length; i++)
			if (i != iNot && k[i].m_clickable && (iNot == -1 || (k[i].m_value == k[iNot].m_value) == bSame))
				return i;
		return -1;
	}

	static void pair(MemoryActivity a)
	{
		// Both picks read the current array, so cards with m_clickable false are skipped.
		int i = pick(cards(a), -1, true);
		tap(a, i);
		tap(a, pick(cards(a), i, true));
	}

	static void miss(MemoryActivity a)
	{
		int i = pick(cards(a), -1, true);
		tap(a, i);
		tap(a, pick(cards(a), i, false));
	}

	static MemoryActivity newGame(int idMode, int idSize)
	{
		MemoryActivity a = start();
		tap(a, idMode);
		// Only single player asks for a skill level, and hard is chosen before the size.
		if (idMode == R.id.button_sp)
			tap(a, R.id.button_hard);
		tap(a, idSize);
		return a;
	}

	@Test
	public void mainMenuOpens()
	{
		MemoryActivity a = start();
		assertEquals("Einzelspieler", text(a, R.id.button_sp));
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_mp_online).getVisibility());
		assertNotNull(a.findViewById(R.id.button_settings));
	}

	@Test
	public void singlePlayerPairScoresAndMissLetsTheComputerPlay()
	{
		MemoryActivity a = start();
		tap(a, R.id.button_sp);
		tap(a, R.id.button_mid);
		assertNotNull(a.findViewById(R.id.button_small));
		tap(a, R.id.button_medium);
		TableLayout table = a.findViewById(R.id.tableLayout);
		assertEquals(6, table.getChildCount());
		assertEquals(5, ((TableRow) table.getChildAt(0)).getChildCount());

		// The pair's indices are read before pair(a), so their views can be checked once the pair
		// is taken.
		int i = pick(cards(a), -1, true), j = pick(cards(a), i, true);
		pair(a);
		assertEquals("1:0", text(a, R.id.text_score));
		later(1000);
		assertEquals(View.INVISIBLE, a.findViewById(i).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(j).getVisibility());

		i = pick(cards(a), -1, true);
		j = pick(cards(a), i, false);
		miss(a);
		assertTrue(shown(a, i) && shown(a, j));
		// After 2 s both missed cards are face down and the player's name loses the turn colour.
		// One more second lets the computer show its first card.
		later(2000);
		assertFalse(shown(a, i) || shown(a, j));
		assertEquals(Color.WHITE, colour(a, R.id.text_spieler));
		later(1000);
		int iShown = 0;
		// Counts face-up visible cards over all 30 view ids; exactly one means the computer has
		// flipped its first card.
		for (int k = 0; k < 30; k++)
			iShown += shown(a, k) && a.findViewById(k).getVisibility() == View.VISIBLE ? 1 : 0;
		assertEquals(1, iShown);
	}

	// The player takes iPairs pairs at once and then misses each turn: the computer takes the rest
	@Test
	public void singlePlayerEndShowsWonDrawOrLost()
	{
		// Of the 10 pairs in the small 5 by 4 field, the player takes 10, 5 or 0, and the computer
		// the rest, for won, draw and lost.
		int[] aPairs = {10, 5, 0};
		int[] aText = {R.string.dialog_text_won, R.string.dialog_text_draw, R.string.dialog_text_lost};
		for (int c = 0; c < 3; c++)
		{
			MemoryActivity a = newGame(R.id.button_sp, R.id.button_small);
			for (int p = 0; p < aPairs[c]; p++)
				pair(a);
			for (int n = 0; n < 5000 && dialog() == null; n++)
			{
				// This colour marks the player's turn, so the player misses only then and
				// otherwise lets the computer play on. 5000 half-second steps bound the game.
				if (colour(a, R.id.text_spieler) == Color.parseColor("#B9CCFF"))
					miss(a);
				later(500);
			}
			assertEquals(a.getString(aText[c]), dialogText(R.id.text_winlost));
			int iScore = aPairs[c];
			assertTrue(dialogText(R.id.text_text).contains(iScore + ":" + (10 - iScore)));
			if (c == 0)
			{
				// The first button starts a new game of the same size: the score is back to 0:0
				// and the field has 5 rows again.
				dialog().findViewById(R.id.button_dialog1).performClick();
				assertEquals("0:0", text(a, R.id.text_score));
				assertEquals(5, ((TableLayout) a.findViewById(R.id.tableLayout)).getChildCount());
			}
			else
			{
				dialog().findViewById(R.id.button_dialog2).performClick();
				assertNotNull(a.findViewById(R.id.button_sp));
			}
		}
	}

	@Test
	public void twoPlayersTurnPassesOnMissAndEndNamesWinner()
	{
		MemoryActivity a = newGame(R.id.button_mp, R.id.button_small);
		assertEquals("Spieler1", text(a, R.id.text_spieler));
		// Player 1's miss passes the turn. Player 2 then takes all 10 pairs, so the dialog names
		// Spieler2 with 10:0.
		miss(a);
		later(2000);
		assertEquals(Color.parseColor("#B9CCFF"), colour(a, R.id.text_spieler2));
		for (int p = 0; p < 10; p++)
			pair(a);
		assertEquals("0:10", text(a, R.id.text_score));
		assertEquals(a.getString(R.string.dialog_text_mpoff, "Spieler2", "10:0"), dialogText(R.id.text_text));
	}

	@Test
	public void settingsKeepSoundAndLogoutForgetsAccount()
	{
		MemoryActivity a = start();
		tap(a, R.id.button_settings);
		assertEquals(a.getString(R.string.sound_true), text(a, R.id.button_sound));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.button_logout).getVisibility());
		tap(a, R.id.button_sound);
		assertEquals(a.getString(R.string.sound_false), text(a, R.id.button_sound));

		SharedPreferences prefs = a.getSharedPreferences("MemorySettings", Context.MODE_PRIVATE);
		// A saved user name makes logout visible after a restart, and logout empties both stored
		// strings.
		prefs.edit().putString("username", "alice").putString("password", "secret").commit();
		a = start();
		tap(a, R.id.button_settings);
		assertEquals(a.getString(R.string.sound_false), text(a, R.id.button_sound));
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_logout).getVisibility());
		tap(a, R.id.button_logout);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.button_logout).getVisibility());
		assertEquals("", prefs.getString("username", null));
		assertEquals("", prefs.getString("password", null));
	}

	@Test
	public void backKeyAsksInGameAndLeadsBackFromSizeToSkill()
	{
		MemoryActivity a = start();
		tap(a, R.id.button_sp);
		tap(a, R.id.button_easy);
		// Back on the size screen returns to the skill choice. In a game it asks first: the second
		// button stays in the game and the first goes back to the size screen.
		back(a);
		assertNotNull(a.findViewById(R.id.button_easy));
		tap(a, R.id.button_easy);
		tap(a, R.id.button_big);
		back(a);
		assertEquals(a.getString(R.string.dialog_text_abbort), dialogText(R.id.text_text));
		dialog().findViewById(R.id.button_dialog2).performClick();
		assertNull(dialog());
		assertNotNull(a.findViewById(R.id.tableLayout));
		back(a);
		dialog().findViewById(R.id.button_dialog1).performClick();
		assertNull(dialog());
		assertNotNull(a.findViewById(R.id.button_big));
	}
}
