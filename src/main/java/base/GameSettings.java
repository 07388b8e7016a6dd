package base;

/**
 * One monster in battle, as the canvas and ActorController run it; the counters and references
 * not set here start at 0, false or null.
 */
public final class GameSettings {
   protected int difficulty;
   protected int wanderHeight;
   protected int wanderWidth;
   protected int lives;
   protected int defaultWanderHeight;
   protected int defaultWanderWidth;
   protected int combo;
   protected int delayTicks;
   protected boolean paused;
   protected int shotCount;
   protected byte direction;
   protected AnimPlayer faceAnim;
   protected byte rowSpacing;
   protected int armor;
   protected int animFacing;
   protected static short screenClipHeight;
   protected int level;
   protected int spawnCount;
   protected int maxMp;
   protected String title;
   protected short maxValue;
   protected int damage;
   protected int facing;
   protected int frameCount;
   protected int cooldown;
   protected int maxHp;
   protected short minValue;
   protected byte animFrame;
   protected int selectedId;
   protected int score;
   protected byte animSpeed;
   protected static short iconHeight;
   protected ObjectList items;
   protected int kills;
   protected ObjectList hitSparks;
   protected ObjectList hitNumbers;
   protected ObjectList missMarks;
   protected int posX;
   protected AnimPlayer player;
   protected AnimPlayer aura;
   protected AnimPlayer[] statusAnims;
   protected int posY;
   protected int goldCount;
   protected int energy;
   protected byte columnSpacing;
   protected int progress;
   protected int gemCount;
   protected String subtitle;
   protected int ammo;
   protected static byte[] keyBuffer;
   protected boolean isLoaded;
   protected int tickDelay;
   protected static short iconWidth;
   protected int coins;
   protected byte[] keyStates;
   protected int maxStamina;
   protected short[] stats;
   protected byte musicId;
   protected int monsterId;
   protected boolean muted;
   protected byte shownStatus;
   protected int maxShield;
   protected int speed;
   protected byte[] statusFlags;
   protected byte soundId;
   protected int range;
   protected byte state;
   protected int timer;
   protected static short screenClipWidth;

   /**
    * Fields of the monster record that the battle code reads and writes: the event id, the hit
    * points, the home point that the wander range (width by height) is centred on, the point it is
    * walking to, the AI type from stats[7], the colour kind, the ticks it stays unhittable, the
    * state to take once the current animation ends and the state held before a stun, the status
    * timers, the face bubble and its ticks, the boss bar colour and ticks, and the draw offset.
    */
   protected int id;
   protected int hp;
   protected int homeX;
   protected int homeY;
   protected int walkTargetX;
   protected int walkTargetY;
   protected byte type;
   protected int kind;
   protected int unhittableTicks;
   protected int pendingState = -1;
   protected int stateBeforeStun;
   protected int burnTimer;
   protected int tearTimer;
   protected int paralyzeTimer;
   protected boolean tearHitPending;
   protected AnimPlayer specialEffect;
   protected int specialTimer;
   protected int poise;
   protected int maxPoise;
   protected byte spriteSize;
   protected int respawnDelay;
   protected int animMode;
   protected int mapWidth;
   protected int mapHeight;
   protected int baseSpeed;
   protected int faceTimer;
   protected int emoteId;
   protected int barColor;
   protected int barTicks;
   protected int offsetX;
   protected int offsetY;

   public GameSettings() {
      this.keyStates = new byte[7];
      this.defaultWanderWidth = 150;
      this.defaultWanderHeight = 235;
      this.wanderWidth = this.defaultWanderWidth;
      this.wanderHeight = this.defaultWanderHeight;
      this.rowSpacing = 10;
      this.columnSpacing = 30;
      this.facing = 2;
      // animFacing starts at the facing, 2 (left).
      this.animFacing = this.facing;
      this.selectedId = -1;
      this.shotCount = 0;
      // Each of the three lists starts with a capacity value of 5.
      this.hitSparks = new ObjectList(5);
      this.hitNumbers = new ObjectList(5);
      this.missMarks = new ObjectList(5);
      this.stats = new short[29];
      this.maxHp = 200;
      this.maxMp = 200;
      this.maxStamina = 200;
      this.maxShield = 200;
      this.statusFlags = new byte[4];
      // There is one status animation per status flag, four in all, and each starts null.
      this.statusAnims = new AnimPlayer[this.statusFlags.length];
      // -1 means no status is shown, as with selectedId.
      this.shownStatus = -1;
   }

   static {
      screenClipWidth = 230;
      screenClipHeight = 230;
      iconWidth = 48;
      iconHeight = 48;
      keyBuffer = new byte[7];
   }
}
