package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the play field, on a field of its own laid on level 1's path while the demo waits
 * at level 1's intro (state 18, where the game moves nothing): matching, danger, completion and
 * scoring.
 */
public class FieldRulesTest {
    static GameScreen screen;

    @BeforeClass
    public static void level1Intro() throws Exception {
        screen = LevelSteps.demoToLevel1();
        GameHarness.waitState(18, 20000);
    }

    /** A field whose chain holds items of the given colours, touching, the leading one at lead (16.16 px). */
    static BackgroundEffect chain(int[] colours, int lead) {
        BackgroundEffect field = new BackgroundEffect(screen, 100);
        field.init();
        field.setBackground(1);
        for (int k = 0; k < colours.length; k++) {
            field.items[k].color = colours[k];
            field.items[k].position = lead - (colours.length - 1 - k) * BackgroundEffect.D;
        }
        field.itemCount = colours.length;
        return field;
    }

    static int score() throws Exception {
        return ((Integer) GameHarness.field("currentScore")).intValue();
    }

    static void setScore(int value) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("currentScore");
        f.setAccessible(true);
        f.setInt(screen, value);
    }

    @Test
    public void threeOrMoreOfAColourVanishAndScoreTwoDoNot() throws Exception {
        setScore(0);
        BackgroundEffect field = chain(new int[] {0, 1, 1, 1, 2}, 100 << 16);
        field.items[2].fresh = true;
        assertTrue(field.step());
        assertEquals(2, field.itemCount);
        assertEquals(0, field.items[0].color);
        assertEquals(2, field.items[1].color);
        assertEquals("3 items of 1 point", 3, score());
        // settled: the two ends are two chain parts now
        assertFalse(field.step());
        assertEquals(2, field.chainCount);

        field = chain(new int[] {0, 1, 1, 2, 2}, 100 << 16);
        field.items[1].fresh = true;
        field.items[3].fresh = true;
        assertFalse(field.step());
        assertEquals(5, field.itemCount);

        field = chain(new int[] {1, 1, 1, 1}, 100 << 16);
        field.items[0].fresh = true;
        assertTrue(field.step());
        assertEquals(0, field.itemCount);
        // the last group gone, the field reports itself empty at the end of the frame
        field.finishFrame();
        assertEquals(0, field.busyCount);
        assertTrue(field.dirty);
    }

    @Test
    public void thePathIsInDangerOnlyWhenTheLeadingItemIsInItsLastFifth() {
        BackgroundEffect field = chain(new int[] {0, 1, 2}, 0);
        int end = field.length;
        assertFalse(field.isRowFilled(1));
        field.items[2].position = end - end / 5 - 65536;
        assertFalse(field.isRowFilled(1));
        field.items[2].position = end - end / 5;
        assertTrue(field.isRowFilled(1));
        assertFalse("a background has one path", field.isRowFilled(2));
        field.finishFrame();
        assertEquals(field.px.length - 1, field.rowMarkers[0]);
        field.itemCount = 0;
        assertFalse(field.isRowFilled(1));
    }

    @Test
    public void aLevelCompletesOnlyWithNoPopupOrEffectLeft() throws Exception {
        Method empty = GameScreen.class.getDeclaredMethod("popupsAndEffectsDone");
        empty.setAccessible(true);
        assertTrue(((Boolean) empty.invoke(screen)).booleanValue());
        // a score popup keeps the level going until it has risen away
        screen.addScore(3, 1, 0, 0, 80 << 16, 100 << 16, true, 0);
        assertFalse(((Boolean) empty.invoke(screen)).booleanValue());
        ((int[]) GameHarness.field("popupAges"))[0] = -1;
        assertTrue(((Boolean) empty.invoke(screen)).booleanValue());
        EffectLayer slowDown = (EffectLayer) GameHarness.field("overlay");
        slowDown.trigger();
        assertFalse(((Boolean) empty.invoke(screen)).booleanValue());
        slowDown.reset();
    }

    @Test
    public void appendLineScoresGroupsAndCapsTheScore() throws Exception {
        int[] stats = (int[]) GameHarness.field("statValues");
        setScore(0);
        int items = stats[0];
        // (items + type) x groups in a row
        screen.addScore(5, 2, 1, 0, 0, 0, false, 0);
        assertEquals(12, score());
        assertEquals(items + 5, stats[0]);
        // a positive shift multiplies by 3 x shift
        screen.addScore(3, 1, 0, 2, 0, 0, false, 9);
        assertEquals(12 + 18, score());
        assertEquals("id 9 counts in no stat", items + 5, stats[0]);
        screen.addScore(9999999, 1, 0, 0, 0, 0, false, 9);
        assertEquals(9999999, score());
        setScore(0);
    }
}
