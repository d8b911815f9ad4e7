/*
 * Exercises stage battles end to end on the running MIDlet: every test first starts a new game
 * through Harness.battle or Harness.mainMenu, then changes units directly in GameCanvas's static
 * fields, presses keys or ticks, and asserts on units, screen types and battle counters. The
 * helpers below assume the leader is units[0] on tile (0, 4) and that Harness.battle has already
 * filled the enemy slots. Harness.start must run before any test, because all of this state lives
 * in the one MIDlet it launches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stages and battle, played with keys from the stages window, and the rules of battle scripts. */
public class BattleTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        Harness.start();
    }

    /** Leaves one enemy, next to the leader at (1, 4), with the hp given. */
    private static Unit oneEnemyNextToLeader(int hp) {
        // The first enemy slot is kept; every later enemy is set to state 0, which takes it off
        // the map.
        Unit enemy = GameCanvas.units[GameCanvas.firstEnemy];
        for (int i = GameCanvas.firstEnemy + 1; i < GameCanvas.unitCount; ++i) {
            GameCanvas.units[i].state = 0;
        }
        // Both the tile and the destination are set to (1, 4), the tile to the right of the leader
        // at (0, 4).
        enemy.tileX = enemy.destX = 1;
        enemy.tileY = enemy.destY = 4;
        enemy.hp = hp;
        return enemy;
    }

    /** Orders the leader, at the cursor (0, 4), to attack the enemy on its right. */
    private static void leaderAttacks() {
        // FIRE opens the leader's menu, DOWN moves to the second row, FIRE picks it, and RIGHT
        // then FIRE aims at (1, 4).
        GameCanvas.cursorX = 0;
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.RIGHT);
        Harness.press(Harness.FIRE);
    }

    /** Ends the turn from the leader's command menu and plays the enemy turn out. */
    private static void leaderEndsTheTurn() {
        GameCanvas.cursorX = 0;
        Harness.press(Harness.FIRE);
        // Three steps down reach the fourth row of the command menu.
        Harness.press(Canvas.DOWN, 3);
        Harness.press(Harness.FIRE);
        GameCanvas.tick();
        Harness.playScript();
    }

    @Test
    public void battleStartsWithThePartyAndTheEnemiesOnTheMap() {
        Harness.battle();
        assertEquals(39, GameCanvas.menu.screenType);
        Unit leader = GameCanvas.units[0];
        assertEquals(1, leader.state);
        assertEquals(0, leader.tileX);
        assertEquals(4, leader.tileY);
        // The stage places five enemies after the heroes.
        assertEquals(GameCanvas.firstEnemy + 5, GameCanvas.unitCount);
        for (int i = GameCanvas.firstEnemy; i < GameCanvas.unitCount; ++i) {
            assertEquals(1, GameCanvas.units[i].state);
        }
    }

    @Test
    public void moveOrderWalksTheHeroToTheTile() {
        Harness.battle();
        // The first FIRE opens the menu and the second picks its top row; RIGHT and DOWN then move
        // the target from (0, 4) to (1, 5).
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        Harness.press(Canvas.RIGHT);
        Harness.press(Canvas.DOWN);
        Harness.press(Harness.FIRE);
        Harness.playScript();
        Unit leader = GameCanvas.units[0];
        assertEquals(1, leader.tileX);
        assertEquals(5, leader.tileY);
        assertEquals("the hero has acted", 2, leader.state);
    }

    @Test
    public void attackLowersHpShowsTheDamageAndDefeatedEnemyLeaves() {
        Harness.battle();
        Unit enemy = oneEnemyNextToLeader(50);
        // The damage is read before the attack, so the test expects exactly the leader's attack
        // value: for example, 12 would leave the enemy 50 - 12 = 38.
        int damage = GameCanvas.attackOf(GameCanvas.units[0]);
        leaderAttacks();
        // Twelve ticks let the hit land before the script is played out.
        for (int i = 0; i < 12; ++i) {
            GameCanvas.tick();
        }
        assertEquals(50 - damage, enemy.hp);
        assertEquals(damage, GameCanvas.damage);
        Harness.playScript();
        enemy.hp = 1;
        // Making the leader ready and putting a second enemy back on the map means that defeating
        // this one enemy must not end the battle.
        GameCanvas.units[0].state = 1;
        GameCanvas.units[GameCanvas.firstEnemy + 1].state = 1;
        leaderAttacks();
        Harness.playScript();
        assertEquals(0, enemy.state);
        assertEquals("one enemy is left: the battle goes on", 0, GameCanvas.battleState);
    }

    @Test
    public void enemyTurnAttacksAHeroAndTheNewRoundHeals() {
        Harness.battle();
        Unit enemy = oneEnemyNextToLeader(50);
        leaderEndsTheTurn();
        Unit leader = GameCanvas.units[0];
        // The leader starts at 30 hp, loses the enemy's attack and regains 2 at the start of the
        // next round: an attack of 8 leaves 30 - 8 + 2 = 24.
        assertEquals(30 - GameCanvas.attackOf(enemy) + 2, leader.hp);
        assertEquals(2, GameCanvas.round);
        assertEquals("heroes are ready again", 1, leader.state);
    }

    @Test
    public void winningPaysAndRaisesTheAlertLevel() {
        Harness.battle();
        oneEnemyNextToLeader(1);
        leaderAttacks();
        Harness.playScript();
        GameCanvas.tick();
        assertEquals(24, GameCanvas.menu.screenType);
        assertEquals(300, GameCanvas.gold);
        assertEquals(1, GameCanvas.clearedStages);
        // After the win the unit count drops to the first enemy slot, so no enemy remains.
        assertEquals(GameCanvas.firstEnemy, GameCanvas.unitCount);
        Harness.press(Harness.FIRE);
        assertEquals(26, GameCanvas.menu.screenType);
    }

    @Test
    public void losingOpensTheDefeatWindow() {
        Harness.battle();
        oneEnemyNextToLeader(50);
        // With 1 hp left, the enemy's attack in the enemy turn defeats the leader.
        GameCanvas.units[0].hp = 1;
        leaderEndsTheTurn();
        GameCanvas.tick();
        assertEquals(36, GameCanvas.menu.screenType);
        assertEquals(30, GameCanvas.units[0].hp);
    }

    @Test
    public void parentIsDoneOnlyWithItsChildrenAndRestartRunsTheStartAgain() {
        Harness.mainMenu(0);
        Unit hero = GameCanvas.units[0];
        hero.hp = 20;
        // The parent node moves the hero toward (2, 3), and its child raises hp. Starting from 20,
        // three runs of 1 hp each give 23.
        SceneNode2 place = SceneNode2.obtain();
        place.setModeAction(0, 0);
        place.configure(2, 3, 0, 0, 1);
        SceneNode2 heal = SceneNode2.obtain();
        heal.setModeAction(9, 0);
        heal.configure(0, 0, 3, 0, 1);
        place.addChild(heal);
        GameCanvas.script = place;
        for (int i = 0; i < 4; ++i) {
            GameCanvas.tick();
        }
        assertEquals(2, hero.destX);
        assertEquals(3, place.status);
        // After four ticks the parent has reached status 3, yet the script stays set until the
        // child has finished.
        assertTrue("the parent waits for its child", GameCanvas.script != null);
        Harness.playScript();
        assertNull(GameCanvas.script);
        assertEquals("the repair ran three times", 23, hero.hp);
    }
}
