import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {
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

    /**
     * Losing visibility pauses the game and stops music via action 1.
     */
    public void hideNotify() {
        GameScreen.idleTimeout = true;
        GameScreen.suspended = true;
        GameCanvas.dispatchAction(1);
    }

    public void showNotify() {
        GameScreen.clearInput();
        GameScreen.suspended = false;
    }

    /**
     * Maps a raw key code to one of the KEY_ bit flags; literal codes 48-57, 42 and 35 are the
     * ASCII digits, '*' and '#'. Soft keys swap when softkeysReversed is set. Other codes fall
     * back to game actions (UP, LEFT, DOWN, RIGHT, FIRE) and unknown keys yield 0.
     */
    public int mapKeyCode(final int n) {
        if (n == 53) {
            return KEY_5;
        }
        // Checked before the digit codes so a handset whose soft key code equals a digit code
        // still maps as a soft key.
        if (n == GameCanvas.softLeftKey) {
            return GameScreen.softkeysReversed ? KEY_RIGHT_SOFT : KEY_LEFT_SOFT;
        }
        if (n == GameCanvas.softRightKey) {
            return GameScreen.softkeysReversed ? KEY_LEFT_SOFT : KEY_RIGHT_SOFT;
        }
        if (n == 50) {
            return KEY_2;
        }
        if (n == 56) {
            return KEY_8;
        }
        if (n == 52) {
            return KEY_4;
        }
        if (n == 54) {
            return KEY_6;
        }
        if (n == 49) {
            return KEY_1;
        }
        if (n == 51) {
            return KEY_3;
        }
        if (n == 55) {
            return KEY_7;
        }
        if (n == 57) {
            return KEY_9;
        }
        if (n == 42) {
            return KEY_STAR;
        }
        if (n == 35) {
            return KEY_HASH;
        }
        if (n == 48) {
            return KEY_0;
        }
        switch (this.getGameAction(n)) {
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

    /**
     * Action codes: 0 reset, 1 stop music, 2 resume music (returns 1 if music plays), 3 play sound
     * array[0] at volume array[1] or 100. Unknown codes return 0.
     */
    public static int dispatchAction(final int n) {
        return GameCanvas.dispatchActionWithArgs(n, new int[]{0});
    }

    public static int dispatchActionWithArgs(final int n, final int[] array) {
        switch (n) {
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
                AudioPlayer.playSoundWithVolume(array[0], (array.length == 1) ? 100 : array[1]);
                break;
            }
        }
        return 0;
    }

    public static void dispatchToggle(final int n) {
        GameCanvas.applyFlag(n, false);
    }

    public static int[] formatRowColors;

    public static void drawBackground(final Graphics graphics) {
        // The colour goes into the top byte only, so it acts as an alpha over black;
        // transitionState 2 fades the other way.
        fillColorRows(graphics, GameScreen.blendColor((GameScreen.transitionState == 2) ? 0 : 255, (GameScreen.transitionState == 2) ? 255 : 0, GameScreen.transitionTimer, 3) << 24, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void fillColorRows(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        // The row buffer is sized once from screenWidth, so n4 must not exceed the width at the
        // first call.
        if (GameCanvas.formatRowColors == null) {
            GameCanvas.formatRowColors = new int[GameCanvas.screenWidth];
        }
        for (int i = 0; i < n4; ++i) {
            GameCanvas.formatRowColors[i] = n;
        }
        // scan length 0 repeats the single row over the whole height
        graphics.drawRGB(GameCanvas.formatRowColors, 0, 0, n2, n3, n4, n5, true);
    }

    public static void applyFlag(final int n, final boolean b) {
    }

    public static int setPropertyString(final int n, final String s) {
        switch (n) {
            case 0: {
                try {
                    ((MIDlet) GameScreen.midlet).platformRequest(s);
                } catch (Exception ex) {
                }
                break;
            }
            case 1: {
                // Only the exact string "1" turns sound on; anything else turns it off.
                GameCanvas.soundOn = s.equals("1");
                break;
            }
        }
        return 0;
    }

    public void onFocusChanged(final boolean b) {
    }

    public void paint(final Graphics graphics) {
    }

    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static final Font[] fonts = {Font.getFont(0, 0, 8), Font.getFont(0, 0, 0), Font.getFont(0, 0, 16)};
    public static final int[] softKeyMap = {-1, 0, -1, -1, -1, -2};
    public static final int[] reverseIndex = {5, 4, 3, 2, 1, 0};
    public static int[] rawKeyState = {0, 0, 0, 0, 0};
    public static boolean soundOn;
    public static final int[] dirPairs = {0, -1, 1, -1, 2, -1, 2, 0, 2, 1};
    public static int lastKey = 0;
    public static int softLeftKey = -6;
    public static int softRightKey = -7;
    public static int clearKey = -8;
    public static final String[] digitKeys = {"2", "8", "4", "6", "1", "3", "7", "9"};
}
