/*
 * Walks the options screen of the upgraded game from one start, with JUnit running the tests in
 * name order so each one depends on the language, sound and progress left by the test before it.
 * Class setup reaches Options, screen 7, with two DOWN presses from the main menu. The tests
 * switch to German, toggle sound so that it ends off, check the settings record and its reload,
 * and reset progress after first declining. The record helper returns the first record of a store
 * as a stream for field-by-field reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options from the main menu of the upgraded game, in order from one start: J2 language, J3 sound
 * with J30 the confirmation sound, J29 the settings record read back, J15 reset progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void startToOptions() throws Exception {
        GameHarness.jad = GameHarness.jadWithoutServer();
        GameHarness.start();
        GameHarness.setUpgraded();
        GameHarness.toMainMenu();
        GameHarness.pressTimes(GameHarness.key(Canvas.DOWN), 2);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(7, 5000);
    }

    /**
     * Record ids in a MIDP record store start at 1, so this reads the first record added. The
     * store is closed before the stream is built over the returned array.
     */
    static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void a_j2LanguageFromOptionsRedrawsTheTexts() throws Exception {
        assertEquals("Options\n> Language \n  Sound: on \n  Reset \n[OK|Back]", GameHarness.menuText());
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(23, 5000);
        assertEquals("Language\n> English \n  Deutsch \n[OK|Back]", GameHarness.menuText());
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        // DOWN then FIRE picks the second entry, Deutsch, so every text after this point is
        // German.
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        // state 14 reloads the texts, then Options comes back
        GameHarness.waitScreen(7, 10000);
        // settle runs before the text is read, so the comparison sees the redrawn menu.
        GameHarness.settle();
        assertEquals("Optionen\n> Sprache \n  Ton: an \n  Zurücksetzen \n[OK|Zurück]", GameHarness.menuText());
    }

    @Test
    public void b_j3SoundOptionTogglesAndPlaysTheConfirmation() throws Exception {
        // Sound is on at the start of this test. The first FIRE on the sound row turns it off, the
        // second turns it on, and the third turns it off again, leaving it off for test c.
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        assertEquals("Optionen\n  Sprache \n> Ton: aus \n  Zurücksetzen \n[OK|Zurück]", GameHarness.menuText());
        assertFalse(GameHarness.screen.isSoundEnabled());

        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        assertTrue(GameHarness.menuText(), GameHarness.menuText().contains("> Ton: an"));
        // players is a private field of BaseCanvas, so it is read by reflection.
        Field players = BaseCanvas.class.getDeclaredField("players");
        players.setAccessible(true);
        // J30: switching sound on plays sound 0 (/menu.mid)
        assertEquals(Player.STARTED, ((Player[]) players.get(GameHarness.screen))[0].getState());

        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        assertFalse(GameHarness.screen.isSoundEnabled());
    }

    @Test
    public void c_j29SettingsAreWrittenAndReadBack() throws Exception {
        // The settings record holds the sound flag followed by the language index: false after
        // test b's last toggle, and 1 for Deutsch.
        DataInputStream settings = record("settings");
        assertFalse(settings.readBoolean());
        assertEquals(1, settings.readInt());

        // what a new start does with the saved records
        GameHarness.screen.setSoundEnabled(true);
        // Sound is set on and the language set to 0 first, so the checks below show that
        // loadProfile restored both values from the records.
        GraphicsWrapper.setLanguage(0);
        GameHarness.screen.loadProfile();
        assertFalse(GameHarness.screen.isSoundEnabled());
        assertEquals(1, GraphicsWrapper.getLanguage());
        // Getting Sprache from this text id shows that the German texts were loaded, not just the
        // index.
        assertEquals("Sprache", new String(GraphicsWrapper.getText(65685)));
    }

    @Test
    public void d_j15ResetProgressAfterAsking() throws Exception {
        // Back to the main menu, where the code is typed.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
        // #6736 unlocks every level: the main menu offers Continue
        int[] code = {Canvas.KEY_POUND, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM6};
        // Presses #, 6, 7, 3 and 6 in turn.
        for (int i = 0; i < code.length; i++) {
            GameHarness.press(code[i]);
        }
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Hauptmenü\n> Weiterspielen \n"));

        // With Weiterspielen added at the top, Options is now three rows down instead of two.
        GameHarness.pressTimes(GameHarness.key(Canvas.DOWN), 3);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(7, 5000);
        // UP then FIRE opens the reset question, screen 11.
        GameHarness.press(GameHarness.key(Canvas.UP));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(11, 5000);
        // no keeps the progress
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // No keeps unlockedDay at the 30 that #6736 set.
        GameHarness.waitScreen(7, 5000);
        assertEquals(30, ((Integer) GameHarness.field("unlockedDay")).intValue());

        GameHarness.press(GameHarness.key(Canvas.UP));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(11, 5000);
        // Yes resets unlockedDay to 0, and the main menu then opens with Neues Spiel instead of
        // Weiterspielen.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(6, 5000);
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Hauptmenü\n> Neues Spiel \n"));
        assertEquals(0, ((Integer) GameHarness.field("unlockedDay")).intValue());
    }
}
