/*
 * Drives the game end to end through Host, which runs MyMidlet in MicroEmulator. Each test presses
 * keys and then waits until GameScreen's state, or static fields of GameData, LevelLayerManager
 * and Player2, reach expected values. The helpers set up a scene by freezing the game loop, moving
 * sprites and thawing, so that a frame in progress does not overwrite the new positions. Game
 * state is static and shared between runs, so every test begins with Host.start, newGame or
 * continueAt, and the @After method ends the MIDlet before the next test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The game's jobs, through MyMidlet as MicroEmulator runs it; stage 1 of the first garden unless said. */
public class GameTest {
	/**
	 * Number-pad codes the game reads as moves: 2 is up, 8 down, 4 left and 6 right. 5 fires the
	 * sucker and selects menu items, and 9 uses the garden's special weapon.
	 */
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			FIRE = Canvas.KEY_NUM5, NINE = Canvas.KEY_NUM9;
	/** The player's y standing on the main floor. */
	static final int FLOOR_Y = 201;

	/** The player's x that puts its centre on column c. */
	static int column(int c) {
		// Columns are 20 pixels wide, so column 11 gives x 218 and column 1 gives x 18.
		return 20 * c - 2;
	}

	/**
	 * Runs after every test, failing ones too. Host.stop throws if the host thread is still alive
	 * after 20 s, so a hung MIDlet fails here rather than in the next test.
	 */
	@After
	public void stop() {
		Host.stop();
	}

	/** A game saved at this level and stage, continued from the main menu to the garden's menu. */
	static GameScreen continueAt(int level, int stage) {
		// Starts on an empty record store, then writes the wanted section into GameData while the
		// main menu is up.
		Host.start();
		GameData.currentLevel = level;
		GameData.currentStage = stage;
		Host.stop(); // leaving the menu saves
		// The new run loads that save, so the main menu's highlight starts on Continue and 5 picks
		// it.
		Host.restart();
		Host.press(FIRE);
		GameScreen g = Host.game();
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
		return g;
	}

	/** Leaves the treeppets more pearls to eat than a long test takes. */
	static void keepPearls() {
		// The count is written while the loop is held, so a frame in progress cannot overwrite it.
		Host.freeze();
		LevelLayerManager.pendingCount = 99;
		Host.thaw();
	}

	/** Sets a type-29 treeppet beside the player on the main floor until it hides. */
	static Enemy hideNear(GameScreen g) {
		Enemy hider = LevelLayerManager.enemy[0];
		// Callers load garden 3, section 1, where the first treeppet is type 29; on any other
		// stage the test fails at once here.
		assertEquals(29, hider.enemyType);
		// Sets the pair up to 20 times, each time waiting up to 100 × 20 ms = 2 s for hideTimer to
		// start. Each round puts the treeppet back 50 pixels right of the player, and the loops
		// stop as soon as hideTimer is non-zero.
		for (int tries = 0; hider.hideTimer == 0 && tries < 20; tries++) {
			Host.freeze();
			g.map.player.setPosition(column(11), FLOOR_Y);
			hider.setPosition(column(11) + 50, FLOOR_Y);
			Host.thaw();
			for (int t = 0; hider.hideTimer == 0 && t < 100; t++) Host.sleep(20);
		}
		assertTrue("hidden", hider.hideTimer > 0);
		return hider;
	}

	/**
	 * Sets the player on column 11 facing right, a treeppet dx pixels ahead of it facing away (one that
	 * faces the player may lunge over it), and presses 5.
	 */
	static void suck(GameScreen g, Enemy e, int dx) {
		Host.freeze();
		g.map.player.setPosition(column(11), FLOOR_Y);
		// Direction 1 and facing 1 both point right here, so the player faces the treeppet's back.
		Player2.direction = 1;
		e.setPosition(column(11) + dx, FLOOR_Y);
		e.facing = 1;
		Host.thaw();
		// Host.press holds 5 for 200 ms after delivery, so at least one game frame sees it.
		Host.press(FIRE);
	}

