package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen and tooltip text builders. The builders share MainScreen.textBuffer and clear it
 * first, so only one tip can be built at a time. descWidth and buttonState collect the box size as
 * lines are added.
 */
public final class Bag implements Runnable {
   protected byte mode;
   private byte phase;
   private byte defaultMode;
   private byte[] slotFlags = new byte[16];
   protected int actionState;
   protected Image backgroundImage;
   protected Image backgroundImage2;
   protected Image overlayImage;
   private Image frameImage;
   protected Image borderImage;
   protected Image chooseMouseImage;
   private Image iconImage;
   private Image arrowImage;
   private Image titleImage;
   private Image digitSheetB;
   protected Image moneyImage;
   private String[] taskLabels = new String[]{"收集", "杀敌", "探索", "任务类型：", "任务描述："};
   private int[] bonusValues = new int[4];
   private ScrollList inventoryPanel;
   private MainScreen game;
   protected int ellipsisWidth;
   private int contentHeight;
   private int boxWidth2;
   private int hoverIndex;
   protected LyricView cursor;
   private ObjectList itemBuffer = new ObjectList();
   private byte[] primaryAttrs = new byte[4];
   private byte[] secondaryAttrs = new byte[4];
   protected short attackPower;
   protected int panelX;
   protected int panelY;
   private int baseWidth;
   private int lineCount;
   private ObjectList attrList = new ObjectList();
   private byte dialogType;
   private int boxLeft;
   private int boxTop;
   private int boxWidth;
   private int boxHeight;
   private int itemKind;
   private short[] pendingData;
   private int cooldown;
   private static int cooldownReset = MainScreen.repeatDelay;
   private byte buttonState;
   private int descWidth;
   private int actionCounter;
   private int count;
   private int actionId;
   protected ObjectList bagView = new ObjectList();
   protected ObjectList equipList = new ObjectList();
   protected ObjectList potionList = new ObjectList();
   protected ObjectList materialList = new ObjectList();
   protected ObjectList armorList = new ObjectList();
   protected ObjectList equipList2 = new ObjectList();
   protected ObjectList buffList = new ObjectList();
   protected ObjectList logPanel = new ObjectList();
   protected ObjectList chatList = new ObjectList();
   protected ObjectList buyList2 = new ObjectList();

   private void buildItemTip() {
      int tipX = this.panelX;
      int tipY = this.panelY + 25;
      this.descWidth = 100;
      MainScreen.textBuffer.setLength(0);
      this.buttonState = 0;
      String[] task;
      // Task rows hold the quest id in [0], matched against QuestStep.id. [2] is a type from 0 to
      // 2 that indexes taskLabels, and [6] equal to "0" picks [4] over [5] as the description.
      int taskType = Integer.parseInt((task = (String[])this.inventoryPanel.labels.getItem(this.inventoryPanel.selectedIndex))[2]);
      this.appendTipLine(new StringBuffer().append(this.taskLabels[3]).append(this.taskLabels[taskType]).toString(), "</c=\"0\">", -32768, -32768);
      this.appendTipLine(this.taskLabels[4], "</c=\"ff0000\">", -32768, -32768);
      int textWidth;
      if (task[6].equals("0")) {
         this.appendTipLine(task[4], "</c=\"059E05\">", -32768, -32768);
         textWidth = this.game.font.stringWidth(task[4]);
         // Each full 135 pixels of description width adds one more line to the count. A 300-pixel
         // text adds 2 on top of the line appendTipLine counted.
         this.buttonState += textWidth / 135 - 1 + 1;
      } else {
         this.appendTipLine(task[5], "</c=\"059E05\">", -32768, -32768);
         textWidth = this.game.font.stringWidth(task[4]);
         this.buttonState += textWidth / 135 - 1;
      }

      if (taskType != 2) {
         ObjectList steps = this.game.dialog.bag.items;
         String line = null;

         for(int stepIndex = 0; stepIndex < steps.count(); ++stepIndex) {
            QuestStep step;
            if ((step = (QuestStep)steps.getItem(stepIndex)).id == Integer.parseInt(task[0])) {
               for(int entry = 0; entry < step.entries.length; ++entry) {
                  switch(taskType) {
                  case 0:
                     line = this.game.loadItemName((short)step.entries[entry][1]);
                     break;
                  case 1:
                     line = this.game.loadEnemyPath(step.entries[entry][1])[0];
                  }

                  int progress;
                  // Progress is capped at the target in entries[][2]. A count of 7 against a
                  // target of 5 shows as 5/5.
                  if (step.entries[entry][3] > step.entries[entry][2]) {
                     progress = step.entries[entry][2];
                  } else {
                     progress = step.entries[entry][3];
                  }

                  line = new StringBuffer().append(line).append("： ").append(progress).append("/").append(step.entries[entry][2]).toString();
                  this.appendTipLine(line, "</c=\"0\">", -32768, -32768);
               }
               break;
            }
         }

         ++this.buttonState;
         this.game.dialog.isGameOver();
      }

      ++this.buttonState;
      MainScreen.textBuffer.append("</c=\"0\"></c>");
      showTipBox((byte)6, MainScreen.textBuffer.toString(), null, tipX, tipY, 150, this.getTipHeight() + 40, 20, 1);
   }

