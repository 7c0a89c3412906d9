/*
 * Runs the game's front end as a numbered state machine around one RagdollGame. load() reads
 * fonts, the saved sound flag and player stats, device key codes and the level counts, then builds
 * every translated menu and panel and enters the animated logo state. From then on update()
 * handles input for the current state and paint() draws it; both switch on the shared state field.
 * setState() changes states: it clears input, re-reads the screen size, frees images tied to the
 * state being left and loads those of the state being entered. endLevel() records a finished
 * level's outcome, play time, score and achievements, saves them, and shows the result popup.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import unnamed.FixedMath;
import unnamed.GameCanvas;
import unnamed.KeyState;
import unnamed.MidiPlayer;
import unnamed.Point2;
import unnamed.PointerState;

public final class GameScreen {

    /**
     * Index order matters: the menus loop index 0 with play(0, -1), and endLevel plays index 1 on
     * a win and index 2 on a loss.
     */
    private String[] soundPaths = {
        "/snd/menu_theme.mid",
        "/snd/win.mid",
        "/snd/lose.mid",};

    /**
     * UI text for the current languageIndex, replaced by loadMenus; handleMenu compares menu
     * labels against entries from this table.
     */
    public static StringTable strings;
    /**
     * Device properties, read only inside load() and dropped as soon as the key codes and level
     * counts are taken from them.
     */
    private static StringTable props;
    public static MidiPlayer soundManager;

    /**
     * Refreshed from the canvas on every paint() and setState(), so layout code always works with
     * the current size.
     */
    public int screenWidth, screenHeight;

    /**
     * The value paint() and update() switch on; changing it through setState() runs the leave and
     * enter steps that load or free each state's images.
     */
    public int state = 0;
    /**
     * In state 2 it marks when the logo started, for paint's timeline; in states 3, 4 and 5
     * update() adds each frame's delta to it, so the next delta is only the time since the
     * previous update.
     */
    public static long stateTime;
    /**
     * Timestamps on the stateTime clock: lastSecond starts a new one-second frame count and lastGc
     * spaces garbage collections ten seconds apart during play.
     */
    private static long lastSecond, lastGc;
    /**
     * Frames counted since lastSecond; reset to zero each time a full second has passed.
     */
    private int frames;

    /**
     * logo is cut from the logo sheet on entering state 2; zombieImage is drawn above the menus
     * and its height also sets where menus start.
     */
    private Image logo, zombieImage;
    private Image[] logoFrames;
    /**
     * Created fresh on each entry to state 3, so the intro restarts from its beginning.
     */
    private SplashScreen chaseScene;

    /**
     * Null until a level is started; update() and paint() use it in states 4, 5 and 15, so those
     * states are entered only after it has been set.
     */
    private RagdollGame level;
    /**
     * Set in load() from the properties; totalLevels = worlds * levelsPerWorld, which is 15 with
     * the defaults 5 and 3.
     */
    public static int worlds, levelsPerWorld, totalLevels;
    public static BitmapFont fontBigGreen, fontBigWhite, fontSmallGreen,
            fontSmallWhite, fontSmallBlack;
    /**
     * Its size defines both the drawn soft-key buttons and their touch areas, and the bottom edge
     * given to the panels.
     */
    private static Image buttonImage;

    /**
     * Y of the first menu row, shared by every list menu and recomputed on each resize.
     */
    private int menuTop;
    /**
     * activeMenu is mainMenu or continueMenu; entering play switches it to continueMenu so the
     * menu offers Continue, and losing, finishing the game or reloading the language switches it
     * back.
     */
    private ListMenu activeMenu, mainMenu, continueMenu;
    /**
     * Its selected index is the difficulty given to a new level and the slot used in
     * levelsUnlocked and bestLevels.
     */
    ListMenu difficultyMenu;
    private ListMenu optionsMenu, languageMenu;

    /**
     * Angle the rays turn per second, in FixedMath units; at PI/8 per second a full turn takes 16
     * seconds.
     */
    private long rayRate = FixedMath.PI_VALUE >> 3;
    private int rayColorDark = 0x5C6481;
    /**
     * Fill colour of the light wedges drawn over the dark background in drawRays.
     */
    int rayColorLight = 0x687191;
    int rayColorBright = 0x87BB3F;
    /**
     * Number of light wedges; each fills half of its 2*PI/rayCount slot.
     */
    private int rayCount = 6;

    private AchievementsScreen achievementsScreen;
    Image achievIcon;
    /**
     * Filled by loadAchievements from the language file; entry i matches record i + 1 in the
     * achievements record store.
     */
    static Achievement[] achievements;

    private TextPanel helpPanel, creditsPanel;
    private LevelSelect levelSelect;
    /**
     * Result panel made by endLevel and drawn over the level in state 5.
     */
    private ResultPanel popup;
    /**
     * Total milliseconds spent in finished attempts; hours, minutes and seconds are derived from
     * it by updateTime().
     */
    private long playTime = 0;
    int hours, minutes, seconds;
    int totalScore = 0;
    /**
     * levelsUnlocked holds the level most recently reached per difficulty and is overwritten;
     * bestLevels only ever grows. Both start at 1 when there is no saved record.
     */
    int[] bestLevels, levelsUnlocked;
    String playerName;
    private TextEntry nameEntry;

    /**
     * Loaded only on entering state 15 and released on leaving it.
     */
    private Image cupsImage, zombieFullImage;
    Image arrowImage;

    /**
     * Set when no stats record exists; the logo and intro then lead to the language menu instead
     * of the options menu.
     */
    private boolean firstRun = false;
    /**
     * Suffix of every per-language resource file; the options menu steps it with wrap-around.
     */
    private int languageIndex;

    /**
     * Per-language message lines read by loadMenus and handed out through the static getters.
     */
    private static String[] goodTexts, badTexts;

    /**
     * Nothing is set up here; load() must run before paint() or update() can draw or handle
     * anything.
     */
    public GameScreen() {
    }

    /**
     * Call order matters: the fonts, the images and totalLevels must exist before loadMenus(),
     * which measures menu rows with fontBigGreen and zombieImage and sizes achievement step arrays
     * by totalLevels. languageIndex must be read from the stats record first, because it picks the
     * text files.
     */
    public final void load() {
        stateTime = System.currentTimeMillis();

        // Each font is loaded from a resource folder; only the two big fonts get a set space width
        // and letter spacing.
        fontBigGreen = BitmapFont.load(Main.self, "/fonts/big_green", 0, 3);
        fontBigGreen.spaceWidth = 4;
        fontBigGreen.letterSpacing = 1;
        fontBigWhite = BitmapFont.load(Main.self, "/fonts/big_white", 0, 3);
        fontBigWhite.spaceWidth = 4;
        fontBigWhite.letterSpacing = 1;
        fontSmallGreen = BitmapFont.load(Main.self, "/fonts/small_green", 0, 3);
        fontSmallWhite = BitmapFont.load(Main.self, "/fonts/small_white", 0, 3);
        fontSmallBlack = BitmapFont.load(Main.self, "/fonts/small_black", 0, 3);

        // Created before the options record is read, because the saved sound flag is written
        // straight into it.
        soundManager = new MidiPlayer(soundPaths);
        try {
            // Opening with create set to true makes an empty store on first launch; its single
            // record holds only the sound flag written by saveProgress.
            RecordStore rs = RecordStore.openRecordStore(
                    "AdventuresOfZombieMan_options", true);
            // With no record, the player's enabled flag keeps whatever value it was created with.
            if (rs.getNumRecords() == 1) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(bi);
                soundManager.enabled = ds.readBoolean();
            }
            rs.closeRecordStore();
            rs = null;

            // Stats record layout: UTF name, long play time, int score, int language, then a
            // (best, unlocked) int pair for each difficulty. saveProgress writes the same order.
            rs = RecordStore.openRecordStore(
                    "AdventuresOfZombieMan_stats", true);

            // One slot per difficulty (easy, medium, hard), indexed by difficultyMenu.selected and
            // level.difficulty.
            bestLevels = new int[3];
            levelsUnlocked = new int[3];
            if (rs.getNumRecords() == 1) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(bi);
                playerName = ds.readUTF();
                playTime = ds.readLong();
                totalScore = ds.readInt();
                languageIndex = ds.readInt();
                for (int i = 0; i < bestLevels.length; i++) {
                    bestLevels[i] = ds.readInt();
                    levelsUnlocked[i] = ds.readInt();
                }
            } else {
                // No stats record means a first launch, so every value starts fresh.
                playerName = "Player";
                playTime = 0;
                totalScore = 0;
                languageIndex = 0;

                firstRun = true;

                for (int i = 0; i < bestLevels.length; i++) {
                    // Level 1 starts unlocked and counted as the best level on every difficulty.
                    bestLevels[i] = 1;
                    levelsUnlocked[i] = 1;
                }
            }
            // Derives hours, minutes and seconds from the play time just read.
            updateTime();

            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        props = new StringTable("/txt/props", true);
        // Needed before loadMenus because achievement step arrays are sized by totalLevels; with
        // no keys present it is 5 * 3 = 15.
        worlds = props.getInt("nWorlds", 5);
        levelsPerWorld = props.getInt("levelsPerWorld", 3);
        totalLevels = worlds * levelsPerWorld;

        // Soft-key codes can be overridden per device through the properties; the numbers given
        // here are the defaults used when a key is missing.
        KeyState.LEFT_SOFT_KEY = props.getInt("KEY_LEFT_SOFT1", -6);
        KeyState.LEFT_SOFT_KEY_ALT = props.getInt("KEY_LEFT_SOFT2", 0);
        KeyState.RIGHT_SOFT_KEY = props.getInt("KEY_RIGHT_SOFT1", -7);
        KeyState.RIGHT_SOFT_KEY_ALT = props.getInt("KEY_RIGHT_SOFT2", 0);
        KeyState.ACTION_KEY = props.getInt("KEY_MIDDLE_SOFT", 0);

        // Only the exact text TRUE turns on the canvas commands.
        if (props.getText("COMMAND_LISTENER").equals("TRUE")) {
            Main.libCanvas.addCommands();
        }

        props = null;

        // Loaded before loadMenus, whose layout reads the heights of buttonImage and zombieImage.
        arrowImage = loadImage("/img/arrow.png");
        buttonImage = loadImage("/img/button.png");
        zombieImage = loadImage("/img/zomg.png");

        loadMenus();

        // Loads the logo sheet and starts the logo timeline.
        setState(2);
        stateTime = System.currentTimeMillis();
        KeyState.clearKeys();
        // From now on paint() may handle resizes, because the menus and panels it resizes exist.
        started = true;
    }

    /**
     * Rebuilds every translated menu, panel, the achievement list, level select and name entry for
     * the current languageIndex. It runs from load() and after each language change, so menu
     * selections return to their defaults each time it runs.
     */
    private void loadMenus() {
        try {
            // On a missing file the error is printed and the fields keep their previous tables.
            strings = new StringTable("/txt/translate_" + languageIndex, true);
            goodTexts = StringTable.readLines("/txt/good_" + languageIndex, true);
            badTexts = StringTable.readLines("/txt/bad_" + languageIndex, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadAchievements();

        // Example: height 320, line height 20, zombie 60. The six rows need 120 and fit, so
        // menuTop = (320 - 120 + 60) / 2 = 130, and the zombie's bottom lands one row above, at
        // 110. If the rows do not fit, the menu starts at 2.
        menuTop = 0;
        String[] items = {"new_game",//0
            "options",//1
            "achievements",//2
            "help",//3
            "credits",//4
            "quit"};//5
        if (screenHeight - 4 < items.length * fontBigGreen.getLineHeight()) {
            menuTop = 2;
        } else {
            menuTop = (screenHeight - fontBigGreen.getLineHeight() * items.length
                    + zombieImage.getHeight()) / 2;
        }
        // Labels are translated keys, so handleMenu must compare against the same translated keys.
        mainMenu = new ListMenu(this, translate(items, strings), menuTop,
                screenHeight - 2);

        // Same entries as the main menu with Continue first. It uses the menuTop measured for six
        // rows, so handleMenu matches its entries by label rather than by index.
        String[] itemsExtra = {"continue",
            "new_game",
            "options",
            "achievements",
            "help",
            "credits",
            "quit"};
        continueMenu = new ListMenu(this, translate(itemsExtra, strings), menuTop,
                screenHeight - 2);
        // Reloading resets to the plain menu, so Continue stays hidden until the next level
        // starts.
        activeMenu = mainMenu;

        String[] levelItems = {"easy",//0
            "medium",//1
            "hard"};//2
        difficultyMenu = new ListMenu(this, translate(levelItems, strings),
                menuTop,
                screenHeight - 2);

        // Language names are shown as written in the langs file; a row's index is the
        // languageIndex it selects.
        languageMenu = new ListMenu(this, StringTable.readLines("/txt/langs", true),
                menuTop, screenHeight - 2);

        // Row order 0 sound, 1 language, 2 name is what handleMenu's selected checks and
        // update()'s name entry rely on.
        items = new String[3];
        items[0] = soundManager.enabled ? "sound_on" : "sound_off";
        items[1] = strings.getText("language") + ": " + languageMenu.items[languageIndex];
        items[2] = "name";//: Player
        optionsMenu = new ListMenu(this, translate(items, strings),
                menuTop, screenHeight - 2);
        // The name is appended after translation so the player's text is never looked up as a key.
        optionsMenu.items[2] += ": " + playerName;

        // The icon is held only while achievementsScreen is constructed and is dropped right
        // after. Entering state 7 loads it again, and leaving that state drops it.
        achievIcon = loadImage("/img/achievs.png");

        // The achievement list ends above the soft-key button row.
        achievementsScreen = new AchievementsScreen(this, 0,
                screenHeight - buttonImage.getHeight() - 4);
        achievIcon = null;
        // Help and credits bodies come from per-language files joined into one text; both panels
        // stop above the button row.
        helpPanel = new TextPanel(this, strings.getText("help"),
                StringTable.readJoinedLines("/txt/help_" + languageIndex, true),
                2, screenHeight - buttonImage.getHeight() - 4);
        creditsPanel = new TextPanel(this, strings.getText("credits"),
                StringTable.readJoinedLines("/txt/about_" + languageIndex, true),
                2, screenHeight - buttonImage.getHeight() - 4);
        creditsPanel.align = 1;

        // Recreated here so their text follows the newly loaded language.
        levelSelect = new LevelSelect(this);
        nameEntry = new TextEntry(this);
    }

    /**
     * Builds a new array in the same order, so an index into the result still matches the key at
     * that index.
     */
    private static String[] translate(String[] original, StringTable table) {
        String[] translated = new String[original.length];
        for (int i = 0; i < translated.length; i++) {
            translated[i] = table.getText(original[i]);
        }
        return translated;
    }

    /**
     * Drops the sound player, text table, logo and level; paint() and update() need load() again
     * afterwards.
     */
    public final void release() {
        soundManager.release();
        soundManager = null;
        strings = null;

        logo = null;
        level = null;
    }
    private boolean started = false;

    /**
     * Reads the canvas size on every frame. After load() has finished and a resize is reported, it
     * recomputes menuTop with the same rule as loadMenus and resizes every menu and panel. It then
     * draws the current state.
     */
    public final void paint(Graphics g) {
        screenWidth = Main.libCanvas.width;
        screenHeight = Main.libCanvas.height;

        if (started && GameCanvas.consumeResized()) {
            // There is no level to rearrange until one has been started.
            if (level != null) {
                level.initScreen();
            }

            menuTop = 0;
            if (screenHeight - 4 < mainMenu.items.length * fontBigGreen.getLineHeight()) {
                menuTop = 2;
            } else {
                menuTop = (screenHeight - fontBigGreen.getLineHeight() * mainMenu.items.length
                        + zombieImage.getHeight()) / 2;
            }
            mainMenu.resize(menuTop, screenHeight - 2);
            continueMenu.resize(menuTop, screenHeight - 2);
            difficultyMenu.resize(menuTop, screenHeight - 2);
            languageMenu.resize(menuTop, screenHeight - 2);
            optionsMenu.resize(menuTop, screenHeight - 2);

            achievementsScreen.resize(0, screenHeight - buttonImage.getHeight() - 4);
            helpPanel.resize(2, screenHeight - buttonImage.getHeight() - 4);
            creditsPanel.resize(2, screenHeight - buttonImage.getHeight() - 4);
        }

        switch (state) {
            case 0: // not started
                break;
            case 1: // logo on white
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logo, screenWidth / 2, screenHeight / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 2: // animated logo
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Logo centred; the animated frames are drawn at a fixed offset inside it.
                int logoX = (screenWidth - logo.getWidth()) / 2,
                        logoY = (screenHeight - logo.getHeight()) / 2;
                g.drawImage(logo, logoX, logoY, 0);

                // Timeline: from 300 ms to 1500 ms one of six frames shows, changing every 200 ms.
                // For example, at 1100 ms, (1100 - 300) / 200 = 4, and the largest index, at 1499
                // ms, is 5.
                int delta = (int) (System.currentTimeMillis() - stateTime);
                if (delta >= 300 && delta < 1500) {
                    delta -= 300;
                    int i = delta / 200;
                    g.drawImage(logoFrames[i], logoX + 18, logoY + 26, 0);
                }

                // Paint, not update, moves on to the intro once two seconds have passed; delta is
                // unchanged here because the frame branch cannot run past 1500.
                if (delta > 2000) {
                    setState(3);
                }
                break;
            case 3: // chase intro
                // Only draws; update() advances the intro and ends it.
                chaseScene.paint(g);
                break;
            case 4: // playing a level
                level.paint(g);
                drawSoftKeys(g, null, "menu");
                break;
            case 5: // level result
                // The level keeps drawing under the result popup while update() goes on simulating
                // it.
                level.paint(g);
                popup.paint(g);
                drawSoftKeys(g, "exit", "next");
                break;
            case 6: // main menu
                // The zombie is placed relative to whichever menu is active, because main and
                // continue menus are positioned separately.
                drawRays(g);
                // The zombie sits bottom-aligned one line above the first menu item.
                g.drawImage(zombieImage, screenWidth / 2, activeMenu.viewTop
                        - fontBigGreen.getLineHeight(), Graphics.BOTTOM | Graphics.HCENTER);

                activeMenu.render(g);
                drawSoftKeys(g, null, "select");
                break;
            case 7: // achievements
                drawRays(g);

                achievementsScreen.render(g);
                drawSoftKeys(g, "back", null);
                break;
            case 8: // difficulty
                drawRays(g);
                // Same layout as the main menu: zombie bottom one row above the menu's first row.
                g.drawImage(zombieImage, screenWidth / 2,
                        difficultyMenu.viewTop - fontBigGreen.getLineHeight(),
                        Graphics.BOTTOM | Graphics.HCENTER);
                difficultyMenu.render(g);
                drawSoftKeys(g, "back", "next");
                break;
            case 9: // options
                drawRays(g);
                g.drawImage(zombieImage, screenWidth / 2,
                        optionsMenu.viewTop - fontBigGreen.getLineHeight(),
                        Graphics.BOTTOM | Graphics.HCENTER);
                optionsMenu.render(g);
                drawSoftKeys(g, "menu", "select");
                break;
            case 10: // language
                drawRays(g);
                g.drawImage(zombieImage, screenWidth / 2,
                        languageMenu.viewTop - fontBigGreen.getLineHeight(),
                        Graphics.BOTTOM | Graphics.HCENTER);
                languageMenu.render(g);
                drawSoftKeys(g, "back", "select");
                break;
            case 11: // name entry
                drawRays(g);
                // Name entry draws its own keyboard and text; the soft keys erase and confirm.
                nameEntry.render(g);
                drawSoftKeys(g, "erase", "ready");
                break;
            case 12: // help
                drawRays(g);
                helpPanel.render(g);
                drawSoftKeys(g, "back", null);
                break;
            case 13: // credits
                drawRays(g);
                creditsPanel.render(g);
                drawSoftKeys(g, "back", null);
                break;
            case 14: // level select
                drawRays(g);
                levelSelect.render(g);
                drawSoftKeys(g, "back", "next");
                break;
            case 15: // game completed
                drawRays(g);

                // Cups and zombie are stacked with a 2 px gap and centred as a block. Example:
                // height 320, cups 32, zombie 100 give a total of 134, so the cups' top is at 93
                // and the zombie's bottom at 227.
                int cupsHeight = cupsImage.getHeight(),
                        zombHeight = zombieFullImage.getHeight();
                int x = screenWidth / 2,
                        y = (screenHeight - (cupsHeight + zombHeight + 2)) / 2;
                // cups.png holds three equal cells, one per difficulty. With a 96 px wide sheet,
                // hard (difficulty 2) is the cell at x = 64.
                int w = cupsImage.getWidth() / 3,
                        h = cupsImage.getHeight();
                // Uses the finished level's difficulty to pick the cup cell.
                g.drawRegion(cupsImage, level.difficulty * w, 0, w, h,
                        Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.HCENTER);

                y = (screenHeight + (cupsHeight + zombHeight + 2)) / 2;
                x = screenWidth / 2;
                g.drawImage(zombieFullImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);

                drawSoftKeys(g, "menu", null);
                break;
            case 19: { // dialog; no lines are ever set up for it
                drawRays(g);
                GameScreen dialogOwner = null;
                String[] dialogLines = null;
                int top = (dialogOwner.screenHeight
                        - dialogLines.length * fontBigGreen.getLineHeight()) / 2;
                for (int i = 0; i < dialogLines.length; i++) {
                    fontBigGreen.drawString(g, (String) null, dialogOwner.screenWidth / 2,
                            top + i * fontBigGreen.getLineHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, "back", "ok");
                break;
            }
            case 20: // loading
                drawRays(g);
                // Shown while a level loads; callers set this state and force a repaint before
                // doing the slow work.
                fontBigGreen.drawString(g, strings.getText("loading"), screenWidth / 2,
                        (screenHeight - fontBigGreen.getLineHeight()) / 2,
                        Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Fills the screen with the dark colour, then draws rayCount light wedges turning around the
     * screen centre. The angle grows by rayRate each second and is wrapped. Every wedge is long
     * enough to reach past the screen corners.
     */
    private void drawRays(Graphics g) {
        g.setColor(rayColorDark);
        g.fillRect(0, 0, screenWidth, screenHeight);

        long pos = ((int)System.currentTimeMillis() * rayRate) / 1000;
        pos = FixedMath.wrapAngle(pos);
        // With 6 rays each slot is PI/3, that is 60 degrees, and each wedge takes half of it, 30
        // degrees, leaving dark gaps of the same width.
        long increment = (FixedMath.PI_VALUE << 1) / (rayCount),
                half = increment / 2;

        long centerX = FixedMath.fromInt(screenWidth / 2),
                centerY = FixedMath.fromInt(screenHeight / 2);

        // Distance from the centre to a corner. The wedge's far edge has its midpoint at len *
        // cos(half / 2) from the centre, so dividing by that cosine makes that midpoint reach the
        // corner distance. For a 30 degree wedge, len is about 1.035 times that distance.
        long hypot = FixedMath.mul(centerX, centerX) + FixedMath.mul(centerY, centerY);
        hypot = FixedMath.sqrt(hypot);
        long len = FixedMath.div(hypot, FixedMath.cos(half / 2));

        g.setColor(rayColorLight);
        for (int i = 0; i < rayCount; i++) {
            // Each wedge runs from its slot's start to half a slot later; pos turns all of them
            // together.
            long ray1 = pos + increment * i;
            long ray2 = ray1 + half;
            long x1 = centerX + FixedMath.mul(len, FixedMath.cos(ray1));
            long y1 = centerY + FixedMath.mul(len, FixedMath.sin(ray1));
            long x2 = centerX + FixedMath.mul(len, FixedMath.cos(ray2));
            long y2 = centerY + FixedMath.mul(len, FixedMath.sin(ray2));

            // Triangle from the screen centre to the two far points; coordinates go back to
            // integers for drawing.
            g.fillTriangle(screenWidth / 2, screenHeight / 2,
                    FixedMath.toInt(x1), FixedMath.toInt(y1),
                    FixedMath.toInt(x2), FixedMath.toInt(y2));
        }
    }

    /**
     * A null key leaves that side empty. Labels are translation keys. Buttons sit 2 px from the
     * bottom corners, in the same rectangles that isLeftSoftPressed and isRightSoftPressed test
     * for touches. Each label is centred across its button and drawn 2 px above the button's
     * vertical middle.
     */
    private void drawSoftKeys(Graphics g, String leftKey, String rightKey) {
        if (leftKey != null) {
            g.drawImage(buttonImage, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            fontBigWhite.drawString(g, strings.getText(leftKey),
                    2 + buttonImage.getWidth() / 2,
                    screenHeight - 4 - buttonImage.getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        if (rightKey != null) {
            g.drawImage(buttonImage, screenWidth - 2, screenHeight - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
            fontBigWhite.drawString(g, strings.getText(rightKey),
                    screenWidth - 2 - buttonImage.getWidth() / 2,
                    screenHeight - 4 - buttonImage.getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Outlines the box from (x, y) to (x + w, y + h) in the current colour, leaving the four
     * corner pixels undrawn for a rounded look.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        g.drawLine(x, y + 1, x, y + h - 1);
    }

    /**
     * Fills a w by h box in the current colour. The top and bottom rows are one pixel shorter at
     * each end, so the corners are cut.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.fillRect(x, y + 1, w, h - 2);
    }

    /**
     * Clears keys and touch first, so the press that caused the change is not handled again by the
     * new state. It forces full screen and re-reads the size, runs the leave step for the old
     * state, stores the new state, runs its enter step, then asks for a garbage collection.
     */
    public final void setState(int newState) {
        KeyState.clearKeys();
        PointerState.pressed = false;

        Main.libCanvas.setFullScreenMode(true);
        screenWidth = Main.libCanvas.getWidth();
        screenHeight = Main.libCanvas.getHeight();

        // release what the state being left used
        switch (state) {
            case 7:
                achievIcon = null;
                break;
            // Leaving options saves progress, which is how sound, language and name changes
            // persist.
            case 9:
                saveProgress();
                break;
            // Level select images are dropped and collected at once, before the next state loads
            // its own.
            case 14:
                levelSelect.levelsImage = null;
                levelSelect.arrowImage = null;
                System.gc();
                break;
            case 15:
                cupsImage = null;
                zombieFullImage = null;
                break;
        }
        state = newState;
        switch (state) {
            case 2:
                Image all = loadImage("/img/logo.png");
                // The logo is the 64 by 75 region at the top of the sheet; six 8 by 8 frames sit
                // in a row beneath it at x = i * 8, so frame 3 starts at x 24.
                logo = Image.createImage(all, 0, 0, 64, 75, Sprite.TRANS_NONE);
                logoFrames = new Image[6];
                for (int i = 0; i < logoFrames.length; i++) {
                    logoFrames[i] = Image.createImage(all, i << 3, 75, 8, 8, Sprite.TRANS_NONE);
                }
                // Restarts the clock that paint's 300 to 2000 ms logo timeline measures from.
                stateTime = System.currentTimeMillis();
                break;
            case 3:
                chaseScene = new SplashScreen();
                break;
            case 4:
                // After any level has started, the main menu shows Continue.
                activeMenu = continueMenu;

                // Menu or result music is stopped; the level's own music, if it has any, loops
                // with -1.
                soundManager.stop();
                if (level.levelMusic != null) {
                    soundManager.playPlayer(level.levelMusic, -1);
                }
                // Frame counting and the ten-second garbage collection restart from the current
                // clock.
                lastSecond = stateTime;
                lastGc = stateTime;
                frames = 0;
                level.initScreen();
                break;
            case 6:
                // The menu theme restarts on every entry to the main menu, including returns from
                // submenus.
                soundManager.play(0, -1);
                break;
            case 7:
                achievIcon = loadImage("/img/achievs.png");
                break;
            case 14:
                // Level select images are loaded here and released when the state is left.
                levelSelect.loadImages();
                break;
            case 15:
                cupsImage = loadImage("/img/cups.png");
                zombieFullImage = loadImage("/img/zombie_full.png");
                break;
        }

        System.gc();
    }

    /**
     * delta is the time since stateTime. States 3, 4 and 5 add it back to stateTime, so in those
     * states it is the time since the previous update; in other states it keeps growing.
     */
    public final void update() {
        int delta = (int) (System.currentTimeMillis() - stateTime);
        switch (state) {
            case 2: // animated logo
                // Any key or finished touch during the logo skips the intro and goes straight to
                // the language menu on a first run, otherwise to options.
                if (KeyState.inputReceived || PointerState.released) {
                    if (firstRun) {
                        setState(10);
                    } else {
                        setState(9);
                    }
                }
                break;
            case 3: // chase intro
                stateTime += delta;
                // When the intro ends or the player presses anything, it leads on as the logo
                // does.
                if (chaseScene.finished || KeyState.inputReceived || PointerState.released) {
                    if (firstRun) {
                        setState(10);
                    } else {
                        setState(9);
                    }
                    break;
                }
                // Advances the intro by the elapsed milliseconds and asks for a repaint.
                chaseScene.update(delta);
                Main.libCanvas.refresh();
                break;
            case 6: // main menu
                // Clearing the keys consumes the press, so each press moves exactly one row.
                if (KeyState.upPressed) {
                    activeMenu.selectPrevious();
                    KeyState.clearKeys();
                }
                if (KeyState.downPressed) {
                    activeMenu.selectNext();
                    KeyState.clearKeys();
                }
                // Fire, right soft key, key 3 or a touch on the right button activates the
                // highlighted row.
                if (KeyState.firePressed || KeyState.rightSoftPressed
                        || KeyState.key3Pressed || isRightSoftPressed()) {
                    handleMenu(activeMenu);
                    KeyState.clearKeys();
                }

                // A touched row is selected and activated in one step; the touch is cleared so it
                // is not used again next frame.
                int index = activeMenu.getTouchedIndex();
                if (index >= 0) {
                    activeMenu.select(index);
                    handleMenu(activeMenu);
                    PointerState.pressed = false;
                }
                break;
            case 7: // achievements
                if (KeyState.upPressed) {
                    achievementsScreen.selectPrevious();
                    KeyState.clearKeys();
                }
                if (KeyState.downPressed) {
                    achievementsScreen.selectNext();
                    KeyState.clearKeys();
                }
                if (KeyState.leftSoftPressed || KeyState.key1Pressed || isLeftSoftPressed()) {
                    setState(6);
                }
                // In handleMenu the achievement screen matches none of the menu branches, so a
                // touch only moves the highlight and clears input.
                index = achievementsScreen.getTouchedIndex();
                if (index >= 0) {
                    achievementsScreen.select(index);
                    handleMenu(achievementsScreen);
                    PointerState.pressed = false;
                }
                break;
            case 8: // difficulty
                if (KeyState.upPressed) {
                    difficultyMenu.selectPrevious();
                    KeyState.clearKeys();
                }
                if (KeyState.downPressed) {
                    difficultyMenu.selectNext();
                    KeyState.clearKeys();
                }
                if (KeyState.firePressed || KeyState.rightSoftPressed
                        || KeyState.key3Pressed || isRightSoftPressed()) {
                    handleMenu(difficultyMenu);
                    KeyState.clearKeys();
                }
                // Back returns to the main menu.
                if (KeyState.leftSoftPressed || KeyState.key1Pressed || isLeftSoftPressed()) {
                    setState(6);
                }
                index = difficultyMenu.getTouchedIndex();
                if (index >= 0) {
                    difficultyMenu.select(index);
                    handleMenu(difficultyMenu);
                    PointerState.pressed = false;
                }
                break;
            case 9: // options
                if (KeyState.upPressed) {
                    optionsMenu.selectPrevious();
                    KeyState.clearKeys();
                }
                if (KeyState.downPressed) {
                    optionsMenu.selectNext();
                    KeyState.clearKeys();
                }
                // Left and right also activate here, so on the language row they step through
                // languages. The keys are cleared at the end of handleMenu.
                if (KeyState.firePressed || KeyState.leftPressed
                        || KeyState.rightPressed
                        || KeyState.rightSoftPressed
                        || isRightSoftPressed()) {
                    handleMenu(optionsMenu);
                }
                if (KeyState.leftSoftPressed || KeyState.key1Pressed || isLeftSoftPressed()) {
                    setState(6);
                }
                index = optionsMenu.getTouchedIndex();
                if (index >= 0) {
                    optionsMenu.select(index);
                    handleMenu(optionsMenu);
                }
                break;
            case 10: // language
                if (KeyState.upPressed) {
                    languageMenu.selectPrevious();
                    KeyState.clearKeys();
                }
                if (KeyState.downPressed) {
                    languageMenu.selectNext();
                    KeyState.clearKeys();
                }
                if (KeyState.firePressed || KeyState.rightSoftPressed
                        || KeyState.key3Pressed || isRightSoftPressed()) {
                    handleMenu(languageMenu);
                }
                // Back from languages returns to options, not to the main menu.
                if (KeyState.leftSoftPressed || KeyState.key1Pressed
                        || isLeftSoftPressed()) {
                    setState(9);
                }
                index = languageMenu.getTouchedIndex();
                if (index >= 0) {
                    languageMenu.select(index);
                    handleMenu(languageMenu);
                    PointerState.pressed = false;
                }
                break;
            case 11: // name entry
                // Name entry reads keys and touches itself.
                nameEntry.update();
                nameEntry.updateTouch();
                if (KeyState.rightSoftPressed || KeyState.key3Pressed
                        || isRightSoftPressed()) {
                    // Confirming copies the typed text and refreshes the name row; it is saved
                    // when the options menu is left.
                    playerName = new String(nameEntry.text);
                    optionsMenu.items[2] = strings.getText(
                            "name") + ": " + playerName;
                    setState(9);
                }
                break;
            case 12: // help
                if (KeyState.upPressed) {
                    // Each press scrolls the help text by 10 px.
                    helpPanel.scrollBy(-10);
                    KeyState.clearKeys();
                }
                if (KeyState.downPressed) {
                    helpPanel.scrollBy(10);
                    KeyState.clearKeys();
                }
                if (KeyState.leftSoftPressed || KeyState.key1Pressed
                        || isLeftSoftPressed()) {
                    setState(6);
                }
                // Runs every frame so the scrollbar follows any scroll.
                helpPanel.updateScrollbar();
                break;
            case 13: // credits
                if (KeyState.upPressed) {
                    creditsPanel.scrollBy(-10);
                    KeyState.clearKeys();
                }
                if (KeyState.downPressed) {
                    creditsPanel.scrollBy(10);
                    KeyState.clearKeys();
                }
                if (KeyState.leftSoftPressed || KeyState.key1Pressed
                        || isLeftSoftPressed()) {
                    setState(6);
                }
                creditsPanel.updateScrollbar();
                break;
            case 14: // level select
                if (KeyState.inputReceived) {
                    // Arrow keys step the level only while the level-select scroll animation is
                    // idle.
                    if (KeyState.leftPressed && !levelSelect.scrolling) {
                        levelSelect.previousLevel();
                    }
                    if (KeyState.rightPressed && !levelSelect.scrolling) {
                        levelSelect.nextLevel();
                    }
                }

                // Starting a level: the loading screen is set and painted first, then the level is
                // built and play begins.
                if (levelSelect.handleInput() || KeyState.firePressed || KeyState.rightSoftPressed
                        || KeyState.key3Pressed || isRightSoftPressed()) {
                    setState(20);
                    Main.libCanvas.refresh();
                    
                    level = new RagdollGame();
                    // The chosen difficulty becomes the level's difficulty.
                    level.difficulty = difficultyMenu.selected;
                    // levelSelect counts levels from 1, and levelNumber is set one lower before
                    // nextLevel().
                    level.levelNumber = levelSelect.currentLevel - 1;
                    level.nextLevel();
                    // Records the chosen level as the most recent one reached on this difficulty.
                    levelsUnlocked[difficultyMenu.selected] = levelSelect.currentLevel;
                    setState(4);
                }

                // Back returns to the difficulty list.
                if (KeyState.leftSoftPressed || KeyState.key1Pressed
                        || isLeftSoftPressed()) {
                    setState(8);
                }
                break;
            case 4: // playing a level
                stateTime += delta;
                if (stateTime - lastSecond >= 1000) {
                    lastSecond = stateTime;
                    frames = 0;
                } else {
                    frames++;
                }
                // Requests a garbage collection every ten seconds of play.
                if (stateTime - lastGc >= 10000) {
                    lastGc = stateTime;
                    System.gc();
                }

                // The right soft key opens the menu without dropping the level, so Continue
                // resumes it.
                if (KeyState.rightSoftPressed || isRightSoftPressed()) {
                    setState(6);
                    KeyState.clearKeys();
                    PointerState.pressed = false;
                }

                // Screen y grows downward, so PI/2 points down and -PI/2 up. The checks run in
                // order and a later one overwrites an earlier one, so with several keys held the
                // last match wins, for example key 3 over up. Key 9 gives PI/4, down and to the
                // right.
                if (KeyState.inputReceived) {
                    boolean pressed = false;
                    long direction = 0;
                    if (KeyState.rightPressed) {
                        pressed = true;
                        direction = 0;
                    }
                    if (KeyState.key9Pressed) {
                        pressed = true;
                        direction = FixedMath.PI_VALUE / 4;
                    }
                    if (KeyState.downPressed) {
                        pressed = true;
                        direction = FixedMath.PI_VALUE / 2;
                    }
                    if (KeyState.key7Pressed) {
                        pressed = true;
                        direction = (FixedMath.PI_VALUE * 3) / 4;
                    }
                    if (KeyState.leftPressed) {
                        pressed = true;
                        direction = FixedMath.PI_VALUE;
                    }
                    if (KeyState.key1Pressed) {
                        pressed = true;
                        direction = -(FixedMath.PI_VALUE * 3) / 4;
                    }
                    if (KeyState.upPressed) {
                        pressed = true;
                        direction = -FixedMath.PI_VALUE / 2;
                    }
                    if (KeyState.key3Pressed) {
                        pressed = true;
                        direction = -FixedMath.PI_VALUE / 4;
                    }

                    // aim at the nearest obstacle point inside the sector around the direction
                    long halfSector = level.aimSector / 2;
                    // The sector is aimSector wide and centred on the key direction. A point
                    // counts only if its angle from the launcher falls strictly inside it.
                    long sectorStart = direction - halfSector;
                    // Aiming is measured from the tether's first point on the active launcher.
                    Rope launcher = level.activeLauncher;
                    Point2 launcherPoint = launcher.tether.getPointA();

                    // Only direction keys launch; other keys are just cleared.
                    if (pressed) {
                        long dist = Long.MAX_VALUE;
                        CollisionSprite closest = null;
                        for (int i = 0; i < level.visibleObstacles.size(); i++) {
                            CollisionSprite sprite = (CollisionSprite) level.visibleObstacles.elementAt(i);
                            // Sprites with a single point are never aim targets.
                            if (sprite.points.length == 1) {
                                continue;
                            }
                            // Tests every point; the nearest point inside the sector decides which
                            // sprite is aimed at.
                            for (int j = 0; j < sprite.points.length; j++) {
                                Point2 point = sprite.points[j];
                                Point2 v = Point2.subtract(point, launcherPoint);

                                long d = v.length();
                                long a = v.angle();
                                // Turns the point's angle into an offset from the sector start.
                                // Example: aimSector PI/2 and direction 0 give sectorStart -PI/4,
                                // so a point at PI/8 has an offset of 3PI/8, which is inside (0,
                                // PI/2) and counts.
                                a = FixedMath.wrapAngle(a - sectorStart);
                                if (a > 0 && a < level.aimSector && d < dist) {
                                    dist = d;
                                    closest = sprite;
                                }
                            }
                        }

                        // The launch aims at the chosen sprite's centroid, not at the point that
                        // matched; with no match it fires in the plain key direction.
                        if (closest != null) {
                            direction = Point2.subtract(closest.centroid,
                                    launcherPoint).angle();
                        }
                        level.launch(direction);
                    }
                    KeyState.clearKeys();
                }

                if (PointerState.pressed) {
                    // Screen touch coordinates become level coordinates by removing the camera
                    // offset.
                    Point2 end = new Point2(
                            FixedMath.fromInt(PointerState.pointerX - level.cameraX),
                            FixedMath.fromInt(PointerState.pointerY - level.cameraY));
                    Rope launcher = level.activeLauncher;
                    // Touch aiming measures from the rope tip, while key aiming measures from the
                    // tether point.
                    Point2 dir = Point2.subtract(end, launcher.tip.position);
                    level.launch(dir.angle());
                }
                // Cleared every frame, so one held touch launches only once.
                PointerState.pressed = false;

                // Play state: the level is updated with the second flag true.
                level.update(delta, true);
                break;
            case 5: // level result
                // The level keeps simulating under the popup, with the second flag false.
                stateTime += delta;
                if (stateTime - lastSecond >= 1000) {
                    lastSecond = stateTime;
                    frames = 0;
                } else {
                    frames++;
                }

                level.update(delta, false);

                if (popup.won) {
                    if (KeyState.leftSoftPressed || KeyState.key1Pressed ||
                            isLeftSoftPressed()) {
                        // After the last level, either button leads to the completion screen;
                        // otherwise Exit returns to the menu.
                        if (this.level.levelNumber == totalLevels) {
                            setState(15);
                        } else {
                            setState(6);
                        }
                    }
                    if (KeyState.rightSoftPressed || KeyState.key3Pressed ||
                            isRightSoftPressed()) {
                        soundManager.stop();
                        if (this.level.levelNumber == totalLevels) {
                            setState(15);
                        } else if (this.level.levelNumber > 0) {
                            setState(20);
                            Main.libCanvas.refresh();
                            
                            level.obstacles = null;
                            level.nextLevel();
                            
                            setState(4);
                        } else if (this.level.levelNumber < 0) {
                            return;
                        }
                    }
                } else {
                    // After a loss, exit returns to the plain main menu.
                    if (KeyState.leftSoftPressed || KeyState.key1Pressed ||
                            isLeftSoftPressed()) {
                        activeMenu = mainMenu;
                        setState(6);
                    }
                    // Retry reloads the same level: the loading screen shows, the music stops and
                    // the ragdoll is reset before play resumes.
                    if (KeyState.rightSoftPressed || KeyState.key3Pressed ||
                            isRightSoftPressed()) {
                        setState(20);
                        Main.libCanvas.refresh();
                        
                        soundManager.stop();
                        level.resetRagdoll();
                        
                        setState(4);
                    }
                }
                break;
            case 15: // game completed
                // Back from the completion screen goes to the plain main menu.
                if (KeyState.leftSoftPressed || KeyState.key1Pressed
                        || isLeftSoftPressed()) {
                    activeMenu = mainMenu;
                    setState(6);
                }
                break;
            case 19: // dialog
                if (KeyState.leftSoftPressed || KeyState.key1Pressed
                        || isLeftSoftPressed()) {
                    setState(0);
                }
                if (KeyState.firePressed || KeyState.rightSoftPressed || KeyState.key3Pressed
                        || isRightSoftPressed()) {
                    setState(0);
                }
                break;
        }
    }

    /**
     * Picks the action by which menu object was passed. For the active menu it compares the
     * selected label with translated keys, so the same code serves the main and continue menus
     * although their row indexes differ. It always ends by clearing keys and touch.
     */
    private void handleMenu(ListMenu menu) {
        if (menu == activeMenu) {
            if (menu.items[menu.selected].equals(
                    strings.getText("continue"))) {
                setState(4);
            } else if (menu.items[menu.selected].equals(
                    strings.getText("new_game"))) {
                setState(8);
            } else if (menu.items[menu.selected].equals(
                    strings.getText("options"))) {
                setState(9);
            } else if (menu.items[menu.selected].equals(
                    strings.getText("achievements"))) {
                setState(7);
            } else if (menu.items[menu.selected].equals(
                    strings.getText("help"))) {
                setState(12);
            } else if (menu.items[menu.selected].equals(
                    strings.getText("credits"))) {
                setState(13);
            } else if (menu.items[menu.selected].equals(
                    strings.getText("quit"))) {
                // Quitting saves progress and achievements before the application exits.
                saveProgress();
                saveAchievements();
                Main.forceExit();
            }
        } else if (menu == difficultyMenu) {
            // Any difficulty row leads to level select; the selected index is read when the level
            // is built.
            setState(14);
        } else if (menu == optionsMenu) {
            if (menu.selected == 0) {
                // Toggles sound, starts or stops the menu theme to match, and relabels the row.
                soundManager.enabled = !soundManager.enabled;
                String s = soundManager.enabled ? "sound_on" : "sound_off";
                if (soundManager.enabled) {
                    soundManager.play(0, -1);
                } else {
                    soundManager.stop();
                }
                optionsMenu.items[0] = strings.getText(s);
            } else if (menu.selected == 1) {
                // Left and right wrap around the language list. With three languages, left from 0
                // gives 2, and right from 2 gives 0. Each step rebuilds all menus in the new
                // language.
                if (KeyState.leftPressed) {
                    languageIndex--;
                    if (languageIndex < 0) {
                        languageIndex = languageMenu.items.length - 1;
                    }
                    loadMenus();
                } else if (KeyState.rightPressed) {
                    languageIndex++;
                    if (languageIndex > languageMenu.items.length - 1) {
                        languageIndex= 0;
                    }
                    loadMenus();
                } else {
                    // Fire on the language row opens the full list instead.
                    setState(10);
                }
            } else if (menu.selected == 2) {
                setState(11);
            }
        } else if (menu == languageMenu) {
            // Picking a language rebuilds the menus and returns to options, where the choice is
            // saved on leaving.
            languageIndex = languageMenu.selected;
            loadMenus();

            setState(9);
        } else if (menu == null) {
            level = new RagdollGame();
            try {
                setState(20);
                Main.libCanvas.refresh();
                
                RecordStore rs = RecordStore.openRecordStore(
                        "AdventuresOfZombieMan_savedlevels", false);
                int i = menu.selected;
                byte[] data = rs.getRecord(i + 2);
                rs.closeRecordStore();
                rs = null;

                String s = new String(data);
                level.levelNumber = -1;
                level.loadLevel(s);
                level.levelLabel = "";
                level.resetRagdoll();
                
                setState(4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        KeyState.clearKeys();
        PointerState.pressed = false;
    }

    /**
     * True only while a touch is held inside the left button's drawn rectangle, which is 2 px from
     * the left and bottom edges.
     */
    public final boolean isLeftSoftPressed() {
        if (!PointerState.pressed) {
            return false;
        }
        return PointerState.isPointerInRect(2, screenHeight - 2 - buttonImage.getHeight(),
                buttonImage.getWidth(), buttonImage.getHeight());
    }

    /**
     * Same test for the right button, measured from the right edge.
     */
    private boolean isRightSoftPressed() {
        if (!PointerState.pressed) {
            return false;
        }
        return PointerState.isPointerInRect(
                screenWidth - 2 - buttonImage.getWidth(), screenHeight - 2 - buttonImage.getHeight(),
                buttonImage.getWidth(), buttonImage.getHeight());
    }

    /**
     * A win unlocks the next level on the level's difficulty, capped at totalLevels. Example:
     * winning level 4 gives 5, and winning level 15 of 15 gives 16, kept at 15. bestLevels only
     * rises. Then it adds play time and score, builds the popup, lists new achievements, saves,
     * refreshes the achievement summary and shows the result state.
     */
    public final void endLevel(boolean won) {
        if (won) {
            soundManager.play(1, -1);

            int place = level.levelNumber + 1;
            if (place > totalLevels) {
                place = totalLevels;
            }
            levelsUnlocked[level.difficulty] = place;
            if (bestLevels[level.difficulty] < place) {
                bestLevels[level.difficulty] = place;
            }
        } else {
            // The loss tune gets a count of 1, while the win tune uses the same -1 as the looped
            // menu theme.
            soundManager.play(2, 1);
        }
        // The popup is created before its extra lines are set below.
        popup = new ResultPanel(this, won);

        playTime += level.attemptTime;
        updateTime();
        totalScore += level.score;

        // unlocks and saves the achievements, returns the indices of the new ones
        int[] achievUnlocked = level.updateAchievements(won);
        // Builds a sentence such as "label: A, B, C." with commas between titles and a full stop
        // after the last, wrapped to the screen width minus 4.
        if (achievUnlocked.length > 0) {
            String text = strings.getText("you_got_achievs") + ": ";
            for (int i = 0; i < achievUnlocked.length - 1; i++) {
                text += achievements[achievUnlocked[i]].title + ", ";
            }
            text += achievements[achievUnlocked[
                    achievUnlocked.length - 1]].title + ".";
            popup.extraLines = fontSmallGreen.wrapText(text, screenWidth - 4);
        } else {
            popup.extraLines = null;
        }

        // Saving here keeps progress even if the game is quit from the result screen.
        saveProgress();

        achievementsScreen.buildSummary();

        setState(5);
    }

    /**
     * Example: 3,725,000 ms gives 1 hour, then 125,000 ms left gives 2 minutes, and 3,725,000 mod
     * 60,000 gives 5 seconds.
     */
    private void updateTime() {
        hours = (int) (playTime / (1000 * 60 * 60));
        minutes = (int) ((playTime % (1000 * 60 * 60)) / (1000 * 60));
        seconds = (int) ((playTime % (1000 * 60)) / (1000));
    }

    /**
     * Any failure gives null, so callers get no image rather than an exception.
     */
    public static Image loadImage(String resourcePath) {
        Image image = null;
        try {
            image = Image.createImage(resourcePath);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Each line of the language's achievement file is title|subtitle, with an optional third field
     * that gives the achievement one step flag per level. Saved locked and step flags are then
     * laid over these defaults.
     */
    private void loadAchievements() {
        DataInputStream ds;
        ds = new DataInputStream(
                Main.getResourceAsStream("/txt/achievs_" + languageIndex));
        Vector vector = new Vector();
        try {
            String s = "";
            // A read error ends the list with the lines read so far.
            while ((s = StringTable.readLine(ds, true)) != null) {
                vector.addElement(s);
            }
        } catch (IOException ex) {
        }
        try {
            ds.close();
        } catch (IOException ex) {
        }
        ds = null;

        try {
            achievements = new Achievement[vector.size()];
            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = new Achievement(this);
                achievements[i].index = i;
                String line = (String) vector.elementAt(i);
                String[] split = StringTable.splitPipes(line, '|');
                achievements[i].title = split[0];
                achievements[i].subtitle = split[1];
                // Step tracking is turned on only when a line has exactly three fields.
                achievements[i].hasSteps = split.length == 3;

                if (achievements[i].hasSteps) {
                    achievements[i].stepDone = new boolean[totalLevels];
                    for (int j = 0; j < totalLevels; j++) {
                        achievements[i].stepDone[j] = false;
                    }
                }

                achievements[i].locked = true;
            }
            RecordStore rs = RecordStore.openRecordStore(
                    "AdventuresOfZombieMan_achievs", true);
            // Record i + 1 holds achievement i: its locked flag, then one flag per level for
            // stepped achievements. Reading assumes the saved records match the current file and
            // totalLevels; any failure is printed.
            if (rs.getNumRecords() != 0) {
                for (int i = 0; i < achievements.length; i++) {
                    byte[] data = rs.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis
                            = new DataInputStream(bais);
                    achievements[i].locked = dis.readBoolean();
                    if (achievements[i].hasSteps) {
                        for (int j = 0; j < totalLevels; j++) {
                            achievements[i].stepDone[j] = dis.readBoolean();
                        }
                    }
                    dis = null;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first save adds one record per achievement in order, which gives them ids 1 to n in a
     * new store. Later saves overwrite record i + 1, so the achievement order must stay the same
     * between runs.
     */
    public static void saveAchievements() {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                    "AdventuresOfZombieMan_achievs", true);
            // An empty store means the records must be added, not overwritten.
            boolean firstWrite = rs.getNumRecords() == 0;
            for (int i = 0; i < achievements.length; i++) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                dos.writeBoolean(achievements[i].locked);
                if (achievements[i].hasSteps) {
                    for (int j = 0; j < achievements[i].stepDone.length; j++) {
                        dos.writeBoolean(achievements[i].stepDone[j]);
                    }
                }
                byte[] data = bo.toByteArray();
                if (firstWrite) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(i + 1, data, 0, data.length);
                }
                bo.close();
                dos.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes two stores, each as a single record 1: the options record holds only the sound flag,
     * and the stats record uses the layout that load() reads back.
     */
    private void saveProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                    "AdventuresOfZombieMan_options", true);
            // On an empty store the record is added; otherwise record 1 is overwritten.
            boolean firstWrite = rs.getNumRecords() == 0;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bo);
            dos.writeBoolean(soundManager.enabled);
            byte[] data = bo.toByteArray();
            if (firstWrite) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            bo.close();
            dos.close();
            dos = null;
            rs.closeRecordStore();
            rs = null;

            rs = RecordStore.openRecordStore(
                    "AdventuresOfZombieMan_stats", true);
            firstWrite = rs.getNumRecords() == 0;
            bo = new ByteArrayOutputStream();
            dos = new DataOutputStream(bo);
            dos.writeUTF(playerName);

            dos.writeLong(playTime);
            dos.writeInt(totalScore);
            dos.writeInt(languageIndex);

            // same order as read back in load()
            for (int i = 0; i < bestLevels.length; i++) {
                dos.writeInt(bestLevels[i]);
                dos.writeInt(levelsUnlocked[i]);
            }

            data = bo.toByteArray();
            if (firstWrite) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            bo.close();
            dos.close();
            dos = null;
            rs.closeRecordStore();
            rs = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message lines for the current language, as last loaded by loadMenus.
     */
    static String[] getGoodTexts() {
        return goodTexts;
    }

    /**
     * Gives code outside the instance access to the current level, which may be null before any
     * level has started.
     */
    static RagdollGame getLevel(GameScreen screen) {
        return screen.level;
    }

    static String[] getBadTexts() {
        return badTexts;
    }
}
