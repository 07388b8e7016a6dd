/*
 * Runs the monsters of a battle for the game canvas. update steps one enemy's state machine each
 * frame: it stands, wanders inside the box around its home point, notices the hero within its
 * sight range, chases, strikes or shoots, casts (summoners call a helper monster, 7021 jumps
 * between its waypoints), is hurt, stunned, dies and is left dead for the canvas to remove. The
 * hero's hits reach an enemy through tryAttack and status damage through damageEnemy; the
 * enemies' hits reach the hero through damageHero. Hit tests read the boxes of the current sprite
 * frame: box value 0 is an enemy's body and value 1 its strike, tested against the hero boxes the
 * canvas keeps in its static fields. The static readers at the end decode the values in event
 * script parameter blocks.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ActorController {
	// Enemy states, held in GameSettings.state. The canvas only culls states 0 and 5 off screen,
	// holds the frame in 11 and removes an enemy in 17 once its animation ends.
	private static final int STAND = 0;
	private static final int CHASE = 1;
	private static final int STRIKE = 2;
	private static final int HURT = 3;
	private static final int SHOOT = 4;
	private static final int WANDER = 5;
	private static final int ALERT = 6;
	private static final int RETURN = 7;
	private static final int CAST = 9;
	private static final int STUN = 11;
	private static final int DYING = 16;
	private static final int DEAD = 17;
	// First sequence of each left/right pair in an enemy sprite; facing 3 (right) takes the next one.
	private static final int SEQ_STAND = 1;
	private static final int SEQ_WALK = 3;
	private static final int SEQ_STRIKE = 5;
	private static final int SEQ_HURT = 7;
	private static final int SEQ_DEATH = 9;
	private static final int SEQ_CAST = 11;
	// Sequences of the /face/phiz bubbles and of the /face/hitnumber numbers.
	private static final int FACE_ALERT = 16;
	private static final int FACE_CAST = 17;
	private static final int NUMBER_HIT = 13;
	private static final int NUMBER_SKILL = 14;
	private static final int NUMBER_MISS = 11;
	/**
	 * Chance in percent that an element hit also gives the hero its status, pixels the hero is
	 * pushed by a hit, the most helpers a summoner keeps, and the trail length of 7116.
	 */
	private static final int ELEMENT_CHANCE = 25;
	private static final int HERO_PUSH = 6;
	private static final int MAX_SUMMONS = 3;
	private static final int TRAIL = 24;

	private GameCanvas game;
	/**
	 * Per-battle data of the special monsters: the {x, y} points 7021 jumps between, or the x row
	 * and y row of the 7116 trail; volleyTimer counts the frames to the next 7098 volley.
	 */
	protected int[][] waypoints;
	protected int volleyTimer;
	private int trailIndex;
	// Frame in which the once-per-frame work last ran; update is called once per enemy.
	private long lastFrame = -1L;
	private AnimPlayer blast;

	public ActorController(GameCanvas game) {
		this.game = game;
	}

	protected final void reset() {
		this.waypoints = null;
		this.volleyTimer = 0;
		this.trailIndex = 0;
		this.lastFrame = -1L;
		this.blast = null;
		if (GameCanvas.hero != null) {
			GameCanvas.hero.freezeTicks = 0;
		}
	}

	protected final void update(GameSettings enemy) {
		this.tickFrame();
		this.prepare(enemy);
		if (enemy.unhittableTicks > 0) {
			--enemy.unhittableTicks;
		}
		if (enemy.specialTimer > 0 && --enemy.specialTimer == 0) {
			enemy.specialEffect = null;
		}
		if (enemy.state != DYING && enemy.state != DEAD) {
			this.game.updateBurn(enemy);
			this.game.updateFreeze(enemy);
			this.game.updateTear(enemy);
		}
		++enemy.timer;
		if (enemy.cooldown > 0) {
			--enemy.cooldown;
		}
		switch (enemy.state) {
		case STAND:
			this.stand(enemy);
			break;
		case WANDER:
			if (this.seesHero(enemy)) {
				this.alert(enemy);
			} else if (enemy.timer > enemy.tickDelay || !this.stepToward(enemy, enemy.walkTargetX, enemy.walkTargetY, enemy.mapWidth == 0)) {
				this.setState(enemy, STAND);
			}
			break;
		case ALERT:
			this.faceHero(enemy);
			if (enemy.timer >= GameCanvas.ONE_SECOND) {
				this.setState(enemy, CHASE);
			}
			break;
		case CHASE:
			this.chase(enemy);
			break;
		case RETURN:
			if (!this.stepToward(enemy, enemy.homeX, enemy.homeY, false) || enemy.timer > GameCanvas.TEN_SECONDS) {
				this.setState(enemy, STAND);
			}
			break;
		case STRIKE:
			if (enemy.cooldown == 0 && this.strikeReaches(enemy)) {
				enemy.cooldown = attackInterval(enemy);
				this.damageHero(this.getAccuracy(enemy), getElement(enemy), enemy.facing, enemy.stats[9], true);
			}
			this.endAction(enemy);
			break;
		case SHOOT:
			// cooldown 0 means this shot has not left yet.
			if (enemy.cooldown == 0) {
				enemy.cooldown = attackInterval(enemy);
				this.fireShot(enemy);
			}
			this.endAction(enemy);
			break;
		case CAST:
			if (enemy.player.isNearEnd()) {
				if (this.isSummoner(enemy)) {
					this.summon(enemy);
				} else {
					this.teleport(enemy);
				}
				enemy.cooldown = GameCanvas.TEN_SECONDS;
				this.setState(enemy, CHASE);
			}
			break;
		case HURT:
			if (enemy.unhittableTicks == 0 && (enemy.player.isNearEnd() || enemy.timer >= GameCanvas.ONE_SECOND)) {
				int next = enemy.pendingState;
				enemy.pendingState = -1;
				if (next == ALERT) {
					this.alert(enemy);
				} else {
					this.setState(enemy, CHASE);
				}
			}
			break;
		case STUN:
			if (enemy.paralyzeTimer > 0) {
				--enemy.paralyzeTimer;
			}
			if (enemy.paralyzeTimer == 0) {
				this.game.clearStatus(enemy, (byte) 3);
				this.setState(enemy, resumable(enemy.stateBeforeStun) ? enemy.stateBeforeStun : CHASE);
			}
			break;
		case DYING:
			if (enemy.timer >= (GameCanvas.isSpecialMonsterId(enemy.monsterId) ? GameCanvas.FIVE_SECONDS : GameCanvas.ONE_SECOND)) {
				this.setState(enemy, DEAD);
			}
			break;
		default:
			break;
		}
		if (enemy.monsterId == 7116 && enemy.state != DYING && enemy.state != DEAD) {
			this.recordTrail(enemy);
		}
	}

	/**
	 * Sets the state, restarts its clock and plays its sequence for the current facing. Stand
	 * also draws how long the enemy stands before it wanders, and wander how long it may walk.
	 */
	protected final void setState(GameSettings enemy, int state) {
		enemy.state = (byte) state;
		enemy.timer = 0;
		AnimPlayer sprite = enemy.player;
		switch (state) {
		case STAND:
		case ALERT:
			enemy.tickDelay = GameUtils.randomRange(GameCanvas.TWO_SECONDS, GameCanvas.FIVE_SECONDS);
			sprite.play(seq(enemy, SEQ_STAND));
			break;
		case WANDER:
			enemy.tickDelay = GameCanvas.TEN_SECONDS;
			sprite.play(seq(enemy, SEQ_WALK));
			break;
		case CHASE:
		case RETURN:
			sprite.play(seq(enemy, SEQ_WALK));
			break;
		case STRIKE:
		case SHOOT:
			playFromStart(sprite, seq(enemy, SEQ_STRIKE));
			break;
		case CAST:
			playFromStart(sprite, seq(enemy, SEQ_CAST));
			break;
		case HURT:
		case STUN:
		case DYING:
			playFromStart(sprite, seq(enemy, SEQ_HURT));
			break;
		case DEAD:
			playFromStart(sprite, seq(enemy, SEQ_DEATH));
			break;
		default:
			break;
		}
	}

	protected static boolean isInState(GameSettings enemy, int state) {
		return enemy.state == state;
	}

	/**
	 * Scripted walks: plays the walk sequence for the way the move record turned the monster,
	 * and keeps its home and walk target on the new point so the AI does not pull it back.
	 */
	protected final void updateNpc(GameSettings enemy) {
		if (enemy.direction == 2 || enemy.direction == 3) {
			enemy.facing = enemy.direction;
		}
		enemy.player.play(seq(enemy, SEQ_WALK));
		enemy.walkTargetX = enemy.posX;
		enemy.walkTargetY = enemy.posY;
	}

	/**
	 * A hit from the hero. A negative damage is a miss that the caller has already shown. push
	 * moves the enemy that many pixels along direction (0 up, 1 down, 2 left, 3 right), stun
	 * keeps it unhittable for that many frames and holds the hero for a quarter of them, skill
	 * shows the number in the skill style, and interrupt lets the hit break the enemy's action
	 * once its poise is spent.
	 */
	protected final void tryAttack(GameSettings enemy, int damage, int push, int direction, int stun, boolean skill, boolean interrupt) {
		if (damage < 0 || enemy.state == DYING || enemy.state == DEAD) {
			return;
		}
		if (this.game.hitSparkMap != null) {
			AnimPlayer spark = GameUtils.wrapReader(this.game.hitSparkMap);
			spark.playOnce(skill ? 1 : 0);
			enemy.hitSparks.add(spark);
		}
		enemy.unhittableTicks = stun;
		if (GameCanvas.hero != null && GameCanvas.hero.freezeTicks < stun >> 2) {
			GameCanvas.hero.freezeTicks = stun >> 2;
		}
		enemy.respawnDelay = 0;
		this.hurt(enemy, damage, false, skill);
		if (enemy.state == DYING) {
			return;
		}
		this.knockBack(enemy, push, direction);
		boolean broken = false;
		if (interrupt) {
			enemy.poise -= damage;
			if (enemy.poise <= 0) {
				enemy.poise = enemy.maxPoise;
				broken = true;
			}
		}
		if (enemy.state == STUN) {
			return;
		}
		boolean unaware = enemy.state == STAND || enemy.state == WANDER || enemy.state == RETURN;
		if (broken) {
			this.setState(enemy, HURT);
			enemy.pendingState = unaware ? ALERT : CHASE;
		} else if (unaware) {
			this.alert(enemy);
		}
	}

	/**
	 * Damage that is not a blow, such as burn and tear; keepAlive leaves at least 1 hp.
	 */
	protected final void damageEnemy(GameSettings enemy, int damage, boolean keepAlive) {
		if (enemy.state != DYING && enemy.state != DEAD) {
			this.hurt(enemy, damage, keepAlive, false);
		}
	}

	/**
	 * An enemy's blow, shot or a trap reaching the hero. The hit lands when a roll of 0..100 is
	 * within accuracy less the hero's evasion; physical blows are cut by the hero's defence
	 * percentage and the others by the magic one. An element 0..3 may give that status, and the
	 * hero is pushed along direction (0 up, 1 down, 2 left, 3 right).
	 */
	protected final void damageHero(int accuracy, int element, int direction, int attack, boolean physical) {
		GameState hero = GameCanvas.hero;
		if (hero == null || this.game.state == 17) {
			return;
		}
		if (GameUtils.randomRange(0, 100) > accuracy - this.game.maxStats[17]) {
			if (this.game.hitNumberMap != null) {
				AnimPlayer miss = GameUtils.wrapReader(this.game.hitNumberMap);
				miss.play(NUMBER_MISS);
				this.game.textEffects.add(miss);
			}
			return;
		}
		int damage = attack * (physical ? this.game.physicalDamagePct : this.game.magicDamagePct) / 100;
		if (damage < 1) {
			damage = 1;
		}
		this.game.damageHero(damage, false);
		if (this.game.state == 17) {
			return;
		}
		if (element >= 0 && element <= 3 && GameUtils.randomRange(0, 100) <= ELEMENT_CHANCE) {
			// The hero's freeze time and burn and tear damage, as the canvas sets them for an
			// enemy: a freeze of EIGHT_SECONDS frames, a quarter of the attack per tick.
			switch (element) {
			case 0:
				this.game.frozenTicks = GameCanvas.EIGHT_SECONDS;
				break;
			case 1:
				this.game.burnDamage = attack >> 2;
				break;
			case 2:
				this.game.tearDamage = attack >> 2;
				break;
			default:
				break;
			}
			this.game.addStatus((GameSettings) null, (byte) element);
		}
		int way = wallWay(direction);
		if (way != -1) {
			int room = GameUtils.getWallDistance(hero.startY, hero.startX, HERO_PUSH, way);
			switch (direction) {
			case 0:
				hero.startY -= room;
				break;
			case 1:
				hero.startY += room;
				break;
			case 2:
				hero.startX -= room;
				break;
			default:
				hero.startX += room;
				break;
			}
			GameUtils.clampHero(hero);
		}
	}

	/**
	 * Accuracy of the enemy's blows and shots: stats[2], a quarter lower while it is frozen.
	 */
	protected final int getAccuracy(GameSettings enemy) {
		int accuracy = enemy.stats[2];
		if (enemy.statusFlags[0] != 0) {
			accuracy -= accuracy >> 2;
		}
		return accuracy;
	}

	// The status the enemy's hits carry: stats[3], -1 for none.
	protected static int getElement(GameSettings enemy) {
		return enemy.stats[3];
	}

	// stats[16] holds one immunity bit per status; bit 2 is tear.
	protected final boolean isTearImmune(GameSettings enemy) {
		return (enemy.stats[16] >> 2 & 1) != 0;
	}

	// AI type 3 calls helpers; it cannot be paralysed.
	protected final boolean isSummoner(GameSettings enemy) {
		return enemy.type == 3;
	}

	/**
	 * True when the enemy's box of the given value overlaps the hero's strike box (canvas
	 * strikeLeft, strikeTop, strikeWidth, strikeHeight). A frame without such a box uses its bounds.
	 */
	protected final boolean isCollidingWith(GameSettings enemy, int boxValue) {
		if (enemy.state == DYING || enemy.state == DEAD || GameCanvas.strikeWidth == 0 || GameCanvas.strikeHeight == 0) {
			return false;
		}
		return overlapsBox(enemy, boxValue, GameCanvas.strikeLeft, GameCanvas.strikeTop, GameCanvas.strikeWidth, GameCanvas.strikeHeight);
	}

	// True when the enemy's body overlaps the skill box in hitLeft, hitTop, hitWidth, hitHeight.
	protected static boolean isInHitBox(GameSettings enemy) {
		if (enemy.state == DYING || enemy.state == DEAD) {
			return false;
		}
		return overlapsBox(enemy, 0, GameCanvas.hitLeft, GameCanvas.hitTop, GameCanvas.hitWidth, GameCanvas.hitHeight);
	}

	/**
	 * Value which (2 x, 3 y, 4 width, 5 height) of the body box of the current frame, or 0 when
	 * the frame has no body box.
	 */
	protected static int getBodyBoxValue(GameSettings enemy, byte which) {
		int box = findBox(enemy.player, 0);
		return box == -1 ? 0 : enemy.player.getFrameValue(box, which);
	}

	/**
	 * Draws a dying 7116: its trail of body copies breaks up from the tail, one copy every two
	 * frames, with a blast from its own sheet at the copy that goes next. The canvas advances the
	 * sprite itself.
	 */
	protected final void render(Graphics g, GameSettings enemy) {
		AnimPlayer sprite = enemy.player;
		int[][] trail = this.waypoints;
		if (trail != null && trail.length == 2 && trail[0].length == TRAIL) {
			int left = TRAIL - (enemy.timer >> 1);
			for (int i = 0; i < left; i++) {
				int k = (this.trailIndex - 1 - i + 2 * TRAIL) % TRAIL;
				if (trail[0][k] != 0 || trail[1][k] != 0) {
					sprite.drawFrame(g, trail[0][k], trail[1][k], sprite.getSeqId(), sprite.getFrameIndex());
					if (i == left - 1 && this.game.blastMap != null) {
						if (this.blast == null) {
							this.blast = GameUtils.wrapReader(this.game.blastMap);
						}
						this.blast.draw(g, trail[0][k], trail[1][k]);
						this.blast.advance();
					}
				}
			}
		}
		sprite.draw(g, enemy.posX, enemy.posY);
	}

	// Work done once per frame however many enemies are updated.
	private void tickFrame() {
		if (this.lastFrame == GameCanvas.frameCount) {
			return;
		}
		this.lastFrame = GameCanvas.frameCount;
		if (GameCanvas.hero != null && GameCanvas.hero.freezeTicks > 0) {
			--GameCanvas.hero.freezeTicks;
		}
		// Shots that have no hits left, left the map or reached a wall are dropped.
		ObjectList shots = this.game.shots;
		for (int i = 0; i < shots.count(); i++) {
			int[] shot = (int[]) shots.getItem(i);
			if (shot[6] <= 0 || shot[0] < 0 || shot[1] < 0 || shot[0] >= Camera.mapPixelWidth || shot[1] >= Camera.mapPixelHeight
					|| GameUtils.isBlocked(GameUtils.pixelToTileX(shot[0]), GameUtils.pixelToTileY(shot[1]))) {
				shots.removeAt(i);
				--i;
			}
		}
	}

	// First update of an enemy: its speed, its home and its walk target.
	private void prepare(GameSettings enemy) {
		if (enemy.baseSpeed != 0) {
			return;
		}
		enemy.baseSpeed = enemy.stats[8] > 0 ? enemy.stats[8] : 1;
		enemy.speed = enemy.baseSpeed;
		if (enemy.homeX == 0 && enemy.homeY == 0) {
			enemy.homeX = enemy.posX;
			enemy.homeY = enemy.posY;
		}
		if (enemy.walkTargetX == 0 && enemy.walkTargetY == 0) {
			enemy.walkTargetX = enemy.posX;
			enemy.walkTargetY = enemy.posY;
		}
	}

	private void stand(GameSettings enemy) {
		// Types 2 and 9 hold still for their respawnDelay first, so that they do not act in step.
		if (enemy.respawnDelay > 0) {
			--enemy.respawnDelay;
			return;
		}
		if (this.seesHero(enemy)) {
			this.alert(enemy);
		} else if (enemy.timer > enemy.tickDelay) {
			if (enemy.mapWidth > 0) {
				enemy.walkTargetX = GameUtils.randomRange(0, enemy.mapWidth - 1);
				enemy.walkTargetY = GameUtils.randomRange(0, enemy.mapHeight - 1);
			} else {
				enemy.walkTargetX = enemy.homeX + GameUtils.randomRange(-(enemy.wanderWidth >> 1), enemy.wanderWidth >> 1);
				enemy.walkTargetY = enemy.homeY + GameUtils.randomRange(-(enemy.wanderHeight >> 1), enemy.wanderHeight >> 1);
			}
			this.setState(enemy, WANDER);
		}
	}

	private void chase(GameSettings enemy) {
		if (!this.seesHero(enemy)) {
			this.setState(enemy, RETURN);
			return;
		}
		this.faceHero(enemy);
		if (enemy.cooldown == 0 && (this.isSummoner(enemy) && this.canSummon(enemy) || enemy.monsterId == 7021 && this.hasJumpPoints())) {
			this.setState(enemy, CAST);
			this.showFace(enemy, FACE_CAST, GameCanvas.ONE_SECOND);
			enemy.specialEffect = enemy.faceAnim;
			enemy.specialTimer = GameCanvas.ONE_SECOND;
			return;
		}
		if (enemy.monsterId == 7098 && ++this.volleyTimer >= GameCanvas.FOUR_SECONDS) {
			this.volleyTimer = 0;
			for (int way = 0; way < 4; way++) {
				this.addShot(enemy, way);
			}
		}
		int dx = GameUtils.getHorizontalDistance(enemy);
		int dy = GameUtils.getVerticalDistance(enemy);
		boolean moved;
		if (isShooter(enemy)) {
			if (enemy.cooldown == 0 && (dy <= enemy.rowSpacing || dx <= enemy.rowSpacing)) {
				this.setState(enemy, SHOOT);
				return;
			}
			// Line up with the hero on the nearer axis, then shoot along the other.
			if (dy <= dx) {
				moved = this.stepToward(enemy, enemy.posX, GameCanvas.hero.startY, true);
			} else {
				moved = this.stepToward(enemy, GameCanvas.hero.startX, enemy.posY, true);
			}
		} else if (dx <= enemy.columnSpacing && dy <= enemy.rowSpacing) {
			if (enemy.cooldown == 0) {
				this.setState(enemy, STRIKE);
				return;
			}
			moved = false;
		} else {
			moved = this.stepToward(enemy, GameCanvas.hero.startX, GameCanvas.hero.startY, true);
		}
		enemy.player.play(seq(enemy, moved ? SEQ_WALK : SEQ_STAND));
	}

	// Strike and shoot end with their sequence.
	private void endAction(GameSettings enemy) {
		if (enemy.player.isNearEnd()) {
			if (enemy.cooldown == 0) {
				enemy.cooldown = attackInterval(enemy);
			}
			this.setState(enemy, CHASE);
		}
	}

	private void alert(GameSettings enemy) {
		this.faceHero(enemy);
		this.showFace(enemy, FACE_ALERT, GameCanvas.ONE_SECOND);
		enemy.emoteId = GameCanvas.TWO_SECONDS;
		this.setState(enemy, ALERT);
	}

	// Puts a /face/phiz bubble over the enemy for ticks frames.
	private void showFace(GameSettings enemy, int face, int ticks) {
		if (this.game.emoteMap == null) {
			this.game.emoteMap = GameUtils.openDataFile("/face/phiz");
		}
		enemy.faceAnim = GameUtils.wrapReader(this.game.emoteMap);
		enemy.faceAnim.play(face);
		enemy.faceTimer = ticks;
	}

	private boolean seesHero(GameSettings enemy) {
		if (GameCanvas.hero == null || this.game.state == 17) {
			return false;
		}
		if (enemy.animMode == 2) {
			return true;
		}
		int sight = enemy.stats[6];
		return GameUtils.getHorizontalDistance(enemy) <= sight && GameUtils.getVerticalDistance(enemy) <= sight;
	}

	private void faceHero(GameSettings enemy) {
		enemy.facing = GameUtils.isHeroRightOfEntity(enemy) ? 3 : 2;
	}

	/**
	 * One step of speed pixels toward (x, y) along the axis with the larger gap, or along the
	 * other when that one is blocked. leash keeps the enemy inside its wander box. Returns false
	 * when the point is reached or neither axis lets it move.
	 */
	private boolean stepToward(GameSettings enemy, int x, int y, boolean leash) {
		int dx = x - enemy.posX;
		int dy = y - enemy.posY;
		int speed = enemy.speed > 0 ? enemy.speed : 1;
		boolean horizontal = Math.abs(dx) >= Math.abs(dy);
		for (int tries = 0; tries < 2; tries++) {
			if (horizontal && dx != 0) {
				int step = Math.min(speed, Math.abs(dx));
				enemy.direction = (byte) (dx < 0 ? 2 : 3);
				int next = enemy.posX + (dx < 0 ? -step : step);
				if (canStep(enemy, next, leash)) {
					enemy.posX = next;
					enemy.facing = enemy.direction;
					this.moved(enemy);
					return true;
				}
			} else if (!horizontal && dy != 0) {
				int step = Math.min(speed, Math.abs(dy));
				enemy.direction = (byte) (dy < 0 ? 0 : 1);
				int next = enemy.posY + (dy < 0 ? -step : step);
				if (canStep(enemy, next, leash)) {
					enemy.posY = next;
					this.moved(enemy);
					return true;
				}
			}
			horizontal = !horizontal;
		}
		return false;
	}

	private void moved(GameSettings enemy) {
		GameUtils.clampEntity(enemy);
		// Walking with a tear open makes it bleed on the next tear tick.
		if (enemy.tearTimer != 0) {
			enemy.tearHitPending = true;
		}
	}

	// Whether the coordinate along enemy.direction is free; without leash only walls and the map edge count.
	private static boolean canStep(GameSettings enemy, int coord, boolean leash) {
		if (leash && enemy.mapWidth == 0) {
			return GameUtils.canPass(enemy, coord);
		}
		int x = enemy.direction >= 2 ? coord : enemy.posX;
		int y = enemy.direction >= 2 ? enemy.posY : coord;
		return x >= 0 && y >= 0 && x < Camera.mapPixelWidth && y < Camera.mapPixelHeight
				&& !GameUtils.isBlocked(GameUtils.pixelToTileX(x), GameUtils.pixelToTileY(y));
	}

	private void knockBack(GameSettings enemy, int push, int direction) {
		int way = wallWay(direction);
		if (push <= 0 || way == -1 || GameCanvas.isSpecialMonsterId(enemy.monsterId)) {
			return;
		}
		int room = GameUtils.getWallDistance(enemy.posY, enemy.posX, push, way);
		switch (direction) {
		case 0:
			enemy.posY -= room;
			break;
		case 1:
			enemy.posY += room;
			break;
		case 2:
			enemy.posX -= room;
			break;
		default:
			enemy.posX += room;
			break;
		}
		GameUtils.clampEntity(enemy);
	}

	// Maps a facing (0 up, 1 down, 2 left, 3 right) to getWallDistance's way (0 left, 1 right, 2 up, 3 down).
	private static int wallWay(int direction) {
		switch (direction) {
		case 0:
			return 2;
		case 1:
			return 3;
		case 2:
			return 0;
		case 3:
			return 1;
		default:
			return -1;
		}
	}

	/**
	 * Takes hp and queues the number and the health bar. At 0 hp an enemy with lives left
	 * spends one and comes back with full hp; otherwise it starts dying.
	 */
	private void hurt(GameSettings enemy, int damage, boolean keepAlive, boolean skill) {
		if (keepAlive) {
			if (enemy.hp <= 1) {
				damage = 0;
			} else if (enemy.hp - damage < 1) {
				damage = enemy.hp - 1;
			}
		}
		enemy.hp -= damage;
		if (this.game.hitNumberMap != null) {
			AnimPlayer number = GameUtils.wrapReader(this.game.hitNumberMap);
			number.play(skill ? NUMBER_SKILL : NUMBER_HIT);
			// Negative values are drawn in the large skill digits.
			number.flags = skill ? -damage : damage;
			enemy.hitNumbers.add(number);
		}
		if (enemy.hp <= 0) {
			if (enemy.lives > 0) {
				--enemy.lives;
				enemy.hp = enemy.maxHp;
			} else {
				enemy.hp = 0;
				enemy.pendingState = -1;
				this.setState(enemy, DYING);
				// The kill's experience, stats[13], doubled by the gift pack (difficulty2).
				this.game.addExp(enemy.stats[13] << this.game.difficulty2);
			}
		}
		this.showBar(enemy);
	}

	// Puts the enemy's bar in the canvas queue (barQueue), or restarts its ticks when it is queued.
	private void showBar(GameSettings enemy) {
		enemy.barTicks = 0;
		enemy.barColor = enemy.lives > 4 ? 4 : enemy.lives;
		ObjectList bars = this.game.barQueue;
		for (int i = 0; i < bars.count(); i++) {
			if (bars.getItem(i) == enemy) {
				return;
			}
		}
		bars.add(enemy);
	}

	// Shot records: 0/1 position, 2/3 speed, 4/5 direction, 6 hits left, 7 distance, 8 frame, 9 motion kind.
	private void fireShot(GameSettings enemy) {
		int way;
		if (GameUtils.getVerticalDistance(enemy) <= enemy.rowSpacing) {
			way = GameUtils.isHeroRightOfEntity(enemy) ? 3 : 2;
		} else {
			way = GameCanvas.hero.startY < enemy.posY ? 0 : 1;
		}
		this.addShot(enemy, way);
	}

	private void addShot(GameSettings enemy, int way) {
		int speed = (enemy.baseSpeed << 1) + 2;
		int[] shot = new int[10];
		shot[0] = enemy.posX;
		shot[1] = enemy.posY;
		shot[2] = speed;
		shot[3] = speed;
		shot[4] = way;
		shot[5] = way;
		shot[6] = 1;
		this.game.shots.add(shot);
	}

	private boolean canSummon(GameSettings enemy) {
		int stageId = enemy.stats[13];
		if (stageId <= 0) {
			return false;
		}
		int count = 0;
		for (int i = 0; i < this.game.enemies.count(); i++) {
			GameSettings other = (GameSettings) this.game.enemies.getItem(i);
			if (other.monsterId == stageId && other.state != DYING && other.state != DEAD) {
				++count;
			}
		}
		return count < MAX_SUMMONS;
	}

	// Calls the monster of stage stats[13] beside the summoner, with the first free enemy id.
	private void summon(GameSettings enemy) {
		int id = 599;
		while (id >= 200 && (this.game.findMonster(id, false) != null || this.game.findNpc(id, false) != null)) {
			--id;
		}
		if (id < 200) {
			return;
		}
		GameSettings helper = this.game.createMonster(id, enemy.stats[13]);
		if (helper == null) {
			return;
		}
		helper.posX = enemy.posX + (enemy.facing == 3 ? enemy.columnSpacing : -enemy.columnSpacing);
		helper.posY = enemy.posY;
		GameUtils.clampEntity(helper);
		helper.homeX = helper.posX;
		helper.homeY = helper.posY;
		this.prepare(helper);
		this.alert(helper);
	}

	private boolean hasJumpPoints() {
		return this.waypoints != null && this.waypoints.length > 1 && this.waypoints[0].length == 2;
	}

	// 7021 jumps to one of its waypoints other than the one it stands on.
	private void teleport(GameSettings enemy) {
		if (!this.hasJumpPoints()) {
			return;
		}
		int index = GameUtils.randomRange(0, this.waypoints.length - 1);
		int[] point = this.waypoints[index];
		if (point[0] == enemy.posX && point[1] == enemy.posY) {
			point = this.waypoints[(index + 1) % this.waypoints.length];
		}
		enemy.posX = point[0];
		enemy.posY = point[1];
		enemy.homeX = point[0];
		enemy.homeY = point[1];
		enemy.walkTargetX = point[0];
		enemy.walkTargetY = point[1];
	}

	// 7116 keeps its last TRAIL positions, two frames apart, in the x and y rows of waypoints.
	private void recordTrail(GameSettings enemy) {
		int[][] trail = this.waypoints;
		if (trail == null || trail.length != 2 || trail[0].length != TRAIL || (GameCanvas.frameCount & 1L) != 0L) {
			return;
		}
		trail[0][this.trailIndex] = enemy.posX;
		trail[1][this.trailIndex] = enemy.posY;
		this.trailIndex = (this.trailIndex + 1) % TRAIL;
	}

	// The ranged types are the ones that load a bullet sheet (1, 7, 12).
	private static boolean isShooter(GameSettings enemy) {
		return enemy.type == 1 || enemy.type == 7 || enemy.type == 12;
	}

	// Frames between blows or shots: stats[10], at least TWO_SECONDS.
	private static int attackInterval(GameSettings enemy) {
		return enemy.stats[10] > GameCanvas.TWO_SECONDS ? enemy.stats[10] : GameCanvas.TWO_SECONDS;
	}

	// The states a stun can hand back; the others go on with a chase.
	private static boolean resumable(int state) {
		return state == STAND || state == WANDER || state == CHASE || state == RETURN || state == ALERT;
	}

	private static int seq(GameSettings enemy, int base) {
		return enemy.facing == 3 ? base + 1 : base;
	}

	private static void playFromStart(AnimPlayer sprite, int seq) {
		sprite.playOnce(seq);
		sprite.resetFrame();
	}

	/**
	 * A strike lands when a strike box (value 1) of the current frame overlaps the hero's hurt
	 * box; a sprite without strike boxes lands on its last frame if the hero is still in reach.
	 */
	private boolean strikeReaches(GameSettings enemy) {
		AnimPlayer sprite = enemy.player;
		int box = findBox(sprite, 1);
		if (box != -1) {
			return GameUtils.overlapsPlayer(enemy.posX + sprite.getFrameValue(box, (byte) 2), enemy.posY + sprite.getFrameValue(box, (byte) 3),
					sprite.getFrameValue(box, (byte) 4), sprite.getFrameValue(box, (byte) 5));
		}
		return sprite.isOnLastFrame() && GameUtils.getHorizontalDistance(enemy) <= enemy.columnSpacing
				&& GameUtils.getVerticalDistance(enemy) <= enemy.rowSpacing;
	}

	private static boolean overlapsBox(GameSettings enemy, int boxValue, int x, int y, int width, int height) {
		AnimPlayer sprite = enemy.player;
		int box = findBox(sprite, boxValue);
		if (box != -1) {
			return GameUtils.rectsOverlap(enemy.posX + sprite.getFrameValue(box, (byte) 2), enemy.posY + sprite.getFrameValue(box, (byte) 3),
					sprite.getFrameValue(box, (byte) 4), sprite.getFrameValue(box, (byte) 5), x, y, width, height);
		}
		int seq = sprite.getSeqId();
		return GameUtils.rectsOverlap(enemy.posX + sprite.getFrameX(seq), enemy.posY + sprite.getFrameY(seq), sprite.getFrameWidth(seq),
				sprite.getFrameHeight(seq), x, y, width, height);
	}

	// Index of the first box of the current frame with the given value, or -1.
	private static int findBox(AnimPlayer sprite, int boxValue) {
		int count = sprite.getBoxCount();
		for (int i = 0; i < count; i++) {
			if (sprite.getFrameValue(i, (byte) 1) == boxValue) {
				return i;
			}
		}
		return -1;
	}

	// Index of key in the ascending array, or -1.
	protected static int binarySearch(short[] sorted, int key) {
		int low = 0;
		int high = sorted.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (sorted[mid] < key) {
				low = mid + 1;
			} else if (sorted[mid] > key) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	protected static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	// A short count, then that many ints.
	protected static int[] readIntArray(DataInputStream in) throws IOException {
		int[] values = new int[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	protected static int[][] readIntArray2D(DataInputStream in) throws IOException {
		int[][] rows = new int[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = readIntArray(in);
		}
		return rows;
	}

	protected static int[][][] readIntArray3D(DataInputStream in) throws IOException {
		int[][][] sets = new int[in.readShort()][][];
		for (int i = 0; i < sets.length; i++) {
			sets[i] = readIntArray2D(in);
		}
		return sets;
	}

	protected static String[] readStringArray(DataInputStream in) throws IOException {
		String[] values = new String[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readUTF();
		}
		return values;
	}
}
