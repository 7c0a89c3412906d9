/*
 * Runs one level of a ragdoll game. loadLevel parses a text level into obstacles sorted by left
 * edge. resetRagdoll builds a ten-part jointed body and two launchers on the forearms; update
 * advances physics, obstacle contact, bomb hits, launchers, culling and win/lose checks each
 * frame; paint draws the scene and the HUD. The visible obstacle list, its next/previous indices
 * and the min/max bounds are shared state: resetRagdoll seeds them and cullObjects keeps them in
 * step with the camera. A level must be loaded (nextLevel) and the ragdoll reset before update or
 * paint, which read bodyParts, the launchers and the visible list that reset creates.
 */
package common;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.Attachment;
import unnamed.BoneGroup;
import unnamed.Body;
import unnamed.FixedMath;
import unnamed.Node;
import unnamed.Point2;
import unnamed.Skeleton;
import unnamed.SpriteBody;

/**
 * RagdollGame — level state, ragdoll physics, launchers and rendering.
 *
 * The ragdoll is built from ten parts read from {@code /txt/ragdoll.txt}:
 * torso, head, two upper arms with lower arms and two thighs with shins.
 * Each lower arm carries a launcher whose tip can be shot at obstacles and
 * pulls the ragdoll towards the point it hit.
 */
public final class RagdollGame {

    // ─── canvas ───────────────────────────────────────────────────────────────
    private int screenWidth, screenHeight;
    /**
     * Screen width in fixed point, so it can be compared directly with torso and camera positions,
     * which are also fixed point.
     */
    private long screenWidthFixed;

    /**
     * Physics container for nodes, links and bodies, built with a downward gravity vector;
     * loadLevel sets its start, end and bottom limits for each level.
     */
    private BoneGroup world;
    /**
     * Level size in pixels, read from the [params] section; paint uses them to clamp the camera
     * and updateIndexBounds uses levelWidth for its sentinels.
     */
    private int levelWidth, levelHeight;
    /**
     * The ten ragdoll parts; torso is replaced by a smaller upper piece when handleCollisions
     * splits it, so code must always read the field rather than keep an old reference.
     */
    Skeleton head,torso,leftUpperArm,leftForearm,rightUpperArm,rightForearm,leftThigh,leftShin,rightThigh,rightShin;
    /**
     * Top of the head split off by the first bomb hit on the head; null until then and reset to
     * null for every attempt.
     */
    private Skeleton headPart;
    /**
     * Lower half of the torso after a split; null while the torso is whole.
     */
    Skeleton bottomTorso;
    /**
     * Chain of three gut pieces created when the torso splits; each is null until then.
     */
    private Skeleton guts,gutsRight,gutsLeft;
    /**
     * The ten parts in a fixed order (torso, then forearm/upper arm pairs, shin/thigh pairs,
     * head); they are stepped, placed, drawn and tested against obstacles as a group, and slot 0
     * is swapped when the torso splits.
     */
    private Skeleton[] bodyParts;
    /**
     * Start position in whole pixels, not fixed point; resetRagdoll converts it with
     * FixedMath.fromInt.
     */
    private long startX;
    private long startY;
    /**
     * One launcher per forearm, each a Rope whose tip is shot and hooked; both are added to the
     * world in resetRagdoll.
     */
    private Rope leftLauncher,rightLauncher;
    /**
     * The launcher the next launch() call fires; bomb hits switch it to the arm that still has a
     * forearm.
     */
    Rope activeLauncher;
    // number of arms still able to launch
    private int handsLeft;

    // ── physics constants ────────────────────────────────────────────────────
    // colour used to draw the launchers
    private int ropeColor = 0xFFFFFF;
    /**
     * Stiffness and damping pairs for the three launcher modes: in hand, flying (zero, so the
     * tether does not pull while flying) and hooked.
     */
    private long handStiffness = FixedMath.fromInt(500L);
    private long handDamping = FixedMath.fromInt(300L);
    private long flyingStiffness = FixedMath.fromInt(0L);
    private long flyingDamping = FixedMath.fromInt(0L);
    private long hookedStiffness = FixedMath.fromInt(200L);
    private long hookedDamping = FixedMath.fromInt(50L);
    // launch speed of the tip
    private long launchSpeed = FixedMath.fromInt(400L);
    /**
     * Milliseconds a shot tip may fly before returning to the hand, and milliseconds a hooked tip
     * may pull before letting go.
     */
    private int launchTimeout = 550;
    private int pullTimeout = 950;
    /**
     * Fixed-point angle of a quarter of PI, i.e. 45 degrees.
     */
    long aimSector = FixedMath.PI_VALUE / 4L;

    /**
     * Frame delay passed to every obstacle and bomb animation.
     */
    private int frameDelay = 100;
    // ── level ──────────────────────────────────────────────────────────────────
    private String worldLabel;
    /**
     * Text shown as the level title, built in nextLevel.
     */
    String levelLabel;
    /**
     * All obstacles of the level, sorted by left edge so culling can walk them in order from
     * either side.
     */
    CollisionSprite[] obstacles;
    /**
     * Obstacles currently near the camera, kept in level-file order (fileOrder) so they draw in
     * that order; only these are tested for contact and hooking.
     */
    Vector visibleObstacles;
    /**
     * -1 means no obstacle is left to the right.
     */
    private int nextObstacleIndex; // index in sorted list of next not-yet-visible obstacle
    /**
     * minIndex and maxIndex are positions in visibleObstacles of the obstacle with the smallest
     * right edge and the largest left edge, the first candidates for culling; prevObstacleIndex is
     * the index in obstacles of the next one to bring back on the left, or -1.
     */
    private int minIndex, prevObstacleIndex, maxIndex;
    /**
     * Optional strips drawn at the top and bottom of the screen; null when the level names none or
     * loading fails.
     */
    private Image topBackground, bottomBackground;
    // background
    private int bgColor;

    // ── camera ────────────────────────────────────────────────────────────────
    private int scrollSpeed = 0; // from level params
    /**
     * Fixed-point world x of the camera's left edge, driven by update; paint uses it directly when
     * difficulty is 2 or more.
     */
    private long cameraTargetX = 0L;
    /**
     * Pixel offsets added to world coordinates when drawing, so they are the negated scroll
     * position; paint computes them and cullObjects and bomb spawning read the values from the
     * last painted frame.
     */
    int cameraX = 0, cameraY = 0;
    private boolean unusedFlag = false;

    // ── game state ────────────────────────────────────────────────────────────
    int difficulty = 0;
    /**
     * 1-based after nextLevel runs; 0 means no level number, and paint then skips the world label.
     */
    int levelNumber = 0;
    /**
     * coinCount is the number of coins still to pick up: each "coin" placement adds one and each
     * 100-point pickup removes one; coinScore sums the coin points.
     */
    int score = 0, coinCount = 0, coinScore = 0;
    private int lastScoreStep = 0; // score for distance traveled in chunks of 10px
    /**
     * Set to 100 on reset; bomb hits lower it and update ends the level once it is zero or less.
     */
    int health;
    int attemptTime = 0; // accumulated frame time in ms since the ragdoll was reset

    /**
     * HUD images; initScreen builds barScaleImage and barPartImage at the width left beside
     * barImage.
     */
    private Image barImage, healthImage, barScaleImage, barPartImage , distPointer;
    /**
     * Furthest torso x in fixed point, used for the distance score.
     */
    private long lastDistance;
    private boolean canContinue; // false once both arms are lost; disables the torso's collision response

    /**
     * Player for the level music, loaded only when the level names a music file.
     */
    Player levelMusic;

    // ── special elements ──────────────────────────────────────────────────────
    private Vector bombs;
    private CollisionSprite bombPrototype; // falling bomb prototype
    /**
     * Compared with GameScreen.stateTime; a bomb spawns once bombInterval ms have passed since
     * this value.
     */
    private long lastBombTime = 0L; // time of the last bomb spawn
    private long bombInterval = 5000L;
    // velocity of falling bombs
    private Point2 bombVelocity = new Point2(FixedMath.fromInt(-10L),FixedMath.fromInt(50L));
    /**
     * Blood particles spawned by bomb hits, copies of particlePrototype.
     */
    private Vector particles;
    private CollisionSprite particlePrototype; // blood particle prototype
    private long particleSpeed = FixedMath.fromInt(10L);    // particle speed multiplier
    private int particleCount = 6;    // particle count
    /**
     * ScoreRecord entries for "+points" labels that rise and expire.
     */
    private Vector floatingTexts;
    private int textLifetime = 1000; // ms
    /**
     * Negative because y grows downward, so the labels move up at 100 px per second.
     */
    private long textRiseSpeed = FixedMath.fromInt(-100L);
    /**
     * While true paint shows the world and level names; cleared three seconds after
     * titleStartTime.
     */
    private boolean showLevelTitle;
    private long titleStartTime;
    /**
     * Highest quarter of the level reached this level (0 to 3), driving checkpoints.
     */
    private int bestDistance;

