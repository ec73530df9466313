/*
 * Chooses main-menu entry 5, then expects quitRequested set and the emulator to report a current
 * MIDlet other than the one Phone started.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// a phone of its own: exit ends the game
public class ExitTest {

	@Test
	public void exitEndsTheLoopAndTellsThePhoneTheMidletHasEnded() {
		Phone.toMenu();
		Phone.chooseMenu(5);
		Phone.waitFor("the phone is told", 5000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
		assertTrue(((Boolean) Phone.get("quitRequested")).booleanValue());
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
