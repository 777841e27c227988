/*
 * Holds one card's value, image, seen flag and clickable flag.
 */
package com.melsadex.memory;

public class Karte {
	
		public int m_value;
		public boolean m_seen = false;
		public boolean m_clickable = true;
	    public int m_image;

}
