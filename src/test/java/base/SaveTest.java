/*
 * Walks a new game east into town and talks to NPC 9 until the save menu (state 22) opens. It then
 * saves into slot 1 and checks that the tip text, the slot name and the slot number are set. It
 * also checks that three record stores each hold a first record. recordSize reads a store without
 * creating it.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 22: the town guard is a save point: its menu saves the game, the event progress and the slot
 * list into the record store and says "保存成功!".
 */
public class SaveTest {

    /** From a new game to the town guard's save/teleport menu (22). */
    static Canvas toSavePoint() throws Exception {
        Canvas game = NewGameTest.play();
        Object hero = NewGameTest.hero(game);
        // From (260, 176), holding RIGHT crosses the east gap; the event name switches to 0131.orz
        // and the town puts the hero at x 32.
        Phone.set(hero, "startX", Integer.valueOf(260));
        Phone.set(hero, "startY", Integer.valueOf(176));
        Phone.hold(Phone.RIGHT, 1500);
        Object dialog = Phone.get(game, "eventController");
        assertTrue(Phone.waitFor(() -> "0131.orz".equals(Phone.get(dialog, "eventName")), 3000));
        assertTrue(Phone.waitFor(() -> Phone.state(game) == 0 && NewGameTest.at(NewGameTest.hero(game), "startX") == 32, 10000));
        TalkTest.talkTo(game, 9, 64, 176);
        // talkTo pressed FIRE once; up to five more presses step through the guard's talk, each
        // after waiting up to 500 ms for state 22.
        for (int i = 0; i < 5 && Phone.state(game) != 22; i++) {
            Phone.waitFor(() -> Phone.state(game) == 22, 500);
            Phone.press(Phone.FIRE);
        }
        assertTrue("the guard's talk opens the save menu", Phone.waitForState(game, 22, -1, 2000));
        return game;
    }

    static int recordSize(String store, int id) throws Exception {
        // The false argument means a store the save did not write makes openRecordStore throw, so
        // the test fails instead of reading a size.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecordSize(id);
        } finally {
            // Closed in finally, so a failing getRecordSize still releases the store.
            rs.closeRecordStore();
        }
    }

    @Test
    public void theGuardSavesIntoTheRecordStore() throws Exception {
        Canvas game = toSavePoint();
        Phone.press(Phone.FIRE); // save
        Phone.press(Phone.FIRE); // slot 1
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 32, -1, 2000)); // yes
        assertEquals("保存成功!", Phone.get(game, "tipText"));
        assertEquals("小镇", ((String[]) Phone.get(game, "slotNames"))[0]);
        assertEquals(1, NewGameTest.at(game, "saveSlot"));
        assertTrue("the game", recordSize("GAME_NO_1", 1) > 0);
        assertTrue("the event progress", recordSize("fuck_script_rms", 1) > 0);
        assertTrue("the slot list", recordSize("GAME_NO_2", 1) > 0);
        // The tip is state 32; a key press must return to play.
        assertTrue("a key leaves the tip", Phone.pressUntilState(game, Phone.FIRE, 0, -1, 2000));
    }
}
