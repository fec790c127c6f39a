/*
 * Runs a MIDP canvas that owns a fixed-rate game thread and a state machine of startup, brand,
 * menu, interruption, demo-limit and play screens, together with key tracking, the string table
 * and the settings record store. The constructor starts run, which reads application properties
 * and packed data once and then, each frame, updates the current state from key bits set by the
 * keyPressed and keyReleased callbacks and repaints. Menus call back into onMenuItem, which
 * changes state through showMenu, goBack, startNewGame and the transition helpers. Most state is
 * static, so the helpers rely on instance being set by the constructor and on strings being loaded
 * before getString is called. Painting either draws directly or, with double buffering, copies an
 * image that repaintNow filled beforehand.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main canvas: game loop, menus, input, strings and saved settings
public final class GameScreen3 extends GameScreen implements Runnable, CommandListener
{
    /**
     * While true, each frame without a transition or interruption screen issues command 2, and
     * polling continues only while that command returns 0.
     */
    private boolean pendingCheck;
    /**
     * Raised by the idle check when two frames are too far apart. The next loop pass lowers it and
     * switches to the interruption screen (state 4).
     */
    public static boolean idleTimedOut;
    public static boolean running;
    public static boolean paused;
    
    /**
     * Refreshed on every checked frame and also by getString, readStringTable, finishTransition
     * and the help popup, so slow loading is not taken as an interruption.
     */
    private static long lastActivityTime;
    /**
     * Sound index replayed through handleCommand(3, ...) when play resumes from state 4. A value
     * of -1 means there is nothing to replay.
     */
    public static int currentSound = -1;
    
    private static boolean vibrationOn = false;
    public static boolean musicOn = true;
    
    private GameScreen2 gameScene;
    
    public static GameMIDletVHUSTLER midlet;
    public static GameScreen3 instance;
    
    public static AnimationFrames[] buttonSprites;
    private static Random random = new Random();
    
    private static int frameCounter;
    private int brandShownAt;
    
    public static AnimationFrames[] hudSprites;
    
    /**
     * Passed to BitmapFont.loadFont during startup.
     */
    private static int stateVersion = 2;
    /**
     * States used here are 0 startup, 2 intro waiting for a key, 4 interrupted, 5 brand images, 10
     * menu or popup, 30 demo limit reached, 50 drop and rebuild the scene, and 100 play. The value
     * is -1 until run starts.
     */
    public static int state = -1;
    public static int menuCommand = -1;
    /**
     * When not -1, closing the new-game and sound menus ends the transition instead of going back.
     */
    public static int pendingAction = -1;
    
    /**
     * State to return to when the interruption screen is dismissed.
     */
    private static int previousState;
    
    /**
     * Set before a screen repaint and cleared by paint; repaintNow spins until it is cleared.
     */
    private static boolean paintPending;
    /**
     * Added to the reported height in sizeChanged.
     */
    private static int canvasOffset = 0;
    private static boolean ignoreNotify = false;
    private static boolean doubleBuffered = false;
    /**
     * Off-screen image the size of the screen. It is created only when doubleBuffered is set and
     * is rebuilt on every size change.
     */
    private static Image backBuffer;
    /**
     * True only after repaintNow has finished drawing into backBuffer. While it is false, paint
     * draws the scene instead of copying the image.
     */
    private static boolean bufferReady;
    
    public static boolean demoEnabled;
    private static String demoUrl;
    private static boolean upsellEnabled;
    private static String upsellUrl;
    private static String wapMenuText;
    private static String wapType;
    /**
     * Demo play time in seconds; 0 means there is no time limit.
     */
    private static int demoTimeLimit = 0;
    public static int demoGameLimit = 0;
    /**
     * Absolute start time of a timed demo round or, after one pause transform, the time already
     * used. A value of 0 means the clock has not started.
     */
    private static long demoStartTime;
    
    /**
     * Number suffix of the next brand image to load. It grows by one for each image attempted.
     */
    private static int brandIndex;
    private static AnimationFrames brandSprite;
    private AnimationFrames introSprite;
    
    private OptionMenu languageMenu;
    /**
     * Resource file names read from multi.dat, parallel by index to the display names in the
     * language menu.
     */
    private String[] languageNames;
    /**
     * Swaps the left and right placement of soft key icons and labels.
     */
    public static boolean softkeysReversed;
    
    public static OptionMenu currentMenu;
    private static OptionMenu optionsMenu;
    private static OptionMenu mainMenu;
    private static OptionMenu helpMenu;
    private static OptionMenu confirmQuitMenu;
    private static OptionMenu confirmResetMenu;
    private static OptionMenu confirmVibrationMenu;
    private static OptionMenu vibrationMenu;
    public static OptionMenu newGameMenu;
    private static OptionMenu settingsMenu;
    private static Actor titleText;
    private static OptionMenu startMenu;
    /**
     * True once a save record holding data is found or written.
     */
    private static boolean hasSaveData = false;
    /**
     * Set when settingsMenu was built with the extra entry (string 5), which moves the music entry
     * down by one place.
     */
    private static boolean extraMenuAdded = false;
    
    public static OptionMenu soundMenu;
    /**
     * Text box shown over the menu in state 10. While it is non-null, the menu neither updates nor
     * paints.
     */
    private static Actor popup = null;
    private static OptionMenu popupReturnMenu = null;
    
    /**
     * String table indexed by id, where entries that were empty in the file are null. It stays
     * null until a language file is read.
     */
    private static String[] strings;
    
    /**
     * Bit set of keys currently down, after mapKeyCode. It is written on the UI thread and read by
     * the game thread.
     */
    private static int keysHeld;
    /**
     * Bits of keys pressed since the last consume. Consuming any one bit clears all of them.
     */
    private static int keysPressed;
    /**
     * True from a press until the first repeat decision, so tryKeyPress can give the first repeat
     * a longer delay.
     */
    private static boolean keyEdge;
    
    /**
     * Milliseconds before tryKeyPress may report the held key again. run lowers it by 50 each
     * frame.
     */
    private static int repeatDelay;
    /**
     * Flipped by every repaintNow call to decide which calls reach the screen.
     */
    private static boolean toggleFlip = false;
    
    /**
     * 0 when no transition is shown and 1 for the loading panel. A value of 2 also lets any key
     * end the transition, and 3, 4 and 5 pick other panel strings.
     */
    private static int transition;
    
    /**
     * Stores the MIDlet and this canvas in static fields for the static helpers, makes the canvas
     * current, and starts the game thread in run.
     */
    public GameScreen3(final GameMIDletVHUSTLER gameMidlet) {
        midlet = gameMidlet;
        instance = this;
        Display.getDisplay(gameMidlet).setCurrent(this);
        new Thread(this).start();
    }
    
    /**
     * Game thread that loops until running is cleared and then shuts the app down. Each pass
     * handles a pending interruption, checks the demo time, updates the current state when not
     * paused, repaints, and sleeps to hold about 50 ms per frame.
     */
    @Override
    public final void run() {
        running = true;
        state = 0;
        lastActivityTime = System.currentTimeMillis();
        while (running) {
            final long frameStart = System.currentTimeMillis();
            try {
                // A flag raised on an earlier frame is handled here, ahead of the state update,
                // and pressed keys are dropped so the interruption screen does not see keys
                // pressed before it.
                if (idleTimedOut) {
                    idleTimedOut = false;
                    keysPressed = 0;
                    // Interruptions are ignored during transitions and while the interruption
                    // screen is already up. Before strings load, only the command is sent and the
                    // state stays as it is.
                    if (state != 4 && transition == 0)
                    {
                        GameScreen.sendCommand(1);
                        if (strings != null) {
                            previousState = state;
                            state = 4;
                        }
                    }
                }
                
                // The limit is in seconds. For example, a limit of 120 ends the demo once 120000
                // ms have passed since demoStartTime. The check runs even while paused.
                if (demoEnabled && demoTimeLimit != 0 && demoStartTime != 0L && System.currentTimeMillis() - demoStartTime >= demoTimeLimit * 1000) {
                    state = 30;
                }
                
                if (!paused) {
                    try {
                        // a gap between frames longer than the threshold counts as an interruption
                        if (GameScreen.idleThreshold > 0) {
                            // For example, with a threshold of 2000, a frame that starts 2500 ms
                            // after the last refresh sets idleTimedOut. The time is refreshed
                            // either way.
                            final long now = System.currentTimeMillis();
                            if (!idleTimedOut && transition == 0 && state != 4) {
                                idleTimedOut = (now - lastActivityTime > GameScreen.idleThreshold);
                            }
                            lastActivityTime = now;
                        }
                        if (this.pendingCheck && transition == 0 && state != 4) {
                            this.pendingCheck = (GameScreen.sendCommand(2) == 0);
                        }
                        // With frames about 50 ms apart, a delay of 400 lasts eight frames and a
                        // delay of 80 lasts two.
                        if (repeatDelay > 0) {
                            repeatDelay = Math.max(0, repeatDelay - 50);
                        }
                        // Transition 2 waits for any key; that key is consumed and input is
                        // cleared.
                        if (transition != 0 && transition == 2 && consumeAnyKey()) {
                            finishTransition(true);
                        }
                        switch (state) {
                            // Startup, which runs once: it reads application properties, allocates
                            // the back buffer, and loads the packed arrays, the font and the
                            // settings, then opens language selection. A non-numeric value throws,
                            // and the frame catch leaves the state at 0, so the step runs again on
                            // the next frame.
                            case 0: {
                                ResourceLoader.saveRecordPlaceholder(1);
                                String value;
                                if ((value = getAppProperty2("Glu-Canvas-Variance")) != null) {
                                    canvasOffset = Integer.parseInt(value);
                                }
                                if ((value = getAppProperty2("Glu-Idle-Threshold")) != null) {
                                    GameScreen.idleThreshold = Integer.parseInt(value);
                                }
                                if ((value = getAppProperty2("Glu-Ignore-Notify")) != null) {
                                    ignoreNotify = value.toLowerCase().equals("true");
                                }
                                if ((value = getAppProperty2("Glu-Cheats-Enable")) != null) {
                                    value.toLowerCase().equals("true");
                                }
                                if ((value = getAppProperty2("Glu-Left-Key-Code")) != null) {
                                    GameScreen.leftSoftKey = Integer.parseInt(value);
                                }
                                if ((value = getAppProperty2("Glu-Right-Key-Code")) != null) {
                                    GameScreen.rightSoftKey = Integer.parseInt(value);
                                }
                                if ((value = getAppProperty2("Glu-Back-Key-Code")) != null) {
                                    Integer.parseInt(value);
                                }
                                if ((value = getAppProperty2("Glu-No-Vibration")) != null) {
                                    // The property turns vibration off, so a value of "true"
                                    // stores false.
                                    vibrationOn = !value.toLowerCase().equals("true");
                                }
                                if ((value = getAppProperty2("Glu-Use-Double-Buffer")) != null) {
                                    doubleBuffered = value.toLowerCase().equals("true");
                                }
                                if ((value = getAppProperty2("Glu-Wap-Menu")) != null) {
                                    wapMenuText = value.trim();
                                }
                                if ((value = getAppProperty2("Glu-Wap-Menu")) != null) {
                                    wapMenuText = value.trim();
                                }
                                if ((value = getAppProperty2("Glu-Wap-Type")) != null) {
                                    wapType = value.trim();
                                }
                                // Demo and upsell settings are read only when the menu type
                                // property is "2". A flag given without its URL turns the feature
                                // off.
                                if (wapType != null && wapType.equals("2")) {
                                    final String demoFlag = getAppProperty2("Glu-Demo-Enabled");
                                    final String demoLink = getAppProperty2("Glu-Demo-URL");
                                    if (demoFlag != null && demoLink != null) {
                                        demoEnabled = demoFlag.toLowerCase().equals("true");
                                        demoUrl = demoLink.trim();
                                    }
                                    else {
                                        demoEnabled = false;
                                    }
                                    final String upsellFlag = getAppProperty2("Glu-Upsell-Enabled");
                                    final String upsellLink = getAppProperty2("Glu-Upsell-URL");
                                    if (upsellFlag != null && upsellLink != null) {
                                        upsellEnabled = upsellFlag.toLowerCase().equals("true");
                                        upsellUrl = upsellLink.trim();
                                    }
                                    else {
                                        upsellEnabled = false;
                                    }
                                    if ((value = getAppProperty2("Glu-Demo-Time-Limit")) != null) {
                                        demoTimeLimit = Integer.parseInt(value);
                                    }
                                    if ((value = getAppProperty2("Glu-Demo-Game-Limit")) != null) {
                                        demoGameLimit = Integer.parseInt(value);
                                    }
                                }
                                // sizeChanged recreates the buffer if the canvas size changes
                                // later.
                                if (doubleBuffered) {
                                    (backBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight)).getGraphics();
                                    bufferReady = false;
                                }
                                if ((value = getAppProperty2("Glu-Softkey-Reverse")) != null) {
                                    softkeysReversed = value.toLowerCase().equals("true");
                                }
                                // Shows the loading panel while the heavy loading below runs.
                                transition = 1;
                                repaintNow();
                                hudSprites = new AnimationFrames(30, 0).getFrames(3);
                                final String arraysFile = "arrays.bin";
                                try {
                                    // Records in arrays.bin are read strictly in file order. Calls
                                    // whose results are dropped still have to run to move the
                                    // stream past records not kept here, so adding or removing a
                                    // read shifts every later field.
                                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readPackedResource(arraysFile)));
                                    if (arraysFile == "arrays.bin") {
                                        DataArrays.byteArrayOne = DataArrays.readByteArray(stream);
                                        DataArrays.byteArrayTwo = DataArrays.readByteArray(stream);
                                        DataArrays.byteArrayThree = DataArrays.readByteArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.byteArrayFour = DataArrays.readByteArray(stream);
                                        DataArrays.byteArrayFive = DataArrays.readByteArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.intArrayOne = DataArrays.readIntArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readStringArray(stream);
                                        DataArrays.intArrayTwo = DataArrays.readIntArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.shortArrayOne = DataArrays.readShortArray(stream);
                                        DataArrays.shortTableOne = DataArrays.readShortTable(stream);
                                        DataArrays.byteArraySix = DataArrays.readByteArray(stream);
                                        DataArrays.byteArraySeven = DataArrays.readByteArray(stream);
                                        DataArrays.shortTableTwo = DataArrays.readShortTable(stream);
                                        DataArrays.byteArrayEight = DataArrays.readByteArray(stream);
                                        DataArrays.readStringArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readStringArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readByteTable(stream);
                                        DataArrays.readByteTable(stream);
                                        DataArrays.byteTableOne = DataArrays.readByteTable(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.shortArrayTwo = DataArrays.readShortArray(stream);
                                        DataArrays.readIntArray(stream);
                                        DataArrays.readStringArray(stream);
                                        DataArrays.readIntArray(stream);
                                        DataArrays.readShortArray(stream);
                                        DataArrays.readShortArray(stream);
                                        DataArrays.readStringArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.readByteArray(stream);
                                        DataArrays.intTableOne = DataArrays.readIntTable(stream);
                                        DataArrays.shortArrayThree = DataArrays.readShortArray(stream);
                                        DataArrays.byteArrayNine = DataArrays.readByteArray(stream);
                                    }
                                    stream.close();
                                }
                                catch (Exception ex) {
                                    // A read failure is reported, and the arrays from the failed
                                    // record onward stay unset.
                                    ErrorReporter.report(ex);
                                }
                                try {
                                    GameScreen.sendCommand(1, "1");
                                }
                                catch (Exception ex) {}
                                BitmapFont.loadFont(stateVersion);
                                try {
                                    final RecordStore store;
                                    // A new store gets three default records written in slot
                                    // order, so slot n lands at record id n + 1, the id that
                                    // saveRecord and loadRecord use.
                                    if ((store = RecordStore.openRecordStore("vegas_hustler_s40v1", true)).getNumRecords() == 0) {
                                        store.closeRecordStore();
                                        saveRecord(0);
                                        saveRecord(1);
                                        saveRecord(2);
                                    }
                                    else {
                                        store.closeRecordStore();
                                    }
                                }
                                catch (Exception ex) {}
                                // Restores the music and vibration flags from slot 0 before the
                                // first menu reads musicOn.
                                loadRecord(0);
                                this.loadLanguage();
                                // Language selection only opens a menu and returns, so the loading
                                // panel is cleared here and state 10 takes over.
                                finishTransition(true);
                                break;
                            }
                            // Intro screen: any key drops the intro image and opens the title
                            // menu.
                            case 2: {
                                if (consumeAnyKey()) {
                                    this.introSprite = null;
                                    showMenu(settingsMenu, 0);
                                    break;
                                }
                                break;
                            }
                            // Interruption screen: any key restores the saved state.
                            case 4: {
                                if (consumeAnyKey()) {
                                    clearInput();
                                    state = previousState;
                                    
                                    // Same transform as in hideNotify, now - demoStartTime.
                                    // Applied once on hide and once here, it turns the start time
                                    // into the time used and then back into a start moved forward
                                    // by the pause. For example, a start of 10000 hidden at 25000
                                    // gives 15000, and resuming at 40000 gives 25000, so 15000 ms
                                    // still count as used.
                                    if (demoEnabled && demoTimeLimit != 0 && demoStartTime != 0L)
                                    {
                                        demoStartTime = System.currentTimeMillis() - demoStartTime;
                                    }
                                    // In state 10, a full-screen menu is an in-game menu over
                                    // paused play, so the sound is not restarted there.
                                    if (currentSound != -1 && (state != 10 || currentMenu == null || !currentMenu.fullScreen)) {
                                        GameScreen.handleCommand(3, new int[] { currentSound });
                                    }
                                    if (this.gameScene != null) {
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            // Each brand image stays until key bits 16 or 64 are pressed or 3000
                            // ms pass, and showBrand then loads the next one.
                            case 5: {
                                // Both times are cut to int. The difference still comes out right
                                // for intervals this short, because int subtraction wraps the same
                                // way on both values.
                                if (anyPressed() || (int)System.currentTimeMillis() - this.brandShownAt > 3000) {
                                    this.showBrand();
                                    break;
                                }
                                break;
                            }
                            // Menu state, where key bit 128 acts as back. A popup returns to the
                            // menu it covered, and mainMenu goes to soundMenu when full screen or
                            // to settingsMenu otherwise. helpMenu goes to mainMenu, and other
                            // menus ignore the key here.
                            case 10: {
                                if (popup != null) {
                                    popup.update();
                                    if (consumePress(128)) {
                                        showMenu(popupReturnMenu, 0);
                                        popup = null;
                                        break;
                                    }
                                    break;
                                } else {
                                    currentMenu.update();
                                    if (consumePress(128)) {
                                        if (currentMenu == mainMenu) {
                                            if (currentMenu.fullScreen)
                                            {
                                                showMenu(soundMenu, 0);
                                                break;
                                            }
                                            
                                            showMenu(settingsMenu, 0);
                                            break;
                                        }
                                        else if (currentMenu == helpMenu)
                                        {
                                            showMenu(mainMenu, 0);
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                            // Demo limit screen: key bits 16 or 64 open the demo URL through
                            // command 0, and holding bit 128 ends the game loop.
                            case 30: {
                                titleText.update();
                                if (anyPressed()) {
                                    GameScreen.sendCommand(0, demoUrl);
                                }
                                if (isHeld(128)) {
                                    running = false;
                                    break;
                                }
                                break;
                            }
                            // Drops every reference to the old scene and requests collection
                            // before building a new one, so the old scene can be freed before the
                            // new one is allocated.
                            case 50: {
                                Actor.game = null;
                                GameScreen2.instance = null;
                                this.gameScene = null;
                                System.gc();
                                this.startNewGame();
                                break;
                            }
                            // Play state. A shown message blocks other play input. Otherwise key
                            // bit 4096 opens help for the current table position, the score
                            // display eases, and either the table or the pre-table timer and menu
                            // are updated.
                            case 100: {
                                final GameScreen2 scene = this.gameScene;
                                // offsetY is rebuilt each frame: bit 1 is set while a paused
                                // message waits for dismissal, and bit 2 while another message
                                // waits.
                                GameScreen2.offsetY = 0;
                                if (scene.message != null) {
                                    scene.message.update();
                                    if (scene.message.isAtTarget()) {
                                        // A paused help message closes only on bits 128 or 4096.
                                        // Other messages close on bits 16 or 64.
                                        if (scene.paused && (consumePress(128) || consumePress(4096)) || !scene.paused && anyPressed()) {
                                            clearInput();
                                            scene.message = null;
                                            scene.paused = false;
                                        }
                                        else if (scene.paused) {
                                            GameScreen2.offsetY |= 0x1;
                                        }
                                        else {
                                            GameScreen2.offsetY |= 0x2;
                                        }
                                    }
                                    break;
                                }
                                // Help text depends on hud.mode and position. Mode 0 uses strings
                                // 232 and 233 at positions 100 and 0, mode 1 describes the
                                // selected roulette bet, and other modes look up shortArrayTwo.
                                // With no match, helpText stays null.
                                if (consumePress(4096)) {
                                    scene.paused = true;
                                    String helpText = null;
                                    if (scene.mode == 1) {
                                        final int mode = scene.hud.mode;
                                        final int position = scene.hud.position;
                                        if (mode == 0) {
                                            if (position == 100) {
                                                helpText = getString(232);
                                            }
                                            else if (position == 0) {
                                                helpText = getString(233);
                                            }
                                        }
                                        else if (position == 100) {
                                            final int currentIndex = scene.hud.currentIndex;
                                            if (mode == 1) {
                                                if (RouletteScreen.currentSelection != -1) {
                                                    helpText = getString(237);
                                                }
                                                else {
                                                    final StringBuffer sb = new StringBuffer();
                                                    if (currentIndex == 129) {
                                                        sb.append(getString(234));
                                                    }
                                                    else if (currentIndex == 130) {
                                                        sb.append(getString(235));
                                                    }
                                                    else {
                                                        // Entries from index 6 onward are listed, separated
                                                        // by commas. For example, a row whose entries from
                                                        // index 6 are 4, 5 and 6 gives "4, 5, 6".
                                                        for (int i = 6; i < DataArrays.shortTableOne[currentIndex].length; ++i) {
                                                            sb.append(DataArrays.shortTableOne[currentIndex][i]);
                                                            if (i < DataArrays.shortTableOne[currentIndex].length - 1) {
                                                                sb.append(", ");
                                                            }
                                                        }
                                                    }
                                                    sb.append("\n");
                                                    // The payout is written as N:1 and placed into
                                                    // string 236 at its %U token.
                                                    sb.append(formatString(236, new String[] { new StringBuffer().append(RouletteScreen.getPayout(currentIndex)).append(":1").toString() }));
                                                    helpText = sb.toString();
                                                }
                                            }
                                            else {
                                                // Indices 39 and 40 insert 6 and 8 into string 240.
                                                // Elsewhere, a -1 in shortArrayTwo means there is no
                                                // help, and showMessage receives null.
                                                helpText = ((currentIndex == 39) ? formatString(240, new String[] { "6" }) : ((currentIndex == 40) ? formatString(240, new String[] { "8" }) : ((DataArrays.shortArrayTwo[currentIndex] == -1) ? null : getString(DataArrays.shortArrayTwo[currentIndex]))));
                                            }
                                        }
                                    }
                                    scene.showMessage(helpText);
                                }
                                // Moves the shown score a third of the way each frame and snaps
                                // when the step rounds to 0. For example, going from 90 toward 100
                                // it shows 93, 95, 96, 97, 98 and then 100.
                                final int step = (scene.score - scene.displayScore) / 3;
                                if (scene.score != scene.displayScore && step == 0) {
                                    scene.displayScore = scene.score;
                                }
                                else {
                                    scene.displayScore += step;
                                }
                                if (scene.mode == 1) {
                                    scene.hud.update();
                                    break;
                                }
                                // timer counts frames. onMenuItem sets it to 1, so the table is
                                // built on the next frame with gold taken from the chosen item (0,
                                // 1 or 2).
                                if (scene.timer > 0 && --scene.timer <= 0) {
                                    final int gold = scene.gold;
                                    transition = 1;
                                    repaintNow();
                                    GameScreen.sendCommand(1);
                                    scene.hud = new CrapsTable(scene, gold);
                                    scene.mode = 1;
                                    System.gc();
                                    GameScreen.handleCommand(3, new int[] { 2 });
                                    finishTransition(true);
                                    break;
                                }
                                if (scene.menu != null) {
                                    scene.menu.update();
                                }
                                // A pending state request saves scene state 1 behind the loading
                                // panel. Input is kept, not cleared, when the panel closes.
                                if (scene.pendingState != -1) {
                                    transition = 1;
                                    repaintNow();
                                    scene.saveState(1);
                                    finishTransition(false);
                                    scene.pendingState = -1;
                                    break;
                                }
                                break;
                            }
                        }
                        // Skipped when the update throws, but the repaint below still runs.
                        ++frameCounter;
                    }
                    catch (Exception ex) {}
                    repaintNow();
                }
                final long elapsed;
                // Aims for 50 ms per frame. A 20 ms frame sleeps 30 ms, and a frame of 45 ms or
                // more still sleeps 5 ms so other threads get time.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 45) {
                    Thread.sleep(50 - elapsed);
                }
                else {
                    Thread.sleep(5L);
                }
            }
            catch (Exception ex2) {}
        }
        
        // Reached only after a menu or the demo screen clears running; the app then destroys
        // itself.
        GameScreen.sendCommand(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
    
    /**
     * Called by the system and by repaintNow. With a ready back buffer, it only clears to black
     * and copies the image at the top-left (anchor 20 is TOP | LEFT). Otherwise it draws the
     * transition panel or the current state, and super.paint draws over the result.
     */
    @Override
    public final void paint(final Graphics graphics) {
        if (doubleBuffered && bufferReady) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
            graphics.drawImage(backBuffer, 0, 0, 20);
            paintPending = false;
        }
        else {
            try {
                if (transition != 0) {
                    fillScreen(graphics, 0);
                    String text = null;
                    if (strings == null) {
                        graphics.setColor(16777215);
                        // Anchor 65 is HCENTER | BASELINE. The dots are shown before strings
                        // exist, when no panel text can be looked up.
                        graphics.drawString("...", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 65);
                    }
                    else if (transition == 3) {
                        text = getString(18);
                    }
                    else if (transition == 4) {
                        text = getString(19);
                    }
                    else if (transition == 5) {
                        text = getString(20);
                    }
                    else {
                        text = getString(17);
                    }
                    if (strings != null) {
                        GameScreen2.drawPanel(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[] { text }, 1, 0, 3, -1, true, -1);
                    }
                }
                else {
                    switch (state) {
                        case 2: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            this.introSprite.draw(graphics, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                            if (demoEnabled) {
                                GameScreen2.drawPanel(graphics, GameScreen.screenWidth / 2, 3 * GameScreen.screenHeight / 4 - 14, -1, -1, new String[] { getString(901) }, 1, 0, 17, -1, true, -1);
                            }
                            // The 4 bit of frameCounter flips every four frames, so at 50 ms per
                            // frame the prompt blinks about 200 ms on and 200 ms off.
                            if ((frameCounter & 0x4) != 0x0) {
                                GameScreen2.drawPanel(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight - 3, -1, -1, new String[] { getString(23) }, 1, 0, 33, -1, true, -1);
                            }
                            break;
                        }
                        case 4: {
                            fillScreen(graphics, 0);
                            GameScreen2.drawPanel(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[] { getString(23) }, 1, 0, 3, -1, true, -1);
                            break;
                        }
                        case 5: {
                            fillScreen(graphics, 0);
                            // brandSprite can be null between images, and the screen is then left
                            // black.
                            if (brandSprite != null) {
                                brandSprite.draw(graphics, GameScreen.screenWidth - brandSprite.width >> 1, GameScreen.screenHeight - brandSprite.height >> 1);
                            }
                            drawSoftkeys(graphics, 8);
                            break;
                        }
                        case 10: {
                            // The back icon is drawn for popups and for mainMenu and helpMenu.
                            boolean backShown = false;
                            if (popup != null) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                popup.paint(graphics, 0, 0);
                                backShown = true;
                            }
                            else {
                                currentMenu.paint(graphics);
                                if (currentMenu == mainMenu) {
                                    backShown = true;
                                }
                                else if (currentMenu == helpMenu) {
                                    backShown = true;
                                }
                            }
                            if (backShown) {
                                drawSoftkeys(graphics, 1);
                                break;
                            }
                            break;
                        }
                        case 30: {
                            fillScreen(graphics, 16777215);
                            titleText.paint(graphics, 0, 0);
                            // Labels 908 and 909 sit in the bottom corners and swap sides when
                            // softkeysReversed is set.
                            BitmapFont.drawString(2, graphics, getString(908), softkeysReversed ? (GameScreen.screenWidth - 1) : 1, GameScreen.screenHeight - 1, softkeysReversed ? 72 : 68);
                            BitmapFont.drawString(2, graphics, getString(909), softkeysReversed ? 1 : (GameScreen.screenWidth - 1), GameScreen.screenHeight - 1, softkeysReversed ? 68 : 72);
                            break;
                        }
                        case 40: {
                            fillScreen(graphics, 0);
                            if (strings == null) {
                                graphics.setColor(16777215);
                                graphics.drawString("...", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 65);
                            }
                            else {
                                GameScreen2.drawPanel(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[] { getString(17) }, 1, 0, 3, -1, true, -1);
                            }
                            break;
                        }
                        case 100: {
                            this.gameScene.paint(graphics);
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {}
            // The base class paints after the screen content, and paintPending is cleared even if
            // drawing threw.
            super.paint(graphics);
            paintPending = false;
        }
    }
    
    /**
     * Canvas callback that stores the new size, with the configured offset added to the height,
     * and rebuilds the back buffer at that size.
     */
    @Override
    public final void sizeChanged(final int screenWidth, final int screenHeight) {
        GameScreen.screenWidth = screenWidth;
        GameScreen.screenHeight = screenHeight + canvasOffset;
        if (doubleBuffered) {
            (backBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight)).getGraphics();
            bufferReady = false;
        }
    }
    
    /**
     * Unless notify callbacks are ignored, pauses the MIDlet and turns a running demo start time
     * into time used. The matching transform is applied when state 4 resumes.
     */
    @Override
    public final void hideNotify() {
        if (!ignoreNotify) {
            midlet.pauseApp();
            if (demoEnabled && demoTimeLimit != 0 && demoStartTime != 0L)
            {
                demoStartTime = System.currentTimeMillis() - demoStartTime;
            }
        }
    }
    
    /**
     * Unless notify callbacks are ignored, pauses and then restarts the MIDlet.
     */
    @Override
    public final void showNotify() {
        if (!ignoreNotify) {
            midlet.pauseApp();
            midlet.startApp();
        }
    }
    
    /**
     * Sends command 1 and releases any old scene before allocating the new one. It then enters
     * play (state 100) and clears the transition and input.
     */
    private void startNewGame() {
        GameScreen.sendCommand(1);
        if (this.gameScene != null) {
            this.gameScene = null;
            System.gc();
        }
        state = 100;
        this.gameScene = new GameScreen2();
        finishTransition(true);
    }
    
    /**
     * Loads the next brand image, brand<N>.png, and shows it in state 5. When an image is missing
     * or fails to load, it goes to the intro screen instead. For example, with brand0.png and
     * brand1.png present, three calls show two images and then state 2.
     */
    private void showBrand() {
        // The loading panel is shown only when entering state 5, not between images.
        if (state != 5) {
            transition = 1;
            repaintNow();
        }
        boolean failed = false;
        try {
            brandSprite = null;
            byte[] data;
            if ((data = ResourceLoader.readResource("brand" + brandIndex + ".png")) != null) {
                brandSprite = new AnimationFrames(data);
            }
            if (brandSprite == null) failed = true;
            ++brandIndex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
        }
        if (failed) {
            brandSprite = null;
            clearInput();
            state = 2;
            return;
        }
        // On the first image only, this enters state 5, ends the transition and issues
        // handleCommand(3, {0}).
        if (state != 5) {
            state = 5;
            finishTransition(true);
            GameScreen.handleCommand(3, new int[] { 0 });
        }
        if (brandSprite != null) {
            // The 3000 ms timer in state 5 counts from here.
            this.brandShownAt = (int)System.currentTimeMillis();
        }
        clearInput();
    }
    
    /**
     * Fills only the current clip area, not the whole screen.
     */
    public static void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }
    
    /**
     * Called once strings are loaded. It issues command 1 with string 0, checks the save record,
     * builds every menu and opens optionsMenu with selection 1.
     */
    private static void initMenus() {
        try {
            GameScreen.sendCommand(1, strings[0]);
        }
        catch (Exception ex) {}
        // Must run before buildMenus, which adds entry string 5 only when hasSaveData is set.
        if (hasSaveRecord()) {
            hasSaveData = true;
        }
        buildMenus();
        showMenu(optionsMenu, 1);
    }
    
    /**
     * When the multi-language property is absent or "1", reads multi.dat and shows a language
     * menu, and onMenuItem loads the chosen file later. Any other value is taken as the string
     * file name and loaded at once. multi.dat holds an int count, then that many display names,
     * then the same number of file names, all as UTF strings.
     */
    private void loadLanguage() {
        String setting;
        if ((setting = getAppProperty2("ms-multiLang")) == null) {
            setting = "1";
        }
        if (setting != null) {
            if (setting.equals("1")) {
                try {
                    final byte[] data = ResourceLoader.readResource("multi.dat");
                    final DataInputStream dataInputStream;
                    final String[] displayNames = new String[(dataInputStream = new DataInputStream(new ByteArrayInputStream(data))).readInt()];
                    this.languageNames = new String[displayNames.length];
                    for (int i = 0; i < this.languageNames.length; ++i) {
                        displayNames[i] = dataInputStream.readUTF();
                    }
                    for (int j = 0; j < this.languageNames.length; ++j) {
                        this.languageNames[j] = dataInputStream.readUTF();
                    }
                    this.languageMenu = new OptionMenu(null, displayNames, 0);
                    showMenu(this.languageMenu, 0);
                }
                catch (Exception ex) {}
            }
            else {
                loadStrings(setting);
                initMenus();
            }
        }
        else {
            loadStrings("lang.dat");
            initMenus();
        }
    }
    
    private static void loadStrings(final String fileName) {
        // The name is read as a resource from the root of the application archive.
        readStringTable("/" + fileName);
    }
    
    /**
     * Draws soft key icons in the bottom corners. Bit 1 draws hudSprites[2] on the right, or else
     * bit 4 draws hudSprites[1] on the left, so bit 1 wins when both are set. Bit 2 adds
     * hudSprites[0] on the left, softkeysReversed mirrors every side, and hudSprites must already
     * be loaded by startup.
     */
    public static void drawSoftkeys(final Graphics graphics, final int icons) {
        final int x = GameScreen.screenWidth - hudSprites[0].width - 1;
        final int y = GameScreen.screenHeight - hudSprites[0].height - 1;
        if ((icons & 0x1) != 0x0) {
            hudSprites[2].draw(graphics, softkeysReversed ? 1 : x, y);
        }
        else if ((icons & 0x4) != 0x0) {
            hudSprites[1].draw(graphics, softkeysReversed ? x : 1, y);
        }
        if ((icons & 0x2) != 0x0) {
            hudSprites[0].draw(graphics, softkeysReversed ? x : 1, y);
        }
    }
    
    /**
     * Builds the button sprites and every title and dialog menu from the current strings.
     * settingsMenu holds string 904 if demo is on and 916 if upsell is on. Next comes 910 in demo
     * mode, or 3 followed by 5 when a save exists, then the music label 43 or 44, then 7, 8 and 9.
     * onMenuItem relies on this order to find the music entry.
     */
    private static void buildMenus() {
        final AnimationFrames animationFrames = new AnimationFrames(11, 0);
        (buttonSprites = new AnimationFrames[4])[0] = new AnimationFrames(animationFrames, 0);
        buttonSprites[1] = new AnimationFrames(animationFrames, 1);
        buttonSprites[2] = new AnimationFrames(animationFrames, 6);
        buttonSprites[3] = new AnimationFrames(animationFrames, 7);
        final String[] array = { getString(14), getString(15) };
        final String[] array2 = { getString(915), getString(909) };
        if (wapMenuText != null && wapMenuText.length() > 1) {
            // A property-supplied label longer than one character replaces string 916 before it is
            // used.
            strings[916] = wapMenuText;
        }
        final Vector<String> vector = new Vector<String>();
        if (demoEnabled) {
            vector.addElement(getString(904));
        }
        if (upsellEnabled) {
            vector.addElement(getString(916));
        }
        if (demoEnabled) {
            vector.addElement(getString(910));
        }
        else {
            vector.addElement(getString(3));
            if (hasSaveData) {
                vector.addElement(getString(5));
                extraMenuAdded = true;
            }
        }
        vector.addElement(getString(musicOn ? 43 : 44));
        vector.addElement(getString(7));
        vector.addElement(getString(8));
        vector.addElement(getString(9));
        settingsMenu = new OptionMenu(getString(2), vectorToArray(vector), 0);
        // Fills string 912 for the start menu. With no limits set, the demo gets one game, and a
        // time limit alone uses string 913 with the seconds in place of %U. Both limits together
        // join the two texts with two spaces. For example, time 60 with no game limit gives string
        // 913 with 60 in place of %U.
        if (demoEnabled && demoTimeLimit == 0 && demoGameLimit == 0) {
            demoGameLimit = 1;
            strings[912] = replaceToken(strings[912], "%S", "" + demoGameLimit);
        }
        else if (demoEnabled && demoTimeLimit != 0 && demoGameLimit == 0) {
            strings[912] = replaceToken(strings[913], "%U", "" + demoTimeLimit);
        }
        else if (demoEnabled && demoTimeLimit == 0 && demoGameLimit != 0) {
            strings[912] = replaceToken(strings[912], "%S", "" + demoGameLimit);
        }
        else if (demoEnabled && demoTimeLimit != 0 && demoGameLimit != 0) {
            strings[912] = new StringBuffer().append(replaceToken(strings[912], "%S", "" + demoGameLimit)).append("  ").append(replaceToken(strings[913], "%U", "" + demoTimeLimit)).toString();
        }
        startMenu = new OptionMenu(getString(912), array2, 1);
        new OptionMenu(formatString(902, new String[] { getString(903) }), array, 1);
        // The center is passed shifted left by 8 bits, the same form showPopup uses.
        titleText = GameScreen2.createTextBox(new StringBuffer().append(getString(902)).append("\n\n").append(getString(903)).toString(), GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight / 2 << 8, -1, -1, 1, 3, 2);
        confirmQuitMenu = new OptionMenu(formatString(16, new String[] { getString(9) }), array, 1);
        confirmResetMenu = new OptionMenu(formatString(16, new String[] { getString(923) }), array, 1);
        confirmVibrationMenu = new OptionMenu(formatString(16, new String[] { getString(5) }), array, 1);
        vibrationMenu = new OptionMenu(getString(3), array, 1);
        new OptionMenu(formatString(16, new String[] { getString(4) }), array, 1);
        optionsMenu = new OptionMenu(getString(12), array, 0);
        helpMenu = new OptionMenu(getString(31), new String[] { getString(40), getString(41), getString(42) }, 1);
        final Vector<String> infoItems = new Vector<String>();
        infoItems.addElement(getString(25));
        infoItems.addElement(getString(27));
        infoItems.addElement(getString(31));
        mainMenu = new OptionMenu(getString(7), vectorToArray(infoItems), 1);
    }
    
    /**
     * Builds a yes/no menu (strings 14 and 15) titled by string 22 and marks it full screen as an
     * in-game menu.
     */
    public static void createNewGameMenu() {
        (newGameMenu = new OptionMenu(getString(22), new String[] { getString(14), getString(15) }, 1)).fullScreen = true;
    }
    
    /**
     * Builds the in-game menu with string 11, the music label, string 7 for mainMenu and string
     * 922 for the new game prompt. It marks this menu and the quit, main and help menus full
     * screen, so back handling and sound resume treat them as in-game.
     */
    public static void createSoundMenu() {
        GameScreen.sendCommand(1);
        final Vector<String> vector = new Vector<String>();
        vector.addElement(getString(11));
        vector.addElement(getString(musicOn ? 43 : 44));
        vector.addElement(getString(7));
        vector.addElement(getString(922));
        (soundMenu = new OptionMenu(null, vectorToArray(vector), 0)).fullScreen = true;
        confirmQuitMenu.fullScreen = true;
        mainMenu.fullScreen = true;
        helpMenu.fullScreen = true;
    }
    
    /**
     * Opens a menu in state 10 with the given item selected; null is ignored. Menus with a
     * non-zero style record the menu they were opened from as parentMenu.
     */
    public static void showMenu(final OptionMenu menu, final int selected) {
        if (menu == null) return;
        clearInput();
        // In demo mode, returning to settingsMenu from an ordinary menu opens the demo limit
        // screen (state 30) instead. Opening it from optionsMenu or mainMenu, or while a popup is
        // up, still shows the menu.
        if (demoEnabled && currentMenu != optionsMenu && popup == null && currentMenu != mainMenu && menu == settingsMenu) {
            state = 30;
        }
        else {
            if (menu.style != 0) {
                menu.parentMenu = currentMenu;
            }
            currentMenu = menu;
            menu.select(selected);
            state = 10;
        }
    }
    
    /**
     * Shows text as a centered box over the current menu and remembers that menu for the back key;
     * null text is ignored.
     */
    private static void showPopup(final String text) {
        if (text == null) return;
        popupReturnMenu = currentMenu;
        clearInput();
        popup = GameScreen2.createTextBox(text, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight / 2 << 8, -1, -1, 1, 3, 2);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
    }
    
    /**
     * Receives the chosen menu and the chosen item's text. Branches compare the text with string
     * table entries, so items must keep their table strings. The game scene's own menu is checked
     * after the chain.
     */
    public final void onMenuItem(final OptionMenu optionMenu, final String s) {
        if (optionMenu == optionsMenu) {
            transition = 1;
            repaintNow();
            // optionsMenu is the music prompt shown after language choice, and yes (string 14)
            // turns music on.
            musicOn = s.equals(getString(14));
            // The music entry sits after the demo and upsell entries and entry 3, plus one more
            // place when entry 5 exists. For example, with upsell on, no demo and a save, upsell
            // is at 0, entry 3 at 1, entry 5 at 2 and music at 3.
            int leadingItems = 0;
            if (demoEnabled) {
                ++leadingItems;
            }
            if (upsellEnabled) {
                ++leadingItems;
            }
            if (extraMenuAdded) {
                settingsMenu.select(leadingItems + 2);
            }
            else {
                settingsMenu.select(leadingItems + 1);
            }
            if (!musicOn) {
                settingsMenu.setItem(getString(44));
            }
            else {
                settingsMenu.setItem(getString(43));
            }
            settingsMenu.refreshText();
            // Loads the font and the intro image, then starts the brand sequence, which ends at
            // the intro screen.
            BitmapFont.loadFont(2);
            this.introSprite = new AnimationFrames(31);
            GameScreen.sendCommand(0);
            this.showBrand();
        }
        else if (optionMenu == this.languageMenu) {
            // The selected index picks the parallel file name read from multi.dat.
            loadStrings(this.languageNames[optionMenu.selected]);
            this.languageMenu = null;
            this.languageNames = null;
            initMenus();
        }
        else if (optionMenu == newGameMenu) {
            // Yes resets the table and saves scene state 0, except in demo mode, which goes to the
            // demo limit screen instead.
            if (s.equals(getString(14))) {
                this.gameScene.hud.reset();
                this.gameScene.hud.layoutItems();
                if (demoEnabled) {
                    state = 30;
                    return;
                }
                this.gameScene.saveState(0);
                hasSaveData = true;
                // Rebuilding adds entry 5 to settingsMenu now that a save exists.
                if (!extraMenuAdded) {
                    buildMenus();
                }
            }
            // With no pending action, the menu goes back: to soundMenu if it was opened from
            // there, otherwise through goBack.
            if (pendingAction == -1) {
                if (optionMenu.parentMenu == soundMenu) {
                    showMenu(soundMenu, 0);
                }
                else {
                    goBack();
                }
            }
            else {
                finishTransition(true);
            }
        }
        else if (optionMenu == soundMenu) {
            if (s.equals(getString(11))) {
                GameScreen.handleCommand(3, new int[] { 2 });
                if (pendingAction == -1) {
                    goBack();
                }
                else {
                    finishTransition(true);
                }
            }
            else if (s.equals(getString(7))) {
                showMenu(mainMenu, 0);
            }
            else if (s.equals(getString(922))) {
                createNewGameMenu();
                showMenu(newGameMenu, 0);
            }
            // The music item toggles its own label between strings 43 and 44, and the settings
            // menu label stays in step. Its index counts the demo, upsell and save entries.
            if (s.equals(getString(43))) {
                soundMenu.setItem(getString(44));
                musicOn = false;
                if (extraMenuAdded) {
                    settingsMenu.select((demoEnabled ? 1 : 0) + (upsellEnabled ? 1 : 0) + 2);
                }
                else {
                    settingsMenu.select((demoEnabled ? 1 : 0) + (upsellEnabled ? 1 : 0) + 1);
                }
                settingsMenu.setItem(getString(44));
                settingsMenu.refreshText();
            }
            else if (s.equals(getString(44))) {
                soundMenu.setItem(getString(43));
                musicOn = true;
                GameScreen.handleCommand(3, new int[] { 8 });
                if (extraMenuAdded) {
                    settingsMenu.select((demoEnabled ? 1 : 0) + (upsellEnabled ? 1 : 0) + 2);
                }
                else {
                    settingsMenu.select((demoEnabled ? 1 : 0) + (upsellEnabled ? 1 : 0) + 1);
                }
                settingsMenu.setItem(getString(43));
                settingsMenu.refreshText();
            }
            soundMenu.refreshText();
            if (!musicOn) {
                GameScreen.sendCommand(1);
            }
        }
        else if (optionMenu == settingsMenu) {
            // Link items 904 and 916 open their URLs through command 0, and failures are ignored.
            if (s.equals(getString(904))) {
                try {
                    GameScreen.sendCommand(0, demoUrl);
                }
                catch (Exception ex) {}
            }
            if (s.equals(getString(916))) {
                try {
                    GameScreen.sendCommand(0, upsellUrl);
                }
                catch (Exception ex2) {}
            }
            if (s.equals(getString(910))) {
                showMenu(startMenu, 0);
            }
            if (s.equals(getString(3))) {
                showMenu(vibrationMenu, 0);
            }
            else if (s.equals(getString(5))) {
                showMenu(confirmVibrationMenu, 0);
            }
            else if (s.equals(getString(7))) {
                mainMenu.fullScreen = false;
                helpMenu.fullScreen = false;
                showMenu(mainMenu, 0);
            }
            else if (s.equals(getString(8))) {
                // The popup shows string 24 with string 1 and the MIDlet-Version property in its
                // %U tokens.
                showPopup(formatString(24, new String[] { getString(1), getAppProperty2("MIDlet-Version") }));
            }
            else if (s.equals(getString(9))) {
                confirmQuitMenu.fullScreen = false;
                showMenu(confirmQuitMenu, 0);
            }
            if (s.equals(getString(43))) {
                settingsMenu.setItem(getString(44));
                musicOn = false;
            }
            else if (s.equals(getString(44))) {
                settingsMenu.setItem(getString(43));
                musicOn = true;
            }
            settingsMenu.refreshText();
            // Every choice from settingsMenu ends by sending command 2 when music is on and
            // command 1 when it is off.
            if (musicOn) {
                GameScreen.sendCommand(2);
            }
            else {
                GameScreen.sendCommand(1);
            }
        }
        else if (optionMenu == startMenu) {
            if (s.equals(getString(915))) {
                menuCommand = 0;
                startNewGame();
            }
            else if (s.equals(getString(909))) {
                running = false;
            }
        }
        else if (optionMenu == confirmVibrationMenu) {
            // Yes starts a game, leaving menuCommand at -1 when a save record exists and at 0
            // otherwise.
            if (s.equals(getString(14))) {
                if (hasSaveRecord()) {
                    menuCommand = -1;
                }
                else {
                    menuCommand = 0;
                }
                startNewGame();
            }
            else if (s.equals(getString(15))) {
                showMenu(settingsMenu, 0);
            }
        }
        else if (optionMenu == vibrationMenu) {
            if (s.equals(getString(14))) {
                menuCommand = 0;
                startNewGame();
            }
            else if (s.equals(getString(15))) {
                showMenu(settingsMenu, 0);
            }
        }
        else if (optionMenu == confirmQuitMenu) {
            if (s.equals(getString(14))) {
                running = false;
            }
            else if (s.equals(getString(15))) {
                showMenu(settingsMenu, 0);
            }
        }
        else if (optionMenu == confirmResetMenu) {
            if (s.equals(getString(14))) {
                settingsMenu.fullScreen = false;
                showMenu(settingsMenu, 0);
                GameScreen.handleCommand(3, new int[] { 0 });
            }
            else if (s.equals(getString(15))) {
                // No returns to the scene's menu in the play state.
                currentMenu = this.gameScene.menu;
                state = 100;
            }
        }
        else if (optionMenu == mainMenu) {
            if (s.equals(getString(25))) {
                showPopup(getString(920));
            }
            else if (s.equals(getString(27))) {
                showPopup(formatString(921, new String[] { "*" }));
            }
            else if (s.equals(getString(31))) {
                showMenu(helpMenu, 0);
            }
        }
        else if (optionMenu == helpMenu) {
            final Vector<String> vector = new Vector<String>();
            // Help pages are chosen by the selected item. Each page joins its strings with newline
            // entries, and its last line fills %U tokens in order.
            if (optionMenu.selected == 0) {
                vector.addElement(getString(340));
                vector.addElement("\n");
                vector.addElement(getString(341));
                vector.addElement("\n");
                vector.addElement(formatString(342, new String[] { getString(50), getString(49), getString(48), getString(47), new StringBuffer().append(GameScreen.getProgressText()).append("/").append(GameScreen.getSoundLabel()).toString() }));
            }
            else if (optionMenu.selected == 1) {
                vector.addElement(getString(328));
                vector.addElement("\n");
                vector.addElement(getString(329));
                vector.addElement("\n");
                vector.addElement(getString(330));
                vector.addElement("\n");
                vector.addElement(formatString(331, new String[] { GameScreen.getProgressText(), "#", GameScreen.getSoundLabel() }));
                vector.addElement("\n");
                vector.addElement(formatString(332, new String[] { getString(49) }));
            }
            else {
                vector.addElement(getString(336));
                vector.addElement("\n");
                vector.addElement(getString(337));
                vector.addElement("\n");
                vector.addElement(getString(338));
                vector.addElement("\n");
                vector.addElement(formatString(339, new String[] { GameScreen.getProgressText(), "#", GameScreen.getSoundLabel() }));
            }
            final String helpText = joinVector(vector);
            // The timestamps around popup creation keep the wrapping of long text from being taken
            // as an idle gap.
            lastActivityTime = System.currentTimeMillis();
            showPopup(helpText);
            lastActivityTime = System.currentTimeMillis();
        }
        // Items 40, 41 and 42 of the scene menu start the table on the next frame with gold 0, 1
        // or 2 and, in a timed demo, start the demo clock. Item 923 asks to confirm a reset.
        if (this.gameScene != null && optionMenu == this.gameScene.menu) {
            if (s.equals(getString(40))) {
                if (demoEnabled && demoTimeLimit != 0) {
                    demoStartTime = System.currentTimeMillis();
                }
                this.gameScene.timer = 1;
                this.gameScene.gold = 0;
            }
            else if (s.equals(getString(41))) {
                if (demoEnabled && demoTimeLimit != 0) {
                    demoStartTime = System.currentTimeMillis();
                }
                this.gameScene.timer = 1;
                this.gameScene.gold = 1;
            }
            else if (s.equals(getString(42))) {
                if (demoEnabled && demoTimeLimit != 0) {
                    demoStartTime = System.currentTimeMillis();
                }
                this.gameScene.timer = 1;
                this.gameScene.gold = 2;
            }
            else if (s.equals(getString(923))) {
                showMenu(confirmResetMenu, 0);
            }
        }
    }
    
    /**
     * Steps back from in-game submenus, from mainMenu to soundMenu and from helpMenu to mainMenu.
     * From any other menu it resumes play with handleCommand(3, {2}) and no current menu.
     */
    public static void goBack() {
        clearInput();
        if (currentMenu == mainMenu) {
            showMenu(soundMenu, 0);
        }
        else if (currentMenu == helpMenu) {
            showMenu(mainMenu, 0);
        }
        else {
            GameScreen.handleCommand(3, new int[] { 2 });
            state = 100;
            currentMenu = null;
        }
    }
    
    /**
     * Writes one slot to the record store and returns false on any failure. Slot 0 holds the music
     * and vibration flags, and slots 1 and 2 hold a short length followed by
     * GameScreen2.savedData, with null written as length 0. The record id is slot + 1.
     */
    public static boolean saveRecord(final int slot) {
        final String name = "vegas_hustler_s40v1";
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream byteArrayOutputStream;
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
            if (slot == 0) {
                dataOutputStream.writeBoolean(musicOn);
                dataOutputStream.writeBoolean(vibrationOn);
            }
            else if (slot == 1 || slot == 2) {
                if (GameScreen2.savedData == null) {
                    dataOutputStream.writeShort(0);
                }
                else {
                    // The length is written as a 16-bit value, so savedData must be shorter than
                    // 32768 bytes to be read back.
                    dataOutputStream.writeShort(GameScreen2.savedData.length);
                    dataOutputStream.write(GameScreen2.savedData);
                }
            }
            final byte[] data = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            // A slot past the end is appended. This gives id slot + 1 only when the earlier slots
            // already exist, as with the in-order writes at startup.
            if (store.getNumRecords() <= slot) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(slot + 1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Reads one slot back into musicOn and vibrationOn, or into GameScreen2.savedData. A missing
     * record leaves the fields as they were, and read errors are ignored.
     */
    public static void loadRecord(final int slot) {
        final String name = "vegas_hustler_s40v1";
        try {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > slot) {
                final byte[] record = store.getRecord(slot + 1);
                final ByteArrayInputStream byteArrayInputStream;
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(record));
                if (slot == 0) {
                    musicOn = dataInputStream.readBoolean();
                    vibrationOn = dataInputStream.readBoolean();
                }
                else if (slot == 1 || slot == 2) {
                    // The length read back sizes the array, and readFully must fill it entirely.
                    GameScreen2.savedData = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(GameScreen2.savedData);
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads slot 1 into GameScreen2.savedData, tests for a non-empty array, then sets savedData to
     * null, so any save held there is dropped. A null array gives false through the caught
     * exception.
     */
    private static boolean hasSaveRecord() {
        boolean found = false;
        try {
            loadRecord(1);
            found = (GameScreen2.savedData.length > 0);
            GameScreen2.savedData = null;
        }
        catch (Exception ex) {}
        return found;
    }
    
    /**
     * Reads an int count and then that many UTF strings. Empty strings are stored as null so that
     * getString can return "" for them.
     */
    private static void readStringTable(final String path) {
        try {
            final DataInputStream dataInputStream;
            strings = new String[(dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(path))).readInt()];
            for (int i = 0; i < strings.length; ++i) {
                String utf = null;
                utf = dataInputStream.readUTF();
                lastActivityTime = System.currentTimeMillis();
                if (utf.compareTo("") == 0) {
                    strings[i] = null;
                }
                else {
                    strings[i] = utf;
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns the string for id, "" for an empty entry, and null when id is at or past the end of
     * the table. It also refreshes lastActivityTime and needs strings to be loaded.
     */
    public static String getString(final int id) {
        lastActivityTime = System.currentTimeMillis();
        if (id < strings.length) {
            final String text;
            if ((text = strings[id]) != null) {
                return text;
            }
            return "";
        }
        return null;
    }
    
    /**
     * Replaces %U tokens in string id with args in order, one token per argument. For example, "%U
     * of %U" with {"3", "5"} gives "3 of 5", and arguments with no token left change nothing.
     */
    public static String formatString(final int id, final String[] args) {
        final String format = new String(getString(id));
        String result;
        if (args.length == 1) {
            result = replaceFirst(format, "%U", args[0]);
        }
        else {
            result = format;
            for (int i = 0; i < args.length; ++i) {
                result = replaceFirst(result, "%U", args[i]);
            }
        }
        return result;
    }
    
    /**
     * Replaces the first occurrence of token only. The string is returned unchanged when token is
     * absent.
     */
    private static String replaceFirst(final String text, final String token, final String replacement) {
        int index = 0;
        String result;
        if ((index = text.indexOf(token)) != -1) {
            result = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + token.length())).toString();
        }
        else {
            result = text;
        }
        return result;
    }
    
    /**
     * Splits text into lines no wider than maxWidth in font 2, breaking after spaces, before wide
     * characters and at newlines. Null or empty text gives a single empty line.
     */
    public static String[] wrapText(final String text, final int maxWidth, final int font) {
        if (text != null && text.length() != 0) {
            final Vector<String> vector = new Vector<String>();
            int lineStart = 0;
            final int length = text.length();
            String line = null;
            int end;
            do {
                end = lineStart;
                final int newline = text.indexOf('\n', end);
                // Adds one wrap unit at a time until the line is too wide, a newline is reached or
                // the text ends. For example, with room for "ab cd" but not "ab cd ef", the text
                // "ab cd ef" gives "ab cd" and "ef".
                do {
                    final int previousEnd = end;
                    final String previousLine = line;
                    end = findWrapPoint(text, end);
                    if (newline > -1 && newline < end) {
                        end = newline;
                    }
                    line = text.substring(lineStart, end).trim();
                    if (BitmapFont.stringWidth(2, line) > maxWidth) {
                        if (previousEnd == lineStart) {
                            // a single word too wide for the line is cut to fit
                            for (int j = line.length() - 1; j > 0; --j) {
                                final String substring = line.substring(0, j);
                                if (BitmapFont.stringWidth(2, substring) <= maxWidth) {
                                    end = previousEnd + j;
                                    line = substring;
                                    break;
                                }
                            }
                            break;
                        }
                        // The line is too wide after more than one unit, so the last unit is
                        // dropped and the line ends before it.
                        end = previousEnd;
                        line = previousLine;
                        break;
                    }
                    // The newline itself is skipped so that the next line starts after it.
                    if (end == newline) {
                        ++end;
                        break;
                    }
                } while (end < length);
                vector.addElement(line);
                lineStart = end;
            } while (end < length);
            final String[] result = new String[vector.size()];
            vector.copyInto(result);
            return result;
        }
        return new String[] { "" };
    }
    
    /**
     * Returns the end of the next wrap unit from index. That is one character if it is wide;
     * otherwise the position just after the next space, keeping the space for trim to remove. With
     * no space left it is the text end, and an earlier wide character ends the unit first.
     */
    private static int findWrapPoint(final String text, int index) {
        if (isWideChar(text.charAt(index))) {
            return index + 1;
        }
        int space;
        // Only a space at position 0 makes indexOf return 0, so this skips a single leading space
        // when starting at index 0.
        while ((space = text.indexOf(' ', index)) == 0) {
            ++index;
        }
        int end = space;
        if (space == -1) {
            end = text.length();
        }
        else {
            ++end;
        }
        for (int i = index + 1; i < end; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }
    
    // CJK and full-width characters may break a line anywhere
    private static boolean isWideChar(final int c) {
        // The wide ranges are 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF, each upper
        // bound included.
        if ((c < 11904 || c >= 44032) && (c < 63744 || c >= 64256) && (c < 65280 || c >= 65504)) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads a JAD or manifest property through the MIDlet, trimmed, or returns null when it is
     * absent.
     */
    private static String getAppProperty2(final String key) {
        final String value;
        if ((value = midlet.getAppProperty(key)) != null) {
            return value.trim();
        }
        return null;
    }
    
    /**
     * The remainder keeps the sign of the random int, so this returns -1, 0 or 1.
     */
    public static int randomSign() {
        return random.nextInt() % 2;
    }
    
    public static int randomInt(final int bound) {
        // Math.abs of the remainder keeps the result in 0..n-1. For example, -7 % 5 gives -2,
        // which becomes 2. bound must not be 0.
        return Math.abs(random.nextInt() % bound);
    }
    
    public static boolean isHeld(final int keys) {
        return (keysHeld & keys) != 0x0;
    }
    
    /**
     * Auto-repeat for held keys, which returns true when any of keys is down and no delay is
     * pending. The first true after a press sets a 400 ms delay and later ones 80 ms. With one
     * call per frame, a held key fires at once, again eight frames later, and then every second
     * frame.
     */
    public static boolean tryKeyPress(final int keys) {
        if (repeatDelay == 0) {
            final boolean held;
            if (held = isHeld(keys)) {
                if (keyEdge) {
                    repeatDelay = 400;
                    keyEdge = false;
                }
                else {
                    repeatDelay = 80;
                }
            }
            return held;
        }
        return false;
    }
    
    /**
     * A failed test clears nothing, so consumePress(128) || consumePress(4096) tests both bits
     * before anything is cleared.
     */
    public static boolean consumePress(final int keys) {
        if ((keysPressed & keys) != 0x0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }
    
    public static boolean anyPressed() {
        return consumePress(16) || consumePress(64);
    }
    
    /**
     * True, clearing all pressed bits, when any key was pressed since the last consume.
     */
    private static boolean consumeAnyKey() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Forgets held and pressed keys and any repeat delay, so keys pressed before a screen change
     * do not act on the new screen.
     */
    public static void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        repeatDelay = 0;
        keyEdge = false;
    }
    
    /**
     * Releases only bit 16 from the held set, since 0xFFFFFFEF has every bit but 16, and resets
     * the first-repeat flag. Pressed bits stay.
     */
    public static void clearFireKey() {
        keysHeld &= 0xFFFFFFEF;
        keyEdge = false;
    }
    
    /**
     * System key callback on the UI thread that maps the key code to bits and marks them held and
     * pressed.
     */
    public final synchronized void keyPressed(final int keyCode) {
        pressKey(this.mapKeyCode(keyCode));
    }
    
    private static synchronized void pressKey(final int keys) {
        try {
            keysHeld |= keys;
            keysPressed |= keys;
            keyEdge = true;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Clears the held bits and the repeat delay. Pressed bits stay until they are consumed.
     */
    public final synchronized void keyReleased(final int keyCode) {
        releaseKey(this.mapKeyCode(keyCode));
    }
    
    private static synchronized void releaseKey(final int keys) {
        try {
            keysHeld &= ~keys;
            repeatDelay = 0;
            keyEdge = false;
        }
        catch (Exception ex) {}
    }
    
    /**
     * With double buffering, every call redraws into backBuffer first. A call that reaches the
     * screen then requests a repaint, services it, and spins until paint clears paintPending.
     */
    public static void repaintNow() {
        if (doubleBuffered) {
            bufferReady = false;
            // bufferReady stays false during this draw so that paint takes the direct drawing path
            // into the image.
            instance.paint(backBuffer.getGraphics());
            bufferReady = true;
        }
        // only every second call actually repaints the screen
        if (!(toggleFlip = !toggleFlip)) return;
        paintPending = true;
        instance.repaint();
        instance.serviceRepaints();
        while (paintPending) {
            Thread.yield();
        }
    }
    
    private static String[] vectorToArray(final Vector vector) {
        final String[] array = new String[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        return array;
    }
    
    /**
     * Joins with no separator; callers add "\n" entries themselves.
     */
    private static String joinVector(final Vector vector) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < vector.size(); ++i) {
            sb.append((String)vector.elementAt(i));
        }
        return sb.toString();
    }
    
    /**
     * Shows the panel with string 17 and paints at once.
     */
    public static void showLoading() {
        transition = 1;
        repaintNow();
    }
    
    /**
     * Sets the panel value and repaints. Values 3 to 5 choose other texts, and 2 lets any key
     * close the panel.
     */
    public static void setTransition(final int transition) {
        GameScreen3.transition = transition;
        repaintNow();
    }
    
    public static void endTransition() {
        finishTransition(true);
    }
    
    /**
     * Ends the transition, optionally clears input, closes the resource pack, and refreshes the
     * activity time so the loading time is not taken as an idle gap.
     */
    private static void finishTransition(final boolean clearInput) {
        transition = 0;
        if (clearInput) {
            clearInput();
        }
        ResourceLoader.closePack();
        lastActivityTime = System.currentTimeMillis();
    }
    
    public static String formatNumber(final int value) {
        StringBuffer sb;
        // Numbers under four characters come back unchanged. -999 has four characters, but the
        // loop stops before placing a comma after the sign.
        if ((sb = new StringBuffer(new StringBuffer().append("").append(value).toString())).length() < 4) {
            return sb.toString();
        }
        // Commas are inserted from the right every three digits. For example, 1234567 becomes
        // 1,234,567, and -123456 becomes -123,456.
        for (int length = sb.length(), i = length - 3; i > (value < 0 ? 1 : 0); i -= 3) {
            if (i == length - 3) {
                sb.insert(i, ",");
            }
            else {
                sb.insert(i, ",");
            }
        }
        return sb.toString();
    }
    
    /**
     * Writes the count as one byte and then each int. Only the low 8 bits of the count are kept,
     * so the stored count matches only for arrays of up to 255 elements. Null is written as count
     * 0, the same as an empty array, and exceptions are rethrown unchecked.
     */
    public static void writeIntArray(final int[] array, final DataOutputStream dataOutputStream) {
        try {
            if (array == null) {
                dataOutputStream.write(0);
                return;
            }
            dataOutputStream.write(array.length);
            for (int i = 0; i < array.length; ++i) {
                dataOutputStream.writeInt(array[i]);
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Same layout as writeIntArray, with one byte per boolean.
     */
    public static void writeBoolArray(final boolean[] array, final DataOutputStream dataOutputStream) {
        try {
            if (array == null) {
                dataOutputStream.write(0);
                return;
            }
            dataOutputStream.write(array.length);
            for (int i = 0; i < array.length; ++i) {
                dataOutputStream.writeBoolean(array[i]);
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Moves an index by delta inside 0..count-1. Going past either end jumps to the opposite end rather
     * than wrapping by the overshoot. For example, wrapIndex(4, 1, 5) returns 0 and wrapIndex(0,
     * -1, 5) returns 4.
     */
    public static int wrapIndex(final int index, final int delta, final int count) {
        if (index + delta > count - 1) return 0;
        if (index + delta < 0) return count - 1;
        return index + delta;
    }
    
    /**
     * Replaces the first token only. Null text comes back as null, and non-null text without the
     * token makes substring throw.
     */
    private static String replaceToken(String text, final String token, final String replacement) {
        if (text != null) {
            final int index = text.indexOf(token);
            final int length = token.length();
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + length, text.length())).toString();
        }
        return text;
    }
    
    /**
     * Clamps the view origin in pos to the area. With snap false it moves halfway toward the
     * target each call; for example, from 0 toward 10 it goes 5, 7, 8, 9, 10. The width check uses
     * the screen width, not viewWidth. centerY overrides y last.
     */
    public static void layoutPosition(final int[] pos, final int viewWidth, final int viewHeight, final int minX, final int minY, final int targetX, final int targetY, final int areaWidth, final int areaHeight, final boolean snap, final boolean centerY) {
        // The target is clamped into the area before easing: x to 0..areaWidth - viewWidth and y
        // to minY..areaHeight - viewHeight.
        final int x = Math.min(Math.max(targetX, 0), areaWidth - viewWidth);
        final int y = Math.min(Math.max(targetY, minY), areaHeight - viewHeight);
        if (snap) {
            pos[0] = x;
            pos[1] = y;
        }
        else {
            final int dx = (x - pos[0]) / 2;
            final int dy = (y - pos[1]) / 2;
            if (dx == 0 && pos[0] != x) {
                pos[0] = x;
            }
            else {
                pos[0] += dx;
            }
            if (dy == 0 && pos[1] != y) {
                pos[1] = y;
            }
            else {
                pos[1] += dy;
            }
        }
        if (pos[0] < 0) {
            pos[0] = 0;
        }
        else if (pos[0] + GameScreen.screenWidth > areaWidth) {
            pos[0] = areaWidth - GameScreen.screenWidth;
        }
        if (pos[1] < minY) {
            pos[1] = minY;
        }
        else if (pos[1] + viewHeight > areaHeight) {
            pos[1] = areaHeight - viewHeight;
        }
        if (centerY) {
            pos[1] = (areaHeight - viewHeight) / 2;
        }
    }
    
    // passes checked stream exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The return type lets callers write throw rethrow(e), so the compiler treats the call
        // site as ending that path.
        throw (T) thrown;
    }
}
