package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: from play the bag's system tab asks and goes back to the title; there the last menu item destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitFromPlayThenFromTheTitle() throws Exception {
        Canvas game = Phone.toTitleMenu();
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 10000));
        long frame = Phone.frames(game);
        assertTrue("play runs", Phone.waitFor(() -> Phone.frames(game) > frame + 3, 5000));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 24, -1, 5000));
        Phone.press(Phone.LEFT); // tab row wraps to the system tab
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get(game, "promptShown")), 1000));
        assertEquals("the exit prompt", 1, ((Integer) Phone.get(game, "promptIndex")).intValue());
        assertTrue("back to the title", Phone.pressUntilState(game, Phone.LSK, 28, 2, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> TitleAnimationTest.step(game) == 6, 5000));
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, 3, 5000));

        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> TitleMenuTest.item(game) == 8, 1000));
        Object midlet = MIDletBridge.getMIDletContext().getMIDlet();
        assertEquals("base.RoleMidlet", midlet.getClass().getName());
        Phone.press(Phone.FIRE);
        // the emulator's launcher takes over once the MIDlet has notified its destruction
        assertTrue(Phone.waitFor(() -> MIDletBridge.getMIDletContext().getMIDlet() != midlet, 5000));
        assertEquals(Boolean.FALSE, Phone.get(game, "running"));
        assertTrue(Phone.current() != game);
    }
}
