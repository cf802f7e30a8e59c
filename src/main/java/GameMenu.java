/*
 * Runs the in-game menus of the game: a small system menu (handleInput and paintScreen), the
 * tabbed character menu (updateLogic and paint), the shop and move viewer that event scripts open
 * (startShop, updateShop, markDirty, handleSelection, drawScriptPanels), the scrolling story text
 * and the loading screen. Every part shares the cursor fields screen, subState, cursor, selection,
 * subCursor, amount, confirmIndex and level, plus the static list window itemCount, windowStart
 * and visibleRows, so one page's values persist until another page resets them. A page's update
 * method must follow onEnterScreen, which fills itemCount and selectedItem for that page, and the
 * matching draw method reads the same fields. Input is taken once per frame through
 * GameScreen.consumeKey, and paint redraws the layout only while needsRepaint is set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏内菜单：处理各子界面的按键输入与绘制
 * 
 * @see GameView
 */
public final class GameMenu {
    /**
     * Lazily created singleton; getInstance builds it and then loads the shared resources.
     */
    private static GameMenu instance;
    /**
     * Page selector shared by two separate flows: handleInput/paintScreen treat 0 to 5 as system
     * menu pages, while updateLogic/paint treat 0 as the tab bar having focus and 2 to 10 as the
     * page (menuIndex + 1) that has focus.
     */
    public int screen;
    /**
     * Step within the focused page, such as list, option popup, quantity box or ShopMenu overlay;
     * each page's switch in updateLogic gives the values their meaning.
     */
    private int subState;
    /**
     * Tab index; the page number used everywhere is menuIndex + 1, and paint draws the layoutData
     * rows whose first value equals it.
     */
    public int menuIndex;
    /**
     * Its meaning depends on the page: equipment slot on page 2, list row on pages 3 to 6, socket
     * 0 to 4 (or 5 for the upgrade entry) on page 8, and grid row in the script shop.
     */
    public int cursor;
    /**
     * Row of the highlight within the visible window of a scrolling list, kept between 0 and
     * visibleRows - 1.
     */
    private int scrollOffset;
    /**
     * Grid row in the page 2 inventory, grid column on page 7 and in the script shop, option index
     * on two-choice popups, and gem index on page 8.
     */
    private int selection;
    /**
     * Grid column in the page 2 inventory, grid row on page 7, shortcut slot on page 3 and
     * purchase quantity in the script shop.
     */
    private int subCursor;
    /**
     * Reused per step: on page 2 it picks the row of skillChoices for the action popup, on shop
     * pages it holds the total price, and on the page 3 upgrade popup it is the yes/no choice.
     */
    private int amount;
    /**
     * Option index within the page 2 action popup; elsewhere it records the outcome read when a
     * dialog is dismissed, where 1 opens the ShopMenu overlay and 2 returns to the list.
     */
    private int confirmIndex;
    /**
     * Quantity in buy and sell boxes, shortcut slot 0 to 3 on page 2 step 5, and gem row in the
     * inlay view.
     */
    private int level;
    private int pageIndex;
    /**
     * Scroll offset of the page 10 map; drawShopPage and drawCharScreen also park the shown item's
     * type here.
     */
    private int cameraX;
    /**
     * Vertical map scroll on page 10; drawing code also parks the shown item's id here.
     */
    private int cameraY;
    /**
     * Field [3] of the item shown on page 2, passed to StageData.calcDamage for the attribute
     * values.
     */
    private int spriteWidth;
    /**
     * Field [4] of the item shown on page 2; the gem view also uses it to hold an attribute id.
     */
    private int spriteHeight;
    /**
     * Scratch id used while drawing, either an attribute of the shown item or the gem under the
     * inlay cursor.
     */
    private int skillId;
    /**
     * Visible rows of the current item grid, set by setLayout; -1 until the first call.
     */
    private static int rowCount;
    /**
     * Columns of the current item grid; setLayout fixes it at 6, which the row * columnCount +
     * column indexing on pages 2 and 7 depends on.
     */
    private static int columnCount;
    /**
     * Cleared in the constructor; a separate flag from the static needsRepaint that paint checks.
     */
    private boolean repaintPending;
    /**
     * On page 2 it holds the item record chosen in the grid; on pages 3 and 6 onEnterScreen
     * replaces it with the list of skill or task indexes shown in order.
     */
    private short[] selectedItem;
    /**
     * Gem records offered for the socket picked on page 8, rebuilt each time that picker opens.
     */
    private short[][] listItems;
    /**
     * 菜单页签数量
     */
    private static int tabCount;
    /**
     * 主菜单各选项对应的界面
     */
    private static final byte[] mainMenuItems;
    /**
     * 绘制用的文字数据表
     */
    public static short[][][] spriteSets;
    /**
     * 物品图标
     */
    public static ByteSpriteSheet panelSprite;
    /**
     * Sword picture animated on the weapon page; drawWeaponPage checks it for null before use.
     */
    private static ByteSpriteSheet swordSprite;
    /**
     * Set false in the static block.
     */
    public static boolean isReady;
    /**
     * Starts at -1 in the static block.
     */
    public static byte lastSlot;
    /**
     * 基础菜单图例
     */
    public static AnimatedSprite uiTileSet;
    public static ByteSpriteSheet bloodSprite;
    /**
     * 菜单图例
     */
    public static AnimatedSprite uiTiles;
    /**
     * Key illustrations; the move page draws frame 13 + cursor from it.
     */
    private static AnimatedSprite keyTiles;
    /**
     * Map room rectangles from /u/wmi.hy, read once; each row is x, y, width, height, and a value
     * at [4] that picks the fill colour on page 10.
     */
    private short[][] mapRects;
    /**
     * Wall rectangles from the same file, drawn between the room frames and room fills on page 10.
     */
    private short[][] wallRects;
    /**
     * Gate for paint: the layout and page are redrawn only while this is set, and paint clears it
     * after drawing.
     */
    public static boolean needsRepaint;
    /**
     * Length of whatever list or grid is active, refilled by onEnterScreen, startShop and
     * drawStory; a page that reads it before its onEnterScreen sees another page's count.
     */
    private static int itemCount;
    /**
     * Index of the first list row shown; setScroll writes it and keeps it at 0 or above.
     */
    private static int windowStart;
    /**
     * Number of list rows a page shows at once, set per page by onEnterScreen.
     */
    public static int visibleRows;
    /**
     * Action codes offered by the page 2 popup, one row per amount value; codes 3 to 10 are
     * handled in updateLogic page 2 step 2 and drawn with spriteSets[5][code - 3].
     */
    private static final byte[][] skillChoices;
    /**
     * Inventory slots in GameCore.effects[8] that hold gems, counted and then filled by the code
     * 10 action.
     */
    private short[] selectableIndexes;
    /**
     * Filled length of selectableIndexes.
     */
    private short selectableCount;
    /**
     * Weapon upgrade price indexed by the current upgrade level GameCore.weaponSlots[5] (negative
     * treated as 0); the 0 at index 11 marks the maximum level.
     */
    private int[] upgradeCosts;
    /**
     * Digit widths for layout rows of type 3, chosen by the row's size index.
     */
    private static int[] cellSizes;
    /**
     * Set to -10 whenever a grid cursor moves; no code shown here reads it.
     */
    private static short holdTimer;
    /**
     * Colour rows for drawBox, one per style; for several styles the first entry is another style
     * number that drawBox draws inside the bands.
     */
    private static final int[][] themeColors;
    /**
     * Colours that layout rows refer to by index.
     */
    private static int[] palette;
    /**
     * Layout rows: [page, type, parameters...]; page 0 rows are drawn under every tab and the rest
     * only under their own tab.
     */
    private static short[][] layoutData;
    /**
     * Page 0 rows with the page column removed, filled on first paint and then reused.
     */
    private static short[][] layoutCache;
    /**
     * Lines of the system menu help page, shown five at a time starting from the scroll position.
     */
    public final String[] helpLabels;
    /**
     * Strength-like counter raised by incrementStat(0); its tier is looked up in
     * tierThresholds[0].
     */
    public static short statStrength;
    /**
     * Counter raised by incrementStat(1), ranked through tierThresholds[1].
     */
    public static short statAgility;
    /**
     * Counter raised by incrementStat(2), ranked through tierThresholds[2].
     */
    public static short statIntellect;
    /**
     * Sum of bonuses reached in category 0, computed by updateScores.
     */
    private static short strengthBonus;
    private static short agilityBonus;
    private static short intellectBonus;
    /**
     * Sum of the three stat bonuses, part of totalScore.
     */
    private static int boxScore;
    /**
     * Next tier to display for each category; drawUpgrade indexes tierSprites and tierThresholds
     * with twice this value.
     */
    public static short[] tierIndexes;
    private static short tierBonus;
    /**
     * Per category, pairs [threshold, bonus] in ascending thresholds; null until set outside this
     * class.
     */
    public static short[][] tierThresholds;
    /**
     * Per category, pairs [name glyphs, description glyphs] matching the pairs in tierThresholds.
     */
    public static short[][][] tierSprites;
    /**
     * Three values drawn on tier page row 6.
     */
    public static short[] weaponLevels;
    private static int tierFlag;
    /**
     * Counter raised by incrementStat(3); capped at 10001 and read as at most 10000.
     */
    public static int essence;
    private static int essenceBonus;
    /**
     * boxScore plus the essence and enhancement bonuses; ranked against tierThresholds[5].
     */
    private static int totalScore;
    /**
     * Set by page 2 transitions and consumed by drawCharScreen, whose otherwise unhandled steps
     * draw the slot highlight once when it is set.
     */
    private boolean closeRequested;
    public boolean pendingExit;
    /**
     * When set, the next drawHeader or drawRoundPanel skips its cursor frame and clears the flag,
     * so only the first such call after a page sets it is affected.
     */
    private boolean suppressCursor;
    public static ByteSpriteSheet loadingBar;
    /**
     * True while the story text runs; loadStory sets it and stopStory clears it.
     */
    public static boolean showingStory;
    /**
     * Glyph lines of the loaded story; null for a text-free wait or after stopStory.
     */
    private short[][] storyLines;
    private byte storySpeed;
    /**
     * Total ticks the story runs: five per glyph, or 60 without text.
     */
    private short storyLength;
    /**
     * Ticks elapsed, advanced by updateStory.
     */
    private short storyTimer;
    /**
     * Index of the line being typed out; every five lines start a new screen.
     */
    private byte storyLine;
    /**
     * Number of glyphs of the current line already revealed.
     */
    private byte storyChar;
    /**
     * Keeps the move viewer open; markDirty sets it and handleSelection clears it.
     */
    public static boolean exitPending;
    /**
     * Row of GameData.hkfExtra that animateMove plays.
     */
    private static int selectedIndex;
    /**
     * Step within that row; each step takes four shorts and its first short is the action id.
     */
    private static int animFrame;
    /**
     * 0 sells for gold at 20 times the base price; any other value charges the item of type 8 id 0
     * at the base price.
     */
    private int shopKind;
    /**
     * Row of GameData.shopData the script shop lists.
     */
    private int shopTable;
    /**
     * Five rows of four values; the constructor marks column 0 of each row with -1.
     */
    private short[][] slotGrid;

    /**
     * Sets the grid height; the width stays 6, matching the row * 6 + column arithmetic in
     * setSubState and updateShop.
     */
    private static void setLayout(final int rows, final int unused) {
        rowCount = rows;
        columnCount = 6;
    }

