/*
 * Actor is the base for map objects drawn from one sheet image. partRects gives each part's size
 * bytes and source position, frames lists the placed parts of each frame id, sequences orders
 * frame ids per animation, and hitBoxes holds box values per frame id. load places an actor from
 * level data, decodes its type and bounds, then passes the bytes to onData. advanceAnimation steps
 * frame within sequence, and the drawing methods share one part offset rule through instance
 * scratch fields. isOnScreen and the overlap tests compare bounds with the camera or another
 * actor, while startAnim and drawEffect overlay a face sprite animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {

    public int x, y = 0;
    /**
     * Angle in degrees; 270 is what setDirection gives direction 0.
     */
    public int angle = 270;
    public boolean dead = false;

    /**
     * Bounds relative to x and y, filled by load and used by isOnScreen and as the target box in
     * overlapsAt.
     */
    private short left, right, top, bottom;
    private byte[][] partRects;
    /**
     * Indexed by frame id; each piece is {part index, flags, x offset, y offset}, though draw also
     * accepts six-byte pieces with two-byte offsets.
     */
    private byte[][][] frames;
    /**
     * Frame ids per sequence, stored as bytes and read with & 0xFF so ids up to 255 work.
     */
    public byte[][] sequences;
    public short[][] hitBoxes;
    public Image image;
    public int frame, sequence;
    public boolean hidden = false;
    public boolean forceVisible = false;
    public byte type;

    public byte direction;
    public int counter = 0;
    public boolean stopped = false;
    public short kind = 0;

    // animation value
    public byte frameDelay = 2;
    public byte frameTick = 0;
    public byte spare = 0;
    /**
     * When set, a sequence stops on its last frame instead of wrapping to 0.
     */
    public boolean loop = false;

    // scratch values reused while drawing
    private byte partFlags;
    private int partX, partY;
    private int partIndex;
    private int curFrame;
    /**
     * animPos and animDelayTick are static, so every actor drawn through animate shares one
     * position and delay counter.
     */
    public static int animPos = 0;
    private static int animDelayTick = 0;
    /**
     * animId, animPart, animEnd and animating hold the face effect set up by startAnim and played
     * by drawEffect.
     */
    private byte animId = 0;
    private byte animPart = 0;
    private int animEnd;
    private boolean animating = false;
    private byte animFrameCount = 0;
    public static int DIRECTION_COUNT = 8;

    public final void aimAt(int dx, int dy) {
        angle = ArrayReader.angleTo(dx, dy);
    }

    public final void setAngle(int x) {
        angle = x;
    }

    public Actor(Image image, byte[][] partRects, byte[][][] frames, byte[][] sequences, short[][] hitBoxes) {
        this.image = image;
        this.partRects = partRects;
        this.frames = frames;
        this.sequences = sequences;
        this.hitBoxes = hitBoxes;
    }

    public Actor(Image image) {
        this.image = image;
    }

    public Actor() {
    }

    public int sequenceLength(int index) {
        return sequences[index].length;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void updateDirection() {
        // Above 45 up to 135 gives 1, above 135 up to 225 gives 2, above 315 or at most 45 gives
        // 3, and the rest (above 225 up to 315) gives 0. Only directions 0 to 3 come out of here.
        if (angle > 45 && angle <= 135) {
            direction = 1;
        } else if (angle > 135 && angle <= 225) {
            direction = 2;
        } else {
            if (angle > 315 || angle <= 45) {
                direction = 3;
            } else {
                direction = 0;
            }
        }
    }

    public final void setDirection(byte direction) {
        this.direction = direction;
        // Directions 4 to 7 set diagonal angles; values outside 0 to 7 store the direction but
        // keep the old angle.
        switch (direction) {
            case 0:
                angle = 270;
                break;
            case 1:
                angle = 90;
                break;
            case 2:
                angle = 180;
                break;
            case 3:
                angle = 0;
                break;
            case 4:
                angle = 225;
                break;
            case 5:
                angle = 315;
                break;
            case 6:
                angle = 135;
                break;
            case 7:
                angle = 45;
                break;
            default:
                break;
        }
    }

    public final void load(short[] configuration, byte[] data) {
        // configuration holds x and y. data[0] is the sequence, bit 0 of data[1] the hidden flag,
        // its higher bits the type, and bytes 10 and 11 the kind.
        setPosition(configuration[0], configuration[1]);
        this.sequence = data[0];
        hidden = ((data[1] & 0x1) != 0x0);
        // Bit 0 is ignored when picking the type, so 0x04 gives type 3 and 0x01 alone gives 0.
        type = lowestSetBit(data[1]);
        switch (type) {
            case 3:
            case 4:
            case 5:
                // Types 3 to 5 take bounds from columns 0 to 3 of the current frame's hit box and
                // zero them when inverted; other types read them from data bytes 2 to 9.
                top = getHitBox(0);
                bottom = getHitBox(1);
                left = getHitBox(2);
                right = getHitBox(3);
                if (top > bottom || left > right) {
                    top = bottom = left = right = 0;
                }
                break;
            default:
                top = (short) ArrayReader.readIndex(data[2], data[3]);
                bottom = (short) ArrayReader.readIndex(data[4], data[5]);
                left = (short) ArrayReader.readIndex(data[6], data[7]);
                right = (short) ArrayReader.readIndex(data[8], data[9]);
                break;
        }
        // All-zero bounds fall back to a default box from -23 to 23 across and -35 to 8 down.
        if (top == 0 && bottom == 0 && left == 0 && right == 0) {
            bottom = 8;
            top = -35;
            left = -23;
            right = 23;
        }

        // Data shorter than 12 bytes makes this read throw; the exception is printed and kind
        // keeps its previous value.
        try {
            kind = (short) ArrayReader.readIndex(data[10], data[11]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Subclasses get the whole data array once position, type and bounds are set.
        onData(data);
    }

    public static byte lowestSetBit(byte b) {
        // Returns one more than the index of the lowest set bit among bits 1 to 7: 0x06 gives 2,
        // 0x80 gives 8, and 0 or 1 give 0.
        int v = b & 0xFF;
        for (byte i = 1; i < 8; i++) {
            if (((v) & (1 << i)) != 0) {
                return (byte) (i + 1);
            }
        }
        return 0;
    }

    public abstract void onData(byte data[]);

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void advanceAnimation() {
        frameTick++;
        // Once frame is past the sequence end, frameTick is forced to frameDelay so this same call
        // advances and wraps it.
        if (frame >= sequences[sequence].length) {
            frameTick = frameDelay;
        }
        if (frameTick >= frameDelay) {
            frameTick = 0;
            advanceFrame();
        }
    }

    /**
     * Restarts at frame 0 with a fresh tick count.
     */
    public final void setSequence(int i) {
        sequence = i;
        frame = 0;
        frameTick = 0;
    }

    
    /**
     * Leaves frame and frameTick untouched, so the caller must make sure frame fits the new
     * sequence before it is drawn.
     */
    public final void setSequenceOnly(int seq)
    {
        this.sequence = seq;
    }

    public final void changeSequence(int seq) {
        // Skips the reset when the sequence is already playing, so a running animation is not
        // restarted.
        if (sequence != seq) {
            setSequence(seq);
        }
    }

    public void advanceFrame() {
        // With loop set the last frame holds; otherwise frame increments and wraps, so a 3-frame
        // sequence runs 0, 1, 2, 0.
        frame = loop && frame == sequenceLength(sequence) - 1 ? frame : (++frame < sequences[sequence].length ? frame : 0);
    }

    public void drawFrame(Graphics g, int sequenceIndex, int frameIndex, int translateX, int translateY) {
        // Draws one chosen frame of a chosen sequence, shifted by the camera like draw.
        curFrame = sequences[sequenceIndex][frameIndex];
        for (int piece = 0; piece < frames[curFrame & 0xFF].length; piece++) {
            partIndex = frames[curFrame & 0xFF][piece][0];
            partFlags = frames[curFrame & 0xFF][piece][1];
            partX = translateX + frames[curFrame & 0xFF][piece][2] - GameView.cameraX;
            partY = translateY + frames[curFrame & 0xFF][piece][3] - GameView.cameraY;

            // For flags above 3, x moves back by unsigned rect byte 0 and bit 1 adds byte 0 back,
            // while bit 0 lifts y by byte 1. For flags 0 to 3 the bytes swap roles: bit 0 shifts x
            // by byte 1 and bit 1 shifts y by byte 0.
            if (partFlags > 3) {
                partX -= (partRects[partIndex][0] & 0xFF);
                if ((partFlags & 0x2) != 0x0) {
                    partX += partRects[partIndex][0];
                }

                if ((partFlags & 0x1) != 0x0) {
                    partY -= partRects[partIndex][1];
                }
            } else {
                if ((partFlags & 0x1) != 0x0) {
                    partX -= partRects[partIndex][1];
                }

                if ((partFlags & 0x2) != 0x0) {
                    partY -= partRects[partIndex][0];
                }
            }

            HudRenderer.drawImageWithClipRect(g, image, partRects[partIndex][2] & 0xFF,
                    partRects[partIndex][3] & 0xFF, partRects[partIndex][1] & 0xFF,
                    partRects[partIndex][0] & 0xFF, partFlags, partX, partY);
        }
    }
    

    public void draw(Graphics g) {
        curFrame = sequences[sequence][frame];
        for (int piece = 0; piece < frames[curFrame & 0xFF].length; piece++) {
            byte[] frameData = frames[curFrame & 0xFF][piece];
            int[] offset = new int[2];
            // Four-byte pieces hold one-byte offsets; longer ones combine byte pairs as high·255 +
            // low, so bytes 1 and 10 give 265.
            if (frameData.length == 4) {
                offset[0] = frameData[2];
                offset[1] = frameData[3];
            } else {
                offset[0] = 255 * frameData[2] + frameData[3];
                offset[1] = 255 * frameData[4] + frameData[5];
            }
            partX = x - GameView.cameraX + offset[0];
            partY = y - GameView.cameraY + offset[1];
            partFlags = frames[curFrame & 0xFF][piece][1];
            partIndex = frames[curFrame & 0xFF][piece][0] & 0xFF;

            byte[] rectData = partRects[partIndex];
            int[] rect = new int[2]; // source x, y in the image
            // Four-byte rects keep source x and y in bytes 2 and 3; longer ones combine byte pairs
            // 2-3 and 4-5 the same times-255 way.
            if (rectData.length == 4) {
                rect[0] = rectData[2] & 0xff;
                rect[1] = rectData[3] & 0xff;
            } else {
                for (int i = 0; i < rect.length; i++) {
                    rect[i] = (rectData[(i + 1) << 1] & 0xff) * 255 + (rectData[((i + 1) << 1) + 1] & 0xff);
                }
            }
            if (partFlags > 3) {
                partX -= (partRects[partIndex][0] & 0xFF);
                if ((partFlags & 0x2) != 0x0) {
                    partX += partRects[partIndex][0];
                }

                if ((partFlags & 0x1) != 0x0) {
                    partY -= partRects[partIndex][1];
                }
            } else {
                if ((partFlags & 0x1) != 0x0) {
                    partX -= partRects[partIndex][1];
                }

                if ((partFlags & 0x2) != 0x0) {
                    partY -= partRects[partIndex][0];
                }
            }

            HudRenderer.drawImageWithClipRect(g, image, rect[0], rect[1], partRects[partIndex][1] & 0xFF, partRects[partIndex][0] & 0xFF, partFlags, partX, partY);
        }

        // The face effect is drawn over the actor after all its parts.
        drawEffect(g);
    }

    public static Actor createByType(int type, Actor base) {
        // Each new instance receives the base actor's image and tables. Types 7 and 8 both become
        // Unit, and any other unlisted type gives null.
        switch (type) {
            case 5:
                return new PropActor(base.image, base.partRects, base.frames, base.sequences, base.hitBoxes);
            case 7:
                return new Unit(base.image, base.partRects, base.frames, base.sequences, base.hitBoxes);
            case 8:
                return new Unit(base.image, base.partRects, base.frames, base.sequences, base.hitBoxes);
            case 3:
                return new PropActor(base.image, base.partRects, base.frames, base.sequences, base.hitBoxes);
            case 4:
                return new Chest(base.image, base.partRects, base.frames, base.sequences, base.hitBoxes);
            default:
                return null;
        }
    }

    /**
     * Decides whether the actor shows on the screen.
     * 
     * @return true if the actor is visible
     */
    public boolean isOnScreen() {
        // Hidden actors still show when their type is 2; type 4 actors disappear once
        // GameData.flagSet[kind] is true.
        if (hidden && type != 2) {
            return false;
        }
        if (type == 4 && GameData.flagSet[kind]) {
            return false;
        }

        if (forceVisible) {
            return true;
        }

        // The view spans 240 across and 320 down from the camera; an actor at x 100 with right 23
        // is off screen when cameraX is 123 or more.
        if (right + x <= GameView.cameraX || left + x >= GameView.cameraX + 240) {
            return false;
        }
        if (top + y >= GameView.cameraY + 320 || bottom + y <= GameView.cameraY) {
            return false;
        }
        return true;
    }

    public final void setVisible(boolean visible) {
        hidden = !visible;
        // Hiding a type 8 actor also switches off the view's progress display.
        if (type == 8 && hidden) {
            GameView.getInstance().showProgress = false;
        }
    }

    public final boolean overlapsAt(int x, int y, Actor obj) {
        // This actor's current hit box columns 4 to 7 act as top, bottom, left and right at probe
        // position x, y, tested against obj's load-time bounds; edges that only touch do not
        // count.
        if (getHitBox(4) + y >= obj.bottom + obj.y
                || getHitBox(5) + y <= obj.top + obj.y) {
            return false;
        }
        return getHitBox(6) + x < obj.right + obj.x && getHitBox(7) + x > obj.left + obj.x;
    }

    public final boolean overlaps(int x, int y, Actor obj) {
        // Same test as overlapsAt, but obj also uses its current frame's hit box columns 4 to 7.
        if (getHitBox(4) + y >= obj.getHitBox(5) + obj.y
                || getHitBox(5) + y <= obj.getHitBox(4) + obj.y) {
            return false;
        }
        return getHitBox(6) + x < obj.getHitBox(7) + obj.x && getHitBox(7) + x > obj.getHitBox(6) + obj.x;
    }

    public short getHitBox(int lookup) {
        // The row follows the current frame id, so the box changes as the animation plays.
        return hitBoxes[sequences[sequence][frame] & 0xff][lookup];
    }

    public short getHitBoxOf(int animIndex, int pageIndex, int lookup) {
        return hitBoxes[sequences[animIndex][pageIndex] & 0xff][lookup];
    }

    public abstract void update();

    public void step() {
        advanceAnimation();
    }

    public void render(Graphics g) {
        if (hidden) {
            return;
        }

        curFrame = sequences[sequence][frame];
        for (int piece = 0; piece < frames[curFrame & 0xFF].length; piece++) {
            partFlags = frames[curFrame & 0xFF][piece][1];
            partIndex = frames[curFrame & 0xFF][piece][0];
            partX = x + frames[curFrame & 0xFF][piece][2];
            partY = y + frames[curFrame & 0xFF][piece][3];

            if (partFlags > 3) {
                partX -= (partRects[partIndex][0] & 0xFF);
                if ((partFlags & 0x2) != 0x0) {
                    partX += partRects[partIndex][0];
                }
                if ((partFlags & 0x1) != 0x0) {
                    partY -= partRects[partIndex][1];
                }

            } else {
                if ((partFlags & 0x1) != 0x0) {
                    partX -= partRects[partIndex][1];
                }
                if ((partFlags & 0x2) != 0x0) {
                    partY -= partRects[partIndex][0];
                }

            }

            HudRenderer.drawImageWithClipRect(g, image, partRects[partIndex][2] & 0xFF,
                    partRects[partIndex][3] & 0xFF, partRects[partIndex][1] & 0xFF,
                    partRects[partIndex][0] & 0xFF, partFlags, partX, partY);
        }

    }

    public void release() {
        // Drops the table and image references; later draw or hit box calls on this actor would
        // dereference null.
        partRects = null;
        frames = null;
        sequences = null;
        hitBoxes = null;
        image = null;
    }

    public void animate(Graphics g, int animIndex, int dx, int dy) {
        // Because the counter and position are static, any actor's call advances the shared
        // position every second call; drawing uses dx, dy with no camera shift.
        animDelayTick++;
        if (animPos >= sequenceLength(animIndex)) {
            animDelayTick = 2;
        }
        if (animDelayTick >= 2) {
            animDelayTick = 0;
            // With loop set the position stays on the last frame; otherwise it wraps to 0.
            animPos = loop && animPos >= sequenceLength(animIndex) - 1 ? animPos
                    : (++animPos < sequenceLength(animIndex) ? animPos
                            : 0);
        }
        drawAt(g, animIndex, animPos, dx, dy);
    }

    public void drawAt(Graphics g, int sequenceIndex, int frameIndex, int translateX, int translateY) {
        // Unlike drawFrame, offsets are not shifted by the camera and every rect byte is read
        // unsigned.
        curFrame = sequences[sequenceIndex][frameIndex];
        for (int piece = 0; piece < frames[curFrame & 0xFF].length; piece++) {
            partX = translateX + frames[curFrame & 0xFF][piece][2];
            partY = translateY + frames[curFrame & 0xFF][piece][3];
            partFlags = frames[curFrame & 0xFF][piece][1];
            partIndex = frames[curFrame & 0xFF][piece][0];

            if (partFlags > 3) {
                partX -= (partRects[partIndex][0] & 255);
                if ((partFlags & 0x2) != 0x0) {
                    partX += (partRects[partIndex][0] & 255);
                }

                if ((partFlags & 0x1) != 0x0) {
                    partY -= (partRects[partIndex][1] & 255);
                }
            } else {
                if ((partFlags & 0x1) != 0x0) {
                    partX -= (partRects[partIndex][1] & 255);
                }
                if ((partFlags & 0x2) != 0x0) {
                    partY -= (partRects[partIndex][0] & 255);
                }
            }

            HudRenderer.drawImageWithClipRect(g, image, partRects[partIndex][2] & 0xFF,
                    partRects[partIndex][3] & 0xFF, partRects[partIndex][1] & 0xFF,
                    partRects[partIndex][0] & 0xFF, partFlags, partX, partY);
        }
    }

    public final void drawParts(Graphics g, int frameId, int translateX, int translateY) {
        // Takes a frame id straight into frames, bypassing sequences and the current frame.
        for (int indexOfPiece = 0; indexOfPiece < frames[frameId].length; indexOfPiece++) {
            partX = translateX + frames[frameId][indexOfPiece][2];
            partY = translateY + frames[frameId][indexOfPiece][3];
            partFlags = frames[frameId][indexOfPiece][1];
            partIndex = frames[frameId][indexOfPiece][0];

            if (partFlags > 3) {
                partX -= (partRects[partIndex][0] & 255);
                if ((partFlags & 2) != 0) {
                    partX += (partRects[partIndex][0] & 255);
                }
                if ((partFlags & 1) != 0) {
                    partY -= (partRects[partIndex][1] & 255);
                }
            } else {
                if ((partFlags & 1) != 0) {
                    partX -= (partRects[partIndex][1] & 255);
                }
                if ((partFlags & 2) != 0) {
                    partY -= (partRects[partIndex][0] & 255);
                }
            }

            HudRenderer.drawImageWithClipRect(g, image, partRects[partIndex][2] & 0xFF,
                    partRects[partIndex][3] & 0xFF, partRects[partIndex][1] & 0xFF,
                    partRects[partIndex][0] & 0xFF, partFlags, partX, partY);
        }
    }

    public static String lookupName(byte actorType, byte actorIndex) {
        // Type 6 reads hero names, 7 and 8 enemy names and 5 nameTable; other types give an empty
        // string.
        switch (actorType) {
            case 6:
                return GameData.heroNames[actorIndex];
            case 7:
            case 8:
                return GameData.enemyNames[actorIndex];
            case 5:
                return GameData.nameTable[actorIndex];
            default:
                return "";

        }
    }

    public final void drawEffect(Graphics g) {
        if (animating) {
            // The effect ends when frameCount passes animEnd or when every frame of the sequence
            // has been shown.
            if (animEnd < GameScreen.frameCount) { animating = false; return; }
            if (animPart < GameData.faceSprites.sequenceLength(animId)) {
                GameData.faceSprites.drawFrame(g, animId, animPart, x, y - 63);
                // animFrameCount cycles 0 up to frameDelay and back to 0, and animPart advances
                // when it equals frameDelay; with delay 2, after the first part each part lasts
                // three calls.
                animFrameCount = (++animFrameCount > GameData.faceSprites.frameDelay ? (byte)0 : animFrameCount);
                if (animFrameCount == GameData.faceSprites.frameDelay) {
                    animPart++;
                }
            } else animating = false;
        }
    }

    public final void startAnim(int animIndex, int duration) {
        animId = (byte) animIndex;
        animPart = 0;
        animating = true;
        GameData.faceSprites.setSequence(animIndex);
        GameData.faceSprites.frame = 0;
        // With 4 frames at delay 2 started at frame 100, animEnd is 108 and the effect stops at
        // frame 109.
        animEnd = GameScreen.frameCount + GameData.faceSprites.sequenceLength(animIndex) * GameData.faceSprites.frameDelay;
    }
    
    public final int totalDuration(int x)
    {
        // Always sequence 0's length times frameDelay, e.g. 6 frames at delay 2 gives 12.
        return sequenceLength(0) * frameDelay;
    }

    public final int frameCount() {
        // Counts sequences, not the frames inside one sequence.
        return sequences.length;
    }
}
