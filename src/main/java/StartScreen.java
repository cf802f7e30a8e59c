/*
 * Runs the startup sequence as a small state machine: two timed logo splashes, a timed logo with
 * cursor, a music on/off prompt, then a blinking title prompt that passes control to TitleMenu on
 * any key. onEnter loads the images for the current state and every later one. update advances the
 * timers or reads keys once per call, and render paints whatever the current state shows. The
 * static state must be set before onEnter, and the static background image outlives this screen's
 * onExit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartScreen implements Screen {
    /**
     * Splash phase from -1 to 3; starting at 1 skips both logos, because onEnter then loads neither
     * of them.
     */
    public static int state;

    private static StartScreen instance;

    /**
     * Has two jobs: in states -1 to 1 it counts up by 40 to 2000, and in state 3 it cycles 0 to 31
     * as the blink phase. It is reset to 0 on leaving state 1, so the blink starts in its visible
     * half.
     */
    private int blinkTick = 0;
    private Image logoTop;
    private Image logoBottom;
    private Image logo;
    private Image cursor;
    /**
     * Static because TitleMenu also draws this image, reloads it when null and releases it in its
     * own onExit.
     */
    public static Image background;


    private StartScreen() {

    }

    public static StartScreen getInstance() {
        if (instance == null) {
            instance = new StartScreen();
        }
        return instance;
    }

    /**
     * Drops only this screen's images; background is kept for TitleMenu.
     */
    public final void onExit() {
        logoTop = null;
        logoBottom = null;
        logo = null;
        cursor = null;
    }

    public final void onEnter() {
        if (state < 0) {
            logoTop = ArrayReader.loadImage("/l/l0");
        }
        if (state <= 0) {
            logoBottom = ArrayReader.loadImage("/l/l1");
        }
        logo = ArrayReader.loadImage("/l/l");
        cursor = ArrayReader.loadImage("/l/c");
        background = ArrayReader.loadImage("/l/cv");
    }

    public final void render(Graphics g) {
        // Paints the splash logos, the music prompt and the title screen.

        switch (state) {
            case -1:
                HudRenderer.fillColorRect(g, 0xffffff, 0, 0, 240, 320);
                HudRenderer.drawCenteredImage(g, logoTop, 0, 120, 160, 3);
                return;

            case 0:
                HudRenderer.fillColorRect(g, ShopMenu.themeColor, 0, 0, 240, 320);
                HudRenderer.drawCenteredImage(g, logoBottom, 0, 120, 160, 3);
                break;

            case 1:
                HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
                // draw the logo
                HudRenderer.drawCenteredImage(g, logo, 0, 120, 160, 3);
                // draw the selected cursor
                HudRenderer.drawCenteredImage(g, cursor, 0, 120, 320, 33);
                return;

            case 2:
                HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
                // panel title
                HudRenderer.drawColoredString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, 65, 0xfada89);
                // yes
                HudRenderer.drawColoredString(g, "\u662f", 0, 314 - KeyMath.fontHeight, 20, 0x00ff00);
                // no
                HudRenderer.drawColoredString(g, "\u5426", 240, 314 - KeyMath.fontHeight, 24, 0x00ff00);
                // default
                g.drawString("\u9ed8\u8ba4\u5426", 120, 314 - KeyMath.fontHeight, Graphics.TOP | Graphics.HCENTER);
                return;

            case 3:
                HudRenderer.fillColorRect(g, 0, 0, 0, 240, 320);
                // draw the title background
                HudRenderer.drawCenteredImage(g, background, 0, 120, 160, 3);
                // blink the prompt every 16 ticks
                if (((blinkTick >> 4) % 2) == 0) {
                    // The red-on-white prompt is drawn first, then drawn again in black inside a
                    // clip covering only the bottom halfFontHeight + 4 pixels of the screen, so
                    // only what falls inside that strip turns black.
                    HudRenderer.drawOutlinedText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 0xff0000, 0xffffff);

                    g.setClip(0, 320 - KeyMath.halfFontHeight - 4, 240, KeyMath.halfFontHeight + 4);
                    HudRenderer.drawColoredString(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 0x000000);
                    // Restores the full 240 by 320 clip so later painting is not confined to the
                    // strip.
                    g.setClip(0, 0, 240, 320);
                }
            default:
                return;
        }
    }

    public final void update() {

        switch (state) {
            case -1:
                // At 40 per call the 2000 limit is reached after 50 calls, the same length for
                // each of the first three phases, which then free their image and move on.
                blinkTick += 40;
                if (blinkTick >= 2000) {
                    blinkTick = 0;
                    logoTop = null;
                    state++;
                }
                return;

            case 0:
                blinkTick += 40;
                if (blinkTick >= 2000) {
                    blinkTick = 0;
                    logoBottom = null;
                    state++;
                }
                return;
            case 1:// Logo state.
                // Once the counter reaches 2000, move on to the music prompt.
                blinkTick += 40;
                if (blinkTick >= 2000) {
                    blinkTick = 0;
                    state++;
                    logo = null;
                    cursor = null;

                }
                return;

            case 2:
                // Both answers start track 1 and go to the title state; they differ only in the
                // value stored in MusicPlayer.musicEnabled, 2 or 0.
                if (GameScreen.consumeKey(4096)) {// yes
                    // Set music mode 2 and play track 1.
                    MusicPlayer.musicEnabled = 2;
                    MusicPlayer.playTrack((byte) 1);
                    state = 3;
                    return;
                } else if (GameScreen.consumeKey(8208)) {// no
                    MusicPlayer.musicEnabled = 0;// no music
                    MusicPlayer.playTrack((byte) 1);
                    state = 3;
                    return;
                }
                return;

            case 3:
                // Pre-increment then wrap: 31 becomes 32, which exceeds 31 and resets to 0, so the
                // prompt shows for phases 0 to 15 and hides for 16 to 31.
                blinkTick = ++blinkTick > 31 ? 0 : blinkTick;

                if (GameScreen.keyState != 0) {
                    // Clearing the key state before switching scenes keeps the menu from seeing
                    // the same press.
                    GameScreen.keyState = 0;
                    GameScreen.getInstance().setScene(TitleMenu.getInstance());
                }
            default:
                return;
        }
    }
}
