/*
 * Runs the whole game on one full-screen canvas: the constructor starts a thread that loads the
 * base data, plays the start-up screens and then repaints roughly every 83 ms until screenState
 * becomes 0. Each paint runs one frame, with renderFrame calling the update-and-draw routine of
 * the current screen state, and key events arrive as bit masks that renderFrame turns into
 * per-frame presses. Actors, tile maps, camera, a byte-code cutscene interpreter and checkpoint
 * data live in static fields shared by all methods, and menus use a small stack of screen, menu
 * and cursor. Levels load one step per frame on the loading screen from packed resource files, and
 * progress is kept in a three-byte record store entry.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Set by the constructor to the canvas being built; static code such as repaintNow and
     * runMainLoop reaches repaint, serviceRepaints and pendingRedraw through it.
     */
    private static GameScreen instance;
    /**
     * Shared generator for initSnow and initStarfield. nextInt() % n can be negative, so those
     * callers either take Math.abs or let drawSnow wrap the result.
     */
    public static Random random = new Random();
    /**
     * Read from the MIDlet-Version application property in loadGameData; updateTextPages splices
     * it in place of the '*' on the second about page.
     */
    public static String appVersion;
    /**
     * Selects the per-frame routine in renderFrame: 1 flame intro, 2 promo, 4 logo, 5 main menu, 6
     * loading, 7 press-a-key, 8 play, 9 pause menu, 11 text pages, 19 and 20 splash screens.
     * Setting it to 0 ends runMainLoop, which then saves and destroys the MIDlet.
     */
    public static int screenState;
    /**
     * Per-screen step counter. Most screens repaint their static parts when it is 0 or less and
     * then raise it, so writing 0 asks for a full redraw on the next frame; the pause menu uses -1
     * because it increments before testing for 0.
     */
    public static int screenStep;
    /**
     * Raised by hideNotify and cleared by showNotify; waitFrames and runMainLoop spin without
     * repainting while it is set.
     */
    public static boolean paused = false;
    /**
     * Re-entry guard for paint: a paint that starts while another is still running returns at
     * once.
     */
    public static boolean painting = false;
    public static Sprite logoSprite;
    public static Sprite introSprite;
    /**
     * Glyph sprite shared by many callers, e.g. for the menu arrows and resource strings; its
     * paletteIndex is set before each use for that reason.
     */
    public static Sprite textSprite;
    /**
     * Sprite slots 0..29, one per 4-byte spriteIndex record. As drawn in this class, slot 27 holds
     * the speaker and hint pictures, 28 the logo frames and 29 the HUD frames.
     */
    public static Sprite[] spriteBank = new Sprite[30];
    /**
     * Tile sprite /t<levelType>, kept only between loading steps 10 and 13; step 13 turns it into
     * foreImages and drops it.
     */
    public static Sprite foreTileSprite;
    /**
     * Loaded once from /ts in loadGameData and kept for all levels; drawBackTiles draws the fixed
     * background from it.
     */
    public static Sprite backTileSprite;
    /**
     * The actor the camera follows; spawnActors creates it from the placement record whose flags
     * have bit 0x20000, and clearActors nulls it.
     */
    public static Actor hero;
    /**
     * 0 during normal play; 1 once a loss is signalled (command 249 with 0, or 248 with the hero
     * dead), which updateGameplay turns into 2 as it opens the continue prompt. Pausing and
     * command 248 act only while it is 0.
     */
    public static int scriptState;
    // key sequence that unlocks the cheat keys on the main menu
    private static int[] konamiKeys = { 262144, 524288, 2, 512, 256, 8, 4, 128, 524288 };
    /**
     * Number of konamiKeys steps matched so far on main menu 0. Through mapKeyCode the entries are
     * the keys *, #, 1, 9, 8, 3, 2, 7, #; a frame with any other new key resets the count, and the
     * ninth match sets cheatUnlocked.
     */
    private static int konamiIndex;
    /**
     * Once set, keys 7 and 9 in play refill health and skip to the next chapter (see
     * updateGameplay); unlocking also raises maxChapter to 8.
     */
    private static boolean cheatUnlocked;
    /**
     * Counts down once per paint; on reaching 0 the paint forces a full redraw (dirtyFlags -1,
     * screenStep 0) and restarts at 10, so screens that redraw in parts are repainted whole every
     * 10 frames.
     */
    private int blinkTimer;
    /**
     * Set to 10 by pauseGame and showNotify; while it runs, blinkTimer is pinned to 0 so each of
     * those paints redraws the whole screen.
     */
    private int pauseTimer;
    /**
     * Set by pauseGame and showNotify; the next paint resets the screen and moves live play into
     * the pause menu, and runMainLoop skips its frame delay while it is set.
     */
    private boolean pendingRedraw;
    /**
     * Set by showNotify so that the next paint restores the music position remembered when the
     * canvas was hidden.
     */
    private boolean needsRefresh;
    /**
     * Graphics of the paint in progress. renderFrame sets it and nulls it afterwards, so the
     * drawing helpers that use it work only inside paint.
     */
    public static Graphics screenGraphics;
    public static Image splashImage = null;
    /**
     * Layer-0 actors, at most 64; drawn behind the other actors and given new frames only when the
     * view scrolls.
     */
    public static Actor[] backgroundActors;
    public static int backgroundCount;
    /**
     * All other live actors, at most 200, in registration order. updateActors drops entries marked
     * with state bit 0x1000 and closes the gaps.
     */
    public static Actor[] actors;
    public static int actorCount;
    /**
     * Subset of actors with flag bit 0x80000. unregisterActor removes by swapping in the last
     * entry, so order is not kept.
     */
    public static Actor[] triggerActors;
    public static int triggerCount;
    /**
     * Subset of actors whose flags equal 8388633 exactly; registerActor adds to it and clearActors
     * empties it.
     */
    public static Actor[] specialActors;
    public static int specialCount;
    /**
     * Actor placement records of the current level (level resource 3), read by spawnActors.
     */
    public static byte[] levelScript;
    /**
     * Id counter for placed actors. spawnActors sets it to 0, so records get ids 1, 2, 3... in
     * data order, and to -1 afterwards so actors made later get id -1 and are not recorded as
     * removed.
     */
    public static int nextActorId;
    /**
     * Map width in 16 px tiles, from byte 0 of the level's fore table; a cell index is x + y *
     * mapWidth.
     */
    public static int mapWidth;
    /**
     * Map height in tiles, from byte 1 of the same table.
     */
    public static int mapHeight;
    /**
     * Frame numbers for back-tile values, read from shared resource 63; null for levels without
     * back tiles.
     */
    public static short[] tileTable;
    /**
     * Back-tile values; drawBackTiles reads its first 121 bytes as an 11 by 11 grid.
     */
    public static byte[] backTileMap;
    /**
     * Frame number per fore-tile value, read from the fore table after its 3-byte header; a
     * negative entry leaves that tile without an image.
     */
    public static short[] tileFlags;
    /**
     * One fore-tile value per map cell, used as an index into foreImages.
     */
    public static byte[] foreTileMap;
    /**
     * One byte per cell: bit 0 moves the fore tile from the scroll buffer to the per-frame
     * foreground pass, bits 1..3 hold the tile type read by getTileType. Changes made through
     * setTileFlag are undone when play restarts.
     */
    public static byte[] collisionMap;
    /**
     * True for levels 0..6, which use the fixed 11 by 11 back tile picture and draw every fore
     * tile each frame instead of using the scroll buffer.
     */
    public static boolean hasBackTiles;
    public static Image[] foreImages;
    public static Image[] backImages;
    /**
     * Level whose map and sprites are loaded, or -1. updateLoading compares it with chapterIndex
     * to skip reloading the same level.
     */
    public static int levelIndex;
    /**
     * First byte of the level record. It picks the tile sprite /t<n>; 0 also draws the foreground
     * pass over the scroll buffer and scales script coordinates by 16/22, 1 gives the paged
     * camera, 2 adds snow and passes 256 instead of 5 to Actor.setLevelMode.
     */
    public static int levelType;
    /**
     * Chapter being played; level-select actions 8..16 set it to 0..8, and levelIndex follows it
     * once the level loads.
     */
    public static int chapterIndex;
    /**
     * Chapter the current checkpoint belongs to, or -1 after entering a chapter afresh;
     * restoreCheckpoint acts only when it equals chapterIndex.
     */
    public static int savedChapter;
    /**
     * Highest chapter reached, saved as byte 0. The level-select menu shows entries
     * 1..maxChapter+1, and 0 makes the new-game entry start chapter 0 directly.
     */
    public static int maxChapter;
    /**
     * Chapter the continue entry starts (action 8 + savedProgress), saved as byte 1. -1 means no
     * save and -2 a finished game; any negative value hides continue.
     */
    public static int savedProgress;
    /**
     * Per level: a type byte, a sprite count byte, then that many sprite slot ids;
     * loadOrReleaseSprites skips 2 + count bytes for each earlier level.
     */
    public static byte[] levelRecords;
    /**
     * 37 records of 4 bytes scanned by spawnActors: byte 0 is the placement type, bytes 0..2 read
     * little-endian give the actor flags (so their low byte equals the type) and byte 3 the sprite
     * slot.
     */
    public static byte[] spriteTable;
    /**
     * 4 bytes per sprite slot: group (negative means a shared sprite loaded once from /s,
     * otherwise the /s<group> file), resource index, number of frame-data chunks, and a byte that,
     * when positive, makes the loader call releaseFrame and drop the caches after loading.
     */
    public static byte[] spriteIndex;
    /**
     * Set after the first logo load, so the shared-sprite steps 3..7 of updateLoading run once per
     * session.
     */
    private static boolean spritesLoaded;
    /**
     * Pairs pushed by setTileFlag, old byte first then cell index, and popped by undoTileChanges
     * when play starts or restarts.
     */
    public static short[] undoStack;
    /**
     * Index of the top pushed value, -1 when empty.
     */
    public static int undoTop;
    /**
     * Cutscene to start when cutsceneDelay runs out, -1 for none.
     */
    public static int pendingCutscene;
    /**
     * Frame countdown for pendingCutscene; updateGameplay decrements it and starts the scene once
     * it drops below 0, -1 meaning idle.
     */
    public static int cutsceneDelay;
    /**
     * Frames in a row the hero has been in animation 17 with state bit 0 set; updateCamera ramps
     * an extra offset of up to 48 px over 6 frames from it.
     */
    public static int slideRight;
    /**
     * Same count for animation 17 with state bit 0 clear, shifting the camera the other way.
     */
    public static int slideLeft;
    /**
     * Set by command 254 with argument 1; updateCamera then leaves the target unchanged.
     */
    public static boolean cameraLocked;
    /**
     * False for level type 1: the camera then jumps between whole 176 px pages instead of easing
     * after the hero.
     */
    public static boolean cameraFollow;
    /**
     * Camera goal in 8.8 fixed point, negated: -(x << 8) shows the map from pixel x. renderWorld
     * clamps it and eases cameraX towards it.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Frames of shake left; renderWorld offsets the camera by count/2 px with the sign flipping
     * each frame, and counts down.
     */
    public static int shakeCount;
    public static boolean shakeVertical;
    /**
     * Width in px of the black side bars, 0..32, changed by zoomStep each frame and clamped in
     * renderWorld.
     */
    public static int zoomLevel;
    public static int zoomStep;
    /**
     * Height of the top and bottom bars, 0..8 px, changed by barStep in the same way.
     */
    public static int barHeight;
    public static int barStep;
    /**
     * World viewport on screen, recomputed each frame by computeViewport and used to clip world
     * drawing.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Camera used this frame, in the same negated 8.8 form as cameraTargetX; renderWorld keeps it
     * between -((mapWidth*16 - 176) << 8) and 0.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * 80 snowflakes, allocated by initSnow for level type 2 and dropped when a different level
     * loads.
     */
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowSpeed;
    private static byte[] snowSize;
    /**
     * Toggled by command 230; while false the flakes are still drawn but stand still.
     */
    private static boolean snowEnabled;
    /**
     * Redraw requests: bit 0 the top letterbox bar, bit 1 the bottom bar with subtitle, bit 16 the
     * HUD panel, bits 17 and 18 the two HUD bars; -1 asks for everything. drawHud clears bits
     * 16..31 after drawing.
     */
    public static int dirtyFlags;
    /**
     * Bar length drawn last for the first HUD bar, -1 to force a redraw without blinking.
     */
    public static int prevBar1;
    /**
     * Frames left of the first bar's blink after its value changed; odd values draw the light
     * colours.
     */
    public static int bar1Blink;
    public static int prevBar2;
    public static int bar2Blink;
    /**
     * Hint panel id, -1 when hidden; while a hint shows, the world view shrinks to 172 px.
     */
    public static int hintId;
    /**
     * Picture frame drawn beside the hint, or -1 for none.
     */
    public static int hintSub;
    /**
     * HUD popup frame, -1 for none.
     */
    public static int popupId;
    /**
     * Above 1 a countdown that hides the popup when it reaches 1; 0 or 1 flip each frame for a
     * blinking popup.
     */
    public static int popupFrames;
    /**
     * Aim gauge counter, -1 hides the gauge. Mode 1 lowers it at each swing end and, below 6, each
     * HUD frame; mode 2 lowers it each frame at full meter. Odd values hide the gauge drawing.
     */
    public static int aimTimer;
    /**
     * Gauge value: swing angle -60..60 in mode 1, meter fill 0..38 px in mode 2.
     */
    public static int aimAngle;
    /**
     * Mode 1 input impulse, kept within -1024..1024 and damped by an eighth each frame.
     */
    public static int aimSpin;
    /**
     * Mode 1 swing speed; aimAngle moves by aimVelocity >> 8 each frame.
     */
    public static int aimVelocity;
    /**
     * 1 for the swinging pointer, 2 for the charge meter.
     */
    public static int aimMode;
    /**
     * Scroll position in tiles at the last scrollBuffer call; -1 in both forces a full buffer
     * redraw.
     */
    public static int lastTileY;
    public static int lastTileX;
    /**
     * Scroll position in px at the last scrollBuffer call; renderWorld also compares it to decide
     * whether background actors need new frames.
     */
    public static int lastScrollY;
    public static int lastScrollX;
    /**
     * 12 by 12 tiles of 16 px with wrap-around: tile (i, j) is drawn at (16i mod 192, 16j mod
     * 192), so scrolling only repaints the strips that came into view.
     */
    public static Image bufferImage = Image.createImage(192, 192);
    public static Graphics bufferGraphics = GameScreen.bufferImage.getGraphics();
    /**
     * When FeatureFlags.enabled these alias the scroll buffer; drawBackTiles paints the fixed
     * background into them and drawOverlay copies it to the screen.
     */
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    /**
     * Current item event set by command 200, -1 for none; command 201 clears it and saveCheckpoint
     * stores it.
     */
    public static int pendingItem;
    /**
     * Message code of the result screen; -1 means none is open, otherwise play is frozen while
     * drawResultScreen runs.
     */
    public static int resultCode;
    /**
     * 1 continue prompt, 2 information, 3 game completed, 4 string from table 1, 5 chapter
     * cleared; endResultScreen acts on it.
     */
    public static int resultType;
    /**
     * Animation step: 2..5 draw closing bars, 6 shows the message until a key is pressed.
     */
    public static int resultAnimStep;
    /**
     * Cutscene scripts of the level (level resource 4), read by loadScript and runScript.
     */
    public static byte[] scriptBytes;
    /**
     * True while a cutscene runs; play then stops and updateCutscene drives the scene.
     */
    public static boolean cutsceneActive;
    /**
     * Letterbox animation: 12 and above the bars close over the picture, 2..11 they open, 0 the
     * letterbox is at rest. The script runs only below 12.
     */
    public static int letterboxStep;
    /**
     * Number of the loaded script.
     */
    public static int scriptIndex;
    /**
     * Start of the loaded script's code; updateCutscene lets the skip key act only after the pc
     * has passed it.
     */
    public static int scriptOffset;
    /**
     * Absolute pc the skip key jumps to, or negative when skipping ends the cutscene.
     */
    public static int scriptJumpTarget;
    /**
     * First byte after the loaded script's code.
     */
    public static int scriptEnd;
    /**
     * Position of the next opcode in scriptBytes.
     */
    public static int scriptPc;
    public static int scriptCount;
    /**
     * Frames still to wait before the script runs again, set by opcode 42.
     */
    public static int scriptWait;
    /**
     * Set for the logo backdrop script, which restarts at its end instead of ending; skipping and
     * pausing are disabled for it.
     */
    public static boolean cutsceneLooping;
    /**
     * Camera used while a cutscene runs, in the same negated 8.8 form as cameraX.
     */
    public static int panX;
    public static int panY;
    /**
     * Pan goal and frames left; updateCutscene closes 1/panFrames of the remaining gap each frame.
     */
    public static int panDestX;
    public static int panDestY;
    public static int panFrames;
    /**
     * 256 script-addressed actor slots, created fresh by loadScript and dropped by endCutscene.
     */
    public static Actor[] cutsceneActors;
    /**
     * Picture frame of the current speaker, 255 for no picture.
     */
    public static int speakerId;
    /**
     * Frames until the subtitle is cleared, set by command 2; it counts only while the letterbox
     * is at rest.
     */
    public static int subtitleTimer;
    /**
     * Index of the subtitle line, -1 for none; which table it indexes depends on chapterIndex in
     * drawSubtitle.
     */
    public static int subtitleIndex;
    public static final String[] introDialogue;
    public static final String[] levelDialogue;
    public static final String[] captureLines;
    public static final String[] endingLines;
    /**
     * Saved states of actors with flags 37, 65537 or flag bit 0x200000; entry [0] of each is
     * matched against actorId on restore.
     */
    public static int[][] savedActorStates;
    public static int savedActorCount;
    /**
     * pendingItem at the moment of the checkpoint.
     */
    public static int savedEvent;
    /**
     * Hero spawn in 8.8 fixed point; -1 in both means the placement record decides.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnFacingLeft;
    /**
     * Command replayed with argument 1 after spawning from the checkpoint; 0 for none.
     */
    public static int spawnEvent;
    /**
     * True once a checkpoint was saved in this chapter; it suppresses the opening cutscene on
     * restart.
     */
    public static boolean hasSavedState;
    /**
     * Ids of placed actors removed since spawning; saveCheckpoint copies them into
     * savedRemovedIds.
     */
    public static int removedCount;
    public static int[] removedIds;
    /**
     * Ids removed before the checkpoint; registerActor leaves such actors out so they stay gone
     * after a restart.
     */
    public static int savedRemovedCount;
    public static int[] savedRemovedIds;
    /**
     * Index of the current menu in menuDefinitions.
     */
    public static int menuId;
    /**
     * Index into menuItems of the highlighted entry, between 1 and length - 3.
     */
    public static int menuCursor;
    /**
     * Label shown before the last cursor move or menu change, used by the slide and the arrow
     * animations.
     */
    public static int menuPrevItem;
    /**
     * Current menu: [0] title label (37 for none), [1..length-3] entries, [length-2] action of the
     * key with code -7, [length-1] action of code -6. Bit 0x20000 hides an entry; the low 16 bits
     * are its label and action id.
     */
    public static int[] menuItems;
    /**
     * Number of entries without the hide bit, recounted by setMenu.
     */
    public static int visibleItemCount;
    /**
     * Positive: frames left before a chosen action fires. Negative: steps of the arrow animation
     * after a menu change, running from -7 up to 0.
     */
    public static int scrollStep;
    /**
     * Action waiting for scrollStep to count down, -1 for none.
     */
    public static int pendingAction;
    /**
     * 1 when a soft key chose the action, which stops the white flashing of the label.
     */
    public static int selectedFlag;
    /**
     * Frames left of the label slide, 6 after a cursor move; menuSlideDir, 1 or -1, gives its
     * direction.
     */
    public static int menuSlideFrames;
    public static int menuSlideDir;
    /**
     * X positions of the main menu arrows, 38 and 138 at rest.
     */
    public static int leftArrowX;
    public static int rightArrowX;
    /**
     * Frame counter for the blinking cursor: 4 frames white, 4 frames normal colour.
     */
    public static int blinkFrame;
    /**
     * Menu tables indexed by menuId; setMenu and updateMenuFlags edit the hide bits in place, so
     * they persist between visits.
     */
    private static int[][] menuDefinitions;
    /**
     * Saved as byte 2; turning it off clears any shown hint.
     */
    public static boolean hintsEnabled;
    public static boolean soundEnabled;
    /**
     * Label strings indexed by the low 16 bits of menu entries after mapMenuLabel; 37 is blank and
     * drawSoftKeys treats it as no label.
     */
    public static final String[] menuLabels;
    /**
     * Stack, 8 deep, of screen, menu and cursor, pushed when a screen or submenu opens and popped
     * on return.
     */
    private static int[] menuStackScreen;
    private static int[] menuStackMenu;
    private static int[] menuStackCursor;
    private static int menuStackTop;
    /**
     * Loading step, 0..16, advanced once per frame; the bar shows 60 * step / 16 px.
     */
    public static int loadProgress;
    /**
     * True when loading leads into play through the press-a-key screen; false when it leads to the
     * main menu with the logo backdrop.
     */
    public static boolean loadingNewLevel;
    public static final String[] levelHints;
    public static final String[] chapterNames;
    /**
     * Page shown by updateTextPages; runIntroSequence also sets it to 0 for the promo screen.
     */
    public static int textLine;
    /**
     * 23 for the help pages, 28 for the about pages.
     */
    public static int textSource;
    /**
     * Number of pages; paging past the last returns to the menu.
     */
    public static int textLineCount;
    public static final String[] helpText;
    public static final String[] aboutText;
    /**
     * 0 static logo, 1 band opening, 3 band open with the backdrop cutscene running.
     */
    public static int logoPhase;
    public static int logoFrame;
    /**
     * Top and bottom of the band the logo backdrop shows through; computeViewport uses them on the
     * logo and main menu screens.
     */
    public static int logoTop;
    public static int logoBottom;
    /**
     * Frame number counted by waitFrames, starting at -1; updateFlameIntro times its stages by it.
     */
    public static int loadingFrame;
    /**
     * Colours of the flame intro layers; dropped after the intro.
     */
    public static int[] paletteColors;
    /**
     * Two insets per line for 8 layers of 20 lines, filled by initStarfield.
     */
    public static int[] starfieldPoints;
    /**
     * Keys seen held at the previous frame.
     */
    public static int heldKeys;
    /**
     * Keys newly down this frame, currentKeys & ~heldKeys as computed in renderFrame.
     */
    public static int pressedKeys;
    /**
     * Key bits of the last press; keyPressed replaces rather than adds, so one key counts at a
     * time.
     */
    public static int currentKeys;
    /**
     * Keys released before any frame saw them held; renderFrame then clears currentKeys after that
     * frame so a short tap still counts once.
     */
    public static int releasedKeys;
    /**
     * Frames during which key presses are ignored; runMainLoop counts it down.
     */
    public static int inputLockFrames;
    /**
     * 3 and 4 track a single and a double press of the 0x1010 keys (key 4 or code -3), 5 and 6 of
     * the 0x2040 keys (key 6 or code -4).
     */
    public static int tapState;
    /**
     * Time of the last single press, 0 after a double press so a third press starts over.
     */
    public static long lastTapTime;
    /**
     * Five string tables, each a blob and the end offsets of its entries: 0 and 1 from /d2, 2 from
     * /d1 for the intro, 3 from the level file.
     */
    private static byte[][] resourceBlobs;
    private static short[][] resourceOffsets;
    /**
     * State of the packed file opened by openResourceFile: its name, entry count, next unread
     * entry in stream mode, offset table, cached entries in cache mode and open stream.
     */
    public static String currentResourceName;
    public static int resourceCount;
    public static int resourceCursor;
    public static int[] resourceOffsetTable;
    public static byte[][] cachedResources;
    public static DataInputStream resourceStream;
    /**
     * Music player started once by startMusic; the play, stop, pause and resume helpers check it
     * for null.
     */
    public static MidiPlayer soundEngine;
    /**
     * Extra data passed to the player with the tracks, from entry 7 of /d2.
     */
    public static byte[] musicData;
    /**
     * Small plain system font used by drawText.
     */
    public static Font gameFont;

    /**
     * Takes the full screen, becomes the current displayable and starts the game thread, whose run
     * method does all loading and the frame loop; the constructor returns at once.
     */
    public GameScreen() {
        this.setFullScreenMode(true);
        GameScreen.instance = this;
        Display.getDisplay(MainApp.midlet).setCurrent(this);
        new Thread(this).start();
    }
    
    /**
     * Makes this canvas current again.
     */
    public final void restoreDisplay() {
        Display.getDisplay(MainApp.midlet).setCurrent(this);
    }
    
    public final void run() {
        Thread.yield();
        // Loading comes first because the start-up screens draw with the sprites and strings it
        // reads; the main loop then runs until screenState becomes 0.
        loadBaseResources();
        runIntroSequence();
        runMainLoop();
    }
    
    /**
     * Runs one frame of game logic and drawing. The timers decide first whether this frame must
     * redraw everything, a pending resume is handled next, and renderFrame then dispatches on
     * screenState.
     */
    public final void paint(final Graphics graphics) {
        if (GameScreen.painting) {
            return;
        }
        GameScreen.painting = true;
        // While pauseTimer runs, blinkTimer is held at 0 so each of those paints redraws fully;
        // otherwise it counts down and triggers a full redraw every 10 paints.
        if (this.pauseTimer > 0) {
            this.blinkTimer = 0;
            --this.pauseTimer;
        }
        else {
            --this.blinkTimer;
        }
        if (this.blinkTimer <= 0) {
            GameScreen.screenStep = 0;
            // -1 because updatePauseMenu increments before testing for 0.
            if (GameScreen.screenState == 9) {
                GameScreen.screenStep = -1;
            }
            GameScreen.dirtyFlags = -1;
            this.blinkTimer = 10;
        }
        // After pauseGame or showNotify: sound resumes if the canvas was hidden, the frame is
        // marked for a full redraw, and live play drops into the pause menu.
        if (this.pendingRedraw) {
            if (this.needsRefresh) {
                resumeSound();
                this.needsRefresh = false;
            }
            GameScreen.screenStep = 0;
            GameScreen.dirtyFlags = -1;
            switch (GameScreen.screenState) {
                case 8: {
                    // scriptState 0 and resultCode below 0 mean play is live; otherwise the loss
                    // flow or result screen keeps control.
                    if (GameScreen.scriptState == 0 && GameScreen.resultCode < 0) {
                        pushMenuState();
                        GameScreen.screenState = 9;
                        setMenu(3, 1);
                        GameScreen.screenStep = -1;
                    }
                    break;
                }
                case 9: {
                    GameScreen.screenStep = -1;
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRedraw = false;
        }
        renderFrame(graphics);
        // True here only when pauseGame or showNotify ran during renderFrame; the half-drawn frame
        // is then covered with white and the next paint redraws it.
        if (this.pendingRedraw) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 220);
        }
        GameScreen.painting = false;
    }
    
    /**
     * Marks the next 10 paints for full redraws, remembers the music position and stops playback;
     * the next paint moves live play into the pause menu.
     */
    public final void pauseGame() {
        this.pauseTimer = 10;
        this.pendingRedraw = true;
        pauseSound();
        stopSound();
    }
    
    /**
     * Stops sound, asks the player thread to end when one was started, and removes this canvas
     * from the display.
     */
    public static void exitGame() {
        stopSound();
        if (GameScreen.soundEngine != null) {
            MidiPlayer.requestStop();
        }
        Display.getDisplay(MainApp.midlet).setCurrent(null);
    }
    
    /**
     * Canvas callback when the canvas leaves the screen: frame loops stop and the music position
     * is remembered before playback stops.
     */
    public final void hideNotify() {
        GameScreen.paused = true;
        pauseSound();
        stopSound();
    }
    
    /**
     * Canvas callback when the canvas returns: key presses are ignored for 5 frames, and the next
     * paint restores sound and redraws fully.
     */
    public final void showNotify() {
        lockInput(5);
        GameScreen.paused = false;
        this.pendingRedraw = true;
        this.needsRefresh = true;
        this.pauseTimer = 10;
    }
    
    /**
     * Loads what the start-up screens need from /d1 in cache mode. An exception is swallowed,
     * leaving the remaining fields unset.
     */
    private static void loadBaseResources() {
        try {
            Sprite.counters[0] = 0;
            Actor.selected = null;
            MidiPlayer.pendingIndex = -1;
            System.gc();
            // /d1 entries: 0 logo sprite, 1 intro picture, 2 glyph sprite, 3 shared sprite table,
            // 4..6 level records, sprite table and sprite index, 7 and 8 string table 2.
            openResourceFile("/d1", true);
            Sprite.sharedTable = loadResource(3, false);
            GameScreen.levelRecords = loadResource(4, false);
            GameScreen.spriteTable = loadResource(5, false);
            GameScreen.spriteIndex = loadResource(6, false);
            (GameScreen.logoSprite = new Sprite()).loadFromBytes(loadResource(0, false), 0);
            (GameScreen.introSprite = new Sprite()).loadFromBytes(loadResource(1, false), 0);
            // String table 2 is used only on the start-up screens and released at the end of
            // runIntroSequence.
            loadResourceTable(2, loadResource(7, false), loadResource(8, false));
            (GameScreen.textSprite = new Sprite()).loadFromBytes(loadResource(2, false), 0);
            GameScreen.textSprite.finishLoad();
            closeResourceFile();
        }
        catch (Exception ex) {}
    }
    
    // repaints the given number of frames, waiting the given delay between them
    private static void waitFrames(final int frames, final int delay) {
        // loadingFrame starts at -1, so frames + 1 repaints happen, each followed by at least
        // delay ms; e.g. waitFrames(8, 60) gives 9 repaints over about 540 ms. Frames while paused
        // are not counted.
        long currentTimeMillis = System.currentTimeMillis();
        GameScreen.loadingFrame = -1;
        while (GameScreen.loadingFrame < frames) {
            Thread.yield();
            if (GameScreen.paused) {
                continue;
            }
            repaintNow();
            ++GameScreen.loadingFrame;
            // A clock that goes backwards ends the wait at once, through the elapsed >= 0 test.
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - currentTimeMillis) < delay && elapsed >= 0L);
            currentTimeMillis = System.currentTimeMillis();
        }
    }
    
    /**
     * Plays the start-up screens in order, each held by waitFrames, then loads the game data and
     * leaves the main menu state ready for runMainLoop.
     */
    private static void runIntroSequence() {
        // Two splash pages for 9 frames each, the flame intro for 81 quick frames, then the promo
        // page for 4 frames of 140 ms.
        GameScreen.screenState = 20;
        waitFrames(8, 60);
        GameScreen.screenState = 19;
        waitFrames(8, 60);
        GameScreen.screenState = 1;
        waitFrames(80, 2);
        GameScreen.screenState = 2;
        GameScreen.textLine = 0;
        waitFrames(3, 140);
        // Loading runs while the promo page is still on screen.
        loadGameData();
        GameScreen.screenStep = 0;
        // State 5 with logo phase 0 draws the static logo; menu 5 asks about sound first, and its
        // answers lead to returnToMainMenu.
        GameScreen.screenState = 5;
        GameScreen.logoPhase = 0;
        setMenu(5, 1);
        // The start-up assets and string table 2 are dropped so their memory can be reclaimed.
        GameScreen.introSprite = null;
        GameScreen.logoSprite = null;
        GameScreen.paletteColors = null;
        GameScreen.starfieldPoints = null;
        releaseResource(2);
    }
    
    /**
     * Loads the shared game data from /d2 in cache mode, starts the music player, loads the back
     * tile sprite, reads the save record and allocates the actor arrays. levelIndex -1 makes the
     * first chapter load read its map.
     */
    private static void loadGameData() {
        openResourceFile("/d2", true);
        // 181 little-endian shorts from entry 0, stored in Actor.trigTable.
        Actor.trigTable = new short[181];
        final byte[] trigData = loadResource(0, false);
        for (int i = 0; i < 181; ++i) {
            Actor.trigTable[i] = readShortLE(trigData, i << 1);
        }
        // Tables 0 and 1 keep references to their blobs and offsets, so the cache slots of entries
        // 1..4 can be released.
        loadResourceTable(0, loadResource(1, false), loadResource(2, false));
        releaseCachedResource(1);
        releaseCachedResource(2);
        loadResourceTable(1, loadResource(3, false), loadResource(4, false));
        releaseCachedResource(3);
        releaseCachedResource(4);
        // startMusic reads entries 8..34 while /d2 is still open, so it must run before
        // closeResourceFile.
        GameScreen.musicData = loadResource(7, false);
        loadResource(6, false);
        startMusic();
        closeResourceFile();
        // The back tile sprite is shared by every level with back tiles and stays loaded.
        GameScreen.backTileSprite = loadSpriteFile("/ts");
        // Reads maxChapter, savedProgress and hintsEnabled from the record store, or sets their
        // defaults.
        persistSaveData(false);
        GameScreen.appVersion = MainApp.midlet.getAppProperty("MIDlet-Version");
        GameScreen.backgroundActors = new Actor[64];
        GameScreen.actors = new Actor[200];
        GameScreen.triggerActors = new Actor[200];
        GameScreen.specialActors = new Actor[200];
        GameScreen.removedIds = new int[200];
        GameScreen.savedRemovedIds = new int[200];
        GameScreen.undoStack = new short[32];
        GameScreen.undoTop = -1;
        GameScreen.levelIndex = -1;
        // Empty menu stack and cleared level state before the first load.
        resetMenuStack();
        resetLevelState();
        System.gc();
    }
    
    /**
     * Frame loop: repaints synchronously, then yields until about 83 ms have passed since the
     * frame began (roughly 12 frames a second). While pendingRedraw is set the wait is skipped.
     * When a menu sets screenState to 0 the save record is written and the MIDlet destroyed.
     */
    private static void runMainLoop() {
        while (GameScreen.screenState != 0) {
            Thread.yield();
            if (GameScreen.paused) {
                continue;
            }
            // The lock counts frames, not time, so it only runs down while frames are drawn.
            if (GameScreen.inputLockFrames > 0) {
                --GameScreen.inputLockFrames;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            repaintNow();
            if (!GameScreen.instance.pendingRedraw) {
                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 83L && elapsed >= 0L);
            }
        }
        persistSaveData(true);
        MainApp.midlet.destroyApp(true);
    }
    
    /**
     * serviceRepaints returns only after the pending paint has run, so each call performs one
     * whole frame of logic and drawing before the caller continues.
     */
    private static void repaintNow() {
        GameScreen.instance.repaint();
        GameScreen.instance.serviceRepaints();
    }
    
    /**
     * Draws one of the two start-up splash pages: white background, centred image and a caption,
     * with state 20 shown first. The image is loaded again on each paint.
     */
    private static void drawSplash() {
        try {
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(16711680);
            if (GameScreen.screenState == 20) {
                GameScreen.splashImage = Image.createImage("/m.png");
                GameScreen.screenGraphics.drawImage(GameScreen.splashImage, 88, 82, 3);
                GameScreen.screenGraphics.drawString("\u79fb\u52a8\u4e92\u8fde,\u65e0\u9650\u53ef\u80fd", 88, 180, 33);
            }
            else {
                GameScreen.splashImage = Image.createImage("/b.png");
                GameScreen.screenGraphics.drawImage(GameScreen.splashImage, 88, 110, 3);
                GameScreen.screenGraphics.drawString("\u661f\u8fb0\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", 88, 180, 33);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Per-frame dispatcher called from paint: derives pressedKeys, runs the routine for
     * screenState, then settles released keys.
     */
    private static void renderFrame(final Graphics graphics) {
        // A key held for three frames gives its bit in pressedKeys in the first of them only; e.g.
        // key 5 gives 32, then 0, then 0.
        GameScreen.pressedKeys = (~GameScreen.heldKeys & GameScreen.currentKeys);
        GameScreen.heldKeys = GameScreen.currentKeys;
        GameScreen.screenGraphics = graphics;
        setClip(0, 0, 176, 220);
        switch (GameScreen.screenState) {
            case 1: {
                updateFlameIntro();
                break;
            }
            case 2: {
                drawPromoScreen();
                break;
            }
            case 4: {
                updateLogo();
                break;
            }
            case 5: {
                updateMainMenu();
                break;
            }
            case 6: {
                updateLoading();
                break;
            }
            case 7: {
                updatePressKeyScreen();
                break;
            }
            case 8: {
                updateGameplay();
                break;
            }
            case 9: {
                updatePauseMenu();
                break;
            }
            case 11: {
                updateTextPages();
                break;
            }
            case 19: {
                drawSplash();
                break;
            }
            case 20: {
                drawSplash();
                break;
            }
            default: {
                break;
            }
        }
        // A key released before any frame saw it held is cleared here, after the one frame in
        // which it counted as pressed.
        if (GameScreen.releasedKeys != 0) {
            GameScreen.currentKeys = 0;
        }
        GameScreen.releasedKeys = 0;
        // Drawing helpers must not be used after this point in the frame.
        GameScreen.screenGraphics = null;
    }
    
    /**
     * Draws the soft key labels: ids below 33 come from menuLabels in the game font, 33..36 from
     * string table 0 through textSprite, and 37 draws nothing. The left label starts at x 2, the
     * right one ends at x 174.
     */
    private static void drawSoftKeys(final Graphics graphics, final int rightLabel, final int leftLabel) {
        GameScreen.textSprite.paletteIndex = 0;
        if (leftLabel != 37) {
            if (leftLabel < 33) {
                drawText(graphics, GameScreen.menuLabels[leftLabel], 2, 209, 1, 14979615);
            }
            else {
                GameScreen.textSprite.drawText(graphics, getResourceString(0, leftLabel), 2, 218, 36);
            }
        }
        if (rightLabel != 37) {
            if (rightLabel < 33) {
                drawText(graphics, GameScreen.menuLabels[rightLabel], 174, 209, 3, 14979615);
                return;
            }
            GameScreen.textSprite.drawText(graphics, getResourceString(0, rightLabel), 174, 218, 40);
        }
    }
    
    /**
     * Linear search of the live actors; returns the first with that kindId, or null.
     */
    public static Actor findActor(final int kindId) {
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            if (GameScreen.actors[i].kindId == kindId) {
                return GameScreen.actors[i];
            }
        }
        return null;
    }
    
    /**
     * Adds an actor to the lists by layer and flags. While nextActorId is non-negative it also
     * takes the next id; an id recorded as removed before the checkpoint is still used up, so
     * later actors keep the same ids, but that actor is left out of every list.
     */
    public static void registerActor(final Actor actor) {
        if (GameScreen.nextActorId >= 0) {
            actor.actorId = ++GameScreen.nextActorId;
            for (int i = 0; i < GameScreen.savedRemovedCount; ++i) {
                if (actor.actorId == GameScreen.savedRemovedIds[i]) {
                    return;
                }
            }
        }
        else {
            actor.actorId = -1;
        }
        // Layer 0 goes to the background list; when that list, or actors, is full, the actor is
        // not added.
        if (actor.layer == 0) {
            if (GameScreen.backgroundCount < 64) {
                GameScreen.backgroundActors[GameScreen.backgroundCount++] = actor;
            }
            return;
        }
        if (GameScreen.actorCount < 200) {
            GameScreen.actors[GameScreen.actorCount++] = actor;
            // Trigger actors return here, so no actor is in both the trigger and the special list.
            if ((actor.flags & 0x80000) != 0x0) {
                GameScreen.triggerActors[GameScreen.triggerCount++] = actor;
                return;
            }
            if (actor.flags == 8388633) {
                GameScreen.specialActors[GameScreen.specialCount++] = actor;
            }
        }
    }
    
    /**
     * Marks an actor for removal and updates the bookkeeping. Ids of placed actors other than hero
     * and partner are recorded so a checkpoint keeps them removed. A trigger actor leaves
     * triggerActors, and one with state bit 0x8000 lowers Actor.remaining; at 0 with a cutscene
     * pending, the scene starts 13 frames later.
     */
    public static void unregisterActor(final Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.actorId != -1 && GameScreen.removedCount < GameScreen.removedIds.length && actor != GameScreen.hero && actor != Actor.partner) {
            GameScreen.removedIds[GameScreen.removedCount++] = actor.actorId;
        }
        if ((actor.flags & 0x80000) != 0x0) {
            for (int i = 0; i < GameScreen.triggerCount; ++i) {
                if (GameScreen.triggerActors[i] == actor) {
                    GameScreen.triggerActors[i] = GameScreen.triggerActors[GameScreen.triggerCount - 1];
                    GameScreen.triggerActors[GameScreen.triggerCount - 1] = null;
                    --GameScreen.triggerCount;
                    break;
                }
            }
            if ((actor.stateFlags & 0x8000) != 0x0) {
                --Actor.remaining;
                if (Actor.remaining <= 0 && GameScreen.pendingCutscene >= 0) {
                    GameScreen.cutsceneDelay = 13;
                }
            }
        }
        // The actors list itself is compacted by updateActors at the end of its pass.
        actor.stateFlags |= 0x1000;
    }
    
    /**
     * Runs the steps selected by the bits of flags, in bit order: 1 clears checkpoint and actors,
     * 2 spawns the level, 8 starts play, 16 spawns the menu backdrop actors, 32 starts the logo.
     * Callers pass 2, 8, 11, 16 and 32.
     */
    private static void handleCommand(final int flags) {
        if ((flags & 0x1) != 0x0) {
            clearCheckpoint();
            clearActors();
        }
        if ((flags & 0x2) != 0x0) {
            spawnActors(false);
            Actor.tileSetFlag = (GameScreen.levelIndex != 1);
        }
        if ((flags & 0x8) != 0x0) {
            // Play starts: tile edits are undone, the scroll buffer is marked for a full redraw,
            // and the music follows the level type (track 1 for types 0 and 2, track 2 for type
            // 1).
            GameScreen.lastTileY = -1;
            GameScreen.lastTileX = -1;
            GameScreen.screenState = 8;
            undoTileChanges();
            if (GameScreen.levelType != 0 && GameScreen.levelType != 2) {
                if (GameScreen.levelType == 1) {
                    playSound(2);
                }
            }
            else {
                playSound(1);
            }
            // Cutscene 1 opens the chapter unless play restarts from a saved checkpoint.
            if (!GameScreen.hasSavedState) {
                startCutscene(1, false);
            }
            lockInput(10);
        }
        // Menu backdrop: only one actor kind is spawned, and releaseFrame is called on frame 0 of
        // slot 28.
        if ((flags & 0x10) != 0x0) {
            spawnActors(true);
            GameScreen.spriteBank[28].releaseFrame(0, 0, -1, -1);
        }
        // Logo screen with its looping backdrop cutscene; spritesLoaded stops the shared-sprite
        // steps from running on later loads.
        if ((flags & 0x20) != 0x0) {
            startIntroLogo();
            GameScreen.spritesLoaded = true;
            playSound(0);
            lockInput(10);
        }
    }
    
    /**
     * Clears per-level state before loading. When a different chapter is to load, level sprites,
     * maps, snow and string table 3 are dropped and levelIndex set to -1 so the load steps read
     * them again; the checkpoint is cleared unless it belongs to the chapter. Actors are cleared
     * in every case.
     */
    private static void resetLevelState() {
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
        GameScreen.cameraTargetX = 0;
        GameScreen.cameraTargetY = 0;
        if (GameScreen.levelIndex != GameScreen.chapterIndex) {
            GameScreen.undoTop = -1;
            int n = 0;
            int n2 = 0;
            while (n < 30) {
                // Slots with a negative group hold shared sprites and stay; spriteIndex has 4
                // bytes per slot, hence the step of 4.
                if (GameScreen.spriteIndex[n2] >= 0) {
                    GameScreen.spriteBank[n] = null;
                }
                ++n;
                n2 += 4;
            }
            GameScreen.tileTable = null;
            GameScreen.backTileMap = null;
            GameScreen.tileFlags = null;
            GameScreen.foreTileMap = null;
            GameScreen.foreImages = null;
            GameScreen.snowX = null;
            GameScreen.snowY = null;
            GameScreen.snowSpeed = null;
            GameScreen.snowSize = null;
            GameScreen.collisionMap = null;
            GameScreen.scriptBytes = null;
            GameScreen.levelScript = null;
            releaseResource(3);
            GameScreen.levelIndex = -1;
        }
        if (GameScreen.savedChapter != GameScreen.chapterIndex) {
            clearCheckpoint();
        }
        if (GameScreen.spriteBank[28] != null) {
            GameScreen.spriteBank[28].parent = null;
        }
        clearActors();
    }
    
    /**
     * Drops every actor reference, empties the four lists and resets camera, effects and cutscene
     * state through resetCameraState.
     */
    private static void clearActors() {
        GameScreen.hero = null;
        Actor.selected = null;
        Actor.boss = null;
        Actor.pendingRelease = null;
        Actor.partner = null;
        Actor.chaseTarget = null;
        Actor.sideActors = null;
        Actor.hitList = null;
        Actor.hitIndex = null;
        Actor.cache = null;
        for (int i = 0; i < 64; ++i) {
            GameScreen.backgroundActors[i] = null;
        }
        GameScreen.backgroundCount = 0;
        for (int j = 0; j < 200; ++j) {
            GameScreen.actors[j] = null;
        }
        GameScreen.actorCount = 0;
        for (int k = 0; k < 200; ++k) {
            GameScreen.triggerActors[k] = null;
        }
        GameScreen.triggerCount = 0;
        for (int l = 0; l < 200; ++l) {
            GameScreen.specialActors[l] = null;
        }
        GameScreen.specialCount = 0;
        resetCameraState();
        System.gc();
    }
    
    /**
     * Returns to the state of a fresh level: no counters, effects, popups, hints, result screen or
     * pending cutscene; -1 scroll values force a full buffer redraw and dirtyFlags -1 a full HUD
     * redraw. A running cutscene is ended.
     */
    private static void resetCameraState() {
        Actor.remaining = 0;
        Actor.pendingCount = 0;
        GameScreen.scriptState = 0;
        GameScreen.lastTileX = -1;
        GameScreen.lastTileY = -1;
        GameScreen.lastScrollX = -1;
        GameScreen.lastScrollY = -1;
        GameScreen.dirtyFlags = -1;
        GameScreen.zoomLevel = 0;
        GameScreen.zoomStep = 0;
        GameScreen.barHeight = 0;
        GameScreen.barStep = 0;
        GameScreen.shakeCount = 0;
        GameScreen.pendingItem = -1;
        GameScreen.pendingCutscene = -1;
        GameScreen.cutsceneDelay = -1;
        GameScreen.resultCode = -1;
        GameScreen.popupId = -1;
        GameScreen.aimTimer = -1;
        GameScreen.hintId = -1;
        GameScreen.hintSub = -1;
        GameScreen.cameraLocked = false;
        GameScreen.snowEnabled = true;
        GameScreen.prevBar1 = -1;
        GameScreen.bar1Blink = 0;
        GameScreen.prevBar2 = -1;
        GameScreen.bar2Blink = 0;
        endCutscene();
    }
    
    // creates the level's actors from the placement records; heroOnly keeps only one actor kind
    private static void spawnActors(final boolean heroOnly) {
        GameScreen.nextActorId = 0;
        int pos = 0;
        final byte[] data;
        if ((data = GameScreen.levelScript) == null) {
            return;
        }
        // values holds the shorts of one record: type, x and y in px, then up to 14 parameters
        // copied into params.
        final int[] values = new int[17];
        final int[] params = new int[14];
        while (pos < data.length) {
            for (int i = 0; i < 17; ++i) {
                values[i] = 0;
            }
            // A record is a count byte, then count little-endian 16-bit values, sign-extended by
            // the cast.
            final int count = data[pos++] & 0xFF;
            for (int k = 0; k < count; ++k) {
                values[k] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
            final int type = values[0];
            int x = values[1];
            int y = values[2];
            for (int l = 0; l < 14; ++l) {
                params[l] = values[l + 3];
            }
            int entry;
            // Linear search over the 37 records of spriteTable; a type that is not found spawns
            // nothing.
            for (entry = 0; entry < 148 && type != (GameScreen.spriteTable[entry] & 0xFF); entry += 4) {}
            if (entry < 148) {
                final int flags = readIntLE(GameScreen.spriteTable, entry) & 0xFFFFFF;
                final byte spriteId = GameScreen.spriteTable[entry + 3];
                // With heroOnly only flags 0x400015 pass. That value lacks bit 0x20000, so no hero
                // is made in this mode.
                if (heroOnly && flags != 4194325) {
                    continue;
                }
                // The hero starts at the checkpoint if one is set, otherwise at this record, whose
                // first parameter gives its facing. The camera is snapped to the target so play
                // does not begin with a pan.
                if ((flags & 0x20000) != 0x0) {
                    if (GameScreen.spawnX == -1 && GameScreen.spawnY == -1) {
                        GameScreen.spawnX = x << 8;
                        GameScreen.spawnY = y << 8;
                        GameScreen.spawnFacingLeft = (params[0] != 0);
                    }
                    GameScreen.hero = new Actor(flags, spriteId, 0, 0, null);
                    GameScreen.hero.place(GameScreen.spawnX, GameScreen.spawnY, GameScreen.spawnFacingLeft);
                    updateCamera();
                    GameScreen.cameraX = GameScreen.cameraTargetX;
                    GameScreen.cameraY = GameScreen.cameraTargetY;
                    GameScreen.lastTileX = -1;
                    GameScreen.lastTileY = -1;
                    continue;
                }
                // Flags 0x50003 are placed 16 px behind the hero spawn, on the side away from its
                // facing, at the same height; e.g. spawn x 100 facing left gives x 116.
                if (flags == 327683) {
                    x = (GameScreen.spawnX >> 8) - (GameScreen.spawnFacingLeft ? -16 : 16);
                    y = GameScreen.spawnY >> 8;
                }
                new Actor(flags, spriteId, x, y, params);
            }
        }
        // Ids are assigned only while spawning; restoreCheckpoint then matches saved states to the
        // ids just given, and the checkpoint's event is replayed.
        GameScreen.nextActorId = -1;
        Actor.setLevelMode((GameScreen.levelType == 2) ? 256 : 5);
        restoreCheckpoint();
        if (GameScreen.spawnEvent != 0 && !heroOnly) {
            applyCommand(GameScreen.spawnEvent, 1);
        }
        System.gc();
    }
    
    /**
     * Reads a short table whose entry count is byte 2 and whose entries start at byte 3; null
     * input gives null, which is how levels without back tiles get no tileTable.
     */
    private static short[] readShortTable(final byte[] data) {
        if (data == null) {
            return null;
        }
        final int count = data[2] & 0xFF;
        final short[] table = new short[count];
        int pos = 3;
        for (int i = 0; i < count; ++i) {
            table[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        }
        return table;
    }
    
    /**
     * load true: loads the current level's sprites in three passes, one per group 0..2, opening
     * /s<group> in stream mode on first use. Because stream mode reads forward only, sprites of
     * one group must appear in increasing resource order or load as null. load false: for level
     * sprites with a positive fourth byte, releases every frame and drops the caches.
     */
    private static void loadOrReleaseSprites(final boolean load) {
        if (load) {
            int pos = 0;
            int n2 = 0;
            while (n2++ < GameScreen.levelIndex) {
                pos += 2 + GameScreen.levelRecords[pos + 1];
            }
            GameScreen.levelType = GameScreen.levelRecords[pos++];
            final byte count = GameScreen.levelRecords[pos++];
            for (int group = 0; group < 3; ++group) {
                int opened = -1;
                int next = pos;
                for (int i = 0; i < count; ++i) {
                    final byte spriteId = GameScreen.levelRecords[next++];
                    // entry points at the slot's 4-byte spriteIndex record: group, resource, chunk
                    // count, release byte.
                    int entry = spriteId << 2;
                    if (group == GameScreen.spriteIndex[entry]) {
                        if (opened == -1) {
                            opened = 0;
                            openResourceFile("/s" + GameScreen.spriteIndex[entry], false);
                        }
                        ++entry;
                        GameScreen.spriteBank[spriteId] = new Sprite();
                        GameScreen.spriteBank[spriteId].loadFromBytes(loadResource(GameScreen.spriteIndex[entry], true), 0);
                        ++entry;
                        // Frame 0 data comes with the main resource; frames 1..n-1 take the raw
                        // entries that follow it in the file.
                        if (GameScreen.spriteIndex[entry] > 0) {
                            GameScreen.spriteBank[spriteId].setFrameData(0, null);
                            for (int frame = 1; frame < GameScreen.spriteIndex[entry]; ++frame) {
                                final byte[] frameData = loadResource(GameScreen.spriteIndex[entry - 1] + frame, false);
                                GameScreen.spriteBank[spriteId].setFrameData(frame, frameData);
                            }
                        }
                    }
                }
            }
            closeResourceFile();
            return;
        }
        // n11 points at byte 3 of each slot's record, so n11 - 3 is its group byte.
        for (int j = 0, n11 = 3; j < 30; ++j, n11 += 4) {
            if (GameScreen.spriteIndex[n11 - 3] >= 0 && GameScreen.spriteBank[j] != null && GameScreen.spriteIndex[n11] > 0) {
                for (int n12 = 0; n12 < GameScreen.spriteBank[j].frameCount; ++n12) {
                    GameScreen.spriteBank[j].releaseFrame(n12, 0, -1, -1);
                }
                GameScreen.spriteBank[j].imageCache = null;
                GameScreen.spriteBank[j].clipCache = null;
                GameScreen.spriteBank[j].palette = null;
                System.gc();
            }
        }
    }
    
    /**
     * Reads the 7 entries of the current level from /l (base 7 * levelIndex) in stream mode: fore
     * table, fore map, cell bytes, placement records, scripts and string table 3. Levels 0..6 then
     * read shared entries 63 and 64; stream mode reads forward, and base + 6 stays below 63 for
     * them.
     */
    private static void loadLevelMap() {
        openResourceFile("/l", false);
        final int base = GameScreen.levelIndex * 7;
        byte[] backTable = null;
        final byte[] foreTable = loadResource(0 + base, false);
        GameScreen.foreTileMap = loadResource(1 + base, true);
        GameScreen.collisionMap = loadResource(2 + base, true);
        GameScreen.levelScript = loadResource(3 + base, true);
        GameScreen.scriptBytes = loadResource(4 + base, true);
        loadResourceTable(3, loadResource(5 + base, false), loadResource(6 + base, false));
        if (GameScreen.levelIndex < 7) {
            GameScreen.hasBackTiles = true;
            backTable = loadResource(63, false);
            GameScreen.backTileMap = loadResource(64, true);
        }
        else {
            GameScreen.hasBackTiles = false;
        }
        closeResourceFile();
        // Map size comes from the first two bytes of the fore table; readShortTable skips them and
        // the count byte.
        GameScreen.mapWidth = (foreTable[0] & 0xFF);
        GameScreen.mapHeight = (foreTable[1] & 0xFF);
        GameScreen.tileTable = readShortTable(backTable);
        GameScreen.tileFlags = readShortTable(foreTable);
        System.gc();
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
    }
    
    /**
     * Shared sprite loading, one step per loading frame from loadProgress 3..7: 0 opens /s in
     * cache mode, 1 decompresses slot 0's entry into the cache, 2 does nothing, 3 builds slot 0
     * from it, 4 builds slots 1..29 with a negative group and closes the file. Slot 0 is handled
     * only when its group is negative.
     */
    private static void loadSpriteGroup(final int step) {
        switch (step) {
            case 0: {
                openResourceFile("/s", true);
                return;
            }
            case 1: {
                if (GameScreen.spriteIndex[0] < 0) {
                    // loadResource with decompress stores the decompressed bytes back in the
                    // cache, where step 3 finds them.
                    loadResource(GameScreen.spriteIndex[1], true);
                    return;
                }
                break;
            }
            case 3: {
                if (GameScreen.spriteIndex[0] < 0) {
                    final byte b = GameScreen.spriteIndex[1];
                    final byte[] array = GameScreen.cachedResources[b];
                    GameScreen.spriteBank[0] = new Sprite();
                    GameScreen.spriteBank[0].loadFromBytes(array, 0);
                    releaseCachedResource(b);
                    // A positive fourth byte releases frame 0 and the caches once the sprite is
                    // built.
                    if (GameScreen.spriteIndex[3] > 0) {
                        GameScreen.spriteBank[0].releaseFrame(0, 0, -1, -1);
                        GameScreen.spriteBank[0].imageCache = null;
                        GameScreen.spriteBank[0].clipCache = null;
                        GameScreen.spriteBank[0].palette = null;
                        System.gc();
                        return;
                    }
                }
                break;
            }
            case 4: {
                int i = 1;
                int entry = 4;
                while (i < 30) {
                    if (GameScreen.spriteIndex[entry] < 0) {
                        GameScreen.spriteBank[i] = new Sprite();
                        GameScreen.spriteBank[i].loadFromBytes(loadResource(GameScreen.spriteIndex[entry + 1], true), 0);
                        releaseCachedResource(GameScreen.spriteIndex[entry + 1]);
                        if (GameScreen.spriteIndex[entry + 3] > 0) {
                            GameScreen.spriteBank[i].releaseFrame(0, 0, -1, -1);
                            GameScreen.spriteBank[i].imageCache = null;
                            GameScreen.spriteBank[i].clipCache = null;
                            GameScreen.spriteBank[i].palette = null;
                            System.gc();
                        }
                    }
                    ++i;
                    entry += 4;
                }
                closeResourceFile();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * One level loading step, chosen by loadProgress: 8 map, 9 level sprites, 10 tile sprite, 11
     * nothing, 12 release of marked sprite frames, 13 fore tile images, 14 the fixed background.
     * Step 9 needs the levelIndex set in 8, and 13 needs the table from 8 and the sprite from 10.
     */
    private static void loadLevelStep(final int level, final int step) {
        switch (step) {
            case 8: {
                GameScreen.levelIndex = level;
                loadLevelMap();
                return;
            }
            case 9: {
                loadOrReleaseSprites(true);
                return;
            }
            case 10: {
                GameScreen.cameraFollow = (GameScreen.levelType != 1);
                GameScreen.foreTileSprite = loadSpriteFile("/t" + GameScreen.levelType);
                Sprite.frameCache = null;
                return;
            }
            case 11: {
                return;
            }
            case 12: {
                loadOrReleaseSprites(false);
                return;
            }
            case 13: {
                GameScreen.foreImages = buildTileImages(GameScreen.foreTileSprite, GameScreen.tileFlags, 0);
                GameScreen.foreTileSprite = null;
                System.gc();
                return;
            }
            case 14: {
                if (GameScreen.hasBackTiles) {
                    // Level 2 draws the fixed background with palette 1.
                    drawBackTiles((GameScreen.levelIndex == 2) ? 1 : 0);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Paints the fixed background, an 11 by 11 grid of 16 px back tiles (176 px square), into
     * overlayGraphics; i runs along x and rows are 11 bytes apart.
     */
    private static void drawBackTiles(final int paletteIndex) {
        GameScreen.backTileSprite.paletteIndex = paletteIndex;
        setGraphicsClip(GameScreen.overlayGraphics, 0, 0, 192, 192);
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 11; ++j) {
                final int n = GameScreen.backTileMap[i + j * 11] & 0xFF;
                GameScreen.backTileSprite.drawTile(GameScreen.overlayGraphics, GameScreen.tileTable[n], i * 16, j * 16, 0);
            }
        }
    }
    
    /**
     * Sets bit 0 on every cell of the width by height block at (x, y), moving those fore tiles from the
     * scroll buffer to the drawForeground pass. The block must lie inside the map. Cells already
     * in the buffer stay there until they are redrawn.
     */
    public static void markTilesVisible(final int x, final int y, final int width, final int height) {
        for (int i = 0; i < height; ++i) {
            int cell = x + (y + i) * GameScreen.mapWidth;
            int j = 0;
            while (j < width) {
                GameScreen.collisionMap[cell] |= 0x1;
                ++j;
                ++cell;
            }
        }
    }
    
    private static Sprite loadSpriteFile(final String name) {
        Sprite sprite = null;
        try {
            openResourceFile(name, true);
            (sprite = new Sprite()).loadFromBytes(loadResource(0, true), 0);
            closeResourceFile();
        }
        catch (Exception ex) {}
        return sprite;
    }
    
    private static Image[] buildTileImages(final Sprite sprite, final short[] array, final int paletteIndex) {
        Image[] array2 = null;
        try {
            if (sprite != null) {
                array2 = new Image[array.length];
                sprite.paletteIndex = paletteIndex;
                for (int i = 0; i < array.length; ++i) {
                    if (array[i] >= 0) {
                        array2[i] = sprite.getImage(array[i]);
                    }
                }
                return array2;
            }
        }
        catch (Exception ex) {}
        return array2;
    }
    
    /**
     * Returns bits 1..3 of the cell byte as 0..7, or -1 outside the map; e.g. a cell byte 0x0B
     * gives 5.
     */
    public static int getTileType(final int tileX, final int tileY) {
        if (tileX >= 0 && tileX < GameScreen.mapWidth && tileY >= 0 && tileY < GameScreen.mapHeight) {
            return (GameScreen.collisionMap[tileX + tileY * GameScreen.mapWidth] & 0xF) >> 1;
        }
        return -1;
    }
    
    /**
     * type must already sit in bits 1..3: the mask 0xF1 keeps bit 0 and bits 4..7. E.g. type 4
     * makes getTileType return 2. The old byte and the cell are pushed first so undoTileChanges
     * can put it back.
     */
    public static void setTileFlag(final int tileX, final int tileY, final int type) {
        final int cell = tileX + tileY * GameScreen.mapWidth;
        GameScreen.undoStack[++GameScreen.undoTop] = GameScreen.collisionMap[cell];
        GameScreen.undoStack[++GameScreen.undoTop] = (short)cell;
        GameScreen.collisionMap[cell] &= 0xF1;
        GameScreen.collisionMap[cell] |= type;
    }
    
    /**
     * Pops pairs newest first, so a cell changed several times ends with the value it had before
     * its first change.
     */
    private static void undoTileChanges() {
        while (GameScreen.undoTop >= 0) {
            // The cell index was pushed last, so it comes off first.
            final short cell = GameScreen.undoStack[GameScreen.undoTop--];
            GameScreen.collisionMap[cell] = (byte)GameScreen.undoStack[GameScreen.undoTop--];
        }
    }
    
    /**
     * Runs a command with its argument. Commands coming from scripts have both values in 0..255.
     */
    public static void applyCommand(final int command, final int arg) {
        // 1 sets the speaker picture and asks for the bottom letterbox bar to be redrawn.
        if (command == 1) {
            GameScreen.speakerId = arg;
            GameScreen.dirtyFlags |= 0x2;
            return;
        }
        // 2 sets the subtitle lifetime in frames.
        if (command == 2) {
            GameScreen.subtitleTimer = arg;
            return;
        }
        // 3 picks the subtitle line and redraws the bottom bar.
        if (command == 3) {
            GameScreen.subtitleIndex = arg;
            GameScreen.dirtyFlags |= 0x2;
            return;
        }
        // 100..199 call trigger on every live actor whose kindId equals the command.
        if (command >= 100 && command <= 199) {
            for (int i = 0; i < GameScreen.actorCount; ++i) {
                if (GameScreen.actors[i].kindId == command) {
                    GameScreen.actors[i].trigger(arg);
                }
            }
            return;
        }
        // 250 plays track arg.
        if (command == 250) {
            playSound(arg);
            return;
        }
        // 249: arg 100 kills the hero with 1000 damage, 0 flags a loss for updateGameplay to
        // handle, any other value flags the loss and opens the continue prompt with that code.
        if (command == 249) {
            if (arg == 100) {
                GameScreen.hero.applyDamage(1000, 1);
                return;
            }
            if (arg == 0) {
                GameScreen.scriptState = 1;
                return;
            }
            GameScreen.scriptState = 2;
            startResultScreen(1, arg);
            return;
        }
        // 248 flags a loss only while play is live and the hero has no health left.
        if (command == 248) {
            if (GameScreen.scriptState == 0 && GameScreen.hero != null && GameScreen.hero.health <= 0) {
                GameScreen.scriptState = 1;
                return;
            }
        }
        else {
            // 251 starts cutscene arg.
            if (command == 251) {
                startCutscene(arg, false);
                return;
            }
            // 255 leaves the chapter for chapter arg; arg 255 completes the game.
            if (command == 255) {
                enterLevel(arg);
                return;
            }
            // 253 shakes the camera, see setShake.
            if (command == 253) {
                setShake(arg);
                return;
            }
            // 254 with 1 locks the camera after one last target update; any other value unlocks
            // it.
            if (command == 254) {
                if (arg == 1) {
                    updateCamera();
                }
                GameScreen.cameraLocked = (arg == 1);
                return;
            }
            // 200 sets the item event and clears Actor.remaining.
            if (command == 200) {
                GameScreen.pendingItem = arg;
                Actor.remaining = 0;
                return;
            }
            // 201 ends the item event and the aim gauge; events 1..3 also put the partner into
            // mode 4.
            if (command == 201) {
                if (GameScreen.pendingItem == 1 || GameScreen.pendingItem == 2 || GameScreen.pendingItem == 3) {
                    Actor.partner.mode = 4;
                }
                GameScreen.pendingItem = -1;
                GameScreen.aimTimer = -1;
                return;
            }
            // 203 shows information screen arg.
            if (command == 203) {
                startResultScreen(2, arg);
                return;
            }
            // 204 schedules cutscene arg for when Actor.remaining reaches 0; 255 cancels it.
            if (command == 204) {
                if (arg == 255) {
                    GameScreen.cutsceneDelay = -1;
                    GameScreen.pendingCutscene = -1;
                    return;
                }
                Actor.remaining = 0;
                GameScreen.pendingCutscene = arg;
                return;
            }
            // 205 starts the swinging aim gauge with hint 2 and puts the hero in mode 13 with
            // animation 56.
            if (command == 205) {
                showHint(2, -1);
                startAim(1, 6);
                GameScreen.hero.mode = 13;
                GameScreen.hero.subMode = 4;
                GameScreen.hero.cooldown = 20;
                GameScreen.hero.setAnimation(56);
                return;
            }
            // 230 with 1 lets the snow move; other values freeze it.
            if (command == 230) {
                GameScreen.snowEnabled = (arg == 1);
                return;
            }
            // 232 removes the actor held in Actor.pendingRelease.
            if (command == 232) {
                unregisterActor(Actor.pendingRelease);
                Actor.pendingRelease = null;
            }
        }
    }
    
    /**
     * Leaves the current chapter. Arg 255 shows the completion screen and marks the game finished
     * with savedProgress -2. Otherwise chapters left from levels 2 and 4 go straight to loading,
     * while other levels show the cleared screen first, whose end starts the load. The new chapter
     * is remembered, maxChapter raised, and the save written.
     */
    private static void enterLevel(final int chapter) {
        if (chapter == 255) {
            startResultScreen(3, 16);
            GameScreen.savedProgress = -2;
            playSound(3);
        }
        else {
            if (GameScreen.levelIndex != 2 && GameScreen.levelIndex != 4) {
                startResultScreen(5, GameScreen.levelIndex);
                playSound(3);
            }
            else {
                GameScreen.screenState = 6;
                GameScreen.loadProgress = 0;
                GameScreen.screenStep = 0;
                GameScreen.loadingNewLevel = true;
            }
            GameScreen.chapterIndex = chapter;
            // -1 tells restoreCheckpoint that no checkpoint belongs to the new chapter.
            GameScreen.savedChapter = -1;
            if (GameScreen.maxChapter < chapter) {
                GameScreen.maxChapter = chapter;
            }
        }
        persistSaveData(true);
    }
    
    /**
     * Calls act on live actors that are active or carry state bit 0x40000000, then compacts the
     * list in place, keeping order and dropping those marked 0x1000. An exception leaves the rest
     * of the pass undone for this frame.
     */
    private static void updateActors() {
        try {
            for (int i = 0; i < GameScreen.actorCount; ++i) {
                if ((GameScreen.actors[i].stateFlags & 0x1000) == 0x0 && ((GameScreen.actors[i].stateFlags & 0x40000000) != 0x0 || GameScreen.actors[i].isActive(1))) {
                    GameScreen.actors[i].act();
                }
            }
            int n = 0;
            for (int j = 0; j < GameScreen.actorCount; ++j) {
                if ((GameScreen.actors[j].stateFlags & 0x1000) != 0x0) {
                    GameScreen.actors[j] = null;
                }
                else {
                    if (n != j) {
                        GameScreen.actors[n] = GameScreen.actors[j];
                        GameScreen.actors[j] = null;
                    }
                    ++n;
                }
            }
            GameScreen.actorCount = n;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Moves the same set of actors that updateActors lets act; updateGameplay calls it after
     * drawing, so movement shows on the next frame.
     */
    private static void moveActors() {
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            if ((GameScreen.actors[i].stateFlags & 0x40000000) != 0x0 || GameScreen.actors[i].isActive(1)) {
                GameScreen.actors[i].move();
            }
        }
    }
    
    // camera target in 8.8 fixed point, following the hero
    private static void updateCamera() {
        final Actor player = GameScreen.hero;
        if (GameScreen.cameraFollow) {
            if (GameScreen.cameraLocked) {
                return;
            }
            // Animation 17 counts as hanging on a wall for the slide offsets below.
            final int onWall = (player.animation == 17) ? 1 : 0;
            // Mode 16 centres the sprite bounds at screen x 58 or 117 and y 35; the constants are
            // positions in 8.8: 14848 = 58 px, 29952 = 117 px, 8960 = 35 px.
            if (player.mode == 16) {
                final int[] box;
                GameScreen.cameraTargetX = -((box = player.sprite.getBounds())[0] + box[2]) / 2 + (((player.stateFlags & 0x1) == 0x0) ? 14848 : 29952);
                GameScreen.cameraTargetY = -(box[1] + box[3]) / 2 + 8960;
            }
            else if (GameScreen.zoomLevel <= 0 && player.mode != 13 && onWall == 0) {
                // Mode 10 flips the facing value computed from state bit 0.
                final int facing = (((player.stateFlags & 0x1) == 0x0) ? 1 : 0) ^ ((player.mode == 10) ? 1 : 0);
                if (onWall != 0) {
                    GameScreen.cameraTargetX = -player.posX + ((facing != 0) ? 8960 : 35840);
                }
                else if (player.mode != 15 && player.animation != 77 && player.animation != 76 && player.animation != 80 && player.animation != 79) {
                    // The hero is kept at screen x 58 when the facing value is 1 and at 117 when
                    // it is 0.
                    GameScreen.cameraTargetX = -player.posX + ((facing != 0) ? 14848 : 29952);
                }
                else {
                    // Mode 15 and animations 76, 77, 79 and 80 centre the hero's bounds at x 88
                    // (22528) instead.
                    final int[] box;
                    GameScreen.cameraTargetX = -((box = player.bounds())[0] + box[2]) / 2 + 22528;
                }
                // Vertical: state bit 0x400 puts the hero at y 132, bit 0x800 at 58, modes 9 and
                // 10 at 88, other modes at 132.
                GameScreen.cameraTargetY = -player.posY;
                if ((player.stateFlags & 0x400) != 0x0) {
                    GameScreen.cameraTargetY += 33792;
                }
                else if ((player.stateFlags & 0x800) != 0x0) {
                    GameScreen.cameraTargetY += 14848;
                }
                else if (player.mode != 10 && player.mode != 9) {
                    GameScreen.cameraTargetY = -player.posY + 33792;
                }
                else {
                    GameScreen.cameraTargetY += 22528;
                }
            }
            else {
                // Zoomed, in mode 13 or on a wall: the bounds are centred in the view both ways.
                final int[] box;
                GameScreen.cameraTargetX = -((box = player.bounds())[0] + box[2]) / 2 + 22528;
                GameScreen.cameraTargetY = -(box[1] + box[3]) / 2 + (GameScreen.viewHeight / 2 << 8);
            }
            // Slide offsets: consecutive wall frames on each side build an offset of 12288 * n /
            // 6, capped at 12288 (48 px); e.g. 3 frames give 24 px. They apply only at zoom 0 when
            // params[18] exceeds 4 or the hero is on a wall.
            if ((player.params[18] > 4 || onWall != 0) && GameScreen.zoomLevel == 0) {
                if (onWall != 0 && (player.stateFlags & 0x1) != 0x0) {
                    ++GameScreen.slideRight;
                }
                else {
                    GameScreen.slideRight = 0;
                }
                if (onWall != 0 && (player.stateFlags & 0x1) == 0x0) {
                    ++GameScreen.slideLeft;
                }
                else {
                    GameScreen.slideLeft = 0;
                }
                GameScreen.cameraTargetX += ((GameScreen.slideRight < 6) ? (12288 * GameScreen.slideRight / 6) : 12288);
                GameScreen.cameraTargetX -= ((GameScreen.slideLeft < 6) ? (12288 * GameScreen.slideLeft / 6) : 12288);
                return;
            }
        }
        else {
            // Paged camera: the target snaps to multiples of 45056 (176 px), so the screen shows
            // whole pages. E.g. posX at 200 px gives -51200, remainder -6144, target -45056, the
            // second page.
            final int[] bounds = player.bounds();
            final int posX = player.posX;
            final int centerY = bounds[1] + bounds[3] >> 1;
            GameScreen.cameraTargetX = -posX;
            GameScreen.cameraTargetX -= GameScreen.cameraTargetX % 45056;
            GameScreen.cameraTargetY = -centerY;
            GameScreen.cameraTargetY -= GameScreen.cameraTargetY % 45056;
        }
    }
    
    /**
     * Positive values shake vertically for that many frames and from 10 up also play track 6; zero
     * or negative values shake horizontally for -shake frames.
     */
    public static void setShake(final int shake) {
        if (shake > 0) {
            GameScreen.shakeCount = shake;
            GameScreen.shakeVertical = true;
            if (shake >= 10) {
                playSound(6);
                return;
            }
        }
        else {
            GameScreen.shakeCount = -shake;
            GameScreen.shakeVertical = false;
        }
    }
    
    /**
     * Side bars grow 4 px a frame up to 32.
     */
    public static void zoomIn() {
        GameScreen.zoomStep = 4;
    }
    
    /**
     * Side bars and the top and bottom bars shrink 4 px a frame down to 0.
     */
    public static void zoomOut() {
        GameScreen.zoomStep = -4;
        GameScreen.barStep = -4;
    }
    
    /**
     * Sets the world viewport: 176 by 176 in play, rows 26..127 while a cutscene's letterbox is at
     * rest, 172 px tall while a hint shows, and the inside of the logo band on screens 4 and 5.
     */
    private static void computeViewport() {
        int top;
        int height;
        if (GameScreen.screenState != 4 && GameScreen.screenState != 5) {
            top = 0;
            height = 176;
            if (GameScreen.cutsceneActive && GameScreen.letterboxStep == 0) {
                top = 26;
                height = 102;
            }
            if (GameScreen.hintId >= 0 && height > 172) {
                height = 172;
            }
        }
        else {
            top = GameScreen.logoTop + 2;
            height = GameScreen.logoBottom - GameScreen.logoTop - 4;
        }
        GameScreen.viewX = 0;
        GameScreen.viewY = top;
        GameScreen.viewWidth = 176;
        GameScreen.viewHeight = height;
    }
    
    /**
     * Draws the world for one frame: moves the camera, refreshes actor frames, draws tiles and
     * background actors, then actor layers 2..4, snow and the bars. In the pause menu (state 9)
     * camera, shake and bars are left as they were so the frozen scene redraws the same.
     */
    private static void renderWorld() {
        int shakeOffset = 0;
        if (GameScreen.screenState != 9) {
            // Lowest camera values: the camera stays between these and 0, keeping the 176 px view
            // inside the map.
            final int minX = -(GameScreen.mapWidth * 16 - 176 << 8);
            final int minY = -(GameScreen.mapHeight * 16 - 176 << 8);
            if (GameScreen.cutsceneActive) {
                GameScreen.cameraX = GameScreen.panX;
                GameScreen.cameraY = GameScreen.panY;
            }
            else if (GameScreen.cameraFollow) {
                if (GameScreen.cameraTargetX > 0) {
                    GameScreen.cameraTargetX = 0;
                }
                if (GameScreen.cameraTargetX < minX) {
                    GameScreen.cameraTargetX = minX;
                }
                if (GameScreen.cameraTargetY > 0) {
                    GameScreen.cameraTargetY = 0;
                }
                if (GameScreen.cameraTargetY < minY) {
                    GameScreen.cameraTargetY = minY;
                }
                // Follow mode moves halfway to the target each frame; e.g. from 0 towards -2560 it
                // goes -1280, -1920, -2240 and so on.
                GameScreen.cameraY = (GameScreen.cameraY + GameScreen.cameraTargetY) / 2;
                GameScreen.cameraX = (GameScreen.cameraX + GameScreen.cameraTargetX) / 2;
            }
            else {
                GameScreen.cameraX = GameScreen.cameraTargetX;
                GameScreen.cameraY = GameScreen.cameraTargetY;
            }
            // The shake offset is shakeCount/2 px, with the sign flipping as the count falls; e.g.
            // counts 5, 4, 3 give -640, 512, -384 in 8.8.
            if (GameScreen.shakeCount > 0) {
                shakeOffset = (GameScreen.shakeCount << 7);
                if ((GameScreen.shakeCount & 0x1) != 0x0) {
                    shakeOffset = -shakeOffset;
                }
                if (GameScreen.shakeVertical) {
                    GameScreen.cameraY += shakeOffset;
                }
                else {
                    GameScreen.cameraX += shakeOffset;
                }
                --GameScreen.shakeCount;
            }
            // The shaken camera is clamped again so the view stays inside the map.
            if (GameScreen.cameraX > 0) {
                GameScreen.cameraX = 0;
            }
            if (GameScreen.cameraX < minX) {
                GameScreen.cameraX = minX;
            }
            if (GameScreen.cameraY > 0) {
                GameScreen.cameraY = 0;
            }
            if (GameScreen.cameraY < minY) {
                GameScreen.cameraY = minY;
            }
            GameScreen.zoomLevel += GameScreen.zoomStep;
            GameScreen.barHeight += GameScreen.barStep;
            if (GameScreen.zoomLevel < 0) {
                GameScreen.zoomLevel = 0;
                GameScreen.zoomStep = 0;
            }
            if (GameScreen.zoomLevel > 32) {
                GameScreen.zoomLevel = 32;
                GameScreen.zoomStep = 0;
            }
            if (GameScreen.barHeight < 0) {
                GameScreen.barHeight = 0;
                GameScreen.barStep = 0;
            }
            if (GameScreen.barHeight > 8) {
                GameScreen.barHeight = 8;
                GameScreen.barStep = 0;
            }
        }
        // Scroll in px, 0 at the map's top-left.
        final int scrollX = -(GameScreen.cameraX >> 8);
        final int scrollY = -(GameScreen.cameraY >> 8);
        try {
            // Background actors get new frames only when the view has moved.
            if (scrollX != GameScreen.lastScrollX || scrollY != GameScreen.lastScrollY) {
                for (int i = 0; i < GameScreen.backgroundCount; ++i) {
                    GameScreen.backgroundActors[i].updateFrame();
                }
            }
            for (int j = 0; j < GameScreen.actorCount; ++j) {
                GameScreen.actors[j].updateFrame();
            }
        }
        catch (Exception ex) {}
        computeViewport();
        try {
            // With back tiles the fixed picture is copied, background actors drawn over it, and
            // every fore tile drawn on top. Otherwise the scroll buffer is brought up to date and
            // copied, and only level type 0 draws the bit-0 tiles over the background actors.
            if (GameScreen.hasBackTiles) {
                setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
                drawOverlay();
                for (int k = 0; k < GameScreen.backgroundCount; ++k) {
                    if (GameScreen.backgroundActors[k].isActive(2)) {
                        GameScreen.backgroundActors[k].draw(GameScreen.screenGraphics);
                    }
                }
                drawForeground(scrollX, scrollY);
            }
            else {
                scrollBuffer(scrollX, scrollY);
                drawScrollingBackground();
                setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
                for (int l = 0; l < GameScreen.backgroundCount; ++l) {
                    if (GameScreen.backgroundActors[l].isActive(2)) {
                        GameScreen.backgroundActors[l].draw(GameScreen.screenGraphics);
                    }
                }
                if (GameScreen.levelType == 0) {
                    drawForeground(scrollX, scrollY);
                }
            }
        }
        catch (Exception ex2) {}
        try {
            setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
            // Actors draw by layer 2, 3, 4, so higher layers cover lower ones; state bit
            // 0x80000000 draws an actor even when isActive(2) is false. While a cutscene's
            // letterbox is open only the cutscene actors are drawn.
            if (!GameScreen.cutsceneActive || GameScreen.letterboxStep >= 12) {
                for (int layer = 2; layer <= 4; ++layer) {
                    for (int n6 = 0; n6 < GameScreen.actorCount; ++n6) {
                        if (GameScreen.actors[n6].layer == layer && ((GameScreen.actors[n6].stateFlags & 0x80000000) != 0x0 || GameScreen.actors[n6].isActive(2))) {
                            GameScreen.actors[n6].draw(GameScreen.screenGraphics);
                        }
                    }
                }
            }
            else if (GameScreen.cutsceneActive) {
                drawCutsceneActors();
            }
        }
        catch (Exception ex3) {}
        if (GameScreen.levelType == 2) {
            drawSnow();
        }
        // The side bars and the top and bottom bars are drawn over the world area only.
        if (GameScreen.zoomLevel > 0) {
            setClip(0, 0, 176, 176);
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, GameScreen.viewY, GameScreen.zoomLevel, GameScreen.viewHeight);
            GameScreen.screenGraphics.fillRect(176 - GameScreen.zoomLevel, GameScreen.viewY, GameScreen.zoomLevel, GameScreen.viewHeight);
        }
        if (GameScreen.barHeight > 0) {
            setClip(0, 0, 176, 176);
            GameScreen.screenGraphics.setColor(4456448);
            GameScreen.screenGraphics.fillRect(0, 0, 176, GameScreen.barHeight);
            GameScreen.screenGraphics.fillRect(0, 176 - GameScreen.barHeight, 176, GameScreen.barHeight);
        }
        // A shake on the paged camera covers 3 px at top and bottom with black.
        if (!GameScreen.cameraFollow && shakeOffset != 0) {
            setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 3);
            GameScreen.screenGraphics.fillRect(0, 173, 176, 3);
        }
    }
    
    /**
     * Places 80 flakes at random within -174..174 on each axis (drawSnow wraps them onto the
     * screen), with horizontal speeds -10..-6 px and sizes 1 or 2 px.
     */
    private static void initSnow() {
        GameScreen.snowX = new int[80];
        GameScreen.snowY = new int[80];
        GameScreen.snowSpeed = new int[80];
        GameScreen.snowSize = new byte[80];
        for (int i = 0; i < 80; ++i) {
            GameScreen.snowX[i] = GameScreen.random.nextInt() % 100 * 176 / 100;
            GameScreen.snowY[i] = GameScreen.random.nextInt() % 100 * 176 / 100;
            GameScreen.snowSpeed[i] = -10 + Math.abs(GameScreen.random.nextInt() % 5);
            GameScreen.snowSize[i] = (byte)(GameScreen.random.nextInt() % 2);
        }
        GameScreen.snowEnabled = true;
    }
    
    /**
     * Moves each flake sideways by its speed and down 2 px, then wraps it into 0..175 on both
     * axes; flakes stand still while snow is frozen or the pause menu is up.
     */
    private static void drawSnow() {
        for (int i = 0; i < 80; ++i) {
            if (GameScreen.snowEnabled && GameScreen.screenState != 9) {
                GameScreen.snowX[i] += GameScreen.snowSpeed[i];
                GameScreen.snowY[i] += 2;
            }
            int n3 = GameScreen.snowX[i];
            int n4 = GameScreen.snowY[i];
            while (n3 < 0) {
                n3 += 176;
            }
            while (n3 >= 176) {
                n3 -= 176;
            }
            while (n4 < 0) {
                n4 += 176;
            }
            while (n4 >= 176) {
                n4 -= 176;
            }
            GameScreen.snowX[i] = n3;
            GameScreen.snowY[i] = n4;
            GameScreen.screenGraphics.setColor(16777215);
            if (GameScreen.snowSize[i] != 0) {
                GameScreen.screenGraphics.fillRect(n3, n4, 2, 2);
            }
            else {
                GameScreen.screenGraphics.fillRect(n3, n4, 1, 1);
            }
        }
    }
    
    /**
     * Copies the fixed background; without FeatureFlags.enabled nothing is drawn.
     */
    private static void drawOverlay() {
        if (FeatureFlags.enabled) {
            GameScreen.screenGraphics.drawImage(GameScreen.overlayImage, 0, 0, 20);
        }
    }
    
    /**
     * Draws the fore tiles covering the view for scroll (n, n2) px: n3, n4 are the negative
     * sub-tile offsets, n5, n6 the first tile, n7, n8 one less than the tile counts. E.g. n 20
     * gives offset -4, first column 1 and 12 columns at x -4, 12, ... 172. Without back tiles only
     * bit-0 cells are drawn; the rest are in the scroll buffer.
     */
    private static void drawForeground(final int n, final int n2) {
        setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
        final int n3 = -(n & 0xF);
        final int n4 = -(n2 & 0xF);
        final int n5 = n >> 4;
        final int n6 = n2 >> 4;
        final int n7 = (n + 176 - 1 >> 4) - n5;
        final int n8 = (n2 + 176 - 1 >> 4) - n6;
        for (int i = 0; i <= n8; ++i) {
            int n9 = n5 + (n6 + i) * GameScreen.mapWidth;
            final int n10 = n4 + i * 16;
            for (int j = 0; j <= n7; ++j) {
                final int n11 = n3 + j * 16;
                int n12;
                if (!GameScreen.hasBackTiles && (GameScreen.collisionMap[n9] & 0x1) == 0x0) {
                    n12 = -1;
                }
                else {
                    n12 = (GameScreen.foreTileMap[n9] & 0xFF);
                }
                if (n12 >= 0 && GameScreen.foreImages[n12] != null) {
                    GameScreen.screenGraphics.drawImage(GameScreen.foreImages[n12], n11, n10, 20);
                }
                ++n9;
            }
        }
    }
    
    /**
     * Shows a hint panel, with picture frame portrait unless it is negative, and asks for the HUD
     * to be redrawn.
     */
    public static void showHint(final int id, final int portrait) {
        GameScreen.hintId = id;
        GameScreen.hintSub = portrait;
        GameScreen.dirtyFlags |= 0xFFFF0000;
    }
    
    /**
     * Hides the hint and redraws the HUD.
     */
    public static void clearHint() {
        GameScreen.hintId = -1;
        GameScreen.hintSub = -1;
        GameScreen.dirtyFlags |= 0xFFFF0000;
    }
    
    /**
     * A new popup replaces the current one only when the current is not counting down. Ids above 4
     * restart the countdown at 8 even when the id was not taken; lower ids keep the 0/1 blink
     * state.
     */
    public static void showPopup(final int id) {
        if (GameScreen.popupFrames <= 1) {
            GameScreen.popupId = id;
        }
        if (id > 4) {
            GameScreen.popupFrames = 8;
        }
    }
    
    /**
     * Starts the aim gauge: mode 1 swings from the centre with speed 256, mode 2 is a meter
     * starting at 19 px.
     */
    public static void startAim(final int mode, final int count) {
        GameScreen.aimMode = mode;
        GameScreen.aimTimer = count;
        switch (GameScreen.aimMode) {
            case 1: {
                GameScreen.aimAngle = 0;
                GameScreen.aimSpin = 0;
                GameScreen.aimVelocity = 256;
                return;
            }
            case 2: {
                GameScreen.aimAngle = 19;
                GameScreen.aimSpin = 1;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Advances the gauge one frame; returns true when a swing hits an end (mode 1) or the meter
     * empties (mode 2).
     */
    public static boolean updateAim() {
        switch (GameScreen.aimMode) {
            case 1: {
                // Key 4 or code -3 pushes the swing towards negative angles, key 6 or code -4
                // towards positive ones.
                if ((GameScreen.pressedKeys & 0x1010) != 0x0) {
                    GameScreen.aimSpin -= 512;
                }
                if ((GameScreen.pressedKeys & 0x2040) != 0x0) {
                    GameScreen.aimSpin += 512;
                }
                if (Math.abs(GameScreen.aimSpin) > 1024) {
                    if (GameScreen.aimSpin < 0) {
                        GameScreen.aimSpin = -1024;
                    }
                    else {
                        GameScreen.aimSpin = 1024;
                    }
                }
                // The impulse loses an eighth each frame and the speed gains 1/24 of itself plus a
                // quarter of the impulse, so the swing speeds up unless countered; e.g. from 256
                // with no input the speed goes 266, 277, ... and the angle grows by 1 per frame.
                GameScreen.aimSpin -= GameScreen.aimSpin / 8;
                GameScreen.aimVelocity = GameScreen.aimVelocity + GameScreen.aimVelocity / 24 + GameScreen.aimSpin / 4;
                if (GameScreen.aimVelocity > 1024) {
                    GameScreen.aimVelocity = 1024;
                }
                else if (GameScreen.aimVelocity < -1024) {
                    GameScreen.aimVelocity = -1024;
                }
                else if (GameScreen.aimVelocity == 0) {
                    // A speed of exactly 0 is nudged to 64 so the swing keeps moving.
                    GameScreen.aimVelocity = 64;
                }
                GameScreen.aimAngle += GameScreen.aimVelocity >> 8;
                // At ±60 the swing stops, aimTimer counts one end reached and the caller is told.
                if (Math.abs(GameScreen.aimAngle) > 60) {
                    if (GameScreen.aimAngle < 0) {
                        GameScreen.aimAngle = -60;
                    }
                    else {
                        GameScreen.aimAngle = 60;
                    }
                    GameScreen.aimVelocity = 0;
                    --GameScreen.aimTimer;
                    return true;
                }
                break;
            }
            case 2: {
                // Below the full 38 px popup 1 is shown. Key 5 or code -5 adds 6 px; otherwise the
                // meter drains 1 px a frame, and reaching 0 ends the gauge.
                if (GameScreen.aimAngle < 38) {
                    showPopup(1);
                }
                if ((GameScreen.pressedKeys & 0x4020) != 0x0) {
                    if (GameScreen.aimAngle < 37) {
                        GameScreen.aimAngle += 6;
                    }
                    if (GameScreen.aimAngle > 38) {
                        GameScreen.aimAngle = 38;
                    }
                    break;
                }
                if (GameScreen.aimAngle < 38 && GameScreen.aimAngle > 0) {
                    --GameScreen.aimAngle;
                }
                if (GameScreen.aimAngle == 0) {
                    GameScreen.aimTimer = -1;
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }
    
    /**
     * Draws a 32 px bar, 3 px high, at (x, y). The first filled px use the fill colours and the rest
     * the empty colours; colorSet values 1 and 2 choose other colour sets.
     */
    private static void drawHealthBar(final int x, final int y, final int colorSet, final int filled, final int blink) {
        int fillEdge;
        int fillCenter;
        int emptyEdge;
        int emptyCenter;
        switch (colorSet) {
            case 1: {
                fillEdge = 28592;
                fillCenter = 41215;
                emptyEdge = 470582;
                emptyCenter = 538432;
                break;
            }
            case 2: {
                fillEdge = 7078145;
                fillCenter = 12058624;
                emptyEdge = 4002308;
                emptyCenter = 5838342;
                break;
            }
            default: {
                fillEdge = 9699584;
                fillCenter = 16711680;
                emptyEdge = 5838342;
                emptyCenter = 6691335;
                break;
            }
        }
        // Filled part: edge colour on rows 0 and 2, centre colour on row 1.
        if (filled > 0) {
            GameScreen.screenGraphics.setColor(fillEdge);
            GameScreen.screenGraphics.drawLine(x, y, x + filled, y);
            GameScreen.screenGraphics.drawLine(x, y + 2, x + filled, y + 2);
            GameScreen.screenGraphics.setColor(fillCenter);
            GameScreen.screenGraphics.drawLine(x, y + 1, x + filled, y + 1);
        }
        // Rest of the bar in the empty colours; at 31 nothing is left to draw.
        if (filled < 31) {
            GameScreen.screenGraphics.setColor(emptyEdge);
            GameScreen.screenGraphics.fillRect(x + filled, y, 31 - filled + 1, 3);
            GameScreen.screenGraphics.setColor(emptyCenter);
            GameScreen.screenGraphics.drawLine(x + filled, y + 1, x + 31, y + 1);
        }
        // Odd blink values redraw the filled part in grey and white.
        if ((blink & 0x1) == 0x1) {
            GameScreen.screenGraphics.setColor(13421772);
            GameScreen.screenGraphics.drawLine(x, y, x + filled, y);
            GameScreen.screenGraphics.drawLine(x, y + 2, x + filled, y + 2);
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.drawLine(x, y + 1, x + filled, y + 1);
        }
    }
    
    /**
     * Scales value out of max to 0..31 px, and any nonzero value shows at least 1. Example: 50 of 100
     * gives 15.
     */
    private static int barLevel(final int value, final int max) {
        if (value == 0) {
            return 0;
        }
        int level;
        // Integer division rounds down, so e.g. 1 of 100 gives 0 and is raised to 1.
        if ((level = value * 31 / max) <= 0) {
            level = 1;
        }
        if (level > 31) {
            level = 31;
        }
        return level;
    }
    
    /**
     * Draws the HUD strip under the world, redrawing only the parts marked in dirtyFlags, plus the
     * popup and aim gauge each frame. When the hero is Actor.chaseTarget the second bar shows the
     * partner's health; otherwise it shows hero.params[14] out of 50.
     */
    private static void drawHud() {
        final boolean heroIsExplorer = GameScreen.hero == Actor.chaseTarget;
        final boolean hasPartner = Actor.partner != null;
        // Popup and gauge timers stop while paused or while a result screen is up.
        final boolean timersRun = GameScreen.screenState != 9 && GameScreen.resultCode < 0;
        int iconFrame = 0;
        int overlayFrame = -1;
        if (heroIsExplorer) {
            iconFrame = 2;
            if (hasPartner) {
                overlayFrame = 3;
            }
        }
        final int barLevel = barLevel(GameScreen.hero.health, 100);
        // A changed bar length redraws the bar and starts a 6-frame blink that keeps the current
        // parity: 3 becomes 5, 2 becomes 6. The first draw after a reset (prev -1) does not blink.
        if (GameScreen.prevBar1 != barLevel) {
            GameScreen.dirtyFlags |= 0x20000;
            if (GameScreen.prevBar1 >= 0) {
                GameScreen.bar1Blink = 6 - (GameScreen.bar1Blink & 0x1);
            }
        }
        if (GameScreen.bar1Blink > 0) {
            --GameScreen.bar1Blink;
            GameScreen.dirtyFlags |= 0x20000;
        }
        int secondLevel;
        if (heroIsExplorer) {
            if (hasPartner) {
                secondLevel = barLevel(Actor.partner.health, 100);
            }
            else {
                secondLevel = 0;
            }
        }
        else {
            secondLevel = barLevel(GameScreen.hero.params[14], 50);
        }
        if (GameScreen.prevBar2 != secondLevel) {
            GameScreen.dirtyFlags |= 0x40000;
            if (GameScreen.prevBar2 >= 0) {
                GameScreen.bar2Blink = 6 - (GameScreen.bar2Blink & 0x1);
            }
        }
        if (GameScreen.bar2Blink > 0) {
            --GameScreen.bar2Blink;
            GameScreen.dirtyFlags |= 0x40000;
        }
        setClip(0, 0, 176, 220);
        final Sprite sprite = GameScreen.spriteBank[29];
        // Popups with a countdown draw frame popupId; blinking popups pass popupFrames 0 or 1 to
        // drawFrameAt and flip it each frame.
        if (GameScreen.popupId >= 0) {
            if (GameScreen.popupFrames > 1) {
                if (GameScreen.aimTimer >= 0 && (GameScreen.popupId == 5 || GameScreen.popupId == 13)) {
                    sprite.drawFrame(GameScreen.screenGraphics, GameScreen.popupId, 88, 174, 0, 0, 0);
                }
                else if (GameScreen.aimTimer >= 0 && (GameScreen.popupId == 7 || GameScreen.popupId == 15)) {
                    sprite.drawFrame(GameScreen.screenGraphics, GameScreen.popupId, 88, 174, 0, 0, 0);
                }
                else {
                    sprite.drawFrame(GameScreen.screenGraphics, GameScreen.popupId, 88, 174, 0, 0, 0);
                }
                if (timersRun) {
                    --GameScreen.popupFrames;
                    if (GameScreen.popupFrames == 1) {
                        GameScreen.popupId = -1;
                    }
                }
            }
            else {
                sprite.drawFrameAt(GameScreen.screenGraphics, GameScreen.popupId, GameScreen.popupFrames, 88, 174, 0, 0, 0);
                if (timersRun) {
                    GameScreen.popupFrames = 1 - GameScreen.popupFrames;
                }
            }
        }
        // Mode 1: the dial and a pointer 45 px long from (88, 166), drawn three times one unit
        // apart for thickness and coloured by the angle; e.g. angle 0 gives (128, 255, 0) and ±60
        // gives (212, 89, 42). Odd aimTimer values skip the pointer, so the gauge blinks while it
        // counts down.
        if (GameScreen.aimTimer >= 0) {
            switch (GameScreen.aimMode) {
                case 1: {
                    if (GameScreen.aimTimer < 6 && timersRun) {
                        --GameScreen.aimTimer;
                    }
                    if ((GameScreen.aimTimer & 0x1) == 0x0) {
                        sprite.drawFrame(GameScreen.screenGraphics, 16, 88, 166, 0, 0, 0);
                        GameScreen.screenGraphics.setColor(128 + Math.abs(GameScreen.aimAngle) * 127 / 90, 255 - Math.abs(GameScreen.aimAngle) * 250 / 90, Math.abs(GameScreen.aimAngle) * 64 / 90);
                        GameScreen.screenGraphics.drawLine(88, 166, 88 + (Actor.cosOf(GameScreen.aimAngle - 90) * 45 >> 8), 166 + (Actor.sinOf(GameScreen.aimAngle - 90) * 45 >> 8));
                        GameScreen.screenGraphics.drawLine(88, 166, 88 + (Actor.cosOf(GameScreen.aimAngle - 90 - 1) * 45 >> 8), 166 + (Actor.sinOf(GameScreen.aimAngle - 90 - 1) * 45 >> 8));
                        GameScreen.screenGraphics.drawLine(88, 166, 88 + (Actor.cosOf(GameScreen.aimAngle - 90 + 1) * 45 >> 8), 166 + (Actor.sinOf(GameScreen.aimAngle - 90 + 1) * 45 >> 8));
                    }
                    break;
                }
                case 2: {
                    // Mode 2: the meter grows up from y 147, aimAngle px tall; aimTimer counts
                    // frames held at full.
                    sprite.drawFrame(GameScreen.screenGraphics, 17, 88, 146, 0, 0, 0);
                    if (GameScreen.aimAngle == 38 && timersRun) {
                        --GameScreen.aimTimer;
                    }
                    if ((GameScreen.aimTimer & 0x1) == 0x0) {
                        GameScreen.screenGraphics.setColor(Sprite.blendColor(16711680, 255, GameScreen.aimAngle, 38));
                        GameScreen.screenGraphics.fillRect(86, 147 - GameScreen.aimAngle, 4, GameScreen.aimAngle);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The hint panel covers y 172..219; it is redrawn whole when the HUD bit is set or the
        // gauge is active, and its text depends on chapter and hint id.
        if (GameScreen.hintId >= 0) {
            if ((GameScreen.dirtyFlags & 0x10000) != 0x0 || GameScreen.aimTimer >= 0) {
                GameScreen.screenGraphics.setColor(2826511);
                GameScreen.screenGraphics.fillRect(0, 172, 176, 48);
                GameScreen.screenGraphics.setColor(6112796);
                GameScreen.screenGraphics.drawLine(0, 173, 176, 173);
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.drawLine(0, 172, 176, 172);
                GameScreen.textSprite.paletteIndex = 0;
                if (GameScreen.hintSub >= 0) {
                    GameScreen.screenGraphics.setColor(-8076544);
                    GameScreen.screenGraphics.drawRect(11, 180, 25, 31);
                    GameScreen.spriteBank[27].drawFrame(GameScreen.screenGraphics, GameScreen.hintSub, 12, 181, 0, 0, 0);
                    if (GameScreen.chapterIndex == 1 && GameScreen.hintId == 0) {
                        drawText(GameScreen.screenGraphics, "$\u7b49\u7b49\uff01|\u6211\u53bb\u6253\u5f00\u5b83", 106, 196, 0, 14979615);
                    }
                    if (GameScreen.chapterIndex == 1 && GameScreen.hintId == 1) {
                        drawText(GameScreen.screenGraphics, "\u5f53\u5fc3\u70b9,\u4ed6\u6709\u6b66\u5668", 106, 196, 0, 14979615);
                    }
                    if (GameScreen.chapterIndex == 1 && GameScreen.hintId == 2) {
                        drawText(GameScreen.screenGraphics, "\u6551\u6551\u6211\uff01", 106, 196, 0, 14979615);
                    }
                }
                else if (GameScreen.chapterIndex == 3) {
                    if (GameScreen.hintId == 0) {
                        drawText(GameScreen.screenGraphics, "\u6309 5 \u952e\u63a5\u8fd1\u8fd9\u68f5\u5927\u6811", 8, 196, 1, 14979615);
                    }
                    if (GameScreen.hintId == 1) {
                        drawText(GameScreen.screenGraphics, "\u8fde\u7eed\u63095\u952e|\u642d\u4e00\u5ea7\u72ec\u6728\u6865\u3002", 85, 188, 0, 14979615);
                    }
                    if (GameScreen.hintId == 2) {
                        drawText(GameScreen.screenGraphics, "\u63094\u548c6\u952e\u4fdd\u6301\u5e73\u8861", 8, 196, 1, 14979615);
                    }
                }
                drawSoftKeys(GameScreen.screenGraphics, 37, 34);
            }
        }
        else {
            // Normal HUD: black strip from y 176, icon frames, then the bars at positions that
            // depend on whether the partner bar is in use.
            if ((GameScreen.dirtyFlags & 0x10000) != 0x0) {
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.fillRect(0, 176, 176, 44);
                sprite.drawFrame(GameScreen.screenGraphics, iconFrame, 88, 183, 0, 0, 0);
                if (overlayFrame >= 0) {
                    sprite.drawFrame(GameScreen.screenGraphics, overlayFrame, 88, 183, 0, 0, 0);
                }
                drawSoftKeys(GameScreen.screenGraphics, 37, 34);
            }
            if ((GameScreen.dirtyFlags & 0x20000) != 0x0) {
                if (heroIsExplorer) {
                    drawHealthBar(22, 207, 0, barLevel, GameScreen.bar1Blink);
                }
                else {
                    drawHealthBar(28, 201, 0, barLevel, GameScreen.bar1Blink);
                }
                GameScreen.prevBar1 = barLevel;
            }
            if ((GameScreen.dirtyFlags & 0x40000) != 0x0) {
                if (heroIsExplorer) {
                    if (hasPartner) {
                        drawHealthBar(82, 207, 0, secondLevel, GameScreen.bar2Blink);
                    }
                }
                else {
                    drawHealthBar(28, 207, 1, secondLevel, GameScreen.bar2Blink);
                }
                GameScreen.prevBar2 = secondLevel;
            }
        }
        // Clears the HUD bits, leaving the letterbox bits for drawLetterbox.
        GameScreen.dirtyFlags &= 0xFFFF;
    }
    
    // redraws into the wrapping 192x192 buffer only the tile rows and columns that scrolled in
    private static void scrollBuffer(final int x, final int y) {
        final int tileX = x >> 4;
        final int tileY = y >> 4;
        final int oldTileX = GameScreen.lastScrollX >> 4;
        final int oldTileY = GameScreen.lastScrollY >> 4;
        // Same tile position as last time: only the px values are recorded.
        if (tileX == GameScreen.lastTileX && tileY == GameScreen.lastTileY) {
            GameScreen.lastTileX = tileX;
            GameScreen.lastTileY = tileY;
            GameScreen.lastScrollX = x;
            GameScreen.lastScrollY = y;
            return;
        }
        // First use after a reset, or a jump of 12 tiles or more: the buffer holds 12 by 12 tiles,
        // so all of it is redrawn.
        if ((GameScreen.lastTileX == -1 && GameScreen.lastTileY == -1) || Math.abs(tileX - oldTileX) >= 12 || Math.abs(tileY - oldTileY) >= 12) {
            redrawTiles(tileX, tileY, tileX + 12, tileY + 12);
        }
        else {
            // Otherwise one band of columns and one band of rows are redrawn. colStart and
            // colOther are the old and new tile columns ordered by direction; moving right from
            // column 5 to 6 redraws column 17, the new right edge, and moving left from 6 to 5
            // redraws column 5.
            final int colStart = (x >= GameScreen.lastScrollX) ? oldTileX : tileX;
            final int rowStart = (y >= GameScreen.lastScrollY) ? oldTileY : tileY;
            final int colOther = tileX + oldTileX - colStart;
            final int rowOther = tileY + oldTileY - rowStart;
            int left;
            int right = (left = ((GameScreen.lastScrollX < x) ? (colStart + 12) : colStart)) - colStart + colOther;
            // When the column did not change but x did, one column is still redrawn.
            if (left == right) {
                if (x > GameScreen.lastScrollX) {
                    --left;
                }
                else if (x < GameScreen.lastScrollX) {
                    ++right;
                }
            }
            final int top = (GameScreen.lastScrollY <= y) ? rowOther : rowStart;
            redrawTiles(left, top, right, top + 12);
            // The row band works the same way over 12 columns, using the vertical direction.
            final int rowLeft = colOther;
            final int rowRight = colStart + 12;
            int rowTop = (GameScreen.lastScrollY < y) ? (rowStart + 12) : rowStart;
            int rowBottom = (GameScreen.lastScrollY < y) ? (rowOther + 12) : rowOther;
            if (rowTop == rowBottom) {
                if (y > GameScreen.lastScrollY) {
                    --rowTop;
                }
                else if (y < GameScreen.lastScrollY) {
                    ++rowBottom;
                }
            }
            redrawTiles(rowLeft, rowTop, rowRight, rowBottom);
        }
        GameScreen.lastTileX = tileX;
        GameScreen.lastTileY = tileY;
        GameScreen.lastScrollX = x;
        GameScreen.lastScrollY = y;
    }
    
    /**
     * Paints one cell into the scroll buffer: a back tile image when a back map exists for this
     * kind of level, then the fore tile unless bit 0 hands it to the foreground pass.
     */
    private static void drawTileInto(final Graphics graphics, final int cell, final int x, final int y) {
        if (!GameScreen.hasBackTiles && GameScreen.backTileMap != null) {
            final int backTile = GameScreen.backTileMap[cell] & 0xFF;
            if (GameScreen.backImages[backTile] != null) {
                graphics.drawImage(GameScreen.backImages[backTile], x, y, 20);
            }
        }
        if ((GameScreen.collisionMap[cell] & 0x1) == 0x0) {
            final int foreTile = GameScreen.foreTileMap[cell] & 0xFF;
            if (GameScreen.foreImages[foreTile] != null) {
                graphics.drawImage(GameScreen.foreImages[foreTile], x, y, 20);
            }
        }
    }
    
    /**
     * Redraws the tiles in [left, right) by [top, bottom) into the buffer at wrapped positions;
     * right and bottom are clamped to the map and an empty range draws nothing.
     */
    private static void redrawTiles(final int left, final int top, int right, int bottom) {
        if (right > GameScreen.mapWidth) {
            right = GameScreen.mapWidth;
        }
        if (bottom > GameScreen.mapHeight) {
            bottom = GameScreen.mapHeight;
        }
        if (left != right && top != bottom) {
            setBufferClip(0, 0, 192, 192);
            for (int i = left; i < right; ++i) {
                for (int j = top; j < bottom; ++j) {
                    final int cell = i + j * GameScreen.mapWidth;
                    final int bufferX = (i << 4) % 192;
                    final int bufferY = (j << 4) % 192;
                    drawTileInto(GameScreen.bufferGraphics, cell, bufferX, bufferY);
                }
            }
        }
    }
    
    /**
     * Copies the wrapped buffer to the screen in four pieces. n and n2 are the wrap points; e.g.
     * scroll x 200 gives n 8: buffer x 8..191 appears at screen x 0..183 and buffer x 0..7 at
     * 184..191.
     */
    private static void drawScrollingBackground() {
        final int n = -(GameScreen.cameraX >> 8) % 192;
        final int n2 = -(GameScreen.cameraY >> 8) % 192;
        final int n3 = 192 - n;
        final int n4 = 192 - n3;
        final int n5 = 192 - n2;
        final int n6 = 192 - n5;
        drawBackgroundPiece(0, 0, n3, n5, -n, -n2);
        drawBackgroundPiece(n3, 0, n4, n5, n3, -n2);
        drawBackgroundPiece(0, n5, n3, n6, -n, n5);
        drawBackgroundPiece(n3, n5, n4, n6, n3, n5);
    }
    
    /**
     * Clips the piece to the viewport and draws the whole buffer at (imageX, imageY), so only the
     * clipped part reaches the screen.
     */
    private static void drawBackgroundPiece(int x, int y, int width, int height, final int imageX, final int imageY) {
        if (x < GameScreen.viewX) {
            width = width - GameScreen.viewX + x;
            x = GameScreen.viewX;
        }
        if (y < GameScreen.viewY) {
            height = height - GameScreen.viewY + y;
            y = GameScreen.viewY;
        }
        if (x + width > GameScreen.viewX + GameScreen.viewWidth) {
            width = GameScreen.viewX + GameScreen.viewWidth - x;
        }
        if (y + height > GameScreen.viewY + GameScreen.viewHeight) {
            height = GameScreen.viewY + GameScreen.viewHeight - y;
        }
        if (width > 0 && height > 0) {
            setClip(x, y, width, height);
            GameScreen.screenGraphics.drawImage(GameScreen.bufferImage, imageX, imageY, 0);
        }
    }
    
    /**
     * Opens a result screen: bars start closing at step 2, or at step 6 (full black) during a
     * cutscene; zoom and popups are cleared and keys locked for 10 frames so a held key does not
     * dismiss it.
     */
    public static void startResultScreen(final int resultType, final int resultCode) {
        GameScreen.resultCode = resultCode;
        GameScreen.resultType = resultType;
        GameScreen.resultAnimStep = 2;
        GameScreen.dirtyFlags |= 0xFFFF0000;
        if (GameScreen.cutsceneActive) {
            GameScreen.resultAnimStep = 6;
        }
        GameScreen.zoomStep = 0;
        GameScreen.zoomLevel = 0;
        GameScreen.popupId = -1;
        lockInput(10);
    }
    
    /**
     * Closes the result screen: types 3 and 4 go back to the main menu, 5 starts loading the
     * chapter chosen by enterLevel, others simply resume.
     */
    private static void endResultScreen() {
        if (GameScreen.resultType != 3 && GameScreen.resultType != 4) {
            if (GameScreen.resultType == 5) {
                GameScreen.screenState = 6;
                GameScreen.loadProgress = 0;
                GameScreen.screenStep = 0;
                GameScreen.loadingNewLevel = true;
            }
        }
        else {
            returnToMainMenu();
        }
        GameScreen.resultCode = -1;
        GameScreen.dirtyFlags |= 0xFFFF0000;
    }
    
    /**
     * Steps 2..5 draw black bars closing from top and bottom, 32 px to 80 px; from step 6 a black
     * page shows the message. Type 1 waits for a continue or quit key; other types end on any held
     * key.
     */
    private static void drawResultScreen() {
        setClip(0, 0, 176, 220);
        if (GameScreen.resultAnimStep >= 6 && GameScreen.resultAnimStep < 46) {
            GameScreen.screenGraphics.setColor(-16777216);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            GameScreen.textSprite.paletteIndex = 0;
            if (GameScreen.resultType == 1) {
                if (GameScreen.resultCode == 0) {
                    drawText(GameScreen.screenGraphics, "\u4f60\u60f3\u7ee7\u7eed\u5417\uff1f", 88, 110, 0, 14979615);
                }
                if (GameScreen.resultCode == 4 || GameScreen.resultCode == 3) {
                    drawText(GameScreen.screenGraphics, "\u4f60\u6ca1\u6709\u534f\u52a9\u5b89\u59ae|\u60f3\u7ee7\u7eed\u5417\uff1f", 88, 110, 0, 14979615);
                }
                if (GameScreen.resultCode == 2 || GameScreen.resultCode == 1) {
                    drawText(GameScreen.screenGraphics, "\u4f60\u6ca1\u4fdd\u62a4\u597d\u5b89\u59ae|\u60f3\u7ee7\u7eed\u5417\uff1f", 88, 110, 0, 14979615);
                }
                drawSoftKeys(GameScreen.screenGraphics, 29, 28);
                // Key 5 or codes -5 and -6 restart from the checkpoint; code -7 runs action 28.
                if ((GameScreen.pressedKeys & 0xC020) != 0x0) {
                    // Forgets the ids this try removed; restoreCheckpoint brings back the
                    // checkpoint's own.
                    GameScreen.removedCount = 0;
                    clearActors();
                    spawnActors(false);
                    // Starting play again undoes tile changes; the opening cutscene is skipped
                    // when a checkpoint exists.
                    handleCommand(8);
                }
                else if ((GameScreen.pressedKeys & 0x10000) != 0x0) {
                    selectMenuItem(28);
                }
            }
            else {
                if (GameScreen.resultType == 3) {
                    drawText(GameScreen.screenGraphics, "\u4f60\u5df2\u7ecf\u987a\u5229\u5b8c\u6210\u4e86|\u91d1\u521a|\u7531\u540c\u540d\u7535\u5f71\u6388\u6743|\u5e76\u6539\u7f16\u5236\u4f5c\u7684|\u624b\u673a\u7248\u672c\u6e38\u620f|\u606d\u559c\uff01", 88, 50, 0, 14979615);
                }
                else if (GameScreen.resultType == 4) {
                    GameScreen.textSprite.drawLines(GameScreen.screenGraphics, getResourceString(1, GameScreen.resultCode), 88, 110, 3);
                }
                else if (GameScreen.resultType == 5) {
                    drawText(GameScreen.screenGraphics, "\u8fc7\u5173\uff01|\u606d\u559c\uff01", 88, 110, 0, 14979615);
                }
                else {
                    if (GameScreen.resultCode == 4 && GameScreen.chapterIndex == 1) {
                        drawText(GameScreen.screenGraphics, "\u83b7\u5f97\u6b66\u5668\uff1a|\u5439\u7bad\uff01||\u6309 0 \u952e\u88c5\u5907|\u6309 2 \u5411\u4e0a\u7784\u51c6|\u6309 8 \u5411\u4e0b\u7784\u51c6|\u6309 5 \u952e\u5c04\u51fb", 88, 40, 0, 14979615);
                    }
                    if (GameScreen.resultCode == 4 && GameScreen.chapterIndex == 3) {
                        drawText(GameScreen.screenGraphics, "\u5e2e\u52a9\u5b89\u59ae|\u7a7f\u8fc7\u7011\u5e03", 88, 80, 0, 14979615);
                    }
                    if (GameScreen.resultCode == 6 && GameScreen.chapterIndex == 3) {
                        drawText(GameScreen.screenGraphics, "\u5b89\u59ae\u8dd1\u5f00\u4e86|\u627e\u5230\u5979\uff01", 88, 80, 0, 14979615);
                    }
                    if (GameScreen.resultCode == 3 && GameScreen.chapterIndex == 3) {
                        drawText(GameScreen.screenGraphics, "\u4fdd\u62a4\u5b89\u59ae\uff01", 88, 100, 0, 14979615);
                    }
                    if (GameScreen.resultCode == 5 && GameScreen.chapterIndex == 3) {
                        drawText(GameScreen.screenGraphics, "\u628a\u5b89\u59ae\u9001\u5230\u4e0a\u9762|\u6293\u7d27\u65f6\u95f4\uff01", 88, 80, 0, 14979615);
                    }
                    if (GameScreen.resultCode == 3 && GameScreen.chapterIndex == 8) {
                        drawText(GameScreen.screenGraphics, "\u5feb\u6551\u5b89\u59ae\uff01", 88, 100, 0, 14979615);
                    }
                    if (GameScreen.resultCode == 0 && GameScreen.chapterIndex == 8) {
                        drawText(GameScreen.screenGraphics, "\u5230\u5e1d\u56fd\u5927\u53a6|\u9876\u90e8\u3002", 88, 100, 0, 14979615);
                    }
                }
                drawSoftKeys(GameScreen.screenGraphics, 37, 34);
                if (GameScreen.heldKeys != 0) {
                    endResultScreen();
                    return;
                }
            }
        }
        else {
            int n;
            if (GameScreen.resultAnimStep < 6) {
                n = GameScreen.resultAnimStep * 16;
            }
            else {
                n = (52 - GameScreen.resultAnimStep) * 16;
            }
            final int n2 = 220 - n;
            GameScreen.screenGraphics.setColor(-16777216);
            GameScreen.screenGraphics.fillRect(0, 0, 176, n);
            GameScreen.screenGraphics.fillRect(0, n2, 176, n);
            GameScreen.screenGraphics.setColor(-8076544);
            GameScreen.screenGraphics.drawLine(0, n - 1, 176, n - 1);
            GameScreen.screenGraphics.drawLine(0, n2 + 1, 176, n2 + 1);
        }
        if (GameScreen.resultAnimStep < 6) {
            ++GameScreen.resultAnimStep;
        }
        if (GameScreen.resultAnimStep > 52) {
            endResultScreen();
        }
    }
    
    /**
     * Starts script id. A looping script (the logo backdrop) runs at once with the letterbox at
     * rest; others start at 25, so drawLetterbox first closes the picture and then opens the
     * letterbox. Script 1 starts at 11 and runs its first step now.
     */
    private static void startCutscene(final int id, final boolean looping) {
        GameScreen.cutsceneActive = true;
        if (looping) {
            GameScreen.cutsceneLooping = true;
            GameScreen.letterboxStep = 0;
        }
        else {
            GameScreen.cutsceneLooping = false;
            GameScreen.letterboxStep = 25;
        }
        GameScreen.zoomStep = 0;
        GameScreen.zoomLevel = 0;
        GameScreen.barHeight = 0;
        GameScreen.popupId = -1;
        loadScript(id);
        // Full redraw so the letterbox and HUD areas are repainted.
        GameScreen.dirtyFlags = -1;
        if (id == 1) {
            GameScreen.letterboxStep = 11;
            updateCutscene();
        }
    }
    
    // finds script number id in the level's script data and prepares it to run
    public static void loadScript(final int id) {
        // Scripts are stored from byte 1: each starts with a 2-byte length L; when L > 0 a 2-byte
        // skip offset and L bytes of code follow, otherwise the entry is just the length. E.g. L
        // 10 at byte 1: skip offset at 3, code 5..14, next script at 15.
        GameScreen.scriptIndex = 0;
        GameScreen.scriptOffset = 1;
        GameScreen.scriptEnd = readShortLE(GameScreen.scriptBytes, 1);
        while (GameScreen.scriptIndex < id) {
            ++GameScreen.scriptIndex;
            if (GameScreen.scriptEnd > 0) {
                GameScreen.scriptOffset += 4 + GameScreen.scriptEnd;
            }
            else {
                GameScreen.scriptOffset += 2;
            }
            GameScreen.scriptEnd = readShortLE(GameScreen.scriptBytes, GameScreen.scriptOffset);
        }
        GameScreen.scriptOffset += 2;
        if (GameScreen.scriptEnd > 0) {
            GameScreen.scriptJumpTarget = readShortLE(GameScreen.scriptBytes, GameScreen.scriptOffset);
            GameScreen.scriptOffset += 2;
            // A non-negative skip offset is relative to the code start; a negative one means
            // skipping ends the cutscene.
            if (GameScreen.scriptJumpTarget >= 0) {
                GameScreen.scriptJumpTarget += GameScreen.scriptOffset;
            }
        }
        GameScreen.scriptEnd += GameScreen.scriptOffset;
        GameScreen.scriptPc = GameScreen.scriptOffset;
        GameScreen.scriptCount = 0;
        GameScreen.scriptWait = 0;
        // The pan starts from the current camera with the fraction cleared.
        GameScreen.panX = (GameScreen.cameraX & ~0xFF);
        GameScreen.panY = (GameScreen.cameraY & ~0xFF);
        GameScreen.panDestX = 0;
        GameScreen.panDestY = 0;
        GameScreen.panFrames = 0;
        GameScreen.subtitleIndex = -1;
        GameScreen.speakerId = 255;
        GameScreen.cutsceneActors = new Actor[256];
    }
    
    /**
     * Ends a running cutscene: the hero goes back to mode 4 unless it is in mode 13 and not the
     * chase target, the camera snaps to its target, and the scroll buffer is redrawn in full.
     */
    public static void endCutscene() {
        if (!GameScreen.cutsceneActive) {
            return;
        }
        GameScreen.cutsceneActive = false;
        GameScreen.cutsceneLooping = false;
        GameScreen.dirtyFlags |= 0xFFFF0000;
        if (GameScreen.hero != null && (GameScreen.hero == Actor.chaseTarget || GameScreen.hero.mode != 13)) {
            GameScreen.hero.stateFlags &= ~0xC00;
            GameScreen.hero.mode = 4;
            GameScreen.hero.subMode = 0;
            updateCamera();
            lockInput(5);
        }
        GameScreen.cutsceneActors = null;
        Actor.resetStatics();
        GameScreen.cameraX = GameScreen.cameraTargetX;
        GameScreen.cameraY = GameScreen.cameraTargetY;
        GameScreen.lastTileX = -1;
        GameScreen.lastTileY = -1;
        GameScreen.shakeCount = 0;
    }
    
    /**
     * True when the code has run to its end and no wait is left.
     */
    public static boolean isScriptFinished() {
        if (GameScreen.scriptPc == GameScreen.scriptEnd && GameScreen.scriptWait == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * One cutscene frame while the letterbox is open: subtitle timer, skip and pause keys, pan,
     * actor movement, then the script.
     */
    private static void updateCutscene() {
        if (GameScreen.letterboxStep >= 12) {
            return;
        }
        if (GameScreen.letterboxStep == 0 && GameScreen.subtitleTimer > 0) {
            --GameScreen.subtitleTimer;
            if (GameScreen.subtitleTimer == 0) {
                GameScreen.subtitleIndex = -1;
                GameScreen.dirtyFlags |= 0x2;
            }
        }
        // Skip and pause are disabled for looping scripts and before the first opcode has run.
        // Holding key 5 or code -5 jumps to the skip point, only forwards, or ends the cutscene
        // when there is none; code -6 opens the pause menu.
        if (!GameScreen.cutsceneLooping && GameScreen.scriptPc > GameScreen.scriptOffset) {
            if ((GameScreen.heldKeys & 0x4020) != 0x0) {
                if (GameScreen.scriptJumpTarget < 0) {
                    endCutscene();
                    return;
                }
                if (GameScreen.scriptPc <= GameScreen.scriptJumpTarget) {
                    GameScreen.scriptPc = GameScreen.scriptJumpTarget;
                    GameScreen.scriptWait = 0;
                }
            }
            else if ((GameScreen.pressedKeys & 0x8000) != 0x0) {
                playSound(-2);
                pushMenuState();
                GameScreen.screenState = 9;
                setMenu(3, 1);
                GameScreen.screenStep = -1;
                return;
            }
        }
        if (GameScreen.panFrames > 0) {
            // Each frame covers 1/panFrames of the rest, so the pan arrives on its last frame;
            // e.g. 4 frames from 0 to -400 give -100, -200, -300, -400.
            GameScreen.panX = ((GameScreen.panFrames - 1) * GameScreen.panX + GameScreen.panDestX) / GameScreen.panFrames;
            GameScreen.panY = ((GameScreen.panFrames - 1) * GameScreen.panY + GameScreen.panDestY) / GameScreen.panFrames;
            --GameScreen.panFrames;
        }
        // Level actors with flag bit 0x800000 keep moving in cutscenes.
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            if ((GameScreen.actors[i].flags & 0x800000) != 0x0 && GameScreen.actors[i].isActive(2)) {
                GameScreen.actors[i].move();
            }
        }
        for (int j = 0; j < 256; ++j) {
            final Actor actor;
            if ((actor = GameScreen.cutsceneActors[j]) != null) {
                // Script actors marked by opcode 21 (bit 0x8000000) restart a finished animation
                // when loopState is not negative.
                if ((actor.stateFlags & 0x8000000) != 0x0 && actor.loopState >= 0 && actor.isFinished()) {
                    actor.restart();
                    actor.frameIndex = 0;
                    actor.frameTime = 0;
                }
                actor.updateFrame();
                // State bit 0x20000000 freezes a script actor; hero and partner move but do not
                // act, and flags 557090 act even when inactive.
                if ((actor.stateFlags & 0x20000000) == 0x0) {
                    if ((actor.isActive(2) && actor != GameScreen.hero && actor != Actor.partner) || actor.flags == 557090) {
                        actor.act();
                    }
                    actor.move();
                }
            }
        }
        runScript();
    }
    
    // executes script opcodes until a wait or the end of the script
    public static void runScript() {
        // Level type 0 scales script coordinates by 16/22; e.g. x 220 becomes 160 px.
        int scaleNum = 1;
        int scaleDen = 1;
        if (GameScreen.levelType == 0) {
            scaleNum = 16;
            scaleDen = 22;
        }
        while (true) {
            // A wait of n makes this call and the next n - 1 calls return early; the script
            // resumes on the n-th call after opcode 42.
            if (GameScreen.scriptWait > 0) {
                --GameScreen.scriptWait;
                return;
            }
            // At the end a looping script starts over on the next call; any other script ends the
            // cutscene.
            if (GameScreen.scriptPc >= GameScreen.scriptEnd) {
                if (GameScreen.cutsceneLooping) {
                    GameScreen.scriptPc = GameScreen.scriptOffset;
                    GameScreen.scriptCount = 0;
                    GameScreen.scriptWait = 0;
                    return;
                }
                endCutscene();
                return;
            }
            final byte opcode = GameScreen.scriptBytes[GameScreen.scriptPc++];
            ++GameScreen.scriptCount;
            switch (opcode) {
                // 11 pan: x and y as shorts, then a frame count; 0 frames jumps at once.
                case 11: {
                    final short destX = readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final short destY = readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final int frames = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.panDestX = -(destX << 8) * scaleNum / scaleDen;
                    GameScreen.panDestY = -(destY << 8) * scaleNum / scaleDen;
                    if (frames == 0) {
                        GameScreen.panX = GameScreen.panDestX;
                        GameScreen.panY = GameScreen.panDestY;
                    }
                    GameScreen.panFrames = frames;
                    continue;
                }
                // 21 create: slot, a skipped byte, kind, x, y, another skipped byte. Kind 6 uses
                // the five-argument constructor with type 26; other kinds get mode -1. Both are
                // marked with bit 0x8000000.
                case 21: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    ++GameScreen.scriptPc;
                    final int kind = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final int x = (readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc) << 8) * scaleNum / scaleDen >> 8;
                    GameScreen.scriptPc += 2;
                    final int y = (readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc) << 8) * scaleNum / scaleDen >> 8;
                    GameScreen.scriptPc += 2;
                    ++GameScreen.scriptPc;
                    if (kind == 6) {
                        GameScreen.cutsceneActors[slot] = new Actor(26, kind, x, y, null);
                    }
                    else {
                        GameScreen.cutsceneActors[slot] = new Actor(kind, x, y, 4);
                        GameScreen.cutsceneActors[slot].mode = -1;
                    }
                    GameScreen.cutsceneActors[slot].stateFlags |= 0x8000000;
                    continue;
                }
                // 22 clears a slot.
                case 22: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.cutsceneActors[slot] = null;
                    continue;
                }
                // 23 and 24 set and clear state bits given as a 4-byte mask.
                case 23: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final int mask = readIntLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 4;
                    GameScreen.cutsceneActors[slot].stateFlags |= mask;
                    continue;
                }
                case 24: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final int mask = readIntLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 4;
                    GameScreen.cutsceneActors[slot].stateFlags &= ~mask;
                    continue;
                }
                // 25 slot, animation, next animation, 255 meaning none; both none set loopState 0,
                // otherwise loopState -1.
                case 25: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    int animation;
                    if ((animation = (GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF)) == 255) {
                        animation = -1;
                    }
                    int nextAnimation;
                    if ((nextAnimation = (GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF)) == 255) {
                        nextAnimation = -1;
                    }
                    if (animation < 0 && nextAnimation < 0) {
                        GameScreen.cutsceneActors[slot].loopState = 0;
                        continue;
                    }
                    GameScreen.cutsceneActors[slot].animation = animation;
                    GameScreen.cutsceneActors[slot].nextAnimation = nextAnimation;
                    GameScreen.cutsceneActors[slot].loopState = -1;
                    continue;
                }
                // 26 and 27 set an animation; 27 carries one extra byte that is skipped.
                case 26: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final int animation = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.cutsceneActors[slot].setAnimation(animation);
                    continue;
                }
                case 27: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final int animation = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    ++GameScreen.scriptPc;
                    GameScreen.cutsceneActors[slot].setAnimation(animation);
                    continue;
                }
                // 29 restarts the slot's animation.
                case 29: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.cutsceneActors[slot].restart();
                    continue;
                }
                // 30 places the slot at x, y, scaled and converted to 8.8.
                case 30: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final short x = readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final short y = readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    GameScreen.cutsceneActors[slot].posX = (x << 8) * scaleNum / scaleDen;
                    GameScreen.cutsceneActors[slot].posY = (y << 8) * scaleNum / scaleDen;
                    continue;
                }
                // 31 sets two parameters: params[0..1] for flags 20, creating the array if
                // missing, otherwise params[1..2].
                case 31: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final short first = readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final short second = readShortLE(GameScreen.scriptBytes, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    if (GameScreen.cutsceneActors[slot].flags == 20) {
                        if (GameScreen.cutsceneActors[slot].params == null) {
                            GameScreen.cutsceneActors[slot].params = new int[2];
                        }
                        GameScreen.cutsceneActors[slot].params[0] = (first << 8) * scaleNum / scaleDen;
                        GameScreen.cutsceneActors[slot].params[1] = (second << 8) * scaleNum / scaleDen;
                        continue;
                    }
                    GameScreen.cutsceneActors[slot].params[1] = (first << 8) * scaleNum / scaleDen;
                    GameScreen.cutsceneActors[slot].params[2] = (second << 8) * scaleNum / scaleDen;
                    continue;
                }
                // 33 sets subMode.
                case 33: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final int value = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.cutsceneActors[slot].subMode = value;
                    continue;
                }
                // 34 binds the first live level actor with that kindId to a slot, or null when
                // none matches.
                case 34: {
                    final int slot = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    final int kindId = GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.cutsceneActors[slot] = findActor(kindId);
                    continue;
                }
                // 42 waits the given number of frames.
                case 42: {
                    GameScreen.scriptWait = (GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF);
                    continue;
                }
                // 43 runs applyCommand with two byte arguments.
                case 43: {
                    applyCommand(GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF, GameScreen.scriptBytes[GameScreen.scriptPc++] & 0xFF);
                    continue;
                }
                // Other opcodes take no operands and are skipped.
                default: {
                    continue;
                }
            }
        }
    }
    
    /**
     * Draws level actors with bit 0x800000, then script actors in slot order, so higher slots
     * cover lower ones; nothing while the letterbox is closing.
     */
    private static void drawCutsceneActors() {
        if (GameScreen.letterboxStep >= 12) {
            return;
        }
        try {
            for (int i = 0; i < GameScreen.actorCount; ++i) {
                if ((GameScreen.actors[i].flags & 0x800000) != 0x0 && GameScreen.actors[i].isActive(2)) {
                    GameScreen.actors[i].draw(GameScreen.screenGraphics);
                }
            }
            for (int j = 0; j < 256; ++j) {
                if (GameScreen.cutsceneActors[j] != null && GameScreen.cutsceneActors[j].isActive(2)) {
                    GameScreen.cutsceneActors[j].draw(GameScreen.screenGraphics);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws the current subtitle in the bottom letterbox area; the table and position depend on
     * the chapter and on whether a speaker picture is shown. Chapter 1 lines are offset by one in
     * introDialogue.
     */
    private static void drawSubtitle() {
        if (GameScreen.screenState == 9) {
            return;
        }
        if (GameScreen.subtitleIndex != -1) {
            GameScreen.textSprite.paletteIndex = 0;
            if (GameScreen.chapterIndex == 7) {
                drawText(GameScreen.screenGraphics, GameScreen.captureLines[GameScreen.subtitleIndex], 18, 154, 1, 14979615);
                return;
            }
            if (GameScreen.speakerId < 255) {
                GameScreen.screenGraphics.setColor(-8076544);
                GameScreen.screenGraphics.drawRect(11, 158, 25, 31);
                GameScreen.spriteBank[27].drawFrame(GameScreen.screenGraphics, GameScreen.speakerId, 12, 159, 0, 0, 0);
                if (GameScreen.chapterIndex == 1) {
                    drawText(GameScreen.screenGraphics, GameScreen.introDialogue[GameScreen.subtitleIndex + 1], 48, 154, 1, 14979615);
                }
                if (GameScreen.chapterIndex == 8) {
                    drawText(GameScreen.screenGraphics, GameScreen.endingLines[GameScreen.subtitleIndex], 48, 154, 1, 14979615);
                }
                if (GameScreen.chapterIndex == 5) {
                    drawText(GameScreen.screenGraphics, GameScreen.levelDialogue[GameScreen.subtitleIndex], 48, 154, 1, 14979615);
                    return;
                }
            }
            else {
                if (GameScreen.chapterIndex == 5) {
                    drawText(GameScreen.screenGraphics, GameScreen.levelDialogue[GameScreen.subtitleIndex], 10, 154, 1, 14979615);
                }
                if (GameScreen.chapterIndex == 2) {
                    drawText(GameScreen.screenGraphics, "\u571f\u8457\u4eba\u628a\u5b89\u59ae\u6349\u4f4f,|\u51c6\u5907\u5f53\u4f5c\u8d21\u54c1\u732e\u7ed9|\u91d1\u521a\u3002", 28, 154, 1, 14979615);
                }
                if (GameScreen.chapterIndex == 1) {
                    drawText(GameScreen.screenGraphics, GameScreen.introDialogue[GameScreen.subtitleIndex + 1], 10, 154, 1, 14979615);
                }
                if (GameScreen.chapterIndex == 0) {
                    if (GameScreen.subtitleIndex == 2) {
                        drawText(GameScreen.screenGraphics, GameScreen.introDialogue[GameScreen.subtitleIndex], 84, 154, 0, 14979615);
                    }
                    else {
                        drawText(GameScreen.screenGraphics, GameScreen.introDialogue[GameScreen.subtitleIndex], 10, 154, 1, 14979615);
                    }
                }
                if (GameScreen.chapterIndex == 8) {
                    drawText(GameScreen.screenGraphics, GameScreen.endingLines[GameScreen.subtitleIndex], 10, 154, 1, 14979615);
                }
            }
        }
    }
    
    /**
     * Draws the letterbox bars where dirtyFlags asks. Steps 25 down to 13 close the bars 10 px a
     * frame to full cover (110 px each), steps 11 down to 3 open them back to the 26 px top and 92
     * px bottom bars; e.g. step 23 gives 10 px, step 7 gives 90 px top and 92 bottom.
     */
    private static void drawLetterbox() {
        setClip(0, 0, 176, 220);
        int n = 26;
        int n2 = 92;
        if (GameScreen.letterboxStep > 1) {
            // The animation holds while the pause menu is up.
            if (GameScreen.screenState != 9) {
                GameScreen.letterboxStep -= 2;
            }
            final int progress = (GameScreen.letterboxStep >= 12) ? (24 - GameScreen.letterboxStep) : (GameScreen.letterboxStep + 2);
            int n3;
            if ((n3 = progress * 10) > 110) {
                n3 = 110;
            }
            if (GameScreen.letterboxStep >= 12) {
                n = n3;
                n2 = n3;
            }
            else {
                if (n3 > 26) {
                    n = n3;
                }
                if (n3 > 92) {
                    n2 = n3;
                }
            }
            GameScreen.dirtyFlags |= 0xF;
        }
        else if (GameScreen.letterboxStep == 1) {
            GameScreen.dirtyFlags |= 0xF;
            GameScreen.letterboxStep = 0;
        }
        if ((GameScreen.dirtyFlags & 0x1) != 0x0) {
            GameScreen.dirtyFlags &= ~0x1;
            GameScreen.screenGraphics.setColor(-16777216);
            GameScreen.screenGraphics.fillRect(0, 0, 176, n);
            GameScreen.screenGraphics.setColor(-8076544);
            GameScreen.screenGraphics.drawLine(0, n - 1, 175, n - 1);
            // The skip hint appears only once the letterbox is at rest.
            if (GameScreen.letterboxStep == 0) {
                drawText(GameScreen.screenGraphics, "\u63095\u8df3\u8fc7", 88, 14, 0, 14979615);
            }
        }
        if ((GameScreen.dirtyFlags & 0x2) != 0x0) {
            GameScreen.dirtyFlags &= ~0x2;
            GameScreen.screenGraphics.setColor(-16777216);
            GameScreen.screenGraphics.fillRect(0, 220 - n2, 176, n2);
            GameScreen.screenGraphics.setColor(-8076544);
            GameScreen.screenGraphics.drawLine(0, 220 - n2, 175, 220 - n2);
            // The subtitle and soft keys are redrawn with the bottom bar.
            drawSubtitle();
            drawSoftKeys(GameScreen.screenGraphics, 37, 34);
        }
    }
    
    /**
     * Forgets the checkpoint: spawn from the placement records, no event, no saved actors or
     * removed ids.
     */
    private static void clearCheckpoint() {
        GameScreen.spawnX = -1;
        GameScreen.spawnY = -1;
        GameScreen.spawnFacingLeft = false;
        GameScreen.spawnEvent = 0;
        GameScreen.savedEvent = -1;
        GameScreen.savedActorStates = null;
        GameScreen.removedCount = 0;
        GameScreen.savedActorCount = 0;
        GameScreen.savedRemovedCount = 0;
        GameScreen.hasSavedState = false;
    }
    
    /**
     * Saves the state of actors with flags 37, 65537 or bit 0x200000, the ids of actors removed so
     * far and the item event, tied to the current chapter.
     */
    private static void saveCheckpoint() {
        GameScreen.hasSavedState = true;
        GameScreen.savedChapter = GameScreen.chapterIndex;
        GameScreen.savedActorCount = 0;
        GameScreen.savedActorStates = new int[200][];
        for (int i = 0; i < GameScreen.actorCount; ++i) {
            if (GameScreen.actors[i].flags == 37 || GameScreen.actors[i].flags == 65537 || (GameScreen.actors[i].flags & 0x200000) != 0x0) {
                GameScreen.savedActorStates[GameScreen.savedActorCount] = GameScreen.actors[i].saveState();
                ++GameScreen.savedActorCount;
            }
        }
        for (int j = 0; j < GameScreen.removedCount; ++j) {
            GameScreen.savedRemovedIds[j] = GameScreen.removedIds[j];
        }
        GameScreen.savedRemovedCount = GameScreen.removedCount;
        GameScreen.savedEvent = GameScreen.pendingItem;
    }
    
    /**
     * Applies a checkpoint of this chapter to freshly spawned actors: removed ids are restored,
     * each actor whose id matches a saved state takes it back, and the item event returns.
     */
    private static void restoreCheckpoint() {
        if (GameScreen.savedChapter != GameScreen.chapterIndex) {
            return;
        }
        for (int i = 0; i < GameScreen.savedRemovedCount; ++i) {
            GameScreen.removedIds[i] = GameScreen.savedRemovedIds[i];
        }
        GameScreen.removedCount = GameScreen.savedRemovedCount;
        for (int j = 0; j < GameScreen.actorCount; ++j) {
            for (int k = 0; k < GameScreen.savedActorCount; ++k) {
                if (GameScreen.savedActorStates[k][0] == GameScreen.actors[j].actorId) {
                    GameScreen.actors[j].restoreState(GameScreen.savedActorStates[k]);
                }
            }
        }
        GameScreen.pendingItem = GameScreen.savedEvent;
    }
    
    /**
     * x and y in px; stored in 8.8 and saved together with the actor states.
     */
    public static void setCheckpoint(final int x, final int y, final boolean facingLeft, final int event) {
        GameScreen.spawnX = x << 8;
        GameScreen.spawnY = y << 8;
        GameScreen.spawnFacingLeft = facingLeft;
        GameScreen.spawnEvent = event;
        saveCheckpoint();
    }
    
    /**
     * One play frame. Cheats and the delayed cutscene come first; a cutscene or result screen then
     * takes over the frame. Otherwise the order is actor logic, camera, drawing, HUD and movement,
     * and a flagged loss opens the continue prompt.
     */
    private static void updateGameplay() {
        if (GameScreen.cheatUnlocked) {
            // Key 7 refills health (and the boss meter when the hero is the boss); key 9 ends any
            // cutscene and leaves for the next chapter, or completes the game from level 8.
            if ((GameScreen.pressedKeys & 0x80) != 0x0) {
                GameScreen.hero.health = 100;
                if (GameScreen.hero == Actor.boss) {
                    Actor.boss.params[14] = 50;
                }
            }
            if ((GameScreen.pressedKeys & 0x200) != 0x0) {
                endCutscene();
                GameScreen.pendingCutscene = -1;
                if (GameScreen.levelIndex < 8) {
                    applyCommand(255, GameScreen.levelIndex + 1);
                }
                else {
                    applyCommand(255, 255);
                }
            }
        }
        if (GameScreen.cutsceneDelay >= 0) {
            --GameScreen.cutsceneDelay;
            if (GameScreen.cutsceneDelay < 0 && GameScreen.hero.health > 0 && GameScreen.scriptState == 0) {
                // While the hero is in mode 1 the start is retried on the next frame.
                if (GameScreen.hero.mode != 1) {
                    startCutscene(GameScreen.pendingCutscene, false);
                    GameScreen.pendingCutscene = -1;
                }
                else {
                    GameScreen.cutsceneDelay = 1;
                }
            }
        }
        if (GameScreen.cutsceneActive) {
            updateCutscene();
            if (GameScreen.cutsceneActive) {
                renderWorld();
                drawLetterbox();
            }
            return;
        }
        if (GameScreen.resultCode >= 0) {
            renderWorld();
            drawHud();
            drawResultScreen();
            return;
        }
        // Code -6 opens the pause menu, but only while no loss is being handled.
        if (GameScreen.scriptState == 0 && (GameScreen.pressedKeys & 0x8000) != 0x0) {
            playSound(-2);
            pushMenuState();
            GameScreen.screenState = 9;
            setMenu(3, 1);
            GameScreen.screenStep = -1;
            return;
        }
        updateActors();
        if (GameScreen.screenState == 8 && !GameScreen.cutsceneActive) {
            updateCamera();
            renderWorld();
            drawHud();
            moveActors();
            if (GameScreen.scriptState == 1) {
                GameScreen.scriptState = 2;
                startResultScreen(1, 0);
            }
        }
    }
    
    private static void updatePauseMenu() {
        ++GameScreen.screenStep;
        if (GameScreen.screenStep == 0) {
            GameScreen.dirtyFlags = -1;
            renderWorld();
            if (GameScreen.cutsceneActive) {
                drawLetterbox();
            }
            else {
                drawHud();
            }
            setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(0);
            for (int i = -220; i < 176; i += 2) {
                GameScreen.screenGraphics.drawLine(i, 0, i + 220, 220);
            }
            GameScreen.screenGraphics.fillRect(0, 0, 176, 38);
            GameScreen.screenGraphics.fillRect(0, 170, 176, 50);
            drawBandLines(38, 170);
            drawSoftKeys(GameScreen.screenGraphics, GameScreen.menuItems[GameScreen.menuItems.length - 2], GameScreen.menuItems[GameScreen.menuItems.length - 1]);
            ++GameScreen.screenStep;
        }
        setClip(0, 0, 176, 220);
        if (GameScreen.screenStep == 1) {
            drawMenuList(GameScreen.screenGraphics, 88, 110);
        }
        drawMenuCursor(GameScreen.screenGraphics, 88, 110);
        handleMenuInput();
        if (GameScreen.scrollStep > 0) {
            selectMenuItem(GameScreen.pendingAction);
            GameScreen.screenStep = -1;
            GameScreen.scrollStep = 0;
        }
    }
    
    /**
     * Remembers the current label, pushes the menu and opens submenu id with the arrow animation.
     */
    private static void openSubMenu(final int id) {
        GameScreen.menuPrevItem = (GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF);
        pushMenuState();
        setMenu(id, 1);
        GameScreen.scrollStep = -7;
    }
    
    /**
     * Makes menu id current with the cursor on entry cursor, or the next visible one after it,
     * wrapping to 1. Menu 1 first shows entries 1..maxChapter+1 and hides the rest.
     */
    private static void setMenu(final int id, final int cursor) {
        GameScreen.menuId = id;
        GameScreen.menuCursor = cursor;
        GameScreen.menuItems = GameScreen.menuDefinitions[id];
        GameScreen.visibleItemCount = 0;
        if (id == 1) {
            for (int i = 1; i <= GameScreen.menuItems.length - 3; ++i) {
                if (i <= GameScreen.maxChapter + 1) {
                    GameScreen.menuItems[i] &= ~0x20000;
                }
                else {
                    GameScreen.menuItems[i] |= 0x20000;
                }
            }
        }
        for (int j = 1; j <= GameScreen.menuItems.length - 3; ++j) {
            if ((GameScreen.menuItems[j] & 0x20000) == 0x0) {
                ++GameScreen.visibleItemCount;
            }
        }
        if (GameScreen.visibleItemCount > 0) {
            while ((GameScreen.menuItems[GameScreen.menuCursor] & 0x20000) != 0x0) {
                ++GameScreen.menuCursor;
                if (GameScreen.menuCursor > GameScreen.menuItems.length - 3) {
                    GameScreen.menuCursor = 1;
                }
            }
        }
        GameScreen.menuSlideFrames = 0;
        GameScreen.menuSlideDir = 0;
        GameScreen.scrollStep = 0;
        GameScreen.pendingAction = -1;
        GameScreen.leftArrowX = 38;
        GameScreen.rightArrowX = 138;
    }
    
    /**
     * Main menu frame: cheat sequence, logo backdrop, soft keys and arrows, then either the
     * selected label with its animations or the slide between two labels.
     */
    private static void updateMainMenu() {
        if (GameScreen.menuId == 0 && GameScreen.pressedKeys != 0) {
            if ((GameScreen.pressedKeys & GameScreen.konamiKeys[GameScreen.konamiIndex]) != 0x0) {
                ++GameScreen.konamiIndex;
                if (GameScreen.konamiIndex == GameScreen.konamiKeys.length) {
                    GameScreen.konamiIndex = 0;
                    GameScreen.cheatUnlocked = true;
                    GameScreen.maxChapter = 8;
                    startResultScreen(4, 21);
                }
            }
            else {
                GameScreen.konamiIndex = 0;
            }
        }
        updateLogo();
        if (GameScreen.screenStep == 1) {
            setClip(0, 0, 176, 220);
            drawSoftKeys(GameScreen.screenGraphics, GameScreen.menuItems[GameScreen.menuItems.length - 2], GameScreen.menuItems[GameScreen.menuItems.length - 1]);
            // The arrows, glyphs 'b' and 'a' of the text sprite, show when there is a choice; the
            // one on the side of the slide uses palette 1.
            if (GameScreen.visibleItemCount > 1 || GameScreen.scrollStep != 0) {
                GameScreen.textSprite.paletteIndex = ((GameScreen.menuSlideDir > 0) ? 1 : 0);
                GameScreen.textSprite.drawText(GameScreen.screenGraphics, "b", GameScreen.leftArrowX, 186, 10);
                GameScreen.textSprite.paletteIndex = ((GameScreen.menuSlideDir < 0) ? 1 : 0);
                GameScreen.textSprite.drawText(GameScreen.screenGraphics, "a", GameScreen.rightArrowX, 186, 6);
            }
            ++GameScreen.screenStep;
        }
        if (GameScreen.resultCode >= 0) {
            drawResultScreen();
            return;
        }
        if (GameScreen.menuSlideFrames == 0) {
            setClip(GameScreen.leftArrowX + 2, 178, GameScreen.rightArrowX - GameScreen.leftArrowX - 4, 17);
            // After a selection by the fire key the label flashes white on odd countdown frames.
            final int n = ((GameScreen.scrollStep & 0x1) == 0x1 && GameScreen.scrollStep > 0 && GameScreen.selectedFlag == 0) ? 16777215 : 14979615;
            // During the arrow animation the previous label shows until scrollStep reaches -3.
            if (GameScreen.scrollStep < -3) {
                drawText(GameScreen.screenGraphics, GameScreen.menuLabels[mapMenuLabel(GameScreen.menuPrevItem)], 88, 186, 0, n);
            }
            else {
                drawText(GameScreen.screenGraphics, GameScreen.menuLabels[mapMenuLabel(GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF)], 88, 186, 0, n);
            }
            // Soft key actions differ from the cursor entry and fire at once; the cursor entry
            // fires when the countdown reaches 1. pendingAction -1 becomes 65535 in selectMenuItem
            // and matches no case.
            if (GameScreen.scrollStep == 1 || GameScreen.pendingAction != GameScreen.menuItems[GameScreen.menuCursor]) {
                selectMenuItem(GameScreen.pendingAction);
                GameScreen.pendingAction = -1;
            }
            if (GameScreen.scrollStep > 0) {
                --GameScreen.scrollStep;
                return;
            }
            if (GameScreen.scrollStep >= 0) {
                GameScreen.selectedFlag = 0;
                handleMenuInput();
                return;
            }
            // Arrow animation: from -7 the arrows move in to 86 and 90, then back out; the left
            // arrow's x runs 38, 54, 70, 86, 86, 70, 54 and is reset to 38 at 0.
            GameScreen.screenStep = 0;
            if (GameScreen.scrollStep < -3) {
                GameScreen.leftArrowX = 38 + 96 * (7 + GameScreen.scrollStep) / 6;
                GameScreen.rightArrowX = 138 - 96 * (7 + GameScreen.scrollStep) / 6;
            }
            else {
                GameScreen.leftArrowX = 38 + 96 * -GameScreen.scrollStep / 6;
                GameScreen.rightArrowX = 138 - 96 * -GameScreen.scrollStep / 6;
            }
            ++GameScreen.scrollStep;
            if (GameScreen.scrollStep == 0) {
                GameScreen.leftArrowX = 38;
                GameScreen.rightArrowX = 138;
            }
        }
        else {
            // Slide: over 6 frames the new label moves 16 px a frame from 96 px off centre while
            // the old one moves out on the other side.
            GameScreen.screenGraphics.setColor(0);
            setClip(40, 178, 96, 17);
            GameScreen.screenGraphics.fillRect(40, 178, 96, 17);
            GameScreen.textSprite.paletteIndex = 0;
            final int n2 = 88 - GameScreen.menuSlideDir * 96 * GameScreen.menuSlideFrames / 6;
            drawText(GameScreen.screenGraphics, GameScreen.menuLabels[mapMenuLabel(GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF)], n2, 186, 0, 14979615);
            final int n3 = n2 + 96 * GameScreen.menuSlideDir;
            drawText(GameScreen.screenGraphics, GameScreen.menuLabels[mapMenuLabel(GameScreen.menuPrevItem)], n3, 186, 0, 14979615);
            --GameScreen.menuSlideFrames;
            if (GameScreen.menuSlideFrames == 0) {
                GameScreen.screenStep = 0;
                GameScreen.menuSlideDir = 0;
            }
        }
    }
    
    /**
     * Draws 16 centred lines on the same row, each narrower and brighter than the last (grey 15 up
     * to 255), which leaves a line bright in the middle and dark at the ends.
     */
    private static void drawGradientLine(final Graphics graphics, final int centerX, final int y, final int halfWidth) {
        for (int i = 0; i < 16; ++i) {
            final int grey = 15 + (i << 4);
            graphics.setColor(grey, grey, grey);
            final int half = halfWidth - (i * halfWidth >> 4);
            graphics.drawLine(centerX - half, y, centerX + half - 1, y);
        }
    }
    
    private static void drawMenuList(final Graphics graphics, final int x, final int y) {
        setGraphicsClip(graphics, 0, 0, 176, 220);
        // Items are 20 px apart and centred on y; a title adds 10 px and sits above the first
        // item.
        int top = y - GameScreen.visibleItemCount * 20 / 2;
        if ((GameScreen.menuItems[0] & 0xFFFF) != 37) {
            top += 10;
            drawText(graphics, GameScreen.menuLabels[mapMenuLabel(GameScreen.menuItems[0] & 0xFFFF)], x, top - 20 - 8, 0, 14979615);
            drawGradientLine(graphics, 88, top - 4, 60);
        }
        // With the -17 and rows counted from 1, the first entry sits 3 px below top.
        top -= 17;
        GameScreen.textSprite.paletteIndex = 0;
        int row = 1;
        for (int i = 1; i <= GameScreen.menuItems.length - 3; ++i) {
            final int item;
            if (((item = GameScreen.menuItems[i]) & 0x20000) == 0x0) {
                drawText(graphics, GameScreen.menuLabels[mapMenuLabel(item & 0xFFFF)], x, top + row * 20, 0, 14979615);
                ++row;
            }
        }
    }
    
    /**
     * Redraws the highlighted entry in the layout of drawMenuList; its row counts only the visible
     * entries up to the cursor.
     */
    private static void drawMenuCursor(final Graphics graphics, final int x, final int y) {
        if (GameScreen.visibleItemCount <= 0) {
            return;
        }
        int top = y - GameScreen.visibleItemCount * 20 / 2 - 17;
        if ((GameScreen.menuItems[0] & 0xFFFF) != 37) {
            top += 10;
        }
        int row = GameScreen.menuCursor;
        for (int i = 1; i < GameScreen.menuCursor; ++i) {
            if ((GameScreen.menuItems[i] & 0x20000) != 0x0) {
                --row;
            }
        }
        final int label = mapMenuLabel(GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF);
        drawText(graphics, GameScreen.menuLabels[label], x, top + row * 20, 0, (GameScreen.blinkFrame % 8 < 4) ? 16777215 : 14979615);
        ++GameScreen.blinkFrame;
    }
    
    // picks the on/off variant of toggle labels and the label for the level-select entry
    private static int mapMenuLabel(final int label) {
        if (label == 17) {
            if (GameScreen.soundEnabled) {
                return label;
            }
            return label + 1;
        }
        if (label == 19) {
            if (GameScreen.hintsEnabled) {
                return label;
            }
            return label + 1;
        }
        // Label 2 shows label 0 once a chapter beyond the first has been reached, matching action
        // 2, which then opens level select.
        if (label == 2) {
            if (GameScreen.maxChapter == 0) {
                return 2;
            }
            return 0;
        }
        return label;
    }
    
    /**
     * Menu keys: key 4, key 2 and codes -1, -3 move the cursor back, key 6, key 8 and codes -2, -4
     * forward, both wrapping, skipping hidden entries and starting a 6-frame slide. Code -7 and
     * code -6 pick the soft key actions, key 5 and code -5 the cursor entry; each starts a 3-frame
     * countdown, and with one entry a soft key acts at once.
     */
    private static void handleMenuInput() {
        if (GameScreen.visibleItemCount > 1) {
            if ((GameScreen.pressedKeys & 0x1414) != 0x0) {
                playSound(-2);
                GameScreen.menuPrevItem = (GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF);
                do {
                    --GameScreen.menuCursor;
                    if (GameScreen.menuCursor <= 0) {
                        GameScreen.menuCursor = GameScreen.menuItems.length - 3;
                    }
                } while ((GameScreen.menuItems[GameScreen.menuCursor] & 0x20000) != 0x0);
                GameScreen.blinkFrame = 0;
                GameScreen.screenStep = 0;
                GameScreen.menuSlideFrames = 6;
                GameScreen.menuSlideDir = 1;
            }
            else if ((GameScreen.pressedKeys & 0x2940) != 0x0) {
                playSound(-2);
                GameScreen.menuPrevItem = (GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF);
                do {
                    ++GameScreen.menuCursor;
                    if (GameScreen.menuCursor > GameScreen.menuItems.length - 3) {
                        GameScreen.menuCursor = 1;
                    }
                } while ((GameScreen.menuItems[GameScreen.menuCursor] & 0x20000) != 0x0);
                GameScreen.blinkFrame = 0;
                GameScreen.screenStep = 0;
                GameScreen.menuSlideFrames = 6;
                GameScreen.menuSlideDir = -1;
            }
        }
        if ((GameScreen.pressedKeys & 0x10000) != 0x0) {
            if (GameScreen.menuItems[GameScreen.menuItems.length - 2] != 37) {
                playSound(-2);
                GameScreen.pendingAction = GameScreen.menuItems[GameScreen.menuItems.length - 2];
                GameScreen.scrollStep = 3;
                GameScreen.selectedFlag = 1;
                if (GameScreen.visibleItemCount == 1) {
                    selectMenuItem(GameScreen.pendingAction);
                }
            }
        }
        else if ((GameScreen.pressedKeys & 0x8000) != 0x0) {
            if (GameScreen.menuItems[GameScreen.menuItems.length - 1] != 37) {
                playSound(-2);
                GameScreen.pendingAction = GameScreen.menuItems[GameScreen.menuItems.length - 1];
                GameScreen.scrollStep = 3;
                if (GameScreen.visibleItemCount == 1) {
                    selectMenuItem(GameScreen.pendingAction);
                }
            }
        }
        else if ((GameScreen.pressedKeys & 0x4020) != 0x0 && GameScreen.visibleItemCount > 1) {
            playSound(-2);
            GameScreen.pendingAction = GameScreen.menuItems[GameScreen.menuCursor];
            GameScreen.scrollStep = 3;
        }
    }
    
    /**
     * Carries out a menu action; the low 16 bits are the id. Some ids forward to others: 1 runs
     * the chapter in savedProgress, 33 in the pause menu acts as 21, 34 runs the entry under the
     * cursor.
     */
    private static void selectMenuItem(final int action) {
        final int id;
        switch (id = (action & 0xFFFF)) {
            case 1: {
                // E.g. savedProgress 3 runs action 11, chapter 3.
                selectMenuItem(8 + GameScreen.savedProgress);
                return;
            }
            case 2: {
                // With no chapter reached beyond the first, new game starts chapter 0 directly.
                if (GameScreen.maxChapter == 0) {
                    selectMenuItem(8);
                    return;
                }
                openSubMenu(1);
                return;
            }
            case 3: {
                openSubMenu(2);
                return;
            }
            case 4: {
                pushMenuState();
                GameScreen.screenState = 12;
                return;
            }
            case 5: {
                openTextPages(23, 5);
                return;
            }
            case 6: {
                openTextPages(28, 11);
                return;
            }
            case 7: {
                openSubMenu(4);
                return;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            // 8..16 start chapters 0..8 through the loading screen, after pushing the current
            // menu.
            case 16: {
                pushMenuState();
                GameScreen.chapterIndex = id - 8;
                GameScreen.savedChapter = -1;
                GameScreen.screenState = 6;
                GameScreen.loadProgress = 0;
                GameScreen.screenStep = 0;
                GameScreen.loadingNewLevel = true;
                break;
            }
            // 17 toggles sound, restarting the menu music when turned on at the main menu.
            case 17: {
                GameScreen.soundEnabled = !GameScreen.soundEnabled;
                if (!GameScreen.soundEnabled) {
                    stopSound();
                }
                else if (GameScreen.screenState == 5) {
                    playSound(0);
                }
                GameScreen.screenStep = 0;
                return;
            }
            // 19 toggles hints and saves the setting at once.
            case 19: {
                GameScreen.hintsEnabled = !GameScreen.hintsEnabled;
                persistSaveData(true);
                GameScreen.screenStep = 0;
                if (!GameScreen.hintsEnabled) {
                    clearHint();
                    return;
                }
                break;
            }
            // 21 resumes: pops back to the screen under the pause menu with a full redraw.
            case 21: {
                lockInput(2);
                popMenuState();
                GameScreen.dirtyFlags = -1;
                return;
            }
            case 22: {
                openSubMenu(7);
                return;
            }
            case 23: {
                openSubMenu(6);
                return;
            }
            // 25 ends the main loop.
            case 25: {
                GameScreen.screenState = 0;
                return;
            }
            case 33: {
                if (GameScreen.screenState == 9) {
                    selectMenuItem(21);
                    return;
                }
            }
            // falls through
            case 26:
            // 26 and 29 answer no: back to the menu below, with the arrow animation.
            case 29: {
                GameScreen.menuPrevItem = (GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF);
                popMenuState();
                GameScreen.screenStep = -1;
                GameScreen.scrollStep = -7;
                return;
            }
            case 31:
            case 32: {
                // 31 and 32 answer the sound question, then continue as 28.
                GameScreen.soundEnabled = (id == 31);
            }
            // falls through
            case 28: {
                // 28 answers yes; the question is read from the entry under the cursor: label 22
                // restarts the chapter, other questions return to the main menu.
                if (mapMenuLabel(GameScreen.menuItems[GameScreen.menuCursor] & 0xFFFF) == 22) {
                    // Pops the question and the pause menu under it.
                    popMenuState();
                    popMenuState();
                    // 11 is bits 1, 2 and 8: forget the checkpoint, spawn the level again and
                    // start play.
                    handleCommand(11);
                    return;
                }
                returnToMainMenu();
                return;
            }
            // 34 runs the entry under the cursor.
            case 34: {
                if (GameScreen.visibleItemCount > 0) {
                    selectMenuItem(GameScreen.menuItems[GameScreen.menuCursor]);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Sends the player back to the main menu through the loading screen. The stack is reset and
     * menu 0 pushed with state 5, so updateLogo's pop at the end of the logo animation lands on
     * the main menu.
     */
    private static void returnToMainMenu() {
        lockInput(10);
        resetMenuStack();
        GameScreen.screenState = 5;
        updateMenuFlags();
        setMenu(0, 1);
        pushMenuState();
        GameScreen.screenState = 6;
        GameScreen.loadProgress = 0;
        GameScreen.screenStep = 0;
        GameScreen.loadingNewLevel = false;
    }
    
    // hides the "continue" entry when there is no saved progress
    private static void updateMenuFlags() {
        if (GameScreen.savedProgress < 0) {
            GameScreen.menuDefinitions[0][1] |= 0x20000;
            return;
        }
        GameScreen.menuDefinitions[0][1] &= ~0x20000;
    }
    
    /**
     * Pushes screen, menu and cursor onto the 8-level stack; the cursor is reset for the new menu
     * and its screen redraws.
     */
    private static void pushMenuState() {
        ++GameScreen.menuStackTop;
        GameScreen.menuStackScreen[GameScreen.menuStackTop] = GameScreen.screenState;
        GameScreen.menuStackMenu[GameScreen.menuStackTop] = GameScreen.menuId;
        GameScreen.menuStackCursor[GameScreen.menuStackTop] = GameScreen.menuCursor;
        GameScreen.menuCursor = 1;
        GameScreen.screenStep = 0;
    }
    
    /**
     * Restores the top screen, menu and cursor and redraws.
     */
    private static void popMenuState() {
        GameScreen.screenState = GameScreen.menuStackScreen[GameScreen.menuStackTop];
        setMenu(GameScreen.menuStackMenu[GameScreen.menuStackTop], GameScreen.menuStackCursor[GameScreen.menuStackTop]);
        --GameScreen.menuStackTop;
        GameScreen.screenStep = 0;
    }
    
    private static void resetMenuStack() {
        GameScreen.menuStackTop = -1;
        GameScreen.screenStep = 0;
    }
    
    // loads one piece of the level per frame while drawing the progress bar
    private static void updateLoading() {
        // First frame: black page, with the chapter hint when going into play or the bands when
        // going to the menu, and the empty progress bar.
        if (GameScreen.screenStep <= 0) {
            setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            if (GameScreen.loadingNewLevel) {
                drawText(GameScreen.screenGraphics, GameScreen.levelHints[GameScreen.chapterIndex], 88, 80, 0, 14979615);
            }
            else {
                drawBandLines(108, 112);
            }
            GameScreen.screenGraphics.setColor(4337419);
            GameScreen.screenGraphics.drawRect(56, 200, 64, 6);
            GameScreen.screenGraphics.drawRect(58, 202, 60, 2);
            GameScreen.screenStep = 1;
        }
        drawText(GameScreen.screenGraphics, "\u52a0 \u8f7d", 88, 188, 0, 14979615);
        // Bar width; e.g. step 8 gives 30 of 60 px.
        final int n = 60 * GameScreen.loadProgress / 16;
        GameScreen.screenGraphics.setColor(9204786);
        GameScreen.screenGraphics.fillRect(58, 202, n, 2);
        // Step 0 only draws; steps 1..16 each do one piece of work.
        if (GameScreen.loadProgress != 0) {
            // 1 stops the music and, for a chapter, saves it as the continue point.
            if (GameScreen.loadProgress == 1) {
                stopSound();
                if (GameScreen.loadingNewLevel) {
                    GameScreen.savedProgress = GameScreen.chapterIndex;
                    persistSaveData(true);
                }
                System.gc();
            }
            else if (GameScreen.loadProgress == 2) {
                // 2 clears actors and drops the old level when the chapter changes.
                resetLevelState();
            }
            else if (GameScreen.loadProgress >= 3 && GameScreen.loadProgress <= 7) {
                // 3..7 load shared sprites, only the first time.
                if (!GameScreen.spritesLoaded) {
                    loadSpriteGroup(GameScreen.loadProgress - 3);
                }
            }
            else if (GameScreen.loadProgress >= 8 && GameScreen.loadProgress <= 14) {
                // If the level is already loaded the map steps are skipped; entering a chapter
                // then holds the hint page by busy-waiting 5 s, ended early if the clock goes
                // backwards.
                if (GameScreen.loadProgress == 8 && GameScreen.levelIndex != -1 && GameScreen.levelIndex == GameScreen.chapterIndex) {
                    GameScreen.loadProgress = 14;
                    if (GameScreen.loadingNewLevel) {
                        final long currentTimeMillis = System.currentTimeMillis();
                        long elapsed;
                        while ((elapsed = System.currentTimeMillis() - currentTimeMillis) >= 0L && elapsed <= 5000L) {}
                    }
                }
                else {
                    loadLevelStep(GameScreen.chapterIndex, GameScreen.loadProgress);
                }
            }
            else {
                // 16 finishes: press-a-key screen for a chapter, logo for the main menu.
                if (GameScreen.loadProgress != 15) {
                    if (GameScreen.loadingNewLevel) {
                        lockInput(5);
                        GameScreen.screenStep = 0;
                        GameScreen.screenState = 7;
                    }
                    else {
                        handleCommand(32);
                    }
                    System.gc();
                    return;
                }
                // 15 prepares snow and spawns all actors for a chapter, or only the backdrop kind
                // for the menu.
                if (GameScreen.levelType == 2) {
                    initSnow();
                }
                if (GameScreen.loadingNewLevel) {
                    handleCommand(2);
                }
                else {
                    handleCommand(16);
                }
            }
        }
        ++GameScreen.loadProgress;
    }
    
    /**
     * Chapter title page: the title, a second line from menuLabels except for levels 2 and 4, and
     * a prompt blinking with a 16-frame period. Any newly pressed key starts play.
     */
    private static void updatePressKeyScreen() {
        if (GameScreen.screenStep == 0) {
            setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            drawText(GameScreen.screenGraphics, GameScreen.chapterNames[GameScreen.chapterIndex], 88, 90, 0, 14979615);
            if (GameScreen.levelIndex != 2 && GameScreen.levelIndex != 4) {
                drawText(GameScreen.screenGraphics, GameScreen.menuLabels[8 + GameScreen.chapterIndex], 88, 112, 0, 14979615);
            }
        }
        if (GameScreen.screenStep % 16 == 0) {
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 190, 176, 220);
        }
        else if (GameScreen.screenStep % 16 == 8) {
            drawText(GameScreen.screenGraphics, "\u6309\u4efb\u610f\u952e", 88, 204, 0, 16777215);
        }
        ++GameScreen.screenStep;
        if (GameScreen.pressedKeys != 0) {
            handleCommand(8);
        }
    }
    
    /**
     * Pushes the menu and shows textLineCount pages of textSource, from the first page.
     */
    private static void openTextPages(final int textSource, final int textLineCount) {
        pushMenuState();
        GameScreen.textSource = textSource;
        GameScreen.textLineCount = textLineCount;
        GameScreen.textLine = 0;
        GameScreen.screenState = 11;
    }
    
    /**
     * Draws a page when asked and pages with the keys: key 4 or code -3 goes back, key 6 or codes
     * -4, -6 forward, code -7 leaves; stepping before the first or past the last page also leaves.
     */
    private static void updateTextPages() {
        if (GameScreen.screenStep <= 0) {
            setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(-16777216);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            GameScreen.textSprite.paletteIndex = 0;
            String s = "";
            if (GameScreen.textSource == 23) {
                s = GameScreen.helpText[GameScreen.textLine];
            }
            if (GameScreen.textSource == 28) {
                s = GameScreen.aboutText[GameScreen.textLine];
                // About page 1 has a '*' where the version string goes.
                if (GameScreen.textLine == 1) {
                    final int index = s.indexOf("*");
                    s = s.substring(0, index) + GameScreen.appVersion + s.substring(index + 1);
                }
            }
            drawText(GameScreen.screenGraphics, s, 88, 20, 0, 14979615);
            drawSoftKeys(GameScreen.screenGraphics, 35, 36);
            GameScreen.screenStep = 1;
        }
        if ((GameScreen.pressedKeys & 0x1010) != 0x0) {
            playSound(-2);
            GameScreen.screenStep = 0;
            --GameScreen.textLine;
            if (GameScreen.textLine < 0) {
                popMenuState();
                GameScreen.screenStep = -1;
            }
        }
        else if ((GameScreen.pressedKeys & 0xA040) != 0x0) {
            playSound(-2);
            ++GameScreen.textLine;
            GameScreen.screenStep = 0;
            if (GameScreen.textLine >= GameScreen.textLineCount) {
                popMenuState();
                GameScreen.screenStep = -1;
            }
        }
        else if ((GameScreen.pressedKeys & 0x10000) != 0x0) {
            GameScreen.screenStep = 0;
            GameScreen.textLine = 0;
            popMenuState();
            GameScreen.screenStep = -1;
        }
    }
    
    /**
     * Logo screen with the looping cutscene 0 behind it; updateLogo opens the band and pops to the
     * main menu.
     */
    private static void startIntroLogo() {
        GameScreen.screenState = 4;
        GameScreen.logoFrame = 0;
        GameScreen.logoPhase = 1;
        GameScreen.screenStep = 0;
        startCutscene(0, true);
    }
    
    /**
     * Two horizontal band edges at top and bottom, each a 3 px dark line with a lighter centre
     * line.
     */
    private static void drawBandLines(final int top, final int bottom) {
        GameScreen.screenGraphics.setColor(2630173);
        GameScreen.screenGraphics.fillRect(0, top - 1, 176, 3);
        GameScreen.screenGraphics.fillRect(0, bottom - 1, 176, 3);
        GameScreen.screenGraphics.setColor(3878952);
        GameScreen.screenGraphics.drawLine(0, top, 176, top);
        GameScreen.screenGraphics.drawLine(0, bottom, 176, bottom);
    }
    
    /**
     * Logo screen and main menu backdrop. Phase 0 draws the logo frames between fixed bands;
     * phases 1 and 3 run the backdrop cutscene in a band that in phase 1 opens 8 px up and down on
     * frames 11..16, from 108..112 to 60..160. At frame 17 phase 3 begins and the pushed menu
     * state is popped.
     */
    private static void updateLogo() {
        final Sprite sprite = GameScreen.spriteBank[28];
        final boolean b = sprite != null;
        if (GameScreen.screenStep <= 0) {
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
        }
        switch (GameScreen.logoPhase) {
            case 0: {
                GameScreen.screenStep = 1;
                drawBandLines(108, 112);
                if (b) {
                    sprite.drawFrame(GameScreen.screenGraphics, 0, 88, 112, 0, 0, 0);
                    sprite.drawFrame(GameScreen.screenGraphics, 1, 88, 170, 0, 0, 0);
                }
                break;
            }
            case 1:
            case 3: {
                if (GameScreen.logoFrame == 0) {
                    GameScreen.logoTop = 108;
                    GameScreen.logoBottom = 112;
                }
                else if (GameScreen.logoFrame >= 11 && GameScreen.logoFrame <= 16) {
                    GameScreen.logoTop -= 8;
                    GameScreen.logoBottom += 8;
                }
                updateCutscene();
                renderWorld();
                if (GameScreen.screenStep <= 0) {
                    setClip(0, 0, 176, 220);
                    drawBandLines(GameScreen.logoTop, GameScreen.logoBottom);
                    if (b) {
                        sprite.drawFrame(GameScreen.screenGraphics, 1, 88, GameScreen.logoBottom + 60, 0, 0, 0);
                    }
                    GameScreen.screenStep = 1;
                }
                if (b) {
                    sprite.drawFrame(GameScreen.screenGraphics, 0, 88, GameScreen.logoTop + 2, 0, 0, 0);
                }
                break;
            }
            default: {
                break;
            }
        }
        if (GameScreen.logoPhase == 1) {
            GameScreen.screenStep = 0;
            ++GameScreen.logoFrame;
            if (GameScreen.logoFrame >= 17) {
                GameScreen.logoPhase = 3;
                popMenuState();
            }
        }
    }
    
    /**
     * Promo page: black background, intro picture and two text blocks on page 0.
     */
    private static void drawPromoScreen() {
        GameScreen.screenGraphics.setColor(-16777216);
        GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
        if (GameScreen.textLine == 0) {
            if (GameScreen.introSprite != null) {
                GameScreen.introSprite.drawFrame(GameScreen.screenGraphics, 0, 88, 130, 0, 0, 0);
            }
            drawText(GameScreen.screenGraphics, "\u5176\u5b83\u540c\u540d\u6e38\u620f\u5728|CONSOLES \u548c PC|\u7b49\u673a\u578b\u4e0a\u63a8\u51fa", 88, 40, 0, 14979615);
            drawText(GameScreen.screenGraphics, "WWW.MOVIEGAME.EXAMPLE", 88, 170, 0, 14979615);
        }
    }
    
    private static void initStarfield() {
        int n = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 20; ++j) {
                int n2;
                if ((n2 = j - 10) < 0) {
                    n2 = -n2;
                }
                final int n3 = n2 * n2;
                GameScreen.starfieldPoints[n++] = Math.abs(GameScreen.random.nextInt() % 50) + i * 20 + n3;
                GameScreen.starfieldPoints[n++] = Math.abs(GameScreen.random.nextInt() % 50) + i * 20 + n3;
            }
        }
    }
    
    private static void drawStarfield(final int layers, final int spread) {
        int point = 0;
        for (int i = 0; i < layers; ++i) {
            GameScreen.screenGraphics.setColor(GameScreen.paletteColors[i]);
            for (int j = 0; j < 20; ++j) {
                // Each unit of spread widens a line by 10 px at each end. Lines whose ends would cross
                // are skipped.
                final int left = GameScreen.starfieldPoints[point++] - spread * 10;
                final int right = 176 - GameScreen.starfieldPoints[point++] + spread * 10;
                if (left < right) {
                    GameScreen.screenGraphics.drawLine(left, 100 + j, right, 100 + j);
                }
            }
        }
    }
    
    private static void updateFlameIntro() {
        if (GameScreen.loadingFrame == 10 || GameScreen.screenStep == 0) {
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            ++GameScreen.screenStep;
        }
        if (GameScreen.loadingFrame == 10) {
            initStarfield();
        }
        if (GameScreen.loadingFrame >= 11 && GameScreen.loadingFrame <= 19) {
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 90, 176, 40);
        }
        if (GameScreen.loadingFrame >= 11 && GameScreen.loadingFrame <= 14) {
            final int n = (GameScreen.loadingFrame - 10) * 2;
            drawStarfield(n, 2 * (9 - n));
        }
        if (GameScreen.loadingFrame >= 15 && GameScreen.loadingFrame <= 18) {
            final int n2 = (GameScreen.loadingFrame - 14) * 2;
            drawStarfield(n2, n2);
        }
        if (GameScreen.loadingFrame >= 19 && GameScreen.logoSprite != null) {
            GameScreen.logoSprite.drawFrame(GameScreen.screenGraphics, 0, 88, 110, 0, 0, 0);
        }
    }
    
    private static final void setGraphicsClip(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }
    
    private static final void setClip(final int x, final int y, final int width, final int height) {
        GameScreen.screenGraphics.setClip(x, y, width, height);
    }
    
    private static final void setBufferClip(final int x, final int y, final int width, final int height) {
        GameScreen.bufferGraphics.setClip(x, y, width, height);
    }
    
    public static void lockInput(final int inputLockFrames) {
        GameScreen.inputLockFrames = inputLockFrames;
        GameScreen.heldKeys = 0;
        GameScreen.pressedKeys = 0;
        GameScreen.currentKeys = 0;
    }
    
    public final void keyPressed(final int keyCode) {
        if (GameScreen.inputLockFrames > 0) {
            return;
        }
        GameScreen.currentKeys = mapKeyCode(keyCode);
        // a second press of the same direction within 500 ms counts as a double tap
        if ((GameScreen.currentKeys & 0x1010) != 0x0) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (GameScreen.tapState == 3 && currentTimeMillis - GameScreen.lastTapTime < 500L) {
                GameScreen.tapState = 4;
                GameScreen.lastTapTime = 0L;
            }
            else {
                GameScreen.tapState = 3;
                GameScreen.lastTapTime = currentTimeMillis;
            }
        }
        if ((GameScreen.currentKeys & 0x2040) != 0x0) {
            final long currentTimeMillis2 = System.currentTimeMillis();
            if (GameScreen.tapState == 5 && currentTimeMillis2 - GameScreen.lastTapTime < 500L) {
                GameScreen.tapState = 6;
                GameScreen.lastTapTime = 0L;
                return;
            }
            GameScreen.tapState = 5;
            GameScreen.lastTapTime = currentTimeMillis2;
        }
    }
    
    public final void keyRepeated(final int keyCode) {
        if (GameScreen.inputLockFrames > 0) {
            return;
        }
        GameScreen.currentKeys = mapKeyCode(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        final int bits = mapKeyCode(keyCode);
        if ((GameScreen.heldKeys & bits) != 0x0) {
            GameScreen.currentKeys &= ~bits;
            return;
        }
        GameScreen.releasedKeys |= bits;
    }
    
    private static int mapKeyCode(final int keyCode) {
        switch (keyCode) {
            case -7: {
                return 65536;
            }
            case -6: {
                return 32768;
            }
            case -5: {
                return 16384;
            }
            case -4: {
                return 8192;
            }
            case -3: {
                return 4096;
            }
            case -2: {
                return 2048;
            }
            case -1: {
                return 1024;
            }
            case Canvas.KEY_POUND: {
                return 524288;
            }
            case Canvas.KEY_STAR: {
                return 262144;
            }
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            default: {
                return 0;
            }
        }
    }
    
    // a string table: the text blob plus the end offsets of its entries
    private static void loadResourceTable(final int table, final byte[] blob, final byte[] offsets) {
        GameScreen.resourceBlobs[table] = blob;
        if (offsets != null) {
            final int count = (offsets[0] & 0xFF) | (offsets[1] & 0xFF) << 8;
            GameScreen.resourceOffsets[table] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; ++i) {
                GameScreen.resourceOffsets[table][i] = (short)((offsets[pos++] & 0xFF) + ((offsets[pos++] & 0xFF) << 8));
            }
            return;
        }
        int count = 0;
        for (int j = 0; j < GameScreen.resourceBlobs[table].length; ++j) {
            if (GameScreen.resourceBlobs[table][j] == 0) {
                ++count;
            }
        }
        GameScreen.resourceOffsets[table] = new short[count];
        int entry = 0;
        for (int k = 0; k < GameScreen.resourceBlobs[table].length; ++k) {
            if (GameScreen.resourceBlobs[table][k] == 0) {
                GameScreen.resourceOffsets[table][entry++] = (short)(k + 1);
            }
        }
    }
    
    private static void releaseResource(final int table) {
        GameScreen.resourceOffsets[table] = null;
        GameScreen.resourceBlobs[table] = null;
    }
    
    private static String getResourceString(final int table, final int index) {
        if (index >= 0 && index < GameScreen.resourceOffsets[table].length) {
            final int start = (index == 0) ? 0 : (GameScreen.resourceOffsets[table][index - 1] & 0xFFFF);
            final int length;
            if ((length = (GameScreen.resourceOffsets[table][index] & 0xFFFF) - start - 1) == 0) {
                return "";
            }
            return new String(GameScreen.resourceBlobs[table], start, length);
        }
        return "";
    }
    
    private static void persistSaveData(final boolean save) {
        RecordStore store = null;
        try {
            final RecordEnumeration records = (store = RecordStore.openRecordStore("KK", true)).enumerateRecords(null, null, false);
            if (save) {
                final byte[] data = new byte[3];
                data[0] = (byte)GameScreen.maxChapter;
                data[1] = (byte)GameScreen.savedProgress;
                data[2] = (byte)(GameScreen.hintsEnabled ? 1 : 0);
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                }
                else {
                    store.addRecord(data, 0, data.length);
                }
            }
            else if (records.hasNextElement()) {
                final byte[] record = store.getRecord(records.nextRecordId());
                GameScreen.maxChapter = record[0];
                GameScreen.savedProgress = record[1];
                GameScreen.hintsEnabled = (record[2] != 0);
            }
            else {
                GameScreen.maxChapter = 0;
                GameScreen.savedProgress = -1;
                GameScreen.hintsEnabled = true;
            }
            records.destroy();
        }
        catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        System.gc();
    }
    
    public static short readShortLE(final byte[] data, int pos) {
        return (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8);
    }
    
    public static int readIntLE(final byte[] data, int pos) {
        return (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24;
    }
    
    // opens a packed resource file; cacheAll reads every entry into memory at once
    private static void openResourceFile(final String name, final boolean cacheAll) {
        closeResourceFile();
        GameScreen.currentResourceName = name;
        try {
            GameScreen.resourceStream = new DataInputStream("a".getClass().getResourceAsStream(name));
            GameScreen.resourceCount = (GameScreen.resourceStream.read() & 0xFF);
            GameScreen.resourceCount += (GameScreen.resourceStream.read() & 0xFF) << 8;
            GameScreen.resourceOffsetTable = new int[GameScreen.resourceCount];
            for (int i = 0; i < GameScreen.resourceCount; ++i) {
                GameScreen.resourceOffsetTable[i] = (GameScreen.resourceStream.read() & 0xFF);
                GameScreen.resourceOffsetTable[i] += (GameScreen.resourceStream.read() & 0xFF) << 8;
                GameScreen.resourceOffsetTable[i] += (GameScreen.resourceStream.read() & 0xFF) << 16;
                GameScreen.resourceOffsetTable[i] += (GameScreen.resourceStream.read() & 0xFF) << 24;
            }
            if (cacheAll) {
                GameScreen.cachedResources = new byte[GameScreen.resourceCount][];
                for (int j = 0; j < GameScreen.resourceCount - 1; ++j) {
                    final int n4;
                    if ((n4 = GameScreen.resourceOffsetTable[j + 1] - GameScreen.resourceOffsetTable[j]) > 0) {
                        GameScreen.cachedResources[j] = new byte[n4];
                        GameScreen.resourceStream.readFully(GameScreen.cachedResources[j]);
                    }
                }
                GameScreen.resourceStream.close();
                GameScreen.resourceStream = null;
                System.gc();
            }
            else {
                GameScreen.resourceCursor = 0;
            }
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    private static void closeResourceFile() {
        if (GameScreen.resourceStream != null) {
            try {
                GameScreen.resourceStream.close();
                GameScreen.resourceStream = null;
            }
            catch (Exception ex) {}
        }
        GameScreen.currentResourceName = null;
        GameScreen.resourceOffsetTable = null;
        GameScreen.cachedResources = null;
        GameScreen.resourceCount = 0;
        System.gc();
    }
    
    private static void releaseCachedResource(final int index) {
        if (index >= 0 && index < GameScreen.resourceCount - 1 && GameScreen.cachedResources != null) {
            GameScreen.cachedResources[index] = null;
        }
    }
    
    private static byte[] loadResource(final int index, final boolean decompress) {
        byte[] dataCache = null;
        if (index >= 0 && index < GameScreen.resourceCount - 1) {
            final int size;
            if ((size = GameScreen.resourceOffsetTable[index + 1] - GameScreen.resourceOffsetTable[index]) == 0) {
                return null;
            }
            if (GameScreen.cachedResources != null) {
                dataCache = GameScreen.cachedResources[index];
            }
            else {
                try {
                    if (index < GameScreen.resourceCursor) {
                        return null;
                    }
                    final int gap;
                    // Skips the bytes between the next unread entry and the requested one. skipBytes
                    // and readFully repeat until the count is reached, as a stream may give less.
                    if ((gap = GameScreen.resourceOffsetTable[index] - GameScreen.resourceOffsetTable[GameScreen.resourceCursor]) > 0) {
                        GameScreen.resourceStream.skipBytes(gap);
                    }
                    dataCache = new byte[size];
                    GameScreen.resourceStream.readFully(dataCache);
                    GameScreen.resourceCursor = index + 1;
                }
                catch (Exception ex) {}
                System.gc();
            }
            if (decompress) {
                dataCache = Sprite.decompress(dataCache);
                if (GameScreen.cachedResources != null) {
                    GameScreen.cachedResources[index] = dataCache;
                    System.gc();
                }
            }
            return dataCache;
        }
        return null;
    }
    
    private static void startMusic() {
        final byte[][] array = new byte[27][];
        for (int i = 0; i < 27; ++i) {
            array[i] = loadResource(8 + i, false);
        }
        if (GameScreen.soundEngine == null) {
            GameScreen.soundEngine = new MidiPlayer();
            try {
                new Thread(GameScreen.soundEngine).start();
            }
            catch (Exception ex) {}
        }
        GameScreen.soundEngine.loadTracks(array, GameScreen.musicData);
    }
    
    public static void playSound(final int track) {
        if (track == -1) {
            return;
        }
        if (GameScreen.soundEnabled && track >= 0) {
            if (GameScreen.soundEngine != null) {
                GameScreen.soundEngine.queueTrack(track);
            }
        }
    }
    
    private static void stopSound() {
        if (GameScreen.soundEngine != null) {
            GameScreen.soundEngine.stopPlayback();
        }
    }
    
    private static void pauseSound() {
        if (GameScreen.soundEngine != null) {
            GameScreen.soundEngine.rememberCurrent();
        }
    }
    
    private static void resumeSound() {
        if (GameScreen.soundEngine != null) {
            GameScreen.soundEngine.restoreRemembered();
        }
    }
    
    // '|' starts a new line, '$' a new line with a fixed 10px step, '#' draws a copyright sign
    private static void drawText(final Graphics graphics, final String text, final int x, int y, final int align, final int color) {
        graphics.setColor(color);
        graphics.setFont(GameScreen.gameFont);
        int lineWidth = 0;
        int lineX = x;
        final int length = text.length();
        String line = "";
        for (int i = 0; i < length; ++i) {
            final char ch;
            if ((ch = text.charAt(i)) == '$') {
                final int drawX = (align == 0) ? (lineX - (lineWidth >> 1)) : ((align == 1) ? x : (lineX - lineWidth));
                graphics.drawString(line, drawX, y - 9, 0);
                line = "";
                y += 10;
                lineX = x;
                lineWidth = 0;
            }
            else if (ch == '|') {
                final int drawX = (align == 0) ? (lineX - (lineWidth >> 1)) : ((align == 1) ? x : (lineX - lineWidth));
                graphics.drawString(line, drawX, y - 9, 0);
                line = "";
                y += GameScreen.gameFont.getHeight();
                lineX = x;
                lineWidth = 0;
            }
            else if (ch == '#') {
                graphics.drawArc(29, y - 8, 15, 14, 0, 360);
                graphics.drawChar('c', 34, y - 11, 0);
                lineWidth -= 14;
            }
            else {
                line = line + ch;
                lineWidth += GameScreen.gameFont.charWidth(ch);
            }
        }
        final int drawX = (align == 0) ? (lineX - (lineWidth >> 1)) : ((align == 1) ? x : (lineX - lineWidth));
        graphics.drawString(line, drawX, y - 9, 0);
    }
    
    static {
        if (FeatureFlags.enabled) {
            GameScreen.overlayImage = GameScreen.bufferImage;
            GameScreen.overlayGraphics = GameScreen.bufferGraphics;
        }
        introDialogue = new String[] { "", "", "|1933\u5e74,", "\u7531\u7535\u5f71\u6444\u5236\u8005\u4eec\u7ec4\u6210|\u7684\u4e00\u652f\u63a2\u9669\u961f\u4f0d,\u51fa|\u53d1\u524d\u5f80\u795e\u79d8\u7684\u9ab7\u9ac5\u5c9b,", "\u51c6\u5907\u62cd\u6444\u4e00\u90e8\u8de8\u65f6\u4ee3|\u7684\u5f71\u7247\u3002\u5728\u9ab7\u9ac5\u5c9b\u8302|\u5bc6\u7684\u4ece\u6797\u4e2d,", "\u4fdd\u5b58\u7740\u8fdc\u53e4\u7684\u9057\u8ff9\u4ee5|\u53ca\u4e0d\u88ab\u4eba\u4eec\u6240\u77e5\u7684\u5f88|\u591a\u539f\u59cb\u731b\u517d\u3002", "\u8fd9\u4e9b\u91ce\u517d\u4e2d\u6709\u4e00\u4e2a\u62e5|\u6709\u975e\u540c\u5bfb\u5e38\u7684\u602a\u529b\u548c|\u5e9e\u5927\u4f53\u9b44...", "$\u4e5f\u8bb8,\u4ed6\u5c31\u662f\u8fd9\u91cc|\u7684\u4e3b\u5bb0...", "$\u5728\u63a2\u7d22\u4e1b\u6797\u7684\u65f6\u5019,|\u6770\u514b\u548c\u5b89\u59ae\u8ff7\u8def\u4e86\u3002", "$\u4ed6\u4eec\u5c1d\u8bd5\u5bfb\u627e\u56de\u53bb\u7684\u8def,|\u8def\u8fc7\u4e00\u4e9b\u795e\u79d8\u7684\u9057\u8ff9", "$\u6770\u514b,\u4f60\u786e\u5b9a|\u6211\u4eec\u6ca1\u8d70\u9519\u8def\u5417\uff1f", "$\u6ca1\u8d70\u9519,\u6765\u5427\u3002|\u6211\u4eec\u8d70\u3002", "|\u8be5\u6b7b\u7684\uff01\u9501\u4e0a\u4e86\uff01", "$\u770b\u7740\uff01\u8fd9\u4e0a\u9762|\u53ef\u80fd\u6709\u4ec0\u4e48\u673a\u5173\u3002", "$\u7b49\u6211\u8bd5\u8bd5|\u80fd\u4e0d\u80fd\u591f\u7740\u5b83\u3002", "", "|\u6770\uff5e\uff5e\uff5e\u514b\uff01\uff01", "|\u7b49\u7b49\u6211" };
        levelDialogue = new String[] { "|\u72ec\u81ea\u5728\u5e9f\u589f...", "|\u6770\u514b\u52aa\u529b\u5bfb\u627e\u5b89\u59ae", "|\u5899\u4e0a\u6709\u88c2\u53e3", "$\u4ece\u6765\u6ca1\u6709\u5230\u8fc7\u7684|\u5730\u65b9", "$\u5230\u90a3\u91cc\u770b\u770b,|\u4ece\u4f55\u5904\u8fdb\u5165\u5462\uff1f" };
        captureLines = new String[] { "$\u91d1\u521a\u88ab\u6293\u8d70\u4e86,\u4eba\u4eec|\u628a\u5b83\u9501\u5728\u5c55\u89c8\u9986\u91cc\u3002", "\u5b83\u65e0\u6cd5\u9759\u4e0b\u6765,\u5b83\u77e5|\u9053\u8d2a\u5a6a\u7684\u4eba\u53ea\u4f1a\u5bf9\u5b83|\u66f4\u574f\u3002", "\u7ec8\u4e8e,\u5b83\u6323\u65ad\u94c1\u94fe\u9003|\u8dd1\u4e86\u6d88\u5931\u5728\u7ebd\u7ea6\u7684\u591c|\u8272\u4e2d", "$\u5b83\u60f3\u5bfb\u627e\u4e00\u4e2a\u5b89\u5168\u7684|\u89d2\u843d\u3002\u4e00\u4e2a\u907f\u96be\u6240\u3002" };
        endingLines = new String[] { " ", "|\u4e00\u5207\u90fd\u7ed3\u675f\u4e86\uff01 ", "", "\u95ef\u8fc7\u5c42\u5c42\u96be\u5173\u7684\u91d1\u521a|\u88ab\u81f4\u547d\u4e00\u51fb,\u4ece\u9ad8\u697c|\u5760\u4e0b", "\u5b89\u59ae\u7edd\u671b\u7684\u53eb\u58f0\u6e10\u6e10|\u5728\u8fdc\u65b9\u53d8\u5f31\u3001\u6d88\u6563\u3002", "|\u5b89\u59ae\uff01", " |\u6770\u514b\uff01", "|\u6211\u4eec\u5f97\u79bb\u5f00\u8fd9\uff01 ", "\u519b\u961f\u5df2\u7ecf\u505a\u597d|\u51c6\u5907,\u8981\u7ed9\u4ed6|\u6700\u540e\u4e00\u4e0b\u4e86\uff01", "$\u8fd9\u5bb6\u4f19\u771f\u662f\u4e16\u754c\u7b2c\u516b|\u5927\u5947\u8ff9\u3002" };
        GameScreen.menuDefinitions = new int[][] { { 37, 1, 2, 3, 5, 6, 7, 37, 34 }, { 37, 8, 9, 10, 11, 12, 13, 14, 15, 16, 33, 34 }, { 3, 17, 19, 33, 34 }, { 37, 21, 3, 5, 22, 23, 7, 33, 34 }, { 37, 24, 26, 25 }, { 37, 30, 32, 31 }, { 37, 27, 29, 28 }, { 37, 22, 29, 28 } };
        menuLabels = new String[] { "\u9009\u5173\u5361", "\u7ee7 \u7eed", "\u65b0\u6e38\u620f", "\u9009 \u9879", "\u9ad8 \u5206", "\u5e2e \u52a9", "\u5173 \u4e8e", "\u9000 \u51fa", "\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u706b\u5899", "\u7b2c\u4e09\u5173", "\u4e1b\u6797", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173", "\u7b2c\u516d\u5173", "\u7b2c\u4e03\u5173", "\u58f0\u97f3\uff1a\u5f00", "\u58f0\u97f3\uff1a\u5173", "\u63d0\u793a\uff1a\u5f00", "\u63d0\u793a\uff1a\u5173", "\u6062\u590d", "\u91cd\u65b0\u5f00\u59cb", "\u56de\u5230\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f\uff1f", "\u662f", "\u5426", "\u56de\u5230\u4e3b\u83dc\u5355\uff1f", "\u662f", "\u5426", "\u5f00\u542f\u58f0\u97f3\uff1f", "\u662f", "\u5426", "\u540e\u9000", "\u9009\u62e9", "\u524d\u4e00\u9875", "\u4e0b\u4e00\u9875", " " };
        GameScreen.menuStackScreen = new int[8];
        GameScreen.menuStackMenu = new int[8];
        GameScreen.menuStackCursor = new int[8];
        levelHints = new String[] { "\u6309\u4f4f 4/6 \u5954\u8dd1\u3002|\u8fde\u7eed\u6309 5 \u653b\u51fb\u3002", "\u6309 1/2/3 \u8df3\u8dc3|\u6216\u6500\u722c\u3002|\u6293\u4f4f\u6811\u85e4\u65f6,\u6309\u4f4f| 2/8 \u4e0a\u4e0b\u722c\u884c\u3002", "", "\u6309 8 \u9524\u51fb\u5730\u9762\u5bf9|\u9644\u8fd1\u654c\u4eba\u9020\u6210\u4f24\u5bb3\u3002|\u5728\u6050\u9f99\u7684\u5c38\u4f53\u4e0a|\u6309 5 \u98df\u5c38\u56de\u8840\u3002", "", "\u6309 4/6 \u79fb\u52a8\u5ca9\u77f3,|\u6309 2 \u7ad9\u4e0a\u5ca9\u77f3,|\u6309 5 \u677e\u5f00\u3002", "\u5728\u72c2\u66b4\u6a21\u5f0f\u4e2d|\u6309 4/6 \u6293\u8d77\u6050\u9f99|\u518d\u6b21\u6309 4/6 \u5411| \u5de6/\u53f3 \u63b7\u51fa\u6050\u9f99\u3002|\u6309 5 \u671d\u524d\u65b9\u63b7\u51fa\u3002", "\u5728\u5899\u58c1\u4e0a\u722c\u884c\u65f6,|\u5c3d\u91cf\u4fdd\u6301\u79fb\u52a8\u3002|\u505c\u7559\u4e00\u6bb5\u65f6\u95f4\u540e|\u4f1a\u9010\u6e10\u4e0b\u843d\u3002", "\u722c\u4e0a\u53bb\uff01|\u4fdd\u62a4\u5b89\u59ae\uff01" };
        chapterNames = new String[] { "\u9ab7\u9ac5\u5c9b", "\u9057\u8ff9", "\u706b\u5899", "\u9003\u4ea1", "\u65b0\u7684\u5a01\u80c1", "\u5931\u843d\u7684\u795e\u5e99", "\u5de8\u4eba\u7684\u78b0\u649e", "\u65b0\u7684\u9003\u4ea1", "\u80cc\u53db", "\u7ed3\u5c40" };
        helpText = new String[] { "||\u6e38\u620f\u63cf\u8ff0||\u672c\u6e38\u620f\u662f\u7531\u540c\u540d\u7535\u5f71|\u300a\u91d1\u521a\u300b\u6388\u6743\u5236\u4f5c\u7684|\u52a8\u4f5c\u7c7b\u624b\u673a\u6e38\u620f\u3002", "|\u6545\u4e8b\u5185\u5bb9\uff1a||\u4e00\u540d\u88ab\u79f0\u4e3a\u91d1\u521a\u7684\u51f6\u66b4|\u5de8\u733f,\u8ff7\u604b\u4e0a\u4e00\u4f4d\u53eb\u5b89|\u59ae\u7684\u7f8e\u4e3d\u5973\u6027;\u52a8\u5fc3\u7684|\u91d1\u521a\u7a81\u7834\u5c42\u5c42\u8270\u9669\u5c06\u8ff7|\u8def\u7684\u5b89\u59ae\u9001\u51fa\u9669\u5883,\u6700|\u7ec8\u91d1\u521a\u5374\u88ab\u4eba\u7c7b\u6293\u8d70,|\u5e76\u6b7b\u4e8e\u7ebd\u7ea6\u3002", "||\u6e38\u620f\u4f7f\u7528\u89c4\u5219|||\u6309\u7167\u63d0\u793a\u5b8c\u6210|\u6307\u5b9a\u7684\u4efb\u52a1\u3002", "|\u64cd\u4f5c\u65b9\u6cd5||\u63094\u30016\u79fb\u52a8\u6216\u8eb2\u95ea|\u63091\u30012\u30013\uff1a|\u6500\u722c\u957f\u85e4\u6216\u8df3\u8dc3|\u63092\u30018\u4e0a\u4e0b\u6500\u767b|\u6309 5 \u952e\u653b\u51fb\u3002", "|\u661f\u8fb0\u5ba2\u670d\u7535\u8bdd\uff1a|010-12345678||\u5ba2\u670dEmail\uff1a| support@publisher.example ||http://portal.publisher.example" };
        aboutText = new String[] { "|\u624b\u673a\u6e38\u620f\u91d1\u521a|\u7531\u540c\u540d\u7535\u5f71|\u5b98\u65b9\u6388\u6743\u5236\u4f5c|\u5e1d\u56fd\u5927\u53a6\u7684\u8bbe\u8ba1\u662f|EMPIRE STATE L.L.C.|\u7684\u5546\u6807|\u5e76\u6388\u6743\u5728\u672c\u6e38\u620f\u4e2d\u4f7f\u7528", "|\u91d1\u521a|\u7248\u672c *|\u4fe1\u606f\u4e0e\u652f\u6301|WWW.STUDIO.EXAMPLE|SUPPORT@STUDIO.EXAMPLE|#  2005 EXAMPLE STUDIO|\u7248\u6743\u6240\u6709", "\u5236\u4f5c\u4eba|ALAN BAKER||\u6267\u884c\u5236\u4f5c\u4eba|BRIAN COLE|CARL DAVIS||\u8bbe\u8ba1\u6307\u5bfc|DAVID EVANS", "\u9996\u5e2d\u7b56\u5212|ERIC FOSTER||\u8f85\u52a9\u8bbe\u8ba1|FRANK GRAY||\u9996\u5e2d\u7a0b\u5e8f|GARY HALL", "\u7a0b\u5e8f|HENRY IRWIN|IAN JONES|JACK KNOX||\u7f8e\u672f\u6307\u5bfc|KEVIN LANE|LEO MARSH", "\u7f8e\u672f|MARK NASH||\u58f0\u6548\u6307\u5bfc|NEIL OWEN||\u97f3\u4e50|OSCAR PRICE", "\u4e50\u5668| HARBOR STRINGS||\u4e50\u961f\u6307\u6325|OSCAR PRICE||\u5408\u58f0|RIVER VOICES|ENSEMBLE", "\u6d4b\u8bd5\u7ecf\u7406|PAUL QUINN||\u9996\u5e2d\u6d4b\u8bd5|RALPH REED|SAM STONE|TOM TURNER|WADE WEST", "\u6d4b\u8bd5|ADAM YOUNG|BEN ZANE|CHRIS ABBOT", "\u672c\u5730\u5316\u7ec4||\u5236\u4f5c\u4eba|\u5f20\u4e09||\u7b56\u5212|\u674e\u56db", "\u7a0b\u5e8f|\u8d75\u516d||\u7f8e\u672f|\u94b1\u4e03    \u5b59\u516b||\u6d4b\u8bd5|\u5468\u4e5d" };
        GameScreen.paletteColors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
        GameScreen.starfieldPoints = new int[320];
        GameScreen.resourceBlobs = new byte[5][];
        GameScreen.resourceOffsets = new short[5][];
        GameScreen.soundEngine = null;
        GameScreen.gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
