package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.PointerState;

/**
 * A screen that allows the player to view previews of
 * each level and select them for gameplay.
 */
public final class LevelSelect
{
	/** The correlated GameScreen. */
	private final GameScreen screen;
	/** The level images. */
	Image levelsImage;
	/** The arrow images. */
	Image arrowImage;
	/** The last unlocked level. */
	private int maxLevel;
	/** The index of the currently selected level. */
	int currentLevel;
	/** Whether the display is scrolling. */
	boolean scrolling;
	/** System timestamp when the display is scrolled. */
	private long scrollStart;
	/** The direction of the scroll. */
	private int scrollDir;
	
	/**
	 * Default constructor.
	 * @param container The GameScreen this LevelSelect will be displayed on.
	 */
	public LevelSelect(GameScreen container)
	{
		this.screen = container;
		scrolling = false;
	}
	
	/** Loads images necessary for the level select screen. */
	public final void loadImages()
	{
		// Both images and the level limits are set here, so this must run before render or
		// handleInput.
		levelsImage = GameScreen.loadImage("/img/levels.png");
		arrowImage = GameScreen.loadImage("/img/level_arrow.png");
		
		// Look up the level limits for the selected difficulty
		maxLevel = screen.bestLevels[screen.difficultyMenu.selected];
		
		currentLevel = screen.levelsUnlocked[screen.difficultyMenu.selected];
	}

