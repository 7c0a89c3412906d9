package common;

import javax.microedition.lcdui.Graphics;

import unnamed.PointerState;

/**
 * A <code>ListMenu</code> contains several items that can be selected using
 * the keys or by using a touch screen. The currently selected item is
 * highlighted by a selector bar, which moves through the list using a simple
 * animation. The selected item index is accessed by <code>selected</code>,
 * which is package-private for convenience. Items can also be selected
 * programatically using <code>select(int index)</code>.
 * Currently only a list (vertical) layout is implemented.
 */
public class ListMenu implements Ranged
{
	/** The correlated GameScreen. */
    private final GameScreen screen;
    
	/** An array of items. */
	String[] items;

	/** The selected item. This field is package-private for convenience and
	 * indirect manipulation. */
	int selected;
	/** The previous index; used for scrolling animation. */
	int previous;
	/** Stores the currently visible number of items. Calculated and
	 * changed internally. */
	int visibleCount;
	/** The height of an item in pixels. */
	int itemHeight;
	/** The content height of the menu, in pixels. */
	int contentHeight;
	/** The top of the visible area of the list box. */
	int viewTop;
	/** The height of the view, in pixels. */
	int viewHeight;
	/** The bottom of the visible area of the list box. */
	int viewBottom;
	/** The position of the content (list) while scrolling. */
	int scrollOffset;
	/** The timestamp of scrolling animation's initiation. */
	long animStart;
	/** Whether the menu can be scrolled. */
	boolean scrollable;
	/** The menu's scroll bar, used for scrolling. */
	Scrollbar scrollbar;
	
	/**
	 * Default constructor.
	 * @param container The GameScreen this menu will be displayed on.
	 */
	public ListMenu(GameScreen container)
	{
		// Leaves items null; render, selection and resize all read items.length, so they need
		// items set first.
		this.screen = container;
	}
	
	/**
	 * Constructs a ListMenu.
	 * @param container The GameScreen this menu will be displayed on.
	 * @param items Array of Strings (menu item titles).
	 * @param top The top (vertical) position of the menu.
	 * @param bottom The bottom (vertical) position of the menu.
	 */
	public ListMenu(GameScreen container, String[] items, int top, int bottom)
	{
		this.screen = container;
		this.items = items;
		itemHeight = GameScreen.fontBigGreen.getLineHeight();
		selected = 0;
		previous = 0;
		animStart = 0;
		viewTop = top;
		viewBottom = bottom;
		viewHeight = viewBottom - viewTop;
		scrollOffset = 0;
		contentHeight = this.items.length * itemHeight;
		// Whole items only; e.g. a 100 px view with 20 px items shows 5.
		visibleCount = viewHeight / itemHeight;
		// If not all the items are visible at once, create a scrollbar
		if (visibleCount >= this.items.length)
		{
			scrollable = false;
			visibleCount = this.items.length;
			// The view shrinks to fit the content, so taps below the last item fall outside
			// viewBottom.
			this.viewBottom = viewTop + contentHeight;
			viewHeight = contentHeight;
		}
		else
		{
			scrollable = true;
			// A scrollbar exists only when items overflow the view. Otherwise it stays null, which
			// render (via scrollable) and getTouchedIndex both check.
			scrollbar = new Scrollbar(screen, this, viewHeight, viewHeight, contentHeight,
					top);
		}
	}
	
	/** Prepares everything if some or all of the panel is changed.
	 * @param top The top (vertical) position of the menu.
	 * @param bottom The bottom (vertical) position of the menu. */
	public void resize(int top, int bottom)
	{
		viewTop = top;
		viewBottom = bottom;
		viewHeight = viewBottom - viewTop;
		scrollOffset = 0;
		contentHeight = items.length * itemHeight;
		visibleCount = viewHeight / itemHeight;
		// If not all the items are visible at once, create a scrollbar
		if (visibleCount >= items.length)
		{
			scrollable = false;
			visibleCount = items.length;
			viewBottom = top + contentHeight;
			viewHeight = contentHeight;
			scrollbar = null;
		}
		else
		{
			scrollable = true;
			scrollbar = new Scrollbar(screen, this, viewHeight, viewHeight, contentHeight,
					top);
		}
	}
	