   private void showAttributeTip(short[] item, int x, int y) {
      if (MainScreen.isPropId(item[0])) {
         this.itemKind = 0;
         if (item[0] != 1017 && item[0] != 1040) {
            // Java evaluates arguments left to right, so buildAttributeText fills descWidth and
            // buttonState before they are read for the box width and height. Reading them before
            // the text is built would size the box from the previous tip.
            showTipBox((byte)4, this.buildAttributeText(item), null, x, y, this.descWidth + 20, this.getTipHeight() + 40, 35, 1);
         } else {
            showTipBox((byte)4, this.buildAttributeText(item), null, x, y, this.descWidth + 40, this.getTipHeight() + 100, 35, 1);
         }
      } else {
         this.itemKind = item[20];
         showTipBox((byte)3, this.buildAttributeText(item), null, x, y, this.descWidth, this.getTipHeight(), 35, 4);
      }
   }

   private String buildAttributeText(short[] item) {
      this.descWidth = 100;
      MainScreen.textBuffer.setLength(0);
      // Starting the count at 3 leaves three extra lines of height in the tip.
      this.buttonState = 3;
      if (MainScreen.isPropId(item[0])) {
         this.itemKind = item[1];
         if (item[5] > 0) {
            this.appendTipLine("生命  +", "</c=\"0\">", item[5], -32768);
         } else if (item[5] < 0) {
            // A negative value is a percentage, so -20 shows as "+20%". A positive value is shown
            // as a flat amount.
            this.appendTipLine(new StringBuffer().append("生命  +").append(Math.abs(item[5])).append("%").toString(), "</c=\"0\">", -32768, -32768);
         }

         if (item[6] > 0) {
            this.appendTipLine("内力  +", "</c=\"0\">", item[6], -32768);
         } else if (item[6] < 0) {
            this.appendTipLine(new StringBuffer().append("内力  +").append(Math.abs(item[6])).append("%").toString(), "</c=\"0\">", -32768, -32768);
         }

         this.appendTipLine(this.loadItemDescription(item), "</c=\"0\">", -32768, -32768);
         MainScreen.textBuffer.append("</c=\"0\"></c>");
         return MainScreen.textBuffer.toString();
      } else {
         this.appendTipLine("需要等级  ", "</c=\"0\">", item[2], -32768);
         // Items with item[1] of 2 or 3 never show attack lines, and item[1] of 1 never shows
         // defence lines.
         if (item[9] != 0 && item[1] != 2 && item[1] != 3) {
            short value = item[10];
            if (item[24] == 14 || item[24] == 15) {
               // For item[24] 14 or 15 the calcDamage bonus is taken off the maximum, so the range
               // shows the base value and the bonus gets its own line further down. A maximum of
               // 50 with a bonus of 10 shows 40, and a result of 0 hides the line.
               value -= MainScreen.calcDamage(item);
            }

            if (value != 0) {
               this.appendTipLine("物理攻击  ", "</c=\"0\">", item[9], value);
            }
         }

         if (item[11] != 0 && item[1] != 2 && item[1] != 3) {
            short value = item[12];
            if (item[24] == 14 || item[24] == 15) {
               value -= MainScreen.calcDamage(item);
            }

            if (value != 0) {
               this.appendTipLine("魔法攻击  ", "</c=\"0\">", item[11], value);
            }
         }

         if (item[13] != 0 && item[1] != 1) {
            short value = item[13];
            // Same split for defence when item[24] is 16 or 17.
            if (item[24] == 16 || item[24] == 17) {
               value -= MainScreen.calcDamage(item);
            }

            if (value != 0) {
               this.appendTipLine("物理防御  ", "</c=\"0\">", value, -32768);
            }
         }

         if (item[14] != 0 && item[1] != 1) {
            short value = item[14];
            if (item[24] == 16 || item[24] == 17) {
               value -= MainScreen.calcDamage(item);
            }

            if (value != 0) {
               this.appendTipLine("魔法防御  ", "</c=\"0\">", value, -32768);
            }
         }

         // A non-zero item[21] ends the tip after the base lines, with no extra stats, auras or
         // set bonuses.
         if (item[21] != 0) {
            MainScreen.textBuffer.append("</c=\"0\"></c>");
            return MainScreen.textBuffer.toString();
         } else {
            if (item[15] != 0) {
               this.appendTipLine("闪躲几率  +", "</c=\"0000FF\">", item[15], -32768);
            }

            if (item[16] != 0) {
               this.appendTipLine("抵抗几率  +", "</c=\"0000FF\">", item[16], -32768);
            }

            if (item[17] != 0) {
               this.appendTipLine("运气  +", "</c=\"0000FF\">", item[17], -32768);
            }

            if (item[18] != 0) {
               this.appendTipLine("命中几率  +", "</c=\"0000FF\">", item[18], -32768);
            }

            if (item[19] != 0) {
               this.appendTipLine("暴击几率  +", "</c=\"0000FF\">", item[19], -32768);
            }

            if (item[5] != 0) {
               this.appendTipLine("生命  +", "</c=\"0000FF\">", item[5], -32768);
            }

            if (item[6] != 0) {
               this.appendTipLine("内力  +", "</c=\"0000FF\">", item[6], -32768);
            }

            String firstLabel = null;
            String secondLabel = null;
            switch(item[24]) {
            case 14:
            case 15:
               firstLabel = "最大物理伤害  +";
               secondLabel = "最大魔法伤害  +";
               break;
            case 16:
            case 17:
               firstLabel = "物理防御  +";
               secondLabel = "魔法防御  +";
            }

            if (firstLabel != null) {
               this.appendTipLine(firstLabel, "</c=\"0000FF\">", MainScreen.calcDamage(item), -32768);
            }

            if (secondLabel != null) {
               this.appendTipLine(secondLabel, "</c=\"0000FF\">", MainScreen.calcDamage(item), -32768);
            }

            int levelIndex = MainScreen.getLevelIndex(item[2]);

            byte[] attrs;
            if (item[25] == 1) {
               attrs = this.primaryAttrs;
            } else {
               attrs = this.secondaryAttrs;
            }

            short[] bonus = null;

            // attrs holds (level index, bonus id) pairs
            for(int pair = 0; pair < attrs.length >> 1; ++pair) {
               byte attrLevel = attrs[pair << 1];
               byte attrId = attrs[1 + (pair << 1)];
               // The first pair whose level index matches the item's required-level index wins.
               // With no match bonus stays null and no bonus lines appear.
               if (levelIndex == attrLevel) {
                  bonus = this.skillBonusFor(attrLevel, attrId);
                  break;
               }
            }

            // Bonus lines show only for item[20] == 3. bonus needs at least eight entries, the
            // last two acting as flags for the skill lines.
            if (bonus != null && item[20] == 3) {
               if (bonus[0] != 0) {
                  this.appendTipLine("物理攻击：+", "</c=\"00835D\">", bonus[0], -32768);
               }

               if (bonus[1] != 0) {
                  this.appendTipLine("魔法攻击：+", "</c=\"00835D\">", bonus[1], -32768);
               }

               if (bonus[2] != 0) {
                  this.appendTipLine("物理防御：+", "</c=\"00835D\">", bonus[2], -32768);
               }

               if (bonus[3] != 0) {
                  this.appendTipLine("魔法防御：+", "</c=\"00835D\">", bonus[3], -32768);
               }

               if (bonus[4] != 0) {
                  this.appendTipLine("生命：+", "</c=\"00835D\">", bonus[4], -32768);
               }

               if (bonus[5] != 0) {
                  this.appendTipLine("内力：+", "</c=\"00835D\">", bonus[5], -32768);
               }
            }

            if (item[7] != -1) {
               // -1 in item[7] or item[8] means no aura. Names for item[8] start at index 6 of
               // auraNames.
               this.appendTipLine(auraNames[item[7]], "</c=\"B79A11\">", -32768, -32768);
            }

            if (item[8] != -1) {
               this.appendTipLine(auraNames[6 + item[8]], "</c=\"B79A11\">", -32768, -32768);
            }

            if (bonus != null && item[20] == 3) {
               if (bonus[6] != 0) {
                  // The skill line always shows +1, whatever non-zero value bonus[6] or bonus[7]
                  // holds.
                  this.appendTipLine("物理系技能\t+", "</c=\"059E05\">", 1, -32768);
               }

               if (bonus[7] != 0) {
                  this.appendTipLine("法术系技能\t+", "</c=\"059E05\">", 1, -32768);
               }
            }

            MainScreen.textBuffer.append("</c=\"0\"></c>");
            return MainScreen.textBuffer.toString();
         }
      }
   }

