/*
 * Plays through the main menu with number keys pressed and never released. Holding 2, 4, 6 and 8
 * while choosing a new game lets skill 1 be cast though it was never learnt. Holding 1, 3, 7 and 9
 * while choosing Continue stops a monster's strike from taking hp below zero, so play goes on
 * where hp below zero would end it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// a phone of its own, as the cheats stay on once chosen
public class CheatsTest {

	@Test
	public void heldKeysOnChoosingAnEntryCastUnchargedSkillsAndKeepHpFromBelowZero() {
		BruceLeeCanvas game = Phone.start();
		Phone.toMenu();
		game.keyPressed(Canvas.KEY_NUM2);
		game.keyPressed(Canvas.KEY_NUM4);
		game.keyPressed(Canvas.KEY_NUM6);
		game.keyPressed(Canvas.KEY_NUM8);
		Phone.newGame();
		Phone.press(Canvas.KEY_NUM1);
		assertEquals("a skill that was never learnt", 1, game.playerState);

		Phone.toMenu();
		game.keyPressed(Canvas.KEY_NUM1);
		game.keyPressed(Canvas.KEY_NUM3);
		game.keyPressed(Canvas.KEY_NUM7);
		game.keyPressed(Canvas.KEY_NUM9);
		Phone.chooseMenu(1);
		Phone.waitState(BruceLeeCanvas.STATE_ACTION, 8000);
		game.skillsUnlocked[0][0] = true;
		final Monster m = Phone.only(1);
		game.hp = 1;
		Phone.thaw();
		Phone.waitFor("a monster's strike", 10000, () -> {
			Phone.teleport(m.posX + 16, m.posY);
			Phone.frames(3);
			return game.hp == 0;
		});
		Phone.frames(10);
		assertEquals(BruceLeeCanvas.STATE_ACTION, game.gameState);
	}
}
