package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shipped demo from its first start, in order: J31 an interruption (hideNotify) on the sound
 * prompt, J3 the sound prompt's countdown, J31 interruptions during play (hideNotify, pauseApp).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptionTest {

    @BeforeClass
    public static void startToTheSoundPrompt() throws Exception {
        GameHarness.start();
        GameHarness.waitScreen(0, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(1, 10000);
    }

    static int countdownShown() throws Exception {
        GraphicsWrapper view = (GraphicsWrapper) GameHarness.field("menuView");
        String line = new String(view.getDescriptionLines()[0]);
        assertTrue(line, line.startsWith("Sound is on ("));
        return Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
    }

    @Test
    public void a_j31HidingTheCanvasPausesTheSoundPrompt() throws Exception {
        GameHarness.screen.hideNotify();
        GameHarness.waitState(16, 5000);
        assertEquals("Paused\n> Press any key \n[|]", GameHarness.menuText());
        GameHarness.screen.showNotify();
        Thread.sleep(1500);
        assertEquals(16, GameHarness.state());
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(1, 5000);
    }

    @Test
    public void b_j3SoundPromptCountsDownAndKeepsTheSetting() throws Exception {
        int first = countdownShown();
        Thread.sleep(2500);
        assertTrue(countdownShown() < first);
        GameHarness.waitScreen(3, 15000);
        assertTrue(GameHarness.screen.isSoundEnabled());
        RecordStore store = RecordStore.openRecordStore("settings", false);
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertTrue(settings.readBoolean());
    }

    @Test
    public void c_j31HidingTheCanvasDuringPlayOpensThePauseMenu() throws Exception {
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(5, 5000);
        LevelSteps.play();

        GameHarness.screen.hideNotify();
        LevelSteps.waitScreen(9, 53);
        GameHarness.screen.showNotify();
        Thread.sleep(1000);
        assertEquals(9, GameHarness.state());
        // row 0 resumes
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitState(10, 5000);

        // the phone pauses the MIDlet (a call) and starts it again: the pause menu stays until row 0
        GameMidlet.getInstance().pauseApp();
        GameHarness.waitState(9, 5000);
        GameMidlet.getInstance().startApp();
        Thread.sleep(1000);
        assertEquals(9, GameHarness.state());
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitState(10, 5000);
    }

    @Test
    public void d_j31HidingTheCanvasTwiceWhileTheMenuLoadsBringsBackItsText() throws Exception {
        // quit: pause, the quit row, yes; state 2 loads the main menu under screen 34
        LevelSteps.quitPrompt();
        GameHarness.screen.keyPressed(GameHarness.key(GameHarness.FIRE));
        LevelSteps.waitScreen(2, 34);
        GraphicsWrapper loading = (GraphicsWrapper) GameHarness.field("menuView");
        char[][] text = loading.getMessageLines();
        // hidden, the loading stops and "Paused" stands in the text; a call then pauses the MIDlet
        // too, which brings the text back and goes on loading
        GameHarness.screen.hideNotify();
        Thread.sleep(1000);
        assertEquals(2, GameHarness.state());
        assertEquals("Paused", new String(loading.getMessageLines()[0]));
        GameMidlet.getInstance().pauseApp();
        GameHarness.waitScreen(6, 20000);
        assertSame(text, loading.getMessageLines());
    }
}
