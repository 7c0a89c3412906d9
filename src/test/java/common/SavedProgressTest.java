package common;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 11 and 13: quitting saves the progress, and a restart reads it back from the record stores. */
public class SavedProgressTest {

    @Test
    public void quitSavesProgressThatARestartReadsBack() {
        Phone.start();
        Phone.waitFor(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        Phone.press(Phone.DOWN); // Deutsch
        Phone.press(Phone.FIRE);
        GameScreen game = Phone.waitFor(9);
        Phone.press(Phone.FIRE); // sound on
        Phone.choose("optionsMenu", "name");
        Phone.waitFor(11);
        Phone.press(Phone.DOWN); // Player becomes Qlayer
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);
        Phone.newGame(0);
        Phone.swingToTheGoal();
        int score = game.totalScore;
        assertTrue(score > 0);
        Phone.mainMenu();

        Main quitted = Main.self;
        Phone.choose("activeMenu", "quit");
        Phone.sleep(300);
        assertFalse("the game loop ends", Main.isActive);
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(quitted));

        // the key flags of the last run stay set in this JVM, so the logo is skipped at once
        game = Phone.restart();
        Phone.waitFor(9);
        assertEquals("Qlayer", game.playerName);
        assertEquals("Optionen", GameScreen.strings.getText("options"));
        assertTrue(GameScreen.soundManager.enabled);
        assertEquals(score, game.totalScore);
        assertTrue(game.seconds + game.minutes > 0);
        assertEquals(2, game.bestLevels[0]);
        assertEquals(2, game.levelsUnlocked[0]);
        assertEquals(1, game.bestLevels[1]);
        assertFalse("first win", GameScreen.achievements[1].locked);
        assertTrue("every level: one step", GameScreen.achievements[0].stepDone[0]);
        assertTrue(GameScreen.achievements[0].locked);
    }
}
