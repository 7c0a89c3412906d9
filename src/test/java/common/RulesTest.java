/*
 * Checks game rules on a small hand-made level. play() starts a real game, then sets Main.isPaused
 * so the game loop leaves the level alone. It loads a 400x200 level text with an "end" beam at x
 * 390 plus the test's own templates and placements. step() advances the level by hand with
 * update(20, true) and stops as soon as the state leaves 4 (play). resume() clears the pause after
 * every test. Private fields such as bestDistance, world and cameraTargetX are read by reflection.
 */
package common;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import unnamed.BoneGroup;
import unnamed.FixedMath;
import unnamed.Point2;
import unnamed.Skeleton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on. Each test starts a game from the menus, then stops the game loop
 * and steps the level itself, 20 ms at a time, on a small level of its own.
 */
public class RulesTest {
    private GameScreen game;
    private RagdollGame level;

    /**
     * Starts a game at the difficulty, holds the game loop and loads the level text. Like every
     * level, it reaches beyond the first screen: a last beam lies at its right end.
     */
    private void play(int difficulty, String objects, String placements) {
        game = Phone.mainMenu();
        level = Phone.newGame(difficulty);
        // The 100 ms sleep comes after the pause flag is set and before the level is replaced.
        Main.isPaused = true;
        Phone.sleep(100);
        // Sections [params], [objects] and [level] are written with \r, and each \r then becomes
        // \r\n, so every line ends in CRLF.
        level.loadLevel(("[params]\rwidth 400\rheight 200\rxspeed 100\rstartx 100\rstarty 100\r"
                + "[objects]\rend (0,0)(10,0)(10,10)(0,10) $img=/img/beam.png\r" + objects
                + "[level]\rend 390,0\r" + placements).replace("\r", "\r\n"));
        // Puts the ragdoll back for the newly loaded level.
        level.resetRagdoll();
    }

    private void step(int frames) {
        // Each frame is 20 ms; once a frame ends the game, no more updates run.
        for (int i = 0; i < frames && game.state == 4; i++) level.update(20, true);
    }

    private static int px(long fixed) {
        return FixedMath.toInt(fixed);
    }

    @After
    public void resume() {
        Main.isPaused = false;
    }

    @Test
    public void levelFileTemplatesAndPlacements() {
        // Level 1's coins stay counted, so the one placed coin raises coinCount by one.
        int coins = 3; // those of level 1, which the new game loaded first
        play(0, "block (0,0)(40,0)(40,10)(0,10) $img=/img/beam.png\r"
                + "wall (0,0)(32,0)(32,64)(0,64) $img=/img/brick.png [32,64] $nocollide\r"
                + "coin $img=/img/coin.png $frames=2 $bonus=100\r",
                "block 300,20\rcoin 50,150\rwall 10,100\rblock 200,40 $dest (0,50) $velocity=25\r");
        CollisionSprite[] placed = level.obstacles;
        assertEquals(5, placed.length);
        int[] lefts = new int[5], order = new int[5];
        for (int i = 0; i < 5; i++) {
            lefts[i] = placed[i].left;
            order[i] = placed[i].fileOrder;
        }
        // Placement indices follow file order: end 0, block 300 1, coin 2, wall 3, block 200 4.
        // Sorting by left edge gives wall, coin, block 200, block 300, end, hence order {3, 2, 4,
        // 1, 0}.
        assertArrayEquals("sorted by left edge", new int[] {10, 46, 200, 300, 375}, lefts);
        assertArrayEquals("file order kept", new int[] {3, 2, 4, 1, 0}, order);
        CollisionSprite wall = placed[0], coin = placed[1], moving = placed[2];
        // The wall's [32,64] size gives render mode 3, tiled.
        assertEquals("tiled", 3, wall.renderMode);
        assertTrue(wall.noCollide);
        assertEquals(100, coin.bonus);
        assertTrue("a single point never collides", coin.noCollide);
        assertEquals(2, coin.frames[0].length);
        assertEquals("a placed coin counts", coins + 1, level.coinCount);
        // placed[3] is the plain block at 300, which is inactive; the block with $dest is active.
        assertFalse(placed[3].active);

        // 25 px/s towards (0,50) from its place, back again at the end of the way
        assertTrue(moving.active);
        assertEquals(0, moving.pathVelocity.x);
        assertEquals(25, px(moving.pathVelocity.y));
        long y = moving.centroid.y, top = moving.fixedTop;
        // 110 steps of 1/50 s is 2.2 s. At 25 px/s the 50 px way takes 2 s, then the block moves
        // back for 0.2 s, or 5 px, ending 45 px below its start.
        for (int i = 0; i < 110; i++) moving.step(FixedMath.ONE / 50);
        assertTrue("turned back", moving.pathVelocity.y < 0);
        assertEquals(y + FixedMath.fromInt(45), moving.centroid.y, FixedMath.ONE);
        assertEquals("the box moves with it", moving.centroid.y - y, moving.fixedTop - top);
    }

