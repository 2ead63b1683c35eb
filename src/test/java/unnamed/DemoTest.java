package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J27: the shipped JAD (UNITYDEMOMODE) without the upgrade flag is a demo. */
public class DemoTest {
    @Test
    public void theDemoStartsLevel1AtOnceAndKeepsTheOnlineMenuClosed() throws Exception {
        GameScreen screen = LevelSteps.demoToLevel1();
        // no main menu, no name entry: level 1 loads
        LevelSteps.play();
        assertEquals(0, ((Sprite) GameHarness.field("dataSource")).index);
        assertTrue(screen.needsUpgrade());
        assertFalse(screen.isUpgradeDue());

        // quitting the level shows the main menu without the online entry; new game starts level 1 again
        LevelSteps.quitLevel();
        String menu = GameHarness.menuText();
        assertTrue(menu, menu.startsWith("Main menu\n> New game \n"));
        assertFalse(menu, menu.contains("Online"));
        assertTrue(menu, menu.contains("High scores"));
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitState(13, 5000);
        assertEquals(0, ((Sprite) GameHarness.field("dataSource")).index);
    }
}