    /**
     * Torso centroid at the last checkpoint, or null to restart at the level's start position.
     */
    private Point2 bestPosition;
    /** Pseudo-random number generator shared across all game logic. */
    private Random random = new Random();
    // ──────────────────────────────────────────────────────────────────────────
    public RagdollGame() {
        // The HUD images depend on the canvas size, so the screen is read before anything else.
        initScreen();

        // Gravity of 100 pixels per second squared, pointing down because screen y grows downward.
        this.world = new BoneGroup(new Point2(0L,FixedMath.fromInt(100L)));
        // falling bomb prototype
        Point2 p0 = new Point2();
        // A one-point body of unit mass at the origin; spawned bombs copy it and are then
        // translated to their spawn point.
        Body b0 = new Body(new Point2[]{p0},FixedMath.ONE);
        bombPrototype = new CollisionSprite(new SpriteBody(b0),0);
        // Bomb sprite sheet split into five horizontal frames.
        bombPrototype.setHorizontalFrames(GameScreen.loadImage("/img/bomb.png"), 5,frameDelay);
        // blood particle prototype
        Point2 bp0 = new Point2();
        // Same one-point template for blood particles, placed at the bomb position on each hit.
        Body b1 = new Body(new Point2[]{bp0},FixedMath.ONE);
        particlePrototype = new CollisionSprite(new SpriteBody(b1),0);
        // Particles are created active so that step moves them from the first frame.
        particlePrototype.active = true;
        particlePrototype.setGridFrames(GameScreen.loadImage("/img/blood.png"), 8 ,1,0);
    }
    /**
     * Reads the canvas dimensions and builds the HUD images.
     */
    public final void initScreen() {
        // Everything below depends on the screen size, so this must run again if the canvas
        // changes size.
        screenWidth  = Main.libCanvas.getWidth();
        screenHeight = Main.libCanvas.getHeight();
        screenWidthFixed = FixedMath.fromInt(screenWidth);
        barImage = GameScreen.loadImage("/img/bar.png");
        healthImage = GameScreen.loadImage("/img/hp.png");
        // Example: a 240 px screen and a 60 px bar image leave 176 px for the scale.
        int barScaleMaxWidth = screenWidth - 4 - barImage.getWidth(); // max width of the scale background image, allowing space for borders
        Image img = GameScreen.loadImage("/img/scale.png");
        int[] imgPixels = ResultPanel.getPixels(img);
        // ARGB pixel buffer for the scale, filled by copying pieces of scale.png into it.
        int[] background = new int[barScaleMaxWidth*img.getHeight()];
        // Left cap: the first quarter of scale.png copied to x = 0.
        ResultPanel.copyRegion(background, imgPixels,  barScaleMaxWidth,0,0, img.getWidth(),0,0,img.getWidth()/4,img.getHeight());
        // Number of middle tiles, each half the source width; example: a 40 px source and 176 px
        // target give 176 / 20 - 1 = 7 tiles.
        int count = (barScaleMaxWidth / (img.getWidth()/2) - 1);
        // A middle tile placed just before the right cap, filling whatever gap the whole tiles
        // leave.
        ResultPanel.copyRegion(background, imgPixels,  barScaleMaxWidth,barScaleMaxWidth - (img.getWidth()*3/4),0, img.getWidth(),img.getWidth()/4,0,img.getWidth()/2,img.getHeight());
        // Middle tiles start after the left cap; with the example, tiles at x = 10, 30 ... 130.
        for (int i = 0; i < count; i++) {
            ResultPanel.copyRegion(background, imgPixels,  barScaleMaxWidth,(img.getWidth()/4)+i*img.getWidth()/2,0, img.getWidth(),img.getWidth()/4,0,img.getWidth()/2,img.getHeight());
        }
        // Right cap: the last quarter of scale.png copied to the right end, at x = 166 for the
        // example.
        ResultPanel.copyRegion(background, imgPixels,  barScaleMaxWidth,barScaleMaxWidth - img.getWidth()/4, 0, img.getWidth(),img.getWidth()-img.getWidth()/4, 0,img.getWidth()/4,img.getHeight());
        // Divider lines at one, two and three quarters of the width mark the same quarters that
        // update uses as checkpoints.
        int partw = barScaleMaxWidth/4;
        for (int i = 1;i<4;i++){
            // Fully opaque black in ARGB, as createRGBImage below is told to use alpha.
            int color = 0xFF000000;
            ResultPanel.drawLine(background, barScaleMaxWidth,img.getHeight(), partw*i, 0, partw*i, img.getHeight(), color);
        }
        barScaleImage = Image.createRGBImage(background, barScaleMaxWidth, img.getHeight(), true);

        //barPartImage
        img = GameScreen.loadImage("/img/scale_part.png");
        imgPixels = ResultPanel.getPixels(img);
        background = new int[barScaleMaxWidth*img.getHeight()];
        // The loop runs to count inclusive so the tiles reach past the last partial width;
        // example: 176 / 20 = 8 gives nine tiles starting at 0 to 160.
        count = (barScaleMaxWidth / img.getWidth());
        for (int i = 0; i <= count; i++) {
            ResultPanel.copyRegion(background, imgPixels,  barScaleMaxWidth,i*img.getWidth(),0, img.getWidth(),0,0,img.getWidth(),img.getHeight());
        }
        // Same quarter dividers as on the scale, so the progress strip lines up with it.
        for (int i = 1;i<4;i++){
            int color = 0xFF000000;
            ResultPanel.drawLine(background, barScaleMaxWidth,img.getHeight(), partw*i, 0, partw*i, img.getHeight(), color);
        }
        barPartImage = Image.createRGBImage(background, barScaleMaxWidth, img.getHeight(), true);
        // Pointer drawn above the scale at the ragdoll's progress.
        distPointer = GameScreen.loadImage("/img/dist_pointer.png");

    }
    // ─────────────────────────────────────────────────────────────────────────
    // ── Random ───────────────────────────────────────────────────────────────
    /**
     * Returns a pseudo-random non-negative integer in [0, max).
     *
     * <p>Uses the instance {@link #random} generator and folds negative
     * values to positive.</p>
     *
     * @param max upper bound (exclusive); must be &gt; 0
     * @return random integer in [0, max)
     */
    public final int randomInt(int max) {
        int n = random.nextInt();
        if (n < 0) n = -n;          // fold negatives to positive
        // Example: nextInt returns -7, folded to 7, and 7 % 5 gives 2.
        return n % max;
    }
    // ─────────────────────────────────────────────────────────────────────────
    // ── Bone / body factories ──────────────────────────────────────────────────

    /**
     * Parses a polygon shape from a text string of the form
     * {@code "(x1,y1)(x2,y2)...,mass"} and returns a {@link SpriteBody}.
     */
    private static SpriteBody parseShape(String coordinateData) {
        Vector vertices = new Vector();
        String remaining;
        int openBracket, comma, closeBracket;
        long parsedX;

        // Each pass takes the first "(x,y)" in the remaining text and then cuts everything up to
        // its ')'.
        remaining = new String(coordinateData);
        for (; (openBracket = remaining.indexOf('(')) != -1; remaining = remaining.substring(closeBracket + 1)) {
            comma        = remaining.indexOf(',', openBracket);
            closeBracket = remaining.indexOf(')', openBracket);
            // Coordinates are whole pixels, converted to fixed point.
            parsedX   = FixedMath.fromInt(Integer.parseInt(remaining.substring(openBracket + 1, comma).trim()));
            long parsedY = FixedMath.fromInt(Integer.parseInt(remaining.substring(comma + 1, closeBracket).trim()));
            vertices.addElement(new Point2(parsedX, parsedY));
        }
        // mass value follows last comma
        long mass = FixedMath.fromInt(Integer.parseInt(remaining.substring(remaining.indexOf(',', openBracket) + 1).trim()));
        Point2[] shapePoints = new Point2[vertices.size()];
        // Points keep the order of the text, which sets the polygon's winding.
        vertices.copyInto(shapePoints);
        return new SpriteBody(new Body(shapePoints, mass));
    }

    // ── Bone connection ────────────────────────────────────────────────────────
    /**
     * Connects two bones using a text descriptor of the form
     * {@code "x1,y1,limitMin,limitMax"} with angle limits in PI units.
     */
    private static void connectParts(Skeleton a, Skeleton b, String connectionData) {
        int commaIn;
        long px1, py1, limitMin, limitMax;

        String remaining = new String(connectionData);
        // The descriptor is "x,y,min,max" with x and y in pixels. Example: "5,-10,-1,1" joins at
        // (5,-10) with limits -PI and PI.
        commaIn = remaining.indexOf(',');
        px1 = FixedMath.fromInt(Integer.parseInt(remaining.substring(0, commaIn).trim()));
        remaining = remaining.substring(commaIn + 1);
        commaIn = remaining.indexOf(',');
        py1 = FixedMath.fromInt(Integer.parseInt(remaining.substring(0, commaIn).trim()));
        remaining = remaining.substring(commaIn + 1);

        commaIn = remaining.indexOf(',');
        // Limits are given as multiples of PI and scaled here to fixed-point radians.
        limitMin = FixedMath.mul(FixedMath.parse(remaining.substring(0, commaIn).trim()), FixedMath.PI_VALUE);
        limitMax = FixedMath.mul(FixedMath.parse(remaining.substring(commaIn + 1).trim()), FixedMath.PI_VALUE);

        // b becomes a constrained child of a at that point.
        a.addBoneConstrained(b, new Point2(px1, py1), limitMin, limitMax);
        // Logs the limits in degrees.
        System.out.println(FixedMath.formatDegrees(limitMin) + "," + FixedMath.formatDegrees(limitMax));
    }

