package common;

import javax.microedition.lcdui.Image;

import unnamed.FixedMath;
import unnamed.Point2;

/**
 * Splash layout; positions are fixed-point and set once here.
 */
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

      // Load failures are ignored, so a missing image shows up as a NullPointerException at the
      // size reads below.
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
      // When logo plus twice the text height doesn't fit, the logo center is raised to leave text
      // room, e.g. height 160, logo 100, text 40 give logoY 69.
      if (this.logoHeight + textHeight * 2 > this.screenHeight) {
         this.logoY = this.screenHeight - textHeight - this.logoHeight / 2 - 1;
      } else {
         this.logoY = this.screenHeight / 2;
      }

      this.logoPosition = new Point2(FixedMath.fromInt((long)((this.screenWidth - this.logoWidth) / 2 + 32)), FixedMath.fromInt((long)(this.logoY - this.logoHeight / 2 + 25)));
      this.delay = FixedMath.PI_VALUE / 2L;
      this.ballPosition = Point2.subtract(this.logoPosition, Point2.fromPolar(this.bounceSpeed, this.delay));
      this.textPosition = new Point2(FixedMath.fromInt((long)(this.screenWidth / 2)) + this.offset.x, FixedMath.fromInt((long)this.logoY) + this.offset.y);
      this.ballVelocity = Point2.fromPolar(this.horizontalSpeed, this.gravityStep);
      this.started = false;
      this.finished = false;
   }
}
