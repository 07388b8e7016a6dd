/*
 * Holds the in-game state for one play session: the hero, enemy lists, the two inventory lists,
 * drop records, aura animations and the counters ticked every frame. Item ids below 2000 are props
 * kept in buffList and the rest are equipment kept in bagItems, and consumeItem and removeBagItem
 * edit those lists and then recompute stats. Enemy stats, enemy paths and item names are read from
 * numbered resource text files chosen from the id. The last enemy table loaded and every name
 * found are cached, so repeated lookups in the same file skip the load. Each frame updateTimers
 * counts the delays down, and every MSG_DURATION frames updateCombat rotates the hero aura,
 * regenerates two stats and spreads enemy auras.
 */
package base;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// In-game canvas: item inventory, enemy drops, auras and per-frame timers.
public final class GameCanvas extends Canvas implements Runnable {

    private boolean ready;
    protected static boolean initialized = false;
    /**
     * Shared by every instance; most methods here read or change it without a null check, so it
     * must be set before they run.
     */
    protected static Hero hero;
    protected Bag bag;
    private ParticleEffect effectRenderer;
    // Frame counter driving the timed updates.
    protected static long frameCount;

    protected ObjectList monsters = new ObjectList();
    protected ObjectList enemies = new ObjectList();
    protected ObjectList effects = new ObjectList();
    protected ObjectList drops = new ObjectList();

    protected TileMap2 background;
    protected TileMap2 cursorSprite;
    private AnimPlayer cursor;
    protected TileMap2 bgImage;
    protected Image backgroundImage;
    private Image shadowImage;
    private Image bgImage2;
    private Image background2;
    protected Image bannerImage;

    protected int state;
    protected int cameraX;
    protected DialogBox arena;
    protected BattleMode config;
    protected LevelData effectGroup;
    protected EventController dialog;

    /**
     * Each entry is an int[] whose index 2 updateTimers counts down to zero, one step per call.
     */
    protected ObjectList animQueue = new ObjectList(5);
    // Enemy path table and the index of the file it was loaded from.
    protected int bestScore = Integer.MIN_VALUE;
    /**
     * Flattened rows of 7 strings, with column 1 holding the enemy id as text. bestScore keeps
     * -fileNo-1 for the loaded file, so its initial Integer.MIN_VALUE never matches and the first
     * lookup always loads.
     */
    protected String[] levelNames;
    // Enemy stat table and the index of the file it was loaded from.
    protected int bestDistance = Integer.MIN_VALUE;
    /**
     * Flattened rows of 29 shorts, with column 0 holding the enemy id. bestDistance keeps the
     * loaded file number and starts at Integer.MIN_VALUE, so the first lookup always loads.
     */
    protected short[] enemyData;

    // Cached item names and equipment first names.
    private String[] labels = new String[190];

    protected static int pageIndex2;
    protected static int pageCount;
    protected static int pageWidth;
    protected static int pageHeight;
    protected static int screenWidth;
    protected static int cameraY2;
    protected static int cameraZ;
    protected static int cursorX;
    protected static int cameraX2;
    protected static int keyRight;
    protected static int clipHeight;
    protected static int dragX;
    protected static int cameraY3;
    protected static int counter;
    protected static int hitHeight;

    protected int frameStep = 1;
    // Items dropped by the defeated enemies.
    private ObjectList buffSlots = new ObjectList();

    /**
     * Counted down to zero by updateTimers and never below it.
     */
    protected int cooldownTicks;
    /**
     * Index 2 and index 4 regenerate in updateCombat toward the caps held in maxStats[3] and
     * maxStats[5].
     */
    protected short[] stats;
    protected short[] maxStats = new short[23];
    protected int gold;
    protected int defendCount;
    protected boolean autoAttack;
    protected byte difficulty;
    protected int bonus;
    /**
     * Compared by reference in consumeItem: when this exact array runs out, the field is set to
     * null and an alert is raised.
     */
    protected short[] enemyTypes;
    protected short[] armor;
    protected byte[] flags = new byte[15];
    /**
     * Counts down while hero.state is 0 and is refilled to STAMINA_MAX in any other state. At
     * zero, every tick dispatches command 0 to the hero while it has markers.
     */
    protected int hasPartner;

    private AnimPlayer clickPoint;
    /**
     * Holds the equipSlots[0] value whose skill assets are loaded. It starts at -1, so the first
     * updateSkillAssets call reloads unless that slot is also -1.
     */
    private int hudTimer = -1;
    private static byte skillCategory;
    protected static int currentSkill;
    /**
     * Prop drop records are maxDifficulty + 1 shorts long, which is 10, with slot 0 holding the
     * enemy id.
     */
    private static byte maxDifficulty = 9;

