import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, then lets a test drive the game a tick
 * at a time with the keys and taps a user gives.
 */
class Harness {

    /** Starts the MIDlet, again when a test has ended it, and pauses its loop. */
    static void start() throws InterruptedException {
        // Starts again only with no game or when the running MIDlet is not this one, as after a
        // test ended it.
        if (IMARPG17.game == null || MIDletBridge.getCurrentMIDlet() != IMARPG17.instance) {
            // The system class loader lets the tests see the same GameCanvas statics as the
            // MIDlet.
            Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "target/imarpg17.jad", "IMARPG17"});
            awaitLoop(true);
            // Paused, the loop stops ticking on its own, so only the tests' tick calls advance the
            // game; the sleep gives it time to end.
            IMARPG17.instance.pauseApp();
            Thread.sleep(200);
        }
    }

    /** Waits up to 5 s until the main menu is open, or fails when want is true. */
    static boolean awaitLoop(boolean want) throws InterruptedException {
        // 100 tries of 50 ms make the 5 s.
        for (int i = 0; i < 100; ++i) {
            if (GameCanvas.menu != null && GameCanvas.menu.screenType == 37) {
                return true;
            }
            Thread.sleep(50);
        }
        if (want) {
            throw new AssertionError("the main menu did not open");
        }
        return false;
    }

    /** A new game on the main menu with its cursor on the row. */
    static void mainMenu(int row) {
        // Releases the old script so none carries into the new game.
        if (GameCanvas.script != null) {
            GameCanvas.script.release();
        }
        GameCanvas.menu.recycle();
        GameCanvas.newGame();
        GameCanvas.openMenu(37, 0);
        GameCanvas.cursors[0] = row;
    }

    /** Presses a game action (Canvas.UP ... Canvas.FIRE) or a soft key (-6, -7), then ticks. */
    static void press(int action) {
        // Negative codes are soft keys and pass as they are; game actions go through getKeyCode,
        // as key codes differ by device.
        IMARPG17.game.keyPressed(action < 0 ? action : IMARPG17.game.getKeyCode(action));
        GameCanvas.tick();
    }

    static void press(int action, int times) {
        for (int i = 0; i < times; ++i) {
            press(action);
        }
    }

    static void tap(int x, int y) {
        IMARPG17.game.pointerPressed(x, y);
        GameCanvas.tick();
    }

    /** Enters stage 0 from the main menu and plays the opening out. */
    static void battle() {
        mainMenu(0);
        press(FIRE, 3);
        playScript();
    }

    /** Ticks until the running script and the battle's popups are done, closing each message with a key. */
    static void playScript() {
        // At most 2000 rounds, so a script that never ends cannot hang the test.
        for (int i = 0; i < 2000 && (GameCanvas.script != null || GameCanvas.menu.activeChild >= 0); ++i) {
            // A child with screenType 11 or above is a message that waits for a key.
            if (GameCanvas.menu.activeChild >= 0 && GameCanvas.menu.children[GameCanvas.menu.activeChild].screenType >= 11) {
                press(FIRE);
            } else {
                GameCanvas.tick();
            }
        }
    }

    static final int OK = -6;
    static final int BACK = -7;
    static final int FIRE = Canvas.FIRE;
}
