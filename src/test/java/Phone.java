import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the phone of the tests: MicroEmulator's headless entry starts GameMidlet in this JVM,
// and the running canvas is driven with the handset's key codes
final class Phone {

	/**
	 * The handset's codes for the soft keys and select. Arrow keys are looked up through
	 * getKeyCode instead.
	 */
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int SELECT = -20;

	interface Condition {
		boolean holds() throws Exception;
	}

	static MIDlet midlet;
	static BruceLeeCanvas game;

	static BruceLeeCanvas start() {
		// Starts the MIDlet only once per JVM; every later call returns the same canvas.
		if (game == null) {
			// The system class loader makes the emulator load the test's BruceLeeCanvas class, so
			// the instanceof check and the cast below can hold.
			Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
			waitFor("the canvas is shown", 10000, new Condition() {
				public boolean holds() {
					midlet = MIDletBridge.getCurrentMIDlet();
					return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof BruceLeeCanvas;
				}
			});
			game = (BruceLeeCanvas) Display.getDisplay(midlet).getCurrent();
		}
		return game;
	}

	/**
	 * Polls every 20 ms. The AssertionError from fail is not an Exception, so it passes the catch
	 * unchanged, while errors from the condition become AssertionErrors.
	 */
	static void waitFor(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting until " + what + " (gameState " + game.gameState + ")");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void waitState(final int state, long millis) {
		waitFor("gameState is " + state, millis, new Condition() {
			public boolean holds() {
				return game.gameState == state;
			}
		});
	}

