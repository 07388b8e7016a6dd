/*
 * Plays the scholar's scene from the two-choice question and watches the hero, the dialog and the
 * letterbox bars through reflection, then checks that '#' ends it and that asking again replays
 * it. The second test calls the dialog box and the text view directly, without key presses, to
 * check typed-out and scrolling text.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 13: the scholar's two-choice question starts event command 5 (scene s1, state 19): the letterbox
 * bars come in, the scene moves the hero and opens its portrait dialog through DialogBox; '#' skips the rest,
 * and the question asked again plays the scene again.
 */
public class CutsceneTest {

    @Test
    public void theSceneMovesTheHeroAndHashSkipsIt() throws Exception {
        Canvas game = NewGameTest.play();
        TalkTest.talkTo(game, 4, 100, 140);
        assertTrue("the two-choice question", Phone.waitForState(game, 22, -1, 2000));
        assertTrue("option 1 plays the scene", Phone.pressUntilState(game, Phone.FIRE, 19, -1, 2000));
        assertTrue("the letterbox bars come in", Phone.waitFor(
                () -> NewGameTest.at(game, "letterboxHeight") == NewGameTest.at(game, "letterboxMaxHeight"), 2000));

        Object hero = NewGameTest.hero(game);
        // Tiles are 16 px, so startY 160 is row 10 and startX / 16 must give column 6.
        assertTrue("the scene walks the hero down to tile (6,10)", Phone.waitFor(() -> NewGameTest.at(hero, "startY") == 160, 5000));
        assertEquals(6, NewGameTest.at(hero, "startX") / 16);
        Object arena = Phone.get(game, "dialogBox");
        assertTrue("then the scholar speaks", Phone.waitFor(() -> NewGameTest.at(arena, "speakerId") == 4, 5000));
        assertEquals("很久以前，村外来了一群野狼。", TalkTest.text(game));
        assertEquals(19, Phone.state(game));

        // After '#' the game is back in state 0, and both the story player and the bar height must
        // have been reset rather than left mid-scene.
        assertTrue("'#' ends the scene", Phone.pressUntilState(game, '#', 0, -1, 3000));
        assertTrue((Boolean) Phone.call(Phone.get(game, "storyPlayer"), "isFinished"));
        assertEquals("the bars are gone", 0, NewGameTest.at(game, "letterboxHeight"));

        TalkTest.talkTo(game, 4, 100, 140);
        assertTrue("the question again", Phone.waitForState(game, 22, -1, 2000));
        assertTrue("FIRE on it plays the scene again", Phone.pressUntilState(game, Phone.FIRE, 19, -1, 2000));
    }

    /** Scene command 27 (showScrollText): mode 1 types a text out again after a longer one; mode 2 scrolls it (LyricView mode 9). */
    @Test
    public void sceneTextsTypeOutAndScroll() throws Exception {
        Canvas game = NewGameTest.play();
        Object arena = Phone.get(game, "dialogBox");
        Phone.call(arena, "loadDialog", "0101");
        // Text 30 then 21 checks typing a text out after a longer one; the empty loop counts
        // polls, and frame ends at 301 only if 300 polls never saw the text done.
        for (int text : new int[] { 30, 21 }) {
            Phone.call(arena, "showScrollText", text, 10, 40, 0, 0, 1, 1);
            int frame = 0;
            while (!(Boolean) Phone.call(arena, "isScrollTextDone") && frame++ < 300) {
            }
            assertTrue("text " + text + " is typed out to its end", frame <= 300);
        }

        Object view = Phone.get(game, "textView");
        // Two lines, a red one and then after the escaped newline a plain one, laid out with the
        // game's font and drawn in scroll mode 9 from the start.
        Phone.call(view, "loadTextString", "</D1></c=\"ff0000\">red</c>\\nplain</D1>", 3, "1");
        Phone.call(view, "layoutText", Phone.get(game, "font"), 2, 220, 270);
        Phone.call(view, "setMode", 9);
        Phone.call(view, "resetScroll");
        Image page = Image.createImage(240, 320);
        Phone.call(view, "drawPage", page.getGraphics(), 1, 0, 0);
        int lineHeight = NewGameTest.at(view, "lineHeight");
        // A new mutable image starts white, so any non-white pixel in rows lineHeight to
        // 2*lineHeight-1 shows the second line was drawn.
        int[] secondLine = new int[240 * lineHeight];
        page.getRGB(secondLine, 0, 240, 0, lineHeight, 240, lineHeight);
        assertTrue("the plain line after the red one is drawn", Arrays.stream(secondLine).anyMatch(p -> (p & 0xffffff) != 0xffffff));
    }
}
