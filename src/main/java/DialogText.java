/*
 * Keeps one shared dialog box that reveals its text one character at a time and pages through it.
 * setText and the other set methods choose a mode, store the characters and reset the paging
 * counters. drawText is called every frame: it first steps the reveal state, then paints the box
 * for the current mode. advanceText, driven by a key press, either finishes the current page at
 * once or moves on to the next one. A backslash followed by a code character switches the drawing
 * colour through KeyMath.colorFor, and the reveal skips these escapes so they never count as
 * visible characters. dispatchTrigger matches a trigger table, loaded on first construction, to
 * set up an animated portrait, and returns a code that matches the dialog mode values.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class DialogText {

    // text config
    private char[] text;

    // two-line config
    private char[] secondLine;

    // face config
    private char[] sideText;
    /**
     * Glyph indices handed to HudRenderer.drawGlyphs on the second row of modes 7 and 10.
     */
    private short[] faces;

    // caption config
    private String caption;

    // impl - char count
    private int readPos;

    // paging config
    private int pageLength;
    /**
     * Number of character cells that fit in the text area. With a 210-px area and 12-px characters
     * this is 17, which makes pageLength 34.
     */
    private int charsPerRow;
    /**
     * Leftover pixels of the area, halved so the rows are centred. For example, (210 - 12*17) >> 1
     * = 3.
     */
    private int xOffset;

    // text state
    private int state;

    // internal paging
    private int charCounter;
    /**
     * Index into text where the current page begins. Mode 9 reuses it as a row index into
     * GameData.chestLoot.
     */
    private int pageStart;

    // animation
    private int blinkTimer;

    // color config
    private int textColor;
    /**
     * Colour of the face glyph row in modes 7 and 10.
     */
    private int accentColor;
    /**
     * Colour set by the last escape that was drawn. advanceText copies it into textColor on a page
     * turn, so a colour still active at the end of one page carries over to the next.
     */
    private int savedColor;
    /**
     * Colour of the caption string drawn by drawCaption.
     */
    private int captionColor;

    // visibility config
    private byte mode;

    /**
     * Shown in a tab above the box in modes -1 and 0 when it is not empty. setText never clears
     * it, so it stays until setTextWithTitle replaces it.
     */
    private String title;

    /**
     * Frames left to show the caption. drawCaption counts it down.
     */
    private int captionTimer;

    /**
     * Page turns since the last set call. It is reset by the set methods and incremented in
     * advanceText.
     */
    private int advanceCount;
    /**
     * Rows read from a resource. dispatchTrigger matches columns 0 and 1 against type and subType,
     * and uses column 2 as the sprite file id and column 3 as the side.
     */
    public static byte[][] triggerTable;

    /**
     * The single shared dialog object handed out by getInstance.
     */
    private static DialogText instance;

    /**
     * Private, so getInstance is the only way to build the object. The static trigger table is
     * loaded only while it is still null, and a failed read is only logged, which leaves it null.
     */
    private DialogText() {
        this.state = 0;
        this.blinkTimer = 0;
        this.mode = 0;
        this.title = "";
        this.captionTimer = 0;
        this.textColor = 0xFFFFFF;
        this.accentColor = 0xFFFFFF;
        this.savedColor = 0xFFFFFF;
        if (DialogText.triggerTable == null) {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));
            try {
                DialogText.triggerTable = ArrayReader.readByte2D(dataInputStream);
                dataInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lazily creates and returns the one shared instance.
     */
    public static DialogText getInstance() {
        if (DialogText.instance == null) {
            DialogText.instance = new DialogText();
        }
        return DialogText.instance;
    }

    /**
     * The first switch reveals one more visible character per call in state 0 and runs the blink
     * timer in state 1. The second switch paints according to mode, and modes -1 and 0 fall
     * through into the paged text drawing.
     */
    public final void drawText(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                // An escape takes two slots, the backslash and its code, so readPos jumps past
                // both and then past the visible character that follows. For "\1AB", readPos goes
                // from 0 to 3 while charCounter counts only 1.
                if (this.text[this.readPos] == '\\') {
                    this.readPos += 2;
                }
                ++this.readPos;
                ++this.charCounter;
                // The page is full when the visible count reaches a multiple of pageLength (two
                // rows), or when the whole text is out. State 1 then waits for a key.
                if (this.charCounter % this.pageLength == 0 || this.readPos == this.text.length) {
                    this.state = 1;
                    break;
                }
                break;
            }

            case 1: {
                // Cycles through 0..10, one step per frame. The arrow below is drawn only at
                // 6..10, so it shows in 5 of every 11 frames.
                this.blinkTimer = ((++this.blinkTimer > 10) ? 0 : this.blinkTimer);
                break;
            }
        }
        switch (this.mode) {
            // Portrait mode: the sprite is placed at the left or right edge by its side value,
            // drawn, and stepped one frame before the title and text are drawn.
            case -1: {
                if (GameMenu.uiTileSet != null) {
                    switch (GameMenu.uiTileSet.side) {
                        case 0: {
                            GameMenu.uiTileSet.setPosition(0, 260);
                            break;
                        }
                        case 1: {
                            GameMenu.uiTileSet.setPosition(240, 260);
                            break;
                        }
                    }
                    GameMenu.uiTileSet.draw(graphics);
                    GameMenu.uiTileSet.advance();
                }
                // falls through to the title and text drawing
            }

            case 0: {
                // The tab goes on the side away from the portrait. Side 0 puts the portrait at x 0
                // and the tab flush with the right edge, side 1 does the reverse, and with no
                // sprite the tab sits on the left.
                if (!this.title.equals("")) {
                    if (GameMenu.uiTileSet != null) {
                        switch (GameMenu.uiTileSet.side) {
                            case 0: {
                                GameMenu.getInstance().drawBox(graphics, 28, 240 - this.title.length() * KeyMath.charWidth - 10, 229, this.title.length() * KeyMath.charWidth + 10, 26, true);

                                // Centre of the right-hand tab, which runs from 240 - w - 10 to
                                // 240, where w is the title width. Its middle is 235 - w/2; for
                                // example, 4 characters at 12 px give w 48 and x 211.
                                HudRenderer.drawColoredString(graphics, this.title, 235 - (this.title.length()*KeyMath.charWidth>>1), 243 - KeyMath.halfFontHeight, 17, 16777215);
                                break;
                            }

                            case 1: {
                                GameMenu.getInstance().drawBox(graphics, 28, 0, 229, this.title.length() * KeyMath.charWidth + 10, 26, true);

                                HudRenderer.drawColoredString(graphics, this.title, 5 + (this.title.length() * KeyMath.charWidth >> 1), 243 - KeyMath.halfFontHeight, 17, 16777215);
                                break;
                            }
                        }
                    }
                    else {
                        GameMenu.getInstance().drawBox(graphics, 28, 0, 229, this.title.length() * KeyMath.charWidth + 10, 26, true);

                        HudRenderer.drawColoredString(graphics, this.title, 5 + (this.title.length() * KeyMath.charWidth >> 1), 243 - KeyMath.halfFontHeight, 17, 16777215);
                    }
                }
            }
            case 2:
            case 3: { // shared text drawing; modes -1 and 0 fall through to here
                // Bottom panel for the paged text, 240 px wide starting at y 255.
                GameMenu.getInstance().drawBox(graphics, 28, 0, 255, 240, 65, true);

                // running character index from the start of the current page
                int index = this.pageStart;

                // Each page starts in textColor, which advanceText has already set to the last
                // escape colour of the previous page.
                graphics.setColor(this.textColor);

                // iterate from current pageStart up to current readPos
                for (int i = this.pageStart; i < this.readPos; i++) {
                    // Same escape skip as the reveal: the code character picks the colour and the
                    // character after it is drawn. index advances only for drawn characters, so
                    // escapes take no cell.
                    if (this.text[i] == '\\') {
                        this.savedColor = KeyMath.colorFor(this.text[i + 1], this.textColor);
                        graphics.setColor(this.savedColor);
                        i += 2;
                    }

                    // calculate correct draw position for character i
                    int xPos = this.xOffset + 15 + (index - this.pageStart) % this.charsPerRow * KeyMath.charWidth;
                    // Visible character n of the page goes to column n % charsPerRow and row n /
                    // charsPerRow, with rows 25 px apart. With 17 per row, n 19 lands in column 2
                    // of row 1.
                    int yPos = (277 - KeyMath.halfFontHeight) + ( (index - this.pageStart) / this.charsPerRow * 25);

                    graphics.drawChar(this.text[i], xPos, yPos, 20);
                    index++;
                }

                // draw continuation indicator after full page is shown
                if (this.state == 1 && this.blinkTimer > 5) {
                    graphics.setColor(0x00FF00);
                    graphics.fillTriangle(120, 315, 115, 312, 125, 312);
                }

                break;
            }

            // Draws all of text at once, without paging. Up to nine visible characters go on one
            // centred row; more are split into nine on the first row and the rest on a second row.
            case 1: {
                // count the characters of '\\' color escapes (backslash and code) for correct width calculation
                int separatorCount = 0;
                for (int i = 0; i < this.text.length; i++) {
                    if (this.text[i] == '\\') {
                        separatorCount += 2;
                    }
                }

                // The visible length leaves out the two characters of each escape. For example,
                // "\2Hello" is 7 characters, 2 of them escape, so 5 are visible and the compact
                // box is used.
                if (this.text.length - separatorCount > 9) {
                    // two-row box for longer text
                    GameMenu.getInstance().drawBox(graphics, 28, 32, 160 - KeyMath.fontHeight - 5, 176, KeyMath.fontHeight * 2 + 10, false);
                }
                else {
                    // compact box for short text
                    GameMenu.getInstance().drawBox(graphics, 28, 32, 138, 176, 52, false);
                }

                graphics.setColor(this.textColor);

                int charCount = 0;
                for (int i = 0; i < this.text.length; i++) {
                    if (this.text[i] == '\\') {
                        this.savedColor = KeyMath.colorFor(this.text[i + 1], this.textColor);
                        graphics.setColor(this.savedColor);
                        i += 2;
                    }

                    // two rows for longer text, a single centered row otherwise
                    if (this.text.length - separatorCount > 9) {
                        if (charCount < 9) {
                            // The first row is laid out as if it held nine characters, centred on
                            // x 120.
                            graphics.drawChar(this.text[i], 120 - (KeyMath.charWidth * 9 >> 1) + charCount * KeyMath.charWidth, 158 - KeyMath.fontHeight, 20);
                        }
                        else {
                            // The second row is centred on its own length, which is the visible
                            // count minus nine.
                            graphics.drawChar(this.text[i], 120 - (KeyMath.charWidth * (this.text.length - separatorCount - 9) >> 1) + (charCount - 9) * KeyMath.charWidth, 162, 20);
                        }
                    }
                    else {
                        graphics.drawChar(this.text[i], 120 - (KeyMath.charWidth * (this.text.length - separatorCount) >> 1) + charCount * KeyMath.charWidth, 162 - KeyMath.halfFontHeight, 20);
                    }

                    charCount++;
                }

                break;
            }

            // Modes 4, 5, 7 and 10 draw whole arrays centred on x 120 with drawChars, without
            // paging or escape handling.
            case 4: {
                // dual-line text box
                GameMenu.getInstance().drawBox(graphics, 28, 0, 123, 240, 72, false);

                graphics.setColor(this.textColor);

                // line 1
                graphics.drawChars(this.text, 0, this.text.length, 120, 148 - KeyMath.halfFontHeight, 17);

                // line 2
                graphics.drawChars(this.secondLine, 0, this.secondLine.length, 120, 172 - KeyMath.halfFontHeight, 17);

                break;
            }

            case 5: {
                // single centered line
                GameMenu.getInstance().drawBox(graphics, 28, 33, 131, 174, 56, false);

                graphics.setColor(this.textColor);

                graphics.drawChars(this.text, 0, this.text.length, 120, 160 - KeyMath.halfFontHeight, 17);

                break;
            }

            case 6: {
                // multi-line centered text
                GameMenu.getInstance().drawBox(graphics, 28, 33, 106, 174, 101, true);

                graphics.setColor(this.textColor);

                // Wraps at charsPerRow, which setText derives from a 160-px area for this mode,
                // with rows fontHeight apart.
                for (short i = 0; i < this.text.length; i++) {
                    graphics.drawChar(this.text[i], 40 + this.xOffset + i % this.charsPerRow * KeyMath.charWidth, 120 + (i / this.charsPerRow) * KeyMath.fontHeight, 20);
                }

                break;
            }

            case 7: {
                // dual-line text + inline face sprite
                GameMenu.getInstance().drawBox(graphics, 28, 0, 123, 240, 72, false);

                graphics.setColor(this.textColor);

                // line 1
                graphics.drawChars(this.text, 0, this.text.length, 120, 148 - KeyMath.halfFontHeight, 17);

                // face sprite line
                graphics.setColor(this.accentColor);

                HudRenderer.drawGlyphs(graphics, this.faces, -1, 120, 172, 2);

                break;
            }

            case 9: {
                // gauge panel, one row per entry of the current stage data
                final int n9 = GameData.chestLoot[this.pageStart].length;
                GameMenu.getInstance().drawBox(graphics, 28, 32, 150, 176, 12 + n9 * 12, false);

                graphics.setColor(0xFFFFFF);
                graphics.drawString("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd,\u03b4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:", 120, 164, 17);

                for (byte b2 = 0; b2 < n9; ++b2) {
                    // Each gauge row sits fontHeight + 3 lower than the one before, plus 13 extra
                    // px after every pair of rows (b2 >> 1).
                    GameMenu.getInstance().drawGauge(graphics, GameData.chestLoot[this.pageStart][b2][0], GameData.chestLoot[this.pageStart][b2][1], 85, 166 + (KeyMath.fontHeight + 3)*(b2 + 1) + (b2 >> 1)*13, GameData.chestLoot[this.pageStart][b2][2], 0);
                }

                break;
            }

            case 10: {
                // face + dual-line text + side label
                GameMenu.getInstance().drawBox(graphics, 28, 0, 123, 240, 72, false);

                graphics.setColor(this.textColor);

                // line 1
                graphics.drawChars(this.text, 0, this.text.length, 120, 148 - KeyMath.halfFontHeight, 17);

                // line 2 / face
                graphics.setColor(this.accentColor);
                HudRenderer.drawGlyphs(graphics, this.faces, -1, 120, 172, 2);

                // side label text
                graphics.setColor(this.textColor);
                // Label drawn to the right of the face row at x 168, back in textColor.
                graphics.drawChars(this.sideText, 0, this.sideText.length, 168, 163, 17);

                break;
            }
        }
    }

    /**
     * Does nothing unless GameScreen.consumeKey(4112) reports a press.
     */
    public final void advanceText() {
        if (GameScreen.consumeKey(4112)) {
            switch (this.state) {
                case 0: {
                    // Reveals the rest of the page at once using the same steps as drawText, and
                    // stops at the page boundary or at the end of the text.
                    do {
                        if (this.text[this.readPos] == '\\') {
                            this.readPos += 2;
                        }
                        ++this.readPos;
                        ++this.charCounter;
                    }
                    while (this.charCounter % this.pageLength != 0 && this.readPos != this.text.length);
                    this.state = 1;
                    break;
                }
                case 1: {
                    // After the last page, clearing GameView.confirming marks the dialog as
                    // finished. Otherwise the next page starts where reading stopped.
                    if (this.readPos == this.text.length) {
                        GameView.confirming = false;
                    }
                    this.pageStart = this.readPos;
                    ++this.advanceCount;
                    // Carries the last escape colour onto the new page, because drawing restarts
                    // from pageStart in textColor.
                    this.textColor = this.savedColor;
                    this.state = 0;
                    break;
                }
            }
        }
    }

    /**
     * For a non-zero type, the first matching table row loads "/f/<id>" unless that file is
     * already the current sprite, then sets the sequence and side and returns -1, which is the
     * portrait mode. If no row matches it returns 0.
     */
    public static byte dispatchTrigger(final byte type, final byte subType, final byte style) {
        if (type != 0) {
            for (int i = 0; i < DialogText.triggerTable.length; ++i) {
                if (DialogText.triggerTable[i][0] == type && DialogText.triggerTable[i][1] == subType) {
                    if (GameMenu.uiTileSet == null || GameMenu.uiTileSet.fileId != DialogText.triggerTable[i][2]) {
                        GameMenu.uiTileSet = AnimatedSprite.load("/f/" + DialogText.triggerTable[i][2]);
                        GameMenu.uiTileSet.fileId = (short)DialogText.triggerTable[i][2];
                    }
                    GameMenu.uiTileSet.setSequence(style);
                    GameMenu.uiTileSet.side = DialogText.triggerTable[i][3];
                    return -1;
                }
            }
            return 0;
        }
        // With type 0, subType maps 0 to 2, 1 to 3 and 2 to 1; anything else gives 0.
        switch (subType) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Modes 2 and 3 only pick red or yellow text, and other modes use white. Every mode except 6
     * then resets paging over a 210-px area from state 0. Mode 6 starts in state 1 so all of the
     * text counts as shown, uses a 160-px area, and leaves pageStart unchanged.
     */
    public final void setText(final int newMode, final char[] text) {
        this.mode = (byte)newMode;
        switch (newMode) {
            case 2: {
                this.textColor = 0xFF0000;
                break;
            }
            case 3: {
                this.textColor = 16776960;
                break;
            }
            case 6: {
                this.textColor = 0xFFFFFF;
                this.text = text;
                this.state = 1;
                this.advanceCount = 0;
                this.readPos = 0;
                this.blinkTimer = 0;
                this.charCounter = 0;
                // Subtraction binds tighter than the shift. With 12-px characters: 160/12 = 13 per
                // row, xOffset = (160 - 156) >> 1 = 2, and pageLength 26.
                this.charsPerRow = 160 / KeyMath.charWidth;
                this.xOffset = 160 - KeyMath.charWidth * this.charsPerRow >> 1;
                this.pageLength = this.charsPerRow << 1;
                GameView.confirming = true;
                return;
            }
            default: {
                this.textColor = 0xFFFFFF;
                break;
            }
        }
        this.text = text;
        // savedColor starts equal to the mode colour, so a page turn before any escape keeps that
        // colour.
        this.savedColor = this.textColor;
        this.advanceCount = 0;
        this.charCounter = 0;
        this.pageStart = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        // With 12-px characters: 210/12 = 17 per row, xOffset = (210 - 204) >> 1 = 3, and
        // pageLength 34.
        this.charsPerRow = 210 / KeyMath.charWidth;
        this.xOffset = 210 - KeyMath.charWidth * this.charsPerRow >> 1;
        this.pageLength = this.charsPerRow << 1;
        // advanceText clears this flag again after the last page.
        GameView.confirming = true;
    }

    /**
     * Sets the title before the text so that modes -1 and 0 draw its tab.
     */
    public final void setTextWithTitle(final int newMode, final char[] array, final String title) {
        this.title = title;
        this.setText(newMode, array);
    }

    /**
     * Switches to mode 7 with white text and a red accent for the face glyphs. Only readPos, state
     * and the counters shown are reset.
     */
    public final void setFaceText(final char[] text, final short[] faces, final int n) {
        this.mode = 7;
        this.advanceCount = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        this.text = text;
        this.faces = faces;
        this.savedColor = (this.textColor = 0xFFFFFF);
        this.accentColor = 16711680;
        this.charsPerRow = 210 / KeyMath.charWidth;
        this.pageLength = this.charsPerRow << 1;
        GameView.confirming = true;
    }

    /**
     * Like setFaceText, but uses mode 10, a caller-chosen accent colour, and a label drawn beside
     * the face row.
     */
    public final void setFaceTextWithSide(final char[] text, final short[] faces, final char[] sideText, final int accentColor) {
        this.mode = 10;
        this.advanceCount = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        this.text = text;
        this.faces = faces;
        this.sideText = sideText;
        this.savedColor = (this.textColor = 0xFFFFFF);
        this.accentColor = accentColor;
        this.charsPerRow = 210 / KeyMath.charWidth;
        this.pageLength = this.charsPerRow << 1;
        GameView.confirming = true;
    }

    /**
     * Mode 4 shows two whole lines centred, one above the other.
     */
    public final void setTextWithSecond(final char[] array, final char[] secondLine) {
        this.mode = 4;
        this.advanceCount = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        this.text = array;
        this.secondLine = secondLine;
        this.textColor = 0xFFFFFF;
        this.charsPerRow = 210 / KeyMath.charWidth;
        this.pageLength = this.charsPerRow << 1;
        GameView.confirming = true;
    }

    /**
     * captionTimer is a frame count that drawCaption decrements. It sets GameView.showHint, which
     * drawCaption clears when the count runs out.
     */
    public final void showCaption(final String caption, final int captionTimer) {
        this.captionColor = 0xFFFFFF;
        this.caption = caption;
        this.captionTimer = captionTimer;
        GameView.showHint = true;
    }

    public final void drawCaption(final Graphics graphics) {
        // The box is 8 character widths wide and starts 4 widths left of x 120, so it is centred
        // there.
        GameMenu.getInstance().drawBox(graphics, 28, 120 - (KeyMath.charWidth << 2), 10, KeyMath.charWidth << 3, 30, true);
        graphics.setColor(this.captionColor);
        graphics.drawString(this.caption, 120, 25 - KeyMath.halfFontHeight, 17);

        // One step per draw call. A starting count of 1 or less hides the hint after a single
        // frame.
        if (--this.captionTimer <= 0) {
            this.captionTimer = 0;
            GameView.showHint = false;
        }
    }
}
