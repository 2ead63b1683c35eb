package unnamed;

/**
 * In-game popups, plus the saved progress of the stages.
 * <p>
 * Popups: a sparkle where a group vanished (draw), and a banner across the board for a bonus
 * (show) or a boost (item 3, drawTop). Each lives a fixed number of frames; its end is an event
 * of the frame slicing (kind 1, owner this). New sparkles appear only while active (from start
 * until GameScreen leaves the aiming modes).
 * <p>
 * Progress: a lock state (0-3) and an unlocked flag for each of the seven stages.
 */
public final class Animator implements EventHandler {
    private static final int STAGES = 7;
    /** Lifetimes in frames, 16.16. */
    private static final int SPARK = 6 << 16;
    private static final int BANNER = 12 << 16;

    private final GameScreen screen;
    /** Popup i: centre on the background (a banner has x -1), colour, frames left (16.16). */
    private int[] popupX;
    private int[] popupY;
    private int[] popupColour;
    private int[] life;
    private int count;
    private boolean active;
    private boolean blink;
    /** Frame time already run and the slice of this pass, 16.16. */
    private int clock;
    private int slice;

    public int[] lockStates;
    public boolean[] unlocked;
    /** The stage unlocked last (screen 31). */
    public int selectedStage;

    public Animator(GameScreen screen, int capacity) {
        this.screen = screen;
        popupX = new int[capacity];
        popupY = new int[capacity];
        popupColour = new int[capacity];
        life = new int[capacity];
    }

    public final void init() {
        lockStates = new int[STAGES];
        unlocked = new boolean[STAGES];
    }

    /** Level start. */
    public final void start() {
        active = true;
    }

    /** Drops the popups; the progress stays. */
    public final void clearActive() {
        count = 0;
    }

    /** Progress back to the start: every stage locked (0), nothing unlocked. */
    public final void resetProgress() {
        for (int i = 0; i < STAGES; i++) {
            lockStates[i] = 0;
            unlocked[i] = false;
        }
        selectedStage = 0;
    }

    public final boolean isIdle() {
        return count == 0;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /** Sparkle of colour rgb at (x, y) on the background. */
    void spark(int x, int y, int rgb) {
        if (active) {
            add(x, y, rgb, SPARK);
        }
    }

    /** Banner for bonus bonusId (the level's goal) after a won level; that entry's lock state rises, up to 3. */
    public final void show(int bonusId) {
        add(-1, 0, 0xFFD700, BANNER);
        lockStates[bonusId] = Math.min(lockStates[bonusId] + 1, 3);
    }

    /** Item 3: a banner. */
    public final void boost() {
        add(-1, 0, 0x40FF40, BANNER);
    }

    /** Cursor power (item 4) only while the round is on. */
    public final boolean canActivate() {
        return active;
    }

    private void add(int x, int y, int rgb, int frames) {
        if (count < life.length) {
            popupX[count] = x;
            popupY[count] = y;
            popupColour[count] = rgb;
            life[count] = frames;
            count++;
        }
    }

    public final void update() {
        blink = !blink;
    }

    public final void advance(int slice) {
        sync(65536 - slice);
        this.slice = slice;
    }

    private void sync(int t) {
        if (t > clock) {
            for (int i = 0; i < count; i++) {
                life[i] -= t - clock;
            }
            clock = t;
        }
    }

    /** The end of every popup due within this slice; counters are rounded up so that consume reaches it. */
    public final int collectEvents(Sprite[] events, int n) {
        for (int i = 0; i < count && n < events.length; i++) {
            if (life[i] <= slice) {
                Sprite e = events[n++];
                e.counter = (int) ((((long) life[i] << 16) + slice - 1) / slice);
                e.state = 1;
                e.owner = this;
                e.target = null;
            }
        }
        return n;
    }

    public final void consume(int earliest) {
        sync(clock + BackgroundEffect.fixedMul(slice, earliest));
    }

    /** A popup has ended: the ended ones go. */
    public final void onEvent(Sprite e) {
        removeEnded();
    }

    public final void finish() {
        sync(65536);
        clock = 0;
        removeEnded();
    }

    private void removeEnded() {
        for (int i = count - 1; i >= 0; i--) {
            if (life[i] <= 0) {
                count--;
                popupX[i] = popupX[count];
                popupY[i] = popupY[count];
                popupColour[i] = popupColour[count];
                life[i] = life[count];
            }
        }
    }

    /** Sparkles: squares growing as they fade. */
    public final void draw(GraphicsWrapper g) {
        int ox = screen.getPanelLeft();
        int oy = screen.getPanelTop();
        for (int i = 0; i < count; i++) {
            if (popupX[i] >= 0) {
                int r = 2 + (SPARK - life[i] >> 16);
                g.setColor(popupColour[i]);
                g.drawRect(popupX[i] + ox - r, popupY[i] + oy - r, r << 1, r << 1);
            }
        }
    }

    /** Banners: a blinking bar across the middle of the board. */
    public final void drawTop(GraphicsWrapper g) {
        Sprite arena = screen.arenaSprite;
        for (int i = 0; i < count; i++) {
            if (popupX[i] < 0 && blink) {
                g.setColor(popupColour[i]);
                g.fillRect(arena.x, arena.y + (arena.count >> 1) - 3, arena.width, 6);
            }
        }
    }

    // ---- progress ----

    public final int getLockState(int stage) {
        return lockStates[stage];
    }

    public final void setLockState(int stage, int state) {
        lockStates[stage] = state;
    }

    public final boolean isUnlocked(int i) {
        return unlocked[i];
    }

    public final void setUnlocked(int i, boolean value) {
        unlocked[i] = value;
    }
}
