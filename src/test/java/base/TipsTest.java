package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 24: loading (27) shows a tip from /help/help_load.txt; a tip popup (32) over play shows its text and any key returns. */
public class TipsTest {

    @Test
    public void loadingTipAndTipPopup() throws Exception {
        Canvas game = Phone.toTitleMenu();
        AtomicReference<Object> tip = new AtomicReference<Object>();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> {
            if (Phone.state(game) == 27 && tip.get() == null) {
                tip.set(Phone.get(game, "pageView"));
            }
            return Phone.state(game) == 0;
        }, 10000));
        assertTrue("a loading tip was laid out", tip.get() != null);
        char[] text = (char[]) Phone.call(tip.get(), "getText");
        assertTrue(new String(text).contains("提示"));

        // leaving the SMS shop with unsaved changes pops a tip over the world
        long frame = Phone.frames(game);
        assertTrue("play runs", Phone.waitFor(() -> Phone.frames(game) > frame + 3, 5000));
        assertTrue(Phone.pressUntilState(game, Phone.LSK, 29, -1, 3000));
        Phone.set(game, "dirty", Boolean.TRUE);
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 32, -1, 2000));
        assertEquals("请注意及时保存", Phone.get(game, "tipText"));
        assertTrue("any key returns to play", Phone.pressUntilState(game, '7', 0, -1, 2000));
    }
}
