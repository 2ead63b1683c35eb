package unnamed;

/**
 * The aim marker: a blinking frame around the item that a shot fired now would meet, whose colour
 * it holds in color. Its power (item 4, when Animator.canActivate) blasts that item and its two
 * neighbours off the field.
 */
public final class Cursor {
    private final GameScreen screen;
    /** Colour of the aimed item, -1 when none. */
    public int color = -1;
    private Animation target;
    private int blink;

    public Cursor(GameScreen screen) {
        this.screen = screen;
    }

    public final void init() {
    }

    public final void reset() {
        target = null;
        color = -1;
    }

    public final void update() {
        blink++;
    }

    /** The cursor has no motion of its own; it follows the items through attach. */
    public final void advance(int slice) {
    }

    /** Finds the aimed item among the live items, while the player aims (mode 2). */
    public final void attach(Animation[] items, int count) {
        InputOverlay launcher = screen.inputOverlay;
        target = screen.mode == 2 ? launcher.aim(items, count, launcher.x << 16, launcher.y << 16) : null;
        color = target != null ? target.color : -1;
    }

    public final void activate() {
        if (target != null) {
            screen.backgroundEffect.removeNear(target.x, target.y, 8);
            reset();
        }
    }

    public final void drawLayer(GraphicsWrapper g, int layer) {
        if (target == null || (blink & 2) != 0 || screen.backgroundEffect.layerOf(target) != layer) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.drawRect(target.x + screen.getPanelLeft() - 6, target.y + screen.getPanelTop() - 6, 11, 11);
    }
}
