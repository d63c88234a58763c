/*
 * Holds the game's shared static state: level size and tile grid, images and music handles, shop
 * tables, Enemy animation sequences, score and save fields, the high-score table, per-level count
 * tables and key codes. prices, itemDescriptions, itemImageNames and itemOwned are parallel arrays
 * of twelve entries each, indexed by item number. drawText renders strings from a bitmap font
 * image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class GameData {

	// Levels
	public static int tileWidth, tileHeight, screenWidth, screenHeight;
	public static int levelColumns = 0;
	public static int levelRows = 0;

	public static Image arrowRight, arrowLeft, fontImage;

	public static Player music = null;
	public static VolumeControl volumeControl;

	// Shop
	public static final int prices[] = {80, 150, 200, 300, 100, 210, 340, 380, 200, 300, 340, 380};

	public static final String itemDescriptions[][] = {
		{" ", "Antispikes", "potion"},							// 0
		{" ", "Super-jump", "springs"},							// 1
		{" ", "Fast glue", "(key 9)"},							// 2
		{"Long-range", "sucker", "(3 meters)"},					// 3
		{" ", "Antislide", "nails"},							// 4
		{"Impermeable", "cap.", "Anti-clouds"},					// 5
		{" ", "Superspeed", "boots"},							// 6
		{"Snow balls.", "Freeze the", "treeppets!", "(key 9)"},// 7
		{"Soporific", "potion. Put", "it on pearls", "(key 9)"},// 8
		{" ", "Ninja dress", "(disguise)"},						// 9
		{"Super-range", "sucker", "(5 meters)"},				// 10
		{" ", "Heat-sensor", "glasses"}							// 11
	};

	public static final String itemImageNames[] = {
		"potion_spike.png",
		"springs.png",
		"glue.png",
		"sucker.png",
		"nails.png",
		"cap.png",
		"boots.png",
		"snowBalls.png",
		"potion.png",
		"ninja_dress.png",
		"sucker2.png",
		"glasses.png"};

	public static int currentLevel = 1;
	public static int currentStage = 1;

	public static int score = 0;
	public static int currentScore = 0;

	public static int maxLives = 3;
	public static int musicVolume = 2;

	/**
	 * Indexed as [column][row]; Enemy treats 1 as solid and reads special values such as 3, 6 and
	 * 31.
	 */
	public static int[][] levelTiles;

	/**
	 * Entries are frame indexes into the Enemy image; deathFrames repeats its last frame so the
	 * capture animation lingers before Enemy marks itself dead.
	 */
	public static final int walkFrames[] = {0, 1, 2, 1};		// walking
	public static final int attackFrames[] = {5, 6};			// alerted
	public static final int dropFrames[] = {3, 4, 4};
	public static final int itemFrames[] = {13};				// picking up an item
	public static final int alertFrames[] = {11, 12};
	public static final int hurtFrames[] = {14};
	public static final int deathFrames[] = {8, 9, 10, 10, 10};	// captured
	public static final int jumpFrames[] = {7};					// jumping
	public static final int trapFrames[] = {11, 12};			// stuck / waiting
	public static final int trappedFrames[] = {11};				// frozen solid
	public static final int monsterFrames[] = {0, 1, 2, 1};
	public static final int monster2Frames[] = {0, 1, 2};
	public static final int monster3Frames[] = {0, 1, 2, 1};
	
	public static boolean itemOwned[] = new boolean[12];

	public static int gridSize = 8;
	/**
	 * Eight rows; MyMidlet keeps a name in column 0 and the score as decimal text in column 1.
	 */
	public static String highScores[][] = new String[gridSize][gridSize];

	public static String errorText = "";
	public static boolean hasSavedGame = false;

	public static final byte ghostCounts[][] = {
		{0, 0, 1, 1},
		{0, 1, 1, 1},
		{0, 1, 1, 3}
	};

	public static final byte platformCounts[][] = {
		{0, 2, 2, 0},
		{3, 0, 2, 2},
		{1, 2, 0, 3}
	};

	public static final byte enemyCounts[][] = {
		{4, 4, 5, 5},
		{4, 4, 4, 4},
		{4, 4, 4, 4}
	};

	// alignment 2 centres the text on x
	public static void drawText(String text, Graphics graphics, int x, int y, int alignment) {
		if (alignment == 2) {
			// A 5-character string starts 2 * 9 + 4 = 22 pixels left of x, about half its 45-pixel
			// width.
			x -= (text.length() / 2) * 9;

			if (text.length() % 2 != 0) {
				x -= 4;
			}
		}

		for (int i = 0; i < text.length(); i++) {
			charCode = text.charAt(i) - 32;

			glyphX = charCode % 16;
			glyphX = glyphX * 12;

			glyphY = charCode / 16;
			glyphY = glyphY * 14;

			graphics.drawRegion(fontImage, glyphX, glyphY, 12, 14, 0, x + 9 * i, y, 0);
		}
	}

	/**
	 * Scratch values reused by every drawText call.
	 */
	public static int glyphX, glyphY, charCode;

	// Controls
	public static byte keyUp = Canvas.KEY_NUM2;
	public static byte keyLeft = Canvas.KEY_NUM4;
	public static byte keyRight = Canvas.KEY_NUM6;
	public static byte keyDown = Canvas.KEY_NUM8;
	public static byte keyFire = Canvas.KEY_NUM5;
	
	public static int keyNavUp = -1;
	
	public static byte keyNavLeft = -3;
	public static byte keyNavRight = -4;
	public static byte keyNavDown = -2;
	public static byte keyNavFire = -5;
}
