/*
 * A mutable pair of fixed-point coordinates, with products and roots done through FixedMath. add,
 * subtract, scale and fromPolar return new objects, while set and addInPlace change this one, so a
 * shared Point2 changes for every holder. Also tests point in polygon and segment crossing.
 */
package unnamed;

public final class Point2 {
    /*
     *       This class represents a 2D vector or a cartesian point
     */
    public long x;
    public long y;

    public Point2() {
        this.x = 0L;
        this.y = 0L;
    }

    public Point2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public Point2(Point2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final long length() {
        return FixedMath.sqrt(FixedMath.mul(this.x, this.x) + FixedMath.mul(this.y, this.y));
    }

    public static Point2 add(Point2 first, Point2 second) {
        return new Point2(first.x + second.x, first.y + second.y);
    }

    public final void addInPlace(Point2 other) {
        this.x += other.x;
        this.y += other.y;
    }

    public static Point2 subtract(Point2 first, Point2 second) {
        return new Point2(first.x - second.x, first.y - second.y);
    }

    public static Point2 scale(Point2 vector, long factor) {
        return new Point2(FixedMath.mul(vector.x, factor), FixedMath.mul(vector.y, factor));
    }

    /**
     * Fixed-point z component of the 2D cross product. Example: (1, 0) cross (0, 1) gives ONE, and
     * the reversed order gives minus ONE.
     */
    public final long cross(Point2 other) {
        return FixedMath.mul(this.x, other.y) - FixedMath.mul(this.y, other.x);
    }

    public static Point2 fromPolar(long length, long angle) {
        return new Point2(FixedMath.mul(length, FixedMath.cos(angle)), FixedMath.mul(length, FixedMath.sin(angle)));
    }

    public final String toString() {
        return FixedMath.format(this.x) + ";" + FixedMath.format(this.y);
    }

    public final long angle() {
        return FixedMath.vectorAngle(0L, 0L, this.x, this.y);
    }

    /**
     * Component along the direction angle, from length times the cosine of the angle between them;
     * negative past a quarter turn. Example: (3, 4) at angle 0 gives 3.
     */
    public final long projectedLength(long angle) {
        return FixedMath.mul(this.length(), FixedMath.cos(this.angle() - angle));
    }

    /**
     * Even-odd crossing test: each edge that straddles this y, with one end inclusive so a shared
     * vertex counts once, has its x at this y found, and inside flips when this point lies right
     * of it. Horizontal edges fail the straddle test, so the division never sees zero. An empty
     * array gives false.
     */
    public final boolean isInsidePolygon(Point2[] polygon) {
        boolean inside = false;

        try {
            int current = 0;
            int previous = polygon.length - 1;

            while (current < polygon.length) {
                if ((polygon[current].y <= this.y && this.y < polygon[previous].y || polygon[previous].y <= this.y && this.y < polygon[current].y)
                        && this.x > FixedMath.div(FixedMath.mul(polygon[previous].x - polygon[current].x, this.y - polygon[current].y), polygon[previous].y - polygon[current].y) + polygon[current].x) {
                    inside = !inside;
                }

                previous = current++;
            }
        } catch (Exception e) {
            System.out.println("Error in isInsidePoly()");
        }

        return inside;
    }

    public static boolean segmentsIntersect(Point2 start1, Point2 end1, Point2 start2, Point2 end2) {
        return FixedMath.segmentsIntersect(start1.x, start1.y, end1.x, end1.y, start2.x, start2.y, end2.x, end2.y);
    }
}
