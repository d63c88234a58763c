import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MyMidlet in MicroEmulator's Headless host, in this JVM, and presses keys as the host does.
 */
final class Host {
	// GameScreen's states
	static final int WIN = 0, COMPLETE = 1, PLAYING = 2, GAME_OVER = 3, LOADING = 4, PAUSED = 5, SHOP = 6,
			GARDEN = 7, TALLY = 8, LOADING_ROOM = 9, INTRO = 10, NAME_ENTRY = 11;
	static MyMidlet midlet;
	static Thread thread;

	static {
		// The host keeps its record stores under user.home; the tests' own go under target/.
		System.setProperty("user.home", new File("target", "home").getAbsolutePath());
	}

	/** Starts a new MIDlet with an empty record store and waits until the main menu takes keys. */
	static MenuCanvas start() {
		// The host keeps its record stores under .microemulator in user.home, so deleting that
		// folder empties the save record.
		deleteStore(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** Starts the MIDlet again on the record store that the last run left. */
	static MenuCanvas restart() {
		// What a new JVM would start with; the host closed the last run's player.
		GameData.music = null;
		GameData.volumeControl = null;
		GameData.errorText = "";
		// The game's classes stay loaded in this JVM between runs, so every static the tests rely
		// on is set back to its start value here.
		GameScreen.suspended = GameScreen.restartRequested = GameScreen.confirmExit = false;
		GameScreen.upHeld = GameScreen.rightHeld = GameScreen.leftHeld = GameScreen.downHeld = false;
		GameScreen.selectHeld = GameScreen.nineHeld = GameScreen.hashHeld = GameScreen.starHeld = false;
		MenuCanvas.screen = 0;
		for (int i = 0; i < 12; i++) GameData.itemOwned[i] = false;
		LevelLayerManager.treeCount = LevelLayerManager.markerCount = LevelLayerManager.resetCounter = 0;
		LevelLayerManager.spareCount = LevelLayerManager.pendingCount = 0;
		LevelLayerManager.trapsActive = true;
		midlet = null;
		thread = new Thread(new Runnable() {
			public void run() {
				// File RMS keeps the records between runs. The system class loader makes MyMidlet
				// use this classpath's classes, so the tests and the game share the same static
				// fields.
				Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MyMidlet"});
			}
		});
		// The thread is a daemon, so a MIDlet that never ends cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MyMidlet
				&& ((MyMidlet) MIDletBridge.getCurrentMIDlet()).menu != null);
		midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
		MenuCanvas menu = midlet.menu;
		// The splash alone lasts 5 s.
		waitFor("the menu", () -> menu.ready && menu.startBlink != 0, 15000);
		return menu;
	}

	/** Ends the MIDlet through the game's own exits so that the next test starts a new one. */
	static void stop() {
		// The flags are set again every 100 ms because the current screen may change from the game
		// to the menu on the way out.
		long end = System.currentTimeMillis() + 20000;
		while (thread != null && thread.isAlive() && System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d instanceof GameScreen) GameScreen.stopRequested = true;
			else if (d instanceof MenuCanvas) ((MenuCanvas) d).exitRequested = true;
			try {
				thread.join(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (thread != null && thread.isAlive()) throw new AssertionError("the MIDlet did not end");
	}

	private static void deleteStore(File f) {
		File[] inside = f.listFiles();
		if (inside != null) for (File g : inside) deleteStore(g);
		// A directory is deleted only once its files are gone, and listFiles gives null for a
		// plain file or a missing path.
		f.delete();
	}

	static Displayable current() {
		try {
			return Display.getDisplay(midlet).getCurrent();
		} catch (RuntimeException e) {
			return null; // not started, or ended
		}
	}

	static GameScreen game() {
		waitFor("the game screen", () -> current() instanceof GameScreen);
		return (GameScreen) current();
	}

	/** The garden's menu of a new game. */
	static GameScreen newGame() {
		start();
		press(Canvas.KEY_NUM5);
		GameScreen g = game();
		waitFor("the garden's menu", () -> g.state == GARDEN);
		return g;
	}

	/** Play! from the garden's menu, through the loading and, once a new game, the intro. */
	static void play(GameScreen g) {
		press(Canvas.KEY_NUM5);
		waitFor("the stage", () -> g.state == INTRO || g.state == PLAYING, 8000);
		if (g.state == INTRO) press(Canvas.KEY_NUM5);
		waitFor("play", () -> g.state == PLAYING);
	}

	/** Holds the game loop, so that a test can set a scene; thaw() lets it run on. */
	static void freeze() {
		GameScreen.suspended = true;
		// The 150 ms lets a frame already under way finish before the test writes.
		sleep(150);
	}

	static void thaw() {
		GameScreen.suspended = false;
	}

	/** Puts the player at a pixel position, standing still. */
	static void place(Player2 player, int x, int y) {
		freeze();
		player.setPosition(x, y);
		// Zero speed keeps the player from carrying its earlier motion.
		Player2.velocityX = Player2.velocityY = 0;
		thaw();
		// This gives the game a few frames at the new place.
		sleep(120);
	}

	/** Puts another screen in front of the game, as an incoming call does; show(g) brings the game back. */
	static void hide(GameScreen g) {
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		waitFor("the game hidden", () -> !g.isShown());
	}

	static void show(GameScreen g) {
		Display.getDisplay(midlet).setCurrent(g);
		waitFor("the game shown", () -> g.isShown());
	}

	/** The save record: level, stage, money, volume, score, then each high score's name and score. */
	static String[] record() {
		try {
			return readRecord();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String[] readRecord() throws Exception {
		// With false, opening fails if no store has been made yet.
		RecordStore rs = RecordStore.openRecordStore("TBusterDB", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		// The record holds five ints, then eight four-char names each with its score, which gives
		// 5 + 16 entries.
		String[] r = new String[5 + 16];
		for (int i = 0; i < 5; i++) r[i] = Integer.toString(in.readInt());
		for (int i = 0; i < 8; i++) {
			r[5 + 2 * i] = "" + in.readChar() + in.readChar() + in.readChar() + in.readChar();
			r[6 + 2 * i] = Integer.toString(in.readInt());
		}
		return r;
	}

	/** Presses a key for 200 ms from the moment the host delivers it, so that the game's frames see it. */
	static void press(int key) {
		hold(key);
		sleep(200);
		release(key);
		// The pause after the release lets the game see the key go up before the next press.
		sleep(100);
	}

	static void hold(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		delivered();
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		delivered();
	}

	/** Waits until the host's event thread has handed on every key event before this call. */
	private static void delivered() {
		final boolean[] done = new boolean[1];
		// callSerially runs after the events already queued, so once it runs, those events have
		// been handed on.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				// done is written on the host's thread and read on this one.
				synchronized (done) {
					done[0] = true;
				}
			}
		});
		waitFor("the host's events", () -> {
			synchronized (done) {
				return done[0];
			}
		});
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition c) {
		waitFor(what, c, 10000);
	}

	static void waitFor(String what, Condition c, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				// A condition may throw before the game has made what it reads; that counts as not
				// yet.
				if (c.holds()) return;
			} catch (RuntimeException e) {
				// not there yet
			}
			// The condition is tried once more before the deadline check, so a condition that
			// holds at the deadline still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
