/*
 * Holds the state of a full-screen MIDP game canvas: object lists, panels, images, bar colour
 * tables, save-slot names, prompt texts and SMS purchase fields, all kept as fields of one final
 * class. The same class is also the Runnable for its own worker thread. The constructor switches
 * the canvas to full-screen mode, keeps the owning midlet and starts that thread on this object,
 * so the thread works against the state set up here. Static and instance initializers run in
 * declaration order, and several derived fields depend on that order. A 91-entry table holds the
 * sine of each whole degree from 0 to 90, so entry 30 is 127.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.TextMessage;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;

import unnamed.OrderInfo;

/**
 * Declared final, so no subclass constructor can still be running once the constructor's thread
 * begins using this object.
 */
public final class GameCanvas extends Canvas implements Runnable {

   private boolean ready = false;

   protected static boolean soundDisabled = false;
   protected static boolean initialized = false;

   /**
    * Static, so one value is shared by every GameCanvas and stays set after an instance is gone;
    * the same holds for the other static fields, such as frameCount, textBuffer, pushSpeed and
    * imageArchive.
    */
   protected static GameState hero;
   protected Camera viewport;
   protected ActorController battle;

   /**
    * Face 32, style 0 and size 8 are MIDP's FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL; this field
    * must stay above textView, which reads font.getHeight() while the instance initializers
    * run.
    */
   protected Font font = Font.getFont(32, 0, 8);
   protected Bag bag;

   private ParticleEffect effectRenderer;
   protected static long frameCount;

   protected ObjectList npcs = new ObjectList();
   protected ObjectList enemies = new ObjectList();
   protected ObjectList barQueue = new ObjectList();
   protected ObjectList shots = new ObjectList();
   protected ObjectList traps = new ObjectList();

   private TileMap2 levelUpMap;
   protected TileMap2 emoteMap;
   private TileMap2 hurtFlashMap;
   private TileMap2 propEffectMap;
   protected TileMap2 hitSparkMap;
   private TileMap2 pairSkillMap;
   private TileMap2 sharedSkillMap;
   protected TileMap2 hitNumberMap;
   private AnimPlayer numberSprite;
   protected TileMap2 bulletMapType1;
   protected TileMap2 blastMap;

   protected Image propTipImage;
   private Image ballTipImage;
   private Image shadowImage;
   private Image haloImage;
   private Image markerImage;
   private Image uiImage;
   private Image rectImage;
   private Image frameImage;
   private Image skillIconImage;
   private Image skillCdImage;
   private Image dialogRect;
   private Image ballRectImage;
   private Image shopImage;
   private Image imgOverlay;
   protected Image mapRoleImage;

   protected Image backBuffer;
   protected int state;
   protected int returnState;
   private int savedState;
   protected boolean dirty;
   protected static StringBuffer textBuffer = new StringBuffer();

   protected int fontHeight;
   protected int dashWidth;

   private String addressPrefix;
   private int crackCode;
   private String sendAddress = "10086";
   private String test = "";
   /**
    * Gets the same String reference as sendAddress because sendAddress is initialized on an
    * earlier line; a later assignment to either field does not change the other.
    */
   private String smsNumber = sendAddress;
   private String sentAddress;

   protected DialogBox dialogBox;
   protected BattleMode storyPlayer;
   protected LevelData eventScript;
   protected EventController eventController;
   /**
    * Built during field initialization from the font's height; moving the font field below this
    * line would leave font null here and throw a NullPointerException.
    */
   protected LyricView textView = new LyricView(font.getHeight(), 0);

   private RoleMidlet midlet;
   protected Graphics graphics;

   private int panelX;
   private int panelY;
   private byte panelStep;

   private byte panelTargetStep;

   protected int targetId = Integer.MAX_VALUE;
   protected static long frameDelay = 70L;
   private long frameStart = 0L;
   private long elapsedTime = 0L;

   private boolean running;
   private int animIndex;
   private int sparkClip;
   private int pairHoldTicks;
   private Action leftAction;
   private Action rightAction;
   private AnimPlayer castLevelUpSprite;
   protected static int pushSpeed = -1;
   private static int pushBlockedTicks;
   private int skillPower;
   private int barrageTicks;
   /**
    * 0x14 is 20.
    */
   private int barrageLength = 0x14;
   /**
    * Ten values rising from 0 to 100 in steps that shrink from 17 down to 2 (0, 17, 34, 50, 64,
    * ...), so the highest valid index is 9.
    */
   private static int[] sinPercents = new int[] { 0,
                                                  0x11, 0x22, 0x32, 0x40, 0x4c, 0x56, 0x5e,
                                                  0x62, 100 };
   private int[] orbitAngles = new int[] { 0, 60, 120 };
   private int orbitRadius = 40;
   private int orbitPhase;

   protected int cooldown;
   protected ObjectList skillSlots = new ObjectList(5);
   private int slotRowTicks;
   private int slotRowPhase;
   protected ObjectList actionQueue = new ObjectList();

   protected int secondBlowPct = 60;
   protected int finisherPct = 120;
   protected int physicalDamagePct;
   protected int magicDamagePct;

   /**
    * Five strictly decreasing values, from 10000 down to 1.
    */
   private static short[] dropRates = new short[] { 10000, 400, 114, 13, 1 };
   /**
    * pathTableKey and enemyDataFile both start at Integer.MIN_VALUE, below every other int value.
    */
   protected int pathTableKey = Integer.MIN_VALUE;
   protected String[] pathTable;
   protected int enemyDataFile = Integer.MIN_VALUE;
   protected short[] enemyData;
   /**
    * 190 entries, each null until assigned.
    */
   private String[] nameCache = new String[190];
   protected static int hurtLeft;
   protected static int hurtTop;
   protected static int hurtWidth;
   protected static int hurtHeight;
   protected static int bodyLeft;
   protected static int bodyTop;
   protected static int bodyWidth;
   protected static int bodyHeight;
   protected static int strikeLeft;
   protected static int strikeTop;
   protected static int strikeWidth;
   protected static int strikeHeight;
   protected static int hitLeft;
   protected static int hitTop;
   protected static int hitWidth;
   protected static int hitHeight;
   protected int frameStep = 1;
   private int hpFlash = -1;
   private int mpFlash = -1;
   protected int autoHpPercent = -1;
   protected int autoMpPercent = -1;

   /**
    * Both id lists begin with 1000, but the HP list has five entries and the MP list four, so an
    * index that is valid for one is not always valid for the other.
    */
   private static short[] hpItemIds = new short[] { 1000, 1006, 1005, 1002, 1001 };
   private static short[] mpItemIds = new short[] { 1000, 1007, 1004, 1003 };
   private byte jitterX;

   private byte jitterY;
   private AnimPlayer propEffectSprite;
   private static int barWidth = 50;
   /**
    * Colours are 24-bit 0xRRGGBB values with no alpha, five per table, like the three bar tables
    * below.
    */
   private int[] barColors = new int[] { 0xC00404, 0xFD9501, 0x01FD6C, 0x01E8FD, 0x2A01FD };
   private ObjectList pendingDrops = new ObjectList();
   private int lastDropSourceId;
   private int dropSpreadStep;
   protected int cursorIndex;
   protected int distance;
   protected int combo;
   protected int effectOffsetY;
   protected int effectStep;
   private static int[] bar3Colors = new int[] { 0xFFFD00, 0xFF9800, 0xFF7900, 0xFF1A00, 0xFF0000 };
   /**
    * A literal such as 0xF5FF means 0x00F5FF with its leading zeros dropped; bar1Colors differs
    * from this table only at index 1.
    */
   private static int[] bar2Colors = new int[] { 0xF5FF, 0xFFA8, 0xFF60, 0x24FF00, 0x169102 };
   private static int[] bar1Colors = new int[] { 0xF5FF, 0xF5FF, 0xFF60, 0x24FF00, 0x169102 };
   protected boolean musicOn;

   private Player bgmPlayer;
   private int currentTrack = 1;
   private static int keyLock;
   private static int keyState;
   protected static int previousKeys;
   protected static int pressedKeys;
   private int quickReleases;

   protected int reversedTicks;
   private int lastKey;
   protected short[] stats;
   protected short[] maxStats = new short[23];
   protected boolean actionsEnabled = true;
   protected int gold;
   protected int experience;
   protected int expNeeded;
   protected String caption;
   protected int stageMode;
   protected boolean autoAttack;
   protected byte cameraFollow;
   protected int bonus;
   private boolean flagSeen;
   protected short[] key7Item;
   protected short[] key9Item;
   private int bannerY;
   private int bannerSpeed;
   private int bannerTimer;
   protected byte[] flags = new byte[15];
   protected static int speedBonus;
   protected int burnDamage;
   protected int tearDamage;
   protected boolean attackDone;
   protected int stanceTicks;
   protected ObjectList hurtFlashes = new ObjectList();
   private ObjectList damageNumbers = new ObjectList();

   protected ObjectList textEffects = new ObjectList();
   protected byte[] skillLevels = new byte[12];
   private int[] skillValues = new int[12];
   private AnimPlayer attackEffect;
   protected TileMap2 enemyMapType10;
   protected TileMap2 enemyMapType4;
   protected TileMap2 bulletMapType7;
   private int loadedWeapon = -1;

   private static byte weaponCategory;
   protected static String[] colorRow;
   protected static int colorSwapId;
   protected static boolean colorSwapActive;
   protected static String[][] colorTable;
   protected static String[][] colorExtras;
   private static byte propRowLength = 9;
   private ObjectList groundItems = new ObjectList();
   private ObjectList barDrops = new ObjectList();
   private ObjectList messageQueue = new ObjectList();
   private int messageDelay;
   private ObjectList alertQueue = new ObjectList();
   private int alertTimer;
   protected int energy = 10;
   protected int effectiveEnergy;
   protected ObjectList bagItems = new ObjectList();
   /**
    * Evaluates to 7 and is a compile-time constant.
    */
   protected static final int DURABILITY_INDEX = 9 - 2;
   /**
    * propRowLength is a non-final static set to 9 earlier in the class, so this is 8, fixed when
    * the class initializes; later changes to propRowLength do not update it.
    */
   protected static final int PROP_ICON_COLUMN = propRowLength - 1;
   protected ObjectList propItems = new ObjectList();
   protected int letterboxHeight;
   protected int letterboxMaxHeight = 29;
   protected ObjectList sceneMoves = new ObjectList();
   protected int popupCount;
   protected byte[] auraLevels = new byte[6];
   /**
    * Sized from auraLevels, so both arrays start with length 6; statusIcons is sized the same way
    * from heroStatuses, giving 4.
    */
   private AnimPlayer[] auraEffects = new AnimPlayer[auraLevels.length];
   protected int activeAura = -1;
   private TileMap2 bingdongAura;
   private TileMap2 fangyuAura;
   private TileMap2 healAura;
   private TileMap2 speedAura;
   private TileMap2 attackAura;
   private TileMap2 manaAura;
   protected byte[] hitStatusFlags = new byte[4];
   private byte[] heroStatuses = new byte[4];
   private AnimPlayer[] statusIcons = new AnimPlayer[heroStatuses.length];
   private byte shownStatus = -1;
   private int burnTicks;
   protected int frozenTicks;
   private int stunTicks;
   private int tearTicks;

   private boolean tearHitPending;
   private TileMap2 iceAura;

   private TileMap2 fireAura;
   private TileMap2 stunAura;
   private TileMap2 tearAura;
   private boolean levelUpShowing;
   private AnimPlayer levelUpSprite;
   protected int comboStep;
   private int comboNext;
   private int lastHitFrame = -1;
   private int comboWindow;
   /**
    * Each of these constants is the result of one GameUtils.secondsToFrames call with a distinct
    * argument, made once when the class initializes; twelveSeconds and fifteenSeconds below are set the
    * same way but are not final.
    */
   protected static final int ONE_SECOND = GameUtils.secondsToFrames(1);
   protected static final int TWO_SECONDS = GameUtils.secondsToFrames(2);
   protected static final int THREE_SECONDS = GameUtils.secondsToFrames(3);
   protected static final int FOUR_SECONDS = GameUtils.secondsToFrames(4);
   protected static final int FIVE_SECONDS = GameUtils.secondsToFrames(5);
   protected static final int EIGHT_SECONDS = GameUtils.secondsToFrames(8);
   protected static final int TEN_SECONDS = GameUtils.secondsToFrames(10);
   private static int twelveSeconds = GameUtils.secondsToFrames(12);
   private static int fifteenSeconds = GameUtils.secondsToFrames(15);
   /**
    * Half of ONE_SECOND by an arithmetic shift, which rounds down for positive values: 71 would
    * give 35.
    */
   protected static final int HALF_SECOND = ONE_SECOND >> 1;
   protected byte bar3Color;

   protected byte bar1Color;
   protected byte bar2Color;
   private int bar3Value;
   private int bar2Value;
   private int bar1Value;
   private byte bar3Offset;
   private byte bar2Offset;
   private byte bar1Offset;
   /**
    * Copies fifteenSeconds's value at class initialization, which needs fifteenSeconds declared above;
    * barExtraTicks copies TWO_SECONDS the same way, and later writes to either source leave these
    * copies unchanged.
    */
   private static int barFullTicks = fifteenSeconds;
   private static int barExtraTicks = TWO_SECONDS;
   protected boolean bar3Boosted;
   private String gameNo1 = "GAME_NO_1";
   private String gameNo2 = "GAME_NO_2";
   private String startEvent;
   private boolean hasQuest;
   protected byte screenMode = 1;
   protected int saveSlot = 1;
   /**
    * Two slot names, matching the two-entry slotTimes and slotNames2 arrays; both start as the
    * same -空- placeholder.
    */
   protected String[] slotNames = new String[] { "-空-", "-空-" };
   private long[] slotTimes = new long[2];
   private String[] slotNames2 = new String[2];
   private int currentMode;
   protected int modeStep;
   private byte[] tipPool = new byte[16];
   /**
    * Starts at -1, which is not a valid index into the 16-byte tipPool.
    */
   private byte tipPoolTop = -1;
   private Image loadingImage;

   private long lastSaveTime;
   private int phase;
   private int animStep2;
   private int frameTimer;
   private int fadeAlpha;
   private int birdX;
   private int birdY;

   private AnimPlayer yinSprite;
   private AnimPlayer birdSprite;
   private Image[] frameImages;
   private Image[] introImages;
   protected LyricView pageView;
   private int currentPage;
   protected static ImageArchive imageArchive;

   private boolean messageBannerShown;
   private byte messageBannerTicks;
   private boolean promptShown;
   private int promptIndex;
   private byte revivePrompt;
   private int promptHeight;
   /**
    * Five prompts, each followed by its two choice labels, so prompt k sits at index 3k and its
    * choices at 3k+1 and 3k+2; the exit prompt, for example, is at 3, with 是 at 4 and 否 at 5.
    */
   private String[] dialogTexts = new String[] {
      "是否开启音乐?", "开", "关",

      "是否退出游戏？", "是", "否",

      "是否使用续命草复活?", "是", "否",

      "续命草不足,是否花费2000两复活?复活后还将获赠20颗大还丹。",

      "是", "否",

      "还未学习跑，是否现在获得该功能?", "是", "否"
   };

   protected String tipText;
   private int pageIndex;
   private int waveWidth;
   private int wavePeriod;
   private int waveAmplitude;
   private int waveOffset;
   private boolean waveRunning;
   // sine of 0..90 degrees, scaled to 0..255
   private short[] sinTable = new short[] {
      0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53,
      57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103,
      107, 111, 115, 119, 123, 127, 131, 135, 138, 142,
      146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
      180, 183, 186, 189, 192, 195, 198, 200, 203, 206,
      208, 211, 213, 216, 218, 220, 223, 225, 227, 229,
      231, 232, 234, 236, 238, 239, 241, 242, 243, 245,
      246, 247, 248, 249, 250, 251, 251, 252, 253, 253,
      254, 254, 254, 254, 254, 255
   };

   private MessageConnection smsConnection;
   private int dialogPhase;
   protected int purchaseStep;
   protected static int scrollPause;
   protected int direction;
   protected Image mapTitleImage;
   private int purchaseKind;
   private int dialogTimer;
   private byte saveVersion;
   protected byte difficulty2;
   protected byte lockB;
   protected boolean isPremium;
   protected boolean finalUnlocked;

   private byte difficultyBoost;
   /**
    * Holds the same five values as initialSends but is a separate array, so writing to one leaves
    * the other unchanged; both count the SMS kinds 0 to 4, and bonusGranted has one more entry for
    * kind 5, which is paid with gold.
    */
   private byte[] keyCodes = new byte[] { 4, 2, 2, 2, 2 };
   private static boolean cheatDone = false;
   /**
    * Eight entries paired by position with the eight in cheatSeqB, and both follow the same
    * pattern of two doubled values followed by two alternating pairs; cheatPos starts at 0, and
    * cheatDone is static, so it is shared by all instances.
    */
   private int[] cheatSeqA = new int[] {
      4, 4, 2, 2, 16, 8, 16, 8
   };
   private int[] cheatSeqB = new int[] {
      8192, 8192, 128, 128, 2048, 512, 2048, 512
   };
   private int cheatPos;
   private int remainingSms = 2;
   private int retryIndex = 0;
   private byte[] initialSends = new byte[] {
      4, 2, 2, 2, 2
   };
   private int[] bonusGranted = new int[6];
   private String channelId;
   private String primaryAddress;
   private String bonusCode;
   private String bonusAddress;
   private boolean bonusAvailable;
   private int costUnit;
   private int lastCost;
   private String altCode = "";
   private String altAddress = "";
   private String altText = "";
   private String serviceNote = "";
   private int altCount = 2;
   private int messageCount = 1;
   private int altPrice = 1;
   private int gridSpacing = 2;

   private String errorText = null;
   private String freeText = null;
   private String freeLabel = null;
   private String freeFooter = null;
   private int bonusCount = 0;
   private OrderInfo purchaseManager;

   /**
    * Field initializers have already run before this body, so every list, array and default above
    * exists before the thread starts.
    */
   public GameCanvas(RoleMidlet midlet) {
      setFullScreenMode(true);
      // Must come before start(): Thread.start makes every write made before it visible to the new
      // thread, so assigning after it could let the thread see a null midlet.
      this.midlet = midlet;
      new Thread(this).start();
   }


    /**
     * Fails without toggling when lockB is 0 and the bag holds none of item 1017; it shows hint
     * (1, -12) and refreshes the view. Otherwise it flips hero.paused and copies the new value into
     * GameState.debugMode so both stay equal.
     */
    protected final boolean toggleHeroMode() {
        if (lockB == 0 && bag.getItemValue(1017) == 0) {
            openPurchase(1, -12);
            clearKeys();
            return false;
        }
        hero.paused = !hero.paused;
        GameState.debugMode = hero.paused;
        return true;
    }

