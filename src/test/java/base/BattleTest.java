package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 14: FIRE next to a wolf hits it (damage number, the wolf notices), '3' rotates the skill queue, '1' casts
 * its head skill for mp, and the kill removes the wolf, tallies it and gives its experience: a level up.
 */
public class BattleTest {

    /** The live entries of one of the game's ObjectLists. */
    static Object[] items(Object list) throws Exception {
        return Arrays.copyOf((Object[]) Phone.get(list, "items"), ((Integer) Phone.get(list, "size")).intValue());
    }

    static Canvas newGame() throws Exception {
        Canvas game = Phone.toTitleMenu();
        Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return Phone.state(game) != 28;
        }, 3000);
        assertTrue(Phone.waitForState(game, 0, -1, 15000));
        Thread.sleep(1000);
        return game;
    }

    static int hp(Object enemy) throws Exception {
        return ((Integer) Phone.get(enemy, "hp")).intValue();
    }

    /** Puts the hero beside the enemy, facing it. */
    static void beside(Object game, Object enemy) throws Exception {
        Object hero = Phone.get(game.getClass(), "hero");
        Phone.set(hero, "startX", ((Integer) Phone.get(enemy, "posX")).intValue() + 24);
        Phone.set(hero, "startY", Phone.get(enemy, "posY"));
        Phone.hold(Phone.LEFT, 60);
    }

    /** The last blows: the enemy down to 1 hp, FIRE beside it until it is gone. */
    static void kill(Object game, Object enemy) throws Exception {
        Phone.set(enemy, "hp", Math.min(hp(enemy), 1));
        assertTrue("the kill", Phone.waitFor(() -> {
            beside(game, enemy);
            Phone.press(Phone.FIRE);
            return !Arrays.asList(items(Phone.get(game, "enemies"))).contains(enemy);
        }, 8000));
    }

    @Test
    public void fireAndSkillsHitKillAndLevelUp() throws Exception {
        Canvas game = newGame();
        Object wolf = items(Phone.get(game, "enemies"))[0];
        assertEquals(7001, Phone.get(wolf, "keyCount"));
        short[] stats = (short[]) Phone.get(game, "stats");
        Phone.set(game, "defendCount", 80);
        beside(game, wolf);

        assertTrue("the blow lands (one in twenty misses)", Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return hp(wolf) < 60;
        }, 3000));
        assertTrue("its damage number", items(Phone.get(wolf, "bulletList")).length > 0);
        assertTrue("the wolf is hurt or alerted", ((Byte) Phone.get(wolf, "state")).byteValue() != 0);

        // two learned skills in the queue
        ((byte[]) Phone.get(game, "skillLevels"))[1] = 1;
        Object queue = Phone.get(game, "animQueue");
        Phone.call(queue, "add", new int[] { 0, -1, 0 });
        Phone.call(queue, "add", new int[] { 1, -1, 0 });
        assertTrue("'3' rotates", Phone.waitFor(() -> {
            Phone.press('3');
            return ((int[]) items(queue)[0])[0] == 1;
        }, 3000));
        int mp = stats[4];
        Phone.waitFor(() -> {
            Phone.press('1');
            return stats[4] != mp;
        }, 3000);
        assertEquals("skill 1 at level 1 costs 40 mp", mp - 40, stats[4]);
        assertTrue("and cools down", ((int[]) items(queue)[0])[2] > 0);

        kill(game, wolf);
        assertEquals("the kill is over", 0, hp(wolf));
        boolean tallied = false;
        for (Object kills : items(Phone.get(Phone.get(game, "dialog"), "frameList"))) {
            tallied |= ((int[]) kills)[0] == 7001;
        }
        assertTrue("the kill is tallied", tallied);
        assertEquals("80 + 20 experience passes the 85 of level 1", 2, stats[1]);
        assertEquals("five free points", 5, stats[21]);
        assertEquals(140, Phone.get(game, "expNeeded"));
    }
}
