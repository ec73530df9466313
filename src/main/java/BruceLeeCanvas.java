/*
 * Runs a tile-based action game on one thread: run() repeats a frame of about 50 ms that first
 * handles the key bits gathered by keyPressed for the current gameState, then advances that state,
 * then calls repaint and serviceRepaints so paint draws the same state. Images come from packed
 * .bin resources and are read into static fields in groups, loaded step by step across frames and
 * dropped again with freeImages and freeSkillImages to keep memory low. Each stage map is read
 * into tileMap, where one int per cell holds a lower tile, an upper tile and a monster type as
 * decimal digit groups; spawnEnemies turns monster cells into Monster objects and clears their
 * digits. The visible map is kept in a 12x14-tile ring buffer that the scroll methods update one
 * row or column at a time as the camera crosses tile boundaries. Progress is written to and read
 * from record 1 of a record store by saveGame and loadGame in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * run() is the game loop and paint draws its results; the tables, stage names and texts referenced
 * as Actor.* come through the Actor interface.
 */
public final class BruceLeeCanvas extends Canvas implements Runnable, Actor {

	// key bits collected in keyBits
	private static final int KEY_0 = 0x1;
	/**
	 * Each key owns one bit so several keys can be down together; run() tests them with masks and
	 * clears a bit once it has acted on it.
	 */
	private static final int KEY_1 = 0x2;
	private static final int KEY_2 = 0x4;
	private static final int KEY_3 = 0x8;
	private static final int KEY_4 = 0x10;
	private static final int KEY_5 = 0x20;
	private static final int KEY_6 = 0x40;
	private static final int KEY_7 = 0x80;
	private static final int KEY_8 = 0x100;
	private static final int KEY_9 = 0x200;
	/**
	 * The soft-key bits and KEY_FIRE are set from raw key codes plus or minus 21, 22 and 20 in
	 * keyPressed, before any game action is looked up.
	 */
	private static final int KEY_SOFT_LEFT = 0x400;
	private static final int KEY_SOFT_RIGHT = 0x800;
	/**
	 * The four direction bits come only from getGameAction, so the number keys 2, 4, 6 and 8 set
	 * digit bits instead and the movement code tests both.
	 */
	private static final int KEY_LEFT = 0x1000;
	private static final int KEY_UP = 0x2000;
	private static final int KEY_RIGHT = 0x4000;
	private static final int KEY_DOWN = 0x8000;
	private static final int KEY_FIRE = 0x10000;

	/**
	 * Values of gameState; run() and paint() both switch on them, and freeImages and
	 * loadStageImages also take STATE_TITLE, STATE_ACTION and STATE_MENU as the name of an image
	 * group.
	 */
	final static int STATE_TITLE = 1;
	final static int STATE_CUTSCENE = 7;
	final static int STATE_FADE_OUT = 8;
	final static int STATE_INTRO = 10;
	final static int STATE_LOGO = 11;
	/**
	 * Stage play; while isPlaying is false the same state shows the dialog box and keys only
	 * advance the text.
	 */
	final static int STATE_ACTION = 34;
	final static int STATE_WIN = 35;
	final static int STATE_GAMEOVER = 36;
	final static int STATE_QUIT = 39;
	final static int STATE_MENU = 46;
	final static int STATE_GAME_MENU = 47;
	final static int STATE_HELP = 48;
	final static int STATE_STORY = 49;
	final static int STATE_CONTROL_SCHEME = 50;
	final static int STATE_MISSION_BRIEFING = 51;
	final static int STATE_MAGIC_SKILLS = 52;
	final static int STATE_OPTIONS = 53;
	final static int STATE_ABOUT = 54;
	/**
	 * Entered from the left soft key during play or from hideNotify; the left soft key resumes
	 * play and restarts the music.
	 */
	final static int STATE_PAUSE = 55;
	/**
	 * STATE_LOADING reads stage sprites before play and STATE_LOADING_MENU reads menu images
	 * before the in-game menu, one image per frame.
	 */
	final static int STATE_LOADING = 56;
	final static int STATE_LOADING_MENU = 57;
	final static int STATE_OPENING_PAN = 58;

	// player states
	static final int STATE_NORMAL = 0;
	/**
	 * Values of playerState. Each skill state counts frameCounter up once per frame in run() and
	 * ends in castSkill; STATE_LEARN_SKILL is the skill icon flying to the HUD.
	 */
	static final int STATE_SKILL_SINGLE = 1;
	static final int STATE_LEARN_SKILL = 2;
	static final int STATE_SKILL_GROUP = 3;
	static final int STATE_HEAL = 4;
	static final int STATE_STRIKE = 5;
	static final int STATE_HURT = 6;
	static final int STATE_SKILL_CLOSE = 7;
	static final int STATE_SKILL_SCREEN = 9;

	/**
	 * Screen size in pixels; the camera clamps vertically against 204 rather than VIEW_H.
	 */
	private static final int VIEW_W = 176;

	private static final int VIEW_H = 208;

	/**
	 * Half the width, used to centre the stage name.
	 */
	private static final int VIEW_HW = VIEW_W / 2;

	/**
	 * World pixel at the top-left of the view; static so the static inView can read it.
	 */
	static int cameraX;

	static int cameraY;

	/**
	 * Assumed pixel width of one character; the constructor derives charsPerLine from it, and
	 * paint uses it to centre stage names.
	 */
	private int charSpacing = 6;

	/**
	 * Prefixes compared with speakerName in paint; a match at index 0 or 1 picks that portrait,
	 * and any later match or no match falls back to the third.
	 */
	private String[] speakerNames = {
			"Bruce Lee:",
			"The Princess:",
			"Leader:",
			"West Viper:",
			"Dinosaur monster:"
	};

	/**
	 * Speed while a speed boost (boostKind 1) lasts; run() restores moveStep to baseMoveStep when
	 * it expires.
	 */
	private int boostMoveStep = 6;

	/**
	 * Pixels moved per movePlayer call. The hurt knock-back raises it by 2 each frame and sets it
	 * back to 4 when STATE_HURT ends.
	 */
	private int moveStep = 4;

	private int baseMoveStep = 4;

	/**
	 * World position of the player sprite's top-left corner; its 16x16 feet box sits in the lower
	 * half of the 32-pixel-tall sprite.
	 */
	int playerX;

	int playerY;

	/**
	 * Frames the current boost lasts, 100 for speed and 1000 for attack, compared against
	 * boostTime.
	 */
	private int boostLength = 0;

	/**
	 * Size of the loaded map in tiles, copied from tileRows and tileCols by loadMap.
	 */
	private int mapRows;

	private int mapCols;

	/**
	 * Added to attackPower when an attack boost starts and subtracted when it ends.
	 */
	private int bonusAttack = 50;

	/**
	 * One entry per frame of STATE_SKILL_CLOSE: [0] lifts the blade that many pixels above the
	 * player and [1] selects the drawSkillBlade pattern. Frames 0 to 15 rise to 112 pixels and
	 * come back down; from frame 16 on, entry 15 is used.
	 */
	private int[][] animTable = {
			{0, 0}, {8, 1}, {32, 2}, {48, 2}, {64, 2}, {80, 2},
			{96, 2}, {112, 3}, {112, 3}, {96, 3}, {80, 3}, {64, 3},
			{48, 3}, {32, 3}, {8, 4}, {0, 5}};

	/**
	 * Amount drawn beside the heal effect; set to 30% of maxHp when a heal drop is taken, so 150
	 * for maxHp 500.
	 */
	private int healAmount = 20;

	/**
	 * Source rectangles {x, y, w, h} in arrowSprite, indexed by the arrow's direction in
	 * effects[i][2]: the tall ones for 0 and 3 (down, up), the wide ones for 1 and 2 (left,
	 * right).
	 */
	private static final int[][] arrowRects = {
			{0,   0, 6,  21},
			{6,   0, 22, 8 },
			{6,  12, 22, 9 },
			{27,  0, 8,  21},
		};

	/**
	 * Fifty projectile slots allocated in the constructor. Each row holds [0] x and [1] y in world
	 * pixels, [2] direction 0 to 3 as in moveWithCollision, [3] speed, [4] kind (0 arrow, 1 and 2
	 * fireball, 3 wave) and [5] age; null marks a free slot.
	 */
	int[][] effects = null;

	/**
	 * One counter shared by every kind-1 fireball: it picks their animation frame and, once past
	 * 30, removes the fireball being updated and starts again from 0.
	 */
	private int animTick = 0;

	private int spawnCount;

	/**
	 * levelAttack[level - 1], plus bonusAttack while an attack boost lasts.
	 */
	int attackPower = 100;

	/**
	 * Cause of the current hurt state: projectile hits set 0 and waves 71. The values 42 and 71
	 * keep the player hurt for six frames with knock-back and cost another 8 hp when it ends.
	 */
	int attackType = 0;

	/**
	 * Direction of the knock-back passed to movePlayer while hurt, taken from the hitting
	 * projectile; -1 when none.
	 */
	int hitDirection = -1;

	/**
	 * Counts frames a fireball spends overlapping the player. A hit only hurts while it is 0, the
	 * fireball goes after it passes 6, and it also shifts the fireball animation frame.
	 */
	private int hitCooldown = 0;

	/**
	 * Attack power per level, indexed by level - 1, so level 1 gives 100 and level 5 gives 120.
	 */
	private int[] levelAttack =
	{
		100, 105, 110, 115, 120, 130, 140, 150,
	    160, 170, 185, 200, 215, 230, 245, 265,
	    285, 305, 325, 345, 370, 395, 420, 445,
	    470, 500, 530, 560, 590, 620
	};

	/**
	 * Tells loadStage where to place the player: at the stage's entry rectangle when true, at its
	 * exit rectangle when false.
	 */
	private boolean arriveAtEntry = true;

	/**
	 * Set from the options screen, where selection 0 means on; playMusic does nothing while it is
	 * false, and run() stops music only when it is true.
	 */
	private boolean musicOn = true;

	/**
	 * Y of the first intro line; STATE_INTRO lowers it by one pixel per frame and leaves for
	 * loading once it passes -300.
	 */
	private int textY = 162;

	/**
	 * 192x224 pixels, a 12x14-tile ring buffer: one tile more than the 176x208 view each way, so a
	 * view that sits between tile boundaries is fully covered.
	 */
	private static Image backBuffer = null;

	private static Graphics backGraphics = null;

	/**
	 * Max hp gained when leaving a level, indexed by the old level: going from level 1 to 2 adds
	 * 25, from 5 to 6 adds 40. loadGame rebuilds maxHp by summing entries 1 to level - 1.
	 */
	private int[] levelHpGain =
	{
		0,   25, 25, 25, 25, 40, 40, 40, 40, 40,
		55,  55, 55, 55, 55, 70,  70, 70, 70, 70,
		85, 85, 85, 85,  85, 90, 90, 90, 90, 90
	};

	/**
	 * Per stage; a false entry stops that stage's type-7 monster from spawning. Saved and
	 * restored.
	 */
	boolean[] bossAlive = {true, true, true, true, true, true, true, true};

	/**
	 * Hit points of the type-7 monster on each map; other monsters take theirs from the Actor stat
	 * tables divided by 10.
	 */
	private int[] bossHp = {0, 1500, 0, 0, 1500, 2625, 0, 3000};

	/**
	 * Per stage; the exit rectangle only leads on while the entry is true. Reset from
	 * Actor.initialExitOpen and opened by the story events in run().
	 */
	boolean[] exitOpen = new boolean[8];

	/**
	 * Reset by resetGame and carried through saveGame and loadGame.
	 */
	boolean bossEngaged = false;

	/**
	 * Checked before each movePlayer call in run(); run() sets all four back to true every playing
	 * frame, so a cleared flag blocks that direction for one frame.
	 */
	static boolean allowMoveDown = true;

	static boolean allowMoveLeft = true;

	static boolean allowMoveRight = true;

	static boolean allowMoveUp = true;

	/**
	 * Right limit for dialog text: a row is full once textLeft + charSpacing * charsDrawn passes
	 * it.
	 */
	private int textRight = 0;

	private int textLeft = 0;

	int sparkCount = 0;

	/**
	 * Player hit points; the game ends when hp drops below 0, not when it reaches 0.
	 */
	int hp = 500;

	/**
	 * Index into Actor.dialogScripts for the dialog started when isPlaying turns false; the story
	 * events set it to 10, 13 or 17. Also saved.
	 */
	int pendingBonus = 0;

	/**
	 * Sum of the scoreValue of killed monsters; passing scoreThreshold raises the level.
	 */
	private int score = 0;

	/**
	 * Current stage, used to index entryRects, exitRects and the facing tables and passed to
	 * loadStage, which sets mapIndex from it.
	 */
	int stageIndex = 0;

	/**
	 * Text of the dialog page being typed, cut from scriptLine by advanceText.
	 */
	private String currentLine = null;

	/**
	 * Position in currentLine of the next character to type.
	 */
	private int charIndex = 0;

	/**
	 * Frames since each skill slot started recharging; a skill becomes ready when chargeTimers /
	 * 50 reaches 16, after 800 frames, and the HUD draws its bar chargeTimers / 50 pixels wide.
	 */
	private long[] chargeTimers = {0L, 0L, 0L, 0L};

	/**
	 * Pixel offset within the current dialog row where the next character goes.
	 */
	private int textX = 0;

	/**
	 * Ring-buffer origin in tiles: the backBuffer column (0 to 11) and row (0 to 13) holding the
	 * top-left visible tile.
	 */
	private int tileScrollX;

	private int tileScrollY;

	/**
	 * Cycles 0 to 19 so the dialog's page icon drops 4 pixels for half of each cycle.
	 */
	private int blinkTimer = 0;

	/**
	 * Skill items collected; picks the loadSkillImages number the next item teaches (0, 1, then 3,
	 * then 2) and is saved.
	 */
	int itemCount = 0;

	/**
	 * savedLevel, savedScore and the two saved skill arrays hold the values at death across the
	 * loadGame call, so saveGame can write them while gameState is STATE_GAMEOVER.
	 */
	private int savedLevel = 0;

	private int savedScore = 0;

	int deathCount = 0;

	private boolean[] savedSkillReady = {false, false, false, false};

	private boolean[] savedSkillCharging = {false, false, false, false};

	/**
	 * Width in pixels of each of the eleven black bars in the cutscene and fade; 16 covers a whole
	 * column.
	 */
	private int transitionStep = 0;

	/**
	 * Drawing surface of dialogImage; drawDialogHeader clears it and run() adds one character per
	 * frame.
	 */
	private Graphics dialogGraphics = null;

	/**
	 * False while a story dialog is shown; run() then skips play logic and uses keys to page the
	 * text.
	 */
	boolean isPlaying = true;

	/**
	 * Animation start value handed to each new Monster; derived from animationFrame in
	 * spawnEnemies.
	 */
	private int animFrame;

	/**
	 * Number of pages the current script line needs; see nextScriptLine.
	 */
	private int dialogPages = 0;

	private int charsPerLine = 0;

	/**
	 * 176x44 offscreen image holding the typed dialog text, drawn at y 160.
	 */
	private Image dialogImage = null;

	/**
	 * Walking cycles; frames are numbered 1 to 12 in groups of three per facing (down 1-3, left
	 * 4-6, right 7-9, up 10-12), and the first of each group is the standing pose.
	 */
	private int[] walkFramesDown = {1, 2, 1, 3};

	/**
	 * HUD slot of the skill icon flying up in STATE_LEARN_SKILL.
	 */
	private int learntSkill = 0;

	/**
	 * Frame count of the learning and heal effects, which last 10 and 15 frames.
	 */
	private int effectTimer = 0;

	int playerState = STATE_NORMAL;

	/**
	 * Per-frame step that moves the learning icon from effectX, effectY to its HUD slot in ten
	 * frames.
	 */
	private int iconStepX;

	private int iconStepY;

	/**
	 * Screen position of the learning icon or the heal text, moved each frame in run().
	 */
	private int effectX;

	private int effectY;

	/**
	 * Incremented for each monster cell read by loadMap and decremented for each kill.
	 */
	private int enemyCount;

	private int killCount = 0;

	// stage entrance areas, touching one leads to the previous stage
	private int[][] entryRects = {{0, 352, 0, 0}, {0, 288, 16, 16}, {48, 16, 16, 16}, {64, 48, 16, 16}, {0, 80, 16, 16},
			{384, 416, 16, 16}, {16, 80, 16, 16}, {400, 496, 16, 16}};

	/**
	 * entryFacing gives playerFrame on arriving at a stage's entry, exitFacing on arriving at its
	 * exit. The rectangles above are {x, y, w, h} in world pixels, and the zero-size ones can
	 * never contain a point.
	 */
	private int[] entryFacing = {7, 7, 1, 1, 7, 4, 7, 4};

	// stage exit areas, touching one leads to the next stage
	private int[][] exitRects = {{384, 336, 16, 16}, {336, 16, 16, 16}, {384, 32, 16, 16}, {464, 112, 16, 16},
			{464, 384, 16, 16}, {192, 64, 16, 16}, {256, 464, 16, 16}, {0, 0, 0, 0}};

	private int[] exitFacing = {4, 1, 4, 4, 4, 1, 4, 0};

	/**
	 * Frames spent in the current strike, hurt or skill state; reset when each ends.
	 */
	int frameCounter;

