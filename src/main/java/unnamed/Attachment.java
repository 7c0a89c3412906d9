/*
 * Stores a point shared by two bodies as a distance and an angle from each body's centroid, with
 * the angle taken relative to that body's current rotation, so getPosition can rebuild the point
 * after bodyA moves or turns.
 */
package unnamed;

public final class Attachment {
    /*
     *       This class provides a common attachment point for multiple bodies
     */

    //Link ends
    public Body bodyA;
    public Body bodyB;

    //Anchors relative to each body
    public long distanceA;
    public long angleA;
    public long distanceB;
    public long angleB;

    //State
    public boolean limited = false;
    public long minAngle;
    public long maxAngle;

    public Attachment(Body bodyA, Body bodyB, Point2 point) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;

        Point2 relA = Point2.subtract(point, this.bodyA.centroid);
        Point2 relB = Point2.subtract(point, this.bodyB.centroid);
        this.distanceA = relA.length();
        // Example: a point at 90 degrees on a body already turned 30 degrees is stored as 60.
        this.angleA = relA.angle() - this.bodyA.rotation;
        this.distanceB = relB.length();
        this.angleB = relB.angle() - this.bodyB.rotation;
    }

    public final Point2 getPosition() {
        return Point2.add(this.bodyA.centroid, Point2.fromPolar(this.distanceA, this.angleA + this.bodyA.rotation));
    }
}