   // -32768 marks a value that is left out of the line
   protected final void appendTipLine(String text, String color, int value, int maxValue) {
      // A null text adds nothing and is not counted. Every other call counts one line in
      // buttonState, which getTipHeight multiplies by game.boxWidth.
      if (text != null) {
         MainScreen.textBuffer.append(color);
         MainScreen.textBuffer.append(text);
         if (value != -32768) {
            MainScreen.textBuffer.append(value);
            int width;
            // The measured width already carries a 20-pixel pad and then gets another 20. Text
            // measuring 90 widens the box from 100 to 130. descWidth only grows until a builder
            // resets it to 100.
            if ((width = this.game.font.stringWidth(new StringBuffer().append(text).append(value).toString()) + 20) > this.descWidth) {
               this.descWidth = width + 20;
            }
         }

         if (maxValue != -32768) {
            MainScreen.textBuffer.append(" - ");
            MainScreen.textBuffer.append(maxValue);
            int width;
            if ((width = this.game.font.stringWidth(new StringBuffer().append(text).append(value).append(" - ").append(maxValue).toString()) + 20) > this.descWidth) {
               this.descWidth = width + 20;
            }
         }

         MainScreen.textBuffer.append("</c>");
         MainScreen.textBuffer.append("\\n");
         ++this.buttonState;
      }
   }