	static void frames(int n) {
		// A loop frame is taken as 50 ms, with 30 ms to spare; 2 frames sleep 130 ms.
		sleep(n * 50L + 30);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	// a key held long enough for the game's loop to see it, then let go
	static void press(int keyCode) {
		game.keyPressed(keyCode);
		frames(2);
		game.keyReleased(keyCode);
		frames(1);
	}

	static int arrow(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	static Object get(String name) {
		try {
			return field(name).get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		return ((Integer) get(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			field(name).set(game, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		return field(BruceLeeCanvas.class, name);
	}

	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Calls the first declared method with this name and number of arguments. Primitive arguments
	 * go in boxed.
	 */
	static Object call(String name, Object... args) {
		try {
			for (Method m : BruceLeeCanvas.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(game, args);
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	// the main menu, reached from play through the in-game menu
	static void toMenu() {
		start();
		thaw();
		// In play but not playing means a dialog is open; it is paged out first.
		if (game.gameState == BruceLeeCanvas.STATE_ACTION && !game.isPlaying) {
			pageToEnd();
		}
		if (game.gameState == BruceLeeCanvas.STATE_PAUSE) {
			press(SOFT_LEFT);
		}
		waitFor("a menu or play", 15000, new Condition() {
			public boolean holds() {
				int s = game.gameState;
				return s == BruceLeeCanvas.STATE_MENU || s == BruceLeeCanvas.STATE_ACTION && game.isPlaying;
			}
		});
		// From play, the main menu is reached through entry 4 of the in-game menu.
		if (game.gameState == BruceLeeCanvas.STATE_ACTION) {
			press(SOFT_RIGHT);
			waitState(BruceLeeCanvas.STATE_GAME_MENU, 5000);
			chooseMenu(4);
			waitState(BruceLeeCanvas.STATE_MENU, 2000);
		}
	}

	// the main menu cycles with left/right, the others with up/down
	static void chooseMenu(int entry) {
		// The entry must exist in the current menu, as the loop has no time limit.
		int key = arrow(game.gameState == BruceLeeCanvas.STATE_MENU ? Canvas.RIGHT : Canvas.DOWN);
		while (getInt("menuIndex") != entry) {
			press(key);
		}
		press(SELECT);
	}

	// a new game from the main menu, with the intro skipped, up to the opening pan
	static void startNewGame() {
		chooseMenu(0);
		waitState(BruceLeeCanvas.STATE_INTRO, 2000);
		press(SOFT_LEFT);
		waitFor("the opening pan", 5000, new Condition() {
			public boolean holds() {
				// Waits for the pan's timer to have started as well as the state, so the next skip
				// lands on the pan.
				return game.gameState == BruceLeeCanvas.STATE_OPENING_PAN && getInt("timer") > 0;
			}
		});
	}

	// a new game, played from the opening pan skipped
	static void newGame() {
		toMenu();
		startNewGame();
		press(SOFT_LEFT);
		waitState(BruceLeeCanvas.STATE_ACTION, 2000);
	}

	static void hold(int keyCode, int frames) {
		game.keyPressed(keyCode);
		frames(frames);
		game.keyReleased(keyCode);
		frames(1);
	}

	// the game's loop passes over its updates while the canvas is not visible
	static void freeze() {
		game.visible = false;
		// Two frames let an update already under way finish before the caller changes state.
		frames(2);
	}

	static void thaw() {
		game.visible = true;
	}

	// puts the hero somewhere, with the view around him
	static void teleport(int x, int y) {
		call("moveCamera", Integer.valueOf(x), Integer.valueOf(y));
		// Repaints the back buffer for the new view.
		call("drawTileMap", get("backGraphics"));
	}

	static Monster[] enemies() {
		return (Monster[]) get("enemies");
	}

	// leaves only the first monster of a kind on the map (the caller thaws)
	static Monster only(int type) {
		freeze();
		Monster kept = null;
		Monster[] enemies = enemies();
		// Slots are nulled in the game's own array. A type no monster has, such as -1, clears them
		// all.
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].type == type && kept == null) {
				kept = enemies[i];
			} else {
				enemies[i] = null;
			}
		}
		return kept;
	}

	// a new game with the first-meeting dialog already seen, and one monster of a kind left (the caller thaws)
	static Monster newGameAgainst(int type) {
		newGame();
		game.skillsUnlocked[0][0] = true;
		return only(type);
	}

	static void monsterSet(Monster m, String name, int value) {
		try {
			field(Monster.class, name).setInt(m, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int monsterGet(Monster m, String name) {
		try {
			return field(Monster.class, name).getInt(m);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static boolean alive(Monster m) {
		Monster[] enemies = enemies();
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] == m) {
				return true;
			}
		}
		return false;
	}

	// strikes from the monster's right, facing left, until it is gone
	static void strikeUntilGone(final Monster m) {
		long end = System.currentTimeMillis() + 30000;
		// Ends when the monster leaves the array or its health reaches zero, whichever comes
		// first.
		while (alive(m) && monsterGet(m, "health") > 0) {
			if (System.currentTimeMillis() > end) {
				fail("the monster did not die");
			}
			// Strikes only while the hero is idle and no dialog is open.
			if (game.playerState == 0 && game.isPlaying) {
				// the monster's shots would keep knocking the hero back
				for (int i = 0; i < game.effects.length; i++) {
					game.effects[i] = null;
				}
				teleport(m.posX + 20, m.posY);
				BruceLeeCanvas.playerFrame = 4;
				press(Canvas.KEY_NUM5);
			} else {
				frames(1);
			}
		}
	}

	// waits until the dialog's page is typed, then pages on with a key
	static void pageOn() {
		waitFor("the page is typed", 5000, new Condition() {
			public boolean holds() {
				// dialogActive stays true while the page is still being typed.
				return !((Boolean) get("dialogActive")).booleanValue();
			}
		});
		press(SELECT);
	}

	static void pageToEnd() {
		// Returns at once when no dialog is open. Each page has its own 5-second limit.
		while (!game.isPlaying) {
			pageOn();
		}
	}

	// the last saved record, read as loadGame reads it
	static int[] savedLevelScoreStage() throws Exception {
		// Must match saveGame's layout: level, score, two more ints, then stage, all after the
		// first 50 bytes of record 1.
		RecordStore rs = RecordStore.openRecordStore("dbname", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		in.skipBytes(50);
		int level = in.readInt();
		int score = in.readInt();
		in.readInt();
		in.readInt();
		return new int[] {level, score, in.readInt()};
	}
}