	/** Puts each treeppet in the sucker's reach in turn and presses 5. */
	static void catchAll(GameScreen g) {
		for (Enemy e : LevelLayerManager.enemy) catchOne(g, e);
	}

	static void catchOne(GameScreen g, Enemy e) {
		// Retries up to 10 times at 8 pixels ahead, because the game may move the treeppet before
		// the press lands. The message shows the GameScreen state to help tell why a catch was
		// missed.
		for (int tries = 0; !e.captured && tries < 10; tries++) suck(g, e, 8);
		assertTrue("caught, in state " + g.state, e.captured);
	}

	@Test
	public void newGameStartsAtTheFirstSectionWithNoMoneyAndOpensTheGardensMenu() {
		Host.start();
		// Money and score are made non-zero before New game, so the asserts below show that a new
		// game clears them.
		GameData.score = 300;
		GameData.currentScore = 700;
		Host.press(FIRE);
		GameScreen g = Host.game();
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
		// A new game gives mode 1; Continue gives 2 (see MenuTest).
		assertEquals(1, g.mode);
		assertEquals(1, GameData.currentLevel);
		assertEquals(1, GameData.currentStage);
		assertEquals(0, GameData.score);
		assertEquals(0, GameData.currentScore);
		// The garden's menu has three items and wraps both ways. Down from 0 gives 1, two more
		// downs return to 0, and up from 0 goes to 2.
		Host.press(DOWN);
		assertEquals(1, g.menuIndex);
		Host.press(DOWN);
		Host.press(DOWN);
		assertEquals(0, g.menuIndex);
		Host.press(UP);
		assertEquals(2, g.menuIndex);
	}

	@Test
	public void playLoadsTheStageAfterTheLoadingAndTheIntro() {
		GameScreen g = Host.newGame();
		long start = System.currentTimeMillis();
		Host.press(FIRE);
		Host.waitFor("the intro", () -> g.state == Host.INTRO, 8000);
		// Loading must take at least 3 s, measured from just before the press; the wait allows up
		// to 8 s.
		assertTrue("3 s of loading", System.currentTimeMillis() - start >= 3000);
		Host.press(FIRE);
		Host.waitFor("play", () -> g.state == Host.PLAYING);
		// Stage 1-1 has 4 treeppets, 14 pearls, a player start at x 220 and 3 lives.
		assertEquals(4, LevelLayerManager.treeCount);
		assertEquals(4, LevelLayerManager.enemy.length);
		assertEquals("the pearls", 14, LevelLayerManager.markerCount);
		assertEquals(220, g.map.player.mInitPx);
		assertEquals(3, GameData.maxLives);
	}

	@Test
	public void playerWalksJumpsClimbsFallsAndWrapsWithTheCamera() {
		GameScreen g = Host.newGame();
		Host.play(g);
		keepPearls();
		Player2 p = g.map.player;
		// The camera is read before the walk, so the wait after it shows that the camera followed
		// the player past x 240.
		int camera = LevelLayerManager.cameraX;
		Host.hold(RIGHT);
		Host.waitFor("a walk right", () -> Player2.px > 240);
		Host.release(RIGHT);
		Host.waitFor("the camera", () -> LevelLayerManager.cameraX > camera);

		// Host.place also zeroes both velocities, so the jump starts from rest on column 12.
		Host.place(p, column(12), FLOOR_Y);
		Host.hold(UP);
		// A jump counts once the player is more than 30 pixels above the floor, that is, y below
		// 171.
		Host.waitFor("a jump", () -> Player2.py < FLOOR_Y - 30);
		Host.release(UP);
		Host.waitFor("the landing", () -> Player2.py == FLOOR_Y && !Player2.airborned, 3000);

		int x = Player2.px;
		// Key 3 is the up-right key: the long jump must gain both 30 pixels of height and 20
		// pixels of x.
		Host.hold(Canvas.KEY_NUM3);
		Host.waitFor("a long jump", () -> Player2.py < FLOOR_Y - 30 && Player2.px > x + 20);
		Host.release(Canvas.KEY_NUM3);

		// The test expects a ladder at column 6 (x 118); holding up climbs it to the upper floor
		// at y 101.
		Host.place(p, column(6), FLOOR_Y);
		Host.hold(UP);
		Host.waitFor("the ladder", () -> Player2.onLadder);
		Host.waitFor("the climb to the upper floor", () -> Player2.py == 101, 5000);
		Host.release(UP);

		Host.hold(RIGHT);
		// Walking right along the upper floor must end back on the main floor past x 380, which is
		// 19 columns of 20 pixels.
		Host.waitFor("the fall off its end", () -> Player2.py == FLOOR_Y && Player2.px > 19 * 20, 8000);
		Host.release(RIGHT);

		// Walking left from column 1 wraps the player past x 400 and moves the camera to its right
		// limit.
		Host.place(p, column(1), FLOOR_Y);
		Host.hold(LEFT);
		Host.waitFor("the wrap to the right side", () -> Player2.px > 400);
		Host.release(LEFT);
		Host.waitFor("the camera at the right side", () -> LevelLayerManager.cameraX == LevelLayerManager.maxCameraX);
	}

