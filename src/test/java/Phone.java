import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the phone of the tests: MicroEmulator's headless entry starts GameMidlet in this JVM,
// and the running canvas is driven with the handset's key codes
final class Phone {

	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int SELECT = -20;

	interface Condition {
		boolean holds() throws Exception;
	}

	static MIDlet midlet;
	static BruceLeeCanvas game;

	static BruceLeeCanvas start() {
		if (game == null) {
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
		Field f = BruceLeeCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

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
		waitFor("a menu or play", 15000, new Condition() {
			public boolean holds() {
				int s = game.gameState;
				return s == BruceLeeCanvas.STATE_MENU || s == BruceLeeCanvas.STATE_ACTION && game.isPlaying;
			}
		});
		if (game.gameState == BruceLeeCanvas.STATE_ACTION) {
			press(SOFT_RIGHT);
			waitState(BruceLeeCanvas.STATE_LEVEL_SELECT, 5000);
			while (getInt("menuIndex") != 4) {
				press(arrow(Canvas.DOWN));
			}
			press(SELECT);
			waitState(BruceLeeCanvas.STATE_MENU, 2000);
		}
	}

	static void chooseMenu(int entry) {
		while (getInt("menuIndex") != entry) {
			game.keyPressed(arrow(Canvas.RIGHT));
			frames(2);
		}
		press(SELECT);
	}

	// a new game from the main menu, with the intro and the opening pan skipped
	static void newGame() {
		toMenu();
		chooseMenu(0);
		waitState(BruceLeeCanvas.STATE_GAME_HELP, 2000);
		press(SOFT_LEFT);
		waitFor("the opening pan", 5000, new Condition() {
			public boolean holds() {
				return game.gameState == BruceLeeCanvas.STATE_GAME_CONTINUE_MSG && getInt("timer") > 0;
			}
		});
		press(SOFT_LEFT);
		waitState(BruceLeeCanvas.STATE_ACTION, 2000);
	}
}
