/*
 * Runs the game's main menu. init loads shared images and the looping MIDI player into GameData,
 * shows the canvas and lets paint measure the screen. run then repaints about every 70 ms,
 * toggling an arrow offset, until an exit or a game start is chosen. keyPressed moves the
 * highlighted item, changes the volume, opens sub-screens and pages through them. paint picks one
 * view in a fixed priority: loading, size capture, error text, credits, keys, highscores, info,
 * then splash and menu. Selection, screen size and volume live in static fields shared with the
 * rest of the program.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MenuCanvas extends GameCanvas implements Runnable {
	/**
	 * Highlighted menu index, 0 to 7. It is static, so it survives a new canvas.
	 */
	public static int screen = 0;
	/**
	 * Stays -1 while the menu runs. It becomes 1 for a new game or 2 for continue, which ends
	 * run's loop and makes paint show the loading text.
	 */
	public int pendingScreen = -1;
	/**
	 * While true, paint only records the clip size as the screen size and centre.
	 */
	public boolean firstPaint = true;
	public int menuCount = 8; // New Game, Continue, Music, Keys, Highscores, Credits, Help, Exit
	public boolean showCredits = false, showKeys = false, showHighscores = false, showInfo = false;
	public boolean exitRequested = false;
	public long startTime;
	public static int centerX, centerY;
	public static int margin = 9;
	public static Image splashImage, helpImage;
	public boolean splashBLoaded = false;
	public String menuItems[]={"NEW GAME","CONTINUE","MUSIC VOL","KEYS","HIGHSCORES","INFO","HELP","EXIT"};
	/**
	 * Vertical pitch between menu rows in pixels, chosen from the screen height in init.
	 */
	public byte menuSpacing;
	public int infoPage;
	public int creditsPage,anim=0;
	public long startBlink=0;
	/**
	 * Stays false until paint has drawn the menu, and until then keyPressed discards input.
	 */
	public boolean ready=false;
	/**
	 * Lets drawHighscores draw once per opening; later paints on that screen draw nothing.
	 */
	public boolean highscoresPending;
	public long lastFrameTime=0;
	/**
	 * Target frame period in milliseconds used by frameDelay.
	 */
	private static final long FRAME_DELAY = 70;

	public MenuCanvas() {
		super(false); // key events are not suppressed
	}

	public final void init(MyMidlet mid) {
		// initialize data
		Display display = Display.getDisplay(mid);
		try {
			GameData.arrowRight= Image.createImage("/data/arrow_r.png");
			GameData.arrowLeft = Image.createImage("/data/arrow_l.png");
			GameData.fontImage = Image.createImage("/data/font.png");
			helpImage = Image.createImage("/data/helpimg1.png");
			splashImage = Image.createImage("/data/splash.png");
			Thread.sleep(400);
			if (GameData.music == null){
				GameData.music = Manager.createPlayer(this.getClass().
				getResourceAsStream("/data/music.mid"), "audio/midi");
				GameData.music.realize();
				// A loop count of -1 repeats the music indefinitely.
				GameData.music.setLoopCount(-1);
				GameData.volumeControl = (VolumeControl)GameData.music.getControl("VolumeControl");
				// The volume is kept in 0..100 in steps of 2 here and in keyPressed.
				GameData.volumeControl.setLevel(GameData.musicVolume); // set by user in options
			}
		} catch (Exception e) { e.printStackTrace(); }
		System.gc();

		setFullScreenMode(true);
		display.setCurrent(this);
		// On the first call, ten repaint and serviceRepaints passes, 50 ms apart, run paint with
		// firstPaint true so it stores the screen size. Later calls recompute the centre from the
		// stored size instead.
		if(firstPaint){
			for (int l = 0; l < 10; l++) {
				try {Thread.sleep(50);} catch (InterruptedException ie) {}
				repaint();
				serviceRepaints();
		    }
			firstPaint = false;
		}else{
			centerX = GameData.screenWidth / 2;
			centerY = GameData.screenHeight / 2;
		}
		// Row spacing by screen height: 128 px or less gives 13, 160 gives 14, 200 gives 16, and
		// 300 or more gives 20.
		if(GameData.screenHeight<=128) menuSpacing = 13;
		else if((GameData.screenHeight>128)&&(GameData.screenHeight<176)) menuSpacing = 14;
		else if((GameData.screenHeight>=176)&&(GameData.screenHeight<300)) menuSpacing = 16;
		else if(GameData.screenHeight>=300) menuSpacing = 20;
		try {Thread.sleep(500);} catch (Exception e) {}
		// On later calls startTime keeps its value, zero for a fresh canvas, so paint's
		// five-second splash wait has already passed.
		if(MyMidlet.firstime)startTime = System.currentTimeMillis();
		MyMidlet.firstime = false;
		// With a saved game, the highlight starts on Continue.
		if(GameData.hasSavedGame) screen = 1;
		System.gc();
	}
	
	public final void keyPressed(int keyCode) {
		// Before the menu is drawn, every press is treated as code 0.
		if(!ready)keyCode = 0;
		// Any key closes the keys or highscores screen, and that press is then consumed.
		if (showKeys||showHighscores) {
			showKeys=showHighscores=false;
			keyCode = 0;
		}
		if((keyCode==GameData.keyUp)||(keyCode==GameData.keyNavUp)) {
			if(!(showInfo||showCredits)){
				// Moving up from 0 wraps to 7. Without a saved game, Continue is stepped over, so
				// moving up from 2 lands on 0.
				screen--;
				if (screen < 0) screen = menuCount - 1;
				if(screen==1&&!GameData.hasSavedGame)screen--;
			}
		}else if((keyCode == GameData.keyDown)||(keyCode == GameData.keyNavDown)) {
			if(!(showInfo||showCredits)){
				// Moving down from 7 wraps to 0. Without a saved game, moving down from 0 skips 1
				// and lands on 2.
				screen = (screen + 1) % menuCount;
				if(screen==1&&!GameData.hasSavedGame)screen++;
			}
		}else if((keyCode == GameData.keyLeft )||(keyCode==GameData.keyNavLeft)) {
			// Info pages run 0 to 2 and credits pages run 0 to 3. On the menu, left and right
			// change the volume only while MUSIC VOL is highlighted.
			if (showInfo) { if(infoPage>0)infoPage--; }
			else if (showCredits) { if(creditsPage>0)creditsPage--; }
			else if(screen==2&&GameData.musicVolume>=2){
				GameData.musicVolume-=2;
				GameData.volumeControl.setLevel(GameData.musicVolume);
			}
		}else if((keyCode ==GameData.keyRight )||(keyCode==GameData.keyNavRight)){
			if (showInfo) { if(infoPage<2)infoPage++; }
			else if (showCredits) { if(creditsPage<3)creditsPage++; }
			else if(screen==2&&GameData.musicVolume<=98){
				GameData.musicVolume+=2;
				GameData.volumeControl.setLevel(GameData.musicVolume);
			}
		}else if((keyCode==GameData.keyFire)||(keyCode==GameData.keyNavFire)){
			// Fire on MUSIC VOL (index 2) does nothing.
			switch (screen) {
				case 0:
					pendingScreen = 1;
					// Starting a new game marks a save as present, so Continue becomes selectable
					// on later visits.
					GameData.hasSavedGame = true;
					repaint();
					break;
				case 1:
					pendingScreen = 2;
					repaint();
					break;
				case 3: // show keys
					showKeys = true;
					break;
				case 4: // show highscores
					showHighscores = true;
					highscoresPending = true;
					break;
				case 5: // show credits
					// Fire toggles the credits screen, and the page resets to 0 either way.
					if (showCredits) showCredits = false;
					else showCredits = true;
					creditsPage=0;
					break;
				case 6: // show help
					if (showInfo) showInfo = false;
					else showInfo = true;
					infoPage=0;
					break;
				case 7:
					exitRequested = true;
					break;
		      }
		}
	}
	/**
	 * Draws the background, the centred splash and the current credits page. Arrows appear only on
	 * sides where another page exists.
	 */
	private void drawCredits(Graphics g){
		g.setColor(5134474);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		if(splashImage != null)
			g.drawImage(splashImage, centerX - splashImage.getWidth() / 2,
					centerY - splashImage.getHeight() / 2, 0);
		switch(creditsPage){
			case 0:
				GameData.drawText("A game",g,centerX,centerY-40,2);
				GameData.drawText("by",g,centerX,centerY-20,2);
				GameData.drawText("JANE",g,centerX,centerY+10,2);
				GameData.drawText("DOE",g,centerX,centerY+30,2);
				break;
			case 1:
				GameData.drawText("Playtesting:",g,centerX,centerY-60,2);
				GameData.drawText("Alice",g,centerX,centerY-30,2);
				GameData.drawText("Example-Smith,",g,centerX,centerY-15,2);
				GameData.drawText("Bob Sample,",g,centerX,centerY+10,2);
				GameData.drawText("Carol Tester,",g,centerX,centerY+35,2);
				break;
			case 2:
				GameData.drawText("Playtesting:",g,centerX,centerY-60,2);
				GameData.drawText("Dave Player ",g,centerX,centerY-30,2);
				GameData.drawText("Erin Demo",g,centerX,centerY-5,2);
				GameData.drawText("Frank Trial",g,centerX,centerY+20,2);
				break;
			case 3:
				GameData.drawText("Special Thanks",g,centerX,centerY-70,2);
				GameData.drawText("to",g,centerX,centerY-55,2);
				GameData.drawText("Grace Helper",g,centerX,centerY-30,2);
				GameData.drawText("Jones",g,centerX,centerY-15,2);
				GameData.drawText("and",g,centerX,centerY+5,2);
				GameData.drawText("Henry Doe",g,centerX,centerY+25,2);
				break;
		}
		// anim is 0 or 1, so each arrow shifts one pixel outward to blink.
		if (creditsPage>0) if(GameData.arrowLeft != null)
			g.drawImage(GameData.arrowLeft, 10-anim, GameData.screenHeight-20, 0);
        if (creditsPage<3) if(GameData.arrowRight != null)
        	g.drawImage(GameData.arrowRight, GameData.screenWidth-20+anim, GameData.screenHeight-20, 0);		
	}
	private void drawInfo(Graphics g){
		g.setColor(5134474);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		if(splashImage != null)
			g.drawImage(splashImage, centerX - splashImage.getWidth() / 2,
					centerY - splashImage.getHeight() / 2, 0);
		switch(infoPage){
			case 0:
				GameData.drawText("Catch all",g,centerX,centerY-60,2);
				GameData.drawText("treeppets",g,centerX,centerY-40,2);
				GameData.drawText("before they eat",g,centerX,centerY-20,2);
				GameData.drawText("too many pearls",g,centerX,centerY,2);
				// The help image is placed 22 px left of centre, below the text.
				g.drawImage(helpImage, centerX-22, centerY+20, 0);
				break;
			case 1:
				GameData.drawText("Avoid your enemies",g,centerX,centerY-60,2);
				GameData.drawText("and collect the",g,centerX,centerY-40,2);
				GameData.drawText("coins needed to",g,centerX,centerY-20,2);
				GameData.drawText("purchase useful",g,centerX,centerY,2);
				GameData.drawText("gadgets in the",g,centerX,centerY+20,2);
				GameData.drawText("shop",g,centerX,centerY+40,2);
				break;
			case 2:
				GameData.drawText("In order to",g,centerX,centerY-80,2);
				GameData.drawText("complete the game",g,centerX,centerY-65,2);
				GameData.drawText("you will need to",g,centerX,centerY-50,2);
				GameData.drawText("capture all the",g,centerX,centerY-35,2);
				GameData.drawText("treeppets in the",g,centerX,centerY-20,2);
				GameData.drawText("three gardens.",g,centerX,centerY-5,2);
				GameData.drawText("Each garden",g,centerX,centerY+10,2);
				GameData.drawText("is subdivided",g,centerX,centerY+25,2);
				GameData.drawText("into four",g,centerX,centerY+40,2);
				GameData.drawText("sections.",g,centerX,centerY+55,2);
				GameData.drawText("GOOD LUCK!",g,centerX,centerY+80,2);
				break;
		}
		if (infoPage>0) if(GameData.arrowLeft != null)
			g.drawImage(GameData.arrowLeft, 10-anim, GameData.screenHeight-20, 0);
        if (infoPage<2) if(GameData.arrowRight != null)
        	g.drawImage(GameData.arrowRight, GameData.screenWidth-20+anim, GameData.screenHeight-20, 0);		
	}
	private void drawHighscores(Graphics g){
		// Draws only once per opening, since the flag is cleared at the end.
		if (highscoresPending) {
			g.setColor(5134474);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			if(splashImage != null)
				g.drawImage(splashImage, centerX - splashImage.getWidth() / 2,
						centerY - splashImage.getHeight() / 2, 0);
			GameData.drawText("HIGHSCORES", g, centerX, 1, 2);
			for (int i = 0; i < GameData.highScores.length; i++) {
				// Row i is drawn at y = 10 + (i+1)*15 + 1, so entry 0 sits at 26 and entry 1 at
				// 41.
				GameData.drawText(GameData.highScores[i][0] + " - " + GameData.highScores[i][1], g, 7, 10 + (i + 1) * 15 + 1, 0);
			}
			highscoresPending = false;
		}
	}
	private static void drawKeys(Graphics g){
		g.setColor(5134474);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		if(splashImage != null)
			g.drawImage(splashImage, centerX - splashImage.getWidth() / 2,
					centerY - splashImage.getHeight() / 2, 0);
		// The title is shifted left of centre by twice the margin, 18 px.
		GameData.drawText("Keys",g,centerX-(margin*2),2,0);
		GameData.drawText("1,3 = long jump",g,centerX-80,28,0);
		GameData.drawText("2,4,6,8 = moves",g,centerX-80,48,0);
		GameData.drawText("5 = suck",g,centerX-80,68,0);
		GameData.drawText("9 = special",g,centerX-80,88,0);
		GameData.drawText("    weapons",g,centerX-80,103,0);
		GameData.drawText("* = Menu  ",g,centerX-80,126,0);
		GameData.drawText("# = Pause ",g,centerX-80,146,0);
	}

	public final void paint(Graphics g) {
		if (pendingScreen == 1 || pendingScreen == 2) {
			g.setColor(113, 127, 199);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameData.drawText("Loading...", g, GameData.screenWidth/2, GameData.screenHeight/2, 2);
		} else if(firstPaint) {
			// The clip size during the first paints becomes the screen size for all later drawing.
			GameData.screenWidth = g.getClipWidth();
			GameData.screenHeight = g.getClipHeight();
			centerX = GameData.screenWidth / 2;
			centerY = GameData.screenHeight / 2;
		}else if(GameData.errorText!=""){
			// error text, wrapped every 28 characters
			g.setColor(100, 100, 100);
			int line=GameData.errorText.length();
			// Full 28-character chunks come first, 14 px apart, then the remainder. A 60-character
			// text gives two full rows and 4 characters at y=28.
			for (int i = 0; i < line/28; i++) {
				g.drawString(GameData.errorText.substring(i*28, (i*28)+28), 1,i*14, 0);
			}
			g.drawString(GameData.errorText.substring((line/28)*28), 1,(line/28)*14, 0);
        }else if (showCredits) {
			drawCredits(g);
        }else if (showKeys) {
			drawKeys(g);
		} else if (showHighscores) {
			drawHighscores(g);		
		} else if (showInfo) {
			drawInfo(g);
		} else {
			// The first splash uses a different background colour from the second one.
			if(!splashBLoaded)
				g.setColor(0x717fc7);
			else
				g.setColor(5134474);
			
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			if(splashImage != null)
				g.drawImage(splashImage, centerX - splashImage.getWidth() / 2,
						centerY - splashImage.getHeight() / 2, 0);

			// After five seconds from startTime, the first splash is released before splash_b is
			// loaded, and the swap happens once. The menu is drawn only from then on.
			if((System.currentTimeMillis()-5000)>startTime){
				if(!splashBLoaded){
					splashImage = null;
					System.gc();
					try {
						splashImage = Image.createImage("/data/splash_b.png");
					} catch (Exception e) { e.printStackTrace();}
					splashBLoaded = true;
				}
				try{
		        	// Row y is centerY-50 + i*menuSpacing, so with spacing 16 item 3 sits at
		        	// centerY-2. Index 2 is drawn separately with the volume appended.
		        	for (int i = 0; i < menuCount; i++) {
		        		if(i!=2)GameData.drawText(menuItems[i], g, centerX, (centerY -50) + i * menuSpacing, 2);
					}
					GameData.drawText(menuItems[2]+" "+GameData.musicVolume, g, centerX, (centerY -50) + 2 * menuSpacing, 2);
		            // The arrow sits 72 px left of centre on the highlighted row.
		            if(GameData.arrowRight!=null) g.drawImage(GameData.arrowRight, centerX-72+anim, (centerY -50) + screen * menuSpacing, 0);
				}catch (Exception e) { e.printStackTrace();}
				// Key input is accepted only from here on.
				ready=true;
			}
		}
	}
	/**
	 * Returns the time left until 70 ms after lastFrameTime, with a minimum of 1. An elapsed 30 ms
	 * gives 40.
	 */
	private long frameDelay() {
		long elapsed = System.currentTimeMillis() - lastFrameTime;
		return (elapsed < FRAME_DELAY) ? FRAME_DELAY - elapsed : 1;
	}
	
	public final void run() {
		// Starts the music only if it is not already playing. A failure is appended to errorText
		// so paint shows it.
		try{if (GameData.music != null){
			if (GameData.music.getState() != Player.STARTED) GameData.music.start();
		}}catch(Exception e){
			GameData.errorText = GameData.errorText + "MenuCanvas run(): start music";
			e.printStackTrace();
		}
		// Runs until EXIT is chosen or a game start sets pendingScreen.
		while(!(exitRequested||(pendingScreen!=-1))){
			try { Thread.sleep(frameDelay());} catch(InterruptedException ie) {}
				// toggle the arrow offset for the blinking effect
				if((startBlink-System.currentTimeMillis())<-90){
					startBlink=System.currentTimeMillis();
					anim=(anim+1)%2;
				}
				repaint();serviceRepaints();
		}
		try { Thread.sleep(300); //wait before exiting cleanly
		} catch(Exception e) {}
		try{
			// At volume 0 the player is closed and both shared references are cleared. Otherwise
			// the music is left as it is.
			if (GameData.musicVolume==0&&GameData.music != null){
				GameData.music.close();
				GameData.music = null; GameData.volumeControl=null;
	        }
		}catch(Exception e){}
		// Drops the static images so they can be collected.
		splashImage = null;
		helpImage = null;
		System.gc();
	}
}
