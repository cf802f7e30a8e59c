/*
 * Base class for sprite units that fight, move on a 16-pixel tile grid and carry timed status
 * slots. Each unit keeps base stats and a 28-slot effects table of remaining ticks and values.
 * getEffectiveStat combines the stats and effects with global progress from GameCore and
 * StageData, and adjustHp, tickEffects and applyStatus read through it; adjustHp calls the
 * subclass die when hp reaches 0. moveBy advances in steps of at most one tile width, shoves
 * contacts through pushTarget, pulls back out of walls (hitsWall) and units (collidesUnit), and in
 * mode 1 slides around corners. canAttack and tryAct decide hits and record targetIndex, which
 * canAttack later reads back for kindMask 7 units.
 */
import javax.microedition.lcdui.Image;

public abstract class BattleUnit extends Actor
{
    /**
     * Compared against other units' targetIndex; tryAct copies the target's value of this field
     * into its own targetIndex.
     */
    public int index;
    /**
     * -1 means no target. tryAct sets it on a successful hit, canAttack resets it for kindMask 7
     * units, and adjustHp uses it as an index into GameView.items when this unit dies.
     */
    public int targetIndex;
    /**
     * 0 at construction, and canAct returns false while it stays 0, so a unit cannot act until a
     * nonzero side is assigned.
     */
    public byte side;
    public int initiative;
    /**
     * Starts at 50000; adjustHp keeps it within 0 and getEffectiveStat(7), but direct writes to
     * this field skip that clamp.
     */
    public int hp;
    /**
     * Bit set read by canAttack: two units whose masks share a bit cannot hit each other, and the
     * value 7 switches to target-lock rules instead.
     */
    public byte kindMask;
    /**
     * One row per status slot: [i][0] is the remaining ticks, active while above 0, and [i][1] the
     * magnitude; tickEffects counts down and zeroes the magnitude when the ticks run out.
     */
    public short[][] effects;
    /**
     * Base values indexed by the stat byte; getEffectiveStat starts from these and layers bonuses
     * on top.
     */
    public int[] stats;
    /**
     * Incremented on each successful tryAct.
     */
    private short attackCount;
    /**
     * Set when a move step had to be pulled back from a wall or unit; moveBy returns it.
     */
    private boolean moved;
    /**
     * Farthest sideways offset, in pixels, that the corner-sliding search in moveBy probes.
     */
    private short searchRange;
    /**
     * Unit found by the latest successful collidesUnit call; moveBy aligns against its hit box
     * right after that call.
     */
    private Actor blockingUnit;
    /**
     * Largest sideways shift per slide attempt, and how far ahead each slide probe looks.
     */
    public int stepSize;

