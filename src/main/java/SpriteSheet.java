/*
 * Loads a sheet of tiles and frames from a ".hy" resource and draws a frame as a set of flagged,
 * offset tiles cut from one image. It has no sequence table, so callers choose the frame id;
 * CompositeSprite uses these sheets as parts. release drops the image and tables, and
 * CompositeSprite.setPart calls it on a replaced part.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
        private short[][] tileInfo;
        private short[][][] frames;
        private Image image;
        private short flipFlags;
        private int drawX;
        private int drawY;
        private int tileId;

        private SpriteSheet(Image image, short[][] tileInfo, short[][][] frames) {
                this.tileInfo = tileInfo;
                this.frames = frames;
                this.image = image;
        }

        /**
         * Resources for this loader live under "/c/", so "arm" reads "/c/arm.hy".
         */
        public static SpriteSheet load(String path) {
                return loadFromPath("/c/" + path);
        }

        public static SpriteSheet loadFromPath(String fullPath) {
                // The stream is opened outside the try, but a missing resource only fails at the
                // first read inside it, so the method still returns null.
                DataInputStream dis = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream(String.valueOf(fullPath) + ".hy"));
                try {
                        // Counts are unsigned bytes, allowing up to 255 tiles, frames and parts
                        // per frame, while each entry is a big-endian short.
                        short[][] tileInfo = new short[dis.readUnsignedByte()][4];
                        for (int i = 0; i < tileInfo.length; i++) {
                                for (int j = 0; j < 4; j++) {
                                        tileInfo[i][j] = dis.readShort();
                                }
                        }
                        short[][][] frames = new short[dis.readUnsignedByte()][][];
                        for (int i2 = 0; i2 < frames.length; i2++) {
                                frames[i2] = new short[dis.readUnsignedByte()][4];
                                for (int j2 = 0; j2 < frames[i2].length; j2++) {
                                        for (int k = 0; k < 4; k++) {
                                                frames[i2][j2][k] = dis.readShort();
                                        }
                                }
                        }
                        dis.close();
                        return new SpriteSheet(ArrayReader.loadImage(fullPath), tileInfo, frames);
                } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                }
        }

        /**
         * Draws frame index with its parts offset from x and y, with no camera adjustment.
         */
        public final void draw(Graphics g, int index, int x, int y) {
                for (int j = 0; j < this.frames[index].length; j++) {
                        this.tileId = this.frames[index][j][0];
                        this.flipFlags = this.frames[index][j][1];
                        this.drawX = this.frames[index][j][2] + x;
                        this.drawY = this.frames[index][j][3] + y;
                        // Flags above 3 shift by the tile's dimensions swapped: x back by entry 0
                        // unless flag value 2 is set, and y back by entry 1 when flag value 1 is
                        // set. Flags 0 to 3 shift x back by entry 1 for flag value 1 and y back by
                        // entry 0 for flag value 2.
                        if (this.flipFlags > 3) {
                                this.drawX -= this.tileInfo[this.tileId][0];
                                if ((this.flipFlags & 2) != 0) {
                                        this.drawX += this.tileInfo[this.tileId][0];
                                }
                                if ((this.flipFlags & 1) != 0) {
                                        this.drawY -= this.tileInfo[this.tileId][1];
                                }
                        } else {
                                if ((this.flipFlags & 1) != 0) {
                                        this.drawX -= this.tileInfo[this.tileId][1];
                                }
                                if ((this.flipFlags & 2) != 0) {
                                        this.drawY -= this.tileInfo[this.tileId][0];
                                }
                        }
                        // Entries and flags go to the clipped draw without masking, unlike
                        // AnimatedSprite.draw.
                        HudRenderer.drawImageWithClipRect(g, this.image, this.tileInfo[this.tileId][2], this.tileInfo[this.tileId][3], this.tileInfo[this.tileId][1], this.tileInfo[this.tileId][0], this.flipFlags, this.drawX, this.drawY);
                }
        }

        /**
         * Afterwards draw fails on the nulled tables, so a released sheet must be replaced rather
         * than drawn.
         */
        public final void release() {
                this.image = null;
                this.tileInfo = (short[][]) null;
                this.frames = (short[][][]) null;
        }
}
