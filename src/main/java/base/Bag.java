package base;

import javax.microedition.lcdui.Image;

/**
 * 背包、技能、任务、商店等界面的数据与逻辑。
 */
public final class Bag implements Runnable {
    protected byte mode;
    private byte phase;
    private byte defaultMode;
    private byte[] slotFlags = new byte[16];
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
    private Image arrowImage;
    /** ui/ui4 图片 */
    private Image digitSheetB;
    /** 箭头图（ui/jiantou） */
    private Image arrowImage2;
    /** ui/list 图片 */
    private Image listImage;
    /** 技能字体图（ui/skillFont） */
    private Image extraSheet;
    /** 金钱图片（ui/money） */
    protected Image moneyImage;
    private Image backdrop;
    /** 任务图片（ui/task） */
    protected Image taskImage;
    /** 当前选中索引 */
    private int selectedIndex;
    private int columnIndex;
    private int offsetValue;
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
    private int[] bonusValues = new int[4];
    /** 滚动列表 */
    private ScrollList inventoryPanel;
    /** 游戏主类引用 */
    private GameCanvas game;
    private int animFrame;
    /** "..." 的文本宽度 */
    protected int ellipsisWidth;
    private int contentHeight;
    private int boxWidth2;
    private int hoverIndex;
    protected LyricView cursor;
    private int cursorX = 0;
    private int cursorY = 0;
    private int animFrame2;
    /**
     * Pixel width of each digit 0 to 9 in the digit strip. Digit 1 is narrower (6) than the others
     * (7 or 8).
     */
    private static byte[] digitWidths = {8, 6, 7, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Each entry is the sum of the digit widths before it, so it is that digit's x start in the
     * strip. For example, digit 3 starts at 8 + 6 + 7 = 21. Keep this table in step with
     * digitWidths.
     */
    private static byte[] barOffsets = {0, 8, 14, 21, 29, 37, 45, 53, 61, 69};
    /**
     * Holds the same running offsets as barOffsets and must also follow digitWidths if any width
     * changes.
     */
    private static byte[] digitOffsetsB = {0, 8, 14, 21, 29, 37, 45, 53, 61, 69};

    private byte[] iconCoords = {54, 0, 93, 0, 54, 11, 54, 23, 93, 11, 93, 23};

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
    /** 所有物品合并列表 */
    private ObjectList allItems = new ObjectList();
    /** 合并列表视图副本 */
    private ObjectList allItemsView = new ObjectList();
    /** buffList 中物品的“名称 X 数量”文本 */
    private ObjectList logList = new ObjectList();
    private short[] baseStats = new short[26];
    private short[] baseStats2 = new short[26];
    private byte[] primaryAttrs = new byte[4];
    private byte[] secondaryAttrs = new byte[4];

    private byte cursorSlot;
    private byte cursorPage;
    private short lastDamage;
    protected short attackPower;
    protected short baseBonus;
    protected int panelX;
    protected int panelY;
    private int contentX;
    private int contentY;
    private int panelWidth;
    private int panelHeight;
    private int lineHeight;
    private int maxRows = 2;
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
    private int cooldown;
    private short[] pendingData;
    private static int RECOVER_DELAY = GameCanvas.RECOVER_DELAY;
    private boolean pendingDraw = true;
    private byte buttonState;
    private int pageState;
    private int pageResetFlag;
    private int sortStage;
    private int refreshFlag;
    private int redrawFlag;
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
    private Image bgImage;

    private Image borderImage2;

    private Image fontImage;

    protected int lastX;
    protected int lastY;
    protected int lastWidth;

    private int listOffset;
    private int animTimer;
    private ObjectList equipmentLines = new ObjectList(5);
    protected ObjectList historyList = new ObjectList(5);
    private byte lastKey;
    private int actionBoundX;

    private ObjectList categoryList = new ObjectList();

    private boolean dirty;
    private ObjectList fightList = new ObjectList();
    private ObjectList fusionList = new ObjectList();
    private ObjectList buyList = new ObjectList();

    /**
     * 构造函数
     *
     * @param gc 游戏主类引用
     */
    public Bag(GameCanvas gc) {
        this.game = gc;
        this.inventoryPanel = new ScrollList(gc, this);
        // The width is measured once here with the game font and reused for every truncated label.
        this.ellipsisWidth = gc.font.stringWidth("...");
    }

    /**
     * 按当前加载步骤分批加载界面图片并初始化列表
     */
    protected final void loadImages() {
        // Each call loads one batch chosen by modeStep, so the work is spread over several calls
        // instead of one long stall.
        switch (this.game.modeStep) {
            case 0: {
                this.game.dialog2 = null;

                this.game.manageImages(true);

                this.releaseResources(0);

                // The null check loads each batch only once. Later openings of this screen reuse
                // the images already held.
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
                    this.arrowImage = GameUtils.loadImage("/ui/ui6");
                    this.digitSheetB = GameUtils.loadImage("/ui/ui4");
                    this.arrowImage2 = GameUtils.loadImage("/ui/jiantou");
                    this.listImage = GameUtils.loadImage("/ui/list");
                    this.extraSheet = GameUtils.loadImage("/ui/skillFont");
                    this.setBackgroundVisible(true);
                }
                // moneyImage has its own null check, so it still loads even when the preceding
                // batch was already present.
                if (this.moneyImage == null) {
                    this.moneyImage = GameUtils.loadImage("/ui/money");
                    break;
                }
                break;
            }
            case 3: {
                // The selection is reset before the lists are rebuilt, so the cursor starts on the
                // first entry.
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
                // This is the final step. The cooldown restarts and the game moves to state 24
                // only after the tasks are loaded.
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
        GameCanvas gameCanvas = this.game;
        // Bag items are sorted descending and buffs ascending by field 3 before grouping, so every
        // category list keeps that order.
        GameCanvas.sortDescending(gameCanvas.bagItems, 3);
        GameCanvas gameCanvas2 = this.game;
        GameCanvas.sortAscending(gameCanvas2.buffList, 3);
        short[] itemAttrs;
        for (int i = 0; i < this.game.bagItems.count(); ++i) {
            itemAttrs = (short[]) this.game.bagItems.getItem(i);
            // Only entries whose field 25 is 0 are grouped. Field 1 picks the category (1 to 4),
            // and any other value leaves the item out of every list.
            if (itemAttrs[25] == 0) {
                int n = itemAttrs[1];
                switch (n) {
                    case 1: {
                        // 添加到武器列表
                        this.weaponList.add(itemAttrs);
                        break;
                    }
                    case 2: {
                        // 添加到护甲列表
                        this.armorList2.add(itemAttrs);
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

        // copyItems appends to its target, so name index i matches item index i in the source
        // list. The targets are not cleared here.
        this.copyItems(this.armorList2, this.armorIcons);
        this.copyItems(this.accessoryList, this.accessoryIcons);
        this.copyItems(this.weaponList, this.consumableView);
        this.copyItems(this.defBar, this.itemBuffer);
        Object list;
        Object list2;
        Object handler = this;
        ((ObjectList) (list = ((Bag) handler).allItems)).clear();
        for (int i = 0; i < ((Bag) handler).weaponList.count(); ++i) {
            ((ObjectList) list).add(((Bag) handler).weaponList.getItem(i));
        }

        for (int j = 0; j < ((Bag) handler).armorList2.count(); ++j) {
            ((ObjectList) list).add(((Bag) handler).armorList2.getItem(j));
        }

        for (int k = 0; k < ((Bag) handler).accessoryList.count(); ++k) {
            ((ObjectList) list).add(((Bag) handler).accessoryList.getItem(k));
        }

        for (int m = 0; m < ((Bag) handler).defBar.count(); ++m) {
            ((ObjectList) list).add(((Bag) handler).defBar.getItem(m));
        }

        this.copyItems(this.allItems, this.allItemsView);

        list = this.game.buffList;
        list2 = this.logList;
        // Each buff becomes one line of its name followed by " X " and its durability field, for
        // example " X 3" when the field is 3. The shared textBuffer is emptied before each line.
        for (int i = 0; i < ((ObjectList) list).count(); ++i) {
            short[] items = (short[]) ((ObjectList) list).getItem(i);
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(((Bag) handler).game.loadItemName(items[0]));
            GameCanvas.textBuffer.append(" X ");
            GameCanvas.textBuffer.append(items[GameCanvas.DURABILITY_INDEX]);
            ((ObjectList) list2).add(GameCanvas.textBuffer.toString());
        }
        this.layoutLabel();
    }

    /**
     * 改变数量
     */
    private void changeCount(boolean isIncrement) {
        // selectedIndex must be 0 to 3 here because it indexes bonusValues.
        if (isIncrement) {
            // offsetValue is the total spread across bonusValues and may not pass stats[21]. At
            // the cap, an increment opens purchase 4 instead.
            if (this.offsetValue < this.game.stats[21]) {
                this.bonusValues[this.selectedIndex]++;
                this.offsetValue++;
            } else {
                this.game.openPurchase(4, -1);
            }
        } else {
            // A slot never goes below zero. So if offsetValue starts equal to the sum of
            // bonusValues, it stays equal.
            if (this.bonusValues[this.selectedIndex] != 0) {
                this.bonusValues[this.selectedIndex]--;
                this.offsetValue--;
            }
        }
    }

    /**
     * 升级当前选中的技能
     */
    private void useSkill() {
        // Icon 8 is never levelled here. It only offers a purchase while lockB is 0.
        if (this.getSkillIcon() == 8) {
            if (this.game.lockB == 0) {
                this.game.openPurchase(1, -11);
            }
            return;
        }
        // Every check runs before any state changes, so an early return leaves the skill levels
        // and stats[22] untouched.
        if (this.game.stats[22] == 0) {
            this.game.openPurchase(4, -2);
            return;
        }
        byte by = this.getSkillIcon();
        if (this.game.stats[1] < Bag.getUpgradeCost(by)) {
            this.game.openPurchase(4, -13);
            return;
        }
        // The level cap is 20. A skill already at the cap spends nothing.
        if (this.game.skillLevels[by] >= 20) {
            return;
        }
        // 技能前置判断
        switch (by) {
            case 0: {
                this.addEntry(by, -1);
                break;
            }
            case 1: {
                if (this.game.skillLevels[0] == 0) return;
                this.addEntry(by, -1);
                break;
            }
            case 2: {
                if (this.game.skillLevels[1] == 0) return;
                this.addEntry(by, -1);
                break;
            }
            case 3: {
                if (this.game.skillLevels[2] == 0) return;
                this.addEntry(by, -1);
                break;
            }

            case 4: {
                if (this.game.skillLevels[3] == 0) return;
                this.addEntry(by, -1);
                break;
            }
            case 5: {
                if (this.game.skillLevels[10] == 0) return;
                this.addEntry(by, -1);
                break;
            }
            case 6: {
                if (this.game.skillLevels[11] == 0) return;
                this.addEntry(by, -1);
                break;
            }

            case 7: {
                if (this.game.skillLevels[6] == 0) return;
                this.addEntry(by, -1);
                break;
            }
            default: {
                break;
            }
        }
        // The level and stats[22] change only after all checks have passed, and addEntry has
        // already run for skills 0 to 7.
        this.game.skillLevels[by]++;
        this.game.stats[22]--;
        switch (by) {
            case 8: {
                break;
            }
            // Skills 9 to 11 adjust prices by one level. Every other skill triggers a full stat
            // recalculation instead.
            case 9:
            case 10:
            case 11: {
                this.adjustPrices(by, 1, true);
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
        // The tab index only toggles between 0 and 1, so the panel style becomes 2 or 1.
        this.selectedIndex = this.selectedIndex == 0 ? 1 : 0;
        this.showHeader();
        this.inventoryPanel.setStyle(2 - this.selectedIndex);
        // This drops the old tab's selection so it does not carry over to the new tab.
        this.inventoryPanel.hasSelection = false;
    }

    /**
     * 将源列表中物品的名称文本追加到目标列表
     */
    private void copyItems(ObjectList src, ObjectList tel) {
        for (int i = 0; i < src.count(); ++i) {
            short[] items = (short[]) src.getItem(i);
            tel.add(this.game.buildItemName(items));
        }
    }
}
