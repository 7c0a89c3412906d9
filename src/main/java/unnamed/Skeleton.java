package unnamed;

import java.util.Vector;

//class used to represent a skeleton structure, i.e. an arrangement of bones
public final class Skeleton extends SpriteBody {
	
	public Vector bones;
	private Vector joints;
	
	//bounding box
	public long minX;
	public long maxX;
	public long minY;
	public long maxY;
	
	//target point used to simulate joints
	private Point2 target = new Point2();

	//constructors
	public Skeleton(Point2[] points,long mass) {
		super(points,mass);
		bones = new Vector();
		joints = new Vector();
	}
	
	public Skeleton(Body other) {
		super(other);
		bones = new Vector();
		joints = new Vector();
	}
	
	//attach a body to this skeleton without angular constraint
	public final void addBone(Body bone, Point2 attach2bone) {
		bones.addElement(bone);
		Attachment joint = new Attachment(this,bone,attach2bone);
		joints.addElement(joint);
	}
	
	//attach a body to this skeleton with angular constraint (angles in radians)
	public final void addBoneConstrained(Body bone, Point2 attach2bone, long constraintN, long constraintP) {
		bones.addElement(bone);
		Attachment joint = new Attachment(this,bone,attach2bone);
		joint.limited = true;
		// The anchor angle plus the body rotation gives each anchor's world orientation.
		Point2 anchorA = Point2.fromPolar(joint.distanceA,joint.angleA);
		Point2 anchorB = Point2.fromPolar(joint.distanceB,joint.angleB);
		long orientationA = anchorA.angle()+joint.bodyA.rotation;
		long orientationB = anchorB.angle()+joint.bodyB.rotation;
		long relativeAngle = (orientationB-orientationA);
		// Stores the allowed range of the relative angle as two bounds, each wrapped to [-PI, PI]:
		// minAngle is the lower bound and maxAngle the upper. For example, relativeAngle 0.5,
		// constraintN 0.2 and constraintP 0.3 give bounds 0.3 and 0.8.
		joint.minAngle = FixedMath.wrapAngle(relativeAngle-constraintN);
		joint.maxAngle = FixedMath.wrapAngle(relativeAngle+constraintP);
		joints.addElement(joint);
	}
	
	//updates the physics of this skeleton and its bounding box
	public final void step(long deltaTime, BoneGroup world) {
		super.step(deltaTime,world);
		// Index 0 seeds the box, so points must not be empty. The box also covers originalPoints.
		minX = points[0].x;
		maxX = minX;
		minY = points[0].y;
		maxY = minY;
		for(int i = 0; i < points.length; i++) {
			if(points[i].x<minX) {
				minX=points[i].x;
			}
			else if(points[i].x>maxX) {
				maxX=points[i].x;
			}
			if(originalPoints[i].x<minX) {
				minX=originalPoints[i].x;
			}
			else if(originalPoints[i].x>maxX) {
				maxX=originalPoints[i].x;
			}
			if(points[i].y<minY) {
				minY=points[i].y;
			}
			else if(points[i].y>maxY) {
				maxY=points[i].y;
			}
			if(originalPoints[i].y<minY) {
				minY=originalPoints[i].y;
			}
			else if(originalPoints[i].y>maxY) {
				maxY=originalPoints[i].y;
			}
		}
	}
	