    /**
     * Holds distinct message strings; addMessage drops any text equal to one already queued.
     */
    private ObjectList messageQueue = new ObjectList();
    private int messageDelay;
    private ObjectList alertQueue = new ObjectList();
    private int alertDelay;

    protected int energy = 10;
    protected ObjectList bagItems = new ObjectList();
    /**
     * Column of an inventory entry that holds its remaining count, which consumeItem deducts from.
     */
    protected static final int DURABILITY_INDEX;
    protected ObjectList buffList = new ObjectList();

    /**
     * A nonzero value marks that aura slot as active. updateCombat and selectFirstAura only read
     * it here.
     */
    protected byte[] auraLevels = new byte[6];
    /**
     * Parallel to auraLevels; playAura creates each player on first use and reuses it afterwards.
     */
    private AnimPlayer[] auraEffects = new AnimPlayer[auraLevels.length];
    /**
     * -1 means no hero aura is shown; otherwise it indexes both auraLevels and auraEffects.
     */
    protected int activeAura = -1;
    // Aura animations, loaded lazily per id.
    private TileMap2 bingdongAura;
    /**
     * Like the other TileMap2 fields in this group, holds one aura file, opened on first use by
     * loadAuraAnim and kept for later calls.
     */
    private TileMap2 fangyuAura;
    private TileMap2 exitButton;
    private TileMap2 helpButton;
    private TileMap2 chatMenu;
    private TileMap2 backButton;

    /**
     * Indexed by lock type 0 to 3; setActionLock clears an entry.
     */
    private byte[] actionLocks = new byte[4];
    protected int actionCooldown;
    /**
     * Counted down by updateTimers. The tick that reaches zero clears lock 3, which dispatches
     * command 0 to the hero.
     */
    private int cameraY;
    private boolean attacking;
    /**
     * updateTimers resets it to -1 on every tick in which hero.state is not 3.
     */
    private int dialogCode = -1;
    private int delayTicks;
    protected static final int MSG_DURATION;
    protected static final int BANNER_TIME;
    protected static final int STAMINA_MAX;

    private boolean hasQuest;
    protected int saveSlot = 1;
    /**
     * Frame count stored per save slot and indexed by saveSlot - 1, so saveSlot must be 1 or 2.
     */
    private long[] saveTimes = new long[2];
    protected byte difficulty2;
    protected byte lockB;

    /**
     * Removes amount units (its sign is ignored) from entries with this id, in list order. An
     * entry with more units absorbs the rest and stops the loop. An entry with exactly the rest is
     * zeroed and removed. An entry with fewer is removed and its count subtracted. Example:
     * entries of 3 and 5 and amount 6: the first is removed and remaining becomes 3, then the
     * second drops to 2.
     */
    protected final void consumeItem(short itemId, int amount) {
        int remaining = Math.abs(amount);
        ObjectList list = selectItemList(itemId);
        boolean emptied = false;
        for (int i = 0; i < list.count(); i++) {
            short[] entry;
            if ((entry = (short[]) list.getItem(i))[0] == itemId) {
                if (entry[DURABILITY_INDEX] > remaining) {
                    entry[DURABILITY_INDEX] -= remaining;
                    break;
                }
                if (entry[DURABILITY_INDEX] == remaining) {
                    entry[DURABILITY_INDEX] -= remaining;
                    // Identity comparison, so the reference is cleared only when the used-up entry
                    // is the very array held in that field.
                    if (entry == enemyTypes) {
                        enemyTypes = null;
                        emptied = true;
                    }
                    if (entry == armor) {
                        armor = null;
                        emptied = true;
                    }
                    // Only for id 1017, and only while lockB is 0, does using up the entry clear
                    // the hero's pause and the shared Hero.frozen flag.
                    if (entry[0] == 1017 && lockB == 0) {
                        hero.paused = false;
                        Hero.frozen = hero.paused;
                    }
                    list.removeAt(i);
                    // Stats are recomputed only when an entry is removed in this branch, not in
                    // the partial-consumption branch below.
                    recomputeStats();
                    break;
                }
                remaining -= entry[DURABILITY_INDEX];
                list.removeAt(i);
                // Removal shifts the next element into slot i, so i steps back to avoid skipping
                // it.
                i--;
            }
        }
        // Passes the negated value left in remaining, which is the amount taken from the last
        // entry touched, or the whole amount when no entry matched.
        dialog.panel.adjustBagItem(1, itemId, -remaining);
        // The alert is raised only when an equipped entry ran out and the canvas is in state 0.
        if (emptied && state == 0) {
            addAlert("\u6d88\u8017\u54c1\u5df2\u7528\u5c3d\uff01");
        }
    }

