import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {

    public static boolean musicOn; // Sound On/Off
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
     * Keyed by key index; -1 and -2 are sentinel entries.
     */
    public static final int[] directionMap = {-1, 0, -1, -1, -1, -2};
    /**
     * Resource identifiers in pack 1
     */
    public static final int[] resourceIds = {0x00010005,
            0x00010004,
            0x00010003,
            0x00010002,
            0x00010001,
            0x00010000};
    public static int[] counters = new int[]{0, 0, 0, 0, 0};
    /**
     * Read as pairs; each pair appears to be one direction's values, either -1, 0, 1 or 2.
     */
    public static final int[] directions = new int[]{0, -1, 1, -1, 2, -1, 2, 0, 2, 1};
    public static int keyState = 0;
    private static int[] rowBuffer;

    static {
        String[] keyLabels = {"2", "8", "4", "6", "1", "3", "7", "9"};
    }

    public GameScreen() {
        // false keeps key events delivered to keyPressed instead of suppressing them.
        super(false);
        this.setFullScreenMode(true);
        // Size is read after full-screen mode is set, so it covers the whole display.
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
        // A one-element argument list makes command 3 use its default delay of 100.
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
        // Commands 0, 1 and 3, and any unknown id, return 0; only command 2 returns a status.
        int returnVal;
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
                    returnVal = 0;
                } else {
                    returnVal = 1;
                }
                return returnVal;
            }

            case 3: {
                // Play sound
                int delayTime = 100;
                // A second argument, when present, overrides the delay passed to playSound as
                // timeDelta.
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
                    // A failing platform request is ignored, so callers get no error.
                    GameView.midlet.platformRequest(param);
                } catch (Exception ex) {
                }
            }
            break;

            case 1: {
                // Is music on or off?
                musicOn = param.equals("1");
            }
            break;
        }
        return 0;
    }

    /**
     * Tries to activate vibration for 120 milliseconds
     */
    public static void vibrateBriefly() {
        vibrate2(120, false);
    }

    /**
     * Activate vibration
     *
     * @param u32VibrationTime Duration of vibration in millis
     * @param force Do we force vibration activation
     */
    public static void vibrate2(int u32VibrationTime, boolean force) {
        // Check if vibration is enabled
        if (!GameView.vibrate && !force) {
            return;
        }
        // Check if we can activate it now
        if (GameView.fadeTimer >= 0) {
            return;
        }

        Display.getDisplay(GameMIDletVHUSTLER.instance).vibrate(u32VibrationTime);

        // Store timeout to prevent trying to activate it too early
        GameView.fadeTimer = u32VibrationTime + 360;
    }

    /**
     * Canvas method notifying that canvas is hidden
     */
    public void hideNotify() {
        // Set flag to reset music when canvas is shown again
        GameView.needResetMIDIAfterPause = true;
        // Mark the game as suspended
        GameView.suspended = true;
    }

    /**
     * Canvas method notifying that canvas is shown
     */
    public void showNotify() {
        // Reset key flags (clear pressed keys)
        GameView.resetInput();
        GameView.suspended = false;
    }

    /**
     * Maps a keyCode to our key mask
     *
     * @param keyCode Code of the key pressed or released
     * @return Integer of the resulting key mask
     */
    public final int mapKeyCode(int keyCode) {
        int keyMask = 0;
        // Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 and 128 softkeys, 256 to 2048 diagonal
        // keys, then star, pound and 0. Number keys are tested before getGameAction, so 2/4/6/8/5
        // never fall through to it.
        if (keyCode == Canvas.KEY_NUM5) {
            keyMask = 16;
        } else if (keyCode == leftSoftKey) {
            // With reversed softkeys, the physical left key reports the right-softkey bit, so game
            // logic does not depend on handset layout.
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
            // Unmapped keys fall back to game actions; any key matching neither gives mask 0.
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

    public static String getProgressText() {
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
        // The alpha byte moves into the top byte of 0xAARRGGBB with black RGB, e.g. alpha 0x80
        // gives 0x80000000.
        int alpha = GameView.blendColor(from, to, GameView.transitionTimer, 3) << 24;
        fillRectangle(g, alpha, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills a rectangle with an 0xAARRGGBB color by drawing one row
     * with a scan length of 0. The rectangle always starts at x = 0.
     */
    public static void fillRectangle(Graphics g, int color, int x, int y, int width, int height) {
        // The buffer is sized once to the canvas width, so width must not exceed screenWidth at
        // first use.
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
}
