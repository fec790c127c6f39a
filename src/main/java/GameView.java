/*
 * Drives the whole game from one canvas. The constructor starts a thread whose loop runs about one
 * frame every 60 ms. Each frame it handles idle detection, cheat key sequences and touch input,
 * advances the current screen state (startup loading, start and language menus, brand splashes,
 * title, press-any-key, demo, world restart, play) and then repaints. The startup state reads
 * application properties, the packed arrays resource and the record store, then builds menus whose
 * choices come back through onMenuChoice. Key and pointer callbacks mostly just record masks and
 * coordinates in shared static fields, which the loop consumes on its next frame. Helpers near the
 * end wrap text, rewrite PNG palette chunks with a CRC-32, and hit-test touch areas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Sets the inherited static instance field to itself, and most state is static and shared with
 * GameScreen, GameWorld and the menus. The loop and the input callbacks therefore communicate
 * through those fields rather than through parameters.
 */
public final class GameView extends GameScreen
        implements Runnable, CommandListener {
    // key sequences (mapped key codes) that trigger the cheats
    private static int[][] cheatSequences = new int[][]{
        {1, 1024, 512, 512, 4, 2, 1024},
        {1024, 512, 2, 512, 1},
        {4, 2, 1024, 2, 512},
        {512, 8, 8, 2, 8, 8, 1, 1, 1}
    };

    /**
     * Index into cheatSequences of the sequence being matched, or -1 while no sequence has been
     * started.
     */
    private static int cheatIndex = -1;
    /**
     * Position in the active cheat sequence of the next key expected; reset to 0 on a mismatch or
     * when a sequence completes.
     */
    private static int cheatStep;
    /**
     * When true, the loop retries command 2 each frame while in plain play, until the command
     * returns non-zero or the quit prompt is the current menu.
     */
    private boolean backPending;
    public static boolean running;
    GameWorld gameState;
    private static int frameCount;
    /**
     * Millisecond time, truncated to int, at which the current brand splash appeared; state 5
     * measures its 3000 ms display time from it.
     */
    private int transitionStart;
    /**
     * Screen state to restore when the press-any-key screen (state 4) is dismissed.
     */
    private static int returnScreen;
    private static boolean ignoreNotify;
    /**
     * Set from an application property at startup; when true each frame is first drawn into
     * backBuffer and then copied to the screen.
     */
    private static boolean doubleBuffer;
    private static Image backBuffer;
    /**
     * True only while backBuffer holds a finished frame; repaintNow clears it while drawing so
     * paint draws the scene instead of copying a half-drawn buffer.
     */
    private static boolean bufferReady;
    private static String wapMenu;
    private static String locale;
    private static boolean multiLang;
    /**
     * Milliseconds left before another vibration, or -1 when none is pending; the loop subtracts
     * 60, the nominal frame length, each frame.
     */
    public static int vibrationCooldown = -1;
    /**
     * Number of the next brandN.png splash to load; it advances after each successful load, so
     * splashes appear as brand0, brand1 and so on until one is missing.
     */
    private static int brandIndex;
    private static ImageRegion brandImage;
    private ImageRegion introSprite;
    private Menu langMenu;
    /**
     * Resource names parallel to the language menu items; entry i is loaded when item i is chosen,
     * and the array is then dropped.
     */
    private String[] langCodes;
    private static Menu startMenu;
    public static Menu quitPrompt;
    // maps QWERTY key codes onto the keypad keys they stand in for
    private static final int[][] keyMap = new int[][]{
        {114, 49}, {101, 49}, {116, 50}, {121, 50}, {105, 51}, {117, 51}, {100, 52},
        {102, 52}, {103, 53}, {104, 53}, {106, 54}, {107, 54}, {99, 55}, {120, 55},
        {98, 56}, {118, 56}, {109, 57}, {110, 57}, {32, 48}
    };

    /**
     * True between pointerPressed and pointerReleased; hitTestAreas and the corner shortcuts act
     * only while it is set.
     */
    public static boolean touchHeld;
    /**
     * Touch areas tested in order on each touch; the first one that contains the point wins.
     */
    private Vector touchAreas;
    public static TouchArea fullScreenArea;
    public static TouchArea pauseArea;
    public static TouchArea bottomArea;
    public static TouchArea rightArea;
    public static TouchArea bottomBarArea;
    /**
     * Set when a corner shortcut already turned this touch into a key press, so the same touch is
     * not also passed to the world.
     */
    private static boolean touchConsumed;

    /**
     * Sets the static midlet and instance before starting the thread, because run reads instance
     * at once; the canvas is made current first so paint has a display to draw on.
     */
    public GameView(GameMIDletVHUSTLER midlet) {
        GameView.midlet = midlet;
        instance = this;
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * The loop ends only when running is cleared; command 1 then runs and the MIDlet is destroyed
     * and notified. Each frame's work sits inside try blocks, so an exception skips the rest of
     * that frame but never stops the loop.
     */
    public final void run() {
        running = true;
        // State 0 is the one-time startup load handled in the switch below.
        screenState = 0;
        lastTickTime = System.currentTimeMillis();
        while (running) {
            long frameStart = System.currentTimeMillis();
            try {
                long elapsed;
                // An idle timeout found on an earlier frame is handled here. Pending presses are
                // dropped and command 1 runs. Once a text table exists, the press-any-key screen
                // (state 4) is shown and the screen to return to is remembered.
                if (idleTimeout) {
                    idleTimeout = false;
                    keysPressed = 0;
                    if (screenState != 4 && viewState == 0) {
                        GameScreen.runCommand(1);
                        if (textTable != null) {
                            returnScreen = screenState;
                            screenState = 4;
                        }
                    }
                }
                // While suspended nothing updates or repaints and the loop only sleeps.
                // lastTickTime is not refreshed either, so the first frame after a long suspension
                // sees a large gap.
                if (!suspended) {
                    try {
                        GameView view = this;
                        // idleThreshold is the idle time limit in milliseconds. A value of 0 or
                        // less turns idle detection off.
                        if (GameScreen.idleThreshold > 0) {
                            long now = System.currentTimeMillis();
                            // No idle check runs during an overlay or on the press-any-key screen,
                            // so the timeout cannot fire again while its own screen is showing.
                            if (!idleTimeout && viewState == 0 && screenState != 4) {
                                // lastTickTime is refreshed every frame, so this measures the gap
                                // between two frames, not time without input. For example, with a
                                // threshold of 5000, a frame arriving 8000 ms after the previous
                                // one sets idleTimeout, and the next frame acts on it.
                                idleTimeout = now - lastTickTime > GameScreen.idleThreshold;
                            }
                            lastTickTime = now;
                        }
                        if (vibrationCooldown >= 0) {
                            vibrationCooldown -= 60;
                        }
                        if (view.backPending && viewState == 0 && screenState != 4) {
                            if (currentMenu != quitPrompt) {
                                view.backPending = GameScreen.runCommand(2) == 0;
                            } else {
                                view.backPending = false;
                            }
                        }
                        // The key repeat delay counts down by the nominal frame length and stops
                        // at zero.
                        if (repeatCooldown > 0) {
                            repeatCooldown = Math.max(0, repeatCooldown - 60);
                        }
                        // A non-zero viewState is a full-screen message overlay. In view state 2
                        // any key closes it, and the rest of the frame's state handling is skipped
                        // while an overlay shows.
                        if (viewState != 0) {
                            if (viewState == 2 && GameView.wasAnyKeyPressed()) {
                                GameView.finishTransition(true);
                            }
                        } else {
                            // Transition states 1 and 2 wait while the timer counts 0, 1, 2, then
                            // let the world finish its flag script; state 1 then ends at 0 and
                            // state 2 moves on to 3.
                            if (transitionState == 1 || transitionState == 2) {
                                if (transitionTimer > 2) {
                                    if (instance.gameState != null) {
                                        instance.gameState.finishFlagScript(transitionState);
                                    }
                                    if (transitionState == 1) {
                                        transitionState = 0;
                                    } else if (transitionState == 2) {
                                        transitionState = 3;
                                    }
                                } else {
                                    ++transitionTimer;
                                }
                            }
                            // Cheat matching needs the cheats property, a non-demo build and a
                            // world that is not in mode 2, and runs only when a key arrived since
                            // the last check. pendingKey is reset to -1 afterwards, so each key is
                            // counted once.
                            if (debugMode && !DemoScreen.isDemoEnabled() && (view.gameState == null || view.gameState.mode != 2) && pendingKey != -1) {
                                if (cheatIndex == -1) {
                                    // With no sequence in progress, the first sequence whose
                                    // opening key matches is started; the four opening keys all
                                    // differ, so at most one can match.
                                    for (int i = 0; i < cheatSequences.length; ++i) {
                                        if (pendingKey != cheatSequences[i][0]) continue;
                                        cheatIndex = i;
                                        cheatStep = 1;
                                        break;
                                    }
                                } else if (pendingKey == cheatSequences[cheatIndex][cheatStep]) {
                                    // When the last key matches, the sequence is complete and its
                                    // effect applies; input is cleared so the final key does not
                                    // also act in the game.
                                    if (++cheatStep >= cheatSequences[cheatIndex].length) {
                                        cheatStep = 0;
                                        GameView.clearInput();
                                        if (cheatIndex == 0) {
                                            // Sequence 0 grants money and experience, adds to the
                                            // win total for the open table's game type, and
                                            // rebuilds that table's chip stacks from the new money
                                            // before achievements are checked.
                                            view.gameState.addMoney(20000);
                                            view.gameState.addExperience(40000);
                                            if (view.gameState.activeScreen != null) {
                                                switch (view.gameState.activeScreen.mode) {
                                                    case 0:
                                                        view.gameState.winLossTotals[2] += 5000;
                                                        break;
                                                    case 1:
                                                        view.gameState.winLossTotals[4] += 5000;
                                                        break;
                                                    case 2:
                                                        view.gameState.winLossTotals[6] += 5000;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                Encounter.setChipStacks(view.gameState.activeScreen.chipStacks, view.gameState.money);
                                            }
                                            view.gameState.checkAchievements();
                                        } else if (cheatIndex == 1) {
                                            view.gameState.showTargets = true;
                                        } else if (cheatIndex == 2) {
                                            // Passing the negative of the current health drives it
                                            // to zero through the normal health-change path.
                                            view.gameState.changeHealth(-view.gameState.health);
                                        } else if (cheatIndex == 3) {
                                            // Sequence 3 unblocks travel, calls saveGame(2), and
                                            // schedules a rebuilt world (state 50) with
                                            // slideDirection set one past the current episode
                                            // number.
                                            view.gameState.blockedTextId = -1;
                                            view.gameState.travelLocked = false;
                                            view.gameState.saveGame(2);
                                            slideDirection = view.gameState.episodeNumber + 1;
                                            screenState = 50;
                                        }
                                        // A short vibration confirms any completed sequence.
                                        GameScreen.vibrateFor(50, true);
                                        cheatIndex = -1;
                                    }
                                } else {
                                    cheatIndex = -1;
                                    cheatStep = 0;
                                }
                                pendingKey = -1;
                            }
                            // touchX is -1 when no pointer event is waiting; each press or release
                            // is handled once and then cleared below.
                            if (touchX != -1) {
                                // In menus, play and the demo, screen corners act as keys. The
                                // top-right 40 by 20 px corner and a 30 px wide bottom-centre
                                // strip press and release a key. The bottom-right and bottom-left
                                // 31 px wide, 46 px high corners press the soft keys.
                                if (screenState == 10 || screenState == 100 || screenState == 30) {
                                    touchConsumed = false;
                                    if (touchHeld && touchX > GameScreen.screenWidth - 40 && touchY < 20) {
                                        // Going through keyPressed applies the same code mapping
                                        // as a real key, so the corner behaves like the device
                                        // key.
                                        instance.keyPressed(42);
                                        instance.keyReleased(42);
                                        touchConsumed = true;
                                    }
                                    if (touchHeld && touchX > (GameScreen.screenWidth >> 1) - 15 && touchX < (GameScreen.screenWidth >> 1) + 15 && touchY > GameScreen.screenHeight - 46) {
                                        instance.keyPressed(48);
                                        instance.keyReleased(48);
                                        touchConsumed = true;
                                    }
                                    if (touchHeld && touchX > GameScreen.screenWidth - 31 && touchY > GameScreen.screenHeight - 46) {
                                        // The soft keys are only pressed here, with no matching
                                        // release, unlike the two corners above.
                                        instance.keyPressed(GameScreen.rightSoftKey);
                                        touchConsumed = true;
                                    } else if (touchHeld && touchX < 31 && touchY > GameScreen.screenHeight - 46) {
                                        instance.keyPressed(GameScreen.leftSoftKey);
                                        touchConsumed = true;
                                    }
                                }
                                // The view's own areas are tested first, then in state 10 the
                                // visible menu's item areas. Both tests act on a hit, so a touch
                                // reaches gameState.handleTouch only when it hit neither and no
                                // corner took it. On release touchHeld is false, so no area hits
                                // and the release goes to the world with held set to false.
                                if (!GameView.hitTestAreas(view.touchAreas, touchX, touchY) && (screenState != 10 || currentMenu == null || currentMenu.itemAreas == null || !GameView.hitTestAreas(currentMenu.itemAreas, touchX, touchY)) && view.gameState != null && !touchConsumed) {
                                    view.gameState.handleTouch(touchX, touchY, touchHeld);
                                }
                                touchX = -1;
                                touchY = -1;
                                // On the press-any-key screen a touch counts as key mask 16, and
                                // held keys are cleared at once so that only the press remains.
                                if (screenState == 4) {
                                    instance.handleKeyDown(16);
                                    GameView.clearKeys();
                                }
                            }
                            switch (screenState) {
                                // Startup opens resource pack 1 and reads optional application
                                // properties; an absent property leaves the default in place.
                                case 0: {
                                    ResourceLoader.openPak(1);
                                    String setting;
                                    if ((setting = GameView.getAppSetting("Glu-Canvas-Variance")) != null) {
                                        Integer.parseInt(setting);
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Idle-Threshold")) != null) {
                                        GameScreen.idleThreshold = Integer.parseInt(setting);
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Ignore-Notify")) != null) {
                                        // Boolean properties are true only for the text true in
                                        // any letter case; any other value gives false.
                                        ignoreNotify = setting.toLowerCase().equals("true");
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Cheats-Enable")) != null) {
                                        debugMode = setting.toLowerCase().equals("true");
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Left-Key-Code")) != null) {
                                        GameScreen.leftSoftKey = Integer.parseInt(setting);
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Right-Key-Code")) != null) {
                                        GameScreen.rightSoftKey = Integer.parseInt(setting);
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Back-Key-Code")) != null) {
                                        Integer.parseInt(setting);
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-No-Vibration")) != null) {
                                        // Vibration is turned off when the no-vibration property
                                        // is true.
                                        vibrate = !setting.toLowerCase().equals("true");
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Use-Double-Buffer")) != null) {
                                        doubleBuffer = setting.toLowerCase().equals("true");
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Wap-Menu")) != null) {
                                        wapMenu = setting.trim();
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Locale")) != null) {
                                        // multiLang ends up false only for the locale value multi.
                                        // That case shows the language menu below, while any other
                                        // locale loads one text table directly.
                                        multiLang = !setting.trim().toLowerCase().equals("multi");
                                        locale = setting.trim();
                                    }
                                    // The back buffer is created once at screen size, and
                                    // bufferReady starts false so the first paint draws directly.
                                    if (doubleBuffer) {
                                        backBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
                                        backBuffer.getGraphics();
                                        bufferReady = false;
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Softkey-Reverse")) != null) {
                                        softkeysReversed = setting.toLowerCase().equals("true");
                                    }
                                    GameView.setState(1);
                                    // The HUD sheet is split into three columns; the width of the
                                    // first one sizes the touch areas built below.
                                    hudSprites = new ImageRegion(65642).splitColumns(3);
                                    DataInputStream dataInputStream = null;
                                    String resourceName = "arrays.bin";
                                    // The reads must follow the exact order of arrays.bin, because
                                    // each read consumes the next array; moving one would shift
                                    // every later array. A read failure is logged, and arrays
                                    // already read stay set.
                                    try {
                                        dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getResourceByName(resourceName)));
                                        // arrays.bin holds these 44 arrays in this order (slot: type name - contents):
                                        //  1: byte[] headerBytes - per actor type: length of Character.state[]
                                        //  2: byte[] mapBytes - per actor type: length of values[]
                                        //  3: byte[] tileBytes - per actor type: count of paths[][]
                                        //  4: byte[] spriteBytes - per actor type: count of routes[][][]
                                        //  5: byte[] paletteBytes - per actor type: length of flags[]
                                        //  6: byte[] levelBytes - per actor type: count of texts[][]
                                        //  7: byte[] characterSpots - character spawn spots, triples (level, col, row)
                                        //  8: byte[] questSpots - quest spots, triples (level, col, row)
                                        //  9: byte[] scriptData - script opcode -> number of int arguments
                                        // 10: int[] chipValues - chip denominations
                                        // 11: byte[] demoLockedTiles - tiles locked in the demo
                                        // 12: byte[][] frames - level exits: [level, x1, y1, x2, y2, toLevel, toX, toY, dir, stop]
                                        // 13: int[] backgroundColors - table background colour pairs, 2 per style
                                        // 14: byte[] doorTiles - door tile ids
                                        // 15: short[] tableLimits - table limits, triples (maxBet, minChipIdx, maxChipIdx)
                                        // 16: short[][] (u8 values) rouletteCells - roulette cells: [row, col, nav up/down/left/right, numbers...]
                                        // 17: byte[] wheelOrder - roulette pocket numbers in wheel order (37)
                                        // 18: byte[] wheelPocketAngles - roulette pocket arc widths in degrees (37, sum 360)
                                        // 19: short[][] (u8 values) crapsCells - craps cells: [row, col, h, w, nav x4, kind, payouts x4]
                                        // 20: byte[] fieldNumbers - craps field/horn numbers
                                        // 21: byte[][] directionSides - per direction 0..7: spawn sides
                                        // 22: byte[] encounterLevels - levels with random encounters
                                        // 23: byte[][] colorGroups - actor-type animation table: [sprite, runMode, sequences...]
                                        // 24: byte[] floorTiles - floor tile per tileset
                                        // 25: byte[][] crapsAliases - touch: craps aliases [row, col, cell]
                                        // 26: byte[] rouletteAliases - touch: roulette aliases, triples (row, col, cell)
                                        // 27: byte[] interactiveTiles - interactive tile ids
                                        // 28: String[] tilesetNames - tileset sheet names (by level byte 0)
                                        // 29: String[] hints - overlay sheet names (by level byte 1)
                                        // 30: String[] labels - sprite (.sg) names per bank 0..28
                                        // 31: byte[] levelScreens - (level, table index) pairs
                                        // 32: byte[] skyTiles - sky tile ids (tileset 5)
                                        // 33: short[] pathWeights - per roulette cell help string id, -1 none
                                        // 34: int[] rankThresholds - rank money thresholds, ascending
                                        // 35: byte[][] effectGroups - direction groups (octants per animation group)
                                        // 36: int[] episodeRewards - money reward per episode
                                        // 37: short[] travelDestinations - travel 4-tuples (level, row, col, label string id)
                                        // 38: short[] heights - unused
                                        // 39: byte[][] riggedValues - preset card ranks / die faces per table type
                                        // 40: byte[] statsData - levels allowed in the demo
                                        // 41: byte[] spawnTable - spawn 5-tuples (sprite, seq, side, kind, group)
                                        // 42: short[][] chipStackLayout - chip pile layout rows (chipKind, dx, dy)
                                        // 43: short[] fieldLabelOffsets - craps field label offsets, (x, y) pairs
                                        // 44: byte[] tailData - HUD money glyph widths ('0'..'9', other, ',')
                                        if (resourceName == "arrays.bin") {
                                            ResourceReader.headerBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.mapBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.tileBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.spriteBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.paletteBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.levelBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.characterSpots = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.questSpots = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.scriptData = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.chipValues = ResourceReader.readIntArray(dataInputStream);
                                            ResourceReader.demoLockedTiles = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.frames = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.backgroundColors = ResourceReader.readIntArray(dataInputStream);
                                            ResourceReader.doorTiles = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.tableLimits = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.rouletteCells = ResourceReader.readSmallShortMatrix(dataInputStream);
                                            ResourceReader.wheelOrder = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.wheelPocketAngles = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.crapsCells = ResourceReader.readSmallShortMatrix(dataInputStream);
                                            ResourceReader.fieldNumbers = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.directionSides = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.encounterLevels = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.colorGroups = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.floorTiles = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.crapsAliases = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.rouletteAliases = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.interactiveTiles = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.tilesetNames = ResourceReader.readStringArray(dataInputStream);
                                            ResourceReader.hints = ResourceReader.readStringArray(dataInputStream);
                                            ResourceReader.labels = ResourceReader.readStringArray(dataInputStream);
                                            ResourceReader.levelScreens = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.skyTiles = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.pathWeights = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.rankThresholds = ResourceReader.readIntArray(dataInputStream);
                                            ResourceReader.effectGroups = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.episodeRewards = ResourceReader.readIntArray(dataInputStream);
                                            ResourceReader.travelDestinations = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.heights = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.riggedValues = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.statsData = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.spawnTable = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.chipStackLayout = ResourceReader.readShortMatrix(dataInputStream);
                                            ResourceReader.fieldLabelOffsets = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.tailData = ResourceReader.readByteArray(dataInputStream);
                                        }
                                        dataInputStream.close();
                                    }
                                    catch (Exception exception) {
                                        ExceptionLogger.logException(exception);
                                    }
                                    try {
                                        // Command 1 runs with argument 1 before any text exists;
                                        // its failures are ignored.
                                        GameScreen.runStringCommand(1, "1");
                                    }
                                    catch (Exception exception) {}
                                    // Glyph set 0 is loaded before the first menu; loadMainMenus
                                    // unloads it again when bitmap fonts are off.
                                    BitmapFontCache.loadGlyphs(0);
                                    try {
                                        // The store is opened with create set to true. A store
                                        // with no records is treated as first use: it is closed
                                        // and records 0, 1 and 2 are written so that later loads
                                        // find them.
                                        RecordStore recordStore = RecordStore.openRecordStore("vegas_hustler", true);
                                        if (recordStore.getNumRecords() == 0) {
                                            recordStore.closeRecordStore();
                                            GameView.saveRecord(0);
                                            GameView.saveRecord(1);
                                            GameView.saveRecord(2);
                                        } else {
                                            recordStore.closeRecordStore();
                                        }
                                    }
                                    catch (Exception exception) {}
                                    // Record 0 is loaded on every start, before the language and
                                    // menus are set up.
                                    GameView.loadRecord(0);
                                    if (!multiLang) {
                                        view.loadLanguage();
                                    } else {
                                        // A missing, one-letter or en locale uses the default text
                                        // table; any other locale loads the file named after it
                                        // with .dat appended.
                                        if (locale == null || locale.length() <= 1 || locale.equals("en")) {
                                            GameView.loadTextTable("lang.dat");
                                        } else {
                                            GameView.loadTextTable(new StringBuffer().append(locale).append(".dat").toString());
                                        }
                                        GameView.loadMainMenus();
                                    }
                                    // Touch areas are a third larger than a HUD icon. For example,
                                    // an icon 24 px wide gives 24 + 8 = 32 px squares in the
                                    // bottom corners.
                                    int touchSize = hudSprites[0].width + hudSprites[0].width / 3;
                                    view.touchAreas = new Vector();
                                    view.touchAreas.addElement(new TouchArea(0, GameScreen.screenHeight - touchSize, touchSize, touchSize, 64));
                                    GameView.rightArea = new TouchArea(GameScreen.screenWidth - touchSize, GameScreen.screenHeight - touchSize, touchSize, touchSize, 128);
                                    view.touchAreas.addElement(rightArea);
                                    GameView.rightArea = new TouchArea(GameScreen.screenWidth - touchSize, GameScreen.screenHeight - touchSize, touchSize, touchSize, 128);
                                    view.touchAreas.addElement(rightArea);
                                    // fullScreenArea and pauseArea cover the whole screen but are
                                    // not put in touchAreas here; showBrandSplash inserts
                                    // fullScreenArea and the title screen removes it.
                                    // bottomBarArea spans the bottom 52 px between the two HUD
                                    // icon widths.
                                    fullScreenArea = new TouchArea(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 16);
                                    pauseArea = new TouchArea(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 128);
                                    bottomBarArea = new TouchArea(hudSprites[0].width, GameScreen.screenHeight - 52, GameScreen.screenWidth - 2 * hudSprites[0].width, 52, 16);
                                    GameView.finishTransition(true);
                                    break;
                                }
                                case 2: {
                                    // The title screen waits for any key or touch. It then starts
                                    // a saved game (slideDirection -1) if one exists, or a fresh one
                                    // (1).
                                    if (GameView.isTransitioning() || !GameView.wasAnyKeyPressed() && !touchHeld) break;
                                    // The intro image and the full-screen touch area are released
                                    // before the world is built.
                                    view.introSprite = null;
                                    view.touchAreas.removeElement(fullScreenArea);
                                    if (GameView.consumeSave()) {
                                        slideDirection = -1;
                                    } else {
                                        slideDirection = 1;
                                    }
                                    view.startGame();
                                    break;
                                }
                                case 4: {
                                    // Any key or touch leaves the press-any-key screen. A
                                    // requested track is restarted through command 3, except for
                                    // track 8 or while the quit prompt is open.
                                    if (!GameView.wasAnyKeyPressed()) break;
                                    GameView.clearInput();
                                    screenState = returnScreen;
                                    if (requestedTrack != -1) {
                                        if (currentMenu != quitPrompt && requestedTrack != 8) {
                                            GameScreen.runCommandWithArgs(3, new int[]{requestedTrack});
                                        } else {
                                            view.backPending = false;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    // Each splash stays until the action key or 3000 ms, whichever
                                    // comes first, and never ends during a transition. The
                                    // difference is taken on truncated int times, which stays
                                    // correct while the real gap fits in an int.
                                    if (GameView.isTransitioning() || !GameView.wasActionPressed() && (int)System.currentTimeMillis() - view.transitionStart <= 3000) break;
                                    view.showBrandSplash();
                                    break;
                                }
                                case 10: {
                                    // Menus update themselves each frame, the demo updates its own
                                    // screen, and play updates the world.
                                    currentMenu.update();
                                    break;
                                }
                                case 30: {
                                    DemoScreen.updateDemo();
                                    break;
                                }
                                // The restart clears every reference to the old world and runs the
                                // collector before startGame allocates the new one, so the old
                                // world can be reclaimed first.
                                case 50: {
                                    Character.game = null;
                                    GameWorld.instance = null;
                                    view.gameState = null;
                                    System.gc();
                                    view.startGame();
                                    break;
                                }
                                case 100: {
                                    view.gameState.update();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // frameCount advances only on frames that were not suspended; the title
                        // screen's blink reads it.
                        ++frameCount;
                    }
                    catch (Exception exception) {}
                    // Repaint runs even after a failed update, so the screen still shows the
                    // current state.
                    GameView.repaintNow();
                }
                // Frames aim at 60 ms. Work under 50 ms is padded to 60; for example, 20 ms of
                // work sleeps 40 ms. Longer work sleeps only 10 ms, so other threads still get
                // time.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                    Thread.sleep(60L - elapsed);
                    continue;
                }
                Thread.sleep(10L);
            }
            catch (Exception exception) {}
        }
        // Command 1 runs once more before the MIDlet is destroyed.
        GameScreen.runCommand(1);
        GameView.midlet.destroyApp(true);
        GameView.midlet.notifyDestroyed();
    }

    /**
     * When the back buffer holds a finished frame, paint only clears to black and copies it.
     * Otherwise it draws the current state directly, which is also how repaintNow fills the
     * buffer.
     */
    public final void paint(Graphics g) {
        if (doubleBuffer && bufferReady) {
            g.setColor(0);
            g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        try {
            // Overlays show string 18, 19 or 20 for view states 3, 4 and 5, and string 17
            // otherwise; before any text table exists, three dots are drawn instead.
            if (viewState != 0) {
                GameView.fillClip(g, 0);
                String message = null;
                g.setColor(0xFFFFFF);
                if (textTable == null) {
                    g.setColor(0xFFFFFF);
                    g.drawString("...", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (viewState == 3) {
                    message = GameView.getString(18);
                } else if (viewState == 4) {
                    message = GameView.getString(19);
                } else if (viewState == 5) {
                    message = GameView.getString(20);
                } else {
                    message = GameView.getString(17);
                }
                if (textTable != null) {
                    GameWorld.drawTextBox(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[]{message}, 1, 0, 3, -1, -1, true, -1);
                }
            } else {
                switch (screenState) {
                    case 2: {
                        introSprite.draw(g, 0, 0);
                        if (DemoScreen.isDemoEnabled()) {
                            GameWorld.drawTextBox(g, GameScreen.screenWidth / 2, 3 * GameScreen.screenHeight / 4 - 10, -1, -1, new String[]{GameView.getString(901)}, 1, 0, Graphics.HCENTER | Graphics.TOP, -1, -1, true, -1);
                        }
                        // The press-key prompt blinks, showing only while bit 2 of frameCount is
                        // set: four frames on and four off, about 240 ms each at 60 ms frames. It
                        // never shows during a transition.
                        if (GameView.isTransitioning() || (frameCount & 4) == 0) break;
                        GameWorld.drawTextBox(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 3, -1, -1, new String[]{GameView.getString(23)}, 1, 0, Graphics.HCENTER | Graphics.BASELINE, -1, -1, true, -1);
                        break;
                    }
                    case 4: {
                        GameView.fillClip(g, 0);
                        GameWorld.drawTextBox(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[]{GameView.getString(23)}, 1, 0, 3, -1, -1, true, -1);
                        break;
                    }
                    case 5: {
                        GameView.fillClip(g, 0);
                        if (brandImage != null) {
                            // The brand image is centred by halving, with a shift, the screen size
                            // minus the image size on each axis.
                            brandImage.draw(g, GameScreen.screenWidth - brandImage.width >> 1, GameScreen.screenHeight - brandImage.height >> 1);
                        }
                        GameView.drawSoftkeys(g, 8);
                        break;
                    }
                    case 10: {
                        currentMenu.render(g);
                        break;
                    }
                    case 30: {
                        DemoScreen.renderDemo(g);
                        break;
                    }
                    case 40: {
                        GameView.fillClip(g, 0);
                        if (textTable == null) {
                            g.setColor(0xFFFFFF);
                            g.drawString("...", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        GameWorld.drawTextBox(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[]{GameView.getString(17)}, 1, 0, 3, -1, -1, true, -1);
                        break;
                    }
                    case 100: {
                        gameState.paint(g);
                        break;
                    }
                    default:
                        break;
                }
                // Cinematic bars are drawn over any screen state while a transition runs, unless
                // cinematicBars is set.
                if (transitionState != 0 && !cinematicBars) {
                    GameView.drawCinematicBars(g);
                }
            }
        }
        catch (Exception exception) {}
        // GameScreen's paint always runs last, even after an exception in the drawing above was
        // swallowed.
        super.paint(g);
    }

    public final void sizeChanged(int w, int h) {
    }

    /**
     * Unless the property said to ignore these events, losing the display pauses the MIDlet.
     */
    public final void hideNotify() {
        if (!ignoreNotify) {
            GameView.midlet.pauseApp();
            super.hideNotify();
        }
    }

    /**
     * Regaining the display pauses and then restarts the MIDlet, so here startApp always follows a
     * pause.
     */
    public final void showNotify() {
        if (!ignoreNotify) {
            GameView.midlet.pauseApp();
            GameView.midlet.startApp();
            super.showNotify();
        }
    }

    /**
     * Callers set slideDirection first (1, -1 or an episode number). Command 1 runs, any old world
     * is dropped and collected, play state 100 begins with a new GameWorld, and the transition is
     * finished.
     */
    private void startGame() {
        GameScreen.runCommand(1);
        if (gameState != null) {
            gameState = null;
            System.gc();
        }
        screenState = 100;
        gameState = new GameWorld();
        GameView.finishTransition(true);
    }

    /**
     * Shows the next brand splash, or moves to the title screen (state 2) when the next brandN.png
     * is missing or fails to load. It is called first from the start menu, then by state 5 each
     * time a splash has been shown long enough.
     */
    private void showBrandSplash() {
        boolean failed;
        // Only on the first call, the full-screen touch area goes to the front of touchAreas so
        // that a tap anywhere is handled by it before any other area.
        if (screenState != 5) {
            GameView.setState(1);
            touchAreas.insertElementAt(fullScreenArea, 0);
        }
        failed = false;
        try {
            brandImage = null;
            byte[] data = ResourceLoader.loadResource(new StringBuffer().append("brand").append(brandIndex).append(".png").toString());
            if (data != null) {
                brandImage = new ImageRegion(data);
            }
            if (brandImage == null) {
                failed = true;
            }
            ++brandIndex;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            failed = true;
        }
        if (failed) {
            brandImage = null;
            GameView.clearInput();
            screenState = 2;
            return;
        }
        // Entering state 5 for the first time also ends the transition and runs command 3 with
        // argument 0; later splashes only reset the timer.
        if (screenState != 5) {
            screenState = 5;
            GameView.finishTransition(true);
            GameScreen.runCommandWithArgs(3, new int[]{0});
        }
        if (brandImage != null) {
            transitionStart = (int)System.currentTimeMillis();
        }
        // Input is cleared so the key that ended one splash does not also end the next.
        GameView.clearInput();
    }

    /**
     * Builds every main-screen menu from the loaded text table, then shows the start menu. It must
     * run after a text table is loaded, since all titles and items come from getString.
     */
    private static void loadMainMenus() {
        try {
            GameScreen.runStringCommand(1, GameView.getString(0));
        }
        catch (Exception exception) {}
        if (!GameScreen.bitmapFontsOn) {
            BitmapFontCache.unloadGlyphs(0);
        }
        String[] yesNo = new String[]{GameView.getString(14), GameView.getString(15)};
        upsellMode = 0;
        String wapType = GameView.getAppSetting("Glu-Wap-Type");
        // Upsell is on only when the wap type property is 2 and the upsell property is exactly
        // true after trimming; promoLink then comes from the upsell URL property.
        if (wapType != null && Integer.valueOf(wapType).intValue() == 2) {
            String upsell = GameView.getAppSetting("Glu-Upsell-Enabled");
            if (upsell != null && upsell.trim().equals("true")) {
                upsellMode = 2;
            }
            if (upsellMode == 2) {
                promoLink = GameView.getAppSetting("Glu-Upsell-URL");
            }
        }
        Vector v = new Vector();
        // Demo builds with wap type 2 list string 904 and the upsell entry, which uses the wap
        // menu text when that is longer than one character. Other builds list the upsell entry if
        // on, then strings 4, 5 and 3. Both lists end with strings 10, 6, 7, 8 and 9.
        if (DemoScreen.isDemoEnabled() && wapType != null && Integer.valueOf(wapType).intValue() == 2) {
            String text = GameView.getString(904);
            if (text != null) {
                v.addElement(text);
            }
            if (upsellMode != 0) {
                if (wapMenu != null && wapMenu.length() > 1) {
                    v.addElement(wapMenu);
                } else {
                    v.addElement(GameView.getString(916));
                }
            }
        } else {
            if (upsellMode != 0) {
                v.addElement(GameView.getString(916));
            }
            v.addElement(GameView.getString(4));
            v.addElement(GameView.getString(5));
            v.addElement(GameView.getString(3));
        }
        v.addElement(GameView.getString(10));
        v.addElement(GameView.getString(6));
        v.addElement(GameView.getString(7));
        v.addElement(GameView.getString(8));
        v.addElement(GameView.getString(9));
        mainMenu = new Menu(GameView.getString(DemoScreen.isDemoEnabled() ? 901 : 2), GameView.toStringArray(v), 0, false);
        // The confirmation menus share the yes/no pair, and each title is string 16 formatted with
        // the item being confirmed.
        exitMenu = new Menu(GameView.formatString(16, new String[]{GameView.getString(9)}), yesNo, 1, false);
        quitMenu = new Menu(GameView.formatString(16, new String[]{GameView.getString(5)}), yesNo, 1, false);
        newGameMenu = new Menu(GameView.formatString(16, new String[]{GameView.getString(3)}), yesNo, 1, false);
        saveMenu = new Menu(GameView.formatString(16, new String[]{GameView.getString(4)}), yesNo, 1, false);
        startMenu = new Menu(GameView.getString(12), yesNo, 0, true);
        extrasMenu = new Menu(null, new String[]{GameView.getString(3), GameView.getString(5), GameView.getString(9)}, 0, true);
        modeMenu = new Menu(GameView.getString(10), new String[]{GameView.getString(40), GameView.getString(41), GameView.getString(42)}, 1, false);
        controlsMenu = new Menu(GameView.getString(31), new String[]{GameView.getString(40), GameView.getString(41), GameView.getString(42)}, 1, false);
        if (upsellMode != 0) {
            promoMenu = new Menu(GameView.getString(918), yesNo, 1, false);
        }
        GameView.refreshOptions();
        Vector infoItems = new Vector();
        infoItems.addElement(GameView.getString(25));
        infoItems.addElement(GameView.getString(27));
        infoItems.addElement(GameView.getString(29));
        infoItems.addElement(GameView.getString(31));
        helpMenu = new Menu(GameView.getString(7), GameView.toStringArray(infoItems), 1, false);
        // The start menu comes first; its choice is handled in onMenuChoice.
        GameView.showMenu(startMenu, 1);
    }

    /**
     * When the language property is missing or 1, shows a language menu built from multi.dat. Any
     * other value loads the default text table and menus directly.
     */
    private void loadLanguage() {
        String multi = GameView.getAppSetting("ms-multiLang");
        if (multi == null) {
            multi = "1";
        }
        if (multi != null) {
            if (multi.equals("1")) {
                byte[] multiData;
                int count;
                try {
                    multiData = ResourceLoader.loadResource("multi.dat");
                    // multi.dat holds an int count, then that many UTF display names, then as many
                    // UTF resource names in the same order. If reading fails, no menu is shown and
                    // the exception is dropped.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(multiData));
                    String[] names = new String[count = in.readInt()];
                    langCodes = new String[count];
                    for (int i = 0; i < count; ++i) {
                        names[i] = in.readUTF();
                    }
                    for (int i = 0; i < count; ++i) {
                        langCodes[i] = in.readUTF();
                    }
                    langMenu = new Menu(null, names, 0, true);
                    GameView.showMenu(langMenu, 0);
                }
                catch (Exception exception) {}
            } else {
                GameView.loadTextTable("lang.dat");
                GameView.loadMainMenus();
            }
        } else {
            GameView.loadTextTable("lang.dat");
            GameView.loadMainMenus();
        }
    }

    /**
     * The leading slash makes getResourceAsStream look the name up from the root of the JAR rather
     * than relative to the class.
     */
    private static void loadTextTable(String resource) {
        readTextTable(new StringBuffer().append("/").append(resource).toString());
        DemoScreen.showDemoLimit(1);
    }

    public static void buildQuitPrompt() {
        quitPrompt = new Menu(GameView.getString(22), new String[]{GameView.getString(14), GameView.getString(15)}, 0, true);
        quitPrompt.wantsAction = true;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Called when a menu item is chosen, either by the menu or by a second tap in hitTestAreas;
     * menus are told apart by identity.
     */
    public final void onMenuChoice(Menu menu, String item) {
        if (menu == startMenu) {
            GameView.setState(1);
            // Sound is on when the chosen item is the yes string, and turning sound on turns
            // vibration off.
            soundOn = item.equals(GameView.getString(14));
            if (soundOn) {
                vibrate = false;
            }
            BitmapFontCache.loadGlyphs(2);
            BitmapFontCache.loadGlyphs(3);
            if (upsellMode != 0) {
                BitmapFontCache.loadGlyphs(4);
            }
            introSprite = new ImageRegion(65649);
            GameScreen.runCommand(0);
            showBrandSplash();
        } else if (menu == langMenu) {
            // menu.selected indexes langCodes, which was filled in the same order as the menu
            // items.
            GameView.loadTextTable(langCodes[menu.selected]);
            langCodes = null;
            langMenu = null;
            GameView.loadMainMenus();
        } else if (menu == extrasMenu) {
            // Items are matched by their text. String 3 restarts with slideDirection 1 and string
            // 5 with -1, both through state 50; string 9 exits.
            if (item.equals(GameView.getString(3))) {
                slideDirection = 1;
                screenState = 50;
            } else if (item.equals(GameView.getString(5))) {
                slideDirection = -1;
                screenState = 50;
            } else if (item.equals(GameView.getString(9))) {
                GameView.midlet.notifyDestroyed();
            }
        } else if (menu == quitPrompt) {
            // Yes returns the table's bets and closes it; an exception there is printed and the
            // rest of this method still runs.
            if (item.equals(GameView.getString(14))) {
                try {
                    gameState.activeScreen.returnBets();
                    gameState.activeScreen.close();
                    currentMenu = null;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // With no resume state, play resumes through leaveMenu and command 2; otherwise the
            // transition is finished instead.
            if (resumeState == -1) {
                leaveMenu();
                GameScreen.runCommand(2);
            } else {
                GameView.finishTransition(true);
            }
        }
    }

    public final void leaveMenu() {
        // Input is cleared first so the key that chose the item does not carry into play.
        GameView.clearInput();
        // Leaving the quit prompt while a Casino Games (autoplay) table is still running restarts
        // it with the money set to 3000; a town table just carries on.
        if (currentMenu == quitPrompt && gameState.activeScreen != null && !gameState.activeScreen.closed && gameState.activeScreen.autoPlay) {
            gameState.money = 3000;
            Encounter.setChipStacks(gameState.activeScreen.chipStacks, gameState.money);
        }
        currentMenu = null;
        screenState = 100;
    }

    /**
     * Reports whether record 1 holds a non-empty saved state, and discards the loaded data. Any
     * exception, including a null saved state, gives false.
     */
    private static boolean consumeSave() {
        boolean ok = false;
        try {
            GameView.loadRecord(1);
            ok = GameWorld.savedState.length > 0;
            GameWorld.savedState = null;
        }
        catch (Exception exception) {}
        return ok;
    }

    /**
     * The text table is an int count followed by that many UTF strings. If reading stops part way,
     * entries not yet read stay null. If the count itself cannot be read, textTable is left
     * unchanged.
     */
    private static void readTextTable(String resource) {
        try {
            InputStream is = GameView.instance.getClass().getResourceAsStream(resource);
            DataInputStream in = new DataInputStream(is);
            textTable = new String[in.readInt()];
            for (int i = 0; i < textTable.length; ++i) {
                textTable[i] = in.readUTF();
            }
            in.close();
        }
        catch (Exception exception) {}
    }

    /**
     * Replaces only the first occurrence, e.g. replaceFirst("a%b%", "%", "1") gives "a1b%".
     * Without a match, the input is returned as is.
     */
    static String replaceFirst(String haystack, String needle, String replacement) {
        String out;
        int at;
        if ((at = haystack.indexOf(needle)) != -1) {
            out = new StringBuffer().append(haystack.substring(0, at)).append(replacement).append(haystack.substring(at + needle.length())).toString();
        } else {
            out = haystack;
        }
        return out;
    }

    /**
     * Returns where the word starting at index ends, for line wrapping. A CJK character is a word
     * on its own, so index + 1 is returned. Otherwise the end is just past the next space, or the
     * text length, but a CJK character inside the word ends it early.
     */
    static int nextBreak(String text, int index) {
        char c = text.charAt(index);
        int at;
        if (GameView.isCjk(c)) {
            return index + 1;
        }
        // Only index 0 with a space at position 0 can give 0 here, so this skips at most that one
        // leading space.
        while ((at = text.indexOf(32, index)) == 0) {
            ++index;
        }
        int space = at;
        if (at == -1) {
            space = text.length();
        } else {
            ++space;
        }
        // Example: for "ab cd" from 0, the space is at 2, so 3 is returned and the break falls
        // after the space. For "ab" followed by a CJK character, 2 is returned.
        for (int i = index + 1; i < space; ++i) {
            c = text.charAt(i);
            if (!GameView.isCjk(c)) continue;
            return i;
        }
        return space;
    }

    /**
     * Tests three half-open code point ranges; a character in any of them counts as CJK.
     */
    static boolean isCjk(int c) {
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }

    /**
     * Consumes the pressed flags: a true result clears keysPressed, so a second call in the same
     * frame returns false.
     */
    private static boolean wasAnyKeyPressed() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    /**
     * Linear search of keyMap; a code with no entry is returned unchanged.
     */
    private static int mapKey(int code) {
        for (int i = 0; i < keyMap.length; ++i) {
            if (code != keyMap[i][0]) continue;
            return keyMap[i][1];
        }
        return code;
    }

    /**
     * Key codes from keyMap are first folded onto the codes they stand in for, then GameScreen
     * turns the result into the mask handleKeyDown records.
     */
    public final void keyPressed(int code) {
        code = GameView.mapKey(code);
        handleKeyDown(super.mapKeyCode(code));
    }

    /**
     * Records the key mask (keyPressed maps key codes; touch areas pass masks) as both held and
     * newly pressed, and makes it the next cheat input.
     */
    public final void handleKeyDown(int code) {
        try {
            // pendingKey keeps only the latest key, so two presses within one frame leave only the
            // second for cheat matching.
            keysDown |= code;
            pendingKey = code;
            keysPressed |= code;
            fastRepeat = true;
        }
        catch (Exception exception) {}
    }

    /**
     * Any release clears all held keys, not only the released one.
     */
    public final void keyReleased(int code) {
        super.mapKeyCode(GameView.mapKey(code));
        GameView.clearKeys();
    }

    /**
     * keysPressed is left alone, so a key pressed and released within one frame is still seen by
     * wasAnyKeyPressed; the corner shortcuts press and release in one step and depend on this.
     */
    private static void clearKeys() {
        try {
            keysDown = 0;
            repeatCooldown = 0;
            fastRepeat = false;
        }
        catch (Exception exception) {}
    }

    /**
     * Only records the touch; the loop handles it on its next frame.
     */
    public final void pointerPressed(int x, int y) {
        touchHeld = true;
        touchX = x;
        touchY = y;
    }

    /**
     * Drag coordinates are updated only while the world has a drag in progress, marked by dragX
     * not being -1.
     */
    public final void pointerDragged(int x, int y) {
        if (gameState != null && gameState.dragX != -1) {
            gameState.dragX = x;
            gameState.dragY = y;
        }
    }

    /**
     * The release is queued as a touch too, with touchHeld false, so the loop forwards it to the
     * world and hitTestAreas clears keys held by areas.
     */
    public final void pointerReleased(int x, int y) {
        GameView.clearInput();
        touchHeld = false;
        touchX = x;
        touchY = y;
    }

    /**
     * With double buffering, the frame is drawn into backBuffer while bufferReady is false, then
     * marked ready so the repaint below only copies it. serviceRepaints waits until pending paints
     * have run, so the frame is shown before the loop sleeps.
     */
    static void repaintNow() {
        if (doubleBuffer) {
            bufferReady = false;
            instance.paint(backBuffer.getGraphics());
            bufferReady = true;
        }
        instance.repaint();
        instance.serviceRepaints();
    }

    // replaces the PNG's PLTE chunk with the given chunk bytes
    public static byte[] replaceChunk(byte[] data, byte[] replacement) {
        // Without a replacement, the original array itself is returned.
        if (replacement == null) {
            return data;
        }
        // Scans for the PLTE type bytes. If none is found, the default 37 is used, which becomes
        // offset 33 after stepping back over the length: just past the 8-byte signature and the
        // 25-byte IHDR chunk.
        int paletteIdx = 37;
        for (int i = 0; i < data.length - 4; ++i) {
            if (data[i] != 80 || data[i + 1] != 76 || data[i + 2] != 84 || data[i + 3] != 69) continue;
            paletteIdx = i;
            break;
        }
        // paletteIdx now points at the chunk's big-endian length, and the whole chunk is 12 bytes
        // longer than its data (length, type and CRC). For a 16-colour palette with 48 data bytes,
        // 60 bytes are cut and the replacement, which must be a complete chunk, takes their place.
        int chunkLen = (data[paletteIdx -= 4] & 0xFF) << 24 | (data[paletteIdx + 1] & 0xFF) << 16 | (data[paletteIdx + 2] & 0xFF) << 8 | data[paletteIdx + 3] & 0xFF;
        int totalChunk = 12 + chunkLen;
        byte[] out = new byte[data.length - totalChunk + replacement.length];
        System.arraycopy(data, 0, out, 0, paletteIdx);
        System.arraycopy(replacement, 0, out, paletteIdx, replacement.length);
        System.arraycopy(data, paletteIdx + totalChunk, out, paletteIdx + replacement.length, data.length - (paletteIdx + totalChunk));
        return out;
    }

    // swaps one palette colour in a PNG and rewrites the PLTE chunk's CRC
    public static byte[] recolorPixels(byte[] data, int from, int to) {
        // Works on a copy and returns it, or null if anything fails, such as an index running past
        // the end of a malformed array.
        try {
            byte[] out = new byte[data.length];
            System.arraycopy(data, 0, out, 0, data.length);
            // As in replaceChunk, 33 is the usual palette chunk offset when the type bytes are not
            // found; this scan matches only the first three type letters.
            int paletteOff = 33;
            int limit = out.length - 3;
            for (int i = 0; i < limit; ++i) {
                if (out[i] != 80 || out[i + 1] != 76 || out[i + 2] != 84) continue;
                paletteOff = i - 4;
                break;
            }
            int off = paletteOff;
            int length = (out[off] & 0xFF) << 24 | (out[off + 1] & 0xFF) << 16 | (out[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
            int newCrc = -1;
            off += 4;
            // The CRC covers the 4 type bytes and then the data, starting from all ones and
            // inverted at the end, as PNG's CRC-32 requires.
            for (int i = 0; i < 4; ++i) {
                newCrc = GameView.crc32Update(out[off + i], newCrc);
            }
            off += 4;
            // Each palette entry is an RGB triple compared as 0xRRGGBB. For example, from 0xFF0000
            // to 0x00FF00 turns bytes FF 00 00 into 00 FF 00. Every entry, changed or not, is fed
            // to the CRC.
            for (int i = off; i < off + length; i += 3) {
                int color = (out[i] & 0xFF) << 16 | (out[i + 1] & 0xFF) << 8 | out[i + 2] & 0xFF;
                if (color == from) {
                    int r = to >> 16 & 0xFF;
                    int g = to >> 8 & 0xFF;
                    int b = to & 0xFF;
                    out[i] = (byte)r;
                    out[i + 1] = (byte)g;
                    out[i + 2] = (byte)b;
                }
                newCrc = GameView.crc32Update(out[i], newCrc);
                newCrc = GameView.crc32Update(out[i + 1], newCrc);
                newCrc = GameView.crc32Update(out[i + 2], newCrc);
            }
            newCrc = ~newCrc;
            // The new CRC is written big-endian right after the palette data.
            int crcOff = paletteOff + 8 + length;
            out[crcOff] = (byte)(newCrc >> 24);
            out[crcOff + 1] = (byte)(newCrc >> 16);
            out[crcOff + 2] = (byte)(newCrc >> 8);
            out[crcOff + 3] = (byte)newCrc;
            return out;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * One byte of bitwise CRC-32 with the reflected polynomial 0xEDB88320. The byte is XORed into
     * the low bits, then eight shift steps each fold in the polynomial when the bit shifted out
     * was 1.
     */
    private static int crc32Update(byte b, int crc) {
        int c = crc ^ b & 0xFF;
        for (int i = 0; i < 8; ++i) {
            c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
        }
        return c;
    }

    private static boolean isTransitioning() {
        return transitionState != 0;
    }

    /**
     * Acts on the first area containing the point while touchHeld is set and returns true at once,
     * so earlier areas shadow later ones. With touchHeld false it never hits: it clears held keys
     * at each key area and returns false.
     */
    public static boolean hitTestAreas(Vector areas, int x, int y) {
        for (int i = 0; i < areas.size(); ++i) {
            TouchArea area = (TouchArea)areas.elementAt(i);
            if (touchHeld && GameView.pointInRect(x, y, area.x, area.y, area.width, area.height)) {
                // Kind 0 areas press their key mask. Kind 1 group 0 areas are menu rows, and group
                // 1 areas switch the world menu's page.
                if (area.kind == 0) {
                    instance.handleKeyDown(area.code);
                } else if (area.kind == 1) {
                    if (area.group == 0) {
                        // the in-game menu, when open, takes precedence over the screen menu
                        Menu menu;
                        if (GameWorld.instance != null && GameWorld.instance.currentMenu != null) {
                            menu = GameWorld.instance.currentMenu;
                        } else {
                            menu = currentMenu;
                        }
                        // Row areas are relative to the scroll offset: with scrollOffset 3, area
                        // index 1 means item 4. The first tap on a row selects it, and a tap on
                        // the already selected row chooses it. Rows past the item list, and menus
                        // in mode 2, are ignored.
                        if (menu.mode != 2 && menu.scrollOffset + area.index < menu.items.length) {
                            if (menu.selected == menu.scrollOffset + area.index) {
                                // A screen menu goes to onMenuChoice, while the world's menu goes
                                // to its own selectMenuItem.
                                if (menu == currentMenu) {
                                    instance.onMenuChoice(menu, menu.items[menu.scrollOffset + area.index]);
                                } else {
                                    GameWorld.instance.selectMenuItem();
                                }
                            } else {
                                menu.setSelected(menu.scrollOffset + area.index);
                            }
                        }
                    } else if (area.group == 1) {
                        GameWorld.instance.showMenuPage(area.index);
                    }
                }
                return true;
            }
            if (!touchHeld && area.kind == 0) {
                GameView.clearKeys();
            }
        }
        return false;
    }

    /**
     * Throws any Throwable without declaring it, because the cast to T is unchecked and erased, so
     * a checked exception passes through as is. The RuntimeException return type lets callers
     * write throw rethrow(e) so the statement visibly ends the branch.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
