package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From one start of the upgraded game, in order: J6 the level picker, J7 loading level 1 and its
 * intro, J9 pause, resume and restart, and J6 the replay of a passed level (left by J9's quit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPickerTest {
    @BeforeClass
    public static void newGame() throws Exception {
        LevelSteps.newGameToPicker(GameHarness.jadWithoutServer());
    }

    static int cursor() throws Exception {
        return LevelSteps.intField("currentIndex");
    }

    static String subtitle() throws Exception {
        return new String(((char[][]) GameHarness.field("subtitleLines"))[0]);
    }

    /** Day column i (0-4) of the picker's row has a pixel of colour rgb. */
    static boolean dayDrawnIn(int column, int rgb) throws Exception {
        int x = 2 * (LevelSteps.intField("dayColumnX") + LevelSteps.intField("dayColumnInset")
                + column * (LevelSteps.intField("dayColumnWidth") + LevelSteps.intField("dayColumnGap")));
        int y = 2 * LevelSteps.intField("dayRowY");
        int[] rgbs = new int[24 * 16];
        GameHarness.snapshot().getRGB(rgbs, 0, 24, x - 12, y, 24, 16);
        for (int i = 0; i < rgbs.length; i++) {
            if ((rgbs[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_j6PickerMovesOverThirtyLevelsAndOnlyTheUnlockedOneStarts() throws Exception {
        assertEquals(0, cursor());
        assertEquals("Level 1-1", subtitle());
        assertEquals("OK", new String(GameHarness.screen.leftSoftKey));
        assertEquals("Back", new String(GameHarness.screen.rightSoftKey));

        GameHarness.press(GameHarness.key(Canvas.RIGHT));
        assertEquals(1, cursor());
        assertEquals("Level 1-2", subtitle());
        // level 2 is locked: no OK, and FIRE does not start it; the open day 1 is drawn black, the locked day 3 not
        assertNull(GameHarness.screen.leftSoftKey);
        assertTrue(dayDrawnIn(1, 0x000000));
        assertFalse(dayDrawnIn(3, 0x000000));
        assertTrue(dayDrawnIn(3, 0xC0C0C0));
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        Thread.sleep(1000);
        assertEquals(7, GameHarness.state());

        // the cursor wraps over the 30 levels both ways
        GameHarness.pressTimes(GameHarness.key(Canvas.LEFT), 2);
        assertEquals(29, cursor());
        assertEquals("Level 6-5", subtitle());
        GameHarness.press(GameHarness.key(Canvas.RIGHT));
        assertEquals(0, cursor());
        assertEquals("OK", new String(GameHarness.screen.leftSoftKey));

        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitState(13, 5000);
        assertEquals(0, ((Sprite) GameHarness.field("dataSource")).index);
        assertFalse("a first play is no replay", ((Boolean) GameHarness.field("isReplay")).booleanValue());
    }

    @Test
    public void b_j7LevelLoadsShowsItsIntroAndAKeyStartsIt() throws Exception {
        char[][] intro = (char[][]) GameHarness.field("labelLines");
        assertEquals("Level 1", new String(intro[0]));
        assertEquals("Intro text 0.", new String(intro[1]));
        GameHarness.waitState(18, 20000);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitState(10, 5000);
        // the intro runs (mode 1), then play (mode 2) with the chain rolling in and the clock running
        assertEquals(1, LevelSteps.mode());
        LevelSteps.waitMode(2, 20000);
        BackgroundEffect field = (BackgroundEffect) GameHarness.field("backgroundEffect");
        while (field.itemCount == 0) {
            Thread.sleep(50);
        }
        int lead = field.items[field.itemCount - 1].position;
        long clock = Sprite.getElapsed(3);
        Thread.sleep(1000);
        assertTrue(field.items[field.itemCount - 1].position > lead);
        assertTrue(Sprite.getElapsed(3) >= clock + 900);
    }

    @Test
    public void c_j9PauseStopsTheClockResumeGoesOnRestartReloads() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        LevelSteps.waitScreen(9, 53);
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Paused\n> Resume \n  Restart level "));
        long clock = Sprite.getElapsed(3);
        Thread.sleep(2000);
        // the right soft key resumes; the paused time is not counted
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(10, 5000);
        assertTrue(Sprite.getElapsed(3) < clock + 1500);
        assertEquals("Pause", new String(GameHarness.screen.rightSoftKey));

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(9, 5000);
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.waitScreen(9, 54);
        assertEquals(9, GameHarness.state());
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.play();
        assertEquals(0, ((Sprite) GameHarness.field("dataSource")).index);
        assertEquals(1, LevelSteps.mode());
    }

    @Test
    public void d_j6APassedLevelIsPlayedAgainAsAReplay() throws Exception {
        // win level 1 (test code); OK on its result goes on to level 2
        LevelSteps.winByCode();
        LevelSteps.next();
        LevelSteps.play();
        assertEquals(1, ((Sprite) GameHarness.field("dataSource")).index);
        // J9 quit: pause menu, last row, yes
        LevelSteps.quitLevel();

        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Main menu\n> Continue \n"));
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.waitPicker();
        assertEquals(1, cursor());
        GameHarness.press(GameHarness.key(Canvas.LEFT));
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.play();
        assertEquals(0, ((Sprite) GameHarness.field("dataSource")).index);
        assertTrue("level 1 is a replay", ((Boolean) GameHarness.field("isReplay")).booleanValue());
        // a won replay unlocks nothing new and goes back to the picker
        LevelSteps.winByCode();
        LevelSteps.next();
        LevelSteps.waitPicker();
        assertEquals(1, LevelSteps.intField("unlockedDay"));
    }
}
