/*
 * Builds a memory board of picture numbers laid out in pairs. initField numbers the cards
 * 1..rows*cols, shuffles them, and places each of the first half twice before shuffling again.
 * initFieldOnline copies a 42-card layout instead. getField reads one card by index and needs one
 * of the init methods to have run first.
 */
package com.melsadex.memory;

import java.util.Random;

public class Game 
{
	public int iRow;
	public int iCol;
	public int iMargin;
	public int iScore1;
	public int iScore2;
	public int iZug;
	public boolean bRandom = true;
	private int[] aPicNr;
	public String sEnemy;
	public boolean bSpieler1 = true;
	public int igetZug;
	public int iCorrect;
	public int iMax;
	
	public void initField(int iR, int iC, int iM)
	{
		//Spielfeld initialisieren
		
		iRow = iR;
		iCol = iC;
		iMargin = iM;
		iScore1 = 0;
		iScore2 = 0;
		iCorrect = 0;
		iZug = 0;
		
		int iCards = iRow*iCol;

		// iMax is the card count on the board, for example 12 for a 3x4 field.
		iMax = iCards;
		
		int iPic = 1;
		int[] aPic = new int[iCards];
		for (int i = 0; i < iCards; i++)
		{
			aPic[i] = iPic;
			iPic ++;
		}
		ShuffleArray(aPic);
		iPic = 0;
		aPicNr = new int[iCards];
		// iCards must be even, or aPicNr[i+1] overruns. Only the first iCards/2 shuffled numbers are
		// used, each twice: 3x4 gives 6 pairs drawn from 1..12.
		for (int i = 0; i < iCards; i+=2)
		{
			aPicNr[i] = aPic[iPic];
			aPicNr[i+1] = aPic[iPic];
			iPic++;
		}
		ShuffleArray(aPicNr);
	}
	
	public void initFieldOnline(int[] aArray)
	{
		//Spielfeld mit übergebenem Array intialisieren
		
		iScore1 = 0;
		iScore2 = 0;
		iCorrect = 0;
		iZug = 0;
		// The online board always has 42 cards, so aArray must hold at least 42 entries.
		iMax = 42;
		
		aPicNr = new int[42];
		for (int i = 0; i < 42; i++)
		{
			aPicNr[i] = aArray[i];	
		}
		
	}
	
	public int getField(int iNr)
	{
		return aPicNr[iNr];
	}
	
    private void ShuffleArray(int[] ar)
  	{
  		Random rnd = new Random();
  		// Fisher-Yates shuffle running from the last slot down. The XOR swap is skipped when index
  		// equals i, because XOR-swapping a slot with itself would set it to zero.
  		for (int i = ar.length - 1; i > 0; i--)
  		{
  			int index = rnd.nextInt(i + 1);
  			if (index != i)
  			{
  				ar[index] ^= ar[i];
  				ar[i] ^= ar[index];
  				ar[index] ^= ar[i];
  			}
  		}
  	}

}
