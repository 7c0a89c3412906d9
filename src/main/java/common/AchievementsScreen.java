/*
 * Draws the achievements menu: the player name and a heading, a three-line summary panel of play
 * time, unlocked count and total score, then one icon panel per achievement, with a Scrollbar when
 * the list does not fit. The constructor and resize compute the list geometry in the inherited
 * ListMenu fields. buildSummary fills the summary strings, and their count sizes the per-line
 * scroll arrays. render both paints and advances the animation: summary lines wider than the
 * panel, and the selected item's subtitle, slide back and forth by the time since Main.oldTime.
 * The select methods restart the subtitle's slide.
 */
package common;

import javax.microedition.lcdui.Graphics;

public final class AchievementsScreen extends ListMenu implements Ranged {

    /**
     * Per summary line, the horizontal offset in thousandths of a pixel; render divides by 1000
     * when drawing, so sub-pixel motion builds up across frames.
     */
    private int[] scrollOffsets;

    /**
     * Per summary line, the slide direction: 1 moves the text left, -1 moves it back.
     */
    private int[] scrollDirs;

    /**
     * Time the selected subtitle last stopped at an end or was reset; render moves it only once
     * Main.oldTime is more than 1000 ms past this.
     */
    private long lastTick;

    /**
     * scrollDir and subtitleOffset drive the selected subtitle the same way scrollDirs and
     * scrollOffsets drive the summary lines: a direction, then an offset in thousandths of a
     * pixel.
     */
    private int scrollDir;

    private int subtitleOffset;

    private String[] summaryLines;

    private final GameScreen game;

    public AchievementsScreen(GameScreen screen, int yOffset, int height) {
        super(screen);
        this.game = screen;

        scrollDir = 1;
        subtitleOffset = 0;

        items = new String[GameScreen.achievements.length];
        // Each row is the icon height plus 2 px of padding above and below; render draws the icon
        // at itemTop + 2 and the panel itemHeight - 4 high.
        itemHeight = screen.achievIcon.getHeight() + 4;

        selected = 0;
        previous = 0;

        animStart = 0L;

        // The list starts below two big-font line heights, three small-font lines for the summary
        // panel and 4 px; for example, line heights 16 and 10 give 32 + 30 + 4 = 66.
        viewTop = (GameScreen.fontBigGreen.getLineHeight() << 1)
                + GameScreen.fontSmallWhite.getLineHeight() * 3 + 4;

        viewBottom = height;
        viewHeight = height - viewTop;

        scrollOffset = 0;
        contentHeight = GameScreen.achievements.length * itemHeight;
        // Counts only whole rows: with viewHeight 240 and itemHeight 32, visibleCount is 7.
        visibleCount = viewHeight / itemHeight;

        // When every item fits, the view shrinks to the content height and no Scrollbar is created
        // here, which is why render paints one only when scrollable.
        if (visibleCount >= GameScreen.achievements.length) {
            scrollable = false;
            visibleCount = GameScreen.achievements.length;
            viewBottom = contentHeight;
            viewHeight = contentHeight;
        } else {
            scrollable = true;
            // The bar runs from below the two big-font lines to the bottom of the screen; passing
            // viewHeight and contentHeight sizes its thumb to the visible share of the list.
            scrollbar = new Scrollbar(screen, this, screen.screenHeight
                    - (GameScreen.fontBigGreen.getLineHeight() << 1), viewHeight,
                    contentHeight, GameScreen.fontBigGreen.getLineHeight() << 1);
        }

        // Must run before the arrays below, which take their length from summaryLines.
        buildSummary();

        scrollOffsets = new int[summaryLines.length];
        scrollDirs = new int[summaryLines.length];

        for (int i = 0; i < scrollOffsets.length; ++i) {
            scrollOffsets[i] = 0;
            scrollDirs[i] = 1;
        }

        // Starting lastTick now holds the selected subtitle still for its first second.
        lastTick = Main.oldTime;
    }

    /**
     * Rebuilds the three summary strings from the game's current time, achievement and score
     * fields; an achievement counts as unlocked when its locked flag is false. resize does not
     * call this, so the text keeps the values from the last call.
     */
    public final void buildSummary() {
        summaryLines = new String[3];

        summaryLines[0] = GameScreen.strings.getText("all_game_time") + ": "
                + game.hours + " " + GameScreen.strings.getText("hrs") + " "
                + game.minutes + " " + GameScreen.strings.getText("mins") + " "
                + game.seconds + " " + GameScreen.strings.getText("secs");

        int unlockedCount = 0;

        for (int i = 0; i < GameScreen.achievements.length; ++i) {
            if (!GameScreen.achievements[i].locked) {
                ++unlockedCount;
            }
        }

        summaryLines[1] = GameScreen.strings.getText("unlocked_achievs") + ": "
                + unlockedCount + " " + GameScreen.strings.getText("from") + " "
                + GameScreen.achievements.length + ".";

        summaryLines[2] = GameScreen.strings.getText("total_score") + ": " + game.totalScore
                + ".";
    }

