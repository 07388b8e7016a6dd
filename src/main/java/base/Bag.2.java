package base;

import javax.microedition.lcdui.Image;

/**
 * Menu screen holding the bag, shop, stat, skill and settings state. Input is dispatched by c():
 * an open actionState popup takes the input first, then phase 0 picks the tab (mode), and deeper
 * phases go to that tab.
 */
public final class Bag implements Runnable {

    protected byte mode;

    private byte phase;

    private byte defaultMode;

    /**
     * One flag per skill-grid slot, rebuilt each time the queue editor opens. Slots 0–7 are -1 for
     * learned skills, slots 8–15 hold getItemValue(1026..1033), and zero means the slot cannot be
     * queued.
     */
    private byte[] slotFlags = new byte[16];

    protected int actionState;

    private Image cursorImage;

    protected Image backgroundImage;

    private Image titleImage;

    private Image frameImage;

    protected Image borderImage;

    protected Image chooseMouseImage;

    private Image iconImage2;

    private Image bagFontImage;

    private Image arrowImage;

    private Image digitSheetB;

    private Image listImage;

    private Image extraSheet;

    protected Image moneyImage;

    private Image backdrop;

    private int selectedIndex;

    private int columnIndex;

    private int offsetValue;

    /**
     * Points held per attribute before the commit row applies them to game.stats.
     */
    private int[] bonusValues = new int[4];

    private ScrollList inventoryPanel;

    private MainScreen game;

    private int cursorX = 0;

    private int cursorY = 0;

    private static byte[] barOffsets = ((byte[]) new byte[] { 0, 8, 14, 21, 29, 37, 45, 53, 61, 69 });

    private String[] labels = new String[4];

    protected short[] equipSlots = new short[4];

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

    protected short baseBonus;

    protected int panelX;

    protected int panelY;

    private int maxRows = 2;

    private byte equipMode;

    private int lineCount;

    private ObjectList attrList = new ObjectList();

    private byte dialogType;

    private int boxLeft;

    private int boxTop;

    private int boxHeight;

    private int textX;

    private int textY;

    private int itemKind;

    private int inputLock;

    private short[] pendingData;

    private int cooldown;

    /**
     * A static initializer runs once at class load, so later changes to MainScreen.keyDelay do not
     * reach this copy.
     */
    private static int recoverDelay = MainScreen.keyDelay;

    private int descWidth;

    private int actionCounter;

    private int buySellMode;

    private int count;

    protected ObjectList bagView = new ObjectList();

    protected ObjectList historyList = new ObjectList(5);

    private byte lastKey;

    private int lastTouch;

    private ObjectList categoryList = new ObjectList();