	@Test
	public void suckerCatchesATreeppetWithinReachAndCatchingAllEndsTheStage() {
		GameScreen g = Host.newGame();
		Host.play(g);
		Enemy first = LevelLayerManager.enemy[0];
		// 60 pixels is well beyond the 15-pixel reach that RulesTest finds in garden 1 with no
		// items.
		suck(g, first, 60);
		assertFalse("out of reach", first.captured);

		catchOne(g, first);
		// After one catch resetCounter is 1. treeCount drops to 3 only once the capture animation
		// has set dead.
		assertEquals(1, LevelLayerManager.resetCounter);
		Host.waitFor("the capture animation's end", () -> first.dead);
		assertEquals(3, LevelLayerManager.treeCount);
		// The other three are caught by index; the stage ends once all four are caught.
		for (int i = 1; i < 4; i++) catchOne(g, LevelLayerManager.enemy[i]);
		Host.waitFor("the stage's end", () -> g.state == Host.COMPLETE);
	}

	@Test
	public void treeppetsPatrolChaseEatPearlsAndHide() {
		GameScreen g = continueAt(3, 1);
		Host.play(g);
		int[] x = new int[4];
		// The start x of all four treeppets is kept, so that once a pearl is eaten (within 20 s)
		// at least one must have moved.
		for (int i = 0; i < 4; i++) x[i] = LevelLayerManager.enemy[i].getX();
		int pearls = LevelLayerManager.pendingCount;
		Host.waitFor("a pearl eaten", () -> LevelLayerManager.pendingCount < pearls, 20000);
		boolean moved = false;
		for (int i = 0; i < 4; i++) moved |= LevelLayerManager.enemy[i].getX() != x[i];
		assertTrue("patrol", moved);

		keepPearls();
		Enemy chaser = LevelLayerManager.enemy[1];
		Host.freeze();
		g.map.player.setPosition(column(11), FLOOR_Y);
		chaser.setPosition(column(11) + 50, FLOOR_Y);
		Host.thaw();
		// Noticed means alerted and moving at alertSpeed in either direction, hence the Math.abs.
		Host.waitFor("noticed, at its alert speed", () -> chaser.alerted && Math.abs(chaser.speedX) == chaser.alertSpeed);
		Enemy hider = hideNear(g);
		// Once hidden, the treeppet must turn invisible within 2 s.
		Host.waitFor("out of sight", () -> !hider.isVisible(), 2000);
	}

	@Test
	public void heatSensorGlassesShowHidingTreeppets() {
		GameScreen g = continueAt(3, 1);
		// Set after continueAt and before play, so the stage starts with item 11 owned.
		GameData.itemOwned[11] = true;
		Host.play(g);
		keepPearls();
		Enemy hider = hideNear(g);
		// Twenty checks 50 ms apart: with item 11 the hider stays visible for a second, while in
		// the test above it vanishes within 2 s.
		for (int i = 0; i < 20; i++) {
			assertTrue(hider.isVisible());
			Host.sleep(50);
		}
	}

