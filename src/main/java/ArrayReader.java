import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Reads and writes the game's data containers (big-endian; every count and row length a signed
 * short), and the small number helpers the game shares.
 */
public final class ArrayReader {
	private static final Random RND = new Random();

	private ArrayReader() {
	}

	public static short[][] readShort2D(DataInputStream in) throws IOException {
		short[][] rows = new short[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new short[in.readShort()];
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = in.readShort();
			}
		}
		return rows;
	}

	public static short[][][] readShort3D(DataInputStream in) throws IOException {
		short[][][] blocks = new short[in.readShort()][][];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = readShort2D(in);
		}
		return blocks;
	}

	public static byte[][] readByte2D(DataInputStream in) throws IOException {
		byte[][] rows = new byte[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = readBytes(in);
		}
		return rows;
	}

	public static byte[][][] readByte3D(DataInputStream in) throws IOException {
		byte[][][] blocks = new byte[in.readShort()][][];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = readByte2D(in);
		}
		return blocks;
	}

	public static String[] readStrings(DataInputStream in) throws IOException {
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readUTF();
		}
		return strings;
	}

	public static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readShort()];
		in.readFully(bytes);
		return bytes;
	}

	public static boolean[] readBooleans(DataInputStream in) throws IOException {
		boolean[] values = new boolean[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readBoolean();
		}
		return values;
	}

	public static void writeShort2D(DataOutputStream out, short[][] rows) throws IOException {
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++) {
			out.writeShort(rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				out.writeShort(rows[i][j]);
			}
		}
	}

	public static void writeShort3D(DataOutputStream out, short[][][] blocks) throws IOException {
		out.writeShort(blocks.length);
		for (int i = 0; i < blocks.length; i++) {
			writeShort2D(out, blocks[i]);
		}
	}

	public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	public static void writeBooleans(DataOutputStream out, boolean[] values) throws IOException {
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeBoolean(values[i]);
		}
	}

	/** A signed 16-bit value stored as two bytes, high first; FF FF is -1. */
	public static int readIndex(byte hi, byte lo) {
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	/** A random number from min to max, both included. */
	public static int randomRange(int min, int max) {
		return min + Math.abs(RND.nextInt() % (max - min + 1));
	}

	/** Bearing in whole degrees 0..359 on screen axes: 0 right, 90 down, 180 left, 270 up. */
	public static int angleTo(int dx, int dy) {
		int angle = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
		return angle < 0 ? angle + 360 : angle % 360;
	}

	/** Sine of deg degrees, times 1024. */
	public static int sin(int deg) {
		return (int) Math.round(1024 * Math.sin(Math.toRadians(deg)));
	}

	/** Cosine of deg degrees, times 1024. */
	public static int cos(int deg) {
		return (int) Math.round(1024 * Math.cos(Math.toRadians(deg)));
	}

	public static int compare(int a, int b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	public static int scaleByLevel(int base, int level) {
		return base * level;
	}

	/** The PNG image at path + ".png", or null where there is none. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path + ".png");
		} catch (Exception e) {
			return null;
		}
	}
}
