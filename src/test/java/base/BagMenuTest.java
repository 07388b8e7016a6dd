/*
 * Drives the bag screen in a live game through reflection: stats and items are planted in the
 * game's arrays, key presses move through tabs and action menus, and the same arrays are read back
 * to see what each action changed. The chest test needs a quest reward and a shop purchase before
 * it opens the bag, and questTipHeight opens and closes the bag itself so it can run twice in one
 * game.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 17: RSK in play opens the bag (24); LEFT/RIGHT cycle its six tabs, FIRE enters one, RSK backs out.
 * Free attribute points are committed on the first tab; the bag tab uses a potion and sells the rest,
 * opens a chest with its key and identifies the loot with the scroll.
 */
public class BagMenuTest {

    /**
     * Casts to Number so that byte, short and int fields of the bag all read the same way.
     */
    static int bag(Object game, String field) throws Exception {
        return ((Number) Phone.get(Phone.get(game, "bag"), field)).intValue();
    }

    /** Paints the bag into an off-screen 240x320 image; a drawing error fails the test. */
    static void paints(Object bag) throws Exception {
        Phone.call(bag, "paintPanel", Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void pointsAreSpentAPotionIsUsedAndTheRestSold() throws Exception {
        Canvas game = NewGameTest.play();
        short[] stats = (short[]) Phone.get(game, "stats");
        // Five free points to spend, and hp set to 50 so the potion's heal of 50 shows as 100;
        // createItem plants a stack of three of item 1001.
        stats[21] = 5;
        stats[2] = 50;
        Phone.call(game, "createItem", (short) 1001, 0, 3);
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 24, -1, 5000));

        Phone.press(Phone.LEFT);
        assertEquals("the tabs wrap from 0 to the system tab", 5, bag(game, "mode"));
        // From tab 5, seven RIGHT presses visit tabs 0 to 5 and wrap to 0 again, painting every
        // tab before each move.
        for (int tab = 0; tab < 7; tab++) {
            paints(Phone.get(game, "bag"));
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, bag(game, "mode"));
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.FIRE, 30);
        Thread.sleep(200);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // The points still unspent in stats[21] give the number spent; the first attribute is
        // expected to start at 5, so it must rise by exactly that many.
        int spent = 5 - stats[21];
        assertTrue("points were committed", spent > 0);
        assertEquals("to the first attribute", 5 + spent, stats[12]);
        Phone.press(Phone.RSK);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, bag(game, "mode"));
        // Three FIRE presses lead from the tab row into the first item's action menu.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("the potion's action menu", 24, bag(game, "actionState"));
        Phone.press(Phone.FIRE);
        assertEquals("使用 heals 50", 100, stats[2]);
        short[] potion = (short[]) Phone.call(Phone.get(game, "propItems"), "getItem", 0);
        // The stack's count sits at DURABILITY_INDEX, so using one potion takes it from 3 to 2.
        assertEquals(2, potion[((Integer) Phone.get(game.getClass(), "DURABILITY_INDEX")).intValue()]);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("卖 asks how many", 25, bag(game, "actionState"));
        // RIGHT sets the amount to the two potions left; at 10 gold each the gold reads 20, and
        // the emptied stack leaves propItems.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("two sold at 10 gold", 20, ((Integer) Phone.get(game, "gold")).intValue());
        assertEquals(0, ((Integer) Phone.call(Phone.get(game, "propItems"), "count")).intValue());

        Phone.press(Phone.RSK);
        Phone.press(Phone.RSK);
        assertTrue("RSK on the tab row closes the bag", Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));
    }

    static int has(Object game, int id) throws Exception {
        return ((Integer) Phone.call(Phone.get(game, "bag"), "getItemValue", id)).intValue();
    }

    /** Moves down the focused list of the bag tab to the item of this id. */
    static void select(Object game, int id) throws Exception {
        Object panel = Phone.get(Phone.get(game, "bag"), "inventoryPanel");
        // Each failed check presses DOWN once and waitFor repeats the check, so the list is walked
        // until the item is selected or 5 s pass.
        assertTrue("item " + id + " in the list", Phone.waitFor(() -> {
            short[] item = (short[]) Phone.call(panel, "getSelectedItem");
            if (item != null && item[0] == id) {
                return true;
            }
            Phone.press(Phone.DOWN);
            return false;
        }, 5000));
    }

    @Test
    public void aChestOpensWithItsKeyAndTheScrollIdentifiesTheLoot() throws Exception {
        Canvas game = NewGameTest.play();
        // The hunter's quest: talk to npc 3 at (180,72) and accept, kill every grey wolf (7001) on
        // the map, then talk again for the reward.
        TalkTest.talkTo(game, 3, 180, 72);
        TalkTest.boxOpen(game);
        Phone.press(Phone.FIRE);
        TalkTest.boxOpen(game);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 2000));
        for (Object wolf : BattleTest.items(Phone.get(game, "enemies"))) {
            if (((Integer) Phone.get(wolf, "monsterId")).intValue() == 7001) {
                BattleTest.kill(game, wolf);
            }
        }
        TalkTest.talkTo(game, 3, 180, 72);
        TalkTest.boxOpen(game);
        Phone.press(Phone.FIRE);
        assertTrue("the hunter's reward: two chests and a key", Phone.waitFor(() -> has(game, 1008) == 2 && has(game, 1034) == 1, 3000));

        NpcShopTest.walkToTown(game);
        Phone.set(game, "gold", 1000);
        NpcShopTest.standBelow(game, 8005);
        // Standing below 8005 and pressing FIRE opens the shop (state 25); three FIRE presses on
        // the scroll buy one.
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 25, -1, 3000));
        select(game, 1038);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("the potion seller's identify scroll", 1, has(game, 1038));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));

        assertTrue(Phone.pressUntilState(game, Phone.RSK, 24, -1, 5000));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        select(game, 1008);
        Phone.press(Phone.FIRE);
        assertEquals("打开 first", "8", Phone.call(Phone.get(Phone.get(game, "bag"), "actionList"), "getItem", 0));
        Phone.press(Phone.FIRE);
        assertEquals("the key is used", 0, has(game, 1034));
        assertEquals(1, has(game, 1008));
        // The loot array is held so the later identify can be checked on this same object; a
        // non-zero slot 21 marks it unidentified.
        short[] loot = (short[]) Phone.call(Phone.get(game, "bagItems"), "getItem", 0);
        assertTrue("black-iron loot", loot[0] >= 2012 && loot[0] <= 2035);
        assertTrue("not yet identified", loot[21] != 0);
        Phone.press(Phone.FIRE);

        Phone.press(Phone.FIRE);
        // With the key spent, opening the second chest offers a key for purchase (state 30, kind
        // 3); the failed payment must return to the bag with nothing added.
        assertTrue("no key: the key offer", Phone.pressUntilState(game, Phone.FIRE, 30, -1, 2000));
        assertEquals(3, NewGameTest.at(game, "purchaseKind"));
        PurchaseUnpaidTest.sendAndFail(game);
        assertTrue(Phone.waitForState(game, 24, -1, 2000));
        assertEquals("no key was given", 0, has(game, 1034));
        assertEquals(1, has(game, 1008));

        Phone.press(Phone.RSK);
        // RSK backs out to the tab row and LEFT picks the tab before the bag tab, whose first
        // action on the loot is 鉴定.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("鉴定 first", "2", Phone.call(Phone.get(Phone.get(game, "bag"), "actionList"), "getItem", 0));
        Phone.press(Phone.FIRE);
        assertEquals("identified", 0, loot[21]);
        assertEquals("the scroll is used", 0, has(game, 1038));
    }

    /** Opens the bag's quest log, returns the height of its first quest's tip, and closes the bag. */
    static int questTipHeight(Canvas game) throws Exception {
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 24, -1, 5000));
        // RIGHT is pressed only while the tab is not 4, so the loop stops on the quest log
        // whichever tab the bag opens on.
        assertTrue("the quest log tab", Phone.waitFor(() -> {
            if (bag(game, "mode") != 4) {
                Phone.press(Phone.RIGHT);
            }
            return bag(game, "mode") == 4;
        }, 5000));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue("the quest's tip", Phone.waitFor(() -> bag(game, "actionState") == 23, 2000));
        int height = bag(game, "boxHeight");
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 0, -1, 5000));
        return height;
    }

    @Test
    public void aDoneQuestsTipHasAsManyLinesAsAnOpenOnes() throws Exception {
        Canvas game = NewGameTest.play();
        byte[] states = (byte[]) Phone.get(Phone.get(Phone.get(game, "eventController"), "questLog"), "states");
        // Quest 1's state byte is set to 2 and then to 3, and the two tips must come out with the
        // same box height.
        states[1] = 2;
        int open = questTipHeight(game);
        states[1] = 3;
        assertEquals("both texts of the hunter's quest take one line", open, questTipHeight(game));
    }
}
