/*
 * Runs the in-game scene as a singleton screen, with one byte `state` selecting what `update()`
 * and `render()` do. State 0 loads a stage one step per update and then hands over to state 6,
 * where scripts drive play. State 1 runs normal play, state 3 shows a purchase or confirm dialog,
 * state 4 shows game over and returns to the title, and states 2 and 7 pass control to `GameMenu`.
 * `update()` advances logic and re-sorts actors by depth. `render()` draws the world by merging
 * that order with the sorted effect list, then adds HUD, particles, popups, toasts and dialogs.
 * The camera, actor and item arrays, and many flags are public statics shared with other classes.
 */
import javax.microedition.lcdui.Graphics;

public final class GameView implements Screen {

    private static GameView instance;
    /**
     * Selects the branch taken by `update()` and `render()`; this class changes it through
     * `setState`, which also clears `GameScreen.keyState`.
     */
    public static byte state = 0;
    /**
     * Top-left of the 240x320 view in world pixels; `clampView` keeps it inside the map, and the
     * screen shake in `render` adds and removes small offsets to it.
     */
    public static int cameraX, cameraY;
    /**
     * Only entries 0 to `actorCount`-1 are live; `removeActor` shifts later entries down and nulls
     * the freed tail slot.
     */
    public static Actor[] actors;
    public static int mapItemCount;
    public static int actorCount = 0;
    /**
     * Indices into `actors` ordered by y plus `spare`<<10; it is kept between frames, so each
     * insertion sort in `sortAndFilterActors` starts from an almost sorted list.
     */
    public short[] sortedOrder;
    /**
     * The first `visibleCount` entries are the on-screen subset of `sortedOrder`, in the same
     * depth order; `drawWorld` draws only these.
     */
    public short[] visibleOrder;

    public static int visibleCount;
    /**
     * Combat units, kept compact up to `itemCount`; `findNearestTarget` returns indices into this
     * array and `removeActor` compacts it.
     */
    public static BattleUnit items[] = new BattleUnit[300];

    /**
     * Indices into `items` whose units are on screen, filled up to `visibleItemTotal` by
     * `sortAndFilterActors`.
     */
    public static short[] visibleItemIndices = new short[300];
    public static int itemCount;
    public static int visibleItemTotal;

    private GameData gameData;
    /**
     * 用于state 0时的子状态
     */
    private byte stepIndex;
    /**
     * `showHint`, `confirming` and `messageBoxShown` add caption, dialog text and shop-box layers
     * in `render`; `paused` makes states 1 and 6 draw the menu over the last world frame instead
     * of the live scene.
     */
    public static boolean showHint = false, paused = false, confirming = false, pendingFlag = false, messageBoxShown = false, musicEnabled = false;
    public static boolean skipIntro = false;
    /**
     * Frames left for the particle effect; -1 keeps it running forever, because `render` draws
     * when this is -1 but only counts down values above 0.
     */
    private int effectFrames = 0;
    public int backgroundId = -1;
    /**
     * Colour id that `render` fills over the whole screen while `showOverlay` is set.
     */
    public int backgroundOverride = 0;
    public static boolean showOverlay = false;
    /**
     * Drawn in state 1 while `overlayActive` is set: part 0 in full, then part 1 clipped to a
     * width taken from flags 221 and 222.
     */
    public ByteSpriteSheet overlaySprite;
    public static boolean overlayActive = false;
    /**
     * Loaded once in loading step 8 and kept across stages; state 1 renders and advances it every
     * frame.
     */
    private ByteSpriteSheet monSprite;
    /**
     * Offset currently added to the camera by the shake; it is subtracted again before the next
     * one is chosen, so the camera returns to its base position between steps.
     */
    private int shakeX, shakeY;
    public int shakeFrames = 0;
    /**
     * 576 ARGB pixels, filled in `onEnter`; `render` draws slices of it with scan length 24 and
     * alpha enabled as the cooldown shade over HUD slots.
     */
    private int[] fadeColors;
    /**
     * Loading tips; `setState(0)` stores a random index into `tipIndex`.
     */
    public static final char[][] tips = {
            "“玄风阵”机关使用1键技能可以防御".toCharArray(),
            "强化武器能够提高一定的攻击力".toCharArray(),
            "关闭音乐可以使游戏更加流畅".toCharArray(),
            "镶嵌不同属性的宝石能增加相应的属性".toCharArray(),
            "特殊物品收集一定数量会有意外惊喜".toCharArray(),
            "达到成就能够获得称号与奖励".toCharArray(),
            "某些等级的装备商店有出售".toCharArray(),
            "开启宝箱，能够获得特殊物品".toCharArray(),
            "装备等级越高，生命与防御都会提高".toCharArray()
    };
    public static byte tipIndex;
    /**
     * Set by `requestRedraw` and cleared after one `drawWorld`; menu states only repaint the world
     * under their panels when this is set.
     */
    private static boolean needRedraw = false;
    /**
     * Shifts the screen point that `clampView` keeps the target near, away from the centre
     * (120,160).
     */
    private static int viewOffsetX = 0;
    private static int viewOffsetY = 0;
    /**
     * Particle rows for the current effect; column 0 is a countdown where 0 means the row is
     * respawned on the next frame, and the meaning of the other columns depends on `effectType`.
     */
    private short[][] particles;
    private byte effectType;
    /**
     * Per-effect parameter: horizontal slant for type 0, total frames for type 4, and scratch
     * space for the inner disc size in type 1.
     */
    private int effectParam;
    private boolean hasRects = false;
    /**
     * Floating number popups, one row each: [0] frames left, [1] style, [2] value, [3],[4] world
     * x,y, [5],[6] movement per frame; `addPopup` grows it by 5 rows when every row is busy.
     */
    private int[][] rects = new int[10][7];
    /**
     * Set by `setProgress` and cleared at the end of every state-1 update; if it is set when the
     * coin payout happens, the payout is multiplied by four.
     */
    private boolean progressDirty = false;
    public boolean showProgress = false;
    private int progressValue, progressMax, progressColorIndex;
    /**
     * Counts `flashCoin` calls not yet paid out; `update` passes the total to
     * `GameCore.addStamina` once `delayTimer` reaches zero.
     */
    private int pendingCoins = 0;
    private int delayTimer = 0;
    /**
     * Y of the top HUD panel, slid 6 px per frame between 0 (shown) and -50 (hidden).
     */
    private short panelY = 0;
    /**
     * Runs from -10 to 9 while `GameMenu.isReady` is set; the negative half is a wait and the
     * positive half animates bar growth.
     */
    private int animTick = -10;
    /**
     * Y used to place the bottom slot bar, slid 6 px per frame between 320 and 350.
     */
    private short shopPanelY = 320;
    private boolean insufficientFunds = false, purchaseDialog = false, unusedFlag = false;
    private Chest shopItem;
    private int price;
    private byte lineCount = 0;
    private boolean textShown = false;
    private byte selectedChoice;
    private char[][] textLines = new char[5][];
    private String[] choices = new String[2];
    /**
     * Toast ring buffer over `queue`: head equal to tail means empty, and one slot always stays
     * free, so at most 39 entries wait.
     */
    private byte queueHead = 0, queueTail = 0;
    private int queueFill = 0;
    /**
     * Display time left for the toast at the head; the amount taken off each frame grows with the
     * backlog.
     */
    private byte queueTimer = 25;
    private short[][] queue = new short[40][];
    /**
     * Rows of [id, value, slotA, slotB]; a row whose value column is 0 counts as free for
     * `updateBuff`.
     */
    public static short[][] buffs = new short[5][4];


    private GameView() {
        // Caches the `GameData` singleton for the loading steps in `update` and for `onExit`.
        this.gameData = GameData.getInstance();
    }

    public static GameView getInstance() {
        if (instance == null) {
            instance = new GameView();
        }

        return instance;
    }

    /**
     * Drops the cooldown pixel buffer and unloads world and tile data; `onEnter` must run again
     * before `render` can draw slot cooldowns.
     */
    public final void onExit() {
        this.fadeColors = null;
        GameData.getInstance().unloadWorld();
        TileMap.getInstance().releaseData();
    }

