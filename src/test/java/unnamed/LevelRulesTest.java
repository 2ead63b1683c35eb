package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the level jobs rest on that need no running game: the level table and the round timers. */
public class LevelRulesTest {
    @Test
    public void theLevelTableHoldsThirtyLevelsInSixStagesOfFive() {
        Sprite levels = new Sprite(false);
        levels.loadLevelData();
        assertEquals(0, levels.index);
        for (int i = 0; i < 30; i++) {
            Sprite level = levels.getLevel(i);
            assertEquals(i, levels.index);
            assertEquals(i / 5, level.index);
            assertEquals(i / 5 + 1, level.y);
            assertEquals("level 3 of each stage is timed", i % 5 == 2, level.isTimed());
            assertTrue(level.baseValue > 0);
            assertEquals("the last level of a stage adds a pyramid stage", i % 5 == 4, levels.isAvailable(i));
        }
        assertTrue(levels.getLevel(8).isVersus());
        assertFalse(levels.getLevel(7).isVersus());
        assertEquals(150000, levels.getLevel(2).x);
        assertEquals("2-3", new String(levels.getLabel(7)));
        assertEquals(1, levels.getStageCount(0));
        assertEquals(1, levels.getStageCount(4));
        assertEquals(2, levels.getStageCount(5));
        assertEquals(7, levels.getStageCount(30));
    }

    @Test
    public void aStoppedTimerDoesNotCountUntilResumed() throws Exception {
        Sprite.initTimers(13);
        Sprite.resetTimer(3);
        Thread.sleep(300);
        long running = Sprite.getElapsed(3);
        assertTrue(running >= 300);
        Sprite.stopTimer(3);
        long stopped = Sprite.getElapsed(3);
        Thread.sleep(300);
        assertEquals(stopped, Sprite.getElapsed(3));
        Sprite.resumeTimer(3);
        Thread.sleep(300);
        long resumed = Sprite.getElapsed(3);
        assertTrue(resumed >= stopped + 300);
        assertTrue("the stopped time is left out", resumed < stopped + 600);
        Sprite.resetTimer(3);
        assertTrue(Sprite.getElapsed(3) < 100);
    }
}
