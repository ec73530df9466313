/*
 * Runs one enemy or obstacle on the map. Each tick, updateAI first fires any one-shot story
 * triggers for the current stage. It then runs a per-type behaviour that moves the monster inside
 * a box around its spawn point, blocks the player from stepping into it, deals melee damage or
 * queues projectiles in the game's shared effects array, and applies the player's attacks through
 * checkHit. render draws the current pose, the strike spark, a health bar, and after death a spark
 * burst followed by a dropped item icon. It reads and writes many BruceLeeCanvas fields, including
 * the static movement permissions and the sparkCount/struckMonster pair that lets only one monster
 * own a strike spark at a time. Directions are 0 down, 1 left, 2 right and 3 up, so 3 - d reverses
 * any direction.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster implements Actor {

	/**
	 * Source rectangles {x, y, width, height} of the strike pose, indexed by attack direction and
	 * cut from the boss sheet or the second enemy sheet in drawEffect.
	 */
	private static final int[][] frameRects = { {0, 0, 45, 39}, {45, 0, 47, 39}, {0, 48, 46, 40}, {52, 40, 40, 48} };

	/**
	 * Starting health, kept so the health bar can show health as a fraction of it.
	 */
	private int maxHealth;
	/**
	 * Top-left pixel of the monster's box in map coordinates; the box is width by height and is
	 * also where the sprite is drawn.
	 */
	int posX;
	int posY;
	/**
	 * Patrol box fixed at construction as the spawn point plus or minus boundsW/boundsH tiles of
	 * 16 px; moveAndClamp keeps a 16 by 32 box inside it.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private int width;
	private int height;
	/**
	 * Half-size of the patrol box in 16-pixel tiles: 6 gives plus or minus 96 px, and type 7 uses
	 * 4 for plus or minus 64 px.
	 */
	private int boundsW;
	private int boundsH;
	/**
	 * Spawn point; isInsideBounds tests the player against the box around it, and the
	 * sideways-approach window in pursue and types 4 and 6 is centred on homeX.
	 */
	private int homeX;
	private int homeY;
	/**
	 * Divided by 16 it is both the step length passed to moveWithCollision and the alignment
	 * tolerance. Range 32 moves 2 px per step and counts as lined up when the axis difference is 0
	 * or 1.
	 */
	private int range;
	int type;
	/**
	 * 0 while alive. Set to 3 once health reaches 0 or below, after which only the death countdown
	 * and the drop drawing run.
	 */
	private int state;
	/**
	 * Sub-behaviour inside state 0: 1 walk, 2 melee strike, 4 pause, 22 aim or strike, 23
	 * approach, 24 retreat, and 26 the type 4 melee strike. The same code can draw a different
	 * pose for each type in render.
	 */
	int mode;
	private int health;
	private int attackPower;
	int scoreValue;
	/**
	 * Walk frame, cycled 0, 1, 2 by updateAI and added to the first frame of the facing's sprite
	 * row.
	 */
	private int frame;
	/**
	 * For type 7, counts walking steps and attack ticks; the attack schedule and the render pose
	 * are both keyed to it.
	 */
	private int timer;
	private int facing;
	/**
	 * Counts ticks after death. Tick 8 picks the drop, and render shows the spark burst until the
	 * count passes 8.
	 */
	int deathTimer;
	private int attackCount;
	/**
	 * Toggle counter for idle animations in render; in pursue and type 6 it also times the mode 4
	 * pause.
	 */
	private int blink;
	/**
	 * Ticks spent backing away in mode 24 for type 2; after the ninth tick the monster turns round
	 * and aims.
	 */
	private int pauseCounter;
	/**
	 * Counts strike ticks. updateAI deals damage on one fixed count, and render resets the counter
	 * when the strike pose ends.
	 */
	private int animCounter;
	/**
	 * Direction of the current strike, which can differ from facing; render picks the strike frame
	 * and its pixel offset from it.
	 */
	private int attackDir;
	/**
	 * Item shown after death: values below 3 are always drawn, 3 and above only while the player
	 * is in STATE_NORMAL.
	 */
	int dropType;
	/**
	 * 0 gives type 7 the three-projectile spread used on stage 1; 1 gives the five-shot volley
	 * used on every other stage.
	 */
	private int rangedMode;
	private BruceLeeCanvas game;
	private static Random random = new Random();
	/**
	 * Tick counter for ranged aiming (30 ticks before a shot) and for the type 4 pause after a
	 * melee strike.
	 */
	private int stateTimer;
	/**
	 * Stored in game.struckMonster when this monster takes a strike, so the spark overlay and the
	 * freeze apply to this monster alone.
	 */
	private int ownerId;

	/**
	 * Sets the patrol box around the spawn point, then per type sets range and box size. Type 5
	 * always starts facing left; type 7 starts facing right with a smaller box and takes its
	 * ranged pattern from the current stage.
	 */
	public Monster(BruceLeeCanvas game, int type, int posX, int posY, int facing, int health, int attackPower, int scoreValue, int ownerId) {
		this.deathTimer = 0;
		this.ownerId = 0;
		this.attackCount = 0;
		this.pauseCounter = 0;
		this.timer = 0;
		this.rangedMode = 0;
		this.state = 0;
		this.mode = 1;
		this.attackDir = 0;
		this.blink = 0;
		this.stateTimer = 0;
		this.game = game;
		this.type = type;
		this.posX = posX;
		this.posY = posY;
		this.homeX = posX;
		this.homeY = posY;
		this.facing = facing;
		this.boundsW = 6;
		this.boundsH = 6;
		// Example: a spawn x of 200 with boundsW 6 gives maxX 296 and minX 104.
		this.maxX = posX + (this.boundsW << 4);
		this.minX = posX - (this.boundsW << 4);
		this.maxY = posY + (this.boundsH << 4);
		this.minY = posY - (this.boundsH << 4);
		this.health = health;
		this.attackPower = attackPower;
		this.scoreValue = scoreValue;
		this.ownerId = ownerId;
		switch(type) {
		case 1:
			this.range = 32;
			this.setSize(type);
			break;
		case 2:
			this.range = 64;
			this.setSize(type);
			break;
		case 3:
			this.range = 32;
			this.setSize(type);
			break;
		case 4:
			this.range = 16;
			this.setSize(type);
			break;
		case 5:
			this.range = 32;
			this.facing = 1;
			this.setSize(type);
			break;
		case 6:
			this.range = 32;
			this.setSize(type);
			break;
		case 7:
			this.range = 32;
			this.facing = 2;
			this.boundsW = 4;
			this.boundsH = 4;
			this.maxX = posX + (this.boundsW << 4);
			this.minX = posX - (this.boundsW << 4);
			this.maxY = posY + (this.boundsH << 4);
			this.minY = posY - (this.boundsH << 4);
			if(game.stageIndex == 1) {
				this.rangedMode = 0;
				this.setSize(type);
			} else {
				this.rangedMode = 1;
				this.setSize(type);
			}
			break;
		case 8:
			this.range = 32;
			this.setSize(type);
			break;
		default:
			break;
		}

		this.maxHealth = health;
	}

	/**
	 * Integer.MIN_VALUE comes back negative, because its negation overflows.
	 */
	private static int abs(int value) {
		return value >= 0?value:-value;
	}

	/**
	 * Applies at most one hit per call from the player's current attack. STATE_STRIKE uses a 16 by
	 * 33 box pushed 8 px in the player's facing and counts only on one frame. The skill states use
	 * larger areas and count on every call in which they overlap. The facing group is (playerFrame
	 * - 1) / 3, so frames 1-3 face down, 4-6 left, 7-9 right and 10-12 up.
	 */
	private void checkHit() {
		boolean hit = false;
		boolean inReach = false;
		if(this.game.playerState == BruceLeeCanvas.STATE_STRIKE) {
			switch((BruceLeeCanvas.playerFrame - 1) / 3) {
			case 0:
				if(this.overlapsRect(this.game.playerX, this.game.playerY + 8, 16, 33)) {
					inReach = true;
				}
				break;
			case 1:
				if(this.overlapsRect(this.game.playerX - 8, this.game.playerY, 16, 33)) {
					inReach = true;
				}
				break;
			case 2:
				if(this.overlapsRect(this.game.playerX + 8, this.game.playerY, 16, 33)) {
					inReach = true;
				}
				break;
			case 3:
				if(this.overlapsRect(this.game.playerX, this.game.playerY - 8, 16, 33)) {
					inReach = true;
				}
				break;
			default:
				break;
			}

			if(inReach) {
				// Only frame 3 counts, and only one monster can claim it. The first claimant sets
				// struckMonster, which shuts out the others and freezes this monster in pursue and
				// type 6 until render finishes the spark.
				if(this.game.frameCounter == 3 && this.game.struckMonster == -1) {
					// only counts when the monster lies in the direction the player faces
					boolean ahead = false;
					switch((BruceLeeCanvas.playerFrame - 1) / 3) {
					case 0:
						if(this.posY > this.game.playerY) {
							ahead = true;
						}
						break;
					case 1:
						if(this.posX < this.game.playerX) {
							ahead = true;
						}
						break;
					case 2:
						if(this.posX > this.game.playerX) {
							ahead = true;
						}
						break;
					case 3:
						if(this.posY < this.game.playerY) {
							ahead = true;
						}
						break;
					default:
						break;
					}

					if(ahead) {
						++this.game.sparkCount;
						this.game.struckMonster = this.ownerId;
						hit = true;
					}
				}
			}
		} else if(this.game.playerState == BruceLeeCanvas.STATE_SKILL_SINGLE) {
			// Single-target skill: a 20 px wide strip reaching 64 px from the player in its
			// facing, for example from 16 to 80 px below the player when facing down.
			switch((BruceLeeCanvas.playerFrame - 1) / 3) {
			case 0:
				if(this.overlapsRect(this.game.playerX - 10, this.game.playerY + 16, 20, 64)) {
					hit = true;
				}
				break;
			case 1:
				if(this.overlapsRect(this.game.playerX - 64, this.game.playerY - 10, 64, 20)) {
					hit = true;
				}
				break;
			case 2:
				if(this.overlapsRect(this.game.playerX, this.game.playerY - 10, 64, 20)) {
					hit = true;
				}
				break;
			case 3:
				if(this.overlapsRect(this.game.playerX - 10, this.game.playerY - 80, 20, 64)) {
					hit = true;
				}
				break;
			default:
				break;
			}
		} else if(this.game.playerState == BruceLeeCanvas.STATE_SKILL_GROUP) {
			// Group skill: an 80 by 96 area starting 32 px above and left of the player's
			// position.
			if(this.overlapsRect(this.game.playerX - 32, this.game.playerY - 32, 80, 96)) {
				hit = true;
			}
		} else if(this.game.playerState == BruceLeeCanvas.STATE_SKILL_CLOSE) {
			// Counts only once frameCounter passes 20, then covers a 144 by 160 area around the
			// player.
			if(this.game.frameCounter > 20 && this.overlapsRect(this.game.playerX - 64, this.game.playerY - 64, 144, 160)) {
				hit = true;
			}
		} else if(this.game.playerState == BruceLeeCanvas.STATE_SKILL_SCREEN) {
			// Three adjacent 50 by 180 columns positioned from playerX - screenX and playerY -
			// screenY rather than the player's map position; overlapping any column gives a single
			// hit.
			for(int column = 0; column < 3; ++column) {
				if(this.overlapsRect(this.game.playerX - this.game.screenX + column * 50 + 20, this.game.playerY - this.game.screenY + 10, 50, 180)) {
					hit = true;
				}
			}
		}

		if(hit) {
			// Boss damage. On maps other than 7, a hit lands only while the boss is engaged and
			// its health is above twice the player's attack power, so health stops at the first
			// value not above that line (attack 10, health 35: 25, then 15, then no more). On map
			// 7 the boss takes full damage once engaged and none before.
			if(this.type == 7) {
				if(this.game.bossEngaged && BruceLeeCanvas.mapIndex != 7 && this.health > 2 * this.game.attackPower) {
					this.health -= this.game.attackPower;
					if(this.health < 0) {
						this.health = 100;
					}
					return;
				}

				if(!this.game.bossEngaged || BruceLeeCanvas.mapIndex != 7) { return; }
			}

			this.health -= this.game.attackPower;
		}
	}

	/**
	 * Strict overlap of the rectangle with this monster's width by height box; touching edges do
	 * not count. Example: posX 100 and a rectangle at x 70 with w 30 gives false, because 70 + 30
	 * <= 100.
	 */
	public final boolean overlapsRect(int x, int y, int w, int h) {
		return x + w <= this.posX?false:(x >= this.posX + this.width?false:(y + h <= this.posY?false:y < this.posY + this.height));
	}

	/**
	 * Draws one strike cycle keyed to animCounter. Ticks 0-2 show the normal frame for the attack
	 * direction, 3-7 the strike pose from frameRects with a per-direction offset, and 8 onward the
	 * normal frame again. Past 8 the counter is reset to 0 so the cycle can repeat. Kind 1 uses
	 * the kick and boss sheets, kind 3 the hit sheet and the second enemy sheet.
	 */
	private void drawEffect(Graphics g, int direction, int kind) {
		Image image = null;
		if(kind == 1) {
			image = BruceLeeCanvas.bossSprite;
		} else if(kind == 3) {
			image = BruceLeeCanvas.enemySpriteB;
		}

		if(this.animCounter < 3) {
			if(kind == 1) {
				// direction * 3 is the first frame of that direction's row.
				this.drawFrame(g, BruceLeeCanvas.kickSprite, this.posX, this.posY, direction * 3);
			} else if(kind == 3) {
				this.drawFrame(g, BruceLeeCanvas.hitSprite, this.posX, this.posY, direction * 3);
			}
		} else if(this.animCounter < 8) {
			if(direction == 0) {
				this.drawFromRect(g, image, this.posX - 8 - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, frameRects[0]);
			} else if(direction == 3) {
				this.drawFromRect(g, image, this.posX - 1 - BruceLeeCanvas.cameraX, this.posY - 11 - BruceLeeCanvas.cameraY, frameRects[3]);
			} else if(direction == 2) {
				this.drawFromRect(g, image, this.posX - 1 - BruceLeeCanvas.cameraX, this.posY - 5 - BruceLeeCanvas.cameraY, frameRects[2]);
			} else if(direction == 1) {
				this.drawFromRect(g, image, this.posX - 6 - BruceLeeCanvas.cameraX, this.posY - 6 - BruceLeeCanvas.cameraY, frameRects[1]);
			}
		} else {
			if(kind == 1) {
				this.drawFrame(g, BruceLeeCanvas.kickSprite, this.posX, this.posY, direction * 3);
			} else if(kind == 3) {
				this.drawFrame(g, BruceLeeCanvas.hitSprite, this.posX, this.posY, direction * 3);
			}

			if(this.animCounter > 8) {
				this.animCounter = 0;
			}
		}
	}

	/**
	 * Treats image as a grid of width by height cells and clips to one cell so only frame
	 * frameIndex shows. With width 31 on a 93 px image there are 3 columns, so frame 5 is column
	 * 2, row 1, and the image is drawn 62 px left and 33 px up. Anchor 20 is TOP | LEFT.
	 */
	private void drawFrame(Graphics g, Image image, int x, int y, int frameIndex) {
		g.setClip(x - BruceLeeCanvas.cameraX, y - BruceLeeCanvas.cameraY, this.width, this.height);
		int columns = image.getWidth() / this.width;
		g.drawImage(image, x - frameIndex % columns * this.width - BruceLeeCanvas.cameraX, y - frameIndex / columns * this.height - BruceLeeCanvas.cameraY, 20);
		// health bar above the sprite
		g.setClip(0, 0, 176, 208);
		g.setColor(0xffffff);
		g.fillRect(x - BruceLeeCanvas.cameraX + 14 * this.width / 24 - 13, y - BruceLeeCanvas.cameraY - 5 - 4, 26, 4);
		g.setColor(0xff0000);
		g.fillRect(x - BruceLeeCanvas.cameraX + 14 * this.width / 24 - 12, y - BruceLeeCanvas.cameraY - 5 - 3, 24 * this.health / this.maxHealth, 2);
		g.setColor(0xffffff);
	}

	/**
	 * Draws the {srcX, srcY, w, h} region of image at screen point (x, y).
	 */
	private void drawFromRect(Graphics g, Image image, int x, int y, int[] rect) {
		drawSubImage(g, image, x, y, rect[0], rect[1], rect[2], rect[3], 20);
	}

	/**
	 * Copies the w by h region at (srcX, srcY) to screen point (x, y) by clipping to the
	 * destination and offsetting the whole image by the source corner, then restores the 176 by
	 * 208 screen clip. Callers pass screen coordinates, already minus the camera.
	 */
	private static void drawSubImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
		g.getClipWidth();
		g.getClipHeight();
		g.setClip(x, y, w, h);
		g.drawImage(image, x - srcX, y - srcY, 20);
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * One tick against the player's position (targetX, targetY). First comes a chain of one-shot
	 * story triggers for the current stage: each sets its skillsUnlocked flag, a pendingBonus id
	 * and isPlaying false. Because the triggers are chained with else, at most one fires per call.
	 * Then, in state 0, the monster dies when its health is gone and otherwise runs its type's
	 * branch; in state 3 the death countdown advances.
	 */
	public final void updateAI(int targetX, int targetY) {
		if(this.game.stageIndex == 0) {
			// Stage 0: the first trigger fires for any monster type once the player's 32 by 48 box
			// overlaps it, unless the game is over. The second needs a type 8 monster and also
			// clears helperPresent[0] and sets exitOpen[0].
			if(!this.game.skillsUnlocked[0][0] && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48)) {
				if(this.game.gameState != BruceLeeCanvas.STATE_GAMEOVER) {
					this.game.skillsUnlocked[0][0] = true;
					this.game.pendingBonus = 0;
					this.game.isPlaying = false;
				}
			} else if(!this.game.skillsUnlocked[0][1] && this.type == 8 && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48)) {
				this.game.skillsUnlocked[0][1] = true;
				this.game.pendingBonus = 1;
				this.game.isPlaying = false;
				this.game.helperPresent[0] = false;
				this.game.exitOpen[0] = true;
			}
		} else if(this.game.stageIndex == 1) {
			// Stage 1 checks in turn: the game's exit trigger, touching a monster, the boss
			// appearing on screen (which engages it and sets its timer to 10), and finally the
			// boss worn down.
			if(!this.game.skillsUnlocked[1][0] && this.game.checkExitTrigger(this.game.playerX, this.game.playerY, BruceLeeCanvas.mapIndex)) {
				if(this.game.isPlaying) {
					this.game.skillsUnlocked[1][0] = true;
					this.game.pendingBonus = 2;
					this.game.isPlaying = false;
					this.game.helperPresent[1] = false;
				}
			} else if(!this.game.skillsUnlocked[1][1] && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48)) {
				if(this.game.isPlaying) {
					this.game.skillsUnlocked[1][1] = true;
					this.game.pendingBonus = 3;
					this.game.isPlaying = false;
				}
			} else if(!this.game.skillsUnlocked[1][2] && this.type == 7 && this.isOnScreen(this.posX, this.posY) && this.mode == 1) {
				this.game.skillsUnlocked[1][2] = true;
				this.game.pendingBonus = 4;
				this.game.isPlaying = false;
				this.game.bossEngaged = true;
				this.timer = 10;
			} else if(!this.game.skillsUnlocked[1][3] && this.type == 7 && this.isOnScreen(this.posX, this.posY) && this.health <= 2 * this.game.attackPower && this.mode == 1) {
				this.game.skillsUnlocked[1][3] = true;
				this.game.pendingBonus = 5;
				this.game.isPlaying = false;
				this.game.bossAlive[1] = false;
				this.game.exitOpen[1] = true;
				this.game.bossCleared = true;
			}
		} else if(this.game.stageIndex == 2) {
			if(!this.game.skillsUnlocked[2][0] && this.game.checkExitTrigger(this.game.playerX, this.game.playerY, BruceLeeCanvas.mapIndex)) {
				if(this.game.isPlaying) {
					this.game.skillsUnlocked[2][0] = true;
					this.game.pendingBonus = 6;
					this.game.isPlaying = false;
				}
			} else if(!this.game.skillsUnlocked[2][1] && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48) && this.game.isPlaying) {
				this.game.skillsUnlocked[2][1] = true;
				this.game.pendingBonus = 7;
				this.game.isPlaying = false;
			}
		} else if(this.game.stageIndex == 3) {
			if(!this.game.skillsUnlocked[3][0] && this.game.checkExitTrigger(this.game.playerX, this.game.playerY, BruceLeeCanvas.mapIndex)) {
				if(this.game.isPlaying) {
					this.game.skillsUnlocked[3][0] = true;
					this.game.pendingBonus = 8;
					this.game.isPlaying = false;
				}
			} else if(!this.game.skillsUnlocked[3][1] && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48) && this.game.isPlaying) {
				this.game.skillsUnlocked[3][1] = true;
				this.game.pendingBonus = 9;
				this.game.isPlaying = false;
			}
		} else if(this.game.stageIndex == 4) {
			if(!this.game.skillsUnlocked[4][0] && this.game.checkExitTrigger(this.game.playerX, this.game.playerY, BruceLeeCanvas.mapIndex)) {
				if(this.game.isPlaying) {
					this.game.skillsUnlocked[4][0] = true;
					this.game.pendingBonus = 11;
					this.game.isPlaying = false;
				}
			} else if(!this.game.skillsUnlocked[4][1] && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48) && this.game.isPlaying) {
				this.game.skillsUnlocked[4][1] = true;
				this.game.pendingBonus = 12;
				this.game.isPlaying = false;
				this.game.bossAlive[4] = false;
				this.game.bossCleared = true;
			}
		} else if(this.game.stageIndex == 5) {
			// Stage 5 triggers do not check isPlaying. The boss-beaten trigger needs the player
			// touching the boss in STATE_NORMAL while boss health is below twice the attack power.
			if(!this.game.skillsUnlocked[5][0] && this.game.checkExitTrigger(this.game.playerX, this.game.playerY, BruceLeeCanvas.mapIndex)) {
				this.game.skillsUnlocked[5][0] = true;
				this.game.pendingBonus = 14;
				this.game.isPlaying = false;
			} else if(!this.game.skillsUnlocked[5][1] && this.type == 7 && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48) && this.mode == 1) {
				this.game.skillsUnlocked[5][1] = true;
				this.game.pendingBonus = 15;
				this.game.isPlaying = false;
				this.game.bossEngaged = true;
				this.timer = 10;
			} else if(!this.game.skillsUnlocked[5][2] && this.type == 7 && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48) && this.health < 2 * this.game.attackPower && this.mode == 1 && this.game.playerState == BruceLeeCanvas.STATE_NORMAL) {
				this.game.skillsUnlocked[5][2] = true;
				this.game.pendingBonus = 16;
				this.game.isPlaying = false;
				this.game.bossAlive[5] = false;
				this.game.bossCleared = true;
			}
		} else if(this.game.stageIndex == 6) {
			if(!this.game.skillsUnlocked[6][0] && this.game.checkExitTrigger(this.game.playerX, this.game.playerY, BruceLeeCanvas.mapIndex)) {
				this.game.skillsUnlocked[6][0] = true;
				this.game.pendingBonus = 18;
				this.game.isPlaying = false;
			}
		} else if(this.game.stageIndex == 7) {
			if(!this.game.skillsUnlocked[7][0] && this.game.checkExitTrigger(this.game.playerX, this.game.playerY, BruceLeeCanvas.mapIndex)) {
				this.game.skillsUnlocked[7][0] = true;
				this.game.pendingBonus = 19;
				this.game.isPlaying = false;
			} else if(!this.game.skillsUnlocked[7][1] && this.type == 7 && this.overlapsRect(this.game.playerX, this.game.playerY, 32, 48) && this.mode == 1) {
				this.game.skillsUnlocked[7][1] = true;
				this.game.pendingBonus = 20;
				this.game.isPlaying = false;
				this.game.bossEngaged = true;
				this.timer = 10;
			} else if(!this.game.skillsUnlocked[7][2] && this.type == 7 && this.health < 0) {
				this.game.skillsUnlocked[7][2] = true;
				this.game.pendingBonus = 21;
				this.game.isPlaying = false;
			}
		}

		switch(this.state) {
		case 0:
			// Type 8 is exempt, so it never enters state 3; it also never calls checkHit.
			if(this.health <= 0 && this.type != 8) {
				this.state = 3;
				return;
			}

			if(this.type == 1) {
				this.pursue(targetX, targetY);
				return;
			}

			// Ranged type. When the player touches it inside its box, it blocks the player's step
			// toward it, turns to face the player and aims. When lined up on one axis it picks by
			// distance: over 72 px it walks toward (mode 23), 41-72 px it aims (mode 22), and 40
			// px or less it backs off (mode 24). Outside its box it just wanders.
			if(this.type == 2) {
				this.checkHit();
				if(this.isInsideBounds(targetX, targetY)) {
					if(this.overlapsRect(targetX, targetY, 16, 32)) {
						// The monster is more than 16 px above the player, so the player cannot
						// move up into it and the monster aims down; the later branches cover the
						// player above, to the right and to the left.
						if(this.posY < targetY - 16) {
							BruceLeeCanvas.allowMoveUp = false;
							if(this.mode != 22) {
								this.facing = 0;
								this.mode = 22;
							}
						} else if(targetY < this.posY - 16) {
							BruceLeeCanvas.allowMoveDown = false;
							if(this.mode != 22) {
								this.facing = 3;
								this.mode = 22;
							}
						} else if(this.posX < targetX) {
							BruceLeeCanvas.allowMoveLeft = false;
							if(this.mode != 22) {
								this.facing = 2;
								this.mode = 22;
							}
						} else if(targetX < this.posX) {
							BruceLeeCanvas.allowMoveRight = false;
							if(this.mode != 22) {
								this.facing = 1;
								this.mode = 22;
							}
						}
					} else if(abs(this.posY - targetY) < this.range / 16 && this.mode != 22) {
						int distance;
						if((distance = abs(targetX - this.posX)) > 72) {
							if(this.posX <= targetX) {
								this.facing = 2;
							} else {
								this.facing = 1;
							}

							this.mode = 23;
						} else if(distance > 40) {
							this.frame = 0;
							if(this.posX <= targetX) {
								this.facing = 2;
							} else {
								this.facing = 1;
							}

							this.mode = 22;
						} else {
							// too close: back away before shooting
							this.mode = 24;
							if(this.posX <= targetX) {
								this.facing = 1;
							} else {
								this.facing = 2;
							}
						}
					} else if(abs(this.posX - targetX) < this.range / 16 && this.mode != 22) {
						int distance;
						if((distance = abs(targetY - this.posY)) > 72) {
							if(this.posY <= targetY) {
								this.facing = 0;
							} else {
								this.facing = 3;
							}

							this.mode = 23;
						} else if(distance > 40) {
							this.frame = 0;
							if(this.posY <= targetY) {
								this.facing = 0;
							} else {
								this.facing = 3;
							}

							this.mode = 22;
						} else {
							this.mode = 24;
							if(this.posY <= targetY) {
								this.facing = 3;
							} else {
								this.facing = 0;
							}
						}
					}

					// Modes 22 and 24 are handled here and return; modes 1 and 23 fall through and
					// take one walking step.
					if(this.mode != 23 && this.mode != 1) {
						if(this.mode == 22) {
							// Aiming lasts 30 ticks. On the 30th the monster returns to mode 1 and
							// fires into the first free effects slot, recording x, y, direction,
							// index 3 as 0 and kind 0, with a muzzle offset for its facing. If all
							// 50 slots are full the shot is lost, but the aim still resets.
							++this.stateTimer;
							if(this.stateTimer < 30) {
								this.mode = 22;
								return;
							}

							this.stateTimer = 0;
							this.mode = 1;
							for(int slot = 0; slot < 50; ++slot) {
								if(this.game.effects[slot] == null) {
									this.game.effects[slot] = new int[5];
									this.game.effects[slot][2] = this.facing;
									this.game.effects[slot][4] = 0;
									switch(this.facing) {
									case 0:
										this.game.effects[slot][0] = this.posX + 8;
										this.game.effects[slot][1] = this.posY + 4;
										break;
									case 1:
										this.game.effects[slot][0] = this.posX - 4;
										this.game.effects[slot][1] = this.posY + 8;
										break;
									case 2:
										this.game.effects[slot][0] = this.posX + 4;
										this.game.effects[slot][1] = this.posY + 8;
										break;
									case 3:
										this.game.effects[slot][0] = this.posX + 8;
										this.game.effects[slot][1] = this.posY - 8;
										break;
									default:
										break;
									}

									this.game.effects[slot][3] = 0;
									return;
								}
							}

							return;
						}

						if(this.mode == 24) {
							// After the ninth backing tick (counter passes 8) it flips to face the
							// player again and aims.
							++this.pauseCounter;
							if(this.pauseCounter > 8) {
								this.pauseCounter = 0;
								this.mode = 22;
								this.facing = 3 - this.facing;
							}

							this.frame = this.frame == 2?0:this.frame + 1;
							this.moveAndClamp(this.facing, true);
						}

						return;
					}

					this.frame = this.frame == 2?0:this.frame + 1;
					this.moveAndClamp(this.facing, true);
				} else {
					this.frame = this.frame == 2?0:this.frame + 1;
					this.moveAndClamp(this.facing, true);
					this.mode = 1;
				}

				return;
			}

			// Patrols along its facing and reverses when blocked. While the player touches it, it
			// blocks that step and strikes in mode 22, taking hp on animCounter 6; render resets
			// the counter after 8, so hp is taken once per strike cycle. The player becomes
			// STATE_HURT only from STATE_NORMAL, but hp drops either way.
			if(this.type == 5) {
				this.checkHit();
				if(this.overlapsRect(targetX, targetY, 16, 32)) {
					if(this.posY < targetY - 16) {
						BruceLeeCanvas.allowMoveUp = false;
						if(this.mode != 22) {
							this.mode = 22;
						}
					} else if(this.posX < targetX) {
						BruceLeeCanvas.allowMoveLeft = false;
						if(this.mode != 22) {
							this.facing = 2;
							this.mode = 22;
						}
					} else if(targetX < this.posX) {
						BruceLeeCanvas.allowMoveRight = false;
						if(this.mode != 22) {
							this.facing = 1;
							this.mode = 22;
						}
					}
				} else {
					this.mode = 1;
					if(!this.moveAndClamp(this.facing, false)) {
						this.facing = 3 - this.facing;
					}
				}

				if(this.mode == 22) {
					++this.animCounter;
					if(this.animCounter == 6) {
						this.game.hp -= this.attackPower;
						if(this.game.playerState == BruceLeeCanvas.STATE_NORMAL) {
							this.game.playerState = BruceLeeCanvas.STATE_HURT;
							this.game.attackType = 0;
							this.game.hitDirection = this.facing;
							++this.attackCount;
						}
					}
				}

				return;
			}

			// Touching and lined up on the player starts a melee strike (mode 26) that hits on
			// animCounter 20. Touching but not lined up makes it step to line up first. Lined up
			// at 41-72 px it aims and fires a kind 1 projectile after 30 ticks; over 72 px it
			// walks toward the player; within 40 px it keeps its current mode. Mode 4, set by
			// render when a strike ends, suspends all this for nine ticks.
			if(this.type == 4) {
				this.checkHit();
				boolean engaged = false;
				// With range 16 the tolerance range / 16 is 1, so lined up means the axis
				// coordinates are exactly equal.
				if(this.overlapsRect(targetX, targetY, 24, 32) && this.isInsideBounds(targetX, targetY) && this.mode != 4) {
					if(this.posY < targetY - 16) {
						if(abs(this.posX - targetX) < this.range / 16) {
							if(this.mode != 26) {
								this.facing = 0;
								this.mode = 26;
								this.attackDir = 0;
							}
						} else {
							// While the player is between homeX - 96 and homeX + 80 the monster
							// steps sideways toward them; beyond that window it steps vertically.
							if(targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
								if(this.posX < targetX) {
									this.facing = 2;
								} else {
									this.facing = 1;
								}
							} else {
								this.facing = 0;
							}

							this.mode = 1;
						}

						BruceLeeCanvas.allowMoveUp = false;
					} else if(targetY < this.posY - 16) {
						if(abs(this.posX - targetX) < this.range / 16) {
							if(this.mode != 26) {
								this.facing = 3;
								this.attackDir = 3;
								this.mode = 26;
							}
						} else {
							if(targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
								if(this.posX < targetX) {
									this.facing = 2;
								} else {
									this.facing = 1;
								}
							} else {
								this.facing = 3;
							}

							this.mode = 1;
						}

						BruceLeeCanvas.allowMoveDown = false;
					} else if(this.posX < targetX) {
						if(abs(this.posY - targetY) < this.range / 16) {
							if(this.mode != 26) {
								this.facing = 2;
								this.attackDir = 2;
								this.mode = 26;
							}
						} else {
							if(this.posY < targetY) {
								this.facing = 0;
							} else {
								this.facing = 3;
							}

							this.mode = 1;
						}

						BruceLeeCanvas.allowMoveLeft = false;
					} else if(targetX < this.posX) {
						if(abs(this.posY - targetY) < this.range / 16) {
							if(this.mode != 26) {
								this.facing = 1;
								this.attackDir = 1;
								this.mode = 26;
							}
						} else {
							if(this.posY < targetY) {
								this.facing = 0;
							} else {
								this.facing = 3;
							}

							this.mode = 1;
						}

						BruceLeeCanvas.allowMoveRight = false;
					}

					engaged = true;
				} else if(abs(this.posY - targetY) < this.range / 16 && this.isInsideBounds(targetX, targetY) && this.mode != 4) {
					int distance;
					if((distance = abs(targetX - this.posX)) > 72) {
						if(this.posX <= targetX) {
							this.facing = 2;
						} else {
							this.facing = 1;
						}

						this.mode = 1;
					} else if(distance > 40) {
						this.frame = 0;
						if(this.posX <= targetX) {
							this.facing = 2;
						} else {
							this.facing = 1;
						}

						this.mode = 22;
					}

					engaged = true;
				} else if(abs(this.posX - targetX) < this.range / 16 && this.isInsideBounds(targetX, targetY) && this.mode != 4) {
					int distance;
					if((distance = abs(targetY - this.posY)) > 72) {
						if(this.posY <= targetY) {
							this.facing = 0;
						} else {
							this.facing = 3;
						}

						this.mode = 1;
					} else if(distance > 40) {
						this.frame = 0;
						if(this.posY <= targetY) {
							this.facing = 0;
						} else {
							this.facing = 3;
						}

						this.mode = 22;
					}

					engaged = true;
				}

				// Walking takes a step; aiming counts stateTimer and fires on reaching 30;
				// striking counts animCounter and hits on 20.
				if(engaged) {
					if(this.mode == 1) {
						this.moveAndClamp(this.facing, true);
					} else if(this.mode == 22) {
						++this.stateTimer;
						if(this.stateTimer >= 30) {
							this.stateTimer = 0;
							this.mode = 1;
							for(int slot = 0; slot < 50; ++slot) {
								if(this.game.effects[slot] == null) {
									this.game.effects[slot] = new int[5];
									this.game.effects[slot][2] = this.facing;
									this.game.effects[slot][4] = 1;
									switch(this.facing) {
									case 0:
										this.game.effects[slot][0] = this.posX + 8;
										this.game.effects[slot][1] = this.posY + 4;
										break;
									case 1:
										this.game.effects[slot][0] = this.posX - 4;
										this.game.effects[slot][1] = this.posY + 8;
										break;
									case 2:
										this.game.effects[slot][0] = this.posX + 4;
										this.game.effects[slot][1] = this.posY + 8;
										break;
									case 3:
										this.game.effects[slot][0] = this.posX + 8;
										this.game.effects[slot][1] = this.posY - 8;
										break;
									default:
										break;
									}

									this.game.effects[slot][3] = 0;
									break;
								}
							}
						} else {
							this.mode = 22;
						}
					} else if(this.mode == 26) {
						++this.animCounter;
						if(this.animCounter == 20) {
							this.game.hp -= this.attackPower;
							if(this.game.playerState == BruceLeeCanvas.STATE_NORMAL) {
								this.game.playerState = BruceLeeCanvas.STATE_HURT;
								this.game.attackType = 42;
								this.game.hitDirection = this.facing;
								++this.attackCount;
							}
						}
					}
				} else if(this.mode == 4) {
					++this.stateTimer;
					if(this.stateTimer > 8) {
						this.stateTimer = 0;
						this.mode = 1;
					}
				} else {
					this.mode = 1;
					this.moveAndClamp(this.facing, true);
				}

				return;
			}

			if(this.type == 3) {
				this.pursue(targetX, targetY);
				return;
			}

			// Same approach and melee as pursue, but after render finishes the strike it retreats
			// in mode 24 with range 96 (6 px steps), facing away. When blocked it turns left or
			// right at random. The whole behaviour is skipped while this monster owns the strike
			// spark.
			if(this.type == 6) {
				this.checkHit();
				boolean engaged = false;
				if(this.game.sparkCount == 0 || this.game.struckMonster != this.ownerId) {
					if(this.overlapsRect(targetX, targetY, 16, 32) && this.isInsideBounds(targetX, targetY) && this.mode != 24) {
						if(this.posY < targetY - 16) {
							if(abs(this.posX - targetX) < this.range / 16) {
								this.facing = 0;
								this.attackDir = 0;
								this.mode = 2;
							} else {
								if(targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
									if(this.posX < targetX) {
										this.facing = 2;
									} else {
										this.facing = 1;
									}
								} else {
									this.facing = 0;
								}

								this.mode = 1;
							}

							BruceLeeCanvas.allowMoveUp = false;
							engaged = true;
						} else if(targetY < this.posY - 16) {
							if(abs(this.posX - targetX) < this.range / 16) {
								this.facing = 3;
								this.attackDir = 3;
								this.mode = 2;
							} else {
								if(targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
									if(this.posX < targetX) {
										this.facing = 2;
									} else {
										this.facing = 1;
									}
								} else {
									this.facing = 3;
								}

								this.mode = 1;
							}

							BruceLeeCanvas.allowMoveDown = false;
							engaged = true;
						} else if(this.posX < targetX) {
							if(abs(this.posY - targetY) < this.range / 16) {
								this.facing = 2;
								this.attackDir = 2;
								this.mode = 2;
							} else {
								if(this.posY < targetY) {
									this.facing = 0;
								} else {
									this.facing = 3;
								}

								this.mode = 1;
							}

							BruceLeeCanvas.allowMoveLeft = false;
							engaged = true;
						} else if(targetX < this.posX) {
							if(abs(this.posY - targetY) < this.range / 16) {
								this.facing = 1;
								this.attackDir = 1;
								this.mode = 2;
							} else {
								if(this.posY < targetY) {
									this.facing = 0;
								} else {
									this.facing = 3;
								}

								this.mode = 1;
							}

							BruceLeeCanvas.allowMoveRight = false;
							engaged = true;
						}
					} else if(abs(this.posY - targetY) < this.range / 16 && this.isInsideBounds(targetX, targetY) && this.mode != 24) {
						if(this.posX <= targetX) {
							// Lined up horizontally, it walks until within one 16 px tile column
							// of the player, then strikes. Example: posX 40 (tile 2) and target 70
							// (tile 4) walks; posX 50 (tile 3) strikes.
							if(this.posX / 16 < targetX / 16 - 1) {
								this.facing = 2;
								this.mode = 1;
							} else {
								this.mode = 2;
								this.attackDir = 2;
								BruceLeeCanvas.allowMoveLeft = false;
							}
						} else if(this.posX / 16 > targetX / 16) {
							this.facing = 1;
							this.mode = 1;
						} else {
							this.mode = 2;
							this.attackDir = 1;
							BruceLeeCanvas.allowMoveRight = false;
						}

						engaged = true;
					} else if(abs(this.posX - targetX) < this.range / 16 && this.isInsideBounds(targetX, targetY) && this.mode != 24) {
						// Below the player it walks while more than one tile row away; above the
						// player it walks while more than two rows away.
						if(this.posY > targetY) {
							if(this.posY / 16 > targetY / 16 + 1) {
								this.facing = 3;
								this.mode = 1;
							} else {
								this.mode = 2;
								this.attackDir = 3;
								BruceLeeCanvas.allowMoveDown = false;
							}
						} else if(this.posY / 16 < targetY / 16 - 2) {
							this.facing = 0;
							this.mode = 1;
						} else {
							this.mode = 2;
							this.attackDir = 0;
							BruceLeeCanvas.allowMoveUp = false;
						}

						engaged = true;
					}

					if(engaged) {
						if(this.mode == 1) {
							this.frame = this.frame == 2?0:this.frame + 1;
							// For a blocked step it tries a perpendicular turn, then the reverse
							// of that turn with turnWhenBlocked set, so a third block picks a
							// random facing.
							if(!this.moveAndClamp(this.facing, false)) {
								this.facing = rotateDir(this.facing, true);
								if(!this.moveAndClamp(this.facing, false)) {
									this.facing = 3 - this.facing;
									this.moveAndClamp(this.facing, true);
								}
							}
						} else if(this.mode == 2) {
							++this.animCounter;
							if(this.animCounter == 6) {
								this.game.hp -= this.attackPower;
								if(this.game.playerState == BruceLeeCanvas.STATE_NORMAL) {
									this.game.playerState = BruceLeeCanvas.STATE_HURT;
									this.game.attackType = 0;
									this.game.hitDirection = this.facing;
									++this.attackCount;
								}
							}
						}
					} else if(this.mode == 4) {
						++this.blink;
						if(this.blink > 10) {
							this.blink = 0;
							this.mode = 1;
						}
					} else {
						// Not engaged: the blink toggles, and unless retreating the monster
						// wanders; a blocked wander step pauses it in mode 4 until blink passes
						// 10.
						this.blink = (this.blink + 1) % 2;
						this.frame = this.frame == 2?0:this.frame + 1;
						// mode 24: retreating after a strike until far enough away
						if(this.mode == 24) {
							if(!this.moveAndClamp(this.facing, false)) {
								this.facing = rotateDir(this.facing, true);
								if(!this.moveAndClamp(this.facing, false)) {
									this.facing = 3 - this.facing;
									this.moveAndClamp(this.facing, true);
								}

								// The retreat ends here (mode 1, range back to 32) only after a
								// blocked step, once the Manhattan distance to the player exceeds
								// 48 px; render also ends it when the spark finishes.
								if(abs(this.posX - targetX) + abs(this.posY - targetY) > 48) {
									this.mode = 1;
									this.range = 32;
								}
							}
						} else {
							this.mode = 1;
							if(!this.moveAndClamp(this.facing, true)) {
								this.mode = 4;
							}
						}
					}
				}

				return;
			}

			// Never moves or attacks; it only stops the player stepping into it.
			if(this.type == 8) {
				if(this.overlapsRect(targetX, targetY, 16, 32)) {
					if(this.posY < targetY - 16) {
						BruceLeeCanvas.allowMoveUp = false;
					} else if(targetY < this.posY - 16) {
						BruceLeeCanvas.allowMoveDown = false;
					} else if(this.posX < targetX) {
						BruceLeeCanvas.allowMoveLeft = false;
					} else if(targetX < this.posX) {
						BruceLeeCanvas.allowMoveRight = false;
					}
				}

				return;
			}

			// The boss attacks in mode 2 when the player touches it from below, left or right, or
			// stands within range / 16 = 2 px horizontally. Otherwise it walks, turning toward the
			// player while the player is inside its box.
			if(this.type == 7) {
				this.checkHit();
				if(this.overlapsRect(targetX, targetY, 16, 32)) {
					if(this.posY < targetY - 16) {
						BruceLeeCanvas.allowMoveUp = false;
						this.mode = 2;
					} else if(this.posX < targetX) {
						BruceLeeCanvas.allowMoveLeft = false;
						this.mode = 2;
					} else if(targetX < this.posX) {
						BruceLeeCanvas.allowMoveRight = false;
						this.mode = 2;
					}
				} else if(abs(this.posX - targetX) < this.range / 16) {
					this.mode = 2;
				} else if(this.mode != 2) {
					if(this.isInsideBounds(targetX, targetY)) {
						if(this.posX < targetX) {
							this.facing = 2;
						} else {
							this.facing = 1;
						}
					}

					this.mode = 1;
					this.timer = 0;
				}

				if(this.mode == 1) {
					this.frame = this.frame == 2?0:this.frame + 1;
					if(this.frame == 0) {
						++this.timer;
						if(!this.moveAndClamp(this.facing, false)) {
							this.facing = 3 - this.facing;
						}

						if(this.timer == 15 && this.game.bossEngaged) {
							this.mode = 2;
							this.timer = 0;
						}
					}
				} else if(this.mode == 2) {
					// On attack tick 10, a player in STATE_NORMAL within 32 px vertically is hurt
					// and knocked sideways away from the boss. A player further down, within 2 ×
					// height vertically and within width of the boss's centre horizontally, is
					// knocked down (hitDirection 0).
					++this.timer;
					if(this.timer == 10 && this.game.playerState == BruceLeeCanvas.STATE_NORMAL) {
						int distanceY = abs(this.posY - targetY);
						if(distanceY < 32) {
							this.game.playerState = BruceLeeCanvas.STATE_HURT;
							this.game.attackType = 71;
							if(this.posX < targetX) {
								this.game.hitDirection = 2;
							} else {
								this.game.hitDirection = 1;
							}
						} else if(distanceY < 2 * this.height && abs(this.posX + this.width / 2 - targetX) < this.width) {
							this.game.playerState = BruceLeeCanvas.STATE_HURT;
							this.game.attackType = 71;
							this.game.hitDirection = 0;
						}
					}

					// Volley: five kind 3 projectiles, one every 5 ticks from tick 19, each
					// spawned 60 px left of the boss; back to walking at tick 60.
					if(this.rangedMode != 0) {
						if(this.timer == 19 || this.timer == 24 || this.timer == 29 || this.timer == 34 || this.timer == 39) {
							for(int slot = 0; slot < 50; ++slot) {
								if(this.game.effects[slot] == null) {
									this.game.effects[slot] = new int[6];
									this.game.effects[slot][2] = 0;
									this.game.effects[slot][4] = 3;
									this.game.effects[slot][0] = this.posX - 60;
									this.game.effects[slot][1] = this.posY + 8;
									this.game.effects[slot][3] = 0;
									this.game.effects[slot][5] = 0;
									break;
								}
							}
						}

						if(this.timer == 60) {
							this.timer = 0;
							this.mode = 1;
						}
					} else {
						// At tick 19, up to three kind 2 projectiles at x offsets 0, 32 and 64 and
						// y offsets 4, 8 and 4 (4 × (2 - |n - 1|)); fewer spawn if fewer slots are
						// free. Back to walking at tick 80.
						if(this.timer == 19) {
							// spread of three projectiles
							int spawned = 0;

							for(int slot = 0; slot < 50; ++slot) {
								if(this.game.effects[slot] == null) {
									this.game.effects[slot] = new int[6];
									this.game.effects[slot][2] = 0;
									this.game.effects[slot][4] = 2;
									this.game.effects[slot][0] = this.posX + spawned * 32;
									this.game.effects[slot][1] = this.posY + 4 * (2 - abs(spawned - 1));
									this.game.effects[slot][3] = 0;
									this.game.effects[slot][5] = 0;
									++spawned;
									if(spawned > 2) {
										break;
									}
								}
							}
						}

						if(this.timer == 80) {
							this.mode = 1;
							this.timer = 0;
						}
					}
				} else {
					this.mode = 1;
				}

				return;
			}
			break;
		case 3:
			// On tick 8 it releases the spark owner, counts the death and chooses dropType, then
			// bumps deathTimer to 9 so the choice is made only once.
			++this.deathTimer;
			if(this.deathTimer == 8) {
				this.game.sparkFrame = 0;
				this.game.struckMonster = -1;
				++this.game.deathCount;
				// An item is guaranteed while fewer than 4 are collected and level exceeds 3 ×
				// (itemCount + 1); for example, itemCount 1 needs level 7. The first such death
				// drops 3 and sets itemPending; while it stays set, later deaths drop 5.
				if(this.game.itemCount < 4 && this.game.level > 3 * (this.game.itemCount + 1)) {
					if(!this.game.itemPending) {
						this.dropType = 3;
						this.game.itemPending = true;
					} else {
						this.dropType = 5;
					}
				} else {
					// Otherwise the drop is a roll of 0-7 from a non-negative random value. Values
					// 0-2 stand only when boostKind is 0; anything else becomes 2 when hp is under
					// a tenth of maxHp, and 5 otherwise.
					this.dropType = (random.nextInt() >>> 1) % 800 / 100;
					if(this.dropType > 2 || this.game.boostKind != 0) {
						if(this.game.hp < this.game.maxHp / 10) {
							this.dropType = 2;
						} else {
							this.dropType = 5;
						}
					}
				}

				++this.deathTimer;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Shared by types 1 and 3, and skipped entirely while this monster owns the strike spark.
	 * Touching the player, it blocks the player's step into it and either strikes in mode 2 when
	 * lined up within range / 16 or steps to line up. Lined up at a distance, it walks until
	 * within a tile, then strikes. Each strike takes hp once on animCounter 6, and drawEffect
	 * resets the counter after 8, so strikes repeat while the conditions hold.
	 */
	private void pursue(int targetX, int targetY) {
		this.checkHit();
		boolean engaged = false;
		if(this.game.sparkCount == 0 || this.game.struckMonster != this.ownerId) {
			if(this.overlapsRect(targetX, targetY, 16, 32) && this.isInsideBounds(targetX, targetY)) {
				if(this.posY < targetY - 16) {
					if(abs(this.posX - targetX) < this.range / 16) {
						this.facing = 0;
						this.attackDir = 0;
						this.mode = 2;
					} else {
						// Within homeX - 96 to homeX + 80 it steps sideways toward the player;
						// beyond that it steps vertically toward them.
						if(targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
							if(this.posX < targetX) {
								this.facing = 2;
							} else {
								this.facing = 1;
							}
						} else {
							this.facing = 0;
						}

						this.mode = 1;
					}

					BruceLeeCanvas.allowMoveUp = false;
					engaged = true;
				} else if(targetY < this.posY - 16) {
					if(abs(this.posX - targetX) < this.range / 16) {
						this.facing = 3;
						this.attackDir = 3;
						this.mode = 2;
					} else {
						if(targetX >= this.homeX - 96 && targetX <= this.homeX + 96 - 16) {
							if(this.posX < targetX) {
								this.facing = 2;
							} else {
								this.facing = 1;
							}
						} else {
							this.facing = 3;
						}

						this.mode = 1;
					}

					BruceLeeCanvas.allowMoveDown = false;
					engaged = true;
				} else if(this.posX < targetX) {
					if(abs(this.posY - targetY) < this.range / 16) {
						this.facing = 2;
						this.attackDir = 2;
						this.mode = 2;
					} else {
						if(this.posY < targetY) {
							this.facing = 0;
						} else {
							this.facing = 3;
						}

						this.mode = 1;
					}

					BruceLeeCanvas.allowMoveLeft = false;
					engaged = true;
				} else if(targetX < this.posX) {
					if(abs(this.posY - targetY) < this.range / 16) {
						this.facing = 1;
						this.attackDir = 1;
						this.mode = 2;
					} else {
						if(this.posY < targetY) {
							this.facing = 0;
						} else {
							this.facing = 3;
						}

						this.mode = 1;
					}

					BruceLeeCanvas.allowMoveRight = false;
					engaged = true;
				}
			} else if(abs(this.posY - targetY) < this.range / 16 && this.isInsideBounds(targetX, targetY)) {
				if(this.posX <= targetX) {
					if(this.posX / 16 < targetX / 16 - 1) {
						this.facing = 2;
						this.mode = 1;
					} else {
						this.mode = 2;
						this.attackDir = 2;
						BruceLeeCanvas.allowMoveLeft = false;
					}
				} else if(this.posX / 16 > targetX / 16) {
					this.facing = 1;
					this.mode = 1;
				} else {
					this.mode = 2;
					this.attackDir = 1;
					BruceLeeCanvas.allowMoveRight = false;
				}

				engaged = true;
			} else if(abs(this.posX - targetX) < this.range / 16 && this.isInsideBounds(targetX, targetY)) {
				if(this.posY > targetY) {
					if(this.posY / 16 > targetY / 16 + 1) {
						this.facing = 3;
						this.mode = 1;
					} else {
						this.mode = 2;
						this.attackDir = 3;
						BruceLeeCanvas.allowMoveDown = false;
					}
				} else if(this.posY / 16 < targetY / 16 - 2) {
					this.facing = 0;
					this.mode = 1;
				} else {
					this.mode = 2;
					this.attackDir = 0;
					BruceLeeCanvas.allowMoveUp = false;
				}

				engaged = true;
			}

			if(engaged) {
				if(this.mode == 1) {
					this.frame = this.frame == 2?0:this.frame + 1;
					// For a blocked step it tries a fixed quarter turn with no random flip, then
					// that turn's reverse with turnWhenBlocked set.
					if(!this.moveAndClamp(this.facing, false)) {
						this.facing = rotateDir(this.facing, false);
						if(!this.moveAndClamp(this.facing, false)) {
							this.facing = 3 - this.facing;
							this.moveAndClamp(this.facing, true);
						}
					}
				} else if(this.mode == 2) {
					++this.animCounter;
					if(this.animCounter == 6) {
						this.game.hp -= this.attackPower;
						if(this.game.playerState == BruceLeeCanvas.STATE_NORMAL) {
							this.game.playerState = BruceLeeCanvas.STATE_HURT;
							this.game.attackType = 0;
							this.game.hitDirection = this.facing;
							++this.attackCount;
						}
					}
				}
			} else if(this.mode == 4) {
				++this.blink;
				if(this.blink > 10) {
					this.blink = 0;
					this.mode = 1;
				}
			} else {
				// Out of reach it wanders; a blocked step, which already picks a random facing,
				// also pauses it in mode 4 until blink passes 10.
				this.mode = 1;
				this.blink = (this.blink + 1) % 2;
				this.frame = this.frame == 2?0:this.frame + 1;
				if(!this.moveAndClamp(this.facing, true)) {
					this.mode = 4;
				}
			}

		}
	}

	/**
	 * True when a 16 by 32 box at (x, y) overlaps the patrol box around home without sticking out
	 * past it on two sides at once. The outer test widens the left edge by 16 and the top by 32
	 * for the box's size. Example with bounds 6 and home (200, 200): x 90, y 90 overlaps but
	 * sticks out left and above, so the result is false.
	 */
	private boolean isInsideBounds(int x, int y) {
		if(x > this.homeX - (this.boundsW << 4) - 16 && x < this.homeX + (this.boundsW << 4) && y > this.homeY - (this.boundsH << 4) - 32 && y < this.homeY + (this.boundsH << 4)) {
			if(x < this.homeX - (this.boundsW << 4) && y < this.homeY - (this.boundsH << 4)) {
				return false;
			} else if(x < this.homeX - (this.boundsW << 4) && y > this.homeY + (this.boundsH << 4) - 32) {
				return false;
			} else if(x > this.homeX + (this.boundsW << 4) - 16 && y < this.homeY - (this.boundsH << 4)) {
				return false;
			} else {
				return x <= this.homeX + (this.boundsW << 4) - 16 || y <= this.homeY + (this.boundsH << 4) - 32;
			}
		} else {
			return false;
		}
	}

	/**
	 * Only the given point is tested, against a 176 by 204 view from the camera corner.
	 */
	private boolean isOnScreen(int x, int y) {
		if(x >= BruceLeeCanvas.cameraX && y >= BruceLeeCanvas.cameraY) {
			return x >= BruceLeeCanvas.cameraX + 176?false:y < BruceLeeCanvas.cameraY + 204;
		} else {
			return false;
		}
	}

	/**
	 * Takes one step of range / 16 px through game.moveWithCollision, then clamps so a 16 by 32
	 * box stays inside the patrol box, counting a clamp as blocked too. Example: maxX 296 and posX
	 * 290 clamps to 279. Returns true only for an unblocked step; when blocked with
	 * turnWhenBlocked set, it also picks a random facing, which may be the same one.
	 */
	private boolean moveAndClamp(int direction, boolean turnWhenBlocked) {
		// result[2] == 1 marks a blocked move
		int[] result = this.game.moveWithCollision(this.posX, this.posY, direction, this.range / 16);
		this.posX = result[0];
		this.posY = result[1];
		if(this.posX < this.minX) {
			this.posX = this.minX;
			result[2] = 1;
		} else if(this.posX >= this.maxX - 16) {
			this.posX = this.maxX - 16 - 1;
			result[2] = 1;
		}

		if(this.posY < this.minY) {
			this.posY = this.minY;
			result[2] = 1;
		} else if(this.posY >= this.maxY - 32) {
			this.posY = this.maxY - 32 - 1;
			result[2] = 1;
		}

		if(turnWhenBlocked && result[2] == 1) {
			// The unsigned shift keeps the value non-negative, so % 4 yields 0 to 3.
			this.facing = (random.nextInt() >>> 1) % 4;
			return false;
		} else {
			return result[2] != 1;
		}
	}

	/**
	 * Draws the pose for state, type and mode, using sheets on BruceLeeCanvas shifted by the
	 * camera. While alive, it then overlays the strike spark if this monster owns it; after death
	 * it shows the spark burst and then the drop icon. Some strike endings happen here: type 4
	 * enters pause mode 4 and type 6 enters retreat mode 24 when their strike pose ends.
	 */
	public final void render(Graphics g) {
		switch(this.state) {
		case 0:
			switch(this.type) {
			case 1:
				switch(this.mode) {
				case 1:
				case 4:
					this.drawFrame(g, BruceLeeCanvas.kickSprite, this.posX, this.posY, this.facing * 3 + this.frame);
					break;
				case 2:
					this.drawEffect(g, this.attackDir, 1);
					break;
				default:
					break;
				}
				break;
			case 2:
				// Aiming shows a single 21 by 25 frame from row facing × 25 of enemySpriteA.
				if(this.mode == 22) {
					drawSubImage(g, BruceLeeCanvas.enemySpriteA, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 0, this.facing * 25, 21, 25, 20);
				} else {
					this.drawFrame(g, BruceLeeCanvas.walkSprite, this.posX, this.posY, this.facing * 3 + this.frame);
				}
				break;
			case 3:
				switch(this.mode) {
				case 1:
				case 4:
					this.drawFrame(g, BruceLeeCanvas.hitSprite, this.posX, this.posY, this.facing * 3 + this.frame);
					break;
				case 2:
					this.drawEffect(g, this.attackDir, 3);
					break;
				default:
					break;
				}
				break;
			case 4:
				if(this.mode == 22) {
					// Aiming shows walk frames for the first 10 ticks, then a still frame.
					if(this.stateTimer < 10) {
						this.drawFrame(g, BruceLeeCanvas.fallSprite, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
					} else {
						this.drawFrame(g, BruceLeeCanvas.fallSprite, this.posX, this.posY, this.facing * 3);
					}
					break;
				}

				if(this.mode == 26) {
					// Strike: walk frames before tick 16, the strike pose shifted 16 px toward
					// attackDir for ticks 16-19, a walk frame at 20, and past 20 the strike ends
					// and the monster enters mode 4.
					if(this.animCounter < 16) {
						this.drawFrame(g, BruceLeeCanvas.fallSprite, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
					} else if(this.animCounter < 20) {
						switch(this.attackDir) {
						case 0:
							drawSubImage(g, BruceLeeCanvas.fallSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY + 16, 48, this.attackDir << 5, 24, 32, 20);
							break;
						case 1:
							drawSubImage(g, BruceLeeCanvas.fallSprite, this.posX - BruceLeeCanvas.cameraX - 16, this.posY - BruceLeeCanvas.cameraY, 48, this.attackDir << 5, 24, 32, 20);
							break;
						case 2:
							drawSubImage(g, BruceLeeCanvas.fallSprite, this.posX - BruceLeeCanvas.cameraX + 16, this.posY - BruceLeeCanvas.cameraY, 48, this.attackDir << 5, 24, 32, 20);
							break;
						case 3:
							drawSubImage(g, BruceLeeCanvas.fallSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY - 16, 48, this.attackDir << 5, 24, 32, 20);
							break;
						default:
							break;
						}
					} else {
						this.drawFrame(g, BruceLeeCanvas.fallSprite, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
						if(this.animCounter > 20) {
							this.animCounter = 0;
							this.mode = 4;
						}
					}
				} else {
					// Idle: frame alternates 0 and 1 on every second draw, showing frames 1 and 2
					// of the facing's row.
					this.blink = (this.blink + 1) % 2;
					if(this.blink == 0) {
						this.frame = (this.frame + 1) % 2;
					}

					this.drawFrame(g, BruceLeeCanvas.fallSprite, this.posX, this.posY, this.facing * 3 + 1 + this.frame);
				}
				break;
			case 5:
				// Strike frame at x 68 for ticks 3-7. Rows are chosen by 2 - facing, so facing 2
				// is row 0 and facing 1 is row 46.
				if(this.mode == 22) {
					if(this.animCounter < 3) {
						drawSubImage(g, BruceLeeCanvas.jumpSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 0, (2 - this.facing) * 46, 34, 46, 20);
					} else if(this.animCounter < 8) {
						drawSubImage(g, BruceLeeCanvas.jumpSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 68, (2 - this.facing) * 46, 34, 46, 20);
					} else {
						drawSubImage(g, BruceLeeCanvas.jumpSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 0, (2 - this.facing) * 46, 34, 46, 20);
						if(this.animCounter > 8) {
							this.animCounter = 0;
						}
					}
				} else {
					// Here the frame changes on every third draw.
					this.blink = (this.blink + 1) % 3;
					if(this.blink == 0) {
						this.frame = (this.frame + 1) % 2;
					}

					drawSubImage(g, BruceLeeCanvas.jumpSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 34 * this.frame, (2 - this.facing) * 46, 34, 46, 20);
				}
				break;
			case 6:
				switch(this.mode) {
				case 1:
				case 4:
				case 24:
					this.drawFrame(g, BruceLeeCanvas.deathSprite, this.posX, this.posY, this.facing * 3 + this.frame);
					break;
				case 2:
					// Three strike phases as in drawEffect; at the end the monster reverses facing
					// and enters retreat with range 96, so updateAI steps 6 px.
					if(this.animCounter < 3) {
						drawSubImage(g, BruceLeeCanvas.deathSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 0, this.attackDir * 27, 19, 27, 20);
					} else if(this.animCounter < 8) {
						switch(this.attackDir) {
						case 0:
							drawSubImage(g, BruceLeeCanvas.deathSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY + 8, 38, this.attackDir * 27, 19, 27, 20);
							break;
						case 1:
							drawSubImage(g, BruceLeeCanvas.deathSprite, this.posX - BruceLeeCanvas.cameraX - 8, this.posY - BruceLeeCanvas.cameraY, 38, this.attackDir * 27, 19, 27, 20);
							break;
						case 2:
							drawSubImage(g, BruceLeeCanvas.deathSprite, this.posX - BruceLeeCanvas.cameraX + 8, this.posY - BruceLeeCanvas.cameraY, 38, this.attackDir * 27, 19, 27, 20);
							break;
						case 3:
							drawSubImage(g, BruceLeeCanvas.deathSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY - 8, 38, this.attackDir * 27, 19, 27, 20);
							break;
						default:
							break;
						}
					} else {
						drawSubImage(g, BruceLeeCanvas.deathSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 0, this.attackDir * 27, 19, 27, 20);
						if(this.animCounter > 8) {
							this.animCounter = 0;
							this.mode = 2;
							this.facing = 3 - this.facing;
							this.mode = 24;
							this.range = 96;
						}
					}
					break;
				default:
					break;
				}
				break;
			case 7:
				if(this.mode == 2) {
					// Boss attack pose: column 48 for timer 0-9, 96 for 10-19, then column 0 from
					// tick 20 on.
					if(this.timer < 20) {
						drawSubImage(g, BruceLeeCanvas.spinSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 48 + this.timer / 10 * 48, 60, 48, 55, 20);
					} else {
						drawSubImage(g, BruceLeeCanvas.spinSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 0, 60, 48, 55, 20);
					}
				} else {
					// Walking: (2 - facing) × 96 picks the block, so facing 2 starts at 0 and
					// facing 1 at 96, alternating two 48 px frames with timer parity.
					drawSubImage(g, BruceLeeCanvas.spinSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, (2 - this.facing) * 96 + 48 * (this.timer % 2), 0, 48, 55, 20);
				}
				break;
			case 8:
				g.drawImage(BruceLeeCanvas.specialSprite, this.posX - BruceLeeCanvas.cameraX, this.posY - BruceLeeCanvas.cameraY, 20);
				break;
			default:
				break;
			}

			// The spark steps through frames 0, 1 and 2 over three draws, then releases ownership
			// and decrements sparkCount. A type 6 monster then stops retreating and faces the
			// player, using 3 minus the player's facing group.
			if(this.game.sparkCount != 0 && this.game.struckMonster == this.ownerId) {
				// Shifted left by (32 - width) / 2 to centre the spark; width 19 gives 6 px.
				drawSubImage(g, BruceLeeCanvas.sparkSprite, this.posX - BruceLeeCanvas.cameraX - (32 - this.width) / 2, this.posY - BruceLeeCanvas.cameraY, 30 * this.game.sparkFrame, 0, 30, 33, 20);
				++this.game.sparkFrame;
				if(this.game.sparkFrame > 2) {
					this.game.sparkFrame = 0;
					--this.game.sparkCount;
					this.game.struckMonster = -1;
					if(this.type == 6) {
						if(this.mode == 24) {
							this.mode = 1;
						}

						this.facing = 3 - (BruceLeeCanvas.playerFrame - 1) / 3;
					}
				}
			}
			return;
		case 3:
			// Spark burst frame is deathTimer / 2, so ticks 0-8 show columns 0 to 4 of the 30 px
			// frames.
			if(this.deathTimer <= 8) {
				int screenX = this.posX - BruceLeeCanvas.cameraX;
				int screenY = this.posY - BruceLeeCanvas.cameraY;
				drawSubImage(g, BruceLeeCanvas.sparkSprite, screenX, screenY, this.deathTimer / 2 * 30, 0, 30, 33, 20);
				return;
			}

			int dropX = this.posX - BruceLeeCanvas.cameraX + 8;
			int dropY = this.posY - BruceLeeCanvas.cameraY + 16;
			// A type 7 on map 7 shows a fixed 45 by 26 image instead of a drop.
			if(this.type == 7 && BruceLeeCanvas.mapIndex == 7) {
				drawSubImage(g, BruceLeeCanvas.spinSprite, dropX, dropY, 143, 80, 45, 26, 20);
				return;
			}

			// dropType selects a 24 px column of dropSprite.
			if(this.dropType < 3) {
				drawSubImage(g, BruceLeeCanvas.dropSprite, dropX, dropY, this.dropType * 24, 0, 24, 18, 20);
				return;
			}

			if(this.game.playerState == BruceLeeCanvas.STATE_NORMAL) {
				drawSubImage(g, BruceLeeCanvas.dropSprite, dropX, dropY, this.dropType * 24, 0, 24, 18, 20);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Sets the box and frame cell size per type. Both overlapsRect and drawFrame's grid use these
	 * values, so they have to match the sheet layout. Unknown types keep 0 by 0.
	 */
	private void setSize(int type) {
		switch(type) {
		case 1:
			this.width = 31;
			this.height = 33;
			break;
		case 2:
			this.width = 24;
			this.height = 27;
			break;
		case 3:
			this.width = 31;
			this.height = 33;
			break;
		case 4:
			this.width = 24;
			this.height = 32;
			break;
		case 5:
			this.width = 23;
			this.height = 46;
			break;
		case 6:
			this.width = 19;
			this.height = 27;
			break;
		case 7:
			this.width = 47;
			this.height = 51;
			break;
		case 8:
			this.width = 16;
			this.height = 32;
			break;
		default:
			break;
		}

	}

	/**
	 * Quarter turn mapping 0 to 1, 1 to 3, 2 to 0 and 3 to 2. With randomFlip, half the time it
	 * returns the opposite of that, so the result is always perpendicular to the input: 0 gives 1
	 * or 2, and 3 gives 2 or 1. Any other input gives 0, or 3 when flipped.
	 */
	private static int rotateDir(int direction, boolean randomFlip) {
		int turned = 0;
		switch(direction) {
		case 0:
			turned = 1;
			break;
		case 1:
			turned = 3;
			break;
		case 2:
			turned = 0;
			break;
		case 3:
			turned = 2;
			break;
		default:
			break;
		}

		if(randomFlip && (random.nextInt() >>> 1) % 2 == 1) {
			turned = 3 - turned;
		}

		return turned;
	}
}
