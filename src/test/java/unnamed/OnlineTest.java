/*
 * Plays through the online features from one game start, with JUnit taking the test methods in
 * name order so that each begins where the previous one stopped. Class setup starts a local server
 * process that has two recommended titles, then configures the game with the SPR operator
 * community and that server's URL. Besides its own tests, the class provides the static helpers
 * win, winAndSend, leaveResult, quitToMainMenu, waitOn, choose and type, which OnlineFailureTest
 * also calls. These helpers poll the game's state and screen through GameHarness, with short
 * sleeps and hard time limits, instead of waiting for fixed delays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs J18-J23 and J25 with the stand-in server, in the SPR variant (J28: password,
 * recommend and lobby rows), played in order from one game start as a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static Process server;
    static int port;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        port = GameHarness.freePort();
        // Test g finds these two names on the Recommend screen as "Game X,Game Y".
        server = GameHarness.startServer(port, new String[] {"Game X", "Game Y"});
        // With SPR, the tests below see a password field, Recommend and Game lobby rows, and
        // ratings that run from 10 down to 1.
        GameHarness.jad = GameHarness.jadWith(new String[] {"OPERATORCOMMUNITY: SPR",
                "GAME-Server-URL: http://127.0.0.1:" + port + "/"});
        GameHarness.start();
        GameHarness.setUpgraded();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void a_j18NicknameCheckAfterTheSoundPromptFindsNoAccount() throws Exception {
        // The second FIRE answers the sound prompt; the game then queries the server about the
        // nickname before it shows screen 38.
        GameHarness.waitScreen(0, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(1, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(38, 15000);
        assertEquals("Go online\n> Register or log in \n  Skip \n[OK|]", GameHarness.menuText());
        // firstElement shows that the nickname query is the first request the server logged.
        assertEquals("M7GetValue from (no account)", GameHarness.serverLog.firstElement());
    }

    @Test
    public void b_j19RegisterWithNameAndNumericPassword() throws Exception {
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(39, 5000);
        // Keys 5 and 6 give JM. DOWN then moves to the password field on screen 40, where digits
        // appear as they are typed.
        GameHarness.press(Canvas.KEY_NUM5);
        GameHarness.press(Canvas.KEY_NUM6);
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        GameHarness.waitScreen(40, 5000);
        GameHarness.press(Canvas.KEY_NUM1);
        GameHarness.press(Canvas.KEY_NUM2);
        GameHarness.press(Canvas.KEY_NUM3);
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Log in\n  Name: \n  JM \n  Password: \n> 123"));
        // Sends the registration; the welcome text on screen 43 comes from the server.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(43, 15000);
        assertEquals("Server message\n> Welcome, JM! Your account is ready. \n[OK|]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(3, 5000);
        // Two more FIRE presses get past screens 3 and 5 to the main menu, screen 6, where test c
        // starts.
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(5, 5000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(6, 5000);
    }

    @Test
    public void c_j25OnlineMenuHasTheSprRows() throws Exception {
        choose("Online");
        GameHarness.waitScreen(49, 5000);
        assertEquals("Online\n> Online high scores \n  Rate the game \n  Recommend \n  Game lobby \n[OK|Back]",
                GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
    }

    @Test
    public void d_j20SubmitTheScoresOfTwoWonLevels() throws Exception {
        choose("New game");
        // With an empty table, the first score ranks 1 of 1. The second result is built from
        // lastScore read from the game instead of a fixed number, and it must rank first of two.
        assertEquals("Score 1000 received. Rank 1 of 1.", winAndSend("#9111"));
        String second = winAndSend("#9111#9111");
        assertEquals("Score " + GameHarness.field("lastScore") + " received. Rank 1 of 2.", second);
        quitToMainMenu();
    }

    @Test
    public void e_j21OnlineTableListsBothScoresInOrder() throws Exception {
        choose("Online");
        GameHarness.waitScreen(49, 5000);
        choose("Online high scores");
        GameHarness.waitScreen(48, 15000);
        // best is the second level's score, which the table must list above the first level's
        // 1000.
        String best = "" + GameHarness.field("lastScore");
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith(
                "High scores\n> 1. JM - " + best + " \n  2. JM - 1000 \n["));
        assertEquals("Your rank: 1", new String(((char[][]) GameHarness.field("footerLines"))[0]));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(49, 5000);
    }

    @Test
    public void f_j22RateTheGame() throws Exception {
        choose("Rate the game");
        GameHarness.waitScreen(44, 5000);
        // SPR ratings start at 10 on the top row, so two DOWN presses select 8.
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Rate the game\n> 10 (best) \n  9 \n"));
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        GameHarness.press(GameHarness.key(Canvas.DOWN));
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(45, 15000);
        assertEquals("Rate the game\n> Rating sent: 8 \n[OK|Back]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(49, 5000);
    }

    @Test
    public void g_j23RecommendedGamesAndTheLobbyLink() throws Exception {
        choose("Recommend");
        GameHarness.waitScreen(51, 15000);
        assertTrue(GameHarness.menuText(), GameHarness.menuText().contains(" Game X,Game Y "));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(49, 5000);
        // System.out is captured while the lobby row is chosen, because the link is checked in the
        // printed output. The finally block restores the stream even if choose fails.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(seen, true));
        try {
            choose("Game lobby");
        } finally {
            System.setOut(out);
        }
        // The expected link uses port 8099, not the port picked for this run.
        assertTrue(seen.toString(), seen.toString().contains("http://127.0.0.1:8099/lobby?game=pyramid"));
    }

    /** From the level picker or a level's start: plays it, types the codes, wins and sends the score. */
    static String winAndSend(String codes) throws Exception {
        // Ends at state 17 on screen 59, the success result. The text between "> " and the first "
        // \n[" is the message on the selected row.
        win(codes);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitOn(17, 59);
        String text = GameHarness.menuText();
        leaveResult();
        return text.substring(text.indexOf("> ") + 2, text.indexOf(" \n["));
    }

    /** From the level picker or a level's start: plays it, types the codes and wins, up to the send offer. */
    static void win(String codes) throws Exception {
        // State 7 is the level picker, where FIRE picks the level. State 18 is a level's start,
        // where the FIRE below starts play in state 10.
        if (GameHarness.state() == 7) {
            GameHarness.press(GameHarness.key(GameHarness.FIRE));
        }
        GameHarness.waitState(18, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitState(10, 10000);
        // the codes that add points work once the stones have rolled in (mode 1 is over)
        for (long end = System.currentTimeMillis() + 15000; ((Integer) GameHarness.field("mode")).intValue() <= 1; ) {
            // Gives up after 15 s if mode never moves past 1.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // #3993 is added at the end so the level is won after the scoring codes have taken effect.
        // State 17 with screen 57 is the offer to send the score.
        type(codes + "#3993");
        waitOn(17, 57);
    }

    /** From the send result: past the level result and its awards report, on to the picker or straight to the next level. */
    static void leaveResult() throws Exception {
        // Leaves the send result, waits for the awards report, and moves on. Either the picker (7)
        // or a level's start (18) may follow, so the loop accepts both.
        GameHarness.press(GameHarness.SOFT_LEFT);
        LevelSteps.waitScreen(11, 27);
        LevelSteps.next();
        for (long end = System.currentTimeMillis() + 10000; GameHarness.state() != 7 && GameHarness.state() != 18; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** From the level picker (back) or a level's start (pause, quit). */
    static void quitToMainMenu() throws Exception {
        // At a level's start, FIRE begins play and SOFT_RIGHT opens the pause menu, which is state
        // 9 on screen 53.
        if (GameHarness.state() == 18) {
            GameHarness.press(GameHarness.key(GameHarness.FIRE));
            GameHarness.waitState(10, 5000);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            waitOn(9, 53);
            // quit is the last row of the pause menu
            for (int i = 0; i < 8 && !isLastRowSelected(); i++) {
                // At most eight DOWN presses, stopping as soon as the last row is selected; from
                // the top this reaches the ninth row at most.
                GameHarness.press(GameHarness.key(Canvas.DOWN));
            }
            // Choosing quit opens the question on screen 55 while the game stays in state 9.
            GameHarness.press(GameHarness.key(GameHarness.FIRE));
            waitOn(9, 55);
        }
        // yes on the quit question, back on the picker
        GameHarness.press(GameHarness.state() == 9 ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
        // In state 9, SOFT_LEFT answers yes; on the picker, SOFT_RIGHT goes back. Either way the
        // test waits for the main menu, screen 6.
        GameHarness.waitScreen(6, 10000);
    }

    static boolean isLastRowSelected() throws Exception {
        // Compares the selected index with the last index of the menu view read from the game.
        GraphicsWrapper menu = (GraphicsWrapper) GameHarness.field("menuView");
        return menu.getSelectedIndex() == menu.getItemCount() - 1;
    }

    static void type(String keys) throws Exception {
        // Each character goes to press as a key code; in MIDP the number keys and '#' have their
        // character values as codes, as Canvas.KEY_NUM5 is '5'.
        for (int i = 0; i < keys.length(); i++) {
            GameHarness.press(keys.charAt(i));
        }
    }

    static void waitOn(int state, int screen) throws Exception {
        // State and screen must both match in the same check. After 15 s the error reports the
        // values actually reached.
        long end = System.currentTimeMillis() + 15000;
        while (GameHarness.state() != state || GameHarness.screenId() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameHarness.state() + " screen " + GameHarness.screenId());
            }
            Thread.sleep(50);
        }
    }

    /** Moves down, then up, the current menu to the row starting with label and picks it. */
    static void choose(String label) throws Exception {
        // Up to 12 DOWN presses and then up to 12 UP presses, so the label is found whether the
        // menu wraps or stops at its ends. The match is on the row's start, so "Online" also
        // selects a row such as "Online services".
        GameHarness.settle();
        for (int i = 0; i < 24 && GameHarness.menuText().indexOf("> " + label) < 0; i++) {
            GameHarness.press(GameHarness.key(i < 12 ? Canvas.DOWN : Canvas.UP));
        }
        assertTrue(GameHarness.menuText(), GameHarness.menuText().indexOf("> " + label) >= 0);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
    }
}
