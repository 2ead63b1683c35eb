package unnamed;

import javax.microedition.lcdui.Canvas;

/** Steps of the level tests that a player repeats: reach the picker, start a level, type a code, win. */
final class LevelSteps {
    /** From a fresh start of the upgraded game from jad: New game, the name "A", OK, until the level picker has slid in. */
    static void newGameToPicker(String jad) throws Exception {
        GameHarness.jad = jad;
        GameHarness.start();
        GameHarness.setUpgraded();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitScreen(25, 5000);
        GameHarness.press(Canvas.KEY_NUM2);
        while (GameHarness.screen.leftSoftKey == null) {
            Thread.sleep(50);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitPicker();
    }

    /** From a fresh start of the shipped demo: language, sound, the two splash screens; level 1 then loads. */
    static GameScreen demoToLevel1() throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.waitScreen(0, 20000);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitScreen(1, 20000);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitScreen(3, 20000);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitScreen(5, 20000);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        return screen;
    }

    /** In play: pause, the quit row (last); waits for its yes/no prompt (screen 55). */
    static void quitPrompt() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(9, 5000);
        GameHarness.press(GameHarness.key(Canvas.UP));
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        waitScreen(9, 55);
    }

    /** In play: pause, the quit row (last), yes; waits until the main menu has settled. */
    static void quitLevel() throws Exception {
        quitPrompt();
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitScreen(6, 20000);
        GameHarness.settle();
    }

    /** Waits until the picker (state 7) has slid into place and takes keys. */
    static void waitPicker() throws Exception {
        GameHarness.waitState(7, 20000);
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) GameHarness.field("contentY")).intValue() != ((Integer) GameHarness.field("restY")).intValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level picker did not slide in");
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** A level is loading (state 13 or 18): waits for its intro, then any key starts it (state 10). */
    static void play() throws Exception {
        GameHarness.waitState(18, 20000);
        GameHarness.press(GameHarness.key(Canvas.FIRE));
        GameHarness.waitState(10, 5000);
    }

    /** Types a code on the keypad ('#' and digits). */
    static void type(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            GameHarness.press(code.charAt(i));
        }
    }

    /** In play: the test code #3993 wins an untimed level at once and cuts a timed one to 10 s; waits for the result screen. */
    static void winByCode() throws Exception {
        type("#3993");
        GameHarness.waitState(11, 30000);
        waitScreen(11, 27);
    }

    /** OK on the level result (screen 27), and on the awards report (screen 28) when one follows. */
    static void next() throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        while (GameHarness.state() == 11 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (GameHarness.state() == 12) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
    }

    /**
     * Waits for menu screen id shown in state (waitScreen is for state 6 only). The state is pushed before the
     * game thread builds its screen, so a test waits for the screen, then lets that tick end.
     */
    static void waitScreen(int state, int id) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameHarness.state() != state || GameHarness.screenId() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameHarness.state() + " screen " + GameHarness.screenId() + ", wanted screen " + id);
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** Waits until the game is in mode m of play. */
    static void waitMode(int m, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (mode() != m) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode() + ", wanted " + m);
            }
            Thread.sleep(50);
        }
    }

    static int mode() throws Exception {
        return ((Integer) GameHarness.field("mode")).intValue();
    }

    static int intField(String name) throws Exception {
        return ((Integer) GameHarness.field(name)).intValue();
    }
}
