/**
 * Pooled tree of scripted steps advanced once per frame. Each node moves through status 0 to 3: a
 * mode check, then a start call into GameCanvas chosen by action, then per-frame active calls
 * chosen by the same action, then done. A parent reports done only when its whole subtree has
 * reached status 3, and release returns the subtree to the fixed pool.
 */
public final class SceneNode2 implements UiMetrics {

    int stateCode;
    SceneNode2[] children = new SceneNode2[8];
    int[] buffer;
    int childCount;
    int mode;
    int action;
    int posX;
    int posY;
    int extent;
    int phase;
    int tick;
    /**
     * Step state: 0 waiting on mode, 1 about to start, 2 active, 3 done.
     */
    int status;
    int[] values = new int[6];
    int valueCount;
    int progress;
    // Shared pool of reusable nodes; poolTop indexes the next free one.
    private static SceneNode2[] pool = null;
    static int poolTop = 0;
    static boolean busy;
    static int counter;

    private SceneNode2() {
        this.childCount = 0;
        this.progress = 0;
    }

    /**
     * Must run before obtain; makes 32 nodes with poolTop on the last.
     */
    static void initPool() {
        pool = new SceneNode2[32];
        poolTop = 31;

        for (int i = 0; i < 32; ++i) {
            pool[i] = new SceneNode2();
        }

    }

    /**
     * Pops the top free node, so at most 32 can be out at once; old mode, action and status remain
     * until setModeAction.
     */
    static SceneNode2 obtain() {
        SceneNode2 node = pool[poolTop--];
        busy = false;
        return node;
    }

    /**
     * Releases children first and nulls their slots, then pushes this node back.
     */
    final void release() {
        for (int i = 0; i < this.childCount; ++i) {
            this.children[i].release();
            this.children[i] = null;
        }

        this.reset();
        ++poolTop;
        pool[poolTop] = this;
    }

    private void reset() {
        this.childCount = 0;
        this.valueCount = 0;
        this.buffer = null;
    }

    /**
     * Follows first children down and returns the deepest, or this node if it has no children.
     */
    final SceneNode2 firstLeaf() {
        SceneNode2 node = this;
        if (this.childCount > 0) {
            for (node = this.children[0]; node.childCount > 0; node = node.children[0]) {
            }
        }

        return node;
    }

    /**
     * Writes only values[0] but sets valueCount to count, so addValue appends after it.
     */
    final void configure(int posX, int posY, int size, int firstValue, int count) {
        this.posX = posX;
        this.posY = posY;
        this.extent = size;
        this.values[0] = firstValue;
        this.valueCount = count;
    }

    /**
     * Also true when there are no children.
     */
    final boolean allChildrenDone() {
        boolean done = true;

        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i].status != 3) {
                done = false;
                break;
            }
        }

        return done;
    }

    /**
     * Every child is updated even after one returns false. The result is true only if this node
     * was already at status 3 when called and all children report done. For example, a childless
     * action 0 node whose handlers leave status alone goes from 0 to 1, then from 1 to 2 while
     * calling issueMove, then from 2 to 3, and returns true on the fourth call.
     */
    final boolean update() {
        boolean done = false;
        switch (this.status) {
            case 0:
                this.beginAnimation();
                break;
            case 1:
                this.runAction();
                break;
            case 2:
                this.runActive();
                break;
            case 3:
                done = true;
        }

        for (int i = 0; i < this.childCount; ++i) {
            done &= this.children[i].update();
        }

        if (!done) {
            busy = false;
        }

        return done;
    }

    /**
     * Any mode but 0 leaves the node at status 0.
     */
    private void beginAnimation() {
        switch (this.mode) {
            case 0:
                this.status = 1;
                return;
        }

    }

    /**
     * Status becomes 2 before dispatch, so a handler that writes status wins; unknown actions just
     * go active.
     */
    private void runAction() {
        this.status = 2;
        switch (this.action) {
            case 0:
                GameCanvas.issueMove(this);
                return;
            case 1:
                GameCanvas.stepMoveUnit(this);
                return;
            case 2:
                GameCanvas.stepSpawnGroup(this);
                return;
            case 3:
                GameCanvas.stepSetState(this);
                return;
            case 4:
                GameCanvas.stepMarkActed(this);
                return;
            case 5:
                GameCanvas.stepCalcModifiers(this);
                return;
            case 6:
                GameCanvas.stepShowDamage(this);
                return;
            case 7:
                GameCanvas.stepPlanEnemyTurn(this);
                return;
            case 8:
                GameCanvas.stepUnitDefeated(this);
                return;
            case 9:
                GameCanvas.applyRepair(this);
                return;
            case 10:
                GameCanvas.releaseUnit(this);
                return;
            case 11:
                GameCanvas.loadTileState(this);
                return;
            case 12:
                GameCanvas.resetOverlay();
                return;
            case 13:
                GameCanvas.startEffect();
                return;
            case 14:
                GameCanvas.runScriptEvent(this);
                return;
            default:
        }
    }

    /**
     * Actions 0 and 8 finish at once, action 1 waits on allChildrenDone, and the rest call a
     * GameCanvas step; tick then counts active frames.
     */
    private void runActive() {
        switch (this.action) {
            case 0:
                this.status = 3;
                break;
            case 1:
                if (this.allChildrenDone()) {
                    this.status = 3;
                }
                break;
            case 2:
                GameCanvas.finishSpawn(this);
                break;
            case 3:
                GameCanvas.stepWaitTask(this);
                break;
            case 4:
                GameCanvas.stepWaitUnits(this);
                break;
            case 5:
                GameCanvas.stepAttackSequence(this);
                break;
            case 6:
                GameCanvas.stepHideDamage(this);
                break;
            case 7:
                GameCanvas.stepWaitEnemies(this);
                break;
            case 8:
                this.status = 3;
                break;
            case 9:
                GameCanvas.stepRepeatRepair(this);
                break;
            case 10:
                GameCanvas.stepWaitUnits(this);
                break;
            case 11:
                GameCanvas.beginTurn(this);
                break;
            case 12:
                GameCanvas.stepTimer(this);
                break;
            case 13:
                GameCanvas.stepEffect(this);
                break;
            case 14:
                GameCanvas.tickCurrentMenu(this);
                break;
        }

        ++this.tick;
    }

    /**
     * Rearms the node at status 0 with cleared counters; children and values stay.
     */
    final void setModeAction(int action, int mode) {
        this.action = action;
        this.mode = mode;
        this.status = 0;
        this.progress = 0;
        this.tick = 0;
        this.phase = 0;
    }

    /**
     * Room for at most 8 children.
     */
    final void addChild(SceneNode2 child) {
        this.children[this.childCount] = child;
        ++this.childCount;
    }

    final void addValue(int value) {
        this.values[this.valueCount] = value;
        ++this.valueCount;
    }

    final void allocBuffer() {
        this.buffer = new int[40];
    }

    /**
     * Skips the mode check on the next update; progress and phase are kept.
     */
    final void restart() {
        this.status = 1;
        this.tick = 0;

    }
}
