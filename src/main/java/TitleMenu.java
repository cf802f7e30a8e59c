/*
 * Runs the start menu as a screen. onEnter builds the item list once, loads the menu resources and
 * enters state 0; update handles one key per call for the current state, and render draws the
 * menu and the panel of that state. Each menu item's value is both the state setState enters when
 * it is chosen and the index of its label in menuLabels and itemColors. States 1 to 5 are save
 * slots, volume, help, the aboutText page and quit confirmation, while 6, 7, 8 and 11 open a
 * configured address and return to the menu at once.
 */
import javax.microedition.lcdui.Graphics;

/**
* This class implement the interface Screen, it control the start menu
* */
public final class TitleMenu implements Screen {
    /**
     * Label glyphs per item code, loaded through GameData when null and indexed by the values in
     * menuItems.
     */
    public static short[][] menuLabels = null;

    /**
     * One entry per item code 0 to 12; render passes it for unselected items and 3 for the
     * selected one.
     */
    private static final byte[] itemColors = { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };

    /**
     * Open panel, equal to the code of the chosen menu item, or 0 for the menu itself.
     */
    private byte state;

    /**
     * Step inside the save-slot panel: 0 slot choice, 1 resume or delete, 2 delete confirmation.
     */
    private byte subState;

    /**
     * Highlighted option in the open panel, or scroll offset on the help and about pages; setState
     * resets it to 0.
     */
    private int selection;

    /**
     * Highlighted menu row; setState leaves it alone, so returning to the menu keeps the last item
     * highlighted.
     */
    private byte cursor;

    /**
     * Static and built only once, so its layout persists across visits.
     */
    private static byte[] menuItems;

    private static TitleMenu instance;

    /**
     * Its length bounds scrolling in state 4: 16 lines minus 5 allows offsets 0 to 11.
     */
    public static String[] aboutText = { "<\u6e38\u620f\u540d\u79f0>", "\u795e\u4ed9\u4f20-", "  \u706d\u4e16\u72c2\u5200",
            "\u7248\u672c\uff1a1.00", "<\u5f00\u53d1\u5546>", "\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4", "(\u793a\u4f8b)",
            "\u96c6\u56e2", "", "<\u5ba2\u670d\u7535\u8bdd>", "000-0000", "0000-000", "<\u5ba2\u670d\u90ae\u7bb1>",
            "cs@mail", ".example" };

    /**
     * Lets a state other than 0 repaint the menu behind its panel once; render clears it after
     * use.
     */
    public boolean redrawPending = false;

    /**
     * When set, the next onEnter skips setState(0) so the current state survives, and the flag
     * clears itself.
     */
    public static boolean skipNextLoad = false;

    private int[] stripePixels;

    /**
     * This constructor aims to define a new start-menu, use default state 0
     * */
    private TitleMenu() {
    }

    public static TitleMenu getInstance() {
        if (instance == null) {
            instance = new TitleMenu();
        }
        return instance;
    }

    public final void onExit() {
        StartScreen.background = null;
        stripePixels = null;
    }

    public final void onEnter() {
        // Items 1 to 5 are always present; 6 is added when serviceCode is non-empty, and 7 or 11
        // when serviceName is non-empty, 11 only when serviceName contains a fixed substring. With
        // both set there are seven items: 1, 6, 7 or 11, 2, 3, 4, 5.
        if (menuItems == null) {
            byte count = 7;
            if (ShopMenu.serviceName.indexOf("sohu") >= 0) {
                count = 11;
            }
            if (ShopMenu.serviceCode.equals("")) {
                if (ShopMenu.serviceName.equals("")) {
                    menuItems = new byte[] { 1, 2, 3, 4, 5 };
                } else {
                    menuItems = new byte[] { 1, count, 2, 3, 4, 5 };
                }

            } else {
                if (ShopMenu.serviceName.equals("")) {
                    menuItems = new byte[] { 1, 6, 2, 3, 4, 5 };
                } else {
                    menuItems = new byte[] { 1, 6, count, 2, 3, 4, 5 };
                }

            }
        }

        if (StartScreen.background == null) {
            StartScreen.background = ArrayReader.loadImage("/l/cv");
        }

        // 3200 is 10 by 320 pixels of one colour with alpha 0x99; render tiles it across the
        // screen over the background.
        stripePixels = new int[3200];
        for (int i = 0; i < stripePixels.length; i++) {
            stripePixels[i] = 0x99000033;
        }

        GameMenu.needsRepaint = true;

        if (menuLabels == null) {
            GameData.loadWordInfoMenu();
        }
        if (GameMenu.spriteSets == null) {
            GameData.loadWordInfo();
        }

        if (GameMenu.tierSprites == null) {
            GameData.loadAcNames();
        }
        GameData.loadAcInfo();

        GameData.getInstance().loadWordNames();
        GameData.getInstance().loadGame("gw_lv");

        if (skipNextLoad) {
            skipNextLoad = false;
            return;
        }

        setState(0);
    }

