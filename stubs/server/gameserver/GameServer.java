// Stand-in for Memory's game server, as ../shared/protocol.md lays it out: users and games are
// kept in memory only, served with the JDK's HTTP server on 127.0.0.1. Not the real server.
// Start: java stubs/server/gameserver/GameServer.java [port, default 8080] [version, default 1]
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer
{
	private static class User
	{
		String sPassword, sName;
		boolean bFb;
		int iPoints;
		Set<User> friends = new LinkedHashSet<User>();
		LinkedList<String> lastGames = new LinkedList<String>();
		// Gewuenschter Gegner beim Warten ("" beliebig), null wenn nicht wartend
		String sWant;
		// Partie, die der Spieler noch nicht abgeholt hat, und seine laufende Partie
		Match pending, current;
	}

	private static class Match
	{
		int iId;
		// players[0] hat zuerst gewartet und beginnt
		User[] players;
		int[] aCards = new int[42];
		List<List<Integer>> moves = new ArrayList<List<Integer>>();
		boolean bFinished;
		// Aus den Zuegen ermittelt
		int iTurn, iOpen;
		int[] aPairs;
		List<Integer> solved;
	}

	private final HttpServer server;
	private final String sVersion;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<Integer, Match> matches = new HashMap<Integer, Match>();
	private int iNextId = 1;

	public GameServer(int iPort, String sVersion) throws IOException
	{
		this.sVersion = sVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		GameServer gameServer = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "1");
		System.out.println("Memory game server stand-in on http://127.0.0.1:" + gameServer.getPort() + "/");
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		String sQuery = exchange.getRequestURI().getRawQuery();
		if (sQuery != null)
			for (String sPair : sQuery.split("&"))
			{
				String[] kv = sPair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		String sPath = exchange.getRequestURI().getPath().substring(1);
		String sAnswer;
		synchronized (this)
		{
			sAnswer = answer(sPath, q);
		}
		byte[] body = sAnswer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String answer(String sPath, Map<String, String> q)
	{
		String u = q.getOrDefault("u", ""), p = q.getOrDefault("p", ""), n = q.getOrDefault("n", "");
		if (sPath.equals("login.php") || sPath.equals("reg.php"))
			return login(sPath.equals("reg.php"), u, p, "1".equals(q.get("fb")), q.get("v"));
		User user = users.get(u);
		if (user == null || !user.sPassword.equals(p))
			return "0";
		switch (sPath)
		{
			case "name.php":
				if (n.length() < 3 || n.length() > 12)
					return "2";
				User owner = byName(n);
				if (owner != null && owner != user)
					return "3";
				user.sName = n;
				return "1";
			case "search.php":
				if (n.equals(user.sName))
					return "2";
				User found = byName(n);
				return found == null ? "0" : "1" + found.sName + ";" + (user.friends.contains(found) ? "1" : "0");
			case "friends.php":
				return friends(user, n, q.getOrDefault("t", ""));
			case "top.php":
				return toplist(user, q.getOrDefault("t", ""));
			case "game.php":
				return startGame(user, n);
			case "play.php":
				return play(user, q);
			default:
				return "0";
		}
	}

	private String login(boolean bReg, String u, String p, boolean bFb, String v)
	{
		if (!sVersion.equals(v))
			return "7";
		if (!bFb && (u.length() < 3 || u.length() > 12 || p.length() < 4))
			return "6";
		User user = users.get(u);
		if (bReg)
		{
			if (user != null || byName(u) != null)
				return "3";
			user = newUser(u, p, u, false);
			return "5" + user.sName + ";" + user.iPoints;
		}
		if (user == null)
		{
			if (!bFb)
				return "2";
			// Erste Facebook-Anmeldung legt das Konto ohne Namen an
			user = newUser(u, p, "", true);
		}
		if (user.bFb != bFb)
			return "4";
		if (!user.sPassword.equals(p))
			return "0";
		return "1" + user.sName + ";" + user.iPoints + (user.lastGames.isEmpty() ? "" : ";" + String.join(",", user.lastGames));
	}

	private User newUser(String u, String p, String sName, boolean bFb)
	{
		User user = new User();
		user.sPassword = p;
		user.sName = sName;
		user.bFb = bFb;
		users.put(u, user);
		return user;
	}

	private User byName(String sName)
	{
		if (!sName.isEmpty())
			for (User user : users.values())
				if (user.sName.equals(sName))
					return user;
		return null;
	}

	private String friends(User user, String n, String t)
	{
		if (t.equals("2"))
		{
			List<String> names = new ArrayList<String>();
			for (User friend : user.friends)
				names.add(friend.sName);
			return "2" + String.join(";", names);
		}
		User friend = byName(n);
		if (friend == null)
			return "0";
		if (t.equals("0"))
			user.friends.add(friend);
		else
			user.friends.remove(friend);
		return "1";
	}

	private String toplist(User user, String t)
	{
		List<User> ranked = new ArrayList<User>();
		for (User other : users.values())
			if (!other.sName.isEmpty())
				ranked.add(other);
		ranked.sort((a, b) -> a.iPoints != b.iPoints ? b.iPoints - a.iPoints : a.sName.compareTo(b.sName));
		int iFrom = 0, iTo = Math.min(10, ranked.size());
		if (t.equals("1") && ranked.contains(user))
		{
			iFrom = Math.max(0, ranked.indexOf(user) - 2);
			iTo = Math.min(ranked.size(), ranked.indexOf(user) + 3);
		}
		List<String> rows = new ArrayList<String>();
		for (int i = iFrom; i < iTo; i++)
		{
			rows.add((i + 1) + ". " + ranked.get(i).sName);
			rows.add(String.valueOf(ranked.get(i).iPoints));
		}
		return "1" + String.join(";", rows);
	}

	private String startGame(User user, String n)
	{
		if (user.pending != null)
		{
			Match match = user.pending;
			user.pending = null;
			return state(match, user);
		}
		Match current = user.current;
		if (current != null && !current.bFinished)
		{
			User enemy = opponent(current, user);
			if (enemy.sName.equals(n))
				return state(current, user);
			// Wer eine neue Partie will, gibt die alte auf
			matches.remove(current.iId);
			enemy.current = null;
			enemy.pending = null;
		}
		user.current = null;
		User other = null;
		for (User waiting : users.values())
			if (waiting != user && waiting.sWant != null && (n.isEmpty() ? waiting.sWant.isEmpty() : waiting.sName.equals(n) && waiting.sWant.equals(user.sName)))
			{
				other = waiting;
				break;
			}
		if (other == null)
		{
			user.sWant = n;
			return n.isEmpty() ? "1" : "2";
		}
		other.sWant = null;
		user.sWant = null;
		Match match = new Match();
		match.iId = iNextId++;
		match.players = new User[] {other, user};
		match.moves.add(new ArrayList<Integer>());
		match.moves.add(new ArrayList<Integer>());
		// 21 Paare aus den Bildern 1..42, gemischt
		List<Integer> pictures = new ArrayList<Integer>();
		for (int i = 1; i <= 42; i++)
			pictures.add(i);
		Collections.shuffle(pictures);
		List<Integer> cards = new ArrayList<Integer>();
		for (int i = 0; i < 21; i++)
			Collections.addAll(cards, pictures.get(i), pictures.get(i));
		Collections.shuffle(cards);
		for (int i = 0; i < 42; i++)
			match.aCards[i] = cards.get(i);
		replay(match);
		matches.put(match.iId, match);
		other.current = match;
		other.pending = match;
		user.current = match;
		return state(match, user);
	}

	private String play(User user, Map<String, String> q)
	{
		Match match = matches.get(parseInt(q.get("g")));
		int iSide = match == null ? -1 : match.players[0] == user ? 0 : match.players[1] == user ? 1 : -1;
		if (iSide == -1)
			return "7";
		int k = parseInt(q.get("i"));
		if (q.containsKey("f"))
		{
			List<Integer> own = match.moves.get(iSide);
			if (k == own.size() + 1)
			{
				own.add(parseInt(q.get("f")));
				replay(match);
				if (match.aPairs[0] + match.aPairs[1] == 21 && !match.bFinished)
					finish(match);
			}
			return k <= own.size() ? "3" : "1";
		}
		List<Integer> theirs = match.moves.get(1 - iSide);
		return k >= 1 && k <= theirs.size() ? "2" + theirs.get(k - 1) : "1";
	}

	private static int parseInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	// Spielstand aus den Zuegen: zwei Karten je Zug, ein Paar behaelt den Zug
	private static void replay(Match match)
	{
		int[] aNext = new int[2];
		match.aPairs = new int[2];
		match.solved = new ArrayList<Integer>();
		match.iTurn = 0;
		match.iOpen = -1;
		List<Integer> own;
		while (aNext[match.iTurn] < (own = match.moves.get(match.iTurn)).size())
		{
			int a = own.get(aNext[match.iTurn]++);
			if (aNext[match.iTurn] == own.size())
			{
				match.iOpen = a;
				break;
			}
			int b = own.get(aNext[match.iTurn]++);
			if (match.aCards[a] == match.aCards[b])
			{
				match.aPairs[match.iTurn]++;
				Collections.addAll(match.solved, a, b);
			}
			else
				match.iTurn = 1 - match.iTurn;
		}
	}

	private static void finish(Match match)
	{
		match.bFinished = true;
		for (int i = 0; i < 2; i++)
		{
			User user = match.players[i];
			user.iPoints += match.aPairs[i];
			user.lastGames.addFirst(match.players[1 - i].sName + "," + match.aPairs[i] + ":" + match.aPairs[1 - i]);
			if (user.lastGames.size() > 5)
				user.lastGames.removeLast();
		}
	}

	private static User opponent(Match match, User user)
	{
		return match.players[0] == user ? match.players[1] : match.players[0];
	}

	// Die Partie aus Sicht des Fragenden
	private static String state(Match match, User user)
	{
		int me = match.players[0] == user ? 0 : 1;
		User enemy = match.players[1 - me];
		List<String> cards = new ArrayList<String>();
		for (int card : match.aCards)
			cards.add(String.valueOf(card));
		List<String> solved = new ArrayList<String>();
		for (int card : match.solved)
			solved.add(String.valueOf(card));
		return "5" + enemy.sName + ";" + (match.iTurn == me) + ";" + match.iId + ";" + user.iPoints + ";" + enemy.iPoints + ";"
				+ String.join(",", cards) + ";" + String.join(",", solved) + ";" + match.aPairs[me] + ";" + match.aPairs[1 - me] + ";"
				+ match.moves.get(me).size() + ";" + match.moves.get(1 - me).size() + ";" + match.iOpen;
	}
}
