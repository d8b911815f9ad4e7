/*
 * Builds and drives a tree of UI panels drawn with the MIDP Graphics API, taking every node from a
 * fixed pool of 32 that recycle refills. setScreenType picks a node's kind, resets its cursor
 * state and, for many kinds, takes pooled child nodes and links them with addChild. Each frame,
 * update walks down the activeChild chain so that only the node at its end handles input, mostly
 * by passing itself to a GameCanvas handler chosen by screenType. render draws every visible node
 * and then all of its children. activate and clearSelection move input focus by writing the
 * parent's activeChild, while applyAction sets static action fields that update later clears when
 * pendingReset is raised.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Implements UiMetrics, the only supertype here, which supplies the sizes table that drawFrame and
 * the edge drawers index by style.
 */
public final class SceneNode implements UiMetrics {

   /**
    * Fixed eight slots. addChild writes at index childCount, so slots 0 to childCount-1 hold the
    * children in the order they were added.
    */
   SceneNode[] children;
   SceneNode parent;
    /**
     * Holds x, y, width and height. It stays null until setBounds runs and is nulled again by
     * recycle; while null, drawFrame draws nothing and update skips the corner taps.
     */
    int[] bounds;
   int screenType;
   /**
    * Gates only this node's own frame and content in render. Children are still rendered and check
    * their own flag.
    */
   boolean visible;
   /**
    * Index into GameCanvas.cursors. setScreenType zeroes that entry, and applyAction types 1 and 4
    * write it when variant is zero or above.
    */
   int variant;
   /**
    * setScreenType clears this. clearSelection on a node with no parent calls closeMenu only while
    * it is true.
    */
   boolean needsRefresh;
   /**
    * Passed to GameCanvas.startScene when the node is given type 39.
    */
   int slot;
   int timer;
   /**
    * Set per screen type, often from a list size or GameCanvas.clearedStages. setScreenType resets
    * it to 0 before the type's setup runs.
    */
   int limit;
   int rowCount;
   int focusIndex;
   int scrollOffset;
   /**
    * target and anchor start at the same list node whenever a list screen is built here, and
    * recycle nulls both.
    */
   ListNode target = null;
   ListNode anchor = null;
   /**
    * setPosition stores three ints here plus pendingFlag. The array is made once and reused until
    * recycle nulls it.
    */
   int[] pendingPosition;
   boolean pendingFlag;
   /**
    * Null until ensureParamArray runs and nulled again by recycle. addParam grows it in steps of
    * 8.
    */
   int[] params;
   int paramCount;
   /**
    * Holds the corner sprite frame, horizontal edge style, vertical edge style and fill color, in
    * the order setCorners writes them. A negative entry turns that part off in drawFrame. recycle
    * does not clear it, so a pooled node keeps its last styles until setCorners runs again.
    */
   int[] cornerStyles;
   /**
    * Set to 20 by activate and by the setup of types 8, 9 and 10.
    */
   int life;
   /**
    * This node's slot in its parent's children array. activate copies it into the parent's
    * activeChild.
    */
   int indexInParent;
   /**
    * When this is -1 the node handles input itself; otherwise update forwards to
    * children[activeChild].
    */
   int activeChild;
   int childCount;
   /**
    * Must be set through setSprites before any node whose corner sprite is zero or above is drawn,
    * because drawFrame calls it without a check.
    */
   static SpriteSheet sprites = null;
   /**
    * When this is true at the end of an input update, it clears actionConfirmed and actionExit and
    * then resets itself.
    */
   static boolean pendingReset = false;
   /**
    * Read by applyAction. A value of -1 matches none of its cases.
    */
   static int actionType = -1;
   static int actionValue = -1;
   static boolean actionConfirmed = false;
   static boolean actionExit = false;
   static int accumulator = 0;
   static boolean justPressed;
   /**
    * A stack of free nodes. Entries above poolTop still point at nodes that have already been
    * handed out.
    */
   private static SceneNode[] pool = null;
   /**
    * Index of the next free node: 31 with all 32 free, and -1 once every node is taken.
    */
   static int poolTop = 0;

   // Nodes come from a fixed pool; recycle() puts them back.
   static void initPool() {
      // This is the only place the private constructor runs, so the pool holds exactly these 32
      // nodes.
      pool = new SceneNode[32];
      poolTop = 31;

      for(int i = 0; i < 32; ++i) {
         pool[i] = new SceneNode();
      }

   }

   /**
    * Pops the node at poolTop and moves poolTop down one. Each setup below takes a fixed count.
    * For example, initTrainingScreen takes eight nodes (seven children plus the wait box its
    * upgrade panel takes), so on a full pool poolTop falls from 31 to 23.
    */
   static SceneNode takePooled() {
      SceneNode node = pool[poolTop];
      --poolTop;
      return node;
   }

   /**
    * Children go back first, depth first, so a parent lands above its descendants on the stack and
    * is the next node taken.
    */
   final void recycle() {
      for(int i = 0; i < this.childCount; ++i) {
         this.children[i].recycle();
         this.children[i] = null;
      }

      // resetState drops links and arrays but leaves screenType, variant, visible and cornerStyles
      // as they were.
      this.resetState();
      ++poolTop;
      pool[poolTop] = this;
   }

    /**
     * cornerStyles starts as four zeros here, not -1, so a node that never gets setCorners draws
     * with style 0 and fill 0.
     */
    private SceneNode() {
      this.childCount = 0;
      this.children = new SceneNode[8];
      this.cornerStyles = new int[4];
      this.screenType = 0;
      this.timer = 0;
      this.needsRefresh = false;
      this.indexInParent = 0;
   }

   /**
    * An existing array is kept, so earlier entries survive unless recycle has nulled params.
    */
   private void ensureParamArray() {
      if(this.params == null) {
         this.params = new int[8];
      }

   }

