/*
 * Paints every screen of the game from one Canvas paint pass, choosing what to draw by the integer
 * state field and, inside state 28, by a nested phase field. A visible confirm dialog and the busy
 * flag both take priority over the state switch. When no branch handles the frame, the world is
 * drawn instead: the viewport first, then the arena tint, the overlays, the scene, and a per-state
 * overlay. Many screens advance their own counters (frameTimer, animStep2, barHeight, menuTopY)
 * while drawing, so each repaint is also one animation step, and some state changes happen inside
 * paint. triggerAction turns an action number into setAction plus applyToScene on the shared
 * static scene.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Canvas implements Runnable {
    /**
     * paint stores the Graphics and sets the font even while this is false, but draws nothing
     * until it becomes true.
     */
    private boolean ready;
    protected static boolean started = false;
    protected static Scene scene;
    protected Viewport viewport;
    /**
     * Per the MIDP constants this requests a proportional face, plain style and medium size.
     */
    protected Font font = Font.getFont(32, 0, 8);
    protected GameMenu bag;
    private ParticleEffect effectRenderer;
    /**
     * Static frame counter, read here modulo 3, 5 and MSG_DURATION for blinking and jitter; it is
     * never incremented in this class.
     */
    protected static long frameCount;
    protected ImageHolder panelA = new ImageHolder();
    protected ImageHolder buttonRight = new ImageHolder();
    protected ImageHolder panelC = new ImageHolder();
    private Animation firstAnimation;
    private Animation secondAnimation;
    private Animation thirdAnimation;
    private Image uiImage;
    private Image background2;
    private Image hudImage;
    private Image panelImage;
    private Image imgOverlay;
    protected Image screenImage;
    protected int state;
    /**
     * The default branch of paint checks for 28 here, so a screen reached from the intro state can
     * keep drawing the alternate screen.
     */
    protected int prevState;
    protected int fontHeight;
    protected Arena arena;
    protected EffectGroup effectGroup;
    protected Graphics graphics;
    protected boolean actionsEnabled = true;
    /**
     * Letterbox bar height in pixels, kept between 0 and barMaxHeight by the state 8 and 19
     * overlays.
     */
    protected int barHeight;
    protected int barMaxHeight = 29;
    protected static final int MSG_DURATION;
    /**
     * Intro phase 0 shows the first logo while frameTimer is below LOGO_FIRST_END and the second
     * while it is below LOGO_SECOND_END, so the first value must be the smaller.
     */
    protected static final int LOGO_FIRST_END;
    protected static final int LOGO_SECOND_END;
    protected static final int BLACK_SCREEN_FRAMES;
    /**
     * One-based: paint passes saveSlot - 1 to paintSaveSlots.
     */
    protected int saveSlot = 1;
    private int currentMode;
    /**
     * In state 27 it scales the progress bar; in intro phase 3 it selects the highlighted item of
     * the current mode.
     */
    protected int modeStep;
    private Image progressIcon;
    /**
     * Sub-screen of state 28: 0 logos, 1 music prompt, 2 title animation, 3 menu, 5 and 6 money
     * panel, 7 save slots, 8 placeholder.
     */
    private int phase;
    /**
     * Step of the phase 2 title sequence, 0 to 6, advanced only inside paint.
     */
    private int animStep2;
    private int frameTimer;
    /**
     * Used as the level of the black translucent fill in title step 1; logoWidth and logoHeight
     * hold the x and y of birdSprite.
     */
    private int logoSpeed;
    private int logoWidth;
    private int logoHeight;
    private Sprite leftActor;
    private Sprite birdSprite;
    private Image[] frameImages;
    private Image[] introImages;
    protected TextPanel dialog2;
    private int currentPage;
    private boolean busy2;
    private byte busyTimer;
    private boolean confirmVisible;
    /**
     * Picks a triple in actionTexts; entries actionState*3+1 and actionState*3+2 are the left and
     * right soft key labels of the confirm dialog.
     */
    private int actionState;
    private byte actionArg;
    private int confirmHeight;
    /**
     * menuStep, menuGap, menuTopY and menuBottomY drive the title ripple as its amplitude,
     * wavelength in rows, visible width and wave offset.
     */
    private int menuStep;
    private int menuGap;
    private int menuTopY;
    private int menuBottomY;
    /**
     * True while the ripple of title step 2 is still running; clearing it lets the sequence go on.
     */
    private boolean isPanelVisible;
    private int dialogPhase;
    private int dialogTimer;

    /**
     * Each call draws exactly one branch: the confirm dialog, the busy wait, a full-screen state,
     * or else the world path at the end.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        this.graphics = g;
        if (!ready) {
            return;
        }
        boolean handled;
        if (confirmVisible) {
            // Shift binds looser than subtraction, so this centres the dialog on the 320-pixel
            // height, e.g. confirmHeight 100 gives top 110.
            int top = 320 - confirmHeight >> 1;
            drawPanel(g, 20, top, 200, confirmHeight);
            if (dialog2 != null && dialog2.getContent() != null) {
                dialog2.drawPage(g, 1, 29, top + 8);
            }
            GraphicsUtil.setFullClip(g);
            // Anchors 36 and 40 are bottom-left and bottom-right, placing the two labels at the
            // lower corners of the 200-wide panel.
            drawStyledText(g, actionTexts[actionState * 3 + 1], 3, 26, top + confirmHeight - 10, 36, false);
            drawStyledText(g, actionTexts[actionState * 3 + 2], 3, 214, top + confirmHeight - 10, 40, false);
            handled = true;
        } else if (busy2 && busyTimer <= 0) {
            if (arena.fadeDone()) {
                busy2 = false;
            }
            handled = true;
        } else {
            switch (state) {
                case 5 :
                    bag.paintMainMenu(g);
                    handled = true;
                    break;
                case 22 :
                    effectGroup.step();
                    handled = true;
                    break;
                case 24 :
                    bag.paintMapView(g);
                    handled = true;
                    break;
                case 25 :
                    effectGroup.step();
                    handled = true;
                    break;
                case 27 :
                    // loading screen with progress bar
                    GraphicsUtil.fillScreen(g, 0);
                    // The icon is drawn once at the left and again mirrored (transform 2) at the
                    // right end of the bar.
                    g.drawImage(progressIcon, 20, 296, 0);
                    g.drawRegion(progressIcon, 0, 0, 20, 16, 2, 200, 296, 0);
                    g.setColor(13752569);
                    g.drawRect(39, 300, 161, 8);
                    g.setColor(16572453);
                    // (modeStep*158)>>2 maps modeStep 0..4 onto 0..158 pixels, e.g. modeStep 2
                    // fills 79.
                    g.fillRect(41, 302, modeStep * 158 >> 2, 5);
                    if (dialog2 != null) {
                        dialog2.highlightColor = 16777215;
                        // Lifts the text so its bottom sits 5 pixels above the icons at y 296.
                        dialog2.drawPage(g, 1, 20, 296 - dialog2.getTotalHeight() - 5);
                    }
                    handled = true;
                    break;
                case 28 :
                    switch (phase) {
                        case 0 :
                            frameTimer++;
                            if (frameTimer < LOGO_FIRST_END) {
                                GraphicsUtil.fillScreen(g, 16777215);
                                g.drawImage(introImages[0], 120, 160, 3);
                                break;
                            }
                            if (frameTimer < LOGO_SECOND_END) {
                                GraphicsUtil.fillScreen(g, 16777215);
                                g.drawImage(introImages[1], 120, 160, 3);
                                break;
                            }
                            // Once both logos have run, the counter resets and the music prompt
                            // begins next frame; this frame draws nothing new.
                            frameTimer = 0;
                            phase++;
                            break;
                        // Only draws the prompt; leaving this phase depends on key handling
                        // elsewhere.
                        case 1 :
                            GraphicsUtil.fillScreen(g, 0);
                            g.setColor(16777215);
                            drawStyledText(g, "是否打开音乐？", 4, 120, 140, 17, false);
                            drawStyledText(g, "开", 4, 2, 318, 36, false);
                            drawStyledText(g, "关", 4, 238, 318, 40, false);
                            break;
                        case 2 :
                            // Background, actor and bird are drawn first every frame, and steps 0
                            // and 1 below then cover them with black or translucent black.
                            g.drawImage(frameImages[3], 0, 0, 0);
                            leftActor.drawAt(g, 117, 209, 0, leftActor.getFrameIndex());
                            leftActor.advance();
                            birdSprite.drawAt(g, logoWidth, logoHeight, 0, birdSprite.getFrameIndex());
                            birdSprite.advance();
                            // The bird drifts vertically by -1..1 every third frame and moves left
                            // 1 to 2 pixels per frame, wrapping back to x 240, y 35 once past x
                            // -50.
                            if (frameCount % 3L == 0L) {
                                logoHeight += GraphicsUtil.randomRange(-1, 1);
                            }
                            logoWidth -= GraphicsUtil.randomRange(1, 2);
                            GraphicsUtil.setFullClip(g);
                            g.drawImage(frameImages[0], 129, 15, 0);
                            if (logoWidth < -50) {
                                logoWidth = 240;
                                logoHeight = 35;
                            }
                            switch (animStep2) {
                                case 0 :
                                    GraphicsUtil.fillScreen(g, 0);
                                    frameTimer++;
                                    // Holds full black for BLACK_SCREEN_FRAMES + 1 frames, because
                                    // the check is strictly greater.
                                    if (frameTimer > BLACK_SCREEN_FRAMES) {
                                        animStep2++;
                                        frameTimer = 0;
                                    }
                                    break;
                                case 1 :
                                    GraphicsUtil.fillTranslucent(g, 0, logoSpeed);
                                    // The level drops by 12 every third frame, and the step ends
                                    // as soon as it goes negative.
                                    if (frameCount % 3L == 0L) {
                                        logoSpeed -= 12;
                                        if (logoSpeed < 0) {
                                            animStep2++;
                                        }
                                    }
                                    break;
                                case 2 :
                                    // 图片分散移动效果
                                {
                                    Image img = frameImages[2];
                                    int baseX = 108;
                                    int baseY = 35;
                                    // If the flag is already false on entry, this step is skipped
                                    // within the same frame.
                                    if (isPanelVisible) {
                                        int xOffset = menuTopY;
                                        int yOffset = menuStep;
                                        int len = menuGap;
                                        int start = menuBottomY;
                                        // Centres the visible width inside the image width; the
                                        // shift applies after the subtraction.
                                        int margin = img.getWidth() - xOffset >> 1;
                                        // each row is clipped to one line and shifted by a sine wave
                                        for (int i = 0; i < img.getHeight(); i++) {
                                            // Each row is shifted by amplitude times lookupSin of
                                            // an angle stepping 360 per menuGap rows, scaled down
                                            // by 256; menuGap must be nonzero or the division
                                            // throws.
                                            int drawX = baseX + margin + (yOffset * lookupSin((i - start) * 360 / len) >> 8);
                                            int drawY = baseY + i;
                                            // Clipping to a one-pixel row while drawing the whole
                                            // image at drawY - i (always baseY) leaves only row i
                                            // visible at its shifted x.
                                            g.setClip(drawX, drawY, xOffset, 1);
                                            g.drawImage(img, drawX - margin, drawY - i, 20);
                                            g.setClip(0, 0, 240, 320);
                                        }
                                        // First the visible width grows by 15 per frame until it
                                        // covers the image, then the amplitude shrinks by 2 per
                                        // frame, e.g. menuStep 10 ends after five frames.
                                        if (menuTopY < img.getWidth()) {
                                            menuTopY += 15;
                                        } else if (menuStep > 0) {
                                            menuStep -= 2;
                                            if (menuStep <= 0) {
                                                isPanelVisible = false;
                                            }
                                        }
                                        // Moving the offset by 2 rows per frame makes the wave
                                        // scroll down the image.
                                        menuBottomY += 2;
                                    }
                                    if (!isPanelVisible) {
                                        animStep2++;
                                    }
                                    break;
                                }
                                case 3 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    frameTimer++;
                                    // frameTimer reaches 3 on the third frame, so this step is
                                    // shown for three frames.
                                    if (frameTimer > 2) {
                                        animStep2++;
                                        frameTimer = 0;
                                    }
                                    break;
                                case 4 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    g.drawImage(frameImages[4], 0, 0, 0);
                                    frameTimer++;
                                    // Always true after the increment, so step 4 lasts exactly one
                                    // frame.
                                    if (frameTimer > 0) {
                                        animStep2++;
                                        frameTimer = 0;
                                    }
                                    break;
                                case 5 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    g.drawImage(frameImages[5], 11, 58, 0);
                                    animStep2++;
                                    break;
                                case 6 :
                                    g.drawImage(frameImages[2], 108, 35, 0);
                                    g.drawImage(frameImages[5], 11, 58, 0);
                                    g.drawImage(frameImages[1], 195, 89, 0);
                                    // The prompt blinks off on frames where frameCount is a
                                    // multiple of MSG_DURATION.
                                    if (frameCount % MSG_DURATION != 0L) {
                                        drawStyledText(g, "按任意键继续", 3, 120, 280, 17, false);
                                    }
                                    break;
                                default :
                                    break;
                            }
                            break;
                        case 3 :
                            GraphicsUtil.setFullClip(g);
                            g.drawImage(frameImages[1], 0, 0, 0);
                            // currentMode picks the menu group and modeStep its item; each item
                            // draws a picture plus its label cut from frameImages[0]; mode 2 draws
                            // nothing for step 0.
                            switch (currentMode) {
                                case 0 :
                                    switch (modeStep) {
                                        case 0 :
                                            g.drawImage(frameImages[4], 11, 78, 0);
                                            g.drawRegion(frameImages[0], 9, 0, 104, 20, 0, 1, 116, 0);
                                            break;
                                        case 1 :
                                            g.drawImage(frameImages[2], 65, 28, 0);
                                            g.drawRegion(frameImages[0], 0, 20, 114, 19, 0, 50, 112, 0);
                                            break;
                                        case 2 :
                                            g.drawImage(frameImages[3], 132, 38, 0);
                                            g.drawRegion(frameImages[0], 114, 0, 74, 20, 0, 139, 136, 0);
                                            break;
                                        default :
                                            break;
                                    }
                                    break;
                                case 1 :
                                    switch (modeStep) {
                                        case 0 :
                                            g.drawImage(frameImages[6], -2, 110, 0);
                                            g.drawRegion(frameImages[0], 114, 39, 76, 19, 0, 8, 190, 0);
                                            break;
                                        case 1 :
                                            g.drawImage(frameImages[9], 98, 142, 0);
                                            g.drawRegion(frameImages[0], 114, 58, 76, 22, 0, 90, 172, 0);
                                            break;
                                        case 2 :
                                            g.drawImage(frameImages[8], 146, 123, 0);
                                            g.drawRegion(frameImages[0], 34, 59, 35, 20, 0, 177, 165, 0);
                                            break;
                                        default :
                                            break;
                                    }
                                    break;
                                case 2 :
                                    switch (modeStep) {
                                        case 1 :
                                            g.drawImage(frameImages[7], 35, 185, 0);
                                            g.drawRegion(frameImages[0], 114, 20, 76, 19, 0, 80, 270, 0);
                                            break;
                                        case 2 :
                                            g.drawImage(frameImages[10], 161, 177, 0);
                                            g.drawRegion(frameImages[0], 34, 39, 74, 20, 0, 165, 218, 0);
                                            break;
                                        default :
                                            break;
                                    }
                                    break;
                                case 3 :
                                    g.drawImage(frameImages[5], 175, 258, 0);
                                    g.drawRegion(frameImages[0], 70, 59, 36, 20, 0, 173, 280, 0);
                                    break;
                                default :
                                    break;
                            }
                            break;
                        case 5 :
                        case 6 :
                            paintMoneyPanel(g);
                            break;
                        case 7 :
                            paintSaveSlots(saveSlot - 1);
                            break;
                        case 8 :
                            GraphicsUtil.fillScreen(g, 0);
                            g.setColor(255, 255, 255);
                            g.drawString("建设中，敬请期待", 120, 160, 65);
                            g.setColor(3470923);
                            g.drawString("返回", 240, 320, 40);
                            break;
                        default :
                            break;
                    }
                    handled = true;
                    break;
                case 29 :
                    bag.paintPanel(g);
                    handled = true;
                    break;
                case 30 :
                {
                    // 计算面板位置
                    int px = 0;
                    int py = 0;
                    int pw = 240;
                    int ph = 320;
                    // The panel covers the whole screen until dialogTimer passes 100, then shrinks
                    // to a 200x260 inset at (20,30) and loads the overlay image once.
                    if (dialogTimer > 100) {
                        pw = 200;
                        ph = 260;
                        px = 20;
                        py = 30;
                        if (imgOverlay == null) {
                            imgOverlay = GraphicsUtil.loadImage("/ui/no1");
                        }
                    }
                    drawPanel(g, px, py, pw, ph);
                    switch (dialogPhase) {
                        case 0 :
                            // Unpurchased content shows the two soft key labels; purchased content
                            // shows the up and down buttons at the panel's lower corners instead.
                            if (!isPurchased()) {
                                GraphicsUtil.setColor(g, 0);
                                g.drawString("点播", 7, 310, 36);
                                g.drawString("取消", 233, 310, 40);
                            }
                            if (isPurchased()) {
                                bag.paintUpButton(g, px + 5, py + ph - 21);
                                bag.paintDownButton(g, px + pw - 22, py + ph - 21);
                                g.drawImage(imgOverlay, 120, py + (ph << 1), 17);
                            }
                            // Taking 3 from the height lifts the page number and arrows slightly
                            // above the panel's bottom edge.
                            ph -= 3;
                            drawPageIndicator(g, px, py, ph);
                            break;
                        case 3 :
                        case 4 :
                        case 5 :
                        {
                            GraphicsUtil.setColor(g, 0);
                            String dots = ".";
                            // The trailing dots cycle through one, two and three with frameCount.
                            switch ((int) frameCount % 3) {
                                case 1 :
                                    dots = "..";
                                    break;
                                case 2 :
                                    dots = "...";
                                    break;
                                default :
                                    break;
                            }
                            g.drawString("发送短信中" + dots, 7, 7, 0);
                            break;
                        }
                        default :
                            // Unlike phase 0, these positions use the panel size without adding px
                            // and py.
                            bag.paintDownButton(g, pw - 22, ph - 21);
                            ph -= 3;
                            drawPageIndicator(g, px, py, ph);
                            break;
                    }
                    effectGroup.step();
                    handled = true;
                    break;
                }
                case 31 :
                    GraphicsUtil.fillScreen(g, 0);
                    g.setColor(16777215);
                    g.drawString("请按5键返回", 120, 160, 17);
                    handled = true;
                    break;
                default :
                    // Any other state draws the alternate screen when it was entered from state
                    // 28; otherwise handled stays false and the world path runs.
                    if (prevState == 28) {
                        paintAltScreen(g);
                        handled = true;
                        break;
                    }
                    handled = false;
                    break;
            }
        }
        if (handled) {
            return;
        }
        viewport.render(graphics);
        if (arena.active) {
            // arena.selected packs the tint: top byte 255 means an opaque fill in the low 24 bits,
            // otherwise selected >> 24 is the level, e.g. 0x40000000 gives 64.
            if (arena.selected >>> 24 == 255) {
                GraphicsUtil.fillScreen(graphics, arena.selected & 0xffffff);
            } else {
                GraphicsUtil.fillTranslucent(graphics, arena.selected & 0xffffff, arena.selected >> 24);
            }
        }
        drawOverlay(graphics);
        drawScene(graphics);
        drawStateOverlay(graphics);
        // In state 8 the effect group is not stepped while the letterbox bars retract.
        if (state != 8) {
            effectGroup.step();
        }
    }

    /**
     * Draws the current page of dialog2 with an "n / total" line and two arrows; x and y move to
     * the centre bottom only when dialog text exists, otherwise the arrows use the given origin.
     */
    private void drawPageIndicator(Graphics g, int x, int y, int height) {
        if (dialog2 != null && dialog2.getContent() != null) {
            dialog2.drawPage(g, currentPage, x + 15, y + 10);
            GraphicsUtil.setFullClip(g);
            x = 120;
            y += height;
            drawStyledText(g, currentPage + " / " + dialog2.getPageCount(), 0, 120, y - fontHeight - 2, 17, false);
        }
        // arrows twitch every fifth frame
        int shake = frameCount % 5L == 0L ? 1 : 0;
        GraphicsUtil.drawDirectionIcon(g, x - 35 - shake, y - 14, 16618855, 2);
        GraphicsUtil.drawDirectionIcon(g, x + 35 + shake, y - 14, 16618855, 3);
    }

    /**
     * Does nothing while actionsEnabled is false or for values outside 0..3; every valid action
     * calls setAction with its own number, then applyToScene(1, scene).
     */
    private void triggerAction(int action) {
        if (!actionsEnabled) {
            return;
        }
        switch (action) {
            case 0:
                setAction(0);
                applyToScene(1, scene);
                return;
            case 1:
                setAction(1);
                applyToScene(1, scene);
                return;
            case 2:
                setAction(2);
                applyToScene(1, scene);
                return;
            case 3:
                setAction(3);
                applyToScene(1, scene);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the world and scene are drawn, so bars and hints appear on top; some cases also
     * change state.
     */
    private void drawStateOverlay(Graphics g) {
        switch (state) {
            case 8:
                // letterbox bars slide out
                if (barHeight > 0) {
                    barHeight -= 3;
                    if (barHeight < 0) {
                        barHeight = 0;
                    }
                    GraphicsUtil.setColor(g, 0);
                    g.fillRect(0, 0, 240, barHeight);
                    g.fillRect(0, 320 - barHeight, 240, barHeight);
                    return;
                }
                state = 0;
                return;
            case 17:
                // The script must be finished before startAction(actionArg) runs, and the state
                // stays at 17 until the scene script reports done.
                if (scene.script.isDone()) {
                    finishScript();
                    startAction(actionArg);
                    return;
                }
                break;
            case 19:
                // letterbox bars slide in during a cutscene
                GraphicsUtil.setColor(g, 0);
                g.fillRect(0, 0, 240, barHeight);
                g.fillRect(0, 320 - barHeight, 240, barHeight);
                if (barHeight < barMaxHeight) {
                    barHeight += 2;
                    if (barHeight > barMaxHeight) {
                        barHeight = barMaxHeight;
                        return;
                    }
                    break;
                }
                g.setColor(16618855);
                g.drawString("按“#”键跳过整段剧情", 238, 319, 40);
                return;
            case 23:
                // Stays in state 23 until the arena transition ends, then play resumes in state 0.
                if (arena.transitionDone()) {
                    state = 0;
                    return;
                }
                break;
            case 32:
                // State 32 draws the alternate screen over the world, unlike the default branch of
                // paint, which draws it instead of the world.
                paintAltScreen(g);
                break;
            default:
                break;
        }
    }
}
