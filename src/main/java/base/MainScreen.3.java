/*
 * Runs the game's main loop on a J2ME Canvas. Each frame it works out which keys were newly
 * pressed from the shared key mask, then picks a handler by the integer screen state: gameplay,
 * bag, menus, the title sequence, purchase dialogs or notices. It then repaints and sleeps to hold
 * a fixed frame period. A pending confirm/cancel prompt (helpShown) is served before the state
 * handlers, and state 19 has a reset key that skips everything else for that frame. The many
 * fields are state shared between run and the other methods of the class. The loop stops only when
 * the title menu clears isLoading, and then the MIDlet is destroyed.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run can drive the loop. Drawing is requested through the Canvas
 * repaint and serviceRepaints calls at the end of each frame.
 */
public final class MainScreen extends Canvas implements Runnable {
    /**
     * Set to true in run once the font metrics have been measured, before the application
     * properties are read.
     */
    private boolean ready;  //是否就绪
    protected static boolean initialized = false;
    /**
     * Static player record shared by the gameplay code: ammo picks the input mode, timer gates
     * input, energy and combo drive movement, and startX/startY are the position.
     */
    protected static GameState hero;
    protected Camera viewport;
    protected ActorController battle;
    /**
     * Small monospace font; its height and the width of "-" are measured once at the start of run
     * into boxWidth and dashWidth.
     */
    protected Font font = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    protected Bag bag;
    private ParticleEffect effectRenderer;
    /**
     * Static count of frames, incremented exactly once per loop pass.
     */
    protected static long frameCount;
    protected ObjectList enemies = new ObjectList ();
    protected ObjectList effects = new ObjectList ();
    protected ObjectList drops = new ObjectList ();
    private TileMap2 panelA;
    protected TileMap2 background;
    private TileMap2 buttonRight;
    private TileMap2 panelC;
    protected TileMap2 cursorSprite;
    private TileMap2 panelD;
    protected TileMap2 attackImage;
    protected TileMap2 bgImage;
    private AnimPlayer cursor;
    private Image bgImage2;
    private Image uiImage;
    private Image background2;
    private Image imgOverlay;
    protected Image backBuffer;
    /**
     * Screen state dispatched by the big switch in run; the handled values are 0, 5, 8, 16, 19,
     * 24, 27, 28, 29, 30, 31 and 32, and any other value does nothing in the loop.
     */
    protected int state;
    /**
     * Besides its name, run uses this as the state to go back to when states 30 and 32 are left.
     */
    protected int cameraX;
    /**
     * Return state for the notice screen 31; a stored value of 31 is turned into 0 on exit so the
     * notice cannot return to itself.
     */
    private int savedState;
    protected int boxWidth;
    protected int dashWidth;
    private String addressPrefix;
    /**
     * Parsed from the "crack" application property at start-up; Integer.parseInt throws
     * NumberFormatException if the property is absent or not a decimal integer, ending run before
     * the loop.
     */
    private int crackCode;
    protected DialogBox arena;
    protected BattleMode config;
    protected EventController dialog;
    private RoleMidlet midlet;
    /**
     * Target frame period in milliseconds: a frame that took 25 ms sleeps 70 - 25 = 45 ms, while a
     * frame taking 70 ms or more does not sleep at all.
     */
    protected static long frameDelay = 70;
    private long frameStart = 0;
    private long elapsedTime = 0;
    private boolean isLoading;
    /**
     * When in state 2 at the moment the skill key is pressed, this action gets a skill sprite
     * placed at side -1 instead of the queued skill being cast.
     */
    private Action currentAction;
    /**
     * Same as currentAction but placed at side 1; both may be placed on the same key press.
     */
    private Action actorB;
    /**
     * Ten non-decreasing values running from 0 to 100.
     */
    private static int[] levelScores = new int[] { 0, 17, 34, 50, 64, 76, 86,
            94, 98, 100 };
    //skill to be released
    protected ObjectList animQueue = new ObjectList (5);
    /**
     * Set to RECOVER_DELAY by the first skill key press while animPhase is 0.
     */
    private int animStep;
    /**
     * 0 until the skill key is first pressed, then 1, which stops animStep from being reloaded on
     * later presses.
     */
    private int animPhase;
    protected static int screenWidth;
    protected static int cursorX;
    protected static int cameraX2;
    protected static int keyRight;
    protected static int clipHeight;
    protected static int cameraY3;
    protected static int hitTop;
    protected static int counter;
    protected static int hitHeight;
    protected int frameStep = 1;
    protected int cursorIndex;
    protected int combo;
    protected int effectOffsetY;
    protected int effectStep;
    protected boolean isGameOver;
    private int currentTrack = 1;
    /**
     * Static countdown lowered by one per frame and never below 0.
     */
    private static int keyLock;
    /**
     * Static bitmask of keys currently held, one bit per key. Run copies it into clipX each frame
     * and zeroes it at frame end whenever keyIdle was set.
     */
    private static int keyState;
    /**
     * clipX holds the held-key mask of the previous frame until run overwrites it with this
     * frame's mask; clipY holds only the bits newly set this frame.
     */
    protected static int clipX;
    protected static int clipY;
    /**
     * Any nonzero value at the end of a frame makes run zero keyState; run resets it to 0 every
     * frame.
     */
    private int keyIdle;
    protected int cooldownTicks;
    protected short[] stats;
    /**
     * Compared with fixed prices in run: below 2000 the prompt action 3 opens purchase kind 2, and
     * below 4000 purchase kind 5 switches to kind 2.
     */
    protected int gold;
    /**
     * Zero blocks both the attack key and the skill key in gameplay.
     */
    protected int weaponCount;
    /**
     * When set, the attack happens while key 32 is held (clipX) rather than once per press
     * (clipY).
     */
    protected boolean autoAttack;
    private boolean flagSeen;
    protected short[] enemyTypes;
    protected short[] armor;
    protected static int hasBag;
    protected int hasPartner;
    /**
     * Per-skill level, indexed by the skill number stored in animQueue entries; 12 slots, so a
     * skill index of 12 or more would throw.
     */
    protected byte[] skillLevels = new byte[12];
    /**
     * Also used as the length of the copy buffer for items that isPropId accepts.
     */
    private static byte maxDifficulty = (byte) 9;
    private ObjectList achievementList = new ObjectList ();
    /**
     * Cleared before the alert shown when a picked-up item cannot be used, so the alert is not
     * queued behind older messages.
     */
    private ObjectList messageQueue = new ObjectList ();
    protected int comboCount;
    /**
     * 0x1d is 29: in state 19 arena moves are processed only once comboCount has reached this
     * value.
     */
    protected int eventDelay = 0x1d;
    protected ObjectList buffList2 = new ObjectList ();
    /**
     * Index 5 decides hasBag in movement mode 1: 0 if the level is 0, else 1.
     */
    protected byte[] auraLevels = new byte[6];
    private int bounceCount;
    private boolean attacking;
    protected final static int RECOVER_DELAY;
    /**
     * Each bar's value falls every frame by its colour byte capped at 2, so colour 0 holds the
     * value, 1 drains it by 1 and 2 or more by 2; when the value runs out the colour is reset to
     * 0.
     */
    protected byte bar3Color;
    protected byte bar1Color;
    protected byte bar2Color;
    private int bar3Value;
    private int bar2Value;
    private int bar1Value;
    /**
     * While set, bar 3 drains by 2 per frame whatever its colour; cleared together with bar3Color
     * once bar3Value drops below 1.
     */
    protected boolean dirty2;
    private boolean hasQuest;
    /**
     * One-based save slot chosen on the title screen; phase 7 keeps it within 1..2 and reads
     * slotNames[saveSlot - 1].
     */
    protected int saveSlot = 1;
    /**
     * Both slots start with the same placeholder string; phase 7 refuses to load a slot whose name
     * still equals it.
     */
    protected String[] slotNames = new String[] { "-\u7a7a-", "-\u7a7a-" };
    private int currentMode;
    protected int modeStep;
    /**
     * Sub-state of the title screen (state 28): 1 first prompt, 2 intro animation, 3 main menu, 5
     * and 6 scrolling text pages, 7 save-slot choice, 8 a two-step page that returns to the menu.
     */
    private int phase;
    private int animStep2;
    private Image[] introImages;
    protected LyricView dialog2;
    private int currentPage;
    private boolean busy2;
    /**
     * Counted down by one per frame. While busy2 is set, the state handlers run only as long as
     * this is still above 0.
     */
    private byte busyTimer;
    /**
     * When set, the frame serves a prompt instead of the state handlers: key 262144 and key 524288
     * each run the response chosen by actionState and then clear this flag.
     */
    private boolean helpShown;
    private int actionState;
    private byte actionArg;
    /**
     * Main-menu cursor 0..8; indexes 2 and 3 are always skipped by the navigation code.
     */
    private int pageIndex;
    private int dialogPhase;
    private int purchaseKind;
    protected boolean finalUnlocked;
    private byte difficultyBoost;
    /**
     * Per purchaseKind counter, refilled from initialSends when it is found at 0 as dialog phase 1
     * is cancelled.
     */
    private byte[] keyCodes = new byte[] { (byte) 4, (byte) 2, (byte) 2,
            (byte) 2, (byte) 2 };
    /**
     * Static, so once the key sequence has been entered it stays recognised for the rest of the
     * run, and the sequence is no longer checked.
     */
    private static boolean cheatDone;
    /**
     * Paired with cheatSeqB: at each position either of the two key values advances the sequence.
     */
    private int[] cheatSeqA = new int[] { 4, 4, 2, 2, 16, 8, 16, 8 };
    private int[] cheatSeqB = new int[] { 8192, 8192, 128, 128, 2048, 512,
            2048, 512 };
    private int cheatPos;
    private byte[] initialSends = new byte[] { (byte) 4, (byte) 2, (byte) 2,
            (byte) 2, (byte) 2 };
    /**
     * Per purchaseKind flag set elsewhere; zeroed whenever a purchase dialog is cancelled or moves
     * on to the SMS page.
     */
    private int[] bonusGranted = new int[5];