    public final void render(Graphics g) {

        // the main menu is drawn in state 0, otherwise only when a redraw is pending
        switch (state) {
            // Other states fall through into the menu painting only when redrawPending is set,
            // consuming it; otherwise only their panel is drawn over what is already there.
            default:
                if (redrawPending == true) {
                    redrawPending = false;
                } else {
                    break;
                }

            case 0:
                HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
                if (StartScreen.background != null) {
                    HudRenderer.drawCenteredImage(g, StartScreen.background, 0, 120, 160, 3);
                }
                for (int x = 0; x < 240; x += 10) {
                    // With scan length 0, drawRGB reads the same ten pixels for every row, so each
                    // call paints a 10 by 320 strip and 24 calls cover 240 pixels.
                    g.drawRGB(stripePixels, 10, 0, x, 0, 10, 320, true);
                }
                GameMenu.getInstance().drawBox(g, 27, 32, 56, 176, 208, true);
                for (byte b = 0; b < menuItems.length; b++) {
                    if (cursor == b) {
                        // Rows are spaced by integer b * 180 / item count: with 5 items they sit
                        // at y 71, 107, 143, 179 and 215.
                        GameMenu.uiTiles.drawFrameAt(g, 35, 120, 71 + (b * 180 / menuItems.length));
                    } else {
                        GameMenu.uiTiles.drawFrameAt(g, 8, 120, 71 + (b * 180 / menuItems.length));
                    }

                    byte color;
                    if (cursor == b) {
                        color = 3;
                    } else {
                        color = itemColors[menuItems[b]];
                    }
                    HudRenderer.drawGlyphs(g, menuLabels[menuItems[b]], color, 120, 82 + (b * 180 / menuItems.length), 2);
                }
                break;
        }

        switch (state) {
            case 1:
                GameMenu.getInstance().paintPanel(g, subState, selection);
                break;

            case 3:
                GameMenu.getInstance().drawStoryPage(g, selection);
                break;

            case 2:
                GameMenu.getInstance().drawVolumeScreen(g);
                break;

            case 4:
                GameMenu.getInstance().drawHelpPage(g, selection);
                break;

            case 5:
                GameMenu.getInstance().drawBox(g, 28, 32, 56, 176, 208, true);
                GameMenu.getInstance().drawRoundPanel(g, 32, 56, 176, 208);
                HudRenderer.drawGlyphs(g, GameMenu.spriteSets[7][12], 0, 120, 150, 2);
                break;
        }

    }

