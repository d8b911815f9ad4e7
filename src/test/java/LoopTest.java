/*
 * Checks the MIDlet loop and main-menu input through Harness: pausing and resuming, limits on the
 * cursor, and taps read as soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the game loop, pause and resume, keys and taps on the main menu. */
public class LoopTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        Harness.start();
    }

    @Test
    public void pauseEndsTheLoopAndStartAppResumesIt() throws InterruptedException {
        GameCanvas.openMenu(35, 0);
        // Screen 35 is not the main menu (37), so a paused loop never reaches screen 37 and
        // awaitLoop returns false. After startApp the loop does reach it, and pausing again leaves
        // later tests ticking by hand.
        assertFalse("a paused game must not leave the splash", Harness.awaitLoop(false));
        IMARPG17.instance.startApp();
        Harness.awaitLoop(true);
        IMARPG17.instance.pauseApp();
        Thread.sleep(200);
    }

    @Test
    public void keysMoveTheCursorWithinItsRows() {
        Harness.mainMenu(0);
        Harness.press(Canvas.UP);
        assertEquals(0, GameCanvas.cursors[0]);
        // Nine presses stop at row 7, the last row; UP on row 0 stays at 0.
        Harness.press(Canvas.DOWN, 9);
        assertEquals(7, GameCanvas.cursors[0]);
    }

    @Test
    public void bottomCornerTapsAreTheSoftKeys() {
        Harness.mainMenu(0);
        // A tap at y 350 near the left edge sets key 6, near the right edge key 7, and in the
        // middle no key (-1).
        Harness.tap(10, 350);
        assertEquals(6, GameCanvas.key);
        Harness.mainMenu(0);
        Harness.tap(350, 350);
        assertEquals(7, GameCanvas.key);
        Harness.tap(180, 350);
        assertEquals(-1, GameCanvas.key);
    }
}
