import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: its static state, the loop that ticks and paints it, the input, and the update and
 * draw handlers that SceneNode and SceneNode2 call for each screen type and script action.
 */
public class GameCanvas extends Canvas implements Runnable, UiMetrics {

    /** Key number for each MIDP game action: up 1, down 2, left 3, right 4, fire 5. */
    private static final int[] ACTION_KEYS = new int[]{-1, 1, 3, -1, -1, 4, 2, -1, 5, -1, -1, -1, -1};
    /** Root window that fire on each main-menu row opens; row 7 opens the about child instead. */
    private static final int[] MENU_SCREENS = new int[]{33, 23, 28, 27, 25, 22, 32};

    static boolean paused2;
    /** This tick's key: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 OK, 7 back, -1 none. */
    static int key = -1;
    private static int pendingKey = -1;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int pendingPointerX = -1;
    private static int pendingPointerY = -1;
    /** The open root window. */
    static SceneNode menu;
    /** The running battle script, or null. */
    static SceneNode2 script;
    /** Row cursor of each window, indexed by the window's variant. */
    static int[] cooldowns = new int[31];
    /** Battle state: 0 running, 1 won, 2 lost. */
    static int lastState2;
    /** 1 on the tick that lastState2 leaves 0, else 0. */
    static int stateChanged;
    static int inputMode2;
    static int gold;
    /** Stages cleared, 0..3: the open party slots and stages are 0..alertLevel. */
    static int alertLevel;
    /** The party: 4 slots of unit indices, -1 empty; slot 0 is the leader. */
    static int[] ownedIndices;
    static Unit[] units;
    static int unitCount;
    static Unit activeUnit;
    /** 0 roster, 5 hire, 6 open stages, 7 shop, 8 inventory. */
    static ListNode[] lists;

