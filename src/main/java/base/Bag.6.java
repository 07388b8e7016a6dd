package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Skill and item tooltips, equipment set bonus tables and dialog placement.
// Members used here and declared elsewhere in this class:
//   private byte getSkillIcon()
//   private int getSlotIndex()
//   private short[] findActiveItem(int index)
//   private void buildItemTip()
//   private int getTipHeight()
//   private static int getUpgradeCost(int skill)
public final class Bag implements Runnable {
    protected byte mode;
    private byte phase;
    /**
     * Sixteen flags, one per skill slot accepted by the slot < 16 test in handleAction.
     */
    private byte[] slotFlags = new byte[16];

    protected int actionState;
    protected Image backgroundImage;
    protected Image backgroundImage2;
    private Image titleImage;

    private int selectedIndex;

    private int[] bonusValues = new int[4];

    private ScrollList inventoryPanel;
    private GameCanvas game;
    protected LyricView cursor;
    private ObjectList itemBuffer = new ObjectList();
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
    private int anchorX;
    private int anchorY;
    private int anchorFlag;
    private int cooldown;
    private static int cooldownReset = GameCanvas.RECOVER_DELAY;
    /**
     * Starts true so the first action is accepted at once.
     */
    private boolean pendingDraw = true;
    private byte buttonState;
    private int descWidth;

    /**
     * Recomputes equipment totals into stats. With equipped null, every slot 1..4 comes from
     * findActiveItem and the set pairs go to primaryAttrs. With a candidate piece, slot
     * equipped[1] uses the candidate instead, so stats shows the result of wearing it, and the set
     * pairs go to secondaryAttrs.
     */
    private void accumulateSkills(short[] stats, short[] equipped) {
        this.lastDamage = -1;
        this.attackPower = 0;
        this.baseBonus = 0;
        // lastDamage stays -1 when there is no candidate, so no slot level matches it and the
        // primary branches below are taken.
        if (equipped != null) {
            this.lastDamage = equipped[1];
            GameUtils.clearBytes(this.secondaryAttrs);
            this.cursorPage = 0;
        } else {
            GameUtils.clearBytes(this.primaryAttrs);
            this.cursorSlot = 0;
        }
        // The totals are rebuilt from zero on every call; skipping this would add each
        // recomputation on top of the last.
        GameUtils.clearShorts(stats);
        // Twelve counters, one per set index handled by skillBonusFor (0..11). Only pieces whose
        // element 20 is 3 count toward a set.
        byte[] counts = new byte[12];
        for (int level = 1; level < 5; level++) {
            if (this.lastDamage == level) {
                addSkillStats(equipped, stats);
                if (equipped[20] == 3) {
                    counts[GameCanvas.getLevelIndex(equipped[2])]++;
                }
            } else {
                short[] skill;
                if ((skill = findActiveItem(level)) != null) {
                    addSkillStats(skill, stats);
                    if (skill[20] == 3) {
                        counts[GameCanvas.getLevelIndex(skill[2])]++;
                    }
                    // A value of -1 in element 7 or 8 means the item marks no entry in these game
                    // arrays. The candidate piece never reaches this branch, so it marks nothing.
                    if (skill[7] != -1) {
                        this.game.auraLevels[skill[7]] = 1;
                    }
                    if (skill[8] != -1) {
                        this.game.dirKeys[skill[8]] = 1;
                    }
                }
            }
        }
        byte[] counts1 = counts;
        short[] target = stats;
        Bag self = this;
        for (byte index = 0; index < counts1.length; index++) {
            short[] bonus;
            if ((bonus = skillBonusFor(index, counts1[index])) != null) {
                byte count = counts1[index];
                byte slot = index;
                Bag owner = self;
                if (self.lastDamage == -1) {
                    // Each qualifying set is stored as a (set index, piece count) byte pair. A
                    // bonus needs at least 2 pieces and only 4 slots are scanned, so at most two
                    // pairs occur, which fills the 4-byte array exactly.
                    owner.primaryAttrs[owner.cursorSlot << 1] = slot;
                    owner.primaryAttrs[(owner.cursorSlot << 1) + 1] = count;
                    owner.cursorSlot++;
                } else {
                    owner.secondaryAttrs[owner.cursorPage << 1] = slot;
                    owner.secondaryAttrs[(owner.cursorPage << 1) + 1] = count;
                    owner.cursorPage++;
                }
                // Bonus slots map to stat indices as 0→10, 1→12, 2→13, 3→14, 4→5, 5→6.
                target[10] += bonus[0];
                target[12] += bonus[1];
                target[13] += bonus[2];
                target[14] += bonus[3];
                target[5] += bonus[4];
                target[6] += bonus[5];
                // attackPower and baseBonus are assigned, not summed, and only for the primary
                // pass. Every bonus that sets index 6 or 7 needs 3 or 4 of the 4 slots, which
                // leaves no room for a second qualifying set to overwrite it.
                if (self.lastDamage == -1) {
                    self.attackPower = bonus[6];
                    self.baseBonus = bonus[7];
                }
            }
        }
    }