	/**
	 * Source rectangles in bladeFrames for the single-target skill: [0] for facing up, [1] down,
	 * [2] left, [3] right.
	 */
	private int[][] dirRects = {{0, 0, 16, 34}, {16, 0, 16, 34}, {32, 0, 34, 16}, {32, 16, 34, 17}};

	/**
	 * Small system font used for all text and for character widths in wrapText and the dialog.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private int[][] fxERects = {{0, 0, 52, 43}, {54, 0, 45, 43}, {0, 46, 53, 43}, {54, 46, 43, 43}};

	/**
	 * Cycles 0 to 19 to flash the icons of ready skills; it steps once per ready skill each frame.
	 */
	private int readyBlink = 0;

	/**
	 * Per stage; a false entry stops that stage's type-8 monster from spawning. Saved and
	 * restored.
	 */
	boolean[] helperPresent = {true, true, true, true, true, true, true, true};

	/**
	 * 1-based level; indexes levelAttack[level - 1] and levelHpGain[level].
	 */
	int level = 1;

	/**
	 * Portrait choice 0 to 2 for the dialog, recomputed on the first page of each line.
	 */
	private int speakerIndex = 0;

	private String speakerName = null;

	/**
	 * Length of the speaker prefix including its colon; the text pages start at that index.
	 */
	private int lineChars = 0;

	/**
	 * First visible line in the scrolling text screens, kept between 0 and lineCount - 5.
	 */
	private int scrollIndex = 0;

	/**
	 * Lines available in the current text screen, from wrapText or the length of a text table.
	 */
	private int lineCount = 0;

	private int[][] fxDRects = {{0, 0, 17, 41}, {18, 0, 19, 41}, {37, 0, 20, 41}};

	/**
	 * Eight source rectangles in fxA chosen by drawBlade.
	 */
	private int[][] bladeRects = {{0, 0, 19, 30}, {25, 0, 21, 38}, {49, 0, 20, 39}, {0, 34, 22, 41}, {22, 39, 23, 33},
			{45, 38, 24, 34}, {0, 47, 22, 33}, {23, 77, 23, 30}};

	/**
	 * Shared tick: counts loading frames on the title, win and game-over screens, times the logo
	 * for 40 frames, and cycles 0 to 19 in menus so the selector arrows move 2 pixels every 10
	 * ticks.
	 */
	private static int menuTick;

	/**
	 * Loaded with the title group by loadTiles(8) and not dropped by freeImages; holds the menu
	 * arrows and the dialog page icon.
	 */
	private static Image iconSheet;

	/**
	 * Two 12x12 cells drawn in the bottom corners by drawSkillIcon.
	 */
	private static Image skillIcons;

	private static Image logoImage;

	private static Image dialogBackground;

	/**
	 * Stage sprite group, read one per frame from run.bin by loadStageImages(STATE_ACTION) and set
	 * to null by freeImages(STATE_ACTION).
	 */
	static Image kickSprite;

	private static Image arrowSprite;

	static Image bossSprite;

	static Image enemySpriteA;

	static Image enemySpriteB;

	static Image sparkSprite;

	private static Image fireballSprite;

	private static Image waveSprite;

	static Image walkSprite;

	static Image jumpSprite;

	static Image fallSprite;

	static Image hitSprite;

	static Image deathSprite;

	static Image specialSprite;

	static Image spinSprite;

	/**
	 * Menu group, read from menu.bin by loadStageImages(STATE_MENU) and set to null by
	 * freeImages(STATE_MENU).
	 */
	private static Image menuBackground;

	private static Image selectorImage;

	private static Image menuButton;

	private static Image hudIcons;

	/**
	 * Dialog group, read by loadDialogImages and set to null when the last line of a dialog is
	 * dismissed.
	 */
	private static Image dialogTextA;

	private static Image dialogTextB;

	private static Image dialogTextC;

	private static Image menuAlt;

	private static Image playerStrike;

	private static Image playerHurt;

	private static Image playerIdle;

	static Image dropSprite;

	private static Image titleImage;

	private static Image titleLogo;

	private static Image digitSheet;

	private static Image optionImage;

	private static Image hudBars;

	/**
	 * Skill images: loadSkillImages reads the pair a skill needs from skill.bin and
	 * freeSkillImages releases them.
	 */
	private static Image bladeFrames;

	private static Image fxB;

	private static Image fxC;

	private static Image fxE;

	private static Image fxD;

	private static Image fxA;

	/**
	 * Only set by loadTiles for map index 8 and released by freeImages(STATE_TITLE).
	 */
	private static Image titleBackground;

	/**
	 * When true, run() deletes any type-7 monster instead of updating it; spawnEnemies resets it.
	 */
	boolean bossCleared = false;

	/**
	 * True while characters of the current dialog page are still being typed; keys only page
	 * forward once it is false.
	 */
	private boolean dialogActive = true;

	/**
	 * Per-stage story flags with lengths 2, 4, 2, 3, 3, 4, 1 and 3, saved and loaded in this
	 * order. [1][3] and [7][2] stop those maps' type-7 monster from spawning, and [3][2], [4][2]
	 * and [5][3] mark the story events of stages 3 to 5 as done.
	 */
	boolean[][] skillsUnlocked = {{false, false}, {false, false, false, false}, {false, false}, {false, false, false},
			{false, false, false}, {false, false, false, false}, {false}, {false, false, false}};

	/**
	 * A ready skill can be cast with its key and flashes on the HUD.
	 */
	private boolean[] skillReady = {false, false, false, false};

	/**
	 * Set by the 2+4+6+8 combination in updateKeys; lets a skill key work without a ready skill.
	 */
	private boolean cheatSkills = false;

	/**
	 * Skills recharging after being cast; saved together with skillReady as one flag per skill.
	 */
	private boolean[] skillCharging = {false, false, false, false};

	/**
	 * Cleared by hideNotify and set by showNotify; while false run() skips input and updates but
	 * keeps repainting.
	 */
	boolean visible = true;

	boolean itemPending = false;

	/**
	 * Set by the 1+3+7+9 combination; run() then raises hp from below 0 back to 0 each frame.
	 */
	private boolean cheatLife = false;

	private boolean keepEnemies = true;

	/**
	 * Ends the loop in run(), which then destroys the midlet.
	 */
	private boolean quitRequested = false;

	/**
	 * Static bitmask of held keys: keyPressed ORs bits in, keyReleased clears all of them outside
	 * the main menu, and run() clears bits it has acted on.
	 */
	private static int keyBits;

	private int[] walkFramesLeft = {4, 5, 4, 6};

	/**
	 * Collision table per map: 0 uses tileBlockA, 1 tileBlockB, 2 tileBlockC.
	 */
	private int[] tileTypeSet = {0, 0, 0, 1, 2, 1, 2, 2};

	/**
	 * Step counter for loadStageImages; each value loads one item.
	 */
	private int loadStep = 0;

	/**
	 * Active drop boost: 0 none, 1 speed, 2 attack; also picks the HUD icon row.
	 */
	int boostKind = 0;

	/**
	 * Frames the current boost has lasted.
	 */
	private long boostTime = 0L;

	/**
	 * Lines of the running dialog, each of the form "speaker:text"; nextScriptLine needs a colon
	 * in every line.
	 */
	private String[] scriptLines = null;

	private int scriptIndex = 0;

	/**
	 * Per upper-tile id: 1 blocks walking in moveWithCollision, 2 is drawn over the sprites by
	 * drawEffects, 0 is neither, and ids past the end count as 0. tileBlockB and tileBlockC work
	 * the same way for the other maps.
	 */
	private int[] tileBlockA = {0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1,
			1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0};

	private int[] tileBlockB = {0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1,
			1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};

	private int[] tileBlockC = {0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0, 0, 1,
			1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
			0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1};

	/**
	 * What STATE_LOADING leads to: 0 a new game through the opening pan, 1 a loaded save through
	 * the fade, 2 back into the stage still in memory through the fade without reloading it.
	 */
	private int nextMode = 0;

	/**
	 * Selected item: main menu 0 to 5 with left and right, game menu 0 to 5 and help 0 to 3 with
	 * up and down.
	 */
	private int menuIndex;

	/**
	 * {y, height} of each main-menu item's label in titleLogo.
	 */
	private int[][] menuRects = {{0, 11}, {12, 14}, {26, 13}, {39, 16}, {55, 13}, {68, 15}};

	private GameMidlet midlet;

	int struckMonster = -1;

	int sparkFrame = 0;

	/**
	 * Screen that options and help return to: STATE_MENU, or the in-game menu for any other value,
	 * which covers the initial 1.
	 */
	private int returnMode = 1;

	/**
	 * skipExitCheck and skipEntryCheck are set by loadStage when the player is placed on a
	 * trigger, so that trigger does not fire until the player has stepped off it once.
	 */
	private boolean skipExitCheck = true;

	private boolean skipEntryCheck = true;

	/**
	 * Eight bytes put in front of each image's data by readImage and readSizedImage.
	 */
	private int[] pngHeader = {137, 80, 78, 71, 13, 10, 26, 10};

	/**
	 * Index in scriptLine where the next page starts.
	 */
	private int scriptOffset = 0;

	/**
	 * Ten {x, y, start phase} burst positions around the player for the close skill; built in
	 * loadSkillImages(3) and dropped when the skill ends.
	 */
	private int[][] enemySlots = null;

	/**
	 * Camera at the last ring-buffer update; a change of camera / 16 triggers one scroll call.
	 */
	private int lastCamX = 0;

	private int lastCamY = 0;

	private int[] walkFramesRight = {7, 8, 7, 9};

	/**
	 * Current frame of the player sheets, 1 to 12; static and set before any instance exists.
	 */
	static int playerFrame;

	/**
	 * Player position on screen, playerX - cameraX; kept up to date by movePlayer, moveCamera and
	 * the opening pan.
	 */
	int screenX;

	int screenY;

	/**
	 * Four 175-pixel-tall frames of the full-screen skill column in fxC.
	 */
	private int[][] fxCRects = {{0, 0, 22, 175}, {22, 0, 26, 175}, {48, 0, 28, 175}, {78, 0, 25, 175}};

	/**
	 * One int per map cell, row-major with a stride of mapCols: lower tile + 100 * upper tile +
	 * 10000 * monster type. A cell of 21203 has lower tile 3, upper tile 12 and monster type 2;
	 * spawnEnemies subtracts the type once it spawns the monster.
	 */
	private static int[] tileMap;

	/**
	 * Frame count of the win, game-over and opening-pan sequences.
	 */
	private int timer = 0;

	/**
	 * tileRows and tileCols give each of the eight maps its size in tiles.
	 */
	private static int[] tileRows;

	/**
	 * Map loaded by loadMap; selects tileTypeSet, boss hp and monster stat levels.
	 */
	static int mapIndex;

	private static int[] tileCols;

	private static Image tileset;

	private int[][] fxBRects = {{0, 0, 54, 55}, {54, 0, 56, 55}, {0, 55, 54, 55}, {54, 55, 55, 55}};

	/**
	 * Current MIDI player, or null once stopMusic has closed it.
	 */
	private Player musicPlayer;

	/**
	 * Options choice: 0 music on, 1 off.
	 */
	private int menuSelection = 0;

	/**
	 * Monster slots filled from 0 by spawnEnemies; a slot is set to null when its monster is
	 * killed or removed.
	 */
	private Monster[] enemies = new Monster[80];

	/**
	 * Next free slot in enemies during spawnEnemies.
	 */
	private int spawnedCount;

	public int gameState = STATE_TITLE;

	/**
	 * Line count of the last complete wrapText run, used by the intro screen.
	 */
	private int lineTotal;

	/**
	 * Characters on the current dialog row so far, including the speaker name typed by
	 * drawDialogHeader on the first row.
	 */
	private int charsDrawn = 0;

	/**
	 * Dialog row being typed, 0 or 1; reaching 2 ends the page.
	 */
	private int lineIndex = 0;

	/**
	 * Script line being paged, "speaker:text".
	 */
	private String scriptLine = null;

	/**
	 * Pages of the current script line shown so far; equals dialogPages when the line is done.
	 */
	private int lineProgress = 0;

	/**
	 * Characters per dialog page: two rows of charsPerLine minus the speaker prefix.
	 */
	private int charsPerStep = 0;

	/**
	 * Cycling counter that spawnEnemies turns into animFrame.
	 */
	private int animationFrame = 0;

	/**
	 * Output buffer of wrapText, 100 lines.
	 */
	private String[] textLines = null;

	/**
	 * frameStart and frameEnd measure one pass of the loop for the 50 ms pacing.
	 */
	private long frameStart;

	private long frameEnd;

	/**
	 * Stream kept open across loadStageImages calls, opened at step 0 and closed at the last step.
	 */
	private InputStream resourceStream = null;

	int maxHp = 500;

	/**
	 * Score needed for the next level; rises by 1000 + 100 * level at each level-up.
	 */
	private int scoreThreshold = 1000;

	private int linesShown = 0;

	/**
	 * Up walking cycle, frames 10 to 12.
	 */
	private int[] walkFramesUp = {10, 11, 10, 12};

	private int walkStep = 0;

	static {
		// Start facing: the first down-facing frame.
		playerFrame = 1;
	}

	/**
	 * Sets up the canvas: full screen, the ring buffer, the per-map sizes, the dialog bounds and
	 * the title images.
	 */
	public BruceLeeCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		keyBits = 0;

		backBuffer = Image.createImage(192, 224);
		backGraphics = backBuffer.getGraphics();
		gameState = STATE_TITLE;

		// Columns and rows of maps 0 to 7; map 3 is 30x30 tiles, or 480x480 pixels.
		tileCols = new int[] {
			25, 30, 25, 30, 30, 25, 30, 32
		};
		tileRows = new int[] {
			25, 25, 25, 30, 30, 30, 30, 32
		};

		textLeft = 20;
		textRight = 140;
		// (140 - 20) / 6 + 1 = 21 characters per dialog row.
		charsPerLine = (textRight - textLeft) / charSpacing + 1;

		cameraX = 0;
		cameraY = 0;
		// Index 8 is not a stage: tilesetOfMap[8] is 0, which loads the title background,
		// iconSheet and skillIcons.
		loadTiles(8);

