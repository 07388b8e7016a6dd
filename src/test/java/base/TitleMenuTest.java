/*
 * Drives the title menu with key presses and checks the selected index after each one by reading
 * the game's pageIndex field, then checks that FIRE and LSK both open screen 28/7 and RSK returns
 * to 28/3.
 */
package base;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: the title menu (28/3) moves over its items (LEFT forward, RIGHT back, skipping 2 and 3); FIRE or LSK picks. */
public class TitleMenuTest {

    static int item(Object game) throws Exception {
        return ((Integer) Phone.get(game, "pageIndex")).intValue();
    }

    @Test
    public void keysMoveOverTheItemsAndPickOne() throws Exception {
        Canvas game = Phone.toTitleMenu();
        int[] keys = { Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.LEFT };
        // Expected index after each key, starting from 0: LEFT gives 1, then 4 (2 and 3 are
        // skipped), RIGHT steps back 1, 0, then 8, and LEFT returns 0, 1.
        int[] items = { 1, 4, 1, 0, 8, 0, 1 };
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            int expected = items[i];
            // The lambda needs an effectively final copy of the expected index.
            assertTrue("after key " + i, Phone.waitFor(() -> item(game) == expected, 1000));
        }
        assertTrue("FIRE on continue opens the save slots", Phone.pressUntilState(game, Phone.FIRE, 28, 7, 2000));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 28, 3, 2000));
        assertTrue("LSK picks too", Phone.pressUntilState(game, Phone.LSK, 28, 7, 2000));
    }
}
