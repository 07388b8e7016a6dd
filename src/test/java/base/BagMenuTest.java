package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 17: RSK in play opens the bag (24); LEFT/RIGHT cycle its six tabs, FIRE enters one, RSK backs out.
 * Free attribute points are committed on the first tab; the bag tab uses a potion and sells the rest.
 */
public class BagMenuTest {

    static int bag(Object game, String field) throws Exception {
        return ((Number) Phone.get(Phone.get(game, "bag"), field)).intValue();
    }

    /** Paints the bag into an off-screen 240x320 image; a drawing error fails the test. */
    static void paints(Object bag) throws Exception {
        Phone.call(bag, "paintPanel", Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void pointsAreSpentAPotionIsUsedAndTheRestSold() throws Exception {
        Canvas game = NewGameTest.play();
        short[] stats = (short[]) Phone.get(game, "stats");
        stats[21] = 5;
        stats[2] = 50;
        Phone.call(game, "createItem", (short) 1001, 0, 3);
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitForState(game, 24, -1, 5000));

        Phone.press(Phone.LEFT);
        assertEquals("the tabs wrap from 0 to the system tab", 5, bag(game, "mode"));
        for (int tab = 0; tab < 7; tab++) {
            paints(Phone.get(game, "bag"));
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, bag(game, "mode"));
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.FIRE, 30);
        Thread.sleep(200);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        int spent = 5 - stats[21];
        assertTrue("points were committed", spent > 0);
        assertEquals("to the first attribute", 5 + spent, stats[12]);
        Phone.press(Phone.RSK);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, bag(game, "mode"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("the potion's action menu", 24, bag(game, "actionState"));
        Phone.press(Phone.FIRE);
        assertEquals("使用 heals 50", 100, stats[2]);
        short[] potion = (short[]) Phone.call(Phone.get(game, "buffList"), "getItem", 0);
        assertEquals(2, potion[((Integer) Phone.get(game.getClass(), "DURABILITY_INDEX")).intValue()]);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("卖 asks how many", 25, bag(game, "actionState"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("two sold at 10 gold", 20, ((Integer) Phone.get(game, "gold")).intValue());
        assertEquals(0, ((Integer) Phone.call(Phone.get(game, "buffList"), "count")).intValue());

        Phone.press(Phone.RSK);
        Phone.press(Phone.RSK);
        Phone.press(Phone.RSK);
        assertTrue("RSK on the tab row closes the bag", Phone.waitForState(game, 0, -1, 2000));
    }
}
