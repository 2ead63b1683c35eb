package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas the game runs on: a game thread ticks update and repaints every
 * getTickInterval ms, device keys become the logical keys below, and it holds the sound players,
 * the record-store saving, the lifecycle and the typed codes.
 *
 * Logical keys: 0-9 digits, 10 '#' (case switch), 11 '*', 12 left, 13 right, 14 fire, 15 down,
 * 16 up, 17 clear/delete, 21 left soft key, 22 right soft key. A key counts as pressed for the one
 * tick after it went down.
 */
public abstract class BaseCanvas extends Canvas implements Runnable, PlayerListener {
    public static final int[] KEYS_UP = {16};
    public static final int[] KEYS_DOWN = {15};
    public static final int[] KEYS_LEFT = {12};
    public static final int[] KEYS_RIGHT = {13};
    public static final int[] KEYS_FIRE = {14};
    public static final int[] ACTION_SELECT = KEYS_FIRE;
    public static final int[] ACTION_PREVIOUS = KEYS_LEFT;
    public static final int[] ACTION_NEXT = KEYS_RIGHT;

    private static final String SETTINGS_STORE = "settings";
    private static final String PROFILE_STORE = "profile";

    /**
     * Bit k is logical key k. Key events add to pendingKeys; each tick moves them to frameKeys,
     * which the tick reads and which is cleared after it.
     */
    private static final Object keyLock = new Object();
    private static int pendingKeys;
    private static int frameKeys;

    /** Soft-key captions; null hides a key. GameScreen draws them. */
    public char[] leftSoftKey;
    public char[] rightSoftKey;
    public GraphicsWrapper defaultFont;
    public int progressValue;
    public int progressMax;

    private volatile Thread loop;
    private long lastTick;
    private boolean running;
    private int displayMode;

    /**
     * Work that arrives on the event thread and runs at the start of the next tick, so that it
     * never overlaps update.
     */
    private volatile boolean pausePending;
    private volatile String codePending;
    private long hiddenAt;
    private volatile long shownAt;

    private Player[] players;
    private int[] loopCounts;
    private int musicSlot = -1;
    private boolean soundEnabled = true;

    private final Vector codes = new Vector();
    private StringBuffer codeBuffer = new StringBuffer();
    private boolean codeKeysHidden;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    /** The per-frame tick; elapsed is the time since the last tick in ms. */
    public abstract void update(int elapsed);

    public abstract void drawScreen(GraphicsWrapper g);

    /** Tick length in ms. */
    public abstract int getTickInterval();

    /** Pause hook, run by pauseGame. */
    public abstract void onPause();

    /** Called with the hidden interval (start, end) when the canvas is shown again. */
    public abstract void setTiming(long start, long end);

    /** A typed code that equals a registered one. */
    public abstract void onCheatCode(String code);

    public abstract void readSettings(DataInputStream stream);

    public abstract boolean writeSettings(DataOutputStream stream);

    public abstract void loadProfile(DataInputStream stream);

    public abstract boolean saveProfile(DataOutputStream stream);

    /** The soft-key labels are drawn here, over every screen; a null label hides its key. */
    protected final void paint(Graphics g) {
        GraphicsWrapper gw = new GraphicsWrapper(g);
        drawScreen(gw);
        if (defaultFont != null) {
            drawSoftKeys(gw);
        }
    }

