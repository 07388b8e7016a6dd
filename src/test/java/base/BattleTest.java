package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 14: FIRE next to a wolf hits it (damage number, the wolf notices), '3' rotates the skill queue, '1' casts
 * its head skill for mp, and the kill removes the wolf, tallies it and gives its experience: a level up.
 * The monsters' data at work: a wolf notices the hero within its sight, the ice wolf shoots, and the
 * ailments their blows and shots carry take hold on the hero and wear off.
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
        Object wolf = enemy(game, 7001);
        short[] stats = (short[]) Phone.get(game, "stats");
        Phone.set(game, "experience", 80);
        beside(game, wolf);

        assertTrue("the blow lands (one in twenty misses)", Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return hp(wolf) < 60;
        }, 3000));
        assertTrue("its damage number", items(Phone.get(wolf, "hitNumbers")).length > 0);
        assertTrue("the wolf is hurt or alerted", ((Byte) Phone.get(wolf, "state")).byteValue() != 0);

        // two learned skills in the queue
        ((byte[]) Phone.get(game, "skillLevels"))[1] = 1;
        Object queue = Phone.get(game, "skillSlots");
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
        for (Object kills : items(Phone.get(Phone.get(game, "eventController"), "killCounts"))) {
            tallied |= ((int[]) kills)[0] == 7001;
        }
        assertTrue("the kill is tallied", tallied);
        assertEquals("80 + 20 experience passes the 85 of level 1", 2, stats[1]);
        assertEquals("five free points", 5, stats[21]);
        assertEquals(140, Phone.get(game, "expNeeded"));
    }

    static Object enemy(Object game, int type) throws Exception {
        for (Object enemy : items(Phone.get(game, "enemies"))) {
            if (((Integer) Phone.get(enemy, "monsterId")).intValue() == type) {
                return enemy;
            }
        }
        throw new AssertionError("no monster " + type);
    }

    /** The hero stands dx px to the right of the monster, topped up, until the ailment holds on the hero. */
    static void untilAilment(Canvas game, Object monster, int dx, int ailment) throws Exception {
        Object hero = Phone.get(game.getClass(), "hero");
        short[] stats = (short[]) Phone.get(game, "stats");
        byte[] ailments = (byte[]) Phone.get(game, "heroStatuses");
        ((short[]) Phone.get(monster, "stats"))[2] = 200; // every blow lands; a quarter of them bring the ailment
        assertTrue("ailment " + ailment + " takes hold", Phone.waitFor(() -> {
            stats[2] = 120;
            Phone.set(monster, "cooldown", 0);
            Phone.set(hero, "startX", ((Integer) Phone.get(monster, "posX")).intValue() + dx);
            Phone.set(hero, "startY", Phone.get(monster, "posY"));
            Thread.sleep(100);
            return ailments[ailment] != 0;
        }, 30000));
    }

    @Test
    public void wolvesSeeShootAndBringAilmentsThatWearOff() throws Exception {
        Canvas game = newGame();
        Object hero = Phone.get(game.getClass(), "hero");
        byte[] ailments = (byte[]) Phone.get(game, "heroStatuses");
        Object wolf = enemy(game, 7001);
        int sight = ((short[]) Phone.get(wolf, "stats"))[6];
        assertEquals("a grey wolf sees 64 px", 64, sight);
        Phone.set(hero, "startX", 48);
        Phone.set(hero, "startY", 48);
        Thread.sleep(500);
        assertTrue("out of sight it is unaware", Arrays.asList((byte) 0, (byte) 5).contains(Phone.get(wolf, "state")));
        assertTrue("it notices the hero within its sight", Phone.waitFor(() -> {
            Phone.set(hero, "startX", ((Integer) Phone.get(wolf, "posX")).intValue() + sight - 16);
            Phone.set(hero, "startY", Phone.get(wolf, "posY"));
            return ((Byte) Phone.get(wolf, "state")).byteValue() == 6;
        }, 3000));

        untilAilment(game, wolf, 24, 2);
        untilAilment(game, enemy(game, 7004), 24, 3);
        assertEquals("paralysis stuns the hero", 11, Phone.get(hero, "command"));
        Phone.set(hero, "startX", 48);
        Phone.set(hero, "startY", 48);
        assertTrue("tear and paralysis wear off", Phone.waitFor(() -> ailments[2] + ailments[3] == 0, 15000));

        // the arena's ice wolf (type 1, alone there) never strikes: its freeze comes with a shot
        NpcShopTest.villageToArena(game);
        Object iceWolf = enemy(game, 7003);
        untilAilment(game, iceWolf, 60, 0);
        Phone.set(iceWolf, "cooldown", 100000);
        assertTrue("the freeze wears off", Phone.waitFor(() -> ailments[0] == 0, 12000));
    }
}
