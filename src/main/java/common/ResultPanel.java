/*
 * Shows the end-of-level result and also holds static pixel helpers. The constructor picks a win
 * or lose title and one random message from the game's good or bad texts, wrapped to the screen
 * width less 4 pixels. paint stacks title, score, message, hints and any extraLines down the
 * middle of the screen. The helpers work on ARGB int arrays laid out row by row, width pixels per
 * row, as getRGB fills them.
 */
package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FixedMath;

public class ResultPanel {
   private String title;
   private String continueHint;
   private String restartHint;
   private String resultMessage;
   private String[] messageLines;
   String[] extraLines;
   boolean won;
   private GameScreen game;

   public ResultPanel(GameScreen game, boolean won) {
      this.game = game;
      this.won = won;
      if (won) {
         this.title = game.strings.getText("you_win");
         // The message index comes from the level's randomInt over the count of texts; win and
         // lose differ only in title and text list, and the hints are the same.
         this.resultMessage = game.getGoodTexts()[GameScreen.getLevel(game).randomInt(game.getGoodTexts().length)];
         this.messageLines = game.fontSmallGreen.wrapText(this.resultMessage, game.screenWidth - 4);
         this.continueHint = game.strings.getText("press1");
         this.restartHint = game.strings.getText("press3w");
      } else {
         this.title = game.strings.getText("you_lose");
         this.resultMessage = game.getBadTexts()[GameScreen.getLevel(game).randomInt(game.getBadTexts().length)];
         this.messageLines = game.fontSmallGreen.wrapText(this.resultMessage, game.screenWidth - 4);
         this.continueHint = game.strings.getText("press1");
         this.restartHint = game.strings.getText("press3w");
      }

   }

