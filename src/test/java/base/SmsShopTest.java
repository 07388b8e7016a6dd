package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 19: LSK in play opens the SMS shop (29); an offer opens the purchase dialog (30) whose text
 * comes from /dcn.bin through unnamed.PayCodes; "点播" tries the phone's SMS, which never sends here,
 * so the purchase ends unpaid and the keys lead back to play.
 */
public class SmsShopTest {

    static String offer(Object game) throws Exception {
        return new String((char[]) Phone.call(Phone.get(game, "pageView"), "getText"));
    }

    @Test
    public void theGiftPackOfferIsBuiltFromDcnAndEndsUnpaid() throws Exception {
        Canvas game = NewGameTest.play();
        assertTrue(Phone.pressUntilState(game, Phone.LSK, 29, -1, 2000));
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 30, -1, 2000));
        assertEquals(0, NewGameTest.at(game, "purchaseKind"));
        String text = offer(game);
        assertTrue(text, text.startsWith("点击“点播”，您将获取游戏大礼包"));
        assertTrue("the order's description from /dcn.bin: " + text, text.contains("desc one"));
        assertTrue(text, text.contains("2元/条，合计4元"));

        Phone.press(Phone.LSK);
        assertTrue("the SMS fails", Phone.waitFor(() -> NewGameTest.at(game, "dialogPhase") == 2, 3000));
        assertEquals("never sent", null, Phone.get(game, "sentAddress"));
        assertEquals("unpaid", 0, ((Byte) Phone.get(game, "difficulty2")).intValue());
        assertFalse((Boolean) Phone.call(game, "isPurchased"));
        Phone.press(Phone.RSK);
        assertTrue("back to the offer", Phone.waitFor(() -> NewGameTest.at(game, "dialogPhase") == 0, 2000));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 29, -1, 2000));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 0, -1, 2000));
    }
}
