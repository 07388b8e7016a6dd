package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 20: '0' in play opens the world map (5), held arrows scroll it, '0' or RSK closes it; where the
 * map table marks the scene -1 (the arena) it stays shut with its alert.
 */
public class WorldMapTest {

    @Test
    public void theMapOpensScrollsAndClosesButNotInTheArena() throws Exception {
        Canvas game = NewGameTest.play();
        Object bag = Phone.get(game, "bag");
        assertTrue(Phone.pressUntilState(game, '0', 5, -1, 5000));
        int x = NewGameTest.at(bag, "mapScrollX");
        int y = NewGameTest.at(bag, "mapScrollY");
        Phone.hold(Phone.RIGHT, 500);
        assertTrue("RIGHT scrolls east", NewGameTest.at(bag, "mapScrollX") > x);
        Phone.hold(Phone.DOWN, 500);
        assertTrue("DOWN scrolls south", NewGameTest.at(bag, "mapScrollY") > y);
        assertTrue(Phone.pressUntilState(game, '0', 0, -1, 2000));

        assertTrue(Phone.pressUntilState(game, '0', 5, -1, 5000));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));

        NpcShopTest.villageToArena(game);

        Phone.press('0');
        Thread.sleep(300);
        assertEquals("当前场景,无法打开地图！", Phone.call(Phone.get(game, "alertQueue"), "getItem", 0));
        assertEquals("no map view", 0, Phone.state(game));
        assertTrue("the game thread still runs", Phone.running(game));
    }
}