    /**
     * Handles one frame of input from MainScreen.clipY and clipX. Each branch returns after
     * handling its code, so one code never triggers two actions in the same call.
     */
    protected final void c() {
        // Any nonzero code re-arms cooldown to the full recoverDelay, unless it is already there.
        if (cooldown != recoverDelay) {
            if (MainScreen.clipY != 0 || MainScreen.clipX != 0) {
                cooldown = recoverDelay;
            }
        }

        switch (actionState) {
            case 23: {
                // A message box is open: swallow keys while it is locked or is a submenu
                boolean handled;
                if (inputLock != 0) {
                    game.clearKeys();
                    handled = true;
                } else if (dialogType == 7) {
                    if (MainScreen.clipY != 0) {
                        openItemMenu(pendingData, panelX, panelY);
                        setAnchor(panelX, panelY, 3);
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                if (handled) {
                    game.clearKeys();
                    return;
                }
                // Only the codes listed here close the box while no dialog type is matched below.
                switch (MainScreen.clipY) {
                    case 32:
                    case 0x40000:
                        actionState = 0;
                        break;

                    case 0x80000:
                        actionState = 0;
                        break;
                }
                // For dialog types 0–6 any nonzero code closes the box. The screen under it is
                // repainted right away so the box does not stay on screen.
                if (MainScreen.clipY != 0) {
                    switch (dialogType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            actionState = 0;
                            if (game.state == 25) {
                                game.paintScreen();
                                paintPanel(game.graphics);
                            }
                            // Type 5 in the queue editor also needs its panes, slots and queue
                            // redrawn over the repaint.
                            if (dialogType == 5 && phase == 2) {
                                drawLeftPane(game.graphics);
                                drawRightPane(game.graphics);
                                drawSlots(game.graphics);
                                drawQueue(game.graphics);
                            }
                            break;
                    }
                }
                return;
            }

            case 24: {
                switch (MainScreen.clipY) {
                    case 2:
                    case 0x80:
                        // Adding count - 1 before % keeps the result non-negative. For example,
                        // equipMode 0 with 3 entries gives (0 + 2) % 3 = 2, which wraps to the
                        // last entry. attrList must not be empty, because % 0 throws
                        // ArithmeticException.
                        equipMode = (byte) ((equipMode + attrList.count() - 1) % attrList.count());
                        return;

                    case 4:
                    case 0x2000:
                        equipMode = (byte) ((equipMode + 1) % attrList.count());
                        return;

                    case 32:
                    case 0x40000: {
                        // Each attrList entry is a numeric string whose value selects the action
                        // run below.
                        switch (Integer.parseInt((String) attrList.getItem(equipMode))) {
                            case 0: {
                                short[] item = inventoryPanel.getSelectedItem();
                                // On success the menu closes. On failure the status message for
                                // this item is shown and the menu stays open.
                                if (tryUseItem(item[0])) {
                                    refreshPanel();
                                    actionState = 0;
                                } else {
                                    String msg = MainScreen.getStatusMessage(item);
                                    showDialog((byte) 0, msg, null, 0, 0, 0, 0, 0, 4);
                                }
                            }
                            break;

                            case 1: {
                                actionState = 0;
                                short[] item = inventoryPanel.getSelectedItem();
                                short price = item[2];

                                // The item's field 2 must not exceed stats[1]. Otherwise the
                                // player is sent to openPurchase instead of equipping.
                                if (game.stats[1] >= price) {
                                    // Field 25 marks the active item. The previous active item of
                                    // the same field-1 group is cleared first, so at most one per
                                    // group stays active.
                                    short[] prev = findActiveItem(item[1]);
                                    if (prev != null) {
                                        prev[25] = 0;
                                    }
                                    item[25] = 1;
                                    recalculate();
                                    showDialog((byte) 0, "\u88c5\u5907\u6210\u529f\uff01", null, 0, 0, 0, 0, 0, 4);
                                    game.updateEquipment();
                                    // colorSwaps is cleared so it is rebuilt for the new
                                    // equipment.
                                    MainScreen.colorSwaps = null;
                                    updateStats();
                                } else {
                                    game.openPurchase(4, -8);
                                }
                                game.refreshHud();
                                refreshPanel();
                            }
                            break;

                            case 2: {
                                // With difficulty2 nonzero no item is spent. Otherwise one item
                                // 1038 must be consumed, and the panel is refreshed so the lower
                                // count shows.
                                boolean hasOCR = game.difficulty2 != 0;
                                if (!hasOCR) {
                                    hasOCR = consumeItem((short) 1038);
                                    if (hasOCR) {
                                        refreshPanel();
                                    }
                                }
                                if (hasOCR) {
                                    short[] item = inventoryPanel.getSelectedItem();
                                    game.applyModifier(item, 1);
                                    // Only the view copy for the item's group (field 1 = 1..4) is
                                    // rebuilt from its source list. allItemsView is always
                                    // rebuilt.
                                    switch (item[1]) {
                                        case 1:
                                            consumableView.clear();
                                            copyItems(this.weaponList, consumableView);
                                            break;
                                        case 2:
                                            armorIcons.clear();
                                            copyItems(this.armorList2, armorIcons);
                                            break;
                                        case 3:
                                            accessoryIcons.clear();
                                            copyItems(this.accessoryList, accessoryIcons);
                                            break;
                                        case 4:
                                            itemBuffer.clear();
                                            copyItems(this.defBar, itemBuffer);
                                            break;
                                    }
                                    allItemsView.clear();
                                    copyItems(this.allItems, allItemsView);
                                    rebuildLists();
                                    showDialog((byte) 0, "\u9274\u5b9a\u5b8c\u6bd5", null, 0, 0, 0, 0, 0, 4);
                                } else {
                                    actionState = 0;
                                    game.openPurchase(0, -5);
                                }
                            }
                            break;

                            case 3: {
                                short[] item = inventoryPanel.getSelectedItem();
                                openDialog(1, MainScreen.isPropId(item[0]));
                            }
                            break;

                            case 4: {
                                actionState = 0;
                                short[] selected = inventoryPanel.getSelectedItem();
                                int price = game.getStat(inventoryPanel.getSelectedItem(), 3);

                                // The price comes from getStat(item, 3) and must not exceed
                                // game.count.
                                if (price > game.count) {
                                    game.openPurchase(2, 1);
                                } else {
                                    if (MainScreen.isPropId(selected[0])) {
                                        short[] item = selected;
                                        boolean effectOk = false;
                                        switch (item[0]) {
                                            // This case is refused while energy is already 100.
                                            // Either way effectOk is set, so the generic dialog
                                            // below is not opened.
                                            case 0x419: {
                                                if (game.energy == 100) {
                                                    showDialog((byte) 0, "\u80cc\u5305\u680f\u5df2\u7ecf\u6700\u5927!", null, 0, 0, 0, 0, 0, 4);
                                                } else {
                                                    game.buyEnergy();
                                                    showDialog((byte) 0, "\u80cc\u5305\u88c5\u5907\u680f\u5df2\u6269\u514510\u683c!", null, 0, 0, 0, 0, 0, 4);
                                                    game.dirty = true;
                                                }
                                                effectOk = true;
                                            }
                                            break;

                                            case 0x41a: {
                                                showDialog((byte) 0, "\u5c5e\u6027\u6d17\u70b9\u6210\u529f!", null, 0, 0, 0, 0, 0, 4);
                                                game.dirty = true;
                                                // The cost is taken from the item's field 3 here,
                                                // not from getStat.
                                                game.count -= item[3];
                                                short level = game.stats[1];
                                                short statPoints = game.stats[22];
                                                // Reloading role.txt resets every stat. Level
                                                // (stats[1]) and stats[22] are saved first and put
                                                // back. stats[21] becomes level * 5, so level 12
                                                // gives 60, plus one more when dialog.isVisible(33,
                                                // 4).
                                                game.stats = GraphicsUtil.loadShortTable("/role/role.txt");
                                                game.stats[1] = level;
                                                game.stats[21] = (short) (level * 5);
                                                game.stats[22] = statPoints;
                                                if (game.dialog.isVisible(33, 4)) {
                                                    game.stats[21]++;
                                                }
                                                // maxStats must match the freshly loaded stats, so
                                                // the whole array is copied over.
                                                System.arraycopy(game.stats, 0, game.maxStats, 0, game.stats.length);
                                                adjustPrices(9, game.skillLevels[9], true);
                                                recalculate();
                                                effectOk = true;
                                            }
                                            break;

                                            case 0x41b: {
                                                showDialog((byte) 0, "\u6280\u80fd\u6d17\u70b9\u6210\u529f!", null, 0, 0, 0, 0, 0, 4);
                                                game.dirty = true;
                                                game.count -= item[3];
                                                // stats[22] is reset to one point per level, with
                                                // one more when dialog.isVisible(2, 4).
                                                game.stats[22] = game.stats[1];
                                                if (game.dialog.isVisible(2, 4)) {
                                                    game.stats[22]++;
                                                }
                                                for (int skill = 0; skill < game.skillLevels.length; skill++) {
                                                    // Skill 8 keeps its level. Every other skill has
                                                    // adjustPrices undone for its old level and is
                                                    // zeroed before skill 11 is set back to 1.
                                                    if (skill != 8) {
                                                        adjustPrices(skill, game.skillLevels[skill], false);
                                                        game.skillLevels[skill] = 0;
                                                    }
                                                }
                                                game.skillLevels[11] = 1;
                                                // The queue holds skill indices, so it is emptied
                                                // along with the levels.
                                                game.animQueue.clear();
                                                effectOk = true;
                                            }
                                            break;
                                        }
                                        // Props without a special effect, and non-props, fall
                                        // through to openDialog with a matching flag.
                                        if (!effectOk) {
                                            openDialog(0, true);
                                        }
                                    } else {
                                        openDialog(0, false);
                                    }
                                }
                            }
                            break;

                            case 5:
                            case 7: {
                                handleAction(2);
                                setAnchor(panelX, panelY, 3);
                            }
                            break;

                            case 6: {
                                short[] item = inventoryPanel.getSelectedItem();
                                itemKind = item[20];
                                showDialog((byte) 1, loadItemDescription(item), null, panelX, panelY, 140, 150, 35, 1);
                                setAnchor(panelY, panelY, 3);
                            }
                            break;

                            case 8: {
                                actionState = 0;
                                // Nothing in this case happens until dialog.isOwned(2).
                                boolean hasMaterial = game.dialog.isOwned(2);
                                if (hasMaterial) {
                                    short itemId;
                                    short[] item = inventoryPanel.getSelectedItem();
                                    switch (item[0]) {
                                        case 0x3f0: {
                                            itemId = 0x40a;
                                            // The matching key item is consumed before the loot is
                                            // generated. If consumeItem fails, nothing is
                                            // generated and the purchase screen opens. 0x3f0,
                                            // 0x3f1 and 0x3f2 need 0x40a, 0x40b and 0x40c and give
                                            // loot tiers 1, 2 and 3.
                                            boolean consumed = consumeItem(itemId);
                                            if (consumed) {
                                                generateLoot((byte) 1, item[0]);
                                            } else {
                                                game.openPurchase(3, -10);
                                            }
                                        }
                                        break;

                                        case 0x3f1: {
                                            itemId = 0x40b;
                                            boolean consumed = consumeItem(itemId);
                                            if (consumed) {
                                                generateLoot((byte) 2, item[0]);
                                            } else {
                                                game.openPurchase(3, -10);
                                            }
                                        }
                                        break;

                                        case 0x3f2: {
                                            itemId = 0x40c;
                                            boolean consumed = consumeItem(itemId);
                                            if (consumed) {
                                                generateLoot((byte) 3, item[0]);
                                            } else {
                                                game.openPurchase(3, -10);
                                            }
                                        }
                                        break;
                                    }
                                } else {
                                    game.openPurchase(5, 2);
                                }
                            }
                            break;

                            case 9: {
                                actionState = 0;
                                // The cost is the item's field 3. It is taken before closeShop and
                                // useItem run.
                                if (game.count >= inventoryPanel.getSelectedItem()[3]) {
                                    game.count -= inventoryPanel.getSelectedItem()[3];
                                    closeShop();
                                    game.useItem(inventoryPanel.getSelectedItem()[0], 1, inventoryPanel.getSelectedItem());
                                    game.dialog.showText("5301.orz");
                                } else {
                                    game.openPurchase(2, 1);
                                }
                            }
                            break;

                            case 10: {
                                game.enemyTypes = inventoryPanel.getSelectedItem();
                                if (game.enemyTypes != null) {
                                    showDialog((byte) 0, "\u8bbe\u7f6e\u5feb\u6377\u952e7\u6210\u529f", null, 0, 0, 0, 0, 0, 4);
                                    // One item cannot hold both shortcuts. Assigning it here
                                    // clears the other shortcut if it points at the same array.
                                    if (game.enemyTypes == game.armor) {
                                        game.armor = null;
                                        return;
                                    }
                                }
                            }
                            break;

                            case 11: {
                                game.armor = inventoryPanel.getSelectedItem();
                                if (game.armor != null) {
                                    showDialog((byte) 0, "\u8bbe\u7f6e\u5feb\u6377\u952e9\u6210\u529f", null, 0, 0, 0, 0, 0, 4);
                                    // This mirrors case 10: the other shortcut is cleared when
                                    // both point at the same item.
                                    if (game.enemyTypes == game.armor) {
                                        game.enemyTypes = null;
                                    }
                                }
                            }
                            break;
                        }
                        return;
                    }

                    case 524288: {
                        closeActionMenu();
                        if (game.state == 25) {
                            game.paintScreen();
                            paintShop(game.graphics);
                        }
                        return;
                    }
                }
                return;
            }

            case 25: {
                switch (buySellMode) {
                    // Buying: count stays between 1 and what game.count can pay for.
                    case 0: {
                        switch (MainScreen.clipY) {
                            case 2:
                            case 0x80: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                int price = game.getStat(selected, 3);
                                // Integer division gives the most that can be afforded. With price
                                // 30 and 300 on hand, maxBuy is 10, so a step of +10 from 5 is
                                // clamped to 10. game.count / price throws ArithmeticException
                                // when getStat returns 0.
                                int maxBuy = game.count / price;
                                count += 10;
                                if (count > maxBuy) {
                                    count = maxBuy;
                                }
                                return;
                            }

                            case 4:
                            case 0x2000: {
                                count -= 10;
                                if (count < 1) {
                                    count = 1;
                                }
                                return;
                            }

                            case 8:
                            case 0x200: {
                                if (count != 1) {
                                    count--;
                                }
                                return;
                            }

                            case 16:
                            case 0x800: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                int price = game.getStat(selected, 3);
                                // A single step up is allowed only if count + 1 units are
                                // affordable.
                                if (game.count >= price * (count + 1)) {
                                    count++;
                                }
                                return;
                            }

                            case 32:
                            case 0x40000: {
                                actionState = 0;
                                // The total charged is unit price × count.
                                game.count -= game.getStat(inventoryPanel.getSelectedItem(), 3) * count;
                                game.useItem(inventoryPanel.getSelectedItem()[0], count, inventoryPanel.getSelectedItem());
                                game.paintScreen();
                                paintShop(game.graphics);
                                // dirty is set, and the success box is shown, only when
                                // actionCounter is 5, and for the box only in mode 8.
                                if (actionCounter == 5) {
                                    game.dirty = true;
                                }
                                if (mode == 8 && actionCounter == 5) {
                                    showDialog((byte) 0, "\u8d2d\u4e70\u6210\u529f!", null, 0, 0, 0, 0, 0, 4);
                                }
                                return;
                            }

                            case 524288: {
                                actionState = 0;
                                game.paintScreen();
                                paintShop(game.graphics);
                                return;
                            }
                        }
                        return;
                    }

                    // Selling: for props, count is capped by the item's DURABILITY_INDEX field.
                    // For other items the increase keys never raise count.
                    case 1: {
                        switch (MainScreen.clipY) {
                            case 2:
                            case 0x80: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                if (MainScreen.isPropId(selected[0]) && count < selected[MainScreen.DURABILITY_INDEX]) {
                                    count += 10;
                                    if (count > selected[MainScreen.DURABILITY_INDEX]) {
                                        count = selected[MainScreen.DURABILITY_INDEX];
                                    }
                                }
                                return;
                            }

                            case 4:
                            case 0x2000: {
                                count -= 10;
                                if (count < 1) {
                                    count = 1;
                                }
                                return;
                            }

                            case 8:
                            case 0x200: {
                                if (count != 1) {
                                    count--;
                                }
                                return;
                            }

                            case 16:
                            case 0x800: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                if (MainScreen.isPropId(selected[0]) && count < selected[MainScreen.DURABILITY_INDEX]) {
                                    count++;
                                }
                                return;
                            }

                            case 32:
                            case 0x40000: {
                                int qty = count;
                                short[] item;

                                actionState = 0;
                                item = inventoryPanel.getSelectedItem();
                                // Each unit credits getStat(item, 4).
                                game.count += game.getStat(item, 4) * qty;

                                // non-stackable items sell at a discount
                                if (!MainScreen.isPropId(item[0])) {
                                    // The half-price deduction is applied once, not per unit. A
                                    // sell value of 50 nets 50 - 25 = 25.
                                    game.count -= game.getStat(item, 4) >> 1;
                                }

                                // Props drop by qty and the bag list is rebuilt with history
                                // cleared. Other items are removed as a whole entry.
                                if (MainScreen.isPropId(item[0])) {
                                    game.decreaseItem(item[0], qty);
                                    refreshPanel();
                                    historyList.clear();
                                    rebuildBag();
                                } else {
                                    game.removeBagItem(item);
                                    refreshPanel();
                                }
                                return;
                            }

                            case 524288: {
                                actionState = 0;
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }

            default:
                break;
        }

        switch (phase) {
            case 0: {
                inventoryPanel.focused = false;
                switch (MainScreen.clipY) {
                    case 8:
                    case 0x200:
                        // Tabs 0–5 wrap at both ends.
                        if (mode > 0) {
                            mode--;
                        } else {
                            mode = 5;
                        }
                        loadMode();
                        return;

                    case 16:
                    case 0x800:
                        if (mode < 5) {
                            mode++;
                        } else {
                            mode = 0;
                        }
                        loadMode();
                        return;

                    case 32:
                    case 0x40000: {
                        // loadMode runs after phase advances, so the tab loads in its phase-1
                        // layout.
                        phase++;
                        loadMode();
                        game.clearKeys();
                        return;
                    }

                    case 0x80000: {
                        // Both changeCount calls run before the state is reset to 0 and resources
                        // are released.
                        game.changeCount(true);
                        game.changeCount(false);
                        game.state = 0;
                        releaseResources(1);
                        game.setMenuOpen(false);
                        return;
                    }
                }
                return;
            }
        }

        switch (mode) {
            case 0: {
                switch (MainScreen.clipX) {
                    case 2:
                    case 0x80:
                        // Rows 0–3 are attributes and row 4 is the commit row. Column 0 adds a
                        // point and column 1 removes one.
                        if (selectedIndex != 0) {
                            selectedIndex--;
                        }
                        return;

                    case 4:
                    case 0x2000:
                        if (selectedIndex != 4) {
                            selectedIndex++;
                        }
                        return;

                    case 8:
                    case 0x200:
                        if (columnIndex != 0) {
                            columnIndex--;
                        }
                        return;

                    case 16:
                    case 0x800:
                        if (columnIndex != 1) {
                            columnIndex++;
                        }
                        return;

                    case 32:
                    case 0x40000: {
                        // On an attribute row the columns adjust points. On row 4 only column 0
                        // commits, while column 1 just resets the selection.
                        if (selectedIndex < 4) {
                            switch (columnIndex) {
                                case 0:
                                    adjustPoint(true);
                                    return;
                                case 1:
                                    adjustPoint(false);
                                    return;
                            }
                            return;
                        } else if (columnIndex == 0) {
                            // commit the allocated points to the stats
                            for (int stat = 0; stat < bonusValues.length; stat++) {
                                if (bonusValues[stat] != 0) {
                                    switch (stat) {
                                        case 0:
                                            // Each point in attribute 0 adds 1 to stats 12 and 6
                                            // and 2 to stat 7. With 3 points that is +3 and +6,
                                            // and maxStats gets the same for 6 and 7.
                                            game.stats[12] += bonusValues[stat];
                                            game.stats[6] += bonusValues[stat];
                                            game.maxStats[6] += bonusValues[stat];
                                            game.stats[7] += bonusValues[stat] << 1;
                                            game.maxStats[7] += bonusValues[stat] << 1;
                                            break;
                                        case 1:
                                            game.stats[15] += bonusValues[stat];
                                            game.stats[8] += bonusValues[stat];
                                            game.maxStats[8] += bonusValues[stat];
                                            game.stats[9] += bonusValues[stat] << 1;
                                            game.maxStats[9] += bonusValues[stat] << 1;
                                            break;
                                        case 2:
                                            // getBonusPreview is added to 18 and 19 before the
                                            // other fields change. Attribute 2 adds 10 per point
                                            // to stats 2 and 3, so 3 points give +30.
                                            game.maxStats[18] += getBonusPreview(2);
                                            game.stats[18] += getBonusPreview(2);
                                            game.stats[14] += bonusValues[stat];
                                            game.stats[10] += bonusValues[stat];
                                            game.maxStats[10] += bonusValues[stat];
                                            game.stats[2] += bonusValues[stat] * 10;
                                            game.maxStats[2] += bonusValues[stat] * 10;
                                            game.stats[3] += bonusValues[stat] * 10;
                                            game.maxStats[3] += bonusValues[stat] * 10;
                                            break;
                                        case 3:
                                            game.maxStats[19] += getBonusPreview(3);
                                            game.stats[19] += getBonusPreview(3);
                                            game.stats[13] += bonusValues[stat];
                                            game.stats[11] += bonusValues[stat];
                                            game.maxStats[11] += bonusValues[stat];
                                            game.stats[4] += bonusValues[stat];
                                            game.maxStats[4] += bonusValues[stat];
                                            game.stats[5] += bonusValues[stat];
                                            game.maxStats[5] += bonusValues[stat];
                                            break;
                                    }
                                }
                            }
                            // The spent points leave the free pool here, after every attribute has
                            // been applied.
                            game.stats[21] -= offsetValue;
                            updateStats();
                        }
                        // resetSelection runs on both commit and cancel, so points that were not
                        // committed are dropped.
                        resetSelection();
                        return;
                    }

                    case 0x80000:
                        phase--;
                        resetSelection();
                        return;
                }
                return;
            }

            case 1: {
                switch (phase) {
                    case 1: {
                        // With a label on the selected row, handleAction(0) may consume the input
                        // before the navigation below.
                        if (labels[selectedIndex] != null && handleAction(0)) {
                            return;
                        }
                        switch (MainScreen.clipY) {
                            case 2:
                            case 0x80:
                                if (selectedIndex != 0) {
                                    selectedIndex--;
                                    layoutLabel();
                                }
                                return;

                            case 4:
                            case 0x2000:
                                if (selectedIndex != 3) {
                                    selectedIndex++;
                                    layoutLabel();
                                }
                                return;

                            case 32:
                            case 0x40000:
                                // The panel is laid out before focus moves to it, so phase 2
                                // starts with a valid layout.
                                inventoryPanel.layout(112, 86, 86, 73, 5, 0);
                                if (++phase == 2 && !inventoryPanel.focused) {
                                    inventoryPanel.focused = true;
                                }
                                return;

                            case 0x80000:
                                phase--;
                                return;
                        }
                        return;
                    }

                    case 2: {
                        switch (MainScreen.clipY) {
                            case 32:
                            case 0x40000:
                                buildMenu();
                                break;

                            case 0x80000:
                                phase--;
                                layoutLabel();
                                break;
                        }

                        inventoryPanel.handleKey();
                        return;
                    }
                }
                return;
            }

            case 2: {
                switch (phase) {
                    case 1: {
                        switch (MainScreen.clipY) {
                            case 8:
                            case 0x200:
                                toggleTab();
                                return;

                            case 16:
                            case 0x800:
                                toggleTab();
                                return;

                            case 32:
                            case 0x40000:
                                phase++;
                                // hasSelection must be set when entering phase 2, because the back
                                // key there clears it again.
                                inventoryPanel.hasSelection = true;
                                if (!inventoryPanel.focused) {
                                    inventoryPanel.focused = true;
                                }
                                return;

                            case 0x80000:
                                phase--;
                                return;
                        }
                        return;
                    }

                    case 2: {
                        // handleAction(1) gets first claim only when the panel has a selected
                        // item.
                        if (inventoryPanel.getSelectedItem() != null && handleAction(1)) {
                            return;
                        }
                        switch (MainScreen.clipY) {
                            case 32:
                            case 0x40000:
                                buildMenu();
                                break;

                            case 0x80000:
                                phase--;
                                showHeader();
                                inventoryPanel.reset();
                                inventoryPanel.hasSelection = false;
                                // The panel style follows the tab row: row 0 gives style 2 and row
                                // 1 gives style 1.
                                inventoryPanel.setStyle(2 - selectedIndex);
                                if (inventoryPanel.focused) {
                                    inventoryPanel.focused = false;
                                }
                                break;
                        }
                        inventoryPanel.handleKey();
                        return;
                    }
                }
                return;
            }

            case 3: {
                switch (phase) {
                    case 1: {
                        // selectedIndex -1 means no skill cell is selected, so handleAction(3) is
                        // skipped.
                        if (selectedIndex != -1 && handleAction(3)) {
                            return;
                        }
                        switch (MainScreen.clipY) {
                            case 32: {
                                // Confirm only shows the hint box unless getSkillIcon() is 8. Then
                                // it falls through to updateSkillView, as code 65536 does.
                                if (getSkillIcon() != 8) {
                                    showDialog((byte) 0, "\u8bf7\u6309 * \u952e\u52a0\u70b9, # \u952e\u8c03\u6574\u961f\u5217", "\u8bf7\u6309 * \u952e\u52a0\u70b9,", 0, 0, 0, 0, 0, 4);
                                    return;
                                }
                                break;
                            }

                            case 65536:
                                break;

                            case 0x80000: {
                                phase--;
                                return;
                            }

                            case 2:
                            case 0x80: {
                                switch (columnIndex) {
                                    case 1:
                                    case 2:
                                        if (selectedIndex != 0) {
                                            selectedIndex--;
                                        }
                                        return;

                                    // In column 3 the rows step 3 → 2 → 0, skipping row 1.
                                    case 3:
                                        if (selectedIndex == 3) {
                                            selectedIndex = 2;
                                        } else if (selectedIndex == 2) {
                                            selectedIndex = 0;
                                        } else if (selectedIndex != 0) {
                                            selectedIndex--;
                                        }
                                        return;
                                }
                                return;
                            }

                            case 4:
                            case 0x2000: {
                                switch (columnIndex) {
                                    case 1:
                                    case 2:
                                        if (selectedIndex != 3) {
                                            selectedIndex++;
                                        }
                                        return;

                                    case 3:
                                        if (selectedIndex == 0) {
                                            selectedIndex = 2;
                                        } else if (selectedIndex != 3) {
                                            selectedIndex++;
                                        }
                                        return;
                                }
                                return;
                            }

                            case 8:
                            case 0x200: {
                                switch (selectedIndex) {
                                    case 3:
                                        if (columnIndex != 0) {
                                            columnIndex--;
                                        }
                                        break;

                                    default:
                                        if (columnIndex != 1) {
                                            columnIndex--;
                                        }
                                        break;
                                }
                                return;
                            }

                            case 16:
                            case 0x800: {
                                switch (selectedIndex) {
                                    case 1:
                                        if (columnIndex != 2) {
                                            columnIndex++;
                                        }
                                        break;

                                    default:
                                        if (columnIndex != 3) {
                                            columnIndex++;
                                        }
                                        break;
                                }
                                return;
                            }

                            case 131072: {
                                // switch to the skill queue editor
                                phase++;
                                // Slot flags are rebuilt from current skill levels and item values
                                // every time the editor opens.
                                GraphicsUtil.clearBytes(slotFlags);
                                for (int slot = 0; slot < 16; slot++) {
                                    if (slot < 8 && game.skillLevels[slot] != 0) {
                                        slotFlags[slot] = -1;
                                    } else if (slot >= 8) {
                                        slotFlags[slot] = (byte) getItemValue(slot - 8 + 1026);
                                    }
                                }
                                // The grid cursor is saved in cursorX and cursorY and restored
                                // when the editor closes.
                                cursorX = selectedIndex;
                                cursorY = columnIndex;
                                selectedIndex = 4;
                                columnIndex = 0;
                                // The key delay is re-armed so the code that opened the editor
                                // does not act inside it.
                                cooldown = recoverDelay;
                                return;
                            }

                            default:
                                return;
                        }
                        updateSkillView();
                        return;
                    }

                    case 2: {
                        // Values below 16 are grid slots. Values from 16 up are queue entries at
                        // index slotIndex - 16.
                        int slotIndex = getSlotIndex();
                        if (slotIndex < 16) {
                            if (slotFlags[slotIndex] != 0 && handleAction(4)) {
                                return;
                            }
                        } else if (slotIndex - 16 < game.animQueue.count() && handleAction(4)) {
                            return;
                        }

                        switch (MainScreen.clipY) {
                            case 2:
                            case 0x80: {
                                if (selectedIndex != 0) {
                                    // Rows 1 and 3 have only columns 0–2. Moving onto them clamps
                                    // the column, so row 0 column 4 moving down lands on row 1
                                    // column 2.
                                    if ((selectedIndex == 2 || selectedIndex == 4) && columnIndex > 2) {
                                        columnIndex = 2;
                                    }
                                    selectedIndex--;
                                }
                                return;
                            }

                            case 4:
                            case 0x2000: {
                                if (selectedIndex != 4) {
                                    if ((selectedIndex == 0 || selectedIndex == 2) && columnIndex > 2) {
                                        columnIndex = 2;
                                    }
                                    selectedIndex++;
                                }
                                return;
                            }

                            case 8:
                            case 0x200: {
                                if (columnIndex != 0) {
                                    columnIndex--;
                                }
                                return;
                            }

                            case 16:
                            case 0x800: {
                                if (columnIndex != 4) {
                                    columnIndex++;
                                    // The same narrow-row limit applies when moving right on rows
                                    // 1 and 3.
                                    if ((selectedIndex == 1 || selectedIndex == 3) && columnIndex > 2) {
                                        columnIndex = 2;
                                    }
                                }
                                return;
                            }

                            case 32:
                            case 0x40000: {
                                int slotIndex2 = getSlotIndex();
                                // Confirm on a queue entry removes it. Confirm on a grid slot with
                                // a nonzero flag appends it.
                                if (slotIndex2 >= 16) {
                                    if (slotIndex2 - 16 < game.animQueue.count()) {
                                        game.animQueue.removeAt(slotIndex2 - 16);
                                    }
                                } else if (slotFlags[slotIndex2] != 0) {
                                    // The queue holds at most 5 entries.
                                    if (game.animQueue.count() < 5) {
                                        for (int queued = 0; queued < game.animQueue.count(); queued++) {
                                            int[] entry = (int[]) game.animQueue.getItem(queued);
                                            // Duplicates are matched on slot % 8. Slot 3 and slot
                                            // 11 are treated as the same entry, so only one of
                                            // them can be queued.
                                            if (entry[0] == slotIndex2 % 8) {
                                                showDialog((byte) 0, "\u4e0d\u80fd\u91cd\u590d\u6dfb\u52a0\uff01", null, 0, 0, 0, 0, 0, 4);
                                                return;
                                            }
                                        }
                                        // Each entry is {slot % 8, the slot flag, 0}.
                                        int[] item = new int[] { slotIndex2 % 8, slotFlags[slotIndex2], 0 };
                                        game.animQueue.add(item);
                                    } else {
                                        showDialog((byte) 0, "\u6280\u80fd\u961f\u5217\u5df2\u6ee1\uff0c\u65e0\u6cd5\u6dfb\u52a0\uff01", null, 0, 0, 0, 0, 0, 4);
                                    }
                                }
                                return;
                            }

                            case 131072:
                            case 0x80000:
                                phase--;
                                selectedIndex = cursorX;
                                columnIndex = cursorY;
                                return;
                        }
                        return;
                    }
                }
                return;
            }

            case 4:
                // handleAction(5) is tried only while the panel selection lies inside the item
                // list. Confirm checks the same bound before confirmEntry.
                if (inventoryPanel.selectedIndex >= inventoryPanel.items.count() || !handleAction(5)) {
                    switch (MainScreen.clipY) {
                        case 32:
                        case 0x40000:
                            if (inventoryPanel.selectedIndex < inventoryPanel.items.count()) {
                                confirmEntry();
                            }
                            break;

                        case 0x80000:
                            phase--;
                            loadMode();
                            break;
                    }
                    inventoryPanel.handleKey();
                }
                return;

            case 5:
                switch (phase) {
                    case 0:
                    case 1: {
                        switch (MainScreen.clipY) {
                            case 2:
                            case 0x80:
                                if (selectedIndex > 0) {
                                    selectedIndex--;
                                }
                                return;

                            case 4:
                            case 0x2000:
                                if (selectedIndex < categoryList.count() - 1) {
                                    selectedIndex++;
                                }
                                return;

                            case 8:
                            case 0x200:
                                // lastKey is the open submenu: 0 is the root, 1 is volume, 2 is
                                // the toggles and 3 is help pages.
                                switch (lastKey) {
                                    case 1:
                                        // step the level down by 10, wrapping from 0 to 90
                                        switch (selectedIndex) {
                                            case 0:
                                                // A volume of -1 opens the purchase screen instead
                                                // of changing.
                                                if (game.musicVolume == -1) {
                                                    game.openPurchase(0, 5);
                                                } else {
                                                    game.musicVolume = game.musicVolume != 0 ? game.musicVolume - 10 : 90;
                                                }
                                                break;

                                            case 1:
                                                if (game.soundVolume == -1) {
                                                    game.openPurchase(0, 5);
                                                } else {
                                                    game.soundVolume = game.soundVolume != 0 ? game.soundVolume - 10 : 90;
                                                }
                                                break;
                                        }
                                        break;
                                }
                                return;

                            case 16:
                            case 0x800:
                                increaseSetting();
                                return;

                            case 32:
                                switch (lastKey) {
                                    case 0:
                                        // lastTouch keeps the root row so the back key can return
                                        // to it.
                                        lastTouch = selectedIndex;
                                        switch (selectedIndex) {
                                            case 0:
                                                game.resumeGame();
                                                rebuildSettings();
                                                return;

                                            case 1:
                                            case 2:
                                            case 3:
                                                lastKey = (byte) selectedIndex;
                                                selectedIndex = 0;
                                                rebuildSettings();
                                                return;

                                            case 4:
                                                game.showHelp(1);
                                                return;
                                        }
                                        return;

                                    case 1:
                                        increaseSetting();
                                        return;

                                    case 2:
                                        switch (selectedIndex) {
                                            case 0:
                                                game.soundEnabled = !game.soundEnabled;
                                                if (game.soundEnabled) {
                                                    game.startSound();
                                                } else {
                                                    game.stopSound();
                                                }
                                                break;

                                            case 1:
                                                // Difficulty cycles through 0, 1 and 2, and the
                                                // viewport is updated after each change.
                                                game.difficulty = (byte) (game.difficulty == 2 ? 0 : game.difficulty + 1);
                                                game.updateViewport();
                                                break;

                                            case 2:
                                                game.autoAttack = !game.autoAttack;
                                                break;
                                        }
                                        rebuildSettings();
                                        return;

                                    case 3:
                                        phase++;
                                        // Help pages are named help_01 and up from the selected
                                        // row. Phase 2 then forwards keys to the help view.
                                        game.showHelpPage("help_0" + (selectedIndex + 1), 0, null, 170, 220);
                                        return;
                                }
                                return;

                            case 0x80000: {
                                // The back key leaves the root menu by dropping a phase. Inside a
                                // submenu it returns to the root row that was last chosen.
                                if (lastKey == 0) {
                                    phase--;
                                } else {
                                    lastKey = 0;
                                    selectedIndex = lastTouch;
                                    rebuildSettings();
                                }
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        if (MainScreen.clipY == 0x80000) {
                            phase--;
                        }
                        game.handleHelpKeys();
                        return;
                    }
                }
                return;
        }
    }

}
