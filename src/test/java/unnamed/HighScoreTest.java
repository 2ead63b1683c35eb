package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J12 the local high-score table. The main menu offers it only without online services, so the
 * game starts from a JAD without an operator community (J28: no online rows, no server).
 */
public class HighScoreTest {

    @Test
    public void localTableScrollsWithMoreAndGoesBack() throws Exception {
        GameHarness.jad = GameHarness.jadWith(new String[] {"OPERATORCOMMUNITY: none"});
        GameHarness.start();
        GameHarness.setUpgraded();
        GameHarness.toMainMenu();
        assertEquals("Main menu\n> New game \n  Awards \n  Options \n  Game catalog \n  High scores \n  Help \n  Exit \n[OK|Back]",
                GameHarness.menuText());
        GameHarness.pressTimes(GameHarness.key(Canvas.DOWN), 4);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(13, 5000);
        String table = GameHarness.menuText();
        assertTrue(table, table.startsWith("High scores\n> 1. ANNA - 1000000 \n  2. BORIS - 950000 \n"));
        assertTrue(table, table.endsWith("  10. JONAS - 550000 \n[More|Back]"));

        // "More" scrolls a page at a time; at the end of the list the key goes away
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.screen.getScrollRow() > 0);
        for (int i = 0; i < 10 && GameHarness.menuText().endsWith("[More|Back]"); i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        assertTrue(GameHarness.menuText().endsWith("[|Back]"));
        assertTrue(GameHarness.screen.isLastPage());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
    }
}
