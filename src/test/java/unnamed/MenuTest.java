/*
 * Drives the upgraded game through its main menu from one start, with the tests run in name order
 * so that each one begins on the main menu (screen 6) where the one before it ended. Screens are
 * reached by moving the cursor with DOWN or UP and choosing with FIRE or the left soft key, and
 * are left with the right soft key. A listener on the emulator's message channel collects message
 * texts into a shared vector, which the catalog test searches. The exit test runs last because it
 * closes the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu and the screens it opens, played in order from one start of the upgraded game:
 * J4 main menu, J13 help and about, J14 awards gallery, J17 game catalog, J16 exit (last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Static so it outlives each test, and never cleared, so a text shown by any earlier test also
     * counts in the catalog check.
     */
    static final Vector messages = new Vector();

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        // Registered before the game starts, so messages shown during start-up are collected too.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        GameHarness.jad = GameHarness.jadWithoutServer();
        GameHarness.start();
        GameHarness.setUpgraded();
        GameHarness.toMainMenu();
    }

    static void down(int times) throws Exception {
        GameHarness.pressTimes(GameHarness.key(Canvas.DOWN), times);
    }

    @Test
    public void a_j4MainMenuMovesChoosesAndGoesBack() throws Exception {
        // Under this JAD the menu has six rows and no High scores row.
        assertEquals("Main menu\n> New game \n  Awards \n  Options \n  Game catalog \n  Help \n  Exit \n[OK|Back]",
                GameHarness.menuText());
        // Three downs from New game land on Game catalog (row 3), and one UP goes back to Options
        // (row 2), checking both directions.
        down(3);
        GameHarness.press(GameHarness.key(Canvas.UP));
        assertTrue(GameHarness.menuText(), GameHarness.menuText().contains("> Options"));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(7, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
        // up from the first row wraps to Exit; the left soft key chooses like FIRE
        GameHarness.press(GameHarness.key(Canvas.UP));
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Exit's confirmation is screen 21, the same one the right soft key opens in the exit
        // test.
        GameHarness.waitScreen(21, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
    }

    @Test
    public void b_j13HelpTopicsAndAbout() throws Exception {
        // Help is row 4, four downs below New game.
        down(4);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(15, 5000);
        assertEquals("Help\n> Help topic 1 \n  Help topic 2 \n  Help topic 3 \n  Help topic 4 \n  About \n[OK|Back]",
                GameHarness.menuText());
        down(1);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(17, 5000);
        assertEquals("Help topic 2\n> Text of help topic 2. The Delete key deletes the last letter. \n[|Back]",
                GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(15, 5000);
        // After Back the Help cursor is on row 0 again, not on topic 2: four downs from row 0
        // reach About (row 4), where four downs from row 1 would wrap past the five rows.
        down(4);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(20, 5000);
        assertEquals("About\n> Unnamed Game Version 1.0.0 Unnamed \n[|Back]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(15, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
    }

    @Test
    public void c_j14AwardsGalleryAndAnAwardsDetail() throws Exception {
        down(1);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(8, 5000);
        String gallery = GameHarness.menuText();
        // At this fresh start none of the 13 awards is earned, so every box is empty.
        assertTrue(gallery, gallery.startsWith("Awards\n> [ ] Award 1 \n  [ ] Award 2 \n"));
        assertTrue(gallery, gallery.endsWith("  [ ] Award 13 \n[OK|Back]"));
        down(2);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(9, 5000);
        assertEquals("Award 3\n> Score 1,000 points in total. \n[|Back]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(8, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
    }

    @Test
    public void d_j17GameCatalogOpensTheJadsUrl() throws Exception {
        down(3);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(12, 5000);
        assertEquals("Game catalog\n> Open the game catalog? \n[OK|Back]", GameHarness.menuText());
        // OK returns to the main menu; the opened catalog address shows up only in the emulator's
        // messages.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(6, 5000);
        assertTrue(messages.toString(), messages.toString().contains("http://127.0.0.1:8099/catalog"));
    }

    @Test
    public void e_j16ExitYesClosesTheMidlet() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(21, 5000);
        assertEquals("Exit\n> Do you want to exit the game? \n[OK|Back]", GameHarness.menuText());
        // The MIDlet has a context while it runs; after OK the loop polls for up to 5 s until the
        // context is gone.
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.getInstance()));
        GameHarness.press(GameHarness.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(GameMidlet.getInstance()) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.getInstance()));
    }
}