   public final void paint(Graphics g) {
      // The block starts four big-font lines above the middle: screen height 320 and line height
      // 20 give y 80.
      int y = this.game.screenHeight / 2 - (this.game.fontBigGreen.getLineHeight() << 2);
      // Every line is centered on the screen middle with y as its top.
      this.game.fontBigGreen.drawString(g, this.title, this.game.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += this.game.fontBigGreen.getLineHeight();
      this.game.fontSmallWhite.drawString(g, this.game.strings.getText("your_score") + " " + GameScreen.getLevel(this.game).score + " " + this.game.strings.getText("points"), this.game.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += this.game.fontBigGreen.getLineHeight() << 1;

      for(int line = 0; line < this.messageLines.length; y += this.game.fontSmallGreen.getLineHeight()) {
         this.game.fontSmallGreen.drawString(g, this.messageLines[line], this.game.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
         ++line;
      }

      y += this.game.fontBigGreen.getLineHeight() << 1;
      this.game.fontSmallWhite.drawString(g, this.restartHint, this.game.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += this.game.fontSmallWhite.getLineHeight();
      this.game.fontSmallWhite.drawString(g, this.continueHint, this.game.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += this.game.fontBigGreen.getLineHeight();
      // extraLines is set from outside the class; when it is null nothing is drawn below the
      // hints.
      if (this.extraLines != null) {
         for(int line = 0; line < this.extraLines.length; y += this.game.fontSmallGreen.getLineHeight()) {
            this.game.fontSmallGreen.drawString(g, this.extraLines[line], this.game.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            ++line;
         }
      }

   }

   public ResultPanel() {
   }

   /**
    * Builds a larger image that holds the turned one: newWidth is width·cos + height·sin and
    * newHeight is width·sin + height·cos, since a fixed value times an int stays fixed. Each
    * target pixel is mapped back to a source pixel, so there are no gaps; targets whose source
    * falls outside stay 0, which with alpha on is fully transparent. With sin 0 and cos one the
    * sizes match and every pixel is copied in place.
    */
   public static Image rotateImage(Image image, long angle) {
      int width = image.getWidth();
      int height = image.getHeight();
      long sin = FixedMath.sin(angle);
      long cos = FixedMath.cos(angle);
      long sinHeight = sin * height;
      long sinWidth = sin * width;
      long cosWidth = cos * width;
      long cosHeight = cos * height;
      int newWidth = FixedMath.toInt(sinHeight + cosWidth);
      int newHeight = FixedMath.toInt(sinWidth + cosHeight);
      int[] source = new int[width * height];
      int[] target = new int[newWidth * newHeight];
      image.getRGB(source, 0, width, 0, 0, width, height);
      long startX = -FixedMath.mul(sin, cosHeight);
      long startY = FixedMath.mul(sin, sinHeight);

      for(int y = 0; y < newHeight; ++y) {
         for(int x = 0; x < newWidth; ++x) {
            int sourceX = FixedMath.toInt(startX + x * cos + y * sin);
            int sourceY = FixedMath.toInt(startY + y * cos - x * sin);
            if (sourceX >= 0 && sourceX < width && sourceY >= 0 && sourceY < height) {
               target[x + y * newWidth] = source[sourceX + sourceY * width];
            }
         }
      }

      return Image.createRGBImage(target, newWidth, newHeight, true);
   }

   /**
    * Column x of the result takes column width-1-x of the source, so with width 4 column 0 gets
    * column 3; rows stay in place.
    */
   public static Image mirrorImage(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] source = new int[width * height];
      image.getRGB(source, 0, width, 0, 0, width, height);
      int[] target = new int[width * height];

      for(int x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            target[x + y * width] = source[width - x - 1 + y * width];
         }
      }

      return Image.createRGBImage(target, width, height, true);
   }

   // draws in opaque black; the color argument is not used
   public static void drawLine(int[] pixels, int width, int height, int x1, int y1, int x2, int y2, int color) {
      // Equal ends draw nothing. Otherwise the loop walks the longer axis one pixel per step and
      // finds the other coordinate by integer division, which never divides by zero since the
      // longer axis spans at least one pixel. From (0,0) to (4,2), step 2 lands on (2,1). Pixels
      // off the array are skipped.
      if (x2 != x1 || y2 != y1) {
         int swap;
         // the ends are swapped so that the longer axis runs forward
         boolean steep = Math.abs(y2 - y1) >= Math.abs(x2 - x1);
         if (steep ? y1 > y2 : x1 > x2) {
            swap = x2;
            x2 = x1;
            x1 = swap;
            swap = y2;
            y2 = y1;
            y1 = swap;
         }

         int dx = x2 - x1;
         int dy = y2 - y1;
         int step;
         int px;
         int py;
         int index;
         if (!steep) {
            for(step = 0; step <= dx; ++step) {
               px = x1 + step;
               py = y1 + (step * dy / dx);
               if (px >= 0 && py >= 0 && px < width && py < height) {
                  index = px + py * width;
                  pixels[index] = -16777216;
               }
            }
         } else {
            for(step = 0; step <= dy; ++step) {
               py = y1 + step;
               px = x1 + (step * dx / dy);
               if (px >= 0 && py >= 0 && px < width && py < height) {
                  index = px + py * width;
                  pixels[index] = -16777216;
               }
            }
         }

      }
   }

   /**
    * Returns the image's pixels row by row, width values per row.
    */
   public static int[] getPixels(Image image) {
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   /**
    * Copies a width by height block. width is cut so it ends at dst's right edge: dstWidth 100,
    * dstX 90 and width 20 copy 10 columns. height is cut to the rows dst holds.
    */
   public static void copyRegion(int[] dst, int[] src, int dstWidth, int dstX, int dstY, int srcWidth, int srcX, int srcY, int width, int height) {
      int dstHeight = dst.length / dstWidth;
      if (dstX + width > dstWidth) {
         width = dstWidth - dstX;
      }

      if (height > dstHeight) {
         height = dstHeight;
      }

      for(int column = 0; column < width; ++column) {
         for(int row = 0; row < height; ++row) {
            dst[dstX + column + row * dstWidth] = src[srcX + column + row * srcWidth];
         }
      }

   }
}
