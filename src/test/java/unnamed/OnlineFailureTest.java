/*
 * Drives one game start through a fixed chain of online requests, with JUnit running the test
 * methods in name order so that each test begins on the screen the previous one left. Class setup
 * starts a local server process on a free port and gives the game only that server's URL. Later
 * tests stop that process, replace it with a socket that listens but never accepts, and then start
 * a new server on the same port. The server, silent and port fields are shared across the tests
 * for this reason, and class teardown releases whichever of them is still open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shipped operator variant (J28, IPC) registered against the stand-in, then the online requests
 * with the stand-in stopped (failure screens, a score kept), with a server that never answers (J24:
 * the stop key and the 60 s timeout), and the kept score sent again once a server answers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineFailureTest {
    static Process server;
    /**
     * Opened in test d and closed in test f; it stays null if d never runs, which is why teardown
     * checks it.
     */
    static ServerSocket silent;
    static int port;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Picked once, so the silent socket and the restarted server bind the same port the game
        // was configured with.
        port = GameHarness.freePort();
        server = GameHarness.startServer(port, new String[0]);
        // Only the server URL is set, with no OPERATORCOMMUNITY entry; test a then sees a two-item
        // log-in view, a two-row online menu and ratings from 5 down to 1.
        GameHarness.jad = GameHarness.jadWith(new String[] {"GAME-Server-URL: http://127.0.0.1:" + port + "/"});
        GameHarness.start();
        GameHarness.setUpgraded();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // In the usual order, test f has already replaced server with a new process, so this stops
        // that one.
        server.destroy();
        if (silent != null) {
            silent.close();
        }
    }

    @Test
    public void a_j28IpcRegistersByNameAndRatesOnFiveChoices() throws Exception {
        // Two FIRE presses get past screens 0 and 1, and the nickname check then leads to screen
        // 38.
        GameHarness.waitScreen(0, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(1, 10000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(38, 15000);
        OnlineTest.choose("Choose a nickname");
        GameHarness.waitScreen(39, 5000);
        // Characters are passed straight to press; the assertion shows that 5 and 6 give the name
        // JM.
        GameHarness.press('5');
        GameHarness.press('6');
        assertTrue(GameHarness.menuText(), GameHarness.menuText().startsWith("Log in\n  Name: \n> JM"));
        // Two items means the view has no password row, unlike the SPR setup in OnlineTest, where
        // DOWN moves to a password field.
        assertEquals(2, ((GraphicsWrapper) GameHarness.field("menuView")).getItemCount());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(43, 15000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(3, 5000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(5, 5000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(6, 5000);
        OnlineTest.choose("Online services");
        GameHarness.waitScreen(49, 5000);
        assertEquals("Online services\n> Online high scores \n  Rate the game \n[OK|Back]", GameHarness.menuText());
        OnlineTest.choose("Rate the game");
        GameHarness.waitScreen(44, 5000);
        assertEquals("Rate the game\n> 5 (best) \n  4 \n  3 \n  2 \n  1 (worst) \n[OK|Back]", GameHarness.menuText());
        // FIRE on the top row, which is preselected, sends the rating 5.
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        GameHarness.waitScreen(45, 15000);
        assertEquals("Rate the game\n> Rating sent: 5 (best) \n[OK|Back]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(49, 5000);
    }

    @Test
    public void b_withTheServerStoppedTheTableRequestEndsOnItsFailureScreen() throws Exception {
        // waitFor returns only once the process has ended, so the request below meets a closed
        // port rather than a server that is still shutting down.
        server.destroy();
        server.waitFor();
        OnlineTest.choose("Online high scores");
        GameHarness.waitScreen(47, 15000);
        assertEquals("Message\n> The request failed. \n[OK|]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(49, 5000);
    }

    @Test
    public void c_withTheServerStoppedAScoreIsKeptForLater() throws Exception {
        // Back from the online menu to the main menu, screen 6.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
        OnlineTest.choose("New game");
        // #9111 adds 1000 points, so the score offered is exactly 1000, and pendingScore holds
        // that value after the send fails.
        OnlineTest.win("#9111");
        GameHarness.press(GameHarness.SOFT_LEFT);
        // A failed send stops on screen 58, where a successful one in winAndSend reaches screen
        // 59.
        OnlineTest.waitOn(17, 58);
        assertEquals("Message\n> The score could not be sent. \n[OK|]", GameHarness.menuText());
        assertEquals(new Integer(1000), GameHarness.field("pendingScore"));
        OnlineTest.leaveResult();
        OnlineTest.quitToMainMenu();
    }

    @Test
    public void d_j24TheStopKeyCancelsARequestThatGetsNoAnswer() throws Exception {
        // listens but never accepts: a request is sent and waits for its answer
        silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // The socket is bound but never calls accept, so the connection waits in its backlog and
        // the request never gets an answer.
        OnlineTest.choose("Online services");
        GameHarness.waitScreen(49, 5000);
        OnlineTest.choose("Rate the game");
        GameHarness.waitScreen(44, 5000);
        GameHarness.press(GameHarness.key(GameHarness.FIRE));
        // Screen 36 is where the request waits; the screen is checked again after a one-second
        // pause to show the request is still pending and has not failed.
        GameHarness.waitScreen(36, 5000);
        Thread.sleep(1000);
        assertEquals(36, GameHarness.screenId());
        // SOFT_RIGHT is the stop key here; it ends on screen 52, which shows the same failure text
        // as an error does.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(52, 5000);
        assertEquals("Message\n> The request failed. \n[OK|]", GameHarness.menuText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(49, 5000);
    }

    @Test
    public void e_j24ARequestThatGetsNoAnswerTimesOutAfter60s() throws Exception {
        OnlineTest.choose("Online high scores");
        GameHarness.waitScreen(36, 5000);
        // No key is pressed, so only the timeout can end the wait. The 75 s limit leaves room past
        // 60 s, and the 55 s floor allows for the time that passed before start was read.
        long start = System.currentTimeMillis();
        GameHarness.waitScreen(47, 75000);
        assertTrue(System.currentTimeMillis() - start > 55000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(49, 5000);
    }

    @Test
    public void f_theKeptScoreIsSentBeforeTheNextRequest() throws Exception {
        // Closing the silent socket frees the port for the new server. Clearing the log means the
        // indexOf checks below see only requests from this test.
        silent.close();
        GameHarness.serverLog.clear();
        // The new process knows no accounts from earlier runs, which is why its log lines read (no
        // account).
        server = GameHarness.startServer(port, new String[0]);
        OnlineTest.choose("Online high scores");
        GameHarness.waitScreen(48, 15000);
        // the restarted stand-in has forgotten the account, so it refuses the score; it was sent all the same
        for (long end = System.currentTimeMillis() + 5000; !GameHarness.serverLog.contains("M7GetScores from (no account)"); ) {
            // Polls for up to 5 s for the table request to reach the log; on failure the assertion
            // message shows the whole log.
            assertTrue(GameHarness.serverLog.toString(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The submit must come before the table request, which shows the kept score went out
        // first.
        int sent = GameHarness.serverLog.indexOf("M7SubmitScore from (no account)");
        assertTrue(GameHarness.serverLog.toString(), sent >= 0 && sent < GameHarness.serverLog.indexOf("M7GetScores from (no account)"));
    }
}
