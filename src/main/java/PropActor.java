/*
 * Passes its image, part rectangles, frames, sequences and hit boxes to Actor; onData and update
 * do nothing.
 */
import javax.microedition.lcdui.Image;

final class PropActor extends Actor {
    public PropActor(Image image, byte[][] partRects, byte[][][] frames, byte[][] sequences, short[][] hitBoxes) {
        super(image, partRects, frames, sequences, hitBoxes);
    }

    public final void onData(byte[] data) {
    }

    public final void update() {
    }
}
