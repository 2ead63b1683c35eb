package unnamed;

/**
 * Item 1's slow-down: for 60 frames the chain moves at half speed (BackgroundEffect reads
 * isRunning) and a blinking frame edges the board. A level does not complete while it runs.
 */
public final class EffectLayer {
    private static final int FRAMES = 60;

    private final GameScreen screen;
    private int frames;
    private boolean blink;

    public EffectLayer(GameScreen screen) {
        this.screen = screen;
    }

    public final void init() {
    }

    public final void reset() {
        frames = 0;
    }

    public final void update() {
        blink = !blink;
    }

    /** End of a frame: one frame less to run. */
    public final void finish() {
        if (frames > 0) {
            frames--;
        }
    }

    public final void trigger() {
        frames = FRAMES;
    }

    public final boolean isRunning() {
        return frames > 0;
    }

    public final void draw(GraphicsWrapper g) {
        if (frames > 0 && blink) {
            Sprite arena = screen.arenaSprite;
            g.setColor(0x40A0FF);
            g.drawRect(arena.x, arena.y, arena.width - 1, arena.count - 1);
        }
    }
}
