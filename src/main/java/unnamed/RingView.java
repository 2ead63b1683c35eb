package unnamed;

/**
 * An expanding ring on the play field. Ring 0 sits on the end of the path and pulses (GameScreen's
 * timers 5 and 6) as the chain nears it; ring 1 marks where the last group vanished. explode()
 * (item 5) blasts the items inside a ring off the field.
 */
public final class RingView {
    /** Item lengths between the leading item and the end of the path; 99 on an empty field. */
    public static int itemsToEnd = 99;
    /** Largest radius and growth per frame, 16.16 px. */
    private static final int MAX = 24 << 16;
    private static final int GROW = 4 << 16;

    private final GameScreen screen;
    private int index;
    /** Centre on the background image; x below 0 when the ring has no place. */
    public int x = -1;
    public int y;
    /** 16.16 px, -1 while no ring shows. */
    private int radius = -1;
    private int clock;

    public RingView(GameScreen screen) {
        this.screen = screen;
    }

    public final void init() {
    }

    /** Level start, as ring index (0 or 1). */
    public final void reset(int index) {
        this.index = index;
        itemsToEnd = 99;
        reset();
    }

    public final void reset() {
        radius = -1;
        if (index == 1) {
            x = -1;
        }
    }

    /** Start of a frame: the ring grows by what was left of the last frame. */
    public final void update() {
        sync(65536);
        clock = 0;
    }

    public final void advance(int slice) {
        sync(65536 - slice);
    }

    private void sync(int t) {
        if (t > clock) {
            if (radius >= 0) {
                radius += BackgroundEffect.fixedMul(GROW, t - clock);
                if (radius > MAX) {
                    reset();
                }
            }
            clock = t;
        }
    }

    /** Ring 0 follows the end of the path and measures how near the leading item is. */
    public final void attach(Animation[] items, int count) {
        if (index != 0) {
            return;
        }
        BackgroundEffect field = screen.backgroundEffect;
        x = field.px[field.px.length - 1];
        y = field.py[field.py.length - 1];
        itemsToEnd = count > 0 ? (field.length - items[count - 1].position) / BackgroundEffect.D : 99;
    }

    public final void pulse() {
        if (x >= 0) {
            radius = 0;
        }
    }

    public final void explode() {
        if (x >= 0) {
            screen.backgroundEffect.removeNear(x, y, MAX >> 16);
            radius = 0;
        }
    }

    public final void draw(GraphicsWrapper g) {
        if (radius < 0) {
            return;
        }
        int r = radius >> 16;
        g.setColor(index == 0 ? 0xFF4000 : 0xFFFFFF);
        g.drawRect(x + screen.getPanelLeft() - r, y + screen.getPanelTop() - r, r << 1, r << 1);
    }
}
