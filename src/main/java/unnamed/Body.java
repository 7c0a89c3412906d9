package unnamed;

public class Body {
    /*
     *	This class represents a collision body (polygon) with its physical characteristics
     */

    BoneGroup world;
    public Point2[] points;
    public Point2[] originalPoints;

    public Point2 centroid = new Point2();
    public Point2 savedCentroid = new Point2();
    public Point2 velocity = new Point2();
    public long rotation = 0;
    public long savedRotation = 0;
    public long angularVelocity = 0;
    private long inertia = 0;

    public long[] pointAngles;
    public long[] pointRadii;
    public long mass = 0;
    public long radius = 0;

    public boolean fixed = false;
    private long restitution = FixedMath.parse("0.3");

    /**
     * The centroid is the average of the vertices, and an empty array
     * throws ArithmeticException at the division. points and originalPoints are the same array.
     * Each vertex is kept as an angle and radius about the centroid so step and rotateAround can
     * rebuild it. Inertia sums (mass / n) * r squared over the vertices.
     */
    public Body(Point2[] points, long mass) {
        this.points = points;
        this.originalPoints = points;
        this.mass = mass;
        long pointFraction = mass / points.length;
        for (int i = 0; i < points.length; i++) {
            this.centroid.addInPlace(points[i]);
        }
        this.centroid.set(this.centroid.x / points.length, this.centroid.y / points.length);
        this.savedCentroid = new Point2(this.centroid.x, this.centroid.y);
        this.pointAngles = new long[points.length];
        this.pointRadii = new long[points.length];
        for (int i = 0; i < points.length; i++) {
            Point2 relPoint = Point2.subtract(points[i], this.centroid);
            this.pointAngles[i] = relPoint.angle();
            this.pointRadii[i] = relPoint.length();
            if (this.pointRadii[i] > this.radius) {
                this.radius = this.pointRadii[i];
            }
            this.inertia += FixedMath.mul(pointFraction, FixedMath.mul(this.pointRadii[i], this.pointRadii[i]));
        }
    }

    /**
     * Deep-copies the points, and originalPoints is built from other's current points. world is
     * not copied, yet resolveContact reads world.gravity, so world must be set before that call.
     */
    public Body(Body other) {
        this.points = new Point2[other.points.length];
        this.originalPoints = new Point2[other.points.length];
        this.pointAngles = new long[other.pointAngles.length];
        this.pointRadii = new long[other.pointRadii.length];

        for (int i = 0; i < this.points.length; i++) {
            this.points[i] = new Point2(other.points[i]);
            this.originalPoints[i] = new Point2(other.points[i]);
            this.pointAngles[i] = other.pointAngles[i];
            this.pointRadii[i] = other.pointRadii[i];
        }
        this.centroid = new Point2(other.centroid);
        this.savedCentroid = new Point2(other.savedCentroid);
        this.velocity = new Point2(other.velocity);
        this.rotation = other.rotation;
        this.savedRotation = other.rotation;
        this.angularVelocity = other.angularVelocity;
        this.inertia = other.inertia;
        this.mass = other.mass;
        this.radius = other.radius;
        this.fixed = other.fixed;
    }

