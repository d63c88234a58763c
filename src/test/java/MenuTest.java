/*
 * Checks the main menu through Host: the splash and the first save record, moving the highlight,
 * volume, the keys screen, the highscores, credits and info pages, Exit, Continue, and what a
 * restart keeps. Keys go in through Host.press, which waits until the host has delivered them. The
 * @After method ends the MIDlet so that the next test starts a new one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The main menu's jobs, through MyMidlet as MicroEmulator runs it. */
public class MenuTest {
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			FIRE = Canvas.KEY_NUM5;

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void startMakesTheSaveRecordShowsTheSplashThenTheMenu() throws Exception {
		// Set before start, so that this run begins as a first launch.
		MyMidlet.firstime = true;
		MenuCanvas menu = Host.start();
		assertTrue("the splash stays 5 s", System.currentTimeMillis() - menu.startTime >= 5000);
		assertTrue(menu.splashBLoaded);
		assertEquals(8, menu.menuItems.length);
		String[] r = Host.record();
		// A new record holds level 1, stage 1 and volume 2, then eight TIBI entries from 5000 down
		// in steps of 500 to 1500.
		assertEquals("1", r[0]);
		assertEquals("1", r[1]);
		assertEquals("2", r[3]);
		for (int i = 0; i < 8; i++) {
			assertEquals("TIBI", r[5 + 2 * i]);
			assertEquals(Integer.toString(5000 - 500 * i), r[6 + 2 * i]);
		}
		assertFalse(GameData.hasSavedGame);
	}

	@Test
	public void menuMovesWrapAndSkipContinueWithoutASavedGame() {
		Host.start();
		assertEquals(0, MenuCanvas.screen);
		// Without a saved game, down from item 0 skips Continue (1) and lands on 2. Codes −1 and
		// −2 are the arrow keys, and up from 0 wraps to 7.
		Host.press(DOWN);
		assertEquals(2, MenuCanvas.screen);
		Host.press(UP);
		assertEquals(0, MenuCanvas.screen);
		Host.press(-1); // the up arrow
		assertEquals(7, MenuCanvas.screen);
		Host.press(-2); // the down arrow
		assertEquals(0, MenuCanvas.screen);
	}

	@Test
	public void musicVolumeStepsByTwoWithinZeroAndHundred() {
		Host.start();
		Host.press(DOWN);
		Host.press(RIGHT);
		// Volume starts at 2, so one right gives 4 and three lefts stop at 0; at 100 a right keeps
		// it at 100.
		assertEquals(4, GameData.musicVolume);
		assertNotNull("the tune's player is there to take the level", GameData.volumeControl);
		Host.press(LEFT);
		Host.press(LEFT);
		Host.press(LEFT);
		assertEquals(0, GameData.musicVolume);
		GameData.musicVolume = 100;
		Host.press(RIGHT);
		assertEquals(100, GameData.musicVolume);
	}

	@Test
	public void keysScreenClosesOnAnyKey() {
		MenuCanvas menu = Host.start();
		Host.press(DOWN);
		Host.press(DOWN);
		Host.press(FIRE);
		assertTrue(menu.showKeys);
		Host.press(DOWN);
		assertFalse(menu.showKeys);
		// The keys screen is item 3, reached by two downs from 0 past Continue.
		assertEquals("the closing key does not move the menu", 3, MenuCanvas.screen);
	}

	@Test
	public void highscoresScreenDrawsTheSavedTable() throws Exception {
		MenuCanvas menu = Host.start();
		for (int i = 0; i < 3; i++) Host.press(DOWN);
		Host.press(FIRE);
		assertTrue(menu.showHighscores);
		Host.waitFor("the table drawn", () -> !menu.highscoresPending);
		String[] r = Host.record();
		for (int i = 0; i < 8; i++) {
			assertEquals(r[5 + 2 * i], GameData.highScores[i][0]);
			assertEquals(r[6 + 2 * i], GameData.highScores[i][1]);
		}
		Host.press(FIRE);
		assertFalse(menu.showHighscores);
	}

