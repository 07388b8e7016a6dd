/*
 * A MIDP Canvas that drives the game's loading screens, save restore, intro and menu assets, help
 * and tip dialogs, purchase prompts and per-state painting. setMode puts the canvas into loading
 * state 27 and picks a random tip; updateState then advances one modeStep per call, rebuilding the
 * world and reading a save from the RecordStore for mode 0. loadLogoState switches to state 28 and
 * loads intro or main-menu frames by phase. The integer field state selects what paintScreen
 * draws. cameraX stores the state to return to when a tip or purchase panel closes. The shared
 * static textBuffer is cleared and refilled by each text builder, so its contents last only until
 * the next builder runs.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private boolean ready;
    protected static boolean active = false;
    protected static GameState hero;
    protected Camera viewport;
    protected ActorController battle;
    protected Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    protected Bag bag;
    private ParticleEffect effectRenderer;
    protected ObjectList drops = new ObjectList();
    protected ObjectList effects = new ObjectList();
    private TileMap2 panelA;
    protected TileMap2 background;
    private TileMap2 panelC;
    private TileMap2 panelD;
    private Image ballTipImage;
    private Image uiImage;
    private Image bgImage2;
    private Image background2;
    protected Image bannerImage;
    protected Image backBuffer;
    protected int state;
    protected int cameraX;
    protected static StringBuffer textBuffer = new StringBuffer();
    protected int boxWidth;
    protected DialogBox arena;
    protected LevelData effectGroup;
    protected EventController dialog;
    protected LyricView progressBar = new LyricView(font.getHeight(), 0);
    private RoleMidlet midlet;
    protected Graphics graphics;
    private Action currentAction;
    private Action actorB;
    /**
     * Ten increasing values from 0 to 100.
     */
    private static int[] levelScores = { 0, 17, 34, 50, 64, 76, 86, 94, 98, 100 };
    private int[] menuYs = { 0, 60, 120 };
    protected ObjectList animQueue = new ObjectList(5);
    private int animStep;
    private int animPhase;
    protected static int screenWidth;
    protected static int cameraY3;
    protected static int clipHeight;
    protected int selectedItem = -1;
    protected int itemCount;
    protected int cursorX;
    protected int cursorY;
    protected boolean isGameOver;
    private int currentTrack = 1;
    protected static int clipY;
    protected int frameCount;
    protected short[] stats;
    protected short[] maxStats = new short[23];
    protected int gold;
    protected int defendCount;
    protected int expNeeded;
    protected String caption;
    protected boolean autoAttack;
    protected byte difficulty;
    protected short[] enemyTypes;
    protected short[] armor;
    protected byte[] flags = new byte[15];
    protected ObjectList floatingEffects = new ObjectList();
    protected byte[] skillLevels = new byte[12];
    private int[] animDelays = new int[12];
    private ObjectList messageQueue = new ObjectList();
    private int messageDelay;
    private ObjectList alertQueue = new ObjectList();
    private int alertDelay;
    protected int energy = 10;
    protected ObjectList bagItems = new ObjectList();
    /**
     * Index inside an item's short array where the saved durability of a buff is written.
     */
    protected static final int DURABILITY_INDEX;
    protected ObjectList buffList = new ObjectList();
    /**
     * Divisor that turns a slot's stored time into seconds before it is split into hours, minutes
     * and seconds.
     */
    protected static final int TIME_UNIT;
    protected byte bar3Color;
    protected byte bar1Color;
    protected byte bar2Color;
    private int bar3Value;
    private int bar2Value;
    private int bar1Value;
    private byte bar3Offset;
    private byte bar2Offset;
    private byte bar1Offset;
    protected boolean dirty2;
    private String gameNo1 = "GAME_NO_1";
    private String gameNoCurrent;
    private boolean hasQuest;
    protected int saveSlot = 1;
    /**
     * "-空-" marks an empty save slot; paintSaveSlots compares against this exact string to choose
     * the empty layout.
     */
    protected String[] slotNames = { "-空-", "-空-" };
    private long[] slotTimes = new long[2];
    private String[] slotNames2 = new String[2];
    private int currentMode;
    protected int modeStep;
    /**
     * Shuffle pool of loading-tip keys 1..16; orderCount is the index of the last unused key, and
     * -1 means the pool must be refilled.
     */
    private byte[] orderBuffer = new byte[16];
    private byte orderCount = -1;
    private Image loadingImage;
    private long lastSaveTime;
    private int phase;
    private int animStep2;
    private int frameTimer;
    private int logoSpeed;
    private int logoWidth;
    private int logoHeight;
    private AnimPlayer leftActor;
    private AnimPlayer birdSprite;
    private Image[] frameImages;
    private Image[] introImages;
    protected LyricView dialog2;
    private int currentPage;
    protected static ImageArchive audioPlayer;
    private boolean busy2;
    private byte busyTimer;
    private boolean helpShown;
    private int actionState;
    private int helpHeight;
    protected String messageLabel;
    private int menuTopY;
    private int menuGap;
    private int menuStep;
    private int menuBottomY;
    private boolean isPanelVisible;
    private int purchaseKind;
    private int dialogTimer;
    protected byte difficulty2;
    protected byte lockB;

    /**
     * Reads the game state in a fixed order that must match the order used to write it: counters,
     * stats, buffs, bag items, skills, animation triples, section ids, then flags. Any exception
     * is only printed, so fields read before the failure keep their new values and the rest keep
     * their old ones.
     */
    private void loadGameState(DataInputStream stream) {
        try {
            defendCount = stream.readInt();
            gold = stream.readInt();

            for (int i = 0; i < stats.length; i++) {
                stats[i] = stream.readShort();
            }

            // Each buff is stored as an item id plus a durability. The item is rebuilt from the id
            // and only the durability is overwritten.
            short buffCount = stream.readShort();

            for (int i = 0; i < buffCount; i++) {
                short itemId = stream.readShort();
                short durability = stream.readShort();
                short[] buff = createItemSimple(itemId, 1);
                buff[DURABILITY_INDEX] = durability;
                buffList.add(buff);
            }

            short bagCount = stream.readShort();

            for (int i = 0; i < bagCount; i++) {
                short[] item = loadItemData(stream.readShort());

                // A bag item is rebuilt from its id, then its 21 stored shorts overwrite indices 5
                // to 25 of the rebuilt array.
                for (int j = 0; j < 21; j++) {
                    item[j + 5] = stream.readShort();
                }

                bagItems.add(item);
            }

            for (int i = 0; i < skillLevels.length; i++) {
                // Skill levels are stored as shorts and narrowed to bytes here.
                skillLevels[i] = (byte) stream.readShort();
            }

            int animCount = stream.readInt();

            for (int i = 0; i < animCount; i++) {
                int[] anim = new int[] { stream.readInt(), stream.readInt(), stream.readInt() };
                animQueue.add(anim);
            }

            short enemyTypeId;
            // An id of 0 means no section was saved, so the current enemyTypes or armor value is
            // left alone.
            if ((enemyTypeId = stream.readShort()) != 0) {
                enemyTypes = findSectionById(enemyTypeId);
            }

            short armorId;
            if ((armorId = stream.readShort()) != 0) {
                armor = findSectionById(armorId);
            }

            energy = stream.readInt();
            autoAttack = stream.readBoolean();
            difficulty = stream.readByte();

            for (int i = 0; i < flags.length; i++) {
                flags[i] = stream.readByte();
            }

            EventController.saveSlot = stream.readByte();
            GameState.debugMode = stream.readBoolean();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Linear search of the list chosen for the id, matching on element 0. If no element matches,
     * the last element scanned is returned, and null is returned for an empty list.
     */
    private short[] findSectionById(short sectionId) {
        short[] item = null;
        ObjectList itemList = selectItemList(sectionId);

        for (int i = 0; i < itemList.count(); i++) {
            if ((item = (short[]) itemList.getItem(i))[0] == sectionId) {
                break;
            }
        }

        return item;
    }

    private boolean loadMapInfo() {
        // Picks the map table from the location id. For example, lastX 2013 gives 13 / 5 = 2 and
        // loads map_03.txt.
        int mapGroup = bag.lastX % 1000 / 5;

        String[] string = GameUtil.loadStringTable("/data/map/map_0" + (mapGroup + 1) + ".txt");

        // Each map entry takes four columns: id, x, y, description.
        for (int j = 0; j < string.length >> 2; ++j) {
            if (bag.lastX == Integer.parseInt(string[j << 2])) {
                bag.lastY = Integer.parseInt(string[(j << 2) + 1]);
                bag.lastWidth = Integer.parseInt(string[(j << 2) + 2]);
                // A position of -1 in the table marks a scene that has no map. An alert is shown
                // and false is returned. When no row matches, the method still returns true.
                if (bag.lastY == -1 || bag.lastWidth == -1) {
                    addAlert("当前场景,无法打开地图！");
                    return false;
                }

                // Builds colour-tagged text with the caption in white and the location description
                // in green. The view switches to mode 8 when the text is taller than the 63-pixel
                // box.
                bag.cursor = new LyricView(boxWidth, 0, 0);
                textBuffer.setLength(0);
                textBuffer.append("</c=\"FFFFFF\">");
                textBuffer.append(caption);
                textBuffer.append("</c>");
                textBuffer.append("\\n");
                textBuffer.append("</c=\"00FF00\">");
                textBuffer.append(string[(j << 2) + 3]);
                textBuffer.append("</c>");
                textBuffer.append("\\n");
                textBuffer.append("</c=\"0\"></c>");
                bag.showMessage(textBuffer.toString(), 155, 63, 4);
                if (bag.cursor.getTotalHeight() > 63) {
                    bag.cursor.setMode(8);
                }
                break;
            }
        }

        return true;
    }

    /**
     * Runs one loading step per call, then increments modeStep; loadingImage is dropped once
     * modeStep reaches 5. Modes 0 and 1 share steps 0 to 4, and mode 0 also rebuilds every world
     * object and restores the save. Mode 3 ends at step 4 by returning before the increment and
     * moving to logo phase 2.
     */
    private void updateState() {
        modeSwitch: switch (currentMode) {
            case 0:
            case 1:
                switch (modeStep) {
                    case 0:
                        lastSaveTime = System.currentTimeMillis();
                        progressBar.resetLists();
                        resetState(1);
                        // Mode 0 discards and recreates the bag, particle renderer, camera and
                        // actor controller and resets all bars, queues and skill levels. This runs
                        // before any save data is read, so leftovers from a previous game do not
                        // survive.
                        if (currentMode == 0) {
                            if (hasQuest)
                                effectGroup.selectSlot(saveSlot);

                            frameImages = null;
                            hero = null;
                            bag = null;
                            effectRenderer = null;
                            viewport = null;
                            battle = null;
                            bag = new Bag(this);
                            effectRenderer = new ParticleEffect();
                            viewport = new Camera(this);
                            battle = new ActorController(this);
                            currentAction = null;
                            actorB = null;
                            closeMenu(0);
                            closeMenu(3);
                            bar3Color = 0;
                            bar1Color = 0;
                            bar2Color = 0;
                            bar3Value = 0;
                            bar2Value = 0;
                            bar1Value = 0;
                            bar3Offset = 0;
                            bar2Offset = 0;
                            bar1Offset = 0;
                            dirty2 = false;
                            animQueue.clear();
                            animStep = 0;
                            animPhase = 0;
                            GameUtil.clearBytes(skillLevels);
                            bagItems.clear();
                            buffList.clear();
                            messageQueue.clear();
                            messageDelay = 0;
                            alertQueue.clear();
                            alertDelay = 0;
                            enemyTypes = null;
                            armor = null;
                            resetCounters();
                            dialog.onExit(0);
                            System.gc();
                            // Base stats come from role.txt and are copied into maxStats. This
                            // copy assumes the table has at most 23 entries.
                            this.stats = GameUtil.loadShortTable("/role/role.txt");
                            System.arraycopy(this.stats, 0, this.maxStats, 0, this.stats.length);
                            // With no saved quest, a new game starts from "0101.orz" with skill 11
                            // set to 1. Otherwise the record for saveSlot is read: panel data, the
                            // current game file, the event name, then the full game state.
                            if (!this.hasQuest) {
                                this.gameNoCurrent = "0101.orz";
                                this.skillLevels[11] = 1;
                            } else {
                                RecordStore record = null;
                                DataInputStream stream = null;

                                try {
                                    // The store is opened with create set to true. When it holds
                                    // no records nothing is read, and the fresh defaults above
                                    // remain.
                                    record = RecordStore.openRecordStore(this.gameNo1, true);
                                    if (record.getNumRecords() != 0) {
                                        stream = new DataInputStream(
                                                new ByteArrayInputStream(record.getRecord(this.saveSlot)));
                                        this.dialog.panel.readData(stream);
                                        this.gameNoCurrent = stream.readUTF();
                                        String string = stream.readUTF();
                                        loadGameState(stream);
                                        // The literal string "null" is how an absent event name
                                        // was stored, so it is mapped back to a real null.
                                        if (string.equals("null")) {
                                            this.dialog.eventName = null;
                                        } else {
                                            this.dialog.eventName = string;
                                        }
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                } finally {
                                    try {
                                        if (stream != null) {
                                            stream.close();
                                        }

                                        // Stream and record store are closed in finally so the
                                        // store is released even when reading fails partway.
                                        if (record != null) {
                                            record.closeRecordStore();
                                        }
                                    } catch (Exception exception2) {
                                        exception2.printStackTrace();
                                    }

                                }
                            }

                            // Derived values are recomputed only after stats, items and skills are
                            // final, because expNeeded, item lists and animation delays all depend
                            // on them.
                            this.expNeeded = this.calcExpNeeded();
                            this.bag.refreshItemLists();
                            this.bag.recalculate();

                            for (int i = 0; i < this.animDelays.length; i++) {
                                this.animDelays[i] = this.computeStat(i, 0);
                            }

                            this.bag.adjustPrices(11, this.skillLevels[11], true);
                            this.skillLevels[8] = this.lockB;
                            this.bag.releaseResources(1);
                        }
                        System.gc();
                        break modeSwitch;
                    case 1:
                        if (currentMode == 0) {
                            // The game file name is shown only in mode 0. Both modes then collect
                            // garbage and finish the step.
                            dialog.showText(gameNoCurrent);
                        }
                        System.gc();
                        break modeSwitch;
                    case 2:
                        // Loads the event script and the map, clearing frames, floating effects,
                        // offsets, keys and old tile images first so the new map starts empty.
                        effectGroup.loadScript(dialog.eventPath);
                        dialog.frameList.clear();
                        floatingEffects.clear();
                        resetOffsets();
                        clearKeys();
                        Camera.tileMap.releaseImages();
                        viewport.loadMapData();
                        break;
                    case 3:
                        // Returns without advancing modeStep only when the clock reads earlier
                        // than lastSaveTime. Otherwise the step completes.
                        if (System.currentTimeMillis() - lastSaveTime < 0L) {
                            return;
                        }
                        System.gc();
                        break modeSwitch;
                    case 4:
                        state = 0;
                        // Returns to state 0 and runs ten effect steps before play resumes. The
                        // loading tip view is dropped here.
                        for (int i = 0; i < 10; i++) {
                            effectGroup.step();
                        }
                        dialog2 = null;
                        if (isGameOver) {
                            resumeMusic();
                        }
                        break;
                    default:
                        break modeSwitch;
                }
                System.gc();
                break;
            case 2:
                bag.loadImages();
                break;
            case 3:
                switch (modeStep) {
                    case 0:
                        progressBar.resetLists();
                        break;
                    case 1:
                        resetState(1);
                        break;
                    case 4:
                        phase = 2;
                        loadLogoState();
                        playMusic(1);
                        if (isGameOver) {
                            resumeMusic();
                        }
                        loadingImage = null;
                        return;
                }
                break;
            case 4:
                bag.loadResources();
                break;
        }

        modeStep++;
        // Step 5 is the end of the sequence, so the loading image is released.
        if (modeStep == 5) {
            loadingImage = null;
        }
    }

    /**
     * Enters loading state 27 and restarts the step counter. Modes 0, 1 and 3 also pick a loading
     * tip without repeating one until all 16 have been shown.
     */
    protected final void setMode(int mode) {
        this.state = 27;
        this.modeStep = 0;
        this.currentMode = mode;
        this.loadingImage = GameUtil.loadImage("/ui/londing1");
        switch (mode) {
            case 0:
            case 1:
            case 3:
                // Refill the shuffle pool of loading tips once it is used up.
                if (this.orderCount == -1) {
                    this.orderCount = (byte) (this.orderBuffer.length - 1);

                    for (byte b2 = 0; b2 < this.orderBuffer.length; b2++) {
                        this.orderBuffer[b2] = (byte) (b2 + 1);
                    }
                }

                // Takes a random live slot, shows that key's tip, then moves the last live key
                // into the used slot and shrinks the pool. For example, picking slot 3 (key 4)
                // with orderCount 15 copies key 16 into slot 3 and leaves orderCount 14.
                int i2 = GameUtil.randomRange(0, this.orderCount);
                this.dialog2 = new LyricView(this.boxWidth, 0, 0);
                this.dialog2.loadTextEntry("/help/help_load.txt", 3, String.valueOf(this.orderBuffer[i2]));
                this.dialog2.layoutText(this.font, 4, 200, 320);
                this.orderBuffer[i2] = this.orderBuffer[this.orderCount];
                this.orderCount--;
        }

    }

    /**
     * Enters state 28 and loads assets for the current phase. Phase 0 loads two logo images, phase
     * 2 loads the six intro frames and two animated actors, and phase 3 loads the eleven main-menu
     * frames.
     */
    private void loadLogoState() {
        this.state = 28;
        switch (this.phase) {
            case 0:
                this.introImages = new Image[2];
                this.introImages[0] = GameUtil.loadImage("/logo/logo240");
                this.introImages[1] = GameUtil.loadImage("/logo/logob");
                break;
            case 1:
            default:
                break;
            case 2:
                this.introImages = null;
                audioPlayer = new ImageArchive("/logo/logo.wp");
                this.animStep2 = 0;
                this.frameTimer = 0;
                this.logoWidth = 240;
                this.logoHeight = 35;
                this.logoSpeed = 200;
                this.frameImages = new Image[6];

                for (int i1 = 0; i1 < this.frameImages.length; i1++) {
                    // Intro frames are named menu_10 through menu_15 inside logo.wp.
                    byte[] array = audioPlayer.getImage("menu_1" + i1 + ".png");
                    this.frameImages[i1] = Image.createImage(array, 0, array.length);
                }

                this.leftActor = GameUtil.openSecureReader("yin");
                this.birdSprite = GameUtil.openSecureReader("bird");
                // Menu layout is measured from frame 2's height. For a height of 40, menuTopY is
                // 40, menuGap is 30 and menuBottomY is 40.
                Image image = this.frameImages[2];
                this.menuTopY = image.getHeight() / 2 + 20;
                this.menuGap = image.getHeight() * 3 >> 2;
                this.menuStep = 2;
                this.menuBottomY = image.getHeight();
                this.isPanelVisible = true;
                break;
            case 3:
                // Releases the intro actors before the menu archive is opened. The null check lets
                // phase 3 run even when phase 2 never loaded them.
                if (this.leftActor != null) {
                    this.leftActor.release();
                    this.birdSprite.release();
                    this.leftActor = null;
                    this.birdSprite = null;
                    audioPlayer = null;
                }

                audioPlayer = new ImageArchive("/logo/mainMenu.wp");
                this.frameImages = new Image[11];

                for (int i4 = 0; i4 < this.frameImages.length; i4++) {
                    byte[] array2;
                    // Names are zero-padded only below ten, giving menu_01 to menu_09 and then
                    // menu_10 and menu_11.
                    if (i4 < 9) {
                        array2 = audioPlayer.getImage("menu_0" + (i4 + 1) + ".png");
                    } else {
                        array2 = audioPlayer.getImage("menu_" + (i4 + 1) + ".png");
                    }

                    this.frameImages[i4] = Image.createImage(array2, 0, array2.length);
                }

                // Sets mode 2 at step 1 so later updateState calls load bag images. The archive
                // reference is cleared once all frames are decoded.
                this.currentMode = 2;
                this.modeStep = 1;
                this.currentTrack = 1;
                audioPlayer = null;
                loadState();
                break;
        }

    }

    /**
     * Each image loads only while its field is null, so repeated calls load nothing new.
     */
    protected final void loadChooseImages() {
        if (this.bag.borderImage == null) {
            this.bag.borderImage = GameUtil.loadImage("/ui/chosse_frame");
        }

        if (this.bag.chooseMouseImage == null) {
            this.bag.chooseMouseImage = GameUtil.loadImage("/ui/chosse_mouse");
        }

        if (this.bag.moneyImage == null) {
            this.bag.moneyImage = GameUtil.loadImage("/ui/money");
        }

        if (this.bannerImage == null) {
            this.bannerImage = GameUtil.loadImage("/ui/map_role");
        }

    }

    /**
     * Stores the slot label and time and formats the time as zero-padded "hh : mm : ss". For
     * example, 3725 seconds gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 = 5,
     * so "01 : 02 : 05".
     */
    protected final void setSlotInfo(int index, String label, long time) {
        this.slotNames[index] = label;
        this.slotTimes[index] = time;
        long hours = time / TIME_UNIT / 60L / 60L;
        long minutes = time / TIME_UNIT / 60L - hours * 60L;
        long seconds = time / TIME_UNIT - hours * 3600L - minutes * 60L;
        textBuffer.setLength(0);
        if (hours < 10L) {
            textBuffer.append("0" + hours);
        } else {
            textBuffer.append(hours);
        }

        textBuffer.append(" : ");
        if (minutes < 10L) {
            textBuffer.append("0" + minutes);
        } else {
            textBuffer.append(minutes);
        }

        textBuffer.append(" : ");
        if (seconds < 10L) {
            textBuffer.append("0" + seconds);
        } else {
            textBuffer.append(seconds);
        }

        this.slotNames2[index] = textBuffer.toString();
    }

    protected final void paintSaveSlots(int selected) {
        GameUtil.setFullClip(this.graphics);
        // The panel is centred vertically on a 320-pixel screen; the shift applies to the whole
        // difference. With boxWidth 14 the height is 108 and y is 106.
        int height = this.boxWidth * 7 + 10;
        int y = 320 - height >> 1;
        this.drawPanel(this.graphics, 45, y, 150, height);

        // Slots are spaced three text lines apart. An empty slot shows only its centred marker,
        // and a used slot shows the banner, its label and its formatted time.
        for (int i = 0; i < 2; i++) {
            if (this.slotNames[i].equals("-空-")) {
                this.drawStyledText(this.graphics, this.slotNames[i], 0, 120, y + 20 + i * this.boxWidth * 3, 17,
                        false);
            } else {
                this.graphics.drawImage(this.bannerImage, 55, y + 12 + i * this.boxWidth * 3, 0);
                this.drawStyledText(this.graphics, this.slotNames[i], 0, 75, y + 11 + i * this.boxWidth * 3, 0, false);
                this.drawStyledText(this.graphics, this.slotNames2[i], 0, 75,
                        y + 13 + this.boxWidth + i * this.boxWidth * 3, 0, false);
            }

            if (i == 0) {
                this.drawStyledText(this.graphics, "---------------", 0, 120, y + 12 + (this.boxWidth << 1), 17, false);
            }
        }

        // The highlight frame covers two text lines plus margin and sits at the selected slot's
        // row offset.
        this.bag.drawFrame(this.graphics, 50, y + 7 + selected * this.boxWidth * 3, 140, (this.boxWidth << 1) + 11);
        this.bag.paintUpButton(this.graphics, 50, y + height - 22);
        this.bag.paintDownButton(this.graphics, 174, y + height - 22);
    }

    /**
     * Clears pending keys and starts a 7-tick busy period while the banner shows.
     */
    protected final void showMessage(String string) {
        this.clearKeys();
        this.busy2 = true;
        this.busyTimer = 7;
        this.arena.showBanner(string, 30, 0);
    }

    /**
     * Builds a black-tagged help text from the first entry of the index's three-entry group. It is
     * wrapped in D1 tags and laid out 175 wide. helpHeight adds a 40-pixel margin to the laid-out
     * height.
     */
    protected final void showHelp(int index) {
        this.helpShown = true;
        this.actionState = index;
        this.dialog2 = new LyricView(this.boxWidth, 0, 0);
        this.textBuffer.setLength(0);
        String string = this.dialogTexts[index * 3];
        int defaultX = -32768;
        int defaultY = -32768;
        String string2 = "</c=\"0\">";
        String string3;
        String string4 = string3 = string;
        if (string3 != null) {
            this.textBuffer.append(string2);
            this.textBuffer.append(string4);
            this.textBuffer.append("</c>");
            this.textBuffer.append("\\n");
        }

        string = "</c=\"0\"></c>";
        this.textBuffer.append(string);
        String string5 = this.textBuffer.toString();
        String string6 = "</D1>" + string5 + "</D1>";
        this.dialog2.loadTextString(string6, 3, "1");
        this.dialog2.layoutText(this.font, 4, 175, 320);
        this.currentPage = 1;
        this.helpHeight = this.dialog2.getTotalHeight() + 4 * 10;
    }

    /**
     * cameraX keeps the state to return to once the tip in state 32 is dismissed.
     */
    protected final void setTipText(String label, int returnState) {
        this.cameraX = returnState;
        this.state = 32;
        this.messageLabel = label;
    }

    /**
     * Sizes the panel to the label width plus 20 and centres it on a 240x320 screen. The text is
     * drawn centred at x 120.
     */
    protected final void paintTip(Graphics graphics) {
        int width = this.font.stringWidth(this.messageLabel);
        width += 20;
        int height = this.boxWidth + 20;
        int x = 240 - width >> 1;
        int y = 320 - height >> 1;
        GameUtil.setFullClip(graphics);
        this.drawPanel(graphics, x, y, width, height);
        GameUtil.setClipWithColor(graphics, 0);
        this.drawStyledText(graphics, this.messageLabel, 3, 120, 320 - this.boxWidth >> 1, 17, false);
    }

    /**
     * Loads one keyed entry of a help section and resets the view to its first page.
     */
    protected final void showHelpPage(String name, int section, String key, int width, int height) {
        this.dialog2 = new LyricView(this.boxWidth, 0, 0);
        this.dialog2.loadTextEntry("/help/" + name + ".txt", section, key);
        this.dialog2.layoutText(this.font, 1, width, height);
        this.currentPage = 1;
    }

    /**
     * clipY holds the key code here. Codes 8 or 512 go back a page but not past page 1, codes 16
     * or 2048 go forward up to the page count, and 524288 closes the view by dropping dialog2.
     */
    protected final void handleKeyScroll() {
        switch (clipY) {
            case 8:
            case 512:
                if (this.currentPage != 1) {
                    this.currentPage--;
                }
                break;
            case 16:
            case 2048:
                if (this.currentPage < this.dialog2.getPageCount()) {
                    this.currentPage++;
                }
                break;
            case 524288:
                this.dialog2 = null;
        }

    }

    protected final void paintMoneyPanel(Graphics graphics) {
        this.drawPanel(graphics, 20, 30, 200, 260);
        // The bag is created on demand because this panel can be painted before any game has been
        // loaded.
        if (this.bag == null) {
            this.bag = new Bag(this);
        }

        if (this.bag.moneyImage == null) {
            this.bag.moneyImage = GameUtil.loadImage("/ui/money");
        }

        this.bag.paintDownButton(graphics, 197, 270);
        this.drawPageNav(graphics, 20, 30, 258);
    }

    // Sine lookup using a quarter-wave table covering 0..90 degrees.
    private int lookupSin(int angle) {
        while (angle < 0)
            angle = -angle;

        angle = (angle + 360) % 360;
        if (angle < 90)
            return sinTable[angle];
        else if (angle < 180)
            return sinTable[180 - angle];
        else if (angle < 270)
            return -sinTable[angle - 180];
        else
            return -sinTable[360 - angle];
    }

    /**
     * Opens the purchase panel in state 30, unless the kind's goal is already met: a flag is set,
     * stats[1] is 99 or energy is 100.
     */
    protected final void openPurchase(int kind, int option) {
        switch (kind) {
            case 0:
                if (this.difficulty2 != 0) {
                    return;
                }
                break;
            case 1:
                if (this.lockB != 0) {
                    return;
                }
                break;
            case 4:
                if (this.stats[1] == 99) {
                    return;
                }
                break;
            case 5:
                if (this.energy == 100) {
                    return;
                }
                break;
        }

        int j2;
        int x;
        int y;
        // A negative option gives code |option| + 100, so -3 gives 103. Otherwise the code is
        // (kind + 1) * 10 + option, so kind 2 with option 1 gives 31.
        if (option < 0) {
            j2 = Math.abs(option) + 100;
            x = 170;
            y = 275;
        } else {
            j2 = (kind + 1) * 10 + option;
            x = 210;
            y = 280;
        }

        // Codes 11, 21, 31, 41 and 51 go through prepareOffer. Every other code shows its own
        // entry from the sms help section.
        if (j2 == 11 || j2 == 21 || j2 == 31 || j2 == 41 || j2 == 51) {
            this.prepareOffer(j2, kind);
        } else {
            this.showHelpPage("sms", 3, String.valueOf(j2), x, y);
        }

        this.purchaseKind = kind;
        this.dialogTimer = j2;
        if (this.bag.moneyImage == null) {
            this.bag.moneyImage = GameUtil.loadImage("/ui/money");
        }

        if (this.bag.borderImage == null) {
            this.bag.borderImage = GameUtil.loadImage("/ui/chosse_frame");
        }

        // The return state is saved only when entering from outside state 30, so reopening the
        // panel keeps the original return target.
        if (this.state != 30) {
            this.cameraX = this.state;
        }

        this.state = 30;
    }

    /**
     * True for codes of 100 and above, which openPurchase produces only from a negative option.
     */
    private boolean isPurchased() {
        if (this.dialogTimer >= 100) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * States 22 and 25 draw the camera view, world, scene and overlay, but only once graphics is
     * set. State 24 refreshes and draws the bag panel. Every other state draws nothing here.
     */
    protected final void paintScreen() {
        if (this.state != 25 && this.state != 22) {
            if (this.state == 24) {
                this.bag.refreshPanel();
                this.bag.renderState(this.graphics);
            }
        } else if (this.graphics != null) {
            this.viewport.render(this.graphics);
            this.drawWorld2(this.graphics);
            this.drawScene(this.graphics);
            this.drawStateOverlay(this.graphics);
        }
    }
}
