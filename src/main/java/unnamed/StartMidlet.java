package unnamed;

/**
 * The MIDlet that the JAD names: it creates the one GameScreen and hands it to GameMidlet.
 */
public final class StartMidlet extends GameMidlet {
	public StartMidlet() {
		super(new GameScreen());
	}
}
