package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the bag, equipment-action and shop screens. mode selects the screen and actionState the
 * overlay painted above it.
 */
public final class Bag implements Runnable
{
    protected byte mode;
    private byte phase;
    private byte defaultMode;
    private byte[] slotFlags = new byte[16];
    protected int actionState;
    protected Image backgroundImage;
    private Image titleImage;
    private Image frameImage;
    protected Image borderImage;
    protected Image chooseMouseImage;
    private Image bagFontImage;
    private Image digitSheetB;
    private int selectedIndex;
    private int columnIndex;
    private int offsetValue;
    /**
     * Indexed by itemKind in the quality dialogs.
     */
    private String[] qualityNames = {
        "\u666e \u901a", "\u4f18 \u826f", "\u7cbe \u826f", "\u4f20 \u5947", "\u795e \u5668"
    };
    /**
     * Only indices 2 and 3 are read by getBonusPreview. resetSelection clears all four.
     */
    private int[] bonusValues = new int[4];
    private ScrollList inventoryPanel;
    private MainScreen game;
    protected int ellipsisWidth;
    private int contentHeight;
    private int boxWidth2;
    protected LyricView cursor;
    private ObjectList weaponList = new ObjectList();
    private ObjectList armorList2 = new ObjectList();
    private ObjectList accessoryList = new ObjectList();
    private ObjectList defBar = new ObjectList();
    private ObjectList consumableView = new ObjectList();
    private ObjectList armorIcons = new ObjectList();
    private ObjectList accessoryIcons = new ObjectList();
    private ObjectList itemBuffer = new ObjectList();
    private ObjectList allItems = new ObjectList();
    private ObjectList allItemsView = new ObjectList();
    private ObjectList logList = new ObjectList();
    private short[] baseStats2 = new short[26];
    protected int panelX;
    protected int panelY;
    private int contentX;
    private int contentY;
    private int panelWidth;
    private int panelHeight;
    private int lineHeight;
    private int scrollStep = 2;
    private int baseWidth;
    private byte equipMode;
    private int lineCount;
    private ObjectList attrList = new ObjectList();
    private byte dialogType;
    private int boxLeft;
    private int boxTop;
    private int boxWidth;
    private int boxHeight;
    private int textX;
    private int textY;
    private int itemKind;
    private int anchorX;
    private int anchorY;
    private int anchorFlag;
    private short[] pendingData;
    private int actionCounter;
    private int buySellMode;
    private int count;
    protected ObjectList equipList = new ObjectList();
    protected ObjectList bagView = new ObjectList();
    protected ObjectList potionList = new ObjectList();
    protected ObjectList materialList = new ObjectList();
    protected ObjectList armorList = new ObjectList();
    protected ObjectList equipList2 = new ObjectList();
    protected ObjectList buffList = new ObjectList();
    protected ObjectList logPanel = new ObjectList();
    protected ObjectList chatList = new ObjectList();
    protected ObjectList buyList2 = new ObjectList();
    private ObjectList equipmentLines = new ObjectList(5);
    protected ObjectList historyList = new ObjectList(5);
    private ObjectList fightList = new ObjectList();
    private ObjectList fusionList = new ObjectList();
    private ObjectList buyList = new ObjectList();

    /**
     * Column 0 yields 4 whatever the row. Other columns map rows 0–3, and any unlisted row prints
     * a message and yields 0.
     */
    private byte getSkillIcon() {
        switch (this.columnIndex) {
        case 0:
            return (byte) 4;

        case 1:
            switch (this.selectedIndex) {
            case 0:
                return (byte) 0;

            case 1:
                return (byte) 1;

            case 2:
                return (byte) 2;

            case 3:
                return (byte) 3;

            default:
                System.out.println("未找到指定技能");
                return 0;
            }

        case 2:
            switch (this.selectedIndex) {
            case 0:
                return (byte) 8;

            case 1:
                return (byte) 9;

            case 2:
                return (byte) 10;

            case 3:
                return (byte) 5;

            default:
                System.out.println("未找到指定技能");
                return 0;
            }

        case 3:
            switch (this.selectedIndex) {
            case 0:
                return (byte) 11;
            // In column 3 only rows 0, 2 and 3 are mapped.
            case 2:
                return (byte) 6;

            case 3:
                return (byte) 7;

            default:
                System.out.println("未找到指定技能");
                return 0;
            }
        }

        System.out.println("未找到指定技能");

        return 0;
    }

