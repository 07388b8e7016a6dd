/*
 * Advances the battle's active moves once per frame and then lands their hits. Two paired actors,
 * currentAction and actorB, step through shared phases in updatePhase. Every Action in actionQueue
 * is advanced according to its kind, and finished actions are removed in place. A second pass
 * turns each action's current animation frame into a hit box in the static fields cameraY3,
 * hitTop, counter and hitHeight, and enemies that overlap it take damage. The movement helpers
 * treat direction 2 as decreasing x and direction 3 as increasing x, and report when an action
 * passes its limit, the map edge or a blocked tile.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private boolean ready;
    protected static boolean initialized = false;

    protected static GameState hero;
    protected Camera viewport;
    protected ActorController battle;

    private ParticleEffect effectRenderer;
    /**
     * Read as frameCount % 4, so sparks are emitted on every fourth frame.
     */
    protected static long frameCount;

    protected ObjectList enemies        = new ObjectList();
    protected ObjectList effects        = new ObjectList();
    protected ObjectList drops          = new ObjectList();
    private TileMap2 panelA;
    private TileMap2 buttonRight;
    private TileMap2 panelC;
    protected TileMap2 cursorSprite;
    private TileMap2 panelD;
    private Image bgImage2;
    private Image uiImage;
    private Image background2;
    protected int cameraX;
    protected DialogBox arena;
    private int lastSlot;
    /**
     * Paired actors driven together by updatePhase. While currentAction is non-null, its phase
     * decides what both of them do. Each one is set to null once it has finished.
     */
    private Action currentAction; private Action actorB;
    private AnimPlayer cursorSprite2;
    /**
     * Stays at -1 while no push is running. During a kind 7 push it accumulates that action's
     * accel each tick, and setting it back to -1 ends the push.
     */
    protected static int currentState= -1;
    /**
     * Counts the push ticks on which the wall probes allowed no movement. Once it passes 10, the
     * push is stopped. It is not reset when a shift does happen.
     */
    private static int nextState;
    /**
     * lostTicks counts the phase 1 ticks of a kind 4 action, and jumpHeight is the count that must
     * be exceeded before resetBattle runs. A kind -1 action calls closeMenu(4) only while
     * lostTicks is still 0.
     */
    private int lostTicks; private int jumpHeight= 20;
    protected int cooldown;
    protected ObjectList actionQueue    = new ObjectList();

    protected static int screenWidth;
    protected static int clipHeight;

    /**
     * cameraY3, hitTop, counter and hitHeight together form the current hit box. cameraY3 and
     * hitTop are positions built from frame values 2 and 3. counter and hitHeight are copied
     * straight from frame values 4 and 5. They are rewritten just before hitsObstacle is consulted
     * for each enemy.
     */
    protected static int cameraY3;
    protected static int hitTop; 
    protected static int counter; 
    protected static int hitHeight;

    protected int selectedIndex = -1;
    /**
     * Set whenever any action or paired actor overlaps an enemy. Nothing in this code clears it.
     */
    protected boolean attackDone;
    /**
     * Per-skill levels, using the same index as computeStat and getLimit. Some computed values
     * also add in the raw levels of other indices.
     */
    protected byte[] skillLevels    =new byte[12];

    /**
     * Holds computeStat's result for each index, filled by recalcStats.
     */
    private int[] animDelays   = new int[12];

    protected int comboCount;
    private int bounceCount;
    /**
     * Becomes true when a push actually moves the hero while bounceCount is non-zero.
     */
    private boolean attacking;
    protected static final int MSG_DURATION;
    protected static final int RECOVER_DELAY;
    protected static final int STATE_OVER;
    protected static final int STAMINA_MAX;
    protected static final int STATE_HELP;
    private static int resultCode;
    private static int recordId;
    protected static final int HIT_SHAKE;

    /**
     * Runs once per tick. It first steps the paired actors, then advances each queued action by
     * kind, then runs a separate hit pass over the queue. Hit testing happens after every action
     * has moved, so boxes reflect this tick's positions.
     */
    private void updateActors() {
        if (this.currentAction != null) {
            this.updatePhase(this.currentAction);
        } else if (this.actorB != null) {
            this.updatePhase(this.actorB);
        }
        // The count is read again on every pass because kind 1 appends sparks during the loop. The
        // new sparks are then advanced in this same tick.
        for (int itemIndex= 0; itemIndex < this.actionQueue.count(); ++itemIndex) {
            Action action = (Action)this.actionQueue.getItem(itemIndex);
            switch (action.kind) {
            // Spark. In phase 0 it flies along an accelerating arc for its counter's worth of
            // ticks. It then switches to phase 1 and is removed when that animation nears its end.
            case -2:
                boolean removeAction = false;
                switch (action.phase) {
                case 0:
                    --action.counter;
                    // A spark starts with a counter of 8. It moves while the counter is 7 down to
                    // 0, which is eight moves, and switches phase on the ninth tick when the
                    // counter reaches -1.
                    if (action.counter == -1) {
                        this.updateSpriteAnim(action, 1, action.direction, action.kind);
                        this.arena.setSpeed(0);
                    }
                    else {
                        // Horizontal and vertical speeds both grow by accel after each move. With
                        // speeds 2 and 4 and accel 3, the steps are 2, 5, 8 … in x and 4, 7, 10 …
                        // in y.
                        if (action.direction == 2) {
                            action.posX -= action.speedX;
                        }
                        else {
                            action.posX += action.speedX;
                        }
                        action.speedX += action.accel;
                        action.posY += action.speedY;
                        action.speedY += action.accel;
                    }
                    break;
                case 1:
                    if (action.anim.isNearEnd()) {
                        this.closeMenu(1);
                        removeAction = true;
                        break;
                    }
                    break;
                }
                if (removeAction) {
                    // The current index is passed, then decremented. The loop's ++ therefore
                    // revisits the same slot, which now holds the item that followed the removed
                    // one.
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            case -1:
                if (action.anim.isNearEnd()) {
                    if (this.lostTicks == 0) {
                        this.closeMenu(4);
                    }
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            // Emitter. Every fourth frame it spends one of its counter charges to spawn a spark,
            // and it is removed when the counter reaches 0. A counter of 0 on entry spawns nothing
            // and is never removed here.
            case 1:
                boolean removeAction2 = false;
                Action spark = new Action();
                spark.kind = -2;
                // Spawn a spark every fourth frame while charges remain
                if (frameCount % 4L == 0L && action.counter != 0) {
                    spark.posX = action.posX;
                    spark.posY = action.posY;
                    spark.direction = action.direction;
                    spark.power = action.power;
                    spark.limit = action.limit;
                    spark.anim = GameUtils.clearObjects(action.anim.getSequences());
                    this.updateSpriteAnim(spark, 0, spark.direction, -2);
                    final int minOffsetX = 20;
                    final int maxOffsetX = 100;
                    final int minOffsetY = -40;
                    final int maxOffsetY = 40;
                    // The spark's landing point lies 20 to 100 px ahead in the facing direction
                    // and up to 40 px above or below the emitter. Directions other than 2 and 3
                    // land on the emitter itself.
                    int offsetX = GameUtils.randomRange(minOffsetX, maxOffsetX);
                    int offsetY = GameUtils.randomRange(minOffsetY, maxOffsetY);
                    switch (spark.direction) {
                    case 2: {
                        spark.posX -= offsetX;
                        spark.posY += offsetY;
                        break;
                    }
                    case 3: {
                        spark.posX += offsetX;
                        spark.posY += offsetY;
                        break;
                    }
                    }
                    spark.speedX = 2;
                    spark.speedY = 4;
                    spark.accel = 3;
                    // These are local copies, so spark.speedX and speedY keep their starting
                    // values of 2 and 4 for the forward flight.
                    int stepX = spark.speedX;
                    int stepY = spark.speedY;
                    // Rewind the spark along its arc so it flies into its spawn point
                    for (int step = 0; step < 8; ++step) {
                        if (spark.direction == 2) {
                            // The eight reversed steps add up to 2+5+8+11+14+17+20+23 = 100 px
                            // horizontally and 4+7+…+25 = 116 px upward. Phase 0 then replays the
                            // same steps forward, so the spark ends exactly on its landing point.
                            spark.posX += stepX;
                        }
                        else {
                            spark.posX -= stepX;
                        }
                        stepX += spark.accel;
                        spark.posY -= stepY;
                        stepY += spark.accel;
                    }
                    // Matches the eight rewind steps, so the spark reaches its landing point just
                    // as phase 0 ends.
                    spark.counter = 8;
                    this.actionQueue.add(spark);
                    --action.counter;
                    if (action.counter == 0) {
                        removeAction2 = true;
                    }
                }
                if (removeAction2) {
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            // Bouncing projectile. It waits for the hero's sprite to reach its last frame, then
            // travels with wall checks probing 20 px above its position. On reaching an edge it
            // reverses while counter is non-zero, and reverseActor spends one count per bounce. At
            // 0 it is removed.
            case 2:
                boolean removeAction3 = false;
                switch (action.phase) {
                case 0:
                    if (hero.sprite.isOnLastFrame()) {
                        this.updateSpriteAnim(action, 1, action.direction, action.kind);
                        break;
                    }
                    break;
                case 1:
                    // The hero is sent command 0 as its sprite nears its end. This repeats on
                    // every tick that the condition holds while the projectile is in flight.
                    if (hero.sprite.isNearEnd()) {
                        this.dispatchCommand(0, hero);
                    }
                    switch (action.direction) {
                    case 2: {
                        if (moveAndCheckEdge(action, -20, true)) {
                            if (action.counter == 0) {
                                removeAction3 = true;
                                break;
                            }
                            this.reverseActor(action);
                        }
                        break;
                    }
                    case 3: {
                        if (moveAndCheckEdge(action, -20, true)) {
                            if (action.counter == 0) {
                                removeAction3 = true;
                                break;
                            }
                            this.reverseActor(action);
                            break;
                        }
                        break;
                    }
                    }
                    break;
                }
                if (removeAction3) {
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            // Travelling strike. It waits for the hero's sprite to near its end, then advances one
            // speedX step each time its own animation nears its end. It shakes the camera on each
            // step until it passes its limit.
            case 3:
                boolean removeAction4 = false;
                switch (action.phase) {
                case 0:
                    if (hero.sprite.isNearEnd()) {
                        action.phase = 1;
                        // Skipped when shakeTicks is -1, so that value is left untouched here.
                        if (this.viewport.shakeTicks != -1) {
                            this.viewport.setShakeTicks(HIT_SHAKE);
                        }
                        break;
                    }
                    break;
                case 1:
                    if (action.anim.isNearEnd()) {
                        if (isPastLimit(action, true)) {
                            this.closeMenu(3);
                            removeAction4 = true;
                            break;
                        }
                        if (this.viewport.shakeTicks != -1) {
                            this.viewport.setShakeTicks(HIT_SHAKE);
                            break;
                        }
                        break;
                    }
                    break;
                }
                if (removeAction4) {
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            // Only phase 1 does anything. Each tick calls createSkill with the action's counter.
            // With jumpHeight 20, arena speed is forced to 0 while lostTicks is 1 to 17, ticks 18
            // to 20 leave it alone, and tick 21 resets the battle and removes the action.
            case 4:
                boolean removeAction5 = false;
                switch (action.phase) {
                case 1:
                    this.createSkill(-1, action.counter);
                    ++this.lostTicks;
                    if (this.lostTicks > this.jumpHeight) {
                        this.resetBattle();
                        removeAction5 = true;
                        break;
                    }
                    if (this.lostTicks < this.jumpHeight - 2) {
                        this.arena.setSpeed(0);
                        break;
                    }
                    break;
                }
                if (removeAction5) {
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            // Timed hold that uses the shared cooldown field. Phase 1 counts cooldown down until
            // it drops below MSG_DURATION, then phase 2 keeps counting down and removes the action
            // when cooldown reaches exactly 0.
            case 5:
                boolean removeAction6 = false;
                switch (action.phase) {
                case 0:
                    if (action.anim.isNearEnd()) {
                        this.updateSpriteAnim(action, 1, action.direction, action.kind);
                        break;
                    }
                    break;
                case 1:
                    if (this.cooldown < MSG_DURATION) {
                        this.updateSpriteAnim(action, 2, action.direction, action.kind);
                        break;
                    }
                    --this.cooldown;
                    break;
                case 2:
                    if (this.cooldown == 0) {
                        removeAction6 = true;
                        break;
                    }
                    --this.cooldown;
                    break;
                }
                if (removeAction6) {
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            // Sweep tied to the hero. Phase changes are keyed to sparkAnim frames 20 and 28. At
            // frame 28 the action jumps to 60 px beside and 20 px above the hero's start point,
            // and counter 1 marks that the hero has not yet been sent command 0.
            case 6:
                boolean removeAction7 = false;
                switch (action.phase) {
                case 0:
                    if (action.sparkAnim.getFrameIndex() == 20) {
                        this.updateSpriteAnim(action, 1, action.direction, action.kind);
                        this.arena.setSpeed(1);
                    }
                    break;
                case 1:
                    if (action.sparkAnim.getFrameIndex() == 28) {
                        this.updateSpriteAnim(action, 2, action.direction, action.kind);
                        switch (action.direction) {
                        case 2: {
                            action.posX = hero.startX - 60;
                            action.posY = hero.startY - 20;
                            action.offsetX += 8;
                            action.offsetY += 7;
                            break;
                        }
                        case 3: {
                            action.posX = hero.startX + 60;
                            action.posY = hero.startY - 20;
                            action.offsetX -= 2;
                            action.offsetY += 5;
                            break;
                        }
                        }
                        this.setSpriteTiming(action, 3, 100);
                        action.counter = 1;
                    }
                    break;
                case 2:
                    // The hero is sent command 0 once, when the animation ends while the hero is
                    // in state 9 on sequence 19 or 20. The counter drop to 0 stops the edge branch
                    // below from sending it a second time.
                    if (action.counter == 1 && action.sparkAnim.isNearEnd() && hero.state == 9
                            && (hero.sprite.getSeqId() == 19 || hero.sprite.getSeqId() == 20)) {
                        this.dispatchCommand(0, hero);
                        --action.counter;
                    }
                    // There are no wall checks here, so only the limit and the map bounds end the
                    // sweep.
                    if (moveAndCheckEdge(action, 0, false)) {
                        if (action.counter == 1 && (hero.sprite.getSeqId() == 19 || hero.sprite.getSeqId() == 20)) {
                            this.dispatchCommand(0, hero);
                        }
                        removeAction7 = true;
                        break;
                    }
                    break;
                }
                if (removeAction7) {
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            // Push. While a push is active and the action has not passed its limit, the hero is
            // pushed sideways. Otherwise the level state is reset and the action removed.
            case 7:
                boolean mapCollision = false;
                if (currentState != -1 && !isPastLimit(action, false)) {
                    // Push the hero sideways until a wall stops it
                    final int footY = hero.startY + 2;
                    currentState += action.accel;
                    int shift = 0;
                    switch (action.direction) {
                    case 2: {
                        final int targetWallDistance = GameUtils.getTargetWallDistance(hero.startX - 6, footY - 10);
                        final int targetWallDistance2 = GameUtils.getTargetWallDistance(hero.startX - 6, footY);
                        shift = -Math.min(targetWallDistance, targetWallDistance2);
                        break;
                    }
                    case 3: {
                        final int targetWallDistance3 = GameUtils.getTargetWallDistance(hero.startX + 6, footY - 10);
                        final int targetWallDistance4 = GameUtils.getTargetWallDistance(hero.startX + 6, footY);
                        shift = Math.min(targetWallDistance3, targetWallDistance4);
                        break;
                    }
                    }
                    if (shift == 0) {
                        if (++nextState > 10) {
                            currentState = -1;
                        }
                    }
                    else {
                        if (this.bounceCount != 0) {
                            this.attacking = true;
                        }
                    }
                    // The hero, the action's position and its offsetX all move by the same shift,
                    // so the push effect stays attached to the hero. The camera is then clamped to
                    // the new hero position.
                    hero.startX += shift;
                    action.posX += shift;
                    action.offsetX += shift;
                    GameUtils.clampCamera(GameCanvas.hero);
                }
                else {
                    this.resetLevel();
                    mapCollision = true;
                }
                if (mapCollision) {
                    this.removeAction(action, itemIndex--);
                    break;
                }
                break;
            }
        }
        // Hit pass. For each queued action, the box fields are rebuilt and the enemies are
        // scanned. Only enemies whose hitState is 0 can be struck.
        if (this.actionQueue.count() != 0) {
            GameCanvas.cameraY3 = 0;
            GameCanvas.cameraY3 = 0;
            GameCanvas.counter = 0;
            GameCanvas.hitHeight = 0;
            for (int i = 0; i < this.actionQueue.count(); ++i) {
                Action hitAction = (Action)this.actionQueue.getItem(i);
                switch (hitAction.kind) {
                case -2:
                case -1:
                case 2:
                case 3:
                case 6:
                    // A frame id of 0 means the current frame carries no hit box, so the action
                    // deals no damage this tick.
                    if (hitAction.anim.getFrameId() != 0) {
                        GameCanvas.cameraY3 = hitAction.posX + hitAction.anim.getFrameValue(0, (byte)2);
                        GameCanvas.hitTop = hitAction.posY + hitAction.anim.getFrameValue(0, (byte)3);
                        GameCanvas.counter = hitAction.anim.getFrameValue(0, (byte)4);
                        GameCanvas.hitHeight = hitAction.anim.getFrameValue(0, (byte)5);
                        for (int j = 0; j < this.enemies.count(); ++j) {
                            final GameSettings enemy = (GameSettings)this.enemies.getItem(j);
                            if (enemy.hitState == 0 && ActorController.hitsObstacle(enemy)) {
                                this.attackDone = true;
                                switch (hitAction.kind) {
                                case -2: {
                                    // Only sparks whose limit is positive get the status roll,
                                    // which fires when randomRange(0, 100) returns 10 or less. The
                                    // status is applied before the damage.
                                    if (hitAction.limit > 0 && GameUtils.randomRange(0, 100) <= 10) {
                                        this.applyItemEffect(enemy, (byte)3, RECOVER_DELAY);
                                    }
                                    this.battle.tryAttack(enemy, this.effectiveStat(enemy, hitAction.power, false), 2, hitAction.direction, HIT_SHAKE, true, true);
                                    break;
                                }
                                case 3: {
                                    // A travelling strike deals no damage until its hero-wait
                                    // phase is over.
                                    if (hitAction.phase == 0) {
                                        break;
                                    }
                                    this.battle.tryAttack(enemy, this.effectiveStat(enemy, hitAction.power, false), 20, hitAction.direction, HIT_SHAKE, true, true);
                                    break;
                                }
                                case -1:
                                case 2: {
                                    this.battle.tryAttack(enemy, this.effectiveStat(enemy, hitAction.power, false), 10, hitAction.direction, HIT_SHAKE, true, true);
                                    break;
                                }
                                case 6: {
                                    this.battle.tryAttack(enemy, this.effectiveStat(enemy, hitAction.power, true), 6, hitAction.direction, HIT_SHAKE, true, true);
                                    break;
                                }
                                }
                            }
                        }
                        break;
                    }
                    break;
                // A push does not use the frame box. It tests battle.isCollidingWith instead,
                // applies status 3 with the action's counter, and hits with a shake of 0.
                case 7:
                    for (int j = 0; j < this.enemies.count(); ++j) {
                        final GameSettings enemy2 = (GameSettings)this.enemies.getItem(j);
                        if (enemy2.hitState == 0 && this.battle.isCollidingWith(enemy2, 0)) {
                            this.attackDone = true;
                            this.applyItemEffect(enemy2, (byte)3, hitAction.counter);
                            this.battle.tryAttack(enemy2, this.effectiveStat(enemy2, hitAction.power, true), 10, hitAction.direction, 0, true, true);
                        }
                    }
                    break;
                }
            }
        }
    }

    
    /**
     * Returns true exactly when hero.state is 11. The argument plays no part in the result.
     */
    private static boolean isStageEleven(final int kind) {
        if (hero.state == 11) {
            return true;
        }
        return false;
    }
    
    /**
     * Shared state machine for the paired actors. Phase 0 waits for cursorSprite2 to near its end.
     * Phase 1 holds for seven ticks using lastSlot. Phase 2 hit-tests both actors with a box
     * placed beside the hero. Phase 3 moves each actor and hit-tests it at its own position.
     */
    private void updatePhase(final Action action) {
        switch (action.phase) {
        case 0:
            if (this.cursorSprite2.isNearEnd()) {
                // Both actors are set even when one is null, because setActorState ignores null.
                setActorState(this.currentAction, 1);
                setActorState(this.actorB, 1);
                this.lastSlot = 0;
                return;
            }
            break;
        case 1:
            if (this.lastSlot == 7) {
                this.lastSlot = 7;
            }
            else {
                ++this.lastSlot;
            }
            // lastSlot starts at 0 on entering phase 1 and rises by one per tick. It reaches 7 on
            // the seventh tick, when both actors move to phase 2 and the hero is sent command 0.
            if (this.lastSlot == 7) {
                setActorState(this.currentAction, 2);
                setActorState(this.actorB, 2);
                this.dispatchCommand(0, hero);
                return;
            }
            break;
        case 2:
            // currentAction is tested 17 px to the hero's left (side -1) and actorB 17 px to the
            // right (side 1). Each is cleared as soon as it lands a hit.
            if (this.checkHit(this.currentAction, -1, true)) {
                this.currentAction = null;
            }
            if (this.checkHit(this.actorB, 1, true)) {
                this.actorB = null;
                return;
            }
            break;
        case 3:
            // An actor ends when it hits something, or when moveAndCheckEdge reports an edge with
            // its wall probe 5 px above posY. The null checks guard against an actor already
            // cleared in an earlier tick.
            if (this.currentAction != null && (this.checkHit(this.currentAction, -1, false) || moveAndCheckEdge(this.currentAction, -5, true))) {
                this.currentAction = null;
            }
            if (this.actorB != null && (this.checkHit(this.actorB, 1, false) || moveAndCheckEdge(this.actorB, -5, true))) {
                this.actorB = null;
            }
            this.closeMenu(0);
            break;
        }
    }
    
    private static void setActorState(final Action action, final int phase) {
        if (action != null) {
            action.phase = phase;
        }
    }
    
    /**
     * Builds the hit box and strikes the first enemy that hitsObstacle reports. It returns true
     * right after that one hit, so at most one enemy is struck per call. Unlike the queue's hit
     * pass, it does not check hitState. A null actor, or a frame id of 0, returns false.
     */
    private boolean checkHit(final Action action, final int side, final boolean fromHero) {
        if (action != null && action.anim.getFrameId() != 0) {
            if (fromHero) {
                // fromHero anchors the box horizontally at the hero's startX shifted by side × 17
                // px. Otherwise it is anchored at the action's own position.
                GameCanvas.cameraY3 = hero.startX + side * 17 + action.anim.getFrameValue(0, (byte)2);
                GameCanvas.hitTop = hero.startY + action.anim.getFrameValue(0, (byte)3);
            }
            else {
                GameCanvas.cameraY3 = action.posX + action.anim.getFrameValue(0, (byte)2);
                GameCanvas.hitTop = action.posY + action.anim.getFrameValue(0, (byte)3);
            }
            GameCanvas.counter = action.anim.getFrameValue(0, (byte)4);
            GameCanvas.hitHeight = action.anim.getFrameValue(0, (byte)5);
            for (int i = 0; i < this.enemies.count(); ++i) {
                final GameSettings enemy = (GameSettings)this.enemies.getItem(i);
                if (ActorController.hitsObstacle(enemy)) {
                    this.attackDone = true;
                    this.battle.tryAttack(enemy, this.effectiveStat(enemy, action.power, false), 10, action.direction, 1, false, true);
                    // A positive counter enables a status roll that fires when randomRange(0, 100)
                    // is 10 or less.
                    if (action.counter > 0 && GameUtils.randomRange(0, 100) <= 10) {
                        this.applyStatusEffect(enemy, (byte)1);
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Turns an action around after it hits an edge. Direction 2 becomes 3, and any other value
     * becomes 2. The limit is restored from origin, one bounce count is spent, and speedX restarts
     * at 3. The three pause ticks delay the next edge test so the action can move clear of the
     * wall it just hit.
     */
    private static void reverseActor(final Action action) {
        action.direction = ((action.direction == 2) ? 3 : 2);
        action.limit = action.origin;
        --action.counter;
        action.pauseTicks = 3;
        action.speedX = 3;
    }
    
    /**
     * Moves the action one speedX step in its facing direction, then tests the new position. It
     * returns true when the position is beyond limit or the map bounds, or, with checkWalls, when
     * the tile is blocked. A null action returns true, so callers treat it as finished. For
     * example, direction 2 with posX 100, speedX 3, accel 1 and limit 90 gives 97, then 93, then
     * 88, and returns true on the third call.
     */
    private static boolean moveAndCheckEdge(final Action action, final int yOffset, final boolean checkWalls) {
        if (action != null) {
            switch (action.direction) {
            case 2: {
                action.posX -= action.speedX;
                if (checkWalls) {
                    // While pause ticks remain, the move has already been applied but the edge
                    // test and the speed increase are both skipped.
                    if (action.pauseTicks > 0) {
                        --action.pauseTicks;
                        return false;
                    }
                    // posX is passed to pixelToTileY and posY + yOffset to pixelToTileX.
                    if (action.posX < action.limit || action.posX < 0 || GameUtils.isBlocked(GameUtils.pixelToTileY(action.posX), GameUtils.pixelToTileX(action.posY + yOffset))) {
                        return true;
                    }
                    break;
                }
                else if (action.posX < action.limit || action.posX < 0) {
                    return true;
                }
                break;
            }
            case 3: {
                action.posX += action.speedX;
                if (checkWalls) {
                    if (action.pauseTicks > 0) {
                        --action.pauseTicks;
                        return false;
                    }
                    if (action.posX > action.limit || action.posX > Camera.mapPixelWidth || GameUtils.isBlocked(GameUtils.pixelToTileY(action.posX), GameUtils.pixelToTileX(action.posY + yOffset))) {
                        return true;
                    }
                    break;
                }
                else if (action.posX > action.limit || action.posX > Camera.mapPixelWidth) {
                    return true;
                }
                break;
            }
            }
            // Acceleration is applied only after a move that did not stop the action.
            action.speedX += action.accel;
            return false;
        }
        return true;
    }
    
    /**
     * Reports whether the action is strictly beyond its limit in its facing direction. When move
     * is true, it first takes one speedX step without accelerating. Directions other than 2 and 3
     * never count as past.
     */
    private static boolean isPastLimit(final Action action, final boolean move) {
        switch (action.direction) {
        case 2: {
            if (move) {
                action.posX -= action.speedX;
            }
            if (action.posX < action.limit) {
                return true;
            }
            break;
        }
        case 3: {
            if (move) {
                action.posX += action.speedX;
            }
            if (action.posX > action.limit) {
                return true;
            }
            break;
        }
        }
        return false;
    }
    
    /**
     * Damage after the enemy's defence from calcAttackValue, with a floor of 1. For example, power
     * 30 against a value of 45 yields 1, so every hit deals at least one point.
     */
    private int effectiveStat(final GameSettings enemy, final int power, final boolean special) {
        int result;
        if ((result = power - this.calcAttackValue(enemy, special)) < 1) {
            result = 1;
        }
        return result;
    }
    
    /**
     * Does nothing when there is no hero. Otherwise it sends the hero command 0, clamps the camera
     * and clears both push counters, so a later kind 7 action starts inactive.
     */
    protected final void resetLevel() {
        if (GameCanvas.hero != null) {
            this.dispatchCommand(0, GameCanvas.hero);
            this.viewport.clampCameraX();
            GameCanvas.nextState = 0;
            GameCanvas.currentState = -1;
        }
    }
    
    /**
     * Fills animDelays from computeStat for every index. Each value depends only on skillLevels,
     * so the order of the loop does not matter.
     */
    protected final void recalcStats() {
        for (int i = 0; i < this.animDelays.length; ++i) {
            this.animDelays[i] = this.computeStat(i, this.skillLevels[i]);
        }
    }
    
    /**
     * Converts a skill level into that skill's value, with level 0 treated as 1. Most indices add
     * 5 per level up to level 10 and use a different rate past it. For index 0, level 10 gives 95
     * and level 11 gives 145. Some indices also add the raw levels of earlier skills. Indices not
     * listed return 0.
     */
    protected final int computeStat(final int statIndex, int level) {
        if (level == 0) {
            level = 1;
        }
        int value = 0;
        switch (statIndex) {
        case 0: {
            if (level <= 10) {
                value = 50 + (level - 1) * 5;
                break;
            }
            value = 50 + (90 + (level - 10) * 5);
            break;
        }
        case 1: {
            int base;
            if (level <= 10) {
                base = 60 + (level - 1) * 5;
            }
            else {
                base = 60 + (90 + (level - 10) * 5);
            }
            value = base + this.skillLevels[0];
            break;
        }
        case 2: {
            int base;
            if (level <= 10) {
                base = 130 + (level - 1) * 5;
            }
            else {
                base = 130 + (90 + (level - 10) * 5);
            }
            value = base + (this.skillLevels[0] + this.skillLevels[1]);
            break;
        }
        case 3: {
            int base;
            if (level <= 10) {
                base = 150 + (level - 1) * 5;
            }
            else {
                // Here the level 10 to 11 step stays smooth: level 10 gives 195 and level 11 gives
                // 200.
                base = 150 + (45 + (level - 10) * 5);
            }
            value = base + (this.skillLevels[0] + this.skillLevels[1] + this.skillLevels[2]);
            break;
        }
        case 4: {
            int base;
            if (level <= 10) {
                base = 120 + (level - 1) * 5;
            }
            else {
                // Past level 10 this rises by 10 per level: level 10 gives 165, level 11 gives 175
                // and level 12 gives 185.
                base = 120 + (45 + (level - 10) * 10);
            }
            value = base + (this.skillLevels[0] + this.skillLevels[1] + this.skillLevels[2] + this.skillLevels[3]);
            break;
        }
        case 5: {
            value = level + 1;
            break;
        }
        case 9: {
            value = level * 10;
            break;
        }
        case 6: {
            int base;
            if (level <= 10) {
                base = 155 + (level - 1) * 5;
            }
            else {
                base = 155 + (45 + (level - 10) * 10);
            }
            value = base + this.skillLevels[11];
            break;
        }
        case 7: {
            int base;
            if (level <= 10) {
                base = 205 + (level - 1) * 5;
            }
            else {
                base = 205 + (45 + (level - 10) * 10);
            }
            value = base + (this.skillLevels[11] + this.skillLevels[6]);
            break;
        }
        case 11: {
            if (level <= 10) {
                // Subtraction binds before the shift, so this is (level - 1) × 2. Level 10 gives
                // 138, and past level 10 each level adds 4, so level 11 gives 142.
                value = 120 + (level - 1 << 1);
                break;
            }
            value = 120 + (18 + (level - 10 << 2));
            break;
        }
        }
        return value;
    }
    
    /**
     * Lowers the level by one with a floor of 0, so levels 0 and 1 give the same base value. For
     * index 5 at level 4, this returns 100 + 3 × 2 = 106. Index 7 is always 50, and indices not
     * listed return -1.
     */
    protected static int getTableValue(final int index, int level) {
        if (--level < 0) {
            level = 0;
        }
        switch (index) {
        case 0: {
            return level + 30;
        }
        case 1: {
            return level + 40;
        }
        case 3: {
            return level + 60;
        }
        case 2: {
            return level + 50;
        }
        case 5: {
            return 100 + (level << 1);
        }
        case 4: {
            return level + 80;
        }
        case 6: {
            return level + 40;
        }
        case 7: {
            return 50;
        }
        default: {
            return -1;
        }
        }
    }
    
    /**
     * Maps a skill index to its ceiling. Index 5 grows with its own level: at level 3 it is
     * STATE_HELP plus twice MSG_DURATION. Indices not listed give 0.
     */
    private int getLimit(final int index) {
        switch (index) {
        case 0: {
            return STATE_OVER;
        }
        case 1: {
            return STAMINA_MAX;
        }
        case 2:
        case 6: {
            return STATE_HELP;
        }
        case 3:
        case 7: {
            return GameCanvas.resultCode;
        }
        case 4: {
            return GameCanvas.recordId;
        }
        case 5: {
            return STATE_HELP + (this.skillLevels[5] - 1) * MSG_DURATION;
        }
        default: {
            return 0;
        }
        }
    }
}
