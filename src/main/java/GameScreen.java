/*
 * Holds the game's shared static state: screen size, sound and vibration flags, menus, key masks
 * and transition state. mapKeyCode turns key codes into bit masks, which isKeyDown, isKeyPressed
 * and isKeyRepeated then consume. Numbered commands are routed to SoundManager or to platform
 * requests, and three RMS slots are saved and loaded. Drawing and text helpers cover fades,
 * tiling, clipping, word wrap and number formatting. clipTo, saveClip and resetClip share one
 * saved clip rectangle, and showMenu and the menus share currentMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas {

    public static boolean bitmapFontsOn; // Bitmap fonts on/off (text 0)
    /**
     * These defaults are replaced by the real canvas size in the constructor.
     */
    public static int screenWidth = 240; // Canvas width
    public static int screenHeight = 320; // Canvas height
    // Softkey constants
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    /**
     * Default fonts
     */
    public static final Font[] fonts = {Font.getFont(0, 0, Font.SIZE_SMALL),
            Font.getFont(0, 0, Font.SIZE_MEDIUM),
            Font.getFont(0, 0, Font.SIZE_LARGE)};
    /**
     * Read as pairs, one per font: the extra line height and the vertical offset.
     */
    public static final int[] fontMetrics = {-1, 0, -1, -1, -1, -2};
    /**
     * Resource identifiers in pack 1
     */
    public static final int[] resourceIds = {0x00010005,
            0x00010004,
            0x00010003,
            0x00010002,
            0x00010001,
            0x00010000};
    public static int[] fontRenderers = new int[]{0, 0, 0, 0, 0};
    /**
     * Read as pairs, one per text slot: the font and its colour entry.
     */
    public static final int[] fontSlots = new int[]{0, -1, 1, -1, 2, -1, 2, 0, 2, 1};
    public static int idleThreshold = 0;
    /**
     * Allocated on first use with screenWidth entries and reused by every later fillAlphaRect
     * call.
     */
    private static int[] rowBuffer;
    /**
     * Only index 2 is read, by scaled().
     */
    private static char[] scaleChars = new char[]{'C', 'd', (char)133};
    public static int pendingKey;
    public static boolean idleTimeout;
    public static boolean suspended;
    /**
     * Reset to the current time by finishTransition.
     */
    static long lastTickTime;
    /**
     * -1 means no music track has been requested.
     */
    public static int requestedTrack = -1;
    public static boolean vibrate = true;
    public static boolean soundOn = true;
    public static GameMIDletVHUSTLER midlet;
    public static GameView instance;
    private static Random random = new Random();
    public static ImageRegion[] hudSprites;
    public static int screenState = -1;
    public static int slideDirection;
    public static int lastMenuIndex = -1;
    public static int resumeState = -1;
    public static int mainMenuSelection;
    public static boolean debugMode;
    public static boolean softkeysReversed;
    public static Menu currentMenu;
    public static Menu optionsMenu;
    public static Menu mainMenu;
    public static Menu helpMenu;
    public static Menu controlsMenu;
    public static Menu exitMenu;
    public static Menu quitMenu;
    public static Menu newGameMenu;
    public static Menu saveMenu;
    public static Menu modeMenu;
    public static Menu extrasMenu;
    public static Menu promoMenu;
    public static int upsellMode;
    public static String promoLink;
    static String[] textTable;
    /**
     * Bit masks from mapKeyCode for keys held down: 1 up, 2 down, 4 left, 8 right, 16 fire or 5,
     * 64 and 128 the soft keys; releaseKey and clearKey clear single bits.
     */
    static int keysDown;
    /**
     * One-shot presses waiting to be read; isKeyPressed and isKeyRepeated clear the whole mask
     * when they report a key.
     */
    static int keysPressed;
    static boolean fastRepeat;
    /**
     * While this is nonzero, isKeyRepeated reports nothing; it is set to 400 after a report that
     * follows a fresh press and to 80 after later reports.
     */
    static int repeatCooldown;
    /**
     * -1 in both coordinates means no touch; clearInput restores that value.
     */
    static int touchX = -1;
    static int touchY = -1;
    static int viewState;
    /**
     * Read by drawCinematicBars: 0 draws nothing, 1 fades from black, 2 fades to black and 3 is
     * solid black.
     */
    public static int transitionState;
    public static boolean cinematicBars;
    /**
     * Used as the blend step against a maximum of 3, so any value of 3 or more gives the final
     * alpha of a fade.
     */
    public static int transitionTimer;
    /**
     * Holds one saved clip rectangle, written by saveClip and restored by resetClip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public static boolean needResetMIDIAfterPause;

    static {
        String[] keyLabels = {"2", "8", "4", "6", "1", "3", "7", "9"};
    }

    public GameScreen() {
        // Passing false keeps key events flowing to the canvas key callbacks, instead of only
        // through the GameCanvas key-state polling.
        super(false);
        this.setFullScreenMode(true);
        // The size is read after full-screen mode is switched on, so it covers the area that mode
        // frees.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    /**
     * Run a command
     *
     * @param command ID of the command to run (0 for resource loading)
     * @return Integer of the returned value (dependent on the command)
     */
    public static int runCommand(int command) {
        // With the default argument list {0}, command 3 plays sound 0 with the default delay of
        // 100.
        return runCommandWithArgs(command, new int[]{0});
    }

    /**
     * Run a command
     *
     * @param command ID of the command to run (0 for resource loading)
     * @param argList Integer array of arguments
     * @return Integer of the returned value (dependent on the command)
     */
    public static int runCommandWithArgs(int command, int[] argList) {
        int returnVal;
        // Unknown command ids fall through and return 0, as do commands 0, 1 and 3; only command 2
        // returns anything else.
        switch (command) {
            case 0: {
                // Load resources
                SoundManager.loadSounds();
            }
            break;

            case 1: {
                // Pause the background music
                SoundManager.stopSound();
            }
            break;

            case 2: {
                // Resume background music
                if (!SoundManager.ensurePlaying()) {
                    // Returns 0 when the requested track could not be started, and 1 when it is
                    // playing or there was nothing to start.
                    returnVal = 0;
                } else {
                    returnVal = 1;
                }
                return returnVal;
            }

            case 3: {
                // Play sound
                int delayTime = 100;
                // A one-element list keeps the delay at 100; otherwise the second entry is the
                // delay, and SoundManager skips an effect whose delay is 0 or less.
                if (argList.length != 1) {
                    delayTime = argList[1];
                }
                // Play the specified sound ID
                SoundManager.playSound(argList[0], delayTime);
            }
        }
        return 0;
    }

    /**
     * Run a String-related command
     *
     * @param command ID of the command to run
     * @param param Parameter to use in the command
     * @return Always 0
     */
    public static int runStringCommand(int command, String param) {
        switch (command) {
            case 0: {
                try {
                    // A request that throws is ignored, so the caller cannot tell whether it
                    // succeeded.
                    GameView.midlet.platformRequest(param);
                } catch (Exception ex) {
                }
            }
            break;

            case 1: {
                // Are the bitmap fonts on or off?
                bitmapFontsOn = param.equals("1");
            }
            break;
        }
        return 0;
    }

    /**
     * Tries to activate vibration for 120 milliseconds
     */
    public static void vibrateBriefly() {
        // Passes force as false, so the player's vibration setting still applies.
        vibrateFor(120, false);
    }

    /**
     * Activate vibration
     *
     * @param durationMs Duration of vibration in millis
     * @param force Do we force vibration activation
     */
    public static void vibrateFor(int durationMs, boolean force) {
        // Check if vibration is enabled
        if (!GameView.vibrate && !force) {
            return;
        }
        // Check if we can activate it now
        if (GameView.vibrationCooldown >= 0) {
            return;
        }

        Display.getDisplay(GameMIDletVHUSTLER.instance).vibrate(durationMs);

        // Store timeout to prevent trying to activate it too early
        GameView.vibrationCooldown = durationMs + 360;
    }

    /**
     * Canvas method notifying that canvas is hidden
     */
    public void hideNotify() {
        // Set flag to reset music when canvas is shown again
        GameView.needResetMIDIAfterPause = true;
        // Mark the game as suspended; the loop shows the "press a key" screen
        GameView.suspended = true;
        GameView.idleTimeout = true;
    }

    /**
     * Canvas method notifying that canvas is shown
     */
    public void showNotify() {
        // Reset key flags (clear pressed keys)
        GameView.clearInput();
        // idleTimeout stays set here, so showing the canvas again does not by itself leave the
        // "press a key" screen.
        GameView.suspended = false;
    }

    /**
     * Maps a keyCode to our key mask
     *
     * @param keyCode Code of the key pressed or released
     * @return Integer of the resulting key mask
     */
    public final int mapKeyCode(int keyCode) {
        // Number keys are checked before game actions, so 2, 4, 6, 8 and 5 give the same masks as
        // up, left, right, down and fire. A key that matches nothing returns 0.
        int keyMask = 0;
        if (keyCode == Canvas.KEY_NUM5) {
            keyMask = 16;
        } else if (keyCode == leftSoftKey) {
            // The soft keys swap masks when softkeysReversed is set, so mask 64 always belongs to
            // the key labelled with string 51 and mask 128 to the key labelled with string 52, as
            // getLeftSoftLabel and getRightSoftLabel place them.
            if (GameView.softkeysReversed) {
                keyMask = 128;
            } else {
                keyMask = 64;
            }
        } else if (keyCode == rightSoftKey) {
            if (GameView.softkeysReversed) {
                keyMask = 64;
            } else {
                keyMask = 128;
            }
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyMask = 1;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyMask = 2;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyMask = 4;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyMask = 8;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyMask = 256;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyMask = 512;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyMask = 1024;
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyMask = 2048;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyMask = 4096;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyMask = 8192;
        } else if (keyCode == Canvas.KEY_NUM0) {
            keyMask = 16384;
        } else {
            // Keys without a fixed mapping, such as joystick keys, are resolved through the
            // device's game action.
            int gameAction = this.getGameAction(keyCode);
            switch (gameAction) {
                case Canvas.UP: {
                    keyMask = 1;
                }
                break;

                case Canvas.LEFT: {
                    keyMask = 4;
                }
                break;

                case Canvas.RIGHT: {
                    keyMask = 8;
                }
                break;

                case Canvas.DOWN: {
                    keyMask = 2;
                }
                break;

                case Canvas.FIRE: {
                    keyMask = 16;
                }
            }
        }

        return keyMask;
    }

    public static String getVersionLabel() {
        // Appends the literal "/5" to text string 53.
        return new StringBuffer().append(GameView.getString(53)).append("/5").toString();
    }

    public static String getLeftSoftLabel() {
        if (GameView.softkeysReversed) {
            return GameView.getString(52);
        } else {
            return GameView.getString(51);
        }
    }

    public static String getRightSoftLabel() {
        if (GameView.softkeysReversed) {
            return GameView.getString(51);
        } else {
            return GameView.getString(52);
        }
    }

    public void paint(Graphics g) {
    }

    /**
     * Fill the screen with a translucent black layer
     *
     * @param g Graphics to fill with color
     */
    public static void fillBackground(Graphics g) {
        // Alpha goes from 0xFF to 0x00, or the reverse in transition state 2
        int from = 0xFF;
        int to = 0x00;
        if (GameView.transitionState == 2) {
            from = 0x00;
            to = 0xFF;
        }
        // For example, at transitionTimer 1 in state 1 the blend takes the low byte from 0xFF
        // toward 0x00: (0 - 255) * 1 / 3 + 255 = 170. The alpha is therefore 0xAA000000, a black
        // layer that is about two thirds opaque.
        int alpha = GameView.blendColor(from, to, GameView.transitionTimer, 3) << 24;
        fillAlphaRect(g, alpha, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills a rectangle with an 0xAARRGGBB color by drawing one row
     * with a scan length of 0. The rectangle always starts at x = 0.
     */
    public static void fillAlphaRect(Graphics g, int color, int x, int y, int width, int height) {
        // The buffer has only screenWidth entries, so a width larger than the screen at the first
        // call would overrun it.
        if (rowBuffer == null) {
            rowBuffer = new int[screenWidth];
        }

        for (int currentColumn = 0; currentColumn < width; currentColumn++) {
            // Store color value on array
            rowBuffer[currentColumn] = color;
        }
        // Set last parameter to true because we want to use alpha
        g.drawRGB(rowBuffer, 0, 0, 0, y, width, height, true);
    }

    /**
     * Fills whatever clip is current, so callers narrow the area first, e.g. with clipTo.
     */
    public static void fillClip(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Every corner position is computed from sprite 0's size. Bit 1 draws sprite 2 on the right
     * (left when reversed); otherwise bit 4 draws sprite 1 on the left (right when reversed). Bit
     * 2 draws sprite 0 on the left (right when reversed). Menu passes 3 or 2.
     */
    public static void drawSoftkeys(Graphics g, int icons) {
        int x = GameScreen.screenWidth - hudSprites[0].width - 1;
        int y = GameScreen.screenHeight - hudSprites[0].height - 1;
        if ((icons & 0x1) != 0) {
            hudSprites[2].draw(g, softkeysReversed ? 1 : x, y);
        } else if ((icons & 0x4) != 0) {
            hudSprites[1].draw(g, softkeysReversed ? x : 1, y);
        }
        if ((icons & 0x2) != 0) {
            hudSprites[0].draw(g, softkeysReversed ? x : 1, y);
        }
    }

    /**
     * Rebuilds the options menu from scratch with the current flags, so it must be called again
     * after soundOn or vibrate changes for the labels to follow.
     */
    public static void refreshOptions() {
        Vector items = new Vector();
        items.addElement(GameView.getString(soundOn ? 43 : 44));
        items.addElement(GameView.getString(vibrate && !soundOn ? 45 : 46));
        optionsMenu = new Menu(GameView.getString(6), GameView.toStringArray(items), 1, false);
    }

    public static void showMenu(Menu menu, int selected) {
        if (menu == null) {
            return;
        }
        GameView.clearInput();
        // Menus with a mode other than 0 remember the menu they were opened from in parent.
        if (menu.mode != 0) {
            menu.parent = currentMenu;
        }
        currentMenu = menu;
        menu.setSelected(selected);
        currentMenu.itemAreas = new Vector();
        if (currentMenu.hasDialog) {
            // one touch area per item, stacked upwards from the dialog's bottom edge
            int y = (GameScreen.screenHeight - currentMenu.getDialogHeight()) / 2 + currentMenu.getDialogHeight();
            int top = y - currentMenu.items.length * currentMenu.getItemHeight();
            for (int i = 0; i < currentMenu.items.length; ++i) {
                TouchArea area = new TouchArea((GameScreen.screenWidth - currentMenu.getDialogWidth()) / 2, top + i * currentMenu.getItemHeight(), currentMenu.getDialogWidth(), currentMenu.getItemHeight(), 0, i);
                currentMenu.itemAreas.addElement(area);
            }
        }
        // Switching to state 10 is what puts the menu on screen; it happens after the menu and its
        // touch areas are ready.
        screenState = 10;
    }

    /**
     * For a non-null message, the MIDlet is destroyed right after the platform request, even when
     * that request fails; a null message does nothing.
     */
    public static void openPromo(String msg) {
        if (msg != null) {
            try {
                GameScreen.runStringCommand(0, msg);
            }
            catch (Exception exception) {}
            GameView.midlet.notifyDestroyed();
        }
    }

    public static Menu createMenu(String title, String[] items) {
        // Mode 2 means, in Menu.update, a list that scrolls without wrapping.
        return new Menu(title, items, 2, false);
    }

    /**
     * Slot n is stored as RMS record n+1, since record IDs start at 1. Slot 0 holds two flags,
     * soundOn then vibrate. Slots 1 and 2 hold a short length followed by the saved bytes. Returns
     * false on any store error.
     */
    public static boolean saveRecord(int slot) {
        // Every slot lives in the same record store, which is created if it does not exist.
        String name = "vegas_hustler";
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bs);
            if (slot == 0) {
                out.writeBoolean(soundOn);
                out.writeBoolean(vibrate);
            } else if (slot == 1 || slot == 2) {
                // A null saved state is stored as a length of 0, which loads back as an empty
                // array rather than null.
                if (GameWorld.savedState == null) {
                    out.writeShort(0);
                } else {
                    out.writeShort(GameWorld.savedState.length);
                    out.write(GameWorld.savedState);
                }
            }
            // The bytes are taken before the streams are closed; DataOutputStream writes straight
            // through to the byte buffer.
            byte[] data = bs.toByteArray();
            out.close();
            bs.close();
            // Adding appends the next record id, which equals slot + 1 only when records 1 to slot
            // already exist. First writes must therefore go in slot order 0, 1, 2, as clearRecords
            // does.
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
     * A slot that has not been saved yet leaves the current values untouched, and any store or
     * read error is ignored the same way.
     */
    public static void loadRecord(int slot) {
        String name = "vegas_hustler";
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > slot) {
                byte[] data = store.getRecord(slot + 1);
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bs);
                if (slot == 0) {
                    soundOn = in.readBoolean();
                    vibrate = in.readBoolean();
                } else if (slot == 1 || slot == 2) {
                    // The length is read as a signed short, matching the writeShort in saveRecord.
                    GameWorld.savedState = new byte[in.readShort()];
                    in.readFully(GameWorld.savedState);
                }
                in.close();
                bs.close();
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {}
    }

    public static String getString(int id) {
        // Ids past the end of the table give null, while a negative id throws.
        if (id < textTable.length) {
            return textTable[id];
        }
        return null;
    }

    public static String formatString(int id, String[] args) {
        // Copies the table string, then replaces each "%U" in turn with the next argument, left to
        // right.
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

    public static String[] wrapText(String string, int limit, int font) {
        // A null or empty string gives one empty line rather than no lines.
        if (string == null || string.length() == 0) {
            return new String[]{""};
        }
        String portion = null;
        Vector lines = new Vector();
        int start = 0;
        int end;
        int len = string.length();
        // Each pass of the outer loop produces one line. The inner loop keeps extending the
        // candidate end to the next break until the trimmed text no longer fits within limit or a
        // newline is reached.
        do {
            end = start;
            // 10 is the newline character, which always ends a line.
            int newline = string.indexOf(10, end);
            do {
                int bound = end;
                String previous = portion;
                end = GameView.nextBreak(string, end);
                // A newline before the next break caps the candidate end, so text after it waits
                // for the following line.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                portion = string.substring(start, end).trim();
                if (BitmapFontCache.stringWidth(font, portion) > limit) {
                    // If the first candidate on a line is already too wide, the single word is cut
                    // instead, because there is no shorter fitting portion to fall back to. If not
                    // even one character fits, the overlong portion is kept as it is.
                    if (bound == start) {
                        // a single word is too wide: cut it to the longest prefix that fits
                        for (int k = portion.length() - 1; k > 0; --k) {
                            String cut = portion.substring(0, k);
                            if (BitmapFontCache.stringWidth(font, cut) <= limit) {
                                end = bound + k;
                                portion = cut;
                                break;
                            }
                        }
                        break;
                    }
                    // Otherwise the end backs off to the previous candidate, whose text did fit.
                    // For example, when "ab cd" fits but "ab cd ef" does not, the line is "ab cd"
                    // and the next line starts at "ef".
                    end = bound;
                    portion = previous;
                    break;
                }
                if (end == newline) {
                    // Skipping past the newline keeps it out of the next line.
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

    public static String getAppSetting(String key) {
        // Returns the property trimmed of surrounding whitespace, or null when the property is
        // absent.
        String value = GameView.midlet.getAppProperty(key);
        if (value != null) {
            return value.trim();
        }
        return null;
    }

    public static int randomSpread(int mod) {
        // Keeps the sign of nextInt, so the result ranges from -(mod - 1) to mod - 1; e.g. for mod
        // 10 the result is between -9 and 9.
        return random.nextInt() % mod;
    }

    public static int randomBelow(int mod) {
        // Gives 0 to mod - 1, since the remainder's magnitude is always below mod.
        return Math.abs(random.nextInt() % mod);
    }

    public static boolean isKeyDown(int key) {
        // Tests the held mask, so any set bit of a combined mask counts.
        return (keysDown & key) != 0;
    }

    public static boolean isKeyRepeated(int code) {
        // A key that is held down or newly pressed is reported at most once per cooldown. After a
        // report that follows a fresh press (fastRepeat set), the cooldown is 400 so holding a key
        // does not repeat at once; after later reports it is 80.
        if (repeatCooldown != 0) {
            return false;
        }
        boolean ok = GameView.isKeyDown(code) || GameView.isKeyPressed(code);
        if (ok) {
            if (fastRepeat) {
                repeatCooldown = 400;
                fastRepeat = false;
            } else {
                repeatCooldown = 80;
            }
            // Clearing the pending presses stops isKeyPressed from reporting the same press a
            // second time.
            keysPressed = 0;
        }
        return ok;
    }

    public static boolean isKeyPressed(int code) {
        // Reporting one press discards every other pending press as well, since the whole mask is
        // cleared.
        if ((keysPressed & code) != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    public static boolean wasActionPressed() {
        // Fire or 5 (mask 16) or the soft key with mask 64 counts as the action key; whichever is
        // reported clears every pending press.
        if (isKeyPressed(16) || isKeyPressed(64)) {
            return true;
        }
        return false;
    }

    public static void clearInput() {
        keysDown = 0;
        keysPressed = 0;
        repeatCooldown = 0;
        fastRepeat = false;
        touchX = -1;
        touchY = -1;
        // GameView's instance must already exist, because its gameState is read here.
        if (instance.gameState != null) {
            instance.gameState.dragX = -1;
            instance.gameState.dragY = -1;
        }
    }

    public static void clearKeyRepeat() {
        // Unlike clearInput, this leaves pending presses and the touch position in place.
        keysDown = 0;
        repeatCooldown = 0;
        fastRepeat = false;
    }

    public static int scaled(int v) {
        // With the initial array the 'd' branch is not taken, and v is scaled by 133 / 100, e.g.
        // 30 becomes 3990 / 100 = 39.
        if (scaleChars[2] == 'd') {
            return v;
        }
        return scaleChars[2] * v / 100;
    }

    public static byte[] toByteArray(Vector v) {
        // Each element must be a Byte, or the cast throws ClassCastException.
        byte[] out = new byte[v.size()];
        for (int i = 0; i < out.length; ++i) {
            out[i] = (Byte)v.elementAt(i);
        }
        return out;
    }

    public static int[] toIntArray(Vector v) {
        int[] out = new int[v.size()];
        for (int i = 0; i < out.length; ++i) {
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

    public static void resetChoices() {
        GameView.setState(1);
    }

    public static void setState(int state) {
        // The repaint follows immediately, so the new state is drawn straight away.
        viewState = state;
        GameView.repaintNow();
    }

    public static void resetScreen() {
        GameView.finishTransition(true);
    }

    public static void finishTransition(boolean clearInput) {
        // Closes the open pack and restarts the tick clock, so the next frame's elapsed time does
        // not include the time spent loading.
        viewState = 0;
        if (clearInput) {
            GameView.clearInput();
        }
        ResourceLoader.closePak();
        lastTickTime = System.currentTimeMillis();
    }

    public static int clampMagnitude(int v, int limit) {
        // Limits v to the range -limit to limit, e.g. 7 with limit 5 gives 5, and -9 gives -5.
        if (v < 0) {
            return Math.max(v, -limit);
        }
        if (v > 0) {
            return Math.min(v, limit);
        }
        return v;
    }

    public static String padLeft(String text, int width) {
        // Prefixes zeros until the text is two characters long, e.g. "7" becomes "07"; longer text
        // is returned as it is.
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
        // 1,234,567. A minus sign counts toward the length, so -123 is returned unchanged, and
        // no comma follows it.
        for (int i = buf.length() - 3; i > (value < 0 ? 1 : 0); i -= 3) {
            buf.insert(i, ",");
        }
        return buf.toString();
    }

    public static int lookup(byte[] table, int key) {
        // The table holds key and value byte pairs, e.g. {3, 7, 5, 9} gives 9 for key 5 and -1 for
        // key 6; values come back as signed bytes.
        for (int i = 0; i < table.length; i += 2) {
            if (key != table[i]) continue;
            return table[i + 1];
        }
        return -1;
    }

    public static int indexOfByte(byte[] arr, int value) {
        // Returns -1 at once for -1, so a -1 byte in the array is never reported.
        if (value == -1) {
            return -1;
        }
        for (int i = 0; i < arr.length; ++i) {
            if (value != arr[i]) continue;
            return i;
        }
        return -1;
    }

    public static void writeInts(int[] arr, DataOutputStream out) {
        // The format is a one-byte count followed by 4 bytes per value, and a null array is
        // written as count 0. ResourceReader.readIntArray reads this back, turning null into an
        // empty array. Counts above 255 keep only their low 8 bits.
        try {
            if (arr == null) {
                out.write(0);
                return;
            }
            out.write(arr.length);
            for (int i = 0; i < arr.length; ++i) {
                out.writeInt(arr[i]);
            }
        }
        catch (Throwable throwable) {
            // Checked exceptions from the stream are passed to GameView.rethrow, and whatever it
            // returns is thrown.
            throw GameView.rethrow(throwable);
        }
    }

    public static void writeShorts(short[] arr, DataOutputStream out) {
        // Same layout as writeInts, with 2 bytes per value, readable by
        // ResourceReader.readShortArray.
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
        // Writes a one-byte row count, then each row in writeInts form; a null row is written as
        // count 0, so ResourceReader.readIntMatrix reads both null and empty rows back as null.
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
                GameView.writeInts(arr[i], out);
            }
        }
        catch (Throwable throwable) {
            throw GameView.rethrow(throwable);
        }
    }

    public static void writeBooleans(boolean[] arr, DataOutputStream out) {
        // Each value takes one byte after the one-byte count, readable by
        // ResourceReader.readBooleanArray.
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

    public static void writeBytes(byte[] arr, DataOutputStream out) {
        // The count byte is followed by the raw bytes, matching ResourceReader.readByteArray.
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

    public static void exitGame() {
        GameView.midlet.notifyDestroyed();
    }

    /**
     * Starts a fade to black (state 2, timer 0), or with instant goes straight to solid black
     * (state 3).
     */
    public static void setLetterbox(boolean instant) {
        if (instant) {
            transitionState = 3;
        } else {
            transitionTimer = 0;
            transitionState = 2;
        }
    }

    /**
     * Starts a fade from black to clear (state 1, timer 0), or with instant removes the overlay at
     * once (state 0).
     */
    public static void lockControls(boolean instant) {
        if (instant) {
            transitionState = 0;
        } else {
            transitionTimer = 0;
            transitionState = 1;
        }
    }

    public static void drawCinematicBars(Graphics g) {
        // Widens the clip to the whole screen for the overlay, then restores the caller's clip.
        GameView.clipTo(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (transitionState == 3) {
            GameView.fillClip(g, 0);
        } else if (transitionState == 1 || transitionState == 2) {
            GameScreen.fillBackground(g);
        }
        GameView.resetClip(g);
    }

    public static int blendColor(int fromColor, int toColor, int step, int maxStep) {
        // Each colour channel is interpolated on its own, with integer division truncating toward
        // zero; steps at or beyond either end return the end colours unchanged.
        if (step <= 0) {
            return fromColor;
        }
        if (step >= maxStep) {
            return toColor;
        }
        int fromRed = fromColor >> 16 & 0xFF;
        int fromGreen = fromColor >> 8 & 0xFF;
        int fromBlue = fromColor & 0xFF;
        return ((toColor >> 16 & 0xFF) - fromRed) * step / maxStep + fromRed << 16 | ((toColor >> 8 & 0xFF) - fromGreen) * step / maxStep + fromGreen << 8 | ((toColor & 0xFF) - fromBlue) * step / maxStep + fromBlue;
    }

    public static void clipTo(Graphics g, int x1, int y1, int w, int h) {
        // Only one clip is saved, so clipTo calls do not nest: a second saveClip before resetClip
        // overwrites the first.
        GameView.saveClip(g);
        g.setClip(x1, y1, w, h);
    }

    static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static void resetClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawTiled(Graphics g, ImageRegion pic, int x, int y, int limit) {
        // Whole tiles are drawn while they fit before limit, and the last one is clipped. For
        // example, a 32-wide tile from x 0 to limit 100 is drawn at 0, 32 and 64, then at 96
        // clipped to 4 pixels.
        int sx;
        for (sx = x; sx <= limit - pic.width; sx += pic.width) {
            pic.draw(g, sx, y);
        }
        if (sx < limit) {
            // Uses the shared clip slot, so a clip saved by an outer clipTo is replaced here.
            GameView.saveClip(g);
            g.clipRect(sx, 0, limit - sx, GameScreen.screenHeight);
            pic.draw(g, sx, y);
            GameView.resetClip(g);
        }
    }

    public static boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Edges are inclusive, so rectangles that only touch count as intersecting.
        if (bx + bw >= ax && bx <= ax + aw && by + bh >= ay && by <= ay + ah) {
            return true;
        }
        return false;
    }

    public static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Both edges are inclusive, so a width of w covers w + 1 positions.
        if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh) {
            return true;
        }
        return false;
    }

    public static int wrapIndex(int idx, int delta, int count) {
        // Stepping past either end jumps to the opposite end, whatever the size of delta; e.g. idx
        // 4 with delta 1 and count 5 gives 0.
        int next;
        if ((next = idx + delta) > count - 1) {
            return 0;
        }
        if (next < 0) {
            return count - 1;
        }
        return next;
    }

    public static void scrollCamera(int[] pos, int viewW, int viewH, int minX, int minY, int targetX, int targetY, int worldW, int worldH, boolean snap, boolean centerX, boolean centerY, int maxStep) {
        // The target is first limited so that the view stays inside the world.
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
        // A final clamp applies after the move, and centring overrides it on either axis.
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

    public static void clearRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("vegas_hustler", true);
            // Rewrites the three slots in order with the current flags and saved state. Slots 1
            // and 2 end up empty only when GameWorld.savedState is null.
            GameView.saveRecord(0);
            GameView.saveRecord(1);
            GameView.saveRecord(2);
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    public static void releaseKey(int code) {
        // Also stops any repeat in progress, so isKeyRepeated can report the next key at once.
        try {
            keysDown &= ~code;
            repeatCooldown = 0;
            fastRepeat = false;
        }
        catch (Exception exception) {}
    }

    public static void clearKey(int code) {
        // Unlike releaseKey, this leaves repeatCooldown running.
        keysDown &= ~code;
        fastRepeat = false;
    }
}
