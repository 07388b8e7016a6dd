/*
 * Checks from the title menu that two LEFT presses reach item 4 and that its prompt switches the
 * music. LSK sets musicOn and leaves a player in bgmPlayer in the STARTED state. RSK clears
 * musicOn, takes that same player out of STARTED and keeps the game on the menu state 28.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 8 (title path): menu item 4 opens the music prompt; LSK turns the music on, RSK off. */
public class SoundSettingTest {

    static void openPrompt(Object game) throws Exception {
        Phone.press(Phone.FIRE);
        // TRUE.equals also copes with a null read before the field is first set.
        assertTrue(Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get(game, "promptShown")), 1000));
        // The prompt opens with its index at 0.
        assertEquals(0, ((Integer) Phone.get(game, "promptIndex")).intValue());
    }

    @Test
    public void thePromptTurnsMusicOnAndOff() throws Exception {
        Canvas game = Phone.toTitleMenu();
        assertEquals("RSK at the start left it off", Boolean.FALSE, Phone.get(game, "musicOn"));
        assertNull(Phone.get(game, "bgmPlayer"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Two LEFT presses from the starting item move the cursor to item 4.
        assertTrue(Phone.waitFor(() -> TitleMenuTest.item(game) == 4, 1000));

        openPrompt(game);
        Phone.press(Phone.LSK);
        assertTrue(Phone.waitFor(() -> Boolean.FALSE.equals(Phone.get(game, "promptShown")), 3000));
        assertEquals(Boolean.TRUE, Phone.get(game, "musicOn"));
        // Kept so the check after switching off looks at the same player object.
        Object player = Phone.get(game, "bgmPlayer");
        assertEquals(Player.STARTED, ((Integer) Phone.call(player, "getState")).intValue());

        openPrompt(game);
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitFor(() -> Boolean.FALSE.equals(Phone.get(game, "promptShown")), 3000));
        assertEquals(Boolean.FALSE, Phone.get(game, "musicOn"));
        // Only leaving STARTED is checked, not which state the player lands in.
        assertNotEquals(Player.STARTED, ((Integer) Phone.call(player, "getState")).intValue());
        assertEquals("back on the menu", 28, Phone.state(game));
    }
}