    /**
     * Removes the first bag entry that equals values at every one of the listed columns, then
     * recomputes stats. Entries that differ in any other column still match.
     */
    protected final void removeBagItem(short[] values) {
        int[] keys = {25, 0, 22, 23, 24, 20, 9, 10, 11, 12, 13, 14};
        for (int i = 0; i < bagItems.count(); i++) {
            short[] entry = (short[]) bagItems.getItem(i);
            int k;
            // The empty loop moves k forward while the columns agree, so k reaching keys.length
            // means every key column matched.
            for (k = 0; k < keys.length && entry[keys[k]] == values[keys[k]]; k++) {
            }
            if (k == keys.length) {
                bagItems.removeAt(i);
                recomputeStats();
                return;
            }
        }
    }

    /**
     * Ids below 2000, negative ones included, go to buffList and all others to bagItems.
     */
    protected final ObjectList selectItemList(short itemId) {
        if (isPropId(itemId)) {
            return buffList;
        }
        return bagItems;
    }

    // Queues a message unless it is already queued.
    private void addMessage(String text, boolean urgent) {
        // Duplicates are detected with equals, so the same text cannot be queued twice.
        for (int i = 0; i < messageQueue.count(); i++) {
            if (text.equals(messageQueue.getItem(i))) {
                return;
            }
        }
        // With a message already pending, each new one shortens the remaining delay by
        // MSG_DURATION, clamped at 0. With nothing pending, the delay restarts at BANNER_TIME.
        if (messageDelay != 0) {
            messageDelay -= MSG_DURATION;
            messageDelay = messageDelay < 0 ? 0 : messageDelay;
        } else {
            messageDelay = BANNER_TIME;
        }
        messageQueue.add(text);
    }

    /**
     * Keeps one alert slot: an empty queue gets the text inserted at the front, otherwise item 0
     * is overwritten. Each new distinct alert restarts alertDelay at MSG_DURATION.
     */
    private void addAlert(String text) {
        for (int i = 0; i < alertQueue.count(); i++) {
            if (text.equals(alertQueue.getItem(i))) {
                return;
            }
        }
        if (alertQueue.count() == 0) {
            alertQueue.insertAtFront(0, text);
        } else {
            alertQueue.setItem(0, text);
        }
        alertDelay = MSG_DURATION;
    }

    /**
     * Returns a new copy of the 7-string row whose column 1 equals id, or null after printing a
     * message. Each file covers 20 ids. Example: id 1045 gives 45 / 20 = 2, so file 03 is loaded.
     */
    protected final String[] loadEnemyPath(int id) {
        String[] result = new String[7];
        int fileNo = id % 1000 / 20;
        // The table is reloaded only when the requested file differs from the one cached.
        if (bestScore != -fileNo - 1) {
            levelNames = GameUtils.loadStringTable("/data/path_enemy/path_enemy_0" + (fileNo + 1) + ".txt");
            bestScore = -fileNo - 1;
        }
        int rows = levelNames.length / 7;
        for (int row = 0; row < rows; row++) {
            if (levelNames[1 + row * 7].equals(String.valueOf(id))) {
                System.arraycopy(levelNames, row * 7, result, 0, result.length);
                return result;
            }
        }
        System.out.println("\u672a\u627e\u5230\u6307\u5b9a\u602a\u7269\u8def\u5f84:  " + id);
        return null;
    }

    /**
     * Copies the 29-short row whose first value equals id into out, which must have at least 29
     * slots, and returns out, or null if no row matches. Each file covers 5 ids. Example: id 12
     * gives 12 / 5 = 2, so file 03 is loaded.
     */
    private short[] loadEnemyStats(int id, short[] out) {
        int fileNo = id % 1000 / 5;
        if (bestDistance != fileNo) {
            enemyData = GameUtils.loadShortTable("/data/enemy_data/enemy_data_0" + (fileNo + 1) + ".txt");
            bestDistance = fileNo;
        }
        int count = enemyData.length / 29;
        for (int row = 0; row < count; row++) {
            if (enemyData[row * 29] == id) {
                System.arraycopy(enemyData, row * 29, out, 0, 29);
                return out;
            }
        }
        System.out.println("\u672a\u627e\u5230\u6307\u5b9a\u602a\u5c5e\u6027");
        return null;
    }

