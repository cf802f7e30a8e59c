/*
 * Full-screen canvas that owns the game loop, key input, pausing, scene switching and payment
 * callbacks. getInstance builds the single instance once, loads shop config and global settings,
 * and enters the start scene. run() then repeats update, repaint and a sleep that stretches each
 * frame to at least 40 ms. Key events from the UI thread fold into the static keyState bitmask,
 * which scenes poll through isKeyHeld and consumeKey. setScene only queues a scene, which the loop
 * swaps in before its next update, and paint draws either the pause screen or the current scene
 * with any block transition over it.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements SmsPay, Runnable {
   /**
    * Cleared by quit(); the loop then exits and destroys the MIDlet.
    */
   private boolean running = true;
   /**
    * Sum of frame times, each counted as at least 40 ms; collectGarbage resets it to zero.
    */
   private long frameTimeAccum;
   /**
    * Written by hideNotify and showNotify on the UI thread and read by the game loop, hence
    * volatile; while it is set the loop neither updates nor paints.
    */
   private static volatile boolean hidden = false;
   /**
    * Stays set after showNotify, so the pause screen remains until the loop sees a key.
    */
   private static boolean paused = false;
   private Screen currentScene;
   private Screen nextScene;
   private static boolean noSleep = false;
   /**
    * Bitmask of held keys built from keyCodeToMask bits; scenes read it through isKeyHeld,
    * anyKeyHeld and consumeKey.
    */
   public static int keyState;
   public static int frameCount;
   public boolean transitionActive = false;
   public boolean transitionIn = false;
   /**
    * [0] cell size in pixels, [1] rows of cells, [2] direction (1 shrinks squares, -1 grows them),
    * [3] pattern 0-7, [4] step counter.
    */
   private int[] transitionParams = new int[5];
   private static GameScreen instance;
   PayCanvas payCanvas;
   public static Graphics currentGraphics = null;

   private GameScreen() {
      this.setFullScreenMode(true);
   }

   public static GameScreen getInstance() {
      if (instance == null) {
         instance = new GameScreen();
         // Shop config loads before PayCanvas is built, because its gameTitle is passed to the
         // constructor.
         ShopMenu.loadConfig();
         instance.payCanvas = new PayCanvas(Midlet.instance, instance, "59", ShopMenu.gameTitle, "01", "sxz_s1", 240, 320, false, true);
         // The start scene is entered directly rather than through setScene, so currentScene is
         // already set when run() and paint first use it.
         instance.currentScene = StartScreen.getInstance();
         instance.currentScene.onEnter();
         GameMenu.getInstance().loadResources();
         ShopMenu.canSendSms();
         GameData.loadGlobalSettings();
      }

      return instance;
   }

   public static void setNoSleep(boolean v) {
      noSleep = v;
   }

   /**
    * While an SMS send is in progress (ShopMenu.sending), the game is not marked hidden or paused,
    * so the loop keeps running. Music stops and all held keys are dropped, so no key stays stuck
    * as held.
    */
   protected final void hideNotify() {
      if (!ShopMenu.sending) {
         hidden = true;
         paused = true;
      }

      MusicPlayer.stopIfEnabled();
      keyState = 0;
   }

   /**
    * Clears only hidden; paused stays set until the loop sees a key.
    */
   protected final void showNotify() {
      hidden = false;
      keyState = 0;
   }

   /**
    * platformRequest returning true means the MIDlet must exit for the request to proceed, so the
    * loop is stopped. Otherwise the game pauses as if hidden. Any exception is ignored.
    */
   public final void openUrl(String url) {
      try {
         if (Midlet.instance.platformRequest(url)) {
            this.quit();
         } else {
            this.hideNotify();
         }
      } catch (Exception ex) {
      }

   }

   public final void quit() {
      MusicPlayer.stopIfEnabled();
      this.running = false;
   }

   /**
    * Starts a block transition. With a 30 px cell, the grid has 319/30+1 = 11 rows, and 8 columns
    * cover the 240 px width. type gives the size direction: 1 starts with full squares that
    * shrink, and -1 starts with empty squares that grow.
    */
   public final void resetTransition(int type) {
      this.transitionParams[0] = 30;
      this.transitionParams[1] = 319 / this.transitionParams[0] + 1;
      this.transitionParams[2] = type;
      this.transitionParams[3] = ArrayReader.randomRange(0, 7);
      this.transitionParams[4] = 0;
      this.transitionActive = true;
   }

   // Digits, soft keys, '#' and '*' keep their raw code; others map to game actions
   private int mapKey(int code) {
      return code >= 48 && code <= 57 || Math.abs(code) == Math.abs(-6) || Math.abs(code) == Math.abs(-7) || code == 35 || code == 42 ? code : this.getGameAction(code);
   }

   /**
    * Only queues the scene; the swap happens on the game thread at the start of the next update.
    */
   public final void setScene(Screen scene) {
      this.nextScene = scene;
      keyState = 0;
   }

   public final void collectGarbage() {
      System.gc();
      this.frameTimeAccum = 0L;
   }

   /**
    * Maps a key code to one keyState bit. Game actions and their matching digits share a bit: UP
    * or '2' gives 8, LEFT or '4' gives 2, RIGHT or '6' gives 1, DOWN or '8' gives 4, and FIRE or
    * '5' gives 16. Other digits, '#', '*' and the soft keys each get their own bit, and unknown
    * codes give 0.
    */
   private static int keyCodeToMask(int code) {
      switch(code) {
      case -7:
         return 8192;
      case -6:
         return 4096;
      case 1:
      case 50:
         return 8;
      case 2:
      case 52:
         return 2;
      case 5:
      case 54:
         return 1;
      case 6:
      case 56:
         return 4;
      case 8:
      case 53:
         return 16;
      case 35:
         return 2048;
      case 42:
         return 1024;
      case 48:
         return 512;
      case 49:
         return 32;
      case 51:
         return 64;
      case 55:
         return 128;
      case 57:
         return 256;
      default:
         // Catches soft key codes of the opposite sign, 6 or 7, which the cases above miss.
         if (Math.abs(code) == Math.abs(-6)) {
            return 4096;
         } else {
            return Math.abs(code) == Math.abs(-7) ? 8192 : 0;
         }
      }
   }

   /**
    * Adds the key's bit to keyState and, when KeyMath has an index for that bit, records the press
    * there.
    */
   public final void keyPressed(int code) {
      int mappedCode = this.mapKey(code);
      int bits = keyCodeToMask(mappedCode);
      keyState |= bits;
      int keyIndex = KeyMath.keyCodeToIndex(bits);
      if (keyIndex != -1) {
         KeyMath.recordKey(keyIndex, 0);
         // keyState 5 is RIGHT+DOWN and 6 is LEFT+DOWN. In those states, or outside GameView.state
         // 1, keyTable is left alone; otherwise it gets [0] key index, [1] 0 for pressed and [2]
         // press time.
         if (GameView.state == 1 && keyState != 5 && keyState != 6) {
            KeyMath.keyTable[0] = keyIndex;
            KeyMath.keyTable[1] = 0L;
            KeyMath.keyTable[2] = System.currentTimeMillis();
         }
      }

   }

   /**
    * Clears the key's bit. If the released key is the one in keyTable and is still marked pressed,
    * the entry becomes released (1) with the release time.
    */
   public final void keyReleased(int code) {
      int bits = keyCodeToMask(this.mapKey(code));
      keyState &= ~bits;
      int i;
      if (GameView.state == 1 && keyState != 5 && keyState != 6 && (i = KeyMath.keyCodeToIndex(bits)) == KeyMath.keyTable[0] && KeyMath.keyTable[1] == 0L) {
         KeyMath.setKeyValue(i, 0);
         KeyMath.keyTable[1] = 1L;
         KeyMath.keyTable[2] = System.currentTimeMillis();
      }

   }

   public static boolean isKeyHeld(int bits) {
      return (keyState & bits) != 0;
   }

   public static boolean anyKeyHeld() {
      return keyState != 0;
   }

   /**
    * Reads and clears the bit, so a held key is reported once until the next press sets it again.
    */
   public static boolean consumeKey(int bit) {
      if (isKeyHeld(bit)) {
         keyState &= ~bit;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs on its own thread until quit(), then destroys the MIDlet and clears its static
    * reference.
    */
   public final void run() {
      long loopStartTime = System.currentTimeMillis();

      while(this.running) {
         if (!hidden) {
            long frameStart = System.currentTimeMillis();
            update: {
               // While paused, wait for any key before resuming
               if (paused) {
                  if (keyState == 0) {
                     break update;
                  }

                  // Resuming flags menus and views for redraw and restarts the current track. It
                  // also drops the key that resumed, so that key is not handled as game input.
                  paused = false;
                  GameMenu.needsRepaint = true;
                  GameView.requestRedraw();
                  MusicPlayer.playTrack(MusicPlayer.currentTrack);
                  keyState = 0;
               }

               ++frameCount;
               // The old scene's onExit runs before the new scene's onEnter, and both run before
               // the new scene's first update.
               if (this.nextScene != null) {
                  if (this.currentScene != null) {
                     this.currentScene.onExit();
                     this.currentScene = null;
                  }

                  this.currentScene = this.nextScene;
                  this.nextScene = null;
                  this.currentScene.onEnter();
               }

               this.currentScene.update();
            }

            // serviceRepaints waits for paint to finish, so the frame time measured below includes
            // drawing.
            this.repaint();
            this.serviceRepaints();
            // Example: a frame that took 15 ms sleeps 25 ms and adds 40 to frameTimeAccum, while
            // one that took 55 ms adds 55 and does not sleep. noSleep skips both the timing and
            // the sleep.
            if (!noSleep) {
               long elapsed = System.currentTimeMillis();
               elapsed -= frameStart;
               this.frameTimeAccum += elapsed > 40L ? elapsed : 40L;
               if (elapsed < 40L) {
                  try {
                     Thread.sleep(40L - elapsed);
                  } catch (Exception ex) {
                  }
               }
            }
         }
      }

      Midlet.instance.destroyApp(true);
      Midlet.instance = null;
   }

   public final void drawOther(Graphics g) {
   }

   public final void keyPointerOther() {
   }

   /**
    * Payment result callback. id 1 applies the bought item. id 0 returns the shop to state 0, or
    * flags a pending return when returnState is non-zero. For every id, the sending flag clears
    * and music restarts.
    */
   public final void updateSmsPay(int id) {
      if (id == 1) {
         ShopMenu.getInstance().applyItem();
      } else if (id == 0) {
         if (ShopMenu.getInstance().returnState == 0) {
            ShopMenu.getInstance().setState(0);
         } else {
            ShopMenu.getInstance().pendingReturn = true;
         }
      }

      ShopMenu.sending = false;
      MusicPlayer.playTrack(MusicPlayer.currentTrack);
   }

   protected final void paint(Graphics g) {
      // Keeps the latest Graphics in a static field that other classes can read.
      currentGraphics = g;
      g.setFont(KeyMath.font);
      Graphics g0 = g;
      GameScreen game = this;
      int n = 0;
      if (paused) {
         // After quit(), the pause screen is not drawn.
         if (game.running) {
            // Pause screen: a black 240x320 fill with "game paused" and "press any key to
            // continue" centred on x 120 with anchor 17 (HCENTER|TOP).
            HudRenderer.fillColorRect(g0, 0, 0, 0, 240, 320);
            HudRenderer.drawColoredString(g0, "游戏暂停", 120, 160 - KeyMath.fontHeight, 17, 0xffffff);
            HudRenderer.drawColoredString(g0, "按任意键继续", 120, 160, 17, 0xffffff);
         }

      } else {
         game.currentScene.render(g0);

         // Transition effect: a grid of black squares growing or shrinking in a pattern
         if (game.transitionIn || !game.transitionIn && game.transitionActive) {
            Graphics g1 = g0;
            GameScreen self = game;
            // The full-screen clip cuts the last row of squares, which reaches 330 px, at 320.
            g0.setClip(0, 0, 240, 320);
            g0.setColor(0);
            int i = 0;

            int j;
            while(i < 8) {
               for(j = 0; j < self.transitionParams[1]; ++j) {
                  // Base size: 0 when growing, a full cell when shrinking.
                  switch(self.transitionParams[2]) {
                  case -1:
                     n = 0;
                     break;
                  case 1:
                     n = self.transitionParams[0];
                  }

                  // The pattern picks each cell's ordering value: row, reversed row, column,
                  // reversed column, or one of four halved diagonal sums. Size moves from the base
                  // by (value - step) * direction and is clamped to 0..30. Example, shrinking with
                  // pattern 0 at row 3: step 0 gives 33, clamped to 30; step 20 gives 13; step 34
                  // gives -1, clamped to 0.
                  switch(self.transitionParams[3]) {
                  case 0:
                     n = n + (j - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                     break;
                  case 1:
                     n = n + (self.transitionParams[1] - j - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                     break;
                  case 2:
                     n = n + (i - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                     break;
                  case 3:
                     n = n + (8 - i - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                     break;
                  case 4:
                     n = n + ((i + j >> 1) - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                     break;
                  case 5:
                     n = n + ((8 - i + j >> 1) - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                     break;
                  case 6:
                     n = n + ((i + self.transitionParams[1] - j >> 1) - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                     break;
                  case 7:
                     n = n + ((8 - i + self.transitionParams[1] - j >> 1) - self.transitionParams[4]) * self.transitionParams[2];
                     if (n < 0) {
                        n = 0;
                     } else if (n > self.transitionParams[0]) {
                        n = self.transitionParams[0];
                     }
                  }

                  // Each square is centred in its 30 px cell with offset (30 - n)/2. Example: n =
                  // 10 at column 2, row 1 gives fillRect(70, 40, 10, 10).
                  g1.fillRect(self.transitionParams[0] * i + (self.transitionParams[0] - n >> 1), self.transitionParams[0] * j + (self.transitionParams[0] - n >> 1), n, n);
               }

               ++i;
            }

            // The step grows by 2 per paint, so a transition spans 21 paints (steps 0 to 40). Only
            // a shrinking transition clears transitionIn.
            self.transitionParams[4] += 2;
            if (self.transitionParams[4] > 40) {
               if (self.transitionParams[2] == 1) {
                  self.transitionIn = false;
               }

               self.transitionActive = false;
            }

            // A 30000-pixel square clip acts as an unbounded clip; the drawing code uses it as its
            // reset.
            g1.setClip(0, 0, 30000, 30000);
         }

      }
   }
}
