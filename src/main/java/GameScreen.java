/*
 * Acts as the per-state callback for the host engine, keyed by integer state ids. handleKey runs
 * each frame and returns a code that tells the caller whether to stay or leave the state,
 * paintState draws the same state, and handleInput routes key and pointer events to whichever
 * component owns it. onStateChanged reacts to transitions by saving settings, notifying
 * GameController and picking music, while the set* callbacks fill MenuComponents and use
 * isEnabledFor to filter items. Language, volume and the ads flag persist through a four-byte
 * "settings" record. The static section at the end wraps a Board and a Player, so init must run
 * before any other static method there dereferences player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen 
{
	private DCThrill host;
	/**
	 * Id of the music last requested, or -1. onStateChanged calls playSound only when the new id
	 * differs from this, so resetState and setActive(true) set it to -1 to force the next track to
	 * start again.
	 */
	private int currentMusic;
	private int languageIndex;
	/**
	 * Stored as byte 3 of the settings record and set by runAction 4. Together with adsAvailable
	 * it decides which of main menu items 1 and 6 isEnabledFor shows.
	 */
	private boolean adsEnabled;
	
	private Image splashImage;
	/**
	 * Splash countdown in frame ticks for states 28 and 29. Firing sets it to 0, which is not
	 * below 0, so the state ends on the next handleKey call with positive ticks; for example 0
	 * minus 40 gives -40 and handleKey returns -2.
	 */
	private int timeLeft;
	private Indicator logo;
	private TextStyle smallFont;
	private Indicator infoBox;	
	/**
	 * Set by handleInput in state 65537 and consumed by handleKey there, which then returns 1
	 * exactly once.
	 */
	private boolean pendingAction;	
	private boolean skipFirstKey;
	
	private HelpPanel helpPanel;
	
	/**
	 * True when the ad state was left after a link opened (s == 1). While it is set, music changes
	 * are skipped for transitions into or out of state 31.
	 */
	private boolean pendingBack;
	/**
	 * Cached result of helpPanel.check(2) from setFeature(3, 0). It answers condition 42 and gates
	 * helpPanel.open in setFeature(3, 1).
	 */
	private boolean panelFlag;
	/**
	 * The menu last passed to onStateChanged. runAction and handleInput read its selectedIndex and
	 * settingValues, so those calls rely on a transition having happened first.
	 */
	private MenuComponent currentMenu;
	private int previousState;
	
	/**
	 * Armed by armSkipNextKey. The next handleKey call then returns 0 at once, so no timer, page
	 * or game tick advances for that frame.
	 */
	private boolean skipNextKey;
	
	/**
	 * True when device property 5 exists; onLoadRequested parses the same property as the
	 * separator-joined link list.
	 */
	private boolean adsAvailable;
	
	/**
	 * When true, getLabel replaces the first label of state 3 with text 96.
	 */
	private boolean leftSoftSwapped;
	
	private boolean introShown;
	
	/**
	 * Set only when state 35 is entered and cleared on every transition. While it is false,
	 * handleKey requests a repaint on each call.
	 */
	private boolean inGame;
	
	// key characters that have to be typed in a row to unlock everything
	private final static int[] unlockSequence = { 50, 54, 50, 55, 56, 51, 55, 57, 57 };
	
	/**
	 * Ring buffer of the last typed key characters, indexed by keyHistoryPos modulo the sequence
	 * length; it is allocated on the first key typed in state 0.
	 */
	private int[] keyHistory;
	private int keyHistoryPos;

	
	/**
	 * Set by setActive(true) to the info box height (when shown) plus 15 plus the bar height.
	 * paintProgressBar uses it to center that block vertically.
	 */
	private int progressOffset;
	private boolean showProgress;
	/**
	 * One-item message box shown over the main menu after the unlock sequence. overlayTimer counts
	 * down in handleKey and closes it once it reaches 0.
	 */
	private MenuComponent overlay;
	private int overlayTimer;
	
	public GameScreen ( DCThrill b )
	{
		// -1 means no language chosen yet; checkCondition 41 and isStateAllowed test for it.
		languageIndex = -1;
		timeLeft = 3000;

		host = b;
		// Only whether property 5 exists is kept here; its content is read again in
		// onLoadRequested.
		adsAvailable = Device.getProperty( 5 ) != null;
		
		helpPanel = Device.getHelpPanel();
		// Swapped while the panel is on, as after a panel result of 4 in handleKey.
		leftSoftSwapped = helpPanel.enabled;
		
		try
		{				
			smallFont = new TextStyle( Font.getFont( Font.FACE_MONOSPACE , Font.STYLE_PLAIN , Font.SIZE_SMALL ) , 0 , 0xffffffff );
		}
		catch( IOException ioe )
		{
		}
		
		// The language sources apply in order: the device property, then a single available
		// language, then the saved record, which overrides both.
		currentMusic = -1;
			
		if ( Device.getProperty( 7 ) != null )
			languageIndex = Device.getCurrentLanguage();
		else
		if ( Device.getLanguages().length == 1 )
			languageIndex = 0;
		
		// Record layout: byte 0 is the language index, byte 1 the volume and byte 3 the ads flag.
		// Byte 2 is neither read nor written by this class.
		byte ba[] = Device.loadRecord( "settings" );
		
		if ( ba != null )
		{
			// Stored as a signed byte, so a saved -1 comes back as -1 and still means that no
			// language has been chosen.
			languageIndex = ba[ 0 ];
			
			host.setLanguage( languageIndex );
				
			Device.setSoundVolume( ba[ 1 ] );
			
			adsEnabled = ( ba[ 3 ] == 1 );
		}
	}
		
	public final void resetState ()
	{
		skipFirstKey = true;
		currentMusic = -1;
	}
	
	/**
	 * Result codes: 0 when a skipped key consumed the frame, -1 when the state continues, -2 or -3
	 * when a splash, ad, panel or game state ends, and 7, 9, 10 or 1 for the game and stats
	 * outcomes below. The overlay timer advances only on calls that reach the end of the method.
	 */
	public final int handleKey ( int stateId , int frameTicks )
	{
		if ( !inGame )
			Engine.repaintNeeded = true;
		
		if ( skipNextKey )
		{
			skipNextKey = false;
			
			return 0;
		}
		
		// After resetState, the first call in state 35 returns 7 without running GameController.tick.
		if ( skipFirstKey )
		{
			skipFirstKey = false;
			
			if ( stateId == 35 )
			{
				return 7;
			}
		}
		
		switch ( stateId )
		{					
			case 28:
			case 29:
			{
				timeLeft -= frameTicks;
				
				if( timeLeft < 0 )
				 return -2;
				
				break;
			}
			
			case 30:
			case 31:
			{
				// s records the outcome: 0 to stay, 1 when a link was opened, 2 to leave without
				// one.
				Engine.repaintNeeded = true;
				
				AdScreen.animTime += frameTicks;
				
				int s = 0;
				
				// With no links at all the state ends at once and the page teardown below is
				// skipped.
				if ( AdScreen.links.length == 0 )
				{
					s = 2;
				}
				else
				{
					MenuComponent q = null;
					
					// currentIndex chooses the page to show: 0 or more is a link page, -1 the
					// error page, -2 the no-link page; any other value leaves q null.
					if ( AdScreen.currentIndex >= 0 )
						q = AdScreen.pages[ AdScreen.currentIndex ];
					else
					if ( AdScreen.currentIndex == -1 )
						q = AdScreen.errorPage;
					else
					if ( AdScreen.currentIndex == -2 )
						q = AdScreen.noLinkPage;
					
					// A page is updated only while it is the chosen one. When keys 4 or 6 change
					// currentIndex, the next call takes the else branch, records the new
					// activeIndex and opens the new page.
					if ( AdScreen.activePage != null && AdScreen.activePage == q )
					{
						// A non-null result means the page produced a command, whose id is in
						// a[1].
						int[] a = AdScreen.activePage.update( frameTicks );
						
						if ( a != null )
						{
							// On the error or no-link page, any command either returns from the
							// no-link page to the page saved in savedIndex or, from the error
							// page, leaves the state.
							if ( AdScreen.activeIndex < 0 )
							{
								if ( AdScreen.activeIndex == -2 )
									AdScreen.currentIndex = AdScreen.savedIndex;
								else
									s = 2;
							}
							else
							if ( a[1] == AdScreen.selectCommand )
							{
								AdScreen.currentLink = AdScreen.links[AdScreen.activeIndex];
								
								// A "nolink" entry shows the no-link page and remembers the
								// current page so that the next command returns to it.
								if ( AdScreen.currentLink.equals( "nolink" ) )
								{
									AdScreen.savedIndex = AdScreen.activeIndex;
									AdScreen.currentIndex = -2;
								}
								else
								if ( Engine.openUrl(AdScreen.currentLink) )
									s = 1;
								else
									AdScreen.currentIndex = -1;	
							}
							else
								s = 2;
						}
					}
					else
					{
						AdScreen.activeIndex = AdScreen.currentIndex;
						
						AdScreen.activePage = q;								
						AdScreen.activePage.open();
					}
					
					// Leaving resets both indices to 0 and drops every page and arrow reference,
					// so onLoadRequested has to build them again before the next visit.
					if ( s != 0 )
					{
						AdScreen.activeIndex = 0;
						AdScreen.currentIndex = 0;						
						Device.releaseResources();
						
						AdScreen.activePage = null;
						AdScreen.pages = null;
						AdScreen.errorPage = null;
						AdScreen.noLinkPage = null;						
						AdScreen.leftArrow = null;
						AdScreen.rightArrow = null;	
					}
				}
			
				if ( s != 0 )
				{
					pendingBack = ( s == 1 );
				
					return -3;
				}		
				
				break;
			}
						
			case 32:
			case 33:
			case 34:
			case 36:
			case 37:
			{
				int ret;
				// Any nonzero panel result ends the state. A result of 4 sets leftSoftSwapped and
				// any other clears it; state 34 leaves with -3, the rest with -2.
				if ( ( ret = helpPanel.update( frameTicks ) ) != 0 )
				{
					leftSoftSwapped = ( ret == 4 );
					
					return ( stateId == 34 )?-3:-2;
				}
														
				break;
			}
			
			case 35:
			{
				// GameController commands map to results as 1 to 7, 4 to 10 and 2 to 9; any other
				// command keeps the game running.
				int cmd = GameController.tick(frameTicks);
				
				if ( cmd == 1 )
					return 7;
				else
				if ( cmd == 4 )
					return 10;
				else
				if ( cmd == 2 )
					return 9;
				
				break;
			}
						
			case 38:
			{
				// In state 38 only command 2 ends the state; states 39 and 40 also end with -3 on
				// command 3.
				int cmd = GameController.tick(frameTicks);
				
				if ( cmd == 2 )
					return -2;
				
				break;
			}
			
			case 39:
			{
				int cmd = GameController.tick(frameTicks);
				
				if ( cmd == 2 )
					return -2;
				else
				if ( cmd == 3 )
					return -3;
				
				break;				
			}
			
			case 40:
			{
				int cmd = GameController.tick(frameTicks);
				
				if ( cmd == 2 )
					return -2;
				else
				if ( cmd == 3 )
					return -3;
				
				break;
			}
			
			case 65537:
			{
				if ( this.pendingAction )
				{
					this.pendingAction = false;					
					return 1;
				}
				
				break;
			}					
		}
		
		// For example, an overlayTimer of 2000 with 40 ticks per frame closes the overlay after 50
		// frames that reach this point.
		if ( overlayTimer > 0 )
		{
			if ( ( overlayTimer -= frameTicks ) <= 0 )
			{
				if ( overlay != null )
				{
					overlay.close();
					overlay = null;
				}
			}
		}
		
		return -1;
	}
	
	
	public final void paintState ( int stateId , Graphics g )
	{
		switch ( stateId )
		{
			case 28:
			{
				g.setColor( 0xffffff );
				g.fillRect( 0 , 0 , Device.getWidth() , Device.getHeight() );
			
				// splashImage is loaded by setFeature(3, 2) and dropped by clearFeature(3).
				g.drawImage( splashImage , Device.getWidth() >> 1 , Device.getHeight() >> 1 , Graphics.VCENTER | Graphics.HCENTER );
				
				break;
			}
		
			case 29:
			{
				g.setColor( 0xffffff );
				g.fillRect( 0 , 0 , Device.getWidth() , Device.getHeight() );
							
				// logo is created on the first entry into state 29 in onStateChanged.
				logo.paint( g , Device.getWidth() >> 1 , Device.getHeight() >> 1 );
				
				break;
			}
			
			case 30:
			case 31:
			{
				paintBackground( g );
					
				// Negative activeIndex values select the error page (-1) or the no-link page (-2),
				// matching the choice of q in handleKey.
				if ( AdScreen.activeIndex < 0 )
				{
					if ( AdScreen.activeIndex == -1 )
						AdScreen.errorPage.paint( g , 0 , 0 );
						
					if ( AdScreen.activeIndex == -2 )
						AdScreen.noLinkPage.paint( g , 0 , 0 );
				}
				else
				{
					if ( AdScreen.activePage != null )
					{
						int x = 0;
						
						// With more than one page, the page is shifted right by the arrow width
						// plus 5 to leave room for the left arrow.
						if ( AdScreen.pageCount > 1 )
						{
							 x = AdScreen.rightArrow.getWidth() + 5;
						}
						
						AdScreen.activePage.paint( g , x , 0 );
						
						if ( AdScreen.activeIndex > -1 && AdScreen.pageCount > 1 )
						{
							// The arrows bob outward by 0 to 4 pixels, one step per 120 ticks of
							// animTime; for example animTime 720 gives (720 / 120) % 5 = 1.
							int a = ( ( AdScreen.animTime / 120 ) % 5 );
							
							g.drawImage( AdScreen.leftArrow , 5 - a , Device.getHeight() / 2 , Graphics.LEFT | Graphics.VCENTER );
							g.drawImage( AdScreen.rightArrow , Device.getWidth() - 5 + a , Device.getHeight() / 2 , Graphics.RIGHT | Graphics.VCENTER );
						}
					}
				}
														
				break;
			}			
					
			case 32:
			case 33:
			case 34: 
			case 36:
			case 37:				
			{
				paintBackground( g );
				
				if ( helpPanel.enabled && !helpPanel.hidden )
				{
					if ( helpPanel.menu != null )
						helpPanel.menu.paint( g , 0 , 0 );
				}
				
				break;
			}
					
			case 35:
			case 38:
			case 39:
			case 40:
			{
				GameController.paint( g );
				
				break;
			}
		}
	}
	
	public final void onStateChanged ( int fromState , int toState , MenuComponent menu )
	{
		inGame = false;
		
		// Settings are saved only on these transitions: 4 or 12 to 0, 11 to 45, and 10 to 35.
		if ( toState == 0 && ( fromState == 4 || fromState == 12 ) || toState == 45 && fromState == 11 || toState == 35 && fromState == 10 )
			saveSettings();
		
		switch ( toState )
		{
			case 0:
			
				// Returning to the main menu from state 31 preselects item 6.
				if ( fromState == 31 )
					menu.select( 6 );
				
				break;
				
			case 22:
			case 23:
			case 38:
			case 39:
			case 40:
			
				GameController.onScreenChange( fromState , toState );
				
				break;
				
			case 29:
			{
				// The first entry loads logo and infoBox; later entries only lay out text 2 at the
				// screen width less 18.
				if ( logo == null )
				{
					logo = new Indicator( Resources.load( 458780 , true ) , true );
					infoBox = new Indicator( Resources.load( 458778 , true ) , true );
				}
				else
				{
					String text = Device.getText( 2 );
					int width = Device.getWidth() - 18;
					
					MenuComponent.textStyle = DCThrill.textStyle;
					MenuComponent.layoutText( text , width , 0 , 0 , true );
				}
				
				// This overrides the 3000 set in the constructor and makes paintProgressBar and
				// setActive include the info box height.
				timeLeft = 5000;
				showProgress = true;
				
				break;
			}
			
			case 35:
			
				GameController.onScreenChange( fromState , toState );
				inGame = true;
				
				break;
		}
		
		previousState = fromState;
		
		// With pendingBack set, music is updated only when neither fromState nor toState is 31,
		// since previousState already equals fromState here.
		if ( !pendingBack || fromState != 31 )
		{
			if ( !pendingBack || toState != 31 && previousState != 31 )
			{
				// pick the music for the new state, -1 means silence
				int music = -1;
				
				switch ( toState )
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
					case 14:
					case 17:
					case 18:
					case 24:
					case 25:
					case 27:
					case 29:
					case 38:
					case 39:
					case 65536:
					case 65538:
					case 65539:
					case 65540:
					
						music = 65536;
						
						break;
						
					case 15:
					case 16:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 26:
					case 35:
					case 40:
					case 65537:
					
						// selectedRow 0, 1 and 2 choose the three game tracks.
						switch ( GameController.selectedRow )
						{
							case 0:
								music = 65538;
								break;
							case 1:
								music = 131072;
								break;
							case 2:
								music = 131073;
								break;
						}
						
						// Game states fall back to menu music when selectedRow is outside 0 to 2,
						// except state 35, which then stays silent.
						if ( toState != 35 && music == -1 )
							music = 65536;
						
						break;
				}
				
				// Staying within the same track group does not restart the track, because
				// playSound runs only when the id changes; -1 stops all sound instead.
				if ( music == -1 )
					Device.stopSound();
				else
				if ( music != currentMusic )
					Device.playSound( music , -1 );
				
				currentMusic = music;
			}
		}
		
		currentMenu = menu;
	}
	
	public final void handleInput ( int stateId , int keyIndex , int eventType )
	{
		int keyChar = Device.toKeyChar( keyIndex );
		// Fire is key 5 on a key event (type 0) or a type-3 pointer event in pointer zone 0.
		boolean fire = eventType == 0 && keyChar == Canvas.KEY_NUM5 || eventType == 3 && Device.getPointerZone( keyIndex ) == 0;
		
		switch ( stateId )
		{
			case 0:
			
				// The unlock check runs only when device property 16 exists; in that case every
				// key press on the main menu is recorded.
				if ( eventType == 0 && Device.getProperty( 16 ) != null )
				{
					if ( keyHistory == null )
						keyHistory = new int[ unlockSequence.length ];
					
					keyHistory[ keyHistoryPos % unlockSequence.length ] = keyChar;
					
					// compare the last typed keys, oldest first, with the unlock sequence
					boolean mismatch = false;
					
					for ( int i = 0 ; i < unlockSequence.length && !mismatch ; i++ )
					{
						// The slot after the newest write is the oldest one. For example, after
						// the ninth key keyHistoryPos is 8, the write goes to slot 8 and the check
						// reads slots 0 to 8 in order. Until nine keys have been typed the empty
						// slots hold 0, which differs from every sequence value, so no early match
						// can occur.
						if ( keyHistory[ ( keyHistoryPos + i + 1 ) % unlockSequence.length ] != unlockSequence[i] )
							mismatch = true;
					}
					
					if ( !mismatch )
					{
						GameController.unlockAll();
						
						// The box is three quarters of the width and three quarters of the height
						// less the softkey bar, centered. The subtraction binds before the shift,
						// so with a width of 240, w is 180 and x is (240 - 180) / 2 = 30.
						int w = Device.getWidth() - ( Device.getWidth() >> 2 );
						int h = Device.getHeight() - ( Device.getHeight() >> 2 ) - Device.getSoftkeyBarHeight();
						int x = Device.getWidth() - w >> 1;
						int y = Device.getHeight() - h >> 1;
						
						overlayTimer = 2000;
						overlay = new MenuComponent();
						overlay.setItems( 1 , 1 , 3 );
						overlay.setItem( 0 , 1 , Device.getText( 97 ) , null , -1 );
						overlay.itemValues[0] = 1;
						overlay.setLayout( 4 );
						overlay.setBounds( x , y , w , h );
					}
					
					keyHistoryPos++;
					
					return;
				}
				
				break;
				
			case 7:
			
				return;
				
			case 8:
			
				if ( eventType == 0 && ( keyChar == Canvas.KEY_NUM2 || keyChar == Canvas.KEY_NUM8 ) )
				{
					// Keys 2 and 8 apply the language at the highlighted index, using column 1 of
					// the language table, while the menu is browsed.
					int index = currentMenu.selectedIndex;
					
					Device.selectLanguage( Device.getLanguages()[index][1] );
					
					return;
				}
				
				break;
				
			case 28:
			case 29:
			
				if ( fire )
				{
					timeLeft = 0;
					
					return;
				}
				
				break;
				
			case 30:
			case 31:
			{
				if ( AdScreen.activePage != null )
				{
					if ( AdScreen.pages != null )
					{
						int key = 0;
						
						// key stays 0 for pointer events, so only key events can change pages.
						if ( eventType == 0 )
							key = Device.toKeyChar( keyIndex );
						
						if ( AdScreen.activeIndex >= 0 )
						{
							if ( key == Canvas.KEY_NUM4 )
							{
								// Keys 4 and 6 cycle through the pages with wraparound, only
								// while a real page is shown. Pointer events leave key at 0 and
								// never page.
								if ( --AdScreen.currentIndex < 0 )
									AdScreen.currentIndex = AdScreen.pages.length - 1;
							}
							else
							if ( key == Canvas.KEY_NUM6 && ++AdScreen.currentIndex > AdScreen.pages.length - 1 )
								AdScreen.currentIndex = 0;
						}
					}
					
					// The event is always forwarded to the active page, including after a page
					// change.
					AdScreen.activePage.handleKey( keyIndex , eventType );
				}
				
				return;
			}
			
			case 32:
			case 33:
			case 34:
			case 36:
			case 37:
			{
				if ( helpPanel.enabled && !helpPanel.hidden )
				{
					if ( helpPanel.menu != null )
						helpPanel.menu.handleKey( keyIndex , eventType );
				}
				
				return;
			}
			
			case 35:
			case 38:
			case 39:
			case 40:
			
				GameController.handleKey( keyIndex , eventType );
				
				return;
				
			case 65537:
			
				// Either a type-3 pointer event with keyIndex 1 or key 5 arms pendingAction for
				// handleKey.
				if ( eventType == 3 && keyIndex == 1 || eventType == 0 && keyChar == Canvas.KEY_NUM5 )
					pendingAction = true;
				
				break;
		}
	}
	
	public final boolean checkCondition ( int conditionId )
	{
		switch ( conditionId )
		{
			case 41:
				return languageIndex == -1;
				
			case 42:
				return panelFlag;
				
			case 43:
				return true;
				
			case 44:
				return helpPanel.check( 3 );
				
			case 45:
				return helpPanel.check( 5 );
				
			case 46:
				return false;
				
			case 47:
				return GameController.firstRun;
				
			case 48:
			case 49:
			case 51:
				return GameController.gameMode > 1;
				
			case 50:
				// Condition 50 holds while scoreCount is greater than gameMode; for example, mode
				// 2 with count 3 gives true.
				return GameController.scoreCount > GameController.gameMode;
				
			case 52:
				return GameController.bonusAvailable && !GameController.allFiveStars;
				
			case 53:
				return GameController.allFiveStars;
				
			case 65550:
				return false;
				
			case 65551:
				return false;
				
			default:
				return false;
		}
	}
	
	public final void paintWithOverlay ( int stateId , Graphics g , MenuComponent q )
	{			
		q.paint( g );
		
		if ( stateId == 0 && overlay != null )
		{	
			overlay.paint( g );
		}
	}
	
	static void paintBackground ( Graphics g )
	{
		// The gradient colours come from Palette by selectedRow and by the column group
		// selectedCol / 11; for example column 23 uses group 2, whose entries 0 and 1 are the two
		// gradient ends.
		int c = GameController.selectedCol / 11;
				
		MenuComponent.paintGradient( g , 0 , 0 , Device.getWidth() , Device.getHeight() , Palette.colors[ GameController.selectedRow ][ c ][ 0 ] , Palette.colors[ GameController.selectedRow ][ c ][ 1 ] , 1 );		
	}
		
	public final void runAction ( int opId )
	{
		switch ( opId )
		{
			case 4:
				
				adsEnabled = true;
				saveSettings();
				
				break;

			case 5:
			
				GameController.gameMode = 1;
				GameController.scoreCount = 1;
				
				break;
				
			case 6:
			
				Engine.instance.refreshRequested = true;
				
				break;
			
			case 11:
				
				break;
				
			case 12:
			case 13:
			case 28:
			case 29:
			{
				// Action 29 reads the volume from settingValues slot 1 and the other three from
				// slot 2, matching the slots that updateMenuValue pass 2 fills for states 4 and
				// 10.
				int slot = (opId == 29)?1:2;

				Device.setSoundVolume( currentMenu.settingValues[slot] );
				// Passes 1 where the music calls pass -1, to preview the newly set volume.
				Device.playSound( 65537, 1 );

				break;
			}

			case 14:
			case 30:
			case 32:
			
				// Progress is reset and saved at once.
				GameController.resetProgress();
				GameController.saveProgress();
				
				break;		
				
			case 15:
			case 25:
					
				GameController.restartRound();
				
				break;
				
			case 16:
			case 23:
								
				GameController.recordScore();
				
				break;
				
			case 17:		
			case 24:
			
				GameController.unpause();
				
				break;
							
			case 18:
			case 26:
					
				GameController.pauseGame();
				
				break;
				
			case 19:
{			
				GameController.scoreCount = 1;
				break;
			}

			case 20:
	{
				GameController.gameMode = 2;
				GameController.scoreCount = 1;
				
				break;
			}
				
			case 21:
	{
				GameController.gameMode = 3;
				GameController.scoreCount = 1;
				
				break;
			}
					
			case 22:
	{
				GameController.gameMode = 4;
				GameController.scoreCount = 1;
				
				break;
			}
					
			case 27:
	{
				GameController.nextIsNewRow = true;
				GameController.firstRun = false;
				
				break;
			}
					
			case 31:
	{
				// The language is applied, the help form rebuilt and the settings saved only when
				// the choice differs from the device's current language; action 35 below applies
				// and saves unconditionally.
				languageIndex = currentMenu.selectedIndex;
				
				if ( languageIndex != Device.getCurrentLanguage() )
				{
					host.setLanguage( languageIndex );
					GameController.initHelpForm();
				 
				 	saveSettings();
				}
			
				break;
			}
					
			case 33:
	{
				applySound( true );
				
				break;
			}
					
			case 34:
	{
				applySound( false );
				
				break;
			}
					
			case 35:
		
				languageIndex = currentMenu.selectedIndex;
				
				host.setLanguage( languageIndex );
				 
				saveSettings();
				
				break;

							
		}
	}
	
	public final String getLabel ( int stateId , int textId , int labelIndex )
	{
		if ( stateId == 3 )
		{
			if ( labelIndex == 0 )
			{
				// Only the first label of state 3 is swapped; on the main menu label 0 is replaced
				// by the panel title and label 10 by null.
				if ( leftSoftSwapped )
					textId = 96;
			}				
		}
		else
		if ( stateId == 0 )
		{
			if ( labelIndex == 0 )
				return helpPanel.getTitle();
				
			if ( labelIndex == 10 )
				return null;
		}
		
		return Device.getText( textId );
	}

	public final void updateMenuValue ( int stateId , MenuComponent menu , int pass )
	{
		// Pass 0 does nothing. Pass 1 sets the small font on states 7 and 8, and pass 2 copies the
		// current volume into the slider slot used by runAction.
		if ( pass != 0 )
		{
			if ( pass == 1 )
			{
				switch ( stateId )
				{
					case 7:
					case 8:
					
							menu.setStyles( null , smallFont , smallFont );
							
							break;
				}
				
				return;
			}
			
			if ( pass == 2 )
			{
				int volume = Device.getSoundVolume();
				
				switch ( stateId )
				{
					case 4:
							
								menu.settingValues[1] = volume;
								
								break;
								
					case 10:
								
								menu.settingValues[2] = volume;
								
								break;
				}
			}
		}
	}

	public final boolean isStateAllowed ( int stateId )
	{
		if ( stateId == 8 || stateId == 9 )
		{
			// Language states are refused when only one language exists, and state 8 is also
			// refused once a language has been chosen.
			if ( stateId == 8 && languageIndex != -1 )
				return false;

			String[][] l = Device.getLanguages();
				
			if ( l.length == 1 )
				return false;
		}
		
		return true;
	}
	
	public final static boolean isValidPair( int slot , int stateId )
	{		
		// Returns true only for the pairs (slot 0, state 1), (2, 1), (0, 6), (2, 7), (2, 8) and
		// (2, 9).
		if ( stateId == 1 )
		{
			if ( slot == 0 || slot == 2 )
				return true;
				
			return false;
		}
		else
		{
			if ( slot == 0 )
			{
				if ( stateId == 6 )
					return true;
			}
			else
			if ( slot == 2 )
			{				
				if ( stateId == 7 || stateId == 8 || stateId == 9 )
					return true;
					
				return false;
			}
										
			return false;
		}				
	}
	
	public final int getFeatureCode ( int featureOpId )
	{
		int a = 0;
					
		switch ( featureOpId )
		{
			case 0:
			{
				// Feature 0 reports 1 until setFeature(0) has marked the intro shown, and 0
				// afterwards; feature 3 always reports 4.
				a = ( introShown ? 0 : 1 );				
				break;
			}
				
			case 3:
				
					a = 4;				
					break;
					
			case 2:
			case 5:
			case 11:
			{					
				a = GameController.getSpanFor( featureOpId );				
				break;
			}
			
		}
				
		return a;
	}
	
	public final void setFeature ( int op , int params )
	{	
		switch ( op )
		{
			case 0:
			{
				if ( !introShown )
					introShown = true;
							
				break;
			}
										
			case 3:
			
					// For feature 3 the params values 0, 1 and 2 respectively cache the panel
					// check, open the panel if that check passed, and load the splash image.
					if ( params == 0 )
					{
						panelFlag = helpPanel.check( 2 );
					}
					else
					if ( params == 1 )
					{
						if ( panelFlag )
							helpPanel.open();
					}
					else
				 	if ( params == 2 )
					{
						splashImage = Resources.loadImage( 327685 , 0 , 65536 );
					}
					
					break;
					
			case 4:
				
					break;
					
			case 2:
			case 5:
			case 11:
			{
				GameController.handleCommand( op , params );
				
				break;
			}		
			
		}
	}
	
	public final void clearFeature ( int op )
	{
		switch ( op )
		{
			case 0:
					
					introShown = false;
					
					break;
					
			case 3:
					
					splashImage = null;
					
					break;
					
			case 4:
										
					// Because state 29 tests only logo for null, clearing it makes the next entry
					// reload both logo and infoBox.
					logo = null;
					
					break;				
					
			case 2:
			case 11:
			{
				GameController.onCommandFinished( op );
				
				break;
			}
		}
	}
	
	/**
	 * Returns 100 for states 30, 31 and 34 and 0 for every other state.
	 */
	public final static int getActionValue ( int stateId )
	{
		int i = 0;
	
		switch ( stateId )
		{
			case 30:
			case 31:
			case 34:
				
				i = 100;
				
				break;
		}
		
		return i;
	}
	
	public final boolean setActive ( boolean b )
	{
		if ( b )
		{	
			Device.stopSound();
					
			currentMusic = -1;
				
			// The bar height is max(H * 8 / 208, 5); for H = 320 that is 2560 / 208 = 12, so the
			// offset is the info box height plus 27. infoBox must already exist when showProgress
			// is true, which state 29 ensures on its first entry.
			progressOffset = ( showProgress?infoBox.getHeight():0 ) + 15 + Math.max(((Device.getHeight()<<3) / 208) , 5 );
		}
		else
		{
			Engine.instance.pause();
		}
		
		// Always returns false.
		return false;
	}
	
	public final void onLoadRequested( int stateId , int params )
	{				
		switch ( stateId )
		{		
			case 30:
			case 31:
			
					if ( params == 1 )
					{						
						byte[] a = Device.loadResource( 262145 );
						
						ByteArrayInputStream bais = new ByteArrayInputStream( a );
						
						DataInputStream dis = new DataInputStream ( bais );
						
						try
						{							
							// The resource starts with a one-byte count l followed by l records of
							// four ints, stored transposed so that layoutData[j][i] holds field j
							// of record i.
							byte l = dis.readByte();
							
							AdScreen.layoutData = new int[4][l];
							
							for ( byte i = 0 ; i < l ; i++ )
							{
								for ( int j = 0 ; j < 4 ; j++ )
								{
									AdScreen.layoutData[j][i] = dis.readInt();
								}
							}
							
							dis.close();
							bais.close();
						}
						catch ( IOException ioe )
						{
						}
						
						Device.startTransition( 34 , 125 , null , 0 );
						
						String s[] = null;
						String r = Device.getProperty(5);
									
						if ( r != null )
						{								
							// the links are separated by "!.!"
							int nbLinks = 0;
							int i;
							int j = 0;
							
							// The first pass counts the entries. For "a!.!nolink!.!none" it counts
							// 3; a trailing separator adds no entry because j then equals the
							// length.
							while ( j < r.length() )
							{
								nbLinks++;
												
								if ( ( i = r.indexOf( "!.!" , j ) ) == -1 )
									break;
								
								j = i + "!.!".length();
							}
							
							s = new String[nbLinks];						
							j = 0;
							
							String lang =  Device.getText( 126 );
									
							for ( i = 0 ; i < nbLinks ; i++ )
							{
								int k = r.indexOf( "!.!" , j );
								int l = ( k == -1 ? r.length() : k );
								
								// An empty segment between two separators becomes "nolink", "none"
								// becomes a null entry, and other links get any missing aid, clk,
								// car and lng query parameters appended.
								if ( j < l )
								{
									String temp = r.substring( j , l );
									
									if ( "none".equals( temp ) )
										s[i] = null;
									else
									if ( !("nolink".equals( temp ) ) )
									{							
										if ( temp.indexOf("aid=") == -1 )
											temp += "&aid=1102";
											
										if ( temp.indexOf("clk=") == -1 )
											temp += "&clk=0";
											
										if ( temp.indexOf("car=") == -1 )
											temp += "&car=" + Device.getProperty(2);
										
										if ( temp.indexOf("lng") == -1 )
											temp += "&lng=" + lang;
										
										s[i] = temp;
									}
									else
										s[i] = temp;
								}
								else
									s[i] = "nolink";
								
								j = l + "!.!".length();
							}
						}
						else
						{
							// Without property 5 there is a single entry holding the literal
							// string "none", not a null entry.
							s = new String[]{ "none" };
						}
						
						// The four layout rows are passed in the order 1, 3, 0, 2.
						AdScreen.build( AdScreen.layoutData[1] , AdScreen.layoutData[3] , AdScreen.layoutData[0] , AdScreen.layoutData[2], s , 34 , 5 );
					}
					
					break;
					
			case 34:
{									
				if ( params == 1 )
				{
					// The result of check(4) is not used; the panel is opened regardless.
					helpPanel.check( 4 );
					helpPanel.open();
				}
				
				break;
			}
					
		}
	}
		
	private static void applySound( boolean b )
	{
		int v = Device.getSoundVolume();
		
		if ( b )
			v  = v == 0 ? 3 : v;
		else
			v  = 0;
		
		Device.setSoundVolume( v );				
	}
	
	private void saveSettings ()
	{
		byte ba[] = new byte[4];
		
		// Each value is narrowed to a byte, matching the reads in the constructor; byte 2 stays 0.
		ba[0] = (byte)languageIndex;
		ba[1] = (byte)Device.getSoundVolume();
		ba[3] = ( adsEnabled ? (byte)1 : (byte)0 );
		
		Device.saveRecord( "settings" , ba , 1 );
	}
	
	public final void armSkipNextKey ()
	{
		skipNextKey = true;
	}
	
	/**
	 * A false result means setItemLabel, setItemChoices and setItemWithIcons leave that item
	 * unset. When adsAvailable is true, main menu items 1 and 6 are mutually exclusive on
	 * adsEnabled.
	 */
	private boolean isEnabledFor ( int stateId , int itemIndex )
	{
		switch ( stateId )
		{
			case 0:
			
					if ( itemIndex == 7 )
						return false;
					
					if ( itemIndex == 1 )
					{
						if ( adsAvailable && !adsEnabled )
							return true;
						else
							return false;
					}
					
					if ( itemIndex == 6 )
					{
						if ( adsAvailable && adsEnabled )
							return true;
						else
							return false;
					}
					
					if ( itemIndex == 0 )
					{
						if ( helpPanel.getTitle() != null )
							return true;
						else
							return false;
					}
										
					if ( itemIndex == 10 )
						return false;
					
					break;
										
			case 2:

					if ( itemIndex == 2 )
						return false;
					
					if ( itemIndex == 3 )
					{						
						return true;
					}
					
					if ( itemIndex == 4 )
					{						
						return true;
					}
					
					break;

			case 10:
				
					if ( itemIndex == 1 )
						return false;
					
					if ( itemIndex == 2 )
						return true;
					
					if ( itemIndex == 3 )
						return false;
					
					if ( itemIndex == 4 )
					{
						if ( GameController.gameMode == 1 )
							return true;
						else
							return false;
					}
					
					break;
					
			case 4:
			
					if ( itemIndex == 0 )
						return false;
					
					if ( itemIndex == 1 )
						return true;
					
					if ( itemIndex == 2 )
						return false;
					
					if ( itemIndex == 3 )
					{
						String[][] l = Device.getLanguages();
						
						if ( l.length > 1 )
							return true;
						else
							return false;						
					}
					
					break;
								
		}
	
		return true;
	}
	
	public void setItemText( MenuComponent menuComponent , String str , Indicator ind , int fontColor )
	{
		// Text goes to the header only when there is no indicator. The flag is OR-ed, so once an
		// indicator has been set it stays marked even if a later call passes null.
		String hint = ( ind != null ) ? null : str;
	
		menuComponent.setHeader( hint , null , fontColor );
		menuComponent.hasHeaderIndicator |= ( ind != null );	
		
		menuComponent.headerIndicator = ind;
	}
	
	public void setMenuData( int stateId , MenuComponent menuComponent , int valueCount , int defaultSelected, int featureFlags )
	{
		if ( stateId == 8 || stateId == 9 )
		{
			String[][] languages = Device.getLanguages();

			menuComponent.setItems( valueCount, languages.length, featureFlags );
			
			// One item is created per language, each showing column 0 of the language table, with
			// font reference 35 for state 8 and 31 for state 9.
			int textFontRef = stateId == 8 ? 35 : 31;
			
			for ( int i = 0 ; i < languages.length ; i++ )
			{
				menuComponent.setItem( i , 0, languages[i][0] , null , textFontRef );
			}			
		}
		else
		if ( stateId == 17 || stateId == 25 )
		{
			GameController.fillSummaryForm( menuComponent, valueCount, featureFlags );
		}
		else
		if ( stateId == 20 )
		{
			GameController.fillRankingForm( menuComponent, valueCount, featureFlags );
		}
		else
		if ( stateId == 65537 || stateId == 26 )
		{
			GameController.fillStatsForm( menuComponent, valueCount, featureFlags );
		}
		else
		{
			menuComponent.setItems( valueCount, defaultSelected, featureFlags );
		}
	}
	
	public static void setItemImage( MenuComponent menuComponent , String str , Image icon , int fontColor )
	{	
		menuComponent.setHeader( icon == null ? str : null , icon , fontColor );
	}	
	
	public void setItemValue( int stateId , MenuComponent menuComponent , int value , int itemIndex )
	{
		if ( stateId == 19 )
		{
			// In state 19, value 5 is ignored once scoreCount exceeds 1.
			if ( GameController.scoreCount > 1 && value == 5 )
				return;
		}
		
		menuComponent.itemValues[itemIndex] = value;
	}
	
	public void setItemLabel( int stateId , MenuComponent menuComponent , int index , int pos , String text , Indicator icon , Image[] icons , int fontRef )
	{
		if ( stateId == 19 && index == 0 )
		{
			text = Device.formatText( text , new String[]{ "" + GameController.scoreCount } );
		}
		
		if ( isEnabledFor( stateId , index ) )
		{
			if ( icon != null )
			{
				menuComponent.setItem( index, pos, text , null , fontRef );
				menuComponent.itemIndicators[index] = icon;				
			}
			else
				menuComponent.setItem( index, pos, text , icons , fontRef );
		}	
		
		// Item 1 becomes the main menu default even when isEnabledFor left it unset.
		if ( stateId == 0 )
		{
			if ( index == 1 )
				menuComponent.defaultIndex = index;
		}	
	}
	
	public void setItemChoices( int stateId , MenuComponent menuComponent , int index , String caption , Indicator icon , Image[] oneStateIcon , String sa[] , Indicator checkedIcon , Image[] threeStateIcon , int fontRef )
	{
		if ( isEnabledFor( stateId , index ) )
		{
			if ( icon != null || checkedIcon != null )
			{	
				menuComponent.setChoiceItem( index , caption , null , sa , null , fontRef );
				
				// On the indicator path the item is widened to at least the checked icon's width.
				menuComponent.itemWidths[index] = Math.max( menuComponent.itemWidths[index] , ( checkedIcon != null ? checkedIcon.getWidth() : 0 ) );				
				menuComponent.itemIndicators[index] = icon;
				menuComponent.checkedIndicators[index] = checkedIcon;
			}	
			else
				menuComponent.setChoiceItem( index , caption , oneStateIcon , sa , threeStateIcon , fontRef );
		}	
	}
	
	public void setItemWithIcons( int stateId , MenuComponent menuComponent , int index , String caption , Indicator icon , Image[] oneStateIcon , int descriptives , int selectedDescriptives , int direction )
	{
		if ( isEnabledFor( stateId , index ) )
		{
			if ( icon != null )
			{				
				menuComponent.setIconItem( index , caption , null , descriptives , selectedDescriptives , direction );				
				menuComponent.itemIndicators[index] = icon;
			}	
			else
				menuComponent.setIconItem( index , caption , oneStateIcon , descriptives , selectedDescriptives , direction );
		}		
	}
	
	public static void setLayoutMode( MenuComponent menuComponent , int layoutMode )
	{
		menuComponent.setLayout( layoutMode );
	}
	
	public final void layoutMenu ( MenuComponent lq )
	{
		int w = Device.getWidth();
		int h = Device.getHeight();
		
		int x = 0;
		int y = 0;
		
		// Layout styles 4 and 5 shrink to their content and are centered above the softkey bar;
		// every other style fills the whole screen from 0, 0.
		boolean singlePane = ( ( lq.layoutStyle == 4 ) || ( lq.layoutStyle == 5 ) );
		
		if ( singlePane )
		{
			h = (Device.getHeight() - Device.getSoftkeyBarHeight() );
			
			lq.measure( w , Integer.MAX_VALUE , true );
			
			int min = 0;
			
			if ( !lq.titleHidden )
				min = Math.max( 0 , lq.titleWidth + lq.titleMargin );
		
			int l = 0;
			
			// itemBounds holds four ints per item, and offset 2 is read as the widest extent.
			for ( int i = 0 ; i < lq.itemCount ; i++ )
				l = Math.max( l , lq.itemBounds[(i<<2)+2] );

			// The width is the content width minus the item-area slack beyond the widest item, but
			// no less than the title width plus margin, with 10 added for a scroll bar.
			w = Math.max( min , lq.contentWidth - ( lq.itemAreaWidth - l ) );
			
			if ( lq.hasScrollBar )
				w += 10;
			
			h = lq.measureHeight( w , h );
			
			x = ( Device.getWidth() - w ) >> 1;
			y = ( (Device.getHeight() - Device.getSoftkeyBarHeight() ) - h ) >> 1;
		}	
		
		lq.setBounds( x , y , w , h );
	}
	
	public static boolean isSelectable( int stateId )
	{
		boolean b = true;
		
		switch ( stateId )
		{
			case 7:
			case 8:
			case 14:
			case 28:
			case 29:
			case 65541:
					
					b = false;
					
					break;
		}
		
		return b;
	}
	
	public final void paintProgressBar ( Graphics g , int prct )
	{
		int screenWidth = Device.getWidth();
		int screenHeight = Device.getHeight();
				
		int indH = ( showProgress ? infoBox.getHeight() : 0 );
				
		int h = Math.max( ( ( Device.getHeight() << 3 ) / 208 ) , 5 );
		
		g.setColor( 0xffffff );		
		g.fillRect( 0 , 0 , screenWidth , screenHeight );

		// The info box and the bar form one block centered using progressOffset from setActive,
		// with the info box drawn above the bar.
		int y = ( ( Device.getHeight() - progressOffset ) >> 1 ) + 5; 

		if ( indH > 0 )
		{
			infoBox.paint( g , Device.getWidth() >> 1 , y + ( indH >> 1 ) );
			y += indH + 5;
		}		
				
		int w = ( screenWidth >> 1 );		
		
		int x = ( screenWidth - w ) >> 1;		
		
		// For a width of 240 the bar is 120 wide at x = 60, and 50 percent fills (120 - 4) * 50 /
		// 100 = 58 pixels inside a 2-pixel inset.
		int subwidth = ( ( w - 4 ) * prct ) / 100;
		
		g.setColor( 0x000000 );
		g.drawRect( x , y , w-1 , h-1 );

		g.setColor( 0xcc6600 );
		g.fillRect( x + 2 , y + 2 , subwidth , h - 4 );
	}
	
	// The ride: the career map, the rider on the track, and what the round and the career count
	public static Board board;
	public static Player player;
	public static Indicator progressBar;
	public static byte levelFlags[][] = new byte[3][33];
	// mode: 0 before the first throttle, 1 riding, 2 over; topSpeed and highestJump carry 12 fraction bits
	public static int mode , frames , topSpeed , longestAirTime , highestJump , bestTopSpeed , bestAirTime , bestJump;
	public static int totalTime , totalDistance , failures;
	public static boolean failed;
	
	/**
	 * Must run before every other static method below, since they all dereference player.
	 */
	public static void init ()
	{
		board = new Board();
		player = new Player();
		progressBar = new Indicator( Resources.load( 458756 , true ) , true );
	}
	
	public static void startLevel ( int index , int phase , int power , int grip , boolean demo )
	{
		player.build( index , phase , power , grip , demo );
	}
	
	public static int tick ( int dt )
	{
		return player.tick( dt );
	}
	
	public static int score ()
	{
		return player.score();
	}
	
	/**
	 * Only a false argument stops the player; true leaves it unchanged.
	 */
	public static void pauseGame ( boolean b )
	{
		if ( !b )
			player.stop();
	}
	
	public static boolean inAir ()
	{
		return player.inAir();
	}
	
	public static boolean isLastLevel ()
	{
		return player.isLastLevel();
	}
	
	/**
	 * clearRound restarts the player's round, whereas reset only stops it.
	 */
	public static void clearRound ()
	{
		player.restart();
	}
	
	public static void reset ()
	{
		player.stop();
	}
	
	public static void startDemo ()
	{
		player.startDemo();
	}
	
	public static void paint ( Graphics g )
	{
		player.paint( g );
	}
}