    @Test
    public void launchersFlyHookPullAndReturn() {
        play(0, "block (0,0)(40,0)(40,10)(0,10) $img=/img/beam.png\r", "block 120,20\r");
        Rope first = level.activeLauncher;
        CollisionSprite block = level.obstacles[0];
        // Aims the first hook from its hand, the tether's point A, straight at the block; mode 1
        // means flying.
        level.launch(Point2.subtract(block.centroid, first.tether.getPointA()).angle());
        assertEquals(1, first.mode);
        Rope second = level.activeLauncher;
        assertNotSame("hands alternate", first, second);
        // With y pointing down, 3π/4 is down and to the left, where nothing is. The first hand is
        // active again, and launch(0) leaves it unchanged while the first hook still flies.
        level.launch(FixedMath.PI_VALUE * 3 / 4); // down and to the left, where nothing is
        assertSame(first, level.activeLauncher);
        level.launch(0); // refused: the first hook still flies
        assertSame(first, level.activeLauncher);
        assertEquals(1, first.mode);

        long x = level.torso.centroid.x;
        int frames = 0;
        while (first.mode == 1 && frames++ < 25) step(1);
        assertEquals("hooked", 2, first.mode);
        assertSame(block, first.anchor);
        assertTrue(first.tip.fixed);

        // the hand 9 px from the hook on its 10 px rope, still closing in, is slowed down
        Skeleton hand = level.leftForearm;
        // The hook position and hand velocity are saved so the probe below can be undone.
        Point2 hook = new Point2(first.tip.position), handSpeed = new Point2(hand.velocity);
        first.tip.position.set(hand.centroid.x + FixedMath.fromInt(9), hand.centroid.y);
        hand.velocity.set(FixedMath.fromInt(100), 0);
        // One 1/50 s rope update with the hand placed 9 px from the tip.
        first.update((BoneGroup) Phone.field(level, "world"), FixedMath.ONE / 50);
        long change = hand.velocity.x - FixedMath.fromInt(100);
        assertTrue("damped, not drawn on: " + px(change), change < 0);
        assertEquals("the tip weighs 5 hands", -change, 5 * first.tip.velocity.x, FixedMath.ONE / 100);
        first.tip.position.set(hook.x, hook.y);
        hand.velocity.set(handSpeed.x, handSpeed.y);

        // Tops up to 30 frames after the launch: the second hook, which hit nothing, is back in
        // mode 0 with its tip at its hand.
        step(30 - frames);
        assertEquals("the other flew out of time", 0, second.mode);
        assertEquals(px(second.tether.getPointA().x), px(second.tip.position.x));
        assertEquals("still hooked", 2, first.mode);
        assertTrue("pulled towards the hook", level.torso.centroid.x > x);
        // 40 more frames (0.8 s) and the first hook lets go.
        step(40);
        assertEquals("let go after the pull time", 0, first.mode);
    }