    /**
     * Rows start at slot bases 0, 5, 8, 13 and 16. For example, row 2, column 1 gives 9, and row
     * 4, column 2 gives 18, which is queue entry 2.
     */
    private int getSlotIndex() {
        switch (this.selectedIndex) {
        case 0:
            return this.columnIndex;

        case 1:
            return 5 + this.columnIndex;

        case 2:
            return 8 + this.columnIndex;

        case 3:
            return 13 + this.columnIndex;

        default:
            return 16 + this.columnIndex;
        }
    }

    protected final void addEntry(int id, int amount) {
        // New entries are taken only while the queue holds fewer than 5 and the skill's level is
        // still 0. Once 5 entries exist, even an id already queued is left unchanged, because the
        // duplicate search below is never reached.
        if (this.game.animQueue.count() < 5 && this.game.skillLevels[id] == 0) {
            int[] entry;

            for (int index = 0; index < this.game.animQueue.count(); index++) {
                if ((entry = (int[])this.game.animQueue.getItem(index))[0] == id) {
                    // Amounts of a repeated id are summed unless either side is -1. A -1 amount
                    // stays -1 for good.
                    if (amount != -1 && entry[1] != -1) {
                        entry[1] += amount;
                    }

                    return;
                }
            }

            // Queue entry layout is {id, amount, 0}. Index 0 is what the skill dialog reads back
            // for slot indices of 16 and above.
            entry = new int[] {
                    id, amount, 0
                };

            this.game.animQueue.add(entry);
        }
    }

    protected final void adjustPrices(int type, int amount, boolean negative) {
        int sign = 1;

        if (negative) {
            sign = -1;
        }

        switch (type) {
        case 9:
            // For example, with amount 3 the stat and its maximum drop by 30, or rise by 30 when
            // negative is set. Other types change nothing.
            this.game.stats[7] -= sign * (10 * amount);
            this.game.maxStats[7] -= sign * (10 * amount);
            break;

        case 10:
            // Type 10 moves stat 3 by 20 per unit and stat 5 by 10 per unit.
            this.game.stats[3] -= sign * (20 * amount);
            this.game.maxStats[3] -= sign * (20 * amount);
            this.game.stats[5] -= sign * (10 * amount);
            this.game.maxStats[5] -= sign * (10 * amount);
            break;

        case 11:
            // These are the base values. Only when negative is set are they overwritten with the
            // level-based result, health taking half of it.
            this.game.maxHealth = 60;
            this.game.magicAttackPct = 120;

            if (negative) {
                this.game.maxHealth = this.game.computeStat(type, this.game.skillLevels[11]) >> 1;
                this.game.magicAttackPct = this.game.computeStat(type, this.game.skillLevels[11]);
            }

            break;
        }
    }

    /**
     * Ids 1 and 9 cost 15, ids 2, 6 and 10 cost 30, ids 3, 4, 5 and 7 cost 45, and every other id
     * falls through to 0.
     */
    private static int getUpgradeCost(int id) {
        switch (id) {
        case 1:
        case 9:
            return 15;

        default:
            break;

        case 2:
            return 30;

        case 3:
        case 4:
        case 5:
        case 7:
            return 45;

        case 6:
        case 10:
            return 30;
        }

        return 0;
    }