	@Test
	public void pickUpsAndHazardsOnTheFloor() {
		GameScreen g = Host.newGame();
		Host.play(g);
		keepPearls();
		Player2 p = g.map.player;
		Host.place(p, column(14), FLOOR_Y);
		// Column 14 holds a coin: spareCount goes to 1 and its tile at [14][11] is cleared.
		Host.waitFor("the coin", () -> LevelLayerManager.spareCount == 1);
		assertEquals(0, GameData.levelTiles[14][11]);
		Host.place(p, column(15), FLOOR_Y);
		Host.waitFor("the extra life", () -> GameData.maxLives == 4);

		Host.place(p, column(9), FLOOR_Y);
		// Column 9 holds a trap. After the first hit the player is immune for 70 ticks, about 3.85
		// s at 55 ms each, so the lives stay at 3 after 2.5 s and the next hit must come within 4
		// s more.
		Host.waitFor("the trap", () -> GameData.maxLives == 3);
		Host.sleep(2500);
		assertEquals("immune for 70 ticks", 3, GameData.maxLives);
		Host.waitFor("the next hit", () -> GameData.maxLives == 2, 4000);

		Host.place(p, column(16), FLOOR_Y);
		Host.waitFor("the fire", () -> Player2.intoFire);
		Host.place(p, column(12), FLOOR_Y);
		Host.waitFor("out of the fire", () -> !Player2.intoFire);
		Host.place(p, column(19), FLOOR_Y);
		// The block at [19][12] breaks and the player drops one 20-pixel row, to y 221.
		Host.waitFor("the block breaks", () -> GameData.levelTiles[19][12] == 0 && Player2.py == FLOOR_Y + 20);
		Host.place(p, column(21), FLOOR_Y);
		// Holding down on column 21's jump board sends the player more than 60 pixels up.
		Host.hold(DOWN);
		Host.waitFor("the jump board", () -> Player2.py < FLOOR_Y - 60);
		Host.release(DOWN);

		// Lives are set straight to 1, so the next trap hit ends the game and leaves 0.
		GameData.maxLives = 1;
		Host.place(p, column(9), FLOOR_Y);
		Host.waitFor("no lives left", () -> g.state == Host.GAME_OVER);
		assertEquals(0, GameData.maxLives);
	}

	@Test
	public void platformsCarryThePlayerAndFlyingEnemiesCostALife() {
		GameScreen g = continueAt(1, 3);
		Host.play(g);
		Player2 p = g.map.player;
		MovingPlatform platform = LevelLayerManager.movingPlatform[1];
		assertEquals("the left-moving one", -2, Math.abs(platform.velocityX) * -1);
		Host.freeze();
		// The player stands on a platform at the platform's y minus 39, and here starts 2 pixels
		// left of its x.
		p.setPosition(platform.getX() - 2, platform.getY() - 39);
		Host.thaw();
		Host.waitFor("the ride", () -> platform.onPlatform);
		int x = p.getX();
		Host.waitFor("carried", () -> p.getX() != x && p.getY() == platform.getY() - 39 && platform.onPlatform);

		Enemy2 elf = LevelLayerManager.ghost[0];
		Host.freeze();
		// Puts the player on the upper floor (y 101), 12 pixels left of the elf's centre.
		p.setPosition(elf.getX() + elf.centerX - 12, 101);
		Host.thaw();
		Host.waitFor("the hit", () -> GameData.maxLives == 2);
		// Right after the hit, the counter is still above 60 of its 70 ticks.
		assertTrue(p.immunityCounter > 60);
	}