    private void drawSoftKeys(GraphicsWrapper g) {
        int y = 208 - defaultFont.getHeight();
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        if (leftSoftKey != null) {
            defaultFont.drawChars(g, leftSoftKey, 0, leftSoftKey.length, 1, y, Graphics.TOP | Graphics.LEFT);
        }
        if (rightSoftKey != null) {
            defaultFont.drawChars(g, rightSoftKey, 0, rightSoftKey.length, 175, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long start = System.currentTimeMillis();
            int elapsed = (int) (start - lastTick);
            lastTick = start;
            synchronized (keyLock) {
                frameKeys = pendingKeys;
                pendingKeys = 0;
            }
            if (shownAt != 0) {
                setTiming(hiddenAt, shownAt);
                shownAt = 0;
            }
            if (pausePending) {
                pausePending = false;
                onPause();
            }
            String code = codePending;
            if (code != null) {
                codePending = null;
                onCheatCode(code);
            }
            update(elapsed);
            frameKeys = 0;
            repaintAll();
            long wait = getTickInterval() - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    private boolean onGameThread() {
        return loop == null || Thread.currentThread() == loop;
    }

    private void startLoop() {
        lastTick = System.currentTimeMillis();
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Starts a round: the frame clock restarts, so the loading time is not passed to update. */
    public final void startGameLoop() {
        running = true;
        startLoop();
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final void repaintAll() {
        repaint();
        serviceRepaints();
    }

    // Only keeps the mode its callers set; no caller reads it back.
    public final void setDisplayMode(int mode) {
        displayMode = mode;
    }

    /** Starts slot's music with the loop count setMusicLoops gave it (0: once); the music before it stops. */
    public final void startMusic(int slot, int unused) {
        playMusic(-1);
        playSound(slot, loopCounts[slot]);
        musicSlot = slot;
    }

    /** The loop count the next startMusic of slot plays with. */
    public final void setMusicLoops(int slot, int loops) {
        loopCounts[slot] = loops;
    }

    // ---- keys ----

    private int toLogicalKey(int keyCode) {
        switch (keyCode) {
            case -6:
                return 21;
            case -7:
                return 22;
            case -8:
                return 17;
            case KEY_POUND:
                return 10;
            case KEY_STAR:
                return 11;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case LEFT:
                return 12;
            case RIGHT:
                return 13;
            case FIRE:
                return 14;
            case DOWN:
                return 15;
            case UP:
                return 16;
        }
        return -1;
    }

    private static void press(int key) {
        synchronized (keyLock) {
            pendingKeys |= 1 << key;
        }
    }

    protected final void keyPressed(int keyCode) {
        int key = toLogicalKey(keyCode);
        if (key < 0) {
            return;
        }
        if (enterCode(key) && codeKeysHidden) {
            return;
        }
        press(key);
    }

    /**
     * A held direction key repeats; digits do not (multi-tap counts every press). A repeated '#'
     * counts as pressed: MicroEmulator sends every '#' after the first as a repeat.
     */
    protected final void keyRepeated(int keyCode) {
        int key = toLogicalKey(keyCode);
        if (key == 10) {
            keyPressed(keyCode);
        } else if (key == 12 || key == 13 || key == 15 || key == 16) {
            press(key);
        }
    }

    public final boolean isKeyPressed(int key) {
        return (frameKeys & (1 << key)) != 0;
    }

    public final boolean isAnyKeyPressed(int[] keys) {
        for (int k = 0; k < keys.length; k++) {
            if ((frameKeys & (1 << keys[k])) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyKeyPressed() {
        return frameKeys != 0;
    }

    public static boolean isLeftSoftKeyPressed() {
        return (frameKeys & (1 << 21)) != 0;
    }

    public static boolean isRightSoftKeyPressed() {
        return (frameKeys & (1 << 22)) != 0;
    }

    // ---- codes ----

    public final void registerCode(String code) {
        codes.addElement(code);
    }

    /** When true, keys that go into a code being typed are kept from the game. */
    public final void setCodeInput(boolean hideKeys) {
        codeKeysHidden = hideKeys;
    }

    public final void resetCodeEntry(int unused) {
        codeBuffer.setLength(0);
    }

    /**
     * '#' starts a code, digits extend it, any other key drops it. Returns true if the key went
     * into the code. A match is handed to onCheatCode on the game thread.
     */
    private boolean enterCode(int key) {
        if (key == 10) {
            codeBuffer.setLength(0);
            codeBuffer.append('#');
            return true;
        }
        if (key > 9 || codeBuffer.length() == 0) {
            codeBuffer.setLength(0);
            return false;
        }
        codeBuffer.append((char) ('0' + key));
        String typed = codeBuffer.toString();
        if (codes.contains(typed)) {
            codeBuffer.setLength(0);
            if (onGameThread()) {
                onCheatCode(typed);
            } else {
                codePending = typed;
            }
        }
        return true;
    }

    // ---- sound ----

    public final void initSounds(int count) {
        players = new Player[count];
        loopCounts = new int[count];
    }

    public final boolean isSoundLoaded(int slot) {
        return players[slot] != null;
    }

    /** A missing resource or a device without audio leaves the slot empty. */
    public final void loadSound(String resource, String mime, int slot) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(resource), mime);
            player.realize();
            players[slot] = player;
        } catch (Exception e) {
        }
    }

    /** loops: 0 plays once, -1 repeats until stopped, n > 0 plays n times. */
    public final void playSound(int id, int loops) {
        if (!soundEnabled || players == null || players[id] == null) {
            return;
        }
        Player player = players[id];
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.start();
        } catch (Exception e) {
        }
    }

    /** Stops the current music; id >= 0 then loops slot id. */
    public final void playMusic(int id) {
        if (musicSlot >= 0) {
            stopSound(musicSlot);
            musicSlot = -1;
        }
        if (id >= 0) {
            playSound(id, -1);
            musicSlot = id;
        }
    }

    private void stopSound(int slot) {
        if (players != null && players[slot] != null) {
            try {
                players[slot].stop();
            } catch (Exception e) {
            }
        }
    }

    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled && players != null) {
            for (int k = 0; k < players.length; k++) {
                stopSound(k);
            }
        }
    }

    public final void notifyFeedback(int kind) {
        GameMidlet midlet = GameMidlet.getInstance();
        if (midlet != null) {
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    /** Stops every player and frees what it holds; a later playSound prefetches it again. */
    public final void releaseResources() {
        if (players == null) {
            return;
        }
        for (int k = 0; k < players.length; k++) {
            if (players[k] != null) {
                stopSound(k);
                players[k].deallocate();
            }
        }
    }

    /** Nothing to follow: playSound rewinds a player before each start. */
    public final void playerUpdate(Player player, String event, Object data) {
    }

    // ---- saving: one record in each of two stores ----

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /** Returns null when the store or its record is missing. */
    private static DataInputStream readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** The argument is unused (every caller passes -1). */
    public final boolean persistSettings(int unused) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return writeSettings(new DataOutputStream(bytes)) && writeRecord(SETTINGS_STORE, bytes.toByteArray());
    }

    /** The argument is unused (every caller passes -1). */
    public final boolean persistProfile(int unused) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return saveProfile(new DataOutputStream(bytes)) && writeRecord(PROFILE_STORE, bytes.toByteArray());
    }

    /** Reads the saved settings and profile, each only if it was saved before. */
    public final void loadProfile() {
        DataInputStream stream = readRecord(SETTINGS_STORE);
        if (stream != null) {
            try {
                readSettings(stream);
            } catch (RuntimeException e) {
            }
        }
        stream = readRecord(PROFILE_STORE);
        if (stream != null) {
            try {
                loadProfile(stream);
            } catch (RuntimeException e) {
            }
        }
    }

    // ---- lifecycle ----

    /** Runs the pause hook: now on the game thread, else at the start of the next tick. */
    public final void pauseGame() {
        if (onGameThread()) {
            onPause();
        } else {
            pausePending = true;
        }
    }

    /** Starts the game thread if it is not running; the frame clock restarts. */
    public final void resumeGame() {
        startLoop();
    }

    public final void shutdown(boolean unconditional) {
        loop = null;
        if (players != null) {
            for (int k = 0; k < players.length; k++) {
                if (players[k] != null) {
                    players[k].close();
                    players[k] = null;
                }
            }
        }
    }

    public final void exitGame() {
        shutdown(true);
        GameMidlet.getInstance().notifyDestroyed();
    }

    protected final void hideNotify() {
        hiddenAt = System.currentTimeMillis();
        pauseGame();
    }

    /** The hidden time is handed to setTiming and left out of the next elapsed. */
    protected final void showNotify() {
        if (hiddenAt != 0) {
            lastTick = System.currentTimeMillis();
            shownAt = lastTick;
        }
    }

    public static void openUrl(String url) {
        try {
            GameMidlet.getInstance().platformRequest(url);
        } catch (Exception e) {
        }
    }
}
