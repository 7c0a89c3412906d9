/*
 * Keeps a rigid sprite body's axis-aligned bounding box, in whole pixels and in fixed point, while
 * the body moves in one of two ways. The free step applies velocity, gravity and spin, then
 * rebuilds the points from radius and angle. The path step slides the body at pathVelocity and
 * bounces it back inside the box from minPoint to maxPoint. The frame setters refit the box to the
 * new frame size and points, while moves only shift it. The fixed edges carry sub-pixel sums, and
 * after each move the int edges are recomputed from them rather than moved themselves.
 */
package common;

import javax.microedition.lcdui.Image;

import unnamed.BoneGroup;
import unnamed.FixedMath;
import unnamed.Point2;
import unnamed.SpriteBody;

public final class CollisionSprite extends SpriteBody {
   public int left;
   private int top;
   public int right;
   private int bottom;
   /**
    * Fixed-point edges; moves add their displacement here so fractions of a pixel build up, for
    * example four moves of a quarter pixel from a whole-pixel edge shift the int edge by one.
    */
   public long fixedLeft;
   public long fixedTop;
   public long fixedRight;
   public long fixedBottom;
   public int fileOrder;
   public boolean noCollide = false;
   public int bonus = 0;
   public boolean collected = false;
   public boolean active = false;
   public Point2 minPoint;
   public Point2 maxPoint;
   public Point2 pathVelocity;
   public Point2[] segments;

   /**
    * Copies bounds and flags; collected, minPoint, maxPoint, pathVelocity and segments keep their
    * defaults.
    */
   public CollisionSprite(CollisionSprite other) {
      super(other);
      this.left = other.left;
      this.top = other.top;
      this.right = other.right;
      this.bottom = other.bottom;
      this.fixedLeft = other.fixedLeft;
      this.fixedTop = other.fixedTop;
      this.fixedRight = other.fixedRight;
      this.fixedBottom = other.fixedBottom;
      this.fileOrder = other.fileOrder;
      this.noCollide = other.noCollide;
      this.bonus = other.bonus;
      this.active = other.active;
   }

   /**
    * Fits the box to the source's current render mode, frames and points; fileOrder starts at 0.
    */
   public CollisionSprite(SpriteBody source, int unused) {
      super(source);
      this.fileOrder = 0;
      this.updateBounds();
   }

   /**
    * Does nothing unless active. Position moves by the current velocity before velocity gains
    * group.gravity * dt, and points are rebuilt from centroid, radius and angle so the shape turns
    * rigidly.
    */
   public final void step(long dt, BoneGroup group) {
      if (this.active) {
         Point2 displacement = Point2.scale(this.velocity, dt);
         this.centroid.addInPlace(displacement);
         this.velocity.addInPlace(Point2.scale(group.gravity, dt));
         this.rotation += FixedMath.mul(this.angularVelocity, dt);

         for(int i = 0; i < this.points.length; ++i) {
            this.points[i] = Point2.add(this.centroid, Point2.fromPolar(this.pointRadii[i], this.rotation + this.pointAngles[i]));
         }

         // The box is shifted by the same displacement as the centroid but is not refit to the
         // rotated points, so after spin some points may lie outside it until a frame setter
         // refits it.
         this.fixedLeft += displacement.x;
         this.fixedTop += displacement.y;
         this.fixedRight += displacement.x;
         this.fixedBottom += displacement.y;
         this.left = FixedMath.toInt(this.fixedLeft);
         this.top = FixedMath.toInt(this.fixedTop);
         this.right = FixedMath.toInt(this.fixedRight);
         this.bottom = FixedMath.toInt(this.fixedBottom);
      }
   }

