/*
 * Static drawing helpers for MIDP Graphics on a 320x240 screen. They draw text in FontSize.font,
 * digits cut from strip images, 12x12 one-bit glyphs from Assets.glyphData plotted pixel by pixel,
 * images under mapped transforms, word-wrapped text and a vertical scroll bar. Several helpers
 * leave the Graphics colour, font or clip changed: drawDigits resets the clip to 320x240 and
 * drawImageRegion to 1000x1000.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {

   /**
    * Per digit set: width of one digit cell in its strip image, cell height, and horizontal
    * advance per digit.
    */
   private static byte[][] glyphMetrics = new byte[][]{{11, 14, 10}, {7, 8, 7}, {6, 7, 5}, {12, 16, 12}};

   /**
    * Places the two labels in the bottom-left and bottom-right corners, raised by yesY and noY
    * above one line height from the bottom.
    */
   public static void drawYesNo(Graphics g, int yesY, int noY) {
      drawText(g, "\u662f", 2, 240 - yesY - FontSize.lineHeight, Graphics.TOP | Graphics.LEFT, 0x00ff00);
      drawText(g, "\u5426", 318, 240 - noY - FontSize.lineHeight, Graphics.TOP | Graphics.RIGHT, 0x00ff00);
   }

   /**
    * Draws two fixed labels at the bottom corners, their tops one line height above y 238.
    */
   public static void drawReplyButtons(Graphics g, int rightMarginEst, int titleWidth, int modulePreview) {
      drawText(g, "\u70b9\u64ad", 2, 238 - FontSize.lineHeight, Graphics.TOP | Graphics.LEFT, 0x00ff00);
      drawText(g, "\u8fd4\u56de", 318, 238 - FontSize.lineHeight, Graphics.TOP | Graphics.RIGHT, 0x00ff00);
   }

   /**
    * Transform 0 uses drawImage; any other code draws the whole image through drawRegion with the
    * mapped Sprite transform.
    */
   public static void drawImageTransformed(Graphics g, Image img, int transform, int x, int y, int anchor) {
      if(transform == 0) {
         g.drawImage(img, x, y, anchor);
      } else {
         g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mapTransform(transform), x, y, anchor);
      }

   }

   /**
    * Digits are drawn right to left, so the first switch turns x into the right edge of the
    * number. For value 305 in set 0 (advance 10) at left-anchored x 50, x moves to 80 and the
    * digits 5, 0 and 3 land at 70, 60 and 50.
    */
   public static void drawDigits(Graphics g, int value, int x, int y, int set, int align) {
      // Left anchors add one advance per digit and centred anchors add half; align 0 counts as
      // top-left, and right or unlisted anchors keep x as the right edge.
      switch(align) {
      case 0:
      case Graphics.TOP | Graphics.LEFT:
      {
         int remaining = value;

         do {
            x += glyphMetrics[set][2];
         } while((remaining /= 10) != 0);
         break;
      }
      case Graphics.HCENTER | Graphics.VCENTER:
      {
         int remaining = value;

         do {
            x += glyphMetrics[set][2] >> 1;
         } while((remaining /= 10) != 0);

         y -= glyphMetrics[set][1] >> 1;
         break;
      }
      case Graphics.VCENTER | Graphics.LEFT:
      {
         int remaining = value;

         do {
            x += glyphMetrics[set][2];
         } while((remaining /= 10) != 0);

         y -= glyphMetrics[set][1] >> 1;
         break;
      }
      case Graphics.VCENTER | Graphics.RIGHT:
         y -= glyphMetrics[set][1] >> 1;
         break;
      case Graphics.TOP | Graphics.HCENTER:
      {
         int remaining = value;

         do {
            x += glyphMetrics[set][2] >> 1;
         } while((remaining /= 10) != 0);
         break;
      }
      case Graphics.BOTTOM | Graphics.HCENTER:
      {
         int remaining = value;

         do {
            x += glyphMetrics[set][2] >> 1;
         } while((remaining /= 10) != 0);

         y -= glyphMetrics[set][1];
         break;
      }
      case Graphics.BOTTOM | Graphics.LEFT:
      {
         int remaining = value;

         do {
            x += glyphMetrics[set][2];
         } while((remaining /= 10) != 0);

         y -= glyphMetrics[set][1];
         break;
      }
      case Graphics.BOTTOM | Graphics.RIGHT:
         y -= glyphMetrics[set][1];
      }

      // Each pass clips to one cell and shifts the strip left by digit times cell width, so only
      // that digit shows; the do-while draws a single 0 for value 0.
      do {
         x -= glyphMetrics[set][2];
         g.setClip(x, y, glyphMetrics[set][0], glyphMetrics[set][1]);
         g.drawImage(Assets.digitImages[set], x - value % 10 * glyphMetrics[set][0], y, Graphics.TOP | Graphics.LEFT);
         value /= 10;
      } while(value != 0);

      g.setClip(0, 0, 320, 240);
   }

   public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
   }

   public static void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
      g.setFont(FontSize.font);
      g.setColor(color);
      g.drawString(str, x, y, anchor);
   }

   public static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
      g.setColor(color);
      g.drawRect(x, y, w, h);
   }

   /**
    * Fills up to maxLines lines greedily and returns the index of the first undrawn char, or
    * chars.length when the text ends, so a caller can pass it back as startOffset for the next
    * page.
    */
   public static int drawWrappedChars(Graphics g, int x, int y, char[] chars, int startOffset, int maxLines, int maxWidth, int color, int anchor) {
      g.setColor(color);
      g.setFont(FontSize.font);

      int offset = startOffset;
      int totalLen = chars.length;

      for(int line = 0; line < maxLines; ++line) {
         int charCount = 1;

         while(offset < totalLen) {
            // The run grows one char at a time until it reaches maxWidth and then draws one char
            // fewer; with 12 px chars and maxWidth 100, nine chars measure 108, so eight are
            // drawn.
            if(FontSize.font.charsWidth(chars, offset, charCount) >= maxWidth) {
               g.drawChars(chars, offset, charCount - 1, x, y + line * FontSize.lineHeight, anchor);
               offset += charCount - 1;
               break;
            }

            // The text ends inside this line, so the whole rest is drawn and drawing stops early.
            if(offset + charCount >= totalLen) {
               g.drawChars(chars, offset, charCount, x, y + line * FontSize.lineHeight, anchor);
               return offset + charCount;
            }

            ++charCount;
         }
      }

      return offset;
   }

   /**
    * Codes 1 to 7 select Sprite transforms; 0 and any other value give no transform.
    */
   private static final int mapTransform(int code) {
      switch(code) {
      case 1:
         return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      case 2:
         return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
      case 3:
         return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
      case 4:
         return javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
      case 5:
         return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
      case 6:
         return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
      case 7:
         return javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
      default:
         return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
      }
   }

   /**
    * Zero or negative sizes draw nothing. Without a transform, the region is cut by clipping to
    * the destination rectangle and drawing the whole image shifted by the source offset.
    */
   public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int destX, int destY) {
      if(w > 0 && h > 0) {
         if(transform == 0) {
            g.setClip(destX, destY, w, h);
            g.drawImage(img, destX - srcX, destY - srcY, 0);
            g.setClip(0, 0, 1000, 1000);
         } else {
            g.drawRegion(img, srcX, srcY, w, h, mapTransform(transform), destX, destY, 0);
         }
      }

   }

   /**
    * Draws each index in iconIndices as a 12x12 glyph, 12 px apart; the anchor switch first turns
    * x and y into the top-left corner of the row.
    */
   public static void drawIconRow(Graphics g, short[] iconIndices, int color, int x, int y, int anchor, int areaWidth, int lineHeight, int spacing, int sizeMode, boolean wrap) {
      int iconCount = iconIndices.length;
      int startX = x;
      // With HCENTER|VCENTER and 5 icons, x moves left by 60 >> 1 = 30 and y up by 6; anchors not
      // listed leave x and y as the top-left.
      switch(anchor) {
      case Graphics.HCENTER | Graphics.VCENTER:
         x = x - (12 * iconCount >> 1);
         y -= 6;
         break;
      case Graphics.VCENTER | Graphics.LEFT:
         y -= 6;
         break;
      case Graphics.VCENTER | Graphics.RIGHT:
         x -= 12 * iconCount;
         y -= 6;
         break;
      case Graphics.TOP | Graphics.HCENTER:
         if(wrap) {
            if(12 * iconCount <= areaWidth) {
               x -= 12 * iconCount >> 1;
            } else {
               x -= areaWidth >> 1;
            }
         } else {
            x -= 12 * iconCount >> 1;
         }
         break;
      case Graphics.TOP | Graphics.RIGHT:
         x -= 12 * iconCount;
         break;
      case Graphics.BOTTOM | Graphics.HCENTER:
         switch(sizeMode) {
         case 0:
            if(wrap) {
               if(12 * iconCount <= areaWidth) {
                  x -= 12 * iconCount >> 1;
                  y -= 12;
               } else {
                  x -= areaWidth >> 1;
                  y -= 12;
               }
            } else {
               x -= 12 * iconCount >> 1;
               y -= 12;
            }
            break;
         // Size mode 1 centres on 8 px per icon with an 8 px height, while icons are still placed
         // 12 px apart.
         case 1:
            x = x - (8 * iconCount >> 1);
            y -= 8;
         }
         break;
      case Graphics.BOTTOM | Graphics.LEFT:
         y -= 12;
         break;
      case Graphics.BOTTOM | Graphics.RIGHT:
         x -= 12 * iconCount;
         y -= 12;
      }

      int offsetX = 0;
      int offsetY = 0;
      byte[] chars = new byte[24];

      for(int i = 0; i < iconCount; ++i) {
         if(wrap) {
            // Each glyph is 24 bytes in Assets.glyphData, 2 bytes per row for 12 rows, starting at
            // index * 24.
            System.arraycopy(Assets.glyphData, iconIndices[i] * 24, chars, 0, 24);
            drawGlyph(g, chars, color, x + offsetX * 12, y + offsetY);
            ++offsetX;
            // Once the next icon would start past startX + areaWidth - 88, the row restarts at x
            // and moves down by lineHeight.
            if(x + offsetX * 12 > areaWidth + startX - 88) {
               offsetY += lineHeight;
               offsetX = 0;
            }
         } else {
            System.arraycopy(Assets.glyphData, iconIndices[i] * 24, chars, 0, 24);
            drawGlyph(g, chars, color, x + i * 12, y);
         }
      }

   }

   /**
    * Plots each set bit as a one-pixel line, colour set per row.
    */
   private static void drawGlyph(Graphics g, byte[] data, int color, int x, int y) {
      for(int row = 0; row < 12; ++row) {
         g.setColor(color);

         for(int col = 0; col < 2; ++col) {
            for(int bit = 0; bit < 8; ++bit) {
               // Bit b of byte col in row row is tested from the high bit down and maps to pixel
               // column 8 * col + b.
               if((data[(row << 1) + col] & 128 >> bit) != 0) {
                  g.drawLine(x + (col << 3) + bit, y + row, x + (col << 3) + bit, y + row);
               }
            }
         }
      }

   }

   /**
    * Draws each decimal digit of number as a glyph from Assets.numberGlyphs, 8 px apart;
    * withPrefix also draws glyph set 10 10 px left of the first digit.
    */
   public static void drawNumber(Graphics g, int number, int color, int x, int y, int anchor, boolean withPrefix) {
      String numStr = String.valueOf(number);

      for(int i = 0; i < numStr.length(); ++i) {
         int digit = Integer.parseInt(numStr.substring(i, i + 1));
         if(withPrefix) {
            // Shifting left by 4 px per extra digit centres the run on x: 42 at x 100 puts its
            // digits at 96 and 104.
            int startX = x - 4 * (numStr.length() - 1);
            drawIconRow(g, Assets.numberGlyphs[10], color, startX - 10, y, anchor, 0, 0, 0, 0, false);
            drawIconRow(g, Assets.numberGlyphs[digit], color, startX + (i << 3), y, anchor, 0, 0, 0, 0, false);
         } else {
            int startX = x - 4 * (numStr.length() - 1);
            drawIconRow(g, Assets.numberGlyphs[digit], color, startX + (i << 3), y, anchor, 0, 0, 0, 1, false);
         }
      }

   }

   /**
    * Always draws at screen centre (160, 120) on the baseline: four back-colour copies offset 1 px
    * up, down, left and right form an outline, then the front colour on top.
    */
   public static void drawShadowText(Graphics graphics, String text, int x, int y, int frontColor, int backColor, int anchor) {
      drawText(graphics, text, 161, 120, Graphics.BASELINE | Graphics.HCENTER, backColor);
      drawText(graphics, text, 160, 119, Graphics.BASELINE | Graphics.HCENTER, backColor);
      drawText(graphics, text, 160, 121, Graphics.BASELINE | Graphics.HCENTER, backColor);
      drawText(graphics, text, 159, 120, Graphics.BASELINE | Graphics.HCENTER, backColor);
      drawText(graphics, text, 160, 120, Graphics.BASELINE | Graphics.HCENTER, frontColor);
   }

   /**
    * Vertical scroll bar: arrows above and below a 2 px black track of length len, plus a marker
    * for the current position; total below 1 or current below 0 draws nothing.
    */
   public static void drawProgressBar(Graphics g, int x, int y, int len, int total, int current, int mode) {
      if(total < 1) {
         ;
      } else if(current < 0) {
         ;
      } else {
         drawImageTransformed(g, GameView.getInstance().arrowImage, 0, x + 1, y, Graphics.BOTTOM | Graphics.HCENTER);
         drawImageTransformed(g, GameView.getInstance().arrowImage, 3, x + 1, len + y + 5, Graphics.BOTTOM | Graphics.HCENTER);
         fillColorRect(g, 0, x, y, 2, len);
         // The marker is the track split evenly among total items, at least 2 px tall.
         int marker = len / total;
         if(marker < 2) {
            marker = 2;
         }

         switch(mode) {
         case 0:
            if(total > current + 1) {
               // The position is current * len / total, scaled by 2^15 and shifted back; with len
               // 100 and total 4, item 1 starts 25 px down.
               fillColorRect(g, 11458768, x, y + ((len << 15) * current / total >> 15), 2, marker);
            } else {
               // The last item (current + 1 >= total) is pinned to the bottom, so rounding never
               // leaves a gap under the marker.
               fillColorRect(g, 11458768, x, y + len - marker, 2, marker);
            }
            break;
         case 1:
            // Mode 1 divides the track into total + 1 steps and places a step-high marker at
            // current steps down.
            int step = len / (total + 1);
            fillColorRect(g, 11458768, x, y + len * current / (total + 1), 2, step);
         }
      }

   }
}