    public final void onEnter() {
        // One ARGB value copied into every pixel; `drawRGB` later draws it with alpha processing
        // on.
        this.fadeColors = new int[576];
        for (int i = 0; i < this.fadeColors.length; i++) {

            this.fadeColors[i] = -1728053248;
        }
        // Starts the step-by-step loader; the scene cannot be played until loading step 10
        // switches to state 6.
        this.setState(0);
    }

    /**
     * Paints either a plain colour (when `backgroundId` is 0 or more) or the tile map scrolled to
     * the camera. Actors and effects are then drawn back to front by merging two lists that are
     * already sorted by depth.
     */
    private void drawWorld(Graphics g) {
        if (this.backgroundId >= 0) {
            HudRenderer.fillColorRect(g, this.backgroundId, 0, 0, 240, 320);
        } else {
            HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
            TileMap.getInstance().scrollTo(cameraX, cameraY);
            TileMap.getInstance().paint(g, 0, 0);
        }
        // `lastElement` is the number of active effects; `vector` holds their indices into
        // `history` in the depth order set up by `update`.
        int effectCount = EffectPool.getInstance().lastElement;
        int ai = 0;
        int ei = 0;
        EffectPool pool = EffectPool.getInstance();
        // Merges like a merge sort on a depth key: for actors, y plus `spare`<<10; for effects, y
        // plus `indexAction`. One unit of `spare` outweighs 1024 px of y. Example: an actor with
        // y=100 and spare=1 has key 1124, and an effect with y=300 and indexAction=0 has key 300,
        // so the effect is drawn first and the actor on top. On equal keys the effect is drawn
        // first.
        while (ai < visibleCount && ei < effectCount) {
            if (actors[visibleOrder[ai]].y + ((int) actors[visibleOrder[ai]].spare << 10) < pool.history[pool.vector[ei]].y + pool.history[pool.vector[ei]].indexAction) {
                actors[visibleOrder[ai]].draw(g);
                ai++;
            } else {
                pool.history[pool.vector[ei]].paint(g);
                ei++;
            }
        }
        // Draws whatever remains of either list once the other is used up.
        for (; ai < visibleCount; ai++) {
            actors[visibleOrder[ai]].draw(g);
        }
        for (; ei < effectCount; ei++) {
            pool.history[pool.vector[ei]].paint(g);
        }
    }

    /**
     * Asks the menu and dialog states to repaint the world once under their panels on the next
     * `render`.
     */
    public static void requestRedraw() {
        needRedraw = true;
    }

