/*
 * MIDlet entry point: builds the single GameCanvas, keeps static references to itself and the
 * canvas, and on start shows the canvas and runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG17 extends MIDlet implements UiMetrics {

    static IMARPG17 instance;
    static GameCanvas game;

    public IMARPG17() {
        instance = this;
        game = new GameCanvas();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(game);
        (new Thread(game)).start();
    }

    public void pauseApp() {
        GameCanvas.paused = true;
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