   /**
    * Moves by pathVelocity * dt, but a move that takes the centroid outside the minPoint to
    * maxPoint box is undone and pathVelocity reversed. Returns the displacement applied, or a zero
    * vector after a bounce.
    */
   public final Point2 step(long dt) {
      // Centroid, rotation and every point are saved before moving so a bounce can put them back
      // exactly.
      this.savedCentroid.set(this.centroid.x, this.centroid.y);
      this.savedRotation = this.rotation;

      for(int i = 0; i < this.points.length; ++i) {
         this.originalPoints[i].set(this.points[i].x, this.points[i].y);
      }

      Point2 displacement = Point2.scale(this.pathVelocity, dt);
      this.translate(displacement);
      // set when the centroid left the box spanned by minPoint and maxPoint
      int outside = 0;
      // Each axis test works whichever corner holds the larger value: with minPoint.x 10 and
      // maxPoint.x 0, a centroid x of 5 is inside and 12 is outside; if both x values are equal,
      // any other centroid x counts as outside.
      if (this.maxPoint.x > this.minPoint.x) {
         if (this.centroid.x > this.maxPoint.x || this.centroid.x < this.minPoint.x) {
            outside = 1;
         }
      } else if (this.centroid.x < this.maxPoint.x || this.centroid.x > this.minPoint.x) {
         outside = 1;
      }

      if (this.maxPoint.y > this.minPoint.y) {
         if (this.centroid.y > this.maxPoint.y || this.centroid.y < this.minPoint.y) {
            outside = 1;
         }
      } else if (this.centroid.y < this.maxPoint.y || this.centroid.y > this.minPoint.y) {
         outside = 1;
      }

      if (outside != 0) {
         // undo the move, the box's with it, and reverse the direction
         this.translate(new Point2(-displacement.x, -displacement.y));
         // The saved copies then overwrite whatever the reverse move left, so centroid, rotation
         // and points match their state before this call.
         this.centroid.set(this.savedCentroid.x, this.savedCentroid.y);
         this.rotation = this.savedRotation;

         for(int i = 0; i < this.points.length; ++i) {
            this.points[i].set(this.originalPoints[i].x, this.originalPoints[i].y);
         }

         // The reversed velocity makes the next call head back into the box, while this call
         // reports no movement.
         this.pathVelocity = new Point2(-this.pathVelocity.x, -this.pathVelocity.y);
         return new Point2();
      } else {
         return displacement;
      }
   }

   /**
    * Each frame setter refits the box, since the frame size feeds the mode 1 and mode 3 bounds.
    */
   public final void setHorizontalFrames(Image image, int frameCount, int frameDelay) {
      super.setHorizontalFrames(image, frameCount, frameDelay);
      this.updateBounds();
   }

   public final void setGridFrames(Image image, int nFramesY, int nFramesX, int frameDelay) {
      super.setGridFrames(image, nFramesY, nFramesX, frameDelay);
      this.updateBounds();
   }

   public final void setTiledImage(Image image, int imgW, int imgH, int nFrames, int frameDelay) {
      super.setTiledImage(image, imgW, imgH, nFrames, frameDelay);
      this.updateBounds();
   }

   /**
    * Starts from a box chosen by renderMode: mode 0 is the centroid alone, while mode 1 uses the
    * first frame image's size and mode 3 uses frameWidth by frameHeight, both centered on the
    * centroid and shifted back by offsetX and offsetY; other modes keep the old edges. For
    * example, centroid x 100, width 20 and offsetX 2 give left 88 and right 108. The box then
    * grows to take in every point, and the fixed edges are reset from the whole-pixel results.
    */
   private void updateBounds() {
      int x = FixedMath.toInt(this.centroid.x);
      int y = FixedMath.toInt(this.centroid.y);
      switch(this.renderMode) {
      case 0:
         this.left = x;
         this.right = x;
         this.top = y;
         this.bottom = y;
         break;
      case 1:
         this.left = x - this.frames[0][0].getWidth() / 2 - this.offsetX;
         this.top = y - this.frames[0][0].getHeight() / 2 - this.offsetY;
         this.right = this.left + this.frames[0][0].getWidth();
         this.bottom = this.top + this.frames[0][0].getHeight();
         break;
      case 3:
         this.left = FixedMath.toInt(this.centroid.x) - this.offsetX - this.frameWidth / 2;
         this.top = FixedMath.toInt(this.centroid.y) - this.offsetY - this.frameHeight / 2;
         this.right = this.left + this.frameWidth;
         this.bottom = this.top + this.frameHeight;
         break;
      default:
         break;
      }

      for(int i = 0; i < this.points.length; ++i) {
         int pointX = FixedMath.toInt(this.points[i].x);
         int pointY = FixedMath.toInt(this.points[i].y);
         if (pointX < this.left) {
            this.left = pointX;
         }

         if (pointX > this.right) {
            this.right = pointX;
         }

         if (pointY < this.top) {
            this.top = pointY;
         }

         if (pointY > this.bottom) {
            this.bottom = pointY;
         }
      }

      this.fixedLeft = FixedMath.fromInt(this.left);
      this.fixedTop = FixedMath.fromInt(this.top);
      this.fixedRight = FixedMath.fromInt(this.right);
      this.fixedBottom = FixedMath.fromInt(this.bottom);
   }

   /**
    * Shifts the body through the superclass and the box by the same offset, then rebuilds the int
    * edges from the fixed ones.
    */
   public final void translate(Point2 offset) {
      super.translate(offset);
      this.fixedLeft += offset.x;
      this.fixedTop += offset.y;
      this.fixedRight += offset.x;
      this.fixedBottom += offset.y;
      this.left = FixedMath.toInt(this.fixedLeft);
      this.top = FixedMath.toInt(this.fixedTop);
      this.right = FixedMath.toInt(this.fixedRight);
      this.bottom = FixedMath.toInt(this.fixedBottom);
   }
}