    /**
     * Builds the action menu for the selected item in attrList. The append order is the row order
     * on screen.
     */
    private void buildMenu() {
        resetPage();
        this.baseWidth = this.game.font.stringWidth("属性");

        if (this.inventoryPanel.getSelectedItem() != null) {
            short[] itemData;

            if (MainScreen.isPropId((itemData = this.inventoryPanel.getSelectedItem())[0])) {
                switch (itemData[1]) {
                case 5:
                case 6:
                case 7:
                    this.appendNumber((byte) 0);
                    this.appendNumber((byte) 10);
                    this.appendNumber((byte) 11);
                    // The hotkey label is the widest entry, so prop types 5–7 widen the menu.
                    this.baseWidth = this.game.font.stringWidth("快捷键 7 ");

                    break;

                case 10:
                    this.appendNumber((byte) 8);

                    break;
                }

                this.appendNumber((byte) 7);

                if (itemData[4] > 0) {
                    this.appendNumber((byte) 3);
                }
            } else {
                // Field 25 decides whether the item offers the actions 1/2 and 3. Field 21 chooses
                // between 2 and 1.
                if (itemData[25] == 0) {
                    if (itemData[21] != 0) {
                        this.appendNumber((byte) 2);
                    } else {
                        this.appendNumber((byte) 1);
                    }

                    this.appendNumber((byte) 5);
                } else {
                    this.appendNumber((byte) 5);
                }

                if (itemData[20] == 4) {
                    this.appendNumber((byte) 6);
                }

                if (itemData[25] == 0) {
                    this.appendNumber((byte) 3);
                }
            }

            // The overlay opens only if at least one action was appended.
            if (this.attrList.count() > 0) {
                this.actionState = 24;
                layoutPanel();
            }
        }
    }

    protected final void bindCurrentList() {
        switch (this.mode) {
        case 1:
            switch (this.selectedIndex) {
            case 0:
                this.inventoryPanel.items = this.weaponList;
                this.inventoryPanel.labels = this.consumableView;

                break;

            case 1:
                this.inventoryPanel.items = this.armorList2;
                this.inventoryPanel.labels = this.armorIcons;

                break;

            case 2:
                this.inventoryPanel.items = this.accessoryList;
                this.inventoryPanel.labels = this.accessoryIcons;

                break;

            case 3:
                this.inventoryPanel.items = this.defBar;
                this.inventoryPanel.labels = this.itemBuffer;

                break;
            }

            break;

        case 2:
            switch (this.selectedIndex) {
            case 0:
                this.inventoryPanel.items = this.game.buffList;
                this.inventoryPanel.labels = this.logList;

                break;

            case 1:
                this.inventoryPanel.items = this.allItems;
                this.inventoryPanel.labels = this.allItemsView;

                break;
            }

            break;

        case 4:
            // The history and buy screens use a single list as both items and labels.
            this.inventoryPanel.items = this.historyList;
            this.inventoryPanel.labels = this.historyList;

            break;

        case 8:
            // In the shop mode actionCounter, not selectedIndex, picks the tab. Each tab pairs an
            // item list with its label list.
            switch (this.actionCounter) {
            case 0:
                this.inventoryPanel.items = this.bagView;
                this.inventoryPanel.labels = this.buffList;

                break;

            case 1:
                this.inventoryPanel.items = this.materialList;
                this.inventoryPanel.labels = this.chatList;

                break;

            case 2:
                this.inventoryPanel.items = this.potionList;
                this.inventoryPanel.labels = this.logPanel;

                break;

            case 3:
                this.inventoryPanel.items = this.equipList;
                this.inventoryPanel.labels = this.equipList2;

                break;

            case 4:
                this.inventoryPanel.items = this.armorList;
                this.inventoryPanel.labels = this.buyList2;

                break;

            case 5:
                this.inventoryPanel.items = this.fightList;
                this.inventoryPanel.labels = this.fusionList;

                break;
            }

            break;

        case 9:

            this.inventoryPanel.items = this.buyList;
            this.inventoryPanel.labels = this.buyList;

            break;
        }

        // A mode or index with no case keeps the lists already bound, which resetMenu sets to
        // null.
        this.inventoryPanel.updateSelection();
    }

