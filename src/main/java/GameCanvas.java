import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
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
    /** Unit types: hp, attack and hire price; types from ENEMY_TYPE on are enemies. */
    private static final int[] UNIT_HP = new int[]{30, 24, 36, 20, 16, 22, 30};
    private static final int[] UNIT_ATTACK = new int[]{6, 8, 5, 10, 5, 7, 9};
    /**
     * Enemies cost 0; the hire list only holds types below ENEMY_TYPE.
     */
    private static final int[] UNIT_PRICE = new int[]{100, 120, 140, 160, 0, 0, 0};
    static final int ENEMY_TYPE = 4;
    /** Enemies of a battle: the count that the battle window's setup hands to startScene. */
    private static final int BATTLE_ENEMIES = 5;
    /** Item types: price, attack bonus and hp bonus. */
    private static final int[] ITEM_PRICE = new int[]{40, 80, 60, 120};
    private static final int[] ITEM_ATTACK = new int[]{2, 4, 0, 3};
    private static final int[] ITEM_HP = new int[]{0, 0, 10, 6};

    static boolean paused;
    /** This tick's key: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 OK, 7 back, -1 none. */
    static int key = -1;
    /**
     * Written by the event thread in keyPressed and pointerPressed, and consumed once per tick by
     * tick.
     */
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
    static int[] cursors = new int[31];
    /** Battle state: 0 running, 1 won, 2 lost. */
    static int battleState;
    /** 1 on the tick that battleState leaves 0, else 0. */
    static int stateChanged;
    /** The order the battle's map cursor gives on fire: 0 choose a hero, 1 move, 2 attack. */
    static int orderMode;
    static int gold;
    /** Stages cleared, 0..3: the open party slots and stages are 0..clearedStages. */
    static int clearedStages;
    /** The party: 4 slots of unit indices, -1 empty; slot 0 is the leader. */
    static int[] ownedIndices;
    static Unit[] units;
    static int unitCount;
    static Unit activeUnit;
    /** 0 roster, 5 hire, 6 open stages, 7 shop, 8 inventory. */
    static ListNode[] lists;
    /** The battle: 9 x 9 tiles (0 floor, 1 rock), index of its first enemy, round, map cursor. */
    static int[] tiles = new int[81];
    static int firstEnemy;
    static int round;
    static int cursorX;
    static int cursorY;
    /** The damage number shown over (damageX, damageY), -1 none; the flash level; the lunging unit. */
    static int damage = -1;
    private static int damageX;
    private static int damageY;
    private static int flash;
    private static int lunge = -1;
    private static int lungeX;
    private static int lungeY;
    /** Level of each of the 7 research topics; each level adds 1 to every hero's attack. */
    static int[] research;

    GameCanvas() {
        // The windows are laid out for the whole 360 x 360 screen.
        setFullScreenMode(true);
        SceneNode.initPool();
        SceneNode2.initPool();
        try {
            SceneNode.setSprites(new SpriteSheet(Image.createImage("/sheet.png")));
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        newGame();
        openMenu(35, 0);
    }

    static void newGame() {
        // A MIDlet started again in the same VM must not recycle nodes of the old pools.
        menu = null;
        script = null;
        gold = 200;
        clearedStages = 0;
        ownedIndices = new int[]{0, -1, -1, -1};
        units = new Unit[16];
        unitCount = 0;
        research = new int[7];
        // Only indices 0 and 5..8 are created; headOf never returns the others.
        lists = new ListNode[9];
        lists[0] = new ListNode();
        lists[5] = new ListNode();
        lists[6] = new ListNode();
        lists[7] = new ListNode();
        lists[8] = new ListNode();
        // Types 0..3 serve both as the hero types for hire and as the item types of the shop.
        for (int type = 0; type < ENEMY_TYPE; ++type) {
            append(lists[5], type);
            append(lists[7], type);
        }
        // The game starts with two heroes, with unit 0 leading as ownedIndices[0].
        newUnit(0);
        newUnit(1);
        activeUnit = units[0];
    }

    /** Adds a unit of the type to units and returns its index; a hero also joins the roster. */
    private static int newUnit(int type) {
        Unit unit = new Unit();
        unit.type = type;
        unit.hp = UNIT_HP[type];
        unit.attack = UNIT_ATTACK[type];
        unit.level = 1;
        units[unitCount] = unit;
        if (type < ENEMY_TYPE) {
            append(lists[0], unitCount);
        }
        // Returns the new unit's index. unitCount must be below units.length.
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
        paused = false;
        while (!paused) {
            tick();
            repaint();
            // serviceRepaints waits for paint, so a frame never shows a half-applied tick. With
            // the 50 ms sleep the game runs at most 20 ticks a second.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the loop without setting paused.
                return;
            }
        }
    }

    /** One step of the game: this tick's input, the open window and the battle script. */
    static void tick() {
        // Input is copied from the pending fields once per tick, so every handler of a tick sees
        // the same key and pointer.
        key = -1;
        if (pendingKey >= 0) {
            pressKey(pendingKey);
            pendingKey = -1;
        }
        pointerX = pendingPointerX;
        pointerY = pendingPointerY;
        // A pointerX of -1 misses every rectangle that starts at x >= 0, so clearing x alone ends
        // the press.
        pendingPointerX = -1;
        menu.update();
        if (script != null) {
            SceneNode2.busy = true;
            script.update();
            if (SceneNode2.busy) {
                // Every node of the script is done.
                script.release();
                script = null;
            }
        }
        // Walking units move one tile per tick, after the script has set their destinations.
        for (int i = 0; i < unitCount; ++i) {
            walk(units[i]);
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        menu.render(g);
    }

    protected void keyPressed(int code) {
        // Soft keys -6 and -7 become OK and back. Other codes go through getGameAction, whose
        // codes index ACTION_KEYS; 0 and the unused actions give -1. Only the last press before a
        // tick is kept.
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

    /** Gold that a win of the stage pays. */
    private static int reward(int stage) {
        // Stage 0 pays 100 and stage 3 pays 400.
        return 100 * (stage + 1);
    }

    /** Closes the root: after a battle applies its result and opens victory 24 or defeat 36, else the main menu. */
    static void closeMenu() {
        if (menu.screenType != 39) {
            openMenu(37, 0);
            return;
        }
        int stage = menu.slot;
        boolean won = battleState == 1;
        // Only a win of the newest open stage opens the next one, up to 3. With clearedStages 1, a
        // win of stage 1 pays 200 and raises it to 2; a win of stage 0 pays 100 only.
        boolean raised = won && stage == clearedStages && clearedStages < 3;
        if (won) {
            gold += reward(stage);
        }
        if (raised) {
            ++clearedStages;
        }
        // Dropping back to firstEnemy removes the enemies spawned for the battle. The heroes below
        // it stay.
        unitCount = firstEnemy;
        for (int slot = 0; slot < ownedIndices.length; ++slot) {
            if (ownedIndices[slot] >= 0) {
                units[ownedIndices[slot]].hp = maxHp(units[ownedIndices[slot]]);
                units[ownedIndices[slot]].state = 0;
            }
        }
        // The victory window gets the newly opened party slot to light, or -1.
        openMenu(won ? 24 : 36, raised ? clearedStages : -1);
    }

    /** Moves the window's cursor, cursors[variant], on the keys less and more within 0..limit. */
    private static int moveCursor(SceneNode node, int less, int more) {
        // A shared or stale cursors slot may hold a row past this window's limit.
        int row = Math.max(0, Math.min(cursors[node.variant], node.limit));
        if (key == less && row > 0) {
            --row;
        } else if (key == more && row < node.limit) {
            ++row;
        }
        return cursors[node.variant] = row;
    }

    /** Draws a box, filled in the lit or plain colour, with a number (when not negative) in its middle. */
    private static void drawRow(Graphics g, int x, int y, int width, int height, boolean lit, int number) {
        g.setColor(lit ? colorPalette[4] : colorPalette[1]);
        g.fillRect(x, y, width, height);
        g.setColor(colorPalette[0]);
        g.drawRect(x, y, width, height);
        // A negative number leaves the box blank; empty party slots use this.
        if (number >= 0) {
            g.drawString(String.valueOf(number), x + width / 2, y + (height - fontHeight) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- Splash and main menu ----

    static void updateSplash(SceneNode node) {
        if (++node.timer >= 40 || key >= 0) {
            openMenu(37, 0);
        }
    }

    static void updateMenuAction(SceneNode node) {
        if (SceneNode.actionExit) {
            // The exit confirm said yes.
            SceneNode.pendingReset = true;
            // Setting paused ends the run loop after this tick.
            paused = true;
            IMARPG17.instance.destroyApp(true);
            return;
        }
        int row = moveCursor(node, 1, 2);
        // MENU_SCREENS covers rows 0..6 only, so row 7 must be caught first.
        if (key == 5 && row == 7) {
            node.children[4].activate();
        } else if (key == 5 && row == 3 && activeUnit.items.next == null) {
            node.children[0].activate();
            showWait(node.children[0], 1);
        } else if (key == 5) {
            openMenu(MENU_SCREENS[row], 0);
        } else if (key == 6) {
            node.children[0].activate();
        } else if (key == 7) {
            confirm(node.children[5], 3, 0);
        }
    }

    static void drawSelectPanel(Graphics g, SceneNode node) {
        drawNumber(g, gold, 180, 8);
        drawRows(g, node, new int[]{1, 2, 3, 4, 5, 6, 7, 8});
    }

    // ---- Hero detail and its pages, about, home page, confirm and wait boxes ----

    /** The unit a detail window or its pages show: the unit picked in the report for 16. */
    private static Unit shownUnit(SceneNode node) {
        SceneNode detail = node.parent.children[0];
        // The report's detail (type 16) shows the unit in its slot. Every other detail shows
        // activeUnit.
        return detail.screenType == 16 ? units[detail.slot] : activeUnit;
    }

    private static int itemSum(Unit unit, int[] table) {
        int sum = 0;
        for (ListNode item = unit.items.next; item != null; item = item.next) {
            sum += table[item.value];
        }
        return sum;
    }

    /** Attack with level, items and, for a hero, research. */
    static int attackOf(Unit unit) {
        int sum = unit.attack + unit.level + itemSum(unit, ITEM_ATTACK);
        // The type test in the loop condition keeps research off enemies. Attack 6, level 2, items
        // +4 and research levels summing to 3 give 15.
        for (int i = 0; unit.type < ENEMY_TYPE && i < research.length; ++i) {
            sum += research[i];
        }
        return sum;
    }

    /** Level, hp, attack and items carried: the rows of the detail and the tabs of training. */
    private static int[] stats(Unit unit) {
        return new int[]{unit.level, unit.hp, attackOf(unit), unit.items.size()};
    }

    static int maxHp(Unit unit) {
        return UNIT_HP[unit.type] + itemSum(unit, ITEM_HP);
    }

    /** Takes the price from gold when there is enough. */
    private static boolean spend(int price) {
        if (gold < price) {
            return false;
        }
        gold -= price;
        return true;
    }

    /** Opens the owner's wait box with icon 0 (done) or 1 (refused); it takes focus through owner. */
    private static void showWait(SceneNode owner, int icon) {
        for (int i = 0; i < owner.childCount; ++i) {
            if (owner.children[i].screenType == 8) {
                owner.children[i].slot = icon;
                owner.children[i].activate();
            }
        }
    }

    /** Opens a confirm box with its pending action. */
    private static void confirm(SceneNode box, int type, int value) {
        SceneNode.actionType = type;
        SceneNode.actionValue = value;
        box.activate();
    }

    /** Closes a page of the hero detail and gives the detail focus again, with a wait box when icon >= 0. */
    private static void closePage(SceneNode page, int icon) {
        page.deactivate();
        page.parent.children[0].activate();
        if (icon >= 0) {
            showWait(page.parent.children[0], icon);
        }
    }

    static void updateDialog(SceneNode node) {
        int row = moveCursor(node, 1, 2);
        // Row r opens child r + 1 only when that page has type r + 4. Row 3, or a page of any
        // other type, does nothing.
        SceneNode page = node.parent.children[row + 1];
        if (key == 5 && row < 3 && page.screenType == row + 4) {
            node.deactivate();
            page.activate();
        } else if (key == 7) {
            node.deactivate();
        }
    }

    static void drawHeroDetail(Graphics g, SceneNode node) {
        Unit unit = shownUnit(node);
        drawRows(g, node, stats(unit));
    }

    static void updateInfo(SceneNode node) {
        moveCursor(node, 1, 2);
        if (key == 7) {
            closePage(node, -1);
        }
    }

    static void drawStatsPage(Graphics g, SceneNode node) {
        Unit unit = shownUnit(node);
        int[] b = node.bounds;
        // Level is drawn out of 9 and attack out of 40. drawBar caps the fill but not the written
        // number.
        drawBar(g, b[0] + 20, b[1] + 40, b[2] - 40, unit.level, 9, cursors[node.variant] == 0);
        drawBar(g, b[0] + 20, b[1] + 80, b[2] - 40, unit.hp, maxHp(unit), cursors[node.variant] == 1);
        drawBar(g, b[0] + 20, b[1] + 120, b[2] - 40, attackOf(unit), 40, cursors[node.variant] == 2);
    }

    /** Fire at level 9 or more spends 100 gold for +1 attack. */
    static void useSkillLevel9(SceneNode node) {
        Unit unit = shownUnit(node);
        if (key == 5) {
            // spend runs only from level 9 on, so a refusal below it costs nothing.
            boolean paid = unit.level >= 9 && spend(100);
            if (paid) {
                ++unit.attack;
            }
            closePage(node, paid ? 0 : 1);
        } else if (key == 7) {
            closePage(node, -1);
        }
    }

    static void drawSkillBarWide(Graphics g, SceneNode node) {
        drawBar(g, node.bounds[0] + 20, node.bounds[1] + 40, node.bounds[2] - 40, shownUnit(node).level, 9, true);
    }

    /** Fire heals the hero to full for 20 gold. */
    static void useSkill(SceneNode node) {
        Unit unit = shownUnit(node);
        if (key == 5) {
            boolean paid = spend(20);
            if (paid) {
                unit.hp = maxHp(unit);
            }
            closePage(node, paid ? 0 : 1);
        } else if (key == 7) {
            closePage(node, -1);
        }
    }

    static void drawSkillBar(Graphics g, SceneNode node) {
        Unit unit = shownUnit(node);
        drawBar(g, node.bounds[0] + 20, node.bounds[1] + 40, node.bounds[2] - 40, unit.hp, maxHp(unit), true);
    }

    /** The about window, the main menu's child 4: fire opens the home page (child 6), back closes. */
    static void updateAbout() {
        if (key == 5) {
            menu.children[4].deactivate();
            menu.children[6].activate();
        } else if (key == 7) {
            menu.children[4].deactivate();
        }
    }

    static void drawAboutScreen(Graphics g) {
        g.setColor(colorPalette[1]);
        g.fillRect(60, 120, 240, 120);
        g.setColor(colorPalette[0]);
        g.drawRect(60, 120, 240, 120);
        g.drawString(IMARPG17.instance.getAppProperty("MIDlet-Version"), 180, 172, Graphics.TOP | Graphics.HCENTER);
    }

    /** OK hands the MIDlet-Info-URL property to the platform; back closes. */
    static void openHomePage(SceneNode node) {
        if (key == 6) {
            try {
                IMARPG17.instance.platformRequest(IMARPG17.instance.getAppProperty("MIDlet-Info-URL"));
            } catch (ConnectionNotFoundException e) {
                // The platform cannot open the page: the window stays open.
            }
        } else if (key == 7) {
            node.deactivate();
        }
    }

    static void drawConfirmButtons(Graphics g) {
        drawCornerButtons(g, new int[]{0, 0, 360, 360}, 0);
    }

    /** Left and right choose yes or no; fire on yes, or OK, applies the pending action to the parent. */
    static void handleMenuInput(SceneNode node) {
        int choice = cursors[node.variant];
        if (key == 3 || key == 4) {
            // Left picks 0 (yes) and right picks 1 (no).
            cursors[node.variant] = key - 3;
        }
        // OK applies whatever the cursor shows; fire applies only on yes.
        if (key == 6 || key == 5 && choice == 0) {
            node.parent.applyAction();
        }
        // Fire, OK and back all close the box.
        if (key >= 5) {
            node.deactivate();
        }
    }

    static void drawConfirmBox(Graphics g, SceneNode node) {
        drawCornerButtons(g, node.bounds, cursors[node.variant]);
    }

    /** The 50 x 40 buttons in the bottom corners of the bounds, where taps give OK and back; lit 0 left, 1 right. */
    private static void drawCornerButtons(Graphics g, int[] b, int lit) {
        drawRow(g, b[0], b[1] + b[3] - 40, 50, 40, lit == 0, -1);
        drawRow(g, b[0] + b[2] - 50, b[1] + b[3] - 40, 50, 40, lit == 1, -1);
    }

    static void tickWaitMenu(SceneNode node) {
        // life counts down one per tick, and any key closes the box early.
        if (--node.life <= 0 || key >= 0) {
            node.deactivate();
        }
    }

    static void drawMenuIcon(Graphics g, SceneNode node) {
        int side = SceneNode.sprites.frameWidth(node.slot);
        SceneNode.sprites.drawFrame(g, node.slot, node.bounds[0] + (node.bounds[2] - side) / 2,
                node.bounds[1] + (node.bounds[3] - side) / 2, 0);
    }

    // ---- Drawing helpers ----

    private static void drawNumber(Graphics g, int number, int x, int y) {
        g.setColor(colorPalette[2]);
        g.drawString(String.valueOf(number), x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** Draws a row a value inside the window, the row of the window's cursor lit. */
    private static void drawRows(Graphics g, SceneNode node, int[] values) {
        for (int i = 0; i < values.length; ++i) {
            drawRow(g, node.bounds[0] + 20, node.bounds[1] + 30 + i * 36, node.bounds[2] - 40, 30,
                    i == cursors[node.variant], values[i]);
        }
    }

    /** A bar of value out of max with the value written on it. */
    private static void drawBar(Graphics g, int x, int y, int width, int value, int max, boolean lit) {
        drawRow(g, x, y, width, 20, false, -1);
        g.setColor(lit ? colorPalette[4] : colorPalette[2]);
        // The fill is width - 1 scaled by value over max, capped at full. At width 280, level 5 of
        // 9 fills 155 px. max(max, 1) keeps a max of 0 from dividing by zero.
        g.fillRect(x + 1, y + 1, (width - 1) * Math.min(value, max) / Math.max(max, 1), 19);
        drawNumber(g, value, x - 10, y + 2);
    }

    // ---- Lists, heroes, party, items, shop, training, research and hire ----

    private static ListNode entry(ListNode head, int index) {
        ListNode node = head.next;
        // index must be below the list's size.
        for (int i = 0; i < index; ++i) {
            node = node.next;
        }
        return node;
    }

    /** Unlinks the entry at the index and returns its value. */
    private static int removeAt(ListNode head, int index) {
        // The list must hold an entry at the index.
        ListNode before = index == 0 ? head : entry(head, index - 1);
        int value = before.next.value;
        before.next = before.next.next;
        return value;
    }

    private static int indexOf(Unit unit) {
        int index = 0;
        // The unit must be in units; it is matched by identity.
        while (units[index] != unit) {
            ++index;
        }
        return index;
    }

    /** The party slot of the unit index, or -1. */
    private static int partySlot(int unitIndex) {
        for (int slot = 0; slot < ownedIndices.length; ++slot) {
            if (ownedIndices[slot] == unitIndex) {
                return slot;
            }
        }
        return -1;
    }

    /** The list a list window shows, by the window it belongs to. */
    private static ListNode headOf(SceneNode list) {
        switch (list.parent.screenType) {
            case 27:
                return activeUnit.items;
            case 28:
                return lists[7];
            case 32:
                return lists[5];
            case 33:
                return lists[6];
            default:
                return lists[0];
        }
    }

    /** Binds a list window to lists[listIndex] from its first entry; selected -1: none chosen yet. */
    static void addSprite(int listIndex, SceneNode node, int selected) {
        // For an empty list, target and anchor are null.
        node.target = lists[listIndex].next;
        node.anchor = node.target;
        // An empty list still gets limit 0.
        node.limit = Math.max(lists[listIndex].size() - 1, 0);
    }

    /** Up/down move the cursor, target and the rowCount rows from anchor (at scrollOffset) along. */
    static void handleScroll(SceneNode list) {
        int row = moveCursor(list, 1, 2);
        // Keeps the cursor row inside the rowCount visible rows. With rowCount 5 and row 7, offset
        // 0 becomes 3.
        list.scrollOffset = Math.max(Math.min(list.scrollOffset, row), row - list.rowCount + 1);
        // An empty list has no target, and walking its entries would run off the end.
        if (list.target != null) {
            ListNode head = headOf(list);
            list.target = entry(head, row);
            list.anchor = entry(head, list.scrollOffset);
        }
    }

    /** Draws the list's rows from anchor in columns; kind 0 heroes (level), 1 shop (price), 2 carried (attack), 3 hire (price), 4 stages. */
    private static void drawList(Graphics g, SceneNode list, int kind, int columns) {
        ListNode node = list.anchor;
        int width = 200 / columns;
        for (int i = 0; i < list.rowCount && node != null; ++i, node = node.next) {
            int v = node.value;
            int x = 80 + i % columns * width;
            int y = 40 + i / columns * 36;
            drawRow(g, x, y, width - 4, 30, node == list.target, kind == 0 ? units[v].level
                    : kind == 1 ? ITEM_PRICE[v] : kind == 2 ? ITEM_ATTACK[v] : kind == 3 ? UNIT_PRICE[v] : v + 1);
            // The marker flags heroes in the party, or stages already cleared.
            if (kind == 0 ? partySlot(v) >= 0 : kind == 4 && v < clearedStages) {
                g.setColor(colorPalette[4]);
                g.fillRect(x - 14, y + 10, 10, 10);
            }
        }
    }

    /** Draws the numbers side by side inside the window. */
    private static void drawCells(Graphics g, SceneNode node, int[] numbers) {
        int width = (node.bounds[2] - 16) / numbers.length;
        for (int i = 0; i < numbers.length; ++i) {
            drawRow(g, node.bounds[0] + 8 + i * width, node.bounds[1] + 10, width - 4, 30, false, numbers[i]);
        }
    }

    static void updateHeroes(SceneNode node) {
        SceneNode list = node.children[0];
        handleScroll(list);
        if (key == 5 && list.target != null) {
            activeUnit = units[list.target.value];
            node.children[2].activate();
        } else if (key == 7) {
            node.clearSelection();
        }
    }

    static void drawGridPanel(Graphics g, SceneNode node) {
        drawList(g, node.children[0], 0, 2);
    }

    /** Fire puts activeUnit in the slot; the leader's slot may not be left empty. */
    static void confirmChoice(SceneNode node) {
        int slot = moveCursor(node, 1, 2);
        if (key == 5) {
            int unitIndex = indexOf(activeUnit);
            int from = partySlot(unitIndex);
            // Refused only when the leader would move to an empty slot and leave slot 0 empty.
            // Otherwise the hero swaps with whoever held the slot, -1 included.
            boolean done = from != 0 || ownedIndices[slot] >= 0;
            if (done && from >= 0) {
                ownedIndices[from] = ownedIndices[slot];
            }
            if (done) {
                ownedIndices[slot] = unitIndex;
            }
            showWait(node, done ? 0 : 1);
        } else if (key == 7) {
            node.deactivate();
        }
    }

    static void drawUnitDetails(Graphics g, SceneNode node) {
        int[] levels = new int[node.limit + 1];
        for (int slot = 0; slot <= node.limit; ++slot) {
            levels[slot] = ownedIndices[slot] < 0 ? -1 : units[ownedIndices[slot]].level;
        }
        drawRows(g, node, levels);
    }

    /** Numbers of the parent list's target: a unit type in hire, a stage, else a hero. */
    static void drawInfoBox(Graphics g, SceneNode node) {
        SceneNode list = node.parent.children[0];
        int value = list.target != null ? list.target.value : ownedIndices[cursors[list.variant]];
        if (node.parent.screenType == 32) {
            drawCells(g, node, new int[]{UNIT_HP[value], UNIT_ATTACK[value], UNIT_PRICE[value]});
        } else if (node.parent.screenType == 33) {
            drawCells(g, node, new int[]{value + 1, BATTLE_ENEMIES, reward(value)});
        } else if (value >= 0) {
            drawCells(g, node, stats(units[value]));
        }
    }

    /** Fire adds the hero to the first open empty slot or takes it out (not the leader); OK levels it up. */
    static void handleDeploy(SceneNode node) {
        SceneNode list = node.children[0];
        handleScroll(list);
        if (key == 5) {
            int slot = partySlot(list.target.value);
            // partySlot(-1) finds the first empty slot.
            int free = partySlot(-1);
            // The leader in slot 0 cannot be taken out. A hero joins only the first empty slot,
            // and only if that slot is open. With clearedStages 1 and party {0, -1, -1, -1}, one
            // hero joins slot 1 and the next is refused.
            boolean done = slot > 0 || slot < 0 && free >= 0 && free <= clearedStages;
            if (done) {
                ownedIndices[slot > 0 ? slot : free] = slot > 0 ? -1 : list.target.value;
            }
            showWait(node, done ? 0 : 1);
        } else if (key == 6) {
            node.children[2].slot = list.target.value;
            node.children[2].activate();
        } else if (key == 7) {
            node.clearSelection();
        }
    }

    static void drawHeroPanel(Graphics g, SceneNode node) {
        drawList(g, node.children[0], 0, 1);
    }

    /** Fire raises the level of hero slot, up to 9, for 50 gold x level. */
    static void handleUpgrade(SceneNode node) {
        Unit unit = units[node.slot];
        if (key == 5) {
            // The && leaves gold untouched at level 9. Going from level 3 to 4 costs 150.
            boolean paid = unit.level < 9 && spend(50 * unit.level);
            if (paid) {
                ++unit.level;
            }
            showWait(node, paid ? 0 : 1);
        } else if (key == 7) {
            node.deactivate();
        }
    }

    static void drawLevelTrack(Graphics g, SceneNode node) {
        for (int step = 1; step <= 9; ++step) {
            drawRow(g, node.bounds[0] + 20, node.bounds[1] + 330 - 32 * step, node.bounds[2] - 40, 26,
                    step <= units[node.slot].level, step);
        }
    }

    /** Fire asks to buy the item; once confirmed it goes to the inventory; OK opens the inventory. */
    static void processPurchase(SceneNode node) {
        SceneNode list = node.children[0];
        handleScroll(list);
        // The info box (child 1) shows the item in params[1].
        node.children[1].params[1] = list.target.value;
        if (SceneNode.actionConfirmed) {
            boolean paid = spend(ITEM_PRICE[list.target.value]);
            if (paid) {
                append(lists[8], list.target.value);
            }
            showWait(node, paid ? 0 : 1);
            SceneNode.pendingReset = true;
        } else if (key == 5) {
            confirm(node.children[3], 2, list.target.value);
        } else if (key == 6) {
            openMenu(29, 0);
        } else if (key == 7) {
            node.clearSelection();
        }
    }

    static void drawItemListCompact(Graphics g, SceneNode node) {
        drawNumber(g, gold, 180, 10);
        drawList(g, node.children[0], 1, 1);
    }

    static void drawItemInfoBox(Graphics g, SceneNode node) {
        int item = node.params[1];
        drawCells(g, node, new int[]{ITEM_PRICE[item], ITEM_ATTACK[item], ITEM_HP[item]});
    }

    /** Fire gives the item to activeUnit; OK sells it for half its price. */
    static void updateInventory(SceneNode node) {
        int row = moveCursor(node, 1, 2);
        if ((key == 5 || key == 6) && lists[8].next != null) {
            // row is clamped to limit, so it names an existing entry while the inventory is not
            // empty.
            int item = removeAt(lists[8], row);
            if (key == 5) {
                append(activeUnit.items, item);
            } else {
                // Integer halving: an item of price 60 sells for 30.
                gold += ITEM_PRICE[item] / 2;
            }
            // Emptying the inventory leaves limit at -1, which moveCursor clamps to row 0.
            node.limit = lists[8].size() - 1;
        } else if (key == 7) {
            node.clearSelection();
        }
    }

    /** The page of six items that holds the cursor. */
    static void drawItemPage(Graphics g, SceneNode node) {
        int row = cursors[node.variant];
        // Row 8 shows the page of items 6..11.
        int first = row - row % 6;
        for (int i = first; i < first + 6 && i <= node.limit; ++i) {
            drawRow(g, 80, 40 + (i - first) * 36, 200, 30, i == row, ITEM_PRICE[entry(lists[8], i).value]);
        }
    }

    /** Fire puts the item back into the inventory; the window closes when the hero carries none. */
    static void handleSelect(SceneNode node) {
        SceneNode list = node.children[0];
        handleScroll(list);
        node.children[2].params[1] = list.target.value;
        if (key == 5) {
            append(lists[8], removeAt(activeUnit.items, cursors[list.variant]));
            // Giving up an hp item lowers maxHp, so hp is cut down to the new maximum.
            activeUnit.hp = Math.min(activeUnit.hp, maxHp(activeUnit));
            if (activeUnit.items.next == null) {
                node.clearSelection();
                return;
            }
            cursors[list.variant] = 0;
            list.scrollOffset = 0;
            list.target = activeUnit.items.next;
            list.anchor = list.target;
            list.limit = list.target.size();
            showWait(node, 0);
        } else if (key == 7) {
            node.clearSelection();
        }
    }

    static void drawItemList(Graphics g, SceneNode node) {
        drawList(g, node.children[0], 2, 1);
    }

    /** Gives focus to the scroller (child 4) whenever the training window has it. */
    static void updateTraining(SceneNode node) {
        node.children[4].activate();
    }

    static void drawUnitList(Graphics g, SceneNode node) {
        SceneNode list = node.children[0];
        for (int i = 0; i < list.rowCount; ++i) {
            int slot = list.scrollOffset + i;
            drawRow(g, 60, 40 + i * 36, 140, 30, slot == cursors[list.variant],
                    ownedIndices[slot] < 0 ? -1 : stats(units[ownedIndices[slot]])[cursors[5]]);
        }
    }

    /** Up/down scroll the party list, left/right open the tabs, fire levels up, OK opens research. */
    static void updateScroll(SceneNode node) {
        SceneNode training = node.parent;
        handleScroll(training.children[0]);
        int member = ownedIndices[cursors[training.children[0].variant]];
        training.children[1].params[0] = member;
        if (key == 3 || key == 4) {
            training.children[3].activate();
        } else if (key == 5 && member >= 0) {
            training.children[5].slot = member;
            training.children[5].activate();
        } else if (key == 6) {
            openMenu(34, 0);
        } else if (key == 7) {
            training.clearSelection();
        }
    }

    static void drawOwnedSelection(Graphics g, SceneNode node) {
        if (node.params[0] >= 0) {
            drawCells(g, node, stats(units[node.params[0]]));
        }
    }

    static void updateTabs(SceneNode node) {
        moveCursor(node, 3, 4);
        if (key == 5 || key == 7) {
            node.deactivate();
        }
    }

    static void drawTabs(Graphics g, SceneNode node) {
        for (int tab = 0; tab < 4; ++tab) {
            drawRow(g, node.bounds[0] + 4 + tab % 2 * 38, node.bounds[1] + 6 + tab / 2 * 40, 34, 34,
                    tab == cursors[node.variant], tab + 1);
        }
    }

    /** Fire buys the topic's next level for 100 gold x that level. */
    static void updateResearch(SceneNode node) {
        int topic = moveCursor(node, 1, 2);
        // Level 0 to 1 costs 100, and level 2 to 3 costs 300.
        if (key == 5 && spend(100 * (research[topic] + 1))) {
            ++research[topic];
        } else if (key == 7) {
            node.clearSelection();
        }
    }

    static void drawResearchPanel(Graphics g, SceneNode node) {
        drawNumber(g, gold, 180, 8);
        drawRows(g, node, research);
    }

    static void updateHire(SceneNode node) {
        handleScroll(node.children[0]);
        if (key == 5) {
            node.children[1].activate();
        } else if (key == 7) {
            node.clearSelection();
        }
    }

    static void drawHirePanel(Graphics g, SceneNode node) {
        drawNumber(g, gold, 180, 10);
        drawList(g, node.children[0], 3, 1);
    }

    /** Fire hires the list's unit type (in 32) or starts the battle of the list's stage (in 33). */
    static void updatePurchase(SceneNode node) {
        int value = node.parent.children[0].target.value;
        if (key == 5 && node.parent.screenType == 33) {
            // The battle window keeps the stage in its slot. closeMenu and the enemy levels read
            // it back from menu.slot.
            openMenu(39, value);
        } else if (key == 5) {
            // Hiring stops at 11 units, so the 5 enemies of a battle still fit in the 16 entries
            // of units.
            boolean paid = unitCount < units.length - BATTLE_ENEMIES && spend(UNIT_PRICE[value]);
            if (paid) {
                newUnit(value);
            }
            showWait(node, paid ? 0 : 1);
        } else if (key == 7) {
            node.deactivate();
        }
    }

    static void drawPurchaseInfo(Graphics g, SceneNode node) {
        int value = node.parent.children[0].target.value;
        drawCells(g, node, new int[]{node.parent.screenType == 33 ? BATTLE_ENEMIES : UNIT_PRICE[value]});
    }

    // ---- Stages and battle ----

    /** Rebuilds lists[6], the open stages 0..clearedStages, for the list window. */
    static void initStageList(SceneNode node) {
        // The list is rebuilt each time, so a stage opened since the last visit shows up.
        lists[6].next = null;
        for (int stage = 0; stage <= clearedStages; ++stage) {
            append(lists[6], stage);
        }
    }

    static void updateStages(SceneNode node) {
        updateHire(node);
    }

    static void drawStages(Graphics g, SceneNode node) {
        drawList(g, node.children[0], 4, 1);
    }

    /** A pooled script node: action, tile (x, y), extent and values[0]. */
    private static SceneNode2 step(int action, int x, int y, int extent, int value) {
        SceneNode2 node = SceneNode2.obtain();
        node.setModeAction(action, 0);
        node.configure(x, y, extent, value, 1);
        return node;
    }

    /** Builds the map of the stage, puts the party on the left and starts the opening script. */
    static void startScene(int stage, int state, int enemies, int unit) {
        battleState = state;
        stateChanged = 0;
        orderMode = 0;
        round = 0;
        // Units from here on are the battle's enemies; all units below are heroes.
        firstEnemy = unitCount;
        activeUnit = units[unit < 0 ? ownedIndices[0] : unit];
        cursorX = 0;
        cursorY = 4;
        script = step(1, 0, 4, 0, ownedIndices[0]);
        for (int slot = 1; slot < ownedIndices.length; ++slot) {
            if (ownedIndices[slot] >= 0) {
                // Party slots start in column 0: the leader in row 4, slot 1 in row 6, slot 2 in
                // row 8, and slot 3 wraps to row 1.
                script.addChild(step(1, 0, (4 + 2 * slot) % 9, 0, ownedIndices[slot]));
            }
        }
        script.addChild(step(11, 0, 0, 0, stage));
        script.addChild(step(13, 0, 0, 0, 0));
        script.addChild(step(14, 0, 0, 0, 0));
        // Enemy types cycle through the three enemy types from stage % 3. Stage 1 with 5 enemies
        // gives 5, 6, 4, 5, 6.
        SceneNode2 spawn = step(2, 8, 4, 0, ENEMY_TYPE + stage % 3);
        for (int i = 1; i < enemies; ++i) {
            spawn.addValue(ENEMY_TYPE + (stage + i) % 3);
        }
        script.addChild(spawn);
    }

    /** The unit index on the tile, or -1. */
    private static int unitAt(int x, int y) {
        for (int i = 0; i < unitCount; ++i) {
            // Only units on the map (state not 0) occupy a tile.
            if (units[i].state != 0 && units[i].tileX == x && units[i].tileY == y) {
                return i;
            }
        }
        return -1;
    }

    private static boolean free(int x, int y) {
        // The bounds are tested first, so tiles is never indexed off the map.
        return x >= 0 && x < 9 && y >= 0 && y < 9 && tiles[y * 9 + x] == 0 && unitAt(x, y) < 0;
    }

    /** One step of a walking unit towards its destination, across first; a blocked unit stops. */
    private static void walk(Unit unit) {
        int dx = Integer.signum(unit.destX - unit.tileX);
        int dy = Integer.signum(unit.destY - unit.tileY);
        // Units off the map (state 0) never walk.
        if (unit.state == 0 || dx == 0 && dy == 0) {
            return;
        } else if (dx != 0 && free(unit.tileX + dx, unit.tileY)) {
            unit.tileX += dx;
        } else if (dy != 0 && free(unit.tileX, unit.tileY + dy)) {
            unit.tileY += dy;
        } else {
            // A blocked unit takes its own tile as destination, so walking() ends instead of
            // waiting for ever.
            unit.destX = unit.tileX;
            unit.destY = unit.tileY;
        }
    }

    private static boolean walking() {
        for (int i = 0; i < unitCount; ++i) {
            if (units[i].state != 0 && (units[i].tileX != units[i].destX || units[i].tileY != units[i].destY)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a unit of the side (enemies or heroes) is on the map, or with ready, one ready. */
    private static boolean onMap(boolean enemies, boolean ready) {
        for (int i = 0; i < unitCount; ++i) {
            // Relational operators bind tighter than ==, so this compares "is an enemy" with the
            // side asked for. With ready set, only units in state 1 count.
            if (units[i].type >= ENEMY_TYPE == enemies && units[i].state != 0 && (!ready || units[i].state == 1)) {
                return true;
            }
        }
        return false;
    }

    private static int distance(Unit a, Unit b) {
        return Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
    }

    /** Opens a popup or message as a child of the battle root; null while another window has focus. */
    private static SceneNode openPopup(int type, int x, int y, int width, int height) {
        // Only one battle window holds focus at a time. Callers set their step's status to 1 when
        // this returns null.
        if (menu.activeChild >= 0) {
            return null;
        }
        SceneNode popup = SceneNode.takePooled();
        popup.setupWidget(type, x, y, width, height, false);
        menu.addChild(popup);
        popup.activate();
        return popup;
    }

    /** An attack of the unit on the target: a lunge, then damage (action 5). */
    private static SceneNode2 attack(int attacker, int target) {
        SceneNode2 hit = step(5, 0, 0, 0, attacker);
        // values are attacker, attack, target. This 0 holds the place of values[1], which
        // stepCalcModifiers fills with attackOf, so the target sits at values[2].
        hit.addValue(0);
        hit.addValue(target);
        return hit;
    }

    /**
     * The battle window: arrows move the map cursor; fire on a ready hero opens the command menu,
     * then on a tile issues the chosen move or attack; back drops the order. With no hero ready
     * the enemy turn starts. Once the scripts have played out, a decided battle closes.
     */
    static void updateState(int state) {
        stateChanged = 0;
        menu.removeChildren();
        if (script != null) {
            return;
        } else if (state != 0) {
            stateChanged = 1;
            return;
        }
        // The cursor stays on the 9 x 9 map.
        cursorX = Math.max(0, Math.min(8, cursorX + (key == 3 ? -1 : key == 4 ? 1 : 0)));
        cursorY = Math.max(0, Math.min(8, cursorY + (key == 1 ? -1 : key == 2 ? 1 : 0)));
        int at = unitAt(cursorX, cursorY);
        int hero = indexOf(activeUnit);
        // A move needs a free floor tile on the map; the hero then walks there.
        if (key == 5 && orderMode == 1 && free(cursorX, cursorY)) {
            script = step(4, 0, 0, 0, hero);
            script.addChild(step(0, cursorX, cursorY, 0, hero));
            orderMode = 0;
        } else if (key == 5 && orderMode == 2 && at >= 0 && units[at].type >= ENEMY_TYPE && distance(activeUnit, units[at]) == 1) {
            script = step(4, 0, 0, 0, hero);
            script.addChild(attack(hero, at));
            orderMode = 0;
        } else if (key == 5 && orderMode == 0 && at >= 0 && units[at].type < ENEMY_TYPE && units[at].state == 1) {
            activeUnit = units[at];
            openPopup(38, 200, 90, 150, 180);
        } else if (key == 7) {
            orderMode = 0;
        } else if (!onMap(false, true)) {
            script = step(7, 0, 0, 0, 0);
        }
    }

    /** The map, units, cursor, damage number and flash, then the round and gold. */
    static void drawPhase(Graphics g, int state) {
        for (int i = 0; i < 81; ++i) {
            g.setColor(palette2[tiles[i]]);
            // 40 px tiles less a 1 px gap fill the 360 px screen.
            g.fillRect(i % 9 * 40, i / 9 * 40, 39, 39);
        }
        for (int i = 0; i < unitCount; ++i) {
            Unit unit = units[i];
            if (unit.state != 0) {
                drawRow(g, unit.tileX * 40 + 4 + (i == lunge ? lungeX : 0), unit.tileY * 40 + 4 + (i == lunge ? lungeY : 0),
                        31, 31, unit.type >= ENEMY_TYPE, unit.hp);
            }
        }
        g.setColor(palette1[orderMode]);
        g.drawRect(cursorX * 40, cursorY * 40, 39, 39);
        if (damage >= 0) {
            drawRow(g, damageX * 40 + 10, damageY * 40 - 10, 20, 20, true, damage);
        }
        g.setColor(colorPalette[0]);
        // The gap between lines is 12 - flash: 2 px at flash 10, 11 px at flash 1, no lines at 0.
        // flash must stay below 12, or the step stops advancing.
        for (int y = 0; flash > 0 && y < 360; y += 12 - flash) {
            g.drawLine(0, y, 360, y);
        }
        drawRow(g, 140, 0, 40, 20, state != 0, round);
        drawRow(g, 180, 0, 40, 20, false, gold);
    }

    /** The command menu: move, attack, wait, end turn. */
    static void updateCommandMenu(SceneNode node) {
        int row = moveCursor(node, 1, 2);
        if (key == 5 && row < 2) {
            orderMode = row + 1;
        } else if (key == 5) {
            // Units below firstEnemy are heroes. Row 2 (wait) ends only activeUnit's turn; row 3
            // (end turn) ends that of every ready hero.
            for (int i = 0; i < firstEnemy; ++i) {
                if (units[i].state == 1 && (row == 3 || units[i] == activeUnit)) {
                    units[i].state = 2;
                }
            }
        }
        if (key == 5 || key == 7) {
            node.deactivate();
        }
    }

    static void drawCommandMenu(Graphics g, SceneNode node) {
        drawRows(g, node, new int[]{1, 2, 3, 4});
    }

    static void confirmMenu(SceneNode node) {
        if (key >= 0) {
            node.deactivate();
        }
    }

    static void drawHelpText(Graphics g, SceneNode node) {
        for (int frame = 0; frame < 4; ++frame) {
            SceneNode.sprites.drawFrame(g, frame, node.bounds[0] + 20 + frame * 40, node.bounds[1] + 40, 0);
        }
    }

    /** Enemies defeated and gold won. */
    static void drawStatsText(Graphics g, SceneNode node) {
        int defeated = 0;
        for (int i = firstEnemy; i < unitCount; ++i) {
            defeated += units[i].state == 0 ? 1 : 0;
        }
        drawCells(g, node, new int[]{defeated, battleState == 1 ? reward(menu.slot) : 0});
    }

    static void drawStatusLine(Graphics g, SceneNode node) {
        drawCells(g, node, new int[]{round + 1});
    }

    static void tickTimedMenu(SceneNode node) {
        if (--node.life <= 0) {
            node.deactivate();
        }
    }

    static void tickWaveMenu(SceneNode node) {
        tickTimedMenu(node);
    }

    /** The hp of each party slot. */
    static void drawOwnedList(Graphics g, SceneNode node) {
        int[] hp = new int[ownedIndices.length];
        for (int slot = 0; slot < hp.length; ++slot) {
            hp[slot] = ownedIndices[slot] < 0 ? -1 : units[ownedIndices[slot]].hp;
        }
        drawCells(g, node, hp);
    }

    static void drawWavePopup(Graphics g, SceneNode node) {
        int[] types = new int[node.paramCount];
        // Copies only the paramCount types that the spawn step wrote.
        System.arraycopy(node.params, 0, types, 0, types.length);
        drawCells(g, node, types);
    }

    /** Victory: any key opens the battle report. */
    static void updateVictory(SceneNode node) {
        if (key >= 0) {
            openMenu(26, 0);
        }
    }

    /** The open party slots; slot holds a newly opened one. */
    static void drawVictory(Graphics g, SceneNode node) {
        for (int i = 0; i <= node.limit; ++i) {
            drawRow(g, 80, 40 + i * 36, 200, 30, i == node.slot, i + 1);
        }
    }

    /** The report: fire opens the detail of unit 0..5; back asks, and yes closes. */
    static void updateReport(SceneNode node) {
        int row = moveCursor(node, 1, 2);
        if (SceneNode.actionExit) {
            SceneNode.pendingReset = true;
            node.clearSelection();
        } else if (key == 5 && row < unitCount) {
            node.children[0].slot = row;
            node.children[0].activate();
        } else if (key == 7) {
            confirm(node.children[3], 3, 0);
        }
    }

    static void drawReport(Graphics g, SceneNode node) {
        int[] hp = new int[node.limit + 1];
        for (int i = 0; i < hp.length; ++i) {
            hp[i] = i < unitCount ? units[i].hp : -1;
        }
        drawRows(g, node, hp);
    }

    static void updateDefeat(SceneNode node) {
        if (key >= 0) {
            node.clearSelection();
        }
    }

    /** The party, defeated. */
    static void drawDefeat(Graphics g, SceneNode node) {
        for (int slot = 0; slot < ownedIndices.length; ++slot) {
            drawRow(g, 80, 40 + slot * 36, 200, 30, false, ownedIndices[slot] < 0 ? -1 : 0);
        }
    }

    // ---- Script actions (SceneNode2.runAction and runActive) ----

    static void issueMove(SceneNode2 node) {
        units[node.values[0]].destX = node.posX;
        units[node.values[0]].destY = node.posY;
    }

    static void stepMoveUnit(SceneNode2 node) {
        Unit unit = units[node.values[0]];
        unit.tileX = unit.destX = node.posX;
        unit.tileY = unit.destY = node.posY;
        unit.state = 1;
    }

    /** Adds the enemies of types values[] near (posX, posY) and opens the wave popup. */
    static void stepSpawnGroup(SceneNode2 node) {
        SceneNode popup = openPopup(10, 40, 40, 280, 60);
        if (popup == null) {
            node.status = 1;
            return;
        }
        for (int i = 0; i < node.valueCount; ++i) {
            Unit enemy = units[newUnit(node.values[i])];
            // Enemies are level stage + 1, and attackOf adds level to attack.
            enemy.level = menu.slot + 1;
            int x = node.posX;
            int y = node.posY;
            // Tile t of the search is column posX - t / 9, row (posY + t) % 9. From (8, 4) it goes
            // down column 8 to row 8, wraps to rows 0..3, then tries column 7 from row 4. The loop
            // ends only when it finds a free tile.
            for (int tile = 0; !free(x, y); ++tile) {
                x = node.posX - tile / 9;
                y = (node.posY + tile) % 9;
            }
            enemy.tileX = enemy.destX = x;
            enemy.tileY = enemy.destY = y;
            enemy.state = 1;
            popup.params[i] = node.values[i];
        }
        popup.paramCount = node.valueCount;
    }

    static void finishSpawn(SceneNode2 node) {
        node.status = 3;
    }

    /** The battle is decided: the result message, and the heroes leave the map. */
    static void stepSetState(SceneNode2 node) {
        battleState = node.values[0];
        node.addChild(step(14, 0, 0, 0, 1));
        for (int i = 0; i < firstEnemy; ++i) {
            if (units[i].state != 0) {
                node.addChild(step(10, 0, 0, 0, i));
            }
        }
    }

    static void stepWaitTask(SceneNode2 node) {
        if (node.tick >= node.extent) {
            node.status = 3;
        }
    }

    static void stepMarkActed(SceneNode2 node) {
        units[node.values[0]].state = 2;
    }

    static void stepWaitUnits(SceneNode2 node) {
        if (!walking()) {
            node.status = 3;
        }
    }

    static void stepCalcModifiers(SceneNode2 node) {
        node.values[1] = attackOf(units[node.values[0]]);
    }

    /** Lunges at the target over 8 ticks, then deals the damage; a unit at 0 hp is defeated. */
    static void stepAttackSequence(SceneNode2 node) {
        Unit attacker = units[node.values[0]];
        Unit target = units[node.values[2]];
        // Reach rises and falls 2 px a tick: 0 at tick 0, 8 at tick 4, 0 at tick 8. It is
        // multiplied by the one-tile direction to the target.
        int reach = 8 - Math.abs(node.tick - 4) * 2;
        // lunge is cleared on the last tick, so the unit is drawn on its own tile again.
        lunge = node.tick < 8 ? node.values[0] : -1;
        lungeX = (target.tileX - attacker.tileX) * reach;
        lungeY = (target.tileY - attacker.tileY) * reach;
        // Damage lands once, on tick 8, when the lunge is back at 0. hp is floored at 0, and only
        // then is the defeat step added.
        if (node.tick == 8) {
            target.hp = Math.max(target.hp - node.values[1], 0);
            // Extent 20 matches the 20 ticks that stepHideDamage waits.
            node.addChild(step(6, target.tileX, target.tileY, 20, node.values[1]));
            if (target.hp == 0) {
                node.addChild(step(8, 0, 0, 0, node.values[2]));
            }
            node.status = 3;
        }
    }

    static void stepShowDamage(SceneNode2 node) {
        damage = node.values[0];
        damageX = node.posX;
        damageY = node.posY;
    }

    static void stepHideDamage(SceneNode2 node) {
        if (node.tick >= 20) {
            damage = -1;
            node.status = 3;
        }
    }

    /** Pairs each enemy on the map with its nearest hero in buffer. */
    static void stepPlanEnemyTurn(SceneNode2 node) {
        node.allocBuffer();
        node.extent = 0;
        for (int i = firstEnemy; i < unitCount; ++i) {
            int nearest = -1;
            // A defeated enemy stops this loop at once and gets no pair. On equal distance the
            // lower hero index is kept.
            for (int h = 0; h < firstEnemy && units[i].state != 0; ++h) {
                if (units[h].state != 0 && (nearest < 0 || distance(units[i], units[h]) < distance(units[i], units[nearest]))) {
                    nearest = h;
                }
            }
            if (nearest >= 0) {
                // The buffer holds pairs of enemy index and hero index. extent counts ints, so
                // progress moves by 2.
                node.buffer[node.extent++] = i;
                node.buffer[node.extent++] = nearest;
            }
        }
    }

    /**
     * Every 10 ticks the next pair: first the enemy walks next to its hero, then it attacks when it
     * got there. When all pairs have acted and their attacks played out, a new round begins.
     */
    static void stepWaitEnemies(SceneNode2 node) {
        // Pairs act only on every tenth tick and only while no unit walks, so a pair's move and
        // its attack happen on different such ticks.
        if (node.tick % 10 != 0 || walking()) {
            return;
        } else if (node.progress >= node.extent) {
            if (node.allChildrenDone()) {
                node.status = 3;
                // A decided battle starts no new round.
                if (battleState == 0) {
                    node.addChild(newRound());
                }
            }
            return;
        }
        Unit enemy = units[node.buffer[node.progress]];
        Unit hero = units[node.buffer[node.progress + 1]];
        if (node.phase == 0 && enemy.state != 0 && hero.state != 0 && battleState == 0) {
            // Each free side overwrites the one before, so the last free one in the order left,
            // right, up, down wins. An enemy already next to the hero keeps its destination.
            for (int side = 0; side < 4; ++side) {
                int x = hero.tileX + (side == 0 ? -1 : side == 1 ? 1 : 0);
                int y = hero.tileY + (side == 2 ? -1 : side == 3 ? 1 : 0);
                if (distance(enemy, hero) > 1 && free(x, y)) {
                    enemy.destX = x;
                    enemy.destY = y;
                }
            }
            node.phase = 1;
            return;
        } else if (node.phase == 1 && distance(enemy, hero) == 1 && hero.state != 0 && battleState == 0) {
            node.addChild(attack(node.buffer[node.progress], node.buffer[node.progress + 1]));
        }
        node.phase = 0;
        node.progress += 2;
    }

    /** A new round: the tiles, every hero heals 2, the round message, a pause, then heroes ready. */
    private static SceneNode2 newRound() {
        SceneNode2 start = step(11, 0, 0, 0, menu.slot);
        for (int i = 0; i < firstEnemy; ++i) {
            if (units[i].state != 0) {
                // Extent 2 limits the heal to 2 hp through applyRepair and stepRepeatRepair, or
                // less when the hero reaches max hp first.
                start.addChild(step(9, 0, 0, 2, i));
            }
        }
        start.addChild(step(14, 0, 0, 0, 2));
        start.addChild(step(12, 0, 0, 10, 0));
        return start;
    }

    static void stepUnitDefeated(SceneNode2 node) {
        Unit unit = units[node.values[0]];
        unit.state = 0;
        node.addChild(step(13, 0, 0, 0, 0));
        // state is cleared first so the fallen unit no longer counts. When its side has none left
        // the battle is decided: 1 (won) when the last enemy fell, 2 (lost) when the last hero
        // did.
        if (!onMap(unit.type >= ENEMY_TYPE, false)) {
            node.addChild(step(3, 0, 0, 20, unit.type >= ENEMY_TYPE ? 1 : 2));
        }
    }

    static void applyRepair(SceneNode2 node) {
        Unit unit = units[node.values[0]];
        unit.hp = Math.min(unit.hp + 1, maxHp(unit));
        ++node.progress;
    }

    static void stepRepeatRepair(SceneNode2 node) {
        Unit unit = units[node.values[0]];
        // Each pass of applyRepair adds 1 hp and 1 to progress. The node repeats until progress
        // reaches extent or hp reaches maxHp.
        if (node.progress < node.extent && unit.hp < maxHp(unit)) {
            node.restart();
        } else {
            node.status = 3;
        }
    }

    static void releaseUnit(SceneNode2 node) {
        units[node.values[0]].state = 0;
    }

    /** The stage's rocks: a few tiles of the middle columns picked by a small formula. */
    static void loadTileState(SceneNode2 node) {
        for (int i = 0; i < 81; ++i) {
            int x = i % 9;
            // Only columns 2..6 can hold rock, so the start columns 0 and 8 stay floor. For stage
            // 0, column 2 is rock where (6 + 5y) % 7 == 0, that is row 3.
            tiles[i] = x > 1 && x < 7 && (x * 3 + i / 9 * 5 + node.values[0]) % 7 == 0 ? 1 : 0;
        }
    }

    /** Readies every hero on the map; from the second round on first shows the party popup. */
    static void beginTurn(SceneNode2 node) {
        // The first round opens no popup. Later rounds wait until the party popup can open, and
        // round only grows once it has.
        if (round > 0 && openPopup(9, 40, 40, 280, 60) == null) {
            return;
        }
        ++round;
        for (int i = 0; i < firstEnemy; ++i) {
            if (units[i].state != 0) {
                units[i].state = 1;
            }
        }
        node.status = 3;
    }

    static void resetOverlay() {
        flash = 0;
    }

    static void stepTimer(SceneNode2 node) {
        stepWaitTask(node);
    }

    static void startEffect() {
        flash = 10;
    }

    static void stepEffect(SceneNode2 node) {
        // flash counts down from the 10 that startEffect sets, and the step ends at 0.
        if (--flash <= 0) {
            flash = 0;
            node.status = 3;
        }
    }

    /** Opens battle message 11 + values[0] once no other window of the battle has focus. */
    static void runScriptEvent(SceneNode2 node) {
        if (openPopup(11 + node.values[0], 80, 130, 200, 100) == null) {
            node.status = 1;
        }
    }

    static void tickCurrentMenu(SceneNode2 node) {
        if (menu.activeChild < 0) {
            node.status = 3;
        }
    }
}