   private void appendSkillLine(int statIndex, String label, String description, int manaCost, int skillLevel, String color) {
      String text;
      if (statIndex != 5) {
         text = new StringBuffer().append(label).append(this.game.computeStat(statIndex, skillLevel)).toString();
      } else {
         // Stat 5 is counted in half-seconds, so 7 shows as "3.5秒". Stat 9 has no unit, and every
         // other stat gets "%".
         text = new StringBuffer().append(label).append(this.game.computeStat(statIndex, skillLevel) >> 1).toString();
         if (this.game.computeStat(statIndex, skillLevel) % 2 != 0) {
            text = new StringBuffer().append(text).append(".5").toString();
         }
      }

      switch(statIndex) {
      case 5:
         text = new StringBuffer().append(text).append("秒").toString();
         break;
      case 9:
         break;
      default:
         text = new StringBuffer().append(text).append("%").toString();
      }

      this.appendTipLine(text, color, -32768, -32768);
      int width;
      // The value-less appendTipLine above does not measure the text, so this is its only
      // widening. Unlike appendTipLine, no second pad is added.
      if ((width = this.game.font.stringWidth(text) + 20) > this.descWidth) {
         this.descWidth = width;
      }

      this.appendTipLine(description, color, -32768, -32768);
      // A manaCost of -1 marks a passive skill.
      if (manaCost != -1) {
         this.appendTipLine("消耗内力", color, manaCost, -32768);
      } else {
         this.appendTipLine("被动技能", color, -32768, -32768);
      }

   }

