/*
 * Static key flags that handleKey sets on a press and clears on a release; the canvas calls it for
 * key events and soft-key commands. Soft keys are matched by raw code before any game-action
 * lookup, and each key then sets at most one flag. Presses also set inputReceived and advance a
 * 7-1-3 sequence that toggles cheatActivated; clearKeys resets only the per-key flags.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
	
	public static int LEFT_SOFT_KEY = -6;
	public static int LEFT_SOFT_KEY_ALT = 21;
	public static int RIGHT_SOFT_KEY = -7;
	public static int RIGHT_SOFT_KEY_ALT = 22;
	public static int ACTION_KEY = 23;
	
	public static boolean leftPressed = false;
	public static boolean rightPressed = false;
	public static boolean upPressed = false;
	public static boolean firePressed = false;
	public static boolean downPressed = false;
	public static boolean key3Pressed = false;
	public static boolean key1Pressed = false;
	public static boolean key9Pressed = false;
	public static boolean key7Pressed = false;
	public static boolean leftSoftPressed = false;
	public static boolean rightSoftPressed = false;
	
	private static int[] sequence = new int[] {
		Canvas.KEY_NUM7,
		Canvas.KEY_NUM1,
		Canvas.KEY_NUM3
	};
	private static int sequenceIndex = 0;
	private static boolean cheatActivated = false;
	
	public static boolean inputReceived = false;
	
	public static final void handleKey(int k, boolean b, Canvas canvas) {
		
		//track the cheat key sequence
		if(b) {
			// A wrong key resets progress to zero without counting itself as a new start, so 7, 7,
			// 1, 3 does not toggle, while 7, 1, 3 pressed twice toggles back. Releases leave the
			// sequence alone.
			if(sequence[sequenceIndex]==k) {
				sequenceIndex++;
				if(sequenceIndex==sequence.length) {
					sequenceIndex = 0;
					cheatActivated = !cheatActivated;
				}
			}
			else {
				sequenceIndex = 0;
			}
		}
		
		if(b)
			inputReceived = true;
		
		if(k==LEFT_SOFT_KEY||k==LEFT_SOFT_KEY_ALT) {
			leftSoftPressed = b;
			return;
		}
		else if(k==RIGHT_SOFT_KEY||k==RIGHT_SOFT_KEY_ALT) {
			rightSoftPressed = b;
			return;
		}
		
		//game actions with their numpad equivalents, then the remaining numpad keys
		int gameAction = canvas.getGameAction(k);
		if(gameAction==Canvas.UP||k==Canvas.KEY_NUM2) {
			upPressed = b;
			return;
		}
		else if(gameAction==Canvas.LEFT||k==Canvas.KEY_NUM4) {
			leftPressed = b;
			return;
		}
		else if(gameAction==Canvas.RIGHT||k==Canvas.KEY_NUM6) {
			rightPressed = b;
			return;
		}
		else if(k==Canvas.KEY_NUM0) {
			//key 0 is ignored
			return;
		}
		else if(gameAction==Canvas.DOWN||k==Canvas.KEY_NUM8) {
			downPressed = b;
			return;
		}
		else if(gameAction==Canvas.FIRE||k==Canvas.KEY_NUM5||k==ACTION_KEY) {
			firePressed = b;
			return;
		}
		else if(k==Canvas.KEY_NUM3) {
			key3Pressed = b;
			return;
		}
		else if(k==Canvas.KEY_NUM1) {
			key1Pressed = b;
			return;
		}
		else if(k==Canvas.KEY_NUM7) {
			key7Pressed = b;
			return;
		}
		else if(k==Canvas.KEY_NUM9) {
			key9Pressed = b;
		}
		
	}
	
	public static final void clearKeys() {
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		firePressed = false;
		downPressed = false;
		key3Pressed = false;
		key1Pressed = false;
		key9Pressed = false;
		key7Pressed = false;
		leftSoftPressed = false;
		rightSoftPressed = false;
	}

}
