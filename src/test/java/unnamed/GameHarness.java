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

    /** Starts the MIDlet once per JVM (surefire forks a JVM per test class). */
    static GameScreen start() throws Exception {
        if (screen == null) {
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                            "--propertiesjad", new File("game.jad").getAbsolutePath(), "unnamed.StartMidlet"});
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

    /** Sets the stored upgrade flag, as a bought full version would (tests only). */
    static void setUpgraded() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("bce_isUpgraded", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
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
