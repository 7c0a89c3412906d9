package common;

import javax.microedition.lcdui.Image;

import unnamed.Body;
import unnamed.BoneGroup;
import unnamed.FixedMath;
import unnamed.Point2;
import unnamed.SpriteBody;

/**
 * SpriteBody with a bounding box kept both as ints and as fixed-point values; moves are added to
 * the fixed values so sub-pixel steps accumulate.
 */
public final class CollisionSprite extends SpriteBody {
   public int left;
   private int top;
   public int right;
   private int bottom;
   public long fixedLeft;
   public long fixedTop;
   public long fixedRight;
   public long fixedBottom;
   public int frameIndex;
   public boolean visible2 = false;
   public int offsetX2 = 0;
   public boolean flipped = false;
   public boolean active = false;
   public Point2 minPoint;
   public Point2 maxPoint;
   public Point2 velocity2;
   public Point2[] segments;

   /**
    * Copies bounds and flags; flipped, minPoint, maxPoint, velocity2 and segments keep their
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
      this.frameIndex = other.frameIndex;
      this.visible2 = other.visible2;
      this.offsetX2 = other.offsetX2;
      this.active = other.active;
   }

   /**
    * The int argument is not used; bounds come from the copied shape.
    */
   public CollisionSprite(SpriteBody source, int unused) {
      super(source);
      this.frameIndex = 0;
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

         // The box is only shifted, so rotation never changes its size.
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
    * Moves by velocity2 * dt, but a move that takes the centroid outside the minPoint to maxPoint
    * box is undone and velocity2 reversed. Returns the displacement applied, or a zero vector
    * after a bounce.
    */
   public final Point2 step(long dt) {
      Body body = this;
      body.savedCentroid.set(body.centroid.x, body.centroid.y);
      body.savedRotation = body.rotation;

      for(int i = 0; i < body.points.length; ++i) {
         body.originalPoints[i].set(body.points[i].x, body.points[i].y);
      }

      Point2 displacement = Point2.scale(this.velocity2, dt);
      this.translate(displacement);
      // set when the centroid left the box spanned by minPoint and maxPoint
      int outside = 0;
      // Either corner may hold the smaller coordinate; when both are equal on an axis, any
      // centroid off that value counts as outside.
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
         body = this;
         body.centroid.set(body.savedCentroid.x, body.savedCentroid.y);
         body.rotation = body.savedRotation;

         for(int i = 0; i < body.points.length; ++i) {
            body.points[i].set(body.originalPoints[i].x, body.originalPoints[i].y);
         }

         this.velocity2 = new Point2(-this.velocity2.x, -this.velocity2.y);
         return new Point2();
      } else {
         return displacement;
      }
   }

   /**
    * Frame size changes, so the box is recomputed.
    */
   public final void setHorizontalFrames(Image image, int frameWidth, int frameHeight) {
      super.setHorizontalFrames(image, frameWidth, frameHeight);
      this.updateBounds();
   }

   public final void setGridFrames(Image image, int columns, int rows, int count) {
      super.setGridFrames(image, columns, rows, count);
      this.updateBounds();
   }

   public final void setTiledImage(Image image, int x, int y, int width, int height) {
      super.setTiledImage(image, x, y, width, height);
      this.updateBounds();
   }

   /**
    * Mode 0 boxes the centroid alone, mode 1 the first frame image and mode 3 the frame size, both
    * centered and shifted by the offsets. For example centroid x 100, width 20, offsetX 2 gives
    * left 88, right 108. Other modes keep old values. The box is then widened to enclose every
    * point.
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

      // Fixed values restart from whole pixels, dropping any fraction.
      this.fixedLeft = FixedMath.fromInt((long)this.left);
      this.fixedTop = FixedMath.fromInt((long)this.top);
      this.fixedRight = FixedMath.fromInt((long)this.right);
      this.fixedBottom = FixedMath.fromInt((long)this.bottom);
   }

   /**
    * Keeps the box moving with the body.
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