    // Moves the first queued entry to the back of the queue
    private void rotateSkillSlots() {
        // With zero or one entry a rotation would change nothing, so the queue and slotRowTicks are
        // left as they are.
        if (skillSlots.count() > 1) {
            // Phase 0 rotates and moves on to phase 1, and phase 1 keeps rotating. Both reset
            // slotRowTicks to TWO_SECONDS. Any other phase value leaves the queue alone.
            switch (slotRowPhase) {
                case 0: {
                    int[] t = (int[]) skillSlots.getItem(0);
                    skillSlots.removeAt(0);
                    skillSlots.add(t);
                    slotRowTicks = TWO_SECONDS;
                    slotRowPhase = 1;
                    return;
                }

                case 1: {
                    int[] t = (int[]) skillSlots.getItem(0);
                    skillSlots.removeAt(0);
                    skillSlots.add(t);
                    slotRowTicks = TWO_SECONDS;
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
        int lvl = layer != 0 ? deltaY + bag.physicalSkillBonus : deltaY + bag.magicSkillBonus;

        TileMap2 gfx;
        Action action = null;
        switch (cell) {
            case 0:
                // Both maps load on first use and stay cached in fields, so later casts of skill 0
                // only wrap new readers around them.
                if (pairSkillMap == null) pairSkillMap = GameUtils.openDataFile("/skill/jineng1-1");
                if (levelUpMap == null) levelUpMap = GameUtils.openDataFile("/skill/lvup");
                castLevelUpSprite = GameUtils.wrapReader(levelUpMap);
                int power = calcSkillPower(cell, lvl, false);
                // Two sprites from the same map sit 10 units left and right of the hero and share
                // one power value as their duration.
                leftAction = newSkillSprite(GameUtils.wrapReader(pairSkillMap), null, -10, 0, -1, -1);
                updateSpriteAnim(leftAction, 0, hero.facing, cell);
                leftAction.power = power;
                rightAction = newSkillSprite(GameUtils.wrapReader(pairSkillMap), null, 10, 0, -1, -1);
                updateSpriteAnim(rightAction, 0, hero.facing, cell);
                rightAction.power = power;
                if (lvl > 10) {
                    leftAction.counter = 1;
                    rightAction.counter = 1;
                }
                setSkillAnim(cell, 9);
                // Returns before the actionQueue.add at the end, so these sprites live only in
                // leftAction and rightAction.
                return;

            case 1:
                // Built field by field at the hero's exact position. It gets 5 repeats above level
                // 10 and 3 otherwise, and limit is used as a 1/0 marker for that same level test.
                action = new Action();
                action.kind = 1;
                action.anim = GameUtils.openReader("/skill/jineng1-2");
                action.power = calcSkillPower(cell, lvl, false);
                action.counter = ((lvl > 10) ? 5 : 3);
                action.posX = hero.startX;
                action.posY = hero.startY;
                action.direction = hero.facing;
                action.limit = ((lvl > 10) ? 1 : 0);
                setSkillAnim(cell, 10);
                viewport.startCameraScroll(hero.startX, hero.startY, 5);
                break;

            case 2:
                // The offsets are mirrored by facing: (7, 7) for facing 2 and (-6, 7) for facing 3.
                switch (hero.facing) {
                    case 2:
                        action = newSkillSprite(GameUtils.openReader("/skill/jineng3-3"), null, 7, 7, -1, -1);
                        break;
                    case 3:
                        action = newSkillSprite(GameUtils.openReader("/skill/jineng3-3"), null, -6, 7, -1, -1);
                        break;
                }
                action.power = calcSkillPower(cell, lvl, false);
                if (lvl > 10) {
                    action.counter = 1;
                }
                setSkillAnim(cell, 9);
                updateSpriteAnim(action, 0, hero.facing, cell);
                setSpriteTiming(action, 5, 150);
                action.origin = action.posX;
                break;

            case 3:
                if (sharedSkillMap == null) sharedSkillMap = GameUtils.openDataFile("/skill/jineng1-5");
                switch (hero.facing) {
                    case 2:
                        action = newSkillSprite(GameUtils.wrapReader(sharedSkillMap), null, -25, -10, -1, -1);
                        break;
                    case 3:
                        action = newSkillSprite(GameUtils.wrapReader(sharedSkillMap), null, 25, -10, -1, -1);
                        break;
                }
                // Passes -1 instead of cell, so the hero plays the kind -1 clip, 16 - (facing - 2),
                // rather than a clip of its own.
                setSkillAnim(-1, 10);
                updateSpriteAnim(action, 0, hero.facing, cell);
                // A level above 10 stretches the travel limit from 50 to 125 units on the same
                // timing stage.
                if (lvl > 10) { 
                    setSpriteTiming(action, 25, 125); 
                } else { 
                    setSpriteTiming(action, 25, 50); 
                }
                action.power = calcSkillPower(cell, lvl, false);
                break;

            case 4:
                if (sharedSkillMap == null) sharedSkillMap = GameUtils.openDataFile("/skill/jineng1-5");
                switch (hero.facing) {
                    case 2:
                        // Both facings use the same offsets: the main sprite at (0, -12) and the
                        // second at the hero's own position.
                        action = newSkillSprite(GameUtils.wrapReader(sharedSkillMap), GameUtils.wrapReader(sharedSkillMap), 0, -12, 0, 0);
                        break;
                    case 3:
                        action = newSkillSprite(GameUtils.wrapReader(sharedSkillMap), GameUtils.wrapReader(sharedSkillMap), 0, -12, 0, 0);
                        break;
                }
                setSkillAnim(cell, 9);
                updateSpriteAnim(action, 0, hero.facing, cell);
                action.counter = lvl;
                viewport.setBlankTicks(-1);
                effectRenderer.loadAssets();
                viewport.startCameraScroll(hero.startX, hero.startY, 5);
                // Saved so that later kind -1 sprites, placed at random around the hero, reuse
                // this power.
                skillPower = calcSkillPower(cell, lvl, false);
                break;

            case 5:
                // A non-zero cooldown returns at once, so nothing is queued and the hero's
                // animation is left unchanged.
                if (cooldown == 0) {
                    action = newSkillSprite(GameUtils.openReader("/skill/jineng2-4"), null, 0, 0, 0, 0);
                    updateSpriteAnim(action, 0, hero.facing, cell);
                    cooldown = computeStat(cell, lvl) * HALF_SECOND;
                } else {
                    return;
                }
                break;

            case 6:
                // This map is opened on every cast rather than cached in a field.
                gfx = GameUtils.openDataFile("/skill/jineng1-3");
                switch (hero.facing) {
                    case 2: action = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), 41, 5, -18, -12); break;
                    case 3: action = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), -35, 5, 14, -12); break;
                }
                action.power = calcSkillPower(cell, lvl, true);
                setSkillAnim(cell, 9);
                updateSpriteAnim(action, 0, hero.facing, cell);
                viewport.startCameraScroll(hero.startX, hero.startY, 5);
                setSpriteTiming(action, 5, 180);
                break;

            case 7:
                {
                    gfx = GameUtils.openDataFile("/skill/jineng3-4");
                    switch (hero.facing) {
                        case 2:
                            action = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), -42, -10, 8, 0);
                            break;
                        case 3:
                            action = newSkillSprite(GameUtils.wrapReader(gfx), GameUtils.wrapReader(gfx), 45, -10, -8, 0);
                            break;
                    }
                    action.power = calcSkillPower(cell, lvl, true);
                    action.counter = lvl > 10 ? FIVE_SECONDS : THREE_SECONDS;
                    setSkillAnim(cell, 9);
                    updateSpriteAnim(action, 0, hero.facing, cell);
                    setSpriteTiming(action, 5, 180);
                    // Must follow setSpriteTiming, which sets timing to 5; pushSpeed therefore
                    // becomes 5.
                    pushSpeed = action.speedX;
                    action.accel = 2;
                    break;
                }

            case -1: // placed at a random offset around the hero, using the stored skill power
                if (sharedSkillMap == null) sharedSkillMap = GameUtils.openDataFile("/skill/jineng1-5");
                gfx = sharedSkillMap;
                // Each axis gets its own offset from randomRange(-80, 80), so the sprite can land
                // anywhere in a box around the hero.
                int tx = GameUtils.randomRange(-80, 80);
                int ty = GameUtils.randomRange(-80, 80);
                action = newSkillSprite(GameUtils.wrapReader(gfx), null, tx, ty, 0, 0);
                action.power = skillPower;
                updateSpriteAnim(action, 0, hero.facing, -1);
                break;
        }
        // Every case reaches this line except skill 0 and skill 5 while it is cooling down, which
        // both return earlier.
        actionQueue.add(action);
    }

    /**
     * Lines sprites up beside the hero 17 units apart. Example: i = 2 puts x at hero.x + 34. It
     * then sets stage 3 with facing and kind kept, and a limit 150 away.
     */
    private void placeSkillSprite(Action skill, int i) {
        skill.posX = hero.startX + i * 17;
        skill.posY = hero.startY;
        updateSpriteAnim(skill, 3, hero.facing, skill.kind);
        setSpriteTiming(skill, 3, 150);
    }


    /**
     * Offsets are relative to the hero's current position. The second sprite and its x2/y2 are set
     * only when secondSprite is non-null, so dx and dy are ignored otherwise.
     */
    private static Action newSkillSprite(AnimPlayer sprite, AnimPlayer secondSprite, int ox, int oy, int dx, int dy) {
        Action s = new Action();
        s.anim = sprite;
        s.posX = hero.startX + ox;
        s.posY = hero.startY + oy;
        if (secondSprite != null) {
            s.sparkAnim = secondSprite;
            s.offsetX = hero.startX + dx;
            s.offsetY = hero.startY + dy;
        }
        return s;
    }

    /**
     * The direction set by updateSpriteAnim decides the sign. Example: direction 2, x 100, dist
     * 150 gives limit -50, while any other direction gives 250, so updateSpriteAnim must run
     * first.
     */
    private static void setSpriteTiming(Action action, int stage, int dist) {
        action.speedX = stage;
        if (action.direction == 2)
            action.limit = (action.posX - dist);
        else
            action.limit = (action.posX + dist);
    }

    /**
     * Clip indices drop by one when facing goes from 2 to 3. Example: skill 0 gives 12 with facing 2
     * and 11 with facing 3. Skill 4 always gives 25. Skill 5 and any unlisted id leave the index at
     * -1, so the hero keeps its current clip but still gets the new actionCode.
     */
    private void setSkillAnim(int skillID, int actionCode) {
        hero.command = actionCode;
        animIndex = -1;
        switch (skillID) {
            case 0: animIndex = 12 - (hero.facing - 2); break;
            case 1: animIndex = 16 - (hero.facing - 2); break;
            case 2: animIndex = 14 - (hero.facing - 2); break;
            case 3: animIndex = 16 - (hero.facing - 2); break;
            case 4: animIndex = 25; break;
            case 5:
                break;
            case 6: animIndex = 20 - (hero.facing - 2); break;
            case 7: animIndex = 18 - (hero.facing - 2); break;
            case -1: animIndex = 16 - (hero.facing - 2); break;
        }
        if (animIndex != -1) {
            hero.player.play(animIndex);
        }
    }

    /**
     * Records kind, stage and facing on the Action, then chooses a clip for the main sprite
     * (animIndex) and one for the second sprite (sparkClip). Either stays -1 when the kind and
     * stage have no clip. A non-null sparkClip is only valid for sprites built with a second
     * sprite.
     */
    private void updateSpriteAnim(Action skill, int phase, int direction, int skillID) {
        skill.kind = skillID;
        skill.phase = phase;
        skill.direction = direction;
        animIndex = -1;
        sparkClip = -1;
        switch (skill.kind) {
            // At stage 0 the clip depends on facing and on whether limit is below 1. Example:
            // facing 3 with limit 0 gives clip 3, and facing 3 with limit 5 gives clip 4.
            case -2:
                switch (phase) {
                    case 0:
                        if (direction == 2 && skill.limit < 1) {
                            animIndex = 1;
                            break;
                        } else if (direction == 2) {
                            animIndex = 2;
                            break;
                        } else if (direction == 3 && skill.limit < 1) {
                            animIndex = 3;
                            break;
                        } else if (direction == 3) {
                            animIndex = 4;
                        }
                        break;
                    case 1:
                        if (direction == 2) {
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
                switch (phase) {
                    case 0:
                        // Restarts clip 1 of the shared castLevelUpSprite from frame 0, so each skill
                        // 0 cast replays it from the start.
                        castLevelUpSprite.play(1);
                        castLevelUpSprite.setFrameIndex(0);
                        castLevelUpSprite.resetFrame();
                        break;
                }
                break;

            case 2:
                switch (phase) {
                    case 0:
                        if (direction == 2) {
                            animIndex = 1;
                            break;
                        }
                        animIndex = 0;
                        break;
                    case 1:
                        if (direction == 2) {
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
                sparkClip = 1;
                break;

            case 5:
                switch (phase) {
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
                switch (phase) {
                    case 0:
                        animIndex = 7;
                        sparkClip = (direction == 2) ? 0 : 1;
                        // Returns early because both tracks play once here instead of looping, and
                        // the shared play calls at the end would otherwise replace them.
                        skill.anim.playOnce(animIndex);
                        skill.sparkAnim.playOnce(sparkClip);
                        return;
                    case 2:
                        // skill.direction was set from direction above, so this reads the facing passed
                        // in.
                        animIndex = (skill.direction == 2) ? 6 : 4;
                        break;
                }
                break;

            // Always sets a second-sprite clip, which is safe for skill 7 because createSkill
            // always gives it a second sprite.
            case 7:
                if (direction == 2) {
                    animIndex = 1;
                    sparkClip = 3;
                } else {
                    animIndex = 0;
                    sparkClip = 2;
                }
                break;
        }
        // The main sprite plays only when a case chose a clip, so unknown kinds or stages leave it
        // unchanged.
        if (animIndex != -1) {
            skill.anim.play(animIndex);
        }
        if (sparkClip != -1) {
            skill.sparkAnim.play(sparkClip);
        }
    }

    /**
     * Always sends command 3 for the hero first. Then, only while comboWindow is positive,
     * comboStep 0 sets comboNext to 1 and comboStep 1 sets it to 2.
     */
    private void handleAttackKey() {
        dispatchCommand(3, hero);
        {
            {
                if (comboWindow > 0) {
                    switch (comboStep) {
                        case 0: {
                            comboNext = 1;
                            return;
                        }
                        case 1: {
                            comboNext = 2;
                            break;
                        }
                    }
                }
            }
        }
    }

    private void clearCachesPeriodically() {
        // Runs once every EIGHT_SECONDS frames; on all other frames nothing is released.
        if (frameCount % EIGHT_SECONDS == 0L) {
            if (stageMode > 0) {
                markerImage = null;
            }
            // Stays true only if no entry in npcs and none in enemies has a non-null faceAnim.
            // The emote map is unloaded and nulled only in that case.
            boolean emotesUnused = true;
            for (int i = 0; i < npcs.count(); ++i) {
                GameState npc;
                if ((npc = (GameState) npcs.getItem(i)).faceAnim != null) {
                    emotesUnused = false;
                    break;
                }
            }
            if (emotesUnused) {
                for (int i = 0; i < enemies.count(); ++i) {
                    GameSettings enemy;
                    if ((enemy = (GameSettings) enemies.getItem(i)).faceAnim != null) {
                        emotesUnused = false;
                        break;
                    }
                }
                if (emotesUnused && emoteMap != null) {
                    emoteMap.unload();
                    emoteMap = null;
                }
            }
            // Unlike the emote map, this image is dropped on every period, whatever the lists
            // hold.
            if (dialogRect != null) {
                dialogRect = null;
            }
        }
    }

    /**
     * Runs once per tick. It first steps the paired actors, then advances each queued action by
     * kind, then runs a separate hit pass over the queue. Hit testing happens after every action
     * has moved, so boxes reflect this tick's positions.
     */
    private void updateActors() {
        if (this.leftAction != null) {
            this.updatePhase(this.leftAction);
        } else if (this.rightAction != null) {
            this.updatePhase(this.rightAction);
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
                        this.dialogBox.shakeScreen(0);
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
                        this.releaseSkillData(1);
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
                    if (this.barrageTicks == 0) {
                        this.releaseSkillData(4);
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
                    spark.anim = GameUtils.wrapReader(action.anim.getSequences());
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
                    if (hero.player.isOnLastFrame()) {
                        this.updateSpriteAnim(action, 1, action.direction, action.kind);
                        break;
                    }
                    break;
                case 1:
                    // The hero is sent command 0 as its sprite nears its end. This repeats on
                    // every tick that the condition holds while the projectile is in flight.
                    if (hero.player.isNearEnd()) {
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
                    if (hero.player.isNearEnd()) {
                        action.phase = 1;
                        // Skipped when blankTicks is -1, so that value is left untouched here.
                        if (this.viewport.blankTicks != -1) {
                            this.viewport.setBlankTicks(HALF_SECOND);
                        }
                        break;
                    }
                    break;
                case 1:
                    if (action.anim.isNearEnd()) {
                        if (isPastLimit(action, true)) {
                            this.releaseSkillData(3);
                            removeAction4 = true;
                            break;
                        }
                        if (this.viewport.blankTicks != -1) {
                            this.viewport.setBlankTicks(HALF_SECOND);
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
            // With barrageLength 20, dialogBox speed is forced to 0 while barrageTicks is 1 to 17, ticks 18
            // to 20 leave it alone, and tick 21 resets the battle and removes the action.
            case 4:
                boolean removeAction5 = false;
                switch (action.phase) {
                case 1:
                    this.createSkill(-1, action.counter);
                    ++this.barrageTicks;
                    if (this.barrageTicks > this.barrageLength) {
                        this.resetBattle();
                        removeAction5 = true;
                        break;
                    }
                    if (this.barrageTicks < this.barrageLength - 2) {
                        this.dialogBox.shakeScreen(0);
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
            // it drops below ONE_SECOND, then phase 2 keeps counting down and removes the action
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
                    if (this.cooldown < ONE_SECOND) {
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
                        this.dialogBox.shakeScreen(1);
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
                    if (action.counter == 1 && action.sparkAnim.isNearEnd() && hero.command == 9
                            && (hero.player.getSeqId() == 19 || hero.player.getSeqId() == 20)) {
                        this.dispatchCommand(0, hero);
                        --action.counter;
                    }
                    // There are no wall checks here, so only the limit and the map bounds end the
                    // sweep.
                    if (moveAndCheckEdge(action, 0, false)) {
                        if (action.counter == 1 && (hero.player.getSeqId() == 19 || hero.player.getSeqId() == 20)) {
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
                if (pushSpeed != -1 && !isPastLimit(action, false)) {
                    // Push the hero sideways until a wall stops it
                    final int footY = hero.startY + 2;
                    pushSpeed += action.accel;
                    int shift = 0;
                    switch (action.direction) {
                    case 2: {
                        final int highRoom = GameUtils.getTargetWallDistance(hero.startX - 6, footY - 10);
                        final int footRoom = GameUtils.getTargetWallDistance(hero.startX - 6, footY);
                        shift = -Math.min(highRoom, footRoom);
                        break;
                    }
                    case 3: {
                        final int highRoom = GameUtils.getTargetWallDistance(hero.startX + 6, footY - 10);
                        final int footRoom = GameUtils.getTargetWallDistance(hero.startX + 6, footY);
                        shift = Math.min(highRoom, footRoom);
                        break;
                    }
                    }
                    if (shift == 0) {
                        if (++pushBlockedTicks > 10) {
                            pushSpeed = -1;
                        }
                    }
                    else {
                        if (this.tearTicks != 0) {
                            this.tearHitPending = true;
                        }
                    }
                    // The hero, the action's position and its offsetX all move by the same shift,
                    // so the push effect stays attached to the hero. The camera is then clamped to
                    // the new hero position.
                    hero.startX += shift;
                    action.posX += shift;
                    action.offsetX += shift;
                    GameUtils.clampHero(GameCanvas.hero);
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
        // scanned. Only enemies whose unhittableTicks is 0 can be struck.
        if (this.actionQueue.count() != 0) {
            GameCanvas.hitLeft = 0;
            GameCanvas.hitTop = 0;
            GameCanvas.hitWidth = 0;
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
                    if (hitAction.anim.getBoxCount() != 0) {
                        GameCanvas.hitLeft = hitAction.posX + hitAction.anim.getFrameValue(0, (byte)2);
                        GameCanvas.hitTop = hitAction.posY + hitAction.anim.getFrameValue(0, (byte)3);
                        GameCanvas.hitWidth = hitAction.anim.getFrameValue(0, (byte)4);
                        GameCanvas.hitHeight = hitAction.anim.getFrameValue(0, (byte)5);
                        for (int j = 0; j < this.enemies.count(); ++j) {
                            final GameSettings enemy = (GameSettings)this.enemies.getItem(j);
                            if (enemy.unhittableTicks == 0 && ActorController.isInHitBox(enemy)) {
                                this.attackDone = true;
                                switch (hitAction.kind) {
                                case -2: {
                                    // Only sparks whose limit is positive get the status roll,
                                    // which fires when randomRange(0, 100) returns 10 or less. The
                                    // status is applied before the damage.
                                    if (hitAction.limit > 0 && GameUtils.randomRange(0, 100) <= 10) {
                                        this.inflictStatus(enemy, (byte)3, TWO_SECONDS);
                                    }
                                    this.battle.tryAttack(enemy, this.damageAfterDefence(enemy, hitAction.power, false), 2, hitAction.direction, HALF_SECOND, true, true);
                                    break;
                                }
                                case 3: {
                                    // A travelling strike deals no damage until its hero-wait
                                    // phase is over.
                                    if (hitAction.phase == 0) {
                                        break;
                                    }
                                    this.battle.tryAttack(enemy, this.damageAfterDefence(enemy, hitAction.power, false), 20, hitAction.direction, HALF_SECOND, true, true);
                                    break;
                                }
                                case -1:
                                case 2: {
                                    this.battle.tryAttack(enemy, this.damageAfterDefence(enemy, hitAction.power, false), 10, hitAction.direction, HALF_SECOND, true, true);
                                    break;
                                }
                                case 6: {
                                    this.battle.tryAttack(enemy, this.damageAfterDefence(enemy, hitAction.power, true), 6, hitAction.direction, HALF_SECOND, true, true);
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
                        final GameSettings enemy = (GameSettings)this.enemies.getItem(j);
                        if (enemy.unhittableTicks == 0 && this.battle.isCollidingWith(enemy, 0)) {
                            this.attackDone = true;
                            this.inflictStatus(enemy, (byte)3, hitAction.counter);
                            this.battle.tryAttack(enemy, this.damageAfterDefence(enemy, hitAction.power, true), 10, hitAction.direction, 0, true, true);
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
    private static boolean isHeroStunned(final int kind) {
        if (hero.command == 11) {
            return true;
        }
        return false;
    }
    
    /**
     * Shared state machine for the paired actors. Phase 0 waits for castLevelUpSprite to near its end.
     * Phase 1 holds for seven ticks using pairHoldTicks. Phase 2 hit-tests both actors with a box
     * placed beside the hero. Phase 3 moves each actor and hit-tests it at its own position.
     */
    private void updatePhase(final Action action) {
        switch (action.phase) {
        case 0:
            if (this.castLevelUpSprite.isNearEnd()) {
                // Both actors are set even when one is null, because setActorState ignores null.
                setActorState(this.leftAction, 1);
                setActorState(this.rightAction, 1);
                this.pairHoldTicks = 0;
                return;
            }
            break;
        case 1:
            if (this.pairHoldTicks == 7) {
                this.pairHoldTicks = 7;
            }
            else {
                ++this.pairHoldTicks;
            }
            // pairHoldTicks starts at 0 on entering phase 1 and rises by one per tick. It reaches 7 on
            // the seventh tick, when both actors move to phase 2 and the hero is sent command 0.
            if (this.pairHoldTicks == 7) {
                setActorState(this.leftAction, 2);
                setActorState(this.rightAction, 2);
                this.dispatchCommand(0, hero);
                return;
            }
            break;
        case 2:
            // leftAction is tested 17 px to the hero's left (side -1) and rightAction 17 px to the
            // right (side 1). Each is cleared as soon as it lands a hit.
            if (this.checkHit(this.leftAction, -1, true)) {
                this.leftAction = null;
            }
            if (this.checkHit(this.rightAction, 1, true)) {
                this.rightAction = null;
                return;
            }
            break;
        case 3:
            // An actor ends when it hits something, or when moveAndCheckEdge reports an edge with
            // its wall probe 5 px above posY. The null checks guard against an actor already
            // cleared in an earlier tick.
            if (this.leftAction != null && (this.checkHit(this.leftAction, -1, false) || moveAndCheckEdge(this.leftAction, -5, true))) {
                this.leftAction = null;
            }
            if (this.rightAction != null && (this.checkHit(this.rightAction, 1, false) || moveAndCheckEdge(this.rightAction, -5, true))) {
                this.rightAction = null;
            }
            this.releaseSkillData(0);
            break;
        }
    }
    
    private static void setActorState(final Action action, final int phase) {
        if (action != null) {
            action.phase = phase;
        }
    }
    
    /**
     * Builds the hit box and strikes the first enemy that isInHitBox reports. It returns true
     * right after that one hit, so at most one enemy is struck per call. Unlike the queue's hit
     * pass, it does not check unhittableTicks. A null actor, or a frame id of 0, returns false.
     */
    private boolean checkHit(final Action action, final int side, final boolean fromHero) {
        if (action != null && action.anim.getBoxCount() != 0) {
            if (fromHero) {
                // fromHero anchors the box horizontally at the hero's startX shifted by side × 17
                // px. Otherwise it is anchored at the action's own position.
                GameCanvas.hitLeft = hero.startX + side * 17 + action.anim.getFrameValue(0, (byte)2);
                GameCanvas.hitTop = hero.startY + action.anim.getFrameValue(0, (byte)3);
            }
            else {
                GameCanvas.hitLeft = action.posX + action.anim.getFrameValue(0, (byte)2);
                GameCanvas.hitTop = action.posY + action.anim.getFrameValue(0, (byte)3);
            }
            GameCanvas.hitWidth = action.anim.getFrameValue(0, (byte)4);
            GameCanvas.hitHeight = action.anim.getFrameValue(0, (byte)5);
            for (int i = 0; i < this.enemies.count(); ++i) {
                final GameSettings enemy = (GameSettings)this.enemies.getItem(i);
                if (ActorController.isInHitBox(enemy)) {
                    this.attackDone = true;
                    this.battle.tryAttack(enemy, this.damageAfterDefence(enemy, action.power, false), 10, action.direction, 1, false, true);
                    // A positive counter enables a status roll that fires when randomRange(0, 100)
                    // is 10 or less.
                    if (action.counter > 0 && GameUtils.randomRange(0, 100) <= 10) {
                        this.addStatus(enemy, (byte)1);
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
                    // posX is passed to pixelToTileX and posY + yOffset to pixelToTileY.
                    if (action.posX < action.limit || action.posX < 0 || GameUtils.isBlocked(GameUtils.pixelToTileX(action.posX), GameUtils.pixelToTileY(action.posY + yOffset))) {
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
                    if (action.posX > action.limit || action.posX > Camera.mapPixelWidth || GameUtils.isBlocked(GameUtils.pixelToTileX(action.posX), GameUtils.pixelToTileY(action.posY + yOffset))) {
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
     * Damage after the enemy's defence from calcDefence, with a floor of 1. For example, power
     * 30 against a value of 45 yields 1, so every hit deals at least one point.
     */
    private int damageAfterDefence(final GameSettings enemy, final int power, final boolean special) {
        int result;
        if ((result = power - this.calcDefence(enemy, special)) < 1) {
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
            GameCanvas.pushBlockedTicks = 0;
            GameCanvas.pushSpeed = -1;
        }
    }
    
    /**
     * Fills skillValues from computeStat for every index. Each value depends only on skillLevels,
     * so the order of the loop does not matter.
     */
    protected final void recalcStats() {
        for (int i = 0; i < this.skillValues.length; ++i) {
            this.skillValues[i] = this.computeStat(i, this.skillLevels[i]);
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
     * TEN_SECONDS plus twice ONE_SECOND. Indices not listed give 0.
     */
    private int getLimit(final int index) {
        switch (index) {
        case 0: {
            return FIVE_SECONDS;
        }
        case 1: {
            return EIGHT_SECONDS;
        }
        case 2:
        case 6: {
            return TEN_SECONDS;
        }
        case 3:
        case 7: {
            return GameCanvas.twelveSeconds;
        }
        case 4: {
            return GameCanvas.fifteenSeconds;
        }
        case 5: {
            return TEN_SECONDS + (this.skillLevels[5] - 1) * ONE_SECOND;
        }
        default: {
            return 0;
        }
        }
    }

   /**
    * Order matters here: resetBattle and resetCombo are called only while hero is still set, and
    * hero is cleared only after both have run.
    */
   private void resetState(int newState) {
      if (hero != null) {
         this.resetBattle();
      }

      this.resetLevel();
      this.cooldown = 0;
      if (this.battle != null) {
         this.battle.reset();
      }

      this.targetId = Integer.MAX_VALUE;
      this.dialogBox.targetId = -1;
      this.dialogBox.speakerId = Integer.MIN_VALUE;
      this.eventController.clearTalk();
      this.sceneMoves.clear();
      this.attackEffect = null;
      // levelUpMap is nulled without unload here, so the releaseSkillData loop below can only release
      // pairSkillMap and sharedSkillMap.
      this.levelUpMap = null;
      this.emoteMap = null;
      this.hurtFlashMap = null;
      this.hitSparkMap = null;
      this.propEffectMap = null;
      this.propEffectSprite = null;
      this.actionQueue.clear();

      // Asks every skill kind from 0 to 7 to release its data; kinds with no case in
      // releaseSkillData do nothing.
      for(int kind = 0; kind < 8; ++kind) {
         this.releaseSkillData(kind);
      }

      this.hitNumberMap = null;
      this.numberSprite = null;
      this.bulletMapType1 = null;
      this.blastMap = null;
      this.bingdongAura = null;
      this.fangyuAura = null;
      this.healAura = null;
      this.speedAura = null;
      this.attackAura = null;
      this.manaAura = null;
      this.iceAura = null;
      this.fireAura = null;
      this.stunAura = null;
      this.tearAura = null;
      this.propTipImage = null;
      this.ballTipImage = null;
      this.haloImage = null;
      this.shadowImage = null;
      this.markerImage = null;
      this.uiImage = null;
      this.rectImage = null;
      this.frameImage = null;
      this.skillIconImage = null;
      this.skillCdImage = null;
      this.ballRectImage = null;
      this.npcs.clear();
      this.enemies.clear();
      this.barQueue.clear();
      this.shots.clear();
      this.traps.clear();
      this.pendingDrops.clear();
      this.groundItems.clear();
      this.barDrops.clear();
      this.hurtFlashes.clear();
      if (hero != null) {
         this.resetCombo(true);
      }

      this.activeAura = -1;
      GameUtils.clearObjects(this.auraEffects);
      this.resetInput();
      // Cleared only after resetCombo, because resetCombo is guarded by a non-null hero.
      hero = null;
      textBuffer.delete(0, textBuffer.length());
      // viewport is null before the first load, so the shared tile map images are released only
      // when a map exists.
      if (this.viewport != null) {
         this.viewport.resetState();
         Camera.tileMap.releaseImages();
      }

      TileMap2.clearCache();
      colorSwapId = 0;
      this.levelUpShowing = false;
      // The Bag object is kept and only its lists are emptied, so later code can use bag without
      // building it again.
      if (this.bag != null) {
         this.bag.equipStock.clear();
         this.bag.rolledStock.clear();
         this.bag.potionStock.clear();
         this.bag.gambleStock.clear();
         this.bag.challengeStock.clear();
         this.bag.rolledNames.clear();
         this.bag.equipNames.clear();
         this.bag.potionNames.clear();
         this.bag.gambleNames.clear();
         this.bag.challengeNames.clear();
      }

      this.releaseMusic();
   }

   /**
    * Statuses 0 and 1 are cleared through clearStatus first; after that, all four status bytes and
    * icons are zeroed directly.
    */
   private void resetInput() {
      this.shownStatus = -1;
      this.burnTicks = 0;
      this.frozenTicks = 0;
      this.stunTicks = 0;
      this.tearTicks = 0;
      this.clearStatus(null, (byte)0);
      this.clearStatus(null, (byte)1);
      GameUtils.clearBytes(this.heroStatuses);
      GameUtils.clearObjects(this.statusIcons);
   }

   /**
    * index must be the position of action in actionQueue; both sprites are released before the
    * entry is dropped, so nothing in the queue still refers to them.
    */
   protected final void removeAction(Action action, int index) {
      action.anim.release();
      if (action.sparkAnim != null) {
         action.sparkAnim.release();
      }

      this.actionQueue.removeAt(index);
   }

   /**
    * Kind 0 releases only when neither leftAction nor rightAction is set, and it returns right after
    * unloading levelUpMap. Kinds 3 and 4 share sharedSkillMap.
    */
   private void releaseSkillData(int kind) {
      switch(kind) {
      case 0:
         if (this.leftAction == null && this.rightAction == null) {
            if (this.pairSkillMap != null) {
               this.pairSkillMap.unload();
               this.pairSkillMap = null;
               this.pairHoldTicks = 0;
            }

            if (this.levelUpMap != null && !this.levelUpShowing) {
               this.levelUpMap.unload();
               this.levelUpMap = null;
               this.castLevelUpSprite = null;
               this.levelUpSprite = null;
               return;
            }
         }
         break;
      case 3:
      case 4:
         if (this.sharedSkillMap != null) {
            this.sharedSkillMap.unload();
            this.sharedSkillMap = null;
         }
         break;
      default:
         break;
      }

   }

   /**
    * With keepActions false, leftAction and rightAction are cleared first, so the releaseSkillData(0) calls
    * in the loop can unload panel 0. With true, a pending action keeps that panel open.
    */
   protected final void clearActionQueue(boolean keepActions) {
      if (!keepActions) {
         this.leftAction = null;
         this.rightAction = null;
      }

      this.resetBattle();

      // Always removes entry 0, because each removal shifts the rest down; the loop ends when the
      // queue is empty.
      while(0 < this.actionQueue.count()) {
         Action action = (Action)this.actionQueue.getItem(0);
         this.releaseSkillData(action.kind);
         this.removeAction(action, 0);
      }

   }

   /**
    * true drops the UI images and the tile map images and asks for garbage collection; false
    * reloads them and the map data, and needs viewport to be non-null.
    */
   protected final void manageImages(boolean release) {
      if (release) {
         this.shadowImage = null;
         this.uiImage = null;
         this.rectImage = null;
         this.haloImage = null;
         this.markerImage = null;
         this.skillCdImage = null;
         this.ballTipImage = null;
         Camera.tileMap.releaseImages();
         System.gc();
      } else {
         this.shadowImage = GameUtils.loadImage("/aura/shadow");
         this.uiImage = GameUtils.loadImage("/ui/ui5");
         this.rectImage = GameUtils.loadImage("/ui/rect");
         this.haloImage = GameUtils.loadImage("/aura/guanghuan7");
         this.skillCdImage = GameUtils.loadImage("/ui/skill_cd");
         this.ballTipImage = GameUtils.loadImage("/ui/ballTip");
         this.viewport.loadMapData();
      }
   }

   /**
    * Walks enemies and advances each one in battle. An enemy whose state is 17 and whose
    * animation is near its end is finished: it is chased, a drop is rolled, the kill is tallied
    * and the enemy is removed.
    */
   private void updateEnemies() {
      for(int i = 0; i < this.enemies.count(); ++i) {
         GameSettings actor = (GameSettings)this.enemies.getItem(i);
         this.battle.update(actor);
         if (actor.state == 17 && actor.player.isNearEnd()) {
            if (actor.monsterId == 7077) {
               this.eventController.delayTicks = 0;
            }

            this.placePendingDrops(actor);
            this.rollDrop(actor);
            this.eventController.questLog.addProgress(0, actor.monsterId, 1);
            boolean isNew = true;

            // count kills per id, adding a new entry the first time an id is seen
            for(int j = 0; j < this.eventController.killCounts.count(); ++j) {
               int[] entry;
               if ((entry = (int[])this.eventController.killCounts.getItem(j))[0] == actor.monsterId) {
                  ++entry[1];
                  isNew = false;
               }
            }

            if (isNew) {
               int[] entry;
               (entry = new int[2])[0] = actor.monsterId;
               entry[1] = 1;
               this.eventController.killCounts.add(entry);
            }

            if (isSpecialMonsterId(actor.monsterId)) {
               frameDelay = 70L;
            }

            this.enemies.removeAt(i);
            // Steps back after removeAt, so the element that shifted into slot i is not skipped.
            --i;
         }
      }

   }

   /**
    * Only state 0 or 5 can count as off-screen. The actor's frame box is moved by the camera
    * and tested against the 240 by 320 area at the origin; the method returns true only when they
    * do not overlap.
    */
   private static boolean isOffScreen(GameSettings actor) {
      if (actor.state != 0 && actor.state != 5) {
         return false;
      } else if (GameUtils.rectsOverlap(actor.posX + actor.player.getFrameX(actor.player.getSeqId()) - Camera.cameraX, actor.posY + actor.player.getFrameY(actor.player.getSeqId()) - Camera.cameraY, actor.player.getFrameWidth(actor.player.getSeqId()), actor.player.getFrameHeight(actor.player.getSeqId()), 0, 0, 240, 320)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Runs a small state machine per monster, keyed on command, with timer counting frames. Monsters
    * whose id is -1 are skipped. animIndex starts at -1 each time, so the animation changes
    * only when a case sets it.
    */
   private void updateNpcs() {
      for(int i = 0; i < this.npcs.count(); ++i) {
         GameState monster;
         if ((monster = (GameState)this.npcs.getItem(i)).id != -1) {
            this.animIndex = -1;
            switch(monster.command) {
            case 0:
               if (!monster.animLocked) {
                  this.animIndex = 0;
               }
               break;
            // Moving state: facing selects the direction, where 2 lowers startX by speed and 3
            // raises it. The monster pauses in state 7 when its timer expires or it passes its
            // bound, and reaching the bound also flips its direction.
            case 1:
               --monster.timer;
               switch(monster.facing) {
               case 2:
                  if (monster.timer < 1) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.command = 7;
                  } else if (monster.startX < monster.walkMinX) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.command = 7;
                     monster.facing = 3;
                  } else {
                     monster.startX -= monster.speed;
                     this.animIndex = 3;
                  }
                  break;
               case 3:
                  if (monster.timer < 1) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.command = 7;
                  } else if (monster.startX > monster.walkMaxX) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.command = 7;
                     monster.facing = 2;
                  } else {
                     monster.startX += monster.speed;
                     this.animIndex = 4;
                  }
                  break;
               default:
                  break;
               }
               break;
            // Pause state: plays animation 0 and goes back to moving with a new timer of 14 to 18
            // frames.
            case 7:
               this.animIndex = 0;
               --monster.timer;
               if (monster.timer < 1) {
                  monster.command = 1;
                  monster.timer = GameUtils.randomRange(14, 18);
               }
               break;
            // Inside the hurt box span widened by 5 on each side, the monster plays animation 0.
            // Outside it, the monster turns toward the hero: facing 3 with animation 2 when the
            // hero is to the right, otherwise facing 2 with animation 1.
            case 23:
               if (hurtLeft - 5 < monster.startX && monster.startX < hurtLeft + hurtWidth + 5) {
                  this.animIndex = 0;
               } else if (GameUtils.isHeroRightOfNpc(monster)) {
                  monster.facing = 3;
                  this.animIndex = 2;
               } else {
                  monster.facing = 2;
                  this.animIndex = 1;
               }

               // Opens a dialog only for the targeted monster when pressedKeys is 32 and state is not
               // 19. Without a grid the dialog simply becomes active; with a grid, one grid entry
               // is picked at random as the position.
               if (this.targetId == monster.id && pressedKeys == 32 && this.state != 19) {
                  this.eventController.talkDone = false;
                  this.eventController.talkTargetId = this.targetId;
                  if (monster.grid == null) {
                     this.dialogBox.speakerId = Integer.MIN_VALUE;
                     this.eventController.talkDone = true;
                  } else {
                     this.state = 23;
                     this.dialogBox.dialogKey = this.eventController.textKey;
                     this.dialogBox.startDialogWith(monster.grid[GameUtils.randomRange(0, monster.grid.length - 1)], this.eventController.textKey);
                  }

                  this.clearKeys();
               }
               break;
            default:
               break;
            }

            // Monsters with level 8031 never have their animation changed here.
            if (this.animIndex != -1 && monster.roleCode != 8031) {
               monster.player.play(this.animIndex);
            }
         }
      }

   }

   /**
    * Prop ids use only the base name. Qualities 1 and 2 put both affix names from slots 23 and 24
    * before the base name; qualities 3 and 4 put slot 23 before it and slot 24 after it. Note that
    * the shared textBuffer is reused for every call.
    */
   protected final String buildItemName(short[] item) {
      if (isPropId(item[0])) {
         return this.loadItemName(item[0]);
      } else {
         switch(item[20]) {
         case 1:
         case 2:
            textBuffer.setLength(0);
            textBuffer.append(this.loadItemFirstName(item[23]));
            textBuffer.append(this.loadItemFirstName(item[24]));
            textBuffer.append(this.loadItemName(item[0]));
            return textBuffer.toString();
         case 3:
         case 4:
            textBuffer.setLength(0);
            textBuffer.append(this.loadItemFirstName(item[23]));
            textBuffer.append(this.loadItemName(item[0]));
            textBuffer.append(this.loadItemFirstName(item[24]));
            return textBuffer.toString();
         default:
            return this.loadItemName(item[0]);
         }
      }
   }

   /**
    * Props are never changed. Mode 0 jitters the nonzero stat pairs and keeps the first value of
    * each pair at least 1. Mode 1 scales stats by the quality in slot 20, rolls affixes, and then
    * sets slot 21 to 0.
    */
   protected final void applyModifier(short[] item, int mode) {
      if (isPropId(item[0])) {
         return;
      }

      switch(mode) {
      case 0:
         if (item[9] != 0) {
            item[9] += (short)GameUtils.randomRange(-1, 1);
            item[10] += (short)GameUtils.randomRange(-3, 3);
            if (item[9] < 1) {
               item[9] = 1;
            }
         }

         if (item[11] != 0) {
            item[11] += (short)GameUtils.randomRange(-1, 1);
            item[12] += (short)GameUtils.randomRange(-4, 4);
            if (item[11] < 1) {
               item[11] = 1;
            }
         }

         if (item[13] != 0) {
            item[13] += (short)GameUtils.randomRange(-1, 1);
            if (item[13] < 1) {
               item[13] = 1;
            }
         }

         if (item[14] != 0) {
            item[14] += (short)GameUtils.randomRange(-5, 5);
            if (item[14] < 1) {
               item[14] = 1;
               return;
            }
         }
         break;
      // Quality 1 multiplies nonzero slots 9 to 14 by 1.2 (50 becomes 60). A roll of 1 to 49 then
      // picks a skill kind, and 50 to 100 picks an effect type.
      case 1:
         switch(item[20]) {
         case 1:
            for(int i = 0; i < 6; ++i) {
               if (item[i + 9] != 0) {
                  item[i + 9] = (short)(item[i + 9] * 1200 / 1000);
               }
            }

            int roll;
            if ((roll = GameUtils.randomRange(1, 100)) < 50) {
               rollSkillKind(item);
            } else {
               this.rollEffectType(item);
            }
            break;
         // Quality 2 multiplies by 1.5 (40 becomes 60) and rolls both a skill kind and an effect
         // type.
         case 2:
            for(int i = 0; i < 6; ++i) {
               if (item[i + 9] != 0) {
                  item[i + 9] = (short)(item[i + 9] * 1500 / 1000);
               }
            }

            rollSkillKind(item);
            this.rollEffectType(item);
            break;
         // Item kind 1 clears slot 7; kinds 2 and 4 fall through and clear both 7 and 8; kind 3
         // clears only 8.
         case 3:
            switch(item[1]) {
            case 1:
               item[7] = -1;
               break;
            case 2:
            case 4:
               item[7] = -1;
            case 3:
               item[8] = -1;
               break;
            default:
               break;
            }

            for(int i = 0; i < 6; ++i) {
               if (item[i + 9] != 0) {
                  // Doubles each nonzero value and adds 20, so 15 becomes 50.
                  item[i + 9] = (short)((item[i + 9] << 1) + 20);
               }
            }

            this.setSkillSlot(item);
            break;
         case 4:
            // Quality 4 applies only to ids accepted by isValidEquipId. Nonzero slots 9 to 14
            // become three times the value plus 40 (10 becomes 70), and slots 15 to 21 are
            // multiplied by 1.2.
            if (isValidEquipId(item[0])) {
               for(int i = 0; i < 6; ++i) {
                  if (item[i + 9] != 0) {
                     item[i + 9] = (short)(item[i + 9] * 3000 / 1000 + 40);
                  }
               }

               for(int i = 0; i < 7; ++i) {
                  item[i + 15] = (short)(item[i + 15] * 1200 / 1000);
               }

               this.setSkillSlot(item);
            }
            break;
         default:
            break;
         }

         item[21] = 0;
         break;
      default:
         break;
      }

   }

   /**
    * The chance for tier comes from dropRates. Tier 0 is reduced by difficulty2, maxStats[20] cuts
    * 2% per point, and difficultyBoost can halve it. The roll runs from 1 to that range: with a
    * range of 400 and a roll of 100, index 4 (1) and index 3 (13) fail and index 2 (114) matches,
    * so 2 is returned.
    */
   private short rollRarity(int tier) {
      int chance = dropRates[tier];
      if (tier == 0) {
         chance -= this.difficulty2 * 8000;
      }

      int range = chance - chance * this.maxStats[20] / 50;
      if (this.difficultyBoost == 1) {
         range >>= 1;
      }

      int roll = GameUtils.randomRange(1, range);

      for(int i = dropRates.length - 1; i >= 0; --i) {
         if (roll <= dropRates[i]) {
            return (short)i;
         }
      }

      return 0;
   }

   /**
    * Tier 6 uses the index 1 range; any other tier indexes dropRates directly, so it must be 0 to
    * 4. For tier 3 the roll is 1 to 13, where 1 gives 4 and anything else gives 3.
    */
   protected static short rollTier(int tier) {
      short chance;
      switch(tier) {
      case 6:
         chance = dropRates[1];
         break;
      default:
         chance = dropRates[tier];
         break;
      }

      int roll = GameUtils.randomRange(1, chance);

      for(int i = dropRates.length - 1; i >= 0; --i) {
         if (roll <= dropRates[i]) {
            return (short)i;
         }
      }

      return 0;
   }

   /**
    * Props and quality-0 items return the raw slot. For quality items only indexes 3 and 4 are
    * derived and every other index returns 0. For index 3, quality 1 multiplies by 1.5 (20 becomes
    * 30), 2 and 6 double, 3 quadruples, and 4 multiplies by 8. For index 4 the factors are 1.2,
    * 1.4, 1.6 and 2.
    */
   protected final short getStat(short[] item, int index) {
      if (!isPropId(item[0]) && item[20] != 0) {
         switch(index) {
         case 3:
            switch(item[20]) {
            case 1:
               return (short)(item[3] + (item[3] >> 1));
            case 2:
            case 6:
               return (short)(item[3] << 1);
            case 3:
               return (short)(item[3] << 2);
            case 4:
               return (short)(item[3] << 3);
            default:
               return 0;
            }
         case 4:
            switch(item[20]) {
            case 1:
               return (short)(item[4] * 120 / 100);
            case 2:
               return (short)(item[4] * 140 / 100);
            case 3:
               return (short)(item[4] * 160 / 100);
            case 4:
               return (short)(item[4] << 1);
            default:
               return 0;
            }
         default:
            break;
         }

         return 0;
      }

      return item[index];
   }

   /**
    * Copies the quality into slot 21 and jitters the stats with mode 0, and stops if
    * setBlockedStats reports true. Qualities 0 to 2 then have slots 5 and 6 zeroed, slots 7 and 8
    * set to -1 and slots 15 to 19 zeroed; qualities 3 and 4 keep their slots.
    */
   private void resetItemSlots(short[] item) {
      item[21] = item[20];
      this.applyModifier(item, 0);
      if (this.setBlockedStats(item)) {
         return;
      }

      switch(item[20]) {
      case 0:
         item[5] = 0;
         item[6] = 0;
         item[7] = -1;
         item[8] = -1;

         for(int i = 0; i < 5; ++i) {
            item[i + 15] = 0;
         }
         break;
      case 1:
      case 2:
         item[5] = 0;
         item[6] = 0;
         item[7] = -1;
         item[8] = -1;

         for(int i = 0; i < 5; ++i) {
            item[i + 15] = 0;
         }
         return;
      case 3:
         return;
      case 4:
         return;
      default:
         break;
      }

   }

   /**
    * Item kinds 2 and 3 roll one of six skills into slots 23 and 7, with odds of 10, 20, 21, 9, 20
    * and 20 percent. Other kinds roll one of four into slots 23 and 8, with odds of 10, 10, 40 and
    * 40 percent.
    */
   private static void rollSkillKind(short[] item) {
      int roll = GameUtils.randomRange(1, 100);
      if (item[1] != 2 && item[1] != 3) {
         if (roll <= 10) {
            item[23] = 6;
            item[8] = 0;
         } else if (roll <= 20) {
            item[23] = 7;
            item[8] = 3;
         } else if (roll <= 60) {
            item[23] = 8;
            item[8] = 2;
         } else {
            item[23] = 9;
            item[8] = 1;
         }
      } else if (roll <= 10) {
         item[23] = 0;
         item[7] = 0;
      } else if (roll <= 30) {
         item[23] = 1;
         item[7] = 2;
      } else if (roll <= 51) {
         item[23] = 2;
         item[7] = 3;
      } else if (roll <= 60) {
         item[23] = 3;
         item[7] = 5;
      } else if (roll <= 80) {
         item[23] = 4;
         item[7] = 1;
      } else {
         item[23] = 5;
         item[7] = 4;
      }

   }

   /**
    * Cumulative thresholds give effect types 10 to 20 odds of 6, 3, 7, 3, 20, 5, 18, 7, 10, 10 and
    * 11 percent. The bonus from affixBonus is then added to the stat slots tied to the chosen
    * type.
    */
   private void rollEffectType(short[] item) {
      int roll;
      if ((roll = GameUtils.randomRange(1, 100)) <= 6) {
         item[24] = 10;
      } else if (roll <= 9) {
         item[24] = 11;
      } else if (roll <= 16) {
         item[24] = 12;
      } else if (roll <= 19) {
         item[24] = 13;
      } else if (roll <= 39) {
         item[24] = 14;
      } else if (roll <= 44) {
         item[24] = 15;
      } else if (roll <= 62) {
         item[24] = 16;
      } else if (roll <= 69) {
         item[24] = 17;
      } else if (roll <= 79) {
         item[24] = 18;
      } else if (roll <= 89) {
         item[24] = 19;
      } else {
         item[24] = 20;
      }

      switch(item[24]) {
      case 10:
         item[5] += affixBonus(item);
         break;
      case 11:
         item[5] += affixBonus(item);
         break;
      case 12:
         item[6] += affixBonus(item);
         break;
      case 13:
         item[6] += affixBonus(item);
         break;
      case 14:
         item[10] += affixBonus(item);
         item[12] += affixBonus(item);
         break;
      case 15:
         item[10] += affixBonus(item);
         item[12] += affixBonus(item);
         break;
      case 16:
         item[13] += affixBonus(item);
         item[14] += affixBonus(item);
         break;
      case 17:
         item[13] += affixBonus(item);
         item[14] += affixBonus(item);
         break;
      case 18:
         item[15] += affixBonus(item);
         item[16] += affixBonus(item);
         break;
      case 19:
         item[18] += affixBonus(item);
         break;
      case 20:
         item[19] += affixBonus(item);
         break;
      default:
         break;
      }

   }

   /**
    * The bonus grows with the item level in slot 22. With type 11 and level 10 it is 10*10+20,
    * which is 120; types 18 to 20 always give 2.
    */
   protected static int affixBonus(short[] item) {
      short effect = item[24];
      short level = item[22];
      switch(effect) {
      case 10:
         return level * 5 + 10;
      case 11:
         return level * 10 + 20;
      case 12:
         return (level << 1) + 10;
      case 13:
         return level * 5 + 20;
      case 14:
         return (level << 1) + 5;
      case 15:
         return (level << 2) + 10;
      case 16:
         return (level << 1) + 10;
      case 17:
         return (level << 2) + 20;
      case 18:
      case 19:
      case 20:
         return 2;
      default:
         return 0;
      }
   }

   /**
    * Quality 3 stores 21 plus the level index in slot 23. Other qualities store 33 plus 12 per
    * item kind above 1, plus the level index, in slot 24; kind 2 at level 30 gives 33+12+6, which
    * is 51.
    */
   private void setSkillSlot(short[] item) {
      int levelIndex = getLevelIndex(item[2]);
      if (item[20] == 3) {
         item[23] = (short)(levelIndex + 21);
      } else {
         item[24] = (short)(33 + (item[1] - 1) * 12 + levelIndex);
      }

   }

   /**
    * Divides the level by 5, except that 60 maps to 11 instead of 12, so levels 55 to 60 all give
    * 11.
    */
   protected static int getLevelIndex(int level) {
      return level == 60 ? 11 : level / 5;
   }

   /**
    * Props always stack and return true. Equipment needs effectiveEnergy above 0; otherwise it
    * returns false and nothing is added. It keeps the quality already in slot 20 but rerolls the
    * slots.
    */
   protected final boolean addItem(short id, int count, short[] item) {
      if (isPropId(id)) {
         this.addPropStack(id, count, item);
      } else {
         if (this.effectiveEnergy <= 0) {
            return false;
         }

         this.resetItemSlots(item);
         this.bagItems.add(item);
         this.recomputeStats();
      }

      return true;
   }

   /**
    * Builds an item from the template for id. Equipment takes its level from stats[1] and returns
    * null when effectiveEnergy is not above 0. Unlike createItemSimple, it does not apply the mode
    * 1 quality bonuses.
    */
   protected final short[] createItem(short id, int quality, int count) {
      short[] item = this.loadItemData(id);
      if (isPropId(id)) {
         this.addPropStack(id, count, item);
      } else {
         if (this.effectiveEnergy <= 0) {
            return null;
         }

         item[20] = (short)quality;
         item[22] = this.stats[1];
         this.resetItemSlots(item);
         this.bagItems.add(item);
         this.recomputeStats();
      }

      return item;
   }

   /**
    * Returns the item without adding it anywhere. A prop gets a count of 1; equipment is rolled
    * and then given its quality bonuses through applyModifier mode 1.
    */
   protected final short[] createItemSimple(short id, int quality) {
      short[] item = this.loadItemData(id);
      if (isPropId(id)) {
         item[DURABILITY_INDEX] = 1;
      } else {
         item[20] = (short)quality;
         item[22] = this.stats[1];
         this.resetItemSlots(item);
         this.applyModifier(item, 1);
      }

      return item;
   }

   /**
    * Ids 1026 to 1033 also add count to bag entries 0 to 7. Existing stacks of the same id are
    * topped up to 99 first, and any remainder becomes item as one new stack.
    */
   private void addPropStack(short id, int count, short[] item) {
      this.eventController.questLog.addProgress(1, id, count);
      if (item[0] >= 1026 && item[0] <= 1033) {
         this.bag.addEntry(item[0] - 1026, count);
      }

      // fill existing stacks of the same id up to 99 first
      for(int i = 0; i < this.propItems.count(); ++i) {
         short[] stack;
         if ((stack = (short[])this.propItems.getItem(i))[0] == id) {
            while(stack[DURABILITY_INDEX] < 99 && count > 0) {
               ++stack[DURABILITY_INDEX];
               --count;
            }
         }
      }

      if (count > 0) {
         item[DURABILITY_INDEX] = (short)count;
         this.propItems.add(item);
         // Id 1017 only ever turns paused on, and mirrors the value into GameState.debugMode.
         if (id == 1017 && !hero.paused) {
            hero.paused = !hero.paused;
            GameState.debugMode = hero.paused;
         }
      }

      // Runs after every pickup for both potion kinds, so newly stacked potions can be used at
      // once.
      this.autoUsePotions(true);
      this.autoUsePotions(false);
   }

    /**
     * Removes amount units (its sign is ignored) from entries with this id, in list order. An
     * entry with more units absorbs the rest and stops the loop. An entry with exactly the rest is
     * zeroed and removed. An entry with fewer is removed and its count subtracted. Example:
     * entries of 3 and 5 and amount 6: the first is removed and remaining becomes 3, then the
     * second drops to 2.
     */
    protected final void consumeItem(short itemId, int amount) {
        int remaining = Math.abs(amount);
        ObjectList list = selectItemList(itemId);
        boolean emptied = false;
        for (int i = 0; i < list.count(); i++) {
            short[] entry;
            if ((entry = (short[]) list.getItem(i))[0] == itemId) {
                if (entry[DURABILITY_INDEX] > remaining) {
                    entry[DURABILITY_INDEX] -= remaining;
                    break;
                }
                if (entry[DURABILITY_INDEX] == remaining) {
                    entry[DURABILITY_INDEX] -= remaining;
                    // Identity comparison, so the reference is cleared only when the used-up entry
                    // is the very array held in that field.
                    if (entry == key7Item) {
                        key7Item = null;
                        emptied = true;
                    }
                    if (entry == key9Item) {
                        key9Item = null;
                        emptied = true;
                    }
                    // Only for id 1017, and only while lockB is 0, does using up the entry clear
                    // the hero's pause and the shared GameState.debugMode flag.
                    if (entry[0] == 1017 && lockB == 0) {
                        hero.paused = false;
                        GameState.debugMode = hero.paused;
                    }
                    list.removeAt(i);
                    // Stats are recomputed only when an entry is removed in this branch, not in
                    // the partial-consumption branch below.
                    recomputeStats();
                    break;
                }
                remaining -= entry[DURABILITY_INDEX];
                list.removeAt(i);
                // Removal shifts the next element into slot i, so i steps back to avoid skipping
                // it.
                i--;
            }
        }
        // Passes the negated value left in remaining, which is the amount taken from the last
        // entry touched, or the whole amount when no entry matched.
        eventController.questLog.addProgress(1, itemId, -remaining);
        // The alert is raised only when an equipped entry ran out and the canvas is in state 0.
        if (emptied && state == 0) {
            addAlert("\u6d88\u8017\u54c1\u5df2\u7528\u5c3d\uff01");
        }
    }

    /**
     * Removes the first bag entry that equals values at every one of the listed columns, then
     * recomputes stats. Entries that differ in any other column still match.
     */
    protected final void removeBagItem(short[] values) {
        int[] keys = {25, 0, 22, 23, 24, 20, 9, 10, 11, 12, 13, 14};
        for (int i = 0; i < bagItems.count(); i++) {
            short[] entry = (short[]) bagItems.getItem(i);
            int k;
            // The empty loop moves k forward while the columns agree, so k reaching keys.length
            // means every key column matched.
            for (k = 0; k < keys.length && entry[keys[k]] == values[keys[k]]; k++) {
            }
            if (k == keys.length) {
                bagItems.removeAt(i);
                recomputeStats();
                return;
            }
        }
    }

    /**
     * Ids below 2000, negative ones included, go to propItems and all others to bagItems.
     */
    protected final ObjectList selectItemList(short itemId) {
        if (isPropId(itemId)) {
            return propItems;
        }
        return bagItems;
    }

    // Queues a message unless it is already queued.
    private void addMessage(String text, boolean urgent) {
        // Duplicates are detected with equals, so the same text cannot be queued twice.
        for (int i = 0; i < messageQueue.count(); i++) {
            if (text.equals(messageQueue.getItem(i))) {
                return;
            }
        }
        // With a message already pending, each new one shortens the remaining delay by
        // ONE_SECOND, clamped at 0. With nothing pending, the delay restarts at THREE_SECONDS.
        if (messageDelay != 0) {
            messageDelay -= ONE_SECOND;
            messageDelay = messageDelay < 0 ? 0 : messageDelay;
        } else {
            messageDelay = THREE_SECONDS;
        }
        messageQueue.add(text);
    }

    /**
     * Keeps one alert slot: an empty queue gets the text inserted at the front, otherwise item 0
     * is overwritten. Each new distinct alert restarts alertTimer at ONE_SECOND.
     */
    private void addAlert(String text) {
        for (int i = 0; i < alertQueue.count(); i++) {
            if (text.equals(alertQueue.getItem(i))) {
                return;
            }
        }
        if (alertQueue.count() == 0) {
            alertQueue.insertAtFront(0, text);
        } else {
            alertQueue.setItem(0, text);
        }
        alertTimer = ONE_SECOND;
    }

    /**
     * Returns a new copy of the 7-string row whose column 1 equals id, or null after printing a
     * message. Each file covers 20 ids. Example: id 1045 gives 45 / 20 = 2, so file 03 is loaded.
     */
    protected final String[] loadEnemyPath(int id) {
        String[] result = new String[7];
        int fileNo = id % 1000 / 20;
        // The table is reloaded only when the requested file differs from the one cached.
        if (pathTableKey != -fileNo - 1) {
            pathTable = GameUtils.loadStringTable("/data/path_enemy/path_enemy_0" + (fileNo + 1) + ".txt");
            pathTableKey = -fileNo - 1;
        }
        int rows = pathTable.length / 7;
        for (int row = 0; row < rows; row++) {
            if (pathTable[1 + row * 7].equals(String.valueOf(id))) {
                System.arraycopy(pathTable, row * 7, result, 0, result.length);
                return result;
            }
        }
        System.out.println("\u672a\u627e\u5230\u6307\u5b9a\u602a\u7269\u8def\u5f84:  " + id);
        return null;
    }

    /**
     * Copies the 29-short row whose first value equals id into out, which must have at least 29
     * slots, and returns out, or null if no row matches. Each file covers 5 ids. Example: id 12
     * gives 12 / 5 = 2, so file 03 is loaded.
     */
    private short[] loadEnemyStats(int id, short[] out) {
        int fileNo = id % 1000 / 5;
        if (enemyDataFile != fileNo) {
            enemyData = GameUtils.loadShortTable("/data/enemy_data/enemy_data_0" + (fileNo + 1) + ".txt");
            enemyDataFile = fileNo;
        }
        int count = enemyData.length / 29;
        for (int row = 0; row < count; row++) {
            if (enemyData[row * 29] == id) {
                System.arraycopy(enemyData, row * 29, out, 0, 29);
                return out;
            }
        }
        System.out.println("\u672a\u627e\u5230\u6307\u5b9a\u602a\u5c5e\u6027");
        return null;
    }

    /**
     * Loads the whole prop or equipment matrix on every call, with no caching, and returns one of
     * its rows rather than a copy made here. Example: id 2013 gives 13 / 5 = 2, so file 03 is read
     * and row 13 % 5 = 3 is returned.
     */
    private short[] loadItemData(short itemId) {
        int fileNo = itemId % 1000 / 5;
        short[][] table;
        if (isPropId(itemId)) {
            table = GameUtils.loadShortMatrix("/data/prop_data/prop_data_0" + (fileNo + 1) + ".txt");
        } else {
            table = GameUtils.loadShortMatrix("/data/equip_data/equip_data_0" + (fileNo + 1) + ".txt");
        }
        return table[itemId % 1000 % 5];
    }

    /**
     * Names are cached in nameCache: props use slot id % 1000 and equipment uses id % 1000 + 52, so
     * prop 7 goes to slot 7 and equipment 2003 to slot 55. Files hold name and id pairs. An id
     * that is not found returns null and is not cached.
     */
    protected final String loadItemName(short itemId) {
        int slot;
        if (isPropId(itemId)) {
            slot = itemId % 1000;
        } else {
            slot = itemId % 1000 + 52;
        }
        if (nameCache[slot] != null) {
            return nameCache[slot];
        }
        int fileNo = itemId % 1000 / 5;
        String[] lines;
        if (isPropId(itemId)) {
            lines = GameUtils.loadStringTable("/data/prop_name/prop_name_0" + (fileNo + 1) + ".txt");
        } else {
            lines = GameUtils.loadStringTable("/data/equip_name/equip_name_0" + (fileNo + 1) + ".txt");
        }
        for (int j = 0; j < lines.length >> 1; j++) {
            if (Integer.parseInt(lines[(j << 1) + 1]) == itemId) {
                nameCache[slot] = lines[j << 1];
                return nameCache[slot];
            }
        }
        return null;
    }

    /**
     * Shares nameCache at slot itemId + 109, with no % 1000 reduction, so ids must be below
     * 81 to fit the 190 slots. Here the pairs are id first, then name. Id -1 returns an empty
     * string without a lookup.
     */
    private String loadItemFirstName(short itemId) {
        if (itemId == -1) {
            return "";
        }
        int slot = itemId + 109;
        if (nameCache[slot] != null) {
            return nameCache[slot];
        }
        int fileNo = itemId % 1000 / 5;
        String[] lines = GameUtils.loadStringTable("/data/equip_first_name/equip_first_name_0" + (fileNo + 1) + ".txt");
        for (int j = 0; j < lines.length >> 1; j++) {
            if (itemId == Short.parseShort(lines[j << 1])) {
                nameCache[slot] = lines[(j << 1) + 1];
                return nameCache[slot];
            }
        }
        return null;
    }

    /**
     * Clears three rectangles, then refills them from the hero's markers. Column 1 picks the
     * rectangle, columns 2 and 3 are offsets added to the hero position, and columns 4 and 5 are
     * copied as they are. A later marker of the same kind overwrites an earlier one.
     */
    private static void resetZones() {
        hurtLeft = 0;
        hurtTop = 0;
        hurtWidth = 0;
        hurtHeight = 0;
        strikeLeft = 0;
        strikeTop = 0;
        strikeWidth = 0;
        strikeHeight = 0;
        // The kind-0 rectangle starts at -1 rather than 0.
        bodyLeft = -1;
        bodyTop = -1;
        bodyWidth = -1;
        bodyHeight = -1;
        for (int i = 0; i < hero.player.getBoxCount(); i++) {
            switch (hero.player.getFrameValue(i, (byte) 1)) {
                case 0:
                    bodyLeft = hero.startX + hero.player.getFrameValue(i, (byte) 2);
                    bodyTop = hero.startY + hero.player.getFrameValue(i, (byte) 3);
                    bodyWidth = hero.player.getFrameValue(i, (byte) 4);
                    bodyHeight = hero.player.getFrameValue(i, (byte) 5);
                    break;
                case 1:
                    strikeLeft = hero.startX + hero.player.getFrameValue(i, (byte) 2);
                    strikeTop = hero.startY + hero.player.getFrameValue(i, (byte) 3);
                    strikeWidth = hero.player.getFrameValue(i, (byte) 4);
                    strikeHeight = hero.player.getFrameValue(i, (byte) 5);
                    break;
                case 2:
                    hurtLeft = hero.startX + hero.player.getFrameValue(i, (byte) 2);
                    hurtTop = hero.startY + hero.player.getFrameValue(i, (byte) 3);
                    hurtWidth = hero.player.getFrameValue(i, (byte) 4);
                    hurtHeight = hero.player.getFrameValue(i, (byte) 5);
                    break;
            }
        }
    }

    /**
     * Advances each countdown by one tick, stopping at zero. Reaching zero on stunTicks and
     * stanceTicks triggers extra actions.
     */
    protected final void updateTimers() {
        if (comboWindow != 0) {
            comboWindow--;
        }
        if (hero.timer != 0) {
            hero.timer--;
        }
        if (stunTicks != 0) {
            stunTicks--;
            if (stunTicks == 0) {
                // Clearing status 3 through clearStatus is what sends command 0 to the hero.
                clearStatus(null, (byte) 3);
            }
        }
        if (bonus != 0) {
            bonus--;
        }
        if (hero.command == 0) {
            if (stanceTicks != 0) {
                stanceTicks--;
            } else if (hero.player.getBoxCount() != 0) {
                dispatchCommand(0, hero);
            }
        } else if (stanceTicks != EIGHT_SECONDS) {
            stanceTicks = EIGHT_SECONDS;
        }
        if (hero.command != 3) {
            lastHitFrame = -1;
        }
        if (reversedTicks != 0) {
            reversedTicks--;
        }
        for (int i = 0; i < skillSlots.count(); i++) {
            int[] timer;
            if ((timer = (int[]) skillSlots.getItem(i))[2] != 0) {
                timer[2]--;
            }
        }
    }

    // Rolls the enemy's drop table once per drop count.
    private void rollDropTable(GameSettings enemy) {
        // stats[14] gives the number of rolls. Each roll scans five pairs: stats[18 + 2i] is an
        // item id and stats[19 + 2i] a threshold, and the first threshold at or above the roll
        // wins, so thresholds act cumulatively. Example: thresholds 30, 60, 100 and roll 45 pick
        // the second pair. A roll above every threshold yields nothing.
        for (short remaining = enemy.stats[14]; remaining > 0; remaining--) {
            int roll;
            // When difficulty2 is nonzero the roll tops out at 95 instead of 100, so it meets a
            // threshold at least as often.
            if (difficulty2 != 0) {
                roll = GameUtils.randomRange(1, 95);
            } else {
                roll = GameUtils.randomRange(1, 100);
            }
            // Enemy 7077 always yields item 2056 once and skips all remaining rolls.
            if (enemy.stats[0] == 7077) {
                addPendingDrop((short) 2056, enemy);
                return;
            }
            for (int i = 0; i < 5; i++) {
                if (roll <= enemy.stats[19 + (i << 1)]) {
                    addPendingDrop(enemy.stats[18 + (i << 1)], enemy);
                    break;
                }
            }
        }
    }

    /**
     * Ids of 0 or below mean no drop. The record puts the enemy id at index 0 and copies the data
     * row after it, so the row must fit in record.length - 1 shorts: 9 for props and 26 for
     * equipment.
     */
    private void addPendingDrop(short itemId, GameSettings enemy) {
        if (itemId > 0) {
            short[] base = loadItemData(itemId);
            short[] record;
            if (isPropId(itemId)) {
                record = new short[propRowLength + 1];
            } else {
                record = new short[27];
                // Equipment rarity uses tier 2 for special monsters, tier 1 for multi-life enemies
                // only when difficulty2 is 1, and tier 0 otherwise.
                if (isSpecialMonsterId(enemy.monsterId)) {
                    base[20] = rollRarity(2);
                } else if (hasMultipleLives(enemy) && difficulty2 == 1) {
                    base[20] = rollRarity(1);
                } else {
                    base[20] = rollRarity(0);
                }
                base[22] = enemy.stats[1];
                setBlockedStats(base);
            }
            record[0] = (short) enemy.id;
            System.arraycopy(base, 0, record, 1, base.length);
            pendingDrops.add(record);
        }
    }

    /**
     * Rebuilds the drop list from scratch, so earlier drop records are lost on every call.
     */
    protected final void rerollPendingDrops() {
        pendingDrops.clear();
        for (int i = 0; i < enemies.count(); i++) {
            rollDropTable((GameSettings) enemies.getItem(i));
        }
    }

    /**
     * Because addPendingDrop calls this only for non-prop ids, it affects only ids from 2048 up,
     * forcing column 20 to 4 and column 21 to 0.
     */
    private boolean setBlockedStats(short[] values) {
        if (!isValidEquipId(values[0])) {
            values[20] = 4;
            values[21] = 0;
            return true;
        }
        return false;
    }

    protected static boolean isPropId(short itemId) {
        if (itemId < 2000) {
            return true;
        }
        return false;
    }

    private static boolean isValidEquipId(short itemId) {
        if (itemId < 2048) {
            return true;
        }
        return false;
    }

    /**
     * The order of creation matters: storyPlayer needs dialogBox before setArena, and eventScript needs
     * eventController as its listener. Loading a save restores frameCount from the slot's stored time, and
     * a new game starts it at 0.
     */
    private void initGame(boolean fromSave) {
        storyPlayer = new BattleMode();
        dialogBox = new DialogBox(this);
        storyPlayer.setArena(dialogBox);
        eventScript = new LevelData(2, "orz");
        eventController = new EventController(this);
        eventScript.setListener(eventController);
        experience = 0;
        gold = 0;
        autoAttack = true;
        cameraFollow = 0;
        GameUtils.clearBytes(flags);
        flags[0] = 1;
        energy = 10;
        if (lockB == 0) {
            GameState.debugMode = false;
        }
        returnState = 0;
        this.hasQuest = fromSave;
        if (fromSave) {
            eventController.active = true;
            frameCount = slotTimes[saveSlot - 1];
        } else {
            frameCount = 0L;
        }
        setMode(0);
    }

    /**
     * Reloads only when equippedQuality[0] has changed since the last load. The old click animation is
     * stopped and the old hit spark data unloaded before their replacements are opened.
     */
    protected final void updateSkillAssets() {
        if (loadedWeapon != bag.equippedQuality[0]) {
            loadedWeapon = bag.equippedQuality[0];
            if (attackEffect != null) {
                attackEffect.getSequences().unload();
            }
            if (hitSparkMap != null) {
                hitSparkMap.unload();
            }
            colorSwapId = loadedWeapon;
            loadEnemyColors(0);
            attackEffect = GameUtils.openReader("/skill/lb-ect03");
            // Slot value 0 maps to category 0, values 1 and 2 to 1, and 3 and 4 to 2. Any other
            // value leaves weaponCategory as it was.
            switch (loadedWeapon) {
                case 0:
                    weaponCategory = (byte) bag.equippedQuality[0];
                    break;
                case 1:
                case 2:
                    weaponCategory = 1;
                    break;
                case 3:
                case 4:
                    weaponCategory = 2;
                    break;
            }
            // colorSwapId is set to the raw slot value before the first loadEnemyColors call and
            // to the category before the second.
            colorSwapId = weaponCategory;
            loadEnemyColors(2);
            hitSparkMap = GameUtils.openDataFile("/skill/xiaoguo_002");
        }
    }

    private void updateAuras() {
        // Runs only on frames where frameCount is a multiple of ONE_SECOND.
        if (activeAura != -1 && frameCount % ONE_SECOND == 0L) {
            // Rotate to the next active aura.
            int total = auraLevels.length + 1;
            // Scans the slots after activeAura and wraps around, checking activeAura itself last.
            // Example: with slots 2 and 4 active and activeAura 2, slot 3 is skipped and slot 4 is
            // chosen. If no slot is active, the last step sets activeAura to -1.
            for (int i = 1; i < total; i++) {
                int slot = (i + activeAura) % auraLevels.length;
                if (auraLevels[slot] != 0) {
                    loadAuraAnim(slot, null);
                    activeAura = slot;
                    break;
                }
                if (i == total - 1) {
                    activeAura = -1;
                }
            }
            // Regenerates 1/128 of the cap per tick, clamped to the cap. Example: a cap of 640
            // adds 5.
            if (isFlagSet(3) && stats[2] < maxStats[3]) {
                stats[2] += maxStats[3] >> 7;
                if (stats[2] > maxStats[3]) {
                    stats[2] = maxStats[3];
                }
            }
            // This one regenerates faster, at 1/64 of the cap per tick, also clamped.
            if (isFlagSet(4) && stats[4] < maxStats[5]) {
                stats[4] += maxStats[5] >> 6;
                if (stats[4] > maxStats[5]) {
                    stats[4] = maxStats[5];
                }
            }
        }
        // Enemy processing uses the same frame gate but also runs when no hero aura is active.
        if (frameCount % ONE_SECOND != 0L) {
            return;
        }
        // Status flags are reset first, so after this pass they reflect only the auras that
        // overlap on this tick.
        refreshEnemies();
        for (int i = 0; i < enemies.count(); i++) {
            GameSettings enemy = (GameSettings) enemies.getItem(i);
            // Hero flag 0 affects every enemy whose position lies in the 200 by 200 box centred on
            // the hero.
            if (isFlagSet(0) && GameUtils.rectsOverlap(hero.startX - 100, hero.startY - 100, 200, 200, enemy.posX, enemy.posY,
                    1, 1)) {
                addStatus(enemy, (byte) 0);
            }
            // stats[17] is the enemy's aura kind. Kind 0 affects the player within 200 of the
            // enemy; kinds 1 to 5 mark the status flag for that kind on every enemy nearby, the
            // source included.
            switch (enemy.stats[17]) {
                case 0:
                    if (GameUtils.overlapsPlayer(enemy.posX - 100, enemy.posY - 100, 200, 200)) {
                        addStatus(null, (byte) 0);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    enemy.keyStates[enemy.stats[17]] = 1;
                    short kind = enemy.stats[17];
                    int startX = enemy.posX - 100;
                    int startY = enemy.posY - 100;
                    // Spread the aura to every enemy near this one.
                    for (int j = 0; j < enemies.count(); j++) {
                        GameSettings other = (GameSettings) enemies.getItem(j);
                        if (GameUtils.rectsOverlap(startX, startY, 200, 200, other.posX, other.posY, 2, 2)) {
                            other.keyStates[kind] = 1;
                            other.keyStates[6] = 1;
                            switch (kind) {
                                case 3:
                                    // Kind 3 heals by 1/64 of current hp, not of maxHp, capped at
                                    // maxHp. Example: hp 320 gains 5.
                                    if (other.hp < other.maxHp) {
                                        other.hp += other.hp >> 6;
                                        if (other.hp > other.maxHp) {
                                            other.hp = other.maxHp;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Clears the hero's status 0 once frozenTicks is zero, and each enemy's once its delay is
     * zero, restoring the enemy's default animation. Every enemy's status flags are then reset
     * from GameSettings.keyBuffer.
     */
    private void refreshEnemies() {
        if (heroStatuses[0] != 0 && frozenTicks == 0) {
            clearStatus(null, (byte) 0);
        }
        for (int i = 0; i < enemies.count(); i++) {
            GameSettings enemy;
            if ((enemy = (GameSettings) enemies.getItem(i)).statusFlags[0] != 0 && enemy.delayTicks == 0) {
                clearStatus(enemy, (byte) 0);
                enemy.speed = enemy.baseSpeed;
            }
            System.arraycopy(GameSettings.keyBuffer, 0, enemy.keyStates, 0, GameSettings.keyBuffer.length);
        }
    }

    /**
     * A null enemy means the hero's status. Status 0 also restores the rest position, status 2
     * clears tearHitPending, and status 3 dispatches command 0. For an enemy, status 0 restores the
     * default animation and status 2 clears awakened. Any other status is only cleared.
     */
    protected final void clearStatus(GameSettings enemy, byte status) {
        if (enemy == null) {
            heroStatuses[status] = 0;
            switch (status) {
                case 0:
                    GameState.runSpeed = GameState.defaultRunSpeed;
                    GameState.walkSpeed = GameState.defaultWalkSpeed;
                    return;
                case 2:
                    tearHitPending = false;
                    break;
                case 3:
                    dispatchCommand(0, hero);
                    return;
            }
            return;
        }
        enemy.statusFlags[status] = 0;
        switch (status) {
            case 0:
                enemy.speed = enemy.baseSpeed;
                return;
            case 2:
                enemy.tearHitPending = false;
                break;
        }
    }

    /**
     * Called in two passes. Pass 0 draws the active aura, or the shadow when none is active. Pass
     * 1 draws only aura ids 0 and 1, which switch to the sequence matching the pass.
     */
    private void drawPlayerAura(Graphics graphics, int mode) {
        switch (mode) {
            case 0:
                if (activeAura != -1) {
                    if (activeAura == 0 || activeAura == 1) {
                        auraEffects[activeAura].trySetSequence(mode);
                    }
                    auraEffects[activeAura].draw(graphics, hero.startX, hero.startY - 3);
                    return;
                }
                GameUtils.drawImageAtCamera(graphics, shadowImage, hero.startX - 6, hero.startY - 3);
                return;
            case 1:
                if (activeAura != -1 && (activeAura == 0 || activeAura == 1)) {
                    auraEffects[activeAura].trySetSequence(mode);
                    auraEffects[activeAura].draw(graphics, hero.startX, hero.startY - 3);
                }
                break;
        }
    }

    /**
     * Enemies in mode 16 or 17 are never drawn. The draw offsets are refreshed from the animation
     * on every call. Any enemy with stats[17] other than -1 must already have its aura player set.
     */
    private void drawEnemyAura(Graphics graphics, GameSettings enemy, int mode) {
        if (enemy.state == 16 || enemy.state == 17) {
            return;
        }
        enemy.offsetX = ActorController.getBodyBoxValue(enemy, (byte) 2);
        enemy.offsetY = ActorController.getBodyBoxValue(enemy, (byte) 3);
        switch (mode) {
            case 0:
                if (isOffScreen(enemy)) {
                    return;
                }
                if (enemy.stats[17] != -1) {
                    if (enemy.stats[17] == 0 || enemy.stats[17] == 1) {
                        enemy.aura.trySetSequence(mode);
                    }
                    enemy.aura.draw(graphics, enemy.posX + enemy.offsetX, enemy.posY + enemy.offsetY);
                    return;
                }
                // Without an aura of its own, an enemy carrying any status flag gets the marker
                // image in place of the plain shadow.
                for (int j = 0; j < enemy.keyStates.length; j++) {
                    if (enemy.keyStates[j] != 0) {
                        GameUtils.drawImageAtCamera(graphics, haloImage, enemy.posX + enemy.offsetX - 10,
                                enemy.posY + enemy.offsetY - 5);
                        return;
                    }
                }
                GameUtils.drawImageAtCamera(graphics, shadowImage, enemy.posX + enemy.offsetX - 6,
                        enemy.posY + enemy.offsetY - 3);
                return;
            case 1:
                if (enemy.stats[17] != -1 && (enemy.stats[17] == 0 || enemy.stats[17] == 1)) {
                    enemy.aura.trySetSequence(mode);
                    enemy.aura.draw(graphics, enemy.posX + enemy.offsetX, enemy.posY + enemy.offsetY);
                    return;
                }
                break;
        }
    }

    /**
     * Maps aura ids 0 to 5 to their files, opening each file once and keeping it. Ids outside 0 to
     * 5 do nothing.
     */
    private void loadAuraAnim(int id, GameSettings enemy) {
        switch (id) {
            case 0:
                if (bingdongAura == null) {
                    bingdongAura = GameUtils.openDataFile("/aura/gh_bingdong");
                }
                playAura(bingdongAura, enemy, id);
                return;
            case 1:
                if (attackAura == null) {
                    attackAura = GameUtils.openDataFile("/aura/gh_gongji");
                }
                playAura(attackAura, enemy, id);
                return;
            case 2:
                if (fangyuAura == null) {
                    fangyuAura = GameUtils.openDataFile("/aura/gh_fangyu");
                }
                playAura(fangyuAura, enemy, id);
                return;
            case 3:
                if (healAura == null) {
                    healAura = GameUtils.openDataFile("/aura/gh_huifu");
                }
                playAura(healAura, enemy, id);
                return;
            case 4:
                if (manaAura == null) {
                    manaAura = GameUtils.openDataFile("/aura/gh_hueilan");
                }
                playAura(manaAura, enemy, id);
                return;
            case 5:
                if (speedAura == null) {
                    speedAura = GameUtils.openDataFile("/aura/gh_speed");
                }
                playAura(speedAura, enemy, id);
                return;
        }
    }

    // A null enemy means the hero's own aura slot.
    private void playAura(TileMap2 aura, GameSettings enemy, int slot) {
        // The hero's players are created once per slot and only rewound afterwards, while an enemy
        // gets a new wrapper on every call.
        if (enemy == null) {
            if (auraEffects[slot] == null) {
                auraEffects[slot] = GameUtils.wrapReader(aura);
            }
            auraEffects[slot].resetFrame();
            return;
        }
        enemy.aura = GameUtils.wrapReader(aura);
        enemy.aura.resetFrame();
    }

    /**
     * Picks the lowest active slot. If none is active, activeAura is left unchanged instead of
     * being set to -1.
     */
    protected final void selectFirstAura() {
        for (byte i = 0; i < auraLevels.length; i++) {
            if (auraLevels[i] != 0) {
                loadAuraAnim(i, null);
                activeAura = i;
                return;
            }
        }
    }
    protected final void drawWorld(Graphics g) {
        // In hero status 3 the attack effect animation is drawn at the hero. It stops advancing
        // while isHeroStunned(11) holds.
        if (hero.command == 3) {
            attackEffect.draw(g, hero.startX, hero.startY);
            if (!isHeroStunned(11)) attackEffect.advance();
        }
        for (int i = 0; i < hurtFlashes.count(); i++) {
            AnimPlayer anim;
            (anim = (AnimPlayer) hurtFlashes.getItem(i)).draw(g, hero.startX, hero.startY - (GameState.actorHeight >> 1));
            anim.advance();
            if (anim.isNearEnd()) {
                hurtFlashes.removeAt(i);
                // Stepping i back makes the loop check index i again. When the list closes the
                // gap, the entry after the removed one lands there and is not skipped.
                --i;
            }
        }
        for (int i = 0; i < damageNumbers.count(); i++) {
            AnimPlayer anim = (AnimPlayer) damageNumbers.getItem(i);
            this.drawNumberWithOffset(g, anim, hero.startX, hero.startY, 1);
            anim.advance();
            if (anim.isNearEnd()) {
                damageNumbers.removeAt(i);
                --i;
            }
        }
        // flags works as a rise counter here. The y offset is min(flags, 6) and flags grows by 3
        // per frame. Starting at 0, an entry is drawn at offsets 0, 3, 6, 6, 6 and removed once
        // flags reaches 15, so it shows for five frames.
        for (int i = 0; i < textEffects.count(); i++) {
            AnimPlayer anim;
            (anim = (AnimPlayer) textEffects.getItem(i)).draw(g, hero.startX, hero.startY - (anim.flags > 6 ? 6 : anim.flags));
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
            if ((enemy = (GameSettings) enemies.getItem(i)).hitSparks.count() != 0) {
                for (int j = 0; j < enemy.hitSparks.count(); j++) {
                    AnimPlayer anim = (AnimPlayer) enemy.hitSparks.getItem(j);
                    anim.draw(g, enemy.posX + jitterX, enemy.posY - (enemy.columnSpacing >> 1) - jitterY);
                    if (hero.freezeTicks == 0) {
                        jitterX = (byte) GameUtils.randomRange(-10, 10);
                        jitterY = (byte) GameUtils.randomRange(-10, 10);
                        anim.advance();
                    }
                    if (anim.isNearEnd()) {
                        enemy.hitSparks.removeAt(j);
                        --j;
                    }
                }
            }
            // Ring effects use drawNumberWithOffset mode 2, while hero-side drops use mode 1. Ring effects
            // also pause while freezeTicks is nonzero.
            for (int j = 0; j < enemy.hitNumbers.count(); j++) {
                AnimPlayer anim = (AnimPlayer) enemy.hitNumbers.getItem(j);
                this.drawNumberWithOffset(g, anim, enemy.posX, enemy.posY, 2);
                if (hero.freezeTicks == 0) {
                    anim.advance();
                }
                if (anim.isNearEnd()) {
                    enemy.hitNumbers.removeAt(j);
                    --j;
                }
            }
            // Works the same way as the hero's text effects: offset capped at 6, flags plus 3,
            // removed above 12. This one ignores freezeTicks.
            for (int j = 0; j < enemy.missMarks.count(); j++) {
                AnimPlayer anim;
                (anim = (AnimPlayer) enemy.missMarks.getItem(j)).draw(g, enemy.posX, enemy.posY - (anim.flags > 6 ? 6 : anim.flags));
                anim.flags += 3;
                if (anim.flags > 12) {
                    enemy.missMarks.removeAt(j);
                    --j;
                }
            }
        }
        GameUtils.setFullClip(g);
        // barQueue is used as a queue of boss bars, and only the head entry is drawn.
        int count = this.barQueue.count();
        if (count <= 0) return;
        GameSettings boss;
        if (isSpecialMonsterId((boss = (GameSettings) this.barQueue.getItem(0)).monsterId)) barWidth = 160;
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
        GameUtils.drawOutlinedString(g, boss.title, 235, 298, false, 16572453, 0, 40);
        // barTicks counts frames shown. A lone bar lingers until it passes 15, but if another boss
        // is queued, the head is dropped once it passes 5, so the next bar takes over sooner.
        ++boss.barTicks;
        if (count <= 1) {
            if (boss.barTicks > 15) {
                this.barQueue.removeAt(0);
            }
        } else {
            if (boss.barTicks <= 5) {
                return;
            }
            this.barQueue.removeAt(0);
        }
    }

    protected final void drawDrops(Graphics g) {
        GameUtils.setFullClip(g);
        // drops fly toward the hero and are collected on contact or when their steps run out
        for (int i = 0; i < barDrops.count(); i++) {
            int[] drop;
            // Each axis moves by the remaining distance divided by the remaining steps. A drop 100
            // px away with 10 steps moves 10, then 90/9 = 10, and so on, arriving in a straight
            // line. Gaps smaller than the step count round down to no movement.
            if ((drop = (int[]) barDrops.getItem(i))[0] > hero.startX) drop[0] -= (drop[0] - hero.startX) / drop[3];
            else if (drop[0] < hero.startX) drop[0] += (hero.startX - drop[0]) / drop[3];
            if (drop[1] > hero.startY) drop[1] -= (drop[1] - hero.startY) / drop[3];
            else if (drop[1] < hero.startY) drop[1] += (hero.startY - drop[1]) / drop[3];
            --drop[3];
            // A drop is collected when its 10x10 box touches the player, or at the latest when its
            // step counter runs out after 10 frames.
            if (GameUtils.overlapsPlayer(drop[0], drop[1], 10, 10) || drop[3] < 1) {
                // Kinds 0, 2 and 3 raise the level of bar3, bar1 or bar2 by one, capped at 5. Kind
                // 1 sets bar3 straight to 5 and marks bar3Boosted. Each collection refills the chosen
                // bar to barFullTicks + barExtraTicks.
                switch (drop[2]) {
                    case 0:
                        if (bar3Color != 5) {
                            bar3Color++;
                        }
                        if (bar3Value == 0) {
                            bar3Offset = -53;
                        }
                        bar3Value = barFullTicks + barExtraTicks;
                        break;
                    case 1:
                        this.bar3Boosted = true;
                        bar3Color = 5;
                        if (bar3Value == 0) {
                            bar3Offset = -53;
                        }
                        bar3Value = barFullTicks + barExtraTicks;
                        break;
                    case 2:
                        if (bar1Color != 5) {
                            bar1Color++;
                        }
                        if (bar1Value == 0) {
                            bar1Offset = -53;
                        }
                        bar1Value = barFullTicks + barExtraTicks;
                        break;
                    case 3:
                        if (bar2Color != 5) {
                            bar2Color++;
                        }
                        if (bar2Value == 0) {
                            bar2Offset = -53;
                        }
                        bar2Value = barFullTicks + barExtraTicks;
                }
                barDrops.removeAt(i);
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
        // stops camera shake, and clears the orbit phase counter orbitPhase.
        dispatchCommand(0, hero);
        orbitRadius = 40;
        viewport.setBlankTicks(0);
        orbitPhase = barrageTicks = 0;
    }

    private void drawOrbitRing(Graphics g, Action action) {
        // orbitPhase selects the phase. In phase 0 the radius shrinks by 1 per frame from 40 toward
        // 0. In phase 1 it grows by a speed that itself rises by accel each frame.
        if (orbitPhase == 0) orbitRadius = orbitRadius == 0 ? 40 : orbitRadius - 1;
        else {
            action.speedX += action.accel;
            orbitRadius += action.speedX;
        }
        for (int i = 0; i < orbitAngles.length; i++) {
            int dx = 0;
            int dy = 0;
            int angle = orbitAngles[i];
            int next;
            // Each angle turns 10 degrees per frame and wraps below zero, so 0 becomes 350. The
            // values stay multiples of 10 within 0..350.
            angle = (next = angle - 10) < 0 ? next + 360 : next;
            orbitAngles[i] = angle;
            // Each quadrant is reflected into 0..90 so the table can be indexed. Entry a/10 gives
            // the vertical part and entry 9 - a/10 the horizontal part. For example, angle 30 with
            // radius 40 gives dy = -40*50/100 = -20 and dx = 40*86/100 = 34, so the sprite sits up
            // and to the right.
            if (angle >= 0 && angle <= 90) {
                dy = 0 - orbitRadius * sinPercents[angle / 10] / 100;
                dx = orbitRadius * sinPercents[sinPercents.length - 1 - angle / 10] / 100;
            } else if (90 <= angle && angle <= 180) {
                dy = 0 - orbitRadius * sinPercents[(angle = 180 - angle) / 10] / 100;
                dx = 0 - orbitRadius * sinPercents[sinPercents.length - 1 - angle / 10] / 100;
            } else if (180 <= angle && angle <= 270) {
                dy = 0 + orbitRadius * sinPercents[(angle -= 180) / 10] / 100;
                dx = 0 - orbitRadius * sinPercents[sinPercents.length - 1 - angle / 10] / 100;
            } else if (270 <= angle && angle <= 360) {
                dy = 0 + orbitRadius * sinPercents[(angle = 360 - angle) / 10] / 100;
                dx = 0 + orbitRadius * sinPercents[sinPercents.length - 1 - angle / 10] / 100;
            }
            // Each sprite is drawn again at its point reflection through the hero, 12 px above the
            // hero's position.
            action.anim.draw(g, hero.startX + dx, hero.startY + dy - 12);
            action.anim.draw(g, hero.startX - dx, hero.startY - dy - 12);
        }
        action.anim.advance();
        // When the radius hits 0 the ring switches to phase 1 with speed 1 and accel 2. The speed
        // then runs 3, 5, 7 and up, so the radius goes 3, 8, 15, 24, 35, 48. Once it passes 40,
        // the action moves to mode 1.
        if (orbitPhase == 0) {
            if (orbitRadius != 0) {
                return;
            }
            ++orbitPhase;
            action.speedX = 1;
            action.accel = 2;
        } else if (orbitRadius > 40) action.phase = 1;

    }

    private void drawOrbitSlot(Graphics g, Action action, int idx) {
        if (this.state == 19) return;
        // Mode 0 draws nothing. Modes 1 and 2 place slot idx in a row right of the hero, idx * (10
        // + pairHoldTicks) px away. Mode 3 draws at the action's own x and y. Canvas state 19 hides
        // every slot.
        switch (action.phase) {
            case 0:
                return;
            case 1:
                action.anim.draw(g, hero.startX + idx * 10 + idx * this.pairHoldTicks, hero.startY);
                action.anim.advance();
                return;
            case 2:
                action.anim.draw(g, hero.startX + idx * 10 + idx * this.pairHoldTicks, hero.startY);
                action.anim.advance();
                return;
            case 3:
                action.anim.draw(g, action.posX, action.posY);
                action.anim.advance();
        }
    }

    protected final void drawSprites(Graphics g) {
        GameSettings enemy;
        if (this.state != 19) {
            for (int i = 0; i < this.groundItems.count(); i++) {
                GameUtils.setFullClip(g);
                short[] entry;
                // The last four shorts of each entry hold frame index, frame ticks, x and y. The
                // shared propEffectSprite is loaded with that state, advanced, and the state
                // written back, so one player animates many entries independently.
                short x = (entry = (short[]) this.groundItems.getItem(i))[entry.length - 2];
                short y = entry[entry.length - 1];
                short frame = entry[entry.length - 4];
                short ticks = entry[entry.length - 3];
                this.bag.paintItem(g, entry, x - Camera.cameraX, y - Camera.cameraY);
                this.propEffectSprite.drawFrame(g, x + 11, y + 4, 0, frame);
                this.propEffectSprite.frameIndex = frame;
                this.propEffectSprite.frameTicks = ticks;
                this.propEffectSprite.advance();
                entry[entry.length - 4] = (short) this.propEffectSprite.frameIndex;
                entry[entry.length - 3] = this.propEffectSprite.frameTicks;
            }
        }
        // Both merge passes below depend on these two lists being in ascending y order.
        this.sortAscending(this.npcs, 1);
        this.sortAscending(this.enemies, 2);
        // both lists are sorted by y, so they are merged to draw back to front
        byte enemyIndex = 0;
        for (byte monsterIndex = 0; monsterIndex < this.npcs.count(); monsterIndex++) {
            GameState actor = (GameState) this.npcs.getItem(monsterIndex);
            // Enemies with a smaller y than the actor are drawn first, and on equal y the actor
            // comes first. This first pass draws only markers and auras at layer 0, so all of them
            // sit beneath every body drawn in the second pass.
            while (enemyIndex < this.enemies.count() && (enemy = (GameSettings) this.enemies.getItem(enemyIndex)).posY < actor.startY) {
                this.drawEnemyAura(g, enemy, 0);
                ++enemyIndex;
            }
            // The actor with id -1 is the hero.
            if (actor.id == -1) this.drawPlayerAura(g, 0);
            else
                switch (this.state) {
                    // In state 19 the selection marker follows dialogBox.targetId instead of
                    // targetId. The marker image is loaded once on first use and then kept.
                    case 19:
                        if (actor.id == this.dialogBox.targetId) {
                            if (this.markerImage == null) this.markerImage = GameUtils.loadImage("/npc/chooes");
                            GameUtils.drawImageAtCamera(g, this.markerImage, actor.startX - 15, actor.startY - 8);
                        } else if (isSkillBlocked(actor.roleCode)) GameUtils.drawImageAtCamera(g, this.shadowImage, actor.startX - 6, actor.startY - 3);
                        break;
                    default:
                        if (actor.id == this.targetId) {
                            if (this.markerImage == null) this.markerImage = GameUtils.loadImage("/npc/chooes");
                            GameUtils.drawImageAtCamera(g, this.markerImage, actor.startX - 15, actor.startY - 8);
                        } else if (isSkillBlocked(actor.roleCode)) GameUtils.drawImageAtCamera(g, this.shadowImage, actor.startX - 6, actor.startY - 3);
                }
        }

        while (enemyIndex < this.enemies.count()) this.drawEnemyAura(g, (GameSettings) this.enemies.getItem(enemyIndex++), 0);
        enemyIndex = 0;
        for (byte monsterIndex = 0; monsterIndex < this.npcs.count(); monsterIndex++) {
            GameState actor = (GameState) this.npcs.getItem(monsterIndex);
            while (enemyIndex < this.enemies.count() && (enemy = (GameSettings) this.enemies.getItem(enemyIndex)).posY < actor.startY) {
                this.drawMonster(g, enemy);
                ++enemyIndex;
            }
            if (actor.id == -1) {
                hero.player.draw(g, hero.startX, hero.startY);
                this.drawPlayerAura(g, 1);
                if (hero.freezeTicks == 0 && !isHeroStunned(11)) hero.player.advance();
                // Once a status-10 animation has run to its end, the hero goes back to command 0.
                if (hero.command == 10 && hero.player.isNearEnd()) this.dispatchCommand(0, hero);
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
                // When it finishes, levelUpShowing is cleared and releaseSkillData(0) runs.
                if (this.levelUpShowing) {
                    if (this.levelUpMap == null) this.levelUpMap = GameUtils.openDataFile("/skill/lvup");
                    if (this.levelUpSprite == null) this.levelUpSprite = GameUtils.wrapReader(this.levelUpMap);
                    this.levelUpSprite.draw(g, hero.startX, hero.startY);
                    this.levelUpSprite.advance();
                    if (this.levelUpSprite.isNearEnd()) {
                        this.levelUpShowing = false;
                        this.releaseSkillData(0);
                    }
                }
            } else {
                // only actors whose current frame is on screen are drawn and animated
                if (GameUtils.rectsOverlap(actor.startX + actor.player.getFrameX(actor.player.getSeqId()) - Camera.cameraX - actor.offsetX,
                        actor.startY + actor.player.getFrameY(actor.player.getSeqId()) - Camera.cameraY - actor.offsetY,
                        actor.player.getFrameWidth(actor.player.getSeqId()) + actor.offsetX,
                        actor.player.getFrameHeight(actor.player.getSeqId()) + actor.offsetY, 0, 0, 240, 320)) {
                    actor.player.draw(g, actor.startX, actor.startY);
                    // State 25 draws other actors but holds their frames.
                    if (this.state != 25) actor.player.advance();
                }
            }
        }

        while (enemyIndex < this.enemies.count()) this.drawMonster(g, (GameSettings) this.enemies.getItem(enemyIndex++));
    }

    private void drawMonster(Graphics g, GameSettings monster) {
        if (isOffScreen(monster)) return;

        // Type 7116 in state 16 is drawn by the battle controller instead of its sprite, and that
        // path skips its aura. In any other state it falls through to the normal sprite.
        switch (monster.monsterId) {
            case 7116:
                if (monster.state == 16) {
                    this.battle.render(g, monster);
                    break;
                }
                // falls through
            default:
                monster.player.draw(g, monster.posX, monster.posY);
                this.drawEnemyAura(g, monster, 1);
        }

        // The aura animation advances every drawn frame, whatever the monster's state.
        if (monster.aura != null) {
            if (monster.stats[17] == 5) {
                if (monster.facing == 3) monster.aura.play(2);
                else monster.aura.play(0);
            }
            monster.aura.advance();
        }
        // State 11 holds the sprite frame. In canvas state 19, monster states 16 and 17 hold too,
        // and canvas state 17 holds every monster's frame.
        switch (monster.state) {
            case 11:
                return;
            default:
                if (this.state == 19 && (monster.state == 17 || monster.state == 16) || this.state == 17) return;
                monster.player.advance();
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

    protected final void placePendingDrops(GameSettings me) {
        int frameLimit = this.propEffectSprite.getFrameCount(0);
        // Each pending slot whose first short equals me.id becomes a groundItems entry: the
        // slot's remaining data followed by frame, ticks, x and y. The slot is then removed.
        for (int i = 0; i < this.pendingDrops.count(); i++) {
            short[] slot;
            if (me.id == (slot = (short[]) this.pendingDrops.getItem(i))[0]) {
                short[] entry = new short[slot.length + 3];
                // for the same target again, step to the next walkable neighbouring tile
                placed:
                {
                    exhausted:
                    {
                        // dropSpreadStep persists between calls. For the same target, repeat drops go to
                        // the neighbouring tile above, then below, left and right, skipping tiles
                        // that are not walkable. After step 4 the loop reaches 5 and exits to the
                        // reset. Example: a first drop on id 7 lands on the centre, and the next
                        // lands above if that tile is walkable.
                        if (this.lastDropSourceId == me.id) {
                            boolean walkable;
                            do {
                                if (this.dropSpreadStep == 5) break exhausted;
                                ++this.dropSpreadStep;
                                int column = GameUtils.pixelToTileX(me.posX);
                                int row = GameUtils.pixelToTileY(me.posY);
                                switch (this.dropSpreadStep) {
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
                    this.dropSpreadStep = 0;
                }

                int offsetY = 0;
                int offsetX = 0;
                switch (this.dropSpreadStep) {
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
                this.propEffectSprite.frameIndex = entry[entry.length - 4];
                entry[entry.length - 3] = this.propEffectSprite.frameDuration();
                System.arraycopy(slot, 1, entry, 0, slot.length - 1);
                this.groundItems.add(entry);
                this.lastDropSourceId = me.id;
                this.pendingDrops.removeAt(i);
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
        barDrops.add(drop);
    }

    /**
     * A stable insertion sort: only strictly larger keys shift right, so equal keys keep their
     * order. For key types 0, 1 and 2, sortKey reads actionQueue, npcs or enemies directly, so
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
                return ((Action) this.actionQueue.getItem(index)).posY;
            case 1:
                return ((GameState) this.npcs.getItem(index)).startY;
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

    private void drawStatusIcons(Graphics g, GameState unit, GameSettings enemy) {
        if (unit != null && unit.faceTimer != 0 && unit.faceAnim != null) {
            // Unit sequences 16..22 are drawn frameDelay above the unit, and others 8 px lower.
            // When dialogBox.tinted is set, this return leaves the method, so the enemy icon is
            // skipped for that frame as well.
            if (unit.faceAnim.getSeqId() >= 16 && unit.faceAnim.getSeqId() <= 22) {
                if (this.dialogBox.tinted) return;
                unit.faceAnim.draw(g, unit.startX + 15, unit.startY - GameState.actorHeight);
            } else unit.faceAnim.draw(g, unit.startX + 15, unit.startY - GameState.actorHeight + 8);

            // State 25 holds the unit's icon frame, but the enemy icon below advances regardless.
            if (this.state != 25) unit.faceAnim.advance();


            // Only positive counts tick down, so a negative faceTimer keeps the icon forever.
            // Reaching 0 clears the unit's icon.
            if (unit.faceTimer > 0) unit.faceTimer--;

            if (unit.faceTimer == 0) unit.faceAnim = null;
        }

        if (enemy != null && enemy.faceTimer != 0 && enemy.faceAnim != null) {
            if (this.dialogBox.tinted && enemy.faceAnim.getSeqId() >= 16 && enemy.faceAnim.getSeqId() <= 18)
                return;

            // Body type 2 and type 7050 draw the icon 10 px higher than other enemies.
            if (enemy.type != 2 && enemy.monsterId != 7050)
                enemy.faceAnim.draw(g, enemy.posX + 15, enemy.posY - enemy.columnSpacing + 10);
             else
                enemy.faceAnim.draw(g, enemy.posX + 15, enemy.posY - enemy.columnSpacing);

            enemy.faceAnim.advance();
            if (enemy.faceTimer > 0) enemy.faceTimer--;


            // When an enemy's icon runs out and it has an emote, the dialog box is asked to show
            // sequence 11 with that emote. The enemy's emote sprite is not cleared here.
            if (enemy.faceTimer == 0 && enemy.emoteId != 0 && enemy.faceAnim.getSeqId() != 11)
                this.dialogBox.showFace(enemy.id, 11, enemy.emoteId);

        }

    }

  // 边框各边按分段平铺，最后绘制四角
  protected final void drawDialogBox(Graphics g, int x, int y, int width, int height)
        {
      // Loaded on first use and kept for every later box.
      if (dialogRect == null) {
          dialogRect = GameUtils.loadImage("/ui/dialog_rect");
      }
      int w, h, row;
      // Top edge starts after the 7-pixel corner and uses 33-pixel tiles. For width 100 it runs
      // (100-15)/33+1 = 3 times, drawing widths 33, 33 and finally 86-66 = 20, so no tile passes
      // the right corner.
      for (row = 0; row < (width - 15) / 33 + 1; row++) {
          w = x + width - 7 - (x + 7 + row * 33);
          w = w < 33 ? w : 33;
          if (w < 0) {
              break;
          }
          g.drawRegion(dialogRect, 7, 0, w, 3, 0, x + 7 + row * 33, y, 0);
      }
      // Bottom tiles start at x+25 because the bottom corners are 25 pixels wide; each tile is
      // anchored by its bottom edge at y+height.
      for (row = 0; row < (width - 25 - 25) / 33 + 1; row++) {
          w = x + width - 7 - (x + 25 + row * 33);
          w = w < 33 ? w : 33;
          if (w < 0) {
              break;
          }
          g.drawRegion(dialogRect, 7, 0, w, 3, 0, x + 25 + row * 33, y + height, Graphics.BOTTOM|Graphics.LEFT);
      }
      // Side strips are 3 pixels wide and 7 tall, filled from y+7 down to 9 pixels above the
      // bottom; the right strip is anchored by its right edge at x+width.
      for (row = 0; row < (height - 16) / 7 + 1; row++) {
          h = y + height -  4 - 5 - (y + 7 + row * 7);
          h = h < 7 ? h : 7;
          if (h < 0) {
              break;
          }
          g.drawRegion(dialogRect, 40, 0, 3, h, 0, x, y + 7 + row * 7, 0);
          g.drawRegion(dialogRect, 40, 0, 3, h, 0, x + width, y + 7 + row * 7, Graphics.TOP|Graphics.RIGHT);
      }
      // Top corners are 7x7 from the source's left and right ends, and bottom corners are 25x9
      // taken from the second row at y 7.
      g.drawRegion(dialogRect, 0, 0, 7, 7, 0, x, y, 0);
      g.drawRegion(dialogRect, 43, 0, 7, 7, 0, x + width, y, Graphics.TOP|Graphics.RIGHT);
      g.drawRegion(dialogRect, 0, 7, 25, 9, 0, x, y + height, Graphics.BOTTOM|Graphics.LEFT);
      g.drawRegion(dialogRect, 25, 7, 25, 9, 0, x + width, y + height, Graphics.BOTTOM|Graphics.RIGHT);
  }
    /**
     * Returns the viewport selection to its first entry and zeroes popupCount.
     */
    protected final void resetTurn() {
        viewport.scrollMode = 0;
        popupCount = 0;
    }
  /**
   * Returns a fixed message only for item type codes 5, 6 and 7 in item[1], and null for any other
   * code, so callers must handle null.
   */
  protected static String getStatusMessage(short[] item)
  {
    String str = null;
    switch (item[1])
    {
    case 5: str = "生命已满，无需使用";break;
    case 6: str = "内力已满，无需使用";break;
    case 7: str = "状态已满，无需使用";break;
    }
    return str;
  }

  /**
   * Passing 0 releases the current player first, which leaves bgmPlayer null so the branch below
   * always runs.
   */
  protected final void playMusic(int i) {
      if (i == 0) {
          releaseMusic();
      }
      if (i != currentTrack || bgmPlayer == null) {
          currentTrack = i;
          releaseMusic();
          String filename = "/music/" + i + ".mid";
          try {
              bgmPlayer = Manager.createPlayer(GameUtils.openResource(filename), "audio/midi");
              bgmPlayer.realize();
              bgmPlayer.prefetch();
              // A loop count of -1 makes the MMAPI player repeat without end.
              bgmPlayer.setLoopCount(-1);
              // Playback starts only after resumeMusic has set musicOn and never in state 27;
              // otherwise the track stays prefetched and silent.
              if (musicOn && state != 27) {
                  resumeMusic();
              }
          } catch (Exception ex) {
              // On failure the half-built player is closed so bgmPlayer is null again.
              ex.printStackTrace();
              releaseMusic();
          }
      }
  }

  /**
   * The flag is set before any reload so that playMusic starts the new player itself; an already
   * started player is left alone.
   */
  protected final void resumeMusic() {
      musicOn = true;
      if (bgmPlayer == null) {
          playMusic(currentTrack);
      }
      if (bgmPlayer == null || bgmPlayer.getState() == Player.STARTED) {
          return;
      }
      try {
          bgmPlayer.start();
          musicOn = true;
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  /**
   * Clearing the flag also keeps later playMusic calls from starting playback until resumeMusic is
   * called.
   */
  protected final void pauseMusic() {
      musicOn = false;
      if (bgmPlayer == null) {
          return;
      }
      try {
          bgmPlayer.stop();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  private void releaseMusic() {
      if (bgmPlayer != null) {
          bgmPlayer.close();
          bgmPlayer = null;
      }
  }
  // 按键按下：记录键值；reversedTicks 不为 0 且 state 为 0 时交换方向键
  protected final void keyPressed(int key) {
      // The raw code is stored even while input is locked.
      lastKey = key;
      if (keyLock > 0) {
          return;
      }
      keyState = mapKeyToAction(lastKey);
      if (reversedTicks != 0 && state == 0) {
          switch (keyState) {
              case 2:
                  keyState = 4;
                  break;
              case 4:
                  keyState = 2;
                  break;
              case 8:
                  keyState = 16;
                  break;
              case 16:
                  keyState = 8;
                  break;
              // Number-pad action bits are folded into direction bits here, for example the bit
              // for key 6 (2048) becomes 8.
              case 2048:
                  keyState = 8;
                  break;
              case 8192:
                  keyState = 2;
                  break;
              case 128:
                  keyState = 4;
                  break;
              case 512:
                  keyState = 16;
          }
      }
  }

  protected final void keyReleased(int key) {
      // The released key's bit is swapped as keyPressed swapped it, so the held bit is cleared.
      int down = mapKeyToAction(key);
      if (reversedTicks != 0 && state == 0) {
          switch (down) {
              case 2:
                  down = 4;
                  break;
              case 4:
                  down = 2;
                  break;
              case 8:
                  down = 16;
                  break;
              case 16:
                  down = 8;
                  break;
              case 2048:
                  down = 8;
                  break;
              case 8192:
                  down = 2;
                  break;
              case 128:
                  down = 4;
                  break;
              case 512:
                  down = 16;
          }
      }
      // down ^ -1 is the bitwise complement, so only the released bit is cleared.
      if ((previousKeys & down) != 0) {
          keyState &= (down ^ -1);
      } else {
          quickReleases |= down;
      }
  }

  protected final void clearKeys() {
      // Resets all four key fields together, but only when previousKeys or pressedKeys has bits set.
      if (pressedKeys != 0 || previousKeys != 0) {
          quickReleases = keyState = previousKeys = pressedKeys = 0;
      }
  }

  /**
   * Digit keys '1' to '9' (codes 49 to 57) map to single bits from 64 to 16384, with '5' sharing
   * 32 with code 5. '*' maps to 0x10000, '0' to 0x8000 and '#' to 0x20000. Codes 1 to 7 and their
   * negatives map to bits 2, 4, 8, 16, 32, 1<<18 and 1<<19, and any other code gives 0.
   */
  private static int mapKeyToAction(int key) {
      int down = 0;
      switch (key) {
          case 49:
              down = 64;
              break;
          case 50:
              down = 128;
              break;
          case 51:
              down = 256;
              break;
          case 52:
              down = 512;
              break;
          case 53:
              down = 32;
              break;
          case 54:
              down = 2048;
              break;
          case 55:
              down = 4096;
              break;
          case 56:
              down = 8192;
              break;
          case 57:
              down = 16384;
              break;
          case 42:
              down = 0x10000;
              break;
          case 48:
              down = 0x08000;
              break;
          case 35:
              down = 0x20000;
              break;
          case -1:
          case 1:
              down = 2;
              break;
          case -2:
          case 2:
              down = 4;
              break;
          case -3:
          case 3:
              down = 8;
              break;
          case -4:
          case 4:
              down = 16;
              break;
          case -5:
          case 5:
              down = 32;
              break;
          case -6:
          case 6:
              down = (1 << 18);
              break;
          case -7:
          case 7:
              down = (1 << 19);
              break;
      }
      return down;
  }

  protected final void hideNotify() {
      // Only while running, it remembers the current state in savedState, switches to state 31
      // and frees the music player. States 27 and 31 are excluded so savedState is not overwritten
      // with 31.
      if (running && state != 27 && state != 31) {
          savedState = state;
          state = 31;
          releaseMusic();
      }
  }

  protected final void showNotify() {
  }

  /**
   * A unitId of -1 targets the hero; otherwise an NPC is looked up first and a monster second. A
   * count of 1 plays the animation once, and clear moves the unit's start point to the dialog box
   * cursor.
   */
  protected final void applyAnimation(int unitId, int animIndex, int frameIndex, int count, boolean clear) 
  {
    if (unitId == -1) {
        if (count == 1) {
            hero.player.playOnce(animIndex);
        } else {
            hero.player.play(animIndex);
        }
        hero.player.resetFrame();
        hero.player.setFrameIndex(frameIndex);
        if (clear) {
          hero.startX = dialogBox.cursorX;
          hero.startY = dialogBox.cursorY;
        }
    } else {
      GameState npc;
      if ((npc = findNpc(unitId, false)) != null) {
            if (count == 1) {
              npc.player.playOnce(animIndex);
            } else {
              npc.player.play(animIndex);
            }
          npc.player.resetFrame();
          npc.player.setFrameIndex(frameIndex);
          if (clear) {
            npc.startX = dialogBox.cursorX;
            npc.startY = dialogBox.cursorY;
          }
      } else {
        GameSettings monster;
        monster = findMonster(unitId, false);
        if (count == 1) {
            monster.player.playOnce(animIndex);
        } else {
            monster.player.play(animIndex);
        }
        // Animations 1, 3 and 11 set both monster facings to 2, and 2, 4 and 12 set them to 3;
        // other animations keep the current values.
        switch (animIndex) {
          case 1:
          case 3:
          case 11:
            monster.animFacing = 2;
            monster.facing = monster.animFacing;
            break;
          case 2:
          case 4:
          case 12:
            monster.animFacing = 3;
            monster.facing = monster.animFacing;
            break;
        }
        monster.player.resetFrame();
        monster.player.setFrameIndex(frameIndex);
        if (clear) {
          monster.posX = dialogBox.cursorX;
          monster.posY = dialogBox.cursorY;
        }
      }
    }
  }

  protected final void addExp(int amount)
  {
    // Stats[1] is the level, and no experience is gained at 99 or above.
    if (stats[1] >= 99) {
      return;
    }
    if (amount >= 0) {
        experience += amount;
    }
    if (experience >= expNeeded) {
        // Experience that reaches expNeeded levels up. With 200 experience at level 1 (expNeeded
        // 85), one pass gives level 2 with 115 left, and the new threshold of 140 ends the loop.
        while (experience >= expNeeded) {
            stats[1] += 1;
            experience -= expNeeded;
            expNeeded = calcExpNeeded();
            // Each level adds 5 to stats[21] and 1 to stats[22] before restoreStats(1).
            stats[21] += 5;
            stats[22] += 1;
            if (!levelUpShowing) {
                levelUpShowing = true;
            }
            restoreStats(1);
        }
    } else if (amount < 0) {
        // A negative amount below the threshold forces one level-up and discards the stored
        // experience.
        experience = 0;
        stats[1] += 1;
        expNeeded = calcExpNeeded();
        stats[21] += 5;
        stats[22] += 1;
        levelUpShowing = true;
        restoreStats(1);
    }
  }

     protected final void drawPortrait(Graphics graphics, int x, int y) {
         // State 24 draws the level with bag.drawNumber and no 4-pixel vertical offset; other
         // states use drawNumberValue with the number sprite.
         if (state != 24) {
             graphics.drawImage(frameImage, x, y + 4, 0);
             drawNumberValue(graphics, numberSprite, x + 18, y + 14, stats[1], 0);
         } else {
             graphics.drawImage(frameImage, x, y, 0);
             bag.drawNumber(graphics, (stats[1]), x + 20, y + 2, 0, 0);
         }
     }

     private int calcExpNeeded() {
         // The formula is 25L + 10L² + 50 for level L, so level 3 needs 75 + 90 + 50 = 215.
         return (stats[1] * 25 + ((stats[1] * stats[1]) * 10)) + 50;
     }

  private void updateBattle()
  {
    animIndex = -1;
    sparkClip = -1;
     // Animations are chosen only for hero.facing 2 or 3 with comboStep 0 to 2. For example,
     // facing 3 with comboStep 1 plays hero animation 7 and attackEffect animation 4; any other
     // pair leaves both at -1 and plays nothing.
     switch (hero.facing) {
         case 2:
             switch (comboStep) {
                 case 0:
                     animIndex = 6;
                     sparkClip = 6;
                     break;
                 case 1:
                     animIndex = 8;
                     sparkClip = 7;
                     break;
                 case 2:
                     animIndex = 10;
                     sparkClip = 8;
                     break;
             }
             break;
         case 3:
             switch (comboStep) {
                 case 0:
                     animIndex = 5;
                     sparkClip = 3;
                     break;
                 case 1:
                     animIndex = 7;
                     sparkClip = 4;
                     break;
                 case 2:
                     animIndex = 9;
                     sparkClip = 5;
                     break;
             }
             break;
     }
    if (animIndex != -1) {
      hero.player.play(animIndex);
    }
    if (sparkClip != -1) {
      attackEffect.play(sparkClip);
    }
    boolean doHit = false;
    resetZones();
    for (int i = 0; i < enemies.count(); i++) {
      GameSettings monster = (GameSettings) enemies.getItem(i);
      if (battle.isCollidingWith(monster, 0)) {
        doHit = true;
        // Steps 0 and 1 set the recovery delay and call tryAttack with 0 and true. Step 2 passes
        // the monster's stats[15] and false instead.
        switch (comboStep) {
          case 0: 
            comboWindow = TWO_SECONDS;
            if (hero.player.getFrameIndex() != lastHitFrame) {
              attackDone = false;
              rollHitStatuses(monster);
              battle.tryAttack(monster, calcDamage(0, monster), 0, hero.facing, ONE_SECOND, false, true);
            }
            break;
          case 1: 
            comboWindow = TWO_SECONDS;
            if (hero.player.getFrameIndex() != lastHitFrame) {
              attackDone = false;
              rollHitStatuses(monster);
              battle.tryAttack(monster, calcDamage(1, monster), 0, hero.facing, ONE_SECOND, false, true);
            }
            break;
          case 2: 
            if (hero.player.getFrameIndex() != lastHitFrame)
            {
              attackDone = false;
              rollHitStatuses(monster);
              battle.tryAttack(monster, calcDamage(2, monster), monster.stats[15], hero.facing, ONE_SECOND, false, false);
            }
            break;
        }
      }
    }
    if (doHit) {
      switch (comboStep) {
        case 0: 
          if (hero.player.getFrameIndex() != lastHitFrame) {
          }
          break;
        case 1: 
          if (hero.player.getFrameIndex() != lastHitFrame) {
          }
          break;
        case 2: 
          // Only step 2 stops the dialog box's movement, once per new hitting frame.
          if (hero.player.getFrameIndex() != lastHitFrame) {
            dialogBox.shakeScreen(0);
          }
          break;
      }
      // Recorded after the loop so every enemy hit in the same frame shares the guard.
      lastHitFrame = hero.player.getFrameIndex();
    }
    // When the animation ends, comboNext decides the chain. A value of 0 ends at once, 1
    // advances to step 1 and then ends, and 2 jumps straight to step 2 from either earlier step
    // and then ends.
    if (hero.player.isNearEnd()) {
      lastHitFrame = -1;
      switch (comboNext) {
        case 0: 
          resetCombo(true);
          break;
        case 1: 
          if (comboStep != 1) {
            comboStep = 1;
            comboWindow = 0;
          } else {
            resetCombo(true);
          }
          break;
        case 2: 
          if (comboStep != 2) {
            comboStep = 2;
            comboWindow = 0;
          } else {
            resetCombo(true);
          }
          break;
      }
    }
  }

  private void rollHitStatuses(GameSettings monster) {
      // Each enabled entry rolls randomRange(0, 100) against its threshold (30, 20, 30, 10).
      // Entries 0 and 3 go through inflictStatus, and entries 1 and 2 go straight to
      // addStatus.
      for (byte i = 0; i < hitStatusFlags.length; i++) {
          if (hitStatusFlags[i] != 0) {
              switch (i) {
                  case 0:
                      if (GameUtils.randomRange(0, 100) <= 30) {
                          inflictStatus(monster, i, THREE_SECONDS);
                      }
                      break;
                  case 1:
                      if (GameUtils.randomRange(0, 100) <= 20) {
                          addStatus(monster, i);
                      }
                      break;
                  case 2:
                      if (GameUtils.randomRange(0, 100) <= 30) {
                          addStatus(monster, i);
                      }
                      break;
                  case 3:
                      if (GameUtils.randomRange(0, 100) <= 10) {
                          inflictStatus(monster, i, THREE_SECONDS);
                      }
                      break;
              }
          }
      }
  }
      /**
       * status is the hitStatusFlags index from rollHitStatuses, and duration receives THREE_SECONDS there.
       */
      private void inflictStatus(GameSettings monster, byte status, int duration) {
      switch (status) {
          case 0:
              // Index 0 sets spawnCount to EIGHT_SECONDS, halved by the shift for the ids
              // isSpecialMonsterId accepts.
              monster.spawnCount = EIGHT_SECONDS;
              if (isSpecialMonsterId(monster.monsterId)) {
                  monster.spawnCount >>= 1;
              }
              break;
          case 3:
              // Returning here also skips addStatus for summoners.
              if (battle.isSummoner(monster)) return;
              paralyze(monster, duration);
              break;
      }
      addStatus(monster, status);
  }
  protected final void resetCombo(boolean clear)
  {
    // Passing true also dispatches command 0 for the hero before the three step fields are zeroed.
    if (clear) {
      dispatchCommand(0, hero);
    }
    comboStep = 0;
    comboNext = 0;
    comboWindow = 0;
  }

  private int calcDamage(int attackType, GameSettings monster) {
    int damage;
    // The hit chance is the hero's maxStats[16] minus the monster's stats[11]. On a miss,
    // animation 11 is attached to the monster and -1 is returned instead of damage.
    if (GameUtils.randomRange(0, 100) > (maxStats[16] - monster.stats[11]))
    {
        AnimPlayer missSprite = GameUtils.wrapReader(hitNumberMap);
        missSprite.play(11);
        monster.missMarks.add(missSprite);
        return -1;
    }

    // The raw roll minus the monster's defence is scaled per type. For example, a roll of 40
    // against defence 10 gives 30; type 1 at 60 percent gives 18, and aura 1 adds 18>>2 = 4 for
    // 22.
    damage = GameUtils.randomRange(maxStats[6], maxStats[7]) - calcDefence(monster, true);
    if (attackType == 1) {
        damage = damage * secondBlowPct / 100;
    } else if (attackType == 2) {
        damage = damage *  finisherPct / 100;
    }
    if (auraLevels[1] != 0) {
        damage += damage >> 2;
    }
    // Any hit that lands deals at least 1.
    if (damage < 1) {
        damage = 1;
    }

    // When cheatDone is set, every landed hit deals 10000 and hero.paused becomes true.
    if (cheatDone) {
        damage = 10000;
        if (!hero.paused) {
            hero.paused = !hero.paused;
        }
    }
    return damage;
  }

 
  /**
   * The stat roll comes from entries 6 and 7 when physical, or 8 and 9 otherwise. The result is
   * roll * computeStat / 100 plus a flat bonus per skill. For example, a roll of 50, a factor of
   * 150 and skill 2 give 75 + 100 = 175, or 210 with aura 1. Skill 5 and indexes above 7 get no
   * bonus.
   */
  private int calcSkillPower(int skillIndex, int skillLevel, boolean physical)
  {
    int attackStat = 0;
    if (physical) {
        attackStat = GameUtils.randomRange(maxStats[6], maxStats[7]);
    } else {
        attackStat = GameUtils.randomRange(maxStats[8], maxStats[9]);
    }
    int bonus = 0;
    switch (skillIndex) {
        case 0: bonus = 10; break;
        case 1: bonus = 50; break;
        case 2: bonus = 100; break;
        case 3: bonus = 120; break;
        case 4: bonus = 150; break;
        case 6: bonus = 50; break;
        case 7: bonus = 100; break;
    }
    int skillPower = attackStat * computeStat(skillIndex, skillLevel) / 100 + bonus;
    if (isFlagSet(1)) {
        skillPower = skillPower * 120 / 100;
    }
    return skillPower;
  }

    /**
     * The skill flag picks stats[4], otherwise stats[5]. Status 2 adds half again by shifting,
     * so 20 becomes 30 and 7 becomes 10.
     */
    private int calcDefence(GameSettings monster, boolean skill) {
        if (skill) {
            if (hasStatus(monster, 2)) {
                return monster.stats[4] + (monster.stats[4] >> 1);
            } else {
                return monster.stats[4];
            }
        } else {
            if (hasStatus(monster, 2)) {
                return monster.stats[5] + (monster.stats[5] >> 1);
            } else {
                return monster.stats[5];
            }
        }
    }
  protected static boolean hasStatus(GameSettings unit, int status)
  {
    // A unit counts as having a status when it is its main status in stats[17] or when its
    // keyStates slot is nonzero.
    if ((unit.stats[17] == status) || (unit.keyStates[status] != 0)) {
        return true;
    }
    return false;
  }

  private boolean isFlagSet(int aura) {
      if (auraLevels[aura] != 0) {
          return true;
      }
      return false;
  }

  protected static boolean isMagicUnit(GameSettings unit) {
      switch (unit.state) {
          case 0:
          case 2:
          case 4:
          case 5:
          case 7:
          case 9:
          case 10:
          case 11:
              return true;
          default:
              return false;
      }
  }

 protected final void saveGame(int slot)
  {
    // Experience and level fields are not reset here; only the quest flag and current slot are set
    // before writing.
    hasQuest = true;
    saveSlot = slot;
    DataOutputStream dos = null;
    ByteArrayOutputStream baos = null;
    RecordStore rs = null;
    try {
        rs = RecordStore.openRecordStore(gameNo1, true);
        // A new store gets two empty records so that setRecord can target ids 1 and 2. Other slot
        // values need those records to exist already.
        if (rs.getNumRecords() == 0) {
            byte[] byteArray = new byte[0];
            rs.addRecord(byteArray, 0, byteArray.length);
            rs.addRecord(byteArray, 0, byteArray.length);
        }

      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);

      // Loading must read in this exact order: the event panel, the event name, the previous event
      // name with the text "null" standing for a missing one, then writeSaveData's fields.
      eventController.questLog.save(dos);
      dos.writeUTF(eventController.eventName);
      if (eventController.previousEventName == null) {
        dos.writeUTF("null");
      } else {
        dos.writeUTF(eventController.previousEventName);
      }
      writeSaveData(dos);

      byte[] saveBytes = baos.toByteArray();
      rs.setRecord(slot, saveBytes, 0, saveBytes.length);
        return;
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        // Closing runs whether or not writing failed, and closing the store matters because open
        // RecordStore handles are counted.
        try {
            if (baos != null) {
                baos.close();
            }
            if (dos != null) {
                dos.close();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
  }

  private void writeSaveData(DataOutputStream dos)
  {
    try
    {
      // The order is fixed: experience, gold, every stat, then props as id plus the count at
      // DURABILITY_INDEX, and bag items as id plus the 21 shorts at indexes 5 to 25.
      dos.writeInt(experience);
      dos.writeInt(gold);
      for (int i = 0; i < stats.length; i++) {
          dos.writeShort(stats[i]);
      }
      dos.writeShort(propItems.count());
      for (int i = 0; i < propItems.count(); i++) {
        short[] prop = (short[]) propItems.getItem(i);
        dos.writeShort(prop[0]);
        dos.writeShort(prop[DURABILITY_INDEX]);
      }
      dos.writeShort(bagItems.count());
      for (int i = 0; i < bagItems.count(); i++)
      {
        short[] item = (short[]) bagItems.getItem(i);
        dos.writeShort(item[0]);
        for (int k = 0; k < 21; k++) {
            dos.writeShort(item[(k + 5)]);
        }
      }
      // Skill levels are widened to shorts, each queued animation writes three ints, and
      // key7Item and key9Item keep only their first entry or 0 when absent.
      for (int i = 0; i < skillLevels.length; i++) {
          dos.writeShort(skillLevels[i]);
      }
      dos.writeInt(skillSlots.count());
      for (int i = 0; i < skillSlots.count(); i++) {
        int[] animData = (int[]) skillSlots.getItem(i);
        dos.writeInt(animData[0]);
        dos.writeInt(animData[1]);
        dos.writeInt(animData[2]);
      }
      if (key7Item == null) {
        dos.writeShort(0);
      } else {
        dos.writeShort(key7Item[0]);
      }
      if (key9Item == null) {
        dos.writeShort(0);
      } else {
        dos.writeShort(key9Item[0]);
      }
      dos.writeInt(energy);
      dos.writeBoolean(autoAttack);
      dos.writeByte(cameraFollow);
      for (int i = 0; i < flags.length; i++) {
          dos.writeByte(flags[i]);
      }
      dos.writeByte(EventController.saveSlot);
      dos.writeBoolean(hero.paused);
      return;
    }
    catch (Exception ee)
    {
      // An exception is only printed, so the stream keeps whatever was written before it, and
      // saveGame still stores those bytes.
      ee.printStackTrace();
    }
  }



    /**
     * Reads the game state in a fixed order that must match the order used to write it: counters,
     * stats, props, bag items, skills, animation triples, section ids, then flags. Any exception
     * is only printed, so fields read before the failure keep their new values and the rest keep
     * their old ones.
     */
    private void loadGameState(DataInputStream stream) {
        try {
            experience = stream.readInt();
            gold = stream.readInt();

            for (int i = 0; i < stats.length; i++) {
                stats[i] = stream.readShort();
            }

            // Each prop is stored as an item id plus a durability. The item is rebuilt from the id
            // and only the durability is overwritten.
            short buffCount = stream.readShort();

            for (int i = 0; i < buffCount; i++) {
                short itemId = stream.readShort();
                short durability = stream.readShort();
                short[] prop = createItemSimple(itemId, 1);
                prop[DURABILITY_INDEX] = durability;
                propItems.add(prop);
            }

            short bagCount = stream.readShort();

            for (int i = 0; i < bagCount; i++) {
                short[] item = loadItemData(stream.readShort());

                // A bag item is rebuilt from its id, then its 21 stored shorts overwrite indices 5
                // to 25 of the rebuilt array.
                for (int j = 0; j < 21; j++) {
                    item[j + 5] = stream.readShort();
                }

                bagItems.add(item);
            }

            for (int i = 0; i < skillLevels.length; i++) {
                // Skill levels are stored as shorts and narrowed to bytes here.
                skillLevels[i] = (byte) stream.readShort();
            }

            int animCount = stream.readInt();

            for (int i = 0; i < animCount; i++) {
                int[] anim = new int[] { stream.readInt(), stream.readInt(), stream.readInt() };
                skillSlots.add(anim);
            }

            short key7Id;
            // An id of 0 means no section was saved, so the current key7Item or key9Item value is
            // left alone.
            if ((key7Id = stream.readShort()) != 0) {
                key7Item = findSectionById(key7Id);
            }

            short key9Id;
            if ((key9Id = stream.readShort()) != 0) {
                key9Item = findSectionById(key9Id);
            }

            energy = stream.readInt();
            autoAttack = stream.readBoolean();
            cameraFollow = stream.readByte();

            for (int i = 0; i < flags.length; i++) {
                flags[i] = stream.readByte();
            }

            EventController.saveSlot = stream.readByte();
            GameState.debugMode = stream.readBoolean();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Linear search of the list chosen for the id, matching on element 0. If no element matches,
     * the last element scanned is returned, and null is returned for an empty list.
     */
    private short[] findSectionById(short sectionId) {
        short[] item = null;
        ObjectList itemList = selectItemList(sectionId);

        for (int i = 0; i < itemList.count(); i++) {
            if ((item = (short[]) itemList.getItem(i))[0] == sectionId) {
                break;
            }
        }

        return item;
    }

    private boolean loadMapInfo() {
        // Picks the map table from the location id. For example, locationId 2013 gives 13 / 5 = 2 and
        // loads map_03.txt.
        int mapGroup = bag.locationId % 1000 / 5;

        String[] table = GameUtils.loadStringTable("/data/map/map_0" + (mapGroup + 1) + ".txt");

        // Each map entry takes four columns: id, x, y, description.
        for (int j = 0; j < table.length >> 2; ++j) {
            if (bag.locationId == Integer.parseInt(table[j << 2])) {
                bag.roleMapX = Integer.parseInt(table[(j << 2) + 1]);
                bag.roleMapY = Integer.parseInt(table[(j << 2) + 2]);
                // A position of -1 in the table marks a scene that has no map. An alert is shown
                // and false is returned. When no row matches, the method still returns true.
                if (bag.roleMapX == -1 || bag.roleMapY == -1) {
                    addAlert("当前场景,无法打开地图！");
                    return false;
                }

                // Builds colour-tagged text with the caption in white and the location description
                // in green. The view switches to mode 8 when the text is taller than the 63-pixel
                // box.
                bag.textView = new LyricView(fontHeight, 0, 0);
                textBuffer.setLength(0);
                textBuffer.append("</c=\"FFFFFF\">");
                textBuffer.append(caption);
                textBuffer.append("</c>");
                textBuffer.append("\\n");
                textBuffer.append("</c=\"00FF00\">");
                textBuffer.append(table[(j << 2) + 3]);
                textBuffer.append("</c>");
                textBuffer.append("\\n");
                textBuffer.append("</c=\"0\"></c>");
                bag.showMessage(textBuffer.toString(), 155, 63, 4);
                if (bag.textView.getTotalHeight() > 63) {
                    bag.textView.setMode(8);
                }
                break;
            }
        }

        return true;
    }

    /**
     * Runs one loading step per call, then increments modeStep; loadingImage is dropped once
     * modeStep reaches 5. Modes 0 and 1 share steps 0 to 4, and mode 0 also rebuilds every world
     * object and restores the save. Mode 3 ends at step 4 by returning before the increment and
     * moving to logo phase 2.
     */
    private void updateState() {
        modeSwitch: switch (currentMode) {
            case 0:
            case 1:
                switch (modeStep) {
                    case 0:
                        lastSaveTime = System.currentTimeMillis();
                        textView.resetLists();
                        resetState(1);
                        // Mode 0 discards and recreates the bag, particle renderer, camera and
                        // actor controller and resets all bars, queues and skill levels. This runs
                        // before any save data is read, so leftovers from a previous game do not
                        // survive.
                        if (currentMode == 0) {
                            if (hasQuest)
                                eventScript.selectSlot(saveSlot);

                            frameImages = null;
                            hero = null;
                            bag = null;
                            effectRenderer = null;
                            viewport = null;
                            battle = null;
                            bag = new Bag(this);
                            effectRenderer = new ParticleEffect();
                            viewport = new Camera(this);
                            battle = new ActorController(this);
                            leftAction = null;
                            rightAction = null;
                            releaseSkillData(0);
                            releaseSkillData(3);
                            bar3Color = 0;
                            bar1Color = 0;
                            bar2Color = 0;
                            bar3Value = 0;
                            bar2Value = 0;
                            bar1Value = 0;
                            bar3Offset = 0;
                            bar2Offset = 0;
                            bar1Offset = 0;
                            bar3Boosted = false;
                            skillSlots.clear();
                            slotRowTicks = 0;
                            slotRowPhase = 0;
                            GameUtils.clearBytes(skillLevels);
                            bagItems.clear();
                            propItems.clear();
                            messageQueue.clear();
                            messageDelay = 0;
                            alertQueue.clear();
                            alertTimer = 0;
                            key7Item = null;
                            key9Item = null;
                            resetCounters();
                            eventController.onExit(0);
                            System.gc();
                            // Base stats come from role.txt and are copied into maxStats. This
                            // copy assumes the table has at most 23 entries.
                            this.stats = GameUtils.loadShortTable("/role/role.txt");
                            System.arraycopy(this.stats, 0, this.maxStats, 0, this.stats.length);
                            // With no saved quest, a new game starts from "0101.orz" with skill 11
                            // set to 1. Otherwise the record for saveSlot is read: panel data, the
                            // current game file, the event name, then the full game state.
                            if (!this.hasQuest) {
                                this.startEvent = "0101.orz";
                                this.skillLevels[11] = 1;
                            } else {
                                RecordStore record = null;
                                DataInputStream stream = null;

                                try {
                                    // The store is opened with create set to true. When it holds
                                    // no records nothing is read, and the fresh defaults above
                                    // remain.
                                    record = RecordStore.openRecordStore(this.gameNo1, true);
                                    if (record.getNumRecords() != 0) {
                                        stream = new DataInputStream(
                                                new ByteArrayInputStream(record.getRecord(this.saveSlot)));
                                        this.eventController.questLog.load(stream);
                                        this.startEvent = stream.readUTF();
                                        String previousEventName = stream.readUTF();
                                        loadGameState(stream);
                                        // The literal string "null" is how an absent event name
                                        // was stored, so it is mapped back to a real null.
                                        if (previousEventName.equals("null")) {
                                            this.eventController.eventName = null;
                                        } else {
                                            this.eventController.eventName = previousEventName;
                                        }
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                } finally {
                                    try {
                                        if (stream != null) {
                                            stream.close();
                                        }

                                        // Stream and record store are closed in finally so the
                                        // store is released even when reading fails partway.
                                        if (record != null) {
                                            record.closeRecordStore();
                                        }
                                    } catch (Exception exception2) {
                                        exception2.printStackTrace();
                                    }

                                }
                            }

                            // Derived values are recomputed only after stats, items and skills are
                            // final, because expNeeded, item lists and animation delays all depend
                            // on them.
                            this.expNeeded = this.calcExpNeeded();
                            this.bag.refreshItemLists();
                            this.bag.recalculate();

                            for (int i = 0; i < this.skillValues.length; i++) {
                                this.skillValues[i] = this.computeStat(i, 0);
                            }

                            this.bag.applySkillBonus(11, this.skillLevels[11], true);
                            this.skillLevels[8] = this.lockB;
                            this.bag.releaseResources(1);
                        }
                        System.gc();
                        break modeSwitch;
                    case 1:
                        if (currentMode == 0) {
                            // The game file name is shown only in mode 0. Both modes then collect
                            // garbage and finish the step.
                            eventController.loadEvent(startEvent);
                        }
                        System.gc();
                        break modeSwitch;
                    case 2:
                        // Loads the event script and the map, clearing frames, hurt flashes,
                        // offsets, keys and old tile images first so the new map starts empty.
                        eventScript.loadScript(eventController.eventPath);
                        eventController.killCounts.clear();
                        hurtFlashes.clear();
                        resetOffsets();
                        clearKeys();
                        Camera.tileMap.releaseImages();
                        viewport.loadMapData();
                        break;
                    case 3:
                        // Returns without advancing modeStep only when the clock reads earlier
                        // than lastSaveTime. Otherwise the step completes.
                        if (System.currentTimeMillis() - lastSaveTime < 0L) {
                            return;
                        }
                        System.gc();
                        break modeSwitch;
                    case 4:
                        state = 0;
                        // Returns to state 0 and runs ten effect steps before play resumes. The
                        // loading tip view is dropped here.
                        for (int i = 0; i < 10; i++) {
                            eventScript.step();
                        }
                        pageView = null;
                        if (musicOn) {
                            resumeMusic();
                        }
                        break;
                    default:
                        break modeSwitch;
                }
                System.gc();
                break;
            case 2:
                bag.loadImages();
                break;
            case 3:
                switch (modeStep) {
                    case 0:
                        textView.resetLists();
                        break;
                    case 1:
                        resetState(1);
                        break;
                    case 4:
                        phase = 2;
                        loadLogoState();
                        playMusic(1);
                        if (musicOn) {
                            resumeMusic();
                        }
                        loadingImage = null;
                        return;
                }
                break;
            case 4:
                bag.loadMapView();
                break;
        }

        modeStep++;
        // Step 5 is the end of the sequence, so the loading image is released.
        if (modeStep == 5) {
            loadingImage = null;
        }
    }

    /**
     * Enters loading state 27 and restarts the step counter. Modes 0, 1 and 3 also pick a loading
     * tip without repeating one until all 16 have been shown.
     */
    protected final void setMode(int mode) {
        this.state = 27;
        this.modeStep = 0;
        this.currentMode = mode;
        this.loadingImage = GameUtils.loadImage("/ui/londing1");
        switch (mode) {
            case 0:
            case 1:
            case 3:
                // Refill the shuffle pool of loading tips once it is used up.
                if (this.tipPoolTop == -1) {
                    this.tipPoolTop = (byte) (this.tipPool.length - 1);

                    for (byte i = 0; i < this.tipPool.length; i++) {
                        this.tipPool[i] = (byte) (i + 1);
                    }
                }

                // Takes a random live slot, shows that key's tip, then moves the last live key
                // into the used slot and shrinks the pool. For example, picking slot 3 (key 4)
                // with tipPoolTop 15 copies key 16 into slot 3 and leaves tipPoolTop 14.
                int pick = GameUtils.randomRange(0, this.tipPoolTop);
                this.pageView = new LyricView(this.fontHeight, 0, 0);
                this.pageView.loadTextEntry("/help/help_load.txt", 3, String.valueOf(this.tipPool[pick]));
                this.pageView.layoutText(this.font, 4, 200, 320);
                this.tipPool[pick] = this.tipPool[this.tipPoolTop];
                this.tipPoolTop--;
        }

    }

    /**
     * Enters state 28 and loads assets for the current phase. Phase 0 loads two logo images, phase
     * 2 loads the six intro frames and two animated actors, and phase 3 loads the eleven main-menu
     * frames.
     */
    private void loadLogoState() {
        this.state = 28;
        switch (this.phase) {
            case 0:
                this.introImages = new Image[2];
                this.introImages[0] = GameUtils.loadImage("/logo/logo240");
                this.introImages[1] = GameUtils.loadImage("/logo/logob");
                break;
            case 1:
            default:
                break;
            case 2:
                this.introImages = null;
                imageArchive = new ImageArchive("/logo/logo.wp");
                this.animStep2 = 0;
                this.frameTimer = 0;
                this.birdX = 240;
                this.birdY = 35;
                this.fadeAlpha = 200;
                this.frameImages = new Image[6];

                for (int i = 0; i < this.frameImages.length; i++) {
                    // Intro frames are named menu_10 through menu_15 inside logo.wp.
                    byte[] data = imageArchive.getImage("menu_1" + i + ".png");
                    this.frameImages[i] = Image.createImage(data, 0, data.length);
                }

                this.yinSprite = GameUtils.openSecureReader("yin");
                this.birdSprite = GameUtils.openSecureReader("bird");
                // Menu layout is measured from frame 2's height. For a height of 40, waveWidth is
                // 40, wavePeriod is 30 and waveOffset is 40.
                Image image = this.frameImages[2];
                this.waveWidth = image.getHeight() / 2 + 20;
                this.wavePeriod = image.getHeight() * 3 >> 2;
                this.waveAmplitude = 2;
                this.waveOffset = image.getHeight();
                this.waveRunning = true;
                break;
            case 3:
                // Releases the intro actors before the menu archive is opened. The null check lets
                // phase 3 run even when phase 2 never loaded them.
                if (this.yinSprite != null) {
                    this.yinSprite.release();
                    this.birdSprite.release();
                    this.yinSprite = null;
                    this.birdSprite = null;
                    imageArchive = null;
                }

                imageArchive = new ImageArchive("/logo/mainMenu.wp");
                this.frameImages = new Image[11];

                for (int i = 0; i < this.frameImages.length; i++) {
                    byte[] data;
                    // Names are zero-padded only below ten, giving menu_01 to menu_09 and then
                    // menu_10 and menu_11.
                    if (i < 9) {
                        data = imageArchive.getImage("menu_0" + (i + 1) + ".png");
                    } else {
                        data = imageArchive.getImage("menu_" + (i + 1) + ".png");
                    }

                    this.frameImages[i] = Image.createImage(data, 0, data.length);
                }

                // Sets mode 2 at step 1 so later updateState calls load bag images. The archive
                // reference is cleared once all frames are decoded.
                this.currentMode = 2;
                this.modeStep = 1;
                this.currentTrack = 1;
                imageArchive = null;
                loadState();
                break;
        }

    }

    /**
     * Each image loads only while its field is null, so repeated calls load nothing new.
     */
    protected final void loadChooseImages() {
        if (this.bag.borderImage == null) {
            this.bag.borderImage = GameUtils.loadImage("/ui/chosse_frame");
        }

        if (this.bag.chooseMouseImage == null) {
            this.bag.chooseMouseImage = GameUtils.loadImage("/ui/chosse_mouse");
        }

        if (this.bag.moneyImage == null) {
            this.bag.moneyImage = GameUtils.loadImage("/ui/money");
        }

        if (this.mapRoleImage == null) {
            this.mapRoleImage = GameUtils.loadImage("/ui/map_role");
        }

    }

    /**
     * Stores the slot label and time and formats the time as zero-padded "hh : mm : ss". For
     * example, 3725 seconds gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 = 5,
     * so "01 : 02 : 05".
     */
    protected final void setSlotInfo(int index, String label, long time) {
        this.slotNames[index] = label;
        this.slotTimes[index] = time;
        long hours = time / ONE_SECOND / 60L / 60L;
        long minutes = time / ONE_SECOND / 60L - hours * 60L;
        long seconds = time / ONE_SECOND - hours * 3600L - minutes * 60L;
        textBuffer.setLength(0);
        if (hours < 10L) {
            textBuffer.append("0" + hours);
        } else {
            textBuffer.append(hours);
        }

        textBuffer.append(" : ");
        if (minutes < 10L) {
            textBuffer.append("0" + minutes);
        } else {
            textBuffer.append(minutes);
        }

        textBuffer.append(" : ");
        if (seconds < 10L) {
            textBuffer.append("0" + seconds);
        } else {
            textBuffer.append(seconds);
        }

        this.slotNames2[index] = textBuffer.toString();
    }

    protected final void paintSaveSlots(int selected) {
        GameUtils.setFullClip(this.graphics);
        // The panel is centred vertically on a 320-pixel screen; the shift applies to the whole
        // difference. With fontHeight 14 the height is 108 and y is 106.
        int height = this.fontHeight * 7 + 10;
        int y = 320 - height >> 1;
        this.drawPanel(this.graphics, 45, y, 150, height);

        // Slots are spaced three text lines apart. An empty slot shows only its centred marker,
        // and a used slot shows the banner, its label and its formatted time.
        for (int i = 0; i < 2; i++) {
            if (this.slotNames[i].equals("-空-")) {
                this.drawColoredText(this.graphics, this.slotNames[i], 0, 120, y + 20 + i * this.fontHeight * 3, 17,
                        false);
            } else {
                this.graphics.drawImage(this.mapRoleImage, 55, y + 12 + i * this.fontHeight * 3, 0);
                this.drawColoredText(this.graphics, this.slotNames[i], 0, 75, y + 11 + i * this.fontHeight * 3, 0, false);
                this.drawColoredText(this.graphics, this.slotNames2[i], 0, 75,
                        y + 13 + this.fontHeight + i * this.fontHeight * 3, 0, false);
            }

            if (i == 0) {
                this.drawColoredText(this.graphics, "---------------", 0, 120, y + 12 + (this.fontHeight << 1), 17, false);
            }
        }

        // The highlight frame covers two text lines plus margin and sits at the selected slot's
        // row offset.
        this.bag.drawFrame(this.graphics, 50, y + 7 + selected * this.fontHeight * 3, 140, (this.fontHeight << 1) + 11);
        this.bag.paintUpButton(this.graphics, 50, y + height - 22);
        this.bag.paintDownButton(this.graphics, 174, y + height - 22);
    }

    /**
     * Clears pending keys and starts a 7-tick busy period while the banner shows.
     */
    protected final void showMessage(String text) {
        this.clearKeys();
        this.messageBannerShown = true;
        this.messageBannerTicks = 7;
        this.dialogBox.showBanner(text, 30, 0);
    }

    /**
     * Builds a black-tagged prompt text from the first entry of the index's three-entry group. It is
     * wrapped in D1 tags and laid out 175 wide. promptHeight adds a 40-pixel margin to the laid-out
     * height.
     */
    protected final void showPrompt(int index) {
        this.promptShown = true;
        this.promptIndex = index;
        this.pageView = new LyricView(this.fontHeight, 0, 0);
        this.textBuffer.setLength(0);
        String prompt = this.dialogTexts[index * 3];
        if (prompt != null) {
            this.textBuffer.append("</c=\"0\">");
            this.textBuffer.append(prompt);
            this.textBuffer.append("</c>");
            this.textBuffer.append("\\n");
        }

        this.textBuffer.append("</c=\"0\"></c>");
        this.pageView.loadTextString("</D1>" + this.textBuffer.toString() + "</D1>", 3, "1");
        this.pageView.layoutText(this.font, 4, 175, 320);
        this.currentPage = 1;
        this.promptHeight = this.pageView.getTotalHeight() + 4 * 10;
    }

    /**
     * returnState keeps the state to return to once the tip in state 32 is dismissed.
     */
    protected final void setTipText(String label, int returnState) {
        this.returnState = returnState;
        this.state = 32;
        this.tipText = label;
    }

    /**
     * Sizes the panel to the label width plus 20 and centres it on a 240x320 screen. The text is
     * drawn centred at x 120.
     */
    protected final void paintTip(Graphics graphics) {
        int width = this.font.stringWidth(this.tipText);
        width += 20;
        int height = this.fontHeight + 20;
        int x = 240 - width >> 1;
        int y = 320 - height >> 1;
        GameUtils.setFullClip(graphics);
        this.drawPanel(graphics, x, y, width, height);
        GameUtils.setClipWithColor(graphics, 0);
        this.drawColoredText(graphics, this.tipText, 3, 120, 320 - this.fontHeight >> 1, 17, false);
    }

    /**
     * Loads one keyed entry of a help section and resets the view to its first page.
     */
    protected final void showHelpPage(String name, int section, String key, int width, int height) {
        this.pageView = new LyricView(this.fontHeight, 0, 0);
        this.pageView.loadTextEntry("/help/" + name + ".txt", section, key);
        this.pageView.layoutText(this.font, 1, width, height);
        this.currentPage = 1;
    }

    /**
     * pressedKeys holds the key code here. Codes 8 or 512 go back a page but not past page 1, codes 16
     * or 2048 go forward up to the page count, and 524288 closes the view by dropping pageView.
     */
    protected final void handleKeyScroll() {
        switch (pressedKeys) {
            case 8:
            case 512:
                if (this.currentPage != 1) {
                    this.currentPage--;
                }
                break;
            case 16:
            case 2048:
                if (this.currentPage < this.pageView.getPageCount()) {
                    this.currentPage++;
                }
                break;
            case 524288:
                this.pageView = null;
        }

    }

    protected final void paintMoneyPanel(Graphics graphics) {
        this.drawPanel(graphics, 20, 30, 200, 260);
        // The bag is created on demand because this panel can be painted before any game has been
        // loaded.
        if (this.bag == null) {
            this.bag = new Bag(this);
        }

        if (this.bag.moneyImage == null) {
            this.bag.moneyImage = GameUtils.loadImage("/ui/money");
        }

        this.bag.paintDownButton(graphics, 197, 270);
        this.drawPageIndicator(graphics, 20, 30, 258);
    }

    // Sine lookup using a quarter-wave table covering 0..90 degrees.
    private int lookupSin(int angle) {
        while (angle < 0)
            angle += 360;

        angle = (angle + 360) % 360;
        if (angle < 90)
            return sinTable[angle];
        else if (angle < 180)
            return sinTable[180 - angle];
        else if (angle < 270)
            return -sinTable[angle - 180];
        else
            return -sinTable[360 - angle];
    }

    /**
     * Opens the purchase panel in state 30, unless the kind's goal is already met: a flag is set,
     * stats[1] is 99 or energy is 100.
     */
    protected final void openPurchase(int kind, int option) {
        switch (kind) {
            case 0:
                if (this.difficulty2 != 0) {
                    return;
                }
                break;
            case 1:
                if (this.lockB != 0) {
                    return;
                }
                break;
            case 4:
                if (this.stats[1] == 99) {
                    return;
                }
                break;
            case 5:
                if (this.energy == 100) {
                    return;
                }
                break;
        }

        int j2;
        int x;
        int y;
        // A negative option gives code |option| + 100, so -3 gives 103. Otherwise the code is
        // (kind + 1) * 10 + option, so kind 2 with option 1 gives 31.
        if (option < 0) {
            j2 = Math.abs(option) + 100;
            x = 170;
            y = 275;
        } else {
            j2 = (kind + 1) * 10 + option;
            x = 210;
            y = 280;
        }

        // Codes 11, 21, 31, 41 and 51 go through prepareOffer. Every other code shows its own
        // entry from the sms help section.
        if (j2 == 11 || j2 == 21 || j2 == 31 || j2 == 41 || j2 == 51) {
            this.prepareOffer(j2, kind);
        } else {
            this.showHelpPage("sms", 3, String.valueOf(j2), x, y);
        }

        this.purchaseKind = kind;
        this.dialogTimer = j2;
        if (this.bag.moneyImage == null) {
            this.bag.moneyImage = GameUtils.loadImage("/ui/money");
        }

        if (this.bag.borderImage == null) {
            this.bag.borderImage = GameUtils.loadImage("/ui/chosse_frame");
        }

        // The return state is saved only when entering from outside state 30, so reopening the
        // panel keeps the original return target.
        if (this.state != 30) {
            this.returnState = this.state;
        }

        this.state = 30;
    }

    /**
     * True for codes of 100 and above, which openPurchase produces only from a negative option.
     */
    private boolean isPurchased() {
        if (this.dialogTimer >= 100) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * States 22 and 25 draw the camera view, world, scene and overlay, but only once graphics is
     * set. State 24 refreshes and draws the bag panel. Every other state draws nothing here.
     */
    protected final void paintScreen() {
        if (this.state != 25 && this.state != 22) {
            if (this.state == 24) {
                this.bag.refreshPanel();
                this.bag.renderState(this.graphics);
            }
        } else if (this.graphics != null) {
            this.viewport.render(this.graphics);
            this.drawEffects(this.graphics);
            this.drawScene(this.graphics);
            this.drawStateOverlay(this.graphics);
        }
    }

	/**
	 * 生成计费短信（短信只生成，不发送）
	 */
	protected final void sendSmsMessage() {
		textBuffer.setLength(0);
		if (bonusAvailable && keyCodes[purchaseKind] == initialSends[purchaseKind]) {
			test = bonusCode;
			sendAddress = bonusAddress;
		} else {
			test = channelId;
			sendAddress = primaryAddress;
		}
		textBuffer.append(test);
		String[] numbers = { "", sendAddress };
		smsNumber = numbers[1];
		switch (crackCode) {
		case 0:
			try {
				smsConnection = (MessageConnection) Connector.open("sms://" + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(textBuffer.toString());
				sentAddress = message.getAddress();
				dialogPhase = 1;
			} catch (InterruptedIOException e) {
				dialogPhase = 2;
			} catch (IOException e) {
				dialogPhase = 2;
			} catch (IllegalArgumentException e) {
				dialogPhase = 2;
			} catch (NullPointerException e) {
				dialogPhase = 2;
			} catch (SecurityException e) {
				dialogPhase = 2;
			} finally {
				closeConnection();
			}
			break;
		case 1:
			try {
				smsConnection = (MessageConnection) Connector.open("sms://" + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(textBuffer.toString());
				sentAddress = message.getAddress();
				dialogPhase = 2;
			} catch (InterruptedIOException e) {
				dialogPhase = 1;
			} catch (IOException e) {
				dialogPhase = 1;
			} catch (IllegalArgumentException e) {
				dialogPhase = 1;
			} catch (NullPointerException e) {
				dialogPhase = 1;
			} catch (SecurityException e) {
				dialogPhase = 1;
			} finally {
				closeConnection();
			}
			break;
		case 2:
			try {
				smsConnection = (MessageConnection) Connector.open(addressPrefix + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(textBuffer.toString());
				sentAddress = message.getAddress();
				dialogPhase = 1;
			} catch (InterruptedIOException e) {
				dialogPhase = 2;
			} catch (IOException e) {
				dialogPhase = 2;
			} catch (IllegalArgumentException e) {
				dialogPhase = 2;
			} catch (NullPointerException e) {
				dialogPhase = 2;
			} catch (SecurityException e) {
				dialogPhase = 2;
			} finally {
				closeConnection();
			}
			break;
		case 3:
			try {
				smsConnection = (MessageConnection) Connector.open(addressPrefix + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(textBuffer.toString());
				sentAddress = message.getAddress();
				dialogPhase = 4;
			} catch (InterruptedIOException e) {
				dialogPhase = 5;
			} catch (IOException e) {
				dialogPhase = 5;
			} catch (IllegalArgumentException e) {
				dialogPhase = 5;
			} catch (NullPointerException e) {
				dialogPhase = 5;
			} catch (SecurityException e) {
				dialogPhase = 5;
			} finally {
				closeConnection();
			}
			break;
		case 4:
			try {
				smsConnection = (MessageConnection) Connector.open(addressPrefix + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(textBuffer.toString());
				sentAddress = message.getAddress();
				dialogPhase = 5;
			} catch (InterruptedIOException e) {
				dialogPhase = 1;
			} catch (IOException e) {
				dialogPhase = 1;
			} catch (IllegalArgumentException e) {
				dialogPhase = 1;
			} catch (NullPointerException e) {
				dialogPhase = 1;
			} catch (SecurityException e) {
				dialogPhase = 1;
			} finally {
				closeConnection();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 关闭短信连接
	 */
	private void closeConnection() {
		try {
			if (smsConnection != null) {
				smsConnection.close();
			}
		} catch (Exception e) {
		}
		smsConnection = null;
	}

	/**
	 * 短信发送结果
	 */
	private void handleSendResult() {
		dirty = true;
		dialogPhase = 1;
		int p = (purchaseKind + 1) * 10;
		showHelpPage("sms", 3, String.valueOf(p), 210, 280);
		playMusic(currentTrack);
		// 扩充背包用银两购买，不发短信
		if (purchaseKind == 5) {
			buyEnergy();
			return;
		}
		// 核对号码尾部是否与短信地址一致
		int m_R = 1;
		for (int n = 0; n < smsNumber.length(); n++) {
			if (smsNumber.charAt(smsNumber.length() - 1 - n) == sentAddress.charAt(sentAddress.length() - 1 - n)) {
				continue;
			} else {
				m_R = 0;
				break;
			}
		}
		if (bonusAvailable && (keyCodes[purchaseKind] == initialSends[purchaseKind])) {
			bonusAvailable = false;
			bonusGranted[purchaseKind] = 1;
		} else {
			keyCodes[purchaseKind] -= costUnit;
			if ((purchaseKind == 0) && (lastCost == 0)) {
				lastCost = costUnit;

			}

		}
		if (keyCodes[purchaseKind] == 0) {
			switch (purchaseKind) {
			case 0:
				if (m_R == 1) {
					difficulty2 = 1;
					screenMode = 2;
					if (isPremium) {
						autoHpPercent = 20;
						autoMpPercent = 20;
					} else {
						autoMpPercent = 0;
						autoHpPercent = 0;
					}
					rerollPendingDrops();
					saveState();
				}
				break;
			case 1:
				if (m_R == 1) {
					lockB = 1;
					if (!hero.paused) {
						hero.paused = !hero.paused;
						GameState.debugMode = hero.paused;
					}
					skillLevels[8] = 1;
					bag.buildMenuEntries();
					saveState();
				}
				break;
			case 2:
				if (m_R == 1) {
					gold += 4000;
				}
				break;
			case 3:
				if (m_R == 1) {
					createItem((short) 1034, 4, 4);
					createItem((short) 1035, 4, 2);

					createItem((short) 1036, 4, 1);

				}
				break;
			case 4:
				if (m_R == 1) {
					addExp(-1);
				}
				break;
			}
		} else {
			saveState();
			dialogPhase = 0;
			openPurchase(purchaseKind, 1);
		}
	}

	protected final void buyEnergy() {
		gold -= 4000;
		this.energy += 10;
		if (this.energy > 100) {
			this.energy = 100;
		}
		recomputeStats();
	}

	protected final void recomputeStats() {
		int n = 0;
		for (int i = 0; i < this.bagItems.count(); i++) {
			short[] attrs = (short[]) this.bagItems.getItem(i);
			if (attrs[25] != 0) {
				n++;
			}
		}
		this.effectiveEnergy = this.energy + n - this.bagItems.count();
	}

	/**
	 * 保存游戏数据
	 */
	protected final void saveState() {
		RecordStore recordStore = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		byte[] data = null;
		try {
			recordStore = RecordStore.openRecordStore(gameNo2, true);
			if (recordStore.getNumRecords() == 0) {
				data = new byte[0];
				recordStore.addRecord(data, 0, data.length);
			}
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(saveVersion);
			dos.writeByte(difficulty2);
			dos.writeByte(lockB);
			dos.writeInt(autoHpPercent);
			dos.writeInt(autoMpPercent);
			dos.writeByte(screenMode);
			dos.writeBoolean(finalUnlocked);
			dos.writeUTF(slotNames[0]);
			dos.writeUTF(slotNames[1]);
			dos.writeLong(slotTimes[0]);
			dos.writeLong(slotTimes[1]);
			dos.writeInt(lastCost);
			for (int i = 0; i < keyCodes.length; i++) {
				dos.writeByte(keyCodes[i]);
			}
			data = baos.toByteArray();
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null)
					baos.close();
				if (dos != null)
					dos.close();
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加载游戏数据
	 */
	private void loadState() {
		RecordStore recordStore = null;
		DataInputStream dis = null;
		try {
			recordStore = RecordStore.openRecordStore(gameNo2, true);
			if (recordStore.getNumRecords() != 0) {
				dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				saveVersion = dis.readByte();
				difficulty2 = dis.readByte();
				lockB = dis.readByte();
				autoHpPercent = dis.readInt();
				autoMpPercent = dis.readInt();
				screenMode = dis.readByte();
				finalUnlocked = dis.readBoolean();
				slotNames[0] = dis.readUTF();
				slotNames[1] = dis.readUTF();
				slotTimes[0] = dis.readLong();
				slotTimes[1] = dis.readLong();
				lastCost = dis.readInt();
				for (int i = 0; i < keyCodes.length; i++) {
					keyCodes[i] = dis.readByte();
				}
				for (int i = 0; i < 2; i++) {
					setSlotInfo(i, slotNames[i], slotTimes[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取计费信息并生成购买说明
	 */
	private void prepareOffer(int kind, int slot) {
		int bonusFlag = 0;
		String price;
		if (kind == 11) {
			price = "4";
		} else {
			price = "2";
		}
		if (bonusGranted[slot] == 0) {
			try {
				if (keyCodes[slot] % 2 != 0) {
					// 重新获取，直到单价为1
					for (int orderPrice = 2; orderPrice != 1; orderPrice = purchaseManager.getPrice()) {
						purchaseManager = unnamed.PayCodes.createOrder("102", "001", null, null, price);
					}
					altCode = purchaseManager.getCode();
					altAddress = purchaseManager.getAddress();
					altText = purchaseManager.getNote();
					altCount = purchaseManager.getCount();
					altPrice = purchaseManager.getPrice();
					if (purchaseManager.getBonusAddress() != null) {
						errorText = "1条免费短信和";
						freeText = "第一条免费短信是用来接收免费游戏信息。";
						bonusFlag = 1;
					} else {
						errorText = "";
						freeText = "";
						bonusFlag = 0;
					}
				}
				if (slot == 0 && keyCodes[slot] == 2) {
					// 重新获取，直到单价与 lastCost 相同
					for (int orderPrice = 0; orderPrice != lastCost; orderPrice = purchaseManager.getPrice()) {
						purchaseManager = unnamed.PayCodes.createOrder("102", "001", null, null, price);
					}
				} else {
					purchaseManager = unnamed.PayCodes.createOrder("102", "001", null, null, price);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			channelId = purchaseManager.getCode();
			primaryAddress = purchaseManager.getAddress();
			serviceNote = purchaseManager.getNote();
			messageCount = purchaseManager.getCount();
			gridSpacing = purchaseManager.getPrice();
			if (purchaseManager.getBonusAddress() != null) {
				freeLabel = "1条免费短信和";
				freeFooter = "第一条免费短信是用来接收免费游戏信息。";
			} else {
				freeLabel = "";
				freeFooter = "";
			}
			if (purchaseManager.getBonusAddress() != null) {
				bonusCount = 1;
				bonusCode = purchaseManager.getBonusCode();
				bonusAddress = purchaseManager.getBonusAddress();
				bonusAvailable = true;
			} else {
				bonusCount = 0;
				bonusAvailable = false;
			}
		}
		if (gridSpacing == 2) {
			if (keyCodes[slot] % 2 == 0) {
				if (keyCodes[slot] != initialSends[slot] && purchaseManager.getBonusAddress() != null) {
					bonusGranted[slot] = 1;
				}
				costUnit = 2;
			} else {
				channelId = altCode;
				primaryAddress = altAddress;
				serviceNote = altText;
				messageCount = altCount;
				gridSpacing = altPrice;
				freeLabel = errorText;
				freeFooter = freeText;
				bonusGranted[slot] = bonusFlag;
				bonusCount = bonusFlag;
				costUnit = 1;
			}
		} else if (gridSpacing == 1) {
			if (keyCodes[slot] != initialSends[slot] && purchaseManager.getBonusAddress() != null) {
				bonusGranted[slot] = 1;
			}
			costUnit = 1;
		}
		retryIndex = initialSends[slot] / costUnit + bonusGranted[slot] - keyCodes[slot] / costUnit;
		remainingSms = keyCodes[slot] / costUnit + bonusCount - bonusGranted[slot];
		String text = "";
		switch (kind) {
		case 11:
			text = "点击“点播”，您将获取游戏大礼包，只需购买一次，效果永久有效。购买后将获得："
					+ "永久双存档；永久自动吃血、自动吃魔功能；永久传送功能；永久免费鉴定装备；永久开启双倍经验；"
					+ "永久开启增加装备掉率；永久开启增加掉落装备品质。";
			break;
		case 21:
			text = "点击“点播”，您将获取技能：跑，只需购买一次，效果永久有效。购买后将获得跑功能。";
			break;
		case 31:
			text = "点击“点播”，您将获取" + 4000 + "两银子。";
			break;
		case 41:
			text = "点击“点播”，您将获取一串宝箱钥匙，包括：" + "4把黑铁钥匙，" + "2把白银钥匙，" + "1把黄金钥匙。";
			break;
		case 51:
			text = "点击“点播”，您将获取当前人物等级提升1级，"
					+ "升级同时获得5点属性点和1点技能点。";
			break;
		default:
			break;
		}
		text = text + "需发送" + freeLabel + messageCount + "条收费短信" + "，"
				+ gridSpacing + "元/条" + "，合计"
				+ price + "元" + "(不含通信费)"
				+ "，客服电话：0000-12345678。" + serviceNote + "您已经发送" + retryIndex
				+ "条短信，还需发送" + remainingSms + "条短信。" + freeFooter;
		pageView = new LyricView(fontHeight, 0, 0);
		pageView.setText(text);
		pageView.layoutText(font, 1, 216, 285);
		currentPage = 1;
	}
    /**
     * Intro phase 0 shows the first logo while frameTimer is below LOGO_FIRST_END and the second
     * while it is below LOGO_SECOND_END, so the first value must be the smaller.
     */
    protected static final int LOGO_FIRST_END = GameUtils.secondsToFrames(2);
    protected static final int LOGO_SECOND_END = GameUtils.secondsToFrames(4);
    protected static final int BLACK_SCREEN_FRAMES = HALF_SECOND;

    /**
     * Each call draws exactly one branch: the confirm dialog, the busy wait, a full-screen state,
     * or else the world path at the end.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        this.graphics = g;
        if (!ready) {
            return;
        }
        boolean handled;
        if (promptShown) {
            // Shift binds looser than subtraction, so this centres the dialog on the 320-pixel
            // height, e.g. promptHeight 100 gives top 110.
            int top = 320 - promptHeight >> 1;
            drawPanel(g, 20, top, 200, promptHeight);
            if (pageView != null && pageView.getText() != null) {
                pageView.drawPage(g, 1, 29, top + 8);
            }
            GameUtils.setFullClip(g);
            // Anchors 36 and 40 are bottom-left and bottom-right, placing the two labels at the
            // lower corners of the 200-wide panel.
            drawColoredText(g, dialogTexts[promptIndex * 3 + 1], 3, 26, top + promptHeight - 10, 36, false);
            drawColoredText(g, dialogTexts[promptIndex * 3 + 2], 3, 214, top + promptHeight - 10, 40, false);
            handled = true;
        } else if (messageBannerShown && messageBannerTicks <= 0) {
            if (dialogBox.isMessageDone()) {
                messageBannerShown = false;
            }
            handled = true;
        } else {
            switch (state) {
                case 5 :
                    bag.paintMapView(g);
                    handled = true;
                    break;
                case 22 :
                    eventScript.step();
                    handled = true;
                    break;
                case 24 :
                    bag.paintPanel(g);
                    handled = true;
                    break;
                case 25 :
                    eventScript.step();
                    handled = true;
                    break;
                case 27 :
                    // loading screen with progress bar
                    GameUtils.fillScreen(g, 0);
                    // The icon is drawn once at the left and again mirrored (transform 2) at the
                    // right end of the bar.
                    g.drawImage(loadingImage, 20, 296, 0);
                    g.drawRegion(loadingImage, 0, 0, 20, 16, 2, 200, 296, 0);
                    g.setColor(13752569);
                    g.drawRect(39, 300, 161, 8);
                    g.setColor(16572453);
                    // (modeStep*158)>>2 maps modeStep 0..4 onto 0..158 pixels, e.g. modeStep 2
                    // fills 79.
                    g.fillRect(41, 302, modeStep * 158 >> 2, 5);
                    if (pageView != null) {
                        pageView.highlightColor = 16777215;
                        // Lifts the text so its bottom sits 5 pixels above the icons at y 296.
                        pageView.drawPage(g, 1, 20, 296 - pageView.getTotalHeight() - 5);
                    }
                    handled = true;
                    break;
                case 28 :
                    switch (phase) {
                        case 0 :
                            frameTimer++;
                            if (frameTimer < LOGO_FIRST_END) {
                                GameUtils.fillScreen(g, 16777215);
                                g.drawImage(introImages[0], 120, 160, 3);
                                break;
                            }
                            if (frameTimer < LOGO_SECOND_END) {
                                GameUtils.fillScreen(g, 16777215);
                                g.drawImage(introImages[1], 120, 160, 3);
                                break;
                            }
                            // Once both logos have run, the counter resets and the music prompt
                            // begins next frame; this frame draws nothing new.
                            frameTimer = 0;
                            phase++;
                            break;
                        // Only draws the prompt; leaving this phase depends on key handling
                        // elsewhere.
                        case 1 :
                            GameUtils.fillScreen(g, 0);
                            g.setColor(16777215);
                            drawColoredText(g, "是否打开音乐？", 4, 120, 140, 17, false);
                            drawColoredText(g, "开", 4, 2, 318, 36, false);
                            drawColoredText(g, "关", 4, 238, 318, 40, false);
                            break;
                        case 2 :
                            // Background, actor and bird are drawn first every frame, and steps 0
                            // and 1 below then cover them with black or translucent black.
                            g.drawImage(frameImages[3], 0, 0, 0);
                            yinSprite.drawAt(g, 117, 209, 0, yinSprite.getFrameIndex());
                            yinSprite.advance();
                            birdSprite.drawAt(g, birdX, birdY, 0, birdSprite.getFrameIndex());
                            birdSprite.advance();
                            // The bird drifts vertically by -1..1 every third frame and moves left
                            // 1 to 2 pixels per frame, wrapping back to x 240, y 35 once past x
                            // -50.
                            if (frameCount % 3L == 0L) {
                                birdY += GameUtils.randomRange(-1, 1);
                            }
                            birdX -= GameUtils.randomRange(1, 2);
                            GameUtils.setFullClip(g);
                            g.drawImage(frameImages[0], 129, 15, 0);
                            if (birdX < -50) {
                                birdX = 240;
                                birdY = 35;
                            }
                            switch (animStep2) {
                                case 0 :
                                    GameUtils.fillScreen(g, 0);
                                    frameTimer++;
                                    // Holds full black for BLACK_SCREEN_FRAMES + 1 frames, because
                                    // the check is strictly greater.
                                    if (frameTimer > BLACK_SCREEN_FRAMES) {
                                        animStep2++;
                                        frameTimer = 0;
                                    }
                                    break;
                                case 1 :
                                    GameUtils.fillBackground(g, 0, fadeAlpha);
                                    // The level drops by 12 every third frame, and the step ends
                                    // as soon as it goes negative.
                                    if (frameCount % 3L == 0L) {
                                        fadeAlpha -= 12;
                                        if (fadeAlpha < 0) {
                                            animStep2++;
                                        }
                                    }
                                    break;
                                case 2 :
                                    // 图片分散移动效果
                                {
                                    Image img = frameImages[2];
                                    int baseX = 108;
                                    int baseY = 35;
                                    // If the flag is already false on entry, this step is skipped
                                    // within the same frame.
                                    if (waveRunning) {
                                        // Centres the visible width inside the image width; the
                                        // shift applies after the subtraction.
                                        int margin = img.getWidth() - waveWidth >> 1;
                                        // each row is clipped to one line and shifted by a sine wave
                                        for (int i = 0; i < img.getHeight(); i++) {
                                            // Each row is shifted by amplitude times lookupSin of
                                            // an angle stepping 360 per wavePeriod rows, scaled down
                                            // by 256; wavePeriod must be nonzero or the division
                                            // throws.
                                            int drawX = baseX + margin + (waveAmplitude * lookupSin((i - waveOffset) * 360 / wavePeriod) >> 8);
                                            int drawY = baseY + i;
                                            // Clipping to a one-pixel row while drawing the whole
                                            // image at drawY - i (always baseY) leaves only row i
                                            // visible at its shifted x.
                                            g.setClip(drawX, drawY, waveWidth, 1);
                                            g.drawImage(img, drawX - margin, drawY - i, 20);
                                            g.setClip(0, 0, 240, 320);
                                        }
                                        // First the visible width grows by 15 per frame until it
                                        // covers the image, then the amplitude shrinks by 2 per
                                        // frame, e.g. waveAmplitude 10 ends after five frames.
                                        if (waveWidth < img.getWidth()) {
                                            waveWidth += 15;
                                        } else if (waveAmplitude > 0) {
                                            waveAmplitude -= 2;
                                            if (waveAmplitude <= 0) {
                                                waveRunning = false;
                                            }
                                        }
                                        // Moving the offset by 2 rows per frame makes the wave
                                        // scroll down the image.
                                        waveOffset += 2;
                                    }
                                    if (!waveRunning) {
                                        animStep2++;
                                    }
                                    break;
                                }
                                case 3 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    frameTimer++;
                                    // frameTimer reaches 3 on the third frame, so this step is
                                    // shown for three frames.
                                    if (frameTimer > 2) {
                                        animStep2++;
                                        frameTimer = 0;
                                    }
                                    break;
                                case 4 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    g.drawImage(frameImages[4], 0, 0, 0);
                                    frameTimer++;
                                    // Always true after the increment, so step 4 lasts exactly one
                                    // frame.
                                    if (frameTimer > 0) {
                                        animStep2++;
                                        frameTimer = 0;
                                    }
                                    break;
                                case 5 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    g.drawImage(frameImages[5], 11, 58, 0);
                                    animStep2++;
                                    break;
                                case 6 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    g.drawImage(frameImages[5], 11, 58, 0);
                                    g.drawImage(frameImages[1], 195, 89, 0);
                                    // The prompt blinks off on frames where frameCount is a
                                    // multiple of ONE_SECOND.
                                    if (frameCount % ONE_SECOND != 0L) {
                                        drawColoredText(g, "按任意键继续", 3, 120, 280, 17, false);
                                    }
                                    break;
                                default :
                                    break;
                            }
                            break;
                        case 3 :
                            GameUtils.setFullClip(g);
                            g.drawImage(frameImages[1], 0, 0, 0);
                            // currentMode picks the menu group and modeStep its item; each item
                            // draws a picture plus its label cut from frameImages[0]; mode 2 draws
                            // nothing for step 0.
                            switch (currentMode) {
                                case 0 :
                                    switch (modeStep) {
                                        case 0 :
                                            g.drawImage(frameImages[4], 11, 78, 0);
                                            g.drawRegion(frameImages[0], 9, 0, 104, 20, 0, 1, 116, 0);
                                            break;
                                        case 1 :
                                            g.drawImage(frameImages[2], 65, 28, 0);
                                            g.drawRegion(frameImages[0], 0, 20, 114, 19, 0, 50, 112, 0);
                                            break;
                                        case 2 :
                                            g.drawImage(frameImages[3], 132, 38, 0);
                                            g.drawRegion(frameImages[0], 114, 0, 74, 20, 0, 139, 136, 0);
                                            break;
                                        default :
                                            break;
                                    }
                                    break;
                                case 1 :
                                    switch (modeStep) {
                                        case 0 :
                                            g.drawImage(frameImages[6], -2, 110, 0);
                                            g.drawRegion(frameImages[0], 114, 39, 76, 19, 0, 8, 190, 0);
                                            break;
                                        case 1 :
                                            g.drawImage(frameImages[9], 98, 142, 0);
                                            g.drawRegion(frameImages[0], 114, 58, 76, 22, 0, 90, 172, 0);
                                            break;
                                        case 2 :
                                            g.drawImage(frameImages[8], 146, 123, 0);
                                            g.drawRegion(frameImages[0], 34, 59, 35, 20, 0, 177, 165, 0);
                                            break;
                                        default :
                                            break;
                                    }
                                    break;
                                case 2 :
                                    switch (modeStep) {
                                        case 1 :
                                            g.drawImage(frameImages[7], 35, 185, 0);
                                            g.drawRegion(frameImages[0], 114, 20, 76, 19, 0, 80, 270, 0);
                                            break;
                                        case 2 :
                                            g.drawImage(frameImages[10], 161, 177, 0);
                                            g.drawRegion(frameImages[0], 34, 39, 74, 20, 0, 165, 218, 0);
                                            break;
                                        default :
                                            break;
                                    }
                                    break;
                                case 3 :
                                    g.drawImage(frameImages[5], 175, 258, 0);
                                    g.drawRegion(frameImages[0], 70, 59, 36, 20, 0, 173, 280, 0);
                                    break;
                                default :
                                    break;
                            }
                            break;
                        case 5 :
                        case 6 :
                            paintMoneyPanel(g);
                            break;
                        case 7 :
                            paintSaveSlots(saveSlot - 1);
                            break;
                        case 8 :
                            GameUtils.fillScreen(g, 0);
                            g.setColor(255, 255, 255);
                            g.drawString("建设中，敬请期待", 120, 160, 65);
                            g.setColor(3470923);
                            g.drawString("返回", 240, 320, 40);
                            break;
                        default :
                            break;
                    }
                    handled = true;
                    break;
                case 29 :
                    bag.paintShopMenu(g);
                    handled = true;
                    break;
                case 30 :
                {
                    // 计算面板位置
                    int px = 0;
                    int py = 0;
                    int pw = 240;
                    int ph = 320;
                    // The panel covers the whole screen until dialogTimer passes 100, then shrinks
                    // to a 200x260 inset at (20,30) and loads the overlay image once.
                    if (dialogTimer > 100) {
                        pw = 200;
                        ph = 260;
                        px = 20;
                        py = 30;
                        if (imgOverlay == null) {
                            imgOverlay = GameUtils.loadImage("/ui/no1");
                        }
                    }
                    drawPanel(g, px, py, pw, ph);
                    switch (dialogPhase) {
                        case 0 :
                            // Unpurchased content shows the two soft key labels; purchased content
                            // shows the up and down buttons at the panel's lower corners instead.
                            if (!isPurchased()) {
                                GameUtils.setClipWithColor(g, 0);
                                g.drawString("点播", 7, 310, 36);
                                g.drawString("取消", 233, 310, 40);
                            }
                            if (isPurchased()) {
                                bag.paintUpButton(g, px + 5, py + ph - 21);
                                bag.paintDownButton(g, px + pw - 22, py + ph - 21);
                                g.drawImage(imgOverlay, 120, py + (ph >> 1), 17);
                            }
                            // Taking 3 from the height lifts the page number and arrows slightly
                            // above the panel's bottom edge.
                            ph -= 3;
                            drawPageIndicator(g, px, py, ph);
                            break;
                        case 3 :
                        case 4 :
                        case 5 :
                        {
                            GameUtils.setClipWithColor(g, 0);
                            String dots = ".";
                            // The trailing dots cycle through one, two and three with frameCount.
                            switch ((int) frameCount % 3) {
                                case 1 :
                                    dots = "..";
                                    break;
                                case 2 :
                                    dots = "...";
                                    break;
                                default :
                                    break;
                            }
                            g.drawString("发送短信中" + dots, 7, 7, 0);
                            break;
                        }
                        default :
                            // Unlike phase 0, these positions use the panel size without adding px
                            // and py.
                            bag.paintDownButton(g, pw - 22, ph - 21);
                            ph -= 3;
                            drawPageIndicator(g, px, py, ph);
                            break;
                    }
                    eventScript.step();
                    handled = true;
                    break;
                }
                case 31 :
                    GameUtils.fillScreen(g, 0);
                    g.setColor(16777215);
                    g.drawString("请按5键返回", 120, 160, 17);
                    handled = true;
                    break;
                default :
                    // Any other state draws the alternate screen when it was entered from state
                    // 28; otherwise handled stays false and the world path runs.
                    if (returnState == 28) {
                        paintTip(g);
                        handled = true;
                        break;
                    }
                    handled = false;
                    break;
            }
        }
        if (handled) {
            return;
        }
        viewport.render(graphics);
        if (dialogBox.tinted) {
            // dialogBox.tintColor packs the tint: top byte 255 means an opaque fill in the low 24 bits,
            // otherwise selected >> 24 is the level, e.g. 0x40000000 gives 64.
            if (dialogBox.tintColor >>> 24 == 255) {
                GameUtils.fillScreen(graphics, dialogBox.tintColor & 0xffffff);
            } else {
                GameUtils.fillBackground(graphics, dialogBox.tintColor & 0xffffff, dialogBox.tintColor >> 24);
            }
        }
        drawEffects(graphics);
        drawScene(graphics);
        drawStateOverlay(graphics);
        // In state 8 the effect group is not stepped while the letterbox bars retract.
        if (state != 8) {
            eventScript.step();
        }
    }

    /**
     * Draws the current page of pageView with an "n / total" line and two arrows; x and y move to
     * the centre bottom only when dialog text exists, otherwise the arrows use the given origin.
     */
    private void drawPageIndicator(Graphics g, int x, int y, int height) {
        if (pageView != null && pageView.getText() != null) {
            pageView.drawPage(g, currentPage, x + 15, y + 10);
            GameUtils.setFullClip(g);
            x = 120;
            y += height;
            drawColoredText(g, currentPage + " / " + pageView.getPageCount(), 0, 120, y - fontHeight - 2, 17, false);
        }
        // arrows twitch every fifth frame
        int shake = frameCount % 5L == 0L ? 1 : 0;
        GameUtils.drawDirectionIcon(g, x - 35 - shake, y - 14, 16618855, 2);
        GameUtils.drawDirectionIcon(g, x + 35 + shake, y - 14, 16618855, 3);
    }

    /**
     * Does nothing while actionsEnabled is false or for values outside 0..3; every valid direction
     * calls setHeroDirection with its own number, then dispatchCommand(1, hero).
     */
    private void startMove(int direction) {
        if (!actionsEnabled) {
            return;
        }
        switch (direction) {
            case 0:
                setHeroDirection(0);
                dispatchCommand(1, hero);
                return;
            case 1:
                setHeroDirection(1);
                dispatchCommand(1, hero);
                return;
            case 2:
                setHeroDirection(2);
                dispatchCommand(1, hero);
                return;
            case 3:
                setHeroDirection(3);
                dispatchCommand(1, hero);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the world and scene are drawn, so bars and hints appear on top; some cases also
     * change state.
     */
    private void drawStateOverlay(Graphics g) {
        switch (state) {
            case 8:
                // letterbox bars slide out
                if (letterboxHeight > 0) {
                    letterboxHeight -= 3;
                    if (letterboxHeight < 0) {
                        letterboxHeight = 0;
                    }
                    GameUtils.setClipWithColor(g, 0);
                    g.fillRect(0, 0, 240, letterboxHeight);
                    g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
                    return;
                }
                state = 0;
                return;
            case 17:
                // The script must be finished before showPrompt(revivePrompt) runs, and the state
                // stays at 17 until the scene script reports done.
                if (hero.player.isNearEnd()) {
                    finishScript();
                    showPrompt(revivePrompt);
                    return;
                }
                break;
            case 19:
                // letterbox bars slide in during a cutscene
                GameUtils.setClipWithColor(g, 0);
                g.fillRect(0, 0, 240, letterboxHeight);
                g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
                if (letterboxHeight < letterboxMaxHeight) {
                    letterboxHeight += 2;
                    if (letterboxHeight > letterboxMaxHeight) {
                        letterboxHeight = letterboxMaxHeight;
                        return;
                    }
                    break;
                }
                g.setColor(16618855);
                g.drawString("按“#”键跳过整段剧情", 238, 319, 40);
                return;
            case 23:
                // Stays in state 23 until the dialog box transition ends, then play resumes in state 0.
                if (dialogBox.isDialogDone()) {
                    state = 0;
                    return;
                }
                break;
            case 32:
                // State 32 draws the alternate screen over the world, unlike the default branch of
                // paint, which draws it instead of the world.
                paintTip(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws nothing in state 19 or when there is no hero. Otherwise it draws the overlay for one
     * frame and advances every animation counter it touches.
     */
    private void drawScene(Graphics g) {
        if (this.state == 19) {
            return;
        } else if (this.hero == null) {
            return;
        }
        // Slide the status panel depending on where the hero stands on screen
        if (this.hero.startY < 60 && this.hero.startX - Camera.cameraX < 160) {
            // Each step moves the panel 5 px left and 4 px up, so the 15-step maximum shifts it 75
            // px left and 60 px up.
            if (this.panelStep < 15) {
                this.panelX -= 5;
                this.panelY -= 4;
                ++this.panelStep;
            }
        } else if (this.hero.startY - Camera.cameraY < 110 && this.hero.startX - Camera.cameraX < 160) {
            // The panel moves one step per frame toward panelTargetStep, in either direction, and
            // then stays there.
            if (this.panelStep < this.panelTargetStep) {
                this.panelX -= 5;
                this.panelY -= 4;
                ++this.panelStep;
            } else if (this.panelStep > this.panelTargetStep) {
                this.panelX += 5;
                this.panelY += 4;
                --this.panelStep;
            }
        } else if (this.panelStep != 0) {
            this.panelX += 5;
            this.panelY += 4;
            --this.panelStep;
        }

        GameUtils.setFullClip(g);

        // Item names; the position is kept in the last two entries of each item
        for (int i = 0; i < this.groundItems.count(); ++i) {
            short[] item = (short[]) this.groundItems.getItem(i);
            short x = item[item.length - 2];
            short y = item[item.length - 1];
            // Names are drawn only when an 80×80 box around the item (x-32 to x+48) overlaps the
            // player.
            if (GameUtils.overlapsPlayer(x - 32, y - 32, 80, 80)) {
                // Prop ids always use style 0. Other items take their style from entry 20.
                short style = isPropId(item[0]) ? 0 : item[20];
                drawColoredText(g, this.loadItemName(item[0]), style, x - 10,
                        y - 20, 0, true);
            }

        }

        // With the panel fully slid away, small 30-px bars are drawn above the hero in battle
        // instead. For example, stats[2]=50 with maxStats[3]=100 gives 15 px.
        if (this.panelStep == 15 && this.panelY != 254) {
            if (this.stageMode > 0) {
                GameUtils.fillColorRect(g, this.hero.startX - Camera.cameraX - 15,
                        this.hero.startY - Camera.cameraY - 40, this.stats[2] * 30 / this.maxStats[3], 3, 16733737);
                GameUtils.fillColorRect(g, this.hero.startX - Camera.cameraX - 15,
                        this.hero.startY - Camera.cameraY - 37, this.stats[4] * 30 / this.maxStats[5], 3, 7196662);
            }
        } else {
            int x = this.panelX + 34;
            int y = this.panelY;
            g.drawImage(this.rectImage, x, y, 0);
            g.drawImage(this.rectImage, x + 34, y, 0);
            if (this.key7Item != null) {
                this.bag.paintItem(g, this.key7Item, x + 5, y + 6);
            }

            if (this.key9Item != null) {
                this.bag.paintItem(g, this.key9Item, x + 38, y + 6);
            }

            GameUtils.setClipWithColor(g, 3452617);
            if (this.key7Item != null) {
                // Anchor 24 is TOP|RIGHT, so the durability number ends just left of x+23.
                g.drawString(String.valueOf(this.key7Item[DURABILITY_INDEX]), x + 23, y + 7, 24);
            }

            if (this.key9Item != null) {
                g.drawString(String.valueOf(this.key9Item[DURABILITY_INDEX]), x + 56, y + 7, 24);
            }

            g.drawImage(this.rectImage, this.panelX + 7, this.panelY + 42, 0);
            g.drawImage(this.uiImage, this.panelX, this.panelY, 0);
            if (this.hpFlash != -1) {
                // The bar is first drawn in the full color up to the real value. The flash color
                // is then drawn over it up to hpFlash, so the flash fills in 5 px of value per
                // frame. For example, with hpFlash 40 and stats[2] 55, the flash ends at 40, 45
                // and 50, and on the next frame the plain bar returns.
                this.drawHpBar(g, this.stats[2], 10354781);
                this.drawHpBar(g, this.hpFlash, 16733737);
                this.hpFlash += 5;
                if (this.hpFlash >= this.stats[2]) {
                    this.hpFlash = -1;
                }
            } else {
                this.drawHpBar(g, this.stats[2], 16733737);
            }

            if (this.mpFlash != -1) {
                this.drawMpBar(g, this.stats[4], 30371);
                this.drawMpBar(g, this.mpFlash, 7196662);
                this.mpFlash += 5;
                if (this.mpFlash >= this.stats[4]) {
                    this.mpFlash = -1;
                }
            } else {
                this.drawMpBar(g, this.stats[4], 7196662);
            }

            // A 67-px progress strip: experience 30 of expNeeded 60 gives 33 px.
            GameUtils.fillColorRect(g, this.panelX + 43, this.panelY + 43,
                    this.experience * 67 / this.expNeeded, 2, 2272368);
            this.drawPortrait(g, this.panelX + 75, this.panelY + 44);
        }

        GameUtils.setFullClip(g);
        int slotX = this.panelX + 11;
        int slotY = this.panelY + 45;
        // Once the panel is more than 5 steps aside during battle, the slot row is pinned near the
        // top-left corner instead of following the panel.
        if (this.panelStep > 5 && this.stageMode > 0) {
            slotX = -14;
            slotY = 25;
        }

        int[] array;
        int queued;
        // queued is assigned even when the panel test fails, because the left operand runs first;
        // the expanded row below depends on that.
        if ((queued = this.skillSlots.count()) != 0 && this.panelStep <= this.panelTargetStep) {
            array = (int[]) this.skillSlots.getItem(0);
            this.drawSlotIcon(g, array[0], slotX, slotY, true);
            if (array[2] != 0) {
                // The overlay covers cooldown/limit of the 18-px icon. Anchor 36 (BOTTOM|LEFT)
                // grows it upward from the icon's bottom edge. For example, array[2]=5 with a
                // limit of 10 gives 9 px.
                int cooldown = array[2] * 18 / this.getLimit(array[0]);
                g.drawRegion(this.skillCdImage, 0, 18 - cooldown, 18, cooldown, 0, slotX - 1, slotY + 18, 36);
            }
        }

        // While slotRowPhase is set and more than one slot is queued, every entry is drawn in a row
        // 23 px apart, 12 px below the first slot. slotRowTicks counts the frames down.
        if (this.slotRowPhase != 0 && queued > 1) {
            --this.slotRowTicks;
            switch (this.slotRowPhase) {
                case 1:
                    for (int i = 0; i < queued; ++i) {
                        array = (int[]) this.skillSlots.getItem(i);
                        this.drawSlotIcon(g, array[0], slotX + (i + 1) * 23, slotY + 12, true);
                        if (array[2] != 0) {
                            int cooldown = array[2] * 18 / this.getLimit(array[0]);
                            g.drawRegion(this.skillCdImage, 0, 18 - cooldown, 18, cooldown, 0,
                                    slotX + (i + 1) * 23 - 1, slotY + 12 + 18, 36);
                        }
                    }
                    break;
                default:
                    break;
            }
            // When slotRowTicks reaches zero, slotRowPhase always ends at 0, whatever its earlier value.
            if (this.slotRowTicks == 0) {
                --this.slotRowPhase;
                if (this.slotRowTicks == 0) {
                    this.slotRowPhase = 0;
                }
            }
        }

        // The marker is placed from the hero's startX/startY without subtracting the camera.
        if (this.reversedTicks != 0) {
            GameUtils.drawOutlinedString(g, "反", this.hero.startX - 5, this.hero.startY - 50, true, 0, 16572453,
                    0);
        }

        // A bar slides in 10 px per frame while its value is above 10, and slides back out to -53
        // once the value falls to 10 or below.
        if (this.bar1Color != 0) {
            if (this.bar1Value > 10 && this.bar1Offset != 0) {
                this.bar1Offset += 10;
                if (this.bar1Offset > 0) {
                    this.bar1Offset = 0;
                }
            } else if (this.bar1Value <= 10) {
                this.bar1Offset -= 10;
                if (this.bar1Offset < -53) {
                    this.bar1Offset = -53;
                }
            }

            this.drawBallTip(g, this.bar1Offset, 301, 0);
            this.drawBallTip(g, this.bar1Offset + 4, 305, 1);
            g.setColor(bar1Colors[this.bar1Color - 1]);
            // The width is value*32/barFullTicks; for example, 50 with barFullTicks 100 gives 16 px.
            // Bars 2 and 3 follow the same pattern 14 and 28 px higher.
            g.fillRect(this.bar1Offset + 15, 312, (this.bar1Value << 5) / barFullTicks, 2);
        }

        if (this.bar2Color != 0) {
            if (this.bar2Value > 10 && this.bar2Offset != 0) {
                this.bar2Offset += 10;
                if (this.bar2Offset > 0) {
                    this.bar2Offset = 0;
                }
            } else if (this.bar2Value <= 10) {
                this.bar2Offset -= 10;
                if (this.bar2Offset < -53) {
                    this.bar2Offset = -53;
                }
            }

            this.drawBallTip(g, this.bar2Offset, 287, 0);
            this.drawBallTip(g, this.bar2Offset + 5, 291, 2);
            g.setColor(bar2Colors[this.bar2Color - 1]);
            g.fillRect(this.bar2Offset + 15, 298, (this.bar2Value << 5) / barFullTicks, 2);
        }

        if (this.bar3Color != 0) {
            if (this.bar3Value > 10 && this.bar3Offset != 0) {
                this.bar3Offset += 10;
                if (this.bar3Offset > 0) {
                    this.bar3Offset = 0;
                }
            } else if (this.bar3Value <= 10) {
                this.bar3Offset -= 10;
                if (this.bar3Offset < -53) {
                    this.bar3Offset = -53;
                }
            }

            this.drawBallTip(g, this.bar3Offset, 273, 0);
            this.drawBallTip(g, this.bar3Offset + 4, 277, 3);
            g.setColor(bar3Colors[this.bar3Color - 1]);
            g.fillRect(this.bar3Offset + 15, 284, (this.bar3Value << 5) / barFullTicks, 2);
        }
        if (this.stageMode == 0) {
            // Out of battle, the lower half of shopImage is anchored bottom-left at the screen's
            // left edge. The upper half is anchored bottom-right (anchor 40) at x 240.
            g.drawRegion(this.shopImage, 0, this.shopImage.getHeight() >> 1, this.shopImage.getWidth(),
                    this.shopImage.getHeight() >> 1, 0, 0, 319, 36);
            g.drawRegion(this.shopImage, 0, 0, this.shopImage.getWidth(), this.shopImage.getHeight() >> 1, 0,
                    240, 319, 40);
        }
        // cursorIndex counts down the display frames. effectStep climbs to 3 and holds there.
        // resetCounters runs on the frame the count reaches zero.
        if (this.cursorIndex != 0) {
            --this.cursorIndex;
            this.numberSprite.drawAt(g, 200 + this.combo, 20 + this.effectOffsetY, 12, this.effectStep);
            this.effectStep = this.effectStep == 3 ? 3 : this.effectStep + 1;
            this.drawNumberValue(g, this.numberSprite, 188 + this.combo, 17 + this.effectOffsetY, this.distance, 24);
            if (this.cursorIndex == 0) {
                this.resetCounters();
            }
        }

        if (this.bannerY != 0) {
            textBuffer.setLength(0);
            textBuffer.append("  --- ").append(this.caption).append(" ---  ");
            // When flagSeen is set, a fixed line replaces the caption. Otherwise the caption is
            // framed with dashes.
            String text = this.flagSeen ? "从噩梦中惊醒..." : textBuffer.toString();
            int width = this.font.stringWidth(text) + 20;
            int height = 16 + this.fontHeight;
            // Shift binds looser than minus, so this is (240 - width) / 2, which centers the
            // panel. A width of 100 gives left 70.
            int left = 240 - width >> 1;
            GameUtils.setFullClip(g);
            // Drop the banner in, hold it, then pull it back up
            if (this.bannerY < 80 && this.bannerTimer == 0) {
                this.drawPanel(g, left, 10 + this.bannerY, width, height);
                // The banner accelerates by 6 px per frame each frame. It is clamped at 80, and
                // the hold timer then starts. Only the empty panel is drawn while it falls.
                this.bannerSpeed += 6;
                this.bannerY += this.bannerSpeed;
                if (this.bannerY > 80) {
                    this.bannerY = 80;
                    this.bannerTimer = THREE_SECONDS;
                }
            } else {
                --this.bannerTimer;
                // In the last 15 hold frames the banner rises 16 px per frame. It is cleared once
                // the timer hits 0 or it passes -38.
                if (this.bannerTimer < 15) {
                    this.bannerY -= 16;
                    if (this.bannerTimer == 0 || this.bannerY < -38) {
                        this.bannerY = 0;
                    }
                }

                if (this.bannerY != 0) {
                    this.drawPanel(g, left, 10 + this.bannerY, width, height);
                    drawColoredText(g, text, 3, 120, 17 + this.bannerY, 17, false);
                }
            }

            // flagSeen is kept until the banner is gone, so the fixed line shows for the whole
            // drop, hold and rise.
            if (this.bannerY == 0 && this.flagSeen) {
                this.flagSeen = false;
            }
        }

        GameUtils.setFullClip(g);
        // A break out of this block skips the alert queue for this frame when the message queue
        // has just emptied.
        queues: {
            if (0 < this.messageQueue.count()) {
                // A delay of 0 means the front message has used up its time. It is removed, and
                // the next one gets THREE_SECONDS frames.
                if (this.messageDelay == 0) {
                    this.messageQueue.removeAt(0);
                    if (this.messageQueue.count() == 0) {
                        break queues;
                    }

                    this.messageDelay = THREE_SECONDS;
                }

                --this.messageDelay;
                String message = (String) this.messageQueue.getItem(0);
                // A trailing digit selects the text style
                if (Character.isDigit(message.charAt(message.length() - 1))) {
                    // Only the last character is read as the style, so "Ready2" shows "Ready" in
                    // style 2.
                    drawColoredText(g, message.substring(0, message.length() - 1),
                            Integer.parseInt(message.substring(message.length() - 1)), 3, 66, 0, false);
                } else {
                    drawColoredText(g, message, 0, 3, 66, 0, false);
                }
            }

            if (0 < this.alertQueue.count()) {
                if (this.alertTimer == 0) {
                    this.alertQueue.removeAt(0);
                    if (this.alertQueue.count() == 0) {
                        break queues;
                    }

                    this.alertTimer = ONE_SECOND;
                }

                --this.alertTimer;
                String alert = (String) this.alertQueue.getItem(0);
                // Skipping every fourth frame makes the alert blink. Anchor 24 right-aligns it at
                // x 238.
                if (frameCount % 4L != 0L) {
                    drawColoredText(g, alert, 5, 238, 30, 24, false);
                }
            }
        }

        if (this.eventController.delayActive) {
            // delayTicks / ONE_SECOND is split into minutes and seconds. For example, 75 units
            // gives 1 and 15.
            int minutes = this.eventController.delayTicks / ONE_SECOND / 60;
            this.drawNumberValue(g, this.numberSprite, 105, 40, minutes, 24);
            int seconds = this.eventController.delayTicks / ONE_SECOND - minutes * 60;
            // Seconds below 10 get a 0 drawn in front, so 5 reads as 05.
            if (seconds < 10) {
                this.drawNumberValue(g, this.numberSprite, 125, 40, 0, 0);
            }

            this.drawNumberValue(g, this.numberSprite, 135, 40, seconds, 24);
            this.numberSprite.drawAt(g, 120, 39, 42, 0);
        }
    }

    private void drawHpBar(Graphics g, int value, int color) {
        // The bar is 83 px at full value: 60 of 120 gives 41 px.
        GameUtils.fillColorRect(g, this.panelX + 27, this.panelY + 27, value * 83 / this.maxStats[3], 4, color);
    }

    private void drawMpBar(Graphics g, int value, int color) {
        GameUtils.fillColorRect(g, this.panelX + 27, this.panelY + 35, value * 83 / this.maxStats[5], 4, color);
    }



    /**
     * Ids 0 to 7 take column i of an 18-px strip. Ids 8 to 11 take column i-8. Any other id draws
     * nothing.
     */
    protected final void drawSlotIcon(Graphics g, int i, int x, int y, boolean allowHide) {
        Image img;
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // With allowHide false, a level-0 slot shows its cell from bag.backgroundImage2.
                // With allowHide true it always shows skillIconImage.
                if (this.skillLevels[i] == 0 && !allowHide) {
                    g.drawRegion(this.bag.backgroundImage2, i * 18, 0, 18, 18, 0, x, y, 0);
                    return;
                }

                g.drawRegion(this.skillIconImage, i * 18, 0, 18, 18, 0, x, y, 0);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                // Slots 8 to 11 switch images on level: bag.backgroundImage when learned,
                // bag.iconImage when not.
                if (this.skillLevels[i] != 0) {
                    img = this.bag.backgroundImage;
                    i -= 8;
                } else {
                    img = this.bag.iconImage;
                    i -= 8;
                }

                g.drawRegion(img, i * 18, 0, 18, 18, 0, x, y, 0);
        }

    }

    /**
     * Sets hero.direction to the direction for directions 0 to 3. Directions 2 and 3 also reset
     * hero.facing to match. Other directions change nothing.
     */
    private static void setHeroDirection(int direction) {
        switch (direction) {
            case 0:
                hero.direction = 0;
                break;
            case 1:
                hero.direction = 1;
                break;
            case 2:
                hero.direction = 2;
                hero.facing = 2;
                break;
            case 3:
                hero.direction = 3;
                hero.facing = 3;
        }

    }

    /**
     * Out of battle, the index is direction plus 4, or plus 8 when paused; direction 2 while paused
     * gives 10. In battle, only facing 2 and 3 set it. Any other value leaves animIndex unchanged.
     */
    private void pickMoveClip() {
        if (this.stageMode == 0) {
            if (this.hero.paused) {
                this.animIndex = this.hero.direction + 8;
            } else {
                this.animIndex = this.hero.direction + 4;
            }
        } else {
            switch (this.hero.facing) {
                case 2:
                    if (this.hero.paused) {
                        this.animIndex = 4;
                    } else {
                        this.animIndex = 2;
                    }
                    break;
                case 3:
                    if (this.hero.paused) {
                        this.animIndex = 3;
                    } else {
                        this.animIndex = 1;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Switches to state 16 and dispatches command 16 for the hero. Mode 1 also costs 2000 gold and
     * creates item 1002. The stats are then restored and input is reset.
     */
    private void enterDream(int mode) {
        this.state = 16;
        this.dispatchCommand(16, this.hero);
        this.bonus = TWO_SECONDS;
        if (mode == 1) {
            this.gold -= 2000;
            this.createItem((short) 1002, 1, 20);
        }

        this.restoreStats(mode);
        resetInput();
    }

    /**
     * stats[2] is always filled to maxStats[3]. stats[4] is refilled to maxStats[5] only in mode
     * 1.
     */
    private void restoreStats(int mode) {
        this.stats[2] = this.maxStats[3];
        if (mode == 1) {
            this.stats[4] = this.maxStats[5];
        }

    }

    /**
     * Runs only with more than one monster. With zero or one, targetId keeps its previous value.
     */
    private void chooseTarget() {
        if (this.npcs.count() > 1) {
            GameState best = null;
            int bestDist = Integer.MAX_VALUE;

            for (int i = 0; i < this.npcs.count(); ++i) {
                GameState npc = (GameState) this.npcs.getItem(i);
                if (npc.id != -1) {
                    int hitMargin;
                    switch (npc.roleCode) {
                        case 8028:
                        case 8031:
                            // Levels 8028 and 8031 use a 20-px-wide hit box instead of 50 px.
                            hitMargin = 10;
                            break;
                        default:
                            hitMargin = 25;
                    }

                    boolean enabled;
                    switch (npc.roleCode) {
                        case 8026:
                        case 8027:
                        case 8030:
                        case 8032:
                            // Monsters of these levels are never targeted and are never reset
                            // below.
                            enabled = false;
                            break;
                        default:
                            enabled = true;
                    }

                    if (enabled) {
                        if (GameUtils.overlapsPlayer(npc.startX - hitMargin, npc.startY - 16, hitMargin << 1, 32)) {
                            // The nearest monster by horizontal distance wins. On a tie the
                            // earlier one in the list is kept.
                            if (Math.abs(this.hero.startX - npc.startX) < bestDist) {
                                bestDist = Math.abs(this.hero.startX - npc.startX);
                                this.targetId = npc.id;
                                best = npc;
                            }
                        } else {
                            // A monster outside the box gets command reset from coins, and animIndex
                            // takes that monster's savedSeq.
                            npc.command = npc.coins;
                            this.animIndex = npc.savedSeq;
                        }
                    }
                }
            }

            if (best != null) {
                // Only the chosen monster gets command 23 and its savedSeq from its player. If none was
                // found, targetId returns to Integer.MAX_VALUE.
                best.command = 23;
                best.savedSeq = best.player.getSeqId();
            } else {
                this.targetId = Integer.MAX_VALUE;
            }

        }
    }

    /**
     * Main loop: reads the keys, updates the current screen state and
     * repaints at a fixed frame rate until the game is quit.
     */
    public final void run() {

        // Sets up the first screen before any metrics are taken or any frame runs.
        loadLogoState();
        this.fontHeight = this.font.getHeight ();
        this.dashWidth = this.font.stringWidth ("-");
        this.ready = true;
        // getAppProperty returns null when the JAD or manifest does not define the key.
        this.addressPrefix = this.midlet.getAppProperty ("sms_head");
        this.crackCode = Integer.parseInt (this.midlet.getAppProperty ("crack"));
        // Loop flag; only the "exit" entry of the title menu (currentMode 3) clears it.
        this.running = true;
        while (this.running) {
            // Start time of the frame, used after repaint to work out how long to sleep.
            this.frameStart = System.currentTimeMillis ();
            if (keyLock > 0) {
                keyLock--;
            }
            frameCount++;
            // keys newly pressed this frame
            pressedKeys = ~previousKeys & keyState;
            // Must come after pressedKeys is computed, because pressedKeys needs the previous frame's mask;
            // reversing the two lines would make pressedKeys always 0.
            previousKeys = keyState;

            // Pressing key 131072 in state 19 resets the story player, keys, scene moves and turn, and
            // skips all other handling for this frame, including the quickReleases reset.
            if (this.state == 19 && pressedKeys == 131072) {
                this.storyPlayer.reset();
                clearKeys();
                this.sceneMoves.clear();
                resetTurn();
            } else {
                if (this.messageBannerTicks > 0) {
                    this.messageBannerTicks--;
                }
                // The prompt takes priority over the state handlers; all other keys are ignored
                // while it is shown.
                if (this.promptShown) {
                    if (pressedKeys == 262144) {
                        switch (this.promptIndex) {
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
                        // The page object pageView is dropped unless the action was 2, 3 or 4, or
                        // the screen is state 27 in currentMode 3; in those cases the object is
                        // kept.
                        if (this.promptIndex != 2 && this.promptIndex != 3
                                && this.promptIndex != 4
                                && (this.state != 27 || this.currentMode != 3)) {
                            this.pageView = null;
                        }
                        this.promptShown = false;
                    } else if (pressedKeys == 524288) {
                        switch (this.promptIndex) {
                        case 0:
                            pauseMusic();
                            break;
                        case 2:
                            showPrompt(3);
                            this.revivePrompt = 3;
                            break;
                        case 3:
                            resetInput();
                            // Only this one event name gets the special branch: the dialog is
                            // moved, stats[2] is set to 1, and play returns to state 0 with
                            // enemies refreshed. Otherwise an active quest reloads the game, and
                            // without one mode 3 opens.
                            if (this.eventController.eventName.equals("5301.orz")) {
                                this.eventController.setQuestState(0x136, 3);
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
                        this.promptShown = false;
                        // On this key only actions 2 and 3 keep pageView.
                        if (this.promptIndex != 2 && this.promptIndex != 3) {
                            this.pageView = null;
                        }
                    }
                } else if (!this.messageBannerShown || this.messageBannerTicks > 0) {
                    switch (this.state) {
                    case 0:
                        // pick up the item lying under the player
                        int k = 0;
                        // Scans for the first dropped item whose position, stored in its last two
                        // shorts, overlaps the player in a 16 by 16 box. The loop stops at that
                        // item whether or not key 32 was pressed, so at most one item is picked up
                        // per press.
                        while (k < this.groundItems.count()) {
                            short[] item = (short[]) this.groundItems.getItem(k);
                            if (!GameUtils.overlapsPlayer(item[item.length - 2],
                                    item[item.length - 1], 16, 16)) {
                                k++;
                                continue;
                            } else if (pressedKeys == 32) {
                                short[] temp;
                                // The copy buffer is 9 shorts long for items that isPropId accepts
                                // and 26 for others; arraycopy copies item.length - 4 shorts and
                                // throws if the buffer is shorter than that.
                                if (isPropId(item[0])) {
                                    temp = new short[propRowLength];
                                } else {
                                    temp = new short[26];
                                }
                                System.arraycopy(item, 0, temp, 0, item.length - 4);
                                // On success the item leaves the ground list, and non-prop items
                                // with a nonzero item[20] have that value appended to the message.
                                // On failure the item stays where it is and an alert replaces the
                                // queued messages.
                                if (this.addItem(item[0], 1, temp)) {
                                    if (!isPropId(item[0]) && item[20] != 0) {
                                        this.addMessage("\u6361\u8d77\uff1a" + loadItemName(item[0])
                                                + item[20], false);

                                    } else {
                                        this.addMessage("\u6361\u8d77\uff1a"
                                                + loadItemName(item[0]), false);

                                    }
                                    this.groundItems.removeAt(k);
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
                        updateNpcs ();
                        updateAuras ();
                        // hero.command selects the input mode: 9 reacts only to key 256, 10 and 11
                        // take no input, and every other value takes full input, but only while
                        // hero.timer is 0.
                        switch (hero.command) {
                        case 9:
                            if (pressedKeys == 256) {
                                rotateSkillSlots();
                            }
                            break;
                        case 10:
                        case 11:
                            break;
                        default:
                            if (hero.timer == 0) {
                                // Pressing or holding key 32 drops any dialog selection before the
                                // keys are acted on.
                                if (pressedKeys == 32 || previousKeys == 32) {
                                    this.eventController.talkDone = false;
                                    this.eventController.talkTargetId = -1;
                                }
                                // One-shot actions react to newly pressed keys (pressedKeys); the
                                // held-key switch further down handles continuous movement.
                                switch (pressedKeys) {
                                case 32:
                                    if (!this.autoAttack) {
                                        if (this.stageMode != 0) {
                                            handleAttackKey();
                                        }
                                    }
                                    break;
                                case 64:
                                    if (this.stageMode != 0) {
                                        if (this.slotRowPhase == 0) {
                                            this.slotRowTicks = TWO_SECONDS;
                                            this.slotRowPhase = 1;
                                        }
                                        boolean skillPlaced = false;
                                        // An action that is waiting in state 2 takes priority: the
                                        // press places its sprite and the queued skill is not
                                        // cast.
                                        if (this.leftAction != null
                                                || this.rightAction != null) {
                                            if (this.leftAction != null && this.leftAction.phase == 2) {
                                                placeSkillSprite(this.leftAction, -1);
                                                setSkillAnim(-1, 10);
                                                skillPlaced = true;
                                            }
                                            if (this.rightAction != null && this.rightAction.phase == 2) {
                                                placeSkillSprite(this.rightAction, 1);
                                                setSkillAnim(-1, 10);
                                                skillPlaced = true;
                                            }
                                        }
                                        if (!skillPlaced && this.skillSlots.count() != 0) {
                                            int[] cmd = (int[]) this.skillSlots.getItem(0);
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
                                                        autoUsePotions(false);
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
                                                    this.skillSlots.removeAt(0);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 256:
                                    rotateSkillSlots();
                                    break;
                                case 4096:
                                    // Each of these arrays is an item record with its id at index
                                    // 0; when the bag cannot apply it, a status message built from
                                    // the whole record is shown instead.
                                    if (this.key7Item != null) {
                                        if (!this.bag.applyItem(this.key7Item[0])) {
                                            addAlert(getStatusMessage(this.key7Item));
                                        }
                                    }
                                    break;
                                case 16384:
                                    if (this.key9Item != null) {
                                        if (!this.bag.applyItem(this.key9Item[0])) {
                                            addAlert(getStatusMessage(this.key9Item));
                                        }
                                    }
                                    break;
                                case 32768:
                                    if (loadMapInfo()) {
                                        setMode(4);
                                    }
                                    break;
                                case 65536:
                                    toggleHeroMode();
                                    break;
                                case 262144:
                                    // A running cooldown makes the key state be cleared before the
                                    // shop or menu is entered.
                                    if (this.reversedTicks != 0) {
                                        clearKeys();
                                    }
                                    this.bag.enterShop();
                                    clearKeys();
                                    break;
                                case 524288:
                                    if (this.reversedTicks != 0) {
                                        clearKeys();
                                    }
                                    setMode(2);
                                    break;
                                }
                                // The held-key mask must equal a single value exactly, so pressing
                                // two direction keys at once matches no case. Each pair of values
                                // selects one of the four stages 0..3.
                                switch (previousKeys) {
                                case 2:
                                case 128:
                                    startMove(0);
                                    break;
                                case 4:
                                case 8192:
                                    startMove(1);
                                    break;
                                case 8:
                                case 512:
                                    startMove(2);
                                    break;
                                case 16:
                                case 2048:
                                    startMove(3);
                                    break;
                                case 32:
                                    if (!this.autoAttack) {
                                    } else if (this.stageMode != 0) {
                                        handleAttackKey();
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                            break;
                        }

                        // hero.stepDistance is this frame's move distance and hero.stepDirection its direction
                        // (0 up, 1 down, 2 left, 3 right). Two points are probed, 6 px left and
                        // right or 10 px apart vertically, and the hero moves by the smaller wall
                        // distance so neither point goes into a wall. Example: 4 and 2 moves the
                        // hero 2 px.
                        if (hero.stepDistance != 0) {
                            int distance = hero.stepDistance;
                            switch (hero.stepDirection) {
                            case 0:
                                int curLeft = hero.startX - 6;
                                int curTop = hero.startY - 20;
                                int distLeft = GameUtils.getWallDistance(curLeft,
                                        curTop, distance, hero.stepDirection);
                                int curRight = hero.startX + 6;
                                int distRight = GameUtils.getWallDistance(curRight,
                                        curTop, distance, hero.stepDirection);
                                hero.startY += -Math.min(distLeft, distRight);
                                break;
                            case 1:
                                int curTop2 = hero.startY + 2;
                                int distLeft2 = GameUtils.getWallDistance(hero.startX - 6,
                                        curTop2, distance, hero.stepDirection);
                                int distRight2 = GameUtils.getWallDistance(hero.startX + 6,
                                        curTop2, distance, hero.stepDirection);
                                hero.startY += Math.min(distLeft2, distRight2);
                                break;
                            case 2:
                                int curLeft3 = hero.startX - 6;
                                int curTop3 = hero.startY - 10;
                                int distTop3 = GameUtils.getWallDistance(curLeft3,
                                        curTop3, distance, hero.stepDirection);
                                // The second probe is taken at startY itself, 10 px below the
                                // first.
                                curTop3 += 10;
                                int distBottom3 = GameUtils.getWallDistance(curLeft3,
                                        curTop3, distance, hero.stepDirection);
                                hero.startX += -Math.min(distTop3, distBottom3);
                                break;
                            case 3:
                                int curLeft4 = hero.startX + 6;
                                int curTop4 = hero.startY - 10;
                                int distTop4 = GameUtils.getWallDistance(curLeft4,
                                        curTop4, distance, hero.stepDirection);
                                curTop4 += 10;
                                int distBottom4 = GameUtils.getWallDistance(curLeft4,
                                        curTop4, distance, hero.stepDirection);
                                hero.startX += Math.min(distTop4, distBottom4);
                                break;
                            }
                            GameUtils.clampHero(hero);
                            this.viewport.followPlayerAxis(hero.stepDirection);
                            // Zeroed so that the movement is applied only once.
                            hero.stepDistance = 0;
                        }
                        updateBurn (null);
                        updateFreeze (null);
                        // In mode 1 the hero is pushed along direction by the smaller of two
                        // target-wall distances probed the same way as above. When no key is held,
                        // command 0 is dispatched and the camera snaps back to the player.
                        switch (hero.command) {
                        case 1:
                            speedBonus = this.auraLevels[5] == 0 ? 0 : 1;
                            int centerY = hero.startY + 2;
                            switch (hero.direction) {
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
                            GameUtils.clampHero(hero);
                            if (previousKeys == 0) {
                                dispatchCommand(0, hero);
                                this.viewport.followPlayer();
                            }
                            resetCombo(false);
                            if (this.tearTicks != 0) {
                                this.tearHitPending = true;
                            }
                            break;
                        case 3:
                            updateBattle();
                            break;
                        default:

                            break;
                        }

                        // Zones are reset every gameplay frame except in battle mode 3.
                        if (hero.command != 3) {
                            resetZones();
                        }
                        updateTear (null);
                        updateActors ();
                        updateTimers ();
                        clearCachesPeriodically ();
                        updateEnemies ();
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
                        if (this.bar3Boosted) {
                            this.bar3Value -= 2;
                        } else {
                            this.bar3Value -= this.bar3Color > 1 ? 2
                                    : this.bar3Color;
                        }
                        if (this.bar3Value < 1) {
                            this.bar3Boosted = false;
                            this.bar3Color = 0;
                        }
                        break;
                    case 5:
                        // The bag receives the held-key mask, not just the new presses.
                        this.bag.handleMapKey(previousKeys);
                        break;
                        case 8:
                            this.clearKeys();
                            break;
                        case 16:
                            // Waits for the player's animation to finish before clearing the
                            // stance and returning to normal play.
                            if (hero.player.isNearEnd()) {
                                this.stanceTicks = 0;
                                dispatchCommand(0, hero);
                                this.state = 0;
                            }
                            break;
                    case 19:
                        // Until letterboxHeight reaches letterboxMaxHeight, key input is thrown away instead of
                        // reaching the dialog box.
                        if (this.letterboxHeight >= this.letterboxMaxHeight)
                            this.dialogBox.processMoves();
                        
                        else
                            this.clearKeys();
                        
                        break;
                    case 24:
                        this.bag.updateMenu();
                        this.eventController.clearTalk();
                        break;
                    case 27:
                        updateState();
                        break;
                    case 28:
                        switch (this.phase) {
                        case 1:
                            // Both keys move on to phase 2; only 262144 also resumes the music.
                            if (pressedKeys == 262144) {
                                resumeMusic();
                                this.phase++;
                                loadLogoState();
                            } else if (pressedKeys == 524288) {
                                this.phase++;
                                loadLogoState();
                            }
                            break;
                        case 2:
                            // The first key press jumps the intro to its last step 6. A press once
                            // it is at 6 goes to the menu and frees GameUtils.rgbBuffer.
                            if (pressedKeys != 0) {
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
                                if (pressedKeys == 131072) {
                                    this.cheatPos = 0;
                                } else if (pressedKeys != 0) {
                                    if (pressedKeys == this.cheatSeqA[this.cheatPos]
                                            || pressedKeys == this.cheatSeqB[this.cheatPos])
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
                            switch (pressedKeys) {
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
                                            this.eventController.pause();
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
                                        showPrompt(0);
                                    } else if (this.modeStep == 2) {
                                        this.phase = 5;
                                        showHelpPage("about", 1, null, 170, 230);
                                    }
                                    break;
                                case 2:
                                    if (this.modeStep == 1) {
                                        this.difficultyBoost = 0;
                                        initGame(false);
                                        this.eventController.pause();
                                    }
                                    else if (this.modeStep == 2) {
                                        this.phase = 6;
                                        showHelpPage("story", 0, null, 170, 230);
                                    }
                                    break;
                                case 3:
                                    // Ends the while loop, after which run destroys the MIDlet.
                                    this.running = false;
                                    break;
                                }
                                this.clearKeys();
                                break;
                            }
                            break;
                        case 5:
                        case 6:
                            // Key 524288 leaves the text page, while scrolling keeps working.
                            if (pressedKeys == 524288) {
                                this.phase = 3;
                            }
                            handleKeyScroll();
                            break;
                        case 7:
                            switch (pressedKeys) {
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
                                switch (pressedKeys) {
                                case 524288:
                                	this.currentMode = 0;
                                    this.modeStep = 1;
                                    this.introImages = null;
                                    this.phase = 3;
                                    break; 
                                }
                                if (pressedKeys != 0) {
                                    clearKeys();
                                }
                            } else {
                                switch (pressedKeys) {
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
                            this.eventController.clearTalk();
                            break;
                    case 30:
                        switch (this.dialogPhase) {
                        case 0:
                            if (pressedKeys == 262144) {
                                // Kind 5 costs 4000 gold: with enough gold the send result is
                                // handled, otherwise the dialog switches to kind 2 and shows its
                                // SMS page. Other kinds page through pageView before the purchase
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
                                    if (this.currentPage < this.pageView.getPageCount()) {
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
                            } else if (pressedKeys == 524288) {
                                this.bonusGranted[this.purchaseKind] = 0;
                                this.state = this.returnState;
                                this.imgOverlay = null;
                                paintScreen();
                            }
                            handleKeyScroll();
                            break;
                        case 1:

                            if (pressedKeys == 524288) {
                                this.dialogPhase = 0;
                                this.state = this.returnState;
                                this.pageView = null;
                                this.imgOverlay = null;
                                this.paintScreen();

                                // A counter that has run down to 0 is refilled from its initial
                                // value when the dialog is closed; kind 5 has none.
                                if (this.purchaseKind < 5 && this.keyCodes[this.purchaseKind] == 0)
                                    this.keyCodes[this.purchaseKind] = this.initialSends[this.purchaseKind];
                                this.bonusGranted[this.purchaseKind] = 0;
                            }
                            break;
                        case 2:
                            if (pressedKeys == 524288) {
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
                        if (pressedKeys != 0) {
                            clearKeys();
                        }
                        break;
                    case 31:
                        // Only key 32 closes the notice; music resumes first if the game is over.
                        if (pressedKeys == 32) {
                            if (this.musicOn) {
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
                        // Any key press returns to the state kept in returnState.
                        if (pressedKeys != 0) {
                            this.state = this.returnState;
                        }
                        break;
                    }
                }
                // Must run after the handlers so that this frame's keys were still visible to
                // them.
                if (this.quickReleases != 0) {
                    keyState = 0;
                }
                this.quickReleases = 0;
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
                    ex.printStackTrace ();
                }
            }
        }
        // Reached only after running is cleared; the MIDlet is destroyed and the platform is
        // told it has ended.
        this.midlet.destroyApp (true);
        this.midlet.notifyDestroyed ();
    }

	/** Adds status 0 (freeze), 1 (burn), 2 (tear) or 3 (paralysis) to an enemy, or to the hero when enemy is null. */
	protected final void addStatus(GameSettings enemy, byte status) {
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
				if (iceAura == null) {
					iceAura = GameUtils.openDataFile("/aura/ef_bingdong");
				}
				if (enemy == null) {
					// Speed is lowered only on the first freeze, so stacking has no further
					// effect, and it is derived from the base speeds rather than the current ones.
					if (heroStatuses[0] == 0) {
						heroStatuses[0] = 1;
						GameState.runSpeed = GameState.defaultRunSpeed - 2;
						GameState.walkSpeed = GameState.defaultWalkSpeed - 2;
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
				if (fireAura == null) {
					fireAura = GameUtils.openDataFile("/aura/ef_zhuoshao");
				}
				if (enemy == null) {
					burnTicks = 5;
					break;
				}
				// A burn lasts 5 ticks of updateBurn; for a boss 5 >> 1 gives 2 ticks.
				enemy.burnTimer = 5;
				if (isSpecialMonsterId(enemy.monsterId)) {
					enemy.burnTimer >>= 1;
				}
				break;
			case 2:
				if (tearAura == null) {
					tearAura = GameUtils.openDataFile("/aura/ef_silie");
				}
				if (enemy == null) {
					tearTicks = 10;
					break;
				}
				// A tear-immune enemy returns here, before any flag or icon is set.
				if (battle.isTearImmune(enemy)) {
					return;
				}
				// 10 ticks, or 10 >> 1 = 5 for a boss.
				enemy.tearTimer = 10;
				if (isSpecialMonsterId(enemy.monsterId)) {
					enemy.tearTimer >>= 1;
				}
				break;
			case 3:
				if (stunAura == null) {
					stunAura = GameUtils.openDataFile("/aura/ef_mabi");
				}
				// Only the hero is stunned from here; for an enemy this case just leads to the
				// flag and icon below.
				if (enemy == null) {
					paralyze(null, THREE_SECONDS);
				}
				break;
			default:
				break;
		}
		// The first status gained becomes the visible icon, and later ones are only flagged and
		// reached through the cycling in drawStatus. Icon animations are built once per slot and
		// then reused.
		if (enemy == null) {
			if (shownStatus == -1) {
				shownStatus = status;
			}
			heroStatuses[status] = 1;
			if (statusIcons[status] == null) {
				switch (status) {
					case 0:
						statusIcons[status] = GameUtils.wrapReader(iceAura);
						break;
					case 1:
						statusIcons[status] = GameUtils.wrapReader(fireAura);
						break;
					case 2:
						statusIcons[status] = GameUtils.wrapReader(tearAura);
						break;
					case 3:
						statusIcons[status] = GameUtils.wrapReader(stunAura);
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
						enemy.statusAnims[status] = GameUtils.wrapReader(iceAura);
						break;
					case 1:
						enemy.statusAnims[status] = GameUtils.wrapReader(fireAura);
						break;
					case 2:
						enemy.statusAnims[status] = GameUtils.wrapReader(tearAura);
						break;
					case 3:
						enemy.statusAnims[status] = GameUtils.wrapReader(stunAura);
						break;
					default:
						break;
				}
			}
		}
	}

	private void paralyze(GameSettings enemy, int duration) {
		// Hero: restarts the stun timer and enters state 11 unless already in it. Enemy: the timer
		// is halved for bosses, and stateBeforeStun is saved only when the enemy is not already in
		// state 11, so a repeated stun keeps the state held before the first one.
		if (enemy == null) {
			this.stunTicks = duration;
			if (!isHeroStunned(11)) {
				dispatchCommand(11, hero);
				return;
			}
		} else {
			enemy.paralyzeTimer = duration;
			if (isSpecialMonsterId(enemy.monsterId)) {
				enemy.paralyzeTimer >>= 1;
			}
			if (!ActorController.isInState(enemy, 11)) {
				enemy.stateBeforeStun = enemy.state;
			}
			battle.setState(enemy, 11);
		}
	}

	protected final void updateBurn(GameSettings enemy) {
		// Ticks every 9 frames, so a 5-tick burn lasts 45 frames. The hero loses burnDamage but
		// keepAlive stops it at 1 hp, and an enemy loses a quarter of maxStats[9], e.g. 40 >> 2 =
		// 10.
		if (frameCount % 9L == 0L) {
			if (enemy == null) {
				// A burn is counted down only while some icon is shown, and the status is removed
				// when the timer reaches zero.
				if (shownStatus != -1 && burnTicks != 0) {
					burnTicks--;
					damageHero(burnDamage, true);
					if (burnTicks == 0) {
						clearStatus(null, (byte) 1);
						return;
					}
				}
			} else if (enemy.shownStatus != -1 && enemy.burnTimer != 0) {
				enemy.burnTimer--;
				battle.damageEnemy(enemy, maxStats[9] >> 2, true);
				if (enemy.burnTimer == 0) {
					clearStatus(enemy, (byte) 1);
				}
			}
		}
	}

	protected final void updateFreeze(GameSettings enemy) {
		// Counts down by one per call with no frame filter and removes the freeze when the count
		// reaches zero; a timer already at zero is left alone.
		if (enemy == null) {
			if (frozenTicks != 0) {
				frozenTicks--;
				if (frozenTicks == 0) {
					clearStatus(null, (byte) 0);
					return;
				}
			}
		} else if (enemy.spawnCount != 0) {
			enemy.spawnCount--;
			if (enemy.spawnCount == 0) {
				clearStatus(enemy, (byte) 0);
			}
		}
	}

	protected final void updateTear(GameSettings enemy) {
		// The timer drops by one every ONE_SECOND frames, but damage lands only when a tear
		// hit is pending, and clearing the flag makes each pending hit deal damage once.
		if (frameCount % ONE_SECOND == 0L) {
			if (enemy == null) {
				if (shownStatus != -1 && tearTicks != 0) {
					tearTicks--;
					if (tearHitPending) {
						damageHero(tearDamage, true);
						tearHitPending = false;
					}
					if (tearTicks == 0) {
						clearStatus(null, (byte) 2);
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
					clearStatus(enemy, (byte) 2);
				}
			}
		}
	}

	private void drawStatus(Graphics graphics, GameSettings enemy) {
		// A hero overlay animation replaces the status icon entirely.
		if (enemy == null) {
			if (hero.faceAnim != null) {
				drawStatusIcons(graphics, hero, null);
				return;
			}
			if (shownStatus != -1 && state != 19) {
				statusIcons[shownStatus].draw(graphics, hero.startX - 5, hero.startY - GameState.actorHeight);
				statusIcons[shownStatus].advance();
				// switch to the next active status icon
				if (frameCount % ONE_SECOND == 0L || heroStatuses[shownStatus] == 0) {
					// Scans the slots after the current one with wrap-around, and the final pass
					// (k equal to the slot count) lands back on the current slot. Example: with
					// flags {1,0,0,1} and shown 1, k=1 checks slot 2 and k=2 picks slot 3. When no
					// flag is set, the shown icon becomes -1.
					int limit = heroStatuses.length + 1;
					for (int k = 1; k < limit; k++) {
						byte next = (byte) ((k + shownStatus) % heroStatuses.length);
						if (heroStatuses[next] != 0) {
							shownStatus = next;
							return;
						}
						if (k == limit - 1) {
							shownStatus = -1;
						}
					}
					return;
				}
			}
		} else {
			// Enemies with an active special effect, or in state 6 or about to enter it, get the
			// overlay instead of an icon.
			if (enemy.specialEffect != null && enemy.specialTimer != 0 || enemy.state == 6 || enemy.pendingState == 6) {
				drawStatusIcons(graphics, null, enemy);
				return;
			}
			if (enemy.shownStatus != -1 && state != 19) {
				enemy.statusAnims[enemy.shownStatus].draw(graphics, enemy.posX + enemy.offsetX - 5,
						enemy.posY - enemy.columnSpacing - enemy.offsetY);
				enemy.statusAnims[enemy.shownStatus].advance();
				// Same wrap-around search as for the hero.
				if (frameCount % ONE_SECOND == 0L || enemy.statusFlags[enemy.shownStatus] == 0) {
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
		if (state != 17) {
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
				resetInput();
				setInputEnabled(false);
				state = 17;
				// On death, statuses are cleared, input is turned off, the game enters state 17,
				// and the revive mode depends on whether item 1040 is held.
				if (bag.getItemValue(1040) != 0) {
					revivePrompt = 2;
				} else {
					revivePrompt = 3;
				}
				dispatchCommand(17, hero);
			}
			// A hurt flash and a damage number are queued on every call that passes the state
			// check, even when damage is 0.
			AnimPlayer hurt = GameUtils.wrapReader(hurtFlashMap);
			hurt.play(1);
			hurtFlashes.add(hurt);
			AnimPlayer number = GameUtils.wrapReader(hitNumberMap);
			number.flags = damage;
			number.play(19);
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
						for (int k = 0; k < hpItemIds.length; k++) {
							if (bag.consumeItem(hpItemIds[k])) {
								retry = true;
								break;
							}
						}
					}
				}
				// If hp is still at or below the threshold after potions run out, a message is
				// shown, but only in game state 0.
				if (stats[2] <= maxStats[3] * autoHpPercent / 100 && state == 0) {
					showMessage("\u6d88\u8017\u54c1\u5df2\u7528\u5c3d\uff01");
				}
			}
		} else if (autoMpPercent > 0) {
			while (retry) {
				retry = false;
				if (stats[4] <= maxStats[5] * autoMpPercent / 100) {
					for (int k = 0; k < mpItemIds.length; k++) {
						if (bag.consumeItem(mpItemIds[k])) {
							retry = true;
							break;
						}
					}
				}
			}
			if (stats[4] <= maxStats[5] * autoMpPercent / 100 && state == 0) {
				showMessage("\u6d88\u8017\u54c1\u5df2\u7528\u5c3d\uff01");
			}
		}
		// The old value is recorded only when a potion changed it.
		if (oldHp != stats[2]) {
			hpFlash = oldHp;
		}
		if (oldMp != stats[4]) {
			mpFlash = oldMp;
		}
	}

	protected final void drawStatuses(Graphics graphics) {
		// Draws the hero's icon first, then overlays for party members that have one, then icons
		// for enemies not in state 16 or 17.
		drawStatus(graphics, null);
		for (int k = 0; k < npcs.count(); k++) {
			GameState member = (GameState) npcs.getItem(k);
			if (member.faceTimer != 0) {
				drawStatusIcons(graphics, member, null);
			}
		}
		for (int k = 0; k < enemies.count(); k++) {
			GameSettings enemy = (GameSettings) enemies.getItem(k);
			if (enemy.state != 17 && enemy.state != 16) {
				drawStatus(graphics, enemy);
			}
		}
	}

	protected final void drawEffects(Graphics graphics) {
		// Shot records are moved, drawn and hit-tested inside the enemy loop, using the current
		// enemy's sprite, stats and id.
		for (int k = 0; k < enemies.count(); k++) {
			GameSettings enemy = (GameSettings) enemies.getItem(k);
			if (shots.count() > 0) {
				int action = 0;
				for (int s = 0; s < shots.count(); s++) {
					int[] shot = (int[]) shots.getItem(s);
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
					enemy.player.drawFrame(graphics, shot[0], shot[1], action, shot[8]);
					// The hit box is box 0 of the current action and frame, offset by the shot's
					// position. shot[6] limits how often the shot can deal damage, and the last
					// argument is true when Util.random(0, 100) returns 50 or less.
					if (GameUtils.overlapsPlayer(shot[0] + enemy.player.getValueAt(action, shot[8], 0, (byte) 2),
							shot[1] + enemy.player.getValueAt(action, shot[8], 0, (byte) 3),
							enemy.player.getValueAt(action, shot[8], 0, (byte) 4),
							enemy.player.getValueAt(action, shot[8], 0, (byte) 5)) && shot[6] > 0) {
						shot[6]--;
						battle.damageHero(battle.getAccuracy(enemy), ActorController.getElement(enemy), shot[4], enemy.stats[9],
								GameUtils.randomRange(0, 100) <= 50);
					}
					switch (enemy.monsterId) {
						case 7098:
							// Frames cycle 0..3 and the travelled distance grows by the speed;
							// past 150 the record is dropped, and s steps back so the next record
							// is not skipped.
							shot[8] = shot[8] == 3 ? 0 : shot[8] + 1;
							shot[7] += shot[2];
							if (shot[7] > 150) {
								shots.removeAt(s);
								s--;
							}
							break;
						default:
							break;
					}
				}
			}
		}
		if (traps.count() > 0) {
			trapLoop: for (int k = 0; k < traps.count(); k++) {
				Trap trap = (Trap) traps.getItem(k);
				// A trap with one box hits whenever that box overlaps the hero, while a trap with
				// two boxes also needs its second box to overlap the hero's body. Each hit uses up
				// one of hitsLeft.
				if (trap.hitsLeft > 0 && trap.sprite.getBoxCount() > 0 && GameUtils.overlapsPlayer(trap.x + trap.sprite.getFrameValue(0, (byte) 2),
						trap.y + trap.sprite.getFrameValue(0, (byte) 3), trap.sprite.getFrameValue(0, (byte) 4), trap.sprite.getFrameValue(0, (byte) 5))) {
					switch (trap.sprite.getBoxCount()) {
						case 1:
							trap.hitsLeft--;
							battle.damageHero(trap.accuracy, trap.element, 0, trap.attack, GameUtils.randomRange(0, 100) <= 50);
							break;
						case 2:
							if (GameUtils.overlapsTarget(trap.x + trap.sprite.getFrameValue(1, (byte) 2), trap.y + trap.sprite.getFrameValue(1, (byte) 3),
									trap.sprite.getFrameValue(1, (byte) 4), trap.sprite.getFrameValue(1, (byte) 5))) {
								trap.hitsLeft--;
								battle.damageHero(trap.accuracy, trap.element, 0, trap.attack, GameUtils.randomRange(0, 100) <= 50);
								// A removed trap is neither drawn nor updated, and k steps back so
								// the index lands on the next trap.
								if (trap.removeOnHit) {
									traps.removeAt(k);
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
						if (trap.step > trap.hitsLeft + 1 && trap.sprite.getFrameIndex() == 0) {
							trap.sprite.play(1);
							dialogBox.shakeScreen(0);
							trap.hitsLeft = 1;
						}
						// falls along a parabola while on the first frame
						if (trap.sprite.getFrameIndex() == 0) {
							// x moves by stepX each step while y grows with the square of
							// fallStep, so fallStep 3 puts the trap 9 below originY.
							trap.x = trap.originX + trap.step * trap.stepX;
							trap.y = trap.originY + trap.fallStep * trap.fallStep;
							trap.step++;
							trap.fallStep++;
						}
						if (trap.sprite.getFrameIndex() == 0) {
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
							GameSettings owner = null;
							for (int e = 0; e < enemies.count(); e++) {
								GameSettings candidate = (GameSettings) enemies.getItem(e);
								if (7116 == candidate.monsterId) {
									owner = candidate;
									break;
								}
							}
							if (owner != null) {
								owner.player.draw(graphics, owner.posX, owner.posY);
							}
							break;
						}
					default:
						trap.sprite.draw(graphics, trap.x, trap.y);
						break;
				}
				trap.sprite.advance();
				// A trap leaves the list once its animation is on its last frame and finished.
				if (trap.sprite.isOnLastFrame() && trap.sprite.isNearEnd()) {
					traps.removeAt(k);
					k--;
				}
			}
		}
		sortAscending(actionQueue, 0);
		for (int k = 0; k < actionQueue.count(); k++) {
			Action effect = (Action) actionQueue.getItem(k);
			// Kinds -2, -1 and 2 simply draw and advance their animation at the effect's position.
			switch (effect.kind) {
				case -2:
					effect.anim.draw(graphics, effect.posX, effect.posY);
					effect.anim.advance();
					break;
				case -1:
				case 2:
					effect.anim.draw(graphics, effect.posX, effect.posY);
					effect.anim.advance();
					break;
				case 3:
					// Kind 3 stays hidden and is not advanced while in phase 0.
					if (effect.phase != 0) {
						effect.anim.draw(graphics, effect.posX, effect.posY);
						effect.anim.advance();
					}
					break;
				case 4:
					// Kind 4 is drawn by effectRenderer plus drawOrbitRing in phase 0, and by
					// drawOrbitRing alone in phase 1 while orbitRadius is below 200. continue skips
					// straight to the next effect.
					switch (effect.phase) {
						case 0:
							effectRenderer.render(graphics, effect);
							drawOrbitRing(graphics, effect);
							continue;
						case 1:
							if (orbitRadius < 200) {
								drawOrbitRing(graphics, effect);
							}
							continue;
						default:
							continue;
					}
				case 5:
					// Kind 5 follows the hero, 16 pixels above its position.
					effect.anim.draw(graphics, hero.startX, hero.startY - 16);
					effect.anim.advance();
					break;
				case 6:
					// Kind 6 draws a back animation offset by facing 2 or 3, then redraws the hero
					// over it when facing 3 outside phase 2. It then places the front animation
					// beside the hero in phases 0 and 1, and at the effect's own position in phase
					// 2.
					if (!effect.sparkAnim.isNearEnd()) {
						if (effect.phase != 2) {
							switch (effect.direction) {
								case 2:
									effect.sparkAnim.draw(graphics, hero.startX - 14, hero.startY - 12);
									break;
								case 3:
									effect.sparkAnim.draw(graphics, hero.startX + 14, hero.startY - 12);
									break;
								default:
									break;
							}
						} else {
							switch (effect.direction) {
								case 2:
									effect.sparkAnim.draw(graphics, hero.startX - 12, hero.startY - 8);
									break;
								case 3:
									effect.sparkAnim.draw(graphics, hero.startX + 14, hero.startY - 8);
									break;
								default:
									break;
							}
						}
						effect.sparkAnim.advance();
					}
					if (effect.direction == 3 && effect.phase != 2) {
						hero.player.draw(graphics, hero.startX, hero.startY);
					}
					switch (effect.phase) {
						case 0:
							switch (effect.direction) {
								case 2:
									effect.anim.draw(graphics, hero.startX - 14, hero.startY);
									break;
								case 3:
									effect.anim.draw(graphics, hero.startX - 20, hero.startY);
									break;
								default:
									break;
							}
							effect.anim.advance();
							break;
						case 1:
							switch (effect.direction) {
								case 2:
									effect.anim.draw(graphics, hero.startX + 41, hero.startY + 5);
									break;
								case 3:
									effect.anim.draw(graphics, hero.startX - 35, hero.startY + 5);
									break;
								default:
									break;
							}
							break;
						case 2:
							effect.anim.draw(graphics, effect.posX, effect.posY);
							break;
						default:
							break;
					}
					effect.anim.advance();
					break;
				case 7:
					// Kind 7 places the hero sprite between the back and front animations.
					effect.sparkAnim.draw(graphics, effect.offsetX, effect.offsetY);
					effect.sparkAnim.advance();
					hero.player.draw(graphics, hero.startX, hero.startY);
					effect.anim.draw(graphics, effect.posX, effect.posY);
					effect.anim.advance();
					break;
				default:
					break;
			}
		}
		if (leftAction != null) {
			// A back effect still in phase 0 shows the charge animation 8 pixels below the hero
			// instead. Attached effects pass -1 for the back effect and 1 for the front one.
			if (leftAction.phase != 0) {
				drawOrbitSlot(graphics, leftAction, -1);
			} else {
				castLevelUpSprite.draw(graphics, hero.startX, hero.startY + 8);
				castLevelUpSprite.advance();
			}
		}
		if (rightAction != null) {
			drawOrbitSlot(graphics, rightAction, 1);
		}
	}

	/** Draws text with an outline; style picks the colour pair. */
	protected static void drawColoredText(Graphics graphics, String text, int style, int x, int y, int anchor, boolean outlined) {
		// Styles 1 and 6 share a colour pair, and an unknown style leaves both colours at 0;
		// outlined is passed to GameUtils.drawOutlinedString unchanged.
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
		GameUtils.drawOutlinedString(graphics, text, x, y, outlined, outlineColor, textColor, anchor);
	}

   // Picks the animation for a command; the player in stage mode and NPCs use different clips.
   protected final void dispatchCommand(int command, GameState unit) {
      // -1 means no clip was chosen, and the play calls below skip it.
      this.animIndex = -1;
      // Only the player (id -1) records the last command in value.
      if (unit.id == -1) {
         unit.command = command;
      }

      if (unit.id == -1 && this.stageMode != 0) {
         switch(command) {
         case 0:
            if (this.stanceTicks != 0) {
               switch(unit.facing) {
               case 2:
                  this.animIndex = 12;
                  break;
               case 3:
                  this.animIndex = 11;
                  break;
               default:
                  break;
               }
            } else {
               this.animIndex = 0;
            }

            // Command 0 for the stage-mode player also clears the static pushSpeed.
            pushSpeed = -1;
            break;
         case 1:
            this.pickMoveClip();
            break;
         case 7:
            switch(unit.facing) {
            case 2:
               this.animIndex = 12;
               break;
            case 3:
               this.animIndex = 11;
               break;
            default:
               break;
            }
            break;
         case 16:
            // Commands 16 and 17 play a one-shot clip and return, so the looping play below never
            // overrides it.
            unit.player.playOnce(24);
            return;
         case 17:
            unit.player.playOnce(23);
            return;
         default:
            break;
         }

         if (this.animIndex != -1) {
            unit.player.play(this.animIndex);
         }

      } else {
         // NPCs other than id 8001 pick a clip from kind and facing. For example, kind 2 flipped
         // on command 1 gives clip 5, and kind 3 unflipped gives 4.
         if (unit.id != -1 && unit.id != 8001) {
            switch(command) {
            case 0:
               this.animIndex = 0;
               break;
            case 1:
               if (unit.paused) {
                  if (unit.facing == 2) {
                     this.animIndex = 5;
                  } else {
                     this.animIndex = 6;
                  }
               } else if (unit.facing == 2) {
                  this.animIndex = 3;
               } else {
                  this.animIndex = 4;
               }
               break;
            case 7:
               if (unit.facing == 2) {
                  this.animIndex = 1;
               } else {
                  this.animIndex = 2;
               }
               break;
            default:
               break;
            }
         } else {
            // Covers the player outside stage mode and id 8001; the clip comes from the static
            // hero's stance, not from unit.
            switch(command) {
            case 0:
               if (this.stanceTicks != 0) {
                  this.animIndex = hero.savedSeq;
               } else {
                  this.animIndex = 1;
               }
               break;
            case 1:
               this.pickMoveClip();
               break;
            case 7:
               this.animIndex = hero.savedSeq;
               break;
            default:
               break;
            }
         }

         if (this.animIndex != -1) {
            unit.player.play(this.animIndex);
         }

      }
   }

   // Codes below 8000 are monsters, 6001 is the player, the rest are NPCs.
   protected final void spawnRole(int id, int roleCode, String name) {
      if (roleCode == 6001) {
         // The static hero must exist before createNpc runs, because its id -1 branch writes
         // hero.name and hero.flipped.
         hero = new GameState();
         this.createNpc(hero, id, roleCode, name);
      } else if (roleCode < 8000) {
         this.createMonster(id, roleCode);
      } else {
         this.createNpc(new GameState(), id, roleCode, name);
      }

      // Shared UI images are loaded only once, on the first spawn; shadowImage being null marks
      // that nothing has been loaded.
      if (this.shadowImage == null) {
         this.shadowImage = GameUtils.loadImage("/aura/shadow");
         this.uiImage = GameUtils.loadImage("/ui/ui5");
         this.rectImage = GameUtils.loadImage("/ui/rect");
         this.ballRectImage = GameUtils.loadImage("/ui/ball_rect");
         this.skillIconImage = GameUtils.loadImage("/ui/skill_1");
         this.skillCdImage = GameUtils.loadImage("/ui/skill_cd");
         this.frameImage = GameUtils.loadImage("/ui/lv");
         this.propTipImage = GameUtils.loadImage("/ui/propTip");
         this.ballTipImage = GameUtils.loadImage("/ui/ballTip");
         this.hitNumberMap = GameUtils.openDataFile("/face/hitnumber");
         this.numberSprite = new AnimPlayer(this.hitNumberMap);
      }

   }

   protected final GameSettings createMonster(int id, int stageId) {
      // An id that already exists in either list returns null and creates nothing, so spawning
      // twice is harmless.
      for(int i = 0; i < this.enemies.count(); ++i) {
         if (id == ((GameSettings)this.enemies.getItem(i)).id) {
            System.out.println("已经有指定的怪物，不用创建");
            return null;
         }
      }

      for(int i = 0; i < this.npcs.count(); ++i) {
         if (id == ((GameState)this.npcs.getItem(i)).id) {
            System.out.println("已经有指定的NPC，不用创建");
            return null;
         }
      }

      GameSettings monster;
      (monster = new GameSettings()).id = id;
      monster.monsterId = stageId;
      String[] row;
      // If the level row is missing, null is returned before the monster is added to any list.
      if ((row = this.loadEnemyPath(stageId)) == null) {
         return null;
      } else {
         String spriteName = row[2];
         String assetName = row[3];
         // Column 4 selects the colour file for loadEnemyColors(3); a value of 0 makes that call
         // do nothing.
         colorSwapId = Integer.parseInt(row[4]);
         monster.kind = colorSwapId;
         loadEnemyColors(3);

         // Reuse the sprite data of an enemy with the same type and colour.
         int index;
         // Copies another enemy's holder when both stage id and kind match, so the sprite data is
         // not read again.
         for(index = 0; index < this.enemies.count(); ++index) {
            GameSettings other = (GameSettings)this.enemies.getItem(index);
            if (stageId == other.monsterId && colorSwapId == other.kind) {
               monster.player = new AnimPlayer(other.player.getSequences());
               break;
            }
         }

         // The loop running to the end means no match was found, so the sprite is read from the
         // enemy folder.
         if (index == this.enemies.count()) {
            monster.player = GameUtils.openReader("/enemy/" + spriteName);
         }

         // Colour state is cleared once the sprite is loaded, so later loads are not recoloured by
         // mistake.
         colorSwapId = 0;
         colorSwapActive = false;
         colorTable = null;
         colorExtras = null;
         int colorId = Integer.parseInt(row[5]);
         // Stats are looked up with the original stage id, before the remap just below changes
         // variant.
         monster.stats = loadEnemyStats(stageId, monster.stats);
         // Variants 7126-7129 are remapped to base ids after loading. This makes the variant
         // switch further down treat, for example, 7126 exactly like 7021.
         switch(stageId) {
         case 7126:
            monster.monsterId = 7021;
            break;
         case 7127:
            monster.monsterId = 7050;
            break;
         case 7128:
            monster.monsterId = 7066;
            break;
         case 7129:
            monster.monsterId = 7098;
            break;
         default:
            break;
         }

         monster.type = (byte)monster.stats[7];
         monster.title = row[0];
         // Two-character names get two spaces after the first character; for example "AB" becomes
         // "A  B".
         if (monster.title != null && monster.title.length() == 2) {
            textBuffer.setLength(0);
            textBuffer.append(monster.title);
            textBuffer.insert(1, "  ");
            monster.title = textBuffer.toString();
         }

         // The label joins the level from stats[1] with the raw name, for example "LV5  " followed
         // by row[0].
         monster.subtitle = "LV" + monster.stats[1] + "  " + row[0];
         switch(monster.type) {
         case 0:
            monster.wanderWidth = 100;
            monster.wanderHeight = 100;
            break;
         case 6:
         case 7:
            monster.wanderWidth = 480;
            monster.wanderHeight = 640;
            break;
         default:
            break;
         }

         // The battle state is set before the monster joins the list and rollDropTable runs on it.
         this.battle.setState(monster, 0);
         this.enemies.add(monster);
         this.rollDropTable(monster);
         ++this.frameStep;
         monster.maxHp = Integer.parseInt(row[6]);
         monster.hp = monster.maxHp;
         // stats[28] counts lives, so frames holds the extra ones; hasMultipleLives tests the same
         // stat.
         monster.lives = (byte)(monster.stats[28] - 1);
         monster.poise = monster.stats[12];
         monster.maxPoise = monster.poise;
         // The colour id from column 5 is put in place for the loadEnemyColors(1) calls in the
         // type switch.
         colorSwapId = colorId;
         // Per-type assets go into shared fields and load only while those fields are null, so
         // only the first enemy of a type pays the cost. Type 1 skips the bullet load for variant
         // 7098.
         switch(monster.type) {
         case 1:
            if (monster.monsterId != 7098 && this.bulletMapType1 == null) {
               this.bulletMapType1 = GameUtils.openDataFile("/bullet/" + assetName);
            }
            break;
         case 2:
            monster.mapWidth = Camera.mapPixelWidth;
            monster.mapHeight = Camera.mapPixelHeight;
            break;
         case 3:
            GameSettings.screenClipWidth = 200;
            GameSettings.screenClipHeight = 200;
            if (this.blastMap == null) {
               this.blastMap = GameUtils.openDataFile("/enemy/" + assetName);
            }
            break;
         case 4:
            if (this.enemyMapType4 == null) {
               loadEnemyColors(1);
               this.enemyMapType4 = GameUtils.openDataFile("/enemy/" + assetName);
            }
            break;
         case 7:
            if (this.bulletMapType7 == null) {
               loadEnemyColors(1);
               this.bulletMapType7 = GameUtils.openDataFile("/bullet/" + assetName);
            }
            break;
         case 10:
            if (this.enemyMapType10 == null) {
               loadEnemyColors(1);
               this.enemyMapType10 = GameUtils.openDataFile("/enemy/" + assetName);
            }
            break;
         case 12:
            if (this.blastMap == null) {
               this.blastMap = GameUtils.openDataFile("/bullet/" + assetName);
            }
            break;
         default:
            break;
         }

         // Switches on the remapped variant. 7021 and 7116 reset battle data and set its
         // waypoints, and 7098 also zeroes the volley timer.
         switch(monster.monsterId) {
         case 7021:
            this.battle.reset();
            if (this.blastMap == null) {
               this.blastMap = GameUtils.openDataFile("/bullet/" + assetName);
            }

            if (this.battle.waypoints == null) {
               this.battle.waypoints = new int[][]{{112, 64}, {208, 64}, {48, 160}, {256, 176}};
            }
            break;
         case 7098:
            this.battle.reset();
            this.battle.volleyTimer = 0;
            break;
         case 7116:
            if (this.blastMap == null) {
               this.blastMap = GameUtils.openDataFile("/enemy/" + assetName);
               this.battle.waypoints = new int[2][24];
            }
            break;
         case 7124:
            monster.animMode = 2;
            monster.hp = monster.maxHp;
            break;
         default:
            break;
         }

         // Reset so that the aura load and later spawns start with no colour change.
         colorSwapId = 0;
         if (monster.stats[17] != -1) {
            loadAuraAnim(monster.stats[17], monster);
            this.haloImage = GameUtils.loadImage("/aura/guanghuan7");
         }

         monster.spriteSize = (byte)(monster.player.getFrameCount(1) + 2);
         if (monster.type == 9 || monster.type == 2) {
            // Types 9 and 2 get a random delay up to FOUR_SECONDS, so that several of them do
            // not act in step.
            monster.respawnDelay = GameUtils.randomRange(0, FOUR_SECONDS);
         }

         // Boosted difficulty adds a quarter to these stats.
         if (this.difficultyBoost != 0) {
            // x >> 2 adds a quarter, rounded down; for example 10 becomes 12 and 3 stays 3.
            monster.stats[6] += monster.stats[6] >> 2;
            monster.stats[4] += monster.stats[4] >> 2;
            monster.stats[5] += monster.stats[5] >> 2;
            monster.stats[2] += monster.stats[2] >> 2;
         }

         return monster;
      }
   }

   private void createNpc(GameState npc, int id, int code, String name) {
      for(int i = 0; i < this.enemies.count(); ++i) {
         if (id == ((GameSettings)this.enemies.getItem(i)).id) {
            System.out.println("已经有指定的怪物，不用创建");
            return;
         }
      }

      for(int i = 0; i < this.npcs.count(); ++i) {
         if (id == ((GameState)this.npcs.getItem(i)).id) {
            System.out.println("已经有指定的NPC，不用创建");
            return;
         }
      }

      String spriteName = null;
      npc.id = id;
      npc.roleCode = code;
      if (id != -1) {
         String[] cells = new String[3];
         // Role codes are grouped in fives within their thousand. For example, 8012 gives 12 / 5 =
         // 2, which loads path_role_03.
         int group = code % 1000 / 5;
         // The path table is loaded per group of five role codes.
         if (this.pathTableKey != group + 1) {
            this.pathTable = GameUtils.loadStringTable("/data/npc/path_role_0" + (group + 1) + ".txt");
            this.pathTableKey = group + 1;
         }

         int rowCount = this.pathTable.length / 3;
         int row = 0;
         String[] match;
         while(true) {
            if (row >= rowCount) {
               System.out.println("未找到指定NPC路径");
               match = null;
               break;
            }

            // The first cell of each row is compared as a string with the role code.
            if (this.pathTable[row * 3].equals(String.valueOf(code))) {
               // Only the matching row is copied into cells, so match holds exactly one row.
               System.arraycopy(this.pathTable, row * 3, cells, 0, cells.length);
               match = cells;
               break;
            }

            ++row;
         }

         int matchCount = match.length / 3;

         // A second pass over the one copied row; offset 0 matches and the third cell becomes the
         // sprite name.
         for(int i = 0; i < matchCount; ++i) {
            int offset = i * 3;
            if (match[offset].equals(String.valueOf(code))) {
               spriteName = match[offset + 2];
               break;
            }
         }

         npc.player = GameUtils.openReader("/npc/" + spriteName);
         npc.name = name;
         if (npc.name != null && npc.name.length() == 2) {
            textBuffer.setLength(0);
            textBuffer.append(npc.name);
            textBuffer.insert(1, "  ");
            npc.name = textBuffer.toString();
         }

         // A tile of -1 means the NPC has no tile assigned yet.
         npc.tileX = -1;
         npc.tileY = -1;
      } else {
         if (this.stageMode > 0) {
            npc.player = GameUtils.openReader("/role/zhaoyun");
            this.loadedWeapon = -1;
            this.updateSkillAssets();
            this.hurtFlashMap = GameUtils.openDataFile("/skill/xiaoguo_001");
            this.propEffectMap = GameUtils.openDataFile("/ui/propEf");
            this.propEffectSprite = new AnimPlayer(this.propEffectMap);
         } else {
            npc.player = GameUtils.openReader("/role/npc_zhaoyun");
            npc.player.play(1);
            this.bar3Value = 0;
            this.bar2Value = 0;
            this.bar1Value = 0;
            this.shopImage = GameUtils.loadImage("/ui/shop");
         }

         // This order is required: the camera is centred and an aura chosen before the name and
         // facing are set. The viewport is then sized from cameraFollow and the zones are reset.
         this.viewport.centerCameraOnPlayer();
         this.selectFirstAura();
         hero.name = "赵云";
         hero.paused = GameState.debugMode;
         this.updateViewport();
         resetZones();
      }

      // Every NPC that gets past the duplicate checks is added, the player included.
      this.npcs.add(npc);
   }

   /**
    * Higher cameraFollow shrinks the view half-size, and more so in stage mode. For example, stage
    * mode at cameraFollow 2 gives 40x40, and field mode at cameraFollow 2 gives 80x80. Other
    * cameraFollow values leave the viewport as it is but still set panelTargetStep.
    */
   protected final void updateViewport() {
      if (this.stageMode > 0) {
         this.panelTargetStep = 5;
         switch(this.cameraFollow) {
         case 0:
            this.viewport.halfWidth = 120;
            this.viewport.halfHeight = 160;
            return;
         case 1:
            this.viewport.halfWidth = 80;
            this.viewport.halfHeight = 80;
            return;
         case 2:
            this.viewport.halfWidth = 40;
            this.viewport.halfHeight = 40;
         default:
            return;
         }
      } else {
         this.panelTargetStep = 11;
         switch(this.cameraFollow) {
         case 0:
            this.viewport.halfWidth = 120;
            this.viewport.halfHeight = 160;
            return;
         case 1:
            this.viewport.halfWidth = 100;
            this.viewport.halfHeight = 100;
            return;
         case 2:
            this.viewport.halfWidth = 80;
            this.viewport.halfHeight = 80;
         default:
         }
      }
   }

   // Modes 0-2 pick one row of a shared colour table, mode 3 loads the full table of the current enemy colour.
   private static void loadEnemyColors(int mode) {
      // colorSwapId 0 leaves every colour field unchanged.
      if (colorSwapId != 0) {
         String[][] table = null;
         switch(mode) {
         case 0:
            table = GameUtils.loadStringMatrix("/color/color_weapon.txt");
            break;
         case 1:
            table = GameUtils.loadStringMatrix("/color/color_enemy_bullet.txt");
            break;
         case 2:
            table = GameUtils.loadStringMatrix("/color/color_hurt_enemy.txt");
            break;
         case 3:
            table = GameUtils.loadStringMatrix("/color/enemy/" + colorSwapId + ".txt");
            break;
         default:
            break;
         }

         switch(mode) {
         case 0:
         case 1:
         case 2:
            // Row colorSwapId - 1 is copied, so colorSwapId 3 takes row 2, and the method returns without
            // setting colorSwapActive.
            colorRow = new String[table[0].length];
            if (0 < table.length) {
               System.arraycopy(table[colorSwapId - 1], 0, colorRow, 0, colorRow.length);
               return;
            }
            break;
         case 3:
            break;
         default:
            // Any other mode prints a message and changes nothing.
            System.out.println("未找到指定怪物换色");
            return;
         }

         // Mode 3 splits each row: the first two cells go to colorTable and the rest to
         // colorExtras, row by row.
         colorSwapActive = true;
         colorTable = new String[table.length][2];

         for(int i = 0; i < colorTable.length; ++i) {
            colorTable[i][0] = table[i][0];
            colorTable[i][1] = table[i][1];
         }

         colorExtras = new String[table.length][];

         for(int i = 0; i < colorExtras.length; ++i) {
            colorExtras[i] = new String[table[i].length - 2];
            System.arraycopy(table[i], 2, colorExtras[i], 0, table[i].length - 2);
         }
      }
   }

   /**
    * The list holds the base ids that createMonster remaps to, so remapped variants count as
    * special too.
    */
   protected static boolean isSpecialMonsterId(int id) {
      switch(id) {
      case 7021:
      case 7050:
      case 7066:
      case 7098:
      case 7116:
      case 7120:
      case 7124:
         return true;
      default:
         return false;
      }
   }

   protected static boolean hasMultipleLives(GameSettings enemy) {
      return enemy.stats[28] > 1;
   }

   // With remove set, the matching NPC is taken out of the list and null is returned.
   protected final GameState findNpc(int id, boolean remove) {
      // id -1 always returns the player, even when remove is set, so the player is never removed
      // here.
      if (id == -1) {
         return hero;
      } else {
         for(int i = 0; i < this.npcs.count(); ++i) {
            GameState npc = (GameState)this.npcs.getItem(i);
            if (id == npc.id) {
               if (remove) {
                  this.npcs.removeAt(i);
                  return null;
               }

               return npc;
            }
         }

         return null;
      }
   }

   // With remove set, the matching enemy and its buff slots are taken out and null is returned.
   /**
    * The monster whose home tile is (tileX, tileY), or null when none is.
    */
   protected final GameSettings enemyAt(int tileX, int tileY) {
      for(int i = 0; i < this.enemies.count(); ++i) {
         GameSettings enemy = (GameSettings)this.enemies.getItem(i);
         if (enemy.homeX == GameUtils.tileToPixel(tileX) && enemy.homeY == GameUtils.tileToPixel(tileY)) {
            return enemy;
         }
      }

      return null;
   }

   protected final GameSettings findMonster(int id, boolean remove) {
      for(int i = 0; i < this.enemies.count(); ++i) {
         GameSettings enemy = (GameSettings)this.enemies.getItem(i);
         if (id == enemy.id) {
            if (remove) {
               // --j goes back one step after a removal, so the entry that shifts into place j is
               // still checked.
               for(int j = 0; j < this.pendingDrops.count(); ++j) {
                  short[] slot = (short[])this.pendingDrops.getItem(j);
                  if (slot[0] == id) {
                     this.pendingDrops.removeAt(j);
                     --j;
                  }
               }

               this.enemies.removeAt(i);
               return null;
            }

            return enemy;
         }
      }

      return null;
   }

   /**
    * Mode 0 moves x right by 10 for each extra digit, because drawDigits draws right to left from
    * x. For example, 123 starts at x + 20, which leaves its leftmost digit at the x given.
    */
   private void drawNumberValue(Graphics graphics, AnimPlayer sprite, int x, int y, int value, int mode) {
      switch(mode) {
      case 0:
         textBuffer.setLength(0);
         textBuffer.append(value);
         x += (textBuffer.length() - 1) * 10;
         break;
      default:
         break;
      }

      sprite.flags = value;
      drawDigits(graphics, sprite, x, y, 0);
   }

   private void drawNumberWithOffset(Graphics graphics, AnimPlayer sprite, int x, int y, int mode) {
      // The offsets depend on the sprite's current sequence.
      int drawX = x + sprite.getFrameX(sprite.getSeqId());
      int drawY = y + sprite.getFrameY(sprite.getSeqId());
      // Sequences 13-15 right-align like drawNumberValue and count Integer.MIN_VALUE as three
      // digits wide; all other sequences shift by a fixed 10. Both cases raise the number by 30.
      if (sprite.getSeqId() >= 13 && sprite.getSeqId() <= 15) {
         textBuffer.setLength(0);
         textBuffer.append(sprite.flags);
         int digits = textBuffer.length();
         if (sprite.flags == Integer.MIN_VALUE) {
            digits = 3;
         }

         drawX += (digits - 1) * 10;
         drawY -= 30;
      } else {
         drawX += 10;
         drawY -= 30;
      }

      drawDigits(graphics, sprite, drawX, drawY, mode);
   }

   // Draws the digits right to left; Integer.MIN_VALUE draws frame 0 instead of a number.
   private static void drawDigits(Graphics graphics, AnimPlayer sprite, int x, int y, int mode) {
      // Integer.MIN_VALUE draws frame 0 one slot to the left, in world coordinates, and draws no
      // digits.
      int remaining;
      if ((remaining = sprite.flags) == Integer.MIN_VALUE) {
         sprite.drawAt(graphics, x - 10 - Camera.cameraX, y - Camera.cameraY, 0, 0);
         return;
      }

      int digitIndex = 0;
      // do-while ensures that 0 still draws one digit.
      do {
         // Math.abs is needed because Java remainders of negative values are negative; no minus
         // sign is ever drawn.
         int digit = Math.abs(remaining % 10);
         // Mode 0 uses frames 0-9 at 10 px in screen coordinates, and mode 1 uses frames 30-39 at
         // 7 px in world coordinates. Mode 2 draws negatives with frames 0-9 at 10 px and other
         // values with frames 20-29 at 7 px.
         switch(mode) {
         case 0:
            sprite.drawAt(graphics, x + digitIndex * -1 * 10, y, digit, 0);
            break;
         case 1:
            sprite.drawAt(graphics, x + digitIndex * -1 * 7 - Camera.cameraX, y - Camera.cameraY, digit + 30, 0);
            break;
         case 2:
            if (sprite.flags < 0) {
               sprite.drawAt(graphics, x + digitIndex * -1 * 10 - Camera.cameraX, y - Camera.cameraY, digit, 0);
               break;
            }
            sprite.drawAt(graphics, x + digitIndex * -1 * 7 - Camera.cameraX, y - Camera.cameraY, digit + 20, 0);
            break;
         default:
            break;
         }

         remaining /= 10;
         ++digitIndex;
      } while(remaining != 0);
   }

   private void resetCounters() {
      this.distance = 0;
      this.effectStep = 0;
      this.cursorIndex = 0;
   }

   private void resetOffsets() {
      // The banner starts at -38, above the top edge, with speed 5 and its timer at zero.
      this.bannerY = -38;
      this.bannerSpeed = 5;
      this.bannerTimer = 0;
   }

   private void drawBallTip(Graphics graphics, int x, int y, int mode) {
      // Each mode cuts a fixed source region from ballRectImage: mode 0 is the 53x16 frame and
      // modes 1-3 are small icons. Any other mode draws nothing.
      switch(mode) {
      case 0:
         graphics.drawRegion(this.ballRectImage, 0, 0, 53, 16, 0, x, y, 0);
         return;
      case 1:
         graphics.drawRegion(this.ballRectImage, 61, 7, 9, 9, 0, x, y, 0);
         return;
      case 2:
         graphics.drawRegion(this.ballRectImage, 70, 8, 7, 8, 0, x, y, 0);
         return;
      case 3:
         graphics.drawRegion(this.ballRectImage, 53, 7, 8, 8, 0, x, y, 0);
      default:
      }
   }

   // Panels are at least 30x16.
   protected final void drawPanel(Graphics graphics, int x, int y, int w, int h) {
      if (w < 30) {
         w = 30;
      }

      if (h < 16) {
         h = 16;
      }

      // The fill is inset by 2 px on every side and drawn first, so the dialog border painted
      // after it covers the fill's edges.
      Bag.fillBevelRect(graphics, x + 2, y + 2, w - 4, h - 4, 1, 16053965);
      drawDialogBox(graphics, x, y, w, h);
   }

    /**
     * Gives input back once the death clip has ended (damageHero turned it off).
     */
    private void finishScript() {
        setInputEnabled(true);
    }

    private void setInputEnabled(boolean enabled) {
        actionsEnabled = enabled;
    }
}