	@Test
	public void specialWeaponOfEachGarden() {
		GameScreen g = Host.newGame();
		GameData.itemOwned[2] = true;
		Host.play(g);
		// Item 2 gives three uses in garden 1. Pressing 9 lays tile 6 at the player's column on
		// row 11 and spends one use.
		assertEquals(3, Player2.rangedpower);
		Host.place(g.map.player, column(12), FLOOR_Y);
		Host.press(NINE);
		assertEquals(6, GameData.levelTiles[12][11]);
		assertEquals(2, Player2.rangedpower);
		Enemy e = LevelLayerManager.enemy[0];
		Host.place(g.map.player, column(3), FLOOR_Y);
		Host.freeze();
		// The player moves away to column 3, and the treeppet is set near the glue at column 12 so
		// that it walks into it.
		e.setPosition(230, FLOOR_Y);
		Host.thaw();
		Host.waitFor("the glue stuns", () -> e.stunTimer > 0);
		// Ends this run so that continueAt can start a new one on the next garden.
		Host.stop();

		g = continueAt(2, 1);
		GameData.itemOwned[7] = true;
		Host.play(g);
		assertEquals(3, Player2.snowballCount);
		Enemy frozen = LevelLayerManager.enemy[2];
		Host.freeze();
		g.map.player.setPosition(column(11), FLOOR_Y);
		Player2.direction = 1;
		// 45 pixels ahead of the right-facing player, where the thrown snowball must reach it.
		frozen.setPosition(column(11) + 45, FLOOR_Y);
		Host.thaw();
		Host.press(NINE);
		assertEquals(2, Player2.snowballCount);
		Host.waitFor("the snowball freezes", () -> frozen.hurtTimer > 0);
		Host.stop();

		g = continueAt(3, 1);
		GameData.itemOwned[8] = true;
		Host.play(g);
		assertEquals(3, Player2.potionCount);
		int pearls = LevelLayerManager.markerCount;
		Host.place(g.map.player, column(13), FLOOR_Y);
		Host.press(NINE);
		// The potion turns tile [13][11] into 31 and takes one pearl off markerCount.
		assertEquals(31, GameData.levelTiles[13][11]);
		assertEquals(pearls - 1, LevelLayerManager.markerCount);
		assertEquals(2, Player2.potionCount);
		Enemy sleeper = LevelLayerManager.enemy[3];
		// The player goes to (101, 101), and the sleeper is set on the main floor at x 250.
		Host.place(g.map.player, 101, 101);
		Host.freeze();
		sleeper.setPosition(250, FLOOR_Y);
		Host.thaw();
		Host.waitFor("the potion puts it to sleep", () -> sleeper.flashTimer > 0);
	}

	@Test
	public void shopBuysWhatTheMoneyCoversSellsBackAndItemsActForOneStage() {
		GameScreen g = Host.newGame();
		// With 100 money, item 0 costs 80 (100 → 20). Selling it back returns the full 80, and
		// item 1 at 150 is not covered.
		GameData.score = 100;
		Host.press(DOWN);
		Host.press(FIRE);
		Host.waitFor("the shop", () -> g.state == Host.SHOP && g.itemImages != null);
		Host.press(FIRE);
		assertTrue(GameData.itemOwned[0]);
		assertEquals(20, GameData.score);
		Host.press(FIRE);
		assertFalse(GameData.itemOwned[0]);
		assertEquals(100, GameData.score);
		Host.press(RIGHT);
		Host.press(FIRE);
		assertFalse("150 is not covered", GameData.itemOwned[1]);
		// Buys item 0 again, then down and 5 leave the shop for the garden's menu.
		Host.press(LEFT);
		Host.press(FIRE);
		Host.press(DOWN);
		Host.press(FIRE);
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
		Host.play(g);
		keepPearls();
		assertTrue("antispikes", Player2.immunityPowerup);
		// With item 0 owned, the trap on column 9 costs no life.
		Host.place(g.map.player, column(9), FLOOR_Y);
		Host.sleep(500);
		assertEquals(3, GameData.maxLives);
		catchAll(g);
		Host.waitFor("the stage's end", () -> g.state == Host.COMPLETE);
		// Waits 3.1 s, past the time the complete screen ignores 5; after the stage, item 0 is
		// gone.
		Host.sleep(3100);
		Host.press(FIRE);
		assertFalse("one stage only", GameData.itemOwned[0]);
	}

