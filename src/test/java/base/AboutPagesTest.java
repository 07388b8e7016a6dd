/*
 * Walks the title menu to its about and story items and checks that each opens a text of two or
 * more pages that RIGHT and LEFT page through and RSK leaves.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: menu items 6 (about, 28/5) and 7 (story, 28/6) show text pages; LEFT/RIGHT page, RSK goes back. */
public class AboutPagesTest {

    static int page(Object game) throws Exception {
        return ((Integer) Phone.get(game, "currentPage")).intValue();
    }

    /**
     * Needs the cursor already on the item; phase is the sub-state that item opens, and RSK must
     * restore phase 3 before the next item can be chosen.
     */
    static void pageThroughAndBack(Object game, int phase) throws Exception {
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 28, phase, 2000));
        Object pages = Phone.get(game, "pageView");
        assertTrue(((Integer) Phone.call(pages, "getPageCount")).intValue() >= 2);
        assertEquals(1, page(game));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> page(game) == 2, 1000));
        Phone.press(Phone.LEFT);
        assertTrue(Phone.waitFor(() -> page(game) == 1, 1000));
        assertTrue(Phone.pressUntilState(game, Phone.RSK, 28, 3, 2000));
    }

    @Test
    public void aboutAndStoryPage() throws Exception {
        Canvas game = Phone.toTitleMenu();
        // Four LEFT presses reach item 6 from where the menu starts; once phase 3 is back, one
        // more LEFT reaches item 7.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(Phone.waitFor(() -> TitleMenuTest.item(game) == 6, 1000));
        pageThroughAndBack(game, 5);
        Phone.press(Phone.LEFT);
        assertTrue(Phone.waitFor(() -> TitleMenuTest.item(game) == 7, 1000));
        pageThroughAndBack(game, 6);
    }
}
