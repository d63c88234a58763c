/*
 * Builds and runs one level on top of a LayerManager. initLevel loads the tile map, scans its
 * cells to place the player start, tree enemies, flying enemies and moving platforms, and then
 * appends them as layers. Each frame, updateFrame animates two tiles, eases the camera toward the
 * player, updates the player and the other objects, and returns a state code. reset removes those
 * layers and drops the object arrays so that initLevel can build the next level. loadPlayer must
 * run before initLevel, because the cell scan writes the player's start position.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class LevelLayerManager extends LayerManager {

	public int screenWidth, screenHeight;
	public static int cameraX = 0, cameraLagX;
	public static int minCameraX = 0, minCameraY = -400, maxCameraX, maxCameraY = 500, cameraY = 0, cameraYError;
	public static boolean trapsActive = true;
	public int state;
	public static int firstAnimatedTile, secondAnimatedTile;
	
	public Player2 player;
	public static TiledLayer tileLayer;
	public static Enemy2[] ghost;
	public static Enemy[] enemy;
	public static MovingPlatform[] movingPlatform;
	public Image spriteImage, tempImage;
	public static int treeCount, resetCounter = 0, markerCount, pendingCount, spareCount;
	
	public static int frame; // animation frame counter
	
	/**
	 * Frame sequence for the first animated tile; frame % 8 picks an entry, so each tile index
	 * shows for two frames.
	 */
	public final int[] column = { 18, 18, 19, 19, 20, 20, 21, 21 };

	public LevelLayerManager() {
		super();
		state = 2;
	}

	public final void loadPlayer() throws Exception {
		Image img = Image.createImage("/data/Tbuster.png");
		player = new Player2(img, 25, 40);
		System.gc();
	}

	private void loadLevel() throws Exception {
		Level lvl = new Level();
		lvl.loadLevel();
		GameData.levelTiles = lvl.cells;
		tileLayer = lvl.tileLayer;
		GameData.tileWidth = lvl.tileWidth;
		GameData.tileHeight = lvl.tileHeight;
		GameData.levelRows = lvl.rows;
		GameData.levelColumns = lvl.columns;
		// The first animated tile starts on tile 21; level 3 gets no second animated tile, so its
		// code-5 cells keep their static tile.
		firstAnimatedTile = tileLayer.createAnimatedTile(21);
		if(GameData.currentLevel!=3)
			secondAnimatedTile = tileLayer.createAnimatedTile(23);

		// initLevel recomputes these limits and offsets after the scan, with a vertical offset of
		// 8 in place of 20.
		maxCameraY = GameData.levelRows * GameData.tileHeight - GameData.screenHeight + 20;
		maxCameraX = GameData.levelColumns * GameData.tileWidth - GameData.screenWidth;
		screenHeight = GameData.screenHeight / 2 - 20 - 20;
		screenWidth = GameData.screenWidth / 2;

		lvl = null;
		System.gc();
	}

	private void createLevelObjects() throws Exception {
		int ghostIndex = 0;
		int platformIndex = 0;
		int enemyIndex = 0;

		// Each array is sized from the GameData counts for this level and stage, so the map must
		// not hold more matching cells than that count or the index runs past the array.
		ghost = new Enemy2[GameData.ghostCounts[GameData.currentLevel - 1][GameData.currentStage - 1]];
		movingPlatform = new MovingPlatform[GameData.platformCounts[GameData.currentLevel - 1][GameData.currentStage
				- 1]];
		enemy = new Enemy[GameData.enemyCounts[GameData.currentLevel - 1][GameData.currentStage - 1]];

		if (GameData.currentLevel == 1)
			GameScreen.weaponIcon = Image.createImage("/data/glue_icon.png");
		else if (GameData.currentLevel == 2)
			GameScreen.weaponIcon = Image.createImage("/data/snowBall.png");
		else if (GameData.currentLevel == 3)
			GameScreen.weaponIcon = Image.createImage("/data/potion_icon.png");

		int index = 0;
		for (int r = 0; r < GameData.levelRows; r++) {
			for (int c = 0; c < GameData.levelColumns; c++) {
				// Tree and platform codes are cleared from levelTiles once their objects exist;
				// the other codes stay in the map.
				switch (index = GameData.levelTiles[c][r]) {
				case 20:
					player.mInitPx = c * GameData.tileWidth;
					player.mInitPy = r * GameData.tileHeight;
					// The camera starts centred on the player start, shifted 15 pixels by facing
					// direction; only the vertical value is clamped here, and updateCamera clamps
					// the horizontal one.
					cameraX = player.mInitPx - screenWidth + 15 * Player2.direction;
					cameraY = player.mInitPy - (screenHeight);
					if (cameraY > maxCameraY)
						cameraY = maxCameraY;
					else if (cameraY < minCameraY)
						cameraY = minCameraY;
					this.setViewWindow(cameraX, cameraY, GameData.screenWidth, GameData.screenHeight);
					break;

				case 27:
				case 28:
				case 29:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					// Codes 21 to 29 choose one of three images per level: code 25 gives 1 + 4 % 3
					// = 2, so the file ending in _2. Each tree counts toward treeCount, which ends
					// the level when it returns to zero.
					tempImage = Image.createImage("/data/treeppet" + GameData.currentLevel + "_"
							+ (1 + (index - 21) % 3) + ".png");

					enemy[enemyIndex] = new Enemy(tempImage, index, c, r);
					GameData.levelTiles[c][r] = 0;
					enemyIndex++;
					treeCount++;
					tempImage = null;
					break;

				case 3:
					// initLevel turns this count into pendingCount as two thirds of it, for
					// example 9 markers give 6.
					markerCount++;
					break;

				case 4:
					tileLayer.setCell(c, r, firstAnimatedTile);
					break;

				case 5:
					if(GameData.currentLevel!=3)
						tileLayer.setCell(c, r, secondAnimatedTile);
					break;

				case 8:
					spriteImage = Image.createImage("/data/cloud.png");
					ghost[ghostIndex] = new Enemy2(player, spriteImage, index, 60, 60, c, r);
					ghostIndex++;
					spriteImage = null;
					break;

				case 9:
					spriteImage = Image.createImage("/data/flying_elf.png");
					ghost[ghostIndex] = new Enemy2(player, spriteImage, index, 50, 30, c, r);
					ghostIndex++;
					spriteImage = null;
					break;
					
				case 35:
					spriteImage = Image.createImage("/data/dragon.png");
					ghost[ghostIndex] = new Enemy2(player, spriteImage, index, 70, 26, c, r);
					ghostIndex++;
					spriteImage = null;
					break;

				case 11:
				case 12:
				case 13:
				case 14:
					movingPlatform[platformIndex] = new MovingPlatform(player, index, c, r);
					GameData.levelTiles[c][r] = 0;
					tileLayer.setCell(c, r, 0);
					platformIndex++;
					break;
				}
			}
		}
	}

	/**
	 * LayerManager draws the earliest appended layer on top, so the snowball is drawn in front and
	 * the tile layer behind everything.
	 */
	private void appendLayers() {
		if (Player2.snowball != null)
			this.append(Player2.snowball);
		for (int i = 0; i < ghost.length; i++) {
			this.append(ghost[i]);
		}
		for (int i = 0; i < enemy.length; i++)
			this.append(enemy[i]);
		
		for (int i = 0; i < movingPlatform.length; i++) {
			this.append(movingPlatform[i]);
		}
		this.append(player);
		this.append(tileLayer);
	}
	
	public final int updateFrame() {
		// The counter wraps at 1000. On level 1 the second tile alternates 23 and 24 every two
		// frames; on level 2, frames up to 32 show 23 with traps off, later frames show 24 with
		// traps on, and frame resets to 0 once it passes 64.
		frame = (frame + 1) % 1000;
		tileLayer.setAnimatedTile(firstAnimatedTile, column[frame % 8]);
		if (GameData.currentLevel == 1) {
			tileLayer.setAnimatedTile(secondAnimatedTile, 23 + (frame % 4 / 2));
		} else if (GameData.currentLevel == 2) {
			if (frame > 32) {
				tileLayer.setAnimatedTile(secondAnimatedTile, 24);
				trapsActive = true;
				if (frame > 64)
					frame = 0;
			} else {
				trapsActive = false;
				tileLayer.setAnimatedTile(secondAnimatedTile, 23);
			}
		}
		updateCamera();
		// The player's result is kept unless all trees are gone, which gives 1, or the pending
		// count, lives or a restart request give 3.
		state = player.update();
		updateObjects();
		if (treeCount == 0)
			state = 1;
		else if (pendingCount <= 0 || GameData.maxLives == 0 || GameScreen.restartRequested)
			state = 3;
		return state;
	}

	/**
	 * Dead tree enemies are skipped; flying enemies and platforms are updated every frame.
	 */
	private static void updateObjects() {
		for (int i = 0; i < ghost.length; i++) {
			ghost[i].update();
		}
		for (int i = 0; i < enemy.length; i++) {
			if (!enemy[i].dead)
				enemy[i].update();
		}
		for (int i = 0; i < movingPlatform.length; i++) {
			movingPlatform[i].movePlatform();
		}
	}

	/**
	 * Restores the player's shared values, the counters and three lives, then removes the layers.
	 * The arrays are set to null at the end, so initLevel must run before reset or updateFrame is
	 * called again.
	 */
	public final void reset() {
		Player2.direction = 1;
		Player2.velocityX = 0;
		Player2.velocityY = 0;
		player.setVisible(true);
		player.immunityCounter = 0;
		Player2.immunityPowerup = false;
		Player2.suckerRange = 20;
		Player2.rangedpower = 0;
		treeCount = 0;
		markerCount = 0;
		resetCounter = 0;
		spareCount = 0;
		pendingCount = 0;
		GameData.maxLives = 3;
		trapsActive = true;
		int i = 0;
		for (i = 0; i < ghost.length; i++) {
			if (ghost[i] != null)
				this.remove(ghost[i]);
		}
		for (i = 0; i < enemy.length; i++) {
			if (enemy[i] != null) {
				this.remove(enemy[i]);
			}
		}
		for (i = 0; i < movingPlatform.length; i++) {
			if (movingPlatform[i] != null) {
				this.remove(movingPlatform[i]);
			}
		}
		if (Player2.snowball != null)
			this.remove(Player2.snowball);

		ghost = null;
		enemy = null;
		movingPlatform = null;

		this.remove(player);
		this.remove(tileLayer);
		GameData.levelTiles = null;
		tileLayer = null;
		System.gc();
	}

	private void updateCamera() {
		
		// The error is how far the player sits from screenHeight below the view's top; the camera
		// moves a quarter of it per frame. For example, cameraY 100, screenHeight 100 and player y
		// 240 give an error of -40, so cameraY becomes 110 unless that reaches maxCameraY.
		cameraYError = (cameraY + screenHeight) - player.getY();
		
		cameraY = (cameraYError < 0) ? ((cameraY + (-cameraYError) / 4 < maxCameraY) ? cameraY + (-cameraYError) / 4 : maxCameraY) : ((cameraY > minCameraY + (cameraYError) / 4) ? cameraY - (cameraYError) / 4 : minCameraY);
		// Away from the level edges, the view eases a quarter of the lag toward a target that
		// leads the player by 15 pixels in the facing direction plus 4 pixels per unit of
		// horizontal speed; near the edges it snaps to the player.
		if (Player2.px > 10 && Player2.px < GameData.levelColumns * GameData.tileWidth - 40){
			cameraLagX = cameraX - (Player2.px + 12 - (-15 * Player2.direction + screenWidth - 4 * Player2.velocityX) );
			cameraX = cameraX - cameraLagX/4;
		}
		else 
			cameraX = Player2.px - screenWidth;
		if (cameraX < minCameraX)
			cameraX = minCameraX;
		else if (cameraX > maxCameraX)
			cameraX = maxCameraX;
		
		this.setViewWindow(cameraX, cameraY, GameData.screenWidth, GameData.screenHeight);
	}

	public final void initLevel() throws Exception {
		GameScreen.mapEmpty = false;
		loadLevel();
		createLevelObjects();
		pendingCount = (markerCount * 2) / 3;

		maxCameraY = GameData.levelRows * GameData.tileHeight - GameData.screenHeight + 20;
		maxCameraX = GameData.levelColumns * GameData.tileWidth - GameData.screenWidth;
		screenHeight = GameData.screenHeight / 2 - 20 - 8;
		screenWidth = GameData.screenWidth / 2;

		// The player is reset after the scan has set its start position and before the layers are
		// appended.
		player.reset();

		appendLayers();
	}

}