    private void drawDelta(Graphics graphics, short delta, int x, int y) {
        GraphicsUtil.setFullClip(graphics);

        // A delta of 0 draws nothing. Otherwise the sign icon is placed 10 pixels left of the
        // number, at x minus the width drawNumber returns.
        if (delta > 0) {
            paintSmallIcon(graphics, x - drawNumber(graphics, delta, x, y, 24, 1) - 10, y);

            return;
        }

        if (delta < 0) {
            int iconX = x - drawNumber(graphics, delta, x, y, 24, 1) - 10;

            GraphicsUtil.setFullClip(graphics);
            graphics.drawRegion(this.digitSheetB, 97, 0, 8, 8, 0, iconX, y, 0);
        }
    }

    protected final void updateGaugePercent() {
        // The divisor 20*heroLevel + 30 can never be 0 for an integer level. For example, with
        // level 1 and maxStats[10] = 20 this gives 100 - 2000/50 = 60, and the aura then gives 55.
        // Integer division truncates.
        this.game.energy2 = 100 - (this.game.maxStats[10] * 100 / (this.game.heroLevel * 20 + 30));

        if (this.game.auraLevels[2] != 0) {
            this.game.energy2 -= 5;
        }

        // Clamped so that large stats never produce a negative percentage.
        if (this.game.energy2 < 0) {
            this.game.energy2 = 0;
        }

        this.game.health = 100 - (this.game.maxStats[11] * 100 / (this.game.heroLevel * 20 + 30));

        if (this.game.auraLevels[2] != 0) {
            this.game.health -= 5;
        }

        if (this.game.health < 0) {
            this.game.health = 0;
        }
    }

    protected final boolean isEquippable(short[] item) {
        // Equippable means not a prop, and both field 20 and field 21 are nonzero.
        return !(MainScreen.isPropId(item[0]) || item[20] == 0) &&
                item[21] != 0;
    }

    private int getBonusPreview(int type) {
        switch (type) {
        case 2:
            // This is the gain in whole tens only. For example, a stat of 47 with a bonus of 5
            // gives 52/10 - 47/10 = 1.
            return (this.game.stats[14] + this.bonusValues[2]) / 10 - this.game.stats[14] / 10;

        case 3:
            return (this.game.stats[13] + this.bonusValues[3]) / 10 - this.game.stats[13] / 10;
        }

        // Types other than 2 and 3 never preview a bonus.
        return 0;
    }

    private void resetMenu() {
        this.selectedIndex = 0;
        this.columnIndex = 0;
        this.inventoryPanel.items = null;
        this.inventoryPanel.labels = null;

        // Modes above 5 cannot survive a reset; they fall back to 0.
        if (this.mode > 5) {
            this.mode = 0;
        }

        switch (this.mode) {
        case 1:
            layoutLabel();

            break;

        case 2:
            showHeader();

            this.inventoryPanel.hasSelection = false;

            if (this.selectedIndex == 0) {
                this.inventoryPanel.setStyle(2);
            } else {
                this.inventoryPanel.setStyle(1);
            }

            break;

        case 3:
            // This mode starts on column 1, not 0.
            this.columnIndex = 1;

            break;

        case 4:
            this.inventoryPanel.layout(44, 86, 154, 161, 8, 0);
            this.inventoryPanel.setStyle(3);

            if (this.phase == 0) {
                // In phase 0 the history list shows no highlighted row.
                this.inventoryPanel.hasSelection = false;
            } else {
                this.inventoryPanel.hasSelection = true;
            }

            break;

        case 5:

            buildMenuEntries();

            break;
        }

        layoutLabel();
    }

    private void showHeader() {
        this.inventoryPanel.layout(45, 106, 152, 125, this.game.energy, 18);
    }

    private void resetSelection() {
        this.offsetValue = 0;

        for (int index = 0; index < 4; index++) {
            this.bonusValues[index] = 0;
        }
    }