   private int getTipHeight() {
      return this.buttonState * this.game.boxWidth;
   }

   private String loadItemDescription(short[] item) {
      // Descriptions are grouped five ids per file. Id 1017 gives 17 / 5 = 3 and reads the file
      // ending in _04.txt.
      int fileIndex = item[0] % 1000 / 5;

      String[] table;
      if (MainScreen.isPropId(item[0])) {
         table = GraphicsUtil.loadStringTable(new StringBuffer().append("/data/prop_miao_shu/prop_miao_shu_0").append(fileIndex + 1).append(".txt").toString());
      } else {
         table = GraphicsUtil.loadStringTable(new StringBuffer().append("/data/equip_miao_shu/equip_miao_shu_0").append(fileIndex + 1).append(".txt").toString());
      }

      // the table holds (id, description) pairs
      for(int row = 0; row < table.length >> 1; ++row) {
         if (item[0] == Short.parseShort(table[row << 1])) {
            return table[(row << 1) + 1];
         }
      }

      // With no matching id the result is null, and appendTipLine then adds no line.
      return null;
   }

   protected final void openShopTab(int npcId, String shopId, int tab) {
      this.actionId = npcId;
      this.actionCounter = tab;
      // Each tab loads from the shop file only while its list is empty, so reopening keeps the
      // same stock. The paired list gets a copy of the freshly loaded stock.
      switch(tab) {
      case 0:
         if (this.equipList.count() == 0) {
            this.loadShopList(shopId, tab);
            copyItems(this.equipList, this.buffList);
         }
         break;
      case 1:
         if (this.materialList.count() == 0) {
            this.loadShopList(shopId, tab);
         }
         break;
      case 2:
         if (this.potionList.count() == 0) {
            this.loadShopList(shopId, tab);
            copyItems(this.potionList, this.logPanel);
         }
         break;
      case 3:
         if (this.bagView.count() == 0) {
            this.loadShopList(shopId, tab);
            // Sorting on field 4 happens before the copy, so both lists share the order.
            this.game.sortDescending(this.bagView, 4);
            copyItems(this.bagView, this.equipList2);
         }
         break;
      case 4:
         if (this.armorList.count() == 0) {
            this.loadShopList(shopId, tab);
            copyItems(this.armorList, this.buyList2);
         }
      }

      this.game.state = 25;
      // The previous mode is saved on every call and restored by closeShop. A second call before
      // closing would save 8 as the mode to restore.
      this.defaultMode = this.mode;
      this.mode = 8;
      this.inventoryPanel.layout(45, 91, 154, 160, 8, 18);
      this.inventoryPanel.setStyle(2);
      this.loadUiImages();
      this.cooldown = cooldownReset;
      this.game.clearKeys();
      // The potion tab refills stats 2 and 4 to maxStats 3 and 5 and repaints at once.
      if (tab == 2) {
         this.game.stats[2] = this.game.maxStats[3];
         this.game.stats[4] = this.game.maxStats[5];
         this.game.paintScreen();
      }
   }

