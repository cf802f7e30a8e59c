/*
 * Wraps the Graphics of an image, so a paint call still draws while each text call is logged.
 * drawString, drawSubstring, drawChars and drawChar add their text to strings, and drawChar also
 * logs the char and its position to chars. drawImage recognises the digit strips in GameData.icons
 * and turns the clipped cell into a digit, merging a number's right-to-left draws into one entry.
 * all joins the log in draw order.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that paints into a real image and keeps every string drawn with the device font, and
 * every number drawn from the digit strips /u/n0../u/n6 (read back from the cell each draw cuts).
 */
final class TextRecorder extends Graphics {
	/**
	 * One cell width in pixels per strip, indexed like GameData.icons; the cell index is how many
	 * widths the strip is shifted left of the clip.
	 */
	private static final int[] CELL_WIDTHS = { 17, 6, 6, 15, 10, 5, 24 };
	final List<String> strings = new ArrayList<String>();
	/** Every drawChar as {char, x, y}. */
	final List<int[]> chars = new ArrayList<int[]>();
	private final Graphics g;
	/**
	 * Clip x and y of the last digit drawn, -1 until there is one; together they decide whether
	 * the next digit joins the same number.
	 */
	private int lastDigitX = -1;
	private int lastDigitY = -1;

	TextRecorder(Image image) {
		g = image.getGraphics();
	}

	/**
	 * Joins with no separator, so a contains check can match text that was split across draw
	 * calls.
	 */
	String all() {
		return String.join("", strings);
	}

	public void drawString(String s, int x, int y, int anchor) {
		strings.add(s);
		g.drawString(s, x, y, anchor);
	}

	public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
		strings.add(s.substring(offset, offset + len));
		g.drawSubstring(s, offset, len, x, y, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		strings.add(new String(data, offset, length));
		g.drawChars(data, offset, length, x, y, anchor);
	}

	/**
	 * Keeps x and y as passed, before any anchor adjustment; these are the values ResultBoxTest
	 * compares.
	 */
	public void drawChar(char c, int x, int y, int anchor) {
		strings.add(String.valueOf(c));
		chars.add(new int[] { c, x, y });
		g.drawChar(c, x, y, anchor);
	}

	/**
	 * These methods pass straight to the image's Graphics, so clip, colour and translation live in
	 * one place, where drawImage reads the clip.
	 */
	public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
	public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
	public void drawImage(Image i, int x, int y, int anchor) {
		for (int k = 0; k < GameData.icons.length; k++) {
			if (i != null && i == GameData.icons[k]) {
				// The strip is drawn shifted left so the wanted cell lies under the clip. For
				// example, with width 6, x 90 and clip x 120, cell = 30 / 6 = 5.
				int cell = (g.getClipX() - x) / CELL_WIDTHS[k];
				// Cell 10 is logged as "/" and any higher cell as "x".
				String c = cell < 10 ? String.valueOf(cell) : (cell == 10 ? "/" : "x");
				// numbers are drawn from their last digit leftwards
				if (y == lastDigitY && g.getClipX() < lastDigitX && !strings.isEmpty()) {
					// Same row and left of the last digit, so this digit is prefixed to the last
					// entry: 2 drawn, then 1 to its left, gives "12".
					strings.set(strings.size() - 1, c + strings.get(strings.size() - 1));
				} else {
					strings.add(c);
				}
				lastDigitX = g.getClipX();
				lastDigitY = y;
				// Stop at the first strip that matches.
				break;
			}
		}
		// Whether or not the image was a strip, it is drawn, so the painted image stays complete.
		g.drawImage(i, x, y, anchor);
	}
	public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
	public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
	public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
	public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
	public int getBlueComponent() { return g.getBlueComponent(); }
	public int getClipHeight() { return g.getClipHeight(); }
	public int getClipWidth() { return g.getClipWidth(); }
	public int getClipX() { return g.getClipX(); }
	public int getClipY() { return g.getClipY(); }
	public int getColor() { return g.getColor(); }
	public Font getFont() { return g.getFont(); }
	public int getGrayScale() { return g.getGrayScale(); }
	public int getGreenComponent() { return g.getGreenComponent(); }
	public int getRedComponent() { return g.getRedComponent(); }
	public int getStrokeStyle() { return g.getStrokeStyle(); }
	public int getTranslateX() { return g.getTranslateX(); }
	public int getTranslateY() { return g.getTranslateY(); }
	public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
	public void setColor(int rgb) { g.setColor(rgb); }
	public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
	public void setFont(Font font) { g.setFont(font); }
	public void setGrayScale(int v) { g.setGrayScale(v); }
	public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
	public void translate(int x, int y) { g.translate(x, y); }
	public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { g.drawRegion(i, sx, sy, w, h, t, x, y, anchor); }
	public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) { g.drawRGB(rgb, off, scan, x, y, w, h, alpha); }
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
	public void copyArea(int sx, int sy, int w, int h, int x, int y, int anchor) { g.copyArea(sx, sy, w, h, x, y, anchor); }
	public int getDisplayColor(int rgb) { return g.getDisplayColor(rgb); }
}
