package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: menu item 5 shows its tip (32) while finalUnlocked is false; once set it starts a harder new game. */
public class NewGamePlusTest {

    @Test
    public void lockedShowsTheTipThenUnlockedStarts() throws Exception {
        Canvas game = Phone.toTitleMenu();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(Phone.waitFor(() -> TitleMenuTest.item(game) == 5, 1000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(game, 32, -1, 2000));
        assertEquals("通关以后开启!", Phone.get(game, "messageLabel2"));
        Phone.press('2');
        assertTrue("any key returns to the menu", Phone.waitForState(game, 28, 3, 2000));

        Phone.set(game, "finalUnlocked", Boolean.TRUE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(game, 0, -1, 10000));
        assertEquals((byte) 1, Phone.get(game, "difficultyBoost"));
        assertEquals("0101.orz", Phone.get(game, "gameNoCurrent"));
    }
}