    @Test
    public void theTorsoIsPushedOutOfObstacles() {
        play(0, "floor (0,0)(200,0)(200,40)(0,40) $img=/img/beam.png\r", "floor 0,140\r");
        // 100 frames is 2 s. The floor's top is at y 140, so a torso bottom under 150 allows at
        // most 10 px of overlap.
        step(100);
        assertEquals(4, game.state);
        int bottom = 0;
        for (int i = 0; i < level.torso.points.length; i++) bottom = Math.max(bottom, px(level.torso.points[i].y));
        assertTrue("resting on the floor, not through it: " + bottom, bottom < 150);

        // friction on the floor stops a slow slide and never turns it back
        Skeleton torso = level.torso;
        // A 1 px/s slide meets a contact 12 px below the centroid with an upward normal; friction
        // must end with x velocity within 0.1 of 0.
        torso.velocity.set(FixedMath.ONE, 0);
        torso.angularVelocity = 0;
        torso.resolveContact(new Point2(torso.centroid.x, torso.centroid.y + FixedMath.fromInt(12)),
                new Point2(0, -FixedMath.ONE), FixedMath.ONE / 50);
        assertEquals(0, torso.velocity.x, FixedMath.ONE / 10);
    }

    @Test
    public void coinsScoreOnceAndTheGoalWins() {
        play(0, "coin $img=/img/coin.png $bonus=100\rgoal $img=/img/goal.png $bonus=1000000\r",
                "coin 106,100\rgoal 300,100\r");
        int score = level.score, coins = level.coinCount;
        step(1);
        CollisionSprite coin = level.obstacles[0];
        assertEquals(score + 100, level.score);
        assertEquals(coins - 1, level.coinCount);
        assertTrue(coin.collected);
        assertEquals(1, ((Vector) Phone.field(level, "floatingTexts")).size());
        step(1);
        assertEquals("picked once", score + 100, level.score);

        // Moving the torso onto the goal's centroid wins on the next step.
        level.torso.translate(Point2.subtract(level.obstacles[1].centroid, level.torso.centroid));
        step(1);
        assertEquals(5, game.state);
        assertTrue(((ResultPanel) Phone.field(game, "popup")).won);
    }

    @Test
    public void quartersAreCheckpointsForTheRetry() {
        play(0, "", "");
        // Moves the torso from (100,100) to (160,250). bestDistance becomes 1: 160 px is past a
        // quarter of the 400 px width (100) but short of half (200). The 250 px y is below the 200
        // px height.
        level.torso.translate(new Point2(FixedMath.fromInt(60), FixedMath.fromInt(150)));
        step(1);
        assertEquals(1, ((Integer) Phone.field(level, "bestDistance")).intValue());
        Point2 checkpoint = (Point2) Phone.field(level, "bestPosition");
        assertEquals(160, px(checkpoint.x));
        assertEquals("below the level height a restart begins at the top", 0, checkpoint.y);
        level.resetRagdoll();
        BoneGroup world = (BoneGroup) Phone.field(level, "world");
        // After the reset the world holds only the new attempt: 10 bodies and 2 hook nodes.
        assertEquals("the last attempt's parts left the world", 10, world.bodies.size());
        assertEquals("and its two hooks", 2, world.nodes.size());
        assertEquals(checkpoint.x, level.torso.centroid.x);
        assertEquals(checkpoint.y, level.torso.centroid.y);
        // Moving 250 px right puts x at 410, past the 400 px width.
        level.torso.translate(new Point2(FixedMath.fromInt(250), 0));
        step(1);
        assertEquals("the end of the level wins", 5, game.state);
    }

    @Test
    public void anObstacleComingIntoAnEmptyViewIsShown() {
        play(0, "", "");
        assertEquals("nothing within a screen of the start", 0, level.visibleObstacles.size());
        // A camera one screen width to the left of zero shows the part of the level one screen
        // further right, where the end beam at 390 lies.
        level.cameraX = -game.screenWidth; // the view a screen further right
        step(1);
        assertTrue(level.visibleObstacles.contains(level.obstacles[0]));
    }

    @Test
    public void noHealthLoses() {
        play(0, "", "");
        // Health 0 ends the level as a loss on the next step.
        level.health = 0;
        step(1);
        assertEquals(5, game.state);
        assertFalse(((ResultPanel) Phone.field(game, "popup")).won);
    }

