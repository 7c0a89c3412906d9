package common;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.FixedMath;

import static org.junit.Assert.fail;

/**
 * Test harness: starts the MIDlet common.Main in MicroEmulator's Headless host inside the test
 * JVM (java.awt.headless=true, record stores in memory) and drives it through the canvas's keys
 * and pointer, as a player does. Each test class runs in a JVM of its own (see the pom), so each
 * class starts with a new phone.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** What ended the game loop thread, if it died while the MIDlet was active. */
    private static Throwable crash;

    private Phone() {
    }

    /** Fails the test when the game loop thread has died while the MIDlet runs. */
    static void checkAlive() {
        if (crash != null) throw new AssertionError("the game loop died", crash);
    }

    /** Starts the MIDlet once in this JVM and returns its screen. */
    static GameScreen start() {
        if (Main.currentGame == null) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable e) {
                    e.printStackTrace();
                    if (Main.isActive) crash = e;
                }
            });
            Headless.main(new String[] {"--appclassloader", "system", "common.Main"});
        }
        return startedAfter(null);
    }

    /**
     * Starts the MIDlet again in the same emulator, as a player does from its launcher after the
     * game has ended; the record stores in memory are kept.
     */
    static GameScreen restart() {
        GameScreen old = Main.currentGame;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return startedAfter(old);
    }

    /** Waits until a game other than the old one has loaded its resources. */
    private static GameScreen startedAfter(GameScreen old) {
        long end = System.currentTimeMillis() + 20000;
        while (Main.currentGame == old || Main.currentGame.state == 0) {
            if (System.currentTimeMillis() > end) fail("the MIDlet did not start");
            sleep(20);
        }
        return Main.currentGame;
    }

    /** Boots the phone if needed and goes back to the main menu with the keys a player uses. */
    static GameScreen mainMenu() {
        GameScreen game = start();
        long end = System.currentTimeMillis() + 20000;
        while ((game = Main.currentGame).state != 6) {
            if (System.currentTimeMillis() > end) fail("main menu not reached from " + game.state);
            if (game.state == 2 || game.state == 3) press(FIRE);
            else if (game.state == 4 || game.state == 11) press(SOFT_RIGHT);
            else press(SOFT_LEFT);
        }
        return game;
    }

    /** From the main menu: a new game at the given difficulty, from level 1, until play starts. */
    static RagdollGame newGame(int difficulty) {
        choose("activeMenu", "new_game");
        waitFor(8);
        press(DOWN, difficulty);
        press(FIRE);
        GameScreen game = waitFor(14);
        LevelSelect levels = (LevelSelect) field(game, "levelSelect");
        for (int i = 0; levels.currentLevel > 1 && i < GameScreen.totalLevels; i++) {
            press(LEFT);
            sleep(1000); // the slide to the previous level
        }
        press(FIRE);
        waitFor(4);
        return GameScreen.getLevel(game);
    }

    /**
     * One move of a player who swings to the right: a tap on the nearest beam ahead fires a hook
     * at it; with none in view, the hook goes straight right.
     */
    static void swing() {
        RagdollGame level = GameScreen.getLevel(Main.currentGame);
        CollisionSprite next = null;
        long ahead = level.torso.centroid.x + FixedMath.fromInt(40);
        for (int i = 0; i < level.visibleObstacles.size(); i++) {
            CollisionSprite beam = (CollisionSprite) level.visibleObstacles.elementAt(i);
            if (beam.points.length > 1 && beam.centroid.x > ahead
                    && (next == null || beam.centroid.x < next.centroid.x)) next = beam;
        }
        if (next == null) press('6');
        else tap(FixedMath.toInt(next.centroid.x) + level.cameraX, FixedMath.toInt(next.centroid.y) + level.cameraY);
        sleep(150);
    }

    /** Swings until the level is won, retrying from the checkpoint after a loss. */
    static void swingToTheGoal() {
        GameScreen game = Main.currentGame;
        RagdollGame level = GameScreen.getLevel(game);
        long end = System.currentTimeMillis() + 90000;
        while (game.state != 5 || !((ResultPanel) field(game, "popup")).won) {
            if (System.currentTimeMillis() > end) fail("level " + level.levelNumber + " not won");
            if (game.state == 5) {
                press(SOFT_RIGHT);
                waitFor(4);
            }
            swing();
        }
    }

    /** Moves the selection of a menu of the screen to the item with the given text key and picks it. */
    static void choose(String menu, String key) {
        ListMenu list = (ListMenu) field(Main.currentGame, menu);
        String label = GameScreen.strings.getText(key);
        int index = 0;
        while (!list.items[index].startsWith(label)) index++;
        for (int i = 0; list.selected != index && i < list.items.length; i++) press(DOWN);
        press(FIRE);
    }

    /** Reads a private field of the game, as the screen holds its menus privately. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The display of the MIDlet the phone shows now; null while none runs. */
    static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Holds a key long enough for the game loop to see it, then lets it go. */
    static void press(int key) {
        checkAlive();
        display().keyPressed(key);
        sleep(120);
        DisplayAccess display = display();
        if (display != null) display.keyReleased(key);
        sleep(80);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) press(key);
    }

    static void tap(int x, int y) {
        checkAlive();
        display().pointerPressed(x, y);
        sleep(120);
        display().pointerReleased(x, y);
        sleep(80);
    }

    /** Waits until the screen reaches the given GameScreen.state code. */
    static GameScreen waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (Main.currentGame == null || Main.currentGame.state != state) {
            checkAlive();
            if (System.currentTimeMillis() > end) {
                fail("state " + state + " not reached, still in "
                        + (Main.currentGame == null ? "none" : "" + Main.currentGame.state));
            }
            sleep(20);
        }
        sleep(100);
        return Main.currentGame;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
