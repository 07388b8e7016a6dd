/*
 * Starts a new game, holds direction keys and reads the hero's position and the camera's cameraX
 * by reflection. The second test drives keyPressed and keyReleased directly while the directions
 * are swapped.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 11: in world play the arrows and 2/4/6/8 move the hero, walls stop it and the camera follows;
 * '*' would toggle run, a paid skill: unpaid it offers the purchase, and run stays locked.
 */
public class WalkTest {

    @Test
    public void theHeroWalksIntoAWallTheCameraFollowsAndRunStaysLocked() throws Exception {
        Canvas game = NewGameTest.play();
        Object hero = NewGameTest.hero(game);
        Class<?> camera = Phone.gameClass(game, "base.Camera");

        Phone.hold(Phone.DOWN, 500);
        int y = NewGameTest.at(hero, "startY");
        assertTrue("DOWN moves the hero down", y > 48);
        Phone.hold('4', 2500);
        // 22 is the 16 px wall tiles plus the 6 px half width.
        assertEquals("the west wall (tiles 0..15 px) stops the hero's 6 px half width", 22, NewGameTest.at(hero, "startX"));
        // Walking west must not change the row reached by DOWN.
        assertEquals(y, NewGameTest.at(hero, "startY"));

        Phone.hold('6', 5000);
        int x = NewGameTest.at(hero, "startX");
        assertTrue("6 moves the hero right", x > 200);
        assertTrue("the camera follows", NewGameTest.at(camera, "cameraX") > 0);
        // Between 0 and the hero's x: the camera has scrolled but stays behind the hero.
        assertTrue(NewGameTest.at(camera, "cameraX") < x);

        assertTrue("unpaid, '*' offers the run purchase", Phone.pressUntilState(game, '*', 30, -1, 2000));
        Phone.press(Phone.LSK);
        // Gives the LSK choice time to be handled before RSK returns to play (state 0).
        Thread.sleep(1000);
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));
        assertFalse("the SMS never goes: still walking", ((Boolean) Phone.get(hero, "paused")).booleanValue());
        assertTrue("still locked", Phone.pressUntilState(game, '*', 30, -1, 2000));
    }

    @Test
    public void withTheDirectionsSwappedReleasingAKeyLetsGoOfTheSwappedDirection() throws Exception {
        Canvas game = NewGameTest.play();
        // A tick count this large keeps the directions swapped for the whole loop.
        Phone.set(game, "reversedTicks", Integer.valueOf(100000));
        for (int key : new int[] { Phone.LEFT, '6' }) {
            // Swapped bits: LEFT sets bit 16 and '6' sets bit 8.
            int held = Phone.LEFT == key ? 16 : 8;
            Phone.call(game, "keyPressed", key);
            // previousKeys changes only once a frame has read the key.
            assertTrue("a frame takes the key", Phone.waitFor(() -> NewGameTest.at(game, "previousKeys") == held, 2000));
            assertEquals("held, swapped", held, NewGameTest.at(game, "keyState"));
            Phone.call(game, "keyReleased", key);
            // The release clears keyState at once, with no frame in between.
            assertEquals("let go at once", 0, NewGameTest.at(game, "keyState"));
        }
    }
}