    /**
     * Repeats the constructor's layout for a new top and height, then clears every summary scroll
     * offset and the list's scrollOffset; a new Scrollbar is built only when the list does not
     * fit.
     */
    public final void resize(int top, int height) {
        // top is added as a vertical offset to viewTop, and to viewBottom when all items fit.
        viewTop = top + (GameScreen.fontBigGreen.getLineHeight() << 1)
                + GameScreen.fontSmallWhite.getLineHeight() * 3 + 4;

        viewBottom = height;
        viewHeight = height - viewTop;

        scrollOffset = 0;
        contentHeight = GameScreen.achievements.length * itemHeight;
        visibleCount = viewHeight / itemHeight;

        if (visibleCount >= GameScreen.achievements.length) {
            scrollable = false;
            visibleCount = GameScreen.achievements.length;

            viewBottom = top + contentHeight;
            viewHeight = contentHeight;
        } else {
            scrollable = true;
            scrollbar = new Scrollbar(game, this, game.screenHeight
                    - (GameScreen.fontBigGreen.getLineHeight() << 1), viewHeight,
                    contentHeight, GameScreen.fontBigGreen.getLineHeight() << 1);
        }

        scrollOffsets = new int[summaryLines.length];
        scrollDirs = new int[summaryLines.length];

        for (int i = 0; i < scrollOffsets.length; ++i) {
            scrollOffsets[i] = 0;
            scrollDirs[i] = 1;
        }

        lastTick = Main.oldTime;
    }

