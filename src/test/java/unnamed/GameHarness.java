package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game the way MicroEmulator does (headless, in-process, from game.jad) and drives it
 * by key presses; the tests read what the real classes did.
 */
final class GameHarness {
    static GameScreen screen;
    /** The JAD the game starts from; a test may point it at its own copy (see jadWith) before start(). */
    static String jad = "game.jad";

    /** Starts the MIDlet once per JVM (surefire forks a JVM per test class). */
    static GameScreen start() throws Exception {
        if (screen == null) {
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                            "--propertiesjad", new File(jad).getAbsolutePath(), "unnamed.StartMidlet"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
            for (int i = 0; i < 200 && GameMidlet.getScreen() == null; i++) {
                Thread.sleep(50);
            }
            screen = (GameScreen) GameMidlet.getScreen();
        }
        return screen;
    }

    /** Writes a copy of game.jad with the given "Key: value" lines put in place of the shipped ones; returns its path. */
    static String jadWith(String[] lines) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String line : java.nio.file.Files.readAllLines(new File("game.jad").toPath())) {
            boolean replaced = false;
            for (int i = 0; i < lines.length; i++) {
                replaced |= line.startsWith(lines[i].substring(0, lines[i].indexOf(':') + 1));
            }
            if (!replaced) {
                out.add(line);
            }
        }
        out.addAll(java.util.Arrays.asList(lines));
        File file = File.createTempFile("game", ".jad", new File("target"));
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), out);
        return file.getPath();
    }

    /** What the stand-in server printed after it started listening, one line per request. */
    static final java.util.Vector serverLog = new java.util.Vector();

    /** Starts stubs/GameServer.java on port (games after it, if any) and waits until it listens. */
    static Process startServer(int port, String[] games) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList("java", "stubs/GameServer.java", "" + port));
        cmd.addAll(java.util.Arrays.asList(games));
        Process server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("GameServer stand-in listening on")) {
        }
        if (line == null) {
            throw new AssertionError("stand-in server did not start on port " + port);
        }
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    for (String l = out.readLine(); l != null; l = out.readLine()) {
                        serverLog.addElement(l);
                    }
                } catch (java.io.IOException e) {
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        return server;
    }

    /** A port nothing listens on right now. */
    static int freePort() throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Sets the stored upgrade flag, as a bought full version would (tests only). */
    static void setUpgraded() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("bce_isUpgraded", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
    }

    /**
     * From a fresh start of the upgraded game whose server cannot be reached: FIRE on the language
     * and sound prompts, OK on "could not reach the online service", FIRE on the splash screens,
     * until the main menu has slid into place.
     */
    static void toMainMenu() throws Exception {
        waitScreen(0, 20000);
        press(key(FIRE));
        waitScreen(1, 20000);
        press(key(FIRE));
        long end = System.currentTimeMillis() + 60000;
        while (state() != 6 || screenId() != 6) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " screen " + screenId() + ", wanted the main menu");
            }
            if (state() == 6 && screenId() == 42) {
                press(SOFT_LEFT);
            } else if (state() == 6 && (screenId() == 3 || screenId() == 5)) {
                press(key(FIRE));
            } else {
                Thread.sleep(100);
            }
        }
        settle();
    }

    /** Waits until a sliding menu panel has come to rest (keys are ignored while it moves). */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) field("contentY")).intValue() > ((Integer) field("endRow")).intValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the menu panel did not come to rest");
            }
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    /** A copy of game.jad whose server URL points at a port nothing listens on. */
    static String jadWithoutServer() throws Exception {
        return jadWith(new String[] {"GAME-Server-URL: http://127.0.0.1:" + freePort() + "/"});
    }

    /** The current menu screen as text: title lines, then each row, then the soft-key labels. */
    static String menuText() throws Exception {
        GraphicsWrapper view = (GraphicsWrapper) field("menuView");
        StringBuffer b = new StringBuffer();
        char[][] title = view.getMessageLines();
        for (int i = 0; title != null && i < title.length; i++) {
            b.append(title[i]).append('\n');
        }
        char[][][] pages = view.getPages();
        for (int i = 0; pages != null && i < view.getItemCount(); i++) {
            b.append(i == view.getSelectedIndex() ? "> " : "  ");
            for (int k = 0; pages[i] != null && k < pages[i].length; k++) {
                b.append(pages[i][k]).append(' ');
            }
            b.append('\n');
        }
        b.append("[").append(chars(screen.leftSoftKey)).append("|").append(chars(screen.rightSoftKey)).append("]");
        return b.toString();
    }

    private static String chars(char[] c) {
        return c == null ? "" : new String(c);
    }

    /** Presses and releases a device key, then lets the game run a few frames. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(300);
    }

    static void pressTimes(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static int key(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    /** Reads a GameScreen field by name (most are private). */
    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static int state() throws Exception {
        int[] stack = (int[]) field("stateStack");
        return stack[((Integer) field("stateDepth")).intValue()];
    }

    static int screenId() throws Exception {
        GraphicsWrapper view = (GraphicsWrapper) field("menuView");
        return view == null ? -1 : view.getId();
    }

    /** Waits until the state stack's top is the given state; fails after the timeout. */
    static void waitState(int wanted, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " (screen " + screenId() + "), wanted " + wanted);
            }
            Thread.sleep(50);
        }
    }

    static void waitScreen(int wanted, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (state() != 6 || screenId() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " screen " + screenId() + ", wanted screen " + wanted);
            }
            Thread.sleep(50);
        }
        // The id shows before the game thread has finished the build (a new menu model starts
        // with id 0, and the soft keys are set after it): let that tick (120 ms) end.
        Thread.sleep(200);
    }

    /** Draws the current frame into an image, as the device would. */
    static Image snapshot() {
        Image image = Image.createImage(352, 416);
        screen.paint(image.getGraphics());
        return image;
    }

    static void savePng(String path) throws Exception {
        Image image = snapshot();
        int[] rgb = new int[352 * 416];
        image.getRGB(rgb, 0, 352, 0, 0, 352, 416);
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(352, 416, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 352, 416, rgb, 0, 352);
        javax.imageio.ImageIO.write(out, "png", new File(path));
    }

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = Canvas.FIRE;
}