	/**
	 * Draws the ListMenu to the screen.
	 * @param g The graphics object to draw with.
	 */
	public void render(Graphics g)
	{
		// Reserves room for the scrollbar on the right, so item labels centre in the remaining
		// width.
		int w = scrollable ? screen.arrowImage.getWidth() + 8 : 0;

		// Calculate selected item position (used in several places)
		int y = viewTop + selected * itemHeight - scrollOffset;

		// Calculate smooth scrolling offset
		int animY = 0;
		int time = 0;
		// For 300 ms after a selection change, the bar is drawn offset back toward the old item
		// and slides into place. e.g. moving from 2 to 3 with 20 px items, at 100 ms animY = 20 *
		// 200 / 300 = 13. A wrap from last to first makes the bar slide across the whole list.
		if ((time = (int) (System.currentTimeMillis() - animStart)) < 300)
		{ // The animation offset time limit is 300 ms
			animY = (selected - previous) * itemHeight * (300 - time) / 300;
		}

		// Draw the selector bar
		g.setColor(screen.rayColorBright);
		// The bar extends one pixel past each screen edge, so only its top and bottom borders
		// show. It is drawn before the clip is set, so it is not limited to the view.
		g.fillRect(0, y - animY, screen.screenWidth + 1, GameScreen.fontBigWhite.getLineHeight());
		g.setColor(0);
		g.drawRect(-1, y - animY, screen.screenWidth + 2, GameScreen.fontBigWhite.getLineHeight());

		// Draw the elements
		g.setClip(0, viewTop, screen.screenWidth, viewHeight);
		for (int i = 0; i < items.length; i++)
		{
			y = viewTop - scrollOffset + i * itemHeight;
			if (i == selected)
				GameScreen.fontBigWhite.drawString(g, items[i], (screen.screenWidth - w) / 2, y, Graphics.TOP | Graphics.HCENTER);
			else
				GameScreen.fontBigGreen.drawString(g, items[i], (screen.screenWidth - w) / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
		// Restores the full-screen clip so the scrollbar and later drawing are not cut.
		g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
		
		// Draw the scrollbar
		if (scrollable) scrollbar.paint(g);
	}

	/** Returns the scroll offset of the menu. */
	public final int getValue() { return scrollOffset; }
	/**
	 * Scrolls the list by <code>value</code> pixels. The offset is kept
	 * between 0 and the content height minus the view height.
	 * @param value How many pixels to scroll the list.
	 */
	public final void scrollBy(int value)
	{
		scrollOffset += value;
		if (scrollOffset < 0)
			scrollOffset = 0;
		if (scrollOffset > contentHeight - viewHeight)
			scrollOffset = contentHeight - viewHeight;
	}
	/** Returns the view height. From <code>Ranged</code>. */
	public final int getViewHeight() { return viewHeight; }
	/** Returns the content height. From <code>Ranged</code>. */
	public final int getContentHeight() { return contentHeight; }

	/**
	 * Selects the previous item on the list and sets up the scrolling animation.
	 */
	public void selectPrevious()
	{
		// Stepping back from the first item wraps to the last.
		previous = selected;
		animStart = System.currentTimeMillis();
		selected--;
		if (selected < 0) selected = items.length - 1;

		// Make sure the entire selected item is on-screen
		int y = selected * itemHeight;
		// Keeps the whole selected item in view: scroll up to its top, or down until its bottom
		// meets the view bottom. e.g. 20 px items, 100 px view, item 7: y = 140, so the offset is
		// at least 60.
		if (scrollOffset > y) scrollOffset = y;
		if (scrollOffset < y + itemHeight - viewHeight)
			scrollOffset = y + itemHeight - viewHeight;
	}
	
	/**
	 * Selects the next item on the list and sets up the scrolling animation.
	 */
	public void selectNext()
	{
		previous = selected;
		animStart = System.currentTimeMillis();
		selected++;
		// Stepping past the last item wraps to the first.
		if (selected >= items.length) selected = 0;
		
		// Make sure the entire selected item is on-screen
		int y = selected * itemHeight;
		if (scrollOffset > y) scrollOffset = y;
		if (scrollOffset < y + itemHeight - viewHeight)
			scrollOffset = y + itemHeight - viewHeight;
	}
	
	/**
	 * Selects an item on the menu.
	 * @param index The (zero-based) position of the item to be selected.
	 */
	public void select(int index)
	{
		previous = selected;
		animStart = System.currentTimeMillis();
		// An out-of-range index leaves selected unchanged, but previous and animStart have already
		// been reset. This method does not adjust scrollOffset.
		if (index < 0 || index >= items.length) return;
		
		selected = index;
	}
	
	/** Checks whether  the user has touched (or clicked) an item and
	 * returns the index of the touched item. Returns -1 if no item is touched. */
	public final int getTouchedIndex()
	{
		// Handle the scrollbar, and exit if the user touched it
		boolean scrollbarTouched = false;
		// The scrollbar gets the touch first. A touch it handles is not also taken as an item tap.
		if (null != scrollbar)
			scrollbarTouched = scrollbar.handleInput();

		// If the player tapped on the menu (and the scrollbar is not touched), return the index of the item
		if (!scrollbarTouched && PointerState.pressed)
		{
			if (PointerState.pointerY < viewTop || PointerState.pointerY >= viewBottom)
				return -1;
			// Converts the touch to content coordinates; e.g. pointerY 130, viewTop 100, offset
			// 40, 20 px items gives index 3.
			return (PointerState.pointerY - viewTop + scrollOffset) / itemHeight;
		}
		return -1;
	}
}
