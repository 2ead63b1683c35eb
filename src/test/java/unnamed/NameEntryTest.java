package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J5 new game with the multi-tap name entry (upgraded game: the demo skips it), and J29 the name
 * kept in the profile record and read back from it.
 */
public class NameEntryTest {

    static String nameRow() throws Exception {
        String text = GameHarness.menuText();
        return text.substring(text.indexOf("> ") + 2, text.lastIndexOf(" \n["));
    }

    /** Waits out the 1 s multi-tap window so the next press starts a new letter. */
    static void commit() throws Exception {
        Thread.sleep(1300);
    }

    @Test
    public void newGameTakesAMultiTapNameAndKeepsIt() throws Exception {
        GameHarness.jad = GameHarness.jadWithoutServer();
        GameHarness.start();
        GameHarness.setUpgraded();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(25, 5000);
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("New game\n  Your name: \n> "));
        assertTrue(GameHarness.menuText(), GameHarness.menuText().endsWith("[|Back]"));

        // an empty name is refused
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(25, 5000);

        // 2 2 = B; '#' switches to lower case; 3 3 3 = f; 4 = g, then clear deletes it
        GameHarness.pressTimes(Canvas.KEY_NUM2, 2);
        commit();
        GameHarness.press(Canvas.KEY_POUND);
        GameHarness.pressTimes(Canvas.KEY_NUM3, 3);
        commit();
        GameHarness.press(Canvas.KEY_NUM4);
        assertEquals("Bfg", nameRow());
        GameHarness.press(-8);
        assertTrue(nameRow(), nameRow().startsWith("Bf"));
        assertTrue(GameHarness.menuText(), GameHarness.menuText().endsWith("[OK|Delete]"));

        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(7, 5000);
        assertEquals("Bf", new String((char[]) GameHarness.field("playerName")));

        // J29: the name is in the profile record, and a new start reads it back from there
        RecordStore store = RecordStore.openRecordStore("profile", false);
        DataInputStream profile = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("Bf", profile.readUTF());
        java.lang.reflect.Field name = GameScreen.class.getDeclaredField("playerName");
        name.setAccessible(true);
        name.set(GameHarness.screen, new char[0]);
        GameHarness.screen.loadProfile();
        assertEquals("Bf", new String((char[]) GameHarness.field("playerName")));
    }
}