	/**
	 * Draws the level select screen.
	 * @param g The graphics object to draw with.
	 */
	public final void render(Graphics g)
	{
		GameScreen.fontBigGreen.drawString(g, GameScreen.strings.getText("level_select"),
				2, 2, 0);
		
		// levels.png holds one preview per world side by side; e.g. 600 px wide with 3 worlds
		// gives 200 px per level.
		int levelWidth = levelsImage.getWidth() / GameScreen.worlds; // Width of a single level
		int levelHeight = levelsImage.getHeight();
		// Levels are 1-based; e.g. with 10 levels per world, levels 1 to 10 are world 0 and level
		// 11 is world 1.
		int world = (currentLevel - 1) / GameScreen.levelsPerWorld;
		
		// If the level was recently changed using the arrows, draw a scrolling animation
		if (scrolling)
		{
			// Slides at one screen width per second. e.g. a 240 px screen and a 160 px level give
			// s = 40, and the slide ends after 200 * 1000 / 240 = 833 ms.
			// Calculate the margin beside the level image and the end time for scrolling
			final int s = (screen.screenWidth - levelWidth) / 2,
					scrollEndTime = (screen.screenWidth - s) * 1000 / screen.screenWidth;
			int t;
			// If the scrolling animation is at its end, fix the start time
			if ((t = (int) (Main.oldTime - scrollStart)) > scrollEndTime)
			{
				scrolling = false;
				// This frame still draws with t past the end. Rendering only returns to the static
				// layout on the next frame.
				scrollStart = Main.oldTime;
			}
			
			// Converts elapsed ms to a signed pixel offset. The incoming level starts (screenWidth
			// - s) away on the opposite side and reaches the centre as the old one leaves.
			final int tDir = t * scrollDir;
			t = tDir * screen.screenWidth / 1000;
			// Position of the current level, sliding in behind the previous one
			int leftPos = t - (screen.screenWidth - s) * scrollDir;
			
			// Wrap the index of the level being scrolled away from
			int leavingLevel = currentLevel + scrollDir;
			if (leavingLevel < 0) leavingLevel = maxLevel;
			if (leavingLevel > maxLevel) leavingLevel = 0;
			int leavingWorld = (leavingLevel - 1) / GameScreen.levelsPerWorld;
			
			// The preview images slide only when the world changes. Within a world the image stays
			// still and only the level labels move.
			if (world != leavingWorld)
			{
				// Draw the previous world's level image
				GameScreen.fontBigWhite.drawString(g, GameScreen.strings.getText("world" + (leavingWorld + 1)),
						screen.screenWidth / 2 + t, (screen.screenHeight - levelHeight) / 2 - 2,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawRegion(levelsImage, levelWidth * leavingWorld, 0, levelWidth, levelHeight,
						Sprite.TRANS_NONE, screen.screenWidth / 2 + t, screen.screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				// Draw the current world's level image
				GameScreen.fontBigWhite.drawString(g, GameScreen.strings.getText("world" + (world + 1)),
						screen.screenWidth / 2 + leftPos,
						(screen.screenHeight - levelHeight) / 2 - 2, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawRegion(levelsImage, levelWidth * world, 0, levelWidth, levelHeight,
						Sprite.TRANS_NONE, screen.screenWidth / 2 + leftPos,
						screen.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				// Draw the level image without moving it
				GameScreen.fontBigWhite.drawString(g, GameScreen.strings.getText("world" + (world + 1)),
						screen.screenWidth / 2, (screen.screenHeight - levelHeight) / 2 - 2,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawRegion(levelsImage, levelWidth * world, 0, levelWidth, levelHeight,
						Sprite.TRANS_NONE, screen.screenWidth / 2, screen.screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			GameScreen.fontBigGreen.drawString(g, GameScreen.strings.getText("level") + ": " + leavingLevel,
					screen.screenWidth / 2 + t, (screen.screenHeight + levelHeight) / 2 + 2, Graphics.TOP | Graphics.HCENTER);
			GameScreen.fontBigGreen.drawString(g, GameScreen.strings.getText("level") + ": " + currentLevel,
					screen.screenWidth / 2 + leftPos,
					(screen.screenHeight + levelHeight) / 2 + 2, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			// Draw the text and the level image
			GameScreen.fontBigWhite.drawString(g, GameScreen.strings.getText("world" + (world + 1)),
					screen.screenWidth / 2, (screen.screenHeight - levelHeight) / 2 - 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			GameScreen.fontBigGreen.drawString(g, GameScreen.strings.getText("level") + ": " + currentLevel,
					screen.screenWidth / 2, (screen.screenHeight + levelHeight) / 2 + 2,
					Graphics.TOP | Graphics.HCENTER);
			g.drawRegion(levelsImage, levelWidth * world, 0, levelWidth, levelHeight,
					Sprite.TRANS_NONE, screen.screenWidth / 2, screen.screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			
			// Draw the arrows for switching levels
			int width = arrowImage.getWidth(), height = arrowImage.getHeight();
			// These arrows match the limits in previousLevel and nextLevel, so an arrow shows only
			// when a move is possible.
			if (currentLevel > 1)
				g.drawImage(arrowImage, (screen.screenWidth - levelWidth) / 2 - 2, screen.screenHeight / 2,
						Graphics.RIGHT | Graphics.VCENTER);
			if (currentLevel < maxLevel)
				g.drawRegion(arrowImage, 0, 0, width, height, Sprite.TRANS_MIRROR,
						(screen.screenWidth + levelWidth) / 2 + 2, screen.screenHeight / 2,
						Graphics.LEFT | Graphics.VCENTER);
		}
	}

	/**
	 * Checks if the user has touched one of the screen's buttons.
	 * @return boolean True if the level image was tapped, false otherwise.
	 */
	public final boolean handleInput()
	{
		// Taps are ignored while a slide is running. Only a tap on the preview returns true; arrow
		// taps just change the level.
		if (PointerState.pressed && !scrolling) {
			// Calculate the area of the level images
			int levelWidth = levelsImage.getWidth() / GameScreen.worlds; // Width of a single level
			int levelHeight = levelsImage.getHeight();
			int arrowWidth = arrowImage.getWidth();
			int arrowHeight = arrowImage.getHeight();
			
			// If the touch point is in the center (level area), start the game
			if (PointerState.isPointerInRect((screen.screenWidth - levelWidth) / 2,
					(screen.screenHeight - levelHeight) / 2, levelWidth, levelHeight))
				return true;
			
			// If the touch point is in the left (arrow area), call previousLevel()
			if (PointerState.isPointerInRect((screen.screenWidth - levelWidth) / 2 - arrowWidth - 2,
					(screen.screenHeight - arrowHeight) / 2, arrowWidth, arrowHeight))
				previousLevel();
			// If the touch point is in the right (arrow area), call nextLevel()
			if (PointerState.isPointerInRect((screen.screenWidth + levelWidth) / 2 + 2,
					(screen.screenHeight - arrowHeight) / 2, arrowWidth, arrowHeight))
				nextLevel();
		}
		return false;
	}

	/**
	 * Sets the currently selected level to the previous level. Wraps the level
	 * index when necessary. Calls for level list scrolling. 
	 */
	public final void previousLevel()
	{
		if (currentLevel <= 1)
			return; // Cannot go lower than 1
				
		scrolling = true;
		scrollStart = Main.oldTime;
		// A positive direction moves content right, so the lower level enters from the left.
		scrollDir = 1;

		currentLevel--;
		if (currentLevel <= 0)
			currentLevel = maxLevel;
		if (currentLevel > maxLevel)
			currentLevel = 1;
	}

	/**
	 * Sets the currently selected level to the next level. Wraps the level
	 * index when necessary. Calls for level list scrolling. 
	 */
	public final void nextLevel()
	{
		if (currentLevel >= maxLevel)
			return; // Cannot go higher than maxLevel
				
		scrolling = true;
		scrollStart = Main.oldTime;
		// A negative direction moves content left, so the higher level enters from the right.
		scrollDir = -1;
		
		currentLevel++;
		if (currentLevel <= 0)
			currentLevel = maxLevel;
		if (currentLevel > maxLevel)
			currentLevel = 1;
	}
}
