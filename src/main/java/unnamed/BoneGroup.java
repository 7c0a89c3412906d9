package unnamed;

import java.util.Vector;

//class used to represent a "world" in which skeletons are simulated
public final class BoneGroup {
	
	public Vector nodes;
	public Vector links;
	public Vector bodies;
	
	public Point2 gravity;
	
	public Long startLimit;
	public Long endLimit;
	public Long bottomLimit;
	
	//constructor
	public BoneGroup(Point2 gravity) {
		nodes = new Vector();
		links = new Vector();
		bodies = new Vector();
		this.gravity = gravity;
	}
	
	//adds a body to this world
	public final void attachBone(Body s) {
		// The back-reference is set before storing.
		s.world = this;
		bodies.addElement(s);
	}

}
