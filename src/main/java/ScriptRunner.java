/*
 * Interprets a byte-coded event script. loadScript reads a string table and a table of byte rows,
 * where each row is an opcode followed by its operands; the host then calls run() each frame, plus
 * render() and handleInput() for the two text slots. run() dispatches rows through executeCommand
 * while ready is set. A row either finishes at once with advance(), which moves pc and keeps
 * dispatching, or calls pause(), after which executeCurrent steps it each frame from the values
 * left in args until it advances. Opcode 9 starts every row up to a block end marker together and
 * keeps copies of the args of those still running, which run() steps by swapping them into args
 * under the locked flag; the public jump methods choose an entry row by opcode and flag
 * conditions, move pc there and advance, and rows read and write static state in GameView,
 * GameData, GameCore and GameMenu.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Interpreter for the event scripts loaded from /s/d&lt;n&gt;.hy (text table) and /s/e&lt;n&gt;.hy (commands).
 */
public final class ScriptRunner {
    /**
     * Single shared runner, created on the first getInstance call; all script state lives in this
     * one object.
     */
    private static ScriptRunner instance;

    // ============= State machine state =============
    private int[] args = new int[10];                // per-opcode argument bag (state-specific meanings)
    /**
     * Set to -1 by loadScript, so a plain advance lands on row 0; the jump methods leave it
     * pointing at the next row to dispatch.
     */
    private int pc;                                  // program counter into commands
    private boolean active  = false;                 // true while a phase of the current op is running
    private boolean inBlock = false;                 // true while inside a block opened by opcode 9
    /**
     * The three helpers leave these in fixed pairs: advance gives active false and ready true,
     * pause gives active true and ready false, suspend clears both.
     */
    private boolean ready   = true;                  // true when the runner may dispatch the next op
    /**
     * Set only inside run while block threads are stepped, so a thread's advance cannot move the
     * main pc; a thread instead reports completion by its args[0] dropping to zero or below.
     */
    private boolean locked  = false;                 // while set, advance/suspend/pause do nothing
    public  static boolean skipRequested = false;    // set by opcode 13

    // block bookkeeping
    private byte blockMode = 0;                      // mode of the current block (0 or 1)
    /**
     * Allocated as 20 slots of 10 ints when a block opens; a slot counts as free when its [0] is
     * 0.
     */
    private int[][] threads;                         // saved argument bags of the block's running commands
    /**
     * Row index of each saved thread, so executeCurrent switches on that row's opcode and reads
     * that row's operands.
     */
    private short[] threadStarts;
    /**
     * Row just after the block opener; run searches from here for the end marker once every thread
     * is done.
     */
    private int scanStart;
    /**
     * Highest occupied slot plus one, so run also visits any free slots in between and skips them
     * because their [0] is not positive.
     */
    private int threadCount;

    // ============= Environment pointers =============
    private GameData  gameState = GameData.getInstance();

    // ============= Dialog text overlays (opcode 0x25/0x26) =============
    private String[] texts;                          // text table from d<n>.hy
    /**
     * Slot 0 is drawn at the left and slot 1 at the right of the view; each shown slot also arms a
     * key in handleInput.
     */
    private boolean[] textVisible = new boolean[2];
    private String[]  textLines   = new String[2];
    /**
     * Label id that handleInput jumps to when the slot's key is pressed.
     */
    private byte[]    textLabels  = new byte[2];
    /**
     * Static, set true when opcode 2 starts a move and cleared after its first step.
     */
    private static boolean firstStep = true;         // suppresses the camera follow on the first step of opcode 0x02

    // ============= Script pages =============
    private byte[][] commands;                       // parsed opcode table
    /**
     * Rows of {kind, value}: kind 0 is an exp change and kind 1 a level reached; built by opcode 4
     * mode 2 and consumed by executeCurrent's case 4.
     */
    private int[][] rewardTable;                     // queued experience / level-up messages

    /**
     * Private so the only instance is the one getInstance creates.
     */
    private ScriptRunner() {}

    public static ScriptRunner getInstance() {
        if (instance == null) instance = new ScriptRunner();
        return instance;
    }

    /** Drops the loaded text table and commands. */
    public final void reset() {
        // Leaves pc, args, threads and text slots untouched, so loadScript must run again before
        // run() dispatches anything.
        texts = null;
        commands = null;
    }

    /** Move to next instruction and let the runner dispatch again. */
    private void advance() {
        // Ignored while block threads are stepped, so a finishing thread cannot move the main pc.
        if (locked) return;
        active = false;
        ready  = true;
        pc++;
    }

    /** Stop dispatching without advancing. */
    private void suspend() {
        // Leaves pc in place with both flags clear, so run neither dispatches nor steps until a
        // jump method moves pc and advances.
        if (locked) return;
        ready = false;
        active = false;
    }

    /** Keep pc but mark current instruction as still running. */
    private void pause() {
        // Keeps pc on the current row; run stops dispatching and executeCurrent steps the row each
        // frame instead.
        if (locked) return;
        active = true;
        ready  = false;
    }

    /** Drop every saved thread of the current block. */
    private void clearThreads() {
        // Used when a text-slot key jumps away mid-block; in mode 0 ready must be restored because
        // the main script was waiting on the block, while mode 1 never stopped it. Unlike run's
        // block end, scanStart is left as it was.
        threads = null;
        threadCount = 0;
        threadStarts = null;
        inBlock = false;
        switch (blockMode) {
            case 0: ready = true; break;
            case 1: break;
            default: break;
        }
    }

    /** Runs ready commands, then steps the running one. */
    public final void run() {
        while (ready) executeCommand();

        // step every saved thread, then give the main script back its own command; once none
        // is still running, jump past the block's end marker (mode 0; in mode 1 it went on).
        if (this.inBlock) {
            // While locked, the advance, pause and suspend calls inside each thread's step do
            // nothing, so they cannot change pc, active or ready; since this.args is aliased to
            // the saved array below, executeCurrent decrements the thread's own args[0], and
            // reaching zero or below is how a thread ends.
            this.locked = true;
            // Stays true only when no saved thread still has a positive args[0]; stepping any
            // thread this frame clears it, so the block end below waits at least one more frame.
            boolean anyTriggered = true;
            // The main row's active flag, pc and args are saved here because the loop reuses these
            // fields for each thread, and they are restored right after it.
            boolean wasActive = this.active;
            int mainPc = this.pc;
            int[] mainArgs = this.args;
            for (int i = 0; i < this.threadCount; ++i) {
                // Slots whose [0] is zero or below are finished or were never filled.
                if (this.threads[i][0] <= 0) continue;
                // Points pc at the thread's own row so executeCurrent switches on its opcode and
                // reads its operands.
                this.pc = this.threadStarts[i];
                this.active = true;
                // Aliases the saved array rather than copying it, so the thread's counters persist
                // from frame to frame.
                this.args = this.threads[i];
                this.executeCurrent();
                anyTriggered = false;
            }
            this.pc = mainPc;
            this.args = mainArgs;
            this.active = false;
            this.locked = false;
            // Every thread is done: the block's first end marker (opcode 9, sub 1) is found from
            // scanStart, and in mode 0 the script continues after it; an opener at row 10 with its
            // marker at row 14 gives scanStart 11, tail 14 and pc 15.
            if (anyTriggered) {
                int tail = -1;
                for (int i = this.scanStart; i < this.commands.length; ++i) {
                    if (this.commands[i][0] == 9 && this.commands[i][1] == 1) {
                        tail = i;
                        break;
                    }
                }
                if (this.blockMode == 0 && tail >= 0) {
                    this.pc = tail + 1;
                } else if (this.blockMode == 0) {
                    ++this.pc;
                }
                // Clears the same state as clearThreads, plus scanStart.
                this.threads = null;
                this.threadStarts = null;
                this.threadCount = 0;
                this.scanStart = 0;
                this.inBlock = false;
                // Mode 0 held the main script with ready false while the threads ran; setting
                // ready lets the next run call dispatch again, while mode 1 never stopped
                // dispatching.
                switch (this.blockMode) {
                    case 0: this.ready = true; break;
                    case 1: break;
                    default: break;
                }
            }
            // In mode 1 the main script kept running alongside the threads, so its own paused row
            // gets back the active flag that the loop forced to false.
            if (this.blockMode == 1) this.active = wasActive;
        }
        // Steps the main row if it is paused; in block mode 0 the main pc sits past the marker
        // with active false, so nothing runs here.
        executeCurrent();
    }

