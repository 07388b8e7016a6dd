package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Every purchase ends unpaid: the SMS never goes, so no offer kind grants anything, the dialog never
 * counts as bought and the paid locks (gift pack, run, second save slot) stay shut.
 */
public class PurchaseUnpaidTest {

    static int count(Object game, String list) throws Exception {
        return ((Integer) Phone.call(Phone.get(game, list), "count")).intValue();
    }

    static int stat(Object game, int i) throws Exception {
        return ((short[]) Phone.get(game, "stats"))[i];
    }

    /** In the purchase dialog: "点播" through the pages until the SMS is tried and fails, then back out. */
    static void sendAndFail(Canvas game) throws Exception {
        for (int i = 0; i < 6 && NewGameTest.at(game, "dialogPhase") == 0; i++) {
            Phone.press(Phone.LSK);
        }
        assertTrue("the SMS fails", Phone.waitFor(() -> NewGameTest.at(game, "dialogPhase") == 2, 3000));
        assertFalse((Boolean) Phone.call(game, "isPurchased"));
        Phone.press(Phone.RSK);
        assertTrue(Phone.waitFor(() -> NewGameTest.at(game, "dialogPhase") == 0, 2000));
        Phone.press(Phone.RSK);
    }

    @Test
    public void noOfferKindGrantsAnything() throws Exception {
        Canvas game = NewGameTest.play();
        Phone.set(game, "gold", Integer.valueOf(1000));
        int items = count(game, "bagItems");
        int level = stat(game, 1);
        int energy = NewGameTest.at(game, "energy");
        byte[] sends = ((byte[]) Phone.get(game, "keyCodes")).clone();

        assertTrue(Phone.pressUntilState(game, Phone.LSK, 29, -1, 2000));
        for (int kind = 0; kind < 5; kind++) {
            assertTrue(Phone.pressUntilState(game, Phone.FIRE, 30, -1, 2000));
            assertEquals(kind, NewGameTest.at(game, "purchaseKind"));
            sendAndFail(game);
            assertTrue(Phone.waitForState(game, 29, -1, 2000));
            Phone.press(Phone.DOWN);
        }
        assertTrue("no save reminder: nothing was bought", Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));

        // kind 5, more bag space, opens when the bag is full; with less than 4000 gold it offers the gold SMS
        Phone.call(game, "openPurchase", 5, 1);
        assertTrue(Phone.waitForState(game, 30, -1, 2000));
        sendAndFail(game);
        assertTrue(Phone.waitForState(game, 0, -1, 2000));

        assertEquals("gift pack (teleport, double save) still locked", 0, ((Byte) Phone.get(game, "difficulty2")).intValue());
        assertTrue(((Byte) Phone.get(game, "screenMode")).intValue() < 2);
        assertEquals("run still locked", 0, ((Byte) Phone.get(game, "lockB")).intValue());
        assertFalse((Boolean) Phone.get(NewGameTest.hero(game), "paused"));
        assertEquals("no gold", 1000, NewGameTest.at(game, "gold"));
        assertEquals("no keys", items, count(game, "bagItems"));
        assertEquals("no level", level, stat(game, 1));
        assertEquals("no bag space", energy, NewGameTest.at(game, "energy"));
        assertArrayEquals("no SMS counted", sends, (byte[]) Phone.get(game, "keyCodes"));
    }
}
