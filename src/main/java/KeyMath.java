/*
 * Shared input and text-metric helpers: a buffer of recent keys, a table pairing key codes with
 * bound values, lookups between key codes and table slots, font metrics, and the colour codes for
 * dialog text escapes. keyCodeTable stores (code, value) pairs, so slot i has its code at 2i and
 * its value at 2i + 1. getKeyValue, setKeyValue and resetKeyTable work on that layout, while
 * keyCodeToIndex and getPressedKeyIndex return slot numbers into it.
 */
import javax.microedition.lcdui.Font;

public final class KeyMath {
    /**
     * Doubles with a shift; for example, 7 gives 14.
     */
    public static int twice(int value) { return value << 1; }

    public static long[] keyTable = new long[3];
    /**
     * Five (code, value) pairs, newest first, with -1 marking an empty slot.
     */
    public static int[] keyStack = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    public static short[] keyCodeTable = new short[] { 0x0010, -1, 0x0008, -1, 0x0004, -1, 0x0002, -1, 0x0001, -1, 4096, -1, 8192, -1, 1024, -1, 2048, -1, 512, -1, 32, -1, 64, -1, 128, -1, 256, -1, 16400, 0, 16384, -1 };

    /**
     * Runs only while GameView.state is 1, and ignores codes 5 and 6. It pushes keyCode with value
     * 0 to the front, moves older pairs back two places and drops the oldest pair; when slot 0 is
     * negative it writes in place. Then a 0 in slot 3 becomes 1. For example, [7,0,-1..] plus 9
     * gives [9,0,7,1,-1..].
     */
    public static void recordKey(int keyCode, int keyValue) {
        if (GameView.state != 1 || (keyCode == 5 || keyCode == 6)) {
            return;
        }

        int[] sorted = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        if (keyStack[0] >= 0) {
            System.arraycopy(keyStack, 0, sorted, 2, sorted.length-2);
        } else {
            sorted = keyStack;
        }

        sorted[0] = keyCode;
        sorted[1] = 0;
        keyStack = null;
        keyStack = sorted;

        if (keyStack[3] == 0) {
            keyStack[3] = 1;
        }
    }

    /**
     * Checks only the newest code in slot 0. On a match it returns slot 3, the value of the pair
     * behind it, if that is non-negative, and otherwise -1.
     */
    public static long findKeyValue(int n, int n2) {
        return (keyStack[0] == n && keyStack[3] >= 0) ? (long)keyStack[3] : -1;
    }

    public static int getKeyValue(int n) {
        // Value half of slot n's pair. A negative n gives -1.
        return (n < 0) ? -1 : keyCodeTable[(n << 1) + 1];
    }

    /**
     * Reverse of the code column of keyCodeTable; for example, 4096 sits at index 10, so it is
     * slot 5. Unknown codes give -1.
     */
    public static int keyCodeToIndex(int keyCode) {
        int idx = -1;
        switch (keyCode) {
            case 16400:
                idx = 14;
                break;
            case 4096:
                idx = 5;
                break;
            case 8192:
                idx = 6;
                break;
            case 1024:
                idx = 7;
                break;
            case 2048:
                idx = 8;
                break;
            case 512:
                idx = 9;
                break;
            case 32:
                idx = 10;
                break;
            case 64:
                idx = 11;
                break;
            case 128:
                idx = 12;
                break;
            case 256:
                idx = 13;
                break;
            case 16384:
                idx = 15;
                break;
            case 1:
                idx = 4;
                break;
            case 2:
                idx = 3;
                break;
            case 4:
                idx = 2;
                break;
            case 8:
                idx = 1;
                break;
            case 16:
                idx = 0;
                break;
        }
        return idx;
    }

    /**
     * Tests held keys in slot order and returns the first match, so when several keys are held the
     * lowest slot wins. Returns -1 if none are held.
     */
    public static int getPressedKeyIndex() {
        int n = -1;
        if (GameScreen.isKeyHeld(16)) {
            n = 0;
        } else if (GameScreen.isKeyHeld(8)) {
            n = 1;
        } else if (GameScreen.isKeyHeld(4)) {
            n = 2;
        } else if (GameScreen.isKeyHeld(2)) {
            n = 3;
        } else if (GameScreen.isKeyHeld(1)) {
            n = 4;
        } else if (GameScreen.isKeyHeld(4096)) {
            n = 5;
        } else if (GameScreen.isKeyHeld(8192)) {
            n = 6;
        } else if (GameScreen.isKeyHeld(1024)) {
            n = 7;
        } else if (GameScreen.isKeyHeld(2048)) {
            n = 8;
        } else if (GameScreen.isKeyHeld(512)) {
            n = 9;
        } else if (GameScreen.isKeyHeld(32)) {
            n = 10;
        } else if (GameScreen.isKeyHeld(64)) {
            n = 11;
        } else if (GameScreen.isKeyHeld(128)) {
            n = 12;
        } else if (GameScreen.isKeyHeld(256)) {
            n = 13;
        } else if (GameScreen.isKeyHeld(16400)) {
            n = 14;
        } else if (GameScreen.isKeyHeld(16384)) {
            n = 15;
        }
        return n;
    }

    public static void setKeyValue(int n, int n2) {
        // Writes the value half of slot n, truncated to a short.
        keyCodeTable[(n << 1) + 1] = (short)n2;
    }

    public static void resetKeyTable() {
        // Defaults give -1 for every value except slot 14's, which is 0. A new array replaces the
        // old one rather than being filled in place.
        short[] sorted = new short[] { 0x0010, -1, 0x0008, -1, 0x0004, -1, 0x0002, -1, 0x0001, -1, 4096, -1, 8192, -1, 1024, -1, 2048, -1, 512, -1, 32, -1, 64, -1, 128, -1, 256, -1, 16400, 0, 16384, -1 };
        keyCodeTable = null;
        keyCodeTable = sorted;
    }

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final byte fontHeight = (byte)font.getHeight();
    /**
     * Measured on a single full-width character, so dialog layout uses fixed full-width cells.
     */
    public static final byte charWidth = (byte)font.charWidth('\u6211');
    /**
     * Subtracted from a y position to centre text vertically on it.
     */
    public static final byte halfFontHeight = (byte)(fontHeight>>1);

    /**
     * Maps the code character after a backslash escape to a colour. Digits 0 to 7 give fixed
     * colours; 'd' and any other character return def, which callers pass as the current text
     * colour.
     */
    public static final int colorFor(char c, int def) {
        switch (c) {
            case '0':
                return 0xffffff;
            case '1':
                return 0xff0000;
            case '2':
                return 0xffff00;
            case '3':
                return 0x10fe6a;
            case '4':
                return 0xb2affa;
            case '5':
                return 0x00ff00;
            case '6':
                return 0xc87aff;
            case '7':
                return 0xffe719;
            case 'd':
                return def;
        }

        return def;
    }
}
