package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 12: FIRE next to an NPC runs its event script: the portrait dialog with its text from
 * /dialog/dialog.wp, a quest set, gold and items given; a map trigger loads the next script and map.
 */
public class TalkTest {

    /** Puts the hero (a precondition) beside the NPC, waits until it is the target and presses FIRE. */
    static void talkTo(Canvas game, int npc, int x, int y) throws Exception {
        Object hero = NewGameTest.hero(game);
        Phone.set(hero, "startX", Integer.valueOf(x));
        Phone.set(hero, "startY", Integer.valueOf(y));
        assertTrue("NPC " + npc + " is the target", Phone.waitFor(() -> NewGameTest.at(game, "targetId") == npc, 2000));
        Phone.press(Phone.FIRE);
    }

    /** Waits until the dialog box is set up (a few frames) and has grown out of the speaker, so it takes keys. */
    static void boxOpen(Object game) throws Exception {
        assertTrue(Phone.waitForState(game, 20, -1, 2000));
        Thread.sleep(200);
        Object arena = Phone.get(game, "dialogBox");
        assertTrue(Phone.waitFor(() -> NewGameTest.at(arena, "animPhase") == 0, 2000));
    }

    static String text(Object game) throws Exception {
        return new String((char[]) Phone.call(Phone.get(game, "textView"), "getText"));
    }

    @Test
    public void theHunterGivesAQuestAndItsRewardAndTheEastGapLeadsToTown() throws Exception {
        Canvas game = NewGameTest.play();
        Object dialog = Phone.get(game, "eventController");
        Object quests = Phone.get(dialog, "questLog");
        Object arena = Phone.get(game, "dialogBox");

        talkTo(game, 3, 180, 72);
        boxOpen(game);
        assertEquals(3, NewGameTest.at(arena, "speakerId"));
        assertNotNull("the hunter's portrait", Phone.get(arena, "faceImage"));
        assertEquals("能帮我打两只野狼吗？", text(game));
        int lineHeight = ((Integer) Phone.call(Phone.get(game, "font"), "getHeight")).intValue();
        assertTrue("the box holds two lines of text", NewGameTest.at(arena.getClass(), "boxHeight") >= 2 * lineHeight + 12);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> NewGameTest.at(arena, "speakerId") == -1, 2000));
        boxOpen(game);
        assertEquals("好的，包在我身上。", text(game));
        assertTrue(Phone.pressUntilState(game, Phone.FIRE, 0, -1, 2000));
        assertTrue("the quest is taken", Phone.waitFor(() -> ((Integer) Phone.call(quests, "getState", 1)).intValue() == 2, 2000));

        Phone.call(quests, "setState", 1, 3); // as if both wolves were killed
        int gold = NewGameTest.at(game, "gold");
        talkTo(game, 3, 180, 72);
        boxOpen(game);
        assertEquals("多谢！这些金子给你。", text(game));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> NewGameTest.at(game, "gold") == gold + 100, 2000));
        Object bag = Phone.get(game, "bag");
        assertTrue("two of item 1001", Phone.waitFor(() -> ((Integer) Phone.call(bag, "getItemValue", 1001)).intValue() == 2, 2000));

        Object hero = NewGameTest.hero(game);
        Phone.set(hero, "startX", Integer.valueOf(260));
        Phone.set(hero, "startY", Integer.valueOf(176));
        Phone.hold(Phone.RIGHT, 1500);
        assertTrue(Phone.waitFor(() -> "0131.orz".equals(Phone.get(dialog, "eventName")), 3000));
        assertTrue("the town puts the hero at its west gate", Phone.waitFor(() -> Phone.state(game) == 0
                && NewGameTest.at(NewGameTest.hero(game), "startX") == 32 && NewGameTest.at(NewGameTest.hero(game), "startY") == 160, 10000));
    }
}
