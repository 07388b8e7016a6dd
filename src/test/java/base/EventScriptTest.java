/*
 * Drives the game's event-script object through reflection to check how conditions combine and how
 * queued entries run their commands. Each test builds a MapData entry by hand with entry(),
 * packing condition and command arguments as big-endian shorts. It then either asks
 * checkConditions for a verdict or appends the entry to the script's events list so the running
 * game thread executes it. All tests share one game started once in newGame, so each test first
 * sets gold, the value its assertions are measured against.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event-script rules jobs 5, 12 and 13 rest on, through the game's LevelData (eventScript) with its
 * listener, the EventController: a condition list is ANDed, each condition inverted by its negation flag;
 * an active entry runs one command per frame, and a waiting command holds back the next until its poll answers.
 */
public class EventScriptTest {

    /**
     * Shared by every test and set once before any of them runs, so each test resets gold itself
     * instead of trusting what an earlier test left.
     */
    static Canvas game;
    /**
     * The canvas's eventScript object; checkConditions, events, state and lookupState are all
     * reached through it.
     */
    static Object levels;

    /**
     * NewGameTest.play returns only after world play has begun, so the script has already run its
     * load-time entries, which the progress conditions below depend on.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        game = NewGameTest.play();
        levels = Phone.get(game, "eventScript");
    }

    /**
     * An entry (MapData) with one condition list, items {negate, type, shorts...}, and one command list,
     * items {type, shorts...}. Its id is that of entry 2, which ran at load, so its progress has a place.
     */
    static Object entry(int mode, int[][] conds, int[][] cmds) throws Exception {
        // MapData is loaded by the emulator's MIDlet class loader, so its constructor is found
        // through Phone.gameClass, and setAccessible lets it be called whatever its access.
        Constructor<?> make = Phone.gameClass(game, "base.MapData").getDeclaredConstructor();
        make.setAccessible(true);
        Object e = make.newInstance();
        // Field.set only unwraps and widens, so values are boxed as Short and Byte to fit the
        // short and byte fields.
        Phone.set(e, "id", Short.valueOf((short) 2));
        Phone.set(e, "mode", Byte.valueOf((byte) mode));
        byte[] negate = new byte[conds.length], types = new byte[conds.length], commands = new byte[cmds.length];
        byte[][] params = new byte[conds.length][], args = new byte[cmds.length][];
        for (int i = 0; i < conds.length; i++) {
            // Item 0 is the negation flag, item 1 the type and the rest its shorts: {0, 12, 0,
            // 100} gives negate 0, type 12 and param bytes 00 00 00 64.
            negate[i] = (byte) conds[i][0];
            types[i] = (byte) conds[i][1];
            params[i] = shorts(conds[i], 2);
        }
        for (int i = 0; i < cmds.length; i++) {
            commands[i] = (byte) cmds[i][0];
            // Commands skip only the type, so {24, 0, 300} gives type 24 and bytes 00 00 01 2C.
            args[i] = shorts(cmds[i], 1);
        }
        // Each field gets a one-element outer array, since the entry holds exactly one condition
        // list and one command list, both at index 0.
        Phone.set(e, "negate", new byte[][] { negate });
        Phone.set(e, "conditionTypes", new byte[][] { types });
        Phone.set(e, "conditionArgs", new byte[][][] { params });
        Phone.set(e, "commandTypes", new byte[][] { commands });
        Phone.set(e, "commandArgs", new byte[][][] { args });
        Phone.set(e, "commandProgress", new byte[][] { new byte[cmds.length] });
        return e;
    }