   /**
    * params must be non-null, since this reads params.length. initHeroesScreen relies on type 21
    * setup having called ensureParamArray. With all 8 entries full, the ninth call copies them
    * into a 16-entry array.
    */
   private void addParam(int value) {
      if(this.paramCount >= this.params.length) {
         int[] grown = new int[this.params.length + 8];
         System.arraycopy(this.params, 0, grown, 0, this.params.length);
         this.params = grown;
      }

      this.params[this.paramCount] = value;
      ++this.paramCount;
   }

   private void setCorners(int corner, int horizontal, int vertical, int fillColor) {
      this.cornerStyles[0] = corner;
      this.cornerStyles[1] = horizontal;
      this.cornerStyles[2] = vertical;
      this.cornerStyles[3] = fillColor;
   }

   static void setSprites(SpriteSheet sheet) {
      sprites = sheet;
   }

   /**
    * justPressed is cleared at the top of every update, including the recursive call into the
    * active child, so a value set during one frame is gone before the next frame's handlers run.
    */
   final void update() {
      if(justPressed) {
         justPressed = false;
      }

      // Only a node with no active child handles input. A parent forwards to
      // children[activeChild], so input reaches the end of the activation chain.
      if(this.activeChild < 0) {
         // Taps in the bottom corners map to keys 6 and 7.
         if(this.bounds != null) {
            // Both boxes are 50 by 40 and sit on the bottom edge. With bounds 85,145,190,70, the
            // left box covers x 85 to 135 and the right box covers x 225 to 275, both from y 175.
            if(GameCanvas.isPointerInside(this.bounds[0], this.bounds[1] + this.bounds[3] - 40, 50, 40)) {
               GameCanvas.pressKey(6);
            } else if(GameCanvas.isPointerInside(this.bounds[0] + this.bounds[2] - 50, this.bounds[1] + this.bounds[3] - 40, 50, 40)) {
               GameCanvas.pressKey(7);
            }
         }

         // Types without a case here, such as 18, 30 and 31, take no input of their own. Types 11
         // to 13 share one handler, as do 15 and 16.
         switch(this.screenType) {
         case 1:
            GameCanvas.handleScroll(this);
            break;
         case 2:
            GameCanvas.handleMenuInput(this);
            break;
         case 3:
            GameCanvas.updatePurchase(this);
            break;
         case 4:
            GameCanvas.updateInfo(this);
            break;
         case 5:
            GameCanvas.useSkillLevel9(this);
            break;
         case 6:
            GameCanvas.useSkill(this);
            break;
         case 7:
            GameCanvas.updateAbout();
            break;
         case 8:
            GameCanvas.tickWaitMenu(this);
            break;
         case 9:
            GameCanvas.tickTimedMenu(this);
            break;
         case 10:
            GameCanvas.tickWaveMenu(this);
            break;
         case 11:
         case 12:
         case 13:
            GameCanvas.confirmMenu(this);
            break;
         case 15:
         case 16:
            GameCanvas.updateDialog(this);
            break;
         case 17:
            GameCanvas.updateTabs(this);
            break;
         case 19:
            GameCanvas.updateScroll(this);
            break;
         case 20:
            GameCanvas.handleUpgrade(this);
            break;
         case 21:
            GameCanvas.confirmChoice(this);
            break;
         case 22:
            GameCanvas.updateTraining(this);
            break;
         case 23:
            GameCanvas.updateHeroes(this);
            break;
         case 24:
            GameCanvas.updateVictory(this);
            break;
         case 25:
            GameCanvas.handleDeploy(this);
            break;
         case 26:
            GameCanvas.updateReport(this);
            break;
         case 27:
            GameCanvas.handleSelect(this);
            break;
         case 28:
            GameCanvas.processPurchase(this);
            break;
         case 29:
            GameCanvas.updateInventory(this);
            break;
         case 32:
            GameCanvas.updateHire(this);
            break;
         case 33:
            GameCanvas.updateStages(this);
            break;
         case 34:
            GameCanvas.updateResearch(this);
            break;
         case 35:
            GameCanvas.updateSplash(this);
            break;
         case 36:
            GameCanvas.updateDefeat(this);
            break;
         case 37:
            GameCanvas.updateMenuAction(this);
            break;
         case 38:
            GameCanvas.updateCommandMenu(this);
            break;
         case 39:
            // Type 39 updates the shared battle state rather than this node. If stateChanged is
            // nonzero afterwards, the node hands focus back through clearSelection.
            GameCanvas.updateState(GameCanvas.battleState);
            if(GameCanvas.stateChanged != 0) {
               this.clearSelection();
            }
            break;
         case 40:
            GameCanvas.openHomePage(this);
            break;
         default:
            break;
         }

         // Runs after the handler, so a handler that raises pendingReset still sees
         // actionConfirmed and actionExit as they were, and both are false when this update
         // returns.
         if(pendingReset) {
            pendingReset = false;
            actionConfirmed = false;
            actionExit = false;
         }
      } else {
         // Recursion continues until it reaches a node whose activeChild is below 0.
         this.children[this.activeChild].update();
      }

   }

   /**
    * Hands focus back by setting the parent's activeChild to -1, so the parent's next update
    * handles input again. A root node instead calls closeMenu, but only if needsRefresh was set
    * after its last setScreenType.
    */
   final void clearSelection() {
      if(null != this.parent) {
         this.parent.activeChild = -1;
      } else if(this.needsRefresh) {
         GameCanvas.closeMenu();
      }
   }

   /**
    * Also hides the node; clearSelection alone leaves it drawn.
    */
   final void deactivate() {
      this.clearSelection();
      this.visible = false;
   }