    /**
     * Loads the whole prop or equipment matrix on every call, with no caching, and returns one of
     * its rows rather than a copy made here. Example: id 2013 gives 13 / 5 = 2, so file 03 is read
     * and row 13 % 5 = 3 is returned.
     */
    private short[] loadItemData(short itemId) {
        int fileNo = itemId % 1000 / 5;
        short[][] table;
        if (isPropId(itemId)) {
            table = GameUtils.loadShortMatrix("/data/prop_data/prop_data_0" + (fileNo + 1) + ".txt");
        } else {
            table = GameUtils.loadShortMatrix("/data/equip_data/equip_data_0" + (fileNo + 1) + ".txt");
        }
        return table[itemId % 1000 % 5];
    }

    /**
     * Names are cached in labels: props use slot id % 1000 and equipment uses id % 1000 + 52, so
     * prop 7 goes to slot 7 and equipment 2003 to slot 55. Files hold name and id pairs. An id
     * that is not found returns null and is not cached.
     */
    protected final String loadItemName(short itemId) {
        int slot;
        if (isPropId(itemId)) {
            slot = itemId % 1000;
        } else {
            slot = itemId % 1000 + 52;
        }
        if (labels[slot] != null) {
            return labels[slot];
        }
        int fileNo = itemId % 1000 / 5;
        String[] lines;
        if (isPropId(itemId)) {
            lines = GameUtils.loadStringTable("/data/prop_name/prop_name_0" + (fileNo + 1) + ".txt");
        } else {
            lines = GameUtils.loadStringTable("/data/equip_name/equip_name_0" + (fileNo + 1) + ".txt");
        }
        for (int j = 0; j < lines.length >> 1; j++) {
            if (Integer.parseInt(lines[(j << 1) + 1]) == itemId) {
                labels[slot] = lines[j << 1];
                return labels[slot];
            }
        }
        return null;
    }

    /**
     * Shares the labels cache at slot itemId + 109, with no % 1000 reduction, so ids must be below
     * 81 to fit the 190 slots. Here the pairs are id first, then name. Id -1 returns an empty
     * string without a lookup.
     */
    private String loadItemFirstName(short itemId) {
        if (itemId == -1) {
            return "";
        }
        int slot = itemId + 109;
        if (labels[slot] != null) {
            return labels[slot];
        }
        int fileNo = itemId % 1000 / 5;
        String[] lines = GameUtils.loadStringTable("/data/equip_first_name/equip_first_name_0" + (fileNo + 1) + ".txt");
        for (int j = 0; j < lines.length >> 1; j++) {
            if (itemId == Short.parseShort(lines[j << 1])) {
                labels[slot] = lines[(j << 1) + 1];
                return labels[slot];
            }
        }
        return null;
    }

    /**
     * Clears three rectangles, then refills them from the hero's markers. Column 1 picks the
     * rectangle, columns 2 and 3 are offsets added to the hero position, and columns 4 and 5 are
     * copied as they are. A later marker of the same kind overwrites an earlier one.
     */
    private static void resetZones() {
        pageIndex2 = 0;
        pageCount = 0;
        pageWidth = 0;
        pageHeight = 0;
        cameraX2 = 0;
        keyRight = 0;
        clipHeight = 0;
        dragX = 0;
        // The kind-0 rectangle starts at -1 rather than 0.
        screenWidth = -1;
        cameraY2 = -1;
        cameraZ = -1;
        cursorX = -1;
        for (int i = 0; i < hero.markers.size(); i++) {
            switch (hero.markers.getValue(i, (byte) 1)) {
                case 0:
                    screenWidth = hero.posX + hero.markers.getValue(i, (byte) 2);
                    cameraY2 = hero.posY + hero.markers.getValue(i, (byte) 3);
                    cameraZ = hero.markers.getValue(i, (byte) 4);
                    cursorX = hero.markers.getValue(i, (byte) 5);
                    break;
                case 1:
                    cameraX2 = hero.posX + hero.markers.getValue(i, (byte) 2);
                    keyRight = hero.posY + hero.markers.getValue(i, (byte) 3);
                    clipHeight = hero.markers.getValue(i, (byte) 4);
                    dragX = hero.markers.getValue(i, (byte) 5);
                    break;
                case 2:
                    pageIndex2 = hero.posX + hero.markers.getValue(i, (byte) 2);
                    pageCount = hero.posY + hero.markers.getValue(i, (byte) 3);
                    pageWidth = hero.markers.getValue(i, (byte) 4);
                    pageHeight = hero.markers.getValue(i, (byte) 5);
                    break;
            }
        }
    }

