/*
 * Walks the title sequence with the music on, then puts a Form in front of the canvas through the
 * emulator's display so the game is hidden. It checks that the player is released, that a key
 * other than FIRE leaves the pause screen, and that FIRE returns to the title menu with a player
 * again.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 23: when the phone hides the canvas (hideNotify) the music stops and "请按5键返回" (31) waits for FIRE. */
public class InterruptTest {

    @Test
    public void hidingPausesAndFireResumes() throws Exception {
        Canvas game = Phone.start();
        assertTrue(Phone.waitForState(game, 28, 1, 15000));
        assertTrue(Phone.pressUntilState(game, Phone.LSK, 28, 2, 3000)); // music on
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> TitleAnimationTest.step(game) == 6, 3000));
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, 3, 5000));
        assertNotNull("the title music", Phone.get(game, "bgmPlayer"));

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Making any other Displayable current hides the canvas, as an incoming call would.
        display.setCurrent(new Form("a call"));
        assertTrue(Phone.waitForState(game, 31, -1, 2000));
        assertNull("the music is let go", Phone.get(game, "bgmPlayer"));
        display.setCurrent(game);
        // The canvas is shown again first so that keys reach it; RSK must then leave state 31 in
        // place.
        Phone.press(Phone.RSK);
        Thread.sleep(300);
        assertEquals("only FIRE returns", 31, Phone.state(game));
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, 3, 2000));
        assertTrue("the music is back", Phone.waitFor(() -> Phone.get(game, "bgmPlayer") != null, 2000));
    }
}
