/*
 * Drives the running game through reflection to show that saved values come back on load. The
 * first test takes the hunter's quest and then changes gold, experience, energy, stats, skill
 * levels, flags and the static save slot. It saves everything into slot 1, restarts through
 * initGame(true), waits through the load states and checks each value plus the script progress.
 * The second test writes the slot list and settings with saveState and overwrites them in memory.
 * It then checks that loadState restores them, while the paid locks and the keyCodes bytes stay
 * unchanged.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The save round trip through the record store: the game record (saveGame's writeSaveData, read by
 * the load step's loadGameState, with the quest log, the event name and the script progress), and
 * the slot list and settings record (saveState / loadState).
 */
public class SaveRoundTripTest {

    /**
     * Asks the event script whether the entry matches state 0; the tests read that as the entry
     * being done.
     */
    static boolean finished(Object game, int entry) throws Exception {
        return ((Boolean) Phone.call(Phone.get(game, "eventScript"), "matchesState", entry, 0)).booleanValue();
    }

    @Test
    public void theGameRecordLoadsBackAsItWasSaved() throws Exception {
        Canvas game = NewGameTest.play();
        TalkTest.talkTo(game, 3, 180, 72); // the hunter's quest: a once-only script entry (10)
        // Up to four FIRE presses, 400 ms apart, step through the hunter's talk; the loop stops as
        // soon as play (state 0) returns.
        for (int i = 0; i < 4 && Phone.state(game) != 0; i++) {
            Thread.sleep(400);
            Phone.press(Phone.FIRE);
        }
        // Waits for both play and the finished entry, so the save below records the entry as done.
        assertTrue(Phone.waitFor(() -> Phone.state(game) == 0 && finished(game, 10), 3000));
        Object dialog = Phone.get(game, "eventController");
        // Quest 1 at state 2 is the taken quest, the value the loaded quest log must reproduce.
        assertEquals(2, ((Integer) Phone.call(Phone.get(dialog, "questLog"), "getState", 1)).intValue());

        // Each value is set by hand, so each assertion after the load shows that field was read
        // back from the record.
        Phone.set(game, "gold", Integer.valueOf(4321));
        Phone.set(game, "experience", Integer.valueOf(77));
        Phone.set(game, "energy", Integer.valueOf(30));
        Phone.set(game, "autoAttack", Boolean.FALSE);
        ((short[]) Phone.get(game, "stats"))[21] = 9;
        ((byte[]) Phone.get(game, "skillLevels"))[3] = 2;
        ((byte[]) Phone.get(game, "flags"))[4] = 1;
        // saveSlot is static on EventController, so it is set and later read through the class
        // object.
        Class<?> events = Phone.gameClass(game, "base.EventController");
        Phone.set(events, "saveSlot", Byte.valueOf((byte) 2));
        // as the save point does (SaveTest), into slot 1
        Phone.call(game, "setSlotInfo", 0, Phone.get(game, "caption"), Long.valueOf(0));
        // Saves in the save point's order: script progress into slot 1, then the game record, then
        // the slot list and settings.
        Phone.call(Phone.get(game, "eventScript"), "saveToSlot", 1);
        Phone.call(game, "saveGame", 1);
        Phone.call(game, "saveState");

        Phone.set(game, "state", Integer.valueOf(31)); // idle while the test thread starts the load
        // initGame(true) takes the load path; the game passes state 27 (waited up to 2 s) and
        // reaches play within 15 s.
        Phone.call(game, "initGame", true);
        assertTrue(Phone.waitForState(game, 27, -1, 2000));
        assertTrue(Phone.waitForState(game, 0, -1, 15000));
        // The controller is fetched again, so the checks read whatever object the game holds after
        // the load.
        Object loaded = Phone.get(game, "eventController");
        assertEquals("0101.orz", Phone.get(loaded, "eventName"));
        assertEquals(4321, NewGameTest.at(game, "gold"));
        assertEquals(77, NewGameTest.at(game, "experience"));
        assertEquals(30, NewGameTest.at(game, "energy"));
        assertFalse((Boolean) Phone.get(game, "autoAttack"));
        assertEquals(9, ((short[]) Phone.get(game, "stats"))[21]);
        assertEquals(2, ((byte[]) Phone.get(game, "skillLevels"))[3]);
        assertEquals(1, ((byte[]) Phone.get(game, "flags"))[4]);
        assertEquals(2, ((Byte) Phone.get(events, "saveSlot")).intValue());
        assertEquals("the quest log", 2, ((Integer) Phone.call(Phone.get(loaded, "questLog"), "getState", 1)).intValue());
        assertTrue("the script progress: the once-only entry stays done", finished(game, 10));
    }

    @Test
    public void theSlotListAndSettingsLoadBackAndPurchasesStayUnpaid() throws Exception {
        // Starts on the title menu without playing, since only saveState and loadState are under
        // test here.
        Canvas game = Phone.toTitleMenu();
        String[] names = (String[]) Phone.get(game, "slotNames");
        long[] times = (long[]) Phone.get(game, "slotTimes");
        // Slot times are counted in ONE_SECOND units: 3725 seconds is 1 h 2 min 5 s, which
        // slotNames2 shows as "01 : 02 : 05".
        int second = NewGameTest.at(game.getClass(), "ONE_SECOND");
        names[0] = "小镇";
        times[0] = 3725L * second;
        Phone.set(game, "finalUnlocked", Boolean.TRUE);
        byte[] sends = ((byte[]) Phone.get(game, "keyCodes")).clone();
        Phone.call(game, "saveState");

        // Overwriting the values in memory after the save makes the assertions prove that
        // loadState read them back.
        names[0] = "-空-";
        times[0] = 0;
        Phone.set(game, "finalUnlocked", Boolean.FALSE);
        Phone.call(game, "loadState");
        assertEquals("小镇", names[0]);
        // Slot 2 was never filled, so it must still read as the empty marker.
        assertEquals("-空-", names[1]);
        assertEquals(3725L * second, times[0]);
        assertEquals("01 : 02 : 05", ((String[]) Phone.get(game, "slotNames2"))[0]);
        assertTrue((Boolean) Phone.get(game, "finalUnlocked"));
        // The gift-pack and run locks stay 0, and the keyCodes bytes match the copy taken before
        // the save.
        assertEquals(0, ((Byte) Phone.get(game, "difficulty2")).intValue());
        assertEquals(0, ((Byte) Phone.get(game, "lockB")).intValue());
        assertArrayEquals(sends, (byte[]) Phone.get(game, "keyCodes"));
    }
}