    /**
     * Loads level data from a text file. Parameters are listed in [params]
     * section, objects in [objects] section, and the layout in [level] section.
     *
     * @param source level text data
     */
    public final void loadLevel(String source) {
        // All matching and all values use the lowercased text, so object names, template names and
        // file paths are read in lower case; sourceLines only provides the line count.
        String lowerSource = source.toLowerCase();
        String[] sourceLines = StringTable.splitLines(source);
        String[] lowerLines = StringTable.splitLines(lowerSource);
        // -1 until the first section header, so lines before any header reach the default case and
        // are ignored.
        int section = -1;
        // Object templates by name, filled from [objects] and copied by [level] entries.
        Hashtable obstacleTemplates = new Hashtable();
        // Placed obstacles, kept sorted by left edge as they are added.
        Vector levelObstacles = new Vector();
        String soundFile = null;
        // a level without its own backgrounds shows none
        topBackground = null;
        bottomBackground = null;

        for (int i = 0; i < sourceLines.length; i++) {
            // Header and comment tests run before the empty-line test, and all of them on the
            // trimmed line.
            lowerLines[i] = lowerLines[i].trim();
            if (lowerLines[i].startsWith(";")) continue; // skip comments
            if (lowerLines[i].startsWith("[params]")) { section = 0; continue; }
            if (lowerLines[i].startsWith("[objects]")) { section = 1; continue; }
            if (lowerLines[i].startsWith("[level]")) { section = 2; continue; }
            if (lowerLines[i].length() <= 0) continue;

            switch (section) {
                case 0: // Params section
                    if (lowerLines[i].startsWith("width")) {
                        // Each parameter is the keyword followed by its value, e.g. "width 2000".
                        levelWidth = Integer.parseInt(lowerLines[i].substring("width".length()).trim());
                    } else if (lowerLines[i].startsWith("height")) {
                        levelHeight = Integer.parseInt(lowerLines[i].substring("height".length()).trim());
                    } else if (lowerLines[i].startsWith("xspeed")) {
                        scrollSpeed = Integer.parseInt(lowerLines[i].substring("xspeed".length()).trim());
                    } else if (lowerLines[i].startsWith("startx")) {
                        // Stored in pixels; resetRagdoll converts them.
                        startX = Integer.parseInt(lowerLines[i].substring("startx".length()).trim());
                    } else if (lowerLines[i].startsWith("starty")) {
                        startY = Integer.parseInt(lowerLines[i].substring("starty".length()).trim());
                    } else if (lowerLines[i].startsWith("topbgr")) {
                        try {
                            // A background that fails to load stays null, and paint then skips it.
                            topBackground = GameScreen.loadImage(lowerLines[i].substring("topbgr".length()).trim());
                        } catch (Exception e) {
                        }
                    } else if (lowerLines[i].startsWith("bottombgr")) {
                        try {
                            bottomBackground = GameScreen.loadImage(lowerLines[i].substring("bottombgr".length()).trim());
                        } catch (Exception e) {
                        }
                    } else if (lowerLines[i].startsWith("bgcolor")) {
                        // Hex colour without prefix; example "bgcolor ff8000" gives 0xFF8000.
                        bgColor = Integer.parseInt(lowerLines[i].substring("bgcolor".length()).trim(), 0x10);
                    } else if (lowerLines[i].startsWith("music")) {
                        // Path kept for after the loop, where the player is loaded.
                        soundFile = lowerLines[i].substring("music".length()).trim();
                    }
                    break;

                case 1: // Objects section
                    // The object name is everything before the first space, so an object line
                    // needs at least one space.
                    String objectName = lowerLines[i].substring(0, lowerLines[i].indexOf(" "));
                    Vector pointList = new Vector();
                    int opening;

                    // Each pass consumes the front "(x,y)" pair and leaves the rest of the line
                    // for the $ options. Example: "wall (0,0)(50,0)(50,10) $img=/img/w.png" gives
                    // three points and leaves "$img=/img/w.png".
                    while ((opening = lowerLines[i].indexOf("(")) >= 0) {
                        int closing = lowerLines[i].indexOf(")");
                        String coord = lowerLines[i].substring(opening + 1, closing).trim();
                        lowerLines[i] = lowerLines[i].substring(closing + 1).trim();
                        int coordX = Integer.parseInt(coord.substring(0, coord.indexOf(",")).trim());
                        int coordY = Integer.parseInt(coord.substring(coord.indexOf(",") + 1).trim());
                        pointList.addElement(new Point2(FixedMath.fromInt(coordX), FixedMath.fromInt(coordY)));
                    }

                    Point2[] pointArray;
                    // With no points the object is a single point at the origin, which is made
                    // non-colliding further down.
                    if (pointList.size() == 0) {
                        pointArray = new Point2[1];
                        pointArray[0] = new Point2(0L, 0L);
                    } else {
                        pointArray = new Point2[pointList.size()];
                        for (int j = 0; j < pointList.size(); j++) {
                            pointArray[j] = (Point2) pointList.elementAt(j);
                        }
                    }

                    // Mass equals the number of points.
                    CollisionSprite obstacle = new CollisionSprite(new SpriteBody(new Body(pointArray,
                            pointArray.length * FixedMath.ONE)), 0);
                    int imgIdx = lowerLines[i].indexOf("$img");
                    Image img = null;
                    int frames = 1;

                    if (imgIdx >= 0) {
                        // The path is read after the first '=' on the line, not after $img, so
                        // $img must be the first option with '='.
                        String imgPath = lowerLines[i].substring(lowerLines[i].indexOf("=") + 1).trim();
                        if (imgPath.indexOf(" ") >= 0) imgPath = imgPath.substring(0, imgPath.indexOf(" "));
                        try {
                            img = GameScreen.loadImage(imgPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Frame count is read only when an image is given; it defaults to 1.
                        int framesIdx = lowerLines[i].indexOf("$frames");
                        if (framesIdx >= 0) {
                            String framesStr = lowerLines[i].substring(lowerLines[i].indexOf("=", framesIdx) + 1).trim();
                            if (framesStr.indexOf(" ") >= 0) framesStr = framesStr.substring(0, framesStr.indexOf(" "));
                            frames = Integer.parseInt(framesStr);
                        }
                    }

                    if (img != null) {
                        // A "[cols,rows]" block after the options tiles the image in a grid;
                        // otherwise the frames are laid out horizontally.
                        int bracketOpen = lowerLines[i].indexOf("[");
                        if (bracketOpen >= 0) {
                            int bracketClose = lowerLines[i].indexOf("]");
                            String gridCoords = lowerLines[i].substring(bracketOpen + 1, bracketClose).trim();
                            lowerLines[i] = lowerLines[i].substring(bracketClose + 1).trim();
                            int cols = Integer.parseInt(gridCoords.substring(0, gridCoords.indexOf(",")).trim());
                            int rows = Integer.parseInt(gridCoords.substring(gridCoords.indexOf(",") + 1).trim());
                            obstacle.setTiledImage(img, cols, rows, frames, frameDelay);
                        } else {
                            obstacle.setHorizontalFrames(img, frames, frameDelay);
                        }
                    }

                    if (lowerLines[i].indexOf("$nocollide") >= 0) {
                        obstacle.noCollide = true;
                    }

                    // Single-point objects never collide; polygons get image offsets that centre
                    // the first frame on the centroid. Example: centroid (25,5) with a 50×10 frame
                    // gives offset (0,0).
                    if (obstacle.points.length == 1) {
                        obstacle.noCollide = true;
                    } else {
                        try {
                            obstacle.offsetX = FixedMath.toInt(obstacle.centroid.x) - obstacle.frames[0][0].getWidth() / 2;
                        } catch (Exception e) {
                            System.out.println(i);
                            e.printStackTrace();
                        }
                        obstacle.offsetY = FixedMath.toInt(obstacle.centroid.y) - obstacle.frames[0][0].getHeight() / 2;
                    }

                    int bonusIdx = lowerLines[i].indexOf("$bonus");
                    if (bonusIdx >= 0) {
                        // Value after the '=' that follows $bonus; update treats 1000000 as the
                        // level goal and 100 as a coin.
                        String bonusValue = lowerLines[i].substring(lowerLines[i].indexOf("=", bonusIdx) + 1).trim();
                        if (bonusValue.indexOf(" ") >= 0) bonusValue = bonusValue.substring(0, bonusValue.indexOf(" "));
                        obstacle.bonus = Integer.parseInt(bonusValue);
                    }

                    // A later object with the same name replaces the earlier template.
                    obstacleTemplates.put(objectName, obstacle);
                    break;

                case 2: // Level section
                    // First word names the template; the rest is "x,y" and options, e.g. "coin
                    // 300,120".
                    String templateName = lowerLines[i].substring(0, lowerLines[i].indexOf(" "));
                    if (templateName.equals("coin")) {
                        coinCount++;
                    }

                    lowerLines[i] = lowerLines[i].substring(lowerLines[i].indexOf(" ")).trim();
                    int posX = Integer.parseInt(lowerLines[i].substring(0, lowerLines[i].indexOf(",")).trim());
                    String posYStr = lowerLines[i].substring(lowerLines[i].indexOf(",") + 1).trim();
                    if (posYStr.indexOf(" ") >= 0) posYStr = posYStr.substring(0, posYStr.indexOf(" "));
                    int posY = Integer.parseInt(posYStr);

                    // Each placement is a copy of the template moved by the given position.
                    CollisionSprite levelObstacle = new CollisionSprite((CollisionSprite) obstacleTemplates.get(templateName));
                    levelObstacle.translate(new Point2(FixedMath.fromInt(posX), FixedMath.fromInt(posY)));
                    // fileOrder records file order and is used later to keep the visible list in
                    // draw order.
                    levelObstacle.fileOrder = levelObstacles.size();

                    // destination and velocity
                    int destIdx = lowerLines[i].indexOf("$dest");
                    if (destIdx >= 0) {
                        int coordStart = lowerLines[i].indexOf("(", destIdx);
                        int coordEnd = lowerLines[i].indexOf(")", destIdx);
                        String coords = lowerLines[i].substring(coordStart + 1, coordEnd);
                        String destXStr = coords.substring(0, coords.indexOf(",")).trim();
                        String destYStr = coords.substring(coords.indexOf(",") + 1).trim();
                        if (destYStr.indexOf(" ") >= 0) destYStr = destYStr.substring(0, destYStr.indexOf(" "));
                        int destX = Integer.parseInt(destXStr);
                        int destY = Integer.parseInt(destYStr);
                        Point2 destination = new Point2(FixedMath.fromInt(destX), FixedMath.fromInt(destY));

                        int velIdx = lowerLines[i].indexOf("$velocity");
                        if (velIdx >= 0) {
                            String velStr = lowerLines[i].substring(lowerLines[i].indexOf("=", velIdx) + 1).trim();
                            if (velStr.indexOf(" ") >= 0) velStr = velStr.substring(0, velStr.indexOf(" "));
                            long velocity = FixedMath.fromInt(Integer.parseInt(velStr));
                            levelObstacle.active = true;
                            levelObstacle.minPoint = new Point2(levelObstacle.centroid);
                            levelObstacle.maxPoint = Point2.add(levelObstacle.minPoint, destination);
                            // Speed along the path: time = length / velocity, then each axis is
                            // divided by that time. Example: dest (300,400), velocity 100 gives
                            // length 500, time 5 and pathVelocity (60,80).
                            long traverseTime = FixedMath.div(destination.length(), velocity);
                            levelObstacle.pathVelocity = new Point2(FixedMath.div(destination.x, traverseTime),
                                    FixedMath.div(destination.y, traverseTime));
                        }
                    }

                    // segments[idx] is the unit direction from point idx to the point before it;
                    // the loop starts with p at the last point, so segment 0 closes the polygon.
                    // update uses these as edge directions for point-to-edge distances.
                    levelObstacle.segments = new Point2[levelObstacle.points.length];
                    int idx = 0;
                    for (int p = levelObstacle.points.length - 1; idx < levelObstacle.points.length; p = idx++) {
                        levelObstacle.segments[idx] = Point2.fromPolar(FixedMath.ONE,
                                Point2.subtract(levelObstacle.points[p],
                                        levelObstacle.points[idx]).angle());
                    }

                    // Insertion by left edge: append when not left of the last entry, otherwise
                    // insert before the first entry whose left is at least as large. Example:
                    // lefts 10, 40, 90 plus 30 gives 10, 30, 40, 90.
                    if (levelObstacles.size() == 0) {
                        levelObstacles.addElement(levelObstacle);
                    } else {
                        CollisionSprite lastObstacle = (CollisionSprite) levelObstacles.lastElement();
                        if (lastObstacle.left <= levelObstacle.left) {
                            levelObstacles.addElement(levelObstacle);
                        } else {
                            for (int j = 0; j < levelObstacles.size(); j++) {
                                CollisionSprite current = (CollisionSprite) levelObstacles.elementAt(j);
                                if (current.left >= levelObstacle.left) {
                                    levelObstacles.insertElementAt(levelObstacle, j);
                                    break;
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // startLimit is 0, endLimit is the level width and bottomLimit is the level height, all in
        // fixed point. update() measures progress, the fall depth and the top cap against these
        // values.
        this.world.startLimit = new Long(0L);
        // Converted from pixels to fixed point, matching the torso positions they are compared
        // with.
        this.world.endLimit = new Long(FixedMath.fromInt(levelWidth));
        this.world.bottomLimit = new Long(FixedMath.fromInt(levelHeight));

        this.obstacles = new CollisionSprite[levelObstacles.size()];
        // The sorted order carries over, which cullObjects and resetRagdoll rely on.
        levelObstacles.copyInto(this.obstacles);
        if (soundFile != null) {
            this.levelMusic = GameScreen.soundManager.loadPlayer(soundFile);
        }
        // A new level starts with no checkpoint.
        bestPosition = null;
        bestDistance = 0;
    }
    // ── Ragdoll placement helpers ──────────────────────────────────────────────

    /**
     * Moves all body parts by the delta between the torso centroid and the
     * supplied target position.
     */
    private void placeRagdoll(Point2 targetPos) {
        // A single offset for every part keeps the body's shape and joints unchanged; only the ten
        // parts move.
        Point2 offset = Point2.subtract(targetPos, this.torso.centroid);
        for (int i = 0; i < this.bodyParts.length; i++) {
            this.bodyParts[i].translate(offset);
        }
    }

    /**
     * Constructs a new ragdoll at the level start position (or the last
     * reached checkpoint) and resets the per-attempt state.
     */
    public final void resetRagdoll() {
        // Torn-off pieces from the last attempt are dropped.
        this.headPart = null;
        this.bottomTorso = null;
        this.guts = null;
        this.gutsRight = null;
        this.gutsLeft = null;
        // the parts and hooks of the last attempt leave the world
        this.world.nodes.removeAllElements();
        this.world.links.removeAllElements();
        this.world.bodies.removeAllElements();
        // shapes 0..9 and joints 10..18
        String[] shapes = StringTable.readLines("/txt/ragdoll.txt", false);
        this.torso = new Skeleton(parseShape(shapes[0]));
        this.torso.setGridFrames(GameScreen.loadImage("/img/body.png"), 8, 1, 0);
        this.world.attachBone(this.torso);

        this.head = new Skeleton(parseShape(shapes[1]));
        // The head sprite is built from head.png with headpart.png copied over it at the top-left
        // corner, so the intact head shows its top; the first bomb hit on the head swaps this back
        // to plain head.png and makes the top a separate piece.
        Image headImage = GameScreen.loadImage("/img/head.png");
        Image parthead = GameScreen.loadImage("/img/headpart.png");
        int offsetX = 0;
        int offsetY = 0;
        Image base = headImage;
        Image overlay = parthead;
        int baseW = base.getWidth();
        int baseH = base.getHeight();
        int[] pixels = new int[baseW * baseH];
        base.getRGB(pixels, 0, baseW, 0, 0, baseW, baseH);
        // getRGB writes the overlay's ARGB values directly into the buffer at the row and column
        // given by the offset, replacing the head's pixels there.
        overlay.getRGB(pixels, offsetY * baseW + offsetX, baseW, 0, 0,overlay.getWidth(),overlay.getHeight());
        Image newHeadImage = Image.createRGBImage(pixels, baseW, baseH, true);
        head.setGridFrames(newHeadImage, 8, 1, 0);
        this.world.attachBone(this.head);

        this.leftUpperArm = new Skeleton(parseShape(shapes[2]));
        leftUpperArm.setGridFrames(GameScreen.loadImage("/img/hand1.png"), 8, 1, 0);
        this.world.attachBone(this.leftUpperArm);
        this.rightUpperArm = new Skeleton(parseShape(shapes[3]));
        // Right-side parts use a mirrored copy of the first frame of the matching left part.
        rightUpperArm.setGridFrames(ResultPanel.mirrorImage(leftUpperArm.frames[0][0]), 8, 1, 0);
        this.world.attachBone(this.rightUpperArm);

        this.leftThigh = new Skeleton(parseShape(shapes[4]));
        leftThigh.setGridFrames(GameScreen.loadImage("/img/leg1.png"), 8, 1, 0);
        this.world.attachBone(this.leftThigh);
        this.rightThigh = new Skeleton(parseShape(shapes[5]));
        rightThigh.setGridFrames(ResultPanel.mirrorImage(leftThigh.frames[0][0]), 8, 1, 0);
        this.world.attachBone(this.rightThigh);

        this.leftForearm = new Skeleton(parseShape(shapes[6]));
        leftForearm.setGridFrames(GameScreen.loadImage("/img/hand2.png"), 8, 1, 0);
        this.world.attachBone(this.leftForearm);
        this.rightForearm = new Skeleton(parseShape(shapes[7]));
        rightForearm.setGridFrames(ResultPanel.mirrorImage(leftForearm.frames[0][0]), 8, 1, 0);
        this.world.attachBone(this.rightForearm);

        this.leftShin = new Skeleton(parseShape(shapes[8]));
        leftShin.setGridFrames(GameScreen.loadImage("/img/leg2.png"), 8, 1, 0);
        this.world.attachBone(this.leftShin);
        this.rightShin = new Skeleton(parseShape(shapes[9]));
        rightShin.setGridFrames(ResultPanel.mirrorImage(leftShin.frames[0][0]), 8, 1, 0);
        this.world.attachBone(this.rightShin);

        // connect parts: joints are described in shapes[10..18]
        connectParts(this.torso, this.head, shapes[10]);
        connectParts(this.torso, this.leftUpperArm, shapes[11]);
        connectParts(this.torso, this.rightUpperArm, shapes[12]);
        connectParts(this.torso, this.leftThigh, shapes[13]);
        connectParts(this.torso, this.rightThigh, shapes[14]);

        connectParts(this.leftUpperArm, this.leftForearm, shapes[15]);
        connectParts(this.rightUpperArm, this.rightForearm, shapes[16]);
        connectParts(this.leftThigh, this.leftShin, shapes[17]);
        connectParts(this.rightThigh, this.rightShin, shapes[18]);


        // The order here is the drawing and stepping order; index 0 must stay the torso because
        // handleCollisions replaces that slot.
        this.bodyParts =new  Skeleton[10];
        this.bodyParts[0] = this.torso;
        this.bodyParts[1] = this.leftForearm;
        this.bodyParts[2] = this.leftUpperArm;
        this.bodyParts[3] = this.rightForearm;
        this.bodyParts[4] = this.rightUpperArm;
        this.bodyParts[5] = this.leftShin;
        this.bodyParts[6] = this.leftThigh;
        this.bodyParts[7] = this.rightShin;
        this.bodyParts[8] = this.rightThigh;
        this.bodyParts[9] = this.head;
        // Start position is converted from pixels here.
        placeRagdoll(new Point2(FixedMath.fromInt(startX), FixedMath.fromInt(startY)));
        // Each launcher is bound to a forearm and starts in hand mode before being added to the
        // world, so it is stepped with the parts.
        leftLauncher = new Rope(leftForearm,FixedMath.ONE, FixedMath.fromInt(10L));
        setLauncherMode(leftLauncher,0);
        leftLauncher.addTo(world);
        rightLauncher = new Rope(rightForearm,FixedMath.ONE, FixedMath.fromInt(10L));
        setLauncherMode(rightLauncher,0);
        rightLauncher.addTo(world);
        // The left launcher fires first.
        this.activeLauncher = this.leftLauncher;
        this.health = 100;
        this.canContinue = true;
        // restart from the last reached checkpoint
        if (this.bestPosition != null) {
            placeRagdoll(this.bestPosition);
        }
        this.cameraTargetX = 0L;
        this.lastDistance = 0L;
        this.lastScoreStep = 0;
        this.handsLeft = 2;
        // The visible list is rebuilt from scratch around the torso, one screen width to either
        // side.
        this.visibleObstacles = new Vector();
        this.prevObstacleIndex = -1;
        if (this.obstacles.length == 0)
            this.nextObstacleIndex = -1;
        int torsoX = FixedMath.toInt(this.torso.centroid.x);

        // Because obstacles are sorted by left edge, the first one starting beyond the right
        // margin ends the scan and becomes the next to add; earlier ones whose right edge reaches
        // past the left margin become visible, the rest move prevObstacleIndex forward.
        next:
        for(int i = 0; i < this.obstacles.length; i++) {
            if (this.obstacles[i].left > torsoX + this.screenWidth) {
                this.nextObstacleIndex = i; break;
            }
            if (this.obstacles[i].right > torsoX - this.screenWidth) {
                if (this.visibleObstacles.size() == 0) {
                    this.visibleObstacles.addElement(this.obstacles[i]);
                }
                else {
                    // Insert after the last visible entry with fileOrder at or below the new one,
                    // keeping file order; reaching index 0 puts it first. Example: fileOrders 2,
                    // 5, 9 plus 7 gives 2, 5, 7, 9.
                    for(int j = this.visibleObstacles.size() - 1; j >= 0; j--) {
                        CollisionSprite visible = (CollisionSprite)this.visibleObstacles.elementAt(j);
                        if (visible.fileOrder <= this.obstacles[i].fileOrder) {
                            this.visibleObstacles.insertElementAt(this.obstacles[i],j+1);  continue next;
                        }
                        if (j == 0) {
                        this.visibleObstacles.insertElementAt(this.obstacles[i],0);}
                    }
                }
            }
            else
                this.prevObstacleIndex = i;
        }
        // Bounds must match the new list before cullObjects runs.
        this.updateIndexBounds();

        this.bombs     = new Vector();
        this.particles        = new Vector();
        this.floatingTexts     = new Vector();
        // Channels of the level background colour, tested below to choose the launcher colour.
        int r = (this.bgColor >> 16) & 0xFF;
        int g = (this.bgColor >>  8) & 0xFF;
        int b =  this.bgColor        & 0xFF;

        // dark launchers on light backgrounds, white otherwise
        if (r > 144 && g > 144 && b > 144)
            this.ropeColor = 0x484848;
        else
            this.ropeColor = 0xFFFFFF;
        System.gc();
        // Bomb spawning and the level title both start timing from now.
        lastBombTime = Main.oldTime;
        this.showLevelTitle = true;
        this.titleStartTime = Main.oldTime;
        attemptTime = 0;
    }
    // ── Level advancement ──────────────────────────────────────────────────────

    /**
     * Increments the level counter, wrapping after {@code totalLevels}, loads
     * the corresponding level file, and resets the ragdoll.
     */
    public final void nextLevel() {
        System.gc();
        // next level
        this.levelNumber++;
        // Wraps to the first level after the last. Example: with 20 levels, 21 becomes 1.
        if (this.levelNumber > GameScreen.totalLevels) {
            this.levelNumber = 1;
        }
        loadLevel(StringTable.readResourceText("/levels/level" + this.levelNumber + ".txt"));
        // World number from the level number; example: with 5 levels per world, level 7 shows
        // "world2".
        this.worldLabel = GameScreen.strings.getText("world" + ((this.levelNumber - 1) / GameScreen.levelsPerWorld + 1));
        this.levelLabel = GameScreen.strings.getText("Level") + ": " + this.levelNumber;
        // Reset comes after loading, since it reads the start position, obstacles and background
        // colour that loadLevel sets.
        resetRagdoll();
    }

    /**
     * Unlocks the achievements whose condition this level end meets, in list order: every level
     * (one step per won level), first win, all coins and unhurt. Saves them and returns the
     * indices newly unlocked.
     */
    public final int[] updateAchievements(boolean won) {
        Achievement[] list = GameScreen.achievements;
        boolean[] met = new boolean[list.length];
        // On a loss every flag stays false, so nothing unlocks, though the list is still saved.
        if (won) {
            // Records this level's step; levelNumber is 1-based, so level 1 sets index 0.
            list[0].stepDone[this.levelNumber - 1] = true;
            met[0] = true;
            // The all-levels achievement is met only when every step is done.
            for (int i = 0; i < list[0].stepDone.length; i++) {
                met[0] &= list[0].stepDone[i];
            }
            met[1] = true;
            // coinCount reaches zero only when every coin placed in the level was picked up.
            met[2] = this.coinCount == 0;
            met[3] = this.health == 100;
        }
        int[] unlocked = new int[list.length];
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            // Only achievements that are still locked count as new, so a repeat win returns
            // nothing for them.
            if (met[i] && list[i].locked) {
                list[i].locked = false;
                unlocked[count++] = i;
            }
        }
        GameScreen.saveAchievements();
        // Trimmed to the number actually unlocked this time.
        int[] result = new int[count];
        System.arraycopy(unlocked, 0, result, 0, count);
        return result;
    }

    // ── Obstacle management ────────────────────────────────────────────────────

    /**
     * Recalculates {@link #minIndex} and {@link #maxIndex} after the visible
     * obstacle list changes.
     */
    private void updateIndexBounds() {
        // -1 for both marks an empty list, which cullObjects checks before indexing.
        if (this.visibleObstacles.size() == 0) {
            this.minIndex = maxIndex = -1;
        } else {
            this.maxIndex = this.visibleObstacles.size() - 1;
            this.minIndex = 0;
            // Sentinels beyond any edge in the level; ties keep the earlier index because the
            // tests are strict. Example: rights 300, 120, 500 and lefts 100, 50, 400 give minIndex
            // 1 and maxIndex 2.
            int min = this.levelWidth * 2;
            int max = -this.levelWidth;
            for (int i = 0; i < this.visibleObstacles.size(); i++) {
                CollisionSprite obs = (CollisionSprite) this.visibleObstacles.elementAt(i);
                if (obs.right < min) { min = obs.right; this.minIndex = i; }
                if (obs.left  > max) { max = obs.left;  this.maxIndex = i; }
            }
        }
    }
    // ── SpriteBody factories ───────────────────────────────────────────────────

    /**
     * Creates an axis-aligned rectangular {@link SpriteBody} with the given
     * pixel bounds and mass.
     */
    private static SpriteBody makeRect(int x, int y, int w, int h, long mass) {
        // Corners run top-left, top-right, bottom-right, bottom-left in screen coordinates; used
        // for the gut pieces.
        Point2 vertTL     = new Point2(FixedMath.fromInt(x),     FixedMath.fromInt(y));
        Point2 vertTR     = new Point2(FixedMath.fromInt(x + w), FixedMath.fromInt(y));
        Point2 vertBR     = new Point2(FixedMath.fromInt(x + w), FixedMath.fromInt(y + h));
        Point2 vertBL     = new Point2(FixedMath.fromInt(x), FixedMath.fromInt(y + h));
        return new SpriteBody(new Body(new Point2[]{vertTL, vertTR, vertBR, vertBL}, mass));
    }
    // ── Launcher state machine ─────────────────────────────────────────────────

    /**
     * Transitions a launcher to the given mode:
     * <ul>
     *   <li>0 – attached to the hand,</li>
     *   <li>1 – flying freely,</li>
     *   <li>2 – hooked on an obstacle.</li>
     * </ul>
     *
     * @param launcher launcher to configure
     * @param mode  target mode (0, 1, or 2)
     */
    private void setLauncherMode(Rope launcher, int mode) {
        // The rope keeps the mode, and every mode change restarts the launcher's timer. Each mode
        // sets its own stiffness and damping pair from the constants above.
        launcher.mode = mode;
        switch (mode) {
            case 0:
                // In hand: the tip is free, has unit mass and its velocity is zeroed, so a
                // returning tip carries no flight speed into the hand.
                launcher.setStiffness(handStiffness);
                launcher.setDamping(handDamping);
                launcher.setActive(true);
                launcher.tip.fixed = false;
                launcher.setMass(FixedMath.ONE);
                launcher.tether.fixedEnd   = 1;
                launcher.tip.velocity = new Point2();
                break;
            case 1:
                // Flying: zero stiffness and damping, and the rope is switched off, so the tether
                // does not pull on the tip in flight.
                launcher.setStiffness(flyingStiffness);
                launcher.setDamping(flyingDamping);
                launcher.setActive(false);
                launcher.setMass(FixedMath.ONE);
                launcher.tether.fixedEnd = 1;
                break;
            case 2:
                // Hooked: the tip is pinned where it hit and given mass 5, so the active spring
                // pulls the forearm towards it; fixedEnd flips from 1 to 0.
                launcher.setStiffness(hookedStiffness);
                launcher.setDamping(hookedDamping);
                launcher.setActive(true);
                launcher.tip.fixed = true;
                launcher.setMass(FixedMath.fromInt(5L));
                launcher.tether.fixedEnd   = 0;
                break;
            default:
                break;
        }
        launcher.time = 0L;
    }
    // ── Public launch API ──────────────────────────────────────────────────────

    /**
     * Launches the currently active launcher in the direction given by
     * {@code angle}.
     *
     * <p>While both arms are intact the active launcher is toggled so that
     * the other arm fires next.</p>
     *
     * @param angle launch angle in fixed-point radians
     */
    public final void launch(long angle) {
        // Ignored while the active launcher is flying or no arm can launch; a hooked launcher can
        // be fired again.
        if (this.activeLauncher.mode != 1 && this.handsLeft > 0) {
            setLauncherMode(this.activeLauncher, 1);
            Node nd = this.activeLauncher.tip;
            // Example: with y growing downward, angle -PI/2 gives velocity (0, -400), straight up.
            nd.velocity = Point2.fromPolar(this.launchSpeed, angle);
            nd.fixed = false;
            this.activeLauncher.mode = 1;
            // With both arms the next shot alternates sides; with one arm left the same launcher
            // keeps firing.
            if (this.handsLeft == 2) { // swap hands
                if(this.activeLauncher == this.leftLauncher)
                    this.activeLauncher = this.rightLauncher;
                else
                    this.activeLauncher = this.leftLauncher;
            }
            this.activeLauncher.time = 0L; // reset the timer of the now active launcher
        }
    }

    /**
     * Advances one frame: saves last positions, steps parts and launchers, moves obstacles,
     * handles bonuses and torso contact, bomb hits and launcher states, culls, moves bombs,
     * particles and texts, then, only when constrain is set, checks win and loss, checkpoints,
     * camera and score, and finally applies joint constraints.
     */
    public final void update(int frameTime, boolean constrain) {
        attemptTime += frameTime;
        if (frameTime > 50) frameTime = 50; // clamp the step to 50 ms
        // timeStep is the frame length in fixed-point seconds. Example: 80 ms is clamped to 50 ms,
        // giving 0.05 s. attemptTime above still receives the unclamped time.
        long timeStep = FixedMath.fromInt(frameTime) / 1000L;

        // Each node's position is saved as origin before stepping; updateLauncher uses origin to
        // current position as the tip's swept path.
        for (int b = 0; b < world.nodes.size(); b++) {
            Node bone = (Node) world.nodes.elementAt(b);
            bone.origin.set(bone.position.x,bone.position.y);
        }

        // Bodies save centroid, rotation and points before moving; the torso contact test uses
        // originalPoints as the start of each vertex's path.
        for (int c = 0; c < world.bodies.size(); c++) {
            Body child = (Body) world.bodies.elementAt(c);
            child.savedCentroid.set(child.centroid.x, child.centroid.y);
            child.savedRotation = child.rotation;
            for (int p = 0; p < child.points.length; p++) {
                child.originalPoints[p].set(child.points[p].x,child.points[p].y);
            }
        }

        for (int i = 0; i < this.bodyParts.length; i++) {
            this.bodyParts[i].step(timeStep, this.world);
        }
        // parts that only exist after the ragdoll was torn apart
        if (this.headPart != null) this.headPart.step(timeStep, this.world);
        if (this.bottomTorso != null) this.bottomTorso.step(timeStep, this.world);
        if (this.guts != null) this.guts.step(timeStep, this.world);
        if (this.gutsRight != null) this.gutsRight.step(timeStep, this.world);
        if (this.gutsLeft != null) this.gutsLeft.step(timeStep, this.world);
        // Launchers are stepped after the parts they hang from.
        leftLauncher.update(world,timeStep);
        rightLauncher.update(world,timeStep);
        // visible obstacles : advance moving ones and carry a hooked launcher tip along
        for (int o = 0; o < visibleObstacles.size(); o++) {
            CollisionSprite obstacle = (CollisionSprite) visibleObstacles.elementAt(o);
            if (obstacle.active) {
                // A hooked tip is moved by the same delta as its anchor, so it stays on a moving
                // obstacle.
                Point2 delta = obstacle.step(timeStep);
                if (obstacle == leftLauncher.anchor) leftLauncher.tip.position.addInPlace(delta);
                if (obstacle == rightLauncher.anchor) rightLauncher.tip.position.addInPlace(delta);
            }

            for(int part = 0; part < this.bodyParts.length; part++) {
                Skeleton bodyPart = this.bodyParts[part];
                // Obstacles marked non-colliding are skipped unless they carry a bonus, so pickups
                // still trigger while passing through. Collected obstacles are bonuses that were
                // already picked up.
                if ((obstacle.noCollide && obstacle.bonus == 0) || obstacle.collected) continue;
                // Cheap fixed-point bounding-box rejection before any polygon test.
                if (bodyPart.maxX < obstacle.fixedLeft || bodyPart.minX > obstacle.fixedRight ||
                    bodyPart.maxY < obstacle.fixedTop || bodyPart.minY > obstacle.fixedBottom) {
                    continue;
                }
                // Collision detected
                if(obstacle.bonus!=0){
                    // bonus objects
                    if (obstacle.bonus == 1000000) { // level goal
                        // Clearing the bonus makes the goal fire endLevel only once.
                        obstacle.bonus = 0; // Prevent multiple triggers
                        Main.currentGame.endLevel(true);
                    } else {
                        // Any other bonus adds its value; 100 counts as a coin. The label appears
                        // at the obstacle's centroid.
                        this.score += obstacle.bonus;
                        obstacle.collected = true; // Prevent further collisions with this object
                        if (obstacle.bonus == 100) {
                            this.coinCount--; // Decrement coin counter
                            this.coinScore += 100;
                        }
                        this.floatingTexts.addElement(new ScoreRecord(this,"+" + obstacle.bonus,obstacle.centroid.x,obstacle.centroid.y));
                        this.updateIndexBounds();
                    }
                }
                else if (bodyPart == this.torso && this.canContinue) {
                    // Two passes: torso vertices against the obstacle, then obstacle corners
                    // inside the torso.
                    for(int i = 0; i < bodyPart.points.length; i++) {
                        if ( !bodyPart.points[i].isInsidePolygon(obstacle.points) ) {
                            // Point outside the obstacle: find the obstacle edge its path crossed
                            int j = obstacle.points.length - 1;
                            for(int k = 0; k < obstacle.points.length; j = k++) {
                                if ( Point2.segmentsIntersect(bodyPart.originalPoints[i], bodyPart.points[i],obstacle.points[j] , obstacle.points[k]) ) {
                                    // Direction of the point respect to the barycenter
                                    long direc = Point2.subtract(bodyPart.centroid, bodyPart.points[i] ).angle();
                                    // Direction of the normal of the intersecting segment
                                    long revdirec = Point2.subtract(obstacle.points[j],obstacle.points[k]).angle() - (FixedMath.PI_VALUE >> 1);
                                    // The edge normal is turned by PI when it is more than a
                                    // quarter turn from the direction from the vertex to the torso
                                    // centroid.
                                    if (FixedMath.abs(FixedMath.wrapAngle(revdirec - direc)) > FixedMath.PI_VALUE / 2L) {
                                        revdirec -= FixedMath.PI_VALUE;
                                    }
                                    // Point to segment distance gives the strength of the push
                                    long penalty = Math.abs( obstacle.segments[k].cross( Point2.subtract(bodyPart.points[i],obstacle.points[k]) ) );
                                    bodyPart.translate( Point2.fromPolar(penalty, revdirec) );
                                    break;
                                }
                            }
                        }
                        else {
                            // Searching closest side
                            long min       = bodyPart.radius;
                            int  minIndex  = 0;
                            for(int j = 0; j < obstacle.segments.length; j++) {
                                long dist  = Math.abs( obstacle.segments[j].cross( Point2.subtract(bodyPart.points[i],obstacle.points[j])  ) );
                                if (dist < min) {
                                    min  = dist;
                                    minIndex = j;
                                }
                            }
                            // j is the point before minIndex, which makes (j, minIndex) the edge
                            // that segments[minIndex] describes.
                            int j = minIndex == 0 ? obstacle.segments.length-1 : minIndex -1;
                            // Direction of the point respect to the barycenter
                            long direc = Point2.subtract(bodyPart.centroid, bodyPart.points[i]).angle();
                            // Direction of the normal of the segment
                            long revdirec = Point2.subtract(obstacle.points[minIndex],obstacle.points[j]).angle() - (FixedMath.PI_VALUE >> 1);
                            if (FixedMath.abs(FixedMath.wrapAngle(revdirec - direc)) > FixedMath.PI_VALUE / 2L) {
                                revdirec -= FixedMath.PI_VALUE;
                            }
                            // Nearest side distance gives the strength of the push
                            bodyPart.translate( Point2.fromPolar(min,revdirec) );
                            // Besides the position push, the contact point gets a velocity
                            // response along the unit normal.
                            bodyPart.resolveContact(bodyPart.points[i],Point2.fromPolar(FixedMath.ONE,revdirec),timeStep);
                        }
                    }

                    for(int i = 0; i < obstacle.points.length; i++) {
                        if ( obstacle.points[i].isInsidePolygon(bodyPart.points) ) {
                            // Searching closest side
                            long min       = bodyPart.radius;
                            int  minIndex  = 0;
                            int  minIndex2 = 0;
                            // k trails j, so each pass examines the torso edge from point k to
                            // point j.
                            int  k         = bodyPart.points.length-1;
                            for(int j = 0; j < bodyPart.points.length; k = j++) {
                                Point2 edge = Point2.fromPolar(FixedMath.ONE,Point2.subtract(bodyPart.points[j],bodyPart.points[k]).angle());
                                long   dist   = Math.abs( edge.cross(Point2.subtract( obstacle.points[i],bodyPart.points[k] ) ) );
                                if (dist < min) {
                                    min  = dist;
                                    minIndex = k;
                                    minIndex2 = j;
                                }
                            }
                            // Direction of the point respect to the obstacle position
                            long direc = Point2.subtract(obstacle.centroid, obstacle.points[i]).angle();
                            // Direction of the normal of the segment
                            long revdirec = Point2.subtract(bodyPart.points[minIndex],bodyPart.points[minIndex2]).angle() - (FixedMath.PI_VALUE >> 1);
                            // Here the flip is the other way round: the normal is turned by PI
                            // when it is within a quarter turn of the direction to the obstacle's
                            // centroid.
                            if (FixedMath.abs(FixedMath.wrapAngle(revdirec - direc)) < FixedMath.PI_VALUE / 2L) {
                                revdirec -= FixedMath.PI_VALUE;
                            }

                            bodyPart.resolveContact(obstacle.points[i],Point2.fromPolar(FixedMath.ONE,revdirec),timeStep);
                            bodyPart.translate( Point2.fromPolar(min,revdirec) );
                        }
                    }
                }
            }
        }
        // Bomb hits are checked on the torso and, recursively, on every part jointed to it; an
        // exception is logged and the frame goes on.
        try{
            handleCollisions(this.torso);
        }
        catch(Exception e){e.printStackTrace();}


        // Launcher timers use the clamped frame time, so a 200 ms hitch adds only 50 ms.
        updateLauncher(leftLauncher,frameTime);
        updateLauncher(rightLauncher,frameTime);

        // add obstacles coming into view and drop those leaving it
        cullObjects();
        // spawn a falling bomb
        if (difficulty > 0 && GameScreen.stateTime - lastBombTime >= bombInterval) {
            CollisionSprite bomb = new CollisionSprite(bombPrototype);
            // A random screen column minus cameraX gives a world x. Example: cameraX -600 and a
            // random 100 give world x 700, drawn at screen x 100; y -10 starts just above the top.
            int spawnX = randomInt(this.screenWidth) - cameraX;
            bomb.translate(new Point2(FixedMath.fromInt(spawnX),FixedMath.fromInt(-10L)));
            bombs.addElement(bomb);
            lastBombTime = GameScreen.stateTime;
        }

        // move falling bombs
        for(int i = 0; i < bombs.size(); i++) {
            CollisionSprite bomb = (CollisionSprite)bombs.elementAt(i);
            // Bombs move by bombVelocity times timeStep each frame. That is a steady 10 px/s to the
            // left and 50 px/s down.
            bomb.translate(Point2.scale(bombVelocity, timeStep));
            // remove if off screen
            if (bomb.centroid.y >= this.world.bottomLimit<<1) {
                bombs.removeElementAt(i);
            }
        }
        // update blood particles
        for(int i = 0; i < particles.size(); i++) {
            CollisionSprite particle = (CollisionSprite)particles.elementAt(i);
            // Particles are stepped by the world physics, so they fall under gravity.
            particle.step(timeStep,world);
            // remove if off screen
            if (particle.centroid.y >= this.world.bottomLimit<<1) {
                particles.removeElementAt(i);
            }
        }
        // update floating texts
        for(int i = 0; i < floatingTexts.size(); i++) {
            ScoreRecord text = (ScoreRecord)floatingTexts.elementAt(i);
            // Example: -100 px/s times 0.05 s moves the label up 5 px a frame.
            text.y += FixedMath.mul(textRiseSpeed,timeStep);// rise
            // remove if lifetime expired
            if (GameScreen.stateTime - text.createdTime >= textLifetime) {
                floatingTexts.removeElementAt(i);
            }
        }
        // check win/lose conditions
        if(constrain) {
            if (this.health <= 0)
                Main.currentGame.endLevel(false);

            // Example: 240 px screen and camera at 1000 px end the attempt once the torso is left
            // of x 520.
            if (this.torso.centroid.x < this.cameraTargetX - ( this.screenWidthFixed <<1) ) { // ragdoll fell far behind the camera
                Main.currentGame.endLevel(false);
            }

            // Lost when more than three level heights down, neither launcher hooked and still
            // moving down.
            if (this.torso.centroid.y > this.world.bottomLimit*3 && this.leftLauncher.mode != 2 && this.rightLauncher.mode != 2 && this.torso.velocity.y > 0L) {  // falling out of the level while not hooked
                Main.currentGame.endLevel(false);
            }
            // above the top boundary: stop rising
            if (this.torso.centroid.y < this.world.startLimit-( this.world.bottomLimit / 2L) && this.torso.velocity.y < 0L) {
                this.torso.velocity.y = 0L;
            }

            // Quarter of the level reached. Example: endLimit 2000 px and torso at 1100 px give 4
            // × 1100 / 2000 = 2.
            int currentDistance = (int)( 4 * this.torso.centroid.x / this.world.endLimit );
            // win when the end of the level is reached
            if (currentDistance >= 4) {
                Main.currentGame.endLevel(true);
            } else
            // otherwise remember each newly reached quarter as checkpoint
            if (currentDistance > bestDistance) {
                bestDistance = currentDistance;
                bestPosition = new Point2(this.torso.centroid);
                if (this.torso.centroid.y > this.world.bottomLimit)
                    bestPosition.y = 0L;
            }

            // camera
            if (this.world.endLimit - this.cameraTargetX > this.screenWidthFixed) {
                if (difficulty == 2) {
                    // scrollSpeed is whole pixels per second, so times fixed-point seconds it is a
                    // fixed-point distance. Example: 40 px/s over 0.05 s moves 2 px.
                    this.cameraTargetX += scrollSpeed * timeStep; // automatic scrolling
                }

                // keep the ragdoll in the left half of the screen
                if (difficulty > 1 && torso.centroid.x - cameraTargetX > screenWidthFixed / 2L) {
                    this.cameraTargetX = torso.centroid.x - screenWidthFixed / 2L;
                }
            } else {
                this.cameraTargetX = this.world.endLimit - this.screenWidthFixed;
            }
            // accumulate score for distance traveled
            if (torso.centroid.x > lastDistance) {
                // Points come from lastDistance as it was before this frame's update. Example: 95
                // px gives step 9; after step 7, two points are added.
                int scoreStep = FixedMath.toInt(lastDistance) / 10; // score for distance traveled in chunks of 10px
                score += (scoreStep - lastScoreStep);
                lastScoreStep = scoreStep;
                lastDistance = torso.centroid.x;
            }
        }

        // This runs even without constrain: far below the level the torso stops moving sideways.
        if (torso.centroid.y > world.bottomLimit*3) { this.torso.velocity.x = 0; }
        // Joint constraints run last, after every movement and contact push of this frame.
        torso.applyConstraints(timeStep);
        head.applyConstraints(timeStep);
        leftUpperArm.applyConstraints(timeStep);
        rightUpperArm.applyConstraints(timeStep);
        leftThigh.applyConstraints(timeStep);
        rightThigh.applyConstraints(timeStep);
        if (bottomTorso != null) bottomTorso.applyConstraints(timeStep);
        if (guts != null) guts.applyConstraints(timeStep);
    }

    /**
     * For this part, handles at most one bomb, then recomputes canContinue and recurses into the
     * part's child bones, so each hit part is processed once per frame.
     */
    private void handleCollisions(Skeleton part) {
        // bomb hits: only the first bomb touching this part is handled
        for(int i = 0; i < this.bombs.size(); i++) {
            CollisionSprite bomb = (CollisionSprite)this.bombs.elementAt(i);
            // Same fixed-point bounding-box test as for obstacles.
            if (part.maxX < bomb.fixedLeft || part.minX > bomb.fixedRight ||
                part.maxY < bomb.fixedTop || part.minY > bomb.fixedBottom)
                continue;
            this.bombs.removeElementAt(i);
            // blood particles flying in random directions
            for(int j = 0; j < particleCount; j++) {
                // 100 steps of PI/50 cover a full turn; example: 25 gives PI/2.
                long angle = randomInt(100) * (FixedMath.PI_VALUE / 50L); // random angle in [0, 2*pi)
                CollisionSprite piece = new CollisionSprite(this.particlePrototype);
                // The prototype sits at the origin, so translating by the bomb centroid puts the
                // particle where the bomb was.
                piece.translate(bomb.centroid);

                // Each particle keeps the hit part's velocity plus a 10 px/s burst in its random
                // direction.
                piece.velocity = Point2.add(part.velocity, Point2.fromPolar(this.particleSpeed,angle));
                particles.addElement(piece);
            }
            // Each arm is a chain torso→leftUpperArm→leftForearm or torso→rightUpperArm→rightForearm.
            // The launchers ride on the forearms. Losing the outer part loses that arm's
            // launcher, so the other launcher becomes active.
            if (part == this.leftForearm) {
                // Losing a forearm detaches it from its upper arm, costs one launching arm and 10
                // health, and activates the other launcher.
                this.leftUpperArm.removeJointTo(this.leftForearm);
                this.handsLeft--;
                this.activeLauncher = this.rightLauncher;
                this.health -= 10;
            } else if (part == this.rightForearm) {
                this.rightUpperArm.removeJointTo(this.rightForearm);
                this.handsLeft--;
                this.activeLauncher = this.leftLauncher;
                this.health -= 10;
            } else if (part == this.leftShin) {
                this.leftThigh.removeJointTo(this.leftShin);
                this.health -= 10;
            } else if (part == this.rightShin) {
                this.rightThigh.removeJointTo(this.rightShin);
                this.health -= 10;
            } else if (part == this.leftUpperArm) {
                this.torso.removeJointTo(this.leftUpperArm);
                // The upper arm counts as a lost hand only if its forearm was still attached.
                // Example: forearm hit first takes handsLeft from 2 to 1, then the upper arm
                // leaves it at 1.
                if (this.leftUpperArm.findJointTo(this.leftForearm) != null) {
                    this.handsLeft--;
                }
                this.activeLauncher = this.rightLauncher;
                this.health -= 20;
            } else if (part == this.rightUpperArm) {
                this.torso.removeJointTo(this.rightUpperArm);
                if (this.rightUpperArm.findJointTo(this.rightForearm) != null)
                    this.handsLeft--;
                this.activeLauncher = this.leftLauncher;
                this.health -= 20;
            } else if (part == this.leftThigh) {
                this.torso.removeJointTo(this.leftThigh);
                this.health -= 20;
            } else if (part == this.rightThigh) {
                this.torso.removeJointTo(this.rightThigh);
                this.health -= 20;
            } else if (part == this.head) {
                // The first head hit splits off the top as a free piece; a second hit detaches the
                // head from the torso for 50 health.
                if (this.headPart == null) {
                    // the head loses its top part, which flies off on its own
                    this.head.setGridFrames(GameScreen.loadImage("/img/head.png"), 8, 1, 0);
                    Image imgHeadPart = GameScreen.loadImage("/img/headpart.png");
                    Point2[] point = new Point2[1];
                    // The piece starts half the overlay's size along the head's rotation from the
                    // head's first point and keeps the head's rotation and velocity; it has no
                    // joint, so it flies on its own.
                    point[0] = new Point2(this.head.points[0].x +
                        FixedMath.cos(this.head.rotation) * imgHeadPart.getWidth() / 2L,
                        this.head.points[0].y + FixedMath.sin(this.head.rotation) *
                        imgHeadPart.getHeight() / 2L);
                    this.headPart = new Skeleton(point, FixedMath.ONE);
                    this.headPart.setGridFrames(imgHeadPart, 8, 1, 0);
                    this.headPart.rotation = this.head.rotation;
                    this.headPart.velocity = new Point2(this.head.velocity);
                    this.world.attachBone(this.headPart);
                    this.health -= 20;
                } else {
                    this.torso.removeJointTo(this.head);
                    this.health -= 50;
                }
            } else if (part == this.torso) {
                // torso destruction
                if (this.bottomTorso == null && this.health <= 60) {

                    Point2 b1 = new Point2(this.torso.points[0]);
                    Point2 b2 = new Point2(this.torso.points[1]);
                    Point2 b3 = new Point2(this.torso.points[2]);
                    Point2 b4 = new Point2(this.torso.points[3]);
                    long dx1 = b3.x - b2.x;
                    long dy1 = b3.y - b2.y;
                    // b5 and b6 lie two thirds of the way along the b2→b3 side, offset from b2 and
                    // b1; they form the cut line. Example: b2 (0,0) and b3 (0,30) give b5 (0,20).
                    Point2 b5 = new Point2(b2.x + (dx1 << 1) / 3L, b2.y + (dy1 << 1) / 3L);
                    Point2 b6 = new Point2(b1.x + (dx1 << 1) / 3L, b1.y + (dy1 << 1) / 3L);
                    long dx2 = b5.x - b6.x;
                    long dy2 = b5.y - b6.y;
                    //Save current physical parameters
                    long rotation = this.torso.rotation;
                    Point2 torsoVelocity = new Point2(this.torso.velocity);
                    // joint positions of the attached parts
                    Attachment leftArmJoint = this.torso.findJointTo(this.leftUpperArm);
                    Point2 leftArmAt = leftArmJoint == null ? null : leftArmJoint.getPosition();
                    Attachment rightArmJoint = this.torso.findJointTo(this.rightUpperArm);
                    Point2 rightArmAt = rightArmJoint == null ? null : rightArmJoint.getPosition();
                    Attachment headJoint = this.torso.findJointTo(this.head);
                    Point2 headAt = headJoint == null ? null : headJoint.getPosition();
                    Attachment leftLegJoint = this.torso.findJointTo(this.leftThigh);
                    Point2 leftLegAt = leftLegJoint == null ? null : leftLegJoint.getPosition();
                    Attachment rightLegJoint = this.torso.findJointTo(this.rightThigh);
                    Point2 rightLegAt = rightLegJoint == null ? null : rightLegJoint.getPosition();
                    // The old torso body leaves the world's body list before its pieces are
                    // attached.
                    this.world.bodies.removeElement(this.torso);
                    Point2[] upperSegmentBody = new Point2[]{b1, b2, b5, b6};
                    // Upper piece of mass 2; the arms and head rejoin it with both limits at PI/4.
                    this.torso = new Skeleton(upperSegmentBody, FixedMath.fromInt(2L));
                    this.torso.setGridFrames(GameScreen.loadImage("/img/bodyparttop.png"), 8, 1, 0);
                    this.torso.rotation = rotation;
                    this.torso.velocity = new Point2(torsoVelocity);
                    if (leftArmAt != null) this.torso.addBoneConstrained(this.leftUpperArm, leftArmAt, FixedMath.PI_VALUE / 4L, FixedMath.PI_VALUE / 4L);
                    if (rightArmAt != null) this.torso.addBoneConstrained(this.rightUpperArm, rightArmAt, FixedMath.PI_VALUE / 4L, FixedMath.PI_VALUE / 4L);
                    if (headAt != null) this.torso.addBoneConstrained(this.head, headAt, FixedMath.PI_VALUE / 4L, FixedMath.PI_VALUE / 4L);
                    // The torso field and slot 0 now point to the upper piece, so stepping,
                    // drawing, contact, camera and win checks follow it.
                    this.bodyParts[0] = this.torso;
                    this.world.attachBone(this.torso);
                    Point2[] bb = new Point2[]{ b5, b3, b4, b6 };
                    // The lower piece has no joint to the upper one, so the halves separate; the
                    // legs rejoin it with mirrored limits.
                    this.bottomTorso = new Skeleton(bb, FixedMath.ONE);
                    this.bottomTorso.setGridFrames(GameScreen.loadImage("/img/bodypartbottom.png"), 8, 1, 0);
                    this.bottomTorso.rotation = rotation;
                    this.bottomTorso.velocity = new Point2(torsoVelocity);
                    if (leftLegAt != null) this.bottomTorso.addBoneConstrained(this.leftThigh, leftLegAt, FixedMath.PI_VALUE / 2L, 0L);
                    if (rightLegAt != null) this.bottomTorso.addBoneConstrained(this.rightThigh, rightLegAt, 0L, FixedMath.PI_VALUE / 2L);
                    this.world.attachBone(this.bottomTorso);
                    // guts chain
                    Image img = GameScreen.loadImage("/img/guts.png");
                    int w2 = img.getWidth();
                    int h2 = img.getHeight();
                    int gutsMass = 1;
                    this.guts = new Skeleton(makeRect(FixedMath.toInt(b6.x + dx2 / 3L), FixedMath.toInt(b6.y + dy2 / 3L), w2, h2, FixedMath.ONE));
                    this.guts.setGridFrames(img, 8, 1, 0);
                    // dx2 and dy2 are the cut line from b6 to b5; example: b6 (30,20) and b5
                    // (0,20) put the guts at x 20.
                    this.torso.addBone(this.guts, new Point2(b6.x + dx2 / 3L, b6.y + dy2 / 3L));
                    this.world.attachBone(this.guts);
                    this.gutsRight = new Skeleton(makeRect(FixedMath.toInt(b6.x + dx2 / 3L) + w2 * 3 / 4, FixedMath.toInt(b6.y + dy2 / 3L), w2, h2, FixedMath.fromInt(gutsMass)));
                    // gutsRight reuses the guts frames with render mode 2 and hangs from the first
                    // piece near its far edge.
                    this.gutsRight.renderMode = 2;
                    this.gutsRight.frames = this.guts.frames;
                    this.guts.addBone(this.gutsRight, new Point2(b6.x + dx2 / 3L + FixedMath.fromInt(w2 * 7 / 8), b6.y + dy2 / 3L + FixedMath.fromInt(h2 / 2)));
                    this.world.attachBone(this.gutsRight);
                    // gutsLeft hangs from the torso at two thirds along the cut line, also reusing
                    // the guts frames.
                    this.gutsLeft = new Skeleton(makeRect(FixedMath.toInt(b6.x + (dx2 << 1) / 3L), FixedMath.toInt(b6.y + (dy2 << 1) / 3L), w2, h2, FixedMath.fromInt(gutsMass)));
                    this.gutsLeft.renderMode = 2;
                    this.gutsLeft.frames = this.guts.frames;
                    this.torso.addBone(this.gutsLeft, new Point2(b6.x + (dx2 << 1) / 3L, b6.y + (dy2 << 1) / 3L));
                    this.world.attachBone(this.gutsLeft);
                    this.health -= 30;
                } else {
                    this.health -= 10;
                }
            }
            // Only the first overlapping bomb is handled per call.
            break;
        }

        // once neither arm is complete the torso no longer reacts to obstacles
        boolean leftHandFree = true;
        boolean rightHandFree = true;
        if (this.torso.findJointTo(this.leftUpperArm) != null && this.leftUpperArm.findJointTo(this.leftForearm) != null) {
            leftHandFree = false; // left arm is complete
        }
        if (this.torso.findJointTo(this.rightUpperArm) != null && this.rightUpperArm.findJointTo(this.rightForearm) != null) {
            rightHandFree = false; // right arm is complete
        }
        if (leftHandFree && rightHandFree) {
            this.canContinue = false;
        }
        // Recursively iterating through all child Skeletons
        for(int i = 0; i < part.bones.size(); i++)
            handleCollisions((Skeleton)part.bones.elementAt(i));

    }

    // ── Launcher collision/state handler ───────────────────────────────────────

    /**
     * Advances a single launcher's state one frame:
     * <ul>
     *   <li>State 0 (attached): the tip follows the tether end.</li>
     *   <li>State 1 (flying): if the tip's path crosses an edge of a visible
     *       obstacle, the launcher switches to state 2 hooked on it. After
     *       {@link #launchTimeout} ms it falls back to state 0.</li>
     *   <li>State 2 (hooked): after {@link #pullTimeout} ms it falls back to
     *       state 0.</li>
     * </ul>
     *
     * @param launcher state object for one side
     * @param frameTime elapsed time in milliseconds
     */
    private void updateLauncher(Rope launcher, int frameTime) {
        // Does nothing for a missing launcher.
        if (launcher == null) return;

        switch(launcher.mode) {
            case 0: // attached to hand : tip follows the tether end
                // In hand the tip is snapped to the tether's first point each frame.
                launcher.tip.position = new Point2(launcher.tether.getPointA());
                launcher.time += frameTime;
                break;

            case 1:
                Node tip = launcher.tip;
                // flying freely : test collision with all visible obstacles
                for (int i = 0; i < visibleObstacles.size(); i++) {
                    CollisionSprite obs = (CollisionSprite) visibleObstacles.elementAt(i);
                    // Only a tip whose last-frame position was outside an obstacle can hook it,
                    // when its path from origin to position crosses one of its edges; the first
                    // obstacle in visible order that it hits wins.
                    if (!tip.origin.isInsidePolygon(obs.points)) {
                        CollisionSprite collision = null;
                        int j = obs.points.length - 1;
                        for (int k = 0; k < obs.points.length; j = k++) {
                            if (Point2.segmentsIntersect(tip.origin, tip.position,obs.points[j],obs.points[k])) {
                                collision = obs; break;
                            }
                        }

                        if (collision != null) {
                            // collision : hook on the obstacle
                            setLauncherMode(launcher, 2);
                            launcher.anchor = collision;
                            break;
                        }
                    }
                }
                // check timeout
                if (launcher.time >= launchTimeout) {
                    setLauncherMode(launcher, 0);
                    return;
                }
                launcher.time += frameTime;
                return;

            case 2:
                // check timeout
                if (launcher.time >= pullTimeout) {
                    setLauncherMode(launcher, 0);
                    return;
                }
                launcher.time += frameTime;
                return;

            default:
                break;
        }
    }

    // ── Obstacle culling ───────────────────────────────────────────────────────

    /**
     * Adds obstacles from the full, left-edge sorted obstacle list as they
     * come into view and removes visible ones that have left it.
     *
     * <p>{@link #nextObstacleIndex} points at the next obstacle to the right,
     * {@link #prevObstacleIndex} at the next one to the left. The visible list
     * is kept ordered by level order; {@link #updateIndexBounds()} recalculates
     * the bounds after each change.</p>
     */
    private void cullObjects() {
        // add an obstacle coming into view on the right
        if (this.nextObstacleIndex >= 0 && this.obstacles[nextObstacleIndex].left < -cameraX + (screenWidth << 1)) {
            for(int i = this.visibleObstacles.size() - 1; i >= 0; i--) {
                CollisionSprite obs = (CollisionSprite)this.visibleObstacles.elementAt(i);
                // The visible list is kept in file order (fileOrder) rather than by x, so
                // obstacles keep the draw order they had in the level file.
                if (obs.fileOrder >= this.obstacles[this.nextObstacleIndex].fileOrder) {
                    if (i != 0) {
                        continue;
                    } else {
                        this.visibleObstacles.insertElementAt(this.obstacles[this.nextObstacleIndex],0);
                    }
                } else {
                    this.visibleObstacles.insertElementAt(this.obstacles[this.nextObstacleIndex],i+1);
                }
                break;
            }
            // An empty list takes the obstacle directly.
            if (this.visibleObstacles.size() == 0) {
                this.visibleObstacles.addElement(this.obstacles[this.nextObstacleIndex]);
            }
            updateIndexBounds();
            // After the last obstacle is added nothing remains on the right, marked by -1.
            if (this.obstacles.length-1 == this.nextObstacleIndex) {
                this.nextObstacleIndex = -1;
            } else {
                this.nextObstacleIndex++;
            }
        }
        // add an obstacle coming into view on the left
        if (this.prevObstacleIndex >= 0 && this.obstacles[prevObstacleIndex].right > -cameraX - screenWidth) {
            for(int i = 0; i < this.visibleObstacles.size(); i++) {
                CollisionSprite obs = (CollisionSprite)this.visibleObstacles.elementAt(i);
                // Walking from the front, it goes before the first entry with a higher fileOrder,
                // or at the end.
                if (obs.fileOrder <= this.obstacles[this.prevObstacleIndex].fileOrder) {
                    if (i != this.visibleObstacles.size() - 1) {
                        continue;
                    } else {
                        this.visibleObstacles.insertElementAt(this.obstacles[this.prevObstacleIndex],i+1);
                    }
                } else {
                    this.visibleObstacles.insertElementAt(this.obstacles[this.prevObstacleIndex],i);
                }
                break;
            }
            if (this.visibleObstacles.size() == 0) {
                this.visibleObstacles.addElement(this.obstacles[this.prevObstacleIndex]);
            }
            updateIndexBounds();
            this.prevObstacleIndex--;
        }
        // cull obstacles that have scrolled off the left side of the screen
        if (this.minIndex >= 0 && ((CollisionSprite)this.visibleObstacles.elementAt(this.minIndex)).right <= -cameraX - screenWidth) {
            this.visibleObstacles.removeElementAt(this.minIndex);
            this.prevObstacleIndex++;
            updateIndexBounds();
        }
        // cull obstacles that have scrolled off the right side of the screen
        if (this.maxIndex < 0 || ((CollisionSprite)this.visibleObstacles.elementAt(this.maxIndex)).left < -cameraX + (screenWidth << 1)) return;

        this.visibleObstacles.removeElementAt(this.maxIndex);
        // nextObstacleIndex steps back so the removed obstacle is the next to add; from -1 it goes
        // to the last index.
        if (this.nextObstacleIndex == -1) {
            this.nextObstacleIndex = this.obstacles.length - 1;
        } else {
            this.nextObstacleIndex--;
        }
        updateIndexBounds();
    }

    // ── Rendering ──────────────────────────────────────────────────────────────
    /**
     * Renders one frame.
     * The painting pipeline is split into several stages:
     * <ul>
     *   <li>Background and scrolling images</li>
     *   <li>Camera position</li>
     *   <li>Visible obstacles</li>
     *   <li>Ragdoll body parts</li>
     *   <li>Launchers</li>
     *   <li>Level title</li>
     *   <li>HUD</li>
     * </ul>
     *
     * @param g Graphics device to paint into
     *
     */
    public final void paint(Graphics g) {
        int scrollingCount ;
        // Static time used by the sprite animations.
        SpriteBody.elapsedTime = GameScreen.stateTime;
        //paint background
        g.setColor(this.bgColor);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.topBackground != null) {
            // Backgrounds are tiled across the screen without scrolling; example: 240 / 100 + 1
            // gives three tiles at x 0, 100 and 200.
            scrollingCount = this.screenWidth / this.topBackground.getWidth() + 1;
            for(int j = 0; j < scrollingCount; j++) {
                g.drawImage(this.topBackground,this.topBackground.getWidth()*j,0,0);
            }
        }
        if (this.bottomBackground != null) {
            scrollingCount = this.screenWidth / this.bottomBackground.getWidth() + 1;
            for(int j = 0; j < scrollingCount; j++) {
                // This strip hangs from the bottom edge of the screen.
                g.drawImage(this.bottomBackground,this.bottomBackground.getWidth()*j, this.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
            }
        }
        // camera
        if (this.difficulty <= 1) {
            if (this.levelWidth > this.screenWidth) {
                // Example: 240 px screen, 2000 px level, torso at x 100 gives cameraX 60 - 100 =
                // -40; with the torso at x 30 it would be 30 and is clamped to 0.
                this.cameraX = this.screenWidth / 4 - FixedMath.toInt(this.torso.centroid.x);
                if (this.screenWidth - this.cameraX > this.levelWidth) {
                    this.cameraX = this.screenWidth - this.levelWidth;
                } else if (this.cameraX > 0) {
                    this.cameraX = 0;
                }
            } else {
                this.cameraX = (this.screenWidth - this.levelWidth) / 2;
            }
        } else {
            // At difficulty 2 and above the camera follows cameraTargetX from update.
            this.cameraX = -FixedMath.toInt(this.cameraTargetX);
        }
        if (this.levelHeight <= this.screenHeight) {
            // A level no taller than the screen is aligned to the bottom of the screen.
            this.cameraY = this.screenHeight - this.levelHeight;
        } else {
            // Otherwise the torso is held three quarters down, clamped to the level. Example: 320
            // px screen, 600 px level, torso at y 500 gives cameraY -260.
            this.cameraY = this.screenHeight * 3 / 4 - FixedMath.toInt(this.torso.centroid.y);
            if (this.screenHeight - this.cameraY > this.levelHeight) {
                this.cameraY = this.screenHeight - this.levelHeight;
            }
            if (this.cameraY > 0) {
                this.cameraY = 0;
            }
        }
        //obstacle
        for(int j = 0; j < this.visibleObstacles.size(); j++) {
            CollisionSprite obstacle = (CollisionSprite)this.visibleObstacles.elementAt(j);
            // Collected bonuses are no longer drawn.
            if(!obstacle.collected){
                obstacle.draw(g,this.cameraX, this.cameraY);
            }
        }

        for(int j = 0; j < this.bodyParts.length; j++) {// ragdoll
            this.bodyParts[j].draw(g, this.cameraX, this.cameraY);
        }
        if (this.headPart != null) { this.headPart.draw(g, this.cameraX, this.cameraY); }
        if (this.bottomTorso != null) { this.bottomTorso.draw(g, this.cameraX, this.cameraY); }
        if (this.guts != null) { this.guts.draw(g, this.cameraX, this.cameraY); }
        if (this.gutsRight != null) { this.gutsRight.draw(g, this.cameraX, this.cameraY); }
        if (this.gutsLeft != null) { this.gutsLeft.draw(g, this.cameraX, this.cameraY); }
        // falling bombs
        for(int j = 0; j < this.bombs.size(); j++) {
            CollisionSprite bomb = (CollisionSprite)this.bombs.elementAt(j);
            bomb.draw(g, this.cameraX, this.cameraY);
        }
        // blood particles, rotated along their drift
        for(int j = 0; j < this.particles.size(); j++) {
            CollisionSprite particle = (CollisionSprite)this.particles.elementAt(j);
            // Particles are drawn rotated to their velocity's angle.
            particle.drawAtTime(g, particle.velocity.angle(), this.cameraX, this.cameraY);
        }
        // floating texts
        for(int j = 0; j < this.floatingTexts.size(); j++) {
            ScoreRecord text = (ScoreRecord)this.floatingTexts.elementAt(j);
            // Label positions are fixed point, converted to pixels and offset by the camera.
            GameScreen.fontSmallWhite.drawString(g, text.label, FixedMath.toInt(text.x)+this.cameraX,FixedMath.toInt(text.y)+this.cameraY,Graphics.BOTTOM|Graphics.HCENTER);
        }

        if (this.leftLauncher != null) leftLauncher.draw(g, cameraX, cameraY,ropeColor);
        if (this.rightLauncher != null) rightLauncher.draw(g, cameraX, cameraY,ropeColor);

        // level title (world and level name), shown for 3 seconds after the start
        if (this.showLevelTitle) {
            // The title still draws on the frame its flag clears.
            if (GameScreen.stateTime - this.titleStartTime > 3000L) {
                this.showLevelTitle = false;
            }
            // World name sits just above the screen centre and the level name just below it.
            if (this.levelNumber > 0)
                GameScreen.fontBigWhite.drawString(g,this.worldLabel,  this.screenWidth/2,  this.screenHeight/2, Graphics.BOTTOM|Graphics.HCENTER);
            GameScreen.fontBigWhite.drawString(g,this.levelLabel,  this.screenWidth/2,  this.screenHeight/2, Graphics.TOP|Graphics.HCENTER);
        }
        int barWidth;
        int healthWidth = healthImage.getWidth();
        int barHeight = barImage.getHeight();
        int scaleHeight = barScaleImage.getHeight();
        int scaleYOffset = (barHeight-scaleHeight)/2;
        // markerOffset equals the scale width from initScreen, so the pointer moves over the whole
        // scale.
        int markerOffset = screenWidth-4-(barWidth=barImage.getWidth());

        int localClip = barWidth+2;
        // Example: 176 px scale and torso halfway through the level give 88; past the end it is
        // held at 176.
        int scaleOffset = (int) (markerOffset * torso.centroid.x / world.endLimit); // marker position based on distance traveled
        if (scaleOffset > markerOffset) {
            scaleOffset = markerOffset;
        }

        g.drawImage(barImage,0, barHeight/2,Graphics.VCENTER|Graphics.LEFT);
        g.drawImage(barScaleImage,localClip, scaleYOffset,0);
        // The health image is clipped to a width matching health. Example: 50 px image at 60
        // health shows 30 px.
        g.setClip(barWidth/4, 0,healthWidth*health/100, screenHeight);
        g.drawImage(healthImage,barWidth/4, barHeight/2,Graphics.VCENTER|Graphics.LEFT);
        // The progress strip is revealed up to the pointer.
        g.setClip(localClip+2, 0, scaleOffset, screenHeight);
        g.drawImage(barPartImage,localClip, scaleYOffset + scaleHeight/2,Graphics.VCENTER|Graphics.LEFT);
        g.setClip(localClip, 0, markerOffset, screenHeight);
        g.drawImage(distPointer,localClip + scaleOffset+1, 0, Graphics.TOP|Graphics.HCENTER);
        // Clip restored to the full screen for later drawing.
        g.setClip(0,0,screenWidth,screenHeight);
        // Score is centred below the bar.
        GameScreen.fontBigGreen.drawString(g,""+score, this.screenWidth/2, barHeight, Graphics.TOP|Graphics.HCENTER);
    }
}
