/*
 * Drives the one running game held by Phone through each player-facing feature: starting, walking,
 * fighting, skills, dialogs, exits, the last boss, game over, continuing, pausing, menus, sound,
 * help and about. Each test first reaches a known point with toMenu or newGame, because all tests
 * share one canvas in no set order. Fields are changed between freeze and thaw, then results
 * polled with waitFor, as the game runs on its own thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// one short test for each job of the game, played through the running MIDlet
public class JobsTest {

	static BruceLeeCanvas game;

	@BeforeClass
	public static void startPhone() {
		game = Phone.start();
	}

	@Test
	public void newGameScrollsTheIntroThenPlaysStageOneAndSaves() throws Exception {
		Phone.toMenu();
		Phone.chooseMenu(0);
		Phone.waitState(BruceLeeCanvas.STATE_INTRO, 2000);
		int textY = Phone.getInt("textY");
		Phone.frames(5);
		assertTrue("the intro scrolls up", Phone.getInt("textY") < textY);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(BruceLeeCanvas.STATE_OPENING_PAN, 5000);
		Phone.frames(20);
		// Twenty frames of the pan must bring playerX below 373; the second left soft key then
		// skips to play.
		assertTrue("the opening pan moves left", game.playerX < 373);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(BruceLeeCanvas.STATE_ACTION, 2000);
		assertEquals(0, BruceLeeCanvas.mapIndex);
		assertNotNull(Phone.enemies()[0]);
		// Entering stage one writes the save as level 1, score 0, stage 0.
		assertArrayEquals(new int[] {1, 0, 0}, Phone.savedLevelScoreStage());
	}

	@Test
	public void theHeroWalksUntilAWallOrTheEdgeAndTheViewFollows() {
		Phone.newGame();
		// only(-1) keeps a monster only if its type is -1, so the walk is not interrupted.
		Phone.only(-1);
		Phone.thaw();
		assertEquals(0, game.playerX);
		assertEquals(336, game.playerY);
		Phone.hold(Phone.arrow(Canvas.LEFT), 4);
		assertEquals("the map's edge", 0, game.playerX);
		Phone.hold(Canvas.KEY_NUM6, 50);
		// The hero is 16 pixels wide, so his right edge meets the wall tile's left side at 9 × 16
		// = 144 when playerX is 128.
		assertEquals("the wall at column 9 of row 22", 128, game.playerX);
		// The view keeps the hero's centre, playerX + 8, 88 pixels from its left edge: 128 + 8 −
		// 88 = 48.
		assertEquals(game.playerX + 8 - 88, BruceLeeCanvas.cameraX);
		Phone.hold(Phone.arrow(Canvas.DOWN), 20);
		// The lowest y is the 400-pixel map height less the hero's 32, and the view is clamped at
		// 400 − 204 = 196 instead of centring on him.
		assertEquals("the map's bottom", 400 - 32, game.playerY);
		assertEquals(400 - 204, BruceLeeCanvas.cameraY);
	}

	@Test
	public void aStrikeKillsAMonsterForScore() {
		Monster m = Phone.newGameAgainst(1);
		Phone.thaw();
		int score = Phone.getInt("score");
		Phone.strikeUntilGone(m);
		Phone.waitFor("the monster is removed", 3000, () -> !Phone.alive(m));
		// A level-1 type 1 monster on map 0 is worth type1Stats[2][0], 150 points.
		assertEquals(score + Actor.type1Stats[2][0], Phone.getInt("score"));
	}

	@Test
	public void anItemTeachesASkillThatIsCastAndRecharges() {
		Monster m = Phone.newGameAgainst(1);
		// 3301 is past the thresholds 1000, 2100 and 3300, so the level climbs to 4; the kill at
		// level 4 is expected to leave one item and make skill 0 ready.
		Phone.set("score", Integer.valueOf(3301));
		Phone.thaw();
		Phone.waitFor("level 4", 2000, () -> game.level == 4);
		Phone.strikeUntilGone(m);
		boolean[] ready = (boolean[]) Phone.get("skillReady");
		boolean[] charging = (boolean[]) Phone.get("skillCharging");
		Phone.waitFor("the skill is learnt", 5000, () -> ready[0]);
		assertEquals(1, game.itemCount);
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(1, game.playerState);
		Phone.waitFor("the skill is cast", 3000, () -> charging[0]);
		assertFalse(ready[0]);
		((long[]) Phone.get("chargeTimers"))[0] = 16 * 50 - 5;
		Phone.waitFor("the skill recharges", 2000, () -> ready[0] && !charging[0]);
	}

	@Test
	public void meetingTheFirstMonsterOpensADialogThatKeysPageThrough() {
		Phone.newGame();
		Monster m = Phone.only(1);
		// Standing on the monster's own position starts the first-meeting script,
		// dialogScripts[0]; speakerName keeps the text up to the colon.
		Phone.teleport(m.posX, m.posY);
		Phone.thaw();
		Phone.waitFor("the dialog", 2000, () -> Phone.get("scriptLines") != null);
		assertSame(Actor.dialogScripts[0], Phone.get("scriptLines"));
		assertEquals("Bruce Lee:", Phone.get("speakerName"));
		Phone.pageToEnd();
		assertNull(Phone.get("scriptLines"));
		// Finishing the dialog sets skillsUnlocked[0][0], the flag newGameAgainst sets to skip it.
		assertTrue(game.skillsUnlocked[0][0]);
	}

	@Test
	public void anOpenExitLeadsToTheNextStageAndSaves() throws Exception {
		Phone.newGame();
		Phone.freeze();
		// (384, 320) is stage one's exit, which only leads on once exitOpen[0] is true; stage two
		// starts at its entrance, (0, 272).
		game.exitOpen[0] = true;
		game.playerX = 384;
		game.playerY = 320;
		Phone.thaw();
		Phone.waitState(BruceLeeCanvas.STATE_CUTSCENE, 2000);
		Phone.waitState(BruceLeeCanvas.STATE_ACTION, 5000);
		assertEquals(1, game.stageIndex);
		assertEquals(1, BruceLeeCanvas.mapIndex);
		assertEquals(0, game.playerX);
		assertEquals(272, game.playerY);
		assertEquals(1, Phone.savedLevelScoreStage()[2]);
	}

	@Test
	public void beatingTheLastBossWinsAndReturnsToTheMenuWithAFreshSave() throws Exception {
		Phone.newGame();
		Phone.freeze();
		// With stageIndex 6 and the hero at (256, 448), the cutscene is expected to lead to map 7,
		// where the type 7 boss is.
		game.stageIndex = 6;
		game.playerX = 256;
		game.playerY = 448;
		Phone.thaw();
		Phone.waitState(BruceLeeCanvas.STATE_CUTSCENE, 2000);
		Phone.waitState(BruceLeeCanvas.STATE_ACTION, 5000);
		assertEquals(7, BruceLeeCanvas.mapIndex);
		Monster boss = Phone.only(7);
		Phone.teleport(boss.posX + 20, boss.posY);
		Phone.thaw();
		Phone.waitFor("the boss speaks", 2000, () -> Phone.get("scriptLines") != null);
		assertSame(Actor.dialogScripts[20], Phone.get("scriptLines"));
		Phone.pageToEnd();
		assertTrue(game.bossEngaged);
		// Health 1 lets a single strike finish the boss, whose defeat plays dialogScripts[21] and
		// then the win screen.
		Phone.monsterSet(boss, "health", 1);
		Phone.strikeUntilGone(boss);
		Phone.waitFor("the last words", 3000, () -> Phone.get("scriptLines") != null);
		assertSame(Actor.dialogScripts[21], Phone.get("scriptLines"));
		Phone.pageToEnd();
		Phone.waitState(BruceLeeCanvas.STATE_WIN, 3000);
		Phone.waitState(BruceLeeCanvas.STATE_MENU, 10000);
		assertEquals(0, Phone.getInt("menuIndex"));
		// After the win the save holds level 1, score 0, stage 0 again, and the menu rests on
		// entry 0.
		assertArrayEquals(new int[] {1, 0, 0}, Phone.savedLevelScoreStage());
	}

	@Test
	public void hpBelowZeroIsGameOverThenTheMenuOnContinue() {
		Phone.newGame();
		// Any hp below zero ends play; after the game-over screen the menu rests on entry 1.
		game.hp = -1;
		Phone.waitState(BruceLeeCanvas.STATE_GAMEOVER, 2000);
		Phone.waitState(BruceLeeCanvas.STATE_MENU, 10000);
		assertEquals(1, Phone.getInt("menuIndex"));
	}

	@Test
	public void continueResumesTheSavedStageLevelAndScore() {
		Phone.newGame();
		Phone.freeze();
		// 1500 is past the first threshold of 1000, so stage two is reached and saved at level 2.
		Phone.set("score", Integer.valueOf(1500));
		game.exitOpen[0] = true;
		game.playerX = 384;
		game.playerY = 320;
		Phone.thaw();
		Phone.waitFor("stage 2 at level 2", 8000, () -> BruceLeeCanvas.mapIndex == 1 && game.level == 2
				&& game.gameState == BruceLeeCanvas.STATE_ACTION);
		Phone.toMenu();
		// Level, stage and score are overwritten in memory, so the checks below pass only if
		// Continue reads them back from the save.
		game.level = 1;
		game.stageIndex = 0;
		Phone.set("score", Integer.valueOf(0));
		Phone.chooseMenu(1);
		Phone.waitState(BruceLeeCanvas.STATE_ACTION, 8000);
		assertEquals(1, game.stageIndex);
		assertEquals(1, BruceLeeCanvas.mapIndex);
		assertEquals(2, game.level);
		assertEquals(1500, Phone.getInt("score"));
	}

	@Test
	public void theLeftSoftKeyAndHidingPauseAndTheLeftSoftKeyResumes() {
		Phone.newGame();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(BruceLeeCanvas.STATE_PAUSE, game.gameState);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(BruceLeeCanvas.STATE_ACTION, game.gameState);
		game.hideNotify();
		assertEquals(BruceLeeCanvas.STATE_PAUSE, game.gameState);
		game.showNotify();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(BruceLeeCanvas.STATE_ACTION, game.gameState);
	}

	@Test
	public void theInGameMenuResumesLoadsAndOpensSoundHelpAndTheMainMenu() {
		Phone.newGame();
		Phone.only(-1);
		// playerX 100 is away from the entrance at 0, so where the hero ends up tells Resume from
		// Load.
		game.playerX = 100;
		Phone.thaw();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(BruceLeeCanvas.STATE_GAME_MENU, 3000);
		Phone.chooseMenu(0);
		Phone.waitState(BruceLeeCanvas.STATE_ACTION, 5000);
		assertEquals("resume keeps the hero where he was", 100, game.playerX);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(BruceLeeCanvas.STATE_GAME_MENU, 3000);
		Phone.chooseMenu(1);
		Phone.waitState(BruceLeeCanvas.STATE_ACTION, 8000);
		assertEquals("load puts the hero at the saved stage's entry", 0, game.playerX);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(BruceLeeCanvas.STATE_GAME_MENU, 3000);
		// In-game menu entries: 0 resume, 1 load, 2 sound, 3 help, 4 main menu; help and sound
		// return to this menu.
		Phone.chooseMenu(3);
		assertEquals(BruceLeeCanvas.STATE_HELP, game.gameState);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(BruceLeeCanvas.STATE_GAME_MENU, game.gameState);
		Phone.chooseMenu(2);
		assertEquals(BruceLeeCanvas.STATE_OPTIONS, game.gameState);
		Phone.press(Phone.SELECT);
		assertEquals(BruceLeeCanvas.STATE_GAME_MENU, game.gameState);
		Phone.chooseMenu(4);
		assertEquals(BruceLeeCanvas.STATE_MENU, game.gameState);
	}

	@Test
	public void theSoundOptionTurnsTheMusicOffAndOn() {
		Phone.toMenu();
		Phone.chooseMenu(2);
		assertEquals(BruceLeeCanvas.STATE_OPTIONS, game.gameState);
		// The second sound option turns music off and the first turns it on, and either returns to
		// the main menu; with music off no Player is made.
		Phone.press(Phone.arrow(Canvas.DOWN));
		Phone.press(Phone.SELECT);
		assertEquals(BruceLeeCanvas.STATE_MENU, game.gameState);
		Phone.startNewGame();
		assertNull("no music while it is off", Phone.get("musicPlayer"));
		Phone.toMenu();
		Phone.chooseMenu(2);
		Phone.press(Phone.arrow(Canvas.UP));
		Phone.press(Phone.SELECT);
		Phone.startNewGame();
		Phone.waitFor("the music plays", 3000, () -> Phone.get("musicPlayer") != null
				&& ((Player) Phone.get("musicPlayer")).getState() == Player.STARTED);
	}

	@Test
	public void eachHelpPageOpensScrollsAndGoesBack() {
		Phone.toMenu();
		Phone.chooseMenu(3);
		// Four help pages: page p opens STATE_STORY + p, and the last down press moves the help
		// cursor on to the next page.
		for (int page = 0; page < 4; page++) {
			assertEquals(BruceLeeCanvas.STATE_HELP, game.gameState);
			assertEquals(page, Phone.getInt("menuIndex"));
			Phone.press(Phone.SELECT);
			assertEquals(BruceLeeCanvas.STATE_STORY + page, game.gameState);
			Phone.press(Phone.arrow(Canvas.DOWN));
			assertEquals(1, Phone.getInt("scrollIndex"));
			Phone.press(Phone.arrow(Canvas.UP));
			assertEquals(0, Phone.getInt("scrollIndex"));
			Phone.press(Phone.SOFT_LEFT);
			Phone.press(Phone.arrow(Canvas.DOWN));
		}
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(BruceLeeCanvas.STATE_MENU, game.gameState);
	}

	@Test
	public void theAboutScreenScrollsAndGoesBack() {
		Phone.toMenu();
		Phone.chooseMenu(4);
		assertEquals(BruceLeeCanvas.STATE_ABOUT, game.gameState);
		Phone.press(Phone.arrow(Canvas.DOWN));
		Phone.press(Phone.arrow(Canvas.DOWN));
		assertEquals(2, Phone.getInt("scrollIndex"));
		Phone.press(Phone.arrow(Canvas.DOWN));
		// aboutTexts has 7 lines, so the last scroll index is 7 − 5 = 2 and a third down press
		// stays there.
		assertEquals("no further than the last line", Actor.aboutTexts.length - 5, Phone.getInt("scrollIndex"));
		Phone.press(Phone.arrow(Canvas.UP));
		assertEquals(1, Phone.getInt("scrollIndex"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(BruceLeeCanvas.STATE_MENU, game.gameState);
	}
}