    GameCanvas() {
        setFullScreenMode(true);
        SceneNode.initPool();
        SceneNode2.initPool();
        try {
            SceneNode.setHost(new SpriteSheet(Image.createImage("/sheet.png")));
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        newGame();
        openMenu(35, 0);
    }

    private static void newGame() {
        gold = 200;
        alertLevel = 0;
        ownedIndices = new int[]{0, -1, -1, -1};
        units = new Unit[16];
        unitCount = 0;
        lists = new ListNode[9];
        lists[0] = new ListNode();
        lists[8] = new ListNode();
        newUnit(0);
        activeUnit = units[0];
    }

    /** Adds a unit of the type to units and returns its index; a hero also joins the roster. */
    private static int newUnit(int type) {
        Unit unit = new Unit();
        unit.type = type;
        units[unitCount] = unit;
        append(lists[0], unitCount);
        return unitCount++;
    }

    private static void append(ListNode head, int value) {
        while (head.next != null) {
            head = head.next;
        }
        head.next = new ListNode();
        head.next.value = value;
    }

    public void run() {
        paused2 = false;
        while (!paused2) {
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One step of the game: this tick's input, the open window and the battle script. */
    static void tick() {
        key = -1;
        if (pendingKey >= 0) {
            pressKey(pendingKey);
            pendingKey = -1;
        }
        pointerX = pendingPointerX;
        pointerY = pendingPointerY;
        pendingPointerX = -1;
        menu.update();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        menu.render(g);
    }

    protected void keyPressed(int code) {
        pendingKey = code == -6 ? 6 : code == -7 ? 7 : ACTION_KEYS[getGameAction(code)];
    }

    protected void pointerPressed(int x, int y) {
        pendingPointerX = x;
        pendingPointerY = y;
    }

    static void pressKey(int k) {
        key = k;
        SceneNode.justPressed = true;
    }

    /** True when a pointer press of this tick lies in the rectangle. */
    static boolean isPointerInside(int x, int y, int width, int height) {
        return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
    }

    /** Replaces the root window with a new one of the type; every root but the main menu closes on back. */
    static void openMenu(int type, int slot) {
        if (menu != null) {
            menu.recycle();
        }
        menu = SceneNode.takePooled();
        menu.slot = slot;
        menu.setupWidget(type, 0, 0, 360, 360, true);
        menu.needsRefresh = type != 37;
        menu.activate();
    }

    static void closeMenu() {
        openMenu(37, 0);
    }

    /** Moves the window's cursor, cooldowns[variant], on the keys less and more within 0..limit. */
    private static int moveCursor(SceneNode node, int less, int more) {
        int row = cooldowns[node.variant];
        if (key == less && row > 0) {
            --row;
        } else if (key == more && row < node.limit) {
            ++row;
        }
        return cooldowns[node.variant] = row;
    }

    /** Draws a box, filled in the lit or plain colour, with a number in its middle. */
    private static void drawRow(Graphics g, int x, int y, int width, int height, boolean lit, int number) {
        g.setColor(lit ? colorPalette[4] : colorPalette[1]);
        g.fillRect(x, y, width, height);
        g.setColor(colorPalette[0]);
        g.drawRect(x, y, width, height);
        g.drawString(String.valueOf(number), x + width / 2, y + (height - fontHeight) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    // ---- Splash and main menu ----

    static void updateBasicScreen(SceneNode node) {
        if (++node.timer >= 40 || key >= 0) {
            openMenu(37, 0);
        }
    }

    static void updateMenuAction(SceneNode node) {
        int row = moveCursor(node, 1, 2);
        if (key == 5 && row < 7) {
            openMenu(MENU_SCREENS[row], 0);
        }
    }

    static void drawSelectPanel(Graphics g, SceneNode node) {
        g.setColor(colorPalette[0]);
        g.drawString(String.valueOf(gold), 180, 14, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i <= node.limit; ++i) {
            drawRow(g, 100, 44 + i * 36, 160, 30, i == cooldowns[node.variant], i + 1);
        }
    }

    // ---- Filled by later work ----

    static void handleScroll(SceneNode node) {
    }

    static void handleMenuInput(SceneNode node) {
    }

    static void updatePurchase(SceneNode node) {
    }

    static void updateInfo(SceneNode node) {
    }

    static void useSkillLevel9(SceneNode node) {
    }

    static void useSkill(SceneNode node) {
    }

    static void updateTitle() {
    }

    static void tickWaitMenu(SceneNode node) {
    }

    static void tickTimedMenu(SceneNode node) {
    }

    static void tickWaveMenu(SceneNode node) {
    }

    static void confirmMenu(SceneNode node) {
    }

    static void updateDialog(SceneNode node) {
    }

    static void updateSimple(SceneNode node) {
    }

    static void updateScroll(SceneNode node) {
    }

    static void handleUpgrade(SceneNode node) {
    }

    static void confirmChoice(SceneNode node) {
    }

    static void updateShop2(SceneNode node) {
    }

    static void handleMove(SceneNode node) {
    }

    static void updateAlertPanel(SceneNode node) {
    }

    static void handleDeploy(SceneNode node) {
    }

    static void updateMenuActions(SceneNode node) {
    }

    static void handleSelect(SceneNode node) {
    }

    static void processPurchase(SceneNode node) {
    }

    static void updateShop(SceneNode node) {
    }

    static void updateLevelPanel(SceneNode node) {
    }

    static void updateStatsPanel(SceneNode node) {
    }

    static void handleSelectMenu(SceneNode node) {
    }

    static void updateListPanel(SceneNode node) {
    }

    static void updateOwnedList(SceneNode node) {
    }

    static void updateState(int state) {
    }

    static void openHomePage(SceneNode node) {
    }

    static void drawPlacementMenu(Graphics g, SceneNode node) {
    }

    static void drawPurchaseInfo(Graphics g, SceneNode node) {
    }

    static void drawDialogWindow(Graphics g, SceneNode node) {
    }

    static void drawSkillBarWide(Graphics g, SceneNode node) {
    }

    static void drawSkillBar(Graphics g, SceneNode node) {
    }

    static void drawAboutScreen(Graphics g) {
    }

    static void drawMenuIcon(Graphics g, SceneNode node) {
    }

    static void drawOwnedList(Graphics g, SceneNode node) {
    }

    static void drawHeroList(Graphics g, SceneNode node) {
    }

    static void drawHelpText(Graphics g, SceneNode node) {
    }

    static void drawStatsText(Graphics g, SceneNode node) {
    }

    static void drawStatusLine(Graphics g, SceneNode node) {
    }

    static void drawHeroDetail(Graphics g, SceneNode node) {
    }

    static void drawTabs(Graphics g, SceneNode node) {
    }

    static void drawOwnedSelection(Graphics g, SceneNode node) {
    }

    static void drawStageMap(Graphics g, SceneNode node) {
    }

    static void drawUnitDetails(Graphics g, SceneNode node) {
    }

    static void drawUnitList(Graphics g, SceneNode node) {
    }

    static void drawGridPanel(Graphics g, SceneNode node) {
    }

    static void drawAlertPanel(Graphics g, SceneNode node) {
    }

    static void drawHeroPanel(Graphics g, SceneNode node) {
    }

    static void drawUnitList2(Graphics g, SceneNode node) {
    }

    static void drawItemList(Graphics g, SceneNode node) {
    }

    static void drawItemListCompact(Graphics g, SceneNode node) {
    }

    static void drawItemPage(Graphics g, SceneNode node) {
    }

    static void drawInfoBox(Graphics g, SceneNode node) {
    }

    static void drawItemInfoBox(Graphics g, SceneNode node) {
    }

    static void drawLevelPanel(Graphics g, SceneNode node) {
    }

    static void drawStatsPanel(Graphics g, SceneNode node) {
    }

    static void drawResearchPanel(Graphics g, SceneNode node) {
    }

    static void drawListPanel(Graphics g, SceneNode node) {
    }

    static void drawSkillMenu(Graphics g, SceneNode node) {
    }

    static void drawPhase(Graphics g, int state) {
    }

    static void drawConfirmButtons(Graphics g) {
    }

    static void startScene(int stage, int state, int enemies, int unit) {
    }

    static void addSprite(int listIndex, SceneNode node, int selected) {
    }

    static void initMapScreen(SceneNode node) {
    }

    static void issueMove(SceneNode2 node) {
    }

    static void stepMoveUnit(SceneNode2 node) {
    }

    static void stepSpawnGroup(SceneNode2 node) {
    }

    static void stepSetState(SceneNode2 node) {
    }

    static void stepUnitState(SceneNode2 node) {
    }

    static void stepCalcModifiers(SceneNode2 node) {
    }

    static void stepShowDamage(SceneNode2 node) {
    }

    static void stepSetActions(SceneNode2 node) {
    }

    static void stepUnitDefeated(SceneNode2 node) {
    }

    static void applyRepair(SceneNode2 node) {
    }

    static void releaseUnit(SceneNode2 node) {
    }

    static void loadTileState(SceneNode2 node) {
    }

    static void resetOverlay() {
    }

    static void startEffect() {
    }

    static void runScriptEvent(SceneNode2 node) {
    }

    static void runScript(SceneNode2 node) {
    }

    static void stepWaitTask(SceneNode2 node) {
    }

    static void stepWaitUnits(SceneNode2 node) {
    }

    static void stepAttackSequence(SceneNode2 node) {
    }

    static void stepFinish(SceneNode2 node) {
    }

    static void stepWaitEnemies(SceneNode2 node) {
    }

    static void stepCheckTarget(SceneNode2 node) {
    }

    static void beginTurn(SceneNode2 node) {
    }

    static void stepTimer(SceneNode2 node) {
    }

    static void stepEffect(SceneNode2 node) {
    }

    static void tickCurrentMenu(SceneNode2 node) {
    }
}
