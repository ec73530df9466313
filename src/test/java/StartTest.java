/*
 * Starts the game on a fresh phone, waits through logo to menu, then checks menu wrap-around and
 * that continue stays on the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// a phone of its own, with no saved game in its record store
public class StartTest {

	@Test
	public void theTitleAndLogoLeadToTheMainMenuWhoseSixEntriesCycle() {
		BruceLeeCanvas game = Phone.start();
		Phone.waitState(BruceLeeCanvas.STATE_LOGO, 10000);
		Phone.waitState(BruceLeeCanvas.STATE_MENU, 10000);
		assertEquals(0, Phone.getInt("menuIndex"));
		// Left from entry 0 wraps to 5, the last of six.
		Phone.press(Phone.arrow(Canvas.LEFT));
		assertEquals(5, Phone.getInt("menuIndex"));
		Phone.press(Phone.arrow(Canvas.RIGHT));
		// Two rights from 5 give 0, then 1.
		Phone.press(Phone.arrow(Canvas.RIGHT));
		assertEquals(1, Phone.getInt("menuIndex"));
		Phone.press(Phone.SELECT);
		Phone.frames(10);
		assertEquals("continue does nothing with no save", BruceLeeCanvas.STATE_MENU, game.gameState);
	}
}
