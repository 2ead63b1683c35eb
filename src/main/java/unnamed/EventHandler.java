package unnamed;

/**
 * Receiver of the play field's event records: the owner and the target of a Sprite event (its
 * counter, state, owner and target), as GameScreen delivers them while it slices a frame.
 */
public interface EventHandler {
    void onEvent(Sprite e);
}
