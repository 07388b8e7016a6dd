package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 16: a wolf's blow takes the last hp (17) and the prompt offers the revive: LSK spends a 续命草 (1040); without
 * one LSK pays 2000 gold (and gives 20 大还丹); RSK reloads the save; with no save RSK goes back to the title.
 */
public class DeathTest {

    static Canvas game;

    /** Puts the hero at 1 hp beside the sure-hitting fire wolf and waits for the prompt. */
    static void die(int prompt) throws Exception {
        Object hero = Phone.get(game.getClass(), "hero");
        Object wolf = BattleTest.enemy(game, 7002);
        ((short[]) Phone.get(wolf, "stats"))[2] = 200;
        hp(1);
        Phone.set(hero, "startX", ((Integer) Phone.get(wolf, "posX")).intValue() + 8);
        Phone.set(hero, "startY", Phone.get(wolf, "posY"));
        assertTrue("the hero dies", Phone.waitFor(() -> ((Boolean) Phone.get(game, "promptShown")).booleanValue(), 15000));
        assertEquals(17, Phone.state(game));
        assertEquals(prompt, ((Integer) Phone.get(game, "promptIndex")).intValue());
    }

    /** Answers the prompt with the key (again if a frame missed it). */
    static void answer(int key) throws Exception {
        Phone.waitFor(() -> {
            Phone.press(key);
            return !((Boolean) Phone.get(game, "promptShown")).booleanValue();
        }, 3000);
    }

    static boolean playing() throws Exception {
        boolean back = Phone.waitForState(game, 0, -1, 5000);
        Thread.sleep(1000);
        return back;
    }

    /** The hero's hp, set first where set is positive. */
    static int hp(int set) throws Exception {
        short[] stats = (short[]) Phone.get(game, "stats");
        if (set > 0) {
            stats[2] = (short) set;
        }
        return stats[2];
    }

    static int count(short id) throws Exception {
        int n = 0;
        for (Object stack : BattleTest.items(Phone.get(game, "propItems"))) {
            n += ((short[]) stack)[0] == id ? ((short[]) stack)[7] : 0;
        }
        return n;
    }

    @Test
    public void theHeroRevivesOrGoesBack() throws Exception {
        game = BattleTest.newGame();
        Phone.call(game, "createItem", (short) 1040, 1, 1);
        die(2);
        answer(Phone.LSK);
        assertTrue("revived by the herb", playing());
        assertEquals(120, hp(0));
        assertEquals(0, count((short) 1040));

        Phone.set(game, "gold", 2500);
        die(3);
        answer(Phone.LSK);
        assertTrue("revived for gold", playing());
        assertEquals(500, Phone.get(game, "gold"));
        assertEquals(120, hp(0));
        assertEquals(20, count((short) 1002));

        Phone.call(game, "saveGame", 1);
        Phone.set(game, "gold", 7);
        die(3);
        answer(Phone.RSK);
        assertTrue("the save is loaded", playing());
        assertEquals(500, Phone.get(game, "gold"));
        assertFalse(((Boolean) Phone.get(game, "promptShown")).booleanValue());

        Phone.set(game, "hasQuest", false);
        die(3);
        answer(Phone.RSK);
        assertTrue("back to the title", Phone.waitForState(game, 28, -1, 5000));
    }
}
