/*
 * Runs a memory card game in one Activity that loads a whole new layout for each menu and board.
 * It offers play against a computer opponent, two players on one device, and online matches
 * through a server. MenuContext names the current screen, and onClick, onKeyDown and the delayed
 * and background tasks check it before they act, so leaving a screen stops their pending work.
 * Board state lives in the parallel Karte and imageButton arrays, indexed by button id; ID_Before
 * holds the first open card of a turn and bBlocked gates clicks. Each network call starts a worker
 * thread that polls a Connection. The worker passes the reply string in a Message to the handler
 * field, which the call replaces with a reply decoder right after starting the thread.
 */
package com.melsadex.memory;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;

public class MemoryActivity extends Activity implements View.OnClickListener, MyAdapter.MyAdapterCallback
{	
    // Contextvariabe um Zustand / Menue festzustellen
    private String MenuContext = null;
    // Startwahrscheinlichkeit der KI in %
    private int iSolveRate = 55;
    /**
     * Holds the last roll of myRandom(0, 100) made by KI. KI reuses it for the second card of a
     * computer turn, so one roll decides whether both cards come from memory.
     */
    private int iRandomSolve = 100;
    // Blockiert Klicks, solange Karten zurückgesetzt werden oder der Gegner am Zug ist
    private boolean bBlocked = false;
    /**
     * Set by the single-player and two-player menu buttons. When true, board clicks go to
     * MemorySingleplayer, otherwise to MemoryMultiplayer. It also picks the end dialog text and
     * the back-key path from the size menu.
     */
    private boolean bSingleplayer = true;
    
    // Loginstatus bei Facebook
    private boolean bFbLoggedIn = false;
    
    // Zuerst aufgedeckte Karte, -1 wenn keine
    private int ID_Before;
    
    /**
     * Online menu buttons. button_login and button_reg point at the button of whichever
     * online-choice, login or register layout was loaded last, and onClick tells these apart
     * through MenuContext.
     */
    private Button button_random, button_search, button_friends, button_reg, button_login, button_name, button_toplist;
    private Button button_mp_on;
    private EditText edit_username, edit_password;
    /**
     * Scratch field that each reply handler overwrites with the Message data before it reads the
     * http string.
     */
    private Bundle bundle;
    /**
     * Points of the local player and of the opponent, kept as the strings the server sends and
     * shown as text.
     */
    public String Points;
    public String PointsEnemy;
    /**
     * Empty until a login reply supplies it. A login that returns an empty name leads to the name
     * screen, and logout clears it again.
     */
    public String Name = "";
	public ListView list;
	public MyAdapter adapter;
	public MyAdapter adapter_search;
	/**
	 * The list made by the latest generateData call. setMpOnlineMenu and setMpOnlineFriends add
	 * rows through it to the list just handed to the newest adapter.
	 */
	public ArrayList<Model> models;
	private TextView text_lvadd, text_spieler, text_spieler2, text_score, text_points, text_points2;
	private LoginButton loginBtn;
	/**
	 * Credentials sent with every server request. They are loaded from preferences, typed in, or
	 * both set to the Facebook user id by FbLogin, and the network methods do nothing while either
	 * is null.
	 */
	public String Username, Password;    
    public String Friend;
    public String GameID;
	/**
	 * Friend names from a friends reply, split on semicolons and read by setMpOnlineFriends.
	 */
	private String[] astrFriends;
	/**
	 * Recent games from a login reply, as alternating name and value entries. It is null when the
	 * reply had no third field, and setMpOnlineMenu then hides that list.
	 */
	private String[] astrLastGames;
    /**
     * Shared by all delayed game steps and network replies. Several methods replace it, so
     * removeCallbacksAndMessages(null) in the dialogs cancels only what was posted to the instance
     * stored at that moment.
     */
    private Handler handler = new Handler();
	
    // Ads
    private AdRequest adRequest;
	/**
	 * Container in the current layout that holds the banner; setAd moves the single AdView into
	 * each new one.
	 */
	private LinearLayout layoutad;
    private AdView adView;
	
    // Sound
    private MediaPlayer mp_fail;
    private MediaPlayer mp_success;
    private MediaPlayer mp_normal;
    /**
     * Sound switch, read from preferences in onCreate and toggled on the settings screen; every
     * play call checks it.
     */
    private boolean bSound;
    /**
     * Used only by the volume keys in onKeyDown.
     */
    private AudioManager audio;
     
    // Activity override method
   	@Override
 	public void onCreate(Bundle savedInstanceState) 
 	{
   		// The order matters here. The players and the Facebook helper must exist before setMain
   		// builds the first screen. setMain then calls setAd while MenuContext is still null, and
   		// that is what creates the AdView that onResume, onPause and onDestroy later use.
   		super.onCreate(savedInstanceState);       
   		
   		// Sound laden
   		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
   		// Created once with the application context and released in onDestroy. Each play first
   		// rewinds with seekTo(0), so a fast repeat starts from the beginning.
   		mp_fail = MediaPlayer.create(getApplicationContext(), R.raw.fail);
   		mp_success = MediaPlayer.create(getApplicationContext(), R.raw.success);
   		mp_normal = MediaPlayer.create(getApplicationContext(), R.raw.normal);
   		
   		// Erzeugen des Login-Callbacks fuer Facebook
   		uiHelper = new UiLifecycleHelper(this, statusCallback);
        // Forwards the saved state to the Facebook helper, as the other lifecycle methods do too.
        // statusCallback updates bFbLoggedIn when the session opens or closes.
        uiHelper.onCreate(savedInstanceState);
        
        // Variablen aus den Einstellungen laden
        loadSound();
        	        
   		// Main-Menü anzeigen
        setMain();
 	}
    
    // Button gedrückt
	@Override
	public void onClick(View v) 
	{
        // Views are matched by identity against the button fields. A field still set from an
        // earlier layout does not equal a view of the current one, and any view that matches no
        // button falls through to the board branch at the end.
        if(v == button_sp)
		{	
			// Menü zum Auswählen der Startgeschikelichkeit der KI anzeigen
			setChooseSkill();
            // Set after the skill menu is built; it is only read later, when a size is chosen, the
            // back key is pressed or the game ends.
            bSingleplayer = true;
		}
        else if(v == button_mp)
		{	
			// Menü zum Auswählen der Spielfeldgröße anzeigen
			setChooseSize();
            bSingleplayer = false;
		}
        else if(v == button_mp_on)  
		{
            // With an open Facebook session, log in with the Facebook user id. Otherwise try the
            // saved credentials, and fall back to the online login choice screen.
            if(bFbLoggedIn)
            {
                FbLogin();
            }
            else
            {
                // Nachdem noch keine Verbindung während dem Start besteht, falls vorhanden, Zugangsdaten überprüfen
                loadSettings();
                // loadSettings defaults both values to empty strings, so a first start or a start
                // after logout opens setMpOnline instead of contacting the server.
                if(!Username.equals("") && !Password.equals(""))
                    Login("login.php", false);
                else
                    // Menü zum wählen des Onlinemodus anzeigen
                    setMpOnline();
			}
		}
        else if(v == button_settings)
		{
			// Einstellungsmenü anzeigen
			setSettings();
		}
		else if(v == button_small)
		{
			// 5x4 Spiel starten
			setContentView(R.layout.game);
			// 5 rows by 4 columns: 20 buttons with a margin of 8.
			generateField(5, 4, 8);
		}
		else if(v == button_medium)
		{
			// 6x5 Spiel starten
			setContentView(R.layout.game);
			// 6 rows by 5 columns: 30 buttons with a margin of 6.
			generateField(6, 5, 6);
		}
		else if(v == button_big)
		{
			// 7x6 Spiel starten
			setContentView(R.layout.game);
			// 7 rows by 6 columns: 42 buttons with a margin of 4, the same size
			// generateFieldOnline gets for online matches.
			generateField(7, 6, 4);
		}
		else if(v == button_easy)
		{
			// Globale Startübereinstimmungswahrscheinlichkeit der KI verringern / erhöhen
			iSolveRate = 30;
			// Nächstes Menü anzeigen
			setChooseSize();
		}
		else if(v == button_mid)
		{
			// Globale Startübereinstimmungswahrscheinlichkeit der KI verringern / erhöhen
			iSolveRate = 55;
			// Nächstes Menü anzeigen
			setChooseSize();
		}
		else if(v == button_hard)
		{
			// Globale Startübereinstimmungswahrscheinlichkeit der KI verringern / erhöhen
			iSolveRate = 80;
			// Nächstes Menü anzeigen
			setChooseSize();
		}
        else if(v == button_login && MenuContext == "mp_online")
		{
			// On the online choice screen, login and register only open their forms. On those
			// forms the same fields point at the submit buttons and reach the next branch.
			// MenuContext is compared with ==, so it must only ever be given string literals,
			// which Java interns.
			setMpLogin();
		}
        else if(v == button_reg && MenuContext == "mp_online")
		{
			setMpRegister();
		}
		else if(v == button_login || v == button_reg)
		{
			// Checked on the device before any request: username 3 to 12 characters, password at
			// least 4. For example "abc" with "1234" passes and "ab" does not. The register button
			// sends reg.php and the login button sends login.php.
			Username = edit_username.getText().toString();
			Password = edit_password.getText().toString();
			if(Username.length() >= 3 && Username.length() <= 12 && Password.length() >= 4)
				Login(v == button_reg ? "reg.php" : "login.php", false);
			else
				Toast.makeText(getApplicationContext(), R.string.http_login_lengthuserpw, Toast.LENGTH_SHORT).show();
        }
        else if(v == button_name)
        {
        	// Display names follow the same 3 to 12 character rule as usernames.
        	String sName = edit_username.getText().toString();
        	if(sName.length() >= 3 && sName.length() <= 12)
        		SetName("name.php", sName);
        	else
        		Toast.makeText(getApplicationContext(), R.string.http_login_lengthuser, Toast.LENGTH_SHORT).show();
        }
        else if(v == button_logout)
        {
            // Logout wipes the stored credentials and the identity held in memory. On the settings
            // screen only the button hides; anywhere else the main menu is shown.
            saveSettings("", "");
        	Username = "";
        	Password = "";
        	Name = "";
        	if(MenuContext == "settings")
                button_logout.setVisibility(View.INVISIBLE);
            else
            	setMain();
        }
        else if(v == button_random)
        {
        	// An empty name together with the random flag asks the server for any opponent.
        	StartGame("", true); //random
        }
        else if(v == button_search)
        {
        	// Mp:Suchmenue anzeigen
        	setMpOnlineSearch();
        }
        else if(v == button_toplist)
        {
        	// From the online menu, the toplist of type "" is requested. On the toplist screen the
        	// button toggles: its label reads button_owntoplist after a type "1" list was loaded,
        	// so the next press asks for type "", and the other way round.
        	if(MenuContext == "mp_online_menu")
        		Toplist("top.php", "");
        	else if(button_toplist.getText().toString().equals(getResources().getString(R.string.button_owntoplist)))
        		Toplist("top.php", "");
        	else
        		Toplist("top.php", "1");
        }
        else if(v == button_friends)
		{	
			// Freundesliste des Spieler intialisieren
        	Friends("friends.php", "", "2");
		}
		else
		{
            // Any other view is treated as a board card. Its id is its index into Karte and
            // imageButton, because generateField assigns the ids that way.
            if(!bBlocked)
            {
                int ID = v.getId();
                // Board clicks only act while a board screen is current. Online clicks are sent to
                // the server before they are applied locally.
                if(bSingleplayer && MenuContext == "game")
                    MemorySingleplayer(ID, true);
                else if(MenuContext == "game")
                    MemoryMultiplayer(ID);
                else if(MenuContext == "game_online")
                {
                    SendForOnlinePlayer(ID);
                    MemoryMultiplayerOnline(ID);
                }
            }
		}
   	}
	
