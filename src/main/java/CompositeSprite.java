/*
 * Draws a battle unit whose frames are assembled from several SpriteSheet parts. animFrames maps a
 * sequence and frame to a composite frame id. partFrames lists, for that id, which part sheet to
 * use, which of its frames, and an offset. The same id indexes the inherited hitBoxes, so hit
 * tests follow the frame shown. draw and drawFrame convert to screen space by subtracting the
 * camera, while drawAt draws at the given position as is.
 */
import javax.microedition.lcdui.Graphics;

public abstract class CompositeSprite extends BattleUnit {
        /**
         * Part sheets, indexed by entry 0 of each partFrames row and replaced through setPart.
         */
        public SpriteSheet[] parts;
        /**
         * Per composite frame, rows of part index, part frame (read as 0 to 255), x offset and y
         * offset.
         */
        public byte[][][] partFrames;
        public short[][] animFrames;
        private int currentFrame;
        private int dx;
        private int dy;

        /**
         * The replaced sheet is released first, which nulls its tables, so it must not still be
         * drawn through another holder.
         */
        public final void setPart(int index, SpriteSheet sheet) {
                if (this.parts[index] != null) {
                        this.parts[index].release();
                }
                this.parts[index] = sheet;
        }

        @Override
        public void draw(Graphics g) {
                this.currentFrame = this.animFrames[this.sequence][this.frame];
                for (int j = 0; j < this.partFrames[this.currentFrame].length; j++) {
                        this.dx = (this.x + this.partFrames[this.currentFrame][j][2]) - GameView.cameraX;
                        this.dy = (this.y + this.partFrames[this.currentFrame][j][3]) - GameView.cameraY;
                        this.parts[this.partFrames[this.currentFrame][j][0]].draw(g, this.partFrames[this.currentFrame][j][1] & 255, this.dx, this.dy);
                }
        }

        public final void drawFrame(Graphics g, int action, int frame, int x, int y) {
                this.currentFrame = this.animFrames[action][frame];
                for (int j = 0; j < this.partFrames[this.currentFrame].length; j++) {
                        this.dx = (this.partFrames[this.currentFrame][j][2] + x) - GameView.cameraX;
                        this.dy = (this.partFrames[this.currentFrame][j][3] + y) - GameView.cameraY;
                        this.parts[this.partFrames[this.currentFrame][j][0]].draw(g, this.partFrames[this.currentFrame][j][1] & 255, this.dx, this.dy);
                }
        }

        public final void drawAt(Graphics g, int action, int frame, int x, int y) {
                this.currentFrame = this.animFrames[action][frame];
                for (int j = 0; j < this.partFrames[this.currentFrame].length; j++) {
                        this.dx = this.partFrames[this.currentFrame][j][2] + x;
                        this.dy = this.partFrames[this.currentFrame][j][3] + y;
                        this.parts[this.partFrames[this.currentFrame][j][0]].draw(g, this.partFrames[this.currentFrame][j][1] & 255, this.dx, this.dy);
                }
        }

        public final void release() {
        }

        public final int sequenceLength(int index) {
                return this.animFrames[index].length;
        }

        /**
         * Looks up the box of any sequence frame, not just the current one; AnimEffect uses it to
         * place an effect's area.
         */
        public final short getHitBoxOf(int action, int frame, int index) {
                return this.hitBoxes[this.animFrames[action][frame]][index];
        }

        public final short getHitBox(int index) {
                return this.hitBoxes[this.animFrames[this.sequence][this.frame]][index];
        }

        /**
         * Reads the sequence length through a Hero cast, so it only runs on Hero instances; a
         * frame past the end forces a step that wraps it to 0.
         */
        public final void advanceAnimation() {
                this.frameTick++;
                if (this.frame >= ((Hero) this).animFrames[this.sequence].length) {
                        this.frameTick = this.frameDelay;
                }
                if (this.frameTick >= this.frameDelay) {
                        this.frameTick = 0;
                        stepFrame();
                }
        }

        public final void stepFrame() {
                // For type 6, keyStack[1] counts frame steps once it is non-negative.
                if (this.type == 6 && KeyMath.keyStack[1] >= 0) {
                        KeyMath.keyStack[1]++;
                }
                // With loop set, the last frame is held: a 4-frame sequence at frame 3 stays
                // there. Otherwise frame wraps to 0.
                if (!this.loop || this.frame != this.animFrames[this.sequence].length - 1) {
                        this.frame++;
                        if (this.frame >= this.animFrames[this.sequence].length) {
                                this.frame = 0;
                        }
                }
        }
}
