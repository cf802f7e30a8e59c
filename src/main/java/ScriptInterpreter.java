/*
 * Runs a byte-coded action script for one battle unit, one step per call of run. The instruction
 * table is read once from a classpath resource into a static array that every instance shares,
 * while each instance keeps its own position, registers and timer slots. jumpToLabel must first
 * place the position and set the running flag. Each run call then executes rows until one suspends
 * or ends the script, ticks every active timer slot, and finally checks whether a pending wait has
 * elapsed. Timer slots come from allocateTimerSlot, record their opcode in timerKinds, and free
 * themselves when their count reaches zero.
 */
import java.io.DataInputStream;

public final class ScriptInterpreter {
    /**
     * waiting and running form the execution state as a pair: the loop in run executes only while
     * running is true, and the wait check after it acts only while waiting is true; advance and
     * suspend always flip both together.
     */
    private boolean waiting = false;
    private boolean running = false;
    /**
     * Set when an instruction starts a timer, then recomputed on every tick as "some slot still
     * has a nonzero count"; it gates the timer pass in run and lets the wait-for-timers opcode
     * resume once it drops to false.
     */
    private boolean hasTimers = false;
    /**
     * Index of the current row in script, not a byte offset; byte 0 of each row is the opcode and
     * the following bytes are its operands.
     */
    private int pc;
    /**
     * Static, so the first constructor that loads it fills it for all instances.
     */
    private static byte[][] script;
    private BattleUnit unit;
    /**
     * Set by the end-script opcode and cleared again by jumpToLabel, so callers can tell when the
     * current script has run out.
     */
    public boolean finished = false;
    /**
     * Slot 0 holds the frame countdown of the wait-frames opcode; slots 1 and 2 are scratch for
     * packed colours, target indices, effect lengths and the conditional search result.
     */
    private int[] registers = new int[10];
    /**
     * Fifteen slots of four ints; column 0 is the remaining tick count, where 0 means the slot is
     * free, and columns 1 to 3 hold parameters whose meaning depends on the opcode that filled the
     * slot.
     */
    private int[][] timers = new int[15][4];
    /**
     * Parallel to timers: records which opcode allocated each slot, which selects what the timer
     * pass does with it on each tick.
     */
    private byte[] timerKinds = new byte[15];
    /**
     * Slot picked by the latest allocateTimerSlot call; callers write the new timer into it
     * straight after allocating.
     */
    private byte freeSlot;

    /**
     * Loads the shared table before binding the unit; because script is static, only the first
     * instance actually reads the resource.
     */
    public ScriptInterpreter(BattleUnit unit) {
        this.loadScript();
        this.unit = unit;
    }

