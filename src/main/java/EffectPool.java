/**
 * Keeps one shared pool of AnimEffect objects. history holds the instances, vector records the
 * history index of each acquired effect in acquisition order, and lastElement counts them;
 * updateAll moves and advances each recorded effect. acquire first grows both arrays by five once
 * lastElement reaches capacity. It then returns the first slot that is empty or whose effect has
 * no sprite, creating the object if needed, or null when none is free. Callers set a sprite
 * through init at once, since a slot without one is handed out again. spawn plays an effect-sheet
 * sequence for its length times frameDelay, pinned to the target. resetAll resets every effect and
 * drops the singleton, so the next getInstance builds a fresh pool.
 */
public final class EffectPool {
        public AnimEffect[] history;
        public short[] vector;
        public int lastElement;
        private static EffectPool instance;

        private EffectPool() {
                this.history = new AnimEffect[10];
                this.vector = new short[10];
                this.lastElement = 0;
        }

        public static EffectPool getInstance() {
                if (instance == null) {
                        instance = new EffectPool();
                }
                return instance;
        }

        public final void resetAll() {
                int i;
                for (i = 0; i < this.history.length; i++) {
                        if (this.history[i] != null) {
                                this.history[i].reset();
                        }
                }
                instance = null;
                this.lastElement = 0;
        }

        public final AnimEffect acquire() {
                int i;
                if (this.lastElement >= this.history.length) {
                        AnimEffect[] temp = new AnimEffect[(this.history.length + 5)];
                        short[] temp2 = new short[(this.history.length + 5)];
                        System.arraycopy(this.history, 0, temp, 0, this.history.length);
                        System.arraycopy(this.vector, 0, temp2, 0, this.vector.length);
                        this.history = temp;
                        this.vector = temp2;
                }
                for (i = 0; i < this.history.length; i++) {
                        if (this.history[i] == null || this.history[i].sprite == null) {
                                if (this.history[i] == null) {
                                        this.history[i] = new AnimEffect();
                                }
                                this.vector[this.lastElement] = (short) i;
                                this.lastElement++;
                                return this.history[i];
                        }
                }
                return null;
        }

        public final void updateAll() {
                for (int i = 0; i < this.lastElement; i++) {
                        this.history[this.vector[i]].move();
                        this.history[this.vector[i]].nextFrame();
                }
        }

        public final void spawn(Actor target, int action) {
                spawnWithLength(target, action, GameData.effectSprites.sequences[action].length * GameData.effectSprites.frameDelay);
        }

        public final void spawnWithLength(Actor target, int action, int moveTime) {
                AnimEffect effect = acquire();
                effect.init(GameData.effectSprites, action, -1, 0, 0, 0, 0, moveTime, 0);
                effect.setEffect(6, -1, 3, 0, 0);
                effect.target = target;
        }
}
