/*
 * Calls the canvas's item methods directly through Phone.call, on a game from BattleTest.newGame.
 * loadItemData gives an id's raw short row, and applyModifier rewrites that row in place by its
 * quality slot and a mode. createItem puts a generated item into the prop list or the bag and uses
 * up bag room. Each row(2001) call is expected to give the table values again, although earlier
 * rows were changed.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Item generation in the running game: the item tables, the quality modifiers, and createItem into the bag. */
public class ItemTest {

    static Canvas game;

    @BeforeClass
    public static void play() throws Exception {
        game = BattleTest.newGame();
    }

    static short[] row(int id) throws Exception {
        // The id is cast to short so that Phone.call passes it boxed as a Short.
        return (short[]) Phone.call(game, "loadItemData", (short) id);
    }

    /** The iron sword's row after applyModifier mode 1 at the given quality. */
    static short[] sword(int quality) throws Exception {
        short[] item = row(2001);
        // Slot 20 carries the quality that applyModifier reads; slot 21 is preset to 9 so the
        // assertion can see it cleared.
        item[20] = (short) quality;
        item[21] = 9;
        Phone.call(game, "applyModifier", item, 1);
        assertEquals("slot 21 is cleared", 0, item[21]);
        return item;
    }

    @Test
    public void tablesAndQualities() throws Exception {
        short[] potion = row(1001);
        assertArrayEquals(new short[] { 1001, 5, 1, 20, 10, 50, 0, 1, 2 }, potion);
        assertEquals("小红药", Phone.call(game, "loadItemName", (short) 1001));
        assertEquals("铁剑", Phone.call(game, "loadItemName", (short) 2001));
        short[] prop = potion.clone();
        Phone.call(game, "applyModifier", prop, 1);
        assertArrayEquals("props are never changed", potion, prop);

        // the sword's attack is 4..8
        short[] plain = sword(0);
        assertEquals(4, plain[9]);
        assertEquals(8, plain[10]);
        // qualities 1 and 2 roll affixes; effects 14 and 15 add to slot 10 as well
        short[] rare = sword(2);
        assertEquals("x 1.5", 6, rare[9]);
        assertTrue("an effect affix", rare[24] >= 10 && rare[24] <= 20);
        // The affix is random, so the value 12 (8 x 1.5) is checked only when the roll missed the
        // two effects that also change slot 10.
        if (rare[24] != 14 && rare[24] != 15) {
            assertEquals(12, rare[10]);
        }
        short[] epic = sword(3);
        // Quality 3 gives 4 x 2 + 20 = 28 and 8 x 2 + 20 = 36; quality 4 gives 4 x 3 + 40 = 52 and
        // 8 x 3 + 40 = 64.
        assertEquals("x 2 + 20", 28, epic[9]);
        assertEquals(36, epic[10]);
        assertEquals("level affix", 21, epic[23]);
        short[] legend = sword(4);
        assertEquals("x 3 + 40", 52, legend[9]);
        assertEquals(64, legend[10]);
        assertEquals("kind 1, level 1 affix", 33, legend[24]);

        short[] jitter = row(2001);
        Phone.call(game, "applyModifier", jitter, 0);
        // Mode 0 is random, so the test allows a spread of 1 on the low attack and 3 on the high
        // one rather than exact values.
        assertTrue("mode 0 jitters", Math.abs(jitter[9] - 4) <= 1 && Math.abs(jitter[10] - 8) <= 3);
    }

    @Test
    public void createItemFillsTheBag() throws Exception {
        Phone.call(game, "createItem", (short) 1001, 1, 98);
        // 98 and then 3 of one potion: the first stack fills to 99 in slot 7, and the remaining 2
        // start a second stack.
        Phone.call(game, "createItem", (short) 1001, 1, 3);
        Object[] props = BattleTest.items(Phone.get(game, "propItems"));
        assertEquals("a stack tops up to 99, the rest starts another", 2, props.length);
        assertEquals(99, ((short[]) props[0])[7]);
        assertEquals(2, ((short[]) props[1])[7]);

        ((short[]) Phone.get(game, "stats"))[1] = 3;
        int room = ((Integer) Phone.get(game, "effectiveEnergy")).intValue();
        short[] sword = (short[]) Phone.call(game, "createItem", (short) 2001, 2, 1);
        assertEquals("quality", 2, sword[20]);
        assertEquals("the hero's level", 3, sword[22]);
        assertEquals(sword, BattleTest.items(Phone.get(game, "bagItems"))[0]);
        assertEquals("one place fewer", room - 1, Phone.get(game, "effectiveEnergy"));
        // With no room left, createItem returns null and the bag keeps its single sword.
        Phone.set(game, "effectiveEnergy", 0);
        assertNull("a full bag", Phone.call(game, "createItem", (short) 2001, 2, 1));
        assertEquals(1, BattleTest.items(Phone.get(game, "bagItems")).length);
    }
}