    /**
     * Advances each countdown by one tick, stopping at zero. Reaching zero on cameraY and
     * hasPartner triggers extra actions.
     */
    protected final void updateTimers() {
        if (delayTicks != 0) {
            delayTicks--;
        }
        if (hero.timer != 0) {
            hero.timer--;
        }
        if (cameraY != 0) {
            cameraY--;
            if (cameraY == 0) {
                // Clearing lock 3 through setActionLock is what sends command 0 to the hero.
                setActionLock((Enemy) null, (byte) 3);
            }
        }
        if (bonus != 0) {
            bonus--;
        }
        if (hero.state == 0) {
            if (hasPartner != 0) {
                hasPartner--;
            } else if (hero.markers.getCount() != 0) {
                dispatchCommand(0, hero);
            }
        } else if (hasPartner != STAMINA_MAX) {
            hasPartner = STAMINA_MAX;
        }
        if (hero.state != 3) {
            dialogCode = -1;
        }
        if (cooldownTicks != 0) {
            cooldownTicks--;
        }
        for (int i = 0; i < animQueue.count(); i++) {
            int[] timer;
            if ((timer = (int[]) animQueue.getItem(i))[2] != 0) {
                timer[2]--;
            }
        }
    }

    // Rolls the enemy's drop table once per drop count.
    private void tryEnemySkills(Enemy enemy) {
        // stats[14] gives the number of rolls. Each roll scans five pairs: stats[18 + 2i] is an
        // item id and stats[19 + 2i] a threshold, and the first threshold at or above the roll
        // wins, so thresholds act cumulatively. Example: thresholds 30, 60, 100 and roll 45 pick
        // the second pair. A roll above every threshold yields nothing.
        for (short remaining = enemy.stats[14]; remaining > 0; remaining--) {
            int roll;
            // When difficulty2 is nonzero the roll tops out at 95 instead of 100, so it meets a
            // threshold at least as often.
            if (difficulty2 != 0) {
                roll = GameUtils.randomRange(1, 95);
            } else {
                roll = GameUtils.randomRange(1, 100);
            }
            // Enemy 7077 always yields item 2056 once and skips all remaining rolls.
            if (enemy.stats[0] == 7077) {
                castEnemySkill((short) 2056, enemy);
                return;
            }
            for (int i = 0; i < 5; i++) {
                if (roll <= enemy.stats[19 + (i << 1)]) {
                    castEnemySkill(enemy.stats[18 + (i << 1)], enemy);
                    break;
                }
            }
        }
    }

    /**
     * Ids of 0 or below mean no drop. The record puts the enemy id at index 0 and copies the data
     * row after it, so the row must fit in record.length - 1 shorts: 9 for props and 26 for
     * equipment.
     */
    private void castEnemySkill(short skillId, Enemy enemy) {
        if (skillId > 0) {
            short[] base = loadItemData(skillId);
            short[] record;
            if (isPropId(skillId)) {
                record = new short[maxDifficulty + 1];
            } else {
                record = new short[27];
                // Equipment rarity uses tier 2 for special monsters, tier 1 for multi-life enemies
                // only when difficulty2 is 1, and tier 0 otherwise.
                if (isSpecialMonsterId(enemy.type)) {
                    base[20] = rollRarity(2);
                } else if (hasMultipleLives(enemy) && difficulty2 == 1) {
                    base[20] = rollRarity(1);
                } else {
                    base[20] = rollRarity(0);
                }
                base[22] = enemy.stats[1];
                setBlockedStats(base);
            }
            record[0] = (short) enemy.id;
            System.arraycopy(base, 0, record, 1, base.length);
            buffSlots.add(record);
        }
    }

    /**
     * Rebuilds the drop list from scratch, so earlier drop records are lost on every call.
     */
    protected final void clearSkillQueue() {
        buffSlots.clear();
        for (int i = 0; i < enemies.count(); i++) {
            tryEnemySkills((Enemy) enemies.getItem(i));
        }
    }

    /**
     * Because castEnemySkill calls this only for non-prop ids, it affects only ids 2000 to 2047,
     * forcing column 20 to 4 and column 21 to 0.
     */
    private boolean setBlockedStats(short[] values) {
        if (!isValidEquipId(values[0])) {
            values[20] = 4;
            values[21] = 0;
            return true;
        }
        return false;
    }

