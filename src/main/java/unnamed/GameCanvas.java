/*
 * A full-screen MIDP canvas that hands painting to Main.currentGame and turns key, pointer and
 * soft-key command events into the static KeyState and PointerState flags that game code polls.
 * Hiding and showing the canvas pause and restart Main, and a size change is recorded for
 * consumeResized to report once.
 */
package unnamed;

import common.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
	
	public int width;
	public int height;
	
	private static boolean resized = false;
	
	private static Command leftCommand = new Command(" ",Command.OK,1);
	private static Command rightCommand = new Command(" ",Command.SCREEN,2);
	
	public GameCanvas() {
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
	}
	
	public final void refresh() {
		repaint();
		// serviceRepaints blocks until the queued paint has run, so the frame is drawn by the time
		// refresh returns.
		serviceRepaints();
	}
	
	public final void paint(Graphics g) {
		if(Main.currentGame!=null) {
			Main.currentGame.paint(g);
		}
	}
	
	//registers the soft key commands so they are delivered as key input
	public final void addCommands() {
		addCommand(leftCommand);
		addCommand(rightCommand);
		setCommandListener(this);
	}

	protected final void keyPressed(int keyCode) {
		KeyState.handleKey(keyCode,true,this);
	}
	
	protected final void keyReleased(int keyCode) {
		KeyState.handleKey(keyCode,false,this);
	}
	
	public final void pointerPressed(int x, int y) {
		PointerState.pressed = true;
		PointerState.released = false;
		PointerState.pressedX = x;
		PointerState.pressedY = y;
		PointerState.pointerX = x;
		PointerState.pointerY = y;
	}
	
	/**
	 * pressedX and pressedY are kept so PointerState.hasMoved can compare the release point with
	 * the press point.
	 */
	public final void pointerReleased(int x, int y) {
		PointerState.pressed = false;
		PointerState.released = true;
		PointerState.pointerX = x;
		PointerState.pointerY = y;
	}
	
	public final void pointerDragged(int x, int y) {
		PointerState.pointerX = x;
		PointerState.pointerY = y;
	}
	
	/**
	 * Commands report only presses, so no release reaches handleKey through this path.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c==leftCommand) {
			KeyState.handleKey(KeyState.LEFT_SOFT_KEY,true,this);
		}
		else if(c==rightCommand) {
			KeyState.handleKey(KeyState.RIGHT_SOFT_KEY,true,this);
		}
	}
	
	protected final void hideNotify() {
		System.out.println("Canvas has been hidden!");
		Main.self.pause();
		Main.isHidden = true;
	}
	
	protected final void showNotify() {
		System.out.println("Canvas has been showed!");
		Main.self.start();
		Main.isHidden = false;
	}
	
	protected final void sizeChanged(int w, int h) {
		System.out.println("Size changed! New size: w="+w+", h="+h);
		width = w;
		height = h;
		resized = true;
	}
	
	/**
	 * Reading the flag clears it, so each resize is reported to only one caller.
	 */
	public static boolean consumeResized() {
		boolean r = resized;
		resized = false;
		return r;
	}

}
