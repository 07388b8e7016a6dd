package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 1: the phone starts base.RoleMidlet; its canvas is current, its thread runs and the logos show. */
public class StartTest {

    @Test
    public void theCanvasRunsAndShowsTheLogos() throws Exception {
        Canvas game = Phone.start();
        assertEquals("base.GameCanvas", game.getClass().getName());
        assertTrue(Phone.waitFor(() -> ((Boolean) Phone.get(game, "ready")).booleanValue(), 5000));
        assertEquals(28, Phone.state(game));
        assertEquals(0, ((Integer) Phone.get(game, "phase")).intValue());
        long frames = Phone.frames(game);
        assertTrue(Phone.waitFor(() -> Phone.frames(game) > frames + 5, 3000));
    }
}
