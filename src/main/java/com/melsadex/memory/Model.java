package com.melsadex.memory;

/**
 * Eine Zeile der Listen: Gruppenueberschrift oder Eintrag mit Titel und Zaehler.
 */
public class Model
{
	private String title;
	private String counter;
	private boolean isGroupHeader = false;

	public Model(String title)
	{
		this(-1, title, null);
		isGroupHeader = true;
	}

	// Die Zeile zeigt kein Symbol an
	public Model(int icon, String title, String counter)
	{
		this.title = title;
		this.counter = counter;
	}

	public boolean isGroupHeader()
	{
		return isGroupHeader;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCounter()
	{
		return counter;
	}
}