    /**
     * For kindMask 7, aGuy accepts otherGuy only as the unit it already targets, and first drops
     * that lock when otherGuy is more than 80 away (Manhattan) or off screen, so this test can
     * change aGuy.targetIndex. For other masks the result is true exactly when the masks share no
     * bits, e.g. 1 and 2 give true, 3 and 1 give false.
     */
    public static final boolean canAttack(final BattleUnit aGuy, final BattleUnit otherGuy) {
        if (aGuy.kindMask == 7) {
            if (otherGuy.distanceTo(aGuy) > 80 || !otherGuy.isOnScreen()) {
                aGuy.targetIndex = -1;
            }
            if (aGuy.targetIndex == otherGuy.index) {
                return true;
            }
            return false;
        }
        else {
            if ((aGuy.kindMask & otherGuy.kindMask) == 0x0) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Hands the sprite data to Actor, then sets the same defaults as the no-argument constructor.
     */
    public BattleUnit(final Image image, final byte[][] partRects, final byte[][][] frames, final byte[][] sequences, final short[][] hitBoxes) {
        super(image, partRects, frames, sequences, hitBoxes);
        this.targetIndex = -1;
        this.side = 0;
        this.hp = 50000;
        // 28 status slots of [ticks, value], all inactive.
        this.effects = new short[28][2];
        this.stats = new int[17];
        this.attackCount = 0;
        this.moved = false;
        this.searchRange = 20;
        this.stepSize = 4;
        this.forceVisible = true;
    }
    
    /**
     * Same defaults without sprite data; Actor's no-argument constructor runs first.
     */
    public BattleUnit() {
        this.targetIndex = -1;
        this.side = 0;
        this.hp = 50000;
        this.effects = new short[28][2];
        this.stats = new int[17];
        this.attackCount = 0;
        this.moved = false;
        this.searchRange = 20;
        this.stepSize = 4;
        this.forceVisible = true;
    }
    
    /**
     * Returns stats[stat] after two layers: for type 6, bonuses from equipped weapons, kill counts
     * and skill ranks; then, for any unit, the active effect slots tied to that stat. Integer
     * division truncates at each step, so the order of the steps changes the result.
     */
    public final int getEffectiveStat(final byte stat) {
        int n = this.stats[stat];
        switch (this.type) {
            case 6: {
                // Each of the first five weapon slots that is not -1 adds column 7 of its row in
                // stage table 8 when column 6 of that row names this stat.
                for (int i = 0; i < 5; ++i) {
                    if (GameCore.weaponSlots[i] != -1 && StageData.stageTables[8][GameCore.weaponSlots[i]][6] == stat) {
                        n += StageData.stageTables[8][GameCore.weaponSlots[i]][7];
                    }
                }
                // Flat bonus from weapon slot 5, then 10% compounding per killCounts[2], then the
                // rank bonus, so the compounding also grows the earlier weapon bonuses. Example:
                // 1000 with slot 5 empty, two kills and rank 3 becomes 1100, 1210, then 1490.
                if (stat == 8) {
                    if (GameCore.weaponSlots[5] != -1) {
                        n += 200 * GameCore.weaponSlots[5];
                    }
                    for (int j = 0; j < GameCore.killCounts[2]; ++j) {
                        n = n * 110 / 100;
                    }
                    n += 140 * (GameCore.skillRanks[4] - 1);
                }
                // 20% compounding per killCounts[0], then 300 per skill rank 2 above 1; rank 1
                // adds nothing and rank 0 subtracts 300.
                if (stat == 7) {
                    for (int k = 0; k < GameCore.killCounts[0]; ++k) {
                        n = n * 120 / 100;
                    }
                    n += 300 * (GameCore.skillRanks[2] - 1);
                }
                if (stat == 11) {
                    n += 150 * (GameCore.skillRanks[0] - 1);
                }
                if (stat == 9) {
                    // Adds 70 for each rank above 1 in both skill rank 1 and skill rank 3.
                    n = (n += 70 * (GameCore.skillRanks[1] - 1)) + 70 * (GameCore.skillRanks[3] - 1);
                    break;
                }
                break;
            }
        }
        // Stats 1 to 6 add a flat amount from slot stat+6; stats 7 to 11 scale by a percentage
        // from slot stat+6, so an active slot with value 0 zeroes the stat; stats 12 to 15 add
        // from slots 19, 18, 20 and 21 in that order.
        switch (stat) {
            case 1: {
                if (this.effects[7][0] > 0) {
                    n += this.effects[7][1];
                    break;
                }
                break;
            }
            case 2: {
                if (this.effects[8][0] > 0) {
                    n += this.effects[8][1];
                    break;
                }
                break;
            }
            case 3: {
                if (this.effects[9][0] > 0) {
                    n += this.effects[9][1];
                    break;
                }
                break;
            }
            case 4: {
                if (this.effects[10][0] > 0) {
                    n += this.effects[10][1];
                    break;
                }
                break;
            }
            case 5: {
                if (this.effects[11][0] > 0) {
                    n += this.effects[11][1];
                    break;
                }
                break;
            }
            case 6: {
                if (this.effects[12][0] > 0) {
                    n += this.effects[12][1];
                    break;
                }
                break;
            }
            case 7: {
                if (this.effects[13][0] > 0) {
                    n = n * this.effects[13][1] / 100;
                    break;
                }
                break;
            }
            case 8: {
                if (this.effects[14][0] > 0) {
                    n = n * this.effects[14][1] / 100;
                }
                // Slot 6 halves stats 8 and 9 after any percentage; the right shift floors, e.g. 7
                // becomes 3 and -7 becomes -4.
                if (this.effects[6][0] > 0) {
                    n >>= 1;
                    break;
                }
                break;
            }
            case 9: {
                if (this.effects[15][0] > 0) {
                    n = n * this.effects[15][1] / 100;
                }
                if (this.effects[6][0] > 0) {
                    n >>= 1;
                    break;
                }
                break;
            }
            case 10: {
                if (this.effects[16][0] > 0) {
                    n = n * this.effects[16][1] / 100;
                    break;
                }
                break;
            }
            case 11: {
                if (this.effects[17][0] > 0) {
                    n = n * this.effects[17][1] / 100;
                }
                // Slot 4 takes a fifth off: times 4, then divided by 5, e.g. 250 becomes 1000,
                // then 200.
                if (this.effects[4][0] > 0) {
                    n <<= 2;
                    n /= 5;
                    break;
                }
                break;
            }
            case 12: {
                if (this.effects[19][0] > 0) {
                    n += this.effects[19][1];
                }
                // Slot 4 also halves stats 12 to 15, after their flat bonus is added.
                if (this.effects[4][0] > 0) {
                    n >>= 1;
                    break;
                }
                break;
            }
            case 13: {
                if (this.effects[18][0] > 0) {
                    n += this.effects[18][1];
                }
                if (this.effects[4][0] > 0) {
                    n >>= 1;
                    break;
                }
                break;
            }
            case 14: {
                if (this.effects[20][0] > 0) {
                    n += this.effects[20][1];
                }
                if (this.effects[4][0] > 0) {
                    n >>= 1;
                    break;
                }
                break;
            }
            case 15: {
                if (this.effects[21][0] > 0) {
                    n += this.effects[21][1];
                }
                if (this.effects[4][0] > 0) {
                    n >>= 1;
                    break;
                }
                break;
            }
        }
        return n;
    }
    
    /**
     * Adds n, negative for damage, and clamps the result to 0 and the effective stat 7; reaching 0
     * clears all effects and calls die.
     */
    public final void adjustHp(final int n) {
        switch (this.type) {
            case 6: {
                // For type 6, while ShopMenu.isItemLocked() is false, any change that would leave
                // hp at or below 10% of the effective stat 7 sets hp to that floor and returns
                // without the death handling. Example: max 1500, hp 200, n -100 gives 100 <= 150,
                // so hp becomes 150. Gains that still end at or below the floor are raised to it
                // too.
                if (!ShopMenu.isItemLocked() && this.hp + n <= this.getEffectiveStat((byte)7) * 10 / 100) {
                    this.hp = this.getEffectiveStat((byte)7) * 10 / 100;
                    // A max below 10 makes the floor 0, so hp is set to 100 instead.
                    if (this.hp <= 0) {
                        this.hp = 100;
                        return;
                    }
                    return;
                }
                break;
            }
        }
        this.hp += n;
        if (this.hp < 0) {
            this.hp = 0;
        }
        // The maximum is recomputed after the add, so healing past the current effective stat 7 is
        // cut back to it.
        if (this.hp > this.getEffectiveStat((byte)7)) {
            this.hp = this.getEffectiveStat((byte)7);
        }
        // Runs on each call that ends at 0, even if hp was already 0 before the call.
        if (this.hp == 0) {
            // When targetIndex points at a type 6 entry of GameView.items, GameMenu stat 3 is
            // incremented; every bound and null is checked before the lookup.
            if (this.type != 6 && this.targetIndex >= 0 && GameView.items != null && this.targetIndex < GameView.items.length && GameView.items[this.targetIndex] != null && GameView.items[this.targetIndex].type == 6) {
                GameMenu.incrementStat(3);
            }
            this.clearEffects();
            this.die();
        }
    }
    
    /**
     * Writes slot effect as (duration, value), both narrowed to short, unless a gate below rejects
     * it; some slots also act at once.
     */
    public final void applyStatus(final int effect, final int value, final int duration) {
        switch (effect) {
            case 3:
            case 4:
            case 5:
            case 6: {
                // a stunned unit or a successful resist roll keeps the status off
                if (!this.isStunned()) {
                    int resistChance = 0;
                    // resistChance is the threshold for each slot: a randomRange(0, 99) roll below
                    // it returns without applying, a roll at or above it breaks out and continues,
                    // e.g. 13 for slot 3.
                    switch (effect) {
                        case 3: {
                            resistChance = 13;
                            break;
                        }
                        case 4: {
                            resistChance = 14;
                            break;
                        }
                        case 5: {
                            resistChance = 12;
                            break;
                        }
                        case 6: {
                            resistChance = 15;
                            break;
                        }
                    }
                    if (ArrayReader.randomRange(0, 99) >= resistChance) {
                        break;
                    }
                }
                return;
            }
        }
        switch (effect) {
            case 1: {
                // Slot 1 is not applied to a stunned unit and never shortens an active timer: an
                // equal or longer current duration keeps the old entry.
                if (this.isStunned() || this.effects[effect][0] >= duration) {
                    return;
                }
                break;
            }
            // Slot 5 switches to the direction-0 sequence, spawns an effect of length duration,
            // applies slot 1 with the same value and duration through all the checks above, then
            // calls refresh; slot 5 itself is stored afterwards even if slot 1 was rejected.
            case 5: {
                this.stepDirection(0);
                EffectPool.getInstance().spawnWithLength(this, 2, duration);
                this.applyStatus(1, value, duration);
                this.refresh();
                break;
            }
            case 22: {
                // Slot 22 changes hp once by value percent of the current hp, e.g. hp 800 and
                // value -25 lose 200; the slot is still written afterwards, even when that change
                // killed the unit and cleared its effects.
                this.adjustHp(this.hp * value / 100);
                break;
            }
        }
        // Values outside the short range wrap when narrowed.
        this.effects[effect][0] = (short)duration;
        this.effects[effect][1] = (short)value;
    }
    
    /**
     * Counts down every active slot by one; a slot that reaches 0 has its magnitude zeroed in the
     * same pass. Slots 3 and 26 then deal periodic damage, tested after the decrement.
     */
    public final void tickEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i][0] > 0) {
                --this.effects[i][0];
                if (this.effects[i][0] == 0) {
                    this.effects[i][1] = 0;
                }
            }
        }
        // Slot 3 deals its value as damage whenever the remaining ticks leave 1 modulo 25, i.e. at
        // 51, 26 and 1 for a 60-tick status; an inactive slot sits at 0 and never matches. A unit
        // with no hp has the slot ended instead.
        if (this.effects[3][0] % 25 == 1) {
            if (this.hp > 0) {
                // The popup style argument is 2 for kindMask 1 units and 0 for all others.
                GameView.getInstance().addPopup(10, (int)((this.kindMask == 1) ? 2 : 0), (int)this.effects[3][1], this.x, this.y - 40, 0, -2);
                this.adjustHp(-this.effects[3][1]);
            }
            else {
                this.effects[3][0] = 0;
            }
        }
        // Slot 26 fires at 16, 1 and every 15 ticks above, for value percent of the effective stat
        // 11, e.g. value 10 with stat 11 at 450 deals 45; the popup shows the same amount.
        if (this.effects[26][0] % 15 == 1) {
            if (this.hp > 0) {
                GameView.getInstance().addPopup(10, 0, (int)(this.effects[26][1] * this.getEffectiveStat((byte)11) / 100), this.x, this.y - 40, 0, -2);
                this.adjustHp(-this.effects[26][1] * this.getEffectiveStat((byte)11) / 100);
            }
            else {
                this.effects[26][0] = 0;
            }
        }
    }
    
    /**
     * Zeroes ticks and value of all 28 slots, which also ends any periodic damage.
     */
    public final void clearEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            this.effects[i][0] = 0;
            this.effects[i][1] = 0;
        }
    }
    
    public abstract void die();
    
    /**
     * The unit must be on screen, have hp left, have a nonzero side and have slot 0 inactive.
     */
    public final boolean canAct() {
        return this.isOnScreen() && this.hp > 0 && this.side != 0 && this.effects[0][0] <= 0;
    }
    
    /**
     * Also gates applyStatus for slot 1 and for slots 3 to 6.
     */
    public final boolean isStunned() {
        return this.effects[2][0] > 0;
    }
    
    /**
     * Empty hook; subclasses may override it.
     */
    public void onEvent() {
    }
    
    /**
     * Mode 2 only checks that the target is this unit. Other modes call canAttack with the target
     * as first argument, so the target's mask and lock decide, and this unit must also pass
     * canAct. On success attackCount grows and targetIndex takes the target's index.
     */
    public final boolean tryAct(final int n, final BattleUnit targetOrSelf) {
        if (n == 2) {
            if (this == targetOrSelf) {
                return true;
            }
            return false;
        }
        else if (!canAttack(targetOrSelf, this)) {
            return false;
        }
        else if (!this.canAct()) {
            return false;
        }
        else {
            switch (n) {
                case 0: {
                    // box parts 4-7 of this unit against box parts 0-3 of the target
                    if (this.getHitBox(4) + this.y < targetOrSelf.getHitBox(1) + targetOrSelf.y && this.getHitBox(5) + this.y > targetOrSelf.getHitBox(0) + targetOrSelf.y && this.getHitBox(6) + this.x < targetOrSelf.getHitBox(3) + targetOrSelf.x && this.getHitBox(7) + this.x > targetOrSelf.getHitBox(2) + targetOrSelf.x) {
                        ++this.attackCount;
                        this.targetIndex = targetOrSelf.index;
                        return true;
                    }
                    return false;
                }
                // Mode 1 hits without any geometry test; mode 3 does the same only for a type 6
                // attacker; any other mode fails.
                case 1: {
                    ++this.attackCount;
                    this.targetIndex = targetOrSelf.index;
                    return true;
                }
                case 3: {
                    if (this.type == 6) {
                        ++this.attackCount;
                        this.targetIndex = targetOrSelf.index;
                        return true;
                    }
                    return false;
                }
                default: {
                    return false;
                }
            }
        }
    }
    
    /**
     * Switches to the animation sequence that the subclass's getMoveCost gives for dir.
     */
    public final void stepDirection(final int dir) {
        this.changeSequence(this.getMoveCost(dir));
    }
    
    public abstract void refresh();
    
    /**
     * Splits the shove (n2, n3) into per-axis moveBy calls in mode 1; n4 is the step size and must
     * be nonzero, and the first argument is not read. Nothing moves while slot 23 is active, and
     * the result is false on every path.
     */
    public final boolean knockBack(final int n, final int n2, final int n3, final int n4) {
        if (this.effects[23][0] > 0) {
            return false;
        }
        // n5 is the number of n4-sized steps in the Manhattan length, at least 1; each axis then
        // moves its own length divided by n5, at least 1. Example: n2 30, n3 -10, n4 10 gives n5
        // 4, then 7 pixels in direction 3 and 2 pixels in direction 0.
        final int n5 = Math.max(1, (Math.abs(n2) + Math.abs(n3)) / n4);
        int n6 = Math.abs(n2) * 100 / n5 / 100;
        int n7 = Math.abs(n3) * 100 / n5 / 100;
        if (n6 <= 0) {
            n6 = 1;
        }
        if (n7 <= 0) {
            n7 = 1;
        }
        int n8;
        // An axis shorter than n4 gets no direction and is skipped, even though its amount was
        // raised to 1.
        if (Math.abs(n2) >= n4) {
            if (n2 > 0) {
                n8 = 3;
            }
            else if (n2 < 0) {
                n8 = 2;
            }
            else {
                n8 = -1;
            }
        }
        else {
            n8 = -1;
        }
        int n9;
        if (Math.abs(n3) >= n4) {
            if (n3 > 0) {
                n9 = 1;
            }
            else if (n3 < 0) {
                n9 = 0;
            }
            else {
                n9 = -1;
            }
        }
        else {
            n9 = -1;
        }
        if (n8 >= 0) {
            this.moveBy(1, (byte)n8, n6);
        }
        if (n9 >= 0) {
            this.moveBy(1, (byte)n9, n7);
        }
        return false;
    }
    
    /**
     * Moves up to n2 pixels in direction b, where 0 is -y, 1 is +y, 2 is -x and 3 is +x, and
     * returns the moved flag; mode n 1 enables sliding around obstacles.
     */
    public final boolean moveBy(final int n, byte b, int n2) {
        // A negative distance turns the direction around and makes the distance positive, e.g.
        // direction 0 with -5 becomes direction 1 with 5.
        if (n2 < 0) {
            switch (b) {
                case 0: {
                    b = 1;
                    break;
                }
                case 1: {
                    b = 0;
                    break;
                }
                case 2: {
                    b = 3;
                    break;
                }
                case 3: {
                    b = 2;
                    break;
                }
            }
            n2 = -n2;
        }
        if (this.effects[23][0] > 0) {
            return false;
        }
        // Slot 24 shortens and slot 25 lengthens the move, and 24 wins when both are active; if
        // the result is 0 or less, nothing moves.
        if (this.effects[24][0] > 0) {
            n2 -= this.effects[24][1];
        }
        else if (this.effects[25][0] > 0) {
            n2 += this.effects[25][1];
        }
        stepping:
        while (true) {
            // Cleared at every restart, so after a slide the flag only reflects the steps that
            // follow it.
            this.moved = false;
            while (n2 > 0) {
                // Steps are capped at one tile width so walls are checked after each tile of
                // travel.
                final int n3 = (n2 < TileMap.tileWidth) ? n2 : ((int)TileMap.tileWidth);
                n2 -= n3;
                switch (b) {
                    case 0: {
                        this.move(0, -n3);
                        // pushTarget tests one pixel beyond this step, from the position already
                        // reached.
                        this.pushTarget(0, -(n3 + 1), this.x, this.y);
                        if (this.hitsWall(this.x, this.y)) {
                            // Snaps the top edge down to the next 16-pixel boundary: a top at 37
                            // gives (37+16)%16 = 5, so it moves 11 to 48; the +16 keeps the
                            // remainder positive for tops down to -16.
                            this.move(0, 16 - (this.getHitBox(4) + this.y + 16) % 16);
                            this.moved = true;
                        }
                        if (this.collidesUnit(this.x, this.y)) {
                            // The unit test runs after the wall snap, so a unit overlap overrides
                            // it and lines the top edge up with the blocker's bottom edge.
                            this.move(0, this.blockingUnit.y + this.blockingUnit.getHitBox(5) - this.y - this.getHitBox(4));
                            this.moved = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.move(0, n3);
                        this.pushTarget(0, n3 + 1, this.x, this.y);
                        if (this.hitsWall(this.x, this.y)) {
                            // Pulls the bottom edge back to the last pixel of the tile above: a
                            // bottom at 50 gives 50%16 = 2, so it moves -3 to 47.
                            this.move(0, -(this.y + this.getHitBox(5)) % 16 - 1);
                            this.moved = true;
                        }
                        if (this.collidesUnit(this.x, this.y)) {
                            this.move(0, this.blockingUnit.y + this.blockingUnit.getHitBox(4) - this.y - this.getHitBox(5));
                            this.moved = true;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.move(-n3, 0);
                        this.pushTarget(-(n3 + 1), 0, this.x, this.y);
                        if (this.hitsWall(this.x, this.y)) {
                            // Same snap as moving up, applied to the left edge.
                            this.move(16 - (this.x + this.getHitBox(6) + 16) % 16, 0);
                            this.moved = true;
                        }
                        if (this.collidesUnit(this.x, this.y)) {
                            this.move(this.blockingUnit.x + this.blockingUnit.getHitBox(7) - this.x - this.getHitBox(6), 0);
                            this.moved = true;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.move(n3, 0);
                        this.pushTarget(n3 + 1, 0, this.x, this.y);
                        if (this.hitsWall(this.x, this.y)) {
                            // Same snap as moving down, applied to the right edge.
                            this.move(-(this.x + this.getHitBox(7)) % 16 - 1, 0);
                            this.moved = true;
                        }
                        if (this.collidesUnit(this.x, this.y)) {
                            this.move(this.blockingUnit.x + this.blockingUnit.getHitBox(6) - this.x - this.getHitBox(7), 0);
                            this.moved = true;
                            break;
                        }
                        break;
                    }
                }
                // Only mode 1 reacts to a blocked step; other modes keep stepping with moved left
                // set.
                switch (n) {
                    case 1: {
                        if (this.moved) {
                            // blocked: try to slide sideways around the obstacle's corner
                            boolean b2 = true;
                            boolean b3 = true;
                            switch (this.direction) {
                                case 0: {
                                    // Probes offsets 0, 6, 12, 18 and, through the clamp below,
                                    // searchRange-1, which is 19 for the default 20. At each free
                                    // offset it checks the spot stepSize ahead and, if that is
                                    // free, shifts at most stepSize toward it and stops; the
                                    // positive side is tried first.
                                    for (int n4 = 0; n4 < this.searchRange; n4 += 6) {
                                        if (b2) {
                                            if (this.isBlocked(this.x + n4, this.y)) {
                                                b2 = false;
                                            }
                                            else if (!this.isBlocked(this.x + n4, this.y - this.stepSize)) {
                                                // At offset 0 the shift is 0, so a free path
                                                // straight ahead just retries the move.
                                                this.move((n4 > this.stepSize) ? this.stepSize : n4, 0);
                                                break;
                                            }
                                        }
                                        if (b3) {
                                            if (this.isBlocked(this.x - n4, this.y)) {
                                                b3 = false;
                                            }
                                            else if (!this.isBlocked(this.x - n4, this.y - this.stepSize)) {
                                                this.move((n4 > this.stepSize) ? (-this.stepSize) : (-n4), 0);
                                                break;
                                            }
                                        }
                                        // Pulls the counter back so the next += 6 lands on
                                        // searchRange-1: with range 20, 18 becomes 13 and then 19;
                                        // at 19 the test fails and the loop ends.
                                        if (n4 > this.searchRange - 6 - 1 && n4 < this.searchRange - 1) {
                                            n4 = this.searchRange - 6 - 1;
                                        }
                                    }
                                    // Whether or not a slide was found, the outer loop restarts
                                    // with the remaining distance in direction b.
                                    continue stepping;
                                }
                                case 1: {
                                    for (int n5 = 0; n5 < this.searchRange; n5 += 6) {
                                        if (b2) {
                                            if (this.isBlocked(this.x + n5, this.y)) {
                                                b2 = false;
                                            }
                                            else if (!this.isBlocked(this.x + n5, this.y + this.stepSize)) {
                                                this.move((n5 > this.stepSize) ? this.stepSize : n5, 0);
                                                break;
                                            }
                                        }
                                        if (b3) {
                                            if (this.isBlocked(this.x - n5, this.y)) {
                                                b3 = false;
                                            }
                                            else if (!this.isBlocked(this.x - n5, this.y + this.stepSize)) {
                                                this.move((n5 > this.stepSize) ? (-this.stepSize) : (-n5), 0);
                                                break;
                                            }
                                        }
                                        if (n5 > this.searchRange - 6 - 1 && n5 < this.searchRange - 1) {
                                            n5 = this.searchRange - 6 - 1;
                                        }
                                    }
                                    continue stepping;
                                }
                                case 2: {
                                    // Left and right facings probe vertical offsets and look
                                    // stepSize ahead along x.
                                    for (int n6 = 0; n6 < this.searchRange; n6 += 6) {
                                        if (b2) {
                                            if (this.isBlocked(this.x, this.y + n6)) {
                                                b2 = false;
                                            }
                                            else if (!this.isBlocked(this.x - this.stepSize, this.y + n6)) {
                                                this.move(0, (n6 > this.stepSize) ? this.stepSize : n6);
                                                break;
                                            }
                                        }
                                        if (b3) {
                                            if (this.isBlocked(this.x, this.y - n6)) {
                                                b3 = false;
                                            }
                                            else if (!this.isBlocked(this.x - this.stepSize, this.y - n6)) {
                                                this.move(0, (n6 > this.stepSize) ? (-this.stepSize) : (-n6));
                                                break;
                                            }
                                        }
                                        if (n6 > this.searchRange - 6 - 1 && n6 < this.searchRange - 1) {
                                            n6 = this.searchRange - 6 - 1;
                                        }
                                    }
                                    continue stepping;
                                }
                                case 3: {
                                    for (int n7 = 0; n7 < this.searchRange; n7 += 6) {
                                        if (b2) {
                                            if (this.isBlocked(this.x, this.y + n7)) {
                                                b2 = false;
                                            }
                                            else if (!this.isBlocked(this.x + this.stepSize, this.y + n7)) {
                                                this.move(0, (n7 > this.stepSize) ? this.stepSize : n7);
                                                break;
                                            }
                                        }
                                        if (b3) {
                                            if (this.isBlocked(this.x, this.y - n7)) {
                                                b3 = false;
                                            }
                                            else if (!this.isBlocked(this.x + this.stepSize, this.y - n7)) {
                                                this.move(0, (n7 > this.stepSize) ? (-this.stepSize) : (-n7));
                                                break;
                                            }
                                        }
                                        if (n7 > this.searchRange - 6 - 1 && n7 < this.searchRange - 1) {
                                            n7 = this.searchRange - 6 - 1;
                                        }
                                    }
                                    continue stepping;
                                }
                            }
                            continue stepping;
                        }
                        continue;
                    }
                }
            }
            break;
        }
        return this.moved;
    }
    
    /**
     * Moves n2 pixels against direction n: 0 moves +y, 1 -y, 2 +x, 3 -x, and other values do
     * nothing; no wall test is made.
     */
    private void pushBack(final int n, final int n2) {
        switch (n) {
            case 0: {
                this.move(0, n2);
                return;
            }
            case 1: {
                this.move(0, -n2);
                return;
            }
            case 2: {
                this.move(n2, 0);
                return;
            }
            case 3: {
                this.move(-n2, 0);
                break;
            }
        }
    }
    
    /**
     * Tests the hit box at (n, n2) against each 16-pixel tile it spans and returns at the first
     * blocking tile. Columns come from parts 6 and 7, rows from parts 4 and 5; + binds before >>,
     * and >> floors negatives. Example: x 100 with offsets -8 and 8 spans columns 5 and 6.
     */
    public final boolean hitsWall(final int n, final int n2) {
        final int n3 = n + this.getHitBox(6) >> 4;
        final int n4 = n + this.getHitBox(7) >> 4;
        final int n5 = n2 + this.getHitBox(4) >> 4;
        final int n6 = n2 + this.getHitBox(5) >> 4;
        for (int i = n3; i <= n4; ++i) {
            for (int j = n5; j <= n6; ++j) {
                final byte tileAt;
                switch (tileAt = TileMap.getInstance().getCollision(i, j)) {
                    // Codes -2 and 0 always block; codes not listed, such as -1, never block.
                    case -2:
                    case 0: {
                        return true;
                    }
                    // Codes 1 to 4 block only when the box crosses the tile's top, left, bottom or
                    // right edge from outside, so a box wholly inside the tile passes. Codes 5 to
                    // 8 block on either of two edges: left or top, left or bottom, bottom or
                    // right, right or top.
                    case 1: {
                        if (n2 + this.getHitBox(4) < j << 4) {
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (n + this.getHitBox(6) < i << 4) {
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        // j + 1 << 4 is (j + 1) * 16, the top edge of the next row down.
                        if (n2 + this.getHitBox(5) > j + 1 << 4) {
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (n + this.getHitBox(7) > i + 1 << 4) {
                            return true;
                        }
                        break;
                    }
                    case 5: {
                        if (n + this.getHitBox(6) < i << 4 || n2 + this.getHitBox(4) < j << 4) {
                            return true;
                        }
                        break;
                    }
                    case 6: {
                        if (n + this.getHitBox(6) < i << 4 || n2 + this.getHitBox(5) > j + 1 << 4) {
                            return true;
                        }
                        break;
                    }
                    case 7: {
                        if (n2 + this.getHitBox(5) > j + 1 << 4 || n + this.getHitBox(7) > i + 1 << 4) {
                            return true;
                        }
                        break;
                    }
                    case 8: {
                        if (n + this.getHitBox(7) > i + 1 << 4 || n2 + this.getHitBox(4) < j << 4) {
                            return true;
                        }
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    // Codes 9 to 17 always block, and a type 6 unit also makes ScriptRunner jump
                    // to the marker equal to the code. This happens on any call that reaches such
                    // a tile, including the probes isBlocked makes while sliding.
                    case 17: {
                        switch (this.type) {
                            case 6: {
                                ScriptRunner.getInstance().jumpToMarker(tileAt);
                                break;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Applies contact shoves after a step, always to GameCore.player: pushX and pushY stay 0
     * unless a contact is found, and are added to the player at the end. Overlap is tested at (atX
     * + dx, atY + dy).
     */
    private void pushTarget(final int dx, final int dy, final int atX, final int atY) {
        GameView.getInstance();
        int pushX = 0;
        int pushY = 0;
        switch (this.type) {
            case 6: {
                // A type 6 mover looks for a forceVisible type 8 entry among the visible
                // GameView.items; the first overlap sets the shove.
                for (int i = 0; i < GameView.visibleItemTotal; ++i) {
                    if (GameView.items[GameView.visibleItemIndices[i]].type == 8 && GameView.items[GameView.visibleItemIndices[i]].forceVisible && this.overlaps(atX + dx, atY + dy, GameView.items[GameView.visibleItemIndices[i]])) {
                        pushX = dx;
                        pushY = dy;
                        break;
                    }
                }
                break;
            }
            case 8: {
                // A forceVisible type 8 mover shoves the player when the player overlaps the probe
                // box; GameCore.player must be a BattleUnit for the casts below.
                if (this.forceVisible && this.overlaps(atX + dx, atY + dy, GameCore.player)) {
                    pushX = dx;
                    pushY = dy;
                    // If the player's target spot is blocked, one of three outcomes follows, and
                    // the shove is still added at the end.
                    if (((BattleUnit)GameCore.player).isBlocked(GameCore.player.x + dx, GameCore.player.y + dy)) {
                        if (Actor.DIRECTION_COUNT == 6) {
                            final int shoveDistance = (Math.abs(GameCore.player.x - this.x) + Math.abs(GameCore.player.y - this.y)) / 3;
                            // With six directions, this unit and the player both move back against
                            // this unit's direction by a third of their Manhattan distance, e.g.
                            // 30 gives 10.
                            this.pushBack(this.direction, shoveDistance);
                            ((BattleUnit)GameCore.player).pushBack(this.direction, shoveDistance);
                            break;
                        }
                        // On entry stage 2 the player heals 1, a dialog line is set and the view
                        // goes to state 4.
                        if (GameData.entryStage == 2) {
                            GameCore.player.adjustHp(1);
                            DialogText.getInstance().setText(1, "挑战失败!".toCharArray());
                            GameView.getInstance().setState(4);
                            break;
                        }
                        // Otherwise the player loses hp equal to this unit's effective stat 7.
                        GameCore.player.adjustHp(-this.getEffectiveStat((byte)7));
                        break;
                    }
                    break;
                }
                break;
            }
        }
        GameCore.player.x += pushX;
        GameCore.player.y += pushY;
    }
    
    /**
     * Scans GameView.actors in visibleOrder for the first overlap at (n, n2) and records it in
     * blockingUnit; a false result leaves blockingUnit unchanged. Types 3 to 5 block every mover;
     * types 7 and 8 block only a type 6 mover, and only when forceVisible.
     */
    private boolean collidesUnit(final int n, final int n2) {
        final GameView instance = GameView.getInstance();
        for (int i = 0; i < GameView.visibleCount; ++i) {
            switch (GameView.actors[instance.visibleOrder[i]].type) {
                case 3:
                case 4:
                case 5: {
                    if (this.overlaps(n, n2, GameView.actors[instance.visibleOrder[i]])) {
                        this.blockingUnit = GameView.actors[instance.visibleOrder[i]];
                        return true;
                    }
                    break;
                }
                case 7:
                case 8: {
                    if (this.type == 6 && GameView.actors[instance.visibleOrder[i]].forceVisible && this.overlaps(n, n2, GameView.actors[instance.visibleOrder[i]])) {
                        this.blockingUnit = GameView.actors[instance.visibleOrder[i]];
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Combined wall and unit test used by the slide search; the unit test may overwrite
     * blockingUnit.
     */
    private boolean isBlocked(final int probeX, final int probeY) {
        return this.hitsWall(probeX, probeY) || this.collidesUnit(probeX, probeY);
    }
    
    /**
     * Manhattan distance, e.g. (10, 0) to (4, -3) is 9; canAttack compares it with 80.
     */
    public final int distanceTo(final Actor actor) {
        return Math.abs(this.x - actor.x) + Math.abs(this.y - actor.y);
    }
    
    /**
     * Maps a direction to the sequence index that stepDirection switches to.
     */
    public abstract int getMoveCost(final int p0);
    
    /**
     * Adds a sector offset to n from this.angle in degrees; n2 picks the split: 1 two halves at
     * 180, 2 two halves around 0, 3 four 90-degree quadrants, 4 eight 45-degree sectors. Any other
     * n2 returns n unchanged.
     */
    public final int adjustForFacing(int n, final int n2) {
        switch (n2) {
            case 1: {
                if (this.angle >= 180) {
                    ++n;
                    break;
                }
                break;
            }
            case 2: {
                if (this.angle <= 90 || this.angle > 270) {
                    ++n;
                    break;
                }
                break;
            }
            // (45,135] adds 1, (135,225] adds 2, (225,315] adds 0, and anything else, including 0
            // and 360, adds 3; the third test only sees angles outside (45,225].
            case 3: {
                if (this.angle > 45 && this.angle <= 135) {
                    ++n;
                    break;
                }
                if (this.angle > 135 && this.angle <= 225) {
                    n += 2;
                    break;
                }
                if (this.angle <= 315 && this.angle > 45) {
                    break;
                }
                n += 3;
                break;
            }
            case 4: {
                // Sectors (22,67] through (292,337] add 7, 1, 6, 2, 4, 0 and 5 in order; the rest,
                // around 0, adds 3. Example: angle 100 adds 1.
                if (this.angle > 22 && this.angle <= 67) {
                    n += 7;
                    break;
                }
                if (this.angle > 67 && this.angle <= 112) {
                    ++n;
                    break;
                }
                if (this.angle > 112 && this.angle <= 157) {
                    n += 6;
                    break;
                }
                if (this.angle > 157 && this.angle <= 202) {
                    n += 2;
                    break;
                }
                if (this.angle > 202 && this.angle <= 247) {
                    n += 4;
                    break;
                }
                if (this.angle > 247 && this.angle <= 292) {
                    break;
                }
                if (this.angle > 292 && this.angle <= 337) {
                    n += 5;
                    break;
                }
                n += 3;
                break;
            }
        }
        return n;
    }
    
    /**
     * Switches to the sequence for direction 0, the same call applyStatus makes for slot 5.
     */
    public final void pause() {
        this.stepDirection(0);
    }
}