    public final void update() {
        if (GameScreen.keyState != 0) {
            GameMenu.needsRepaint = true;
        }

        switch (state) {
            case 0:
                // cursor
                if (GameScreen.consumeKey(8)) {
                    // The byte is decremented before the test, so stepping up from 0 reaches -1
                    // and wraps to the last item; stepping down past the end wraps to 0.
                    cursor = --cursor < 0 ? (byte) (menuItems.length - 1) : cursor;
                    break;
                } else if (GameScreen.consumeKey(4)) {
                    cursor = ++cursor >= menuItems.length ? (byte) 0 : cursor;
                    break;
                }
                // Keys 16 and 4096 both open the highlighted item, whose code becomes the new
                // state.
                if (GameScreen.consumeKey(16)) {
                    // chosen menu item
                    setState(menuItems[cursor]);
                    break;
                } else if (GameScreen.consumeKey(4096)) {
                    setState(menuItems[cursor]);
                    break;
                }
                break;

            case 1:
                switch (subState) {
                    case 0:
                        if (GameScreen.consumeKey(8)) {
                            selection = 0;
                        } else if (GameScreen.consumeKey(4)) {
                            selection = 1;
                        } else if (GameScreen.consumeKey(4112)) {
                            // selectedIndex records the slot for later steps; a first stat of 0
                            // marks the slot empty and starts a new game instead of showing its
                            // saved info.
                            GameData.selectedIndex = (byte) selection;
                            if (GameData.saveStats[GameData.selectedIndex][0] == 0) {
                                // new game
                                GameData.getInstance().initialize();
                                GameCore.create();
                                GameScreen.getInstance().setScene(GameView.getInstance());
                                GameView.getInstance().setState(0);
                                break;
                            }

                            // show the saved info
                            selection = 0;
                            subState = 1;
                        }

                        else if (GameScreen.consumeKey(8192)) {
                            // go main window
                            setState(0);
                        }
                        break;

                    case 1:
                        if (GameScreen.consumeKey(8)) {
                            selection = 0;
                            break;
                        } else if (GameScreen.consumeKey(4)) {
                            selection = 1;
                            break;
                        }
                        if (GameScreen.consumeKey(8192)) {
                            subState = 0;
                            // Backing out restores the highlight to the slot that was chosen.
                            selection = GameData.selectedIndex;
                            break;
                        } else if (GameScreen.consumeKey(4112)) {
                            switch (selection) {
                                case 0:
                                    // start game
                                    switch (GameData.selectedIndex) {
                                        case 0:
                                            // resume game 1# save
                                            GameData.getInstance().loadGame("gw_1");
                                            break;
                                        case 1:
                                            // resume game 2# save
                                            GameData.getInstance().loadGame("gw_2");
                                            break;
                                    }
                                    GameScreen.getInstance().setScene(GameView.getInstance());
                                    GameView.getInstance().setState(0);
                                    break;

                                case 1:
                                    // ask whether to delete the save
                                    subState = 2;
                                    // The delete prompt opens with option 1 highlighted, which
                                    // returns without deleting.
                                    selection = 1;
                                    break;

                            }
                            break;
                        }
                        break;

                    case 2:
                        if (GameScreen.consumeKey(8)) {
                            selection = 0;
                            break;
                        } else if (GameScreen.consumeKey(4)) {
                            selection = 1;
                            break;
                        }
                        if (GameScreen.consumeKey(8192)) {
                            selection = 0;
                            subState = 1;
                            break;
                        } else if (GameScreen.consumeKey(4112)) {
                            switch (selection) {
                                case 0:
                                    // Deleting only zeroes the slot's first stat, which subState 0
                                    // treats as empty, then writes the stats back under gw_lv.
                                    GameData.saveStats[GameData.selectedIndex][0] = 0;
                                    GameData.getInstance().saveGame("gw_lv");
                                    selection = GameData.selectedIndex;
                                    subState = 0;
                                    return;

                                case 1:
                                    subState = 1;
                                    selection = 1;
                                    break;
                            }
                        }
                        break;
                }
                break;

            case 3:
                if (GameScreen.consumeKey(4)) {
                    // Clamps the offset to 0 through helpLabels.length - 5, or keeps it at 0 when
                    // that is not positive; with 12 labels it runs 0 to 7.
                    int n = GameMenu.getInstance().helpLabels.length - 5;
                    selection = ++selection > n ? (n > 0 ? (byte) n : 0) : selection;
                    break;
                } else if (GameScreen.consumeKey(8)) {
                    selection = --selection < 0 ? 0 : selection;
                    break;
                }
                if (GameScreen.consumeKey(8192)) {
                    setState(0);
                    break;
                }
                break;

            case 2:
                // resetAnimIfNeeded runs on every call in this state, including the call that leaves
                // it.
                if (GameScreen.consumeKey(12304)) {
                    setState(0);
                }

                GameMenu.getInstance();
                GameMenu.resetAnimIfNeeded();
                break;

            case 4:
                if (GameScreen.consumeKey(4)) {
                    int n = aboutText.length - 5;
                    selection = ++selection > n ? (n > 0 ? (byte) n : 0) : selection;

                    break;
                } else if (GameScreen.consumeKey(8)) {
                    selection = --selection < 0 ? 0 : selection;
                    break;
                }

                if (GameScreen.consumeKey(8192)) {
                    setState(0);
                    break;
                }
                break;

            case 5:
                // The || stops at the first key consumed, so at most one of the two is taken per
                // call.
                if (GameScreen.consumeKey(4096) || GameScreen.consumeKey(16)) {
                    GameScreen.getInstance().quit();
                    break;
                }
                if (GameScreen.consumeKey(8192)) {
                    setState(0);
                    break;
                }
                break;

            case 6:
                // These states act once: the menu state is restored first, then the configured
                // address is opened if non-empty.
                setState(0);
                if (ShopMenu.serviceCode != null && !ShopMenu.serviceCode.equals("")) {
                    GameScreen.getInstance().openUrl(ShopMenu.serviceCode);
                }
                break;

            case 7:
            case 8:
            case 11:
                setState(0);
                if (ShopMenu.serviceName != null && !ShopMenu.serviceName.equals("")) {
                    GameScreen.getInstance().openUrl(ShopMenu.serviceName);
                }
                break;
        }
    }

    /**
    * This method aims to set the character state as a discrete state machine
    * 
    * @param state
    *            which value that we want to set to the start-menu
    * 
    * */
    public final void setState(int state) {
        // Every transition marks the menu for repaint and starts the new panel at its first step
        // and option.
        GameMenu.needsRepaint = true;
        this.state = (byte) state;
        this.subState = 0;
        this.selection = 0;
    }
}