	//applies forces to keep the skeleton intact
	public final void applyConstraints(long deltaTime) {
		// A zero step skips both the positional correction and the impulses.
		if(deltaTime==0) {
			return;
		}
		for(int i = 0; i < joints.size(); i++) {
			Attachment joint = (Attachment)joints.elementAt(i);
			//calculate joint position in world space
			long angleA = joint.angleA+rotation;
			long angleB = joint.angleB+joint.bodyB.rotation;
			long x1 = FixedMath.mul(joint.distanceA,FixedMath.cos(angleA));
			long y1 = FixedMath.mul(joint.distanceA,FixedMath.sin(angleA));
			long x2 = FixedMath.mul(joint.distanceB,FixedMath.cos(angleB));
			long y2 = FixedMath.mul(joint.distanceB,FixedMath.sin(angleB));
			target.x = x1+centroid.x;
			target.y = y1+centroid.y;
			long jointX2 = x2+joint.bodyB.centroid.x;
			long jointY2 = y2+joint.bodyB.centroid.y;
			//pull on the interactors
			long dX = target.x-jointX2;
			long dY = target.y-jointY2;
			//move the attached body so both joint points coincide
			joint.bodyB.centroid.x += dX;
			joint.bodyB.centroid.y += dY;
			for(int j = 0; j < joint.bodyB.points.length; j++) {
				joint.bodyB.points[j].x += dX;
				joint.bodyB.points[j].y += dY;
			}
			//apply constraint impulse
			long impulseAngle = FixedMath.atan2(dX,dY);
			// Velocity of the joint point is the linear velocity plus the angular velocity crossed
			// with the offset (-w*y, w*x).
			long velX = velocity.x-FixedMath.mul(angularVelocity,y1);
			long velY = velocity.y+FixedMath.mul(angularVelocity,x1);
			long velX2 = joint.bodyB.velocity.x-FixedMath.mul(joint.bodyB.angularVelocity,y2);
			long velY2 = joint.bodyB.velocity.y+FixedMath.mul(joint.bodyB.angularVelocity,x2);
			long transferAngle = FixedMath.atan2(velX-velX2,velY-velY2);
			long velMagnitude = FixedMath.hypot(velX-velX2,velY-velY2);
			// The impulse is the relative joint-point velocity projected onto the gap direction,
			// scaled by half of bodyB's mass.
			long impulseMagnitude = FixedMath.mul(FixedMath.mul(velMagnitude,joint.bodyB.mass/2),FixedMath.cos(transferAngle-impulseAngle));
			long forceX = FixedMath.mul(impulseMagnitude,FixedMath.cos(impulseAngle));
			long forceY = FixedMath.mul(impulseMagnitude,FixedMath.sin(impulseAngle));
			// Equal and opposite forces at the same point conserve momentum between the pair.
			joint.bodyB.applyForceAt(forceX,forceY,target);
			applyForceAt(-forceX,-forceY,target);
			//apply angular impulse if angular constraint
			if(joint.limited) {
				// impulseP is positive when the angle is below the lower bound, and impulseN when
				// it is above the upper bound. The body is rotated back by the larger overshoot,
				// and its spin is zeroed so it does not drift straight back out.
				long angleDiff = FixedMath.wrapAngle(angleB-angleA);
				long impulseP = FixedMath.wrapAngle(joint.minAngle-angleDiff);
				long impulseN = FixedMath.wrapAngle(angleDiff-joint.maxAngle);
				if(impulseP>impulseN&&impulseP>0) {
					joint.bodyB.rotateAround(target, impulseP);
					joint.bodyB.angularVelocity = 0;
				}
				if(impulseN>impulseP&&impulseN>0) {
					joint.bodyB.rotateAround(target,-impulseN);
					joint.bodyB.angularVelocity = 0;
				}
			}
		}
	}
	
	//finds a joint between this skeleton and another bone
	//assumes only one joint exists between skeleton and bone pair
	public final Attachment findJointTo(Skeleton bone) {
		// Returns the first match, or null when none exists.
		for(int i = 0; i < joints.size(); i++) {
			Attachment joint = (Attachment)joints.elementAt(i);
			if(joint.bodyB==bone) {
				return joint;
			}
		}
		return null;
	}
	
	public final void removeJointTo(Skeleton bone) {
		for(int i = 0; i < joints.size(); i++) {
			Attachment joint = (Attachment)joints.elementAt(i);
			if(joint.bodyB==bone) {
				joints.removeElementAt(i);
			}
		}
	}

}
