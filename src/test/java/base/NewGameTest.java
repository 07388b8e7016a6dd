package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: menu item 0 loads (27), then event script 0101.orz loads the map, places the hero and starts world play (0). */
public class NewGameTest {

    /** From the phone's start to world play of a new game, with the first frames of play gone by. */
    static Canvas play() throws Exception {
        Canvas game = Phone.toTitleMenu();
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 15000));
        Thread.sleep(500);
        return game;
    }

    static Object hero(Object game) throws Exception {
        return Phone.get(game.getClass(), "hero");
    }

    static int at(Object owner, String field) throws Exception {
        return ((Integer) Phone.get(owner, field)).intValue();
    }

    @Test
    public void itemZeroLoadsAndRunsTheFirstScript() throws Exception {
        Canvas game = Phone.toTitleMenu();
        assertEquals(0, TitleMenuTest.item(game));
        assertTrue("the loading screen", Phone.pressUntilState(game, Phone.FIRE, 27, -1, 2000));
        assertTrue(Phone.waitForState(game, 0, -1, 15000));

        assertEquals("0101.orz", Phone.get(Phone.get(game, "eventController"), "eventName"));
        Class<?> camera = Phone.gameClass(game, "base.Camera");
        assertNotNull("the map is loaded", Phone.get(camera, "tileMap"));
        assertEquals("20 columns of 16 px", 320, at(camera, "mapPixelWidth"));
        Object hero = hero(game);
        assertEquals("the hero stands on tile (3,3)", 48, at(hero, "startX"));
        assertEquals(48, at(hero, "startY"));
        assertEquals("the hero and four NPCs", 5, ((Integer) Phone.call(Phone.get(game, "npcs"), "count")).intValue());
        assertEquals("four wolves", 4, ((Integer) Phone.call(Phone.get(game, "enemies"), "count")).intValue());
    }
}
