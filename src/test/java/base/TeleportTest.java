package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 21: the save point's menu offers "2. 空间传送", locked behind the gift pack: unpaid it offers the
 * purchase, the SMS never goes, and the teleport list stays shut.
 */
public class TeleportTest {

    @Test
    public void unpaidTheTeleportListOffersThePurchaseAndStaysLocked() throws Exception {
        Canvas game = NpcShopTest.toTown();
        Object dialog = Phone.get(game, "eventController");
        NpcShopTest.standBelow(game, 8000);
        for (int i = 0; i < 5 && Phone.state(game) != 22; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(600);
        }
        assertEquals("the save / teleport menu", 22, Phone.state(game));
        Phone.press(Phone.DOWN);
        assertEquals(2, NewGameTest.at(dialog, "menuCursor"));

        assertTrue("unpaid, it offers the gift pack", Phone.pressUntilState(game, Phone.FIRE, 30, -1, 2000));
        Phone.press(Phone.LSK);
        Thread.sleep(1000);
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 22, -1, 2000));
        assertEquals(0, ((Byte) Phone.get(game, "difficulty2")).intValue());
        assertEquals("no teleport list", 0, NewGameTest.at(dialog, "phase"));

        assertTrue("still locked", Phone.pressUntilState(game, Phone.FIRE, 30, -1, 2000));
    }
}
