/*
 * Runs a first start of the game through the harness: it checks the language menu, picks the
 * second entry, turns sound off at the German prompt, then presses FIRE to move on to later
 * screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1 start-up, J2 first language choice and J3 the sound prompt, with the shipped JAD. */
public class StartupTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheSplashScreens() throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.waitScreen(0, 10000);
        assertEquals("Language\n> English \n  Deutsch \n[OK|]", GameHarness.menuText());

        // DOWN moves the marker from English to Deutsch, so the next prompt must appear in German.
        GameHarness.press(GameHarness.key(javax.microedition.lcdui.Canvas.DOWN));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(1, 10000);
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Mit Ton spielen?"));

        // sound off, kept in the settings
        GameHarness.press(GameHarness.key(javax.microedition.lcdui.Canvas.DOWN));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        // Checked right after FIRE, before any further wait.
        assertFalse(screen.isSoundEnabled());
        GameHarness.waitScreen(3, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(5, 10000);
    }
}
