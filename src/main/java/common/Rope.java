package common;

import javax.microedition.lcdui.Graphics;

import unnamed.Body;
import unnamed.BoneGroup;
import unnamed.FixedMath;
import unnamed.Link;
import unnamed.Node;
import unnamed.Point2;

/**
 * A <code>Rope</code> is comprised of a single, passive <code>Node</code>
 * attached to a <code>Body</code> via a single <code>Link</code> with a 
 * variable stiffness and damping.
 *
 */
public final class Rope
{
    long time;

    /** A reference to the rope's tether.*/
    Link tether;

    /** The rope's tip. */
    Node tip;

    /** The launcher's mode: 0 in the hand, 1 flying, 2 hooked; 0 draws one straight line. */
    int mode = 0;
    
    /** The rope's anchor. */
    CollisionSprite anchor;
	
	/** The x and y coordinates of the "rope points", i.e. where the rope bends
	 * when hanging in space. */
	private int[] xs = new int[5], ys = new int[5];
	
    /**
     * Constructor.
     * @param b The body to attach the rope to.
     * @param m The mass of the rope's tip.
     * @param l The rest length of the rope's tether.
     */
    public Rope(Body b, long m, long l)
    {
        // The tip starts l to the right of the body's centroid, so the tether begins at its rest
        // length.
        tip = new Node(Point2.add(b.centroid, new Point2(l, 0)), m);
        tether = new Link(l, b, tip);
    }
    
    /** 
     * Adds all the relevant sub-components to the hierarchy.
     *
     * @param h The hierarchy to add the elements to.
     */
    public final void addTo(BoneGroup h)
    {
        h.nodes.addElement(tip);        
        h.links.addElement(tether);
    }

    /**
     * Updates the state of the rope for a given time step.
     *
     * @param b The group whose gravity accelerates the rope's tip.
     * @param t How long this update covers.
     */
    public final void update(BoneGroup b, long t)
    {
        Node n = tip;
        // Position is advanced with the old velocity before gravity is added. A fixed tip stays
        // put with its velocity zeroed.
        if (!n.fixed)
        {
            // Move the tip, and accelerate it if it is active
            n.position.x += FixedMath.mul(n.velocity.x, t);
            n.position.y += FixedMath.mul(n.velocity.y, t);
            if (n.active)
            {
                n.velocity.x += FixedMath.mul(b.gravity.x, t);
                n.velocity.y += FixedMath.mul(b.gravity.y, t);
            }
        }
        else
        {
            n.velocity.set(0, 0);
        }
        // The tether force is applied every step, whether or not the tip is fixed.
        tether.applyForce(t);
    }

    /**
     * Sets the stiffness of the rope's tether.
     *
     * @param l The new value.
     */
    public final void setStiffness(long l)
    {
        tether.stiffness = l;
    }

    /** 
     * Sets the rope's damping. 
     *
     * @param l The new damping of the rope.
     */
    public final void setDamping(long l)
    {
        tether.damping = l;
    }

    /** 
     * Sets the active flag for the rope's tip. An active tip is accelerated
     * by the group's gravity.
     *
     * @param b <code>true</code> to make this rope's tip active.
     */
    public final void setActive(boolean b)
    {
        tip.active = b;
    }

    /** 
     * Sets the mass for the rope's tip.
     *
     * @param l The new mass for the tip of the rope.
     */
    public final void setMass(long l)
    {
        tip.mass = l;
    }

    /**
     * Draws the rope's onscreen representation, i.e. the <i>tether</i>.
     *
     * @param g The graphics context to draw in.
     * @param t_x The virtual x offset to draw with.
     * @param t_y The virtual y offset to draw with.
     * @param colour The colour to draw the rope with.
     */
    public final void draw(Graphics g, int t_x, int t_y, int colour)
    {
    	g.setColor(colour);
    	
    	Point2 a = tether.getPointA();
    	Point2 b = tether.getPointB();
    	
		long xa = a.x, ya = a.y, xb = b.x, yb = b.y;
		
		int _xa = FixedMath.toInt(a.x) + t_x, _ya = FixedMath.toInt(a.y) + t_y;
		
		// half is 2.5 in fixed point, and d = half squared = 6.25, the sag depth used below.
		long half = FixedMath.fromInt(5) / 2;
		long d = FixedMath.mul(half, half);
		long t;			

		// In mode 0 the rope is drawn as only one line
		if (0 == mode)
		{
			g.drawLine(_xa, _ya, FixedMath.toInt(xb) + t_x, FixedMath.toInt(yb) + t_y);
			return;
		}
		
		// The span is split into 6 equal steps, giving the 5 interior bend points stored in xs/ys.
		// These arrays are reused on every call.
		final long dx = (xb - xa) / 6, dy = (yb - ya) / 6;

		for (int i = 0; i < 5; i++)
		{
			// t runs -2, -1, 0, 1, 2. Each point drops d - t² below the straight line: 2.25, 5.25,
			// 6.25, 5.25, 2.25 px, forming a parabolic sag.
			t = FixedMath.fromInt(i) - half + (FixedMath.ONE / 2);					
			xs[i] = FixedMath.toInt(xa + (i + 1) * dx) + t_x;
			ys[i] = FixedMath.toInt(ya + (i + 1) * dy - FixedMath.mul(t, t) + d) + t_y;
		}
		
		final int _xb = FixedMath.toInt(b.x) + t_x, _yb = FixedMath.toInt(b.y) + t_y;
		
		// Endpoints on the same pixel draw nothing.
		if (_xa == _xb && _ya == _yb) return;
		
		g.drawLine(_xa, _ya, xs[0], ys[0]);
		for (int i = 0; i < 4; i++)
			g.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
		g.drawLine(xs[4], ys[4], _xb, _yb);
    }
}
