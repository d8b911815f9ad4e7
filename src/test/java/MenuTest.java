/*
 * Drives the main menu's child windows through simulated key presses and taps, then checks the
 * menu's active child, hero stats, gold and the running MIDlet. All tests share one game started
 * once per class. Each test opens a main-menu row first, then presses keys in the order the
 * windows expect. A BACK from a window returns to its parent, and -1 means no child is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu's children: hero detail and pages, about, home page, exit confirm, wait boxes. */
public class MenuTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        Harness.start();
    }

    @Test
    public void detailPagesOpenAndClose() {
        Harness.mainMenu(0);
        Harness.press(Harness.OK);
        assertEquals(0, GameCanvas.menu.activeChild);
        // Puts cursor slot 14 on row 0, so the next FIRE opens the stats page whatever row an
        // earlier test left selected.
        GameCanvas.cursors[14] = 0;
        Harness.press(Harness.FIRE);
        assertEquals("row 0 opens the stats page", 1, GameCanvas.menu.activeChild);
        Harness.press(Harness.BACK);
        assertEquals(0, GameCanvas.menu.activeChild);
        Harness.press(Harness.BACK);
        assertEquals(-1, GameCanvas.menu.activeChild);
    }

    @Test
    public void homePageHandsTheInfoUrlToThePlatform() throws InterruptedException {
        final String[] shown = new String[1];
        // The platform reports the opened URL through a message listener, so the listener records
        // its text for the checks below.
        Message.addListener((level, title, text, error) -> shown[0] = text);
        Harness.mainMenu(7);
        Harness.press(Harness.FIRE);
        assertEquals("row 7 opens the about window", 4, GameCanvas.menu.activeChild);
        Harness.press(Harness.FIRE);
        assertEquals(6, GameCanvas.menu.activeChild);
        // Taps a fixed screen point inside the home-page window.
        Harness.tap(10, 350);
        // Polls up to 50 times at 50 ms, about 2.5 seconds in all, because the message may arrive
        // on another thread after the tap returns.
        for (int i = 0; i < 50 && shown[0] == null; ++i) {
            Thread.sleep(50);
        }
        assertEquals(true, shown[0] != null && shown[0].endsWith("http://localhost/"));
        Harness.press(Harness.BACK);
        assertEquals(-1, GameCanvas.menu.activeChild);
    }

    @Test
    public void skillsSpendGoldOrRefuse() {
        Harness.mainMenu(0);
        // Level 9 and 120 gold meet the first skill's needs. The spend of 100 leaves the 20
        // checked below.
        Unit hero = GameCanvas.activeUnit;
        hero.level = 9;
        GameCanvas.gold = 120;
        int attack = GameCanvas.attackOf(hero);
        Harness.press(Harness.OK);
        GameCanvas.cursors[14] = 0;
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(attack + 1, GameCanvas.attackOf(hero));
        assertEquals(20, GameCanvas.gold);
        // The wait box is child 1 of the first child window. Its slot is 0 for done and 1 for
        // refused.
        SceneNode waitBox = GameCanvas.menu.children[0].children[1];
        assertEquals("the wait box shows the done icon", 0, waitBox.slot);
        Harness.press(Harness.BACK);
        // Dropping to level 8 makes the same skill fail while the gold stays at 20.
        hero.level = 8;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals("a level below 9 is refused", 1, waitBox.slot);
        assertEquals(20, GameCanvas.gold);
        hero.hp = 1;
        // With 19 gold the heal is refused and hp stays 1. At 20 it succeeds and hp reaches the
        // maximum, so 20 is the boundary.
        GameCanvas.gold = 19;
        Harness.press(Harness.BACK);
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals("short gold is refused", 1, waitBox.slot);
        assertEquals(1, hero.hp);
        GameCanvas.gold = 20;
        Harness.press(Harness.BACK);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(GameCanvas.maxHp(hero), hero.hp);
    }

    @Test
    public void exitConfirmKeepsRunningOnNoAndEndsOnYes() throws InterruptedException {
        Harness.mainMenu(0);
        // BACK on the main menu opens the exit confirm (child 5). RIGHT then FIRE picks "no", and
        // LEFT then FIRE picks "yes".
        Harness.press(Harness.BACK);
        assertEquals(5, GameCanvas.menu.activeChild);
        Harness.press(Canvas.RIGHT);
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.DOWN);
        assertEquals(-1, GameCanvas.menu.activeChild);
        assertSame(IMARPG17.instance, MIDletBridge.getCurrentMIDlet());
        Harness.press(Harness.BACK);
        Harness.press(Canvas.LEFT);
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.DOWN);
        assertNotSame(IMARPG17.instance, MIDletBridge.getCurrentMIDlet());
        // "Yes" ended the MIDlet, so the game is started again for any test that runs after this
        // one.
        Harness.start();
    }
}
