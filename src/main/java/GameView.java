/*
 * Runs the in-game menu as one shared object: handleInput steps a state machine keyed by menuState
 * (0 on the tab bar, 1 inside a tab, 2 to 5 for deeper dialogs and timed steps) and screenId (tab
 * screens 11 to 16), and paint draws the view for the same pair whenever needRedraw is set. Static
 * fields such as slotIndex, rowIndex, itemIndex, subMode, price, resultCode, frameTimer and
 * progress carry the selection from input to drawing and from one state to the next, and several
 * mean different things on different screens. An action usually records a resultCode, shows a Hud
 * message and raises menuState; a later state then counts frameTimer past 25 before it changes
 * Army and steps back down. A separate pendingAction flow (updatePending, paintPending,
 * handleSlotSelect, handleBuy, handleResult) runs a priced item list for buying, or keeps its step
 * in FlowController.battlePhase when option is 1. loadImages fills the images that every draw
 * method reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    /**
     * Created on the first getInstance call; the constructor is private, so this is the only
     * instance.
     */
    private static GameView instance;

    /**
     * paint does a full redraw only while this is true and clears it afterwards. Timed steps set
     * it again when they finish, so the screen is rebuilt once after the change.
     */
    public boolean needRedraw = false;
    /**
     * Menu depth. 0 is the tab bar and 1 is inside the tab on screenId; 2 to 5 are screen-specific
     * sub-steps. Going to 0 through setMenuState also runs resetState.
     */
    public byte menuState;
    /**
     * Index of the highlighted tab in menuItems[0]. It wraps at both ends and is left alone by
     * resetState, so the tab survives a return to state 0.
     */
    private static short menuIndex;
    /**
     * Per-screen choice: the squad member shown on screen 11, the companion panel (0 or 1) on 13,
     * the list tab (0 tasks, 1 recent entries) on 15, and the option row on 16.
     */
    private static short itemIndex;
    /**
     * Cursor in the current list or grid. On screen 12 it is the node id. In the upgrade panel of
     * screen 13 it picks the column: 0 removes a point, 1 adds one.
     */
    public static short slotIndex;
    /**
     * Second cursor whose meaning depends on the screen: bag (0) or treasure (1) tab on 14, level
     * on 12, stat row on 13 (4 is the confirm button), save slot on 16, and the visible row in
     * scrolled lists.
     */
    private static short rowIndex;
    /**
     * Count of grid cells drawn from scrollOffset (10, two rows, after initGrid) and of level
     * icons filled on screen 12. On the save page of screen 16, 1 marks the open overwrite
     * question.
     */
    private static short visibleCount;  //可视
    /**
     * On screen 14, 0 means use and 1 means sell. In the buy flow it holds the quantity, kept
     * between 1 and 100.
     */
    private static short subMode;
    /**
     * Reused value: the chosen squad slot when using an item, the quantity when selling, and in
     * the buy flow the total cost set by paintBuyPanel.
     */
    private static int price;
    /**
     * Sale proceeds. drawUseSellPanel writes it while painting, and the sell steps in handleInput
     * read it later.
     */
    private static int moneyGained;
    /**
     * Frame counter for timed steps. Each check pre-increments it and acts once it passes 25, so a
     * step lasts 26 calls from zero.
     */
    public static byte frameTimer;
    /**
     * Outcome of the last action. In the forge and buy paths 1 is success, 2 is a shortage and 3
     * is refused. useItem uses 1 for not needed, 2 to 7 for the kind of recovery and 8 for a
     * cleared status.
     */
    public static byte resultCode;

    /* 资源 */

    public Image cursorImage;
    /**
     * Corner pieces 6x8 pixels, cut at x 12, 6 and 0 for box types 0, 1 and 2 and flipped by
     * transform per corner.
     */
    private Image cornerImage;
    /**
     * Strip of 20x20 icons: cell 0 is drawn next to grain, cell 1 next to money and cell 2 next to
     * iron.
     */
    private Image iconImage;
    public Image arrowImage;
    /**
     * Background drawn centred at the top of screen 12 behind the five nodes.
     */
    private Image slotBgImage;
    /**
     * Node icons 35x32 side by side. Cell i belongs to node recipeOrder[i], so the icon order
     * follows recipeOrder and not the node id.
     */
    private Image iconSheet;
    /**
     * 9x8 cells: cell 0 marks a raised stat in the upgrade panel, and cells 1 and 2 head the
     * remove and add columns.
     */
    private Image plusImage;
    /**
     * Drawn twice on screen 11 with transforms 0 and 1 as side markers that shift by 2 pixels
     * every four frames.
     */
    private Image backImage;
    /**
     * Item icons 22x22 stacked vertically; the row comes from item stat column 8 in the bag grid
     * and from itemTypes column 1 in the shop list.
     */
    private Image goodsImage;
    private Image uiBackImage;
    public Image dialogImage;
    public Image captionImage;
    public Sprite messageSprite;

    /* 状态 */

    public byte screenId;
    /**
     * Step of the task text on screen 15: 0 waits for a confirm on a row, 1 sends each frame's
     * input to Hud until the back key clears it.
     */
    public byte taskStep;
    /**
     * Column 3 of the selected item's stats. 0 offers both use and sell in the dialog; 1 shows
     * only the sell option and starts in sell mode.
     */
    private static byte dialogKind;
    /**
     * Column 1 of the item's stats, chosen when the item is picked; it selects the branch useItem
     * takes.
     */
    private static byte useEffect;
    /**
     * Column 4 of the item's stats. 0 targets the one squad slot held in price, 1 acts on the
     * whole squad.
     */
    public static byte useScope;

    /* 槽 */

    public static byte[] slotIds = new byte[35];
    /**
     * slotIds and slotCounts run in parallel, one entry per cell. initGrid replaces both with
     * 35-entry arrays and initSlots replaces slotIds with one sized to the unit's effect list. A
     * count of 0 marks an empty cell that cannot be picked.
     */
    public static short[] slotCounts = new short[35];
    /**
     * Id of the entry under the cursor. The grid and list handlers reset it to slotIds[slotIndex]
     * after each move, and on screen 12 it equals slotIndex.
     */
    public static short currentId;
    /**
     * First entry drawn. In the grid it is a multiple of pageSize; in lists scrollNext and
     * scrollPrev move it so the selected entry stays on the page.
     */
    private static byte scrollOffset;
    /**
     * In the grid, the number of 27-pixel rows the cells are shifted up. In scrolled lists it
     * follows the selected index and wraps with it.
     */
    private static byte scrollRow;
    /**
     * Entries per grid row (5 after initGrid) or per list page (4 for tasks, 1 or up to 3 for
     * effect lists).
     */
    private static byte pageSize;
    /**
     * Number of entries in the current scrolled list; the wrap points of scrollNext and scrollPrev
     * depend on it.
     */
    private static byte pageCount;

    /**
     * Indexed by node id: entry 0 is announced when a node's first level is forged, entry 1 when
     * its last level is.
     */
    private String[][] rankNames = {
            {"严龙新手", "严龙大师"},
            {"伐虎新手", "伐虎大师"},
            {"寒月刃新手", "寒月刃大师"},
            {"真龙宝甲新手", "真龙宝甲大师"},
            {"龙骨鞭新手", "龙骨鞭大师"}
    };

    /**
     * Ids passed to Army.pushRecent next to the matching rankNames entry, with the same node and
     * column.
     */
    public byte[][] nameIds = {
            {8,  9},
            {10, 11},
            {12, 13},
            {16, 17},
            {14, 15}
    };

    /**
     * Row 0 holds the tab screen ids, which also serve as iconFrames indices for the tab labels;
     * initMenu replaces it. Rows 1 to 3 are iconFrames indices for the three bar labels, the four
     * attribute labels and the four option rows of screen 16.
     */
    private short[][] menuItems = {
            {11, 12, 13, 14, 15, 16},
            {17, 18, 19},
            {21, 22, 23, 24},
            {36, 37, 38, 39}
    };

    /**
     * While false, pressing key code 148 on screen 12 shows the not-yet-open message instead of
     * entering it.
     */
    public boolean featureOpen = false;

    /* 其它 */

    public boolean quitting;
    /**
     * Step of the buy flow run by updatePending: 0 browse the list, 1 choose a quantity, 2 wait
     * for the result.
     */
    private byte pendingAction;
    public byte slotChoice;

    /* 铁匠 */

    private byte[][] recipeTable;
    /**
     * Draw order of the nodes; recipeOrder[i] is the node that gets icon cell i.
     */
    private byte[] recipeOrder;
    /**
     * On screen 12, the fixed positions of the five nodes. After initGrid, the positions of the 35
     * grid cells. The meaning depends on which setup ran last.
     */
    private short[][] slotPositions;

    private Image skillIconSheet;
    /**
     * Amount already restored during the current use animation in state 5. It is set back to 0
     * when the step ends.
     */
    public static int progress;
    /**
     * Snapshot of the four bonuses taken when the upgrade panel opens, after resetExtra.
     * drawUpgradePanel compares the live values against it to place the plus marks.
     */
    private short[] statValues;
    /**
     * Points added to each of the four stats in this upgrade session. Removing a point is only
     * allowed while its entry is above 0, and backing out refunds the total as grain.
     */
    private short[] enhanceLevels;

    private GameView() {
    }

    public static GameView getInstance() {
        // Lazy creation without locking, so callers are expected on one thread.
        if (instance == null) {
            instance = new GameView();
        }
        return instance;
    }

    /**
     * Each image is loaded only while its field is null, so repeated calls keep what is already
     * loaded.
     */
    public final void loadImages() {
        if (backImage == null) backImage = ImageLoader.loadImage("/u/back2");
        if (cursorImage == null) cursorImage = ImageLoader.loadImage("/u/xiaoj");
        if (cornerImage == null) cornerImage = ImageLoader.loadImage("/u/jiao");
        if (arrowImage == null) arrowImage = ImageLoader.loadImage("/u/xjt");
        if (dialogImage == null) dialogImage = ImageLoader.loadImage("/u/duihuakuang");
        if (captionImage == null) captionImage = ImageLoader.loadImage("/u/duihuakuang2");
        if (this.uiBackImage == null) uiBackImage = ImageLoader.loadImage("/u/uiBack");
        if (this.iconImage == null) iconImage = ImageLoader.loadImage("/u/jin");
        if (skillIconSheet == null) skillIconSheet = ImageLoader.loadImage("/u/jineng");
        if (this.slotBgImage == null) slotBgImage = ImageLoader.loadImage("/u/jianying");
        if (iconSheet == null) iconSheet = ImageLoader.loadImage("/u/xnang");
        if (this.plusImage == null) plusImage = ImageLoader.loadImage("/u/jia");
        if (this.goodsImage == null) goodsImage = ImageLoader.loadImage("/u/goodsImage");
        if (messageSprite == null) messageSprite = FrameSprite.loadBytes("/u/duanxin");
    }

    /**
     * Clears the per-screen cursors and counters. menuIndex, the scroll fields, resultCode and
     * progress are not touched.
     */
    public static void resetState() {
        itemIndex = 0;
        rowIndex = 0;
        slotIndex = 0;
        visibleCount = 0;
        subMode = 0;
        price = 0;
        moneyGained = 0;
        frameTimer = 0;
    }

    public final void setMenuState(int state) {
        // Only a return to the tab bar wipes the selection; deeper states keep the cursors they
        // were entered with.
        if (state == 0) {
            resetState();
        }

        menuState = (byte) state;
    }

    /**
     * Prepares the data that screen needs. Screens 13 and 16 need no setup here, and -1, used when
     * the menu closes, matches no case.
     */
    public final void setScreen(byte screenId) {
        this.screenId = screenId;

        switch (this.screenId) {
            case 11:
                // Mode 0 sets pageSize 1 and loads the effect ids of the unit shown by itemIndex.
                initSlots(Army.squadIds[itemIndex], 0);
                break;

            case 12:
                // recipeTable row n describes node n: column 0 repeats n, and columns 1 to 4 give
                // the node reached with key codes 8, 4, 2 and 1. For example, from node 3 key 4
                // leads to node 1 and key 1 to node 0.
                recipeOrder = new byte[]{3, 1, 4, 0, 2};
                recipeTable = new byte[][]{{0, 4, 2, 3, 3}, {1, 3, 4, 0, 0}, {2, 0, 3, 4, 4}, {3, 2, 1, 1, 0}, {4, 1, 0, 2, 2}};
                // Every visit starts on node 3, the node where key code 8 leaves the screen.
                slotIndex = currentId = recipeTable[3][0];
                slotPositions = new short[][]{{200, 70}, {85, 100}, {200, 130}, {85, 55}, {85, 145}};
                break;

            case 14:
                loadBagItems();
                break;

            case 15:
                loadTaskList();
        }

    }

    /**
     * Handles the current frame's keys for the current menuState and screenId. Most branches
     * return once a key has been handled, so at most one action is taken per call.
     */
    public final void handleInput() {
        switch (menuState) {
            case 0:
                // While a message is open on the tab bar, only key code 144 is handled, and it
                // closes the message.
                if (GameScene.messageVisible) {
                    if (MainCanvas.consumeKey(144)) {
                        GameScene.messageVisible = false;
                    }
                    return;
                }

                if (MainCanvas.consumeKey(2)) {
                    // Wraps left: with six tabs, index 0 goes to 5. setScreen runs at once, so the
                    // target tab's data is loaded while the player is still browsing.
                    menuIndex = (short) (--menuIndex < 0 ? menuItems[0].length - 1 : menuIndex);
                    setScreen((byte) menuItems[0][menuIndex]);
                    return;
                }

                if (MainCanvas.consumeKey(1)) {
                    menuIndex = ++menuIndex > menuItems[0].length - 1 ? 0 : menuIndex;
                    setScreen((byte) menuItems[0][menuIndex]);
                    return;
                }

                // Key code 148 enters the highlighted tab. Screen 11 needs more than one squad
                // member, and screen 12 needs featureOpen before it falls through to the default
                // entry.
                if (MainCanvas.consumeKey(148)) {
                    switch (screenId) {
                        case 11:
                            if (Army.squadIds.length > 1) {
                                setMenuState(1);
                                setScreen((byte) menuItems[0][menuIndex]);
                            }
                            return;

                        case 12:
                            if (!featureOpen) {
                                Hud.getInstance().showMessage(-7, "此功能尚未开启".toCharArray());
                                return;
                            }

                        default:
                            setMenuState(1);
                            setScreen((byte) menuItems[0][menuIndex]);
                            return;
                    }
                }

                // Key code 768 closes the menu: the scene goes to state 1 and screenId becomes -1.
                if (MainCanvas.consumeKey(768)) {
                    GameScene.getInstance().setSceneState(1);
                    setScreen((byte) -1);
                }
                return;

            case 1:
                switch (screenId) {
                    case 11:
                        if (MainCanvas.consumeKey(2)) {
                            // Moving between squad members clamps at the ends instead of wrapping,
                            // and each move reloads that unit's effect ids.
                            itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                            initSlots(Army.squadIds[itemIndex], 0);
                            return;
                        }

                        if (MainCanvas.consumeKey(1)) {
                            itemIndex = ++itemIndex > Army.squadIds.length - 1 ? (short) (Army.squadIds.length - 1) : itemIndex;
                            initSlots(Army.squadIds[itemIndex], 0);
                            return;
                        }

                        // Screen 11 leaves with key code 776, whereas most other screens use 768.
                        if (MainCanvas.consumeKey(776)) {
                            setMenuState(0);
                        }
                        return;


                    case 12:
                        if (MainCanvas.consumeKey(8)) {
                            // Node 3 is the top of the tree here, so key code 8 on it leaves the
                            // tab instead of moving.
                            if (currentId == 3) {
                                setMenuState(0);
                                return;
                            }

                            slotIndex = currentId = recipeTable[slotIndex][1];
                            return;

                        }

                        if (MainCanvas.consumeKey(4)) {
                            slotIndex = currentId = recipeTable[slotIndex][2];
                            return;
                        }

                        if (MainCanvas.consumeKey(2)) {
                            slotIndex = currentId = recipeTable[slotIndex][3];
                            return;
                        }

                        if (MainCanvas.consumeKey(1)) {
                            slotIndex = currentId = recipeTable[slotIndex][4];
                            return;
                        }

                        if (MainCanvas.consumeKey(144)) {
                            // Only nodes whose equipment entry column 1 is non-zero can be opened.
                            if (Army.equipment[0][slotIndex][1] != 0) {
                                setMenuState(2);
                                // Places the level cursor. If every level is built it sits on the
                                // last one, else on the next level to build. For example, with 8
                                // levels and 3 built, rowIndex and visibleCount both become 3, so
                                // icons 0 to 2 are filled and the cursor is on the fourth.
                                if (Army.equipment[0][currentId][2] >= Assets.levelTable[currentId][8]) {
                                    rowIndex = (short) (Assets.levelTable[currentId][8] - 1);
                                    visibleCount = Army.equipment[0][currentId][2];
                                    return;
                                }


                                visibleCount = rowIndex = Army.equipment[0][currentId][2];
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(768)) {
                            setMenuState(0);
                        }
                        return;

                    case 13:
                        byte kind;
                        // Two companion panels are shown when squadKind is 3, or 2 with no free
                        // slot. Then key codes 8 and 4 switch itemIndex between 0 and 1, and key
                        // code 8 on panel 0 leaves. With one panel itemIndex stays 0.
                        if ((kind = squadKind()) == 2 && !Army.hasFreeSlot()) {
                            if (MainCanvas.consumeKey(8)) {
                                if (itemIndex == 0) {
                                    setMenuState(0);
                                    return;
                                } else itemIndex = --itemIndex < 0 ? 1 : itemIndex;
                            } else if (MainCanvas.consumeKey(4)) {
                                itemIndex = ++itemIndex > 1 ? 0 : itemIndex;
                            }
                        }

                        if (kind == 3) {
                            if (MainCanvas.consumeKey(8)) {
                                if (itemIndex == 0) {
                                    setMenuState(0);
                                    return;
                                } else itemIndex = --itemIndex < 0 ? 1 : itemIndex;
                            } else if (MainCanvas.consumeKey(4)) {
                                itemIndex = ++itemIndex > 1 ? 0 : itemIndex;
                            }
                        }

                        // Opens the upgrade panel on the add column of the first stat. resetExtra
                        // runs before the snapshot, so statValues holds the bonuses without points
                        // left over from an unconfirmed session.
                        if (MainCanvas.consumeKey(144)) {
                            setMenuState(2);

                            slotIndex = 1;
                            rowIndex = 0;

                            statValues = new short[4];
                            enhanceLevels = new short[4];
                            Army.resetExtra();

                            for (int i = 0; i < statValues.length; i++) {
                                this.statValues[i] = Army.calcBonus(itemIndex, i + 1);
                            }

                            return;
                        }

                        if (MainCanvas.consumeKey(768)) {
                            setMenuState(0);
                        }
                        return;

                    case 14:
                        // The state is set directly rather than through setMenuState, so
                        // resetState is skipped and the grid cursor and tab are kept.
                        if (MainCanvas.consumeKey(776)) {
                            menuState = 0;
                            return;
                        }

                        if (MainCanvas.consumeKey(148)) {
                            // The grid can only be entered when its first cell holds something.
                            if (slotCounts[0] != 0) {
                                setMenuState(2);
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(2)) {
                            // Whether rowIndex was 0 or 1, this flips it: 0 becomes -1 and then 1,
                            // while 1 becomes 0. Key code 1 below flips it the same way, so both
                            // keys switch between the bag and treasure tabs and reload the grid.
                            rowIndex = (short) (--rowIndex < 0 ? 1 : 0);
                            switch (rowIndex) {
                                case 0:
                                    loadBagItems();
                                    return;

                                case 1:
                                    loadTreasures();
                                    break;
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(1)) {
                            rowIndex = (short) (++rowIndex > 1 ? 0 : 1);
                            switch (rowIndex) {
                                case 0:
                                    loadBagItems();
                                    return;

                                case 1:
                                    loadTreasures();
                                    return;

                                default:
                                    return;
                            }
                        }

                        return;

                    case 15:
                        handleTaskTabs();
                        return;

                    case 16:
                        // Option rows of screen 16 wrap through the four entries of menuItems[3];
                        // key code 8 on the first row leaves instead.
                        if (MainCanvas.consumeKey(8)) {
                            if (itemIndex == 0) {
                                setMenuState(0);
                                return;
                            } else
                                itemIndex = --itemIndex < 0 ? (short) (menuItems[3].length - 1) : itemIndex;
                        } else if (MainCanvas.consumeKey(4)) {
                            itemIndex = ++itemIndex > menuItems[3].length - 1 ? 0 : itemIndex;
                        } else if (MainCanvas.consumeKey(768)) {
                            setMenuState(0);
                        } else if (MainCanvas.consumeKey(144)) {
                            // Entering option row 2 also opens HudPanel page 3, which the help
                            // branch of state 2 scrolls and paint draws.
                            setMenuState(2);
                            if (itemIndex == 2) {
                                HudPanel.getInstance().openPage(3);
                            }
                        }
                        return;

                    default:
                        return;
                }

            case 2:
                switch (screenId) {
                    case 12:
                        if (MainCanvas.consumeKey(2)) {
                            // Moves the level cursor between 0 and the node's level count minus 1,
                            // without wrapping.
                            if (Army.equipment[0][currentId][2] <= Assets.levelTable[currentId][8]) {
                                rowIndex = --rowIndex < 0 ? 0 : rowIndex;
                            }
                            return;
                        } else if (MainCanvas.consumeKey(1)) {
                            if (Army.equipment[0][currentId][2] <= Assets.levelTable[currentId][8]) {
                                rowIndex = ++rowIndex > Assets.levelTable[currentId][8] - 1 ? (short) (Assets.levelTable[currentId][8] - 1) : rowIndex;
                            }
                            return;
                        } else if (MainCanvas.consumeKey(144)) {
                            // Forging cost is levelTable column 10 plus rowIndex times column 11.
                            // For example, with 100 and 50, level 2 costs 200 iron. Only the level
                            // equal to the built count can be forged: lower rows report already
                            // built and higher rows report a skip.
                            if (Army.equipment[0][currentId][2] <= Assets.levelTable[currentId][8]) {
                                switch (Army.equipment[0][currentId][2]) {
                                    case 0:
                                        if (rowIndex == 0) {
                                            // With nothing built yet, only level 0 is offered, so
                                            // the cost is just column 10.
                                            if (Army.iron >= Assets.levelTable[currentId][10] + rowIndex * Assets.levelTable[currentId][11]) {
                                                // Iron is checked here but only taken in state 3
                                                // once the message has shown, using the same
                                                // formula.
                                                resultCode = 1;
                                                Hud.getInstance().showTwoLines("打造成功", (new StringBuffer()).append("获得成就").append(rankNames[currentId][0]).toString());
                                                Army.pushRecent(nameIds[currentId][0]);
                                            } else {
                                                resultCode = 2;
                                                Hud.getInstance().showMessage(-7, "龙晶不足".toCharArray());
                                            }
                                        } else {
                                            resultCode = 3;
                                            Hud.getInstance().showMessage(-7, "不能跨级升级".toCharArray());
                                        }
                                        break;

                                    default:
                                        if (rowIndex - Army.equipment[0][currentId][2] == 0) {
                                            if (Army.iron >= Assets.levelTable[currentId][10] + rowIndex * Assets.levelTable[currentId][11]) {
                                                resultCode = 1;
                                                // Finishing the last level (built equals the level
                                                // count minus 1) earns the node's second title;
                                                // earlier levels only show the success message.
                                                if (Army.equipment[0][currentId][2] == Assets.levelTable[currentId][8] - 1) {
                                                    Hud.getInstance().showTwoLines("打造成功", (new StringBuffer()).append("获得成就").append(rankNames[currentId][1]).toString());
                                                    Army.pushRecent(nameIds[currentId][1]);
                                                } else {
                                                    Hud.getInstance().showMessage(-7, "打造成功".toCharArray());
                                                }
                                            } else {
                                                Hud.getInstance().showMessage(-7, "龙晶不足".toCharArray());
                                                resultCode = 2;
                                            }
                                        } else if (rowIndex - Army.equipment[0][currentId][2] < 0) {
                                            resultCode = 3;
                                            Hud.getInstance().showMessage(-7, "已打造成功".toCharArray());
                                        } else {
                                            resultCode = 3;
                                            Hud.getInstance().showMessage(-7, "不能跨级升级".toCharArray());
                                        }
                                        break;
                                }

                                // State 3 shows the result for 26 frames and then applies it
                                // whatever resultCode is.
                                setMenuState(3);
                            }
                            return;
                        } else if (MainCanvas.consumeKey(768)) {
                            setMenuState(1);
                        }
                        return;

                    case 13:
                        handleUpgrade();
                        return;

                    case 14:
                        handleGrid(0);
                        return;

                    case 15:
                        handleTask();
                        return;

                    case 16:
                        switch (itemIndex) {
                            case 0:
                                if (GameScene.messageVisible) {
                                    // While a message is open on the save page, visibleCount tells
                                    // a plain notice (0) from the overwrite question (1).
                                    switch (visibleCount) {
                                        case 0:
                                            if (MainCanvas.consumeKey(144)) {
                                                GameScene.messageVisible = false;
                                                return;
                                            }

                                            if (MainCanvas.consumeKey(768)) {
                                                GameScene.messageVisible = false;
                                            }
                                            return;

                                        case 1:
                                            if (MainCanvas.consumeKey(144)) {
                                                // Each of the three save slots has its own fixed
                                                // record name chosen by rowIndex.
                                                String saveName = "";
                                                switch (rowIndex) {
                                                    case 0:
                                                        saveName = "tianzi_l1";
                                                        break;

                                                    case 1:
                                                        saveName = "tianzi_l2";
                                                        break;
                                                    case 2:
                                                        saveName = "tianzi_l3";
                                                        break;
                                                }

                                                if (Assets.getInstance().saveGame(saveName)) {
                                                    Hud.getInstance().showMessage(-7, "存档成功!".toCharArray());
                                                } else {
                                                    Hud.getInstance().showMessage(-7, "存档失败!".toCharArray());
                                                }

                                                // After a save, visibleCount returns to 0, so the
                                                // result message that is now showing is closed like
                                                // a plain notice.
                                                visibleCount = 0;
                                            } else if (MainCanvas.consumeKey(768)) {
                                                GameScene.messageVisible = false;

                                            }
                                            return;
                                    }
                                    return;
                                } else {
                                    if (MainCanvas.consumeKey(8)) {
                                        rowIndex = --rowIndex < 0 ? 2 : rowIndex;
                                    } else if (MainCanvas.consumeKey(4)) {
                                        rowIndex = ++rowIndex > 2 ? 0 : rowIndex;
                                    } else if (MainCanvas.consumeKey(2)) {
                                        setMenuState(1);
                                    } else if (MainCanvas.consumeKey(144)) {
                                        // Column 2 of a save slot is zero when the slot is empty;
                                        // that slot is written at once, and a filled one asks
                                        // first.
                                        if (Assets.saveSlots[rowIndex][2] == 0) {
                                            String saveName = "";
                                            switch (rowIndex) {
                                                case 0:
                                                    saveName = "tianzi_l1";
                                                    break;
                                                case 1:
                                                    saveName = "tianzi_l2";
                                                    break;
                                                case 2:
                                                    saveName = "tianzi_l3";
                                                    break;
                                            }

                                            if (Assets.getInstance().saveGame(saveName)) {
                                                Hud.getInstance().showMessage(-7, "存档成功!".toCharArray());
                                            } else {
                                                Hud.getInstance().showMessage(-7, "存档失败!".toCharArray());
                                            }

                                            visibleCount = 0;
                                        } else {
                                            // The overwrite question is answered in the
                                            // GameScene.messageVisible branch above, on visibleCount 1.
                                            Hud.getInstance().showMessage(-7, "是否覆盖存档？".toCharArray());
                                            visibleCount = 1;
                                        }
                                    }

                                    // Also checked in the same call as the movement and confirm
                                    // keys above, so key code 768 closes any message and leaves
                                    // the save page.
                                    if (MainCanvas.consumeKey(768)) {
                                        GameScene.messageVisible = false;
                                        setMenuState(1);
                                    }
                                    return;
                                }

                            case 1:
                                if (MainCanvas.consumeKey(768)) {
                                    setMenuState(1);
                                }
                                // Back and volume keys are both read each frame; adjustVolume
                                // itself can drop to state 1 when lowering past 0.
                                adjustVolume();
                                return;

                            case 2:
                                if (MainCanvas.consumeKey(768)) {
                                    setMenuState(1);
                                }
                                // Help text scrolling is left to HudPanel; this branch only
                                // watches for the back key.
                                HudPanel.getInstance().scrollPage();
                                return;

                            case 3:
                                // The first press only asks to quit; the quit itself runs on the
                                // confirm once GameScene.messageVisible is set.
                                if (!GameScene.messageVisible) {
                                    Hud.getInstance().showMessage(-7, "是否退出游戏？".toCharArray());
                                } else if (MainCanvas.consumeKey(144)) {
                                    // Confirmed quit: the music is stopped and track 0 restarted,
                                    // HudPanel is reset and made the canvas screen, and the menu
                                    // and scene flags are cleared.
                                    quitting = true;
                                    ComboMeter.stop();
                                    HudPanel.getInstance().reset();
                                    GameScene.getInstance().setParticleType((byte) 3);
                                    ComboMeter.play(0);
                                    MainCanvas.getInstance().setScreen(HudPanel.getInstance());
                                    screenId = 0;
                                    setMenuState(0);
                                    GameScene.messageVisible = false;
                                    GameScene.subSceneActive = false;
                                } else if (MainCanvas.consumeKey(768)) {
                                    GameScene.messageVisible = false;
                                    setMenuState(1);
                                }
                                return;


                            default:
                                return;
                        }

                    default:
                        return;
                }

            case 3:
                switch (screenId) {
                    case 12:
                        // Forge result step. After 26 frames the cost is taken and the level added
                        // only if resultCode is 1; the other results just close the message.
                        if (++frameTimer > 25) {
                            frameTimer = 0;
                            GameScene.messageVisible = false;
                            switch (resultCode) {
                                case 1:
                                    Army.getInstance().addIron(-(Assets.levelTable[currentId][10] + rowIndex * Assets.levelTable[currentId][11]));
                                    Army.getInstance().applyEffect(currentId, rowIndex);
                                    // The built count goes up after applyEffect, so applyEffect
                                    // gets the level index that was just forged.
                                    Army.equipment[0][currentId][2]++;

                                    // Recomputed the same way as on entry. For example, with 8
                                    // levels, building the 8th sets the built count to 8, rowIndex
                                    // to 7 and visibleCount to 8.
                                    if (Army.equipment[0][currentId][2] >= Assets.levelTable[currentId][8]) {
                                        rowIndex = (short) (Assets.levelTable[currentId][8] - 1);
                                        visibleCount = Army.equipment[0][currentId][2];
                                    } else {
                                        visibleCount = rowIndex = Army.equipment[0][currentId][2];
                                    }
                                    break;
                            }

                            resultCode = 0;
                            setMenuState(2);
                            needRedraw = true;
                        }
                        return;

                    case 13:
                        // resultCode 1 here comes from the grain shortage in handleUpgrade: the
                        // message stays 26 frames and the panel returns. Otherwise the confirm
                        // question is open, and key code 144 proceeds to state 4 where the bonus
                        // is committed.
                        if (resultCode == 1) {
                            if (++frameTimer > 25) {
                                frameTimer = 0;
                                GameScene.messageVisible = false;
                                resultCode = 0;
                                setMenuState(2);
                                needRedraw = true;
                            }
                            return;
                        } else {
                            if (MainCanvas.consumeKey(144)) {
                                Hud.getInstance().showMessage(-7, "强化成功！".toCharArray());
                                setMenuState(4);
                                return;
                            } else if (MainCanvas.consumeKey(768)) {
                                GameScene.messageVisible = false;
                                setMenuState(2);
                            }
                            return;
                        }

                    case 14:
                        // Only the two-option dialog lets the choice move. Like on the tabs, both
                        // keys flip subMode between 0 and 1.
                        if (MainCanvas.consumeKey(8)) {
                            if (dialogKind == 0) {
                                subMode = --subMode < 0 ? (short) 1 : (short) 0;
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(4)) {
                            if (dialogKind == 0) {
                                subMode = ++subMode > 1 ? (short) 0 : (short) 1;
                            }
                            return;
                        }

                        // Use loads the item's effect and scope and starts the target at squad
                        // slot 0; sell starts the quantity at 1.
                        if (MainCanvas.consumeKey(144)) {
                            switch (subMode) {
                                case 0:
                                    useEffect = (byte) Assets.itemStats[currentId][1];
                                    useScope = (byte) Assets.itemStats[currentId][4];
                                    price = 0;
                                    break;

                                case 1:
                                    price = 1;
                                    break;
                            }
                            setMenuState(4);
                            return;
                        }

                        if (MainCanvas.consumeKey(768)) {
                            subMode = 0;
                            price = 0;
                            setMenuState(2);
                        }
                        return;

                    case 15:
                        handleReward();
                        return;

                    default:
                        return;
                }

            case 4:
                switch (screenId) {
                    case 13:
                        // Confirmed upgrade: after the success message, commitBonus keeps the
                        // session's extra points and the panel closes to state 1.
                        if (++frameTimer > 25) {
                            frameTimer = 0;
                            GameScene.messageVisible = false;
                            setMenuState(1);
                            Army.commitBonus();
                            needRedraw = true;
                        }
                        return;

                    case 14:
                        if (MainCanvas.consumeKey(8)) {
                            // The target moves, with wrapping, only for single-unit items;
                            // whole-squad items have nothing to choose.
                            if (subMode == 0 && useScope == 0) {
                                price = --price < 0 ? Army.squadIds.length - 1 : price;
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(4)) {
                            if (subMode == 0 && useScope == 0) {
                                price = ++price > Army.squadIds.length - 1 ? 0 : price;
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(2)) {
                            if (subMode == 1) {
                                // Sell quantity stays between 1 and the count in the selected
                                // cell. For example, with 5 in the cell, pressing key code 1 at 5
                                // stays at 5.
                                price = --price < 1 ? 1 : price;
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(1)) {
                            if (subMode == 1) {
                                price = ++price > slotCounts[slotIndex] ? slotCounts[slotIndex] : price;
                            }
                            return;
                        }

                        if (MainCanvas.consumeKey(144)) {
                            switch (subMode) {
                                case 0:
                                    // useItem sets resultCode for the recovery in state 5. For
                                    // status cures it also presets frameTimer to 25, so state 5
                                    // ends on its first call.
                                    useItem(useScope, price);
                                    break;

                                case 1:
                                    // moneyGained was set by drawUseSellPanel during the previous
                                    // paint; it is not recomputed here.
                                    Hud.getInstance().showTwoLines("成功售出！", (new StringBuffer()).append("获得").append(moneyGained).append("钱").toString());
                                    break;
                            }
                            setMenuState(5);
                            return;
                        }

                        if (MainCanvas.consumeKey(768)) {
                            setMenuState(3);
                        }
                        return;

                    case 15:
                        handleCollect();
                        return;
                }
                return;

            case 5:
                switch (screenId) {
                    case 14:
                        // Closes the use or sell step after 26 frames in total: a used item is
                        // removed unless it was not needed, a sale removes price items and pays
                        // moneyGained, and then all step fields are cleared.
                        if (++frameTimer > 25) {
                            switch (subMode) {
                                case 0:
                                    // An item that was not needed (resultCode 1) stays in the bag.
                                    if (resultCode != 1) {
                                        Army.getInstance().removeEntry(Army.bagItems, currentId, 1, 0, true);
                                    }
                                    break;

                                case 1:
                                    Army.getInstance().removeEntry(Army.bagItems, currentId, price, 0, true);
                                    Army.getInstance().addMoney(moneyGained);
                                    break;
                            }
                            frameTimer = 0;
                            menuState = 2;
                            subMode = 0;
                            price = 0;
                            resultCode = 0;
                            GameScene.messageVisible = false;
                            progress = 0;
                            needRedraw = true;
                            return;
                        } else {
                            switch (subMode) {
                                case 0:
                                    short value;
                                    // Effect 4 (resultCode 7) restores the target's full maximum
                                    // hp; other recoveries use item stat column 2.
                                    if (resultCode == 7) {
                                        if (Army.squadIds[price] == 0) {
                                            value = Army.calcStat(0, Army.squadIds[price], 1);
                                        } else {
                                            value = Army.calcBonus(Army.squadIds[price] - 1, 1);
                                        }
                                    } else {
                                        value = Assets.itemStats[currentId][2];
                                    }

                                    // restore the amount in twelve steps, at least 1 each
                                    int step = Math.max(value / 12, 1);

                                    // Applies one step per frame and trims the last. For example,
                                    // a value of 100 gives steps of 8; after twelve frames
                                    // progress is 96, the next frame pushes it to 104 and applies
                                    // only 100 - 96 = 4, and from then on nothing is applied.
                                    // applyRecovery has no case for resultCode 1 or 8, so those
                                    // frames change nothing.
                                    if (progress < value) {
                                        if ((progress += step) <= value) {
                                            applyRecovery(price, step);
                                            return;
                                        }
                                        applyRecovery(price, value - (progress - step));
                                    }
                                    break;
                            }
                        }
                }
                break;
        }
    }

    /**
     * Key code 1 raises the volume and key code 2 lowers it. Any change that leaves the volume
     * above 0 reaches the shared play call at the end, which restarts ComboMeter.track.
     */
    public final void adjustVolume() {
        if (MainCanvas.consumeKey(1)) {
            // The volume stays between 0 and 6; lowering to 0 calls ComboMeter.stop and skips
            // ComboMeter.play, and pressing down at 0 leaves the panel.
            if (ComboMeter.volume >= 6) return;
            ++ComboMeter.volume;
        } else if (MainCanvas.consumeKey(2)) {
            if (ComboMeter.volume <= 0) {
                setMenuState(1);
            }
            if (ComboMeter.volume <= 0) return;
            if (--ComboMeter.volume <= 0) {
                ComboMeter.stop();
                return;
            }
        } else return;

        ComboMeter.play(ComboMeter.track);
    }

    /* 和主界面行为相关 */

    public final void initMenu() {
        // Opens the menu fresh on screen 11. The tab list is set after setScreen; when squadKind
        // is 0 (the lone unit with id 0) tab 13 is left out.
        quitting = false;
        menuIndex = 0;
        resetState();
        setMenuState(0);
        setScreen((byte) 11);

        if (squadKind() == 0) {
            menuItems[0] = new short[]{11, 12, 14, 15, 16};
            return;

        } else {
            menuItems[0] = new short[]{11, 12, 13, 14, 15, 16};
        }
    }

    /**
     * Moves one entry down a scrolled list. For example, with pageSize 4 and pageCount 6, going
     * from entry 3 to 4 gives 4 - 0 > 3, so scrollOffset becomes 1. From the last entry it wraps
     * to the top and resets rowIndex.
     */
    private static void scrollNext() {
        if (scrollRow < pageCount - 1) {
            ++scrollRow;
            if (scrollRow - scrollOffset > pageSize - 1) {
                ++scrollOffset;
            }
        } else {
            scrollOffset = 0;
            scrollRow = 0;
            rowIndex = 0;
        }
    }

    /**
     * Moves one entry up. Going above the offset pulls the page along; from entry 0 it wraps to
     * the last page. For example, with 6 entries and pageSize 4, scrollOffset becomes 2, scrollRow
     * 5 and rowIndex 3.
     */
    private static void scrollPrev() {
        if (scrollRow > 0) {
            --scrollRow;
            if (scrollRow < scrollOffset) {
                scrollOffset = scrollRow;
            }
        } else {
            scrollOffset = (byte) (pageCount - pageSize);
            scrollRow = (byte) (pageCount - 1);
            rowIndex = (short) (pageSize - 1);
        }
    }

    public final void paint(Graphics g) {
        // Full redraws happen once per needRedraw. State 5 is also drawn on the other calls,
        // because its hp and mp bars change every frame during recovery.
        if (needRedraw) {
            switch (menuState) {
                case 0:
                case 1:
                    drawScreenBase(g);
                    drawMenuBar(g);
                    break;

                case 2:
                    switch (screenId) {
                        case 12:
                            drawSkillTree(g);
                            drawMenuBar(g);
                            break;

                        case 13:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            drawUpgradePanel(g);
                            break;

                        case 14:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            break;

                        case 15:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            break;

                        case 16:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            switch (itemIndex) {
                                case 0:
                                    drawSaveSlots(g, rowIndex);
                                    break;

                                case 1:
                                    drawMusicPanel(g);
                                    break;

                                case 2:
                                    // The help page is centred on point 160,120, with a box 40
                                    // pixels wider than the page text and a scroll bar 5 pixels
                                    // right of the text.
                                    drawBox(g, 0, 160 - (HudPanel.getInstance().panelWidth + 40) / 2, 120 - HudPanel.getInstance().panelHeight / 2, HudPanel.getInstance().panelWidth + 40, HudPanel.getInstance().panelHeight, 240, true);
                                    HudPanel.getInstance().drawPage(g, 11458768, 160, 120 - HudPanel.getInstance().panelHeight / 2 + FontSize.lineHeight, Graphics.HCENTER | Graphics.TOP);
                                    Renderer.drawProgressBar(g, 160 + HudPanel.getInstance().panelWidth / 2 + 5, 120 - HudPanel.getInstance().panelHeight / 2 + FontSize.lineHeight, HudPanel.getInstance().linesShown * FontSize.lineHeight, HudPanel.getInstance().lineCount - HudPanel.getInstance().linesShown, HudPanel.getInstance().topLine, 1);
                                    break;
                            }
                            HudPanel.drawSoftKeys(g, true, true);
                            break;
                    }
                    break;

                case 3:
                    switch (screenId) {
                        case 12:
                            drawSkillTree(g);
                            drawMenuBar(g);
                            break;

                        case 13:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            drawUpgradePanel(g);
                            break;

                        case 14:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            switch (dialogKind) {
                                case 0:
                                    // The two-option dialog puts use and sell rows 35 pixels
                                    // apart, and the cursor follows subMode. The one-option
                                    // variant shows only the sell label with a fixed cursor.
                                    drawBox(g, 0, 105, 90, 110, 80, 170, true);
                                    for (int i = 0; i < 2; i++) {
                                        Renderer.drawIconRow(g, Assets.iconFrames[i + 34], 11458768, 160, 120 + i * 35, 33, 0, 0, 0, 0, false);
                                    }
                                    Renderer.drawImageTransformed(g, cursorImage, 0, 125, 110 + (subMode * 35), 0);
                                    break;

                                case 1:
                                    drawBox(g, 0, 105, 90, 110, 80, 170, true);
                                    Renderer.drawIconRow(g, Assets.iconFrames[35], 11458768, 160, 130, 33, 0, 0, 0, 0, false);
                                    Renderer.drawImageTransformed(g, cursorImage, 0, 125, 120, 0);
                                    break;
                            }
                            break;

                        case 15:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            drawTaskPanel(g);
                            break;
                    }
                    break;

                case 4:
                    switch (screenId) {
                        case 13:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            drawUpgradePanel(g);
                            break;

                        case 14:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            drawUseSellPanel(g);
                            break;

                        case 15:
                            drawScreenBase(g);
                            drawMenuBar(g);
                            drawTaskPanel(g);
                            break;
                    }
                    break;

                case 5:
                    drawFrameExtra(g);
                    break;
            }
            needRedraw = false;
            return;

        } else {
            switch (menuState) {
                case 5:
                    drawFrameExtra(g);
                    break;
            }
        }
    }

    /**
     * Money icon and amount, always at the fixed spot left of the iron readout.
     */
    private void drawMoney(Graphics g, int x, int y) {
        Renderer.drawImageRegion(g, iconImage, 20, 0, 20, 20, 0, 85, 189);
        drawValue(g, 2, Army.money, 0, 110, 199, false, 0);
    }

    private void drawIron(Graphics g, int x, int y) {
        Renderer.drawImageRegion(g, iconImage, 40, 0, 20, 20, 0, 188, 189);
        drawValue(g, 2, Army.iron, 0, 210, 199, false, 0);
    }

    /**
     * Tab boxes are 30 pixels apart from x 72, so tab 2 starts at 132. The chosen tab is redrawn
     * as a highlighted box one pixel higher. Its label is drawn brighter, and the cursor appears
     * only on the tab bar.
     */
    private void drawMenuBar(Graphics g) {
        for (byte tab = 0; tab < menuItems[0].length; tab++) {
            drawBox(g, 1, 72 + tab * 30, 17, 26, 20, 40, true);
        }

        drawBox(g, 2, 72 + menuIndex * 30, 16, 26, 20, 40, true);

        for (byte tab = 0; tab < menuItems[0].length; tab++) {
            int color;
            if (tab == menuIndex) {
                color = 11458768;
            } else color = 9802889;
            Renderer.drawIconRow(g, Assets.iconFrames[menuItems[0][tab]], color, 73 + tab * 30, 21, 0, 0, 0, 0, 0, false);
        }

        if (menuState == 0) {
            Renderer.drawImageTransformed(g, cursorImage, 0, 72 + menuIndex * 30 - 5, 27, 0);
        }
    }

    private void drawScreenBase(Graphics g) {
        switch (screenId) {
            case 11:
                drawFrame(g);

                drawBox(g, 0, 85, 40, 150, 80, 80, true);
                drawBox(g, 0, 85, 126, 150, 60, 80, true);

                if (menuState > 0) {
                    // (frameCount >> 2) % 2 << 1 alternates between 0 and 2 every four frames, so
                    // the two markers move apart and back while a unit can be changed.
                    Renderer.drawImageTransformed(g, backImage, 0, 85 - ((MainCanvas.frameCount >> 2) % 2 << 1), 47, 0);
                    Renderer.drawImageTransformed(g, backImage, 1, 145 + ((MainCanvas.frameCount >> 2) % 2 << 1), 47, 0);
                }

                drawBox(g, 2, 102, 45, 40, 18, 40, true);
                // The unit's name is drawn in the highlighted box; the level of the first squad
                // entry is drawn in the box to its right.
                Renderer.drawIconRow(g, Army.unitTable[Army.squadIds[itemIndex]], 11458768, 122, 55, 3, 0, 0, 0, 0, false);

                drawBox(g, 2, 170, 45, 40, 18, 40, true);
                Renderer.drawNumber(g, Army.levels[0], 11458768, 175, 55, 6, false);
                Renderer.drawIconRow(g, Assets.iconFrames[20], 11458768, 195, 55, 6, 0, 0, 0, 0, false);

                // the third label is only shown for the first unit
                for (int i = 0; i < menuItems[1].length && (Army.squadIds[itemIndex] == 0 || i != 2); i++) {
                    Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][i]], 11458768, 95, 70 + (i << 4), 20, 0, 0, 0, 0, false);
                }

                if (Army.squadIds[itemIndex] == 0) {
                    drawValue(g, 2, Army.hp[Army.squadIds[itemIndex]], Army.calcStat(0, Army.squadIds[itemIndex], 1), 165, 70, true, 24);
                    // Bars are 90 pixels at the maximum: a unit with 30 of 120 hp gets 30 * 90 /
                    // 120 = 22 pixels.
                    drawProgressBar(g, 125, 80, 0, (Army.hp[Army.squadIds[itemIndex]] * 90) / Army.calcStat(0, Army.squadIds[itemIndex], 1));
                    drawValue(g, 2, Army.mp[Army.squadIds[itemIndex]], Army.calcStat(0, Army.squadIds[itemIndex], 2), 165, 86, true, 24);
                    drawProgressBar(g, 125, 96, 1, (Army.mp[Army.squadIds[itemIndex]] * 90) / Army.calcStat(0, Army.squadIds[itemIndex], 2));
                } else {
                    drawValue(g, 2, Army.hp[Army.squadIds[itemIndex]], Army.calcBonus(Army.squadIds[itemIndex] - 1, 1), 165, 70, true, 24);
                    drawProgressBar(g, 125, 80, 0, (Army.hp[Army.squadIds[itemIndex]] * 90) / Army.calcBonus(Army.squadIds[itemIndex] - 1, 1));
                    drawValue(g, 2, Army.mp[Army.squadIds[itemIndex]], Army.calcBonus(Army.squadIds[itemIndex] - 1, 2), 165, 86, true, 24);
                    drawProgressBar(g, 125, 96, 1, (Army.mp[Army.squadIds[itemIndex]] * 90) / Army.calcBonus(Army.squadIds[itemIndex] - 1, 2));
                }

                // Only the unit with id 0 has an experience row; for the others the loop above has
                // already skipped its label.
                if (Army.squadIds[itemIndex] == 0) {
                    drawValue(g, 2, Army.experience[Army.squadIds[itemIndex]], Army.calcLevelExp(Army.squadIds[itemIndex]), 165, 102, true, 24);
                    drawProgressBar(g, 125, 112, 2, (Army.experience[Army.squadIds[itemIndex]] * 90) / Army.calcLevelExp(Army.squadIds[itemIndex]));
                }

                int row = 0;
                int offsetX = 0;

                // Places the four attribute labels two per column: entries 0 and 1 at x 95 on rows
                // 150 and 175, entries 2 and 3 at x 160.
                for (int i = 0; i < menuItems[2].length; i++) {
                    Renderer.drawIconRow(g, Assets.iconFrames[menuItems[2][i]], 11458768, offsetX + 95, 150 + (row * 25), 36, 0, 0, 0, 0, false);
                    if (++row > 1) {
                        row = 0;
                        offsetX += 65;
                    }
                }

                // Unit 0 gets its stats from calcStat; any other unit gets calcBonus with its id
                // minus 1. The same split appears wherever hp and mp maxima are read.
                if (Army.squadIds[itemIndex] == 0) {
                    drawValue(g, 2, Army.calcStat(0, Army.squadIds[itemIndex], 3), 0, 125, 140, false, 0);
                    drawValue(g, 2, Army.calcStat(0, Army.squadIds[itemIndex], 4), 0, 125, 165, false, 0);
                    drawValue(g, 2, Army.calcStat(0, Army.squadIds[itemIndex], 5), 0, 190, 140, false, 0);
                    drawValue(g, 2, Army.calcStat(0, Army.squadIds[itemIndex], 6), 0, 190, 165, false, 0);
                } else {
                    drawValue(g, 2, Army.calcBonus(Army.squadIds[itemIndex] - 1, 3), 0, 125, 140, false, 0);
                    drawValue(g, 2, Army.calcBonus(Army.squadIds[itemIndex] - 1, 4), 0, 125, 165, false, 0);
                    drawValue(g, 2, Army.calcBonus(Army.squadIds[itemIndex] - 1, 5), 0, 190, 140, false, 0);
                    drawValue(g, 2, Army.calcBonus(Army.squadIds[itemIndex] - 1, 6), 0, 190, 165, false, 0);
                }

                if (menuState > 0) {
                    Renderer.drawImageTransformed(g, cursorImage, 0, 85, 54, 0);
                }
                drawMoney(g, 110, 199);
                drawIron(g, 210, 199);
                break;

            case 12:
                drawFrame(g);
                Renderer.drawImageTransformed(g, slotBgImage, 0, 160, 50, Graphics.HCENTER | Graphics.TOP);

                if (menuState > 0) {
                    // While inside the tab, the selected node gets a highlighted box and the loop
                    // skips its normal box, so the highlight is not painted over.
                    drawBox(g, 2, slotPositions[slotIndex][0], slotPositions[slotIndex][1], 35, 32, 0, true);
                }

                for (int i = 0; i < recipeOrder.length; i++) {
                    if (menuState <= 0 || recipeOrder[i] != slotIndex) {
                        drawBox(g, 1, slotPositions[recipeOrder[i]][0], slotPositions[recipeOrder[i]][1], 35, 32, 60, true);
                    }

                    // Only nodes whose equipment column 1 is non-zero show their icon, which
                    // matches the check for opening a node.
                    if (Army.equipment[0][recipeOrder[i]][1] != 0) {
                        Renderer.drawImageRegion(g, iconSheet, i * 35, 0, 35, 32, 0, slotPositions[recipeOrder[i]][0], slotPositions[recipeOrder[i]][1]);
                    }
                }

                if (menuState > 0) {
                    Renderer.drawImageTransformed(g, cursorImage, 0, slotPositions[slotIndex][0] - 20, slotPositions[slotIndex][1] + 16, 0);
                }
                drawMoney(g, 110, 199);
                drawIron(g, 210, 199);
                break;

            case 13:
                drawFrame(g);
                // With one panel it is drawn 50 pixels lower, in the middle of the frame. With
                // two, the second sits at the bottom and the first moves to the top.
                switch (squadKind()) {
                    case 1:
                        drawFirstCompanion(g, 50);
                        break;

                    case 2:
                        if (Army.hasFreeSlot()) {
                            drawFirstCompanion(g, 50);
                        } else {
                            drawSecondCompanion(g);
                            drawFirstCompanion(g, 0);
                        }
                        break;

                    case 3:
                        drawSecondCompanion(g);
                        drawFirstCompanion(g, 0);
                        break;
                }

                drawMoney(g, 110, 199);

                // The upgrade screen shows grain, with icon cell 0, where other screens show iron.
                Renderer.drawImageRegion(g, iconImage, 0, 0, 20, 20, 0, 188, 189);
                drawValue(g, 2, Army.grain, 0, 210, 199, false, 0);
                break;

            case 14:
                // The grid and task screens draw their own soft keys, so they return before the
                // shared call at the end.
                drawSlotGrid(g, 0);
                return;

            case 15:
                drawTaskScreen(g);
                return;

            case 16:
                drawFrame(g);

                if (menuState > 0) {
                    // The highlight box for the chosen option row moves 40 pixels per row,
                    // matching the label spacing.
                    drawBox(g, 0, 90, 55 + (itemIndex * 40), 140, 30, 100, true);
                }

                for (int i = 0; i < menuItems[3].length; i++) {
                    Renderer.drawIconRow(g, Assets.iconFrames[menuItems[3][i]], 11458768, 160, 75 + (i * 40), 33, 0, 0, 0, 0, false);
                }

                if (menuState == 1) {
                    Renderer.drawImageTransformed(g, cursorImage, 0, 125, 68 + (itemIndex * 40), 0);
                }


                break;

            default:
                return;
        }


        HudPanel.drawSoftKeys(g, true, true);
    }

    /**
     * Three slots 53 pixels apart. An empty slot (column 2 zero) shows a placeholder; a filled one
     * shows the name string from column 0 and, under it, columns 2 to 5 as month, day, hour and
     * minute.
     */
    public final void drawSaveSlots(Graphics graphics, int selected) {
        drawBox(graphics, 0, 85, 40, 150, 160, 240, true);
        drawBox(graphics, 4, 87, 40 + selected * 53, 146, 52, 180, false);
        drawBox(graphics, 3, 90, 93, 140, 53, 2, false);
        Renderer.drawImageTransformed(graphics, cursorImage, 0, 80, 67 + selected * 53, 0);

        for (byte slot = 0; slot < 3; slot++) {
            int color;
            // Highlighting is only used once the save page itself has the input (menuState above
            // 1).
            if (menuState > 1) {
                if (selected == slot) {
                    color = 11458768;
                } else {
                    color = 9802889;
                }
            } else {
                color = 9802889;
            }

            if (Assets.saveSlots[slot][2] == 0) {
                Renderer.drawText(graphics, "未存档", 160, 67 + FontSize.lineHeight / 2 + slot * 53, Graphics.HCENTER | Graphics.BOTTOM, color);
            } else {
                Renderer.drawText(graphics, ScriptRunner.strings[Assets.saveSlots[slot][0]], 160, 67 + slot * 53, Graphics.HCENTER | Graphics.BOTTOM, color);
                Renderer.drawText(graphics, (new StringBuffer()).append(Assets.saveSlots[slot][2])
                        .append("月")
                        .append(Assets.saveSlots[slot][3])
                        .append("日").append(Assets.saveSlots[slot][4]).append("时").append(
                                Assets.saveSlots[slot][5])
                        .append("分").toString(), 160, 67 + slot * 53, Graphics.HCENTER | Graphics.TOP, color);
            }
        }
    }

    public final void drawMusicPanel(Graphics graphics) {
        drawBox(graphics, 0, 85, 40, 150, 160, 240, true);
        Renderer.drawText(graphics, "音乐", 160, 50, Graphics.HCENTER | Graphics.TOP, 16181768);
        // Six bars that share a bottom edge at y 150 and grow by 12 pixels: bar i starts at x 112
        // + 16i with height 20 + 12i, so bar 5 is at x 192 and 80 pixels tall. Outlines are drawn
        // last so they sit over both fills.
        for (int i = 0; i < 6; i++) {
            Renderer.fillColorRect(graphics, 16777215, 112 + (i << 4), 130 - i * 12, 12, 20 + i * 12);
        }
        // Filled bars match ComboMeter.volume, from 0 to 6.
        for (int i = 0; i < ComboMeter.volume; i++) {
            Renderer.fillColorRect(graphics, 65280, 112 + (i << 4), 130 - i * 12, 12, 20 + i * 12);
        }
        for (int i = 0; i < 6; i++) {
            Renderer.drawFrame(graphics, 0, 112 + (i << 4), 130 - i * 12, 12, 20 + i * 12);
        }
        Renderer.drawText(graphics, "小", 112, 172, Graphics.HCENTER | Graphics.BOTTOM, 7075459);
        Renderer.drawText(graphics, "大", 208, 172, Graphics.HCENTER | Graphics.BOTTOM, 7075459);
    }

    /**
     * Drawn each frame in state 5, so the use or sell panel shows hp and mp while they are being
     * restored.
     */
    private void drawFrameExtra(Graphics graphics) {
        switch (screenId) {
            case 14:
                drawScreenBase(graphics);
                drawMenuBar(graphics);
                drawUseSellPanel(graphics);
                break;
        }
    }

    public final void setPendingAction(int action) {
        pendingAction = (byte) action;
    }

    public final void setSlotChoice(int choice) {
        // Choosing an entry returns the buy flow to browsing and clears the cursors.
        slotChoice = (byte) choice;
        pendingAction = 0;
        resetState();
    }

    public final void loadSlots() {
        // Fills the grid from Assets.itemTypes, giving each type a count of 1 so every cell can be
        // picked. It needs at most 35 types, the size initGrid gives the arrays.
        initGrid();
        for (int i = 0; i < Assets.itemTypes.length; i++) {
            slotIds[i] = Assets.itemTypes[i][0];
            slotCounts[i] = 1;
        }
        currentId = slotIds[0];
    }

    public final void updatePending() {
        // With option 0 the buy flow keeps its step in pendingAction; the same handlers called
        // with option 1 keep it in FlowController.battlePhase instead.
        switch (pendingAction) {
            case 0:
                handleSlotSelect(0);
                return;
            case 1:
                handleBuy(0);
                return;
            case 2:
                handleResult(0);
                break;
        }
    }

    /**
     * 更新槽
     */
    public final void handleSlotSelect(int option) {
        // Browse step of the buy flow: key code 768 leaves (scene state 1 or FlowController sub
        // state 1, depending on option), key code 144 starts a purchase of a non-empty cell at
        // quantity 1, and the direction keys move as in handleGrid.
        if (MainCanvas.consumeKey(768)) {
            switch (option) {
                case 0:
                    GameScene.getInstance().setSceneState(1);
                    return;
                case 1:
                    FlowController.getInstance().changeSubState(1);
                    return;
            }
            return;
        }

        if (MainCanvas.consumeKey(144)) {
            if (slotCounts[slotIndex] != 0) {
                subMode = 1;
                switch (option) {
                    case 0:
                        pendingAction = 1;
                        return;
                    case 1:
                        FlowController.getInstance().battlePhase = 1;
                        return;
                }
            }
            return;
        }

        if (MainCanvas.consumeKey(2)) {
            // Steps by one cell and clamps at both ends. updateScrollForIndex then moves the view
            // to the cursor's row.
            slotIndex = --slotIndex < 0 ? 0 : slotIndex;
            updateScrollForIndex();
            currentId = slotIds[slotIndex];
            return;
        }

        if (MainCanvas.consumeKey(1)) {
            slotIndex = (short) (++slotIndex > slotIds.length - 1 ? slotIds.length - 1 : slotIndex);
            updateScrollForIndex();
            currentId = slotIds[slotIndex];
            return;
        }

        if (MainCanvas.consumeKey(4)) {
            // Moves one row of pageSize cells down, only if the whole row fits. For example, with
            // 35 cells and rows of 5, the cursor moves from cell 29 to 34 but stays on 30.
            if (slotIndex < slotIds.length - pageSize) {
                slotIndex += pageSize;
                updateScrollForIndex();
                currentId = slotIds[slotIndex];
            }
            return;
        }

        if (MainCanvas.consumeKey(8)) {
            if (slotIndex >= pageSize) {
                slotIndex -= pageSize;
                updateScrollForIndex();
                currentId = slotIds[slotIndex];
            }
            return;
        }
    }

    /**
     * Quantity step: key codes 2 and 1 keep the quantity between 1 and 100. key code 144 pays the
     * price worked out by paintBuyPanel for the last frame, then moves on to the result step
     * whether or not it was bought.
     */
    public final void handleBuy(int option) {
        if (MainCanvas.consumeKey(768)) {
            switch (option) {
                case 0:
                    pendingAction = 0;
                    return;
                case 1:
                    FlowController.getInstance().battlePhase = 0;
                    return;
            }
            return;
        }

        if (MainCanvas.consumeKey(2)) {
            subMode = --subMode < 1 ? 1 : subMode;
            return;
        }

        if (MainCanvas.consumeKey(1)) {
            subMode = ++subMode > 100 ? 100 : subMode;
            return;
        }

        if (MainCanvas.consumeKey(144)) {
            // price is the unit price in item stat column 6 times the quantity. For example, 30
            // times 4 costs 120.
            if (Army.money >= price) {
                resultCode = 1;
                Hud.getInstance().showMessage(-7, "购买成功！".toCharArray());
                Army.getInstance().addMoney(-price);
            } else {
                resultCode = 2;
                Hud.getInstance().showMessage(-7, "金钱不够！".toCharArray());
            }

            switch (option) {
                case 0:
                    pendingAction = 2;
                    return;
                case 1:
                    FlowController.getInstance().battlePhase = 2;
                    return;
            }
        }
    }

    public final void handleResult(int option) {
        // After 26 frames a purchase adds subMode items of the chosen type to the bag. A failed
        // one opens the ShopCanvas session and puts the scene in state 7. In both cases the flow
        // goes back to browsing.
        if (++frameTimer > 25) {
            switch (resultCode) {
                case 1:
                    Army.getInstance().addEntry(Army.bagItems, currentId, subMode, 0);
                    break;

                case 2:
                    ShopCanvas.getInstance().setPendingOption(option + 1);
                    ShopCanvas.getInstance().startSession(ShopCanvas.getInstance().startItem, 2);
                    GameScene.getInstance().setSceneState(7);
                    break;
            }

            frameTimer = 0;
            GameScene.messageVisible = false;

            switch (option) {
                case 0:
                    pendingAction = 0;
                    break;
                case 1:
                    FlowController.getInstance().battlePhase = 0;
                    break;
            }
        }
    }

    /**
     * The quantity panel is drawn over the list; the browse and result steps show only the list.
     */
    public final void paintPending(Graphics graphics) {
        switch (pendingAction) {
            case 0:
            case 2:
                paintSlotList(graphics);
                break;

            case 1:
                paintSlotList(graphics);
                paintBuyPanel(graphics);
                break;
        }
    }

    /**
     * Same cell layout as drawSlotGrid but 18 pixels higher, with a single header tab and a
     * details panel showing the name, unit price and description of a non-empty cell.
     */
    public final void paintSlotList(Graphics g) {
        drawShopFrame(g);
        drawBox(g, 2, 130, 20, 60, 20, 40, true);
        drawBox(g, 0, 85, 45, 150, 60, 60, true);
        drawBox(g, 0, 85, 110, 150, 78, 80, true);
        Renderer.drawIconRow(g, Assets.iconFrames[44], 11458768, 160, 30, 3, 0, 0, 0, 0, false);
        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            drawBox(g, 1, slotPositions[i][0], slotPositions[i][1] - scrollRow * 27 - 18, 20, 20, 0, false);
        }
        drawBox(g, 2, slotPositions[slotIndex][0], slotPositions[slotIndex][1] - scrollRow * 27 - 18, 20, 20, 0, false);
        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            if (slotCounts[i] != 0) {
                Renderer.drawImageRegion(g, goodsImage, 0, Assets.itemTypes[i][1] * 22, 22, 22, 0, slotPositions[i][0], slotPositions[i][1] - scrollRow * 27 - 18);
            }
        }
        // The 7 is the number of rows in the 35-cell grid at five per row; the cursor's row is
        // slotIndex / pageSize, so cell 12 is in row 2.
        Renderer.drawProgressBar(g, 227, 52, 46, 7, slotIndex / pageSize, 0);
        if (slotCounts[slotIndex] != 0) {
            Renderer.drawIconRow(g, Assets.titleIds[currentId][0], 11458768, 160, 130, 33, 0, 0, 0, 0, false);
            Renderer.drawIconRow(g, Assets.iconFrames[25], 11458768, 145, 150, 33, 0, 0, 0, 0, false);
            Renderer.drawNumber(g, Assets.itemStats[currentId][6], 11458768, 170, 138, 0, false);
            Renderer.drawIconRow(g, Assets.titleIds[currentId][1], 11458768, 160, 170, 33, 140, 15, 0, 0, true);
        }
        Renderer.drawImageTransformed(g, cursorImage, 0, slotPositions[slotIndex][0] - 15, slotPositions[slotIndex][1] - scrollRow * 27 - 10, 0);
        drawMoney(g, 110, 199);
        drawIron(g, 210, 199);
        HudPanel.drawSoftKeys(g, true, true);
    }

    /**
     * Recomputes price on every paint from the current quantity; handleBuy charges this value.
     */
    public final void paintBuyPanel(Graphics g) {
        drawBox(g, 0, 105, 90, 110, 80, 180, true);
        Renderer.fillColorRect(g, 0, 135, 112, 50, 14);
        g.setColor(11458768);
        g.fillTriangle(128, 119, 134, 112, 134, 126);
        g.fillTriangle(192, 119, 186, 112, 186, 126);
        Renderer.drawIconRow(g, Assets.iconFrames[25], 11458768, 145, 135, 17, 0, 0, 0, 0, false);
        Renderer.drawNumber(g, subMode, 11458768, 160, 122, 33, false);
        // The price is only brought up to date when the panel is painted.
        price = Assets.itemStats[currentId][6] * subMode;
        Renderer.drawNumber(g, price, 11458768, 175, 135, 17, false);
    }

    /**
     * Same stripes as drawFrame but running the full height from y 17; drawFrame leaves the top 36
     * pixels clear for the tab bar.
     */
    public static void drawShopFrame(Graphics g) {
        Renderer.fillColorRect(g, 1447446, 72, 16, 176, 208);

        for (int i = 0; i < 2; i++) {
            Renderer.fillColorRect(g, 12896954, 74 + (i * 167), 17, 1, 188);
            Renderer.fillColorRect(g, 8754264, 76 + (i * 167), 17, 1, 188);
            Renderer.fillColorRect(g, 9674889, 78 + (i * 167), 17, 1, 188);
        }
    }

    /**
     * 绘制复杂的框
     */
    public final void drawBox(Graphics g, int type, int x, int y, int width, int height, int alpha, boolean filled) {
        // type 0 is a large panel with a tinted fill, a double outline and corner pieces. Types 1
        // and 2 are small cells, plain and highlighted. Type 3 draws separator lines and type 4 a
        // tinted band. alpha is the tint strength; the lighter edge strips use alpha - 20.
        switch (type) {
            case 0:
                if (filled) {
                    GameScene.drawTinted(g, 2111039, alpha, x, y, width, height);
                    GameScene.drawTinted(g, 6780540, alpha - 20, x + 1, y + 2, width - 2, 3);
                    GameScene.drawTinted(g, 0, alpha, x + 1, y + height - 5, width - 3, 3);
                    GameScene.drawTinted(g, 6780540, alpha - 20, x + 1, y + 5, 3, height - 7);
                    GameScene.drawTinted(g, 0, alpha, x + width - 4, y + 2, 3, height - 4);
                }

                g.setColor(12698573);
                g.drawRect(x + 3, y - 1, width - 8, 1);
                g.drawRect(x + 3, y + height - 1, width - 8, 1);
                g.drawRect(x - 2, y + 1, 1, height - 4);
                g.drawRect(x + width, y + 1, 1, height - 4);

                g.setColor(5726022);
                g.drawRect(x + 1, y, width - 3, 1);
                g.drawRect(x + 1, y + height - 2, width - 3, 1);
                g.drawRect(x - 1, y + 1, 1, height - 4);
                g.drawRect(x + width - 1, y + 1, 1, height - 4);

                Renderer.drawImageRegion(g, cornerImage, 12, 0, 6, 8, 0, x - 2, y - 2);
                Renderer.drawImageRegion(g, cornerImage, 12, 0, 6, 8, 2, x - 2, y + height - 6);
                Renderer.drawImageRegion(g, cornerImage, 12, 0, 6, 8, 1, x + width - 4, y - 2);
                Renderer.drawImageRegion(g, cornerImage, 12, 0, 6, 8, 3, x + width - 4, y + height - 6);
                return;

            case 1:
                if (filled) {
                    GameScene.drawTinted(g, 2111039, alpha, x, y, width, height);
                    GameScene.drawTinted(g, 6780540, alpha - 20, x, y, width, 3);
                    GameScene.drawTinted(g, 0, alpha, x, y + height - 3, width, 3);
                    GameScene.drawTinted(g, 6780540, alpha - 20, x - 1, y + 1, 3, height - 1);
                    GameScene.drawTinted(g, 0, alpha, x + width - 2, y, 3, height - 1);
                } else {
                    // An unfilled type 1 cell is cleared to solid colour 0 instead of tinted.
                    Renderer.fillColorRect(g, 0, x, y, width, height);
                }

                g.setColor(5726022);
                g.drawLine(x + 3, y - 1, x + width - 5, y - 1);
                g.drawLine(x + 3, y + height, x + width - 5, y + height);
                g.drawLine(x - 2, y + 3, x - 2, y + height - 5);
                g.drawLine(x + width + 1, y + 3, x + width + 1, y + height - 5);

                Renderer.drawImageRegion(g, cornerImage, 6, 0, 6, 8, 0, x - 2, y - 2);
                Renderer.drawImageRegion(g, cornerImage, 6, 0, 6, 8, 2, x - 2, y + height - 6);
                Renderer.drawImageRegion(g, cornerImage, 6, 0, 6, 8, 1, x + width - 4, y - 2);
                Renderer.drawImageRegion(g, cornerImage, 6, 0, 6, 8, 3, x + width - 4, y + height - 6);
                return;

            case 2:
                if (filled) {
                    Renderer.fillColorRect(g, 2111039, x, y, width, height);
                } else {
                    Renderer.fillColorRect(g, 0, x, y, width, height);
                }

                g.setColor(12831674);
                g.drawLine(x + 3, y - 1, x + width - 5, y - 1);
                g.drawLine(x + 3, y + height, x + width - 5, y + height);
                g.drawLine(x - 2, y + 3, x - 2, y + height - 5);
                g.drawLine(x + width + 1, y + 3, x + width + 1, y + height - 5);

                Renderer.drawImageRegion(g, cornerImage, 0, 0, 6, 8, 0, x - 2, y - 2);
                Renderer.drawImageRegion(g, cornerImage, 0, 0, 6, 8, 2, x - 2, y + height - 6);
                Renderer.drawImageRegion(g, cornerImage, 0, 0, 6, 8, 1, x + width - 4, y - 2);
                Renderer.drawImageRegion(g, cornerImage, 0, 0, 6, 8, 3, x + width - 4, y + height - 6);
                return;

            case 3:
                // horizontal separator lines; alpha is the line count, height the spacing
                g.setColor(12698573);
                for (int line = 0; line < alpha; ++line) {
                    g.drawLine(x, y + line * height, x + width, y + line * height);
                }
                return;

            case 4:
                GameScene.drawTinted(g, 0, alpha, x, y, width, height);
                GameScene.drawTinted(g, 6780540, alpha - 20, x, y, width, 3);
                GameScene.drawTinted(g, 0, alpha, x, y + height - 3, width, 3);
                GameScene.drawTinted(g, 6780540, alpha - 20, x - 1, y + 1, 3, height - 1);
                GameScene.drawTinted(g, 0, alpha, x + width - 2, y, 3, height - 1);
                break;
        }
    }

    /**
     * Lists a squad member's effects when its first effect entry has column 1 set, pageSize rows
     * at a time, 17 pixels apart. The text for currentId and a scroll bar are drawn below.
     * Otherwise a single notice label is shown.
     */
    public final void drawSlotInfo(Graphics g, int squadSlot) {
        drawBox(g, 0, 85, 40, 150, 160, 200, true);
        drawBox(g, 3, 85, 120, 140, 0, 1, false);
        byte unitId = Army.squadIds[squadSlot];

        if (Army.effects[unitId][0][1] != 0) {
            for (int i = scrollOffset; i < scrollOffset + pageSize && i <= pageCount - 1; i++) {
                byte skillId = slotIds[i];
                int color;
                if (menuState > 0) {
                    if (i == slotIndex) {
                        color = 11458768;
                    } else {
                        color = 9802889;
                    }
                } else {
                    color = 9802889;
                }

                if (Army.effects[unitId][i][1] != 0) {
                    Renderer.drawIconRow(g, Assets.skillIcons[skillId], color, 90, 60 + (i - scrollOffset) * 17, 0, 0, 0, 0, 0, false);
                    Renderer.drawIconRow(g, Assets.skillText[skillId][0], color, 170, 60 + (i - scrollOffset) * 17, 0, 0, 0, 0, 0, false);
                }

            }
            Renderer.drawImageTransformed(g, cursorImage, 0, 75, 66 + rowIndex * 17, 0);

            int color;
            if (menuState > 0) {
                color = 11458768;
            } else {
                color = 9802889;
            }

            Renderer.drawIconRow(g, Assets.skillText[currentId][1], color, 160, 154, 33, 140, 15, 0, 0, true);
            Renderer.drawProgressBar(g, 225, 63, 42, pageCount, slotIndex, 0);
            return;
        }
        Renderer.drawIconRow(g, Assets.iconFrames[65], 11458768, 160, 86, 33, 0, 0, 0, 0, false);
    }

    public static void resetEquipment(int first, int second, int third) {
        // move every equipped type-4 piece back into storage
        for (int i = 0; i < Army.equipment[0].length; i++) {
            if (Army.equipment[0][i][1] == 4) {
                Army.getInstance().addEntry(Army.rareItems, Army.equipment[0][i][0], 1, 2);
                Army.equipment[0][i] = new byte[]{0, 0, 0};
            }
        }
        // After the loop, node 3 is set to id 3 with column 1 set to 4 and no levels built.
        Army.equipment[0][3] = new byte[]{3, 4, 0};
    }

    /**
     * Loads one unit's effect ids into slotIds and sets up list paging. Mode 0 shows one per page,
     * and mode 1 up to 3. Any other mode keeps the previous pageSize. The unit needs at least one
     * effect, because slotIds[0] is read at the end.
     */
    public static void initSlots(int unitId, int mode) {
        scrollRow = 0;
        scrollOffset = 0;
        slotIndex = 0;
        rowIndex = 0;
        slotIds = new byte[Army.effects[unitId].length];

        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = Army.effects[unitId][i][0];
        }

        switch (mode) {
            case 0:
                pageSize = 1;
                break;
            case 1:
                if (slotIds.length < 3) {
                    pageSize = (byte) slotIds.length;
                } else pageSize = 3;
                break;
        }

        currentId = slotIds[0];
        pageCount = (byte) slotIds.length;
    }

    /**
     * Copies bag entries (id, count) into a fresh 35-cell grid; cells past the bag's length keep
     * count 0 and show empty. rowIndex 0 marks the bag tab.
     */
    public final void loadBagItems() {
        initGrid();

        rowIndex = 0;

        for (int i = 0; i < Army.bagItems.length; i++) {
            slotIds[i] = (byte) Army.bagItems[i][0];
            slotCounts[i] = Army.bagItems[i][1];
        }
        currentId = slotIds[0];
    }

    private void loadTreasures() {
        initGrid();

        // rowIndex 1 marks the treasure tab, and handleGrid refuses use and sell there.
        rowIndex = 1;

        for (int i = 0; i < Army.treasures.length; i++) {
            slotIds[i] = (byte) Army.treasures[i][0];
            slotCounts[i] = Army.treasures[i][1];
        }

        currentId = slotIds[0];
    }

    /**
     * Makes new 35-cell arrays and lays the cells out five per row, 27 pixels apart, starting at
     * 90,68. Cell i goes to x 90 + (i % 5) * 27 and y 68 + (i / 5) * 27, so cell 7 is at 144,95.
     * Ten cells, two rows, are visible at a time.
     */
    private void initGrid() {
        slotIndex = 0;
        visibleCount = 10;
        pageSize = 5;
        scrollOffset = 0;
        scrollRow = 0;
        slotIds = new byte[35];
        slotCounts = new short[35];
        slotPositions = new short[slotIds.length][2];

        int row = 0;
        int col = 0;
        for (int i = 0; i < slotIds.length; ++i) {
            slotPositions[i][0] = (short) (90 + row * 27);
            slotPositions[i][1] = (short) (68 + col * 27);

            ++row;

            if (row % pageSize == 0) {
                ++col;
                row = 0;
            }
        }
    }

    /**
     * The task list pages four rows at a time over every row of Assets.taskTable, starting on the
     * first task.
     */
    private static void loadTaskList() {
        scrollRow = 0;
        scrollOffset = 0;
        slotIndex = 0;
        rowIndex = 0;
        pageSize = 4;
        currentId = Assets.taskTable[0][0];
        pageCount = (byte) Assets.taskTable.length;
    }

    /**
     * The recent-entries list pages the same way over Army.recentIds.
     */
    private static void loadRankList() {
        scrollRow = 0;
        scrollOffset = 0;
        slotIndex = 0;
        rowIndex = 0;
        pageSize = 4;
        currentId = Army.recentIds[0][0];
        pageCount = (byte) Army.recentIds.length;
    }

    /**
     * Moves through slotIds with wrapping in both directions, keeping currentId in step. rowIndex
     * stays inside the page and the list scrolls. A pageSize of 0 stops the down move from
     * scrolling.
     */
    public final void moveCursor() {

        if (MainCanvas.consumeKey(8)) {
            slotIndex = (short) (--slotIndex < 0 ? slotIds.length - 1 : slotIndex);
            currentId = slotIds[slotIndex];
            rowIndex = --rowIndex < 0 ? 0 : rowIndex;
            scrollPrev();
            return;
        }

        if (MainCanvas.consumeKey(4)) {
            slotIndex = ++slotIndex > slotIds.length - 1 ? 0 : slotIndex;
            currentId = slotIds[slotIndex];

            if (pageSize > 0) {
                rowIndex = ++rowIndex > pageSize - 1 ? (short) (pageSize - 1) : rowIndex;
                scrollNext();
            }

        }

    }

    /**
     * Picks the visible pair of rows for the cursor in the 35-cell grid. With visibleCount 10 and
     * pageSize 5, cells 0 to 9 show from offset 0, cells 10 to 14 from offset 5 shifted one row
     * up, and so on to cells 30 to 34 from offset 25 shifted five rows. For example, cell 12 draws
     * cells 5 to 14.
     */
    private static void updateScrollForIndex() {
        if (slotIndex >= visibleCount && slotIndex < visibleCount + pageSize) {
            scrollOffset = pageSize;
            scrollRow = 1;
            return;
        }

        if (slotIndex >= visibleCount + pageSize && slotIndex < visibleCount + 2 * pageSize) {
            scrollOffset = (byte) (2 * pageSize);
            scrollRow = 2;
            return;
        }

        if (slotIndex >= visibleCount + 2 * pageSize && slotIndex < visibleCount + 3 * pageSize) {
            scrollOffset = (byte) (3 * pageSize);
            scrollRow = 3;
            return;
        }

        if (slotIndex >= visibleCount + 3 * pageSize && slotIndex < visibleCount + 4 * pageSize) {
            scrollOffset = (byte) (4 * pageSize);
            scrollRow = 4;
            return;
        }

        if (slotIndex >= visibleCount + 4 * pageSize && slotIndex < visibleCount + 5 * pageSize) {
            scrollOffset = (byte) (5 * pageSize);
            scrollRow = 5;
            return;
        }

        if (slotIndex < visibleCount) {
            scrollOffset = 0;
            scrollRow = 0;
        }
    }

    /**
     * Cursor and selection in the bag grid. key code 8 in the top row leaves to the tabs. key code
     * 144 on a non-empty cell opens the use or sell dialog (option 0) or hands the item to battle
     * (option 1).
     */
    public final void handleGrid(int option) {
        if (MainCanvas.consumeKey(2)) {
            slotIndex = --slotIndex < 0 ? 0 : slotIndex;
            updateScrollForIndex();
            currentId = slotIds[slotIndex];
        }
        if (MainCanvas.consumeKey(1)) {
            slotIndex = (short) (++slotIndex > slotIds.length - 1 ? slotIds.length - 1 : slotIndex);
            updateScrollForIndex();
            currentId = slotIds[slotIndex];
            return;
        }

        if (MainCanvas.consumeKey(4)) {
            if (slotIndex < slotIds.length - pageSize) {
                slotIndex += pageSize;
                updateScrollForIndex();
                currentId = slotIds[slotIndex];
            }
            return;
        }

        if (MainCanvas.consumeKey(8)) {
            if (slotIndex >= pageSize) {
                slotIndex -= pageSize;
                updateScrollForIndex();
                currentId = slotIds[slotIndex];
                return;

            } else {
                setMenuState(1);
            }
            return;
        }

        if (MainCanvas.consumeKey(144)) {
            switch (option) {
                case 0:
                    // Only the first tab (rowIndex 0) lets an item be used or sold from this
                    // screen; dialogKind is taken from the item's column 3 and picks the use or
                    // sell dialog.
                    if (rowIndex == 0 && slotCounts[slotIndex] != 0) {
                        switch (dialogKind = (byte) Assets.itemStats[currentId][3]) {
                            case 0:
                                subMode = 0;
                                break;
                            case 1:
                                subMode = 1;
                                break;
                        }
                        setMenuState(3);
                        return;
                    }
                    break;

                case 1:
                    if (slotCounts[slotIndex] > 0) {
                        // In battle the item targets the active hero, and the effect and scope are
                        // loaded just as in the menu dialog.
                        FlowController.getInstance().targetIndex = FlowController.getInstance().currentHero;
                        useEffect = (byte) Assets.itemStats[currentId][1];
                        useScope = (byte) Assets.itemStats[currentId][4];
                        FlowController.getInstance().battlePhase = 1;
                    }
                    break;
            }
            return;
        }

        if (MainCanvas.consumeKey(768)) {
            switch (option) {
                case 0:
                    setMenuState(1);
                    return;
                case 1:
                    // Leaving the battle grid puts FlowController back to its first menu mode and
                    // sub state before changing sub state to 1.
                    FlowController.getInstance().menuMode = 0;
                    FlowController.getInstance().subState = 0;
                    FlowController.getInstance().changeSubState(1);
                    setMenuState(0);
                    break;
            }
        }
    }

    /**
     * Screen 15 in state 2. key code 768 leaves and clears the text step. The list moves with key
     * codes 8 and 4 only while no message is open, and key code 8 on the first row leaves. Confirm
     * opens a task's text or a recent entry's reward panel.
     */
    public final void handleTask() {
        if (MainCanvas.consumeKey(768)) {
            setMenuState(1);
            GameScene.messageVisible = false;
            GameScene.subSceneActive = false;
            taskStep = 0;
        } else if (MainCanvas.consumeKey(8)) {
            if (!GameScene.messageVisible) {
                if (slotIndex == 0) {
                    setMenuState(1);
                    return;
                }

                // slotIndex is not 0 here, so this only steps back by one; the wrap is never
                // reached.
                slotIndex = --slotIndex < 0 ? (short) (pageCount - 1) : slotIndex;
                switch (itemIndex) {
                    case 0:
                        currentId = Assets.taskTable[slotIndex][0];
                        break;

                    case 1:
                        currentId = Army.recentIds[slotIndex][0];
                        break;
                }

                rowIndex = --rowIndex < 0 ? 0 : rowIndex;
                scrollPrev();
            }

        } else if (MainCanvas.consumeKey(4) && !GameScene.messageVisible) {
            slotIndex = ++slotIndex > pageCount - 1 ? 0 : slotIndex;
            switch (itemIndex) {
                case 0:
                    currentId = Assets.taskTable[slotIndex][0];
                    break;

                case 1:
                    currentId = Army.recentIds[slotIndex][0];
                    break;
            }

            rowIndex = ++rowIndex > pageSize - 1 ? (short) (pageSize - 1) : rowIndex;
            scrollNext();
        }

        switch (itemIndex) {
            case 0:
                switch (taskStep) {
                    case 0:
                        // Rows with column 1 set to 0 are empty slots and cannot be opened. A task
                        // whose taskDone entry is -1 shows the completed notice instead of its
                        // description.
                        if (MainCanvas.consumeKey(144) && Assets.taskTable[slotIndex][1] != 0) {
                            if (Assets.taskDone[Assets.taskTable[slotIndex][0]] == -1) {
                                Hud.getInstance().showMessage(-5, "该任务已经完成！".toCharArray());
                            } else {
                                Hud.getInstance().showMessage(-5, ScriptRunner.stringGroups[Assets.taskTable[slotIndex][0]][1].toCharArray());
                            }
                            taskStep = 1;
                            return;
                        }
                        break;
                    case 1:
                        // While the text is open, Hud gets this frame's input; taskStep only
                        // returns to 0 through key code 768.
                        Hud.getInstance().handleInput();
                        break;
                }
                return;

            case 1:
                // Only entries whose status column is 0 or more open the reward panel; negative
                // ones are drawn as empty.
                if (Army.recentIds[slotIndex][1] >= 0 && MainCanvas.consumeKey(144)) {
                    setMenuState(3);
                }
                return;

            default:
                return;
        }
    }

    /**
     * Stat rows 0 to 3 and the confirm button at row 4; slotIndex picks the remove (0) or add (1)
     * column. Each point added costs one grain and adds growthTable[18][row] to that stat as an
     * extra; removing gives both back.
     */
    private void handleUpgrade() {
        if (MainCanvas.consumeKey(8)) {
            switch (rowIndex) {
                case 4:
                    // From the confirm button, key code 8 goes back to the last stat row.
                    rowIndex = 3;
                    return;

                default:
                    rowIndex = --rowIndex < 0 ? 0 : rowIndex;
                    return;
            }
        }

        if (MainCanvas.consumeKey(4)) {
            // Moving down from row 3 lands on the confirm button, and further presses stay on it.
            if (++rowIndex > 3) {
                rowIndex = 4;
            }
            return;
        }

        if (MainCanvas.consumeKey(2)) {
            slotIndex = --slotIndex < 0 ? 1 : slotIndex;
            return;
        }

        if (MainCanvas.consumeKey(1)) {
            slotIndex = ++slotIndex > 1 ? 0 : slotIndex;
            return;
        }

        if (MainCanvas.consumeKey(144)) {
            switch (rowIndex) {
                case 4:
                    resultCode = 0;
                    Hud.getInstance().showMessage(-7, "确定强化？".toCharArray());
                    setMenuState(3);
                    return;

                default:
                    resultCode = 1;

                    switch (slotIndex) {
                        case 0:
                            // Only points added in this session can be removed, so the stat cannot
                            // drop below its snapshot.
                            if (enhanceLevels[rowIndex] > 0) {
                                Army.addExtra(itemIndex, rowIndex, -Army.growthTable[18][rowIndex]);
                                Army.getInstance().addGrain(1);
                                --enhanceLevels[rowIndex];
                            }
                            return;


                        case 1:
                            if (Army.grain > 0) {
                                Army.addExtra(itemIndex, rowIndex, Army.growthTable[18][rowIndex]);
                                Army.getInstance().addGrain(-1);
                                ++enhanceLevels[rowIndex];
                            } else {
                                Hud.getInstance().showMessage(-7, "阴魂不足".toCharArray());
                                System.out.println("没有阴魂，是否弹出阴魂购买菜单");
                                setMenuState(3);
                            }
                            return;
                    }
                    return;
            }
        }

        // Backing out refunds every point spent this session and throws the extras away; they are
        // only kept by Army.commitBonus after a confirmed upgrade.
        if (MainCanvas.consumeKey(768)) {
            setMenuState(1);

            // give back everything spent in this session
            for (int i = 0; i < enhanceLevels.length; i++) {
                Army.getInstance().addGrain(enhanceLevels[i]);
            }

            Army.resetExtra();
            return;
        }
    }

    /**
     * Only an entry with status 1 can be claimed; confirming it shows the message and state 4 pays
     * out.
     */
    public final void handleReward() {
        if (MainCanvas.consumeKey(144)) {
            if (Army.recentIds[slotIndex][1] == 1) {
                Hud.getInstance().showMessage(-7, "成功领取奖励！".toCharArray());
                setMenuState(4);
            }
        } else if (MainCanvas.consumeKey(768)) {
            setMenuState(2);
        }
    }

    public final void handleCollect() {
        // After 26 frames, pays every reward line of the entry: kind 0 adds money, and kinds 1 and
        // 2 add iron. Status 2 then marks it claimed, and the panel shows the claimed label.
        if (++frameTimer > 25) {
            short rewardId = Army.recentIds[slotIndex][0];
            for (int i = 0; i < Assets.rewardTable[rewardId].length; i++) {
                switch (Assets.rewardTable[rewardId][i][0]) {
                    case 0:
                        Army.getInstance().addMoney(Assets.rewardTable[rewardId][i][1]);
                        break;

                    case 1:
                        Army.getInstance().addIron(Assets.rewardTable[rewardId][i][1]);
                        break;

                    case 2:
                        Army.getInstance().addIron(Assets.rewardTable[rewardId][i][1]);
                        break;
                }
            }
            Army.recentIds[slotIndex][1] = 2;
            frameTimer = 0;
            menuState = 2;
            GameScene.messageVisible = false;
            needRedraw = true;
        }
    }

    public final void handleTaskTabs() {
        // Leaving reloads the task list, so the next visit opens on the task tab's data.
        if (!GameScene.subSceneActive && MainCanvas.consumeKey(776)) {
            setMenuState(0);
            loadTaskList();
        }

        if (MainCanvas.consumeKey(2)) {
            // Flips between the task tab (0) and the recent tab (1) from either value, as on
            // screen 14, and reloads that list.
            itemIndex = (short) (--itemIndex < 0 ? 1 : 0);

            switch (itemIndex) {
                case 0:
                    loadTaskList();
                    return;

                case 1:
                    loadRankList();
                    return;
            }

            return;

        }

        if (MainCanvas.consumeKey(1)) {
            itemIndex = (short) (++itemIndex > 1 ? 0 : 1);
            switch (itemIndex) {
                case 0:
                    loadTaskList();
                    return;
                case 1:
                    loadRankList();
                    return;
            }

            return;

        }

        // Enters the list of the current tab.
        if (MainCanvas.consumeKey(148)) {
            setMenuState(2);
        }
    }

    /* 绘图板块 */

    private static void drawFrame(Graphics g) {
        // Dark panel from x 72 with three light stripes down each side. The stripes start at y 36,
        // below the tab bar.
        Renderer.fillColorRect(g, 1447446, 72, 16, 176, 208);

        for (int i = 0; i < 2; i++) {
            Renderer.fillColorRect(g, 12896954, 74 + (i * 167), 36, 1, 168);
            Renderer.fillColorRect(g, 8754264, 76 + (i * 167), 36, 1, 168);
            Renderer.fillColorRect(g, 9674889, 78 + (i * 167), 36, 1, 168);
        }
    }

    /**
     * Mode 0 has bag and treasure tabs, with the highlight following rowIndex. Mode 1 has one
     * header tab. Then come the ten visible cells shifted up by scrollRow rows, icons with counts
     * for non-empty cells, a row indicator and, once the grid has the input, the name and text of
     * the selected item.
     */
    public final void drawSlotGrid(Graphics g, int mode) {
        drawFrame(g);
        drawBox(g, 0, 85, 62, 150, 60, 80, true);
        drawBox(g, 0, 85, 126, 150, 60, 80, true);
        switch (mode) {
            case 0:
                for (int i = 0; i < 2; i++) {
                    drawBox(g, 1, 95 + i * 70, 41, 50, 18, 40, true);
                }
                if (menuState > 0) {
                    drawBox(g, 2, 95 + rowIndex * 70, 41, 50, 18, 40, true);
                }
                for (int i = 0; i < 2; i++) {
                    Renderer.drawIconRow(g, Assets.iconFrames[i + 32], 11458768, 120 + i * 70, 51, 3, 0, 0, 0, 0, false);
                }
                break;

            case 1:
                drawBox(g, 2, 130, 41, 60, 18, 40, true);
                Renderer.drawIconRow(g, Assets.iconFrames[32], 11458768, 160, 51, 3, 0, 0, 0, 0, false);
                break;
        }
        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            drawBox(g, 1, slotPositions[i][0], slotPositions[i][1] - scrollRow * 27, 20, 20, 0, false);
        }
        if (menuState == 2) {
            drawBox(g, 2, slotPositions[slotIndex][0], slotPositions[slotIndex][1] - scrollRow * 27, 20, 20, 0, false);
        }
        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            if (slotCounts[i] != 0) {
                // The icon row is item stat column 8. The count is drawn over the lower right of
                // the cell.
                Renderer.drawImageRegion(g, goodsImage, 0, Assets.itemStats[slotIds[i]][8] * 22, 22, 22, 0, slotPositions[i][0], slotPositions[i][1] - scrollRow * 27);
                drawValue(g, 2, slotCounts[i], 0, slotPositions[i][0] + 20, slotPositions[i][1] + 12 - scrollRow * 27, false, 24);
            }
        }
        Renderer.drawProgressBar(g, 227, 70, 46, 7, slotIndex / pageSize, 0);
        if (menuState == 2) {
            Renderer.drawImageTransformed(g, cursorImage, 0, slotPositions[slotIndex][0] - 15, slotPositions[slotIndex][1] - scrollRow * 27 + 10, 0);
        }
        if (menuState > 1 && slotCounts[slotIndex] != 0) {
            Renderer.drawIconRow(g, Assets.titleIds[currentId][0], 11458768, 160, 154, 33, 0, 0, 0, 0, false);
            Renderer.drawIconRow(g, Assets.titleIds[currentId][1], 11458768, 160, 158, 17, 140, 15, 0, 0, true);
        }
        // While the tabs have the input, the cursor sits beside the bag or treasure tab.
        if (mode == 0 && menuState == 1) {
            Renderer.drawImageTransformed(g, cursorImage, 0, 85 + rowIndex * 70, 51, 0);
        }
        drawMoney(g, 110, 199);
        drawIron(g, 210, 199);
        HudPanel.drawSoftKeys(g, true, true);
    }

    /**
     * 0 or 1 for a single unit (by its id), otherwise the number of units
     */
    private static byte squadKind() {
        int kind = 0;
        // Squad sizes other than 1, 2 or 3 also give 0.
        switch (Army.squadIds.length) {
            case 1:
                for (int i = 0; i < Army.squadIds.length; i++) {
                    if (Army.squadIds[i] == 0) {
                        kind = 0;
                    } else {
                        kind = 1;
                    }
                }
                break;
            case 2:
                kind = 2;
                break;
            case 3:
                kind = 3;
                break;
        }
        return (byte) kind;
    }

    /**
     * Panel for the squad unit with id 1, whose stats come from calcBonus index 0; top moves it
     * down when it is shown alone. It shows hp and mp with bars, and a button that is highlighted
     * while itemIndex is 0 on state 1.
     */
    private void drawFirstCompanion(Graphics g, int top) {
        drawBox(g, 0, 85, top + 40, 150, 72, 0, false);
        Renderer.drawIconRow(g, Army.unitTable[1], 12698573, 160, top + 42, 17, 0, 0, 0, 0, false);
        for (int i = 0; i < menuItems[1].length - 1; i++) {
            Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][i]], 12698573, 90, 58 + (i << 4) + top, 20, 0, 0, 0, 0, false);
        }
        drawValue(g, 2, Army.hp[1], Army.calcBonus(0, 1), 170, top + 58, true, 24);
        drawProgressBar(g, 125, top + 67, 0, Army.hp[1] * 90 / Army.calcBonus(0, 1));
        drawValue(g, 2, Army.mp[1], Army.calcBonus(0, 2), 170, top + 74, true, 24);
        drawProgressBar(g, 125, top + 83, 1, Army.mp[1] * 90 / Army.calcBonus(0, 2));
        drawBox(g, 1, 132, top + 90, 56, 18, 80, true);
        if (menuState == 1 && itemIndex == 0) {
            drawBox(g, 2, 132, top + 90, 56, 18, 80, true);
            Renderer.drawImageTransformed(g, cursorImage, 0, 115, top + 90 + 9, 0);
        }
        Renderer.drawIconRow(g, Assets.iconFrames[28], 12698573, 160, top + 90 + 9, 3, 0, 0, 0, 0, false);
    }

    /**
     * Panel for the unit with id 2 (calcBonus index 1), always at the bottom; its button is
     * highlighted while itemIndex is 1.
     */
    private void drawSecondCompanion(Graphics g) {
        drawBox(g, 0, 85, 116, 150, 72, 0, false);
        Renderer.drawIconRow(g, Army.unitTable[2], 12698573, 160, 117, 17, 0, 0, 0, 0, false);
        for (int i = 0; i < menuItems[1].length - 1; i++) {
            Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][i]], 12698573, 90, 134 + i * 18, 20, 0, 0, 0, 0, false);
        }
        drawValue(g, 2, Army.hp[2], Army.calcBonus(1, 1), 170, 134, true, 24);
        drawProgressBar(g, 125, 143, 0, Army.hp[2] * 90 / Army.calcBonus(1, 1));
        drawValue(g, 2, Army.mp[2], Army.calcBonus(1, 2), 170, 150, true, 24);
        drawProgressBar(g, 125, 159, 1, Army.mp[2] * 90 / Army.calcBonus(1, 2));
        drawBox(g, 1, 132, 166, 56, 18, 80, true);
        if (menuState == 1 && itemIndex == 1) {
            drawBox(g, 2, 132, 165, 56, 18, 80, true);
            Renderer.drawImageTransformed(g, cursorImage, 0, 115, 175, 0);
        }
        Renderer.drawIconRow(g, Assets.iconFrames[28], 12698573, 160, 175, 3, 0, 0, 0, 0, false);
    }

    /**
     * Two tabs, four row boxes 30 pixels apart and the rows from scrollOffset, with a highlight on
     * rowIndex in state 2. The cursor is on the tabs in state 1 and on the rows in state 2.
     */
    public final void drawTaskScreen(Graphics g) {
        drawFrame(g);
        for (int i = 0; i < 2; i++) {
            drawBox(g, 1, 95 + i * 70, 41, 50, 18, 40, true);
        }
        if (menuState > 0) {
            drawBox(g, 2, 95 + itemIndex * 70, 41, 50, 18, 40, true);
        }
        for (int i = 0; i < 2; i++) {
            Renderer.drawIconRow(g, Assets.iconFrames[i + 45], 11458768, 120 + i * 70, 51, 3, 0, 0, 0, 0, false);
        }
        drawBox(g, 0, 85, 62, 150, 126, 80, true);
        for (int i = 0; i < pageSize; i++) {
            if (menuState == 2) {
                if (i == rowIndex) {
                    drawBox(g, 2, 90, 67 + rowIndex * 30, 132, 25, 0, false);
                } else {
                    drawBox(g, 1, 90, 67 + i * 30, 132, 25, 0, false);
                }
            } else {
                drawBox(g, 1, 90, 67 + i * 30, 132, 25, 0, false);
            }
        }
        switch (itemIndex) {
            case 0:
                for (int i = scrollOffset; i < scrollOffset + pageSize && i <= pageCount - 1; i++) {
                    byte taskId = Assets.taskTable[i][0];
                    int color;
                    // Finished tasks (taskDone -1) are always drawn in their own colour. Other
                    // tasks are bright only while the list has the input.
                    if (Assets.taskDone[taskId] == -1) {
                        color = 16711680;
                    } else if (menuState == 2) {
                        color = 11458768;
                    } else {
                        color = 9802889;
                    }
                    // Empty slots show a placeholder, bright only on the cursor's row.
                    if (Assets.taskTable[i][1] != 0) {
                        Renderer.drawText(g, ScriptRunner.stringGroups[taskId][0], 155, 90 + (i - scrollOffset) * 30, Graphics.HCENTER | Graphics.BOTTOM, color);
                    } else {
                        int emptyColor;
                        if (menuState == 2) {
                            if (i == slotIndex) {
                                emptyColor = 11458768;
                            } else {
                                emptyColor = 9802889;
                            }
                        } else {
                            emptyColor = 9802889;
                        }
                        Renderer.drawText(g, "空", 155, 90 + (i - scrollOffset) * 30, Graphics.HCENTER | Graphics.BOTTOM, emptyColor);
                    }
                }
                break;

            case 1:
                for (int i = scrollOffset; i < scrollOffset + pageSize && i <= pageCount - 1; i++) {
                    byte rewardId = Army.recentIds[i][0];
                    // Entries with a negative status are drawn as empty slots.
                    if (Army.recentIds[i][1] >= 0) {
                        Renderer.drawIconRow(g, Assets.rewardTexts[rewardId][0], 11458768, 155, 82 + (i - scrollOffset) * 30, 3, 0, 0, 0, 0, false);
                    } else {
                        int color;
                        if (menuState == 2) {
                            if (i == slotIndex) {
                                color = 11458768;
                            } else {
                                color = 9802889;
                            }
                        } else {
                            color = 9802889;
                        }
                        Renderer.drawText(g, "空", 155, 90 + (i - scrollOffset) * 30, Graphics.HCENTER | Graphics.BOTTOM, color);
                    }
                }
                break;
        }
        Renderer.drawProgressBar(g, 227, 70, 110, pageCount, slotIndex, 0);
        if (menuState == 1) {
            Renderer.drawImageTransformed(g, cursorImage, 0, 85 + itemIndex * 70, 51, 0);
        }
        if (menuState == 2) {
            Renderer.drawImageTransformed(g, cursorImage, 0, 72, 82 + rowIndex * 30, 0);
        }
        drawMoney(g, 110, 199);
        drawIron(g, 210, 199);
        HudPanel.drawSoftKeys(g, true, true);
    }

    /**
     * Levels of the node are drawn as 20-pixel cells, six per row, 26 pixels apart. Cells up to
     * visibleCount are filled from the 4-column, 20-pixel skillIconSheet, using the last number in
     * the level's levelIcons entry: number 6 is cut at 40,20. The text of the level under the
     * cursor and its iron cost are drawn below.
     */
    public final void drawSkillTree(Graphics g) {
        drawFrame(g);
        drawBox(g, 0, 85, 120, 150, 60, 80, true);
        Renderer.drawIconRow(g, Assets.equipNames[recipeTable[slotIndex][0]][0], 11458768, 160, 45, 17, 0, 0, 0, 0, false);

        // levels beyond six go to a centred second row
        int oddSecondRow = Assets.levelTable[currentId][8] > 6
                ? ((Assets.levelTable[currentId][8] - 6) % 2 == 0 ? 0 : 1)
                : (Assets.levelTable[currentId][8] % 2 == 0 ? 0 : 1);
        int secondRowX;
        switch (oddSecondRow) {
            case 1:
                secondRowX = 160 - ((Assets.levelTable[currentId][8] - 6) / 2 + 1) * 25 + 10;
                break;
            default:
                secondRowX = 160 - (Assets.levelTable[currentId][8] - 6) / 2 * 25;
                break;
        }

        for (int i = 0; i < Assets.levelTable[currentId][8]; i++) {
            if (i < 6) {
                drawBox(g, 1, 85 + i * 26, 66, 20, 20, 0, false);
            } else {
                drawBox(g, 1, secondRowX + i % 6 * 26, 91, 20, 20, 0, false);
            }
        }

        for (int i = 0; i < visibleCount; i++) {
            if (i < 6) {
                Renderer.drawImageRegion(g, skillIconSheet, Assets.levelIcons[currentId][i][Assets.levelIcons[currentId][i].length - 1] % 4 * 20,
                        Assets.levelIcons[currentId][i][Assets.levelIcons[currentId][i].length - 1] / 4 * 20, 20, 20, 0, 85 + i * 26, 66);
            } else {
                Renderer.drawImageRegion(g, skillIconSheet, Assets.levelIcons[currentId][i][Assets.levelIcons[currentId][i].length - 1] % 4 * 20,
                        Assets.levelIcons[currentId][i][Assets.levelIcons[currentId][i].length - 1] / 4 * 20, 20, 20, 0, secondRowX + i % 6 * 26, 91);
            }
        }

        if (Army.equipment[0][currentId][2] <= Assets.levelTable[currentId][8]) {
            if (rowIndex < 6) {
                Renderer.drawImageTransformed(g, cursorImage, 0, 85 + rowIndex * 26 - 15, 82, 0);
            } else {
                Renderer.drawImageTransformed(g, cursorImage, 0, secondRowX + rowIndex % 6 * 26 - 15, 107, 0);
            }
            Renderer.drawIconRow(g, Assets.levelTexts[currentId][rowIndex], 11458768, 160, 145, 33, 0, 0, 0, 0, false);
            Renderer.drawIconRow(g, Assets.iconFrames[43], 11458768, 120, 155, 0, 0, 0, 0, 0, false);
            // Same cost formula that is checked and charged in handleInput.
            Renderer.drawNumber(g, Assets.levelTable[currentId][10] + rowIndex * Assets.levelTable[currentId][11], 11458768, 180, 155, 0, false);
        }

        drawMoney(g, 110, 199);
        drawIron(g, 210, 199);
        HudPanel.drawSoftKeys(g, true, true);
    }

    /**
     * Shows the unit picked by itemIndex (id itemIndex + 1) with the four snapshot values, each
     * followed by the live value. A plus mark appears where a live value is higher than its
     * snapshot. Below are the remove and add columns and the confirm button.
     */
    private void drawUpgradePanel(Graphics g) {
        drawBox(g, 0, 85, 40, 150, 148, 220, true);
        Renderer.drawIconRow(g, Army.unitTable[itemIndex + 1], 11458768, 160, 60, 17, 0, 0, 0, 0, false);
        for (int i = 0; i < menuItems[1].length - 1; i++) {
            Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][i]], 11458768, 90, 80 + i * 20, 20, 0, 0, 0, 0, false);
            Renderer.drawIconRow(g, Assets.iconFrames[menuItems[2][i]], 11458768, 90, 120 + i * 20, 20, 0, 0, 0, 0, false);
        }
        for (int i = 0; i < statValues.length; i++) {
            drawValue(g, 2, statValues[i], 0, 120, 83 + i * 20, false, 0);
        }
        // The live value follows the snapshot at 8 pixels per digit plus 15. For example, a
        // snapshot of 120 puts the plus mark at x 144 and the live value at x 159.
        drawValue(g, 2, Army.calcBonus(itemIndex, 1), 0, 120 + (String.valueOf(statValues[0]).length() << 3) + 15, 83, false, 0);
        if (Army.calcBonus(itemIndex, 1) > statValues[0]) {
            Renderer.drawImageRegion(g, plusImage, 0, 0, 9, 8, 0, 120 + (String.valueOf(statValues[0]).length() << 3), 82);
        }
        drawValue(g, 2, Army.calcBonus(itemIndex, 2), 0, 120 + (String.valueOf(statValues[1]).length() << 3) + 15, 103, false, 0);
        if (Army.calcBonus(itemIndex, 2) > statValues[1]) {
            Renderer.drawImageRegion(g, plusImage, 0, 0, 9, 8, 0, 120 + (String.valueOf(statValues[1]).length() << 3), 102);
        }
        drawValue(g, 2, Army.calcBonus(itemIndex, 3), 0, 120 + (String.valueOf(statValues[2]).length() << 3) + 15, 123, false, 0);
        if (Army.calcBonus(itemIndex, 3) > statValues[2]) {
            Renderer.drawImageRegion(g, plusImage, 0, 0, 9, 8, 0, 120 + (String.valueOf(statValues[2]).length() << 3), 122);
        }
        drawValue(g, 2, Army.calcBonus(itemIndex, 4), 0, 120 + (String.valueOf(statValues[3]).length() << 3) + 15, 143, false, 0);
        if (Army.calcBonus(itemIndex, 4) > statValues[3]) {
            Renderer.drawImageRegion(g, plusImage, 0, 0, 9, 8, 0, 120 + (String.valueOf(statValues[3]).length() << 3), 142);
        }
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 4; row++) {
                Renderer.drawImageRegion(g, plusImage, (col + 1) * 9, 0, 9, 8, 0, 200 + col * 20, 82 + row * 20);
            }
        }
        drawBox(g, 1, 145, 160, 30, 20, 220, true);
        if (rowIndex == 4) {
            drawBox(g, 2, 145, 160, 30, 20, 220, true);
        }
        Renderer.drawIconRow(g, Assets.iconFrames[31], 11458768, 160, 170, 3, 0, 0, 0, 0, false);
        switch (rowIndex) {
            case 4:
                Renderer.drawImageTransformed(g, cursorImage, 0, 125, 170, 0);
                return;
            default:
                // On a stat row the cursor moves 20 pixels across with slotIndex and 20 down per
                // row.
                Renderer.drawImageTransformed(g, cursorImage, 0, 180 + slotIndex * 20, 87 + rowIndex * 20, 0);
                return;
        }
    }

    /**
     * Reward panel for the selected recent entry: two titled text blocks from rewardTexts and a
     * button. The button shows the claim label with the cursor for status 1, the claimed label for
     * status 2, and no label otherwise.
     */
    public final void drawTaskPanel(Graphics g) {
        drawBox(g, 0, 85, 40, 150, 145, 220, true);
        drawBox(g, 3, 85, 100, 150, 0, 1, false);
        Renderer.drawIconRow(g, Assets.iconFrames[47], 11458768, 160, 70, 33, 0, 0, 0, 0, false);
        Renderer.drawIconRow(g, Assets.rewardTexts[Army.recentIds[slotIndex][0]][1], 11458768, 160, 90, 33, 140, 15, 0, 0, true);
        Renderer.drawIconRow(g, Assets.iconFrames[48], 11458768, 160, 130, 33, 0, 0, 0, 0, false);
        Renderer.drawIconRow(g, Assets.rewardTexts[Army.recentIds[slotIndex][0]][2], 11458768, 160, 150, 33, 140, 15, 0, 0, true);
        drawBox(g, 1, 130, 160, 60, 18, 40, true);
        switch (Army.recentIds[slotIndex][1]) {
            case 1:
                Renderer.drawIconRow(g, Assets.iconFrames[49], 11458768, 160, 169, 3, 0, 0, 0, 0, false);
                Renderer.drawImageTransformed(g, cursorImage, 0, 130, 169, 0);
                return;
            case 2:
                Renderer.drawIconRow(g, Assets.iconFrames[50], 11458768, 160, 169, 3, 0, 0, 0, 0, false);
                break;
        }
    }

    /**
     * In use mode, one 55-pixel row per squad member with hp and mp bars. A single-target item
     * marks the row in price; a whole-squad item marks every row. In sell mode, the quantity panel
     * with proceeds of item stat column 7 times the quantity, so 15 times 3 gives 45.
     */
    private void drawUseSellPanel(Graphics g) {
        switch (subMode) {
            case 0: {
                drawBox(g, 0, 85, 40, 150, 165, 180, true);
                int color = 0;
                switch (useScope) {
                    case 0:
                        drawBox(g, 4, 87, 40 + price * 55, 146, 55, 180, false);
                        Renderer.drawImageTransformed(g, cursorImage, 0, 90, 70 + price * 55, 0);
                        break;
                    case 1:
                        for (int i = 0; i < Army.squadIds.length; i++) {
                            drawBox(g, 4, 87, 40 + i * 55, 146, 55, 180, false);
                            Renderer.drawImageTransformed(g, cursorImage, 0, 90, 70 + i * 55, 0);
                        }
                        break;
                }
                drawBox(g, 3, 90, 95, 140, 55, 2, false);
                for (int i = 0; i < Army.squadIds.length; i++) {
                    byte unitId = Army.squadIds[i];
                    switch (useScope) {
                        case 0:
                            // In useScope 0 only the row whose index equals price (the chosen
                            // squad slot) gets the highlight colour; in useScope 1 every row is
                            // highlighted because the item acts on the whole squad.
                            if (i != price) {
                                color = 12698573;
                                break;
                            }
                            // the selected unit falls through to the highlight colour
                        case 1:
                            color = 11458768;
                            break;
                    }
                    Renderer.drawIconRow(g, Army.unitTable[unitId], color, 160, 42 + i * 55, 17, 0, 0, 0, 0, false);
                    if (unitId == 0) {
                        Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][0]], color, 95, 56 + i * 55, 20, 0, 0, 0, 0, false);
                        drawValue(g, 2, Army.hp[unitId], Army.calcStat(0, unitId, 1), 170, 56 + i * 55, true, 24);
                        drawProgressBar(g, 125, 65 + i * 55, 0, Army.hp[unitId] * 90 / Army.calcStat(0, unitId, 1));
                        Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][1]], color, 95, 70 + i * 55, 20, 0, 0, 0, 0, false);
                        drawValue(g, 2, Army.mp[unitId], Army.calcStat(0, unitId, 2), 170, 70 + i * 55, true, 24);
                        drawProgressBar(g, 125, 79 + i * 55, 1, Army.mp[unitId] * 90 / Army.calcStat(0, unitId, 2));
                    } else {
                        Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][0]], color, 95, 56 + i * 55, 20, 0, 0, 0, 0, false);
                        drawValue(g, 2, Army.hp[unitId], Army.calcBonus(unitId - 1, 1), 170, 56 + i * 55, true, 24);
                        drawProgressBar(g, 125, 65 + i * 55, 0, Army.hp[unitId] * 90 / Army.calcBonus(unitId - 1, 1));
                        Renderer.drawIconRow(g, Assets.iconFrames[menuItems[1][1]], color, 95, 70 + i * 55, 20, 0, 0, 0, 0, false);
                        drawValue(g, 2, Army.mp[unitId], Army.calcBonus(unitId - 1, 2), 170, 70 + i * 55, true, 24);
                        drawProgressBar(g, 125, 79 + i * 55, 1, Army.mp[unitId] * 90 / Army.calcBonus(unitId - 1, 2));
                    }
                }
                return;
            }
            case 1:
                drawBox(g, 0, 105, 90, 110, 80, 180, true);
                Renderer.fillColorRect(g, 0, 135, 112, 50, 14);
                g.setColor(11458768);
                g.fillTriangle(128, 119, 134, 112, 134, 126);
                g.fillTriangle(192, 119, 186, 112, 186, 126);
                Renderer.drawNumber(g, price, 11458768, 160, 122, 33, false);
                Renderer.drawIconRow(g, Assets.iconFrames[25], 11458768, 145, 135, 17, 0, 0, 0, 0, false);
                // moneyGained is written while painting, so the sale reads the proceeds of the
                // last drawn quantity.
                moneyGained = Assets.itemStats[currentId][7] * price;
                Renderer.drawNumber(g, moneyGained, 11458768, 175, 135, 17, false);
                break;
        }
    }

    /**
     * Checks whether the item would do anything for the target and records the kind of recovery in
     * resultCode for state 5. A whole-squad item counts as needed when any member is below its
     * maximum. When there is nothing to do, resultCode becomes 1 and the not-needed message is
     * shown.
     */
    public static void useItem(int scope, int squadSlot) {
        byte unitId = Army.squadIds[squadSlot];
        switch (useEffect) {
            case 1:
                switch (scope) {
                    case 0: {
                        short maxHp;
                        if (unitId == 0) {
                            maxHp = Army.calcStat(0, unitId, 1);
                        } else {
                            maxHp = Army.calcBonus(unitId - 1, 1);
                        }
                        if (Army.hp[unitId] < maxHp) {
                            resultCode = 2;
                            return;
                        }
                        resultCode = 1;
                        Hud.getInstance().showMessage(-7, "当前无需使用！".toCharArray());
                        return;
                    }
                    case 1:
                        for (int i = 0; i < Army.squadIds.length; i++) {
                            byte id;
                            short maxHp;
                            if ((id = Army.squadIds[i]) == 0) {
                                maxHp = Army.calcStat(0, id, 1);
                            } else {
                                maxHp = Army.calcBonus(id - 1, 1);
                            }
                            if (Army.hp[id] < maxHp) {
                                resultCode = 3;
                                return;
                            }
                        }
                        resultCode = 1;
                        Hud.getInstance().showMessage(-7, "当前无需使用！".toCharArray());
                        break;
                }
                return;

            case 2:
                switch (scope) {
                    case 0: {
                        short maxMp;
                        if (unitId == 0) {
                            maxMp = Army.calcStat(0, unitId, 2);
                        } else {
                            maxMp = Army.calcBonus(unitId - 1, 2);
                        }
                        if (Army.mp[unitId] < maxMp) {
                            resultCode = 4;
                            return;
                        }
                        resultCode = 1;
                        Hud.getInstance().showMessage(-7, "当前无需使用！".toCharArray());
                        return;
                    }
                    case 1:
                        for (int i = 0; i < Army.squadIds.length; i++) {
                            byte id;
                            short maxMp;
                            if ((id = Army.squadIds[i]) == 0) {
                                maxMp = Army.calcStat(0, id, 2);
                            } else {
                                maxMp = Army.calcBonus(id - 1, 2);
                            }
                            if (Army.mp[id] < maxMp) {
                                resultCode = 5;
                                return;
                            }
                        }
                        resultCode = 1;
                        Hud.getInstance().showMessage(-7, "当前无需使用！".toCharArray());
                        break;
                }
                return;

            // Effect 3 restores both hp and mp of the chosen unit, and is needed if either is
            // below its maximum; scope is not read.
            case 3: {
                short maxHp;
                short maxMp;
                if (unitId == 0) {
                    maxHp = Army.calcStat(0, unitId, 1);
                    maxMp = Army.calcStat(0, unitId, 2);
                } else {
                    maxHp = Army.calcBonus(unitId - 1, 1);
                    maxMp = Army.calcBonus(unitId - 1, 2);
                }
                if (Army.hp[unitId] >= maxHp && Army.mp[unitId] >= maxMp) {
                    resultCode = 1;
                    Hud.getInstance().showMessage(-7, "当前无需使用！".toCharArray());
                    return;
                }
                resultCode = 6;
                return;
            }

            case 4: {
                short maxHp;
                if (unitId == 0) {
                    maxHp = Army.calcStat(0, unitId, 1);
                } else {
                    maxHp = Army.calcBonus(unitId - 1, 1);
                }
                if (Army.hp[unitId] < maxHp) {
                    resultCode = 7;
                    return;
                }
                resultCode = 1;
                Hud.getInstance().showMessage(-7, "当前无需使用！".toCharArray());
                return;
            }

            case 5:
                // The status cures each clear one flag that is -1 together with its timer, whose
                // index is the flag index minus 1: effect 5 flag 3, effect 6 flag 4, effect 7 flag
                // 2, effect 8 flag 1. There is nothing to restore, so frameTimer is preset to end
                // state 5 at once.
                if (FlowController.getInstance().heroFlags[unitId][3] == -1) {
                    FlowController.getInstance().heroFlags[unitId][3] = 0;
                    FlowController.getInstance().heroTimers[unitId][2] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                    return;
                }
                resultCode = 1;
                Hud.getInstance().showMessage(-7, "无中毒效果无需使用！".toCharArray());
                return;

            case 6:
                if (FlowController.getInstance().heroFlags[unitId][4] == -1) {
                    FlowController.getInstance().heroFlags[unitId][4] = 0;
                    FlowController.getInstance().heroTimers[unitId][3] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                    return;
                }
                resultCode = 1;
                Hud.getInstance().showMessage(-7, "无定身效果无需使用！".toCharArray());
                return;

            case 7:
                if (FlowController.getInstance().heroFlags[unitId][2] == -1) {
                    FlowController.getInstance().heroFlags[unitId][2] = 0;
                    FlowController.getInstance().heroTimers[unitId][1] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                    return;
                }
                resultCode = 1;
                Hud.getInstance().showMessage(-7, "无混乱效果无需使用！".toCharArray());
                return;

            case 8:
                if (FlowController.getInstance().heroFlags[unitId][1] == -1) {
                    FlowController.getInstance().heroFlags[unitId][1] = 0;
                    FlowController.getInstance().heroTimers[unitId][0] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                    return;
                }
                resultCode = 1;
                Hud.getInstance().showMessage(-7, "无虚弱效果无需使用！".toCharArray());
                return;

            case 9:
                // Effect 9 is always used: it clears every status on every squad member without
                // checking first.
                for (int i = 0; i < Army.squadIds.length; i++) {
                    // Clears status entries 1 to 4 and their matching timers 0 to 3 for the unit
                    // in every squad slot.
                    for (int status = 1; status < 5; status++) {
                        FlowController.getInstance().heroFlags[Army.squadIds[i]][status] = 0;
                        FlowController.getInstance().heroTimers[Army.squadIds[i]][status - 1] = 0;
                    }
                }
                frameTimer = 25;
                resultCode = 8;
                break;
        }
    }

    /**
     * Adds amount according to resultCode: 2 and 7 give hp to the unit in squadSlot, 3 gives hp to
     * every member, 4 gives mp to one unit and 5 to every member, and 6 gives both to one unit.
     * Other codes change nothing.
     */
    public static void applyRecovery(int squadSlot, int amount) {
        byte unitId = Army.squadIds[squadSlot];
        switch (resultCode) {
            case 2:
                Army.addHp(unitId, amount);
                return;
            case 3:
                for (int i = 0; i < Army.squadIds.length; i++) {
                    Army.addHp(Army.squadIds[i], amount);
                }
                return;
            case 4:
                Army.addMp(unitId, amount);
                return;
            case 5:
                for (int i = 0; i < Army.squadIds.length; i++) {
                    Army.addMp(Army.squadIds[i], amount);
                }
                return;
            case 6:
                Army.addHp(unitId, amount);
                Army.addMp(unitId, amount);
                return;
            case 7:
                Army.addHp(unitId, amount);
                break;
        }
    }

    /**
     * Draws value at x,y with the given alignment. With showMax it also draws a 5x7 glyph cut from
     * digitImages[2] at x 60 and, 5 pixels further right, the max value with alignment 20.
     */
    public static void drawValue(Graphics g, int type, int value, int max, int x, int y, boolean showMax, int align) {
        if (showMax) {
            Renderer.drawImageRegion(g, Assets.digitImages[2], 60, 0, 5, 7, 0, x, y);
            Renderer.drawDigits(g, max, x + 5, y, 2, 20);
        }
        Renderer.drawDigits(g, value, x, y, 2, align);
    }

    /**
     * 90x2 bar: a colour-0 background, then fill pixels in the colour of its kind. Screen 11 uses
     * kind 0 for hp, 1 for mp and 2 for experience. A fill of 90 covers the bar, since callers
     * scale values to 90.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int kind, int fill) {
        Renderer.fillColorRect(g, 0, x, y, 90, 2);
        switch (kind) {
            case 0:
                Renderer.fillColorRect(g, 14498112, x, y, fill, 2);
                return;
            case 1:
                Renderer.fillColorRect(g, 3778525, x, y, fill, 2);
                return;
            case 2:
                Renderer.fillColorRect(g, 14926686, x, y, fill, 2);
                break;
        }
    }
}
