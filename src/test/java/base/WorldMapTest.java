package base;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 20: '0' in play opens the world map (5), held arrows scroll it, '0' or RSK closes it. */
public class WorldMapTest {

    @Test
    public void theMapOpensScrollsAndCloses() throws Exception {
        Canvas game = NewGameTest.play();
        Object bag = Phone.get(game, "bag");
        Phone.press('0');
        assertTrue(Phone.waitForState(game, 5, -1, 5000));
        int x = NewGameTest.at(bag, "listOffset");
        int y = NewGameTest.at(bag, "animTimer");
        Phone.hold(Phone.RIGHT, 500);
        assertTrue("RIGHT scrolls east", NewGameTest.at(bag, "listOffset") > x);
        Phone.hold(Phone.DOWN, 500);
        assertTrue("DOWN scrolls south", NewGameTest.at(bag, "animTimer") > y);
        Phone.press('0');
        assertTrue(Phone.waitForState(game, 0, -1, 2000));

        Phone.press('0');
        assertTrue(Phone.waitForState(game, 5, -1, 5000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitForState(game, 0, -1, 2000));
    }
}