    protected final void paintPanel(Graphics graphics) {
        int index;
        int imageIndex;

        switch (this.actionState) {
        case 24: {
            Graphics gfx = graphics;
            Bag bag = this;

            GraphicsUtil.setFullClip(gfx);
            bag.drawBorderedBox(gfx, bag.panelX, bag.panelY, bag.panelWidth, bag.panelHeight, 13148008, 16053965, 15523511,
                    bag.lineCount);

            for (int y = 0; y < bag.attrList.count(); y++) {
                // attrList holds numeric strings that index actionLabels. A non-numeric entry
                // throws NumberFormatException.
                int labelIndex = Integer.parseInt((String) bag.attrList.getItem(y));

                GraphicsUtil.drawOutlinedString(gfx, bag.actionLabels[labelIndex], bag.contentX, bag.contentY + y * bag.lineHeight,
                        false, 255, 16777215, 0);

                // equipMode is the highlighted row. The frame sits 2 pixels left and is 2 pixels
                // taller than the row.
                if (y == bag.equipMode) {
                    bag.drawFrame(gfx, bag.panelX - 2, bag.panelY + y * bag.lineHeight, bag.panelWidth + 1, bag.lineHeight + 2);
                }
            }

            return;
        }

        case 25: {
            Graphics gfx = graphics;
            Bag bag = this;
            int contentX;
            int centerX;
            int rowY;

            GraphicsUtil.setFullClip(gfx);
            bag.drawBorderedBox(gfx, bag.panelX, bag.panelY, bag.panelWidth, bag.panelHeight, 13148008, 16053965, 15523511,
                    bag.lineCount);

            short[] itemData;

            itemData = bag.inventoryPanel.getSelectedItem();
            contentX = bag.contentX + 2;
            centerX = bag.contentX + bag.panelWidth - 10;
            rowY = bag.contentY;

            String actionText;

            int unitPrice;

            if (bag.buySellMode == 0) {
                actionText = "购买";
                unitPrice = bag.game.getStat(itemData, 3);
            } else {
                actionText = "出售";
                unitPrice = bag.game.getStat(itemData, 4);

                if (!MainScreen.isPropId(itemData[0]) && itemData[21] != 0) {
                    // Selling an equipment piece with a nonzero [21] pays half, rounded down (75
                    // becomes 37).
                    unitPrice >>= 1;
                }
            }

            gfx.setColor(0);
            gfx.drawString(actionText, bag.contentX + (bag.panelWidth >> 1) - 4, rowY, 17);

            // Only the five-line layout shows unit price and quantity. Otherwise only the total is
            // drawn.
            if (bag.lineCount == 5) {
                rowY += bag.lineHeight;
                GraphicsUtil.drawOutlinedString(gfx, "单价", contentX, rowY, false, 255, 16777215, 0);
                bag.drawNumber(gfx, unitPrice, centerX - 10, rowY + 4, 24, 0);

                rowY += bag.lineHeight;
                GraphicsUtil.drawOutlinedString(gfx, "数量", contentX, rowY, false, 255, 16777215, 0);
                bag.drawNumber(gfx, bag.count, centerX - 10, rowY + 4, 24, 0);

                // The arrows move 1 pixel outward on every fifth frame to make them pulse.
                int delta = MainScreen.frameCount % 5L == 0L ? 1 : 0;

                // With three-digit counts the number is wider, so the left arrow moves further
                // left.
                if (bag.count > 99) {
                    GraphicsUtil.drawDirectionIcon(gfx, centerX - 40 - delta, rowY + 5, 0, 2);
                } else {
                    GraphicsUtil.drawDirectionIcon(gfx, centerX - 29 - delta, rowY + 5, 0, 2);
                }

                GraphicsUtil.drawDirectionIcon(gfx, centerX - 7 + delta, rowY + 5, 0, 3);
            }

            rowY += bag.lineHeight;
            GraphicsUtil.drawOutlinedString(gfx, "总价", contentX, rowY, false, 255, 16777215, 0);
            // The total is always unitPrice * count, whichever rows are shown.
            bag.drawNumber(gfx, unitPrice * bag.count, centerX - 10, rowY + 4, 24, 0);

            bag.paintUpButton(gfx, contentX, bag.panelY + bag.panelHeight - 15);
            bag.paintDownButton(gfx, centerX - 15, bag.panelY + bag.panelHeight - 15);

            return;
        }

        case 23: {
            Graphics gfx = graphics;
            Bag bag = this;

            // anchorFlag counts down an opening animation, one step per paint. At 3 the panel is
            // drawn at 1/8 size at the anchor, at 2 at 1/4 size a third of the way to the box, at
            // 1 at 1/2 size halfway.
            if (bag.anchorFlag != 0) {
                if (bag.mode == 8) {
                    bag.paintShopPanel(gfx);
                } else {
                    // The background is repainted on every step so the previous, smaller panel
                    // frame is erased.
                    bag.renderState(gfx);
                }

                switch (bag.anchorFlag) {
                case 1:
                    bag.game.drawPanel(gfx, bag.anchorX + (bag.boxLeft - bag.anchorX >> 1), bag.anchorY + (bag.boxTop - bag.anchorY >> 1),
                            bag.boxWidth >> 1, bag.boxHeight >> 1);

                    break;

                case 2:
                    bag.game.drawPanel(gfx, bag.anchorX + (bag.boxLeft - bag.anchorX) / 3, bag.anchorY + (bag.boxTop - bag.anchorY) / 3,
                            bag.boxWidth >> 2, bag.boxHeight >> 2);

                    break;

                case 3:
                    bag.game.drawPanel(gfx, bag.anchorX, bag.anchorY, bag.boxWidth >> 3, bag.boxHeight >> 3);

                    break;

                }

                bag.anchorFlag--;

                // On the frame the count reaches 0, the full-size box is drawn right away. Dialog
                // content first appears on the next paint, because this branch returns.
                if (bag.anchorFlag == 0) {
                    if (bag.mode == 8) {
                        bag.paintShopPanel(gfx);
                    } else {
                        bag.renderState(gfx);
                    }

                    bag.game.drawPanel(gfx, bag.boxLeft, bag.boxTop, bag.boxWidth, bag.boxHeight);
                }

                return;
            }

            bag.game.drawPanel(gfx, bag.boxLeft, bag.boxTop, bag.boxWidth, bag.boxHeight);

            switch (bag.dialogType) {
            case 0:
                bag.cursor.drawPage(gfx, 1, bag.textX - 3, bag.textY);

                break;

            case 6:
                // Label entries of the selected row are String arrays whose element [1] is the
                // title.
                MainScreen.drawStyledText(gfx, ((String[])bag.inventoryPanel.labels.getItem(bag.inventoryPanel.selectedIndex))[1], 0,
                        bag.textX, bag.boxTop + 6, 0, false);
                bag.cursor.drawPage(gfx, 1, bag.textX, bag.textY);

                break;

            case 1:
                GraphicsUtil.setFullClip(gfx);
                // itemKind indexes the five quality names and also picks the text style, so it
                // must stay within 0–4.
                MainScreen.drawStyledText(gfx, bag.qualityNames[bag.itemKind], bag.itemKind, bag.boxLeft + (bag.boxWidth >> 1),
                        bag.boxTop + 5, 17, false);
                MainScreen.drawStyledText(gfx, "----------------", bag.itemKind, bag.boxLeft + (bag.boxWidth >> 1),
                        bag.boxTop + 23, 17, false);
                bag.cursor.drawPage(gfx, 1, bag.textX, bag.textY);

                break;

            case 5:
                imageIndex = 0;

                switch (bag.phase) {
                case 1:
                    imageIndex = bag.getSkillIcon();

                    break;

                case 2:
                    // Slot indices below 16 map onto 8 icons (e.g. 13 becomes 5). Higher indices
                    // read the id of animQueue entry index - 16, so that entry must exist.
                    if ((index = bag.getSlotIndex()) < 16) {
                        imageIndex = index % 8;
                    } else {
                        imageIndex = ((int[])bag.game.animQueue.getItem(index - 16))[0];
                    }

                    break;
                }

                String skillName = bag.skillNames[imageIndex];
                int styleIndex;

                // Icons 0–4 use style 1, icons 6, 7 and 11 use style 4, and all others use style
                // 3.
                switch (imageIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    styleIndex = 1;

                    break;

                case 6:
                case 7:
                case 11:
                    styleIndex = 4;

                    break;

                case 5:
                case 8:
                case 9:
                case 10:
                default:
                    styleIndex = 3;

                    break;
                }

                GraphicsUtil.setFullClip(gfx);
                MainScreen.drawStyledText(gfx, skillName, styleIndex, bag.textX, bag.boxTop + 6, 0, false);
                gfx.setColor(0);
                bag.cursor.drawPage(gfx, 1, bag.textX, bag.textY);

                break;

            case 4:
                // itemKind must be 5 or more here, because the names table is read at itemKind -
                // 5.
                MainScreen.drawStyledText(gfx, bag.itemTypeNames[bag.itemKind - 5], 0, bag.boxLeft + (bag.boxWidth >> 1),
                        bag.boxTop + 5, 17, false);
                MainScreen.drawStyledText(gfx, "----------------", 0, bag.boxLeft + (bag.boxWidth >> 1),
                        bag.boxTop + 23, 17, false);
                bag.cursor.drawPage(gfx, 1, bag.textX, bag.textY);

                break;

            case 3:
                MainScreen.drawStyledText(gfx, bag.qualityNames[bag.itemKind], bag.itemKind, bag.boxLeft + (bag.boxWidth >> 1),
                        bag.boxTop + 5, 17, false);
                MainScreen.drawStyledText(gfx, "----------------", bag.itemKind, bag.boxLeft + (bag.boxWidth >> 1),
                        bag.boxTop + 23, 17, false);
                bag.cursor.drawPage(gfx, 1, bag.textX, bag.textY);

                break;

            case 7:

                int centerX = bag.boxLeft + (bag.boxWidth >> 1);
                int rowY = bag.boxTop + 7;

                GraphicsUtil.setClipWithColor(gfx, 0);
                gfx.drawString("获得装备", centerX, rowY, 17);
                // Rows in these dialogs are spaced game.boxWidth + 2 apart.
                rowY += bag.game.boxWidth + 2;
                gfx.drawString("-------------", centerX, rowY, 17);
                rowY += bag.game.boxWidth + 2;

                // When contentHeight exceeds boxWidth2 the name scrolls and is drawn from the left
                // edge of the inner width instead of centred.
                if (bag.contentHeight > bag.boxWidth2) {
                    bag.advanceScroll();
                    bag.drawLabel(gfx, bag.game.buildItemName(bag.pendingData), bag.pendingData[20], bag.boxLeft + (bag.boxWidth - bag.boxWidth2 >> 1), rowY, 0);

                    return;
                }

                MainScreen.drawStyledText(gfx, bag.game.buildItemName(bag.pendingData), bag.pendingData[20], centerX, rowY, 17, false);

                break;

            case 2:
                GraphicsUtil.setClipWithColor(gfx, 0);
                gfx.drawString("获得装备", bag.boxLeft + (bag.boxWidth >> 1), bag.boxTop + 5, 17);
                gfx.drawString("--------------", bag.boxLeft + (bag.boxWidth >> 1), bag.boxTop + 5 + bag.game.boxWidth, 17);

                // Each entry must end in exactly one decimal digit, which is used both as quality
                // and as text style. Any other ending throws NumberFormatException.
                for (int lineIndex = 0; lineIndex < bag.equipmentLines.count(); lineIndex++) {
                    String entry;

                    // The last character of each line is its quality index
                    index = Integer.parseInt((entry = (String)bag.equipmentLines.getItem(lineIndex)).substring(
                            entry.length() - 1));
                    MainScreen.drawStyledText(gfx, entry.substring(0, entry.length() - 1), index,
                            bag.boxLeft + (bag.boxWidth >> 1), bag.textY + lineIndex * (bag.game.boxWidth + 2), 17, false);
                }

                break;
            }

            return;
        }
        }

        // Every other actionState just paints the current screen with no overlay.
        renderState(graphics);
    }
}
