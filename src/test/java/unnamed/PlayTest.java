package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From one start of the upgraded game, in order: J8 playing level 1, J26b the in-play codes, J8 a number-input level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static BackgroundEffect field;
    static InputOverlay launcher;

    @BeforeClass
    public static void level1() throws Exception {
        LevelSteps.newGameToPicker(GameHarness.jadWithoutServer());
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.play();
        LevelSteps.waitMode(2, 20000);
        field = (BackgroundEffect) GameHarness.field("backgroundEffect");
        launcher = (InputOverlay) GameHarness.field("inputOverlay");
    }

    static int score() throws Exception {
        return LevelSteps.intField("currentScore");
    }

    @Test
    public void a_j8LauncherMovesAndFiresAndMatchesScore() throws Exception {
        int x = launcher.x;
        GameHarness.press(GameHarness.key(Canvas.LEFT));
        assertEquals(x - 6, launcher.x);
        GameHarness.pressTimes(GameHarness.key(Canvas.RIGHT), 2);
        assertEquals(x + 6, launcher.x);
        assertEquals(0, score());
        // cells 2 and 3 of the slot icons stand halfway between their bottom row and the arena's top
        Sprite icons = (Sprite) GameHarness.field("iconSprite");
        int[][] cells = (int[][]) GameHarness.field("buttonPositions");
        int bottom = launcher.getY() - 5 - icons.getFrameHeight(16);
        int top = ((Sprite) GameHarness.field("arenaSprite")).y;
        assertEquals((bottom + top) / 2, cells[2][1] + icons.frameOffsetY[7] + (icons.getFrameHeight(18) >> 1), 1);

        // fire at the chain until a shot makes three of a colour
        for (int shots = 0; shots < 40 && score() == 0; shots++) {
            while (!launcher.stopped) {
                Thread.sleep(50);
            }
            GameHarness.press(GameHarness.key(Canvas.FIRE));
        }
        while (!launcher.stopped) {
            Thread.sleep(50);
        }
        assertTrue("a match scores", score() > 0);
        int[] stats = (int[]) GameHarness.field("statValues");
        assertTrue("shots are counted", stats[2] > 0);
        assertTrue("three or more items were removed", stats[0] >= 3);
        assertEquals(2, LevelSteps.mode());
    }

    @Test
    public void b_j26bCodesInPlay() throws Exception {
        // #1771 stops the chain, so no match forms once the field has settled and the score holds
        LevelSteps.type("#1771");
        for (long end = System.currentTimeMillis() + 10000; !field.isFrozen(); Thread.sleep(50)) {
            assertTrue("#1771 stops the chain", System.currentTimeMillis() < end);
        }
        int score;
        do {
            score = score();
            Thread.sleep(500);
        } while (score != score());
        int lead = field.items[field.itemCount - 1].position;

        // a second code acts too, its '#' coming as a repeat, as MicroEmulator sends it
        GameHarness.screen.keyRepeated(Canvas.KEY_POUND);
        LevelSteps.type("9111");
        assertEquals(score + 1000, score());
        assertEquals("the chain stands still", lead, field.items[field.itemCount - 1].position);

        // #3993 wins an untimed level at once
        LevelSteps.winByCode();
        assertEquals(5, LevelSteps.mode());
        assertEquals(1, LevelSteps.intField("unlockedDay"));
    }

    @Test
    public void c_j8NumberInputLevelTakesDigits() throws Exception {
        // on to level 2, quit it, unlock everything (#6736) and pick level 9, a number-input level
        LevelSteps.next();
        LevelSteps.play();
        LevelSteps.quitLevel();
        LevelSteps.type("#6736");
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.waitPicker();
        assertEquals(29, LevelSteps.intField("currentIndex"));
        GameHarness.pressTimes(GameHarness.key(Canvas.RIGHT), 9);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.play();
        Sprite level = ((Sprite) GameHarness.field("dataSource")).current;
        assertTrue(level.isVersus());

        LevelSteps.waitMode(2, 20000);
        Sprite input = (Sprite) GameHarness.field("numberInput");
        assertTrue(input.active);
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(5, input.width);
        GameHarness.press(Canvas.KEY_NUM2);
        assertEquals(2, input.width);
    }
}