    /**
     * Main loop: reads the keys, updates the current screen state and
     * repaints at a fixed frame rate until the game is quit.
     */
    public final void run() {

        // Sets up the first screen before any metrics are taken or any frame runs.
        loadLogoState();
        this.boxWidth = this.font.getHeight ();
        this.dashWidth = this.font.stringWidth ("-");
        this.ready = true;
        // getAppProperty returns null when the JAD or manifest does not define the key.
        this.addressPrefix = this.midlet.getAppProperty ("sms_head");
        this.crackCode = Integer.parseInt (this.midlet.getAppProperty ("crack"));
        // Loop flag; only the "exit" entry of the title menu (currentMode 3) clears it.
        this.isLoading = true;
        while (this.isLoading) {
            // Start time of the frame, used after repaint to work out how long to sleep.
            this.frameStart = System.currentTimeMillis ();
            if (keyLock > 0) {
                keyLock--;
            }
            frameCount++;
            // keys newly pressed this frame
            clipY = ~clipX & keyState;
            // Must come after clipY is computed, because clipY needs the previous frame's mask;
            // reversing the two lines would make clipY always 0.
            clipX = keyState;

            // Pressing key 131072 in state 19 resets the battle config, keys, buffs and turn, and
            // skips all other handling for this frame, including the keyIdle reset.
            if (this.state == 19 && clipY == 131072) {
                this.config.reset();
                clearKeys();
                this.buffList2.clear();
                resetTurn();
            } else {
                if (this.busyTimer > 0) {
                    this.busyTimer--;
                }
                // The prompt takes priority over the state handlers; all other keys are ignored
                // while it is shown.
                if (this.helpShown) {
                    if (clipY == 262144) {
                        switch (this.actionState) {
                        case 0:
                            resumeMusic();
                            break;
                        case 1:
                            setMode(3);
                            break;
                        case 2:
                            this.bag.consumeItem((short) 1040);
                            enterDream(0);
                            break;
                        case 3:
                            // Action 3 needs at least 2000 gold; with less, a purchase of kind 2
                            // opens instead of entering dream 1.
                            if (this.gold < 2000) {
                                openPurchase(2, 1);
                                break;
                            }
                            enterDream(1);
                            break;
                        case 4:
                            openPurchase(1, 1);
                            break;
                        }
                        // The page object dialog2 is dropped unless the action was 2, 3 or 4, or
                        // the screen is state 27 in currentMode 3; in those cases the object is
                        // kept.
                        if (this.actionState != 2 && this.actionState != 3
                                && this.actionState != 4
                                && (this.state != 27 || this.currentMode != 3)) {
                            this.dialog2 = null;
                        }
                        this.helpShown = false;
                    } else if (clipY == 524288) {
                        switch (this.actionState) {
                        case 0:
                            pauseMusic();
                            break;
                        case 2:
                            showHelp(3);
                            this.actionArg = 3;
                            break;
                        case 3:
                            resetInput();
                            // Only this one event name gets the special branch: the dialog is
                            // moved, stats[2] is set to 1, and play returns to state 0 with
                            // enemies refreshed. Otherwise an active quest reloads the game, and
                            // without one mode 3 opens.
                            if (this.dialog.eventName.equals("5301.orz")) {
                                this.dialog.setPosition(0x136, 3);
                                this.stats[2] = 1;
                                this.state = 0;
                                dispatchCommand(0, hero);
                                refreshEnemies();
                            } else if (this.hasQuest) {
                                initGame(true);
                                this.flagSeen = true;
                                resetOffsets();
                            } else {
                                setMode(3);
                            }
                            break;
                        }
                        this.helpShown = false;
                        // On this key only actions 2 and 3 keep dialog2.
                        if (this.actionState != 2 && this.actionState != 3) {
                            this.dialog2 = null;
                        }
                    }
                } else if (!this.busy2 || this.busyTimer > 0) {
                    switch (this.state) {
                    case 0:
                        // pick up the item lying under the player
                        int k = 0;
                        // Scans for the first dropped item whose position, stored in its last two
                        // shorts, overlaps the player in a 16 by 16 box. The loop stops at that
                        // item whether or not key 32 was pressed, so at most one item is picked up
                        // per press.
                        while (k < this.achievementList.count()) {
                            short[] item = (short[]) this.achievementList.getItem(k);
                            if (!GameUtils.overlapsPlayer(item[item.length - 2],
                                    item[item.length - 1], 16, 16)) {
                                k++;
                                continue;
                            } else if (clipY == 32) {
                                short[] temp;
                                // The copy buffer is 9 shorts long for items that isPropId accepts
                                // and 26 for others; arraycopy copies item.length - 4 shorts and
                                // throws if the buffer is shorter than that.
                                if (isPropId(item[0])) {
                                    temp = new short[maxDifficulty];
                                } else {
                                    temp = new short[26];
                                }
                                System.arraycopy(item, 0, temp, 0, item.length - 4);
                                // On success the item leaves the ground list, and non-prop items
                                // with a nonzero item[20] have that value appended to the message.
                                // On failure the item stays where it is and an alert replaces the
                                // queued messages.
                                if (this.useItem(item[0], 1, temp)) {
                                    if (!isPropId(item[0]) && item[20] != 0) {
                                        this.addMessage("\u6361\u8d77\uff1a" + loadItemName(item[0])
                                                + item[20], false);

                                    } else {
                                        this.addMessage("\u6361\u8d77\uff1a"
                                                + loadItemName(item[0]), false);

                                    }
                                    this.achievementList.removeAt(k);
                                } else {
                                    this.messageQueue.clear();
                                    this.addAlert("\u80cc\u5305\u5df2\u6ee1\uff01");
                                }
                            }
                            break;
                        }

                        // Targeting, enemy and combat updates run every gameplay frame before any
                        // input is read.
                        chooseTarget();
                        updateEnemies ();
                        updateCombat ();
                        // hero.ammo selects the input mode: 9 reacts only to key 256, 10 and 11
                        // take no input, and every other value takes full input, but only while
                        // hero.timer is 0.
                        switch (hero.ammo) {
                        case 9:
                            if (clipY == 256) {
                                advanceAnimation();
                            }
                            break;
                        case 10:
                        case 11:
                            break;
                        default:
                            if (hero.timer == 0) {
                                // Pressing or holding key 32 drops any dialog selection before the
                                // keys are acted on.
                                if (clipY == 32 || clipX == 32) {
                                    this.dialog.selectionActive = false;
                                    this.dialog.selectedIndex = -1;
                                }
                                // One-shot actions react to newly pressed keys (clipY); the
                                // held-key switch further down handles continuous movement.
                                switch (clipY) {
                                case 32:
                                    if (!this.autoAttack) {
                                        if (this.weaponCount != 0) {
                                            updateStage();
                                        }
                                    }
                                    break;
                                case 64:
                                    if (this.weaponCount != 0) {
                                        if (this.animPhase == 0) {
                                            this.animStep = RECOVER_DELAY;
                                            this.animPhase = 1;
                                        }
                                        boolean skillPlaced = false;
                                        // An action that is waiting in state 2 takes priority: the
                                        // press places its sprite and the queued skill is not
                                        // cast.
                                        if (this.currentAction != null
                                                || this.actorB != null) {
                                            if (this.currentAction != null && this.currentAction.state == 2) {
                                                placeSkillSprite(this.currentAction, -1);
                                                setSkillAnim(-1, 10);
                                                skillPlaced = true;
                                            }
                                            if (this.actorB != null && this.actorB.state == 2) {
                                                placeSkillSprite(this.actorB, 1);
                                                setSkillAnim(-1, 10);
                                                skillPlaced = true;
                                            }
                                        }
                                        if (!skillPlaced && this.animQueue.count() != 0) {
                                            int[] cmd = (int[]) this.animQueue.getItem(0);
                                            switch (cmd[1]) {
                                            case -1:
                                                // Learned skill: it needs cooldown cmd[2] at 0 and
                                                // enough stats[4]. Example: cost 30 with stats[4] at
                                                // 50 casts the skill, leaves 20 and sets the
                                                // cooldown from getLimit; with stats[4] at 20 only
                                                // an alert is shown.
                                                if (cmd[2] == 0) {
                                                    int value = getTableValue(cmd[0], this.skillLevels[cmd[0]]);
                                                    if (this.stats[4] >= value) {
                                                        createSkill(cmd[0], this.skillLevels[cmd[0]]);
                                                        this.stats[4] = (short) (this.stats[4] - value);
                                                        cmd[2] = getLimit(cmd[0]);
                                                        autoUsePotion(false);
                                                    } else {
                                                        addAlert("内力不足！");
                                                    }
                                                } else {
                                                    addAlert("技能冷却中！");
                                                }
                                                break;
                                            default:
                                                // Item skill: cast at level 20, spending bag item
                                                // cmd[0] + 1026 (skill 2 uses item 1028). The count
                                                // in cmd[1] drops by one and the entry leaves the
                                                // queue when it reaches 0.
                                                createSkill(cmd[0], 20);
                                                this.bag.consumeItem((short) (cmd[0] + 1026));
                                                cmd[1]--;
                                                if (cmd[1] == 0) {
                                                    this.animQueue.removeAt(0);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 256:
                                    advanceAnimation();
                                    break;
                                case 4096:
                                    // Each of these arrays is an item record with its id at index
                                    // 0; when the bag cannot apply it, a status message built from
                                    // the whole record is shown instead.
                                    if (this.enemyTypes != null) {
                                        if (!this.bag.applyItem(this.enemyTypes[0])) {
                                            addAlert(getStatusMessage(this.enemyTypes));
                                        }
                                    }
                                    break;
                                case 16384:
                                    if (this.armor != null) {
                                        if (!this.bag.applyItem(this.armor[0])) {
                                            addAlert(getStatusMessage(this.armor));
                                        }
                                    }
                                    break;
                                case 32768:
                                    if (loadMapInfo()) {
                                        setMode(4);
                                    }
                                    break;
                                case 65536:
                                    checkAndToggle();
                                    break;
                                case 262144:
                                    // A running cooldown makes the key state be cleared before the
                                    // shop or menu is entered.
                                    if (this.cooldownTicks != 0) {
                                        clearKeys();
                                    }
                                    this.bag.enterShop();
                                    clearKeys();
                                    break;
                                case 524288:
                                    if (this.cooldownTicks != 0) {
                                        clearKeys();
                                    }
                                    setMode(2);
                                    break;
                                }
                                // The held-key mask must equal a single value exactly, so pressing
                                // two direction keys at once matches no case. Each pair of values
                                // selects one of the four stages 0..3.
                                switch (clipX) {
                                case 2:
                                case 128:
                                    applyStage(0);
                                    break;
                                case 4:
                                case 8192:
                                    applyStage(1);
                                    break;
                                case 8:
                                case 512:
                                    applyStage(2);
                                    break;
                                case 16:
                                case 2048:
                                    applyStage(3);
                                    break;
                                case 32:
                                    if (!this.autoAttack) {
                                    } else if (this.weaponCount != 0) {
                                        updateStage();
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                            break;
                        }

                        // hero.energy is this frame's move distance and hero.combo its direction
                        // (0 up, 1 down, 2 left, 3 right). Two points are probed, 6 px left and
                        // right or 10 px apart vertically, and the hero moves by the smaller wall
                        // distance so neither point goes into a wall. Example: 4 and 2 moves the
                        // hero 2 px.
                        if (hero.energy != 0) {
                            int distance = hero.energy;
                            switch (hero.combo) {
                            case 0:
                                int curLeft = hero.startX - 6;
                                int curTop = hero.startY - 20;
                                int distLeft = GameUtils.getWallDistance(curLeft,
                                        curTop, distance, hero.combo);
                                int curRight = hero.startX + 6;
                                int distRight = GameUtils.getWallDistance(curRight,
                                        curTop, distance, hero.combo);
                                hero.startY += -Math.min(distLeft, distRight);
                                break;
                            case 1:
                                int curTop2 = hero.startY + 2;
                                int distLeft2 = GameUtils.getWallDistance(hero.startX - 6,
                                        curTop2, distance, hero.combo);
                                int distRight2 = GameUtils.getWallDistance(hero.startX + 6,
                                        curTop2, distance, hero.combo);
                                hero.startY += Math.min(distLeft2, distRight2);
                                break;
                            case 2:
                                int curLeft3 = hero.startX - 6;
                                int curTop3 = hero.startY - 10;
                                int distTop3 = GameUtils.getWallDistance(curLeft3,
                                        curTop3, distance, hero.combo);
                                // The second probe is taken at startY itself, 10 px below the
                                // first.
                                curTop3 += 10;
                                int distBottom3 = GameUtils.getWallDistance(curLeft3,
                                        curTop3, distance, hero.combo);
                                hero.startX += -Math.min(distTop3, distBottom3);
                                break;
                            case 3:
                                int curLeft4 = hero.startX + 6;
                                int curTop4 = hero.startY - 10;
                                int distTop4 = GameUtils.getWallDistance(curLeft4,
                                        curTop4, distance, hero.combo);
                                curTop4 += 10;
                                int distBottom4 = GameUtils.getWallDistance(curLeft4,
                                        curTop4, distance, hero.combo);
                                hero.startX += Math.min(distTop4, distBottom4);
                                break;
                            }
                            GameUtils.clampCamera(hero);
                            this.viewport.followPlayerAxis(hero.combo);
                            // Zeroed so that the movement is applied only once.
                            hero.energy = 0;
                        }
                        tickFireDamage (null);
                        tickHealing (null);
                        // In mode 1 the hero is pushed along maxLives by the smaller of two
                        // target-wall distances probed the same way as above. When no key is held,
                        // command 0 is dispatched and the camera snaps back to the player.
                        switch (hero.ammo) {
                        case 1:
                            hasBag = this.auraLevels[5] == 0 ? 0 : 1;
                            int centerY = hero.startY + 2;
                            switch (hero.maxLives) {
                            case 0:
                                int testTop = centerY - 10;
                                int distLeft = GameUtils.getTargetWallDistance(hero.startX - 6, testTop);
                                int distRight = GameUtils.getTargetWallDistance(hero.startX + 6, testTop);
                                hero.startY -= Math.min(distLeft, distRight);
                                break;
                            case 1:
                                int distLeft2 = GameUtils.getTargetWallDistance(hero.startX - 6, centerY);
                                int distRight2 = GameUtils.getTargetWallDistance(hero.startX + 6, centerY);
                                hero.startY += Math.min(distLeft2, distRight2);
                                break;
                            case 2:
                                int distTop3 = GameUtils.getTargetWallDistance(hero.startX - 6, centerY - 10);
                                int distBottom3 = GameUtils.getTargetWallDistance(hero.startX - 6, centerY);
                                hero.startX -= Math.min(distTop3, distBottom3);
                                break;
                            case 3:
                                int distTop4 = GameUtils.getTargetWallDistance(hero.startX + 6, centerY - 10);
                                int distBottom4 = GameUtils.getTargetWallDistance(hero.startX + 6, centerY);
                                hero.startX += Math.min(distTop4, distBottom4);
                                break;
                            }
                            GameUtils.clampCamera(hero);
                            if (clipX == 0) {
                                dispatchCommand(0, hero);
                                this.viewport.followPlayer();
                            }
                            resetMenu(false);
                            if (this.bounceCount != 0) {
                                this.attacking = true;
                            }
                            break;
                        case 3:
                            updateBattle();
                            break;
                        default:

                            break;
                        }

                        // Zones are reset every gameplay frame except in battle mode 3.
                        if (hero.ammo != 3) {
                            resetZones();
                        }
                        tickSlowDamage (null);
                        updateActors ();
                        updateTimers ();
                        clearCachesPeriodically ();
                        updateProjectiles ();
                        // Bars 1 and 2 drain by their colour capped at 2; the colour is cleared
                        // only on a frame that finds the value already at 0 or below.
                        if (this.bar2Value > 0) {
                            this.bar2Value -= this.bar2Color > 1 ? 2
                                    : this.bar2Color;
                        } else {
                            this.bar2Color = 0;
                        }
                        if (this.bar1Value > 0) {
                            this.bar1Value -= this.bar1Color > 1 ? 2
                                    : this.bar1Color;
                        } else {
                            this.bar1Color = 0;
                        }
                        if (this.dirty2) {
                            this.bar3Value -= 2;
                        } else {
                            this.bar3Value -= this.bar3Color > 1 ? 2
                                    : this.bar3Color;
                        }
                        if (this.bar3Value < 1) {
                            this.dirty2 = false;
                            this.bar3Color = 0;
                        }
                        break;
                    case 5:
                        // The bag receives the held-key mask, not just the new presses.
                        this.bag.handleKey(clipX);
                        break;
                        case 8:
                            this.clearKeys();
                            break;
                        case 16:
                            // Waits for the player's animation to finish before clearing the
                            // partner and returning to normal play.
                            if (hero.player.isDone()) {
                                this.hasPartner = 0;
                                dispatchCommand(0, hero);
                                this.state = 0;
                            }
                            break;
                    case 19:
                        // Until comboCount reaches eventDelay, key input is thrown away instead of
                        // reaching the arena.
                        if (this.comboCount >= this.eventDelay)
                            this.arena.processMoves();
                        
                        else
                            this.clearKeys();
                        
                        break;
                    case 24:
                        this.bag.updateMenu();
                        this.dialog.clearAll();
                        break;
                    case 27:
                        updateState();
                        break;
                    case 28:
                        switch (this.phase) {
                        case 1:
                            // Both keys move on to phase 2; only 262144 also resumes the music.
                            if (clipY == 262144) {
                                resumeMusic();
                                this.phase++;
                                loadLogoState();
                            } else if (clipY == 524288) {
                                this.phase++;
                                loadLogoState();
                            }
                            break;
                        case 2:
                            // The first key press jumps the intro to its last step 6. A press once
                            // it is at 6 goes to the menu and frees GameUtils.rgbBuffer.
                            if (clipY != 0) {
                                switch (this.animStep2) {
                                case 6:
                                    this.phase = 3;
                                    GameUtils.rgbBuffer = null;
                                    loadLogoState();
                                    break;
                                default:
                                    this.animStep2 = 6;
                                    break;
                                }
                            }
                            break;
                        case 3:
                            // secret key sequence on the title menu
                            if (!cheatDone) {
                                // Key 131072 restarts the sequence. Any other press must match one
                                // of the two entries at cheatPos, or progress drops back to 0.
                                // After eight matches cheatDone is set, so cheatPos is never used
                                // as an index at 8.
                                if (clipY == 131072) {
                                    this.cheatPos = 0;
                                } else if (clipY != 0) {
                                    if (clipY == this.cheatSeqA[this.cheatPos]
                                            || clipY == this.cheatSeqB[this.cheatPos])
                                        this.cheatPos++;
                                    else
                                        this.cheatPos = 0;
                                }
                                if (this.cheatPos >= this.cheatSeqA.length)
                                    cheatDone = true;
                            }
                            // Maps the cursor to a (currentMode, modeStep) pair before the keys
                            // are read, so a confirm press acts on the entry that was shown when
                            // the frame began. Indexes 2 and 3 have no mapping.
                            switch (this.pageIndex) {
                            case 0:
                                this.currentMode = 2;
                                this.modeStep = 1;
                                break;
                            case 1:
                                this.currentMode = 1;
                                this.modeStep = 0;
                                break;
                            case 4:
                                this.currentMode = 1;
                                this.modeStep = 1;
                                break;
                            case 5:
                                this.currentMode = 0;
                                this.modeStep = 2;
                                break;
                            case 6:
                                this.currentMode = 1;
                                this.modeStep = 2;
                                break;
                            case 7:
                                this.currentMode = 2;
                                this.modeStep = 2;
                                break;
                            case 8:
                                this.currentMode = 3;
                                this.modeStep = 0;
                                break;
                            }
                            switch (clipY) {
                            // Forward wraps 8 to 0 and backward wraps 0 to 8. Landing on 2 or 3
                            // jumps to 4 going forward or to 1 going back; for example 1 goes
                            // forward to 4 and 4 goes back to 1.
                            case 8:
                            case 512:
                                if (this.pageIndex == 8)
                                    this.pageIndex = 0;
                                
                                else
                                    this.pageIndex++;
                                
                                this.pageIndex = this.pageIndex == 2
                                        || this.pageIndex == 3 ? 4
                                        : this.pageIndex;
                                break;
                            case 16:
                            case 2048:
                                if (this.pageIndex == 0)
                                    this.pageIndex = 8;
                                
                                else
                                    this.pageIndex--;
                                
                                this.pageIndex = this.pageIndex == 2
                                        || this.pageIndex == 3 ? 1
                                        : this.pageIndex;
                                break;
                            case 32:
                            case 262144:
                                switch (this.currentMode) {
                                case 0:
                                    if (this.modeStep == 2) {
                                        // This entry starts a new game with difficultyBoost 1, but
                                        // only after finalUnlocked is set; otherwise a tip is
                                        // shown.
                                        if (!this.finalUnlocked) {
                                            setTipText("通关以后开启!", this.state);
                                        } else {
                                            this.difficultyBoost = 1;
                                            initGame(false);
                                            this.dialog.pause();
                                        }
                                    }
                                    break;
                                case 1:
                                    if (this.modeStep == 0) {
                                        this.phase = 7;
                                        this.saveSlot = 1;
                                        // The bag is created only when needed for the slot screen,
                                        // and phase 7 discards it again on load or on back.
                                        if (this.bag == null) {
                                            this.bag = new Bag(this);
                                        }
                                        loadChooseImages();
                                    } else if (this.modeStep == 1) {
                                        showHelp(0);
                                    } else if (this.modeStep == 2) {
                                        this.phase = 5;
                                        showHelpPage("about", 1, null, 170, 230);
                                    }
                                    break;
                                case 2:
                                    if (this.modeStep == 1) {
                                        this.difficultyBoost = 0;
                                        initGame(false);
                                        this.dialog.pause();
                                    }
                                    else if (this.modeStep == 2) {
                                        this.phase = 6;
                                        showHelpPage("story", 0, null, 170, 230);
                                    }
                                    break;
                                case 3:
                                    // Ends the while loop, after which run destroys the MIDlet.
                                    this.isLoading = false;
                                    break;
                                }
                                this.clearKeys();
                                break;
                            }
                            break;
                        case 5:
                        case 6:
                            // Key 524288 leaves the text page, while scrolling keeps working.
                            if (clipY == 524288) {
                                this.phase = 3;
                            }
                            handleKeyScroll();
                            break;
                        case 7:
                            switch (clipY) {
                            case 2:
                            case 128:
                                if (this.saveSlot != 1) {
                                    this.saveSlot--;
                                }
                                break;
                            case 4:
                            case 8192:
                                if (this.saveSlot != 2) {
                                    this.saveSlot++;
                                }
                                break;
                            case 32:
                            case 262144:
                                // Loads only a slot whose name is no longer the placeholder;
                                // pressing confirm on an empty slot does nothing.
                                if (!this.slotNames[this.saveSlot - 1].equals("-\u7a7a-")) {
                                    initGame(true);
                                    this.bag.clearTempImages();
                                    this.bag = null;
                                }
                                break;
                            case 524288:
                                this.phase = 3;
                                this.bag.clearTempImages();
                                this.bag = null;
                            }
                            break;
                        case 8:
                            // In step 0, key 524288 returns to the menu with the cursor mode set
                            // to 0 and step 1 and drops the intro images; every key press is
                            // cleared. In the other step, key 524288 only goes back to step 0.
                            if (this.modeStep == 0) {
                                switch (clipY) {
                                case 524288:
                                	this.currentMode = 0;
                                    this.modeStep = 1;
                                    this.introImages = null;
                                    this.phase = 3;
                                    break; 
                                }
                                if (clipY != 0) {
                                    clearKeys();
                                }
                            } else {
                                switch (clipY) {
                                case 524288:
                                	this.modeStep = 0;
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                        case 29:
                            this.bag.handleMenuKey();
                            this.dialog.clearAll();
                            break;
                    case 30:
                        switch (this.dialogPhase) {
                        case 0:
                            if (clipY == 262144) {
                                // Kind 5 costs 4000 gold: with enough gold the send result is
                                // handled, otherwise the dialog switches to kind 2 and shows its
                                // SMS page. Other kinds page through dialog2 before the purchase
                                // step.
                                switch (this.purchaseKind) {
                                case 5:
                                    int cost = 0;
                                    switch (this.purchaseKind) {
                                    case 5:
                                        cost = 4000;
                                        break;
                                    }
                                    if (this.gold < cost) {
                                        this.purchaseKind = 2;
                                        showHelpPage("sms", 3, "31", 210, 280);
                                        break;
                                    }
                                    handleSendResult();
                                    break;
                                default:
                                    if (this.currentPage < this.dialog2.getPageCount()) {
                                        this.currentPage++;
                                    } else {
                                        // After the last page, a purchase that is not yet made
                                        // starts the bag thread and waits in phase 3; otherwise
                                        // the purchase opens directly.
                                        if (!isPurchased()) {
                                            this.dialogPhase = 3;
                                            this.bag.startThread();
                                        } else {
                                            openPurchase(this.purchaseKind, 1);
                                        }
                                        clearKeys();
                                    } 
                                    break;
                                }
                                clearKeys();
                            } else if (clipY == 524288) {
                                this.bonusGranted[this.purchaseKind] = 0;
                                this.state = this.cameraX;
                                this.imgOverlay = null;
                                paintScreen();
                            }
                            handleKeyScroll();
                            break;
                        case 1:

                            if (clipY == 524288) {
                                this.dialogPhase = 0;
                                this.state = this.cameraX;
                                this.dialog2 = null;
                                this.imgOverlay = null;
                                this.paintScreen();

                                // A counter that has run down to 0 is refilled from its initial
                                // value when the dialog is closed.
                                if (this.keyCodes[this.purchaseKind] == 0)
                                    this.keyCodes[this.purchaseKind] = this.initialSends[this.purchaseKind];
                                this.bonusGranted[this.purchaseKind] = 0;
                            }
                            break;
                        case 2:
                            if (clipY == 524288) {
                                this.dialogPhase = 0;
                                // Example: kind 0 gives 11 and kind 4 gives 51, both of which go
                                // to prepareOffer; kind 5 would give 61 and shows the SMS page
                                // with that text instead.
                                int num3 = (this.purchaseKind + 1) * 10 + 1;
                                if (num3 == 11 || num3 == 21 || num3 == 31 || num3 == 41 || num3 == 51)
                                    prepareOffer(num3, this.purchaseKind);
                                else
                                    showHelpPage("sms", 3, String.valueOf((this.purchaseKind + 1) * 10 + 1), 210, 280);
                                this.bonusGranted[this.purchaseKind] = 0;
                            }
                            break;
                        case 4:
                            handleSendResult();
                            break;
                        case 5:
                            // Moves to phase 2, shows the SMS page for 90 and restarts the current
                            // music track.
                            this.dialogPhase = 2;
                            showHelpPage("sms", 3, String.valueOf(90), 210, 280);
                            playMusic(this.currentTrack);
                            break;
                        }
                        // Any key press in the purchase dialog is cleared, whatever phase handled
                        // it.
                        if (clipY != 0) {
                            clearKeys();
                        }
                        break;
                    case 31:
                        // Only key 32 closes the notice; music resumes first if the game is over.
                        if (clipY == 32) {
                            if (this.isGameOver) {
                                resumeMusic();
                            }
                            if (this.savedState == 31) {
                                this.savedState = 0;
                            }
                            this.state = this.savedState;
                            paintScreen();
                            clearKeys();
                        }
                        break;
                    case 32:
                        // Any key press returns to the state kept in cameraX.
                        if (clipY != 0) {
                            this.state = this.cameraX;
                        }
                        break;
                    }
                }
                // Must run after the handlers so that this frame's keys were still visible to
                // them.
                if (this.keyIdle != 0) {
                    keyState = 0;
                }
                this.keyIdle = 0;
            }
            // serviceRepaints blocks until the paint is done, so elapsedTime includes drawing
            // time.
            repaint();
            serviceRepaints();
            this.elapsedTime = System.currentTimeMillis() - this.frameStart;
            if (frameDelay > this.elapsedTime) {
                try {
                    Thread.sleep (frameDelay - this.elapsedTime);
                } catch (InterruptedException ex) {
                    InterruptedException interruptedException = ex;
                    ex.printStackTrace ();
                }
            }
        }
        // Reached only after isLoading is cleared; the MIDlet is destroyed and the platform is
        // told it has ended.
        this.midlet.destroyApp (true);
        this.midlet.notifyDestroyed ();
    }
}
