/*
 * Draws the battle layer of a canvas each frame and keeps the small pieces of per-frame state this
 * needs. It covers timed effect animations attached to the hero and enemies, a queued boss health
 * bar, drops that fly to the hero and raise three bar counters, a ring of sprites orbiting the
 * hero, and actors drawn back to front after an insertion sort by y. Every effect list follows one
 * pattern: draw the entry, advance it, remove it once finished, and step the index back. The hero
 * is static and shared. Its freezeTicks pauses enemy effects, and the canvas state value 19, 17 or
 * 25 stops chosen animations from advancing.
 */
package base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    protected static boolean initialized = false;
    protected static GameState hero;
    protected Camera viewport;
    protected ActorController battle;
    protected Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Bag bag;
    private ParticleEffect effectRenderer;
    protected static long frameCount;
    protected ObjectList monsters = new ObjectList();
    protected ObjectList enemies = new ObjectList();
    protected ObjectList effects = new ObjectList();
    protected ObjectList drops = new ObjectList();
    private TileMap2 panelA;
    protected TileMap2 cursorSprite;
    private TileMap2 panelD;
    protected TileMap2 attackImage;
    private AnimPlayer cursor;
    protected TileMap2 bgImage;
    private Image ballTipImage;
    private Image shadowImage;
    private Image bgImage2;
    private Image auraImage;
    private Image background2;
    protected Image bannerImage;
    protected Image backBuffer;
    protected int state;
    protected static StringBuffer textBuffer = new StringBuffer();
    protected DialogBox arena;
    protected BattleMode config;
    /**
     * No actor id matches this until a target is set, so drawSprites shows no target marker by
     * default.
     */
    protected int targetId = Integer.MAX_VALUE;
    protected static long frameDelay = 70L;
    private int lastSlot;
    private int lostTicks;
    // Quarter sine table in 10-degree steps, scaled to 100.
    private static int[] levelScores = new int[]{0, 17, 34, 50, 64, 76, 86, 94, 98, 100};
    /**
     * Three orbit angles 120 degrees apart. drawOrbitRing lowers each by 10 per frame and also
     * draws each at its mirror point, giving six sprites evenly spaced around the hero.
     */
    private int[] menuYs = new int[]{0, 60, 120};
    /**
     * Acts as the orbit radius in pixels for drawOrbitRing and starts at 40. resetBattle sets it
     * back to 40.
     */
    private int blinkTimer = 40;
    private int hitCount;
    protected ObjectList actionQueue = new ObjectList();
    protected static int MAX_PLAYER_HP;
    protected static int screenWidth;
    protected static int cameraY2;
    protected static int cameraX2;
    protected static int FLASH_DELAY;
    protected static int keyRight;
    protected static int clipHeight;
    protected int selectedIndex = -1;
    private byte effectOffsetX;
    private byte effectOffsetY;
    private AnimPlayer effectRenderer2;
    /**
     * Static, but drawWorld recomputes it on every call as 120, or 160 for special monster ids.
     */
    private static int barWidth = 50;
    /**
     * Indexed by a boss's barColor, so that value must stay within 0..4.
     */
    private int[] barColors = new int[]{12583940, 16618753, 130412, 125181, 2753021};
    private ObjectList buffSlots = new ObjectList();
    private int lastTargetId;
    private int moveStep;
    protected short[] stats;
    /**
     * addHp and addMp read index 3 as the HP cap and index 5 as the MP cap. The current values are
     * stats[2] and stats[4].
     */
    protected short[] maxStats = new short[23];
    protected ObjectList floatingEffects = new ObjectList();
    private ObjectList dropQueue = new ObjectList();
    protected ObjectList textEffects = new ObjectList();
    private AnimPlayer clickPoint;
    private ObjectList achievementList = new ObjectList();
    private ObjectList attackList = new ObjectList();
    protected int comboCount;
    private AnimPlayer[] auraEffects = new AnimPlayer[auraLevels.length];
    /**
     * Index into auraEffects for the hero's aura. -1 means no aura is advanced.
     */
    protected int activeAura = -1;
    private boolean busy;
    private AnimPlayer dialogPanel;
    protected byte bar3Color;
    protected byte bar1Color;
    protected byte bar2Color;
    private int bar3Value;
    private int bar2Value;
    private int bar1Value;
    /**
     * When a bar goes from empty to filled, drawDrops sets its offset to -53. A bar that already
     * holds a value keeps its current offset.
     */
    private byte bar3Offset;
    private byte bar2Offset;
    private byte bar1Offset;
    private static int lastResult;
    private static int lastFlags;
    protected boolean dirty2;

    protected final void drawWorld(Graphics g) {
        // In hero status 3 the click-point animation is drawn at the hero. It stops advancing
        // while isStageEleven(11) holds.
        if (hero.status == 3) {
            clickPoint.draw(g, hero.posX, hero.posY);
            if (!isStageEleven(11)) clickPoint.advance();
        }
        for (int i = 0; i < floatingEffects.count(); i++) {
            AnimPlayer anim;
            (anim = (AnimPlayer) floatingEffects.getItem(i)).draw(g, hero.posX, hero.posY - (GameState.frameDelay >> 1));
            anim.advance();
            if (anim.isNearEnd()) {
                floatingEffects.removeAt(i);
                // Stepping i back makes the loop check index i again. When the list closes the
                // gap, the entry after the removed one lands there and is not skipped.
                --i;
            }
        }
        for (int i = 0; i < dropQueue.count(); i++) {
            AnimPlayer anim = (AnimPlayer) dropQueue.getItem(i);
            this.drawEffect(g, anim, hero.posX, hero.posY, 1);
            anim.advance();
            if (anim.isNearEnd()) {
                dropQueue.removeAt(i);
                --i;
            }
        }
        // flags works as a rise counter here. The y offset is min(flags, 6) and flags grows by 3
        // per frame. Starting at 0, an entry is drawn at offsets 0, 3, 6, 6, 6 and removed once
        // flags reaches 15, so it shows for five frames.
        for (int i = 0; i < textEffects.count(); i++) {
            AnimPlayer anim;
            (anim = (AnimPlayer) textEffects.getItem(i)).draw(g, hero.posX, hero.posY - (anim.flags > 6 ? 6 : anim.flags));
            anim.flags += 3;
            if (anim.flags > 12) {
                textEffects.removeAt(i);
                --i;
            }
        }
        for (int i = 0; i < enemies.count(); i++) {
            GameSettings enemy;
            // Shake effects are drawn at half the enemy's height, shifted by a random jitter of
            // -10..10 on each axis. The jitter fields are shared by all enemies, and while the
            // hero is frozen both the jitter and the frame hold still.
            if ((enemy = (GameSettings) enemies.getItem(i)).shakeEffects.count() != 0) {
                for (int j = 0; j < enemy.shakeEffects.count(); j++) {
                    AnimPlayer anim = (AnimPlayer) enemy.shakeEffects.getItem(j);
                    anim.draw(g, enemy.posX + effectOffsetX, enemy.posY - (enemy.height >> 1) - effectOffsetY);
                    if (hero.freezeTicks == 0) {
                        effectOffsetX = (byte) GameUtils.randomRange(-10, 10);
                        effectOffsetY = (byte) GameUtils.randomRange(-10, 10);
                        anim.advance();
                    }
                    if (anim.isNearEnd()) {
                        enemy.shakeEffects.removeAt(j);
                        --j;
                    }
                }
            }
            // Ring effects use drawEffect mode 2, while hero-side drops use mode 1. Ring effects
            // also pause while freezeTicks is nonzero.
            for (int j = 0; j < enemy.ringEffects.count(); j++) {
                AnimPlayer anim = (AnimPlayer) enemy.ringEffects.getItem(j);
                this.drawEffect(g, anim, enemy.posX, enemy.posY, 2);
                if (hero.freezeTicks == 0) {
                    anim.advance();
                }
                if (anim.isNearEnd()) {
                    enemy.ringEffects.removeAt(j);
                    --j;
                }
            }
            // Works the same way as the hero's text effects: offset capped at 6, flags plus 3,
            // removed above 12. This one ignores freezeTicks.
            for (int j = 0; j < enemy.riseEffects.count(); j++) {
                AnimPlayer anim;
                (anim = (AnimPlayer) enemy.riseEffects.getItem(j)).draw(g, enemy.posX, enemy.posY - (anim.flags > 6 ? 6 : anim.flags));
                anim.flags += 3;
                if (anim.flags > 12) {
                    enemy.riseEffects.removeAt(j);
                    --j;
                }
            }
        }
        GameUtils.setFullClip(g);
        // effects is used as a queue of boss bars, and only the head entry is drawn.
        int count = this.effects.count();
        if (count <= 0) return;
        GameSettings boss;
        if (isSpecialMonsterId((boss = (GameSettings) this.effects.getItem(0)).typeId)) barWidth = 160;
        else barWidth = 120;
        // health bar is right-aligned with a 4 pixel margin
        int left = 240 - barWidth - 4;
        g.setColor(barColors[boss.barColor]);
        // The filled width is hp * barWidth / maxHp, drawn so it shrinks from the left. For
        // example, barWidth 120, hp 30 and maxHp 100 give 36 px: left is 116, the fill starts at
        // 201 and is 35 wide, ending at x 236. maxHp must be nonzero.
        g.fillRect(left + 1 + (barWidth - boss.hp * barWidth / boss.maxHp), 302, boss.hp * barWidth / boss.maxHp - 1, 14);
        // A defeated boss gets a black frame drawn only on even frames, so the outline blinks.
        if (boss.hp <= 0) {
            if (frameCount % 2L == 0L) {
                g.setColor(0);
                GameUtils.drawRectFrame(g, left, 301, barWidth, 15, 1);
            }
        } else {
            g.setColor(16572453);
            GameUtils.drawRectFrame(g, left, 301, barWidth, 15, 1);
        }
        GameUtils.drawOutlinedString(g, boss.name, 235, 298, false, 16572453, 0, 40);
        // barTicks counts frames shown. A lone bar lingers until it passes 15, but if another boss
        // is queued, the head is dropped once it passes 5, so the next bar takes over sooner.
        ++boss.barTicks;
        if (count <= 1) {
            if (boss.barTicks > 15) {
                this.effects.removeAt(0);
            }
        } else {
            if (boss.barTicks <= 5) {
                return;
            }
            this.effects.removeAt(0);
        }
    }

    protected final void drawDrops(Graphics g) {
        GameUtils.setFullClip(g);
        // drops fly toward the hero and are collected on contact or when their steps run out
        for (int i = 0; i < attackList.count(); i++) {
            int[] drop;
            // Each axis moves by the remaining distance divided by the remaining steps. A drop 100
            // px away with 10 steps moves 10, then 90/9 = 10, and so on, arriving in a straight
            // line. Gaps smaller than the step count round down to no movement.
            if ((drop = (int[]) attackList.getItem(i))[0] > hero.posX) drop[0] -= (drop[0] - hero.posX) / drop[3];
            else if (drop[0] < hero.posX) drop[0] += (hero.posX - drop[0]) / drop[3];
            if (drop[1] > hero.posY) drop[1] -= (drop[1] - hero.posY) / drop[3];
            else if (drop[1] < hero.posY) drop[1] += (hero.posY - drop[1]) / drop[3];
            --drop[3];
            // A drop is collected when its 10x10 box touches the player, or at the latest when its
            // step counter runs out after 10 frames.
            if (GameUtils.overlapsPlayer(drop[0], drop[1], 10, 10) || drop[3] < 1) {
                // Kinds 0, 2 and 3 raise the level of bar3, bar1 or bar2 by one, capped at 5. Kind
                // 1 sets bar3 straight to 5 and marks dirty2. Each collection refills the chosen
                // bar to lastResult + lastFlags.
                switch (drop[2]) {
                    case 0:
                        if (bar3Color != 5) {
                            bar3Color++;
                        }
                        if (bar3Value == 0) {
                            bar3Offset = -53;
                        }
                        bar3Value = lastResult + lastFlags;
                        break;
                    case 1:
                        this.dirty2 = true;
                        bar3Color = 5;
                        if (bar3Value == 0) {
                            bar3Offset = -53;
                        }
                        bar3Value = lastResult + lastFlags;
                        break;
                    case 2:
                        if (bar1Color != 5) {
                            bar1Color++;
                        }
                        if (bar1Value == 0) {
                            bar1Offset = -53;
                        }
                        bar1Value = lastResult + lastFlags;
                        break;
                    case 3:
                        if (bar2Color != 5) {
                            bar2Color++;
                        }
                        if (bar2Value == 0) {
                            bar2Offset = -53;
                        }
                        bar2Value = lastResult + lastFlags;
                }
                attackList.removeAt(i);
                --i;
            } else {
                // drop[2] picks the 12x12 frame in ballTipImage, so each drop kind has its own
                // icon.
                GameUtils.drawIconFrame(g, ballTipImage, drop[0], drop[1], drop[2], 12, 12);
            }
        }
    }

    /**
     * A negative amount means a percentage of max HP. For example, -20 with a max of 500 adds 100,
     * while a positive amount is added as is. The result is capped at the max, but there is no
     * lower clamp.
     */
    protected final void addHp(int amount) {
        if (amount < 0) {
            this.stats[2] += -amount * this.maxStats[3] / 100;
        } else {
            this.stats[2] += amount;
        }
        if (this.stats[2] > this.maxStats[3]) {
            this.stats[2] = this.maxStats[3];
        }
    }

    /**
     * Works like addHp but on MP: for example, -10 with a max MP of 300 adds 30. The result is
     * capped at maxStats[5].
     */
    protected final void addMp(int amount) {
        if (amount < 0) {
            this.stats[4] += -amount * this.maxStats[5] / 100;
        } else {
            this.stats[4] += amount;
        }
        if (this.stats[4] > this.maxStats[5]) {
            this.stats[4] = this.maxStats[5];
        }
    }

    private void resetBattle() {
        // Puts the hero back on command 0 through dispatchCommand, resets the orbit radius to 40,
        // stops camera shake, and clears the orbit phase counter hitCount.
        dispatchCommand(0, hero);
        blinkTimer = 40;
        viewport.setShakeTicks(0);
        hitCount = lostTicks = 0;
    }

    private void drawOrbitRing(Graphics g, Action action) {
        // hitCount selects the phase. In phase 0 the radius shrinks by 1 per frame from 40 toward
        // 0. In phase 1 it grows by a speed that itself rises by accel each frame.
        if (hitCount == 0) blinkTimer = blinkTimer == 0 ? 40 : blinkTimer - 1;
        else {
            action.speed += action.accel;
            blinkTimer += action.speed;
        }
        for (int i = 0; i < menuYs.length; i++) {
            int dx = 0;
            int dy = 0;
            int angle = menuYs[i];
            int next;
            // Each angle turns 10 degrees per frame and wraps below zero, so 0 becomes 350. The
            // values stay multiples of 10 within 0..350.
            angle = (next = angle - 10) < 0 ? next + 360 : next;
            menuYs[i] = angle;
            // Each quadrant is reflected into 0..90 so the table can be indexed. Entry a/10 gives
            // the vertical part and entry 9 - a/10 the horizontal part. For example, angle 30 with
            // radius 40 gives dy = -40*50/100 = -20 and dx = 40*86/100 = 34, so the sprite sits up
            // and to the right.
            if (angle >= 0 && angle <= 90) {
                dy = 0 - blinkTimer * levelScores[angle / 10] / 100;
                dx = blinkTimer * levelScores[levelScores.length - 1 - angle / 10] / 100;
            } else if (90 <= angle && angle <= 180) {
                dy = 0 - blinkTimer * levelScores[(angle = 180 - angle) / 10] / 100;
                dx = 0 - blinkTimer * levelScores[levelScores.length - 1 - angle / 10] / 100;
            } else if (180 <= angle && angle <= 270) {
                dy = 0 + blinkTimer * levelScores[(angle -= 180) / 10] / 100;
                dx = 0 - blinkTimer * levelScores[levelScores.length - 1 - angle / 10] / 100;
            } else if (270 <= angle && angle <= 360) {
                dy = 0 + blinkTimer * levelScores[(angle = 360 - angle) / 10] / 100;
                dx = 0 + blinkTimer * levelScores[levelScores.length - 1 - angle / 10] / 100;
            }
            // Each sprite is drawn again at its point reflection through the hero, 12 px above the
            // hero's position.
            action.sprite.draw(g, hero.posX + dx, hero.posY + dy - 12);
            action.sprite.draw(g, hero.posX - dx, hero.posY - dy - 12);
        }
        action.sprite.advance();
        // When the radius hits 0 the ring switches to phase 1 with speed 1 and accel 2. The speed
        // then runs 3, 5, 7 and up, so the radius goes 3, 8, 15, 24, 35, 48. Once it passes 40,
        // the action moves to mode 1.
        if (hitCount == 0) {
            if (blinkTimer != 0) {
                return;
            }
            ++hitCount;
            action.speed = 1;
            action.accel = 2;
        } else if (blinkTimer > 40) action.mode = 1;

    }

    private void drawOrbitSlot(Graphics g, Action action, int idx) {
        if (this.state == 19) return;
        // Mode 0 draws nothing. Modes 1 and 2 place slot idx in a row right of the hero, idx * (10
        // + lastSlot) px away. Mode 3 draws at the action's own x and y. Canvas state 19 hides
        // every slot.
        switch (action.mode) {
            case 0:
                return;
            case 1:
                action.sprite.draw(g, hero.posX + idx * 10 + idx * this.lastSlot, hero.posY);
                action.sprite.advance();
                return;
            case 2:
                action.sprite.draw(g, hero.posX + idx * 10 + idx * this.lastSlot, hero.posY);
                action.sprite.advance();
                return;
            case 3:
                action.sprite.draw(g, action.x, action.y);
                action.sprite.advance();
        }
    }

    protected final void drawSprites(Graphics g) {
        GameSettings enemy;
        if (this.state != 19) {
            for (int i = 0; i < this.achievementList.count(); i++) {
                GameUtils.setFullClip(g);
                short[] entry;
                // The last four shorts of each entry hold frame index, frame ticks, x and y. The
                // shared effectRenderer2 is loaded with that state, advanced, and the state
                // written back, so one player animates many entries independently.
                short x = (entry = (short[]) this.achievementList.getItem(i))[entry.length - 2];
                short y = entry[entry.length - 1];
                short frame = entry[entry.length - 4];
                short ticks = entry[entry.length - 3];
                this.bag.draw(g, entry, x - Camera.cameraX, y - Camera.cameraY);
                this.effectRenderer2.draw(g, x + 11, y + 4, 0, frame);
                this.effectRenderer2.frameIndex = frame;
                this.effectRenderer2.frameTicks = ticks;
                this.effectRenderer2.advance();
                entry[entry.length - 4] = (short) this.effectRenderer2.frameIndex;
                entry[entry.length - 3] = this.effectRenderer2.frameTicks;
            }
        }
        // Both merge passes below depend on these two lists being in ascending y order.
        this.sortAscending(this.monsters, 1);
        this.sortAscending(this.enemies, 2);
        // both lists are sorted by y, so they are merged to draw back to front
        byte enemyIndex = 0;
        for (byte monsterIndex = 0; monsterIndex < this.monsters.count(); monsterIndex++) {
            GameState actor = (GameState) this.monsters.getItem(monsterIndex);
            // Enemies with a smaller y than the actor are drawn first, and on equal y the actor
            // comes first. This first pass draws only markers and auras at layer 0, so all of them
            // sit beneath every body drawn in the second pass.
            while (enemyIndex < this.enemies.count() && (enemy = (GameSettings) this.enemies.getItem(enemyIndex)).posY < actor.posY) {
                this.drawEnemyAura(g, enemy, 0);
                ++enemyIndex;
            }
            // The actor with id -1 is the hero.
            if (actor.id == -1) this.drawPlayerAura(g, 0);
            else
                switch (this.state) {
                    // In state 19 the selection marker follows arena.selectedId instead of
                    // targetId. The marker image is loaded once on first use and then kept.
                    case 19:
                        if (actor.id == this.arena.selectedId) {
                            if (this.auraImage == null) this.auraImage = GameUtils.loadImage("/npc/chooes");
                            GameUtils.drawImageAtCamera(g, this.auraImage, actor.posX - 15, actor.posY - 8);
                        } else if (isSkillBlocked(actor.kind)) GameUtils.drawImageAtCamera(g, this.shadowImage, actor.posX - 6, actor.posY - 3);
                        break;
                    default:
                        if (actor.id == this.targetId) {
                            if (this.auraImage == null) this.auraImage = GameUtils.loadImage("/npc/chooes");
                            GameUtils.drawImageAtCamera(g, this.auraImage, actor.posX - 15, actor.posY - 8);
                        } else if (isSkillBlocked(actor.kind)) GameUtils.drawImageAtCamera(g, this.shadowImage, actor.posX - 6, actor.posY - 3);
                }
        }

        while (enemyIndex < this.enemies.count()) this.drawEnemyAura(g, (GameSettings) this.enemies.getItem(enemyIndex++), 0);
        enemyIndex = 0;
        for (byte monsterIndex = 0; monsterIndex < this.monsters.count(); monsterIndex++) {
            GameState actor = (GameState) this.monsters.getItem(monsterIndex);
            while (enemyIndex < this.enemies.count() && (enemy = (GameSettings) this.enemies.getItem(enemyIndex)).posY < actor.posY) {
                this.drawMonster(g, enemy);
                ++enemyIndex;
            }
            if (actor.id == -1) {
                hero.battle.draw(g, hero.posX, hero.posY);
                this.drawPlayerAura(g, 1);
                if (hero.freezeTicks == 0 && !isStageEleven(11)) hero.battle.advance();
                // Once a status-10 animation has run to its end, the hero goes back to command 0.
                if (hero.status == 10 && hero.battle.isNearEnd()) this.dispatchCommand(0, hero);
                if (this.activeAura != -1) {
                    // Aura 5 plays sequence 2 when facing is 3 and sequence 0 otherwise.
                    // drawMonster applies the same rule to monster auras.
                    if (this.activeAura == 5) {
                        if (hero.facing == 3) this.auraEffects[this.activeAura].play(2);
                        else this.auraEffects[this.activeAura].play(0);
                    }
                    this.auraEffects[this.activeAura].advance();
                }
                // The level-up panel is loaded from /skill/lvup and wrapped once, then reused.
                // When it finishes, busy is cleared and closeMenu(0) runs.
                if (this.busy) {
                    if (this.panelA == null) this.panelA = GameUtils.openDataFile("/skill/lvup");
                    if (this.dialogPanel == null) this.dialogPanel = GameUtils.wrapReader(this.panelA);
                    this.dialogPanel.draw(g, hero.posX, hero.posY);
                    this.dialogPanel.advance();
                    if (this.dialogPanel.isNearEnd()) {
                        this.busy = false;
                        this.closeMenu(0);
                    }
                }
            } else {
                // only actors whose current frame is on screen are drawn and animated
                if (GameUtils.rectsOverlap(actor.posX + actor.battle.getFrameX(actor.battle.getSeqId()) - Camera.cameraX - actor.marginX,
                        actor.posY + actor.battle.getFrameY(actor.battle.getSeqId()) - Camera.cameraY - actor.marginY,
                        actor.battle.getFrameWidth(actor.battle.getSeqId()) + actor.marginX,
                        actor.battle.getFrameHeight(actor.battle.getSeqId()) + actor.marginY, 0, 0, 240, 320)) {
                    actor.battle.draw(g, actor.posX, actor.posY);
                    // State 25 draws other actors but holds their frames.
                    if (this.state != 25) actor.battle.advance();
                }
            }
        }

        while (enemyIndex < this.enemies.count()) this.drawMonster(g, (GameSettings) this.enemies.getItem(enemyIndex++));
    }

    private void drawMonster(Graphics g, GameSettings monster) {
        if (isOffScreen(monster)) return;

        // Type 7116 in state 16 is drawn by the battle controller instead of its sprite, and that
        // path skips its aura. In any other state it falls through to the normal sprite.
        switch (monster.typeId) {
            case 7116:
                if (monster.state == 16) {
                    this.battle.render(g, monster);
                    break;
                }
                // falls through
            default:
                monster.sprite.draw(g, monster.posX, monster.posY);
                this.drawEnemyAura(g, monster, 1);
        }

        // The aura animation advances every drawn frame, whatever the monster's state.
        if (monster.auraAnim != null) {
            if (monster.attributes[17] == 5) {
                if (monster.facing == 3) monster.auraAnim.play(2);
                else monster.auraAnim.play(0);
            }
            monster.auraAnim.advance();
        }
        // State 11 holds the sprite frame. In canvas state 19, monster states 16 and 17 hold too,
        // and canvas state 17 holds every monster's frame.
        switch (monster.state) {
            case 11:
                return;
            default:
                if (this.state == 19 && (monster.state == 17 || monster.state == 16) || this.state == 17) return;
                monster.sprite.advance();
        }
    }

    /**
     * Returns true for every kind except the four listed. drawSprites uses this to decide which
     * actors get a shadow.
     */
    private static boolean isSkillBlocked(int kind) {
        switch (kind) {
            case 8026:
            case 8027:
            case 8030:
            case 8032:
                return false;
            default:
                return true;
        }
    }

    protected final void chaseTarget(GameSettings me) {
        int frameLimit = this.effectRenderer2.frameDuration(0);
        // Each pending slot whose first short equals me.id becomes an achievementList entry: the
        // slot's remaining data followed by frame, ticks, x and y. The slot is then removed.
        for (int i = 0; i < this.buffSlots.count(); i++) {
            short[] slot;
            if (me.id == (slot = (short[]) this.buffSlots.getItem(i))[0]) {
                short[] entry = new short[slot.length + 3];
                // for the same target again, step to the next walkable neighbouring tile
                placed:
                {
                    exhausted:
                    {
                        // moveStep persists between calls. For the same target, repeat drops go to
                        // the neighbouring tile above, then below, left and right, skipping tiles
                        // that are not walkable. After step 4 the loop reaches 5 and exits to the
                        // reset. Example: a first drop on id 7 lands on the centre, and the next
                        // lands above if that tile is walkable.
                        if (this.lastTargetId == me.id) {
                            boolean walkable;
                            do {
                                if (this.moveStep == 5) break exhausted;
                                ++this.moveStep;
                                int column = GameUtils.pixelToTileY(me.posX);
                                int row = GameUtils.pixelToTileX(me.posY);
                                switch (this.moveStep) {
                                    case 1:
                                        walkable = GameUtils.isWalkable(column, row - 1);
                                        break;
                                    case 2:
                                        walkable = GameUtils.isWalkable(column, row + 1);
                                        break;
                                    case 3:
                                        walkable = GameUtils.isWalkable(column - 1, row);
                                        break;
                                    case 4:
                                        walkable = GameUtils.isWalkable(column + 1, row);
                                        break;
                                    default:
                                        walkable = false;
                                }
                            } while (!walkable);
                            break placed;
                        }
                    }
                    // Reached for a new target, or once all four neighbours are used up. The entry
                    // then goes on the actor's own tile.
                    this.moveStep = 0;
                }

                int offsetY = 0;
                int offsetX = 0;
                switch (this.moveStep) {
                    case 1:
                        offsetY = -1;
                        break;
                    case 2:
                        offsetY = 1;
                        break;
                    case 3:
                        offsetX = -1;
                        break;
                    case 4:
                        offsetX = 1;
                }
                // Positions sit 7 px back from the actor's point, plus 16 px per tile step.
                entry[entry.length - 2] = (short) (me.posX - 7 + (offsetX << 4));
                entry[entry.length - 1] = (short) (me.posY - 7 + (offsetY << 4));
                // A random starting frame from randomRange(1, frameLimit) keeps stacked entries
                // out of sync. The ticks value is read after the player is set to that frame.
                entry[entry.length - 4] = (short) GameUtils.randomRange(1, frameLimit);
                this.effectRenderer2.frameIndex = entry[entry.length - 4];
                entry[entry.length - 3] = this.effectRenderer2.currentTicks();
                System.arraycopy(slot, 1, entry, 0, slot.length - 1);
                this.achievementList.add(entry);
                this.lastTargetId = me.id;
                this.buffSlots.removeAt(i);
                --i;
            }
        }
    }

    /**
     * Rolls below 30 give kind 0, 30..39 kind 1, 40..54 kind 2 and 55..69 kind 3. Each drop starts
     * at the enemy's position.
     */
    protected final void rollDrop(GameSettings enemy) {
        int roll = GameUtils.randomRange(0, 100);
        int kind = 0;
        // rolls of 70 and above drop nothing
        if (roll >= 30) {
            if (roll < 40) {
                kind = 1;
            } else if (roll < 55) {
                kind = 2;
            } else {
                if (roll >= 70) {
                    return;
                }
                kind = 3;
            }
        }

        // x, y, drop kind, remaining flight steps
        int[] drop = new int[]{enemy.posX, enemy.posY, kind, 10};
        attackList.add(drop);
    }

    /**
     * A stable insertion sort: only strictly larger keys shift right, so equal keys keep their
     * order. For key types 0, 1 and 2, sortKey reads actionQueue, monsters or enemies directly, so
     * the list passed must be the matching one.
     */
    protected final void sortAscending(ObjectList list, int keyType) {
        for (int i = 1; i < list.count(); i++) {
            Object item = list.getItem(i);
            int key = this.sortKey(list, keyType, i);
            int pos = i;

            // The key for i was read before any shifting, and pos - 1 has not been overwritten
            // yet, so every comparison sees original values.
            while (pos > 0) {
                int prevKey = this.sortKey(list, keyType, pos - 1);
                if (prevKey <= key) break;
                list.copyFromPrevious(pos--);
            }

            list.setItem(pos, item);
        }

    }

    /**
     * The mirror of sortAscending: it shifts while the previous key is strictly smaller, so the
     * result runs from largest to smallest and equal keys keep their order.
     */
    protected final void sortDescending(ObjectList list, int keyType) {
        for (int i = 1; i < list.count(); i++) {
            Object item = list.getItem(i);
            int key = this.sortKey(list, keyType, i);
            int pos = i;

            while (pos > 0) {
                int prevKey = this.sortKey(list, keyType, pos - 1);
                if (prevKey >= key) break;
                list.copyFromPrevious(pos--);
            }

            list.setItem(pos, item);
        }

    }

    private int sortKey(ObjectList list, int keyType, int index) {
        // Types 0..2 give the y position of the action, monster or enemy. Types 3 and 4 read short
        // 0 or short 20 of an array entry. Any other type returns 0, which leaves the list
        // unchanged.
        switch (keyType) {
            case 0:
                return ((Action) this.actionQueue.getItem(index)).y;
            case 1:
                return ((GameState) this.monsters.getItem(index)).posY;
            case 2:
                return ((GameSettings) this.enemies.getItem(index)).posY;
            case 3:
                return ((short[]) list.getItem(index))[0];
            case 4:
                return ((short[]) list.getItem(index))[20];
            default:
                return 0;
        }
    }

    private void drawStatusIcons(Graphics g, GameState hero, GameSettings enemy) {
        if (hero != null && hero.iconTicks != 0 && hero.iconAnim != null) {
            // Hero sequences 16..22 are drawn frameDelay above the hero, and others 8 px lower.
            // When arena.iconsHidden is set, this return leaves the method, so the enemy icon is
            // skipped for that frame as well.
            if (hero.iconAnim.getSeqId() >= 16 && hero.iconAnim.getSeqId() <= 22) {
                if (this.arena.iconsHidden) return;
                hero.iconAnim.draw(g, hero.posX + 15, hero.posY - GameState.frameDelay);
            } else hero.iconAnim.draw(g, hero.posX + 15, hero.posY - GameState.frameDelay + 8);

            // State 25 holds the hero's icon frame, but the enemy icon below advances regardless.
            if (this.state != 25) hero.iconAnim.advance();


            // Only positive counts tick down, so a negative iconTicks keeps the icon forever.
            // Reaching 0 clears the hero's icon.
            if (hero.iconTicks > 0) hero.iconTicks--;

            if (hero.iconTicks == 0) hero.iconAnim = null;
        }

        if (enemy != null && enemy.iconTicks != 0 && enemy.iconAnim != null) {
            if (this.arena.iconsHidden && enemy.iconAnim.getSeqId() >= 16 && enemy.iconAnim.getSeqId() <= 18)
                return;

            // Body type 2 and type 7050 draw the icon 10 px higher than other enemies.
            if (enemy.bodyType != 2 && enemy.typeId != 7050)
                enemy.iconAnim.draw(g, enemy.posX + 15, enemy.posY - enemy.height + 10);
             else
                enemy.iconAnim.draw(g, enemy.posX + 15, enemy.posY - enemy.height);

            enemy.iconAnim.advance();
            if (enemy.iconTicks > 0) enemy.iconTicks--;


            // When an enemy's icon runs out and it has an emote, the arena is asked to show
            // sequence 11 with that emote. The enemy's iconAnim is not cleared here.
            if (enemy.iconTicks == 0 && enemy.emoteId != 0 && enemy.iconAnim.getSeqId() != 11)
                this.arena.drawSprite(enemy.id, 11, enemy.emoteId);

        }

    }
}