    protected static boolean isPropId(short itemId) {
        if (itemId < 2000) {
            return true;
        }
        return false;
    }

    private static boolean isValidEquipId(short itemId) {
        if (itemId < 2048) {
            return true;
        }
        return false;
    }

    /**
     * The order of creation matters: config needs arena before setArena, and effectGroup needs
     * dialog as its listener. Loading a save restores frameCount from the slot's stored time, and
     * a new game starts it at 0.
     */
    private void initGame(boolean fromSave) {
        config = new BattleMode();
        arena = new DialogBox(this);
        config.setArena(arena);
        effectGroup = new LevelData(2, "orz");
        dialog = new EventController(this);
        effectGroup.setListener(dialog);
        defendCount = 0;
        gold = 0;
        autoAttack = true;
        difficulty = 0;
        GameUtils.clearBytes(flags);
        flags[0] = 1;
        energy = 10;
        if (lockB == 0) {
            Hero.frozen = false;
        }
        cameraX = 0;
        this.hasQuest = fromSave;
        if (fromSave) {
            dialog.restoredFromSave = true;
            frameCount = saveTimes[saveSlot - 1];
        } else {
            frameCount = 0L;
        }
        setMode(0);
    }

    /**
     * Reloads only when equipSlots[0] has changed since the last load. The old click animation is
     * stopped and the old cursor data unloaded before their replacements are opened.
     */
    protected final void updateSkillAssets() {
        if (hudTimer != bag.equipSlots[0]) {
            hudTimer = bag.equipSlots[0];
            if (clickPoint != null) {
                clickPoint.getSequences().stop();
            }
            if (cursorSprite != null) {
                cursorSprite.unload();
            }
            currentSkill = hudTimer;
            loadEnemyColors(0);
            clickPoint = GameUtils.openReader("/skill/lb-ect03");
            // Slot value 0 maps to category 0, values 1 and 2 to 1, and 3 and 4 to 2. Any other
            // value leaves skillCategory as it was.
            switch (hudTimer) {
                case 0:
                    skillCategory = (byte) bag.equipSlots[0];
                    break;
                case 1:
                case 2:
                    skillCategory = 1;
                    break;
                case 3:
                case 4:
                    skillCategory = 2;
                    break;
            }
            // currentSkill is set to the raw slot value before the first loadEnemyColors call and
            // to the category before the second.
            currentSkill = skillCategory;
            loadEnemyColors(2);
            cursorSprite = GameUtils.openDataFile("/skill/xiaoguo_002");
        }
    }