    /**
     * Adds 13 stat fields; indices 0-4, 7 and 8 are left alone. Compound += on short narrows
     * silently, so a total past 32767 wraps to a negative value.
     */
    private static void addSkillStats(short[] source, short[] target) {
        target[5] += 1 * source[5];
        target[6] += 1 * source[6];
        target[9] += 1 * source[9];
        target[10] += 1 * source[10];
        target[11] += 1 * source[11];
        target[12] += 1 * source[12];
        target[13] += 1 * source[13];
        target[14] += 1 * source[14];
        target[15] += 1 * source[15];
        target[16] += 1 * source[16];
        target[19] += 1 * source[19];
        target[18] += 1 * source[18];
        target[17] += 1 * source[17];
    }

    // Bonus granted when "level" pieces of the set "skill" are equipped; null when there is none.
    private static short[] skillBonusFor(int skill, int level) {
        short[] bonus = new short[8];
        switch (skill) {
            case 0:
                if (level == 4) {
                    bonus[7] = 1;
                    return bonus;
                }
                break;
            case 1:
                if (level == 4) {
                    bonus[6] = 1;
                    return bonus;
                }
                break;
            case 2:
                if (level == 3) {
                    bonus[0] = 100;
                    bonus[1] = 100;
                    return bonus;
                }
                if (level == 4) {
                    bonus[0] = 300;
                    bonus[1] = 300;
                    return bonus;
                }
                break;
            case 3:
                if (level == 2) {
                    bonus[2] = 50;
                    bonus[3] = 50;
                    return bonus;
                }
                if (level == 3) {
                    bonus[0] = 100;
                    bonus[1] = 100;
                    bonus[2] = 100;
                    bonus[3] = 100;
                    return bonus;
                }
                if (level == 4) {
                    bonus[0] = 200;
                    bonus[1] = 200;
                    bonus[2] = 200;
                    bonus[3] = 200;
                    return bonus;
                }
                break;
            case 4:
                switch (level) {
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
                switch (level) {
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
                switch (level) {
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
                switch (level) {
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
                switch (level) {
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
                switch (level) {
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
                switch (level) {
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
                switch (level) {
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
     * Each call adds one line to attrList, which layoutPanel counts for the panel height.
     */
    private void appendNumber(byte value) {
        this.attrList.add(String.valueOf(value));
    }

    /**
     * Places the panel 10 right and 5 below the given point and sizes it from the number of lines
     * in attrList. With boxWidth 14 and maxRows 2, lines are 16 tall and 5 lines give 83. The
     * right and bottom edges are kept at 238 and 310.
     */
    private void layoutPanel() {
        this.panelX += 10;
        this.panelY += 5;
        this.lineCount = this.attrList.count();
        this.panelWidth = this.baseWidth + 10;
        this.lineHeight = this.game.boxWidth + this.maxRows;
        this.panelHeight = this.lineHeight * this.lineCount + 3;
        if (this.panelX + this.panelWidth > 238) {
            this.panelX = 238 - this.panelWidth;
        }
        if (this.panelY + this.panelHeight > 310) {
            this.panelY = 310 - this.panelHeight;
        }
        this.contentX = this.panelX + 4;
        this.contentY = this.panelY + 4;
    }

    private void setAnchor(int px, int py, int flag) {
        this.anchorX = px;
        this.anchorY = py;
        this.anchorFlag = flag;
    }

    /**
     * stripeCount must be above 0, since it divides the inner height. Stripes go on even segments
     * only. With h = 34 and 3 stripes, segments are 11 tall, stripes start at y+2 and y+24, and
     * the last is drawn 9 tall.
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
     * Clearing attrList restarts the line count used by layoutPanel.
     */
    private void resetPage() {
        this.actionState = 0;
        this.equipMode = 0;
        this.attrList.clear();
    }

    /**
     * Sets actionState to 23. A width of 0 auto-sizes the box from the text and centres it on the
     * 240x320 screen. Otherwise the given box is padded by 10 in height and then clamped.
     */
    private void showDialog(byte type, String title, String subtitle, int x,
            int y, int width, int height, int offset, int lineSpacing) {
        this.actionState = 23;
        this.dialogType = type;
        if (width == 0) {
            if (subtitle != null) {
                width = this.game.font.stringWidth(subtitle) + 20;
                height = (this.game.boxWidth << 1) + 25;
            } else {
                width = this.game.font.stringWidth(title) + 20;
                height = this.game.boxWidth + 20;
            }
            x = 240 - width >> 1;
            y = 320 - height >> 1;
            setAnchor(120, 160, 2);
            this.anchorFlag = 2;
        } else {
            height += 10;
        }
        if (width > 240) {
            width = 240;
        }
        // The assignment inside the condition pulls the box left so its right edge sits at 230.
        // Only if that makes x negative is it set to 5, e.g. width 240 → x = -10 → 5.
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
        // The text area loses 20 pixels of padding plus the title offset. If the laid-out text is
        // taller than that, the view switches to a scroll mode (8 for type 3, 9 otherwise) and
        // starts from the top.
        int messageHeight = height - 20 - offset;
        showMessage(title, width - 10, messageHeight, lineSpacing);
        if (this.cursor.getTotalHeight() > messageHeight) {
            if (type == 3) {
                this.cursor.setMode(8);
            } else {
                this.cursor.setMode(9);
            }
            this.cursor.resetScroll();
        }
    }

    protected final void showMessage(String text, int width, int top,
            int lineSpacing) {
        // The view is created on first use and reused afterwards; each call replaces its text.
        if (this.cursor == null) {
            this.cursor = new LyricView(this.game.boxWidth, 0, 0);
        }
        // The same marker is placed before and after the text before it is passed to the view.
        String wrapped = new StringBuffer().append("</D1>").append(text)
                .append("</D1>").toString();
        this.cursor.loadTextString(wrapped, 3, "1");
        this.cursor.layoutText(this.game.font, lineSpacing, width, top);
    }

    private boolean handleAction(int action) {
        // Evaluated as (cooldown == 0 && pendingDraw) || action == 2, so action 2 bypasses the
        // throttle. After an action, cooldown is reset to N = cooldownReset. Each refused call
        // counts it down, and the next action is accepted on the (N+1)th call.
        if (this.cooldown == 0 && this.pendingDraw || action == 2) {
            this.pendingDraw = false;
            switch (action) {
                case 0:
                    // Equipped rows are 18 pixels apart, starting at y 86; selectedIndex is
                    // zero-based while slot levels start at 1.
                    showAttributeTip(findActiveItem(this.selectedIndex + 1), 112, 86 + this.selectedIndex * 18);
                    break;
                case 1:
                case 2:
                    showAttributeTip(this.inventoryPanel.getSelectedItem(), this.panelX, this.panelY);
                    break;
                case 3:
                case 4:
                    {
                    int kind = action;
                    Bag self = this;
                    self.descWidth = 100;
                    // textBuffer is a shared static buffer, so it must be emptied before the
                    // tooltip text is built into it.
                    GameCanvas.textBuffer.setLength(0);
                    self.buttonState = 0;
                    int skill = 0;
                    int level = 0;
                    int value = -1;
                    String title = null;
                    switch (kind) {
                        case 3:
                            skill = self.getSkillIcon();
                            level = self.game.skillLevels[skill];
                            switch (skill) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // Set bonuses raise the displayed level: skills 0-4 by
                                    // baseBonus and skills 5, 6, 7 and 11 by attackPower. This
                                    // relies on accumulateSkills having run in its primary pass.
                                    level += self.baseBonus;
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 11:
                                    level += self.attackPower;
                                    break;
                                    default: break;
                            }
                            value = GameCanvas.getTableValue(skill, level);
                            title = new StringBuffer().append("\u4f7f\u7528\u7b49\u7ea7:")
                                    .append(getUpgradeCost(skill)).toString();
                            break;
                        case 4:
                            int slot;
                            // Slots 0-15 are two rows of eight sharing skill indices (slot 11 →
                            // skill 3). A slotFlags value of -1 uses the learned level, 0 leaves
                            // skill 0 at level 0 with no title, and any other value shows level
                            // 20.
                            if ((slot = self.getSlotIndex()) < 16) {
                                skill = slot % 8;
                                switch (self.slotFlags[slot]) {
                                    case -1:
                                        level = self.game.skillLevels[skill];
                                        value = GameCanvas.getTableValue(skill, level);
                                        title = new StringBuffer().append("\u4f7f\u7528\u7b49\u7ea7:")
                                                .append(getUpgradeCost(skill)).toString();
                                        break;
                                    case 0:
                                        break;
                                        default:
                                            level = 20;
                                            value = 0;
                                            title = "\u4f7f\u7528\u7b49\u7ea7:0";
                                            break;
                                }
                            } else if (slot - 16 < self.game.animQueue.count()) {
                                slot -= 16;
                                int[] entry;
                                skill = (entry = (int[]) self.game.animQueue.getItem(slot))[0];
                                if (entry[1] == -1) {
                                    level = self.game.skillLevels[skill];
                                    value = GameCanvas.getTableValue(skill, level);
                                    title = new StringBuffer().append("\u4f7f\u7528\u7b49\u7ea7:")
                                            .append(getUpgradeCost(skill)).toString();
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
                    switch (skill) {
                        case 0:
                            {
                            label = magicLabel;
                            String text = "\u9644\u5e26\u707c\u70e7\u6548\u679c";
                            if (level > 10) {
                                lineNow = text;
                            }
                            // The text uses level + 1 for the next-level line, so at level 10 the
                            // current line shows the low text and the next line the high one.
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
                    // Short.MIN_VALUE fills the number arguments wherever no level-dependent
                    // number is passed.
                    self.appendTipLine(title, "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
                    int skillIndex = skill;
                    String[] lines;
                    // Five skills per file, two entries per skill, and the odd entry is taken.
                    // Skill 7 reads file ..._02.txt at index (2 << 1) + 1 = 5.
                    self.appendTipLine((lines = GameUtils.loadStringTable(new StringBuffer()
                            .append("/data/skill_miao_shu/skill_miao_shu_0")
                            .append(skillIndex / 5 + 1).append(".txt").toString()))[(skillIndex % 5 << 1) + 1],
                            "</c=\"0000FF\">", Short.MIN_VALUE, Short.MIN_VALUE);
                    String result;
                    String body;
                    // Skill 8 shows only a fixed line and adds 3 to buttonState instead of 2.
                    if (skill != 8) {
                        // At level 0 this heading is the same text as the next-level heading, and
                        // the next-level block below is skipped, so only one block appears.
                        if (level == 0) {
                            self.appendTipLine("\u4e0b\u4e00\u7ea7\uff1a", "</c=\"ff0000\">", Short.MIN_VALUE, Short.MIN_VALUE);
                        } else {
                            self.appendTipLine("\u5f53\u524d\u7b49\u7ea7\uff1a", "</c=\"ff0000\">", level, Short.MIN_VALUE);
                        }
                        if (skill == 10) {
                            // At level 0 skill 10 shows 20 and 10, the level-1 values; otherwise
                            // these lines scale by 20 and 10 per level.
                            if (level == 0) {
                                self.appendTipLine("\u751f\u547d:+20", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                                self.appendTipLine("\u5185\u529b:+10", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                            } else {
                                self.appendTipLine("\u751f\u547d:+", "</c=\"059E05\">", level * 20, Short.MIN_VALUE);
                                self.appendTipLine("\u5185\u529b:+", "</c=\"059E05\">", level * 10, Short.MIN_VALUE);
                            }
                            self.appendTipLine("\u88ab\u52a8\u6280\u80fd", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                        } else {
                            self.appendSkillLine(skill, label, lineNow, value, level, "</c=\"059E05\">");
                        }
                        // Level 20 marks a fixed entry, and level 0 is already shown as the next
                        // level, so neither gets a next-level block.
                        if (level != 0 && level != 20) {
                            level++;
                            int nextValue = GameCanvas.getTableValue(skill, level);
                            self.appendTipLine("\u4e0b\u4e00\u7ea7\uff1a", "</c=\"ff0000\">", Short.MIN_VALUE, Short.MIN_VALUE);
                            if (skill == 10) {
                                self.appendTipLine("\u751f\u547d:+", "</c=\"059E05\">", level * 20, Short.MIN_VALUE);
                                self.appendTipLine("\u5185\u529b:+", "</c=\"059E05\">", level * 10, Short.MIN_VALUE);
                                self.appendTipLine("\u88ab\u52a8\u6280\u80fd", "</c=\"0\">", Short.MIN_VALUE, Short.MIN_VALUE);
                            } else {
                                self.appendSkillLine(skill, label, lineNext, nextValue, level, "</c=\"0\">");
                            }
                        }
                        self.buttonState += 2;
                        GameCanvas.textBuffer.append("</c=\"0\"></c>");
                        result = GameCanvas.textBuffer.toString();
                    } else {
                        self.appendTipLine("\u88ab\u52a8\u6280\u80fd", "</c=\"059E05\">", Short.MIN_VALUE, Short.MIN_VALUE);
                        self.buttonState += 3;
                        GameCanvas.textBuffer.append("</c=\"0\"></c>");
                        result = GameCanvas.textBuffer.toString();
                    }
                    body = result;
                    // A non-zero width skips auto-sizing; showDialog then adds 10 to the height
                    // and applies screen clamps.
                    showDialog((byte) 5, body, null, 50, 76, self.descWidth, getTipHeight() + 40, 20, 1);
                    break;
                    }
                case 5:
                    buildItemTip();
                    break;
                    default: break;
            }
            // Each accepted action restarts the full cooldown.
            if (this.cooldown != cooldownReset) {
                this.cooldown = cooldownReset;
            }
            return true;
        }
        // pendingDraw is only restored while a cooldown is running.
        if (this.cooldown != 0) {
            if (!this.pendingDraw) {
                this.pendingDraw = true;
            }
            this.cooldown--;
        }
        return false;
    }
}
