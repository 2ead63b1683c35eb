package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From one start of the upgraded game, in order: J10 a lost level, J10 won levels (the next one
 * unlocked, a timed level ending at 0:00, result and awards screens, saving, the pyramid stage),
 * then J11 on to the end of level 30. Levels are won with the test code #3993 (J26b).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @BeforeClass
    public static void newGame() throws Exception {
        LevelSteps.newGameToPicker();
        GameHarness.press(GameHarness.key(Canvas.FIRE));
    }

    static int level() throws Exception {
        return ((Sprite) GameHarness.field("dataSource")).index;
    }

    static String title() throws Exception {
        return GameHarness.menuText().substring(0, GameHarness.menuText().indexOf('\n'));
    }

    /** From the picker or a loading level: plays the level and wins it, then OK on its result screens. */
    static void winLevel() throws Exception {
        if (GameHarness.state() == 7) {
            LevelSteps.waitPicker();
            GameHarness.press(GameHarness.key(Canvas.FIRE));
        }
        LevelSteps.play();
        LevelSteps.winByCode();
        LevelSteps.next();
        long end = System.currentTimeMillis() + 10000;
        while (GameHarness.state() != 7 && GameHarness.state() != 13 && GameHarness.state() != 18) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameHarness.state() + " after level " + (level() + 1));
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void a_j10ALevelIsLostWhenTheChainReachesTheEndAndIsRetried() throws Exception {
        LevelSteps.play();
        LevelSteps.waitMode(7, 150000);
        GameHarness.waitState(11, 30000);
        assertEquals(27, GameHarness.screenId());
        assertEquals("Level 1 result", title());
        assertEquals(0, LevelSteps.intField("unlockedDay"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(18, 20000);
        assertEquals(0, level());
    }

    @Test
    public void b_j10WonLevelsUnlockTheNextSaveAndShowResults() throws Exception {
        LevelSteps.play();
        LevelSteps.winByCode();
        assertEquals("Level 1 won", title());
        assertEquals(1, LevelSteps.intField("unlockedDay"));
        // the profile stored is the one the game holds now, with level 2 unlocked
        ByteArrayOutputStream now = new ByteArrayOutputStream();
        GameHarness.screen.saveProfile(new DataOutputStream(now));
        RecordStore store = RecordStore.openRecordStore("profile", false);
        assertArrayEquals(now.toByteArray(), store.getRecord(1));
        store.closeRecordStore();
        // OK goes on to level 2 itself
        LevelSteps.next();
        GameHarness.waitState(18, 20000);
        assertEquals(1, level());
        winLevel();

        // level 3 is timed: its clock counts down from 2:30; the test code leaves 10 s, and at 0:00 the level is won
        LevelSteps.play();
        assertEquals(150000, LevelSteps.intField("deadlineMs"));
        LevelSteps.waitMode(2, 20000);
        LevelSteps.winByCode();
        assertTrue(Sprite.getElapsed(3) >= 10000);
        assertEquals("Level 3 won", title());
        LevelSteps.next();
        winLevel();

        // level 5 ends stage 1: its result, then the awards report, then the picker with the next stage
        LevelSteps.play();
        LevelSteps.winByCode();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(12, 5000);
        assertEquals(28, GameHarness.screenId());
        assertEquals("Progress", title());
        GameHarness.press(GameHarness.SOFT_LEFT);
        LevelSteps.waitPicker();
        assertEquals(5, LevelSteps.intField("currentIndex"));
        assertEquals(1, LevelSteps.intField("stageIndex"));
    }

    @Test
    public void c_j11TheGameIsCompletedAfterLevel30() throws Exception {
        while (LevelSteps.intField("unlockedDay") < 30) {
            winLevel();
        }
        LevelSteps.waitPicker();
        assertEquals(1, LevelSteps.intField("actionMode"));
        assertEquals("You have finished all levels.", new String(((char[][]) GameHarness.field("subtitleLines"))[0]));
        assertEquals(6, LevelSteps.intField("stageIndex"));
        // confirming goes back to the main menu of the online game
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitScreen(6, 20000);
    }
}
