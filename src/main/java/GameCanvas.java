/*
 * Full-screen MIDP canvas that turns raw key codes into single-bit flags, passes visibility
 * changes to GameScreen and routes numbered audio commands to AudioPlayer. Hiding the canvas marks
 * GameScreen suspended and stops music; showing it clears pending input and lifts the suspension.
 * Static helpers build softkey labels, handle string commands, and fill rectangles with one
 * repeated ARGB row kept in a shared buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    /**
     * Each key is a distinct bit, so several keys can be combined in one int mask. The softkey
     * values sit between the direction/fire bits and the number-pad bits.
     */
    public static final int KEY_2 = 1;
    public static final int KEY_8 = 2;
    public static final int KEY_4 = 4;
    public static final int KEY_6 = 8;
    public static final int KEY_5 = 16;
    public static final int KEY_1 = 256;
    public static final int KEY_3 = 512;
    public static final int KEY_7 = 1024;
    public static final int KEY_9 = 2048;
    public static final int KEY_STAR = 4096;
    public static final int KEY_HASH = 8192;
    public static final int KEY_0 = 16384;
    public static final int KEY_LEFT_SOFT = 64;
    public static final int KEY_RIGHT_SOFT = 128;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void hideNotify() {
        GameScreen.idleTimeout = true;
        GameScreen.suspended = true;
        // Action 1 stops and closes the music player while the canvas is hidden.
        GameCanvas.dispatchAction(1);
    }

    public void showNotify() {
        // Clearing input drops keys that were pressed or held while the canvas was hidden.
        GameScreen.clearInput();
        GameScreen.suspended = false;
    }

    public int mapKeyCode(final int keyCode) {
        // Character codes for 0-9, * and # are checked before game actions, so number-pad keys
        // never fall through to getGameAction.
        if (keyCode == 53) {
            return KEY_5;
        }
        // The softkeys swap flags when softkeysReversed is set; for example, the physical left key
        // (-6 by default) then reports KEY_RIGHT_SOFT.
        if (keyCode == GameCanvas.softLeftKey) {
            return GameScreen.softkeysReversed ? KEY_RIGHT_SOFT : KEY_LEFT_SOFT;
        }
        if (keyCode == GameCanvas.softRightKey) {
            return GameScreen.softkeysReversed ? KEY_LEFT_SOFT : KEY_RIGHT_SOFT;
        }
        if (keyCode == 50) {
            return KEY_2;
        }
        if (keyCode == 56) {
            return KEY_8;
        }
        if (keyCode == 52) {
            return KEY_4;
        }
        if (keyCode == 54) {
            return KEY_6;
        }
        if (keyCode == 49) {
            return KEY_1;
        }
        if (keyCode == 51) {
            return KEY_3;
        }
        if (keyCode == 55) {
            return KEY_7;
        }
        if (keyCode == 57) {
            return KEY_9;
        }
        if (keyCode == 42) {
            return KEY_STAR;
        }
        if (keyCode == 35) {
            return KEY_HASH;
        }
        if (keyCode == 48) {
            return KEY_0;
        }
        // Remaining keys map by MIDP game action: UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE
        // (8) reuse the 2, 4, 6, 8 and 5 flags, and anything else yields 0.
        switch (this.getGameAction(keyCode)) {
            case 1: {
                return KEY_2;
            }
            case 2: {
                return KEY_4;
            }
            case 6: {
                return KEY_8;
            }
            case 5: {
                return KEY_6;
            }
            case 8: {
                return KEY_5;
            }
            default: {
                return 0;
            }
        }
    }

    public static String getVersionLabel() {
        return new StringBuffer().append(GameScreen.getString(53)).append("/5").toString();
    }

    public static String getLeftSoftLabel() {
        return GameScreen.softkeysReversed ? GameScreen.getString(52) : GameScreen.getString(51);
    }

    public static String getRightSoftLabel() {
        return GameScreen.softkeysReversed ? GameScreen.getString(51) : GameScreen.getString(52);
    }

    public static int dispatchAction(final int action) {
        // The one-element argument array makes action 3 play sound type 0 at volume 100.
        return GameCanvas.dispatchActionWithArgs(action, new int[]{0});
    }

    public static int dispatchActionWithArgs(final int action, final int[] args) {
        // Action 0 resets audio, 1 stops music, and 2 restarts the requested track, returning 1 on
        // success. Action 3 plays sound args[0] at volume args[1], or 100 when only one argument
        // is given. Every other case returns 0.
        switch (action) {
            case 0: {
                AudioPlayer.reset();
                break;
            }
            case 1: {
                AudioPlayer.stopSound(true);
                break;
            }
            case 2: {
                return AudioPlayer.resumeMusic() ? 1 : 0;
            }
            case 3: {
                AudioPlayer.playSoundWithVolume(args[0], (args.length == 1) ? 100 : args[1]);
                break;
            }
        }
        return 0;
    }

    public static void dispatchToggle(final int flag) {
        GameCanvas.applyFlag(flag, false);
    }

    public static int[] rowBuffer;

    public static void drawBackground(final Graphics graphics) {
        // The blend result is shifted into the top (alpha) byte with RGB left at zero, so the
        // screen is covered with black at that opacity. transitionState 2 swaps the two end values
        // given to blendColor.
        fillColorRows(graphics, GameScreen.blendColor((GameScreen.transitionState == 2) ? 0 : 255, (GameScreen.transitionState == 2) ? 255 : 0, GameScreen.transitionTimer, 3) << 24, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void fillColorRows(final Graphics graphics, final int color, final int x, final int y, final int width, final int height) {
        // The row buffer is sized once from screenWidth, so width must not exceed screenWidth at the
        // first call.
        if (GameCanvas.rowBuffer == null) {
            GameCanvas.rowBuffer = new int[GameCanvas.screenWidth];
        }
        // Only the first width entries are refreshed; later entries of the shared buffer keep
        // older colours, but drawRGB reads only width of them.
        for (int i = 0; i < width; ++i) {
            GameCanvas.rowBuffer[i] = color;
        }
        // scan length 0 repeats the single row over the whole height
        graphics.drawRGB(GameCanvas.rowBuffer, 0, 0, x, y, width, height, true);
    }

    public static void applyFlag(final int flag, final boolean on) {
    }

    public static int setPropertyString(final int command, final String value) {
        switch (command) {
            case 0: {
                try {
                    // Command 0 hands the value to the MIDlet's platformRequest and ignores any
                    // failure.
                    GameScreen.midlet.platformRequest(value);
                } catch (Exception ex) {
                }
                break;
            }
            case 1: {
                // Only the exact string "1" turns the bitmap fonts on; anything else turns them off.
                GameCanvas.bitmapFontsOn = value.equals("1");
                break;
            }
        }
        return 0;
    }

    public void onFocusChanged(final boolean focused) {
    }

    public void paint(final Graphics graphics) {
    }

    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static final Font[] fonts = {Font.getFont(0, 0, 8), Font.getFont(0, 0, 0), Font.getFont(0, 0, 16)};
    public static final int[] fontMetrics = {-1, 0, -1, -1, -1, -2};
    public static final int[] reverseIndex = {5, 4, 3, 2, 1, 0};
    public static int[] fontRenderers = {0, 0, 0, 0, 0};
    public static boolean bitmapFontsOn;
    public static final int[] fontSlots = {0, -1, 1, -1, 2, -1, 2, 0, 2, 1};
    public static int lastKey = 0;
    public static int softLeftKey = -6;
    public static int softRightKey = -7;
    public static int clearKey = -8;
    public static final String[] digitKeys = {"2", "8", "4", "6", "1", "3", "7", "9"};
}