    public final void render(Graphics g) {
        switch (state) {
            case 0:
                GameMenu.getInstance();
                GameMenu.drawTitle(g, this.stepIndex);
                break;
            case 2:
                // The world is redrawn only on request, so the menu paints over the last world
                // frame instead of a fresh one each frame.
                if (needRedraw) {
                    this.drawWorld(g);
                    needRedraw = false;
                }

                GameMenu.getInstance().paint(g);
                break;
            case 3:
                if (needRedraw) {
                    this.drawWorld(g);
                    needRedraw = false;
                }

                if (textShown) {
                    this.drawDialog(g);
                }
                break;
            case 4:
                if (needRedraw) {
                    this.drawWorld(g);
                    needRedraw = false;
                }
                break;
            case 7:
                if (needRedraw) {
                    this.drawWorld(g);
                    needRedraw = false;
                }

                GameMenu.getInstance().paintScreen(g);
                break;
            case 1:
            case 6:

                if (needRedraw) {
                    this.drawWorld(g);
                    needRedraw = false;
                }

                // While paused, only the menu is drawn over the last world frame, and the shake,
                // particles and HUD do not advance.
                if (paused) {
                    GameMenu.getInstance().paint(g);
                    break;
                }

                // Takes back last frame's shake offset before choosing a new one. Odd frames pick
                // a random offset and even frames mirror it, so the view jolts back and forth
                // around its base.
                if (this.shakeFrames > 0) {
                    cameraX -= this.shakeX;
                    cameraY -= this.shakeY;

                    if ((GameScreen.frameCount & 1) == 1) {
                        this.shakeX = ArrayReader.randomRange(-1, 1);
                        this.shakeY = ArrayReader.randomRange(3, 4);
                    } else {
                        this.shakeX = -this.shakeX;
                        this.shakeY = -this.shakeY;
                    }

                    cameraX += this.shakeX;
                    cameraY += this.shakeY;
                    --this.shakeFrames;
                }

                // While the story screen is showing, it replaces the scene and HUD for this frame.
                if (GameMenu.showingStory) {
                    GameMenu.getInstance().drawStory(g);
                    break;
                }

                // Unlike the menu states, play states clear the screen and redraw the world every
                // frame.
                HudRenderer.fillColorRect(g, 0, 0, 240, 320, 0);
                this.drawWorld(g);
                // `hasRects` is cleared and set again only while some popup still has frames left,
                // so the loop stops running once every popup has expired.
                if (this.hasRects) {
                    this.hasRects = false;
                    for (int i = 0; i < this.rects.length; i++) {
                        if (this.rects[i][0] > 0) {
                            // Popups are stored in world coordinates, so subtracting the camera
                            // keeps them attached to the map while they drift by [5],[6] each
                            // frame.
                            HudRenderer.drawStatusIcon(g, this.rects[i][1], this.rects[i][2], this.rects[i][3] - GameView.cameraX, this.rects[i][4] - GameView.cameraY);
                            this.rects[i][3] += this.rects[i][5];
                            this.rects[i][4] += this.rects[i][6];
                            this.rects[i][0]--;
                            this.hasRects = true;
                        }
                    }
                }
                // Draws the weather or beam effect chosen by `startEffect`; the column layout of
                // `particles` differs for each type.
                if (this.effectFrames > 0 || this.effectFrames == -1) {
                    Graphics gfx1 = g;
                    GameView view1 = this;
                    int[] colors = {0xF7A54A, 0xFFE75A, 0xFFFFDE, 0xFFFFFF};
                    switch (view1.effectType) {
                        // Streaks: [0] life 13..17, [1] x, [2] y, [3] length. The spawn value
                        // 0..560 is split across the top and right edges: 400 becomes x=240,
                        // y=160, while 100 stays x=100, y=0.
                        case 0:
                            gfx1.setColor(0xffffff);
                            for (byte i = 0; i < view1.particles.length; i++) {
                                if (view1.particles[i][0] == 0) {
                                    view1.particles[i][0] = (short) ArrayReader.randomRange(13, 17);
                                    view1.particles[i][1] = (short) ArrayReader.randomRange(0, 560);
                                    view1.particles[i][2] = (short) (view1.particles[i][1] - 240);
                                    view1.particles[i][2] = view1.particles[i][2] < 0 ? (short) 0 : view1.particles[i][2];
                                    view1.particles[i][1] -= view1.particles[i][2];
                                    view1.particles[i][3] = (short) ArrayReader.randomRange(4, 20);
                                } else {
                                    // Moves a streak left by length*slant/8 and down by twice its
                                    // length each frame. For its last four frames of life it draws
                                    // a widening ellipse of width 2*(length>>life), so length 16
                                    // gives widths 2, 4, 8, 16.
                                    if (view1.particles[i][2] <= 320 && view1.particles[i][1] >= 0) {
                                        if (view1.particles[i][0] < 5) {
                                            gfx1.drawArc(view1.particles[i][1] - (view1.particles[i][3] >> view1.particles[i][0]), view1.particles[i][2] - (view1.particles[i][3] >> view1.particles[i][0] >> 1), view1.particles[i][3] >> view1.particles[i][0] << 1, view1.particles[i][3] >> view1.particles[i][0], 0, 360);
                                        } else {
                                            gfx1.drawLine(view1.particles[i][1], view1.particles[i][2], view1.particles[i][1] + (view1.particles[i][3] * view1.effectParam >> 4), view1.particles[i][2] - view1.particles[i][3]);
                                            view1.particles[i][1] -= (view1.particles[i][3] * view1.effectParam >> 3);
                                            view1.particles[i][2] += view1.particles[i][3] << 1;
                                        }
                                        view1.particles[i][0]--;
                                    } else {
                                        view1.particles[i][0] = 0;
                                    }
                                }
                            }
                            break;
                        case 1:
                            // Falling discs: [0] life 45, [1] size 4..8 (also the fall speed per
                            // frame), [2] x, [3] y starting above the screen, [4] frame counter
                            // for sideways jitter.
                            for (byte i = 0; i < view1.particles.length; i++) {
                                if (view1.particles[i][0] == 0) {
                                    view1.particles[i][0] = 45;
                                    view1.particles[i][1] = (short) ArrayReader.randomRange(4, 8);
                                    view1.particles[i][2] = (short) ArrayReader.randomRange(-30, 270);
                                    view1.particles[i][3] = (short) ArrayReader.randomRange(-80, 0);
                                    view1.particles[i][4] = view1.particles[i][1];
                                } else {
                                    view1.particles[i][3] += view1.particles[i][1];
                                    // Every few frames the disc shifts sideways by a random amount
                                    // up to twice its size, and the counter starts again.
                                    if (view1.particles[i][4] > 2) {
                                        view1.particles[i][2] += ArrayReader.randomRange(-view1.particles[i][1] << 1, view1.particles[i][1] << 1);
                                        view1.particles[i][4] = 0;
                                    } else {
                                        view1.particles[i][4]++;
                                    }
                                    gfx1.setColor(0x5555ff);
                                    gfx1.fillArc(view1.particles[i][2] - (view1.particles[i][1] >> 1), view1.particles[i][3] - (view1.particles[i][1] >> 1), view1.particles[i][1], view1.particles[i][1], 0, 360);
                                    gfx1.setColor(0xffffff);
                                    // Inner disc diameter is size-2-size/8, so size 8 gives a blue
                                    // disc of 8 with a white disc of 5 inside.
                                    view1.effectParam = (byte) (view1.particles[i][1] - 2 - (view1.particles[i][1] >> 3));
                                    gfx1.fillArc(view1.particles[i][2] - (view1.effectParam >> 1), view1.particles[i][3] - (view1.effectParam >> 1), view1.effectParam, view1.effectParam, 0, 360);
                                    view1.particles[i][0]--;
                                    if (view1.particles[i][3] > 320 || view1.particles[i][2] < 0 || view1.particles[i][2] > 240) {
                                        view1.particles[i][0] = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Drifting specks, laid out like the falling discs but with life
                            // 300..500 and size 1..5. The spawn split matches the streaks, with x
                            // clamped to 240.
                            for (byte i = 0; i < view1.particles.length; i++) {
                                if (view1.particles[i][0] == 0) {
                                    view1.particles[i][0] = (short) ArrayReader.randomRange(300, 500);
                                    view1.particles[i][1] = (short) ArrayReader.randomRange(1, 5);
                                    view1.particles[i][2] = (short) ArrayReader.randomRange(0, 560);
                                    view1.particles[i][3] = view1.particles[i][2] < 240 ? (short) 0 : (short) (view1.particles[i][2] - 240);
                                    view1.particles[i][2] = view1.particles[i][2] > 240 ? (short) 240 : view1.particles[i][2];
                                    view1.particles[i][4] = view1.particles[i][1];
                                } else {
                                    // [4] starts at the size and only counts up while 2 or less,
                                    // so once it passes 2 the speck jitters sideways every frame.
                                    if (view1.particles[i][4] > 2) {
                                        view1.particles[i][2] += (ArrayReader.randomRange(-(view1.particles[i][1] * 6 >> 3), view1.particles[i][1] * 6 >> 3));
                                    } else {
                                        view1.particles[i][4]++;
                                    }
                                    // Drifts left by 3/8 of its size and down by half its size per
                                    // frame; two crossed rectangles in one of three random colours
                                    // form the speck.
                                    view1.particles[i][2] -= (view1.particles[i][1] * 3 >> 3);
                                    view1.particles[i][3] += view1.particles[i][1] >> 1;
                                    view1.particles[i][0]--;
                                    switch (ArrayReader.randomRange(0, 2)) {
                                        case 0:
                                            gfx1.setColor(0xC178C5);
                                            break;
                                        case 1:
                                            gfx1.setColor(0x6B5895);
                                            break;
                                        case 2:
                                            gfx1.setColor(0x8965B7);
                                            break;
                                    }
                                    gfx1.fillRect(view1.particles[i][2] + (view1.particles[i][1] >> 2), view1.particles[i][3], view1.particles[i][1] >> 1, view1.particles[i][1]);
                                    gfx1.fillRect(view1.particles[i][2], view1.particles[i][3] + (view1.particles[i][1] >> 2), view1.particles[i][1], view1.particles[i][1] >> 1);
                                    if (view1.particles[i][2] < -20 || view1.particles[i][3] > 335) {
                                        view1.particles[i][0] = 0;
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Five light columns: [0] width level, [1] centre x, [2] frame
                            // counter. The spawn x range moves right as the row index grows, so
                            // the columns are spread across the screen.
                            for (int i = 0; i < view1.particles.length; i++) {
                                if (view1.particles[i][0] == 0) {
                                    view1.particles[i][0] = (short) ArrayReader.randomRange(i, 5);
                                    view1.particles[i][1] =
                                            (short) ArrayReader.randomRange(60 + i * 120 / view1.particles.length,
                                                    180 - 120 * (view1.particles.length - i + 1) / view1.particles.length);
                                    continue;
                                } else {
                                    // The width level drops by one every five frames; when it
                                    // reaches 0 the column respawns.
                                    if (view1.particles[i][2] == 4) {
                                        view1.particles[i][0]--;
                                        view1.particles[i][2] = 0;
                                    }
                                    view1.particles[i][2]++;
                                    // Half width is 12 >> (3 - level): level 3 gives 12, level 2
                                    // gives 6, level 1 gives 3. Four nested rectangles then narrow
                                    // by 1 px per colour toward white.
                                    int band = 12 >> 3 - view1.particles[i][0];
                                    for (int idx2 = 0; idx2 < 4; idx2++) {
                                        gfx1.setColor(colors[idx2]);
                                        gfx1.fillRect(view1.particles[i][1] - (band - idx2), 0, (band - idx2) << 1, 320);
                                    }
                                    continue;
                                }
                            }
                            break;
                        case 4:
                            // A single beam that starts 12 wide. It is vertical at the player's
                            // screen x when `direction` is 0 or 1, and horizontal at the player's
                            // screen y minus 12 otherwise.
                            for (byte i = 0; i < view1.particles.length; i++) {
                                if (view1.particles[i][0] == 0) {
                                    if (GameCore.player.direction != 0 && GameCore.player.direction != 1) {
                                        view1.particles[i][0] = 12;
                                        view1.particles[i][1] = (short) (GameCore.player.y - 12 - GameView.cameraY);
                                    } else {
                                        view1.particles[i][0] = 12;
                                        view1.particles[i][1] = (short) (GameCore.player.x - GameView.cameraX);
                                    }
                                } else {
                                    // Shrinks one step about every `effectParam`/12 frames;
                                    // `effectParam` holds the effect's frame count, so frames=48
                                    // narrows it every 4 frames over about 48 frames.
                                    if (view1.particles[i][2] == view1.effectParam / 12) {
                                        view1.particles[i][0]--;
                                        view1.particles[i][2] = 0;
                                    }
                                    view1.particles[i][2]++;
                                    short size = view1.particles[i][0];
                                    for (int idx2 = 0; idx2 < 4; idx2++) {
                                        gfx1.setColor(colors[idx2]);
                                        if (GameCore.player.direction == 0 || GameCore.player.direction == 1) {
                                            gfx1.fillRect(view1.particles[i][1] - (size - idx2), 0, (size - idx2) << 1, 320);
                                        } else {
                                            gfx1.fillRect(0, view1.particles[i][1] - (size - idx2), 240, (size - idx2) << 1);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // A finite effect releases its particle arrays once its frame count reaches 0.
                    if (view1.effectFrames > 0) {
                        view1.effectFrames--;

                        if (view1.effectFrames == 0) {
                            view1.particles = null;
                        }
                    }
                }
                switch (state) {
                    case 1:
                        // Bar width is 206*value/max: value 50 of max 100 fills 103 px.
                        // `progressColorIndex` 1 draws it green, any other value red.
                        if (this.showProgress) {

                            int lowpart = 0xF23A1F;
                            int highpart = 0x9D2719;
                            if (this.progressColorIndex == 1) {
                                lowpart = 0x00ff00;
                                highpart = 0x00FF00;
                            }
                            g.setColor(0x000000);
                            g.drawRect(16, 272, 207, 4);
                            g.setColor(0x444444);
                            g.fillRect(17, 273, 206, 3);
                            g.setColor(lowpart);
                            g.fillRect(17, 273, 206 * this.progressValue / this.progressMax, 1);
                            g.setColor(highpart);
                            g.fillRect(17, 274, 206 * this.progressValue / this.progressMax, 2);
                        }

                        if (this.pendingCoins > 0) {
                            GameData.uiSprites.drawFrameAt(g, 12, 240, 76);
                            HudRenderer.drawNumber(g, this.pendingCoins, 205, 44, 6, 24);
                        }

                        // Slides the top panel up out of view while the player is within 80 px of
                        // the screen top, and back down otherwise.
                        if (GameCore.player.y - GameView.cameraY > 80) {
                            this.panelY = (short) (this.panelY + 6);
                            this.panelY = this.panelY > 0 ? (short) 0 : this.panelY;
                        } else {
                            this.panelY = (short) (this.panelY - 6);
                            this.panelY = this.panelY < -50 ? (short) -50 : this.panelY;
                        }
                        // The bars below are drawn by clipping a full sprite frame to a width
                        // proportional to the stat, so only that fraction shows.
                        HudRenderer.setClipEnabled(true);
                        HudRenderer.setClipRect(0, this.panelY, 240, 45);

                        if (GameMenu.isReady) {
                            GameMenu.bloodSprite.animate(g, GameMenu.lastSlot, 44, 12 + GameMenu.lastSlot * 6);
                        }
                        // The end marker sits at killCounts*20-8. While the slot animates, it
                        // moves from the previous count's position at 2 px per tick over 10 ticks,
                        // covering exactly the 20 px step; for count 3 it slides from x 32 to 52.
                        if (GameMenu.isReady && GameMenu.lastSlot == 0 && this.animTick >= 0) {
                            GameData.uiSprites.drawFrameAt(g, 10, -8 + (GameCore.killCounts[0] - 1) * 20 + (this.animTick << 1), this.panelY);
                        } else {
                            GameData.uiSprites.drawFrameAt(g, 10, -8 + GameCore.killCounts[0] * 20, this.panelY);
                        }
                        if (GameMenu.isReady && GameMenu.lastSlot == 1 && this.animTick >= 0) {
                            GameData.uiSprites.drawFrameAt(g, 11, -8 + (GameCore.killCounts[1] - 1) * 20 + (this.animTick << 1), this.panelY);
                        } else {
                            GameData.uiSprites.drawFrameAt(g, 11, -8 + GameCore.killCounts[1] * 20, this.panelY);
                        }
                        // Counts only while `isReady` is set; after 20 ticks (10 waiting, 10
                        // animating) it is reset to -10 and clears the flag.
                        if (GameMenu.isReady) {
                            this.animTick++;
                            if (this.animTick >= 10) {
                                this.animTick = -10;
                                GameMenu.isReady = false;
                            }
                        }
                        GameData.uiSprites.drawFrameAt(g, 0, 52, this.panelY);
                        HudRenderer.drawNumber(g, GameCore.level, 10, this.panelY + 17, 1, 17);
                        if (GameMenu.isReady && GameMenu.lastSlot == 0 && this.animTick >= 0) {
                            // HP bar width is (60+killCounts[0]*20)*hp/`getEffectiveStat(7)`, so
                            // the bar grows longer with `killCounts[0]`. With count 1 and half hp,
                            // the width is 80/2 = 40.
                            HudRenderer.setClipRect(52, this.panelY + 9, (60 + (GameCore.killCounts[0] - 1) * 20 + (this.animTick << 1)) *
                                    GameCore.player.hp / GameCore.player.getEffectiveStat((byte) 7), 7);
                            GameData.uiSprites.drawFrameAt(g, 1, 52, this.panelY);
                        } else {
                            HudRenderer.setClipRect(52, this.panelY + 9, (60 + GameCore.killCounts[0] * 20) * GameCore.player.hp / GameCore.player.getEffectiveStat((byte) 7), 7);
                            GameData.uiSprites.drawFrameAt(g, 1, 52, this.panelY);
                        }
                        if (GameMenu.isReady && GameMenu.lastSlot == 1 && this.animTick >= 0) {
                            // Stamina bar width is (39+killCounts[1]*20)*stamina/maxStamina,
                            // following the same growth as the HP bar.
                            HudRenderer.setClipRect(52, this.panelY + 9 + 8, (39 + (GameCore.killCounts[1] - 1) * 20 + (this.animTick << 1)) *
                                    GameCore.stamina / GameCore.maxStamina, 4);
                            GameData.uiSprites.drawFrameAt(g, 2, 52, this.panelY);
                        } else {
                            HudRenderer.setClipRect(52, this.panelY + 9 + 8, (39 + GameCore.killCounts[1] * 20) * GameCore.stamina / GameCore.maxStamina, 4);
                            GameData.uiSprites.drawFrameAt(g, 2, 52, this.panelY);
                        }
                        // Experience bar width is 77*exp/`getNextLevelExp()`, for example
                        // 77*30/100 = 23 px.
                        HudRenderer.setClipRect(52, this.panelY + 9 + 16, 77 * GameCore.exp / GameCore.getNextLevelExp(), 2);
                        GameData.uiSprites.drawFrameAt(g, 3, 52, this.panelY);
                        HudRenderer.setClipEnabled(false);

                        // Slides the bottom slot bar down while the player's screen y is past 290,
                        // so it does not cover the player.
                        if (GameCore.player.y - GameView.cameraY > 290) {
                            this.shopPanelY = (short) (this.shopPanelY + 6);
                            this.shopPanelY = this.shopPanelY > 350 ? (short) 350 : this.shopPanelY;
                        } else {
                            this.shopPanelY = (short) (this.shopPanelY - 6);
                            this.shopPanelY = this.shopPanelY < 320 ? (short) 320 : this.shopPanelY;
                        }
                        HudRenderer.setClipRect(0, 285, 240, 35);
                        GameMenu.uiTiles.drawFrameAt(g, 16, 32, this.shopPanelY - 25);
                        GameMenu.uiTiles.drawFrameAt(g, 17, 208, this.shopPanelY - 25);
                        for (int i = 0; i < 7; i++) {
                            GameMenu.uiTiles.drawFrameAt(g, 18, 64 + (i << 4), this.shopPanelY - 24);
                        }

                        // Divisor for the cooldown shade. Slot type 10 reads its total from
                        // `hsInfo` and then falls through to draw its icon like type 0. Other
                        // types use 50. A type 0 slot keeps the divisor from the slot before it,
                        // starting at 1.
                        short cooldownTotal = 1;
                        for (int idx2 = 0; idx2 < 5; idx2++) {
                            GameMenu.getInstance().drawBox(g, 28, 62 + idx2 * 24, this.shopPanelY - 22, 18, 18, true);
                            switch (GameCore.slots[idx2][0]) {
                                case 10:
                                    cooldownTotal = GameData.hsInfo[GameCore.slots[idx2][1]][6];
                                case 0:
                                    GameMenu.getInstance();
                                    GameMenu.drawIcon(g, GameCore.slots[idx2][0], GameCore.slots[idx2][1], 63 + idx2 * 24, this.shopPanelY - 20);
                                    break;
                                default:
                                    GameCore.getInstance();
                                    GameMenu.getInstance().drawIcon(g, GameCore.slots[idx2][0], GameCore.slots[idx2][1], GameCore.getCount(GameCore.slots[idx2][0], GameCore.slots[idx2][1]), 63 + idx2 * 24, this.shopPanelY - 20);
                                    cooldownTotal = 50;
                                    break;
                            }
                            if (GameCore.slots[idx2][2] > 0) {
                                // Shade width is remaining*18/total: 25 of 50 covers 9 px. The
                                // remaining count drops once per render, so cooldowns follow drawn
                                // frames.
                                g.drawRGB(this.fadeColors, 0, 24, 63 + idx2 * 24, this.shopPanelY - 22, GameCore.slots[idx2][2] * 18 / cooldownTotal, 18, true);
                                GameCore.slots[idx2][2]--;
                            }

                        }
                        // Draws the fixed digits 1, 3, 0, 7 and 9 on the five slots, 24 px apart.
                        HudRenderer.drawNumber(g, 1, 62, this.shopPanelY - 22, 1, 0);
                        HudRenderer.drawNumber(g, 3, 86, this.shopPanelY - 22, 1, 0);
                        HudRenderer.drawNumber(g, 0, 110, this.shopPanelY - 22, 1, 0);
                        HudRenderer.drawNumber(g, 7, 134, this.shopPanelY - 22, 1, 0);
                        HudRenderer.drawNumber(g, 9, 158, this.shopPanelY - 22, 1, 0);

                        if (state == 1) {
                            this.monSprite.render(g);
                            this.monSprite.update();
                        }
                        // The clipped width comes from flags 221 and 222: with 1 and 3, w2=13 and
                        // w3=39, so the width is 39-13+62 = 88, plus or minus 3 px of jitter. With
                        // both flags 0, the division is skipped and the width is about 62.
                        if (overlayActive && this.overlaySprite != null) {
                            this.overlaySprite.drawParts(g, 0, 120, 80);
                            HudRenderer.setClipEnabled(true);
                            int total = GameData.flags[222] + GameData.flags[221];
                            int w2 = 52 * GameData.flags[221] * 100;
                            int w3 = 52 * GameData.flags[222] * 100;
                            if (total > 0) {
                                w2 = w2 / total / 100;
                                w3 = w3 / total / 100;
                            }
                            HudRenderer.setClipRect(58, 62, w3 - w2 + ArrayReader.randomRange(-3, 3) + 62, 16);
                            this.overlaySprite.drawParts(g, 1, 120, 80);
                            HudRenderer.setClipEnabled(false);
                        }
                        break;
                    case 6:
                        ScriptRunner.getInstance().render(g);
                        GameMenu.getInstance().drawScriptPanels(g);
                        break;
                }
                if (showHint) {
                    DialogText.getInstance().drawCaption(g);
                }

                if (showOverlay) {
                    HudRenderer.fillColorRect(g, this.backgroundOverride, 0, 0, 240, 320);
                }

                if (textShown) {
                    this.drawDialog(g);
                }
                // Shows the toast at the queue head. Type 4 draws an item icon, with the count
                // placed after a width of 12 px per entry of its `monsterTables` row. Type 5 draws
                // a single number. The other listed types draw one of the fixed glyph strings.
                if (this.queueHead != this.queueTail) {
                    GameMenu.getInstance().drawBox(g, 28, 60, 264, 120, 20, true);
                    switch (this.queue[this.queueHead][0]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            HudRenderer.drawGlyphs(g, GameMenu.spriteSets[13][this.queue[this.queueHead][0]], 0, 120, 274, 2);

                            break;
                        case 4:
                            HudRenderer.drawGlyphs(g, GameMenu.spriteSets[13][4], 0, 70, 274, 1);
                            GameMenu.getInstance();
                            GameMenu.drawItemIcon(g, this.queue[this.queueHead][1], this.queue[this.queueHead][2], 106, 274, 1);
                            HudRenderer.drawSpriteAligned(g, 3, 106 + StageData.monsterTables[this.queue[this.queueHead][1]][this.queue[this.queueHead][2]].length * 12, 274, 1, 6);

                            HudRenderer.drawNumber(g, this.queue[this.queueHead][3], 113 + StageData.monsterTables[this.queue[this.queueHead][1]][this.queue[this.queueHead][2]].length * 12, 274, 1, 6);
                            break;
                        case 5:
                            HudRenderer.drawGlyphs(g, GameMenu.spriteSets[13][5], 0, 70, 274, 1);
                            HudRenderer.drawNumber(g, this.queue[this.queueHead][1], 130, 274, 1, 6);
                            break;
                    }

                    // Counts queued toasts across the wraparound: head 38 and tail 2 gives 2+40-38
                    // = 4.
                    if (this.queueTail > this.queueHead) {
                        this.queueFill = this.queueTail - this.queueHead;
                    } else {
                        this.queueFill = this.queueTail + this.queue.length - this.queueHead;
                    }
                    // The timer drops by the backlog, capped at 25. One toast lasts 26 frames,
                    // while 25 or more waiting toasts leave after 2 frames each.
                    this.queueTimer -= this.queueFill > 25 ? 25 : this.queueFill;
                    if (this.queueTimer < 0) {
                        this.queueHead = (byte) (this.queueHead + 1);
                        this.queueHead = this.queueHead >= this.queue.length ? (byte) 0 : this.queueHead;
                        this.queueTimer = 25;
                    }
                }
                break;
        }

        // Dialog text and the shop box are drawn after every state's own layers, so they sit on
        // top whatever the state.
        if (confirming) {
            DialogText.getInstance().drawText(g);
        }
        if (messageBoxShown) {
            ShopMenu.getInstance().render(g);
        }
    }

    public final void update() {
        switch (state) {
            case 0:
                // Each update performs one loading step and then moves `stepIndex` on, so loading
                // is spread across frames and the title screen can show progress from `stepIndex`.
                switch (stepIndex) {
                    case 0:
                        GameScreen.setNoSleep(true);
                        // Stops any running particle effect and clears leftover input and shake
                        // before the old stage data is dropped.
                        this.startEffect((byte) -1, 0);
                        MusicPlayer.stopIfEnabled();
                        GameData.clearStageData();
                        gameData.unloadWorld();
                        GameScreen.keyState = 0;
                        this.shakeFrames = 0;
                        break;
                    case 1:
                        GameScreen.getInstance().collectGarbage();
                        break;
                    case 2:
                        // The stage index must be set before `loadGameData`, and the world for
                        // `entryStage` is loaded one step later.
                        GameData.setStageIndex(GameData.entryStage);
                        gameData.loadGameData();
                        KeyMath.resetKeyTable();
                        Actor.DIRECTION_COUNT = 8;
                        this.backgroundId = -1;
                        break;
                    case 3:
                        gameData.loadWorld(GameData.entryStage);
                        break;
                    case 4:
                        // The stage script fills `actors`. The order arrays are sized to the array
                        // capacity so that `actorCount` can grow, and start as identity order
                        // until the first sort.
                        GameData.runScript(GameData.entryStage);
                        visibleCount = actorCount;
                        sortedOrder = new short[actors.length];
                        visibleOrder = new short[actors.length];
                        for (short pos = 0; pos < actorCount; pos++) {
                            sortedOrder[pos] = pos;
                        }
                        GameData.loadEffectSprites();
                        GameData.loadUiSprites();
                        break;
                    case 5:
                        // Places the player at the stage entry, and the camera around the player,
                        // before the map buffer is drawn in step 7.
                        GameCore.player.setPosition(GameData.entryX, GameData.entryY);
                        GameCore.player.setDirection((byte) GameData.entryDirection);
                        GameCore.player.stepDirection(0);
                        GameView.clampView(GameData.entryX, GameData.entryY);
                        GameCore.player.refresh();
                        break;
                    case 6:
                        ScriptRunner.getInstance().resumeAtMatchingEntry();
                        break;
                    case 7:
                        TileMap.getInstance().clearBuffer();
                        TileMap.getInstance().redrawAt(cameraX, cameraY);
                        break;
                    case 8:
                        // Resets the main task and the effect pool so that no effects from the
                        // previous stage stay in the draw lists.
                        GameCore.getInstance().resetMainTask();

                        EffectPool.getInstance().resetAll();

                        if (this.monSprite == null) {
                            this.monSprite = ByteSpriteSheet.load("/u/mon");
                            this.monSprite.setPosition(228, 308);
                        }
                        break;
                    case 9:
                        // Clears popups and unpaid coins from the previous stage.
                        this.hasRects = false;

                        for (int i = 0; i < this.rects.length; i++) {
                            this.rects[i][0] = 0;
                        }

                        this.pendingCoins = 0;
                        GameScreen.getInstance().collectGarbage();
                        GameCore.state = 0;
                        break;
                    // Last step: starts music and the stage caption, switches to script mode, runs
                    // the script once and sorts actors. The `return` skips the `stepIndex++`
                    // below, so `stepIndex` stays 0 for the next load.
                    case 10:
                        GameScreen.setNoSleep(false);
                        MusicPlayer.playTrack(GameData.worldLevel);
                        stepIndex = 0;
                        DialogText.getInstance().showCaption(GameData.worldName, 40);
                        this.setState(6);
                        ScriptRunner.getInstance().run();
                        this.sortAndFilterActors();
                        stepIndex = 0;
                        return;
                    default:
                        break;
                }
                stepIndex++;
                break;
            case 1:
                // Normal play: game logic runs first, then the camera follows the player, so the
                // frame is drawn around the new position.
                GameCore.getInstance().update();

                clampView(GameCore.player.x, GameCore.player.y);
                if (ScriptRunner.skipRequested) {
                    ScriptRunner.getInstance().run();
                }
                // The coin payout waits until 38 updates pass with no `flashCoin`. If
                // `setProgress` was also called during this update, the total is quadrupled: 3
                // pending coins become 12.
                if (this.delayTimer > 0) {
                    this.delayTimer--;
                } else {
                    GameCore.addStamina(this.progressDirty ? this.pendingCoins << 2 : this.pendingCoins);
                    this.pendingCoins = 0;
                }
                this.progressDirty = false;
                EffectPool pool = EffectPool.getInstance();

                // Removes effects whose `processTurn` returns false, shifting `vector` left. `i--`
                // makes the loop look at the entry shifted into the freed slot.
                for (int i = 0; i < pool.lastElement; i++) {
                    if (!pool.history[pool.vector[i]].processTurn()) {
                        pool.history[pool.vector[i]].reset();

                        for (int j = i; j < pool.lastElement - 1; j++) {
                            pool.vector[j] = pool.vector[j + 1];
                        }
                        i--;
                        pool.lastElement--;
                    }
                }
                int k = 0;
                // insertion sort of the active effects by y plus layer
                for (short n = 0; n < pool.lastElement - 1; n++) {
                    if (pool.history[pool.vector[n]].y + pool.history[pool.vector[n]].indexAction > pool.history[pool.vector[n + 1]].y + pool.history[pool.vector[n + 1]].indexAction) {
                        k = pool.vector[n + 1];
                        // Scans back for the first earlier effect with a key no larger than the
                        // one being moved and inserts after it. Reaching index 0 without a match
                        // inserts at the front, which keeps `vector` in the order `drawWorld`
                        // expects.
                        for (short m = n; m >= 0; m--) {
                            if (pool.history[k].y + pool.history[k].indexAction >= pool.history[pool.vector[m]].y + pool.history[pool.vector[m]].indexAction) {
                                for (int j = n + 1; j > m + 1; j--) {
                                    pool.vector[j] = pool.vector[j - 1];
                                }
                                pool.vector[m + 1] = (short) k;
                                break;
                            }
                            if (m == 0) {
                                for (int j = n + 1; j > m; j--) {
                                    pool.vector[j] = pool.vector[j - 1];
                                }
                                pool.vector[m] = (short) k;
                            }
                        }
                    }
                }
                EffectPool.getInstance().updateAll();
                this.sortAndFilterActors();
                break;
            case 2:
                GameMenu.getInstance().updateLogic();
                break;
            case 3:
                // Dialog handling, in order of priority: the shop message box, then the purchase
                // yes/no dialog, then plain confirm text.
                if (messageBoxShown) {
                    if (!ShopMenu.getInstance().update()) {
                        messageBoxShown = false;
                        ShopMenu.getInstance();
                        // After the shop box closes with code 3, a player with no hp left gets the
                        // game-over text and state 4; every other case returns to play.
                        switch (ShopMenu.getSelectedCode()) {
                            case 3:
                                if (GameCore.player.hp <= 0) {
                                    needRedraw = true;
                                    DialogText.getInstance().setText(1, "游戏结束!".toCharArray());
                                    this.setState(4);
                                } else {
                                    this.setState(1);
                                }
                                break;
                            default:
                                this.setState(1);
                                break;
                        }
                    }
                } else if (purchaseDialog) {
                    if (!confirming) {
                        // A press of key 8192 closes the purchase dialog without buying.
                        if (GameScreen.consumeKey(8192)) {
                            this.setState(1);
                            this.purchaseDialog = false;
                            this.textShown = false;
                        } else {
                            switch (this.pollSelection()) {
                                case 0:
                                    // Buying takes the price from gold, spawns the chest contents,
                                    // counts stat 0 and marks the chest kind in `flagSet`. If gold
                                    // is short, the message is shown and `insufficientFunds` is
                                    // remembered.
                                    if (GameCore.gold >= this.price) {
                                        GameCore.getInstance();
                                        GameCore.addGold(-this.price);
                                        StageData.spawnSprites(this.shopItem.level, this.shopItem);
                                        GameMenu.incrementStat(0);
                                        GameData.flagSet[this.shopItem.kind] = true;
                                        this.setState(1);
                                        this.purchaseDialog = false;
                                    } else {
                                        DialogText.getInstance().setText(5, "金钱不足!".toCharArray());
                                        this.insufficientFunds = true;
                                    }
                                    break;
                                case 1:
                                    this.purchaseDialog = false;
                                    this.insufficientFunds = false;
                                    this.textShown = false;
                                    this.setState(1);
                                    break;
                            }
                        }
                    } else {
                        // While `confirming` is set, nothing happens until key 12304 is pressed.
                        // If gold is still short after a failed purchase, the shop box opens with
                        // `rewardTypes` and state 3 stays, so the `messageBoxShown` branch takes
                        // over.
                        if (!GameScreen.consumeKey(12304)) {
                            break;
                        }
                        this.purchaseDialog = false;
                        confirming = false;

                        this.textShown = false;

                        if (GameCore.gold < this.price) {
                            if (this.insufficientFunds) {
                                ShopMenu.getInstance().start(ShopMenu.rewardTypes, 2);
                                messageBoxShown = true;
                                break;
                            } else {
                                this.setState(1);
                            }
                        } else {
                            this.setState(1);
                        }
                    }
                } else if (confirming) {
                    // Plain text advances on its own; once `DialogText` clears `confirming`, play
                    // resumes.
                    DialogText.getInstance().advanceText();

                    if (!confirming) {
                        this.setState(1);
                        return;
                    }
                }
                break;
            case 4:
                // The first key press dismisses the game-over text. The next update switches to
                // the title menu with its state set to 1 and the next load skipped.
                if (confirming) {
                    if (!GameScreen.consumeKey(12304)) {
                        break;
                    }
                    confirming = false;
                } else {
                    GameScreen.getInstance().setScene(TitleMenu.getInstance());
                    TitleMenu.skipNextLoad = true;
                    TitleMenu.getInstance().redrawPending = true;
                    TitleMenu.getInstance().setState(1);
                    return;
                }
                break;
            case 6:
                // Script mode: the script runs and handles input first, then effects, actor order
                // and each actor's own update run. The case then falls into the empty `break`
                // below.
                ScriptRunner.getInstance().run();
                GameMenu.getInstance();
                if (confirming) {
                    DialogText.getInstance().advanceText();
                }
                ScriptRunner.getInstance().handleInput();

                EffectPool.getInstance().updateAll();
                this.sortAndFilterActors();
                for (int i = 0; i < actorCount; i++) {
                    actors[i].update();
                }
            case 5:
            default:
                break;
            case 7:
                GameMenu.getInstance().handleInput();
                break;
        }
    }

    /**
     * Both offsets stay in effect for every later `clampView` call until they are set again.
     */
    public static void setViewOffset(int dx, int dy) {
        viewOffsetX = dx;
        viewOffsetY = dy;
    }

    /**
     * Keeps the target within 8 px of the point (120+offsetX, 160+offsetY) on screen, then clamps
     * the camera to the map. Example: camera 0, offset 0, target x 140; 140 > 128, so camera =
     * 140-8-120 = 12. A map narrower than 240 px pins the camera at 0.
     */
    public static void clampView(int targetX, int targetY) {
        if (targetX - cameraX < 120 + viewOffsetX - 8) {
            cameraX = targetX + 8 - (120 + viewOffsetX);
        } else if (targetX - cameraX > 120 + viewOffsetX + 8) {
            cameraX = targetX - 8 - (120 + viewOffsetX);
        }

        if (targetY - cameraY < 160 + viewOffsetY - 8) {
            cameraY = targetY + 8 - (160 + viewOffsetY);
        } else if (targetY - cameraY > 160 + viewOffsetY + 8) {
            cameraY = targetY - 8 - (160 + viewOffsetY);
        }

        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > TileMap.getInstance().pixelWidth - 240 ? TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > TileMap.getInstance().pixelHeight - 320 ? TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0 : cameraY;
    }

    /**
     * Applies per-state setup and then clears `GameScreen.keyState` on every path, so the new
     * state starts with no key recorded.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                // Entering loading clears player effects, restarts the step counter, picks a
                // random tip and loads the loading-bar sprites used by the title drawing.
                GameCore.player.clearEffects();
                stepIndex = 0;
                tipIndex = (byte) ArrayReader.randomRange(0, tips.length - 1);
                GameMenu.loadingBar = ByteSpriteSheet.load("/u/loading");
                break;
            case 2:
                GameMenu.getInstance().reset();
                break;
            case 6:
                // Entering script mode puts `GameCore` back to state 0 when it is in state 1 or 3.
                switch (GameCore.state) {
                    case 1:
                    case 3:
                        GameCore.getInstance().setState((byte) 0);
                        GameScreen.keyState = 0;
                        state = (byte) newState;
                        return;
                    default:
                        GameScreen.keyState = 0;
                        state = (byte) newState;
                        return;
                }
        }
        GameScreen.keyState = 0;
        state = (byte) newState;
    }

    /**
     * Re-sorts `sortedOrder` by y plus `spare`<<10, the same key `drawWorld` uses. It then
     * rebuilds `visibleOrder` from on-screen actors in sorted order and `visibleItemIndices` from
     * on-screen items.
     */
    private void sortAndFilterActors() {
        int i = 0, j = 0, k = 0;
        // insertion sort of the actors by y plus depth layer
        for (short n = 0; n < actorCount - 1; n++) {
            if (actors[sortedOrder[n]].y + ((int) actors[sortedOrder[n]].spare << 10) > actors[sortedOrder[n + 1]].y + ((int) actors[sortedOrder[n + 1]].spare << 10)) {
                k = sortedOrder[n + 1];
                for (int m = n; m >= 0; m--) {
                    // Walks back from the out-of-order entry to the last earlier actor whose key
                    // does not exceed it and inserts after that actor; if none is found, the actor
                    // goes to position 0.
                    if (actors[k].y + ((int) actors[k].spare << 10) >= actors[sortedOrder[m]].y + ((int) actors[sortedOrder[m]].spare << 10)) {
                        for (j = n + 1; j > m + 1; j--) {
                            sortedOrder[j] = sortedOrder[j - 1];
                        }
                        sortedOrder[m + 1] = (short) k;
                        break;
                    }
                    if (m == 0) {
                        for (j = n + 1; j > m; j--) {
                            sortedOrder[j] = sortedOrder[j - 1];
                        }
                        sortedOrder[m] = (short) k;
                    }
                }
            }
        }

        visibleCount = 0;
        for (short pos = 0; pos < actorCount; pos++) {
            if (actors[sortedOrder[pos]].isOnScreen()) {
                visibleOrder[visibleCount] = sortedOrder[pos];
                visibleCount++;
            }
        }
        visibleItemTotal = 0;
        for (short pos = 0; pos < itemCount; pos++) {
            if (items[pos].isOnScreen()) {
                visibleItemIndices[visibleItemTotal] = pos;
                visibleItemTotal++;
            }
        }
    }

    /**
     * Type -1 stops any effect at once. For other types, `frames` sets the lifetime (-1 for
     * endless), and the particle table is sized to each type's column layout.
     */
    public final void startEffect(byte type, int frames) {
        if (type == -1) {
            this.effectFrames = 0;
            this.particles = null;
            return;
        }
        this.effectFrames = frames;
        this.effectType = type;
        switch (type) {
            case 0:
                // 60 streaks with slant 6: each moves left 6/8 of its length per frame while
                // falling.
                this.particles = new short[60][4];
                this.effectParam = 6;
                break;
            case 4:
                // One beam; its frame count is kept in `effectParam` so the shrink rate fits the
                // lifetime.
                this.particles = new short[1][5];
                this.effectParam = frames;

                break;
            case 1:
                this.particles = new short[60][5];
                break;
            case 2:
                // Specks are pre-seeded across the screen, with up to 30 px of extra spread, so
                // the effect starts already filled instead of drifting in from the edges.
                this.particles = new short[60][5];
                this.effectParam = 6;
                for (int i = 0; i < this.particles.length; i++) {
                    this.particles[i][0] = (short) ArrayReader.randomRange(300, 500);
                    this.particles[i][1] = (short) ArrayReader.randomRange(1, 5);
                    this.particles[i][2] = (short) ArrayReader.randomRange(0, 560);
                    this.particles[i][3] = this.particles[i][2] < 240 ? (short) 0 : (short) (this.particles[i][2] - 240);
                    this.particles[i][2] = this.particles[i][2] > 240 ? (short) 240 : this.particles[i][2];
                    this.particles[i][3] += ArrayReader.randomRange(-30, 30);
                    this.particles[i][2] += ArrayReader.randomRange(-30, 30);
                    this.particles[i][4] = this.particles[i][1];
                }
                break;
            case 3:
                this.particles = new short[5][5];
                this.effectParam = 6;
                break;
        }
    }

    /**
     * Adds a floating number at world (x,y) that moves by (dx,dy) per frame for `frames` frames;
     * values above 99999 are capped.
     */
    public final void addPopup(int frames, int style, int value, int x, int y, int dx, int dy) {
        this.hasRects = true;

        if (value > 99999) {
            value = 99999;
        }
        for (int i = 0; i < this.rects.length; i++) {
            // Reuses the first expired row.
            if (this.rects[i][0] <= 0) {

                this.rects[i][0] = frames;
                this.rects[i][1] = style;
                this.rects[i][2] = value;
                this.rects[i][3] = x;
                this.rects[i][4] = y;
                this.rects[i][5] = dx;
                this.rects[i][6] = dy;
                return;
            }
            // When all rows are busy, the table grows by 5 rows and keeps the old row arrays. The
            // new popup goes into the first new row, so 10 full rows become 15 with the popup at
            // index 10.
            if (i == this.rects.length - 1) {
                int[][] oldRects = this.rects;
                this.rects = new int[this.rects.length + 5][7];
                for (int j = 0; j < oldRects.length; j++) {

                    this.rects[j] = oldRects[j];
                }
                i++;
                this.rects[i][0] = frames;
                this.rects[i][1] = style;
                this.rects[i][2] = value;
                this.rects[i][3] = x;
                this.rects[i][4] = y;
                this.rects[i][5] = dx;
                this.rects[i][6] = dy;
                return;
            }
        }
    }

    /**
     * `progressMax` is the divisor for the bar width in `render`; the bar stays visible until
     * `showProgress` is cleared.
     */
    public final void setProgress(int progressValue, int colorIndex, int progressMax) {
        this.progressValue = progressValue;
        this.progressMax = progressMax;
        this.progressColorIndex = colorIndex;
        this.showProgress = true;
        this.progressDirty = true;

    }

    /**
     * Each call adds one coin and restarts the 38-update wait, so a quick run of calls is paid out
     * as one total.
     */
    public final void flashCoin() {
        this.pendingCoins++;
        this.delayTimer = 38;
    }

    /**
     * Prices the chest from its loot rows of [table, index, count]. Table 9 adds the count as is,
     * and any other table adds count*20*`stageTables[table][index][2]`. For example, a row {3,5,2}
     * whose stage entry is 15 adds 600, and {9,0,100} adds 100.
     */
    public final void openPurchase(Chest chest) {
        this.purchaseDialog = true;
        this.shopItem = chest;
        this.price = 0;
        for (int i = 0; i < GameData.chestLoot[chest.level].length; i++) {
            short pos = GameData.chestLoot[chest.level][i][0];
            short pos1 = GameData.chestLoot[chest.level][i][1];
            if (pos != 9) {
                this.price += StageData.stageTables[pos][pos1][2] * 20 * GameData.chestLoot[chest.level][i][2];
            } else {
                this.price += GameData.chestLoot[chest.level][i][2];
            }
        }

        this.showMessage("是否花费" + this.price + "金钱开启神秘宝箱，获取强力隐藏装备", "是", "否");
        this.setState(3);
    }

    /**
     * Returns -1 until key 4112 is pressed; then it hides the dialog and returns the choice last
     * set by key 8 (choice 0) or key 4 (choice 1).
     */
    public final int pollSelection() {
        if (GameScreen.consumeKey(8)) {
            this.selectedChoice = 0;
        } else if (GameScreen.consumeKey(4)) {
            this.selectedChoice = 1;
        } else if (GameScreen.consumeKey(4112)) {
            this.textShown = false;
            return this.selectedChoice;
        }
        return -1;
    }

    /**
     * Wraps the message into lines no wider than 152 px using the font's character widths, into at
     * most the 5 slots of `textLines`. It stores the two button labels and shows the dialog with
     * the first button selected.
     */
    public final void showMessage(String message, String confirmText, String cancelText) {
        char[] oldTextLines = message.toCharArray();
        int oldLineCount = 0, j = 0;
        this.lineCount = 0;
        for (int i = 0; i < oldTextLines.length; i++) {
            oldLineCount += KeyMath.font.charWidth(oldTextLines[i]);
            // The character that overflows starts the next line. With 12 px characters, 12 fit
            // (144 px), the 13th makes 156, and the line is cut at 12 characters.
            if (oldLineCount > 152) {
                this.textLines[lineCount] = new char[i - j];
                for (int k = 0; k < this.textLines[lineCount].length; k++) {
                    this.textLines[lineCount][k] = oldTextLines[j + k];
                }

                oldLineCount = KeyMath.font.charWidth(oldTextLines[i]);
                j = i;

                lineCount++;
            } else if (i == oldTextLines.length - 1) {
                this.textLines[lineCount] = new char[i - j + 1];
                for (int k = 0; k < this.textLines[lineCount].length; k++) {
                    this.textLines[lineCount][k] = oldTextLines[j + k];
                }
                lineCount++;
            }
        }
        this.choices[0] = confirmText;
        this.choices[1] = cancelText;
        this.selectedChoice = 0;
        this.textShown = true;
    }

    private void drawDialog(Graphics g) {
        GameMenu.getInstance().drawBox(g, 7, 32, 58, 176, 204, true);
        GameMenu.getInstance().drawBox(g, 1, 40, 74, 160, 105, true);
        g.setColor(0xffffff);
        for (byte i = 0; i < lineCount; i++) {
            // Anchor 17 is `Graphics.HCENTER | Graphics.TOP`, so each line is centred on x 120
            // with rows spaced at font height plus 2.
            g.drawChars(textLines[i], 0, textLines[i].length, 120, 76 + i * (KeyMath.fontHeight + 2), 17);
        }

        for (byte j = 0; j < 2; j++) {
            // The selected button uses box style 5 and the other uses style 6.
            GameMenu.getInstance().drawBox(g, j == selectedChoice ? 5 : 6, 40, 185 + j * 34, 160, 24, true);
            g.setColor(0xffffff);
            g.drawString(choices[j], 120, 197 - KeyMath.halfFontHeight + j * 34, 17);
        }
    }

    /**
     * Appends a toast at the tail. Entries are read by `render` as [type, ...], and the array
     * reference itself is stored.
     */
    public final void enqueue(short[] item) {
        // With an empty queue this formula gives 40, not 0, which never equals the full mark of
        // 39, so adding to an empty queue always goes through.
        if (queueTail > queueHead) {
            queueFill = queueTail - queueHead;
        } else {
            queueFill = queueTail + queue.length - queueHead;
        }
        // A full queue (39 waiting) drops the new toast: head 5 and tail 4 gives 4+40-5 = 39.
        if (queueFill == queue.length - 1) {
            return;
        }

        queue[queueTail] = item;
        queueTail = (byte) (queueTail + 1);
        queueTail = queueTail >= queue.length ? (byte) 0 : queueTail;
    }

    public final void removeActor(Actor actor) {
        // Units flagged `forceVisible` are also removed from `items`, shifting later units down
        // and shortening `itemCount`; only the first match is removed.
        if (actor.forceVisible) {
            int i = 0;
            for (; i < itemCount; i++) {
                if (items[i] == actor) {
                    System.arraycopy(items, i + 1, items, i, itemCount - i - 1);
                    itemCount--;
                    items[itemCount] = null;
                    break;
                }
            }
        }
        for (short pos = 0; pos < actorCount; pos++) {
            if (actor == actors[pos]) {
                // Releases the actor and closes the gap. Every index after it shifts down by one,
                // so `sortedOrder` is reset to identity and re-sorted instead of being patched.
                actor.release();
                System.arraycopy(actors, pos + 1, actors, pos, actorCount - pos - 1);
                actorCount--;
                actors[actorCount] = null;
                for (short n = 0; n < actorCount; n++) {
                    sortedOrder[n] = n;
                }
                this.sortAndFilterActors();
                return;
            }
        }
    }

    /**
     * Returns the `items` index of the closest unit that `unit` can attack and that can act, or -1
     * if none is closer than 30000. On equal distances, the lower index wins.
     */
    public static int findNearestTarget(BattleUnit unit) {
        int i = 0, j = -1, k = 30000;
        for (; i < itemCount; i++) {
            if (BattleUnit.canAttack(unit, GameView.items[i]) && GameView.items[i].canAct()) {
                int dist = unit.distanceTo(GameView.items[i]);
                if (dist < k) {
                    k = dist;
                    j = i;
                }
            }
        }
        return j;
    }

    /**
     * Mode 1 writes the buff into the first row whose value is 0, growing the table by 5 rows and
     * using row old-length when every row is taken. Mode 0 clears every row matching all four
     * fields. A buff added with value 0 leaves its row counted as free.
     */
    public static void updateBuff(int buffId, int value, int how, int slotA, int slotB) {
        switch (how) {
            case 1:
                for (int i = 0; i < buffs.length; i++) {
                    if (buffs[i][1] == 0) {
                        buffs[i][0] = (short) buffId;
                        buffs[i][1] = (short) value;
                        buffs[i][2] = (short) slotA;
                        buffs[i][3] = (short) slotB;
                        break;
                    }
                    if (i == buffs.length - 1) {
                        short[][] newBuffs = new short[5 + buffs.length][4];
                        newBuffs[buffs.length][0] = (short) buffId;
                        newBuffs[buffs.length][1] = (short) value;
                        newBuffs[buffs.length][2] = (short) slotA;
                        newBuffs[buffs.length][3] = (short) slotB;
                        System.arraycopy(buffs, 0, newBuffs, 0, buffs.length);
                        buffs = newBuffs;
                        break;
                    }
                }
                break;
            case 0:
                for (int j = 0; j < buffs.length; j++) {
                    if (buffs[j][0] == buffId && buffs[j][1] == value && buffs[j][2] == slotA && buffs[j][3] == slotB) {
                        buffs[j][0] = 0;
                        buffs[j][1] = 0;
                        buffs[j][2] = 0;
                        buffs[j][3] = 0;
                    }
                }
                break;
        }
    }

    public static int playerLevelHint;
}
