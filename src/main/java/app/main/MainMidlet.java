/*
 * Builds a PlayCanvas, runs it on its own thread, shows it on the first start and flags it paused
 * when the platform pauses the app.
 */
package app.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    public Display display;
    public PlayCanvas canvas;

    /**
     * 1 before first display, 2 once shown, 0 after destroy.
     */
    public byte state = 1;

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        if (state == 1) {
            canvas = new PlayCanvas(this);
            canvas.init();
            new Thread(canvas).start();
        }
    }
    public void startApp()
    {
        // Only the first startApp call shows the canvas, since state then becomes 2.
        if (this.state == 1) {
            this.display.setCurrent(this.canvas);
            this.state = 2;
        }
    }
    public void pauseApp()
    {
        this.canvas.paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        this.state = 0;
    }
}