    private void loadScript() {
        if (script == null) {
            // Resource layout: an int row count, then for each row a length byte followed by that
            // many bytes.
            DataInputStream dis = new DataInputStream(ScriptInterpreter.class.getResourceAsStream("/ai/ac.hy"));
            try {
                ScriptInterpreter.script = new byte[dis.readInt()][];
                for (int i = 0; i < ScriptInterpreter.script.length; ++i) {
                    // The length is a signed byte, so a row holds at most 127 bytes, and the byte
                    // loop counter below fits that range.
                    ScriptInterpreter.script[i] = new byte[dis.readByte()];
                    for (byte b = 0; b < ScriptInterpreter.script[i].length; ++b) {
                        ScriptInterpreter.script[i][b] = dis.readByte();
                    }
                }
                dis.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the per-instance arrays; run, clearTimers and the timer helpers all dereference them,
     * so call this only once the interpreter is no longer used.
     */
    public final void release() {
        this.registers = null;
        this.timers = null;
        this.timerKinds = null;
    }

    /**
     * Moves to the next row and puts the interpreter back into running; used both to finish an
     * instruction and to end a wait.
     */
    private void advance() {
        this.waiting = false;
        this.running = true;
        ++this.pc;
    }

    /**
     * Zeroing column 0 is enough to free every slot, because allocation and the timer pass look
     * only at that column; stale kinds and parameters are overwritten on the next allocation.
     */
    public final void clearTimers() {
        for (int i = 0; i < this.timers.length; ++i) {
            this.timers[i][0] = 0;
        }
    }

    /**
     * Stops the loop in run without moving pc, so the same row is examined by the wait check on
     * this and later calls.
     */
    private void suspend() {
        this.waiting = true;
        this.running = false;
    }

    /**
     * Every call inside run happens while running is true, so there it flags timers as active and
     * moves on to the next row without waiting for them.
     */
    private void resumeOrWait() {
        this.hasTimers = true;
        if (this.running) {
            this.advance();
        } else if (this.waiting) {
            this.suspend();
        }
    }

    /**
     * Scans for a label row (opcode 20) whose two-byte operand, read with ArrayReader.readIndex,
     * equals label; pc lands on that row and advance steps past it and sets running, so the next
     * run call starts with the row after the label. If no row matches, only finished is cleared.
     */
    public final void jumpToLabel(int label) {
        this.finished = false;
        for (int i = 0; i < ScriptInterpreter.script.length; ++i) {
            if (ScriptInterpreter.script[i][0] == 20 && ArrayReader.readIndex(ScriptInterpreter.script[i][1], ScriptInterpreter.script[i][2]) == label) {
                this.pc = i;
                this.advance();
                return;
            }
        }
        new StringBuffer().append("\u672a\u627e\u5230").append(label).append("\u53f7\u52a8\u4f5c\uff01\uff01\uff01\uff01\uff01").toString();
    }

    /**
     * One tick: execute rows until something suspends or ends the script, tick the timer slots,
     * then check whether the current wait is over.
     */
    public final void run() {
        while (this.running) {
            // Leaving block0 with break reaches the shared advance at the bottom of the loop;
            // continue skips it because the instruction has already moved pc, suspended or
            // stopped.
            block0: switch (script[this.pc][0]) {
                case 21: {  // face direction
                    this.playAction(script[this.pc][1]);
                    break;
                }
                case 22: {  // begin moving
                    // The timer lasts as long as the animation just started, so a later
                    // wait-for-timers row can hold until it ends.
                    this.startTimedAction(script[this.pc][1]);
                    this.resumeOrWait();
                    continue;
                }
                case 23: {  // wait frames
                    // The count is decremented by the wait check in this same call, so a value of
                    // 3 advances at the end of the third call counting this one, and a value of 1
                    // or less advances at the end of this call.
                    this.registers[0] = script[this.pc][1];
                    this.suspend();
                    continue;
                }
                case 24: {  // apply status over time
                    // Direction goes to column 1 and value to column 2; each tick re-applies them
                    // to this unit (see the timer pass), and a sign-extended -2 direction selects
                    // the other status kind there.
                    byte dir = script[this.pc][1];
                    byte value = script[this.pc][2];
                    int duration = ArrayReader.readIndex(script[this.pc][3], script[this.pc][4]);
                    this.allocateTimerSlot((byte) 24);
                    this.timers[this.freeSlot][0] = duration;
                    this.timers[this.freeSlot][1] = dir;
                    this.timers[this.freeSlot][2] = value;
                    this.resumeOrWait();
                    continue;
                }
                case 25: {  // deal damage to targets
                    byte scriptID = script[this.pc][1];
                    byte dmgKind = script[this.pc][2];
                    byte forcedResult = script[this.pc][3];
                    int power = ArrayReader.readIndex(script[this.pc][4], script[this.pc][5]);
                    int offsetX = ArrayReader.readIndex(script[this.pc][6], script[this.pc][7]);
                    int offsetY = ArrayReader.readIndex(script[this.pc][8], script[this.pc][9]);
                    byte knockback = script[this.pc][10];
                    int angle = ArrayReader.readIndex(script[this.pc][11], script[this.pc][12]);
                    int animId = ArrayReader.readIndex(script[this.pc][13], script[this.pc][14]);
                    BattleUnit[] units = GameView.items;
                    short[] indices = GameView.visibleItemIndices;
                    // Walks the visible units; tryAct decides whether each one is affected by this
                    // scriptID for the acting unit.
                    for (int i = 0; i < GameView.visibleItemTotal; ++i) {
                        // stopped is cleared for every visible unit, including ones that tryAct
                        // then rejects.
                        units[indices[i]].stopped = false;
                        if (units[indices[i]].tryAct(scriptID, this.unit)) {
                            BattleUnit item = units[indices[i]];
                            // For types 7 and 8, counter is raised by 2 and the unit is marked
                            // stopped; each pass of the inner loop spends one counter and replays
                            // the unit's event and animation, and once counter reaches 0 the
                            // remaining passes do nothing.
                            if (item.type == 8 || item.type == 7) {
                                item.counter += 2;
                                item.stopped = true;
                                for (int j = 0; j < GameView.actorCount; ++j) {
                                    if (item.type == 6 || item.counter <= 0) continue;
                                    item.counter += -1;
                                    item.onEvent();
                                    ((Unit) item).animator.seekEnd(12);
                                    ((Unit) item).animator.resume();
                                    item.stepDirection(0);
                                }
                            }
                            item = units[indices[i]];
                            // Index 0 is the result code (0 normal, 1 critical, 3 evaded) and
                            // index 1 the base damage before power scaling.
                            int[] dmgCalc = new int[2];
                            int atk = this.unit.getEffectiveStat((byte) 8);
                            // Both chances are percentages tested against randomRange(0, 99):
                            // critChance is stat 2 plus stat 10 / 50, targetEva is the target's
                            // stat 1 plus stat 10 / 75.
                            int critChance = this.unit.getEffectiveStat((byte) 2) + this.unit.getEffectiveStat((byte) 10) / 50;
                            int def = item.getEffectiveStat((byte) 11);
                            int targetEva = item.getEffectiveStat((byte) 1) + item.getEffectiveStat((byte) 10) / 75;
                            // Example: def 10 and initiative 4 give 5000 / (50 + 340 + 400) = 6,
                            // so defMod = 100 - 6 - 5 = 89; with atk 200 the base damage is 200 *
                            // 89 / 100 = 178, then 178 * 105 / 100 = 186, then +20 = 206.
                            int defMod = 100 - def * 5 * 100 / (def * 5 + this.unit.initiative * 85 + 400) - 5;
                            // Clamping keeps a very high defence from making damage negative,
                            // leaving only the flat 20.
                            if (defMod < 0) {
                                defMod = 0;
                            }
                            dmgCalc[1] = atk * defMod / 100 * 105 / 100 + 20;
                            switch (dmgKind) {
                                case 0: {
                                    // An evade zeroes the damage and breaks out before the status
                                    // rolls.
                                    if (ArrayReader.randomRange(0, 99) < targetEva) {
                                        dmgCalc[0] = 3;
                                        dmgCalc[1] = 0;
                                        break;
                                    }
                                    // A critical divides the variance roll by 50 instead of 100,
                                    // so a roll of 100 on base 206 gives 412 against 206 for a
                                    // normal hit.
                                    if (ArrayReader.randomRange(0, 99) < critChance) {
                                        dmgCalc[0] = 1;
                                        dmgCalc[1] = dmgCalc[1] * ArrayReader.randomRange(85, 115) / 50;
                                    } else {
                                        dmgCalc[0] = 0;
                                        dmgCalc[1] = dmgCalc[1] * ArrayReader.randomRange(85, 115) / 100;
                                    }
                                    // Status rolls happen only when some damage remains.
                                    if (dmgCalc[1] <= 0) break;
                                    // Each status roll succeeds with chance equal to the
                                    // attacker's stat minus half of the target's matching resist
                                    // stat: attacker stat 3 of 40 against target stat 12 of 20
                                    // gives 30. The statuses after this one carry a quarter of the
                                    // damage as their value.
                                    if (this.unit.getEffectiveStat((byte) 3) > 0 && ArrayReader.randomRange(0, 99) < this.unit.getEffectiveStat((byte) 3) - (item.getEffectiveStat((byte) 12) >> 1)) {
                                        item.applyStatus(5, 0, 70);
                                    }
                                    if (this.unit.getEffectiveStat((byte) 4) > 0 && ArrayReader.randomRange(0, 99) < this.unit.getEffectiveStat((byte) 4) - (item.getEffectiveStat((byte) 13) >> 1)) {
                                        item.applyStatus(3, dmgCalc[1] >> 2, 75);
                                    }
                                    if (this.unit.getEffectiveStat((byte) 5) > 0 && ArrayReader.randomRange(0, 99) < this.unit.getEffectiveStat((byte) 5) - (item.getEffectiveStat((byte) 14) >> 1)) {
                                        item.applyStatus(4, dmgCalc[1] >> 2, 120);
                                    }
                                    // Same roll written inverted, breaking unless it succeeds;
                                    // this last resist is reduced by a quarter rather than a half.
                                    if (this.unit.getEffectiveStat((byte) 6) <= 0 || ArrayReader.randomRange(0, 99) >= this.unit.getEffectiveStat((byte) 6) - (item.getEffectiveStat((byte) 15) >> 2)) break;
                                    item.applyStatus(6, dmgCalc[1] >> 2, 120);
                                    break;
                                }
                                // Any non-zero damage kind uses the same formula without the
                                // clamp, without evasion, variance or status rolls, and always
                                // reports a normal result.
                                default: {
                                    dmgCalc[0] = 0;
                                    dmgCalc[1] = atk * (100 - def * 5 * 100 / (def * 5 + this.unit.initiative * 85 + 400) - 5) / 100 * 105 / 100 + 20;
                                }
                            }
                            int result;
                            // A positive forcedResult replaces normal and critical results with
                            // forcedResult - 1, while an evade keeps code 3; for example
                            // forcedResult 2 shows a normal hit as critical without changing the
                            // damage.
                            if (forcedResult > 0 && dmgCalc[0] <= 2) {
                                result = forcedResult - 1;
                            } else {
                                result = dmgCalc[0];
                            }
                            // Normal and critical results deal damage scaled by power as a
                            // percentage: 206 with power 150 gives 309. The popup kind becomes 2
                            // for targets whose kindMask is 1, and only the normal hit passes a
                            // knockback velocity built from cos and sin of angle times knockback,
                            // shifted right by 10.
                            switch (result) {
                                case 0: 
                                case 1: {
                                    if (result == 1) {
                                        GameView.getInstance().addPopup(animId, item.kindMask == 1 ? 2 : result, dmgCalc[1] * power / 100, item.x + offsetX, item.y + offsetY, 0, 0);
                                    } else if (result == 0) {
                                        GameView.getInstance().addPopup(animId, item.kindMask == 1 ? 2 : result, dmgCalc[1] * power / 100, item.x + offsetX, item.y + offsetY, ArrayReader.cos(angle) * knockback >> 10, ArrayReader.sin(angle) * knockback >> 10);
                                    }
                                    item.adjustHp(-dmgCalc[1] * power / 100);
                                    // The hit target remembers this unit as its target, which lets
                                    // it retaliate or track the attacker.
                                    item.targetIndex = this.unit.index;
                                    if (item.kindMask == 2 && GameCore.state == 1) {
                                        GameView.getInstance().flashCoin();
                                    }
                                    // Continues with the next visible unit, skipping the
                                    // popup-only branch below.
                                    continue;
                                }
                            }
                            // Any other result, such as an evade or a forced result of 2 or more,
                            // only shows a popup and leaves hp unchanged.
                            GameView.getInstance().addPopup(animId, result, dmgCalc[1] * power / 100, item.x + offsetX, item.y + offsetY, 0, 0);
                        }
                    }
                    break;
                }
                case 26: {  // wait for timers
                    // Holds this row until the timer pass finds no active slot; the wait check
                    // below then advances.
                    this.suspend();
                    continue;
                }
                case 27: {  // camera / screen effects
                    byte mode = script[this.pc][1];
                    switch (mode) {
                        case 1: {
                            GameView.getInstance().shakeFrames = ArrayReader.readIndex(script[this.pc][2], script[this.pc][3]);
                            break;
                        }
                        case 2: {
                            byte offset = script[this.pc][2];
                            GameView.getInstance().setViewOffset(offset, -1);
                            break;
                        }
                        case 3: {
                            // Three 0xFF operand bytes mean "no background"; otherwise the bytes
                            // are packed high byte first, so 0x12, 0x34, 0x56 give 0x123456, and
                            // masking with 255 stops bytes above 127 from sign-extending.
                            if (script[this.pc][2] == -1 && script[this.pc][3] == -1 && script[this.pc][4] == -1) {
                                this.registers[1] = -1;
                            } else {
                                this.registers[1] = (script[this.pc][2] & 255) << 16 | (script[this.pc][3] & 255) << 8 | script[this.pc][4] & 255;
                            }
                            if (this.registers[1] == -1) {
                                GameView.getInstance().backgroundId = -1;
                                break;
                            }
                            GameView.getInstance().backgroundId = this.registers[1];
                            break;
                        }
                        case 4: {
                            this.registers[1] = (script[this.pc][2] & 255) << 16 | (script[this.pc][3] & 255) << 8 | script[this.pc][4] & 255;
                            // A packed value is never negative, so this mode uses 0xFFFFFF as its
                            // "off" value; turning off only hides the overlay and leaves
                            // backgroundOverride as it was.
                            if (this.registers[1] == 0xFFFFFF) {
                                GameView.showOverlay = false;
                                break;
                            }
                            GameView.getInstance().backgroundOverride = this.registers[1];
                            GameView.showOverlay = true;
                            break;
                        }
                        case 5: {
                            GameView.getInstance().startEffect((byte) 3, script[this.pc][2]);
                            break;
                        }
                        case 6: {
                            GameView.getInstance().startEffect((byte) 4, script[this.pc][2]);
                        }
                    }
                    break;
                }
                case 29: {  // spawn projectile
                    // Reads a 22-byte row: two animation operands, behaviour, attach mode, jump
                    // override, target type, then two-byte size, speed, spawn offset, angle,
                    // explosion radius and sound values, with a motion flag byte in between.
                    byte animInA = script[this.pc][1];
                    byte animInB = script[this.pc][2];
                    byte behaviorType = script[this.pc][3];
                    byte attachMode = script[this.pc][4];
                    byte jumpOverride = script[this.pc][5];
                    byte targetType = script[this.pc][6];
                    int aoeSize = ArrayReader.readIndex(script[this.pc][7], script[this.pc][8]);
                    int extraSpeed = ArrayReader.readIndex(script[this.pc][9], script[this.pc][10]);
                    int spawnX = ArrayReader.readIndex(script[this.pc][11], script[this.pc][12]);
                    int spawnY = ArrayReader.readIndex(script[this.pc][13], script[this.pc][14]);
                    byte motionFlags = script[this.pc][15];
                    int baseAngle = ArrayReader.readIndex(script[this.pc][16], script[this.pc][17]);
                    int explodeRadius = ArrayReader.readIndex(script[this.pc][18], script[this.pc][19]);
                    int sfxId = ArrayReader.readIndex(script[this.pc][20], script[this.pc][21]);
                    AnimEffect projectile = EffectPool.getInstance().acquire();
                    // -1 means no target was chosen; the check at the end of this case assigns
                    // targetIndex only when a target was found.
                    this.registers[1] = -1;
                    // Behaviours 0 to 2 aim relative to the unit's own angle and turn the spawn
                    // offset to match its direction: for offset (10, 5), direction 0 gives (0,
                    // -5), direction 1 gives (0, 15) and direction 2 gives (-10, 5); any other
                    // direction keeps the offset.
                    switch (behaviorType) {
                        case 0: 
                        case 1: 
                        case 2: {
                            baseAngle += this.unit.angle;
                            switch (this.unit.direction) {
                                case 0: {
                                    spawnY -= spawnX;
                                    spawnX = 0;
                                    break;
                                }
                                case 1: {
                                    spawnY += spawnX;
                                    spawnX = 0;
                                    break;
                                }
                                case 2: {
                                    spawnX = -spawnX;
                                }
                            }
                            break;
                        }
                        // Behaviour 5 aims from the spawn point straight at the player.
                        case 5: {
                            baseAngle = ArrayReader.angleTo(GameCore.player.x - (this.unit.x + spawnX), GameCore.player.y - (this.unit.y + spawnY));
                        }
                    }
                    // Behaviours 1 to 3 attach the projectile to a target, while behaviour 4 moves
                    // the spawn point to a target position and is then handled as behaviour 0.
                    switch (behaviorType) {
                        case 1: 
                        case 2: 
                        case 3: {
                            switch (attachMode) {
                                case 1: {
                                    this.registers[1] = GameView.findNearestTarget(this.unit);
                                    // With no target available the whole row is skipped, and the
                                    // acquired projectile is not initialised.
                                    if (this.registers[1] == -1) {
                                        this.advance();
                                        continue;
                                    }
                                    BattleUnit target = GameView.items[this.registers[1]];
                                    projectile.target = target;
                                    break;
                                }
                                case 2: {
                                    BattleUnit target = this.unit;
                                    projectile.target = target;
                                    break;
                                }
                                case 3: {
                                    Hero target = GameCore.player;
                                    projectile.target = target;
                                }
                            }
                            // Only behaviour 1 adds the direction from the unit to its target onto
                            // the base angle.
                            if (behaviorType != 1) break;
                            baseAngle += ArrayReader.angleTo(projectile.target.x - this.unit.x, projectile.target.y - this.unit.y);
                            break;
                        }
                        case 4: {
                            switch (attachMode) {
                                case 1: {
                                    this.registers[1] = GameView.findNearestTarget(this.unit);
                                    if (this.registers[1] == -1) {
                                        this.advance();
                                        continue;
                                    }
                                    spawnX += GameView.items[this.registers[1]].x - this.unit.x;
                                    spawnY += GameView.items[this.registers[1]].y - this.unit.y;
                                    break;
                                }
                                case 3: {
                                    spawnX += GameCore.player.x - this.unit.x;
                                    spawnY += GameCore.player.y - this.unit.y;
                                    break;
                                }
                                case 4: {
                                    // Spawns relative to the camera position offset by 120 and 160
                                    // instead of relative to a unit.
                                    spawnX += GameView.cameraX + 120 - this.unit.x;
                                    spawnY += GameView.cameraY + 160 - this.unit.y;
                                }
                            }
                            behaviorType = 0;
                        }
                    }
                    // Brings the angle into 0 to 359 for values down to -360: -30 becomes 330 and
                    // 400 becomes 40.
                    baseAngle += 360;
                    baseAngle %= 360;
                    // Override 6 passes the raw animation bytes and a position of (0, 0); every
                    // other value maps both animations through getMoveCost and spawns at the
                    // unit's position plus the offset.
                    switch (jumpOverride) {
                        case 6: {
                            projectile.init(this.unit, animInA, animInB, motionFlags, baseAngle, 0, 0, explodeRadius, sfxId);
                            break;
                        }
                        default: {
                            projectile.init(this.unit, this.unit.getMoveCost(animInA), this.unit.getMoveCost(animInB), motionFlags, baseAngle, this.unit.x + spawnX, this.unit.y + spawnY, explodeRadius, sfxId);
                        }
                    }
                    projectile.setEffect(this.unit.index, jumpOverride, targetType, behaviorType, aoeSize, extraSpeed);
                    // When a nearest target was found, that unit is pointed back at this one, with
                    // the index checked against the item array first.
                    if (this.registers[1] >= 0 && this.registers[1] < GameView.items.length && GameView.items[this.registers[1]] != null && this.unit != null) {
                        GameView.items[this.registers[1]].targetIndex = this.unit.index;
                    }
                    this.advance();
                    continue;
                }
                case 30: {  // affect targets with a chance
                    // Operands: scriptID for tryAct, mode, percent chance, immediate hp amount,
                    // then two-byte value and duration.
                    byte scriptID = script[this.pc][1];
                    byte mode = script[this.pc][2];
                    byte chance = script[this.pc][3];
                    byte amount = script[this.pc][4];
                    int value = ArrayReader.readIndex(script[this.pc][5], script[this.pc][6]);
                    int duration = ArrayReader.readIndex(script[this.pc][7], script[this.pc][8]);
                    boolean anyHit = false;
                    BattleUnit[] units = GameView.items;
                    short[] indices = GameView.visibleItemIndices;
                    for (int i = 0; i < GameView.visibleItemTotal; ++i) {
                        // A unit is affected only if tryAct accepts it and the chance roll
                        // succeeds; a chance of 0 or less never hits.
                        if (units[indices[i]].tryAct(scriptID, this.unit) && ArrayReader.randomRange(0, 99) < chance) {
                            switch (mode) {
                                // In mode 0, units that are not stunned receive the non-negative
                                // amount as an hp change and count as hit; every other mode counts
                                // any accepted unit as hit.
                                case 0: {
                                    if (!units[indices[i]].isStunned()) {
                                        if (amount >= 0) {
                                            units[indices[i]].adjustHp(amount);
                                        }
                                        anyHit = true;
                                    }
                                    break;
                                }
                                default: {
                                    anyHit = true;
                                    break;
                                }
                            }
                            // Modes 0 and 2 break out to the shared status step after this switch,
                            // while modes 1, 3, 4 and unknown modes continue to the next unit.
                            switch (mode) {
                                case 0: {
                                    if (!units[indices[i]].isStunned()) {
                                        // Each affected unit gets its own slot that re-applies
                                        // status 1 with value on every tick (see the timer pass),
                                        // keyed by the unit's item index.
                                        this.allocateTimerSlot((byte) 30);
                                        this.timers[this.freeSlot][0] = duration;
                                        this.timers[this.freeSlot][1] = indices[i];
                                        this.timers[this.freeSlot][2] = mode;
                                        this.timers[this.freeSlot][3] = value;
                                    }
                                    break;
                                }
                                case 1: {
                                    // Mode 1 applies status 1 at once for duration, but only to
                                    // units that are neither stunned nor stopped.
                                    if (!units[indices[i]].isStunned() && !units[indices[i]].stopped) {
                                        units[indices[i]].stepDirection(0);
                                        units[indices[i]].applyStatus(1, 0, duration);
                                        units[indices[i]].targetIndex = this.unit.index;
                                        units[indices[i]].refresh();
                                    }
                                    continue;
                                }
                                case 2: {
                                    break;
                                }
                                case 3: {
                                    // The effect lasts duration loops of the chosen animation: 8
                                    // frames with a frame delay of 2 and duration 3 give 48.
                                    this.registers[2] = this.unit.getMoveCost(value);
                                    this.registers[1] = this.unit.sequenceLength(this.registers[2]) * this.unit.frameDelay * duration;
                                    AnimEffect projectile = EffectPool.getInstance().acquire();
                                    projectile.init(this.unit, this.unit.getMoveCost(value), -1, 0, 0, 0, 0, this.registers[1], 0);
                                    projectile.setEffect(this.unit.index, 0, -1, 3, 0, 0);
                                    projectile.target = units[indices[i]];
                                    continue;
                                }
                                case 4: {
                                    // Same length rule as mode 3, using the shared effect sprite
                                    // sequence for value.
                                    this.registers[1] = GameData.effectSprites.sequences[value].length * GameData.effectSprites.frameDelay * duration;
                                    EffectPool.getInstance().spawnWithLength(units[indices[i]], value, this.registers[1]);
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                            // Reached by modes 0 and 2: status 1 with value percent of the
                            // attacker's stat 8 as its amount, so stat 200 with value 30 gives 60.
                            if (!units[indices[i]].isStunned()) {
                                units[indices[i]].applyStatus(1, this.unit.getEffectiveStat((byte) 8) * value / 100, duration);
                                units[indices[i]].targetIndex = this.unit.index;
                            }
                        }
                    }
                    // Only mode 0 with a hit flags timers for the slots it created; in every case
                    // the row advances without waiting.
                    if (anyHit) {
                        switch (mode) {
                            case 0: {
                                this.resumeOrWait();
                                continue;
                            }
                            default: {
                                this.advance();
                                continue;
                            }
                        }
                    }
                    this.advance();
                    continue;
                }
                case 31: {  // end script
                    // Clearing the flags and slots stops all ticking; pc stays on this row, so
                    // later run calls do nothing until jumpToLabel sets a new position.
                    this.running = false;
                    this.waiting = false;
                    this.hasTimers = false;
                    this.finished = true;
                    this.clearTimers();
                    continue;
                }
                case 32: {  // apply status with chance
                    byte kind = script[this.pc][1];
                    byte chance = script[this.pc][2];
                    int value = ArrayReader.readIndex(script[this.pc][3], script[this.pc][4]);
                    int duration = ArrayReader.readIndex(script[this.pc][5], script[this.pc][6]);
                    // Unlike the other status opcodes, this one targets the acting unit itself.
                    if (ArrayReader.randomRange(0, 99) < chance) {
                        this.unit.applyStatus(kind, value, duration);
                    }
                    this.advance();
                    continue;
                }
                case 33: {  // apply battle formation buffs
                    // A battleFormations row holds the chance at 0, the duration at 1, the number
                    // of status pairs at 2, then kind and value pairs from index 3; a count of 2
                    // reads indices 3 and 4, then 5 and 6.
                    byte scriptID = script[this.pc][1];
                    byte level = script[this.pc][2];
                    BattleUnit[] units = GameView.items;
                    short[] indices = GameView.visibleItemIndices;
                    for (int i = 0; i < GameView.visibleItemTotal; ++i) {
                        if (!units[indices[i]].tryAct(scriptID, this.unit)) continue;
                        BattleUnit item = units[indices[i]];
                        if (ArrayReader.randomRange(0, 99) >= GameData.battleFormations[level][0]) continue;
                        for (int j = 0; j < GameData.battleFormations[level][2]; ++j) {
                            item.applyStatus(GameData.battleFormations[level][3 + (j << 1)], GameData.battleFormations[level][4 + (j << 1)], GameData.battleFormations[level][1]);
                        }
                    }
                    break;
                }
                case 34: {  // if (save variable)
                    // Switch-like conditional on a skill rank: the first scan looks for an opcode
                    // 35 row whose operand equals the rank and jumps past it; the scan stops at
                    // the first opcode 37 row and does not track nesting.
                    this.registers[1] = GameCore.skillRanks[script[this.pc][1]];
                    this.registers[2] = 0;
                    int i = this.pc + 1;
                    while (i < ScriptInterpreter.script.length) {
                        if (ScriptInterpreter.script[i][0] == 35 && ScriptInterpreter.script[i][1] == this.registers[1]) {
                            this.registers[2] = 1;
                            this.pc = i;
                            this.advance();
                            break;
                        }
                        if (ScriptInterpreter.script[i][0] == 37) break;
                        ++i;
                    }
                    if (this.registers[2] != 0) continue;
                    // Without a matching case, pc moves to the default row (38) or, failing that,
                    // to the closing row (37), and the break past block0 advances beyond it.
                    i = this.pc + 1;
                    while (i < ScriptInterpreter.script.length) {
                        if (ScriptInterpreter.script[i][0] == 38) {
                            this.registers[2] = 1;
                            this.pc = i;
                            break block0;
                        }
                        if (ScriptInterpreter.script[i][0] == 37) {
                            this.pc = i;
                            break block0;
                        }
                        ++i;
                    }
                    continue;
                }
                // Case, end and default markers reached in sequence are no-ops, so a case body
                // runs straight into the following rows unless an opcode 36 row sends pc to the
                // closing marker.
                case 35: 
                case 37: 
                case 38: {
                    this.advance();
                    continue;
                }
                case 36: {  // skip to the end of the conditional block
                    // Moves pc onto the next closing row; the break then advances past it.
                    int i = this.pc + 1;
                    while (i < ScriptInterpreter.script.length) {
                        if (ScriptInterpreter.script[i][0] == 37) {
                            this.pc = i;
                            break block0;
                        }
                        ++i;
                    }
                    continue;
                }
                default: {
                    continue;
                }
            }
            this.advance();
        }
        // The slots are scanned only while hasTimers is set, and the flag is rebuilt from whether
        // any count is still nonzero. A slot with count 1 keeps hasTimers true on this pass and
        // drops to 0, so a wait-for-timers row resumes on the following call.
        if (this.hasTimers) {
            this.hasTimers = false;
            for (int i = 0; i < this.timers.length; ++i) {
                if (this.timers[i][0] != 0) {
                    this.hasTimers = true;
                    switch (this.timerKinds[i]) {
                        // Animation timers only count down; their length comes from
                        // startTimedAction.
                        case 22: {
                            this.timers[i][0] = this.timers[i][0] - 1;
                            continue;
                        }
                        case 24: {
                            // A stored direction of 0 or more turns the unit and applies status 0,
                            // -2 applies status 1, and any other negative value applies status 0
                            // with the current direction, each with the stored value.
                            int kind = 0;
                            if (this.timers[i][1] >= 0) {
                                this.unit.direction = (byte) this.timers[i][1];
                            } else if (this.timers[i][1] == -2) {
                                kind = 1;
                            }
                            this.unit.applyStatus(kind, this.unit.direction, this.timers[i][2]);
                            break;
                        }
                        case 30: {
                            switch (this.timers[i][2]) {
                                case 0: {
                                    // Re-applies status 1 to the unit stored by the chance opcode,
                                    // using the stored value.
                                    GameView.items[this.timers[i][1]].applyStatus(1, this.unit.direction, this.timers[i][3]);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    this.timers[i][0] = this.timers[i][0] - 1;
                }
            }
        }
        // A suspended row is handled here on the same call it suspended and on every later call
        // until it advances.
        if (this.waiting) {
            switch (script[this.pc][0]) {
                case 23: {
                    this.registers[0] = this.registers[0] - 1;
                    if (this.registers[0] <= 0) {
                        this.registers[0] = 0;
                        this.advance();
                    }
                    break;
                }
                case 26: {
                    // Returns right after advancing, so the next row executes on the following
                    // call.
                    if (!this.hasTimers) {
                        this.advance();
                        return;
                    }
                    break;
                }
            }
        }
    }

    private void playAction(byte kind) {
        this.unit.stepDirection(kind);
    }

    /**
     * Timer length is (frames in the unit's current sequence - 1) * frameDelay, so 6 frames with
     * delay 3 give 15 ticks; it relies on stepDirection having already set unit.sequence. Any
     * exception is printed and the row still advances.
     */
    private void startTimedAction(byte kind) {
        try {
            this.playAction(kind);
            this.allocateTimerSlot((byte) 22);
            this.timers[this.freeSlot][0] = (this.unit.sequenceLength(this.unit.sequence) - 1) * this.unit.frameDelay;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first slot whose count is zero and records its kind at once. If all 15 slots are
     * busy, neither freeSlot nor any kind changes, and the caller writes into the slot chosen last
     * time. A slot stays free until the caller stores a nonzero count.
     */
    private void allocateTimerSlot(byte kind) {
        for (byte i = 0; i < this.timers.length; ++i) {
            if (this.timers[i][0] != 0) continue;
            this.timerKinds[i] = kind;
            this.freeSlot = i;
            return;
        }
    }
}
