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
    * the same holds for the other static fields, such as frameCount, textBuffer, currentState and
    * audioPlayer.
    */
   protected static GameState hero;
   protected Camera viewport;
   protected ActorController battle;

   /**
    * Face 32, style 0 and size 8 are MIDP's FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL; this field
    * must stay above progressBar, which reads font.getHeight() while the instance initializers
    * run.
    */
   protected Font font = Font.getFont(32, 0, 8);
   protected Bag bag;

   private ParticleEffect effectRenderer;
   protected static long frameCount;

   protected ObjectList monsters = new ObjectList();
   protected ObjectList enemies = new ObjectList();
   protected ObjectList effects = new ObjectList();
   protected ObjectList drops = new ObjectList();
   protected ObjectList buffs = new ObjectList();

   private TileMap2 panelA;
   protected TileMap2 background;
   private TileMap2 cursor;
   private TileMap2 sidePanel;
   protected TileMap2 bannerImage;
   private TileMap2 topPanel;
   private TileMap2 bottomPanel;
   protected TileMap2 titlePanel;
   private Anchor focusAnchor;
   protected TileMap2 statusPanel;
   protected TileMap2 infoPanel;

   protected Image backgroundImage;
   private Image ballTipImage;
   private Image shadowImage;
   private Image bgImage2;
   private Image auraImage;
   private Image uiImage;
   private Image rectImage;
   private Image frameImage;
   private Image frameImage2;
   private Image skillCdImage;
   private Image dialogRect;
   private Image ballRectImage;
   private Image background2;
   private Image imgOverlay;
   protected Image bannerImage2;

   protected Image backBuffer;
   protected int state;
   protected int cameraX;
   private int savedState;
   protected boolean dirty;
   protected static StringBuffer textBuffer = new StringBuffer();

   protected int boxWidth;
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

   protected DialogBox arena;
   protected BattleMode config;
   protected EventController effectGroup;
   protected DialogController dialog;
   /**
    * Built during field initialization from the font's height; moving the font field below this
    * line would leave font null here and throw a NullPointerException.
    */
   protected LyricView progressBar = new LyricView(font.getHeight(), 0);

   private RoleMidlet midlet;
   protected Graphics graphics;

   private int offsetX;
   private int lastTick;
   private byte bounceStep;

   private byte bounceTarget;

   protected int targetId = Integer.MAX_VALUE;
   protected static long frameDelay = 70L;
   private long frameStart = 0L;
   private long elapsedTime = 0L;

   private boolean isLoading;
   private int animIndex;
   private int loadCount;
   private int lastSlot;
   private Action currentAction;
   private Action actorB;
   private Anchor cursorSprite2;
   protected static int currentState = -1;
   private static int nextState;
   private int skillPower;
   private int lostTicks;
   /**
    * 0x14 is 20.
    */
   private int jumpHeight = 0x14;
   /**
    * Ten values rising from 0 to 100 in steps that shrink from 17 down to 2 (0, 17, 34, 50, 64,
    * ...), so the highest valid index is 9.
    */
   private static int[] levelScores = new int[] { 0,
                                                  0x11, 0x22, 0x32, 0x40, 0x4c, 0x56, 0x5e,
                                                  0x62, 100 };
   private int[] menuYs = new int[] { 0, 60, 120 };
   private int blinkTimer = 40;
   private int hitCount;

   protected int cooldown;
   protected ObjectList animQueue = new ObjectList(5);
   private int animStep;
   private int animPhase;
   protected ObjectList actionQueue = new ObjectList();

   protected int maxHealth = 60;
   protected int magicAttackPct = 120;
   protected int energy2;
   protected int health;

   /**
    * Five strictly decreasing values, from 10000 down to 1.
    */
   private static short[] dropRates = new short[] { 10000, 400, 114, 13, 1 };
   /**
    * bestScore and bestDistance both start at Integer.MIN_VALUE, below every other int value.
    */
   protected int bestScore = Integer.MIN_VALUE;
   protected String[] levelNames;
   protected int bestDistance = Integer.MIN_VALUE;
   protected short[] enemyData;
   /**
    * 190 entries, each null until assigned.
    */
   private String[] labels = new String[190];
   protected static int pageIndex2;
   protected static int pageCount;
   protected static int pageWidth;
   protected static int pageHeight;
   protected static int screenWidth;
   protected static int cameraY2;
   protected static int cameraZ;
   protected static int cursorX;
   protected static int cameraX2;
   protected static int keyRight;
   protected static int clipHeight;
   protected static int dragX;
   protected static int cameraY3;
   protected static int hitTop;
   protected static int counter;
   protected static int hitHeight;
   protected int frameStep = 1;
   private int hpFlash = -1;
   private int lastFireKey = -1;
   protected int selectedIndex = -1;
   protected int selectedIndex2 = -1;

   /**
    * Both id lists begin with 1000, but the HP list has five entries and the MP list four, so an
    * index that is valid for one is not always valid for the other.
    */
   private static short[] hpItemIds = new short[] { 1000, 1006, 1005, 1002, 1001 };
   private static short[] mpItemIds = new short[] { 1000, 1007, 1004, 1003 };
   private byte fadeStep;

   private byte fadeDirection;
   private Anchor effectRenderer2;
   private static int barWidth = 50;
   /**
    * Colours are 24-bit 0xRRGGBB values with no alpha, five per table, like the three bar tables
    * below.
    */
   private int[] barColors = new int[] { 0xC00404, 0xFD9501, 0x01FD6C, 0x01E8FD, 0x2A01FD };
   private ObjectList buffSlots = new ObjectList();
   private int lastTargetId;
   private int moveStep;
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
   protected boolean isGameOver;

   private Player bgmPlayer;
   private int currentTrack = 1;
   private static int keyLock;
   private static int keyState;
   protected static int clipX;
   protected static int clipY;
   private int keyIdle;

   protected int cooldownTicks;
   private int lastKey;
   protected short[] stats;
   protected short[] maxStats = new short[23];
   protected boolean isSoundEnabled = true;
   protected int gold;
   protected int defendCount;
   protected int expNeeded;
   protected String caption;
   protected int resultTier;
   protected boolean autoAttack;
   protected byte difficulty;
   protected int bonus;
   private boolean flagSeen;
   protected short[] enemyTypes;
   protected short[] armor;
   private int bannerY;
   private int bannerSpeed;
   private int bannerTimer;
   protected byte[] flags = new byte[15];
   protected static int hasBag;
   protected int scrollOffset;
   protected int pendingSlot;
   protected boolean attackDone;
   protected int hasPartner;
   protected ObjectList floatingEffects = new ObjectList();
   private ObjectList dropQueue = new ObjectList();

   protected ObjectList textEffects = new ObjectList();
   protected byte[] skillLevels = new byte[12];
   private int[] animDelays = new int[12];
   private Anchor clickPoint;
   protected TileMap2 hpBarSprite;
   protected TileMap2 bossSprite;
   protected TileMap2 hudLevel;
   private int highlightIndex = -1;

   private static byte resultSlot;
   protected static String[] messageLabel;
   protected static int dialogDummy;
   protected static boolean hudLevelFlag;
   protected static String[][] attackList;
   protected static String[][] dialogList;
   private static byte maxDifficulty = 9;
   private ObjectList achievementList = new ObjectList();
   private ObjectList attackList2 = new ObjectList();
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
    * maxDifficulty is a non-final static set to 9 earlier in the class, so this is 8, fixed when
    * the class initializes; later changes to maxDifficulty do not update it.
    */
   protected static final int menuCols = maxDifficulty - 1;
   protected ObjectList buffList = new ObjectList();
   protected int comboCount;
   protected int eventDelay = 29;
   protected ObjectList buffList2 = new ObjectList();
   protected int popupCount;
   protected byte[] auraLevels = new byte[6];
   /**
    * Sized from auraLevels, so both arrays start with length 6; keyViews is sized the same way
    * from actionLocks, giving 4.
    */
   private Anchor[] auraEffects = new Anchor[auraLevels.length];
   protected int activeAura = -1;
   private TileMap2 bingdongAura;
   private TileMap2 fangyuAura;
   private TileMap2 exitButton;
   private TileMap2 helpButton;
   private TileMap2 chatMenu;
   private TileMap2 backButton;
   protected byte[] dirKeys = new byte[4];
   private byte[] actionLocks = new byte[4];
   private Anchor[] keyViews = new Anchor[actionLocks.length];
   private byte activeSlot = -1;
   private int hpRecoverTicks;
   protected int actionCooldown;
   private int cameraY;
   private int bounceCount;

   private boolean attacking;
   private TileMap2 iceAura;

   private TileMap2 fireAura;
   private TileMap2 inventoryMenu;
   private TileMap2 menuButton;
   private boolean busy;
   private Anchor dialogPanel;
   protected int actionArg;
   private int dialogTimer2;
   private int dialogCode = -1;
   private int delayTicks;
   /**
    * Each of these constants is the result of one GameUtils.framesToMillis call with a distinct
    * argument, made once when the class initializes; resultCode and recordId below are set the
    * same way but are not final.
    */
   protected static final int MSG_DURATION = GameUtils.framesToMillis(1);
   protected static final int RECOVER_DELAY = GameUtils.framesToMillis(2);
   protected static final int BANNER_TIME = GameUtils.framesToMillis(3);
   protected static final int STATE_PAUSE = GameUtils.framesToMillis(4);
   protected static final int STATE_OVER = GameUtils.framesToMillis(5);
   protected static final int STAMINA_MAX = GameUtils.framesToMillis(8);
   protected static final int STATE_HELP = GameUtils.framesToMillis(10);
   private static int resultCode = GameUtils.framesToMillis(12);
   private static int recordId = GameUtils.framesToMillis(15);
   /**
    * Half of MSG_DURATION by an arithmetic shift, which rounds down for positive values: 71 would
    * give 35.
    */
   protected static final int MODE_HALF = MSG_DURATION >> 1;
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
    * Copies recordId's value at class initialization, which needs recordId declared above;
    * lastFlags copies RECOVER_DELAY the same way, and later writes to either source leave these
    * copies unchanged.
    */
   private static int lastResult = recordId;
   private static int lastFlags = RECOVER_DELAY;
   protected boolean dirty2;
   private String gameNo1 = "GAME_NO_1";
   private String gameNo2 = "GAME_NO_2";
   private String gameNoCurrent;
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
   private byte[] orderBuffer = new byte[16];
   /**
    * Starts at -1, which is not a valid index into the 16-byte orderBuffer.
    */
   private byte orderCount = -1;
   private Image loadingImage;

   private long lastSaveTime;
   private int phase;
   private int animStep2;
   private int frameTimer;
   private int logoSpeed;
   private int logoWidth;
   private int logoHeight;

   private Anchor leftActor;
   private Anchor birdSprite;
   private Image[] frameImages;
   private Image[] introImages;
   protected LyricView dialog2;
   private int currentPage;
   protected static AudioPlayer audioPlayer;

   private boolean busy2;
   private byte busyTimer;
   private boolean helpShown;
   private int actionState;
   private byte actionArg2;
   private int helpHeight;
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

   protected String messageLabel2;
   private int pageIndex;
   private int menuTopY;
   private int menuGap;
   private int menuStep;
   private int menuBottomY;
   private boolean isPanelVisible;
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
    * the other unchanged; both have the same length as bonusGranted.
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
   private int[] bonusGranted = new int[5];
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

}