    /**
     * Normal impulse with restitution e: -(1 + e)(v . n) / (1/m + (r x n)^2 / I). The
     * dot product is computed as length times length times cosine. normal's length scales the
     * result. Returns only the velocity change from the normal impulse, without friction. mass
     * and inertia must be nonzero.
     */
    public final Point2 resolveContact(Point2 contactPoint, Point2 normal, long dt) {
        Point2 arm = Point2.subtract(contactPoint, this.centroid);
        Point2 spinVelocity = new Point2(-FixedMath.mul(this.angularVelocity, arm.y), FixedMath.mul(this.angularVelocity, arm.x));
        Point2 contactVelocity = Point2.add(this.velocity, spinVelocity);
        long armCross = arm.cross(normal);
        long impulse = FixedMath.div(
                FixedMath.mul(
                        -(FixedMath.ONE + this.restitution),
                        FixedMath.mul(
                                FixedMath.mul(contactVelocity.length(), normal.length()),
                                FixedMath.cos(contactVelocity.angle() - normal.angle())
                        )
                ),
                FixedMath.div(FixedMath.ONE, this.mass) + FixedMath.div(FixedMath.mul(armCross, armCross), this.inertia)
        );
        Point2 velocityChange = Point2.scale(normal, FixedMath.div(impulse, this.mass));
        this.velocity.addInPlace(velocityChange);
        this.angularVelocity += FixedMath.div(arm.cross(Point2.scale(normal, impulse)), this.inertia);
        long normalAngle;
        // Uses whichever perpendicular to the normal lies within 90 degrees of the contact
        // velocity.
        long tangentAngle = (normalAngle = normal.angle()) + FixedMath.PI_VALUE / 2L;
        if (FixedMath.abs(
            FixedMath.wrapAngle(contactVelocity.angle() - tangentAngle)
        ) > FixedMath.PI_VALUE / 2L)
            tangentAngle -= FixedMath.PI_VALUE;

        long tangentSpeed = contactVelocity.projectedLength(tangentAngle);
        // The friction force is the mass times the size of the gravity component along the
        // normal, against the tangential motion. It is capped at mass * tangentSpeed / dt, so it
        // stops the motion but never reverses it. If that division throws ArithmeticException,
        // the uncapped value stays.
        long friction = FixedMath.abs(FixedMath.mul(this.mass, this.world.gravity.projectedLength(normalAngle)));
        try {
            long minForce = FixedMath.div(FixedMath.mul(this.mass, tangentSpeed), dt);
            if (friction > minForce)
                friction = minForce;
        } catch (ArithmeticException ignored) {}
        Point2 frictionImpulse = Point2.fromPolar(-FixedMath.mul(friction, dt), tangentAngle);
        // friction is applied at the centroid, so it adds no spin
        Point2 applyPoint = this.centroid;
        this.velocity.addInPlace(
            new Point2(
                FixedMath.div(frictionImpulse.x, this.mass),
                FixedMath.div(frictionImpulse.y, this.mass)
            )
        );
        if (this.inertia > 0L)
            this.angularVelocity += FixedMath.div(Point2.subtract(applyPoint, this.centroid).cross(frictionImpulse), this.inertia);

        return velocityChange;
    }

    public void translate(Point2 offset) {
        this.centroid.addInPlace(offset);
        for (int i = 0; i < this.points.length; i++) {
            this.points[i].addInPlace(offset);
        }
    }

    /**
     * The pivot test compares identity, not coordinates. Passing the centroid object itself only
     * spins the body in place.
     */
    public final void rotateAround(Point2 pivot, long angle) {
        this.rotation += angle;
        if (this.centroid != pivot) {
            long dx = this.centroid.x - pivot.x;
            long dy = this.centroid.y - pivot.y;
            long distance = FixedMath.hypot(dx, dy);
            long newAngle = FixedMath.atan2(dx, dy) + angle;
            this.centroid.x = pivot.x + FixedMath.mul(distance, FixedMath.cos(newAngle));
            this.centroid.y = pivot.y + FixedMath.mul(distance, FixedMath.sin(newAngle));
        }

        for (int i = 0; i < this.points.length; i++) {
            long pointAngle = this.pointAngles[i] + this.rotation;
            this.points[i].x = this.centroid.x + FixedMath.mul(this.pointRadii[i], FixedMath.cos(pointAngle));
            this.points[i].y = this.centroid.y + FixedMath.mul(this.pointRadii[i], FixedMath.sin(pointAngle));
        }
    }

    /**
     * Fixed bodies never move. The position advances with the old velocity before gravity from the
     * world parameter is added. The vertices are then rebuilt from rotation.
     */
    public void step(long dt, BoneGroup world) {
        if (this.fixed) return;

        this.centroid.x += FixedMath.mul(this.velocity.x, dt);
        this.centroid.y += FixedMath.mul(this.velocity.y, dt);

        // apply gravity from world
        this.velocity.x += FixedMath.mul(world.gravity.x, dt);
        this.velocity.y += FixedMath.mul(world.gravity.y, dt);

        this.rotation += FixedMath.mul(this.angularVelocity, dt);
        for (int i = 0; i < this.points.length; i++) {
            long pointAngle = this.rotation + this.pointAngles[i];
            this.points[i].x = this.centroid.x + FixedMath.mul(this.pointRadii[i], FixedMath.cos(pointAngle));
            this.points[i].y = this.centroid.y + FixedMath.mul(this.pointRadii[i], FixedMath.sin(pointAngle));
        }
    }

    /**
     * Changes velocity directly by force / mass, with no dt. Torque from r x F is added only when
     * inertia is positive.
     */
    public final void applyForceAt(long forceX, long forceY, Point2 point) {
        this.velocity.x += FixedMath.div(forceX, this.mass);
        this.velocity.y += FixedMath.div(forceY, this.mass);
        long dx = point.x - this.centroid.x;
        long dy = point.y - this.centroid.y;
        if (this.inertia > 0L) {
            this.angularVelocity += FixedMath.div(
                    FixedMath.mul(dx, forceY) - FixedMath.mul(dy, forceX),
                    this.inertia
            );
        }
    }
}
