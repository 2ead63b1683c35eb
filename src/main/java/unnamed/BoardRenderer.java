package unnamed;

/**
 * The track: dots on the points of the level's path. During the intro (phase 1) it is revealed
 * point by point; in play it shows the stretch ahead of the chain's leading item, with a light
 * running along it towards the end. The debug grid (cheat #3737) shows every point.
 */
public final class BoardRenderer {
    private final GameScreen screen;
    /** Points revealed, 16.16. */
    private int shown;
    /** First point drawn, and the point the running light is on (16.16). */
    private int from;
    private int light;
    private boolean grid;
    /** Frame time the light has already run, 16.16. */
    private int clock;

    public BoardRenderer(GameScreen screen) {
        this.screen = screen;
    }

    public final void init() {
    }

    public final void reset() {
        grid = false;
    }

    /** Nothing revealed yet. */
    public final void clear() {
        shown = 0;
        from = 0;
    }

    /** The light starts at the beginning of the path. */
    public final void prepare() {
        light = 0;
    }

    /** Intro: one more point revealed per frame (delta 65536). */
    public final void update(int delta) {
        shown += delta;
    }

    /** Intro: the light runs one point per frame. */
    public final void updateEffects() {
        light += 65536;
    }

    /** Intro: keeps the reveal and the light on the path. */
    public final void updateState() {
        int points = screen.backgroundEffect.px.length;
        shown = Math.min(shown, points << 16);
        if (light >> 16 >= shown >> 16) {
            light = 0;
        }
    }

    /** Play: the whole path is revealed; the track starts just ahead of the leading item. */
    public final void update() {
        BackgroundEffect field = screen.backgroundEffect;
        shown = field.px.length << 16;
        from = field.itemCount > 0 ? field.pointAt(field.items[field.itemCount - 1].position) : 0;
    }

    public final void advance(int slice) {
        sync(65536 - slice);
    }

    public final void finish() {
        sync(65536);
        clock = 0;
    }

    private void sync(int t) {
        if (t > clock) {
            light += t - clock;
            clock = t;
        }
    }

    /** After the frame: the light goes back to the start of the track once it has run off its end. */
    public final void render() {
        if (light >> 16 >= shown >> 16 || light >> 16 < from) {
            light = from << 16;
        }
    }

    public final void toggleGrid() {
        grid = !grid;
    }

    public final void draw(GraphicsWrapper g) {
        BackgroundEffect field = screen.backgroundEffect;
        int ox = screen.getPanelLeft() - 1;
        int oy = screen.getPanelTop() - 1;
        int first = grid ? 0 : from;
        int last = grid ? field.px.length : shown >> 16;
        for (int k = first; k < last; k++) {
            g.setColor(k == light >> 16 ? 0xFFFFFF : grid ? 0xFF00FF : 0x606060);
            g.fillRect(field.px[k] + ox, field.py[k] + oy, 2, 2);
        }
    }
}
