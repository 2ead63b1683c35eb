package unnamed;

/**
 * The player's launcher at the bottom of the board. Left and right move it; fire sends its loaded
 * colour straight up (one shot at a time). The shot either meets an item, event 4 to the play
 * field, which makes it join the chain there, or leaves the board, event 1 (a miss). The loaded
 * colour is always one that is still on the field.
 */
public final class InputOverlay implements EventHandler {
    /** Event kinds: the shot left the board, the shot met an item. */
    static final int MISS = 1;
    static final int HIT = 4;
    /** Shot speed, 16.16 px per frame; launcher step per key press, px. */
    private static final int SPEED = 16 << 16;
    private static final int STEP = 6;

    private final GameScreen screen;
    /** No shot is in flight, so there are no events. */
    public boolean stopped = true;
    /** Centre of the launcher's loaded item, screen px. */
    int x;
    int y;
    /** Loaded colour, -1 none. */
    private int colour = -1;
    /** The shot: centre (16.16 screen coordinates), colour, and the item it meets. */
    int shotX;
    int shotY;
    int shotColour;
    Animation hit;
    /** What aim found: the 16.16 px a shot travels before it meets the item, or leaves the board. */
    private int reach;
    /** Frame time already moved and the slice of this pass, 16.16. */
    private int clock;
    private int slice;

    /** capacity: shots in flight at once; the launcher has one. */
    public InputOverlay(GameScreen screen, int capacity) {
        this.screen = screen;
    }

    public final void init() {
    }

    /** Level start: the launcher in the middle of the board, nothing loaded. */
    public final void start() {
        Sprite arena = screen.arenaSprite;
        x = arena.x + (arena.width >> 1);
        y = arena.y + arena.count - 8;
        colour = -1;
    }

    /** Drops a shot in flight. */
    public final void reset() {
        stopped = true;
    }

    /** Intro: the launcher can be moved but does not fire. */
    public final void update(int delta) {
        steer();
    }

    public final void advance(int slice) {
        sync(65536 - slice);
        this.slice = slice;
        if (slice == 65536 && screen.mode == 2) {
            steer();
            BackgroundEffect field = screen.backgroundEffect;
            if (colour < 0 || !field.hasColour(colour)) {
                colour = field.randomColour();
            }
            if (stopped && colour >= 0 && screen.isAnyKeyPressed(BaseCanvas.KEYS_FIRE)) {
                shotX = x << 16;
                shotY = y << 16;
                shotColour = colour;
                stopped = false;
                colour = field.randomColour();
                screen.addStat(2, 1);
            }
        }
    }

    private void steer() {
        if (screen.isAnyKeyPressed(BaseCanvas.KEYS_LEFT)) {
            x -= STEP;
        }
        if (screen.isAnyKeyPressed(BaseCanvas.KEYS_RIGHT)) {
            x += STEP;
        }
        x = Math.max((screen.boundsX[0] >> 16) + 4, Math.min(x, (screen.boundsX[2] >> 16) - 4));
    }

    /** Moves the shot up to frame time t. */
    private void sync(int t) {
        if (t > clock) {
            if (!stopped) {
                shotY -= BackgroundEffect.fixedMul(SPEED, t - clock);
            }
            clock = t;
        }
    }

    /**
     * The item a shot at (sx, sy) (16.16 screen coordinates) flying up meets first: the nearest
     * on-path item above it whose column overlaps the shot's; null when it leaves the board. Sets
     * reach.
     */
    Animation aim(Animation[] items, int count, int sx, int sy) {
        int ox = screen.getPanelLeft();
        int oy = screen.getPanelTop();
        Animation best = null;
        reach = Math.max(0, sy - screen.boundsY[1]);
        for (int i = 0; i < count; i++) {
            Animation t = items[i];
            int dx = (t.x + ox << 16) - sx;
            int iy = t.y + oy << 16;
            if (t.position < 0 || dx >= BackgroundEffect.D || dx <= -BackgroundEffect.D || iy > sy) {
                continue;
            }
            int d = Math.max(0, sy - iy - BackgroundEffect.D);
            if (d < reach || best == null && d == reach) {
                reach = d;
                best = t;
            }
        }
        return best;
    }

    /** The shot's event when it is due within this slice; its counter is rounded up so that consume reaches it. */
    public final int collectEvents(Sprite[] events, int n) {
        if (stopped || n >= events.length) {
            return n;
        }
        BackgroundEffect field = screen.backgroundEffect;
        hit = aim(field.items, field.itemCount, shotX, shotY);
        int travel = BackgroundEffect.fixedMul(SPEED, slice);
        if (reach > travel) {
            return n;
        }
        Sprite e = events[n];
        e.counter = (int) ((((long) reach << 16) + travel - 1) / travel);
        e.state = hit != null ? HIT : MISS;
        e.owner = this;
        e.target = field;
        return n + 1;
    }

    public final void consume(int earliest) {
        sync(clock + BackgroundEffect.fixedMul(slice, earliest));
    }

    /** The shot is over; a miss counts in stat 3 (a hit is the play field's, the event's target). */
    public final void onEvent(Sprite e) {
        stopped = true;
        if (e.state == MISS) {
            screen.addStat(3, 1);
        }
    }

    public final void finish() {
        sync(65536);
        clock = 0;
    }

    /** The loaded colour (item 4 removes it from the field), -1 when none. */
    public final int pickColor() {
        return colour;
    }

    /** Top of the launcher. */
    public final int getY() {
        return y - 4;
    }

    public final void draw(GraphicsWrapper g) {
        g.setColor(0x808080);
        g.fillRect(x - 7, y + 4, 15, 4);
        if (colour >= 0) {
            g.setColor(BackgroundEffect.PALETTE[colour]);
            g.fillRect(x - 4, y - 4, 8, 8);
        }
        if (!stopped) {
            g.setColor(BackgroundEffect.PALETTE[shotColour]);
            g.fillRect((shotX >> 16) - 4, (shotY >> 16) - 4, 8, 8);
        }
    }
}
