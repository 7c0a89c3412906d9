package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.KeyState;
import unnamed.PointerState;

public final class TextEntry
{
	/** The correlated GameScreen */    
	private final GameScreen screen;
	/** The text character array */
	char[] text;
	/** The position of the cursor in the text */
	private int cursor;
	/** The x-coordinate of the cursor arrows */
	private int cursorX; 
	/** Last time the user moved the cursor */
	private long lastMoveTime;
    /**
     * @param container The correlated GameScreen
     */
    public TextEntry(GameScreen container)
    {
    	// Keeps only the GameScreen reference; text and cursor state live here.
    	this.screen = container;
		lastMoveTime = 0;
		// The entered text starts as a copy of the current player name.
		text = screen.playerName.toCharArray();
		cursor = 0;
    }
    
    /**
     * Draws the text the user types (using input from the arrow and left soft
     * keys)
     * @param g The graphics object to draw with
     */
    public final void render(Graphics g)
    {
		// Both the text and the cursor arrows are centred on the screen; e.g. a 240 px screen and
		// a 100 px string give x = 70.
		String textStr = new String(text);
		// Draw the string, with the cursor underneath
		int x = (screen.screenWidth - GameScreen.fontBigGreen.stringWidth(textStr)) / 2;
		int y = (screen.screenHeight - GameScreen.fontBigGreen.getLineHeight()) / 2;
		GameScreen.fontBigGreen.drawString(g, textStr, x, y, 0);
		// Draw selected char
		x += GameScreen.fontBigGreen.stringWidth(new String(text, 0, cursor));
		// The selected character is redrawn in white on top of the green text. This needs at least
		// one character in text, because text[cursor] is read.
		GameScreen.fontBigWhite.drawString(g, String.valueOf(text[cursor]), x, y, 0);
		// Draw arrows for selecting character
		x += GameScreen.fontBigGreen.stringWidth(String.valueOf(text[cursor])) / 2;
		// Stored so updateTouch can hit-test the up/down arrows; it is only valid after a render
		// call.
		cursorX = x;
		g.drawImage(screen.arrowImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawRegion(screen.arrowImage, 0, 0, screen.arrowImage.getWidth(),
				screen.arrowImage.getHeight(), Sprite.TRANS_ROT180, x,
				y + GameScreen.fontBigGreen.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
		// Draw arrows for selecting char position
		x = (screen.screenWidth - GameScreen.fontBigGreen.stringWidth(textStr)) / 2;
		// The side arrows follow the same limits as the cursor moves in update and updateTouch:
		// left only when cursor > 0, right only while cursor < 20.
		if (cursor > 0)
			g.drawRegion(screen.arrowImage, 0, 0, screen.arrowImage.getWidth(),
					screen.arrowImage.getHeight(), Sprite.TRANS_ROT270, x - 2, screen.screenHeight / 2,
					Graphics.RIGHT | Graphics.VCENTER);
		if (cursor < 20)
			g.drawRegion(screen.arrowImage, 0, 0, screen.arrowImage.getWidth(),
					screen.arrowImage.getHeight(), Sprite.TRANS_ROT90, x
							+ GameScreen.fontBigGreen.stringWidth(textStr) + 2, screen.screenHeight / 2,
					Graphics.LEFT | Graphics.VCENTER);
    }
    
    /**
     * Updates the cursor position and which text character the user is
     * currently editing based on the standard controls (arrow selects and the
     * left soft key or "1" deletes).
     */
    public final void update()
    {
		// Change player name
		if (KeyState.inputReceived && (Main.oldTime - lastMoveTime) > 300)
		{
			// Move cursor to next character
			if (KeyState.leftPressed && cursor > 0)
			{
				// Each accepted key move restamps lastMoveTime, so further input is ignored for
				// the next 300 ms.
				lastMoveTime = Main.oldTime;
				cursor--;
			}
			if (KeyState.rightPressed && cursor < 20)
			{
				lastMoveTime = Main.oldTime;
				// Growing the array by one space keeps cursor < text.length after the increment.
				// Because cursor stops at 20, this path grows text to at most 21 characters.
				if (cursor == text.length - 1)
				{ // If the player is on the last character, make text[] longer
					char[] tmp = new char[text.length + 1];
					System.arraycopy(text, 0, tmp, 0, text.length);
					tmp[tmp.length - 1] = ' ';
					text = tmp;
				}
				cursor++;
			}
			
			// Change character in name
			if (KeyState.upPressed)
			{
				lastMoveTime = Main.oldTime;
				text[cursor] = GameScreen.fontBigGreen.prevChar(text[cursor]);
			}
			
			if (KeyState.downPressed)
			{
				lastMoveTime = Main.oldTime;
				text[cursor] = GameScreen.fontBigGreen.nextChar(text[cursor]);
			}
			
			// If the player pressed the left soft key (delete) or the
			// number "1" (alternative delete key), remove a char from name
			if (KeyState.leftSoftPressed || KeyState.key1Pressed)
			{
				removeChar();
				lastMoveTime = Main.oldTime;
			}
		}
    }

    /**
     * Updates the cursor position and which text character the user is
     * currently editing based on touches on the arrows; the left soft key
     * deletes.
     */
    public final void updateTouch()
    {
	// Change player name
	if (PointerState.pressed && Main.oldTime - lastMoveTime > 300)
	{
	    // Any press restamps the time, even one that hits no arrow, so touch input then pauses for
	    // 300 ms.
	    lastMoveTime = Main.oldTime;

	    // Change character in name
	    if (PointerState.isPointerInRect(cursorX - screen.arrowImage.getWidth() / 2,
		    (screen.screenHeight - GameScreen.fontBigGreen.getLineHeight()) / 2
			    - screen.arrowImage.getHeight(), screen.arrowImage
			    .getWidth(), screen.arrowImage.getHeight()))
	    {
		text[cursor] = GameScreen.fontBigGreen.prevChar(text[cursor]);
	    }

	    // This hit area starts one line height below the text top, where render draws the rotated
	    // down arrow with a TOP anchor.
	    if (PointerState.isPointerInRect(cursorX - screen.arrowImage.getWidth() / 2,
		    (screen.screenHeight - GameScreen.fontBigGreen.getLineHeight()) / 2
			    + GameScreen.fontBigGreen.getLineHeight(), screen.arrowImage
			    .getWidth(), screen.arrowImage.getHeight()))
	    {
		text[cursor] = GameScreen.fontBigGreen.nextChar(text[cursor]);
	    }

	    // Move cursor
	    String textStr = new String(text);
	    // Recomputed after the up/down step, because changing a character can change the string
	    // width.
	    int x = (screen.screenWidth - GameScreen.fontBigGreen.stringWidth(textStr)) / 2;

	    // Width and height are swapped because the side arrows are drawn rotated by 90 or 270
	    // degrees.
	    if (cursor > 0
		    && PointerState.isPointerInRect(x - 2 - screen.arrowImage.getHeight(),
			    (screen.screenHeight - screen.arrowImage.getWidth()) / 2,
			    screen.arrowImage.getHeight(), screen.arrowImage.getWidth()))
	    {
		lastMoveTime = Main.oldTime;
		cursor--;
	    }

	    if (cursor < 20
		    && PointerState.isPointerInRect(x
			    + GameScreen.fontBigGreen.stringWidth(textStr) + 2,
			    (screen.screenHeight - screen.arrowImage.getWidth()) / 2,
			    screen.arrowImage.getHeight(), screen.arrowImage.getWidth()))
	    {
		lastMoveTime = Main.oldTime;
		if (cursor == text.length - 1)
		{ // If the player is on the last character, make text[] longer
		    char[] tmp = new char[text.length + 1];
		    System.arraycopy(text, 0, tmp, 0, text.length);
		    tmp[tmp.length - 1] = ' ';
		    text = tmp;
		}
		cursor++;
	    }

	    // If the player pressed the left soft key (delete), remove a char
	    // from name
	    if (screen.isLeftSoftPressed())
	    {
		removeChar();
		lastMoveTime = Main.oldTime;
	    }
	}
    }

    /**
     * Removes a char from text[] at index <code>cursor</code>.
     */
    private void removeChar()
    {
		// At cursor 0 nothing is removed, so this method never deletes the first character or
		// empties text. The cursor steps back, keeping cursor < text.length; e.g. "ABC" with
		// cursor 2 becomes "AB" with cursor 1.
		if (cursor > 0)
		{ // Remove text[cursor]
			char[] tmp = new char[text.length - 1];
			System.arraycopy(text, 0, tmp, 0, cursor);
			System.arraycopy(text, cursor + 1, tmp, cursor, text.length
					- cursor - 1);
			text = tmp;
			cursor--;
		}
    }
}
