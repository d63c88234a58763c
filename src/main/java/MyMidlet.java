/*
 * Runs the MIDlet lifecycle and the save data. startApp stays in a loop: it shows the menu, starts
 * a game in the mode the menu returns, and saves after each game, until the menu returns -1; it
 * then saves once more and ends the MIDlet. The save is one record, ID 1, in the store
 * "TBusterDB". saveData writes the record whole and loadData reads it field by field in the same
 * order; both open and close the store through the static recordStore field on each call. pauseApp
 * flags suspension, and destroyApp releases the music and saves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MyMidlet extends MIDlet {
	public static RecordStore recordStore = null;

	public int loadingMode = 0;
	
	public static boolean firstime = true;

	public boolean esisteSalvataggio = false;

	public MenuCanvas menu;
	public GameScreen game;

	public void startApp() {
		GameScreen.suspended = false;
		loadData();
		// menu.run and game.run return only when their screen ends, so the two alternate on this
		// thread.
		while (loadingMode != -1) {
			menu = new MenuCanvas();
			menu.init(this);
			menu.run();
			// The menu's pendingScreen picks a new game (1) or Continue (2), or -1 to quit.
			loadingMode = menu.pendingScreen;
			firstime = false;
			menu = null;
			// References are dropped before System.gc so each screen can be reclaimed before the
			// next one is built.
			System.gc();
			if (loadingMode != -1) {
				game = new GameScreen(this, loadingMode);
				
				game.run();
				
				saveData(GameData.currentLevel, GameData.currentStage, false, null);
				game = null;
				System.gc();
			}
		}
		if (loadingMode == -1) //end the midlet
		{
			saveData(GameData.currentLevel, GameData.currentStage, false, null);
			notifyDestroyed();
		}

	}

	public void pauseApp() {
		GameScreen.suspended = true;
	}

	public void destroyApp(boolean arg0) {

		if (GameData.music != null) {
			GameData.music.close();
			GameData.music = null;
			GameData.volumeControl = null;
		}

		saveData(GameData.currentLevel, GameData.currentStage, false, null);
	}

	/**
	 * Reads the single save record; if the store is empty or anything fails, fills in defaults
	 * (level 1, stage 1, volume 2, eight "TIBI" scores from 5000 down by 500) and writes them
	 * back.
	 */
	public static void loadData() {
		DataInputStream dataInput;
		ByteArrayInputStream byteInput;
		try {
			recordStore = RecordStore.openRecordStore("TBusterDB", true);

			if (recordStore.getNumRecords() == 0) {
				ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
				DataOutputStream dataOutput = new DataOutputStream(byteOutput);

				// An empty record is added first so that record ID 1, the first ID a new store
				// hands out, exists for saveData's setRecord.
				byte[] data = byteOutput.toByteArray();

				recordStore.addRecord(data, 0, data.length);

				dataOutput.close();
				byteOutput.close();

				recordStore.closeRecordStore();
				recordStore = null;

				GameData.score = 0;
				GameData.currentLevel = 1;
				GameData.currentStage = 1;
				GameData.musicVolume = 2;
				GameData.hasSavedGame = false;
				GameData.currentScore = 0;

				for (int i = 0; i < GameData.highScores.length; i++) {
					GameData.highScores[i][0] = "TIBI";
					// Defaults run 5000, 4500 and so on down to 1500 for the eighth row.
					GameData.highScores[i][1] = Integer.toString(5000 - i * 500);
				}

				saveData(GameData.currentLevel, GameData.currentStage, false, null);
			}
			else {
				// Fields are read in the exact order saveData writes them: level, stage, score,
				// volume, current score, then four chars and an int for each high score.
				byteInput = new ByteArrayInputStream(recordStore.getRecord(1));
				dataInput = new DataInputStream(byteInput);

				GameData.currentLevel = dataInput.readInt();
				GameData.currentStage = dataInput.readInt();
				GameData.score = dataInput.readInt();
				GameData.musicVolume = dataInput.readInt();
				GameData.currentScore = dataInput.readInt();

				for (int i = 0; i < GameData.highScores.length; i++) {
					GameData.highScores[i][0] = "";
					for (int j = 0; j < 4; j++) {
						// Names are read as exactly four chars each, matching the four-letter
						// default names.
						GameData.highScores[i][0] += dataInput.readChar();
					}

					GameData.highScores[i][1] = Integer.toString(dataInput.readInt());
				}

				// hasSavedGame is set only when an existing record was read.
				GameData.hasSavedGame = true;

				dataInput.close();
				byteInput.close();

				recordStore.closeRecordStore();
				recordStore = null;
			}
		}
		catch (Exception e) {
			// A store left open by the failed read is closed before saveData opens it again.
			try { recordStore.closeRecordStore(); } catch (Exception c) {}
			recordStore = null;
			GameData.score = 0;
			GameData.currentLevel = 1;
			GameData.currentStage = 1;
			GameData.musicVolume = 2;
			GameData.hasSavedGame = false;
			GameData.currentScore = 0;

			for (int i = 0; i < GameData.highScores.length; i++) {
				GameData.highScores[i][0] = "TIBI";
				GameData.highScores[i][1] = Integer.toString(5000 - i * 500);
			}

			saveData(GameData.currentLevel, GameData.currentStage, false, null);
		}

		System.gc();
	}

	/**
	 * Rewrites record 1: level and stage from the arguments, then score, volume and current score,
	 * then each high-score name as chars followed by its score as an int. With newScore,
	 * currentScore goes in under playerName at the first row it strictly beats.
	 */
	public static void saveData(int currentLevel, int currentStage, boolean newScore, String playerName) {
		DataOutputStream dataOutput;
		ByteArrayOutputStream byteOutput;
		try {
			recordStore = RecordStore.openRecordStore("TBusterDB", true);

			int found = 0;

			byteOutput = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOutput);

			dataOutput.writeInt(currentLevel);
			dataOutput.writeInt(currentStage);
			dataOutput.writeInt(GameData.score);
			dataOutput.writeInt(GameData.musicVolume);
			dataOutput.writeInt(GameData.currentScore);

			if (newScore) {
				// Rows below the insertion point shift down before any is written, so rows go out
				// in final order; with the default table, 4200 lands in row 2 and 1500 drops off
				// the end.
				for (int i = 0; i < GameData.highScores.length; i++) {
					// i got a new high score
					if (GameData.currentScore > Integer.parseInt(GameData.highScores[i][1]) && found == 0) {
						// shift scores
						for (int j = GameData.highScores.length - 1; j > i; j--) {
							GameData.highScores[j][1] = GameData.highScores[j - 1][1];
							GameData.highScores[j][0] = GameData.highScores[j - 1][0];
						}

						GameData.highScores[i][0] = playerName;
						GameData.highScores[i][1] = Integer.toString(GameData.currentScore);

						// found stops a second insertion once the new score is placed.
						found = 1;
					}

					dataOutput.writeChars(GameData.highScores[i][0]);
					dataOutput.writeInt(Integer.parseInt(GameData.highScores[i][1]));
				}
			}
			else {
				for (int i = 0; i < GameData.highScores.length; i++) {
					dataOutput.writeChars(GameData.highScores[i][0]);
					dataOutput.writeInt(Integer.parseInt(GameData.highScores[i][1]));
				}
			}

			dataOutput.flush();

			byte[] data = byteOutput.toByteArray();

			recordStore.setRecord(1, data, 0, data.length);

			dataOutput.close();
			byteOutput.close();

			recordStore.closeRecordStore();
			recordStore = null;

			System.gc();
		}
		catch (Exception e) {
			// The error is printed and the store closed, leaving recordStore null for the next
			// call.
			e.printStackTrace();
			try { recordStore.closeRecordStore(); } catch (Exception c) {}
			recordStore = null;
		}
	}

}
