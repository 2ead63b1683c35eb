package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J27 over the online jobs: with the shipped JAD (demo) and no upgrade flag the online menu stays closed. */
public class OnlineDemoTest {
    @Test
    public void theDemoNeverOpensTheOnlineMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitScreen(0, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(1, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        // no nickname check: straight on to the splash screens and the first level
        GameHarness.waitScreen(3, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(5, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitState(18, 10000);
        // quit the level from the pause menu: the main menu has no online row
        OnlineTest.quitToMainMenu();
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Main menu\n> New game \n  Awards \n"));
        assertNull(GameHarness.field("indicator"));
    }
}
