/*
 * Wins a whole run on the easiest difficulty and then loses a level, driving the game only through
 * the Phone harness. The win test takes every level in turn. It then checks that the level
 * select's arrows and preview respond to taps once all levels are open. The loss test builds a
 * checkpoint, loses, and checks that the retry starts at the checkpoint and that leaving returns
 * to the main menu. letGo ends play by letting the ragdoll fall, pressing '4' whenever it barely
 * moves.
 */
package common;

import java.util.Arrays;

import org.junit.Test;

import unnamed.FixedMath;
import unnamed.Point2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 8: the level end, won or lost. The first win in this phone unlocks achievements. */
public class LevelEndTest {

    @Test
    public void winningEveryLevelEndsWithTheCompletedScreen() {
        GameScreen game = Phone.mainMenu();
        RagdollGame level = Phone.newGame(0);
        Phone.swingToTheGoal();
        // swingToTheGoal returns only in state 5 with a won ResultPanel as the popup, so its
        // message must be one of the good texts.
        ResultPanel result = (ResultPanel) Phone.field(game, "popup");
        assertTrue(Arrays.asList(GameScreen.getGoodTexts()).contains(Phone.field(result, "resultMessage")));
        // The extra lines are joined with no separator, so only the first unlocked entry is
        // checked: the label, then the title of achievement 1, the index RulesTest expects for a
        // first win.
        String unlocked = String.join("", result.extraLines);
        assertTrue(unlocked, unlocked.startsWith(GameScreen.strings.getText("you_got_achievs") + ": "
                + GameScreen.achievements[1].title));
        // On each result, SOFT_RIGHT starts the next level in the same RagdollGame, whose
        // levelNumber must go up by one.
        for (int next = 2; next <= GameScreen.totalLevels; next++) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(4);
            assertEquals(next, level.levelNumber);
            Phone.swingToTheGoal();
        }
        // After the last win SOFT_RIGHT leads to state 15, and SOFT_LEFT from there returns to the
        // main menu (state 6).
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(15);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);

        // every level is open now: the arrows and the preview of the level select take taps
        Phone.choose("activeMenu", "new_game");
        Phone.waitFor(8);
        Phone.press(Phone.FIRE);
        Phone.waitFor(14);
        LevelSelect levels = (LevelSelect) Phone.field(game, "levelSelect");
        // With every level open, the select opens on the last one.
        assertEquals(GameScreen.totalLevels, levels.currentLevel);
        // preview is the width of one world's slice of levelsImage, and each arrow sits 2 px
        // outside the centred preview; e.g. screen 240, preview 100, arrow 20 gives a right-arrow
        // tap at 170 + 2 + 10 = 182.
        int middle = game.screenHeight / 2, preview = levels.levelsImage.getWidth() / GameScreen.worlds;
        int arrow = levels.arrowImage.getWidth();
        Phone.tap((game.screenWidth + preview) / 2 + 2 + arrow / 2, middle);
        assertEquals("no level past the last", GameScreen.totalLevels, levels.currentLevel);
        Phone.tap((game.screenWidth - preview) / 2 - 2 - arrow / 2, middle);
        assertEquals(GameScreen.totalLevels - 1, levels.currentLevel);
        // One second lets the slide to the previous level finish before the centre tap, as in
        // Phone.newGame.
        Phone.sleep(1000);
        Phone.tap(game.screenWidth / 2, middle);
        Phone.waitFor(4);
        assertEquals(GameScreen.totalLevels - 1, GameScreen.getLevel(game).levelNumber);
    }

    @Test
    public void aLossOffersARetryFromTheLastCheckpoint() {
        GameScreen game = Phone.mainMenu();
        RagdollGame level = Phone.newGame(0);
        // Swings until a checkpoint exists, and every swing must leave the game in play (state 4).
        while (((Integer) Phone.field(level, "bestDistance")).intValue() == 0) {
            Phone.swing();
            assertEquals(4, game.state);
        }
        letGo(game, level);
        long checkpoint = ((Point2) Phone.field(level, "bestPosition")).x;
        ResultPanel result = (ResultPanel) Phone.field(game, "popup");
        assertFalse(result.won);
        assertTrue(Arrays.asList(GameScreen.getBadTexts()).contains(Phone.field(result, "resultMessage")));

        // SOFT_RIGHT on a lost result retries, and the ragdoll restarts at the checkpoint's x.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(4);
        assertEquals(checkpoint, level.torso.centroid.x);
        letGo(game, level);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);
        ListMenu menu = (ListMenu) Phone.field(game, "activeMenu");
        assertSame("no continue after a loss", Phone.field(game, "mainMenu"), menu);
    }

    /**
     * No more hooks forward: the ragdoll falls out of the level. Resting on a beam, it is swung
     * back off it to the left, which never reaches the goal.
     */
    private static void letGo(GameScreen game, RagdollGame level) {
        // Gives up after 40 s of play without a loss.
        long end = System.currentTimeMillis() + 40000;
        while (game.state == 4) {
            assertTrue("no loss", System.currentTimeMillis() < end);
            // Samples the torso height one second apart; if it fell less than 5 px, the ragdoll is
            // taken to be resting and is swung left.
            long y = level.torso.centroid.y;
            Phone.sleep(1000);
            if (game.state == 4 && level.torso.centroid.y - y < FixedMath.fromInt(5)) Phone.press('4');
        }
        Phone.waitFor(5);
    }
}
