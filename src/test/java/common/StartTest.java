package common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the start and the first run. */
public class StartTest {

    @Test
    public void firstStartShowsLogoAndIntroThenPicksALanguage() {
        GameScreen game = Phone.start();
        assertEquals("animated logo", 2, game.state);
        Phone.waitFor(3);
        // the chase ends by itself; with no saved stats the language menu follows
        Phone.waitFor(10);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(9);
        assertEquals("Optionen", GameScreen.strings.getText("options"));
        assertTrue(GameScreen.getGoodTexts()[0].startsWith("Schön"));
        assertEquals(4, GameScreen.achievements.length);
        assertEquals("Erster Schwung", GameScreen.achievements[1].title);
    }
}
