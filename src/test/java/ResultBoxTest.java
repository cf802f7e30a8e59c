/*
 * Paints one frame in view state 4 with a result text that begins with the escape \1, recording
 * each drawChar. It checks that the escape takes no width: nine letters fill the first row and the
 * rest wrap to a second row centred on x 120.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The centred result box ("游戏结束!", "挑战失败!") with a colour escape in its text. */
public class ResultBoxTest {
	@Test
	public void aColourEscapeTakesNoRoomAndLeavesNineCharsOnTheFirstRow() {
		Phone.newGame();
		DialogText.getInstance().setText(1, "\\1ABCDEFGHIJK".toCharArray());
		GameView.getInstance().setState(4);
		TextRecorder g = new TextRecorder(Image.createImage(240, 320));
		GameMenu.needsRepaint = true;
		GameScreen.getInstance().paint(g);

		StringBuilder first = new StringBuilder();
		StringBuilder second = new StringBuilder();
		int secondLeft = -1;
		for (int[] c : g.chars) {
			// Letters drawn at y 162 belong to the second row, and secondLeft keeps the x of the
			// first of them.
			if (c[0] >= 'A' && c[0] <= 'K' && c[2] == 162) {
				secondLeft = secondLeft < 0 ? c[1] : secondLeft;
				second.append((char) c[0]);
			} else if (c[0] >= 'A' && c[0] <= 'K') {
				first.append((char) c[0]);
			}
		}
		assertEquals("ABCDEFGHI", first.toString());
		assertEquals("JK", second.toString());
		// The two letters JK, centred on 120, start one char width left of the centre.
		assertEquals("the second row is centred", 120 - KeyMath.charWidth, secondLeft);
	}
}