	@Test
	public void stageCompleteAddsTheTallyAndSavesTheNextSection() throws Exception {
		GameScreen g = Host.newGame();
		Host.play(g);
		catchAll(g);
		// While the complete screen shows, the save already names stage 2, since record()[1] is
		// the stage.
		Host.waitFor("well done, and the next section saved", () -> g.state == Host.COMPLETE && Host.record()[1].equals("2"));
		// The tally is 2 per pearl left, plus 50 per treeppet times 4, plus 10 per coin. For
		// example, 10 pearls and 1 coin give 20 + 200 + 10 = 230.
		int tally = LevelLayerManager.pendingCount * 2 + 4 * 50 + LevelLayerManager.spareCount * 10;
		Host.sleep(3100);
		Host.press(FIRE);
		Host.waitFor("the tally", () -> g.state == Host.TALLY);
		assertEquals(tally, GameData.score);
		assertEquals(tally, GameData.currentScore);
		assertEquals(2, GameData.currentStage);
		// Waits 1.1 s before the tally screen takes 5.
		Host.sleep(1100);
		Host.press(FIRE);
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
		assertEquals("section 2", g.worldNamePopup);
	}

	@Test
	public void sectionFourLeadsToTheNextGardensFirstSection() throws Exception {
		GameScreen g = continueAt(1, 4);
		Host.play(g);
		keepPearls();
		// Section 4 of garden 1 has five treeppets.
		assertEquals(5, LevelLayerManager.enemy.length);
		catchAll(g);
		// Record index 0 is the level and index 1 the stage, so the save must read garden 2,
		// section 1.
		Host.waitFor("well done, and the next garden saved",
				() -> g.state == Host.COMPLETE && Host.record()[0].equals("2") && Host.record()[1].equals("1"));
		Host.sleep(3100);
		Host.press(FIRE);
		Host.waitFor("the tally", () -> g.state == Host.TALLY);
		assertEquals(2, GameData.currentLevel);
		assertEquals(1, GameData.currentStage);
	}

	@Test
	public void eatenPearlsEndTheGameWithTheTallyAndTheSave() throws Exception {
		GameScreen g = Host.newGame();
		GameData.itemOwned[3] = true;
		Host.play(g);
		Host.freeze();
		// With one pearl left, the first one eaten ends the game; the wait allows up to 30 s.
		LevelLayerManager.pendingCount = 1;
		Host.thaw();
		Host.waitFor("the last pearl eaten", () -> g.state == Host.GAME_OVER && g.stateTimer != 0, 30000);
		assertEquals(0, LevelLayerManager.pendingCount);
		// Lives are changed before the tally, to show that the tally sets them back to 3.
		GameData.maxLives = 2;
		Host.sleep(3100);
		Host.press(FIRE);
		Host.waitFor("the tally", () -> g.state == Host.TALLY);
		// A game lost this way scores only 10 per coin, with no pearl or treeppet bonus.
		assertEquals(LevelLayerManager.spareCount * 10, GameData.score);
		assertEquals(3, GameData.maxLives);
		assertFalse(GameData.itemOwned[3]);
		assertEquals("1", Host.record()[1]);
		Host.sleep(1100);
		Host.press(FIRE);
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
	}

	@Test
	public void poundPausesAndResumesAndStarLeavesWithoutATally() {
		GameScreen g = Host.newGame();
		Host.play(g);
		Host.press(Canvas.KEY_POUND);
		// Pound pauses the game: the state becomes PAUSED and the loop's suspended flag is set, so
		// the enemy's x stays put for 300 ms.
		Host.waitFor("the pause", () -> g.state == Host.PAUSED && GameScreen.suspended);
		int x = LevelLayerManager.enemy[0].getX();
		Host.sleep(300);
		assertEquals("nothing moves", x, LevelLayerManager.enemy[0].getX());
		Host.press(Canvas.KEY_POUND);
		Host.waitFor("play again", () -> g.state == Host.PLAYING && !GameScreen.suspended);
		Host.press(Canvas.KEY_POUND);
		Host.waitFor("the pause", () -> g.state == Host.PAUSED);
		// Star from the pause returns to the garden's menu without scoring or moving on a stage.
		Host.press(Canvas.KEY_STAR);
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
		assertEquals(0, GameData.score);
		assertEquals(1, GameData.currentStage);
		Host.press(FIRE);
		Host.waitFor("the stage again", () -> g.state == Host.PLAYING || g.state == Host.INTRO, 8000);
		// Playing again skips the intro, which shows only once after a new game.
		assertEquals("the intro comes once a new game", Host.PLAYING, g.state);
	}