    @Test
    public void fallingOutOfTheLevelLoses() {
        play(0, "", "");
        // After 40 frames (0.8 s) the ragdoll is still falling; within 200 more it is below 600 px
        // and the level is lost.
        step(40);
        assertEquals("still falling", 4, game.state);
        step(200);
        assertEquals(5, game.state);
        assertTrue(level.torso.centroid.y > FixedMath.fromInt(600));
    }

    @Test
    public void onHardTheScreenScrollsAndLeavesTheRagdollBehind() {
        play(2, "", "");
        step(1);
        // xspeed 100 px/s over 50 frames (1 s) moves the camera target 100 px; adding half a unit
        // rounds to the nearest pixel.
        long camera = ((Long) Phone.field(level, "cameraTargetX")).longValue();
        step(50);
        long moved = ((Long) Phone.field(level, "cameraTargetX")).longValue() - camera;
        assertEquals("one second at 100 px/s", 100, px(moved + FixedMath.ONE / 2));
        // Moving the torso 360 px left and 200 px up leaves it behind the scrolled view, which
        // loses.
        level.torso.translate(new Point2(FixedMath.fromInt(-360), FixedMath.fromInt(-200)));
        step(1);
        assertEquals(5, game.state);
    }

    @Test
    public void achievementsUnlockOnceWhenTheirConditionIsMet() {
        play(0, "", "");
        Achievement[] list = GameScreen.achievements;
        // Locks every achievement and clears the per-level steps.
        for (int i = 0; i < list.length; i++) { // as on a first run
            list[i].locked = true;
            if (list[i].hasSteps) list[i].stepDone = new boolean[GameScreen.totalLevels];
        }
        // A loss unlocks nothing.
        assertEquals(0, level.updateAchievements(false).length);
        level.levelNumber = 1;
        level.coinCount = 1;
        level.health = 80;
        // Level 1 with one coin left and health 80 unlocks only achievement 1. Achievement 0
        // records its step for level 1 but stays locked.
        assertArrayEquals("first win", new int[] {1}, level.updateAchievements(true));
        assertTrue(list[0].stepDone[0]);
        assertTrue(list[0].locked);
        // Repeating the same win unlocks nothing again.
        assertEquals(0, level.updateAchievements(true).length);
        level.coinCount = 0;
        level.health = 100;
        // No coins left and full health unlock achievements 2 and 3.
        assertArrayEquals("all coins, unhurt", new int[] {2, 3}, level.updateAchievements(true));
        // Wins on levels 2 to totalLevels - 1 record steps without unlocking; the last level
        // completes achievement 0.
        for (int n = 2; n < GameScreen.totalLevels; n++) {
            level.levelNumber = n;
            assertEquals(0, level.updateAchievements(true).length);
        }
        level.levelNumber = GameScreen.totalLevels;
        assertArrayEquals("every level", new int[] {0}, level.updateAchievements(true));
    }

    @Test
    public void keysAimAtTheNearestObstacleInTheirDirection() {
        play(0, "block (0,0)(40,0)(40,10)(0,10) $img=/img/beam.png\r", "block 150,20\r");
        Rope hook = level.activeLauncher;
        Point2 hand = new Point2(hook.tether.getPointA());
        long toBlock = Point2.subtract(level.obstacles[0].centroid, hand).angle();
        pressDuringUpdate('3');
        // Key '3' aims at the block, within 1/20 of the computed angle.
        assertEquals(toBlock, hook.tip.velocity.angle(), FixedMath.ONE / 20);

        // After 60 frames the first hook is done, and the active launcher is read again.
        step(60);
        hook = level.activeLauncher;
        pressDuringUpdate('9'); // nothing down and to the right: the key's own direction
        assertEquals(FixedMath.PI_VALUE / 4, hook.tip.velocity.angle(), FixedMath.ONE / 20);
    }

    /** The player holds the key while the screen takes one step of play. */
    private void pressDuringUpdate(int key) {
        // The key is held across one direct game.update(), since the paused loop does not step the
        // screen itself.
        Phone.display().keyPressed(key);
        Phone.sleep(50);
        game.update();
        Phone.display().keyReleased(key);
        Phone.sleep(50);
    }
}