   private void loadShopList(String shopId, int tab) {
      short[] ids = GraphicsUtil.loadShortTable("/data/shop/shop_0" + shopId + ".txt");

      for(int index = 0; index < ids.length; ++index) {
         // -1 entries in the shop file are skipped.
         if (ids[index] != -1) {
            switch(tab) {
            case 0:
               short[] item = this.game.createItemSimple(ids[index], (byte)4);
               this.equipList.add(item);
               break;
            case 1:
               item = this.game.createItemSimple(ids[index], (byte)0);
               this.materialList.add(item);
               // A placeholder name is added with each material, so chatList and materialList grow
               // in step.
               this.chatList.add("?????");
               item[20] = 6;
               break;
            case 2:
               item = this.game.createItemSimple(ids[index], (byte)4);
               this.potionList.add(item);
               break;
            case 3:
               short tier;
               // The rolled tier is capped at 2 for this tab.
               if ((tier = MainScreen.rollTier((byte)0)) > 2) {
                  tier = 2;
               }

               item = this.game.createItemSimple(ids[index], tier);
               this.bagView.add(item);
               break;
            case 4:
               item = this.game.createItemSimple(ids[index], (byte)0);
               this.armorList.add(item);
            }
         }
      }

   }

   private void loadUiImages() {
      this.iconImage = GraphicsUtil.loadImage("/ui/ui3");
      this.titleImage = GraphicsUtil.loadImage("/ui/ui6");
      this.digitSheetB = GraphicsUtil.loadImage("/ui/ui4");
      this.moneyImage = GraphicsUtil.loadImage("/ui/money");
      this.borderImage = GraphicsUtil.loadImage("/ui/chosse_frame");
      this.chooseMouseImage = GraphicsUtil.loadImage("/ui/chosse_mouse");
   }

   protected final boolean isClosed() {
      // State 30 skips painting and input for this frame. The shop reports closed only once state
      // is 0, which closeShop sets.
      if (this.game.state != 30) {
         this.paintShop(this.game.graphics);
      switch (actionState) {
         case 0:
            this.handleKey2(MainScreen.clipY);
         break;
         default:
            this.updateMenu();
         }
      }

      if (this.game.state == 0) {
         return true;
      } else {
         return false;
      }
   }

   private void handleKey2(int key) {
      // Any key press restarts the repeat cooldown.
      if (this.cooldown != cooldownReset && key != 0) {
         this.cooldown = cooldownReset;
      }
 // When handleAction(1) returns true the key is taken and the list does not move. Tab 1 never goes
 // through it.
 if (this.inventoryPanel.getSelectedItem() != null && this.actionCounter != 1 && this.handleAction(1)) {
         return;
      }

      switch(key) {
      case 32:
      case 262144:
         this.resetPage();
         if (this.inventoryPanel.getSelectedItem() != null) {
            switch(this.actionCounter) {
            case 0:
            case 3:
               this.addAction((byte)4);
               this.addAction((byte)5);
               if (this.inventoryPanel.getSelectedItem()[20] == 4) {
                  this.addAction((byte)6);
               }
               break;
            case 1:
               // Tab 1 buys at once. A price above the gold opens the purchase prompt instead, and
               // tryConsumeItem does no gold check of its own.
               if (this.game.getStat(this.inventoryPanel.getSelectedItem(), 3) > this.game.gold) {
                  this.game.openPurchase(2, (byte)1);
               } else {
                  this.tryConsumeItem(false);
               }
               break;
            case 2:
               this.addAction((byte)4);
               this.addAction((byte)5);
               break;
            case 4:
               this.addAction((byte)9);
               this.addAction((byte)7);
               break;
            case 5:
               this.addAction((byte)4);
               this.addAction((byte)5);
               break;
            default:
               break;
            }

            // The action menu opens only when attrList holds entries after the actions were added.
            if (this.attrList.count() > 0) {
               this.actionState = 24;
               this.baseWidth = this.game.font.stringWidth("属性");
               this.layoutPanel();
            }
         }
         break;
      case 524288:
         // Returning before processKeys keeps the closed list from taking the key.
         this.closeShop();
         return;
      }

      this.inventoryPanel.processKeys();
   }

