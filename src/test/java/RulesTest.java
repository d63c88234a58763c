import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules under the jobs, run in the host while the MIDlet waits at its main menu. */
public class RulesTest {
	@After
	public void stop() {
		Host.stop();
	}

	/** Loads a garden's section: its map, the player and the objects. */
	private static LevelLayerManager loadStage(int level, int stage) throws Exception {
		// The garden and section are set before the map loads.
		GameData.currentLevel = level;
		GameData.currentStage = stage;
		LevelLayerManager map = new LevelLayerManager();
		map.loadPlayer();
		map.initLevel();
		return map;
	}

	@Test
	public void everyStageLoadsWithItsCountsOfObjects() throws Exception {
		Host.start();
		for (int level = 1; level <= 3; level++) {
			for (int stage = 1; stage <= 4; stage++) {
				LevelLayerManager map = loadStage(level, stage);
				String at = level + "-" + stage;
				assertEquals(at, 14, GameData.levelRows);
				assertEquals(at, GameData.ghostCounts[level - 1][stage - 1], LevelLayerManager.ghost.length);
				assertEquals(at, GameData.platformCounts[level - 1][stage - 1], LevelLayerManager.movingPlatform.length);
				assertEquals(at, GameData.enemyCounts[level - 1][stage - 1], LevelLayerManager.treeCount);
				for (Object o : LevelLayerManager.ghost) assertNotNull(at, o);
				for (Object o : LevelLayerManager.movingPlatform) assertNotNull(at, o);
				for (Object o : LevelLayerManager.enemy) assertNotNull(at, o);
				// Every stage starts with at least two pearls.
				assertTrue(at, LevelLayerManager.pendingCount >= 2);
				assertTrue(at, map.player.mInitPx > 0);
				// reset clears this stage before the next one loads.
				map.reset();
			}
		}
	}

	/**
	 * A player who stands still keeps every stage for two minutes of ticks (55 ms each); only in the
	 * first garden's second section, where a treeppet starts behind treeppet traps, are the pearls
	 * still eaten in the end.
	 */
	@Test
	public void aStillPlayerKeepsEachStageTwoMinutesAndOneStageIsLostToPearlsLater() throws Exception {
		Host.start();
		GameData.maxLives = 3; // as reset() leaves it before a stage; an earlier test may have spent them
		for (int level = 1; level <= 3; level++) {
			for (int stage = 1; stage <= 4; stage++) {
				LevelLayerManager map = loadStage(level, stage);
				String at = level + "-" + stage;
				// State 2 is play and 3 is game over, as in GameScreen's states.
				int state = 2, ticks = 0;
				// 2182 ticks × 55 ms is about 120 s.
				while (state == 2 && ticks < 2182) {
					state = map.updateFrame();
					ticks++;
				}
				assertEquals(at, 2, state);
				assertEquals(at, 3, GameData.maxLives);
				if (level == 1 && stage == 2) {
					// 30 × 1091 ticks is about 30 minutes, since 1091 × 55 ms is about 60 s.
					while (state == 2 && ticks < 30 * 1091) {
						state = map.updateFrame();
						ticks++;
					}
					assertEquals(at, 3, state);
					assertTrue(at, LevelLayerManager.pendingCount <= 0);
				}
				map.reset();
			}
		}
	}

	@Test
	public void saveRecordReadsBackAndANewHighscoreMovesTheLowerOnesDown() throws Exception {
		Host.start();
		GameData.score = 75;
		GameData.musicVolume = 8;
		GameData.currentScore = 3200;
		// true also enters ABCD with the current score, 3200, into the table.
		MyMidlet.saveData(3, 2, true, "ABCD");
		// These are cleared, so the values below come from the record.
		GameData.score = GameData.musicVolume = GameData.currentScore = 0;
		MyMidlet.loadData();
		assertEquals(3, GameData.currentLevel);
		assertEquals(2, GameData.currentStage);
		assertEquals(75, GameData.score);
		assertEquals(8, GameData.musicVolume);
		assertEquals(3200, GameData.currentScore);
		String[] names = {"TIBI", "TIBI", "TIBI", "TIBI", "ABCD", "TIBI", "TIBI", "TIBI"};
		// 3200 goes between 3500 and 3000, and 1500 drops off the end.
		int[] scores = {5000, 4500, 4000, 3500, 3200, 3000, 2500, 2000};
		for (int i = 0; i < 8; i++) {
			assertEquals(names[i], GameData.highScores[i][0]);
			assertEquals(Integer.toString(scores[i]), GameData.highScores[i][1]);
		}
	}

	@Test
	public void suckersReachGrowsWithItsItems() throws Exception {
		Host.start();
		LevelLayerManager map = new LevelLayerManager();
		map.loadPlayer();
		GameData.currentLevel = 1;
		map.player.reset();
		// The reach is 15 in the first garden without items; item 3 makes it 25, and item 10 in
		// the third garden makes it 35.
		assertEquals(15, Player2.suckerRange);
		GameData.itemOwned[3] = true;
		map.player.reset();
		assertEquals(25, Player2.suckerRange);
		GameData.currentLevel = 3;
		GameData.itemOwned[3] = false;
		GameData.itemOwned[10] = true;
		map.player.reset();
		assertEquals(35, Player2.suckerRange);
	}

	@Test
	public void speedBootsAddTwoToTheWalkingSpeedOnEveryStage() throws Exception {
		Host.start();
		LevelLayerManager map = new LevelLayerManager();
		map.loadPlayer();
		GameData.itemOwned[6] = true;
		map.player.reset();
		// A second reset still leaves 5, so the boots add their 2 only once.
		map.player.reset();
		assertEquals(5, Player2.moveSpeed);
	}

	@Test
	public void aSnowballThrownAtTheRightEdgeWrapsToTheLeftSide() throws Exception {
		Host.start();
		GameData.itemOwned[7] = true;
		LevelLayerManager map = loadStage(2, 1);
		map.player.setPosition(447, 201); // the snowball starts 25 pixels ahead, one move short of the edge
		Player2.isActionKey = false;
		// 9 is held for one frame to throw, then released for the frame that moves the snowball.
		GameScreen.nineHeld = true;
		map.updateFrame();
		GameScreen.nineHeld = false;
		map.updateFrame();
		// The snowball starts at 447 + 25 = 472, and its next move wraps it to x 15.
		assertEquals(15, Player2.snowball.getX());
	}
}
