/*
 * Runs the locked title item, a shortcut to the story's end, and the unlocked item in one test on
 * one emulator. toItem checks before each arrow press, so it stops as soon as TitleMenuTest.item
 * reports the target and never overshoots. The arena is reached through NpcShopTest's teleporting
 * helpers, and its wolves are killed directly, which reaches the ending without playing the game.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 6: menu item 5 shows its tip (32) while finalUnlocked is false; the story's end (the arena won,
 * event command 29) sets it and goes back to the title, and then item 5 starts a harder new game.
 */
public class NewGamePlusTest {

    static void toItem(Canvas game, int key, int item) throws Exception {
        assertTrue(Phone.waitFor(() -> {
            if (TitleMenuTest.item(game) != item) {
                Phone.press(key);
            }
            return TitleMenuTest.item(game) == item;
        }, 3000));
    }

    @Test
    public void lockedShowsTheTipUntilTheEndingThenStartsHarder() throws Exception {
        Canvas game = Phone.toTitleMenu();
        toItem(game, Phone.LEFT, 5);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 32, -1, 2000));
        assertEquals("通关以后开启!", Phone.get(game, "tipText"));
        assertTrue("any key returns to the menu", Phone.pressUntilState(game, '2', 28, 3, 2000));

        toItem(game, Phone.RIGHT, 0);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 15000));
        Thread.sleep(500);
        NpcShopTest.villageToArena(game);
        // Every wolf in the enemies list is killed through BattleTest, which wins the arena at
        // once.
        for (Object wolf : BattleTest.items(Phone.get(game, "enemies"))) {
            BattleTest.kill(game, wolf);
        }
        assertTrue("挑战成功！", Phone.waitForState(game, 20, -1, 5000));
        assertTrue("the ending: back to the title", Phone.pressUntilState(game, Phone.FIRE, 28, 2, 10000));
        assertTrue((Boolean) Phone.get(game, "finalUnlocked"));

        // Only after the ending is the title walked again to the menu, so item 5 now takes the
        // unlocked path.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, 3, 5000));
        toItem(game, Phone.LEFT, 5);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 15000));
        assertEquals((byte) 1, Phone.get(game, "difficultyBoost"));
        assertEquals("0101.orz", Phone.get(game, "startEvent"));
        Object wolf = BattleTest.enemy(game, 7001);
        // A quarter of 30 is 7.5, and 30 + 7.5 rounded down gives the expected 37.
        assertEquals("a wolf's accuracy 30 raised by a quarter", 37, ((short[]) Phone.get(wolf, "stats"))[2]);
    }
}
