/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor repaints in a
 * loop, and each paint dispatches on gameState to draw and update the current screen: splash,
 * sound prompt, menus, level loading, play, result dialogs, name entry, score and info pages and a
 * set of link pages. Nearly all state is in static fields shared with Sprite, so a screen hands
 * over by setting gameState, nextGameState, nextScreen or menu indices for a later frame. Key
 * events set bit flags in pressedKeys and heldKeys, and paint clears the one-frame pressedKeys
 * after each update. Level data, images and strings come from packed resources, while scores,
 * settings and progress persist in two record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * States handled by updateState: 0 splash, 1 sound prompt, 3 main menu, 4 play, 6 info pages, 7,
 * 8, 17 and 21 confirmations, 9 exit, 10 and 14 end-of-level dialogs, 11 pause menu, 12 loading,
 * 13 closing slide, 16 name entry, 18 level intro, 20 title card, and 22 to 26 the link pages.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Key flags from keyToFlag: bits 0 to 5 come from the negative and small positive codes,
     * digits '1' to '9' give bits 8 to 16, and '0', '*' and '#' give bits 17 to 19. Masks used
     * below pair a digit with a low bit: 0x201 is '2' plus 1, 0x8002 is '8' plus 2, 0x804 is '4'
     * plus 4, 0x2008 is '6' plus 8 and 0x1010 is '5' plus 16.
     */
    public static final int BUTTON_SOFT1 = 1 << 20;
    /**
     * Set by key codes -6 and 22, while BUTTON_SOFT1 comes from -7 and 21. 0x201010 adds this flag
     * to the '5' mask and serves as "confirm".
     */
    public static final int BUTTON_SOFT2 = 1 << 21;

    /**
     * While false, updateObjects lets only some sprites think and draws only kinds other than 0
     * and 11. Modal HUD messages and the game-over fade clear it, and resetGame and the end of a
     * HUD message set it again.
     */
    public static boolean drawSprites = true;
    public static GloftBRAR midlet;
    /**
     * Cleared by state 9 or by choosing a link page; the run loop then ends and destroys the
     * midlet.
     */
    private static boolean running = true;
    public static int frameCount;
    public static long lastFrameTime;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int gameState;
    /**
     * prevGameState lets paint notice a state change and force a redraw. nextGameState records
     * where a confirmation screen returns on cancel.
     */
    public static int prevGameState;
    public static int nextGameState;
    /**
     * Only read in loadProgress: while 0, loading progress also restores the saved total score.
     */
    public static byte loadFlag;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean levelFinished;
    public static boolean gameOver;
    /**
     * True for the frame after a state change or key press; state 18 redraws and reads keys only
     * on such frames.
     */
    public static boolean redraw;
    /**
     * String id shown by the title card in state 20. The values 49, 50 and 51 also decide where
     * state 20 goes next.
     */
    public static int nextScreen;
    /**
     * Above 0, state 14 blinks string 79 + levelRating drawn in font style levelRating.
     */
    public static int levelRating;
    public static boolean showMenuText = true;
    /**
     * Text pre-rendered by showTextBox. While non-null the same picture is reused, so it is nulled
     * before a different string scrolls.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    private static DirectGraphics bufferDirect;
    /**
     * Current link page, 0 to linkCount - 1. Page 3 is skipped while its URL property is missing
     * or shorter than 8 chars.
     */
    private static int linkIndex = 0;
    /**
     * Frame counter of the link pages, driving the arrow bobbing and the blinking highlight.
     */
    private int bannerTick;
    public static boolean exitRequested;
    /**
     * Link of the current page, or null when its property is missing, blank or "no"; with null,
     * the page shows no link highlight and '5' does nothing.
     */
    public static String url;
    private static int linkCount = 5;
    static byte menuCursor;
    /**
     * -1 or 1 after the last cursor move; the link menu shifts its cursor icon one pixel that way.
     */
    private static int cursorDir;
    /**
     * Its low 8 bits count down once per updateCheatCodes call, and cheat row 0 toggles bit 8.
     */
    public static int repeatTimer = 0;
    /**
     * Set by '#' on the main menu or in play; while set, each pressed key must continue the chosen
     * row of cheatCodes or the entry is dropped.
     */
    private static boolean cheatArmed;
    /**
     * One flag per cheatCodes row; updateCheatCodes applies each enabled row on every play frame.
     */
    private static boolean[] cheatEnabled = new boolean[4];
    // Hidden key sequences, one per row; a row's first key selects it.
    private int[][] cheatCodes = {{65536, 65536, 65536, 32768, 32768}, {4096, 2048, 2048, 2048, 512, 8192, 8192},
            {1024, 1024, 1024, 1024, 1024, 8192, 8192, 2048}, {256, 65536, 32768, 256}};
    private int cheatCodeCount = cheatCodes.length;
    /**
     * Row being entered, -1 until the first key after '#' picks one; cheatIndex is the next
     * position expected in it.
     */
    private static int cheatRow = -1;
    private static int cheatIndex = 0;
    /**
     * Width in pixels of the black border slideTransition draws: rising to about 70 closes the
     * view, falling to 0 opens it.
     */
    public static short slideOffset;
    /**
     * Loading step in state 12, advanced by 4 per frame and shown as a percentage.
     */
    public static int stepIndex;
    /**
     * Module table of image entry 17, the font; byte 2 of each 4-byte module is its width, which
     * drawText uses as a glyph width.
     */
    public static byte[] glyphWidths;
    /**
     * Indexed by char - 191 for chars 191 to 255; the value plus 30 is the font frame drawn for
     * that char.
     */
    private static final byte[] charMap =
    {
        88, 95, 94, 101, 114, 105, 0, 0, 113,
        90, 89, 102, 106, 92, 91, 103, 107, 0,
        74, 98, 93, 99, 112, 100, 0, 0, 97,
        96, 104, 108, 0, 80, 80, 86, 82, 75,
        114, 105, 0, 0, 113, 83, 66, 73, 69,
        78, 84, 72, 68, 0, 74, 77, 79, 76, 0,
        109, 0, 0, 81, 85, 71, 108, 0, 80, 0
    };
    /**
     * Health last drawn in the status bar; -1 forces the bar to redraw.
     */
    private static int lastBarValue;
    /**
     * Weapon whose icon and counter the status bar shows.
     */
    private static int lastStatValue = -1;
    /**
     * Pairs of (current value, last drawn value) for the status counters; in sidekick mode slot 0
     * holds the lives drawn.
     */
    public static int[] statCache = new int[8];
    /**
     * While positive the health bar is forced to redraw every frame, and blinkTimer is loaded from
     * it.
     */
    public static int flashTimer;
    /**
     * Value 3 (bits 0 and 1) asks drawStatusBar for a full redraw; drawStatusBar clears it again.
     */
    public static int redrawFlags;
    /**
     * Moves one step per play frame toward drawStatusBar's argument. Each step drops the bar 7 px,
     * and at 4 or more the bar is not drawn.
     */
    public static int statSlot;
    /**
     * Counts down one per status-bar draw; on odd counts a red frame is drawn round the play area.
     */
    public static int blinkTimer;
    /**
     * Track last requested. playSound ignores a repeat request for it, and -1 lets the next
     * request through.
     */
    private static int lastSoundId = -1;
    static SoundServer audio = null;
    /**
     * One slot per level object plus 15 spare slots at the end, indexed like objectOffsets.
     */
    public static Sprite[] sprites;
    /**
     * Number of entries placed in spriteSlots this frame.
     */
    public static short spriteCount;
    public static boolean paused;
    public static boolean keepObjects;
    /**
     * Position in spriteSlots where each rank of layerRanks starts, rebuilt by updateObjects each
     * frame.
     */
    public static short[] layerStart = new short[7];
    /**
     * Lowest sprite kind of each rank; ranks advance as objects of higher kind appear in level
     * order.
     */
    public static final byte[] layerRanks = {0, 1, 2, 3, 4, 13, 19};
    public static Sprite shadow;
    /**
     * Frames since the world 6 credits scroll began; the text moves up 3 px per frame.
     */
    public static int scrollTimer;
    /**
     * Becomes true once the world 6 credits have scrolled past and then stays true.
     */
    public static boolean creditsShown;
    /**
     * Offset table, open stream and selected entry length of the resource opened by openResource,
     * valid until closeResource.
     */
    static byte[] resBuffer;
    static int resSize;
    static DataInputStream resStream;
    /**
     * Every string packed into one byte array, with each string's start and byte length; getString
     * decodes on demand.
     */
    public static byte[] stringData;
    public static short[] stringOffsets;
    public static short[] stringLengths;
    static String currentString;
    /**
     * Text substituted for each '`' in strings passed to drawText.
     */
    public static String playerName;
    /**
     * Object records of the current world: a u16 count, then records whose first byte is the
     * record length minus one and second byte the kind.
     */
    public static byte[] levelData;
    /**
     * World 0 to 5, or 6 for the ending; drawNameEntry sets it to -1 only while saving a new
     * game's progress.
     */
    public static byte worldIndex;
    /**
     * Wrapping 136 x 128 cache of map tiles, 17 by 16 tiles, that drawMap copies to the screen.
     */
    private static Image tilesetBuffer;
    private static Graphics tilesetGraphics;
    private static DirectGraphics tilesetDirect;
    /**
     * One tile byte per cell, followed by the 2-bit tile types packed four per byte.
     */
    public static byte[] mapData;
    /**
     * Image ids (122 and up) of the two tilesets, read from the map header.
     */
    public static int mapTileA;
    public static int mapTileB;
    public static int mapWidth;
    public static int mapHeight;
    public static Image tilesetImageA;
    public static Image tilesetImageB;
    public static int tilesetWidthA;
    public static int tilesetHeightA;
    public static int tilesetWidthB;
    public static int tilesetHeightB;
    /**
     * Tiles per row of the first tileset (its width / 8); both tilesets are addressed with it.
     */
    public static int tilesPerRow;
    /**
     * Images indexed by image id minus 122; slot 1 holds the plain font, 15 the main menu picture
     * and 16 the splash picture.
     */
    public static Image[] uiImages = new Image[17];
    /**
     * Pictures of link pages 0 to 4.
     */
    public static Image[] demoImages = new Image[5];
    public static Image arrowBlueRight;
    public static Image arrowBlueLeft;
    public static Image arrowRedLeft;
    public static Image arrowRedRight;
    public static Image newBadge;
    public static Image catalogImage;
    public static Image backImage;
    /**
     * Per payload, whether some object of this level uses it; only marked payloads are kept by
     * loadPayloads.
     */
    public static boolean[] payloadUsed;
    /**
     * Image ids loadImage is asked for at load step 12; loadImage skips some of them in worlds
     * that do not use them.
     */
    public static final int[] levelImageIds = {133, 132, 124, 129, 131, 126, 130, 122, 125, 127};
    /**
     * Palette of the font for the next drawText; 0 uses uiImages[1], while other values load image
     * 123 again with that palette into fontImageAlt.
     */
    public static int fontStyle;
    /**
     * Palette currently held in fontImageAlt, so a style change reloads the font only when it
     * differs.
     */
    public static int lastFontStyle;
    public static Image fontImageAlt;
    /**
     * Byte length of the block readImageBlock last read, used to decode images of that size.
     */
    public static int lastReadLength;
    /**
     * Tile rectangle (left, top, right, bottom) currently held in tilesetBuffer. cameraDirty
     * forces drawMap to refill all of it.
     */
    private static int camTileX;
    private static int camTileY;
    private static int camRightTile;
    private static int camBottomTile;
    public static boolean cameraDirty;
    /**
     * Size of the tileset used by the last tile drawTileRegion drew.
     */
    public static int imgWidth;
    public static int imgHeight;
    /**
     * Draw list built by updateObjects each frame. Its top end temporarily holds priority sprites,
     * and every entry is nulled after drawing.
     */
    static Sprite[] spriteSlots;
    public static int objectCount;
    /**
     * Start of each object's record in levelData.
     */
    public static int[] objectOffsets;
    /**
     * Extra margin in pixels per object kind for isInView; -1 makes the test one pixel stricter.
     */
    public static final byte[] spriteSizes = {8, 26, 27, 33, 61, 16, 8, -1, -1, -1, 70, 19, 20, 67, 13, 49};
    /**
     * hudValue is the string id of the HUD message and hudTimer counts its frames up to 28.
     * hudMode 1 blinks it at the top, 2 and 3 show a modal box, and 4 or more draws a speech
     * bubble that many pixels above targetSprite.
     */
    public static int hudValue;
    public static int hudTimer;
    public static int hudWidth;
    public static int hudMode;
    /**
     * Keys that close a modal HUD message in paint.
     */
    public static int pressedMask;
    public static String hudText;
    public static int targetSprite = -1;
    public static Image hudBuffer;
    public static Graphics hudGraphics;
    /**
     * heldKeys has a flag for every key down. pressedKeys holds only the flag of the latest press
     * and is cleared after each frame.
     */
    public static int heldKeys;
    public static int pressedKeys;
    /**
     * Time of the last key press, used for the 500 ms auto-repeat in name entry.
     */
    public static long lastKeyTime;
    public static boolean hidden;
    static RecordStore recordStore = null;
    /**
     * Cached copy of the "score" record: ten 10-byte entries, then a vibration byte and an unlock
     * byte.
     */
    public static byte[] scoreData = new byte[102];
    /**
     * 1-based rank of the newest saved score, drawn highlighted in the table; 0 for none.
     */
    public static int highlightedScore;
    /**
     * Cached copy of the "level" record: next world, a 4-byte score, then a 6-byte name.
     */
    static byte[] progressData = new byte[11];
    /**
     * Name being typed, up to 6 chars; a leading '\0' means no name has been entered yet.
     */
    private static char[] nameChars = new char[6];
    /**
     * Index of the char being edited, so the name has nameLength + 1 chars.
     */
    private static int nameLength;
    /**
     * Frame counter of some screens; name entry blinks its cursor char with it.
     */
    public static int menuTick;
    /**
     * Strength, 0 to 5 (higher during game over), of the black bars drawn over the play view, and
     * the argument passed to drawStatusBar.
     */
    public static int fadeLevel;
    public static Sprite activeDialog;
    /**
     * Payload bytes of the level indexed by payload number; unused payloads stay null.
     */
    public static byte[][] pendingPayloads;
    public static int payloadCount;
    // Per menu: item count, first string id, then one action byte per item.
    static byte[] menuTable
            = {4, 5, 16, 21, 30, 8, 31, 30, 17, 66, 65, 22, (byte) 128, (byte) 129, (byte) 130, 7, 2, 39, 33, 0, 0, 7, 41, 41, 0, 1, 2, 3, 4, 5, 6, 54, 54, 4, 65, (byte) 129, 21, 8, 7
            };
    /**
     * Index of the loaded menu, -1 for none. Menu m's record starts at menuTable[1 + m]: count,
     * then first string id, with actions from three bytes in. Menu 0's record is at 5: 8 items,
     * labels from string 31, first action menuTable[8].
     */
    static byte menuIdx = -1;
    static byte menuSize;
    /**
     * String id of item 0; item i's label is string menuBase + i.
     */
    static int menuBase;
    static byte menuSel = -1;
    /**
     * Selection saved when a submenu opens, restored when soft key 1 returns to the parent
     * recorded in returnSel; returnSel is -1 for a top-level menu.
     */
    static byte savedSel;
    static byte returnSel = -1;
    /**
     * Info page kind: 0 score table, 1 paged text, 2 scrolling text.
     */
    static byte infoKind = -1;
    /**
     * State the info screen returns to when closed.
     */
    static int returnState;
    /**
     * Values of 128 or more mark a dot on row 134 at value - 128; smaller values mark a dot on row
     * 125.
     */
    public static final int[] pixelMarks = {5, 23, 50, 94, 105, 114, 137, 139, 187, 212, 240};
    private static int animCounter = 0;
    /**
     * Set when the link pages are opened and kept in the score record. While false, the main menu
     * blinks a badge over item 3.
     */
    public static boolean hasUnlocked;
    public static int infoStartFrame;
    public static byte infoPage;
    public static byte infoLastPage;
    static int infoTextId;
    static int infoTitle;
    /**
     * Image table read by initImageTable: per entry, the image id behind it, its module rectangles
     * (4 bytes each: x, y, width, height), frame offsets into partData and lists of extra bytes.
     */
    public static int[] imageSourceIds;
    public static byte[][] moduleData;
    static short partCursor;
    static short extraCursor;
    /**
     * Per entry, the image it draws from and its size, filled by prepareImage on first use.
     */
    public static Image[] imageCache;
    public static int[] imageWidths;
    public static int[] imageHeights;
    public static short[][] imageParts;
    public static byte[] partData;
    public static short[][] extraOffsets;
    public static byte[] extraData;

    /**
     * Makes the canvas current and starts the frame thread at once, so the static fields must be
     * usable before this runs.
     */
    public GameScreen(GloftBRAR midlet) {
        GameScreen.midlet = midlet;
        Display.getDisplay(GameScreen.midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Each pass paints one frame synchronously. In states 0 and 4 it then yields until 100 ms have
     * passed since the frame began, capping them at 10 frames a second; other states go round
     * again after one yield.
     */
    public final void run() {
        while (running) {
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            do {
                Thread.yield();
            } while ((gameState == 4 || gameState == 0) && System.currentTimeMillis() < lastFrameTime + 100L);
        }

        // Reached only after running is cleared (state 9 or a chosen link); the midlet is
        // destroyed from this thread.
        GameScreen.midlet.destroyApp(true);
        GameScreen.midlet = null;
    }

    /**
     * Skips drawing while hidden. Otherwise it hands the frame's Graphics to the static drawing
     * helpers and runs one updateState.
     */
    protected final void paint(Graphics graphics) {
        if (GameScreen.hidden) {
            return;
        }

        GameScreen.graphics = graphics;
        GameScreen.directGraphics = DirectUtils.getDirectGraphics(graphics);

        // A changed state or any key press marks the frame as a redraw before updateState runs.
        if (prevGameState != gameState || pressedKeys != 0) {
            prevGameState = gameState;
            GameScreen.redraw = true;
        }

        updateState();
        GameScreen.redraw = false;
        // In play, a key from pressedMask closes a modal HUD message: hudTimer 28 lets the next
        // drawHud end it. Otherwise the press is dropped here, so each press acts in one frame
        // only.
        if (((pressedKeys & pressedMask) != 0) && (gameState == 4)) {
            pressedMask = 0;
            hudText = null;
            hudTimer = 28;
        } else {
            clearKeys();
        }

        collectGarbage();
        frameCount++;
    }

    /**
     * Yields, then asks the VM to collect; called after each frame and after big loads to free
     * memory before the next allocation.
     */
    public static final void collectGarbage() {
        Thread.yield();
        System.gc();
    }

    /**
     * Scrolls a pre-rendered block of text. It is drawn once into buffer, 128 px wide and 9 px per
     * '^'-separated line, then copied at y with a clip from clipY to clipHeight, which is a bottom
     * y. For clipY 20 and clipHeight 140 the clip spans y 20 to 139. Returns true once the block's
     * bottom has passed above clipY.
     */
    public static final boolean showTextBox(String text, int y,
            int clipY, int clipHeight) {
        int textHeight = countLines(text);

        if (buffer == null) {
            // The text is drawn through the shared graphics fields, so they point at the buffer
            // briefly and are restored after.
            Graphics oldGraphics = GameScreen.graphics;
            DirectGraphics oldDirectGraphics = GameScreen.directGraphics;
            buffer = Image.createImage(128, 9 * textHeight);
            bufferGraphics = buffer.getGraphics();
            bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
            GameScreen.directGraphics = bufferDirect;
            GameScreen.graphics = bufferGraphics;
            fillRectColor(0, 0, 128, 9 * textHeight, 0x00000000);
            drawText(text, 64, 0, 512);
            GameScreen.graphics = oldGraphics;
            GameScreen.directGraphics = oldDirectGraphics;
        }

        int delay;
        // The pause sets the scroll speed: keys in the '8' mask skip it, keys in the '2' mask make
        // it 100 ms, otherwise 50 ms per frame.
        if ((GameScreen.heldKeys & 0x8002) != 0) {
            delay = 0;
        } else if ((GameScreen.heldKeys & 0x201) != 0) {
            delay = 100;
        } else {
            delay = 50;
        }

        try {
            Thread.sleep(delay);
        } catch (Exception exception) {
        }

        // A 3-line block is 27 px tall, so at clipY 20 it is done once y drops below -7.
        if (y + 9 * textHeight < clipY) {
            return true;
        }

        GameScreen.graphics.setClip(0, clipY, 128, clipHeight - clipY);
        GameScreen.graphics.drawImage(buffer, 0, y, Graphics.TOP | Graphics.LEFT);
        return false;
    }

    private final void updateState() {
        switch (gameState) {
                case 0:
                    // Frame 0: strings, splash picture and saved data; worldIndex comes from the
                    // progress record loaded just before.
                    if (frameCount == 0) {
                        loadStrings();
                        loadImage(138);
                        clearScreen();
                        graphics.drawImage(uiImages[16], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                        loadProgress(false);
                        loadScores(false, false);
                        worldIndex = progressData[0];
                    }

                    if (frameCount == 1) {
                        new Sprite();

                        // The image table, font image 123 and image 122 are needed by every later
                        // drawText and UI frame, so they load on frame 1.
                        initImageTable();
                        loadImage(123);
                        loadImage(122);
                    }

                    if (frameCount == 40) {
                        clearScreen();
                        drawStringId(106, 64, 50, 512);
                    }

                    if (frameCount >= 90) {
                        clearScreen();
                        // From frame 90 string 107 rises 3 px per frame from y 140. Once it has
                        // passed y 20, frameCount jumps to 1821, so the check below leaves this
                        // state in the same frame.
                        if (showTextBox(getString(107), 140 - (frameCount - 90) * 3, 20, 140)) {
                            frameCount = 1821;
                        }
                    }

                    // Frees the splash picture and the text buffer before the sound prompt.
                    if (frameCount > 1820) {
                        gameState = 1;
                        menuTick = 0;
                        uiImages[16] = null;
                        bufferGraphics = null;
                        buffer = null;
                        bufferDirect = null;
                    }
                    break;
                case 1:
                    clearScreen();
                    drawStringId(52, 64, 50, 512);
                    drawSoftKeys(44, 45);

                    // The first frame here only starts the sound thread and returns, so no key is
                    // read that frame.
                    if (audio == null) {
                        audio = new SoundServer();
                        System.gc();

                        new Thread(audio).start();
                        return;
                    }
                    // Either soft key picks the sound setting and opens the main menu.
                    if ((pressedKeys & BUTTON_SOFT1) != 0) {
                        soundEnabled = false;
                        gameState = 3;
                        break;
                    } else if ((pressedKeys & BUTTON_SOFT2) != 0) {
                        soundEnabled = true;
                        gameState = 3;
                        break;
                    }
                    break;
                case 4:
                    // Soft key 1 opens the pause menu, but not while a dialog is open and not
                    // dismissed, or while the opening slide runs.
                    if (((pressedKeys & BUTTON_SOFT1) != 0) && (activeDialog == null || activeDialog.dismissed) && slideOffset <= 0) {
                        gameState = 11;
                    }

                    updateObjects();

                    // A finished level shows the title card for string 49, which leads to state
                    // 10; playSound(5) is requested on the way.
                    if (levelFinished) {
                        levelFinished = false;
                        GameScreen.fadeLevel = 0;
                        nextScreen = 49;
                        GameScreen.gameState = 20;

                        if (nextScreen == 49) {
                            playSound(5);
                        }

                        menuTick = 0;
                    }
                    break;
                case 3:
                    // Drops any scrolling-text buffer so the next showTextBox renders its own
                    // string.
                    bufferGraphics = null;
                    buffer = null;
                    updateMenu(0);
                    drawMenuScreen();

                    // Repeat calls are ignored while track 7 is the last one requested, so this
                    // starts the menu music once.
                    if (gameState == 3) {
                        playSound(7);
                    }

                    // playSound(-1) only forgets the last track, so a later request for track 7 is
                    // not filtered.
                    if (gameState != 3) {
                        fontStyle = 0;
                        playSound(-1);
                    }
                    break;

                case 6:
                    drawInfoScreen();
                    updateInfoScreen();
                    break;
                // Quit confirmation: soft key 2 resets the game and returns to the main menu; soft
                // key 1 goes back to state 18 or 10 when nextGameState names it, otherwise to the
                // pause menu.
                case 8:
                    clearScreen();
                    drawStringId(89, 64, 50, 512);
                    drawSoftKeys(44, 45);

                    if ((pressedKeys & BUTTON_SOFT2) != 0) {
                        resetGame();
                        gameState = 3;
                        break;
                    } else if ((pressedKeys & BUTTON_SOFT1) != 0) {
                        if (nextGameState == 18) {
                            gameState = 18;
                            nextGameState = 0;
                            break;
                        } else if (nextGameState == 10) {
                            gameState = 10;
                            break;
                        }

                        gameState = 11;
                        menuIdx = 3;
                    }
                    break;
                // Exit confirmation: soft key 2 enters state 9, which ends the run loop. Soft key
                // 1 returns to the pause menu when the request came from there, else to the main
                // menu.
                case 7:
                    clearScreen();
                    drawStringId(90, 64, 50, 512);
                    drawSoftKeys(44, 45);

                    if ((pressedKeys & BUTTON_SOFT2) != 0) {
                        gameState = 9;
                        break;
                    } else if ((pressedKeys & BUTTON_SOFT1) != 0) {
                        if (nextGameState == 11) {
                            gameState = 11;
                            nextGameState = 0;
                            break;
                        }

                        gameState = 3;
                        menuIdx = 0;
                    }
                    break;
                case 9:
                    running = false;
                    break;
                case 10:
                    if (!redraw && menuTick == 80) {
                        break;
                    }
                    tilesetDirect = null;
                    // The dialog text adds the player name, string 84, and string 86 for worlds 0
                    // to 2 or string 85 otherwise.
                    drawDialog(49, playerName + " " + getString(84) + getString((worldIndex <= 2) ? 86 : 85));
                    drawSoftKeys(57, 58);

                    // Confirm asks to quit through state 8, which returns here on cancel; soft key
                    // 1 resets and replays the level intro.
                    if ((pressedKeys & 0x201010) != 0) {
                        nextGameState = 10;
                        gameState = 8;
                    }
                    if ((pressedKeys & BUTTON_SOFT1) != 0) {
                        resetGame();
                        gameState = 18;
                    }
                    break;

                case 11:
                    updateMenu(3);
                    drawSubMenu();
                    // Forces a full status-bar redraw for when play resumes.
                    redrawFlags |= 3;
                    break;
                case 12:
                    // World 6 has no intro dialog; it gets a blank screen and restarts the credits
                    // scroll.
                    if (worldIndex != 6) {
                        drawDialog(60 + worldIndex, getString(72 + worldIndex));
                    } else {
                        clearScreen();
                        scrollTimer = 0;
                    }

                    drawText(getString(92) + stepIndex + "%", 127, 152, 768);

                    // Load steps run one per frame as stepIndex rises by 4; steps not listed only
                    // show the percentage.
                    if (stepIndex == 0) {
                        resetGame();
                    } else if (stepIndex == 4) {
                        // levelData is read here only to mark which payloads kind-12 objects whose
                        // byte 2 equals 2 need (byte 12 holds the payload index), then freed
                        // before the map loads.
                        loadLevel();
                        payloadUsed = new boolean[payloadCount];
                        objectCount = readU16(levelData, 0);
                        int i = 2;
                        for (int j = 0; j < objectCount; j++) {
                            byte kind = levelData[i + 1];

                            if ((kind == 12) && (levelData[i + 2] == 2)) {
                                payloadUsed[levelData[i + 12]] = true;
                            }
                            // Each record spans 1 + its first byte.
                            i += 1 + levelData[i];
                        }
                        levelData = null;
                        GameScreen.collectGarbage();
                    } else if (stepIndex == 8) {
                        loadMap();
                        GameScreen.collectGarbage();
                    } else if (stepIndex == 12) {
                        for (int i = 0; i < levelImageIds.length; i++) {
                            loadImage(levelImageIds[i]);
                        }

                        GameScreen.collectGarbage();
                    } else if (stepIndex == 84) {
                        // The two tileset ids come from the map header.
                        loadImage(mapTileA);
                        loadImage(mapTileB);
                        tilesetImageA = uiImages[mapTileA - 122];
                        tilesetImageB = uiImages[mapTileB - 122];
                        tilesetWidthA = tilesetImageA.getWidth();
                        tilesetHeightA = tilesetImageA.getHeight();
                        tilesetWidthB = tilesetImageB.getWidth();
                        tilesetHeightB = tilesetImageB.getHeight();
                        // A 128 px wide tileset gives 16 tiles per row.
                        tilesPerRow = tilesetWidthA / 8;
                        // levelData was freed at step 4, so it is read again for loadObjects and
                        // for play.
                        loadLevel();
                        GameScreen.collectGarbage();
                    } else if (stepIndex == 88) {
                        loadObjects();
                        GameScreen.collectGarbage();
                        loadPayloads();
                        GameScreen.collectGarbage();
                        // Payload selection is done, so the marks are freed.
                        payloadUsed = null;
                    } else if (stepIndex == 100) {
                        loadProgress(false);
                        // The tile cache is created last, when all level data is in place, and
                        // filled by updateCamera(true).
                        tilesetBuffer = Image.createImage(136, 128);
                        tilesetGraphics = tilesetBuffer.getGraphics();
                        tilesetDirect = DirectUtils.getDirectGraphics(tilesetGraphics);
                        Sprite.updateCamera(true);
                        // With the += 4 below, stepIndex is left at 2 when play starts.
                        stepIndex = -2;
                        // The view opens from a 64 px border, which covers the whole 128 px width.
                        slideOffset = 64;

                        if (playerName == null) {
                            playerName = getString(97);
                        }

                        Sprite.hero.init();
                        gameState = 4;
                        nextGameState = 4;
                        creditsShown = false;
                    }

                    stepIndex += 4;
                    GameScreen.collectGarbage();
                    break;
                case 13:
                    // Level end: font style 1 is loaded, then the border grows 3 px per frame
                    // while at or below 70 (0, 3, ..., 69, 72). At 70 or more the title card for
                    // string 50 follows, leading to state 14.
                    if (fontStyle != 1) {
                        fontStyle = 1;
                        loadImage(123);
                    }

                    slideTransition(true);
                    if (slideOffset >= 70) {
                        nextScreen = 50;
                        gameState = 20;
                        slideOffset = 0;
                    }
                    break;
                case 14:
                    // Result dialog: string 79, or string 78 with two line breaks when a rating
                    // exists, then string 29 and the score.
                    String event = getString(79);
                    if (showMenuText) {
                        if (levelRating > 0) {
                            event = getString(78) + "^^";
                        }

                        drawDialog(50, event + "^^" + getString(29) + "^" + Sprite.score);
                    } else {
                        fillRectColor(0, 48, 128, 160, 0);
                    }

                    if (levelRating > 0) {
                        // The rating text blinks, shown for 4 of every 8 frames.
                        if ((frameCount % 8) < 4) {
                            fontStyle = levelRating;
                            drawText("^^" + getString(79 + levelRating), 64, 55, 512);
                            fontStyle = 0;
                        }
                    }

                    drawSoftKeys(-1, 47);

                    if ((pressedKeys & 0x201010) != 0) {
                        // The ending adds no score, so its result screen enters none: world 5's
                        // entry is the game's.
                        if (worldIndex != 6) {
                            loadScores(true, false);
                        }

                        // The level is freed before worldIndex moves on.
                        resetGame();

                        // After the ending, worldIndex returns to 0 and the title card for string
                        // 51 leads to the score table.
                        if (worldIndex >= 6) {
                            worldIndex = 0;
                            nextScreen = 51;
                            gameState = 20;
                            break;
                        } else {
                            worldIndex++;
                            // Reaching world 6 skips the intro dialog and loads at once.
                            if (worldIndex == 6) {
                                gameState = 12;
                                stepIndex = 0;
                                break;
                            }
                        }
                        gameState = 18;
                    }
                    break;

                case 16:
                    // An empty name starts as "AAA" with the cursor on the third char.
                    if (nameChars[0] == '\0') {
                        nameChars[0] = 'A';
                        nameChars[1] = 'A';
                        nameChars[2] = 'A';
                        nameLength = 2;
                    }
                    drawNameEntry();
                    break;
                case 17:
                    // New-game confirmation: soft key 2 clears the name and opens name entry; soft
                    // key 1 returns to the main menu.
                    clearScreen();
                    drawStringId(91, 64, 50, 512);
                    drawSoftKeys(44, 45);

                    if ((pressedKeys & BUTTON_SOFT2) != 0) {
                        nameChars = new char[6];
                        gameState = 16;
                        break;
                    } else if ((pressedKeys & BUTTON_SOFT1) != 0) {
                        gameState = 3;
                    }
                    break;
                case 18:
                    // Intro music starts once; the dialog is drawn and keys read only on redraw
                    // frames.
                    if (lastSoundId != 8) {
                        playSound(8);
                    }

                    if (GameScreen.redraw) {
                        drawDialog(60 + worldIndex, getString(72 + worldIndex));
                        drawSoftKeys(46, 47);

                        // Confirm starts loading at step 0; soft key 1 asks to quit, coming back
                        // here on cancel.
                        if ((pressedKeys & 0x201010) != 0) {
                            gameState = 12;
                            stepIndex = 0;
                        } else if ((pressedKeys & BUTTON_SOFT1) != 0) {
                            gameState = 8;
                            nextGameState = 18;
                        }
                    }
                    break;
                case 20:
                    // Title card; the tile cache is freed here since the level view is no longer
                    // drawn.
                    drawOutlinedTitle();
                    tilesetBuffer = null;
                    tilesetGraphics = null;
                    collectGarbage();
                    drawSoftKeys(-1, 47);

                    if ((pressedKeys & 0x201010) != 0) {
                        if (nextScreen == 50) {
                            gameState = 14;
                            showMenuText = true;
                        } else if (nextScreen == 49) {
                            gameState = 10;
                        } else if (nextScreen == 51) {
                            loadScores(false, false);
                            openInfoScreen((byte) 0);
                            returnState = 3;
                            setMenuIndex(0);
                            menuSel = 3;
                        }
                    }
                    break;
                case 21:
                    // Restart confirmation: soft key 2 replays the level from its intro; soft key
                    // 1 returns to the pause menu.
                    clearScreen();
                    drawStringId(109, 64, 50, 512);
                    drawSoftKeys(44, 45);

                    if ((pressedKeys & BUTTON_SOFT2) != 0) {
                        gameState = 18;
                        menuIdx = -1;
                        returnSel = -1;
                        break;
                    } else if ((pressedKeys & BUTTON_SOFT1) != 0) {
                        gameState = 11;
                        menuIdx = 3;
                    }
                    break;
                case 22:
                    // Opening the link pages sets hasUnlocked, and loadDemoImages saves it.
                    hasUnlocked = true;
                    loadDemoImages();
                    break;
                case 24:
                    drawLinkScreen();
                    break;
                case 25:
                    updateLinkMenu();
                    break;
                case 26:
                    unloadLinkImages();
                    break;
                default:
                    break;
            }

            // Cheat keys are read only in play and on the main menu. At most one of these two
            // calls runs, since updateCheatCodes never moves gameState between 4 and 3.
            if (gameState == 4) {
                updateCheatCodes();
            }

            if (gameState == 3) {
                updateCheatCodes();
            }
        }

    /**
     * Fills 16 bands mirrored about y 80, each 9 px tall on a 5 px pitch, so neighbours overlap.
     * The default fades blue from 255 by 15 per band to 30; page 3 fades red from 143 in steps of
     * 6.
     */
    private static final void drawBackgroundGradient() {
        int startRed = 0;
        int startBlue = 255;
        int endRed = 0;

        if (linkIndex == 3) {
            startRed = 143;
            startBlue = 0;
            endRed = 41;
        }

        int redIncrement = (startRed - endRed) / 16;
        int blueIncrement = startBlue / 16;

        int currentRed = startRed;
        int currentBlue = startBlue;

        for (int i = 0; i < 16; i++) {
            graphics.setColor((currentRed << 16) | currentBlue);
            graphics.fillRect(0, 80 + ((80 * i) / 16), 128, 9);
            graphics.fillRect(0, 80 - ((80 * (i + 1)) / 16), 128, 9);

            currentRed -= redIncrement;
            currentBlue -= blueIncrement;
        }
    }

    /**
     * A failed load stops the loop and leaves the remaining images null. The state still moves to
     * 24, and the settings save stores hasUnlocked.
     */
    private final void loadDemoImages() {
        try {
            for (int i = 0; i < 3; i++) {
                demoImages[i] = Image.createImage("/demo" + i + ".png");
            }
            arrowBlueRight = Image.createImage("/blue_ar.png");
            arrowBlueLeft = Image.createImage("/blue_al.png");
            demoImages[3] = Image.createImage("/action.png");
            demoImages[4] = Image.createImage("/gameloft.png");
            arrowRedRight = Image.createImage("/red_ar.png");
            arrowRedLeft = Image.createImage("/red_al.png");
            catalogImage = Image.createImage("/completeCatalog.png");
            Image.createImage("/igp_ok.png");
            backImage = Image.createImage("/igp_back.png");
        } catch (Exception exception) {
        }

        gameState = 24;
        loadScores(false, true);
    }

    /**
     * Each page reads its own application property; a missing property becomes " " so the blank
     * test below turns it into null.
     */
    private final void loadUrl() {
        switch (linkIndex) {
            case 0:
                url = midlet.getAppProperty("URL-MDPL");
                break;
            case 1:
                url = midlet.getAppProperty("URL-ASP2");
                break;
            case 2:
                url = midlet.getAppProperty("URL-MHMP");
                break;
            case 3:
                url = midlet.getAppProperty("URL-ACTION");
                break;
            case 4:
                url = midlet.getAppProperty("URL-OPERATOR");
                break;
            default:
                url = null;
                break;
        }

        if (url == null) {
            url = " ";
        }

        // "no" in any case, or an empty or blank value, means the page has no link.
        if ((url.trim().toLowerCase().compareTo("no") == 0) || url.trim().compareTo("") == 0) {
            url = null;
        }
    }

    private final void drawLinkScreen() {
        fontStyle = 0;
        graphics.setClip(0, 0, 128, 160);
        drawBackgroundGradient();
        bannerTick++;

        if (url == null) {
            loadUrl();
        }

        // Arrow height from the picture height: a 40 px picture gives (80 + 40) >> 1 = 60, then
        // (80 + 60) >> 1 = 70.
        int y1 = (80 + demoImages[linkIndex].getHeight()) >> 1;
        y1 = (80 + y1) >> 1;

        if (linkIndex < 3) {
            graphics.drawImage(demoImages[linkIndex], 64, 12, Graphics.TOP | Graphics.HCENTER);
            // Arrows bob 0 to 3 px over an 8-frame cycle.
            graphics.drawImage(arrowBlueRight, 2 + ((bannerTick % 8) >> 1), y1 - 15, Graphics.LEFT | Graphics.VCENTER);
            graphics.drawImage(arrowBlueLeft, 128 - ((bannerTick % 8) >> 1) - 4, y1 - 15, Graphics.RIGHT | Graphics.VCENTER);
        } else if (linkIndex == 3) {
            graphics.drawImage(demoImages[linkIndex], 64, 10, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(arrowBlueRight, 2 + ((bannerTick % 8) >> 1), y1 + 10, Graphics.LEFT | Graphics.VCENTER);
            graphics.drawImage(arrowBlueLeft, 128 - ((bannerTick % 8) >> 1) - 4, y1 + 12, Graphics.RIGHT | Graphics.VCENTER);
        } else {
            graphics.drawImage(demoImages[linkIndex], 64, 10, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(catalogImage, 64, 30, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(arrowBlueRight, 2 + ((bannerTick % 8) >> 1), y1 + 10, Graphics.LEFT | Graphics.VCENTER);
            graphics.drawImage(arrowBlueLeft, 128 - ((bannerTick % 8) >> 1) - 4, y1 + 12, Graphics.RIGHT | Graphics.VCENTER);
        }

        graphics.drawImage(backImage, 127, 159, Graphics.BOTTOM | Graphics.RIGHT);

        // The left button image appears only when the page has a link.
        if (url != null) {
            graphics.drawImage(backImage, 1, 159, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (linkIndex == 0) {
            drawStringId(113, 64, 130, 512);
        } else if (linkIndex == 1) {
            drawStringId(114, 64, 130, 512);
        } else if (linkIndex == 2) {
            drawStringId(115, 64, 130, 512);
        } else if (linkIndex == 3) {
            drawStringId(116, 64, 80, 512);
            fontStyle = 1;
            drawStringId(117, 64, 80, 512);
            fontStyle = 0;
        } else if (linkIndex == 4) {
            drawStringId(118, 64, 80, 512);
            fontStyle = 1;
            drawStringId(119, 64, 80, 512);
            fontStyle = 0;
        }

        // The link highlight blinks, on for 9 of every 12 frames.
        if ((bannerTick % 12 <= 8) && (url != null)) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16711680);

            // Pages 3 and 4 (linkCount - 2 and up) put the highlight mid-screen, other pages near
            // the bottom.
            if (linkIndex >= (linkCount - 2)) {
                graphics.fillRect(36, 62, 55, 20);
                drawStringId(111, 64, 65, 512);
            } else {
                graphics.fillRect(16, 109, 96, 10);
                drawStringId(112, 64, 111, 512);
            }
        }

        // The '6' mask moves to the next page; the red arrow flashes for the frame of the press.
        if ((pressedKeys & 0x2008) != 0) {
            if (linkIndex != (linkCount - 1)) {
                graphics.drawImage(arrowRedLeft, 128 - ((bannerTick % 4) >> 1) - 4, y1 - 15, Graphics.RIGHT | Graphics.VCENTER);
            } else {
                graphics.drawImage(arrowRedLeft, 128 - ((bannerTick % 4) >> 1) - 4, y1 + 12, Graphics.RIGHT | Graphics.VCENTER);
            }

            linkIndex++;

            // Page 3 is skipped forward when its URL property is missing or shorter than 8 chars.
            if (linkIndex == 3) {
                try {
                    if ((midlet.getAppProperty("URL-ACTION") == null) || midlet.getAppProperty("URL-ACTION").length() < 8) {
                        linkIndex++;
                    }
                } catch (Exception exception) {
                    linkIndex++;
                }
            }

            // Going past page 4 wraps to page 0.
            if (linkIndex > (linkCount - 1)) {
                linkIndex = 0;
            }

            loadUrl();
        } else if ((pressedKeys & 0x804) != 0) {
            if (linkIndex != (linkCount - 1)) {
                graphics.drawImage(arrowRedRight, 2 + ((bannerTick % 4) >> 1), y1 - 15, Graphics.LEFT | Graphics.VCENTER);
            } else {
                graphics.drawImage(arrowRedRight, 2 + ((bannerTick % 4) >> 1), y1 + 10, Graphics.LEFT | Graphics.VCENTER);
            }

            linkIndex--;

            if (linkIndex == 3) {
                try {
                    if ((midlet.getAppProperty("URL-ACTION") == null) || midlet.getAppProperty("URL-ACTION").length() < 8) {
                        linkIndex--;
                    }
                } catch (Exception exception) {
                    linkIndex--;
                }
            }

            if (linkIndex < 0) {
                linkIndex = linkCount - 1;
            }

            loadUrl();
        } else if ((pressedKeys & BUTTON_SOFT1) != 0) {
            if (demoImages != null) {
                menuCursor = 0;
                unloadLinkImages();
            }

            gameState = 3;
            menuIdx = 0;
        } else if (((pressedKeys & 0x1010) != 0) && (url != null)) {
            running = false;
            exitRequested = true;
        }
    }

    /**
     * Saves the settings first, which also store hasUnlocked.
     */
    private final void unloadLinkImages() {
        loadScores(false, true);

        // Only pages 0 to 2 are released here; entries 3 and 4 keep their pictures.
        for (int i = 0; i < 3; i++) {
            demoImages[i] = null;
        }

        arrowBlueRight = null;
        arrowRedRight = null;
        arrowRedLeft = null;
        arrowBlueLeft = null;
        newBadge = null;
        linkIndex = 0;
        catalogImage = null;
        backImage = null;
        gameState = 3;
    }

    /**
     * Two-item menu of string ids 120 and 121 (reached from state 24 through showNotify): item 0
     * opens the link pages, item 1 the main menu.
     */
    private final void updateLinkMenu() {
        clearScreen();
        final int[] menuTargets = {24, 3};
        graphics.setColor(16711680);
        drawImageFrame(18, 8, 64, 35, false, graphics, true);
        drawImageFrame(18, 4, 32, menuCursor * 12 + 56 + cursorDir, false, graphics, false);
        fontStyle = 5;
        drawStringId(30, 64, 32, 512);
        fontStyle = 0;

        for (int i = 0; i < 2; i++) {
            drawStringId(120 + i, 44, 55 + i * 12, 256);
        }

        // Changes menuCursor only on a key press; outside state 3 it moves with the '2' and '8'
        // masks.
        menuCursor = cycleIndex((byte) 2, menuCursor);
        if ((pressedKeys & 0x201010) != 0) {
            gameState = menuTargets[menuCursor];
            if (3 == gameState) {
                if (demoImages != null) {
                    menuCursor = 0;
                    unloadLinkImages();
                }

                gameState = 3;
                menuIdx = 0;
            }

            // Choosing the link pages clears all keys so the same press does not act there, and
            // requests a full status redraw.
            if (menuCursor == 0) {
                pressedKeys = 0;
                heldKeys = 0;
                redrawFlags = 3;
            }
        }

        fontStyle = 0;
    }

    /**
     * Moves a cursor one step and wraps it. In state 3 it moves with the '4' and '6' masks,
     * elsewhere with the '2' and '8' masks; cursorDir records the direction.
     */
    private static final byte cycleIndex(byte count, byte index) {
        if ((pressedKeys & (gameState == 3 ? 2052 : 513)) != 0) {
            index--;
            cursorDir = -1;
        } else if ((pressedKeys & (gameState == 3 ? 8200 : 32770)) != 0) {
            index++;
            cursorDir = 1;
        }

        // Adding count before % wraps -1 to count - 1: with count 2, index -1 gives 1.
        return (byte) ((index + count) % count);
    }

    /**
     * Asks the platform to handle url; any failure is ignored.
     */
    public static final void openPlatformUrl() {
        try {
            midlet.platformRequest(url);
        } catch (Exception exception) {
        }
    }

    /**
     * Arms on '#', follows one row of cheatCodes key by key, and toggles the row's flag when the
     * last key matches. In play it then applies every enabled row, and it counts down
     * repeatTimer's low byte.
     */
    public final void updateCheatCodes() {
        if ((pressedKeys & 0x80000) != 0) {
            if ((gameState == 3) || (gameState == 4)) {
                cheatArmed = true;
                cheatIndex = 0;
                cheatRow = -1;
            }
        } else if (cheatArmed && (pressedKeys != 0)) {
            if (cheatRow == -1) {
                int i;
                // The first key picks the first row whose opening key matches; with no match the
                // entry is dropped.
                for (i = 0; i < cheatCodeCount; i++) {
                    if ((pressedKeys & cheatCodes[i][0]) != 0) {
                        cheatRow = i;
                        break;
                    }
                }

                if (i == cheatCodeCount) {
                    cheatArmed = false;
                    return;
                }
            }

            // The key that picked the row is checked again against index 0 here, so it counts as
            // the first step.
            if ((pressedKeys & cheatCodes[cheatRow][cheatIndex]) != 0) {
                if (cheatIndex == cheatCodes[cheatRow].length - 1) {
                    cheatArmed = false;

                    // Row 3 finished on the main menu opens menu 2 as a submenu of menu 0; row 3
                    // in play does nothing.
                    if ((3 == cheatRow) && (3 == gameState)) {
                        returnSel = 0;
                        setMenuIndex(2);
                        return;
                    } else if (3 == cheatRow) {
                        return;
                    } else {
                        // Rows 0 to 2 toggle their flag; row 0 also toggles bit 8 of repeatTimer,
                        // after which only the bits in 266 are kept.
                        cheatEnabled[cheatRow] = !cheatEnabled[cheatRow];

                        if (cheatRow == 0) {
                            GameScreen.repeatTimer ^= 256;
                        }

                        GameScreen.repeatTimer &= 266;
                    }
                } else {
                    cheatIndex++;
                }
            } else {
                cheatArmed = false;
            }
        }

        if (gameState == 4) {
            for (int i = 0; i < cheatCodeCount; i++) {
                if (cheatEnabled[i]) {
                    applyCheatItem(i);
                }
            }
        }

        if ((repeatTimer & 255) > 0) {
            repeatTimer--;
        }
    }

    /**
     * Row 0 refills the hero's stats every play frame, and with a sidekick also its health and
     * lives. Row 1 respawns and starts the level-end slide, then clears its own flag, so it acts
     * once. Other rows have no case here.
     */
    private final void applyCheatItem(int i) {
        switch (i) {
            case 0:
                Sprite.hero.health = Sprite.hero.maxHealth;
                Sprite.hero.speed = 5;
                Sprite.hero.ammo = 10;
                Sprite.coins = 10;
                Sprite.gems = 200;

                if (Sprite.sidekick != null) {
                    Sprite.sidekick.health = Sprite.sidekick.maxHealth;
                    Sprite.lives = 5;
                    return;
                }
                break;
            case 1:
                Sprite.respawn();
                gameState = 13;
                cheatEnabled[1] = !cheatEnabled[i];
                break;
            default:
                break;
        }
    }

    /**
     * Releases everything a level holds: payloads, dialog, hero, partner, sidekick, shadow, object
     * sprites, level and map data, tile cache and counters. Each step checks for null, so it also
     * works when nothing is loaded.
     */
    public static final void resetGame() {
        hudTimer = 0;
        if (pendingPayloads != null) {
            for (int i = 0; i < payloadCount; i++) {
                pendingPayloads[i] = null;
            }
        }

        pendingPayloads = null;
        payloadCount = 0;
        drawSprites = true;

        if (activeDialog != null) {
            activeDialog.destroy();
            activeDialog = null;
        }

        if (Sprite.hero != null) {
            Sprite.hero.destroy();
            Sprite.hero = null;
        }

        if (Sprite.partner != null) {
            Sprite.partner.destroy();
            Sprite.partner = null;
        }

        if (Sprite.swapSprite != null) {
            Sprite.swapSprite.destroy();
            Sprite.swapSprite = null;
        }

        if (Sprite.sidekick != null) {
            Sprite.sidekick.destroy();
            Sprite.sidekick = null;
        }

        if (shadow != null) {
            shadow.destroy();
            shadow = null;
        }

        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].destroy();
                    sprites[i] = null;
                }

                spriteSlots[i] = null;
            }

            sprites = null;
        }

        spriteSlots = null;
        objectOffsets = null;
        gameOver = false;
        levelData = null;
        if (uiImages != null) {
            for (int i = 0; i < uiImages.length; i++) {
                // Keeps uiImages[1], the plain font.
                if (i != 1) {
                    uiImages[i] = null;
                }
            }
        }

        if (imageCache != null) {
            for (int i = 0; i < imageCache.length; i++) {
                // Keeps cache entries 17 and 18, which drawText and the UI frames draw from.
                if (i != 17 && i != 18) {
                    imageCache[i] = null;
                }
            }
        }

        tilesetImageA = null;
        tilesetImageB = null;
        mapData = null;
        tilesetBuffer = null;
        tilesetGraphics = null;
        tilesetDirect = null;
        Sprite.score = 0;
        Sprite.keys = 0;
        Sprite.coins = 0;
        Sprite.gems = 0;
        paused = false;
        Sprite.sidekickActive = false;
        Sprite.gemCount = 0;
        bufferGraphics = null;
        buffer = null;
        bufferDirect = null;

        collectGarbage();
    }

    public static final void clearScreen() {
        fillRectColor(0, 0, 128, 160, 0x00000000);
    }

    /**
     * Draws a black border slideOffset wide at the sides and slideOffset * 160 / 128 tall at top
     * and bottom. At 64 the sides meet across the 128 px width. Closing grows it 3 px per frame up
     * to just past 70; opening shrinks it by 3 until it clamps at 0, then resets frameCount and
     * asks for a status redraw.
     */
    private static final void slideTransition(boolean isZoomIn) {
        fillRectColor(0, 0, slideOffset, 160, 0x00000000);
        fillRectColor(128 - slideOffset, 0, 128, 160, 0x00000000);
        fillRectColor(slideOffset, 0, 128 - slideOffset, (slideOffset * 160) / 128, 0x00000000);
        fillRectColor(slideOffset, 160 - ((slideOffset * 160) / 128), 128 - slideOffset, 160, 0x00000000);

        if (isZoomIn) {
            if (slideOffset <= 70) {
                slideOffset += 3;
            }
        } else {
            slideOffset -= 3;

            if (slideOffset <= 0) {
                slideOffset = 0;
                frameCount = 0;
                redrawFlags = 3;
            }
        }
    }

    /**
     * leftId is drawn right-aligned at x 123 and rightId left-aligned at x 5, both on y 151; -1
     * leaves that side empty.
     */
    private static final void drawSoftKeys(int leftId, int rightId) {
        if (leftId != -1) {
            drawStringId(leftId, 123, 151, 768);
        }

        if (rightId != -1) {
            drawStringId(rightId, 5, 151, 256);
        }
    }

    /**
     * One line more than the number of '^' separators: "A^B^C" gives 3; null gives 0.
     */
    private static final int countLines(String text) {
        if (text != null) {
            int count = 1;
            int i = 0;

            while (i < text.length()) {
                if (text.charAt(i++) == '^') {
                    count++;
                }
            }

            return count;
        } else {
            return 0;
        }
    }

    /**
     * Returns what drawText returns for string id.
     */
    public static final int drawStringId(int id, int x, int y, int flags) {
        return drawText(getString(id), x, y, flags);
    }

    // Flags: 768 right-aligned, 512 centred, 0x20000 draws into the HUD buffer; '^' breaks lines, '`' is the player name.
    public static final int drawText(String str, int x0, int y, int flags) {
        // Style 0 draws from uiImages[1]; any other style reloads image 123 with that palette when
        // it differs from the one loaded, and entry 17 is pointed at the chosen image.
        if (fontStyle != 0) {
            if (fontStyle != lastFontStyle) {
                loadImage(123);
                lastFontStyle = fontStyle;
            }
            imageCache[17] = fontImageAlt;
        } else {
            imageCache[17] = uiImages[1];
        }

        if (str == null) {
            return y;
        }

        int c;
        // Each '`' is replaced with playerName until none is left.
        while ((c = str.indexOf('`')) != -1) {
            if (c == 0) {
                str = playerName + str.substring(1);
            } else if (c == str.length() - 1) {
                str = str.substring(0, c) + playerName;
            } else {
                str = str.substring(0, c) + playerName + str.substring(c + 1);
            }
        }

        int width = 0;
        int strLen = str.length();
        int lastWidth = 0;
        int startPos = 0;
        int endPos = 0;
        // 0x20000 sends the text to the HUD buffer; the low 16 bits give the alignment.
        Graphics g = (flags & 0x20000) != 0 ? hudGraphics : graphics;
        int anchor = flags & 0xffff;

        // Each line is measured first, up to '^' or the end, then drawn from its aligned start.
        while (startPos < strLen) {
            while (endPos < strLen) {
                char ch = str.charAt(endPos);
                endPos++;
                if (ch == '^') {
                    break;
                }

                byte glyphWidth;
                // A glyph's width is the width of the first module of its frame: frame ch - 33 for
                // '!' to '~', frame charMap[ch - 191] + 30 for 191 to 255, and 3 px for anything
                // else. Each glyph adds 1 px of spacing.
                if (ch >= '!' && ch <= '~') {
                    glyphWidth = glyphWidths[(partData[imageParts[17][ch - 33] + 1] << 2) + 2];
                } else if (ch >= '\u00bf' && ch <= '\u00ff') {
                    glyphWidth = glyphWidths[(partData[imageParts[17][charMap[ch - 191] + 30] + 1] << 2) + 2];
                } else {
                    glyphWidth = 3;
                }
                width += glyphWidth + 1;
            }

            int lineStart = x0;
            if (anchor == 768) {
                lineStart -= width;
            } else if (anchor == 512) {
                // Centring moves the start left by (width + 1) / 2 - 1: a 20 px line at x 64
                // starts at x 55.
                lineStart -= (width + 1) / 2 - 1;
            }

            for (int i = startPos; i < endPos; i++) {
                int ch = str.charAt(i);
                if (ch < 128) {
                    if (ch == '^') {
                        break;
                    }
                    // Unprintable chars advance 4 px, the same 3 + 1 px they were measured at.
                    if (ch < '!' || ch > '~') {
                        lineStart += 4;
                        continue;
                    }
                    ch -= 33;
                } else if (ch == 161) {
                    ch = 117;
                } else {
                    if (ch < 191 || ch > 255) {
                        lineStart += 4;
                        continue;
                    }
                    ch = charMap[ch - 191] + 30;
                }

                drawImageFrame(17, ch, lineStart, y, false, g, true);
                lineStart += glyphWidths[(partData[imageParts[17][ch] + 1] << 2) + 2] + 1;
            }

            startPos = endPos;
            lastWidth = (lastWidth > width ? lastWidth : width);
            width = 0;
            y += 9;
        }
        // Returns the widest line width in the low 16 bits and the y after the last line in the
        // high bits, so callers mask with 0xFFFF; one line at y 127 gives high bits 136.
        return lastWidth + (y << 16);
    }

    /**
     * Draws string nextScreen nine times at 3 x 3 offsets in style 0, then once in style 1 at the
     * middle offset, giving outlined text. The card sits at y 72, or 63 for string 51.
     */
    public static final int drawOutlinedTitle() {
        fontStyle = 0;

        int y = 80 - (nextScreen == 51 ? 13 : 4);

        for (int x = 0; x < 3; x++) {
            for (int dy = 0; dy < 3; dy++) {
                drawStringId(nextScreen, 64 + x, y + dy - 4, 512);
            }
        }

        fontStyle = 1;
        drawStringId(nextScreen, 65, y + 1 - 4, 512);
        fontStyle = 0;

        return 0;
    }

    /**
     * Draws the bottom status bar from y 132. value is the fade level: statSlot moves toward it
     * one step per play frame, and each step drops the bar 7 px, so statSlot 2 gives a 14 px
     * offset. At 4 or more the bar is not drawn.
     */
    public static final void drawStatusBar(int value) {
        if (flashTimer > 0) {
            lastBarValue = -1;
            flashTimer--;
        }

        if (statSlot != value) {
            if (gameState == 4) {
                statSlot += statSlot > value ? -1 : 1;
            } else {
                statSlot = value;
            }

            redrawFlags = 3;
        }

        int barOffset = (statSlot * 28) / 4;

        if (barOffset < 0) {
            barOffset = 0;
        }

        if (statSlot >= 4) {
            return;
        }
        // A full redraw clears the bar, draws its frame, icons and strings, and forces the health
        // bar to be redrawn too.
        if ((redrawFlags & 3) != 0) {
            fillRectColor(0, 132, 128, 28, 0x00000000);
            graphics.setColor(65280);
            graphics.drawLine(0, 149, 128, 149);
            drawStringId(30, 92, 152, 0);
            drawImageFrame(18, 3, 2, 142, false, graphics, true);
            drawText(getString(98), 2, 134, 256);
            drawImageFrame(18, 5, 118, 154, false, graphics, true);
            lastBarValue = -1;
        }

        // The health bar redraws only when the displayed health (sidekick's while it is active,
        // else hero's) changed.
        if (lastBarValue != (Sprite.sidekickActive ? Sprite.sidekick.health : Sprite.hero.health)) {
            drawHealthBar();
            lastBarValue = Sprite.sidekickActive ? Sprite.sidekick.health : Sprite.hero.health;
        }

        // Sidekick mode shows one icon per life, 5 px apart from x 71, redrawn only after the
        // count changes.
        if (Sprite.sidekickActive) {
            if (redrawFlags == 3) {
                redrawFlags = 0;
                statCache[0] = Sprite.lives;
                fillRectColor(76, 132, 41, 17, 0x00000000);

                for (int i = 0; i < statCache[0]; i++) {
                    drawImageFrame(18, 7, 71 + i * 5, 136 + barOffset - 1, false, graphics, true);
                }
            }

            if (statCache[0] != Sprite.lives) {
                redrawFlags = 3;
            }
        } else {
            if (lastStatValue != Sprite.weapon) {
                lastStatValue = Sprite.weapon;
            }

            // Otherwise the weapon icon is drawn with its counter.
            fillRectColor(63, 132 + barOffset, 66, 17, 0x00000000);
            drawImageFrame(18, lastStatValue, 64, 136 + barOffset, false, graphics, true);

            // The odd slots are set to -1 every call, so the counters are drawn every frame. Slot
            // 0 prints "$" and only for weapon 0; slots 1 and 2 (coins, gems) print at x 96 for
            // their weapon, and slot 3 (ammo) always prints at x 122.
            int cacheIndex = 0;
            statCache[3] = -1;
            statCache[5] = -1;
            statCache[7] = -1;
            statCache[2] = Sprite.coins;
            statCache[4] = Sprite.gems;
            statCache[6] = Sprite.hero.ammo;
            String text;

            for (int i = 0; i < 4; i++) {
                if (((statCache[cacheIndex] != statCache[cacheIndex + 1]) || (i == 0)) && ((i == lastStatValue) || (i == 3))) {
                    int xPos = i < 3 ? 96 : 122;
                    text = i == 0 ? "$" : String.valueOf(statCache[cacheIndex]);
                    drawText(text, xPos, i == 0 ? (146 + barOffset) - 7 : (146 + barOffset) - 8, 512);

                    statCache[cacheIndex + 1] = statCache[cacheIndex];
                }

                cacheIndex += 2;
            }

            // With the bar dropped, the bottom line, icon and string 30 are drawn again below it.
            if (barOffset > 0) {
                fillRectColor(0, 149, 128, 10, 0x00000000);
                graphics.setColor(65280);
                graphics.drawLine(0, 149, 128, 149);
                drawImageFrame(18, 5, 118, 154, false, graphics, true);
                drawStringId(30, 92, 152, 0);
            }

            redrawFlags = 0;
        }

        // On odd counts a red frame outlines the play area.
        if (blinkTimer > 0) {
            if ((blinkTimer % 2) == 1) {
                graphics.setColor(16724497);
                graphics.setClip(0, 0, 128, 160);
                graphics.drawRect(0, 13, 127, 118);
            }
            blinkTimer--;
        }
    }

    /**
     * Health bar at y 143 from x 9: a dark background maxHealth px wide, then 3 px segments on a 4
     * px pitch coloured red, yellow or green by thresholds.
     */
    private static final void drawHealthBar() {
        int x = 9;
        int maxHealth;
        int health;
        int redThreshold;
        int yellowThreshold;

        if (Sprite.sidekickActive) {
            maxHealth = 40;
            // Sidekick health scales from 90 to a 40 px bar: 45 gives 20, so 5 segments, yellow
            // under its thresholds 2 and 5.
            health = (Sprite.sidekick.health * 40) / 90;
            redThreshold = 2;
            yellowThreshold = 5;
        } else {
            maxHealth = Sprite.hero.maxHealth;
            health = Sprite.hero.health;
            redThreshold = 1;
            yellowThreshold = 3;
        }

        // A flash in progress starts the blink frame drawn by drawStatusBar.
        if (flashTimer > 0 && blinkTimer == 0) {
            blinkTimer = flashTimer;
        }

        fillRectColor(9, 143, maxHealth, 4, 1781280);

        if (health > 0) {
            // Segments round up: hero health 10 gives (10 + 3) >> 2 = 3 segments, yellow under the
            // hero's thresholds 1 and 3.
            int segments = (health + 3) >> 2;

            int color;
            if (segments <= redThreshold) {
                color = 16724497;
            } else if (segments > redThreshold && segments <= yellowThreshold) {
                color = 16777010;
            } else {
                color = 5755904;
            }

            for (int i = 0; i < segments; i++) {
                fillRectColor(x, 143, 3, 4, color);
                x += 4;
            }
        }
    }

    /**
     * Does nothing before the sound thread exists. -1 only forgets the last track; with sound off,
     * or for the track last requested, nothing is sent and lastSoundId is unchanged.
     */
    public static final void playSound(int index) {
        if (audio != null) {
            if (index == -1) {
                lastSoundId = index;
                return;
            }

            if (!soundEnabled || index == lastSoundId) {
                return;
            }

            audio.requestTrack(index);
            lastSoundId = index;
        }
    }

    /**
     * Pauses, drops all keys and forgets the current track while the canvas is hidden, so music is
     * requested afresh later.
     */
    protected final void hideNotify() {
        paused = true;
        hidden = true;
        pressedKeys = 0;
        heldKeys = 0;
        redraw = true;

        if (soundEnabled) {
            playSound(-1);
        }
    }

    /**
     * Play resumes into the pause menu, and a return to the link pages opens the link menu with
     * its cursor on the first item.
     */
    protected final void showNotify() {
        hidden = false;
        paused = false;
        pressedKeys = 0;
        heldKeys = 0;
        redraw = true;
        redrawFlags |= 3;

        if (gameState == 4) {
            fillRectColor(0, 0, 128, 160, 0x00000000);
            gameState = 11;
        }

        if (gameState == 24) {
            gameState = 25;
        }

        if (gameState == 25) {
            menuCursor = 0;
        }
    }

    /**
     * True when an object's box, widened by its kind's margin, meets the view: centre (camX + 64,
     * camY + 59), half extents 64 by 59. At dx 70 with margin 8, 70 - 8 = 62 is within 64, so it
     * is in view.
     */
    public static final boolean isInView(int index) {
        int objX;
        int objY;

        // Before the sprite exists, the position comes from the record as u16 pixel values at
        // bytes 5 and 7; sprite positions are 8.8 fixed point.
        if (sprites[index] == null) {
            objX = readU16(levelData, objectOffsets[index] + 5);
            objY = readU16(levelData, objectOffsets[index] + 7);
        } else {
            objX = sprites[index].posX >> 8;
            objY = sprites[index].posY >> 8;
        }

        byte radius = spriteSizes[levelData[objectOffsets[index] + 1]];
        int dx = objX - ((Sprite.camX >> 8) + 64);
        int dy = objY - ((Sprite.camY >> 8) + 59);

        return ((dx - radius) <= 64) && ((dy - radius) <= 59) && ((dx + radius) >= -64) && ((dy + radius) >= -59);
    }

    /**
     * Leaves the clip set to the rectangle; callers that draw elsewhere set their own clip.
     */
    public static final void fillRectColor(int x, int y, int width, int height, int color) {
        int prevColor = graphics.getColor();
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(prevColor);
    }

    /**
     * Runs one play frame: spawns and releases object sprites, builds the draw list in
     * spriteSlots, updates each sprite, then draws map, sprites, shadow, status bar and HUD and
     * runs the game-over and dialog fades. loadObjects must have run, as this reads sprites,
     * spriteSlots, objectOffsets and levelData.
     */
    public static final void updateObjects() {
        int nextRank = 1;
        int priorityCount = 0;
        spriteCount = 0;
        Sprite sprite;

        for (int i = 0; i < sprites.length; i++) {
            sprite = sprites[i];

            if (i < GameScreen.objectCount) {
                if (sprite == null) {
                    // Bit 8 of record byte 3 lets an object spawn; bit 4 spawns it even out of
                    // view.
                    if ((levelData[objectOffsets[i] + 3] & 8) != 0) {
                        if (((levelData[objectOffsets[i] + 3] & 4) != 0) || GameScreen.isInView(i)) {
                            sprite = GameScreen.getOrCreateSprite(i);
                        }
                    }
                } else if (!sprite.dead || !GameScreen.keepObjects && !sprite.keepAlive && !GameScreen.isInView(i)) {
                    if (sprite.kind == 2 && !sprite.dead && sprite.persistent && sprite.lifeTimer > 0L) {
                        sprite.lifeTimer--;
                        sprite.posX = -10000;
                        sprite.posY = -10000;
                        sprite.active = false;
                    } else {
                        sprite.active = true;
                        sprite.release();
                        sprite.destroy();
                        sprite = null;
                    }
                }
            } else if (sprite != null && !sprite.dead) {
                sprite.destroy();
                sprite = null;
            }

            // When the scan reaches the spare slots, the priority sprites parked at the top of
            // spriteSlots are appended in the order found, and every rank not yet started begins
            // after them.
            if (i == GameScreen.objectCount) {
                int j = 1;
                while (j <= priorityCount) {
                    spriteSlots[spriteCount++] = spriteSlots[GameScreen.objectCount + 15 - j++];
                }

                while (nextRank < layerRanks.length) {
                    layerStart[nextRank++] = spriteCount;
                }
            }

            if (sprite != null) {
                if (i < GameScreen.objectCount) {
                    // Each rank whose threshold this sprite's kind reaches starts at the current
                    // list position; the last rank is set only above.
                    for (int rankIndex = nextRank; rankIndex < layerRanks.length - 1 && sprite.kind >= layerRanks[rankIndex]; rankIndex++) {
                        layerStart[rankIndex] = spriteCount;
                        nextRank = rankIndex + 1;
                    }

                    // Kind-1 sprites with priority go to the top of spriteSlots, from objectCount
                    // + 14 downward, and skip the normal append.
                    if (sprite.kind == 1 && sprite.priority) {
                        spriteSlots[GameScreen.objectCount + 15 - ++priorityCount] = sprite;
                        continue;
                    }
                }

                spriteSlots[spriteCount++] = sprite;
            }
        }

        if (!GameScreen.drawSprites && activeDialog != null) {
            activeDialog.think();
        }

        for (int i = 0; i < spriteCount; i++) {
            // Cooldowns count down only for entries before layerStart[4], the ranks below kind 4.
            if (i < layerStart[4] && spriteSlots[i].cooldown > 0) {
                spriteSlots[i].cooldown--;
            }

            // Active sprites think while drawSprites is set, and inactive kind-8 sprites think
            // regardless. A kind-10 sprite in state 1 that does not think sets shake to 4; the
            // rest fall back to updatePhysics unless paused.
            if ((GameScreen.drawSprites && spriteSlots[i].active) || (!spriteSlots[i].active && spriteSlots[i].kind == 8)) {
                spriteSlots[i].think();
            } else if (spriteSlots[i].kind == 10 && spriteSlots[i].state == 1) {
                Sprite.shake = 4;
            } else if (!GameScreen.paused) {
                spriteSlots[i].updatePhysics();
            }
        }

        if (GameScreen.drawSprites) {
            Sprite.updateCamera(false);
        }

        // Shake moves camY for this frame only; savedCamY restores it at the end. Shake 4 gives
        // (7 × -1) / 3 = -2 px and shake 3 gives +1 px, so the view jitters as shake counts down.
        int savedCamY = Sprite.camY;

        if (Sprite.shake > 0) {
            Sprite.camY += (Sprite.shake * 2 - 1) * ((Sprite.shake % 2) * 2 - 1) / 3 << 8;
            // 30464 is 119 px in 8.8 fixed point and mapHeight << 11 is the map height as well, so
            // the shaken view stays inside the map; a 40-row map (320 px) limits camY to 201 px.
            if (Sprite.camY < 0) {
                Sprite.camY = 0;
            } else if (Sprite.camY + 30464 > (mapHeight << 11)) {
                Sprite.camY = (mapHeight << 11) - 30464;
            }
        }

        drawMap(GameScreen.graphics, Sprite.camX >> 8, Sprite.camY >> 8);
        // Sorted by posY + hitRadius so objects lower on screen draw over higher ones.
        GameScreen.sortSprites(0, spriteCount - 1);
        // The sort leaves its swap temporary in swapSprite; clearing it drops that reference.
        Sprite.swapSprite = null;

        int j;
        for (j = 0; j < spriteCount; j++) {
            // Kind-11 sprites with animId 3 to 10 draw first, under the shadow and all other
            // sprites, then leave the list.
            if (spriteSlots[j].kind == 11 && spriteSlots[j].animId >= 3 && spriteSlots[j].animId <= 10) {
                spriteSlots[j].draw(Sprite.camX >> 8, Sprite.camY >> 8);
                spriteSlots[j] = null;
            }
        }

        // The hero's shadow is its own sprite using anim 13 + the hero's animIndex, moved to the
        // hero each frame.
        if (!Sprite.sidekickActive && Sprite.hero.health > 0) {
            if (shadow == null) {
                shadow = new Sprite(8);
            }

            if (shadow.animId - 13 != Sprite.hero.animIndex) {
                shadow.setAnim(13 + Sprite.hero.animIndex, (byte) 0);
            }

            shadow.posX = Sprite.hero.posX;
            shadow.posY = Sprite.hero.posY;
            shadow.draw(Sprite.camX >> 8, Sprite.camY >> 8);
        }

        for (j = 0; j < spriteCount; j++) {
            if (spriteSlots[j] != null) {
                // While the sidekick is active the hero is skipped and partner drawn; otherwise
                // partner is skipped. With drawSprites false only kinds other than 0 and 11 draw.
                if ((spriteSlots[j] != Sprite.hero || !Sprite.sidekickActive) && (spriteSlots[j] != Sprite.partner || Sprite.sidekickActive)) {
                    if (GameScreen.drawSprites || (spriteSlots[j].kind != 0 && spriteSlots[j].kind != 11)) {
                        spriteSlots[j].draw(Sprite.camX >> 8, Sprite.camY >> 8);
                    }
                }
            }

            // Every slot is nulled after drawing, so spriteSlots holds nothing between frames.
            spriteSlots[j] = null;
        }

        GameScreen.drawStatusBar(GameScreen.fadeLevel);
        GameScreen.drawHud();

        // The opening slide after loading shrinks the border here, 3 px per frame.
        if (GameScreen.slideOffset > 0) {
            GameScreen.slideTransition(false);
        }
        if (GameScreen.gameOver) {
            // The game-over text uses font style 1, loaded once.
            if (lastFontStyle != 1) {
                fontStyle = 1;
                loadImage(123);
                lastFontStyle = fontStyle;
            }

            // A dead hero and partner stop being active; if the hero still has health, sprites are
            // hidden instead.
            if (Sprite.hero.health <= 0) {
                Sprite.hero.active = false;
                Sprite.partner.active = false;
            } else {
                GameScreen.drawSprites = false;
            }

            // Game over: fadeLevel rises to 5 and holds there while hero.charge climbs one step
            // per frame to 40. It then rises again, and once it passes 21 the level finishes.
            if (fadeLevel < 5) {
                fadeLevel++;
            } else if (fadeLevel == 5) {
                if (Sprite.hero.charge >= 40) {
                    fadeLevel++;
                } else {
                    Sprite.hero.charge++;
                }
            } else {
                fadeLevel++;
                if (fadeLevel > 21) {
                    levelFinished = true;
                }
            }
        } else if (!GameScreen.drawSprites && (hudTimer < 1 || hudMode != 3)) {
            if (GameScreen.activeDialog != null && GameScreen.activeDialog.animId == 2) {
                if (++fadeLevel > 5) {
                    fadeLevel = 5;
                }

                if ((GameScreen.pressedKeys & 0x1010) != 0 && GameScreen.activeDialog != null && Sprite.introStep == 0 && worldIndex != 6) {
                    GameScreen.activeDialog.dismissed = true;

                    if (GameScreen.worldIndex == 6) {
                        GameScreen.nextScreen = 51;
                        GameScreen.gameState = 20;
                    }
                }
            }
        } else if (fadeLevel > 0) {
            fadeLevel--;
        }

        if (fadeLevel > 0) {
            if (fadeLevel > 3) {
                // Above level 3, black bars cover fadeLevel * 2 px at the top and fadeLevel * 28 /
                // 5 px at the bottom: level 5 gives 10 and 28 px, hiding the status bar.
                GameScreen.fillRectColor(0, 0, 128, (fadeLevel * 10) / 5, 0x00000000);
                GameScreen.fillRectColor(0, 160 - (fadeLevel * 28) / 5, 128, (fadeLevel * 28) / 5, 0x00000000);
            }

            // At full strength with a dialog open, string 48 is shown in style 4 once the opening
            // slide is done.
            if (fadeLevel == 5 && GameScreen.activeDialog != null && GameScreen.slideOffset <= 0) {
                fontStyle = 4;
                drawStringId(48, 64, 142, 512);
                fontStyle = 0;
            }

            // A dead hero is drawn again over the bars once they are closed.
            if ((!GameScreen.drawSprites || !Sprite.hero.active) && GameScreen.activeDialog == null && fadeLevel >= 5
                    && !Sprite.sidekickActive && Sprite.hero.health <= 0) {
                Sprite.hero.draw(Sprite.camX >> 8, Sprite.camY >> 8);
            }
        }

        // World 6 scrolls string 26 in the lower band once; creditsShown stays true after it has
        // passed.
        if (GameScreen.worldIndex == 6) {
            // The band below y 95 is blanked each frame for the credits.
            GameScreen.fillRectColor(0, 95, 128, 65, 0x00000000);
            if (!GameScreen.creditsShown) {
                GameScreen.creditsShown = GameScreen.showTextBox(GameScreen.getString(26), 150 - GameScreen.scrollTimer * 3, 101, 150);
                GameScreen.scrollTimer++;
            }

            if (GameScreen.activeDialog == null || GameScreen.activeDialog.dismissed) {
                GameScreen.clearScreen();
            }
        }

        // Shake counts down here and the unshaken camY is restored, so the offset never carries
        // into the next frame.
        if (Sprite.shake > 0) {
            Sprite.shake--;
            Sprite.camY = savedCamY;
        }
    }

    /**
     * Big-endian: bytes 0x01, 0x02 give 258.
     */
    static final int readU16(byte data[], int off) {
        return ((data[off] & 255) << 8) | (data[off + 1] & 255);
    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01 from offset.
     */
    static final void writeInt32(byte[] buf, int offset, int value) {
        for (int i = 3; i >= 0; i--) {
            buf[i + offset] = (byte) (value >> 8 * i & 255);
        }
    }

    // Opens a packed resource and positions the stream at entry "index"; resSize becomes its length.
    static final void openResource(String name, int index) throws Exception {
        // Layout: a u16 entry count n, then n u16 end offsets (kept in resBuffer), then the data.
        // With ends 10 and 25, entry 1 starts 10 bytes after the table and is 15 bytes long.
        resStream = new DataInputStream(name.getClass().getResourceAsStream(name));
        resSize = resStream.readUnsignedShort();
        resBuffer = new byte[resSize * 2];
        resStream.readFully(resBuffer);

        int start = 0;
        if (index > 0) {
            start = readU16(resBuffer, (index - 1) * 2);
        }
        int end = readU16(resBuffer, index * 2);
        resSize = end - start;

        // The skip counts from the end of the table, where the stream now stands.
        resStream.skip(start);
    }

    /**
     * Closes the stream and drops the offset table; loadLevel reads another entry's offset before
     * calling this.
     */
    static final void closeResource() throws Exception {
        resStream.close();
        resStream = null;
        resBuffer = null;
    }

    /**
     * Reads "/string.bin": a u16 count, then that many modified-UTF-8 strings, re-encoded and
     * packed end to end into stringData. A failure stops reading and leaves later strings
     * unloaded.
     */
    static final void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"));
            int count = stream.readUnsignedShort();
            stringOffsets = new short[count];
            stringLengths = new short[count];
            stringData = new byte[4798 - count * 2 + 10];
            short o = 0;
            for (int i = 0; i < count; i++) {
                stringOffsets[i] = o;
                currentString = stream.readUTF();

                int pipe;
                // String 26 carries a '|' placeholder for the application version.
                if (i == 26 && (pipe = currentString.indexOf("|")) > 0) {
                    currentString = currentString.substring(0, pipe) + midlet.getAppProperty("MIDlet-Version") + currentString.substring(pipe + 1);
                }

                // getBytes uses the platform's default encoding, the same one getString decodes
                // with.
                byte[] bytes = currentString.getBytes();
                stringLengths[i] = (short) bytes.length;
                System.arraycopy(bytes, 0, stringData, o, stringLengths[i]);
                o += stringLengths[i];
            }
            stream.close();
        } catch (Exception exception) {
        }

        collectGarbage();
    }

    /**
     * Returns null for an index outside the table or before strings are loaded.
     */
    static final String getString(int index) {
        try {
            return new String(stringData, stringOffsets[index], stringLengths[index]);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads entry worldIndex of the level pack (name in string 100) into levelData. It then skips
     * from that entry's end to the end of entry 6, the start of entry 7, and reads the payload
     * count there; loadPayloads reads the same count.
     */
    public static final void loadLevel() {
        try {
            openResource(getString(100), worldIndex);
            levelData = new byte[resSize];
            resStream.readFully(levelData);
            resStream.skip(readU16(resBuffer, 6 * 2) - readU16(resBuffer, worldIndex * 2));
            payloadCount = resStream.readShort();
            closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // The map keeps one tile byte per cell followed by 2-bit collision types, four per byte.
    public static final void loadMap() {
        try {
            openResource(getString(102), worldIndex == 6 ? 5 : worldIndex);
            // Header: two tileset image ids, then width and height in tiles, each a u16.
            mapTileA = resStream.readUnsignedShort();
            mapTileB = resStream.readUnsignedShort();
            mapWidth = resStream.readUnsignedShort();
            mapHeight = resStream.readUnsignedShort();
            mapData = new byte[resSize - 8];
            resStream.readFully(mapData);
            int size = mapWidth * mapHeight;
            // After size tile bytes come size type bytes. The 4 spare bytes let the last group of
            // four read past them: for size 10 the packing reads up to index 10 + 8 + 3 = 21,
            // inside the 24-byte array.
            byte[] decompressed = new byte[2 * size + 4];
            System.arraycopy(mapData, 0, decompressed, 0, 2 * size);
            mapData = new byte[size + size / 4 + 1];
            System.arraycopy(decompressed, 0, mapData, 0, size);
            // Types are packed low bits first: tile 5's type lands in packed byte size + 1, bits 2
            // and 3. size 10 needs 10 / 4 + 1 = 3 packed bytes.
            for (int i = 0; i < size / 4 + 1; i++) {
                mapData[size + i] = (byte) (decompressed[size + i * 4] | decompressed[size + i * 4 + 1] << 2 | decompressed[size + i * 4 + 2] << 4 | decompressed[size + i * 4 + 3] << 6);
            }
            closeResource();
        } catch (Exception exception) {
        }
    }

    /**
     * Decodes image id 122 or above from the image pack (name in string 103) into uiImages[id -
     * 122] and returns it. The block index is id - 122, one less from 129 on, so id 129 reads
     * block 6. Id 128 is never loaded, and some ids return null in worlds that skip them.
     */
    private static final Image loadImage(int imageId) {
        try {
            if (imageId == 128) {
                return null;
            }

            int blockIndex = imageId - 122;

            if (imageId >= 129) {
                blockIndex--;
            }

            if (imageId == 133 && (worldIndex == 3 || worldIndex == 5)) {
                return null;
            }

            if (imageId == 124 && (worldIndex == 0 || worldIndex == 1)) {
                return null;
            }

            if (imageId == 125 && worldIndex != 0) {
                return null;
            }

            if (imageId == 131 && worldIndex >= 2) {
                return null;
            }

            if (imageId == 136 || imageId == 134 || imageId == 123) {
                // These images carry several palettes; one is spliced into the PNG data.
                int sel = imageId == 123 ? fontStyle : (worldIndex == 0 ? 1 : 0);
                imageId -= 122;
                byte[] rawData = readImageBlock(getString(103), blockIndex, null, 0);
                // Block layout: little-endian u16 sizes of a head part, a tail part and one
                // palette part at bytes 0, 2 and 4. The parts follow from byte 6, then 2 bytes,
                // then the palette parts, each imgSize1 bytes. The image is head, then palette
                // sel, then tail.
                int headerSize1 = readLittleEndian(rawData, 0, 2);
                int headerSize2 = readLittleEndian(rawData, 2, 2);
                int imgSize1 = readLittleEndian(rawData, 4, 2);
                byte[] imageData = new byte[headerSize1 + headerSize2 + imgSize1];
                System.arraycopy(rawData, 6, imageData, 0, headerSize1);
                System.arraycopy(rawData, 6 + headerSize1, imageData, headerSize1 + imgSize1, headerSize2);
                System.arraycopy(rawData, 6 + headerSize1 + headerSize2 + 2 + sel * imgSize1, imageData, headerSize1, imgSize1);
                // The font with style 0 becomes uiImages[1]; other styles go to fontImageAlt,
                // leaving the plain font in place.
                if (imageId == 1) {
                    if (fontStyle == 0) {
                        uiImages[imageId] = Image.createImage(imageData, 0, headerSize1 + imgSize1 + headerSize2);
                    } else {
                        fontImageAlt = Image.createImage(imageData, 0, headerSize1 + imgSize1 + headerSize2);
                    }
                    collectGarbage();
                } else {
                    uiImages[imageId] = Image.createImage(imageData, 0, headerSize1 + imgSize1 + headerSize2);
                }
            } else {
                imageId -= 122;
                byte[] imageData = readImageBlock(getString(103), blockIndex, null, 0);
                // The slot is nulled first, so the old image can be freed before the new one is
                // decoded.
                uiImages[imageId] = null;
                uiImages[imageId] = Image.createImage(imageData, 0, lastReadLength);
            }
        } catch (Exception exception) {
        }

        collectGarbage();

        return uiImages[imageId];
    }

    /**
     * Reads an unsigned little-endian value of length bytes from data[offset]: {0x34, 0x12} gives
     * 0x1234. With length 4, a top byte of 0x80 or more yields a negative int.
     */
    static final int readLittleEndian(byte[] data, int offset, int length) {
        int value = 0;

        int k = length - 1;
        while (k >= 0) {
            value <<= 8;
            value += data[k + offset];
            // Adding 256 undoes Java's sign extension of a byte of 0x80 or more.
            if (data[k + offset] < 0) {
                value += 256;
            }
            k--;
        }
        return value;
    }

    /**
     * Pack layout: a little-endian u32 n, then n u32 offsets counted from the end of the table,
     * then the data. Block i ends at offset i + 1, so the table holds one offset more than there
     * are blocks. lastReadLength is set before reading. The method returns null if the block's
     * single read() delivers fewer bytes or anything throws.
     */
    static final byte[] readImageBlock(String name, int index, byte[] buffer, int offset) {
        try {
            byte[] header = new byte[4];
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));

            stream.readFully(header);

            // The first u32 is the number of table entries, 4 bytes each.
            int tableSize = readLittleEndian(header, 0, 4) * 4;
            byte[] table = new byte[tableSize];
            stream.readFully(table, 0, tableSize);

            int start = readLittleEndian(table, 4 * index, 4);
            stream.skip(start);

            int length;
            lastReadLength = length = readLittleEndian(table, 4 * (index + 1), 4) - start;

            // A caller may pass its own buffer and offset; with null, a new array of the block's
            // length is made.
            if (buffer == null) {
                buffer = new byte[length];
            }
            int read = stream.read(buffer, offset, length);
            stream.close();
            if (read == length) {
                return buffer;
            }

            collectGarbage();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    // The tile layer is cached in a wrapping 136x128 buffer; only newly exposed tiles are redrawn.
    static final void drawMap(Graphics g, int camX, int camY) {
        // Tile coordinates of the view: 17 columns from tileX and 16 rows from tileY.
        int tileX = camX / 8;
        int camRight = tileX + 16;
        int tileY = camY / 8;
        int camBottom = tileY + 15;

        // A dirty camera, or a jump of more than 17 columns or 14 rows, refills the whole cache.
        if (cameraDirty || (camTileX > tileX ? camTileX - tileX : tileX - camTileX) > 17 || (camTileY > tileY ? camTileY - tileY : tileY - camTileY) > 14) {
            cameraDirty = false;
            camTileX = tileX;
            camTileY = tileY;
            camRightTile = camRight;
            camBottomTile = camBottom;
            drawTileRegion(tileX, tileY, camRight, camBottom);
        }

        int x0, y0, x1, y1;

        // Otherwise only the newly exposed columns are drawn: moving right from tileX 10 to 11
        // with right edge 26 draws column 27 alone.
        if (camTileX != tileX) {
            if (camTileX < tileX) {
                x0 = camRightTile + 1;
                x1 = camRight;
            } else {
                x0 = tileX;
                x1 = camTileX - 1;
            }

            drawTileRegion(x0, tileY, x1, camBottom);
            camTileX = tileX;
            camRightTile = camRight;
        }

        // The newly exposed rows are drawn the same way.
        if (camTileY != tileY) {
            if (camTileY < tileY) {
                y0 = camBottomTile + 1;
                y1 = camBottom;
            } else {
                y0 = tileY;
                y1 = camTileY - 1;
            }

            drawTileRegion(tileX, y0, camRight, y1);
            camTileY = tileY;
            camBottomTile = camBottom;
        }

        // The wrapping cache is drawn in four pieces, placed from y 13. With camX 20, xOffset is
        // 20 and width 12: buffer x 20 to 127 goes to screen x 0, and buffer x 0 to 11 to screen x
        // 116. The yOffset pieces split rows the same way, and with yOffset 0 the last two pieces
        // have no height.
        int xOffset = camX % 136;
        int yOffset = camY % 128;
        int width = (camX + 128) % 136;

        drawClipped(g, xOffset, yOffset, 128 - width, 128, 0, 13);
        drawClipped(g, 0, yOffset, width, 128, 128 - width, 13);
        drawClipped(g, xOffset, 0, 128 - width, yOffset, 0, 141 - yOffset);
        drawClipped(g, 0, 0, width, yOffset, 128 - width, 141 - yOffset);
    }

    private static final void drawTileRegion(int x0, int y0, int x1, int y1) {
        // Cache positions wrap at 136 by 128 px, matching drawMap's copy.
        int destY = y0 * 8 % 128;

        for (int y = y0; y <= y1; y++) {
            int destX = x0 * 8 % 136;

            for (int x = x0; x <= x1; x++) {
                int src;

                // Cells outside the map are left as they were in the cache.
                if ((src = tileIndex(x, y)) >= 0) {
                    // Low 5 bits: tile, 0x20: second tileset, 0x40/0x80: horizontal/vertical flip.
                    int tile = mapData[src] & 0x1f;
                    // tilesPerRow is the first tileset's width / 8. With 16 per row,
                    // tile 5 sits at srcX 40, srcY 0. Both tilesets are indexed with this same row
                    // width.
                    int srcY = tile / tilesPerRow * 8;
                    int srcX = tile % tilesPerRow * 8;
                    int flipX = mapData[src] & 0x40;
                    int flipY = mapData[src] & 0x80;
                    boolean firstTileset = (mapData[src] & 0x20) == 0;
                    int transform = 0;

                    imgWidth = firstTileset ? tilesetWidthA : tilesetWidthB;
                    imgHeight = firstTileset ? tilesetHeightA : tilesetHeightB;

                    // Transforms are DirectGraphics FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384)
                    // and ROTATE_180 (180). Flipping mirrors the whole tileset, so the tile is
                    // read from the mirrored position: in a 128 px tileset srcX 40 becomes 80.
                    if (flipX != 0) {
                        if (flipY != 0) {
                            transform = 180;
                            srcX = imgWidth - (srcX + 8);
                            srcY = imgHeight - (srcY + 8);
                        } else {
                            transform = 8192;
                            srcX = imgWidth - (srcX + 8);
                        }
                    } else if (flipY != 0) {
                        transform = 16384;
                        srcY = imgHeight - (srcY + 8);
                    }

                    // An 8 x 8 clip at the target cell lets the whole tileset be drawn with only
                    // the wanted tile showing.
                    tilesetGraphics.setClip(destX, destY, 8, 8);
                    tilesetDirect.drawImage(firstTileset ? tilesetImageA : tilesetImageB, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, transform);
                }

                destX += 8;

                if (destX >= 136) {
                    destX -= 136;
                }
            }

            destY += 8;
            if (destY >= 128) {
                destY -= 128;
            }
        }
    }

    private static final void drawClipped(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The height is cut so nothing is drawn below y 132, where the status bar begins.
        g.setClip(destX, destY, width, destY + height <= 132 ? height : 132 - destY);
        g.drawImage(tilesetBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Index of a cell's tile byte in mapData, or -1 outside the map.
     */
    private static final int tileIndex(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return y * mapWidth + x;
        }

        return -1;
    }

    /**
     * Returns a tile's 2-bit type, or -1 outside the map.
     */
    public static final int getTileType(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            int tileIndex = tileY * mapWidth + tileX;
            return mapData[(mapWidth * mapHeight) + (tileIndex / 4)] >> ((tileIndex % 4) * 2) & 3;
        }

        return -1;
    }

    /**
     * Takes pixel coordinates (>> 3 gives the tile) and returns false outside the map. With
     * checkOverlap it returns true for types 0 and 3, without it only for type 0.
     */
    public static final boolean isBlocked(int x, int y, boolean checkOverlap) {
        int type;

        if ((type = getTileType(x >> 3, y >> 3)) == -1) {
            return false;
        }

        if (checkOverlap) {
            if (type >= 1 && type != 3) {
                return false;
            }

            return true;
        }

        if (type < 1) {
            return true;
        }

        return false;
    }

    // Quicksort of the draw list by posY + hitRadius.
    public static final void sortSprites(int low, int high) {
        if (low >= high) {
            return;
        }

        // The pivot is the last element's key. The pivot itself stops the left scan and i < j
        // stops the right one; Sprite.swapSprite serves as the swap temporary.
        int i = low - 1;
        int j = high;
        int v = spriteSlots[high].posY + spriteSlots[high].hitRadius;

        for (;;) {
            while (spriteSlots[++i].posY + spriteSlots[i].hitRadius < v) {
            }

            while (spriteSlots[--j].posY + spriteSlots[j].hitRadius > v && i < j) {
            }

            // When the scans meet, the pivot is swapped into position i and each side is sorted if
            // it holds more than one element.
            if (i >= j) {
                Sprite.swapSprite = spriteSlots[i];
                spriteSlots[i] = spriteSlots[high];
                spriteSlots[high] = Sprite.swapSprite;

                if (low + 1 >= high) {
                    return;
                }

                if (low < i - 1) {
                    sortSprites(low, i - 1);
                }

                if (i + 1 < high) {
                    sortSprites(i + 1, high);
                }
                return;
            }

            Sprite.swapSprite = spriteSlots[i];
            spriteSlots[i] = spriteSlots[j];
            spriteSlots[j] = Sprite.swapSprite;
        }
    }

    /**
     * Sizes sprites and spriteSlots with 15 spare slots past the level objects and records each
     * object's offset. The hero (kind 1 with byte 10 equal to 0) and partner (kind 0) are created
     * at once; other objects spawn in updateObjects.
     */
    public static final void loadObjects() {
        objectCount = readU16(levelData, 0);
        sprites = new Sprite[objectCount + 15];
        spriteSlots = new Sprite[objectCount + 15];
        objectOffsets = new int[objectCount];

        int i = 2;

        for (int k = 0; k < objectCount; k++) {
            byte kind = levelData[i + 1];
            objectOffsets[k] = i;

            if (kind == 1 && levelData[i + 10] == 0) {
                Sprite.hero = getOrCreateSprite(k);
            } else if (kind == 0) {
                Sprite.partner = getOrCreateSprite(k);
            }

            i += 1 + levelData[i];
        }
    }

    /**
     * The index is set before setup, so setup can read its own record.
     */
    public static final Sprite getOrCreateSprite(int index) {
        if (sprites[index] != null) {
            return sprites[index];
        }

        sprites[index] = new Sprite();
        sprites[index].spriteIndex = index;

        sprites[index].setup(index);

        return sprites[index];
    }

    /**
     * Clears the 13 px strip at the top, then draws the current HUD message while hudTimer is
     * positive. Modes other than 2 and 3 count hudTimer up and end at 28 frames; modes 2 and 3
     * pause play and wait for paint to set hudTimer to 28.
     */
    public static final void drawHud() {
        fillRectColor(0, 0, 128, 13, 0x00000000);
        if (hudTimer > 0) {
            if (hudMode == 1) {
                fontStyle = 4;

                if ((frameCount % 8) < 4) {
                    drawStringId(hudValue, 64, 3, 512);
                }

                fontStyle = 0;
            } else if (hudMode >= 4) {
                // Speech bubble above the target object.
                int targetX = 0;
                int y0 = 0;

                if (targetSprite >= 0 && sprites[targetSprite] != null) {
                    targetX = sprites[targetSprite].posX >> 8;
                    y0 = (sprites[targetSprite].posY >> 8) - hudMode;
                }

                int pointerX = targetX - (Sprite.camX >> 8);
                // The bubble is centred on the target: a target at screen x 60 with a 30 px text
                // gives x0 = 60 - 15 - 1 = 44, then it is held inside the screen width.
                int x0 = ((targetX - (Sprite.camX >> 8)) - hudWidth / 2) - 1;
                y0 = (y0 - (Sprite.camY >> 8)) - 9 - 1;
                if (x0 < 0) {
                    x0 = 0;
                }
                if (128 - x0 < hudWidth) {
                    x0 = 128 - hudWidth;
                }

                int boxWidth = (hudWidth + 4);
                int boxHeight = 11;

                // The box height shrinks so box and pointer end above y 132, where the status bar
                // begins.
                if ((y0 + boxHeight) + 4 > 132) {
                    boxHeight = (132 - y0) - 4;
                }

                // Clips never reach above y 13, so the bubble cannot cover the top strip.
                graphics.setClip(x0 + 1, y0 < 13 ? 13 : y0, boxWidth - 2, y0 < 13 ? boxHeight - (13 - y0) : boxHeight);

                // hudBuffer holds the text centred in 95 px; this offset lines its text part up
                // with the box.
                graphics.drawImage(hudBuffer, (x0 + 1) - ((95 - hudWidth) / 2 + 2), y0 + 1, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(x0, y0 < 13 ? 13 : y0, boxWidth, boxHeight + 4);

                graphics.setColor(0x0);
                graphics.drawLine(x0, y0 + 1, x0, (y0 + boxHeight) - 1);
                graphics.drawLine((x0 + boxWidth) - 1, y0 + 1, (x0 + boxWidth) - 1, (y0 + boxHeight) - 1);

                graphics.drawLine(x0 + 1, y0, (x0 + boxWidth) - 2, y0);
                graphics.drawLine(x0 + 1, y0 + boxHeight, (x0 + boxWidth) - 2, y0 + boxHeight);

                // The 3 x 4 pointer below the box sits under the target's screen x.
                graphics.fillRect(pointerX - 1, (y0 + boxHeight) + 1, 3, 4);

                graphics.setColor(7261191);
                graphics.drawLine(x0 + 1, (y0 + boxHeight) - 1, (x0 + boxWidth) - 2, (y0 + boxHeight) - 1);

                graphics.drawLine(pointerX, y0 + boxHeight, pointerX, y0 + boxHeight + 2);
                graphics.drawLine((x0 + boxWidth) - 2, y0 + 1, (x0 + boxWidth) - 2, (y0 + boxHeight) - 1);
            } else if (hudMode == 2 || hudMode == 3) {
                fontStyle = 4;
                drawSprites = false;
                paused = true;
                fillRectColor(0, 60, 128, 34, 0x00000000);

                if (hudText != null) {
                    int lineBreaks = 0;
                    int strLen = hudText.length();
                    for (int i = 0; i < strLen; i++) {
                        if (hudText.charAt(i) == '^') {
                            lineBreaks++;
                        }
                    }

                    // One, two or more lines start at y 67, 66 or 63 to stay in the 34 px box.
                    if (lineBreaks == 0) {
                        drawText(hudText, 64, 67, 512);
                    } else if (lineBreaks == 1) {
                        drawText(hudText, 64, 66, 512);
                    } else {
                        drawText(hudText, 64, 63, 512);
                    }
                }

                fontStyle = 0;
            }

            if (hudMode != 2 && hudMode != 3) {
                hudTimer++;
            }

            if (hudTimer >= 28) {
                hudTimer = 0;
                redrawFlags = 3;
                drawSprites = true;
                paused = false;
            }

        } else {
            targetSprite = -1;
        }
    }

    /**
     * Renders string hudValue centred at x 49 into the 95 x 9 HUD buffer (131584 is 0x20000 with
     * 512) and sets hudWidth to its width plus 2. The buffer is created once and cleared on each
     * call.
     */
    public static final void buildHudBuffer() {
        if (hudBuffer == null || hudGraphics == null) {
            hudBuffer = Image.createImage(95, 9);
            hudGraphics = hudBuffer.getGraphics();
        }

        hudGraphics.setColor(5143325);
        hudGraphics.setClip(0, 0, 95, 9);
        hudGraphics.fillRect(0, 0, 95, 9);
        hudWidth = (drawStringId(hudValue, 49, 2, 131584) & 0xFFFF) + 2;
    }

    /**
     * The negative codes, the small positive codes, and '#', '*' and '0' to '9' each map to one
     * flag; any other key gives 0.
     */
    private static final int keyToFlag(int key) {
        switch (key) {
            case -7:
                return BUTTON_SOFT1;
            case -6:
                return BUTTON_SOFT2;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
            case 10:
                return 32;
            case 20:
                return 16;
            case 21:
                return BUTTON_SOFT1;
            case 22:
                return BUTTON_SOFT2;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * Each press replaces pressedKeys, so only the last press before a frame counts. Presses are
     * ignored while levelFinished is set.
     */
    protected final void keyPressed(int key) {
        if (!levelFinished) {
            pressedKeys = keyToFlag(key);
            heldKeys |= pressedKeys;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    protected final void keyReleased(int key) {
        // A key that maps to 0 leaves heldKeys unchanged.
        heldKeys &= ~keyToFlag(key);
    }

    /**
     * Drops the one-frame press; heldKeys is kept.
     */
    private static final void clearKeys() {
        if (pressedKeys != 0) {
            pressedKeys = 0;
        }
    }

    public static final void loadPayloads() {
        try {
            openResource(getString(100), 7);
            // Entry 7 holds a short count, then per payload a short size and that many bytes.
            // payloadUsed was sized from this same count at load step 4, so it covers every index
            // here.
            payloadCount = resStream.readShort();
            pendingPayloads = new byte[payloadCount][];

            for (int i = 0; i < payloadCount; i++) {
                short size = resStream.readShort();
                // Payloads no object uses are skipped, so only needed ones take memory.
                if (payloadUsed[i]) {
                    pendingPayloads[i] = new byte[size];
                    resStream.readFully(pendingPayloads[i], 0, size);
                } else {
                    resStream.skip(size);
                }
            }

            closeResource();
        } catch (Exception exception) {
        }
    }

    // Record "score": ten 10-byte entries (4-byte score, 6-byte name), then the vibration and unlock flags.
    static final void loadScores(boolean save, boolean saveSettings) {
        try {
            recordStore = RecordStore.openRecordStore("score", true);
            if (recordStore.getNumRecords() < 1) {
                // addRecord is retried until it returns record id 1 or more.
                while (recordStore.addRecord(null, 0, 0) < 1) {
                }
                // A new store gets ten zero scores named "AAA" (bytes 7 to 9 stay 0), vibration on
                // and the unlock flag off.
                for (int i = 0; i < 10; i++) {
                    writeInt32(scoreData, i * 10, 0);
                    for (int j = 4; j < 7; j++) {
                        scoreData[i * 10 + j] = 65;
                    }
                }
                scoreData[100] = 1;
                scoreData[101] = 0;
                recordStore.setRecord(1, scoreData, 0, scoreData.length);
            }

            // A settings save writes only the vibration and unlock bytes into the cached copy, then
            // stores it and returns; this is how hasUnlocked, set in state 22, persists.
            if (saveSettings) {
                scoreData[100] = vibrationEnabled ? (byte) 1 : (byte) 0;
                scoreData[101] = (byte) (hasUnlocked ? 1 : 0);
                recordStore.setRecord(1, scoreData, 0, scoreData.length);
                recordStore.closeRecordStore();
                return;
            }

            if (save) {
                byte[] entry = new byte[10];
                int i = 0;
                while (i < 10) {
                    // Scores are read little-endian, matching writeInt32.
                    int stored = scoreData[i * 10 + 3] << 24 & ~0xffffff | scoreData[i * 10 + 2] << 16 & 0xff0000
                            | scoreData[i * 10 + 1] << 8 & 0xff00 | scoreData[i * 10] & 0xff;
                    // The first stored score not above the new total is its place, so ties go
                    // above: with 500, 300 and 100 stored, 300 takes rank 2. Lower entries move
                    // down one and the tenth drops off; a total below all ten is not stored.
                    if (Sprite.totalScore < stored) {
                        i++;
                        continue;
                    }

                    highlightedScore = i + 1;
                    for (int j = 9; j > i; j--) {
                        System.arraycopy(scoreData, (j - 1) * 10, entry, 0, 10);
                        System.arraycopy(entry, 0, scoreData, j * 10, 10);
                    }
                    writeInt32(scoreData, i * 10, Sprite.totalScore);
                    for (int j = 4; j < 10; j++) {
                        // The entry's name is the six chars of nameChars.
                        scoreData[i * 10 + j] = (byte) nameChars[j - 4];
                    }
                    break;
                }

                // Saving scores also stores the unlock flag.
                scoreData[101] = (byte) (hasUnlocked ? 1 : 0);
                recordStore.setRecord(1, scoreData, 0, scoreData.length);
            } else {
                try {
                    if (recordStore.getNumRecords() > 0) {
                        // Loading refreshes the cache from record 1, then takes both settings from
                        // it.
                        recordStore.getRecord(1, scoreData, 0);
                    }
                    vibrationEnabled = scoreData[100] != 0;
                    hasUnlocked = scoreData[101] == 1;
                } catch (Exception exception) {
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    // Record "level": next world, 4-byte score, 6-byte player name.
    static final void loadProgress(boolean save) {
        try {
            // World 6 is never saved or loaded.
            if (worldIndex == 6) {
                return;
            }

            recordStore = RecordStore.openRecordStore("level", true);
            if (recordStore.getNumRecords() < 1) {
                while (recordStore.addRecord(null, 0, 0) < 1) {
                }
            }

            if (save) {
                // A new game comes in with worldIndex -1, so it saves world 0 and a score of 0.
                if (worldIndex == -1) {
                    Sprite.totalScore = 0;
                }

                int savedScore = Sprite.totalScore;
                byte savedWorld = worldIndex;
                // The record holds the next world: saving from world 2 stores 3, and from world 5
                // stores 0 with the score reset. worldIndex and the total score are restored
                // afterwards.
                worldIndex++;
                if (worldIndex == 6) {
                    worldIndex = 0;
                    Sprite.totalScore = 0;
                }

                progressData[0] = worldIndex;
                writeInt32(progressData, 1, Sprite.totalScore);
                for (int i = 0; i < 6; i++) {
                    progressData[5 + i] = (byte) nameChars[i];
                }
                recordStore.setRecord(1, progressData, 0, progressData.length);
                worldIndex = savedWorld;
                Sprite.totalScore = savedScore;
            } else {
                try {
                    if (recordStore.getNumRecords() > 0) {
                        recordStore.getRecord(1, progressData, 0);
                    }
                } catch (Exception exception) {
                }

                // With loadFlag 0 a game at world 0 starts from score 0; otherwise the saved score
                // is read little-endian.
                if (loadFlag == 0 && worldIndex == 0) {
                    Sprite.totalScore = 0;
                } else {
                    if (loadFlag == 0) {
                        Sprite.totalScore = progressData[1] & 0xff | (progressData[2] & 0xff) << 8
                                | (progressData[3] & 0xff) << 16 | (progressData[4] & 0xff) << 24;
                    }

                    // A name is taken from the record only when none is set; an empty one gives
                    // the default, string 97.
                    if (playerName == null) {
                        for (int i = 0; i < 6; i++) {
                            nameChars[i] = (char) progressData[5 + i];
                        }

                        if (nameChars[0] == '\0') {
                            playerName = getString(97);
                        } else {
                            playerName = String.valueOf(nameChars);
                        }
                    }
                }

                // -1 coins and gems differ from any real value, so the status counters are
                // redrawn.
                Sprite.coins = -1;
                Sprite.gems = -1;
            }

            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Name entry screen: draws the typed name with a blinking cursor char and its arrows, then
     * handles one key. Soft key 2 saves a new game and opens the first intro, and soft key 1
     * cancels to the main menu.
     */
    private static final void drawNameEntry() {
        clearScreen();
        fillRectColor(36, 54, 55, 12, 5325117);
        graphics.drawLine(0, 15, 128, 20);
        drawSoftKeys(46, 47);
        drawStringId(95, 64, 34, 512);
        drawStringId(96, 64, 108, 512);
        menuTick++;

        // The cursor char shows for 6 of every 12 frames: menuTick % 12 / 6 is 0 or 1 and adds
        // that char to the drawn length.
        int width = drawText(String.valueOf(nameChars, 0, nameLength + menuTick % 12 / 6), 49, 57, 256) & 0xffff;

        if (menuTick % 12 / 6 > 0) {
            drawImageFrame(18, 9, 49 + width - 6, 48, false, graphics, true);
            drawImageFrame(18, 5, 49 + width - 6, 68, false, graphics, true);
        }

        // Confirm stores the name, saves fresh progress at world 0 through the -1 trick, and opens
        // the level intro.
        if ((pressedKeys & BUTTON_SOFT2) != 0) {
            gameState = 18;
            playerName = String.valueOf(nameChars, 0, nameLength + 1);
            worldIndex = -1;
            loadProgress(true);
            worldIndex = 0;
        } else if ((pressedKeys & BUTTON_SOFT1) != 0) {
            gameState = 3;
            nameChars = new char[6];
        } else if ((pressedKeys & 0x804) != 0) {
            // The '4' mask removes the last char, but never the first.
            if (nameLength > 0) {
                nameChars[nameLength] = '\0';
                nameLength--;
                // Setting menuTick to 6 shows the cursor char at once, since the next frame's 7
                // gives 7 % 12 / 6 = 1.
                menuTick = 6;
            }
        } else if ((pressedKeys & 0x2008) != 0) {
            // The '6' mask appends an 'A', up to 6 chars.
            if (nameLength < 5) {
                nameLength++;
                nameChars[nameLength] = 'A';
                menuTick = 6;
            }
        } else if ((pressedKeys & 0x201) == 0 && ((heldKeys & 0x201) == 0 || System.currentTimeMillis() - lastKeyTime <= 500L)) {
            if ((pressedKeys & 0x8002) != 0 || (heldKeys & 0x8002) != 0 && System.currentTimeMillis() - lastKeyTime > 500L) {
                nameChars[nameLength]++;
                menuTick = 6;
            }
        } else {
            nameChars[nameLength]--;
            menuTick = 6;
        }

        // Keep the edited character within 'A'..'Z'.
        nameChars[nameLength] = (char) ((nameChars[nameLength] - 65 + 26) % 26 + 65);
    }

    /**
     * Loads menu number menu from menuTable and selects its first item.
     */
    static final void setMenuIndex(int menu) {
        menuIdx = (byte) menu;
        menuSize = menuTable[menuTable[1 + menuIdx]];
        menuBase = menuTable[1 + menuTable[1 + menuIdx]] & 255;
        menuSel = 0;
    }

    /**
     * Moves the selection of the current menu, loading defaultMenu first when none is loaded. Soft
     * key 1 returns to a parent menu; confirm runs the selected item's action byte.
     */
    static final void updateMenu(int defaultMenu) {
        if (menuIdx == -1) {
            setMenuIndex(defaultMenu);
        }

        // Menus opened from elsewhere move with the '2' and '8' masks. The main menu, and menus
        // opened from it (returnSel 0), move with the '4' and '6' masks.
        if (menuIdx != 0 && returnSel != 0) {
            if ((pressedKeys & 0x201) != 0) {
                menuSel += (menuSize - 1);
            } else if ((pressedKeys & 0x8002) != 0) {
                menuSel++;
            }
        } else if ((pressedKeys & 0x804) != 0) {
            menuSel--;
            // On the main menu item 1 is skipped while worldIndex is 0 or less.
            if (menuIdx == 0 && menuSel == 1 && worldIndex <= 0) {
                menuSel--;
            }

            if (menuSel < 0 && menuIdx == 2) {
                menuSel += (menuSize - 1);
            } else if (menuSel < 0 && menuIdx == 0) {
                menuSel += menuSize;
            }
        } else if ((pressedKeys & 0x2008) != 0) {
            menuSel++;

            if (worldIndex <= 0 && menuIdx == 0 && menuSel == 1) {
                menuSel++;
            }
        }

        // Adding the size before % keeps the index positive: in an 8-item menu, -1 becomes 7. Menu
        // 2 wraps over one item fewer than its count.
        menuSel += (menuIdx == 2 ? menuSize - 1 : menuSize);
        if (menuIdx == 2) {
            menuSel %= (menuSize - 1);
        } else if (menuIdx == 0) {
            menuSel %= menuSize;
        } else {
            menuSel %= menuSize;
        }

        // Soft key 1 goes back to the parent menu and its saved selection; on a top-level menu it
        // does nothing here.
        if ((pressedKeys & BUTTON_SOFT1) != 0) {
            if (returnSel >= 0) {
                setMenuIndex(returnSel);
                returnSel = -1;
                menuSel = savedSel;
            }
        } else if ((pressedKeys & 0x201010) != 0) {
            // Action byte: 0x40 opens a submenu, 0x80 opens an info screen, otherwise a game state.
            byte action = menuTable[3 + menuTable[(1 + menuIdx)] + menuSel];

            // Bit 0x40 opens submenu action & 15, remembering this menu. Submenu 2 entered from a
            // menu this way goes straight to the level intro at the current worldIndex.
            if ((action & 64) > 0) {
                returnSel = menuIdx;
                savedSel = menuSel;

                setMenuIndex(action & 15);
                if ((action & 15) == 2) {
                    gameState = 18;
                    menuIdx = -1;
                    returnSel = -1;
                    if (uiImages != null) {
                        uiImages[15] = null;
                    }
                }
            } else if ((action & 128) != 0) {
                loadScores(false, false);
                playSound(-1);
                openInfoScreen((byte) (action & 15));
            } else if ((menuBase + menuSel) == 39) {
                if (soundEnabled) {
                    try {
                        SoundServer.player.stop();
                        lastSoundId = -1;
                    } catch (Exception exception) {
                    }
                }
                soundEnabled = !soundEnabled;
            } else if ((menuBase + menuSel) == 40) {
                // The record is reloaded first so only the vibration flag changes when settings
                // are saved.
                loadScores(false, false);
                vibrationEnabled = !vibrationEnabled;
                loadScores(false, true);
            } else {
                // In menu 2 the action byte is the world to start.
                if (menuIdx == 2) {
                    worldIndex = action;
                    gameState = 18;
                    menuIdx = -1;
                    returnSel = -1;
                    uiImages[15] = null;
                } else {
                    // State 7 remembers the state it came from for cancel; state 4 starts with no
                    // keys held and a full status redraw.
                    if (action == 7) {
                        GameScreen.nextGameState = gameState;
                    }
                    gameState = action;

                    if (gameState == 4) {
                        GameScreen.heldKeys = 0;
                        clearKeys();
                        redrawFlags = 3;
                    } else if (gameState == 17) {
                        // A new game with no name yet goes straight to name entry.
                        if (nameChars[0] == '\0') {
                            gameState = 16;
                        }
                    }

                    // Leaving the menu unloads its picture; drawMenuScreen loads it again when
                    // needed.
                    menuIdx = -1;
                    returnSel = -1;
                    uiImages[15] = null;
                }
            }
        }
    }

    /**
     * Label of item item: string menuBase + item. Menu 2 instead shows string menuBase with the
     * selected number (menuSel + 1); items 39 and 40 get string 42 or 43 by their setting.
     */
    static final String getMenuLabel(int item) {
        int stringId = menuBase + item;
        String label = getString(stringId);

        if (menuIdx == 2) {
            label = getString(menuBase) + (menuSel + 1);
        }

        if (stringId == 39) {
            label += soundEnabled ? getString(42) : getString(43);
        } else if (stringId == 40) {
            label += vibrationEnabled ? getString(42) : getString(43);
        }
        return label;
    }

    /**
     * Main menu: a picture, string 108 and one item at a time on the bottom row with a marker each
     * side. It draws nothing while no menu is loaded, as after an action leaves the menu.
     */
    static final void drawMenuScreen() {
        animCounter++;
        animCounter %= 12;

        // World 6 is reset to 0 here, so leaving the ending never resumes at world 6.
        if (worldIndex == 6) {
            worldIndex = 0;
        }
        if (menuIdx == -1) {
            return;
        }

        if (uiImages[15] == null) {
            loadImage(137);
        }

        fontStyle = 5;
        fillRectColor(0, 0, 128, 160, 16184557);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(uiImages[15], 64, 70, Graphics.VCENTER | Graphics.HCENTER);
        drawStringId(108, 64, 142, 512);

        if (menuIdx == 1) {
            drawSoftKeys(46, 110);
        } else {
            drawSoftKeys(returnSel >= 0 ? 46 : -1, 47);
        }

        fontStyle = 0;
        fillRectColor(0, 125, 128, 10, 0x00000000);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16184557);

        for (int i = 0; i < pixelMarks.length; i++) {
            // A mark of 137 draws a dot at (9, 134); a mark of 50 draws one at (50, 125).
            int x = pixelMarks[i] >= 128 ? pixelMarks[i] - 128 : pixelMarks[i];
            int y = pixelMarks[i] >= 128 ? 134 : 125;
            graphics.drawLine(x, y, x, y);
        }

        // Markers sit each side of the label: a 40 px label puts them at x 35 and 90.
        if (menuSel != 3) {
            int labelWidth = drawText(getMenuLabel(menuSel), 64, 127, 512) & 0xFFFF;
            drawImageFrame(18, 6, (128 - labelWidth) / 2 - 5 - 4, 126, false, graphics, true);
            drawImageFrame(18, 4, (128 + labelWidth) / 2 + 6, 126, false, graphics, true);
            return;
        }

        // Item 3 blinks a badge (3 of every 6 frames) until the link pages have been opened, and
        // its label uses font style 1.
        if (!hasUnlocked && (animCounter % 6) < 3) {
            if (newBadge == null) {
                try {
                    newBadge = Image.createImage("/new.png");
                } catch (Exception exception) {
                }
            }
            graphics.drawImage(newBadge, 57, 113, Graphics.TOP | Graphics.LEFT);
        }

        fontStyle = 1;
        int labelWidth = drawText(getMenuLabel(menuSel), 64, 127, 512) & 0xFFFF;
        drawImageFrame(18, 6, (128 - labelWidth) / 2 - 5 - 4, 126, false, graphics, true);
        drawImageFrame(18, 4, (128 + labelWidth) / 2 + 6, 126, false, graphics, true);
    }

    /**
     * Vertical list of the current menu with a cursor icon at y 55 + menuSel * 12; titled string
     * 33 when nested, 53 otherwise.
     */
    static final void drawSubMenu() {
        if (menuIdx == -1) {
            return;
        }

        clearScreen();
        graphics.setColor(16711680);
        drawImageFrame(18, 8, 64, 35, false, graphics, true);
        drawImageFrame(18, 4, 32, 55 + menuSel * 12, false, graphics, true);
        fontStyle = 5;
        drawStringId(returnSel >= 0 ? 33 : 53, 64, 32, 512);
        fontStyle = 0;

        for (int i = 0; i < menuSize; i++) {
            drawText(getMenuLabel(i), 44, 55 + i * 12, 256);
        }

        if (menuIdx == 1) {
            drawSoftKeys(46, 110);
        } else {
            drawSoftKeys(returnSel >= 0 ? 46 : -1, 47);
        }
    }

    /**
     * Full-screen dialog: title in style 5 on a frame at the top, text centred from y 58.
     */
    static final void drawDialog(int titleId, String text) {
        clearScreen();
        drawImageFrame(18, 8, 64, 38, false, graphics, true);
        fontStyle = 5;
        drawStringId(titleId, 64, 35, 512);
        fontStyle = 0;
        drawText(text, 64, 58, 512);
    }

    /**
     * Kind 0 is the score table (title 35, drawn as string 87) on a single page. Kind 2 scrolls
     * string 26. Kind 1 pages from string 27 over two pages (infoLastPage 1). returnState keeps the
     * screen to return to.
     */
    static final void openInfoScreen(byte kind) {
        returnState = gameState;
        infoStartFrame = frameCount;
        gameState = 6;
        infoPage = 0;
        infoKind = kind;
        infoTextId = 27;
        infoLastPage = 1;
        infoTitle = 36;

        if (infoKind == 2) {
            infoTextId = 26;
            infoLastPage = 0;
            infoTitle = 37;
        } else if (infoKind == 0) {
            infoTitle = 35;
            infoLastPage = 0;
        }
    }

    /**
     * Soft key 1 goes back a page, or on the first page leaves to returnState and clears the
     * highlighted rank. Soft key 2 goes forward up to infoLastPage.
     */
    static final void updateInfoScreen() {
        if ((pressedKeys & BUTTON_SOFT1) != 0) {
            if (infoPage == 0) {
                highlightedScore = 0;
                gameState = returnState;
            } else {
                infoPage--;
            }
        } else if (pressedKeys == BUTTON_SOFT2) {
            if (infoPage < infoLastPage) {
                infoPage++;
            }
        }
    }

    /**
     * Kind 0 lists ten scores with rank, name and score, the newest in style 2. Kind 2 scrolls its
     * text and restarts it when done, and kind 1 draws string infoTextId + infoPage.
     */
    static final void drawInfoScreen() {
        clearScreen();
        drawImageFrame(18, 8, 64, 15, false, graphics, true);
        fontStyle = 5;

        drawStringId(infoTitle == 35 ? 87 : infoTitle, 64, 12, 512);
        fontStyle = 0;
        drawSoftKeys(46, infoKind == 1 && infoPage < infoLastPage ? 94 : -1);

        if (infoKind == 0) {
            for (int i = 0; i < 10; i++) {
                String name = "";
                int score = readLittleEndian(scoreData, i * 10, 4);

                for (int j = 4; j < 10; j++) {
                    name += (char) scoreData[i * 10 + j];
                }

                if (highlightedScore == i + 1) {
                    fontStyle = 2;
                }

                drawText(String.valueOf(i + 1), 27, 38 + i * 11, 768);
                drawText(name, 70, 38 + i * 11, 768);
                // Scores print as 5 digits: 4250 + 1000000 is "1004250", whose chars 2 to 6 are
                // "04250".
                drawText(String.valueOf(score + 1000000).substring(2, 7), 113, 38 + i * 11, 768);

                if (highlightedScore == i + 1) {
                    fontStyle = 0;
                }
            }
        } else if (infoKind == 2) {
            fontStyle = 0;

            if (showTextBox(getString(infoTextId), 137 - (frameCount - infoStartFrame) * 3, 32, 137)) {
                infoStartFrame = frameCount;
            }
        } else {
            drawStringId(infoTextId + infoPage, 10, 25, 256);
        }
    }

    /**
     * Entry layout: short source image id, short module count (4 bytes each), short frame
     * directory length (frame count is half of it), then per frame a count byte and count triples,
     * then an unsigned byte count of extra lists, each a length byte and its bytes.
     */
    public static final void readImageEntry(int entryIndex, DataInputStream stream) throws Exception {
        imageSourceIds[entryIndex] = stream.readShort();
        int dataLength;

        if ((dataLength = stream.readShort() * 4) > 0) {
            moduleData[entryIndex] = new byte[dataLength];
            stream.readFully(moduleData[entryIndex]);
        }

        int directoryLength;
        int numParts;

        if ((numParts = (directoryLength = stream.readShort()) >> 1) > 0) {
            imageParts[entryIndex] = new short[numParts];
        }

        // All entries share partData (6400 bytes) and extraData (1600 bytes). partCursor and
        // extraCursor carry over from entry to entry and must stay inside those arrays; an
        // overflow throws and initImageTable stops with later entries unread.
        for (int partIndex = 0; partIndex < numParts; partIndex++) {
            imageParts[entryIndex][partIndex] = partCursor;
            byte partCount = stream.readByte();
            partData[partCursor++] = partCount;

            if (partCount > 0) {
                stream.readFully(partData, partCursor, partCount * 3);
                partCursor += (partCount * 3);
            }
        }

        int extraCount;

        if ((extraCount = stream.readUnsignedByte()) > 0) {
            extraOffsets[entryIndex] = new short[extraCount];

            for (int extraIndex = 0; extraIndex < extraCount; extraIndex++) {
                byte extraLength = stream.readByte();
                extraOffsets[entryIndex][extraIndex] = extraCursor;
                extraData[extraCursor++] = extraLength;
                stream.readFully(extraData, extraCursor, extraLength);
                extraCursor += extraLength;
            }
        }
    }

    /**
     * Reads byte byteIndex of extra list extraIndex of an entry; the + 1 skips the list's length
     * byte.
     */
    public static final byte getExtraByte(int imageIndex, int extraIndex, int byteIndex) {
        return extraData[extraOffsets[imageIndex][extraIndex] + 1 + byteIndex];
    }

    /**
     * Binds entry imageIndex to its source image in uiImages and caches its size; the source image
     * must already be loaded.
     */
    public static final void prepareImage(int imageIndex) {
        if (imageCache[imageIndex] == null) {
            imageCache[imageIndex] = uiImages[imageSourceIds[imageIndex] - 122];
        }

        if (imageCache == null) {
            return;
        }

        imageWidths[imageIndex] = imageCache[imageIndex].getWidth();
        imageHeights[imageIndex] = imageCache[imageIndex].getHeight();
    }

    // Draws one frame: a list of (module, x offset | flipX, y offset | flipY) triples.
    public static final void drawImageFrame(int imageIndex, int frameIndex, int x0, int y0, boolean forceFlip, Graphics g, boolean unclipped) {
        if (frameIndex < 0) {
            return;
        }

        // The image is bound on first use; if its source image is not loaded, nothing is drawn.
        if (imageCache[imageIndex] == null || imageWidths[imageIndex] == 0 || imageWidths[imageIndex] == 0) {
            if (imageSourceIds[imageIndex] - 122 < 0 || uiImages[imageSourceIds[imageIndex] - 122] == null) {
                return;
            }
            prepareImage(imageIndex);
        }

        short partBase = imageParts[imageIndex][frameIndex];
        byte partCount = partData[partBase++];

        // Each part is three bytes: a module index, then an x and a y byte whose bits 1 to 7 hold
        // an offset biased by 64. An x byte of 134 gives (134 >> 1) - 64 = 3.
        for (int partIndex = partBase; partIndex < partBase + partCount * 3; partIndex += 3) {
            int mapSlot = partData[partIndex] << 2;

            int transform = 0;
            // Bit 0 of the x byte sets transform bit 0, drawn below as a vertical flip; bit 0 of
            // the y byte sets bit 1, a horizontal flip.
            if ((partData[partIndex + 1] & 1) != 0) {
                transform = 1;
            }
            if ((partData[partIndex + 2] & 1) != 0) {
                transform |= 2;
            }

            int srcX = moduleData[imageIndex][mapSlot] & 255;
            int srcY = moduleData[imageIndex][mapSlot + 1] & 255;
            int width = moduleData[imageIndex][mapSlot + 2] & 255;
            int height = moduleData[imageIndex][mapSlot + 3] & 255;
            int drawX = x0;
            int drawY = y0;

            // Modules reaching past the image edge are trimmed, and empty ones are skipped.
            if (srcX + width > imageWidths[imageIndex]) {
                width = imageWidths[imageIndex] - srcX;
            }
            if (srcY + height > imageHeights[imageIndex]) {
                height = imageHeights[imageIndex] - srcY;
            }
            if (width <= 0 || height <= 0) {
                continue;
            }

            int offsetX;
            // forceFlip mirrors the whole frame: offsets change sign and the horizontal flip is
            // toggled.
            if (forceFlip) {
                offsetX = drawX - ((partData[partIndex + 1] >> 1 & 127) - 64);
                transform ^= 2;
            } else {
                offsetX = drawX + ((partData[partIndex + 1] >> 1 & 127) - 64);
            }

            int offsetY = drawY + ((partData[partIndex + 2] >> 1 & 127) - 64);

            // A flipped module is anchored at its far edge, so its position moves back by its
            // size.
            if ((transform & 2) != 0) {
                offsetX -= width;
            }
            if ((transform & 1) != 0) {
                offsetY -= height;
            }

            int rotation;
            // Mirroring the whole image moves the module's source: in a 64 px image a module at x
            // 10, 8 wide, is read from x 64 - 18 = 46.
            switch (transform) {
                case 1:
                    rotation = 16384;
                    srcY = imageHeights[imageIndex] - (srcY + height);
                    break;
                case 2:
                    rotation = 8192;
                    srcX = imageWidths[imageIndex] - (srcX + width);
                    break;
                case 3:
                    rotation = 180;
                    srcX = imageWidths[imageIndex] - (srcX + width);
                    srcY = imageHeights[imageIndex] - (srcY + height);
                    break;
                default:
                    rotation = 0;
                    break;
            }

            // Culling and clipping to the play area (x 0..127, y 13..131) apply only when
            // unclipped is false. With true, parts may draw over the HUD strip and status bar.
            if (offsetY + height < 13 || offsetY >= 132 || offsetX + width < 0 || offsetX >= 128) {
                if (!unclipped) {
                    continue;
                }
            }

            // With clipping on, the clip is cut to y 13 to 131.
            int clipY = offsetY;
            int clipHeight = height;

            if (!unclipped) {
                if (offsetY < 13) {
                    clipY = 13;
                    clipHeight = height - 13 + offsetY;
                } else if (offsetY + height > 132) {
                    clipHeight = 132 - offsetY;
                }
            }

            g.setClip(offsetX, clipY, width, clipHeight);

            // The screen draws through DirectGraphics to apply the flip; other targets, such as
            // the HUD buffer, get a plain drawImage without it.
            if (g == graphics) {
                directGraphics.drawImage(imageCache[imageIndex], offsetX - srcX, offsetY - srcY, Graphics.TOP | Graphics.LEFT, rotation);
            } else {
                hudGraphics.drawImage(imageCache[imageIndex], offsetX - srcX, offsetY - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Reads the image table named by string 101: a u16 entry count, then each entry through
     * readImageEntry. The cursors restart at 0 because every entry appends to the shared arrays.
     * Any failure leaves later entries empty.
     */
    public static final void initImageTable() {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(getString(101)));
            int entryCount = stream.readUnsignedShort();
            imageSourceIds = new int[entryCount];
            imageCache = new Image[entryCount];
            moduleData = new byte[entryCount][];
            imageWidths = new int[entryCount];
            imageHeights = new int[entryCount];
            imageParts = new short[entryCount][];
            extraOffsets = new short[entryCount][];

            partData = new byte[6400];
            extraData = new byte[1600];

            partCursor = 0;
            extraCursor = 0;

            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                readImageEntry(entryIndex, stream);
            }

            // Entry 17 is the font, so its module table doubles as the glyph width table.
            glyphWidths = moduleData[17];
            stream.close();
        } catch (Exception exception) {
        }
    }
}