	/**
	 * Uncovers one card, either for the human (bHuman true, from onClick) or for the computer
	 * (false, from KI). The first card of a turn is stored in ID_Before, and the second is
	 * compared with it by m_value. A match scores and keeps the turn; a miss covers both cards
	 * again after two seconds and passes the turn. KI is chained from here: after the computer's
	 * first card, after a computer match, and after a human miss.
	 */
	public void MemorySingleplayer(final int ID, final boolean bHuman)
	{
        // Keeps the same card from counting as both halves of a pair.
        if(ID_Before != ID)
        {
            // Sichtbar machen
            imageButton[ID].setBackgroundResource(R.drawable.button_clicked);
            imageButton[ID].setImageResource(Karte[ID].m_image);
            imageButton[ID].setClickable(false);

            // KI Bereich
            KIsetSeen(ID);

            if(ID_Before == -1)
            {
                if(bSound)
                {
                    mp_normal.seekTo(0);
                    mp_normal.start();
                }
                // Erste Karte aufgedeckt
                ID_Before = ID;
                // Wenn der User den Zug hatte, KI starten
                if(!bHuman)
                    KI();
            }
            // Zweite Karte wurde gedrückt, direkt alle Eigenschaften mit Karte 1 vergleichen
            else
            {
                // Two cards pair when their m_value matches; generateField derives the image id
                // from the same value.
                if(Karte[ID_Before].m_value == Karte[ID].m_value)
                {
                    // Karte ist korekt
                    if(bSound)
                    {
                    	mp_success.seekTo(0);
	                    mp_success.start();
                    }
                    // Matched cards stay unclickable on screen and are marked m_clickable false,
                    // so KIgetSeenBoth and the random pick in KI skip them.
                    imageButton[ID_Before].setClickable(false);
                    imageButton[ID].setClickable(false);
                    Karte[ID_Before].m_clickable = false;
                    Karte[ID].m_clickable = false;
                    // Counts uncovered cards two at a time; the game ends when the count equals
                    // Game.iMax, which the KI loops also use as the card count.
                    Game.iCorrect += 2;
                    // Erhöhe Treffer des betreffenden Spielers
                    if(bHuman)
                        Game.iScore1++;
                    else
                        Game.iScore2++;
                 // Names der ImageButtons merken für den Handlermethode(Visibility der Buttons)
            		final int iSuc1 = ID_Before;
            		final int iSuc2 = ID;
                    // Anzeige des aktuellen Scores
                    text_score.setText(String.valueOf(Game.iScore1)+":"+String.valueOf( Game.iScore2));

                    // Bilder löschen
        			Handler handlerSuccess = new Handler();
        			// After one second the matched pair disappears, unless the board was left or
        			// restarted. A new board resets Game.iCorrect to 0, which keeps this task from
        			// hiding buttons of the fresh field.
        			handlerSuccess.postDelayed(new Runnable() 
        			{
        				public void run()
        	   			{
        					if(MenuContext == "game" && Game.iCorrect != 0)
        					{
	        					imageButton[iSuc1].setVisibility(View.INVISIBLE);
	        					imageButton[iSuc2].setVisibility(View.INVISIBLE);
        					}
        				}
        			},1000);
                    
                    // Clears the turn so that the next click starts a new pair.
                    ID_Before = -1;
                    
                    // Wenn der User den Zug hatte, KI starten
                    if(!bHuman && Game.iCorrect != Game.iMax)
                        KI();
                    
                    // The finish dialog opens without waiting for the one-second hide.
                    if(Game.iCorrect == Game.iMax)
                    	MemoryFinish();
                }
                else
                {
                    // Karte ist falsch
                    if(bSound)
                    {
                    	mp_fail.seekTo(0);
                    	mp_fail.start();
                    }
                    // nach 2 Sekunden die vorherigen Buttons wieder resetten
                    bBlocked = true;
                    // The reset is posted on a fresh Handler stored in the shared field, so the
                    // back-key dialog and the end dialogs can cancel it.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() 
                    {
                        public void run()
                        {
                            // Skipped if the player left the board during the two seconds.
                            if(MenuContext == "game")
                            {
	                            // ID_Before still holds the first card here, because a miss does
	                            // not clear it until this reset. Clicks are blocked meanwhile, so
	                            // it cannot change.
	                            imageButton[ID_Before].setImageResource(0);
	                            imageButton[ID_Before].setBackgroundResource(R.drawable.button);
	                            imageButton[ID_Before].setClickable(true);
	                            Karte[ID_Before].m_clickable = true;
	                            imageButton[ID].setImageResource(0);
	                            imageButton[ID].setBackgroundResource(R.drawable.button);
	                            imageButton[ID].setClickable(true);
	                            Karte[ID].m_clickable = true;
	                            ID_Before = -1;
	                            
	                            // After a human miss, the computer label is highlighted and KI
	                            // plays, and bBlocked stays true through the whole computer turn.
	                            // After a computer miss, the human label is highlighted and clicks
	                            // are released.
	                            if(bHuman)
	                            {
	                                // #B9CCFF marks the player whose turn it is and white marks
	                                // the waiting one.
	                                text_spieler2.setTextColor(Color.parseColor("#B9CCFF"));
	                                text_spieler.setTextColor(Color.parseColor("#ffffff"));
	                                KI();
	                            }
	                            else
	                            {
	                                text_spieler.setTextColor(Color.parseColor("#B9CCFF"));
	                                text_spieler2.setTextColor(Color.parseColor("#ffffff"));
	                                bBlocked = false;
	                            }
                            }
                        }
                     }, 2000 );
                }
            }
        }
	}
	
	/**
	 * Applies the same card rules as MemorySingleplayer for two people on one device, with no KI
	 * involved. Game.bSpieler1 decides who scores a match and flips on each miss.
	 */
	public void MemoryMultiplayer(final int ID)
	{
        // Sichtbar machen
        if(ID_Before != ID)
        {
            imageButton[ID].setBackgroundResource(R.drawable.button_clicked);
            imageButton[ID].setImageResource(Karte[ID].m_image);
            imageButton[ID].setClickable(false);

            if(ID_Before == -1)
            {
                if(bSound)
                {
                    mp_normal.seekTo(0);
                    mp_normal.start();
                }
                // Erste Karte aufgedeckt
                ID_Before = ID;
            }
            // Zweite Karte wurde gedrückt, direkt alle Eigenschaften mit Karte 1 vergleichen
            else
            {
                if(Karte[ID_Before].m_value == Karte[ID].m_value)
                {
                    // Karte ist korekt
                    if(bSound)
                    {
                    	mp_success.seekTo(0);
                    	mp_success.start();
                    }
                    imageButton[ID_Before].setClickable(false);
                    imageButton[ID].setClickable(false);
                    Karte[ID_Before].m_clickable = false;
                    Karte[ID].m_clickable = false;
                    // The game ends when the count of uncovered cards equals Game.iMax.
                    Game.iCorrect += 2;
                    // Erhoehe Treffer des betreffenden Spielers
                    if(Game.bSpieler1)
                        Game.iScore1++;
                    else
                        Game.iScore2++;
                    
                    // Anzeige des aktuellen Scores
                    text_score.setText(String.valueOf(Game.iScore1)+":"+String.valueOf(Game.iScore2));
                    // Names der ImageButtons merken für den Handlermethode(Visibility der Buttons)
            		final int iSuc1 = ID_Before;
            		final int iSuc2 = ID;
            		
                    // Bilder loeschen
        			Handler handlerSuccess = new Handler();
        			// Hides the matched pair after one second, if the local board is still current
        			// and has not been restarted.
        			handlerSuccess.postDelayed(new Runnable() 
        			{
        				public void run() 
        	   			{
        					if(MenuContext == "game" && Game.iCorrect != 0)
        					{
        						imageButton[iSuc1].setVisibility(View.INVISIBLE);
        						imageButton[iSuc2].setVisibility(View.INVISIBLE);
        					}
        				}
        			},1000);
              	
                    
                    ID_Before = -1;
                    if(Game.iCorrect == Game.iMax)
                    	MemoryFinish();
                }
                else
                {
                    // Karte ist falsch
                    if(bSound)
                    {
                    	mp_fail.seekTo(0);
                    	mp_fail.start();
                    }
                    // nach 2 Sekunden die vorherigen Buttons wieder resetten
                    bBlocked = true;
                    // A fresh Handler for the two-second reset, which the back-key dialog and the
                    // end dialogs can cancel.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() 
                    {
                        public void run() 
                        {
                            if(MenuContext == "game")
                            {
	                            imageButton[ID_Before].setImageResource(0);
	                            imageButton[ID_Before].setBackgroundResource(R.drawable.button);
	                            imageButton[ID_Before].setClickable(true);
	                            Karte[ID_Before].m_clickable = true;
	                            imageButton[ID].setImageResource(0);
	                            imageButton[ID].setBackgroundResource(R.drawable.button);
	                            imageButton[ID].setClickable(true);
	                            Karte[ID].m_clickable = true;
	                            ID_Before = -1;
	                        
	                            // The turn passes: the label of the player who missed turns white
	                            // and bSpieler1 flips. Clicks are then released for the other
	                            // player.
	                            if(Game.bSpieler1)
                                {
	                                text_spieler2.setTextColor(Color.parseColor("#B9CCFF"));
	                                text_spieler.setTextColor(Color.parseColor("#ffffff"));
	                                Game.bSpieler1 = false;
                                }
	                            else
	                            {
	                                text_spieler.setTextColor(Color.parseColor("#B9CCFF"));
	                                text_spieler2.setTextColor(Color.parseColor("#ffffff"));
	                                Game.bSpieler1 = true;
	                            }
	                            bBlocked = false;
                            }
                        }
                     }, 2000 );
                }
            }
        }
	}
	
	/**
	 * Applies a card for either side of an online match. onClick calls it for the local player
	 * after sending the move, and the WaitForOnlinePlayer reply handler calls it with the
	 * opponent's card. Whenever it becomes the opponent's turn it starts another
	 * WaitForOnlinePlayer poll, so the two sides take turns through the server.
	 */
	public void MemoryMultiplayerOnline(final int ID)
	{
        // Sichtbar machen
        if(ID_Before != ID)
        {
            imageButton[ID].setBackgroundResource(R.drawable.button_clicked);
            imageButton[ID].setImageResource(Karte[ID].m_image);
            imageButton[ID].setClickable(false);

            if(ID_Before == -1)
            {
                if(bSound)
                {
                    mp_normal.seekTo(0);
                	mp_normal.start();
                }
                // Erste Karte aufgedeckt
                ID_Before = ID;
                
                // After the opponent's first card, wait for their second one.
                if(!Game.bSpieler1)
                    WaitForOnlinePlayer();
            }
            // Zweite Karte wurde gedrückt, direkt alle Eigenschaften mit Karte 1 vergleichen
            else
            {
                if(Karte[ID_Before].m_value == Karte[ID].m_value)
                {
                    // Karte ist korekt
                    if(bSound)
                    {
                    	mp_success.seekTo(0);
                    	mp_success.start();
                    }
                    imageButton[ID_Before].setClickable(false);
                    imageButton[ID].setClickable(false);
                    Karte[ID_Before].m_clickable = false;
                    Karte[ID].m_clickable = false;
                    // generateFieldOnline rebuilt Game.iCorrect from the resumed score, so this
                    // count continues from there.
                    Game.iCorrect += 2;
                    // Erhoehe Treffer des betreffenden Spielers
                    if(Game.bSpieler1)
                        Game.iScore1++;
                    else
                        Game.iScore2++;
                    
                    // Anzeige des aktuellen Scores
                    text_score.setText(String.valueOf(Game.iScore1)+":"+String.valueOf(Game.iScore2));
                    // Names der ImageButtons merken für den Handlermethode(Visibility der Buttons)
            		final int iSuc1 = ID_Before;
            		final int iSuc2 = ID;
            		
                    // Bilder loeschen
        			Handler handlerSuccess = new Handler();
        			handlerSuccess.postDelayed(new Runnable() 
        			{
        				public void run() 
        	   			{
        					// Only hides the buttons if the online board is still current.
        					if(MenuContext == "game_online" && Game.iCorrect != 0)
        					{
        						imageButton[iSuc1].setVisibility(View.INVISIBLE);
        						imageButton[iSuc2].setVisibility(View.INVISIBLE);
        					}
        				}
        			},1000);
              	
                    
                    ID_Before = -1;
                    
                    // A match by the opponent keeps their turn, so their next move is awaited
                    // unless the board is done.
                    if(!Game.bSpieler1 && Game.iCorrect != Game.iMax)
                        WaitForOnlinePlayer();
                    
                    // Ends through the online dialog, whose buttons start a new match or return to
                    // the online menu.
                    if(Game.iCorrect == Game.iMax)
                    	MemoryOnlineFinish();
                }
                else
                {
                    // Karte ist falsch
                    if(bSound)
                    {
                    	mp_fail.seekTo(0);
                    	mp_fail.start();
                    }
                    // nach 2 Sekunden die vorherigen Buttons wieder resetten
                    bBlocked = true;
                    // Handler behalten: er nimmt noch die Antwort des Sende-Threads an
                    handler.postDelayed(new Runnable() 
                    {
                        public void run() 
                        {
                            if(MenuContext == "game_online")
                            {
	                            imageButton[ID_Before].setImageResource(0);
	                            imageButton[ID_Before].setBackgroundResource(R.drawable.button);
	                            imageButton[ID_Before].setClickable(true);
	                            Karte[ID_Before].m_clickable = true;
	                            imageButton[ID].setImageResource(0);
	                            imageButton[ID].setBackgroundResource(R.drawable.button);
	                            imageButton[ID].setClickable(true);
	                            Karte[ID].m_clickable = true;
	                            ID_Before = -1;
	                        
	                            // After a local miss, the turn passes to the opponent: clicks stay
	                            // blocked and their next move is awaited. After an opponent miss,
	                            // the local player gets the turn and clicks are released.
	                            if(Game.bSpieler1)
                                {
	                                text_spieler2.setTextColor(Color.parseColor("#B9CCFF"));
	                                text_spieler.setTextColor(Color.parseColor("#ffffff"));
	                                text_points.setTextColor(Color.parseColor("#ffffff"));
	                                text_points2.setTextColor(Color.parseColor("#B9CCFF"));
	                                Game.bSpieler1 = false;
	                                bBlocked = true;
	                                WaitForOnlinePlayer();
                                }
	                            else
	                            {
	                                text_spieler.setTextColor(Color.parseColor("#B9CCFF"));
	                                text_spieler2.setTextColor(Color.parseColor("#ffffff"));
	                                text_points.setTextColor(Color.parseColor("#B9CCFF"));
	                                text_points2.setTextColor(Color.parseColor("#ffffff"));
	                                Game.bSpieler1 = true;
	                                bBlocked = false;
	                            }
                            }
                        }
                     }, 2000 );
                }
            }
        }
	}
	
	/**
	 * Reports one local card to the server, with Game.iZug counting local moves. A worker thread
	 * sends "&f=" with the card index and "&i=" with the move number; card 17 on move 5, for
	 * example, gives "&f=17" and "&i=5". It then polls every 200 ms and re-sends while
	 * Connection.getState() is true, until the reply is "3" or "7" or the board is left.
	 */
	public void SendForOnlinePlayer(final int iID)
	{
        Game.iZug++;
        if (Username != null && Password != null)
        {
            // Zugnummer beim Klick festhalten, der Thread startet evtl. erst nach dem naechsten Klick
            final int iTempZug = Game.iZug;
            final Runnable runnable = new Runnable() 
            {
        		public void run() 
        		{
        			String strStart = "&f=";
        			String strStart2 = "&i=";
                    // GameID is read when the thread runs, not when the card was clicked.
                    String sTempGameID = GameID;
        			// Nothing is sent once the online board is gone, for example after onDestroy
        			// has set MenuContext to null.
        			if(MenuContext == "game_online")
                    {
	        			Connection Connection = new Connection();
	        			Connection.iTimeout = 2000;
	        			Connection.Play(Username, Password, sTempGameID, strStart + Integer.toString(iID), strStart2 + Integer.toString(iTempZug));
	        			Message msg = handler.obtainMessage();
	        			Bundle bundle = new Bundle();
	        			
	        			do
	        			{             
	                        // The replies "3" and "7" both end the retries; any other reply with
	                        // getState() true sends the same move again.
	                        if(Connection.getState() && !Connection.getBuffer().equals("3") && !Connection.getBuffer().equals("7"))
	                        {
	                        	// Neu Senden bei Fehler
	        					Connection.Play(Username, Password, sTempGameID, strStart + Integer.toString(iID), strStart2 + Integer.toString(iTempZug));
	                        }
	                        try 
	        				{
	                        	Thread.sleep(200);
	                        } 
	        				catch (InterruptedException e)
	        				{
	                        	e.printStackTrace();
						    }
	        			}
	        			while(!Connection.getBuffer().equals("3") && MenuContext == "game_online" && !Connection.getBuffer().equals("7"));
	        			// The last reply is delivered whatever it is, including when the loop
	        			// ended because the board was left.
	        			bundle.putString("http", Connection.getBuffer());
	        			msg.setData(bundle);
	        			handler.sendMessage(msg);
                    }
        		 }
        	};
        	final Thread mythread = new Thread(runnable);
        	mythread.start();
        	
        	// Replaces the shared handler right after the thread starts. The thread sends through
        	// the field later, and sendMessage delivers to whichever Handler is stored there at
        	// that time. Only "7" is acted on: a lost-connection toast, the online menu, and a new
        	// login that reloads it.
        	handler = new Handler()
            {
            	@Override
            	public void handleMessage(Message msg)
            	{
            		bundle = msg.getData();
            		String http = bundle.getString("http");
            		if(!http.equals("") && http != null)
    				{
	            		if(http.equals("7"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_game_lostconnection, Toast.LENGTH_SHORT).show();
	            			setMpOnlineMenu();
                            Login("login.php", bFbLoggedIn);
	            		}
	            	}
            	}
            };
        }
	}
	
	/**
	 * Waits for the opponent's next card, with Game.igetZug counting the moves expected from the
	 * other side. The worker sends "&i=" with that number and no card, then polls every 100 ms. It
	 * repeats the request after every five polls while the reply is at most one character long,
	 * and stops on a longer reply, on "7", or when the board is left.
	 */
	public void WaitForOnlinePlayer()
	{
        Game.igetZug++;
        if (Username != null && Password != null)
        {
            final Runnable runnable = new Runnable() 
            {
        		public void run() 
        		{	        			
        			if(MenuContext == "game_online")
                    {
	        			Connection Connection = new Connection();
	        			Connection.iTimeout = 2000;
	        			// Read inside the thread, so it is the count at the time the thread runs.
	        			int iTempZug = Game.igetZug;
                        String sTempGameID = GameID;
	        			Connection.Play(Username, Password, sTempGameID, "", "&i=" + Integer.toString(iTempZug));
	        			Message msg = handler.obtainMessage();
	        			Bundle bundle = new Bundle();
	        			// Counts 100 ms polls, so a new request goes out about every 500 ms while
	        			// no move has arrived.
	        			int iCounter = 0;
	        			
	        			do
	        			{             
	                        if(Connection.getState() && Connection.getBuffer().length() <= 1 && iCounter >= 5)
	                        {
	        					Connection.Play(Username, Password, sTempGameID, "", "&i=" + Integer.toString(iTempZug));	
	        					iCounter = 0;
	                        }
	                        try 
	        				{
	                        	Thread.sleep(100);
	                        } 
	        				catch (InterruptedException e) 
	        				{
	                        	e.printStackTrace();
						    }
	                        iCounter++;
	        			}
	        			while(Connection.getBuffer().length() <= 1 && MenuContext == "game_online" && !Connection.getBuffer().equals("7"));
	        			bundle.putString("http", Connection.getBuffer());
	        			msg.setData(bundle);
	        			handler.sendMessage(msg);
                    }
        		 }
        	};
        	final Thread mythread = new Thread(runnable);
        	mythread.start();
        	
        	handler = new Handler()
            {
            	@Override
            	public void handleMessage(Message msg)
            	{
            		bundle = msg.getData();
            		String http = bundle.getString("http");
            		if(!http.equals("") && http != null)
    				{
	            		// A reply starting with "2" carries the opponent's card index after it;
	            		// for example "217" plays card 17 through MemoryMultiplayerOnline.
	            		if((http.substring(0, 1).equals("2")))
	            		{
	            			http = http.substring(1);
	            			MemoryMultiplayerOnline(Integer.parseInt(http));
	            		}
	            		else if(http.equals("7"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_game_lostconnection, Toast.LENGTH_SHORT).show();
	            			setMpOnlineMenu();
                            Login("login.php", bFbLoggedIn);
	            		}
	            	}
            	}
            };
        }
	}
	
	/**
	 * Shows the end dialog of a local game. In single player it shows a won, draw or lost headline
	 * from the human's side. With two players it names the winner's label with the higher score
	 * first, so 4:6 becomes Spieler2 with "6:4". The first button starts a board of the same size
	 * again and the second returns to the main menu.
	 */
	public void MemoryFinish()
	{
		// final Dialog erstellen gleichzeitig mit Layout
	    final Dialog dialog = new Dialog(this);
	    // Black at alpha 130 out of 255 dims the board behind the dialog.
	    Drawable d = new ColorDrawable(Color.BLACK);
	    d.setAlpha(130);
	    dialog.getWindow().setBackgroundDrawable(d);
	    dialog.setContentView(R.layout.dialog_layout);
        // The dialog cannot be dismissed with back, so one of its two buttons must be chosen.
        dialog.setCancelable(false);
        
    	Typeface font = Typeface.createFromAsset(getAssets(), "HANDGOTL.TTF");
	    TextView text_winlost = (TextView) dialog.findViewById(R.id.text_winlost);
	    TextView text = (TextView) dialog.findViewById(R.id.text_text);
	    text.setTypeface(font);
        text_winlost.setTypeface(font);
        
        // Text setzen
        text.setText(getResources().getString(R.string.dialog_text_abbort));
        // The abort text set just above is replaced in every branch below.
        if(bSingleplayer)
	    {
        	text_winlost.setVisibility(View.VISIBLE);
        	if(Game.iScore1 > Game.iScore2)
        	{
        		text_winlost.setText(getResources().getString(R.string.dialog_text_won));
        		text_winlost.setTextColor(Color.parseColor("#00ff00"));
        		text.setText(String.format(getResources().getString(R.string.dialog_text_sp_won), String.valueOf(Game.iScore1)+":"+Game.iScore2));
        	}
        	else if(Game.iScore1 == Game.iScore2)
        	{
        		text_winlost.setText(getResources().getString(R.string.dialog_text_draw));
        		text_winlost.setTextColor(Color.parseColor("#ffa500"));
        		text.setText(String.format(getResources().getString(R.string.dialog_text_sp_draw), String.valueOf(Game.iScore1)+":"+Game.iScore2));
        	}
        	else
        	{
        		text_winlost.setText(getResources().getString(R.string.dialog_text_lost));
        		text_winlost.setTextColor(Color.parseColor("#ff0000"));
        		text.setText(String.format(getResources().getString(R.string.dialog_text_sp_lost), String.valueOf(Game.iScore1)+":"+Game.iScore2));
        	}
	    }
	    else
	    {
	    	// A tie reuses the single-player draw text.
	    	if(Game.iScore1 > Game.iScore2)
	    		text.setText(String.format(getResources().getString(R.string.dialog_text_mpoff), "Spieler1", String.valueOf(Game.iScore1)+":"+Game.iScore2));
	    	else if(Game.iScore1 == Game.iScore2)
	    		text.setText(String.format(getResources().getString(R.string.dialog_text_sp_draw), String.valueOf(Game.iScore1)+":"+Game.iScore2));
	    	else
	    		text.setText(String.format(getResources().getString(R.string.dialog_text_mpoff), "Spieler2", String.valueOf(Game.iScore2)+":"+Game.iScore1));
	    }
        
	    // button_dialog1 wirkt wie Button_dialog_ok
	    final Button button1 = (Button) dialog.findViewById(R.id.button_dialog1);
	    final Button button2 = (Button) dialog.findViewById(R.id.button_dialog2);
	    button1.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// Drops any delayed step still queued on the current handler before the board is
	        	// rebuilt.
	        	handler.removeCallbacksAndMessages(null);
	        	// The game layout must be set before generateField, which looks up tableLayout and
	        	// the score labels in it. generateField then builds a new Game from the stored
	        	// Game.iRow, Game.iCol and Game.iMargin.
	        	setContentView(R.layout.game);
                generateField(Game.iRow, Game.iCol, Game.iMargin);
	        	dialog.dismiss();
	        }
	    });
	    button2.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	dialog.dismiss();
	        	// Undoes the keep-screen-on flag that generateField set.
	        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            setMain();
	        }
	    });
	    
	    // Font laden
	    font = Typeface.createFromAsset(getAssets(), "Allura.otf");
	    // Texte und Fonts setzen
	    button1.setTypeface(font);
	    button2.setTypeface(font);
	    button1.setText(getResources().getString(R.string.dialog_button_playagain));
	    button2.setText(getResources().getString(R.string.dialog_button_mainmenu));
	    dialog.show();
	}
	
	/**
	 * End dialog of an online match. It has only a won and a lost branch, and equal scores take
	 * the lost one. The replay button asks for a random opponent or the same one, depending on
	 * Game.bRandom. The second button returns to the online menu and logs in again to refresh it.
	 */
	public void MemoryOnlineFinish()
	{
		// final Dialog erstellen gleichzeitig mit Layout
	    final Dialog dialog = new Dialog(this);
	    Drawable d = new ColorDrawable(Color.BLACK);
	    d.setAlpha(130);
	    dialog.getWindow().setBackgroundDrawable(d);
	    dialog.setContentView(R.layout.dialog_layout);
        dialog.setCancelable(false);
        
    	Typeface font = Typeface.createFromAsset(getAssets(), "HANDGOTL.TTF");
	    TextView text_winlost = (TextView) dialog.findViewById(R.id.text_winlost);
	    TextView text = (TextView) dialog.findViewById(R.id.text_text);
	    text.setTypeface(font);
        text_winlost.setTypeface(font);

        text_winlost.setVisibility(View.VISIBLE);
        if(Game.iScore1 > Game.iScore2)
        {
        	text_winlost.setText(getResources().getString(R.string.dialog_text_won));
        	text_winlost.setTextColor(Color.parseColor("#00ff00"));
        	text.setText(String.format(getResources().getString(R.string.dialog_text_sp_won), String.valueOf(Game.iScore1)+":"+Game.iScore2));
        }
        else
        {
        	text_winlost.setText(getResources().getString(R.string.dialog_text_lost));
        	text_winlost.setTextColor(Color.parseColor("#ff0000"));
        	text.setText(String.format(getResources().getString(R.string.dialog_text_sp_lost), String.valueOf(Game.iScore1)+":"+Game.iScore2));
        }
        
	    // button_dialog1 wirkt wie Button_dialog_ok
	    final Button button1 = (Button) dialog.findViewById(R.id.button_dialog1);
	    final Button button2 = (Button) dialog.findViewById(R.id.button_dialog2);
	    button1.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// Clears queued callbacks, such as a pending two-second reset, before the new
	        	// request replaces the handler.
	        	handler.removeCallbacksAndMessages(null);
	        	dialog.dismiss();
	            // Game.bRandom and Game.sEnemy were stored when the board was built from the start
	            // reply.
	            if(Game.bRandom)
	        	    StartGame("", true); //random
	            else
	        	    StartGame(Game.sEnemy, false); //dem spieler
	        }
	    });
	    button2.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	handler.removeCallbacksAndMessages(null);
	        	dialog.dismiss();
	            setMpOnlineMenu();
	            Login("login.php", bFbLoggedIn);
	        }
	    });
	    
	    // Font laden
	    font = Typeface.createFromAsset(getAssets(), "Allura.otf");
	    // Texte und Fonts setzen
	    button1.setTypeface(font);
	    button2.setTypeface(font);
	    button1.setText(getResources().getString(R.string.dialog_button_playagain));
	    button2.setText(getResources().getString(R.string.dialog_button_mainmenu));
	    dialog.show();
	}
	
	/**
	 * Plays one computer card after a one-second delay and passes it to MemorySingleplayer, which
	 * calls KI again for the second card. One roll from 0 to 99 decides both cards: with
	 * iSolveRate 55, a roll of 40 picks a remembered pair and then its partner, while a roll of 70
	 * picks at random. If the first card was random but its partner had been seen, the earlier
	 * roll still decides whether the partner is taken.
	 */
	public void KI()
	{
		// Stored in the shared field so the back-key dialog and the end dialogs can cancel the
		// pending move.
		handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			public void run() 
   			{
				// Stops if the board was left during the delay.
				if(MenuContext == "game")
				{
					int iRandom;
					// Variablen zum prüfen der Ausführungschancen der KI
				   	if(ID_Before != -1 && KIalreadySeen(ID_Before) && iRandomSolve < iSolveRate)
				   	{
				   		// Auf die zuletzt gedrückte Karte klicken, falls diese noch gleich sein sollte
				   		iRandom = KIgetSeen(ID_Before);
				   	}
				   	else
				   	{
				   		// Freie Plätze auf dem Feld wählen, welches schon gesehen wurde
				   		iRandomSolve = myRandom(0, 100);
				   		// -1 means that no pair of seen, still clickable cards is on the board.
				   		iRandom = KIgetSeenBoth();
		    			// A random card is used when the turn's first card is already open, when
		    			// the roll is not below iSolveRate, or when no known pair exists.
		    			if(ID_Before != -1 || iRandomSolve >= iSolveRate || iRandom == -1)
		    			{
			    			// Wenn keine Paare mehr vorhanden sind, muss zufällig ausgewählt werden
	        				do
		    				{
		    					// myRandom gives 0 to iMax-1. The loop retries until it finds a
		    					// clickable card other than the open one, and such a card exists
		    					// because KI is only started while matches remain.
		    					iRandom = myRandom(0, Game.iMax);
			    			}
			    			while(iRandom == ID_Before || !Karte[iRandom].m_clickable);
		    			}
				   	}
	   		 	
	   		 	// bHuman false credits a match to Game.iScore2 and lets MemorySingleplayer
	   		 	// continue the computer turn.
	   		 	MemorySingleplayer(iRandom, false);
				}
			}
		},1000 );
	}
	
	/**
	 * Returns an int from low up to high-1 by truncation, since Math.random() is below 1. For
	 * example myRandom(0, 2) yields 0 or 1, and myRandom(0, 100) yields 0 to 99.
	 */
	public static int myRandom(int low, int high)
	{
	    return (int) (Math.random() * (high-low) + low);
	}
	
	/**
	 * Searches all ordered pairs for two different cards that are seen, still clickable and equal
	 * in value. It returns one card of the first such pair, chosen by coin flip, or -1 when there
	 * is none.
	 */
	public int KIgetSeenBoth()
	{
    	for(int i=0; i<Game.iMax; i++)
    	{
    		for(int j=0; j<Game.iMax; j++)
    		{
	    		if(Karte[i].m_value == Karte[j].m_value && i != j && Karte[i].m_seen && Karte[j].m_seen
	    				&& Karte[i].m_clickable && Karte[j].m_clickable )
	    		{
	    			// Sonst immer in selber Reihenfolge
	    			int iRandom = myRandom(0, 2);
	    			if(iRandom != 0)
	    				i = j;
	    			return i;
	    		}
    		}
    	}
    	return -1;
    }
	
	/**
	 * True when some other card with the same value as card iNr has been seen, meaning the
	 * computer remembers its partner.
	 */
	public boolean KIalreadySeen(int iNr)
	{
    	for(int i=0; i<Game.iMax; i++)
    		if(Karte[iNr].m_value == Karte[i].m_value && iNr != i && Karte[i].m_seen)
    			return true;
    	return false;
    }
	
	/**
	 * Index of the other card with the same value as card iNr. KI calls it only after
	 * KIalreadySeen has returned true, so the loop finds a match.
	 */
	public int KIgetSeen(int iNr)
	{
    	for(int i=0; i<Game.iMax; i++)
    		if(Karte[iNr].m_value == Karte[i].m_value && iNr != i)
    			return i;
    	return 0;
    }
    
	/**
	 * Called for every uncovered card in single player, the human's and the computer's, which is
	 * the memory KI draws on.
	 */
	public void KIsetSeen(int iNr)
	{
		Karte[iNr].m_seen = true;
    }
	
	/**
	 * Sends a login or a registration, with sPath choosing the script, and handles the reply on
	 * the main thread. The worker waits in 200 ms steps for a non-empty buffer, 26 times or about
	 * 5.2 seconds at most. Replies starting with "1" or "5" carry "name;points;lastgames":
	 * "1abc;120;def,80" sets Name "abc", Points "120" and astrLastGames {"def","80"}. The other
	 * codes show a toast, and "7" also returns to the main menu.
	 */
	public void Login(final String sPath, final boolean bFbLogin)
    {
        if (Username != null && Password != null)
        {
        	String sTemp = getResources().getString(R.string.loading_login);
        	// From the online menu the same call acts as a refresh, so the dialog says so.
        	if(MenuContext == "mp_online_menu")
        		sTemp = getResources().getString(R.string.loading_refresh);
			final ProgressDialog dialog = ProgressDialog.show(MemoryActivity.this, getResources().getString(R.string.loading), sTemp, true);
            dialog.setCancelable(false);
			dialog.show();
			
			final Runnable runnable = new Runnable() 
	        {
	    		public void run() 
	    		{
	    			Connection Connection = new Connection();
	    			Connection.login(Username, Password, sPath, Name, bFbLogin);
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			for(int i=0; i<=25; i++)
	    			{
	    				try 
	    				{
	    					Thread.sleep(200);
	    				} 
	    				catch (InterruptedException e) 
	    				{
	    					e.printStackTrace();
	    				}
	    				if(Connection.getBuffer() != "")
	    					break;
                    }
	    			dialog.dismiss();
	    			bundle.putString("http", Connection.getBuffer());
	    			msg.setData(bundle);
	    			handler.sendMessage(msg);     
	    		 }
	    	};
	    	final Thread mythread = new Thread(runnable);
	    	mythread.start();
	    	
	    	// Assigned right after start(). The worker sends through the field only after its
	    	// first sleep, and sendMessage delivers to the Handler stored there at that time.
	    	handler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg)
	        	{
	        		bundle = msg.getData();
	        		String http = bundle.getString("http");
	        		if(!http.equals("") && http != null)
					{
	            		if(http.equals("0"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_wrongpw, Toast.LENGTH_SHORT).show();
	            		}
	            		else if(http.substring(0, 1).equals("1"))
	            		{
	            			// Field 0 is the display name, field 1 the points, and the optional
	            			// field 2 the comma-separated last games.
	            			String[] separated = http.substring(1).split(";");
	            			Name = separated[0];
                            Points = separated[1];
	            			astrLastGames = null ;
	            			if (separated.length > 2)
	            			{
	            				astrLastGames = separated[2].split(",");
	            			}
	            			// Facebook logins use the user id as credentials, so those are not
	            			// written to preferences.
	            			if(!bFbLoggedIn)	 
	                            saveSettings(Username, Password);
	            			// An account without a name must choose one before it reaches the
	            			// online menu.
	            			if(Name.equals(""))
	            				setMpName();
	            			else
	            				setMpOnlineMenu();
	            		}
	            		else if(http.equals("2"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_nouser, Toast.LENGTH_SHORT).show();
	            		}
	            		else if(http.equals("3"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_exist, Toast.LENGTH_SHORT).show();
	            		}
	            		else if(http.equals("4"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_impossible, Toast.LENGTH_SHORT).show();
	            		}
	            		else if(http.substring(0, 1).equals("5"))
	            		{
	            			// A successful registration carries the same fields as a login.
	            			String[] separated = http.substring(1).split(";");
	            			Name = separated[0];
                            Points = separated[1];
	            			astrLastGames = null ;
	            			if (separated.length > 2)
	            				astrLastGames = separated[2].split(",");
	            			Toast.makeText(getApplicationContext(), R.string.http_login_registered, Toast.LENGTH_SHORT).show();
	            			 
                            // Stored, so the next online start logs in straight away.
                            saveSettings(Username, Password);
	            			
	            			setMpOnlineMenu();
	            		}
	            		else if(http.equals("6"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_lengthuserpw, Toast.LENGTH_SHORT).show();
	            		}
	            		else if(http.equals("7"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_wrongversion, Toast.LENGTH_SHORT).show();
	            			setMain();
	            		}
	            	}
	        	}
	        };
        }
    }
	
	/**
	 * Sends a display name. On reply "1" it keeps the name locally and opens the online menu; "2"
	 * and "3" show the length toast and the already-exists toast. The wait works as in Login: at
	 * most 26 polls of 200 ms.
	 */
	public void SetName(final String sPath, final String sName)
    {
        if (Username != null && Password != null)
        {
			final ProgressDialog dialog = ProgressDialog.show(MemoryActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading_name), true);
			dialog.setCancelable(false);
			dialog.show();
			
			final Runnable runnable = new Runnable() 
	        {
	    		public void run() 
	    		{
	    			Connection Connection = new Connection();
	    			Connection.setName(Username, Password, sName);
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			for(int i=0; i<=25; i++)
	    			{
	    				try 
	    				{
	    					Thread.sleep(200);
	    				} 
	    				catch (InterruptedException e) 
	    				{
	    					e.printStackTrace();
	    				}
	    				if(Connection.getBuffer() != "")	             
	    					break;
	    			}
	    			dialog.dismiss();
	    			bundle.putString("http", Connection.getBuffer());
	    			msg.setData(bundle);
	    			handler.sendMessage(msg);     
	    		 }
	    	};
	    	final Thread mythread = new Thread(runnable);
	    	mythread.start();
	    	
	    	handler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg)
	        	{
	        		bundle = msg.getData();
	        		String http = bundle.getString("http");
	        		if(!http.equals("") && http != null)
					{
	            		if(http.equals("1"))
	            		{
	            			Name = sName;
	            			setMpOnlineMenu();
	            		}
	            		else if(http.equals("2"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_lengthuser, Toast.LENGTH_SHORT).show();
	            		}
	            		else if(http.equals("3"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_login_exist, Toast.LENGTH_SHORT).show();
	            		}	            		
	            	}
	        	}
	        };
        }
    }
	
	/**
	 * Asks the server for a match, with player sName or, with an empty name, with anyone. The
	 * worker calls startGame again whenever getState() is true, and polls every 500 ms until the
	 * reply is at least two characters long or the user cancels the dialog. While waiting, replies
	 * "1" to "3" let the dialog be cancelled and "4" locks it.
	 */
	public void StartGame(final String sName, final boolean bRandom)
    {
        if (Username != null && Password != null)
        {
        	String sTemp = getResources().getString(R.string.loading_opponent);
        	if(!sName.equals(""))
        		sTemp = getResources().getString(R.string.loading_waitfor) + " " + sName;
			final ProgressDialog dialog = ProgressDialog.show(MemoryActivity.this, getResources().getString(R.string.loading), sTemp, true);
			// Cancelable from the start, so the user can stop waiting; the loop ends once
			// isShowing() turns false.
			dialog.setCancelable(true);
			
			final Runnable runnable = new Runnable() 
	        {
	    		public void run() 
	    		{  			
	    			Connection Connection = new Connection();
	                Connection.iTimeout = 2000;
	    			Connection.startGame(Username, Password, sName);
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			do
	    			{
	    				if(Connection.getState())
	    					Connection.startGame(Username, Password, sName);
	    				try 
	    				{
	    					Thread.sleep(500);
	    				} 
	    				catch (InterruptedException e) 
	    				{
	    					e.printStackTrace();
	    				}
	    				if(Connection.getBuffer().equals("1") || Connection.getBuffer().equals("2") || Connection.getBuffer().equals("3"))
							dialog.setCancelable(true);
	    				else if(Connection.getBuffer().equals("4"))
	    					dialog.setCancelable(false);
	    			}
	    			while(dialog.isShowing() && Connection.getBuffer().length() < 2);
	    			dialog.dismiss();
	    			bundle.putString("http", Connection.getBuffer());
	    			msg.setData(bundle);
	    			handler.sendMessage(msg);
	    		 }
	    	};
	    	final Thread mythread = new Thread(runnable);
	    	mythread.start();
	    	
	    	handler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg)
	        	{
	        		bundle = msg.getData();
	        		String http = bundle.getString("http");
	        		if(!http.equals("") && http != null)
					{    		
	            		// A reply starting with "5" holds semicolon-separated fields. They are: 0
	            		// opponent name, 1 whether this side starts, 2 game id, 3 and 4 both
	            		// players' points, 5 card values, 6 indices of removed cards, 7 and 8 the
	            		// pair scores, 9 and 10 the move counters, 11 the open card of an
	            		// unfinished turn or -1.
	            		if(http.substring(0, 1).equals("5")) //für random oder mit dem spieler
	            		{
	            			String[] separated = http.substring(1).split(";");
	            			GameID = separated[2];
	            			Points = separated[3];
	            			PointsEnemy = separated[4];
	            			
	            			// Card values in board order, handed to Game.initFieldOnline.
	            			String[] strArray = separated[5].split(",");
	    	        		int[] intArray = new int[strArray.length];
	    	        		for (int i = 0; i < strArray.length; i++)
	    	        		{
	    	        			intArray[i] = Integer.parseInt(strArray[i]);
	    	        		}
	    	        		
	    	        		strArray = separated[6].split(",");
	    	        		int[] intArray2 = null;
	    	        		// With fewer than two entries, intArray2 stays null and no buttons are
	    	        		// hidden.
	    	        		if(strArray.length > 1)
	    	        		{
		    	        		intArray2 = new int[strArray.length];
		    	        		for (int i = 0; i < strArray.length; i++)
		    	        		{
		    	        			intArray2[i] = Integer.parseInt(strArray[i]);
		    	        		}
	    	        		}
	    	        		
	    	                // The layout comes first, because generateFieldOnline looks up
	    	                // tableLayout and the labels in it.
	    	                setContentView(R.layout.game);
                            // Online boards are fixed at 7 rows by 6 columns with a margin of 4.
                            generateFieldOnline(7, 6, 4, separated[0], intArray, Boolean.parseBoolean(separated[1]), intArray2, Integer.parseInt(separated[7]), Integer.parseInt(separated[8]), Integer.parseInt(separated[9]), Integer.parseInt(separated[10]), Integer.parseInt(separated[11]), bRandom);
	            		}	            		
	            	}
	        	}
	        };
        }
    }
	
	/**
	 * Searches for a user by name. A reply "1name;flag" adds one row whose action reads "-friend"
	 * when the flag is "1" and "+friend" otherwise. Replies "0" and "2" show the not-found toast
	 * and the own-name toast.
	 */
	public void Search(final String sPath, final String sName)
    {
        if (Username != null && Password != null)
        {
			final ProgressDialog dialog = ProgressDialog.show(MemoryActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading_search), true);
			dialog.setCancelable(false);
			dialog.show();
			
			final Runnable runnable = new Runnable() 
	        {
	    		public void run() 
	    		{
	    			Connection Connection = new Connection();
	    			Connection.search(Username, Password, sPath, sName);	    			
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			for(int i=0; i<=25; i++)
	    			{
	    				try 
	    				{
	    					Thread.sleep(200);
	    				} 
	    				catch (InterruptedException e) 
	    				{
	    					e.printStackTrace();
	    				}
	    				if(Connection.getBuffer() != "")
	    					break;
	    			}
	    			dialog.dismiss();
	    			bundle.putString("http", Connection.getBuffer());
	    			msg.setData(bundle);
	    			handler.sendMessage(msg);     
	    		 }
	    	};
	    	final Thread mythread = new Thread(runnable);
	    	mythread.start();
	    	
	    	handler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg)
	        	{
	        		bundle = msg.getData();
	        		String http = bundle.getString("http");
	        		if(!http.equals("") && http != null)
					{	                 	        			
	            		if(http.substring(0, 1).equals("1"))
	            		{
	            			String[] separated = http.substring(1).split(";");
	            			String sTemp = "+";
	            			if(separated[1].equals("1"))
	            				sTemp = "-";
	            			adapter_search.add(new Model(R.drawable.p1, separated[0], sTemp + getResources().getString(R.string.friend)));
	                		list.setAdapter(adapter_search);
	                		// setMpOnlineSearch and each new search collapse the list to height 0;
	                		// a result lets it grow to fit its content.
	                		list.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	            		}
	            		else if(http.substring(0, 1).equals("0"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_search_notfound, Toast.LENGTH_SHORT).show();
	            		}
	            		else if(http.substring(0, 1).equals("2"))
	            		{
	            			Toast.makeText(getApplicationContext(), R.string.http_search_own, Toast.LENGTH_SHORT).show();
	            		}
	            	}
	        	}
	        };
        }
    }
	
	/**
	 * Sends a friends request. sType "2" from the friends button fetches the list; other types
	 * come from adapter rows through callFriends. Reply "1" toggles text_lvadd between "+friend"
	 * in white and "-friend" in red. Reply "2a;b" stores {"a","b"} and opens the friends screen,
	 * while a bare "2" splits into one empty name and only shows the no-friends toast.
	 */
	public void Friends(final String sPath, final String sName, final String sType)
    {
        if (Username != null && Password != null)
        {
        	String sDialogString = getResources().getString(R.string.loading_friends);
        	// An empty name means the whole list is being loaded, hence the other loading text.
        	if(sName.equals(""))
        		sDialogString = getResources().getString(R.string.loading_getfriends);
			final ProgressDialog dialog = ProgressDialog.show(MemoryActivity.this, getResources().getString(R.string.loading), sDialogString, true);
			dialog.setCancelable(false);
			dialog.show();
			
			final Runnable runnable = new Runnable() 
	        {
	    		public void run() 
	    		{
	    			Connection Connection = new Connection();
	    			Connection.friends(Username, Password, sPath, sName, sType);
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			for(int i=0; i<=25; i++)
	    			{
	    				try 
	    				{
	    					Thread.sleep(200);
	    				} 
	    				catch (InterruptedException e) 
	    				{
	    					e.printStackTrace();
	    				}
	    				if(Connection.getBuffer() != "")
	    					break;
	    			}
	    			dialog.dismiss();
	    			bundle.putString("http", Connection.getBuffer());
	    			msg.setData(bundle);
	    			handler.sendMessage(msg);
	    		 }
	    	};
	    	final Thread mythread = new Thread(runnable);
	    	mythread.start();
	    	
	    	handler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg)
	        	{
	        		bundle = msg.getData();
	        		String http = bundle.getString("http");
	        		if(!http.equals("") && http != null)
					{
	            		if(http.substring(0, 1).equals("1"))
	            		{
	            			// text_lvadd is the row label that callFriends passed in before this
	            			// request.
	            			if(text_lvadd.getText().toString().equals("+" + getResources().getString(R.string.friend)))
	            			{
	            				text_lvadd.setText("-" + getResources().getString(R.string.friend));
	            				text_lvadd.setTextColor(Color.parseColor("#FF0000"));
	            			}
	            			else
	            			{
	            				text_lvadd.setText("+" + getResources().getString(R.string.friend));
	            				text_lvadd.setTextColor(Color.parseColor("#FFFFFF"));
	            			}
	            		}
	            		else if(http.substring(0, 1).equals("2"))
	            		{
	            			astrFriends = http.substring(1).split(";");
	            			if(!astrFriends[0].equals(""))
	            			{
		            			setMpOnlineFriends();
	            			}
	            			else
	            			{
	            				Toast.makeText(getApplicationContext(), R.string.http_friends_nofriends, Toast.LENGTH_SHORT).show();
	            			}
	            		}
	            	}
	        	}
	        };
        }
    }
	
	/**
	 * Loads a toplist, with sType "" or "1" selecting which one. A reply "1a;10;b;7" yields the
	 * rows a with 10 and b with 7 under a header row. A reply with a single field leaves the
	 * screen as it is.
	 */
	public void Toplist(final String sPath, final String sType)
    {
        if (Username != null && Password != null)
        {
			final ProgressDialog dialog = ProgressDialog.show(MemoryActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading_toplist), true);
			dialog.setCancelable(false);
			dialog.show();
			
			final Runnable runnable = new Runnable() 
	        {
	    		public void run() 
	    		{
	    			Connection Connection = new Connection();
	    			Connection.toplist(Username, Password, sPath, sType);
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			for(int i=0; i<=25; i++)
	    			{
	    				try 
	    				{
	    					Thread.sleep(200);
	    				} 
	    				catch (InterruptedException e) 
	    				{
	    					e.printStackTrace();
	    				}
	    				if(Connection.getBuffer() != "")
	    					break;
                    }
	    			dialog.dismiss();
	    			bundle.putString("http", Connection.getBuffer());
	    			msg.setData(bundle);
	    			handler.sendMessage(msg);
	    		 }
	    	};
	    	final Thread mythread = new Thread(runnable);
	    	mythread.start();
	    	
	    	handler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg)
	        	{
	        		bundle = msg.getData();
	        		String http = bundle.getString("http");
	        		if(!http.equals("") && http != null)
					{
	            		if(http.substring(0, 1).equals("1"))
	            		{
	            			String[] separated = http.substring(1).split(";");
	            			if (separated.length > 1)
	            			{
	            				 // From the online menu, the toplist screen is built first; it
	            				 // creates the list and the adapter that the lines below fill.
	            				 if(MenuContext == "mp_online_menu")
	            					 setMpOnlineToplist();
	            				// The label names the other list, which the next press in onClick
	            				// requests.
	            				if(sType == "1")
	            					button_toplist.setText(getResources().getString(R.string.button_owntoplist));
	            				else
	            					button_toplist.setText(getResources().getString(R.string.button_toplist));
	            				adapter.clear();
	            				adapter.add(new Model(getResources().getString(R.string.game_toplist)));
	            				// Entries come as name and value pairs, so the reply needs an even
	            				// number of fields after the leading code.
	            				for(int i = 0; i < separated.length; i+=2)
	            					adapter.add(new Model(R.drawable.p1, separated[i], separated[i+1]));
	                        	list.setAdapter(adapter);
	                        	list.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	            			}
	            		}
	            	}
	        	}
	        };
        }
    }
	
	// Menüs laden
	public void setMain()
	{
		//Hauptmenü der Activity
		setContentView(R.layout.main);
		// Each screen rebuilds its views, so the button fields are fetched again every time the
		// layout is set.
		button_sp = (Button) findViewById(R.id.button_sp);
		button_mp = (Button) findViewById(R.id.button_mp);
		button_mp_on = (Button) findViewById(R.id.button_mp_online);
		button_settings = (Button) findViewById(R.id.button_settings);

		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		button_sp.setTypeface(font);
		button_mp.setTypeface(font);
		button_mp_on.setTypeface(font);
		button_settings.setTypeface(font);

		// Onclick setzen
		button_sp.setOnClickListener(this);
		button_mp.setOnClickListener(this);
		button_mp_on.setOnClickListener(this);
		button_settings.setOnClickListener(this);
		
		// Transparenz
		button_sp.getBackground().setAlpha(120); 
		button_mp.getBackground().setAlpha(120);
		button_mp_on.getBackground().setAlpha(120);
		button_settings.getBackground().setAlpha(120);
		
		// setAd runs before MenuContext is set. On the first call, from onCreate, the context is
		// still null, and that is what creates the AdView.
		setAd();

		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "main";
	}

	/**
	 * Field initializers run before onCreate, so this callback exists when uiHelper is created.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private UiLifecycleHelper uiHelper;
	/**
	 * Board buttons indexed like Karte, row by row: index = row * columns + column.
	 */
	private ImageButton[] imageButton;
	private Karte[] Karte;
	/**
	 * Replaced by each new board. Delayed tasks read the field when they run, so they see the
	 * newest Game.
	 */
	private Game Game;
	private TextView text_header;
	private Button button_mp, button_sp, button_settings, button_logout, button_small, button_medium, button_big, button_easy, button_mid, button_hard;
	
	/**
	 * Keeps one AdView for the whole activity. The first call, while MenuContext is still null,
	 * creates and loads it. Later calls detach it from the previous screen's container, since a
	 * view can have only one parent, and add it to the new layout's linearLayoutAd. Every layout
	 * that reaches setAd therefore needs that container.
	 */
	public void setAd()
	{
		if(MenuContext == null)
		{
	        // Banner-Ad erstellen
	        adView = new AdView(this);
	        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        adView.setAdSize(AdSize.SMART_BANNER);
	
	        // Ad-Anforderung
	        adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
		}
		else
			layoutad.removeView(adView);

        // Add die adView zum LinearLayout
        layoutad = (LinearLayout) findViewById(R.id.linearLayoutAd);
        layoutad.addView(adView);
	}
	
	/**
	 * Shows the sound and logout options. Which logout is offered depends on the login type, and a
	 * sound change is written to preferences at once.
	 */
	public void setSettings()
	{
		setContentView(R.layout.settings);
		final Button button_sound = (Button) findViewById(R.id.button_sound);
		button_logout = (Button) findViewById(R.id.button_logout);

		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		button_sound.setTypeface(font);
		button_sound.getBackground().setAlpha(120);
		button_logout.setTypeface(font);
		button_logout.getBackground().setAlpha(120);

		if(bSound)
			button_sound.setText(getResources().getString(R.string.sound_true));
		else
			button_sound.setText(getResources().getString(R.string.sound_false));
		
		Drawable icon = getResources().getDrawable(R.drawable.p1);
		// measure(0, 0) measures the button without constraints, so the icon takes its height
		// while keeping a fixed width of 20 pixels.
		button_sound.measure(0, 0);
		icon.setBounds(0, 0, 20, button_sound.getMeasuredHeight());
		button_sound.setCompoundDrawables(icon, null, null, null);
	
        loginBtn = (LoginButton) findViewById(R.id.fb_login_button);
        loginBtn.setReadPermissions(Arrays.asList("email"));

        loginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() 
    	{
            @Override
            public void onUserInfoFetched(GraphUser user) 
            {
                // A null user means the Facebook session ended, so the Facebook button is hidden.
                if (user == null)
                {
                     bFbLoggedIn = false;
                     loginBtn.setVisibility(View.GONE);
                }
            }
        });
        
		// Falls mit Facebook verbunden, eigenen Logout-Button ausblenden
		if(bFbLoggedIn)
			button_logout.setVisibility(View.INVISIBLE);
		else
        {
            // Without Facebook, the Facebook button is hidden and the own logout button only shows
            // while credentials are stored.
            loginBtn.setVisibility(View.INVISIBLE);
            loadSettings();
            if(Username.equals("") && Password.equals(""))
                button_logout.setVisibility(View.INVISIBLE);
        }
		
		button_logout.setOnClickListener(this);
		
		button_sound.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The button label holds the state; comparing it with sound_true decides which way
				// to toggle.
				if(button_sound.getText().equals(getResources().getString(R.string.sound_true)))
				{
                    button_sound.setText(getResources().getString(R.string.sound_false));
                    bSound = false;
                    setSound(bSound);
				}
				else
				{
                    button_sound.setText(getResources().getString(R.string.sound_true));
					bSound = true;
                    setSound(bSound);
				}
			}
		});
		
		MenuContext = "settings";
		setAd();
	}
	
	/**
	 * Board size menu, reached from the skill menu or, in two-player mode, directly. Back returns
	 * to the skill menu only in single player.
	 */
	public void setChooseSize()
	{
		// Layout laden
		setContentView(R.layout.choose_size);
		
		text_header = (TextView) findViewById(R.id.text_header);
		button_small = (Button) findViewById(R.id.button_small);
		button_medium = (Button) findViewById(R.id.button_medium);
		button_big = (Button) findViewById(R.id.button_big);

		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		button_small.setTypeface(font);
		button_medium.setTypeface(font);
		button_big.setTypeface(font);
		text_header.setTypeface(font);
		// Onclick setzen
		button_small.setOnClickListener(this);
		button_medium.setOnClickListener(this);
		button_big.setOnClickListener(this);

		button_small.getBackground().setAlpha(120);
		button_medium.getBackground().setAlpha(120);
		button_big.getBackground().setAlpha(120);
		
		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "choose_size";
		setAd();
	}
	
	/**
	 * Skill menu; each choice sets iSolveRate, the percent chance that KI uses a remembered pair,
	 * since a roll of 0 to 99 must be below it.
	 */
	public void setChooseSkill()
	{
		// Layout laden
		setContentView(R.layout.choose_skill);
		
		text_header = (TextView) findViewById(R.id.text_header);
		button_easy = (Button) findViewById(R.id.button_easy);
		button_mid = (Button) findViewById(R.id.button_mid);
		button_hard = (Button) findViewById(R.id.button_hard);

		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		button_easy.setTypeface(font);
		button_mid.setTypeface(font);
		button_hard.setTypeface(font);
		text_header.setTypeface(font);
		// Onclick setzen
		button_easy.setOnClickListener(this);
		button_mid.setOnClickListener(this);
		button_hard.setOnClickListener(this);

		button_easy.getBackground().setAlpha(120);
		button_mid.getBackground().setAlpha(120);
		button_hard.getBackground().setAlpha(120);
		
		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "choose_skill";
		setAd();
	}
	
	/**
	 * Offers Facebook login or the app's own login or registration. When Facebook reports a user,
	 * the stored credentials are cleared and FbLogin logs in with the Facebook id.
	 */
	public void setMpOnline()
	{
		setContentView(R.layout.mp_online);
		
		loginBtn = (LoginButton) findViewById(R.id.fb_login_button);
        loginBtn.setReadPermissions(Arrays.asList("email"));

		TextView text_or = (TextView) findViewById(R.id.text_or);
		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		text_or.setTypeface(font);
		// Buttons setzen
		button_login = (Button) findViewById(R.id.button_login);
		button_reg = (Button) findViewById(R.id.button_reg);
		button_login.setTypeface(font);
		button_reg.setTypeface(font);
		
		button_login.setOnClickListener(this);
		button_reg.setOnClickListener(this);
		
		button_login.getBackground().setAlpha(120);
		button_reg.getBackground().setAlpha(120);

		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "mp_online";
	     loginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() 
	        {
	            @Override
	            public void onUserInfoFetched(GraphUser user) 
	            {
	                if (user != null)
	                {
	                     saveSettings("", "");
	                     setMain();
	                     FbLogin();
	                }
	                else
	                {
	                     bFbLoggedIn = false;
	                }
	            }
	        });
	     setAd();
	}
	
	/**
	 * Login form. edit_username, edit_password and button_login now point at this layout, and
	 * MenuContext "mp_login" makes onClick submit instead of navigating.
	 */
	public void setMpLogin()
	{
		setContentView(R.layout.mp_login);
		
		TextView text_username = (TextView) findViewById(R.id.text_username);
		TextView text_password = (TextView) findViewById(R.id.text_password);
		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		text_username.setTypeface(font);
		text_password.setTypeface(font);
		
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_password = (EditText) findViewById(R.id.edit_password);
		
		button_login = (Button) findViewById(R.id.button_login);
		button_login.setTypeface(font);
		
		button_login.setOnClickListener(this);
		button_login.getBackground().setAlpha(120);

		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "mp_login";
		setAd();
	}
	
	/**
	 * Register form, handled by the same onClick branch using reg.php.
	 */
	public void setMpRegister()
	{
		setContentView(R.layout.mp_register);
		
		TextView text_username = (TextView) findViewById(R.id.text_username);
		TextView text_password = (TextView) findViewById(R.id.text_password);
		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		text_username.setTypeface(font);
		text_password.setTypeface(font);
		
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_password = (EditText) findViewById(R.id.edit_password);
		
		button_reg = (Button) findViewById(R.id.button_reg);
		button_reg.setTypeface(font);
		
		button_reg.setOnClickListener(this);
		button_reg.getBackground().setAlpha(120);

		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "mp_register";
		setAd();
	}
	
	/**
	 * Name form, shown when a login returns no name; it submits through SetName.
	 */
	public void setMpName()
	{
		setContentView(R.layout.mp_name);
		
		TextView text_username = (TextView) findViewById(R.id.text_username);
		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		text_username.setTypeface(font);
		
		edit_username = (EditText) findViewById(R.id.edit_username);		
		button_name = (Button) findViewById(R.id.button_name);
		button_name.setTypeface(font);
		
		button_name.setOnClickListener(this);
		button_name.getBackground().setAlpha(120);

		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "mp_name";
		setAd();
	}
	
	/**
	 * The online hub after login. Besides the buttons, it fills two lists, the logged-in row and
	 * the last games. Each list is sized to its rows so it does not scroll inside the page; two 60
	 * pixel rows with a 1 pixel divider, for example, get a height of 121.
	 */
	public void setMpOnlineMenu()
	{
		setContentView(R.layout.mp_online_menu);
		// Clears the keep-screen-on flag left by a finished or aborted online board.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loginBtn = (LoginButton) findViewById(R.id.fb_login_button);
        loginBtn.setReadPermissions(Arrays.asList("email"));
        if(!bFbLoggedIn)
             loginBtn.setVisibility(View.GONE);
		button_random = (Button) findViewById(R.id.button_random);
		button_search = (Button) findViewById(R.id.button_search);
		button_friends = (Button) findViewById(R.id.button_friends);
		button_toplist = (Button) findViewById(R.id.button_toplist);
		button_logout = (Button) findViewById(R.id.button_logout);

		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		// Font setzen
		button_random.setTypeface(font);
		button_random.setOnClickListener(this);
		button_random.getBackground().setAlpha(120);
		button_search.setTypeface(font);
		button_search.setOnClickListener(this);
		button_search.getBackground().setAlpha(120);
		button_friends.setTypeface(font);
		button_friends.setOnClickListener(this);
		button_friends.getBackground().setAlpha(120);
		button_toplist.setTypeface(font);
		button_toplist.setOnClickListener(this);
		button_toplist.getBackground().setAlpha(120);
		button_logout.setTypeface(font);
		button_logout.setOnClickListener(this);
		button_logout.getBackground().setAlpha(120);

		// Falls verbunden, Fb Logout-Button zeigen
		if(!bFbLoggedIn)
			 loginBtn.setVisibility(View.GONE);
		else
			button_logout.setVisibility(View.GONE);
		// Kontext des Menues festlegen für den zurückbutton
		
		MenuContext = "mp_online_menu";
	    loginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() 
	        {
	            @Override
	            public void onUserInfoFetched(GraphUser user) 
	            {
	                // Losing the Facebook user here logs out fully and returns to the main menu.
	                if (user == null)
	                {
	                     bFbLoggedIn = false;
	                     saveSettings("", "");
		                 setMain();
	                }
	            }
	        });
	    
	    
		// generateData puts a fresh list in models, so the models.add calls below fill the list
		// just given to this adapter.
		adapter = new MyAdapter(this, generateData());
		ListView list_loggedin = (ListView) findViewById(R.id.listViewLogin);
		list_loggedin.getBackground().setAlpha(120);
		models.add(new Model(getResources().getString(R.string.game_loggedinas)));
		models.add(new Model(R.drawable.p1, Name, Points));
		list_loggedin.setAdapter(adapter);
		// Row heights are summed by measuring each item view without constraints, then the
		// dividers between rows are added.
		int totalHeight = 0;
    	for (int i = 0; i < adapter.getCount(); i++)
        {
	        View listItem = adapter.getView(i, null, list_loggedin);
	        listItem.measure(0, 0);
	        totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list_loggedin.getLayoutParams();
        params.height = totalHeight + (list_loggedin.getDividerHeight() * (adapter.getCount() - 1));
        list_loggedin.setLayoutParams(params);
        list_loggedin.setScrollContainer(false);
		
		// A second adapter with its own list; models now refers to this one.
		adapter = new MyAdapter(this, generateData());
		ListView list = (ListView) findViewById(R.id.listView);
		list.getBackground().setAlpha(120);
		
		if (astrLastGames != null)
		{
			models.add(new Model(getResources().getString(R.string.game_lastgames)));
			for(int i = 0; i < astrLastGames.length; i+=2)
				models.add(new Model(R.drawable.p1, astrLastGames[i], astrLastGames[i+1]));
		}
		else
		{
			// With no last games the list is hidden, though it still gets an empty adapter.
			list.setVisibility(View.GONE);
		}
		list.setAdapter(adapter);
		totalHeight = 0;
    	for (int i = 0; i < adapter.getCount(); i++)
        {
	        View listItem = adapter.getView(i, null, list);
	        listItem.measure(0, 0);
	        totalHeight += listItem.getMeasuredHeight();
        }
        params = list.getLayoutParams();
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        list.setScrollContainer(false);
        
        setAd();
	}
	
	/**
	 * Search screen. Its adapter gets this activity as callback, which provides callFriends and
	 * callStartGame.
	 */
	public void setMpOnlineSearch()
	{
		// Layout laden
        setContentView(R.layout.mp_online_search);

		final Button button_search_user = (Button) findViewById(R.id.button_search_user);
		final EditText edit_search = (EditText) findViewById(R.id.edit_search);

		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");

		// Font setzen
		button_search_user.setTypeface(font);
		// This listener is replaced by the anonymous one set below, because the later
		// setOnClickListener call wins.
		button_search_user.setOnClickListener(this);
		button_search_user.getBackground().setAlpha(120);
		list = (ListView) findViewById(R.id.listView);
		android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
		// Collapsed to height 0 until the first result.
		params.height = 0;
		list.setLayoutParams(params);
		list.getBackground().setAlpha(120);
		list.setScrollContainer(false);

		adapter_search = new MyAdapter(this, generateData());
		adapter_search.setCallback(this);
		list.setAdapter(adapter_search);

		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "mp_online_search";
		
		button_search_user.setOnClickListener(new android.view.View.OnClickListener()
		{
	        public void onClick(View v)
	        {
	        	// At least three characters, the minimum name length.
	        	if(edit_search.getText().toString().length() >= 3)
	        	{
	        		adapter_search.clear();
	        		android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
	        		params.height = 0;
	        		list.setLayoutParams(params);
	        		Search("search.php", edit_search.getText().toString());
	        	}
	        	else
	        	{
	        		Toast.makeText(getApplicationContext(), R.string.http_login_lengthuser, Toast.LENGTH_SHORT).show();
	        	}
	        }
	    });
		setAd();
	}
	
	/**
	 * Toplist screen. Its list starts collapsed and the Toplist reply fills it; button_toplist is
	 * the toggle handled in onClick.
	 */
	public void setMpOnlineToplist()
	{
		// Layout laden
        setContentView(R.layout.mp_online_toplist);
        
		button_toplist = (Button) findViewById(R.id.button_toplist);
		
		// Font laden
		Typeface font = Typeface.createFromAsset(getAssets(), "Allura.otf");
		
		button_toplist.setTypeface(font);
		button_toplist.setOnClickListener(this);
		button_toplist.getBackground().setAlpha(120);
		MenuContext = "mp_online_toplist";
		list = (ListView) findViewById(R.id.listView);
		android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = 0;
		list.setLayoutParams(params);
		list.getBackground().setAlpha(120);
		list.setScrollContainer(false);
		adapter = new MyAdapter(this, generateData());
		adapter.setCallback(this);
		list.setAdapter(adapter);
		setAd();
	}
	
	/**
	 * Lists astrFriends, with every row labelled "-friend"; Friends flips a row's label after a
	 * reply "1".
	 */
	public void setMpOnlineFriends()
	{
		// Layout laden
        setContentView(R.layout.mp_online_friends);

		list = (ListView) findViewById(R.id.listView);
		list.getBackground().setAlpha(120);
		list.setDividerHeight(20);
		adapter = new MyAdapter(this, generateData());

		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "mp_online_friends";

		// The header goes in through models and the names through the adapter.
		models.add(new Model(getResources().getString(R.string.game_friendlist)));
		// ListView mit allen Freunden zeigen
		for (int i = 0; i < astrFriends.length; i++)
		{
			adapter.add(new Model(R.drawable.p1, astrFriends[i], "-" + getResources().getString(R.string.friend)));
		}
		adapter.setCallback(this);
		list.setAdapter(adapter);

		list.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		setAd();
	}
	
	// Callback für "Freunde hinzufügen" Texte auch bei Status-Statusänderungen ändern
	@Override
    public void callFriends(String sPath, String sName, String sType, TextView tv)
    {
        // Remembered so that the Friends reply can flip this row's label.
        text_lvadd = tv;
        Friends(sPath, sName, sType);
    }
	
	//Callback für Spielstart gegen einen bestimmten Gegner
    @Override
    public void callStartGame(String sName)
    {
        // A chosen opponent, so a replay from MemoryOnlineFinish asks for the same player.
        StartGame(sName, false);
    }
    
    /**
     * Creates a new list, stores it in models and returns it.
     */
    public ArrayList<Model> generateData()
    {
        models = new ArrayList<Model>();
        return models;
    }
    
    /**
     * Back goes one level up according to MenuContext, asks before leaving a board, and ends the
     * process from the main menu. The volume keys drive the music stream, and all other keys get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	switch(keyCode)
        {
    		case KeyEvent.KEYCODE_BACK:
    			
    			// Wenn im Spielfeldwahl menue und Singleplayer, zurückgehen zum Skillmenue
    			if(MenuContext == "choose_size" && bSingleplayer)
    				setChooseSkill();
    			// Wenn im Spiel & auf zurück: Nachfragen ob zurück zum Hauptmenü möchte
    			else if(MenuContext == "game")
    			{
    				// final Dialog erstellen gleichzeitig mit Layout
        		    final Dialog dialog = new Dialog(this);
        		    Drawable d = new ColorDrawable(Color.BLACK);
        		    d.setAlpha(130);
        		    dialog.getWindow().setBackgroundDrawable(d);
        		    dialog.setContentView(R.layout.dialog_layout);
        		    
        		    // Font laden
        	    	Typeface font = Typeface.createFromAsset(getAssets(), "HANDGOTL.TTF");
        		    TextView text = (TextView) dialog.findViewById(R.id.text_text);
        		    text.setTypeface(font);
                    
                    // Text setzen
                    text.setText(getResources().getString(R.string.dialog_text_abbort));

                    // button_dialog1 wirkt wie Button_dialog_yes
        		    final Button button1 = (Button) dialog.findViewById(R.id.button_dialog1);
        		    // button_dialog2 wirkt wie Button_dialog_no
        		    final Button button2 = (Button) dialog.findViewById(R.id.button_dialog2);
                    button1.setOnClickListener(new android.view.View.OnClickListener()
        		    {
        		        public void onClick(View v)
                        {
                            dialog.dismiss();
                            // Cancels a queued KI move or card reset on the current handler before
                            // leaving the board.
                            handler.removeCallbacksAndMessages(null);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // Back from a local game returns to the size menu for another round.
                            setChooseSize();

                        }
                    });
                    button2.setOnClickListener(new android.view.View.OnClickListener()
        		    {
        		        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
        		    
        		    // Font laden
        		    font = Typeface.createFromAsset(getAssets(), "Allura.otf");
        		    // Texte und Fonts setzen
				    button1.setTypeface(font);
				    button2.setTypeface(font);
				    button1.setText(getResources().getString(R.string.dialog_button_yes));
				    button2.setText(getResources().getString(R.string.dialog_button_no));
        		    dialog.show();
                }
    			else if(MenuContext == "game_online")
    			{
    				// final Dialog erstellen gleichzeitig mit Layout
        		    final Dialog dialog = new Dialog(this);
        		    Drawable d = new ColorDrawable(Color.BLACK);
        		    d.setAlpha(130);
        		    dialog.getWindow().setBackgroundDrawable(d);
        		    dialog.setContentView(R.layout.dialog_layout);
        		    
        		    // Font laden
        	    	Typeface font = Typeface.createFromAsset(getAssets(), "HANDGOTL.TTF");
        		    TextView text = (TextView) dialog.findViewById(R.id.text_text);
        		    text.setTypeface(font);
                    
                    // Text setzen
                    text.setText(getResources().getString(R.string.dialog_text_abbort_online));

                    // button_dialog1 wirkt wie Button_dialog_yes
        		    final Button button1 = (Button) dialog.findViewById(R.id.button_dialog1);
        		    // button_dialog2 wirkt wie Button_dialog_no
        		    final Button button2 = (Button) dialog.findViewById(R.id.button_dialog2);
                    button1.setOnClickListener(new android.view.View.OnClickListener()
        		    {
        		        public void onClick(View v)
                        {
        		        	// Cancels pending resets and replies, then leaves the match without a
        		        	// new login.
        		        	handler.removeCallbacksAndMessages(null);
        		        	setMpOnlineMenu();
        		        	dialog.dismiss();
                        }
                    });
                    button2.setOnClickListener(new android.view.View.OnClickListener()
        		    {
        		        public void onClick(View v)
                        {
        		        	dialog.dismiss();
                        }
                    });
        		    
        		    // Font laden
        		    font = Typeface.createFromAsset(getAssets(), "Allura.otf");
        		    // Texte und Fonts setzen
				    button1.setTypeface(font);
				    button2.setTypeface(font);
				    button1.setText(getResources().getString(R.string.dialog_button_yes));
				    button2.setText(getResources().getString(R.string.dialog_button_no));
        		    dialog.show();
                }
    			else if(MenuContext == "mp_online_search" || MenuContext == "mp_online_friends" || MenuContext == "mp_online_toplist")
    			{
    				setMpOnlineMenu();
    			}
    			else if(MenuContext == "mp_login" || MenuContext == "mp_register")
    			{
    				// The login and register forms go back to the online choice screen.
    				setMpOnline();
    			}
                else if(MenuContext == "main")
                {
                   // Ends the whole process, not just this activity.
                   System.exit(0);
                }
                else
    			{
    				setMain();
    			}
    			break;
    		case KeyEvent.KEYCODE_VOLUME_UP:
            	// Moves the music stream one step and shows the system volume panel.
            	audio.adjustStreamVolume(
        		        AudioManager.STREAM_MUSIC,
        		        AudioManager.ADJUST_RAISE,
        		        AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	audio.adjustStreamVolume(
        		        AudioManager.STREAM_MUSIC,
        		        AudioManager.ADJUST_LOWER,
        		        AudioManager.FLAG_SHOW_UI);
                break;
            default:
            	return super.onKeyDown(keyCode, event);
        }
    	// Returning true marks the back and volume keys as handled.
    	return true;
    }

    // Spielfeld für Singleplayer und lokalen Multiplayer
    public void generateField(int iRow, int iCol, int iMargin)
	{
    	// Moves the banner into this layout, so setContentView(R.layout.game) must run first.
    	setAd();
    	
    	// Cleared again when the board is left through the local end dialog or the online menu.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "game";
		
        // Karten erzeugen und befüllen
        Karte = new Karte[iRow*iCol];
        Game = new Game();
        // Game deals the card values, and getField(index) returns the value for each button
        // created below.
        Game.initField(iRow, iCol, iMargin);
        imageButton = new ImageButton[iRow*iCol];
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Ad Einschränkung für kleine Mobilgeräte: Ads werden nicht angezeigt
        float fRatio = (float)metrics.heightPixels/(float)metrics.widthPixels;
        // Tall screens keep the banner: 1920 by 1080 gives 1.78. A 1280 by 800 screen gives 1.6,
        // which is below 1.65, so the banner is hidden.
        if(fRatio < 1.65)
        	layoutad.setVisibility(View.GONE);
        
        TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
        // Feld in der Mitte Zentrieren
        tl.setGravity(Gravity.CENTER);
        for (int j = 0; j < iRow; j++)
        {
        	TableRow tr = new TableRow(this);
        	// Row height is the screen width divided by the columns, minus twice the margin; 1080
        	// pixels with 4 columns and margin 8 gives 270 - 16 = 254.
        	tr.setLayoutParams(new TableRow.LayoutParams(metrics.widthPixels, metrics.widthPixels/iCol-iMargin*2));
        	for (int i = 0; i < iCol; i++)
    		{
        		// Daten einlesen
        		Karte[j*iCol+i] =  new Karte();
        		// Index j*iCol+i numbers the cards row by row, so row 2, column 3 on a 4-column
        		// board is 11; the same index becomes the button id.
        		Karte[j*iCol+i].m_value = Game.getField(j*iCol+i);
        		// Anhand der Strings wird die entsprechende ID ermittelt
        		String mDrawableName = "p"+String.valueOf(Karte[j*iCol+i].m_value);
        		// The image is looked up by name: value 7 resolves the drawable named p7.
        		Karte[j*iCol+i].m_image = getResources().getIdentifier(mDrawableName,"drawable", getPackageName());
        		
        		// Button zuweisen
	            imageButton[j*iCol+i] = new ImageButton(this);

	            // Set ID
	            imageButton[j*iCol+i].setId(j*iCol+i);

	            // Set Button Background
	            imageButton[j*iCol+i].setBackgroundResource(R.drawable.button);
	            // Set scaleType
	            imageButton[j*iCol+i].setScaleType(ImageView.ScaleType.FIT_CENTER);
	            // Setting padding
	            imageButton[j*iCol+i].setPadding(5, 5, 5, 5);
	            // Set onClickListener
	            imageButton[j*iCol+i].setOnClickListener(this);
	            
	         // Layout des Buttons
	            TableRow.LayoutParams params = new TableRow.LayoutParams(0, metrics.widthPixels/iCol-iMargin*2, 1.0f);
	            // Inner margins are iMargin on every side and doubled at the left and right edges.
	            // Width 0 with weight 1 shares the row width evenly between the buttons.
	            params.bottomMargin = iMargin;
	            params.leftMargin = iMargin;
	            params.rightMargin = iMargin;
	            params.topMargin = iMargin;
	            if(j == 0)
	            	params.topMargin = iMargin;
	            if(i == 0)
	            	params.leftMargin = iMargin*2;
	            if(i == iCol-1)
	            	params.rightMargin = iMargin*2;
	            
	            imageButton[j*iCol+i].setLayoutParams(params);
        		
	            // Set Button
	            tr.addView(imageButton[j*iCol+i]);
    		}
        	tl.addView(tr, new TableLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels/iCol-iMargin*2));
        }
        
        // Textfelder die die Punktezahl der einzelnen Spieler anzeigen
        text_spieler = (TextView) findViewById(R.id.text_spieler);
        text_score = (TextView) findViewById(R.id.text_score);
        text_spieler2 = (TextView) findViewById(R.id.text_spieler2);

        // Font laden
        Typeface font=Typeface.createFromAsset(getAssets(),"HANDGOTL.TTF");
        // Font setzen
        text_spieler.setTypeface(font);
        text_score.setTypeface(font);
        text_spieler2.setTypeface(font);
        // Texte setzen
        text_score.setText("0:0");
        text_spieler.setTextColor(Color.parseColor("#B9CCFF"));
        // In single player the labels keep the text from the layout.
        if(!bSingleplayer)
        {
        	text_spieler.setText("Spieler1");
        	text_spieler2.setText("Spieler2");
        }
        
        // Fresh turn state; bBlocked may still be true from a board that was left in the middle of
        // a reset.
        ID_Before = -1;
        bBlocked = false;
        Game.iCorrect = 0;
	}

    /**
     * Builds an online board of iRow by iCol from a start reply and resumes the match where it
     * stands. Removed cards are hidden, scores and move counters are restored, and the open card
     * of an unfinished turn is shown. bStart decides which side moves next.
     */
    public void generateFieldOnline(final int iRow, final int iCol, final int iMargin, String sEnemy, int[] aArray, boolean bStart, int[] aArray2, int iP1, int iP2, int iZug, int igetZug, int iLastZug, boolean bRandom)
	{
    	setAd();
    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Kontext des Menues festlegen für den zurückbutton
		MenuContext = "game_online";
		
        // Karten erzeugen und befüllen
        Karte = new Karte[iRow*iCol];
        Game = new Game();
        // The card values come from the server instead of a local deal.
        Game.initFieldOnline(aArray);
        Game.sEnemy = sEnemy;
        Game.iScore1 = iP1;
        Game.iScore2 = iP2;
        // The move counters continue from the server's values, so SendForOnlinePlayer and
        // WaitForOnlinePlayer increment them to the next move numbers.
        Game.iZug = iZug;
        Game.igetZug = igetZug;
        Game.bRandom = bRandom;
        imageButton = new ImageButton[iRow*iCol];
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Ad Einschränkung für kleine Mobilgeräte: Ads werden nicht angezeigt
        float fRatio = (float)metrics.heightPixels/(float)metrics.widthPixels;
        if(fRatio < 1.65)
        	layoutad.setVisibility(View.GONE);
        
        TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
        // Feld in der Mitte Zentrieren
        tl.setGravity(Gravity.CENTER);
        for (int j = 0; j < iRow; j++)
        {
        	TableRow tr = new TableRow(this);
        	tr.setLayoutParams(new TableRow.LayoutParams(metrics.widthPixels, metrics.widthPixels/iCol-iMargin*2));
        	for (int i = 0; i < iCol; i++)
    		{
        		// Daten einlesen
        		Karte[j*iCol+i] =  new Karte();
        		Karte[j*iCol+i].m_value = Game.getField(j*iCol+i);
        		// Anhand der Strings wird die entsprechende ID ermittelt
        		String mDrawableName = "p"+String.valueOf(Karte[j*iCol+i].m_value);
        		Karte[j*iCol+i].m_image = getResources().getIdentifier(mDrawableName,"drawable", getPackageName());
        		
        		// Button zuweisen
	            imageButton[j*iCol+i] = new ImageButton(this);

	            // Set ID
	            imageButton[j*iCol+i].setId(j*iCol+i);

	            // Set Button Background
	            imageButton[j*iCol+i].setBackgroundResource(R.drawable.button);
	            // Set scaleType
	            imageButton[j*iCol+i].setScaleType(ImageView.ScaleType.FIT_CENTER);
	            // Setting padding
	            imageButton[j*iCol+i].setPadding(5, 5, 5, 5);
	            // Set onClickListener
	            imageButton[j*iCol+i].setOnClickListener(this);
	            
	         // Layout des Buttons
	            TableRow.LayoutParams params = new TableRow.LayoutParams(0, metrics.widthPixels/iCol-iMargin*2, 1.0f);
	            params.bottomMargin = iMargin;
	            params.leftMargin = iMargin;
	            params.rightMargin = iMargin;
	            params.topMargin = iMargin;
	            if(j == 0)
	            	params.topMargin = iMargin;
	            if(i == 0)
	            	params.leftMargin = iMargin*2;
	            if(i == iCol-1)
	            	params.rightMargin = iMargin*2;
	            
	            imageButton[j*iCol+i].setLayoutParams(params);
        		
	            // Set Button
	            tr.addView(imageButton[j*iCol+i]);
    		}
        	tl.addView(tr, new TableLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels/iCol-iMargin*2));
        }
        
        
        // Invisible buttons receive no clicks, so cards already matched in this match drop out of
        // play.
        if (aArray2 != null)
        {
        	for(int i =0; i<aArray2.length; i++)
        	{
        		imageButton[aArray2[i]].setVisibility(View.INVISIBLE);
        		
        	}
        }
        
        // Textfelder die die Punktezahl der einzelnen Spieler anzeigen
        text_spieler = (TextView) findViewById(R.id.text_spieler);
        text_score = (TextView) findViewById(R.id.text_score);
        text_spieler2 = (TextView) findViewById(R.id.text_spieler2);
        text_points = (TextView) findViewById(R.id.text_points);
        text_points2 = (TextView) findViewById(R.id.text_points2);

        // Font laden
        Typeface font=Typeface.createFromAsset(getAssets(),"HANDGOTL.TTF");
        // Font setzen
        text_spieler.setTypeface(font);
        text_points.setTypeface(font);
        text_score.setTypeface(font);
        text_points2.setTypeface(font);
        text_spieler2.setTypeface(font);
        // Texte setzen
        text_spieler.setText(this.Name);
        text_spieler2.setText(sEnemy);
        text_points.setText(this.Points);
        text_points2.setText(this.PointsEnemy);

        // Aktuellen Spielstand anzeigen
        text_score.setText(String.valueOf(Game.iScore1)+":"+String.valueOf(Game.iScore2));
        
        // Bereits aufgedeckte Karte des letzten Zuges wiederherstellen
        ID_Before = iLastZug;
        // Shows the card opened in the last unfinished turn, so the next card completes that pair.
        if(ID_Before != -1)
        {
            imageButton[ID_Before].setBackgroundResource(R.drawable.button_clicked);
            imageButton[ID_Before].setImageResource(Karte[ID_Before].m_image);
            imageButton[ID_Before].setClickable(false);
        }
        // Each point is one pair, so the uncovered cards are twice the sum of the scores; 3:2, for
        // example, gives 10.
        Game.iCorrect = (Game.iScore1 + Game.iScore2) * 2;
        
        // Ermittlung ob Spieler oder Feind anfängt
        if(bStart)
        {
        	bBlocked = false;
        	Game.bSpieler1 = true;
        	text_spieler.setTextColor(Color.parseColor("#B9CCFF"));
        	text_points.setTextColor(Color.parseColor("#B9CCFF"));
        }
        else
        {
        	// The opponent moves: local clicks stay blocked and polling starts at once.
        	bBlocked = true;
        	Game.bSpieler1 = false;
        	text_spieler2.setTextColor(Color.parseColor("#B9CCFF"));
        	text_points2.setTextColor(Color.parseColor("#B9CCFF"));
            WaitForOnlinePlayer();
        }
	}

    // Facebook
    public void FbLogin()
    {    
        // Asks Facebook for the current user. If one comes back, it clears the stored credentials
        // and logs in with the user id as both username and password.
        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback()
        {
            @Override
            public void onCompleted(GraphUser user, Response response)
            {
                if(user != null)
                {
                    Username = user.getId();
                    Password = user.getId();
                    saveSettings("", "");
                    Login("login.php", true);
                }
            }
       }).executeAsync();
    }

    /**
     * Mirrors the Facebook session state into bFbLoggedIn, which onClick and the online screens
     * read.
     */
    private class SessionStatusCallback implements Session.StatusCallback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
            if (session.isOpened()) 
            {
                bFbLoggedIn = true;
            }
            else
            {
                bFbLoggedIn = false;
            }
        }
    }
	
    @Override
    public void onResume()
    {
        super.onResume();
        uiHelper.onResume();
        // adView is created by the first setMain in onCreate, so it exists before any lifecycle
        // call reaches it.
        adView.resume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        uiHelper.onPause();
        adView.pause();
    }
    
    @Override
    public void onDestroy()
    {
        // Pending delayed tasks and polling threads check MenuContext, so setting it to null below
        // makes them stop acting.
        super.onDestroy();
        uiHelper.onDestroy();
        adView.destroy();
        mp_fail.release();
        mp_success.release();
        mp_normal.release();
        // Laufende Threads fragen den Kontext ab und beenden sich
        MenuContext = null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onSaveInstanceState (Bundle savedState) 
    {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }
    
    /**
     * Sound is on when nothing is stored.
     */
    private void loadSound()
    {
        String settingsTAG = "MemorySettings";
        SharedPreferences prefs = getSharedPreferences(settingsTAG, Context.MODE_PRIVATE);
        bSound = prefs.getBoolean("sound", true);
    }
    
    /**
     * commit() writes the preference synchronously before it returns.
     */
    private void setSound(boolean bSoundOn)
    {
    	String settingsTAG = "MemorySettings";
    	SharedPreferences prefs = getSharedPreferences(settingsTAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putBoolean("sound", bSoundOn);
        editor.commit();
    }
    
    /**
     * Empty strings are the defaults, so a missing entry reads as "".
     */
    private void loadSettings()
    {
        String settingsTAG = "MemorySettings";
        SharedPreferences prefs = getSharedPreferences(settingsTAG, Context.MODE_PRIVATE);
        Username = prefs.getString("username", "");
        Password = prefs.getString("password", "");
    }
    
    /**
     * Stores the credentials as given; logout and Facebook login pass two empty strings to clear
     * them.
     */
    private void saveSettings(String sUsername, String sPassword)
    {
    	String settingsTAG = "MemorySettings";
    	SharedPreferences prefs = getSharedPreferences(settingsTAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString("username", sUsername);
        editor.putString("password", sPassword);
        editor.commit();
    }
    
    /**
     * Part of the adapter callback interface; gives the adapter the logged-in name.
     */
    @Override
    public String getName()
    {
		return Name;
    }
    
    /**
     * Lets the adapter read the name of the current screen.
     */
    @Override
    public String getContext()
    {
    	return MenuContext;
    }
}
