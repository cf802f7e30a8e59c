/*
 * Runs one short-lived effect: a sprite sequence drawn at its own position, steered each tick by
 * move, animated by nextFrame, and timed and resolved by processTurn. For damaging types,
 * processTurn scans GameView.items and applies hits through applyHit. EffectPool hands out the
 * instances, which are set up with init, then setEffect, and for event effects setXY. A slot
 * counts as free again once reset clears sprite. The type byte picks the drawing source, the hit
 * rules and the damage, while aiType picks how move recomputes the velocity.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimEffect {
        private int x;
        public int y;
        /**
         * Behaviour selector. Type 6 draws from GameData.effectSprites. Types 0 and 6 never test
         * for hits, and 3 fires an event instead. Type 5 tests only items with kindMask 2, and
         * every other type tests items the owner can attack. Types 1, 2, 4 and 5 deal damage, 4
         * only on odd frameTick and without ending the effect.
         */
        private byte type = 0;
        private int ownerIndex = 0;
        /**
         * Steering mode read by move: 1 homes at constant speed, 2 closes the remaining gap evenly
         * over moveTime, 3 sits on the target, and any other value keeps the velocity from init.
         */
        private byte aiType = 0;
        /**
         * Formation row index for status effects when non-negative, or the event type for type 3
         * effects.
         */
        private int parm0;
        /**
         * Damage scale in percent for hit effects, or the event index for type 3 effects.
         */
        private int parm1;
        private int eventValue;
        private int index;
        /**
         * Sequence of the owner that is spawned on a struck unit after a hit; -1 spawns nothing.
         */
        private int action;
        private int frame;
        private byte frameTick = 0;
        public int indexAction = 0;
        public Actor sprite;
        public Actor target;
        /**
         * Remaining ticks; processTurn ends the effect when this reaches zero, while a negative
         * value is never decremented and never reaches zero on its own.
         */
        private int moveTime;
        private int vx;
        private int vy;
        private int dist;
        private int angle;

        public final void init(Actor sprite2, int index2, int action2, int dist2, int angle2, int xF2,
                        int yF2, int moveTime2, int indexAction2) {
                sprite = sprite2;
                index = index2;
                action = action2;
                dist = dist2;
                angle = angle2;
                // The product is shifted right by 10, so a trig result of 1024 carries the whole
                // of dist: dist 6 at such an angle gives vx 6.
                vx = (dist2 * ArrayReader.cos(angle2)) >> 10;
                vy = (dist2 * ArrayReader.sin(angle2)) >> 10;
                x = xF2;
                y = yF2;
                moveTime = moveTime2;
                indexAction = indexAction2;
                // Frame and tick are reset so a recycled instance starts its sequence from the
                // first frame.
                frame = 0;
                frameTick = 0;
        }

        /**
         * Despite its name, stores the event sent by a type 3 effect; call it after setEffect,
         * which also writes parm0 and parm1 and would overwrite the event type and index.
         */
        public final void setXY(int eventType, int eventIndex, int eventValue) {
                parm0 = eventType;
                parm1 = eventIndex;
                this.eventValue = eventValue;
        }

        /**
         * Same as the overload below but also records ownerIndex, which applyHit writes into a
         * struck unit's targetIndex.
         */
        public final void setEffect(int ownerIndex, int type, int extra, int aiType, int parm0, int parm1) {
                this.ownerIndex = ownerIndex;
                setEffect(type, extra, aiType, parm0, parm1);
        }

        public final void setEffect(int type, int extra, int aiType, int parm0, int parm1) {
                this.type = (byte) type;
                this.aiType = (byte) aiType;
                this.parm0 = parm0;
                this.parm1 = parm1;
        }

        public final void paint(Graphics g) {
                // Type 6 effects share the global effect sheet; all others draw from their own
                // sprite, which must therefore be set.
                switch (type) {
                        case 6:
                                GameData.effectSprites.drawFrame(g, index, frame, x, y);
                                break;
                        default:
                                sprite.drawFrame(g, index, frame, x, y);
                                break;
                }
        }

        /**
         * Called once per tick; returns false when the effect should end, because the timer ran
         * out or a hit landed, and true to keep it. With moveTime 3, the first two calls return
         * true, and the second sees moveTime 1, where a type 3 effect fires. The third call
         * reaches 0 and returns false.
         */
        public final boolean processTurn() {
                if (moveTime > 0) {
                        moveTime--;
                }
                if (moveTime == 0) {
                        return false;
                }
                switch (type) {
                        case 0:
                        case 6:
                                break;
                        case 3:
                                // Fires on the last live tick, one call before expiry, so the
                                // event and its panel animation come as the effect finishes.
                                if (moveTime == 1) {
                                        GameCore.getInstance();
                                        GameCore.sendEvent(parm0, parm1, eventValue);
                                        AnimEffect effect = EffectPool.getInstance().acquire();
                                        // The follow-up plays panel sequence 0 for its full length
                                        // with aiType 3, so it stays pinned to the player.
                                        effect.init(GameMenu.panelSprite, 0, -1, 0, 0, 0, 0, GameMenu.panelSprite.sequenceLength(0), 0);
                                        effect.target = GameCore.player;
                                        effect.setEffect(0, -1, 3, 0, 0);
                                }
                                break;
                        case 5:
                                for (int i = 0; i < GameView.itemCount; i++) {
                                        // Stops at the first item of kindMask 2 that applyHit
                                        // accepts, ending the effect.
                                        if (GameView.items[i].kindMask == 2 && applyHit(GameView.items[i])) {
                                                return false;
                                        }
                                }
                                break;
                        default:
                                for (short i = 0; i < GameView.itemCount; i++) {
                                        // sprite must be a BattleUnit here, since it is cast for
                                        // the attack check.
                                        if (BattleUnit.canAttack((BattleUnit) sprite, GameView.items[i]) && applyHit(GameView.items[i])) {
                                                return false;
                                        }
                                }
                                break;
                }
                return true;
        }

        /**
         * Recomputes the velocity from aiType and then moves by it; aiType 1 to 3 need target to
         * be set.
         */
        public final void move() {
                BattleUnit unit;
                switch (aiType) {
                        case 1:
                        case 2:
                        case 3:
                                // A dead battle target zeroes moveTime so the next processTurn
                                // ends the effect; this call still moves once.
                                switch (target.type) {
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 10:
                                                unit = (BattleUnit) target;
                                                if (unit.hp <= 0) {
                                                        moveTime = 0;
                                                        break;
                                                }
                                                break;
                                }
                }
                switch (aiType) {
                        case 1:
                                // Re-aims each tick at constant speed dist along the direction to
                                // the target.
                                angle = ArrayReader.angleTo(target.x - x, target.y - y);
                                vx = (dist * ArrayReader.cos(angle)) >> 10;
                                vy = (dist * ArrayReader.sin(angle)) >> 10;
                                break;
                        case 2:
                                // Spreads the remaining gap over the ticks left: with the target
                                // 30 px ahead and moveTime 2, vx is 10. The +1 keeps the divisor
                                // above zero when moveTime is 0.
                                vx = (target.x - x) / (moveTime + 1);
                                vy = (target.y - y) / (moveTime + 1);
                                break;
                        case 3:
                                // Jumps straight onto the target, one pixel below its y.
                                vx = target.x - x;
                                vy = (target.y + 1) - y;
                                break;
                        default:
                                break;
                }
                this.x += vx;
                this.y += vy;
        }

        /**
         * Returns true when the hit should end the effect. It returns false when there is no
         * overlap, when the unit cannot act, on a type 4 tick with even frameTick, and for every
         * type 4 hit, so that effect can pass through and strike more units.
         */
        private boolean applyHit(BattleUnit unit) {
                int defense;
                int formation;
                if (unit.canAct()) {
                        // Strict overlap on both axes: unit entries 4 and 5 are compared with the
                        // effect's 1 and 0, and unit entries 6 and 7 with its 3 and 2, each offset
                        // by its owner's position, so boxes that only touch do not count.
                        if ((unit.getHitBox(4) + unit.y < sprite.getHitBoxOf(index, frame, 1) + y && unit.getHitBox(5) + unit.y > sprite.getHitBoxOf(index, frame, 0) + y
                                        && unit.getHitBox(6) + unit.x < sprite.getHitBoxOf(index, frame, 3) + x && unit.getHitBox(7) + unit.x > sprite.getHitBoxOf(index, frame, 2) + x)) {
                                switch (type) {
                                        case 1:
                                        case 2:
                                        case 4:
                                        case 5:
                                                // frameTick alternates between 1 and 0 across
                                                // nextFrame calls, so type 4 damages on every other
                                                // tick.
                                                if (type != 4 || (frameTick & 1) == 1) {
                                                        defense = unit.getEffectiveStat((byte) 11);
                                                        int attack = ((BattleUnit) this.sprite).getEffectiveStat((byte) 9);
                                                        // percentage left after the defence reduction, never below zero
                                                        int reduction = 100 - defense * 5 * 100 / (defense * 5 + ((BattleUnit) this.sprite).initiative * 85 + 400) - 5;
                                                        // Example: defense 20, initiative 0, attack 100 and
                                                        // parm1 100 give reduction 100 - 10000/500 - 5 = 75.
                                                        // Then 100*75/100 = 75, times 105/100 = 78, plus 20
                                                        // = 98 damage.
                                                        int dmg = (attack * (reduction < 0 ? 0 : reduction) / 100 * 105 / 100 + 20) * parm1 / 100;
                                                        if (parm0 >= 0) {
                                                                formation = parm0;
                                                                // Column 0 is the percent chance to apply the row,
                                                                // and column 1 is passed to every applyStatus call.
                                                                // Column 2 is the count of pairs, which start at
                                                                // column 3 as a status id followed by a value.
                                                                if (ArrayReader.randomRange(0, 99) < GameData.battleFormations[formation][0]) {
                                                                        for (int i = 0; i < GameData.battleFormations[formation][2]; i++) {
                                                                                switch (GameData.battleFormations[formation][3 + (i << 1)]) {
                                                                                        // Status id 3 takes its value as a percent of the
                                                                                        // damage: value 50 with 98 damage applies 49.
                                                                                        case 3:
                                                                                                unit.applyStatus(GameData.battleFormations[formation][3 + (i << 1)], ((GameData.battleFormations[formation][4 + (i << 1)] * dmg) / 100), GameData.battleFormations[formation][1]);
                                                                                                break;
                                                                                        default:
                                                                                                unit.applyStatus(GameData.battleFormations[formation][3 + (i << 1)], GameData.battleFormations[formation][4 + (i << 1)], GameData.battleFormations[formation][1]);
                                                                                                break;
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                        // The number pops up 50 px above the unit, in style
                                                        // 2 for units with kindMask 1 and 0 otherwise.
                                                        GameView.getInstance().addPopup(8, unit.kindMask == 1 ? 2 : 0, dmg, unit.x, unit.y - 50, 0, -2);
                                                        unit.adjustHp(-dmg);
                                                        unit.targetIndex = ownerIndex;
                                                        if (action != -1) {
                                                                AnimEffect hitEffect = EffectPool.getInstance().acquire();
                                                                switch (sprite.type) {
                                                                        case 6:
                                                                                // The duration is the sequence length times
                                                                                // frameDelay, so the hit animation plays once; type
                                                                                // 6 owners keep their sequences in the Hero
                                                                                // animFrames table.
                                                                                hitEffect.init(sprite, action, -1, 0, 0, 0, 0, ((Hero) sprite).animFrames[action].length * sprite.frameDelay, 0);
                                                                                break;
                                                                        default:
                                                                                hitEffect.init(sprite, action, -1, 0, 0, 0, 0, sprite.sequences[action].length * sprite.frameDelay, 0);
                                                                                break;
                                                                }
                                                                // aiType 3 keeps the hit animation on the struck
                                                                // unit.
                                                                hitEffect.setEffect(0, -1, 3, 0, 0);
                                                                hitEffect.target = unit;
                                                        }
                                                } else {
                                                        return false;
                                                }
                                                break;
                                }
                                // Set for every overlapping unit that gets here, whatever the
                                // type; being last, this is the value left in targetIndex.
                                unit.targetIndex = ((BattleUnit) sprite).index;
                                if (type != 4) {
                                        return true;
                                }
                                return false;
                        }
                }
                return false;
        }

        /**
         * Advances one frame every second call; when frame is already past the sequence end, the
         * tick is forced to 2 so frame wraps to 0 at once.
         */
        public final void nextFrame() {
                frameTick = (byte) (frameTick + 1);
                switch (type) {
                        case 6:
                                if (frame >= GameData.effectSprites.sequences[index].length) {
                                        frameTick = 2;
                                        break;
                                }
                                break;
                        default:
                                if (frame >= sprite.sequenceLength(index)) {
                                        frameTick = 2;
                                        break;
                                }
                                break;
                }
                if (frameTick >= 2) {
                        frameTick = 0;
                        switch (type) {
                                case 6:
                                        frame++;
                                        if (frame >= GameData.effectSprites.sequences[index].length) {
                                                frame = 0;
                                                break;
                                        }
                                        break;
                                default:
                                        frame++;
                                        if (frame >= sprite.sequenceLength(index)) {
                                                frame = 0;
                                                break;
                                        }
                                        break;
                        }
                }
        }

        /**
         * Clearing sprite is what EffectPool.acquire checks to treat this slot as free again.
         */
        public final void reset() {
                moveTime = 0;
                frame = 0;
                frameTick = 0;
                sprite = null;
                target = null;
        }
}
