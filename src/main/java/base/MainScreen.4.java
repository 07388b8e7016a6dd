/*
 * Handles the combat side of the main game canvas. It applies and times four status ailments
 * (freeze, burn, tear, paralysis) on the hero and on enemies, takes hp from the hero with
 * automatic potion use and death handling, and draws status icons, enemy shots, traps and layered
 * effects each frame. addStatus sets a flag and a timer for each status. The update methods count
 * those timers down on multiples of the static frameCount and call removeStatus when a timer
 * reaches zero, while drawStatus cycles the visible icon among the flags still set. Damage goes
 * through battle, and potions are taken from inventory.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Canvas implements Runnable {
	private boolean stateFlag;
	protected static boolean initialized = false;
	protected static Hero hero;
	protected Stage stage;
	protected Combat battle;
	protected Inventory inventory;
	private EffectDrawer effectDrawer;
	/**
	 * Clock for all periodic status work: burn ticks when it is a multiple of 9, and tear ticks
	 * and icon cycling happen when it is a multiple of STATUS_INTERVAL.
	 */
	protected static long frameCount;
	protected ObjectList partyMembers = new ObjectList();
	protected ObjectList enemies = new ObjectList();
	protected ObjectList sceneObjects = new ObjectList();
	// int[] records of enemy shots: 0/1 position, 2/3 speed, 4/5 direction, 6 hits left, 7 distance, 8 frame, 9 motion kind
	protected ObjectList enemyShots = new ObjectList();
	protected ObjectList traps = new ObjectList();
	private AnimationData shadowData;
	protected AnimationData cursorData;
	private AnimationData hurtAnimData;
	private AnimationData flashData;
	protected AnimationData damageNumberData;
	private Animation cursorAnim;
	protected AnimationData markerData;
	private Image backgroundImage;
	private Image frameImage;
	private Image iconImage;
	private Image panelImage;
	protected Image bufferImage;
	protected int gameState;
	protected int nextGameState;
	protected int subState;
	protected SoundPlayer sound;
	protected Menu menu;
	private byte mode;
	private Effect backEffect;
	private Effect frontEffect;
	private Animation chargeAnim;
	/**
	 * drawEffects draws phase-1 kind-4 effects only while this is below 200.
	 */
	private int glowLevel = 40;
	protected ObjectList effects = new ObjectList();
	protected static int cameraX;
	protected static int cameraY;
	protected static int mapWidth;
	protected static int mapHeight;
	protected int gameSpeed = 1;
	/**
	 * -1 means no earlier value; autoUsePotions stores the pre-potion hp or mp here only when a
	 * potion actually changed it.
	 */
	private int lastHp = -1;
	private int lastMp = -1;
	// hp / mp percentage below which potions are used automatically
	protected int autoHpPercent = -1;
	protected int autoMpPercent = -1;
	/**
	 * Tried in this order: the first id that inventory.use accepts is consumed, and the search
	 * then restarts from the front.
	 */
	private static short[] HP_POTION_IDS = {1000, 1006, 1005, 1002, 1001};
	private static short[] MP_POTION_IDS = {1000, 1007, 1004, 1003};
	protected short[] stats;
	/**
	 * Indexes 3 and 5 give the values that the auto-potion percentages are taken of, and indexes 9
	 * and 7 feed burn and tear damage on enemies.
	 */
	protected short[] maxStats = new short[23];
	protected int burnDamage;
	protected int tearDamage;
	protected ObjectList hurtEffects = new ObjectList();
	private ObjectList damageNumbers = new ObjectList();
	protected int hitCount;
	/**
	 * One flag per status code 0..3, set to 1 by addStatus; heroShownStatus indexes the icon being
	 * drawn and is -1 when there is none.
	 */
	private byte[] heroStatus = new byte[4];
	private Animation[] heroStatusAnims = new Animation[heroStatus.length];
	private byte heroShownStatus = -1;
	private int heroBurnTimer;
	protected int heroFreezeTimer;
	private int heroParalyzeTimer;
	private int heroTearTimer;
	private boolean heroTearHitPending;
	private AnimationData freezeAnimData;
	private AnimationData burnAnimData;
	private AnimationData paralyzeAnimData;
	private AnimationData tearAnimData;
	protected static final int STATUS_INTERVAL;
	protected static final int PARALYZE_DURATION;
	/**
	 * Set on death: 2 when item 1040 is in the inventory, otherwise 3.
	 */
	private byte reviveMode;

	/** Adds status 0 (freeze), 1 (burn), 2 (tear) or 3 (paralysis) to an enemy, or to the hero when enemy is null. */
	protected final void addStatus(Enemy enemy, byte status) {
		// Enemies in state 16 or 17 take nothing, kind-7 enemies accept only burn, and any code
		// outside 0..3 is dropped for both kinds of target.
		boolean ignored;
		if (enemy != null) {
			if (enemy.state == 17 || enemy.state == 16) {
				ignored = true;
			} else if (enemy.kind == 7 && status != 1) {
				ignored = true;
			} else {
				ignored = status < 0 || status > 3;
			}
		} else {
			ignored = status < 0 || status > 3;
		}
		if (ignored) {
			return;
		}
		switch (status) {
			case 0:
				// Each status's animation data is loaded on first use; the flag block below needs
				// it to build the icon animation.
				if (freezeAnimData == null) {
					freezeAnimData = Util.loadAnimationData("/aura/ef_bingdong");
				}
				if (enemy == null) {
					// Speed is lowered only on the first freeze, so stacking has no further
					// effect, and it is derived from the base speeds rather than the current ones.
					if (heroStatus[0] == 0) {
						heroStatus[0] = 1;
						Hero.speedX = Hero.baseSpeedX - 2;
						Hero.speedY = Hero.baseSpeedY - 2;
					}
					break;
				}
				// Example: speed 2 drops to 0 and is raised to 1, while an enemy already frozen or
				// already at speed 0 keeps its speed.
				if (enemy.statusFlags[0] == 0 && enemy.speed > 0) {
					enemy.speed -= 2;
					if (enemy.speed < 1) {
						enemy.speed = 1;
					}
				}
				break;
			case 1:
				if (burnAnimData == null) {
					burnAnimData = Util.loadAnimationData("/aura/ef_zhuoshao");
				}
				if (enemy == null) {
					heroBurnTimer = 5;
					break;
				}
				// A burn lasts 5 ticks of updateBurn; for a boss 5 >> 1 gives 2 ticks.
				enemy.burnTimer = 5;
				if (isBoss(enemy.id)) {
					enemy.burnTimer >>= 1;
				}
				break;
			case 2:
				if (tearAnimData == null) {
					tearAnimData = Util.loadAnimationData("/aura/ef_silie");
				}
				if (enemy == null) {
					heroTearTimer = 10;
					break;
				}
				// A tear-immune enemy returns here, before any flag or icon is set.
				if (battle.isTearImmune(enemy)) {
					return;
				}
				// 10 ticks, or 10 >> 1 = 5 for a boss.
				enemy.tearTimer = 10;
				if (isBoss(enemy.id)) {
					enemy.tearTimer >>= 1;
				}
				break;
			case 3:
				if (paralyzeAnimData == null) {
					paralyzeAnimData = Util.loadAnimationData("/aura/ef_mabi");
				}
				// Only the hero is stunned from here; for an enemy this case just leads to the
				// flag and icon below.
				if (enemy == null) {
					paralyze((Enemy) null, PARALYZE_DURATION);
				}
				break;
			default:
				break;
		}
		// The first status gained becomes the visible icon, and later ones are only flagged and
		// reached through the cycling in drawStatus. Icon animations are built once per slot and
		// then reused.
		if (enemy == null) {
			if (heroShownStatus == -1) {
				heroShownStatus = status;
			}
			heroStatus[status] = 1;
			if (heroStatusAnims[status] == null) {
				switch (status) {
					case 0:
						heroStatusAnims[status] = Util.createAnimation(freezeAnimData);
						break;
					case 1:
						heroStatusAnims[status] = Util.createAnimation(burnAnimData);
						break;
					case 2:
						heroStatusAnims[status] = Util.createAnimation(tearAnimData);
						break;
					case 3:
						heroStatusAnims[status] = Util.createAnimation(paralyzeAnimData);
						break;
					default:
						break;
				}
			}
		} else {
			if (enemy.shownStatus == -1) {
				enemy.shownStatus = status;
			}
			enemy.statusFlags[status] = 1;
			if (enemy.statusAnims[status] == null) {
				switch (status) {
					case 0:
						enemy.statusAnims[status] = Util.createAnimation(freezeAnimData);
						break;
					case 1:
						enemy.statusAnims[status] = Util.createAnimation(burnAnimData);
						break;
					case 2:
						enemy.statusAnims[status] = Util.createAnimation(tearAnimData);
						break;
					case 3:
						enemy.statusAnims[status] = Util.createAnimation(paralyzeAnimData);
						break;
					default:
						break;
				}
			}
		}
	}

	private void paralyze(Enemy enemy, int duration) {
		// Hero: restarts the stun timer and enters state 11 unless already in it. Enemy: the timer
		// is halved for bosses, and stateBeforeStun is saved only when the enemy is not already in
		// state 11, so a repeated stun keeps the state held before the first one.
		if (enemy == null) {
			this.heroParalyzeTimer = duration;
			if (!heroHasState(11)) {
				setHeroState(11, hero);
				return;
			}
		} else {
			enemy.paralyzeTimer = duration;
			if (isBoss(enemy.id)) {
				enemy.paralyzeTimer >>= 1;
			}
			if (!Combat.isInState(enemy, 11)) {
				enemy.stateBeforeStun = enemy.state;
			}
			battle.setState(enemy, 11);
		}
	}

	protected final void updateBurn(Enemy enemy) {
		// Ticks every 9 frames, so a 5-tick burn lasts 45 frames. The hero loses burnDamage but
		// keepAlive stops it at 1 hp, and an enemy loses a quarter of maxStats[9], e.g. 40 >> 2 =
		// 10.
		if (frameCount % 9L == 0L) {
			if (enemy == null) {
				// A burn is counted down only while some icon is shown, and the status is removed
				// when the timer reaches zero.
				if (heroShownStatus != -1 && heroBurnTimer != 0) {
					heroBurnTimer--;
					damageHero(burnDamage, true);
					if (heroBurnTimer == 0) {
						removeStatus((Enemy) null, (byte) 1);
						return;
					}
				}
			} else if (enemy.shownStatus != -1 && enemy.burnTimer != 0) {
				enemy.burnTimer--;
				battle.damageEnemy(enemy, maxStats[9] >> 2, true);
				if (enemy.burnTimer == 0) {
					removeStatus(enemy, (byte) 1);
				}
			}
		}
	}

	protected final void updateFreeze(Enemy enemy) {
		// Counts down by one per call with no frame filter and removes the freeze when the count
		// reaches zero; a timer already at zero is left alone.
		if (enemy == null) {
			if (heroFreezeTimer != 0) {
				heroFreezeTimer--;
				if (heroFreezeTimer == 0) {
					removeStatus((Enemy) null, (byte) 0);
					return;
				}
			}
		} else if (enemy.freezeTimer != 0) {
			enemy.freezeTimer--;
			if (enemy.freezeTimer == 0) {
				removeStatus(enemy, (byte) 0);
			}
		}
	}

	protected final void updateTear(Enemy enemy) {
		// The timer drops by one every STATUS_INTERVAL frames, but damage lands only when a tear
		// hit is pending, and clearing the flag makes each pending hit deal damage once.
		if (frameCount % STATUS_INTERVAL == 0L) {
			if (enemy == null) {
				if (heroShownStatus != -1 && heroTearTimer != 0) {
					heroTearTimer--;
					if (heroTearHitPending) {
						damageHero(tearDamage, true);
						heroTearHitPending = false;
					}
					if (heroTearTimer == 0) {
						removeStatus((Enemy) null, (byte) 2);
						return;
					}
				}
			} else if (enemy.shownStatus != -1 && enemy.tearTimer != 0) {
				enemy.tearTimer--;
				if (enemy.tearHitPending) {
					// Enemy tear damage is a quarter of maxStats[7].
					battle.damageEnemy(enemy, maxStats[7] >> 2, true);
					enemy.tearHitPending = false;
				}
				if (enemy.tearTimer == 0) {
					removeStatus(enemy, (byte) 2);
				}
			}
		}
	}

	private void drawStatus(Graphics graphics, Enemy enemy) {
		// A hero overlay animation replaces the status icon entirely.
		if (enemy == null) {
			if (hero.overlayAnim != null) {
				drawOverlay(graphics, hero, null);
				return;
			}
			if (heroShownStatus != -1 && gameState != 19) {
				heroStatusAnims[heroShownStatus].draw(graphics, hero.x - 5, hero.y - Hero.height);
				heroStatusAnims[heroShownStatus].update();
				// switch to the next active status icon
				if (frameCount % STATUS_INTERVAL == 0L || heroStatus[heroShownStatus] == 0) {
					// Scans the slots after the current one with wrap-around, and the final pass
					// (k equal to the slot count) lands back on the current slot. Example: with
					// flags {1,0,0,1} and shown 1, k=1 checks slot 2 and k=2 picks slot 3. When no
					// flag is set, the shown icon becomes -1.
					int limit = heroStatus.length + 1;
					for (int k = 1; k < limit; k++) {
						byte next = (byte) ((k + heroShownStatus) % heroStatus.length);
						if (heroStatus[next] != 0) {
							heroShownStatus = next;
							return;
						}
						if (k == limit - 1) {
							heroShownStatus = -1;
						}
					}
					return;
				}
			}
		} else {
			// Enemies with an active special effect, or in state 6 or about to enter it, get the
			// overlay instead of an icon.
			if (enemy.specialEffect != null && enemy.specialTimer != 0 || enemy.state == 6 || enemy.pendingState == 6) {
				drawOverlay(graphics, null, enemy);
				return;
			}
			if (enemy.shownStatus != -1 && gameState != 19) {
				enemy.statusAnims[enemy.shownStatus].draw(graphics, enemy.x + enemy.offsetX - 5,
						enemy.y - enemy.height - enemy.offsetY);
				enemy.statusAnims[enemy.shownStatus].update();
				// Same wrap-around search as for the hero.
				if (frameCount % STATUS_INTERVAL == 0L || enemy.statusFlags[enemy.shownStatus] == 0) {
					int limit = enemy.statusFlags.length + 1;
					for (int k = 1; k < limit; k++) {
						byte next = (byte) ((k + enemy.shownStatus) % enemy.statusFlags.length);
						if (enemy.statusFlags[next] != 0) {
							enemy.shownStatus = next;
							return;
						}
						if (k == limit - 1) {
							enemy.shownStatus = -1;
						}
					}
				}
			}
		}
	}

	/** Takes hp from the hero; with keepAlive the hero is left with at least 1 hp. */
	protected final void damageHero(int damage, boolean keepAlive) {
		// Nothing happens while the game is in state 17.
		if (gameState != 17) {
			if (keepAlive) {
				// keepAlive caps damage so that hp ends at 1: hp 5 with damage 10 gives damage 4,
				// and at 1 hp damage becomes 0.
				if (stats[2] == 1) {
					damage = 0;
				} else if (stats[2] - damage < 1) {
					damage = stats[2] - 1;
				}
			}
			// stats holds shorts, so damage is clamped to the short maximum before subtracting,
			// and hp is then floored at 0.
			if (damage > 32767) {
				damage = 32767;
			}
			stats[2] -= damage;
			if (stats[2] < 0) {
				stats[2] = 0;
			}
			// Potions run before the death check, so an automatic heal can lift hp above 0 and
			// skip the death branch.
			autoUsePotions(true);
			if (stats[2] == 0) {
				clearStatuses();
				setInputEnabled(false);
				gameState = 17;
				// On death, statuses are cleared, input is turned off, the game enters state 17,
				// and the revive mode depends on whether item 1040 is held.
				if (inventory.count(1040) != 0) {
					reviveMode = 2;
				} else {
					reviveMode = 3;
				}
				setHeroState(17, hero);
			}
			// A hurt flash and a damage number are queued on every call that passes the state
			// check, even when damage is 0.
			Animation hurt = Util.createAnimation(hurtAnimData);
			hurt.setAnimation(1);
			hurtEffects.add(hurt);
			Animation number = Util.createAnimation(damageNumberData);
			number.value = damage;
			number.setAnimation(19);
			damageNumbers.add(number);
		}
	}

	protected final void autoUsePotions(boolean hp) {
		// Keeps using potions while the stat is at or below its threshold and some potion in the
		// list can be used; a percentage of 0 or less turns the feature off.
		boolean retry = true;
		short oldHp = stats[2];
		short oldMp = stats[4];
		if (hp) {
			if (autoHpPercent > 0) {
				while (retry) {
					retry = false;
					// Example: a value of 200 at maxStats[3] with autoHpPercent 30 gives
					// 200*30/100 = 60, so hp of 60 or less triggers a potion.
					if (stats[2] <= maxStats[3] * autoHpPercent / 100) {
						for (int k = 0; k < HP_POTION_IDS.length; k++) {
							if (inventory.use(HP_POTION_IDS[k])) {
								retry = true;
								break;
							}
						}
					}
				}
				// If hp is still at or below the threshold after potions run out, a message is
				// shown, but only in game state 0.
				if (stats[2] <= maxStats[3] * autoHpPercent / 100 && gameState == 0) {
					showMessage("\u6d88\u8017\u54c1\u5df2\u7528\u5c3d\uff01");
				}
			}
		} else if (autoMpPercent > 0) {
			while (retry) {
				retry = false;
				if (stats[4] <= maxStats[5] * autoMpPercent / 100) {
					for (int k = 0; k < MP_POTION_IDS.length; k++) {
						if (inventory.use(MP_POTION_IDS[k])) {
							retry = true;
							break;
						}
					}
				}
			}
			if (stats[4] <= maxStats[5] * autoMpPercent / 100 && gameState == 0) {
				showMessage("\u6d88\u8017\u54c1\u5df2\u7528\u5c3d\uff01");
			}
		}
		// The old value is recorded only when a potion changed it.
		if (oldHp != stats[2]) {
			lastHp = oldHp;
		}
		if (oldMp != stats[4]) {
			lastMp = oldMp;
		}
	}

	private void drawStatuses(Graphics graphics) {
		// Draws the hero's icon first, then overlays for party members that have one, then icons
		// for enemies not in state 16 or 17.
		drawStatus(graphics, (Enemy) null);
		for (int k = 0; k < partyMembers.size(); k++) {
			Hero member = (Hero) partyMembers.get(k);
			if (member.overlayId != -1) {
				drawOverlay(graphics, member, null);
			}
		}
		for (int k = 0; k < enemies.size(); k++) {
			Enemy enemy = (Enemy) enemies.get(k);
			if (enemy.state != 17 && enemy.state != 16) {
				drawStatus(graphics, enemy);
			}
		}
	}

	protected final void drawEffects(Graphics graphics) {
		// Shot records are moved, drawn and hit-tested inside the enemy loop, using the current
		// enemy's sprite, stats and id.
		for (int k = 0; k < enemies.size(); k++) {
			Enemy enemy = (Enemy) enemies.get(k);
			if (enemyShots.size() > 0) {
				int action = 0;
				for (int s = 0; s < enemyShots.size(); s++) {
					int[] shot = (int[]) enemyShots.get(s);
					// Motion kind 0 moves along one axis chosen by shot[4] (0 lowers y, 1 raises
					// y, 2 lowers x, 3 raises x) at speed shot[2]. Kind 1 moves x by shot[4] and y
					// by shot[5], at speeds shot[2] and shot[3]. Action 17 goes with a falling
					// coordinate and 18 with a rising one, and in kind 1 the y move sets it last.
					switch (shot[9]) {
						case 0:
							switch (shot[4]) {
								case 0:
									shot[1] -= shot[2];
									action = 17;
									break;
								case 1:
									shot[1] += shot[2];
									action = 18;
									break;
								case 2:
									shot[0] -= shot[2];
									action = 17;
									break;
								case 3:
									shot[0] += shot[2];
									action = 18;
									break;
								default:
									break;
							}
							break;
						case 1:
							switch (shot[4]) {
								case 2:
									shot[0] -= shot[2];
									action = 17;
									break;
								case 3:
									shot[0] += shot[2];
									action = 18;
									break;
								default:
									break;
							}
							switch (shot[5]) {
								case 0:
									shot[1] -= shot[3];
									action = 17;
									break;
								case 1:
									shot[1] += shot[3];
									action = 18;
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					enemy.sprite.draw(graphics, shot[0], shot[1], action, shot[8]);
					// The hit box is box 0 of the current action and frame, offset by the shot's
					// position. shot[6] limits how often the shot can deal damage, and the last
					// argument is true when Util.random(0, 100) returns 50 or less.
					if (Util.hitsHero(shot[0] + enemy.sprite.getBox(action, shot[8], 0, (byte) 2),
							shot[1] + enemy.sprite.getBox(action, shot[8], 0, (byte) 3),
							enemy.sprite.getBox(action, shot[8], 0, (byte) 4),
							enemy.sprite.getBox(action, shot[8], 0, (byte) 5)) && shot[6] > 0) {
						shot[6]--;
						battle.damageHero(battle.getAccuracy(enemy), Combat.getElement(enemy), shot[4], enemy.stats[9],
								Util.random(0, 100) <= 50);
					}
					switch (enemy.id) {
						case 7098:
							// Frames cycle 0..3 and the travelled distance grows by the speed;
							// past 150 the record is dropped, and s steps back so the next record
							// is not skipped.
							shot[8] = shot[8] == 3 ? 0 : shot[8] + 1;
							shot[7] += shot[2];
							if (shot[7] > 150) {
								enemyShots.remove(s);
								s--;
							}
							break;
						default:
							break;
					}
				}
			}
		}
		if (traps.size() > 0) {
			trapLoop: for (int k = 0; k < traps.size(); k++) {
				Trap trap = (Trap) traps.get(k);
				// A trap with one box hits whenever that box overlaps the hero, while a trap with
				// two boxes also needs its second box to overlap the hero's body. Each hit uses up
				// one of hitsLeft.
				if (trap.hitsLeft > 0 && trap.sprite.getBoxCount() > 0 && Util.hitsHero(trap.x + trap.sprite.getBox(0, (byte) 2),
						trap.y + trap.sprite.getBox(0, (byte) 3), trap.sprite.getBox(0, (byte) 4), trap.sprite.getBox(0, (byte) 5))) {
					switch (trap.sprite.getBoxCount()) {
						case 1:
							trap.hitsLeft--;
							battle.damageHero(trap.accuracy, trap.element, 0, trap.attack, Util.random(0, 100) <= 50);
							break;
						case 2:
							if (Util.hitsHeroBody(trap.x + trap.sprite.getBox(1, (byte) 2), trap.y + trap.sprite.getBox(1, (byte) 3),
									trap.sprite.getBox(1, (byte) 4), trap.sprite.getBox(1, (byte) 5))) {
								trap.hitsLeft--;
								battle.damageHero(trap.accuracy, trap.element, 0, trap.attack, Util.random(0, 100) <= 50);
								// A removed trap is neither drawn nor updated, and k steps back so
								// the index lands on the next trap.
								if (trap.removeOnHit) {
									traps.remove(k);
									k--;
									continue;
								}
							}
							break;
						default:
							break;
					}
				}
				switch (trap.id) {
					case 7:
						trap.sprite.draw(graphics, trap.x, trap.y);
						// Once step passes hitsLeft + 1 on frame 0, the trap switches to action 1,
						// plays sound 0 and is left with one hit.
						if (trap.step > trap.hitsLeft + 1 && trap.sprite.getFrame() == 0) {
							trap.sprite.setAction(1);
							sound.play(0);
							trap.hitsLeft = 1;
						}
						// falls along a parabola while on the first frame
						if (trap.sprite.getFrame() == 0) {
							// x moves by stepX each step while y grows with the square of
							// fallStep, so fallStep 3 puts the trap 9 below originY.
							trap.x = trap.originX + trap.step * trap.stepX;
							trap.y = trap.originY + trap.fallStep * trap.fallStep;
							trap.step++;
							trap.fallStep++;
						}
						if (trap.sprite.getFrame() == 0) {
							// While the trap is still on frame 0 the whole trap loop ends here, so
							// this trap is not updated and later traps are neither checked nor
							// drawn this frame.
							break trapLoop;
						}
						break;
					case 7116:
						// Only the trap at index 1 draws its owner, the first enemy with id 7116,
						// on top of itself; any other 7116 trap falls through to the default draw.
						if (k == 1) {
							trap.sprite.draw(graphics, trap.x, trap.y);
							Enemy owner = null;
							for (int e = 0; e < enemies.size(); e++) {
								Enemy candidate = (Enemy) enemies.get(e);
								if (7116 == candidate.id) {
									owner = candidate;
									break;
								}
							}
							if (owner != null) {
								owner.sprite.draw(graphics, owner.x, owner.y);
							}
							break;
						}
					default:
						trap.sprite.draw(graphics, trap.x, trap.y);
						break;
				}
				trap.sprite.update();
				// A trap leaves the list once its animation is on its last frame and finished.
				if (trap.sprite.atLastFrame() && trap.sprite.isFinished()) {
					traps.remove(k);
					k--;
				}
			}
		}
		sortByDepth(effects, 0);
		for (int k = 0; k < effects.size(); k++) {
			Effect effect = (Effect) effects.get(k);
			// Kinds -2, -1 and 2 simply draw and advance their animation at the effect's position.
			switch (effect.kind) {
				case -2:
					effect.anim.draw(graphics, effect.x, effect.y);
					effect.anim.update();
					break;
				case -1:
				case 2:
					effect.anim.draw(graphics, effect.x, effect.y);
					effect.anim.update();
					break;
				case 3:
					// Kind 3 stays hidden and is not advanced while in phase 0.
					if (effect.phase != 0) {
						effect.anim.draw(graphics, effect.x, effect.y);
						effect.anim.update();
					}
					break;
				case 4:
					// Kind 4 is drawn by effectDrawer plus drawEffect in phase 0, and by
					// drawEffect alone in phase 1 while glowLevel is below 200. continue skips
					// straight to the next effect.
					switch (effect.phase) {
						case 0:
							effectDrawer.draw(graphics, effect);
							drawEffect(graphics, effect);
							continue;
						case 1:
							if (glowLevel < 200) {
								drawEffect(graphics, effect);
							}
							continue;
						default:
							continue;
					}
				case 5:
					// Kind 5 follows the hero, 16 pixels above its position.
					effect.anim.draw(graphics, hero.x, hero.y - 16);
					effect.anim.update();
					break;
				case 6:
					// Kind 6 draws a back animation offset by facing 2 or 3, then redraws the hero
					// over it when facing 3 outside phase 2. It then places the front animation
					// beside the hero in phases 0 and 1, and at the effect's own position in phase
					// 2.
					if (!effect.backAnim.isFinished()) {
						if (effect.phase != 2) {
							switch (effect.facing) {
								case 2:
									effect.backAnim.draw(graphics, hero.x - 14, hero.y - 12);
									break;
								case 3:
									effect.backAnim.draw(graphics, hero.x + 14, hero.y - 12);
									break;
								default:
									break;
							}
						} else {
							switch (effect.facing) {
								case 2:
									effect.backAnim.draw(graphics, hero.x - 12, hero.y - 8);
									break;
								case 3:
									effect.backAnim.draw(graphics, hero.x + 14, hero.y - 8);
									break;
								default:
									break;
							}
						}
						effect.backAnim.update();
					}
					if (effect.facing == 3 && effect.phase != 2) {
						hero.sprite.draw(graphics, hero.x, hero.y);
					}
					switch (effect.phase) {
						case 0:
							switch (effect.facing) {
								case 2:
									effect.anim.draw(graphics, hero.x - 14, hero.y);
									break;
								case 3:
									effect.anim.draw(graphics, hero.x - 20, hero.y);
									break;
								default:
									break;
							}
							effect.anim.update();
							break;
						case 1:
							switch (effect.facing) {
								case 2:
									effect.anim.draw(graphics, hero.x + 41, hero.y + 5);
									break;
								case 3:
									effect.anim.draw(graphics, hero.x - 35, hero.y + 5);
									break;
								default:
									break;
							}
							break;
						case 2:
							effect.anim.draw(graphics, effect.x, effect.y);
							break;
						default:
							break;
					}
					effect.anim.update();
					break;
				case 7:
					// Kind 7 places the hero sprite between the back and front animations.
					effect.backAnim.draw(graphics, effect.backX, effect.backY);
					effect.backAnim.update();
					hero.sprite.draw(graphics, hero.x, hero.y);
					effect.anim.draw(graphics, effect.x, effect.y);
					effect.anim.update();
					break;
				default:
					break;
			}
		}
		if (backEffect != null) {
			// A back effect still in phase 0 shows the charge animation 8 pixels below the hero
			// instead. Attached effects pass -1 for the back effect and 1 for the front one.
			if (backEffect.phase != 0) {
				drawAttachedEffect(graphics, backEffect, -1);
			} else {
				chargeAnim.draw(graphics, hero.x, hero.y + 8);
				chargeAnim.update();
			}
		}
		if (frontEffect != null) {
			drawAttachedEffect(graphics, frontEffect, 1);
		}
	}

	/** Draws text with an outline; style picks the colour pair. */
	protected static void drawColoredText(Graphics graphics, String text, int style, int x, int y, int anchor, boolean outlined) {
		// Styles 1 and 6 share a colour pair, and an unknown style leaves both colours at 0;
		// outlined is passed to Util.drawOutlinedText unchanged.
		int outlineColor = 0;
		int textColor = 0;
		switch (style) {
			case 0:
				textColor = 16777215;
				outlineColor = 7888243;
				break;
			case 1:
			case 6:
				textColor = 8191999;
				outlineColor = 30410;
				break;
			case 2:
				textColor = 16776805;
				outlineColor = 10377512;
				break;
			case 3:
				textColor = 8912764;
				outlineColor = 33629;
				break;
			case 4:
				textColor = 15966560;
				outlineColor = 9782291;
				break;
			case 5:
				textColor = 16711680;
				outlineColor = 7888243;
				break;
			case 7:
				textColor = 16711680;
				outlineColor = 8848388;
				break;
			default:
				break;
		}
		Util.drawOutlinedText(graphics, text, x, y, outlined, outlineColor, textColor, anchor);
	}
}
