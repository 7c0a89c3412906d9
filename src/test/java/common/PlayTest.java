/*
 * Plays real games through the Phone harness: picking a difficulty and level, hooks and bombs on
 * medium, pausing through the MIDlet lifecycle or another Displayable, and the tunes the sound
 * manager plays. Results are read from private fields by reflection: the level select, bombs, the
 * sound manager's players and its current player.
 */
package common;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 6, 7, 12 and 14: a new game, play, pause and sound. */
public class PlayTest {

    @Test
    public void newGamePicksDifficultyThenAnUnlockedLevel() {
        GameScreen game = Phone.mainMenu();
        Phone.choose("activeMenu", "new_game");
        Phone.waitFor(8);
        // One DOWN picks medium, difficulty 1, checked below as level.difficulty.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(14);
        LevelSelect levels = (LevelSelect) Phone.field(game, "levelSelect");
        // The level select starts on level 1.
        assertEquals(1, levels.currentLevel);
        Phone.press(Phone.RIGHT); // level 2 is not unlocked yet
        assertEquals(1, levels.currentLevel);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        RagdollGame level = GameScreen.getLevel(game);
        assertEquals("medium", 1, level.difficulty);
        assertEquals(1, level.levelNumber);
        // level1.txt holds 11 placements.
        assertEquals("the placements of level1.txt", 11, level.obstacles.length);
    }

    @Test
    public void hooksPullTheRagdollAndBombsFallOnMedium() {
        GameScreen game = Phone.mainMenu();
        RagdollGame level = Phone.newGame(1);
        long y = level.torso.centroid.y;
        Phone.sleep(200);
        // Screen y grows downward, so a larger y after 200 ms means the ragdoll falls.
        assertTrue("the ragdoll falls", level.torso.centroid.y > y);

        Rope hook = level.activeLauncher;
        long x = level.torso.centroid.x;
        // '3' fires the active hook, and the other hand becomes active at once; the loop then
        // polls up to 500 ms for mode 2, hooked.
        Phone.press('3');
        assertNotSame("the other hand fires next", hook, level.activeLauncher);
        long end = System.currentTimeMillis() + 500;
        while (hook.mode != 2 && System.currentTimeMillis() < end) Phone.sleep(5);
        assertEquals("the hook holds on the beam", 2, hook.mode);
        Phone.sleep(300);
        assertTrue("and pulls", level.torso.centroid.x > x);

        Rope other = level.activeLauncher;
        // A tap near the top right fires the other hook.
        Phone.tap(game.screenWidth - 10, 10);
        assertTrue("a tap fires the other hook", other.mode != 0);

        end = System.currentTimeMillis() + 8000;
        boolean bomb = false;
        // Watches for up to 8 s. A bomb shows as a non-empty bombs vector or as health below 100.
        while (!bomb && System.currentTimeMillis() < end) {
            // swing on while playing; a level that ends goes on under its result
            if (game.state == 4) Phone.swing();
            else Phone.sleep(100);
            bomb = ((Vector) Phone.field(level, "bombs")).size() > 0 || level.health < 100;
        }
        assertTrue("a bomb falls within the first seconds", bomb);
        assertTrue("distance scores", level.score > 0);

        // A finished level is retried with SOFT_RIGHT. SOFT_RIGHT during play then opens the main
        // menu, and continue resumes the same RagdollGame object.
        if (game.state == 5) Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(6);
        Phone.choose("activeMenu", "continue");
        Phone.waitFor(4);
        assertSame(level, GameScreen.getLevel(game));
    }

    @Test
    public void pausingOrHidingDuringPlayOpensTheMenuWithContinue() throws Exception {
        GameScreen game = Phone.mainMenu();
        RagdollGame level = Phone.newGame(0);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Main.self);
        // pauseApp opens the main menu and sets isPaused; startApp clears it.
        host.pauseApp();
        Phone.waitFor(6);
        assertTrue(Main.isPaused);
        host.startApp();
        Phone.sleep(300); // the emulator's show and hide events for the canvas settle
        assertFalse(Main.isPaused);
        Phone.choose("activeMenu", "continue");
        Phone.waitFor(4);
        assertSame(level, GameScreen.getLevel(game));

        // Another screen taking the display, as a call would, also opens the menu. The loops wait
        // until the form shows and then until the canvas is back before continue is picked.
        Form call = new Form("call");
        Phone.display().setCurrent(call);
        Phone.waitFor(6);
        while (Phone.display().getCurrent() != call) Phone.sleep(10);
        Phone.display().setCurrent(Main.libCanvas);
        while (!Main.libCanvas.isShown()) Phone.sleep(10);
        Phone.choose("activeMenu", "continue");
        Phone.waitFor(4);
    }

    @Test
    public void tunesPlayWhenSoundIsOn() {
        GameScreen game = Phone.mainMenu();
        Phone.choose("activeMenu", "options");
        Phone.waitFor(9);
        // FIRE on the first options item turns sound on if it was off.
        if (!GameScreen.soundManager.enabled) Phone.press(Phone.FIRE);
        Player[] tunes = (Player[]) Phone.field(GameScreen.soundManager, "players");
        // players[0] is the menu tune.
        assertPlaying(tunes[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);
        RagdollGame level = Phone.newGame(0);
        assertPlaying(level.levelMusic);
        // On easy with no input, the level ends in a loss.
        hearTheLoseTuneToItsEnd();
        // '3' on the lost result replays the level with its music, and '1' returns to the main
        // menu tune.
        Phone.press('3');
        Phone.waitFor(4);
        assertPlaying(level.levelMusic);
        hearTheLoseTuneToItsEnd();
        Phone.press('1');
        Phone.waitFor(6);
        assertPlaying(tunes[0]);
    }

    /** Waits for a loss, then until its tune, which plays once, has ended. */
    private static void hearTheLoseTuneToItsEnd() {
        Phone.waitFor(5);
        // players[2] is the lose tune.
        Player lose = ((Player[]) Phone.field(GameScreen.soundManager, "players"))[2];
        assertPlaying(lose);
        long end = System.currentTimeMillis() + 10000;
        while (lose.getState() == Player.STARTED && System.currentTimeMillis() < end) Phone.sleep(50);
        // Once ended, the lose tune's player is CLOSED, not merely stopped.
        assertEquals("the lose tune has ended", Player.CLOSED, lose.getState());
    }

    private static void assertPlaying(Player tune) {
        // The tune must be both the manager's current player and STARTED.
        assertSame(tune, Phone.field(GameScreen.soundManager, "currentPlayer"));
        assertEquals(Player.STARTED, tune.getState());
    }
}
