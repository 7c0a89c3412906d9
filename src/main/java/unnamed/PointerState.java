/*
 * Holds the last pointer position and the press position, written by the canvas and queried by
 * game code. The rectangle tests include both edges, so a w by h rectangle covers w + 1 by h + 1
 * pixels.
 */
package unnamed;

public final class PointerState {
	
	public static int pointerX = -1;
	public static int pointerY = -1;
	public static int pressedX = -1;
	public static int pressedY = -1;
	public static boolean pressed = false;
	public static boolean released = false;
	
	public static boolean isPointerInRect(int x, int y, int w, int h) {
		if(pointerX>=x&&pointerY>=y&&pointerX<=x+w&&pointerY<=y+h) {
			return(true);
		}
		return(false);
	}
	
	public static boolean isPressedInRect(int x, int y, int w, int h) {
		if(pressedX>=x&&pressedY>=y&&pressedX<=x+w&&pressedY<=y+h) {
			return(true);
		}
		return(false);
	}
	
	public static boolean hasMoved() {
		if(pointerX==pressedX&&pointerY==pressedY) {
			return(false);
		}
		else {
			return(true);
		}
	}

}
