package common;

import javax.microedition.lcdui.Graphics;

/**
 * This class represents a relatively small area on the screen that can contain
 * an arbitrary amount of text on several lines.
 */
public final class TextPanel implements Ranged
{
	/** The correlated GameScreen. */
    private final GameScreen screen;
    
	/** The title text. */
	private String title;
	/** The text to display on this panel. */
	 private String  text;
	/** The lines the text is wrapped to. */
	 private String[]  lines;
    /** The panel's scrollbar. */
    private Scrollbar scrollbar;

	/** The top position of the text, in pixels. */
	private int textTop;
	/** The panel's height, in pixels. */
	 private int height;
	/** The height of the text, in pixels. */
	private int contentHeight;
	/** The height of the view, in pixels. */
	private int viewHeight;
	/** The width the text is wrapped to. */
	private int textWidth;
	/** The position of the text while scrolling. */
	 private int scrollOffset;
	/** How the text is aligned: 0 left, 1 centered, 2 right. */
	int align;
	
	/**
	 * Constructor. Creates and wraps the text.
	 * @param container The GameScreen the panel is displayed on.
	 * @param title The title text.
	 * @param text The text to display on this panel.
	 * @param top The vertical position of the panel.
	 * @param bottom The bottom of the panel (vertical position).
	 */
	public TextPanel(GameScreen container, String title, String text, int top, int bottom)
	{
		this.screen = container;
		scrollOffset = 0;
		align = 0; // Left
		this.title = title;
		// Leaves a 4 px margin on each side; left-aligned lines are drawn at x = 4.
		textWidth = screen.screenWidth - 8;
		this.text = text;
		lines = GameScreen.fontSmallGreen.wrapText(text, textWidth);
		// The title is drawn BOTTOM-anchored at textTop, so the text area starts just below one
		// big line plus 2 px.
		textTop = 2 + GameScreen.fontBigWhite.getLineHeight();
		// bottom is used as a coordinate. The view therefore runs from textTop down to bottom, and
		// top only affects the scrollbar argument below.
		height = bottom;
		contentHeight = GameScreen.fontSmallGreen.getLineHeight() * lines.length;
		viewHeight = height - textTop;
		// If the text is too big for the screen, create a scrollbar
		if (contentHeight > viewHeight)
		{
			// The text is wrapped again, narrower, to make room for the scrollbar. This can add
			// lines, so contentHeight is recomputed.
			textWidth = screen.screenWidth - screen.arrowImage.getWidth() - 16;
			lines = GameScreen.fontSmallGreen.wrapText(text, textWidth);
			contentHeight = GameScreen.fontSmallGreen.getLineHeight() * lines.length;
			// top + (height - top - viewHeight) reduces to height - viewHeight, which is textTop,
			// so the scrollbar always starts at the text top.
			scrollbar = new Scrollbar(screen, this, viewHeight, viewHeight,
					contentHeight, top + (height - top - viewHeight));
		}
	}
	
	/**
	 * Prepares everything if some or all of the panel is changed.
	 * @param top The vertical position of the panel.
	 * @param bottom The bottom of the panel (vertical position).
	 */
	public final void resize(int top, int bottom)
	{
		textWidth = screen.screenWidth - 8;
		lines = GameScreen.fontSmallGreen.wrapText(text, textWidth);
		textTop = 2 + GameScreen.fontBigWhite.getLineHeight();
		height = bottom;
		contentHeight = GameScreen.fontSmallGreen.getLineHeight() * lines.length;
		viewHeight = height - textTop;
		// If the text is too big for the screen, create a scrollbar
		if (contentHeight > viewHeight)
		{
		    // Same narrower rewrap as in the constructor.
		    textWidth = screen.screenWidth - screen.arrowImage.getWidth() - 16;
			lines = GameScreen.fontSmallGreen.wrapText(text, textWidth);
			contentHeight = GameScreen.fontSmallGreen.getLineHeight() * lines.length;
			scrollbar = new Scrollbar(screen, this, viewHeight, viewHeight,
					contentHeight, top + (height - top - viewHeight));
		}
		else
		{
			scrollbar = null;
		}
		// keeps the offset inside the new bounds
		scrollBy(0);
	}
	
	/**
	 * Draws the text.
	 * @param g The graphics context to draw with.
	 */
	public final void render(Graphics g)
	{
		// Draw a white background with a black border and the "title"
		g.setColor(screen.rayColorLight);
		GameScreen.drawPanel(g, 2, textTop, screen.screenWidth - 4, viewHeight);
		g.setColor(0);
		GameScreen.drawFrame(g, 2, textTop, screen.screenWidth - 4 - 1, viewHeight);
		GameScreen.fontBigWhite.drawString(g, title, screen.screenWidth / 2, textTop, Graphics.BOTTOM | Graphics.HCENTER);
		// The clip keeps scrolled lines inside the panel. It is restored to the full screen below
		// so later drawing is not cut.
		g.setClip(0, textTop, screen.screenWidth, viewHeight);

		// Draw the text
		int w = textWidth;
		for (int i = 0; i < lines.length; i++)
		{
			// e.g. with a 10 px line height, line 3 at scrollOffset 15 lands at textTop + 15.
			int y = textTop + GameScreen.fontSmallGreen.getLineHeight() * i - scrollOffset;
			switch (align)
			{
			case 0: // Left
				GameScreen.fontSmallGreen.drawString(g, lines[i], 4, y, 0);
				break;
			// Centred lines use the middle of the wrapped width, measured from the 4 px margin.
			case 1: // Centered
				GameScreen.fontSmallGreen.drawString(g, lines[i], 4 + w / 2, y,
						Graphics.TOP | Graphics.HCENTER);
				break;
			case 2: // Right
				GameScreen.fontSmallGreen.drawString(g, lines[i], w + 4, y,
						Graphics.TOP | Graphics.RIGHT);
				break;
			}
		}
		g.setClip(0, 0, screen.screenWidth, screen.screenHeight);

		// Draw the scrollbar
		if (null != scrollbar)
			scrollbar.paint(g);
	}

	/**
	 * Scrolls the text up with <code>value</code> pixels. The offset is kept
	 * between 0 and the content height minus the view height.
	 * @param value How many pixels to scroll the text.
	 */
	public final void scrollBy(int value)
	{
		scrollOffset += value;
		// The upper bound is contentHeight - viewHeight; e.g. 300 px of text in a 200 px view can
		// scroll at most 100 px.
		if (scrollOffset > contentHeight - viewHeight)
			scrollOffset = contentHeight - viewHeight;
		if (scrollOffset < 0)
			scrollOffset = 0;
	}

	/** Returns the content height. */
	public final int getContentHeight() { return contentHeight; }
	/** Returns the view height. */
	public final int getViewHeight() { return viewHeight; }
	/** Returns the current scroll offset. */
	public final int getValue() { return scrollOffset; }

	/** Handles the input to the TextPanel's scrollbar; should be called from
	 * the GameScreen's loop. */
	public final void updateScrollbar() { if (null != scrollbar) scrollbar.handleInput(); }
}