		menuTick = 0;
		textLines = new String[100];
		effects = new int[50][];
	}

	/**
	 * Greedy wrap by pixel width: characters are added to the line while they fit in maxWidth, and
	 * one that does not fit closes the line and starts the next. Lines go into textLines from 0,
	 * and the count is returned and stored in lineTotal. An empty string returns 0 and leaves
	 * lineTotal as it was.
	 */
	private int wrapText(String text, int maxWidth) {
		int lineCharCount = 0;
		int lines = 0;
		int currentWidth = 0;
		int row = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			int charWidth = font.charWidth(text.charAt(i));
			// The last character ends the loop: everything from start is stored as the final line
			// without a width check.
			if (i == text.length() - 1) {
				textLines[row] = text.substring(start);
				lines++;
				lineTotal = lines;
				return lines;
			}
			if (currentWidth >= 0 && currentWidth + charWidth <= maxWidth) {
				currentWidth += charWidth;
				lineCharCount++;
			} else {
				// Closes the line before the character that did not fit; that character becomes
				// the first of the new line with its width already counted.
				textLines[row] = text.substring(start, start + lineCharCount);
				start += lineCharCount;
				lineCharCount = 1;
				currentWidth = charWidth;
				row++;
				lines++;
			}
		}
		return lines;
	}

	// resources hold PNG data without the 8-byte signature
	private Image readImage(InputStream in, int len) throws IOException {
		// Builds a complete PNG in memory: the header, then exactly len bytes from the stream.
		// readFully throws if the stream ends early, and every caller swallows the exception.
		byte[] data = new byte[len + 8];
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) pngHeader[i];
		}
		new DataInputStream(in).readFully(data, 8, data.length - 8);
		return Image.createImage(data, 0, data.length);
	}

	private Image readSizedImage(InputStream in) throws IOException {
		// Same as readImage, but the data length comes from a 4-byte big-endian prefix, so several
		// images can follow one another in one stream.
		byte[] data = new byte[readInt(in) + 8];
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) pngHeader[i];
		}
		new DataInputStream(in).readFully(data, 8, data.length - 8);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Draws cell number frame (1-based) of a sheet of clipW x clipH cells in row-major order by
	 * clipping to one cell at dx, dy and shifting the whole sheet. A 64-pixel-wide sheet of
	 * 16-pixel cells has 4 columns, so frame 6 is column 1, row 1, and the sheet is drawn at dx -
	 * 16, dy - 16. The clip is reset to the view afterwards.
	 */
	private static void drawTiledClip(Graphics g, Image image, int dx, int dy, int frame, int clipW, int clipH) {
		g.setClip(dx, dy, clipW, clipH);
		int cols = image.getWidth() / clipW;
		g.drawImage(image, dx - (frame - 1) % cols * clipW, dy - (frame - 1) / cols * clipH, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, VIEW_W, VIEW_H);
	}

	private void drawRect(Graphics g, Image image, int dx, int dy, int[] rect) {
		drawSprite(g, image, dx, dy, rect[0], rect[1], rect[2], rect[3], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clips to w x h at dx, dy and draws the whole image shifted so the source point srcX, srcY
	 * lands on dx, dy.
	 */
	private static void drawSprite(Graphics g, Image image, int dx, int dy, int srcX, int srcY, int w, int h, int anchor) {
		g.setClip(dx, dy, w, h);
		g.drawImage(image, dx - srcX, dy - srcY, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, VIEW_W, VIEW_H);
	}

	/**
	 * Draws on-screen monsters through their own render, then each projectile by kind at its world
	 * position minus the camera.
	 */
	private void drawSprites(Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && inView(enemies[i].posX, enemies[i].posY)) {
				enemies[i].render(g);
			}
		}

		for (int i = 0; i < 50; i++) {
			if (effects[i] == null)
				continue;

			if (effects[i][4] == 0) {
				drawRect(g, arrowSprite, effects[i][0] - cameraX, effects[i][1] - cameraY, arrowRects[effects[i][2]]);
			} else if (effects[i][4] == 1) {
				// Fireballs have three 16-pixel frames side by side; kind 1 animates from the
				// shared animTick, kind 2 from its own age, and both are drawn 20 pixels above
				// their position.
				drawSprite(g, fireballSprite, effects[i][0] - cameraX, effects[i][1] - cameraY - 20, (animTick + hitCooldown) % 3 << 4, 0, 16, 33, Graphics.LEFT | Graphics.TOP);
			} else if (effects[i][4] == 2) {
				drawSprite(g, fireballSprite, effects[i][0] - cameraX, effects[i][1] - cameraY - 20, (effects[i][5] + hitCooldown) % 3 << 4, 0, 16, 33, Graphics.LEFT | Graphics.TOP);
			} else if (effects[i][4] == 3) {
				// Wave rows are 20 pixels tall and change every 10 frames of age: age 0-9 shows
				// row 0, age 10-19 row 1.
				drawSprite(g, waveSprite, effects[i][0] - cameraX, effects[i][1] - cameraY, 0, effects[i][5] / 10 * 20, 144, 20, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Chooses the player image by playerState. (playerFrame - 1) / 3 is the facing (0 down, 1
	 * left, 2 right, 3 up), which also picks the frame in the strike and hurt sheets.
	 */
	private void drawPlayer(Graphics g) {
		if (playerState == STATE_NORMAL) {
			drawTiledClip(g, playerIdle, screenX, screenY, playerFrame, 21, 32);
		} else if (playerState == STATE_SKILL_SINGLE) {
			// For the first 12 frames the strike pose alternates with the idle pose every two
			// frames.
			if (frameCounter < 12 && frameCounter % 4 < 2) {
				drawTiledClip(g, playerStrike, screenX, screenY, (playerFrame - 1) / 3 + 1, 30, 32);
			} else {
				drawTiledClip(g, playerIdle, screenX, screenY, playerFrame, 21, 32);
			}
			int dir = (playerFrame - 1) / 3;

			// Three blades leave in staggered windows (frames 0-11, 5-15 and 9-19), starting 16,
			// 48 and 80 pixels out and moving 8 pixels per frame in a four-frame cycle. Facing
			// down at frameCounter 6, the first is drawn 32 pixels below the player and the second
			// 64.
			if (dir == 0) {
				if (frameCounter < 12) {
					drawRect(g, bladeFrames, screenX, screenY + 16 + 8 * (frameCounter % 4), dirRects[1]);
				}
				if (frameCounter > 4 && frameCounter < 16) {
					drawRect(g, bladeFrames, screenX, screenY + 48 + 8 * (frameCounter % 4), dirRects[1]);
				}
				if (frameCounter > 8 && frameCounter < 20) {
					drawRect(g, bladeFrames, screenX, screenY + 80 + 8 * (frameCounter % 4), dirRects[1]);
				}
			} else if (dir == 3) {
				if (frameCounter < 12) {
					drawRect(g, bladeFrames, screenX, screenY - 16 - 8 * (frameCounter % 4), dirRects[0]);
				}
				if (frameCounter > 4 && frameCounter < 16) {
					drawRect(g, bladeFrames, screenX, screenY - 48 - 8 * (frameCounter % 4), dirRects[0]);
				}
				if (frameCounter > 8 && frameCounter < 20) {
					drawRect(g, bladeFrames, screenX, screenY - 80 - 8 * (frameCounter % 4), dirRects[0]);
				}
			} else if (dir == 1) {
				if (frameCounter < 12) {
					drawRect(g, bladeFrames, screenX - 16 - 8 * (frameCounter % 4), screenY + 8, dirRects[2]);
				}
				if (frameCounter > 4 && frameCounter < 16) {
					drawRect(g, bladeFrames, screenX - 48 - 8 * (frameCounter % 4), screenY + 8, dirRects[2]);
				}
				if (frameCounter > 8 && frameCounter < 20) {
					drawRect(g, bladeFrames, screenX - 80 - 8 * (frameCounter % 4), screenY + 8, dirRects[2]);
				}
			} else if (dir == 2) {
				if (frameCounter < 12) {
					drawRect(g, bladeFrames, screenX + 16 + 8 * (frameCounter % 4), screenY + 8, dirRects[3]);
				}
				if (frameCounter > 4 && frameCounter < 16) {
					drawRect(g, bladeFrames, screenX + 48 + 8 * (frameCounter % 4), screenY + 8, dirRects[3]);
				}
				if (frameCounter > 8 && frameCounter < 20) {
					drawRect(g, bladeFrames, screenX + 80 + 8 * (frameCounter % 4), screenY + 8, dirRects[3]);
				}
			}
		} else if (playerState == STATE_LEARN_SKILL) {
			drawTiledClip(g, playerIdle, screenX, screenY, playerFrame, 21, 32);
		} else if (playerState == STATE_HEAL) {
			drawTiledClip(g, playerIdle, screenX, screenY, playerFrame, 21, 32);
		} else if (playerState == STATE_HURT) {
			// The hurt sheet has one 32-pixel row per facing.
			drawSprite(g, playerHurt, screenX, screenY, 0, (playerFrame - 1) / 3 << 5, 27, 32, Graphics.TOP | Graphics.LEFT);
		} else if (playerState == STATE_STRIKE) {
			int frame = (playerFrame - 1) / 3 + 1;
			int sx = screenX;
			int sy = screenY;
			// The fourth strike frame (facing up) is drawn 2 pixels left and 1 pixel up.
			if (frame == 4) {
				sy--;
				sx = screenX - 2;
			}
			drawTiledClip(g, playerStrike, sx, sy, frame, 30, 32);
		}
	}

	/**
	 * Draws what lies over the player and monsters: upper tiles marked 2 in the map's collision
	 * table, then the overlay of the current skill, learning or heal effect.
	 */
	private void drawEffects(Graphics g) {
		int offX = cameraX % 16, offY = cameraY % 16;

		// foreground tiles are drawn over the sprites
		for (int i = 0; i < 13; i++) {
			for (int j = 0; j < 11; j++) {
				// Same cell arithmetic as drawTileMap, over 11 columns and 13 rows of the view.
				int index = cameraX / 16 + j + (cameraY / 16 + i) * mapCols;
				int tileId = tileMap[index] / 100 % 100;
				int collisionType = tileTypeSet[mapIndex];
				boolean isBlock;
				if (collisionType == 0) {
					isBlock = tileId < tileBlockA.length && tileBlockA[tileId] == 2;
				} else if (collisionType == 1) {
					isBlock = tileId < tileBlockB.length && tileBlockB[tileId] == 2;
				} else if (collisionType == 2 && tileId < tileBlockC.length && tileBlockC[tileId] == 2) {
					isBlock = true;
				} else {
					isBlock = false;
				}
				if (isBlock) {
					drawTiledClip(g, tileset, -offX + (j << 4), -offY + (i << 4), tileId, 16, 16);
				}
			}
		}

		if (playerState == STATE_LEARN_SKILL) {
			drawSprite(g, hudBars, effectX, effectY, learntSkill << 4, 0, 16, 16, Graphics.TOP | Graphics.LEFT);
		} else if (playerState == STATE_SKILL_GROUP) {
			drawRect(g, fxD, screenX, screenY - 8, fxDRects[frameCounter % 2 + 1]);
			drawRect(g, fxB, screenX - 16, screenY - 16, fxBRects[frameCounter % 4]);
		} else if (playerState == STATE_HEAL) {
			// Heal text: a label, a sign cell from digitSheet, then the amount.
			drawSprite(g, hudIcons, effectX, effectY, 21, 0, 21, 11, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, digitSheet, effectX + 22, effectY, 84, 0, 7, 7, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, effectX + 30, effectY, healAmount);
		} else if (playerState == STATE_SKILL_CLOSE) {
			// From frame 16 the blade stays at rest and the bursts play: phase = (frameCounter -
			// 16) / 2, and each slot shows its four fxE frames from its start phase on. At
			// frameCounter 20, phase 2, slots starting at phase 1 show frame 1 and slots starting
			// at phase 2 show frame 0.
			if (frameCounter >= 16) {
				drawSkillBlade(g, animTable[15][1], screenX, screenY);
				for (int i = 0; i < enemySlots.length; i++) {
					int phase = (frameCounter - 16) / 2;
					int startFrame = enemySlots[i][2];
					int endFrame = startFrame + 4;
					int relativeFrame = phase - startFrame;
					if (phase >= startFrame && phase < endFrame) {
						drawRect(g, fxE, enemySlots[i][0], enemySlots[i][1], fxERects[relativeFrame]);
					}
				}
			} else {
				drawSkillBlade(g, animTable[frameCounter][1], screenX, screenY - animTable[frameCounter][0]);
			}
		} else if (playerState == STATE_SKILL_SCREEN) {
			drawRect(g, fxD, screenX, screenY, fxDRects[frameCounter % 2 + 1]);
			// Three full-height columns at bladeBaseX + 20, + 80 and + 140 each play four frames,
			// offset by two frames from the one before, so they sweep left to right over an
			// eight-frame cycle. bladeBaseX lies between -10 and 9.
			int bladeBaseX = screenX % 20 - 10;

			if ((frameCounter % 8) < 4) {
				drawRect(g, fxC, bladeBaseX + 20, 0, fxCRects[frameCounter % 8]);
			}

			if (((frameCounter % 8) > 1) && ((frameCounter % 8) < 6)) {
				drawRect(g, fxC, bladeBaseX + 80, 0, fxCRects[frameCounter % 8 - 2]);
			}

			if ((frameCounter % 8) > 3) {
				drawRect(g, fxC, bladeBaseX + 140, 0, fxCRects[frameCounter % 8 - 4]);
			}
		}
	}

	// the back buffer is a ring buffer of 12x14 tiles, drawn in four parts
	private void drawBackground(Graphics g) {
		// Draws the ring buffer unrolled in four pieces: the part from the origin column and row
		// to the buffer's end goes at the top-left, the wrapped part after it. With tileScrollX 3,
		// columns 3-11 (144 pixels) go at x = -offX and columns 0-2 at 144 - offX, where offX and
		// offY are the camera's offset inside its tile.
		int offX = cameraX % 16, offY = cameraY % 16;
		drawSprite(g, backBuffer, 0 - offX, 0 - offY, tileScrollX << 4, tileScrollY << 4, 12 - tileScrollX << 4, 14 - tileScrollY << 4, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, backBuffer, (12 - tileScrollX << 4) - offX, 0 - offY, 0, tileScrollY << 4, tileScrollX << 4, 14 - tileScrollY << 4, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, backBuffer, 0 - offX, (14 - tileScrollY << 4) - offY, tileScrollX << 4, 0, 12 - tileScrollX << 4, tileScrollY << 4, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, backBuffer, (12 - tileScrollX << 4) - offX, (14 - tileScrollY << 4) - offY, 0, 0, tileScrollX << 4, tileScrollY << 4, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the corner icons for a screen: 0 the right one only, 1 the left one only, 2 to 4 both,
	 * 5 the left corner with the other cell.
	 */
	private void drawSkillIcon(Graphics g, int index) {
		switch (index) {
			case 0:
				drawSprite(g, skillIcons, 164, 192, 0, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				drawSprite(g, skillIcons, 0, 192, 12, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				drawSprite(g, skillIcons, 0, 192, 12, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				drawSprite(g, skillIcons, 164, 192, 0, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				drawSprite(g, skillIcons, 0, 192, 12, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				drawSprite(g, skillIcons, 164, 192, 0, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				drawSprite(g, skillIcons, 0, 192, 12, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				drawSprite(g, skillIcons, 164, 192, 0, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				break;
			case 5:
				drawSprite(g, skillIcons, 0, 192, 0, 0, 12, 12, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
		}
	}

	/**
	 * Blade patterns from animTable: 2 and 3 draw a trail of three blades 4 pixels apart, below
	 * the main blade for 2 and above it for 3.
	 */
	private void drawSkillBlade(Graphics g, int index, int dx, int dy) {
		switch (index) {
		case 0:
			drawBlade(g, dx, dy, 0);
			break;
		case 1:
			drawBlade(g, dx, dy, 1);
			break;
		case 2:
			drawBlade(g, dx, dy + 8, 3);
			drawBlade(g, dx, dy + 4, 2);
			drawBlade(g, dx, dy, 1);
			break;
		case 3:
			drawBlade(g, dx, dy - 8, 6);
			drawBlade(g, dx, dy - 4, 5);
			drawBlade(g, dx, dy, 4);
			break;
		case 4:
			drawBlade(g, dx, dy, 4);
			break;
		case 5:
			drawBlade(g, dx, dy, 7);
			break;
		default:
			break;
		}
	}

	private void drawBlade(Graphics g, int dx, int dy, int index) {
		drawSprite(g, fxA, dx, dy, bladeRects[index][0], bladeRects[index][1], bladeRects[index][2], bladeRects[index][3], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws number with 7-pixel digit cells from digitSheet and returns how many digits it took,
	 * so callers can place the next item after it.
	 */
	private int drawNumber(Graphics g, int dx, int dy, int number) {
		String numStr = String.valueOf(number);
		for (int k = 0; k < numStr.length(); k++) {
			int digit = numStr.charAt(k) - '0';
			drawSprite(g, digitSheet, dx + k * 7, dy, digit * 7, 0, 7, 7, Graphics.TOP | Graphics.LEFT);
		}
		return numStr.length();
	}

	/**
	 * Fills a downward triangle 13 pixels wide at the bottom middle of the text area, one line per
	 * row.
	 */
	private static void drawArrowDown(Graphics g, int dx, int dy, int color) {
		g.setColor(color);
		g.drawLine(70, 165, 82, 165);
		g.drawLine(71, 166, 81, 166);
		g.drawLine(72, 167, 80, 167);
		g.drawLine(73, 168, 79, 168);
		g.drawLine(74, 169, 78, 169);
		g.drawLine(75, 170, 77, 170);
		g.drawLine(76, 171, 76, 171);
	}

	/**
	 * The upward triangle, drawn beside the downward one.
	 */
	private static void drawArrowUp(Graphics g, int dx, int dy, int color) {
		g.setColor(color);
		g.drawLine(90, 165, 90, 165);
		g.drawLine(89, 166, 91, 166);
		g.drawLine(88, 167, 92, 167);
		g.drawLine(87, 168, 93, 168);
		g.drawLine(86, 169, 94, 169);
		g.drawLine(85, 170, 95, 170);
		g.drawLine(84, 171, 96, 171);
	}

	/**
	 * Top row: an icon, maxHp, a separator cell and hp, then four skill slots; bottom: level, the
	 * next-level score, a separator and the score, and the boost icon while a boost is active.
	 */
	private void drawHudPanel(Graphics g) {
		drawSprite(g, hudIcons, 1, 1, 22, 0, 21, 11, Graphics.TOP | Graphics.LEFT);
		int digits = drawNumber(g, 23, 2, maxHp);
		drawSprite(g, digitSheet, 23 + digits * 7, 2, 70, 0, 7, 7, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, 24 + (digits << 3), 2, hp);
		drawSprite(g, hudBars, 112, 0, 0, 32, 64, 16, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 4; i++) {
			if (skillReady[i]) {
				// Ready slots flip between rows 0 and 1 of hudBars as readyBlink crosses 10;
				// charging slots show row 1 clipped to chargeTimers / 50 pixels, filling from 0 to
				// 16.
				drawSprite(g, hudBars, (i << 4) + 112, 0, i << 4, readyBlink / 10 << 4, 16, 16, Graphics.TOP | Graphics.LEFT);
			} else if (skillCharging[i]) {
				drawSprite(g, hudBars, (i << 4) + 112, 0, i << 4, 16, (int) (chargeTimers[i] / 50L), 16, Graphics.TOP | Graphics.LEFT);
			}
		}

		drawSprite(g, hudIcons, 2, 174, 0, 0, 21, 11, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, 28, 177, level);
		digits = drawNumber(g, 3, 188, scoreThreshold);
		drawSprite(g, digitSheet, 4 + digits * 7, 188, 77, 0, 7, 7, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, 6 + (digits << 3), 188, score);
		if (boostKind != 0) {
			drawSprite(g, hudBars, 156, 178, 64, boostKind - 1 << 4, 16, 16, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Called when a skill animation ends, with its HUD slot (0 single, 1 group, 2 close, 3
	 * screen). If the slot was ready the cast used it: it starts recharging, its images are
	 * released and play resumes. Otherwise the skill came from an item, and its icon starts flying
	 * from effectX, effectY to the slot; run() marks it ready when it lands.
	 */
	private void castSkill(int type) {
		if (skillReady[type]) {
			skillReady[type] = false;
			skillCharging[type] = true;
			freeSkillImages(type);
			playerState = STATE_NORMAL;
			return;
		}
		// the skill icon flies to its HUD slot in 10 steps
		iconStepX = (112 + (type << 4) - effectX) / 10;
		iconStepY = (0 - effectY) / 10;
		learntSkill = type;
		playerState = STATE_LEARN_SKILL;
	}

	/**
	 * Drops the references of one image group and asks the collector to run; the group must be
	 * loaded again before it is drawn.
	 */
	private static void freeImages(int type) {
		switch (type) {
			case STATE_TITLE:
				titleBackground = null;
				break;
			case STATE_ACTION:
				playerIdle = null;
				playerStrike = null;
				playerHurt = null;
				kickSprite = null;
				walkSprite = null;
				jumpSprite = null;
				fallSprite = null;
				hitSprite = null;
				deathSprite = null;
				specialSprite = null;
				spinSprite = null;
				bossSprite = null;
				enemySpriteA = null;
				fireballSprite = null;
				waveSprite = null;
				arrowSprite = null;
				sparkSprite = null;
				dropSprite = null;
				digitSheet = null;
				hudIcons = null;
				hudBars = null;
				break;
			case STATE_MENU:
				titleImage = null;
				titleLogo = null;
				menuBackground = null;
				menuButton = null;
				selectorImage = null;
				menuAlt = null;
				optionImage = null;
				break;
			default:
				break;
		}
		System.gc();
	}

	/**
	 * Releases the images loadSkillImages reads for the same number; fxD is read for both 1 and 2.
	 */
	private static void freeSkillImages(int skill) {
		switch (skill) {
			case 0:
				bladeFrames = null;
				break;
			case 1:
				fxB = null;
				fxD = null;
				break;
			case 2:
				fxD = null;
				fxC = null;
				break;
			case 3:
				fxE = null;
				fxA = null;
				break;
			default:
				break;
		}
		System.gc();
	}

	/**
	 * Called when the canvas is hidden. During play the music stops and the game pauses, so it
	 * only resumes through the pause screen's soft key.
	 */
	public final void hideNotify() {
		visible = false;
		if (gameState == STATE_ACTION) {
			if (musicOn)
				stopMusic();
			gameState = STATE_PAUSE;
		}
	}

	/**
	 * Half-open test: a point on the right or bottom edge is outside, so a zero-size rectangle
	 * contains nothing.
	 */
	private static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
		if (x >= rx && y >= ry && x < rx + rw && y < ry + rh) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the offscreen dialog box and reads four length-prefixed PNGs from dialog.bin; any
	 * failure is swallowed and leaves the images not yet read as they were.
	 */
	private void loadDialogImages() {
		System.gc();
		try {
			dialogImage = Image.createImage(176, 44);
			dialogGraphics = dialogImage.getGraphics();

			InputStream in = openResource("/images/dialog.bin");

			dialogBackground = readSizedImage(in);
			dialogTextA = readSizedImage(in);
			dialogTextB = readSizedImage(in);
			dialogTextC = readSizedImage(in);
			in.close();

			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * skill.bin starts with a count byte and that many 4-byte lengths, followed by the images back
	 * to back. To reach image k it skips dataEnds[k] - dataLens[k], the sum of the lengths before
	 * it: with lengths 100, 200 and 300, image 2 starts 300 bytes in. Group, screen and close each
	 * read two images in a row. The state switch after the try runs even if reading failed.
	 */
	private void loadSkillImages(int skill) {
		try {
			InputStream in = openResource("/images/skill.bin");
			int count = in.read();
			int[] dataLens = new int[count];
			int[] dataEnds = new int[count];
			int accum = 0;
			for (int i = 0; i < dataLens.length; i++) {
				dataLens[i] = readInt(in);
				accum += dataLens[i];
				dataEnds[i] = accum;
			}
			switch (skill) {
				case 0:
					bladeFrames = readImage(in, dataLens[0]);
					break;
				case 1:
					skipBytes(in, dataEnds[1] - dataLens[1]);
					fxB = readImage(in, dataLens[1]);
					fxD = readImage(in, dataLens[2]);
					break;
				case 2:
					skipBytes(in, dataEnds[2] - dataLens[2]);
					fxD = readImage(in, dataLens[2]);
					fxC = readImage(in, dataLens[3]);
					break;
				case 3:
					skipBytes(in, dataEnds[4] - dataLens[4]);
					fxE = readImage(in, dataLens[4]);
					fxA = readImage(in, dataLens[5]);
					break;
				default:
					break;
			}
			in.close();
			System.gc();
		} catch (Exception e) {
		}

		frameCounter = 0;
		switch (skill) {
			case 0:
				playerState = STATE_SKILL_SINGLE;
				break;
			case 1:
				playerState = STATE_SKILL_GROUP;
				break;
			case 2:
				playerState = STATE_SKILL_SCREEN;
				break;
			case 3:
				playerState = STATE_SKILL_CLOSE;
				// Ten burst spots around a centre 20 pixels up and left of the player, in four
				// groups with start phases 0 to 3, so the bursts appear in turn around the circle.
				enemySlots = new int[10][3];
				int centerX = screenX - 20, centerY = screenY - 20;
				enemySlots[0][0] = centerX + 50 - 10;
				enemySlots[0][1] = centerY + 50 - 10;
				enemySlots[0][2] = 0;

				enemySlots[8][0] = centerX + 50 + 10 + 10;
				enemySlots[8][1] = centerY + 15;
				enemySlots[8][2] = 0;

				enemySlots[1][0] = centerX + 50 + 10 + 10;
				enemySlots[1][1] = centerY - 15;
				enemySlots[1][2] = 1;

				enemySlots[3][0] = centerX + 50 - 10;
				enemySlots[3][1] = centerY - 50 + 10;
				enemySlots[3][2] = 1;

				enemySlots[6][0] = centerX;
				enemySlots[6][1] = centerY - 50;
				enemySlots[6][2] = 2;

				enemySlots[7][0] = centerX - 50 + 10;
				enemySlots[7][1] = centerY - 50 + 10;
				enemySlots[7][2] = 2;

				enemySlots[5][0] = centerX - 50 - 10 - 10;
				enemySlots[5][1] = centerY - 15;
				enemySlots[5][2] = 2;

				enemySlots[9][0] = centerX - 50 - 10 - 10;
				enemySlots[9][1] = centerY + 15;
				enemySlots[9][2] = 3;

				enemySlots[4][0] = centerX - 50 + 10;
				enemySlots[4][1] = centerY + 50 - 10;
				enemySlots[4][2] = 3;

				enemySlots[2][0] = centerX;
				enemySlots[2][1] = centerY + 50;
				enemySlots[2][2] = 3;
				break;
			default:
				break;
		}
	}

	/**
	 * Clears all slots and builds a Monster for each map cell whose type digit is 1 to 9, at the
	 * cell's pixel position. Types 1 to 6 take hp, damage and score from the Actor tables at the
	 * map's stat level, type 7 uses bossHp, and types 8 and 9 get zeros. A spawned monster's digit
	 * is subtracted from its cell; a suppressed one stays.
	 */
	private void spawnEnemies() {
		for (int i = 0; i < 80; i++) {
			enemies[i] = null;
		}
		bossCleared = false;
		spawnedCount = 0;
		killCount = 0;
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				int index = j + i * mapCols;
				int typeValue = tileMap[index] / 10000;
				boolean spawn = true;
				if (typeValue == 0 || typeValue >= 10)
					continue;

				// Produces animFrame 0, 1, 2, 3, 3, 0, 1, and so on: on the fifth call
				// animationFrame resets to 0 while animFrame keeps 3.
				if (animationFrame < 4) {
					animFrame = animationFrame++ % 4;
				} else {
					animationFrame = 0;
				}

				int statLevel = 0;
				// The stat level is the Actor.statLevels entry minus one, not below 0; it stays 0
				// for types 7 and above.
				if (typeValue < 7 && (statLevel = Actor.statLevels[mapIndex][typeValue - 1] - 1) < 0) {
					statLevel = 0;
				}

				int baseHp = 0, damage = 0, scoreValue = 0;
				if (typeValue == 1) {
					baseHp = Actor.type1Stats[0][statLevel] / 10;
					damage = Actor.type1Stats[1][statLevel] / 10;
					scoreValue = Actor.type1Stats[2][statLevel];
				} else if (typeValue == 2) {
					baseHp = Actor.type2Stats[0][statLevel] / 10;
					damage = Actor.type2Stats[1][statLevel] / 10;
					scoreValue = Actor.type2Stats[2][statLevel];
				} else if (typeValue < 5) {
					baseHp = Actor.type3Stats[0][statLevel] / 10;
					damage = Actor.type3Stats[1][statLevel] / 10;
					scoreValue = Actor.type3Stats[2][statLevel];
				} else if (typeValue < 7) {
					baseHp = Actor.type5Stats[0][statLevel] / 10;
					damage = Actor.type5Stats[1][statLevel] / 10;
					scoreValue = Actor.type5Stats[2][statLevel];
				} else if (typeValue == 7) {
					baseHp = bossHp[mapIndex];
					damage = 100;
					scoreValue = 300;
					// Once flag [1][3] or [7][2] is set, that map's boss no longer spawns.
					if ((mapIndex == 1 && skillsUnlocked[1][3]) || (mapIndex == 7 && skillsUnlocked[7][2]))
						spawn = false;
				}
				if (typeValue == 8) {
					if (!helperPresent[mapIndex])
						spawn = false;
				} else if (typeValue == 7 && !bossAlive[mapIndex]) {
					spawn = false;
				}
				if (spawn) {
					enemies[spawnedCount] = new Monster(this, typeValue, j << 4, i << 4, animFrame, baseHp, damage, scoreValue, spawnedCount);
					spawnedCount++;
					// The cell keeps only its tile digits afterwards: 21203 becomes 1203.
					tileMap[index] -= typeValue * 10000;
				}
			}
		}
	}

	/**
	 * Puts every progress value back to a new game's: stage flags, story flags, level 1 with 500
	 * hp, score, skills and the state around boosts and hits.
	 */
	private void resetGame() {
		for (int i = 0; i < 8; i++) {
			exitOpen[i] = Actor.initialExitOpen[i];
			bossAlive[i] = true;
			helperPresent[i] = true;
		}

		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < skillsUnlocked[i].length; j++) {
				skillsUnlocked[i][j] = false;
			}
		}

		level = 1;
		maxHp = 500;
		hp = 500;
		scoreThreshold = 1000;
		score = 0;
		pendingBonus = 0;
		stageIndex = 0;
		for (int i = 0; i < 4; i++) {
			chargeTimers[i] = 0L;
			skillReady[i] = false;
			skillCharging[i] = false;
		}

		// Level 1 gives levelAttack[0] = 100.
		attackPower = levelAttack[level - 1];
		frameCounter = 0;
		playerState = STATE_NORMAL;
		itemCount = 0;
		bossEngaged = false;
		arriveAtEntry = true;
		sparkCount = 0;
		sparkFrame = 0;
		struckMonster = -1;
	}

	/**
	 * Tests the point 8 pixels right and 24 below the sprite's corner, the middle of its feet box,
	 * against the entry rectangle of stage index; checkExitTrigger does the same with exitRects.
	 */
	public final boolean checkEntryTrigger(int px, int py, int index) {
		if (inRect(px + 8, py + 16 + 8, entryRects[index][0], entryRects[index][1], entryRects[index][2], entryRects[index][3])) {
			return true;
		}
		return false;
	}

	public final boolean checkExitTrigger(int px, int py, int index) {
		if (inRect(px + 8, py + 16 + 8, exitRects[index][0], exitRects[index][1], exitRects[index][2], exitRects[index][3])) {
			return true;
		}
		return false;
	}

	/**
	 * The extra 32 pixels on the left and top let sprites whose corner lies off-screen but that
	 * reach into the view still be drawn.
	 */
	private static boolean inView(int x, int y) {
		if (x >= cameraX - 32 && y >= cameraY - 32 && x < cameraX + VIEW_W && y < cameraY + 204) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the bit for a pressed key. Raw codes are tested first; other codes go through
	 * getGameAction, where FIRE sets KEY_5 so the centre key and 5 act alike.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
			case -22:
			case 22:
				keyBits |= KEY_SOFT_RIGHT;
				return;
			case -21:
			case 21:
				keyBits |= KEY_SOFT_LEFT;
				return;
			case -20:
			case 20:
				keyBits |= KEY_FIRE;
				return;
			case KEY_NUM0:
				keyBits |= KEY_0;
				return;
			case KEY_NUM1:
				keyBits |= KEY_1;
				return;
			case KEY_NUM2:
				keyBits |= KEY_2;
				return;
			case KEY_NUM3:
				keyBits |= KEY_3;
				return;
			case KEY_NUM4:
				keyBits |= KEY_4;
				return;
			case KEY_NUM5:
				keyBits |= KEY_5;
				return;
			case KEY_NUM6:
				keyBits |= KEY_6;
				return;
			case KEY_NUM7:
				keyBits |= KEY_7;
				return;
			case KEY_NUM8:
				keyBits |= KEY_8;
				return;
			case KEY_NUM9:
				keyBits |= KEY_9;
				return;
			default:
				switch (getGameAction(keyCode)) {
					case UP:
						keyBits |= KEY_UP;
						return;
					case LEFT:
						keyBits |= KEY_LEFT;
						return;
					case RIGHT:
						keyBits |= KEY_RIGHT;
						return;
					case DOWN:
						keyBits |= KEY_DOWN;
						return;
					case FIRE:
						keyBits |= KEY_5;
						break;
					default:
						break;
				}
				return;
		}
	}

	/**
	 * Releasing any key clears every bit, so a held key keeps acting each frame until a release.
	 * On the main menu bits stay set until run() clears them.
	 */
	public final void keyReleased(int keyCode) {
		if (gameState != STATE_MENU) {
			keyBits = 0;
		}
	}

	/**
	 * Returns the PNG at /images/<name>.png, or the image passed in when it cannot be loaded.
	 */
	private static Image loadImage(Image fallback, String imageName) {
		try {
			fallback = Image.createImage("/images/" + imageName + ".png");
		} catch (Exception e) {
			System.err.println("load image error" + ",image::" + imageName + ".png");
		}
		return fallback;
	}

	// loads one image per call so that loading can be spread over frames
	private void loadStageImages(int phase) {
		// One item per call: step 0 opens the pack, each following step reads the next
		// length-prefixed image in file order, and the last step closes it. The caller increments
		// loadStep and must keep the steps in order, since each read depends on the stream
		// position. Failures are swallowed per step.
		try {
			switch (phase) {
			case STATE_ACTION:
				switch (loadStep) {
					case 0:
						resourceStream = openResource("/images/run.bin");
						break;
					case 1:
						playerIdle = readSizedImage(resourceStream);
						break;
					case 2:
						playerStrike = readSizedImage(resourceStream);
						break;
					case 3:
						playerHurt = readSizedImage(resourceStream);
						break;
					case 4:
						kickSprite = readSizedImage(resourceStream);
						break;
					case 5:
						walkSprite = readSizedImage(resourceStream);
						break;
					case 6:
						jumpSprite = readSizedImage(resourceStream);
						break;
					case 7:
						fallSprite = readSizedImage(resourceStream);
						break;
					case 8:
						hitSprite = readSizedImage(resourceStream);
						break;
					case 9:
						deathSprite = readSizedImage(resourceStream);
						break;
					case 10:
						specialSprite = readSizedImage(resourceStream);
						break;
					case 11:
						spinSprite = readSizedImage(resourceStream);
						break;
					case 12:
						bossSprite = readSizedImage(resourceStream);
						break;
					case 13:
						enemySpriteA = readSizedImage(resourceStream);
						// Step 13 reads two images from the stream.
						enemySpriteB = readSizedImage(resourceStream);
						break;
					case 14:
						fireballSprite = readSizedImage(resourceStream);
						break;
					case 15:
						waveSprite = readSizedImage(resourceStream);
						break;
					case 16:
						arrowSprite = readSizedImage(resourceStream);
						break;
					case 17:
						sparkSprite = readSizedImage(resourceStream);
						break;
					case 18:
						dropSprite = readSizedImage(resourceStream);
						break;
					case 19:
						digitSheet = readSizedImage(resourceStream);
						break;
					case 20:
						hudIcons = readSizedImage(resourceStream);
						break;
					case 21:
						hudBars = readSizedImage(resourceStream);
						break;
					case 22:
						resourceStream.close();
						resourceStream = null;
						break;
					default:
						break;
				}
				break;
			case STATE_MENU:
				switch (loadStep) {
				case 0:
					resourceStream = openResource("/images/menu.bin");
					break;
				case 1:
					titleImage = readSizedImage(resourceStream);
					break;
				case 2:
					titleLogo = readSizedImage(resourceStream);
					break;
				case 3:
					menuBackground = readSizedImage(resourceStream);
					break;
				case 4:
					menuButton = readSizedImage(resourceStream);
					break;
				case 5:
					selectorImage = readSizedImage(resourceStream);
					break;
				case 6:
					menuAlt = readSizedImage(resourceStream);
					break;
				case 7:
					optionImage = readSizedImage(resourceStream);
					break;
				case 8:
					resourceStream.close();
					resourceStream = null;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads one group from tile.bin, laid out like skill.bin. Maps 0 to 2 use tileset image 3,
	 * maps 3 and 5 image 4, maps 4, 6 and 7 image 5, and index 8 loads images 0 to 2 for the
	 * title.
	 */
	private void loadTiles(int map) {
		try {
			InputStream in = openResource("/images/tile.bin");
			int count = in.read();
			int[] dataLens = new int[count];
			int[] dataEnds = new int[count];
			int accum = 0;
			for (int i = 0; i < dataLens.length; i++) {
				dataLens[i] = readInt(in);
				accum += dataLens[i];
				dataEnds[i] = accum;
			}

			int[] tilesetOfMap = { 1, 1, 1, 2, 3, 2, 3, 3, 0 };
			switch (tilesetOfMap[map]) {
				case 0:
					// The title branch reads images 0 to 2 straight from the start without
					// skipping.
					titleBackground = loadImage(readImage(in, dataLens[0]), "cp");
					iconSheet = readImage(in, dataLens[1]);
					skillIcons = readImage(in, dataLens[2]);
					break;
				case 1:
					skipBytes(in, dataEnds[3] - dataLens[3]);
					tileset = readImage(in, dataLens[3]);
					break;
				case 2:
					skipBytes(in, dataEnds[4] - dataLens[4]);
					tileset = readImage(in, dataLens[4]);
					break;
				case 3:
					skipBytes(in, dataEnds[5] - dataLens[5]);
					tileset = readImage(in, dataLens[5]);
					break;
				default:
					break;
			}

			in.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Called after the camera has moved down into a new tile row. The row at the top of the ring
	 * (tileScrollY) is redrawn with map row mapY + 13, the new bottom, in two loops split where
	 * the columns wrap, and then the origin moves down one row.
	 */
	private void scrollDown() {
		int mapX = cameraX / 16, mapY = cameraY / 16;

		for (int i = 0; i < 12 - tileScrollX; i++) {
			int idx = mapX + i + (mapY + 14 - 1) * mapCols;
			drawTiledClip(backGraphics, tileset, tileScrollX + i << 4, tileScrollY << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, tileScrollX + i << 4, tileScrollY << 4, tileId, 16, 16);
			}
		}

		for (int i = 12 - tileScrollX; i < 12; i++) {
			int idx = mapX + i + (mapY + 14 - 1) * mapCols;
			drawTiledClip(backGraphics, tileset, i - (12 - tileScrollX) << 4, tileScrollY << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, i - (12 - tileScrollX) << 4, tileScrollY << 4, tileId, 16, 16);
			}
		}

		tileScrollY = (tileScrollY + 1) % 14;
	}

	/**
	 * The origin moves left first, and the column it now points at is redrawn with map column
	 * mapX, the new left edge; the two loops split the rows where they wrap.
	 */
	private void scrollLeft() {
		tileScrollX = (tileScrollX + 12 - 1) % 12;

		int mapX = cameraX / 16, mapY = cameraY / 16;

		for (int i = 0; i < 14 - tileScrollY; i++) {
			int idx = mapX + (mapY + i) * mapCols;
			drawTiledClip(backGraphics, tileset, tileScrollX << 4, i + tileScrollY << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, tileScrollX << 4, i + tileScrollY << 4, tileId, 16, 16);
			}
		}

		for (int i = 14 - tileScrollY; i < 14; i++) {
			int idx = mapX + (mapY + i) * mapCols;
			drawTiledClip(backGraphics, tileset, tileScrollX << 4, i - (14 - tileScrollY) << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, tileScrollX << 4, i - (14 - tileScrollY) << 4, tileId, 16, 16);
			}
		}
	}

	/**
	 * The leftmost column of the ring is redrawn with map column mapX + 11, the new right edge,
	 * and then the origin moves right, making it the last column.
	 */
	private void scrollRight() {
		int mapX = cameraX / 16, mapY = cameraY / 16;

		for (int i = 0; i < 14 - tileScrollY; i++) {
			int idx = mapX + 12 - 1 + (mapY + i) * mapCols;
			drawTiledClip(backGraphics, tileset, tileScrollX << 4, i + tileScrollY << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, tileScrollX << 4, i + tileScrollY << 4, tileId, 16, 16);
			}
		}

		for (int i = 14 - tileScrollY; i < 14; i++) {
			int idx = mapX + 12 - 1 + (mapY + i) * mapCols;
			drawTiledClip(backGraphics, tileset, tileScrollX << 4, i - (14 - tileScrollY) << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, tileScrollX << 4, i - (14 - tileScrollY) << 4, tileId, 16, 16);
			}
		}
		tileScrollX = (tileScrollX + 1) % 12;
	}

	/**
	 * Moves the player with collision, then places the camera so the point 8 pixels into the
	 * sprite sits at (88, 102) on screen, clamped at the map edges. With a 25-column (400-pixel)
	 * map and playerX 200 the camera is at 120; at the right edge it stays at 400 - 176 = 224.
	 * Each scroll call handles one tile, so the camera must not move 16 pixels or more between
	 * calls.
	 */
	private void movePlayer(int direction) {
		int[] newPos = moveWithCollision(playerX, playerY, direction, moveStep);
		playerX = newPos[0];
		playerY = newPos[1];

		if (playerX + 8 < 88) {
			cameraX = 0;
		} else if ((mapCols << 4) - (playerX + 8) < 88) {
			cameraX = (mapCols << 4) - VIEW_W;
			if (lastCamX / 16 != cameraX / 16) {
				tileScrollX = (tileScrollX + 1) % 12;
			}
			lastCamX = cameraX;
		} else {
			cameraX = playerX + 8 - 88;
			if (lastCamX / 16 != cameraX / 16) {
				if (lastCamX / 16 > cameraX / 16)
					scrollLeft();
				else
					scrollRight();
			}
			lastCamX = cameraX;
		}

		if (playerY + 8 < 102) {
			cameraY = 0;
		} else if ((mapRows << 4) - (playerY + 8) < 102) {
			cameraY = (mapRows << 4) - 204;
			if (lastCamY / 16 != cameraY / 16) {
				tileScrollY = (tileScrollY + 1) % 14;
			}
			lastCamY = cameraY;
		} else {
			cameraY = playerY + 8 - 102;
			if (lastCamY / 16 != cameraY / 16) {
				if (lastCamY / 16 > cameraY / 16)
					scrollUp();
				else
					scrollDown();
			}
			lastCamY = cameraY;
		}
		screenX = playerX - cameraX;
		screenY = playerY - cameraY;
	}

	/**
	 * Moves one step in a direction (0 down, 1 left, 2 right, 3 up), keeps the sprite inside the
	 * map, then tests the 14x14 feet box against blocking upper tiles. Returns {x, y, 1 if clamped
	 * or blocked else 0}.
	 */
	public final int[] moveWithCollision(int x, int y, int dir, int moveStep) {
		int collision = 0;

		switch (dir) {
		case 0:
			y += moveStep;
			break;
		case 1:
			x -= moveStep;
			break;
		case 2:
			x += moveStep;
			break;
		case 3:
			y -= moveStep;
			break;
		default:
			break;
		}

		if (y < 0) {
			y = 0;
			collision = 1;
		} else if (y > (mapRows << 4) - 32) {
			y = (mapRows << 4) - 32;
			collision = 1;
		}

		if (x < 0) {
			x = 0;
			collision = 1;
		} else if (x > (mapCols << 4) - 16) {
			x = (mapCols << 4) - 16;
			collision = 1;
		}

		int tileX = x / 16;
		int tileY = y / 16;
		int collisionType = tileTypeSet[mapIndex];
		// the player's feet: a 14x14 box in the lower half of the sprite
		int top = y + 16 + 1;
		// The box starts one pixel inside the sprite so a player standing exactly on a tile
		// boundary does not touch the neighbouring tile.
		int left = x + 1;
		int leftTile = left / 16;
		int topTile = top / 16;
		int rightTile = (left + 14) / 16;
		int bottomTile = (top + 14) / 16;
		boolean isBlock = false;
		// Every tile the box overlaps, at most 2x2, is checked; the labelled break stops at the
		// first blocking one.
		search:
		for (int i = leftTile; i <= rightTile; i++) {
			for (int j = topTile; j <= bottomTile; j++) {
				int actualIndex = i + j * mapCols;
				if (actualIndex < tileMap.length) {
					int upper = tileMap[actualIndex] / 100 % 100;
					if (collisionType == 0) {
						if (upper < tileBlockA.length && tileBlockA[upper] == 1) {
							isBlock = true;
							break search;
						}
					} else if (collisionType == 1) {
						if (upper < tileBlockB.length && tileBlockB[upper] == 1) {
							isBlock = true;
							break search;
						}
					} else if (collisionType == 2) {
						if (upper < tileBlockC.length && tileBlockC[upper] == 1) {
							isBlock = true;
							break search;
						}
						// On map 7 the lower tile is checked against tileBlockC as well.
						if (mapIndex == 7 && tileMap[actualIndex] % 100 < tileBlockC.length && tileBlockC[tileMap[actualIndex] % 100] == 1) {
							isBlock = true;
							break search;
						}
					}
				}
			}
		}

		// A blocked move snaps to the tile grid from the moved position: moving right from x 30 to
		// 34, tileX is 2 and x becomes 32; moving left it becomes the start of the next tile.
		if (isBlock) {
			switch (dir) {
			case 0:
				y = tileY << 4;
				break;
			case 1:
				x = tileX + 1 << 4;
				break;
			case 2:
				x = tileX << 4;
				break;
			case 3:
				y = tileY + 1 << 4;
				break;
			default:
				break;
			}
			collision = 1;
		}

		int[] ret = new int[3];
		ret[0] = x;
		ret[1] = y;
		ret[2] = collision;
		return ret;
	}

	/**
	 * Mirror of scrollDown: the origin moves up first and the row it now points at is redrawn with
	 * map row mapY, the new top.
	 */
	private void scrollUp() {
		tileScrollY = (tileScrollY + 14 - 1) % 14;

		int mapX = cameraX / 16, mapY = cameraY / 16;

		for (int i = 0; i < 12 - tileScrollX; i++) {
			int idx = mapX + i + mapY * mapCols;
			drawTiledClip(backGraphics, tileset, tileScrollX + i << 4, tileScrollY << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, tileScrollX + i << 4, tileScrollY << 4, tileId, 16, 16);
			}
		}

		for (int i = 12 - tileScrollX; i < 12; i++) {
			int idx = mapX + i + mapY * mapCols;
			drawTiledClip(backGraphics, tileset, i - (12 - tileScrollX) << 4, tileScrollY << 4, tileMap[idx] % 100, 16, 16);
			int tileId = tileMap[idx] / 100 % 100;
			if (tileId != 0) {
				drawTiledClip(backGraphics, tileset, i - (12 - tileScrollX) << 4, tileScrollY << 4, tileId, 16, 16);
			}
		}
	}

	// key combinations 2+4+6+8 and 1+3+7+9 switch on the cheats
	private void updateKeys() {
		// Each cheat needs its four keys held together with none of the other set. keyBits is then
		// cleared, so the keys must be down when the menu choice is confirmed.
		if ((keyBits & KEY_2) != 0 && (keyBits & KEY_4) != 0 && (keyBits & KEY_6) != 0 && (keyBits & KEY_8) != 0
				&& (keyBits & KEY_1) == 0 && (keyBits & KEY_3) == 0 && (keyBits & KEY_7) == 0 && (keyBits & KEY_9) == 0) {
			cheatSkills = true;
		}

		if ((keyBits & KEY_1) != 0 && (keyBits & KEY_3) != 0 && (keyBits & KEY_7) != 0 && (keyBits & KEY_9) != 0
				&& (keyBits & KEY_2) == 0 && (keyBits & KEY_4) == 0 && (keyBits & KEY_6) == 0 && (keyBits & KEY_8) == 0) {
			cheatLife = true;
		}
		keyBits = 0;
	}

	/**
	 * Draws the whole frame from gameState; it changes only blinkTimer and, for STATE_QUIT,
	 * quitRequested.
	 */
	public final void paint(Graphics g) {
		switch (gameState) {
			case STATE_TITLE:
				g.drawImage(titleBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				return;
			case STATE_CUTSCENE:
				// Eleven black bars, one per 16-pixel column, widen with transitionStep until they
				// cover the screen at 16; the background is drawn only while transitionStep is at
				// most 1.
				if (transitionStep < 17) {
					if (transitionStep <= 1) {
						drawBackground(g);
					}
					for (int i = 0; i < 11; i++) {
						g.fillRect(i << 4, 0, transitionStep, VIEW_H);
					}
					return;
				}
				break;
			case STATE_FADE_OUT:
				if (transitionStep >= 16) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, VIEW_H);
					g.setFont(font);
					g.setColor(0xff00);
					// Centres the stage name with an assumed 4 pixels per character.
					g.drawString(Actor.stageNames[stageIndex],
							VIEW_HW - Actor.stageNames[stageIndex].length() / 2 * (charSpacing - 2), 100, Graphics.LEFT | Graphics.TOP);
				}
				if (transitionStep < 16 && transitionStep >= 0) {
					drawBackground(g);
					for (int i = 0; i < 11; i++) {
						g.fillRect(i << 4, 0, transitionStep, VIEW_H);
					}
					return;
				}
				break;
			case STATE_INTRO:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setFont(font);
				g.setClip(0, 48, VIEW_W, 116);
				for (int i = 0; i < lineTotal; i++) {
					g.drawString(textLines[i], 0, textY + i * 20, Graphics.LEFT | Graphics.TOP);
				}
				g.setClip(0, 0, VIEW_W, VIEW_H);
				drawSkillIcon(g, 5);
				return;
			case STATE_LOGO:
				g.setColor(0xffffff);
				g.fillRect(0, 0, VIEW_W, 204);
				g.drawImage(logoImage, VIEW_W - logoImage.getWidth() >> 1, 204 - logoImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
				return;
			case STATE_ACTION:
				drawBackground(g);
				if (isPlaying) {
					drawPlayer(g);
					drawSprites(g);
					drawEffects(g);
					drawHudPanel(g);
					drawSkillIcon(g, 2);
					return;
				}
				drawPlayer(g);
				drawSprites(g);
				drawEffects(g);
				drawHudPanel(g);

				// On the first page of a line the speaker is looked up in speakerNames; for an
				// unknown name the loop ends at 5, which the clamp turns into 2.
				if (lineProgress == 1) {
					int idx;
					for (idx = 0; idx < speakerNames.length && !speakerName.equals(speakerNames[idx]); idx++) {
					}
					if (idx > 2) {
						idx = 2;
					}
					speakerIndex = idx;
				}
				if (speakerIndex == 0) {
					g.drawImage(dialogTextA, 0, 101, Graphics.LEFT | Graphics.TOP);
				} else if (speakerIndex == 1) {
					g.drawImage(dialogTextB, 0, 101, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(dialogTextC, 113, 101, Graphics.LEFT | Graphics.TOP);
				}
				g.drawImage(dialogImage, 0, 160, Graphics.LEFT | Graphics.TOP);
				// The page icon shows once typing of the page has finished.
				if (!dialogActive) {
					drawSprite(g, iconSheet, 150, 180 + (blinkTimer / 10 << 2), 28, 0, 14, 14, Graphics.LEFT | Graphics.TOP);
					blinkTimer = (blinkTimer + 1) % 20;
				}
				return;
			case STATE_WIN:
				// Black bars close in from top and bottom, 4 pixels per frame each, meeting at
				// timer 26; from timer 30 on the message shows.
				if (timer < 30) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, timer << 2);
					g.fillRect(0, VIEW_H - (timer << 2), VIEW_W, timer << 2);
					return;
				}
				g.setFont(font);
				g.setColor(0xff00);
				g.drawString("Game Win\uff01", 60, 100, Graphics.LEFT | Graphics.TOP);
				return;
			case STATE_GAMEOVER:
				if (timer < 30) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, timer << 2);
					g.fillRect(0, VIEW_H - (timer << 2), VIEW_W, timer << 2);
					return;
				}
				g.setFont(font);
				g.setColor(0xff00);
				g.drawString("Game Over\uff01", 60, 100, Graphics.LEFT | Graphics.TOP);
				return;
			case STATE_QUIT:
				quitRequested = true;
				break;
			case STATE_MENU:
				g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Shows the label slice of the selected item between the two bobbing arrows.
				drawSprite(g, titleLogo, 91, 180, 0, menuRects[menuIndex][0], 61, menuRects[menuIndex][1], Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 75 - (menuTick / 10 << 1), 180, 0, 0, 13, 14, Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 155 + (menuTick / 10 << 1), 180, 14, 0, 15, 14, Graphics.LEFT | Graphics.TOP);
				return;
			case STATE_GAME_MENU:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(selectorImage, 40, 55 + menuIndex * 15, Graphics.LEFT | Graphics.TOP);
				g.drawImage(menuButton, 60, 60, Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 40 - (menuTick / 10 << 1), 60 + menuIndex * 15, 0, 0, 13, 14, Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 120 + (menuTick / 10 << 1), 60 + menuIndex * 15, 14, 0, 15, 14, Graphics.LEFT | Graphics.TOP);
				drawSkillIcon(g, 0);
				return;
			case STATE_HELP:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(selectorImage, 43, 65 + (menuIndex << 4), Graphics.LEFT | Graphics.TOP);
				g.drawImage(menuAlt, 40, 70, Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 26 - (menuTick / 10 << 1), 70 + (menuIndex << 4), 0, 0, 13, 14, Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 146 + (menuTick / 10 << 1), 70 + (menuIndex << 4), 14, 0, 15, 14, Graphics.LEFT | Graphics.TOP);
				drawSkillIcon(g, 3);
				return;
			case STATE_STORY:
			case STATE_CONTROL_SCHEME:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(0);
				// Up to five lines from scrollIndex; the arrows show when more lines lie below or
				// above.
				if (lineCount >= 5) {
					for (int i = 0; i < 5; i++) {
						g.setFont(font);
						g.drawString(textLines[i + scrollIndex], 0, 60 + i * 20, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					for (int i = 0; i < lineCount; i++) {
						g.setFont(font);
						g.drawString(textLines[i + scrollIndex], 0, 60 + i * 20, Graphics.LEFT | Graphics.TOP);
					}
				}
				if (scrollIndex < lineCount - 5) {
					drawArrowDown(g, 70, 165, 0x00FF00);
				}
				if (scrollIndex > 0) {
					drawArrowUp(g, 90, 165, 0x00FF00);
				}
				drawSkillIcon(g, 1);
				return;
			case STATE_MISSION_BRIEFING:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(0);
				for (int i = 0; i < 5; i++) {
					g.setFont(font);
					g.drawString(Actor.missionTexts[i + scrollIndex], 10, 60 + i * 20, Graphics.LEFT | Graphics.TOP);
				}
				if (scrollIndex < lineCount - 5) {
					drawArrowDown(g, 70, 165, 0x00FF00);
				}
				if (scrollIndex > 0) {
					drawArrowUp(g, 90, 165, 0x00FF00);
				}
				drawSkillIcon(g, 1);
				return;
			case STATE_MAGIC_SKILLS:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(0);
				if (lineCount >= 5) {
					for (int i = 0; i < 5; i++) {
						g.setFont(font);
						g.drawString(textLines[i + scrollIndex], 0, 60 + i * 20, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					for (int i = 0; i < lineCount; i++) {
						g.setFont(font);
						g.drawString(textLines[i + scrollIndex], 0, 56 + i * 18, Graphics.LEFT | Graphics.TOP);
					}
				}
				if (scrollIndex < lineCount - 5) {
					drawArrowDown(g, 70, 165, 0x00FF00);
				}
				if (scrollIndex > 0) {
					drawArrowUp(g, 90, 165, 0x00FF00);
				}
				drawSkillIcon(g, 1);
				return;
			case STATE_OPTIONS:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(selectorImage, 35, 80 + menuSelection * 18, Graphics.LEFT | Graphics.TOP);
				g.drawImage(optionImage, 55, 82, Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 35 - (menuTick / 10 << 1), 85 + menuSelection * 18, 0, 0, 13, 14, Graphics.LEFT | Graphics.TOP);
				drawSprite(g, iconSheet, 115 + (menuTick / 10 << 1), 85 + menuSelection * 18, 14, 0, 15, 14, Graphics.LEFT | Graphics.TOP);
				drawSkillIcon(g, 0);
				return;
			case STATE_ABOUT:
				g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(0);
				for (int i = 0; i < 5; i++) {
					g.setFont(font);
					g.drawString(Actor.aboutTexts[i + scrollIndex], 0, 60 + i * 20, Graphics.LEFT | Graphics.TOP);
				}
				if (scrollIndex < lineCount - 5) {
					drawArrowDown(g, 70, 165, 0x00FF00);
				}
				if (scrollIndex > 0) {
					drawArrowUp(g, 90, 165, 0x00FF00);
				}
				drawSkillIcon(g, 1);
				return;
			case STATE_PAUSE:
				drawBackground(g);
				drawPlayer(g);
				drawSprites(g);
				drawEffects(g);
				drawHudPanel(g);
				drawSkillIcon(g, 2);
				g.setFont(font);
				g.setColor(0xff00);
				g.drawString("Pause", 70, 100, Graphics.LEFT | Graphics.TOP);
				return;
			case STATE_LOADING:
				// The black screen is painted only at the first two steps, and the indicator moves
				// right 8 pixels per step. With nextMode 0, from step 15 the stage name replaces
				// it.
				if (loadStep < 2) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, VIEW_H);
				}
				if (loadStep < 15) {
					g.setColor(0xff);
					g.drawString(">>>>>>>", 4 + (loadStep << 3), 180, Graphics.LEFT | Graphics.TOP);
				} else if (nextMode == 0) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, VIEW_H);
					g.setColor(0xff00);
					g.setFont(font);
					g.drawString(Actor.stageNames[stageIndex],
							VIEW_HW - Actor.stageNames[stageIndex].length() / 2 * charSpacing, 100, Graphics.LEFT | Graphics.TOP);
				}
				return;
			case STATE_LOADING_MENU:
				if (loadStep < 2) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, VIEW_H);
				}
				g.setColor(0xff);
				g.drawString("<<<<<<<", 140 - (loadStep << 3), 180, Graphics.LEFT | Graphics.TOP);
				return;
			case STATE_OPENING_PAN:
				drawBackground(g);
				drawSprites(g);
				drawEffects(g);
				// Letterbox for the opening pan: the bars open 2 pixels per frame until timer 27,
				// stay at 50 pixels until 150, then shrink. At timer 160 the top bar is 50 - 20 =
				// 30 pixels.
				if (timer < 27) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, 104 - (timer << 1));
					g.fillRect(0, 104 + (timer << 1), VIEW_W, 104 - timer);
				} else if (timer < 150) {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, 50);
					g.fillRect(0, 158, VIEW_W, 50);
				} else {
					g.setColor(0);
					g.fillRect(0, 0, VIEW_W, 50 - ((timer << 1) - 300));
					g.fillRect(0, 158 + ((timer << 1) - 300), VIEW_W, 50 - ((timer << 1) - 300));
				}
				drawSkillIcon(g, 5);
				return;
			default:
				break;
		}
	}

	/**
	 * Only when music is on: stops the current player, then builds and starts a MIDI player from
	 * the resource that repeats without end (loop count -1). Any failure is swallowed and leaves
	 * no music.
	 */
	private void playMusic(String path, boolean loop) {
		if (musicOn) {
			try {
				InputStream in = getClass().getResourceAsStream(path);
				if (musicPlayer != null) {
					stopMusic();
				}
				musicPlayer = Manager.createPlayer(in, "audio/midi");
				musicPlayer.setLoopCount(-1);
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.start();
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts line scriptIndex: the speaker is everything up to the first colon, and the rest is
	 * split into pages of charsPerStep. With charsPerLine 21 and a 7-character prefix,
	 * charsPerStep is 42 - 7 = 35, and an 80-character line needs (80 - 7 - 1) / 35 + 1 = 3 pages.
	 */
	private void nextScriptLine() {
		linesShown++;
		scriptLine = scriptLines[scriptIndex];

		int colon;
		for (colon = 0; scriptLine.charAt(colon) != ':'; colon++) {
		}

		speakerName = scriptLine.substring(0, colon + 1);
		lineChars = colon + 1;
		charsPerStep = (charsPerLine << 1) - lineChars;
		dialogPages = (scriptLine.length() - lineChars - 1) / charsPerStep + 1;
		scriptOffset = lineChars;
		lineProgress = 0;
	}

	/**
	 * Reads record 1 in the order saveGame writes it. Skills saved as ready or charging come back
	 * as charging, so they recharge from 0. maxHp and scoreThreshold are rebuilt from level: level
	 * 3 gives 500 + 25 + 25 = 550 hp and 1000 + 1100 + 1200 = 3300. Returns false if the store is
	 * missing or any read fails; fields read before the failure stay changed.
	 */
	private boolean loadGame() {
		boolean loaded = true;
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("dbname", false);
			ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(bis);
			rs.closeRecordStore();
			for (int i = 0; i < 8; i++) {
				exitOpen[i] = dis.readBoolean();
				bossAlive[i] = dis.readBoolean();
				helperPresent[i] = dis.readBoolean();
			}
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < skillsUnlocked[i].length; j++) {
					skillsUnlocked[i][j] = dis.readBoolean();
				}
			}
			for (int i = 0; i < 4; i++) {
				skillCharging[i] = dis.readBoolean();
			}

			level = dis.readInt();
			score = dis.readInt();
			hp = dis.readInt();
			pendingBonus = dis.readInt();
			stageIndex = dis.readInt();
			itemCount = dis.readInt();
			bossEngaged = dis.readBoolean();
			maxHp = 500;
			scoreThreshold = 1000;
			for (int i = 1; i < level; i++) {
				maxHp += levelHpGain[i];
				scoreThreshold += 1000 + i * 100;
			}
			for (int i = 0; i < 4; i++) {
				chargeTimers[i] = 0L;
				skillReady[i] = false;
			}

			attackPower = levelAttack[level - 1];
			arriveAtEntry = true;
			sparkCount = 0;
			sparkFrame = 0;
			struckMonster = -1;
		} catch (Exception e) {
			rs = null;
		}
		if (rs == null) {
			loaded = false;
		}
		return loaded;
	}

	/**
	 * Big-endian 4-byte integer; read() returns -1 at the end of the stream, which the mask turns
	 * into 0xff.
	 */
	private static int readInt(InputStream in) throws IOException {
		return (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8
				| in.read() & 0xff;
	}

	/**
	 * map.bin starts with eight 4-byte map lengths, then the maps back to back; the lengths of the
	 * maps before mapId are skipped, lengths[0] + lengths[1] for map 2. Each cell is three bytes,
	 * filled row by row.
	 */
	private void loadMap(int mapId) {
		int offset = 0;
		mapIndex = mapId;
		mapCols = tileCols[mapId];
		mapRows = tileRows[mapId];
		try {
			InputStream is = getClass().getResourceAsStream("/images/map.bin");
			int[] lengths = new int[8];
			for (int i = 0; i < 8; i++) {
				lengths[i] = readInt(is);
				if (i < mapId) {
					offset += lengths[i];
				}
			}
			skipBytes(is, offset);
			int col = 0;
			int row = 0;
			// One spare row and column beyond the map.
			tileMap = new int[(mapCols + 1) * (mapRows + 1)];
			int accum = 0;

			// each cell: lower tile, upper tile, monster type
			while (accum <= lengths[mapId]) {
				accum += 3;
				int lower = is.read();
				int mapValue = lower + is.read() * 100;
				int mapSecond = is.read();
				if (mapSecond != 0) {
					enemyCount++;
				}
				// Builds the cell value described at tileMap.
				tileMap[row * mapCols + col++] = mapValue + mapSecond * 10000;
				if (col == mapCols) {
					col = 0;
					row++;
				}
			}

			is.close();
			System.gc();
		} catch (IOException ex) {
		}
	}

	/**
	 * The game loop: per frame, input for gameState, then the update for the state it has become,
	 * then a synchronous repaint, then a sleep to fill 50 ms. After quitRequested it destroys the
	 * midlet.
	 */
	public final void run() {
		// The logo image is loaded before the first frame.
		logoImage = loadImage(logoImage, "cp");

		while (!quitRequested) {
			frameStart = System.currentTimeMillis();
			if (visible) {

				// input
				switch (gameState) {
					case STATE_INTRO:
						// The left soft key skips the intro.
						if ((keyBits & KEY_SOFT_LEFT) != 0) {
							freeImages(STATE_MENU);
							gameState = STATE_LOADING;
							keyBits &= ~KEY_SOFT_LEFT;
						}
						break;
					case STATE_ACTION:
						if (isPlaying) {
							// The right soft key leaves for the in-game menu and frees the stage
							// images; the left soft key pauses.
							if ((keyBits & KEY_SOFT_RIGHT) != 0) {
								freeImages(STATE_ACTION);
								gameState = STATE_LOADING_MENU;
								keyBits &= ~KEY_SOFT_RIGHT;
								if (musicOn) {
									stopMusic();
								}
								break;
							}
							if ((keyBits & KEY_SOFT_LEFT) != 0) {
								gameState = STATE_PAUSE;
								keyBits &= ~KEY_SOFT_LEFT;
								if (musicOn) {
									stopMusic();
								}
								break;
							}
							// Movement only in the normal state, one direction per frame in the
							// order up, down, left, right; each step advances the walking cycle
							// for that facing.
							if (playerState == STATE_NORMAL) {
								if ((keyBits & KEY_UP) != 0 || (keyBits & KEY_2) != 0) {
									if (allowMoveUp && playerState == STATE_NORMAL) {
										movePlayer(3);
									}
									if (playerState == STATE_NORMAL) {
										walkStep = (walkStep + 1) % 4;
										playerFrame = walkFramesUp[walkStep];
									}
								} else if ((keyBits & KEY_DOWN) != 0 || (keyBits & KEY_8) != 0) {
									if (allowMoveDown && playerState == STATE_NORMAL) {
										movePlayer(0);
									}
									if (playerState == STATE_NORMAL) {
										walkStep = (walkStep + 1) % 4;
										playerFrame = walkFramesDown[walkStep];
									}
								} else if ((keyBits & KEY_LEFT) != 0 || (keyBits & KEY_4) != 0) {
									if (allowMoveLeft && playerState == STATE_NORMAL) {
										movePlayer(1);
									}
									if (playerState == STATE_NORMAL) {
										walkStep = (walkStep + 1) % 4;
										playerFrame = walkFramesLeft[walkStep];
									}
								} else if ((keyBits & KEY_RIGHT) != 0 || (keyBits & KEY_6) != 0) {
									if (allowMoveRight && playerState == STATE_NORMAL) {
										movePlayer(2);
									}
									if (playerState == STATE_NORMAL) {
										walkStep = (walkStep + 1) % 4;
										playerFrame = walkFramesRight[walkStep];
									}
								} else {
									// back to the standing frame of the current direction
									playerFrame -= (playerFrame - 1) % 3;
								}

								// Skill keys act only when fire is not held: 1 casts slot 0
								// (single), 3 slot 1 (group), 7 slot 2 (loadSkillImages 3, close)
								// and 9 slot 3 (loadSkillImages 2, screen). A key's bit is cleared
								// even when its skill is not ready.
								if ((keyBits & KEY_FIRE) == 0 && (keyBits & KEY_5) == 0) {
									if ((keyBits & KEY_1) != 0) {
										if (skillReady[0] || cheatSkills) {
											loadSkillImages(0);
										}
										keyBits &= ~KEY_1;
										break;
									}
									if ((keyBits & KEY_3) != 0) {
										if (skillReady[1] || cheatSkills) {
											loadSkillImages(1);
										}
										keyBits &= ~KEY_3;
										break;
									}
									if ((keyBits & KEY_7) != 0) {
										if (skillReady[2] || cheatSkills) {
											loadSkillImages(3);
										}
										keyBits &= ~KEY_7;
										break;
									}
									if ((keyBits & KEY_9) != 0) {
										if (skillReady[3] || cheatSkills) {
											loadSkillImages(2);
										}
										keyBits &= ~KEY_9;
									}
									break;
								}
								// Fire or 5 starts the four-frame strike.
								if (playerState == STATE_NORMAL) {
									playerState = STATE_STRIKE;
									keyBits &= ~KEY_FIRE;
									keyBits &= ~KEY_5;
								}
								break;
							}
							// Outside the normal state the frame advances the current state's
							// animation instead of reading movement.
							switch (playerState) {
								case STATE_SKILL_SINGLE:
									frameCounter++;
									// Twenty frames, then the slot is used.
									if (frameCounter == 20) {
										frameCounter = 0;
										castSkill(0);
									}
									break;
								case STATE_LEARN_SKILL:
									effectX += iconStepX;
									effectY += iconStepY;
									effectTimer++;
									if (effectTimer == 10) {
										playerState = STATE_NORMAL;
										skillReady[learntSkill] = true;
										learntSkill = 0;
										effectTimer = 0;
										effectX = 0;
										effectY = 0;
										iconStepX = 0;
										iconStepY = 0;
									}
									break;
								case STATE_SKILL_GROUP:
									frameCounter++;
									if (frameCounter > 12) {
										frameCounter = 0;
										spawnCount--;
										castSkill(1);
									}
									break;
								case STATE_HEAL:
									effectY -= 4;
									effectTimer++;
									if (effectTimer == 15) {
										effectX = 0;
										effectY = 0;
										effectTimer = 0;
										playerState = STATE_NORMAL;
										// Heals 30% of maxHp, capped: with maxHp 600 and hp 500,
										// hp becomes 680 and then 600.
										hp += maxHp * 3 / 10;
										if (hp > maxHp) {
											hp = maxHp;
										}
									}
									break;
								case STATE_STRIKE:
									frameCounter++;
									if (frameCounter >= 4) {
										frameCounter = 0;
										playerState = STATE_NORMAL;
									}
									break;
								case STATE_HURT:
									frameCounter++;
									// A hit lasts 4 frames; types 42 and 71 last 6, with
									// knock-back that speeds up by 2 pixels a frame (moveStep 6,
									// 8, 10, 12, 14), and then cost 8 more hp.
									if ((attackType != 42 && attackType != 71 && frameCounter > 3)
											|| ((attackType == 42 || attackType == 71) && frameCounter > 5)) {
										frameCounter = 0;
										playerState = STATE_NORMAL;
										moveStep = 4;
										hitDirection = -1;
										if (attackType == 42) {
											hp -= 8;
										} else if (attackType == 71) {
											hp -= 8;
										}
										break;
									}
									if (attackType != 42 && attackType != 71) {
										break;
									}
									// pushed back in the hit direction
									moveStep += 2;
									movePlayer(hitDirection);
									break;
								case STATE_SKILL_CLOSE:
									frameCounter++;
									if (frameCounter > 30) {
										frameCounter = 0;
										enemySlots = null;
										castSkill(2);
									}
									break;
								case STATE_SKILL_SCREEN:
									frameCounter++;
									if (frameCounter > 24) {
										frameCounter = 0;
										spawnCount--;
										castSkill(3);
									}
									break;
								default:
									break;
							}
							break;
						}
						// In dialog mode any key pages forward once typing is done; after the last
						// page of the last line the dialog images are released and play resumes.
						if (keyBits != 0) {
							if (!dialogActive) {
								if (lineProgress == dialogPages) {
									scriptIndex++;
									if (scriptIndex == scriptLines.length) {
										isPlaying = true;
										dialogActive = false;
										scriptLines = null;
										scriptLine = null;
										scriptIndex = 0;
										lineProgress = 0;
										scriptOffset = 0;
										textX = 0;
										dialogImage = null;
										dialogGraphics = null;
										dialogBackground = null;
										dialogTextA = null;
										dialogTextB = null;
										dialogTextC = null;
										keyBits = 0;
										break;
									}
									lineProgress = 0;
									textX = 0;
									nextScriptLine();
								}
								advanceText();
								drawDialogHeader();
								dialogActive = true;
							}
							keyBits = 0;
						}
						break;
					case STATE_MENU:
						if ((keyBits & KEY_LEFT) != 0) {
							// Left and right wrap around the six items.
							menuIndex = (menuIndex == 0) ? 5 : menuIndex - 1;
							keyBits &= ~KEY_LEFT;
							break;
						}
						if ((keyBits & KEY_RIGHT) != 0) {
							menuIndex = (menuIndex == 5) ? 0 : menuIndex + 1;
							keyBits &= ~KEY_RIGHT;
							break;
						}
						if ((keyBits & KEY_FIRE) == 0 && (keyBits & KEY_5) == 0) {
							break;
						}
						switch (menuIndex) {
							case 0:
								// A new game is reset and saved at once, then the intro text is
								// wrapped to 156 pixels.
								gameState = STATE_INTRO;
								resetGame();
								saveGame();
								updateKeys();
								wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
										156);
								nextMode = 0;
								break;
							case 1:
								// Item 1 only leaves the menu if a save was read.
								if (loadGame()) {
									updateKeys();
									freeImages(STATE_MENU);
									gameState = STATE_LOADING;
									menuIndex = 0;
									nextMode = 1;
								}
								break;
							case 2:
								returnMode = STATE_MENU;
								gameState = STATE_OPTIONS;
								break;
							case 3:
								returnMode = STATE_MENU;
								menuIndex = 0;
								gameState = STATE_HELP;
								break;
							case 4:
								scrollIndex = 0;
								lineCount = Actor.aboutTexts.length;
								menuIndex = 0;
								gameState = STATE_ABOUT;
								break;
							case 5:
								quitRequested = true;
								break;
							default:
								break;
						}
						keyBits &= ~KEY_FIRE;
						keyBits &= ~KEY_5;
						break;
					case STATE_GAME_MENU:
						if ((keyBits & KEY_UP) != 0) {
							menuIndex = (menuIndex == 0) ? 5 : menuIndex - 1;
							keyBits &= ~KEY_UP;
							break;
						}
						if ((keyBits & KEY_DOWN) != 0) {
							menuIndex = (menuIndex == 5) ? 0 : menuIndex + 1;
							keyBits &= ~KEY_DOWN;
							break;
						}
						// Also confirmed with the right soft key. Item 0 returns to the stage in
						// memory through loading and the fade (nextMode 2).
						if ((keyBits & KEY_FIRE) == 0 && (keyBits & KEY_SOFT_RIGHT) == 0 && (keyBits & KEY_5) == 0) {
							break;
						}
						switch (menuIndex) {
							case 0:
								freeImages(STATE_MENU);
								updateKeys();
								gameState = STATE_LOADING;
								nextMode = 2;
								break;
							case 1:
								if (loadGame()) {
									freeImages(STATE_MENU);
									updateKeys();
									gameState = STATE_LOADING;
									menuIndex = 0;
									nextMode = 1;
								}
								break;
							case 2:
								returnMode = STATE_GAME_MENU;
								gameState = STATE_OPTIONS;
								break;
							case 3:
								menuIndex = 0;
								returnMode = STATE_GAME_MENU;
								gameState = STATE_HELP;
								break;
							case 4:
								menuIndex = 0;
								gameState = STATE_MENU;
								break;
							case 5:
								quitRequested = true;
								break;
							default:
								break;
						}
						keyBits &= ~KEY_FIRE;
						keyBits &= ~KEY_SOFT_RIGHT;
						keyBits &= ~KEY_5;
						break;
					case STATE_HELP:
						if ((keyBits & KEY_UP) != 0) {
							menuIndex = (menuIndex == 0) ? 3 : menuIndex - 1;
							keyBits &= ~KEY_UP;
							break;
						}
						if ((keyBits & KEY_DOWN) != 0) {
							menuIndex = (menuIndex == 3) ? 0 : menuIndex + 1;
							keyBits &= ~KEY_DOWN;
							break;
						}
						// The left soft key goes back to the screen that opened help.
						if ((keyBits & KEY_FIRE) == 0 && (keyBits & KEY_SOFT_RIGHT) == 0) {
							if ((keyBits & KEY_SOFT_LEFT) != 0) {
								if (returnMode == STATE_MENU) {
									menuIndex = 0;
									gameState = STATE_MENU;
								} else {
									menuIndex = 0;
									gameState = STATE_GAME_MENU;
								}
							}
							break;
						}
						switch (menuIndex) {
						case 0:
							gameState = STATE_STORY;
							lineCount = wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
									156);
							break;
						case 1:
							lineCount = wrapText("This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player\u2019s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.",
									156);
							gameState = STATE_CONTROL_SCHEME;
							break;
						case 2:
							lineCount = Actor.missionTexts.length;
							gameState = STATE_MISSION_BRIEFING;
							break;
						case 3:
							lineCount = wrapText("The player has four magic skills: monomer attack\u3001colony attack\u3001closing attack\u3001full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.",
									156);
							gameState = STATE_MAGIC_SKILLS;
							break;
						default:
							break;
						}
						keyBits &= ~KEY_FIRE;
						keyBits &= ~KEY_SOFT_RIGHT;
						break;
					case STATE_STORY:
					case STATE_CONTROL_SCHEME:
					case STATE_MISSION_BRIEFING:
					case STATE_MAGIC_SKILLS:
						// The left soft key returns to help; up and down scroll one line, and down
						// stops at lineCount - 5.
						if ((keyBits & KEY_SOFT_LEFT) != 0) {
							scrollIndex = 0;
							lineCount = 0;
							gameState = STATE_HELP;
							keyBits &= ~KEY_SOFT_LEFT;
						}
						if ((keyBits & KEY_UP) != 0 || (keyBits & KEY_2) != 0) {
							if (scrollIndex > 0) {
								scrollIndex--;
							}
							keyBits = 0;
						}
						if ((keyBits & KEY_DOWN) == 0 && (keyBits & KEY_8) == 0) {
							break;
						}
						if (scrollIndex < lineCount - 5) {
							scrollIndex++;
						}
						keyBits = 0;
						break;
					case STATE_OPTIONS:
						if ((keyBits & KEY_UP) != 0) {
							menuSelection = menuSelection == 0 ? 1 : menuSelection - 1;
							keyBits &= ~KEY_UP;
							break;
						}
						if ((keyBits & KEY_DOWN) != 0) {
							menuSelection = menuSelection == 1 ? 0 : menuSelection + 1;
							keyBits &= ~KEY_DOWN;
							break;
						}
						if ((keyBits & KEY_FIRE) == 0 && (keyBits & KEY_SOFT_RIGHT) == 0) {
							break;
						}
						// Confirming turns music on for item 0 and off for item 1.
						musicOn = (menuSelection == 0);
						if (returnMode == STATE_MENU) {
							menuIndex = 0;
							gameState = STATE_MENU;
						} else {
							menuIndex = 0;
							gameState = STATE_GAME_MENU;
						}
						keyBits &= ~KEY_FIRE;
						keyBits &= ~KEY_SOFT_RIGHT;
						break;
					case STATE_ABOUT:
						// Same scrolling as the help screens, but the soft key returns to the main
						// menu.
						if ((keyBits & KEY_SOFT_LEFT) != 0) {
							scrollIndex = 0;
							lineCount = 0;
							gameState = STATE_MENU;
							keyBits &= ~KEY_SOFT_LEFT;
						}
						if ((keyBits & KEY_UP) != 0 || (keyBits & KEY_2) != 0) {
							if (scrollIndex > 0) {
								scrollIndex--;
							}
							keyBits = 0;
						}
						if ((keyBits & KEY_DOWN) == 0 && (keyBits & KEY_8) == 0) {
							break;
						}
						if (scrollIndex < lineCount - 5) {
							scrollIndex++;
						}
						keyBits = 0;
						break;
					case STATE_PAUSE:
						if ((keyBits & KEY_SOFT_LEFT) != 0) {
							gameState = STATE_ACTION;
							keyBits &= ~KEY_SOFT_LEFT;
							if (musicOn) {
								playMusic("/images/run.mid", true);
							}
						}
						break;
					case STATE_OPENING_PAN:
						// The left soft key skips the pan: the current stage is loaded through
						// loadStage and play starts.
						if ((keyBits & KEY_SOFT_LEFT) != 0) {
							loadStage(stageIndex);
							gameState = STATE_ACTION;
							timer = 0;
							playerFrame = 7;
							keyBits &= ~KEY_SOFT_LEFT;
							keyBits = 0;
						}
						break;
					default:
						break;
				}

				// update
				switch (gameState) {
					case STATE_TITLE:
						// After 10 frames one menu image is read per frame for steps 0 to 8, then
						// the title background is released and the logo shows.
						if (++menuTick > 10) {
							menuTick++;
							loadStageImages(STATE_MENU);
							loadStep++;
							if (loadStep > 8) {
								menuTick = 0;
								loadStep = 0;
								freeImages(STATE_TITLE);
								gameState = STATE_LOGO;
							}
						}
						break;
					case STATE_CUTSCENE:
						transitionStep++;
						// Twenty frames of closing bars, then the fade back.
						if (transitionStep > 20) {
							gameState = STATE_FADE_OUT;
							transitionStep = 20;
						}
						break;
					case STATE_FADE_OUT:
						transitionStep--;
						// Counting down from 20, step 18 loads the next stage behind the black
						// stage-name screen, unless nextMode is 2, where the stage in memory is
						// kept; below 0 play resumes.
						if (transitionStep == 18) {
							if (nextMode != 2) {
								saveGame();
								for (int i = 0; i < 4; i++) {
									freeSkillImages(i);
								}
								loadStage(stageIndex);
							}
							nextMode = 0;
							break;
						}
						if (transitionStep < 0) {
							transitionStep = 0;
							playerState = STATE_NORMAL;
							sparkCount = 0;
							struckMonster = -1;
							gameState = STATE_ACTION;
							if (musicOn) {
								playMusic("/images/run.mid", true);
							}
						}
						break;
					case STATE_INTRO:
						// intro text scrolls up by itself
						if (textY + lineTotal * 20 > 0) {
							textY--;
						}
						if (textY < -300) {
							freeImages(STATE_MENU);
							gameState = STATE_LOADING;
						}
						break;
					case STATE_LOGO:
						// The logo stays for 40 frames, at least two seconds.
						if (++menuTick > 40) {
							menuTick = 0;
							logoImage = null;
							gameState = STATE_MENU;
						}
						break;
					case STATE_ACTION:
						if (isPlaying) {
							// On death the current level, score and skills are kept aside,
							// loadGame goes back to the last save (stage, hp, flags), and saveGame
							// writes that save again with the kept level, score and skills, since
							// it reads the saved copies while gameState is STATE_GAMEOVER.
							if (hp < 0) {
								gameState = STATE_GAMEOVER;
								savedLevel = level;
								savedScore = score;
								for (int i = 0; i < 4; i++) {
									savedSkillReady[i] = skillReady[i];
									savedSkillCharging[i] = skillCharging[i];
								}
								loadGame();
								saveGame();
								savedLevel = 0;
								savedScore = 0;
								for (int i = 0; i < 4; i++) {
									savedSkillReady[i] = false;
									savedSkillCharging[i] = false;
								}
								menuTick = 0;
								timer = 0;
								if (musicOn) {
									stopMusic();
								}
							} else {
								if (checkExitTrigger(playerX, playerY, stageIndex)) {
									// Leaving through the exit needs the player to have stepped
									// off the arrival point, a next stage to exist and the exit to
									// be open.
									if (!skipExitCheck && stageIndex < 7 && exitOpen[stageIndex]) {
										stageIndex++;
										playerFrame = entryFacing[stageIndex];
										arriveAtEntry = true;
										playerState = STATE_NORMAL;
										if (musicOn) {
											stopMusic();
										}
										System.gc();
										gameState = STATE_CUTSCENE;
									}
								} else {
									skipExitCheck = false;
								}

								if (checkEntryTrigger(playerX, playerY, stageIndex)) {
									if (!skipEntryCheck && stageIndex > 0) {
										stageIndex--;
										playerFrame = exitFacing[stageIndex];
										arriveAtEntry = false;
										playerState = STATE_NORMAL;
										System.gc();
										gameState = STATE_CUTSCENE;
									}
								} else {
									skipEntryCheck = false;
								}

								// story events that start a dialog
								if (stageIndex == 3) {
									// Each event fires once: its story flag is set, the dialog
									// index chosen, the exit opened and play halted for the
									// dialog.
									if (!skillsUnlocked[3][2] && checkExitTrigger(playerX, playerY, 3)) {
										skillsUnlocked[3][2] = true;
										pendingBonus = 10;
										isPlaying = false;
										exitOpen[3] = true;
									}
								} else if (stageIndex == 4) {
									if (!skillsUnlocked[4][2] && checkExitTrigger(playerX, playerY, 4)) {
										skillsUnlocked[4][2] = true;
										pendingBonus = 13;
										isPlaying = false;
										exitOpen[4] = true;
									}
								} else if (stageIndex == 5 && !skillsUnlocked[5][3] && checkExitTrigger(playerX, playerY, 5)) {
									skillsUnlocked[5][3] = true;
									pendingBonus = 17;
									isPlaying = false;
									exitOpen[5] = true;
								}
								allowMoveLeft = true;
								allowMoveRight = true;
								allowMoveUp = true;
								allowMoveDown = true;
							}

							// Labelled so the win can leave both loops at once.
							collisions: {
								for (int i = 0; i < enemies.length; i++) {
									// deathTimer 15 marks a monster as finished; it is handled as
									// a kill below instead of being updated.
									if (enemies[i] != null && enemies[i].deathTimer != 15) {
										if (enemies[i].type == 7 && bossCleared) {
											enemies[i] = null;
										} else {
											enemies[i].updateAI(playerX, playerY);
											if (inView(enemies[i].posX, enemies[i].posY)) {
												// When two on-screen monsters' 16x32 boxes overlap,
												// the one in the earlier slot gets mode 4.
												for (int j = i + 1; j < enemies.length; j++) {
													if (enemies[j] != null && inView(enemies[j].posX, enemies[j].posY)
															&& enemies[i].overlapsRect(enemies[j].posX, enemies[j].posY, 16, 32)) {
														enemies[i].mode = 4;
													}
												}
											}
										}
									}
									if (enemies[i] != null && enemies[i].deathTimer == 15) {
										enemyCount--;
										killCount++;
										// Killing the type-7 monster on map 7 wins the game.
										if (enemies[i].type == 7 && mapIndex == 7) {
											gameState = STATE_WIN;
											break collisions;
										}

										// Drop 0 gives the attack boost and drop 1 the speed boost
										// (boostKind = 2 - dropType), only without an active boost
										// and outside skills.
										if (enemies[i].dropType < 2) {
											if (playerState != STATE_SKILL_SINGLE && playerState != STATE_SKILL_GROUP && playerState != STATE_SKILL_CLOSE
													&& playerState != STATE_SKILL_SCREEN && boostKind == 0) {
												boostKind = 1 - enemies[i].dropType + 1;
												if (boostKind == 1) {
													moveStep = boostMoveStep;
													boostLength = 100;
												} else if (boostKind == 2) {
													attackPower += bonusAttack;
													boostLength = 1000;
												}
											}
										} else if (enemies[i].dropType == 2) {
											if (playerState != STATE_SKILL_SINGLE && playerState != STATE_SKILL_GROUP && playerState != STATE_SKILL_CLOSE
													&& playerState != STATE_SKILL_SCREEN) {
												effectX = playerX - cameraX - 8;
												effectY = playerY - cameraY;
												healAmount = maxHp * 3 / 10;
												playerState = STATE_HEAL;
											}
										} else if (enemies[i].dropType == 3) {
											// Drop 3 teaches a skill in the loadSkillImages order
											// 0, 1, 3, 2 (itemCount 2 and 3 map to 5 - itemCount);
											// it is lost unless the player is in the normal state.
											itemPending = false;
											if (playerState == STATE_NORMAL) {
												effectX = enemies[i].posX - cameraX + 8;
												effectY = enemies[i].posY - cameraY + 16;
												if (itemCount > 1) {
													loadSkillImages(5 - itemCount);
												} else {
													loadSkillImages(itemCount);
												}
												itemCount++;
											}
										}
										score += enemies[i].scoreValue;
										enemies[i] = null;
									} else if (enemies[i] != null && enemies[i].type == 8 && !keepEnemies) {
										enemies[i] = null;
									}
								}

								// enemy projectiles
								for (int i = 0; i < 50; i++) {
									if (effects[i] == null)
										continue;

									if (effects[i][4] != 3) {
										int cx = effects[i][0];
										int cy = effects[i][1];
										// Overlap of the player's 8x32 box with the projectile's
										// 8x32 box.
										if (playerX <= cx + 8 && playerX + 8 >= cx && playerY <= cy + 32 && playerY + 32 >= cy) {
											if ((playerState == STATE_NORMAL || playerState == STATE_STRIKE) && hitCooldown == 0) {
												playerState = STATE_HURT;
												hp -= 6;
												hitDirection = effects[i][2];
												frameCounter = 0;
												animTick = 0;
												attackType = 0;
											}
											// An arrow disappears on touch and ends the projectile
											// loop for this frame; a fireball stays and wears out
											// through hitCooldown.
											if (effects[i][4] == 0) {
												effects[i] = null;
												break;
											}
											hitCooldown++;
											if (hitCooldown > 6) {
												hitCooldown = 0;
												effects[i] = null;
											}
											continue;
										}
									}

									if (effects[i][4] == 3) {
										int cx = effects[i][0];
										int cy = effects[i][1];
										// A wave covers 144x20 pixels and hurts only from the
										// normal or strike state, so once per hurt state.
										if (playerX <= cx + 144 && playerX + 8 >= cx && playerY <= cy + 20 && playerY + 32 >= cy) {
											if (playerState != STATE_NORMAL && playerState != STATE_STRIKE || playerState == STATE_HURT) {
												continue;
											}
											playerState = STATE_HURT;
											hp -= 12;
											hitDirection = effects[i][2];
											attackType = 71;
											frameCounter = 0;
											continue;
										}
									}

									// Arrows speed up by 2 each frame and vanish once speed passes
									// 20; the other kinds move at 3.
									if (effects[i][4] == 0) {
										effects[i][3] += 2;
										if (effects[i][3] > 20) {
											effects[i] = null;
										}
									} else if (effects[i][4] == 1) {
										effects[i][3] = 3;
										animTick++;
										if (animTick > 30) {
											effects[i] = null;
											animTick = 0;
										}
									} else if (effects[i][4] == 2) {
										effects[i][3] = 3;
										effects[i][5]++;
										if (effects[i][5] > 40) {
											effects[i] = null;
										}
									} else if (effects[i][4] == 3) {
										effects[i][3] = 3;
										effects[i][5]++;
										if (effects[i][5] > 40) {
											effects[i] = null;
										}
									}
									// Kind 2 and 3 projectiles stop moving at age 30 and vanish
									// after 40.
									if (effects[i] != null && (effects[i][4] <= 1
											|| (effects[i][4] == 2 && effects[i][5] < 30)
											|| (effects[i][4] == 3 && effects[i][5] < 30))) {
										switch (effects[i][2]) {
											case 0:
												effects[i][1] += effects[i][3];
												break;
											case 1:
												effects[i][0] -= effects[i][3];
												break;
											case 2:
												effects[i][0] += effects[i][3];
												break;
											case 3:
												effects[i][1] -= effects[i][3];
												break;
											default:
												break;
										}
									}
								}
							}

							// At most one level per frame. Level 1 with threshold 1000 and score
							// 1050 becomes level 2 with threshold 2100, maxHp up by 25 and attack
							// 105; hp itself does not rise.
							if (score > scoreThreshold) {
								scoreThreshold += 1000 + 100 * level;
								maxHp += levelHpGain[level];
								level++;
								attackPower = levelAttack[level - 1];
							}

							// Runs after this frame's hits, so the game-over test at the start of
							// the next frame sees 0.
							if (hp < 0 && cheatLife) {
								hp = 0;
							}
							for (int i = 0; i < 4; i++) {
								if (skillReady[i]) {
									readyBlink = readyBlink > 18 ? 0 : readyBlink + 1;
								} else if (skillCharging[i]) {
									chargeTimers[i] += 1L;
									// 16 * 50 = 800 frames to recharge.
									if (chargeTimers[i] / 50L == 16L) {
										chargeTimers[i] = 0L;
										skillReady[i] = true;
										skillCharging[i] = false;
									}
								}
							}

							if (boostKind != 0) {
								boostTime += 1L;
								// Ends the boost by undoing exactly what it added.
								if (boostTime > boostLength) {
									boostTime = 0L;
									boostLength = 0;
									if (boostKind == 1) {
										moveStep = baseMoveStep;
										boostKind = 0;
									} else if (boostKind == 2) {
										attackPower -= bonusAttack;
										boostKind = 0;
									}
								}
							}

							if (!isPlaying) {
								// A story event halted play this frame: the dialog images are
								// loaded and the first line split, with its speaker drawn before
								// typing starts.
								loadDialogImages();
								scriptLines = Actor.dialogScripts[pendingBonus];
								nextScriptLine();
								advanceText();
								drawDialogHeader();
								dialogActive = true;
							}
							break;
						}
						// dialog text is typed one character per frame
						if (dialogActive) {
							// When the next character would pass textRight, typing moves to the
							// second row; a third row ends the page.
							if (textLeft + charSpacing * charsDrawn > textRight) {
								lineIndex++;
								charsDrawn = 0;
								textX = 0;
								if (lineIndex == 2) {
									dialogActive = false;
									lineIndex = 0;
									charsDrawn = 0;
									charIndex = 0;
									textX = 0;
									break;
								}
							}
							// The page text ran out before the rows filled.
							if (charIndex == currentLine.length()) {
								dialogActive = false;
								lineIndex = 0;
								charsDrawn = 0;
								charIndex = 0;
								textX = 0;
								break;
							}
							int charWidth = font.charWidth(currentLine.charAt(charIndex));
							dialogGraphics.setColor(107, 23, 1);
							dialogGraphics.setFont(font);
							// Rows are 18 pixels apart from y 4.
							dialogGraphics.drawString(String.valueOf(currentLine.charAt(charIndex)), textLeft + textX,
									lineIndex * 18 + 4, Graphics.LEFT | Graphics.TOP);
							textX += charWidth;
							charIndex++;
							charsDrawn++;
						}
						break;
					case STATE_WIN:
					case STATE_GAMEOVER:
						// After 60 frames, at menuTick 10 stage and skill images are freed, then
						// one menu image is read per frame. A win resets and saves a new game; a
						// game over puts the cursor on item 1.
						timer++;
						if (timer > 60) {
							if (++menuTick == 10) {
								freeImages(STATE_ACTION);
								for (int i = 0; i < 4; i++) {
									freeSkillImages(i);
								}
							}
							if (menuTick > 10) {
								menuTick++;
								loadStageImages(STATE_MENU);
								loadStep++;
								if (loadStep > 8) {
									menuTick = 0;
									loadStep = 0;
									if (gameState == STATE_WIN) {
										menuIndex = 0;
										resetGame();
										saveGame();
									} else {
										menuIndex = 1;
									}
									timer = 0;
									keyBits = 0;
									gameState = STATE_MENU;
								}
							}
						}
						break;
					case STATE_MENU:
					case STATE_GAME_MENU:
					case STATE_HELP:
					case STATE_OPTIONS:
						// Drives the arrow bobbing.
						menuTick = (menuTick + 1) % 20;
						break;
					case STATE_LOADING:
						// Up to 25 steps, the last ones doing nothing. A new game loads map 0,
						// puts the player near its right side, spawns monsters, fills the ring
						// buffer and starts the pan; the other modes go through the fade.
						loadStageImages(STATE_ACTION);
						loadStep++;
						if (loadStep > 24) {
							if (nextMode == 0) {
								loadMap(0);
								loadTiles(mapIndex);
								// For map 0's 25 columns the start x is 400 - 88 + 61 = 373.
								moveCamera((mapCols << 4) - 88 + 61, 44);
								spawnEnemies();
								drawTileMap(backGraphics);
								gameState = STATE_OPENING_PAN;
								playMusic("/images/run.mid", true);
							} else if (nextMode == 1) {
								gameState = STATE_FADE_OUT;
								transitionStep = 20;
							} else if (nextMode == 2) {
								gameState = STATE_FADE_OUT;
								transitionStep = 20;
							}
							loadStep = 0;
						}
						break;
					case STATE_LOADING_MENU:
						loadStageImages(STATE_MENU);
						loadStep++;
						// Sixteen steps, then the in-game menu.
						if (loadStep > 15) {
							loadStep = 0;
							gameState = STATE_GAME_MENU;
						}
						break;
					case STATE_OPENING_PAN:
						// opening camera pan, driven by simulated key presses
						keyBits |= KEY_LEFT;
						// Moves left and down 2 pixels a frame. Camera and player move together
						// while the player is inside the central region; otherwise only the player
						// moves on screen.
						keyBits |= KEY_DOWN;
						timer++;

						if ((keyBits & KEY_UP) != 0) {
							if (playerY > 102 && playerY <= (mapRows << 4) - 102 && cameraY > 0) {
								cameraY -= 2;
								playerY -= 2;
								if (lastCamY / 16 != cameraY / 16) {
									scrollUp();
								}
								lastCamY = cameraY;
							} else if (playerY > 0) {
								playerY -= 2;
								screenY -= 2;
							}
						}

						if ((keyBits & KEY_DOWN) != 0) {
							if (playerY > 102 && playerY <= (mapRows << 4) - 102 && 204 + cameraY < mapRows << 4) {
								cameraY += 2;
								playerY += 2;
								if (lastCamY / 16 != cameraY / 16) {
									scrollDown();
								}
								lastCamY = cameraY;
							} else if (playerY < (mapRows << 4) - 32) {
								playerY += 2;
								screenY += 2;
							}
						}

						if ((keyBits & KEY_LEFT) != 0) {
							if (playerX > 88 && playerX <= (mapCols << 4) - 88 && cameraX > 0) {
								cameraX -= 2;
								playerX -= 2;
								if (lastCamX / 16 != cameraX / 16) {
									scrollLeft();
								}
								lastCamX = cameraX;
							} else if (playerX > 0) {
								playerX -= 2;
								screenX -= 2;
							}
						}

						if ((keyBits & KEY_RIGHT) != 0) {
							if (playerX >= 88 && playerX <= (mapCols << 4) - 88 && VIEW_W + cameraX < mapCols << 4) {
								cameraX += 2;
								playerX += 2;
								if (lastCamX / 16 != cameraX / 16) {
									scrollRight();
								}
								lastCamX = cameraX;
							} else if (playerX < (mapCols << 4) - 16) {
								playerX += 2;
								screenX += 2;
							}
						}
						// After 170 frames, at least eight and a half seconds, play starts facing
						// right (frame 7).
						if (timer > 170) {
							gameState = STATE_ACTION;
							timer = 0;
							keyBits &= ~KEY_LEFT;
							keyBits &= ~KEY_DOWN;
							playerFrame = 7;
						}
						break;
					default:
						break;
				}
			}
			// Repaints even while hidden; serviceRepaints waits until paint has finished.
			repaint();
			serviceRepaints();
			frameEnd = System.currentTimeMillis();
			// Sleeps for what is left of 50 ms, so the loop runs at most about 20 frames per
			// second; a slow frame is not made up.
			if (frameEnd - frameStart < 50L) {
				try {
					Thread.sleep(50L - (frameEnd - frameStart));
				} catch (InterruptedException ex) {
				}
			}
		}
		try {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the fields in the order loadGame reads them: per-stage flags, story flags, one
	 * ready-or-charging flag per skill, then level, score, hp, dialog index, stage, item count and
	 * bossEngaged. During game over the saved copies replace skills, level and score. Errors are
	 * swallowed.
	 */
	private void saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < 8; i++) {
				dos.writeBoolean(exitOpen[i]);
				dos.writeBoolean(bossAlive[i]);
				dos.writeBoolean(helperPresent[i]);
			}
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < skillsUnlocked[i].length; j++) {
					dos.writeBoolean(skillsUnlocked[i][j]);
				}
			}
			for (int i = 0; i < 4; i++) {
				if (this.gameState == STATE_GAMEOVER) {
					if (!savedSkillCharging[i] && !savedSkillReady[i]) {
						dos.writeBoolean(false);
					} else {
						dos.writeBoolean(true);
					}
				} else if (!skillCharging[i] && !skillReady[i]) {
					dos.writeBoolean(false);
				} else {
					dos.writeBoolean(true);
				}
			}

			if (this.gameState == STATE_GAMEOVER) {
				dos.writeInt(savedLevel);
				dos.writeInt(savedScore);
			} else {
				dos.writeInt(level);
				dos.writeInt(score);
			}
			dos.writeInt(hp);
			dos.writeInt(pendingBonus);
			dos.writeInt(stageIndex);
			dos.writeInt(itemCount);
			dos.writeBoolean(bossEngaged);
			byte[] temp = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("dbname", true);
			// The first save adds record 1; later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(temp, 0, temp.length);
			} else {
				rs.setRecord(1, temp, 0, temp.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Places the player at x, y and centres the camera as movePlayer does, but also resets the
	 * ring origin to 0,0, so drawTileMap must refill the buffer afterwards.
	 */
	private void moveCamera(int x, int y) {
		tileScrollX = 0;
		tileScrollY = 0;
		this.playerX = x;
		this.playerY = y;
		if (this.playerX + 8 < 88) {
			cameraX = 0;
		} else if ((mapCols << 4) - (this.playerX + 8) < 88) {
			cameraX = (mapCols << 4) - VIEW_W;
		} else {
			cameraX = this.playerX + 8 - 88;
		}
		if (this.playerY + 8 < 102) {
			cameraY = 0;
		} else if ((mapRows << 4) - (this.playerY + 8) < 102) {
			cameraY = (mapRows << 4) - 204;
		} else {
			cameraY = this.playerY + 8 - 102;
		}
		screenX = this.playerX - cameraX;
		screenY = this.playerY - cameraY;
		lastCamX = cameraX;
		lastCamY = cameraY;
	}

	/**
	 * Order matters: map and tiles first, then the position, since spawnEnemies reads mapIndex and
	 * drawTileMap reads the camera.
	 */
	private void loadStage(int index) {
		loadMap(index);
		loadTiles(mapIndex);
		if (arriveAtEntry) {
			// The player is put 16 pixels above the rectangle's corner so the feet box lies on it;
			// the skip flag stops the trigger firing at once.
			moveCamera(entryRects[index][0], entryRects[index][1] - 16);
			skipEntryCheck = true;
		} else {
			moveCamera(exitRects[index][0], exitRects[index][1] - 16);
			skipExitCheck = true;
		}
		spawnEnemies();
		drawTileMap(backGraphics);
	}

	public final void showNotify() {
		visible = true;
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	private static void skipBytes(InputStream in, int len) throws IOException {
		while (len != 0) {
			len = (int) (len - in.skip(len));
		}
	}

	/**
	 * Stops and closes the player, then forgets it.
	 */
	private void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			} catch (MediaException e) {
			}
		}
	}

	// waits until the resource is available
	private InputStream openResource(String name) {
		InputStream in;
		while ((in = getClass().getResourceAsStream(name)) == null) {
		}
		return in;
	}

	/**
	 * Takes the next page from scriptOffset; the last page takes the rest of the line.
	 */
	private void advanceText() {
		if (lineProgress == dialogPages - 1) {
			currentLine = scriptLine.substring(scriptOffset);
		} else {
			currentLine = scriptLine.substring(scriptOffset, scriptOffset + charsPerStep + 1);
			scriptOffset += charsPerStep;
		}
		lineProgress++;
	}

	/**
	 * Clears the box with its background and draws the speaker name on the first row at once;
	 * textX and charsDrawn are left after it so the text continues on that row.
	 */
	private void drawDialogHeader() {
		dialogGraphics.drawImage(dialogBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		dialogGraphics.setFont(font);
		textX = 0;
		for (int k = 0; k < lineChars; k++) {
			int charWidth = font.charWidth(speakerName.charAt(k));
			dialogGraphics.setColor(107, 23, 1);
			dialogGraphics.drawString(String.valueOf(speakerName.charAt(k)), textLeft + textX, 4, Graphics.LEFT | Graphics.TOP);
			textX += charWidth;
			charsDrawn++;
		}
	}

	/**
	 * Fills all 12x14 ring cells for the current camera, lower tile then upper tile when non-zero;
	 * used after moveCamera has put the origin at 0,0.
	 */
	private void drawTileMap(Graphics g) {
		for (int i = 0; i < 14; i++) {
			for (int j = 0; j < 12; j++) {
				int index = cameraX / 16 + j + (cameraY / 16 + i) * mapCols;
				drawTiledClip(g, tileset, j << 4, i << 4, tileMap[index] % 100, 16, 16);
				int tileValue = tileMap[index] / 100 % 100;
				if (tileValue != 0) {
					drawTiledClip(g, tileset, j << 4, i << 4, tileValue, 16, 16);
				}
			}
		}
	}
}
