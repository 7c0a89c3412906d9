/*
 * Drives the menu screens with keys, taps and MIDP commands: options with sound and language, name
 * entry, main menu selection, the achievements list, the help and credits panels, soft key
 * commands and a display resize. Each test starts with Phone.mainMenu and waits on GameScreen
 * state codes. Most tests end by going back to the main menu (state 6).
 */
package common;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

import unnamed.GameCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4, 5, 9, 10, 15 and 16: the menus, panels, commands and resizing. */
public class MenuTest {

    @Test
    public void optionsToggleSoundAndChangeTheLanguage() {
        Phone.mainMenu();
        Phone.choose("activeMenu", "options");
        // State 9 is the options screen.
        GameScreen game = Phone.waitFor(9);
        ListMenu options = (ListMenu) Phone.field(game, "optionsMenu");
        boolean sound = GameScreen.soundManager.enabled;
        // FIRE on item 0 flips sound, and the item's label follows the old value: if sound was on,
        // enabled becomes false and the label reads the sound_off text.
        Phone.press(Phone.FIRE);
        assertEquals(!sound, GameScreen.soundManager.enabled);
        assertEquals(GameScreen.strings.getText(sound ? "sound_off" : "sound_on"), options.items[0]);

        // On item 1, RIGHT switches the strings to German and LEFT switches them back to English.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals("Optionen", GameScreen.strings.getText("options"));
        options = (ListMenu) Phone.field(game, "optionsMenu");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals("Options", GameScreen.strings.getText("options"));

        // the language item without left or right opens the language menu
        Phone.press(Phone.DOWN);
        // FIRE on item 2 opens state 10; DOWN then FIRE picks its second entry and returns to
        // options in German.
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(9);
        assertEquals("Optionen", GameScreen.strings.getText("options"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);
    }

    @Test
    public void nameEntryEditsTheNameAndNeverEmptiesIt() {
        Phone.mainMenu();
        Phone.choose("activeMenu", "options");
        GameScreen game = Phone.waitFor(9);
        // State 11 is name entry.
        Phone.choose("optionsMenu", "name");
        Phone.waitFor(11);
        String before = game.playerName;
        Phone.press(Phone.RIGHT);
        Phone.sleep(250);
        // RIGHT moves the cursor to the second letter, and DOWN changes that letter.
        Phone.press(Phone.DOWN); // the second letter becomes the next glyph
        Phone.sleep(250);
        for (int i = 0; i < 4; i++) { // erase it, then erasing stops at the first letter
            // SOFT_LEFT and '1' both erase. The first erase removes the changed second letter, and
            // later ones leave the first letter.
            Phone.press(i % 2 == 0 ? Phone.SOFT_LEFT : '1');
            Phone.sleep(250);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(9);
        // For example, "Player" becomes "Payer".
        String expected = before.charAt(0) + before.substring(2);
        assertEquals(expected, game.playerName);
        ListMenu options = (ListMenu) Phone.field(game, "optionsMenu");
        // Item 2 of options shows the name label, ": " and the new name.
        assertEquals(GameScreen.strings.getText("name") + ": " + expected, options.items[2]);
    }

    @Test
    public void mainMenuMovesWithKeysAndTaps() {
        GameScreen game = Phone.mainMenu();
        ListMenu menu = (ListMenu) Phone.field(game, "activeMenu");
        int selected = menu.selected;
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press('8');
        // UP and DOWN cancel out, and '8' moves down one more, wrapping: with 5 items, selection 4
        // goes to 0.
        assertEquals((selected + 1) % menu.items.length, menu.selected);

        // Taps the middle of row 3, help: with viewTop 100 and itemHeight 30, y = 100 + 90 + 15 =
        // 205. Help opens as state 12.
        int help = 3;
        Phone.tap(game.screenWidth / 2, menu.viewTop + help * menu.itemHeight + menu.itemHeight / 2);
        Phone.waitFor(12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);
        // The tap also moved the selection, so SOFT_RIGHT on the menu opens help again.
        Phone.press(Phone.SOFT_RIGHT); // help is still selected
        Phone.waitFor(12);
    }

    @Test
    public void achievementsListSummaryAndScrolls() {
        Phone.mainMenu();
        Phone.choose("activeMenu", "achievements");
        // State 7 is the achievements screen.
        GameScreen game = Phone.waitFor(7);
        AchievementsScreen list = (AchievementsScreen) Phone.field(game, "achievementsScreen");
        assertTrue("the list is longer than its view", list.scrollable);
        // Three DOWNs select item 3 and scroll to the largest value, contentHeight - viewHeight.
        Phone.press(Phone.DOWN, 3);
        assertEquals(3, list.selected);
        assertEquals(list.contentHeight - list.viewHeight, list.getValue());
        Phone.press(Phone.UP, 3);
        assertEquals(0, list.getValue());

        // a tap on the scrollbar's track below the thumb pages down
        int x = game.screenWidth - game.arrowImage.getWidth() / 2 - 4;
        Phone.tap(x, game.screenHeight - game.arrowImage.getHeight() - 12);
        assertEquals(list.contentHeight - list.viewHeight, list.getValue());
        // The game loop thread must have survived the tap.
        assertTrue(Main.libThread.isAlive());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);
    }

    @Test
    public void helpAndCreditsScrollAndGoBack() {
        Phone.mainMenu();
        Phone.choose("activeMenu", "help");
        GameScreen game = Phone.waitFor(12);
        TextPanel help = (TextPanel) Phone.field(game, "helpPanel");
        assertTrue("the help text is longer than its panel", help.getContentHeight() > help.getViewHeight());
        Phone.press(Phone.DOWN, 2);
        // Each DOWN or UP scrolls the help by 10 px.
        assertEquals(20, help.getValue());
        Phone.press(Phone.UP);
        assertEquals(10, help.getValue());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(6);

        Phone.choose("activeMenu", "credits");
        Phone.waitFor(13);
        Phone.press(Phone.DOWN);
        TextPanel credits = (TextPanel) Phone.field(game, "creditsPanel");
        assertEquals("text shorter than its panel stays put", 0, credits.getValue());
        // '1' also goes back to the main menu.
        Phone.press('1');
        Phone.waitFor(6);
    }

    @Test
    public void softKeyCommandsActAsSoftKeys() {
        Phone.mainMenu();
        Displayable canvas = Phone.display().getCurrent();
        Command left = null, right = null;
        // The command of type OK is taken as the left soft key, and any other command as the
        // right.
        for (Object ui : Phone.display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getCommandType() == Command.OK) left = command;
            else right = command;
        }
        Phone.choose("activeMenu", "help");
        Phone.waitFor(12);
        // The left command closes help like SOFT_LEFT, and the right one picks the still-selected
        // help item.
        Phone.display().commandAction(left, canvas);
        Phone.waitFor(6);
        Phone.display().commandAction(right, canvas); // the selection is still on help
        Phone.waitFor(12);
        Phone.display().commandAction(left, canvas);
        Phone.waitFor(6);
    }

    @Test
    public void aSizeChangeLaysOutTheMenusAgain() {
        GameScreen game = Phone.mainMenu();
        ListMenu menu = (ListMenu) Phone.field(game, "mainMenu");
        TextPanel help = (TextPanel) Phone.field(game, "helpPanel");
        // The layout is recorded before the resize to compare against afterwards.
        int top = menu.viewTop, helpView = help.getViewHeight();
        J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle size = screen.getDisplayRectangle();
        // Resizes the display to 240x320; the finally block restores the old size so later tests
        // in this JVM see it.
        screen.setDisplayRectangle(new Rectangle(size.x, size.y, 240, 320));
        try {
            Phone.display().sizeChanged();
            Phone.sleep(300);
            assertEquals(240, game.screenWidth);
            // Within the 300 ms the game has already consumed the resize flag.
            assertFalse(GameCanvas.consumeResized());
            assertNotEquals(top, menu.viewTop);
            assertEquals(helpView + 100, help.getViewHeight());
        } finally {
            screen.setDisplayRectangle(size);
            Phone.display().sizeChanged();
        }
    }
}
