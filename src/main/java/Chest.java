/*
 * Actor whose animation follows a shared flag: sequence 1 while GameData.flagSet[kind] is set, 0
 * otherwise, checked on data load and on every update.
 */
import javax.microedition.lcdui.Image;

/**
 * 宝箱
 */
public final class Chest extends Actor {
    /*
     * 宝箱等级
     */
    public int level;
    public boolean isExtended = false;
    public boolean isLocked = false;

    public Chest(Image image, byte[][] partRects, byte[][][] frames, byte[][] sequences, short[][] hitBoxes) {
        super(image, partRects, frames, sequences, hitBoxes);
    }

    public final void onData(byte[] info) {
        if (GameData.flagSet[kind]) {
            sequence = 1;
        } else {
            sequence = 0;
        }
        // Byte 13 holds one mode: 1 marks the chest extended, 2 locked, any other value neither.
        level = info[12];
        isExtended = info[13] == 1;
        isLocked = info[13] == 2;
    }

    public final void update() {
        if (GameData.flagSet[kind]) {
            setSequenceOnly(1);
            loop = true;
        } else {
            setSequenceOnly(0);
        }
    }
}
