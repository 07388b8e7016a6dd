package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bag implements Runnable
{
    protected byte mode;
    private byte phase;
    private byte[] slotFlags = new byte[16];
    private Image cursorImage;
    private Image titleImage;
    private Image frameImage;
    protected Image borderImage;
    protected Image chooseMouseImage;
    private Image iconImage2;
    private Image bagFontImage;
    private Image arrowImage;
    private Image listImage;
    private Image extraSheet;
    protected Image moneyImage;
    private int selectedIndex;
    private int columnIndex;
    private int offsetValue;
    private int[] bonusValues = new int[4];
    private ScrollList inventoryPanel;
    private MainScreen game;
    protected int ellipsisWidth;
    private int boxWidth2;
    private int hoverIndex;
    private int animFrame2;
    private String[] labels = new String[4];
    protected short[] equipSlots = new short[4];
    private ObjectList itemBuffer = new ObjectList();
    private short[] baseStats = new short[26];
    private short[] baseStats2 = new short[26];
    protected short attackPower;
    protected short baseBonus;
    private int baseWidth;
    private int lineCount;
    private int actionId;
    private int hitX;
    
    protected final void renderState(final Graphics g) {
        switch (this.mode) {
            case 0: {
                this.paintDialog(g);
                this.paintBody(g);
                this.fillBevelRect(g, 93, 84, 105, 64, 3, 13148008);
                this.fillBevelRect(g, 95, 86, 101, 60, 3, 15523511);
                g.setColor(14338726);
                // The stripes sit behind rows 1 and 3 of the five 12-px rows that start at y 87.
                for (int i = 0; i < 2; ++i) {
                    g.fillRect(93, 98 + i * 24, 102, 12);
                }
                for (int i = 0; i < 5; ++i) {
                    g.drawRegion(this.iconImage2, 0, i * 10, 27, 10, 0, 95, 87 + i * 12, 0);
                }
                GraphicsUtil.setFullClip(g);
                for (int i = 0; i < 5; ++i) {
                    // Row 4's value box is 28 px rather than 40, because it carries the up/down
                    // buttons at x 159 and 178 instead of the two icons.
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
                            // Row 4 shows stats[21] reduced by offsetValue.
                            value = this.game.stats[21] - this.offsetValue;
                            break;
                        }
                    }
                    this.drawNumber(g, value, 130, 88 + i * 12, 0, 0);
                    if (i < 4) {
                        GraphicsUtil.setFullClip(g);
                        g.drawRegion(this.iconImage2, 114, 41, 8, 8, 0, 173, 88 + i * 12, 0);
                        GraphicsUtil.setFullClip(g);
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
                // The pointer and the defend count are shifted left by the value drawNumber
                // returns for expNeeded, so they sit before that number.
                final int expWidth = this.drawNumber(g, this.game.expNeeded, 194, 150, 24, 0);
                this.paintPointer(g, 188 - expWidth, 150);
                this.drawNumber(g, this.game.defendCount, 186 - expWidth, 150, 24, 0);
                // The selection frame and the bonus numbers show only while phase is not 0.
                if (this.phase != 0) {
                    GraphicsUtil.setFullClip(g);
                    // Rows 0-3 put the frame over one of the two 10-px-apart icons at x 173/183.
                    // Row 4 frames one of the up/down buttons 19 px apart at x 159/178.
                    if (this.selectedIndex < 4) {
                        this.drawFrame(g, 171 + this.columnIndex * 10, 86 + this.selectedIndex * 12, 0, 0);
                    }
                    else {
                        this.drawFrame(g, 157 + this.columnIndex * 19, 85 + this.selectedIndex * 12, 20, 14);
                    }
                    for (int i = 0; i < 4; ++i) {
                        if (this.bonusValues[i] != 0) {
                            // The bonus is drawn with anchor 24 ending at x 169. Its icon goes 10
                            // px left of where the number starts, so it moves with the number's
                            // width.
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
                        // A 72-px clip from x 120 keeps the labels inside the list column.
                        g.setClip(120, 86, 72, 320);
                        for (int i = 0; i < 4; ++i) {
                            this.fillBevelRect(g, 122, 88 + i * 18, 70, 16, 2, 13556144);
                        }
                        for (int i = 0; i < 4; ++i) {
                            if (this.labels[i] != null) {
                                // Only the selected row of an active list scrolls a label too wide
                                // for the box. Every other row is cut with "...".
                                if (i == this.selectedIndex && this.phase != 0) {
                                    if (this.game.font.stringWidth(this.labels[i]) <= this.boxWidth2) {
                                        MainScreen.drawStyledText(g, this.labels[i], this.equipSlots[i], 122, 86 + i * 19, 0, false);
                                    }
                                    else {
                                        this.drawLabel(g, this.labels[i], this.equipSlots[i], 122, 86 + i * 19, 0);
                                        this.advanceScroll();
                                    }
                                }
                                else {
                                    final String label = this.labels[i];
                                    String shown = null;
                                    if (this.game.font.stringWidth(label) > this.boxWidth2) {
                                        // cut the label where it plus "..." no longer fits the box
                                        int textWidth = 0;
                                        int charCount = 0;
                                        // The character's width is added before the test.
                                        // charCount therefore stops at the first character whose
                                        // running width plus the ellipsis would pass boxWidth2.
                                        while (charCount < label.length() && (textWidth += this.game.font.charWidth(label.charAt(charCount))) + this.ellipsisWidth <= this.boxWidth2) {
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
                                    MainScreen.drawStyledText(g, shown, this.equipSlots[i], 122, 86 + i * 19, 0, false);
                                }
                            }
                        }
                        // The selection frame appears only in phase 1. Phase 0 shows the list
                        // without a cursor.
                        if (this.phase == 1) {
                            GraphicsUtil.setClipWithColor(g, 0);
                            this.drawFrame(g, 118, 83 + this.selectedIndex * 18, 76, 22);
                        }
                        break;
                    }
                    case 2: {
                        GraphicsUtil.setFullClip(g);
                        this.fillBevelRect(g, 93, 86 + this.selectedIndex * 18, 23, 20, 3, 6131300);
                        this.inventoryPanel.paint(g);
                        GraphicsUtil.setFullClip(g);
                        final short[] selectedItem;
                        // The slot turns pure red when the selected item's field 2 is above
                        // stats[1].
                        if ((selectedItem = this.inventoryPanel.getSelectedItem()) != null && this.game.stats[1] < selectedItem[2]) {
                            this.fillBevelRect(g, 94, 88 + this.selectedIndex * 18, 19, 16, 1, 16711680);
                        }
                        else {
                            this.fillBevelRect(g, 94, 88 + this.selectedIndex * 18, 20, 16, 1, 13556144);
                        }
                        final short[] selectedItem2;
                        // The stat preview is drawn only for a selected item whose fields 21 and
                        // 25 are both zero. Each delta is baseStats2 after adding the item minus
                        // baseStats, cut to a short.
                        if ((selectedItem2 = this.inventoryPanel.getSelectedItem()) != null && selectedItem2[21] == 0 && selectedItem2[25] == 0) {
                            this.accumulateSkills(this.baseStats2, selectedItem2);
                            this.drawDelta(g, (short)(this.baseStats2[5] - this.baseStats[5]), 197, 156);
                            this.drawDelta(g, (short)(this.baseStats2[6] - this.baseStats[6]), 197, 170);
                            this.drawDelta(g, (short)(this.baseStats2[15] - this.baseStats[15]), 111, 176);
                            this.drawDelta(g, (short)(this.baseStats2[16] - this.baseStats[16]), 111, 191);
                            this.drawDelta(g, (short)(this.baseStats2[19] - this.baseStats[19]), 111, 206);
                            this.drawDelta(g, (short)(this.baseStats2[18] - this.baseStats[18]), 111, 219);
                            this.drawDelta(g, (short)(this.baseStats2[17] - this.baseStats[17]), 111, 232);
                            this.drawDelta(g, (short)(this.baseStats2[9] - this.baseStats[9]), 160, 181);
                            this.drawDelta(g, (short)(this.baseStats2[10] - this.baseStats[10]), 195, 181);
                            this.drawDelta(g, (short)(this.baseStats2[11] - this.baseStats[11]), 160, 199);
                            this.drawDelta(g, (short)(this.baseStats2[12] - this.baseStats[12]), 195, 199);
                            this.drawDelta(g, (short)(this.baseStats2[13] - this.baseStats[13]), 195, 216);
                            this.drawDelta(g, (short)(this.baseStats2[14] - this.baseStats[14]), 195, 229);
                            break;
                        }
                        break;
                    }
                }
                GraphicsUtil.setFullClip(g);
                this.paintItemIcon(g, 1, 95, 89);
                this.paintItemIcon(g, 2, 95, 107);
                this.paintItemIcon(g, 3, 95, 125);
                this.paintItemIcon(g, 4, 95, 143);
                break;
            case 2:
                this.paintDialog(g);
                this.paintCostRow(g, 42, 238);
                // selectedIndex 0 or 1 picks which of the two tabs is drawn in the raised colours.
                // The label on the raised tab sits 2 px higher (y 90 against 92).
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
                GraphicsUtil.setFullClip(g);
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
                // The energy row is drawn only for tab 1.
                if (this.selectedIndex != 1) {
                    break;
                }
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
                        this.drawStatsPage(g);
                        break;
                    }
                    case 2: {
                        this.drawInventoryPage(g);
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
        // Modes 1 and 5 already paint the tabs inside their own case. Every other mode gets them
        // last, on top of the page.
        if (this.mode != 5 && this.mode != 1) {
            this.paintTabs(g);
        }
    }
    
    private void drawStatsPage(final Graphics g) {
        GraphicsUtil.setFullClip(g);
        this.fillBevelRect(g, 45, 86, 65, 19, 3, 6131300);
        this.fillBevelRect(g, 47, 88, 61, 15, 3, 13556144);
        this.paintLabelBar(g, 47, 90);
        this.fillBevelRect(g, 79, 90, 27, 12, 2, 12694412);
        this.fillBevelRect(g, 80, 91, 25, 10, 2, 7641990);
        // A value above 99 starts 5 px further left, at x 80, the left edge of the 25-px box.
        if (this.game.stats[22] > 99) {
            this.drawNumber(g, this.game.stats[22], 80, 92, 0, 0);
        }
        else {
            this.drawNumber(g, this.game.stats[22], 85, 92, 0, 0);
        }
        this.fillBevelRect(g, 152, 86, 43, 19, 3, 13148008);
        this.fillBevelRect(g, 154, 88, 39, 15, 3, 15523511);
        g.drawImage(this.listImage, 154, 91, 0);
        GraphicsUtil.setFullClip(g);
        this.drawBorderedBox(g, 45, 108, 150, 138, 7888243, 12760013, 13944030, 8);
        for (int i = 0; i < 4; ++i) {
            this.game.drawSlotIcon(g, i, 84, 117 + i * 34, false);
            if (this.game.skillLevels[i] != 0) {
                // Slots 0-4 show level plus baseBonus. Slots 5, 6, 7 and 11 add attackPower, and 9
                // and 10 show the raw level. A level of 0 draws no number.
                this.drawNumber(g, this.game.skillLevels[i] + this.baseBonus, 102, 127 + i * 34, 24, 0);
            }
            if (i != 3) {
                this.paintBadge(g, 88, 137 + i * 34, (byte)1);
            }
        }
        this.paintBadge(g, 70, 222, (byte)2);
        this.game.drawSlotIcon(g, 4, 50, 219, false);
        if (this.game.skillLevels[4] != 0) {
            this.drawNumber(g, this.game.skillLevels[4] + this.baseBonus, 66, 230, 24, 0);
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
                        this.drawNumber(g, this.game.skillLevels[5] + this.attackPower, 145, 127 + i * 34, 24, 0);
                        break;
                    }
                    break;
                }
            }
        }
        this.game.drawSlotIcon(g, 11, 164, 117, false);
        if (this.game.skillLevels[11] != 0) {
            this.drawNumber(g, this.game.skillLevels[11] + this.attackPower, 182, 127, 24, 0);
        }
        this.game.drawSlotIcon(g, 6, 164, 185, false);
        if (this.game.skillLevels[6] != 0) {
            this.drawNumber(g, this.game.skillLevels[6] + this.attackPower, 182, 195, 24, 0);
        }
        this.game.drawSlotIcon(g, 7, 164, 219, false);
        if (this.game.skillLevels[7] != 0) {
            this.drawNumber(g, this.game.skillLevels[7] + this.attackPower, 182, 229, 24, 0);
        }
        this.paintBadge(g, 168, 138, (byte)(-2));
        this.paintBadge(g, 168, 205, (byte)1);
        if (this.phase == 1 && this.selectedIndex >= 0) {
            int drawAnimatedIcon = 0;
            switch (this.columnIndex) {
                case 0: {
                    drawAnimatedIcon = 16;
                    break;
                }
                case 1: {
                    drawAnimatedIcon = 50;
                    break;
                }
                case 2: {
                    drawAnimatedIcon = 93;
                    break;
                }
                case 3: {
                    drawAnimatedIcon = 130;
                    break;
                }
            }
            // The cursor x comes from the column, 16/50/93/130 plus 32. Rows are 34 px apart from
            // y 115.
            this.drawAnimatedIcon(g, drawAnimatedIcon + 32, 115 + this.selectedIndex * 34);
        }
    }
    
    private void drawInventoryPage(final Graphics g) {
        this.drawBorderedBox(g, 53, 84, 134, 173, 7888243, 12760013, 13944030, 8);
        g.drawRegion(this.extraSheet, 0, 0, 49, 13, 0, 57, 89, 0);
        for (int i = 0; i < 8; ++i) {
            // Slots run five to a row with a 25-px pitch and 20 px between rows, so 8 slots fill 5
            // + 3. For i 6, slotX is 50 and slotY is 20, and the box lands at (82, 126).
            final int slotX = 25 + i % 5 * 25;
            final int slotY = i / 5 * 20;
            if (this.slotFlags[i] != 0) {
                this.game.drawSlotIcon(g, i, slotX + 32 - 1, slotY + 106, false);
            }
            else {
                this.fillBevelRect(g, slotX + 32, slotY + 106, 18, 18, 2, 4668992);
            }
        }
        g.drawRegion(this.extraSheet, 0, 13, 49, 13, 0, 57, 148, 0);
        for (int i = 0; i < 8; ++i) {
            final int slotX = 25 + i % 5 * 25;
            final int slotY = i / 5 * 20;
            // The second grid uses flags 8-15, shows each flag as a count, and still draws icon i.
            if (this.slotFlags[i + 8] != 0) {
                this.game.drawSlotIcon(g, i, slotX + 32 - 1, slotY + 166, true);
                this.drawNumber(g, this.slotFlags[i + 8], slotX + 32 + 17, slotY + 166 + 11, 24, 0);
            }
            else {
                this.fillBevelRect(g, slotX + 32, slotY + 166, 18, 18, 2, 4668992);
            }
        }
        g.drawRegion(this.extraSheet, 0, 26, 49, 13, 0, 57, 208, 0);
        for (int i = 0; i < 5; ++i) {
            // Up to five queue entries are shown and the rest of the row is filled with empty
            // boxes. An entry[1] of -1 draws no count.
            if (i < this.game.animQueue.count()) {
                final int[] entry = (int[])this.game.animQueue.getItem(i);
                this.game.drawSlotIcon(g, entry[0], 56 + i * 25, 226, true);
                if (entry[1] != -1) {
                    this.drawNumber(g, entry[1], 74 + i * 25, 236, 24, 0);
                }
            }
            else {
                this.fillBevelRect(g, 57 + i * 25, 226, 18, 18, 2, 4668992);
            }
        }
        // The cursor sits 3 px left of and 2 px above a slot box: x 22+col*25+32 against the box
        // at 25+col*25+32, and y 104/124, 164/184 and 224 against boxes at 106/126, 166/186 and
        // 226.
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
        // Width 0 draws the plain border image and ignores height; the drawFrame call in row 4 of
        // mode 0 passes a real size.
        if (width == 0) {
            graphics.drawImage(this.borderImage, x, y, 0);
            return;
        }
        // Each pass draws one 5-px piece of the top and bottom edges between the 5-px corners. The
        // last piece is cut to what is left. For width 76, count is 66/5+1 = 14, and piece 13 gets
        // 76-10-65 = 1 px. Below width 10 the single pass gets a negative remainder and draws
        // nothing.
        for (int count = (width - 10) / 5 + 1, i = 0; i < count; ++i) {
            final int remaining = x + width - 5 - (x + 5 + i * 5);
            int segment = 5;
            if (remaining < 5) {
                segment = remaining;
            }
            // A negative remainder means the edge is narrower than the corners; that piece is
            // skipped.
            if (segment >= 0) {
                graphics.drawRegion(this.borderImage, 0, 0, segment, 1, 0, x + 5 + i * 5, y + 1, 0);
                graphics.drawRegion(this.borderImage, 0, 0, segment, 1, 0, x + 5 + i * 5, y + height - 2, 0);
            }
        }
        // Same tiling for the left and right edges, using 1-px-wide pieces along the height.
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
        graphics.drawRegion(this.borderImage, 0, 0, 5, 5, 0, x, y, 0);
        // Anchor 24 is RIGHT|TOP, 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM. These keep the corner
        // pieces inside the box when drawn at x+width and y+height.
        graphics.drawRegion(this.borderImage, 7, 0, 5, 5, 0, x + width, y, 24);
        graphics.drawRegion(this.borderImage, 0, 7, 5, 5, 0, x, y + height, 36);
        graphics.drawRegion(this.borderImage, 7, 7, 5, 5, 0, x + width, y + height, 40);
        // The pointer image hangs off the bottom-right corner, 3 px below the frame.
        graphics.drawImage(this.chooseMouseImage, x + width, y + height + 3, 40);
    }
    
    private void drawAnimatedIcon(final Graphics graphics, final int x, final int y) {
        if (MainScreen.frameCount % 2L == 0L) {
            // The cursor animation moves one frame every other frame, cycling 0..4 across 22-px
            // cells (source x 0 to 88).
            this.animFrame2 = ((this.animFrame2 == 4) ? 0 : (this.animFrame2 + 1));
        }
        graphics.drawRegion(this.frameImage, this.animFrame2 * 22, 0, 22, 22, 0, x, y, 0);
    }
    
    private void drawLabel(final Graphics graphics, final String s, final int style, final int x, final int y, int anchor) {
        graphics.setClip(x, y, this.boxWidth2 - 3, 320);
        // The text starts boxWidth2 - hoverIndex px to the right, so changing hoverIndex slides a
        // too-long label through the box. The narrowed clip keeps the sliding text inside the box.
        final int scrollOffset = this.boxWidth2 - this.hoverIndex;
        MainScreen.drawStyledText(graphics, s, style, x + scrollOffset, y, 0, false);
        // This widens the clip back to the 72 px used for the list. It starts at this row, so only
        // rows drawn after it, which lie lower, are affected.
        graphics.setClip(x, y, 72, 320);
    }
}
