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

public final class GameView extends GameScreen
        implements Runnable, CommandListener {
    private static char[] scaleChars = new char[]{'C', 'd', (char)133};
    // key sequences (mapped key codes) that trigger the cheats
    private static int[][] cheatSequences = new int[][]{
        {1, 1024, 512, 512, 4, 2, 1024},
        {1024, 512, 2, 512, 1},
        {4, 2, 1024, 2, 512},
        {512, 8, 8, 2, 8, 8, 1, 1, 1}
    };

    private static int cheatIndex = -1;
    private static int cheatStep;
    private static int pendingKey;
    private boolean backPending;
    public static boolean idleTimeout;
    public static boolean running;
    public static boolean suspended;
    private static long lastTickTime;
    public static int pendingAction = -1;
    public static boolean vibrate = true;
    public static boolean newGame = true;
    private GameScreen2 gameState;
    public static GameMIDletVHUSTLER midlet;
    public static GameView instance;
    private static Random random = new Random();
    private static int frameCount;
    private int transitionStart;
    public static Picture[] hudSprites;
    public static int screenState = -1;
    public static int levelStep;
    public static int prevScreen = -1;
    public static int pendingMode = -1;
    public static int accumulator;
    private static int returnScreen;
    private static boolean ignoreNotify;
    public static boolean cheatsEnabled;
    private static boolean doubleBuffer;
    private static Image backBuffer;
    private static boolean bufferReady;
    private static String wapMenu;
    private static String locale;
    private static boolean multiLang;
    public static int fadeTimer = -1;
    private static int brandIndex;
    private static Picture brandImage;
    private Picture introSprite;
    private Menu langMenu;
    private String[] langCodes;
    public static boolean softkeysReversed;
    public static Menu currentMenu;
    public static Menu soundMenu;
    private static Menu startMenu;
    public static Menu mainMenu;
    public static Menu infoMenu;
    public static Menu settingsMenu;
    public static Menu exitConfirm;
    public static Menu soundConfirm;
    public static Menu vibrateConfirm;
    public static Menu wapConfirm;
    public static Menu langSelect;
    public static Menu quitPrompt;
    public static Menu exitMenu;
    public static Menu upsellMenu;
    public static int upsellMode;
    public static String upsellUrl;
    private static String[] textTable;
    private static int keysDown;
    private static int keysPressed;
    private static boolean fastRepeat;
    private static int repeatCooldown;
    // maps QWERTY key codes onto the keypad keys they stand in for
    private static final int[][] keyMap = new int[][]{
        {114, 49}, {101, 49}, {116, 50}, {121, 50}, {105, 51}, {117, 51}, {100, 52},
        {102, 52}, {103, 53}, {104, 53}, {106, 54}, {107, 54}, {99, 55}, {120, 55},
        {98, 56}, {118, 56}, {109, 57}, {110, 57}, {32, 48}, {-3, 42}, {-4, 35}
    };

    public static boolean touchHeld;
    private static int touchX = -1;
    private static int touchY = -1;
    private static int viewState;
    public static int transitionState;
    public static boolean hudHidden;
    public static int transitionTimer;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private Vector touchAreas;
    public static TouchArea fullScreenArea;
    public static TouchArea pauseArea;
    public static TouchArea bottomArea;
    private static TouchArea rightArea;
    public static TouchArea bottomBarArea;
    private static boolean touchConsumed;

    public GameView(GameMIDletVHUSTLER midlet) {
        GameView.midlet = midlet;
        instance = this;
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Game loop. Each pass handles idle detection, pending back presses, transitions, cheat keys
     * and touch, then updates the current screen and repaints. The target frame time is about 60
     * ms. Ending the loop shuts the MIDlet down.
     */
    public final void run() {
        running = true;
        screenState = 0;
        lastTickTime = System.currentTimeMillis();
        while (running) {
            long frameStart = System.currentTimeMillis();
            try {
                long elapsed;
                // An idle timeout clears pending presses and shows the "press a key" screen (state
                // 4), remembering the screen to return to. State 4 is only entered once the text
                // table has loaded.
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
                if (!suspended) {
                    try {
                        GameView view = this;
                        // keyState is used as the idle threshold in milliseconds. A value of 0 or
                        // less turns idle detection off.
                        if (GameScreen.keyState > 0) {
                            long now = System.currentTimeMillis();
                            if (!idleTimeout && viewState == 0 && screenState != 4) {
                                // This measures the time since the previous frame, not since the
                                // last key press. It only trips when a single frame is longer than
                                // the threshold, for example after the app has been suspended.
                                idleTimeout = now - lastTickTime > (long)GameScreen.keyState;
                            }
                            lastTickTime = now;
                        }
                        if (fadeTimer >= 0) {
                            fadeTimer -= 60;
                        }
                        // A back request keeps retrying until command 2 returns 0. On the quit
                        // prompt the request is dropped.
                        if (view.backPending && viewState == 0 && screenState != 4) {
                            if (currentMenu != quitPrompt) {
                                view.backPending = GameScreen.runCommand(2) == 0;
                            } else {
                                view.backPending = false;
                            }
                        }
                        if (repeatCooldown > 0) {
                            repeatCooldown = Math.max(0, repeatCooldown - 60);
                        }
                        if (viewState != 0) {
                            if (viewState == 2 && GameView.wasAnyKeyPressed()) {
                                GameView.finishTransition(true);
                            }
                        } else {
                            // Fade transitions last three frames, then release the selection. A
                            // fade-out (1) clears to state 0; a fade-in (2) stays on black (3).
                            if (transitionState == 1 || transitionState == 2) {
                                if (transitionTimer > 2) {
                                    if (instance.gameState != null) {
                                        instance.gameState.releaseSelection(transitionState);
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
                            // Cheat input is matched one key per frame against the sequences. A
                            // wrong key resets the match. Cheat 0 uses gameState, so it needs a
                            // game to be running.
                            if (cheatsEnabled && !DemoManager.isDemo() && (view.gameState == null || view.gameState.mode != 2) && pendingKey != -1) {
                                if (cheatIndex == -1) {
                                    for (int i = 0; i < cheatSequences.length; ++i) {
                                        // The first sequence whose first key matches is chosen.
                                        // Sequences that share a first key cannot be reached after
                                        // the first one.
                                        if (pendingKey != cheatSequences[i][0]) continue;
                                        cheatIndex = i;
                                        cheatStep = 1;
                                        break;
                                    }
                                } else if (pendingKey == cheatSequences[cheatIndex][cheatStep]) {
                                    if (++cheatStep >= cheatSequences[cheatIndex].length) {
                                        cheatStep = 0;
                                        GameView.resetInput();
                                        if (cheatIndex == 0) {
                                            view.gameState.addMoneyDelta(20000);
                                            view.gameState.addEarnings(40000);
                                            if (view.gameState.encounter != null) {
                                                switch (view.gameState.encounter.kind) {
                                                    case 0:
                                                        view.gameState.stats[2] += 5000;
                                                        break;
                                                    case 1:
                                                        view.gameState.stats[4] += 5000;
                                                        break;
                                                    case 2:
                                                        view.gameState.stats[6] += 5000;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                Encounter.start(view.gameState.encounter.id, view.gameState.money);
                                            }
                                            view.gameState.refreshUnlocks();
                                        } else if (cheatIndex == 1) {
                                            view.gameState.shopPending = true;
                                        } else if (cheatIndex == 2) {
                                            view.gameState.changeHealth(-view.gameState.health);
                                        } else if (cheatIndex == 3) {
                                            view.gameState.selectedActor = -1;
                                            view.gameState.shopOpened = false;
                                            view.gameState.saveState(2);
                                            levelStep = view.gameState.episode + 1;
                                            screenState = 50;
                                        }
                                        GameScreen.vibrate2(50, true);
                                        cheatIndex = -1;
                                    }
                                } else {
                                    cheatIndex = -1;
                                    cheatStep = 0;
                                }
                                pendingKey = -1;
                            }
                            // Touch is handled once per frame, using the latest press or release
                            // coordinates. On menu, demo and game screens, fixed corner and
                            // centre-bottom zones act as keys 42 and 48 and the soft keys.
                            if (touchX != -1) {
                                if (screenState == 10 || screenState == 100 || screenState == 30) {
                                    touchConsumed = false;
                                    if (touchHeld && touchX > GameScreen.screenWidth - 40 && touchY < 20) {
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
                                        instance.keyPressed(GameScreen.rightSoftKey);
                                        touchConsumed = true;
                                    } else if (touchHeld && touchX < 31 && touchY > GameScreen.screenHeight - 46) {
                                        instance.keyPressed(GameScreen.leftSoftKey);
                                        touchConsumed = true;
                                    }
                                }
                                // A touch goes to the game only if no registered touch area, menu
                                // item area or fixed zone took it.
                                if (!GameView.hitTestAreas(view.touchAreas, touchX, touchY) && (screenState != 10 || currentMenu == null || currentMenu.subMenus == null || !GameView.hitTestAreas(currentMenu.subMenus, touchX, touchY)) && view.gameState != null && !touchConsumed) {
                                    view.gameState.handleTouch(touchX, touchY, touchHeld);
                                }
                                touchX = -1;
                                touchY = -1;
                                // Any touch dismisses the "press a key" screen, by acting as the
                                // key with bit 16.
                                if (screenState == 4) {
                                    instance.handleKeyDown(16);
                                    GameView.clearKeys();
                                }
                            }
                            switch (screenState) {
                                // Start-up runs once. It reads the JAD settings, creates the back
                                // buffer, loads the resource tables and text, sets up the record
                                // store, and builds the touch areas.
                                case 0: {
                                    ResourcePack.loadPack(1);
                                    String setting;
                                    // The value is parsed but not stored. A malformed number still
                                    // throws here, and the loop swallows that exception, which
                                    // would stop the rest of this start-up step for that frame.
                                    if ((setting = GameView.getAppSetting("Glu-Canvas-Variance")) != null) {
                                        Integer.parseInt(setting);
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Idle-Threshold")) != null) {
                                        GameScreen.keyState = Integer.parseInt(setting);
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Ignore-Notify")) != null) {
                                        ignoreNotify = setting.toLowerCase().equals("true");
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Cheats-Enable")) != null) {
                                        cheatsEnabled = setting.toLowerCase().equals("true");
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
                                        vibrate = !setting.toLowerCase().equals("true");
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Use-Double-Buffer")) != null) {
                                        doubleBuffer = setting.toLowerCase().equals("true");
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Wap-Menu")) != null) {
                                        wapMenu = setting.trim();
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Locale")) != null) {
                                        // multiLang ends up true for every locale except "multi".
                                        // "multi" switches to loadLanguage, which shows the
                                        // language picker.
                                        multiLang = !setting.trim().toLowerCase().equals("multi");
                                        locale = setting.trim();
                                    }
                                    if (doubleBuffer) {
                                        backBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
                                        backBuffer.getGraphics();
                                        bufferReady = false;
                                    }
                                    if ((setting = GameView.getAppSetting("Glu-Softkey-Reverse")) != null) {
                                        softkeysReversed = setting.toLowerCase().equals("true");
                                    }
                                    GameView.setViewState(1);
                                    hudSprites = new Picture(65642).split(3);
                                    DataInputStream dataInputStream = null;
                                    String resourceName = "arrays.bin";
                                    try {
                                        // The arrays must be read in exactly the order they were
                                        // written to arrays.bin. Each reader consumes the next
                                        // block, so adding, removing or reordering a line shifts
                                        // every field after it.
                                        dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourcePack.getResourceByName(resourceName)));
                                        if (resourceName == "arrays.bin") {
                                            ResourceReader.headerBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.mapBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.tileBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.spriteBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.paletteBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.levelBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.soundBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.textBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.animBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.offsets = ResourceReader.readIntArray(dataInputStream);
                                            // This block is read only to skip it; its contents are
                                            // discarded.
                                            ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.frames = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.lengths = ResourceReader.readIntArray(dataInputStream);
                                            ResourceReader.scriptBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.positions = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.positionGroups = ResourceReader.readSmallShortMatrix(dataInputStream);
                                            ResourceReader.cellBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.attrBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.cellGroups = ResourceReader.readSmallShortMatrix(dataInputStream);
                                            ResourceReader.maskBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.maskGroups = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.colorBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.colorGroups = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.extraBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.extraGroups = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.pageBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.stateBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.names = ResourceReader.readStringArray(dataInputStream);
                                            ResourceReader.descriptions = ResourceReader.readStringArray(dataInputStream);
                                            ResourceReader.labels = ResourceReader.readStringArray(dataInputStream);
                                            ResourceReader.bonusBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.introBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.speeds = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.ids = ResourceReader.readIntArray(dataInputStream);
                                            ResourceReader.effectGroups = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.durations = ResourceReader.readIntArray(dataInputStream);
                                            ResourceReader.widths = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.heights = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.pixelGroups = ResourceReader.readByteMatrix(dataInputStream);
                                            ResourceReader.endBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.finalBytes = ResourceReader.readByteArray(dataInputStream);
                                            ResourceReader.routeGroups = ResourceReader.readShortMatrix(dataInputStream);
                                            ResourceReader.routes = ResourceReader.readShortArray(dataInputStream);
                                            ResourceReader.tailBytes = ResourceReader.readByteArray(dataInputStream);
                                        }
                                        dataInputStream.close();
                                    }
                                    catch (Exception exception) {
                                        ExceptionLogger.logException(exception);
                                    }
                                    try {
                                        GameScreen.runStringCommand(1, "1");
                                    }
                                    catch (Exception exception) {}
                                    Font2.load(0);
                                    try {
                                        RecordStore recordStore = RecordStore.openRecordStore("vegas_hustler", true);
                                        // On first run the three slots are created in order, so
                                        // their record IDs come out as 1 to 3.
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
                                    GameView.loadRecord(0);
                                    if (!multiLang) {
                                        view.loadLanguage();
                                    } else {
                                        if (locale == null || locale.length() <= 1 || locale.equals("en")) {
                                            GameView.loadTextTable("lang.dat");
                                        } else {
                                            GameView.loadTextTable(new StringBuffer().append(locale).append(".dat").toString());
                                        }
                                        GameView.loadMainMenus();
                                    }
                                    // Hit boxes are one third bigger than the HUD icon. For
                                    // example, a 24-pixel icon gives a 32-pixel square.
                                    int touchSize = hudSprites[0].width + hudSprites[0].width / 3;
                                    view.touchAreas = new Vector();
                                    view.touchAreas.addElement(new TouchArea(0, GameScreen.screenHeight - touchSize, touchSize, touchSize, 64));
                                    GameView.rightArea = new TouchArea(GameScreen.screenWidth - touchSize, GameScreen.screenHeight - touchSize, touchSize, touchSize, 128);
                                    view.touchAreas.addElement(rightArea);
                                    // The same bottom-right area is added twice. hitTestAreas
                                    // stops at the first hit, so the duplicate never fires.
                                    GameView.rightArea = new TouchArea(GameScreen.screenWidth - touchSize, GameScreen.screenHeight - touchSize, touchSize, touchSize, 128);
                                    view.touchAreas.addElement(rightArea);
                                    fullScreenArea = new TouchArea(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 16);
                                    pauseArea = new TouchArea(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 128);
                                    bottomBarArea = new TouchArea(hudSprites[0].width, GameScreen.screenHeight - 52, GameScreen.screenWidth - 2 * hudSprites[0].width, 52, 16);
                                    GameView.finishTransition(true);
                                    break;
                                }
                                case 2: {
                                    // The title screen waits for any key or touch. It then starts
                                    // a saved game (levelStep -1) if one exists, or a fresh one
                                    // (1).
                                    if (GameView.isTransitioning() || !GameView.wasAnyKeyPressed() && !touchHeld) break;
                                    view.introSprite = null;
                                    view.touchAreas.removeElement(fullScreenArea);
                                    if (GameView.consumeSave()) {
                                        levelStep = -1;
                                    } else {
                                        levelStep = 1;
                                    }
                                    view.startGame();
                                    break;
                                }
                                case 4: {
                                    if (!GameView.wasAnyKeyPressed()) break;
                                    GameView.resetInput();
                                    screenState = returnScreen;
                                    if (pendingAction != -1) {
                                        if (currentMenu != quitPrompt && pendingAction != 8) {
                                            GameScreen.runCommandWithArgs(3, new int[]{pendingAction});
                                        } else {
                                            view.backPending = false;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    // Each brand splash moves on after an action key or 3 seconds.
                                    // The timestamp is cut to int, which still works for
                                    // differences within that window.
                                    if (GameView.isTransitioning() || !GameView.wasActionPressed() && (int)System.currentTimeMillis() - view.transitionStart <= 3000) break;
                                    view.showBrandSplash();
                                    break;
                                }
                                case 10: {
                                    currentMenu.update();
                                    break;
                                }
                                case 30: {
                                    DemoManager.updateDemo();
                                    break;
                                }
                                // Restarting drops every reference to the old game before building
                                // a new one, so its memory can be reclaimed first.
                                case 50: {
                                    GameCharacter.game = null;
                                    GameScreen2.instance = null;
                                    view.gameState = null;
                                    System.gc();
                                    view.startGame();
                                    break;
                                }
                                case 100: {
                                    view.gameState.getMenuText();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        ++frameCount;
                    }
                    catch (Exception exception) {}
                    GameView.repaintNow();
                }
                // Frames shorter than 50 ms are padded to about 60 ms. Longer frames still sleep
                // 10 ms, so other threads can run.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                    Thread.sleep(60L - elapsed);
                    continue;
                }
                Thread.sleep(10L);
            }
            catch (Exception exception) {}
        }
        GameScreen.runCommand(1);
        GameView.midlet.destroyApp(true);
        GameView.midlet.notifyDestroyed();
    }

    /**
     * With double buffering, the back buffer that repaintNow drew is copied to the screen.
     * Otherwise the scene is drawn directly, depending on viewState and screenState.
     */
    public final void paint(Graphics g) {
        if (doubleBuffer && bufferReady) {
            g.setColor(0);
            g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        try {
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
                    GameScreen2.drawMessage(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[]{message}, 1, 0, 3, -1, -1, true, -1);
                }
            } else {
                switch (screenState) {
                    case 2: {
                        introSprite.draw(g, 0, 0);
                        if (DemoManager.isDemo()) {
                            GameScreen2.drawMessage(g, GameScreen.screenWidth / 2, 3 * GameScreen.screenHeight / 4 - 10, -1, -1, new String[]{GameView.getString(901)}, 1, 0, Graphics.HCENTER | Graphics.TOP, -1, -1, true, -1);
                        }
                        // The prompt blinks: it is hidden whenever bit 2 of the frame counter is
                        // clear, so it switches every four frames.
                        if (GameView.isTransitioning() || (frameCount & 4) == 0) break;
                        GameScreen2.drawMessage(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 3, -1, -1, new String[]{GameView.getString(23)}, 1, 0, Graphics.HCENTER | Graphics.BASELINE, -1, -1, true, -1);
                        break;
                    }
                    case 4: {
                        GameView.fillClip(g, 0);
                        GameScreen2.drawMessage(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[]{GameView.getString(23)}, 1, 0, 3, -1, -1, true, -1);
                        break;
                    }
                    case 5: {
                        GameView.fillClip(g, 0);
                        if (brandImage != null) {
                            brandImage.draw(g, GameScreen.screenWidth - brandImage.width >> 1, GameScreen.screenHeight - brandImage.height >> 1);
                        }
                        GameView.drawCorners(g, 8);
                        break;
                    }
                    case 10: {
                        currentMenu.render(g);
                        break;
                    }
                    case 30: {
                        DemoManager.drawDemo(g);
                        break;
                    }
                    case 40: {
                        GameView.fillClip(g, 0);
                        if (textTable == null) {
                            g.setColor(0xFFFFFF);
                            g.drawString("...", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        GameScreen2.drawMessage(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, -1, -1, new String[]{GameView.getString(17)}, 1, 0, 3, -1, -1, true, -1);
                        break;
                    }
                    case 100: {
                        gameState.paint(g);
                        break;
                    }
                    default:
                        break;
                }
                if (transitionState != 0 && !hudHidden) {
                    GameView.drawOverlay(g);
                }
            }
        }
        catch (Exception exception) {}
        super.paint(g);
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void hideNotify() {
        if (!ignoreNotify) {
            GameView.midlet.pauseApp();
        }
    }

    /**
     * If notifications are not ignored, regaining visibility runs pause then start. The MIDlet's
     * resume code then starts from a paused state.
     */
    public final void showNotify() {
        if (!ignoreNotify) {
            GameView.midlet.pauseApp();
            GameView.midlet.startApp();
        }
    }

    private void startGame() {
        GameScreen.runCommand(1);
        if (gameState != null) {
            gameState = null;
            System.gc();
        }
        screenState = 100;
        gameState = new GameScreen2();
        GameView.finishTransition(true);
    }

    /**
     * Each call loads the next brandN.png. When one is missing or fails to load, the splashes end
     * and the title screen (state 2) is shown.
     */
    private void showBrandSplash() {
        boolean failed;
        if (screenState != 5) {
            GameView.setViewState(1);
            touchAreas.insertElementAt(fullScreenArea, 0);
        }
        failed = false;
        try {
            brandImage = null;
            byte[] data = ResourcePack.readResourceFile(new StringBuffer().append("brand").append(brandIndex).append(".png").toString());
            if (data != null) {
                brandImage = new Picture(data);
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
            GameView.resetInput();
            screenState = 2;
            return;
        }
        if (screenState != 5) {
            screenState = 5;
            GameView.finishTransition(true);
            GameScreen.runCommandWithArgs(3, new int[]{0});
        }
        if (brandImage != null) {
            transitionStart = (int)System.currentTimeMillis();
        }
        GameView.resetInput();
    }

    public static void fillClip(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    private static void loadMainMenus() {
        try {
            GameScreen.runStringCommand(1, GameView.getString(0));
        }
        catch (Exception exception) {}
        if (!GameScreen.musicOn) {
            Font2.select(0);
        }
        String[] yesNo = new String[]{GameView.getString(14), GameView.getString(15)};
        upsellMode = 0;
        String wapType = GameView.getAppSetting("Glu-Wap-Type");
        if (wapType != null && Integer.valueOf(wapType).intValue() == 2) {
            String upsell = GameView.getAppSetting("Glu-Upsell-Enabled");
            if (upsell != null && upsell.trim().equals("true")) {
                upsellMode = 2;
            }
            if (upsellMode == 2) {
                upsellUrl = GameView.getAppSetting("Glu-Upsell-URL");
            }
        }
        Vector v = new Vector();
        if (DemoManager.isDemo() && wapType != null && Integer.valueOf(wapType).intValue() == 2) {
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
        mainMenu = new Menu(GameView.getString(DemoManager.isDemo() ? 901 : 2), GameView.toStringArray(v), 0, false);
        exitConfirm = new Menu(GameView.formatString(16, new String[]{GameView.getString(9)}), yesNo, 1, false);
        soundConfirm = new Menu(GameView.formatString(16, new String[]{GameView.getString(5)}), yesNo, 1, false);
        vibrateConfirm = new Menu(GameView.getString(13), yesNo, 1, false);
        wapConfirm = new Menu(GameView.formatString(16, new String[]{GameView.getString(4)}), yesNo, 1, false);
        startMenu = new Menu(GameView.getString(12), yesNo, 0, true);
        exitMenu = new Menu(null, new String[]{GameView.getString(3), GameView.getString(5), GameView.getString(9)}, 0, true);
        langSelect = new Menu(GameView.getString(10), new String[]{GameView.getString(40), GameView.getString(41), GameView.getString(42)}, 1, false);
        settingsMenu = new Menu(GameView.getString(31), new String[]{GameView.getString(40), GameView.getString(41), GameView.getString(42)}, 1, false);
        if (upsellMode != 0) {
            upsellMenu = new Menu(GameView.getString(918), yesNo, 1, false);
        }
        GameView.buildSoundMenu();
        Vector infoItems = new Vector();
        infoItems.addElement(GameView.getString(25));
        infoItems.addElement(GameView.getString(27));
        infoItems.addElement(GameView.getString(29));
        infoItems.addElement(GameView.getString(31));
        infoMenu = new Menu(GameView.getString(7), GameView.toStringArray(infoItems), 1, false);
        GameView.showMenu(startMenu, 1);
    }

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
                    multiData = ResourcePack.readResourceFile("multi.dat");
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

    private static void loadTextTable(String resource) {
        readTextTable(new StringBuffer().append("/").append(resource).toString());
        DemoManager.setPhase(1);
    }

    /**
     * Bit 1 draws the right icon, or bit 4 its alternative; bit 2 draws the left icon. Reversed
     * soft keys swap the sides.
     */
    public static void drawCorners(Graphics g, int at) {
        int x = GameScreen.screenWidth - hudSprites[0].width - 1;
        int y = GameScreen.screenHeight - hudSprites[0].height - 1;
        if ((at & 0x1) != 0) {
            hudSprites[2].draw(g, softkeysReversed ? 1 : x, y);
        } else if ((at & 0x4) != 0) {
            hudSprites[1].draw(g, softkeysReversed ? x : 1, y);
        }
        if ((at & 0x2) != 0) {
            hudSprites[0].draw(g, softkeysReversed ? x : 1, y);
        }
    }

    public static void buildSoundMenu() {
        Vector items = new Vector();
        items.addElement(GameView.getString(newGame ? 43 : 44));
        items.addElement(GameView.getString(vibrate && !newGame ? 45 : 46));
        soundMenu = new Menu(GameView.getString(6), GameView.toStringArray(items), 1, false);
    }

    public static void buildQuitPrompt() {
        quitPrompt = new Menu(GameView.getString(22), new String[]{GameView.getString(14), GameView.getString(15)}, 0, true);
        quitPrompt.wantsAction = true;
    }

    /**
     * Makes menu the current menu and switches to the menu screen. Menus with a mode other than 0
     * remember the previous menu as their parent. Dialog menus get one touch area per item,
     * stacked up from the bottom of the dialog.
     */
    public static void showMenu(Menu menu, int selected) {
        if (menu == null) {
            return;
        }
        GameView.resetInput();
        if (menu.mode != 0) {
            menu.parent = currentMenu;
        }
        currentMenu = menu;
        menu.setSelected(selected);
        currentMenu.subMenus = new Vector();
        if (currentMenu.hasDialog) {
            // one touch area per item, stacked upwards from the dialog's bottom edge
            int y = (GameScreen.screenHeight - currentMenu.getDialogHeight()) / 2 + currentMenu.getDialogHeight();
            int top = y - currentMenu.items.length * currentMenu.getCursorFrame();
            for (int i = 0; i < currentMenu.items.length; ++i) {
                TouchArea area = new TouchArea((GameScreen.screenWidth - currentMenu.getDialogWidth()) / 2, top + i * currentMenu.getCursorFrame(), currentMenu.getDialogWidth(), currentMenu.getCursorFrame(), 0, i);
                currentMenu.subMenus.addElement(area);
            }
        }
        screenState = 10;
    }

    public static void exitWithMessage(String msg) {
        if (msg != null) {
            try {
                GameScreen.runStringCommand(0, msg);
            }
            catch (Exception exception) {}
            GameView.midlet.notifyDestroyed();
        }
    }

    public static Menu createMenu(String title, String[] items) {
        return new Menu(title, items, 2, false);
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Handles a choice from the menus this view owns. Menus are matched by reference, and items by
     * comparing their text with the text table.
     */
    public final void onMenuChoice(Menu menu, String item) {
        if (menu == startMenu) {
            GameView.setViewState(1);
            newGame = item.equals(GameView.getString(14));
            if (newGame) {
                vibrate = false;
            }
            Font2.load(2);
            Font2.load(3);
            if (upsellMode != 0) {
                Font2.load(4);
            }
            introSprite = new Picture(65649);
            GameScreen.runCommand(0);
            showBrandSplash();
        } else if (menu == langMenu) {
            GameView.loadTextTable(langCodes[menu.selected]);
            langCodes = null;
            langMenu = null;
            GameView.loadMainMenus();
        } else if (menu == exitMenu) {
            if (item.equals(GameView.getString(3))) {
                levelStep = 1;
                screenState = 50;
            } else if (item.equals(GameView.getString(5))) {
                levelStep = -1;
                screenState = 50;
            } else if (item.equals(GameView.getString(9))) {
                GameView.midlet.notifyDestroyed();
            }
        } else if (menu == quitPrompt) {
            if (item.equals(GameView.getString(14))) {
                try {
                    gameState.encounter.reset();
                    gameState.encounter.end();
                    currentMenu = null;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            if (pendingMode == -1) {
                leaveMenu();
                GameScreen.runCommand(2);
            } else {
                GameView.finishTransition(true);
            }
        }
    }

    public final void leaveMenu() {
        GameView.resetInput();
        // Leaving the quit prompt while an encounter is still running restarts it with the money
        // set to 3000.
        if (currentMenu == quitPrompt && gameState.encounter != null && !gameState.encounter.finished) {
            gameState.money = 3000;
            Encounter.start(gameState.encounter.id, gameState.money);
        }
        currentMenu = null;
        screenState = 100;
    }

    /**
     * Slot n is stored as RMS record n+1, since record IDs start at 1. Slot 0 holds two flags,
     * newGame then vibrate. Slots 1 and 2 hold a short length followed by the saved bytes. Returns
     * false on any store error.
     */
    public static boolean saveRecord(int slot) {
        String name = "vegas_hustler";
        int i = slot;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            if (i == 0) {
                out.writeBoolean(newGame);
                out.writeBoolean(vibrate);
            } else if (i == 1 || i == 2) {
                if (GameScreen2.savedState == null) {
                    // An absent save is written as length 0. consumeSave treats that as "no save".
                    out.writeShort(0);
                } else {
                    out.writeShort(GameScreen2.savedState.length);
                    out.write(GameScreen2.savedState);
                }
            }
            byte[] data = bs.toByteArray();
            out.close();
            bs.close();
            // When the store has no more than slot records, a new record is appended. Slots
            // therefore have to be created in order 0, 1, 2, as the first-run setup in run() does,
            // or a slot's data lands under the wrong record ID.
            if (store.getNumRecords() <= slot) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(slot + 1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads back the record layout written by saveRecord. Missing records and errors leave the
     * current values unchanged.
     */
    public static void loadRecord(int slot) {
        String name = "vegas_hustler";
        int i = slot;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > slot) {
                byte[] data = store.getRecord(slot + 1);
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bs);
                if (i == 0) {
                    newGame = in.readBoolean();
                    vibrate = in.readBoolean();
                } else if (i == 1 || i == 2) {
                    // readShort is signed, so a stored length above 32767 comes back negative and
                    // array creation throws. That exception is swallowed by the catch below.
                    GameScreen2.savedState = new byte[in.readShort()];
                    in.readFully(GameScreen2.savedState);
                }
                in.close();
                bs.close();
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {}
    }

    /**
     * Reports whether slot 1 holds a non-empty save, then clears the in-memory copy. If loading
     * fails and savedState is null, the NullPointerException is caught and the result is false.
     */
    private static boolean consumeSave() {
        boolean ok = false;
        try {
            GameView.loadRecord(1);
            ok = GameScreen2.savedState.length > 0;
            GameScreen2.savedState = null;
        }
        catch (Exception exception) {}
        return ok;
    }

    private static void readTextTable(String resource) {
        try {
            InputStream is = ((Object)GameView.instance).getClass().getResourceAsStream(resource);
            DataInputStream in = new DataInputStream(is);
            textTable = new String[in.readInt()];
            for (int i = 0; i < textTable.length; ++i) {
                textTable[i] = in.readUTF();
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Ids at or beyond the table length return null. A negative id throws. If no table has loaded
     * yet, this throws NullPointerException.
     */
    public static String getString(int id) {
        if (id < textTable.length) {
            return textTable[id];
        }
        return null;
    }

    /**
     * Each argument replaces the next "%U" in the string, in order. Extra arguments with no
     * placeholder are ignored.
     */
    public static String formatString(int id, String[] args) {
        String format = new String(GameView.getString(id));
        if (args.length == 1) {
            format = GameView.replaceFirst(format, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; ++i) {
                format = GameView.replaceFirst(format, "%U", args[i]);
            }
        }
        return format;
    }

    private static String replaceFirst(String haystack, String needle, String replacement) {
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
     * Wraps text into lines whose measured width in the given font is at most limit. It breaks at
     * '\n' characters and at the positions nextBreak gives. Null or empty input gives a single
     * empty line.
     */
    public static String[] wrapText(String string, int limit, int font) {
        if (string == null || string.length() == 0) {
            return new String[]{""};
        }
        String portion = null;
        Vector lines = new Vector();
        int start = 0;
        int end;
        int len = string.length();
        do {
            end = start;
            int newline = string.indexOf(10, end);
            do {
                int bound = end;
                String previous = portion;
                end = GameView.nextBreak(string, end);
                // A newline before the candidate break ends the line early.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                portion = string.substring(start, end).trim();
                if (Font2.measure(font, portion) > limit) {
                    // If the line has only one segment and it is already too wide, it is cut by
                    // characters instead. If not even one character fits, the whole segment is
                    // kept.
                    if (bound == start) {
                        // a single word is too wide: cut it to the longest prefix that fits
                        for (int k = portion.length() - 1; k > 0; --k) {
                            String cut = portion.substring(0, k);
                            if (Font2.measure(font, cut) <= limit) {
                                end = bound + k;
                                portion = cut;
                                break;
                            }
                        }
                        break;
                    }
                    // Otherwise the line goes back to the last break that fitted, and the next
                    // line starts from there.
                    end = bound;
                    portion = previous;
                    break;
                }
                if (end == newline) {
                    // The newline character is skipped so the next line does not begin with it.
                    ++end;
                    break;
                }
            } while (end < len);
            lines.addElement(portion);
            start = end;
        } while (end < len);
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Returns the index just past the next break point. A CJK character breaks right after itself.
     * Otherwise the break falls after the next space, or at the first CJK character before that
     * space, so mixed text can wrap between ideographs.
     */
    private static int nextBreak(String text, int index) {
        char c = text.charAt(index);
        int at;
        if (GameView.isCjk(c)) {
            return index + 1;
        }
        // This loop only advances while the space search returns 0, which happens only when index
        // is 0 and the text begins with a space.
        while ((at = text.indexOf(32, index)) == 0) {
            ++index;
        }
        int space = at;
        if (at == -1) {
            space = text.length();
        } else {
            ++space;
        }
        for (int i = index + 1; i < space; ++i) {
            c = text.charAt(i);
            if (!GameView.isCjk(c)) continue;
            return i;
        }
        return space;
    }

    /**
     * These are code point ranges treated as ideographic or full-width, where a line may break
     * between any two characters.
     */
    private static boolean isCjk(int c) {
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }

    public static String getAppSetting(String key) {
        String value = GameView.midlet.getAppProperty(key);
        if (value != null) {
            return value.trim();
        }
        return null;
    }

    /**
     * The result keeps the sign of nextInt, so it lies strictly between -mod and mod.
     */
    public static int randomModulo(int mod) {
        return random.nextInt() % mod;
    }

    /**
     * The result lies from 0 to mod-1. Math.abs applies after the %, so Integer.MIN_VALUE cannot
     * occur.
     */
    public static int randomAbs(int mod) {
        return Math.abs(random.nextInt() % mod);
    }

    public static boolean isHeld(int key) {
        return (keysDown & key) != 0;
    }

    /**
     * A held or just-pressed key counts once per cooldown. The first press waits 400 ms before
     * repeating; after that it repeats every 80 ms, counted down by 60 each frame.
     */
    public static boolean consumeKeyPress(int code) {
        if (repeatCooldown != 0) {
            return false;
        }
        boolean ok = GameView.isHeld(code) || GameView.wasPressed(code);
        if (ok) {
            if (fastRepeat) {
                repeatCooldown = 400;
                fastRepeat = false;
            } else {
                repeatCooldown = 80;
            }
            keysPressed = 0;
        }
        return ok;
    }

    public static boolean wasPressed(int code) {
        if ((keysPressed & code) != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    public static boolean wasActionPressed() {
        if (wasPressed(16) || wasPressed(64)) {
            return true;
        }
        return false;
    }

    /**
     * Consumes every pending press, not only one key.
     */
    private static boolean wasAnyKeyPressed() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    public static void resetInput() {
        keysDown = 0;
        keysPressed = 0;
        repeatCooldown = 0;
        fastRepeat = false;
        touchX = -1;
        touchY = -1;
        if (instance.gameState != null) {
            instance.gameState.dragX = -1;
            instance.gameState.dragY = -1;
        }
    }

    public static void clearKeyRepeat() {
        keysDown = 0;
        repeatCooldown = 0;
        fastRepeat = false;
    }

    /**
     * QWERTY letters map to the keypad digits they stand for. Unmapped codes pass through
     * unchanged.
     */
    private static int mapKey(int code) {
        for (int i = 0; i < keyMap.length; ++i) {
            if (code != keyMap[i][0]) continue;
            return keyMap[i][1];
        }
        return code;
    }

    public final void keyPressed(int code) {
        code = GameView.mapKey(code);
        handleKeyDown(code);
    }

    /**
     * Records the key as both held and newly pressed, and makes it the next cheat input. The cheat
     * check uses the key after mapKeyCode.
     */
    public final void handleKeyDown(int code) {
        try {
            code = super.mapKeyCode(code);
            keysDown |= code;
            pendingKey = code;
            keysPressed |= code;
            fastRepeat = true;
        }
        catch (Exception exception) {}
    }

    /**
     * The mapped code is discarded. Any release clears every held key, not just the one released.
     */
    public final void keyReleased(int code) {
        super.mapKeyCode(GameView.mapKey(code));
        GameView.clearKeys();
    }

    private static void clearKeys() {
        try {
            keysDown = 0;
            repeatCooldown = 0;
            fastRepeat = false;
        }
        catch (Exception exception) {}
    }

    public final void pointerPressed(int x, int y) {
        touchHeld = true;
        touchX = x;
        touchY = y;
    }

    public final void pointerDragged(int x, int y) {
        if (gameState != null && gameState.dragX != -1) {
            gameState.dragX = x;
            gameState.dragY = y;
        }
    }

    /**
     * A release is stored as a touch at the release point with touchHeld false. This lets touch
     * areas drop their held keys.
     */
    public final void pointerReleased(int x, int y) {
        touchHeld = false;
        touchX = x;
        touchY = y;
        GameView.resetInput();
    }

    /**
     * With double buffering, the frame is drawn into the back buffer first. bufferReady stays
     * false during that, so paint does not show a half-drawn buffer.
     */
    private static void repaintNow() {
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
        if (replacement == null) {
            return data;
        }
        int paletteIdx = 37;
        for (int i = 0; i < data.length - 4; ++i) {
            if (data[i] != 80 || data[i + 1] != 76 || data[i + 2] != 84 || data[i + 3] != 69) continue;
            paletteIdx = i;
            break;
        }
        // The four bytes before the chunk type hold its big-endian data length. The whole chunk is
        // 12 bytes longer than its data: 4 length, 4 type and 4 CRC. If no PLTE marker is found,
        // the default index 37 is used, which puts the length field at 33.
        int chunkLen = (data[paletteIdx -= 4] & 0xFF) << 24 | (data[paletteIdx + 1] & 0xFF) << 16 | (data[paletteIdx + 2] & 0xFF) << 8 | data[paletteIdx + 3] & 0xFF;
        // For example, a palette with 16 colours has 48 data bytes, so the whole chunk is 60
        // bytes. The output array is data.length - 60 + replacement.length long.
        int totalChunk = 12 + chunkLen;
        // The replacement has to be a complete chunk, with its length, type and CRC, because it is
        // copied in place of the whole old chunk.
        byte[] out = new byte[data.length - totalChunk + replacement.length];
        System.arraycopy(data, 0, out, 0, paletteIdx);
        System.arraycopy(replacement, 0, out, paletteIdx, replacement.length);
        System.arraycopy(data, paletteIdx + totalChunk, out, paletteIdx + replacement.length, data.length - (paletteIdx + totalChunk));
        return out;
    }

    // swaps one palette colour in a PNG and rewrites the PLTE chunk's CRC
    public static byte[] recolorPixels(byte[] data, int from, int to) {
        try {
            byte[] out = new byte[data.length];
            System.arraycopy(data, 0, out, 0, data.length);
            int paletteOff = 33;
            int limit = out.length - 3;
            for (int i = 0; i < limit; ++i) {
                if (out[i] != 80 || out[i + 1] != 76 || out[i + 2] != 84) continue;
                paletteOff = i - 4;
                break;
            }
            int off = paletteOff;
            // The lowest byte comes from data rather than out. Both arrays hold the same bytes at
            // this point, so the value is the same.
            int length = (out[off] & 0xFF) << 24 | (out[off + 1] & 0xFF) << 16 | (out[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
            int newCrc = -1;
            off += 4;
            // The CRC covers the four chunk-type bytes, then the palette data. The length field is
            // not included.
            for (int i = 0; i < 4; ++i) {
                newCrc = GameView.crc32Update(out[off + i], newCrc);
            }
            off += 4;
            // Entries are 3-byte RGB triples. The CRC is fed every byte, whether or not it
            // changed, so the checksum matches the rewritten chunk.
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
            // The CRC follows the 4-byte length, the 4-byte type and the data. For example, with
            // the length field at offset 33 and 48 data bytes, the CRC starts at offset 89.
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
     * This is the reflected CRC-32 with polynomial 0xEDB88320, processed one bit at a time. The
     * caller starts from -1 and inverts the result at the end.
     */
    private static int crc32Update(byte b, int crc) {
        int c = crc ^ b & 0xFF;
        for (int i = 0; i < 8; ++i) {
            c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
        }
        return c;
    }

    public static int scalePercent(int v) {
        if (scaleChars[2] == 'd') {
            return v;
        }
        return scaleChars[2] * v / 100;
    }

    public static byte[] toByteArray(Vector v) {
        byte[] out = new byte[v.size()];
        for (int i = 0; i < out.length; ++i) {
            // These casts rely on auto-unboxing, so every element must be a Byte. Any other type
            // throws ClassCastException.
            out[i] = (Byte)v.elementAt(i);
        }
        return out;
    }

    public static int[] toIntArray(Vector v) {
        int[] out = new int[v.size()];
        for (int i = 0; i < out.length; ++i) {
            // Every element must be an Integer, or a ClassCastException is thrown.
            out[i] = (Integer)v.elementAt(i);
        }
        return out;
    }

    public static String[] toStringArray(Vector v) {
        String[] out = new String[v.size()];
        for (int i = 0; i < out.length; ++i) {
            out[i] = (String)v.elementAt(i);
        }
        return out;
    }

    public static void showLoading() {
        GameView.setViewState(1);
    }

    public static void setViewState(int state) {
        viewState = state;
        GameView.repaintNow();
    }

    public static void resumeView() {
        GameView.finishTransition(true);
    }

    /**
     * Returns to the normal view, optionally clears input, unloads the resource pack, and resets
     * the idle timer so the load time does not count as idle.
     */
    public static void finishTransition(boolean clearInput) {
        viewState = 0;
        if (clearInput) {
            GameView.resetInput();
        }
        ResourcePack.unload();
        lastTickTime = System.currentTimeMillis();
    }

    public static int clampMagnitude(int v, int limit) {
        if (v < 0) {
            return Math.max(v, -limit);
        }
        if (v > 0) {
            return Math.min(v, limit);
        }
        return v;
    }

    public static String padLeftZero(String text, int width) {
        // The width parameter is ignored. The text is always padded to at least two characters, so
        // "7" becomes "07".
        if (text.length() < 2) {
            int missing = 2 - text.length();
            for (int i = 0; i < missing; ++i) {
                text = new StringBuffer().append("0").append(text).toString();
            }
        }
        return text;
    }

    public static String formatThousands(int value) {
        StringBuffer buf = new StringBuffer(new StringBuffer().append("").append(value).toString());
        if (buf.length() < 4) {
            return buf.toString();
        }
        // Commas are inserted from the right every three digits. For example, 1234567 becomes
        // 1,234,567. A minus sign counts toward the length, so -123 is returned unchanged.
        for (int i = buf.length() - 3; i > 0; i -= 3) {
            buf.insert(i, ",");
        }
        return buf.toString();
    }

    /**
     * The table holds pairs of key then value. Bytes are signed, so keys above 127 compare as
     * negative numbers. Returns -1 when the key is not found.
     */
    public static int lookupByte(byte[] table, int key) {
        for (int i = 0; i < table.length; i += 2) {
            if (key != table[i]) continue;
            return table[i + 1];
        }
        return -1;
    }

    public static int indexOfByte(byte[] arr, int value) {
        if (value == -1) {
            return -1;
        }
        for (int i = 0; i < arr.length; ++i) {
            if (value != arr[i]) continue;
            return i;
        }
        return -1;
    }

    public static void writeIntArray(int[] arr, DataOutputStream out) {
        try {
            if (arr == null) {
                // Counts are written as a single byte, so only lengths up to 255 survive. A null
                // array writes 0, which a reader cannot tell apart from an empty array.
                out.write(0);
                return;
            }
            out.write(arr.length);
            for (int i = 0; i < arr.length; ++i) {
                out.writeInt(arr[i]);
            }
        }
        catch (Throwable throwable) {
            // Rethrows checked IOExceptions without wrapping them and without declaring them. The
            // generic cast is erased, so the original exception reaches the caller.
            throw GameView.rethrow(throwable);
        }
    }

    public static void writeShortArray(short[] arr, DataOutputStream out) {
        try {
            if (arr == null) {
                out.write(0);
                return;
            }
            out.write(arr.length);
            for (int i = 0; i < arr.length; ++i) {
                out.writeShort(arr[i]);
            }
        }
        catch (Throwable throwable) {
            throw GameView.rethrow(throwable);
        }
    }

    public static void writeIntMatrix(int[][] arr, DataOutputStream out) {
        try {
            if (arr == null) {
                out.write(0);
                return;
            }
            out.write(arr.length);
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] == null) {
                    out.write(0);
                    continue;
                }
                GameView.writeIntArray(arr[i], out);
            }
        }
        catch (Throwable throwable) {
            throw GameView.rethrow(throwable);
        }
    }

    public static void writeBooleanArray(boolean[] arr, DataOutputStream out) {
        try {
            if (arr == null) {
                out.write(0);
                return;
            }
            out.write(arr.length);
            for (int i = 0; i < arr.length; ++i) {
                out.writeBoolean(arr[i]);
            }
        }
        catch (Throwable throwable) {
            throw GameView.rethrow(throwable);
        }
    }

    public static void writeByteArray(byte[] arr, DataOutputStream out) {
        try {
            if (arr == null) {
                out.write(0);
                return;
            }
            out.write(arr.length);
            out.write(arr);
        }
        catch (Throwable throwable) {
            throw GameView.rethrow(throwable);
        }
    }

    public static void exitApp() {
        GameView.midlet.notifyDestroyed();
    }

    public static void startFadeIn(boolean instant) {
        if (instant) {
            transitionState = 3;
        } else {
            transitionTimer = 0;
            transitionState = 2;
        }
    }

    public static void startFadeOut(boolean instant) {
        if (instant) {
            transitionState = 0;
        } else {
            transitionTimer = 0;
            transitionState = 1;
        }
    }

    private static boolean isTransitioning() {
        return transitionState != 0;
    }

    public static void drawOverlay(Graphics g) {
        GameView.clipTo(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (transitionState == 3) {
            GameView.fillClip(g, 0);
        } else if (transitionState == 1 || transitionState == 2) {
            GameScreen.fillBackground(g);
        }
        GameView.restoreClip(g);
    }

    /**
     * Linear blend per channel. For example, blending 0x000000 to 0xFFFFFF at step 1 of 4 gives
     * 0x3F3F3F.
     */
    public static int blendColor(int c1, int c2, int step, int maxStep) {
        if (step <= 0) {
            return c1;
        }
        if (step >= maxStep) {
            return c2;
        }
        int r1 = c1 >> 16 & 0xFF;
        int g1 = c1 >> 8 & 0xFF;
        int b1 = c1 & 0xFF;
        return ((c2 >> 16 & 0xFF) - r1) * step / maxStep + r1 << 16 | ((c2 >> 8 & 0xFF) - g1) * step / maxStep + g1 << 8 | ((c2 & 0xFF) - b1) * step / maxStep + b1;
    }

    /**
     * Only one clip is saved at a time. Nested clipTo calls overwrite the saved clip, so the outer
     * one cannot be restored.
     */
    public static void clipTo(Graphics g, int x1, int y1, int w, int h) {
        GameView.saveClip(g);
        g.setClip(x1, y1, w, h);
    }

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Tiles the picture across from x up to limit. The last, partial tile is clipped at limit.
     */
    public static void tileSprite(Graphics g, Picture pic, int x, int y, int limit) {
        int sx;
        for (sx = x; sx <= limit - pic.width; sx += pic.width) {
            pic.draw(g, sx, y);
        }
        if (sx < limit) {
            GameView.saveClip(g);
            g.clipRect(sx, 0, limit - sx, GameScreen.screenHeight);
            pic.draw(g, sx, y);
            GameView.restoreClip(g);
        }
    }

    /**
     * The edges are inclusive, so rectangles that only touch count as overlapping.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (bx + bw >= ax && bx <= ax + aw && by + bh >= ay && by <= ay + ah) {
            return true;
        }
        return false;
    }

    public static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * Steps through the list and wraps at both ends. For example, index 2 plus 1 with a count of 3
     * gives 0.
     */
    public static int wrapIndex(int idx, int delta, int count) {
        int next;
        if ((next = idx + delta) > count - 1) {
            return 0;
        }
        if (next < 0) {
            return count - 1;
        }
        return next;
    }

    /**
     * Moves pos, the view's top-left corner, towards the target, which is clamped to the world.
     * Without snap, it moves half the remaining distance each call. maxStep -2 jumps straight
     * there, -1 means no limit, and any other value caps each step.
     */
    public static void layoutRect(int[] pos, int viewW, int viewH, int minX, int minY, int targetX, int targetY, int worldW, int worldH, boolean snap, boolean centerX, boolean centerY, int maxStep) {
        int x = Math.min(Math.max(targetX, 0), worldW - viewW);
        int y = Math.min(Math.max(targetY, minY), worldH - viewH);
        if (snap) {
            pos[0] = x;
            pos[1] = y;
        } else {
            // ease halfway towards the target, optionally limited to maxStep
            int dx = (x - pos[0]) / 2;
            int dy = (y - pos[1]) / 2;
            if (maxStep == -2) {
                dx = x - pos[0];
                dy = y - pos[1];
            } else if (maxStep != -1) {
                dx = GameView.clampMagnitude(dx, maxStep);
                dy = GameView.clampMagnitude(dy, maxStep);
            }
            // Halving rounds toward zero, so the last pixel is set directly. Without this the view
            // would stop one pixel short.
            if (dx == 0 && pos[0] != x) {
                pos[0] = x;
            } else {
                pos[0] += dx;
            }
            if (dy == 0 && pos[1] != y) {
                pos[1] = y;
            } else {
                pos[1] += dy;
            }
        }
        if (pos[0] < 0) {
            pos[0] = 0;
        } else if (pos[0] + GameScreen.screenWidth > worldW) {
            pos[0] = worldW - GameScreen.screenWidth;
        }
        if (pos[1] < minY) {
            pos[1] = minY;
        } else if (pos[1] + viewH > worldH) {
            pos[1] = worldH - viewH;
        }
        if (centerX) {
            pos[0] = (worldW - viewW) / 2;
        }
        if (centerY) {
            pos[1] = (worldH - viewH) / 2;
        }
    }

    /**
     * Returns true at the first area that contains a held touch, after running its action. Kind 0
     * presses a key. Kind 1 selects or chooses a menu item, or opens a shop category. When the
     * touch is not held, kind-0 areas release their keys.
     */
    public static boolean hitTestAreas(Vector areas, int x, int y) {
        for (int i = 0; i < areas.size(); ++i) {
            TouchArea area = (TouchArea)areas.elementAt(i);
            if (touchHeld && GameView.pointInRect(x, y, area.x, area.y, area.width, area.height)) {
                if (area.kind == 0) {
                    instance.handleKeyDown(area.code);
                } else if (area.kind == 1) {
                    if (area.group == 0) {
                        // the in-game menu, when open, takes precedence over the screen menu
                        Menu menu;
                        if (GameScreen2.instance != null && GameScreen2.instance.menu != null) {
                            menu = GameScreen2.instance.menu;
                        } else {
                            menu = currentMenu;
                        }
                        if (menu.mode != 2 && menu.scrollOffset + area.index < menu.items.length) {
                            // A first tap highlights the item; a second tap on the same item
                            // chooses it.
                            if (menu.selected == menu.scrollOffset + area.index) {
                                if (menu == currentMenu) {
                                    instance.onMenuChoice(menu, menu.items[menu.scrollOffset + area.index]);
                                } else {
                                    GameScreen2.instance.handleMenuSelect();
                                }
                            } else {
                                menu.setSelected(menu.scrollOffset + area.index);
                            }
                        }
                    } else if (area.group == 1) {
                        GameScreen2.instance.openShopCategory(area.index);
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

    public static void clearRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("vegas_hustler", true);
            GameView.saveRecord(0);
            GameView.saveRecord(1);
            GameView.saveRecord(2);
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Lets a checked Throwable escape as if it were unchecked. It never returns normally; the
     * RuntimeException return type only allows callers to write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
