/*
 * Loads a compact ".hy" sprite whose tables are stored as bytes and passes the tile, frame and
 * sequence tables, with the image, to the Actor constructor. isVisible reports whether the actor
 * is not hidden.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ByteSpriteSheet extends Actor {
        private ByteSpriteSheet(Image image, byte[][] tileInfo, byte[][][] frames, byte[][] sequences) {
                super(image, tileInfo, frames, sequences, null);
        }

        public final void onData(byte[] data) {
        }

        public final void update() {
        }

        public final boolean isVisible() {
                return !this.hidden;
        }

        /**
         * Counts are read as unsigned bytes, so each table holds at most 255 entries, while the
         * entries themselves are signed bytes. Any exception, such as a missing resource, prints
         * its trace and yields null.
         */
        public static ByteSpriteSheet load(String path) {
                try {
                        DataInputStream dis = new DataInputStream(Midlet.instance.getClass().getResourceAsStream(String.valueOf(path) + ".hy"));
                        byte[][] tileInfo = new byte[dis.readUnsignedByte()][4];
                        for (int i = 0; i < tileInfo.length; i++) {
                                for (int j = 0; j < 4; j++) {
                                        tileInfo[i][j] = dis.readByte();
                                }
                        }
                        byte[][][] frames = new byte[dis.readUnsignedByte()][][];
                        for (int i2 = 0; i2 < frames.length; i2++) {
                                frames[i2] = new byte[dis.readUnsignedByte()][4];
                                for (int j2 = 0; j2 < frames[i2].length; j2++) {
                                        for (int k = 0; k < 4; k++) {
                                                frames[i2][j2][k] = dis.readByte();
                                        }
                                }
                        }
                        byte[][] frameIndices = new byte[dis.readUnsignedByte()][];
                        for (int i3 = 0; i3 < frameIndices.length; i3++) {
                                // Same run-length layout as the short-based loader: the first half
                                // holds repeat counts and the second half frame ids, so [3, 0]
                                // expands to [0, 0, 0].
                                byte[] temp = new byte[dis.readUnsignedByte()];
                                int n = 0;
                                for (int j3 = 0; j3 < temp.length; j3++) {
                                        temp[j3] = dis.readByte();
                                        if (j3 < (temp.length >> 1)) {
                                                n += temp[j3];
                                        }
                                }
                                frameIndices[i3] = new byte[n];
                                int pos = 0;
                                for (int i4 = 0; i4 < (temp.length >> 1); i4++) {
                                        for (int j4 = 0; j4 < temp[i4]; j4++) {
                                                frameIndices[i3][pos++] = temp[(temp.length >> 1) + i4];
                                        }
                                }
                        }
                        dis.close();
                        return new ByteSpriteSheet(ArrayReader.loadImage(path), tileInfo, frames, frameIndices);
                } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                }
        }
}
