package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the intro (28/2) runs its steps by itself; a key skips them to the last step, where a key opens the menu. */
public class TitleAnimationTest {

    static int step(Object game) throws Exception {
        return ((Integer) Phone.get(game, "animStep2")).intValue();
    }

    @Test
    public void aKeySkipsTheIntroToTheMenu() throws Exception {
        Canvas game = Phone.start();
        assertTrue(Phone.waitForState(game, 28, 1, 15000));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 28, 2, 3000));
        assertTrue("the intro steps run", Phone.waitFor(() -> step(game) >= 1, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> step(game) == 6, 2000));
        assertEquals(2, ((Integer) Phone.get(game, "phase")).intValue());
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, 3, 5000));
        assertEquals("the menu opens on its first item", 0, ((Integer) Phone.get(game, "pageIndex")).intValue());
    }
}
