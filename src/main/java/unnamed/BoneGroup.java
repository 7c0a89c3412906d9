package unnamed;

import java.util.Vector;

//class used to represent a "world" in which skeletons are simulated
public final class BoneGroup {
	
	public Vector bones;
	public Vector constraints;
	public Vector children;
	
	public Point2 root;
	
	public Long startLimit;
	public Long endLimit;
	public Long centerLimit;
	
	//constructor
	public BoneGroup(Point2 root) {
		bones = new Vector();
		constraints = new Vector();
		children = new Vector();
		this.root = root;
	}
	
	//adds a body to this world
	public final void attachBone(Body s) {
		// The back-reference is set before storing. Bodies go into children, not bones.
		s.world = this;
		children.addElement(s);
	}

}
