package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: after the logos the music prompt (28/1) asks; LSK turns the music on through an MMAPI player. */
public class MusicPromptTest {

    @Test
    public void leftSoftKeyStartsTheMusic() throws Exception {
        Canvas game = Phone.start();
        assertTrue(Phone.waitForState(game, 28, 1, 15000));
        assertNull(Phone.get(game, "bgmPlayer"));
        assertTrue(Phone.pressUntilState(game, Phone.LSK, 28, 2, 3000));
        assertEquals(Boolean.TRUE, Phone.get(game, "musicOn"));
        Object player = Phone.get(game, "bgmPlayer");
        assertNotNull("a player for /music/1.mid", player);
        // no audio line here: the emulator's MIDI player still takes the start
        assertEquals(Player.STARTED, ((Integer) Phone.call(player, "getState")).intValue());
    }
}
