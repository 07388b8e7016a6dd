/*
 * Checks the numbers battles rest on by calling the game's own methods with hand-set stats.
 * calcDamage gives the hero's blow against the wolf, and damageHero gives the wolf's blow against
 * the hero. computeStat and getTableValue hold the skill tables, and addExp drives levelling. One
 * game and one wolf (enemy 7001) are made once in @BeforeClass and shared by every test, so
 * several tests set values back at their end.
 */
package base;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules battles rest on, in the running game: blow damage both ways, the skill tables, experience and levels. */
public class StatsTest {

    /**
     * Shared by all tests in this class; JUnit does not fix their order.
     */
    static Canvas game;
    static Object wolf;

    @BeforeClass
    public static void play() throws Exception {
        game = BattleTest.newGame();
        wolf = BattleTest.enemy(game, 7001);
    }

    static short[] stats(String name) throws Exception {
        return (short[]) Phone.get(game, name);
    }

    /**
     * Unboxes the Integer the reflected method returns.
     */
    static int call(Object owner, String method, Object... args) throws Exception {
        return ((Integer) Phone.call(owner, method, args)).intValue();
    }

    @Test
    public void heroBlowsTakeTheWolfsDefence() throws Exception {
        short[] max = stats("maxStats");
        // max[6] and max[7] are set equal so the blow has one value; the expected 28 fits 30 minus
        // the wolf's defence of 2.
        max[6] = 30;
        max[7] = 30;
        max[16] = 200;
        // the wolf's defence scores[4] is 2
        assertEquals(28, call(game, "calcDamage", 0, wolf));
        // Integer division: 28 * 60 / 100 = 16, and 28 * 120 / 100 = 33.
        assertEquals("second blow: 60 percent", 28 * 60 / 100, call(game, "calcDamage", 1, wolf));
        assertEquals("finisher: 120 percent", 28 * 120 / 100, call(game, "calcDamage", 2, wolf));
        ((byte[]) Phone.get(wolf, "keyStates"))[2] = 1;
        // Half of 2 raises the defence to 3, and 30 − 3 = 27.
        assertEquals("a tear raises the defence by half", 27, call(game, "calcDamage", 0, wolf));
        ((byte[]) Phone.get(wolf, "keyStates"))[2] = 0;
        max[6] = 1;
        max[7] = 1;
        // 1 − 2 would be −1, so the damage is held at 1.
        assertEquals("at least 1", 1, call(game, "calcDamage", 0, wolf));
        max[16] = -1;
        // With max[16] at −1, calcDamage returns −1 for a miss; at 200 the blows above all landed.
        assertEquals("a miss", -1, call(game, "calcDamage", 0, wolf));
        max[16] = 95;
    }

    @Test
    public void wolfBlowsTakeTheHerosDefencePercent() throws Exception {
        Object battle = Phone.get(game, "battle");
        short[] stats = stats("stats");
        Phone.set(game, "physicalDamagePct", 60);
        Phone.set(game, "magicDamagePct", 40);
        stats[2] = 100;
        // 60 percent of 50 is 30, so hp 100 becomes 70; at 40 percent 20 more goes, leaving 50.
        Phone.call(battle, "damageHero", 200, -1, 2, 50, true);
        assertEquals("physical: 60 percent of 50", 70, stats[2]);
        Phone.call(battle, "damageHero", 200, -1, 2, 50, false);
        assertEquals("other: 40 percent", 50, stats[2]);
        Phone.set(game, "physicalDamagePct", 0);
        Phone.call(battle, "damageHero", 200, -1, 2, 50, true);
        // At 0 percent the blow would be 0 but still takes 1, leaving 49.
        assertEquals("at least 1", 49, stats[2]);
        // A first argument of −1000 misses, so hp stays 49.
        Phone.call(battle, "damageHero", -1000, -1, 2, 50, true);
        assertEquals("a miss", 49, stats[2]);
        // Refills hp from maxStats[3] for the other tests.
        stats[2] = stats("maxStats")[3];
    }

    @Test
    public void skillTables() throws Exception {
        // computeStat takes (skill, level): skill 0 gives 95 at level 10 and 145 at level 11, a
        // 50-point jump.
        assertEquals(95, call(game, "computeStat", 0, 10));
        assertEquals("faster past level 10", 145, call(game, "computeStat", 0, 11));
        assertEquals(200, call(game, "computeStat", 3, 11));
        assertEquals("level 0 counts as 1", 50, call(game, "computeStat", 0, 0));
        ((byte[]) Phone.get(game, "skillLevels"))[0] = 3;
        // Skill 0 at level 3 lifts skill 1 at level 1 to 63.
        assertEquals("skill 1 adds skill 0's level", 63, call(game, "computeStat", 1, 1));
        ((byte[]) Phone.get(game, "skillLevels"))[0] = 0;
        assertEquals("11 rises by 2 a level", 138, call(game, "computeStat", 11, 10));
        // mp cost of skill index at level
        Class<?> canvas = game.getClass();
        // getTableValue is static and is called on the class; (8, 1) lies outside the table and
        // gives −1.
        assertEquals(40, call(canvas, "getTableValue", 1, 1));
        assertEquals(106, call(canvas, "getTableValue", 5, 4));
        assertEquals(30, call(canvas, "getTableValue", 0, 0));
        assertEquals(50, call(canvas, "getTableValue", 7, 9));
        assertEquals(-1, call(canvas, "getTableValue", 8, 1));
    }

    @Test
    public void experienceLevelsUp() throws Exception {
        short[] stats = stats("stats");
        stats[1] = 1;
        stats[2] = 1;
        stats[21] = 0;
        Phone.set(game, "experience", 0);
        Phone.set(game, "expNeeded", 85);
        // Experience equal to expNeeded (85) is enough for a level.
        Phone.call(game, "addExp", 85);
        assertEquals("exactly 85 levels up", 2, stats[1]);
        // At level 2, expNeeded is 25·2 + 10·4 + 50 = 140; 115 falls short, so the level stays 2
        // and experience keeps 115.
        Phone.call(game, "addExp", 115);
        assertEquals(2, stats[1]);
        assertEquals(115, Phone.get(game, "experience"));
        assertEquals("25 L + 10 L² + 50", 140, Phone.get(game, "expNeeded"));
        // One level gained from 0 free points gives 5.
        assertEquals("five free points", 5, stats[21]);
        assertEquals("hp refilled", stats("maxStats")[3], stats[2]);
        // −1 buys one level outright and clears experience to 0.
        Phone.call(game, "addExp", -1);
        assertEquals("a bought level", 3, stats[1]);
        assertEquals(0, Phone.get(game, "experience"));
        stats[1] = 99;
        // At level 99, even 100000 gives no level and experience is cleared to 0.
        Phone.call(game, "addExp", 100000);
        assertEquals("99 is the top", 99, stats[1]);
        assertEquals(0, Phone.get(game, "experience"));
        stats[1] = 1;
    }
}
