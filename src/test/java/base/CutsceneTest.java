package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 13: the scholar's two-choice question starts event command 5 (scene s1, state 19): the letterbox
 * bars come in, the scene moves the hero and opens its portrait dialog through DialogBox; '#' skips the rest.
 */
public class CutsceneTest {

    @Test
    public void theSceneMovesTheHeroAndHashSkipsIt() throws Exception {
        Canvas game = NewGameTest.play();
        TalkTest.talkTo(game, 4, 100, 140);
        assertTrue("the two-choice question", Phone.waitForState(game, 22, -1, 2000));
        assertTrue("option 1 plays the scene", Phone.pressUntilState(game, Phone.FIRE, 19, -1, 2000));
        assertTrue("the letterbox bars come in", Phone.waitFor(
                () -> NewGameTest.at(game, "comboCount") == NewGameTest.at(game, "eventDelay"), 2000));

        Object hero = NewGameTest.hero(game);
        assertTrue("the scene walks the hero down to tile (6,10)", Phone.waitFor(() -> NewGameTest.at(hero, "startY") == 160, 5000));
        assertEquals(6, NewGameTest.at(hero, "startX") / 16);
        Object arena = Phone.get(game, "arena");
        assertTrue("then the scholar speaks", Phone.waitFor(() -> NewGameTest.at(arena, "speakerId") == 4, 5000));
        assertEquals("很久以前，村外来了一群野狼。", TalkTest.text(game));
        assertEquals(19, Phone.state(game));

        assertTrue("'#' ends the scene", Phone.pressUntilState(game, '#', 0, -1, 3000));
        assertTrue((Boolean) Phone.call(Phone.get(game, "config"), "isLoaded"));
        assertEquals("the bars are gone", 0, NewGameTest.at(game, "comboCount"));
    }
}
