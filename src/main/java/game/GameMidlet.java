/*
 * Builds a GameScreen at construction, loads its data and runs it on its own thread, shows it on
 * the first start, and sets its aborted flag on pause.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	public Display display;
	
	public GameScreen engine;
	// 1 = initialising, 2 = running, 0 = destroyed
	public byte state = 1;
	
	public GameMidlet() {
		
		display = Display.getDisplay (this);
		if (state == 1) {
			engine = new GameScreen (this);
			engine.loadData();
			Thread t = new Thread (engine);
			t.start();
		}

	}
	
	public void startApp() {
		// Only the first start shows the engine, because state then becomes 2.
		if (state == 1) {
			display.setCurrent (engine);
			state = 2;
		}
	}

	public void pauseApp() {
			engine.aborted = true;
	}

	public void destroyApp(boolean unconditional) {
		state = 0;
	}

}