	@Test
	public void infoAndHelpTurnPagesWithinTheirRange() {
		MenuCanvas menu = Host.start();
		for (int i = 0; i < 4; i++) Host.press(DOWN);
		Host.press(FIRE);
		assertTrue(menu.showCredits);
		// Credits stop at the last page, 3, however many rights follow; info stops at page 2 and
		// page 0.
		for (int i = 0; i < 5; i++) Host.press(RIGHT);
		assertEquals(3, menu.creditsPage);
		Host.press(LEFT);
		assertEquals(2, menu.creditsPage);
		Host.press(DOWN);
		assertEquals("the menu stays while a page shows", 5, MenuCanvas.screen);
		Host.press(FIRE);
		assertFalse(menu.showCredits);

		Host.press(DOWN);
		Host.press(FIRE);
		assertTrue(menu.showInfo);
		for (int i = 0; i < 4; i++) Host.press(RIGHT);
		assertEquals(2, menu.infoPage);
		for (int i = 0; i < 3; i++) Host.press(LEFT);
		assertEquals(0, menu.infoPage);
		Host.press(FIRE);
		assertFalse(menu.showInfo);
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		Host.start();
		Host.press(DOWN);
		Host.press(RIGHT);
		Host.press(UP);
		Host.press(UP);
		assertEquals(7, MenuCanvas.screen);
		// Down and right raised the volume to 4, and two ups wrap from 2 through 0 to Exit at 7.
		// Record index 3 is the volume.
		Host.press(FIRE);
		Host.thread.join(5000);
		assertFalse(Host.thread.isAlive());
		assertEquals("4", Host.record()[3]);
	}

	@Test
	public void continueTakesTheSavedGame() throws Exception {
		Host.start();
		GameData.currentLevel = 2;
		GameData.currentStage = 3;
		GameData.score = 120;
		GameData.currentScore = 400;
		Host.stop(); // leaving the menu saves
		Host.restart();
		assertTrue(GameData.hasSavedGame);
		assertEquals("the highlight starts on Continue", 1, MenuCanvas.screen);
		Host.press(FIRE);
		GameScreen g = Host.game();
		Host.waitFor("the garden's menu", () -> g.state == Host.GARDEN);
		assertEquals(2, g.mode);
		assertEquals(2, GameData.currentLevel);
		assertEquals(3, GameData.currentStage);
		assertEquals(120, GameData.score);
		assertEquals(400, GameData.currentScore);
		Host.waitFor("the section shown", () -> g.worldNamePopup.equals("section 3"));
	}

	@Test
	public void savedProgressVolumeAndHighscoresSurviveARestart() throws Exception {
		Host.start();
		Host.press(DOWN);
		Host.press(RIGHT);
		// Two rights raise the volume from 2 to 6.
		Host.press(RIGHT);
		GameData.currentLevel = 2;
		GameData.currentStage = 4;
		GameData.score = 250;
		GameData.currentScore = 900;
		GameData.highScores[0][0] = "ZORO";
		Host.press(UP);
		Host.press(UP);
		Host.press(FIRE);
		Host.thread.join(5000);
		// The fields are zeroed, so the values seen after the restart can only come from the
		// record.
		GameData.currentLevel = GameData.currentStage = GameData.score = GameData.currentScore = GameData.musicVolume = 0;
		GameData.highScores[0][0] = "";
		Host.restart();
		assertEquals(2, GameData.currentLevel);
		assertEquals(4, GameData.currentStage);
		assertEquals(250, GameData.score);
		assertEquals(6, GameData.musicVolume);
		assertEquals(900, GameData.currentScore);
		assertEquals("ZORO", GameData.highScores[0][0]);
		assertEquals("5000", GameData.highScores[0][1]);
	}
}