   /**
    * After this, the parent's update forwards here. Setting this node's own activeChild to -1
    * makes it handle input itself rather than pass it to a child. Focus, timer and life (20) start
    * over.
    */
   final void activate() {
      if(null != this.parent) {
         this.parent.activeChild = this.indexInParent;
      }

      this.activeChild = -1;
      this.visible = true;
      this.focusIndex = -1;
      this.timer = 0;
      this.life = 20;
   }

   /**
    * Draws the frame first, then the type's content on top, then the children in add order, so
    * later children draw over earlier ones and over the parent.
    */
   final void render(Graphics g) {
      if(this.visible) {
         this.drawFrame(g);
         // A type 1 node draws nothing of its own: clearLayout set every cornerStyles entry to -1,
         // and this switch has no case for it.
         switch(this.screenType) {
         case 2:
            GameCanvas.drawConfirmBox(g, this);
            break;
         case 3:
            GameCanvas.drawPurchaseInfo(g, this);
            break;
         case 4:
            GameCanvas.drawStatsPage(g, this);
            break;
         case 5:
            GameCanvas.drawSkillBarWide(g, this);
            break;
         case 6:
            GameCanvas.drawSkillBar(g, this);
            break;
         case 7:
            GameCanvas.drawAboutScreen(g);
            break;
         case 8:
            GameCanvas.drawMenuIcon(g, this);
            break;
         case 9:
            GameCanvas.drawOwnedList(g, this);
            break;
         case 10:
            GameCanvas.drawWavePopup(g, this);
            break;
         case 11:
            GameCanvas.drawHelpText(g, this);
            break;
         case 12:
            GameCanvas.drawStatsText(g, this);
            break;
         case 13:
            GameCanvas.drawStatusLine(g, this);
            break;
         case 15:
         case 16:
            GameCanvas.drawHeroDetail(g, this);
            break;
         case 17:
            GameCanvas.drawTabs(g, this);
            break;
         case 18:
            GameCanvas.drawOwnedSelection(g, this);
            break;
         case 20:
            GameCanvas.drawLevelTrack(g, this);
            break;
         case 21:
            GameCanvas.drawUnitDetails(g, this);
            break;
         case 22:
            GameCanvas.drawUnitList(g, this);
            break;
         case 23:
            GameCanvas.drawGridPanel(g, this);
            break;
         case 24:
            GameCanvas.drawVictory(g, this);
            break;
         case 25:
            GameCanvas.drawHeroPanel(g, this);
            break;
         case 26:
            GameCanvas.drawReport(g, this);
            break;
         case 27:
            GameCanvas.drawItemList(g, this);
            break;
         case 28:
            GameCanvas.drawItemListCompact(g, this);
            break;
         case 29:
            GameCanvas.drawItemPage(g, this);
            break;
         case 30:
            GameCanvas.drawInfoBox(g, this);
            break;
         case 31:
            GameCanvas.drawItemInfoBox(g, this);
            break;
         case 32:
            GameCanvas.drawHirePanel(g, this);
            break;
         case 33:
            GameCanvas.drawStages(g, this);
            break;
         case 34:
            GameCanvas.drawResearchPanel(g, this);
            break;
         case 36:
            GameCanvas.drawDefeat(g, this);
            break;
         case 37:
            GameCanvas.drawSelectPanel(g, this);
            break;
         case 38:
            GameCanvas.drawCommandMenu(g, this);
            break;
         case 39:
            GameCanvas.drawPhase(g, GameCanvas.battleState);
            break;
         case 40:
            GameCanvas.drawConfirmButtons(g);
            break;
         default:
            break;
         }
      }

      // Runs even when this node is hidden, so a hidden parent can still show visible children.
      for(int i = 0; i < this.childCount; ++i) {
         this.children[i].render(g);
      }

   }

   /**
    * Writes at childCount without growing the array, so a node holds at most eight children. The
    * largest setups here, initMenuScreen and initTrainingScreen, add seven each.
    */
   final void addChild(SceneNode child) {
      child.parent = this;
      this.children[this.childCount] = child;
      child.indexInParent = this.childCount;
      ++this.childCount;
   }

   /**
    * Each child's recycle returns its whole subtree to the pool before the slot is nulled.
    */
   final void removeChildren() {
      for(int i = 0; i < this.childCount; ++i) {
         this.children[i].recycle();
         this.children[i] = null;
      }

      this.childCount = 0;
   }

   /**
    * Leaves visible, screenType, variant, limit, rowCount, life and cornerStyles as they were.
    */
   private void resetState() {
      this.paramCount = 0;
      this.childCount = 0;
      this.pendingPosition = null;
      this.parent = null;
      this.target = null;
      this.anchor = null;
      this.bounds = null;
      this.params = null;
   }

   /**
    * The array is allocated once and then overwritten in place.
    */
   private void setPosition(int first, int second, int third, boolean flag) {
      if(this.pendingPosition == null) {
         this.pendingPosition = new int[3];
      }

      this.pendingPosition[0] = first;
      this.pendingPosition[1] = second;
      this.pendingPosition[2] = third;
      this.pendingFlag = flag;
   }

   private void setBounds(int x, int y, int width, int height) {
      if(this.bounds == null) {
         this.bounds = new int[4];
      }

      this.bounds[0] = x;
      this.bounds[1] = y;
      this.bounds[2] = width;
      this.bounds[3] = height;
   }

