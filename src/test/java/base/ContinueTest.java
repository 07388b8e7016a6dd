package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: title item 1 opens the save slots (28/7): an empty slot is refused, a saved one loads the game back. */
public class ContinueTest {

    @Test
    public void anEmptySlotIsRefusedAndASavedOneLoadsBack() throws Exception {
        Canvas game = Phone.toTitleMenu();
        Phone.press(Phone.LEFT);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, 7, 2000));
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertEquals("the empty slot is refused", 7, NewGameTest.at(game, "phase"));
        assertEquals(28, Phone.state(game));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 28, 3, 2000));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 15000));

        // Precondition: what the save point does (SaveTest), with a gold mark; then back to the title as its exit does.
        Phone.set(game, "gold", Integer.valueOf(4321));
        Phone.call(game, "setSlotInfo", 0, Phone.get(game, "caption"), Phone.get(game.getClass(), "frameCount"));
        Phone.call(game, "saveGame", 1);
        Phone.call(game, "saveState");
        Phone.set(game, "gold", Integer.valueOf(7));
        Phone.call(game, "setMode", 3);
        assertTrue(Phone.waitForState(game, 28, 2, 10000));
        for (int i = 0; i < 10 && NewGameTest.at(game, "phase") == 2; i++) {
            Phone.press(Phone.FIRE); // skips the intro, then opens the menu
        }
        assertTrue(Phone.waitForState(game, 28, 3, 5000));

        Phone.press(Phone.LEFT);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, 7, 2000));
        assertTrue("the saved slot loads", Phone.pressUntilState(game, Phone.FIRE, 27, -1, 2000));
        assertTrue(Phone.waitForState(game, 0, -1, 15000));
        assertEquals(4321, NewGameTest.at(game, "gold"));
        assertEquals("0101.orz", Phone.get(Phone.get(game, "eventController"), "eventName"));
        Object hero = NewGameTest.hero(game);
        assertTrue("the script's restored entry places the hero", Phone.waitFor(() -> NewGameTest.at(hero, "startX") == 160
                && NewGameTest.at(hero, "startY") == 144, 3000));
    }
}
