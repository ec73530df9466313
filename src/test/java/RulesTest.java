/*
 * Checks the rules the feature tests stand on, mostly by calling canvas methods through Phone or
 * setting fields between freeze and thaw: collision and edges, the save record, level thresholds,
 * drops, monster strikes, shots and blocking, entrances and exits, image reading, wrapping and
 * dialog paging. It shares the one running game with the other test classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules that the jobs rest on
public class RulesTest {

	static BruceLeeCanvas game;

	@BeforeClass
	public static void startPhone() {
		game = Phone.start();
	}

	/**
	 * moveWithCollision returns {x, y, blocked}; by the checks below, direction 0 is down, 1 left,
	 * 2 right, 3 up, and blocked is 1 when a step is cut short or refused.
	 */
	private static int[] move(int x, int y, int dir, int step) {
		return game.moveWithCollision(x, y, dir, step);
	}

	@Test
	public void wallsOfEachTileSetAndMapSevensLowerLayerAndTheEdgesBlock() {
		Phone.toMenu();
		// maps 0, 3 and 4 use the three block tables, map 7 also blocks by its lower layer;
		// each has a pillar at columns 3-4, rows 9-10
		int[] maps = {0, 3, 4, 7};
		for (int i = 0; i < maps.length; i++) {
			Phone.call("loadMap", Integer.valueOf(maps[i]));
			assertArrayEquals("map " + maps[i], new int[] {28, 128, 0}, move(24, 128, 2, 4));
			// From x 28 a step of 8 would put the right edge at 52, past the pillar's side at 3 ×
			// 16 = 48, so x stops at 48 − 16 = 32 with blocked 1; the step up from (48, 160) is
			// refused outright.
			assertArrayEquals("map " + maps[i], new int[] {32, 128, 1}, move(28, 128, 2, 8));
			assertArrayEquals("map " + maps[i], new int[] {48, 160, 1}, move(48, 160, 3, 4));
		}
		// Map 7 is loaded last; the step up from y 84 to 80 under a foreground tile is not
		// blocked.
		assertArrayEquals("a foreground tile is passed under", new int[] {16, 80, 0}, move(16, 84, 3, 4));
		assertArrayEquals(new int[] {0, 0, 1}, move(2, 0, 1, 4));
		assertArrayEquals(new int[] {0, 0, 1}, move(0, 2, 3, 4));
		// Map 7 is 32 tiles of 16 pixels each way; x stops 16 short of its right side and y 32
		// short of its bottom, the hero's size.
		assertArrayEquals(new int[] {32 * 16 - 16, 100, 1}, move(32 * 16 - 18, 100, 2, 4));
		assertArrayEquals(new int[] {40, 32 * 16 - 32, 1}, move(40, 32 * 16 - 34, 0, 4));
	}

	@Test
	public void theSaveRecordRoundTripsAndGameOverKeepsTheLevelAndScoreReached() {
		Phone.toMenu();
		Phone.freeze();
		game.level = 3;
		Phone.set("score", Integer.valueOf(2500));
		game.stageIndex = 2;
		game.skillsUnlocked[1][3] = true;
		Phone.call("saveGame");
		game.level = 1;
		Phone.set("score", Integer.valueOf(0));
		game.stageIndex = 0;
		game.skillsUnlocked[1][3] = false;
		// Loading also rebuilds values from the level: level 3 gives max HP 550, threshold 3300
		// and attack 110.
		assertTrue(((Boolean) Phone.call("loadGame")).booleanValue());
		assertEquals(3, game.level);
		assertEquals(2500, Phone.getInt("score"));
		assertEquals(2, game.stageIndex);
		assertTrue(game.skillsUnlocked[1][3]);
		assertEquals("max HP follows the level", 550, game.maxHp);
		assertEquals(3300, Phone.getInt("scoreThreshold"));
		assertEquals(110, game.attackPower);

		// In the game-over state saveGame stores savedLevel and savedScore, not level and score,
		// so 5 and 5200 come back.
		game.gameState = BruceLeeCanvas.STATE_GAMEOVER;
		Phone.set("savedLevel", Integer.valueOf(5));
		Phone.set("savedScore", Integer.valueOf(5200));
		game.level = 1;
		Phone.call("saveGame");
		game.gameState = BruceLeeCanvas.STATE_MENU;
		Phone.call("loadGame");
		assertEquals(5, game.level);
		assertEquals(5200, Phone.getInt("score"));
		Phone.thaw();
	}

	@Test
	public void scorePastEachThresholdRaisesTheLevelMaxHpAndAttack() {
		Phone.newGame();
		Phone.only(-1);
		Phone.set("score", Integer.valueOf(1000));
		Phone.thaw();
		Phone.frames(3);
		// The check is strict: a score equal to 1000 stays at level 1. Each level adds 25 max HP
		// and 5 attack, and the thresholds run 1000, 2100, 3300.
		assertEquals("the threshold itself is not past", 1, game.level);
		Phone.set("score", Integer.valueOf(1001));
		Phone.waitFor("level 2", 1000, () -> game.level == 2);
		assertEquals(525, game.maxHp);
		assertEquals(105, game.attackPower);
		assertEquals(2100, Phone.getInt("scoreThreshold"));
		Phone.set("score", Integer.valueOf(2101));
		Phone.waitFor("level 3", 1000, () -> game.level == 3);
		assertEquals(550, game.maxHp);
		assertEquals(3300, Phone.getInt("scoreThreshold"));
	}

	/**
	 * A set deathTimer and dropType make the monster leave the enemies array with its drop taken;
	 * one more frame applies it.
	 */
	private static void drop(Monster m, int dropType) {
		Phone.freeze();
		m.dropType = dropType;
		m.deathTimer = 15;
		Phone.thaw();
		Phone.waitFor("the drop is taken", 1000, () -> !Phone.alive(m));
		Phone.frames(1);
	}

	@Test
	public void dropsGiveSpeedAttackOrHealingForTheirTime() {
		Phone.newGame();
		game.skillsUnlocked[0][0] = true;
		Phone.thaw();
		Monster[] enemies = Phone.enemies();
		drop(enemies[0], 1);
		// Drop 1 gives boostKind 1 and a step of 6 instead of 4; a drop 0 taken during it changes
		// nothing, as one boost runs at a time.
		assertEquals(1, game.boostKind);
		assertEquals(6, Phone.getInt("moveStep"));
		drop(enemies[1], 0);
		assertEquals("no second boost while one lasts", 1, game.boostKind);
		Phone.set("boostTime", Long.valueOf(100));
		Phone.waitFor("the speed wears off", 1000, () -> game.boostKind == 0);
		assertEquals(4, Phone.getInt("moveStep"));
		drop(enemies[2], 0);
		// Drop 0 without a boost raises attack by half, 100 to 150, until boostTime runs out.
		assertEquals(2, game.boostKind);
		assertEquals(150, game.attackPower);
		Phone.set("boostTime", Long.valueOf(1000));
		Phone.waitFor("the attack wears off", 1000, () -> game.boostKind == 0);
		assertEquals(100, game.attackPower);
		game.hp = 100;
		// Drop 2 heals 150, 100 to 250, read once playerState is back to 0.
		drop(enemies[3], 2);
		Phone.waitFor("the healing", 2000, () -> game.playerState == 0);
		assertEquals(100 + 150, game.hp);
	}

	@Test
	public void aMonsterBesideTheHeroStrikesAndOneInLineShoots() {
		Monster striker = Phone.newGameAgainst(1);
		Phone.thaw();
		Phone.waitFor("a strike", 5000, () -> {
			Phone.teleport(striker.posX + 16, striker.posY);
			Phone.frames(3);
			return game.hp < 500;
		});
		// A level-1 type 1 strike takes 100 / 10 = 10 hp, leaving 490.
		assertEquals(500 - Actor.type1Stats[1][0] / 10, game.hp);

		Monster shooter = Phone.newGameAgainst(2);
		// A type 2 monster 56 pixels away in the same row shoots; an effect whose value 4 is 0
		// counts as its shot.
		Phone.teleport(shooter.posX + 56, shooter.posY);
		Phone.thaw();
		Phone.waitFor("a shot", 3000, () -> {
			for (int i = 0; i < game.effects.length; i++) {
				if (game.effects[i] != null && game.effects[i][4] == 0) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void aMonsterBlocksTheSideOfTheHeroItStandsOn() {
		Phone.newGame();
		game.skillsUnlocked[0][0] = true;
		game.skillsUnlocked[0][1] = true;
		Monster helper = Phone.only(8);
		Phone.thaw();
		// The offsets put the hero below, above, right and left of the monster; for side i, only
		// allowMove entry i (up, down, left, right) is false.
		int[][] at = {{0, 20}, {0, -20}, {10, 0}, {-10, 0}};
		for (int side = 0; side < 4; side++) {
			Phone.teleport(helper.posX + at[side][0], helper.posY + at[side][1]);
			Phone.frames(2);
			boolean[] allowed = {BruceLeeCanvas.allowMoveUp, BruceLeeCanvas.allowMoveDown, BruceLeeCanvas.allowMoveLeft,
					BruceLeeCanvas.allowMoveRight};
			for (int i = 0; i < 4; i++) {
				assertEquals("monster on side " + side + ", way " + i, i != side, allowed[i]);
			}
		}
		int y = game.playerY;
		Phone.hold(Phone.arrow(Canvas.RIGHT), 3);
		assertEquals("the hero does not walk into it", helper.posX - 10, game.playerX);
		Phone.hold(Phone.arrow(Canvas.UP), 3);
		assertTrue(game.playerY < y);
	}

	@Test
	public void anEntranceLeadsBackAndALockedExitStaysShut() {
		Phone.newGame();
		Phone.only(-1);
		game.playerX = 384;
		game.playerY = 320;
		Phone.thaw();
		Phone.frames(10);
		assertEquals("the task of stage 1 is not done", 0, game.stageIndex);
		assertEquals(BruceLeeCanvas.STATE_ACTION, game.gameState);
		Phone.freeze();
		game.exitOpen[0] = true;
		// Once exitOpen[0] is set, the hero is stepped off the exit for two frames and put back on
		// it.
		game.playerX = 300;
		Phone.thaw();
		Phone.frames(2);
		game.playerX = 384;
		Phone.waitFor("stage 2", 8000, () -> BruceLeeCanvas.mapIndex == 1 && game.gameState == BruceLeeCanvas.STATE_ACTION);
		Phone.only(-1);
		game.playerX = 40;
		Phone.thaw();
		Phone.frames(2);
		game.playerX = 0;
		game.playerY = 272;
		Phone.waitFor("back on stage 1", 8000, () -> BruceLeeCanvas.mapIndex == 0 && game.gameState == BruceLeeCanvas.STATE_ACTION);
		assertEquals(0, BruceLeeCanvas.mapIndex);
		// Going back through stage two's entrance at (0, 272) puts the hero on stage one's exit
		// tile.
		assertEquals("at stage 1's exit", 384, game.playerX);
		assertEquals(320, game.playerY);
	}

	@Test
	public void packedImagesAreReadWholeFromAStreamThatHandsOverAFewBytesAtATime() {
		Phone.toMenu();
		// The wrapper hands over at most 16 bytes a read; menu.bin holds a sized image, then an
		// int that readImage is given with the stream, and both images must match those the game
		// loaded.
		InputStream pieces = new FilterInputStream(getClass().getResourceAsStream("/images/menu.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 16));
			}
		};
		Image title = (Image) Phone.call("readSizedImage", pieces);
		Image logo = (Image) Phone.call("readImage", pieces, Phone.call("readInt", pieces));
		assertEquals(((Image) Phone.get("titleImage")).getHeight(), title.getHeight());
		assertEquals(((Image) Phone.get("titleLogo")).getHeight(), logo.getHeight());
	}

	@Test
	public void wrapTextBreaksWhereTheNextCharacterWouldPassTheWidth() {
		Phone.start();
		String text = Actor.dialogScripts[1][0] + " " + Actor.dialogScripts[1][2];
		// At 100 pixels, each row but the last fits, adding the next row's first character would
		// not, and the rows joined give back the text unchanged.
		int lines = ((Integer) Phone.call("wrapText", text, Integer.valueOf(100))).intValue();
		String[] rows = (String[]) Phone.get("textLines");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines; i++) {
			joined.append(rows[i]);
			if (i < lines - 1) {
				assertTrue(font.stringWidth(rows[i]) <= 100);
				assertTrue(font.stringWidth(rows[i] + rows[i + 1].charAt(0)) > 100);
			}
		}
		assertTrue(lines > 3);
		assertEquals(text, joined.toString());
	}

	@Test
	public void aScriptLineLongerThanAPageIsShownPageByPage() {
		Phone.toMenu();
		Phone.freeze();
		String line = Actor.dialogScripts[1][0];
		Phone.set("scriptLines", new String[] {line});
		Phone.set("scriptIndex", Integer.valueOf(0));
		Phone.call("nextScriptLine");
		assertEquals("Leader:", Phone.get("speakerName"));
		int perPage = Phone.getInt("charsPerStep");
		// A page holds 42 characters less the speaker name: 42 − 7 = 35 for Leader:, and pages are
		// (length − 8) / 35 + 1.
		assertEquals(42 - "Leader:".length(), perPage);
		int pages = Phone.getInt("dialogPages");
		assertEquals((line.length() - "Leader:".length() - 1) / perPage + 1, pages);
		assertTrue(pages > 1);
		int from = "Leader:".length();
		for (int page = 1; page <= pages; page++) {
			Phone.call("advanceText");
			String shown = (String) Phone.get("currentLine");
			assertEquals(page, Phone.getInt("lineProgress"));
			// Each page but the last shows 36 characters from from, so its final character also
			// opens the next page; the last page runs to the end.
			String expected = page < pages ? line.substring(from, from + perPage + 1) : line.substring(from);
			assertEquals(expected, shown);
			from += perPage;
		}
		Phone.set("scriptLines", null);
		Phone.thaw();
	}
}
