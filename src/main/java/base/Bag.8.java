package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bag implements Runnable {
    protected byte state;
    private byte menuMode;
    private byte previousState;
    private byte[] byteTable = new byte[16];
    protected int subState;
    private Image cursorImage;
    protected Image arrowImage;
    protected Image iconImage;
    private Image titleImage;
    private Image frameImage;
    protected Image roleImage;
    protected Image portraitImage;
    private Image itemIconImage;
    private Image numberImage;
    private Image markerImage;
    private Image buttonImage;
    private Image panelImage;
    protected Image shadowImage;
    private Image backgroundImage;
    private int selectedIndex;
    private String[] shopLabels = {"超值大礼包", "跑功能", "兑换金钱", "宝箱钥匙", "等级提升", "神秘商店"};
    private ScrollList scrollList;
    private MainScreen screen;
    protected int selectedSlot;
    protected LyricView textView;
    private static byte[] glyphWidths = {8, 6, 7, 8, 8, 8, 8, 8, 8, 8};
    private static byte[] glyphOffsets = {0, 8, 14, 21, 29, 37, 45, 53, 61, 69};
    private static byte[] glyphOffsetsAlt = {0, 8, 14, 21, 29, 37, 45, 53, 61, 69};
    protected short[] slotValues = new short[4];
    private ObjectList entries = new ObjectList();
    private short[] itemData = new short[26];
    protected int dialogX;
    protected int dialogY;
    private int contentX;
    private int contentY;
    private int dialogWidth;
    private int dialogHeight;
    private int rowHeight;
    private int rowSpacing = 2;
    private int rowCount;
    private int scrollOffset;
    private int scrollMax;
    private int cursorX;
    private int cursorY;
    private int blinkTimer;
    private int delayTimer;
    private static int recoverDelay = MainScreen.RECOVER_DELAY;
    private int pageSize;
    private int dialogMode;
    private int dialogStep;
    protected ObjectList resultList = new ObjectList();
    private Image mapImage;
    private Image mapBorderImage;
    private Image mapFontImage;
    protected int roleMapX;
    protected int roleMapY;
    private int mapScrollX;
    private int mapScrollY;
    private ObjectList lootList = new ObjectList(5);
    protected ObjectList taskList = new ObjectList(5);
    private byte menuPage;
    private ObjectList menuEntries = new ObjectList();
    private boolean inShop;
    private ObjectList shopItems = new ObjectList();
    private ObjectList shopItemNames = new ObjectList();
    private ObjectList flyDestinations = new ObjectList();

    private void openDialog(int mode, boolean large) {
        // A small mode-0 dialog never opens. It tries the purchase at once and shows the success
        // message only when tryConsumeItem returns true. Position and subState are left untouched.
        if (!large && mode == 0) {
            if (tryConsumeItem(true)) {
                showDialog((byte) 0, "购买成功!", null, 0, 0, 0, 0, 0, 4);
            }
            return;
        }
        subState = 25;
        dialogMode = mode;
        rowCount = large ? 5 : 3;
        dialogX += 10;
        dialogY += 5;
        dialogWidth = 108;
        // Each row is the box width plus rowSpacing (2). For example, a box width of 16 gives 18
        // per row, so a large dialog is 18 * 5 + 3 = 93 high.
        rowHeight = screen.boxWidth + rowSpacing;
        dialogHeight = (rowHeight * rowCount) + 3;
        // The dialog is pushed 10 right and 5 down first, then clamped so its right edge stays at
        // 238 or less and its bottom at 310 or less. The height must already be known here, so
        // keep these checks after the size is computed.
        if (dialogX + dialogWidth > 238) {
            dialogX = (238 - dialogWidth);
        }
        if (dialogY + dialogHeight > 310) {
            dialogY = (310 - dialogHeight);
        }
        // The content inset is taken from the clamped position, so it must stay after the
        // clamping.
        contentX = dialogX + 4;
        contentY = dialogY + 4;
        dialogStep = 1;
    }

    // Loads the map view one step per call
    protected final void loadMapView() {
        switch (screen.CRYSTAL) {
            case 0:
                screen.dialog2 = null;
                return;
            case 1:
                screen.setBackgroundVisible(true);
                return;
            case 2:
                // The title images are loaded only when absent, so an instance already held is
                // reused. The other map images are reloaded on every entry.
                if (this.titleImage == null) this.titleImage = GraphicsUtil.loadImage("/ui/ui_title");
                this.mapImage = GraphicsUtil.loadImage("/ui/map");
                this.mapBorderImage = GraphicsUtil.loadImage("/ui/map_bian");
                screen.roleMarkerImage = GraphicsUtil.loadImage("/ui/map_role");
                if (screen.mapTitleImage == null) screen.mapTitleImage = GraphicsUtil.loadImage("/ui/map_title");
                this.mapFontImage = GraphicsUtil.loadImage("/ui/map_font");
                setBackgroundVisible(true);
                return;
            case 3:
                return;
            case 4:
                // Centres a 160x98 viewport on the role (half sizes 80 and 49). The top-left clamp
                // runs first and the far-edge clamp second, so the far edge wins. For example,
                // roleMapX 300 on a 320-wide map gives 300 + 80 > 320, so the scroll is 160.
                this.mapScrollX = roleMapX - 80 < 0 ? 0 : roleMapX - 80;
                this.mapScrollX = roleMapX + 80 > this.mapImage.getWidth() ? (this.mapImage.getWidth() - 160) : this.mapScrollX;
                this.mapScrollY = roleMapY - 49 < 0 ? 0 : roleMapY - 49;
                this.mapScrollY = roleMapY + 49 > this.mapImage.getHeight() ? (this.mapImage.getHeight() - 98) : this.mapScrollY;
                screen.screenState = 5;
                break;
            default:
                break;
        }
    }

    private void setBackgroundVisible(boolean visible) {
        if (visible) {
            if (this.backgroundImage == null) {
                this.backgroundImage = GraphicsUtil.loadImage("/ui/bk_1");
            }
        } else {
            this.backgroundImage = null;
        }
    }

    protected final void handleKey(int key) {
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
                // Each scroll key moves 4 pixels and clamps so the 160x98 viewport stays inside
                // the map. These keys need mapImage to be loaded.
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
                screen.roleMarkerImage = null;
                screen.mapTitleImage = null;
                this.mapFontImage = null;
                setBackgroundVisible(false);
                this.textView = null;
                screen.screenState = 0;
                System.gc();
                screen.setBackgroundVisible(false);
                break;
            default:
                break;
        }
    }

    protected final void paintMapView(Graphics graphics) {
        paint(graphics);
        GraphicsUtil.setClipWithColor(graphics, 5650005);
        graphics.fillRect(32, 56, 176, 208);
        fillBevelRect(graphics, 35, 77, 173, 182, 3, 7888242);
        fillBevelRect(graphics, 37, 80, 168, 176, 2, 8607823);
        // Anchor 36 is BOTTOM | LEFT, so these images sit on their y coordinate rather than hang
        // from it.
        graphics.drawRegion(this.titleImage, 0, 0, 66, 21, 0, 39, 77, 36);
        graphics.drawImage(screen.mapTitleImage, 44, 74, 36);
        graphics.drawImage(this.mapFontImage, 60, 74, 36);
        graphics.drawRegion(this.mapImage, this.mapScrollX, this.mapScrollY, 159, 98, 0, 40, 84, 0);
        // The clip is set to the 160x98 viewport before the marker is drawn, so a marker outside
        // the visible part is cut off. Anchor 3 centres the marker on the role's map position,
        // offset by the scroll.
        graphics.setClip(40, 84, 160, 98);
        graphics.drawImage(screen.roleMarkerImage, 40 + roleMapX - this.mapScrollX, 84 + roleMapY - this.mapScrollY, 3);
        graphics.drawImage(this.mapBorderImage, 40, 84, 0);
        this.textView.drawPage(graphics, 1, 40, 192);
        // On every fifth frame the four arrows shift one pixel toward the viewport centre.
        int blink = MainScreen.frameCount % 5L == 0L ? 1 : 0;
        GraphicsUtil.drawDirectionIcon(graphics, 120, blink + 89, 16711623, 0);
        GraphicsUtil.drawDirectionIcon(graphics, 120, 174 - blink, 16711623, 1);
        GraphicsUtil.drawDirectionIcon(graphics, blink + 48, 134, 16711623, 7);
        GraphicsUtil.drawDirectionIcon(graphics, 192 - blink, 134, 16711623, 8);
    }

    protected final void refreshPanel() {
        // The steps run in order: release resources, rebuild the item lists, then bind the current
        // list to the rebuilt data.
        releaseResources(0);
        refreshItemLists();
        bindCurrentList();
    }

    private void generateLoot(byte kind, short itemId) {
        int count = 0;
        this.lootList.clear();
        int minId = 2000;
        int maxId = 2047;
        switch (kind) {
            // Kind 1 gives one item from 2012 to 2035. Kind 2 gives one or two items from 2012 to
            // 2047. Kind 3 gives one or two from 2000 to 2047. A second item comes when the roll
            // from 1 to 100 is 20 or less. Any other kind yields nothing, but the item is still
            // consumed.
            case 1:
                count = 1;
                minId = 2012;
                maxId = 2035;
                break;
            case 2:
                minId = 2012;
                count = GraphicsUtil.randomRange(1, 100) <= 20 ? 2 : 1;
                break;
            case 3:
                count = GraphicsUtil.randomRange(1, 100) <= 20 ? 2 : 1;
                break;
            default:
                break;
        }
        MainScreen.textBuffer.setLength(0);
        String header = new StringBuffer().append("获得装备\\n").append("--------------------\\n").toString();
        int stringWidth = screen.font.stringWidth(header);
        for (; count != 0; count--) {
            short s2 = (short) GraphicsUtil.randomRange(minId, maxId);
            short tier = MainScreen.rollTier((int) kind);
            short[] stats = screen.createItem(s2, tier, 1);
            String text = screen.buildItemName(stats);
            // The dialog width follows the widest of the header and the item names, plus 40.
            if (screen.font.stringWidth(text) > stringWidth) {
                stringWidth = screen.font.stringWidth(text);
            }
            this.lootList.add(new StringBuffer().append(text).append(stats[20]).toString());
        }
        // The item is removed and the panel rebuilt before the dialog opens, so the lists already
        // reflect the use.
        screen.consumeItem(itemId, 1);
        refreshPanel();
        showDialog((byte) 2, header, null, dialogX, dialogY, stringWidth + 40, 140, 35, 4);
    }

    protected final boolean consumeItem(short itemId) {
        for (int i = 0; i < screen.buffList.count(); i++) {
            short[] entry;
            // Only an item present in buffList is consumed, one unit at a time. Otherwise nothing
            // changes and false is returned.
            if ((entry = (short[]) screen.buffList.getItem(i))[0] == itemId) {
                screen.consumeItem(itemId, 1);
                return true;
            }
        }
        return false;
    }

    protected final int getItemValue(int itemId) {
        for (int i = 0; i < screen.buffList.count(); i++) {
            short[] entry;
            if ((entry = (short[]) screen.buffList.getItem(i))[0] == itemId) {
                // Returns the durability of the first matching entry. An absent item also gives 0.
                return entry[MainScreen.DURABILITY_INDEX];
            }
        }
        return 0;
    }

    protected final void loadTasks() {
        // Covers tasks 0 to 65, five per file. For example, task 12 is row 2 of
        // "/data/task/task_03.txt". Only states 2 and 3 are listed, and state 3 sets column 6 to
        // "1". The file is reloaded for each task, and the list is appended to without clearing.
        for (int taskIndex = 0; taskIndex <= 65; taskIndex++) {
            switch (screen.dialog.taskProgress.states[taskIndex]) {
                case 2:
                case 3:
                    int group = taskIndex / 5;
                    String[][] rows = GraphicsUtil.loadStringMatrix(new StringBuffer().append("/data/task/task_0").append(group + 1).append(".txt").toString());
                    int row = taskIndex % 5;
                    if (screen.dialog.taskProgress.states[taskIndex] == 3) {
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
        if (menuPage == 1) {
            switch (selectedIndex) {
                case 0:
                    // A level of -1 opens the purchase flow instead of changing the level.
                    // Otherwise the level cycles 0, 10, ..., 90 and then back to 0.
                    if (screen.autoHpLevel == -1) {
                        screen.purchasePending = true;
                        screen.openPurchase(0, -3);
                        return;
                    }
                    screen.autoHpLevel = screen.autoHpLevel != 90 ? screen.autoHpLevel + 10 : 0;
                    break;
                case 1:
                    if (screen.autoMpLevel == -1) {
                        screen.purchasePending = true;
                        screen.openPurchase(0, -3);
                        return;
                    }
                    screen.autoMpLevel = screen.autoMpLevel != 90 ? screen.autoMpLevel + 10 : 0;
                    break;
                default:
                    break;
            }
        }
    }

    protected final void buildMenuEntries() {
        this.menuEntries.clear();
        switch (menuPage) {
            case 0:
                if (MainScreen.hero.paused) {
                    // Labels carry their value as the last character. paintMenu cuts off that
                    // character and keeps a fixed-length prefix, so any new wording must keep the
                    // prefix lengths it uses.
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
                if (screen.musicOn) {
                    this.menuEntries.add("音         乐    开");
                } else {
                    this.menuEntries.add("音         乐    关");
                }
                switch (screen.difficulty) {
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
                if (screen.autoAttack) {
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
        GraphicsUtil.setFullClip(graphics);
        drawBorderedBox(graphics, 45, 86, 153, 160, 7888243, 12760013, 13944030, 8);
        switch (this.menuMode) {
            case 0:
            case 1:
                int yOffsetBase = 0;
                // Start heights centre 2 to 5 rows spaced 30 apart. Any other count starts at y 0.
                switch (this.menuEntries.count()) {
                    case 2:
                        yOffsetBase = 146;
                        break;
                    case 3:
                        yOffsetBase = 126;
                        break;
                    case 4:
                        yOffsetBase = 106;
                        break;
                    case 5:
                        yOffsetBase = 96;
                        break;
                    default:
                        break;
                }
                int baseY = yOffsetBase;
                for (int row = 0; row < this.menuEntries.count(); row++) {
                    String label = (String) this.menuEntries.getItem(row);
                    String suffix = null;
                    int suffixColor = 5;
                    int stringWidth = screen.font.stringWidth(label);
                    switch (menuPage) {
                        case 0:
                            if (row == 0) {
                                // The prefix lengths (4, or 12 for the music row) must match the
                                // strings built in buildMenuEntries. A shorter label would make
                                // substring throw.
                                suffix = label.substring(label.length() - 1);
                                if (MainScreen.hero.paused) {
                                    suffixColor = 3;
                                }
                                label = label.substring(0, 4);
                                break;
                            }
                            break;
                        case 1:
                            if (row == 0) {
                                // A level above zero is drawn as a number plus a marker instead of
                                // the trailing "关" character.
                                if (screen.autoHpLevel > 0) {
                                    drawNumber(graphics, screen.autoHpLevel, ((stringWidth + 240) >> 1) - 8, baseY + (row * 30) + 4, 24, 1);
                                    paintMarker(graphics, (stringWidth + 240) >> 1, baseY + (row * 30) + 4, 24);
                                } else {
                                    suffix = label.substring(label.length() - 1);
                                }
                            } else if (screen.autoMpLevel > 0) {
                                drawNumber(graphics, screen.autoMpLevel, ((stringWidth + 240) >> 1) - 8, baseY + (row * 30) + 4, 24, 1);
                                paintMarker(graphics, (stringWidth + 240) >> 1, baseY + (row * 30) + 4, 24);
                            } else {
                                suffix = label.substring(label.length() - 1);
                            }
                            label = label.substring(0, 4);
                            break;
                        case 2:
                            suffix = label.substring(label.length() - 1);
                            if (row == 0) {
                                if (screen.musicOn) {
                                    suffixColor = 3;
                                }
                                label = label.substring(0, 12);
                                break;
                            } else {
                                if (row == 1) {
                                    label = label.substring(0, 4);
                                    switch (screen.difficulty) {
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
                                    if (screen.autoAttack) {
                                        suffixColor = 3;
                                    }
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Shift binds looser than minus, so this is (240 - width) >> 1, centring the
                    // full label's width on a 240-wide screen.
                    MainScreen.drawStyledText(graphics, label, 0, 240 - stringWidth >> 1, baseY + (row * 30), 0, false);
                    if (suffix != null) {
                        // The width was measured on the untrimmed label. Anchor 24 (TOP | RIGHT)
                        // therefore makes the value character end where the full label would end,
                        // while the trimmed label keeps the same left edge.
                        MainScreen.drawStyledText(graphics, suffix, suffixColor, (stringWidth + 240) >> 1, baseY + (row * 30), 24, false);
                    }
                    if (this.menuMode != 0 && row == this.selectedIndex) {
                        stringWidth += 10;
                        drawFrame(graphics, 240 - stringWidth >> 1, baseY - 4 + (row * 30), stringWidth, screen.boxWidth + 6);
                    }
                }
                return;
            case 2:
                screen.paintMoneyPanel(graphics);
                break;
            default:
                break;
        }
    }

    protected final void enterShop() {
        screen.screenState = 29;
        this.selectedIndex = 0;
        // The current state is saved so the menu's exit key can return to it.
        this.previousState = this.state;
        this.state = (byte) 8;
        this.pageSize = 5;
        short[] shopSms = GraphicsUtil.loadShortTable("/data/shop/shop_sms.txt");
        for (int i = 0; i < shopSms.length; i++) {
            short[] item = screen.createItemSimple(shopSms[i], 0);
            this.shopItems.add(item);
            this.shopItemNames.add(screen.buildItemName(item));
        }
        this.scrollList.layout(45, 91, 154, 160, 8, 18);
        this.scrollList.setStyle(3);
        this.delayTimer = recoverDelay;
        loadUiImages();
        screen.dirty = false;
    }

    protected final void handleMenuKey() {
        if (!this.inShop) {
            switch (MainScreen.clipY) {
                case 2:
                case 128:
                    // Adding 5 modulo 6 steps back one with wrap-around. Index 0 goes to 5.
                    this.selectedIndex = (this.selectedIndex + 5) % 6;
                    break;
                case 4:
                case 8192:
                    this.selectedIndex = (this.selectedIndex + 1) % 6;
                    break;
                case 32:
                case 262144:
                    // Indexes 0 to 4 start a purchase. Only index 5 enters the in-shop view.
                    if (this.selectedIndex < 5) {
                        screen.openPurchase(this.selectedIndex, 1);
                        return;
                    } else {
                        this.inShop = true;
                        return;
                    }
                case 524288:
                    // Exiting restores the state saved by enterShop and empties the shop lists, so
                    // the next enterShop does not add duplicates.
                    Bag self = this;
                    self.closeShop();
                    self.inShop = false;
                    self.state = self.previousState;
                    self.shopItems.clear();
                    self.shopItemNames.clear();
                    self.screen.autoUsePotion(true);
                    self.screen.autoUsePotion(false);
                    self.screen.purchaseStep = 0;
                    // enterShop cleared dirty. If a purchase set it since then, a reminder to save
                    // is shown.
                    if (self.screen.dirty) {
                        self.screen.setTipText("请注意及时保存", 0);
                        break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (this.subState) {
            case 0:
                if (MainScreen.clipY == 524288) {
                    this.inShop = false;
                    return;
                } else {
                    handleKey2(MainScreen.clipY);
                    return;
                }
            default:
                updateMenu();
                return;
        }
    }

    protected final void paintMainMenu(Graphics graphics) {
        if (this.subState != 24) {
            drawBorderedBox(graphics, 0, 0, 244, 320, 7888243, 12760013, 13944030, 15);
            screen.drawDialogBox(graphics, 0, 0, 240, 320);
        }
        if (this.inShop) {
            paintShop(graphics);
        } else {
            for (int i = 0; i < this.shopLabels.length; i++) {
                int itemState = 3;
                switch (i) {
                    case 0:
                        // A label is drawn with style 0 instead of 3 when difficulty2 or lockB is
                        // non-zero, or when stats[1] is 99.
                        if (screen.difficulty2 != 0) {
                            itemState = 0;
                            break;
                        }
                        break;
                    case 1:
                        if (screen.lockB != 0) {
                            itemState = 0;
                            break;
                        }
                        break;
                    case 4:
                        if (screen.stats[1] == 99) {
                            itemState = 0;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                MainScreen.drawStyledText(graphics, this.shopLabels[i], itemState, 120, 30 + (i * 30), 17, false);
                if (i == this.selectedIndex) {
                    int width = screen.font.stringWidth(this.shopLabels[i]) + 10;
                    drawFrame(graphics, 240 - width >> 1, 26 + (i * 30), width, screen.boxWidth + 8);
                }
            }
        }
        paintUpButton(graphics, 5, 299);
        paintDownButton(graphics, 218, 299);
    }

    protected final void enterRoleView() {
        String[][] rows = GraphicsUtil.loadStringMatrix("/role/fly.txt");
        this.previousState = this.state;
        this.state = (byte) 9;
        this.flyDestinations.clear();
        // Flag i selects row i of fly.txt, so the file needs at least as many rows as flags.
        for (int i = 0; i < screen.flags.length; i++) {
            if (screen.flags[i] != 0) {
                this.flyDestinations.add(rows[i]);
            }
        }
        this.scrollList.layout(45, 91, 154, 160, 8, 18);
        this.scrollList.setStyle(1);
        if (screen.roleMarkerImage == null) {
            screen.roleMarkerImage = GraphicsUtil.loadImage("/ui/map_role");
        }
    }

    protected final void paintRoleView() {
        GraphicsUtil.setFullClip(screen.graphics);
        fillBevelRect(screen.graphics, 42, 64, 60, 40, 3, 7953779);
        fillBevelRect(screen.graphics, 44, 66, 56, 36, 3, 16053965);
        fillBevelRect(screen.graphics, 36, 82, 171, 177, 3, 7953779);
        fillBevelRect(screen.graphics, 39, 85, 165, 172, 3, 13148008);
        fillBevelRect(screen.graphics, 41, 88, 161, 166, 3, 16053965);
        screen.graphics.drawImage(screen.roleMarkerImage, 49, 64, 0);
        this.scrollList.paint(screen.graphics);
        switch (MainScreen.clipY) {
            case 32:
            case 262144:
                // Confirm acts only when the selection is inside the list, so an empty list
                // ignores it. This method handles keys as well as painting.
                if (this.scrollList.selectedIndex < this.scrollList.labels.count()) {
                    String name = ((String[]) this.scrollList.items.getItem(this.scrollList.selectedIndex))[0];
                    clearTempImages();
                    screen.dialog.showing = true;
                    screen.dialog.showText(new StringBuffer().append(name).append(".orz").toString());
                    screen.dialog.active = true;
                    return;
                }
                return;
            case 524288:
                screen.dialog.scrollPos = 0;
                screen.paintScreen();
                return;
            default:
                this.scrollList.handleKey();
                return;
        }
    }

    /**
     * Besides dropping images, this restores the saved state and clears the destinations, which
     * ends the role view.
     */
    protected final void clearTempImages() {
        this.roleImage = null;
        this.portraitImage = null;
        this.shadowImage = null;
        this.state = this.previousState;
        this.flyDestinations.clear();
    }

    /**
     * Each call starts a new thread whose only work is sendSmsMessage. The caller returns before
     * sending finishes.
     */
    protected final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        this.screen.sendSmsMessage();
    }
}