    /**
     * Switches the system menu page; pages 1 to 4 restart at their first option and page 5 starts
     * ShopMenu with itemTypes.
     */
    private void enterScreen(final int index) {
        this.screen = index;
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
                this.selection = 0;
                break;
            case 5:
                ShopMenu.getInstance().start(ShopMenu.itemTypes, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the system menu to its first page and option.
     */
    public final void resetState() {
        this.screen = 0;
        this.cursor = 0;
        this.selection = 0;
        this.subCursor = 0;
    }

    /**
     * Input for the system menu: screen 0 is the list, 1 the save prompt, 2 the volume, 3 help, 4
     * the quit prompt and 5 ShopMenu. Each branch consumes at most one key per call.
     */
    public final void handleInput() {
        switch (this.screen) {
            case 0:
                final int itemTotal = mainMenuItems.length;
                // While a dialog is open only key 12304 is accepted, closing it; the other keys
                // wait until the dialog is gone.
                if (GameView.confirming) {
                    if (GameScreen.consumeKey(12304)) {
                        GameView.confirming = false;
                        GameView.requestRedraw();
                        break;
                    }
                } else if (GameScreen.consumeKey(8)) {
                    // Key 8 steps back with wrap, so from the first entry it lands on entry 4 of
                    // the five.
                    this.cursor = --this.cursor < 0 ? itemTotal - 1
                            : this.cursor;
                } else if (GameScreen.consumeKey(4)) {
                    this.cursor = ++this.cursor >= itemTotal ? 0
                            : this.cursor;
                } else if (GameScreen.consumeKey(4112)) {
                    // mainMenuItems maps the row to a page, so row 0 opens page 5 (ShopMenu) and
                    // rows 1 to 4 open pages 1 to 4.
                    this.enterScreen(mainMenuItems[this.cursor]);
                } else if (GameScreen.consumeKey(8192)) {
                    // Key 8192 leaves the menu by putting GameView into state 1.
                    GameView.getInstance().setState(1);
                }
                break;
            case 1:
                if (GameView.confirming) {
                    if (GameScreen.consumeKey(12304)) {
                        GameView.confirming = false;
                        this.enterScreen(0);
                        break;
                    }
                } else if (GameScreen.consumeKey(8)) {
                    this.selection = 0;
                } else if (GameScreen.consumeKey(4)) {
                    this.selection = 1;
                } else if (GameScreen.consumeKey(4112)) {
                    switch (this.selection) {
                        case 0:
                            // Saves to "gw_1" when GameData.selectedIndex is 0 and to "gw_2"
                            // otherwise; the dialog in slot 5 shows one of two messages depending
                            // on the result, and the page stays open.
                            if (GameData.getInstance().saveGame(
                                    GameData.selectedIndex == 0 ? "gw_1" : "gw_2")) {
                                DialogText.getInstance().setText(5,
                                        "\u5b58\u6863\u6210\u529f!".toCharArray());
                            } else {
                                DialogText.getInstance().setText(5,
                                        "\u5b58\u6863\u5931\u8d25!".toCharArray());
                            }
                            break;
                        case 1:
                            this.enterScreen(0);
                            break;
                        default:
                            break;
                    }
                } else if (GameScreen.consumeKey(8192)) {
                    this.enterScreen(0);
                }
                break;
            case 2:
                // Keys 1 and 2 change the music volume before the exit key is checked.
                resetAnimIfNeeded();
                if (GameScreen.consumeKey(8192)) {
                    this.enterScreen(0);
                }
                break;
            case 3:
                if (GameScreen.consumeKey(8)) {
                    // Help scroll is clamped to 0..helpLabels.length - 5, so with the 23 labels
                    // the top line goes up to 18 and the last five lines fill the page.
                    this.selection = --this.selection < 0 ? 0
                            : this.selection;
                } else if (GameScreen.consumeKey(4)) {
                    this.selection = ++this.selection >= this.helpLabels.length - 5 ? this.helpLabels.length - 5
                            : this.selection;
                } else if (GameScreen.consumeKey(8192)) {
                    this.enterScreen(0);
                }
                break;
            case 4:
                if (GameScreen.consumeKey(8)) {
                    this.selection = 0;
                } else if (GameScreen.consumeKey(4)) {
                    this.selection = 1;
                } else if (GameScreen.consumeKey(4112)) {
                    switch (this.selection) {
                        case 0:
                            // Quitting hands the scene to TitleMenu and clears GameView's overlay
                            // flag and sprite.
                            GameScreen.getInstance().setScene(
                                    TitleMenu.getInstance());
                            GameView.getInstance();
                            GameView.overlayActive = false;
                            GameView.getInstance().overlaySprite = null;
                            break;
                        case 1:
                            this.enterScreen(0);
                            break;
                        default:
                            break;
                    }
                } else if (GameScreen.consumeKey(8192)) {
                    this.enterScreen(0);
                }
                break;
            case 5:
                // ShopMenu.update returns false when it is done, which brings back the main list.
                if (!ShopMenu.getInstance().update()) {
                    this.enterScreen(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the system menu page chosen by screen, matching the input handling in handleInput.
     */
    public final void paintScreen(final Graphics graphics) {
        switch (this.screen) {
            case 0: {
                this.drawBox(graphics, 28, 32, 56, 176, 208, true);
                this.drawRoundPanel(graphics, 32, 56, 176, 208);
                final int itemTotal = mainMenuItems.length;
                for (byte item = 0; item < itemTotal; ++item) {
                    if (item == this.cursor) {
                        // Rows are spaced 171 / 5 pixels apart in integer steps: row 2 sits at 75
                        // + 342 / 5 = 143. Frame 35 marks the cursor row and frame 8 the others.
                        GameMenu.uiTiles.drawFrameAt(graphics, 35, 120, 75 + item * 171 / mainMenuItems.length);
                    } else {
                        GameMenu.uiTiles.drawFrameAt(graphics, 8, 120, 75 + item * 171 / mainMenuItems.length);
                    }
                    // The entry for page 5 is drawn in glyph style 0, the other entries in style
                    // 1.
                    if (mainMenuItems[item] == 5) {
                        HudRenderer.drawGlyphs(graphics, spriteSets[7][mainMenuItems[item]], 0, 120,
                                85 + item * 171 / mainMenuItems.length, 2);
                    } else {
                        HudRenderer.drawGlyphs(graphics, spriteSets[7][mainMenuItems[item]], 1, 120,
                                85 + item * 171 / mainMenuItems.length, 2);
                    }
                }
                break;
            }
            case 1:
                this.drawBox(graphics, 28, 58, 118, 124, 96, true);
                HudRenderer.drawGlyphs(graphics, spriteSets[7][8], 0, 120, 139, 2);
                // Highlight box follows the choice, 25 pixels per option starting 2 pixels above
                // the first text line.
                this.drawBox(graphics, 25, 105, 160 + this.selection * 25 - 2, 30, 14, true);
                for (byte option = 0; option < 2; ++option) {
                    // Chosen option and unchosen option use two fixed text colours.
                    graphics.setColor(this.selection == option ? 16705972 : 10385735);
                    HudRenderer.drawGlyphs(graphics, spriteSets[7][option + 9], -1, 120, 160 + option * 25 + 5, 2);
                }
                break;
            case 2:
                this.drawVolumeScreen(graphics);
                break;
            case 3:
                this.drawStoryPage(graphics, this.selection);
                break;
            case 4:
                this.drawBox(graphics, 28, 58, 118, 124, 96, true);
                HudRenderer.drawGlyphs(graphics, spriteSets[7][12], 0, 120, 139, 2);
                this.drawBox(graphics, 25, 105, 160 + this.selection * 25 - 2, 30, 14, true);
                for (byte option = 0; option < 2; ++option) {
                    graphics.setColor(this.selection == option ? 16705972 : 10385735);
                    HudRenderer.drawGlyphs(graphics, spriteSets[7][option + 9], -1, 120, 160 + option * 25 + 5, 2);
                }
                break;
            case 5:
                ShopMenu.getInstance().render(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws panels for callers outside this class: index 0 lists two save slots with selected
     * highlighted, and 1 and 2 are two-choice popups.
     */
    public final void paintPanel(final Graphics graphics, final int index,
            final int selected) {
        switch (index) {
            case 0:
                drawBox(graphics, 28, 32, 56, 176, 208, true);
                drawRoundPanel(graphics, 32, 56, 176, 208);
                HudRenderer.drawGlyphs(graphics, spriteSets[7][1], 0, 120, 92, 3);
                for (byte slot = 0; slot < 2; ++slot) {
                    drawBox(graphics, 28, 45, 110 + slot * 65, 150, 60, true);
                    if (slot == selected) {
                        drawBox(graphics, 25, 45, 110 + slot * 65, 150, 60,
                                true);
                        graphics.setColor(16252764);
                        // The extra outline is one pixel larger than the highlight box on each
                        // side.
                        graphics.drawRect(44, 109 + slot * 65, 151,
                                61);
                    }
                    graphics.setColor(selected == slot ? 16777215
                            : 8164493);
                    // A slot whose saveStats[slot][0] is 0 shows a label with its number only;
                    // otherwise the slot number, saveStats[slot][2] and the word name at
                    // saveStats[slot][1] are shown.
                    if (GameData.saveStats[slot][0] == 0) {
                        HudRenderer.drawGlyphs(graphics, spriteSets[8][2], -1, 120,
                                138 + slot * 65, 2);
                        HudRenderer.drawNumber(graphics, slot + 1, 140,
                                138 + slot * 65, 1, 6);
                    } else {
                        HudRenderer.drawGlyphs(graphics, spriteSets[7][1], -1, 62,
                                115 + slot * 65, 0);
                        HudRenderer.drawNumber(graphics, slot + 1, 87,
                                117 + slot * 65, 1, 0);
                        HudRenderer.drawNumber(graphics, GameData.saveStats[slot][2],
                                165, 141 + slot * 65, 1, 10);
                        HudRenderer.drawGlyphs(graphics, spriteSets[1][12], -1, 170,
                                135 + slot * 65, 0);
                        HudRenderer.drawGlyphs(graphics,
                                GameData.wordNames[GameData.saveStats[slot][1]],
                                -1, 80, 135 + slot * 65, 0);
                    }
                }
                break;
            case 1:
                drawBox(graphics, 28, 70, 118, 100, 96, true);
                // The highlight box moves 30 pixels per option, 7 pixels above the option text.
                drawBox(graphics, 25, 95, 150 + selected * 30 - 7, 50, 14,
                        true);
                for (byte option = 0; option < 2; ++option) {
                    graphics.setColor(selected == option ? 16705972
                            : 10385735);
                    HudRenderer.drawGlyphs(graphics, spriteSets[8][option], -1, 120,
                            150 + option * 30, 2);
                }
                break;
            case 2:
                drawBox(graphics, 28, 70, 118, 100, 96, true);
                HudRenderer.drawGlyphs(graphics, spriteSets[8][1], 0, 120, 139, 2);
                drawBox(graphics, 25, 108, 160 + selected * 20 - 7, 24, 14,
                        true);
                for (byte option = 0; option < 2; ++option) {
                    graphics.setColor(selected == option ? 16705972
                            : 10385735);
                    HudRenderer.drawGlyphs(graphics, spriteSets[7][option + 9], -1, 120,
                            160 + option * 20, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取单例实例，首次创建时加载资源
     */
    public static GameMenu getInstance() {
        if (GameMenu.instance == null) {
            // The instance is stored before loadResources runs, so code reached from loadResources
            // that calls getInstance gets this object rather than a new one.
            final GameMenu menu = GameMenu.instance = new GameMenu();
            menu.loadResources();
        }
        return GameMenu.instance;
    }

    /**
     * Fills defaults only; resources are loaded by getInstance right after construction.
     */
    private GameMenu() {
        this.repaintPending = false;
        this.upgradeCosts = new int[] { 500, 1000, 2500, 5000, 7000, 12000, 20000, 27000, 35000, 40000, 45000, 0 };
        this.helpLabels = new String[] { "<\u64cd\u4f5c", "\u8bf4\u660e>", "",
                "\u65b9\u5411\u952e\uff1a", "\u4e0a\u4e0b\u5de6\u53f3",
                "\u6570\u5b57\u952e", "2,8,4,6", "\u63a7\u5236\u65b9\u5411",
                "", "\u4e2d\u5fc3\u952e\uff1a", "\u6570\u5b57\u952e5\uff1a",
                "\u653b\u51fb/\u5bf9\u8bdd", "\u5f00\u5b9d\u7bb1", "",
                "\u5feb\u6377\u680f\uff1a", "\u6570\u5b57\u952e",
                "1,3,7,9,0", "\u4f7f\u7528\u6280\u80fd", "", "\u5de6\u8f6f\u952e",
                "\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\u952e", "\u8fd4\u56de/\u7cfb\u7edf" };
        this.closeRequested = false;
        this.pendingExit = false;
        this.suppressCursor = false;
        this.storySpeed = 1;
        this.storyLength = 0;
        this.storyTimer = 0;
        // Five rows, each flagged -1 in column 0.
        this.slotGrid = new short[5][4];
        for (int i = 0; i < this.slotGrid.length; ++i) {
            this.slotGrid[i][0] = -1;
        }
    }

    /**
     * 加载常用数据资源
     */
    public final void loadResources() {
        // The map rectangles are read once; later calls skip the file and keep the arrays.
        if (this.mapRects == null) {
            DataInputStream dataInputStream = new DataInputStream(this
                    .getClass().getResourceAsStream("/u/wmi.hy"));
            try {
                this.mapRects = ArrayReader.readShort2D(dataInputStream); // 读取地图区域矩形
                this.wallRects = ArrayReader.readShort2D(dataInputStream); // 读取地图墙体矩形
                dataInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Forces the next paint to redraw the whole layout.
        needsRepaint = true;
        uiTiles = AnimatedSprite.load("/u/ut"); // 加载菜单图例
        keyTiles = AnimatedSprite.load("/u/keyTile"); // 加载按键图例
        // The file is read only while layoutData is null; the static block assigns it a built-in
        // table.
        if (layoutData == null) {
            try {
                final DataInputStream dataInputStream2 = new DataInputStream(
                        GameScreen.getInstance().getClass()
                                .getResourceAsStream("/d/ml.hy"));
                // 读取游戏主菜单界面布置
                layoutData = ArrayReader.readShort2D(dataInputStream2);
                dataInputStream2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GameMenu.panelSprite = ByteSpriteSheet.load("/u/p"); // 加载物品图标
        GameMenu.swordSprite = ByteSpriteSheet.load("/u/sword"); // 加载武器图
        GameMenu.loadingBar = ByteSpriteSheet.load("/u/loading"); // 加载载入进度条图例
        GameMenu.bloodSprite = ByteSpriteSheet.load("/u/bloodeffect"); // 加载掉血效果图例
        GameData.getInstance();
        GameData.loadIcons();
        // Starts the tab menu on the tab bar with every cursor at 0.
        this.resetCursor();
    }

    /**
     * Per-frame input for the tabbed menu; any key held marks the menu for repaint, then the
     * focused page (screen) handles at most one key. Pages get their list data from onEnterScreen
     * before their input is read.
     */
    public final void updateLogic() {
        if (GameScreen.keyState != 0) {
            GameMenu.needsRepaint = true;
        }
        switch (this.screen) {
            case 0:
                if (GameScreen.consumeKey(2)) {
                    // Tabs wrap: stepping back from tab 0 gives tab 7 (page 8). Each change clears
                    // the cursors and rebuilds the page data so the preview under the tab bar is
                    // right.
                    this.menuIndex = --this.menuIndex < 0 ? GameMenu.tabCount - 1 : this.menuIndex;
                    this.resetSelection();
                    this.onEnterScreen(this.menuIndex + 1);
                } else if (GameScreen.consumeKey(1)) {
                    this.menuIndex = ++this.menuIndex > GameMenu.tabCount - 1 ? 0 : this.menuIndex;
                    this.resetSelection();
                    this.onEnterScreen(this.menuIndex + 1);
                } else if (GameScreen.consumeKey(8192)) {
                    this.resetSelection();
                    GameView.getInstance().setState(1);
                } else if (GameScreen.consumeKey(4116) && this.menuIndex + 1 != 1) {
                    this.changeScreen(this.menuIndex + 1);
                }
                break;

            // Equipment page. Step 0 picks a slot (cursor), 1 browses GameCore.effects[cursor +
            // 2], 2 is the action popup, 5 the shortcut choice, 6 the sell quantity, and 13 to 15
            // wait on ShopMenu.
            case 2:
                switch (this.subState) {
                    case 0:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            // Slots are arranged by hand rather than by index arithmetic: key 2
                            // goes from slot 2 to 6, from 6 to 1, otherwise back one down to 0.
                            // onEnterScreen then recounts the grid for the new category.
                            if (this.cursor == 2) {
                                this.cursor = 6;
                            } else if (this.cursor == 6) {
                                this.cursor = 1;
                            } else {
                                this.cursor = --this.cursor < 0 ? 0 : this.cursor;
                            }
                            this.onEnterScreen(this.menuIndex + 1);
                        } else if (GameScreen.consumeKey(8)) {
                            // Key 8: slot 0 returns focus to the tab bar, slots 1, 2 and 6 go to
                            // 0, and slots 3 and 4 move up by 2.
                            if (this.cursor == 0) {
                                this.changeScreen(0);
                            } else if (this.cursor != 1 && this.cursor != 2 && this.cursor != 6) {
                                if (this.cursor == 3 || this.cursor == 4) {
                                    this.cursor -= 2;
                                }
                            } else {
                                this.cursor = 0;
                            }
                            this.onEnterScreen(this.menuIndex + 1);
                        } else if (GameScreen.consumeKey(4)) {
                            // Key 4: slot 6 goes to 3, slot 0 to 6, slots 1 and 2 move down by 2.
                            if (this.cursor == 6) {
                                this.cursor = 3;
                            } else if (this.cursor == 0) {
                                this.cursor = 6;
                            } else if (this.cursor == 1 || this.cursor == 2) {
                                this.cursor += 2;
                            }
                            this.onEnterScreen(this.menuIndex + 1);
                        } else if (GameScreen.consumeKey(1)) {
                            // Key 1: slot 6 goes to 2, slot 1 to 6, otherwise forward one up to
                            // slot 4.
                            if (this.cursor == 6) {
                                this.cursor = 2;
                            } else if (this.cursor == 1) {
                                this.cursor = 6;
                            } else {
                                this.cursor = ++this.cursor > 4 ? 4 : this.cursor;
                            }
                            this.onEnterScreen(this.menuIndex + 1);
                        } else if (GameScreen.consumeKey(8192)) {
                            this.changeScreen(0);
                            this.onEnterScreen(this.menuIndex + 1);
                        } else if (GameScreen.consumeKey(4112)) {
                            // setSubState(1) returns to step 0 by itself when the category holds
                            // no items.
                            this.setSubState(1);
                        }
                        break;
                    case 1:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                                this.closeRequested = true;
                            }
                        } else if (GameScreen.consumeKey(8)) {
                            GameMenu.holdTimer = -10;
                            if (this.selection != 0) {
                                --this.selection;
                            }
                        } else if (GameScreen.consumeKey(4)) {
                            GameMenu.holdTimer = -10;
                            // Moves down a row only if that cell exists: with 14 items, from row 1
                            // column 3 the target 2 * 6 + 3 = 15 is out, so the cursor stays.
                            if ((this.selection + 1) * GameMenu.columnCount + this.subCursor < GameMenu.itemCount) {
                                ++this.selection;
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            GameMenu.holdTimer = -10;
                            // Key 2 at column 0 leaves the grid back to the slot list.
                            if (this.subCursor == 0) {
                                this.setSubState(0);
                            } else if (this.subCursor > 0) {
                                --this.subCursor;
                            }
                        } else if (GameScreen.consumeKey(1)) {
                            // Moves right only while a later item exists, never past column 5.
                            if (this.selection * GameMenu.columnCount + this.subCursor < GameMenu.itemCount - 1) {
                                this.subCursor = ++this.subCursor > GameMenu.columnCount - 1 ? GameMenu.columnCount - 1
                                        : this.subCursor;
                            }
                        } else if (GameScreen.consumeKey(4112)
                                && this.selection * GameMenu.columnCount + this.subCursor < GameMenu.itemCount) {
                            GameMenu.holdTimer = -10;
                            switch (this.cursor) {
                                case 6:
                                    // Gems in category 8 take their menu from
                                    // stageTables[8][id][4]: 0 uses choice row 3 and 1 uses row 2,
                                    // while any other value opens nothing.
                                    switch (StageData.stageTables[this.cursor + 2][GameCore.effects[this.cursor + 2][this.selection
                                            * GameMenu.columnCount + this.subCursor][1]][4]) {
                                        case 0:
                                            this.amount = 3;
                                            this.selectedItem = GameCore.effects[this.cursor + 2][this.selection
                                                    * GameMenu.columnCount + this.subCursor];
                                            this.setSubState(2);
                                            break;
                                        case 1:
                                            this.amount = 2;
                                            this.selectedItem = GameCore.effects[this.cursor + 2][this.selection
                                                    * GameMenu.columnCount + this.subCursor];
                                            this.setSubState(2);
                                            break;
                                        default:
                                            break;
                                    }
                                    this.suppressCursor = false;
                                    break;
                                default:
                                    // Every other category uses choice row 0.
                                    this.amount = 0;
                                    this.selectedItem = GameCore.effects[this.cursor + 2][this.selection
                                            * GameMenu.columnCount + this.subCursor];
                                    this.setSubState(2);
                                    this.suppressCursor = false;
                                    break;
                            }
                        } else if (GameScreen.consumeKey(8192)) {
                            this.setSubState(0);
                        }
                        break;
                    case 2:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                                this.closeRequested = true;
                            }
                        } else if (GameScreen.consumeKey(8)) {
                            // The popup option wraps within the row of skillChoices picked by
                            // amount.
                            this.confirmIndex = --this.confirmIndex < 0
                                    ? GameMenu.skillChoices[this.amount].length - 1 : this.confirmIndex;
                        } else if (GameScreen.consumeKey(4)) {
                            this.confirmIndex = ++this.confirmIndex >= GameMenu.skillChoices[this.amount].length
                                    ? 0 : this.confirmIndex;
                        } else if (GameScreen.consumeKey(4112)) {
                            // Action codes: 3 equips if the requirement stageTables[type][id][1]
                            // is at most GameCore.level; 4 uses the item only while hp is below
                            // stat 7; 7 stores the grid index in GameCore.targetIndex; 8 and 9
                            // open further steps while selectedItem[3] < 3 or selectedItem[4] < 6;
                            // 10 opens the gem inlay; any other code becomes the next step.
                            switch (GameMenu.skillChoices[this.amount][this.confirmIndex]) {
                                case 3:
                                    if (StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][1]
                                            <= GameCore.level) {
                                        GameCore.getInstance().setItem(this.selectedItem);
                                        this.onEnterScreen(this.menuIndex + 1);
                                        DialogText.getInstance().setText(5, "\u88c5\u5907\u6210\u529f\uff01".toCharArray());
                                    } else {
                                        DialogText.getInstance().setText(5,
                                                "\u7b49\u7ea7\u4e0d\u8db3,\u65e0\u6cd5\u88c5\u5907\uff01".toCharArray());
                                    }
                                    // Both the success and failure branches return to the grid.
                                    this.setSubState(1);
                                    break;
                                case 4:
                                    if (GameCore.player.hp < GameCore.player.getEffectiveStat((byte) 7)) {
                                        GameCore.getInstance().applyEffects(this.selectedItem[0], this.selectedItem[1]);
                                        this.onEnterScreen(this.menuIndex + 1);
                                        DialogText.getInstance().setText(5,
                                                "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                                    } else {
                                        DialogText.getInstance().setText(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                                    }
                                    this.setSubState(1);
                                    break;
                                case 7:
                                    GameCore.targetIndex = (short) (this.selection * GameMenu.columnCount + this.subCursor);
                                    DialogText.getInstance().setText(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                                    // Back to the slot list for ordinary equipment (amount 0) and
                                    // to the grid for gems.
                                    this.setSubState(this.amount == 0 ? 0 : 1);
                                    break;
                                case 8:
                                    if (this.selectedItem[3] < 3) {
                                        this.setSubState(3);
                                    } else {
                                        DialogText.getInstance().setText(5, "\u4e0d\u53ef\u7ee7\u7eed\u5f3a\u5316!".toCharArray());
                                    }
                                    break;
                                case 9:
                                    if (this.selectedItem[4] < 6) {
                                        this.setSubState(4);
                                    } else {
                                        DialogText.getInstance().setText(5, "\u4e0d\u53ef\u7ee7\u7eed\u6253\u5b54!".toCharArray());
                                    }
                                    break;
                                case 10: {
                                    boolean hasEmptySocket = false;
                                    // selectedItem[4] counts the item's sockets and
                                    // selectedItem[5] onward hold their contents, 0 meaning empty.
                                    for (byte socket = 0; socket < this.selectedItem[4]; ++socket) {
                                        if (this.selectedItem[socket + 5] == 0) {
                                            hasEmptySocket = true;
                                            break;
                                        }
                                    }
                                    if (hasEmptySocket) {
                                        // Two passes over GameCore.effects[8]: the first counts
                                        // gems so the array can be sized exactly, the second
                                        // stores their slot numbers.
                                        this.selectableCount = 0;
                                        for (short slot = 0; slot < GameCore.effects[8].length; ++slot) {
                                            final short type = GameCore.effects[8][slot][0];
                                            final short id = GameCore.effects[8][slot][1];
                                            // Slot type 0 marks an empty inventory cell; a gem is
                                            // an entry whose stageTables record has 1 at [5].
                                            if (type != 0 && StageData.stageTables[type][id][5] == 1) {
                                                ++this.selectableCount;
                                            }
                                        }
                                        this.selectableIndexes = new short[this.selectableCount];
                                        this.selectableCount = 0;
                                        for (short slot = 0; slot < GameCore.effects[8].length; ++slot) {
                                            final short type = GameCore.effects[8][slot][0];
                                            final short id = GameCore.effects[8][slot][1];
                                            if (type != 0 && StageData.stageTables[type][id][5] == 1) {
                                                this.selectableIndexes[this.selectableCount] = slot;
                                                ++this.selectableCount;
                                            }
                                        }
                                        if (this.selectableCount > 0) {
                                            this.setSubState(5);
                                        } else {
                                            DialogText.getInstance().setText(5, "\u65e0\u53ef\u7528\u5b9d\u77f3!".toCharArray());
                                        }
                                    } else {
                                        DialogText.getInstance().setText(5, "\u65e0\u7a7a\u95f2\u51f9\u69fd!".toCharArray());
                                    }
                                    break;
                                }
                                default:
                                    this.closeRequested = true;
                                    // Codes 5 and 6 arrive here; setSubState prepares step 5 with
                                    // level 0 and step 6 with quantity 1.
                                    this.setSubState(GameMenu.skillChoices[this.amount][this.confirmIndex]);
                                    break;
                            }
                        } else if (GameScreen.consumeKey(8192)) {
                            this.setSubState(1);
                        }
                        break;
                    case 5:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                                this.setSubState(this.amount == 0 ? 0 : 1);
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            // The shortcut slot is clamped to 0..3.
                            this.level = --this.level < 0 ? 0 : this.level;
                        } else if (GameScreen.consumeKey(1)) {
                            this.level = ++this.level > 3 ? 3 : this.level;
                        } else if (GameScreen.consumeKey(4112)) {
                            GameCore.getInstance();
                            // Puts the chosen item into shortcut slot level; the step stays open
                            // so more slots can be set.
                            GameCore.setSlot(this.level, this.selectedItem[0], this.selectedItem[1]);
                            DialogText.getInstance().setText(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                        } else if (GameScreen.consumeKey(8192)) {
                            this.closeRequested = true;
                            this.setSubState(2);
                        }
                        break;
                    case 6:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                                this.onEnterScreen(this.menuIndex + 1);
                                this.setSubState(this.amount == 0 ? 0 : 1);
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            // The sell quantity runs 1..selectedItem[2] with wrap: from 1 stepping
                            // back gives the full stack, and past the stack it returns to 1.
                            this.level = --this.level <= 0 ? this.selectedItem[2] : this.level;
                        } else if (GameScreen.consumeKey(1)) {
                            this.level = ++this.level > this.selectedItem[2] ? 1 : this.level;
                        } else if (GameScreen.consumeKey(4112)) {
                            GameCore.getInstance();
                            // Sale pays base price stageTables[..][2] times quantity times 5: base
                            // 10 and 3 items pay 150 gold. consume then removes that many.
                            GameCore.addGold(StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][2]
                                    * this.level * 5);
                            GameCore.getInstance().consume(this.selectedItem[0], this.selectedItem[1], this.level);
                            DialogText.getInstance().setText(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                        } else if (GameScreen.consumeKey(8192)) {
                            this.closeRequested = true;
                            this.setSubState(2);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                        // When ShopMenu finishes, the step drops by 10 (13 to 3, 14 to 4, 15 to 5)
                        // and closeRequested makes the next draw restore the slot highlight.
                        if (!ShopMenu.getInstance().update()) {
                            GameView.messageBoxShown = false;
                            GameView.requestRedraw();
                            this.setSubState(this.subState - 10);
                            this.closeRequested = true;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Skill page: step 0 is the list, 1 assigns a shortcut, 2 confirms a rank upgrade, 3
            // waits on ShopMenu. selectedItem holds the skill indexes built by onEnterScreen(3).
            case 3:
                switch (this.subState) {
                    case 0:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                            }
                        } else if (GameScreen.consumeKey(8)) {
                            if (this.cursor == 0) {
                                this.changeScreen(0);
                            } else {
                                --this.cursor;
                            }
                            this.scrollOffset = --this.scrollOffset <= 0 ? 0 : this.scrollOffset;
                            if (this.cursor == 0) {
                                // With four visible rows the window snaps to start 0 at the first
                                // row and start 1 when the cursor reaches row 4.
                                setScroll(0);
                            } else if (this.cursor == 4) {
                                setScroll(1);
                            }
                        } else if (GameScreen.consumeKey(4)) {
                            this.cursor = ++this.cursor >= GameMenu.itemCount ? GameMenu.itemCount - 1 : this.cursor;
                            // The highlight row follows the cursor until the last visible row and
                            // stays there.
                            this.scrollOffset = this.cursor < GameMenu.visibleRows ? this.cursor : GameMenu.visibleRows - 1;
                            if (this.cursor == 0) {
                                setScroll(0);
                            } else if (this.cursor == 4) {
                                setScroll(1);
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            // Keys 2 and 1 pick between option 0 (shortcut) and option 1
                            // (upgrade).
                            this.selection = 0;
                        } else if (GameScreen.consumeKey(1)) {
                            this.selection = 1;
                        } else if (GameScreen.consumeKey(4112)) {
                            // The skill's requirement hsInfo[skill][1] must be at most
                            // GameCore.level before either option works; otherwise a message is
                            // shown.
                            if (GameData.hsInfo[this.selectedItem[this.cursor]][1] <= GameCore.level) {
                                switch (this.selection) {
                                    case 0:
                                        // A skill with hsInfo[skill][0] == -1 gets a message
                                        // instead of the shortcut step; the same marker makes a
                                        // rank increase refresh the player.
                                        if (GameData.hsInfo[this.selectedItem[this.cursor]][0] == -1) {
                                            DialogText.getInstance().setText(5,
                                                    "\u88ab\u52a8\u6280\u65e0\u9700\u8bbe\u7f6e".toCharArray());
                                        } else {
                                            this.subState = 1;
                                        }
                                        break;
                                    case 1:
                                        this.suppressCursor = false;
                                        // Ranks stop at 5.
                                        if (GameCore.skillRanks[this.selectedItem[this.cursor]] >= 5) {
                                            DialogText.getInstance().setText(5,
                                                    "\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7".toCharArray());
                                        } else {
                                            this.subState = 2;
                                            this.amount = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                DialogText.getInstance().setText(5, "\u672a\u4e60\u5f97\u8be5\u6280\u80fd".toCharArray());
                            }
                        } else if (GameScreen.consumeKey(8192)) {
                            this.changeScreen(0);
                        }
                        break;
                    case 1:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                                this.subState = 0;
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            this.subCursor = --this.subCursor < 0 ? 0 : this.subCursor;
                        } else if (GameScreen.consumeKey(1)) {
                            this.subCursor = ++this.subCursor > 3 ? 3 : this.subCursor;
                        } else if (GameScreen.consumeKey(4112)) {
                            GameCore.getInstance();
                            // Type 10 in a shortcut slot marks a skill; drawIcon draws such
                            // entries from hsInfo[id][5].
                            GameCore.setSlot(this.subCursor, 10, this.selectedItem[this.cursor]);
                            DialogText.getInstance().setText(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                        } else if (GameScreen.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 2:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                                this.subState = 0;
                                // The outcome is acted on only when the dialog is dismissed: 1
                                // (too little gold) opens ShopMenu with rewardTypes, 2 (paid)
                                // raises the rank.
                                switch (this.confirmIndex) {
                                    case 1:
                                        ShopMenu.getInstance().start(ShopMenu.rewardTypes, 2);
                                        this.subState = 3;
                                        GameView.messageBoxShown = true;
                                        break;
                                    case 2:
                                        GameCore.skillRanks[this.selectedItem[this.cursor]]++;
                                        if (GameData.hsInfo[this.selectedItem[this.cursor]][0] == -1) {
                                            GameCore.player.refresh();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (GameScreen.consumeKey(8)) {
                            this.amount = 0;
                        } else if (GameScreen.consumeKey(4)) {
                            this.amount = 1;
                        } else if (GameScreen.consumeKey(4112)) {
                            switch (this.amount) {
                                case 0:
                                    // Upgrade cost is current rank times hsInfo[skill][7]: rank 2
                                    // with 300 costs 600. Gold is taken here, before the rank
                                    // rises on dismissal.
                                    if (GameCore.gold < GameCore.skillRanks[this.selectedItem[this.cursor]]
                                            * GameData.hsInfo[this.selectedItem[this.cursor]][7]) {
                                        DialogText.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                        this.confirmIndex = 1;
                                    } else {
                                        GameCore.getInstance();
                                        GameCore.addGold(-GameCore.skillRanks[this.selectedItem[this.cursor]]
                                                * GameData.hsInfo[this.selectedItem[this.cursor]][7]);
                                        DialogText.getInstance().setText(5,
                                                "\u6280\u80fd\u5347\u7ea7\u6210\u529f".toCharArray());
                                        this.confirmIndex = 2;
                                    }
                                    break;
                                case 1:
                                    this.subState = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameScreen.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 3:
                        // Returns to the list once ShopMenu reports it has finished.
                        if (!ShopMenu.getInstance().update()) {
                            GameView.messageBoxShown = false;
                            GameView.requestRedraw();
                            this.subState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Move page; it is repainted every frame because the hero preview keeps animating.
            case 4:
                GameMenu.needsRepaint = true;
                if (GameView.confirming) {
                    if (GameScreen.consumeKey(12304)) {
                        GameView.confirming = false;
                    }
                } else if (GameScreen.consumeKey(8)) {
                    resetAnim();
                    if (this.cursor == 0) {
                        this.changeScreen(0);
                    } else {
                        --this.cursor;
                    }
                    this.scrollOffset = --this.scrollOffset <= 0 ? 0 : this.scrollOffset;
                    // Scrolling up shifts the window one row when the cursor rises above it.
                    if (GameMenu.windowStart > this.cursor) {
                        setScroll(--GameMenu.windowStart);
                    }
                } else if (GameScreen.consumeKey(4)) {
                    resetAnim();
                    this.cursor = ++this.cursor >= GameMenu.itemCount ? GameMenu.itemCount - 1 : this.cursor;
                    this.scrollOffset = this.cursor < GameMenu.visibleRows ? this.cursor : GameMenu.visibleRows - 1;
                    // Scrolling down keeps the cursor on the last visible row: with 5 rows, cursor
                    // 5 gives windowStart 1.
                    if (GameMenu.windowStart + GameMenu.visibleRows <= this.cursor) {
                        setScroll(this.cursor - GameMenu.visibleRows + 1);
                    }
                } else if (GameScreen.consumeKey(8192)) {
                    resetAnim();
                    this.changeScreen(0);
                }
                break;

            // Tier page with seven rows; each move recomputes the tier shown for the new row, and
            // row 5 also recomputes the combined score.
            case 5:
                if (GameView.confirming) {
                    if (GameScreen.consumeKey(12304)) {
                        GameView.confirming = false;
                    }
                } else if (GameScreen.consumeKey(8)) {
                    if (this.cursor == 0) {
                        this.changeScreen(0);
                    } else {
                        --this.cursor;
                    }
                    this.scrollOffset = --this.scrollOffset <= 0 ? 0 : this.scrollOffset;
                    updateTierIndex(this.cursor);
                    if (this.cursor == 5) {
                        this.updateScores();
                    }
                    // The window start is clamped to itemCount - visibleRows, which is 0 with
                    // seven rows shown out of seven.
                    setScroll(this.cursor <= GameMenu.itemCount - GameMenu.visibleRows ? this.cursor
                            : GameMenu.itemCount - GameMenu.visibleRows);
                } else if (GameScreen.consumeKey(4)) {
                    this.cursor = ++this.cursor >= GameMenu.itemCount ? GameMenu.itemCount - 1 : this.cursor;
                    this.scrollOffset = this.cursor < GameMenu.visibleRows ? this.cursor : GameMenu.visibleRows - 1;
                    setScroll(this.cursor >= GameMenu.visibleRows ? this.cursor - GameMenu.visibleRows + 1 : 0);
                    updateTierIndex(this.cursor);
                    if (this.cursor == 5) {
                        this.updateScores();
                    }
                } else if (GameScreen.consumeKey(8192)) {
                    this.changeScreen(0);
                }
                break;

            // Task page; while a dialog is open the frame advances the dialog text instead of
            // reading keys.
            case 6:
                if (!GameView.confirming) {
                    if (GameScreen.consumeKey(8)) {
                        if (this.cursor <= 0) {
                            this.changeScreen(0);
                        } else {
                            --this.cursor;
                        }
                        this.scrollOffset = --this.scrollOffset <= 0 ? 0 : this.scrollOffset;
                        setScroll(this.cursor <= GameMenu.itemCount - GameMenu.visibleRows ? this.cursor
                                : GameMenu.itemCount - GameMenu.visibleRows);
                    } else if (GameScreen.consumeKey(4) && GameMenu.itemCount > 0) {
                        // With no tasks the cursor cannot move down; otherwise it stops at the
                        // last task.
                        this.cursor = ++this.cursor > GameMenu.itemCount - 1
                                ? (GameMenu.itemCount - 1 < 0 ? 0 : (byte) (GameMenu.itemCount - 1)) : this.cursor;
                        this.scrollOffset = this.cursor < GameMenu.visibleRows ? this.cursor : GameMenu.visibleRows - 1;
                        setScroll(this.cursor >= GameMenu.visibleRows ? this.cursor - GameMenu.visibleRows + 1 : 0);
                    } else if (GameScreen.consumeKey(8192)) {
                        this.changeScreen(0);
                    }
                } else {
                    DialogText.getInstance().advanceText();
                    if (!GameView.confirming) {
                        GameView.requestRedraw();
                    }
                }
                break;

            // Shop page: a 6-column grid with subCursor as row and selection as column, then step
            // 2 the quantity box and step 3 the ShopMenu overlay.
            case 7:
                switch (this.subState) {
                    case 0:
                        if (GameScreen.consumeKey(8)) {
                            GameMenu.holdTimer = -10;
                            if (this.subCursor != 0) {
                                --this.subCursor;
                            }
                        } else if (GameScreen.consumeKey(4)) {
                            GameMenu.holdTimer = -10;
                            if ((this.subCursor + 1) * GameMenu.columnCount + this.selection < GameMenu.itemCount) {
                                ++this.subCursor;
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            GameMenu.holdTimer = -10;
                            --this.selection;
                            // Moving left past column 0 resets the grid and reloads the page.
                            if (this.selection < 0) {
                                this.selection = 0;
                                this.subCursor = 0;
                                this.setShopSubState(0, true);
                            }
                        } else if (GameScreen.consumeKey(1)) {
                            GameMenu.holdTimer = -10;
                            // Moving right is allowed before the last item, and column 5 always
                            // wraps to 0.
                            if (this.subCursor * GameMenu.columnCount + this.selection < GameMenu.itemCount - 1
                                    || this.selection == GameMenu.columnCount - 1) {
                                this.selection = ++this.selection > GameMenu.columnCount - 1 ? 0 : this.selection;
                            }
                        } else if (GameScreen.consumeKey(4112)) {
                            // Starts the quantity box with the price of one item, base price times
                            // 20.
                            this.amount = StageData.stageTables[GameData.shopData[0][this.subCursor * GameMenu.columnCount
                                    + this.selection][0]][GameData.shopData[0][this.subCursor * GameMenu.columnCount
                                    + this.selection][1]][2] * 20;
                            this.setShopSubState(2, false);
                            this.suppressCursor = false;
                        } else if (GameScreen.consumeKey(8192)) {
                            this.changeScreen(0);
                        }
                        break;
                    case 2:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(12304)) {
                                GameView.confirming = false;
                                // The purchase outcome is applied on dismissal: 1 opens ShopMenu,
                                // 2 reloads the grid.
                                switch (this.confirmIndex) {
                                    case 1:
                                        this.setShopSubState(0, false);
                                        ShopMenu.getInstance().start(ShopMenu.rewardTypes, 2);
                                        GameView.messageBoxShown = true;
                                        this.setShopSubState(3, false);
                                        break;
                                    case 2:
                                        this.setShopSubState(0, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            // Quantity runs 1..100 with wrap; the price is quantity times base
                            // price times 20, so 3 items with base 7 cost 420.
                            this.level = --this.level <= 0 ? 100 : this.level;
                            this.amount = this.level
                                    * StageData.stageTables[GameData.shopData[0][this.subCursor * GameMenu.columnCount
                                            + this.selection][0]][GameData.shopData[0][this.subCursor
                                            * GameMenu.columnCount + this.selection][1]][2] * 20;
                        } else if (GameScreen.consumeKey(1)) {
                            this.level = ++this.level > 100 ? 1 : this.level;
                            this.amount = this.level
                                    * StageData.stageTables[GameData.shopData[0][this.subCursor * GameMenu.columnCount
                                            + this.selection][0]][GameData.shopData[0][this.subCursor
                                            * GameMenu.columnCount + this.selection][1]][2] * 20;
                        } else if (GameScreen.consumeKey(4112)) {
                            if (GameCore.gold < this.amount) {
                                DialogText.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                this.confirmIndex = 1;
                            } else {
                                DialogText.getInstance().setText(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                                GameCore.getInstance();
                                GameCore.addGold(-this.amount);
                                // Adds a new record for the bought item with the quantity as its
                                // count.
                                GameCore.getInstance().addEffect(StageData.makeItemRecord(
                                        GameData.shopData[0][this.subCursor * GameMenu.columnCount + this.selection][0],
                                        GameData.shopData[0][this.subCursor * GameMenu.columnCount + this.selection][1],
                                        this.level));
                                this.confirmIndex = 2;
                            }
                        } else if (GameScreen.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 3:
                        if (!ShopMenu.getInstance().update()) {
                            GameView.messageBoxShown = false;
                            GameView.requestRedraw();
                            this.setShopSubState(0, false);
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Weapon page: cursor 0..4 are sockets and 5 the upgrade entry. This page confirms
            // with keys 16 or 4096 and closes dialogs with key 16.
            case 8:
                switch (this.subState) {
                    case 0:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(16)) {
                                GameView.confirming = false;
                                this.subState = 0;
                            }
                        } else if (GameScreen.consumeKey(2)) {
                            // Keys 2 and 1 jump between the socket column and the upgrade entry.
                            if (this.cursor == 5) {
                                this.cursor = 0;
                            }
                        } else if (GameScreen.consumeKey(1)) {
                            if (this.cursor < 5) {
                                this.cursor = 5;
                            }
                        } else if (GameScreen.consumeKey(8)) {
                            this.cursor = --this.cursor < 0 ? 0 : this.cursor;
                        } else if (GameScreen.consumeKey(4)) {
                            this.cursor = ++this.cursor > 4 ? 4 : this.cursor;
                        } else if (GameScreen.consumeKey(8192)) {
                            this.changeScreen(0);
                        } else if (GameScreen.consumeKey(16) || GameScreen.consumeKey(4096)) {
                            if (this.cursor == 5) {
                                // A cost of 0 means the last level is reached.
                                if (this.upgradeCosts[GameCore.weaponSlots[5] < 0 ? 0 : GameCore.weaponSlots[5]] == 0) {
                                    DialogText.getInstance().setText(5, "\u5df2\u8fbe\u6700\u597d\u7ea7\u522b\uff01".toCharArray());
                                    this.confirmIndex = 0;
                                } else {
                                    this.subState = 1;
                                }
                            } else {
                                // Collects gems whose stageTables record has 1 at [4], counting
                                // first so listItems is sized exactly.
                                int gemCount = 0;
                                for (int slot = 0; slot < GameCore.effects[8].length; ++slot) {
                                    if (GameCore.effects[8][slot][0] != 0
                                            && StageData.stageTables[GameCore.effects[8][slot][0]][GameCore.effects[8][slot][1]][4] == 1) {
                                        ++gemCount;
                                    }
                                }
                                this.listItems = new short[gemCount][];
                                int listIndex = 0;
                                for (int slot = 0; slot < GameCore.effects[8].length; ++slot) {
                                    if (GameCore.effects[8][slot][0] != 0
                                            && StageData.stageTables[GameCore.effects[8][slot][0]][GameCore.effects[8][slot][1]][4] == 1) {
                                        this.listItems[listIndex] = GameCore.effects[8][slot];
                                        ++listIndex;
                                    }
                                }
                                this.subState = 2;
                            }
                        }
                        break;
                    case 1:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(16)) {
                                GameView.confirming = false;
                                this.subState = 0;
                                if (this.confirmIndex == 1) {
                                    ShopMenu.getInstance().start(ShopMenu.rewardTypes, 2);
                                    GameView.messageBoxShown = true;
                                    this.setShopSubState(4, false);
                                }
                            }
                        } else if (GameScreen.consumeKey(16) || GameScreen.consumeKey(4096)) {
                            if (this.upgradeCosts[GameCore.weaponSlots[5] < 0 ? 0 : GameCore.weaponSlots[5]] == 0) {
                                DialogText.getInstance().setText(5, "\u5df2\u8fbe\u6700\u597d\u7ea7\u522b\uff01".toCharArray());
                                this.confirmIndex = 0;
                            } else if (GameCore.gold < this.upgradeCosts[GameCore.weaponSlots[5] < 0 ? 0 : GameCore.weaponSlots[5]]) {
                                DialogText.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                this.confirmIndex = 1;
                            } else {
                                // The upgrade moves level 0 or below to 1 and otherwise adds one;
                                // at level 3 it costs upgradeCosts[3] = 5000 and leaves level 4.
                                GameCore.gold -= this.upgradeCosts[GameCore.weaponSlots[5] < 0 ? 0 : GameCore.weaponSlots[5]];
                                if (GameCore.weaponSlots[5] <= 0) {
                                    GameCore.weaponSlots[5] = 1;
                                } else {
                                    GameCore.weaponSlots[5]++;
                                }
                                DialogText.getInstance().setText(5, "\u5f3a\u5316\u6210\u529f\uff01".toCharArray());
                                this.confirmIndex = 0;
                            }
                        } else if (GameScreen.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 2:
                        // The gem picker is 4 columns by 3 rows, indexes 0..11; keys 8 and 4 move
                        // a whole row of four.
                        if (GameScreen.consumeKey(2)) {
                            this.selection = --this.selection < 0 ? 0 : this.selection;
                        } else if (GameScreen.consumeKey(1)) {
                            this.selection = ++this.selection > 11 ? 11 : this.selection;
                        } else if (GameScreen.consumeKey(8)) {
                            if (this.selection > 3) {
                                this.selection -= 4;
                            }
                        } else if (GameScreen.consumeKey(4)) {
                            if (this.selection < 8) {
                                this.selection += 4;
                            }
                        } else if (GameScreen.consumeKey(16)) {
                            // Only an occupied gem cell opens the confirm step.
                            if (this.listItems.length > this.selection) {
                                this.subState = 3;
                            }
                        } else if (GameScreen.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 3:
                        if (GameView.confirming) {
                            if (GameScreen.consumeKey(16)) {
                                GameView.confirming = false;
                                this.subState = 0;
                            }
                        } else if (GameScreen.consumeKey(16) || GameScreen.consumeKey(4096)) {
                            // The gem's effects are applied and its id recorded in the socket.
                            GameCore.getInstance().applyEffects(8, this.listItems[this.selection][1]);
                            GameCore.weaponSlots[this.cursor] = this.listItems[this.selection][1];
                            DialogText.getInstance().setText(5, "\u9576\u5d4c\u6210\u529f\uff01".toCharArray());
                        } else if (GameScreen.consumeKey(8192)) {
                            this.subState = 2;
                        }
                        break;
                    case 4:
                        if (!ShopMenu.getInstance().update()) {
                            this.confirmIndex = 0;
                            GameView.messageBoxShown = false;
                            GameView.requestRedraw();
                            this.setShopSubState(0, false);
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Map page: held keys scroll the camera 6 pixels per frame.
            case 10:
                if (GameScreen.isKeyHeld(8)) {
                    this.cameraY -= 6;
                } else if (GameScreen.isKeyHeld(4)) {
                    this.cameraY += 6;
                } else if (GameScreen.isKeyHeld(2)) {
                    this.cameraX -= 6;
                } else if (GameScreen.isKeyHeld(1)) {
                    this.cameraX += 6;
                } else if (GameScreen.consumeKey(8192)) {
                    this.changeScreen(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets the shop page step; reload resets the grid cursor and recounts items, and step 2 starts
     * the quantity at 1.
     */
    private void setShopSubState(final int state, final boolean reload) {
        this.subState = state;
        if (reload) {
            this.selection = 0;
            this.subCursor = 0;
            this.onEnterScreen(7);
        }
        switch (state) {
            case 2:
                this.level = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the page 2 step and prepares it; the loop lets step 1 fall back to step 0 when the
     * category is empty. Every path ends with a player refresh.
     */
    private void setSubState(int subState) {
        while (true) {
            this.subState = subState;
            switch (subState) {
                case 1:
                    // A cursor left past the end of a shorter list is reset to the first cell.
                    if (this.selection * 6 + this.subCursor >= GameMenu.itemCount) {
                        this.selection = 0;
                        this.subCursor = 0;
                    }
                    if (GameMenu.itemCount <= 0) {
                        subState = 0;
                        continue;
                    }
                    break;
                case 2:
                    this.confirmIndex = 0;
                    break;
                case 5:
                    this.level = 0;
                    this.pageIndex = 0;
                    break;
                case 6:
                    this.level = 1;
                    break;
                default:
                    break;
            }
            GameCore.player.refresh();
            return;
        }
    }

    /**
     * Builds the data each page reads before its input and drawing: itemCount, visibleRows and,
     * for pages 3 and 6, the index list in selectedItem.
     */
    public final void onEnterScreen(final int screen) {
        switch (screen) {
            case 2: {
                setLayout(3, 6);
                GameMenu.itemCount = 0;
                // Counts up to the last slot with a non-zero count, scanning from the end, so gaps
                // before it stay in the grid: counts 3, 0, 5, 0, 0 give 3 items.
                for (int slot = GameCore.effects[this.cursor + 2].length - 1; slot >= 0; --slot) {
                    if (GameCore.effects[this.cursor + 2][slot][2] != 0) {
                        GameMenu.itemCount = slot + 1;
                        break;
                    }
                }
                GameMenu.windowStart = 0;
                this.selection = 0;
                this.subCursor = 0;
                break;
            }
            case 3: {
                GameMenu.visibleRows = 4;
                GameMenu.itemCount = 0;
                for (short skill = 0; skill < GameData.hsInfo.length; ++skill) {
                    // A negative requirement names a bit of GameCore.learnedSkills (-3 tests bit
                    // 3, mask 8); a non-negative one is a level the player must reach.
                    if (GameData.hsInfo[skill][1] < 0) {
                        if ((GameCore.learnedSkills & 1 << -GameData.hsInfo[skill][1]) != 0) {
                            ++GameMenu.itemCount;
                        }
                    } else if (GameData.hsInfo[skill][1] <= GameCore.level) {
                        ++GameMenu.itemCount;
                    }
                }
                // Second pass fills the array sized by the first.
                this.selectedItem = new short[GameMenu.itemCount];
                GameMenu.itemCount = 0;
                for (short skill = 0; skill < GameData.hsInfo.length; ++skill) {
                    if (GameData.hsInfo[skill][1] < 0) {
                        if ((GameCore.learnedSkills & 1 << -GameData.hsInfo[skill][1]) != 0) {
                            this.selectedItem[GameMenu.itemCount] = skill;
                            ++GameMenu.itemCount;
                        }
                    } else if (GameData.hsInfo[skill][1] <= GameCore.level) {
                        this.selectedItem[GameMenu.itemCount] = skill;
                        ++GameMenu.itemCount;
                    }
                }
                // Clears the fields that the status drawing reuses.
                this.cameraX = 0;
                this.cameraY = 0;
                break;
            }
            case 4:
                GameMenu.visibleRows = 5;
                GameMenu.itemCount = GameData.hkfExtra.length;
                break;
            case 5:
                GameMenu.visibleRows = 7;
                GameMenu.itemCount = 7;
                updateTierIndex(0);
                break;
            case 6: {
                GameMenu.visibleRows = 4;
                GameMenu.itemCount = 0;
                // Counts tasks with a flag in 1..98 or -1, skipping index 0.
                for (byte task = 1; task < GameData.tTable.length; ++task) {
                    if ((GameData.flags[task] > 0 && GameData.flags[task] < 99)
                            || GameData.flags[task] == -1) {
                        ++GameMenu.itemCount;
                    }
                }
                this.selectedItem = new short[GameMenu.itemCount];
                int listIndex = 0;
                // Active tasks are listed first, highest index first, followed by those flagged
                // -1.
                for (byte task = (byte) (GameData.tTable.length - 1); task > 0; --task) {
                    if (GameData.flags[task] > 0 && GameData.flags[task] < 99) {
                        this.selectedItem[listIndex] = task;
                        ++listIndex;
                    }
                }
                for (byte task = (byte) (GameData.tTable.length - 1); task > 0; --task) {
                    if (GameData.flags[task] == -1) {
                        this.selectedItem[listIndex] = task;
                        ++listIndex;
                    }
                }
                break;
            }
            case 7:
                setLayout(4, 6);
                GameMenu.itemCount = 0;
                // Counts every entry of shop table 0.
                for (int slot = 0; slot < GameData.shopData[0].length; ++slot) {
                    ++GameMenu.itemCount;
                }
                break;
            case 10:
                // Maps the player into map coordinates scaled by 3/64 and centres the view:
                // player.x 640 gives 640 * 3 >> 6 = 30 past the stage rectangle's corner.
                this.cameraX = -120 + this.mapRects[GameData.stageIndex][0]
                        + (GameCore.player.x * 3 >> 6);
                this.cameraY = -176 + this.mapRects[GameData.stageIndex][1]
                        + (GameCore.player.y * 3 >> 6);
                break;
            default:
                break;
        }
    }

    /**
     * 左右键调节音乐音量
     */
    public static void resetAnimIfNeeded() {
        if (GameScreen.consumeKey(1)) {
            if (MusicPlayer.musicEnabled < 8) {
                ++MusicPlayer.musicEnabled;
                MusicPlayer.playTrack(MusicPlayer.currentTrack);
            }
        } else if (GameScreen.consumeKey(2)
                && MusicPlayer.musicEnabled > 0) {
            --MusicPlayer.musicEnabled;
            MusicPlayer.playTrack(MusicPlayer.currentTrack);
        }
    }

    /**
     * Clears the page and every cursor, returning to the tab bar.
     */
    private void resetCursor() {
        this.screen = 0;
        this.subState = 0;
        this.menuIndex = 0;
        this.cursor = 0;
        this.selection = 0;
        this.subCursor = 0;
        this.amount = 0;
        this.confirmIndex = 0;
    }

    /**
     * Clears the cursors and list window for a new page without changing screen or menuIndex.
     */
    private void resetSelection() {
        this.subState = 0;
        this.cursor = 0;
        this.selection = 0;
        this.subCursor = 0;
        this.amount = 0;
        this.confirmIndex = 0;
        this.scrollOffset = 0;
        GameMenu.windowStart = 0;
    }

    /**
     * Gives focus to a page with every cursor reset; the loop lets page 3 fall back to the tab bar
     * when its list is empty.
     */
    public final void changeScreen(int screen) {
        while (true) {
            this.screen = (byte) screen;
            this.subState = 0;
            this.cursor = 0;
            this.selection = 0;
            this.subCursor = 0;
            this.amount = 0;
            this.confirmIndex = 0;
            switch (screen) {
                case 0:
                    GameView.requestRedraw();
                    break;
                case 3:
                    if (GameMenu.itemCount == 0) {
                        screen = 0;
                        continue;
                    }
                    // Page 3 starts on option 1 of its two options.
                    this.selection = 1;
                    break;
                default:
                    break;
            }
            break;
        }
        GameMenu.needsRepaint = true;
    }

    /**
     * Draws the first n layout rows, chosen by type code [0]: 0 nested colour bands, 1 a grid of
     * them, 3 a number, 4 a tile, 5 a frame, 6 a glyph string, 7 lines, 8 a framed panel, 9 a run
     * of glyph strings. Positions pass through toScreenCoord.
     */
    private void drawSpriteList(final Graphics graphics, final short[][] array, final int n) {
        for (int index = 0; index < n; ++index) {
            switch (array[index][0]) {
                case 0: {
                    final int x = toScreenCoord(array[index][1], 0);
                    final int y = toScreenCoord(array[index][2], 1);
                    final short width = array[index][3];
                    final short height = array[index][4];
                    // Trailing entries are palette indexes, one per band from the outside in.
                    final int[] colors = new int[array[index].length - 5];
                    for (int i = 0; i < colors.length; ++i) {
                        colors[i] = GameMenu.palette[array[index][i + 5]];
                    }
                    fillBands(graphics, x, y, width, height, colors);
                    break;
                }
                case 1: {
                    // Packs grid size as rows * 100 + columns: 304 means 3 rows of 4 columns.
                    final int rows = array[index][1] / 100;
                    final int columns = array[index][1] % 100;
                    final int x = toScreenCoord(array[index][2], 0);
                    final int y = toScreenCoord(array[index][3], 1);
                    final short width = array[index][4];
                    final short height = array[index][5];
                    final short gapX = array[index][6];
                    final short gapY = array[index][7];
                    final int[] colors = new int[array[index].length - 8];
                    for (int i = 0; i < colors.length; ++i) {
                        colors[i] = GameMenu.palette[array[index][i + 8]];
                    }
                    for (int col = 0; col < columns; ++col) {
                        for (int row = 0; row < rows; ++row) {
                            fillBands(graphics, x + col * (width + gapX), y + row * (height + gapY), width, height, colors);
                        }
                    }
                    break;
                }
                case 3: {
                    final short value = array[index][1];
                    final int x = toScreenCoord(array[index][2], 0);
                    final int y = toScreenCoord(array[index][3], 1);
                    final short style = array[index][4];
                    final short sizeIndex = array[index][5];
                    HudRenderer.drawNumber(graphics, value, x, y, style, GameMenu.cellSizes[sizeIndex]);
                    break;
                }
                case 4: {
                    final short tile = array[index][1];
                    final int x = toScreenCoord(array[index][2], 0);
                    final int y = toScreenCoord(array[index][3], 1);
                    final short flag = array[index][4];
                    uiTiles.drawTile(graphics, tile, x, y, flag);
                    break;
                }
                case 5: {
                    final short frame = array[index][1];
                    final int x = toScreenCoord(array[index][2], 0);
                    final int y = toScreenCoord(array[index][3], 1);
                    uiTiles.drawFrameAt(graphics, frame, x, y);
                    break;
                }
                case 6: {
                    final short set = array[index][1];
                    final short entry = array[index][2];
                    final short style = array[index][3];
                    final int x = toScreenCoord(array[index][4], 0);
                    final int y = toScreenCoord(array[index][5], 1);
                    final short anchor = array[index][6];
                    HudRenderer.drawGlyphs(graphics, spriteSets[set][entry], style, x, y, anchor);
                    break;
                }
                case 7: {
                    final short[] line = array[index];
                    int lineX = 0;
                    int lineY = 0;
                    final int mode = line[1];
                    final int segmentCount = line.length - 4;
                    // Mode 2 draws one horizontal line per trailing colour, each one pixel lower.
                    if (mode == 2) {
                        final int rows = line.length - 5;
                        final int x = toScreenCoord(line[2], 0);
                        final int y = toScreenCoord(line[3], 1);
                        final int endX = x + line[4];
                        for (int row = 0; row < rows; ++row) {
                            graphics.setColor(GameMenu.palette[line[row + 5]]);
                            graphics.drawLine(x, y + row, endX, y + row);
                        }
                    } else {
                        // Modes 0 and 1 draw pairs of segments: mode 0 horizontal with an
                        // accumulating start x, mode 1 vertical at a fixed x (120 when line[2] is
                        // -1, else line[2] + 32).
                        for (int segment = 0; segment < segmentCount >> 1; ++segment) {
                            graphics.setColor(GameMenu.palette[line[4 + (segment << 1) + 1]]);
                            final int x = toScreenCoord(line[2 + (segment << 1)], 0);
                            final int y = toScreenCoord(line[3], 1);
                            if (mode == 0) {
                                lineX += x;
                                final int endX = lineX + line[4 + (segment << 1)];
                                lineY = y;
                                graphics.drawLine(lineX, lineY, endX, y);
                            } else if (mode == 1) {
                                if (segment == 0) {
                                    lineY += y;
                                } else {
                                    lineY += x;
                                }
                                final int endY = lineY + line[4 + (segment << 1)];
                                final int fixedX = line[2] == -1 ? 120 : line[2] + 32;
                                lineX = fixedX;
                                graphics.drawLine(lineX, lineY, fixedX, endY);
                            }
                        }
                    }
                    break;
                }
                case 8: {
                    drawSprite(graphics, array[index]);
                    break;
                }
                case 9: {
                    final short set = array[index][1];
                    final short first = array[index][2];
                    final short count = array[index][3];
                    final short style = array[index][4];
                    int x = toScreenCoord(array[index][5], 0);
                    int y = toScreenCoord(array[index][6], 1);
                    final short direction = array[index][7];
                    final short step = array[index][8];
                    final short anchor = array[index][9];
                    // Stepping back once first lets the in-loop step put the first glyph at the
                    // given start.
                    if (direction == 0) {
                        x -= step;
                    } else {
                        y -= step;
                    }
                    for (int i = 0; i < count; ++i) {
                        if (direction == 0) {
                            x += step;
                        } else {
                            y += step;
                        }
                        HudRenderer.drawGlyphs(graphics, spriteSets[set][i + first], style, x, y, anchor);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Layout coordinates are offsets from the centre of a 240 by 320 screen: x adds 120 and y adds
     * 160.
     */
    private static int toScreenCoord(final short v, final int axis) {
        int coord = v;
        if (axis == 0) {
            coord = v + 120;
        } else if (axis == 1) {
            coord = v + 160;
        }
        return coord;
    }

    /**
     * Draws a layout type 8 panel: [8, x, y, width, height, style, ring colours...]. Style 2 tiles
     * frame 41 inside the rings under a clip; ring 0 is drawn as two overlapping rectangles so its
     * corners are cut, and inner rings step in by one pixel.
     */
    private void drawSprite(final Graphics graphics, final short[] array) {
        int screenX = toScreenCoord(array[1], 0);
        int screenY = toScreenCoord(array[2], 1);
        final short width = array[3];
        final short height = array[4];
        final short style = array[5];
        // One ring per trailing palette index: {8, -78, -76, 58, 90, 2, 3, 2, 0} has rings in
        // palette colours 3, 2 and 0.
        final int[] array2 = new int[array.length - 6];
        if (style == 2) {
            HudRenderer.setClipEnabled(true);
            HudRenderer.setClipRect(screenX + array2.length, screenY + array2.length, width - (array2.length << 1) + 1, height - (array2.length << 1) + 1);
            final int tileWidth = GameMenu.uiTiles.getTileWidth(41);
            final int tileHeight = GameMenu.uiTiles.getTileHeight(41);
            // Rounds up, so a width of 58 with 16-pixel tiles needs 4 columns.
            final int columns = width / tileWidth + ((width % tileWidth > 0) ? 1 : 0);
            final int rows = height / tileHeight + ((height % tileHeight > 0) ? 1 : 0);
            for (int i = 0; i < columns; ++i) {
                for (int j = 0; j < rows; ++j) {
                    GameMenu.uiTiles.drawTile(graphics, 41, screenX + array2.length + i * tileWidth, screenY + array2.length + j * tileHeight, 0);
                }
            }
            HudRenderer.setClipEnabled(false);
        }
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = GameMenu.palette[array[i + 6]];
            if (i == 0) {
                graphics.setColor(array2[i]);
                graphics.drawRect(screenX, screenY + 1, width, height - 2);
                graphics.drawRect(screenX + 1, screenY, width - 2, height);
            } else {
                graphics.setColor(array2[i]);
                graphics.drawRect(screenX + i, screenY + i, width - (i << 1), height - (i << 1));
            }
        }
        // Panels at least 32 pixels high get corner frames 48 and 51.
        if (height >= 32) {
            GameMenu.uiTiles.drawFrameAt(graphics, 48, screenX, screenY);
            GameMenu.uiTiles.drawFrameAt(graphics, 51, screenX + width, screenY + height);
        }
    }

    /**
     * Same as drawSprite, but the corner frames are drawn only when corners is set.
     */
    private void drawSpriteBorder(final Graphics graphics, final short[] array, final boolean corners) {
        int screenX = toScreenCoord(array[1], 0);
        int screenY = toScreenCoord(array[2], 1);
        final short width = array[3];
        final short height = array[4];
        final short style = array[5];
        final int[] array2 = new int[array.length - 6];
        if (style == 2) {
            HudRenderer.setClipEnabled(true);
            HudRenderer.setClipRect(screenX + array2.length, screenY + array2.length, width - (array2.length << 1) + 1, height - (array2.length << 1) + 1);
            final int tileWidth = GameMenu.uiTiles.getTileWidth(41);
            final int tileHeight = GameMenu.uiTiles.getTileHeight(41);
            final int columns = width / tileWidth + ((width % tileWidth > 0) ? 1 : 0);
            final int rows = height / tileHeight + ((height % tileHeight > 0) ? 1 : 0);
            for (int i = 0; i < columns; ++i) {
                for (int j = 0; j < rows; ++j) {
                    GameMenu.uiTiles.drawTile(graphics, 41, screenX + array2.length + i * tileWidth, screenY + array2.length + j * tileHeight, 0);
                }
            }
            HudRenderer.setClipEnabled(false);
        }
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = GameMenu.palette[array[i + 6]];
            if (i == 0) {
                graphics.setColor(array2[i]);
                graphics.drawRect(screenX, screenY + 1, width, height - 2);
                graphics.drawRect(screenX + 1, screenY, width - 2, height);
            } else {
                graphics.setColor(array2[i]);
                graphics.drawRect(screenX + i, screenY + i, width - (i << 1), height - (i << 1));
            }
        }
        if (corners && height >= 32) {
            GameMenu.uiTiles.drawFrameAt(graphics, 48, screenX, screenY);
            GameMenu.uiTiles.drawFrameAt(graphics, 51, screenX + width, screenY + height);
        }
    }

    /**
     * Draws the tab menu: when needsRepaint is set it draws the common layout, the current tab's
     * layout and the page, then clears the flag. Some tabs then draw again or set the flag once
     * more so they keep animating.
     */
    public final void paint(final Graphics graphics) {
        if (GameMenu.needsRepaint) {
            final int layoutCount = layoutData.length;
            // The cache has one entry per layout row and is filled in order of the common rows.
            if (layoutCache == null) {
                layoutCache = new short[layoutCount][];
            }
            final short[][] array = new short[layoutCount][];
            // 公共布局（页签 0）缓存，当前页签的布局每次重新取出
            int commonCount = 0;
            int pageCount = 0;
            for (int i = 0; i < layoutCount; ++i) {
                if (layoutData[i][0] == 0) {
                    // Each common row is copied once without its page column; the current tab's
                    // rows are copied fresh on every redraw.
                    if (layoutCache[commonCount] == null) {
                        layoutCache[commonCount] = new short[layoutData[i].length - 1];
                        System.arraycopy(layoutData[i], 1, layoutCache[commonCount], 0, layoutCache[commonCount].length);
                    }
                    ++commonCount;
                } else if (layoutData[i][0] == this.menuIndex + 1) {
                    array[pageCount] = new short[layoutData[i].length - 1];
                    System.arraycopy(layoutData[i], 1, array[pageCount], 0, array[pageCount].length);
                    ++pageCount;
                }
            }

            this.drawSpriteList(graphics, layoutCache, commonCount);
            this.drawSpriteList(graphics, array, pageCount);

            // On the tab bar the page for the highlighted tab is drawn as a preview; with focus
            // inside, screen names the same page.
            switch (this.screen) {
                case 0:
                    switch (this.menuIndex + 1) {
                        case 1:
                            this.drawStatusPage(graphics);
                            break;
                        case 2:
                            this.drawCharScreen(graphics);
                            break;
                        case 3:
                            this.drawSkillPage(graphics);
                            break;
                        case 4:
                            this.drawMovePage(graphics);
                            break;
                        case 5:
                            this.drawUpgrade(graphics);
                            break;
                        case 6:
                            this.drawTaskPage(graphics);
                            break;
                        case 7:
                            this.drawShopPage(graphics);
                            break;
                        case 8:
                            this.drawWeaponPage(graphics);
                            break;
                        case 10:
                            this.drawMapRects(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    this.drawStatusPage(graphics);
                    break;
                case 2:
                    this.drawCharScreen(graphics);
                    break;
                case 3:
                    this.drawSkillPage(graphics);
                    break;
                case 4:
                    this.drawMovePage(graphics);
                    break;
                case 5:
                    this.drawUpgrade(graphics);
                    break;
                case 6:
                    this.drawTaskPage(graphics);
                    break;
                case 7:
                    this.drawShopPage(graphics);
                    break;
                case 8:
                    this.drawWeaponPage(graphics);
                    break;
                case 10:
                    this.drawMapRects(graphics);
                    break;
                default:
                    break;
            }

            GameMenu.needsRepaint = false;
        }
        // The status tab draws its frame and the hero's animation on every call, even without a
        // redraw.
        if (this.menuIndex + 1 == 1) {
            this.drawSprite(graphics, new short[] { 8, -78, -76, 58, 90, 2, 3, 2, 0 });
            GameView.actors[GameView.mapItemCount].animate(graphics, 1, 70, 156);
            return;
        }
        // The skill and weapon tabs keep needsRepaint set so their contents are drawn again next
        // frame.
        if (this.menuIndex + 1 == 3) {
            GameMenu.needsRepaint = true;
            return;
        }
        if (this.menuIndex + 1 == 8) {
            GameMenu.needsRepaint = true;
        }
    }

    /**
     * Help page of the system menu: five lines of helpLabels from page onward, 25 pixels apart and
     * centred, with a scroll bar from 0 to the last start.
     */
    public final void drawStoryPage(final Graphics graphics,
            final int page) {
        this.suppressCursor = true;
        this.drawBox(graphics, 28, 32, 56, 176, 208, true);
        this.drawRoundPanel(graphics, 32, 56, 176, 208);
        this.drawBox(graphics, 25, 54, 100, 130, 135, true);
        // The thumb's range is helpLabels.length - 5, the largest top line handleInput allows.
        drawScrollBar(graphics, 140, page,
                this.helpLabels.length - 5, 40, 97);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[7][7], 1, 107,
                80, 0);
        graphics.setColor(16777215);
        for (byte line = 0; line < 5; ++line) {
            if (line + page < this.helpLabels.length) {
                graphics.drawString(this.helpLabels[line + page], 120,
                        108 + line * 25, 17);
            }
        }
    }

    /**
     * The same page filled from TitleMenu.aboutText.
     */
    public final void drawHelpPage(final Graphics graphics, final int page) {
        this.suppressCursor = true;
        this.drawBox(graphics, 28, 32, 56, 176, 208, true);
        this.drawRoundPanel(graphics, 32, 56, 176, 208);
        this.drawBox(graphics, 25, 54, 100, 130, 135, true);
        drawScrollBar(graphics, 140, page,
                TitleMenu.aboutText.length - 5, 40, 97);
        HudRenderer.drawGlyphs(graphics, TitleMenu.menuLabels[4], 0, 120, 85,
                2);
        graphics.setColor(16777215);
        for (byte line = 0; line < 5; ++line) {
            if (line + page < TitleMenu.aboutText.length) {
                graphics.drawString(TitleMenu.aboutText[line + page], 120,
                        108 + line * 25, 17);
            }
        }
    }

    /**
     * Shop page: a 6 by 4 grid of shop table 0, the highlighted item's details, and the quantity
     * box in step 2.
     */
    private void drawShopPage(final Graphics graphics) {
        this.drawBox(graphics, 28, 42, 81, 158, 95, true);
        for (int col = 0; col < 6; ++col) {
            for (int row = 0; row < 4; ++row) {
                this.drawBox(graphics, 28, 50 + col * 21, 86 + row * 21,
                        20, 20, true);
            }
        }
        drawScrollBar(graphics, 92, this.subCursor,
                GameMenu.itemCount / GameMenu.columnCount - 1, 190, 81);
        switch (this.subState) {
            case 0:
            case 1:
            case 2:
                this.drawHeader(graphics, 6);
                this.drawSprite(graphics, new short[] { 8, -76, 20, 152, 58, 2, 3, 2, 0 });
                for (byte item = 0; item < GameMenu.itemCount; ++item) {
                    if (this.screen == 7
                            && this.subCursor * GameMenu.columnCount + this.selection == item) {
                        this.drawBox(graphics, 27,
                                50 + item % GameMenu.columnCount * 21, 86 + item
                                        / GameMenu.columnCount * 21, 20,
                                20, true);
                    }
                    // Only cells that fit in rowCount * columnCount are drawn.
                    if (item < GameMenu.rowCount
                            * GameMenu.columnCount) {
                        drawIcon(graphics,
                                GameData.shopData[0][item][0],
                                GameData.shopData[0][item][1],
                                52 + item % GameMenu.columnCount * 21,
                                88 + item / GameMenu.columnCount * 21);
                    }
                }
                if (this.screen == 7) {
                    // The selected goods' type and id are parked in cameraX and cameraY to look up
                    // its record.
                    this.cameraX = GameData.shopData[0][this.subCursor
                            * GameMenu.columnCount + this.selection][0];
                    this.cameraY = GameData.shopData[0][this.subCursor
                            * GameMenu.columnCount + this.selection][1];
                    final short[] effectRecord = StageData.stageTables[this.cameraX][this.cameraY];
                    drawItemIcon(graphics, this.cameraX, this.cameraY,
                            58, 188, 0);
                    graphics.setColor(6965292);
                    HudRenderer.drawGlyphs(graphics,
                            GameMenu.spriteSets[1][0], -1, 106, 188, 0);
                    // Shows the level requirement at [1] and the price, base price at [2] times
                    // 20.
                    HudRenderer.drawNumber(graphics, effectRecord[1], 146, 189, 1,
                            24);
                    HudRenderer.drawGlyphs(graphics,
                            GameMenu.spriteSets[3][8], -1, 52, 206, 0);
                    HudRenderer.drawNumber(graphics, effectRecord[2] * 20, 84, 208,
                            1, 20);
                    // Attribute pairs at [6 + 2i] and [7 + 2i] alternate columns: the first goes
                    // to the right column on the top line and later ones fill two columns below.
                    for (byte attr = 0; attr < effectRecord[5]; ++attr) {
                        graphics.setColor(6965292);
                        HudRenderer.drawGlyphs(graphics,
                                GameMenu.spriteSets[2][effectRecord[6 + (attr << 1)]],
                                -1, 118 - attr % 2 * 66, 206 + (attr + 1)
                                        / 2 * 15, 0);
                        HudRenderer.drawNumber(graphics,
                                effectRecord[7 + (attr << 1)], 149 - attr % 2
                                        * 66, 208 + (attr + 1) / 2 * 15, 1, 0);
                    }
                }
                break;
            default:
                break;
        }
        drawFooter(graphics);
        switch (this.subState) {
            case 2:
                this.drawQuantity(graphics, GameData.shopData[0][this.subCursor
                        * GameMenu.columnCount + this.selection],
                        this.level);
                break;
            default:
                break;
        }
        drawFooter(graphics);
    }

    /**
     * Task page: names of the tasks in selectedItem under the window, grey for flag -1, and the
     * description of the task at the cursor.
     */
    private void drawTaskPage(final Graphics graphics) {
        this.suppressCursor = true;
        this.drawHeader(graphics, 5);
        this.drawSpriteBorder(graphics, new short[] { 8, -75, 19, 150, 58, 2, 3, 2, 0 }, false);
        drawScrollBar(graphics, 90, this.cursor, GameMenu.itemCount, 190, 81);
        for (byte row = 0; row < GameMenu.visibleRows; ++row) {
            this.drawBox(graphics, 28, 45, 81 + row * 23, 140, 23, true);
            // The highlight box is drawn only while the page has focus and tasks exist.
            if (this.screen == 6 && this.scrollOffset == row && GameMenu.itemCount > 0) {
                this.drawBox(graphics, 27, 45, 81 + this.scrollOffset * 23, 140, 23, true);
            }
            if (GameMenu.itemCount > 0) {
                if (GameMenu.windowStart + row < GameMenu.itemCount) {
                    if (GameData.flags[this.selectedItem[row + GameMenu.windowStart]] == -1) {
                        graphics.setColor(6118749);
                    } else {
                        graphics.setColor(16765491);
                    }
                    HudRenderer.drawGlyphs(graphics, GameData.tTable[this.selectedItem[row + GameMenu.windowStart]],
                            -1, 120, 92 + row * 23, 2);
                } else {
                    graphics.setColor(16777215);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][12], -1, 120, 92 + row * 23, 2);
                }
            } else {
                graphics.setColor(16777215);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][12], -1, 120, 92 + row * 23, 2);
            }
        }
        if (this.screen == 6 && this.cursor < GameMenu.itemCount) {
            graphics.setColor(65280);
            // Description glyphs wrap at 12 per line, 12 pixels apart.
            for (int i = 0; i < GameData.tInfo[this.selectedItem[this.cursor]].length; ++i) {
                HudRenderer.drawGlyph(graphics, GameData.tInfo[this.selectedItem[this.cursor]][i], -1,
                        50 + i % 12 * 12, 186 + i / 12 * 12);
            }
        }
        drawFooter(graphics);
    }

    /**
     * Keeps the window start at 0 or above; larger values are stored unchanged.
     */
    public static void setScroll(final int start) {
        if (start < 0) {
            GameMenu.windowStart = 0;
            return;
        }
        GameMenu.windowStart = start;
    }

    /**
     * Move page: clipped preview of the move at the cursor, the list of move names, and the name,
     * details and key picture of that move.
     */
    private void drawMovePage(final Graphics graphics) {
        this.suppressCursor = true;
        this.drawHeader(graphics, 3);
        this.drawSprite(graphics, new short[] { 8, -73, 27, 147, 62, 2, 3, 2, 0 });
        this.drawSprite(graphics, new short[] { 8, 0, -80, 78, 100, 2, 3, 2, 0 });
        if (this.cursor < GameData.hkfExtra.length) {
            HudRenderer.setClipEnabled(true);
            HudRenderer.setClipRect(124, 81, 72, 100);
            // The preview plays the move under the cursor through the shared move animation state.
            GameMenu.selectedIndex = this.cursor;
            animateMove(graphics, 160, 160);
            HudRenderer.setClipEnabled(false);
        }
        drawScrollBar(graphics, 94, this.cursor, GameMenu.itemCount, 46, 81);
        for (byte row = 0; row < GameMenu.visibleRows; ++row) {
            this.drawBox(graphics, 28, 53, 81 + row * 20, 67, 19, true);
            // Rows past the end of the list are drawn as empty boxes and the loop stops.
            if (GameMenu.windowStart + row >= GameMenu.itemCount) {
                break;
            }
            if (this.screen == 4 && this.cursor == GameMenu.windowStart + row) {
                this.drawBox(graphics, 27, 53, 81 + row * 20, 67, 19, true);
            }
            if (this.screen == 4 && this.cursor == GameMenu.windowStart + row) {
                graphics.setColor(16705972);
                HudRenderer.drawGlyphs(graphics, GameData.hkfTable[GameMenu.windowStart + row], -1, 55, 91 + row * 20, 1);
            } else {
                graphics.setColor(10385735);
                HudRenderer.drawGlyphs(graphics, GameData.hkfTable[GameMenu.windowStart + row], 5, 55, 91 + row * 20, 1);
            }
        }
        if (this.screen == 4) {
            graphics.setColor(65280);
            HudRenderer.drawGlyphs(graphics, GameData.hkfTable[this.cursor], -1, 62, 193, 0);
            HudRenderer.drawGlyphs(graphics, GameData.hkfInfo[this.cursor], -1, 50, 235, 0);
            GameMenu.keyTiles.drawAt(graphics, 90, 228, 13 + this.cursor);
        }
    }

    /** The buy box: the goods {type, id}, the quantity between arrows and the total price. */
    private void drawQuantity(final Graphics graphics, final byte[] goods, final int count) {
        this.drawBox(graphics, 28, 56, 106, 128, 111, true);
        this.drawRoundPanel(graphics, 56, 106, 128, 111);
        graphics.setColor(6965292);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][7],
                -1, 120, 136, 3);
        drawItemIcon(graphics, goods[0], goods[1], 120, 150, 3);
        graphics.setColor(6965292);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][3],
                -1, 82, 156, 0);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][4],
                -1, 82, 172, 0);
        graphics.setColor(16711680);
        // Arrows sit either side of the count, at 120 and 165.
        HudRenderer.drawArrow(graphics, 120, 156, 5, 0);
        HudRenderer.drawArrow(graphics, 165, 156, 5, 1);
        HudRenderer.drawNumber(graphics, count, 144, 162, 1, 3);
        HudRenderer.drawNumber(graphics, this.amount, 154, 177, 1, 3);
    }

    /** The hero acts out the chain of move selectedIndex, one action after another. */
    private static void animateMove(final Graphics graphics, final int x, final int y) {
        final Actor actor = GameView.actors[GameView.mapItemCount];
        final short action = GameData.hkfExtra[GameMenu.selectedIndex][GameMenu.animFrame << 2];
        // 当前动作播完后切换到下一个动作
        if (Actor.animPos >= actor.sequenceLength(action) - 1) {
            Actor.animPos = 0;
            if (++GameMenu.animFrame >= GameData.hkfExtra[GameMenu.selectedIndex].length >> 2) {
                GameMenu.animFrame = 0;
            }
        }
        actor.animate(graphics, GameData.hkfExtra[GameMenu.selectedIndex][GameMenu.animFrame << 2], x, y);
    }

    /**
     * What the event scripts open over the world: the NPC shop (op 8/2) while GameView.pendingFlag
     * is up, and the move viewer (op 8/7) while exitPending is.
     */
    public final void drawScriptPanels(final Graphics graphics) {
        if (GameView.pendingFlag) {
            this.drawBox(graphics, 28, 42, 81, 158, 150, true);
            // Grid of 6 columns with cursor as row and selection as column, matching updateShop.
            for (int item = 0; item < GameMenu.itemCount; ++item) {
                this.drawBox(graphics, this.cursor * 6 + this.selection == item ? 27 : 28,
                        50 + item % 6 * 21, 86 + item / 6 * 21, 20, 20, true);
                drawIcon(graphics, GameData.shopData[this.shopTable][item][0],
                        GameData.shopData[this.shopTable][item][1], 52 + item % 6 * 21, 88 + item / 6 * 21);
            }
            final byte[] goods = GameData.shopData[this.shopTable][this.cursor * 6 + this.selection];
            drawItemIcon(graphics, goods[0], goods[1], 52, 188, 0);
            graphics.setColor(6965292);
            HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][8], -1, 52, 206, 0);
            // Price is base price times 20 for gold shops and base price for other shops.
            HudRenderer.drawNumber(graphics, StageData.stageTables[goods[0]][goods[1]][2]
                    * (this.shopKind == 0 ? 20 : 1), 116, 208, 1, 20);
            if (this.shopKind == 0) {
                drawFooter(graphics);
            } else {
                // Non-gold shops show the stock of the item of type 8 id 0, the currency they
                // take.
                drawIcon(graphics, 8, 0, 150, 200);
                HudRenderer.drawNumber(graphics, GameCore.getCount(8, 0), 172, 208, 1, 6);
            }
            if (this.subState == 1) {
                this.drawQuantity(graphics, goods, this.subCursor);
            }
        }
        if (GameMenu.exitPending) {
            this.drawBox(graphics, 28, 60, 91, 120, 138, true);
            animateMove(graphics, 120, 180);
            graphics.setColor(65280);
            HudRenderer.drawGlyphs(graphics, GameData.hkfTable[GameMenu.selectedIndex], -1, 120, 200, 2);
            HudRenderer.drawGlyphs(graphics, GameData.hkfInfo[GameMenu.selectedIndex], -1, 120, 216, 2);
        }
    }

    /**
     * Tier page: the list of seven rows, then details for the row at the cursor. Rows 0 to 4
     * compare progress with the next threshold, row 5 shows the combined score, and row 6 shows
     * three fixed texts with values.
     */
    private void drawUpgrade(final Graphics graphics) {
        this.suppressCursor = true;
        this.drawHeader(graphics, 4);
        this.drawSpriteBorder(graphics, new short[] { 8, -7, -80, 83, 154, 2, 3, 2, 0 }, false);
        for (byte row = 0; row < GameMenu.visibleRows && GameMenu.windowStart + row < GameMenu.itemCount; ++row) {
            if (this.screen == 5 && this.cursor == GameMenu.windowStart + row) {
                this.drawBox(graphics, 27, 45, 80 + this.cursor * 22, 68, 22, true);
            }
            if (this.screen == 5 && this.cursor == GameMenu.windowStart + row) {
                graphics.setColor(16705972);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[11][this.cursor], -1, 78, 92 + row * 22, 2);
            } else {
                graphics.setColor(10385735);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[11][GameMenu.windowStart + row], 5, 78, 92 + row * 22, 2);
            }
        }
        if (this.screen == 5) {
            switch (this.cursor) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    graphics.setColor(65280);
                    // The name and threshold come from pair tierIndexes[c] of the category: entry
                    // 2t of tierSprites and tierThresholds, with 2t + 1 holding the description
                    // and bonus.
                    HudRenderer.drawGlyphs(graphics, GameMenu.tierSprites[this.cursor][GameMenu.tierIndexes[this.cursor] << 1],
                            -1, 130, 85, 0);
                    graphics.setColor(6965292);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[10][0], -1, 120, 100, 0);
                    HudRenderer.drawNumber(graphics, GameMenu.tierThresholds[this.cursor][GameMenu.tierIndexes[this.cursor] << 1],
                            175, 102, 1, 20);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 169, 100, 0);
                    int progress = 0;
                    switch (this.cursor) {
                        case 0:
                            progress = GameMenu.statStrength;
                            break;
                        case 1:
                            progress = GameMenu.statAgility;
                            break;
                        case 2:
                            progress = GameMenu.statIntellect;
                            break;
                        case 3:
                            // The essence value is shown capped at 10000, as updateTierIndex uses
                            // it.
                            progress = GameMenu.essence > 10000 ? 10000 : GameMenu.essence;
                            break;
                        case 4:
                            progress = GameCore.weaponSlots[5] <= 0 ? 0 : GameCore.weaponSlots[5];
                            break;
                        default:
                            break;
                    }
                    HudRenderer.drawNumber(graphics, progress, 166, 102, 1, 24);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[10][1], -1, 120, 115, 0);
                    HudRenderer.drawNumber(graphics,
                            GameMenu.tierThresholds[this.cursor][(GameMenu.tierIndexes[this.cursor] << 1) + 1], 192, 130, 1, 24);
                    // The tier description wraps at 6 glyphs per line, 15 pixels apart.
                    for (int i = 0; i < GameMenu.tierSprites[this.cursor][(GameMenu.tierIndexes[this.cursor] << 1) + 1].length; ++i) {
                        HudRenderer.drawGlyph(graphics,
                                GameMenu.tierSprites[this.cursor][(GameMenu.tierIndexes[this.cursor] << 1) + 1][i], -1,
                                120 + i % 6 * 12, 160 + i / 6 * 15);
                    }
                    return;
                }
                case 5:
                    graphics.setColor(65280);
                    HudRenderer.drawGlyphs(graphics, GameMenu.tierSprites[this.cursor][GameMenu.tierIndexes[this.cursor] << 1],
                            -1, 130, 85, 0);
                    graphics.setColor(6965292);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[10][0], -1, 120, 100, 0);
                    HudRenderer.drawNumber(graphics, GameMenu.tierThresholds[this.cursor][GameMenu.tierIndexes[this.cursor] << 1],
                            160, 117, 1, 20);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 149, 115, 0);
                    HudRenderer.drawNumber(graphics, GameMenu.totalScore, 146, 117, 1, 24);
                    for (int i = 0; i < GameMenu.tierSprites[this.cursor][(GameMenu.tierIndexes[this.cursor] << 1) + 1].length; ++i) {
                        HudRenderer.drawGlyph(graphics,
                                GameMenu.tierSprites[this.cursor][(GameMenu.tierIndexes[this.cursor] << 1) + 1][i], -1,
                                120 + i % 6 * 12, 160 + i / 6 * 15);
                    }
                    return;
                case 6:
                    graphics.setColor(65280);
                    HudRenderer.drawGlyphs(graphics, GameData.dorpTable[0], -1, 130, 85, 0);
                    HudRenderer.drawGlyphs(graphics, GameData.dorpTable[1], -1, 130, 127, 0);
                    HudRenderer.drawGlyphs(graphics, GameData.dorpTable[2], -1, 130, 169, 0);
                    graphics.setColor(6965292);
                    for (int i = 0; i < GameData.dorpInfo[0].length; ++i) {
                        HudRenderer.drawGlyph(graphics, GameData.dorpInfo[0][i], -1, 120 + i % 6 * 12, 98 + i / 6 * 15);
                    }
                    HudRenderer.drawNumber(graphics, GameMenu.weaponLevels[0], 173, 114, 1, 24);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 173, 112, 0);
                    HudRenderer.drawNumber(graphics, 9, 183, 114, 1, 20);
                    for (int i = 0; i < GameData.dorpInfo[1].length; ++i) {
                        HudRenderer.drawGlyph(graphics, GameData.dorpInfo[1][i], -1, 120 + i % 6 * 12, 140 + i / 6 * 15);
                    }
                    HudRenderer.drawNumber(graphics, GameMenu.weaponLevels[1], 173, 156, 1, 24);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 173, 154, 0);
                    HudRenderer.drawNumber(graphics, 9, 183, 156, 1, 20);
                    for (int i = 0; i < GameData.dorpInfo[2].length; ++i) {
                        HudRenderer.drawGlyph(graphics, GameData.dorpInfo[2][i], -1, 120 + i % 6 * 12, 184 + i / 6 * 15);
                    }
                    HudRenderer.drawNumber(graphics, GameMenu.weaponLevels[2], 177, 200, 1, 24);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 177, 198, 0);
                    HudRenderer.drawNumber(graphics, 13, 183, 200, 1, 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 按阈值表计算所达档位并累计奖励值
     */
    private static short computeTierBonus(final short[] thresholds, final int value, final int category) {
        // Example with thresholds {10, 5, 20, 8, 40, 12}: value 25 stops at 40 (i = 2), giving
        // tier 1, next tier 2 and bonus 5 + 8 = 13; value 50 passes every threshold and gets tier
        // 2 and bonus 25; value 5 gets tier -1, next tier 0 and bonus 0.
        int tier = -1;
        short bonus = 0;
        for (int i = 0; i < thresholds.length >> 1; ++i) {
            if (thresholds[i << 1] > value) {
                tier = i - 1;
                break;
            }
        }
        // When no threshold exceeds the value the shown tier is the last pair rather than one past
        // it.
        if (value > thresholds[0] && tier == -1) {
            tier = (thresholds.length >> 1) - 1;
            GameMenu.tierIndexes[category] = (short) tier;
        } else {
            GameMenu.tierIndexes[category] = (short) (tier + 1);
        }
        for (int i = 0; i < tier + 1; ++i) {
            bonus += thresholds[(i << 1) + 1];
        }
        return bonus;
    }

    /**
     * Sets tierIndexes[category] to the next tier for that category's current value and returns
     * the tier index reached by the loop. Category 5 keeps value -1 here, and updateScores later
     * sets its index from totalScore; unknown categories return 0 and change nothing.
     */
    public static int updateTierIndex(final int category) {
        int tier = -1;
        int value = -1;
        switch (category) {
            case 0:
                value = GameMenu.statStrength;
                break;
            case 1:
                value = GameMenu.statAgility;
                break;
            case 2:
                value = GameMenu.statIntellect;
                break;
            case 3:
                value = GameMenu.essence > 10000 ? 10000 : GameMenu.essence;
                break;
            case 4:
                value = GameCore.weaponSlots[5] < 0 ? 0 : GameCore.weaponSlots[5];
                break;
            case 5:
                break;
            default:
                return 0;
        }
        for (int i = 0; i < GameMenu.tierThresholds[category].length >> 1; ++i) {
            if (GameMenu.tierThresholds[category][i << 1] > value) {
                tier = i - 1;
                break;
            }
        }
        if (value > GameMenu.tierThresholds[category][0] && tier == -1) {
            GameMenu.tierIndexes[category] = (short) ((GameMenu.tierThresholds[category].length >> 1) - 1);
        } else {
            GameMenu.tierIndexes[category] = (short) (tier + 1);
        }
        return tier;
    }

    private static void updateEnhanceBonus() {
        GameMenu.tierBonus = 0;
        // Bonus from the weapon upgrade level, with levels below 1 counted as 0.
        GameMenu.tierBonus = computeTierBonus(GameMenu.tierThresholds[4],
                GameCore.weaponSlots[5] <= 0 ? 0 : GameCore.weaponSlots[5], 4);
    }

    private static void updateEssenceBonus() {
        GameMenu.essenceBonus = 0;
        // Bonus from essence, capped at 10000.
        GameMenu.essenceBonus = computeTierBonus(GameMenu.tierThresholds[3],
                GameMenu.essence > 10000 ? 10000 : GameMenu.essence, 3);
    }

    /**
     * Raises one counter by one and, when it lands exactly on a threshold, applies that tier's
     * reward and spawns effect 0 on the player. Reward tables are numbered across categories, so
     * with 3 strength tiers the second agility tier applies table 3 + 1 = 4.
     */
    public static void incrementStat(final int stat) {
        switch (stat) {
            case 0:
                GameMenu.statStrength++;
                for (int i = 0; i < GameMenu.tierThresholds[0].length >> 1; ++i) {
                    if (GameMenu.statStrength == GameMenu.tierThresholds[0][i << 1]) {
                        StageData.applyTable(i);
                        EffectPool.getInstance().spawn(GameCore.player, 0);
                    }
                }
                return;
            case 1:
                GameMenu.statAgility++;
                for (int i = 0; i < GameMenu.tierThresholds[1].length >> 1; ++i) {
                    if (GameMenu.statAgility == GameMenu.tierThresholds[1][i << 1]) {
                        StageData.applyTable((GameMenu.tierThresholds[0].length >> 1) + i);
                        EffectPool.getInstance().spawn(GameCore.player, 0);
                    }
                }
                return;
            case 2:
                GameMenu.statIntellect++;
                for (int i = 0; i < GameMenu.tierThresholds[2].length >> 1; ++i) {
                    if (GameMenu.statIntellect == GameMenu.tierThresholds[2][i << 1]) {
                        StageData.applyTable((GameMenu.tierThresholds[0].length >> 1)
                                + (GameMenu.tierThresholds[1].length >> 1) + i);
                        EffectPool.getInstance().spawn(GameCore.player, 0);
                    }
                }
                return;
            case 3:
                // Essence stops at 10001, so the last tier fires only once.
                if (++GameMenu.essence > 10000) {
                    GameMenu.essence = 10001;
                }
                for (int i = 0; i < GameMenu.tierThresholds[3].length >> 1; ++i) {
                    if (GameMenu.essence == GameMenu.tierThresholds[3][i << 1]) {
                        StageData.applyTable((GameMenu.tierThresholds[0].length >> 1)
                                + (GameMenu.tierThresholds[1].length >> 1)
                                + (GameMenu.tierThresholds[2].length >> 1) + i);
                        EffectPool.getInstance().spawn(GameCore.player, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes every bonus: the three stat bonuses make boxScore, essence and enhancement
     * bonuses are added to give totalScore, and totalScore sets the tier index of category 5. The
     * sums are printed to standard output.
     */
    private void updateScores() {
        GameMenu.totalScore = 0;
        GameMenu.boxScore = 0;
        GameMenu.strengthBonus = 0;
        GameMenu.agilityBonus = 0;
        GameMenu.intellectBonus = 0;
        GameMenu.strengthBonus = computeTierBonus(GameMenu.tierThresholds[0], GameMenu.statStrength, 0);
        GameMenu.agilityBonus = computeTierBonus(GameMenu.tierThresholds[1], GameMenu.statAgility, 1);
        GameMenu.intellectBonus = computeTierBonus(GameMenu.tierThresholds[2], GameMenu.statIntellect, 2);
        GameMenu.boxScore = GameMenu.strengthBonus + GameMenu.agilityBonus + GameMenu.intellectBonus;
        System.out.println(new StringBuffer().append(" boxScore : ").append(GameMenu.boxScore).toString());
        updateEssenceBonus();
        updateEnhanceBonus();
        GameMenu.totalScore = GameMenu.boxScore + GameMenu.tierBonus + GameMenu.essenceBonus;
        System.out.println(new StringBuffer().append(" ac_Score : ").append(GameMenu.totalScore).toString());
        computeTierBonus(GameMenu.tierThresholds[5], GameMenu.totalScore, 5);
    }

    /**
     * Skill page: a clipped preview of the player, the list of learned skills with rank markers,
     * the description of the skill at the cursor, and the shortcut or upgrade popup.
     */
    private void drawSkillPage(final Graphics graphics) {
        this.drawHeader(graphics, 2);
        this.drawSprite(graphics, new short[] { 8, 0, -80, 78, 80, 2, 3, 2, 0 });
        if (this.cursor < GameMenu.itemCount) {
            HudRenderer.setClipEnabled(true);
            HudRenderer.setClipRect(124, 79, 72, 90);
            if (GameCore.player != null) {
                int action = 0;
                // Rows 0 to 4 play fixed player actions; other rows play action 0.
                switch (this.cursor) {
                    case 0:
                        action = 65;
                        break;
                    case 1:
                        action = 7;
                        break;
                    case 2:
                        action = 68;
                        break;
                    case 3:
                        action = 78;
                        break;
                    case 4:
                        action = 73;
                        break;
                    default:
                        break;
                }
                GameCore.player.animate(graphics, action, 160, 145);
            }
            HudRenderer.setClipEnabled(false);
        }
        switch (this.subState) {
            case 0:
            case 1:
            case 2:
                this.drawSprite(graphics, new short[] { 8, -77, 6, 152, 73, 2, 3, 2, 0 });
                drawScrollBar(graphics, 79, this.cursor, GameMenu.itemCount - 1, 46, 81);
                for (byte row = 0; row < GameMenu.visibleRows; ++row) {
                    this.drawBox(graphics, 28, 53, 81 + row * 20, 67, 19, true);
                    if (this.screen == 3 && this.cursor == GameMenu.windowStart + row) {
                        this.drawBox(graphics, 27, 53, 81 + row * 20, 67, 20, true);
                    }
                    if (this.screen == 3 && this.cursor == GameMenu.windowStart + row) {
                        graphics.setColor(16705972);
                        HudRenderer.drawGlyphs(graphics, GameData.hsTable[this.selectedItem[this.cursor]], -1, 55,
                                91 + row * 20, 1);
                    } else {
                        graphics.setColor(10385735);
                        HudRenderer.drawGlyphs(graphics, GameData.hsTable[this.selectedItem[GameMenu.windowStart + row]], 5, 55,
                                91 + row * 20, 1);
                    }
                    // Frame 53 marks skills still below rank 5 and frame 54 those at rank 5.
                    if (GameCore.skillRanks[this.selectedItem[GameMenu.windowStart + row]] < 5) {
                        GameMenu.uiTiles.drawFrameAt(graphics, 53, 105, 86 + row * 20);
                    } else {
                        GameMenu.uiTiles.drawFrameAt(graphics, 54, 105, 86 + row * 20);
                    }
                }
                if (this.screen == 3) {
                    graphics.setColor(65280);
                    // The first 11 description glyphs start at x 59; the rest wrap 12 per line
                    // from x 47.
                    for (int i = 0; i < 11; ++i) {
                        HudRenderer.drawGlyph(graphics, GameData.hsExtra[this.selectedItem[this.cursor]][i], -1,
                                59 + i % 12 * 12, 172 + i / 12 * 13);
                    }
                    for (int i = 11; i < GameData.hsExtra[this.selectedItem[this.cursor]].length; ++i) {
                        HudRenderer.drawGlyph(graphics, GameData.hsExtra[this.selectedItem[this.cursor]][i], -1,
                                47 + (i - 11) % 12 * 12, 185 + (i - 11) / 12 * 13);
                    }
                }
                break;
            default:
                break;
        }
        switch (this.subState) {
            case 1:
                this.drawShortcutPanel(graphics, 90, this.subCursor);
                break;
            case 2:
                this.drawBox(graphics, 28, 56, 110, 128, 100, true);
                this.drawRoundPanel(graphics, 56, 110, 128, 100);
                graphics.setColor(16705972);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][10], -1, 73, 128, 0);
                // Shows the same upgrade cost updateLogic charges: rank times hsInfo[skill][7].
                HudRenderer.drawNumber(graphics, GameCore.skillRanks[this.selectedItem[this.cursor]]
                        * GameData.hsInfo[this.selectedItem[this.cursor]][7], 133, 130, 1, 0);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][13], -1, 90, 145, 0);
                break;
            default:
                break;
        }
        drawFooter(graphics);
    }

    /**
     * Equipment page: five equipped slots, the 6 by 3 inventory grid of the current category, the
     * details of the shown item, and the popups for each step. The labelled blocks pick which
     * highlights each step draws before the shared content.
     */
    private void drawCharScreen(final Graphics graphics) {
        this.drawBox(graphics, 28, 42, 165, 158, 75, true);
        for (int col = 0; col < 6; ++col) {
            for (int row = 0; row < 3; ++row) {
                this.drawBox(graphics, 28, 50 + col * 21, 172 + row * 21, 20, 20, true);
            }
        }
        drawScrollBar(graphics, 60, this.cursor, GameMenu.itemCount, 185, 172);
        // 各装备位相对人物框的偏移 (x, y)
        final int[] slotOffsets = { 5, 5, -16, 26, 26, 26, -10, 47, 22, 47 };
        // Step 0 draws the slot highlight, step 1 jumps to the grid highlight, steps 2 to 9 skip
        // both, and other steps draw the slot highlight only while closeRequested is set (clearing
        // it); otherwise the whole block, including header and grid, is skipped.
        details: {
            listCursor: {
                slotCursor: {
                    switch (this.subState) {
                        case 0:
                            break;
                        case 1:
                            break slotCursor;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            break listCursor;
                        default:
                            if (this.closeRequested) {
                                this.closeRequested = false;
                                break;
                            }
                            break details;
                    }
                    // Slot 6 sits at a fixed spot; slots 0 to 4 use their offsets from
                    // slotOffsets.
                    if (this.screen != 0) {
                        if (this.cursor == 6) {
                            this.drawBox(graphics, 27, 68, 107, 20, 20, true);
                        } else {
                            this.drawBox(graphics, 27, 63 + slotOffsets[this.cursor << 1],
                                    81 + slotOffsets[(this.cursor << 1) + 1], 20, 20, true);
                        }
                    }
                }
                if (this.subState == 1 && GameMenu.itemCount > 0) {
                    this.drawBox(graphics, 27, 50 + this.subCursor * 21, 172 + (this.selection < GameMenu.rowCount ? this.selection : GameMenu.rowCount - 1) * 21, 21, 21, true);
                }
            }
            this.drawHeader(graphics, 1);
            for (byte slot = 0; slot < slotOffsets.length >> 1; ++slot) {
                final int x = 65 + slotOffsets[slot << 1];
                final int y = 83 + slotOffsets[(slot << 1) + 1];
                drawIcon(graphics, GameCore.items[slot + 2][0], GameCore.items[slot + 2][1], x, y);
            }
            GameMenu.uiTiles.drawFrameAt(graphics, 19, 70, 109);
            // Keeps the selected row visible: selection 4 with 3 rows gives a window starting at
            // row 2.
            GameMenu.windowStart = this.selection >= GameMenu.rowCount ? this.selection - GameMenu.rowCount + 1 : 0;
            for (byte col = 0; col < GameMenu.columnCount; ++col) {
                for (byte row = 0; row < GameMenu.rowCount; ++row) {
                    final int x = 52 + col * 21;
                    final int y = 174 + row * 21;
                    if ((GameMenu.windowStart + row) * GameMenu.columnCount + col < GameMenu.itemCount) {
                        this.drawIcon(graphics,
                                GameCore.effects[this.cursor + 2][(GameMenu.windowStart + row) * GameMenu.columnCount + col][0],
                                GameCore.effects[this.cursor + 2][(GameMenu.windowStart + row) * GameMenu.columnCount + col][1],
                                GameCore.effects[this.cursor + 2][(GameMenu.windowStart + row) * GameMenu.columnCount + col][2],
                                x, y);
                    }
                }
            }
            short[] shown = null;
            switch (this.subState) {
                case 0:
                    // Categories 8 and 9 have no equipped item, so nothing is detailed in step 0.
                    if (this.cursor + 2 != 9 && this.cursor + 2 != 8) {
                        shown = GameCore.items[this.cursor + 2];
                    }
                    break;
                case 1:
                    shown = GameCore.effects[this.cursor + 2][this.selection * GameMenu.columnCount + this.subCursor];
                    break;
                default:
                    shown = this.selectedItem;
                    break;
            }
            if (this.subState == 0 && (this.cursor + 2 == 9 || this.cursor + 2 == 8)) {
                this.cameraX = 0;
                this.spriteHeight = 0;
            } else {
                this.cameraX = shown[0];
                this.cameraY = shown[1];
                this.spriteWidth = shown[3];
                this.spriteHeight = shown[4];
            }
            // Type 0 (nothing) and the tab-bar preview skip the detail panel.
            if (this.cameraX != 0 && this.screen != 0) {
                drawItemIcon(graphics, this.cameraX, this.cameraY, 138, 86, 0);
                graphics.setColor(6965292);
                for (int i = 0; i < StageData.stageTables[this.cameraX][this.cameraY][5]; ++i) {
                    this.skillId = StageData.stageTables[this.cameraX][this.cameraY][6 + (i << 1)];
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[2][this.skillId], -1, 128, 86 + (i + 2) * 15, 0);
                    HudRenderer.drawNumber(graphics, StageData.calcDamage(this.skillId,
                            StageData.stageTables[this.cameraX][this.cameraY][7 + (i << 1)], this.spriteWidth),
                            164, 88 + (i + 2) * 15, 1, 0);
                }
                // Type 8 items show no level requirement line.
                if (this.cameraX != 8) {
                    graphics.setColor(6965292);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][15], -1, 128, 101, 0);
                    HudRenderer.drawNumber(graphics, StageData.stageTables[this.cameraX][this.cameraY][1], 183, 103, 1, 0);
                }
            }
        }
        switch (this.subState) {
            case 2: {
                final int optionCount = GameMenu.skillChoices[this.amount].length;
                // Popup height grows with the option count: 2 options give top 148 - 24 = 124 and
                // height 25 + 48 = 73.
                this.drawBox(graphics, 28, 56, 148 - 12 * optionCount, 128, 25 + 24 * optionCount, true);
                this.drawRoundPanel(graphics, 56, 148 - 12 * optionCount, 128, 25 + 24 * optionCount);
                this.drawBox(graphics, 25, 100, 160 - 12 * optionCount + this.confirmIndex * 24, 40, 24, true);
                for (byte option = 0; option < optionCount; ++option) {
                    graphics.setColor(option == this.confirmIndex ? 16705972 : 10385735);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[5][GameMenu.skillChoices[this.amount][option] - 3], -1,
                            120, 160 - optionCount * 12 + option * 24 + 12, 2);
                }
                break;
            }
            case 5:
                this.drawShortcutPanel(graphics, 93, this.level);
                break;
            case 6:
                if (!GameView.confirming) {
                    this.drawBox(graphics, 28, 56, 106, 128, 111, true);
                    this.drawRoundPanel(graphics, 56, 106, 128, 111);
                    graphics.setColor(6965292);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][2], -1, 120, 136, 3);
                    drawItemIcon(graphics, this.selectedItem[0], this.selectedItem[1], 120, 150, 3);
                    graphics.setColor(6965292);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][3], -1, 82, 156, 0);
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][4], -1, 82, 172, 0);
                    graphics.setColor(16711680);
                    HudRenderer.drawArrow(graphics, 120, 156, 5, 0);
                    HudRenderer.drawArrow(graphics, 165, 156, 5, 1);
                    HudRenderer.drawNumber(graphics, this.level, 144, 162, 1, 3);
                    // Shows the same sale total updateLogic pays: base price times 5 times
                    // quantity.
                    HudRenderer.drawNumber(graphics,
                            StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][2] * 5 * this.level,
                            154, 177, 1, 3);
                }
                break;
            case 8: {
                this.drawBox(graphics, 25, 16, 36, 208, 248, true);
                this.drawRoundPanel(graphics, 16, 36, 208, 248);
                GameMenu.uiTiles.drawFrameAt(graphics, 17, 57, 93);
                drawIcon(graphics, this.selectedItem[0], this.selectedItem[1], 57, 93);
                drawItemIcon(graphics, this.selectedItem[0], this.selectedItem[1], 80, 80, 0);
                graphics.setColor(16705972);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[6][0], -1, 50, 116, 0);
                HudRenderer.drawNumber(graphics, this.selectedItem[3], 110, 118, 1, 0);
                // Shows the current enhancement level at [3] beside the next one, with each
                // attribute's value at both levels.
                HudRenderer.drawNumber(graphics, this.selectedItem[3] + 1, 134, 118, 1, 0);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[6][1], -1, 50, 130, 0);
                HudRenderer.drawNumber(graphics,
                        StageData.calcPrice(this.selectedItem[0], this.selectedItem[1], this.selectedItem[3] + 1),
                        110, 132, 1, 0);
                this.drawBox(graphics, 0, 45, 146, 150, 108, true);
                graphics.setColor(6965292);
                for (byte attr = 0; attr < StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][5]; ++attr) {
                    HudRenderer.drawGlyphs(graphics,
                            GameMenu.spriteSets[2][StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][6 + (attr << 1)]],
                            -1, 51, 152 + attr * 14, 0);
                    HudRenderer.drawNumber(graphics,
                            StageData.calcDamage(StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][6 + (attr << 1)],
                                    StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][7 + (attr << 1)],
                                    this.selectedItem[3]),
                            98, 154 + attr * 14, 1, 17);
                    HudRenderer.drawNumber(graphics,
                            StageData.calcDamage(StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][6 + (attr << 1)],
                                    StageData.stageTables[this.selectedItem[0]][this.selectedItem[1]][7 + (attr << 1)],
                                    this.selectedItem[3] + 1),
                            156, 154 + attr * 14, 1, 17);
                }
                break;
            }
            case 9: {
                this.drawBox(graphics, 25, 16, 36, 208, 248, true);
                this.drawRoundPanel(graphics, 16, 36, 208, 248);
                GameMenu.uiTiles.drawFrameAt(graphics, 17, 57, 93);
                drawIcon(graphics, this.selectedItem[0], this.selectedItem[1], 57, 93);
                drawItemIcon(graphics, this.selectedItem[0], this.selectedItem[1], 80, 80, 0);
                graphics.setColor(16705972);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[6][2], -1, 50, 116, 0);
                HudRenderer.drawNumber(graphics, this.selectedItem[4], 110, 118, 1, 0);
                HudRenderer.drawNumber(graphics, this.selectedItem[4] + 1, 134, 118, 1, 0);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[6][3], -1, 50, 130, 0);
                HudRenderer.drawNumber(graphics,
                        StageData.calcExp(this.selectedItem[0], this.selectedItem[1], this.selectedItem[4] + 1),
                        110, 132, 1, 0);
                break;
            }
            case 10: {
                this.drawBox(graphics, 25, 32, 56, 176, 208, true);
                this.drawRoundPanel(graphics, 32, 56, 176, 208);
                GameMenu.uiTiles.drawFrameAt(graphics, 17, 57, 93);
                drawIcon(graphics, this.selectedItem[0], this.selectedItem[1], 57, 93);
                drawItemIcon(graphics, this.selectedItem[0], this.selectedItem[1], 80, 80, 0);
                // 每页两行、每行四颗宝石，滚动到当前选中行
                final int lastStart = (this.selectableCount + 3) / 4 - 2;
                GameMenu.windowStart = this.level - 1;
                GameMenu.windowStart = GameMenu.windowStart <= 0 ? 0
                        : GameMenu.windowStart > lastStart && lastStart >= 0 ? lastStart : GameMenu.windowStart;
                this.drawBox(graphics, 5, 52, 120, 136, 72, true);
                drawScrollBar(graphics, 66, this.level, this.selectableCount + 3 >> 2, 37, 123);
                for (byte row = 0; row < 2; ++row) {
                    for (byte col = 0; col < 4; ++col) {
                        GameMenu.uiTiles.drawFrameAt(graphics, 17, 72 + (col << 5), 140 + (row << 5));
                        if ((GameMenu.windowStart + row << 2) + col < this.selectableCount) {
                            this.drawIcon(graphics, 8,
                                    GameCore.effects[8][this.selectableIndexes[(GameMenu.windowStart + row << 2) + col]][1],
                                    GameCore.effects[8][this.selectableIndexes[(GameMenu.windowStart + row << 2) + col]][2],
                                    72 + (col << 5), 140 + (row << 5));
                        }
                        if (this.level == GameMenu.windowStart + row && col == 0) {
                            this.drawBox(graphics, 100, 72 + (col << 5), 140 + (row << 5), 30, 30, true);
                        }
                    }
                }
                this.drawBox(graphics, 0, 52, 193, 136, 42, true);
                // The detail panel shows the first gem of the cursor row.
                this.skillId = GameCore.effects[8][this.selectableIndexes[this.level << 2]][1];
                drawItemIcon(graphics, 8, this.skillId, 57, 199, 0);
                graphics.setColor(6965292);
                for (int i = 0; i < StageData.stageTables[8][this.skillId][5]; ++i) {
                    this.spriteHeight = StageData.stageTables[8][this.skillId][6 + (i << 1)];
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[2][this.spriteHeight], -1,
                            57 + ((i & 1) << 6), 216 + (i >> 1) * 13, 0);
                    HudRenderer.drawNumber(graphics, StageData.stageTables[8][this.skillId][7 + (i << 1)],
                            83 + ((i & 1) << 6), 216 + (i >> 1) * 13, 1, 0);
                }
                break;
            }
            default:
                break;
        }
        drawFooter(graphics);
    }

    /**
     * Four shortcut slots 32 pixels apart at y + 55, with an outline on the slot given by
     * selected.
     */
    private void drawShortcutPanel(final Graphics graphics, final int y, final int selected) {
        this.drawBox(graphics, 25, 50, y, 138, 100, true);
        this.drawRoundPanel(graphics, 50, y, 138, 100);
        graphics.setColor(16705972);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][5], -1, 120, y + 33, 3);
        for (int slot = 0; slot < 4; ++slot) {
            switch (GameCore.slots[slot][0]) {
                // Empty slots and skill slots draw no count; item slots show how many the player
                // holds.
                case 0:
                case 10:
                    drawIcon(graphics, GameCore.slots[slot][0], GameCore.slots[slot][1],
                            62 + (slot << 5), y + 55);
                    break;
                default: {
                    final short type = GameCore.slots[slot][0];
                    final short id = GameCore.slots[slot][1];
                    GameCore.getInstance();
                    this.drawIcon(graphics, type, id,
                            GameCore.getCount(GameCore.slots[slot][0], GameCore.slots[slot][1]),
                            62 + (slot << 5), y + 55);
                    break;
                }
            }
            if (selected == slot) {
                graphics.setColor(16777215);
                graphics.drawRect(62 + (slot << 5), y + 53, 21, 21);
                graphics.setColor(15914139);
                graphics.drawRect(63 + (slot << 5), y + 54, 20, 20);
            }
        }
    }

    /**
     * Type 0 draws nothing, type 10 draws the skill icon hsInfo[id][5], and other types draw the
     * part stageTables[type][id][0], offset 8 pixels into the cell.
     */
    public static void drawIcon(final Graphics graphics, final int type, final int id,
            final int x, final int y) {
        switch (type) {
            case 0:
                return;
            case 10:
                GameMenu.panelSprite.drawParts(graphics, GameData.hsInfo[id][5], x + 8, y + 8);
                return;
            default:
                GameMenu.panelSprite.drawParts(graphics, StageData.stageTables[type][id][0], x + 8, y + 8);
                return;
        }
    }

    public final void drawIcon(final Graphics graphics, final int type, final int id,
            final int count, final int x, final int y) {
        // A count of 0 or less draws the empty icon, so used-up stacks appear blank.
        if (count > 0) {
            drawIcon(graphics, type, id, x, y);
            HudRenderer.drawNumber(graphics, count, x - 2, y - 2, 5, 0);
            return;
        }
        drawIcon(graphics, 0, 0, x, y);
    }

    /**
     * Gold readout shared by most pages.
     */
    private static void drawFooter(final Graphics graphics) {
        GameMenu.uiTiles.drawAt(graphics, 94, 250, 0);
        HudRenderer.drawNumber(graphics, GameCore.gold, 104, 248, 1, 6);
    }

    /**
     * Status page: level, two derived stats, and bars for health, stamina, experience, weapon
     * level and skill ranks. Each bar is a full frame clipped to the filled width.
     */
    private void drawStatusPage(final Graphics graphics) {
        this.suppressCursor = true;
        this.drawHeader(graphics, 0);
        int rankTotal = 0;
        for (int row = 0; row < 4; ++row) {
            for (int i = 0; i < GameMenu.spriteSets[1][row + 17].length; ++i) {
                HudRenderer.drawGlyph(graphics, GameMenu.spriteSets[1][row + 17][i], 3, 102 + i * 5, 93 + row * 25);
            }
        }
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][4], 3, 54, 190, 0);
        HudRenderer.drawNumber(graphics, GameCore.player.getEffectiveStat((byte) 8), 114, 192, 1, 24);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][8], 3, 127, 190, 0);
        HudRenderer.drawNumber(graphics, GameCore.player.getEffectiveStat((byte) 11), 187, 192, 1, 24);
        HudRenderer.drawNumber(graphics, GameCore.level, 157, 96, 1, 24);
        for (int row = 0; row < 3; ++row) {
            HudRenderer.drawSpriteAligned(graphics, 0, 157, 117 + row * 25, 5, 10);
        }
        HudRenderer.setClipEnabled(true);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 153, 111, 0);
        HudRenderer.drawNumber(graphics, GameCore.player.hp, 151, 117, 5, 10);
        HudRenderer.drawNumber(graphics, GameCore.player.getEffectiveStat((byte) 7), 159, 117, 5, 6);
        // Health bar width is 70 * hp / max: 30 of 120 gives 17 pixels.
        HudRenderer.setClipRect(120, 122, 70 * GameCore.player.hp / GameCore.player.getEffectiveStat((byte) 7), 6);
        GameMenu.uiTiles.drawFrameAt(graphics, 9, 120, 160);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 153, 135, 0);
        HudRenderer.drawNumber(graphics, GameCore.stamina, 151, 141, 5, 10);
        HudRenderer.drawNumber(graphics, GameCore.maxStamina, 159, 141, 5, 6);
        HudRenderer.setClipRect(120, 146, 70 * GameCore.stamina / GameCore.maxStamina, 6);
        GameMenu.uiTiles.drawFrameAt(graphics, 10, 120, 160);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[1][21], 1, 153, 160, 0);
        HudRenderer.drawNumber(graphics, GameCore.exp, 151, 166, 5, 10);
        HudRenderer.drawNumber(graphics, GameCore.getNextLevelExp(), 159, 166, 5, 6);
        HudRenderer.setClipRect(120, 171, 70 * GameCore.exp / GameCore.getNextLevelExp(), 6);
        GameMenu.uiTiles.drawFrameAt(graphics, 11, 120, 160);
        // Weapon bar fills 130 / 10 = 13 pixels per upgrade level, matching the 13-pixel tick
        // spacing.
        HudRenderer.setClipRect(62, 213, 130 * GameCore.weaponSlots[5] / 10, 6);
        GameMenu.uiTiles.drawFrameAt(graphics, 12, 120, 160);
        for (int i = 0; i < 9; ++i) {
            graphics.setColor(4206357);
            graphics.drawLine(74 + i * 13, 214, 74 + i * 13, 218);
            graphics.setColor(9733729);
            graphics.drawLine(73 + i * 13, 214, 73 + i * 13, 218);
        }
        for (int i = 0; i < 5; ++i) {
            // Sums ranks above 1 over the first five skills; the bar is 120 * total / 20 wide, so
            // a total of 10 fills 60 pixels.
            rankTotal += GameCore.skillRanks[i] - 1;
        }
        HudRenderer.setClipRect(75, 236, rankTotal * 120 / 20, 6);
        GameMenu.uiTiles.drawFrameAt(graphics, 52, 120, 160);
        for (int i = 0; i < 9; ++i) {
            graphics.setColor(4206357);
            graphics.drawLine(86 + i * 12, 235, 86 + i * 12, 239);
            graphics.setColor(9733729);
            graphics.drawLine(85 + i * 12, 235, 85 + i * 12, 239);
        }
        HudRenderer.setClipEnabled(false);
        drawFooter(graphics);
    }

    /**
     * Weapon page: five sockets with gem icons, the attack value with one line per socket, the
     * upgrade entry with an 11-box level bar, and the step popups.
     */
    private void drawWeaponPage(final Graphics graphics) {
        this.drawHeader(graphics, 7);
        this.drawSpriteBorder(graphics, new short[] { 8, 24, -45, 50, 95, 2, 3, 2, 0 }, false);
        for (int slot = 0; slot < 5; ++slot) {
            this.drawBox(graphics, this.screen == 8 && this.cursor == slot ? 25 : 28, 47, 86 + slot * 25, 20, 20, true);
            if (GameCore.weaponSlots[slot] != -1) {
                drawIcon(graphics, 8, GameCore.weaponSlots[slot], 49, 88 + slot * 25);
            }
        }
        this.drawBox(graphics, 28, 70, 81, 72, 130, true);
        HudRenderer.drawGlyphs(graphics, StageData.monsterTables[1][0], 3, 157, 120, 0);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[12][0], 3, 152, 133, 0);
        // Attack is the base value stageTables[1][0][7] plus 200 per upgrade level.
        HudRenderer.drawNumber(graphics,
                StageData.stageTables[1][0][7] + 200 * (GameCore.weaponSlots[5] < 0 ? 0 : GameCore.weaponSlots[5]),
                165, 135, 1, 0);
        int attr = 0;
        for (int slot = 0; slot < 5; ++slot) {
            if (GameCore.weaponSlots[slot] != -1) {
                // Picks the label from the gem's attribute code at [6]; codes other than 7, 8, 9
                // and 11 keep the label chosen for the previous socket.
                switch (StageData.stageTables[8][GameCore.weaponSlots[slot]][6]) {
                    case 7:
                        attr = 2;
                        break;
                    case 8:
                        attr = 0;
                        break;
                    case 9:
                        attr = 3;
                        break;
                    case 11:
                        attr = 1;
                        break;
                    default:
                        break;
                }
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[12][attr], 3, 150, 146 + slot * 13, 0);
                HudRenderer.drawNumber(graphics, StageData.stageTables[8][GameCore.weaponSlots[slot]][7], 163,
                        148 + slot * 13, 1, 0);
            } else {
                graphics.setColor(0);
                graphics.fillRect(152, 147 + slot * 13, 10, 10);
            }
        }
        GameMenu.uiTiles.drawFrameAt(graphics, this.screen == 8 && this.cursor == 5 ? 40 : 39, 154, 81);
        GameMenu.uiTiles.drawFrameAt(graphics, 23, 67, 215);
        if (GameMenu.swordSprite != null) {
            GameMenu.swordSprite.animate(graphics, 0, 110, 200);
        }
        graphics.setColor(0);
        graphics.fillRect(87, 220, 85, 5);
        // Eleven empty boxes, one per entry of upgradeCosts; the first weaponSlots[5] are filled.
        for (int i = 0; i < 11; ++i) {
            graphics.setColor(43690);
            graphics.drawRect(90 + i * 8, 220, 6, 3);
        }
        if (GameCore.weaponSlots[5] > 0) {
            for (int i = 0; i < GameCore.weaponSlots[5]; ++i) {
                graphics.setColor(43690);
                graphics.fillRect(90 + i * 8, 220, 7, 3);
            }
        }
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][14], this.screen == 8 && this.cursor == 5 ? 3 : 0, 165, 90, 0);
        switch (this.subState) {
            case 1:
                this.drawBox(graphics, 28, 56, 110, 128, 100, true);
                this.drawRoundPanel(graphics, 56, 110, 128, 100);
                graphics.setColor(16705972);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][10], -1, 73, 128, 0);
                HudRenderer.drawNumber(graphics, this.upgradeCosts[GameCore.weaponSlots[5] < 0 ? 0 : GameCore.weaponSlots[5]],
                        133, 130, 1, 0);
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][13], -1, 90, 145, 0);
                break;
            case 2:
                this.drawBox(graphics, 28, 68, 120, 104, 90, true);
                this.drawRoundPanel(graphics, 68, 120, 104, 90);
                for (int col = 0; col < 4; ++col) {
                    for (int row = 0; row < 3; ++row) {
                        this.drawBox(graphics, 28, 78 + col * 21, 129 + row * 21, 20, 20, true);
                    }
                }
                this.drawBox(graphics, 25, 78 + this.selection % 4 * 21, 129 + this.selection / 4 * 21, 20, 20, true);
                if (this.listItems != null) {
                    for (int i = 0; i < this.listItems.length; ++i) {
                        drawIcon(graphics, this.listItems[i][0], this.listItems[i][1], 80 + i % 4 * 21, 131 + i / 4 * 21);
                        int found = -1;
                        // Finds the last inventory slot of the gem's type holding the same id to
                        // show its count.
                        for (int slot = 0; slot < GameCore.effects[this.listItems[i][0]].length; ++slot) {
                            if (GameCore.effects[this.listItems[i][0]][slot][1] == this.listItems[i][1]) {
                                found = slot;
                            }
                        }
                        if (found >= 0) {
                            HudRenderer.drawNumber(graphics, GameCore.effects[this.listItems[i][0]][found][2],
                                    80 + i % 4 * 21, 131 + i / 4 * 21, 2, 0);
                        }
                    }
                }
                if (this.listItems.length > this.selection) {
                    this.drawBox(graphics, 28, 68, 220, 104, 20, true);
                    HudRenderer.drawGlyphs(graphics,
                            GameMenu.spriteSets[2][StageData.stageTables[this.listItems[this.selection][0]][this.listItems[this.selection][1]][6]],
                            1, 78, 224, 0);
                    HudRenderer.drawNumber(graphics,
                            StageData.stageTables[this.listItems[this.selection][0]][this.listItems[this.selection][1]][7],
                            120, 226, 1, 0);
                }
                break;
            case 3:
                this.drawBox(graphics, 28, 56, 110, 128, 100, true);
                this.drawRoundPanel(graphics, 56, 110, 128, 100);
                graphics.setColor(16705972);
                // The confirm popup's message depends on whether the socket already holds a gem.
                if (GameCore.weaponSlots[this.cursor] != -1) {
                    HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][16], -1, 90, 145, 0);
                    break;
                }
                HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[3][15], -1, 90, 145, 0);
                break;
            default:
                break;
        }
        drawFooter(graphics);
    }

    /**
     * Page 10 map: draws the rooms and walls offset by the camera, clipped to the inner frame.
     * Halos, frames and walls are drawn before the room fills so the fills cover them.
     */
    private void drawMapRects(final Graphics graphics) {
        this.suppressCursor = true;
        this.drawHeader(graphics, 9);
        this.drawBox(graphics, 4, 16, 86, 208, 180, true);
        graphics.setClip(20, 90, 200, 172);
        for (int i = 0; i < this.mapRects.length; ++i) {
            graphics.setColor(14203016);
            graphics.drawRect(this.mapRects[i][0] - this.cameraX
                    - 1, this.mapRects[i][1] - this.cameraY - 1,
                    this.mapRects[i][2] + 2,
                    this.mapRects[i][3] + 2);
        }
        for (int i = 0; i < this.mapRects.length; ++i) {
            graphics.setColor(7353876);
            graphics.drawRect(this.mapRects[i][0] - this.cameraX,
                    this.mapRects[i][1] - this.cameraY,
                    this.mapRects[i][2], this.mapRects[i][3]);
            graphics.setColor(13339725);
            graphics.drawRect(this.mapRects[i][0] - this.cameraX
                    + 1, this.mapRects[i][1] - this.cameraY + 1,
                    this.mapRects[i][2] - 2,
                    this.mapRects[i][3] - 2);
        }
        for (int i = 0; i < this.wallRects.length; ++i) {
            graphics.setColor(13339725);
            graphics.drawRect(this.wallRects[i][0] - this.cameraX,
                    this.wallRects[i][1] - this.cameraY,
                    this.wallRects[i][2], this.wallRects[i][3]);
            graphics.setColor(16310416);
            graphics.fillRect(this.wallRects[i][0] - this.cameraX
                    + 1, this.wallRects[i][1] - this.cameraY + 1,
                    this.wallRects[i][2] - 1,
                    this.wallRects[i][3] - 1);
        }
        for (int i = 0; i < this.mapRects.length; ++i) {
            // Rooms with -1 at [4] use a different fill colour.
            if (this.mapRects[i][4] == -1) {
                graphics.setColor(13127728);
            } else {
                graphics.setColor(16310416);
            }
            graphics.fillRect(this.mapRects[i][0] - this.cameraX
                    + 2, this.mapRects[i][1] - this.cameraY + 2,
                    this.mapRects[i][2] - 3,
                    this.mapRects[i][3] - 3);
        }
        // Resets the clip to a large area so later drawing is not cut.
        graphics.setClip(0, 0, 30000, 30000);
    }

    public final void reset() {
        this.resetCursor();
        GameMenu.needsRepaint = true;
    }

    /**
     * Draws count frames spaced 150 / count apart, frame 35 for the selected one.
     */
    public final void drawPageDots(final Graphics graphics, final int count, final int selected) {
        this.drawBox(graphics, 28, 32, 56, 176, 208, true);
        this.drawRoundPanel(graphics, 32, 56, 176, 208);
        for (byte page = 0; page < count; ++page) {
            if (page == selected) {
                GameMenu.uiTiles.drawFrameAt(graphics, 35, 120, 84 + page * 150 / count);
            } else {
                GameMenu.uiTiles.drawFrameAt(graphics, 8, 120, 84 + page * 150 / count);
            }
        }
    }

    public final void drawVolumeScreen(final Graphics graphics) {
        this.suppressCursor = true;
        this.drawBox(graphics, 28, 32, 56, 176, 208, true);
        this.drawRoundPanel(graphics, 32, 56, 176, 208);
        HudRenderer.drawGlyphs(graphics, GameMenu.spriteSets[7][11], 1, 96, 77, 0);
        // 八格音量条，已达到的格子点亮
        for (int i = 0; i < 8; ++i) {
            HudRenderer.fillColorRect(graphics, i < MusicPlayer.musicEnabled ? 16776960 : 0, 80 + i * 10 + 4,
                    146 + ((7 - i) << 1), 9, (i + 1) << 1);
        }
    }

    /**
     * Tab strip: five icons from tab - 2 to tab + 2, wrapping over the eight icons; the middle one
     * is left to the layout, and the right pair shifts 23 pixels to leave room for it. For tab 0
     * the icons shown are 6, 7, 1 and 2.
     */
    private void drawHeader(final Graphics graphics, final int tab) {
        final short[] tabIcons = { 27, 32, 28, 47, 29, 30, 34, 31 };
        int shown = tab - 2;
        for (int slot = 0; slot < 5; ++slot) {
            int icon;
            if (shown < 0) {
                icon = tabIcons.length + shown;
            } else if (shown >= tabIcons.length) {
                icon = shown - tabIcons.length;
            } else {
                icon = shown;
            }
            int gap = 0;
            if (slot > 2) {
                gap = 23;
            }
            if (tab != shown) {
                GameMenu.uiTiles.drawFrameAt(graphics, tabIcons[icon], gap + 54 + slot * 23, 58);
            }
            ++shown;
        }
        // Frame 55 is skipped once when suppressCursor is set, and the flag is cleared.
        if (!this.suppressCursor) {
            GameMenu.uiTiles.drawFrameAt(graphics, 55, 120, 160);
        } else {
            this.suppressCursor = false;
        }
        GameMenu.uiTiles.drawFrameAt(graphics, 56, 120, 160);
    }

    /**
     * Four nested rounded outlines from light to dark; frame 14 is skipped once under
     * suppressCursor, which whichever of this or drawHeader runs first clears.
     */
    public final void drawRoundPanel(final Graphics graphics, final int x,
            final int y, final int width, final int height) {
        graphics.setColor(16379069);
        graphics.drawRoundRect(x, y, width, height, 2, 2);
        graphics.setColor(13221005);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
        graphics.setColor(6378533);
        graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
        graphics.setColor(4207364);
        graphics.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 2, 2);
        if (!this.suppressCursor) {
            GameMenu.uiTiles.drawFrameAt(graphics, 14, x + 4, y
                    + height - 3);
        } else {
            this.suppressCursor = false;
        }
        GameMenu.uiTiles.drawFrameAt(graphics, 15, x + width - 1 - 2, y
                + height - 2);
    }

    /**
     * 绘制竖直滚动条
     */
    private static void drawScrollBar(final Graphics graphics, final int height, final int position,
            final int maximum, final int x, final int y) {
        graphics.setColor(4274735);
        graphics.drawRect(x - 6, y, 12, height);
        graphics.setColor(10851705);
        graphics.drawRect(x - 5, y, 10, height);
        graphics.setColor(723979);
        graphics.fillRect(x - 4, y + 1, 9, height - 1);
        GameMenu.uiTiles.drawFrameAt(graphics, 44, x, y);
        GameMenu.uiTiles.drawFrameAt(graphics, 45, x, y + height);
        // Thumb position scales by position / maximum over height - 25: height 92, position 2,
        // maximum 4 give 67 * 200 / 4 / 100 = 33, drawn at y + 31. A maximum of 0 or less keeps it
        // at the top.
        if (maximum > 0) {
            GameMenu.uiTiles.drawFrameAt(graphics, 46, x, y - 2 + (height - 25)
                    * position * 100 / maximum / 100);
            return;
        }
        GameMenu.uiTiles.drawFrameAt(graphics, 46, x, y);
    }

    private static void fillBands(final Graphics graphics, final int x, final int y,
            final int width, final int height, final int[] array) {
        // Each colour fills a rectangle one pixel further in on every side.
        for (int i = 0; i < array.length; ++i) {
            graphics.setColor(array[i]);
            graphics.fillRect(x + i, y + i, width - (i << 1),
                    height - (i << 1));
        }
    }

    /**
     * Draws a box in a themeColors style. Some styles fill bands and then draw the style named by
     * the row's first entry inside: style 4 {1, 0, c, 0} fills three bands and then style 1 inset
     * by 3. Style 28 draws a type 8 panel and styles 100 and 101 draw outlines centred on x, y.
     */
    public final void drawBox(final Graphics graphics, final int style, final int x,
            int y, final int width, int height, final boolean corners) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
            case 21:
            case 24:
                // First two colours draw one-pixel lines along the top; later colours fill
                // rectangles one pixel narrower on each side and one pixel lower.
                graphics.setColor(GameMenu.themeColors[style][0]);
                graphics.fillRect(x, y, width, 1);
                graphics.setColor(GameMenu.themeColors[style][1]);
                graphics.fillRect(x, y + 1, width, 1);
                for (int i = 2; i < GameMenu.themeColors[style].length; ++i) {
                    graphics.setColor(GameMenu.themeColors[style][i]);
                    graphics.fillRect(x + (i - 2), y + i, width - 2
                            * (i - 2), height - i);
                }
                return;
            case 4:
            case 5:
            case 7:
            case 13:
            case 20:
            case 22:
            case 23:
            case 25:
                for (int i = 0; i < GameMenu.themeColors[style].length - 1; ++i) {
                    graphics.setColor(GameMenu.themeColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i,
                            width - (i << 1), height - (i << 1));
                }
                this.drawBox(graphics, GameMenu.themeColors[style][0], x
                        + (GameMenu.themeColors[style].length - 1), y
                        + (GameMenu.themeColors[style].length - 1), width - 2
                        * (GameMenu.themeColors[style].length - 1), height - 2
                        * (GameMenu.themeColors[style].length - 1), true);
                return;
            case 6:
                graphics.setColor(GameMenu.themeColors[style][0]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(GameMenu.themeColors[style][1]);
                graphics.fillRect(x + 1, y + 1, width - 2, 1);
                graphics.fillRect(x + 1, y + 1, 1, height - 2);
                graphics.setColor(GameMenu.themeColors[style][2]);
                graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
                graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
                graphics.setColor(GameMenu.themeColors[style][3]);
                graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                graphics.setColor(GameMenu.themeColors[style][4]);
                graphics.fillRect(x + 4, y + 4, width - 8, 1);
                for (int i = 5; i < GameMenu.themeColors[style].length; ++i) {
                    graphics.setColor(GameMenu.themeColors[style][i]);
                    graphics.fillRect(x + (i - 5) + 3, y + 3
                            + (i - 5), width - 2 * (i - 5) - 6, height - 6
                            - (i - 5));
                }
                return;
            case 8:
            case 9:
                for (int i = 0; i < GameMenu.themeColors[style].length; ++i) {
                    graphics.setColor(GameMenu.themeColors[style][i]);
                    graphics.fillRect(x, y + i, width, 1);
                }
                return;
            case 10:
            case 11:
            case 12:
                if (width > 0) {
                    for (int i = 0; i < GameMenu.themeColors[style].length; ++i) {
                        graphics.setColor(GameMenu.themeColors[style][i]);
                        graphics.drawLine(x + 5 - i, y + i, x - i
                                + 4 + width, y + i);
                    }
                    return;
                }
                break;
            case 15:
            case 16:
            case 17:
            case 19:
                // These styles start 7 pixels lower and are 13 pixels shorter before banding.
                y += 7;
                height -= 13;
                for (int i = 0; i < GameMenu.themeColors[style].length - 1; ++i) {
                    graphics.setColor(GameMenu.themeColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i,
                            width - (i << 1), height - (i << 1));
                }
                this.drawBox(graphics, GameMenu.themeColors[style][0], x
                        + (GameMenu.themeColors[style].length - 1), y
                        + (GameMenu.themeColors[style].length - 1), width - 2
                        * (GameMenu.themeColors[style].length - 1), height - 2
                        * (GameMenu.themeColors[style].length - 1), true);
                return;
            case 26:
                this.drawBox(graphics, GameMenu.themeColors[style][0], x, y,
                        width, height, true);
                return;
            case 27:
                for (int i = 0; i < GameMenu.themeColors[style].length - 1; ++i) {
                    graphics.setColor(GameMenu.themeColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i,
                            width - (i << 1), height - (i << 1));
                }
                this.drawBox(graphics, GameMenu.themeColors[style][0], x
                        + (GameMenu.themeColors[style].length - 1), y
                        + (GameMenu.themeColors[style].length - 1), width - 2
                        * (GameMenu.themeColors[style].length - 1), height - 2
                        * (GameMenu.themeColors[style].length - 1), true);
                return;
            case 28:
                // Converts back to layout coordinates, which drawSpriteBorder offsets by 120 and
                // 160 again.
                this.drawSpriteBorder(graphics, new short[] { 8, (short) (x - 120),
                        (short) (y - 160), (short) width, (short) height, 2, 3,
                        2, 0 }, corners);
                return;
            case 100:
                graphics.setColor(16777215);
                // Centred on x, y rather than anchored at the top-left corner.
                graphics.drawRect(x - (width >> 1), y - (height >> 1),
                        width - 1, height - 1);
                graphics.setColor(15914139);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1,
                        width - 3, height - 3);
                return;
            case 101:
                graphics.setColor(38539);
                graphics.drawRect(x - (width >> 1), y - (height >> 1),
                        width - 1, height - 1);
                graphics.setColor(7077876);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1,
                        width - 3, height - 3);
                break;
            default:
                break;
        }
    }

    public static void drawItemIcon(final Graphics graphics, final int type, final int id,
            final int x, final int y, final int anchor) {
        // Only types 1 to 8 have names; the text is coloured by StageData.getColor.
        if (type != 0 && type < 9) {
            graphics.setColor(StageData.getColor(type, id));
            HudRenderer.drawGlyphs(graphics,
                    StageData.monsterTables[type][id], -1, x, y,
                    anchor);
        }
    }

    public final void drawGauge(final Graphics graphics, final int type, final int id,
            final int unusedX, int y, final int count, final int unused) {
        if (type != 0 && type < 9) {
            drawItemIcon(graphics, type, id, 85, y, 0);
            // The count starts one glyph past the name, which is 12 pixels per glyph, and 6 pixels
            // lower.
            int countX = 85 + StageData.monsterTables[type][id].length * 12;
            y += 6;
            countX += 12;
            HudRenderer.drawSpriteAligned(graphics, 3, countX, y, 1, 10);
            HudRenderer.drawNumber(graphics, count, countX, y, 1, 6);
        }
    }

    /**
     * Loading screen: black fill, title, the current tip wrapped to the screen, and a bar whose
     * filled width is n * 18 pixels, so n = 10 fills 180.
     */
    public static void drawTitle(final Graphics graphics, final int n) {
        HudRenderer.fillColorRect(graphics, 0, 0, 0, 240, 320);
        HudRenderer.drawColoredString(graphics,
                "\u795e\u4ed9\u4f20-\u706d\u4e16\u72c2\u5200", 120, 5,
                17, 16439945);
        graphics.setColor(16777215);
        // Number of characters per line of the tip across 230 pixels of width.
        final byte perRow = (byte) (230 / KeyMath.charWidth);
        for (byte i = 0; i < GameView.tips[GameView.tipIndex].length; ++i) {
            graphics.drawChar(GameView.tips[GameView.tipIndex][i], 5
                    + KeyMath.charWidth * (i % perRow),
                    10 + KeyMath.fontHeight
                            + KeyMath.fontHeight * (i / perRow),
                    20);
        }
        if (GameMenu.loadingBar != null) {
            GameMenu.loadingBar.drawParts(graphics, 0, 120, 290);
            HudRenderer.setClipEnabled(true);
            HudRenderer.setClipRect(30, 290, n * 180 * 10 / 100, 30);
            GameMenu.loadingBar.drawParts(graphics, 1, 120, 290);
            HudRenderer.setClipEnabled(false);
            GameMenu.loadingBar.animate(graphics, 0, 30 + n * 180 * 10 / 100,
                    290);
        }
    }

    /**
     * Opens the move viewer drawn by drawScriptPanels and forces a repaint.
     */
    public static void markDirty() {
        GameMenu.needsRepaint = true;
        GameMenu.exitPending = true;
    }

    /**
     * Input for the move viewer: keys 2 and 1 cycle the move with wrap and restart its animation,
     * and key 8192 closes the viewer. A key 4112 press is consumed and ignored. Always returns -1.
     */
    public final int handleSelection() {
        if (GameScreen.keyState != 0) {
            GameMenu.needsRepaint = true;
        }
        if (GameScreen.consumeKey(2)) {
            GameMenu.selectedIndex = --GameMenu.selectedIndex < 0 ? GameData.hkfExtra.length - 1
                    : GameMenu.selectedIndex;
            resetAnim();
        } else if (GameScreen.consumeKey(1)) {
            GameMenu.selectedIndex = ++GameMenu.selectedIndex >= GameData.hkfExtra.length ? 0
                    : GameMenu.selectedIndex;
            resetAnim();
        } else if (!GameScreen.consumeKey(4112) && GameScreen.consumeKey(8192)) {
            GameMenu.exitPending = false;
            resetAnim();
        }
        return -1;
    }

    /**
     * Restarts the move animation at its first step and frame.
     */
    private static void resetAnim() {
        GameMenu.animFrame = 0;
        Actor.animPos = 0;
    }

    /**
     * Starts the story: a non-negative id loads /s/tt<id>.hy and allows five ticks per glyph,
     * while a negative id sets a 60-tick wait with no new text.
     */
    public final void loadStory(final byte story, final byte reserved) {
        GameMenu.showingStory = true;
        if (story >= 0) {
            final DataInputStream dataInputStream = new DataInputStream(
                    this.getClass().getResourceAsStream(
                            "/s/tt" + story + ".hy"));
            try {
                this.storyLines = ArrayReader.readShort2D(dataInputStream);
                dataInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.storyLength = 0;
            for (int i = 0; i < this.storyLines.length; ++i) {
                this.storyLength += this.storyLines[i].length * 5;
            }
            this.storyLine = 0;
            this.storyChar = 0;
        } else {
            this.storyLength = 60;
        }
        this.storyTimer = 0;
    }

    /**
     * Draws the current screen of up to five lines: earlier lines in full and the current line up
     * to storyChar, each centred with 14-pixel glyphs (10 glyphs start at x 50). The skip label is
     * anchored bottom-right.
     */
    public final void drawStory(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.storyLines != null) {
            // itemCount and windowStart are reused here for the line within the screen and the
            // screen's first line.
            GameMenu.itemCount = this.storyLine % 5;
            GameMenu.windowStart = this.storyLine / 5 * 5;
            graphics.setColor(0);
            for (int line = 0; line <= GameMenu.itemCount; ++line) {
                if (line == GameMenu.itemCount) {
                    for (int ch = 0; ch <= this.storyChar; ++ch) {
                        graphics.setColor(16777215);
                        HudRenderer.drawGlyph(graphics,
                                this.storyLines[GameMenu.windowStart + line][ch], -1, 120
                                        - this.storyLines[GameMenu.windowStart + line].length
                                        * 7 + ch * 14, 112 + line * 20);
                    }
                } else {
                    for (int ch = 0; ch < this.storyLines[GameMenu.windowStart + line].length; ++ch) {
                        graphics.setColor(16777215);
                        HudRenderer.drawGlyph(graphics,
                                this.storyLines[GameMenu.windowStart + line][ch], -1, 120
                                        - this.storyLines[GameMenu.windowStart + line].length
                                        * 7 + ch * 14, 112 + line * 20);
                    }
                }
            }
        }
        graphics.setColor(16711680);
        graphics.drawString("\u8df3\u8fc7", 238, 318, 40);
    }

    /**
     * Advances the story each frame: key 8192 skips it, holding 16 speeds the timer fourfold and
     * reveals a glyph every frame, and otherwise a glyph appears every fifth tick at speed 1.
     * After the time runs out, text stories end at once while text-free waits end on key 4112.
     */
    public final void updateStory() {
        if (this.storyTimer > this.storyLength) {
            if (this.storyLines != null) {
                this.stopStory();
                return;
            }
            if (GameScreen.consumeKey(4112)) {
                this.stopStory();
                return;
            }
        } else {
            if (GameScreen.consumeKey(8192)) {
                this.stopStory();
            } else if (GameScreen.isKeyHeld(16) && this.storyLines != null) {
                this.storyTimer += this.storySpeed << 2;
                ++this.storyChar;
            } else {
                this.storyTimer += this.storySpeed;
                if (this.storyTimer % 5 == 0) {
                    ++this.storyChar;
                }
            }
            // Finishing a line starts the next; after every fifth line or the last one the thread
            // sleeps one second before the next screen.
            if (this.storyLines != null
                    && this.storyChar >= this.storyLines[this.storyLine].length) {
                this.storyChar = 0;
                ++this.storyLine;
                if (this.storyLine % 5 == 0
                        || this.storyLine >= this.storyLines.length) {
                    if (this.storyLine >= this.storyLines.length) {
                        this.stopStory();
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Ends the story and drops its text.
     */
    private void stopStory() {
        GameMenu.showingStory = false;
        this.storyLines = null;
    }

    /**
     * Opens the script shop on a table; pendingFlag makes drawScriptPanels show it until
     * updateShop clears it.
     */
    public final void startShop(final int shopKind, final int shopTable) {
        this.shopKind = shopKind;
        this.shopTable = shopTable;
        GameMenu.itemCount = GameData.shopData[shopTable].length;
        this.resetCursor();
        GameView.pendingFlag = true;
        this.subState = 0;
    }

    /**
     * Input for the script shop: step 0 moves through a 6-column grid (cursor row, selection
     * column), step 1 sets a quantity of 1..100 and buys, and step 2 waits on ShopMenu.
     */
    public final void updateShop() {
        switch (this.subState) {
            case 0:
                if (GameScreen.consumeKey(8)) {
                    this.cursor = --this.cursor < 0 ? 0 : this.cursor;
                    break;
                }
                if (GameScreen.consumeKey(4)) {
                    if ((this.cursor + 1) * 6 + this.selection < GameMenu.itemCount) {
                        ++this.cursor;
                        break;
                    }
                    break;
                } else if (GameScreen.consumeKey(2)) {
                    // Column 0 stepping back goes to column 5 when the row has an item after it,
                    // else stays at 0.
                    this.selection = --this.selection < 0 ? (this.cursor * 6 + 5 < GameMenu.itemCount - 1 ? 5
                            : 0) : this.selection;
                    break;
                } else if (GameScreen.consumeKey(1)) {
                    if (this.cursor * 6 + this.selection < GameMenu.itemCount - 1) {
                        this.selection = ++this.selection > 5 ? 0
                                : this.selection;
                        break;
                    }
                    break;
                } else if (GameScreen.consumeKey(4112) && this.cursor * 6 + this.selection < GameMenu.itemCount) {
                    this.subState = 1;
                    this.subCursor = 1;
                    // The buy box starts at quantity 1 with the unit price, times 20 for gold
                    // shops.
                    this.amount = StageData.stageTables[GameData.shopData[this.shopTable][this.cursor * 6 + this.selection][0]][GameData.shopData[this.shopTable][this.cursor * 6 + this.selection][1]][2]
                            * ((this.shopKind == 0) ? 20 : 1);
                    break;
                } else if (GameScreen.consumeKey(8192)) {
                    GameView.pendingFlag = false;
                    break;
                }
                break;
            case 1:
                if (GameView.confirming) {
                    if (GameScreen.consumeKey(12304)) {
                        GameView.confirming = false;
                        switch (this.confirmIndex) {
                            case 1:
                                this.subState = 0;
                                ShopMenu.getInstance().start(ShopMenu.rewardTypes, 2);
                                GameView.messageBoxShown = true;
                                this.subState = 2;
                                break;
                            case 2:
                                this.subState = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                } else if (GameScreen.consumeKey(2)) {
                    // Quantity wraps within 1..100, and the total is recomputed on each change.
                    this.subCursor = --this.subCursor <= 0 ? 100 : this.subCursor;
                    this.amount = this.subCursor
                            * StageData.stageTables[GameData.shopData[this.shopTable][this.cursor
                                    * 6 + this.selection][0]][GameData.shopData[this.shopTable][this.cursor
                                    * 6 + this.selection][1]][2]
                            * ((this.shopKind == 0) ? 20 : 1);
                    break;
                } else if (GameScreen.consumeKey(1)) {
                    this.subCursor = ++this.subCursor > 100 ? 1
                            : this.subCursor;
                    this.amount = this.subCursor
                            * StageData.stageTables[GameData.shopData[this.shopTable][this.cursor
                                    * 6 + this.selection][0]][GameData.shopData[this.shopTable][this.cursor
                                    * 6 + this.selection][1]][2]
                            * ((this.shopKind == 0) ? 20 : 1);
                    break;
                } else if (GameScreen.consumeKey(4112)) {
                    switch (this.shopKind) {
                        case 0:
                            if (GameCore.gold < this.amount) {
                                DialogText.getInstance().setText(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                this.confirmIndex = 1;
                                return;
                            }
                            DialogText.getInstance().setText(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                            GameCore.getInstance();
                            GameCore.addGold(-this.amount);
                            GameCore.getInstance().addEffect(StageData.makeItemRecord(
                                    GameData.shopData[this.shopTable][this.cursor * 6 + this.selection][0],
                                    GameData.shopData[this.shopTable][this.cursor * 6 + this.selection][1],
                                    this.subCursor));
                            break;
                        case 1:
                            // Non-gold shops take the total in items of type 8 id 0 rather than
                            // gold.
                            if (GameCore.getInstance().hasEnough(8, 0, this.amount)) {
                                DialogText.getInstance().setText(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                                GameCore.getInstance().consume(8, 0, this.amount);
                                GameCore.getInstance().addEffect(StageData.makeItemRecord(
                                        GameData.shopData[this.shopTable][this.cursor * 6 + this.selection][0],
                                        GameData.shopData[this.shopTable][this.cursor * 6 + this.selection][1],
                                        this.subCursor));
                                break;
                            }
                            DialogText.getInstance().setText(5, "\u7fe1\u7fe0\u4e0d\u8db3\uff01".toCharArray());
                            break;
                        default:
                            return;
                    }
                    this.confirmIndex = 2;
                    break;
                } else if (GameScreen.consumeKey(8192)) {
                    this.subState = 0;
                    break;
                }
                break;
            case 2:
                if (!ShopMenu.getInstance().update()) {
                    GameView.messageBoxShown = false;
                    GameView.requestRedraw();
                    this.subState = 0;
                    break;
                }
                break;
            default:
                break;
        }
    }

    static {
        // Grid size is unknown until a page calls setLayout.
        GameMenu.rowCount = -1;
        GameMenu.columnCount = -1;
        GameMenu.tabCount = 8;
        // Order of the system menu rows; each value is the page that row opens.
        mainMenuItems = new byte[] { 5, 1, 2, 3, 4 };
        GameMenu.spriteSets = null;
        GameMenu.isReady = false;
        GameMenu.lastSlot = -1;
        GameMenu.bloodSprite = null;
        GameMenu.needsRepaint = true;
        GameMenu.itemCount = 0;
        GameMenu.windowStart = 0;
        GameMenu.visibleRows = 0;
        // Row 0 for equipment, row 2 and 3 for gems, chosen in updateLogic page 2.
        skillChoices = new byte[][] { { 3, 6 }, { 4, 5, 6 }, { 6 }, { 4, 6 } };
        GameMenu.cellSizes = new int[] { 24, 24, 24 };
        GameMenu.holdTimer = -10;
        themeColors = new int[][] { { 6629906, 9000244, 12424296, 14794634,
                15914139 }, { 2165765, 2889999, 4008735, 4732969, 5127726 },
                { 987146, 1318687, 1783613, 2115154, 2313820 },
                { 2374725, 3887960, 5993330, 7440772, 8164493 }, { 1, 0, 7034414, 0 },
                { 2, 0, 7034414, 0 }, { 0, 11510399, 7034414, 0, 2889999, 4008735, 4732969,
                        5127726 }, { 14, 16777215, 15914139, 0 },
                { 8939581, 13742458, 16777215 },
                { 3823706, 6651771, 14931887 },
                { 6621456, 15642240, 14507264, 11278080, 6621456 },
                { 6621456, 16706433, 16635651, 14507264, 6621456 },
                { 80480, 8437998, 32989, 89249, 80480 }, { 3, 0, 7034414, 0 },
                { 5579535, 7683613, 9129767, 9129767, 9852972 }, { 25, 0, 7461, 0 },
                { 20, 0, 7034414, 0 }, { 27, 0, 7461, 0 },
                { 269110, 402499, 602712, 736101, 802924 }, { 24, 0, 0, 0 },
                { 2374725, 3887960, 5993330, 7440772, 8164493 },
                { 1658164, 1598024, 1734491, 2001006, 2266496 }, { 21, 0, 8158332, 0 },
                { 18, 0, 8158332, 0 }, { 0, 0, 0, 0, 0 },
                { 3089920, 12030020, 18778, 7461 }, { 25, 0, 8158332, 0 },
                { 3089920, 12030020, 18778, 7461 } };
        GameMenu.palette = new int[] { 0, 16777215, 4141827, 6378274,
                13220750, 16378810, 3286025, 14507009, 16758590, 14582529,
                14115584, 14115584, 3945483, 12030020, 4470789, 11500352,
                3680785, 11319422, 10516502, 11176722, 7204, 3550987, 11176722,
                18778, 7204 };
        // Example: {0, 0, -86, -104, 172, 204, 5, 4, 3, 2, 0} is a common row of type 0 at screen
        // position 34, 56, sized 172 by 204, with bands in palette colours 5, 4, 3, 2 and 0.
        GameMenu.layoutData = new short[][] { { 0, 0, -86, -104, 172, 204, 5, 4, 3, 2, 0 }, { 0, 5, 0, 0, 0, 0 }, { 1, 5, 19, 5, -102, 0 }, { 1, 6, 0, 0, 3, -22, -100, 0 }, { 1, 5, 1, 0, 0, 0 }, { 1, 8, -71, 28, 68, 16, 2, 3, 2, 0 }, { 1, 8, 2, 28, 68, 16, 2, 3, 2, 0 }, { 2, 8, 0, -80, 78, 80, 2, 3, 2, 0 }, { 2, 5, 24, 5, -102, 0 }, { 2, 6, 0, 1, 3, -22, -100, 0 }, { 2, 5, 6, 2, 10, 0 }, { 3, 5, 20, 5, -102, 0 }, { 3, 6, 0, 2, 3, -22, -100, 0 }, { 4, 5, 43, 5, -102, 0 }, { 4, 6, 0, 6, 3, -22, -100, 0 }, { 5, 5, 21, 5, -102, 0 }, { 5, 6, 0, 5, 3, -22, -100, 0 }, { 5, 5, 7, 0, 0, 0 }, { 6, 5, 22, 5, -102, 0 }, { 6, 6, 0, 3, 3, -22, -100, 0 }, { 7, 5, 26, 5, -102, 0 }, { 7, 6, 0, 4, 3, -22, -100, 0 }, { 7, 5, 3, 0, 0, 0 }, { 8, 5, 23, 5, -102, 0 }, { 8, 6, 0, 7, 3, -22, -100, 0 } };
        GameMenu.layoutCache = null;
        GameMenu.statStrength = 0;
        GameMenu.statAgility = 0;
        GameMenu.statIntellect = 0;
        GameMenu.strengthBonus = 0;
        GameMenu.agilityBonus = 0;
        GameMenu.intellectBonus = 0;
        GameMenu.boxScore = 0;
        // Seven categories, though updateTierIndex handles 0 to 5.
        GameMenu.tierIndexes = new short[7];
        GameMenu.tierBonus = 0;
        GameMenu.tierThresholds = null;
        GameMenu.tierSprites = null;
        GameMenu.weaponLevels = null;
        GameMenu.tierFlag = 0;
        GameMenu.essence = 0;
        GameMenu.essenceBonus = 0;
        GameMenu.totalScore = 0;
        GameMenu.loadingBar = null;
        GameMenu.showingStory = false;
        GameMenu.exitPending = false;
        // The move viewer starts on move 1.
        GameMenu.selectedIndex = 1;
        GameMenu.animFrame = 0;
    }
}
