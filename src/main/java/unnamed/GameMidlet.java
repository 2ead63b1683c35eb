/*
 * Base MIDlet that shows the given canvas and forwards the start, pause and destroy lifecycle
 * calls to it, with static getters for the instance and canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

  private static GameMidlet instance;
	private static BaseCanvas screen;
	
	public static GameMidlet getInstance() {
    return instance;
  }
	
	public static BaseCanvas getScreen() {
		return screen;
	}
	
	public void destroyApp(boolean unconditional) {		
		screen.shutdown(true);
	}
	
	public GameMidlet(BaseCanvas screen) {
		// Each construction overwrites both static fields.
		instance = this;
		GameMidlet.screen = screen;
		Display.getDisplay(this).setCurrent(screen);	
	}
	
	public void pauseApp() {
		screen.pauseGame();
	}

	public void startApp() {
		screen.resumeGame();
	}

}
