/*
 * Checks Game's dealing for each field size, MyAdapter's counter colours with MemoryActivity as
 * callback, and a Connection request to a port with no server.
 */
package com.melsadex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

// The rules under the jobs: dealing the cards, colouring list rows, a request that finds no server
public class RulesTest extends MemoryTestBase
{
	@Test
	public void everyFieldSizeDealsPairsOfDistinctPictures()
	{
		for (int[] size : new int[][] {{5, 4}, {6, 5}, {7, 6}})
		{
			Game game = new Game();
			game.initField(size[0], size[1], 4);
			int iCards = size[0] * size[1];
			// aCount is indexed by picture number. Slot 0 must stay empty, and each picture
			// appears 0 or 2 times: for example, the 20 cards of a 5 by 4 field.
			int[] aCount = new int[iCards + 1];
			for (int i = 0; i < iCards; i++)
				aCount[game.getField(i)]++;
			assertEquals(0, aCount[0]);
			for (int iPicture = 1; iPicture <= iCards; iPicture++)
				assertTrue(aCount[iPicture] == 0 || aCount[iPicture] == 2);
			assertEquals(iCards, game.iMax);
		}
	}

	@Test
	public void rowsAreColouredByScoreFriendshipAndOwnName()
	{
		MemoryActivity a = start();
		// With Name set to alice, the row "1. alice" counts as the own one and is drawn in blue.
		a.Name = "alice";
		ListView list = new ListView(a);
		MyAdapter adapter = new MyAdapter(a, new ArrayList<Model>(Arrays.asList(
				new Model(R.drawable.p1, "bob", "3:1"), new Model(R.drawable.p1, "bob", "2:2"),
				new Model(R.drawable.p1, "bob", "1:3"), new Model(R.drawable.p1, "bob", "+Freund"),
				new Model(R.drawable.p1, "bob", "-Freund"), new Model(R.drawable.p1, "1. alice", "7"))));
		adapter.setCallback(a);
		String[] aColour = {"#00FF00", "#FFA500", "#FF0000", "#FFFFFF", "#FF0000", "#0078FF"};
		for (int i = 0; i < aColour.length; i++)
		{
			TextView counter = adapter.getView(i, null, list).findViewById(R.id.item_counter);
			assertEquals(Color.parseColor(aColour[i]), counter.getCurrentTextColor());
		}
	}

	@Test
	public void requestWithoutServerEndsWithAnEmptyAnswer()
	{
		// Port 9 has no server here, so the request fails, yet getState still turns true.
		Connection.sServer = "http://127.0.0.1:9/";
		Connection connection = new Connection();
		connection.login("alice", "secret", "login.php", "", false);
		waitFor(connection::getState);
		// Identity holds because both "" literals are the same interned string, so the field was
		// never assigned.
		assertTrue(connection.getBuffer() == "");
	}
}