    /**
     * DataOutputStream writes each value as two big-endian bytes, keeping only the low 16 bits;
     * from skips the leading items that are not shorts.
     */
    static byte[] shorts(int[] values, int from) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = from; i < values.length; i++) {
            out.writeShort(values[i]);
        }
        return bytes.toByteArray();
    }

    static boolean passes(int[]... conds) throws Exception {
        // Phone.call matches checkConditions by name and argument count only, and the list index 0
        // is autoboxed.
        return ((Boolean) Phone.call(levels, "checkConditions", entry(2, conds, new int[0][]), 0)).booleanValue();
    }

    static void run(Object entry) throws Exception {
        // Appending hands the entry to the game thread, which runs it on later frames, so the
        // tests poll fields afterwards.
        Phone.call(Phone.get(levels, "events"), "add", entry);
    }

    @Test
    public void conditionsAreAndedAndEachNegationFlagInvertsItsCondition() throws Exception {
        // Gold of exactly 100 puts threshold 100 on the passing side of the comparison and 101 on
        // the failing side.
        Phone.set(game, "gold", Integer.valueOf(100));
        assertTrue("an empty list passes", passes());
        assertTrue("12: gold >= 100", passes(new int[] { 0, 12, 0, 100 }));
        assertFalse(passes(new int[] { 0, 12, 0, 101 }));
        assertTrue("negated", passes(new int[] { 1, 12, 0, 101 }));
        // The same condition, plain and negated, can never both hold, so the pair always fails.
        assertFalse("ANDed", passes(new int[] { 0, 12, 0, 100 }, new int[] { 1, 12, 0, 100 }));
        // 0: progress of an entry of this script; entry 1 ran its third list (a new game) at load
        assertTrue("any list finished", passes(new int[] { 0, 0, 1, 0 }));
        // With entry 1 at its third list, asking for 3 matches and asking for 1 does not; the
        // negated form of the latter passes.
        assertTrue(passes(new int[] { 0, 0, 1, 3 }));
        assertFalse(passes(new int[] { 0, 0, 1, 1 }));
        assertTrue(passes(new int[] { 1, 0, 1, 1 }));
    }

    @Test
    public void aRepeatableEntryRunsAgainWhileItsNegatedConditionHolds() throws Exception {
        Phone.set(game, "gold", Integer.valueOf(100));
        // While gold is below 1000 the negated condition holds, and each run adds 300: 100, 400,
        // 700, 1000, after which the condition fails.
        Object entry = entry(2, new int[][] { { 1, 12, 0, 1000 } }, new int[][] { { 24, 0, 300 } });
        run(entry);
        assertTrue(Phone.waitFor(() -> NewGameTest.at(game, "gold") == 1000, 2000));
        // Gives the game thread time to run the entry again; gold staying at 1000 shows that it
        // did not.
        Thread.sleep(500);
        assertEquals("stops once gold >= 1000", 1000, NewGameTest.at(game, "gold"));
        assertEquals("back to idle", (byte) 0, Phone.get(entry, "status"));
    }

    @Test
    public void aWaitingCommandHoldsBackTheNextUntilItsPollAnswers() throws Exception {
        Phone.set(game, "gold", Integer.valueOf(2000));
        // Mode 3 with no conditions runs at once: +7, the waiting command 19, then +5, so gold
        // goes 2000, 2007, 2012 in order.
        Object entry = entry(3, new int[0][], new int[][] { { 24, 0, 7 }, { 19, 1, 1, 0 }, { 24, 0, 5 } });
        run(entry);
        assertTrue(Phone.waitFor(() -> NewGameTest.at(game, "gold") == 2007 && Phone.state(game) == 20, 2000));
        Thread.sleep(500);
        assertEquals("19: the message box waits for a key", "欢迎来到新手村外。", TalkTest.text(game));
        assertEquals("the next command waits", 2007, NewGameTest.at(game, "gold"));
        // FIRE answers the box's poll, which releases the third command.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> NewGameTest.at(game, "gold") == 2012, 2000));
        assertEquals(0, Phone.state(game));
        Object events = Phone.get(levels, "events");
        int count = ((Integer) Phone.call(events, "count")).intValue();
        for (int i = 0; i < count; i++) {
            // Compared by reference, so only this exact object counts and not another entry with
            // the same id.
            assertFalse("a mode-3 entry is dropped once done", Phone.call(events, "getItem", i) == entry);
        }
    }

    @Test
    public void anIdAnotherScriptDidNotStoreReadsAsNoProgress() throws Exception {
        // Kept so the test can check afterwards that lookupState put the script's own progress
        // object back.
        Object own = Phone.get(levels, "state");
        Constructor<?> make = Phone.gameClass(game, "base.SpriteData").getDeclaredConstructor();
        make.setAccessible(true);
        Object town = make.newInstance();
        // A saved record for another script named 0131; entryIds and progress are parallel arrays,
        // so entry 1 is stored at progress 2.
        Phone.set(town, "name", "0131");
        Phone.set(town, "entryIds", new short[] { 1 });
        Phone.set(town, "progress", new byte[] { 2 });
        Object stored = Phone.gameClass(game, "base.ObjectList").getConstructor().newInstance();
        Phone.call(stored, "add", town);
        assertEquals(Byte.valueOf((byte) 2), Phone.call(levels, "lookupState", stored, "0131", 1));
        // Id 14 is absent from entryIds {1}, so the lookup answers 0.
        assertEquals("the repeatable entry 14 is not stored", Byte.valueOf((byte) 0), Phone.call(levels, "lookupState", stored, "0131", 14));
        assertSame("this script's progress is back in place", own, Phone.get(levels, "state"));
    }
}
