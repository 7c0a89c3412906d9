/*
 * Plays a logo intro: the constructor loads the logo, text, head and ball images and places them
 * from the screen size. update moves the ball once the starting wait is over, and paint draws the
 * scene on white. A caller feeds update the elapsed milliseconds, paints, and watches finished to
 * know when to leave.
 */
package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FixedMath;
import unnamed.Point2;

public final class SplashScreen {
   int screenWidth;
   int screenHeight;
   Image logoImage;
   Image textImage;
   int logoY;
   int logoWidth;
   int logoHeight;
   Image headImage;
   Image ballImage;
   int headWidth;
   int ballWidth;
   final long bounceSpeed = FixedMath.fromInt(3L);
   Point2 logoPosition;
   Point2 ballPosition;
   long delay;
   private Point2 offset = new Point2(FixedMath.fromInt(50L), FixedMath.fromInt(-64L));
   Point2 textPosition;
   Point2 ballVelocity;
   final long horizontalSpeed = FixedMath.fromInt(70L);
   final long unit = FixedMath.PI_VALUE;
   private long gravityStep = FixedMath.PI_VALUE * 3L / 4L;
   final long maxSpeed = -FixedMath.PI_VALUE / 12L;
   boolean started;
   boolean finished;

   public SplashScreen() {
      this.screenWidth = Main.libCanvas.getWidth();
      this.screenHeight = Main.libCanvas.getHeight();

      try {
         this.logoImage = Image.createImage("/img/lector_logo.png");
         this.textImage = Image.createImage("/img/lector_text.png");
         this.headImage = Image.createImage("/img/logo_head.png");
         this.ballImage = Image.createImage("/img/logo_ball.png");
      } catch (Exception e) {
      }

      this.logoWidth = this.logoImage.getWidth();
      this.logoHeight = this.logoImage.getHeight();
      int textHeight = this.textImage.getHeight();
      this.headWidth = this.headImage.getWidth();
      this.ballWidth = this.ballImage.getWidth();
      // If the logo plus twice the text height is taller than the screen, the logo center is
      // raised from the bottom: height 200, logo 150 and text 40 give logoY 84. Otherwise it is
      // the screen middle.
      if (this.logoHeight + textHeight * 2 > this.screenHeight) {
         this.logoY = this.screenHeight - textHeight - this.logoHeight / 2 - 1;
      } else {
         this.logoY = this.screenHeight / 2;
      }

      this.logoPosition = new Point2(FixedMath.fromInt((this.screenWidth - this.logoWidth) / 2 + 32), FixedMath.fromInt(this.logoY - this.logoHeight / 2 + 25));
      // delay is counted down by dt in fixed-point seconds, so the wait lasts PI_VALUE/2 seconds;
      // the same value is the angle used to offset the ball from the logo.
      this.delay = FixedMath.PI_VALUE / 2L;
      this.ballPosition = Point2.subtract(this.logoPosition, Point2.fromPolar(this.bounceSpeed, this.delay));
      this.textPosition = new Point2(FixedMath.fromInt(this.screenWidth / 2) + this.offset.x, FixedMath.fromInt(this.logoY) + this.offset.y);
      this.ballVelocity = Point2.fromPolar(this.horizontalSpeed, this.gravityStep);
      this.started = false;
      this.finished = false;
   }

   /**
    * Waits delay seconds, then the ball rolls off the logo, falls and bounces on the bottom edge
    * while the head chases it one head width behind. The scene is finished once the head has
    * left the screen on the left.
    */
   public final void update(int delta) {
      // Milliseconds become fixed-point seconds: delta 50 gives 0.05.
      long dt = FixedMath.fromInt(delta) / 1000L;
      if (!this.started) {
         this.delay -= dt;
         this.started = this.delay <= 0L;
         return;
      }

      this.ballPosition.addInPlace(Point2.scale(this.ballVelocity, dt));
      // gravityStep is the speed the ball gains every 10 ms
      this.ballVelocity.y += this.gravityStep * delta / 10L;
      // The bounce only flips a downward velocity, so a ball still below the edge on the next call
      // is not flipped back.
      if (this.ballPosition.y + FixedMath.fromInt(this.ballWidth / 2) > FixedMath.fromInt(this.screenHeight) && this.ballVelocity.y > 0L) {
         this.ballVelocity.y = -this.ballVelocity.y;
      }

      // finished turns true once the ball x plus one and a half head widths is below 0.
      this.finished = FixedMath.toInt(this.ballPosition.x) + this.headWidth * 3 / 2 < 0;
   }

   public final void paint(Graphics g) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int anchor = Graphics.HCENTER | Graphics.VCENTER;
      g.drawImage(this.logoImage, FixedMath.toInt(this.logoPosition.x), FixedMath.toInt(this.logoPosition.y), anchor);
      g.drawImage(this.textImage, FixedMath.toInt(this.textPosition.x), FixedMath.toInt(this.textPosition.y), anchor);
      int ballX = FixedMath.toInt(this.ballPosition.x);
      g.drawImage(this.ballImage, ballX, FixedMath.toInt(this.ballPosition.y), anchor);
      // The head is anchored by its bottom on the bottom edge, one head width right of the ball.
      g.drawImage(this.headImage, ballX + this.headWidth, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
   }
}
