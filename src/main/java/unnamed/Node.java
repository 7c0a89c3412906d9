/*
 * A point particle with mass; position, origin and velocity are its own Point2 objects, and start
 * is copied, so moving start later changes neither.
 */
package unnamed;

public final class Node {
    /*
     *       This class represents a simple particle
     */

    public Object owner = null;
    public Point2 origin;
    public Point2 position;
    public Point2 velocity;
    public long mass;

    public boolean fixed = false;
    public boolean active = true;

    public Node(Point2 start, long mass) {
        this.position = new Point2(start);
        this.origin = new Point2(start);
        this.mass = mass;
        this.velocity = new Point2();
    }
}