    public final void render(Graphics g) {
        // The icon sheet holds achievements.length + 1 equal frames side by side; for example, a
        // 220 px sheet with 10 achievements gives 20 px frames.
        int iconBoxW = game.achievIcon.getWidth()
                / (GameScreen.achievements.length + 1);

        int panelLeftInset = 4 + iconBoxW;

        // Leaves room on the right for the scrollbar, which is the arrow width plus 4 wide and
        // sits 6 px in from the edge.
        int panelRightInset = scrollable
                ? game.arrowImage.getWidth() + 10
                : 4;

        int cursorY = 0;

        GameScreen.fontBigGreen.drawString(g, game.playerName, 4, cursorY += 0,
                0);

        GameScreen.fontBigWhite.drawString(g, GameScreen.strings.getText("ach_menu_title"), 4,
                cursorY += GameScreen.fontBigGreen.getLineHeight(), 0);

        cursorY += GameScreen.fontBigWhite.getLineHeight() + 2;

        g.setColor(0);

        GameScreen.drawPanel(g, 2, cursorY, game.screenWidth - panelRightInset,
                GameScreen.fontSmallWhite.getLineHeight() * 3);

        // Clips the summary so that lines slid left by their offsets stay inside the panel.
        g.setClip(4, cursorY, game.screenWidth - panelRightInset - 4,
                GameScreen.fontSmallWhite.getLineHeight() * 3);

        for (int i = 0; i < summaryLines.length; ++i) {
            GameScreen.fontSmallWhite.drawString(g, summaryLines[i], 4 - scrollOffsets[i]
                    / 1000, cursorY, 0);

            cursorY += GameScreen.fontSmallWhite.getLineHeight();
        }

        for (int i = 0; i < GameScreen.achievements.length; ++i) {
            // Rows move up by scrollOffset. Only rows that overlap the view are drawn, and the
            // clip trims rows that are partly visible.
            int itemTop = viewTop - scrollOffset + i * itemHeight;

            if ((itemTop <= viewTop + viewHeight)
                    & (itemTop + itemHeight >= viewTop)) {
                // Locked items use frame 0 and unlocked ones use frame index + 1, so the icon is
                // chosen by index, not by list position.
                int iconFrame = GameScreen.achievements[i].locked ? 0
                        : GameScreen.achievements[i].index + 1;

                g.setClip(0, viewTop, game.screenWidth, viewHeight);

                g.drawRegion(game.achievIcon, iconFrame * iconBoxW, 0,
                        iconBoxW, game.achievIcon.getHeight(), 0, 2,
                        itemTop + 2, 0);

                int subtitleShift;

                // Only the selected row gets the highlight colour and the sliding subtitle; the
                // other rows draw their subtitle from the left edge.
                if (i == selected) {
                    g.setColor(game.rayColorBright);

                    subtitleShift = subtitleOffset / 1000;
                } else {
                    g.setColor(8030564);

                    subtitleShift = 0;
                }

                int itemW = game.screenWidth - panelLeftInset - panelRightInset
                        + 1;

                GameScreen.drawPanel(g, panelLeftInset, itemTop + 2, itemW, itemHeight - 4);

                g.setColor(0);

                GameScreen.drawFrame(g, panelLeftInset, itemTop + 2, itemW, itemHeight
                        - 4 - 1);

                // This narrower clip keeps the title, step count and sliding subtitle inside the
                // item panel.
                g.setClip(panelLeftInset, viewTop, itemW - 1, viewHeight);

                GameScreen.fontSmallWhite.drawString(g, GameScreen.achievements[i].title,
                        panelLeftInset + 2, itemTop + 2, 0);

                // Counts the set flags in stepDone and shows them against GameScreen.totalLevels,
                // so 3 steps done out of 10 reads 3/10.
                if (GameScreen.achievements[i].hasSteps) {
                    int doneSteps = 0;
                    for (int s = 0; s < GameScreen.achievements[i].stepDone.length; ++s) {
                        if (GameScreen.achievements[i].stepDone[s]) {
                            ++doneSteps;
                        }
                    }

                    GameScreen.fontSmallWhite.drawString(g, "" + doneSteps + "/"
                            + GameScreen.totalLevels, panelLeftInset + itemW - 2,
                            itemTop + 2, Graphics.RIGHT | Graphics.TOP);
                }

                GameScreen.fontSmallBlack.drawString(g, GameScreen.achievements[i].subtitle,
                        panelLeftInset + 2 - subtitleShift, itemTop + itemHeight - 2,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // Resets the clip to the full screen so the scrollbar is not cut off.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        if (scrollable) {
            scrollbar.paint(g);
        }

        // Milliseconds since Main.oldTime, used as the frame step for all sliding below; at 20
        // thousandths of a pixel per ms, the text moves 20 px per second.
        int elapsed = (int) (System.currentTimeMillis() - Main.oldTime);

        int listW = game.screenWidth - panelLeftInset - panelRightInset;

        // How far the selected subtitle must slide to show its end; selected must index a valid
        // achievement. When the subtitle fits, the value is 0 and it stays still.
        int maxSubtitleShift = GameScreen.fontSmallBlack.stringWidth(GameScreen.achievements[selected].subtitle)
                - listW;

        if (maxSubtitleShift < 0) {
            maxSubtitleShift = 0;
        }

        // The selected subtitle starts scrolling back and forth after a one-second pause
        if (Main.oldTime - lastTick > 1000L) {
            subtitleOffset += scrollDir * 20 * elapsed;

            // Reaching either end reverses the direction and resets lastTick, so the subtitle
            // pauses for a second at each end; for example, with maxSubtitleShift 30 it stops at
            // offset 30000.
            if (subtitleOffset < 0) {
                subtitleOffset = 0;
                scrollDir = 1;

                lastTick = Main.oldTime;
            } else if (subtitleOffset / 1000 > maxSubtitleShift) {
                subtitleOffset = maxSubtitleShift * 1000;
                scrollDir = -1;

                lastTick = Main.oldTime;
            }
        }

        int summaryW = game.screenWidth - panelRightInset - 4;
        // Summary lines bounce the same way but without the one-second pause; a line that fits has
        // maxMargin 0 and stays at offset 0.
        for (int i = 0; i < scrollOffsets.length; ++i) {
            int maxMargin = GameScreen.fontSmallWhite.stringWidth(summaryLines[i])
                    - summaryW;
            if (maxMargin < 0) {
                maxMargin = 0;
            }

            scrollOffsets[i] += scrollDirs[i] * 20 * elapsed;

            if (scrollOffsets[i] < 0) {
                scrollOffsets[i] = 0;
                scrollDirs[i] = 1;
            } else if (scrollOffsets[i] / 1000 > maxMargin) {
                scrollOffsets[i] = maxMargin * 1000;
                scrollDirs[i] = -1;
            }
        }
    }

    /**
     * After the inherited move, each selection change restarts the subtitle at its left edge with
     * the one-second pause.
     */
    public final void selectPrevious() {
        super.selectPrevious();

        lastTick = Main.oldTime;
        subtitleOffset = 0;
        scrollDir = 1;
    }

    public final void selectNext() {
        super.selectNext();

        lastTick = Main.oldTime;
        subtitleOffset = 0;
        scrollDir = 1;
    }

    public final void select(int index) {
        super.select(index);

        lastTick = Main.oldTime;
        subtitleOffset = 0;
        scrollDir = 1;
    }
}
