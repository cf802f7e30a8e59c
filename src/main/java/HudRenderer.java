/*
 * Static drawing helpers for the 240x320 screen: image blits with clipping and sprite transforms,
 * numbers drawn from digit strip images, an 11x11 bitmap font, outlined text and small bars. A
 * shared clip rectangle, set with setClipRect and switched on with setClipEnabled, is applied by
 * drawClippedImage and drawImageWithClipRect. Digit and sprite drawing pick a strip in
 * GameData.icons and size it from digitMetrics. The font bytes load when the class initialises.
 * After drawing, most methods reset the clip to the screen or to an unbounded 30000 square.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {
   /**
    * Shared clip rectangle, applied only while this is true.
    */
   private static boolean clipEnabled = false;
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   /**
    * Per strip: [0] width of one cell in the image, [1] cell height, [2] advance between drawn
    * digits, also used as width for alignment.
    */
   private static final byte[][] digitMetrics = new byte[][]{{17, 21, 17}, {6, 8, 7}, {6, 7, 5}, {15, 15, 15}, {10, 13, 10}, {5, 7, 4}, {24, 26, 24}};
   /**
    * Scratch copy of the value, divided down to count its digits.
    */
   private static int digitBuffer;
   private static byte[] fontData;
   /**
    * Read cursor into fontData while a glyph is drawn.
    */
   private static int fontPos;
   private static int pixelX;
   private static int pixelY;
   /**
    * One colour per glyph row for each colour index; shorter lists repeat their last colour for
    * the lower rows.
    */
   private static final int[][] palettes = new int[][]{{16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873}, {11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474}, {16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760}, {15531987}, {9552538}, {8888263}};

   /**
    * Draws a 5 px wide, 10 px tall triangle spanning y 156-166. Direction 0 points left from x, 1
    * points right, and other directions draw nothing.
    */
   public static void drawArrow(Graphics g, int x, int y, int size, int direction) {
      switch(direction) {
      case 0:
         g.fillTriangle(x, 156, x - 5, 161, x, 166);
         break;
      case 1:
         g.fillTriangle(x, 156, x + 5, 161, x, 166);
      }

   }

   public static void drawConfirmButtons(Graphics g) {
      // Draws Yes ("是") at the left with anchor 20 (TOP|LEFT) and No ("否") at the right with
      // anchor 24 (TOP|RIGHT), their tops one font height above y 314. The char colour literal
      // widens to the int 0xFF00.
      drawColoredString(g, "是", 0, 314 - KeyMath.fontHeight, 20, '\uff00');
      drawColoredString(g, "否", 240, 314 - KeyMath.fontHeight, 24, '\uff00');
   }

   /**
    * Draws the whole image at x 120 and targetY with the given anchor, clipped to the screen.
    */
   public static void drawCenteredImage(Graphics g, Image image, int pivotX, int pivotY, int targetY, int anchor) {
      g.setClip(0, 0, 240, 320);
      int dx = 120;
      int dy = targetY;
      int transform = 0;
      if (transform == 0) {
         g.drawImage(image, dx, targetY, anchor);
      } else {
         g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), getMirrorMode(transform), dx, dy, anchor);
      }

      g.setClip(0, 0, 30000, 30000);
   }

   /**
    * Maps the game's transform codes to MIDP Sprite transforms: 1 mirror, 2 mirror+rot180, 3
    * rot180, 4 rot90, 5 mirror+rot90, 6 mirror+rot270, 7 rot270, and any other code none. Codes
    * 4-7 all turn the image by 90 degrees, which swaps width and height.
    */
   private static final int getMirrorMode(int flag) {
      switch(flag) {
      case 1:
         return 2;
      case 2:
         return 1;
      case 3:
         return 3;
      case 4:
         return 5;
      case 5:
         return 7;
      case 6:
         return 4;
      case 7:
         return 6;
      default:
         return 0;
      }
   }

   /**
    * Draws the srcX,srcY,width,height region of image at dx,dy. Zero or negative sizes draw
    * nothing and leave the clip untouched.
    */
   public static void drawClippedImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int dx, int dy) {
      if (width > 0 && height > 0) {
         // setClip replaces the current clip with the shared rectangle rather than intersecting
         // with it.
         if (clipEnabled) {
            g.setClip(clipX, clipY, clipW, clipH);
         }

         if (transform == 0) {
            // Untransformed, the whole image is drawn offset so the region's corner lands on
            // dx,dy, and the destination clip cuts out just the region. With the shared clip on,
            // only that clip bounds the draw.
            if (!clipEnabled) {
               g.clipRect(dx, dy, width, height);
            }

            g.drawImage(image, dx - srcX, dy - srcY, 0);
         } else {
            g.drawRegion(image, srcX, srcY, width, height, getMirrorMode(transform), dx, dy, 0);
         }

         g.setClip(0, 0, 30000, 30000);
      }
   }

   public static void setClipEnabled(boolean enabled) {
      clipEnabled = enabled;
   }

   public static void setClipRect(int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
   }

   /**
    * The shared clip is intersected with the screen and, for untransformed images, with the
    * destination rectangle. Because clipRect only narrows, the draw stays inside all of them.
    */
   public static void drawImageWithClipRect(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int dx, int dy) {
      if (width > 0 && height > 0) {
         g.setClip(0, 0, 240, 320);
         if (clipEnabled) {
            g.clipRect(clipX, clipY, clipW, clipH);
         }

         if (transform == 0) {
            if (clipEnabled) {
               if (dx + width > clipX + clipW) {
                  width -= dx - (clipX + clipW);
               }

               if (dy + height > clipY + clipH) {
                  height -= dy - (clipY + clipH);
               }
            }

            g.clipRect(dx, dy, width, height);
            g.drawImage(image, dx - srcX, dy - srcY, 0);
         } else {
            // Without the shared clip, transformed regions are clipped to their on-screen size,
            // which is height by width for the 90-degree codes 4-7.
            if (!clipEnabled) {
               if (transform < 4) {
                  g.clipRect(dx, dy, width, height);
               } else {
                  g.clipRect(dx, dy, height, width);
               }
            }

            g.drawRegion(image, srcX, srcY, width, height, getMirrorMode(transform), dx, dy, 0);
         }

         g.setClip(0, 0, 30000, 30000);
      }
   }

   /**
    * Draws cell offsetY+10 of strip paletteIndex; digits use cells 0-9, so this reaches the cells
    * after them. The anchor, a Graphics constant such as 3 (HCENTER|VCENTER) or 40 (BOTTOM|RIGHT),
    * shifts dx,dy by the advance and height. Example: strip 0 ({17,21,17}) with anchor 3 moves the
    * point left 8 and up 10.
    */
   public static void drawSpriteAligned(Graphics g, int offsetY, int dx, int dy, int paletteIndex, int anchor) {
      switch(anchor) {
      case 3:
         dx -= digitMetrics[paletteIndex][2] >> 1;
         dy -= digitMetrics[paletteIndex][1] >> 1;
         break;
      case 6:
         dy -= digitMetrics[paletteIndex][1] >> 1;
         break;
      case 10:
         dx -= digitMetrics[paletteIndex][2];
         dy -= digitMetrics[paletteIndex][1] >> 1;
         break;
      case 17:
         dx -= digitMetrics[paletteIndex][2] >> 1;
         break;
      case 24:
         dx -= digitMetrics[paletteIndex][2];
         break;
      case 33:
         dx -= digitMetrics[paletteIndex][2] >> 1;
         dy -= digitMetrics[paletteIndex][1];
         break;
      case 36:
         dy -= digitMetrics[paletteIndex][1];
         break;
      case 40:
         dx -= digitMetrics[paletteIndex][2];
         dy -= digitMetrics[paletteIndex][1];
      }

      g.setClip(dx, dy, digitMetrics[paletteIndex][0], digitMetrics[paletteIndex][1]);
      // The strip is drawn shifted left by cell index times cell width, so the wanted cell sits
      // under the clip; anchor 20 is TOP|LEFT.
      g.drawImage(GameData.icons[paletteIndex], dx - (offsetY + 10) * digitMetrics[paletteIndex][0], dy, 20);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * The first switch moves dx to the number's right edge by counting digits in digitBuffer. Left
    * anchors add the full advance per digit, centred anchors half of it, and right or unlisted
    * anchors keep dx. Example: value 305, strip 3 (advance 15), align 20, dx 10 gives dx 55, then
    * digits 5, 0, 3 drawn at x 40, 25, 10. A value of 0 draws a single 0.
    */
   public static void drawNumber(Graphics g, int value, int dx, int dy, int paletteIndex, int align) {
      digitBuffer = value;
      switch(align) {
      case 0:
      case 20:
         do {
            dx += digitMetrics[paletteIndex][2];
         } while((digitBuffer /= 10) != 0);
         break;
      case 3:
         do {
            dx += digitMetrics[paletteIndex][2] >> 1;
         } while((digitBuffer /= 10) != 0);

         dy -= digitMetrics[paletteIndex][1] >> 1;
         break;
      case 6:
         do {
            dx += digitMetrics[paletteIndex][2];
         } while((digitBuffer /= 10) != 0);

         dy -= digitMetrics[paletteIndex][1] >> 1;
         break;
      case 10:
         dy -= digitMetrics[paletteIndex][1] >> 1;
         break;
      case 17:
         do {
            dx += digitMetrics[paletteIndex][2] >> 1;
         } while((digitBuffer /= 10) != 0);
         break;
      case 33:
         do {
            dx += digitMetrics[paletteIndex][2] >> 1;
         } while((digitBuffer /= 10) != 0);

         dy -= digitMetrics[paletteIndex][1];
         break;
      case 36:
         do {
            dx += digitMetrics[paletteIndex][2];
         } while((digitBuffer /= 10) != 0);

         dy -= digitMetrics[paletteIndex][1];
         break;
      case 40:
         dy -= digitMetrics[paletteIndex][1];
      }

      // Digits are drawn right to left from the strip image
      do {
         dx -= digitMetrics[paletteIndex][2];
         g.setClip(dx, dy, digitMetrics[paletteIndex][0], digitMetrics[paletteIndex][1]);
         g.drawImage(GameData.icons[paletteIndex], dx - value % 10 * digitMetrics[paletteIndex][0], dy, 20);
      } while((value /= 10) != 0);

      g.setClip(0, 0, 240, 320);
   }

   public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
   }

   public static void drawColoredString(Graphics g, String text, int dx, int dy, int align, int color) {
      g.setColor(color);
      g.drawString(text, dx, dy, align);
   }

   /**
    * Icons 0-2 draw a positive count bottom-centred (anchor 33) from strips 3, 0 and 4; a count of
    * 0 or less draws nothing. Icon 3 with id 0 draws a 40x22 region from x 180 of strip 0, with
    * its corner 20 px up and left of dx,dy. Any other id writes "其他状态" ("other status") in blue at
    * HCENTER|BASELINE.
    */
   public static void drawStatusIcon(Graphics g, int iconId, int id, int dx, int dy) {
      switch(iconId) {
      case 0:
         if (id > 0) {
            drawNumber(g, id, dx, dy, 3, 33);
         }
         break;
      case 1:
         if (id > 0) {
            drawNumber(g, id, dx, dy, 0, 33);
         }
         break;
      case 2:
         if (id > 0) {
            drawNumber(g, id, dx, dy, 4, 33);
         }
         break;
      case 3:
         switch(id) {
         case 0:
            drawImageWithClipRect(g, GameData.icons[0], 180, 0, 40, 22, 0, dx - 20, dy - 20);
            return;
         default:
            g.setColor(255);
            g.drawString("其他状态", dx, dy, 65);
         }
      }

   }

   /**
    * Draws text at the fixed bottom-centre point (120, 316) with baseline anchor 65. Eight white
    * copies on the surrounding pixels form an outline, then a red copy goes on top.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
      g.setFont(KeyMath.font);
      g.setColor(16777215);
      g.drawString(text, 120, 315, 65);
      g.drawString(text, 119, 316, 65);
      g.drawString(text, 119, 315, 65);
      g.drawString(text, 119, 317, 65);
      g.drawString(text, 121, 315, 65);
      g.drawString(text, 120, 317, 65);
      g.drawString(text, 121, 316, 65);
      g.drawString(text, 121, 317, 65);
      g.setColor(16711680);
      g.drawString(text, 120, 316, 65);
   }

   // Each glyph takes 18 bytes: 11 rows of 11 pixels, packed across byte boundaries
   public static void drawGlyph(Graphics g, int index, int color, int dx, int dy) {
      fontPos = index * 18;

      for(int row = 0; row < 11; ++row) {
         // Colour -1 keeps the current Graphics colour; otherwise each row takes its palette
         // colour.
         if (color != -1) {
            int j = palettes[color].length;
            int tint = row > j - 1 ? palettes[color][j - 1] : palettes[color][row];
            g.setColor(tint);
         }

         // Rows pair up into 3 bytes. An even row takes all 8 bits of one byte and the top 3 bits
         // of the next; the odd row takes the low 4 bits of that same byte and the top 7 bits of a
         // third. Row 10 uses only 2 bytes, so the 18-byte stride leaves the last byte unread.
         if ((row & 1) == 0) {
            for(int col = 0; col < 8; ++col) {
               if ((fontData[fontPos] & 1 << 7 - col) != 0) {
                  pixelX = dx + col;
                  pixelY = dy + row;
                  // A zero-length line plots a single pixel.
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }

            ++fontPos;

            for(int col = 0; col < 3; ++col) {
               if ((fontData[fontPos] & 1 << 7 - col) != 0) {
                  pixelX = dx + col + 8;
                  pixelY = dy + row;
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }
         } else {
            for(int col = 0; col < 4; ++col) {
               if ((fontData[fontPos] & 1 << 3 - col) != 0) {
                  pixelX = dx + col;
                  pixelY = dy + row;
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }

            ++fontPos;

            for(int col = 0; col < 7; ++col) {
               if ((fontData[fontPos] & 1 << 7 - col) != 0) {
                  pixelX = dx + col + 4;
                  pixelY = dy + row;
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }

            ++fontPos;
         }
      }

   }

   /**
    * Glyphs advance 12 px each. Aligns 2 and 3 shift left by half the string width to centre it,
    * and aligns 1, 2 and 3 raise it by 6, 6 and 12. Example: 4 glyphs with align 2 at dx 120 start
    * at 96 and end at 144.
    */
   public static void drawGlyphs(Graphics g, short[] indices, int color, int dx, int dy, int align) {
      switch(align) {
      case 1:
         dy -= 6;
         break;
      case 2:
         dx -= indices.length * 6;
         dy -= 6;
         break;
      case 3:
         dx -= indices.length * 6;
         dy -= 12;
      }

      for(int i = 0; i < indices.length; ++i) {
         drawGlyph(g, indices[i], color, dx, dy);
         dx += 12;
      }

   }

   /**
    * Draws a bar at world point x,y converted to screen by the camera. It has a black frame
    * covering 26x4 pixels, a 24x2 dark grey trough, and a fill value*24/max wide, upperColor on
    * the top row and lowerColor on the bottom. Example: value 30 with max 120 fills 6 px. A max of
    * 0 throws ArithmeticException.
    */
   public static void drawProgressBar(Graphics g, int value, int max, int x, int y, int upperColor, int lowerColor) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.drawRect(x - GameView.cameraX - 13, y - GameView.cameraY - 2, 25, 3);
      g.setColor(4473924);
      g.fillRect(x - GameView.cameraX - 12, y - GameView.cameraY - 1, 24, 2);
      g.setColor(upperColor);
      g.fillRect(x - GameView.cameraX - 12, y - GameView.cameraY - 1, value * 24 / max, 1);
      g.setColor(lowerColor);
      g.fillRect(x - GameView.cameraX - 12, y - GameView.cameraY, value * 24 / max, 1);
      g.setClip(0, 0, 30000, 30000);
   }

   static {
      // The resource holds an int byte count followed by that many font bytes. On any failure the
      // trace is printed and fontData is left null or partly filled.
      if (fontData == null) {
         DataInputStream dis = new DataInputStream(StartScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));

         try {
            fontData = new byte[dis.readInt()];
            dis.readFully(fontData);
            dis.close();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }
}
