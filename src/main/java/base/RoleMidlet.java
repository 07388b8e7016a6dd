/*
 * Builds one GameCanvas when constructed and shows it on the display only on the first startApp
 * call.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *MIDlet
 */
public class RoleMidlet extends MIDlet {
    private GameCanvas screen;
    /**
     * Set once the canvas is shown, so startApp calls after a pause leave the display alone.
     */
    private boolean started;

    public RoleMidlet() {
        screen=new GameCanvas(this);
    }

    public void startApp() {
        if (!started) {Display.getDisplay(this).setCurrent(screen); started = true;}
    }
    public void pauseApp() { }
    public void destroyApp(boolean unconditional) { }
}