    /**
     * Advances a paused row by one frame using the values its executeCommand case left in args; a
     * row that finishes calls advance, so the next run dispatches the following row. Inside a
     * block thread, pc is the saved thread's row, so the opcode switched on is that row's.
     */
    private void executeCurrent() {
        if (!this.active) return;

        switch (this.commands[this.pc][0]) {
            // ── case 0x01 : move the camera ────────────────────────────────────
            case 1: {
                // args[1] holds the camera mode chosen in executeCommand: 0 eases toward a fixed
                // target, 1 moves by the fixed deltas already in args[5] and args[6], and 2
                // follows actor args[4].
                switch (this.args[1]) {
                    case 0: {
                        // The step is recomputed each frame as remaining distance over remaining
                        // frames, and the last frame divides by one: from camera 0 to target 203
                        // over 4 frames the steps are 50, 51, 51, 51, ending exactly on 203 unless
                        // clamping intervenes.
                        this.args[5] = (this.args[2] - GameView.cameraX) / this.args[0];
                        this.args[6] = (this.args[3] - GameView.cameraY) / this.args[0];
                        break;
                    }
                    case 2: {
                        // Targets the actor's position offset by half of the 240 by 320 view,
                        // reading the actor's current position each frame so a moving actor is
                        // tracked.
                        int dx = GameView.actors[this.args[4]].x - 120;
                        int dy = GameView.actors[this.args[4]].y - 160;
                        dx -= GameView.cameraX;
                        dy -= GameView.cameraY;
                        this.args[5] = dx - 8 == 0 ? 0 : dx / this.args[0];
                        this.args[6] = dy - 8 == 0 ? 0 : dy / this.args[0];
                    }
                }
                // Mode 1 skips both recomputations above and reuses the same fixed per-frame
                // deltas every frame.
                GameView.cameraX += this.args[5];
                GameView.cameraY += this.args[6];
                // clamp scroll to level bounds
                GameView.cameraX = GameView.cameraX < 0 ? 0 : (GameView.cameraX > TileMap.getInstance().pixelWidth - 240 ? TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0 : GameView.cameraX);
                // Same rule vertically, using the 320-pixel view height.
                GameView.cameraY = GameView.cameraY < 0 ? 0 : (GameView.cameraY > TileMap.getInstance().pixelHeight - 320 ? TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0 : GameView.cameraY);
                --this.args[0];
                // args[0] counts the frames left; a mode 1 move started with 0 frames still takes
                // one step, because the count goes to -1 on the first frame.
                if (this.args[0] <= 0) this.advance();
                break;
            }
            // ── case 0x02 : move actors (all matching type/sub) ────────────────
            case 2: {
                // Matching actors are looked up again each frame from the row's type and subType
                // operands, which works for block threads too since pc is the thread's row.
                int[] actorIdx = ScriptRunner.findNpcIndices(this.commands[this.pc][2], this.commands[this.pc][3]);
                for (int i = 0; i < actorIdx.length; ++i) {
                    // Each actor gets its own step in args[6] and args[7]: mode 0 eases to the
                    // fixed point args[3], args[4]; mode 1 moves by that point as a fixed delta;
                    // mode 2 eases toward actor args[8]; mode 3 eases toward the view-relative
                    // point args[8], args[9] plus the camera.
                    switch (this.args[1]) {
                        case 0: {
                            // An actor at x 100 heading for 160 with 3 frames left moves 20 now;
                            // all matching actors share the divisor, so they arrive on the same
                            // frame.
                            this.args[6] = (this.args[3] - GameView.actors[actorIdx[i]].x) / this.args[0];
                            this.args[7] = (this.args[4] - GameView.actors[actorIdx[i]].y) / this.args[0];
                            break;
                        }
                        case 1: {
                            this.args[6] = this.args[3];
                            this.args[7] = this.args[4];
                            break;
                        }
                        case 2: {
                            this.args[6] = (GameView.actors[this.args[8]].x - GameView.actors[actorIdx[i]].x) / this.args[0];
                            this.args[7] = (GameView.actors[this.args[8]].y - GameView.actors[actorIdx[i]].y) / this.args[0];
                            break;
                        }
                        case 3: {
                            this.args[6] = (GameView.cameraX + this.args[8] - GameView.actors[actorIdx[i]].x) / this.args[0];
                            this.args[7] = (GameView.cameraY + this.args[9] - GameView.actors[actorIdx[i]].y) / this.args[0];
                            break;
                        }
                    }
                    GameView.actors[actorIdx[i]].move(this.args[6], this.args[7]);
                }
                // args[5] is the cell operand; the view follows the first matching actor only when
                // the move is not view-relative, the cell is 0 and this is not the move's first
                // frame.
                if (this.args[1] != 3 && this.args[5] == 0 && !firstStep) {
                    // Snap camera to follow the leader actor
                    GameView.clampView(GameView.actors[this.args[2]].x, GameView.actors[this.args[2]].y);
                }
                // Cleared after every step, so only the first frame of each opcode 2 move skips
                // the follow.
                firstStep = false;
                --this.args[0];
                if (this.args[0] <= 0) this.advance();
                break;
            }
            // ── case 0x03/0x0B : wait N frames ─────────────────────────────────
            case 3:
            case 11: {
                // Shared by opcode 11 waits and by opcode 3 mode 2 face animations, both of which
                // load a frame count into args[0].
                --this.args[0];
                if (this.args[0] > 0) break;
                this.advance();
                break;
            }
            // ── case 0x04 : reward-text playback ───────────────────────────────
            case 4: {
                // Only exp playback (args[1] == 2) is stepped here, and nothing happens while
                // GameView.confirming is set, so each message waits until the previous one is
                // dismissed.
                if (this.args[1] == 2) {
                    if (!GameView.confirming) {
                        // args[0] indexes the next queued message and args[2] is the queue length;
                        // an exp gain that earns two levels queues three messages, shown over at
                        // least three frames.
                        if (this.args[0] < this.args[2]) {
                            String txt = GameData.heroNames[GameCore.player.type];
                            // Kind 0 shows the exp change, using one prefix for a negative value
                            // printed as its absolute value and another otherwise; kind 1 shows
                            // the level reached.
                            switch (this.rewardTable[this.args[0]][0]) {
                                case 0: {
                                    DialogText.getInstance().setTextWithSecond(txt.toCharArray(), this.rewardTable[this.args[0]][1] < 0 ? new StringBuffer().append("\u5931\u53bb\u7ecf\u9a8c:").append(-this.rewardTable[this.args[0]][1]).toString().toCharArray() : new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c:").append(this.rewardTable[this.args[0]][1]).toString().toCharArray());
                                    break;
                                }
                                case 1: {
                                    DialogText.getInstance().setTextWithSecond(txt.toCharArray(), new StringBuffer().append("\u5347\u7ea7\u5230:").append(this.rewardTable[this.args[0]][1]).append("\u7ea7\uff01").toString().toCharArray());
                                    break;
                                }
                            }
                            this.args[0] += 1;
                        } else {
                            this.rewardTable = null;
                            // Inside a block advance is locked, so setting args[0] to 0 is how
                            // this thread reports that it has finished.
                            if (this.inBlock) this.args[0] = 0;
                            this.advance();
                        }
                    }
                }
                break;
            }
            // ── case 0x05 : wait for message dismissal ────────────────────────
            case 5: {
                // Waits for the message opened by opcode 5 mode 0 to be dismissed; args[1] was set
                // to 0 there.
                if (this.args[1] == 0 && !GameView.confirming) this.advance();
                break;
            }
            // ── case 0x06 : screen transitions ────────────────────────────────
            case 6: {
                // Mode 0 waits for the transition started by opcode 6 mode 0 to end; mode 1 counts
                // down the shake length that was also written to GameView.shakeFrames.
                switch (this.args[1]) {
                    case 0: {
                        if (!GameScreen.getInstance().transitionActive) this.advance();
                        break;
                    }
                    case 1: {
                        --this.args[0];
                        if (this.args[0] > 0) break;
                        this.advance();
                    }
                }
                break;
            }
            // ── case 0x08 : interactive UI sub-modes ──────────────────────────
            case 8: {
                // args[1] holds the UI mode opened by executeCommand's opcode 8 case; each mode
                // polls its UI until it reports done.
                switch (this.args[1]) {
                    case 0: {
                        // Mode 0 writes the player's choice into the flag named by operands 2 and
                        // 3: selection 0 stores 1 and selection 1 stores 0, and any other result
                        // keeps waiting.
                        switch (GameView.getInstance().pollSelection()) {
                            case 0: {
                                GameData.flags[ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3])] = 1;
                                this.advance();
                                break;
                            }
                            case 1: {
                                GameData.flags[ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3])] = 0;
                                this.advance();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Mode 1 runs the shop until update returns false, then clears the
                        // message-box flag that was set when it opened.
                        if (!ShopMenu.getInstance().update()) {
                            GameView.messageBoxShown = false;
                            this.advance();
                        }
                        break;
                    }
                    case 2: {
                        // Mode 2 keeps updating the shop menu while GameView.pendingFlag stays
                        // set.
                        if (!GameView.pendingFlag) {
                            this.advance();
                            break;
                        }
                        GameMenu.getInstance().updateShop();
                        break;
                    }
                    case 3: {
                        // Modes 3 to 7 call run() right after advance, so the following rows
                        // dispatch in this same frame rather than the next one.
                        if (GameMenu.showingStory) {
                            GameMenu.getInstance().updateStory();
                        } else {
                            this.advance();
                            this.run();
                        }
                        break;
                    }
                    case 4: {
                        // Mode 4 opened no UI, so it finishes on its first step.
                        this.advance();
                        this.run();
                        break;
                    }
                    case 5: {
                        // Modes 5 and 6 wait until the menu is back on screen 0, then clear
                        // GameView.paused.
                        if (GameMenu.getInstance().screen == 0) {
                            this.advance();
                            this.run();
                            GameView.paused = false;
                        } else {
                            GameMenu.getInstance().updateLogic();
                        }
                        break;
                    }
                    case 6: {
                        if (GameMenu.getInstance().screen == 0) {
                            this.advance();
                            this.run();
                            GameView.paused = false;
                        } else {
                            GameMenu.getInstance().updateLogic();
                        }
                        break;
                    }
                    case 7: {
                        GameMenu.getInstance();
                        // Mode 7 keeps handling the menu selection while GameMenu.exitPending is
                        // set.
                        if (GameMenu.exitPending) {
                            GameMenu.getInstance().handleSelection();
                        } else {
                            this.advance();
                            this.run();
                        }
                        break;
                    }
                }
                break;
            }
            // ── case 0x10 : wait for the transition, then restart the script ──
            case 16: {
                // Reached after forkOrChangeMap paused for a map change: once the transition ends,
                // the view goes to state 0 and the script stops with pc at row 0.
                if (GameScreen.getInstance().transitionActive) break;
                GameView.getInstance().setState(0);
                this.pc = 0;
                this.suspend();
                break;
            }
            // ── case 0x14 : wait for message dismissal ────────────────────────
            case 20: {
                // Waits for the speech bubble opened by opcode 20 to be dismissed; inside a block,
                // setting args[0] to 0 marks the thread finished because advance is locked.
                if (GameView.confirming) break;
                GameView.musicEnabled = false;
                if (this.inBlock) this.args[0] = 0;
                this.advance();
                break;
            }
            default: {
                break;
            }
        }
    }

    /** Draws the visible text slots with a shadow. */
    public final void render(Graphics graphics) {
        // Each slot is drawn twice, first in white one pixel right and down, then in 0xc10308 on
        // top, which gives a drop shadow; slot 0 sits at the left edge and slot 1 near the right
        // edge of the 240-pixel view.
        if (this.textVisible[0]) {
            HudRenderer.drawColoredString(graphics, this.textLines[0], 5, 315, 68, 0xffffff);
            HudRenderer.drawColoredString(graphics, this.textLines[0], 4, 314, 68, 0xc10308);
        }
        if (this.textVisible[1]) {
            HudRenderer.drawColoredString(graphics, this.textLines[1], 235, 315, 72, 0xffffff);
            HudRenderer.drawColoredString(graphics, this.textLines[1], 234, 314, 72, 0xc10308);
        }
    }

    /** When a text slot is shown and its key is pressed, jump to that slot's label. */
    public final void handleInput() {
        // Each slot is tied to its own key code; pressing it ends any running block and continues
        // after the slot's stored label. Both checks run, so with both slots shown and both keys
        // pressed the second jump wins.
        if (this.textVisible[0] && GameScreen.consumeKey(4096)) {
            this.clearThreads();
            this.seekLabel(this.textLabels[0]);
        }
        if (this.textVisible[1] && GameScreen.consumeKey(8192)) {
            this.clearThreads();
            this.seekLabel(this.textLabels[1]);
        }
    }

    /** Load d{n}.hy (text table) + e{n}.hy (commands). */
    public final void loadScript(int page) {
        // Builds the resource paths /s/d<page>.hy and /s/e<page>.hy; a failed read is printed and
        // leaves that table as it was.
        String name = new StringBuffer().append("d").append(page).toString();
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            this.texts = ArrayReader.readStrings(stream);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        name = new StringBuffer().append("e").append(page).toString();
        // Set to -1 so a plain advance lands on row 0.
        this.pc = -1;
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            this.commands = ArrayReader.readByte2D(stream);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Runs the first opcode-19 entry for the id whose flag conditions [slot][value] all hold. */
    public final void jumpIfItemsMatch(int id) {
        // Entry row layout: [0] 19, [1] id, [2] condition count, then three bytes per condition
        // starting at [3] (a two-byte flag index and the required value); with two conditions they
        // occupy [3..5] and [6..8].
        for (int i = 0; i < this.commands.length; ++i) {
            if (this.commands[i][0] != 19 || this.commands[i][1]  != id) continue;
            boolean matches = true;
            for (int j = 0; j < this.commands[i][2]; ++j) {
               int slotTo  = ArrayReader.readIndex(this.commands[i][j * 3 + 3], this.commands[i][j * 3 + 4]);
               int slotVal = this.commands[i][j * 3 + 5];
                if (GameData.flags[slotTo] == slotVal) continue;
                matches = false;
                break;
            }
            if (!matches) continue;
            // pc is set to the entry and then advanced, so the row after the entry runs first;
            // when no entry matches, nothing changes.
            this.pc = i;
            GameView.getInstance().setState(6);
            this.advance();
            return;
        }
    }

    /** Runs the first matching opcode-18 entry whose flag conditions all hold; otherwise stops the script. */
    public final void jumpIfFlagsMatch(int id, int subId) {
        // Same layout as jumpIfItemsMatch shifted one byte for subId: the count is at [3] and the
        // conditions start at [4].
        for (int i = 0; i < this.commands.length; ++i) {
            if (this.commands[i][0] != 18 || this.commands[i][1] != id || this.commands[i][2] != subId) continue;
            boolean matches = true;
            for (int j = 0; j < this.commands[i][3]; ++j) {
                int slotTo  = ArrayReader.readIndex(this.commands[i][j * 3 + 4], this.commands[i][j * 3 + 5]);
                int slotVal = this.commands[i][j * 3 + 6];
                if (GameData.flags[slotTo] == slotVal) continue;
                matches = false;
                break;
            }
            if (!matches) continue;
            this.pc = i;
            GameView.getInstance().setState(6);
            this.advance();
            return;
        }
        // With no entry matching, the view returns to state 1 and the script stops.
        this.skipToEnd();
    }

    /** Runs the script from the opcode-16 marker with the given id. */
    public final void jumpToMarker(byte marker) {
        for (int i = 0; i < this.commands.length; ++i) {
            // pc = i - 1 followed by advance makes the marker row itself the next one dispatched,
            // and executeCommand treats opcode 16 as the conditional fork, so the marker's own
            // conditions decide what happens.
            if (this.commands[i][0] != 16 || this.commands[i][1] != marker) continue;
            this.pc = i - 1;
            GameCore.player.setDirection((byte) 1);
            GameScreen.keyState = 0;
            GameView.getInstance().setState(6);
            this.advance();
            return;
        }
    }

    /** Dispatches the command at pc. */
    private void executeCommand() {
        // Runs one row. Each case ends with advance, leaves the row paused for executeCurrent,
        // suspends, or moves pc, and run() keeps calling this method while ready stays true.
        switch (this.commands[this.pc][0]) {
            // ── case 0x01 : camera ─────────────────────────────────────────────
            case 1: {
                // Operands: [1] mode, [2..3] x, [4..5] y, [6..7] frames, each pair read as a
                // two-byte value by ArrayReader.readIndex.
                byte mode = this.commands[this.pc][1];
                int x = ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3]);
                int y = ArrayReader.readIndex(this.commands[this.pc][4], this.commands[this.pc][5]);
                int frames = ArrayReader.readIndex(this.commands[this.pc][6], this.commands[this.pc][7]);
                switch (mode) {
                    case 2: {
                        // Mode 2 treats x and y as an actor's type and subType, takes that actor's
                        // position, and falls through into mode 0.
                        this.args[4] = ScriptRunner.findNpcIndex(x, y);
                        x = GameView.actors[this.args[4]].x;
                        y = GameView.actors[this.args[4]].y;
                    }
                    case 0: {
                        // With zero frames the view jumps at once, centred on (x, y) in the 240 by
                        // 320 view and clamped to the map.
                        if (frames == 0) {
                            GameView.cameraX = x - 120;
                            GameView.cameraY = y - 160;
                            GameView.cameraX = GameView.cameraX < 0 ? 0 : (GameView.cameraX > TileMap.getInstance().pixelWidth - 240 && TileMap.getInstance().pixelWidth - 240 >= 0 ? TileMap.getInstance().pixelWidth - 240 : GameView.cameraX);
                            GameView.cameraY = GameView.cameraY < 0 ? 0 : (GameView.cameraY > TileMap.getInstance().pixelHeight - 320 && TileMap.getInstance().pixelHeight - 320 >= 0 ? TileMap.getInstance().pixelHeight - 320 : GameView.cameraY);
                            this.advance();
                            break;
                        }
                        // Otherwise the target's top-left corner and the frame count are stored
                        // for executeCurrent to ease toward.
                        this.args[1] = mode;
                        this.args[2] = x - 120;
                        this.args[3] = y - 160;
                        this.args[0] = frames;
                        this.pause();
                        break;
                    }
                    case 1: {
                        // Mode 1 stores x and y as per-frame deltas, not as a target.
                        this.args[1] = mode;
                        this.args[5] = x;
                        this.args[6] = y;
                        this.args[0] = frames;
                        this.pause();
                    }
                }
                return;
            }
            // ── case 0x02 : place / move actors ────────────────────────────────
            case 2: {
                // Operands: [1] mode, [2] type, [3] subType, [4..5] x, [6..7] y, [8..9] duration,
                // [10] sequence or -1 to keep it, [11] view cell.
                byte mode = this.commands[this.pc][1];
                byte type = this.commands[this.pc][2];
                byte subType = this.commands[this.pc][3];
                int x = ArrayReader.readIndex(this.commands[this.pc][4], this.commands[this.pc][5]);
                int y = ArrayReader.readIndex(this.commands[this.pc][6], this.commands[this.pc][7]);
                int duration = ArrayReader.readIndex(this.commands[this.pc][8], this.commands[this.pc][9]);
                byte animId = this.commands[this.pc][10];
                byte cell = this.commands[this.pc][11];
                // Marks the next executeCurrent step as the first, so that step skips the camera
                // follow.
                firstStep = true;
                // The leader is the first matching actor, or actor 0 when none matches.
                this.args[2] = ScriptRunner.findNpcIndex(type, subType);
                int[] indices = ScriptRunner.findNpcIndices(type, subType);
                // Every matching actor is made visible before any movement, even with duration 0.
                for (int k = 0; k < indices.length; ++k) {
                    GameView.actors[indices[k]].setVisible(true);
                    if (animId == -1) continue;
                    GameView.actors[indices[k]].setSequence(animId);
                }
                // Duration 0 places only the leader at once: mode 0 at (x, y), mode 3 at an offset
                // within the view, and mode 2 onto the actor whose type and subType are x and y;
                // mode 1 places nothing.
                if (duration == 0) {
                    switch (mode) {
                        case 0: {
                            GameView.actors[this.args[2]].setPosition(x, y);
                            break;
                        }
                        case 3: {
                            // cell picks a 120 by 160 tile in a three-column grid over the view:
                            // cell 4 gives column 1 and row 1, so the actor lands at x + 120 and y
                            // + 160 past the camera.
                            GameView.actors[this.args[2]].setPosition(x + cell % 3 * 120 + GameView.cameraX, y + cell / 3 * 160 + GameView.cameraY);
                            break;
                        }
                        case 2: {
                            this.args[3] = ScriptRunner.findNpcIndex(x, y);
                            GameView.actors[this.args[2]].setPosition(GameView.actors[this.args[3]].x, GameView.actors[this.args[3]].y);
                        }
                    }
                    // The view snaps to the leader unless the placement was view-relative or a
                    // cell is given.
                    if (mode != 3 && cell == 0) {
                        GameView.clampView(GameView.actors[this.args[2]].x, GameView.actors[this.args[2]].y);
                    }
                    this.advance();
                    return;
                }
                // Stores what executeCurrent reads: args[0] frames left, args[1] mode, args[3] and
                // args[4] the target or delta, args[5] the cell, plus args[8] and args[9] as the
                // view-relative point for mode 3, or args[8] as the target actor for mode 2.
                this.args[0] = duration;
                this.args[1] = mode;
                this.args[3] = x;
                this.args[4] = y;
                this.args[5] = cell;
                switch (mode) {
                    case 3: {
                        this.args[8] = x + cell % 3 * 120;
                        this.args[9] = y + cell / 3 * 160;
                        break;
                    }
                    case 2: {
                        this.args[8] = ScriptRunner.findNpcIndex(x, y);
                    }
                }
                this.pause();
                return;
            }
            // ── case 0x03 : set actor / item properties ────────────────────────
            case 3: {
                // Operands: [1] mode, [2] type, [3] subType or -1 for any, [4] param; modes 4 and
                // 5 act on items and all other modes on actors.
                byte mode = this.commands[this.pc][1];
                byte type = this.commands[this.pc][2];
                byte subType = this.commands[this.pc][3];
                byte param = this.commands[this.pc][4];
                switch (mode) {
                    case 4:
                    case 5: {
                        for (int i = 0; i < GameView.itemCount; ++i) {
                            if (GameView.items[i].type != type || subType != -1 && GameView.items[i].kind != subType) continue;
                            switch (mode) {
                                case 4: {
                                    GameView.items[i].side = param;
                                    break;
                                }
                                case 5: {
                                    // Mode 5 turns param 0 to 3 into an angle of 270, 90, 180 or 0
                                    // through args[1]; any other param keeps whatever args[1]
                                    // already held.
                                    switch (param) {
                                        case 0: {
                                            this.args[1] = 270;
                                            break;
                                        }
                                        case 1: {
                                            this.args[1] = 90;
                                            break;
                                        }
                                        case 2: {
                                            this.args[1] = 180;
                                            break;
                                        }
                                        case 3: {
                                            this.args[1] = 0;
                                            break;
                                        }
                                    }
                                    GameView.items[i].direction = param;
                                    GameView.items[i].setAngle(this.args[1]);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        for (int i = 0; i < GameView.actorCount; ++i) {
                            if (GameView.actors[i].type != type || subType != -1 && GameView.actors[i].kind != subType) continue;
                            switch (mode) {
                                case 0: {
                                    GameView.actors[i].setSequence(param);
                                    break;
                                }
                                case 1: {
                                    GameView.actors[i].setVisible(param == 1);
                                    break;
                                }
                                case 2: {
                                    // Mode 2 plays face sequence param on the first matching actor
                                    // and pauses for ((length + 1) << 1) + 1 frames, counted down
                                    // by executeCurrent's wait case: a 4-frame sequence gives 11.
                                    GameData.loadFaceSprites();
                                    this.args[0] = GameData.faceSprites.sequences[param].length + 1 << 1;
                                    this.args[0] = this.args[0] + 1;
                                    this.args[1] = ScriptRunner.findNpcIndex(type, GameView.actors[i].kind);
                                    GameView.actors[i].startAnim(param, 0);
                                    this.pause();
                                    return;
                                }
                                case 3: {
                                    // Mode 3 stores param in the actor's spare field; any other
                                    // mode matches actors but changes nothing.
                                    GameView.actors[i].spare = param;
                                }
                            }
                        }
                    }
                }
                this.advance();
                return;
            }
            // ── case 0x04 : hero level / experience ────────────────────────────
            case 4: {
                switch (this.commands[this.pc][1]) {
                    case 0: {
                        // Mode 0 sets the level directly and clears exp; mode 3 only calls
                        // gainLevel(0).
                        GameCore.level = this.commands[this.pc][2];
                        GameCore.gainLevel(0);
                        GameCore.exp = 0;
                        break;
                    }
                    case 1: {
                        GameCore.player.type = this.commands[this.pc][2];
                        break;
                    }
                    case 2: {
                        // Mode 2 reads three operand bytes as an unsigned 24-bit amount: bytes
                        // 0x01, 0x00, 0x2C give 65536 + 44 = 65580.
                        int amount = (this.commands[this.pc][2] & 0xFF) << 16 | (this.commands[this.pc][3] & 0xFF) << 8 | this.commands[this.pc][4] & 0xFF;
                        // Room for the exp message plus one message per level gained, up to the
                        // cap of 100.
                        this.rewardTable = new int[101][2];
                        this.args[1] = 2;
                        this.args[2] = 0;
                        // The total is clamped at 0 if the sum turns negative.
                        if ((GameCore.exp += amount) < 0) {
                            GameCore.exp = 0;
                        }
                        this.rewardTable[this.args[2]][0] = 0;
                        this.rewardTable[this.args[2]][1] = amount;
                        this.args[2]++;
                        // queue one message per level gained
                        while (true) {
                            int needed = GameCore.getNextLevelExp();
                            if (GameCore.exp < needed || GameCore.level >= 100) {
                                break;
                            }
                            GameCore.exp -= needed;
                            GameCore.gainLevel(1);
                            this.rewardTable[this.args[2]][0] = 1;
                            this.rewardTable[this.args[2]][1] = GameCore.level;
                            this.args[2]++;
                        }
                        // Playback in executeCurrent's case 4 starts at message 0.
                        this.args[0] = 0;
                        this.pause();
                        return;
                    }
                    case 3: {
                        GameCore.gainLevel(0);
                        break;
                    }
                    case 5: {
                        Actor.DIRECTION_COUNT = this.commands[this.pc][2];
                        break;
                    }
                }
                this.advance();
                return;
            }
            // ── case 0x05 : rewards / items ────────────────────────────────────
            case 5: {
                // Mode 0 grants gold, a skill or an item and pauses until its message is
                // dismissed; mode 1 consumes; mode 2 sets a slot or item; any other mode returns
                // without advancing.
                byte mode = this.commands[this.pc][1];
                switch (mode) {
                    case 0: {
                        byte kind = this.commands[this.pc][2];
                        byte index = this.commands[this.pc][3];
                        int amount = ArrayReader.readIndex(this.commands[this.pc][4], this.commands[this.pc][5]);
                        this.args[1] = 0;
                        // Kind 9 is gold in units of 100 per operand: amount 5 adds 500.
                        if (kind == 9) { 
                            GameCore.getInstance();
                            GameCore.addGold(amount * 100);
                            DialogText.getInstance().setTextWithSecond("\u83b7\u5f97\u91d1\u94b1:".toCharArray(), new StringBuffer().append("").append(amount * 100).toString().toCharArray());
                        } else if (kind == 10) { 
                            // Kind 10 sets one bit in learnedSkills, chosen by the negated hsInfo
                            // value; Java uses only the low five bits of that shift count.
                            GameCore.learnedSkills |= 1 << -GameData.hsInfo[index][1];
                            DialogText.getInstance().setFaceText("\u4e60\u5f97\u6280\u80fd".toCharArray(), GameData.hsTable[index], 0xFF0000);
                        } else { 
                           // Any other kind builds an item record from kind, index and amount,
                           // then shows its name, count and colour.
                           GameCore.getInstance().addEffect(StageData.makeItemRecord(kind, index, amount));
                           DialogText.getInstance().setFaceTextWithSide("\u83b7\u5f97".toCharArray(), StageData.monsterTables[kind][index], new StringBuffer().append("x").append(amount).toString().toCharArray(), StageData.getColor(kind, index));
                        }
                        this.pause();
                        return;
                    }
                    case 1: {  
                        GameCore.getInstance().consume(this.commands[this.pc][2], this.commands[this.pc][3], ArrayReader.readIndex(this.commands[this.pc][4], this.commands[this.pc][5]));
                        break;
                    }
                    case 2: { 
                        switch (this.commands[this.pc][2]) {
                            // Kind 10 goes to setSlot with operand 4 first; every other kind
                            // becomes a single-count item record that is both added and set.
                            case 10: { 
                                GameCore.getInstance();
                                GameCore.setSlot(this.commands[this.pc][4], this.commands[this.pc][2], this.commands[this.pc][3]);
                                this.advance();
                                return;
                            }
                            default: { 
                                short[] itemRecord = StageData.makeItemRecord(this.commands[this.pc][2], this.commands[this.pc][3], 1);
                                GameCore.getInstance().addEffect(itemRecord);
                                GameCore.getInstance().setItem(itemRecord);
                                this.advance();
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
                this.advance();
                return;
            }
            // ── case 0x06 : screen effects ─────────────────────────────────────
            case 6: {
                // Mode 0 starts a transition and waits for it, 1 shakes for a frame count, 2
                // starts the effect in operand 2, 3 and 4 set a 24-bit background value (4 also
                // shows the overlay), -3 resets backgroundId to -1 and -4 hides the overlay.
                switch (this.commands[this.pc][1]) {
                    case 0: { 
                        this.args[1] = 0;
                        GameScreen.getInstance().resetTransition(this.commands[this.pc][2]);
                        GameScreen.getInstance().transitionIn = true;
                        this.pause();
                        break;
                    }
                    case -3: { 
                        GameView.getInstance().backgroundId = -1;
                        this.advance();
                        break;
                    }
                    case -4: { 
                        GameView.showOverlay = false;
                        this.advance();
                        break; 
                    }
                    case 3: {
                        // Uses the same unsigned 24-bit packing as opcode 4 mode 2.
                        this.args[1] = (this.commands[this.pc][2] & 0xFF) << 16 | (this.commands[this.pc][3] & 0xFF) << 8 | this.commands[this.pc][4] & 0xFF;
                        GameView.getInstance().backgroundId = this.args[1];
                        this.advance();
                        break;
                    }
                    case 4: { 
                        this.args[1] = (this.commands[this.pc][2] & 0xFF) << 16 | (this.commands[this.pc][3] & 0xFF) << 8 | this.commands[this.pc][4] & 0xFF;
                        GameView.getInstance().backgroundOverride = this.args[1];
                        GameView.showOverlay = true;
                        this.advance();
                        break;
                    }
                    case 2: {
                        GameView.getInstance().startEffect(this.commands[this.pc][2], -1);
                        this.advance();
                        break;
                    }
                    case 1: { 
                        this.args[1] = 1;
                        this.args[0] = ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3]);
                        GameView.getInstance().shakeFrames = this.args[0];
                        this.pause();
                        break;
                    }
                }
                return;
            }
            // ── case 0x07 : compare into a flag ────────────────────────────────
            case 7: {
                switch (this.commands[this.pc][1]) {
                    case 0: {
                        // Mode 0 compares flag A (operands 4..5) with flag B (operands 6..7) and
                        // writes to the flag at operands 2..3: -1 when A < B, 0 when A > B, and 1
                        // when they are equal, so A 3 and B 5 give -1.
                        this.args[2] = GameData.flags[ArrayReader.readIndex(this.commands[this.pc][4], this.commands[this.pc][5])] - GameData.flags[ArrayReader.readIndex(this.commands[this.pc][6], this.commands[this.pc][7])];
                        this.args[3] = ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3]);
                        if (this.args[2] < 0) {
                            GameData.flags[this.args[3]] = -1;
                        } else if (this.args[2] > 0) {
                            GameData.flags[this.args[3]] = 0;
                        } else {
                            GameData.flags[this.args[3]] = 1;
                        }
                        break;
                    }
                    case 1: {
                        // Mode 1 stores 1 when the shop item state at operand 4 is negative and 0
                        // otherwise; mode 2 stores 1 when GameCore has enough of the kind, index
                        // and amount.
                        if (ShopMenu.itemStates[this.commands[this.pc][4]] < 0) {
                            GameData.flags[ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3])] = 1;
                        } else {
                            GameData.flags[ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3])] = 0;
                        }
                        break;
                    }
                    case 2: {
                        if (GameCore.getInstance().hasEnough(this.commands[this.pc][4], this.commands[this.pc][5], ArrayReader.readIndex(this.commands[this.pc][6], this.commands[this.pc][7]))) {
                            GameData.flags[ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3])] = 1;
                        } else {
                            GameData.flags[ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3])] = 0;
                        }
                        break;
                    }
                }
                this.advance();
                return;
            }
            // ── case 0x08 : open interactive UI ────────────────────────────────
            case 8: {
                // Every mode pauses here, and executeCurrent's case 8 then polls the matching UI;
                // modes 4 and 6 open nothing.
                this.args[1] = this.commands[this.pc][1];
                switch (this.args[1]) {
                    case 0: {
                        this.args[2] = ArrayReader.readIndex(this.commands[this.pc][4], this.commands[this.pc][5]);
                        // Mode 0 shows three consecutive text entries starting at the given index,
                        // so the text table must hold entries index through index + 2.
                        GameView.getInstance().showMessage(this.texts[this.args[2]], this.texts[this.args[2] + 1], this.texts[this.args[2] + 2]);
                        break;
                    }
                    case 1: {
                        GameView.messageBoxShown = true;
                        ShopMenu.getInstance().start(new byte[]{this.commands[this.pc][2]}, 2);
                        break;
                    }
                    case 2: {
                        GameMenu.getInstance().startShop(this.commands[this.pc][2], this.commands[this.pc][3]);
                        break;
                    }
                    case 3: {
                        GameMenu.getInstance().loadStory(this.commands[this.pc][2], this.commands[this.pc][3]);
                        break;
                    }
                    case 5: {
                        GameMenu.getInstance().reset();
                        // Mode 5 opens menu screen operand 2 + 1 with the cursor at operand 3,
                        // scrolling so a cursor beyond the first page sits on the last visible
                        // row: visibleRows 5 and cursor 7 give scroll 3.
                        GameMenu.getInstance().menuIndex = this.commands[this.pc][2];
                        GameMenu.getInstance().onEnterScreen(this.commands[this.pc][2] + 1);
                        GameMenu.getInstance().changeScreen(this.commands[this.pc][2] + 1);
                        GameMenu.getInstance().cursor = this.commands[this.pc][3];
                        GameMenu.setScroll(GameMenu.getInstance().cursor >= GameMenu.visibleRows ? GameMenu.getInstance().cursor - GameMenu.visibleRows + 1 : 0);
                        // Screen 5 also refreshes its tier index from the cursor.
                        if (GameMenu.getInstance().menuIndex + 1 == 5) {
                            GameMenu.updateTierIndex(GameMenu.getInstance().cursor);
                        }
                        GameView.paused = true;
                        break;
                    }
                    case 7: {
                        GameMenu.getInstance();
                        GameMenu.markDirty();
                        break;
                    }
                }
                this.pause();
                return;
            }
            // ── case 0x09 : blocks ─────────────────────────────────────────────
            case 9: {
                // Sub 0 opens a block, subs 1 and 2 are its end marker for modes 0 and 1, and sub
                // 3 drops the block's threads.
                switch (this.commands[this.pc][1]) {
                    case 0: {
                        // Existing storage is reused; a fresh block allocates 20 slots.
                        if (this.threads == null) {
                            this.threads = new int[20][10];
                            this.threadStarts = new short[20];
                        }
                        int scanStart = this.pc + 1;
                        this.scanStart = scanStart;
                        int i = scanStart;
                        // start every command up to the block end; save those still running
                        while (this.commands[i][0] != 9 || this.commands[i][1] != 1 && this.commands[i][1] != 2) {
                            this.pc = i;
                            this.executeCommand();
                            // A row that paused is copied, with its whole args bag and its pc,
                            // into the first slot whose [0] is 0; rows that finished at once need
                            // no slot, and if all 20 slots are taken the row is not saved.
                            if (this.active) {
                                for (byte j = 0; j < this.threads.length; ++j) {
                                    if (this.threads[j][0] != 0) continue;
                                    this.threadStarts[j] = (short)this.pc;
                                    for (byte k = 0; k < 10; ++k) {
                                        this.threads[j][k] = this.args[k];
                                    }
                                    break;
                                }
                            }
                            ++i;
                        }
                        // threadCount becomes the highest occupied slot plus one; with slots 0 and
                        // 2 in use it is 3.
                        for (byte j = (byte)(this.threads.length - 1); j >= 0; --j) {
                            if (this.threads[j][0] == 0) continue;
                            this.threadCount = ( j + 1);
                            break;
                        }
                        // pc is left on the end marker, which the run loop dispatches next because
                        // advance set ready.
                        this.pc = i - 1;
                        this.advance();
                        return;
                    }
                    case 1: 
                    case 2: {
                        // Sub 1 gives mode 0, where the main script waits with ready false until
                        // every thread ends and then resumes after the marker; sub 2 gives mode 1,
                        // where the main script keeps dispatching the rows after the marker while
                        // the threads run.
                        this.blockMode = (byte)(this.commands[this.pc][1] - 1);
                        this.inBlock = true;
                        ++this.pc;
                        switch (this.blockMode) {
                            case 0: {
                                this.ready = false;
                                return;
                            }
                            case 1: {
                                this.ready = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    case 3: {
                        // Drops the saved threads without waiting for them to finish.
                        this.threads = null;
                        this.threadCount = 0;
                        this.threadStarts = null;
                        this.inBlock = false;
                        this.advance();
                        break;
                    }
                }
                return;
            }
            // ── case 0x0B : wait N frames ──────────────────────────────────────
            case 11: {
                // The frame count comes from operands 1..2 and is counted down by executeCurrent's
                // wait case, so a count of 0 still takes one frame.
                int frames = ArrayReader.readIndex(this.commands[this.pc][1], this.commands[this.pc][2]);
                this.args[0] = frames;
                this.pause();
                return;
            }
            case 12: {
                this.skipToEnd();
                return;
            }
            case 13: {
                // Sets view state 1, continues after label operand 1, and raises the public static
                // skipRequested flag, which nothing in this class clears.
                GameView.getInstance().setState(1); 
                this.seekLabel(this.commands[this.pc][1]);
                skipRequested = true;
                return;
            }
            case 14: {
                GameView.getInstance().setState(6);
                this.seekLabel(this.commands[this.pc][1]);
                return;
            }
            case 15: { 
                GameView.getInstance().setState(1);
                GameCore.getInstance().startAltTask(this.commands[this.pc][1]);
                this.advance();
                return;
            }
            // ── case 0x10 : conditional fork ───────────────────────────────────
            case 16: {
                // Operands: [2] stage, [3] row count, three bytes per row from [4] (a two-byte
                // flag index and a value), then a two-byte x, a two-byte y and a direction byte;
                // with 2 rows, x is at [10..11], y at [12..13] and direction at [14].
                short[][] conditions = new short[this.commands[this.pc][3]][2];
                for (int i = 0; i < this.commands[this.pc][3]; ++i) {
                    conditions[i][0] = (short) ArrayReader.readIndex(this.commands[this.pc][4 + i * 3], this.commands[this.pc][5 + i * 3]);
                    conditions[i][1] = this.commands[this.pc][6 + i * 3];
                }
                int tail = this.commands[this.pc][3] * 3;
                this.forkOrChangeMap(this.commands[this.pc][2], conditions,
                        ArrayReader.readIndex(this.commands[this.pc][tail + 4], this.commands[this.pc][tail + 5]),
                        ArrayReader.readIndex(this.commands[this.pc][tail + 6], this.commands[this.pc][tail + 7]),
                        this.commands[this.pc][tail + 8]);
                return;
            }
            case 17: {
                // Switches to the title scene and stops the script.
                GameScreen.getInstance().setScene(TitleMenu.getInstance());
                GameView.playerLevelHint = 1;
                this.suspend();
                return;
            }
            // ── case 0x14 : speech bubble ──────────────────────────────────────
            case 20: {
                // Operands: [1] type, [2] subType, [3] style, [5..6] text index.
                byte type = this.commands[this.pc][1];
                byte subType = this.commands[this.pc][2];
                byte style = this.commands[this.pc][3];
                String text = this.texts[ArrayReader.readIndex(this.commands[this.pc][5], this.commands[this.pc][6])];
                DialogText.getInstance();
                byte slot = DialogText.dispatchTrigger(type, subType, style);
                DialogText.getInstance().setTextWithTitle(slot, text.toCharArray(), Actor.lookupName(type, subType));
                // Actors of types other than 0 and 6 also start sequence 8 on the first match;
                // args[0] = 13 is nonzero, so the row is saved as a running thread when started
                // inside a block.
                if (type != 6 && type != 0) {
                    GameData.loadFaceSprites();
                    this.args[0] = 13;
                    this.args[1] = ScriptRunner.findNpcIndex(type, subType);
                    GameView.actors[this.args[1]].startAnim(8, 0);
                    this.pause();
                    return;
                }
                this.pause();
                return;
            }
            // ── case 0x15 : face actor toward another ──────────────────────────
            case 21: {
                // Resolves two actors by type and two-byte subType, turns the first toward the
                // second using their position difference, then sets its sequence to the resulting
                // direction.
                this.args[1] = ScriptRunner.findNpcIndex(this.commands[this.pc][1], ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3]));
                this.args[2] = ScriptRunner.findNpcIndex(this.commands[this.pc][4], ArrayReader.readIndex(this.commands[this.pc][5], this.commands[this.pc][6]));
                GameView.actors[this.args[1]].setAngle(ArrayReader.angleTo(GameView.actors[this.args[2]].x - GameView.actors[this.args[1]].x, GameView.actors[this.args[2]].y - GameView.actors[this.args[1]].y));
                GameView.actors[this.args[1]].updateDirection();
                GameView.actors[this.args[1]].setSequence(GameView.actors[this.args[1]].direction);
                this.advance();
                return;
            }
            case 22: {
                EffectPool.getInstance().resetAll();
                this.advance();
                return;
            }
            case 23: {
                // The save slot name depends on GameData.selectedIndex: 0 picks the first name and
                // any other value the second.
                GameData.getInstance().saveGame(GameData.selectedIndex == 0 ? "gw_1" : "gw_2");
                this.advance();
                return;
            }
            // ── case 0x18 : label ──────────────────────────────────────────────
            case 24: {
                // A label does nothing when reached in normal flow; it only serves as a jump
                // target.
                this.advance();
                return;
            }
            // ── case 0x19 : jump to label (forward / backward / from start) ────
            case 25: {
                // Operand 2 chooses the search: 0 goes forward from the next row, 1 backward from
                // the previous row, and 2 from row 0. The first label with id operand 1 wins and
                // the advance then runs the row after it; with no match pc stays put and the jump
                // row is simply passed.
                switch (this.commands[this.pc][2]) {
                    case 0: {
                        for (int i = this.pc + 1; i < this.commands.length; ++i) {
                            if (this.commands[i][0] == 24 && this.commands[i][1] == this.commands[this.pc][1]) {
                                this.pc = i;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (this.pc > 0) {
                            for (int i = this.pc - 1; i >= 0; --i) {
                                if (this.commands[i][0] == 24 && this.commands[i][1] == this.commands[this.pc][1]) {
                                    this.pc = i;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        for (int i = 0; i < this.commands.length; ++i) {
                            if (this.commands[i][0] == 24 && this.commands[i][1] == this.commands[this.pc][1]) {
                                this.pc = i;
                                break;
                            }
                        }
                        break;
                    }
                }
                this.advance();
                return;
            }
            // ── case 0x1A : change a flag ──────────────────────────────────────
            case 26: {
                int slot = ArrayReader.readIndex(this.commands[this.pc][1], this.commands[this.pc][2]);
                byte op = this.commands[this.pc][3];
                byte value = this.commands[this.pc][4];
                switch (op) {
                    case -1: {
                        // Op -1 subtracts, 0 assigns and 1 adds the signed byte value; any other
                        // op leaves the flag alone.
                        GameData.flags[slot] -= value;
                        break;
                    }
                    case 0: {
                        // An assign is ignored when the slot is one of the first 50 and the flag
                        // already holds -1.
                        if (GameData.flags[slot] == -1 && slot < 50) {
                            break;
                        }
                        GameData.flags[slot] = value;
                        break;
                    }
                    case 1: {
                        GameData.flags[slot] += value;
                        break;
                    }
                }
                this.advance();
                return;
            }
            case 27: { 
                this.advance();
                return;
            }
            case 28: {
                // Operand 1 indexes GameData.unlockFlags directly.
                GameData.unlockFlags[this.commands[this.pc][1]] = true;
                this.advance();
                return;
            }
            // ── case 0x1D : if (skip to the matching else / end when false) ────
            case 29: {
                // Operands: [1] block id, [2] condition count, then three bytes per condition from
                // [3]; every condition must hold, and zero conditions count as true.
                boolean matches = true;
                for (int j = 0; j < this.commands[this.pc][2]; ++j) {
                    if (GameData.flags[ArrayReader.readIndex(this.commands[this.pc][3 + j * 3], this.commands[this.pc][4 + j * 3])] != this.commands[this.pc][5 + j * 3]) {
                        matches = false;
                        break;
                    }
                }
                if (!matches) {
                    // On failure pc moves to the first else (30) or end (31) row with the same id
                    // and the advance continues after it; nested blocks need distinct ids because
                    // the search takes the first row with that id, and if none is found the body
                    // runs.
                    for (int i = this.pc; i < this.commands.length; ++i) {
                        if ((this.commands[i][0] == 30 || this.commands[i][0] == 31) && this.commands[i][1] == this.commands[this.pc][1]) {
                            this.pc = i;
                            break;
                        }
                    }
                }
                this.advance();
                return;
            }
            // ── case 0x1E : else (skip to the matching end) ────────────────────
            case 30: {
                // Reached at the end of a taken if-branch, this skips the else-branch to the
                // matching end row.
                for (int i = this.pc; i < this.commands.length; ++i) {
                    if (this.commands[i][0] == 31 && this.commands[i][1] == this.commands[this.pc][1]) {
                        this.pc = i;
                        break;
                    }
                }
                this.advance();
                return;
            }
            case 31: {
                this.advance();
                return;
            }
            // ── case 0x20 : switch on a flag (case 33, default 36) ─────────────
            case 32: {
                // args[0] records whether a case matched, and args[1] is the flag slot from
                // operands 2..3.
                this.args[0] = 0;
                this.args[1] = ArrayReader.readIndex(this.commands[this.pc][2], this.commands[this.pc][3]);
                for (int i = this.pc + 1; i < this.commands.length; ++i) {
                    // A case row (33) matches on switch id [1] and on value [2] equalling the
                    // flag; with the flag at 2, the first later 33 row with the same id and value
                    // 2 is taken, otherwise the first default row (36). With neither, the switch
                    // row is simply passed.
                    if (this.commands[i][0] == 33 && this.commands[i][1] == this.commands[this.pc][1] && this.commands[i][2] == GameData.flags[this.args[1]]) {
                        this.args[0] = 1;
                        this.pc = i;
                        break;
                    }
                }
                if (this.args[0] == 0) {
                    for (int i = this.pc + 1; i < this.commands.length; ++i) {
                        if (this.commands[i][0] == 36 && this.commands[i][1] == this.commands[this.pc][1]) {
                            this.pc = i;
                            break;
                        }
                    }
                }
                this.advance();
                return;
            }
            case 33: {
                this.advance();
                return;
            }
            // ── case 0x22 : skip to the matching opcode 35 ─────────────────────
            case 34: {
                // Jumps past the first later opcode 35 row that carries the same id.
                for (int i = this.pc + 1; i < this.commands.length; ++i) {
                    if (this.commands[i][0] == 35 && this.commands[i][1] == this.commands[this.pc][1]) {
                        this.pc = i;
                        this.advance();
                        return;
                    }
                }
                return;
            }
            case 35: {
                this.advance();
                return;
            }
            case 36: {
                this.advance();
                return;
            }
            // ── case 0x25 : open dialog text box (slot) ───────────────────────
            case 37: { 
                // Operands: [1..2] text index, [3] slot 0 or 1, [4] label taken when the slot's
                // key is pressed.
                int id = ArrayReader.readIndex(this.commands[this.pc][1], this.commands[this.pc][2]);
                String str = this.texts[id];
                int slot = this.commands[this.pc][3];
                byte label = this.commands[this.pc][4];
                this.textVisible[slot] = true;
                this.textLines[slot] = str;
                this.textLabels[slot] = label;
                this.advance();
                return;
            }
            case 38: { 
                byte slot = this.commands[this.pc][1];
                // Hides a slot; its label stays stored, but handleInput ignores hidden slots.
                this.textVisible[slot] = false;
                this.textLines[slot] = null;
                this.advance();
                return;
            }
            case 41: {
                // Two two-byte flag slots from operands 4..7 are passed along with the three
                // single-byte operands 1..3.
                int slotA = ArrayReader.readIndex(this.commands[this.pc][4], this.commands[this.pc][5]);
                int slotB = ArrayReader.readIndex(this.commands[this.pc][6], this.commands[this.pc][7]);
                GameView.updateBuff(this.commands[this.pc][1], this.commands[this.pc][2], this.commands[this.pc][3], slotA, slotB);
                this.advance();
                return;
            }
            case 42: {
                GameCore.player.loadPage(this.commands[this.pc][1]);
                this.advance();
                return;
            }
            case 43: {
                // The offsets are signed bytes, so each lies between -128 and 127.
                int x = this.commands[this.pc][1];
                int y = this.commands[this.pc][2];
                GameView.setViewOffset(x, y);
                this.advance();
                return;
            }
            case 44: {
                // When operand 1 is 1, the overlay is shown and its sprite sheet is loaded only if
                // not already present; any other value hides the overlay and drops the sheet.
                if (this.commands[this.pc][1] == 1) {
                    GameView.getInstance();
                    GameView.overlayActive = true;
                    if (GameView.getInstance().overlaySprite == null)
                        GameView.getInstance().overlaySprite = ByteSpriteSheet.load("/u/PK");
                } else {
                    GameView.getInstance();
                    GameView.overlayActive = false;
                    GameView.getInstance().overlaySprite = null;
                }
                this.advance();
                return;
            }
            default: {
                break;
            }
        }
    }

    /** Jumps to the label (opcode 24) with the given id, then advances. */
    public final void seekLabel(int label) {
        // Searches from row 0 for the label id; the following advance lands on the row after it,
        // and with no match pc just moves on by one.
        for (int i = 0; i < this.commands.length; ++i) {
            if (this.commands[i][0] != 24 || this.commands[i][1] != label) continue;
            this.pc = i;
            break;
        }
        this.advance();
    }

    /** Returns to state 1 and stops the script. */
    private void skipToEnd() {
        // Used by failed jumps and by opcode 12; suspend leaves pc where it is.
        GameView.getInstance().setState(1);
        this.suspend();
    }

    /**
     * Opcode 0x10: the first row whose flag slot holds its value wins.
     * With stage != -1 a winning row moves pc by two per row index, otherwise the script stops.
     * When no row holds, the values are stored in GameData and a transition starts.
     */
    private void forkOrChangeMap(byte stage, short[][] conditions, int x, int y, byte direction) {
        // With rows (flag 5 == 1) and (flag 7 == 0), flags 5 and 7 both 0, and stage 3, row 1
        // wins, pc moves by 2, and the advance lands three rows past the fork.
        for (int i = 0; i < conditions.length; ++i) {
            if (GameData.flags[conditions[i][0]] != conditions[i][1]) continue;
            if (stage != -1) {
                this.pc += i << 1;
                this.advance();
                return;
            }
            this.skipToEnd();
            return;
        }
        // With stage -1 and no row holding, the script simply continues at the next row.
        if (stage == -1) {
            this.advance();
            return;
        }
        // For a map change, the entry position, facing and stage are stored in GameData, an effect
        // and a transition start, and the row pauses; executeCurrent's case 16 then waits for the
        // transition to end.
        GameData.entryX = x;
        GameData.entryY = y;
        GameData.entryDirection = direction;
        GameData.entryStage = stage;
        GameView.getInstance().startEffect((byte)-1, 0);
        GameScreen.getInstance().resetTransition(-1);
        this.pause();
    }

    /** Index of the first actor matching type (and subType unless type is 6); 0 if none. */
    private static int findNpcIndex(int type, int subType) {
        // Type 6 matches on type alone. Returning 0 on no match means callers quietly use actor 0.
        switch (type) {
            case 6: {
                for (int i = 0; i < GameView.actorCount; ++i) {
                    if (GameView.actors[i].type != type) continue;
                    return i;
                }
                break;
            }
            default: {
                for (int i = 0; i < GameView.actorCount; ++i) {
                    if (GameView.actors[i].type != type || GameView.actors[i].kind != subType) continue;
                    return i;
                }
            }
        }
        return 0;
    }

    /** All actor indices matching type (and subType unless type is 6). */
    private static int[] findNpcIndices(int type, int subType) {
        int count;
        // The buffer is sized for the worst case of every actor matching, then trimmed into an
        // array of exactly n entries, which is empty when nothing matches.
        int[] buf = new int[GameView.actorCount];
        int n = 0;
        switch (type) {
            case 6: {
                for (count = 0; count < GameView.actorCount; ++count) {
                    if (GameView.actors[count].type != type) continue;
                    buf[n] = count;
                    ++n;
                }
                break;
            }
            default: {
                for (count = 0; count < GameView.actorCount; ++count) {
                    if (GameView.actors[count].type != type || GameView.actors[count].kind != subType) continue;
                    buf[n] = count;
                    ++n;
                }
            }
        }
        int[] result = new int[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }

    /** Continues after the first opcode-10 entry whose flag conditions all hold; otherwise stops the script. */
    public final void resumeAtMatchingEntry() {
        // Entry layout: [0] 10, [1] condition count, then three bytes per condition from [2].
        // Unlike the other jump methods, this sets pc, active and ready directly rather than
        // through advance, so it also takes effect while locked is set.
        for (int i = 0; i < this.commands.length; ++i) {
            if (this.commands[i][0] != 10) continue;
            boolean matches = true;
            for (int j = 0; j < this.commands[i][1]; ++j) {
                if (GameData.flags[ArrayReader.readIndex(this.commands[i][j * 3 + 2], this.commands[i][j * 3 + 3])] == this.commands[i][j * 3 + 4]) continue;
                matches = false;
                break;
            }
            if (!matches) continue;
            this.pc = i;
            this.active = false;
            this.ready  = true;
            ++this.pc;
            return;
        }
        this.skipToEnd();
    }
}
