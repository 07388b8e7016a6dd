/*
 * Draws the game's heads-up layer over the scene and keeps a few hero and target values up to
 * date. drawScene runs once per frame and paints, in order: the status panel, which slides aside
 * when the hero stands under it; ground item names; the queued skill slots with cooldown overlays;
 * three timed bars; the caption banner; the message and alert queues; and a countdown. Many fields
 * are per-frame animation counters that drawScene both reads and advances, so calling it more than
 * once per frame speeds those animations up. The remaining methods set hero lives, pick an
 * animation index, restore stats and choose the nearest monster as target.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Canvas implements Runnable {

    private boolean running;
    protected static boolean initialized = false;
    protected static Hero hero;
    protected Font font = Font.getFont(32, 0, 8);
    protected Bag bag;
    /**
     * Counts frames; the alert text uses it to blink.
     */
    protected static long frameCount;
    protected ObjectList monsters = new ObjectList();
    protected ObjectList enemies = new ObjectList();
    protected ObjectList effects = new ObjectList();
    protected ObjectList drops = new ObjectList();
    private ImageHolder panelC;
    private ImageHolder buttonRight;
    protected ImageHolder cursorSprite;
    private Anchor cursor;
    private Image uiImage;
    private Image rectImage;
    private Image frameImage2;
    private Image skillCdImage;
    private Image background2;
    protected int state;
    /**
     * One buffer shared by all instances; it is cleared with setLength(0) before each use.
     */
    protected static StringBuffer textBuffer = new StringBuffer();
    protected int boxWidth;
    protected SaveData dialog;
    private int offsetX;
    private int lastTick;
    private byte bounceStep;
    private byte bounceTarget;
    /**
     * Integer.MAX_VALUE means no target; chooseTarget writes the chosen monster's score here.
     */
    protected int targetId = Integer.MAX_VALUE;
    private int animIndex;
    protected ObjectList animQueue = new ObjectList(5);
    private int animStep;
    private int animPhase;
    protected static int cameraY2;
    /**
     * -1 means no refill animation. Otherwise this is the end of the flashing part of the bar, and
     * it grows by 5 each frame until it reaches stats[2].
     */
    private int hpFlash = -1;
    /**
     * Works like hpFlash, but for the bar drawn from stats[4].
     */
    private int lastFireKey = -1;
    protected int selectedIndex2 = -1;
    protected int cursorIndex;
    protected int distance;
    protected int combo;
    protected int effectOffsetY;
    protected int effectStep;
    /**
     * The three color tables are indexed by bar1Color, bar2Color or bar3Color minus one, so a
     * nonzero color must be 1 to 5.
     */
    private static int[] bar3Colors = {16776448, 16750592, 16742656, 16718336, 16711680};
    private static int[] bar2Colors = {62975, 65448, 65376, 2424576, 1478914};
    private static int[] bar1Colors = {62975, 62975, 65376, 2424576, 1478914};
    protected int cooldownTicks;
    /**
     * Slots 2 and 4 hold the current values shown in the two panel bars, and maxStats[3] and
     * maxStats[5] are their caps.
     */
    protected short[] stats;
    protected short[] maxStats = new short[23];
    protected int gold;
    protected int defendCount;
    protected int expNeeded;
    protected String caption;
    protected int inBattle;
    protected int bonus;
    private boolean flagSeen;
    protected short[] enemyTypes;
    protected short[] armor;
    private int bannerY;
    private int bannerSpeed;
    private int bannerTimer;
    /**
     * One level per slot id 0 to 11, as used by drawSlotIcon.
     */
    protected byte[] skillLevels = new byte[12];
    private ObjectList groundItems = new ObjectList();
    private ObjectList messageQueue = new ObjectList();
    private int messageDelay;
    private ObjectList alertQueue = new ObjectList();
    private int alertDelay;
    protected static final int DURABILITY_INDEX;
    protected static final int MSG_DURATION;
    protected static final int RECOVER_DELAY;
    /**
     * Sets how many frames the banner stays down and how many frames each queued message is shown.
     */
    protected static final int BANNER_TIME;
    protected byte bar3Color;
    protected byte bar1Color;
    protected byte bar2Color;
    private int bar3Value;
    private int bar2Value;
    private int bar1Value;
    /**
     * Bar offsets run from -53 (slid off to the left) to 0 (fully shown).
     */
    private byte bar3Offset;
    private byte bar2Offset;
    private byte bar1Offset;
    private static int lastResult;

    /**
     * Draws nothing in state 19 or when there is no hero. Otherwise it draws the overlay for one
     * frame and advances every animation counter it touches.
     */
    private void drawScene(Graphics g) {
        if (this.state == 19) {
            return;
        } else if (this.hero == null) {
            return;
        }
        // Slide the status panel depending on where the hero stands on screen
        if (this.hero.startY < 60 && this.hero.startX - Camera.cameraX < 160) {
            // Each step moves the panel 5 px left and 4 px up, so the 15-step maximum shifts it 75
            // px left and 60 px up.
            if (this.bounceStep < 15) {
                this.offsetX -= 5;
                this.lastTick -= 4;
                ++this.bounceStep;
            }
        } else if (this.hero.startY - Camera.cameraY < 110 && this.hero.startX - Camera.cameraX < 160) {
            // The panel moves one step per frame toward bounceTarget, in either direction, and
            // then stays there.
            if (this.bounceStep < this.bounceTarget) {
                this.offsetX -= 5;
                this.lastTick -= 4;
                ++this.bounceStep;
            } else if (this.bounceStep > this.bounceTarget) {
                this.offsetX += 5;
                this.lastTick += 4;
                --this.bounceStep;
            }
        } else if (this.bounceStep != 0) {
            this.offsetX += 5;
            this.lastTick += 4;
            --this.bounceStep;
        }

        GraphicsUtil.setFullClip(g);

        // Item names; the position is kept in the last two entries of each item
        for (int i = 0; i < this.groundItems.count(); ++i) {
            short[] item = (short[]) this.groundItems.getItem(i);
            short x = item[item.length - 2];
            short y = item[item.length - 1];
            // Names are drawn only when an 80×80 box around the item (x-32 to x+48) overlaps the
            // player.
            if (GraphicsUtil.overlapsPlayer(x - 32, y - 32, 80, 80)) {
                // Prop ids always use style 0. Other items take their style from entry 20.
                short style = isPropId(item[0]) ? 0 : item[20];
                drawStyledText(g, this.loadItemName(item[0]), style, x - 10,
                        y - 20, 0, true);
            }

        }

        // With the panel fully slid away, small 30-px bars are drawn above the hero in battle
        // instead. For example, stats[2]=50 with maxStats[3]=100 gives 15 px.
        if (this.bounceStep == 15 && this.lastTick != 254) {
            if (this.inBattle > 0) {
                GraphicsUtil.fillColorRect(g, this.hero.startX - Camera.cameraX - 15,
                        this.hero.startY - Camera.cameraY - 40, this.stats[2] * 30 / this.maxStats[3], 3, 16733737);
                GraphicsUtil.fillColorRect(g, this.hero.startX - Camera.cameraX - 15,
                        this.hero.startY - Camera.cameraY - 37, this.stats[4] * 30 / this.maxStats[5], 3, 7196662);
            }
        } else {
            int x = this.offsetX + 34;
            int y = this.lastTick;
            g.drawImage(this.rectImage, x, y, 0);
            g.drawImage(this.rectImage, x + 34, y, 0);
            if (this.enemyTypes != null) {
                this.bag.paintItem(g, this.enemyTypes, x + 5, y + 6);
            }

            if (this.armor != null) {
                this.bag.paintItem(g, this.armor, x + 38, y + 6);
            }

            GraphicsUtil.setClipWithColor(g, 3452617);
            if (this.enemyTypes != null) {
                // Anchor 24 is TOP|RIGHT, so the durability number ends just left of x+23.
                g.drawString(String.valueOf(this.enemyTypes[DURABILITY_INDEX]), x + 23, y + 7, 24);
            }

            if (this.armor != null) {
                g.drawString(String.valueOf(this.armor[DURABILITY_INDEX]), x + 56, y + 7, 24);
            }

            g.drawImage(this.rectImage, this.offsetX + 7, this.lastTick + 42, 0);
            g.drawImage(this.uiImage, this.offsetX, this.lastTick, 0);
            if (this.hpFlash != -1) {
                // The bar is first drawn in the full color up to the real value. The flash color
                // is then drawn over it up to hpFlash, so the flash fills in 5 px of value per
                // frame. For example, with hpFlash 40 and stats[2] 55, the flash ends at 40, 45
                // and 50, and on the next frame the plain bar returns.
                this.drawHpBar(g, this.stats[2], 10354781);
                this.drawHpBar(g, this.hpFlash, 16733737);
                this.hpFlash += 5;
                if (this.hpFlash >= this.stats[2]) {
                    this.hpFlash = -1;
                }
            } else {
                this.drawHpBar(g, this.stats[2], 16733737);
            }

            if (this.lastFireKey != -1) {
                this.drawMpBar(g, this.stats[4], 30371);
                this.drawMpBar(g, this.lastFireKey, 7196662);
                this.lastFireKey += 5;
                if (this.lastFireKey >= this.stats[4]) {
                    this.lastFireKey = -1;
                }
            } else {
                this.drawMpBar(g, this.stats[4], 7196662);
            }

            // A 67-px progress strip: defendCount 30 of expNeeded 60 gives 33 px.
            GraphicsUtil.fillColorRect(g, this.offsetX + 43, this.lastTick + 43,
                    this.defendCount * 67 / this.expNeeded, 2, 2272368);
            this.drawPortrait(g, this.offsetX + 75, this.lastTick + 44);
        }

        GraphicsUtil.setFullClip(g);
        int slotX = this.offsetX + 11;
        int slotY = this.lastTick + 45;
        // Once the panel is more than 5 steps aside during battle, the slot row is pinned near the
        // top-left corner instead of following the panel.
        if (this.bounceStep > 5 && this.inBattle > 0) {
            slotX = -14;
            slotY = 25;
        }

        int[] array;
        int queued;
        // queued is assigned even when the panel test fails, because the left operand runs first;
        // the expanded row below depends on that.
        if ((queued = this.animQueue.count()) != 0 && this.bounceStep <= this.bounceTarget) {
            array = (int[]) this.animQueue.getItem(0);
            this.drawSlotIcon(g, array[0], slotX, slotY, true);
            if (array[2] != 0) {
                // The overlay covers cooldown/limit of the 18-px icon. Anchor 36 (BOTTOM|LEFT)
                // grows it upward from the icon's bottom edge. For example, array[2]=5 with a
                // limit of 10 gives 9 px.
                int cooldown = array[2] * 18 / this.getLimit(array[0]);
                g.drawRegion(this.skillCdImage, 0, 18 - cooldown, 18, cooldown, 0, slotX - 1, slotY + 18, 36);
            }
        }

        // While animPhase is set and more than one slot is queued, every entry is drawn in a row
        // 23 px apart, 12 px below the first slot. animStep counts the frames down.
        if (this.animPhase != 0 && queued > 1) {
            --this.animStep;
            switch (this.animPhase) {
                case 1:
                    for (int i = 0; i < queued; ++i) {
                        array = (int[]) this.animQueue.getItem(i);
                        this.drawSlotIcon(g, array[0], slotX + (i + 1) * 23, slotY + 12, true);
                        if (array[2] != 0) {
                            int cooldown = array[2] * 18 / this.getLimit(array[0]);
                            g.drawRegion(this.skillCdImage, 0, 18 - cooldown, 18, cooldown, 0,
                                    slotX + (i + 1) * 23 - 1, slotY + 12 + 18, 36);
                        }
                    }
                    break;
                default:
                    break;
            }
            // When animStep reaches zero, animPhase always ends at 0, whatever its earlier value.
            if (this.animStep == 0) {
                --this.animPhase;
                if (this.animStep == 0) {
                    this.animPhase = 0;
                }
            }
        }

        // The marker is placed from the hero's startX/startY without subtracting the camera.
        if (this.cooldownTicks != 0) {
            GraphicsUtil.drawOutlinedString(g, "反", this.hero.startX - 5, this.hero.startY - 50, true, 0, 16572453,
                    0);
        }

        // A bar slides in 10 px per frame while its value is above 10, and slides back out to -53
        // once the value falls to 10 or below.
        if (this.bar1Color != 0) {
            if (this.bar1Value > 10 && this.bar1Offset != 0) {
                this.bar1Offset += 10;
                if (this.bar1Offset > 0) {
                    this.bar1Offset = 0;
                }
            } else if (this.bar1Value <= 10) {
                this.bar1Offset -= 10;
                if (this.bar1Offset < -53) {
                    this.bar1Offset = -53;
                }
            }

            this.drawBallTip(g, this.bar1Offset, 301, 0);
            this.drawBallTip(g, this.bar1Offset + 4, 305, 1);
            g.setColor(bar1Colors[this.bar1Color - 1]);
            // The width is value*32/lastResult; for example, 50 with lastResult 100 gives 16 px.
            // Bars 2 and 3 follow the same pattern 14 and 28 px higher.
            g.fillRect(this.bar1Offset + 15, 312, (this.bar1Value << 5) / lastResult, 2);
        }

        if (this.bar2Color != 0) {
            if (this.bar2Value > 10 && this.bar2Offset != 0) {
                this.bar2Offset += 10;
                if (this.bar2Offset > 0) {
                    this.bar2Offset = 0;
                }
            } else if (this.bar2Value <= 10) {
                this.bar2Offset -= 10;
                if (this.bar2Offset < -53) {
                    this.bar2Offset = -53;
                }
            }

            this.drawBallTip(g, this.bar2Offset, 287, 0);
            this.drawBallTip(g, this.bar2Offset + 5, 291, 2);
            g.setColor(bar2Colors[this.bar2Color - 1]);
            g.fillRect(this.bar2Offset + 15, 298, (this.bar2Value << 5) / lastResult, 2);
        }

        if (this.bar3Color != 0) {
            if (this.bar3Value > 10 && this.bar3Offset != 0) {
                this.bar3Offset += 10;
                if (this.bar3Offset > 0) {
                    this.bar3Offset = 0;
                }
            } else if (this.bar3Value <= 10) {
                this.bar3Offset -= 10;
                if (this.bar3Offset < -53) {
                    this.bar3Offset = -53;
                }
            }

            this.drawBallTip(g, this.bar3Offset, 273, 0);
            this.drawBallTip(g, this.bar3Offset + 4, 277, 3);
            g.setColor(bar3Colors[this.bar3Color - 1]);
            g.fillRect(this.bar3Offset + 15, 284, (this.bar3Value << 5) / lastResult, 2);
        }
        if (this.inBattle == 0) {
            // Out of battle, the lower half of background2 is anchored bottom-left at the screen's
            // left edge. The upper half is anchored bottom-right (anchor 40) at x 240.
            g.drawRegion(this.background2, 0, this.background2.getHeight() >> 1, this.background2.getWidth(),
                    this.background2.getHeight() >> 1, 0, 0, 319, 36);
            g.drawRegion(this.background2, 0, 0, this.background2.getWidth(), this.background2.getHeight() >> 1, 0,
                    240, 319, 40);
        }
        // cursorIndex counts down the display frames. effectStep climbs to 3 and holds there.
        // resetCounters runs on the frame the count reaches zero.
        if (this.cursorIndex != 0) {
            --this.cursorIndex;
            this.cursor.drawAt(g, 200 + this.combo, 20 + this.effectOffsetY, 12, this.effectStep);
            this.effectStep = this.effectStep == 3 ? 3 : this.effectStep + 1;
            this.drawNumberValue(g, this.cursor, 188 + this.combo, 17 + this.combo, this.distance, 24);
            if (this.cursorIndex == 0) {
                this.resetCounters();
            }
        }

        if (this.bannerY != 0) {
            textBuffer.setLength(0);
            textBuffer.append("  --- ").append(this.caption).append(" ---  ");
            // When flagSeen is set, a fixed line replaces the caption. Otherwise the caption is
            // framed with dashes.
            String text = this.flagSeen ? "从噩梦中惊醒..." : textBuffer.toString();
            int width = this.font.stringWidth(text) + 20;
            int height = 16 + this.boxWidth;
            // Shift binds looser than minus, so this is (240 - width) / 2, which centers the
            // panel. A width of 100 gives left 70.
            int left = 240 - width >> 1;
            GraphicsUtil.setFullClip(g);
            // Drop the banner in, hold it, then pull it back up
            if (this.bannerY < 80 && this.bannerTimer == 0) {
                this.drawPanel(g, left, 10 + this.bannerY, width, height);
                // The banner accelerates by 6 px per frame each frame. It is clamped at 80, and
                // the hold timer then starts. Only the empty panel is drawn while it falls.
                this.bannerSpeed += 6;
                this.bannerY += this.bannerSpeed;
                if (this.bannerY > 80) {
                    this.bannerY = 80;
                    this.bannerTimer = BANNER_TIME;
                }
            } else {
                --this.bannerTimer;
                // In the last 15 hold frames the banner rises 16 px per frame. It is cleared once
                // the timer hits 0 or it passes -38.
                if (this.bannerTimer < 15) {
                    this.bannerY -= 16;
                    if (this.bannerTimer == 0 || this.bannerY < -38) {
                        this.bannerY = 0;
                    }
                }

                if (this.bannerY != 0) {
                    this.drawPanel(g, left, 10 + this.bannerY, width, height);
                    drawStyledText(g, text, 3, 120, 17 + this.bannerY, 17, false);
                }
            }

            // flagSeen is kept until the banner is gone, so the fixed line shows for the whole
            // drop, hold and rise.
            if (this.bannerY == 0 && this.flagSeen) {
                this.flagSeen = false;
            }
        }

        GraphicsUtil.setFullClip(g);
        // A break out of this block skips the alert queue for this frame when the message queue
        // has just emptied.
        queues: {
            if (0 < this.messageQueue.count()) {
                // A delay of 0 means the front message has used up its time. It is removed, and
                // the next one gets BANNER_TIME frames.
                if (this.messageDelay == 0) {
                    this.messageQueue.removeAt(0);
                    if (this.messageQueue.count() == 0) {
                        break queues;
                    }

                    this.messageDelay = BANNER_TIME;
                }

                --this.messageDelay;
                String message = (String) this.messageQueue.getItem(0);
                // A trailing digit selects the text style
                if (Character.isDigit(message.charAt(message.length() - 1))) {
                    // Only the last character is read as the style, so "Ready2" shows "Ready" in
                    // style 2.
                    drawStyledText(g, message.substring(0, message.length() - 1),
                            Integer.parseInt(message.substring(message.length() - 1)), 3, 66, 0, false);
                } else {
                    drawStyledText(g, message, 0, 3, 66, 0, false);
                }
            }

            if (0 < this.alertQueue.count()) {
                if (this.alertDelay == 0) {
                    this.alertQueue.removeAt(0);
                    if (this.alertQueue.count() == 0) {
                        break queues;
                    }

                    this.alertDelay = MSG_DURATION;
                }

                --this.alertDelay;
                String alert = (String) this.alertQueue.getItem(0);
                // Skipping every fourth frame makes the alert blink. Anchor 24 right-aligns it at
                // x 238.
                if (frameCount % 4L != 0L) {
                    drawStyledText(g, alert, 5, 238, 30, 24, false);
                }
            }
        }

        if (this.dialog.delayActive) {
            // delayTicks / MSG_DURATION is split into minutes and seconds. For example, 75 units
            // gives 1 and 15.
            int minutes = this.dialog.delayTicks / MSG_DURATION / 60;
            this.drawNumberValue(g, this.cursor, 105, 40, minutes, 24);
            int seconds = this.dialog.delayTicks / MSG_DURATION - minutes * 60;
            // Seconds below 10 get a 0 drawn in front, so 5 reads as 05.
            if (seconds < 10) {
                this.drawNumberValue(g, this.cursor, 125, 40, 0, 0);
            }

            this.drawNumberValue(g, this.cursor, 135, 40, seconds, 24);
            this.cursor.drawAt(g, 120, 39, 42, 0);
        }
    }

    private void drawHpBar(Graphics g, int value, int color) {
        // The bar is 83 px at full value: 60 of 120 gives 41 px.
        GraphicsUtil.fillColorRect(g, this.offsetX + 27, this.lastTick + 27, value * 83 / this.maxStats[3], 4, color);
    }

    private void drawMpBar(Graphics g, int value, int color) {
        GraphicsUtil.fillColorRect(g, this.offsetX + 27, this.lastTick + 35, value * 83 / this.maxStats[5], 4, color);
    }



    /**
     * Ids 0 to 7 take column i of an 18-px strip. Ids 8 to 11 take column i-8. Any other id draws
     * nothing.
     */
    protected final void drawSlotIcon(Graphics g, int i, int x, int y, boolean allowHide) {
        Image img;
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // With allowHide false, a level-0 slot shows its cell from bag.backgroundImage2.
                // With allowHide true it always shows frameImage2.
                if (this.skillLevels[i] == 0 && !allowHide) {
                    g.drawRegion(this.bag.backgroundImage2, i * 18, 0, 18, 18, 0, x, y, 0);
                    return;
                }

                g.drawRegion(this.frameImage2, i * 18, 0, 18, 18, 0, x, y, 0);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                // Slots 8 to 11 switch images on level: bag.backgroundImage when learned,
                // bag.iconImage when not.
                if (this.skillLevels[i] != 0) {
                    img = this.bag.backgroundImage;
                    i -= 8;
                } else {
                    img = this.bag.iconImage;
                    i -= 8;
                }

                g.drawRegion(img, i * 18, 0, 18, 18, 0, x, y, 0);
        }

    }

    /**
     * Sets hero.maxLives to the id for ids 0 to 3. Ids 2 and 3 also reset hero.lives to match.
     * Other ids change nothing.
     */
    private static void applyHeroMode(int id) {
        switch (id) {
            case 0:
                hero.maxLives = 0;
                break;
            case 1:
                hero.maxLives = 1;
                break;
            case 2:
                hero.maxLives = 2;
                hero.lives = 2;
                break;
            case 3:
                hero.maxLives = 3;
                hero.lives = 3;
        }

    }

    /**
     * Out of battle, the index is maxLives plus 4, or plus 8 when paused; maxLives 2 while paused
     * gives 10. In battle, only lives 2 and 3 set it. Any other value leaves animIndex unchanged.
     */
    private void updateCooldown() {
        if (this.inBattle == 0) {
            if (this.hero.paused) {
                this.animIndex = this.hero.maxLives + 8;
            } else {
                this.animIndex = this.hero.maxLives + 4;
            }
        } else {
            switch (this.hero.lives) {
                case 2:
                    if (this.hero.paused) {
                        this.animIndex = 4;
                    } else {
                        this.animIndex = 2;
                    }
                    break;
                case 3:
                    if (this.hero.paused) {
                        this.animIndex = 3;
                    } else {
                        this.animIndex = 1;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Switches to state 16 and dispatches command 16 for the hero. Mode 1 also costs 2000 gold and
     * creates item 1002. The stats are then restored and input is reset.
     */
    private void enterDream(int mode) {
        this.state = 16;
        this.dispatchCommand(16, this.hero);
        this.bonus = RECOVER_DELAY;
        if (mode == 1) {
            this.gold -= 2000;
            this.createItem((short) 1002, 1, 20);
        }

        this.restoreStats(mode);
        resetInput();
    }

    /**
     * stats[2] is always filled to maxStats[3]. stats[4] is refilled to maxStats[5] only in mode
     * 1.
     */
    private void restoreStats(int mode) {
        this.stats[2] = this.maxStats[3];
        if (mode == 1) {
            this.stats[4] = this.maxStats[5];
        }

    }

    /**
     * Runs only with more than one monster. With zero or one, targetId keeps its previous value.
     */
    private void chooseTarget() {
        if (this.monsters.count() > 1) {
            Hero best = null;
            int bestDist = Integer.MAX_VALUE;

            for (int i = 0; i < this.monsters.count(); ++i) {
                // This local hero is a monster. The player is this.hero.
                Hero hero = (Hero) this.monsters.getItem(i);
                if (hero.score != -1) {
                    int hitMargin;
                    switch (hero.level) {
                        case 8028:
                        case 8031:
                            // Levels 8028 and 8031 use a 20-px-wide hit box instead of 50 px.
                            hitMargin = 10;
                            break;
                        default:
                            hitMargin = 25;
                    }

                    boolean enabled;
                    switch (hero.level) {
                        case 8026:
                        case 8027:
                        case 8030:
                        case 8032:
                            // Monsters of these levels are never targeted and are never reset
                            // below.
                            enabled = false;
                            break;
                        default:
                            enabled = true;
                    }

                    if (enabled) {
                        if (GraphicsUtil.overlapsPlayer(hero.startX - hitMargin, hero.startY - 16, hitMargin << 1, 32)) {
                            // The nearest monster by horizontal distance wins. On a tie the
                            // earlier one in the list is kept.
                            if (Math.abs(this.hero.startX - hero.startX) < bestDist) {
                                bestDist = Math.abs(this.hero.startX - hero.startX);
                                this.targetId = hero.score;
                                best = hero;
                            }
                        } else {
                            // A monster outside the box gets ammo reset from coins, and animIndex
                            // takes that monster's stage.
                            hero.ammo = hero.coins;
                            this.animIndex = hero.stage;
                        }
                    }
                }
            }

            if (best != null) {
                // Only the chosen monster gets ammo 23 and its stage from its player. If none was
                // found, targetId returns to Integer.MAX_VALUE.
                best.ammo = 23;
                best.stage = best.player.getStage();
            } else {
                this.targetId = Integer.MAX_VALUE;
            }

        }
    }
}
