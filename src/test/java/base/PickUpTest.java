package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 15: a killed wolf leaves its drop; FIRE on it with a full bag says "背包已满！" and leaves it, with room it goes
 * to the bag; '7' uses the quick item (a potion: hp up, one fewer).
 */
public class PickUpTest {

    @Test
    public void dropsArePickedUpAndQuickItemsUsed() throws Exception {
        Canvas game = BattleTest.newGame();
        Object hero = Phone.get(game.getClass(), "hero");
        Object wolf = BattleTest.enemy(game, 7001);
        // its drop table: the iron sword (2001) always; the game rolls the drops again
        short[] table = (short[]) Phone.get(wolf, "stats");
        table[18] = 2001;
        table[19] = 100;
        Phone.call(game, "rerollPendingDrops");
        Phone.set(wolf, "hp", 1);
        int x = ((Integer) Phone.get(wolf, "posX")).intValue();
        Phone.set(hero, "startX", x + 24);
        Phone.set(hero, "startY", Phone.get(wolf, "posY"));
        Phone.hold(Phone.LEFT, 60);
        Object ground = Phone.get(game, "groundItems");
        assertTrue("the kill leaves the drop", Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return BattleTest.items(ground).length > 0;
        }, 8000));
        short[] sword = (short[]) BattleTest.items(ground)[0];
        assertEquals(2001, sword[0]);

        Phone.set(hero, "startX", x);
        Phone.set(game, "effectiveEnergy", 0);
        assertTrue("a full bag", Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return Arrays.toString(BattleTest.items(Phone.get(game, "alertQueue"))).equals("[背包已满！]");
        }, 3000));
        assertEquals("leaves it lying", 1, BattleTest.items(ground).length);

        Phone.set(game, "effectiveEnergy", 10);
        assertTrue("picked up", Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return BattleTest.items(ground).length == 0;
        }, 3000));
        Object[] bag = BattleTest.items(Phone.get(game, "bagItems"));
        assertEquals(1, bag.length);
        assertEquals(2001, ((short[]) bag[0])[0]);
        // the drop's rolled quality (item[20]) follows the name when it is not 0
        assertEquals("[捡起：铁剑" + (sword[20] != 0 ? sword[20] : "") + "]", Arrays.toString(BattleTest.items(Phone.get(game, "messageQueue"))));

        // three potions (1001, +50 hp) on the '7' shortcut
        Phone.call(game, "createItem", (short) 1001, 1, 3);
        short[] potions = (short[]) BattleTest.items(Phone.get(game, "propItems"))[0];
        Phone.set(game, "key7Item", potions);
        short[] stats = (short[]) Phone.get(game, "stats");
        stats[2] = 50;
        assertTrue(Phone.waitFor(() -> {
            Phone.press('7');
            return stats[2] != 50;
        }, 3000));
        assertEquals(100, stats[2]);
        assertEquals(2, potions[7]);
    }
}