    private void updateCombat() {
        // Runs only on frames where frameCount is a multiple of MSG_DURATION.
        if (activeAura != -1 && frameCount % MSG_DURATION == 0L) {
            // Rotate to the next active aura.
            int total = auraLevels.length + 1;
            // Scans the slots after activeAura and wraps around, checking activeAura itself last.
            // Example: with slots 2 and 4 active and activeAura 2, slot 3 is skipped and slot 4 is
            // chosen. If no slot is active, the last step sets activeAura to -1.
            for (int i = 1; i < total; i++) {
                int slot = (i + activeAura) % auraLevels.length;
                if (auraLevels[slot] != 0) {
                    loadAuraAnim(slot, (Enemy) null);
                    activeAura = slot;
                    break;
                }
                if (i == total - 1) {
                    activeAura = -1;
                }
            }
            // Regenerates 1/128 of the cap per tick, clamped to the cap. Example: a cap of 640
            // adds 5.
            if (isFlagSet(3) && stats[2] < maxStats[3]) {
                stats[2] += maxStats[3] >> 7;
                if (stats[2] > maxStats[3]) {
                    stats[2] = maxStats[3];
                }
            }
            // This one regenerates faster, at 1/64 of the cap per tick, also clamped.
            if (isFlagSet(4) && stats[4] < maxStats[5]) {
                stats[4] += maxStats[5] >> 6;
                if (stats[4] > maxStats[5]) {
                    stats[4] = maxStats[5];
                }
            }
        }
        // Enemy processing uses the same frame gate but also runs when no hero aura is active.
        if (frameCount % MSG_DURATION != 0L) {
            return;
        }
        // Status flags are reset first, so after this pass they reflect only the auras that
        // overlap on this tick.
        refreshEnemies();
        for (int i = 0; i < enemies.count(); i++) {
            Enemy enemy = (Enemy) enemies.getItem(i);
            // Hero flag 0 affects every enemy whose position lies in the 200 by 200 box centred on
            // the hero.
            if (isFlagSet(0) && GameUtils.rectsOverlap(hero.posX - 100, hero.posY - 100, 200, 200, enemy.posX, enemy.posY,
                    1, 1)) {
                applyStatusEffect(enemy, (byte) 0);
            }
            // stats[17] is the enemy's aura kind. Kind 0 affects the player within 200 of the
            // enemy; kinds 1 to 5 mark the status flag for that kind on every enemy nearby, the
            // source included.
            switch (enemy.stats[17]) {
                case 0:
                    if (GameUtils.overlapsPlayer(enemy.posX - 100, enemy.posY - 100, 200, 200)) {
                        applyStatusEffect((Enemy) null, (byte) 0);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    enemy.statusFlags[enemy.stats[17]] = 1;
                    short kind = enemy.stats[17];
                    int startX = enemy.posX - 100;
                    int startY = enemy.posY - 100;
                    int fromX = startX;
                    short kind2 = kind;
                    GameCanvas canvas = this;
                    // Spread the aura to every enemy near this one.
                    for (int j = 0; j < canvas.enemies.count(); j++) {
                        Enemy other = (Enemy) canvas.enemies.getItem(j);
                        if (GameUtils.rectsOverlap(fromX, startY, 200, 200, other.posX, other.posY, 2, 2)) {
                            other.statusFlags[kind2] = 1;
                            other.statusFlags[6] = 1;
                            Enemy target = other;
                            short kindCopy = kind2;
                            switch (kind2) {
                                case 3:
                                    // Kind 3 heals by 1/64 of current hp, not of maxHp, capped at
                                    // maxHp. Example: hp 320 gains 5.
                                    if (target.hp < target.maxHp) {
                                        target.hp += target.hp >> 6;
                                        if (target.hp > target.maxHp) {
                                            target.hp = target.maxHp;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Releases the hero's lock 0 once actionCooldown is zero, and each enemy's once its delay is
     * zero, restoring the enemy's default animation. Every enemy's status flags are then reset
     * from Enemy.defaultStatus.
     */
    private void refreshEnemies() {
        if (actionLocks[0] != 0 && actionCooldown == 0) {
            setActionLock((Enemy) null, (byte) 0);
        }
        for (int i = 0; i < enemies.count(); i++) {
            Enemy enemy;
            if ((enemy = (Enemy) enemies.getItem(i)).locks[0] != 0 && enemy.delay == 0) {
                setActionLock(enemy, (byte) 0);
                enemy.animState = enemy.defaultAnimState;
            }
            System.arraycopy(Enemy.defaultStatus, 0, enemy.statusFlags, 0, Enemy.defaultStatus.length);
        }
    }

    /**
     * A null enemy means the hero's lock. Lock 0 also restores the rest position, lock 2 clears
     * attacking, and lock 3 dispatches command 0. For an enemy, lock 0 restores the default
     * animation and lock 2 clears awakened. Any other type only clears the lock.
     */
    protected final void setActionLock(Enemy enemy, byte type) {
        if (enemy == null) {
            actionLocks[type] = 0;
            switch (type) {
                case 0:
                    Hero.restX = Hero.lastX;
                    Hero.restY = Hero.lastY;
                    return;
                case 2:
                    attacking = false;
                    break;
                case 3:
                    dispatchCommand(0, hero);
                    return;
            }
            return;
        }
        enemy.locks[type] = 0;
        switch (type) {
            case 0:
                enemy.animState = enemy.defaultAnimState;
                return;
            case 2:
                enemy.awakened = false;
                break;
        }
    }

    /**
     * Called in two passes. Pass 0 draws the active aura, or the shadow when none is active. Pass
     * 1 draws only aura ids 0 and 1, which switch to the sequence matching the pass.
     */
    private void drawPlayerAura(Graphics graphics, int mode) {
        switch (mode) {
            case 0:
                if (activeAura != -1) {
                    if (activeAura == 0 || activeAura == 1) {
                        auraEffects[activeAura].trySetSequence(mode);
                    }
                    auraEffects[activeAura].draw(graphics, hero.posX, hero.posY - 3);
                    return;
                }
                GameUtils.drawImageAtCamera(graphics, shadowImage, hero.posX - 6, hero.posY - 3);
                return;
            case 1:
                if (activeAura != -1 && (activeAura == 0 || activeAura == 1)) {
                    auraEffects[activeAura].trySetSequence(mode);
                    auraEffects[activeAura].draw(graphics, hero.posX, hero.posY - 3);
                }
                break;
        }
    }

    /**
     * Enemies in mode 16 or 17 are never drawn. The draw offsets are refreshed from the animation
     * on every call. Any enemy with stats[17] other than -1 must already have its aura player set.
     */
    private void drawEnemyAura(Graphics graphics, Enemy enemy, int mode) {
        if (enemy.mode == 16 || enemy.mode == 17) {
            return;
        }
        enemy.offsetX = ActorController.getAnimParam(enemy, (byte) 2);
        enemy.offsetY = ActorController.getAnimParam(enemy, (byte) 3);
        switch (mode) {
            case 0:
                if (isOffScreen(enemy)) {
                    return;
                }
                if (enemy.stats[17] != -1) {
                    if (enemy.stats[17] == 0 || enemy.stats[17] == 1) {
                        enemy.aura.trySetSequence(mode);
                    }
                    enemy.aura.draw(graphics, enemy.posX + enemy.offsetX, enemy.posY + enemy.offsetY);
                    return;
                }
                // Without an aura of its own, an enemy carrying any status flag gets the marker
                // image in place of the plain shadow.
                for (int j = 0; j < enemy.statusFlags.length; j++) {
                    if (enemy.statusFlags[j] != 0) {
                        GameUtils.drawImageAtCamera(graphics, bgImage2, enemy.posX + enemy.offsetX - 10,
                                enemy.posY + enemy.offsetY - 5);
                        return;
                    }
                }
                GameUtils.drawImageAtCamera(graphics, shadowImage, enemy.posX + enemy.offsetX - 6,
                        enemy.posY + enemy.offsetY - 3);
                return;
            case 1:
                if (enemy.stats[17] != -1 && (enemy.stats[17] == 0 || enemy.stats[17] == 1)) {
                    enemy.aura.trySetSequence(mode);
                    enemy.aura.draw(graphics, enemy.posX + enemy.offsetX, enemy.posY + enemy.offsetY);
                    return;
                }
                break;
        }
    }

    /**
     * Maps aura ids 0 to 5 to their files, opening each file once and keeping it. Ids outside 0 to
     * 5 do nothing.
     */
    private void loadAuraAnim(int id, Enemy enemy) {
        switch (id) {
            case 0:
                if (bingdongAura == null) {
                    bingdongAura = GameUtils.openDataFile("/aura/gh_bingdong");
                }
                playAura(bingdongAura, enemy, id);
                return;
            case 1:
                if (chatMenu == null) {
                    chatMenu = GameUtils.openDataFile("/aura/gh_gongji");
                }
                playAura(chatMenu, enemy, id);
                return;
            case 2:
                if (fangyuAura == null) {
                    fangyuAura = GameUtils.openDataFile("/aura/gh_fangyu");
                }
                playAura(fangyuAura, enemy, id);
                return;
            case 3:
                if (exitButton == null) {
                    exitButton = GameUtils.openDataFile("/aura/gh_huifu");
                }
                playAura(exitButton, enemy, id);
                return;
            case 4:
                if (backButton == null) {
                    backButton = GameUtils.openDataFile("/aura/gh_hueilan");
                }
                playAura(backButton, enemy, id);
                return;
            case 5:
                if (helpButton == null) {
                    helpButton = GameUtils.openDataFile("/aura/gh_speed");
                }
                playAura(helpButton, enemy, id);
                return;
        }
    }

    // A null enemy means the hero's own aura slot.
    private void playAura(TileMap2 aura, Enemy enemy, int slot) {
        // The hero's players are created once per slot and only rewound afterwards, while an enemy
        // gets a new wrapper on every call.
        if (enemy == null) {
            if (auraEffects[slot] == null) {
                auraEffects[slot] = GameUtils.wrapReader(aura);
            }
            auraEffects[slot].resetFrame();
            return;
        }
        enemy.aura = GameUtils.wrapReader(aura);
        enemy.aura.resetFrame();
    }

    /**
     * Picks the lowest active slot. If none is active, activeAura is left unchanged instead of
     * being set to -1.
     */
    protected final void selectFirstAura() {
        for (byte i = 0; i < auraLevels.length; i++) {
            if (auraLevels[i] != 0) {
                loadAuraAnim((int) i, (Enemy) null);
                activeAura = i;
                return;
            }
        }
    }

}
