/*
 * Loads and draws a sprite from a ".hy" resource with three tables: tiles cut from one image,
 * frames built from positioned and flagged tiles, and sequences listing frame ids. draw renders
 * the current frame of the current sequence at the actor position, while drawAt, advance and
 * stepFrame move through the frames. drawTile and drawFrameAt draw a single tile or frame
 * directly. release drops all tables and the image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Actor {
        /**
         * Per tile, entries 2, 3, 1 and 0 are passed in that order to the clipped draw; entry 1 is
         * returned as the width and entry 0 as the height.
         */
        private short[][] tiles;
        /**
         * Per frame, a list of parts, each holding a tile id, flip flags, an x offset and a y
         * offset.
         */
        private short[][][] frames;
        /**
         * Per sequence, the frame ids to show in order, already expanded from the run-length form.
         */
        private short[][] sequences;
        private byte mType;
        private int xF;
        private int yF;
        private int tileId;
        private int cacheFrame;

        private AnimatedSprite(Image image, short[][] tileInfo, short[][][] frames, short[][] sequences) {
                super(image);
                this.tiles = tileInfo;
                this.frames = frames;
                this.sequences = sequences;
                this.kind = 9;
        }

        public final void onData(byte[] data) {
        }

        public final void update() {
        }

        public final boolean isVisible() {
                return !this.hidden;
        }

        /**
         * Any exception, such as a missing resource or data that ends early, prints its trace and
         * yields null. All counts and entries are read as big-endian shorts.
         */
        public static AnimatedSprite load(String path) {
                try {
                        DataInputStream dis = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream(String.valueOf(path) + ".hy"));
                        short[][] tileInfo = new short[dis.readShort()][4];
                        for (int i = 0; i < tileInfo.length; i++) {
                                for (int j = 0; j < 4; j++) {
                                        tileInfo[i][j] = dis.readShort();
                                }
                        }
                        short[][][] frames = new short[dis.readShort()][][];
                        for (int i2 = 0; i2 < frames.length; i2++) {
                                frames[i2] = new short[dis.readShort()][4];
                                for (int j2 = 0; j2 < frames[i2].length; j2++) {
                                        for (int k = 0; k < 4; k++) {
                                                frames[i2][j2][k] = dis.readShort();
                                        }
                                }
                        }
                        short[][] frameIndices = new short[dis.readShort()][];
                        for (int i3 = 0; i3 < frameIndices.length; i3++) {
                                // Each sequence record is a run-length table: the first half holds
                                // repeat counts and the second half the frame ids they apply to.
                                short[] temp = new short[dis.readShort()];
                                int n = 0;
                                for (int j3 = 0; j3 < temp.length; j3++) {
                                        temp[j3] = dis.readShort();
                                        if (j3 < (temp.length >> 1)) {
                                                n += temp[j3];
                                        }
                                }
                                // Example: temp [2, 1, 5, 9] gives counts 2 and 1 for ids 5 and 9,
                                // so n is 3 and the sequence becomes [5, 5, 9]. With an odd
                                // length, the last value is never read.
                                frameIndices[i3] = new short[n];
                                int pos = 0;
                                for (int i4 = 0; i4 < (temp.length >> 1); i4++) {
                                        for (int j4 = 0; j4 < temp[i4]; j4++) {
                                                frameIndices[i3][pos++] = temp[(temp.length >> 1) + i4];
                                        }
                                }
                        }
                        dis.close();
                        return new AnimatedSprite(ArrayReader.loadImage(path), tileInfo, frames, frameIndices);
                } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                }
        }

        /**
         * Positions are the actor x and y with no camera offset, and a hidden sprite draws
         * nothing.
         */
        public final void draw(Graphics g) {
                if (this.hidden) {
                        return;
                }
                this.cacheFrame = this.sequences[this.sequence][this.frame];
                for (int j = 0; j < this.frames[this.cacheFrame].length; j++) {
                        this.tileId = this.frames[this.cacheFrame][j][0];
                        this.xF = this.x + this.frames[this.cacheFrame][j][2];
                        this.yF = this.y + this.frames[this.cacheFrame][j][3];
                        // For flags above 3, the anchor shift uses the tile's dimensions swapped:
                        // x moves back by entry 0 unless flag value 2 is set, and y moves back by
                        // entry 1 when flag value 1 is set.
                        if (this.frames[this.cacheFrame][j][1] > 3) {
                                this.xF -= this.tiles[this.tileId][0];
                                if ((this.frames[this.cacheFrame][j][1] & 2) != 0) {
                                        this.xF += this.tiles[this.tileId][0];
                                }
                                if ((this.frames[this.cacheFrame][j][1] & 1) != 0) {
                                        this.yF -= this.tiles[this.tileId][1];
                                }
                        } else {
                                // For flags 0 to 3, flag value 1 shifts x back by the width and
                                // flag value 2 shifts y back by the height; flags 1 with width 16
                                // and offset 4 at x 100 draws at 88.
                                if ((this.frames[this.cacheFrame][j][1] & 1) != 0) {
                                        this.xF -= this.tiles[this.tileId][1];
                                }
                                if ((this.frames[this.cacheFrame][j][1] & 2) != 0) {
                                        this.yF -= this.tiles[this.tileId][0];
                                }
                        }
                        // Each value is masked with 255, so stored entries are used as 0 to 255.
                        HudRenderer.drawClippedImage(g, this.image, this.tiles[this.tileId][2] & 255, this.tiles[this.tileId][3] & 255, this.tiles[this.tileId][1] & 255, this.tiles[this.tileId][0] & 255, this.frames[this.cacheFrame][j][1] & 255, this.xF, this.yF);
                }
        }

        /**
         * Restarts at the first frame only when the sequence differs from the current one, then
         * draws and steps one frame, so each call shows the next frame regardless of frameDelay.
         */
        public final void drawAt(Graphics g, int x, int y, int index) {
                this.x = x;
                this.y = y;
                if (this.sequence != index) {
                        this.frame = 0;
                        this.sequence = index;
                }
                draw(g);
                stepFrame();
        }

        public final int frameCount(int index) {
                return this.sequences[index].length;
        }

        /**
         * Steps once every frameDelay calls; a frame index already past the sequence end forces an
         * immediate step, which wraps it to 0.
         */
        public final void advance() {
                this.frameTick++;
                if (this.frame >= this.sequences[this.sequence].length) {
                        this.frameTick = this.frameDelay;
                }
                if (this.frameTick >= this.frameDelay) {
                        this.frameTick = 0;
                        stepFrame();
                }
        }

        public final void stepFrame() {
                this.frame++;
                if (this.frame >= this.sequences[this.sequence].length) {
                        this.frame = 0;
                }
        }

        /**
         * Afterwards the tables and image are null, so no draw method may be called on this sprite
         * again.
         */
        public final void release() {
                this.tiles = (short[][]) null;
                this.frames = (short[][][]) null;
                this.sequences = (short[][]) null;
                this.image = null;
        }

        /**
         * Unlike draw, this passes the tile entries and the flags unmasked.
         */
        public final void drawTile(Graphics g, int index, int x, int y, int mirror) {
                HudRenderer.drawImageWithClipRect(g, this.image, this.tiles[index][2], this.tiles[index][3], this.tiles[index][1], this.tiles[index][0], mirror, x, y);
        }

        public final int getTileWidth(int index) {
                return this.tiles[index][1];
        }

        public final int getTileHeight(int index) {
                return this.tiles[index][0];
        }

        /**
         * Draws frame id action directly, with no sequence lookup and no actor or camera offset;
         * the flags are narrowed to a byte first.
         */
        public final void drawFrameAt(Graphics g, int action, int x, int y) {
                for (int j = 0; j < this.frames[action].length; j++) {
                        this.xF = this.frames[action][j][2] + x;
                        this.yF = this.frames[action][j][3] + y;
                        this.mType = (byte) this.frames[action][j][1];
                        this.tileId = this.frames[action][j][0];
                        if (this.mType > 3) {
                                this.xF -= this.tiles[this.tileId][0];
                                if ((this.mType & 2) != 0) {
                                        this.xF += this.tiles[this.tileId][0];
                                }
                                if ((this.mType & 1) != 0) {
                                        this.yF -= this.tiles[this.tileId][1];
                                }
                        } else {
                                if ((this.mType & 1) != 0) {
                                        this.xF -= this.tiles[this.tileId][1];
                                }
                                if ((this.mType & 2) != 0) {
                                        this.yF -= this.tiles[this.tileId][0];
                                }
                        }
                        HudRenderer.drawImageWithClipRect(g, this.image, this.tiles[this.tileId][2] & 255, this.tiles[this.tileId][3] & 255, this.tiles[this.tileId][1] & 255, this.tiles[this.tileId][0] & 255, this.mType, this.xF, this.yF);
                }
        }

        public byte side;
        public short fileId;
}
