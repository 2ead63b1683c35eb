package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** J30 music, upgraded game with sound on: which slot's player is started (the machine need not sound it). */
public class MusicTest {
    /** Slot k's player is started (/menu.mid 0, /game.mid 1, /ding.mid 2). */
    static boolean started(int slot) throws Exception {
        Field f = BaseCanvas.class.getDeclaredField("players");
        f.setAccessible(true);
        Player player = ((Player[]) f.get(GameHarness.screen))[slot];
        return player != null && player.getState() == Player.STARTED;
    }

    /** In the pause menu: FIRE on row 2 (sound on/off), then on row 0 (resume). */
    static void toggleSoundAndResume() throws Exception {
        GameHarness.pressTimes(GameHarness.key(Canvas.DOWN), 2);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.pressTimes(GameHarness.key(Canvas.UP), 2);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitState(10, 5000);
    }

    @Test
    public void gameMusicLoopsInPlayStopsOnPauseAndTheMenuMusicFollowsAQuit() throws Exception {
        LevelSteps.newGameToPicker(GameHarness.jadWithoutServer());
        // a started level plays slot 1, looping
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        LevelSteps.play();
        assertTrue(started(1));
        // the pause menu stops it; with sound switched off there, resuming starts nothing
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(9, 5000);
        assertFalse(started(1));
        toggleSoundAndResume();
        assertFalse(started(1));
        // sound on again: resuming starts it again
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(9, 5000);
        toggleSoundAndResume();
        assertTrue(started(1));
        // quitting to the main menu stops it and starts the menu music
        LevelSteps.quitLevel();
        assertTrue(started(0));
        assertFalse(started(1));
    }
}
