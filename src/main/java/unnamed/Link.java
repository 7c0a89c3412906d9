package unnamed;

public final class Link {
    /*
     *       This class represents a link between two objects
     */

    private static long maxCorrection = FixedMath.fromInt(200);

    //Link ends
    private Object endA;
    private Object endB;

    //Properties
    private long restLength;
    public long stiffness = FixedMath.fromInt(500);
    public long damping = FixedMath.fromInt(40);
    public int fixedEnd = 0;

    public Link(long restLength, Object endA, Object endB) {
        this.restLength = restLength;
        this.endA = endA;
        this.endB = endB;
    }

    /**
     * An end that is neither a Node nor a Body yields a new zero point, so writing to the result
     * moves nothing.
     */
    public final Point2 getPointA() {
        if (endA instanceof Node) {
            return ((Node) endA).position;
        } else if (endA instanceof Body) {
            return ((Body) endA).centroid;
        } else {
            return new Point2();
        }
    }

    public final Point2 getPointB() {
        if (endB instanceof Node) {
            return ((Node) endB).position;
        } else if (endB instanceof Body) {
            return ((Body) endB).centroid;
        } else {
            return new Point2();
        }
    }

    /**
     * Spring-damper along the line from A to B, scaled by dt and applied as velocity changes of
     * opposite sign to the two ends. fixedEnd 1 leaves endA unchanged, -1 leaves endB unchanged,
     * and any other value moves both.
     */
    public final void applyForce(long dt) {
        Point2 pointA = this.getPointA();
        Point2 pointB = this.getPointB();
        long angle = FixedMath.vectorAngle(pointA.x, pointA.y, pointB.x, pointB.y);
        long directionX = FixedMath.mul(FixedMath.ONE, FixedMath.cos(angle));
        long directionY = FixedMath.mul(FixedMath.ONE, FixedMath.sin(angle));
        long massA = 0L;
        long massB = 0L;
        Point2 positionA = null;
        Point2 positionB = null;
        Point2 velocityA = null;
        Point2 velocityB = null;
        // An end that is neither a Body nor a Node leaves position and velocity null, and the
        // delta and speed below then throw NullPointerException.
        if (this.endA instanceof Body) {
            positionA = ((Body) this.endA).centroid;
            massA = ((Body) this.endA).mass;
            velocityA = ((Body) this.endA).velocity;
        } else if (this.endA instanceof Node) {
            positionA = ((Node) this.endA).position;
            massA = ((Node) this.endA).mass;
            velocityA = ((Node) this.endA).velocity;
        }

        if (this.endB instanceof Body) {
            positionB = ((Body) this.endB).centroid;
            massB = ((Body) this.endB).mass;
            velocityB = ((Body) this.endB).velocity;
        } else if (this.endB instanceof Node) {
            positionB = ((Node) this.endB).position;
            massB = ((Node) this.endB).mass;
            velocityB = ((Node) this.endB).velocity;
        }

        Point2 delta = Point2.subtract(positionB, positionA);
        long stretch = delta.length() - this.restLength;
        long relativeSpeed = FixedMath.mul(velocityA.length(), FixedMath.cos(velocityA.angle() - angle))
                - FixedMath.mul(velocityB.length(), FixedMath.cos(velocityB.angle() - angle));
        long springForce = FixedMath.mul(this.stiffness, stretch);
        long dampingForce = FixedMath.mul(this.damping, relativeSpeed);
        // The damping term always opposes the relative motion of the ends, stretched, compressed
        // or at rest length.
        long force = FixedMath.mul(springForce - dampingForce, dt);
        int sign = FixedMath.signum(force);
        long minMass = FixedMath.min(massA, massB);
        // Caps force divided by the lighter end's mass at maxCorrection, keeping the sign. For
        // example, with a minMass of fromInt(2), force is clamped to 200 * 2 in fixed units.
        if (FixedMath.div(force, minMass) * sign > maxCorrection) {
            force = FixedMath.mul(maxCorrection, minMass) * sign;
        }

        long forceX = FixedMath.mul(directionX, force);
        long forceY = FixedMath.mul(directionY, force);
        if (this.fixedEnd != 1) {
            if (this.endA instanceof Body) {
                ((Body) this.endA).velocity.x += FixedMath.div(forceX, massA);
                ((Body) this.endA).velocity.y += FixedMath.div(forceY, massA);
            } else if (this.endA instanceof Node) {
                ((Node) this.endA).velocity.x += FixedMath.div(forceX, massA);
                ((Node) this.endA).velocity.y += FixedMath.div(forceY, massA);
            }
        }

        if (this.fixedEnd != -1) {
            if (this.endB instanceof Body) {
                ((Body) this.endB).velocity.x -= FixedMath.div(forceX, massB);
                ((Body) this.endB).velocity.y -= FixedMath.div(forceY, massB);
            } else if (this.endB instanceof Node) {
                ((Node) this.endB).velocity.x -= FixedMath.div(forceX, massB);
                ((Node) this.endB).velocity.y -= FixedMath.div(forceY, massB);
            }
        }

    }
}
