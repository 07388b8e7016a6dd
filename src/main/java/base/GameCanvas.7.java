/*
 * Runs a MIDP game canvas that turns key codes into action bits, drives a looping MIDI player,
 * resolves hero attacks against the enemies list, levels the hero up from experience, and saves
 * progress to a RecordStore. On each battle step it picks hero and clickPoint animations from
 * hero.lives and dialogResult. For every enemy the battle controller reports as colliding, it
 * rolls on-hit item effects and damage and passes the result to battle.tryAttack. Most fields are
 * protected or static, so other classes read and change this state directly, and key state is
 * shared across instances.
 */
package base;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
  private boolean ready;
  protected static boolean initialized = false;
  protected static GameState hero;
  protected DialogBox arena;
  protected ActorController battle;
  protected Font font = Font.getFont(32, 0, 8);
  protected Bag bag;
  private BattleMode battleMode;
  protected ObjectList enemies = new ObjectList();
  protected ObjectList enemyPool = new ObjectList();
  private TileMap2 panelB;
  protected TileMap2 panelA;
  private TileMap2 panelC;
  private TileMap2 panelD;
  private TileMap2 buttonRight;
  protected TileMap2 attackImage;
  private AnimPlayer cursor;
  protected TileMap2 bgImage;
  private Image uiImage;
  private Image frameImage;
  private Image dialogRect;
  private Image backImage;
  protected Image background2;
  protected int state;
  private int savedState;
  protected boolean dirty;
  protected Camera viewport;
  protected ParticleEffect effectRenderer;
  protected EventController dialog;
  protected LyricView lyricView = new LyricView(font.getHeight(), 0);
  private RoleMidlet midlet;
  protected Graphics graphics;
  private boolean isLoading;
  private int animIndex;
  private int loadCount;
  private Action currentAction;
  private Action actorB;
  private AnimPlayer sprite;
  protected ObjectList animQueue = new ObjectList(5);
  /**
   * Used as a percentage in calcDamage for attack type 1, so the default 60 scales a raw 30 damage
   * down to 18.
   */
  protected int maxHealth = 60;
  /**
   * Used as a percentage in calcDamage for attack type 2, so the default 120 scales a raw 30
   * damage up to 36.
   */
  protected int magicAttackPct = 120;
  protected static int stageCounter;
  protected static int counter;
  protected int combo;
  protected int distance;
  protected boolean isGameOver;
  private Player bgmPlayer;
  /**
   * Track number of the loaded MIDI file; playMusic only reloads when the requested track differs
   * or no player exists.
   */
  private int currentTrack = 1;//当前播放
  /**
   * While positive, keyPressed records lastKey but leaves keyState unchanged.
   */
  private static int keyLock;
  /**
   * Action bits from mapKeyToAction; keyPressed replaces the whole value, so only the latest
   * pressed action is held.
   */
  private static int keyState;
  /**
   * Bit mask that keyReleased tests: released bits in it are cleared from keyState, others are
   * collected in keyIdle.
   */
  protected static int clipX;
  protected static int clipY;
  private int keyIdle;
  /**
   * When nonzero while state is 0, keyPressed and keyReleased swap opposite direction bits.
   */
  protected int cooldownTicks;
  private int lastKey;
  protected short[] stats;
  /**
   * calcDamage and calcSkillPower read entries 6 and 7 as a physical roll range, 8 and 9 as the
   * other range, and 16 as the hit base.
   */
  protected short[] maxStats = new short[23];
  protected int gold;
  /**
   * Holds accumulated experience: addExp adds to it and subtracts expNeeded on each level-up, and
   * saving writes it first.
   */
  protected int defendCount;
  protected int expNeeded;
  protected boolean autoAttack;
  protected byte difficulty;
  protected short[] enemyTypes;
  protected short[] armor;
  protected byte[] flags = new byte[15];
  protected boolean attackDone;
  protected byte[] skillLevels = new byte[12];
  private AnimPlayer clickPoint;
  protected int energy = 10;
  protected ObjectList bagItems = new ObjectList();
  protected static final int COUNT_INDEX;
  protected ObjectList buffList = new ObjectList();
  protected int popupCount;
  /**
   * Entry 1, when nonzero, adds a quarter to attack damage and 20 percent to skill power.
   */
  protected byte[] auraLevels = new byte[6];
  /**
   * Each nonzero entry enables one on-hit effect rolled in useUnitItems.
   */
  protected byte[] dirKeys = new byte[4];
  private boolean busy;
  protected int dialogResult;
  private int dialogTimer2;
  /**
   * Hero animation frame that last applied hits, or -1; it stops one frame from hitting the same
   * enemies again on later ticks.
   */
  private int dialogCode = -1;
  private int delayTicks;
  protected static final int MSG_DURATION;
  protected static final int RECOVER_DELAY;
  protected static final int BANNER_TIME;
  protected static final int STAMINA_MAX;
  private String storeName = "GAME_NO_1";
  private boolean hasQuest;
  /**
   * Record id written by saveGame.
   */
  protected int saveSlot = 1;
  private int actionState;
  private static boolean cheatDone;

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
     * Returns the arena selection to its first entry and zeroes popupCount.
     */
    protected final void resetTurn() {
        arena.selectedIndex = 0;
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
              // Playback starts only after resumeMusic has set isGameOver and never in state 27;
              // otherwise the track stays prefetched and silent.
              if (isGameOver && state != 27) {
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
      isGameOver = true;
      if (bgmPlayer == null) {
          playMusic(currentTrack);
      }
      if (bgmPlayer.getState() == Player.STARTED) {
          return;
      }
      try {
          bgmPlayer.start();
          isGameOver = true;
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  /**
   * Clearing the flag also keeps later playMusic calls from starting playback until resumeMusic is
   * called.
   */
  protected final void pauseMusic() {
      isGameOver = false;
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
  // 按键按下：记录键值；cooldownTicks 不为 0 且 state 为 0 时交换方向键
  protected final void keyPressed(int key) {
      // The raw code is stored even while input is locked.
      lastKey = key;
      if (keyLock > 0) {
          return;
      }
      keyState = mapKeyToAction(lastKey);
      if (cooldownTicks != 0 && state == 0) {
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
      // The swap below is chosen from the current keyState, not from the released key's own bit.
      int down = mapKeyToAction(key);
      if (cooldownTicks != 0 && state == 0) {
          switch (keyState) {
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
          }
      }
      // down ^ -1 is the bitwise complement, so only the released bit is cleared.
      if ((clipX & down) != 0) {
          keyState &= (down ^ -1);
      } else {
          keyIdle |= down;
      }
  }

  protected final void clearKeys() {
      // Resets all four key fields together, but only when clipX or clipY has bits set.
      if (clipY != 0 || clipX != 0) {
          keyIdle = keyState = clipX = clipY = 0;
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
      // Only while isLoading, it remembers the current state in savedState, switches to state 31
      // and frees the music player. States 27 and 31 are excluded so savedState is not overwritten
      // with 31.
      if (isLoading && state != 27 && state != 31) {
          savedState = state;
          state = 31;
          releaseMusic();
      }
  }

  protected final void showNotify() {
  }

  /**
   * A unitId of -1 targets the hero; otherwise an NPC is looked up first and a monster second. A
   * count of 1 plays the animation once, and clear moves the unit's start point to the viewport
   * cursor.
   */
  protected final void applyAnimation(int unitId, int animIndex, int direction, int count, boolean clear) 
  {
    if (unitId == -1) {
        if (count == 1) {
            hero.player.playOnce(animIndex);
        } else {
            hero.player.play(animIndex);
        }
        hero.player.reset();
        hero.player.setDirection(direction);
        if (clear) {
          hero.startX = viewport.cursorX;
          hero.startY = viewport.cursorY;
        }
    } else {
      GameState npc;
      if ((npc = findNpc(unitId, false)) != null) {
            if (count == 1) {
              npc.player.playOnce(animIndex);
            } else {
              npc.player.play(animIndex);
            }
          npc.player.reset();
          npc.player.setDirection(direction);
          if (clear) {
            npc.startX = viewport.cursorX;
            npc.startY = viewport.cursorY;
          }
      } else {
        GameSettings monster2;
        monster2 = findMonster(unitId, false);
        if (count == 1) {
            monster2.player.playOnce(animIndex);
        } else {
            monster2.player.play(animIndex);
        }
        // Animations 1, 3 and 11 set both monster widths to 2, and 2, 4 and 12 set them to 3;
        // other animations keep the current values.
        switch (animIndex) {
          case 1:
          case 3:
          case 11:
            monster2.borderWidth = 2;
            monster2.lineWidth = monster2.borderWidth;
            break;
          case 2:
          case 4:
          case 12:
            monster2.borderWidth = 3;
            monster2.lineWidth = monster2.borderWidth;
            break;
        }
        monster2.player.reset();
        monster2.player.setDirection(direction);
        if (clear) {
          monster2.width = viewport.cursorX;
          monster2.height = viewport.cursorY;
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
        defendCount += amount;
    }
    if (defendCount >= expNeeded) {
        // Needs a strict surplus, so experience exactly equal to expNeeded stays pending. With 200
        // experience at level 1 (expNeeded 85), one pass gives level 2 with 115 left, and the new
        // threshold of 140 ends the loop.
        while (defendCount > expNeeded) {
            stats[1] += 1;
            defendCount -= expNeeded;
            expNeeded = calcExpNeeded();
            // Each level adds 5 to stats[21] and 1 to stats[22] before restoreStats(1).
            stats[21] += 5;
            stats[22] += 1;
            if (!busy) {
                busy = true;
            }
            restoreStats(1);
        }
    } else if (amount < 0) {
        // A negative amount below the threshold forces one level-up and discards the stored
        // experience.
        defendCount = 0;
        stats[1] += 1;
        expNeeded = calcExpNeeded();
        stats[21] += 5;
        stats[22] += 1;
        busy = true;
        restoreStats(1);
    }
  }

     protected final void drawPortrait(Graphics graphics, int x, int y) {
         // State 24 draws the level with bag.drawNumber and no 4-pixel vertical offset; other
         // states use drawNumberValue with the cursor sprite.
         if (state != 24) {
             graphics.drawImage(frameImage, x, y + 4, 0);
             drawNumberValue(graphics, cursor, x + 18, y + 14, stats[1], 0);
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
    loadCount = -1;
     // Animations are chosen only for hero.lives 2 or 3 with dialogResult 0 to 2. For example,
     // lives 3 with dialogResult 1 plays hero animation 7 and clickPoint animation 4; any other
     // pair leaves both at -1 and plays nothing.
     switch (hero.lives) {
         case 2:
             switch (dialogResult) {
                 case 0:
                     animIndex = 6;
                     loadCount = 6;
                     break;
                 case 1:
                     animIndex = 8;
                     loadCount = 7;
                     break;
                 case 2:
                     animIndex = 10;
                     loadCount = 8;
                     break;
             }
             break;
         case 3:
             switch (dialogResult) {
                 case 0:
                     animIndex = 5;
                     loadCount = 3;
                     break;
                 case 1:
                     animIndex = 7;
                     loadCount = 4;
                     break;
                 case 2:
                     animIndex = 9;
                     loadCount = 5;
                     break;
             }
             break;
     }
    if (animIndex != -1) {
      hero.player.play(animIndex);
    }
    if (loadCount != -1) {
      clickPoint.play(loadCount);
    }
    boolean doHit = false;
    resetZones();
    for (int i = 0; i < enemies.count(); i++) {
      GameSettings monster = (GameSettings) enemies.getItem(i);
      if (battle.isCollidingWith(monster, 0)) {
        doHit = true;
        // Steps 0 and 1 set the recovery delay and call tryAttack with 0 and true. Step 2 passes
        // the monster's scores[15] and false instead.
        switch (dialogResult) {
          case 0: 
            delayTicks = RECOVER_DELAY;
            if (hero.player.getFrame() != dialogCode) {
              attackDone = false;
              useUnitItems(monster);
              battle.tryAttack(monster, calcDamage(0, monster), 0, hero.lives, MSG_DURATION, false, true);
            }
            break;
          case 1: 
            delayTicks = RECOVER_DELAY;
            if (hero.player.getFrame() != dialogCode) {
              attackDone = false;
              useUnitItems(monster);
              battle.tryAttack(monster, calcDamage(1, monster), 0, hero.lives, MSG_DURATION, false, true);
            }
            break;
          case 2: 
            if (hero.player.getFrame() != dialogCode)
            {
              attackDone = false;
              useUnitItems(monster);
              battle.tryAttack(monster, calcDamage(2, monster), monster.scores[15], hero.lives, MSG_DURATION, false, false);
            }
            break;
        }
      }
    }
    if (doHit) {
      switch (dialogResult) {
        case 0: 
          if (hero.player.getFrame() != dialogCode) {
          }
          break;
        case 1: 
          if (hero.player.getFrame() != dialogCode) {
          }
          break;
        case 2: 
          // Only step 2 stops the viewport's movement, once per new hitting frame.
          if (hero.player.getFrame() != dialogCode) {
            viewport.setSpeed(0);
          }
          break;
      }
      // Recorded after the loop so every enemy hit in the same frame shares the guard.
      dialogCode = hero.player.getFrame();
    }
    // When the animation ends, dialogTimer2 decides the chain. A value of 0 ends at once, 1
    // advances to step 1 and then ends, and 2 jumps straight to step 2 from either earlier step
    // and then ends.
    if (hero.player.isFinished()) {
      dialogCode = -1;
      switch (dialogTimer2) {
        case 0: 
          resetMenu(true);
          break;
        case 1: 
          if (dialogResult != 1) {
            dialogResult = 1;
            delayTicks = 0;
          } else {
            resetMenu(true);
          }
          break;
        case 2: 
          if (dialogResult != 2) {
            dialogResult = 2;
            delayTicks = 0;
          } else {
            resetMenu(true);
          }
          break;
      }
    }
  }

  private void useUnitItems(GameSettings monster) {
      // Each enabled entry rolls randomRange(0, 100) against its threshold (30, 20, 30, 10).
      // Entries 0 and 3 go through applyItemEffect, and entries 1 and 2 go straight to
      // applyStatusEffect.
      for (byte i = 0; i < dirKeys.length; i++) {
          if (dirKeys[i] != 0) {
              switch (i) {
                  case 0:
                      if (GameUtils.randomRange(0, 100) <= 30) {
                          applyItemEffect(monster, i, BANNER_TIME);
                      }
                      break;
                  case 1:
                      if (GameUtils.randomRange(0, 100) <= 20) {
                          applyStatusEffect(monster, i);
                      }
                      break;
                  case 2:
                      if (GameUtils.randomRange(0, 100) <= 30) {
                          applyStatusEffect(monster, i);
                      }
                      break;
                  case 3:
                      if (GameUtils.randomRange(0, 100) <= 10) {
                          applyItemEffect(monster, i, BANNER_TIME);
                      }
                      break;
              }
          }
      }
  }
      /**
       * direction is the dirKeys index from useUnitItems, and unitId receives BANNER_TIME there.
       */
      private void applyItemEffect(GameSettings monster, byte direction, int unitId) {
      switch (direction) {
          case 0:
              // Index 0 sets spawnCount to STAMINA_MAX, halved by the shift for the ids
              // isSpecialMonsterId accepts.
              monster.spawnCount = STAMINA_MAX;
              if (isSpecialMonsterId(monster.keyCount)) {
                  monster.spawnCount >>= 1;
              }
              break;
          case 3:
              // Returning here also skips applyStatusEffect for summoners.
              if (battle.isSummoner(monster)) return;
              applyHealEffect(monster, unitId);
              break;
      }
      applyStatusEffect(monster, direction);
  }
  protected final void resetMenu(boolean clear)
  {
    // Passing true also dispatches command 0 for the hero before the three step fields are zeroed.
    if (clear) {
      dispatchCommand(0, hero);
    }
    dialogResult = 0;
    dialogTimer2 = 0;
    delayTicks = 0;
  }

  private int calcDamage(int attackType, GameSettings monster) {
    int damage;
    // The hit chance is the hero's maxStats[16] minus the monster's scores[11]. On a miss,
    // animation 11 is attached to the monster and -1 is returned instead of damage.
    if (GameUtils.randomRange(0, 100) > (maxStats[16] - monster.scores[11]))
    {
        AnimPlayer missSprite = GameUtils.wrapReader(attackImage);
        missSprite.play(11);
        monster.effectList.add(missSprite);
        return -1;
    }

    // The raw roll minus the monster's defence is scaled per type. For example, a roll of 40
    // against defence 10 gives 30; type 1 at 60 percent gives 18, and aura 1 adds 18>>2 = 4 for
    // 22.
    damage = GameUtils.randomRange(maxStats[6], maxStats[7]) - calcAttackValue(monster, true);
    if (attackType == 1) {
        damage = damage * maxHealth / 100;
    } else if (attackType == 2) {
        damage = damage *  magicAttackPct / 100;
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
     * The skill flag picks scores[4], otherwise scores[5]. Status 2 adds half again by shifting,
     * so 20 becomes 30 and 7 becomes 10.
     */
    private int calcAttackValue(GameSettings monster, boolean skill) {
        if (skill) {
            if (hasStatus(monster, 2)) {
                return monster.scores[4] + (monster.scores[4] >> 1);
            } else {
                return monster.scores[4];
            }
        } else {
            if (hasStatus(monster, 2)) {
                return monster.scores[5] + (monster.scores[5] >> 1);
            } else {
                return monster.scores[5];
            }
        }
    }
  protected static boolean hasStatus(GameSettings unit, int status)
  {
    // A unit counts as having a status when it is its main status in scores[17] or when its
    // keyStates slot is nonzero.
    if ((unit.scores[17] == status) || (unit.keyStates[status] != 0)) {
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
        rs = RecordStore.openRecordStore(storeName, true);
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
      dialog.panel.save(dos);
      dos.writeUTF(dialog.eventName);
      if (dialog.previousEventName == null) {
        dos.writeUTF("null");
      } else {
        dos.writeUTF(dialog.previousEventName);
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
      // The order is fixed: experience, gold, every stat, then buffs as id plus the count at
      // COUNT_INDEX, and bag items as id plus the 21 shorts at indexes 5 to 25.
      dos.writeInt(defendCount);
      dos.writeInt(gold);
      for (int i = 0; i < stats.length; i++) {
          dos.writeShort(stats[i]);
      }
      dos.writeShort(buffList.count());
      for (int i = 0; i < buffList.count(); i++) {
        short[] buff = (short[]) buffList.getItem(i);
        dos.writeShort(buff[0]);
        dos.writeShort(buff[COUNT_INDEX]);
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
      // enemyTypes and armor keep only their first entry or 0 when absent.
      for (int i = 0; i < skillLevels.length; i++) {
          dos.writeShort(skillLevels[i]);
      }
      dos.writeInt(animQueue.count());
      for (int i = 0; i < animQueue.count(); i++) {
        int[] animData = (int[]) animQueue.getItem(i);
        dos.writeInt(animData[0]);
        dos.writeInt(animData[1]);
        dos.writeInt(animData[2]);
      }
      if (enemyTypes == null) {
        dos.writeShort(0);
      } else {
        dos.writeShort(enemyTypes[0]);
      }
      if (armor == null) {
        dos.writeShort(0);
      } else {
        dos.writeShort(armor[0]);
      }
      dos.writeInt(energy);
      dos.writeBoolean(autoAttack);
      dos.writeByte(difficulty);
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


}
