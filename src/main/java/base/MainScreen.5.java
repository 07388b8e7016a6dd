/*
 * Manages the game canvas's population of player, NPCs and enemies, and draws numeric and panel
 * overlays. spawnRole sends a role code to one of two builders. createMonster reads a level row,
 * shares sprite data between identical enemies, loads colour tables and per-type assets, and
 * applies the difficulty boost. createNpc finds an NPC's sprite through grouped path tables or
 * sets up the player. The static fields enemyId, colorSwapActive, colorTable and colorExtras are
 * shared scratch state: they are set before sprite or asset loads and cleared afterwards. findNpc
 * and findMonster also act as removers, and the digit helpers draw numbers from an Anchor sprite
 * sheet, offset by the camera where the mode calls for it.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Canvas implements Runnable {
   private boolean active;
   protected static boolean initialized = false;
   protected static Hero hero;
   protected Camera viewport;
   protected Combat battle;
   protected Font font = Font.getFont(32, 0, 8);
   protected EffectRenderer bag;
   private ItemRenderer effectRenderer;
   protected ObjectList monsters = new ObjectList();
   protected ObjectList enemies = new ObjectList();
   protected ObjectList drops = new ObjectList();
   protected ImageHolder background;
   private ImageHolder buttonRight;
   private ImageHolder panelC;
   protected ImageHolder cursorSprite;
   private ImageHolder panelD;
   protected ImageHolder attackImage;
   private Anchor cursor;
   protected ImageHolder bgImage;
   protected ImageHolder coinLabel;
   protected Image backgroundImage;
   private Image ballTipImage;
   private Image shadowImage;
   private Image bgImage2;
   private Image uiImage;
   private Image rectImage;
   private Image frameImage;
   private Image frameImage2;
   private Image skillCdImage;
   private Image ballRectImage;
   private Image background2;
   protected Image bannerImage;
   protected static StringBuffer textBuffer = new StringBuffer();
   protected int dashWidth;
   protected BattleLogic arena;
   protected MenuState config;
   protected LevelData effectGroup;
   protected SaveData dialog;
   /**
    * Field initializers run in order, so font is already set when its height sizes this panel.
    */
   protected TextPanel progressBar = new TextPanel(font.getHeight(), 0);
   private byte subState;
   /**
    * Set by updateViewport: 5 in stage mode and 11 otherwise.
    */
   private byte bounceTarget;
   private long startTime = 0L;
   private int pendingAnim;
   protected static int currentState = -1;
   /**
    * Doubles as a cache key for createNpc: it holds the number of the path table currently in
    * levelNames, and Integer.MIN_VALUE means none is loaded yet.
    */
   protected int bestScore = Integer.MIN_VALUE;
   /**
    * Flat table of three cells per row: role code, then a second cell, then the sprite name that
    * createNpc reads.
    */
   protected String[] levelNames;
   protected static int counter;
   protected static int tickCount;
   protected static int phase;
   protected static int level;
   protected static int score;
   protected static int total;
   protected int frameStep = 1;
   protected int selectedIndex = -1;
   protected int selectedIndex2 = -1;
   private Anchor effectRenderer2;
   /**
    * Each entry is a short array whose first element is an enemy id; findMonster drops every entry
    * with that id when the enemy is removed.
    */
   private ObjectList buffSlots = new ObjectList();
   protected int cursorIndex;
   protected int distance;
   protected int effectStep;
   protected int stageMode;
   protected byte difficulty;
   private int bannerY;
   private int bannerSpeed;
   private int bannerTimer;
   protected int hasPartner;
   protected ImageHolder hpBarSprite;
   protected ImageHolder bossSprite;
   protected ImageHolder hudLevel;
   private int hudTimer = -1;
   /**
    * colorSwaps receives one row for modes 0-2 of loadEnemyColors; colorTable and colorExtras
    * receive the full table for mode 3.
    */
   protected static String[] colorSwaps;
   /**
    * Scratch input for loadEnemyColors, where 0 means no colour change; createMonster sets it
    * before each load and resets it to 0 afterwards.
    */
   protected static int enemyId;
   protected static boolean colorSwapActive;
   protected static String[][] colorTable;
   protected static String[][] colorExtras;
   protected static final int respawnDelayMax;
   private int bar3Value;
   private int bar2Value;
   private int bar1Value;
   private byte difficultyBoost;

   // Picks the animation for a command; the player in stage mode and NPCs use different clips.
   protected final void dispatchCommand(int command, Hero hero1) {
      // -1 means no clip was chosen, and the play calls below skip it.
      this.pendingAnim = -1;
      // Only the player (id -1) records the last command in value.
      if (hero1.id == -1) {
         hero1.value = command;
      }

      if (hero1.id == -1 && this.stageMode != 0) {
         switch(command) {
         case 0:
            if (this.hasPartner != 0) {
               switch(hero1.kind) {
               case 2:
                  this.pendingAnim = 12;
                  break;
               case 3:
                  this.pendingAnim = 11;
                  break;
               default:
                  break;
               }
            } else {
               this.pendingAnim = 0;
            }

            // Command 0 for the stage-mode player also clears the static currentState.
            currentState = -1;
            break;
         case 1:
            this.updateCooldown();
            break;
         case 7:
            switch(hero1.kind) {
            case 2:
               this.pendingAnim = 12;
               break;
            case 3:
               this.pendingAnim = 11;
               break;
            default:
               break;
            }
            break;
         case 16:
            // Commands 16 and 17 play a one-shot clip and return, so the looping play below never
            // overrides it.
            hero1.sprite.playOnce(24);
            return;
         case 17:
            hero1.sprite.playOnce(23);
            return;
         default:
            break;
         }

         if (this.pendingAnim != -1) {
            hero1.sprite.play(this.pendingAnim);
         }

      } else {
         // NPCs other than id 8001 pick a clip from kind and facing. For example, kind 2 flipped
         // on command 1 gives clip 5, and kind 3 unflipped gives 4.
         if (hero1.id != -1 && hero1.id != 8001) {
            switch(command) {
            case 0:
               this.pendingAnim = 0;
               break;
            case 1:
               if (hero1.flipped) {
                  if (hero1.kind == 2) {
                     this.pendingAnim = 5;
                  } else {
                     this.pendingAnim = 6;
                  }
               } else if (hero1.kind == 2) {
                  this.pendingAnim = 3;
               } else {
                  this.pendingAnim = 4;
               }
               break;
            case 7:
               if (hero1.kind == 2) {
                  this.pendingAnim = 1;
               } else {
                  this.pendingAnim = 2;
               }
               break;
            default:
               break;
            }
         } else {
            // Covers the player outside stage mode and id 8001; the clip comes from the static
            // hero's stance, not from hero1.
            switch(command) {
            case 0:
               if (this.hasPartner != 0) {
                  this.pendingAnim = hero.stance;
               } else {
                  this.pendingAnim = 1;
               }
               break;
            case 1:
               this.updateCooldown();
               break;
            case 7:
               this.pendingAnim = hero.stance;
               break;
            default:
               break;
            }
         }

         if (this.pendingAnim != -1) {
            hero1.sprite.play(this.pendingAnim);
         }

      }
   }

   // Codes below 8000 are monsters, 6001 is the player, the rest are NPCs.
   protected final void spawnRole(int id, int roleCode, String name) {
      if (roleCode == 6001) {
         // The static hero must exist before createNpc runs, because its id -1 branch writes
         // hero.name and hero.flipped.
         hero = new Hero();
         this.createNpc(hero, id, roleCode, name);
      } else if (roleCode < 8000) {
         this.createMonster(id, roleCode);
      } else {
         this.createNpc(new Hero(), id, roleCode, name);
      }

      // Shared UI images are loaded only once, on the first spawn; shadowImage being null marks
      // that nothing has been loaded.
      if (this.shadowImage == null) {
         this.shadowImage = GraphicsUtil.loadImage("/aura/shadow");
         this.uiImage = GraphicsUtil.loadImage("/ui/ui5");
         this.rectImage = GraphicsUtil.loadImage("/ui/rect");
         this.ballRectImage = GraphicsUtil.loadImage("/ui/ball_rect");
         this.frameImage2 = GraphicsUtil.loadImage("/ui/skill_1");
         this.skillCdImage = GraphicsUtil.loadImage("/ui/skill_cd");
         this.frameImage = GraphicsUtil.loadImage("/ui/lv");
         this.backgroundImage = GraphicsUtil.loadImage("/ui/propTip");
         this.ballTipImage = GraphicsUtil.loadImage("/ui/ballTip");
         this.attackImage = GraphicsUtil.openDataFile("/face/hitnumber");
         this.cursor = new Anchor(this.attackImage);
      }

   }

   protected final Enemy createMonster(int id, int stageId) {
      // An id that already exists in either list returns null and creates nothing, so spawning
      // twice is harmless.
      for(int i = 0; i < this.enemies.count(); ++i) {
         if (id == ((Enemy)this.enemies.getItem(i)).id) {
            System.out.println("已经有指定的怪物，不用创建");
            return null;
         }
      }

      for(int i = 0; i < this.monsters.count(); ++i) {
         if (id == ((Hero)this.monsters.getItem(i)).id) {
            System.out.println("已经有指定的NPC，不用创建");
            return null;
         }
      }

      Enemy monster;
      (monster = new Enemy()).id = id;
      monster.variant = stageId;
      String[] row;
      // If the level row is missing, null is returned before the monster is added to any list.
      if ((row = this.loadLevelRow(stageId)) == null) {
         return null;
      } else {
         String spriteName = row[2];
         String assetName = row[3];
         // Column 4 selects the colour file for loadEnemyColors(3); a value of 0 makes that call
         // do nothing.
         enemyId = Integer.parseInt(row[4]);
         monster.kind = enemyId;
         loadEnemyColors(3);

         // Reuse the sprite data of an enemy with the same type and colour.
         int index;
         // Copies another enemy's holder when both stage id and kind match, so the sprite data is
         // not read again.
         for(index = 0; index < this.enemies.count(); ++index) {
            Enemy other = (Enemy)this.enemies.getItem(index);
            if (stageId == other.variant && enemyId == other.kind) {
               monster.sprite = new Anchor(other.sprite.getHolder());
               break;
            }
         }

         // The loop running to the end means no match was found, so the sprite is read from the
         // enemy folder.
         if (index == this.enemies.count()) {
            monster.sprite = GraphicsUtil.openReader("/enemy/" + spriteName);
         }

         // Colour state is cleared once the sprite is loaded, so later loads are not recoloured by
         // mistake.
         enemyId = 0;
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
            monster.variant = 7021;
            break;
         case 7127:
            monster.variant = 7050;
            break;
         case 7128:
            monster.variant = 7066;
            break;
         case 7129:
            monster.variant = 7098;
            break;
         default:
            break;
         }

         monster.type = (byte)monster.stats[7];
         monster.shortName = row[0];
         // Two-character names get two spaces after the first character; for example "AB" becomes
         // "A  B".
         if (monster.shortName != null && monster.shortName.length() == 2) {
            textBuffer.setLength(0);
            textBuffer.append(monster.shortName);
            textBuffer.insert(1, "  ");
            monster.shortName = textBuffer.toString();
         }

         // The label joins the level from stats[1] with the raw name, for example "LV5  " followed
         // by row[0].
         monster.label = "LV" + monster.stats[1] + "  " + row[0];
         switch(monster.type) {
         case 0:
            monster.width = 100;
            monster.height = 100;
            break;
         case 6:
         case 7:
            monster.width = 480;
            monster.height = 640;
            break;
         default:
            break;
         }

         // The battle state is set before the monster joins the list and enemyPath runs on it.
         this.battle.setState(monster, 0);
         this.enemies.add(monster);
         this.enemyPath(monster);
         ++this.frameStep;
         monster.maxHp = Integer.parseInt(row[6]);
         monster.hp = monster.maxHp;
         // stats[28] counts lives, so frames holds the extra ones; hasMultipleLives tests the same
         // stat.
         monster.frames = (byte)(monster.stats[28] - 1);
         monster.attackPower = monster.stats[12];
         monster.maxAttack = monster.attackPower;
         // The colour id from column 5 is put in place for the loadEnemyColors(1) calls in the
         // type switch.
         enemyId = colorId;
         // Per-type assets go into shared fields and load only while those fields are null, so
         // only the first enemy of a type pays the cost. Type 1 skips the bullet load for variant
         // 7098.
         switch(monster.type) {
         case 1:
            if (monster.variant != 7098 && this.bgImage == null) {
               this.bgImage = GraphicsUtil.openDataFile("/bullet/" + assetName);
            }
            break;
         case 2:
            monster.mapWidth = Camera.mapPixelWidth;
            monster.mapHeight = Camera.mapPixelHeight;
            break;
         case 3:
            Enemy.fallbackWidth = 200;
            Enemy.fallbackHeight = 200;
            if (this.coinLabel == null) {
               this.coinLabel = GraphicsUtil.openDataFile("/enemy/" + assetName);
            }
            break;
         case 4:
            if (this.bossSprite == null) {
               loadEnemyColors(1);
               this.bossSprite = GraphicsUtil.openDataFile("/enemy/" + assetName);
            }
            break;
         case 7:
            if (this.hudLevel == null) {
               loadEnemyColors(1);
               this.hudLevel = GraphicsUtil.openDataFile("/bullet/" + assetName);
            }
            break;
         case 10:
            if (this.hpBarSprite == null) {
               loadEnemyColors(1);
               this.hpBarSprite = GraphicsUtil.openDataFile("/enemy/" + assetName);
            }
            break;
         case 12:
            if (this.coinLabel == null) {
               this.coinLabel = GraphicsUtil.openDataFile("/bullet/" + assetName);
            }
            break;
         default:
            break;
         }

         // Switches on the remapped variant. 7021 and 7116 reset battle data and set its
         // waypoints, and 7098 also zeroes the idle timer.
         switch(monster.variant) {
         case 7021:
            this.battle.reset();
            if (this.coinLabel == null) {
               this.coinLabel = GraphicsUtil.openDataFile("/bullet/" + assetName);
            }

            if (this.battle.waypoints == null) {
               this.battle.waypoints = new int[][]{{112, 64}, {208, 64}, {48, 160}, {256, 176}};
            }
            break;
         case 7098:
            this.battle.reset();
            this.battle.idleTimer = 0;
            break;
         case 7116:
            if (this.coinLabel == null) {
               this.coinLabel = GraphicsUtil.openDataFile("/enemy/" + assetName);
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
         enemyId = 0;
         if (monster.stats[17] != -1) {
            loadAuraAnim((int)monster.stats[17], monster);
            this.bgImage2 = GraphicsUtil.loadImage("/aura/guanghuan7");
         }

         monster.spriteSize = (byte)(monster.sprite.getFrameCount(1) + 2);
         if (monster.type == 9 || monster.type == 2) {
            // Types 9 and 2 get a random delay up to respawnDelayMax, so that several of them do
            // not act in step.
            monster.respawnDelay = GraphicsUtil.randomRange(0, respawnDelayMax);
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

   private void createNpc(Hero npc, int id, int code, String name) {
      for(int i = 0; i < this.enemies.count(); ++i) {
         if (id == ((Enemy)this.enemies.getItem(i)).id) {
            System.out.println("已经有指定的怪物，不用创建");
            return;
         }
      }

      for(int i = 0; i < this.monsters.count(); ++i) {
         if (id == ((Hero)this.monsters.getItem(i)).id) {
            System.out.println("已经有指定的NPC，不用创建");
            return;
         }
      }

      String spriteName = null;
      npc.id = id;
      npc.code = code;
      if (id != -1) {
         String[] cells = new String[3];
         // Role codes are grouped in fives within their thousand. For example, 8012 gives 12 / 5 =
         // 2, which loads path_role_03.
         int group = code % 1000 / 5;
         // The path table is loaded per group of five role codes.
         if (this.bestScore != group + 1) {
            this.levelNames = GraphicsUtil.loadStringTable("/data/npc/path_role_0" + (group + 1) + ".txt");
            this.bestScore = group + 1;
         }

         int rowCount = this.levelNames.length / 3;
         int row = 0;
         String[] match;
         while(true) {
            if (row >= rowCount) {
               System.out.println("未找到指定NPC路径");
               match = null;
               break;
            }

            // The first cell of each row is compared as a string with the role code.
            if (this.levelNames[row * 3].equals(String.valueOf(code))) {
               // Only the matching row is copied into cells, so match holds exactly one row.
               System.arraycopy(this.levelNames, row * 3, cells, 0, cells.length);
               match = cells;
               break;
            }

            ++row;
         }

         String[] matchRow = match;
         int matchCount = match.length / 3;

         // A second pass over the one copied row; offset 0 matches and the third cell becomes the
         // sprite name.
         for(int i = 0; i < matchCount; ++i) {
            int offset = i * 3;
            if (matchRow[offset].equals(String.valueOf(code))) {
               spriteName = matchRow[offset + 2];
               break;
            }
         }

         npc.sprite = GraphicsUtil.openReader("/npc/" + spriteName);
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
            npc.sprite = GraphicsUtil.openReader("/role/zhaoyun");
            this.hudTimer = -1;
            this.updateSkillAssets();
            this.buttonRight = GraphicsUtil.openDataFile("/skill/xiaoguo_001");
            this.panelC = GraphicsUtil.openDataFile("/ui/propEf");
            this.effectRenderer2 = new Anchor(this.panelC);
         } else {
            npc.sprite = GraphicsUtil.openReader("/role/npc_zhaoyun");
            npc.sprite.play(1);
            this.bar3Value = 0;
            this.bar2Value = 0;
            this.bar1Value = 0;
            this.background2 = GraphicsUtil.loadImage("/ui/shop");
         }

         // This order is required: the camera is centred and an aura chosen before the name and
         // facing are set. The viewport is then sized from difficulty and the zones are reset.
         this.viewport.centerCameraOnPlayer();
         this.selectFirstAura();
         hero.name = "赵云";
         hero.flipped = Hero.defaultFlipped;
         this.updateViewport();
         resetZones();
      }

      // Every NPC that gets past the duplicate checks is added, the player included.
      this.monsters.add(npc);
   }

   /**
    * Higher difficulty shrinks the view half-size, and more so in stage mode. For example, stage
    * mode at difficulty 2 gives 40x40, and field mode at difficulty 2 gives 80x80. Other
    * difficulty values leave the viewport as it is but still set bounceTarget.
    */
   protected final void updateViewport() {
      if (this.stageMode > 0) {
         this.bounceTarget = 5;
         switch(this.difficulty) {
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
         this.bounceTarget = 11;
         switch(this.difficulty) {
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
      // enemyId 0 leaves every colour field unchanged.
      if (enemyId != 0) {
         String[][] table = null;
         switch(mode) {
         case 0:
            table = GraphicsUtil.loadStringMatrix("/color/color_weapon.txt");
            break;
         case 1:
            table = GraphicsUtil.loadStringMatrix("/color/color_enemy_bullet.txt");
            break;
         case 2:
            table = GraphicsUtil.loadStringMatrix("/color/color_hurt_enemy.txt");
            break;
         case 3:
            table = GraphicsUtil.loadStringMatrix("/color/enemy/" + enemyId + ".txt");
            break;
         default:
            break;
         }

         switch(mode) {
         case 0:
         case 1:
         case 2:
            // Row enemyId - 1 is copied, so enemyId 3 takes row 2, and the method returns without
            // setting colorSwapActive.
            colorSwaps = new String[table[0].length];
            if (0 < table.length) {
               System.arraycopy(table[enemyId - 1], 0, colorSwaps, 0, colorSwaps.length);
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

   protected static boolean hasMultipleLives(Enemy enemy) {
      return enemy.stats[28] > 1;
   }

   // With remove set, the matching NPC is taken out of the list and null is returned.
   protected final Hero findNpc(int id, boolean remove) {
      // id -1 always returns the player, even when remove is set, so the player is never removed
      // here.
      if (id == -1) {
         return hero;
      } else {
         for(int i = 0; i < this.monsters.count(); ++i) {
            Hero npc = (Hero)this.monsters.getItem(i);
            if (id == npc.id) {
               if (remove) {
                  this.monsters.removeAt(i);
                  return null;
               }

               return npc;
            }
         }

         return null;
      }
   }

   // With remove set, the matching enemy and its buff slots are taken out and null is returned.
   protected final Enemy findMonster(int id, boolean remove) {
      for(int i = 0; i < this.enemies.count(); ++i) {
         Enemy enemy = (Enemy)this.enemies.getItem(i);
         if (id == enemy.id) {
            if (remove) {
               // --j goes back one step after a removal, so the entry that shifts into place j is
               // still checked.
               for(int j = 0; j < this.buffSlots.count(); ++j) {
                  short[] slot = (short[])this.buffSlots.getItem(j);
                  if (slot[0] == id) {
                     this.buffSlots.removeAt(j);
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
   private void drawNumberValue(Graphics graphics, Anchor anchor, int x, int y, int value, int mode) {
      switch(mode) {
      case 0:
         textBuffer.setLength(0);
         textBuffer.append(value);
         x += (textBuffer.length() - 1) * 10;
         break;
      default:
         break;
      }

      anchor.value = value;
      drawDigits(graphics, anchor, x, y, 0);
   }

   private void drawNumberWithOffset(Graphics graphics, Anchor anchor, int x, int y, int mode) {
      // The offsets depend on the anchor's current sequence.
      int drawX = x + anchor.getValueMode1(anchor.getSeqId());
      int drawY = y + anchor.getValueMode2(anchor.getSeqId());
      // Sequences 13-15 right-align like drawNumberValue and count Integer.MIN_VALUE as three
      // digits wide; all other sequences shift by a fixed 10. Both cases raise the number by 30.
      if (anchor.getSeqId() >= 13 && anchor.getSeqId() <= 15) {
         textBuffer.setLength(0);
         textBuffer.append(anchor.value);
         int digits = textBuffer.length();
         if (anchor.value == Integer.MIN_VALUE) {
            digits = 3;
         }

         drawX += (digits - 1) * 10;
         drawY -= 30;
      } else {
         drawX += 10;
         drawY -= 30;
      }

      drawDigits(graphics, anchor, drawX, drawY, mode);
   }

   // Draws the digits right to left; Integer.MIN_VALUE draws frame 0 instead of a number.
   private static void drawDigits(Graphics graphics, Anchor anchor, int x, int y, int mode) {
      // Integer.MIN_VALUE draws frame 0 one slot to the left, in world coordinates, and draws no
      // digits.
      int remaining;
      if ((remaining = anchor.value) == Integer.MIN_VALUE) {
         anchor.drawAt(graphics, x - 10 - Camera.cameraX, y - Camera.cameraY, 0, 0);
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
            anchor.drawAt(graphics, x + digitIndex * -1 * 10, y, digit, 0);
            break;
         case 1:
            anchor.drawAt(graphics, x + digitIndex * -1 * 7 - Camera.cameraX, y - Camera.cameraY, digit + 30, 0);
            break;
         case 2:
            if (anchor.value < 0) {
               anchor.drawAt(graphics, x + digitIndex * -1 * 10 - Camera.cameraX, y - Camera.cameraY, digit, 0);
               break;
            }
            anchor.drawAt(graphics, x + digitIndex * -1 * 7 - Camera.cameraX, y - Camera.cameraY, digit + 20, 0);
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
      EffectRenderer.fillBevelRect(graphics, x + 2, y + 2, w - 4, h - 4, 1, 16053965);
      drawDialogBox(graphics, x, y, w, h);
   }
}
