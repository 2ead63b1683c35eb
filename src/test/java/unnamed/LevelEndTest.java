package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * From one start of the upgraded game without online services, in order: J10 a lost level, J10 won
 * levels (the next one unlocked, awards, a timed level ending at 0:00, result and awards screens,
 * stage progress, saving, the pyramid stage), then J11 on to the end of level 30 and J12 the
 * high-score table. Levels are won with the test code #3993 (J26b).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @BeforeClass
    public static void newGame() throws Exception {
        LevelSteps.newGameToPicker(GameHarness.jadWith(new String[] {"OPERATORCOMMUNITY: none"}));
        GameHarness.press(GameHarness.key(Canvas.FIRE));
    }

    /** The profile stored is the one the game holds now. */
    static void assertProfileSaved() throws Exception {
        ByteArrayOutputStream now = new ByteArrayOutputStream();
        GameHarness.screen.saveProfile(new DataOutputStream(now));
        RecordStore store = RecordStore.openRecordStore("profile", false);
        assertArrayEquals(now.toByteArray(), store.getRecord(1));
        store.closeRecordStore();
    }

    /** Award k was earned in the level just finished. */
    static boolean earned(int award) {
        return GameHarness.screen.getFlag(award, 0);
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
        LevelSteps.waitScreen(11, 27);
        assertEquals("Level 1 result", title());
        assertEquals(0, LevelSteps.intField("unlockedDay"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(18, 20000);
        assertEquals(0, level());
    }

    @Test
    public void b_j10WonLevelsUnlockTheNextSaveAndShowResults() throws Exception {
        // level 1 is won after its chain has entered the danger zone: no award 9 (nor 7, never given for nothing)
        LevelSteps.play();
        for (long end = System.currentTimeMillis() + 120000; !GameHarness.screen.getSwitch(1); Thread.sleep(100)) {
            assertTrue("the chain did not reach the danger zone", System.currentTimeMillis() < end);
        }
        LevelSteps.winByCode();
        assertEquals("Level 1 won", title());
        assertFalse(earned(9));
        assertFalse(earned(7));
        assertEquals(1, LevelSteps.intField("unlockedDay"));
        // the profile stored holds level 2 unlocked
        assertProfileSaved();
        // OK goes on to level 2 itself, won outside the danger zone: award 9
        LevelSteps.next();
        GameHarness.waitState(18, 20000);
        assertEquals(1, level());
        LevelSteps.play();
        LevelSteps.winByCode();
        assertTrue(earned(9));
        assertFalse(earned(7));
        LevelSteps.next();

        // level 3 is timed: its clock counts down from 2:30; the test code leaves 10 s, and at 0:00 the level is won
        LevelSteps.play();
        assertEquals(150000, LevelSteps.intField("deadlineMs"));
        LevelSteps.waitMode(2, 20000);
        LevelSteps.winByCode();
        assertTrue(Sprite.getElapsed(3) >= 10000);
        assertEquals("Level 3 won", title());
        LevelSteps.next();
        winLevel();

        // level 5 ends stage 1: its result, then the awards report with the progress of its goal (1), saved,
        // then the picker with the next stage
        LevelSteps.play();
        LevelSteps.winByCode();
        GameHarness.press(GameHarness.SOFT_LEFT);
        LevelSteps.waitScreen(12, 28);
        assertEquals("Progress", title());
        assertTrue(GameHarness.menuText(), GameHarness.menuText().contains("Progress: Stage 2, level 2"));
        assertEquals(1, CodeTest.lockState(1));
        assertProfileSaved();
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
        // confirming shows the high-score table (a score won by codes does not enter it), "More" pages on, then OK
        // goes to the main menu
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.waitScreen(8, 14);
        String table = GameHarness.menuText();
        for (int i = 0; i < 10 && GameHarness.menuText().endsWith("[More|]"); i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            table += GameHarness.menuText();
        }
        assertTrue(table, table.startsWith("High scores\n> 1. ANNA - 1000000 \n"));
        assertTrue(table, table.endsWith("[OK|]"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        for (long end = System.currentTimeMillis() + 20000; GameHarness.screenId() != 6; Thread.sleep(50)) {
            assertTrue(GameHarness.menuText(), System.currentTimeMillis() < end);
        }
    }
}
