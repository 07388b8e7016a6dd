/*
 * Handles session teardown, per-frame monster and enemy updates, and the generation and storage of
 * items for the game canvas. resetState releases menus, actions, images, lists and bag contents,
 * then clears hero, so that a new session starts empty. updateEnemies moves monsters through
 * timer-driven states and can start a dialog. updateProjectiles finishes enemies whose final
 * animation is ending: it rolls drops, records kill counts and removes them. Items are short
 * arrays with fixed slot meanings. createItem, createItemSimple and useItem fill those slots
 * through resetItemSlots, applyModifier, rollSkillKind, rollEffectType and calcDamage, and they
 * either stack props in buffList or add equipment to bagItems.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   protected static boolean initialized = false;
   /**
    * Static, and null until a session starts; resetState only calls resetBattle and resetMenu
    * while it is non-null, and clears it afterwards.
    */
   protected static GameState hero;
   protected Camera viewport;
   protected ActorController battle;
   protected Font font = Font.getFont(32, 0, 8);
   protected Bag bag;
   protected ObjectList monsters = new ObjectList();
   protected ObjectList enemies = new ObjectList();
   protected ObjectList effects = new ObjectList();
   protected ObjectList drops = new ObjectList();
   protected ObjectList buffs = new ObjectList();
   private TileMap2 panelA;
   protected TileMap2 background;
   private TileMap2 buttonRight;
   private TileMap2 panelC;
   protected TileMap2 cursorSprite;
   private TileMap2 cancelButton;
   private TileMap2 panelD;
   protected TileMap2 attackImage;
   private AnimPlayer cursor;
   protected TileMap2 bgImage;
   protected TileMap2 coinLabel;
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
   private Image ballRectImage;
   private Image background2;
   protected Image bannerImage;
   /**
    * Set to 23 by updateEnemies when a monster dialog with a grid starts; a value of 19 stops that
    * dialog from starting.
    */
   protected int state;
   protected int cameraX;
   protected static StringBuffer textBuffer = new StringBuffer();
   protected DialogBox arena;
   protected BattleMode config;
   protected EventController dialog;
   private byte bounceTarget;
   /**
    * Integer.MAX_VALUE means no target; updateEnemies compares it with each monster's score to
    * decide whether to open that monster's dialog.
    */
   protected int targetId = Integer.MAX_VALUE;
   protected static long frameDelay = 70L;
   private int animIndex;
   private int lastSlot;
   private Action currentAction;
   private Action actorB;
   private AnimPlayer cursorSprite2;
   protected int cooldown;
   protected ObjectList actionQueue = new ObjectList();
   protected int energy2;
   /**
    * Thresholds in descending order; rollRarity and rollTier scan from the last entry back and
    * return the highest index whose threshold is at least the roll.
    */
   private static short[] dropRates = new short[]{10000, 400, 114, 13, 1};
   private String[] labels = new String[190];
   protected static int pageIndex2;
   protected static int pageWidth;
   protected static int screenWidth;
   protected static int cameraY3;
   protected static int hitTop;
   protected int selectedIndex = -1;
   private static short[] hpItemIds = new short[]{1000, 1006, 1005, 1002, 1001};
   private AnimPlayer effectRenderer2;
   private ObjectList buffSlots = new ObjectList();
   protected int distance;
   protected static int clipY;
   protected short[] stats;
   /**
    * Entry 20 shrinks the rarity roll range by 2% per point in rollRarity, which makes higher
    * tiers more likely.
    */
   protected short[] maxStats = new short[23];
   protected ObjectList floatingEffects = new ObjectList();
   private AnimPlayer clickPoint;
   protected static int currentSkill;
   private ObjectList achievementList = new ObjectList();
   private ObjectList attackList = new ObjectList();
   protected int effectiveEnergy;
   protected ObjectList bagItems = new ObjectList();
   /**
    * Slot of a prop item array that holds its stack count; applyItemEffect fills stacks up to 99
    * before it starts a new one.
    */
   protected static final int DURABILITY_INDEX;
   protected ObjectList buffList = new ObjectList();
   protected int comboCount;
   protected ObjectList buffList2 = new ObjectList();
   private AnimPlayer[] auraEffects = new AnimPlayer[auraLevels.length];
   protected int activeAura = -1;
   private TileMap2 bingdongAura;
   private TileMap2 fangyuAura;
   private TileMap2 exitButton;
   private TileMap2 helpButton;
   private TileMap2 chatMenu;
   private TileMap2 backButton;
   /**
    * One lock byte per action slot; keyViews is sized from this array so each lock has a matching
    * view.
    */
   private byte[] actionLocks = new byte[4];
   private AnimPlayer[] keyViews = new AnimPlayer[this.actionLocks.length];
   /**
    * -1 means no slot is active; resetInput restores it.
    */
   private byte activeSlot = -1;
   private int hpRecoverTicks;
   protected int actionCooldown;
   private int cameraY;
   private int bounceCount;
   private TileMap2 iceAura;
   private TileMap2 fireAura;
   private TileMap2 inventoryMenu;
   private TileMap2 menuButton;
   /**
    * While true, closeMenu type 0 keeps panelA loaded; resetState clears it.
    */
   private boolean busy;
   private AnimPlayer dialogPanel;
   /**
    * Each step removes 8000 from the tier-0 chance in rollRarity.
    */
   protected byte difficulty2;
   /**
    * A value of 1 halves the rarity roll range, which shifts rolls toward higher tiers.
    */
   private byte difficultyBoost;

   /**
    * Order matters here: resetBattle and resetMenu are called only while hero is still set, and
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
      this.arena.speakerId = -1;
      this.arena.speakerId = Integer.MIN_VALUE;
      this.dialog.clearAll();
      this.buffList2.clear();
      this.clickPoint = null;
      // panelA is nulled without unload here, so the closeMenu loop below can only release
      // cancelButton and panelD.
      this.panelA = null;
      this.background = null;
      this.buttonRight = null;
      this.cursorSprite = null;
      this.panelC = null;
      this.effectRenderer2 = null;
      GameCanvas self = this;
      this.actionQueue.clear();

      // Asks every menu type from 0 to 7 to close; types with no case in closeMenu do nothing.
      for(int menu = 0; menu < 8; ++menu) {
         self.closeMenu(menu);
      }

      this.attackImage = null;
      this.cursor = null;
      this.bgImage = null;
      this.coinLabel = null;
      this.bingdongAura = null;
      this.fangyuAura = null;
      this.exitButton = null;
      this.helpButton = null;
      this.chatMenu = null;
      this.backButton = null;
      this.iceAura = null;
      this.fireAura = null;
      this.inventoryMenu = null;
      this.menuButton = null;
      this.backgroundImage = null;
      this.ballTipImage = null;
      this.bgImage2 = null;
      this.shadowImage = null;
      this.auraImage = null;
      this.uiImage = null;
      this.rectImage = null;
      this.frameImage = null;
      this.frameImage2 = null;
      this.skillCdImage = null;
      this.ballRectImage = null;
      this.monsters.clear();
      this.enemies.clear();
      this.effects.clear();
      this.drops.clear();
      this.buffs.clear();
      this.buffSlots.clear();
      this.achievementList.clear();
      this.attackList.clear();
      this.floatingEffects.clear();
      if (hero != null) {
         this.resetMenu(true);
      }

      this.activeAura = -1;
      GameUtils.clearObjects(this.auraEffects);
      this.resetInput();
      // Cleared only after resetMenu, because resetMenu is guarded by a non-null hero.
      hero = null;
      textBuffer.delete(0, textBuffer.length());
      // viewport is null before the first load, so the shared tile map images are released only
      // when a map exists.
      if (this.viewport != null) {
         this.viewport.resetState();
         Camera.tileMap.releaseImages();
      }

      TileMap2.clearCache();
      currentSkill = 0;
      this.busy = false;
      // The Bag object is kept and only its lists are emptied, so later code can use bag without
      // building it again.
      if (this.bag != null) {
         this.bag.equipList.clear();
         this.bag.bagView.clear();
         this.bag.potionList.clear();
         this.bag.materialList.clear();
         this.bag.armorList.clear();
         this.bag.equipList2.clear();
         this.bag.buffList.clear();
         this.bag.logPanel.clear();
         this.bag.chatList.clear();
         this.bag.buyList2.clear();
      }

      this.releaseMusic();
   }

   /**
    * Slots 0 and 1 are unset through setActionLock first; after that, all four lock bytes and key
    * views are zeroed directly.
    */
   private void resetInput() {
      this.activeSlot = -1;
      this.hpRecoverTicks = 0;
      this.actionCooldown = 0;
      this.cameraY = 0;
      this.bounceCount = 0;
      this.setActionLock((GameSettings)null, (byte)0);
      this.setActionLock((GameSettings)null, (byte)1);
      GameUtils.clearBytes(this.actionLocks);
      GameUtils.clearObjects(this.keyViews);
   }

   /**
    * index must be the position of action in actionQueue; both sprites are released before the
    * entry is dropped, so nothing in the queue still refers to them.
    */
   protected final void removeAction(Action action, int index) {
      action.sprite.release();
      if (action.secondarySprite != null) {
         action.secondarySprite.release();
      }

      this.actionQueue.removeAt(index);
   }

   /**
    * Type 0 closes only when neither currentAction nor actorB is set, and it returns right after
    * unloading panelA. Types 3 and 4 share panelD.
    */
   private void closeMenu(int type) {
      switch(type) {
      case 0:
         if (this.currentAction == null && this.actorB == null) {
            if (this.cancelButton != null) {
               this.cancelButton.unload();
               this.cancelButton = null;
               GameCanvas self = this;
               this.lastSlot = 0;
            }

            if (this.panelA != null && !this.busy) {
               this.panelA.unload();
               this.panelA = null;
               this.cursorSprite2 = null;
               this.dialogPanel = null;
               return;
            }
         }
         break;
      case 3:
      case 4:
         if (this.panelD != null) {
            this.panelD.unload();
            this.panelD = null;
         }
         break;
      default:
         break;
      }

   }

   /**
    * With keepActions false, currentAction and actorB are cleared first, so the closeMenu(0) calls
    * in the loop can unload panel 0. With true, a pending action keeps that panel open.
    */
   protected final void clearActionQueue(boolean keepActions) {
      if (!keepActions) {
         this.currentAction = null;
         this.actorB = null;
      }

      this.resetBattle();

      // Always removes entry 0, because each removal shifts the rest down; the loop ends when the
      // queue is empty.
      while(0 < this.actionQueue.count()) {
         Action action = (Action)this.actionQueue.getItem(0);
         this.closeMenu(action.type);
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
         this.bgImage2 = null;
         this.auraImage = null;
         this.skillCdImage = null;
         this.ballTipImage = null;
         Camera.tileMap.releaseImages();
         System.gc();
      } else {
         this.shadowImage = GameUtils.loadImage("/aura/shadow");
         this.uiImage = GameUtils.loadImage("/ui/ui5");
         this.rectImage = GameUtils.loadImage("/ui/rect");
         this.bgImage2 = GameUtils.loadImage("/aura/guanghuan7");
         this.skillCdImage = GameUtils.loadImage("/ui/skill_cd");
         this.ballTipImage = GameUtils.loadImage("/ui/ballTip");
         this.viewport.loadMapData();
      }
   }

   /**
    * Walks enemies and advances each one in battle. An enemy whose shotCount is 17 and whose
    * animation is near its end is finished: it is chased, a drop is rolled, the kill is tallied
    * and the enemy is removed.
    */
   private void updateProjectiles() {
      for(int i = 0; i < this.enemies.count(); ++i) {
         GameSettings actor = (GameSettings)this.enemies.getItem(i);
         this.battle.update(actor);
         if (actor.shotCount == 17 && actor.player.isNearEnd()) {
            if (actor.keyCount == 7077) {
               this.dialog.delayTicks = 0;
            }

            this.chaseTarget(actor);
            this.rollDrop(actor);
            this.dialog.panel.canUse(0, actor.keyCount, 1);
            boolean isNew = true;

            // count kills per id, adding a new entry the first time an id is seen
            for(int j = 0; j < this.dialog.frameList.count(); ++j) {
               int[] entry;
               if ((entry = (int[])this.dialog.frameList.getItem(j))[0] == actor.keyCount) {
                  ++entry[1];
                  isNew = false;
               }
            }

            if (isNew) {
               int[] entry;
               (entry = new int[2])[0] = actor.keyCount;
               entry[1] = 1;
               this.dialog.frameList.add(entry);
            }

            if (isSpecialMonsterId(actor.keyCount)) {
               frameDelay = 70L;
            }

            this.enemies.removeAt(i);
            // Steps back after removeAt, so the element that shifted into slot i is not skipped.
            --i;
         }
      }

   }

   /**
    * Only shotCount 0 or 5 can count as off-screen. The actor's frame box is moved by the camera
    * and tested against the 240 by 320 area at the origin; the method returns true only when they
    * do not overlap.
    */
   private static boolean isOffScreen(GameSettings actor) {
      if (actor.shotCount != 0 && actor.shotCount != 5) {
         return false;
      } else if (GameUtils.rectsOverlap(actor.width + actor.player.getValueMode1(actor.player.getSeqId()) - Camera.cameraX, actor.height + actor.player.getValueMode2(actor.player.getSeqId()) - Camera.cameraY, actor.player.getValueMode3(actor.player.getSeqId()), actor.player.getValueMode4(actor.player.getSeqId()), 0, 0, 240, 320)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Runs a small state machine per monster, keyed on ammo, with timer counting frames. Monsters
    * whose score is -1 are skipped. animIndex starts at -1 each time, so the animation changes
    * only when a case sets it.
    */
   private void updateEnemies() {
      for(int i = 0; i < this.monsters.count(); ++i) {
         GameState monster;
         if ((monster = (GameState)this.monsters.getItem(i)).score != -1) {
            this.animIndex = -1;
            switch(monster.ammo) {
            case 0:
               if (!monster.gameOver) {
                  this.animIndex = 0;
               }
               break;
            // Moving state: lives selects the direction, where 2 lowers startX by spacing and 3
            // raises it. The monster pauses in state 7 when its timer expires or it passes its
            // bound, and reaching the bound also flips its direction.
            case 1:
               --monster.timer;
               switch(monster.lives) {
               case 2:
                  if (monster.timer < 1) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.ammo = 7;
                  } else if (monster.startX < monster.curX) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.ammo = 7;
                     monster.lives = 3;
                  } else {
                     monster.startX -= monster.spacing;
                     this.animIndex = 3;
                  }
                  break;
               case 3:
                  if (monster.timer < 1) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.ammo = 7;
                  } else if (monster.startX > monster.curY) {
                     monster.timer = GameUtils.randomRange(10, 20);
                     monster.ammo = 7;
                     monster.lives = 2;
                  } else {
                     monster.startX += monster.spacing;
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
                  monster.ammo = 1;
                  monster.timer = GameUtils.randomRange(14, 18);
               }
               break;
            // Inside the page window widened by 5 on each side, the monster plays animation 0.
            // Outside it, the monster turns toward the hero: lives 3 with animation 2 when the
            // hero is to the right, otherwise lives 2 with animation 1.
            case 23:
               GameState target = monster;
               GameCanvas self = this;
               if (pageIndex2 - 5 < target.startX && target.startX < pageIndex2 + pageWidth + 5) {
                  self.animIndex = 0;
               } else if (GameUtils.isHeroRightOfRect(target)) {
                  target.lives = 3;
                  self.animIndex = 2;
               } else {
                  target.lives = 2;
                  self.animIndex = 1;
               }

               // Opens a dialog only for the targeted monster when clipY is 32 and state is not
               // 19. Without a grid the dialog simply becomes active; with a grid, one grid entry
               // is picked at random as the position.
               if (this.targetId == monster.score && clipY == 32 && this.state != 19) {
                  this.dialog.active = false;
                  this.dialog.selectedIndex = this.targetId;
                  if (monster.grid == null) {
                     this.arena.speakerId = Integer.MIN_VALUE;
                     this.dialog.active = true;
                  } else {
                     this.state = 23;
                     this.arena.dialogKey = this.dialog.textKey;
                     this.arena.setPosition(monster.grid[GameUtils.randomRange(0, monster.grid.length - 1)], this.dialog.textKey);
                  }

                  this.clearKeys();
               }
               break;
            default:
               break;
            }

            // Monsters with level 8031 never have their animation changed here.
            if (this.animIndex != -1 && monster.level != 8031) {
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

         if (item[13] != 0) {
            item[13] += (short)GameUtils.randomRange(-5, 5);
            if (item[13] < 1) {
               item[13] = 1;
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
    * The chance for tier comes from dropRates. Tier 0 is reduced by difficulty, maxStats[20] cuts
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

      short[] slots = item;
      switch(item[20]) {
      case 0:
         slots[5] = 0;
         slots[6] = 0;
         slots[7] = -1;
         slots[8] = -1;

         for(int i = 0; i < 5; ++i) {
            slots[i + 15] = 0;
         }
         break;
      case 1:
      case 2:
         slots[5] = 0;
         slots[6] = 0;
         slots[7] = -1;
         slots[8] = -1;

         for(int i = 0; i < 5; ++i) {
            slots[i + 15] = 0;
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
    * 11 percent. The bonus from calcDamage is then added to the stat slots tied to the chosen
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
         item[5] += calcDamage(item);
         break;
      case 11:
         item[5] += calcDamage(item);
         break;
      case 12:
         item[6] += calcDamage(item);
         break;
      case 13:
         item[6] += calcDamage(item);
         break;
      case 14:
         item[10] += calcDamage(item);
         item[12] += calcDamage(item);
         break;
      case 15:
         item[10] += calcDamage(item);
         item[12] += calcDamage(item);
         break;
      case 16:
         item[13] += calcDamage(item);
         item[14] += calcDamage(item);
         break;
      case 17:
         item[13] += calcDamage(item);
         item[14] += calcDamage(item);
         break;
      case 18:
         item[15] += calcDamage(item);
         item[16] += calcDamage(item);
         break;
      case 19:
         item[18] += calcDamage(item);
         break;
      case 20:
         item[19] += calcDamage(item);
         break;
      default:
         break;
      }

   }

   /**
    * The bonus grows with the item level in slot 22. With type 11 and level 10 it is 10*10+20,
    * which is 120; types 18 to 20 always give 2.
    */
   protected static int calcDamage(short[] item) {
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
   protected final boolean useItem(short id, int count, short[] item) {
      if (isPropId(id)) {
         this.applyItemEffect(id, count, item);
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
         this.applyItemEffect(id, count, item);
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
   private void applyItemEffect(short id, int count, short[] item) {
      this.dialog.panel.canUse(1, id, count);
      if (item[0] >= 1026 && item[0] <= 1033) {
         this.bag.addEntry(item[0] - 1026, count);
      }

      // fill existing stacks of the same id up to 99 first
      for(int i = 0; i < this.buffList.count(); ++i) {
         short[] stack;
         if ((stack = (short[])this.buffList.getItem(i))[0] == id) {
            while(stack[DURABILITY_INDEX] < 99 && count > 0) {
               ++stack[DURABILITY_INDEX];
               --count;
            }
         }
      }

      if (count > 0) {
         item[DURABILITY_INDEX] = (short)count;
         this.buffList.add(item);
         // Id 1017 only ever turns paused on, and mirrors the value into GameState.debugMode.
         if (id == 1017 && !hero.paused) {
            hero.paused = !hero.paused;
            GameState.debugMode = hero.paused;
         }
      }

      // Runs after every pickup for both potion kinds, so newly stacked potions can be used at
      // once.
      this.autoUsePotion(true);
      this.autoUsePotion(false);
   }
}
