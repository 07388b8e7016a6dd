package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 18: the town's NPCs open the shop (25) from their scripts: the potion tab refills hp and sells
 * potions by the count, the gamble tab sells a random piece at once, and the challenge tab starts 5301.orz;
 * a full bag buys more room with gold.
 */
public class NpcShopTest {

    static int gold(Object game) throws Exception {
        return ((Integer) Phone.get(game, "gold")).intValue();
    }

    static int count(Object game, String list) throws Exception {
        return ((Integer) Phone.call(Phone.get(game, list), "count")).intValue();
    }

    /** A new game, walked through the east gap of the village into the town. */
    static Canvas toTown() throws Exception {
        Canvas game = NewGameTest.play();
        walkToTown(game);
        return game;
    }

    /** From the village outskirts through the east gap into the town. */
    static void walkToTown(Canvas game) throws Exception {
        Object dialog = Phone.get(game, "eventController");
        String village = (String) Phone.get(dialog, "eventName");
        Object hero = NewGameTest.hero(game);
        Phone.set(hero, "startX", 280);
        Phone.set(hero, "startY", 176);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue(Phone.waitFor(() -> !village.equals(Phone.get(dialog, "eventName")), 5000));
        assertTrue(Phone.waitForState(game, 0, -1, 10000));
        Thread.sleep(1500);
    }

    /** From the village with 1000 gold through the town into the arena. */
    static void villageToArena(Canvas game) throws Exception {
        walkToTown(game);
        Phone.set(game, "gold", 1000);
        toArena(game);
    }

    /** From the town, the arena master's 挑战: the ticket is bought, 5301.orz starts and its opening message is closed. */
    static void toArena(Canvas game) throws Exception {
        standBelow(game, 8007);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 25, -1, 3000));
        assertEquals("the challenge tab", 4, NewGameTest.at(Phone.get(game, "bag"), "shopTab"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> "5301.orz".equals(Phone.get(Phone.get(game, "eventController"), "eventName")), 5000));
        assertTrue("the challenge's opening message", Phone.waitForState(game, 20, -1, 10000));
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 2000));
    }

    /** Puts the hero just below the NPC of this role code and waits until it is the target. */
    static void standBelow(Object game, int role) throws Exception {
        Object npcs = Phone.get(game, "npcs");
        for (int i = 0; i < count(game, "npcs"); i++) {
            Object npc = Phone.call(npcs, "getItem", i);
            if (NewGameTest.at(npc, "roleCode") == role) {
                Object hero = NewGameTest.hero(game);
                Phone.set(hero, "startX", NewGameTest.at(npc, "startX"));
                Phone.set(hero, "startY", NewGameTest.at(npc, "startY") + 20);
                int id = NewGameTest.at(npc, "id");
                assertTrue(Phone.waitFor(() -> NewGameTest.at(game, "targetId") == id, 2000));
                return;
            }
        }
        throw new AssertionError("no NPC " + role);
    }

    @Test
    public void potionsAreBoughtTheGambleSellsAtOnceAndTheChallengeStarts() throws Exception {
        Canvas game = toTown();
        Object bag = Phone.get(game, "bag");
        short[] stats = (short[]) Phone.get(game, "stats");
        stats[2] = 30;
        Phone.set(game, "gold", 1000);

        standBelow(game, 8005);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 25, -1, 3000));
        assertEquals("the potion tab", 2, NewGameTest.at(bag, "shopTab"));
        assertEquals("opening it refills hp", 120, stats[2]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("买 asks how many", 25, NewGameTest.at(bag, "actionState"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("two at 20 gold", 960, gold(game));
        assertEquals(1, count(game, "propItems"));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));

        standBelow(game, 8006);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 25, -1, 3000));
        assertEquals("the gamble tab", 1, NewGameTest.at(bag, "shopTab"));
        Phone.press(Phone.FIRE);
        assertEquals("a random piece, bought at once", 1, count(game, "bagItems"));
        assertTrue(gold(game) < 960);
        Phone.press(Phone.RSK);
        Phone.press(Phone.RSK);
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));

        int before = gold(game);
        toArena(game);
        assertEquals("挑战 costs the ticket's price", before - 100, gold(game));
        assertNotEquals(25, Phone.state(game));
    }

    /** In the merchant's tab: 买 on the selected piece, the success box closed again. */
    static void buy(Canvas game) throws Exception {
        Object bag = Phone.get(game, "bag");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        if (Phone.state(game) == 25 && NewGameTest.at(bag, "actionState") == 23) {
            Phone.press(Phone.FIRE);
        }
    }

    /**
     * A full bag offers more room (purchase kind 5) for 4000 gold: RSK leaves the offer, too little
     * gold turns it into the gold offer, enough gold buys ten places; the game thread goes on at every key.
     */
    @Test
    public void aFullBagBuysMoreRoomWithGold() throws Exception {
        Canvas game = toTown();
        Phone.set(game, "gold", 10000);
        standBelow(game, 8002);
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 25, -1, 3000));
        for (int i = 0; i < 10; i++) {
            buy(game);
        }
        assertEquals("the bag is full", 0, NewGameTest.at(game, "effectiveEnergy"));
        int gold = 1000;
        Phone.set(game, "gold", gold);

        buy(game);
        assertTrue(Phone.waitForState(game, 30, -1, 2000));
        assertEquals(5, NewGameTest.at(game, "purchaseKind"));
        assertTrue("RSK leaves the offer", Phone.pressUntilState(game, Phone.RSK, 25, -1, 2000));
        assertTrue(Phone.running(game));

        buy(game);
        assertTrue(Phone.waitForState(game, 30, -1, 2000));
        Phone.press(Phone.LSK);
        assertTrue(Phone.running(game));
        assertEquals("too little gold: the gold offer", 2, NewGameTest.at(game, "purchaseKind"));
        assertEquals(30, Phone.state(game));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 25, -1, 2000));
        assertTrue(Phone.running(game));

        Phone.set(game, "gold", gold + 4000);
        buy(game);
        assertTrue(Phone.waitForState(game, 30, -1, 2000));
        Phone.press(Phone.LSK);
        assertTrue(Phone.running(game));
        assertEquals("4000 gold taken", gold, gold(game));
        assertEquals("ten more places", 20, NewGameTest.at(game, "energy"));
        assertEquals("its result page", 1, NewGameTest.at(game, "dialogPhase"));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 25, -1, 2000));
        assertTrue(Phone.running(game));
        buy(game);
        assertEquals("the next piece fits", 11, count(game, "bagItems"));
    }
}