	@Test
	public void hidingTheScreenPausesOnlyPlayAndShowingItResumesWhatWasThere() {
		GameScreen g = Host.newGame();
		// Hiding the game at the garden's menu does not pause it.
		Host.hide(g);
		Host.show(g);
		Host.sleep(300);
		assertEquals("the garden's menu stays", Host.GARDEN, g.state);
		Host.play(g);
		Host.hide(g);
		Host.waitFor("the pause while hidden", () -> g.state == Host.PAUSED);
		Host.show(g);
		Host.waitFor("play again", () -> g.state == Host.PLAYING);
		// A pause made with pound stays through a hide and a show.
		Host.press(Canvas.KEY_POUND);
		Host.waitFor("the pause", () -> g.state == Host.PAUSED && GameScreen.suspended);
		Host.hide(g);
		Host.show(g);
		Host.sleep(300);
		assertEquals("the pause stays", Host.PAUSED, g.state);
	}

	@Test
	public void winningTheLastSectionTakesANameIntoTheHighscores() throws Exception {
		GameScreen g = continueAt(3, 4);
		// 4200 places the new name third, under 5000 and 4500.
		GameData.currentScore = 4200;
		Host.play(g);
		keepPearls();
		catchAll(g);
		Host.waitFor("the congratulations", () -> g.state == Host.WIN && g.stateTimer != 0, 5000);
		// Waits 10.1 s, past the time the congratulations screen ignores 5.
		Host.sleep(10100);
		Host.press(FIRE);
		Host.waitFor("the name entry", () -> g.state == Host.NAME_ENTRY);
		// Letters step by one and wrap: down from A gives B, two ups give @. Setting 90 puts Z in
		// slot 1, where down gives a space and up brings Z back.
		Host.press(DOWN);
		assertEquals('B', g.initialsBuffer[0]);
		Host.press(UP);
		Host.press(UP);
		assertEquals('@', g.initialsBuffer[0]);
		g.initialsBuffer[1] = 90;
		Host.press(RIGHT);
		Host.press(DOWN);
		assertEquals(' ', g.initialsBuffer[1]);
		Host.press(UP);
		assertEquals('Z', g.initialsBuffer[1]);
		// Two rights reach the last letter, where 5 does not save; one more right reaches the end
		// mark, where 5 does.
		Host.press(RIGHT);
		Host.press(RIGHT);
		Host.press(FIRE);
		assertEquals("only the end mark saves", Host.NAME_ENTRY, g.state);
		Host.press(RIGHT);
		Host.press(FIRE);
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
		String[] r = Host.record();
		// Names sit at record indexes 5, 7, … and scores at 6, 8, …. For 4200, at = 2, so the old
		// 4000 must now be in the next slot: 5000 − 500 × 2.
		int at = 0;
		while (at < 7 && !r[5 + 2 * at].equals("@ZAA")) at++;
		assertEquals("@ZAA", r[5 + 2 * at]);
		assertEquals(Integer.toString(GameData.currentScore), r[6 + 2 * at]);
		assertEquals("the lower ones move down", Integer.toString(5000 - 500 * at), r[6 + 2 * (at + 1)]);
	}

	@Test
	public void menuPrimeReturnsToTheMainMenu() {
		Host.newGame();
		// Up from item 0 wraps to item 2, which leads to the main menu; the save still holds level
		// 1.
		Host.press(UP);
		Host.press(FIRE);
		Host.waitFor("the main menu", () -> Host.current() instanceof MenuCanvas && Host.midlet.menu != null);
		assertEquals("1", Host.record()[0]);
	}
}
