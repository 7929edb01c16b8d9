/*
 * Runs a 208x208 MIDP game: a thread started by the constructor loops over frames, updating the
 * current state and then repainting it, while key callbacks record keys as bit flags for the next
 * update to read. A byte state field picks the screen. It leads from init through language choice,
 * brand images and the splash into the menus and the game screen, and a spinner overlay is forced
 * onto the display around slow loads. Menus are DemoMenu objects chained by back and linked references
 * and sized from the current font. The class also holds the shared text table, high scores kept in
 * a record store, resource reads from pack files and the score upload over HTTP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Engine implements Runnable, CommandListener {

	
	/**
	 * While true, each update repeats Engine.runCommand(3) until that call returns nonzero.
	 */
	private boolean	loadingPending;
	/**
	 * Only a request: it is handled at the start of the next frame by handlePause, which clears it
	 * again.
	 */
	public static boolean pauseRequested;
	public static boolean	running;
	public static boolean	suspended;
	/**
	 * -1 means no sound; otherwise it is passed to executeCommand(4, ...) again when the game
	 * resumes from PAUSE_MODE.
	 */
	public static byte	soundToPlay	= -1;
	public static boolean	vibrationEnabled	= true;
	public static boolean	musicEnabled	= true;
	public static GameScene board;
	public static Display	display;
	public static MainMidlet	midlet;
	public static GameScreen	instance;
	public static Random random	= new Random();
	/**
	 * Counts updates, not paints; blinking text, pulsing arrows and the spinner's
	 * every-other-frame step all read it.
	 */
	public static int		frameCounter;
	private int	lastBrandTime;
	private Sprite[]	menuArrows;
	private Sprite[]	softKeyIcons;
	
	public static Command	dismissCommand;
	/**
	 * State values are not contiguous and are only compared for equality; state stays -1 until run
	 * sets GAME_INIT.
	 */
	private final static byte	GAME_INIT			= 0;
	private final static byte	LANGUAGE_SELECT		= 1;
	private final static byte	SPLASH_SCREEN		= 2;
	private final static byte	CLEARED_STATE		= 30;
	private final static byte	PAUSE_MODE			= 4;
	private final static byte	PLAYING		= 20;
	private final static byte	MAIN_MENU			= 10;
	private final static byte	BRAND_SCREEN			= 5;
	private final static byte	SPINNER_MODE		= 11;
	public static byte state = -1;
	public static byte previousState;
	/**
	 * Masks produced by mapKeyCode and combined in heldKeys and pressedKeys, so several keys can be
	 * held at once; FIRE_ACTION holds two bits, the fire key's and key 5's.
	 */
	private final static int	MOVE_UP			= 0x0001;
	private final static int	MOVE_DOWN		= 0x0002;
	private final static int	MOVE_LEFT		= 0x0004;
	private final static int	MOVE_RIGHT		= 0x0008;
	private final static int	FIRE_ACTION	= 0x8010;
	private final static int	SOFT_LEFT	= 0x0040;
		
	private final static int	SOFT_RIGHT		= 0x0080;
	private final static int	KEY_3		= 0x0200;
	private final static int	KEY_7 	= 0x0400;

	private final static int	MEDIUM_FONT	= 1;
	private final static int	SMALL_FONT	= 2;

	//placeholder in texts that is replaced by the current score
	private final static String	SCORE_TAG	= "__PS______";
	
	
	public static boolean	spinning;

	private byte	gameMode;

	//game start parameters
	private static byte	enabledCount	= 0;
	/**
	 * One value per entry of Engine.modeEnabled by index; initApp copies the values of
	 * enabled entries into enabledValues.
	 */
	private static final int[]	channelDelta		= {1,-1,-1};
	
	/**
	 * Packed list of channelDelta values for enabled modes only; its index is the mode number used
	 * for scores and startLevel.
	 */
	private static int[]		enabledValues		= null;
	public static int currentScore;
	public int	scoreTarget;
	public int[]		scoreMultipliers;
	public byte	multiplierIndex;
	public boolean tallying;

	
	
	///////////splash screen

	private Sprite	brandImage;
	private boolean	hasAltLogo;
	private Sprite	splashBackground;
	private Sprite	splashLogo;
	public int	logoHeight;
	
	/**
	 * Used both as the language picker position and, during the brand sequence, as the number of
	 * the next brand image file.
	 */
	public int	languageIndex;
	private Sprite[]	languageFlags;
	/**
	 * Replaced by the count read from multi.dat when a language picker is shown.
	 */
	private static byte	languageCount	= 6;
	private static String langFileName	= "lang.dat";
	private static String[]	languageFiles	= null;
	/**
	 * Empty for the default language, otherwise "_" plus two letters; appended to the splash logo
	 * file name.
	 */
	private String	langSuffix	= "";
	
	//menu

	public static boolean	mirrored;
	/**
	 * Spinner geometry in pixels relative to the screen centre, recomputed by rotateLogo and
	 * read by paintSpinner.
	 */
	private static short	spinAngle = 0;
	private static short	handX = 0;
	private static short	handY = 0;
	private static short	armDx = 0;
	private static short	armDy = 0;
	private static short	armHalfDx     = 0;
	private static short	armHalfDy     = 0;
	/**
	 * Menu kinds stored in DemoMenu.kind; they decide sizing in openMenu, drawing in paintMenu and
	 * navigation in handleMenuInput.
	 */
	private final static byte	MENU_TEXT			= 0;
	private final static byte	MENU_CHOICE			= 1;
	private final static byte	MENU_MESSAGE		= 2;
	private final static byte	MENU_INPUT			= 3;
	private final static byte	MENU_SCORES			= 4;
	/**
	 * Mirrors fontHeight; stays -1 until setFontSize first changes the font.
	 */
	private static int		lineSpacing		= -1;
	public DemoMenu						currentMenu;
	public boolean						titleAboveList;
	public DemoMenu						mainMenu;
	private DemoMenu					soundMenu;
	private DemoMenu					confirmMenu;
	private DemoMenu					musicMenu;
	private DemoMenu					highScoreMenu;
	private DemoMenu					upsellMenu;
	private DemoMenu					upsellMenuAlt;
	private DemoMenu					pauseMenu;
	private DemoMenu					quitMenu;
	private DemoMenu					difficultyMenu;
	/**
	 * Layout computed by openMenu and updateScrollWindow; items firstVisibleItem up to but not
	 * including lastVisibleItem are drawn.
	 */
	private byte						rowsPerPage;
	private int							listHeight;
	private int							boxHeight;
	private int							firstVisibleItem;
	private int							lastVisibleItem;
	
	//cheat mode
	private byte	cheatStep			= 0;
	/**
	 * Frames left of the white flash drawn by paintMenu; the screen is filled on even counts, so 7
	 * gives three flashes.
	 */
	private byte	flashFrames			= 0;
	public static boolean cheatEnabled		= false;
	
	/**
	 * Animation values advanced only by updateSpinnerTimer while the language picker is open.
	 */
	private int							spinnerRadius;
	private int							spinnerTarget;
	private boolean						spinnerGrowing;
	private int							spinTimer;
	private int							spinPhase;
	private int							spinProgress;
	
	//high scores
	
	private static int[][]						highScores;
	private static String[][] highScoreNames;
	private static String lastName="";
	private static int[]						bestScores;
	private int							selectedDifficulty            = 0;
	/**
	 * Zero-based rank of the last inserted score, or -1 before any insert.
	 */
	private short							newScoreRank         = -1;
	
	private String	scoreServer	= "APP_ID";
	private String	scoreUrl	= "http://" + scoreServer + ".scores.example/connectx/in";
	private int submitMode;
	private static String gameTitle	= "Game template";
	private static String extraText = new String();
	private String[] scoreSummaries		= new String[3];
	private String[] scoreDetails		= new String[3];
	/**
	 * One byte array per table index; submitPendingScores posts the non-null entries and then
	 * drops the whole array.
	 */
	private byte[][] pendingSubmissions;
	/**
	 * One bit per mode, set when a score qualifies; in submit mode 1 a successful upload clears
	 * that mode's bit. Saved in the record store.
	 */
	private static byte completedMask = 0;
	/**
	 * When set, submitPendingScores neither opens its result screen nor hides the spinner; it is
	 * cleared after every upload run.
	 */
	public boolean	suppressResult;

	/**
	 * Pack state: the open stream and the table read from the pack header, all indexed by resource
	 * number.
	 */
	private static DataInputStream		pakStream;
	private static int[]				pakIds;
	private static int[]				pakOffsets;
	private static int[]				pakSizes;
	/**
	 * Byte offset of pakStream from the start of the pack file, used to skip forward or to reopen
	 * when a read goes backwards.
	 */
	private static int pakPosition;
	public static int loadedPak				= -1;	
	private static int launchCount;

	//localization and visuals

	public static String[] texts;
	
	/**
	 * Bits set on press and cleared on release, so they reflect the keys down right now.
	 */
	private static int	heldKeys;
	/**
	 * Bits set on press and cleared only by wasPressed or clearPressedKeys, so a tap between two
	 * frames is still seen.
	 */
	private static int	pressedKeys;
	
	public static int	fontHeight			= 0;
	
	public static int fontSize = 0;
	public static Font font = mediumFont;
	public static int					textYOffset;
	/**
	 * Set before the board draws its blinking start prompt; drawText outlines every text anyway.
	 */
	public static boolean inMenuHint;
	/**
	 * The board's countdowns follow System.currentTimeMillis when set, else 60 ms per update.
	 */
	public static boolean useWallClock;
	/**
	 * Play time left in the demo, in ms; only updates in PLAYING count it down.
	 */
	private static int demoTimeLeft;

	static {
		// Initial font values before setFontSize first runs; the result of getHeight is not kept.
		font.getHeight();
		textYOffset = 0;
	}
	
	
	/**
	 * Publishes this instance in the static fields before the thread starts, because run and the
	 * static helpers reach the canvas and midlet through them.
	 */
	public GameScreen(MainMidlet imidlet) {
		
		midlet = imidlet;
		instance = this;
		display = Display.getDisplay(midlet);
		display.setCurrent((Canvas)this);
		new Thread(this).start();
		
	}
	


	//Main/game loop 
	
	public final void run() {
		
		//a second thread on the running instance sends the pending scores
		if (running)
		{
			submitPendingScores();
			return;
		}
		
		// The first thread to arrive owns the frame loop; any later thread started on this
		// Runnable takes the upload branch above.
		running=true;
		state = GAME_INIT;
		
		while(running){
			
			long startTime = System.currentTimeMillis();
			
			// Any exception in a frame, including an interrupted sleep, is dropped so the loop
			// keeps running.
			try{
				
				if(pauseRequested)
				{
					handlePause();
				}
				
				// While paused neither update nor paint runs, but pauseRequested is still checked
				// each frame.
				if(!suspended){
					updateState();
					repaintScreen();
				}
				
				long delta;
				// Frames are paced to about 60 ms: 20 ms of work sleeps 40 ms, while a frame of 50
				// ms still sleeps 15 ms so input callbacks get time.
				if((delta = (System.currentTimeMillis() - startTime)) < 45)
				{
					Thread.sleep(60 - delta);
				}
				else Thread.sleep(15);
				
			} catch (Exception e){ }
			
		}
		
		// Reached once stopRunning clears running; the midlet is destroyed from this thread.
		Engine.runCommand(1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		
	}

	/**
	 * Runs one frame of logic for the current state; note wasPressed clears all pressed keys on a
	 * match, so at most one press is handled per frame.
	 */
	private void updateState()
	{
		try {
			if (loadingPending)
				loadingPending = Engine.runCommand(3) == 0;

			switch (state)
			{
			case GAME_INIT:
				initApp();
				break;

			case LANGUAGE_SELECT:
				updateLanguagePicker();
				break;

			case SPLASH_SCREEN:
				updateSplash();
				break;

			case PAUSE_MODE:
				// Fire returns to the state saved by handlePause, replays the stored sound and
				// refreshes the game screen when returning to play.
				if (wasPressed(FIRE_ACTION)) {
					state = previousState;
					if (soundToPlay != -1)
						Engine.executeCommand(4, soundToPlay);
					if (board != null && state == PLAYING)
						board.markDirty();
				}
				break;

			case BRAND_SCREEN:
				loadBrandLogo(false);
				break;

			case MAIN_MENU:
				handleMenuInput();
				break;

			case SPINNER_MODE:
				// The spinner turns 5 degrees every second frame.
				if (frameCounter % 2 == 0)
					rotateLogo();
				if (wasPressed(SOFT_RIGHT)) {
					state = MAIN_MENU;
					// Cancelling while the upload runs leaves it running but keeps its result
					// screen from opening.
					suppressResult = true;
					hideSpinner();
				}
				break;

			case PLAYING:
				board.update();
				demoTimeLeft -= 60;
				// Opens the pause menu at its first item; openMenu switches state to MAIN_MENU, so
				// board.update() stops until the game is resumed.
				if (wasPressed(SOFT_LEFT)) {
					showSpinner();
					openMenu(pauseMenu);
					pauseMenu.selected = 0;
					updateScrollWindow();
					hideSpinner();
				}
				break;

			case CLEARED_STATE:
				MainMidlet.handleDemoInput();
				break;

			default:
				break;
			}
			// Skipped when the state code throws, because the catch below is outside the
			// increment.
			frameCounter++;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Draws only; all state changes happen in updateState. Exceptions are dropped so a missing
	 * image or text skips the rest of the frame.
	 */
	public final void paint(Graphics g){
		
		try{
			// The spinner overlay replaces whatever the state would draw, so slow loads show it
			// even in the middle of a state change.
			if(spinning)
			{
				paintSpinner(g);
				if (state == SPINNER_MODE)
				{
					// Drawing helpers may leave a smaller clip, so it is reset before text is
					// drawn.
					g.setClip(0, 0, 208, 208);
					drawText(g, texts[38], 104, 1, Graphics.HCENTER | Graphics.TOP);
					
					paintArrows(g, 1);
				}
				return;
			}
			
			switch(state)
			{
			
			case GAME_INIT:
				fillScreen(g, 16777215);
				// Shown before any text table is loaded, so a literal string is used.
				drawShadowedText(g, "...", 104, (208 - fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
				break;
				
			case LANGUAGE_SELECT:
				paintLanguagePicker(g);
				break;
				
			case SPLASH_SCREEN:
				paintSplash(g);
				break;
			
			case BRAND_SCREEN:
				paintBrand(g);
				break;
			
			case CLEARED_STATE:
				MainMidlet.drawDemo(g);
				break;
				
			case PAUSE_MODE:
				fillScreen(g, 0);
				// Text 46 with texts[47] put in for its %U token; the splash uses the same prompt.
				drawText(g, getFormattedText(46, new String[]{texts[47]}), 104, (208 - fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
				break;
			
			case MAIN_MENU:
				paintMenu(g);
				break;
				
			case PLAYING:
				
				board.paint(g);
				// The game screen chooses which corner icons to show through its flags bits.
				paintArrows(g, board.flags);
 
				break;
				
 		}
			
		}
		catch(Exception e){}
		
		
	}
	
/////////STATES
	//Called once by the main game loop

	private void initApp()
	{
		
		//core loads/resets
		MainMidlet.initTrigTables();
		// Runs once in GAME_INIT; the order matters: mode counts first, then arrays, then saved
		// data that fills those arrays, then texts that need all of them.
		showSpinner();

		rotateLogo();
		setFontSize(MEDIUM_FONT);
		
		//count the enabled modes
		for(int i = 0; i<Engine.modeEnabled.length;i++){
				
			// First pass only counts; enabledCount is static and starts at 0.
			if(Engine.modeEnabled[i])
				enabledCount++;
		
		}
		
		// Allocated before loadRecordState, which reads one best score per enabled mode into this
		// array.
		bestScores = new int[enabledCount];
		enabledValues = new int[enabledCount];
		
		// Second pass fills the arrays and leaves enabledCount equal to the count again; flags
		// {true,false,true} give enabledCount 2 and enabledValues {1,-1}.
		enabledCount = 0;
		
		for(int i = 0; i<Engine.modeEnabled.length;i++){
			
			if(Engine.modeEnabled[i])
				enabledValues[enabledCount++] = channelDelta[i];
		
		}
		
		// One image split into four column icons used by paintArrows.
		softKeyIcons = new Sprite(65542).splitColumns(4);
		
		Engine.runCommand(0);
		
		//load defaults if found
		String s;
		// Property value "1" swaps the left and right corner icons drawn by paintArrows.
		if ((s = getAppProperty2("ms-skPos")) != null)
			mirrored = s.equals("1");
		MainMidlet.setDemoState(1);
		
		//loads saved settings and scores
		loadRecordState(0);
		
		//launch count
		launchCount++;

		//next: language, then menu
		loadLanguage();

		//common after loading
		hideSpinner();
		
	}
	
	/**
	 * Starts play in the given mode; the board loads the level resource L0, L1 or L2 of the mode it
	 * is given, and quotaIndexPlus1 is not used.
	 */
	private void startLevel(byte level, int quotaIndexPlus1)
	{

		//pre
		showSpinner();
		Engine.runCommand(1);
		soundToPlay = -1;
		System.gc();

		// gameMode keeps the mode before the swap below, because it indexes the score tables and
		// bestScores after the game.
		gameMode = level;
		//modes 1 and 2 trade places for the game screen
		if (level == 1)
			level = 2;
		else if (level == 2)
			level = 1;

		//this start's only game specific stuff

		pauseMenu = new DemoMenu(null, new String[] {texts[15], texts[5], texts[4], texts[16] }, MENU_TEXT);

		// The game screen gets the swapped level; state switches at once, so the next frame ticks
		// the game.
		board = new GameScene(this, level, 131163 + level);
		if (MainMidlet.hasDemoMode()) MainMidlet.setDemoState(2); else state = PLAYING;

	}
	
	/**
	 * Called when a game ends; s is the base score or -2, and multipliers holds one multiplier per move
	 * shown during the tally.
	 */
	public final void submitScore(int s, int[] multipliers){

		
		showSpinner();
		clearGameScreen();
		
		// -2 skips scoring and returns straight to the main menu.
		if (s == -2 /* Main menu */)
			openMenu(mainMenu);
		else 
		{
			DemoMenu nextMenu = mainMenu;
			
			int total = s;
			
			if(multipliers != null){
			
				for(int i = 0; i < multipliers.length; i++){
				
					// Entries below 1 are written back as 1 in the caller's array and do not
					// change the total; s=100 with multipliers {2,0,3} becomes {2,1,3} and total 600.
					if(multipliers[i]<1) multipliers[i] = 1;
					else total *=  multipliers[i];	
				
				}
			
			}
			
			// The total is checked against the mode's table, but the tally screen starts from the
			// unmultiplied s.
			if(qualifiesForHighScore(total, gameMode)){
			
				selectedDifficulty = gameMode;
				bestScores[selectedDifficulty] = total;
				completedMask |= 1 << selectedDifficulty;
				nextMenu = createNameEntryMenu(texts[35], lastName, null, null);
				nextMenu.useFirst = true;
				tallying = false;
				// lastBrandTime is reused here as a frame countdown; handleMenuInput starts the
				// first multiplier step once it drops below 0, after 11 frames.
				lastBrandTime = 10;	//frames to wait before the tally starts
			}
			
			multiplierIndex = 0;
			currentScore = s;
			scoreMultipliers = multipliers;
			// SCORE_TAG stays in the wrapped lines and drawText swaps in the live currentScore, so
			// the tally animates without wrapping again. Fire then follows linked to the name
			// entry or the main menu.
			openMenu(createMessageMenu(texts[53], getFormattedText(54,new String[]{SCORE_TAG,
					
					scoreMultipliers != null ?getFormattedText(55, new String[]{scoreMultipliers[multiplierIndex]+""}) : ""
			}), null, nextMenu));
			
		}
		
		Engine.executeCommand(4, 0);
		hideSpinner();
	}
	
	/**
	 * Drops the game screen and its cached frames and the pause menu so their memory can be
	 * reclaimed before the menus load.
	 */
	public void clearGameScreen()
	{
		if (board != null) {
			GameScene.resetStatics();
			board = null;
		}
		MainMidlet.releaseSprites();
		MainMidlet.clearCache();
		pauseMenu = null;
		System.gc();
	}

	/**
	 * Runs after the music choice; it restarts languageIndex at 0 so loadBrandLogo counts brand
	 * images from the first file.
	 */
	private void startBrandImages()
	{

		showSpinner();


		languageIndex = 0;
		clearPressedKeys();
		musicMenu = null;
		
		String s;
		if ((s = getAppProperty2("ms-cnlogo")) != null)
			hasAltLogo = s.equals("1");
		
		// BRAND_SCREEN runs loadBrandLogo every frame until the brand images run out.
		state = BRAND_SCREEN;
		
		loadBrandLogo(true);

		hideSpinner();
	}

/////////Brand

	private void clearBrand()
	{
			brandImage = null;

	}

	/**
	 * With startup true the first image loads at once; afterwards each call waits 2000 ms before
	 * loading the next one.
	 */
	private void loadBrandLogo(boolean startup)
	{

		boolean failed = false;
		
		// SOFT_LEFT skips the rest of the brand images.
		if (!startup && wasPressed(SOFT_LEFT))
			failed = true;
		else if ((int) System.currentTimeMillis() - lastBrandTime > 2000
			|| startup)
			{
			
			try {
				brandImage = null;
				byte[] fileData = null;

			// Images are read as brand0.png, brand1.png and so on; the first uses brand0b.png
			// instead when the ms-cnlogo property is "1".
			if (languageIndex == 0 && hasAltLogo)
				fileData = readResourceFile("brand" + languageIndex + "b.png");
			else
				fileData = readResourceFile("brand" + languageIndex + ".png");

			if (fileData != null) {
				brandImage = new Sprite(fileData);
			}
			
			// readFile returns null for a missing file, so the first missing number ends the
			// sequence and moves on to the splash.
			if (brandImage == null) {
				failed = true;
			}
			languageIndex++;	//next brand image
			// Both times are truncated to int the same way, so their difference stays right for
			// gaps under about 24 days.
			lastBrandTime = (int) System.currentTimeMillis();
			
			}catch(Exception ex) {
				failed = true;
				rotateLogo();}
			
		}
		
		if (failed) {

			clearBrand();
			startSplash();
		}
	}

	/**
	 * Centres the current brand image on a white screen and shows the icon for arrow bit 8.
	 */
	private void paintBrand(Graphics g) {
		
		fillScreen(g, 16777215);
		
		if (brandImage != null) {
			brandImage.draw(g, (208 - brandImage.width) >> 1, (208 - brandImage.height) >> 1);
		}
	
		paintArrows(g, 8);
	}
	
	public static void fillScreen(Graphics g, int color) {
		
		g.setColor(color);
		g.fillRect(0, 0, 208, 208);
		
	}
///////////AnimSplash

	private void showMusicMenu()
	{
		openMenu(musicMenu);
	}


	/**
	 * Loads the splash images; the logo file name takes langSuffix, e.g. splash_logo_de.png when
	 * the code starts with "de".
	 */
	private void startSplash()
	{

		showSpinner();
		Engine.executeCommand(4, 0);
		
		splashBackground = new Sprite(65551);
		splashLogo = new Sprite(readResourceFile("splash_logo" + langSuffix + ".png"));
		clearPressedKeys();

		setFontSize(MEDIUM_FONT);

		state = SPLASH_SCREEN;

		hideSpinner();
	}


	/**
	 * Any fire press leaves the splash for the main menu; the logo stays loaded because the menus
	 * draw it too.
	 */
	private void updateSplash()
	{

		if (wasPressed(FIRE_ACTION))
		{

			showSpinner();
			releaseSplash();
			openMenu(mainMenu);
			hideSpinner();

		}

	}

	private void releaseSplash()
	{
		splashBackground = null;
	}

	/**
	 * Both images are centred horizontally; the background is also centred vertically and the logo
	 * sits 5 pixels from the top.
	 */
	private void paintSplash(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		
		splashBackground.draw(g, 104 - (splashBackground.width >> 1), 104 - (splashBackground.height >> 1));
		splashLogo.draw(g, 104 - (splashLogo.width >> 1), 5);
		
		g.setClip(0, 0, 208, 208);
		// Bit 2 of frameCounter flips every 4 frames, so the prompt shows for 4 frames and hides
		// for 4, two font heights above the bottom.
		if ((frameCounter & 4) != 0)
			drawText(g, getFormattedText(46, new String[]{texts[47]}), 104, (208 - (fontHeight << 1)), Graphics.HCENTER | Graphics.TOP);
	}
	
///////Language

	private void loadLanguage()
	{
		String s;
		// Property ms-multiLang: "1" with multi.dat present opens the picker; "1" without it uses
		// the default file; any other value names the text file to load; no property uses the
		// default.
		if ((s = getAppProperty2("ms-multiLang")) != null) {
			//multi-language
			boolean hasMulti = false;
			byte[] fileData = null;
			if (s.equals("1") && (fileData = readResourceFile("multi.dat")) != null)
				hasMulti = true;
			else if (s.equals("1"))
				s = langFileName;

			if (hasMulti) {
				//let the player pick the language
				showSpinner();
				menuArrows = new Sprite[4];
				Sprite[] ib = new Sprite(65538).splitColumns(2);
				menuArrows[0] = ib[0];
				menuArrows[1] = ib[1];
				ib = new Sprite(65537).splitColumns(2);
				menuArrows[2] = ib[0];
				menuArrows[3] = ib[1];
				languageIndex = 0;
				state = LANGUAGE_SELECT;
				DataInputStream in;
				try {
					// multi.dat holds an int count, then that many display names, which are read
					// but not kept, then that many text file names.
					languageCount = (byte) (in = new DataInputStream(new ByteArrayInputStream(fileData))).readInt();
					String[] languages = new String[languageCount];
					languageFiles = new String[languageCount];
					for (int i = 0; i < languageCount; i++)
						languages[i] = in.readUTF();
					for (int i = 0; i < languageCount; i++)
						languageFiles[i] = in.readUTF();
				}
				catch (Exception e) {
				}
				// One image split into a flag per language, shown one at a time by the picker.
				languageFlags = new Sprite(65536).splitColumns(languageCount);
				hideSpinner();
			} else {
				//load preselected language
				if (!s.equals(langFileName)) {
					// The first two letters of the file name form the suffix for language-specific
					// images.
					langSuffix = "_" + s.substring(0, 2);
				}
				loadLanguageTexts(s); //performs menu rebuilds
				showMusicMenu();
			}
		} else {
			//single language with default file
			loadLanguageTexts(langFileName);
			showMusicMenu();
		}
		// Cleared once texts are chosen; the picker path loads from languageFiles instead.
		langFileName = null;
	}

	private void releaseLanguageFlags()
	{
			languageFlags = null;

	}

	private void paintLanguagePicker(Graphics g)
	{
		paintCheckerboard(g, 18, 18, 4568539, 10282486);
		// The current flag is centred, with the two arrow images outside it that move toward and
		// away from it as pulseOffset changes.
		int x = (208 - languageFlags[languageIndex].width) >> 1;
		int y = (208 - languageFlags[languageIndex].height) >> 1;
		languageFlags[languageIndex].draw(g, x, y);
		int dx = pulseOffset();
		int ay = (208 - menuArrows[3].height) >> 1;
		menuArrows[3].draw(g, x - 3 /* spacing */ - 1 - menuArrows[2].width + dx/* bounce */, ay);
		menuArrows[2].draw(g, x + 3 /* spacing */ + 1 + languageFlags[languageIndex].width - dx/* bounce */, ay);
		paintArrows(g, 2);
	}
	
	private void updateLanguagePicker()
	{
		// Left and right wrap around, so from the first of 6 languages left goes to index 5.
		if (wasPressed(MOVE_LEFT))
		{
			if (--languageIndex < 0)
				languageIndex = languageCount - 1;
		}
		else if (wasPressed(MOVE_RIGHT))
		{
			if (++languageIndex > languageCount - 1)
				languageIndex = 0;
		}
		else if (wasPressed(FIRE_ACTION) || wasPressed(SOFT_LEFT))
		{

			showSpinner();

			releaseLanguageFlags();

			// The chosen entry is used as the text file name; index 0 keeps the empty suffix.
			loadLanguageTexts(languageFiles[languageIndex]);
			if (languageIndex != 0) {
				langSuffix = "_" + languageFiles[languageIndex].substring(0, 2);
			}
			showMusicMenu();
			hideSpinner();
		}
		updateSpinnerTimer();
	}

	private void loadLanguageTexts(String file)
	{
		// Shows the spinner only if no caller already did, and hides it only in that case, so
		// nested loads don't hide it early.
		boolean spun = !spinning;
		if (spun)
			showSpinner();
		loadTexts("/" + file);
		// The score tables take their default names from texts and the menus take their labels
		// from texts, so both must follow loadTexts.
		initHighScores();
		buildMenus();
		if (spun)
			hideSpinner();
	}


	//bits 1, 2, 4 and 8 pick which soft key icons are drawn
	public void paintArrows(Graphics g, int arrows)
	{

		// Every icon sits on the bottom row; mirrored swaps which bits use the left and right
		// corners.
		int minAX = (208 - softKeyIcons[0].width - 1);
		int ay = (208 - softKeyIcons[0].height - 1);

		if ((arrows & 1) != 0)
			softKeyIcons[1].draw(g, mirrored ? 1 : minAX, ay);
		if ((arrows & 4) != 0)
			softKeyIcons[3].draw(g, mirrored ? minAX : 1, ay);

		// Bits 2 and 8 share a corner, so bit 2 wins when both are set.
		if ((arrows & 2) != 0)
			softKeyIcons[0].draw(g, mirrored ? minAX : 1, ay);
		else if ((arrows & 8) != 0)
			softKeyIcons[2].draw(g, mirrored ? minAX : 1, ay);
	}
	
//////////////SPINNER

	public static void showSpinner()
	{

		// Setting the flag and repainting at once shows the spinner before the caller starts its
		// blocking work.
		spinning = true;
		repaintScreen();
	}

	public static void hideSpinner()
	{
		spinning = false;
		// Keys pressed during a load are dropped, so they don't act on the screen that follows.
		clearPressedKeys();
		repaintScreen();
	}
	public static void rotateLogo()
	{
		//hand update first, then repaint
		spinAngle = (short) ((spinAngle + 5) % 360);
		
		// The >> 10 scales each cos or sin product down by 1024, giving arm tips at radius 56 and
		// 28 pixels.
		armDx     = (short) (56 * MainMidlet.cosLookup(spinAngle) >> 10);
		armDy     = (short) (56 * MainMidlet.sinLookup(spinAngle) >> 10);
		armHalfDx = (short) (28 * MainMidlet.cosLookup(spinAngle) >> 10);
		armHalfDy = (short) (28 * MainMidlet.sinLookup(spinAngle) >> 10);
		int dx = (armDx - armHalfDx) >> 1;
		int dy = (armDy - armHalfDy) >> 1;
		// The hand point lies at radius 42 and is pushed sideways by half the gap between the two
		// arm tips, which turns the triangle into a blade.
		handX     = (short) ((42 * MainMidlet.cosLookup(spinAngle) >> 10) + -dy);
		handY     = (short) ((42 * MainMidlet.sinLookup(spinAngle) >> 10) + dx);
		repaintScreen();
	}

	private static void paintSpinner(Graphics g)
	{
		fillScreen(g, 4568539);

		g.setClip(0, 0, 208, 208);

		Engine.applyColor(g, 10282486);

		// Two 161 degree arcs set 180 degrees apart leave two gaps, and they turn with spinAngle;
		// the negative angle turns them clockwise.
		g.fillArc(55, 55, 98, 98, -(spinAngle + 2), 161);
		g.fillArc(55, 55, 98, 98, -(spinAngle + 2) + 180, 161);

		Engine.applyColor(g, 4568539);
		// Filling the inner 70 pixel disk in the background colour leaves a ring 14 pixels wide.
		g.fillArc(69, 69, 70, 70, 0, 360);

		Engine.applyColor(g, 10282486);

		MainMidlet.fillTriangle(g, 104 + handX, 104 + handY, 104 + armDx, 104 + armDy, 104 + armHalfDx, 104 + armHalfDy);
		// The second blade is the first one mirrored through the screen centre.
		MainMidlet.fillTriangle(g, 104 - handX, 104 - handY, 104 - armDx, 104 - armDy, 104 - armHalfDx, 104 - armHalfDy);
	}
	
//////////////MENUS

	private void buildMenus()
	{
		int upsellMode;
		String[] confirmItems = new String[]{ texts[19], texts[20]};
		// Rebuilt after every text load, because menu labels are taken from the current text
		// table.
		buildSoundMenu();

		upsellMode = 0;
			
		String s;
		// Property ms-upSell selects the upsell mode as an integer; 0 or no property disables it.
		if ((s = getAppProperty2("ms-upSell")) != null)
			upsellMode = Integer.valueOf(s).intValue();
		
		if (upsellMode != 0) {

			//check for upsell type and build link menu
			String upsellUrl = getAppProperty2("ms-upSellUrl");
			// Mode 2 needs ms-upSellUrl; without it upsell is turned off entirely.
			if (upsellMode == 2 && upsellUrl == null) //link required but missing
				upsellMode = 0;
			else {
				String text;
				if (upsellUrl != null)
					text = getFormattedText(50, new String[]{upsellUrl});
				else
					text = texts[51];

				// Only mode 2 with a link gets the two-choice follow-up; otherwise the upsell
				// message leads back to mainMenu as it stands at this point.
				if (upsellUrl != null && upsellMode == 2)
					upsellMenuAlt = new DemoMenu(texts[52], confirmItems, MENU_CHOICE);
				upsellMenu = createMessageMenu(texts[49], text, null, upsellMenuAlt != null ? upsellMenuAlt : mainMenu);
				
			}
		}

		Vector v = new Vector();

		// Main menu labels are texts[2] to texts[7]; the upsell entry texts[49] becomes the fourth
		// item.
		for (int i = 2; i <= 7; i++)
			v.addElement(texts[i]);
		if (upsellMode != 0)
				v.insertElementAt(texts[49], 3);
		String[] items = new String[v.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = (String) v.elementAt(i);
		mainMenu = new DemoMenu(texts[1], items, MENU_TEXT);

		musicMenu = new DemoMenu(texts[18], new String[] {texts[9], texts[10] }, MENU_CHOICE);

		// One item per enabled mode, titled like that mode's score table.
		String[] modes = new String[enabledCount];
		for (int i = 0; i < enabledCount; i++)
			modes[i] = texts[43 + i];
		difficultyMenu = new DemoMenu(texts[2], modes, MENU_CHOICE);

		// Names shorter than three characters are replaced by the default in texts[41].
		if (lastName == null || lastName.length() < 3)
			lastName = texts[41];
	}

	private void loadMenuImages(boolean skipLogo)
	{

		boolean spun = !spinning;
		if (spun)
			showSpinner();
		
		// Rebuilt only if releaseMenuImages dropped them; the same four arrow images serve the
		// picker and the menus.
		if (menuArrows == null) {
			menuArrows = new Sprite[4];
			Sprite[] ib = new Sprite(65538).splitColumns(2);
			menuArrows[0] = ib[0];
			menuArrows[1] = ib[1];
			ib = new Sprite(65537).splitColumns(2);
			menuArrows[2] = ib[0];
			menuArrows[3] = ib[1];
		}
		// The pause menu passes skipLogo, so during a game the logo is not reloaded and the menu
		// box uses the full screen height.
		if (!skipLogo && splashLogo == null) {
			splashLogo = new Sprite(readResourceFile("splash_logo" + langSuffix + ".png"));
		}
		if (splashLogo != null)
			logoHeight = splashLogo.height;
		else
			logoHeight = 0;
		
		// Any open pack is closed here, dropping its header table and stream.
		closePakFile();
		
		if (spun)
			hideSpinner();
	}

	/**
	 * Frees menu art before a level or the game screen takes over; loadMenuImages reloads it when
	 * a menu opens again.
	 */
	private void releaseMenuImages()
	{
			menuArrows = null;
			splashLogo = null;
		MainMidlet.clearPixelBuffer();
	}

	private void buildSoundMenu()
	{
		// Each label reflects the current setting, so selecting it toggles the setting and swaps
		// the label.
		soundMenu = new DemoMenu(texts[8], new String[]{texts[musicEnabled ? 9 : 10], texts[vibrationEnabled ? 11 : 12]}, MENU_CHOICE);
	}

	public void openMenu(DemoMenu menu)
	{
		// A null menu leaves everything as it is.
		if (menu == null) return;

		// Choice and score menus remember the menu they were opened from as their back target;
		// text menus, name entry and the game result screen never get one.
		if (menu.kind != MENU_TEXT && menu.back == null && menu.kind != MENU_INPUT
				&& !(menu.title != null && menu.title.equals(texts[53]) ) ) {

			menu.back = currentMenu;
		}
		currentMenu = menu;
		titleAboveList = false;

		// Messages use the small font and show up to 4 rows; the game result screen falls through
		// to the medium font sizing below.
		if (currentMenu.kind == MENU_MESSAGE && !(currentMenu.title != null && currentMenu.title.equals(texts[53]))) {
			setFontSize(SMALL_FONT);
			rowsPerPage = (byte) Math.min(currentMenu.itemCount(), 4);
			listHeight = rowsPerPage * (fontHeight + 1) - 1;
		}

		else if (currentMenu.kind == MENU_SCORES) {
			setFontSize(SMALL_FONT);
			// Score lists measure two small rows, then switch to the medium font and add a row for
			// the heading that paintMenu draws.
			rowsPerPage = (byte) Math.min(currentMenu.itemCount(), 2);
			listHeight = rowsPerPage * (fontHeight + 1) - 1;
			setFontSize(MEDIUM_FONT);
			listHeight += 1 + lineSpacing;
		}
		else {
			setFontSize(MEDIUM_FONT);

			rowsPerPage = (byte) Math.min(currentMenu.itemCount(), 3);
			listHeight = rowsPerPage * (lineSpacing + 1);
			// Items are compared by reference: a menu whose first item is the same String as
			// texts[19], such as the confirmation menus, draws its title above the list.
			if (currentMenu.items != null && currentMenu.items[0] == texts[19]) {
				titleAboveList = true;
				listHeight += 1 + lineSpacing;
			}

			// Name entry adds a title row plus room for the arrow images above and below the
			// letters.
			if (currentMenu.kind == MENU_INPUT)
				listHeight += lineSpacing + 1 + (menuArrows[0].height << 1) + 2;

		}

		// The box has 3 pixels of padding above and below the list.
		boxHeight = listHeight + 6;

		MainMidlet.createShapeBitmap(202, boxHeight, GameScene.toFixed(15), 0, 153);

		// Entering from another state, or going back to the main menu after the logo was released,
		// reloads the images and resets the selection.
		if (state != MAIN_MENU || (currentMenu == mainMenu && splashLogo == null))
		{
				loadMenuImages(currentMenu == pauseMenu);
			currentMenu.selected = 0;
			state = MAIN_MENU;
		}
		updateScrollWindow();
	}

	
	/**
	 * Draws the current menu in a rounded box centred in the space below the logo, with scroll
	 * arrows and corner icons as the menu kind requires.
	 */
	public void paintMenu(Graphics g)
	{

		g.setClip(0, 0, 208, 208);

		paintCheckerboard(g, 18, 18, 4568539, 10282486);

		// Counts down once per paint, not per update.
		if (flashFrames > 0) {
			if (flashFrames % 2 == 0)
				fillScreen(g, 16777215);
			flashFrames--;
		}

		if (splashLogo != null)
			splashLogo.draw(g, 104 - (splashLogo.width >> 1), 5);

		// With logoHeight 30 and boxHeight 45 the free height is 208-35=173, so y=(173-45)/2+35=99.
		int y = ((208 - logoHeight - 5) - boxHeight) >> 1;
		y += logoHeight + 5;

		MainMidlet.drawPixelBuffer(g, 3, y);

		// Centres the list inside the box's 6 pixels of padding.
		int ny = y + ((boxHeight - listHeight) >> 1);

		if (currentMenu.kind != MENU_SCORES && currentMenu.kind != MENU_INPUT) {
			if (titleAboveList) {
				if (fontSize != MEDIUM_FONT)
					setFontSize(MEDIUM_FONT);
				drawText(g, currentMenu.title, 104, ny, Graphics.HCENTER | Graphics.TOP);
				Engine.applyColor(g, 4568539);

				g.fillRect(3, ny + lineSpacing + 2, 202, 1);

				ny += lineSpacing + 1;
			}
		} else {
			if (fontSize != MEDIUM_FONT)
				setFontSize(MEDIUM_FONT);
			// For the difficulty menu the heading shows the selected item, since that menu draws
			// no list rows here.
			drawText(g, (currentMenu == difficultyMenu) ? currentMenu.items[currentMenu.selected] : currentMenu.title, 104, ny, Graphics.HCENTER | Graphics.TOP);
			ny += lineSpacing + 1;
		}
		if (currentMenu.kind != MENU_INPUT) {

			if (currentMenu.kind == MENU_MESSAGE || currentMenu.kind == MENU_SCORES) {
				// The game result screen was wrapped with the medium font, so it is drawn with it;
				// other messages and score lists use the small font.
				if (currentMenu.title != null && currentMenu.title.equals(texts[53]) ) {
					if (fontSize != MEDIUM_FONT)
						setFontSize(MEDIUM_FONT);
				} else if (fontSize != SMALL_FONT) {
					setFontSize(SMALL_FONT);
				}
			}
			for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
				drawText(g, currentMenu.items[i], 104, ny, Graphics.HCENTER | Graphics.TOP);

				if (currentMenu.kind != MENU_MESSAGE && currentMenu.kind != MENU_SCORES && i == currentMenu.selected) {
					// Selection arrows bracket the highlighted item's text and pulse outward from
					// it.
					int mx = ny + ((fontHeight - menuArrows[1].height) >> 1) + 1;

					int dx = pulseOffset();
					int sw = textWidth(currentMenu.items[i]);
					menuArrows[2].draw(g, 104 - (sw >> 1) - menuArrows[3].width - 1 - dx/* bounce */, mx);
					menuArrows[3].draw(g, 104 + (sw >> 1) + 1 + dx/* bounce */, mx);

				}
				ny += lineSpacing + 1;
			}

			// The last valid selection for scrolling menus: a 4 row message window can start no
			// later than count-4, a 2 row score window no later than count-2.
			int touchCount = currentMenu.itemCount();
			if (currentMenu.kind == MENU_MESSAGE)
				touchCount -= 3;
			else if (currentMenu.kind == MENU_SCORES)
				touchCount--;
			// Choice menus always show both arrows; messages and score lists show each arrow only
			// while there is more to scroll in that direction.
			if (currentMenu.selected > 0 || (currentMenu.kind != MENU_MESSAGE && currentMenu.kind != MENU_SCORES))
				menuArrows[1].draw(g, (208 - menuArrows[0].width) >> 1, y - menuArrows[0].height - 1);
			if (currentMenu.selected < touchCount/*last possible*/- 1 || (currentMenu.kind != MENU_MESSAGE && currentMenu.kind != MENU_SCORES))
				menuArrows[0].draw(g, (208 - menuArrows[0].width) >> 1, y + boxHeight + 1);
		} else {
			//name entry: one letter per column, at least 84 pixels wide
			int tw;
			if ((tw = textWidth(currentMenu.items[0])) < 84)
				tw = 84;

			// The text is spread over at least 84 pixels; for a 3 letter name each step is tw/2
			// apart.
			int cw = tw / (currentMenu.items[0].length() - 1);

			int x2 = 104 - (tw >> 1);

			ny += menuArrows[0].height;

			paintSideArrows(g, ny);

			int ay = ny - menuArrows[0].height + 2;
			int ay2 = ny + fontHeight + 1;

			for (int i = 0; i < currentMenu.items[0].length(); i++) {
				int iw = textWidth("W") >> 1;
				if (currentMenu.selected == i) {
					menuArrows[1].draw(g, x2 + iw - (menuArrows[0].width >> 1), ay);
					menuArrows[0].draw(g, x2 + iw - (menuArrows[0].width >> 1), ay2);
				}
				drawText(g, currentMenu.items[0].substring(i, i + 1), x2 + iw, ny, Graphics.HCENTER | Graphics.TOP);
				// Each letter is centred half a "W" width into its column, and the position then
				// moves on by the column width less that "W" width.
				x2 += cw - (iw << 1);
			}

		}

		// Bit 1 shows the back icon; bit 2 shows the select icon whenever fire has something to
		// do.
		int arrowMask = 0;
		
		if (currentMenu.back != null || currentMenu == pauseMenu)
			arrowMask = 1;
		if (currentMenu.linked != null || currentMenu.useFirst
				|| (currentMenu.kind != MENU_MESSAGE && currentMenu.kind != MENU_SCORES))
			arrowMask |= 2;
		paintArrows(g, arrowMask);
	}

	private void paintSideArrows(Graphics g, int ny)
	{
		int my = ny + ((fontHeight - menuArrows[1].height) >> 1);
		int dx = pulseOffset();
		menuArrows[3].draw(g, 3 + dx, my); /* padding + close but pulsing away from text */
		menuArrows[2].draw(g, (208 - 3/*padding*/ - menuArrows[2].width) - dx, my);
	}
	
	/**
	 * Returns 0,1,2,3,3,2,1,0 in turn, each value for two frames; frameCounter 10 gives 5, folded
	 * to 2.
	 */
	private static int pulseOffset() {
		
		int t = (frameCounter >> 1) & 7;
		if (t > 3) t = 7 - t;
		return t;

	}
	/**
	 * Each row starts with the opposite colour from the row above and alternates along the row;
	 * the last tile in each direction is clipped at 208.
	 */
	private static void paintCheckerboard(Graphics g, int w, int h, int color1, int color2)
	{
		
		int c;

		int idx = 0;
		for (int y = 0; y < 208; y += h) {
			c = idx++ % 2 == 0 ? (color1) : (color2);
			for (int x = 0; x < 208; x += w) {
				Engine.applyColor(g, c);
				g.fillRect(x, y, w, h);
				if (c == color1) c = color2;
				else c = color1;
			}
		}
	}

	/**
	 * Runs once per frame while a menu is shown; the checks are ordered so that the first matching
	 * press consumes all pressed keys.
	 */
	public void handleMenuInput()
	{
		boolean scrollWindow = false;

		if (currentMenu == null) return;
		// Two message screens have per-frame work: the game result tally and the cheat key
		// sequence.
		if (currentMenu.kind == MENU_MESSAGE && currentMenu.title != null) {

			if (currentMenu.title.equals(texts[53])) {
				if (scoreMultipliers != null && scoreMultipliers.length > 0) {
					// Once a multiplier step has started, or every multiplier is used, the shown
					// score is brought up to scoreTarget.
					if (tallying || multiplierIndex >= scoreMultipliers.length) {
						//tally
						if (currentScore < scoreTarget) {
							// Adding the target and clamping reaches scoreTarget in a single frame
							// from any smaller score.
							currentScore += scoreTarget;
							if (currentScore > scoreTarget)
								currentScore = scoreTarget;
						} else {
							if (tallying) {
								tallying = false;
							}
						}
					} else {
						// Waits out the countdown set in submitScore, then starts the next
						// multiplier step.
						if (lastBrandTime < 0) {
							tallying = true;
							// currentScore 100 with multiplier 3 gives scoreTarget 300; the text
							// is rewrapped to show that multiplier and multiplierIndex moves on.
							scoreTarget = currentScore * scoreMultipliers[multiplierIndex];

							currentMenu.items = GameScreen.wrapText(getFormattedText(54,new String[]{SCORE_TAG,
									getFormattedText(55, new String[]{scoreMultipliers[multiplierIndex++]+""})
							}), 196, font);
						} else {
							lastBrandTime--;
						}
					}
				}
			} else if (currentMenu.title.equals(texts[13])) {
				byte stepBefore = cheatStep;
				
				// Key sequence KEY_7, LEFT, RIGHT, KEY_7, RIGHT, KEY_3 toggles cheatEnabled
				// and flashes the screen.
				if (cheatStep == 0 && wasPressed(KEY_7))
					cheatStep++;
				else if (cheatStep == 1 && wasPressed(MOVE_LEFT))
					cheatStep++;
				else if (cheatStep == 2 && wasPressed(MOVE_RIGHT))
					cheatStep++;
				else if (cheatStep == 3 && wasPressed(KEY_7))
					cheatStep++;
				else if (cheatStep == 4 && wasPressed(MOVE_RIGHT))
					cheatStep++;
				else if (cheatStep == 5 && wasPressed(KEY_3)) {
					cheatStep = 0;
					cheatEnabled = !cheatEnabled;
					flashFrames = 7;
				}
				//restart when a wrong key is pressed
				if (cheatStep > 0 && pressedKeys != 0 && cheatStep == stepBefore)
					cheatStep = 0;
			}
		}

		// Name entry uses up and down to change the selected letter and left and right to move
		// between letters; other menus move the selection.
		if (wasPressed(MOVE_UP)) {
			if (currentMenu.kind == MENU_INPUT) {
				// Up cycles space, 0 to 9, A to Z, then back to space: '9'+1 is ':' and jumps to
				// 'A', 'Z'+1 is '[' and wraps to space.
				char[] nameChars = currentMenu.items[0].toCharArray();

				if (nameChars[currentMenu.selected] == ' ')
					nameChars[currentMenu.selected] = '0';
				else
					nameChars[currentMenu.selected]++;
				if (nameChars[currentMenu.selected] > 'Z')
					nameChars[currentMenu.selected] = ' ';
				if (nameChars[currentMenu.selected] > '9' && nameChars[currentMenu.selected] < 'A')
					nameChars[currentMenu.selected] = 'A';
				currentMenu.items[0] = new String(nameChars);
			} else if (--currentMenu.selected < 0) {
				if (currentMenu.kind == MENU_MESSAGE || currentMenu.kind == MENU_SCORES)
					currentMenu.selected = 0;
				else {
					currentMenu.selected = currentMenu.itemCount() - 1;
					scrollWindow = true;
				}
			} else
				scrollWindow = true;
		} else if (wasPressed(MOVE_DOWN)) {
			// Down runs the same cycle backwards: space goes to 'Z', 'A'-1 jumps to '9', and '0'-1
			// wraps to space.
			if (currentMenu.kind == MENU_INPUT) {
				char[] nameChars = currentMenu.items[0].toCharArray();

				if (nameChars[currentMenu.selected] == ' ')
					nameChars[currentMenu.selected] = 'Z';
				else
					nameChars[currentMenu.selected]--;
				if (nameChars[currentMenu.selected] < 'A' && nameChars[currentMenu.selected] > '9')
					nameChars[currentMenu.selected] = '9';
				if (nameChars[currentMenu.selected] < '0')
					nameChars[currentMenu.selected] = ' ';
				currentMenu.items[0] = new String(nameChars);
			} else {
				// Messages clamp at count-3 and score lists at count-1, so the final page stays
				// full; choice menus wrap to the first item.
				int touchCount = currentMenu.itemCount();
				if (currentMenu.kind == MENU_MESSAGE || currentMenu.kind == MENU_SCORES) {
					touchCount = touchCount - ((currentMenu.kind == MENU_MESSAGE ? 4 : 2) - 1);

					if (++currentMenu.selected >= touchCount)
						currentMenu.selected = touchCount - 1;
					else
						scrollWindow = true;
				} else {
					if (++currentMenu.selected >= touchCount)
						currentMenu.selected = 0;
					scrollWindow = true;
				}
			}
		} else if (wasPressed(MOVE_LEFT)) {
			// The name has three letter slots, so the cursor wraps within 0..2 both ways.
			if (currentMenu.kind == MENU_INPUT) {
				currentMenu.selected--;
				if (currentMenu.selected < 0)
					currentMenu.selected = 2;
			}
		} else if (wasPressed(MOVE_RIGHT)) {
			if (currentMenu.kind == MENU_INPUT) {
				currentMenu.selected = ++currentMenu.selected % 3;
			}
		} else if (!(wasPressed(FIRE_ACTION) || wasPressed(SOFT_LEFT))) {

			// Back follows the back link; the pause menu has none and instead resumes the game.
			if (wasPressed(SOFT_RIGHT)) {
				if (currentMenu.back != null) {

					currentMenu.selected = 0;
					DemoMenu last = currentMenu;
					
					openMenu(currentMenu.back);
					// A confirmation menu is rebuilt each time it is opened, so it is dropped once
					// left.
					if (last == confirmMenu)
						confirmMenu = null;
				} else if (currentMenu == pauseMenu) {
					showSpinner();
					releaseMenuImages();
					board.markDirty();
					state = PLAYING;
					hideSpinner();
				}

			}
		} else if (currentMenu.linked != null) {

			// Fire on a menu with a linked target moves on to it at its first item; otherwise the
			// selection is acted on.
			currentMenu.linked.selected = 0;
			openMenu(currentMenu.linked);
		} else
			handleMenuSelect(currentMenu, currentMenu.selected);
		if (scrollWindow)
			updateScrollWindow();
	}

	/**
	 * Messages and score lists scroll so that selected is the first visible row; choice menus keep
	 * the selection in the middle where they can.
	 */
	private void updateScrollWindow()
	{
		if (currentMenu.kind == MENU_MESSAGE && !(currentMenu.title != null && currentMenu.title.equals(texts[53]) ) ) {
			firstVisibleItem = currentMenu.selected;
			lastVisibleItem = Math.min(firstVisibleItem + 4 /* window size */, currentMenu.itemCount());
		} else if (currentMenu.kind == MENU_SCORES) {
			firstVisibleItem = currentMenu.selected;
			lastVisibleItem = Math.min(firstVisibleItem + 2 /* window size */, currentMenu.itemCount());
		} else {
			// Six items, 3 per page, selected 5: first 4, last 7 is past the end, so the window
			// becomes 3 to 6.
			firstVisibleItem = Math.max(0, currentMenu.selected - (rowsPerPage >> 1));
			lastVisibleItem = firstVisibleItem + rowsPerPage;
			if (lastVisibleItem >= currentMenu.itemCount()) {
				lastVisibleItem = currentMenu.itemCount();
				firstVisibleItem = Math.max(0, lastVisibleItem - rowsPerPage);
			}
		}
	}

	/**
	 * Acts on a fire press; most branches compare the item by reference with texts entries, so
	 * items must be those same String objects.
	 */
	private void handleMenuSelect(DemoMenu menu, int item)
	{
		// Menus with useFirst act as if their first item were chosen, whatever the selection.
		String itemText = menu.items[menu.useFirst ? 0 : item];
		if (menu == MainMidlet.getDemoItem(1)) {
			MainMidlet.onDemoCommand(1, itemText);
			return;
		}

		if (menu == mainMenu) {
			if (itemText == texts[2]) {

				//start game
				if (enabledCount == 1) {

					// With one mode enabled the game starts at once with mode 0; otherwise a mode
					// must be picked.
					showSpinner();
					releaseMenuImages();
					startLevel((byte)0, enabledValues[0]);

				}
				else openMenu(difficultyMenu);

			} else if (itemText == texts[3]) {
				selectedDifficulty = 0;

				// Shows the first mode's table; -1 omits the new rank heading.
				openMenu(createListMenu(texts[43 + selectedDifficulty], formatScoreList(highScoreNames[selectedDifficulty], highScores[selectedDifficulty], -1), mainMenu, null));
			} else if (itemText == texts[4]) {
				
				openMenu(soundMenu);
				soundMenu.back = mainMenu;

			} else if (itemText == texts[5]) {

				openMenu(createMessageMenu(texts[5], getText(17), menu, null));
			} else if (itemText == texts[6]) {
		
				String version;
				// The version comes from the midlet's MIDlet-Version property, or "?" if it has
				// none.
				if ((version = getAppProperty2("MIDlet-Version")) == null)
					version = "?";
				openMenu(createMessageMenu(texts[13], getFormattedText(14, new String[]{texts[0], version}), menu, null));
			} else if (itemText == texts[7]) {

				// The second choice is preselected, so a stray fire press does not pick the first.
				confirmMenu = new DemoMenu(texts[7], new String[]{texts[19], texts[20]}, MENU_CHOICE);
				confirmMenu.selected = 1;
				openMenu(confirmMenu);
			}
			// Not part of the else chain above, because the upsell item is added to the main menu
			// only when enabled.
			if (itemText == texts[49]) {
				openMenu(upsellMenu);

			}
		} else if (menu == soundMenu) {
			// The music label is swapped for its opposite in place; turning music off makes the
			// same runCommand(1) call that run makes on exit.
			if (itemText == texts[9]) {
				musicEnabled = false;
				menu.setLabel(texts[10]);
				
				Engine.runCommand(1);

			} else if (itemText == texts[10]) {
				
				musicEnabled = true;
				menu.setLabel(texts[9]);
				
				Engine.runCommand(3);
				
			} else if (itemText == texts[11]) {  
				
				vibrationEnabled = false;
				menu.setLabel(texts[12]);
		
			} else if (itemText == texts[12]) {
				
				vibrationEnabled = true;
				menu.setLabel(texts[11]);
				
				display.vibrate(250);

			}
		} else if (menu == confirmMenu) {
			if (itemText == texts[19]) {
				stopRunning();
			} else if (itemText == texts[20]) {

				openMenu(mainMenu);
				confirmMenu = null;
			}
		} else if (menu == musicMenu) {
			// The music choice is made by either item pair, then the brand sequence starts.
			if (itemText == texts[19] || itemText == texts[9]) {
				musicEnabled = true;
				buildSoundMenu();
				startBrandImages();
			} else if (itemText == texts[20] || itemText == texts[10]) {
				musicEnabled = false;
				buildSoundMenu();
				startBrandImages();
			}

		} else if (menu.kind == MENU_INPUT) {

			// The entered letters become the default name for the next entry and are saved with
			// the scores.
			lastName = currentMenu.items[0];

			// Inserts the best score kept for this mode by submitScore; the list then shows its
			// rank counted from 1.
			newScoreRank = (byte) insertHighScore(bestScores[selectedDifficulty], lastName, selectedDifficulty);
			openMenu(createListMenu(texts[43 + selectedDifficulty],
					formatScoreList(highScoreNames[selectedDifficulty], highScores[selectedDifficulty],
							newScoreRank + 1), null, mainMenu));
			// With no back and useFirst set, fire on the table goes to mainMenu through linked.
			currentMenu.useFirst = true;
			currentMenu.back = null;

		} else if (menu == pauseMenu) {
			if (itemText == texts[15]) {
				showSpinner();
				releaseMenuImages();
				board.markDirty();
				state = PLAYING;
				hideSpinner();
			} else if (itemText == texts[5]) {

				openMenu(createMessageMenu(texts[5], getText(17), menu, null));
			} else if (itemText == texts[4]) {
				
				openMenu(soundMenu);
				soundMenu.back = pauseMenu;
			} else if (itemText == texts[16]) {
				if (quitMenu == null)
					quitMenu = new DemoMenu(texts[16], new String[] { texts[19], texts[20]}, MENU_CHOICE);
				quitMenu.selected = 1;
				quitMenu.back = pauseMenu;
				openMenu(quitMenu);
			}
		} else if (menu == quitMenu) {
			if (itemText == texts[19]) {
				showSpinner();
				clearGameScreen();
				openMenu(mainMenu);
				Engine.executeCommand(4, 0);
				hideSpinner();
			} else if (itemText == texts[20]) {

				openMenu(pauseMenu);
			}


		} else if (menu == difficultyMenu) {

			showSpinner();
			releaseMenuImages();
			// The menu index is both the mode number and the index into enabledValues.
			startLevel((byte) menu.selected, enabledValues[menu.selected]);
			menu.selected = 0;

		}

		// Handled after the chain above, so it runs whatever menu branch matched first.
		if (menu == upsellMenuAlt) {
			if (itemText == texts[19]) {
				String upsellUrl;
				if ((upsellUrl = getAppProperty2("ms-upSellUrl")) != null) {
					requestQuit(upsellUrl);
					return;
				}
			} else //reopen the upsell message and keep the selection in range
			{
				openMenu(upsellMenu);
				// Keeps the reopened message's selection inside its item range.
				if (currentMenu.selected < 0) {
					currentMenu.selected = 0;
					updateScrollWindow();
					return;
				}
				if (currentMenu.selected >= currentMenu.itemCount()) {
					currentMenu.selected = currentMenu.itemCount() - 1;
					updateScrollWindow();
				}
			}
		}

	}
	
	
	public void requestQuit(String link)
	{
		try {
			Engine.openUrl(0, link);
		} catch (Exception e) {
		}
		stopRunning();
	}

	/**
	 * Wraps the message to 196 pixels with the small font, since wrapText measures with the font
	 * passed in; the title is added as the first lines except on the game result screen.
	 */
	public static DemoMenu createMessageMenu(String title, String message, DemoMenu back, DemoMenu linked)
	{
		if (fontSize != SMALL_FONT)
			setFontSize(SMALL_FONT);  
		DemoMenu ret = new DemoMenu(title, wrapText(((title != null && !title.equals(texts[53])) ? (title + "\n\n") : "") + message, 196, font), MENU_MESSAGE);
		ret.back = back;
		ret.linked = linked;
		return ret;
	}

	/**
	 * Same as createMessageMenu but builds a two row score list with no title lines.
	 */
	private static DemoMenu createListMenu(String title, String message, DemoMenu back, DemoMenu linked)
	{
		if (fontSize != SMALL_FONT)
			setFontSize(SMALL_FONT);   
		DemoMenu ret = new DemoMenu(title, wrapText(message, 196, font), MENU_SCORES);
		ret.back = back;
		ret.linked = linked;
		return ret;
	}
	
	/**
	 * The single item is the editable name string, one letter per slot.
	 */
	private static DemoMenu createNameEntryMenu(String title, String message, DemoMenu back, DemoMenu linked)
	{
		setFontSize(SMALL_FONT);
		
		DemoMenu ret = new DemoMenu(title, new String[]{message}, MENU_INPUT);
		ret.back = back;
		ret.linked = linked;
		return ret;
	}
	
	
	
	
	private void updateSpinnerTimer() {
		
		// Changes happen when the timer steps from 1 to 0, and the ends of each phase set it back
		// to 1 so the next call picks again.
		spinTimer--;
		
		if (spinTimer == 0) {
			// Phases 0 to 3 grow spinProgress; phase 4 picks a new spinnerTarget from 12 to 36.
			spinPhase = randomInt(5);
			spinProgress = 0;
			if (spinPhase < 2)
			{
				randomInt((128 / spinnerTarget) - 1);
			}
			else if (spinPhase < 4)
			{
				randomInt((128 / spinnerTarget) - 1);
			}
			else {
				spinnerTarget = 12 + randomInt(25);
			}
			
		}
		
		// Phase 4 grows the radius to 36 while spinnerGrowing is set, then shrinks it to the
		// target, then waits for the next pick.
		if (spinPhase == 4)
		{
			
			if (spinnerGrowing)
			{
				if (spinnerRadius < 36)
				{
					
					spinnerRadius++;
					
					if (spinnerRadius >= 36)
					{
						spinnerRadius = 36;
						spinnerGrowing = false;
						
					}
				}
			}
			else {
				
				if (spinnerRadius > spinnerTarget)
				{
                    
					spinnerRadius--;
					
					if (spinnerRadius <= spinnerTarget) {
						spinPhase = -1;
						spinTimer = 1;
						spinnerRadius = spinnerTarget;
						spinnerGrowing = true;
						
					}
				}
				
			}
		}
		
		else if (spinPhase == -1)
		{
		}
		else {
		
			// Progress goes up 2 per call, capped at twice the radius, and the phase ends once it
			// gets there.
			if (spinProgress >= (spinnerRadius << 1))
			{
				spinPhase = -1;
				spinTimer = 1;
				spinProgress = 0;
			}
			if (spinProgress < (spinnerRadius << 1))
			{
				spinProgress += 2;
				if (spinProgress > spinnerRadius << 1)
					spinProgress = spinnerRadius << 1;
			}
			
		}
	}
	
	/**
	 * Fills default tables only when none were loaded from the record store, so saved scores
	 * survive a text reload.
	 */
	private static void initHighScores()
	{
		if (highScores == null) {
			highScores = new int[enabledCount][10];
			highScoreNames = new String[enabledCount][10];
			final int[] def_hi = new int[] {
				10000000,
				8500000,
				7000000,
				5000000,
				4000000,
				2000000,
				1000000,
				800000,
				500000,
				100000
			};
			//default table for every mode: halved scores and default names
			for (int i = 0; i < enabledCount; i++) {
				for (int j = 0; j < 10; j++) {
					// Defaults are half the listed values, so the top entry is 5000000 and the
					// tenth 50000; the names come from texts[24] to texts[33].
					highScores[i][j] = def_hi[j] >> 1;
					highScoreNames[i][j] = texts[24 + j];
				}
			}
			
		}

	}
	/**
	 * A score must beat the tenth entry outright; a tie does not qualify.
	 */
	private static boolean qualifiesForHighScore(int score, int difficulty)
	{
		boolean ret = false;
		if (score > highScores[difficulty][9])
			ret = true;

		return ret;
	}

	/**
	 * Entries below the rank move down one place and the old tenth entry drops off.
	 */
	private int insertHighScore(int score, String name, int difficulty)
	{
		int rank = findScoreRank(score, difficulty);
		for (int j = 9; j > rank; j--) {
			highScores[difficulty][j] = highScores[difficulty][j - 1];
			highScoreNames[difficulty][j] = highScoreNames[difficulty][j - 1];
		}
		
		highScores[difficulty][rank] = score;
		highScoreNames[difficulty][rank] = name;
		
		return rank;
		
	}
	
	/**
	 * Finds the slot just below entries of equal or higher score; with 5000000, 4250000, 3500000
	 * at the top, 4000000 returns 2 and anything above 5000000 returns 0.
	 */
	private static int findScoreRank(int score, int difficulty) {
		
		for (int rank = 9; rank > 0; rank--) {
			if (score > highScores[difficulty][rank] && score <= highScores[difficulty][rank - 1])
				return rank;
		}
		return 0;
	}
	
	/**
	 * Builds one line per entry as "rank. name - score"; a rank of 0 or more adds a heading from
	 * text 42.
	 */
	private static String formatScoreList(String[] names, int[] scores, int newScoreRank)
	{
		String ret = "";
		if (newScoreRank >= 0)
			ret += getFormattedText(42, new String[]{newScoreRank+""}) + "\n\n";

		for (int i = 0; i < scores.length; i++) {
			ret += (i + 1) + ". " + names[i] + " - " + scores[i] + "\n";
		}
		return ret.trim();
	}
	

	/**
	 * Posts each pending entry as the body of an HTTP request and parses the reply into the
	 * summary and table texts for each table index.
	 */
	private void submitPendingScores()
	{
		try {
			
			boolean newHigh = false;
			
			for (int i = 0; i < pendingSubmissions.length; i++) {
				if (pendingSubmissions[i] != null) {
					byte[] data = pendingSubmissions[i];
					
					// A new connection is opened for each entry and closed after its reply is
					// parsed.
					HttpConnection c = (HttpConnection) Connector.open (scoreUrl);
					
					c.setRequestMethod ("POST");
					c.setRequestProperty ("Content-Length", Integer.toString (data.length));
					c.setRequestProperty ("Connection", "close");
					
					OutputStream os;
					
					(os = c.openOutputStream()).write(data);
					os.flush();
					os.close();
					
					DataInputStream dis = c.openDataInputStream();
					
					// Any status other than 200 throws, sending the whole run to the error message
					// below.
					if (c.getResponseCode() != HttpConnection.HTTP_OK)
					{
						if (c != null)
							c.close();
						throw new Exception ();
					}
						
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int read;
					while ((read = dis.read()) != -1)
						baos.write(read);
					
					byte[] msg = baos.toByteArray();
					baos.close();
					dis.close();
					
					InputStream bais = new ByteArrayInputStream(msg);
					DataInputStream scores = new DataInputStream(bais);
					// The reply starts with a long that is skipped, then an int type: 3 carries
					// score tables and -1 an error code and message.
					scores.readLong();
					
					int replyType;
					if ((replyType = scores.readInt()) == 3)//score tables follow
					{
						int newRank = scores.readInt();
						int tableCount = scores.readInt();
						for (int j = 0; j < tableCount; j++) {
							
							scores.readUTF();	//name
							
							int rowCount = scores.readInt();
							// At most ten rows per table are read.
							if (rowCount > 10)
								rowCount = 10;
							
							// Only the table matching the submitted entry gets the new rank
							// heading, and only when the server returns a rank other than -1.
							if (i == j && newRank != -1)
							{
								scoreSummaries[j] = getFormattedText(42, new String[]{newRank+""}) + "\n\n";
								newHigh = true;
							}
							else if (scoreSummaries[j] == null)
								scoreSummaries[j] = "";
							
							scoreDetails[j] = "";
							
							for (int k = 0; k < rowCount; k++) {
								
								String name;
								// Names longer than three characters are shown as "---".
								if ((name = scores.readUTF()).length() > 3)
									name = "---";
								
								scoreDetails[j] += (k + 1) + ". " + name + " " + scores.readUTF() + "\n";
							}
							scoreDetails[j] = scoreDetails[j].trim();
							scoreDetails[j] += "\n";
							
						}
						
						
					} else if (replyType == -1)	//error code
					{
						scores.readInt();
						scores.readUTF();
					}
					
					if (c != null)
						c.close();
				
					// In submit mode 1 a sent entry clears its bit in completedMask.
					if(submitMode == 1) completedMask &= ~(1 << i);

				}
				
			}
			
			// With a new rank somewhere, tables left without a heading get texts[37] instead.
			if (newHigh) {
				for (int i = 0; i < scoreSummaries.length; i++) {
					if (scoreSummaries[i] == null || scoreSummaries[i].length() < 2) {
						scoreSummaries[i] = texts[37] + "\n\n";
					}
				}
			}
			
			// Modes 1 and 2 open the selected mode's table with its heading; back from there leads
			// to highScoreMenu.
			if (!suppressResult && (submitMode == 2 || submitMode == 1)) {
				openMenu(createListMenu(texts[43 + selectedDifficulty],scoreSummaries[selectedDifficulty] + scoreDetails[selectedDifficulty], highScoreMenu, null));
			}
			
		} catch (Exception ex) {
			
			// Any failure, including a bad reply, opens an error message whose fire leads to
			// highScoreMenu.
			if (!suppressResult) {
				
				openMenu(createMessageMenu(texts[22], texts[39], null, highScoreMenu));

			}
		}
		
		if (!suppressResult)
			hideSpinner();
		
		// Both are reset whether the run succeeded or not.
		suppressResult = false;
		
		pendingSubmissions = null;
	}
	
	
	
	/**
	 * targetId packs a pack number in its high 16 bits and a resource index in its low 16 bits;
	 * 0x00020005 reads entry 5 of 2.pak. Returns null on -1 or any read failure.
	 */
	public static byte[] loadResource(int targetId)
	{
		if (targetId == -1) return null;
		
		int resId = targetId & 0xFFFF;
		int pak = (targetId >> 16) & 0xFFFF;
		byte buf[] = null;
		
		try {
			// Pack 0 means a single file named after the index, with its first 4 bytes skipped.
			if (pak == 0)	//loose JAR file
				buf = readFile(resId + ".res", true);
			else {   //pack file
			
				if (loadedPak != pak) openPakFile(pak);
				int pos = pakOffsets[resId];
				int size = pakSizes[resId];
				
				// The stream can only go forward, so reading an earlier entry reopens the pack and
				// skips to the absolute offset.
				if (pakStream == null || pakPosition > pos) {
					
					//reopen the pack to go backwards
					pakStream.close();
					pakStream = null;
					
					pakStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pak + ".pak"));
					
					pakStream.skipBytes(pos);
					
				} else if (pakPosition <= pos) {
					
					pakStream.skip(pos - pakPosition);
				}
				buf = new byte[size];
			
				pakStream.readFully(buf);
				// Keeps the offset in step with the stream so the next read can skip forward
				// relative to it.
				pakPosition = pos + size;
				
				
			}
			
		} catch (Exception ex) {
		}
		
		return buf;
	}
	private static byte[] readResourceFile(String name) {

		return readFile(name, false);
	
	}
	/**
	 * Reads a whole resource from the jar root into memory; a missing resource or any read error
	 * gives null.
	 */
	private static byte[] readFile(String name, boolean skipHeader)
	{


		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			InputStream in = midlet.getClass().getResourceAsStream("/" + name);
			
			// Skips a 4 byte header before the data.
			if (skipHeader) in.skip(4);
			
			int ch = 0;
			while ((ch = in.read()) != -1)
				baos.write(ch);
			in.close();
			return baos.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	
	/**
	 * Gives the packed id of the entry with searchId in the open pack, in the form loadResource
	 * takes, or -1 when no pack is open or none matches.
	 */
	public static int findResourceIndex(int searchId)
	{
		if (loadedPak == -1) return -1;
		int i;
		for (i = 0; i < pakIds.length; i++) {
			if (pakIds[i] == searchId)
				return (loadedPak << 16) | i;
		}
		return -1;
	}
	
	/**
	 * Gives the packed id that MainMidlet.resourceNames lists for name, or -1 when none does.
	 */
	public static int findResourceId(String name)
	{
		for (Enumeration e = MainMidlet.resourceNames.keys(); e.hasMoreElements();) {
			Integer id = (Integer) e.nextElement();
			if (name.equals(MainMidlet.resourceNames.get(id)))
				return id.intValue();
		}
		return -1;
	}

	/**
	 * Clears the table before closing, so loadedPak is -1 even if close throws.
	 */
	public static void closePakFile()
	{
		
		loadedPak = -1;
		pakOffsets = null;
		pakSizes = null;
		pakIds = null;
		try {
			
			if (pakStream != null) {
				pakStream.close();
				pakStream = null;
			}

		} catch (Exception ex) {
		}
	}
	
	/**
	 * The header is a short count followed by an id, offset and size int for each entry.
	 */
	public static void openPakFile(int pak)
	{

		
		if (loadedPak != -1) closePakFile();
		
		loadedPak = pak;
		pakStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pak + ".pak"));
		try {
			short entryCount = pakStream.readShort();
			pakOffsets = new int[entryCount];
			pakSizes = new int[entryCount];
			pakIds = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				pakIds[i] = pakStream.readInt();
				pakOffsets[i] = pakStream.readInt();
				pakSizes[i] = pakStream.readInt();
			}
			// The stream now sits right after the header: 10 entries leave it at 2+10*12=122.
			pakPosition = 2 + entryCount * 12;
		} catch (Exception ex) {
		}
	}
	

	
	/**
	 * Record store ids start at 1, so slot 0 lives in record 1. With no record, the current values
	 * are kept and highScores stays null for initHighScores.
	 */
	private static void loadRecordState(int slot) {
		String r = "TEMPLATE";
		int ver = slot;
		
		try {
			RecordStore db = RecordStore.openRecordStore(r, true);
			if (db.getNumRecords() > slot) {
	
				// The field order must match saveRecordState exactly; bestScores must already have
				// enabledCount entries.
				byte[] data = db.getRecord(slot + 1);
				
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dataIn = new DataInputStream(bais);
				if (ver == 0) {
					//state section
					launchCount = dataIn.readInt();
					vibrationEnabled = dataIn.readBoolean();
					
					completedMask = dataIn.readByte();
					for (int i = 0; i < enabledCount; i++)
						bestScores[i] = dataIn.readInt();
					gameTitle = dataIn.readUTF();
					lastName = dataIn.readUTF();
					extraText = dataIn.readUTF();
					
					// New tables replace any in memory, sized by the current enabledCount.
					highScores = new int[enabledCount][10];
					highScoreNames = new String[enabledCount][10];
					
					for (int i = 0; i < enabledCount; i++)
					{
						for (int j = 0; j < highScores[i].length; j++) {
							highScores[i][j] = dataIn.readInt();
							highScoreNames[i][j] = dataIn.readUTF();
						}
					}
					
				}
				
				dataIn.close();
				bais.close();
			}
			
			db.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Writes the same layout loadRecordState reads; returns false on any exception.
	 */
	public static boolean saveRecordState(int slot) {
		
		String r = "TEMPLATE";
		int ver = slot;
		
		try {
			
			RecordStore db = RecordStore.openRecordStore(r, true);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(out);
			
			if (ver == 0) {
				dataOut.writeInt(launchCount);
				dataOut.writeBoolean(vibrationEnabled);
				dataOut.writeByte(completedMask);
				
				for (int i = 0; i < enabledCount; i++)
					dataOut.writeInt(bestScores[i]);
				dataOut.writeUTF(gameTitle);
				dataOut.writeUTF(lastName);
				dataOut.writeUTF(extraText);
				
				for (int i = 0; i < enabledCount; i++)
				{
					for (int j = 0; j < highScores[i].length; j++)
					{
						dataOut.writeInt(highScores[i][j]);
						dataOut.writeUTF(highScoreNames[i][j]);
						
					}
				}
				
			}
			
			byte[] data = out.toByteArray();
			dataOut.close();
			out.close();
			// A store holding no more than slot records gets a new record, which for slot 0 on an
			// empty store becomes record 1.
			if (db.getNumRecords() <= slot)
				db.addRecord(data, 0, data.length);
			else
				db.setRecord(slot + 1, data, 0, data.length);
			
			db.closeRecordStore();
			
		} catch (Exception ex) {
			return false;
		}
		
		return true;
	}

	
///////////TEXT

	private static void drawShadowedText(Graphics g, String target, int x, int y, int anchor) {
		
		g.setFont(font);
		y += textYOffset;
		// A black copy one pixel down and right, then the white text on top, draws a drop shadow.
		g.setColor(0);
		g.drawString(target, x + 1, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(target, x, y, anchor);
		
	}
	
	/**
	 * The text file holds an int count followed by that many UTF strings; if the count can't be
	 * read the old table stays.
	 */
	private static void loadTexts(String file)
	{
		try {
			DataInputStream dis;
			InputStream rs = instance.getClass().getResourceAsStream(file);
			texts = new String[(dis = new DataInputStream(rs)).readInt()];
			for (int i = 0; i < texts.length; i++)
				texts[i] = dis.readUTF();
			dis.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * An id past the end gives a visible "No text" placeholder instead of throwing.
	 */
	private static String getText(int id) {
		
		if (id < texts.length) {
			return texts[id];
		} else {
			return "No text: " + id;
		}
	}
	
	/**
	 * Each argument replaces the next "%U" in order; "Score %U x%U" with {"10","3"} gives "Score
	 * 10 x3".
	 */
	public static String getFormattedText(int textID, String[] format)
	{
		String str = new String(getText(textID));

		if (format.length == 1)
			str = replaceToken(str, "%U", format[0]);
		else {
			for (int i = 0; i < format.length; i++)
				str = replaceToken(str, "%U", format[i]);
		}
		
		return str;
	}
	

	
	/**
	 * Replaces only the first occurrence; a string without the token comes back as it is.
	 */
	private static String replaceToken(String str, String token, String data)
	{
		String ret = null;
		int pos = 0;
		if ((pos = str.indexOf(token)) != -1)
			ret = str.substring(0, pos) + data + str.substring(pos + token.length());
		else
			ret = str;
		return ret;
	}
	
	public static String[] wrapText(String src, int pixLimit) {
		return wrapText(src, pixLimit, font);
	}

	/**
	 * Greedy wrap: each line takes words while the trimmed text fits in pixLimit, breaks at every
	 * newline, and cuts a single word that is too wide at the longest prefix that fits.
	 */
	public static String[] wrapText(String src, int pixLimit, Font font) {
		
		Vector ls = new Vector();
		int lineStart = 0;
		int len = src.length();
		int lineEnd;
		String currentLine = null;
		
		do {
			
			lineEnd = lineStart;
			//next forced line break
			int newLine = src.indexOf('\n', lineEnd);
			
			do {
				
				int lastLineEnd = lineEnd;
				String prevLine = currentLine;
				// Each step moves to just past the next space, or to a wide character, which may
				// start a line on its own.
				lineEnd = findWrapBreak(src, lineEnd);
				
				// A newline before that point ends the line there instead.
				if (newLine > -1 && newLine < lineEnd) {
					lineEnd = newLine;
				}
				currentLine = src.substring(lineStart, lineEnd).trim();
				
				if (font.stringWidth(currentLine) > pixLimit) {
					// If the first word already overflows, it is cut at the longest prefix that
					// fits; otherwise the line goes back to the last break that fitted.
					if (lastLineEnd == lineStart) {
						
						//If we only have one word, just chop the word
						for (int i = currentLine.length() - 1; i > 0; i--) {
							String part = currentLine.substring(0, i);
							if (font.stringWidth(part) <= pixLimit) {
								lineEnd = lastLineEnd + i;
								currentLine = part;
								break;
							}
						}
						break;
					}
					lineEnd = lastLineEnd;
					currentLine = prevLine;
					break;
				}
				
				// The newline itself is stepped over, so it starts no line of its own.
				if (lineEnd == newLine) {
					++lineEnd; //skips forward one
					break;
				}
			} while (lineEnd < len);
			
			ls.addElement(currentLine);
			lineStart = lineEnd;
		} while (lineEnd < len);
		
		final String[] lines = new String[ls.size()];
		ls.copyInto(lines);
		return lines;
	}
	
		
	
	/**
	 * Returns the next break after pos: just after a wide character at pos, at a later wide
	 * character, or just after the next space, or the end of the text.
	 */
	private static int findWrapBreak(String text, int pos)
	{
		char ch = text.charAt(pos);
		if (isWideChar(ch))
			return pos + 1;
		
		int posAhead = 0;
		// A space found at index 0 makes the search start again one place further on.
		while ((posAhead = text.indexOf(' ', pos)) == 0)
			pos++;
		int nextSpace = posAhead;
		if (posAhead == -1)
			nextSpace = text.length();
		else
			nextSpace = posAhead + 1;
		for (int i = pos + 1; i < nextSpace; i++) {
			if (isWideChar(text.charAt(i))) {
				return i;
			}
		}
		return nextSpace;
	}
	
	private static boolean isWideChar(int c) {
		
		if (
				 (c >= 0x2E80 && c < 0xAC00)				//various and ideographs
							  || (c >= 0xF900 && c < 0xFB00)   //compatibility
							  || (c >= 0xFF00 && c < 0xFFE0)) //full width versions
		return true;
		else
		return false;
	
	}

	
	/**
	 * Reads a property from the descriptor or manifest and trims it; null when the property is
	 * absent.
	 */
	public static String getAppProperty2(String key)
	{
		String prop;
		if ((prop = midlet.getAppProperty(key)) != null) {
			return prop.trim();
		}
		
		return null;
		
		
	}
	
	/**
	 * nextInt() % mod ranges from -(mod-1) to mod-1, so the absolute value gives 0 to mod-1.
	 */
	public static int randomInt(int mod) {
		return Math.abs(random.nextInt() % mod);
	}

	/**
	 * randomInt without the absolute value: -(mod-1) to mod-1.
	 */
	public static int randomSigned(int mod) {
		return random.nextInt() % mod;
	}
	
	public static boolean isKeyDown(int key)
	{
		if ((heldKeys & key) != 0)
			return true;
		return false;
	}
	
	/**
	 * A match clears every pressed bit, not only the one asked for, so later checks in the same
	 * frame see nothing.
	 */
	public static boolean wasPressed(int key)
	{
		// Locks the canvas as keyPressed does, so a press between the test and the clear is kept.
		synchronized (MainMidlet.engine) {
			if ((pressedKeys & key) != 0) {
				pressedKeys = 0;
				return true;
			}
		}
		return false;
	}
	
	public static void clearPressedKeys()
	{
		pressedKeys = 0;
	}
	
	/**
	 * Runs on the system's event thread; the mapped bits go into both masks so a quick tap is
	 * still seen by the next update.
	 */
	public final synchronized void keyPressed(int key)
	{
		try {
		
			key = mapKeyCode(key);
			heldKeys |= key;
			pressedKeys |= key;

		} catch (Exception exc) {
		}
	}
	
	/**
	 * Only the held mask is cleared; a press not yet read stays pending.
	 */
	public final synchronized void keyReleased(int key)
	{
		try {
			
			key = mapKeyCode(key);
			heldKeys &= ~key;
			
		} catch (Exception exc) {
		}
	}
	
	/**
	 * The dismiss command returns the display to this canvas and drops the pending pause request.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (c == dismissCommand)
		{
			dismissCommand = null;
			GameScreen.display.setCurrent(this);
			pauseRequested = false;
		}
	}
	
	/**
	 * serviceRepaints blocks until the paint is done, so the screen is current when this returns.
	 */
	private static void repaintScreen() {
		

		instance.repaint();
		instance.serviceRepaints();
	}
	
	private void handlePause() {
		pauseRequested = false;
		// The spinner screen is not paused.
		if (state == SPINNER_MODE)
			return;
		
		clearPressedKeys();
		if (state != PAUSE_MODE) {
			
			Engine.runCommand(1);
			
			// The pause screen draws from texts, so before they load only the sound call and
			// repaint happen.
			if (texts != null) {
				
				previousState = state;
				state = PAUSE_MODE;
				if (fontSize != MEDIUM_FONT)
					setFontSize(MEDIUM_FONT);
			}
			repaintScreen();
			
		}
	}
	
	private static void stopRunning()
	{
		running = false;
	}

	/**
	 * Starts the demo's play time of the given number of seconds.
	 */
	public static void setTimer(int seconds)
	{
		demoTimeLeft = seconds * 1000;
	}

	public static boolean timerExpired()
	{
		return demoTimeLeft <= 0;
	}
	
	
	/**
	 * Nothing changes when the size is already set, so lineSpacing is only updated on a real
	 * change.
	 */
	public static void setFontSize(int kind) {
		if (kind == fontSize)
			return;
		
		fontSize = kind;
		
		switch (fontSize) {
			
		case MEDIUM_FONT:
			
			font = mediumFont;
			fontHeight = mediumFont.getHeight();
			textYOffset = 0;
			break;
			
		case SMALL_FONT:
			
			font = smallFont;
			fontHeight = smallFont.getHeight();
			textYOffset = 0;
			
			break;
			
		default:
			break;
		}

		lineSpacing = fontHeight;
		
	}
	
	/**
	 * SCORE_TAG is replaced by the live currentScore at draw time; when the tag ends the line, the
	 * line becomes just the score.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		int pos = 0;
		
		//Allow substitute PS for actual score
		if ((pos = text.indexOf(SCORE_TAG)) != -1)
		{
			if (pos + SCORE_TAG.length() >= text.length())
				text = currentScore + "";
				
			else
				text = text.substring(0, pos) + currentScore + text.substring(pos + SCORE_TAG.length(), text.length());
		}
		
		drawShadowedText(g, text, x, y, anchor);
		
	}
	public static int textWidth(String text) {

		return font.stringWidth(text);

	}
}
