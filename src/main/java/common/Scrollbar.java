/*
 * Draws a vertical scroll bar at the right edge for a Ranged host and turns pointer input into
 * host.scrollBy calls. The thumb's size is fixed at construction as the host's visible share of
 * the travel between the arrows. paint and handleInput both recompute the thumb's position from
 * host.getValue over host.getContentHeight on each call. handleInput returns true when it takes
 * the pointer event: a move, or a press inside the bar.
 */
package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.PointerState;

public final class Scrollbar {
    private Ranged host;

    /**
     * Remainder of arrow-hold scrolling, in thousandths of a unit, carried between frames so that
     * short frames still add up.
     */
    private int dragAccum;

    private int travel;

    private int height;

    private int top;

    private int thumbHeight;

    private final GameScreen game;

    public Scrollbar(GameScreen screen, Ranged host, int height, int space, int total,
            int top) {
        this.game = screen;
        this.dragAccum = 0;
        this.host = host;

        this.height = height;

        this.top = top;

        // Travel is the bar height minus both arrows and 8 px of padding; for example, height 232
        // with 12 px arrows gives 200.
        this.travel = this.height - (screen.arrowImage.getHeight() << 1) - 8;

        // The thumb height is travel scaled by space over total, so travel 200, space 240 and
        // total 480 give 100; total must not be zero.
        this.thumbHeight = travel * space / total;
    }

    public final void paint(Graphics g) {
        g.setColor(8951413);

        // The bar sits 6 px in from the right edge and is the arrow width plus 4 wide.
        int left = game.screenWidth - game.arrowImage.getWidth() - 6;
        int w = game.arrowImage.getWidth() + 4;

        GameScreen.drawPanel(g, left, top, w - 1, height - 1);

        g.setColor(0);

        GameScreen.drawFrame(g, left, top, w - 1, height - 1);

        g.drawImage(game.arrowImage, left + 2, top + 2, 0);

        // The down arrow is the up-arrow image rotated 180 degrees and anchored to the bar's
        // bottom.
        g.drawRegion(game.arrowImage, 0, 0, game.arrowImage.getWidth(),
                game.arrowImage.getHeight(), Sprite.TRANS_ROT180, left + 2, top
                        + height - 2, Graphics.LEFT | Graphics.BOTTOM);

        // getContentHeight must not be zero.
        int thumbY = top + game.arrowImage.getHeight() + 4 + travel
                * host.getValue() / host.getContentHeight();

        g.setColor(3293214);

        GameScreen.drawPanel(g, left + 2, thumbY, game.arrowImage.getWidth(),
                thumbHeight);
    }

    public final boolean handleInput() {
        int left = game.screenWidth - game.arrowImage.getWidth() - 6;
        int w = game.arrowImage.getWidth() + 4;

        int thumbY = top + game.arrowImage.getHeight() + 4 + travel
                * host.getValue() / host.getContentHeight();

        // Dragging the thumb
        if (PointerState.hasMoved()) {
            int offset = 0;

            // A move scrolls only when PointerState.isPressedInRect accepts the thumb rectangle;
            // otherwise scrollBy(0) still runs and the move is taken.
            if (PointerState
                    .isPressedInRect(left, thumbY, w, thumbHeight)) {
                // The pixel drag is scaled by getViewHeight over thumbHeight.
                offset = (PointerState.pointerY - PointerState.pressedY)
                        * host.getViewHeight() / thumbHeight;
            }

            // With viewHeight 240 and thumbHeight 100, a 10 px drag scrolls by 24.
            host.scrollBy(offset);

            // Moves the reference point to the current pointer, so the next move applies only the
            // new change.
            PointerState.pressedY = PointerState.pointerY;

            return true;
        }

        // Holding an arrow scrolls continuously; tapping the track pages
        if (PointerState.isPointerInRect(left, top, w - 1, height - 1)) {
            int dir = 0;
            int sign = 0;
            if (PointerState.pressed) {
                if (PointerState.pointerY <= top
                        + game.arrowImage.getHeight() + 4) {
                    dir = 1;
                    sign = -1;
                } else if (PointerState.pointerY >= top + height
                        - game.arrowImage.getHeight() - 4) {
                    dir = 1;
                    sign = 1;
                }
                if (dir != 0) {
                    int elapsed = (int) (System.currentTimeMillis() - Main.oldTime);
                    // Holding an arrow scrolls 150 units per second: a 33 ms frame adds 4950,
                    // scrolls by 4 and carries 950.
                    dragAccum += sign * elapsed * 150;
                    int units = dragAccum / 1000;
                    dragAccum %= 1000;
                    host.scrollBy(units);
                }
                // A press on the track between the up arrow and the thumb pages up by one view
                // height, and a press below the thumb pages down; clearing pressed limits this to
                // one page per press.
                if ((PointerState.pointerY > top
                        + game.arrowImage.getHeight() + 4)
                        && (PointerState.pointerY < thumbY)) {
                    host.scrollBy(-host.getViewHeight());
                    PointerState.pressed = false;
                }
                if ((PointerState.pointerY > thumbY + thumbHeight)
                        && (PointerState.pointerY < top + height
                                - game.arrowImage.getHeight() - 4)) {
                    host.scrollBy(host.getViewHeight());
                    PointerState.pressed = false;
                }
                // Any press inside the bar is taken, even one that hit no arrow or track area.
                return true;
            }
        }
        return false;
    }
}
