/*
 * Walks main-menu rows 1 to 6 with simulated keys and checks party slots, roster size, hero
 * levels, items, research and gold. All tests run against one game started once per class. The
 * gold figures in the asserts are totals after each purchase, and a purchase refused for short
 * gold must leave the totals unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Main-menu rows 1..6: heroes, shop and items, party, training and research, hire. */
public class PartyTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        Harness.start();
    }

    @Test
    public void chosenHeroGoesIntoAPartySlot() {
        Harness.mainMenu(1);
        // One cleared stage lets a second hero be picked, so row 1 of the list can be chosen.
        GameCanvas.clearedStages = 1;
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        // The second hero is active and goes into party slot 1, while slot 0 keeps hero 0.
        assertSame(GameCanvas.units[1], GameCanvas.activeUnit);
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(1, GameCanvas.ownedIndices[1]);
        assertEquals(0, GameCanvas.ownedIndices[0]);
    }

    @Test
    public void partyMemberJoinsAndLeavesButTheLeaderStays() {
        Harness.mainMenu(4);
        GameCanvas.clearedStages = 1;
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(1, GameCanvas.ownedIndices[1]);
        Harness.press(Harness.BACK);
        Harness.press(Harness.FIRE);
        assertEquals(-1, GameCanvas.ownedIndices[1]);
        Harness.press(Harness.BACK);
        Harness.press(Canvas.UP);
        Harness.press(Harness.FIRE);
        assertEquals(0, GameCanvas.ownedIndices[0]);
    }

    @Test
    public void heroLevelsUpForGold() {
        Harness.mainMenu(4);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.OK);
        Harness.press(Harness.FIRE);
        assertEquals(2, GameCanvas.units[0].level);
        // The level-up leaves 150 gold. At 99 the same action is refused, and level and gold stay
        // put.
        assertEquals(150, GameCanvas.gold);
        GameCanvas.gold = 99;
        Harness.press(Harness.BACK);
        Harness.press(Harness.FIRE);
        assertEquals(2, GameCanvas.units[0].level);
        assertEquals(99, GameCanvas.gold);
    }

    @Test
    public void itemIsBoughtGivenPutBackAndSold() {
        Harness.mainMenu(2);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        // One tick is run before the shared item list (list 8) and gold are checked.
        GameCanvas.tick();
        assertEquals(1, GameCanvas.lists[8].size());
        assertEquals(160, GameCanvas.gold);
        // 39 gold is too little for another of the same item, so the list keeps one entry.
        GameCanvas.gold = 39;
        Harness.press(Harness.BACK);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        GameCanvas.tick();
        assertEquals("short gold buys nothing", 1, GameCanvas.lists[8].size());
        assertEquals(39, GameCanvas.gold);
        Harness.press(Harness.BACK);
        Harness.press(Harness.OK);
        Harness.press(Harness.FIRE);
        assertEquals(1, GameCanvas.activeUnit.items.size());
        assertEquals(0, GameCanvas.lists[8].size());
        Harness.press(Harness.BACK);
        // Cursor row 3 of the shop menu takes the item back from the hero. Once the hero carries
        // none, the window falls back to screen type 37.
        GameCanvas.cursors[0] = 3;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(0, GameCanvas.activeUnit.items.size());
        assertEquals("the window closes when the hero carries none", 37, GameCanvas.menu.screenType);
        // Cursor row 2 sells from the shared list. Gold rises from 39 to 59, so the item sells for
        // 20.
        GameCanvas.cursors[0] = 2;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        assertEquals(0, GameCanvas.lists[8].size());
        assertEquals(59, GameCanvas.gold);
    }

    @Test
    public void researchRaisesEveryHerosAttack() {
        Harness.mainMenu(5);
        int attack = GameCanvas.attackOf(GameCanvas.units[1]);
        Harness.press(Harness.FIRE);
        GameCanvas.tick();
        Harness.press(Harness.OK);
        Harness.press(Harness.FIRE);
        // One research level costs the gold down to 100 and adds 1 to the attack of a hero other
        // than the active one.
        assertEquals(1, GameCanvas.research[0]);
        assertEquals(100, GameCanvas.gold);
        assertEquals(attack + 1, GameCanvas.attackOf(GameCanvas.units[1]));
    }

    @Test
    public void hireAddsTheUnitTypeToTheRoster() {
        Harness.mainMenu(6);
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        // Hiring the second unit type makes a third roster entry of type 1 and leaves 80 gold.
        assertEquals(3, GameCanvas.lists[0].size());
        assertEquals(1, GameCanvas.units[2].type);
        assertEquals(80, GameCanvas.gold);
    }

    @Test
    public void listScrollsPastItsRowsAndStopsAtBothEnds() {
        Harness.mainMenu(2);
        Harness.press(Harness.FIRE);
        SceneNode list = GameCanvas.menu.children[0];
        // Five DOWN presses stop at the last row (3). The first visible row moves to 1 and the
        // list scrolls by 1, so the list shows fewer rows than it holds. Five UP presses go back
        // to row 0 and scroll back to the top.
        Harness.press(Canvas.DOWN, 5);
        assertEquals(3, list.target.value);
        assertEquals(1, list.anchor.value);
        assertEquals(1, list.scrollOffset);
        Harness.press(Canvas.UP, 5);
        assertEquals(0, list.target.value);
        assertEquals(0, list.anchor.value);
    }
}