   private void closeShop() {
      // Dropping the images lets them be collected while the shop is closed. loadUiImages reloads
      // them on the next openShopTab.
      this.game.state = 0;
      this.iconImage = null;
      this.titleImage = null;
      this.digitSheetB = null;
      this.moneyImage = null;
      this.borderImage = null;
      this.chooseMouseImage = null;
      this.pendingData = null;
      this.mode = this.defaultMode;
   }

   private void paintShop(Graphics graphics) {
      switch(this.actionState) {
      case 0:
         this.paintShopPanel(graphics);
         break;
      default:
         // State 29 keeps the shop panel visible beneath the popup.
         if (this.game.state == 29) {
            this.paintShopPanel(graphics);
         }

         GraphicsUtil.setFullClip(graphics);
         this.paintPopup(graphics);
      }

   }

   private void paintShopPanel(Graphics graphics) {
      GraphicsUtil.setClipWithColor(graphics, 5650005);
      graphics.fillRect(34, 58, 172, 204);
      fillBevelRect(graphics, 42, 64, 60, 40, 3, 7953779);
      fillBevelRect(graphics, 44, 66, 56, 36, 3, 16053965);
      if (this.actionCounter != 5) {
         this.game.findNpc(this.actionId, false).icon.paint(graphics, 57, 89, 0, 0);
         GraphicsUtil.setFullClip(graphics);
      } else {
         MainScreen.drawStyledText(graphics, "? ? ?", 0, 57, 65, 0, false);
      }

      this.paintCostRow(graphics, 147, 68);
      fillBevelRect(graphics, 36, 82, 171, 177, 3, 7953779);
      fillBevelRect(graphics, 39, 85, 165, 172, 3, 13148008);
      fillBevelRect(graphics, 41, 88, 161, 166, 3, 16053965);
      this.inventoryPanel.paint(graphics);
   }

   private boolean tryConsumeItem(boolean keepCopy) {
      // Without energy nothing is bought and prompt 5 opens. Otherwise the gold is taken before
      // the item is added.
      if (this.game.effectiveEnergy > 0) {
         short price = this.game.getStat(this.inventoryPanel.getSelectedItem(), 3);
         this.game.gold -= price;
         if (keepCopy) {
            short[] copy = new short[26];
            // The first 26 values of the selected item are copied, so the bag entry is separate
            // from the shop's array.
            System.arraycopy(this.inventoryPanel.getSelectedItem(), 0, copy, 0, copy.length);
            this.game.bagItems.add(copy);
         } else {
            int itemId = GraphicsUtil.randomRange(this.inventoryPanel.getSelectedItem()[0] - 3, this.inventoryPanel.getSelectedItem()[0]);
            short tier = MainScreen.rollTier((byte)6);
            // The new item stays in pendingData for the result dialog that actionState 23 shows.
            this.pendingData = this.game.createItemSimple((short)itemId, tier);
            this.game.bagItems.add(this.pendingData);
            this.itemKind = this.pendingData[1];
            this.actionState = 23;
            this.dialogType = 7;
            this.boxWidth = 130;
            this.boxHeight = 80;
            // Subtraction binds tighter than the shift, so this centres the box on a 240-wide
            // area: (240 - 130) >> 1 = 55, and the top is (240 - 80) >> 1 = 80.
            this.boxLeft = 240 - this.boxWidth >> 1;
            this.boxTop = 240 - this.boxHeight >> 1;
            this.boxWidth2 = this.boxWidth - 20;
            this.hoverIndex = this.boxWidth2 - 10;
            this.contentHeight = this.game.font.stringWidth(this.game.buildItemName(this.pendingData));
         }

         // Stats are recomputed on both paths after gold and bag change.
         this.game.recomputeStats();
         return true;
      } else {
         this.game.openPurchase(5, (byte)1);
         return false;
      }
   }

}
