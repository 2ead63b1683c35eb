package unnamed;

/**
 * One item on the play field: its colour and where it lies on the background's path
 * (BackgroundEffect moves it and sets x and y).
 */
public final class Animation {
    /** Colour, an index into BackgroundEffect's palette and types. */
    public int color;
    /** Distance along the path, 16.16 px; below 0 it is still rolling onto the path (hidden). */
    public int position;
    /** Location on the background image, px. */
    public int x;
    public int y;
    /** The item must be checked for a group (it joined the chain, or its part just touched another). */
    boolean fresh;
    /** Frames left of its highlight. */
    int flash;

    /** Highlights the item for a few frames (the leading item of a new chain). */
    public final void activate() {
        flash = 8;
    }
}
