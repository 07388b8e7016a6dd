/*
 * Spawns and animates the hero's skill effects and periodically drops cached graphics. createSkill
 * works out a level from the bag, builds one or more Action sprites placed relative to the static
 * hero, and picks the hero's clip through setSkillAnim and each sprite's clips through
 * updateSpriteAnim. Most sprites then go into actionQueue. The static helpers read hero's position
 * directly, so hero must be set before any skill is cast. The animIndex and loadCount fields are
 * scratch state that setSkillAnim and updateSpriteAnim overwrite on every call.
 */
package base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // Engine subsystem instances
    protected static boolean initialized = false;
    /**
     * Shared by every instance and by the static helpers newSkillSprite and setSpriteTiming; a
     * null hero makes any skill cast throw.
     */
    protected static GameState hero;

    // Sprite + event collections
    protected ObjectList monsters = new ObjectList();
    protected ObjectList enemies = new ObjectList();
    protected ObjectList effects = new ObjectList();
    protected Camera viewport;
    protected Bag bag;
    protected static long frameCount;
    private ParticleEffect effectRenderer;

    // Resource handles
    private TileMap2 panelA;
    protected TileMap2 background;
    private TileMap2 panelD;
    private TileMap2 cancelButton;
    private TileMap2 panelC;
    private Image auraImage;
    private Image dialogRect;
    private Image background2;
    // Animation indices chosen for the primary and secondary sprite; -1 means none
    private int animIndex;
    private int loadCount;
    /**
     * Skill 0 keeps its two sprites here instead of in actionQueue; cursorSprite2 is the reader
     * wrapped around panelA, which updateSpriteAnim drives for kind 0.
     */
    private Action currentAction;
    private Action actorB;
    private AnimPlayer cursorSprite2;

    protected static int currentState = -1;
    /**
     * Written by skill 4 and read back as the duration of every later kind -1 sprite, so those
     * sprites carry the power of the last skill 4 cast.
     */
    private int skillPower;

    private static int[] levelScores = {0, 17, 34, 50, 64, 76, 86, 94, 98, 100};
    /**
     * Skill 5 casts only while this is 0; a cast sets it to computeStat(cell, lvl) * MODE_HALF.
     */
    protected int cooldown;
    protected ObjectList animQueue = new ObjectList(5);
    private int animStep,
            animPhase;
    protected ObjectList actionQueue = new ObjectList();
    protected static int cursorX,
    cameraX2;
    protected static int keyRight;
    protected int screenChanged;
    protected int comboCount,
    dialogResult;
    private int dialogTimer2,
    delayTicks;
    protected static final int RECOVER_DELAY;
    protected static final int BANNER_TIME;
    protected static final int STATE_OVER;
    protected static final int STAMINA_MAX;
    protected static final int MODE_HALF;
    protected byte lockB;

    /**
     * Fails without toggling when lockB is 0 and the bag holds none of item 1017; it shows hint
     * (1, -12) and refreshes the view. Otherwise it flips altMode and copies the new value into
     * GameState.globalAltMode so both stay equal.
     */
    protected final boolean toggleHeroMode() {
        if (lockB == 0 && bag.getItemCount(1017) == 0) {
            showHint(1, -12);
            refreshView();
            return false;
        }
        hero.altMode = !hero.altMode;
        GameState.globalAltMode = hero.altMode;
        return true;
    }

    // Moves the first queued entry to the back of the queue
    private void advanceAnimation() {
        // With zero or one entry a rotation would change nothing, so the queue and animStep are
        // left as they are.
        if (animQueue.count() > 1) {
            // Phase 0 rotates and moves on to phase 1, and phase 1 keeps rotating. Both reset
            // animStep to RECOVER_DELAY. Any other phase value leaves the queue alone.
            switch (animPhase) {
                case 0: {
                    int[] t = (int[]) animQueue.getItem(0);
                    animQueue.removeAt(0);
                    animQueue.add(t);
                    animStep = RECOVER_DELAY;
                    animPhase = 1;
                    return;
                }

                case 1: {
                    int[] t = (int[]) animQueue.getItem(0);
                    animQueue.removeAt(0);
                    animQueue.add(t);
                    animStep = RECOVER_DELAY;
                    break;
                }
            }
        }
    }


    // Spawns the effect sprite of the given skill; the skill level decides power and repeats.
    private void createSkill(int cell, int deltaY) {
        int layer;
        // Cells 0 to 4 take layer 0 and so scale with baseBonus. Cells 5 to 7 and -1 take layer 1
        // and scale with attackPower.
        switch (cell) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                layer = 0;
                break;
            default:
                layer = 1;
                break;
        }
        // Example: cell 6 with deltaY 2 and attackPower 9 gives lvl 11, which passes every "lvl >
        // 10" check below.
        int lvl = layer != 0 ? deltaY + bag.attackPower : deltaY + bag.baseBonus;

        TileMap2 gfx;
        Action obj = null;
        switch (cell) {
            case 0:
                // Both maps load on first use and stay cached in fields, so later casts of skill 0
                // only wrap new readers around them.
                if (cancelButton == null) cancelButton = GameUtils.openDataFile("/skill/jineng1-1");
                if (panelA == null) panelA = GameUtils.openDataFile("/skill/lvup");
                cursorSprite2 = GameUtils.wrapReader(panelA);
                int power = calcSkillPower(cell, lvl, false);
                // Two sprites from the same map sit 10 units left and right of the hero and share
                // one power value as their duration.
                currentAction = newSkillSprite(GameUtils.wrapReader(cancelButton), null, -10, 0, -1, -1);
                updateSpriteAnim(currentAction, 0, hero.lives, cell);
                currentAction.duration = power;
                actorB = newSkillSprite(GameUtils.wrapReader(cancelButton), null, 10, 0, -1, -1);
                updateSpriteAnim(actorB, 0, hero.lives, cell);
                actorB.duration = power;
                if (lvl > 10) {
                    currentAction.repeat = 1;
                    actorB.repeat = 1;
                }
                setSkillAnim(cell, 9);
                // Returns before the actionQueue.add at the end, so these sprites live only in
                // currentAction and actorB.
                return;

            case 1:
                // Built field by field at the hero's exact position. It gets 5 repeats above level
                // 10 and 3 otherwise, and limitX is used as a 1/0 marker for that same level test.
                obj = new Action();
                ((Action) obj).kind = 1;
                ((Action) obj).sprite = GameUtils.openReader("/skill/jineng1-2");
                ((Action) obj).duration = calcSkillPower(cell, lvl, false);
                ((Action) obj).repeat = ((lvl > 10) ? 5 : 3);
                ((Action) obj).x = hero.x;
                ((Action) obj).y = hero.y;
                ((Action) obj).direction = hero.lives;
                ((Action) obj).limitX = ((lvl > 10) ? 1 : 0);
                setSkillAnim(cell, 10);
                viewport.startCameraScroll(hero.x, hero.y, 5);
                break;

            case 2:
                // The offsets are mirrored by facing: (7, 7) for lives 2 and (-6, 7) for lives 3.
                switch (hero.lives) {
                    case 2:
                        obj = newSkillSprite(GameUtils.openReader("/skill/jineng3-3"), null, 7, 7, -1, -1);
                        break;
                    case 3:
                        obj = newSkillSprite(GameUtils.openReader("/skill/jineng3-3"), null, -6, 7, -1, -1);
                        break;
                }
                ((Action) obj).duration = calcSkillPower(cell, lvl, false);
                if (lvl > 10) {
                    ((Action) obj).repeat = 1;
                }
                setSkillAnim(cell, 9);
                updateSpriteAnim((Action) obj, 0, hero.lives, cell);
                setSpriteTiming((Action) obj, 5, 150);
                ((Action) obj).renderX = ((Action) obj).x;
                break;

            case 3:
                if (panelC == null) panelC = GameUtils.openDataFile("/skill/jineng1-5");
                switch (hero.lives) {
                    case 2:
                        obj = newSkillSprite(GameUtils.wrapReader(panelC), null, -25, -10, -1, -1);
                        break;
                    case 3:
                        obj = newSkillSprite(GameUtils.wrapReader(panelC), null, 25, -10, -1, -1);
                        break;
                }
                // Passes -1 instead of cell, so the hero plays the kind -1 clip, 16 - (lives - 2),
                // rather than a clip of its own.
                setSkillAnim(-1, 10);
                updateSpriteAnim((Action) obj, 0, hero.lives, cell);
                // A level above 10 stretches the travel limit from 50 to 125 units on the same
                // timing stage.
                if (lvl > 10) { 
                    setSpriteTiming((Action) obj, 25, 125); 
                } else { 
                    setSpriteTiming((Action) obj, 25, 50); 
                }
                ((Action) obj).duration = calcSkillPower(cell, lvl, false);
                break;

            case 4:
                if (panelC == null) panelC = GameUtils.openDataFile("/skill/jineng1-5");
                switch (hero.lives) {
                    case 2:
                        // Both facings use the same offsets: the main sprite at (0, -12) and the
                        // second at the hero's own position.
                        obj = newSkillSprite(GameUtils.wrapReader(panelC), GameUtils.wrapReader(panelC), 0, -12, 0, 0);
                        break;
                    case 3:
                        obj = newSkillSprite(GameUtils.wrapReader(panelC), GameUtils.wrapReader(panelC), 0, -12, 0, 0);
                        break;
                }
                setSkillAnim(cell, 9);
                updateSpriteAnim((Action) obj, 0, hero.lives, cell);
                ((Action) obj).repeat = lvl;
                viewport.setShakeTicks(-1);
                effectRenderer.loadLizi();
                viewport.startCameraScroll(hero.x, hero.y, 5);
                // Saved so that later kind -1 sprites, placed at random around the hero, reuse
                // this power.
                skillPower = calcSkillPower(cell, lvl, false);
                break;

            case 5:
                // A non-zero cooldown returns at once, so nothing is queued and the hero's
                // animation is left unchanged.
                if (cooldown == 0) {
                    obj = newSkillSprite(GameUtils.openReader("/skill/jineng2-4"), null, 0, 0, 0, 0);
                    updateSpriteAnim((Action) obj, 0, hero.lives, cell);
                    cooldown = computeStat(cell, lvl) * MODE_HALF;
                } else {
                    return;
                }
                break;

            case 6:
                // This map is opened on every cast rather than cached in a field.
                gfx = GameUtils.openDataFile("/skill/jineng1-3");
                switch (hero.lives) {
                    case 2: obj = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), 41, 5, -18, -12); break;
                    case 3: obj = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), -35, 5, 14, -12); break;
                }
                ((Action) obj).duration = calcSkillPower(cell, lvl, true);
                setSkillAnim(cell, 9);
                updateSpriteAnim((Action) obj, 0, hero.lives, cell);
                viewport.startCameraScroll(hero.x, hero.y, 5);
                setSpriteTiming((Action) obj, 5, 180);
                break;

            case 7:
                {
                    gfx = GameUtils.openDataFile("/skill/jineng3-4");
                    switch (hero.lives) {
                        case 2:
                            obj = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), -42, -10, 8, 0);
                            break;
                        case 3:
                            obj = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), 45, -10, -8, 0);
                            break;
                    }
                    ((Action) obj).duration = calcSkillPower(cell, lvl, true);
                    ((Action) obj).repeat = lvl > 10 ? STATE_OVER : BANNER_TIME;
                    setSkillAnim(cell, 9);
                    updateSpriteAnim((Action) obj, 0, hero.lives, cell);
                    setSpriteTiming((Action) obj, 5, 180);
                    // Must follow setSpriteTiming, which sets timing to 5; currentState therefore
                    // becomes 5.
                    currentState = ((Action) obj).timing;
                    ((Action) obj).mode = 2;
                    break;
                }

            case -1: // placed at a random offset around the hero, using the stored skill power
                if (panelC == null) panelC = GameUtils.openDataFile("/skill/jineng1-5");
                gfx = panelC;
                // Each axis gets its own offset from randomRange(-80, 80), so the sprite can land
                // anywhere in a box around the hero.
                int tx = GameUtils.randomRange(-80, 80);
                int ty = GameUtils.randomRange(-80, 80);
                obj = newSkillSprite(GameUtils.wrapReader(gfx), null, tx, ty, 0, 0);
                ((Action) obj).duration = skillPower;
                updateSpriteAnim((Action) obj, 0, hero.lives, -1);
                break;
        }
        // Every case reaches this line except skill 0 and skill 5 while it is cooling down, which
        // both return earlier.
        actionQueue.add((Action) obj);
    }

    /**
     * Lines sprites up beside the hero 17 units apart. Example: i = 2 puts x at hero.x + 34. It
     * then sets stage 3 with facing and kind kept, and a limit 150 away.
     */
    private void placeSkillSprite(Action skill, int i) {
        skill.x = hero.x + i * 17;
        skill.y = hero.y;
        updateSpriteAnim(skill, 3, hero.lives, skill.kind);
        setSpriteTiming(skill, 3, 150);
    }


    /**
     * Offsets are relative to the hero's current position. The second sprite and its x2/y2 are set
     * only when secondSprite is non-null, so dx and dy are ignored otherwise.
     */
    private static Action newSkillSprite(AnimPlayer sprite, AnimPlayer secondSprite, int ox, int oy, int dx, int dy) {
        Action s = new Action();
        s.sprite = sprite;
        s.x = hero.x + ox;
        s.y = hero.y + oy;
        if (secondSprite != null) {
            s.secondSprite = secondSprite;
            s.x2 = hero.x + dx;
            s.y2 = hero.y + dy;
        }
        return s;
    }

    /**
     * The direction set by updateSpriteAnim decides the sign. Example: direction 2, x 100, dist
     * 150 gives limitX -50, while any other direction gives 250, so updateSpriteAnim must run
     * first.
     */
    private static void setSpriteTiming(Action action, int stage, int dist) {
        action.timing = stage;
        if (action.direction == 2)
            action.limitX = (action.x - dist);
        else
            action.limitX = (action.x + dist);
    }

    /**
     * Clip indices drop by one when lives goes from 2 to 3. Example: skill 0 gives 12 with lives 2
     * and 11 with lives 3. Skill 4 always gives 25. Skill 5 and any unlisted id leave the index at
     * -1, so the hero keeps its current clip but still gets the new actionCode.
     */
    private void setSkillAnim(int skillID, int actionCode) {
        hero.actionCode = actionCode;
        animIndex = -1;
        switch (skillID) {
            case 0: animIndex = 12 - (hero.lives - 2); break;
            case 1: animIndex = 16 - (hero.lives - 2); break;
            case 2: animIndex = 14 - (hero.lives - 2); break;
            case 3: animIndex = 16 - (hero.lives - 2); break;
            case 4: animIndex = 25; break;
            case 5:
                break;
            case 6: animIndex = 20 - (hero.lives - 2); break;
            case 7: animIndex = 18 - (hero.lives - 2); break;
            case -1: animIndex = 16 - (hero.lives - 2); break;
        }
        if (animIndex != -1) {
            hero.player.play(animIndex);
        }
    }

    /**
     * Records kind, stage and facing on the Action, then chooses a clip for the main sprite
     * (animIndex) and one for the second sprite (loadCount). Either stays -1 when the kind and
     * stage have no clip. A non-null loadCount is only valid for sprites built with a second
     * sprite.
     */
    private void updateSpriteAnim(Action skill, int c, int z2, int skillID) {
        skill.kind = skillID;
        skill.stage = c;
        skill.direction = z2;
        animIndex = -1;
        loadCount = -1;
        switch (skill.kind) {
            // At stage 0 the clip depends on facing and on whether limitX is below 1. Example:
            // facing 3 with limitX 0 gives clip 3, and facing 3 with limitX 5 gives clip 4.
            case -2:
                switch (c) {
                    case 0:
                        if (z2 == 2 && skill.limitX < 1) {
                            animIndex = 1;
                            break;
                        } else if (z2 == 2) {
                            animIndex = 2;
                            break;
                        } else if (z2 == 3 && skill.limitX < 1) {
                            animIndex = 3;
                            break;
                        } else if (z2 == 3) {
                            animIndex = 4;
                        }
                        break;
                    case 1:
                        if (z2 == 2) {
                            animIndex = 0;
                            break;
                        } else {
                            animIndex = 5;
                            break;
                        }
                }
                break;

            case -1:
                animIndex = 2;
                break;

            case 0: // drives the level-up sprite rather than the skill's own
                switch (c) {
                    case 0:
                        // Restarts clip 1 of the shared cursorSprite2 from frame 0, so each skill
                        // 0 cast replays it from the start.
                        cursorSprite2.play(1);
                        cursorSprite2.setFrameIndex(0);
                        cursorSprite2.resetFrame();
                        break;
                }
                break;

            case 2:
                switch (c) {
                    case 0:
                        if (z2 == 2) {
                            animIndex = 1;
                            break;
                        }
                        animIndex = 0;
                        break;
                    case 1:
                        if (z2 == 2) {
                            animIndex = 3;
                            break;
                        }
                        animIndex = 2;
                        break;
                }
                break;

            case 3:
                animIndex = 2;
                break;

            case 4:
                animIndex = 0;
                loadCount = 1;
                break;

            case 5:
                switch (c) {
                    case 0:
                        animIndex = 0;
                        break;
                    case 1:
                        animIndex = 1;
                        break;
                    case 2:
                        animIndex = 2;
                        break;
                }
                break;

            case 6: // two tracks: sprite and secondSprite
                switch (c) {
                    case 0:
                        animIndex = 7;
                        loadCount = (z2 == 2) ? 0 : 1;
                        // Returns early because both tracks play once here instead of looping, and
                        // the shared play calls at the end would otherwise replace them.
                        skill.sprite.playOnce(animIndex);
                        skill.secondSprite.playOnce(loadCount);
                        return;
                    case 2:
                        // skill.direction was set from z2 above, so this reads the facing passed
                        // in.
                        animIndex = (skill.direction == 2) ? 6 : 4;
                        break;
                }
                break;

            // Always sets a second-sprite clip, which is safe for skill 7 because createSkill
            // always gives it a second sprite.
            case 7:
                if (z2 == 2) {
                    animIndex = 1;
                    loadCount = 3;
                } else {
                    animIndex = 0;
                    loadCount = 2;
                }
                break;
        }
        // The main sprite plays only when a case chose a clip, so unknown kinds or stages leave it
        // unchanged.
        if (animIndex != -1) {
            skill.sprite.play(animIndex);
        }
        if (loadCount != -1) {
            skill.secondSprite.play(loadCount);
        }
    }

    /**
     * Always sends command 3 for the hero first. Then, only while delayTicks is positive,
     * dialogResult 0 sets dialogTimer2 to 1 and dialogResult 1 sets it to 2.
     */
    private void dispatchAndTick() {
        dispatchCommand(3, hero);
        {
            {
                if (delayTicks > 0) {
                    switch (dialogResult) {
                        case 0: {
                            dialogTimer2 = 1;
                            return;
                        }
                        case 1: {
                            dialogTimer2 = 2;
                            break;
                        }
                    }
                }
            }
        }
    }

    private void clearCachesPeriodically() {
        // Runs once every STAMINA_MAX frames; on all other frames nothing is released.
        if (frameCount % STAMINA_MAX == 0L) {
            if (screenChanged > 0) {
                auraImage = null;
            }
            // Stays true only if no entry in monsters and none in enemies has a non-null enemy.
            // The background is unloaded and nulled only in that case.
            boolean flag = true;
            for (int i = 0; i < monsters.count(); ++i) {
                GameState monster;
                if ((monster = (GameState) monsters.getItem(i)).enemy != null) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                for (int i = 0; i < enemies.count(); ++i) {
                    GameSettings projectile;
                    if ((projectile = (GameSettings) enemies.getItem(i)).enemy != null) {
                        flag = false;
                        break;
                    }
                }
                if (flag && background != null) {
                    background.unload();
                    background = null;
                }
            }
            // Unlike the background, this image is dropped on every period, whatever the lists
            // hold.
            if (dialogRect != null) {
                dialogRect = null;
            }
        }
    }
}
