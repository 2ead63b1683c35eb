package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J26 unlock codes ('#' and digits) typed on the menu screens that take them, upgraded game. */
public class CodeTest {

    static void type(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            GameHarness.press(c == '#' ? Canvas.KEY_POUND : Canvas.KEY_NUM0 + (c - '0'));
        }
    }

    static int lockState(int stage) throws Exception {
        return ((Animator) GameHarness.field("hudRenderer")).getLockState(stage);
    }

    @Test
    public void unlockCodesOnTheMainMenuTheExitScreenAndTheAwards() throws Exception {
        GameHarness.jad = GameHarness.jadWithoutServer();
        GameHarness.start();
        GameHarness.setUpgraded();
        GameHarness.toMainMenu();

        // main menu: one extra, then all of them, then nothing is left
        type("#993479");
        GameHarness.waitScreen(31, 5000);
        assertEquals("Progress\n> Progress: Stage 2, level 3 \n[OK|]", GameHarness.menuText());
        assertEquals(2, lockState(1));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(6, 5000);
        type("#749761");
        GameHarness.waitScreen(33, 5000);
        assertEquals(3, lockState(6));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(6, 5000);
        type("#749761");
        GameHarness.waitScreen(32, 5000);
        assertEquals("Progress\n> Nothing to unlock. \n[OK|]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(6, 5000);

        // a stage code counts only on the exit screen: stage 4 gets lock state 0 (variant 1)
        type("#117741");
        assertEquals(3, lockState(4));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(21, 5000);
        type("#117741");
        assertEquals(0, lockState(4));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);

        // awards: #3939 marks every award, and the gallery is redrawn
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(8, 5000);
        type("#3939");
        String gallery = GameHarness.menuText();
        assertTrue(gallery, gallery.startsWith("Awards\n> [x] Award 1 \n  [x] Award 2 \n"));
        assertTrue(gallery, gallery.endsWith("  [x] Award 13 \n[OK|Back]"));
    }
}
