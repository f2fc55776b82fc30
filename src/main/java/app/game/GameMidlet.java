/*
 * Builds the game screen, loads its resources and starts its thread once at construction, then
 * shows that screen only on the first startApp call.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public GameScreen game;
    public Display display;
    public byte state = 1; // 1=start, 2=game

        public GameMidlet() {
      display = Display.getDisplay(this);
      if (state == 1) {
          game = new GameScreen(this);
          game.loadResources();
          Thread gameScreenThread = new Thread(game);
          gameScreenThread.start();
      }
    }

    public void startApp() {
       // State becomes 2 here, so a resume after pauseApp leaves the current display untouched.
       if (state == 1) {
           display.setCurrent(game);
           state = 2;
       }
    }

    public void pauseApp() {
        game.appStarted = true;
    }

    public void destroyApp(boolean unconditional) {
        state = 0;
    }

}