   /**
    * Paints inside bounds in this order: fill, then the four edges, then the four corner sprites
    * on top.
    */
   private void drawFrame(Graphics g) {
      // A size of zero or less draws nothing. So does a node without bounds, such as the type 7
      // title, which gets setScreenType alone.
      if(this.bounds == null || this.bounds[2] <= 0 || this.bounds[3] <= 0) {
         return;
      }

      short sideWidth = 0;
      short edgeHeight = 0;
      int cornerSprite = this.cornerStyles[0];
      int horizontalStyle = this.cornerStyles[1];
      int verticalStyle = this.cornerStyles[2];
      int fillColor = this.cornerStyles[3];
      // Edge thickness comes from the sizes table. horizontalStyle gives the height of the top and
      // bottom strips and verticalStyle the width of the left and right strips. A negative style
      // leaves that thickness at 0.
      if(horizontalStyle >= 0) {
         edgeHeight = sizes[horizontalStyle];
      }

      if(verticalStyle >= 0) {
         sideWidth = sizes[verticalStyle];
      }

      int cornerWidth = 0;
      int cornerHeight = 0;
      // cornerWidth and cornerHeight shorten each edge at both ends, so the edges stop where the
      // corner sprites begin.
      if(cornerSprite >= 0) {
         cornerWidth = sprites.frameWidth(cornerSprite);
         cornerHeight = sprites.frameHeight(cornerSprite);
      }

      // The fill covers the area inside the edge strips. With bounds 85,145,190,70 and a thickness
      // of 3 for both styles, the fill would be 184 by 64 at 88,148. With both styles negative, as
      // for type 40, it covers the full bounds.
      int innerX = this.bounds[0] + sideWidth;
      int innerY = this.bounds[1] + edgeHeight;
      int innerWidth = this.bounds[2] - (sideWidth << 1);
      int innerHeight = this.bounds[3] - (edgeHeight << 1);
      // The clip is still set to bounds when this method returns, so the type drawing that render
      // does next starts clipped to the same rectangle.
      g.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
      if(fillColor >= 0) {
         g.setColor(fillColor);
         g.fillRect(innerX, innerY, innerWidth, innerHeight);
      }

      // The top edge sits at bounds y; the bottom edge starts edgeHeight above the bottom and has
      // mirrored set. If a corner frame were 10 wide, both would start at x+10 and run the bounds
      // width minus 20.
      drawHorizontalLines(g, horizontalStyle, this.bounds[0] + cornerWidth, this.bounds[1], this.bounds[2] - (cornerWidth << 1), false);
      drawHorizontalLines(g, horizontalStyle, this.bounds[0] + cornerWidth, this.bounds[1] + this.bounds[3] - edgeHeight, this.bounds[2] - (cornerWidth << 1), true);
      // The left strip sits at bounds x; the right strip starts sideWidth in from the right and
      // has mirrored set. Both run between the top and bottom corner heights.
      drawVerticalLines(g, verticalStyle, this.bounds[0], this.bounds[1] + cornerHeight, this.bounds[3] - (cornerHeight << 1), false);
      drawVerticalLines(g, verticalStyle, this.bounds[0] + this.bounds[2] - sideWidth, this.bounds[1] + cornerHeight, this.bounds[3] - (cornerHeight << 1), true);
      // Corners are drawn last so they cover the ends of the edges. Each corner passes its own
      // last argument to SpriteSheet.drawFrame.
      if(cornerSprite >= 0) {
         sprites.drawFrame(g, cornerSprite, this.bounds[0], this.bounds[1], 0);
         sprites.drawFrame(g, cornerSprite, this.bounds[0] + this.bounds[2] - cornerWidth, this.bounds[1], 2);
         sprites.drawFrame(g, cornerSprite, this.bounds[0], this.bounds[1] + this.bounds[3] - cornerHeight, 1);
         sprites.drawFrame(g, cornerSprite, this.bounds[0] + this.bounds[2] - cornerWidth, this.bounds[1] + this.bounds[3] - cornerHeight, 3);
      }

   }

