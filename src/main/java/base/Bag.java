/*
 * Runs the in-game menu pages and their item, skill, quest, settings, shop, teleport and map views
 * for a GameCanvas, keeping cursor, list and popup state between frames. Image loading is spread
 * over several frames by game.modeStep (loadImages, loadMapView); after that, updateMenu reads one
 * frame of key codes and paintPanel or renderState draws the result. Keys go first to any overlay
 * held in actionState (23 message box, 24 action list, 25 trade box), then to the tab bar while
 * phase is 0, then to the page chosen by mode. refreshPanel rebuilds the item lists in a fixed
 * order: it clears them, refills them from game.bagItems and game.propItems, then rebinds
 * inventoryPanel. Tip text for items, skills and quests is built in the shared
 * GameCanvas.textBuffer, sized through tipWidth and tipLines, and opened by showDialog, while the
 * cooldown counter paces how often a tip opens by itself.
 */
package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 背包、技能、任务、商店等界面的数据与逻辑。
 */
public final class Bag implements Runnable {
    /**
     * Page shown by the menu. On the tab bar updateMenu cycles it through 0 to 5. openShopTab and
     * enterShop set 8, and openTeleportList sets 9; each first saves the old value in savedMode so
     * that closeShop or clearTempImages can put it back. resetMenu turns any value above 5 into 0.
     */
    protected byte mode;
    /**
     * Depth inside the current page. At 0 the tab bar has focus; confirm raises it and code
     * 0x80000 lowers it. Modes 1, 2, 3 and 5 use 2 for an inner level: the item list, the skill
     * queue editor or a help page.
     */
    private byte phase;
    /**
     * Mode to return to when a shop or the teleport list closes.
     */
    private byte savedMode;
    /**
     * Flags for the 16 cells of the skill queue editor, rebuilt when code 131072 opens it. Cells 0
     * to 7 hold -1 for each learned skill. Cells 8 to 15 hold the stack count that getItemValue
     * returns for prop ids 1026 to 1033, cut to a byte. Zero marks an empty cell, which cannot be
     * queued.
     */
    private byte[] slotFlags = new byte[16];
    /**
     * Overlay now open: 0 none, 23 message box, 24 action list, 25 buy or sell box. updateMenu and
     * paintPanel test it before anything else, so while it is nonzero the page under it takes no
     * keys.
     */
    protected int actionState;
    /** ui/ui2 图片 */
    private Image cursorImage;
    /** ui/skill_2 图片 */
    protected Image backgroundImage;
    /** ui/skill_3 图片 */
    protected Image backgroundImage2;
    /** ui/skill_4 图片 */
    protected Image iconImage;
    /** 标题图片（ui/ui_title） */
    private Image titleImage;
    /** 矩形框图像（ui/skill_rect） */
    private Image frameImage;
    /** 选择框图像（ui/chosse_frame） */
    protected Image borderImage;
    /** 选中鼠标图像（ui/chosse_mouse） */
    protected Image chooseMouseImage;
    /** ui/ui3 图片 */
    private Image iconImage2;
    /** 背包字体图（ui/font_bag） */
    private Image bagFontImage;
    /** ui/ui6 图片 */
    private Image digitSheet;
    /** ui/ui4 图片 */
    private Image digitSheetB;
    /** 箭头图（ui/jiantou） */
    private Image arrowImage;
    /** ui/list 图片 */
    private Image listImage;
    /** 技能字体图（ui/skillFont） */
    private Image skillFontImage;
    /** 金钱图片（ui/money） */
    protected Image moneyImage;
    /**
     * Corner ornament loaded by setBackgroundVisible and drawn four times, flipped, by
     * paintBackdrop.
     */
    private Image backdrop;
    /** 任务图片（ui/task） */
    protected Image taskImage;
    /** 当前选中索引 */
    private int selectedIndex;
    /**
     * Second cursor coordinate, used as the column on the point page, the skill grid and the queue
     * editor.
     */
    private int columnIndex;
    /**
     * Points spread over bonusValues but not yet committed. Row 4 of the point page shows
     * stats[21] minus this value, and resetSelection sets it back to 0.
     */
    private int allocatedPoints;
    /** 动作按钮标签（使用/装备/鉴定/卖/买/属性/描述/打开/挑战/快捷键7/快捷键9） */
    private String[] actionLabels = {"使用", "装备", "鉴定", "卖", "买", "属性", "描述", "描述", "打开",
            "挑战", "快捷键 7", "快捷键 9"};
    /** 光环与效果名称（冰冻光环/狂热光环 等） */
    private String[] auraNames = {"冰冻光环", "狂热光环", "甲循光环", "恢复光环", "辉煌光环", "速度光环",
            "冰霜效果", "灼烧效果", "撕裂效果", "麻痹效果"};
    /** 技能名称 */
    private String[] skillNames = {"六丁护体", "天石陨落", "光雷斩", "电闪雷鸣", "风雷破杀", "太极护体",
            "气势如虹", "突刺", "跑", "枪专精", "易筋经", "连击"};
    /** 品质名称（普通/优良/精良/传奇/神器） */
    private String[] qualityNames = {"普 通", "优 良", "精 良", "传 奇", "神 器"};
    /** 物品类型名称（消耗/消耗/消耗/特殊/材料/宝箱/钥匙/技能卷轴/鉴定/复活/挑战/特殊） */
    private String[] itemTypeNames = {"消耗物品", "消耗物品", "消耗物品", "特殊物品", "材料物品", "宝箱", "钥匙",
            "技能卷轴", "鉴定卷轴", "复活", "挑战", "特殊物品"};
    /** 任务类型标签（收集/杀敌/探索/任务类型/任务描述） */
    private String[] taskLabels = {"收集", "杀敌", "探索", "任务类型：", "任务描述："};
    /** 商店菜单标签 */
    private String[] menuLabels = {"超值大礼包", "跑功能", "兑换金钱", "宝箱钥匙", "等级提升", "神秘商店"};
    /**
     * Pending points for rows 0 to 3 of the point page. game.stats does not change until row 4,
     * column 0 is confirmed. Until then paintBody and renderState preview the totals with these
     * values added.
     */
    private int[] bonusValues = new int[4];
    /** 滚动列表 */
    private ScrollList inventoryPanel;
    /** 游戏主类引用 */
    private GameCanvas game;
    /**
     * Frame of the hero animation in paintBody, advanced once per paint.
     */
    private int heroFrame;
    /** "..." 的文本宽度 */
    protected int ellipsisWidth;
    /**
     * Pixel width of the name that may scroll. layoutLabel or buySelectedItem measures it.
     */
    private int labelWidth;
    /**
     * Visible width of the scrolling name: 68 on the equipment page and boxWidth - 20 in the
     * gamble result box.
     */
    private int labelBoxWidth;
    /**
     * Scroll position of that name; drawLabel subtracts it from labelBoxWidth to place the text.
     */
    private int labelScroll;
    /**
     * Text layout used by every message box. showMessage creates it on first use;
     * releaseResources(1) and closing the map view drop it.
     */
    protected LyricView textView;
    /**
     * Skill grid cursor saved while the queue editor is open and restored when the editor closes.
     */
    private int savedRow = 0;
    private int savedColumn = 0;
    /**
     * Frame 0 to 4 of the animated cursor that drawAnimatedIcon draws.
     */
    private int cursorFrame;
    /**
     * Pixel width of digits 0 to 9 in both digit sheets, indexed by digit value.
     */
    private static byte[] digitWidths = {8, 6, 7, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Left edge of each digit in digitSheet. Each entry is the sum of the widths before it, for
     * example 14 = 8 + 6 for digit 2.
     */
    private static byte[] digitOffsets = {0, 8, 14, 21, 29, 37, 45, 53, 61, 69};
    /**
     * Holds the same running offsets as digitOffsets and must also follow digitWidths if any width
     * changes.
     */
    private static byte[] digitOffsetsB = {0, 8, 14, 21, 29, 37, 45, 53, 61, 69};

    /**
     * Source x, y pairs in iconImage2 of the 39 by 12 tab caption, one pair for each of modes 0 to
     * 5. paintTabs reads the pair at mode * 2.
     */
    private byte[] iconCoords = {54, 0, 93, 0, 54, 11, 54, 23, 93, 11, 93, 23};

    /**
     * Display names of the equipped item of types 1 to 4, indexed by type - 1. recalculate fills
     * them; the equipment page draws them and may cut them short with "...".
     */
    private String[] equippedNames = new String[4];

    /**
     * Field 20 of each equipped item, used as the colour style of its name.
     */
    protected short[] equippedQuality = new short[4];

    /**
     * Unequipped items of types 1 to 4, split out by refreshItemLists. Each list has a name list
     * below with the same order and size, built by copyItems, and bindCurrentList always binds the
     * two as a pair.
     */
    private ObjectList weaponList = new ObjectList();
    private ObjectList armorList = new ObjectList();
    private ObjectList accessoryList = new ObjectList();
    private ObjectList defBar = new ObjectList();
    private ObjectList weaponNames = new ObjectList();
    private ObjectList armorNames = new ObjectList();
    private ObjectList accessoryNames = new ObjectList();
    private ObjectList defBarNames = new ObjectList();
    /** 所有物品合并列表 */
    private ObjectList allItems = new ObjectList();
    /** 合并列表视图副本 */
    private ObjectList allItemNames = new ObjectList();
    /** propItems 中物品的“名称 X 数量”文本 */
    private ObjectList buffNames = new ObjectList();
    /**
     * Totals of fields 5, 6 and 9 to 19 over every equipped piece, plus set bonuses. recalculate
     * rebuilds them through accumulateEquipment(equipStats, null).
     */
    private short[] equipStats = new short[26];
    /**
     * The same totals with the selected list item standing in for the worn piece of its type, so
     * the equipment page can draw each difference.
     */
    private short[] previewStats = new short[26];
    /**
     * (set index, piece count) pairs of the set bonuses active on the equipped pieces. Four bytes
     * hold two pairs; that is enough because every bonus needs at least 2 of the 4 slots.
     */
    private byte[] primarySets = new byte[4];
    /**
     * The same pairs from the last preview pass. buildAttributeText reads them for items that are
     * not equipped.
     */
    private byte[] secondarySets = new byte[4];

    /**
     * Number of pairs written to primarySets and secondarySets.
     */
    private byte primarySetCount;
    private byte secondarySetCount;
    /**
     * Type of the candidate piece during the current accumulateEquipment pass, or -1 in the pass
     * over equipped items only.
     */
    private short previewSlot;
    /**
     * Levels added to skills 5, 6, 7 and 11 by the active set bonus (bonus field 6).
     */
    protected short physicalSkillBonus;
    /**
     * Levels added to skills 0 to 4 by the active set bonus (bonus field 7).
     */
    protected short magicSkillBonus;
    /**
     * Top left of the action list and the trade box. layoutPanel and openTradeDialog move it 10
     * right and 5 down on each call, then pull it back inside the right and bottom limits.
     */
    protected int panelX;
    protected int panelY;
    /**
     * First text position inside the popup, 4 pixels in from panelX and panelY.
     */
    private int contentX;
    private int contentY;
    /**
     * Popup size from the latest layoutPanel or openTradeDialog.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * Row pitch of the popup: font height plus rowSpacing.
     */
    private int lineHeight;
    private int rowSpacing = 2;
    /**
     * Width of the widest label expected in the action list; panelWidth is this plus 10.
     */
    private int baseWidth;
    /**
     * Highlighted row of the action list; it wraps in both directions.
     */
    private byte actionRow;
    /**
     * Rows in the popup. The trade box also uses it to choose between its 3-row and 5-row forms.
     */
    private int lineCount;
    /**
     * Action codes stored as decimal strings, in display order. Each code indexes actionLabels and
     * selects a branch in updateMenu.
     */
    private ObjectList actionList = new ObjectList();

    /**
     * Kind of message box, which picks its header in paintPanel: 0 plain text, 1 and 3 quality
     * header, 2 loot list, 4 prop type header, 5 skill tip, 6 quest tip, 7 gamble result.
     */
    private byte dialogType;
    /**
     * Final bounds of the message box after showDialog has clamped them to the screen.
     */
    private int boxLeft;
    private int boxTop;
    private int boxWidth;
    private int boxHeight;
    /**
     * Where the textView page is drawn inside the box.
     */
    private int textX;
    private int textY;
    /**
     * Header index for the message box. For equipment it indexes qualityNames; for a prop it is
     * the prop type, which paintPanel shifts by 5 to index itemTypeNames.
     */
    private int itemKind;
    /**
     * Point the opening animation of the box starts from.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Paints left in the opening animation. While it is nonzero the message box takes no keys.
     */
    private int openingSteps;
    /**
     * Idle counter that paces automatic tips. Any key press resets it to RECOVER_DELAY, and each
     * refused handleAction call lowers it by one. A tip may open only when it reaches 0.
     */
    private int cooldown;
    /**
     * Item created by the last gamble purchase. Dialog type 7 shows it, and closeShop drops it.
     */
    private short[] gambledItem;
    /**
     * Starting value of cooldown, and the value it is reset to after each key press.
     */
    private static int RECOVER_DELAY = GameCanvas.TWO_SECONDS;
    /**
     * Cleared when a tip opens and set again while cooldown counts down, so one idle period opens
     * at most one tip.
     */
    private boolean actionReady = true;
    /**
     * Text lines in the tip being built; getTipHeight turns the count into pixels.
     */
    private byte tipLines;
    /**
     * Width of the tip being built. It starts at 100 and appendTipLine widens it.
     */
    private int tipWidth;
    /**
     * Shop tab whose lists inventoryPanel shows in mode 8. Tabs 0 to 4 are NPC tabs loaded by
     * openShopTab; tab 5 is the shop opened by enterShop.
     */
    private int shopTab;
    /**
     * 0 while buying and 1 while selling in the trade box.
     */
    private int tradeMode;
    /**
     * Units in the trade box, never below 1.
     */
    private int quantity;
    /**
     * NPC whose portrait paintShopPanel draws.
     */
    private int shopNpcId;
    /**
     * Stock of each NPC shop tab (0 equipStock, 1 gambleStock, 2 potionStock, 3 rolledStock, 4
     * challengeStock). openShopTab loads each once and reset empties them. The name lists below
     * match them entry for entry.
     */
    protected ObjectList rolledStock = new ObjectList();
    protected ObjectList equipStock = new ObjectList();
    protected ObjectList potionStock = new ObjectList();
    protected ObjectList gambleStock = new ObjectList();

    protected ObjectList challengeStock = new ObjectList();

    protected ObjectList rolledNames = new ObjectList();

    protected ObjectList equipNames = new ObjectList();
    protected ObjectList potionNames = new ObjectList();
    protected ObjectList gambleNames = new ObjectList();

    protected ObjectList challengeNames = new ObjectList();
    private Image mapImage;

    private Image mapBorderImage;

    private Image mapFontImage;

    protected int locationId;
    protected int roleMapX;
    protected int roleMapY;

    /**
     * Top left of the 160 by 98 window of mapImage that paintMapView shows.
     */
    private int mapScrollX;
    private int mapScrollY;
    /**
     * Lines of the last loot box. Each is an item name followed by one digit for its quality
     * style.
     */
    private ObjectList equipmentLines = new ObjectList(5);
    /**
     * Quest rows read by loadTasks, each a String[] from a task file. In mode 4 inventoryPanel
     * uses this list as both items and labels.
     */
    protected ObjectList taskList = new ObjectList(5);
    /**
     * Open settings submenu.
     */
    private byte menuPage;
    /**
     * Root row to highlight again when a submenu closes.
     */
    private int rootRow;

    /**
     * Rows of the settings page. buildMenuEntries rebuilds them whenever a setting changes.
     */
    private ObjectList menuEntries = new ObjectList();

    /**
     * True while the item list of the shop menu is open instead of its six-row menu.
     */
    private boolean inMysteryShop;
    /**
     * Items of the shop opened by enterShop. Each call appends to the list, and handleMenuKey
     * empties it when that shop closes.
     */
    private ObjectList mysteryStock = new ObjectList();
    private ObjectList mysteryNames = new ObjectList();
    /**
     * One row of the teleport table for each nonzero game.flags entry.
     */
    private ObjectList destinations = new ObjectList();

    /**
     * 构造函数
     *
     * @param gc 游戏主类引用
     */
    public Bag(GameCanvas gc) {
        // The list panel keeps a reference back to this object. The width of "..." is measured
        // once, for the name cutting in renderState.
        this.game = gc;
        this.inventoryPanel = new ScrollList(gc, this);
        this.ellipsisWidth = gc.font.stringWidth("...");
    }

    /**
     * 按当前加载步骤分批加载界面图片并初始化列表
     */
    protected final void loadImages() {
        // Each call does one step for the current game.modeStep, so the loads are spread over
        // several calls. Steps 0 to 2 load a group only when its first image is still null, so
        // images kept from an earlier opening are reused.
        switch (this.game.modeStep) {
            case 0: {
                this.game.pageView = null;

                this.game.manageImages(true);

                // Step 0 clears the item lists before anything loads, so the refill in step 3
                // starts from empty lists.
                this.releaseResources(0);

                if (this.cursorImage == null) {
                    this.cursorImage = GameUtils.loadImage("/ui/ui2");
                    this.backgroundImage = GameUtils.loadImage("/ui/skill_2");
                    this.backgroundImage2 = GameUtils.loadImage("/ui/skill_3");
                    this.taskImage = GameUtils.loadImage("/ui/task");
                    break;
                }
                break;
            }
            case 1: {
                if (this.iconImage == null) {
                    this.iconImage = GameUtils.loadImage("/ui/skill_4");
                    this.titleImage = GameUtils.loadImage("/ui/ui_title");
                    this.frameImage = GameUtils.loadImage("/ui/skill_rect");
                    this.borderImage = GameUtils.loadImage("/ui/chosse_frame");
                    this.chooseMouseImage = GameUtils.loadImage("/ui/chosse_mouse");
                    break;
                }
                break;
            }
            case 2: {
                if (this.iconImage2 == null) {
                    this.iconImage2 = GameUtils.loadImage("/ui/ui3");
                    this.bagFontImage = GameUtils.loadImage("/ui/font_bag");
                    this.digitSheet = GameUtils.loadImage("/ui/ui6");
                    this.digitSheetB = GameUtils.loadImage("/ui/ui4");
                    this.arrowImage = GameUtils.loadImage("/ui/jiantou");
                    this.listImage = GameUtils.loadImage("/ui/list");
                    this.skillFontImage = GameUtils.loadImage("/ui/skillFont");
                    this.setBackgroundVisible(true);
                }
                if (this.moneyImage == null) {
                    this.moneyImage = GameUtils.loadImage("/ui/money");
                    break;
                }
                break;
            }
            case 3: {
                // Step 3 rebuilds the item lists, recomputes the equipment totals and lays out the
                // page for the current mode, with the cursor at 0, 0.
                this.selectedIndex = 0;
                this.columnIndex = 0;
                this.refreshItemLists();
                this.recalculate();
                this.resetMenu();
                break;
            }
            case 4: {
                // 加载任务
                this.loadTasks();
                // Step 4 loads the quest list, arms the tip pacing so no tip opens at once, and
                // sets game.state to 24.
                this.cooldown = RECOVER_DELAY;
                this.game.state = 24;
                break;
            }
            default: {
                break;
            }

        }
    }

    /**
     * 刷新物品列表
     */
    protected final void refreshItemLists() {
        // Items are sorted by column 3 before they are split, so each list below keeps that order.
        // The lists are appended to and never cleared here, so a caller must clear them first, as
        // refreshPanel and loadImages do through releaseResources(0).
        this.game.sortDescending(this.game.bagItems, 3);
        this.game.sortAscending(this.game.propItems, 3);
        short[] itemAttrs;
        for (int i = 0; i < this.game.bagItems.count(); ++i) {
            itemAttrs = (short[]) this.game.bagItems.getItem(i);
            // Only items with field 25 equal to 0 are listed. The equip action sets field 25 to 1
            // on the worn piece, which leaves that piece out. Types outside 1 to 4 are skipped.
            if (itemAttrs[25] == 0) {
                switch (itemAttrs[1]) {
                    case 1: {
                        // 添加到武器列表
                        this.weaponList.add(itemAttrs);
                        break;
                    }
                    case 2: {
                        // 添加到护甲列表
                        this.armorList.add(itemAttrs);
                        break;
                    }
                    case 3: {
                        // 添加到饰品列表
                        this.accessoryList.add(itemAttrs);
                        break;
                    }
                    case 4: {
                        // 添加到防御栏列表
                        this.defBar.add(itemAttrs);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

        }

        this.copyItems(this.armorList, this.armorNames);
        this.copyItems(this.accessoryList, this.accessoryNames);
        this.copyItems(this.weaponList, this.weaponNames);
        this.copyItems(this.defBar, this.defBarNames);
        // allItems is cleared here and refilled in type order 1, 2, 3, 4, so the bag page shows
        // all unworn equipment grouped by type.
        this.allItems.clear();
        for (int i = 0; i < this.weaponList.count(); ++i) {
            this.allItems.add(this.weaponList.getItem(i));
        }

        for (int j = 0; j < this.armorList.count(); ++j) {
            this.allItems.add(this.armorList.getItem(j));
        }

        for (int k = 0; k < this.accessoryList.count(); ++k) {
            this.allItems.add(this.accessoryList.getItem(k));
        }

        for (int m = 0; m < this.defBar.count(); ++m) {
            this.allItems.add(this.defBar.getItem(m));
        }

        this.copyItems(this.allItems, this.allItemNames);

        // Each prop gets a label of its name, " X " and its count from DURABILITY_INDEX. Only
        // releaseResources clears buffNames, so it matches propItems entry for entry only when
        // that ran first.
        for (int i = 0; i < this.game.propItems.count(); ++i) {
            short[] item = (short[]) this.game.propItems.getItem(i);
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(this.game.loadItemName(item[0]));
            GameCanvas.textBuffer.append(" X ");
            GameCanvas.textBuffer.append(item[GameCanvas.DURABILITY_INDEX]);
            this.buffNames.add(GameCanvas.textBuffer.toString());
        }
        // Measures the equipment name under the cursor again, since the lists may have changed.
        this.layoutLabel();
    }

    /**
     * 改变数量
     */
    private void changeCount(boolean isIncrement) {
        if (isIncrement) {
            // allocatedPoints is the total spread across bonusValues and may not pass stats[21]. At
            // the cap, an increment opens purchase 4 instead.
            if (this.allocatedPoints < this.game.stats[21]) {
                this.bonusValues[this.selectedIndex]++;
                this.allocatedPoints++;
            } else {
                this.game.openPurchase(4, -1);
            }
        } else {
            // A slot never goes below zero. So if allocatedPoints starts equal to the sum of
            // bonusValues, it stays equal.
            if (this.bonusValues[this.selectedIndex] != 0) {
                this.bonusValues[this.selectedIndex]--;
                this.allocatedPoints--;
            }
        }
    }

    /**
     * 升级当前选中的技能
     */
    private void upgradeSkill() {
        // Skill 8 never gains levels here. Selecting it only opens purchase 1 with -11, and only
        // while game.lockB is 0.
        if (this.getSelectedSkill() == 8) {
            if (this.game.lockB == 0) {
                this.game.openPurchase(1, -11);
            }
            return;
        }
        // Each failed check below returns before any point is spent. The first two also open a
        // purchase prompt with a reason code.
        if (this.game.stats[22] == 0) {
            this.game.openPurchase(4, -2);
            return;
        }
        byte skill = this.getSelectedSkill();
        if (this.game.stats[1] < Bag.getRequiredLevel(skill)) {
            this.game.openPurchase(4, -13);
            return;
        }
        // Level 20 is the cap; at the cap the call does nothing and shows nothing.
        if (this.game.skillLevels[skill] >= 20) {
            return;
        }
        // 技能前置判断
        switch (skill) {
            case 0: {
                this.addEntry(skill, -1);
                break;
            }
            case 1: {
                if (this.game.skillLevels[0] == 0) return;
                this.addEntry(skill, -1);
                break;
            }
            case 2: {
                if (this.game.skillLevels[1] == 0) return;
                this.addEntry(skill, -1);
                break;
            }
            case 3: {
                if (this.game.skillLevels[2] == 0) return;
                this.addEntry(skill, -1);
                break;
            }

            case 4: {
                if (this.game.skillLevels[3] == 0) return;
                this.addEntry(skill, -1);
                break;
            }
            case 5: {
                if (this.game.skillLevels[10] == 0) return;
                this.addEntry(skill, -1);
                break;
            }
            case 6: {
                if (this.game.skillLevels[11] == 0) return;
                this.addEntry(skill, -1);
                break;
            }

            case 7: {
                if (this.game.skillLevels[6] == 0) return;
                this.addEntry(skill, -1);
                break;
            }
            default: {
                break;
            }
        }
        // The level rises, and one point of stats[22] is spent, only after every check has passed.
        this.game.skillLevels[skill]++;
        this.game.stats[22]--;
        switch (skill) {
            case 8: {
                break;
            }
            // Skills 9 to 11 gain one level of their bonus. Every other skill triggers a full stat
            // recalculation instead.
            case 9:
            case 10:
            case 11: {
                this.applySkillBonus(skill, 1, true);
                break;
            }
            default: {
                this.game.recalcStats();
                break;
            }
        }
        return;
    }

    /**
     * 切换页签
     */
    private void toggleTab() {
        // Page 0 of the bag shows props and page 1 all unworn equipment, so setStyle gets 2 or 1.
        // The highlight stays hidden until the list is entered.
        this.selectedIndex = this.selectedIndex == 0 ? 1 : 0;
        this.showHeader();
        this.inventoryPanel.setStyle(2 - this.selectedIndex);
        this.inventoryPanel.hasSelection = false;
    }

    /**
     * 将源列表中物品的名称文本追加到目标列表
     */
    private void copyItems(ObjectList src, ObjectList names) {
        // Appends to names. Callers clear the name list before rebuilding, so the i-th name
        // belongs to the i-th item.
        for (int i = 0; i < src.count(); ++i) {
            short[] item = (short[]) src.getItem(i);
            names.add(this.game.buildItemName(item));
        }
    }

    /**
     * Handles one frame of input from GameCanvas.pressedKeys and previousKeys. Each branch returns after
     * handling its code, so one code never triggers two actions in the same call.
     */
    protected final void updateMenu() {
        // Any nonzero code re-arms cooldown to the full RECOVER_DELAY, unless it is already there.
        if (cooldown != RECOVER_DELAY) {
            if (GameCanvas.pressedKeys != 0 || GameCanvas.previousKeys != 0) {
                cooldown = RECOVER_DELAY;
            }
        }

        // An open overlay handles the key by itself. Every overlay case returns, so neither the
        // tab bar nor the page below sees the key in the same call.
        switch (actionState) {
            case 23: {
                // A message box is open: swallow keys while it is locked or is a submenu
                boolean handled;
                if (openingSteps != 0) {
                    game.clearKeys();
                    handled = true;
                } else if (dialogType == 7) {
                    if (GameCanvas.pressedKeys != 0) {
                        showAttributeTip(gambledItem, panelX, panelY);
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
                // Codes 32, 0x40000 and 0x80000 set actionState to 0 here, and the switch below
                // closes box types 0 to 6 on any other nonzero key as well. So every key press
                // that reaches this point closes the box.
                switch (GameCanvas.pressedKeys) {
                    case 32:
                    case 0x40000:
                        actionState = 0;
                        break;

                    case 0x80000:
                        actionState = 0;
                        break;
                }
                if (GameCanvas.pressedKeys != 0) {
                    switch (dialogType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            actionState = 0;
                            // The closed box stays on screen until something repaints it. The shop
                            // (game.state 25) therefore redraws at once, and so does a skill tip
                            // closed in phase 2, which redraws both skill pages and the tabs.
                            if (game.state == 25) {
                                game.paintScreen();
                                paintShop(game.graphics);
                            }
                            if (dialogType == 5 && phase == 2) {
                                paintDialog(game.graphics);
                                drawSkillPage(game.graphics);
                                drawQueuePage(game.graphics);
                                paintTabs(game.graphics);
                            }
                            break;
                    }
                }
                return;
            }

            case 24: {
                // Codes 2 and 0x80 move the highlight back and 4 and 0x2000 move it forward; both
                // directions wrap.
                switch (GameCanvas.pressedKeys) {
                    case 2:
                    case 0x80:
                        // Adding count - 1 before % keeps the result non-negative. For example,
                        // actionRow 0 with 3 entries gives (0 + 2) % 3 = 2, which wraps to the
                        // last entry. actionList must not be empty, because % 0 throws
                        // ArithmeticException.
                        actionRow = (byte) ((actionRow + actionList.count() - 1) % actionList.count());
                        return;

                    case 4:
                    case 0x2000:
                        actionRow = (byte) ((actionRow + 1) % actionList.count());
                        return;

                    case 32:
                    case 0x40000: {
                        // Each actionList entry is a numeric string whose value selects the action
                        // run below.
                        switch (Integer.parseInt((String) actionList.getItem(actionRow))) {
                            case 0: {
                                // Action 0 uses the selected prop. On success the lists are
                                // rebuilt and the list closes. When applyItem restores nothing, a
                                // status message for the item opens instead and the prop is kept.
                                short[] item = inventoryPanel.getSelectedItem();
                                if (applyItem(item[0])) {
                                    refreshPanel();
                                    actionState = 0;
                                } else {
                                    String msg = GameCanvas.getStatusMessage(item);
                                    showDialog((byte) 0, msg, null, 0, 0, 0, 0, 0, 4);
                                }
                            }
                            break;

                            // Action 1 equips the item. Field 2 holds the level the item needs
                            // (the tip shows it under that label) and is checked against stats[1].
                            // The worn piece of the same type is unmarked before this one is
                            // marked, which keeps one marked piece per type.
                            case 1: {
                                actionState = 0;
                                short[] item = inventoryPanel.getSelectedItem();
                                short price = item[2];

                                if (game.stats[1] >= price) {
                                    short[] prev = findActiveItem(item[1]);
                                    if (prev != null) {
                                        prev[25] = 0;
                                    }
                                    item[25] = 1;
                                    // recalculate runs after the marks change, so equipStats,
                                    // maxStats and the slot names reflect the new piece.
                                    recalculate();
                                    showDialog((byte) 0, "\u88c5\u5907\u6210\u529f\uff01", null, 0, 0, 0, 0, 0, 4);
                                    game.updateSkillAssets();
                                    // messageLabel is cleared so it is rebuilt for the new
                                    // equipment.
                                    GameCanvas.colorRow = null;
                                    updateGaugePercent();
                                } else {
                                    game.openPurchase(4, -8);
                                }
                                // These two calls run on both paths, so the lists are rebuilt even
                                // when the level check failed.
                                game.recomputeStats();
                                refreshPanel();
                            }
                            break;

                            // Action 2 identifies. It costs nothing while game.difficulty2 is
                            // nonzero; otherwise it consumes one prop 1038. Without that prop the
                            // list closes and purchase 0 opens with -5.
                            case 2: {
                                boolean canIdentify = game.difficulty2 != 0;
                                if (!canIdentify) {
                                    canIdentify = consumeItem((short) 1038);
                                    if (canIdentify) {
                                        refreshPanel();
                                    }
                                }
                                if (canIdentify) {
                                    short[] item = inventoryPanel.getSelectedItem();
                                    game.applyModifier(item, 1);
                                    // Only the view copy for the item's group (field 1 = 1..4) is
                                    // rebuilt from its source list. allItemNames is always
                                    // rebuilt.
                                    switch (item[1]) {
                                        case 1:
                                            weaponNames.clear();
                                            copyItems(this.weaponList, weaponNames);
                                            break;
                                        case 2:
                                            armorNames.clear();
                                            copyItems(this.armorList, armorNames);
                                            break;
                                        case 3:
                                            accessoryNames.clear();
                                            copyItems(this.accessoryList, accessoryNames);
                                            break;
                                        case 4:
                                            defBarNames.clear();
                                            copyItems(this.defBar, defBarNames);
                                            break;
                                    }
                                    allItemNames.clear();
                                    copyItems(this.allItems, allItemNames);
                                    // Rebinding points inventoryPanel at the rebuilt name lists so
                                    // the new name shows.
                                    bindCurrentList();
                                    showDialog((byte) 0, "\u9274\u5b9a\u5b8c\u6bd5", null, 0, 0, 0, 0, 0, 4);
                                } else {
                                    actionState = 0;
                                    game.openPurchase(0, -5);
                                }
                            }
                            break;

                            // Action 3 sells. A prop gets the 5-row box with a quantity; any other
                            // item gets the 3-row box, where the quantity stays 1.
                            case 3: {
                                short[] item = inventoryPanel.getSelectedItem();
                                openTradeDialog(1, GameCanvas.isPropId(item[0]));
                            }
                            break;

                            case 4: {
                                actionState = 0;
                                short[] selected = inventoryPanel.getSelectedItem();
                                int price = game.getStat(inventoryPanel.getSelectedItem(), 3);

                                // The price comes from getStat(item, 3) and must not exceed
                                // game.gold.
                                if (price > game.gold) {
                                    game.openPurchase(2, 1);
                                } else {
                                    // Props 0x419, 0x41a and 0x41b act at once instead of going
                                    // into the bag. Every other item goes to openTradeDialog,
                                    // which buys one unit at once for a non-prop.
                                    if (GameCanvas.isPropId(selected[0])) {
                                        boolean effectOk = false;
                                        switch (selected[0]) {
                                            case 0x419: {
                                                // 0x419 acts only while game.energy is below 100; at
                                                // 100 only the message appears. effectOk is set on
                                                // both paths, so the item is never added.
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
                                                // The price is field 3 of the row, taken straight
                                                // from game.gold here.
                                                game.gold -= selected[3];
                                                short level = game.stats[1];
                                                short statPoints = game.stats[22];
                                                // Reloading role.txt resets every stat. Level
                                                // (stats[1]) and stats[22] are saved first and put
                                                // back. stats[21] becomes level * 5, so level 12
                                                // gives 60, plus one more when dialog.hasQuestState(33,
                                                // 4).
                                                game.stats = GameUtils.loadShortTable("/role/role.txt");
                                                game.stats[1] = level;
                                                game.stats[21] = (short) (level * 5);
                                                game.stats[22] = statPoints;
                                                if (game.eventController.hasQuestState(33, 4)) {
                                                    game.stats[21]++;
                                                }
                                                // The reloaded stats are copied into maxStats, skill
                                                // 9's bonus is applied again to both, and
                                                // recalculate then rebuilds maxStats with the
                                                // equipment added.
                                                System.arraycopy(game.stats, 0, game.maxStats, 0, game.stats.length);
                                                applySkillBonus(9, game.skillLevels[9], true);
                                                recalculate();
                                                effectOk = true;
                                            }
                                            break;

                                            case 0x41b: {
                                                showDialog((byte) 0, "\u6280\u80fd\u6d17\u70b9\u6210\u529f!", null, 0, 0, 0, 0, 0, 4);
                                                game.dirty = true;
                                                game.gold -= selected[3];
                                                // stats[22] is reset to one point per level, with
                                                // one more when dialog.hasQuestState(2, 4).
                                                game.stats[22] = game.stats[1];
                                                if (game.eventController.hasQuestState(2, 4)) {
                                                    game.stats[22]++;
                                                }
                                                for (int skill = 0; skill < game.skillLevels.length; skill++) {
                                                    // Skill 8 keeps its level. Every other skill has
                                                    // applySkillBonus undone for its old level and is
                                                    // zeroed before skill 11 is set back to 1.
                                                    if (skill != 8) {
                                                        applySkillBonus(skill, game.skillLevels[skill], false);
                                                        game.skillLevels[skill] = 0;
                                                    }
                                                }
                                                game.skillLevels[11] = 1;
                                                // The queue is emptied to match the reset levels.
                                                // Skill 11 goes back to level 1, while its
                                                // percentages stay at the base values that
                                                // applySkillBonus set with apply false.
                                                game.skillSlots.clear();
                                                effectOk = true;
                                            }
                                            break;
                                        }
                                        // Props without a special effect, and non-props, fall
                                        // through to openTradeDialog with a matching flag.
                                        if (!effectOk) {
                                            openTradeDialog(0, true);
                                        }
                                    } else {
                                        openTradeDialog(0, false);
                                    }
                                }
                            }
                            break;

                            // Actions 5 and 7 show the attribute tip. handleAction(2) skips the
                            // cooldown check, so the tip opens at once, and setAnchor then
                            // restarts its opening animation from the panel corner.
                            case 5:
                            case 7: {
                                handleAction(2);
                                setAnchor(panelX, panelY, 3);
                            }
                            break;

                            case 6: {
                                // Action 6 shows the item's description in a box whose header is
                                // the quality name from field 20.
                                short[] item = inventoryPanel.getSelectedItem();
                                itemKind = item[20];
                                showDialog((byte) 1, loadItemDescription(item), null, panelX, panelY, 140, 150, 35, 1);
                                setAnchor(panelX, panelY, 3);
                            }
                            break;

                            case 8: {
                                actionState = 0;
                                // Action 8 opens a chest prop. It needs
                                // eventController.isOwned(2), then consumes the key prop that
                                // matches the chest: 0x3f0 needs 0x40a, 0x3f1 needs 0x40b and
                                // 0x3f2 needs 0x40c. The chest id picks loot kind 1, 2 or 3.
                                boolean hasMaterial = game.eventController.isOwned(2);
                                if (hasMaterial) {
                                    short itemId;
                                    short[] item = inventoryPanel.getSelectedItem();
                                    switch (item[0]) {
                                        case 0x3f0: {
                                            itemId = 0x40a;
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
                                // addItem run.
                                if (game.gold >= inventoryPanel.getSelectedItem()[3]) {
                                    game.gold -= inventoryPanel.getSelectedItem()[3];
                                    closeShop();
                                    game.addItem(inventoryPanel.getSelectedItem()[0], 1, inventoryPanel.getSelectedItem());
                                    game.eventController.loadEvent("5301.orz");
                                } else {
                                    game.openPurchase(2, 1);
                                }
                            }
                            break;

                            case 10: {
                                // Actions 10 and 11 bind the selected item to quick key 7 or 9.
                                // Binding the same item to both keys clears the other one, so one
                                // item is never on both.
                                game.key7Item = inventoryPanel.getSelectedItem();
                                if (game.key7Item != null) {
                                    showDialog((byte) 0, "\u8bbe\u7f6e\u5feb\u6377\u952e7\u6210\u529f", null, 0, 0, 0, 0, 0, 4);
                                    if (game.key7Item == game.key9Item) {
                                        game.key9Item = null;
                                        return;
                                    }
                                }
                            }
                            break;

                            case 11: {
                                game.key9Item = inventoryPanel.getSelectedItem();
                                if (game.key9Item != null) {
                                    showDialog((byte) 0, "\u8bbe\u7f6e\u5feb\u6377\u952e9\u6210\u529f", null, 0, 0, 0, 0, 0, 4);
                                    if (game.key7Item == game.key9Item) {
                                        game.key7Item = null;
                                    }
                                }
                            }
                            break;
                        }
                        return;
                    }

                    case 524288: {
                        // Code 0x80000 closes the list; in the shop the page under it is redrawn
                        // at once.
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
                switch (tradeMode) {
                    // Buying: quantity stays between 1 and what game.gold can pay for.
                    case 0: {
                        switch (GameCanvas.pressedKeys) {
                            case 2:
                            case 0x80: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                int price = game.getStat(selected, 3);
                                // Integer division gives the most that can be afforded. With price
                                // 30 and 300 on hand, maxBuy is 10, so a step of +10 from 5 is
                                // clamped to 10. game.gold / price throws ArithmeticException
                                // when getStat returns 0.
                                int maxBuy = game.gold / price;
                                quantity += 10;
                                if (quantity > maxBuy) {
                                    quantity = maxBuy;
                                }
                                return;
                            }

                            // Codes 4 and 0x2000 step down by 10, and 8 and 0x200 step down by 1;
                            // both stop at 1.
                            case 4:
                            case 0x2000: {
                                quantity -= 10;
                                if (quantity < 1) {
                                    quantity = 1;
                                }
                                return;
                            }

                            case 8:
                            case 0x200: {
                                if (quantity != 1) {
                                    quantity--;
                                }
                                return;
                            }

                            case 16:
                            case 0x800: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                int price = game.getStat(selected, 3);
                                // A single step up is allowed only if quantity + 1 units are
                                // affordable.
                                if (game.gold >= price * (quantity + 1)) {
                                    quantity++;
                                }
                                return;
                            }

                            case 32:
                            case 0x40000: {
                                actionState = 0;
                                // The total charged is unit price × quantity.
                                game.gold -= game.getStat(inventoryPanel.getSelectedItem(), 3) * quantity;
                                // addItem gets the selected row as a template along with the
                                // count.
                                game.addItem(inventoryPanel.getSelectedItem()[0], quantity, inventoryPanel.getSelectedItem());
                                game.paintScreen();
                                paintShop(game.graphics);
                                // dirty is set, and the success box is shown, only when
                                // shopTab is 5, and for the box only in mode 8.
                                if (shopTab == 5) {
                                    game.dirty = true;
                                }
                                if (mode == 8 && shopTab == 5) {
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

                    // Selling: for props, quantity is capped by the item's DURABILITY_INDEX field.
                    // For other items the increase keys never raise quantity.
                    case 1: {
                        switch (GameCanvas.pressedKeys) {
                            case 2:
                            case 0x80: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                if (GameCanvas.isPropId(selected[0]) && quantity < selected[GameCanvas.DURABILITY_INDEX]) {
                                    quantity += 10;
                                    if (quantity > selected[GameCanvas.DURABILITY_INDEX]) {
                                        quantity = selected[GameCanvas.DURABILITY_INDEX];
                                    }
                                }
                                return;
                            }

                            case 4:
                            case 0x2000: {
                                quantity -= 10;
                                if (quantity < 1) {
                                    quantity = 1;
                                }
                                return;
                            }

                            case 8:
                            case 0x200: {
                                if (quantity != 1) {
                                    quantity--;
                                }
                                return;
                            }

                            case 16:
                            case 0x800: {
                                short[] selected = inventoryPanel.getSelectedItem();
                                if (GameCanvas.isPropId(selected[0]) && quantity < selected[GameCanvas.DURABILITY_INDEX]) {
                                    quantity++;
                                }
                                return;
                            }

                            case 32:
                            case 0x40000: {
                                int qty = quantity;
                                short[] item;

                                actionState = 0;
                                item = inventoryPanel.getSelectedItem();
                                // Selling pays getStat(item, 4) per unit, then a non-prop loses
                                // half of one unit price. With a unit price of 41, one equipment
                                // piece pays 41 - 20 = 21.
                                game.gold += game.getStat(item, 4) * qty;

                                // non-stackable items sell at a discount
                                if (!GameCanvas.isPropId(item[0])) {
                                    game.gold -= game.getStat(item, 4) >> 1;
                                }

                                // Props drop by qty and the bag list is rebuilt with the quest
                                // list cleared and reloaded. Other items are removed as a whole entry.
                                if (GameCanvas.isPropId(item[0])) {
                                    game.consumeItem(item[0], qty);
                                    refreshPanel();
                                    taskList.clear();
                                    loadTasks();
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

        // While phase is 0 only the tab bar takes keys. Codes 8/0x200 and 16/0x800 step mode with
        // wrap between 0 and 5, and each step calls resetMenu to lay out the new page.
        switch (phase) {
            case 0: {
                // The list loses focus while the tab bar is active.
                inventoryPanel.focused = false;
                switch (GameCanvas.pressedKeys) {
                    case 8:
                    case 0x200:
                        if (mode > 0) {
                            mode--;
                        } else {
                            mode = 5;
                        }
                        resetMenu();
                        return;

                    case 16:
                    case 0x800:
                        if (mode < 5) {
                            mode++;
                        } else {
                            mode = 0;
                        }
                        resetMenu();
                        return;

                    case 32:
                    case 0x40000: {
                        // resetMenu runs after phase advances, so the tab loads in its phase-1
                        // layout.
                        phase++;
                        resetMenu();
                        game.clearKeys();
                        return;
                    }

                    case 0x80000: {
                        // Both autoUsePotions calls run before the state is reset to 0 and resources
                        // are released.
                        game.autoUsePotions(true);
                        game.autoUsePotions(false);
                        game.state = 0;
                        releaseResources(1);
                        game.manageImages(false);
                        return;
                    }
                }
                return;
            }
        }

        switch (mode) {
            case 0: {
                // The point page reads previousKeys, not pressedKeys. Rows 0 to 4 and columns 0 to
                // 1 are clamped, not wrapped.
                switch (GameCanvas.previousKeys) {
                    case 2:
                    case 0x80:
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
                        // On rows 0 to 3, column 0 adds a point and column 1 removes one. On row
                        // 4, column 0 commits every pending point, while column 1 reaches
                        // resetSelection directly and so drops them.
                        if (selectedIndex < 4) {
                            switch (columnIndex) {
                                case 0:
                                    changeCount(true);
                                    return;
                                case 1:
                                    changeCount(false);
                                    return;
                            }
                            return;
                        } else if (columnIndex == 0) {
                            // commit the allocated points to the stats
                            for (int stat = 0; stat < bonusValues.length; stat++) {
                                if (bonusValues[stat] != 0) {
                                    // Each point on row 0 adds 1 to stats[12], 1 to stats[6] and 2
                                    // to stats[7], and maxStats[6] and maxStats[7] rise by the
                                    // same amounts. Row 1 does the same with stats[15], [8] and
                                    // [9]. Three points on row 0 give +3, +3 and +6.
                                    switch (stat) {
                                        case 0:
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
                                            // getBonusPreview reads stats[14] before the lines
                                            // below raise it, so these two lines must stay first.
                                            // With stats[14] at 18 and 5 points, stats[18] gains
                                            // 23 / 10 - 18 / 10 = 1. Run after the raise, it would
                                            // measure from 23 and give 0.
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
                                            // Row 3 keeps the same order: stats[19] gains
                                            // getBonusPreview(3) before stats[13] changes.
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
                            // The spent points leave stats[21], and the damage percentages are
                            // recomputed from the raised maxStats[10] and maxStats[11].
                            game.stats[21] -= allocatedPoints;
                            updateGaugePercent();
                        }
                        resetSelection();
                        return;
                    }

                    case 0x80000:
                        // Backing out also drops the pending points.
                        phase--;
                        resetSelection();
                        return;
                }
                return;
            }

            case 1: {
                switch (phase) {
                    case 1: {
                        // While a slot with an equipped item is highlighted and the cooldown has
                        // run out, handleAction(0) opens that item's tip. It then returns true,
                        // and this frame's keys go unused.
                        if (equippedNames[selectedIndex] != null && handleAction(0)) {
                            return;
                        }
                        switch (GameCanvas.pressedKeys) {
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
                                // Confirm lays out the item list beside the slots and moves to
                                // phase 2, where keys also reach inventoryPanel.handleKey.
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
                        switch (GameCanvas.pressedKeys) {
                            case 32:
                            case 0x40000:
                                // Confirm opens the action list for the selected item; the same
                                // key is then passed on to the list.
                                buildMenu();
                                break;

                            case 0x80000:
                                phase--;
                                layoutLabel();
                                break;
                        }

                        // The list also receives the key, so it moves on its own codes.
                        inventoryPanel.handleKey();
                        return;
                    }
                }
                return;
            }

            case 2: {
                switch (phase) {
                    case 1: {
                        switch (GameCanvas.pressedKeys) {
                            case 8:
                            case 0x200:
                                // Either side key swaps between the prop page and the equipment
                                // page.
                                toggleTab();
                                return;

                            case 16:
                            case 0x800:
                                toggleTab();
                                return;

                            case 32:
                            case 0x40000:
                                phase++;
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
                        // In phase 2 the selected item's tip opens by itself once the cooldown
                        // runs out, as on the equipment page.
                        if (inventoryPanel.getSelectedItem() != null && handleAction(1)) {
                            return;
                        }
                        switch (GameCanvas.pressedKeys) {
                            case 32:
                            case 0x40000:
                                buildMenu();
                                break;

                            case 0x80000:
                                // Leaving the list resets its scroll and hides the highlight,
                                // giving back the phase-1 look.
                                phase--;
                                showHeader();
                                inventoryPanel.reset();
                                inventoryPanel.hasSelection = false;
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
                        // handleAction(3) opens the tip of the skill under the cursor once the
                        // cooldown reaches 0.
                        if (selectedIndex != -1 && handleAction(3)) {
                            return;
                        }
                        switch (GameCanvas.pressedKeys) {
                            case 32: {
                                // Confirm only shows the hint box unless getSelectedSkill() is 8. Then
                                // it falls through to upgradeSkill, as code 65536 does.
                                if (getSelectedSkill() != 8) {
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
                                // The grid has rows 0 to 3 and columns 0 to 3. Column 0 has a cell
                                // only on row 3, and column 3 has none on row 1. In column 3,
                                // moving up from row 2 jumps to row 0 and moving down from row 0
                                // jumps to row 2. Columns 1 and 2 clamp at rows 0 and 3.
                                switch (columnIndex) {
                                    case 1:
                                    case 2:
                                        if (selectedIndex != 0) {
                                            selectedIndex--;
                                        }
                                        return;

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
                                // Moving left stops at column 0 on row 3 and at column 1
                                // elsewhere. Moving right stops at column 2 on row 1 and at column
                                // 3 elsewhere, matching the cells that getSelectedSkill maps.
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
                                GameUtils.clearBytes(slotFlags);
                                // The flags are rebuilt each time the editor opens, so learned
                                // skills and prop counts are current: cells 0 to 7 get -1 for a
                                // learned skill, and cells 8 to 15 get the count of prop 1026 +
                                // (cell - 8).
                                for (int slot = 0; slot < 16; slot++) {
                                    if (slot < 8 && game.skillLevels[slot] != 0) {
                                        slotFlags[slot] = -1;
                                    } else if (slot >= 8) {
                                        slotFlags[slot] = (byte) getItemValue(slot - 8 + 1026);
                                    }
                                }
                                // The grid cursor is saved in savedRow and savedColumn and restored
                                // when the editor closes.
                                savedRow = selectedIndex;
                                savedColumn = columnIndex;
                                // The editor starts on row 4, column 0: the first queue entry.
                                selectedIndex = 4;
                                columnIndex = 0;
                                cooldown = RECOVER_DELAY;
                                return;
                            }

                            default:
                                return;
                        }
                        upgradeSkill();
                        return;
                    }

                    case 2: {
                        // Indices below 16 are the two groups of 8 cells; 16 and above are queue
                        // entries. The automatic tip opens only over a nonempty cell or an
                        // existing queue entry.
                        int slotIndex = getSlotIndex();
                        if (slotIndex < 16) {
                            if (slotFlags[slotIndex] != 0 && handleAction(4)) {
                                return;
                            }
                        } else if (slotIndex - 16 < game.skillSlots.count() && handleAction(4)) {
                            return;
                        }

                        switch (GameCanvas.pressedKeys) {
                            case 2:
                            // Rows 1 and 3 have only columns 0 to 2, so moving into them first
                            // clamps the column to 2. Rows 0, 2 and 4 have columns 0 to 4.
                            case 0x80: {
                                if (selectedIndex != 0) {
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
                                // Moving right stops at column 4, and on rows 1 and 3 the column
                                // is then pulled back to 2.
                                if (columnIndex != 4) {
                                    columnIndex++;
                                    if ((selectedIndex == 1 || selectedIndex == 3) && columnIndex > 2) {
                                        columnIndex = 2;
                                    }
                                }
                                return;
                            }

                            case 32:
                            case 0x40000: {
                                // Confirm on the queue row removes that entry. Confirm on a
                                // nonempty cell appends {skill, flag, 0}, where skill is the cell
                                // index mod 8 and flag is -1 or the prop count. A skill already in
                                // the queue is refused, and so is any addition to a queue of 5.
                                int slotIndex2 = getSlotIndex();
                                if (slotIndex2 >= 16) {
                                    if (slotIndex2 - 16 < game.skillSlots.count()) {
                                        game.skillSlots.removeAt(slotIndex2 - 16);
                                    }
                                } else if (slotFlags[slotIndex2] != 0) {
                                    if (game.skillSlots.count() < 5) {
                                        for (int queued = 0; queued < game.skillSlots.count(); queued++) {
                                            int[] entry = (int[]) game.skillSlots.getItem(queued);
                                            if (entry[0] == slotIndex2 % 8) {
                                                showDialog((byte) 0, "\u4e0d\u80fd\u91cd\u590d\u6dfb\u52a0\uff01", null, 0, 0, 0, 0, 0, 4);
                                                return;
                                            }
                                        }
                                        int[] item = new int[] { slotIndex2 % 8, slotFlags[slotIndex2], 0 };
                                        game.skillSlots.add(item);
                                    } else {
                                        showDialog((byte) 0, "\u6280\u80fd\u961f\u5217\u5df2\u6ee1\uff0c\u65e0\u6cd5\u6dfb\u52a0\uff01", null, 0, 0, 0, 0, 0, 4);
                                    }
                                }
                                return;
                            }

                            // Codes 131072 and 0x80000 both close the editor and restore the grid
                            // cursor.
                            case 131072:
                            case 0x80000:
                                phase--;
                                selectedIndex = savedRow;
                                columnIndex = savedColumn;
                                return;
                        }
                        return;
                    }
                }
                return;
            }

            case 4:
                // handleAction(5) is tried only while the panel selection lies inside the item
                // list. Confirm checks the same bound before buildQuestTip.
                if (inventoryPanel.selectedIndex >= inventoryPanel.items.count() || !handleAction(5)) {
                    switch (GameCanvas.pressedKeys) {
                        case 32:
                        case 0x40000:
                            if (inventoryPanel.selectedIndex < inventoryPanel.items.count()) {
                                buildQuestTip();
                            }
                            break;

                        case 0x80000:
                            phase--;
                            // Going back resets the page. Since phase is then 0, the highlight is
                            // hidden again.
                            resetMenu();
                            break;
                    }
                    inventoryPanel.handleKey();
                }
                return;

            case 5:
                switch (phase) {
                    case 0:
                    case 1: {
                        switch (GameCanvas.pressedKeys) {
                            case 2:
                            case 0x80:
                                // The cursor clamps between 0 and the last settings row.
                                if (selectedIndex > 0) {
                                    selectedIndex--;
                                }
                                return;

                            case 4:
                            case 0x2000:
                                if (selectedIndex < menuEntries.count() - 1) {
                                    selectedIndex++;
                                }
                                return;

                            case 8:
                            case 0x200:
                                // menuPage is the open submenu: 0 is the root, 1 is auto-potion, 2 is
                                // the toggles and 3 is help pages.
                                switch (menuPage) {
                                    case 1:
                                        // step the level down by 10, wrapping from 0 to 90
                                        switch (selectedIndex) {
                                            case 0:
                                                // A level of -1 opens the purchase screen instead
                                                // of changing.
                                                if (game.autoHpPercent == -1) {
                                                    game.openPurchase(0, 5);
                                                } else {
                                                    game.autoHpPercent = game.autoHpPercent != 0 ? game.autoHpPercent - 10 : 90;
                                                }
                                                break;

                                            case 1:
                                                if (game.autoMpPercent == -1) {
                                                    game.openPurchase(0, 5);
                                                } else {
                                                    game.autoMpPercent = game.autoMpPercent != 0 ? game.autoMpPercent - 10 : 90;
                                                }
                                                break;
                                        }
                                        break;
                                }
                                return;

                            case 16:
                            case 0x800:
                                adjustSliders();
                                return;

                            case 32:
                                switch (menuPage) {
                                    case 0:
                                        // rootRow keeps the root row so the back key can return
                                        // to it.
                                        rootRow = selectedIndex;
                                        switch (selectedIndex) {
                                            case 0:
                                                // Root row 0 calls game.toggleHeroMode and rebuilds
                                                // the rows so that row 0's label follows
                                                // GameCanvas.hero.paused. Rows 1 to 3 open submenus
                                                // 1 to 3 at row 0, and row 4 calls showPrompt(1).
                                                game.toggleHeroMode();
                                                buildMenuEntries();
                                                return;

                                            case 1:
                                            case 2:
                                            case 3:
                                                menuPage = (byte) selectedIndex;
                                                selectedIndex = 0;
                                                buildMenuEntries();
                                                return;

                                            case 4:
                                                game.showPrompt(1);
                                                return;
                                        }
                                        return;

                                    case 1:
                                        adjustSliders();
                                        return;

                                    case 2:
                                        switch (selectedIndex) {
                                            case 0:
                                                // In submenu 2, row 0 toggles music and resumes or
                                                // pauses it, row 1 steps cameraFollow through 0, 1,
                                                // 2 and back to 0, and row 2 toggles autoAttack. The
                                                // rows are then rebuilt to show the new value.
                                                game.musicOn = !game.musicOn;
                                                if (game.musicOn) {
                                                    game.resumeMusic();
                                                } else {
                                                    game.pauseMusic();
                                                }
                                                break;

                                            case 1:
                                                game.cameraFollow = (byte) (game.cameraFollow == 2 ? 0 : game.cameraFollow + 1);
                                                game.updateViewport();
                                                break;

                                            case 2:
                                                game.autoAttack = !game.autoAttack;
                                                break;
                                        }
                                        buildMenuEntries();
                                        return;

                                    case 3:
                                        // Submenu 3 opens help pages help_01 to help_04 for rows 0
                                        // to 3 and moves to phase 2, where keys scroll the page.
                                        phase++;
                                        game.showHelpPage("help_0" + (selectedIndex + 1), 0, null, 170, 220);
                                        return;
                                }
                                return;

                            case 0x80000: {
                                // From the root, code 0x80000 returns to the tab bar. From a
                                // submenu it returns to the root with rootRow highlighted.
                                if (menuPage == 0) {
                                    phase--;
                                } else {
                                    menuPage = 0;
                                    selectedIndex = rootRow;
                                    buildMenuEntries();
                                }
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        // Phase 2 shows a help page. Code 0x80000 returns to the list, and every
                        // key is also passed to handleKeyScroll.
                        if (GameCanvas.pressedKeys == 0x80000) {
                            phase--;
                        }
                        game.handleKeyScroll();
                        return;
                    }
                }
                return;
        }
    }


    /**
     * Maps the skill grid cursor to a skill id. Column 0 is skill 4; column 1, rows 0 to 3, are
     * skills 0 to 3; column 2, rows 0 to 3, are 8, 9, 10 and 5; column 3, rows 0, 2 and 3, are 11,
     * 6 and 7. A cell outside this map prints a message and gives 0.
     */
    private byte getSelectedSkill() {
        switch (this.columnIndex) {
        case 0:
            return 4;

        case 1:
            switch (this.selectedIndex) {
            case 0:
                return 0;

            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            default:
                System.out.println("未找到指定技能");
                return 0;
            }

        case 2:
            switch (this.selectedIndex) {
            case 0:
                return 8;

            case 1:
                return 9;

            case 2:
                return 10;

            case 3:
                return 5;

            default:
                System.out.println("未找到指定技能");
                return 0;
            }

        case 3:
            switch (this.selectedIndex) {
            case 0:
                return 11;
            case 2:
                return 6;

            case 3:
                return 7;

            default:
                System.out.println("未找到指定技能");
                return 0;
            }
        }

        System.out.println("未找到指定技能");

        return 0;
    }

    /**
     * Numbers the editor cells row by row: row 0 gives 0 to 4, row 1 gives 5 to 7, row 2 gives 8
     * to 12, row 3 gives 13 to 15, and row 4 gives 16 upward for queue entries. For example, row
     * 3, column 2 is cell 15, which shows prop slot 7.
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

    /**
     * Adds skill id to the queue only while the queue has fewer than 5 entries and the skill is
     * still at level 0. An entry already present has amount added to its count, unless amount or
     * that count is -1; otherwise a new {id, amount, 0} is appended.
     */
    protected final void addEntry(int id, int amount) {
        if (this.game.skillSlots.count() < 5 && this.game.skillLevels[id] == 0) {
            int[] entry;

            for (int index = 0; index < this.game.skillSlots.count(); index++) {
                if ((entry = (int[])this.game.skillSlots.getItem(index))[0] == id) {
                    if (amount != -1 && entry[1] != -1) {
                        entry[1] += amount;
                    }

                    return;
                }
            }

            entry = new int[] {
                    id, amount, 0
                };

            this.game.skillSlots.add(entry);
        }
    }

    /**
     * Adds (apply true) or removes (apply false) the stat bonus of levels levels of skill 9 or 10,
     * and sets the two skill 11 percentages; every other skill changes nothing. sign is -1 when
     * applying, because each line subtracts sign times the amount.
     */
    protected final void applySkillBonus(int skill, int levels, boolean apply) {
        int sign = 1;

        if (apply) {
            sign = -1;
        }

        switch (skill) {
        case 9:
            // For example, with 3 levels the stat and its maximum drop by 30, or rise by 30 when
            // apply is set. Other skills change nothing.
            this.game.stats[7] -= sign * (10 * levels);
            this.game.maxStats[7] -= sign * (10 * levels);
            break;

        case 10:
            // Skill 10 moves stat 3 by 20 per level and stat 5 by 10 per level.
            this.game.stats[3] -= sign * (20 * levels);
            this.game.maxStats[3] -= sign * (20 * levels);
            this.game.stats[5] -= sign * (10 * levels);
            this.game.maxStats[5] -= sign * (10 * levels);
            break;

        case 11:
            // These are the base values. Only when apply is set are they overwritten with the
            // level-based result, health taking half of it.
            this.game.secondBlowPct = 60;
            this.game.finisherPct = 120;

            if (apply) {
                // These results use the current skillLevels[11], whatever levels was passed.
                this.game.secondBlowPct = this.game.computeStat(skill, this.game.skillLevels[11]) >> 1;
                this.game.finisherPct = this.game.computeStat(skill, this.game.skillLevels[11]);
            }

            break;
        }
    }

    /**
     * Ids 1 and 9 need hero level 15, ids 2, 6 and 10 need 30, ids 3, 4, 5 and 7 need 45, and every
     * other id falls through to 0.
     */
    private static int getRequiredLevel(int id) {
        switch (id) {
        case 1:
        case 9:
            return 15;

        // default sits between the cases but still catches only ids that are not listed, and those
        // reach the final return 0.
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
     * Builds the action menu for the selected item in actionList. The append order is the row order
     * on screen.
     */
    private void buildMenu() {
        // Starts from an empty list so entries never pile up across openings. baseWidth starts at
        // the width of a two-character label.
        closeActionMenu();
        this.baseWidth = this.game.font.stringWidth("属性");

        if (this.inventoryPanel.getSelectedItem() != null) {
            short[] itemData;

            if (GameCanvas.isPropId((itemData = this.inventoryPanel.getSelectedItem())[0])) {
                // Props of types 5, 6 and 7 can be used and bound to either quick key, which needs
                // a wider popup; type 10 can be opened. Every prop gets action 7 for its attribute
                // tip, and a prop with a positive field 4 can be sold.
                switch (itemData[1]) {
                case 5:
                case 6:
                case 7:
                    this.addAction((byte) 0);
                    this.addAction((byte) 10);
                    this.addAction((byte) 11);
                    this.baseWidth = this.game.font.stringWidth("快捷键 7 ");

                    break;

                case 10:
                    this.addAction((byte) 8);

                    break;
                }

                this.addAction((byte) 7);

                if (itemData[4] > 0) {
                    this.addAction((byte) 3);
                }
            } else {
                // Unworn equipment (field 25 = 0) offers identify when field 21 is set and equip
                // otherwise. Every piece offers its attribute tip, field 20 equal to 4 adds the
                // description, and only unworn pieces can be sold.
                if (itemData[25] == 0) {
                    if (itemData[21] != 0) {
                        this.addAction((byte) 2);
                    } else {
                        this.addAction((byte) 1);
                    }

                    this.addAction((byte) 5);
                } else {
                    this.addAction((byte) 5);
                }

                if (itemData[20] == 4) {
                    this.addAction((byte) 6);
                }

                if (itemData[25] == 0) {
                    this.addAction((byte) 3);
                }
            }

            // An empty list opens nothing; otherwise the popup is placed next to panelX and
            // panelY.
            if (this.actionList.count() > 0) {
                this.actionState = 24;
                layoutPanel();
            }
        }
    }

    protected final void bindCurrentList() {
        // Points inventoryPanel at the item list and its matching name list for the current mode
        // and cursor, then lets the panel adjust its selection to them. Modes without a case here
        // keep the lists already bound.
        switch (this.mode) {
        case 1:
            switch (this.selectedIndex) {
            case 0:
                this.inventoryPanel.items = this.weaponList;
                this.inventoryPanel.labels = this.weaponNames;

                break;

            case 1:
                this.inventoryPanel.items = this.armorList;
                this.inventoryPanel.labels = this.armorNames;

                break;

            case 2:
                this.inventoryPanel.items = this.accessoryList;
                this.inventoryPanel.labels = this.accessoryNames;

                break;

            case 3:
                this.inventoryPanel.items = this.defBar;
                this.inventoryPanel.labels = this.defBarNames;

                break;
            }

            break;

        case 2:
            switch (this.selectedIndex) {
            case 0:
                this.inventoryPanel.items = this.game.propItems;
                this.inventoryPanel.labels = this.buffNames;

                break;

            case 1:
                this.inventoryPanel.items = this.allItems;
                this.inventoryPanel.labels = this.allItemNames;

                break;
            }

            break;

        case 4:
            // The quest log and the teleport list use a single list as both items and labels.
            this.inventoryPanel.items = this.taskList;
            this.inventoryPanel.labels = this.taskList;

            break;

        case 8:
            // In the shop mode shopTab, not selectedIndex, picks the tab. Each tab pairs an
            // item list with its label list.
            switch (this.shopTab) {
            case 0:
                this.inventoryPanel.items = this.equipStock;
                this.inventoryPanel.labels = this.equipNames;

                break;

            case 1:
                this.inventoryPanel.items = this.gambleStock;
                this.inventoryPanel.labels = this.gambleNames;

                break;

            case 2:
                this.inventoryPanel.items = this.potionStock;
                this.inventoryPanel.labels = this.potionNames;

                break;

            case 3:
                this.inventoryPanel.items = this.rolledStock;
                this.inventoryPanel.labels = this.rolledNames;

                break;

            case 4:
                this.inventoryPanel.items = this.challengeStock;
                this.inventoryPanel.labels = this.challengeNames;

                break;

            case 5:
                this.inventoryPanel.items = this.mysteryStock;
                this.inventoryPanel.labels = this.mysteryNames;

                break;
            }

            break;

        case 9:

            this.inventoryPanel.items = this.destinations;
            this.inventoryPanel.labels = this.destinations;

            break;
        }

        this.inventoryPanel.updateSelection();
    }

    private void drawDelta(Graphics graphics, short delta, int x, int y) {
        // drawNumber with anchor 24 draws right to left from x and returns the width, so the sign
        // icon lands 10 pixels left of the first digit. A zero delta draws nothing. drawNumber
        // uses each digit's absolute value, so only the icon chosen here shows the sign.
        GameUtils.setFullClip(graphics);

        if (delta > 0) {
            paintSmallIcon(graphics, x - drawNumber(graphics, delta, x, y, 24, 1) - 10, y);

            return;
        }

        if (delta < 0) {
            int iconX = x - drawNumber(graphics, delta, x, y, 24, 1) - 10;

            GameUtils.setFullClip(graphics);
            graphics.drawRegion(this.digitSheetB, 97, 0, 8, 8, 0, iconX, y, 0);
        }
    }

    protected final void updateGaugePercent() {
        // The divisor 20*stats[1] + 30 can never be 0 for an integer level. For example, with
        // level 1 and maxStats[10] = 20 this gives 100 - 2000/50 = 60, and the aura then gives 55.
        // Integer division truncates.
        this.game.physicalDamagePct = 100 - (this.game.maxStats[10] * 100 / (this.game.stats[1] * 20 + 30));

        if (this.game.auraLevels[2] != 0) {
            this.game.physicalDamagePct -= 5;
        }

        if (this.game.physicalDamagePct < 0) {
            this.game.physicalDamagePct = 0;
        }

        // The second value uses maxStats[11] with the same divisor and the same 5-point cut for
        // aura 2.
        this.game.magicDamagePct = 100 - (this.game.maxStats[11] * 100 / (this.game.stats[1] * 20 + 30));

        if (this.game.auraLevels[2] != 0) {
            this.game.magicDamagePct -= 5;
        }

        if (this.game.magicDamagePct < 0) {
            this.game.magicDamagePct = 0;
        }
    }

    protected final boolean isUnidentified(short[] item) {
        // Unidentified means not a prop, and both field 20 and field 21 are nonzero.
        return !(GameCanvas.isPropId(item[0]) || item[20] == 0) &&
                item[21] != 0;
    }

    /**
     * Gives how many more multiples of 10 stats[14] (type 2) or stats[13] (type 3) would pass if
     * the pending points were added. With stats[13] at 27 and 4 points pending, 31 / 10 - 27 / 10
     * = 3 - 2 = 1. Any other type gives 0.
     */
    private int getBonusPreview(int type) {
        switch (type) {
        case 2:
            return (this.game.stats[14] + this.bonusValues[2]) / 10 - this.game.stats[14] / 10;

        case 3:
            return (this.game.stats[13] + this.bonusValues[3]) / 10 - this.game.stats[13] / 10;
        }

        return 0;
    }

    /**
     * Clears the cursor and the bound lists, then lays out the page for mode. A mode above 5, such
     * as 8 left over from a shop, falls back to 0.
     */
    private void resetMenu() {
        this.selectedIndex = 0;
        this.columnIndex = 0;
        this.inventoryPanel.items = null;
        this.inventoryPanel.labels = null;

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
            // Column 0 has a cell only on row 3, so the skill grid starts on row 0, column 1.
            this.columnIndex = 1;

            break;

        case 4:
            // The quest list shows 8 rows; its highlight appears only once the page is entered.
            this.inventoryPanel.layout(44, 86, 154, 161, 8, 0);
            this.inventoryPanel.setStyle(3);

            if (this.phase == 0) {
                // In phase 0 the quest list shows no highlighted row.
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
        // Lays out the bag list rectangle, passing game.energy as the fifth layout argument.
        this.inventoryPanel.layout(45, 106, 152, 125, this.game.energy, 18);
    }

    private void resetSelection() {
        // Drops every pending point without touching game.stats.
        this.allocatedPoints = 0;

        for (int index = 0; index < 4; index++) {
            this.bonusValues[index] = 0;
        }
    }

    protected final void paintPanel(Graphics graphics) {
        int index;
        int skill;

        // Draws only the open overlay. With actionState 0 it falls through to renderState, which
        // draws the page.
        switch (this.actionState) {
        case 24: {

            GameUtils.setFullClip(graphics);
            this.drawBorderedBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 13148008, 16053965, 15523511,
                    this.lineCount);

            for (int y = 0; y < this.actionList.count(); y++) {
                // actionList holds numeric strings that index actionLabels. A non-numeric entry
                // throws NumberFormatException.
                int labelIndex = Integer.parseInt((String) this.actionList.getItem(y));

                GameUtils.drawOutlinedString(graphics, this.actionLabels[labelIndex], this.contentX, this.contentY + y * this.lineHeight,
                        false, 255, 16777215, 0);

                // actionRow is the highlighted row. The frame sits 2 pixels left and is 2 pixels
                // taller than the row.
                if (y == this.actionRow) {
                    this.drawFrame(graphics, this.panelX - 2, this.panelY + y * this.lineHeight, this.panelWidth + 1, this.lineHeight + 2);
                }
            }

            return;
        }

        // The trade box shows the unit price, then the quantity with its arrows (5-row form only),
        // then the total. When selling a non-prop whose field 21 is set, the unit price shown is
        // half the sell price.
        case 25: {
            int contentX;
            int centerX;
            int rowY;

            GameUtils.setFullClip(graphics);
            this.drawBorderedBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 13148008, 16053965, 15523511,
                    this.lineCount);

            short[] itemData;

            itemData = this.inventoryPanel.getSelectedItem();
            contentX = this.contentX + 2;
            centerX = this.contentX + this.panelWidth - 10;
            rowY = this.contentY;

            String actionText;

            int unitPrice;

            if (this.tradeMode == 0) {
                actionText = "购买";
                unitPrice = this.game.getStat(itemData, 3);
            } else {
                actionText = "出售";
                unitPrice = this.game.getStat(itemData, 4);

                if (!GameCanvas.isPropId(itemData[0]) && itemData[21] != 0) {
                    unitPrice >>= 1;
                }
            }

            graphics.setColor(0);
            graphics.drawString(actionText, this.contentX + (this.panelWidth >> 1) - 4, rowY, 17);

            if (this.lineCount == 5) {
                rowY += this.lineHeight;
                GameUtils.drawOutlinedString(graphics, "单价", contentX, rowY, false, 255, 16777215, 0);
                this.drawNumber(graphics, unitPrice, centerX - 10, rowY + 4, 24, 0);

                rowY += this.lineHeight;
                GameUtils.drawOutlinedString(graphics, "数量", contentX, rowY, false, 255, 16777215, 0);
                this.drawNumber(graphics, this.quantity, centerX - 10, rowY + 4, 24, 0);

                // The arrows shift by one pixel on every fifth frame. The left arrow moves further
                // left once quantity has three digits.
                int delta = GameCanvas.frameCount % 5L == 0L ? 1 : 0;

                if (this.quantity > 99) {
                    GameUtils.drawDirectionIcon(graphics, centerX - 40 - delta, rowY + 5, 0, 2);
                } else {
                    GameUtils.drawDirectionIcon(graphics, centerX - 29 - delta, rowY + 5, 0, 2);
                }

                GameUtils.drawDirectionIcon(graphics, centerX - 7 + delta, rowY + 5, 0, 3);
            }

            rowY += this.lineHeight;
            GameUtils.drawOutlinedString(graphics, "总价", contentX, rowY, false, 255, 16777215, 0);
            // The total is always unitPrice * quantity, whichever rows are shown.
            this.drawNumber(graphics, unitPrice * this.quantity, centerX - 10, rowY + 4, 24, 0);

            this.paintUpButton(graphics, contentX, this.panelY + this.panelHeight - 15);
            this.paintDownButton(graphics, centerX - 15, this.panelY + this.panelHeight - 15);

            return;
        }

        case 23: {

            // openingSteps counts down an opening animation, one step per paint. At 3 the panel is
            // drawn at 1/8 size at the anchor, at 2 at 1/4 size a third of the way to the box, at
            // 1 at 1/2 size halfway.
            if (this.openingSteps != 0) {
                if (this.mode == 8) {
                    this.paintShopPanel(graphics);
                } else {
                    this.renderState(graphics);
                }

                switch (this.openingSteps) {
                case 1:
                    this.game.drawPanel(graphics, this.anchorX + (this.boxLeft - this.anchorX >> 1), this.anchorY + (this.boxTop - this.anchorY >> 1),
                            this.boxWidth >> 1, this.boxHeight >> 1);

                    break;

                case 2:
                    this.game.drawPanel(graphics, this.anchorX + (this.boxLeft - this.anchorX) / 3, this.anchorY + (this.boxTop - this.anchorY) / 3,
                            this.boxWidth >> 2, this.boxHeight >> 2);

                    break;

                case 3:
                    this.game.drawPanel(graphics, this.anchorX, this.anchorY, this.boxWidth >> 3, this.boxHeight >> 3);

                    break;

                }

                this.openingSteps--;

                if (this.openingSteps == 0) {
                    if (this.mode == 8) {
                        this.paintShopPanel(graphics);
                    } else {
                        this.renderState(graphics);
                    }

                    this.game.drawPanel(graphics, this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight);
                }

                return;
            }

            // Once the animation ends, the box is drawn at full size on every paint, followed by
            // its header for dialogType and the textView page.
            this.game.drawPanel(graphics, this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight);

            switch (this.dialogType) {
            case 0:
                this.textView.drawPage(graphics, 1, this.textX - 3, this.textY);

                break;

            case 6:
                // A quest tip uses element 1 of the selected quest row as its title.
                GameCanvas.drawColoredText(graphics, ((String[])this.inventoryPanel.labels.getItem(this.inventoryPanel.selectedIndex))[1], 0,
                        this.textX, this.boxTop + 6, 0, false);
                this.textView.drawPage(graphics, 1, this.textX, this.textY);

                break;

            case 1:
                GameUtils.setFullClip(graphics);
                GameCanvas.drawColoredText(graphics, this.qualityNames[this.itemKind], this.itemKind, this.boxLeft + (this.boxWidth >> 1),
                        this.boxTop + 5, 17, false);
                GameCanvas.drawColoredText(graphics, "----------------", this.itemKind, this.boxLeft + (this.boxWidth >> 1),
                        this.boxTop + 23, 17, false);
                this.textView.drawPage(graphics, 1, this.textX, this.textY);

                break;

            case 5:
                skill = 0;

                switch (this.phase) {
                case 1:
                    skill = this.getSelectedSkill();

                    break;

                case 2:
                    // Slot indices below 16 map onto 8 icons (e.g. 13 becomes 5). Higher indices
                    // read the id of skillSlots entry index - 16, so that entry must exist.
                    if ((index = this.getSlotIndex()) < 16) {
                        skill = index % 8;
                    } else {
                        skill = ((int[])this.game.skillSlots.getItem(index - 16))[0];
                    }

                    break;
                }

                String skillName = this.skillNames[skill];
                int styleIndex;

                // Skills 0–4 use style 1, skills 6, 7 and 11 use style 4, and all others use style
                // 3.
                switch (skill) {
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

                GameUtils.setFullClip(graphics);
                GameCanvas.drawColoredText(graphics, skillName, styleIndex, this.textX, this.boxTop + 6, 0, false);
                graphics.setColor(0);
                this.textView.drawPage(graphics, 1, this.textX, this.textY);

                break;

            case 4:
                // For props itemKind is field 1, the prop type; types 5 to 16 map onto
                // itemTypeNames entries 0 to 11.
                GameCanvas.drawColoredText(graphics, this.itemTypeNames[this.itemKind - 5], 0, this.boxLeft + (this.boxWidth >> 1),
                        this.boxTop + 5, 17, false);
                GameCanvas.drawColoredText(graphics, "----------------", 0, this.boxLeft + (this.boxWidth >> 1),
                        this.boxTop + 23, 17, false);
                this.textView.drawPage(graphics, 1, this.textX, this.textY);

                break;

            case 3:
                GameCanvas.drawColoredText(graphics, this.qualityNames[this.itemKind], this.itemKind, this.boxLeft + (this.boxWidth >> 1),
                        this.boxTop + 5, 17, false);
                GameCanvas.drawColoredText(graphics, "----------------", this.itemKind, this.boxLeft + (this.boxWidth >> 1),
                        this.boxTop + 23, 17, false);
                this.textView.drawPage(graphics, 1, this.textX, this.textY);

                break;

            case 7:

                // The gamble result shows a fixed header, a rule line and the item name coloured
                // by its field 20.
                int centerX = this.boxLeft + (this.boxWidth >> 1);
                int rowY = this.boxTop + 7;

                GameUtils.setClipWithColor(graphics, 0);
                graphics.drawString("获得装备", centerX, rowY, 17);
                // Rows in these dialogs are spaced game.fontHeight + 2 apart.
                rowY += this.game.fontHeight + 2;
                graphics.drawString("-------------", centerX, rowY, 17);
                rowY += this.game.fontHeight + 2;

                // When labelWidth exceeds labelBoxWidth the name scrolls and is drawn from the left
                // edge of the inner width instead of centred.
                if (this.labelWidth > this.labelBoxWidth) {
                    this.advanceScroll();
                    this.drawLabel(graphics, this.game.buildItemName(this.gambledItem), this.gambledItem[20], this.boxLeft + (this.boxWidth - this.labelBoxWidth >> 1), rowY, 0);

                    return;
                }

                GameCanvas.drawColoredText(graphics, this.game.buildItemName(this.gambledItem), this.gambledItem[20], centerX, rowY, 17, false);

                break;

            case 2:
                // The loot box lists equipmentLines from textY downward, one row per piece.
                GameUtils.setClipWithColor(graphics, 0);
                graphics.drawString("获得装备", this.boxLeft + (this.boxWidth >> 1), this.boxTop + 5, 17);
                graphics.drawString("--------------", this.boxLeft + (this.boxWidth >> 1), this.boxTop + 5 + this.game.fontHeight, 17);

                for (int lineIndex = 0; lineIndex < this.equipmentLines.count(); lineIndex++) {
                    String entry;

                    // The last character of each line is its quality index
                    index = Integer.parseInt((entry = (String)this.equipmentLines.getItem(lineIndex)).substring(
                            entry.length() - 1));
                    GameCanvas.drawColoredText(graphics, entry.substring(0, entry.length() - 1), index,
                            this.boxLeft + (this.boxWidth >> 1), this.textY + lineIndex * (this.game.fontHeight + 2), 17, false);
                }

                break;
            }

            return;
        }
        }

        renderState(graphics);
    }

    protected final void renderState(final Graphics g) {
        // Draws the page for mode under any overlay. Most pages start with paintDialog for the
        // frame. Pages 1 and 5 draw their tabs inside their own case; the others get them at the
        // end.
        switch (this.mode) {
            case 0: {
                this.paintDialog(g);
                this.paintBody(g);
                this.fillBevelRect(g, 93, 84, 105, 64, 3, 13148008);
                this.fillBevelRect(g, 95, 86, 101, 60, 3, 15523511);
                g.setColor(14338726);
                // The point page: two shaded bands and five row captions, then for each row a
                // value box. Rows 0 to 3 add the two icons that columns 0 and 1 point at; row 4
                // has a shorter box and the page buttons.
                for (int i = 0; i < 2; ++i) {
                    g.fillRect(93, 98 + i * 24, 102, 12);
                }
                for (int i = 0; i < 5; ++i) {
                    g.drawRegion(this.iconImage2, 0, i * 10, 27, 10, 0, 95, 87 + i * 12, 0);
                }
                GameUtils.setFullClip(g);
                for (int i = 0; i < 5; ++i) {
                    if (i < 4) {
                        this.fillBevelRect(g, 129, 87 + i * 12, 40, 10, 2, 11966295);
                        this.fillBevelRect(g, 130, 88 + i * 12, 38, 8, 1, 13993003);
                    }
                    else {
                        this.fillBevelRect(g, 129, 87 + i * 12, 28, 10, 2, 11966295);
                        this.fillBevelRect(g, 130, 88 + i * 12, 26, 8, 1, 13993003);
                    }
                    int value = 0;
                    switch (i) {
                        case 0: {
                            value = this.game.stats[12];
                            break;
                        }
                        case 1: {
                            value = this.game.stats[15];
                            break;
                        }
                        case 2: {
                            value = this.game.stats[14];
                            break;
                        }
                        case 3: {
                            value = this.game.stats[13];
                            break;
                        }
                        case 4: {
                            // Row 4 shows stats[21] reduced by allocatedPoints.
                            value = this.game.stats[21] - this.allocatedPoints;
                            break;
                        }
                    }
                    this.drawNumber(g, value, 130, 88 + i * 12, 0, 0);
                    if (i < 4) {
                        GameUtils.setFullClip(g);
                        g.drawRegion(this.iconImage2, 114, 41, 8, 8, 0, 173, 88 + i * 12, 0);
                        GameUtils.setFullClip(g);
                        g.drawRegion(this.iconImage2, 123, 41, 8, 8, 0, 183, 88 + i * 12, 0);
                    }
                    else {
                        this.paintUpButton(g, 159, 135);
                        this.paintDownButton(g, 178, 135);
                    }
                }
                this.fillBevelRect(g, 94, 149, 105, 10, 2, 15130292);
                this.fillBevelRect(g, 95, 150, 20, 8, 1, 9467980);
                this.fillBevelRect(g, 114, 150, 83, 8, 1, 16011045);
                g.drawRegion(this.cursorImage, 18, 12, 17, 7, 0, 95, 150, 0);
                // The experience row draws expNeeded right-aligned at 194, the pointer mark left
                // of it, then experience further left. Both positions come from the width that
                // drawNumber returns.
                final int expWidth = this.drawNumber(g, this.game.expNeeded, 194, 150, 24, 0);
                this.paintPointer(g, 188 - expWidth, 150);
                this.drawNumber(g, this.game.experience, 186 - expWidth, 150, 24, 0);
                if (this.phase != 0) {
                    GameUtils.setFullClip(g);
                    // On rows 0 to 3 the cursor is the plain border image (width 0) over one icon.
                    // On row 4 it is a 20 by 14 frame around one of the two buttons.
                    if (this.selectedIndex < 4) {
                        this.drawFrame(g, 171 + this.columnIndex * 10, 86 + this.selectedIndex * 12, 0, 0);
                    }
                    else {
                        this.drawFrame(g, 157 + this.columnIndex * 19, 85 + this.selectedIndex * 12, 20, 14);
                    }
                    // Pending points appear above each row, right-aligned at x 169, with an icon
                    // 10 pixels left of the first digit.
                    for (int i = 0; i < 4; ++i) {
                        if (this.bonusValues[i] != 0) {
                            this.paintSmallIcon(g, 159 - this.drawNumber(g, this.bonusValues[i], 169, 81 + i * 12, 24, 1), 81 + i * 12);
                        }
                    }
                    break;
                }
                break;
            }
            case 1:
                this.paintDialog(g);
                this.paintBody(g);
                this.paintTabs(g);
                switch (this.phase) {
                    case 0:
                    case 1: {
                        g.setClip(120, 86, 72, 320);
                        for (int i = 0; i < 4; ++i) {
                            this.fillBevelRect(g, 122, 88 + i * 18, 70, 16, 2, 13556144);
                        }
                        for (int i = 0; i < 4; ++i) {
                            if (this.equippedNames[i] != null) {
                                if (i == this.selectedIndex && this.phase != 0) {
                                    // Only the highlighted name scrolls when it is too wide; the
                                    // others are cut to fit with "...".
                                    if (this.game.font.stringWidth(this.equippedNames[i]) <= this.labelBoxWidth) {
                                        GameCanvas.drawColoredText(g, this.equippedNames[i], this.equippedQuality[i], 122, 86 + i * 19, 0, false);
                                    }
                                    else {
                                        this.drawLabel(g, this.equippedNames[i], this.equippedQuality[i], 122, 86 + i * 19, 0);
                                        this.advanceScroll();
                                    }
                                }
                                else {
                                    final String label = this.equippedNames[i];
                                    String shown = null;
                                    if (this.game.font.stringWidth(label) > this.labelBoxWidth) {
                                        // cut the label where it plus "..." no longer fits the box
                                        int textWidth = 0;
                                        int charCount = 0;
                                        // The character's width is added before the test.
                                        // charCount therefore stops at the first character whose
                                        // running width plus the ellipsis would pass labelBoxWidth.
                                        while (charCount < label.length() && (textWidth += this.game.font.charWidth(label.charAt(charCount))) + this.ellipsisWidth <= this.labelBoxWidth) {
                                            ++charCount;
                                        }
                                        if (charCount < label.length()) {
                                            shown = new StringBuffer().append(label.substring(0, charCount)).append("...").toString();
                                        }
                                        else {
                                            shown = null;
                                        }
                                    }
                                    else {
                                        shown = label;
                                    }
                                    GameCanvas.drawColoredText(g, shown, this.equippedQuality[i], 122, 86 + i * 19, 0, false);
                                }
                            }
                        }
                        if (this.phase == 1) {
                            GameUtils.setClipWithColor(g, 0);
                            this.drawFrame(g, 118, 83 + this.selectedIndex * 18, 76, 22);
                        }
                        break;
                    }
                    case 2: {
                        GameUtils.setFullClip(g);
                        this.fillBevelRect(g, 93, 86 + this.selectedIndex * 18, 23, 20, 3, 6131300);
                        this.inventoryPanel.paint(g);
                        GameUtils.setFullClip(g);
                        final short[] selectedItem;
                        // The slot background turns red when stats[1] is below the item's field 2,
                        // the level it needs.
                        if ((selectedItem = this.inventoryPanel.getSelectedItem()) != null && this.game.stats[1] < selectedItem[2]) {
                            this.fillBevelRect(g, 94, 88 + this.selectedIndex * 18, 19, 16, 1, 16711680);
                        }
                        else {
                            this.fillBevelRect(g, 94, 88 + this.selectedIndex * 18, 20, 16, 1, 13556144);
                        }
                        final short[] selectedItem2;
                        // The stat preview is drawn only for a selected item whose fields 21 and
                        // 25 are both zero. Each delta is previewStats after adding the item minus
                        // equipStats, cut to a short.
                        if ((selectedItem2 = this.inventoryPanel.getSelectedItem()) != null && selectedItem2[21] == 0 && selectedItem2[25] == 0) {
                            this.accumulateEquipment(this.previewStats, selectedItem2);
                            this.drawDelta(g, (short)(this.previewStats[5] - this.equipStats[5]), 197, 156);
                            this.drawDelta(g, (short)(this.previewStats[6] - this.equipStats[6]), 197, 170);
                            this.drawDelta(g, (short)(this.previewStats[15] - this.equipStats[15]), 111, 176);
                            this.drawDelta(g, (short)(this.previewStats[16] - this.equipStats[16]), 111, 191);
                            this.drawDelta(g, (short)(this.previewStats[19] - this.equipStats[19]), 111, 206);
                            this.drawDelta(g, (short)(this.previewStats[18] - this.equipStats[18]), 111, 219);
                            this.drawDelta(g, (short)(this.previewStats[17] - this.equipStats[17]), 111, 232);
                            this.drawDelta(g, (short)(this.previewStats[9] - this.equipStats[9]), 160, 181);
                            this.drawDelta(g, (short)(this.previewStats[10] - this.equipStats[10]), 195, 181);
                            this.drawDelta(g, (short)(this.previewStats[11] - this.equipStats[11]), 160, 199);
                            this.drawDelta(g, (short)(this.previewStats[12] - this.equipStats[12]), 195, 199);
                            this.drawDelta(g, (short)(this.previewStats[13] - this.equipStats[13]), 195, 216);
                            this.drawDelta(g, (short)(this.previewStats[14] - this.equipStats[14]), 195, 229);
                            break;
                        }
                        break;
                    }
                }
                GameUtils.setFullClip(g);
                this.paintItemIcon(g, 1, 95, 89);
                this.paintItemIcon(g, 2, 95, 107);
                this.paintItemIcon(g, 3, 95, 125);
                this.paintItemIcon(g, 4, 95, 143);
                break;
            case 2:
                this.paintDialog(g);
                this.paintCostRow(g, 42, 238);
                // selectedIndex picks which of the two bag tab shapes is drawn in front; the
                // captions move 2 pixels to match.
                switch (this.selectedIndex) {
                    case 0: {
                        this.fillBevelRect(g, 92, 89, 48, 19, 3, 7888243);
                        this.fillBevelRect(g, 92, 91, 46, 15, 3, 13944030);
                        this.fillBevelRect(g, 45, 86, 48, 24, 3, 6131300);
                        this.fillBevelRect(g, 47, 88, 44, 19, 3, 13556144);
                        break;
                    }
                    case 1: {
                        this.fillBevelRect(g, 45, 89, 48, 20, 3, 6131300);
                        this.fillBevelRect(g, 47, 91, 46, 19, 3, 13556144);
                        this.fillBevelRect(g, 92, 86, 48, 24, 3, 7888243);
                        this.fillBevelRect(g, 94, 88, 44, 19, 3, 13944030);
                        break;
                    }
                }
                this.inventoryPanel.paint(g);
                GameUtils.setFullClip(g);
                switch (this.selectedIndex) {
                    case 0: {
                        this.fillBevelRect(g, 45, 105, 46, 4, 1, 13556144);
                        g.drawRegion(this.bagFontImage, 39, 0, 38, 13, 0, 48, 90, 0);
                        g.drawRegion(this.bagFontImage, 0, 0, 39, 13, 0, 95, 92, 0);
                        break;
                    }
                    case 1: {
                        this.fillBevelRect(g, 92, 105, 46, 4, 1, 13944030);
                        g.drawRegion(this.bagFontImage, 39, 0, 38, 13, 0, 48, 92, 0);
                        g.drawRegion(this.bagFontImage, 0, 0, 39, 13, 0, 95, 90, 0);
                        break;
                    }
                }
                if (this.selectedIndex != 1) {
                    break;
                }
                // Only the equipment page shows the effectiveEnergy counter.
                this.fillBevelRect(g, 130, 233, 60, 14, 2, 7888243);
                this.fillBevelRect(g, 131, 234, 58, 12, 2, 13944030);
                this.paintLabelBar(g, 134, 235);
                if (this.game.effectiveEnergy > 3) {
                    this.drawNumber(g, this.game.effectiveEnergy, 164, 236, 0, 0);
                    break;
                }
                this.drawNumber(g, this.game.effectiveEnergy, 164, 236, 0, 0);
                break;
            case 3: {
                switch (this.phase) {
                    case 0:
                    case 1: {
                        this.paintDialog(g);
                        this.drawSkillPage(g);
                        break;
                    }
                    // The queue editor draws its own frame, so paintDialog is not called here.
                    case 2: {
                        this.drawQueuePage(g);
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.paintDialog(g);
                this.inventoryPanel.paint(g);
                break;
            }
            case 5: {
                this.paintDialog(g);
                this.paintTabs(g);
                this.paintMenu(g);
                break;
            }
            default:
                break;
        }
        // Pages 1 and 5 already called paintTabs in their own case, so it is skipped here to avoid
        // a second draw.
        if (this.mode != 5 && this.mode != 1) {
            this.paintTabs(g);
        }
    }
    
    /**
     * Draws the skill grid: the stats[22] point counter, then skill icons with their levels in
     * four columns, joined by badges from paintBadge. A three-digit point count shifts 5 pixels
     * left to fit its box.
     */
    private void drawSkillPage(final Graphics g) {
        GameUtils.setFullClip(g);
        this.fillBevelRect(g, 45, 86, 65, 19, 3, 6131300);
        this.fillBevelRect(g, 47, 88, 61, 15, 3, 13556144);
        this.paintLabelBar(g, 47, 90);
        this.fillBevelRect(g, 79, 90, 27, 12, 2, 12694412);
        this.fillBevelRect(g, 80, 91, 25, 10, 2, 7641990);
        if (this.game.stats[22] > 99) {
            this.drawNumber(g, this.game.stats[22], 80, 92, 0, 0);
        }
        else {
            this.drawNumber(g, this.game.stats[22], 85, 92, 0, 0);
        }
        this.fillBevelRect(g, 152, 86, 43, 19, 3, 13148008);
        this.fillBevelRect(g, 154, 88, 39, 15, 3, 15523511);
        g.drawImage(this.listImage, 154, 91, 0);
        GameUtils.setFullClip(g);
        this.drawBorderedBox(g, 45, 108, 150, 138, 7888243, 12760013, 13944030, 8);
        for (int i = 0; i < 4; ++i) {
            this.game.drawSlotIcon(g, i, 84, 117 + i * 34, false);
            if (this.game.skillLevels[i] != 0) {
                // Slots 0-4 show level plus magicSkillBonus. Slots 5, 6, 7 and 11 add physicalSkillBonus, and 9
                // and 10 show the raw level. A level of 0 draws no number.
                this.drawNumber(g, this.game.skillLevels[i] + this.magicSkillBonus, 102, 127 + i * 34, 24, 0);
            }
            if (i != 3) {
                this.paintBadge(g, 88, 137 + i * 34, (byte)1);
            }
        }
        this.paintBadge(g, 70, 222, (byte)2);
        this.game.drawSlotIcon(g, 4, 50, 219, false);
        if (this.game.skillLevels[4] != 0) {
            this.drawNumber(g, this.game.skillLevels[4] + this.magicSkillBonus, 66, 230, 24, 0);
        }
        for (int i = 0; i < 4; ++i) {
            if (i != 3) {
                this.game.drawSlotIcon(g, i + 8, 127, 117 + i * 34, false);
            }
            switch (i) {
                case 1: {
                    if (this.game.skillLevels[9] != 0) {
                        this.drawNumber(g, this.game.skillLevels[9], 145, 127 + i * 34, 24, 0);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.game.skillLevels[10] != 0) {
                        this.drawNumber(g, this.game.skillLevels[10], 145, 127 + i * 34, 24, 0);
                    }
                    this.paintBadge(g, 130, 137 + i * 34, (byte)1);
                    break;
                }
                case 3: {
                    this.game.drawSlotIcon(g, 5, 127, 117 + i * 34, false);
                    if (this.game.skillLevels[5] != 0) {
                        this.drawNumber(g, this.game.skillLevels[5] + this.physicalSkillBonus, 145, 127 + i * 34, 24, 0);
                        break;
                    }
                    break;
                }
            }
        }
        this.game.drawSlotIcon(g, 11, 164, 117, false);
        if (this.game.skillLevels[11] != 0) {
            this.drawNumber(g, this.game.skillLevels[11] + this.physicalSkillBonus, 182, 127, 24, 0);
        }
        this.game.drawSlotIcon(g, 6, 164, 185, false);
        if (this.game.skillLevels[6] != 0) {
            this.drawNumber(g, this.game.skillLevels[6] + this.physicalSkillBonus, 182, 195, 24, 0);
        }
        this.game.drawSlotIcon(g, 7, 164, 219, false);
        if (this.game.skillLevels[7] != 0) {
            this.drawNumber(g, this.game.skillLevels[7] + this.physicalSkillBonus, 182, 229, 24, 0);
        }
        this.paintBadge(g, 168, 138, (byte)(-2));
        this.paintBadge(g, 168, 205, (byte)1);
        // The animated cursor sits at x 16, 50, 93 or 130 (plus 32) for columns 0 to 3, and 34
        // pixels lower per row.
        if (this.phase == 1 && this.selectedIndex >= 0) {
            int columnX = 0;
            switch (this.columnIndex) {
                case 0: {
                    columnX = 16;
                    break;
                }
                case 1: {
                    columnX = 50;
                    break;
                }
                case 2: {
                    columnX = 93;
                    break;
                }
                case 3: {
                    columnX = 130;
                    break;
                }
            }
            this.drawAnimatedIcon(g, columnX + 32, 115 + this.selectedIndex * 34);
        }
    }
    
    /**
     * Draws the queue editor: 8 skill cells, 8 prop cells with their counts, and the 5 queue
     * entries. The cells of each group sit in rows of 5, 25 pixels apart, and empty cells are dark
     * boxes. Cursor rows 0 to 4 map to y 104, 124, 164, 184 and 224, skipping the captions.
     */
    private void drawQueuePage(final Graphics g) {
        this.drawBorderedBox(g, 53, 84, 134, 173, 7888243, 12760013, 13944030, 8);
        g.drawRegion(this.skillFontImage, 0, 0, 49, 13, 0, 57, 89, 0);
        for (int i = 0; i < 8; ++i) {
            final int slotX = 25 + i % 5 * 25;
            final int slotY = i / 5 * 20;
            if (this.slotFlags[i] != 0) {
                this.game.drawSlotIcon(g, i, slotX + 32 - 1, slotY + 106, false);
            }
            else {
                this.fillBevelRect(g, slotX + 32, slotY + 106, 18, 18, 2, 4668992);
            }
        }
        g.drawRegion(this.skillFontImage, 0, 13, 49, 13, 0, 57, 148, 0);
        for (int i = 0; i < 8; ++i) {
            final int slotX = 25 + i % 5 * 25;
            final int slotY = i / 5 * 20;
            if (this.slotFlags[i + 8] != 0) {
                this.game.drawSlotIcon(g, i, slotX + 32 - 1, slotY + 166, true);
                this.drawNumber(g, this.slotFlags[i + 8], slotX + 32 + 17, slotY + 166 + 11, 24, 0);
            }
            else {
                this.fillBevelRect(g, slotX + 32, slotY + 166, 18, 18, 2, 4668992);
            }
        }
        g.drawRegion(this.skillFontImage, 0, 26, 49, 13, 0, 57, 208, 0);
        for (int i = 0; i < 5; ++i) {
            if (i < this.game.skillSlots.count()) {
                final int[] entry = (int[])this.game.skillSlots.getItem(i);
                this.game.drawSlotIcon(g, entry[0], 56 + i * 25, 226, true);
                // A queue count of -1, a learned skill, draws no number.
                if (entry[1] != -1) {
                    this.drawNumber(g, entry[1], 74 + i * 25, 236, 24, 0);
                }
            }
            else {
                this.fillBevelRect(g, 57 + i * 25, 226, 18, 18, 2, 4668992);
            }
        }
        final int cursorX = 22 + this.columnIndex * 25;
        int cursorY = 0;
        switch (this.selectedIndex) {
            case 0: {
                cursorY = 104;
                break;
            }
            case 1: {
                cursorY = 124;
                break;
            }
            case 2: {
                cursorY = 164;
                break;
            }
            case 3: {
                cursorY = 184;
                break;
            }
            case 4: {
                cursorY = 224;
                break;
            }
        }
        this.drawAnimatedIcon(g, cursorX + 32, cursorY);
    }
    
    // a zero width draws the plain border image; otherwise the frame is tiled from its edge and corner pieces
    protected final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (width == 0) {
            graphics.drawImage(this.borderImage, x, y, 0);
            return;
        }
        // The top and bottom edges are tiled in 5-pixel pieces from x + 5 to x + width - 5, with
        // the last piece trimmed to what remains. For width 22 there are (22 - 10) / 5 + 1 = 3
        // pieces, of 5, 5 and 2 pixels.
        for (int count = (width - 10) / 5 + 1, i = 0; i < count; ++i) {
            final int remaining = x + width - 5 - (x + 5 + i * 5);
            int segment = 5;
            if (remaining < 5) {
                segment = remaining;
            }
            if (segment >= 0) {
                graphics.drawRegion(this.borderImage, 0, 0, segment, 1, 0, x + 5 + i * 5, y + 1, 0);
                graphics.drawRegion(this.borderImage, 0, 0, segment, 1, 0, x + 5 + i * 5, y + height - 2, 0);
            }
        }
        for (int count = (height - 10) / 5 + 1, j = 0; j < count; ++j) {
            final int remaining = y + height - 5 - (y + 5 + j * 5);
            int segment = 5;
            if (remaining < 5) {
                segment = remaining;
            }
            if (segment >= 0) {
                graphics.drawRegion(this.borderImage, 0, 0, 1, segment, 0, x + 1, y + 5 + j * 5, 0);
                graphics.drawRegion(this.borderImage, 0, 0, 1, segment, 0, x + width - 2, y + 5 + j * 5, 0);
            }
        }
        // The corners come from the four 5 by 5 corners of borderImage, anchored TOP|LEFT,
        // TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so the right and bottom corners end at x +
        // width and y + height. chooseMouseImage hangs below the bottom right corner.
        graphics.drawRegion(this.borderImage, 0, 0, 5, 5, 0, x, y, 0);
        graphics.drawRegion(this.borderImage, 7, 0, 5, 5, 0, x + width, y, 24);
        graphics.drawRegion(this.borderImage, 0, 7, 5, 5, 0, x, y + height, 36);
        graphics.drawRegion(this.borderImage, 7, 7, 5, 5, 0, x + width, y + height, 40);
        graphics.drawImage(this.chooseMouseImage, x + width, y + height + 3, 40);
    }
    
    private void drawAnimatedIcon(final Graphics graphics, final int x, final int y) {
        // The frame advances only on even frame counts, so each of the 5 frames shows for two
        // paints.
        if (GameCanvas.frameCount % 2L == 0L) {
            this.cursorFrame = ((this.cursorFrame == 4) ? 0 : (this.cursorFrame + 1));
        }
        graphics.drawRegion(this.frameImage, this.cursorFrame * 22, 0, 22, 22, 0, x, y, 0);
    }
    
    private void drawLabel(final Graphics graphics, final String s, final int style, final int x, final int y, int anchor) {
        graphics.setClip(x, y, this.labelBoxWidth - 3, 320);
        // The text starts labelBoxWidth - labelScroll px to the right, so changing labelScroll slides a
        // too-long label through the box. The narrowed clip keeps the sliding text inside the box.
        final int scrollOffset = this.labelBoxWidth - this.labelScroll;
        GameCanvas.drawColoredText(graphics, s, style, x + scrollOffset, y, 0, false);
        graphics.setClip(x, y, 72, 320);
    }

	// Prepares the scrolling of the selected item's name on page 1.
	private void layoutLabel() {
		switch(mode) {
		case 0:

			return;

		case 1:
			this.labelBoxWidth = 68;
			if (this.equippedNames[this.selectedIndex] != null) {
				// Scrolling starts 10 pixels into the box rather than at its right edge.
				this.labelScroll = this.labelBoxWidth - 10;
				this.labelWidth = this.game.font.stringWidth(this.equippedNames[this.selectedIndex]);
			}
			break;

		default:
			break;
		}
	}

	private void advanceScroll() {
		// Moves the name 1 pixel left per call until it has crossed the whole box (labelWidth +
		// labelBoxWidth), then starts again at 0, from the right edge.
		if (this.labelScroll < this.labelWidth + this.labelBoxWidth) {
			this.labelScroll++;
		} else {
			this.labelScroll = 0;
		}
	}

	private void paintBody(Graphics g) {

		int width = 0;
		int total, current;
		total = current = 0;
		{
			this.game.drawPanel(g, 44, 84, 43, 59);

			// Facing chooses the hero animation: frames 0 and 1 alternate for a positive
			// direction, otherwise frames 0 to 3 cycle, with 0 or 9 passed as the third drawAt
			// argument.
			if (this.game.direction > 0) {

				this.heroFrame = this.heroFrame > 0? 0 : this.heroFrame + 1;

				GameCanvas.hero.player
						.drawAt(g, 65, 126, 0, this.heroFrame);
			} else {

				this.heroFrame = this.heroFrame == 3? 0 : this.heroFrame + 1;

				GameCanvas.hero.player
						.drawAt(g, 65, 126, 9, this.heroFrame);
			}

			GameUtils.setFullClip(g);

			for (int i = 1; i < 3; i++) {

				fillBevelRect(g, 94, 149 + 12 * i, 105, 10, 2, 15130292);

				fillBevelRect(g, 95, 150 + 12 * i, 15, 8, 1, 9467980);

				switch (i) {
				case 1:
					fillBevelRect(g, 109, 150 + 12 * i, 88, 8, 1, 8703320);

					g.drawRegion(this.cursorImage, 10, 13, 8, 7, 0, 97, 151 + 12 * i, 0);

					// While points are pending, the bars preview their commit: row 1 adds 10 per
					// point of bonusValues[2] and row 2 adds 1 per point of bonusValues[3], the
					// same amounts updateMenu adds.
					if (this.bonusValues[2] != 0) {

						width = this.drawNumber(g, this.game.maxStats[3] + 10 * this.bonusValues[2], 194, 150 + 12 * i, 24, 0);

						current = this.game.stats[2] + 10 * this.bonusValues[2];

						this.drawNumber(g, current, 185 - width, 150 + 12 * i, 24, 0);
					} else {

						width = this.drawNumber(g, this.game.maxStats[3], 194, 150 + 12 * i, 24, 0);

						current = this.game.stats[2];

						this.drawNumber(g, current, 185 - width, 150 + 12 * i, 24, 0);
					}
					break;

				case 2:
					fillBevelRect(g, 109, 150 + 12 * i, 88, 8, 1, 15055434);

					g.drawRegion(this.cursorImage, 0, 40, 8, 8, 0, 97, 150 + 12 * i, 0);

					if (this.bonusValues[3] != 0) {

						width = this.drawNumber(g, this.game.maxStats[5] + this.bonusValues[3], 194, 150 + 12 * i, 24, 0);

						current = this.game.stats[4] + this.bonusValues[3];

						this.drawNumber(g, current, 185 - width, 150 + 12 * i, 24, 0);
					} else {

						width = this.drawNumber(g, this.game.maxStats[5], 194, 150 + 12 * i, 24, 0);

						current = this.game.stats[4];

						this.drawNumber(g, current, 185 - width, 150 + 12 * i, 24, 0);
					}
					break;

				default:
					break;
				}

				this.paintPointer(g, 187 - width, 150 + 12 * i);
			}

			this.game.drawPortrait(g, 44, 152);

			this.paintCostRow(g, 42, 171);
			{
				fillBevelRect(g, 42, 184, 67, 64, 3, 7888243);

				fillBevelRect(g, 44, 186, 63, 60, 3, 13944030);

				g.setColor(12760013);

				for (int i = 0; i < 2; i++) {

					g.fillRect(44, 198 + i * 24, 62, 12);
				}

				for (int i = 0; i < 5; i++) {

					g.drawRegion(this.iconImage2, 27, i * 10, 27, 10, 0, 43, 187 + i * 12, 0);
				}

				for (int i = 0; i < 5; i++) {

					fillBevelRect(g, 73, 187 + i * 12, 33, 10, 2, 11313836);

					fillBevelRect(g, 74, 188 + i * 12, 30, 8, 1, 7953779);

					switch (i) {
					case 0:
						// Rows 0 and 1 add getBonusPreview to their maximum when it is nonzero;
						// rows 2 to 4 show their maximum unchanged. Row 4 is drawn further right
						// and has no marker.
						total = this.game.maxStats[18];

						paintMarker(g, 95, 188 + i * 12, 0);

						if (this.bonusValues[2] != 0) {

							int val;

							if ((val = this.getBonusPreview(2)) != 0) {
								this.drawNumber(g, total + val, 96, 188 + i * 12, 24, 0);
							} else {
								this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
							}
						} else {
							this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
						}

						break;

					case 1:
						total = this.game.maxStats[19];

						paintMarker(g, 95, 188 + i * 12, 0);

						if (this.bonusValues[3] != 0) {

							int val;

							if ((val = this.getBonusPreview(3)) != 0) {
								this.drawNumber(g, total + val, 96, 188 + i * 12, 24, 0);
							} else {
								this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
							}
						} else {
							this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
						}

						break;

					case 2:
						total = this.game.maxStats[17];

						break;

					case 3:
						total = this.game.maxStats[16];

						break;

					case 4:
						total = this.game.maxStats[20];

						break;

					default:
						break;
					}

					switch (i) {
					case 2:
					case 3:
						paintMarker(g, 95, 188 + i * 12, 0);

						this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);

						break;

					case 4:
						this.drawNumber(g, total, 103, 188 + i * 12, 24, 0);

						break;

					default:
						break;
					}
				}
			}

			fillBevelRect(g, 112, 184, 86, 64, 3, 6131300);

			fillBevelRect(g, 114, 186, 82, 60, 3, 12568736);

			g.setColor(13556144);

			for (int i = 0; i < 2; i++) {

				g.fillRect(113, 202 + i * 28, 82, 15);
			}

			g.drawRegion(this.cursorImage, 37, 12, 9, 10, 0, 113, 189, 0);

			g.drawRegion(this.cursorImage, 47, 13, 9, 9, 0, 113, 205, 0);

			g.drawRegion(this.cursorImage, 56, 13, 9, 10, 0, 114, 220, 0);

			g.drawRegion(this.cursorImage, 66, 13, 10, 10, 0, 114, 234, 0);

			for (int i = 0; i < 2; i++) {

				this.paintPointer(g, 157, 189 + (i << 4));
			}

			// The right panel shows maxStats 6 and 7, 8 and 9, 10, and 11, each raised by pending
			// points in the amounts the commit adds: 1 and 2 per point for the first two rows, 1
			// per point for the others.
			if (this.bonusValues[0] != 0) {

				this.drawNumber(g, this.game.maxStats[6] + this.bonusValues[0], 155, 189, 24, 0);

				this.drawNumber(g, this.game.maxStats[7] + (this.bonusValues[0] << 1), 162, 189, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[6], 155, 189, 24, 0);

				this.drawNumber(g, this.game.maxStats[7], 162, 189, 0, 0);
			}

			if (this.bonusValues[1] != 0) {

				this.drawNumber(g, this.game.maxStats[8] + this.bonusValues[1], 155, 205, 24, 0);

				this.drawNumber(g, this.game.maxStats[9] + (this.bonusValues[1] << 1), 162, 205, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[8], 155, 205, 24, 0);

				this.drawNumber(g, this.game.maxStats[9], 162, 205, 0, 0);
			}

			if (this.bonusValues[2] != 0) {

				this.drawNumber(g, this.game.maxStats[10] + this.bonusValues[2], 132, 221, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[10], 132, 221, 0, 0);
			}

			if (this.bonusValues[3] != 0) {

				this.drawNumber(g, this.game.maxStats[11] + this.bonusValues[3], 132, 234, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[11], 132, 234, 0, 0);
			}

		}

	}

	/**
	 * Draws the gold counter: the coin image, then game.gold right-aligned at x + 47.
	 */
	private void paintCostRow(Graphics g, int x, int y) {

		fillBevelRect(g, x, y - 1, 51, 10, 2, 15130292);

		fillBevelRect(g, x + 10, y, 39, 8, 1, 7953779);

		g.drawRegion(this.moneyImage, 16, 0, 9, 6, 0, x, y + 1, 0);

		this.drawNumber(g, this.game.gold, x + 47, y, 24, 0);
	}

	/**
	 * Draws l rectangles, each starting 1 pixel further left and 1 lower, 2 wider and 2 shorter
	 * than the one before, which cuts the corners into steps. With w 10, h 10 and l 3 they are
	 * 7x10 at x, 9x8 at x - 1 and 11x6 at x - 2.
	 */
	protected static void fillBevelRect(Graphics g, int x, int y, int w, int h, int l, int color) {
		g.setColor(color);

		int width = w - l;
		for (int i = 0; i < l; ++i) {
			g.fillRect(x - i, y + i, width + (i << 1), h - (i << 1));
		}
	}

	private void paintTabs(Graphics g) {

		// The two side arrows move apart by 1 pixel on every fifth frame.
		int shift = GameCanvas.frameCount % 5L == 0L ? 1 : 0;

		GameUtils.setFullClip(g);

		g.drawRegion(this.cursorImage, 92, 0, 10, 13, 0, 35 - shift, 62, 0);

		g.drawRegion(this.cursorImage, 92, 0, 10, 13, 3, 195 + shift, 62, 0);

		int selectedTab = shift;

		// Modes 2 and 3 share tab 2; selectedTab indexes the five tab slots drawn from left to
		// right.
		switch (mode) {
		case 0:
			selectedTab = 0;
			break;

		case 1:
			selectedTab = 1;
			break;

		case 2: case 3:
			selectedTab = 2;
			break;
		case 4:
			selectedTab = 3;
			break;
		case 5:
			selectedTab = 4;
		}

		int tabX = 47;

		GameUtils.setFullClip(g);

		// The selected tab is 68 pixels wide and has its icon and caption. The others are 20-pixel
		// stubs with an icon only, so tabX advances by those widths.
		for (byte b = 0; b < 5; ++b) {

			if (selectedTab == b) {

				if (this.phase != 0) {
					g.drawImage(this.titleImage, tabX, 59, 0);
				} else {
					g.drawRegion(this.cursorImage, 19, 24, 66, 24, 0, tabX, 59, 0);
				}

				g.drawRegion(this.cursorImage, 13 * this.mode, 0, 12, 12, 0, tabX + 6, 65, 0);

				g.drawRegion(this.iconImage2, this.iconCoords[this.mode << 1], this.iconCoords[(this.mode << 1) + 1], 39, 12, 0, tabX + 20, 65, 0);

				tabX += 68;
			} else {

				g.drawRegion(this.cursorImage, 0, 21, 18, 17, 0, tabX, 60, 0);

				int sx = 13 * (this.mode + (b - selectedTab));
				g.drawRegion(this.cursorImage, sx, 0, 12, 12, 0, tabX + 2, 64, 0);

				tabX += 20;
			}
		}
	}

	/**
	 * Draws number with digit images from right to left and returns its width. Anchor 24 ends the
	 * digits at xAxis. Anchor 0 first moves xAxis right by 8 pixels per character, so the number
	 * starts near xAxis. For 205 with anchor 0 at x 100, xAxis becomes 124, digits 5, 0 and 2 land
	 * at 116, 108 and 101, and the width returned is 23.
	 */
	protected final int drawNumber(Graphics g, int number, int xAxis, int yAxis, int anchor, int type) {

		switch (anchor) {
		case 0:
			GameCanvas.textBuffer.setLength(0);

			GameCanvas.textBuffer.append(number);

			xAxis += GameCanvas.textBuffer.length() << 3;
			break;

		default:
			break;
		}

		int width = 0;

		Image img = null;

		byte[] offset = null;

		switch (type) {
		case 0:
			img = this.digitSheet;

			offset = Bag.digitOffsets;
			break;

		case 1:
			img = this.digitSheetB;

			offset = Bag.digitOffsetsB;
			break;

		default:
			break;
		}

		// do/while draws a single 0 for the value 0. Each digit uses its absolute value, so a
		// negative number draws no sign, although its '-' still counts in the anchor-0 shift.
		do {
			int idx = Math.abs(number % 10);

			width += Bag.digitWidths[idx];

			g.drawRegion(img, offset[idx], 0, Bag.digitWidths[idx], 8, 0, xAxis - width, yAxis, 0);
		} while ((number /= 10) != 0);

		return width;
	}

	private void paintPointer(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.digitSheet, 77, 0, 5, 8, 0, x, y, 0);
	}

	private void paintMarker(Graphics g, int x, int y, int anchor) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.iconImage2, 106, 36, 8, 8, 0, x, y, anchor);
	}

	private void paintSmallIcon(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.digitSheetB, 90, 0, 8, 8, 0, x, y, 0);
	}

	protected final void paintUpButton(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.moneyImage, 0, 0, 16, 10, 0, x, y, 0);
	}

	protected final void paintDownButton(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.moneyImage, 0, 11, 16, 10, 0, x, y, 0);
	}

	private void paintItemIcon(Graphics g, int itemId, int x, int y) {

		g.drawRegion(this.game.propTipImage, 14 * (itemId - 1), 0, 14, 14, 0, x, y, 0);
	}

	protected final void paintItem(Graphics g, short[] dataRow, int x, int y) {
		// Prop rows keep their icon index in column PROP_ICON_COLUMN, and other rows keep it in column 1.
		if (GameCanvas.isPropId(dataRow[0])) {
			g.drawRegion(
					game.propTipImage,
					14 * (dataRow[GameCanvas.PROP_ICON_COLUMN] - 1),
					0, 14, 14, 0, x, y, 0);
		} else {
			this.paintItemIcon(g, dataRow[1], x, y);
		}

	}

	/**
	 * Draws a connector from arrowImage: -2 is a long vertical piece built from four strips, 1 and
	 * 2 are single small pieces, and 0 draws nothing.
	 */
	private void paintBadge(Graphics g, int x, int y, byte shape) {
		switch (shape) {
		case -2:

			g.drawRegion(this.arrowImage, 0, 0, 10, 15, 0, x, y, 0);

			g.drawRegion(this.arrowImage, 0, 2, 10, 13, 0, x, y + 15, 0);

			g.drawRegion(this.arrowImage, 0, 2, 10, 13, 0, x, y + 25, 0);

			g.drawRegion(this.arrowImage, 0, 15, 10, 6, 0, x, y + 36, 0);

			break;

		case 1:

			g.drawRegion(this.arrowImage, 11, 10, 10, 11, 0, x, y, 0);

			break;

		case 2:

			g.drawRegion(this.arrowImage, 10, 0, 11, 10, 0, x, y, 0);

			break;

		case 0:
			break;

		}

	}

	protected final void paintCoin(Graphics g, int x, int y) {

		g.drawRegion(this.cursorImage, 0, 13, 6, 8, 0, x, y, 0);
	}

	private void paintLabelBar(Graphics g, int x, int y) {

		g.drawRegion(this.iconImage2, 0, 40, 27, 10, 0, x, y, 0);
	}

	/**
	 * Draws the ornament at the four corners of the 240 by 320 screen: plain at the top left,
	 * flipped top to bottom at the bottom left, mirrored at the top right and turned 180 degrees
	 * at the bottom right. Transforms 1, 2 and 3 with anchors 36, 24 and 40 keep each copy against
	 * its corner.
	 */
	private void paintBackdrop(Graphics g) {

		g.drawImage(this.backdrop, 1, 1, 0);

		g.drawRegion(this.backdrop, 0, 0, this.backdrop.getWidth(), this.backdrop.getHeight(), 1, 1, 320, 36);

		g.drawRegion(this.backdrop, 0, 0, this.backdrop.getWidth(), this.backdrop.getHeight(), 2, 240, 1, 24);

		g.drawRegion(this.backdrop, 0, 0, this.backdrop.getWidth(), this.backdrop.getHeight(), 3, 240, 320, 40);
	}

	/**
	 * Draws the backdrop first, then the dark plate and three nested bevelled boxes that frame
	 * each page.
	 */
	private void paintDialog(Graphics g) {

		GameUtils.setFullClip(g);

		this.paintBackdrop(g);

		GameUtils.setClipWithColor(g, 5650005);

		g.fillRect(32, 56, 177, 208);

		fillBevelRect(g, 36, 77, 171, 177, 3, 7953779);

		fillBevelRect(g, 39, 80, 165, 172, 3, 13148008);

		fillBevelRect(g, 41, 83, 161, 166, 3, 16053965);
	}

	/**
	 * Always empties every item and name list and unbinds the panel. A positive total also drops
	 * every menu image, the quest list and textView, and requests garbage collection. Images load
	 * again the next time loadImages runs, since its checks test for null.
	 */
	protected final void releaseResources(int total) {

		this.weaponList.clear();
		this.armorList.clear();
		this.accessoryList.clear();
		this.defBar.clear();
		this.weaponNames.clear();
		this.armorNames.clear();
		this.accessoryNames.clear();
		this.defBarNames.clear();
		this.allItems.clear();
		this.allItemNames.clear();
		this.buffNames.clear();

		this.inventoryPanel.items = null;
		this.inventoryPanel.labels = null;

		if (total > 0) {

			this.cursorImage = null;

			this.backgroundImage = null;

			this.backgroundImage2 = null;

			this.iconImage = null;

			this.titleImage = null;

			this.frameImage = null;

			this.borderImage = null;

			this.chooseMouseImage = null;

			this.iconImage2 = null;

			this.bagFontImage = null;

			this.digitSheet = null;

			this.digitSheetB = null;

			this.arrowImage = null;

			this.listImage = null;

			this.skillFontImage = null;

			this.moneyImage = null;

			this.taskImage = null;
			this.setBackgroundVisible(false);

			this.taskList.clear();

			this.textView = null;

			System.gc();
		}
	}

	/**
	 * Column 5 of the row heals HP and column 6 restores MP. One unit is used only when HP or MP
	 * is below its maximum. Returns false when the id is not in propItems or when both are full.
	 */
	protected final boolean applyItem(short itemId) {

		short[] itemData = null;

		int index;

		for (index = 0; index < this.game.propItems.count(); ++index) {

			if ((itemData = (short[]) this.game.propItems.getItem(index))[0] == itemId) {

				break;
			}
		}

		// The loop leaves index equal to the count only when no row matched.
		if (index == this.game.propItems.count()) {
			return false;
		}

		boolean changed = false;

		if (this.game.stats[2] != this.game.maxStats[3]) {
			this.game.addHp(itemData[5]);

			changed = true;
		}

		if (this.game.stats[4] != this.game.maxStats[5]) {
			this.game.addMp(itemData[6]);

			changed = true;
		}

		if (changed) {
			this.game.consumeItem(itemId, 1);
		}

		return changed;
	}

	/**
	 * Returns the first bag row with field 25 set and field 1 equal to type, or null.
	 * refreshItemLists leaves such rows out of the lists, so the worn piece is found only here.
	 */
	private short[] findActiveItem(int type) {

		short[] itemData;

		for (int i = 0; i < this.game.bagItems.count(); ++i) {

			if ((itemData = (short[]) this.game.bagItems.getItem(i))[25] != 0 && itemData[1] == type) {

				return itemData;
			}
		}

		return null;
	}

	protected final void recalculate() {

		// Aura and hit flags are cleared so accumulateEquipment can set them again from the pieces
		// worn now; a piece taken off since the last call loses its flags this way.
		this.game.activeAura = -1;
		GameUtils.clearBytes(this.game.auraLevels);
		GameUtils.clearBytes(this.game.hitStatusFlags);

		// equipStats must be filled before the maxima below are rebuilt from it.
		this.accumulateEquipment(this.equipStats, null);

		// The maxima start as a copy of stats and then gain the equipment totals field by field.
		// The pairing is not by equal index; for example equipStats[5] goes to maxStats[3].
		System.arraycopy(this.game.stats, 0, this.game.maxStats, 0, this.game.stats.length);

		this.game.maxStats[3] += this.equipStats[5];
		this.game.maxStats[5] += this.equipStats[6];
		this.game.maxStats[6] += this.equipStats[9];
		this.game.maxStats[7] += this.equipStats[10];
		this.game.maxStats[8] += this.equipStats[11];
		this.game.maxStats[9] += this.equipStats[12];
		this.game.maxStats[10] += this.equipStats[13];
		this.game.maxStats[11] += this.equipStats[14];
		this.game.maxStats[18] += this.equipStats[15];
		this.game.maxStats[19] += this.equipStats[16];
		this.game.maxStats[17] += this.equipStats[19];
		this.game.maxStats[16] += this.equipStats[18];
		this.game.maxStats[20] += this.equipStats[17];

		this.game.selectFirstAura();

		// Current values above the new maxima are pulled down, for example after taking off an
		// item that raised the cap.
		if (this.game.stats[2] > this.game.maxStats[3]) {
			this.game.stats[2] = this.game.maxStats[3];
		}

		if (this.game.stats[4] > this.game.maxStats[5]) {
			this.game.stats[4] = this.game.maxStats[5];
		}

		this.game.recomputeStats();

		short[] itemData;

		// Slot names and colours come from findActiveItem for types 1 to 4. A type with no worn
		// piece keeps its previous entry.
		for (int i = 1; i < 5; ++i) {

			if ((itemData = this.findActiveItem(i)) != null) {

				this.equippedQuality[i - 1] = itemData[20];

				this.equippedNames[i - 1] = this.game.buildItemName(itemData);
			}
		}
	}

    /**
     * Recomputes equipment totals into stats. With candidate null, every slot 1..4 comes from
     * findActiveItem and the set pairs go to primarySets. With a candidate piece, slot
     * candidate[1] uses the candidate instead, so stats shows the result of wearing it, and the set
     * pairs go to secondarySets.
     */
    private void accumulateEquipment(short[] stats, short[] candidate) {
        this.previewSlot = -1;
        this.physicalSkillBonus = 0;
        this.magicSkillBonus = 0;
        // previewSlot stays -1 when there is no candidate, so no slot matches it and the
        // primary branches below are taken.
        if (candidate != null) {
            this.previewSlot = candidate[1];
            GameUtils.clearBytes(this.secondarySets);
            this.secondarySetCount = 0;
        } else {
            GameUtils.clearBytes(this.primarySets);
            this.primarySetCount = 0;
        }
        GameUtils.clearShorts(stats);
        // Twelve counters, one per set index handled by setBonusFor (0..11). Only pieces whose
        // element 20 is 3 count toward a set.
        byte[] counts = new byte[12];
        // In both passes the aura and hit flags are set only from worn pieces, never from the
        // candidate.
        for (int slot = 1; slot < 5; slot++) {
            if (this.previewSlot == slot) {
                addItemStats(candidate, stats);
                if (candidate[20] == 3) {
                    counts[GameCanvas.getLevelIndex(candidate[2])]++;
                }
            } else {
                short[] item;
                if ((item = findActiveItem(slot)) != null) {
                    addItemStats(item, stats);
                    if (item[20] == 3) {
                        counts[GameCanvas.getLevelIndex(item[2])]++;
                    }
                    if (item[7] != -1) {
                        this.game.auraLevels[item[7]] = 1;
                    }
                    if (item[8] != -1) {
                        this.game.hitStatusFlags[item[8]] = 1;
                    }
                }
            }
        }
        for (byte index = 0; index < counts.length; index++) {
            short[] bonus;
            // setBonusFor returns null for counts that have no bonus, so only qualifying sets are
            // recorded and added.
            if ((bonus = setBonusFor(index, counts[index])) != null) {
                if (this.previewSlot == -1) {
                    this.primarySets[this.primarySetCount << 1] = index;
                    this.primarySets[(this.primarySetCount << 1) + 1] = counts[index];
                    this.primarySetCount++;
                } else {
                    this.secondarySets[this.secondarySetCount << 1] = index;
                    this.secondarySets[(this.secondarySetCount << 1) + 1] = counts[index];
                    this.secondarySetCount++;
                }
                stats[10] += bonus[0];
                stats[12] += bonus[1];
                stats[13] += bonus[2];
                stats[14] += bonus[3];
                stats[5] += bonus[4];
                stats[6] += bonus[5];
                // physicalSkillBonus and magicSkillBonus are assigned, not summed, and only for the primary
                // pass. Every bonus that sets index 6 or 7 needs 3 or 4 of the 4 slots, which
                // leaves no room for a second qualifying set to overwrite it.
                if (this.previewSlot == -1) {
                    this.physicalSkillBonus = bonus[6];
                    this.magicSkillBonus = bonus[7];
                }
            }
        }
    }

    /**
     * Adds fields 5, 6 and 9 to 19 of source into target. Fields 7 and 8 are not summed;
     * accumulateEquipment reads them as aura and hit flag indices.
     */
    private static void addItemStats(short[] source, short[] target) {
        target[5] += source[5];
        target[6] += source[6];
        target[9] += source[9];
        target[10] += source[10];
        target[11] += source[11];
        target[12] += source[12];
        target[13] += source[13];
        target[14] += source[14];
        target[15] += source[15];
        target[16] += source[16];
        target[19] += source[19];
        target[18] += source[18];
        target[17] += source[17];
    }

    // Bonus granted when "pieces" pieces of the set "set" are equipped; null when there is none.
    private static short[] setBonusFor(int set, int pieces) {
        short[] bonus = new short[8];
        switch (set) {
            case 0:
                if (pieces == 4) {
                    bonus[7] = 1;
                    return bonus;
                }
                break;
            case 1:
                if (pieces == 4) {
                    bonus[6] = 1;
                    return bonus;
                }
                break;
            case 2:
                if (pieces == 3) {
                    bonus[0] = 100;
                    bonus[1] = 100;
                    return bonus;
                }
                if (pieces == 4) {
                    bonus[0] = 300;
                    bonus[1] = 300;
                    return bonus;
                }
                break;
            case 3:
                if (pieces == 2) {
                    bonus[2] = 50;
                    bonus[3] = 50;
                    return bonus;
                }
                if (pieces == 3) {
                    bonus[0] = 100;
                    bonus[1] = 100;
                    bonus[2] = 100;
                    bonus[3] = 100;
                    return bonus;
                }
                if (pieces == 4) {
                    bonus[0] = 200;
                    bonus[1] = 200;
                    bonus[2] = 200;
                    bonus[3] = 200;
                    return bonus;
                }
                break;
            case 4:
                switch (pieces) {
                    case 2:
                        bonus[4] = 200;
                        return bonus;
                    case 3:
                        bonus[4] = 500;
                        return bonus;
                    case 4:
                        bonus[4] = 1000;
                        return bonus;
                        default: break;
                }
                break;
            case 5:
                switch (pieces) {
                    case 2:
                        bonus[4] = 300;
                        return bonus;
                    case 3:
                        bonus[4] = 800;
                        bonus[5] = 50;
                        return bonus;
                    case 4:
                        bonus[4] = 1200;
                        bonus[5] = 100;
                        return bonus;
                    default: break;
                }
                break;
            case 6:
                switch (pieces) {
                    case 2:
                        bonus[0] += 100;
                        return bonus;
                    case 3:
                        bonus[0] += 300;
                        return bonus;
                    case 4:
                        bonus[0] += 300;
                        bonus[6] = 1;
                        return bonus;
                    default: break;
                }
                break;
            case 7:
                switch (pieces) {
                    case 2:
                        bonus[1] += 150;
                        return bonus;
                    case 3:
                        bonus[1] += 450;
                        return bonus;
                    case 4:
                        bonus[1] += 600;
                        bonus[7] = 1;
                        return bonus;
                    default: break;
                }
                break;
            case 8:
                switch (pieces) {
                    case 2:
                        bonus[0] += 200;
                        bonus[1] += 200;
                        return bonus;
                    case 3:
                        bonus[0] += 400;
                        bonus[1] += 400;
                        return bonus;
                    case 4:
                        bonus[0] += 600;
                        bonus[1] += 600;
                        return bonus;
                    default: break;
                }
                break;
            case 9:
                switch (pieces) {
                    case 2:
                        bonus[2] += 100;
                        bonus[3] += 100;
                        return bonus;
                    case 3:
                        bonus[2] += 200;
                        bonus[3] += 200;
                        return bonus;
                    case 4:
                        bonus[2] += 300;
                        bonus[3] += 300;
                        bonus[4] += 100;
                        return bonus;
                    default: break;
                }
                break;
            case 10:
                switch (pieces) {
                    case 2:
                        bonus[2] += 200;
                        bonus[3] += 200;
                        return bonus;
                    case 3:
                        bonus[0] += 100;
                        bonus[1] += 100;
                        bonus[2] += 200;
                        bonus[3] += 200;
                        return bonus;
                    case 4:
                        bonus[0] += 200;
                        bonus[1] += 200;
                        bonus[2] += 250;
                        bonus[3] += 250;
                        bonus[4] += 500;
                        bonus[5] += 200;
                        return bonus;
                    default: break;
                }
                break;
            case 11:
                switch (pieces) {
                    case 2:
                        bonus[5] += 500;
                        return bonus;
                    case 3:
                        bonus[5] += 600;
                        bonus[7] = 1;
                        return bonus;
                    case 4:
                        bonus[5] += 800;
                        bonus[6] = 1;
                        bonus[7] = 1;
                        return bonus;
                    default: break;
                }
                break;
            default: break;
        }
        return null;
    }

    /**
     * Each call adds one line to actionList, which layoutPanel counts for the panel height.
     */
    private void addAction(byte value) {
        this.actionList.add(String.valueOf(value));
    }

    /**
     * Places the panel 10 right and 5 below the given point and sizes it from the number of lines
     * in actionList. With boxWidth 14 and rowSpacing 2, lines are 16 tall and 5 lines give 83. The
     * right and bottom edges are kept at 238 and 310.
     */
    private void layoutPanel() {
        this.panelX += 10;
        this.panelY += 5;
        this.lineCount = this.actionList.count();
        this.panelWidth = this.baseWidth + 10;
        this.lineHeight = this.game.fontHeight + this.rowSpacing;
        this.panelHeight = this.lineHeight * this.lineCount + 3;
        // After the shift, a panelX of 200 with panelWidth 60 is pulled back to 178, so the right
        // edge sits at 238.
        if (this.panelX + this.panelWidth > 238) {
            this.panelX = 238 - this.panelWidth;
        }
        if (this.panelY + this.panelHeight > 310) {
            this.panelY = 310 - this.panelHeight;
        }
        this.contentX = this.panelX + 4;
        this.contentY = this.panelY + 4;
    }

    private void setAnchor(int px, int py, int steps) {
        this.anchorX = px;
        this.anchorY = py;
        this.openingSteps = steps;
    }

    /**
     * Draws a bevelled outer box and a fill, then stripes every other band. The inner height h - 4
     * is cut into stripeCount bands of (h - 4) / stripeCount + 1 pixels; only even bands are
     * painted, and the last band, if painted, is 2 pixels shorter. For h 160 and 8 stripes the
     * bands are 20 pixels, and bands 0, 2, 4 and 6 are painted.
     */
    private static void drawBorderedBox(Graphics g, int x, int y, int w, int h, int outerColor, int fillColor, int stripeColor, int stripeCount) {
        fillBevelRect(g, x, y, w, h, 3, outerColor);
        fillBevelRect(g, x + 1, y + 2, w - 3, h - 4, 2, fillColor);
        int segmentHeight = (h - 4) / stripeCount + 1;
        for (int segment = 0; segment < stripeCount; segment++) {
            if (segment % 2 == 0) {
                if (segment == stripeCount - 1) {
                    fillBevelRect(g, x + 1, y + 2 + segment * segmentHeight, w - 3, segmentHeight - 2, 2, stripeColor);
                } else {
                    fillBevelRect(g, x + 1, y + 2 + segment * segmentHeight, w - 3, segmentHeight, 2, stripeColor);
                }
            }
        }
    }

    /**
     * Clearing actionList restarts the line count used by layoutPanel.
     */
    private void closeActionMenu() {
        this.actionState = 0;
        this.actionRow = 0;
        this.actionList.clear();
    }

    /**
     * Opens a message box and sets actionState to 23. Width 0 asks for automatic size: the width
     * of firstLine (or of text when firstLine is null) plus 20, centred on the 240 by 320 screen
     * and opening in 2 steps from its centre. Otherwise the given height gains 10. A 100-pixel
     * text gives a box 120 wide at x 60.
     */
    private void showDialog(byte type, String text, String firstLine, int x,
            int y, int width, int height, int offset, int lineSpacing) {
        this.actionState = 23;
        this.dialogType = type;
        if (width == 0) {
            if (firstLine != null) {
                width = this.game.font.stringWidth(firstLine) + 20;
                height = (this.game.fontHeight << 1) + 25;
            } else {
                width = this.game.font.stringWidth(text) + 20;
                height = this.game.fontHeight + 20;
            }
            x = 240 - width >> 1;
            y = 320 - height >> 1;
            setAnchor(120, 160, 2);
            this.openingSteps = 2;
        } else {
            height += 10;
        }
        if (width > 240) {
            width = 240;
        }
        // A box that reaches past x 230 is moved left; if that would put it left of 0, it starts
        // at 5 instead.
        if (x + width > 230 && (x = 230 - width) < 0) {
            x = 5;
        }
        if (height > 310) {
            height = 310;
        }
        if (y + height > 310) {
            y = 310 - height;
        }
        this.boxLeft = x;
        this.boxTop = y;
        this.boxWidth = width;
        this.boxHeight = height;
        this.textX = this.boxLeft + 6;
        this.textY = this.boxTop + 8 + offset;
        // The text area is the box height minus 20 and minus the header offset. Text taller than
        // that puts textView into a scrolling mode: 8 for quality tips (type 3) and 9 for all
        // others.
        int messageHeight = height - 20 - offset;
        showMessage(text, width - 10, messageHeight, lineSpacing);
        if (this.textView.getTotalHeight() > messageHeight) {
            if (type == 3) {
                this.textView.setMode(8);
            } else {
                this.textView.setMode(9);
            }
            this.textView.resetScroll();
        }
    }

    /**
     * The text is wrapped in </D1> markers before textView parses it and lays it out within width
     * by height.
     */
    protected final void showMessage(String text, int width, int height,
            int lineSpacing) {
        if (this.textView == null) {
            this.textView = new LyricView(this.game.fontHeight, 0, 0);
        }
        String wrapped = new StringBuffer().append("</D1>").append(text)
                .append("</D1>").toString();
        this.textView.loadTextString(wrapped, 3, "1");
        this.textView.layoutText(this.game.font, lineSpacing, width, height);
    }

    private boolean handleAction(int action) {
        // Evaluated as (cooldown == 0 && actionReady) || action == 2, so action 2 bypasses the
        // throttle. After an action, cooldown is reset to N = RECOVER_DELAY. Each refused call
        // counts it down, and the next action is accepted on the (N+1)th call.
        if (this.cooldown == 0 && this.actionReady || action == 2) {
            this.actionReady = false;
            switch (action) {
                case 0:
                    // Action 0 shows the worn piece of type selectedIndex + 1 next to its slot
                    // row, 18 pixels per row. Actions 1 and 2 show the selected list item at the
                    // panel corner.
                    showAttributeTip(findActiveItem(this.selectedIndex + 1), 112, 86 + this.selectedIndex * 18);
                    break;
                case 1:
                case 2:
                    showAttributeTip(this.inventoryPanel.getSelectedItem(), this.panelX, this.panelY);
                    break;
                case 3:
                case 4:
                    {
                    this.tipWidth = 100;
                    GameCanvas.textBuffer.setLength(0);
                    this.tipLines = 0;
                    int skill = 0;
                    int level = 0;
                    int value = -1;
                    String title = null;
                    // Actions 3 and 4 build a skill tip. Action 3 reads the grid cell. Action 4
                    // reads an editor cell: a learned skill (-1) uses its level, while a prop cell
                    // or prop queue entry shows as level 20 with cost 0.
                    switch (action) {
                        case 3:
                            skill = this.getSelectedSkill();
                            level = this.game.skillLevels[skill];
                            switch (skill) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // Set bonuses raise the displayed level: skills 0-4 by
                                    // magicSkillBonus and skills 5, 6, 7 and 11 by physicalSkillBonus. This
                                    // relies on accumulateEquipment having run in its primary pass.
                                    level += this.magicSkillBonus;
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 11:
                                    level += this.physicalSkillBonus;
                                    break;
                                    default: break;
                            }
                            value = GameCanvas.getTableValue(skill, level);
                            title = new StringBuffer().append("\u4f7f\u7528\u7b49\u7ea7:")
                                    .append(getRequiredLevel(skill)).toString();
                            break;
                        case 4:
                            int slot;
                            if ((slot = this.getSlotIndex()) < 16) {
                                skill = slot % 8;
                                switch (this.slotFlags[slot]) {
                                    case -1:
                                        level = this.game.skillLevels[skill];
                                        value = GameCanvas.getTableValue(skill, level);
                                        title = new StringBuffer().append("\u4f7f\u7528\u7b49\u7ea7:")
                                                .append(getRequiredLevel(skill)).toString();
                                        break;
                                    case 0:
                                        break;
                                        default:
                                            level = 20;
                                            value = 0;
                                            title = "\u4f7f\u7528\u7b49\u7ea7:0";
                                            break;
                                }
                            } else if (slot - 16 < this.game.skillSlots.count()) {
                                slot -= 16;
                                int[] entry;
                                skill = (entry = (int[]) this.game.skillSlots.getItem(slot))[0];
                                if (entry[1] == -1) {
                                    level = this.game.skillLevels[skill];
                                    value = GameCanvas.getTableValue(skill, level);
                                    title = new StringBuffer().append("\u4f7f\u7528\u7b49\u7ea7:")
                                            .append(getRequiredLevel(skill)).toString();
                                } else {
                                    level = 20;
                                    value = 0;
                                    title = "\u4f7f\u7528\u7b49\u7ea7:0";
                                }
                            }
                            break;
                            default: break;
                    }
                    String magicLabel = "\u6cd5\u672f\u4f24\u5bb3\uff1a";
                    String physicalLabel = "\u7269\u7406\u4f24\u5bb3\uff1a";
                    String label = null;
                    String lineNow = null;
                    String lineNext = null;
                    // Each skill gets the label for its value line. Some also get an extra effect
                    // line that changes past level 10: lineNow describes the current level and
                    // lineNext the next one.
                    switch (skill) {
                        case 0:
                            {
                            label = magicLabel;
                            String text = "\u9644\u5e26\u707c\u70e7\u6548\u679c";
                            if (level > 10) {
                                lineNow = text;
                            }
                            if (level + 1 > 10) {
                                lineNext = text;
                            }
                            break;
                            }
                        case 2:
                            {
                            label = magicLabel;
                            String text = "\u96f7\u5149\u56de\u65cb";
                            if (level > 10) {
                                lineNow = text;
                            }
                            if (level + 1 > 10) {
                                lineNext = text;
                            }
                            break;
                            }
                        case 1:
                            {
                            label = magicLabel;
                            String textLow = "\u4e09\u5757\u9668\u77f3";
                            String textHigh = "\u4e94\u5757\u9668\u77f3,\u9644\u5e26\u9ebb\u75f9\u6548\u679c";
                            if (level <= 10) {
                                lineNow = textLow;
                            } else {
                                lineNow = textHigh;
                            }
                            if (level + 1 <= 10) {
                                lineNext = textLow;
                            } else {
                                lineNext = textHigh;
                            }
                            break;
                            }
                        case 3:
                            {
                            label = magicLabel;
                            String textLow = "\u4e09\u67f1\u95ea\u7535";
                            String textHigh = "\u516d\u67f1\u95ea\u7535";
                            if (level <= 10) {
                                lineNow = textLow;
                            } else {
                                lineNow = textHigh;
                            }
                            if (level + 1 <= 10) {
                                lineNext = textLow;
                            } else {
                                lineNext = textHigh;
                            }
                            break;
                            }
                        case 4:
                            label = magicLabel;
                            break;
                        case 5:
                            label = "\u6301\u7eed\u65f6\u95f4";
                            break;
                        case 6:
                            label = physicalLabel;
                            break;
                        case 7:
                            {
                            label = physicalLabel;
                            String textLow = "\u9644\u5e26\u9ebb\u75f9\u6548\u679c";
                            String textHigh = "\u9644\u5e26\u660f\u8ff7\u6548\u679c";
                            if (level <= 10) {
                                lineNow = textLow;
                            } else {
                                lineNow = textHigh;
                            }
                            if (level + 1 <= 10) {
                                lineNext = textLow;
                            } else {
                                lineNext = textHigh;
                            }
                            break;
                            }
                        case 9:
                            label = "\u7269\u7406\u4f24\u5bb3\u6700\u5927\u503c:+";
                            break;
                        case 11:
                            label = physicalLabel;
                            break;
                            default: break;
                    }
                    // A null title, as for an empty editor cell, adds no line.
                    this.appendTipLine(title, "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
                    String[] lines;
                    // Skill descriptions are stored five skills per file: element 2k + 1 of file
                    // skill / 5 + 1 belongs to the skill with skill mod 5 = k. Skill 7 reads file
                    // 2, element 5.
                    this.appendTipLine((lines = GameUtils.loadStringTable(new StringBuffer()
                            .append("/data/skill_miao_shu/skill_miao_shu_0")
                            .append(skill / 5 + 1).append(".txt").toString()))[(skill % 5 << 1) + 1],
                            "</c=\"0000FF\">", Short.MIN_VALUE, Short.MIN_VALUE);
                    String result;
                    // Skill 8 shows only a fixed line and adds 3 to tipLines instead of 2.
                    if (skill != 8) {
                        // A skill at level 0 gets one heading and its level-0 values. A learned
                        // skill below 20 also gets a second block for level + 1.
                        if (level == 0) {
                            this.appendTipLine("\u4e0b\u4e00\u7ea7\uff1a", "</c=\"ff0000\">", Short.MIN_VALUE, Short.MIN_VALUE);
                        } else {
                            this.appendTipLine("\u5f53\u524d\u7b49\u7ea7\uff1a", "</c=\"ff0000\">", level, Short.MIN_VALUE);
                        }
                        if (skill == 10) {
                            if (level == 0) {
                                this.appendTipLine("\u751f\u547d:+20", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                                this.appendTipLine("\u5185\u529b:+10", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                            } else {
                                this.appendTipLine("\u751f\u547d:+", "</c=\"059E05\">", level * 20, Short.MIN_VALUE);
                                this.appendTipLine("\u5185\u529b:+", "</c=\"059E05\">", level * 10, Short.MIN_VALUE);
                            }
                            this.appendTipLine("\u88ab\u52a8\u6280\u80fd", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                        } else {
                            this.appendSkillLine(skill, label, lineNow, value, level, "</c=\"059E05\">");
                        }
                        if (level != 0 && level != 20) {
                            level++;
                            int nextValue = GameCanvas.getTableValue(skill, level);
                            this.appendTipLine("\u4e0b\u4e00\u7ea7\uff1a", "</c=\"ff0000\">", Short.MIN_VALUE, Short.MIN_VALUE);
                            if (skill == 10) {
                                this.appendTipLine("\u751f\u547d:+", "</c=\"059E05\">", level * 20, Short.MIN_VALUE);
                                this.appendTipLine("\u5185\u529b:+", "</c=\"059E05\">", level * 10, Short.MIN_VALUE);
                                this.appendTipLine("\u88ab\u52a8\u6280\u80fd", "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
                            } else {
                                this.appendSkillLine(skill, label, lineNext, nextValue, level, "</c=\"0\">");
                            }
                        }
                        this.tipLines += 2;
                        GameCanvas.textBuffer.append("</c=\"0\"></c>");
                        result = GameCanvas.textBuffer.toString();
                    } else {
                        this.appendTipLine("\u88ab\u52a8\u6280\u80fd", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                        this.tipLines += 3;
                        GameCanvas.textBuffer.append("</c=\"0\"></c>");
                        result = GameCanvas.textBuffer.toString();
                    }
                    // The tip is drawn at (50, 76), with the width grown by the appended lines and
                    // a height of tipLines font rows plus 40; the header offset of 20 leaves room
                    // for the skill name.
                    showDialog((byte) 5, result, null, 50, 76, this.tipWidth, getTipHeight() + 40, 20, 1);
                    break;
                    }
                case 5:
                    buildQuestTip();
                    break;
                    default: break;
            }
            // A tip that opened restarts the idle count, so the next automatic tip waits a full
            // RECOVER_DELAY.
            if (this.cooldown != RECOVER_DELAY) {
                this.cooldown = RECOVER_DELAY;
            }
            return true;
        }
        // actionReady is only restored while a cooldown is running.
        if (this.cooldown != 0) {
            if (!this.actionReady) {
                this.actionReady = true;
            }
            this.cooldown--;
        }
        return false;
    }

   private void buildQuestTip() {
      // Builds the quest tip 25 pixels below panelY from the selected quest row: the type label
      // from element 2, then the description from element 4, or from element 5 once element 6 is
      // "1" (loadTasks sets that for state 3).
      int tipX = this.panelX;
      int tipY = this.panelY + 25;
      this.tipWidth = 100;
      GameCanvas.textBuffer.setLength(0);
      this.tipLines = 0;
      String[] task;
      int taskType = Integer.parseInt((task = (String[])this.inventoryPanel.labels.getItem(this.inventoryPanel.selectedIndex))[2]);
      this.appendTipLine(new StringBuffer().append(this.taskLabels[3]).append(this.taskLabels[taskType]).toString(), "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
      this.appendTipLine(this.taskLabels[4], "</c=\"ff0000\">", Short.MIN_VALUE, Short.MIN_VALUE);
      int textWidth;
      if (task[6].equals("0")) {
         this.appendTipLine(task[4], "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
         textWidth = this.game.font.stringWidth(task[4]);
         // Long descriptions count one more line per 135 pixels, so 300 pixels of text add 2 lines
         // to the height.
         this.tipLines += textWidth / 135;
      } else {
         this.appendTipLine(task[5], "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
         textWidth = this.game.font.stringWidth(task[5]);
         this.tipLines += textWidth / 135;
      }

      // Type 2 quests list no progress. For the others, each step of the matching quest in
      // questLog is listed: an item name for type 0 or the first name from loadEnemyPath for type
      // 1, then progress over target.
      if (taskType != 2) {
         ObjectList steps = this.game.eventController.questLog.quests;
         String line = null;

         for(int stepIndex = 0; stepIndex < steps.count(); ++stepIndex) {
            QuestStep step;
            // The row's quest id is a decimal string, parsed here to compare with QuestStep.id.
            if ((step = (QuestStep)steps.getItem(stepIndex)).id == Integer.parseInt(task[0])) {
               for(int entry = 0; entry < step.steps.length; ++entry) {
                  switch(taskType) {
                  case 0:
                     line = this.game.loadItemName((short)step.steps[entry][1]);
                     break;
                  case 1:
                     line = this.game.loadEnemyPath(step.steps[entry][1])[0];
                  }

                  int progress;
                  // Progress is capped at the target in steps[][2]. A count of 7 against a
                  // target of 5 shows as 5/5.
                  if (step.steps[entry][3] > step.steps[entry][2]) {
                     progress = step.steps[entry][2];
                  } else {
                     progress = step.steps[entry][3];
                  }

                  line = new StringBuffer().append(line).append("： ").append(progress).append("/").append(step.steps[entry][2]).toString();
                  this.appendTipLine(line, "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
               }
               break;
            }
         }

         ++this.tipLines;
         // Showing the tip clears the updated mark of this quest in questLog.
         this.game.eventController.questLog.resetUpdated(Integer.parseInt(task[0]));
      }

      ++this.tipLines;
      GameCanvas.textBuffer.append("</c=\"0\"></c>");
      showDialog((byte)6, GameCanvas.textBuffer.toString(), null, tipX, tipY, 150, this.getTipHeight() + 40, 20, 1);
   }

   private void showAttributeTip(short[] item, int x, int y) {
      if (GameCanvas.isPropId(item[0])) {
         // The 0 set here is overwritten by buildAttributeText, which runs as an argument before
         // showDialog, so prop tips end up with field 1 as their type header.
         this.itemKind = 0;
         if (item[0] != 1017 && item[0] != 1040) {
            // Java evaluates arguments left to right, so buildAttributeText fills tipWidth and
            // tipLines before they are read for the box width and height. Reading them before
            // the text is built would size the box from the previous tip.
            showDialog((byte)4, this.buildAttributeText(item), null, x, y, this.tipWidth + 20, this.getTipHeight() + 40, 35, 1);
         } else {
            // Props 1017 and 1040 get a box 20 pixels wider and 60 pixels taller.
            showDialog((byte)4, this.buildAttributeText(item), null, x, y, this.tipWidth + 40, this.getTipHeight() + 100, 35, 1);
         }
      } else {
         this.itemKind = item[20];
         // Equipment tips pass tipWidth and the height as they are, and showDialog then adds 10 to
         // the height.
         showDialog((byte)3, this.buildAttributeText(item), null, x, y, this.tipWidth, this.getTipHeight(), 35, 4);
      }
   }

   private String buildAttributeText(short[] item) {
      this.tipWidth = 100;
      GameCanvas.textBuffer.setLength(0);
      // tipLines starts at 3, leaving room in the height for the header that the dialog draws
      // above the text.
      this.tipLines = 3;
      if (GameCanvas.isPropId(item[0])) {
         this.itemKind = item[1];
         // A positive field 5 or 6 is a flat amount; a negative one is shown as a percent of its
         // absolute value, so -30 reads +30%.
         if (item[5] > 0) {
            this.appendTipLine("生命  +", "</c=\"0\">", item[5], Short.MIN_VALUE);
         } else if (item[5] < 0) {
            this.appendTipLine(new StringBuffer().append("生命  +").append(Math.abs(item[5])).append("%").toString(), "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
         }

         if (item[6] > 0) {
            this.appendTipLine("内力  +", "</c=\"0\">", item[6], Short.MIN_VALUE);
         } else if (item[6] < 0) {
            this.appendTipLine(new StringBuffer().append("内力  +").append(Math.abs(item[6])).append("%").toString(), "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
         }

         this.appendTipLine(this.loadItemDescription(item), "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
         GameCanvas.textBuffer.append("</c=\"0\"></c>");
         return GameCanvas.textBuffer.toString();
      } else {
         this.appendTipLine("需要等级  ", "</c=\"0\">", item[2], Short.MIN_VALUE);
         // Attack ranges appear only for types other than 2 and 3, and defences only for types
         // other than 1.
         if (item[9] != 0 && item[1] != 2 && item[1] != 3) {
            short value = item[10];
            if (item[24] == 14 || item[24] == 15) {
               // For item[24] 14 or 15 the affixBonus value is taken off the maximum, so the range
               // shows the base value and the bonus gets its own line further down. A maximum of
               // 50 with a bonus of 10 shows 40, and a result of 0 hides the line.
               value -= GameCanvas.affixBonus(item);
            }

            if (value != 0) {
               this.appendTipLine("物理攻击  ", "</c=\"0\">", item[9], value);
            }
         }

         if (item[11] != 0 && item[1] != 2 && item[1] != 3) {
            short value = item[12];
            if (item[24] == 14 || item[24] == 15) {
               value -= GameCanvas.affixBonus(item);
            }

            if (value != 0) {
               this.appendTipLine("魔法攻击  ", "</c=\"0\">", item[11], value);
            }
         }

         if (item[13] != 0 && item[1] != 1) {
            short value = item[13];
            if (item[24] == 16 || item[24] == 17) {
               value -= GameCanvas.affixBonus(item);
            }

            if (value != 0) {
               this.appendTipLine("物理防御  ", "</c=\"0\">", value, Short.MIN_VALUE);
            }
         }

         if (item[14] != 0 && item[1] != 1) {
            short value = item[14];
            if (item[24] == 16 || item[24] == 17) {
               value -= GameCanvas.affixBonus(item);
            }

            if (value != 0) {
               this.appendTipLine("魔法防御  ", "</c=\"0\">", value, Short.MIN_VALUE);
            }
         }

         // Items with field 21 set stop after the base lines, so their chance, bonus, set and aura
         // lines stay hidden.
         if (item[21] != 0) {
            GameCanvas.textBuffer.append("</c=\"0\"></c>");
            return GameCanvas.textBuffer.toString();
         } else {
            if (item[15] != 0) {
               this.appendTipLine("闪躲几率  +", "</c=\"0000FF\">", item[15], Short.MIN_VALUE);
            }

            if (item[16] != 0) {
               this.appendTipLine("抵抗几率  +", "</c=\"0000FF\">", item[16], Short.MIN_VALUE);
            }

            if (item[17] != 0) {
               this.appendTipLine("运气  +", "</c=\"0000FF\">", item[17], Short.MIN_VALUE);
            }

            if (item[18] != 0) {
               this.appendTipLine("命中几率  +", "</c=\"0000FF\">", item[18], Short.MIN_VALUE);
            }

            if (item[19] != 0) {
               this.appendTipLine("暴击几率  +", "</c=\"0000FF\">", item[19], Short.MIN_VALUE);
            }

            if (item[5] != 0) {
               this.appendTipLine("生命  +", "</c=\"0000FF\">", item[5], Short.MIN_VALUE);
            }

            if (item[6] != 0) {
               this.appendTipLine("内力  +", "</c=\"0000FF\">", item[6], Short.MIN_VALUE);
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
               this.appendTipLine(firstLabel, "</c=\"0000FF\">", GameCanvas.affixBonus(item), Short.MIN_VALUE);
            }

            if (secondLabel != null) {
               this.appendTipLine(secondLabel, "</c=\"0000FF\">", GameCanvas.affixBonus(item), Short.MIN_VALUE);
            }

            int levelIndex = GameCanvas.getLevelIndex(item[2]);

            byte[] sets;
            // Worn pieces (field 25 = 1) read the pairs of the worn set. Other items read the
            // pairs of the last preview pass, which counted the candidate in place of the worn
            // piece.
            if (item[25] == 1) {
               sets = this.primarySets;
            } else {
               sets = this.secondarySets;
            }

            short[] bonus = null;

            // sets holds (set index, piece count) pairs; the set index is a level index
            for(int pair = 0; pair < sets.length >> 1; ++pair) {
               byte setIndex = sets[pair << 1];
               byte pieces = sets[1 + (pair << 1)];
               if (levelIndex == setIndex) {
                  bonus = this.setBonusFor(setIndex, pieces);
                  break;
               }
            }

            if (bonus != null && item[20] == 3) {
               if (bonus[0] != 0) {
                  this.appendTipLine("物理攻击：+", "</c=\"00835D\">", bonus[0], Short.MIN_VALUE);
               }

               if (bonus[1] != 0) {
                  this.appendTipLine("魔法攻击：+", "</c=\"00835D\">", bonus[1], Short.MIN_VALUE);
               }

               if (bonus[2] != 0) {
                  this.appendTipLine("物理防御：+", "</c=\"00835D\">", bonus[2], Short.MIN_VALUE);
               }

               if (bonus[3] != 0) {
                  this.appendTipLine("魔法防御：+", "</c=\"00835D\">", bonus[3], Short.MIN_VALUE);
               }

               if (bonus[4] != 0) {
                  this.appendTipLine("生命：+", "</c=\"00835D\">", bonus[4], Short.MIN_VALUE);
               }

               if (bonus[5] != 0) {
                  this.appendTipLine("内力：+", "</c=\"00835D\">", bonus[5], Short.MIN_VALUE);
               }
            }

            // Field 7 names an aura (auraNames 0 to 5) and field 8 a hit effect (auraNames 6 to
            // 9); -1 means none.
            if (item[7] != -1) {
               this.appendTipLine(auraNames[item[7]], "</c=\"B79A11\">", Short.MIN_VALUE, Short.MIN_VALUE);
            }

            if (item[8] != -1) {
               this.appendTipLine(auraNames[6 + item[8]], "</c=\"B79A11\">", Short.MIN_VALUE, Short.MIN_VALUE);
            }

            if (bonus != null && item[20] == 3) {
               if (bonus[6] != 0) {
                  this.appendTipLine("物理系技能\t+", "</c=\"059E05\">", 1, Short.MIN_VALUE);
               }

               if (bonus[7] != 0) {
                  this.appendTipLine("法术系技能\t+", "</c=\"059E05\">", 1, Short.MIN_VALUE);
               }
            }

            GameCanvas.textBuffer.append("</c=\"0\"></c>");
            return GameCanvas.textBuffer.toString();
         }
      }
   }

   // Short.MIN_VALUE marks a value that is left out of the line
   protected final void appendTipLine(String text, String color, int value, int maxValue) {
      // A null text adds nothing and is not counted. Every other call counts one line in
      // tipLines, which getTipHeight multiplies by game.fontHeight.
      if (text != null) {
         GameCanvas.textBuffer.append(color);
         GameCanvas.textBuffer.append(text);
         if (value != Short.MIN_VALUE) {
            GameCanvas.textBuffer.append(value);
            int width;
            // The measured width already carries a 20-pixel pad and then gets another 20. Text
            // measuring 90 widens the box from 100 to 130. tipWidth only grows until a builder
            // resets it to 100.
            if ((width = this.game.font.stringWidth(new StringBuffer().append(text).append(value).toString()) + 20) > this.tipWidth) {
               this.tipWidth = width + 20;
            }
         }

         if (maxValue != Short.MIN_VALUE) {
            GameCanvas.textBuffer.append(" - ");
            GameCanvas.textBuffer.append(maxValue);
            int width;
            if ((width = this.game.font.stringWidth(new StringBuffer().append(text).append(value).append(" - ").append(maxValue).toString()) + 20) > this.tipWidth) {
               this.tipWidth = width + 20;
            }
         }

         GameCanvas.textBuffer.append("</c>");
         GameCanvas.textBuffer.append("\\n");
         ++this.tipLines;
      }
   }

   private void appendSkillLine(int skill, String label, String description, int manaCost, int skillLevel, String color) {
      String text;
      if (skill != 5) {
         text = new StringBuffer().append(label).append(this.game.computeStat(skill, skillLevel)).toString();
      } else {
         // Skill 5 is counted in half-seconds, so 7 shows as "3.5秒". Skill 9 has no unit, and every
         // other skill gets "%".
         text = new StringBuffer().append(label).append(this.game.computeStat(skill, skillLevel) >> 1).toString();
         if (this.game.computeStat(skill, skillLevel) % 2 != 0) {
            text = new StringBuffer().append(text).append(".5").toString();
         }
      }

      switch(skill) {
      case 5:
         text = new StringBuffer().append(text).append("秒").toString();
         break;
      case 9:
         break;
      default:
         text = new StringBuffer().append(text).append("%").toString();
      }

      this.appendTipLine(text, color, Short.MIN_VALUE, Short.MIN_VALUE);
      int width;
      // Here tipWidth takes the width with its 20-pixel pad, without the further 20 that
      // appendTipLine adds.
      if ((width = this.game.font.stringWidth(text) + 20) > this.tipWidth) {
         this.tipWidth = width;
      }

      this.appendTipLine(description, color, Short.MIN_VALUE, Short.MIN_VALUE);
      // manaCost -1 marks a passive skill.
      if (manaCost != -1) {
         this.appendTipLine("消耗内力", color, manaCost, Short.MIN_VALUE);
      } else {
         this.appendTipLine("被动技能", color, Short.MIN_VALUE, Short.MIN_VALUE);
      }

   }

   private int getTipHeight() {
      return this.tipLines * this.game.fontHeight;
   }

   private String loadItemDescription(short[] item) {
      // Descriptions are split into files of 5 ids, by id mod 1000: id 1038 gives 38 / 5 = 7 and
      // reads file 8. Props and equipment use separate folders. Returns null when the id is not in
      // the file.
      int fileIndex = item[0] % 1000 / 5;

      String[] table;
      if (GameCanvas.isPropId(item[0])) {
         table = GameUtils.loadStringTable(new StringBuffer().append("/data/prop_miao_shu/prop_miao_shu_0").append(fileIndex + 1).append(".txt").toString());
      } else {
         table = GameUtils.loadStringTable(new StringBuffer().append("/data/equip_miao_shu/equip_miao_shu_0").append(fileIndex + 1).append(".txt").toString());
      }

      // the table holds (id, description) pairs
      for(int row = 0; row < table.length >> 1; ++row) {
         if (item[0] == Short.parseShort(table[row << 1])) {
            return table[(row << 1) + 1];
         }
      }

      return null;
   }

   protected final void openShopTab(int npcId, String shopId, int tab) {
      // A tab loads from the shop file only while its list is empty, so reopening a shop keeps its
      // stock until reset clears it. Tab 1 gets placeholder names from loadShopList rather than
      // copyItems, and tab 3 is sorted by column 4 before its names are built.
      this.shopNpcId = npcId;
      this.shopTab = tab;
      switch(tab) {
      case 0:
         if (this.equipStock.count() == 0) {
            this.loadShopList(shopId, tab);
            copyItems(this.equipStock, this.equipNames);
         }
         break;
      case 1:
         if (this.gambleStock.count() == 0) {
            this.loadShopList(shopId, tab);
         }
         break;
      case 2:
         if (this.potionStock.count() == 0) {
            this.loadShopList(shopId, tab);
            copyItems(this.potionStock, this.potionNames);
         }
         break;
      case 3:
         if (this.rolledStock.count() == 0) {
            this.loadShopList(shopId, tab);
            this.game.sortDescending(this.rolledStock, 4);
            copyItems(this.rolledStock, this.rolledNames);
         }
         break;
      case 4:
         if (this.challengeStock.count() == 0) {
            this.loadShopList(shopId, tab);
            copyItems(this.challengeStock, this.challengeNames);
         }
      }

      // The current mode is saved and mode 8 set, which makes bindCurrentList choose lists by
      // shopTab.
      this.game.state = 25;
      this.savedMode = this.mode;
      this.mode = 8;
      this.inventoryPanel.layout(45, 91, 154, 160, 8, 18);
      this.inventoryPanel.setStyle(2);
      this.loadUiImages();
      this.cooldown = RECOVER_DELAY;
      this.game.clearKeys();
      // Opening tab 2 also fills stats[2] and stats[4] up to their caps and repaints.
      if (tab == 2) {
         this.game.stats[2] = this.game.maxStats[3];
         this.game.stats[4] = this.game.maxStats[5];
         this.game.paintScreen();
      }
   }

   // Empties the NPC shop stock and its name lists, so each shop loads its own stock when it is
   // next opened (openShopTab loads a tab only while its list is empty).
   protected final void reset() {
      this.equipStock.clear();
      this.rolledStock.clear();
      this.potionStock.clear();
      this.gambleStock.clear();
      this.challengeStock.clear();
      this.rolledNames.clear();
      this.equipNames.clear();
      this.potionNames.clear();
      this.gambleNames.clear();
      this.challengeNames.clear();
   }

   private void loadShopList(String shopId, int tab) {
      // Reads shop_0 + shopId + ".txt". Each id other than -1 becomes one item from
      // createItemSimple: the equipment and potion tabs pass tier 4, the gamble and challenge tabs
      // 0, and the rolled tab a rollTier(0) result capped at 2.
      short[] ids = GameUtils.loadShortTable("/data/shop/shop_0" + shopId + ".txt");

      for(int index = 0; index < ids.length; ++index) {
         if (ids[index] != -1) {
            switch(tab) {
            case 0:
               short[] item = this.game.createItemSimple(ids[index], 4);
               this.equipStock.add(item);
               break;
            case 1:
               item = this.game.createItemSimple(ids[index], 0);
               this.gambleStock.add(item);
               // A placeholder name is added with each piece, so gambleNames and gambleStock grow
               // in step.
               this.gambleNames.add("?????");
               // Gamble stock has field 20 set to 6 after creation.
               item[20] = 6;
               break;
            case 2:
               item = this.game.createItemSimple(ids[index], 4);
               this.potionStock.add(item);
               break;
            case 3:
               short tier;
               if ((tier = GameCanvas.rollTier(0)) > 2) {
                  tier = 2;
               }

               item = this.game.createItemSimple(ids[index], tier);
               this.rolledStock.add(item);
               break;
            case 4:
               item = this.game.createItemSimple(ids[index], 0);
               this.challengeStock.add(item);
            }
         }
      }

   }

   private void loadUiImages() {
      // Loads only the images the shop paints, replacing any copies already held.
      this.iconImage2 = GameUtils.loadImage("/ui/ui3");
      this.digitSheet = GameUtils.loadImage("/ui/ui6");
      this.digitSheetB = GameUtils.loadImage("/ui/ui4");
      this.moneyImage = GameUtils.loadImage("/ui/money");
      this.borderImage = GameUtils.loadImage("/ui/chosse_frame");
      this.chooseMouseImage = GameUtils.loadImage("/ui/chosse_mouse");
   }

   protected final boolean isClosed() {
      // While game.state is not 30, each call paints the shop and handles one frame of keys:
      // handleShopKey when no overlay is open, updateMenu when one is. It returns true once
      // game.state has become 0.
      if (this.game.state != 30) {
         this.paintShop(this.game.graphics);
      switch (actionState) {
         case 0:
            this.handleShopKey(GameCanvas.pressedKeys);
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

   private void handleShopKey(int key) {
      if (this.cooldown != RECOVER_DELAY && key != 0) {
         this.cooldown = RECOVER_DELAY;
      }
 // Tab 1 never opens an automatic tip, since its names are placeholders.
 if (this.inventoryPanel.getSelectedItem() != null && this.shopTab != 1 && this.handleAction(1)) {
         return;
      }

      switch(key) {
      case 32:
      case 262144:
         this.closeActionMenu();
         if (this.inventoryPanel.getSelectedItem() != null) {
            // Tabs 0 and 3 offer buy and attribute, plus description when field 20 is 4. Tabs 2
            // and 5 offer buy and attribute, and tab 4 offers challenge and attribute.
            switch(this.shopTab) {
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
               // buySelectedItem does no gold check of its own.
               if (this.game.getStat(this.inventoryPanel.getSelectedItem(), 3) > this.game.gold) {
                  this.game.openPurchase(2, 1);
               } else {
                  this.buySelectedItem(false);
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

            // The action menu opens only when actionList holds entries after the actions were added.
            if (this.actionList.count() > 0) {
               this.actionState = 24;
               this.baseWidth = this.game.font.stringWidth("属性");
               this.layoutPanel();
            }
         }
         break;
      case 524288:
         // Returning before handleKey keeps the closed list from taking the key.
         this.closeShop();
         return;
      }

      // Every key except 0x80000, confirm included, also goes to the list.
      this.inventoryPanel.handleKey();
   }

   private void closeShop() {
      // Sets game.state to 0, drops the shop images and the gamble result, and restores the saved
      // mode. The stock lists stay for the next visit.
      this.game.state = 0;
      this.iconImage2 = null;
      this.digitSheet = null;
      this.digitSheetB = null;
      this.moneyImage = null;
      this.borderImage = null;
      this.chooseMouseImage = null;
      this.gambledItem = null;
      this.mode = this.savedMode;
   }

   private void paintShop(Graphics graphics) {
      // With no overlay open, only the shop is drawn. With one open, game.state 29 first redraws
      // the shop under it; otherwise the overlay is drawn over what is already on screen.
      switch(this.actionState) {
      case 0:
         this.paintShopPanel(graphics);
         break;
      default:
         if (this.game.state == 29) {
            this.paintShopPanel(graphics);
         }

         GameUtils.setFullClip(graphics);
         this.paintPanel(graphics);
      }

   }

   private void paintShopPanel(Graphics graphics) {
      GameUtils.setClipWithColor(graphics, 5650005);
      graphics.fillRect(34, 58, 172, 204);
      fillBevelRect(graphics, 42, 64, 60, 40, 3, 7953779);
      fillBevelRect(graphics, 44, 66, 56, 36, 3, 16053965);
      // Tab 5 has no NPC, so a text placeholder replaces the portrait.
      if (this.shopTab != 5) {
         this.game.findNpc(this.shopNpcId, false).player.drawAt(graphics, 57, 89, 0, 0);
         GameUtils.setFullClip(graphics);
      } else {
         GameCanvas.drawColoredText(graphics, "? ? ?", 0, 57, 65, 0, false);
      }

      this.paintCostRow(graphics, 147, 68);
      fillBevelRect(graphics, 36, 82, 171, 177, 3, 7953779);
      fillBevelRect(graphics, 39, 85, 165, 172, 3, 13148008);
      fillBevelRect(graphics, 41, 88, 161, 166, 3, 16053965);
      this.inventoryPanel.paint(graphics);
   }

   private boolean buySelectedItem(boolean keepCopy) {
      // Needs game.effectiveEnergy above 0; otherwise purchase 5 opens and false is returned. The
      // price comes off gold before the item is added.
      if (this.game.effectiveEnergy > 0) {
         short price = this.game.getStat(this.inventoryPanel.getSelectedItem(), 3);
         this.game.gold -= price;
         if (keepCopy) {
            // keepCopy adds a copy of the first 26 fields of the shop row, so the stock row itself
            // is not put into the bag.
            short[] copy = new short[26];
            System.arraycopy(this.inventoryPanel.getSelectedItem(), 0, copy, 0, copy.length);
            this.game.bagItems.add(copy);
         } else {
            // Gambling picks an id from randomRange(id - 3, id) and a tier from rollTier(6), adds
            // the new piece to the bag and opens box type 7 at x 55, y 80.
            int itemId = GameUtils.randomRange(this.inventoryPanel.getSelectedItem()[0] - 3, this.inventoryPanel.getSelectedItem()[0]);
            short tier = GameCanvas.rollTier(6);
            // The new item stays in gambledItem for the result dialog that actionState 23 shows.
            this.gambledItem = this.game.createItemSimple((short)itemId, tier);
            this.game.bagItems.add(this.gambledItem);
            this.itemKind = this.gambledItem[1];
            this.actionState = 23;
            this.dialogType = 7;
            this.boxWidth = 130;
            this.boxHeight = 80;
            this.boxLeft = 240 - this.boxWidth >> 1;
            this.boxTop = 240 - this.boxHeight >> 1;
            this.labelBoxWidth = this.boxWidth - 20;
            this.labelScroll = this.labelBoxWidth - 10;
            this.labelWidth = this.game.font.stringWidth(this.game.buildItemName(this.gambledItem));
         }

         this.game.recomputeStats();
         return true;
      } else {
         this.game.openPurchase(5, 1);
         return false;
      }
   }

    private void openTradeDialog(int trade, boolean large) {
        // A small trade-0 dialog never opens. It tries the purchase at once and shows the success
        // message only when buySelectedItem returns true. Position and actionState are left
        // untouched.
        if (!large && trade == 0) {
            if (buySelectedItem(true)) {
                showDialog((byte) 0, "购买成功!", null, 0, 0, 0, 0, 0, 4);
            }
            return;
        }
        // The box is 108 wide. With fontHeight 14 and rowSpacing 2 it is 16 * 5 + 3 = 83 high in
        // the 5-row form and 51 in the 3-row form, and it is kept inside the same limits as the
        // action list.
        actionState = 25;
        tradeMode = trade;
        lineCount = large ? 5 : 3;
        panelX += 10;
        panelY += 5;
        panelWidth = 108;
        lineHeight = game.fontHeight + rowSpacing;
        panelHeight = (lineHeight * lineCount) + 3;
        if (panelX + panelWidth > 238) {
            panelX = (238 - panelWidth);
        }
        if (panelY + panelHeight > 310) {
            panelY = (310 - panelHeight);
        }
        contentX = panelX + 4;
        contentY = panelY + 4;
        quantity = 1;
    }

    // Loads the map view one step per call
    protected final void loadMapView() {
        // Steps 0 and 1 drop the page view and call manageImages(true), step 2 loads the map
        // images, step 3 does nothing, and step 4 places the view and sets game.state to 5.
        switch (game.modeStep) {
            case 0:
                game.pageView = null;
                return;
            case 1:
                game.manageImages(true);
                return;
            case 2:
                if (this.titleImage == null) this.titleImage = GameUtils.loadImage("/ui/ui_title");
                this.mapImage = GameUtils.loadImage("/ui/map");
                this.mapBorderImage = GameUtils.loadImage("/ui/map_bian");
                game.mapRoleImage = GameUtils.loadImage("/ui/map_role");
                if (game.mapTitleImage == null) game.mapTitleImage = GameUtils.loadImage("/ui/map_title");
                this.mapFontImage = GameUtils.loadImage("/ui/map_font");
                setBackgroundVisible(true);
                return;
            case 3:
                return;
            case 4:
                // The 160 by 98 window is centred on the role, then pulled inside the map. On a
                // 400-pixel-wide map, roleMapX 50 gives 0 and roleMapX 380 gives 240.
                this.mapScrollX = roleMapX - 80 < 0 ? 0 : roleMapX - 80;
                this.mapScrollX = roleMapX + 80 > this.mapImage.getWidth() ? (this.mapImage.getWidth() - 160) : this.mapScrollX;
                this.mapScrollY = roleMapY - 49 < 0 ? 0 : roleMapY - 49;
                this.mapScrollY = roleMapY + 49 > this.mapImage.getHeight() ? (this.mapImage.getHeight() - 98) : this.mapScrollY;
                game.state = 5;
                break;
            default:
                break;
        }
    }

    private void setBackgroundVisible(boolean visible) {
        // Loads the ornament only once; hiding it drops the image.
        if (visible) {
            if (this.backdrop == null) {
                this.backdrop = GameUtils.loadImage("/ui/bk_1");
            }
        } else {
            this.backdrop = null;
        }
    }

    protected final void handleMapKey(int key) {
        // The direction codes move the window by 4 pixels and clamp it so it never leaves the map
        // image.
        switch (key) {
            case 2:
            case 128:
                this.mapScrollY -= 4;
                if (this.mapScrollY < 0) {
                    this.mapScrollY = 0;
                    break;
                }
                break;
            case 4:
            case 8192:
                this.mapScrollY += 4;
                if (this.mapScrollY + 98 > this.mapImage.getHeight()) {
                    this.mapScrollY = (this.mapImage.getHeight() - 98);
                    break;
                }
                break;
            case 8:
            case 512:
                this.mapScrollX -= 4;
                if (this.mapScrollX < 0) {
                    this.mapScrollX = 0;
                    break;
                }
                break;
            case 16:
            case 2048:
                this.mapScrollX += 4;
                if (this.mapScrollX + 160 > this.mapImage.getWidth()) {
                    this.mapScrollX = (this.mapImage.getWidth() - 160);
                    break;
                }
                break;
            case 32768:
            case 524288:
                // Leave the map view and release its images
                this.titleImage = null;
                this.mapImage = null;
                this.mapBorderImage = null;
                game.mapRoleImage = null;
                game.mapTitleImage = null;
                this.mapFontImage = null;
                setBackgroundVisible(false);
                this.textView = null;
                game.state = 0;
                System.gc();
                game.manageImages(false);
                break;
            default:
                break;
        }
    }

    protected final void paintMapView(Graphics graphics) {
        // Draws the visible part of the map, then clips to the window so the role marker, at
        // roleMapX and roleMapY minus the scroll, is cut at the window edges. The border, the
        // textView page below and four blinking arrows follow; textView must be set before this
        // runs.
        paintBackdrop(graphics);
        GameUtils.setClipWithColor(graphics, 5650005);
        graphics.fillRect(32, 56, 176, 208);
        fillBevelRect(graphics, 35, 77, 173, 182, 3, 7888242);
        fillBevelRect(graphics, 37, 80, 168, 176, 2, 8607823);
        graphics.drawRegion(this.titleImage, 0, 0, 66, 21, 0, 39, 77, 36);
        graphics.drawImage(game.mapTitleImage, 44, 74, 36);
        graphics.drawImage(this.mapFontImage, 60, 74, 36);
        graphics.drawRegion(this.mapImage, this.mapScrollX, this.mapScrollY, 159, 98, 0, 40, 84, 0);
        graphics.setClip(40, 84, 160, 98);
        graphics.drawImage(game.mapRoleImage, 40 + roleMapX - this.mapScrollX, 84 + roleMapY - this.mapScrollY, 3);
        graphics.drawImage(this.mapBorderImage, 40, 84, 0);
        this.textView.drawPage(graphics, 1, 40, 192);
        int blink = GameCanvas.frameCount % 5L == 0L ? 1 : 0;
        GameUtils.drawDirectionIcon(graphics, 120, blink + 89, 16711623, 0);
        GameUtils.drawDirectionIcon(graphics, 120, 174 - blink, 16711623, 1);
        GameUtils.drawDirectionIcon(graphics, blink + 48, 134, 16711623, 7);
        GameUtils.drawDirectionIcon(graphics, 192 - blink, 134, 16711623, 8);
    }

    protected final void refreshPanel() {
        // The order matters: the lists are cleared, refilled from the bag and props, then rebound,
        // so the panel never points at an outdated list.
        releaseResources(0);
        refreshItemLists();
        bindCurrentList();
    }

    private void generateLoot(byte kind, short itemId) {
        // Kind 1 gives one piece with an id from 2012 to 2035. Kind 2 draws ids from 2012 to 2047
        // and kind 3 from 2000 to 2047; each gives two pieces when a roll from 1 to 100 is 20 or
        // less, and one otherwise.
        int count = 0;
        this.equipmentLines.clear();
        int minId = 2000;
        int maxId = 2047;
        switch (kind) {
            case 1:
                count = 1;
                minId = 2012;
                maxId = 2035;
                break;
            case 2:
                minId = 2012;
                count = GameUtils.randomRange(1, 100) <= 20 ? 2 : 1;
                break;
            case 3:
                count = GameUtils.randomRange(1, 100) <= 20 ? 2 : 1;
                break;
            default:
                break;
        }
        GameCanvas.textBuffer.setLength(0);
        String header = new StringBuffer().append("获得装备\\n").append("--------------------\\n").toString();
        // The box width follows the widest of the header and the item names, plus 40.
        int stringWidth = game.font.stringWidth(header);
        for (; count != 0; count--) {
            short lootId = (short) GameUtils.randomRange(minId, maxId);
            short tier = GameCanvas.rollTier(kind);
            short[] loot = game.createItem(lootId, tier, 1);
            String text = game.buildItemName(loot);
            if (game.font.stringWidth(text) > stringWidth) {
                stringWidth = game.font.stringWidth(text);
            }
            // The quality digit is appended to the name here, and paintPanel splits it off again.
            this.equipmentLines.add(new StringBuffer().append(text).append(loot[20]).toString());
        }
        // The chest is consumed and the lists rebuilt before the box opens, so the new pieces
        // already appear behind it.
        game.consumeItem(itemId, 1);
        refreshPanel();
        showDialog((byte) 2, header, null, panelX, panelY, stringWidth + 40, 140, 35, 4);
    }

    protected final boolean consumeItem(short itemId) {
        for (int i = 0; i < game.propItems.count(); i++) {
            short[] entry;
            // Only an item present in propItems is consumed, one unit at a time. Otherwise nothing
            // changes and false is returned.
            if ((entry = (short[]) game.propItems.getItem(i))[0] == itemId) {
                game.consumeItem(itemId, 1);
                return true;
            }
        }
        return false;
    }

    protected final int getItemValue(int itemId) {
        // Returns the count field of the first prop row with itemId, or 0 when there is none.
        for (int i = 0; i < game.propItems.count(); i++) {
            short[] entry;
            if ((entry = (short[]) game.propItems.getItem(i))[0] == itemId) {
                return entry[GameCanvas.DURABILITY_INDEX];
            }
        }
        return 0;
    }

    protected final void loadTasks() {
        // Checks quest states 0 to 65 and lists those in state 2 or 3. Quests are stored 5 per
        // file, so quest 12 is row 2 of task_03.txt, and the file is read again for each listed
        // quest. State 3 sets element 6 to "1". Rows are appended, so callers that reload the list
        // clear it first.
        for (int taskIndex = 0; taskIndex <= 65; taskIndex++) {
            switch (game.eventController.questLog.states[taskIndex]) {
                case 2:
                case 3:
                    int group = taskIndex / 5;
                    String[][] rows = GameUtils.loadStringMatrix(new StringBuffer().append("/data/task/task_0").append(group + 1).append(".txt").toString());
                    int row = taskIndex % 5;
                    if (game.eventController.questLog.states[taskIndex] == 3) {
                        rows[row][6] = "1";
                    }
                    this.taskList.add(rows[row]);
                    break;
                default:
                    break;
            }
        }
    }

    private void adjustSliders() {
        // On submenu 1, raises the chosen percentage by 10, wrapping from 90 to 0. A value of -1
        // instead sets isPremium and opens purchase 0 with -3.
        if (menuPage == 1) {
            switch (selectedIndex) {
                case 0:
                    if (game.autoHpPercent == -1) {
                        game.isPremium = true;
                        game.openPurchase(0, -3);
                        return;
                    }
                    game.autoHpPercent = game.autoHpPercent != 90 ? game.autoHpPercent + 10 : 0;
                    break;
                case 1:
                    if (game.autoMpPercent == -1) {
                        game.isPremium = true;
                        game.openPurchase(0, -3);
                        return;
                    }
                    game.autoMpPercent = game.autoMpPercent != 90 ? game.autoMpPercent + 10 : 0;
                    break;
                default:
                    break;
            }
        }
    }

    protected final void buildMenuEntries() {
        // paintMenu cuts these labels by character position (the first 4 or 12 characters as the
        // label, the last character as the value), so their spacing and length must be kept when
        // they change.
        this.menuEntries.clear();
        switch (menuPage) {
            case 0:
                if (GameCanvas.hero.paused) {
                    this.menuEntries.add("移动方式      跑");
                } else {
                    this.menuEntries.add("移动方式      走");
                }
                this.menuEntries.add("自动补给");
                this.menuEntries.add("设        置");
                this.menuEntries.add("帮助说明");
                this.menuEntries.add("退出游戏");
                break;
            case 1:
                this.menuEntries.add("自动加血\t     关");
                this.menuEntries.add("自动加魔\t     关");
                break;
            case 2:
                if (game.musicOn) {
                    this.menuEntries.add("音         乐    开");
                } else {
                    this.menuEntries.add("音         乐    关");
                }
                switch (game.cameraFollow) {
                    case 0:
                        this.menuEntries.add("镜头跟随    高");
                        break;
                    case 1:
                        this.menuEntries.add("镜头跟随    中");
                        break;
                    case 2:
                        this.menuEntries.add("镜头跟随    低");
                        break;
                    default:
                        break;
                }
                // Both branches break out of the outer switch, so submenu 2 never gains the help
                // rows.
                if (game.autoAttack) {
                    this.menuEntries.add("自动攻击    开");
                    break;
                } else {
                    this.menuEntries.add("自动攻击    关");
                    break;
                }
            case 3:
                this.menuEntries.add("操作说明");
                this.menuEntries.add("装备介绍");
                this.menuEntries.add("光环说明");
                this.menuEntries.add("小贴士");
                break;
            default:
                break;
        }
    }

    private void paintMenu(Graphics graphics) {
        GameUtils.setFullClip(graphics);
        drawBorderedBox(graphics, 45, 86, 153, 160, 7888243, 12760013, 13944030, 8);
        switch (this.phase) {
            case 0:
            case 1:
                int baseY = 0;
                // The first row's y centres the list: 2 rows start at 146, 3 at 126, 4 at 106 and
                // 5 at 96, with rows 30 pixels apart.
                switch (this.menuEntries.count()) {
                    case 2:
                        baseY = 146;
                        break;
                    case 3:
                        baseY = 126;
                        break;
                    case 4:
                        baseY = 106;
                        break;
                    case 5:
                        baseY = 96;
                        break;
                    default:
                        break;
                }
                for (int row = 0; row < this.menuEntries.count(); row++) {
                    String label = (String) this.menuEntries.getItem(row);
                    String suffix = null;
                    int suffixColor = 5;
                    int stringWidth = game.font.stringWidth(label);
                    // The value part is drawn after the label, in a colour chosen from the
                    // setting. On submenu 1 a positive percentage is drawn as a number with a
                    // marker instead.
                    switch (menuPage) {
                        case 0:
                            if (row == 0) {
                                suffix = label.substring(label.length() - 1);
                                if (GameCanvas.hero.paused) {
                                    suffixColor = 3;
                                }
                                label = label.substring(0, 4);
                                break;
                            }
                            break;
                        case 1:
                            if (row == 0) {
                                if (game.autoHpPercent > 0) {
                                    drawNumber(graphics, game.autoHpPercent, ((stringWidth + 240) >> 1) - 8, baseY + (row * 30) + 4, 24, 1);
                                    paintMarker(graphics, (stringWidth + 240) >> 1, baseY + (row * 30) + 4, 24);
                                } else {
                                    suffix = label.substring(label.length() - 1);
                                }
                            } else if (game.autoMpPercent > 0) {
                                drawNumber(graphics, game.autoMpPercent, ((stringWidth + 240) >> 1) - 8, baseY + (row * 30) + 4, 24, 1);
                                paintMarker(graphics, (stringWidth + 240) >> 1, baseY + (row * 30) + 4, 24);
                            } else {
                                suffix = label.substring(label.length() - 1);
                            }
                            label = label.substring(0, 4);
                            break;
                        case 2:
                            suffix = label.substring(label.length() - 1);
                            if (row == 0) {
                                if (game.musicOn) {
                                    suffixColor = 3;
                                }
                                label = label.substring(0, 12);
                                break;
                            } else {
                                if (row == 1) {
                                    label = label.substring(0, 4);
                                    switch (game.cameraFollow) {
                                        case 0:
                                            suffixColor = 3;
                                            break;
                                        case 1:
                                            suffixColor = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                } else if (row == 2) {
                                    label = label.substring(0, 4);
                                    if (game.autoAttack) {
                                        suffixColor = 3;
                                    }
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    GameCanvas.drawColoredText(graphics, label, 0, 240 - stringWidth >> 1, baseY + (row * 30), 0, false);
                    if (suffix != null) {
                        GameCanvas.drawColoredText(graphics, suffix, suffixColor, (stringWidth + 240) >> 1, baseY + (row * 30), 24, false);
                    }
                    // The frame is 10 pixels wider than the label and is drawn only once the list
                    // has focus.
                    if (this.phase != 0 && row == this.selectedIndex) {
                        stringWidth += 10;
                        drawFrame(graphics, 240 - stringWidth >> 1, baseY - 4 + (row * 30), stringWidth, game.fontHeight + 6);
                    }
                }
                return;
            case 2:
                game.paintMoneyPanel(graphics);
                break;
            default:
                break;
        }
    }

    protected final void enterShop() {
        // Sets game.state to 29 and mode to 8 with tab 5 after saving the mode, then appends one
        // item and one name for each id in shop_sms.txt. game.dirty starts false, so only later
        // purchases set it.
        game.state = 29;
        this.selectedIndex = 0;
        this.savedMode = this.mode;
        this.mode = 8;
        this.shopTab = 5;
        short[] shopSms = GameUtils.loadShortTable("/data/shop/shop_sms.txt");
        for (int i = 0; i < shopSms.length; i++) {
            short[] item = game.createItemSimple(shopSms[i], 0);
            this.mysteryStock.add(item);
            this.mysteryNames.add(game.buildItemName(item));
        }
        this.inventoryPanel.layout(45, 91, 154, 160, 8, 18);
        this.inventoryPanel.setStyle(3);
        this.cooldown = RECOVER_DELAY;
        loadUiImages();
        game.dirty = false;
    }

    protected final void handleMenuKey() {
        // Outside the item list the six rows wrap. Rows 0 to 4 open a purchase with their index,
        // and row 5 enters the item list.
        if (!this.inMysteryShop) {
            switch (GameCanvas.pressedKeys) {
                case 2:
                case 128:
                    this.selectedIndex = (this.selectedIndex + 5) % 6;
                    break;
                case 4:
                case 8192:
                    this.selectedIndex = (this.selectedIndex + 1) % 6;
                    break;
                case 32:
                case 262144:
                    if (this.selectedIndex < 5) {
                        game.openPurchase(this.selectedIndex, 1);
                        return;
                    } else {
                        this.inMysteryShop = true;
                        return;
                    }
                case 524288:
                    // Leaving clears the item list and its names so enterShop starts empty, runs
                    // both automatic potion passes, and shows a save reminder when a purchase set
                    // game.dirty.
                    this.closeShop();
                    this.inMysteryShop = false;
                    this.mode = this.savedMode;
                    this.mysteryStock.clear();
                    this.mysteryNames.clear();
                    game.autoUsePotions(true);
                    game.autoUsePotions(false);
                    game.purchaseStep = 0;
                    if (game.dirty) {
                        game.setTipText("请注意及时保存", 0);
                        break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Inside the list, code 0x80000 returns to the rows; other keys go to handleShopKey, or to
        // updateMenu when an overlay is open.
        switch (this.actionState) {
            case 0:
                if (GameCanvas.pressedKeys == 524288) {
                    this.inMysteryShop = false;
                    return;
                } else {
                    handleShopKey(GameCanvas.pressedKeys);
                    return;
                }
            default:
                updateMenu();
                return;
        }
    }

    protected final void paintShopMenu(Graphics graphics) {
        // The full-screen frame is skipped while the action list is open, so the list is drawn
        // over the page already on screen.
        if (this.actionState != 24) {
            drawBorderedBox(graphics, 0, 0, 244, 320, 7888243, 12760013, 13944030, 15);
            game.drawDialogBox(graphics, 0, 0, 240, 320);
        }
        if (this.inMysteryShop) {
            paintShop(graphics);
        } else {
            for (int i = 0; i < this.menuLabels.length; i++) {
                // Rows 0, 1 and 4 use style 0 when their condition holds (game.difficulty2
                // nonzero, game.lockB nonzero, stats[1] at 99) and style 3 otherwise.
                int itemState = 3;
                switch (i) {
                    case 0:
                        if (game.difficulty2 != 0) {
                            itemState = 0;
                            break;
                        }
                        break;
                    case 1:
                        if (game.lockB != 0) {
                            itemState = 0;
                            break;
                        }
                        break;
                    case 4:
                        if (game.stats[1] == 99) {
                            itemState = 0;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.drawColoredText(graphics, this.menuLabels[i], itemState, 120, 30 + (i * 30), 17, false);
                if (i == this.selectedIndex) {
                    int width = game.font.stringWidth(this.menuLabels[i]) + 10;
                    drawFrame(graphics, 240 - width >> 1, 26 + (i * 30), width, game.fontHeight + 8);
                }
            }
        }
        paintUpButton(graphics, 5, 299);
        paintDownButton(graphics, 218, 299);
    }

    protected final void openTeleportList() {
        // Lists one row of fly.txt for each nonzero entry of game.flags, in table order.
        String[][] rows = GameUtils.loadStringMatrix("/role/fly.txt");
        this.savedMode = this.mode;
        this.mode = 9;
        this.destinations.clear();
        for (int i = 0; i < game.flags.length; i++) {
            if (game.flags[i] != 0) {
                this.destinations.add(rows[i]);
            }
        }
        this.inventoryPanel.layout(45, 91, 154, 160, 8, 18);
        this.inventoryPanel.setStyle(1);
        if (game.mapRoleImage == null) {
            game.mapRoleImage = GameUtils.loadImage("/ui/map_role");
        }
    }

    protected final void paintTeleportList() {
        // Handles keys while painting. Confirm on a valid row loads the event named by element 0
        // of the row plus ".orz" and restores the mode; code 0x80000 resets eventController.phase;
        // other keys move the list.
        GameUtils.setFullClip(game.graphics);
        fillBevelRect(game.graphics, 42, 64, 60, 40, 3, 7953779);
        fillBevelRect(game.graphics, 44, 66, 56, 36, 3, 16053965);
        fillBevelRect(game.graphics, 36, 82, 171, 177, 3, 7953779);
        fillBevelRect(game.graphics, 39, 85, 165, 172, 3, 13148008);
        fillBevelRect(game.graphics, 41, 88, 161, 166, 3, 16053965);
        game.graphics.drawImage(game.mapRoleImage, 49, 64, 0);
        this.inventoryPanel.paint(game.graphics);
        switch (GameCanvas.pressedKeys) {
            case 32:
            case 262144:
                if (this.inventoryPanel.selectedIndex < this.inventoryPanel.labels.count()) {
                    String name = ((String[]) this.inventoryPanel.items.getItem(this.inventoryPanel.selectedIndex))[0];
                    clearTempImages();
                    game.eventController.saveMenuDone = true;
                    game.eventController.loadEvent(new StringBuffer().append(name).append(".orz").toString());
                    game.eventController.active = true;
                    return;
                }
                return;
            case 524288:
                game.eventController.phase = 0;
                game.paintScreen();
                return;
            default:
                this.inventoryPanel.handleKey();
                return;
        }
    }

    protected final void clearTempImages() {
        // Drops the images used by the list and restores the saved mode.
        this.borderImage = null;
        this.chooseMouseImage = null;
        this.moneyImage = null;
        this.mode = this.savedMode;
        this.destinations.clear();
    }

    protected final void startThread() {
        // run only calls game.sendSmsMessage, so this makes that call on a new thread.
        new Thread(this).start();
    }

    public final void run() {
        this.game.sendSmsMessage();
    }
}
