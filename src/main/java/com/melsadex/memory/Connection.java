/*
 * Sends each game request as an HTTP GET to sServer on a background thread and keeps the answer
 * for polling. Every public request method passes a script name and an extra query part to send.
 * send puts the encoded user and password in front, sets bState to false and starts the thread.
 * The thread stores the body in sBuffer and only then sets bState. Callers start a request, poll
 * getState until it is true, then read getBuffer.
 */
package com.melsadex.memory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP-Verbindung zum Spielserver. Jede Anfrage laeuft in einem eigenen Thread:
 * getBuffer() ist "" bis zur Antwort, getState() wird true, wenn die letzte Anfrage fertig ist.
 */
public class Connection
{
	// Adresse des Spielservers
	public static String sServer = "http://127.0.0.1:8080/";
	// versionCode aus dem Manifest
	private static final int iVersion = 1;
	// Verbindungs- und Lese-Timeout in ms
	public int iTimeout = 10000;
	/**
	 * Written by the request thread and read by the caller, hence volatile. send does not reset
	 * it, so a failed request leaves the previous answer, or "" on a new instance.
	 */
	private volatile String sBuffer = "";
	private volatile boolean bState = false;

	public void login(String sUser, String sPassword, String sPath, String sName, boolean bFb)
	{
		send(sPath, sUser, sPassword, "&v=" + iVersion + "&fb=" + (bFb ? "1" : "0") + "&n=" + encode(sName));
	}

	public void setName(String sUser, String sPassword, String sName)
	{
		send("name.php", sUser, sPassword, "&n=" + encode(sName));
	}

	public void search(String sUser, String sPassword, String sPath, String sName)
	{
		send(sPath, sUser, sPassword, "&n=" + encode(sName));
	}

	public void friends(String sUser, String sPassword, String sPath, String sName, String sType)
	{
		send(sPath, sUser, sPassword, "&n=" + encode(sName) + "&t=" + encode(sType));
	}

	public void toplist(String sUser, String sPassword, String sPath, String sType)
	{
		send(sPath, sUser, sPassword, "&t=" + encode(sType));
	}

	public void startGame(String sUser, String sPassword, String sName)
	{
		send("game.php", sUser, sPassword, "&n=" + encode(sName));
	}

	public void Play(String sUser, String sPassword, String sGameID, String sCard, String sMove)
	{
		// sCard and sMove are appended as given, without the encoding the game id gets.
		send("play.php", sUser, sPassword, "&g=" + encode(sGameID) + sCard + sMove);
	}

	public String getBuffer()
	{
		return sBuffer;
	}

	public boolean getState()
	{
		return bState;
	}

	private void send(String sFile, String sUser, String sPassword, String sQuery)
	{
		// Example: file "name.php", user "al ice", password "pw" and query "&n=x" give sServer +
		// "name.php?u=al+ice&p=pw&n=x".
		final String sUrl = sServer + sFile + "?u=" + encode(sUser) + "&p=" + encode(sPassword) + sQuery;
		bState = false;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					HttpURLConnection http = (HttpURLConnection) new URL(sUrl).openConnection();
					http.setConnectTimeout(iTimeout);
					http.setReadTimeout(iTimeout);
					BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
					StringBuilder answer = new StringBuilder();
					String sLine;
					// readLine drops line ends, so an answer of "1" and "bob" on two lines is
					// stored as "1bob".
					while ((sLine = reader.readLine()) != null)
						answer.append(sLine);
					reader.close();
					http.disconnect();
					sBuffer = answer.toString();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Set after the catch as well, so a refused or timed-out request still ends the
				// caller's wait.
				bState = true;
			}
		}).start();
	}

	private static String encode(String sValue)
	{
		try
		{
			return URLEncoder.encode(sValue, "UTF-8");
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