   // With mirrored set, line offsets count back from the far edge of the border strip.
   static void drawHorizontalLines(Graphics g, int style, int x, int y, int length, boolean mirrored) {
      // When mirrored is set, each offset k becomes sizes[style] - 1 - k, so offset 0 is the outer
      // line on both the top and the bottom strip. If sizes[style] were 7, mirrored offset 0 would
      // land on row 6. Styles 1 and 2 draw offsets 0 to 2, styles 0 and 3 draw offsets 0 to 6, and
      // any other style draws nothing.
      if(style < 0) {
         return;
      }
      // Lines are grouped by color: each setColor applies to every offset drawn after it until the
      // next setColor.
      switch(style) {
      case 0: {
         g.setColor(5977195);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x, y + line0, x + length, y + line0);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x, y + line1, x + length, y + line1);
         int line6 = mirrored?sizes[style] - 7:6;
         g.drawLine(x, y + line6, x + length, y + line6);
         g.setColor(13604319);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x, y + line2, x + length, y + line2);
         int line4 = mirrored?sizes[style] - 5:4;
         g.drawLine(x, y + line4, x + length, y + line4);
         g.setColor(14597887);
         int line3 = mirrored?sizes[style] - 4:3;
         g.drawLine(x, y + line3, x + length, y + line3);
         g.setColor(16777215);
         int line5 = mirrored?sizes[style] - 6:5;
         g.drawLine(x, y + line5, x + length, y + line5);
         break;
      }
      case 1: {
         g.setColor(14592622);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x, y + line0, x + length, y + line0);
         g.setColor(16764825);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x, y + line1, x + length, y + line1);
         g.setColor(9465187);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x, y + line2, x + length, y + line2);
         break;
      }
      case 2: {
         g.setColor(11529203);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x, y + line0, x + length, y + line0);
         g.setColor(5977195);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x, y + line1, x + length, y + line1);
         g.setColor(5977195);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x, y + line2, x + length, y + line2);
         break;
      }
      case 3: {
         g.setColor(13604319);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x, y + line0, x + length, y + line0);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x, y + line1, x + length, y + line1);
         int line6 = mirrored?sizes[style] - 7:6;
         g.drawLine(x, y + line6, x + length, y + line6);
         g.setColor(14597887);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x, y + line2, x + length, y + line2);
         int line4 = mirrored?sizes[style] - 5:4;
         g.drawLine(x, y + line4, x + length, y + line4);
         g.setColor(16777215);
         int line3 = mirrored?sizes[style] - 4:3;
         g.drawLine(x, y + line3, x + length, y + line3);
         int line5 = mirrored?sizes[style] - 6:5;
         g.drawLine(x, y + line5, x + length, y + line5);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Uses the same offsets, colors and mirroring as drawHorizontalLines, but each line runs down
    * from y for length pixels and its offset moves it right from x. The right strip passes
    * mirrored so its outer line sits at the far edge.
    */
   static void drawVerticalLines(Graphics g, int style, int x, int y, int length, boolean mirrored) {
      if(style < 0) {
         return;
      }
      switch(style) {
      case 0: {
         g.setColor(5977195);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x + line0, y, x + line0, y + length);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x + line1, y, x + line1, y + length);
         int line6 = mirrored?sizes[style] - 7:6;
         g.drawLine(x + line6, y, x + line6, y + length);
         g.setColor(13604319);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x + line2, y, x + line2, y + length);
         int line4 = mirrored?sizes[style] - 5:4;
         g.drawLine(x + line4, y, x + line4, y + length);
         g.setColor(14597887);
         int line3 = mirrored?sizes[style] - 4:3;
         g.drawLine(x + line3, y, x + line3, y + length);
         g.setColor(16777215);
         int line5 = mirrored?sizes[style] - 6:5;
         g.drawLine(x + line5, y, x + line5, y + length);
         break;
      }
      case 1: {
         g.setColor(14592622);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x + line0, y, x + line0, y + length);
         g.setColor(16764825);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x + line1, y, x + line1, y + length);
         g.setColor(9465187);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x + line2, y, x + line2, y + length);
         break;
      }
      case 2: {
         g.setColor(11529203);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x + line0, y, x + line0, y + length);
         g.setColor(5977195);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x + line1, y, x + line1, y + length);
         g.setColor(5977195);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x + line2, y, x + line2, y + length);
         break;
      }
      case 3: {
         g.setColor(13604319);
         int line0 = mirrored?sizes[style] - 1:0;
         g.drawLine(x + line0, y, x + line0, y + length);
         int line1 = mirrored?sizes[style] - 2:1;
         g.drawLine(x + line1, y, x + line1, y + length);
         int line6 = mirrored?sizes[style] - 7:6;
         g.drawLine(x + line6, y, x + line6, y + length);
         g.setColor(14597887);
         int line2 = mirrored?sizes[style] - 3:2;
         g.drawLine(x + line2, y, x + line2, y + length);
         int line4 = mirrored?sizes[style] - 5:4;
         g.drawLine(x + line4, y, x + line4, y + length);
         g.setColor(16777215);
         int line3 = mirrored?sizes[style] - 4:3;
         g.drawLine(x + line3, y, x + line3, y + length);
         int line5 = mirrored?sizes[style] - 6:5;
         g.drawLine(x + line5, y, x + line5, y + length);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Applies the pending static action to shared state. A cursors write only happens when
    * variant is zero or above, and an unknown actionType does nothing.
    */
   final void applyAction() {
      switch(actionType) {
      case 0:
         // The accumulator is shared by all nodes, so repeated applications add up.
         accumulator += actionValue;
         break;
      case 1:
         if(this.variant >= 0) {
            GameCanvas.cursors[this.variant] = actionValue;
         }
         break;
      case 2:
         // These flags stay set until an update finds pendingReset true.
         actionConfirmed = true;
         break;
      case 3:
         actionExit = true;
         break;
      case 4:
         if(this.variant >= 0) {
            GameCanvas.cursors[this.variant] = 0;
         }
         break;
      case 5:
         // orderMode is shared game state, not a field of this node.
         GameCanvas.orderMode = actionValue;
      }

   }

   /**
    * The cursor fields are reset before the type's setup runs, so the setup can override them, as
    * type 4 does with limit 2. variant, visible, bounds, rowCount, target and anchor are not reset
    * here.
    */
   final void setScreenType(int type) {
      this.screenType = type;
      this.limit = 0;
      this.timer = 0;
      this.activeChild = -1;
      this.focusIndex = -1;
      this.needsRefresh = false;
      this.scrollOffset = 0;
      // Types 7 and 35, and any number without a case, get only the resets above.
      switch(type) {
      case 1:
         this.clearLayout();
         break;
      case 2:
         this.initConfirmBox();
         break;
      case 3:
         this.initPurchasePanel();
         break;
      case 4:
         this.variant = 28;
         this.limit = 2;
         break;
      case 5:
         this.variant = 29;
         break;
      case 6:
         this.variant = 30;
         break;
      case 8:
         this.life = 20;
         this.setCorners(2, 2, 2, 16771071);
         break;
      case 9:
         this.initPartyPopup();
         break;
      case 10:
         this.initWavePopup();
         break;
      case 11:
         this.setCorners(1, 1, 1, 16768958);
         break;
      case 12:
         this.setCorners(1, 1, 1, 16771071);
         break;
      case 13:
         this.setCorners(1, 1, 1, 16768958);
         break;
      case 15:
         this.initHeroDetail();
         break;
      case 16:
         this.initHeroDetail();
         break;
      case 17:
         this.initTabs();
         break;
      case 18:
         this.initSelectionBox();
         break;
      case 19:
         this.initScroller();
         break;
      case 20:
         this.initUpgradePanel();
         break;
      case 21:
         this.initChoicePanel();
         break;
      case 22:
         this.initTrainingScreen();
         break;
      case 23:
         this.initHeroesScreen();
         break;
      case 24:
         this.initVictoryScreen();
         break;
      case 25:
         this.initPartyScreen();
         break;
      case 26:
         this.initReportScreen();
         break;
      case 27:
         this.initCarriedItems();
         break;
      case 28:
         this.initShopScreen();
         break;
      case 29:
         this.initInventoryScreen();
         break;
      case 30:
         this.initInfoBox();
         break;
      case 31:
         this.initItemInfoBox();
         break;
      case 32:
         this.initHireScreen();
         break;
      case 33:
         this.initStagesScreen();
         break;
      case 34:
         this.initResearchScreen();
         break;
      case 36:
         this.initDefeatScreen();
         break;
      case 37:
         this.initMenuScreen();
         break;
      case 38:
         this.initCommandMenu();
         break;
      case 39:
         // Starts a scene for this node's slot; the other three arguments are fixed here.
         GameCanvas.startScene(this.slot, 0, 5, -1);
         break;
      case 40:
         this.clearFrame();
         break;
      default:
         break;
      }

      // Runs after every type's setup, so variant must already be a valid cursors index here.
      // Types that never set it keep whatever variant the node held before, including a value left
      // from an earlier use of a pooled node.
      GameCanvas.cursors[this.variant] = 0;
   }

   /**
    * Takes two pooled nodes, both hidden in the same 190 by 70 box at 85,145: the wait box at
    * index 0 and the confirm box at index 1.
    */
   private void initPurchasePanel() {
      this.setCorners(2, 2, 2, 821990);
      this.setPosition(4112, 1032, 264224, false);
      this.variant = 25;
      this.ensureParamArray();
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
      SceneNode menuBox = takePooled();
      menuBox.setupWidget(2, 85, 145, 190, 70, false);
      this.addChild(menuBox);
   }

   /**
    * limit is one less than lists[8].size(), so an empty list gives -1.
    */
   private void initInventoryScreen() {
      this.variant = 12;
      this.limit = GameCanvas.lists[8].size() - 1;
      this.setCorners(2, 2, 2, 16771071);
      this.setPosition(16388, 258, 264224, false);
   }

   /**
    * setScreenType leaves bounds and visible alone, so the values set first survive. A setCorners
    * call after setupWidget replaces whatever the type's setup chose.
    */
   final void setupWidget(int type, int x, int y, int width, int height, boolean shown) {
      this.setBounds(x, y, width, height);
      this.visible = shown;
      this.setScreenType(type);
   }

   /**
    * Adds seven children at indices 0 to 6: hero detail, info, wide skill, skill, title, confirm
    * box and buttons. With the two nodes the hero detail takes for itself, this uses nine pooled
    * nodes.
    */
   private void initMenuScreen() {
      this.variant = 0;
      this.limit = 7;
      this.rowCount = 1;
      SceneNode detailPanel = takePooled();
      detailPanel.setupWidget(15, 60, 30, 240, 300, false);
      this.addChild(detailPanel);
      SceneNode infoPanel = takePooled();
      infoPanel.setupWidget(4, 60, 30, 240, 300, false);
      // Types 4, 5 and 6 set no corners in setScreenType, so without this call the panel would
      // keep the corner styles left from the node's last use.
      infoPanel.setCorners(2, 2, 2, 16768958);
      this.addChild(infoPanel);
      SceneNode skillWidePanel = takePooled();
      skillWidePanel.setupWidget(5, 60, 30, 240, 300, false);
      skillWidePanel.setCorners(2, 2, 2, 16768958);
      this.addChild(skillWidePanel);
      SceneNode skillPanel = takePooled();
      skillPanel.setupWidget(6, 60, 30, 240, 300, false);
      skillPanel.setCorners(2, 2, 2, 16768958);
      this.addChild(skillPanel);
      SceneNode title = takePooled();
      title.setScreenType(7);
      // Set after setScreenType because that method never changes visible.
      title.visible = false;
      this.addChild(title);
      SceneNode menuBox = takePooled();
      menuBox.setupWidget(2, 85, 145, 190, 70, false);
      this.addChild(menuBox);
      SceneNode buttons = takePooled();
      // A 360 by 360 overlay whose type 40 setup turns off the edges and corners and leaves fill
      // color 0. When visible, it fills its whole bounds before drawConfirmButtons runs.
      buttons.setupWidget(40, 0, 0, 360, 360, false);
      this.addChild(buttons);
   }

   private void initConfirmBox() {
      this.variant = 20;
      this.setCorners(2, 2, 2, 16771071);
   }

   private void initResearchScreen() {
      this.variant = 1;
      this.limit = 6;
      this.setCorners(2, 2, 2, 16771071);
   }

   /**
    * The parent keeps limit and rowCount at 3, while its list is given four rows. Takes five
    * pooled nodes, counting the wait box the upgrade panel adds to itself.
    */
   private void initPartyScreen() {
      this.setCorners(2, 2, 2, 16771071);
      this.variant = 9;
      this.limit = 3;
      this.rowCount = this.limit;
      SceneNode list = takePooled();
      list.setScreenType(1);
      list.setPosition(16388, 258, 264224, false);
      GameCanvas.addSprite(0, list, -1);
      list.rowCount = 4;
      this.addChild(list);
      SceneNode infoBox = takePooled();
      infoBox.setupWidget(30, 68, 214, 224, 100, true);
      this.addChild(infoBox);
      SceneNode upgradePanel = takePooled();
      upgradePanel.setupWidget(20, 60, 30, 240, 300, false);
      this.addChild(upgradePanel);
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
   }

   /**
    * Shared by types 15 and 16. Each call takes two pooled nodes: the confirm box at index 0 and
    * the wait box at index 1, the reverse of initPurchasePanel.
    */
   private void initHeroDetail() {
      this.setCorners(2, 2, 2, 16771071);
      this.variant = 14;
      this.limit = 3;
      this.rowCount = 3;
      SceneNode menuBox = takePooled();
      menuBox.setupWidget(2, 85, 145, 190, 70, false);
      this.addChild(menuBox);
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
   }

   private void initCommandMenu() {
      this.setCorners(2, 2, 2, 16771071);
      this.variant = 18;
      this.limit = 3;
      this.rowCount = 3;
   }

   /**
    * Takes five pooled nodes: the list, the purchase panel with its own two children, and the info
    * box.
    */
   private void initHireScreen() {
      this.setCorners(2, 2, 2, 16771071);
      SceneNode list = takePooled();
      list.setScreenType(1);
      // Set after setScreenType(1), so the cursors entry for this variant is cleared again by
      // hand on the next line.
      list.variant = 17;
      GameCanvas.cursors[list.variant] = 0;
      // limit is one less than lists[5].size(), and target and anchor both start at lists[5].next.
      list.limit = GameCanvas.lists[5].size() - 1;
      list.rowCount = 4;
      list.target = GameCanvas.lists[5].next;
      list.anchor = list.target;
      list.setPosition(16388, 258, 264224, false);
      this.addChild(list);
      SceneNode purchasePanel = takePooled();
      purchasePanel.setupWidget(3, 80, 70, 190, 220, false);
      this.addChild(purchasePanel);
      SceneNode infoBox = takePooled();
      infoBox.setupWidget(30, 68, 214, 224, 100, true);
      this.addChild(infoBox);
   }

   /**
    * Built like the hire screen but from lists[6], with initStageList run on the list before its
    * limit is read.
    */
   private void initStagesScreen() {
      this.setCorners(2, 2, 2, 16771071);
      SceneNode list = takePooled();
      list.setScreenType(1);
      list.variant = 17;
      GameCanvas.initStageList(list);
      list.limit = GameCanvas.lists[6].size() - 1;
      list.rowCount = 4;
      list.target = GameCanvas.lists[6].next;
      list.anchor = list.target;
      list.setPosition(16388, 258, 264224, false);
      this.addChild(list);
      SceneNode purchasePanel = takePooled();
      purchasePanel.setupWidget(3, 80, 70, 190, 220, false);
      this.addChild(purchasePanel);
      SceneNode infoBox = takePooled();
      infoBox.setupWidget(30, 68, 214, 224, 100, true);
      this.addChild(infoBox);
   }

   /**
    * limit follows GameCanvas.clearedStages, as in the choice panel and training screen.
    */
   private void initVictoryScreen() {
      this.setCorners(2, 2, 2, 16771071);
      this.variant = 24;
      this.limit = GameCanvas.clearedStages;
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
   }

   /**
    * Allocates params and adds one hidden wait box, so each upgrade panel costs two pooled nodes.
    */
   private void initUpgradePanel() {
      this.setCorners(2, 2, 2, 16771071);
      this.rowCount = 3;
      this.ensureParamArray();
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
   }

   /**
    * params is allocated so that callers can write entries directly after setupWidget returns.
    */
   private void initInfoBox() {
      this.setCorners(2, 2, 2, 16768958);
      this.ensureParamArray();
   }

   private void initItemInfoBox() {
      this.setCorners(2, 2, 2, 16768958);
      this.ensureParamArray();
   }

   /**
    * ensureParamArray runs before this node returns to its caller, which is what lets
    * initHeroesScreen call addParam on a type 21 node.
    */
   private void initChoicePanel() {
      this.variant = 2;
      this.limit = GameCanvas.clearedStages;
      this.setCorners(2, 2, 2, 16771071);
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.ensureParamArray();
      this.addChild(waitBox);
   }

   /**
    * Seven children at indices 0 to 6, eight pooled nodes with the upgrade panel's wait box. This
    * is the only setPosition call in the file with the flag set to true.
    */
   private void initTrainingScreen() {
      this.setCorners(2, 2, 2, 16771071);
      this.variant = 3;
      this.limit = GameCanvas.clearedStages;
      SceneNode list = takePooled();
      list.setScreenType(1);
      list.variant = 4;
      list.limit = 3;
      list.rowCount = 3;
      // Assigned directly because setScreenType never sets visible.
      list.visible = true;
      list.setPosition(16388, 258, 264224, true);
      this.addChild(list);
      SceneNode selection = takePooled();
      selection.setupWidget(18, 212, 38, 82, 170, true);
      this.addChild(selection);
      SceneNode infoBox = takePooled();
      infoBox.setupWidget(30, 68, 214, 224, 100, true);
      this.addChild(infoBox);
      SceneNode tabs = takePooled();
      tabs.setupWidget(17, 212, 60, 82, 90, false);
      this.addChild(tabs);
      SceneNode scroller = takePooled();
      // The scroller gets no bounds, so it draws no frame and skips the corner taps.
      scroller.setScreenType(19);
      this.addChild(scroller);
      SceneNode upgradePanel = takePooled();
      upgradePanel.setupWidget(20, 60, 30, 240, 300, false);
      this.addChild(upgradePanel);
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
   }

   /**
    * params[0] and params[1] are written directly, so paramCount stays 0.
    */
   private void initSelectionBox() {
      this.setCorners(2, 2, 2, 16768958);
      this.ensureParamArray();
      this.params[1] = -1;
      this.params[0] = GameCanvas.ownedIndices[0];
   }

   private void initTabs() {
      this.setCorners(2, 2, 2, 16771071);
      this.limit = 3;
      this.rowCount = 3;
      this.variant = 5;
   }

   private void initScroller() {
      this.variant = 26;
      this.rowCount = 3;
      this.setPosition(16388, 258, 264224, false);
      this.ensureParamArray();
   }

   /**
    * Unlike the other list setups, limit is guarded here: a null target gives 0.
    */
   private void initHeroesScreen() {
      this.setCorners(2, 2, 2, 16771071);
      this.variant = 6;
      this.limit = 3;
      this.rowCount = 3;
      SceneNode list = takePooled();
      list.setScreenType(1);
      list.setPosition(16388, 258, 264224, false);
      list.rowCount = 4;
      list.target = GameCanvas.lists[0].next;
      list.anchor = list.target;
      list.limit = list.target == null?0:list.target.size();
      this.addChild(list);
      SceneNode infoBox = takePooled();
      infoBox.setupWidget(30, 68, 214, 224, 100, true);
      this.addChild(infoBox);
      SceneNode choicePanel = takePooled();
      choicePanel.setupWidget(21, 60, 30, 240, 300, false);
      // Leaves the choice panel with paramCount 1 and params[0] equal to 1.
      choicePanel.addParam(1);
      this.addChild(choicePanel);
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
   }

   /**
    * Uses the same panel types as the menu screen, minus the skill, title and button panels. Takes
    * seven pooled nodes, counting the two the type 16 panel adds.
    */
   private void initReportScreen() {
      this.variant = 8;
      this.setCorners(2, 2, 2, 16771071);
      this.limit = 5;
      SceneNode detailPanel = takePooled();
      detailPanel.setupWidget(16, 60, 30, 240, 300, false);
      this.addChild(detailPanel);
      SceneNode infoPanel = takePooled();
      infoPanel.setupWidget(4, 60, 30, 240, 300, false);
      infoPanel.setCorners(2, 2, 2, 16771071);
      this.addChild(infoPanel);
      SceneNode skillWidePanel = takePooled();
      skillWidePanel.setupWidget(5, 60, 30, 240, 300, false);
      skillWidePanel.setCorners(2, 2, 2, 16771071);
      this.addChild(skillWidePanel);
      SceneNode menuBox = takePooled();
      menuBox.setupWidget(2, 85, 145, 190, 70, false);
      this.addChild(menuBox);
      SceneNode waitBox = takePooled();
      waitBox.setupWidget(8, 85, 145, 190, 70, false);
      this.addChild(waitBox);
   }

   /**
    * With every part of the frame off, a type 1 list draws nothing of its own.
    */
   private void clearLayout() {
      this.setCorners(-1, -1, -1, -1);
   }

   /**
    * Sets no corners, so the frame drawn is whatever cornerStyles the node already held.
    */
   private void initDefeatScreen() {
      this.variant = 16;
      this.limit = 5;
   }

    /**
     * Takes three pooled nodes: a hidden item list, a wait box placed higher at y 85, and an item
     * info box.
     */
    private void initCarriedItems() {
        this.setCorners(2, 2, 2, 16777215);
        this.variant = 10;
        SceneNode list = takePooled();
        list.variant = this.variant;
        // setScreenType(1) only clears the corners and never touches variant, so the variant set
        // just above survives and its cursor is zeroed at the end of setScreenType.
        list.setScreenType(1);
        list.setPosition(16388, 258, 264224, false);
        list.target = GameCanvas.activeUnit.items.next;
        list.anchor = list.target;
        // target.size() is called without a null check, so the active unit's items must have a
        // first node.
        list.limit = list.target.size();
        list.rowCount = 3;
        list.visible = false;
        this.addChild(list);
        SceneNode waitBox = takePooled();
        waitBox.setupWidget(8, 85, 85, 190, 70, false);
        this.addChild(waitBox);
        SceneNode itemInfo = takePooled();
        itemInfo.setupWidget(31, 88, 157, 185, 90, true);
        // Type 31 goes through initItemInfoBox, which calls ensureParamArray, so params exists by
        // now. A type without that call would leave params null at this line.
        itemInfo.params[0] = 3;
        // The info box shows the first item's value from the start.
        itemInfo.params[1] = list.target.value;
        this.addChild(itemInfo);
    }

    /**
     * Children in order are the list, the item info, the wait box and the confirm box, for four
     * pooled nodes.
     */
    private void initShopScreen() {
        this.setCorners(2, 2, 2, 16777215);
        this.variant = 11;
        SceneNode list = takePooled();
        list.variant = this.variant;
        list.setScreenType(1);
        // addChild only sets links, so adding the list before its fields are filled changes
        // nothing.
        this.addChild(list);
        list.rowCount = 3;
        list.setPosition(16388, 258, 264224, false);
        list.target = GameCanvas.lists[7].next;
        list.anchor = list.target;
        // Unlike initHireScreen, limit here is the size counted from the first node, not one less
        // than the head's size.
        list.limit = list.target.size();
        SceneNode itemInfo = takePooled();
        itemInfo.setupWidget(31, 88, 157, 185, 90, true);
        itemInfo.params[0] = 7;
        itemInfo.params[1] = list.target.value;
        this.addChild(itemInfo);
        SceneNode waitBox = takePooled();
        waitBox.setupWidget(8, 85, 145, 190, 70, false);
        this.addChild(waitBox);
        // The confirm box asked before an item is bought.
        SceneNode menuBox = takePooled();
        menuBox.setupWidget(2, 85, 145, 190, 70, false);
        this.addChild(menuBox);
    }

   /**
    * life starts at 20, the same value activate gives.
    */
   private void initPartyPopup() {
      this.setCorners(2, 2, 2, 16777215);
      this.life = 20;
   }

   /**
    * Like the party popup, but also allocates params.
    */
   private void initWavePopup() {
      this.setCorners(2, 2, 2, 16777215);
      this.ensureParamArray();
      this.life = 20;
   }

   /**
    * Edges and corners are off while fill color 0 stays on, so a visible type 40 node fills its
    * whole bounds.
    */
   private void clearFrame() {
      this.setCorners(-1, -1, -1, 0);
   }

}
